// Stand-in for the stream server https://stream.example: on 127.0.0.1:443, the live HLS stream that ffmpeg
// writes and /api/etat from a daily schedule of "HH:mm name" lines in Niamey's time. From the project root,
// after stubs/setup.sh: java stubs/StreamServer.java [schedule, default stubs/schedule.txt]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import javax.net.ssl.*;

public class StreamServer {
  static final ZoneId NIAMEY = ZoneId.of("Africa/Niamey");
  static final Path HLS = Path.of("target/stub/hls");

  public static void main(String[] args) throws Exception {
    Path schedule = Path.of(args.length > 0 ? args[0] : "stubs/schedule.txt");
    if (Files.isDirectory(HLS)) for (File f : HLS.toFile().listFiles()) f.delete();
    Files.createDirectories(HLS);
    Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25",
        "-f", "lavfi", "-i", "sine=frequency=440", "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-c:a", "aac",
        "-f", "hls", "-hls_time", "1", "-hls_list_size", "6", "-hls_flags", "delete_segments+temp_file", HLS.resolve("live.m3u8").toString())
        .inheritIO().start();
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("target/stub/server.p12")) { keys.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> serve(exchange, schedule));
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { server.stop(0); ffmpeg.destroy(); }));
    while (!Files.exists(HLS.resolve("live.m3u8"))) Thread.sleep(100);
    System.out.println("ready");
    ffmpeg.waitFor();
  }

  static void serve(HttpExchange exchange, Path schedule) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Path file = HLS.resolve(path.substring(path.lastIndexOf('/') + 1));
    byte[] body = path.equals("/api/etat") ? programme(schedule).getBytes(StandardCharsets.UTF_8)
        : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    System.out.println(exchange.getRequestMethod() + " " + path + " " + (body == null ? 404 : 200));
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    if (body != null) exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** The programme on now as enCours and, in grille, the day's entries from that one on. */
  static String programme(Path schedule) throws IOException {
    ZonedDateTime now = ZonedDateTime.now(NIAMEY);
    List<ZonedDateTime> starts = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (String line : Files.readAllLines(schedule)) {
      if (line.isBlank()) continue;
      String[] parts = line.trim().split("\\s+", 2);
      starts.add(now.toLocalDate().atTime(LocalTime.parse(parts[0])).atZone(NIAMEY));
      names.add(parts[1]);
    }
    // Before the day's first entry, the last one, begun yesterday, is still on.
    int on = starts.size() - 1;
    for (int i = 0; i < starts.size(); i++) if (!starts.get(i).isAfter(now)) on = i;
    if (starts.get(0).isAfter(now)) starts.set(on, starts.get(on).minusDays(1));
    StringBuilder json = new StringBuilder("{\"enCours\":{\"titre\":").append(quote(names.get(on))).append("},\"grille\":[");
    for (int i = on; i < starts.size(); i++) {
      json.append(i > on ? "," : "").append("{\"debut\":").append(starts.get(i).toInstant().toEpochMilli())
        .append(",\"heure\":\"").append(starts.get(i).toLocalTime()).append("\",\"nom\":").append(quote(names.get(i))).append('}');
    }
    return json.append("]}").toString();
  }

  static String quote(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
