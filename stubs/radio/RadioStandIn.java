/*
 * Stand-in for the internet radio servers the app plays from, which this machine cannot reach.
 * A small HTTP server on 127.0.0.1 that serves:
 *   /stream (and the Shoutcast root /;)  a live stream: an Ogg clip looped forever, paced at its bitrate;
 *   /7.html                              the Shoutcast v1 status page, figures from its own state:
 *                                        CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                                        UNIQUELISTENERS,BITRATE,SONGTITLE;
 *   /live.pls, /live.m3u                 playlists naming the stream at the bound address;
 *   /files/<name>                        the files of the clip's folder, with their length (GET and HEAD).
 * Start: java -cp target/classes radio.RadioStandIn [port, default 18657] [clip, default stubs/radio/tones.ogg]
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioStandIn {
    /** The port the app's track data names. */
    public static final int DEFAULT_PORT = 18657;
    public static final String DEFAULT_CLIP = "stubs/radio/tones.ogg";
    public static final int DEFAULT_MAX_LISTENERS = 32;

    private final int requestedPort;
    private final File clip;
    private final byte[] audio;
    private final String contentType;
    private final String clipName;
    private final long durationMillis;
    private final int bytesPerSecond;
    private final int maxListeners;

    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile boolean streamUp = true;
    private volatile boolean running;
    private long startedAt;
    private HttpServer server;
    private ExecutorService executor;

    public RadioStandIn(int port) throws IOException {
        this(port, new File(DEFAULT_CLIP), DEFAULT_MAX_LISTENERS);
    }

    /**
     * @param port the loopback port to bind, 0 for any free one
     * @param clip the Ogg Vorbis clip to loop; its folder is also the folder of /files/
     * @param maxListeners stream connections beyond this many are refused with 503
     */
    public RadioStandIn(int port, File clip, int maxListeners) throws IOException {
        this.requestedPort = port;
        this.clip = clip.getAbsoluteFile();
        this.audio = Files.readAllBytes(clip.toPath());
        this.contentType = typeOf(clip.getName());
        String name = clip.getName();
        this.clipName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        this.durationMillis = oggDurationMillis(audio);
        this.bytesPerSecond = (int) (audio.length * 1000L / durationMillis);
        this.maxListeners = maxListeners;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startedAt = System.currentTimeMillis();
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port the server is bound to. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Switches the stream on or off: off refuses stream connections, ends open ones and shows status 0. */
    public void setStreamUp(boolean up) {
        streamUp = up;
    }

    /** Bitrate in kbit/s that the stream is paced at: the clip's bytes * 8 over its duration. */
    int bitrateKbps() {
        return Math.round(bytesPerSecond * 8 / 1000f);
    }

    /** What is on air now: the clip's name and which pass of its loop the station is in since start. */
    String songTitle() {
        long pass = (System.currentTimeMillis() - startedAt) / durationMillis + 1;
        return clipName + " (pass " + pass + ")";
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + getPort() + "/stream";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream") || path.equals("/;")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String body = "<html><body>" + listeners.get() + "," + (streamUp ? 1 : 0) + ","
                        + peakListeners.get() + "," + maxListeners + "," + uniqueListeners.size() + ","
                        + bitrateKbps() + "," + songTitle() + "</body></html>";
                send(exchange, HttpURLConnection.HTTP_OK, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live.pls")) {
                String body = "[playlist]\nFile1=" + streamUrl() + "\nTitle1=" + clipName
                        + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n";
                send(exchange, HttpURLConnection.HTTP_OK, "audio/x-scpls", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live.m3u")) {
                String body = "#EXTM3U\n#EXTINF:-1," + clipName + "\n" + streamUrl() + "\n";
                send(exchange, HttpURLConnection.HTTP_OK, "audio/x-mpegurl", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                File file = new File(clip.getParentFile(), name);
                if (name.isEmpty() || name.contains("/") || !file.isFile()) {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, HttpURLConnection.HTTP_OK, typeOf(name), Files.readAllBytes(file.toPath()));
                }
            } else {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** Sends the clip over and over, a tenth of a second's bytes at a time, while the client stays. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] busy = "Stream not available\n".getBytes(StandardCharsets.UTF_8);
        if (!streamUp) {
            send(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "text/plain", busy);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps()));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
            return;
        }
        int now = listeners.incrementAndGet();
        if (now > maxListeners) {
            listeners.decrementAndGet();
            send(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "text/plain", busy);
            return;
        }
        try {
            peakListeners.accumulateAndGet(now, Math::max);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bytesPerSecond / 10);
            long begin = System.currentTimeMillis();
            long sent = 0;
            int offset = 0;
            while (running && streamUp) {
                int n = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, n);
                out.flush();
                offset = (offset + n) % audio.length;
                sent += n;
                long due = begin + sent * 1000 / bytesPerSecond;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static String typeOf(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    /** Duration of an Ogg Vorbis file: the last page's granule position over the identification header's rate. */
    static long oggDurationMillis(byte[] ogg) {
        int id = indexOf(ogg, "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1), 0);
        long rate = littleEndian(ogg, id + 12, 4);
        int last = -1;
        byte[] capture = "OggS".getBytes(StandardCharsets.ISO_8859_1);
        for (int i = indexOf(ogg, capture, 0); i >= 0; i = indexOf(ogg, capture, i + 1)) {
            last = i;
        }
        return littleEndian(ogg, last + 6, 8) * 1000 / rate;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static long littleEndian(byte[] data, int at, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File clip = new File(args.length > 1 ? args[1] : DEFAULT_CLIP);
        RadioStandIn radio = new RadioStandIn(port, clip, DEFAULT_MAX_LISTENERS);
        radio.start();
        System.out.println("Radio stand-in on http://127.0.0.1:" + radio.getPort() + "/ (stream /stream and /;,"
                + " status /7.html, playlists /live.pls /live.m3u, files /files/<name>; "
                + radio.bitrateKbps() + " kbit/s from " + clip + ")");
        Thread.currentThread().join();
    }
}
