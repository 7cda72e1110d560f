/*
 * Runs the retail bill send CpHttpTest.T003Test against a JDK HttpServer on a free local port that
 * acts as the HTTP proxy. The server stores the body of every request on any path and answers each
 * with a fixed success JSON. The standard proxy properties point HTTP connections at that server,
 * and user.dir moves to a fresh temporary directory for the run. In finally the properties are
 * cleared or restored, the server is stopped and the directory is deleted. Only then is the single
 * captured body parsed with fastjson and checked.
 */
package com.jalratro.crosslink.victor.api.out;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The hand-run sends of CpHttpTest: what the retail bill send (T003Test) posts. Its fixed gateway address is
 * reached through an HTTP proxy on this machine that keeps the body and answers as the gateway does.
 */
public class CpHttpTestTest {

    /** The promotion row goes under outerPromotionReqDtos and the seller row under outerSalePersonReqDtos. */
    @Test(timeout = 60000)
    public void retailBillSendsPromotionsAndSellers() throws Exception {
        // A thread-safe list, because the handler runs on the server's threads while the test
        // thread reads the bodies after the send.
        List<String> bodies = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port; the real one is read back for http.proxyPort.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A resultCode of "0" in the reply is the gateway's success shape that the send
            // expects to read.
            byte[] answer = "{\"resultCode\":\"0\",\"resultMsg\":\"T003 received\",\"data\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        gateway.start();
        String userDir = System.getProperty("user.dir");
        File dir = Files.createTempDirectory("cphttp").toFile();
        // Connections that honour the standard http.proxyHost/http.proxyPort properties now go to
        // the local server, whatever host the send names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
        // Code that builds paths from the user.dir property writes into the temporary directory,
        // which is removed after the run.
        System.setProperty("user.dir", dir.getPath());
        try {
            CpHttpTest.T003Test();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.setProperty("user.dir", userDir);
            gateway.stop(0);
            // Reverse order deletes files before their directories, since a directory must be
            // empty before File.delete removes it.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // The send must have made exactly one request.
        assertEquals(1, bodies.size());
        JSONObject order = JSON.parseObject(bodies.get(0));
        assertEquals("满1000减50", order.getJSONArray("outerPromotionReqDtos").getJSONObject(0).getString("tacticName"));
        assertEquals(1, order.getJSONArray("outerSalePersonReqDtos").getJSONObject(0).getIntValue("sellerCode"));
    }
}
