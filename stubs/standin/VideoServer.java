// Stand-in for the video server, which cannot be had here: it answers the app's HTTP CGIs
// (Basic auth, cookie sessions, cameras, PTZ, layouts, devices, recordings, password change)
// from the small in-memory data below.
package standin;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoServer extends StandInServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    public static final String LOGIN = "admin";
    private static final String TEXT = "text/plain; charset=ISO-8859-1";
    private static final Set<String> PTZ_COMMANDS =
            Set.of("UP", "DOWN", "LEFT", "RIGHT", "ZOOMIN", "ZOOMOUT", "STOP", "PRESET");
    private static final Pattern SIZE = Pattern.compile("(\\d{1,5})[xX](\\d{1,5})");
    private static final Pattern DATE = Pattern.compile("(\\d{2})-(\\d{2})-(\\d{4})");
    private static final Pattern HOUR = Pattern.compile("(\\d{2})-(\\d{2})(?:-(\\d{2}))?");

    // Settings tests may read or change at any time.
    public volatile String password = "admin";
    public volatile int protocolVersion = 1;
    public volatile String systemName = "DGuardCenter 7.2.0.0";
    public volatile boolean rtspPreferred = false;
    public volatile int rtspPort = 8554;
    public volatile String companyName = "Empresa Exemplo";
    public volatile String companyPhone = "(11) 5555-0100";
    public volatile String thumbnailRefreshEnabled = "OK";
    public volatile int thumbnailRefreshSeconds = 2;
    public volatile int sessionTimeoutSeconds = 1800;
    /** Host names the redirect lookup (ip/getipdinamico.php) answers, with the address and port registered for each. */
    public final Map<String, InetSocketAddress> redirectHosts = new ConcurrentHashMap<>();

    private record Camera(String id, String name, boolean recordings, String rtspPath,
                          List<String> ptz, Map<String, String> presets, Color color) {
    }

    private static final class Device {
        final String name;
        final String type;
        volatile String state;

        Device(String name, String type, String state) {
            this.name = name;
            this.type = type;
            this.state = state;
        }
    }

    private static final class Session {
        volatile long lastRequest;
        final java.net.InetAddress client;
        final Map<String, Long> lastRecorded = new ConcurrentHashMap<>(); // camera id -> frame time

        Session(long now, java.net.InetAddress client) {
            lastRequest = now;
            this.client = client;
        }
    }

    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final Map<String, List<String>> layouts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> lastPtz = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public VideoServer(int port) {
        super(port, "video");
        addCamera(new Camera("1", "Portaria", true, "/camera/1", List.of("pan", "tilt", "zoom", "preset"),
                orderedMap("1", "Portao", "2", "Rua"), new Color(40, 90, 160)));
        addCamera(new Camera("2", "Garagem", false, "/camera/2", List.of("zoom"), Map.of(), new Color(40, 130, 60)));
        addCamera(new Camera("3", "Servidor01.Recepcao.Entrada", true, null, List.of(), Map.of(), new Color(150, 60, 40)));
        addCamera(new Camera("4", "Fundos", false, null, List.of(), Map.of(), new Color(120, 50, 140)));
        layouts.put("Entrada", List.of("1", "3"));
        layouts.put("Garagem", List.of("2", "4"));
        devices.put("Sensor Porta", new Device("Sensor Porta", "Sensor", "ON"));
        devices.put("Sirene", new Device("Sirene", "Rele", "OFF"));
    }

    private void addCamera(Camera c) {
        cameras.put(c.id(), c);
    }

    private static Map<String, String> orderedMap(String... keyValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }


    /** The last PTZ command accepted for a camera ("UP", "PRESET 2", ...), or null. */
    public String lastPtzCommand(String cameraId) {
        return lastPtz.get(cameraId);
    }

    /** A device's state ("ON"/"OFF"), or null for an unknown device. */
    public String deviceState(String name) {
        Device d = devices.get(name);
        return d == null ? null : d.state;
    }

    /** Whether a session id (the SessaoId cookie value) is currently open. */
    public boolean hasSession(String id) {
        return sessions.containsKey(id);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.params(ex.getRequestURI().getRawQuery());
        if (path.equals("/ip/getipdinamico.php")) {
            InetSocketAddress registered = redirectHosts.get(q.getOrDefault("host", ""));
            text(ex, registered != null ? "ip=" + registered.getHostString() + "&porta=" + registered.getPort() : "IDINVALIDO");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/") && credentialsAre(auth, "logout", "logout")
                && "logout".equals(ex.getRequestHeaders().getFirst("SessaoId"))) {
            // The app's logout sends no cookie: then the client's sessions end.
            String id = cookieSession(ex);
            java.net.InetAddress client = ex.getRemoteAddress().getAddress();
            sessions.entrySet().removeIf(e -> {
                boolean ends = id != null ? e.getKey().equals(id) : e.getValue().client.equals(client);
                if (ends) {
                    Http.log("video", "session " + e.getKey() + " ended by logout");
                }
                return ends;
            });
            text(ex, "OK");
            return;
        }
        if (!credentialsAre(auth, LOGIN, password)) {
            // An HTML page, which the app turns into its invalid-user message.
            Http.send(ex, 401, "text/html; charset=ISO-8859-1",
                    "<html><body><h1>401 Falha na autentica\u00e7\u00e3o</h1></body></html>".getBytes(Http.LATIN1));
            return;
        }
        Session session = session(ex);
        String answer = switch (path) {
            case "/protocolo.cgi" -> String.valueOf(protocolVersion);
            case "/servidor.cgi" -> systemName;
            case "/rtspport.cgi" -> String.valueOf(rtspPort);
            case "/isrtsppreferredformobile.cgi" -> String.valueOf(rtspPreferred);
            case "/getcompanyinfo.cgi" -> "nome=" + companyName + "&telefone=" + companyPhone;
            case "/camerasnomes.cgi" -> idNames(cameras.keySet());
            case "/camera.cgi" -> liveFrame(ex, q);
            case "/cameragetgravacao.cgi" -> withCamera(q, c -> c.recordings() ? "ON" : "OFF");
            case "/camerartsp.cgi" -> withCamera(q, c -> c.rtspPath() != null ? c.rtspPath() : "CAMERAINDISPONIVEL");
            case "/getptzfunctions.cgi" -> withCamera(q, c -> String.join("&", c.ptz()));
            case "/getpresetsnames.cgi" -> withCamera(q, c -> join(c.presets()));
            case "/controleptz.cgi" -> ptz(q);
            case "/layoutslist.cgi" -> String.join("&", layouts.keySet());
            case "/getcameraslayout.cgi" -> layouts.containsKey(q.get("layoutname"))
                    ? idNames(layouts.get(q.get("layoutname"))) : "LAYOUTINVALIDO";
            case "/getdispositivos.cgi" -> devices();
            case "/setdispositivo.cgi" -> setDevice(q);
            case "/player/getimagem.cgi" -> recordedFrame(ex, q, session, false);
            case "/player/getproxima.cgi" -> recordedFrame(ex, q, session, true);
            case "/users/changepassword.cgi" -> changePassword(new String(Http.body(ex), Http.UTF8));
            case "/mobile/getThumbnailRefreshEnabled.cgi" -> thumbnailRefreshEnabled;
            case "/mobile/getThumbnailRefreshTime.cgi" -> String.valueOf(thumbnailRefreshSeconds);
            default -> {
                Http.send(ex, 404, "text/html; charset=ISO-8859-1",
                        "<html><body><h1>404 Not Found</h1></body></html>".getBytes(Http.LATIN1));
                yield null;
            }
        };
        if (answer != null) { // null: the handler already sent its answer
            text(ex, answer);
        }
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        Http.send(ex, 200, TEXT, body.getBytes(Http.LATIN1));
    }

    /** Whether a Basic Authorization header carries login:password (UTF-8 or ISO-8859-1 bytes). */
    private static boolean credentialsAre(String header, String login, String password) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(header.substring(6).trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        String expected = login + ":" + password;
        return expected.equals(new String(raw, Http.UTF8)) || expected.equals(new String(raw, Http.LATIN1));
    }

    /** The SessaoId value from the Cookie header(s), which may hold a whole Set-Cookie value. */
    private static String cookieSession(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith("SessaoId=")) {
                    return p.substring("SessaoId=".length());
                }
            }
        }
        return null;
    }

    /** Finds or opens the request's session and sets the Set-Cookie and SessionTimeLeft headers. */
    private Session session(HttpExchange ex) {
        long now = System.currentTimeMillis();
        String id = cookieSession(ex);
        Session s = id == null ? null : sessions.get(id);
        if (s != null && now - s.lastRequest > sessionTimeoutSeconds * 1000L) {
            sessions.remove(id);
            Http.log("video", "session " + id + " expired");
            s = null;
        }
        if (s == null) {
            sessions.values().removeIf(old -> now - old.lastRequest > sessionTimeoutSeconds * 1000L);
            id = Http.randomHex(16);
            s = new Session(now, ex.getRemoteAddress().getAddress());
            sessions.put(id, s);
            ex.getResponseHeaders().set("Set-Cookie", "SessaoId=" + id + "; Path=/");
            Http.log("video", "new session " + id);
        }
        s.lastRequest = now; // each request refreshes the session
        long left = sessionTimeoutSeconds - (System.currentTimeMillis() - s.lastRequest) / 1000;
        ex.getResponseHeaders().set("SessionTimeLeft", String.valueOf(left));
        return s;
    }

    private String withCamera(Map<String, String> q, java.util.function.Function<Camera, String> f) {
        Camera c = cameras.get(q.get("camera"));
        return c == null ? "IDINVALIDO" : f.apply(c);
    }

    private String idNames(Iterable<String> cameraIds) {
        StringBuilder sb = new StringBuilder();
        for (String id : cameraIds) {
            sb.append(sb.length() == 0 ? "" : "&").append(id).append('=').append(cameras.get(id).name());
        }
        return sb.toString();
    }

    private static String join(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        map.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v));
        return sb.toString();
    }

    private String ptz(Map<String, String> q) {
        Camera c = cameras.get(q.get("camera"));
        if (c == null) {
            return "IDINVALIDO";
        }
        if (c.ptz().isEmpty()) {
            return "NAOPERMITIDO";
        }
        String command = q.getOrDefault("comando", "").toUpperCase(Locale.ROOT);
        if (!PTZ_COMMANDS.contains(command)) {
            return "IDINVALIDO";
        }
        if (command.equals("PRESET")) {
            String preset = q.get("preset");
            if (preset == null || !c.presets().containsKey(preset)) {
                return "IDINVALIDO";
            }
            command = "PRESET " + preset;
        }
        lastPtz.put(c.id(), command);
        Http.log("video", "PTZ camera " + c.id() + " (" + c.name() + "): " + command);
        return "OK";
    }

    private String devices() {
        StringBuilder sb = new StringBuilder();
        for (Device d : devices.values()) {
            sb.append(sb.length() == 0 ? "" : "&").append(d.name).append(';').append(d.type).append(';').append(d.state);
        }
        return sb.toString();
    }

    private String setDevice(Map<String, String> q) {
        Device d = devices.get(q.get("dispositivo"));
        if (d == null) {
            return "IDINVALIDO";
        }
        if (d.type.equals("Sensor")) {
            return "NAOPERMITIDO";
        }
        String state = q.getOrDefault("estado", "").toUpperCase(Locale.ROOT);
        if (!state.equals("ON") && !state.equals("OFF")) {
            return "IDINVALIDO";
        }
        Http.log("video", "device " + d.name + ": " + d.state + " -> " + state);
        d.state = state;
        return "OK";
    }

    private synchronized String changePassword(String json) {
        String oldPassword = base64Field(json, "OldPassword");
        String newPassword = base64Field(json, "NewPassword");
        if (oldPassword == null || newPassword == null || !oldPassword.equals(password)) {
            Http.log("video", "password change refused");
            return "403 Forbidden";
        }
        password = newPassword;
        Http.log("video", "password of " + LOGIN + " changed");
        return "200 OK";
    }

    /** A JSON string field holding Base64 of ISO-8859-1 bytes, decoded; null when absent or bad. */
    private static String base64Field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        try { // JSON writers may escape '/' as "\/"
            return new String(Base64.getDecoder().decode(m.group(1).replace("\\/", "/")), Http.LATIN1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String liveFrame(HttpExchange ex, Map<String, String> q) throws IOException {
        Camera c = cameras.get(q.get("camera"));
        if (c == null) {
            return "IDINVALIDO";
        }
        long now = System.currentTimeMillis();
        sendJpeg(ex, q.get("resolucao"), c.color(), c.name(), "AO VIVO " + clock(now), now);
        return null;
    }

    private String recordedFrame(HttpExchange ex, Map<String, String> q, Session s, boolean next) throws IOException {
        Camera c = cameras.get(q.get("camera"));
        if (c == null) {
            return "IDINVALIDO";
        }
        if (!c.recordings()) {
            return "NAOHAIMAGENS";
        }
        long time;
        if (next) {
            Long last = s.lastRecorded.get(c.id());
            if (last == null) {
                return "NAOHAIMAGENS";
            }
            time = last + 1000;
        } else {
            Long requested = parseTime(q.get("data"), q.get("hora"));
            if (requested == null) {
                return "ERRO:DATAHORAINVALIDA";
            }
            time = requested;
        }
        if (time > System.currentTimeMillis()) {
            return "FIMDASIMAGENS";
        }
        s.lastRecorded.put(c.id(), time);
        Color tint = new Color((c.color().getRed() + 256) / 3, (c.color().getGreen() + 256) / 3, (c.color().getBlue() + 256) / 3);
        sendJpeg(ex, q.get("resolucao"), tint, c.name(), "REC " + clock(time), time);
        return null;
    }

    /** dd-MM-yyyy and HH-mm or HH-mm-ss in the local zone, as epoch millis; null when malformed. */
    private static Long parseTime(String date, String hour) {
        Matcher d = DATE.matcher(date == null ? "" : date);
        Matcher h = HOUR.matcher(hour == null ? "" : hour);
        if (!d.matches() || !h.matches()) {
            return null;
        }
        try {
            LocalDateTime t = LocalDateTime.of(Integer.parseInt(d.group(3)), Integer.parseInt(d.group(2)),
                    Integer.parseInt(d.group(1)), Integer.parseInt(h.group(1)), Integer.parseInt(h.group(2)),
                    h.group(3) == null ? 0 : Integer.parseInt(h.group(3)));
            return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeException e) {
            return null;
        }
    }

    private static String clock(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(millis));
    }

    /** Draws a frame of the requested size (default 640x360, clamped to 16..1920) and sends it. */
    private static void sendJpeg(HttpExchange ex, String resolution, Color background, String title,
                                 String caption, long frameTime) throws IOException {
        int width = 640;
        int height = 360;
        Matcher m = SIZE.matcher(resolution == null ? "" : resolution);
        if (m.matches()) {
            width = Math.max(16, Math.min(1920, Integer.parseInt(m.group(1))));
            height = Math.max(16, Math.min(1920, Integer.parseInt(m.group(2))));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        int size = Math.max(8, height / 12);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        g.drawString(title, size / 2, size * 3 / 2);
        g.drawString(caption, size / 2, height - size / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        ex.getResponseHeaders().set("Last-Modified",
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(frameTime)));
        Http.send(ex, 200, "image/jpeg", out.toByteArray());
    }
}
