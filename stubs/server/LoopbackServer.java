/*
 * Stand-in for the servers the app talks to, which are not here: podcast and track feeds, the audio files they
 * list, and a SHOUTcast live stream with its /7.html status page. It serves a folder on 127.0.0.1 (the addresses in
 * the app's resources point here):
 *   GET /<dir>/feed.xml  an RSS 2.0 feed of the audio files in <dir>, newest first, with their durations and
 *                        enclosures pointing back here
 *   GET /live            the audio files of <folder>/live, one after another, endlessly, as a live stream
 *   GET /7.html          the SHOUTcast v1 status of /live: current listeners, stream status, peak, max and unique
 *                        listeners, bitrate (kbps) and the song now streamed
 *   GET /<path>          the file
 * Run: java stubs/server/LoopbackServer.java [folder, default stubs/www] [port, default 8765]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LoopbackServer {
    private static final int MAX_LISTENERS = 32;

    private final File root;
    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    /** The broadcast of /live began at the server's start and plays its songs in a loop. */
    private final long onAirSince = System.currentTimeMillis();

    public LoopbackServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new LoopbackServer(root, port);
        System.out.println("Serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                File[] songs = songs();
                File playing = songs.length > 0 ? songs[onAir(songs)[0]] : null;
                String page = "<html><body>" + listeners.get() + "," + (playing != null ? 1 : 0) + "," + peakListeners.get()
                        + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + (playing != null ? bitrate(playing) : 0)
                        + "," + (playing != null ? playing.getName() : "") + "</body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/feed.xml")) {
                send(exchange, 200, "application/rss+xml", feed(exchange, path.substring(0, path.length() - "feed.xml".length())));
            } else {
                File file = new File(root, path);
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = Files.probeContentType(file.toPath());
                    send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] feed(HttpExchange exchange, String dir) {
        File[] files = new File(root, dir).listFiles((d, name) -> name.endsWith(".wav") || name.endsWith(".mp3"));
        files = files != null ? files : new File[0];
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + dir;
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" "
                + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>")
                .append("<title>").append(dir).append("</title><description>Files of ").append(dir).append("</description>");
        for (File file : files) {
            String name = file.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ');
            rss.append("<item><title>").append(name).append("</title><description>").append(file.getName())
                    .append(", ").append(file.length()).append(" bytes</description><pubDate>")
                    .append(rfc822.format(new Date(file.lastModified()))).append("</pubDate><itunes:duration>")
                    .append(seconds(file)).append("</itunes:duration><enclosure url=\"")
                    .append(base).append(file.getName()).append("\" length=\"").append(file.length())
                    .append("\" type=\"audio/").append(file.getName().endsWith(".mp3") ? "mpeg" : "wav").append("\"/></item>");
        }
        return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private File[] songs() {
        File[] songs = new File(root, "live").listFiles(File::isFile);
        songs = songs != null ? songs : new File[0];
        Arrays.sort(songs);
        return songs;
    }

    /** The index of the song on air now, and the second it is at. */
    private int[] onAir(File[] songs) {
        long total = 0;
        for (File song : songs) {
            total += seconds(song);
        }
        long at = (System.currentTimeMillis() - onAirSince) / 1000 % Math.max(total, 1);
        int i = 0;
        while (at >= seconds(songs[i])) {
            at -= seconds(songs[i++]);
        }
        return new int[]{i, (int) at};
    }

    private static long seconds(File song) {
        return Math.max(song.length() / (bitrate(song) * 125L), 1);
    }

    private void stream(HttpExchange exchange) throws IOException {
        File[] songs = songs();
        if (songs.length == 0) {
            send(exchange, 404, "text/plain", "No live stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int[] now = onAir(songs);
            for (int i = now[0], second = now[1]; ; i = (i + 1) % songs.length, second = 0) {
                byte[] bytes = Files.readAllBytes(songs[i].toPath());
                int perSecond = bitrate(songs[i]) * 125;
                for (int offset = second * perSecond; offset < bytes.length; offset += perSecond) {
                    out.write(bytes, offset, Math.min(perSecond, bytes.length - offset));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** kbps, from a WAV header's byte rate; 128 for other files. */
    private static int bitrate(File file) {
        try {
            byte[] header = Arrays.copyOf(Files.readAllBytes(file.toPath()), 32);
            if (new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                return ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
            }
        } catch (IOException e) {
            // not readable: the default
        }
        return 128;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
