/*
 * Replacement of the app's server (a small stand-in, not the real service), written from the
 * calls the app makes: an HTTPS server on 127.0.0.1 that answers the JSON API (POST .../json/<Name>),
 * the binary downloads (GET /?SendFile=, ?SendAvatar=, ?SendLogo=) and a plain stand-in for
 * Google's sign-in service, all from memory, starting from stubs/server/seed.json.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #main} (args: port, default 443; keystore file; keystore password) or, in
 * tests, {@link #start} and {@link #stop}. The keystore is made with the JDK's keytool when the
 * file is absent. The seed file is stubs/server/seed.json, or the file named by the system
 * property stubserver.seed.
 */
public final class StubServer {
    public static final String DEFAULT_KEYSTORE = "target/stub-server.p12";
    public static final String DEFAULT_PASSWORD = "changeit";
    /** Host names in the certificate: the app's hosts and the Google sign-in host. */
    public static final String CERTIFICATE_NAMES = "dns:*.company.example,dns:company.example,"
            + "dns:accounts.google.com,dns:oauth2.googleapis.com,dns:localhost,ip:127.0.0.1";

    private HttpsServer server;
    private ExecutorService executor;
    private Store store;
    private Api api;
    private GoogleStandIn google;
    private byte[] logo, noAvatar;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File keystore = new File(args.length > 1 ? args[1] : DEFAULT_KEYSTORE);
        char[] password = (args.length > 2 ? args[2] : DEFAULT_PASSWORD).toCharArray();
        new StubServer().start(port, keystore, password);
        System.out.println("Stub server on https://127.0.0.1:" + port + " (keystore " + keystore.getAbsolutePath() + ")");
    }

    public synchronized void start(int port, File keystore, char[] password) throws IOException, GeneralSecurityException {
        if (!keystore.isFile()) generateKeystore(keystore, password);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        File seedFile = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        try (Reader reader = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            store = new Store(new JsonParser().parse(reader).getAsJsonObject());
        }
        api = new Api(store);
        google = new GoogleStandIn(store);
        logo = drawLogo(Color.decode(Store.s(store.seed, "logoColor")));
        noAvatar = drawNoAvatar();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Whether the user has marked the record read, as MarkRead2 or a save records it. */
    public boolean isRead(int user, int id) {
        synchronized (store) {
            return store.readAt(user, id) != null;
        }
    }

    private static void generateKeystore(File keystore, char[] password) throws IOException {
        File dir = keystore.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        String pass = new String(password);
        Process p = new ProcessBuilder(keytool.isFile() ? keytool.getPath() : "keytool", "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=company.example",
                "-ext", "SAN=" + CERTIFICATE_NAMES, "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(),
                "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** A response: status, content type, body and extra headers. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An error in the ASP.NET shape the app parses: Message, ExceptionType, StackTrace. */
    static Reply error(int status, String message, String exceptionType) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        body.addProperty("ExceptionType", exceptionType);
        body.addProperty("StackTrace", "");
        return Reply.json(status, body);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (GoogleStandIn.handles(path)) {
                reply = google.handle(ex.getRequestHeaders().getFirst("Host"), path, query, body);
            } else if (path.contains("/json/")) {
                reply = json(ex, path.substring(path.lastIndexOf('/') + 1), body);
            } else if ("GET".equals(ex.getRequestMethod()) && query != null) {
                reply = download(ex, query(query));
            } else {
                reply = error(404, "Not found: " + path, "System.Web.HttpException");
            }
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e.getMessage()), e.getClass().getName());
        }
        send(ex, reply);
    }

    private Reply json(HttpExchange ex, String name, byte[] body) {
        Api.Endpoint endpoint = api.endpoints.get(name);
        if (endpoint == null) return error(500, "Unknown web method " + name + ".", "System.ArgumentException");
        synchronized (store) {
            int me = sessionUser(ex);
            if (me == 0 && !api.publicCalls.contains(name)) {
                return error(403, "Authentication is required", "System.Security.Authentication.AuthenticationException");
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JsonElement parsed = text.isEmpty() ? null : new JsonParser().parse(text);
            Api.Call call = new Api.Call(parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject(), me);
            Reply reply = Reply.json(200, endpoint.handle(call));
            if (call.newSessionKey != null) reply.headers.put("Set-Cookie", "VeetroSession=" + call.newSessionKey + "; Path=/");
            return reply;
        }
    }

    /** The entity id of the VeetroSession cookie, 0 when there is none or it is unknown. */
    private int sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return 0;
        for (String header : cookies) {
            for (String pair : header.split("[;,]")) {
                String[] kv = pair.trim().split("=", 2);
                Integer user = kv.length == 2 && kv[0].equals("VeetroSession") ? store.sessions.get(kv[1]) : null;
                if (user != null) return user;
            }
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** SendFile works without a session (the phone's download manager sends no cookie), SendAvatar does not. */
    private Reply download(HttpExchange ex, Map<String, String> q) {
        synchronized (store) {
            if (q.containsKey("SendLogo")) return new Reply(200, "image/png", logo);
            if (q.containsKey("SendFile")) {
                String wanted = q.get("SendFile");
                for (JsonObject doc : store.all("document").values()) {
                    String guid = Store.s(doc, "Guid");
                    if (guid.equals(wanted) || Store.s(doc, "DocumentID").equals(wanted) || Store.s(doc, "Name").equals(wanted)) {
                        Reply reply = new Reply(200, Store.s(doc, "MIMEType"), store.files.get(guid));
                        reply.headers.put("Content-Disposition", "attachment; filename=\"" + Store.s(doc, "Name").replace("\"", "") + "\"");
                        return reply;
                    }
                }
                return error(404, "File not found", "System.IO.FileNotFoundException");
            }
            if (q.containsKey("SendAvatar")) {
                if (sessionUser(ex) == 0) return error(403, "Authentication is required", "System.Security.Authentication.AuthenticationException");
                byte[] avatar = store.avatars.get((int) Double.parseDouble(q.get("SendAvatar")));
                // Someone without a picture gets a plain default one.
                if (avatar == null) return new Reply(200, "image/png", noAvatar);
                return new Reply(200, avatar.length > 0 && avatar[0] == (byte) 0x89 ? "image/png" : "image/jpeg", avatar);
            }
            return error(404, "Unknown download", "System.Web.HttpException");
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        String accepted = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip") && body.length > 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    /** The default avatar: a grey circle. */
    private static byte[] drawNoAvatar() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The company logo: a plain shape in the seed's colour. */
    private static byte[] drawLogo(Color color) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(240, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRoundRect(0, 0, 240, 80, 24, 24);
        g.setColor(Color.WHITE);
        g.fillOval(16, 12, 56, 56);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
