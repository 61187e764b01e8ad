/*
 * StubServer: a stand-in for the app's back-end servers (news, sports, podcasts, member API and
 * images), for local testing only. It computes each reply from the request and stubs/data.json;
 * it holds no canned replies. data.json "today" is the stub's clock, so replies never change with
 * the real date. Registered members live in memory until the process exits.
 *
 *   java stubs/StubServer.java [keystore.p12] [data.json] [port]
 *
 * Defaults: target/stub/stub.p12 (PKCS12, password "changeit"), stubs/data.json, port 443 (or
 * -Dstub.port=N). Binds 127.0.0.1. Point clients at it with -Djdk.net.hosts.file=stubs/hosts.
 *
 * Hosts served (dispatch on Host header without port, path, raw query and body):
 *   news-api.newsapp.example  POST /  {"query": "... stories(routes: [...], count: N) ..."}
 *   sports.example            GET /sports_api.php?m=getScheduleSummary|getScoreSummary&t=MASK
 *   api.example               GET /sports_api.php?m=getTeamSchedule&s=SPORT&t=TEAMID
 *                             POST /members/members/member/{register,login,forgotPassword}
 *   api.podcasts.example      GET /news/v2/podcast/getFeedsByCategory?categories[]=..&sortByDate=1|0
 *   img.newsapp.example, sports.example   GET *.png  (generated PNG, ETag / If-None-Match)
 * Anything else is a 404. One log line per request goes to stdout.
 */

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Serves the stubbed endpoints over HTTPS from static state shared by all requests. main reads
 * data.json into data and today, then copies each seeded member into members under its lower-cased
 * email with a fresh random persistent token. After that it starts the server on a four-thread
 * pool. Every request goes through handle, which strips any port from Host, lower-cases it, reads
 * the whole body and calls route. route picks a builder by host, method and path, and each builder
 * turns data or members plus the query or form into a Reply, mostly JSON written by the nested
 * Json class. Any exception thrown while reading or routing becomes a 500 text reply. The member
 * builders are synchronized because pool threads reach the shared members map and nextMemberId
 * through them.
 */
public class StubServer {
    static final String LOGOS = "https://sports.example/logos/";
    static final String STORY_IMAGES = "https://img.newsapp.example/stories/";
    static final String PODCAST_IMAGES = "https://img.newsapp.example/podcasts/";
    static final String AUDIO = "https://www.dranovan.com/podcasts/";
    static final String MEMBERS = "/members/members/member/";

    static Map<String, Object> data;
    static Instant today;
    static final Map<String, Map<String, Object>> members = new LinkedHashMap<>(); // by lower-case email
    static int nextMemberId;
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String p12 = args.length > 0 ? args[0] : "target/stub/stub.p12";
        String dataFile = args.length > 1 ? args[1] : "stubs/data.json";
        int port = Integer.parseInt(args.length > 2 ? args[2] : System.getProperty("stub.port", "443"));

        data = obj(Json.parse(Files.readString(Path.of(dataFile))));
        today = instant(str(data.get("today")));
        for (Object o : list(data.get("members"))) {
            Map<String, Object> m = new LinkedHashMap<>(obj(o));
            m.put("persistent", token());
            members.put(str(m.get("email")).toLowerCase(Locale.ROOT), m);
            nextMemberId = Math.max(nextMemberId, Integer.parseInt(str(m.get("id"))) + 1);
        }

        System.setProperty("java.awt.headless", "true");
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.start();
        System.out.println("stub server listening on 127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- request plumbing

    record Req(String method, String host, String path, Map<String, List<String>> query, String body, Headers headers) {
        String q(String key) { List<String> v = query.get(key); return v == null ? null : v.get(0); }
    }

    record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    static void handle(HttpExchange ex) {
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("")
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Req req = new Req(ex.getRequestMethod(), host, path, params(ex.getRequestURI().getRawQuery()), body,
                    ex.getRequestHeaders());
            r = route(req);
        } catch (Exception e) {
            r = text(500, "stub error: " + e);
        }
        try {
            r.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
            boolean empty = r.body() == null || r.status() == 304 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(r.status(), empty ? -1 : r.body().length);
            if (!empty) ex.getResponseBody().write(r.body());
        } catch (IOException e) {
            System.out.println("write failed: " + e);
        } finally {
            ex.close();
        }
        System.out.println(ex.getRequestMethod() + " " + host + " " + path + " " + r.status());
    }

