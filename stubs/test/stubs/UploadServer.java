/*
 * Stand-in for the upload server that UploadClient posts to, which this machine lacks: a small HTTP
 * server on a free loopback port. For each POST it counts the body's lines (a trailing newline
 * starts no new line); when the count equals the line count that was sent, it keeps the batch and
 * answers code 0, else a non-zero code that says why. A test may name vids whose batches it answers
 * with HTTP 503, as a server that is down for them.
 */
package stubs;

import app.athena.upload.UploadClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadServer implements AutoCloseable {
    /** One kept batch: the id and vid it was posted under, and its lines. */
    public static class Batch {
        public final long id;
        public final String vid;
        public final List<String> lines;

        Batch(long id, String vid, List<String> lines) {
            this.id = id;
            this.vid = vid;
            this.lines = lines;
        }

        @Override
        public String toString() {
            return "batch id=" + id + " vid=" + vid + " lines=" + lines;
        }
    }

    private final HttpServer server;
    private final List<Batch> batches = new CopyOnWriteArrayList<>();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/upload";
    }

    public List<Batch> batches() {
        return batches;
    }

    public void refuse(String vid) {
        refused.add(vid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (refused.contains(String.valueOf(exchange.getRequestHeaders().getFirst(UploadClient.HEADER_VID)))) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        int code = 0;
        String message = "ok";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> lines = body.isEmpty() ? List.of() : Arrays.asList(body.split("\n"));
        try {
            long id = Long.parseLong(exchange.getRequestHeaders().getFirst(UploadClient.HEADER_ID));
            int sent = Integer.parseInt(exchange.getRequestHeaders().getFirst(UploadClient.HEADER_LINES));
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 3;
                message = "only POST is taken";
            } else if (sent != lines.size()) {
                code = 1;
                message = "line count " + sent + " but the body has " + lines.size() + " lines";
            } else {
                Batch batch = new Batch(id, exchange.getRequestHeaders().getFirst(UploadClient.HEADER_VID), lines);
                batches.add(batch);
                System.out.println("upload server kept " + batch);
            }
        } catch (NumberFormatException e) {
            code = 2;
            message = "bad id or line count header: " + e.getMessage();
        }
        byte[] reply;
        try {
            reply = new JSONObject().put("code", code).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
