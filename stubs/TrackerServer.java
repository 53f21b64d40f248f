/*
 * Stand-in for the ad tracking server, which can't be had here: an HTTPS server on 127.0.0.1
 * that answers 200 to every GET (the server check and the install postback), prints each
 * request's path and query, and keeps them for a caller to read. Its certificate is a
 * self-signed one for 127.0.0.1 that the JDK's keytool makes at start; a client trusts it
 * through sslContext().
 * Run alone: java stubs/TrackerServer.java [port]   (default 8480)
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TrackerServer {

    public static final int DEFAULT_PORT = 8480;
    private static final char[] PASSWORD = "tracker".toCharArray();

    private final HttpsServer server;
    private final SSLContext sslContext;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public TrackerServer(int port) throws IOException, GeneralSecurityException, InterruptedException {
        sslContext = selfSignedContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().toString();
            requests.add(request);
            System.out.println(exchange.getRequestMethod() + " " + request);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    public TrackerServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The path and query of each request received so far, in order. */
    public List<String> requests() {
        return requests;
    }

    /** Holds the server's key and trusts its certificate, for a client to connect with. */
    public SSLContext sslContext() {
        return sslContext;
    }

    private static SSLContext selfSignedContext() throws IOException, GeneralSecurityException, InterruptedException {
        Path dir = Files.createTempDirectory("tracker");
        Path store = dir.resolve("tracker.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tracker", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed to make the stand-in's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new TrackerServer(port).start();
        System.out.println("Tracker stand-in listening on https://127.0.0.1:" + port + "/");
    }
}
