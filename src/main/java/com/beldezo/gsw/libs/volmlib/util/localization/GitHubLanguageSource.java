/*
 * Reads language files from the repository named by the manifest. latestRevision asks the API for
 * the branch's newest commit id, and fetch downloads one locale's TOML at that id from the
 * raw-content host. Pinning every fetch to one revision keeps a check's files consistent even if
 * the branch moves meanwhile. Both go through get, which turns any status other than 200 into an
 * IOException.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The manifest's language files on GitHub, read at the branch head commit. */
public final class GitHubLanguageSource {
    public static final URI API_ROOT = URI.create("https://api.github.com/");
    public static final URI RAW_ROOT = URI.create("https://raw.githubusercontent.com/");
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Matches a quoted lowercase hex sha of 7 to 64 characters. The response is scanned as text,
     * not parsed as JSON.
     */
    private static final Pattern SHA = Pattern.compile("\"sha\"\\s*:\\s*\"([0-9a-f]{7,64})\"");

    private final LanguageSourceManifest manifest;
    private final String plugin;
    private final URI apiRoot;
    private final URI rawRoot;

    public GitHubLanguageSource(LanguageSourceManifest manifest, String plugin, URI apiRoot, URI rawRoot) {
        this.manifest = manifest;
        this.plugin = plugin;
        this.apiRoot = apiRoot;
        this.rawRoot = rawRoot;
    }

    public String latestRevision() throws IOException {
        // URI.resolve replaces the last path segment of a root without a trailing '/', so apiRoot
        // must end with '/' as API_ROOT does.
        URI uri = apiRoot.resolve("repos/" + manifest.repository() + "/commits/" + manifest.branch());
        // The top-level "sha" is the first one in GitHub's commit object.
        Matcher matcher = SHA.matcher(new String(get(uri), StandardCharsets.UTF_8));
        if (!matcher.find()) {
            throw new IOException("No commit id in the response from " + uri);
        }
        return matcher.group(1);
    }

    public String fetch(String revision, String locale) throws IOException {
        URI uri = rawRoot.resolve(manifest.repository() + "/" + revision + "/" + manifest.path() + "/"
                + LanguageDirectory.requireLocale(locale) + ".toml");
        byte[] body = get(uri);
        // Checked after the whole body has arrived. The limit is the one for local files, so a
        // fetched file can always be read back from disk.
        if (body.length > LanguageDirectory.MAX_BYTES) {
            throw new IOException("Language file exceeds the 2 MiB safety limit: " + uri);
        }
        return LanguageDirectory.decode(body);
    }

    private byte[] get(URI uri) throws IOException {
        // The GitHub API requires a User-Agent header; the plugin name fills it.
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).header("User-Agent", plugin).build();
        // A new client per request, closed when the request ends. Redirect.NORMAL follows
        // redirects except from HTTPS to HTTP.
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " from " + uri);
            }
            return response.body();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before wrapping, so code up the stack can still see the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while requesting " + uri, exception);
        }
    }
}
