// Stand-in for the Taobao Open Platform (TOP) gateway that the served SDK's DefaultTaobaoClient
// calls (MbSyncWaiter: tmall.mei.crm.member.sync; ItemPublishWaiter: taobao.item.add), at the URL
// of system parameter ALISTORE_SETTING. No such gateway can be had here: this server on this
// machine takes the client's POST (system parameters in the query, the request's own parameters
// as a form body), checks app_key, session, timestamp and the hmac-sha256 sign (upper-case hex of
// HMAC-SHA256 with the app secret over every parameter but sign, name and value, names sorted, as
// com.taobao.api.internal.util.TaobaoUtils.signTopRequest makes it) and the method's required
// parameters, and answers {"<method with _ for .>_response":{...}} or {"error_response":{...}}.
// GET lists the accepted requests as a JSON array of their parameters.
// Start: java -cp ... standin.taobaotop.TopServer PORT [APP_KEY APP_SECRET]
// (defaults: the APP_KEY and APP_SECRET that db/029_workbench.sql seeds in ALISTORE_SETTING).
package standin.taobaotop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TopServer {

  private final HttpServer server;
  private final String appKey;
  private final String appSecret;
  private final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();
  private final AtomicLong numIid = new AtomicLong(600000000000L);

  public TopServer(int port, String appKey, String appSecret) throws IOException {
    this.appKey = appKey;
    this.appSecret = appSecret;
    // Listens on localhost only.
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/router/rest", this::handle);
  }

  public static void main(String[] args) throws Exception {
    TopServer server = new TopServer(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "12345678",
        args.length > 2 ? args[2] : "standin-top-secret");
    server.start();
    System.out.println("Taobao TOP stand-in on http://localhost:" + server.getPort() + "/router/rest");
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

  /** The parameters of each accepted request of the method, oldest first. */
  public List<Map<String, String>> getReceived(String method) {
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    for (Map<String, String> request : received) {
      if (method.equals(request.get("method"))) {
        list.add(request);
      }
    }
    return list;
  }

  private void handle(HttpExchange exchange) throws IOException {
    // The TOP gateway has no such listing of accepted requests.
    if ("GET".equals(exchange.getRequestMethod())) {
      reply(exchange, JSON.toJSONString(received));
      return;
    }
    Map<String, String> params = new TreeMap<String, String>();
    parse(exchange.getRequestURI().getRawQuery(), params);
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
      parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
    }
    String method = params.get("method");
    JSONObject error = check(params);
    JSONObject answer = new JSONObject(true);
    if (error != null) {
      answer.put("error_response", error);
    } else {
      received.add(params);
      JSONObject result = new JSONObject(true);
      if ("taobao.item.add".equals(method)) {
        JSONObject item = new JSONObject(true);
        // No item is stored. num_iid comes from a counter (first 600000000001), and created is the
        // current local time.
        item.put("num_iid", numIid.incrementAndGet());
        item.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        result.put("item", item);
      } else {
        result.put("result", true);
      }
      result.put("request_id", Long.toString(System.nanoTime(), 36));
      answer.put(method.replace('.', '_') + "_response", result);
    }
    System.out.println(method + ": " + answer.toJSONString());
    reply(exchange, answer.toJSONString());
  }

  /** The error_response for the request, or null when it is accepted. */
  private JSONObject check(Map<String, String> params) {
    String method = params.get("method");
    if (empty(method)) {
      return error(40, "Missing required arguments:method", null, null);
    }
    if (!appKey.equals(params.get("app_key"))) {
      return error(29, "Invalid app Key", "isv.appkey-not-exists", "app_key " + params.get("app_key") + " is not known");
    }
    if (empty(params.get("session"))) {
      return error(26, "Missing session", null, null);
    }
    try {
      // The client writes the time of the gateway's zone, GMT+8.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
      long time = format.parse(params.get("timestamp")).getTime();
      if (Math.abs(time - System.currentTimeMillis()) > 10 * 60 * 1000L) {
        return error(31, "Invalid timestamp", null, "timestamp " + params.get("timestamp") + " is too far from now");
      }
    } catch (Exception e) {
      return error(31, "Invalid timestamp", null, "timestamp " + params.get("timestamp"));
    }
    // Only hmac-sha256 is accepted, while the TOP gateway also takes md5 and hmac signatures.
    if (!"hmac-sha256".equals(params.get("sign_method"))) {
      return error(43, "Invalid signature method", null, "sign_method " + params.get("sign_method"));
    }
    if (!sign(params).equals(params.get("sign"))) {
      return error(25, "Invalid signature", "isv.invalid-signature", "the sign does not match the app secret");
    }
    String[] required;
    String[] numeric;
    if ("tmall.mei.crm.member.sync".equals(method)) {
      required = new String[] {"mobile", "point", "level", "version"};
      numeric = new String[] {"point", "level", "version"};
    } else if ("taobao.item.add".equals(method)) {
      required = new String[] {"title", "price", "num", "cid", "outer_id", "type", "stuff_status"};
      numeric = new String[] {"price", "num", "cid"};
    } else {
      return error(22, "Invalid method", "isv.method-not-exists", method);
    }
    for (String name : required) {
      if (empty(params.get(name))) {
        return error(40, "Missing required arguments:" + name, "isv.missing-parameter:" + name, name + " is required");
      }
    }
    for (String name : numeric) {
      try {
        new java.math.BigDecimal(params.get(name));
      } catch (NumberFormatException e) {
        return error(41, "Invalid arguments:" + name, "isv.invalid-parameter:" + name, name + " must be a number");
      }
    }
    return null;
  }

  private String sign(Map<String, String> params) {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (!"sign".equals(entry.getKey()) && !empty(entry.getValue())) {
        text.append(entry.getKey()).append(entry.getValue());
      }
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject error(int code, String msg, String subCode, String subMsg) {
    JSONObject error = new JSONObject(true);
    error.put("code", code);
    error.put("msg", msg);
    if (subCode != null) {
      error.put("sub_code", subCode);
    }
    if (subMsg != null) {
      error.put("sub_msg", subMsg);
    }
    error.put("request_id", Long.toString(System.nanoTime(), 36));
    return error;
  }

  private static void parse(String raw, Map<String, String> into) {
    if (raw == null || raw.isEmpty()) {
      return;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  private static boolean empty(String value) {
    return value == null || value.isEmpty();
  }

  private static void reply(HttpExchange exchange, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
