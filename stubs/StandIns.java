/*
 * StandIns: a stand-in for the carrier's servers, for local runs and tests of the app.
 * It is NOT the real servers: it only speaks as much of their protocols as the app's own code
 * reads (WISPrReqManager / WISPrHttpReqHelper, XmlParser, RssParser), keeps everything in memory
 * and forgets it when it stops.
 *
 * Start it from the project root (JDK 17 single-file source launcher, JDK classes only):
 *
 *     java stubs/StandIns.java
 *     java -Dstub.keystore=target/stubs/standin.p12 -Dstub.storepass=changeit stubs/StandIns.java
 *
 * It listens on 127.0.0.1 only. The app's host names are pointed at 127.0.0.1 by the test JVM
 * (-Djdk.net.hosts.file=stubs/hosts), so it uses the default ports:
 *
 *   HTTP  80   portal-check.example (and w.wifi-check.example): the WISPr probe
 *                GET /wisprweb/chk.html      not logged in: 302 -> http://<same host>/wisprweb/redirect.html,
 *                                            which carries a WISPr Redirect block (MessageType 100,
 *                                            ResponseCode 0, LoginURL https://login.w-lan.jp/wispr/login);
 *                                            logged in: 200 plain page without any WISPr block ("online")
 *              any host, control for tests and runs:
 *                GET  /_stub/state                         key=value lines (see stateText)
 *                POST /_stub/idserver?mode=ok|refuse|garbage
 *                POST /_stub/reset   logs the client out, zeroes the counters, ID server mode back to ok;
 *                                    the accounts handed out are kept (accounts= is their number)
 *   HTTPS 443  one server for all names, dispatched on the path (the Host header, if it names
 *              another of the app's hosts, gets a 404; localhost / 127.0.0.1 are accepted for curl):
 *                login.w-lan.jp          POST /wispr/login   form UserName=..&Password=.. (raw, not
 *                                                            url-encoded) checked against the accounts handed out:
 *                                                            120/50 + LogoffURL, or 120/100 without it
 *                                        GET  /wispr/logoff  ends the session: 130/150
 *                profile.carrier.example GET  /sws_android/ProfileDownloadServlet.do
 *                                            mode ok: a new account each call,
 *                                              <Profile><ORGID><key>ID</key><hash>PASSWORD</hash></ORGID></Profile>
 *                                            mode refuse: 403, nothing handed out
 *                                            mode garbage: 200 with a body that is not that XML
 *                www.carrier.example     GET  /mobile/rss/wifiNewsFailInfo.xml, /mobile/rss/wifiNewsInfo.xml
 *                                            served from stubs/feeds/ (Atom as RssParser reads it)
 *   UDP   4500 keepalive.hotspot.example: counts the NAT keep-alive datagrams.
 *
 * The TLS key comes from a PKCS12 keystore: -Dstub.keystore (default target/stubs/standin.p12),
 * -Dstub.storepass (default changeit), -Dstub.keyalias (default standin).
 * Other overrides: -Dstub.http.port (80), -Dstub.https.port (443), -Dstub.udp.port (4500),
 * -Dstub.feeds (stubs/feeds). One client (the phone) is assumed, so the session state is global.
 * One line per request goes to stdout; "stand-ins ready" is printed once all listeners are up.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {

    static final String ID_DOMAIN = "@softbank.wifi.spot";
    static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    static final String HOST_PORTAL = "portal-check.example";
    static final String HOST_LOGIN = "login.w-lan.jp";
    static final String HOST_PROFILE = "profile.carrier.example";
    static final String HOST_CARRIER = "www.carrier.example";

    static int httpPort, httpsPort, udpPort;
    static Path feedDir;
    static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- state (guarded by LOCK)
    static final Object LOCK = new Object();
    static final Map<String, String> accounts = new LinkedHashMap<>(); // ID -> password
    static boolean loggedIn;
    static long logins, refusedLogins, logoffs, idRequests, udp, accountSeq;
    static String idMode = "ok";

    public static void main(String[] args) throws Exception {
        httpPort = Integer.getInteger("stub.http.port", 80);
        httpsPort = Integer.getInteger("stub.https.port", 443);
        udpPort = Integer.getInteger("stub.udp.port", 4500);
        feedDir = Path.of(System.getProperty("stub.feeds", "stubs/feeds"));
        String keystore = System.getProperty("stub.keystore", "target/stubs/standin.p12");
        char[] storepass = System.getProperty("stub.storepass", "changeit").toCharArray();
        String alias = System.getProperty("stub.keyalias", "standin");

        for (String feed : new String[] {"wifiNewsFailInfo.xml", "wifiNewsInfo.xml"}) {
            if (!Files.isRegularFile(feedDir.resolve(feed))) {
                fail("feed file missing: " + feedDir.resolve(feed).toAbsolutePath() + " (start from the project root or set -Dstub.feeds)");
            }
        }
        if (!Files.isRegularFile(Path.of(keystore))) {
            fail("keystore missing: " + Path.of(keystore).toAbsolutePath() + " (set -Dstub.keystore)");
        }
        SSLContext ssl = sslContext(keystore, storepass, alias);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});

        DatagramSocket udpSocket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        Thread udpThread = new Thread(() -> udpLoop(udpSocket), "udp-" + udpPort);
        udpThread.setDaemon(true);
        udpThread.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 64);
        http.createContext("/", StandIns::handleHttp);
        http.setExecutor(Executors.newCachedThreadPool());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setSSLParameters(ssl.getDefaultSSLParameters());
            }
        });
        https.createContext("/", StandIns::handleHttps);
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            https.stop(0);
            udpSocket.close();
        }));
        System.out.println("stand-ins ready (http 127.0.0.1:" + httpPort + ", https 127.0.0.1:" + httpsPort
                + ", udp 127.0.0.1:" + udpPort + ")");
    }

    static void fail(String message) {
        System.err.println("StandIns: " + message);
        System.exit(1);
    }

    /** A key manager holding only the entry under alias (PKCS12 keys share the store password). */
    static SSLContext sslContext(String file, char[] pass, String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        }
        Key key = ks.getKey(alias, pass);
        Certificate[] chain = ks.getCertificateChain(alias);
        if (key == null || chain == null) {
            fail("no key entry '" + alias + "' in " + file);
        }
        KeyStore only = KeyStore.getInstance("PKCS12");
        only.load(null, null);
        only.setKeyEntry(alias, key, pass, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(only, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- UDP: NAT keep-alive sink
    static void udpLoop(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
                log("UDP   receive failed: " + e);
                continue;
            }
            long count;
            synchronized (LOCK) {
                count = ++udp;
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < Math.min(p.getLength(), 8); i++) {
                hex.append(String.format("%02x", buf[i] & 0xff));
            }
            log("UDP   " + p.getAddress().getHostAddress() + ":" + p.getPort() + " -> :" + udpPort + " "
                    + p.getLength() + " byte(s) " + hex + (p.getLength() > 8 ? "..." : "") + " udp=" + count);
        }
    }

    // ---------------------------------------------------------------- HTTP :80
    static void handleHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/_stub/")) {
                control(ex, path, method);
            } else if (path.equals("/wisprweb/chk.html") || path.equals("/wisprweb/redirect.html")) {
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    send(ex, 405, "text/plain; charset=UTF-8", "method not allowed\n");
                    return;
                }
                boolean online;
                synchronized (LOCK) {
                    online = loggedIn;
                }
                if (online) {
                    send(ex, 200, "text/html; charset=UTF-8", onlinePage());
                } else if (path.equals("/wisprweb/chk.html")) {
                    // As gateways do: an absolute Location on the host the client asked for.
                    String host = hostHeader(ex);
                    ex.getResponseHeaders().set("Location", "http://" + (host.isEmpty() ? HOST_PORTAL : host) + "/wisprweb/redirect.html");
                    send(ex, 302, null, (byte[]) null);
                } else {
                    send(ex, 200, "text/html; charset=UTF-8", redirectPage());
                }
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found\n");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", "stand-in error: " + e + "\n");
        }
    }

    static void control(HttpExchange ex, String path, String method) throws IOException {
        switch (path) {
            case "/_stub/state":
                if (!method.equals("GET")) {
                    send(ex, 405, "text/plain; charset=UTF-8", "use GET\n");
                    return;
                }
                send(ex, 200, "text/plain; charset=UTF-8", stateText());
                return;
            case "/_stub/reset":
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain; charset=UTF-8", "use POST\n");
                    return;
                }
                synchronized (LOCK) {
                    loggedIn = false;
                    logins = refusedLogins = logoffs = idRequests = udp = 0;
                    idMode = "ok";
                }
                send(ex, 200, "text/plain; charset=UTF-8", stateText());
                return;
            case "/_stub/idserver":
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain; charset=UTF-8", "use POST\n");
                    return;
                }
                String mode = query(ex).get("mode");
                if (!"ok".equals(mode) && !"refuse".equals(mode) && !"garbage".equals(mode)) {
                    send(ex, 400, "text/plain; charset=UTF-8", "mode must be ok, refuse or garbage\n");
                    return;
                }
                synchronized (LOCK) {
                    idMode = mode;
                }
                send(ex, 200, "text/plain; charset=UTF-8", stateText());
                return;
            default:
                send(ex, 404, "text/plain; charset=UTF-8", "unknown control path\n");
        }
    }

    static String stateText() {
        synchronized (LOCK) {
            return "loggedIn=" + loggedIn + "\n"
                    + "logins=" + logins + "\n"
                    + "refusedLogins=" + refusedLogins + "\n"
                    + "logoffs=" + logoffs + "\n"
                    + "accounts=" + accounts.size() + "\n"
                    + "idRequests=" + idRequests + "\n"
                    + "udp=" + udp + "\n"
                    + "idMode=" + idMode + "\n";
        }
    }

    // ---------------------------------------------------------------- HTTPS :443
    static void handleHttps(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            switch (path) {
                case "/wispr/login":
                    if (wrongHost(ex, HOST_LOGIN)) {
                        return;
                    }
                    if (!method.equals("POST")) {
                        send(ex, 405, "text/plain; charset=UTF-8", "use POST\n");
                        return;
                    }
                    login(ex);
                    return;
                case "/wispr/logoff":
                    if (wrongHost(ex, HOST_LOGIN)) {
                        return;
                    }
                    synchronized (LOCK) {
                        loggedIn = false;
                        logoffs++;
                    }
                    send(ex, 200, "text/html; charset=UTF-8", wisprPage("Logged off",
                            "<LogoffReply>\n<MessageType>130</MessageType>\n<ResponseCode>150</ResponseCode>\n</LogoffReply>"));
                    return;
                case "/sws_android/ProfileDownloadServlet.do":
                    if (wrongHost(ex, HOST_PROFILE)) {
                        return;
                    }
                    if (!method.equals("GET")) {
                        send(ex, 405, "text/plain; charset=UTF-8", "use GET\n");
                        return;
                    }
                    profileDownload(ex);
                    return;
                case "/mobile/rss/wifiNewsFailInfo.xml":
                case "/mobile/rss/wifiNewsInfo.xml":
                    if (wrongHost(ex, HOST_CARRIER)) {
                        return;
                    }
                    if (!method.equals("GET")) {
                        send(ex, 405, "text/plain; charset=UTF-8", "use GET\n");
                        return;
                    }
                    byte[] feed = Files.readAllBytes(feedDir.resolve(path.substring(path.lastIndexOf('/') + 1)));
                    send(ex, 200, "application/atom+xml; charset=UTF-8", feed);
                    return;
                default:
                    send(ex, 404, "text/plain; charset=UTF-8", "not found\n");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", "stand-in error: " + e + "\n");
        }
    }

    /** The gateway's login: the form is checked against the accounts the ID server handed out. */
    static void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Map<String, String> raw = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String user = raw.get("UserName");
        String pass = raw.get("Password");
        boolean accepted;
        synchronized (LOCK) {
            // The app sends the values raw; a client that url-encodes them is accepted as well.
            String known = user == null ? null : accounts.containsKey(user) ? user : accounts.containsKey(decode(user)) ? decode(user) : null;
            String stored = known == null ? null : accounts.get(known);
            accepted = stored != null && pass != null && (stored.equals(pass) || stored.equals(decode(pass)));
            if (accepted) {
                loggedIn = true;
                logins++;
            } else {
                refusedLogins++;
            }
        }
        if (accepted) {
            send(ex, 200, "text/html; charset=UTF-8", wisprPage("Login succeeded",
                    "<AuthenticationReply>\n<MessageType>120</MessageType>\n<ResponseCode>50</ResponseCode>\n"
                            + "<LogoffURL>" + httpsUrl(HOST_LOGIN, "/wispr/logoff") + "</LogoffURL>\n</AuthenticationReply>"));
        } else {
            send(ex, 200, "text/html; charset=UTF-8", wisprPage("Login failed",
                    "<AuthenticationReply>\n<MessageType>120</MessageType>\n<ResponseCode>100</ResponseCode>\n</AuthenticationReply>"));
        }
    }

    /** The ID server: a new account per call in mode ok. */
    static void profileDownload(HttpExchange ex) throws IOException {
        String mode;
        String id = null;
        String password = null;
        synchronized (LOCK) {
            idRequests++;
            mode = idMode;
            if (mode.equals("ok")) {
                accountSeq++;
                id = "sw" + Long.toString(System.currentTimeMillis(), 36) + String.format("%04d", accountSeq) + ID_DOMAIN;
                StringBuilder pw = new StringBuilder();
                for (int i = 0; i < 12; i++) {
                    pw.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
                }
                password = pw.toString();
                accounts.put(id, password);
            }
        }
        switch (mode) {
            case "ok":
                send(ex, 200, "application/xml; charset=UTF-8",
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                + "<Profile>\n"
                                + "  <ORGID>\n"
                                + "    <key>" + id + "</key>\n"
                                + "    <hash>" + password + "</hash>\n"
                                + "  </ORGID>\n"
                                + "</Profile>\n");
                return;
            case "refuse":
                send(ex, 403, "text/plain; charset=UTF-8", "403 Forbidden: profile download refused\n");
                return;
            default: // garbage
                send(ex, 200, "text/plain; charset=UTF-8", "ERROR 0x2F: service temporarily unavailable; try again later\n");
        }
    }

    // ---------------------------------------------------------------- pages
    static String redirectPage() {
        return wisprPage("Wi-Fi login required",
                "<Redirect>\n<AccessProcedure>1.0</AccessProcedure>\n<AccessLocation>stand-in</AccessLocation>\n"
                        + "<LocationName>Stand-in hotspot</LocationName>\n"
                        + "<LoginURL>" + httpsUrl(HOST_LOGIN, "/wispr/login") + "</LoginURL>\n"
                        + "<MessageType>100</MessageType>\n<ResponseCode>0</ResponseCode>\n</Redirect>");
    }

    static String onlinePage() {
        return "<html><head><title>Success</title></head><body>Success</body></html>\n";
    }

    /** An HTML page with the WISPr block inside a comment, as gateways send it. */
    static String wisprPage(String title, String inner) {
        return "<html><head><title>" + title + "</title></head>\n<body>\n<p>" + title + "</p>\n"
                + "<!--\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:noNamespaceSchemaLocation=\"http://www.acmewisp.com/WISPAccessGatewayParam.xsd\">\n"
                + inner + "\n</WISPAccessGatewayParam>\n-->\n</body></html>\n";
    }

    static String httpsUrl(String host, String path) {
        return "https://" + host + (httpsPort == 443 ? "" : ":" + httpsPort) + path;
    }

    // ---------------------------------------------------------------- helpers
    /** 404 when the Host header names another host; no header, localhost and 127.0.0.1 pass. */
    static boolean wrongHost(HttpExchange ex, String expected) throws IOException {
        String host = hostHeader(ex).toLowerCase();
        int colon = host.lastIndexOf(':');
        if (colon > 0 && !host.endsWith("]")) {
            host = host.substring(0, colon);
        }
        if (host.isEmpty() || host.equals(expected) || host.equals("localhost") || host.equals("127.0.0.1")) {
            return false;
        }
        send(ex, 404, "text/plain; charset=UTF-8", "not served for host " + host + "\n");
        return true;
    }

    static String hostHeader(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.trim();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        try {
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            boolean head = ex.getRequestMethod().equals("HEAD");
            if (body == null || body.length == 0 || head) {
                ex.sendResponseHeaders(status, -1);
            } else {
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
            }
        } finally {
            ex.close();
            String location = ex.getResponseHeaders().getFirst("Location");
            log((ex instanceof com.sun.net.httpserver.HttpsExchange ? "HTTPS " : "HTTP  ") + ex.getRequestMethod() + " "
                    + hostHeader(ex) + ex.getRequestURI() + " -> " + status + (location != null ? " " + location : ""));
        }
    }

    static void log(String line) {
        System.out.println(LocalTime.now() + " " + line);
    }
}
