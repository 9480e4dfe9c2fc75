// Stand-in for the CRM server that YatraInboundCallMonitorService talks to, which can't be had
// here: a small HTTP server on this machine serving the inbound-call report and the outcome
// confirmation, with leads read from a CSV file (id,name,phone).
package crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class CrmStandIn implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, String[]> leadsByPhone = new ConcurrentHashMap<>();
  private final Map<String, String> sessionsByRequest = new ConcurrentHashMap<>();
  private final Map<String, String> outcomesByRequest = new ConcurrentHashMap<>();
  private final Map<String, String> outcomesBySession = new ConcurrentHashMap<>();

  private CrmStandIn(int port, Path leadsFile) throws IOException {
    for (String line : Files.readAllLines(leadsFile, StandardCharsets.UTF_8)) {
      String[] fields = line.split(",", 3);
      if (fields.length == 3 && !fields[0].equals("id")) {
        leadsByPhone.put(safePhone(fields[2]), new String[] { fields[0].trim(), fields[1].trim() });
      }
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/mobile/inbound-calls", this::handle);
    server.start();
  }

  /** Serves on the given port of the loopback address; 0 takes a free one. */
  public static CrmStandIn start(int port, Path leadsFile) throws IOException {
    return new CrmStandIn(port, leadsFile);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The outcome recorded for a session, or null. */
  public String outcome(String sessionId) {
    return outcomesBySession.get(sessionId);
  }

  public int sessionCount() {
    return sessionsByRequest.size();
  }

  public int outcomeCount() {
    return outcomesByRequest.size();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String answer;
    try {
      if (!"POST".equals(exchange.getRequestMethod())) throw new HttpError(405, "POST only");
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/api/mobile/inbound-calls")) answer = report(body).toString();
      else if (path.equals("/api/mobile/inbound-calls/outcome")) answer = recordOutcome(body).toString();
      else throw new HttpError(404, "No such call");
    } catch (HttpError error) {
      status = error.status;
      answer = "{\"error\":" + JSONObject.quote(error.getMessage()) + "}";
    } catch (Exception error) {
      status = 400;
      answer = "{\"error\":" + JSONObject.quote("Bad request: " + error.getMessage()) + "}";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  /** Opens a session for a reported call; the same requestId gets the same session. */
  private JSONObject report(JSONObject body) throws Exception {
    String requestId = body.optString("requestId", "").trim();
    if (requestId.isEmpty()) throw new HttpError(400, "requestId is required");
    String sessionId = sessionsByRequest.computeIfAbsent(requestId, key -> "inbound-" + UUID.randomUUID());
    String[] lead = leadsByPhone.get(safePhone(body.optString("phone", "")));
    return new JSONObject()
      .put("sessionId", sessionId)
      .put("lead", lead == null ? JSONObject.NULL : new JSONObject().put("id", lead[0]).put("name", lead[1]))
      .put("suggestedOutcome", body.optBoolean("answered", false) ? "connected" : "no_answer");
  }

  /** Records an outcome once per requestId, for a session that this server opened. */
  private JSONObject recordOutcome(JSONObject body) throws Exception {
    String sessionId = body.optString("sessionId", "").trim();
    String outcome = body.optString("outcome", "").trim();
    String requestId = body.optString("requestId", "").trim();
    if (!sessionsByRequest.containsValue(sessionId)) throw new HttpError(404, "Unknown session");
    if (outcome.isEmpty()) throw new HttpError(400, "outcome is required");
    if (requestId.isEmpty()) throw new HttpError(400, "requestId is required");
    boolean first = outcomesByRequest.putIfAbsent(requestId, outcome) == null;
    if (first) outcomesBySession.put(sessionId, outcome);
    return new JSONObject().put("saved", true).put("sessionId", sessionId)
      .put("outcome", outcomesByRequest.get(requestId)).put("duplicate", !first);
  }

  private static String safePhone(String value) {
    return String.valueOf(value == null ? "" : value).replaceAll("[^0-9+]", "");
  }

  private static final class HttpError extends Exception {
    final int status;

    HttpError(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
