/*
 * Stand-in for the vendor's update and feedback server, which can't be had. JDK only; run it as
 *   java stubs/server/VendorServer.java PORT FOLDER
 * (PORT 0 takes a free port; the port is printed). It listens on 127.0.0.1.
 * GET serves the files under FOLDER: the update info JSON and the database zips it names.
 * POST /miscserviceDPR/MiscService.asmx with the SOAPAction UploadFeedback stores the text of the
 * request's input element as FOLDER/feedback/FILENAME, FILENAME being the text of its filename
 * element, and answers a SOAP response whose result is OK. A request without them, of another
 * action, or that can't be stored gets a SOAP Fault.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

public class VendorServer {

    /**
     * Only a POST to exactly this path reaches the feedback handler. A POST to any other path gets
     * 405.
     */
    private static final String FEEDBACK_PATH = "/miscserviceDPR/MiscService.asmx";
    private static final String SOAP_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private static final String SOAP_END = "</soap:Body></soap:Envelope>";

    public static void main(String[] args) throws IOException {
        // The folder is made absolute and normalized so that the containment check in serveFile
        // compares like with like.
        final Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        // Port 0 lets the system choose a free port, which the line printed after start reports. A
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // The context "/" matches every request path, so all routing happens in this one handler.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The exchange is closed even when a handler throws.
                try {
                    if ("POST".equals(exchange.getRequestMethod()) && FEEDBACK_PATH.equals(exchange.getRequestURI().getPath())) {
                        uploadFeedback(exchange, folder);
                    } else if ("GET".equals(exchange.getRequestMethod())) {
                        serveFile(exchange, folder);
                    } else {
                        send(exchange, 405, "text/plain", new byte[0]);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.out.println("VendorServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void serveFile(HttpExchange exchange, Path folder) throws IOException {
        // The leading slash is dropped, so "/malwaredb/updateinfo.json" resolves to
        // FOLDER/malwaredb/updateinfo.json. After normalizing, a path such as "/../x" lands
        // outside the folder and gets 404, as does a folder or a missing file.
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // Only the extension decides the type: ".json" files are sent as JSON and everything else,
        // such as the zips, as bytes.
        String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void uploadFeedback(HttpExchange exchange, Path folder) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        if (action == null || !action.replace("\"", "").endsWith("/UploadFeedback")) {
            sendFault(exchange, "soap:Client", "Unknown SOAPAction " + action);
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for getElementsByTagNameNS in text to match elements
            // by local name in any namespace.
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String input = text(request, "input");
            String filename = text(request, "filename");
            if (input == null || filename == null) {
                sendFault(exchange, "soap:Client", "UploadFeedback needs input and filename");
                return;
            }
            Path feedback = Files.createDirectories(folder.resolve("feedback"));
            // Only the last name segment is kept, so a filename of "a/../b/note.txt" is written as
            // feedback/note.txt. An existing file of that name is overwritten.
            Files.write(feedback.resolve(Paths.get(filename).getFileName().toString()), input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            sendFault(exchange, "soap:Server", e.toString());
            return;
        }
        // The result is the first element inside the response element, which is where
        // SoapSerializationEnvelope.parseBody reads its text, so the client gets "OK".
        String response = SOAP_START + "<UploadFeedbackResponse xmlns=\"http://vendor.example/\">"
                + "<UploadFeedbackResult>OK</UploadFeedbackResult></UploadFeedbackResponse>" + SOAP_END;
        send(exchange, 200, "text/xml; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first element with this local name in any namespace, or null if there is none.
     * getTextContent joins the text of all its descendants.
     */
    private static String text(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static void sendFault(HttpExchange exchange, String code, String message) throws IOException {
        // Only & and < are escaped, which is all that text content between tags requires.
        String fault = SOAP_START + "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>" + SOAP_END;
        // SOAP 1.1 sends a fault with status 500. HttpTransportSE then reads the error stream and
        // parses the fault from it.
        send(exchange, 500, "text/xml; charset=utf-8", fault.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpExchange treats a length of -1 as no body and 0 as chunked, so an empty body is sent
        // as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
