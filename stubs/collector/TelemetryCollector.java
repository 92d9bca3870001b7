// Stand-in for the CreativeMode telemetry server: a small collector on localhost that checks each
// uploaded batch and prints it. Arguments: [port] [status answered to every well-formed batch].
package collector;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class TelemetryCollector {
    private static final String[] RECORD_FIELDS = {
            "sessionId", "sequence", "state", "startedAt", "finalizedAt", "worldSeconds", "soloSeconds",
            "withOtherPlayersSeconds", "maxOtherPlayers", "launcherSessionId", "creativeModeMods",
            "thirdPartyMods"
    };

    private TelemetryCollector() {
    }

    public static void main(String[] args) throws IOException {
        // The mod's default endpoint gives the path, and the port unless one is given.
        Properties properties = new Properties();
        try (InputStream in = TelemetryCollector.class.getResourceAsStream("/creativemode-telemetry.properties")) {
            properties.load(in);
        }
        URI endpoint = URI.create(properties.getProperty("endpoint").trim());
        int port = args.length > 0 ? Integer.parseInt(args[0]) : endpoint.getPort();
        int status = args.length > 1 ? Integer.parseInt(args[1]) : 202;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(endpoint.getPath(), exchange -> answer(exchange, status));
        server.start();
        System.out.println("Collecting on http://localhost:" + port + endpoint.getPath() + ", answering " + status);
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonObject batch = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (batch == null) {
                System.out.println("Rejected a malformed batch with 400");
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            JsonObject source = batch.getAsJsonObject("source");
            System.out.printf("Batch %s from installation %s, %s %s, %d records; answering %d%n",
                    batch.get("batchId"), batch.getAsJsonObject("identity").get("installationId"),
                    source.get("type"), source.get("telemetryVersion"), batch.getAsJsonArray("records").size(), status);
            for (JsonElement record : batch.getAsJsonArray("records")) {
                StringBuilder line = new StringBuilder(" ");
                for (String field : RECORD_FIELDS) {
                    line.append(' ').append(field).append('=').append(record.getAsJsonObject().get(field));
                }
                System.out.println(line);
            }
            exchange.sendResponseHeaders(status, -1);
        }
    }

    /** Null unless the body is a JSON object with schemaVersion 1 and a records array. */
    private static JsonObject parse(String body) {
        try {
            JsonObject batch = JsonParser.parseString(body).getAsJsonObject();
            boolean valid = batch.has("schemaVersion") && batch.get("schemaVersion").getAsInt() == 1
                    && batch.has("records") && batch.get("records").isJsonArray();
            return valid ? batch : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
