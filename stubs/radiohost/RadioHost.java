/*
 * Serves the audio files of one folder over a local HTTP server: an index, each file, an endless
 * paced stream whose starting track comes from the time elapsed since start(), M3U and PLS
 * playlists, an RSS feed, and a SHOUTCAST-style statistics page. The listener counts are shared
 * between the handler threads and are changed under the instance lock.
 */
package radiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio and podcast host that the screens' stream, playlist and podcast
 * rows point at (http://127.0.0.1:8765/...), which can't be had here. It serves the audio files of
 * one folder:
 * <ul>
 * <li>{@code /tracks/<file>}: each file as it is;</li>
 * <li>{@code /stream}: a live stream that plays the files one after another at {@link #BITRATE_KBPS};</li>
 * <li>{@code /7.html}: SHOUTCAST's statistics of that stream, from its own state (listeners now,
 * peak, limit, distinct listeners, bitrate, the track on air); a host started as a non-SHOUTCAST
 * server answers it with its own status page instead, and a host with no files has no stream;</li>
 * <li>{@code /playlist.m3u}, {@code /playlist.pls}: the stream and each file;</li>
 * <li>{@code /podcast.rss}: a feed with one episode a file;</li>
 * <li>{@code /}: an HTML index.</li>
 * </ul>
 * Start it alone with {@code java radiohost.RadioHost [port] [folder]}.
 */
public final class RadioHost {
    public static final int DEFAULT_PORT = 8765;
    public static final int BITRATE_KBPS = 128;
    public static final int MAX_LISTENERS = 32;

    private final int port;
    private final boolean shoutcast;
    private final List<File> tracks = new ArrayList<File>();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private long startedAt;
    private HttpServer server;

    public RadioHost(int port, File trackDir, boolean shoutcast) {
        this.port = port;
        this.shoutcast = shoutcast;
        File[] files = trackDir != null ? trackDir.listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && contentType(f.getName()).startsWith("audio/")) {
                    tracks.add(f);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "src/main/assets");
        new RadioHost(port, dir, true).start();
        System.out.println("radio host on http://127.0.0.1:" + port + "/ serving " + dir);
    }

    public synchronized RadioHost start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        startedAt = System.currentTimeMillis();
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public List<File> getTracks() {
        return tracks;
    }

    /** The title a file is listed under: its name without extension, underscores as spaces. */
    public static String titleOf(File track) {
        String name = track.getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ');
    }

    /** The track on air now: the stream runs through the files in turn since the host started. */
    public synchronized File onAir() {
        long total = 0;
        for (File f : tracks) {
            total += f.length();
        }
        if (total == 0) {
            return null;
        }
        long position = (System.currentTimeMillis() - startedAt) * BITRATE_KBPS / 8 % total;
        for (File f : tracks) {
            if (position < f.length()) {
                return f;
            }
            position -= f.length();
        }
        return tracks.get(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) {
            StringBuilder html = new StringBuilder("<html><body><h1>Radio host</h1><ul>");
            html.append("<li><a href=\"/stream\">stream</a></li>");
            for (File f : tracks) {
                html.append("<li><a href=\"/tracks/").append(f.getName()).append("\">")
                    .append(escape(titleOf(f))).append("</a></li>");
            }
            send(exchange, 200, "text/html", html.append("</ul></body></html>").toString());
        } else if (path.startsWith("/tracks/")) {
            File f = find(path.substring("/tracks/".length()));
            if (f == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(f.getName()));
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            }
        } else if (path.equals("/stream") && !tracks.isEmpty()) {
            stream(exchange);
        } else if (path.equals("/7.html") && !tracks.isEmpty()) {
            send(exchange, 200, "text/html", shoutcast ? sevenHtml() : statusPage());
        } else if (path.equals("/playlist.m3u")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXTINF:-1,Radio host live\n").append(url("/stream")).append('\n');
            for (File f : tracks) {
                m3u.append("#EXTINF:-1,").append(titleOf(f)).append('\n').append(url("/tracks/" + f.getName())).append('\n');
            }
            send(exchange, 200, "audio/x-mpegurl", m3u.toString());
        } else if (path.equals("/playlist.pls")) {
            StringBuilder pls = new StringBuilder("[playlist]\nFile1=").append(url("/stream")).append("\nTitle1=Radio host live\n");
            for (int i = 0; i < tracks.size(); i++) {
                pls.append("File").append(i + 2).append('=').append(url("/tracks/" + tracks.get(i).getName())).append('\n')
                   .append("Title").append(i + 2).append('=').append(titleOf(tracks.get(i))).append('\n');
            }
            pls.append("NumberOfEntries=").append(tracks.size() + 1).append("\nVersion=2\n");
            send(exchange, 200, "audio/x-scpls", pls.toString());
        } else if (path.equals("/podcast.rss")) {
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Radio host podcast</title>");
            for (File f : tracks) {
                rss.append("<item><title>").append(escape(titleOf(f))).append("</title><description>")
                   .append(escape(f.getName() + ", " + f.length() + " bytes")).append("</description><enclosure url=\"")
                   .append(url("/tracks/" + f.getName())).append("\" length=\"").append(f.length())
                   .append("\" type=\"").append(contentType(f.getName())).append("\"/></item>");
            }
            send(exchange, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
        } else {
            send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private synchronized String sevenHtml() {
        File f = onAir();
        // STREAMSTATUS is fixed at 1 here, while a SHOUTCAST server reports 0 when no source is
        // connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + ",1,"
               + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE_KBPS + ","
               + escape(f != null ? titleOf(f) : "") + "</body></html>";
    }

    private synchronized String statusPage() {
        return "<html><head><title>Status</title></head><body><h2>Mount /stream</h2><p>Listeners: "
               + currentListeners + "</p></body></html>";
    }

    /** Sends the files in turn, from the track on air, paced at the bitrate, until the client leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            // Listeners are admitted with no check against MAX_LISTENERS, which is only reported;
            // a SHOUTCAST server turns listeners away once its limit is reached.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(tracks.get(0).getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.getResponseHeaders().set("icy-name", "Radio host live");
            // The Icy-MetaData request header is ignored, and no icy-metaint header or in-stream
            // title metadata is sent, unlike a SHOUTCAST server, which interleaves metadata when a
            // client asks for it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = BITRATE_KBPS * 1000 / 8 / 10;
            int index = Math.max(0, tracks.indexOf(onAir()));
            while (server != null) {
                byte[] data = Files.readAllBytes(tracks.get(index).toPath());
                for (int off = 0; off < data.length && server != null; off += chunk) {
                    out.write(data, off, Math.min(chunk, data.length - off));
                    out.flush();
                    Thread.sleep(100);
                }
                index = (index + 1) % tracks.size();
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private File find(String name) {
        for (File f : tracks) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
