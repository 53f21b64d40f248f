/*
 * Stand-in for the ad tracking server, which can't be had here: a plain HTTP server on
 * 127.0.0.1 that answers 200 to every GET (the server check and the install postback),
 * prints each request's path and query, and keeps them for a caller to read.
 * Run alone: java stubs/TrackerServer.java [port]   (default 8480)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer {

    public static final int DEFAULT_PORT = 8480;

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().toString();
            requests.add(request);
            System.out.println(exchange.getRequestMethod() + " " + request);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    public TrackerServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The path and query of each request received so far, in order. */
    public List<String> requests() {
        return requests;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new TrackerServer(port).start();
        System.out.println("Tracker stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