    static Reply route(Req r) throws Exception {
        boolean get = r.method.equals("GET") || r.method.equals("HEAD"), post = r.method.equals("POST");
        switch (r.host) {
            case "news-api.newsapp.example":
                if (post && r.path.equals("/")) return stories(r);
                break;
            case "sports.example":
                if (get && r.path.equals("/sports_api.php")) {
                    if ("getScheduleSummary".equals(r.q("m"))) return scheduleSummary(r);
                    if ("getScoreSummary".equals(r.q("m"))) return scoreSummary(r);
                }
                if (get && r.path.endsWith(".png")) return image(r);
                break;
            case "img.newsapp.example":
                if (get && r.path.endsWith(".png")) return image(r);
                break;
            case "api.example":
                if (get && r.path.equals("/sports_api.php") && "getTeamSchedule".equals(r.q("m"))) return teamSchedule(r);
                if (post && r.path.startsWith(MEMBERS)) {
                    Map<String, List<String>> form = params(r.body);
                    switch (r.path.substring(MEMBERS.length())) {
                        case "register": return register(form);
                        case "login": return login(form);
                        case "forgotPassword": return forgotPassword(form);
                    }
                }
                break;
            case "api.podcasts.example":
                if (get && r.path.equals("/news/v2/podcast/getFeedsByCategory")) return podcasts(r);
                break;
        }
        return text(404, "not found: " + r.method + " " + r.host + r.path);
    }

