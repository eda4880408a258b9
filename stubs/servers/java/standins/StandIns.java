// Stand-in servers for the outside world (test support). Starts and stops them all:
// - the app's backend, its media storage and help pages (AppServer),
// - S3 (S3Proxy with a filesystem blob store, V2/V4 signatures checked),
// - the music catalog (Catalog), and the sign-in/social services (SignIn).
// Host names are mapped to loopback addresses by the hosts file stubs/servers/hosts, which the JVM
// reads through -Djdk.net.hosts.file; HTTPS uses a certificate made by keytool at start for every
// name in that file, written to the trust store named by -Djavax.net.ssl.trustStore.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.filesystem.FilesystemApiMetadata;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    /** Bucket the app uploads to (UploadTask). */
    static final String BUCKET = "uploads.highlightcam";
    static final String S3_HOST = "s3.amazonaws.com";
    private static final String TLS_PASSWORD = "standins";

    interface Service {
        void handle(Req r) throws Exception;
    }

    private static StandIns running;

    final Path home;
    final Path data;
    final Map<String, String> hosts;
    BlobStore blobs;
    SignIn signIn;
    String s3Identity;
    String s3Secret;

    private final Map<String, Service> services = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;
    private BlobStoreContext blobContext;
    private S3Proxy s3;

    private StandIns(Path home, Path data) throws IOException {
        this.home = home;
        this.data = data;
        this.hosts = readHosts(home.resolve("hosts"));
    }

    /** Starts every stand-in once per JVM; settings come from system properties (see README). */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        Path home = Paths.get(System.getProperty("standins.home", "stubs/servers")).toAbsolutePath();
        Path data = Paths.get(System.getProperty("standins.data", "target/standins-data")).toAbsolutePath();
        StandIns s = new StandIns(home, data);
        s.startAll();
        running = s;
        Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stop));
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.stopAll();
        running = null;
    }

    /** Runs the stand-ins until the process is ended (for trying them by hand). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins running; data in " + running.data);
        Thread.currentThread().join();
    }

    static Map<String, String> readHosts(Path file) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String[] parts = line.trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) map.put(parts[i].toLowerCase(), parts[0]);
        }
        return map;
    }

    private void startAll() throws Exception {
        Files.createDirectories(data);
        SSLContext tls = makeCertificate();

        Properties blobProps = new Properties();
        Path blobDir = Files.createDirectories(data.resolve("s3"));
        blobProps.setProperty("jclouds.filesystem.basedir", blobDir.toString());
        // Objects are kept as files in the data folder's s3 directory through the jclouds
        // filesystem store, so unlike real S3 they stay on local disk and survive between runs
        // until that folder is deleted.
        blobContext = ContextBuilder.newBuilder(new FilesystemApiMetadata()).overrides(blobProps).build(BlobStoreContext.class);
        blobs = blobContext.getBlobStore();
        blobs.createContainerInLocation(null, BUCKET);
        loadS3Credentials();

        signIn = new SignIn(this);
        signIn.register(services);
        new AppServer(this).register(services);
        new Catalog(this).register(services);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        String webAddress = address("app-server.example");
        HttpServer http = bind(() -> HttpServer.create(new InetSocketAddress(webAddress, 80), 50));
        HttpsServer https = (HttpsServer) bind(() -> HttpsServer.create(new InetSocketAddress(webAddress, 443), 50));
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {http, https}) {
            boolean secure = server == https;
            server.createContext("/", ex -> dispatch(ex, secure));
            server.setExecutor(pool);
            server.start();
            servers.add(server);
        }

        String s3Address = address(S3_HOST);
        // S3Proxy answers S3 requests on the loopback address mapped to s3.amazonaws.com; unlike
        // S3, which accepts any key pair AWS has issued, it checks V2 and V4 signatures against
        // the one identity and secret that loadS3Credentials read or generated.
        s3 = S3Proxy.builder()
                .blobStore(blobs)
                .endpoint(new URI("http://" + s3Address + ":80"))
                .secureEndpoint(new URI("https://" + s3Address + ":443"))
                .sslContext(tls)
                .keyStore(data.resolve("tls/keystore.p12").toString(), TLS_PASSWORD)
                .virtualHost(S3_HOST)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, s3Identity, s3Secret)
                .build();
        bind(() -> {
            try {
                s3.start();
            } catch (Exception e) {
                try {
                    s3.stop();
                } catch (Exception ignored) {
                    // it did not start
                }
                boolean inUse = e instanceof BindException || e.getCause() instanceof BindException;
                throw inUse ? new BindException(String.valueOf(e)) : new IOException(e);
            }
            return null;
        });
        System.out.println("[stand-ins] started: web on " + webAddress + ":80/443, S3 on " + s3Address
                + ":80/443, data in " + data);
    }

    private void stopAll() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        try {
            if (s3 != null) s3.stop();
        } catch (Exception e) {
            System.err.println("[stand-ins] S3 stop: " + e);
        }
        if (blobContext != null) blobContext.close();
        if (pool != null) pool.shutdownNow();
        System.out.println("[stand-ins] stopped");
    }

    String address(String host) {
        String a = hosts.get(host);
        if (a == null || !a.startsWith("127.")) throw new IllegalStateException("hosts file has no loopback address for " + host);
        return a;
    }

    interface Binder {
        HttpServer bind() throws IOException;
    }

    /** Binds, waiting while another run still holds the address (runs of the tests may overlap). */
    private static HttpServer bind(Binder b) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 1000L * Integer.getInteger("standins.bindWaitSeconds", 120);
        while (true) {
            try {
                return b.bind();
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(1000);
            }
        }
    }

    private void dispatch(HttpExchange ex, boolean secure) {
        try {
            Req r = new Req(ex, secure);
            Service s = services.get(r.host);
            if (s == null) {
                r.text(404, "no stand-in for host " + r.host);
                return;
            }
            s.handle(r);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                byte[] msg = ("stand-in error: " + t).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (IOException | RuntimeException ignored) {
                // the answer was already under way
            } finally {
                ex.close();
            }
        }
    }

    /**
     * Makes a key pair and certificate with keytool for every name in the hosts file, and writes the
     * certificate into the trust store the JVM was told to use.
     */
    private SSLContext makeCertificate() throws Exception {
        Path dir = Files.createDirectories(data.resolve("tls"));
        Path keyStore = dir.resolve("keystore.p12");
        Path cert = dir.resolve("standins.crt");
        String trustProp = System.getProperty("javax.net.ssl.trustStore");
        Path trustStore = trustProp != null ? Paths.get(trustProp) : dir.resolve("truststore.p12");
        String trustPass = System.getProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        StringBuilder san = new StringBuilder();
        for (String name : hosts.keySet()) {
            if (name.equals("localhost")) continue;
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(name);
        }
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // The certificate is self-signed and covers every host name in the hosts file except
        // localhost, so clients accept it only because it is imported into the configured trust
        // store, unlike the real hosts, whose certificates chain to public certificate
        // authorities.
        run(keytool, "-genkeypair", "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in servers", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "standins", "-keystore", keyStore.toString(),
                "-storepass", TLS_PASSWORD, "-file", cert.toString());
        Files.createDirectories(trustStore.toAbsolutePath().getParent());
        run(keytool, "-importcert", "-noprompt", "-alias", "standins", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trustStore.toString(), "-storepass", trustPass);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, TLS_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, TLS_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(cmd[1] + " failed: " + out);
    }

    /** S3 credentials: made once and kept in the data folder; the app server signs with them. */
    private void loadS3Credentials() throws IOException {
        Path file = data.resolve("s3-credentials.properties");
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = new FileInputStream(file.toFile())) {
                p.load(in);
            }
        } else {
            p.setProperty("identity", "AKSTANDIN" + randomToken(6).toUpperCase());
            p.setProperty("credential", randomToken(20));
            try (OutputStream out = new FileOutputStream(file.toFile())) {
                p.store(out, "S3 stand-in credentials");
            }
        }
        s3Identity = p.getProperty("identity");
        s3Secret = p.getProperty("credential");
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
