// Stand-in for Instagram's post pages, which can't be had here: a small HTTP server on 127.0.0.1.
// Each file of the folder it is given is one post: /p/<name>/ is its page, with the meta tags the
// app reads worked out from the file, and /media/<file> serves the file's bytes. A file that is
// neither .mp4 nor .jpg is a post whose page shows no media, as a private post's does.
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PostServer {
    private final File folder;
    private final HttpServer server;

    public PostServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The post's link, on the host name www.instagram.com (which the test JVM maps to this machine). */
    public String link(String name) {
        return base() + "/p/" + name + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://www.instagram.com:" + server.getAddress().getPort();
    }

    private File media(String name) {
        File[] files = folder.listFiles((dir, file) -> file.startsWith(name + "."));
        return files == null || files.length == 0 ? null : files[0];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        File file = parts.length == 3 && parts[1].equals("p") ? media(parts[2]) : null;
        if (file != null) {
            String url = base() + "/media/" + file.getName();
            boolean video = file.getName().endsWith(".mp4");
            boolean media = video || file.getName().endsWith(".jpg");
            body = ("<html><head>"
                    + "<meta name=\"medium\" content=\"" + (video ? "video" : "image") + "\">"
                    + "<meta property=\"og:title\" content=\"" + parts[2].replace('_', ' ') + "\">"
                    + (video ? "<meta property=\"og:video\" content=\"" + url + "\">" : "")
                    + (media ? "<meta property=\"og:image\" content=\"" + url + "\">" : "")
                    + "</head><body></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (parts.length == 3 && parts[1].equals("media") && new File(folder, parts[2]).isFile()) {
            body = Files.readAllBytes(new File(folder, parts[2]).toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
