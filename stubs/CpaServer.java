// Stand-in for the CPA network's API server (an ad service, not rebuilt): it listens where the
// app's cpa_api_url points, prints each report it receives and answers 200.
// Run it with: java stubs/CpaServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class CpaServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/cpa", (HttpExchange exchange) -> {
            System.out.println("CPA report: " + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("CPA stand-in listening on http://localhost:8765/cpa");
    }
}