    /** Splits a raw query or form body on & and the first =, URL-decoding names and values. */
    static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq)), v = eq < 0 ? "" : decode(part.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", (s + "\n").getBytes(StandardCharsets.UTF_8), Map.of());
    }

    // ---------------------------------------------------------------- news

    static final Pattern ROUTES = Pattern.compile("routes\\s*:\\s*\\[([^\\]]*)\\]");
    static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    static final Pattern COUNT = Pattern.compile("count\\s*:\\s*(\\d+)");

    static Reply stories(Req r) {
        Object body;
        try { body = Json.parse(r.body); } catch (RuntimeException e) { return text(400, "malformed JSON body"); }
        if (!(body instanceof Map) || !(obj(body).get("query") instanceof String)) return text(400, "body needs a \"query\" string");
        String query = str(obj(body).get("query"));
        Matcher rm = ROUTES.matcher(query);
        if (!rm.find()) return text(400, "query has no stories(routes: [...])");
        Set<String> routes = new HashSet<>();
        for (Matcher q = QUOTED.matcher(rm.group(1)); q.find(); ) routes.add(q.group(1));
        Matcher cm = COUNT.matcher(query);
        long count = cm.find() ? Long.parseLong(cm.group(1)) : Long.MAX_VALUE;

        List<Object> out = maps(data.get("stories")).stream()
                .filter(s -> routes.contains(str(s.get("route"))) && !instant(str(s.get("updated"))).isAfter(today))
                .sorted(Comparator.comparing((Map<String, Object> s) -> instant(str(s.get("updated")))).reversed())
                .limit(count)
                .map(s -> (Object) map("id", s.get("id"),
                        "url", "/" + s.get("id") + "/" + s.get("slug"),
                        "title", s.get("title"),
                        "byline", s.get("byline"),
                        "image", map("source", STORY_IMAGES + s.get("id") + ".png"),
                        "timestamps", map("updated", instant(str(s.get("updated"))).getEpochSecond())))
                .collect(Collectors.toList());
        return json(200, map("data", map("stories", out)));
    }

    // ---------------------------------------------------------------- sports

    static Map<String, Object> team(String id) {
        return maps(data.get("teams")).stream().filter(t -> t.get("id").equals(id)).findFirst().orElse(null);
    }

    static String icon(Map<String, Object> team) { return LOGOS + team.get("logo") + ".png"; }

    static List<Map<String, Object>> gamesOf(String teamId) {
        return maps(data.get("games")).stream()
                .filter(g -> teamId.equals(g.get("home")) || teamId.equals(g.get("away")))
                .sorted(Comparator.comparing(g -> instant(str(g.get("start")))))
                .collect(Collectors.toList());
    }

    static boolean isFinal(Map<String, Object> g) { return "final".equals(g.get("status")); }

    /** {won, lost, tied} from the team's completed games in data. */
    static long[] record(String teamId) {
        long[] wlt = new long[3];
        for (Map<String, Object> g : gamesOf(teamId)) {
            if (!isFinal(g)) continue;
            long us = num(g.get(teamId.equals(g.get("home")) ? "homeScore" : "awayScore"));
            long them = num(g.get(teamId.equals(g.get("home")) ? "awayScore" : "homeScore"));
            wlt[us > them ? 0 : us < them ? 1 : 2]++;
        }
        return wlt;
    }

    /** The mask from t=, or null when it is missing or not a number. */
    static Integer mask(Req r) {
        try { return Integer.valueOf(r.q("t")); } catch (RuntimeException e) { return null; }
    }

    static Reply scheduleSummary(Req r) {
        Integer mask = mask(r);
        if (mask == null) return text(400, "t must be a team mask");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : maps(data.get("teams"))) {
            if ((num(t.get("mask")) & mask) == 0) continue;
            String id = str(t.get("id"));
            Object game = gamesOf(id).stream()
                    .filter(g -> instant(str(g.get("start"))).isAfter(today)).findFirst()
                    .map(g -> {
                        boolean home = id.equals(g.get("home"));
                        Map<String, Object> opp = team(str(g.get(home ? "away" : "home")));
                        return (Object) map("opponentId", opp.get("id"), "opponentName", opp.get("name"), "atHome", home,
                                "startDate", g.get("start"), "timeTbd", Boolean.TRUE.equals(g.get("timeTbd")));
                    }).orElse(null);
            out.add(map("sport", t.get("sport"), "id", id, "name", t.get("name"), "icon", icon(t), "game", game));
        }
        return json(200, map("data", out));
    }

    static Reply scoreSummary(Req r) {
        Integer mask = mask(r);
        if (mask == null) return text(400, "t must be a team mask");
        LocalDate monday = LocalDate.ofInstant(today, ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        Instant from = monday.atStartOfDay(ZoneOffset.UTC).toInstant(), to = from.plus(Duration.ofDays(7));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : maps(data.get("games")).stream()
                .sorted(Comparator.comparing(g -> instant(str(g.get("start"))))).collect(Collectors.toList())) {
            Instant start = instant(str(g.get("start")));
            if (start.isBefore(from) || !start.isBefore(to)) continue;
            Map<String, Object> home = team(str(g.get("home"))), away = team(str(g.get("away")));
            Map<String, Object> ref = (num(home.get("mask")) & mask) != 0 ? home : (num(away.get("mask")) & mask) != 0 ? away : null;
            if (ref == null) continue;
            boolean live = "live".equals(g.get("status"));
            out.add(map("sport", home.get("sport"), "referenceId", ref.get("id"),
                    "homeId", home.get("id"), "homeLogo", icon(home), "homeName", home.get("name"), "homeScore", g.get("homeScore"),
                    "awayId", away.get("id"), "awayLogo", icon(away), "awayName", away.get("name"), "awayScore", g.get("awayScore"),
                    "startTime", g.get("start"),
                    "period", live ? g.get("period") : null,
                    "timeLeft", isFinal(g) ? "complete" : live ? g.get("clock") : ""));
        }
        String week = "Week of " + monday.format(DateTimeFormatter.ofPattern("MMM d", Locale.US));
        return json(200, map("data", map("week", week, "games", out)));
    }

    static Reply teamSchedule(Req r) {
        String id = r.q("t"), sport = r.q("s");
        Map<String, Object> t = id == null ? null : team(id);
        if (t == null || (sport != null && !sport.equals(t.get("sport")))) return text(404, "unknown team: " + sport + " " + id);
        long[] rec = record(id);
        List<Object> games = new ArrayList<>();
        for (Map<String, Object> g : gamesOf(id)) {
            boolean home = id.equals(g.get("home"));
            Map<String, Object> opp = team(str(g.get(home ? "away" : "home")));
            long[] orec = record(str(opp.get("id")));
            games.add(map("startDate", g.get("start"), "timeTbd", Boolean.TRUE.equals(g.get("timeTbd")), "atHome", home,
                    "opponentId", opp.get("id"), "opponentName", opp.get("name"), "opponentIcon", icon(opp),
                    "opponentWins", orec[0], "opponentLosses", orec[1], "opponentTies", orec[2] > 0 ? orec[2] : null,
                    "homeScore", isFinal(g) ? g.get("homeScore") : null, "awayScore", isFinal(g) ? g.get("awayScore") : null));
        }
        Map<String, Object> out = map("name", t.get("name"), "icon", icon(t), "won", rec[0], "lost", rec[1]);
        if (rec[2] > 0) out.put("tied", rec[2]);
        out.put("season", map("name", obj(data.get("seasons")).get(str(t.get("sport")))));
        out.put("games", games);
        return json(200, map("data", out));
    }

    // ---------------------------------------------------------------- podcasts

    static Reply podcasts(Req r) {
        Set<String> cats = new HashSet<>(r.query.getOrDefault("categories[]", List.of()));
        Comparator<Map<String, Object>> order = "1".equals(r.q("sortByDate"))
                ? Comparator.comparing((Map<String, Object> p) -> p.get("latestSegment") == null ? Instant.MIN
                        : instant(str(obj(p.get("latestSegment")).get("pubDate")))).reversed()
                : Comparator.comparing(p -> str(p.get("title")).toLowerCase(Locale.ROOT));
        List<Object> out = maps(data.get("podcasts")).stream()
                .filter(p -> cats.isEmpty() || cats.contains(str(p.get("category"))))
                .sorted(order)
                .map(p -> {
                    Map<String, Object> seg = p.get("latestSegment") == null ? null : obj(p.get("latestSegment"));
                    return (Object) map("title", p.get("title"), "shortname", p.get("shortname"),
                            "imageUrl", PODCAST_IMAGES + p.get("shortname") + ".png",
                            "latestSegment", seg == null ? null : map("title", seg.get("title"),
                                    "audioUrl", AUDIO + p.get("shortname") + "/" + seg.get("episode") + ".mp3",
                                    "pubDate", String.valueOf(instant(str(seg.get("pubDate"))).getEpochSecond()),
                                    "description", seg.get("description")));
                })
                .collect(Collectors.toList());
        return json(200, map("response", out));
    }

    // ---------------------------------------------------------------- members

    /** A form field as sent (passwords are compared exactly); "" when absent. */
    static String field(Map<String, List<String>> form, String key) {
        List<String> v = form.get(key);
        return v == null ? "" : v.get(0);
    }

    static Reply ok(Object response) { return json(200, map("status", 1, "response", response)); }

    static Reply fail(String message) { return json(200, map("status", 0, "response", map("message", map("m_0", message)))); }

    static Map<String, Object> memberView(Map<String, Object> m) {
        return map("id", m.get("id"), "email", m.get("email"), "persistent", m.get("persistent"),
                "first", m.get("first"), "last", m.get("last"), "status", m.get("status"));
    }

    static synchronized Reply register(Map<String, List<String>> form) {
        String email = field(form, "data[email]").trim(), password = field(form, "data[password]");
        String first = field(form, "data[first]").trim(), last = field(form, "data[last]").trim();
        if (email.isEmpty() || password.isEmpty() || first.isEmpty() || last.isEmpty())
            return fail("Email, password, first name and last name are all required.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email address.");
        if (members.containsKey(email.toLowerCase(Locale.ROOT))) return fail("That email address is already registered.");
        Map<String, Object> m = map("id", String.valueOf(nextMemberId++), "email", email, "password", password,
                "first", first, "last", last, "status", "unvalidated", "persistent", token());
        members.put(email.toLowerCase(Locale.ROOT), m);
        return ok(memberView(m));
    }

    static synchronized Reply login(Map<String, List<String>> form) {
        Map<String, Object> m = members.get(field(form, "email").trim().toLowerCase(Locale.ROOT));
        if (m == null || !m.get("password").equals(field(form, "password")))
            return fail("Invalid email or password.");
        return ok(memberView(m));
    }

    static synchronized Reply forgotPassword(Map<String, List<String>> form) {
        Map<String, Object> m = members.get(field(form, "data[email]").trim().toLowerCase(Locale.ROOT));
        if (m == null) return fail("No account was found for that email address.");
        return ok(map("email", m.get("email")));
    }

    static String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---------------------------------------------------------------- images

    static Reply image(Req r) throws Exception {
        int h = r.path.hashCode();
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((h & 0xffff) / 65536f, 0.55f + ((h >>> 16) & 0xff) / 1024f, 0.85f));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        byte[] png = bytes.toByteArray();
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png), 0, 8) + "\"";
        if (etag.equals(r.headers.getFirst("If-None-Match"))) return new Reply(304, null, null, Map.of("ETag", etag));
        return new Reply(200, "image/png", png, Map.of("ETag", etag));
    }

    // ---------------------------------------------------------------- small helpers

    static Instant instant(String s) { return Instant.parse(s.replaceFirst("UTC$", "Z")); }

    @SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return (List<Object>) o; }

    static List<Map<String, Object>> maps(Object o) { return list(o).stream().map(StubServer::obj).collect(Collectors.toList()); }

    static String str(Object o) { return (String) o; }

    static long num(Object o) { return ((Number) o).longValue(); }

    /** An ordered map from alternating keys and values (values may be null). */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON: parse to Map/List/String/Long/Double/Boolean/null, and write those back. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("trailing data");
            return v;
        }

        private RuntimeException err(String what) { return new IllegalArgumentException("JSON " + what + " at " + i); }

        /**
         * Character.isWhitespace also skips characters such as form feed, vertical tab and U+001C
         * to U+001F, while JSON allows only space, tab, line feed and carriage return between
         * tokens, so this parser accepts some text a strict JSON parser rejects.
         */
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private char peek() { ws(); if (i >= s.length()) throw err("unexpected end"); return s.charAt(i); }

        private void expect(char c) { if (peek() != c) throw err("expected '" + c + "'"); i++; }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do { String k = string(); expect(':'); m.put(k, value()); } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); } while (more(']'));
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            Matcher m = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw err("unexpected character");
            i = m.end();
            // A number with no fraction or exponent becomes a Long, so an integer outside the long
            // range makes Long.valueOf throw NumberFormatException; the JSON grammar itself puts
            // no range limit on numbers.
            return m.group(2) == null && m.group(3) == null ? (Object) Long.valueOf(m.group()) : Double.valueOf(m.group());
        }

        private boolean more(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw err("expected ',' or '" + close + "'");
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw err("control character in string");
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err("bad \\u escape");
                        try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                        catch (NumberFormatException x) { throw err("bad \\u escape"); }
                        i += 4;
                        break;
                    case '"': case '\\': case '/': b.append(e); break;
                    default: throw err("bad escape");
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o == null || o instanceof Boolean || o instanceof Number) { b.append(o); return; }
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep); sep = ",";
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
                return;
            }
            if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object v : (List<?>) o) { b.append(sep); sep = ","; write(v, b); }
                b.append(']');
                return;
            }
            String s = o.toString();
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
