// Stand-in for the outside services the app calls, run by the build in its own JVM: on HTTPS
// 127.0.0.1:443 the push backend (push-api.example) and Cloudflare's DoH JSON resolver
// (cloudflare-dns.com), on HTTP 127.0.0.1:80 the web server of one.one.one.one (files in stubs/www).
// Arguments: the PKCS12 key store and its password.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.net.ssl.*;

public class StubServer {
    private static final Pattern DEVICE_TOKEN = Pattern.compile("\"device_token\"\\s*:\\s*\"([^\"]*)\"");
    private static final Set<String> registered = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/fcm/register-to-topic", StubServer::registerToTopic);
        https.createContext("/dns-query", StubServer::dnsQuery);
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StubServer::webPage);
        http.start();
        System.out.println("StubServer: HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80");
    }

    /** Push backend: records the posted device_token as registered to the topic. */
    private static void registerToTopic(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher token = DEVICE_TOKEN.matcher(body);
        if (!"POST".equals(exchange.getRequestMethod()) || !token.find()) {
            send(exchange, 400, "application/json", "{\"error\":\"device_token is required\"}");
            return;
        }
        registered.add(token.group(1));
        System.out.println("StubServer: registered device token " + token.group(1));
        send(exchange, 200, "application/json", "{\"success\":true}");
    }

    /** DoH JSON resolver: answers the A records of the asked name, resolved by this JVM. */
    private static void dnsQuery(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        Matcher asked = Pattern.compile("(?:^|&)name=([^&]*)").matcher(query);
        String name = asked.find() ? URLDecoder.decode(asked.group(1), StandardCharsets.UTF_8) : "";
        StringBuilder answers = new StringBuilder();
        try {
            for (InetAddress address : InetAddress.getAllByName(name)) {
                if (address instanceof Inet4Address) {
                    // Unlike Cloudflare, which answers the record type asked for and reports each
                    // record's remaining TTL, this stub reads no type parameter and gives every A
                    // record a fixed TTL of 300.
                    answers.append(answers.length() == 0 ? "" : ",").append(String.format(
                            "{\"name\":\"%s\",\"type\":1,\"TTL\":300,\"data\":\"%s\"}",
                            name, address.getHostAddress()));
                }
            }
        } catch (IOException unknown) {
            // NXDOMAIN: Status 3 and no Answer.
        }
        // A name with no IPv4 address, or any failed lookup, gets Status 3 here. Cloudflare
        // returns 0 with no Answer for a name that exists but has no A record. AD is fixed at
        // false here, where Cloudflare sets it for DNSSEC-validated answers.
        String reply = String.format("{\"Status\":%d,\"TC\":false,\"RD\":true,\"RA\":true,\"AD\":false,"
                + "\"CD\":false,\"Question\":[{\"name\":\"%s\",\"type\":1}]%s}",
                answers.length() == 0 ? 3 : 0, name,
                answers.length() == 0 ? "" : ",\"Answer\":[" + answers + "]");
        send(exchange, 200, "application/dns-json", reply);
    }

    /** Web server: serves stubs/www/<Host>/<path>. */
    private static void webPage(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        Path file = Path.of("stubs/www", host, exchange.getRequestURI().getPath());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "text/html", Files.readString(file));
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
