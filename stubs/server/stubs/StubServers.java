/*
 * Stand-in for the app's servers on this machine (loopback only): the configuration server, the
 * report server, the token certificate server and the privacy statement server. It serves the
 * data files beside it in stubs/server and keeps each uploaded report as a file. The privacy
 * statement is served over HTTPS on port 443 with the self-signed key in stand-in.p12; the JVM
 * settings in pom.xml resolve its host to this machine (stubs/server/hosts) and trust that key.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    /** Port inside the range of local debug URLs that ConfigurationManager accepts. */
    public static final int PORT = 48082;
    public static final String CONFIGURATION_URL = "http://127.0.0.1:" + PORT + "/configurations";

    private static final Path DATA = Paths.get("stubs/server");
    /** The certificate server's port, named by certificate-url in configuration.json. */
    public static final int CERTIFICATE_PORT = PORT + 1;
    private final HttpServer mServer;
    private final HttpsServer mPrivacyServer;
    private final ServerSocket mCertServer;
    private final Path mReportDir;
    private final AtomicInteger mReports = new AtomicInteger();
    private volatile boolean mDenied;

    public StubServers(Path reportDir) throws IOException {
        mReportDir = Files.createDirectories(reportDir);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.createContext("/configurations", this::configuration);
        mServer.createContext("/report", this::report);
        mServer.start();
        mPrivacyServer = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mPrivacyServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        mPrivacyServer.createContext("/ALPHA", this::privacyStatement);
        mPrivacyServer.start();
        mCertServer = new ServerSocket(CERTIFICATE_PORT, 0, InetAddress.getLoopbackAddress());
        Thread certificates = new Thread(this::serveCertificates, "certificate-server");
        certificates.setDaemon(true);
        certificates.start();
    }

    public void stop() {
        mServer.stop(0);
        mPrivacyServer.stop(0);
        stopCertificates();
    }

    /** The certificate server goes down: connections to it are refused. */
    public void stopCertificates() {
        try {
            mCertServer.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private static SSLContext tls() throws IOException {
        try (java.io.InputStream store = Files.newInputStream(DATA.resolve("stand-in.p12"))) {
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(store, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** From now on the configuration server refuses this device (403), as when access is denied. */
    public void denyConfiguration() {
        mDenied = true;
    }

    private void configuration(HttpExchange ex) throws IOException {
        if (mDenied) {
            send(ex, 403, "access denied\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().add("Expires", ZonedDateTime.now(ZoneOffset.UTC).plusDays(1)
                .format(DateTimeFormatter.RFC_1123_DATE_TIME));
        send(ex, 200, Files.readAllBytes(DATA.resolve("configuration.json")));
    }

    private void report(HttpExchange ex) throws IOException {
        if (!"PUT".equals(ex.getRequestMethod())) {
            send(ex, 405, new byte[0]);
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Files.write(mReportDir.resolve("report-" + mReports.incrementAndGet() + ".cbor"), body);
        send(ex, 200, new byte[0]);
    }

    /*
     * The certificate server answers on its own socket: the JDK's server would send the ETag
     * header as "Etag", and the JDK's HttpURLConnection, unlike Android's, looks headers up by
     * their exact case.
     */
    private void serveCertificates() {
        while (!mCertServer.isClosed()) {
            try (Socket socket = mCertServer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = in.readLine();
                String ifNoneMatch = null;
                while (line != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("if-none-match:")) {
                        ifNoneMatch = line.substring(14).trim();
                    }
                    line = in.readLine();
                }
                byte[] cert = Files.readAllBytes(DATA.resolve("certificate.pem"));
                String etag = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(cert));
                boolean same = etag.equals(ifNoneMatch);
                OutputStream out = socket.getOutputStream();
                out.write(((same ? "HTTP/1.1 304 Not Modified" : "HTTP/1.1 200 OK")
                        + "\r\nETag: \"" + etag + "\"\r\nConnection: close\r\nContent-Length: "
                        + (same ? 0 : cert.length) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!same) {
                    out.write(cert);
                }
                out.flush();
            } catch (Exception e) {
                // The socket was closed by stop(), or one request failed; the loop checks which.
            }
        }
    }

    private void privacyStatement(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String type = query.startsWith("request-type=") ? query.substring(13) : "";
        String body = Files.readString(DATA.resolve("privacy_statement.html"));
        String json = "{\"Title\": " + org.json.JSONObject.quote("Privacy statement (" + type + ")")
                + ", \"Body\": " + org.json.JSONObject.quote(body) + "}";
        send(ex, type.isEmpty() ? 400 : 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
