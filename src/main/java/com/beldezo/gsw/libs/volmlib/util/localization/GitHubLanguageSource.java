package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a manifest's language files from GitHub: the branch head commit, then raw files at that commit. */
public final class GitHubLanguageSource {
    public static final URI API_ROOT = URI.create("https://api.github.com/");
    public static final URI RAW_ROOT = URI.create("https://raw.githubusercontent.com/");
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final int MAX_BYTES = 2097152;
    private static final Pattern SHA = Pattern.compile("\"sha\"\\s*:\\s*\"([0-9a-f]{7,64})\"");

    private final LanguageSourceManifest manifest;
    private final String plugin;
    private final URI apiRoot;
    private final URI rawRoot;

    public GitHubLanguageSource(LanguageSourceManifest manifest, String plugin, URI apiRoot, URI rawRoot) {
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.apiRoot = Objects.requireNonNull(apiRoot, "apiRoot");
        this.rawRoot = Objects.requireNonNull(rawRoot, "rawRoot");
    }

    /** The commit id at the head of the manifest's branch. */
    public String latestRevision() throws IOException {
        URI uri = apiRoot.resolve("repos/" + manifest.repository() + "/commits/" + manifest.branch());
        // The top-level "sha" is the first one in GitHub's commit object.
        Matcher matcher = SHA.matcher(new String(get(uri, "application/vnd.github+json"), StandardCharsets.UTF_8));
        if (!matcher.find()) {
            throw new IOException("No commit id in the response from " + uri);
        }
        return matcher.group(1);
    }

    public String fetch(String revision, String locale) throws IOException {
        URI uri = rawRoot.resolve(manifest.repository() + "/" + revision + "/" + manifest.path() + "/"
                + LanguageDirectory.requireLocale(locale) + ".toml");
        byte[] body = get(uri, "text/plain");
        if (body.length > MAX_BYTES) {
            throw new IOException("Language file exceeds the 2 MiB safety limit: " + uri);
        }
        return LanguageDirectory.decode(body);
    }

    /** At most one byte over the limit is read, so callers can tell an oversized body. */
    private byte[] get(URI uri, String accept) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(TIMEOUT)
                .header("User-Agent", plugin)
                .header("Accept", accept)
                .GET()
                .build();
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            HttpResponse<InputStream> response;
            try {
                response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            } catch (IOException exception) {
                throw new IOException("Could not reach " + uri + ": " + exception, exception);
            }
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode() + " from " + uri);
                }
                return body.readNBytes(MAX_BYTES + 1);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while requesting " + uri, exception);
        }
    }
}
