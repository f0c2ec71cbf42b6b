/*
 * Serves generated audio and a Shoutcast-style status page over HTTP on the loopback address:
 * start() binds the server and sends each request through handle(), which picks a response by path
 * and closes the exchange in a finally block. WAV files are built in memory from a 44-byte header
 * followed by a sine tone. The live stream writes tone chunks in real time and counts its
 * listeners under the object's lock, and statusLine() reads those counts.
 */
package com.evravel.sabyan.mp3.offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the remote media host and the live stream's Shoutcast server that the track data
 * names. Plain JDK, on localhost; run it with `java stubs/server/ContentServer.java [port]`
 * (default 8765), or from a test with new ContentServer(port).start() and stop().
 * <ul>
 * <li>GET /audio/NAME.wav: a generated short WAV tone (audio/wav, Content-Length set)</li>
 * <li>GET /playlist.m3u: an extended M3U of the /audio/*.wav files on the same host and port</li>
 * <li>GET /stream: an endless WAV live stream, paced in real time</li>
 * <li>GET /7.html: Shoutcast v1 status line "currentListeners,streamStatus,peakListeners,
 * maxListeners,uniqueListeners,bitrate,songTitle" computed from the live stream's state</li>
 * <li>GET /page.html: an HTML page (a link that serves HTML instead of audio)</li>
 * </ul>
 */
public class ContentServer {
    public static final int DEFAULT_PORT = 8765;

    /** PCM format of every WAV served: 8 kHz, 16-bit, mono. */
    private static final int SAMPLE_RATE = 8000;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int CHANNELS = 1;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;

    /** Files of /playlist.m3u: name, title, length in seconds. Other names last DEFAULT_SECONDS. */
    private static final String[][] PLAYLIST = {
        { "first", "First Tone", "3" },
        { "second", "Second Tone", "4" },
        { "third", "Third Tone", "5" },
    };
    private static final int DEFAULT_SECONDS = 2;

    /** The live stream's song changes every SONG_SECONDS. */
    private static final String[] SONG_TITLES = { "Stream Song One", "Stream Song Two", "Stream Song Three" };
    private static final int SONG_SECONDS = 20;

    private final int port;
    private final int maxListeners;
    private HttpServer server;
    private ExecutorService executor;
    private long startedAt;

    // Live stream state
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public ContentServer(int port) {
        this(port, 100);
    }

    public ContentServer(int port, int maxListeners) {
        this.port = port;
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new ContentServer(port).start();
        System.out.println("ContentServer serving http://localhost:" + port + "/");
    }

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ContentServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startedAt = System.currentTimeMillis();
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", playlist(exchange).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", ("<html><head><title>Not audio</title></head>"
                        + "<body><p>This page is HTML, not audio.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.matches("/audio/[A-Za-z0-9_-]+\\.wav")) {
                String name = path.substring("/audio/".length(), path.length() - ".wav".length());
                send(exchange, 200, "audio/wav", wav(name));
            } else {
                send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Live stream and its status
    //---------------------------------------------------------------------------------------------

    synchronized String statusLine() {
        int bitrate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 1000;
        // In this stub the status is 1 whenever the HTTP server is running, whereas Shoutcast
        // reports 1 only while a source is connected to it.
        int streamStatus = server != null ? 1 : 0;
        return currentListeners + "," + streamStatus + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + songTitle();
    }

    private String songTitle() {
        // The title cycles on a wall-clock timer that starts at start(), so every listener sees
        // the same title no matter where its own stream is; Shoutcast instead takes the title from
        // the metadata its source sends.
        long seconds = (System.currentTimeMillis() - startedAt) / 1000;
        return SONG_TITLES[(int) ((seconds / SONG_SECONDS) % SONG_TITLES.length)];
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    /**
     * Sends a WAV header with the largest data size, then 100 ms of tone every 100 ms until the
     * client hangs up or the server stops.
     */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "ContentServer live stream");
        exchange.sendResponseHeaders(200, 0);
        listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = exchange.getResponseBody()) {
            // The stream has no end, so the header claims a data size close to the largest signed
            // int (0x7FFFFFF0), which makes the RIFF size field (36 + dataSize) fit in an int.
            out.write(wavHeader(0x7FFFFFF0));
            int chunkSamples = SAMPLE_RATE / 10;
            long sample = 0;
            while (!Thread.currentThread().isInterrupted()) {
                out.write(tone(440 + 110 * (int) ((sample / SAMPLE_RATE / SONG_SECONDS) % 3), sample, chunkSamples));
                out.flush();
                sample += chunkSamples;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up or the server stopped.
        } finally {
            listenerLeft();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Files
    //---------------------------------------------------------------------------------------------

    private static String playlist(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] entry : PLAYLIST) {
            m3u.append("#EXTINF:").append(entry[2]).append(',').append(entry[1]).append('\n');
            m3u.append("http://").append(host).append("/audio/").append(entry[0]).append(".wav\n");
        }
        return m3u.toString();
    }

    private static byte[] wav(String name) {
        int seconds = DEFAULT_SECONDS;
        for (String[] entry : PLAYLIST) {
            if (entry[0].equals(name)) {
                seconds = Integer.parseInt(entry[2]);
            }
        }
        int samples = seconds * SAMPLE_RATE;
        byte[] header = wavHeader(samples * BITS_PER_SAMPLE / 8);
        byte[] data = tone(300 + Math.abs(name.hashCode() % 500), 0, samples);
        byte[] file = new byte[header.length + data.length];
        System.arraycopy(header, 0, file, 0, header.length);
        System.arraycopy(data, 0, file, header.length, data.length);
        return file;
    }

    private static byte[] wavHeader(int dataSize) {
        byte[] h = new byte[44];
        putText(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, CHANNELS);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, BYTES_PER_SECOND);
        putShort(h, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        putShort(h, 34, BITS_PER_SAMPLE);
        putText(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    /** count 16-bit samples of a sine at frequency, from sample number first on. */
    private static byte[] tone(int frequency, long first, int count) {
        byte[] data = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * (first + i) / SAMPLE_RATE));
            putShort(data, i * 2, value);
        }
        return data;
    }

    private static void putText(byte[] b, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, at, bytes.length);
    }

    private static void putInt(byte[] b, int at, int value) {
        putShort(b, at, value);
        putShort(b, at + 2, value >> 16);
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }
}
