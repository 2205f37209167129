package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the ELBAS server behind BuildConfig.SITE, which can't be had here. It takes the
 * requests that Push sends, keeps them and prints one line for each:
 * POST /push/token?t=TOKEN (a device's FCM token, kept with its session cookie) and
 * POST /calls/decline?t=CALL (a declined call). Run: java stubs/ElbasServer.java 8080
 */
public class ElbasServer {
    /** FCM token to the session cookie that came with it. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Set<String> declined = ConcurrentHashMap.newKeySet();

    public ElbasServer(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/push/token", x -> take(x, "token", t -> tokens.put(t, cookie(x))));
        http.createContext("/calls/decline", x -> take(x, "decline", declined::add));
        http.start();
    }

    private static String cookie(HttpExchange x) {
        String c = x.getRequestHeaders().getFirst("Cookie");
        return c == null ? "" : c;
    }

    private void take(HttpExchange x, String what, Consumer<String> keep) throws IOException {
        String q = x.getRequestURI().getQuery();
        int code = 400;
        if ("POST".equals(x.getRequestMethod()) && q != null && q.startsWith("t=") && q.length() > 2) {
            keep.accept(q.substring(2));
            System.out.println("server: " + what + " " + q.substring(2) + " cookie=" + cookie(x));
            code = 204;
        }
        x.sendResponseHeaders(code, -1);
        x.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ElbasServer(port);
        System.out.println("ELBAS server stand-in on http://localhost:" + port);
    }
}
