/*
 * Stand-in for the company's API server (stubs/, see README), which can't be had here: the
 * same endpoints over HTTPS on this machine, with a self-signed certificate for localhost made
 * when it starts. Every answer comes from the data file (licensees.json: each site code's
 * mobile version, update level, flags and users) and the request.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class ApiServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final File dataFile;
    private final File folder;
    private final SSLContext sslContext;
    private final HttpsServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Listens on localhost at the port of apiUrl (the app's R.string.api_poll). */
    public ApiServer(String apiUrl, File dataFile, File folder) throws Exception {
        this.dataFile = dataFile;
        this.folder = folder;
        folder.mkdirs();
        sslContext = selfSignedContext(new File(folder, "localhost.p12"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(apiUrl).getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/poll", exchange -> answer(exchange, this::poll));
        server.createContext("/api/logs", exchange -> answer(exchange, this::log));
        server.createContext("/api/image", exchange -> answer(exchange, this::image));
        server.createContext("/api/register", exchange -> answer(exchange, this::register));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The context to set as the default, so that the app's HttpsURLConnection trusts this server. */
    public SSLContext sslContext() {
        return sslContext;
    }

    /** The data file that answers the polls; tests may rewrite it between polls. */
    public File dataFile() {
        return dataFile;
    }

    public void stop() {
        server.stop(0);
    }

    /** The records posted to the logs endpoint, oldest first. */
    public List<JSONObject> logs() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        File logFile = new File(folder, "logs.jsonl");
        if (logFile.exists()) {
            for (String line : Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8)) {
                records.add(new JSONObject(line));
            }
        }
        return records;
    }

    /** The push token registered for that site code and user, or null. */
    public String token(String licenseeId, String userId) {
        return tokens.get(licenseeId + "/" + userId);
    }

    /** The stored photo of that item. */
    public File image(String itemGuid) {
        return new File(folder, itemGuid + ".jpg");
    }

    private interface Endpoint {
        int answer(JSONObject request, JSONObject reply) throws Exception;
    }

    private void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status;
        JSONObject reply = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            status = endpoint.answer(new JSONObject(body), reply);
        } catch (Exception ex) {
            status = 400;
            System.err.println("API stand-in: " + exchange.getRequestURI() + " " + ex);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int poll(JSONObject request, JSONObject reply) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONObject licensee = data.optJSONObject(request.getString("LicenseeID"));
        if (licensee == null) {
            return 404;
        }
        JSONObject users = licensee.getJSONObject("Users");
        reply.put("MobileEnabled", users.optBoolean(String.valueOf(request.getInt("UserID")), false));
        for (String key : new String[]{"MobileVersion", "UpdateLevel", "ServerLocked", "ForceDumpUpload",
                "AllowBarcoding", "BarcodeLicenseKey", "SpecialFlags"}) {
            reply.put(key, licensee.get(key));
        }
        return 200;
    }

    private synchronized int log(JSONObject request, JSONObject reply) throws IOException {
        Files.write(new File(folder, "logs.jsonl").toPath(), (request.toString() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return 200;
    }

    private int image(JSONObject request, JSONObject reply) throws Exception {
        String dataUri = request.getString("ImageDataURI");
        byte[] jpeg = Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1));
        if (jpeg.length < 3 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8 || (jpeg[2] & 0xFF) != 0xFF) {
            reply.put("Error", "not a JPEG");
            return 400;
        }
        Files.write(image(new File(request.getString("ItemGUID")).getName()).toPath(), jpeg);
        return 200;
    }

    private int register(JSONObject request, JSONObject reply) throws Exception {
        tokens.put(request.getString("LicenseeID") + "/" + request.getString("UserID"), request.getString("Token"));
        return 200;
    }

    private static SSLContext selfSignedContext(File keyStoreFile) throws Exception {
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "7",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", keyStore.getCertificate("localhost"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
