/*
 * Stand-in for the app's rates server, which cannot be had here. Run with
 * `java stubs/server/RatesServer.java [port] [rates.csv]`; it listens on 127.0.0.1 (port 8089 by
 * default, as the app's rates_url setting says) and answers GET /rates with RatesResponse's JSON:
 * {"feedDate": "yyyy-MM-dd", "currencyData": {"USD": ["US Dollar", rateFromEur, rateToEur], ...}},
 * computed from the rates table it ships (units per EUR), rateToEur being 1 / rateFromEur.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class RatesServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path table = Path.of(args.length > 1 ? args[1] : "stubs/server/rates.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rates", exchange -> {
            byte[] body = toJson(Files.readAllLines(table, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Rates server listening on http://127.0.0.1:" + port + "/rates");
    }

    static String toJson(List<String> lines) {
        StringBuilder json = new StringBuilder();
        String feedDate = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (feedDate == null) {
                feedDate = line.trim();
                json.append("{\"feedDate\":\"").append(feedDate).append("\",\"currencyData\":{");
                continue;
            }
            String[] cells = line.split(",");
            double rateFromEur = Double.parseDouble(cells[2]);
            if (json.charAt(json.length() - 1) != '{') {
                json.append(',');
            }
            json.append('"').append(cells[0]).append("\":[\"").append(cells[1].replace("\"", "\\\""))
                    .append("\",\"").append(rateFromEur).append("\",\"").append(1 / rateFromEur).append("\"]");
        }
        return json.append("}}").toString();
    }
}
