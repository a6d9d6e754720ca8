/*
 * Stand-in for the site's backend and for the sites behind its domains (see README).
 * Run: java stubs/Backend.java DATA_DIR KEYSTORE [API_PORT]
 *
 * - The backend API, plain HTTP on 127.0.0.1:API_PORT (0 picks a free port):
 *     GET  /api/domains                       DATA_DIR/domains.json
 *     POST /api/domains/health                records the report; GET returns every report so far
 *     GET  /api/bootstrap?tenantCode=T        DATA_DIR/bootstrap/T.json, 404 for an unknown tenant
 *     GET  /api/support                       DATA_DIR/support.json
 *     GET  /api/ipinfo                        the caller's address, with its entry of DATA_DIR/ipinfo.json
 * - The sites, HTTPS on port 443 of each address in DATA_DIR/sites.json: {"page": file} answers
 *   200 with DATA_DIR/pages/file, {"redirect": url} answers 302 to url. A site with a
 *   "tenantCode" is the real backend behind that domain: GET /api/domain/verify?tenantCode=T
 *   answers {"valid": T is its tenant, "tenantCode": its tenant}. A domain of the list with no
 *   entry there is down: nothing listens on its address.
 *
 * The certificate is self-signed, made at start with keytool into KEYSTORE (password
 * "changeit") for 127.0.0.1 and every site address; the client trusts that keystore.
 * Prints "ready http://127.0.0.1:PORT" once it serves. Loopback only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static Path data;
    static final List<String> healthReports = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        Path keystore = Path.of(args[1]);
        int apiPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;

        Map<String, String> sites = sites();
        makeCertificate(keystore, sites.keySet());
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        kmf.init(ks, "changeit".toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);

        for (Map.Entry<String, String> site : sites.entrySet()) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(site.getKey(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", site(site.getValue()));
            server.start();
        }

        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        api.createContext("/api/domains/health", Backend::health);
        api.createContext("/api/domains", ex -> send(ex, 200, file("domains.json")));
        api.createContext("/api/bootstrap", Backend::bootstrap);
        api.createContext("/api/support", ex -> send(ex, 200, file("support.json")));
        api.createContext("/api/ipinfo", Backend::ipInfo);
        api.start();
        System.out.println("ready http://127.0.0.1:" + api.getAddress().getPort());
        System.out.flush();
    }

    /** Address -> its entry of sites.json, the JSON object as text. */
    static Map<String, String> sites() throws IOException {
        Map<String, String> sites = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"([0-9.]+)\"\\s*:\\s*(\\{[^}]*\\})").matcher(file("sites.json"));
        while (m.find()) sites.put(m.group(1), m.group(2));
        return sites;
    }

    static void makeCertificate(Path keystore, Iterable<String> addresses) throws Exception {
        Files.createDirectories(keystore.toAbsolutePath().getParent());
        Files.deleteIfExists(keystore);
        StringBuilder san = new StringBuilder("san=ip:127.0.0.1");
        for (String a : addresses) san.append(",ip:").append(a);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=stub", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    static HttpHandler site(String entry) {
        String page = field(entry, "page"), redirect = field(entry, "redirect"), tenant = field(entry, "tenantCode");
        return ex -> {
            if (tenant != null && ex.getRequestURI().getPath().equals("/api/domain/verify")) {
                boolean valid = tenant.equals(query(ex, "tenantCode"));
                send(ex, 200, "{\"valid\":" + valid + ",\"tenantCode\":\"" + tenant + "\"}");
            } else if (redirect != null) {
                ex.getResponseHeaders().set("Location", redirect);
                send(ex, 302, "");
            } else {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(ex, 200, file("pages/" + page));
            }
        };
    }

    static void health(HttpExchange ex) throws IOException {
        synchronized (healthReports) {
            if (ex.getRequestMethod().equals("POST")) {
                healthReports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "{\"received\":true}");
            } else {
                send(ex, 200, "[" + String.join(",", healthReports) + "]");
            }
        }
    }

    static void bootstrap(HttpExchange ex) throws IOException {
        String tenant = query(ex, "tenantCode");
        Path file = tenant == null || !tenant.matches("[A-Za-z0-9_-]+") ? null : data.resolve("bootstrap/" + tenant + ".json");
        if (file == null || !Files.exists(file)) send(ex, 404, "{\"error\":\"unknown tenant\"}");
        else send(ex, 200, Files.readString(file));
    }

    static void ipInfo(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        Matcher m = Pattern.compile("\"" + Pattern.quote(ip) + "\"\\s*:\\s*\\{([^}]*)\\}").matcher(file("ipinfo.json"));
        send(ex, 200, "{\"ip\":\"" + ip + "\"" + (m.find() && !m.group(1).isBlank() ? "," + m.group(1).trim() : "") + "}");
    }

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String file(String name) throws IOException {
        return Files.readString(data.resolve(name));
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean noBody = bytes.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, noBody ? -1 : bytes.length);
        if (!noBody) ex.getResponseBody().write(bytes);
        ex.close();
    }
}
