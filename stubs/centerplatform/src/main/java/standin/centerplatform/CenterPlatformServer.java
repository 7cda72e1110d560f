// Stand-in for the center platform's HTTP gateway, which the victor interface sends to
// (HttpUtil.doPostByJson to the cp_*_url addresses of ext.url.cfg.properties) and whose login page
// BrowserDispatchFrame opens (cp_login_url). No such platform can be had here: this server on this
// machine takes the same requests, checks them and answers as the callers read it.
// POST /center-gateway/<service> (N002, N003, N007, T003, T004: one JSON object; M004: a JSON array
// of members): answers {"resultCode":"0","resultMsg":...,"data":""} and keeps the body, or
// resultCode "1" with the reason for a body that is no JSON or lacks its order number (orderNo;
// T004: customerCode) or member number (memberNo). GET /center-gateway/<service> lists the bodies
// kept for that service as a JSON array. GET /center-gateway/login checks the login link's sign
// (upper-case MD5 of key, nonce_str, sys, timestamp, user as k=v in dictionary order joined by '&').
// Start: java -cp ... standin.centerplatform.CenterPlatformServer PORT [API_KEY]
// (API_KEY: the login key, by default cp_login_api_key of ext.url.cfg.properties in the working folder).
package standin.centerplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CenterPlatformServer {

  private final HttpServer server;
  private final String apiKey;
  private final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();

  public CenterPlatformServer(int port, String apiKey) throws IOException {
    this.apiKey = apiKey;
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/center-gateway/", this::handle);
  }

  public static void main(String[] args) throws Exception {
    String apiKey = args.length > 1 ? args[1] : null;
    if (apiKey == null) {
      Properties cfg = new Properties();
      try (InputStream in = new FileInputStream("ext.url.cfg.properties")) {
        cfg.load(in);
      }
      apiKey = cfg.getProperty("cp_login_api_key");
    }
    CenterPlatformServer server = new CenterPlatformServer(Integer.parseInt(args[0]), apiKey);
    server.start();
    System.out.println("Center platform stand-in on http://localhost:" + server.getPort() + "/center-gateway/");
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The bodies accepted for the service (N002, ..., M004), oldest first. */
  public List<String> getReceived(String service) {
    List<String> bodies = received.get(service);
    return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String service = exchange.getRequestURI().getPath().substring("/center-gateway/".length());
      if ("GET".equals(exchange.getRequestMethod())) {
        if ("login".equals(service)) {
          login(exchange);
        } else {
          reply(exchange, 200, "application/json", JSON.toJSONString(getReceived(service)));
        }
        return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        reply(exchange, 405, "text/plain", "POST or GET only");
        return;
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String refusal = check(service, body);
      JSONObject answer = new JSONObject(true);
      answer.put("resultCode", refusal == null ? "0" : "1");
      answer.put("resultMsg", refusal == null ? service + " received" : refusal);
      answer.put("data", "");
      if (refusal == null) {
        received.computeIfAbsent(service, s -> new CopyOnWriteArrayList<String>()).add(body);
      }
      System.out.println(service + " " + answer.getString("resultMsg") + ": " + body);
      reply(exchange, 200, "application/json; charset=UTF-8", answer.toJSONString());
    } catch (RuntimeException e) {
      reply(exchange, 500, "text/plain", String.valueOf(e));
    }
  }

  /** Why the body is refused, or null when it is accepted. */
  private static String check(String service, String body) {
    Object json;
    try {
      json = JSON.parse(body);
    } catch (RuntimeException e) {
      return "The body is no JSON: " + e.getMessage();
    }
    switch (service) {
      case "N002":
      case "N003":
      case "N007":
      case "T003":
        return required(json, "orderNo", "order number");
      case "T004":
        return required(json, "customerCode", "shop (customer code)");
      case "M004":
        if (!(json instanceof JSONArray) || ((JSONArray) json).isEmpty()) {
          return "The members must be a JSON array of at least one member";
        }
        for (Object member : (JSONArray) json) {
          String refusal = required(member, "memberNo", "member number");
          if (refusal != null) {
            return refusal;
          }
        }
        return null;
      default:
        return "No service " + service;
    }
  }

  private static String required(Object json, String key, String caption) {
    if (!(json instanceof JSONObject)) {
      return "The body must be a JSON object";
    }
    String value = ((JSONObject) json).getString(key);
    return value == null || value.trim().isEmpty() ? "The " + caption + " (" + key + ") is missing" : null;
  }

  private void login(HttpExchange exchange) throws IOException {
    Map<String, String> query = new TreeMap<String, String>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    TreeMap<String, String> signed = new TreeMap<String, String>();
    for (String name : new String[] {"sys", "user", "nonce_str", "timestamp"}) {
      signed.put(name, query.get(name));
    }
    signed.put("key", apiKey);
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> entry : signed.entrySet()) {
      if (entry.getValue() != null && entry.getValue().length() > 0) {
        text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
      }
    }
    String expected = md5(text.toString());
    if (!expected.equals(query.get("sign"))) {
      reply(exchange, 403, "text/html; charset=UTF-8",
          "<html><body><h2>Center platform</h2><p>Login refused: the sign does not match.</p></body></html>");
      return;
    }
    reply(exchange, 200, "text/html; charset=UTF-8", "<html><body><h2>Center platform</h2><p>Signed in as "
        + query.get("user") + " of " + query.get("sys") + " (app " + query.get("appKey") + ").</p></body></html>");
  }

  private static String md5(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
