// A small stand-in for the signature server that the app talks to, for local runs and tests.
// It answers POST /check and POST /signatures (JSON, the shapes of
// com.lanrorex.antispy.signature.server.Server) from a tab-separated list of key TAB malware
// name, where a key is a package name, a SHA-256 or an MD5 (see stubs/signatures.tsv).
// Run: java signatureserver.SignatureServer PORT LIST   (PORT 0 picks a free port)
package signatureserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Signature server stand-in on 127.0.0.1. The list is read once, when the server starts.
 *
 * <p>POST /check: {"sha256":[..],"md5":[..],"packages":[..]} gives {"matches":{"id":"name",..}},
 * the requested ids that are in the list.</p>
 *
 * <p>POST /signatures: {"version":"cb-0","packages":[..],"sha256":[..],"signatures":[..]} gives
 * {"version":"cb-N","add":{"key":"name",..},"remove":["key",..]}, where N is the size of the list,
 * add holds the list entries keyed by a sent package or sha256 that is not among the sent
 * signatures, and remove the sent signatures that are no longer in the list.</p>
 */
public class SignatureServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java signatureserver.SignatureServer PORT LIST");
            System.exit(2);
        }
        Path list = Paths.get(args[1]);
        HttpServer server = start(Integer.parseInt(args[0]), list);
        System.out.println("Signature server listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/ (list " + list.toAbsolutePath() + ")");
    }

    /**
     * Reads the list and starts the server on 127.0.0.1:port (0 = a free port). Stop it with
     * stop(0); getAddress().getPort() tells the port.
     */
    public static HttpServer start(int port, Path list) throws IOException {
        final Map<String, String> entries = Collections.unmodifiableMap(readList(list));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/check", exchange -> handle(exchange, "/check", CheckRequest.class,
                request -> check(entries, request)));
        server.createContext("/signatures", exchange -> handle(exchange, "/signatures", SignaturesRequest.class,
                request -> signatures(entries, request)));
        server.start();
        return server;
    }

    /**
     * key to malware name, in file order. Blank lines and lines starting with # are skipped; a
     * line without a tab is reported on stderr and skipped.
     */
    static Map<String, String> readList(Path list) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(list, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            if (tab <= 0) {
                System.err.println(list + ":" + (i + 1) + ": no key TAB name, skipped");
                continue;
            }
            entries.put(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
        }
        return entries;
    }

    private static CheckResponse check(Map<String, String> entries, CheckRequest request) {
        CheckResponse response = new CheckResponse();
        for (List<String> ids : List.of(orEmpty(request.sha256), orEmpty(request.md5), orEmpty(request.packages))) {
            for (String id : ids) {
                if (id != null && entries.containsKey(id)) {
                    response.matches.put(id, entries.get(id));
                }
            }
        }
        return response;
    }

    private static SignaturesResponse signatures(Map<String, String> entries, SignaturesRequest request) {
        Set<String> wanted = new HashSet<>(orEmpty(request.packages));
        wanted.addAll(orEmpty(request.sha256));
        Set<String> local = new HashSet<>(orEmpty(request.signatures));

        SignaturesResponse response = new SignaturesResponse();
        response.version = "cb-" + entries.size();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (wanted.contains(entry.getKey()) && !local.contains(entry.getKey())) {
                response.add.put(entry.getKey(), entry.getValue());
            }
        }
        for (String key : local) {
            if (key != null && !entries.containsKey(key)) {
                response.remove.add(key);
            }
        }
        Collections.sort(response.remove);
        return response;
    }

    private interface Answer<Q> {
        Object answer(Q request);
    }

    /**
     * POST with a JSON body only: 404 for other paths under the context, 405 for other methods,
     * 400 for a body that is not a JSON object of the request shape.
     */
    private static <Q> void handle(HttpExchange exchange, String path, Class<Q> type, Answer<Q> answer)
            throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                send(exchange, 404, error("not found"));
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, error("use POST"));
                return;
            }
            Q request;
            try (InputStream body = exchange.getRequestBody();
                 Reader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
                request = GSON.fromJson(reader, type);
            } catch (JsonParseException e) {
                request = null;
            }
            if (request == null) {
                send(exchange, 400, error("expected a JSON object"));
                return;
            }
            send(exchange, 200, answer.answer(request));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error("internal error"));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> error(String message) {
        return Collections.singletonMap("error", message);
    }

    private static List<String> orEmpty(List<String> list) {
        return list == null ? Collections.emptyList() : list;
    }

    private static final class CheckRequest {
        List<String> sha256;
        List<String> md5;
        List<String> packages;
    }

    private static final class CheckResponse {
        Map<String, String> matches = new LinkedHashMap<>();
    }

    private static final class SignaturesRequest {
        String version;
        List<String> packages;
        List<String> sha256;
        List<String> signatures;
    }

    private static final class SignaturesResponse {
        String version;
        Map<String, String> add = new LinkedHashMap<>();
        List<String> remove = new ArrayList<>();
    }
}
