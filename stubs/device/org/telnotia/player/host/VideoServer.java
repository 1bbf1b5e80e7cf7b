/*
 * A stand-in for the app's video server (media.example, cdn.player.example, cover-cdn.example),
 * which can't be had: a small plain HTTP server over a folder, on this machine. The app reaches
 * it when the system property org.telnotia.player.server (HttpOpenHelper.SERVER_PROPERTY) holds
 * its address, e.g. http://127.0.0.1:8089. It serves the folder under /video_player/, the path
 * the app asks for:
 *   FOLDER/version.txt    -> /video_player/version.txt    (the video list's version number)
 *   FOLDER/videoInfo.xml  -> /video_player/videoInfo.xml  (the video list)
 *   FOLDER/cover/NAME.jpg -> /video_player/cover/NAME.jpg (the covers)
 *   FOLDER/video/NAME     -> /video_player/video/NAME     (the video files)
 * GET and HEAD, with byte ranges ("Range: bytes=a-b", answered 206 with Content-Range), so a
 * paused download resumes where it stopped.
 *
 * Run alone: java ... org.telnotia.player.host.VideoServer FOLDER [PORT]  (port 8089 by default)
 * From code: new VideoServer(folder, port).start() ... stop(); port 0 takes a free port.
 */
package org.telnotia.player.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoServer {
    public static final String CONTEXT = "/video_player/";
    public static final int DEFAULT_PORT = 8089;

    private final File folder;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private volatile long bytesPerSecond = 0;
    private final List<String> ranges = new ArrayList<>();

    public VideoServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: VideoServer FOLDER [PORT]");
            System.exit(2);
        }
        VideoServer server = new VideoServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT).start();
        System.out.println("Serving " + args[0] + " at " + server.getUrl() + CONTEXT);
        Thread.currentThread().join();
    }

    public synchronized VideoServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext(CONTEXT, this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The address for HttpOpenHelper.SERVER_PROPERTY, e.g. http://127.0.0.1:8089. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Slows the video files down to this rate (0: full speed), so a download can be paused. */
    public void setBytesPerSecond(long rate) {
        bytesPerSecond = rate;
    }

    /** The Range headers asked for so far ("-" for a request without one), in order. */
    public synchronized List<String> getRanges() {
        return new ArrayList<>(ranges);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            File file = new File(folder, path);
            boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (!("GET".equals(method) || "HEAD".equals(method))) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!inside || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            synchronized (this) {
                ranges.add(range == null ? "-" : range);
            }
            long total = file.length();
            long from = 0;
            long to = total - 1;
            int code = 200;
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String[] parts = range.substring(6).trim().split("-", -1);
                try {
                    if (parts[0].isEmpty()) {
                        from = Math.max(0, total - Long.parseLong(parts[1]));
                    } else {
                        from = Long.parseLong(parts[0]);
                        if (!parts[1].isEmpty()) {
                            to = Math.min(to, Long.parseLong(parts[1]));
                        }
                    }
                } catch (NumberFormatException e) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                if (from > to || from >= total) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
            }
            long length = to - from + 1;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if ("HEAD".equals(method) || length <= 0) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(0, length)));
                exchange.sendResponseHeaders(code, -1);
                return;
            }
            exchange.sendResponseHeaders(code, length);
            boolean slow = path.startsWith("video/") && bytesPerSecond > 0;
            try (RandomAccessFile in = new RandomAccessFile(file, "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[slow ? (int) Math.max(1, Math.min(8192, bytesPerSecond / 10)) : 65536];
                long left = length;
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    out.flush();
                    left -= n;
                    if (slow) Thread.sleep(1000L * n / bytesPerSecond);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a paused download) or the server is stopping.
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
