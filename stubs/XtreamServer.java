// Stand-in for an Xtream-style IPTV server's guide, where no such server can be had: it answers
// player_api.php?action=get_short_epg from the daily schedule in stubs/guide.tsv, and serves no
// streams. Run from the project's root: java stubs/XtreamServer.java PORT USER PASS
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XtreamServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/player_api.php", exchange -> {
            Map<String, String> q = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) { String[] kv = pair.split("=", 2); if (kv.length == 2) q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8)); }
            String body = !args[1].equals(q.get("username")) || !args[2].equals(q.get("password")) ? "{\"user_info\":{\"auth\":0}}"
                : shortGuide(q.getOrDefault("stream_id", ""), Integer.parseInt(q.getOrDefault("limit", "4")), Instant.now().getEpochSecond());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
        });
        server.start();
        System.out.println("Guide stand-in on port " + args[0]);
    }

    /** The programme on now on that stream and those after it, at most limit; the schedule repeats daily. */
    static String shortGuide(String stream, int limit, long now) throws java.io.IOException {
        List<Integer> starts = new ArrayList<>(); List<String> titles = new ArrayList<>();
        // Lines: stream id, start "HH:MM" (UTC), title, tab-separated and in order of start.
        for (String line : Files.readAllLines(Path.of("stubs/guide.tsv"))) {
            String[] f = line.split("\t");
            if (f[0].equals(stream)) { starts.add(Integer.parseInt(f[1].substring(0, 2)) * 3600 + Integer.parseInt(f[1].substring(3)) * 60); titles.add(f[2]); }
        }
        StringBuilder out = new StringBuilder("{\"epg_listings\":[");
        int n = starts.size(), first = n - 1;
        long midnight = now - now % 86400;
        while (first >= 0 && midnight + starts.get(first) > now) first--;
        // Before the day's first start, yesterday's last programme is still on.
        if (first < 0) { first = n - 1; midnight -= 86400; }
        for (int k = first; n > 0 && k < first + limit; k++) {
            long start = midnight + k / n * 86400L + starts.get(k % n), stop = midnight + (k + 1) / n * 86400L + starts.get((k + 1) % n);
            out.append(k > first ? "," : "").append("{\"title\":\"").append(Base64.getEncoder().encodeToString(titles.get(k % n).getBytes(StandardCharsets.UTF_8)))
                .append("\",\"start\":\"").append(TIME.format(Instant.ofEpochSecond(start))).append("\",\"end\":\"").append(TIME.format(Instant.ofEpochSecond(stop)))
                .append("\",\"start_timestamp\":\"").append(start).append("\",\"stop_timestamp\":\"").append(stop).append("\"}");
        }
        return out.append("]}").toString();
    }
}
