// Stand-in for the cloud service, which cannot be had here: it logs the one user in with a
// token, lists two cameras for that token and serves a small HLS playlist per camera.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudService extends StandInServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern LIVE = Pattern.compile("/live/([^/]+)\\.m3u8");
    private static final int SEGMENT_SECONDS = 2;

    public volatile String email = "user@example.com";
    public volatile String password = "secret";

    private final Map<String, String> cameras = new LinkedHashMap<>(); // id -> description
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public CloudService(int port) {
        super(port, "cloud");
        cameras.put("c1", "Entrada Loja");
        cameras.put("c2", "Estoque");
    }


    /** Whether a token was handed out by a successful authentication. */
    public boolean isValidToken(String token) {
        return token != null && tokens.contains(token);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher live = LIVE.matcher(path);
        if (path.equals("/api/authenticate") && ex.getRequestMethod().equals("POST")) {
            authenticate(ex);
        } else if (path.equals("/api/cameras")) {
            listCameras(ex);
        } else if (live.matches() && cameras.containsKey(live.group(1))) {
            playlist(ex, live.group(1));
        } else {
            Http.send(ex, 404, JSON, "{\"error\":\"not found\"}".getBytes(Http.UTF8));
        }
    }

    private void authenticate(HttpExchange ex) throws IOException {
        Map<String, String> form = Http.params(new String(Http.body(ex), Http.UTF8));
        if (email.equals(form.get("email")) && password.equals(form.get("password"))) {
            String token = Http.randomHex(20);
            tokens.add(token);
            Http.log("cloud", "login of " + email + ", token " + token);
            Http.send(ex, 200, JSON, ("{\"token\":" + Http.json(token) + "}").getBytes(Http.UTF8));
        } else {
            Http.log("cloud", "login refused for " + form.get("email"));
            Http.send(ex, 401, JSON, "{\"error\":\"invalid credentials\"}".getBytes(Http.UTF8));
        }
    }

    private void listCameras(HttpExchange ex) throws IOException {
        String token = Http.params(ex.getRequestURI().getRawQuery()).get("token");
        if (!isValidToken(token)) {
            Http.send(ex, 401, JSON, "{\"error\":\"invalid token\"}".getBytes(Http.UTF8));
            return;
        }
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, String> c : cameras.entrySet()) {
            sb.append(sb.length() == 1 ? "" : ",")
                    .append("{\"id\":").append(Http.json(c.getKey()))
                    .append(",\"description\":").append(Http.json(c.getValue()))
                    .append(",\"live_url\":").append(Http.json("http://127.0.0.1:" + getPort() + "/live/" + c.getKey() + ".m3u8"))
                    .append(",\"digest\":").append(Http.json(sha1Hex(c.getKey() + token)))
                    .append('}');
        }
        Http.send(ex, 200, JSON, sb.append(']').toString().getBytes(Http.UTF8));
    }

    /** A live playlist whose media sequence follows the clock; the segments it names are not served. */
    private void playlist(HttpExchange ex, String id) throws IOException {
        long sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                .append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        for (long i = sequence; i < sequence + 3; i++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(id).append('-').append(i).append(".ts\n");
        }
        Http.send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(Http.UTF8));
    }

    private static String sha1Hex(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(Http.UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
