// Stand-in for the collector server that SessionHandler and UploadHandler send to, which can't be
// had here. It serves HTTPS, keeps each POST body it receives as one line of a file, and answers
// 200, or 400 to an empty body.
// Usage: java Collector.java KEYSTORE PASSWORD PORT BODIES_FILE

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Collector {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = "POST".equals(exchange.getRequestMethod()) ? (body.length == 0 ? 400 : 200) : 405;
            if (code == 200) {
                synchronized (Collector.class) {
                    String line = new String(body, StandardCharsets.UTF_8).replace("\n", " ") + "\n";
                    Files.write(Paths.get(args[3]), line.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("collector listening on port " + args[2]);
    }
}
