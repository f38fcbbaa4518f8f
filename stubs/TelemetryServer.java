// Stand-in for the telemetry server (the PHP endpoint api-telemetry.php), which can't be had here.
// action=report takes a form-encoded report (device_id, lat, lon, speed, accuracy, altitude,
// timestamp, network), keeps it per device and answers 200, or 400 when it can't read one;
// action=devices answers every device heard from, with its report count and last report, as JSON.
// Listens on loopback only. Run: java stubs/TelemetryServer.java [port]   (default 8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class TelemetryServer {
    private static final Map<String, Map<String, String>> lastReports = new TreeMap<>();
    private static final Map<String, Integer> reportCounts = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api-telemetry.php", TelemetryServer::handle);
        server.start();
        System.out.println("Telemetry stand-in on http://127.0.0.1:" + port + "/api-telemetry.php");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String action = form(exchange.getRequestURI().getRawQuery()).getOrDefault("action", "");
        int status = 200;
        String body;
        if (action.equals("report")) {
            Map<String, String> report = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String device = report.getOrDefault("device_id", "");
            if (device.isEmpty() || !isNumber(report.get("lat")) || !isNumber(report.get("lon"))) {
                status = 400;
                body = "{\"ok\":false,\"error\":\"unreadable report\"}";
            } else {
                lastReports.put(device, report);
                reportCounts.merge(device, 1, Integer::sum);
                body = "{\"ok\":true}";
                System.out.println("report " + report);
            }
        } else if (action.equals("devices")) {
            StringJoiner devices = new StringJoiner(",", "{\"devices\":[", "]}");
            lastReports.forEach((device, report) -> {
                StringJoiner last = new StringJoiner(",", "{", "}");
                report.forEach((key, value) -> last.add(json(key) + ":" + json(value)));
                devices.add("{\"device_id\":" + json(device) + ",\"reports\":" + reportCounts.get(device) + ",\"last\":" + last + "}");
            });
            body = devices.toString();
        } else {
            status = 404;
            body = "{\"ok\":false,\"error\":\"unknown action\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
