// Stand-in for GitHub's commits API and raw file host: serves one local folder over loopback HTTP.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Answers {@code GET /api/repos/{owner}/{repo}/commits/{branch}} with {@code {"sha":"<revision>"}}
 * and {@code GET /raw/{owner}/{repo}/{revision}/{path...}/{file}} with the bytes of
 * {@code folder/file}, for any repository and branch. The revision is the SHA-1 of the folder's
 * regular files (sorted names and contents), so it changes whenever the folder does; a raw request
 * for another revision or a missing file gets 404.
 */
public final class GitHubStandIn implements AutoCloseable {
    private final Path folder;
    private HttpServer server;

    public GitHubStandIn(Path folder) {
        this.folder = folder;
    }

    public synchronized GitHubStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public URI apiRoot() {
        return root("api/");
    }

    public URI rawRoot() {
        return root("raw/");
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    private synchronized URI root(String path) {
        if (server == null) {
            throw new IllegalStateException("GitHub stand-in is not running");
        }
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/" + path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getRawPath().split("/", -1);
            Map<String, byte[]> files = files();
            String revision = revision(files);
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (parts.length >= 7 && parts[1].equals("api") && parts[2].equals("repos")
                    && parts[5].equals("commits")) {
                send(exchange, 200, "application/json",
                        ("{\"sha\":\"" + revision + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (parts.length >= 6 && parts[1].equals("raw") && parts[4].equals(revision)
                    && files.containsKey(parts[parts.length - 1])) {
                send(exchange, 200, "text/plain; charset=utf-8", files.get(parts[parts.length - 1]));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The folder's regular files by name; an absent folder has none. */
    private Map<String, byte[]> files() throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        if (!Files.isDirectory(folder)) {
            return files;
        }
        try (Stream<Path> entries = Files.list(folder)) {
            for (Path entry : entries.filter(Files::isRegularFile).toList()) {
                files.put(entry.getFileName().toString(), Files.readAllBytes(entry));
            }
        }
        return files;
    }

    private static String revision(Map<String, byte[]> files) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                String header = file.getKey() + '\0' + file.getValue().length + '\0';
                digest.update(header.getBytes(StandardCharsets.UTF_8));
                digest.update(file.getValue());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
