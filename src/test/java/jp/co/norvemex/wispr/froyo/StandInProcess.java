package jp.co.norvemex.wispr.froyo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support: starts stubs/StandIns.java (the stand-in for the carrier's servers) once, as a
 * child process of the test JVM, and talks to its control API on http://127.0.0.1:&lt;port&gt;/_stub/.
 * It connects to 127.0.0.1 directly, never through a host name. Under Robolectric this class may
 * be loaded by several class loaders; a stand-in that already answers is simply reused.
 */
final class StandInProcess {

    private static final int HTTP_PORT = Integer.getInteger("stub.http.port", 80);
    /** Interned, so it is the same monitor in every class loader of this JVM. */
    private static final String START_LOCK = "jp.co.norvemex.wispr.froyo.StandInProcess.start";

    private StandInProcess() {
    }

    static void ensureStarted() {
        if (answers()) {
            return;
        }
        synchronized (START_LOCK.intern()) {
            if (answers()) {
                return;
            }
            File root = new File(System.getProperty("user.dir"));
            File logFile = new File(root, "target/stubs/standins.log");
            logFile.getParentFile().mkdirs();
            List<String> cmd = new ArrayList<>();
            cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            File keystore = new File(System.getProperty("stub.keystore", "target/stubs/standin.p12"));
            cmd.add("-Dstub.keystore=" + (keystore.isAbsolute() ? keystore : new File(root, keystore.getPath())).getAbsolutePath());
            cmd.add("-Dstub.storepass=" + System.getProperty("stub.storepass", "changeit"));
            for (String p : new String[] {"stub.http.port", "stub.https.port", "stub.udp.port"}) {
                if (System.getProperty(p) != null) {
                    cmd.add("-D" + p + "=" + System.getProperty(p));
                }
            }
            cmd.add("stubs/StandIns.java");
            final Process process;
            try {
                process = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile)).start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stand-ins: " + cmd, e);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.destroy();
                try {
                    if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                } catch (InterruptedException e) {
                    process.destroyForcibly();
                }
            }, "stand-ins-stop"));
            long deadline = System.currentTimeMillis() + 60_000;
            while (!answers()) {
                if (!process.isAlive() && !answers()) {
                    throw new IllegalStateException("the stand-ins exited with " + process.exitValue() + ", see " + logFile);
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the stand-ins did not answer within 60 s, see " + logFile);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for the stand-ins", e);
                }
            }
        }
    }

    /** GET /_stub/state as a map: loggedIn, logins, refusedLogins, logoffs, accounts, idRequests, udp, idMode. */
    static Map<String, String> state() {
        ensureStarted();
        Map<String, String> state = new LinkedHashMap<>();
        for (String line : call("GET", "/_stub/state").split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                state.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
        }
        return state;
    }

    /** Logs the client out, zeroes the counters, ID server mode back to ok (accounts are kept). */
    static void reset() {
        ensureStarted();
        call("POST", "/_stub/reset");
    }

    /** "ok", "refuse" or "garbage". */
    static void idServerMode(String mode) {
        ensureStarted();
        call("POST", "/_stub/idserver?mode=" + mode);
    }

    private static boolean answers() {
        try {
            call("GET", "/_stub/state");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** One HTTP/1.1 request on a plain socket to 127.0.0.1; returns the body of a 200 answer. */
    private static String call(String method, String path) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), HTTP_PORT), 2000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            String response = buf.toString(StandardCharsets.UTF_8);
            int headerEnd = response.indexOf("\r\n\r\n");
            String statusLine = response.substring(0, Math.max(0, response.indexOf("\r\n")));
            if (headerEnd < 0 || !statusLine.matches("HTTP/1\\.[01] 200\\b.*")) {
                throw new IllegalStateException(method + " " + path + " answered: " + statusLine);
            }
            return response.substring(headerEnd + 4);
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed: " + e, e);
        }
    }
}
