// Stand-in for the paywall backend that unnamed.BelteFenClient talks to (the real one can't be had): a small HTTP
// server on loopback. GET /paywalls/<placement> answers with <folder>/<placement>.json (404 when there is none);
// POST /events records the posted event. See README.
package io.beltefen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PaywallBackend implements AutoCloseable {
  private final HttpServer server;
  private final List<String> events = new CopyOnWriteArrayList<>();

  public PaywallBackend(File folder, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/paywalls/", exchange -> {
      File file = new File(folder, exchange.getRequestURI().getPath().substring("/paywalls/".length()) + ".json");
      if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
        send(exchange, 200, Files.readAllBytes(file.toPath()));
      } else {
        send(exchange, 404, null);
      }
    });
    server.createContext("/events", exchange -> {
      if ("POST".equals(exchange.getRequestMethod())) {
        events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        send(exchange, 204, null);
      } else {
        send(exchange, 405, null);
      }
    });
    server.start();
  }

  /** The bodies of the events posted so far, in the order they came. */
  public List<String> events() {
    return events;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  /** Runs the stand-in on its own: PaywallBackend <folder> <port>; prints each posted event. */
  public static void main(String[] args) throws IOException {
    PaywallBackend backend = new PaywallBackend(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("paywall backend on http://127.0.0.1:" + args[1] + " serving " + args[0]);
    int seen = 0;
    while (true) {
      while (seen < backend.events.size()) System.out.println("event: " + backend.events.get(seen++));
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
