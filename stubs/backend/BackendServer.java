// Stand-in for the tour backend, run for the tests and for starting the app on this machine:
// the mobile services (/api/isalive, /api/login, /api/licence, /api/virtoursexplorer), the data
// proxy (/virtoursexplorer?authtoken=), the blob proxy (/?authtoken=), the CDN
// (/folders|common|tours/<blob path>) and the Promoturismo points service (.../GetPoisIsonzoXR)
// with the points' images (/promoturismo/<image>).
// It serves a data folder (default stubs/data): users.json (login accounts), VirtoursData.json
// (tour data), promoturismo.json (points, each imageurl a path under the folder, answered as a URL
// of this server) and the media files under folders/, common/, tours/ and promoturismo/.
// The licence service always refuses. Plain JDK only; binds 127.0.0.1.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every request enters handle, which passes the raw path, method and decoded query to route; route
 * picks a handler by path and method, and each handler writes one response through send, sendFile,
 * sendError or sendTokenExpired before handle closes the exchange. The only state is dataDir:
 * users, tour data and points are read from disk on each request.
 */
public class BackendServer {

    /** The string resources crypto_passphrase and api_version_name of src/main/res/values/juicy.xml. */
    private static final String PASSPHRASE = "IsonzoXR-blob-token-passphrase";
    /** The API versions the server accepts; a test may change it to see a version refused. */
    public static final Set<String> SUPPORTED_VERSIONS = new java.util.concurrent.CopyOnWriteArraySet<>(Set.of("1.0"));

    /**
     * The first path segments the blob proxy and the CDN serve; a token naming any other container
     * gets 404.
     */
    private static final Set<String> CONTAINERS = Set.of("folders", "common", "tours");
    /** A token whose TS (ms) is further than this from the server's clock is expired. */
    private static final long TOKEN_LIFETIME_MS = 15 * 60 * 1000;

    /**
     * Absolute from the constructor; resolve canonicalises it again on each call, so a symlinked
     * data folder is followed.
     */
    private final File dataDir;

