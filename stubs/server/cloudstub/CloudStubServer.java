// Stand-in for the two outside servers that ApiRequests talks to: the sign-in server
// (Keycloak-style client-credentials token at /realms/RENLARA/protocol/openid-connect/token) and
// the cloud API (multipart upload at /renlara/aar-result). JDK only, binds 127.0.0.1.
// Run: java stubs/server/cloudstub/CloudStubServer.java <port> <folder> [clientId clientSecret]
// Uploaded files go to <folder>/<file name>; each upload adds a line to <folder>/uploads.log:
// result TAB device TAB file name.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStubServer {
    static final String TOKEN_PATH = "/realms/RENLARA/protocol/openid-connect/token";
    static final String UPLOAD_PATH = "/renlara/aar-result";

    public static void main(String[] args) throws IOException {
        String id = args.length == 4 ? args[2] : "your-client-id";
        String secret = args.length == 4 ? args[3] : "your-keycloak-client-secret";
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), id, secret);
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns it, running. */
    public static HttpServer start(int port, Path folder, String clientId, String clientSecret)
            throws IOException {
        Files.createDirectories(folder);
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && TOKEN_PATH.equals(path))
                token(ex, clientId, clientSecret, tokens, random);
            else if (post && UPLOAD_PATH.equals(path))
                upload(ex, folder, tokens);
            else
                send(ex, 404, "{\"success\":false,\"message\":\"Not found\"}");
        });
        server.start();
        return server;
    }

    private static void token(HttpExchange ex, String clientId, String clientSecret,
                              Set<String> tokens, SecureRandom random) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // Credentials are read only from the form body; Keycloak also accepts them in an HTTP
        // Basic Authorization header, which this stub ignores and so answers 401.
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            send(ex, 401, "{\"error\":\"unauthorized_client\","
                    + "\"error_description\":\"Invalid client or Invalid client credentials\"}");
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            send(ex, 400, "{\"error\":\"unsupported_grant_type\","
                    + "\"error_description\":\"Unsupported grant_type\"}");
        } else {
            byte[] raw = new byte[24];
            random.nextBytes(raw);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
            tokens.add(token);
            // Unlike Keycloak, whose access tokens are signed JWTs that expire, this token is an
            // opaque random string that stays valid in the set until the server stops, whatever
            // expires_in says.
            send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":300}");
        }
    }

    private static void upload(HttpExchange ex, Path folder, Set<String> tokens) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, "{\"success\":false,\"message\":\"Unauthorized\"}");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/form-data") || b < 0) {
            send(ex, 400, "{\"success\":false,\"message\":\"multipart/form-data expected\"}");
            return;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = parseMultipart(ex.getRequestBody().readAllBytes(), boundary, parts);
        for (String name : new String[] {"orig_operation_result", "device", "file"}) {
            if (!parts.containsKey(name)) {
                send(ex, 400, "{\"success\":false,\"message\":\"Missing part: " + name + "\"}");
                return;
            }
        }
        // Basename only: never a path from the client.
        String base = fileName == null ? "" : fileName.substring(
                Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            send(ex, 400, "{\"success\":false,\"message\":\"Missing file name\"}");
            return;
        }
        Files.write(folder.resolve(base), parts.get("file"));
        String line = text(parts.get("orig_operation_result")) + "\t" + text(parts.get("device"))
                + "\t" + base + "\n";
        synchronized (CloudStubServer.class) {
            Files.write(folder.resolve("uploads.log"), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(ex, 200, "{\"success\":true,\"message\":\"success\",\"data\":" + quote(base) + "}");
    }

    /** Puts each part's content into parts by its name; returns the file name of part "file". */
    static String parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-')
                break; // closing delimiter
            int headersEnd = indexOf(body, sep, start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || next < 0 || headersEnd > next)
                break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = param(headers, "name");
            if (name != null) {
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
                if (name.equals("file"))
                    fileName = param(headers, "filename");
            }
            pos = next + 2;
        }
        return fileName;
    }

    /** The value of key="value" in the part's headers (Content-Disposition). */
    private static String param(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** A part as one line of text for uploads.log. */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).replaceAll("[\t\r\n]", " ");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
