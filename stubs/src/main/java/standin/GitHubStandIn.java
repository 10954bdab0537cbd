// Stand-in for GitHub's commits API and raw file host: serves one local folder over loopback HTTP.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

public class GitHubStandIn implements AutoCloseable {
    private final Path folder;
    private HttpServer server;

    public GitHubStandIn(Path folder) { this.folder = folder; }

    public GitHubStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public URI apiRoot() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/"); }
    public URI rawRoot() { return apiRoot().resolve("/raw/"); }
    public void stop() { server.stop(0); }
    public void close() { stop(); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; var list = Files.list(folder)) {
            var sha = MessageDigest.getInstance("SHA-1");
            for (Path file : list.filter(Files::isRegularFile).sorted().toList()) {
                var content = Files.readAllBytes(file);
                sha.update((file.getFileName() + "\0" + content.length + "\0").getBytes());
                sha.update(content);
            }
            // The sha is a digest of the folder's current files, not a commit id, so a raw request
            // for any earlier sha gets 404, unlike GitHub, which keeps serving old commits.
            var revision = HexFormat.of().formatHex(sha.digest());
            var path = exchange.getRequestURI().getPath();
            // Only the last path segment picks the file, so owner, repository and subfolders are
            // ignored.
            Path file = folder.resolve(path.replaceAll(".*/", ""));
            byte[] body = path.matches("/api/repos/[^/]+/[^/]+/commits/.+") ? ("{\"sha\":\"" + revision + "\"}").getBytes()
                    : path.matches("/raw/[^/]+/[^/]+/" + revision + "/.+") && Files.isRegularFile(file)
                    ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, 0);
            if (body != null) exchange.getResponseBody().write(body);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
