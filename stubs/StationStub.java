/*
 * Stand-in for the station's servers, which can't be had here (see README, "Stand-ins").
 *
 * HTTPS on 127.0.0.1:443 answers for the data host (radio-data.example), the panel
 * (station-admin.example), api.ipify.org and the avatar hosts; stubs/hosts points those names here
 * and stubs/station.p12 holds its self-signed certificate. It serves the files of its data folder
 * (panel/dane/*.json, the team's avatars), reading them on each request, takes the greetings that
 * GreetingsFragment posts, and tells api.ipify.org's callers their address. HTTP on
 * 127.0.0.1:8005 plays the streams as endless PCM WAV, a tone of its own for each.
 *
 * Run from the project's root: java stubs/StationStub.java [data folder, default stubs/data]
 * Accepted greetings are logged and appended to greetings.log in the data folder.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationStub {
    static final char[] PASSWORD = "teyrox-stub".toCharArray();
    static final int SAMPLE_RATE = 8000;
    // Stream path -> tone in Hz
    static final Map<String, Integer> STREAMS = Map.of(
            "/stream64", 220, "/stream128", 330, "/stream192", 440, "/stream256", 550,
            "/edm", 660, "/edm256", 880);

    static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs/data").toAbsolutePath();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/station.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer station = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        station.setHttpsConfigurator(new HttpsConfigurator(ssl));
        station.createContext("/", StationStub::station);
        station.setExecutor(Executors.newCachedThreadPool());
        station.start();

        HttpServer streams = HttpServer.create(new InetSocketAddress("127.0.0.1", 8005), 0);
        streams.createContext("/", StationStub::stream);
        streams.setExecutor(Executors.newCachedThreadPool());
        streams.start();

        System.out.println("Station stand-in on https://127.0.0.1:443 and http://127.0.0.1:8005, data in " + data);
    }

    static void station(HttpExchange ex) throws IOException {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (host.equals("station-admin.example") && path.equals("/redpanel.php")
                        && "pozdro_send".equals(form.get("f"))) {
                    greeting(ex, "club", form, "wysłane", "podpis", "tresc", "ip", "kanal");
                } else if (host.equals("radio-data.example") && path.equals("/panel/skrypty/pozdro-ajax.php")) {
                    greeting(ex, "edm", form, "dodane", "od", "tresc", "countdown");
                } else {
                    send(ex, 404, "text/plain", "Nie znaleziono".getBytes(StandardCharsets.UTF_8));
                }
            } else if (host.equals("api.ipify.org") && path.equals("/")) {
                send(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    send(ex, 200, Files.probeContentType(file), Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "Nie znaleziono".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * Takes a greeting for the channel ("club" or "edm" in radio.json) when every field is filled
     * and the channel's pozdro is on; the answer holds the word that GreetingsFragment looks for.
     */
    static synchronized void greeting(HttpExchange ex, String channel, Map<String, String> form,
                                      String word, String... fields) throws IOException {
        String answer = null;
        for (String field : fields) {
            if (form.getOrDefault(field, "").isBlank()) answer = "Błąd: puste pole " + field;
        }
        if (answer == null && !pozdroOn(channel)) answer = "Pozdrowienia na tym kanale są wyłączone";
        if (answer == null) {
            StringBuilder line = new StringBuilder(channel);
            for (String field : fields) line.append('\t').append(field).append('=').append(form.get(field));
            System.out.println("Greeting: " + line);
            Files.writeString(data.resolve("greetings.log"), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer = "Pozdrowienia " + word;
        }
        send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** radio.json's channels are flat objects; pozdro is "1" or 1 when greetings are on. */
    static boolean pozdroOn(String channel) throws IOException {
        String json = Files.readString(data.resolve("panel/dane/radio.json"));
        Matcher m = Pattern.compile("\"" + channel + "\"\\s*:\\s*\\{[^}]*\"pozdro\"\\s*:\\s*\"?(\\d+)").matcher(json);
        return m.find() && Integer.parseInt(m.group(1)) == 1;
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** An endless 16-bit mono WAV of the stream's tone, written until the player hangs up. */
    static void stream(HttpExchange ex) throws IOException {
        try (ex) {
            Integer tone = STREAMS.get(ex.getRequestURI().getPath());
            if (tone == null) {
                send(ex, 404, "text/plain", "Nie znaleziono".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int unknownSize = 0x7FFFFFF0;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(unknownSize)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(unknownSize - 36);
            out.write(header.array());
            ByteBuffer block = ByteBuffer.allocate(SAMPLE_RATE / 10 * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (long sample = 0; ; ) {
                block.clear();
                while (block.hasRemaining()) {
                    block.putShort((short) (8000 * Math.sin(2 * Math.PI * tone * sample++ / SAMPLE_RATE)));
                }
                out.write(block.array());
            }
        } catch (IOException hungUp) {
            // the player closed the stream
        }
    }
}
