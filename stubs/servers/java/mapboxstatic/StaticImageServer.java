/*
 * Stand-in for Mapbox's Static Images API, which can't be had here: an HTTP server on this machine
 * that answers each image request (/styles/v1/<owner>/<style>/static/.../<width>x<height>[@2x]) with
 * a plain PNG of that size, one solid colour. start(0) points this JVM's static-map requests at it
 * (the setting com.mapbox.api.baseUrl). It keeps the paths it was asked for.
 */
package mapboxstatic;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StaticImageServer {
    private static final Pattern SIZE = Pattern.compile("/(\\d+)x(\\d+)(@2x)?$");

    private final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StaticImageServer(HttpServer server) {
        this.server = server;
    }

    /** Arguments: the port (exec@mapbox-static). The program's start (exec@start) points the app here. */
    public static void main(String[] args) throws IOException {
        StaticImageServer images = start(Integer.parseInt(args[0]));
        System.out.println("[mapboxstatic] listening on " + images.baseUrl());
    }

    public static StaticImageServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StaticImageServer images = new StaticImageServer(http);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            images.requests.add(path);
            Matcher size = SIZE.matcher(path);
            if (!path.startsWith("/styles/v1/") || !size.find()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int scale = size.group(3) != null ? 2 : 1;
            byte[] png = png(Integer.parseInt(size.group(1)) * scale, Integer.parseInt(size.group(2)) * scale);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        http.start();
        System.setProperty("com.mapbox.api.baseUrl", images.baseUrl());
        return images;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE0, 0xE0, 0xD8));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
