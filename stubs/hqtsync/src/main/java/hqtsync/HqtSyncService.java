/*
 * Stands in for the HqtSync SOAP service of the three-colour shop system (HqtSyncSvc.dll), which
 * the ci.out document syncs of threecolor call through the XFire dynamic client:
 * http://HOST:PORT/HqtSyncSvc.dll/wsdl/IHqtSync gives its WSDL (rpc/literal), whose endpoint is
 * http://HOST:PORT/HqtSyncSvc.dll/soap/IHqtSync. Each operation takes the session
 * "IN$<Session>$1", the unit id and the document number (OrdAdjExecute also the record number) and
 * answers one string: "T:..." when taken, "F:<reason>" when refused. A document is taken by its
 * deliver/receive/check/execute operation and can then be abolished once; the session, the unit id
 * and the number must be given. Every call is kept (getCalls()) and, with -Dhqtsync.calls=FILE,
 * appended to that file.
 * Start: java -cp "target/classes:$(cat target/cp.txt)" hqtsync.HqtSyncService [port] (default 8095).
 */
package hqtsync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class HqtSyncService {
    static final String NS = "urn:HqtSyncIntf-IHqtSync";
    /** Operation that takes a document -> the operation that abolishes it. */
    private static final Map<String, String> TAKE = new HashMap<String, String>();
    static {
        TAKE.put("GdnDeliver", "GdnAbolish");
        TAKE.put("GrnReceive", "GrnAbolish");
        TAKE.put("AdnCheck", "AdnAbolish");
        TAKE.put("OrdCheck", "OrdAbolish");
        TAKE.put("CrnCheck", "CrnAbolish");
        TAKE.put("PrnExecute", "PrnAbolish");
        TAKE.put("OrdAdjExecute", null);
    }

    private final HttpServer server;
    private final Set<String> taken = new HashSet<String>();
    private final List<String> calls = new CopyOnWriteArrayList<String>();

    public HqtSyncService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/HqtSyncSvc.dll/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HqtSyncService service = new HqtSyncService(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.err.println("HqtSync stand-in on http://localhost:" + service.getPort() + "/HqtSyncSvc.dll/wsdl/IHqtSync");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls answered so far: "operation session unitId docNum ... -> answer". */
    public List<String> getCalls() {
        return calls;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/wsdl/IHqtSync")) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                reply(exchange, 200, wsdl("http://" + (host != null ? host : "localhost:" + getPort())
                        + "/HqtSyncSvc.dll/soap/IHqtSync"));
            } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/soap/IHqtSync")) {
                reply(exchange, 200, call(exchange.getRequestBody()));
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            reply(exchange, 500, fault(e.toString()));
        }
    }

    private String call(InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(body).getDocumentElement();
        Element operation = firstElement(firstElement(envelope, "Body"), null);
        String name = operation.getLocalName();
        List<String> parts = new ArrayList<String>();
        for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                parts.add(n.getTextContent().trim());
            }
        }
        String answer = answer(name, parts);
        calls.add(name + " " + String.join(" ", parts) + " -> " + answer);
        String file = System.getProperty("hqtsync.calls");
        if (file != null && file.length() > 0) {
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(calls.get(calls.size() - 1));
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><ns:" + name + "Response xmlns:ns=\"" + NS + "\"><return>" + escape(answer) + "</return></ns:"
                + name + "Response></soap:Body></soap:Envelope>";
    }

    private synchronized String answer(String operation, List<String> parts) {
        boolean take = TAKE.containsKey(operation);
        if (!take && !TAKE.containsValue(operation)) {
            return "F:Unknown operation " + operation;
        }
        if (parts.size() < (operation.equals("OrdAdjExecute") ? 4 : 3)) {
            return "F:" + operation + " needs the session, the unit id and the document number";
        }
        String session = parts.get(0);
        if (!session.startsWith("IN$") || !session.endsWith("$1") || session.length() <= 5) {
            return "F:Invalid session " + session;
        }
        try {
            new BigDecimal(parts.get(1));
        } catch (NumberFormatException e) {
            return "F:Invalid unit id " + parts.get(1);
        }
        if (parts.get(2).length() == 0) {
            return "F:No document number";
        }
        String document = operation.substring(0, 3) + " " + parts.get(1) + " " + parts.get(2);
        if (take) {
            if (TAKE.get(operation) != null && !taken.add(document)) {
                return "F:" + document + " was already taken";
            }
            return "T:" + operation + " " + document;
        }
        if (!taken.remove(document)) {
            return "F:" + document + " was not taken";
        }
        return "T:" + operation + " " + document;
    }

    private static Element firstElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No " + (localName == null ? "operation" : localName) + " element");
    }

    static String wsdl(String endpoint) {
        StringBuilder messages = new StringBuilder(), ports = new StringBuilder(), bindings = new StringBuilder();
        List<String> operations = new ArrayList<String>();
        for (Map.Entry<String, String> e : TAKE.entrySet()) {
            operations.add(e.getKey());
            if (e.getValue() != null) {
                operations.add(e.getValue());
            }
        }
        for (String op : operations) {
            messages.append("<message name=\"").append(op).append("Request\">")
                    .append("<part name=\"Session\" type=\"xs:string\"/><part name=\"UnitId\" type=\"xs:decimal\"/>")
                    .append("<part name=\"DocNum\" type=\"xs:string\"/>")
                    .append(op.equals("OrdAdjExecute") ? "<part name=\"RcdNum\" type=\"xs:decimal\"/>" : "")
                    .append("</message><message name=\"").append(op).append("Response\">")
                    .append("<part name=\"return\" type=\"xs:string\"/></message>");
            ports.append("<operation name=\"").append(op).append("\"><input message=\"tns:").append(op)
                    .append("Request\"/><output message=\"tns:").append(op).append("Response\"/></operation>");
            bindings.append("<operation name=\"").append(op).append("\"><soap:operation soapAction=\"").append(NS)
                    .append("#").append(op).append("\" style=\"rpc\"/><input><soap:body use=\"literal\" namespace=\"")
                    .append(NS).append("\"/></input><output><soap:body use=\"literal\" namespace=\"").append(NS)
                    .append("\"/></output></operation>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions name=\"IHqtSyncservice\" targetNamespace=\"" + NS
                + "\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:tns=\"" + NS
                + "\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + messages + "<portType name=\"IHqtSync\">" + ports + "</portType>"
                + "<binding name=\"IHqtSyncbinding\" type=\"tns:IHqtSync\"><soap:binding style=\"rpc\" "
                + "transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + bindings + "</binding>"
                + "<service name=\"IHqtSyncservice\"><port name=\"IHqtSyncPort\" binding=\"tns:IHqtSyncbinding\">"
                + "<soap:address location=\"" + endpoint + "\"/></port></service></definitions>";
    }

    private static String fault(String reason) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(reason)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
