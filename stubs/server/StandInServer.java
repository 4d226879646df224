/*
 * Stand-in for the servers the app calls, which cannot be had here: OAuth2 login and user data
 * (AppConf.getLoginEndPoint), the mail API "MAPI" (getMapiEndpoint: folders, messages, flags,
 * moves, search, quick-sync, attachments, sending, push registration, version check, contacts and
 * profiles), the identities/signature calls, CalDAV's calendar list (getCalendarEndPoint) and the
 * ads banner (getAdsBannerEndpoint). One small loopback HTTP server on the JDK's
 * com.sun.net.httpserver with Gson, keeping users, folders, messages, attachments and contacts in
 * memory, seeded from seed.json beside this file. Start it in-process with StandInServer.start, or
 * from the README command; run the app with -Dinbox.server=<its url> (AppConf).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class StandInServer {

    static final Gson GSON = new Gson();
    static final String SENT = "INBOX/sent", TRASH = "INBOX/trash", SPAM = "INBOX/spam", INBOX = "INBOX";

    static class Attachment {
        String name, mime;
        byte[] data;
    }

    static class Mail {
        long uid, modseq;
        long date = System.currentTimeMillis();
        String subject = "", text = "", raw;
        JsonObject promotion;
        JsonArray from = new JsonArray(), to = new JsonArray(), cc = new JsonArray(), bcc = new JsonArray(),
                replyTo = new JsonArray();
        Set<String> flags = new LinkedHashSet<>();
        List<Attachment> attachments = new ArrayList<>();
    }

    static class Box {
        String fullname;
        long uidvalidity = System.currentTimeMillis() / 1000, nextUid = 1, recent;
        TreeMap<Long, Mail> mails = new TreeMap<>();
        Map<Long, Long> expunged = new HashMap<>();
    }

    static class User {
        String email, password;
        JsonObject data, aliases;
        Map<String, Box> boxes = new LinkedHashMap<>();
        Set<String> blacklist = new LinkedHashSet<>();
        Map<String, JsonObject> contacts = new LinkedHashMap<>();
        List<JsonObject> journal = new ArrayList<>();
        List<String> calendars = new ArrayList<>();
        JsonObject profile;
        byte[] avatar;
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final JsonObject seed;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private long modseq = 1, contactSeq = 1;
    private int impressions;

    public static StandInServer start(int port) throws IOException {
        return start(port, new File("stubs/server/seed.json"));
    }

    public static StandInServer start(int port, File seedFile) throws IOException {
        return new StandInServer(port, JsonParser.parseString(
                new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on " + s.url() + "; point the app at it with -Dinbox.server=" + s.url());
    }

    private StandInServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            seedUser(e.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void seedUser(JsonObject u) {
        User user = new User();
        user.email = u.get("email").getAsString();
        user.password = u.get("password").getAsString();
        user.data = u.getAsJsonObject("data");
        user.aliases = u.getAsJsonObject("aliases");
        for (JsonElement f : u.getAsJsonArray("folders")) {
            box(user, f.getAsString());
        }
        for (JsonElement c : u.getAsJsonArray("calendars")) {
            user.calendars.add(c.getAsString());
        }
        for (JsonElement c : u.getAsJsonArray("contacts")) {
            putContact(user, null, c.getAsJsonObject(), "Add");
        }
        users.put(user.email, user);
        for (JsonElement e : u.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            Mail mail = new Mail();
            mail.from = addresses(m.get("from").getAsString());
            mail.to = addresses(m.get("to").getAsString());
            mail.subject = m.get("subject").getAsString();
            mail.text = m.get("text").getAsString();
            mail.date = m.get("date").getAsLong() * 1000;
            for (JsonElement f : m.getAsJsonArray("flags")) {
                mail.flags.add(f.getAsString());
            }
            if (m.has("promotion")) {
                mail.promotion = m.getAsJsonObject("promotion");
            }
            if (m.has("attachment")) {
                Attachment a = new Attachment();
                a.name = m.getAsJsonObject("attachment").get("name").getAsString();
                a.mime = m.getAsJsonObject("attachment").get("mime").getAsString();
                a.data = m.getAsJsonObject("attachment").get("text").getAsString().getBytes(StandardCharsets.UTF_8);
                mail.attachments.add(a);
            }
            add(user.boxes.get(m.get("folder").getAsString()), mail);
        }
    }

    private Box box(User user, String fullname) {
        Box b = new Box();
        b.fullname = fullname;
        user.boxes.put(fullname, b);
        return b;
    }

    private void add(Box box, Mail mail) {
        mail.uid = box.nextUid++;
        mail.modseq = ++modseq;
        box.mails.put(mail.uid, mail);
        if (!mail.flags.contains("SEEN")) {
            box.recent++;
        }
    }

    private void remove(Box box, long uid) {
        if (box.mails.remove(uid) != null) {
            box.expunged.put(uid, ++modseq);
        }
    }

    private static JsonArray addresses(String list) {
        JsonArray out = new JsonArray();
        try {
            for (InternetAddress a : InternetAddress.parse(list == null ? "" : list)) {
                out.add(address(a.getPersonal(), a.getAddress()));
            }
        } catch (Exception ignored) {
            // an unparsable header gives no addresses
        }
        return out;
    }

    private static JsonObject address(String personal, String address) {
        JsonObject o = new JsonObject();
        o.addProperty("personal", personal);
        o.addProperty("address", address);
        return o;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            List<String> seg = new ArrayList<>();
            for (String s : x.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    seg.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
                }
            }
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            synchronized (this) {
                r = route(x, x.getRequestMethod(), seg, q, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, error(String.valueOf(e)));
        }
        if (r.location != null) {
            x.getResponseHeaders().add("Location", r.location);
        }
        if (r.type != null) {
            x.getResponseHeaders().add("Content-Type", r.type);
        }
        x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8",
                (o instanceof JsonElement ? o.toString() : GSON.toJson(o)).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok() {
        return json(200, new JsonObject());
    }

    private static Reply text(int status, String type, String s) {
        return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private String tokenOf(HttpExchange x, Map<String, String> q) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        // Only the exact prefix "Bearer " is accepted here, while HTTP treats the scheme name as
        // case-insensitive, so a header such as "bearer abc" falls through to the access_token
        // query parameter and, without one, the request is refused with 401.
        if (h != null && h.startsWith("Bearer ")) {
            return h.substring(7).trim();
        }
        return q.get("access_token");
    }

    /** The user the request's access token belongs to, or null when the token is unknown or expired. */
    private User authorize(HttpExchange x, Map<String, String> q) {
        String token = tokenOf(x, q);
        String email = token == null ? null : accessTokens.get(token);
        if (email == null || expiries.get(token) < System.currentTimeMillis()) {
            return null;
        }
        return users.get(email);
    }

    private String issueTokens(String email) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, email);
        expiries.put(access, System.currentTimeMillis() + 3600_000L);
        refreshTokens.put(refresh, email);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 3600);
        return o.toString();
    }

    private static boolean is(List<String> seg, String... parts) {
        if (seg.size() != parts.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals("*") && !parts[i].equals(seg.get(i))) {
                return false;
            }
        }
        return true;
    }

    // ---- routes ----

    private Reply route(HttpExchange x, String method, List<String> seg, Map<String, String> q, byte[] body)
            throws Exception {
        String p = String.join("/", seg);
        if (p.equals("oauth2/authorize")) {
            return authorizePage(method, method.equals("POST") ? form(new String(body, StandardCharsets.UTF_8)) : q);
        }
        if (p.equals("oauth2/done")) {
            return text(200, "text/html", "<html><body>Signed in</body></html>");
        }
        if (p.equals("oauth2/token") && method.equals("POST")) {
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            // Unlike an OAuth2 token endpoint, this checks no client credentials, client_id or
            // redirect_uri, and looks a code or refresh token up by its value alone. Each one is
            // removed on first use, so a refresh returns a new refresh token and the old one stops
            // working. Any grant_type other than these two gets invalid_grant instead of
            // unsupported_grant_type.
            String email = "refresh_token".equals(f.get("grant_type")) ? refreshTokens.remove(f.get("refresh_token"))
                    : "authorization_code".equals(f.get("grant_type")) ? codes.remove(f.get("code")) : null;
            return email == null ? json(400, error("invalid_grant"))
                    : text(200, "application/json", issueTokens(email));
        }
        if (p.startsWith("emiter/")) {
            return ads(q);
        }
        if (is(seg, "app", "version", "constraints")) {
            return versionConstraints(x.getRequestHeaders().getFirst("User-Agent"));
        }
        User user = authorize(x, q);
        if (user == null) {
            return json(401, error("invalid_token"));
        }
        if (p.equals("oauth2/token") && method.equals("DELETE")) {
            accessTokens.remove(tokenOf(x, q));
            return ok();
        }
        if (seg.get(0).equals("api")) {
            return userApi(user, method, seg, body);
        }
        if (seg.get(0).equals("mailbox") || seg.get(0).equals("v2")) {
            return mailbox(user, method, seg.get(0).equals("v2") ? seg.subList(1, seg.size()) : seg, q, body);
        }
        if ((is(seg, "message", "send") || is(seg, "message", "draft")) && method.equals("POST")) {
            return send(user, x.getRequestHeaders().getFirst("Content-Type"), body, q.get("folder"));
        }
        if (seg.get(0).equals("push")) {
            return push(user, method, seg, body);
        }
        if (seg.get(0).equals("contacts")) {
            return contacts(user, method, seg, q, body);
        }
        if (seg.get(0).equals("dav") && method.equals("PROPFIND")) {
            return calendars(user);
        }
        return json(404, error("no such call: " + method + " /" + p));
    }

    private Reply authorizePage(String method, Map<String, String> f) throws IOException {
        String state = f.getOrDefault("state", "");
        if (method.equals("POST")) {
            User u = users.get(f.get("username"));
            if (u != null && u.password.equals(f.get("password"))) {
                String code = UUID.randomUUID().toString();
                codes.put(code, u.email);
                Reply r = new Reply(302, null, new byte[0]);
                // An OAuth2 authorization server sends the browser to the client's redirect_uri.
                // This stub ignores redirect_uri, client_id, response_type and scope, and always
                // redirects to its own /oauth2/done page with the code and the echoed state, so a
                // client must take the code from that Location header.
                r.location = url() + "/oauth2/done?state=" + URLEncoder.encode(state, "UTF-8") + "&code=" + code;
                return r;
            }
        }
        return text(200, "text/html", "<html><body>" + (method.equals("POST") ? "<p>Wrong user name or password</p>" : "")
                + "<form method=\"post\" action=\"/oauth2/authorize\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + state.replace("\"", "") + "\"/>"
                + "<input name=\"username\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
    }

    /** An added or updated contact's answer: the contact as stored, its journal seq and the request. */
    private Reply contactReply(JsonObject line, JsonObject in) {
        JsonObject result = new JsonObject(), r = new JsonObject();
        result.add("contact", line.get("contact"));
        r.add("result", result);
        r.add("seqId", line.get("seq"));
        r.add("request", in);
        return json(200, r);
    }

    private Reply ads(Map<String, String> q) {
        if (q.containsKey("id") && seed.getAsJsonObject("ads").has(q.get("id"))) {
            JsonObject o = new JsonObject();
            o.add(q.get("id"), JsonParser.parseString(
                    seed.getAsJsonObject("ads").get(q.get("id")).toString().replace("{base}", url())));
            return json(200, o);
        }
        impressions++;
        return ok();
    }

    private Reply versionConstraints(String userAgent) {
        Matcher m = Pattern.compile("/(\\d+)").matcher(userAgent == null ? "" : userAgent);
        JsonObject o = new JsonObject();
        o.addProperty("minVersionCode", seed.get("minVersionCode").getAsInt());
        o.addProperty("valid", !m.find() || Integer.parseInt(m.group(1)) >= seed.get("minVersionCode").getAsInt());
        return json(200, o);
    }

    private Reply userApi(User user, String method, List<String> seg, byte[] body) throws IOException {
        if (is(seg, "api", "pub", "user", "data")) {
            JsonObject d = user.data.deepCopy();
            d.addProperty("username", user.email);
            d.addProperty("avatarUrl", url() + "/api/pub/user/avatar");
            d.addProperty("avatarDirty", false);
            d.addProperty("lastSync", System.currentTimeMillis());
            return json(200, d);
        }
        if (is(seg, "api", "pub", "user", "avatar")) {
            if (method.equals("PUT")) {
                String image = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("image").getAsString();
                user.avatar = Base64.getMimeDecoder().decode(image);
                return ok();
            }
            if (user.avatar == null) {
                // a plain square in a colour of the user's own until one is uploaded
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64,
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new java.awt.Color(user.email.hashCode() & 0x7f7f7f));
                g.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", png);
                return new Reply(200, "image/png", png.toByteArray());
            }
            return new Reply(200, "image/jpeg", user.avatar);
        }
        if (is(seg, "api", "pub", "user", "identities")) {
            return json(200, user.aliases);
        }
        if (is(seg, "api", "pub", "user", "signatures", "*")) {
            for (JsonElement i : user.aliases.getAsJsonArray("identities")) {
                JsonObject id = i.getAsJsonObject();
                if (id.get("signature_id").getAsString().equals(seg.get(4)) && id.has("signature")) {
                    JsonObject s = new JsonObject();
                    s.add("signature", id.get("signature"));
                    return json(200, s);
                }
            }
            return json(404, error("no signature"));
        }
        return json(404, error("no such call"));
    }

    // ---- mail ----

    private static final SimpleDateFormat RFC = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private JsonObject envelope(User user, Box box, Mail m) {
        JsonObject o = new JsonObject();
        String date = RFC.format(new Date(m.date));
        o.addProperty("msgno", m.uid);
        o.addProperty("msguid", m.uid);
        o.add("from", m.from);
        o.add("to", m.to);
        o.add("cc", m.cc);
        o.add("bcc", m.bcc);
        o.add("replyTo", m.replyTo.size() > 0 ? m.replyTo : m.from);
        o.addProperty("subject", m.subject);
        o.addProperty("date", date);
        o.addProperty("datetime", date);
        o.addProperty("recievedDate", date);
        o.addProperty("recievedDateTime", date);
        o.addProperty("size", m.text.length() + m.attachments.stream().mapToInt(a -> a.data.length).sum());
        o.add("flags", GSON.toJsonTree(m.flags));
        o.addProperty("folder", box.fullname);
        o.addProperty("href", messageUrl(user, box, m));
        o.addProperty("hasAttachments", !m.attachments.isEmpty());
        o.addProperty("authFail", false);
        o.add("promotion", m.promotion);
        return o;
    }

    private String messageUrl(User user, Box box, Mail m) {
        try {
            return url() + "/mailbox/" + URLEncoder.encode(user.email, "UTF-8") + "/folders/"
                    + URLEncoder.encode(box.fullname, "UTF-8") + "/messages/" + m.uid;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject folderJson(User user, Box b) {
        JsonObject o = new JsonObject();
        o.addProperty("name", b.fullname.substring(b.fullname.lastIndexOf('/') + 1));
        o.addProperty("fullname", b.fullname);
        o.addProperty("unread", b.mails.values().stream().filter(m -> !m.flags.contains("SEEN")).count());
        o.addProperty("total", b.mails.size());
        o.addProperty("recent", b.recent);
        o.addProperty("highestmodseq", modseq);
        o.addProperty("uidvalidity", b.uidvalidity);
        o.addProperty("pushEnabled", !user.blacklist.contains(b.fullname));
        return o;
    }

    private JsonObject state(Box b) {
        JsonObject s = new JsonObject();
        s.addProperty("highestmodseq", modseq);
        s.addProperty("uidvalidity", b.uidvalidity);
        return s;
    }

    private JsonObject messageList(User user, Box box, List<Mail> mails) {
        JsonArray a = new JsonArray();
        for (Mail m : mails) {
            a.add(envelope(user, box, m));
        }
        JsonObject o = new JsonObject();
        o.add("messages", a);
        o.addProperty("total", mails.size());
        o.add("state", state(box));
        return o;
    }

    private static long[] uids(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new long[0];
        }
        if (e.isJsonPrimitive()) {
            return java.util.Arrays.stream(e.getAsString().split(",")).filter(s -> !s.isBlank())
                    .mapToLong(s -> Long.parseLong(s.trim())).toArray();
        }
        return GSON.fromJson(e, long[].class);
    }

    private Reply mailbox(User user, String method, List<String> seg, Map<String, String> q, byte[] body)
            throws Exception {
        JsonElement in = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (is(seg, "mailbox", "batch") && method.equals("POST")) {
            for (JsonElement e : in.getAsJsonArray()) {
                Box b = user.boxes.get(e.getAsJsonObject().get("folder").getAsString());
                if (b != null) {
                    for (Long uid : new ArrayList<>(b.mails.keySet())) {
                        remove(b, uid);
                    }
                }
            }
            return ok();
        }
        if (is(seg, "mailbox", "*", "info")) {
            JsonObject o = new JsonObject();
            o.addProperty("email", user.email);
            o.addProperty("plus", user.data.has("activeTransaction") && !user.data.get("activeTransaction").isJsonNull());
            return json(200, o);
        }
        if (is(seg, "mailbox", "*", "folders")) {
            JsonArray a = new JsonArray();
            for (Box b : user.boxes.values()) {
                a.add(folderJson(user, b));
            }
            return json(200, a);
        }
        if (seg.size() < 4 || !seg.get(2).equals("folders")) {
            return json(404, error("no such call"));
        }
        String name = seg.get(3);
        Box box = user.boxes.get(name);
        if (seg.size() == 4 && method.equals("PUT")) {
            if (in == null) {
                if (box != null) {
                    return json(406, error("folder exists"));
                }
                box(user, name);
                return ok();
            }
            String to = in.getAsJsonObject().entrySet().iterator().next().getValue().getAsString();
            if (box == null || user.boxes.containsKey(to)) {
                return json(box == null ? 404 : 406, error("cannot rename"));
            }
            user.boxes.remove(name);
            box.fullname = to;
            box.uidvalidity++;
            user.boxes.put(to, box);
            return ok();
        }
        if (box == null) {
            return json(404, error("no folder " + name));
        }
        if (seg.size() == 4) {
            if (method.equals("DELETE")) {
                user.boxes.remove(name);
                return ok();
            }
            return json(200, folderJson(user, box));
        }
        String what = seg.get(4);
        if (seg.size() == 5 && what.equals("purge")) {
            for (Long uid : new ArrayList<>(box.mails.keySet())) {
                remove(box, uid);
            }
            return ok();
        }
        if (seg.size() == 5 && what.equals("_recent")) {
            box.recent = 0;
            return ok();
        }
        if (seg.size() == 5 && what.equals("_qsync")) {
            return qsync(box, Long.parseLong(q.getOrDefault("highestmodseq", "-1")),
                    Long.parseLong(q.getOrDefault("uidvalidity", "-1")));
        }
        if (seg.size() == 5 && what.equals("msguids")) {
            if (method.equals("POST")) {
                List<Mail> found = new ArrayList<>();
                for (long uid : uids(in.getAsJsonObject().get("msguids"))) {
                    if (box.mails.containsKey(uid)) {
                        found.add(box.mails.get(uid));
                    }
                }
                found.sort((a, b) -> Long.compare(b.uid, a.uid));
                return json(200, messageList(user, box, found));
            }
            JsonObject o = new JsonObject();
            o.add("msguids", GSON.toJsonTree(box.mails.keySet()));
            o.addProperty("fetch", true);
            o.add("state", state(box));
            return json(200, o);
        }
        if (seg.size() == 5 && what.equals("messages")) {
            return messages(user, box, method, q, in);
        }
        if (seg.size() == 6 && seg.get(5).equals("_move")) {
            JsonObject o = in.getAsJsonObject();
            Box to = user.boxes.get(o.has("toFolder") ? o.get("toFolder").getAsString() : o.get("to").getAsString());
            if (to == null) {
                return json(404, error("no target folder"));
            }
            move(box, to, uids(o.get("msguids")));
            return ok();
        }
        Mail mail = box.mails.get(Long.parseLong(seg.get(5)));
        if (mail == null) {
            return json(404, error("no message"));
        }
        if (seg.size() == 6) {
            if (!Boolean.parseBoolean(q.getOrDefault("peek", "false")) && mail.flags.add("SEEN")) {
                mail.modseq = ++modseq;
            }
            return json(200, message(user, box, mail, q));
        }
        String act = seg.get(6);
        switch (act) {
            case "raw":
                return new Reply(200, "text/plain; charset=utf-8", raw(user, mail));
            case "receipt":
                return ok();
            case "attachments":
                Attachment a = mail.attachments.get(Integer.parseInt(seg.get(7)));
                return new Reply(200, a.mime, a.data);
            case "notSpam":
                move(box, user.boxes.get(INBOX), new long[]{mail.uid});
                return ok();
            case "report":
            case "blockSender":
                move(box, user.boxes.get(SPAM), new long[]{mail.uid});
                return ok();
            case "unsubscribe":
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                return json(200, o);
            default:
                return json(404, error("no such call"));
        }
    }

    private Reply messages(User user, Box box, String method, Map<String, String> q, JsonElement in) {
        if (method.equals("PUT")) {
            JsonObject flag = in.getAsJsonObject().getAsJsonObject("update").getAsJsonObject("flag");
            for (long uid : uids(in.getAsJsonObject().get("msguids"))) {
                Mail m = box.mails.get(uid);
                if (m != null) {
                    if (flag.get("set").getAsBoolean()) {
                        m.flags.add(flag.get("flag").getAsString());
                    } else {
                        m.flags.remove(flag.get("flag").getAsString());
                    }
                    m.modseq = ++modseq;
                }
            }
            return ok();
        }
        if (method.equals("DELETE")) {
            for (long uid : uids(GSON.toJsonTree(q.getOrDefault("msguids", "")))) {
                remove(box, uid);
            }
            return ok();
        }
        List<String> terms = new ArrayList<>();
        if (q.containsKey("query")) {
            JsonObject query = JsonParser.parseString(q.get("query")).getAsJsonObject();
            for (JsonElement t : query.getAsJsonArray("searchTerms")) {
                terms.add(t.getAsString());
            }
        }
        List<Mail> found = new ArrayList<>();
        for (Mail m : box.mails.descendingMap().values()) {
            if (matches(m, terms, 0) >= 0) {
                found.add(m);
            }
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        return json(200, messageList(user, box, found.subList(0, Math.min(limit, found.size()))));
    }

    /** IMAP-style search: each term must hold, OR takes the next two. Returns the index after the terms, or -1. */
    private static int matches(Mail m, List<String> t, int i) {
        boolean all = true;
        while (i < t.size() && i >= 0) {
            int[] next = {0};
            boolean hit = term(m, t, i, next);
            all &= hit;
            i = next[0];
        }
        return all ? i : -1;
    }

    private static boolean term(Mail m, List<String> t, int i, int[] next) {
        String k = t.get(i).toUpperCase(Locale.ROOT);
        next[0] = i + 1;
        switch (k) {
            case "UNDELETED":
                return !m.flags.contains("DELETED");
            case "UNSEEN":
                return !m.flags.contains("SEEN");
            case "SEEN":
            case "FLAGGED":
            case "ANSWERED":
                return m.flags.contains(k);
            case "OR":
                boolean a = term(m, t, i + 1, next);
                boolean b = term(m, t, next[0], next);
                return a || b;
            // These keys differ from IMAP's: TO also searches the Cc list, and TEXT searches only
            // the subject and the body text, not the other headers. Every match is a
            // case-insensitive substring test.
            case "FROM":
            case "TO":
            case "SUBJECT":
            case "TEXT":
                next[0] = i + 2;
                String v = t.get(i + 1).toLowerCase(Locale.ROOT);
                String hay = k.equals("FROM") ? m.from.toString() : k.equals("TO") ? m.to.toString() + m.cc
                        : k.equals("SUBJECT") ? m.subject : m.subject + m.text;
                return hay.toLowerCase(Locale.ROOT).contains(v);
            // A key not listed above counts as met and consumes no argument, so it never narrows
            // the result. An IMAP server filters on such keys: date keys such as SINCE and BEFORE,
            // DELETED, and NOT. Their argument is then read as the next key, and an unknown word
            // also counts as met.
            default:
                return true;
        }
    }

    private JsonObject message(User user, Box box, Mail m, Map<String, String> q) {
        JsonObject o = envelope(user, box, m);
        JsonArray atts = new JsonArray();
        String token = q.getOrDefault("access_token", accessTokens.entrySet().stream()
                .filter(e -> e.getValue().equals(user.email)).map(Map.Entry::getKey).findFirst().orElse(""));
        for (int i = 0; i < m.attachments.size(); i++) {
            Attachment a = m.attachments.get(i);
            JsonObject j = new JsonObject();
            j.addProperty("id", i);
            j.addProperty("name", a.name);
            j.addProperty("mime", a.mime);
            j.addProperty("size", a.data.length);
            j.addProperty("href", messageUrl(user, box, m) + "/attachments/" + i + "?access_token=" + token);
            atts.add(j);
        }
        long max = Long.parseLong(q.getOrDefault("maxlen", "0"));
        o.add("attachments", atts);
        o.add("emls", new JsonArray());
        o.addProperty("hasHtml", true);
        o.addProperty("hasPlain", false);
        o.addProperty("messageText", max > 0 && m.text.length() > max ? m.text.substring(0, (int) max) : m.text);
        o.addProperty("hasBlockedImages", false);
        o.addProperty("texttype", "HTML");
        o.addProperty("readReceipt", false);
        return o;
    }

    private Reply qsync(Box box, long since, long uidvalidity) {
        JsonObject o = new JsonObject();
        JsonArray changes = new JsonArray(), vanished = new JsonArray(), added = new JsonArray();
        if (uidvalidity == box.uidvalidity) {
            for (Mail m : box.mails.values()) {
                if (m.modseq > since) {
                    JsonObject c = new JsonObject();
                    c.addProperty("msguid", m.uid);
                    c.add("flags", GSON.toJsonTree(m.flags));
                    changes.add(c);
                    added.add(m.uid);
                }
            }
            box.expunged.forEach((uid, seq) -> {
                if (seq > since) {
                    vanished.add(uid);
                }
            });
        }
        JsonObject delta = new JsonObject();
        delta.add("flagChanges", changes);
        delta.add("vanished", vanished);
        delta.add("changed", added);
        o.add("delta", delta);
        o.add("state", state(box));
        return json(200, o);
    }

    private void move(Box from, Box to, long[] uids) {
        for (long uid : uids) {
            Mail m = from.mails.get(uid);
            if (m != null && to != null && to != from) {
                remove(from, uid);
                add(to, m);
            }
        }
    }

    private byte[] raw(User user, Mail m) throws Exception {
        if (m.raw != null) {
            return m.raw.getBytes(StandardCharsets.UTF_8);
        }
        MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()));
        mm.addHeaderLine("From: " + addressLine(m.from));
        mm.addHeaderLine("To: " + addressLine(m.to));
        mm.setSubject(m.subject, "UTF-8");
        mm.setSentDate(new Date(m.date));
        mm.setText(m.text, "UTF-8", "html");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mm.writeTo(out);
        return out.toByteArray();
    }

    private static String addressLine(JsonArray a) throws IOException {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            out.add(new InternetAddress(o.get("address").getAsString(),
                    o.has("personal") && !o.get("personal").isJsonNull() ? o.get("personal").getAsString() : null,
                    "UTF-8").toString());
        }
        return String.join(", ", out);
    }

    /**
     * Takes a whole RFC 822 mail (the multipart part "body", or the request body), files it in Sent and delivers
     * it; a draft is only filed in its folder, replacing nothing.
     */
    private Reply send(User user, String contentType, byte[] body, String draftFolder) throws Exception {
        byte[] mime = body;
        if (contentType != null && contentType.startsWith("multipart/")) {
            Multipart parts = new javax.mail.internet.MimeMultipart(
                    new javax.mail.util.ByteArrayDataSource(body, contentType));
            mime = parts.getBodyPart(0).getInputStream().readAllBytes();
        }
        MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
        Mail mail = new Mail();
        mail.raw = new String(mime, StandardCharsets.UTF_8);
        mail.from = toJson(mm.getFrom());
        mail.to = toJson(mm.getRecipients(javax.mail.Message.RecipientType.TO));
        mail.cc = toJson(mm.getRecipients(javax.mail.Message.RecipientType.CC));
        mail.subject = mm.getSubject() == null ? "" : mm.getSubject();
        collect(user, mm, mail);
        if (mail.from.size() == 0) {
            mail.from.add(address(null, user.email));
        }
        Mail sent = copy(mail);
        sent.flags.add("SEEN");
        if (draftFolder != null) {
            if (!user.boxes.containsKey(draftFolder)) {
                return json(404, error("no folder " + draftFolder));
            }
            sent.flags.add("DRAFT");
            sent.bcc = toJson(mm.getRecipients(javax.mail.Message.RecipientType.BCC));
            add(user.boxes.get(draftFolder), sent);
            return ok();
        }
        sent.bcc = toJson(mm.getRecipients(javax.mail.Message.RecipientType.BCC));
        add(user.boxes.get(SENT), sent);
        Set<String> rcpts = new LinkedHashSet<>();
        for (javax.mail.Message.RecipientType t : new javax.mail.Message.RecipientType[]{
                javax.mail.Message.RecipientType.TO, javax.mail.Message.RecipientType.CC, javax.mail.Message.RecipientType.BCC}) {
            Address[] as = mm.getRecipients(t);
            for (int i = 0; as != null && i < as.length; i++) {
                rcpts.add(((InternetAddress) as[i]).getAddress());
            }
        }
        for (String r : rcpts) {
            if (users.containsKey(r)) {
                add(users.get(r).boxes.get(INBOX), copy(mail));
            }
        }
        return ok();
    }

    private static Mail copy(Mail m) {
        Mail c = new Mail();
        c.from = m.from;
        c.to = m.to;
        c.cc = m.cc;
        c.subject = m.subject;
        c.text = m.text;
        c.raw = m.raw;
        c.attachments = m.attachments;
        return c;
    }

    private static JsonArray toJson(Address[] as) {
        JsonArray a = new JsonArray();
        for (int i = 0; as != null && i < as.length; i++) {
            InternetAddress ia = (InternetAddress) as[i];
            a.add(address(ia.getPersonal(), ia.getAddress()));
        }
        return a;
    }

    private void collect(User user, Part p, Mail mail) throws Exception {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                collect(user, mp.getBodyPart(i), mail);
            }
        } else if (p.isMimeType("message/external-body")) {
            // an attachment of a stored mail, named by its href: .../folders/{f}/messages/{uid}/attachments/{i}
            String url = new javax.mail.internet.ContentType(p.getContentType()).getParameter("URL");
            String[] s = new java.net.URI(url).getRawPath().split("/");
            Box box = user.boxes.get(URLDecoder.decode(s[4].replace("+", "%2B"), "UTF-8"));
            Mail from = box == null ? null : box.mails.get(Long.parseLong(s[6]));
            if (from != null) {
                mail.attachments.add(from.attachments.get(Integer.parseInt(s[8])));
            }
        } else if (p.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            Attachment a = new Attachment();
            a.name = p.getFileName();
            a.mime = p.getContentType().split(";")[0];
            try (InputStream in = p.getInputStream()) {
                a.data = in.readAllBytes();
            }
            mail.attachments.add(a);
        } else if (p.isMimeType("text/*") && mail.text.isEmpty()) {
            String t = String.valueOf(p.getContent());
            mail.text = p.isMimeType("text/html") ? t : "<pre>" + t + "</pre>";
        }
    }

    // ---- push ----

    private Reply push(User user, String method, List<String> seg, byte[] body) {
        if (is(seg, "push", "devices") && method.equals("POST")) {
            JsonObject reg = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            devices.put(reg.get("deviceId").getAsString(), reg);
            return ok();
        }
        if (is(seg, "push", "devices", "*") && method.equals("DELETE")) {
            devices.remove(seg.get(2));
            return ok();
        }
        if (is(seg, "push", "devices", "*", "blacklist") && method.equals("POST")) {
            user.blacklist.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("folder").getAsString());
            return ok();
        }
        if (is(seg, "push", "devices", "*", "blacklist", "*") && method.equals("DELETE")) {
            user.blacklist.remove(seg.get(4));
            return ok();
        }
        return json(404, error("no such call"));
    }

    /** A user's folders as the folder list shows them (unread, total, pushEnabled), by full name. */
    public synchronized Map<String, JsonObject> folders(String email) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Box b : users.get(email).boxes.values()) {
            out.put(b.fullname, folderJson(users.get(email), b));
        }
        return out;
    }

    /** The envelopes of a user's folder as the message list returns them. */
    public synchronized List<JsonObject> mails(String email, String folder) {
        List<JsonObject> out = new ArrayList<>();
        for (Mail m : users.get(email).boxes.get(folder).mails.values()) {
            out.add(envelope(users.get(email), users.get(email).boxes.get(folder), m));
        }
        return out;
    }

    /** The registrations the server holds, by device id. */
    public synchronized Map<String, JsonObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Sets the lowest app version code that the version check accepts (seed: minVersionCode). */
    public synchronized void setMinVersionCode(int code) {
        seed.addProperty("minVersionCode", code);
    }

    // ---- contacts ----

    private JsonObject putContact(User user, String id, JsonObject c, String op) {
        JsonObject stored = c.deepCopy();
        stored.addProperty("id", id == null ? UUID.randomUUID().toString() : id);
        stored.remove("photo");
        user.contacts.put(stored.get("id").getAsString(), stored);
        return journal(user, op, stored);
    }

    private JsonObject journal(User user, String op, JsonObject contact) {
        JsonObject line = new JsonObject();
        line.addProperty("operation", op);
        line.addProperty("contactId", contact.get("id").getAsString());
        line.addProperty("recordId", contact.get("id").getAsString());
        line.add("contact", contact);
        line.addProperty("seq", ++contactSeq);
        user.journal.add(line);
        return line;
    }

    private Reply contacts(User user, String method, List<String> seg, Map<String, String> q, byte[] body) {
        JsonObject in = body.length == 0 ? null
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (is(seg, "contacts", "profiles") || is(seg, "contacts", "profiles", "device", "*")) {
            if (method.equals("POST")) {
                user.profile = in;
                return ok();
            }
            return user.profile == null ? json(404, error("no profile")) : json(200, user.profile);
        }
        if (is(seg, "contacts", "sync", "reset")) {
            user.contacts.clear();
            user.journal.add(GSON.fromJson("{\"operation\":\"ReSync\",\"seq\":" + (++contactSeq) + "}", JsonObject.class));
            return ok();
        }
        if (is(seg, "contacts", "v2", "sync", "snapshot")) {
            StringBuilder sb = new StringBuilder();
            for (JsonObject c : user.contacts.values()) {
                JsonObject line = new JsonObject();
                line.add("contact", c);
                sb.append(line).append('\n');
            }
            return text(200, "application/x-ndjson", sb.append("{\"seq\":").append(contactSeq).append("}\n").toString());
        }
        if (is(seg, "contacts", "v2", "sync", "qsync")) {
            long since = Long.parseLong(q.getOrDefault("startSeqId", "0"));
            StringBuilder sb = new StringBuilder();
            for (JsonObject line : user.journal) {
                if (line.get("seq").getAsLong() > since) {
                    sb.append(line).append('\n');
                }
            }
            return text(200, "application/x-ndjson", sb.toString());
        }
        if (is(seg, "contacts") && method.equals("POST")) {
            return contactReply(putContact(user, null, in, "Add"), in);
        }
        if (is(seg, "contacts", "*", "pic")) {
            return json(404, error("no picture"));
        }
        if (is(seg, "contacts", "*")) {
            if (!user.contacts.containsKey(seg.get(1))) {
                return json(404, error("no contact"));
            }
            if (method.equals("DELETE")) {
                JsonObject c = user.contacts.remove(seg.get(1)), r = new JsonObject();
                r.add("seqId", journal(user, "Remove", c).get("seq"));
                return json(200, r);
            }
            return contactReply(putContact(user, seg.get(1), in, "Update"), in);
        }
        return json(404, error("no such call"));
    }

    // ---- CalDAV ----

    private Reply calendars(User user) {
        // A CalDAV server answers PROPFIND with the properties the request body asks for and
        // honours the Depth header. At depth 1 it also lists the requested collection itself. This
        // stub ignores the body, the Depth header and the path. It returns only displayname and
        // resourcetype, one response per seeded calendar name, and no entry for the home
        // collection.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">");
        for (String c : user.calendars) {
            sb.append("<d:response><d:href>/dav/cal/").append(user.email).append('/').append(c)
                    .append("/</d:href><d:propstat><d:prop><d:displayname>").append(c)
                    .append("</d:displayname><d:resourcetype><d:collection/><c:calendar/></d:resourcetype>")
                    .append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
        }
        return text(207, "application/xml; charset=utf-8", sb.append("</d:multistatus>").toString());
    }
}
