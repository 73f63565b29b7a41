// Stand-in for the wallpapers server, which is not part of this project. Run from the project's
// root: java stubs/server/stubserver/WallpaperServer.java [port, 8080 by default]
// It serves the pictures of stubs/server/pictures at /wallpapers/<type>/<name> with their
// Content-Length; answers GET /api?action=info&id=N with [{"width":W,"height":H}] read from the
// picture of id N (ids and pictures as in stubs/server/previews.json); and counts the POSTs
// action=increment&field=loads&id=N, printing each new count.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WallpaperServer {
    public static final Path PICTURES = Path.of("stubs/server/pictures");
    public static final Path PREVIEWS = Path.of("stubs/server/previews.json");

    private static final Pattern PREVIEW = Pattern.compile("\\{[^}]*}");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private static final Pattern NAME = Pattern.compile("\"url\"\\s*:\\s*\"[^\"]*/([^\"/]+)\"");

    private final Map<Integer, String> names = new HashMap<>();
    private final Map<Integer, Integer> loads = new ConcurrentHashMap<>();
    private final HttpServer server;

    public WallpaperServer(int port) throws IOException {
        Matcher preview = PREVIEW.matcher(Files.readString(PREVIEWS));
        while (preview.find()) {
            Matcher id = ID.matcher(preview.group());
            Matcher name = NAME.matcher(preview.group());
            if (id.find() && name.find()) names.put(Integer.parseInt(id.group(1)), name.group(1));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/wallpapers/", this::picture);
        server.createContext("/api", this::api);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WallpaperServer server = new WallpaperServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on http://localhost:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many downloads of id N were counted. */
    public int loads(int id) {
        return loads.getOrDefault(id, 0);
    }

    private void picture(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = PICTURES.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "no such picture");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        send(exchange, 200, Files.readAllBytes(file));
    }

    private void api(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        int id = 0;
        try {
            id = Integer.parseInt(params.get("id"));
        } catch (NumberFormatException ignored) {
        }
        String name = names.get(id);
        String action = params.get("action");
        if (name != null && "info".equals(action)) {
            BufferedImage image = ImageIO.read(PICTURES.resolve(name).toFile());
            send(exchange, 200, String.format("[{\"width\":%d,\"height\":%d}]", image.getWidth(), image.getHeight()));
        } else if (name != null && "increment".equals(action) && "loads".equals(params.get("field"))) {
            int count = loads.merge(id, 1, Integer::sum);
            System.out.println("loads of " + id + ": " + count);
            send(exchange, 200, String.valueOf(count));
        } else {
            send(exchange, 404, "unknown request");
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