    private BackendServer(File dataDir) {
        this.dataDir = dataDir.getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java backend.BackendServer <port> [dataDir]");
            System.exit(2);
        }
        // The default data folder is resolved against the working directory.
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) and prints the bound port. */
    public static HttpServer start(int port, File dataDir) throws IOException {
        BackendServer backend = new BackendServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context at "/" receives every path, so all dispatch happens in route. No
        // executor is set, so exchanges run one at a time on the thread start() creates.
        server.createContext("/", backend::handle);
        server.start();
        // With port 0 the bound port is only known from the server's address; callers can read it
        // from the returned server.
        System.out.println("BackendServer listening on port " + server.getAddress().getPort()
                + " serving " + backend.dataDir);
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The raw path and query keep their percent-escapes, so each is decoded once: the
            // query in parseQuery, the path only in the CDN branch.
            route(exchange, exchange.getRequestURI().getRawPath(), exchange.getRequestMethod(),
                    parseQuery(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            System.err.println("BackendServer: " + exchange.getRequestURI() + ": " + e);
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, String method, Map<String, String> query) throws IOException {
        if (path.startsWith("/api/")) {
            // The mobile services refuse a client version they do not support.
            String version = exchange.getRequestHeaders().getFirst("X-Version-Name");
            // A request without X-Version-Name is accepted; a present but unknown version is
            // refused before the path is checked, so it gets 400 even on a path that would be 404.
            if (version != null && !SUPPORTED_VERSIONS.contains(version)) {
                sendError(exchange, 400, "Version " + version + " is not supported");
            } else if (path.equals("/api/isalive") && method.equals("GET")) {
                send(exchange, 200, "{\"message\":\"I'm alive\"}");
            } else if (path.equals("/api/login") && method.equals("POST")) {
                login(exchange);
            } else if (path.equals("/api/licence") && (method.equals("GET") || method.equals("POST"))) {
                send(exchange, 401, "{\"licencesAvailable\":0,\"message\":\"No licences available\"}");
            } else if (path.equals("/api/virtoursexplorer") && method.equals("GET")) {
                mobileServicesTourData(exchange, query);
            } else {
                sendError(exchange, 404, "Not found");
            }
        } else if (!method.equals("GET")) {
            sendError(exchange, 405, "Method not allowed");
        } else if (path.equals("/virtoursexplorer")) {
            // For the data proxy the freshness check uses the token's UpdatedAt, not a query
            // parameter.
            Map<?, ?> token = decodeToken(exchange, query.get("authtoken"), "ApiAccountAlias", "UpdatedAt", "TS");
            if (token != null) {
                sendTourData(exchange, ((Number) token.get("UpdatedAt")).longValue());
            }
        } else if (path.endsWith("/GetPoisIsonzoXR") && query.get("language") != null) {
            sendPoints(exchange);
        } else if (path.equals("/") && query.containsKey("authtoken")) {
            Map<?, ?> token = decodeToken(exchange, query.get("authtoken"), "StorageAccount", "ContainerName", "BlobName", "TS");
            if (token != null) {
                String container = (String) token.get("ContainerName");
                // BlobName is appended to the container and goes through resolve, so a name with
                // ".." that leaves dataDir gives 404 like a missing blob.
                sendFile(exchange, CONTAINERS.contains(container) ? resolve(container + "/" + token.get("BlobName")) : null);
            }
        } else if (CONTAINERS.contains(path.substring(1).split("/")[0]) || path.startsWith("/promoturismo/")) {
            // The CDN: /<container>/<blob path>, and the Promoturismo points' images
            sendFile(exchange, resolve(URLDecoder.decode(path.substring(1).replace("+", "%2B"), StandardCharsets.UTF_8)));
        } else {
            sendError(exchange, 404, "Not found");
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<?, ?> request;
        try {
            // A body that is not JSON, or JSON that is not an object so the cast fails, becomes an
            // empty request, which the next check answers with 400.
            request = (Map<?, ?>) Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            request = Map.of();
        }
        Object username = request.get("username");
        // productType only has to be present; its value is not used.
        if (!(username instanceof String) || request.get("password") == null || request.get("productType") == null) {
            sendError(exchange, 400, "Malformed login request: username, password and productType are needed");
            return;
        }
        for (Object entry : users()) {
            Map<?, ?> user = (Map<?, ?>) entry;
            // The username is compared case-insensitively and the password with equals, so a
            // number in the request never matches a string in users.json. A record
            // {"username":"a","password":"p","userId":7} is answered as {"email":"a","userId":7}:
            // email goes in first, putAll keeps the record's order after it, and removeAll then
            // drops both keys.
            if (((String) username).equalsIgnoreCase((String) user.get("username")) && request.get("password").equals(user.get("password"))) {
                // The answer is the user's record with its username as "email" and no password.
                Map<Object, Object> answer = new LinkedHashMap<>();
                answer.put("email", user.get("username"));
                answer.putAll(user);
                answer.keySet().removeAll(Set.of("username", "password"));
                send(exchange, 200, Json.write(answer));
                return;
            }
        }
        sendError(exchange, 401, "Wrong username or password");
    }

    /** The fallback sync, authenticated by the X-ZUMO-AUTH token of the user whose id is guid. */
    private void mobileServicesTourData(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-ZUMO-AUTH");
        // userId is compared through String.valueOf, so a numeric userId 7 in users.json matches
        // guid=7.
        boolean authorised = token != null && users().stream().map(entry -> (Map<?, ?>) entry).anyMatch(user ->
                token.equals(user.get("token")) && String.valueOf(user.get("userId")).equals(query.get("guid")));
        if (!authorised) {
            sendTokenExpired(exchange, "Missing or unknown X-ZUMO-AUTH token for this guid");
        } else if (query.get("updatedAt") == null || !query.get("updatedAt").matches("\\d+")) {
            sendError(exchange, 400, "Missing or malformed updatedAt");
        } else {
            sendTourData(exchange, Long.parseLong(query.get("updatedAt")));
        }
    }

    /** promoturismo.json, with each point's imageurl made a URL of this server, whatever its port. */
    @SuppressWarnings("unchecked")
    private void sendPoints(HttpExchange exchange) throws IOException {
        // A missing points file makes resolve return null, and the NullPointerException from
        // toPath ends as a 500 from handle.
        List<?> points = (List<?>) Json.parse(Files.readString(resolve("promoturismo.json").toPath()));
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/";
        for (Object point : points) {
            ((Map<String, Object>) point).computeIfPresent("imageurl", (key, image) -> base + image);
        }
        send(exchange, 200, Json.write(points));
    }

    /** users.json, a list of user records, is read on each request so edits apply at once. */
    private List<?> users() throws IOException {
        File file = resolve("users.json");
        // Without users.json the list is empty, so every login is 401 and every fallback sync a
        // token error.
        return file == null ? List.of() : (List<?>) Json.parse(Files.readString(file.toPath()));
    }

    /**
     * updatedAt is the last-modified time (ms) of the client's copy, i.e. when it stored its last
     * download, or 0 for everything. The body is empty when our file is not newer than that copy.
     */
    private void sendTourData(HttpExchange exchange, long updatedAt) throws IOException {
        File data = resolve("VirtoursData.json");
        // With the file modified at 5000 ms, updatedAt 5000 gets an empty 200 and 4999 the whole
        // file; updatedAt 0 always gets the whole file, and a missing file falls to sendFile's
        // 404.
        if (data != null && updatedAt > 0 && data.lastModified() <= updatedAt) {
            send(exchange, 200, "");
        } else {
            sendFile(exchange, data);
        }
    }

    /** The file at the relative path under dataDir, or null when missing or outside dataDir. */
    private File resolve(String relativePath) throws IOException {
        // Canonical paths resolve ".." and symlinks before the prefix test, and Path.startsWith
        // compares whole name elements, so a sibling such as "data2" is not taken for "data".
        // Directories give null too.
        File root = dataDir.getCanonicalFile();
        File file = new File(root, relativePath).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) && file.isFile() ? file : null;
    }

    /**
     * Decodes an auth token (Base64 with '-' and '_' for '+' and '/' of the AES-encrypted JSON) and
     * checks its fields and age. Otherwise answers 401 TokenExpiredError and returns null.
     */
    private Map<?, ?> decodeToken(HttpExchange exchange, String authToken, String... requiredFields) throws IOException {
        Map<?, ?> token;
        try {
            // A missing authtoken, bad Base64, bad padding after decryption, or JSON that is not
            // an object all throw here and end as the same 401 "Invalid authtoken".
            byte[] encrypted = Base64.getDecoder().decode(authToken.replace('-', '+').replace('_', '/'));
            token = (Map<?, ?>) Json.parse(new String(decrypt(encrypted), StandardCharsets.UTF_8));
        } catch (RuntimeException | GeneralSecurityException e) {
            sendTokenExpired(exchange, "Invalid authtoken");
            return null;
        }
        for (String field : requiredFields) {
            // TS and UpdatedAt are numbers, the other fields strings.
            boolean numeric = field.equals("TS") || field.equals("UpdatedAt");
            // A TS sent as the string "123" fails here, as would a ContainerName sent as a number.
            if (!(numeric ? token.get(field) instanceof Number : token.get(field) instanceof String)) {
                sendTokenExpired(exchange, "authtoken has no valid " + field);
                return null;
            }
        }
        // The difference is taken as an absolute value, so a TS more than 15 minutes in the future
        // is refused as well as one more than 15 minutes old.
        if (Math.abs(System.currentTimeMillis() - ((Number) token.get("TS")).longValue()) > TOKEN_LIFETIME_MS) {
            sendTokenExpired(exchange, "authtoken expired");
            return null;
        }
        return token;
    }

    /**
     * AES-256-CBC. Key = D1|D2 and IV = D3 with D1 = MD5(pass), D2 = MD5(D1|pass),
     * D3 = MD5(D2|pass), as OpenSSL's EVP_BytesToKey (MD5, no salt).
     */
    private static byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        byte[] password = PASSPHRASE.getBytes(StandardCharsets.UTF_8);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // digest both finishes and resets md5, so each update starts a new hash: d2 is MD5 of d1
        // followed by the passphrase, d3 of d2 followed by it.
        byte[] d1 = md5.digest(password);
        md5.update(d1);
        byte[] d2 = md5.digest(password);
        md5.update(d2);
        byte[] d3 = md5.digest(password);
        // 32 bytes make AES-256; d3, 16 bytes, is exactly the block size the IV needs.
        byte[] key = new byte[32];
        System.arraycopy(d1, 0, key, 0, 16);
        System.arraycopy(d2, 0, key, 16, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(d3));
        return cipher.doFinal(encrypted);
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        // The message goes through Json.write so quotes and control characters in it stay valid
        // JSON.
        send(exchange, status, "{\"error\":" + Json.write(message) + "}");
    }

    private static void sendTokenExpired(HttpExchange exchange, String message) throws IOException {
        send(exchange, 401, "{\"name\":\"TokenExpiredError\",\"message\":" + Json.write(message) + "}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // -1 sends Content-Length: 0 (a length of 0 would mean chunked).
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            sendError(exchange, 404, "Not found");
            return;
        }
        // The type is guessed from the file name only; when the JDK knows none, the body is sent
        // as application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        // An empty file uses -1 for the same reason as in send.
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        // A null query gives an empty map. A pair without '=' maps to "", and a repeated key keeps
        // its last value in its first position: "a=1&b&a=2" gives {a=2, b=""}.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** A small JSON reader (objects as LinkedHashMap, arrays as List, numbers as Long or Double) and writer. */
    static final class Json {
        private String text;
        private int pos;

        static Object parse(String text) {
            Json json = new Json();
            json.text = text;
            Object value = json.value();
            // After the top value only white space may remain, since peek returns 0 only at the
            // end.
            if (json.peek() != 0) {
                throw new IllegalArgumentException("Trailing characters at " + json.pos);
            }
            return value;
        }

        private Object value() {
            char c = peek();
            // One loop reads both objects and arrays: more is first whether the container is
            // non-empty, then whether a comma follows, so "[1,2]" reads 1, takes the comma, reads
            // 2 and stops at ']'. Both a map and a list are made and only the one matching c is
            // returned.
            if (c == '{' || c == '[') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char end = c == '{' ? '}' : ']';
                for (boolean more = peek() != end; more; more = consume(',')) {
                    if (c == '{') {
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                }
                expect(end);
                return c == '{' ? map : list;
            } else if (c == '"') {
                return string();
            }
            int start = pos;
            // A bare word runs to the next delimiter. "-12" becomes a Long, "1.5" or "1e3" a
            // Double, and anything else, including the empty word a trailing comma leaves, throws
            // NumberFormatException.
            while (pos < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            return word.equals("null") ? null : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        /** Skips white space and returns the next character, or 0 at the end. */
        private char peek() {
            // Character.isWhitespace accepts more than JSON's four white-space characters, while
            // value() ends a bare word only at space, tab, CR or LF.
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private boolean consume(char c) {
            boolean found = peek() == c;
            pos += found ? 1 : 0;
            return found;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringJoiner joiner = new StringJoiner(",", "{", "}");
                ((Map<?, ?>) value).forEach((k, v) -> joiner.add(write(String.valueOf(k)) + ":" + write(v)));
                return joiner.toString();
            } else if (value instanceof List) {
                StringJoiner joiner = new StringJoiner(",", "[", "]");
                ((List<?>) value).forEach(v -> joiner.add(write(v)));
                return joiner.toString();
            } else if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return sb.append('"').toString();
            }
            // Numbers, booleans and null fall through to String.valueOf, so null is written as
            // null and a Long 5 as 5.
            return String.valueOf(value);
        }
    }
}
