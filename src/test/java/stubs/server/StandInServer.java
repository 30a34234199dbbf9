package stubs.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import unnamed.ConfigManager;
import unnamed.ServerHost;

/**
 * Stand-in for the module's cloud services, on 127.0.0.1 over TLS (okhttp mockwebserver with
 * okhttp-tls). It replaces: the configuration service (/v1/config, which hands out the service
 * values made for this run: random app ids, keys and secrets under the names Key reads), speech
 * recognition (WebSocket /v2/ist), text-to-speech (WebSocket /v2/tts), the sparkos voice chat
 * (WebSocket /v1/openapi/chat), machine translation (Azure Translator POST /translate, iFlytek ITS
 * POST /v1/its), the licence (/v1/license/check, /activate and /switch, always refuse; the device
 * list /v1/license/devices names the devices that asked), usage/billing (/v1/usage/check answers
 * unpaid, /v1/usage/report), the China Mobile AI platform (/v1/chinamobile/token and /device) and
 * the pages the module opens on its host (/sleep_music, the H5 page /h6/, the China Mobile device
 * page /chinamobile/page: plain HTML). Tests add the AI services of ChatHandlers
 * (/v1/chat/completions, /v1/images/generations, /v1/image/understanding) with its register.
 * Answers are computed from the requests (see SpeechSockets, HttpHandlers and ChatHandlers); signed
 * URLs and signs are checked against this run's secrets.
 *
 * start() starts one server per class loader (or returns the running one), makes this JVM trust
 * its certificate (javax.net.ssl.trustStore, which OkHttp's default client reads when it is built;
 * main code keeps its TLS checks), points ServerHost at it and has ConfigManager load this run's
 * values from it. Other endpoints are added with
 * handle(path, handler).
 */
public final class StandInServer {

    /** Answers one HTTP request (or returns a WebSocket upgrade) for a path. */
    public interface Handler {
        MockResponse handle(RecordedRequest request, StandInServer server) throws Exception;
    }

    private static final String CERT_PROPERTY = "stubs.server.certificate";
    private static StandInServer running;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, String> values;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean paid;

    private StandInServer(HeldCertificate certificate) throws IOException {
        values = Collections.unmodifiableMap(makeValues());
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StandInServer.this.dispatch(request);
            }
        });
        HttpHandlers.register(this);
        SpeechSockets.register(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public static synchronized StandInServer start() {
        try {
            if (running == null) {
                HeldCertificate certificate = sharedCertificate();
                trust(certificate);
                running = new StandInServer(certificate);
            }
            running.paid = false;
            ServerHost.setHost(running.hostAndPort());
            ConfigManager.getInstance().init();
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in failed to start", e);
        }
    }

    public synchronized void shutdown() throws IOException {
        server.shutdown();
        if (running == this) {
            running = null;
        }
    }

    /** "127.0.0.1:PORT", the value ServerHost is set to. */
    public String hostAndPort() {
        return "127.0.0.1:" + server.getPort();
    }

    public String baseUrl() {
        return "https://" + hostAndPort();
    }

    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Only code among the tests may call this; the stand-in starts unpaid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid() {
        return paid;
    }

    /** The service values made for this run, by the names Key reads. */
    public Map<String, String> values() {
        return values;
    }

    boolean isValue(String prefix, String value) {
        if (value == null) return false;
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue().equals(value)) return true;
        }
        return false;
    }

    String newId(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        Handler handler = handlers.get(path);
        try {
            if (handler == null) {
                return json(404, envelope(404, "no handler for " + path, null));
            }
            return handler.handle(request, this);
        } catch (Exception e) {
            return json(500, envelope(500, e.toString(), null));
        }
    }

    static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /** The app's envelope {"code":..,"message":..,"data":..}. */
    static JsonObject envelope(int code, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return o;
    }

    private Map<String, String> makeValues() {
        Map<String, String> v = new LinkedHashMap<>();
        for (String suffix : new String[]{"", "_oversea", "_oversea_new"}) {
            v.put("ifly_app_id" + suffix, hex(4));
            v.put("ifly_api_key" + suffix, hex(16));
            v.put("ifly_api_secret" + suffix, hex(16));
        }
        for (String name : new String[]{"ifly_raasr_key", "ifly_raasr_key_oversea", "ifly_rtasr_key",
                "ifly_rtasr_key_oversea", "ifly_ast_access_key_oversea", "ifly_ast_access_secret_oversea",
                "ifly_sol_api_key", "azure_api_key", "azure_api_key2", "azure_api_key_east_us",
                "azure_api_key_west_eu", "azure_api_key_east_asia", "azure_api_key_southeast_asia",
                "azure_api_key_brazil_south", "azure_api_key_uk_south", "azure_api_key_uae_north",
                "ys_license_api_secret", "usage_pay_api_key"}) {
            v.put(name, hex(16));
        }
        v.put("ifly_ast_app_id_oversea", hex(4));
        v.put("ifly_sol_tenant_id", hex(8));
        return v;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * One certificate for the whole JVM (kept in a system property as PEM), so servers started in
     * different Robolectric class loaders are all trusted by the one trust store.
     */
    private static HeldCertificate sharedCertificate() {
        synchronized (System.getProperties()) {
            String pem = System.getProperty(CERT_PROPERTY);
            if (pem != null) return HeldCertificate.decode(pem);
            HeldCertificate held = new HeldCertificate.Builder()
                    .commonName("127.0.0.1")
                    .addSubjectAlternativeName("127.0.0.1")
                    .addSubjectAlternativeName("localhost")
                    .build();
            System.setProperty(CERT_PROPERTY, held.certificatePem() + held.privateKeyPkcs8Pem());
            return held;
        }
    }

    private static void trust(HeldCertificate certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in", certificate.certificate());
        File file = File.createTempFile("stand-in-trust", ".p12");
        file.deleteOnExit();
        char[] password = "stand-in".toCharArray();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
    }
}
