// Stands in for a DLNA media server on the home network: SSDP answer, device description and ContentDirectory Browse over stubs/media, on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public final class Dlna {
    public static final String FRIENDLY_NAME = "Stand-in Media Server";
    static final String DEVICE = "urn:schemas-upnp-org:device:MediaServer:1";
    static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    static final String UDN = "uuid:" + UUID.nameUUIDFromBytes(FRIENDLY_NAME.getBytes(StandardCharsets.UTF_8));
    private static final Map<String, String> TYPES = Map.of("mkv", "video/x-matroska", "mp4", "video/mp4", "avi", "video/x-msvideo",
            "txt", "text/plain");
    static final int PORT = 8200;
    private static Path root;

    private Dlna() {}

    /** The LOCATION the SSDP answer carries: the device description. */
    public static String location() { return "http://127.0.0.1:" + PORT + "/rootDesc.xml"; }

    /**
     * True when every network interface that is up is a loopback one, i.e. this runs in a network namespace of
     * its own: only then is the SSDP group routed through lo, so the app's M-SEARCH reaches the answer and
     * nothing sent to 239.255.255.250 can leave the machine.
     */
    public static boolean isolated() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback()) return false;
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Starts the server in its own JVM unless something already listens on 127.0.0.1:PORT: HTTP always, the
     * SSDP answer (UDP 1900, group 239.255.255.250 joined on lo) only when isolated().
     */
    public static void ensureDlna() {
        StandIns.launch(Dlna.class, PORT, "dlna.log");
    }

    public static void main(String[] args) throws Exception {
        root = StandIns.stub("media").toAbsolutePath();
        // The SSDP socket is ready before HTTP listens, so a launcher that sees the port may search at once.
        if (isolated()) ssdp();
        else System.out.println("dlna: not in a network namespace of its own, no SSDP answer");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", Dlna::serve);
        server.start();
        StandIns.exitWithParent();
        System.out.println("dlna: " + location() + " over " + root);
    }

    // ---- SSDP ----

    /** Routes the SSDP group through lo (this namespace only), joins it there and answers each M-SEARCH. */
    private static void ssdp() throws IOException, InterruptedException {
        String route = "ip route replace 239.0.0.0/8 dev lo src 127.0.0.1";
        if (new ProcessBuilder(route.split(" ")).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("failed: " + route + " (needs root in the namespace)");
        // The server only answers searches; a UPnP device also multicasts NOTIFY ssdp:alive and
        // ssdp:byebye announcements, which this stub never sends.
        MulticastSocket socket = new MulticastSocket(1900);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), NetworkInterface.getByName("lo"));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (true) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    System.out.println("dlna: SSDP packet from " + in.getSocketAddress());
                    for (String answer : answers(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8))) {
                        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** The unicast answer to an M-SEARCH for the ContentDirectory service, the one search target the app sends. */
    static List<String> answers(String request) {
        String[] lines = request.split("\r?\n");
        if (!lines[0].startsWith("M-SEARCH * ") || !"\"ssdp:discover\"".equals(header(lines, "MAN"))
                || !CONTENT_DIRECTORY.equals(header(lines, "ST"))) return List.of();
        return List.of("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                + "\r\nSERVER: Linux UPnP/1.0 StandIn/1.0\r\nST: " + CONTENT_DIRECTORY
                + "\r\nUSN: " + UDN + "::" + CONTENT_DIRECTORY + "\r\n\r\n");
    }

    private static String header(String[] lines, String name) {
        for (String l : lines) {
            int colon = l.indexOf(':');
            if (colon > 0 && l.substring(0, colon).trim().equalsIgnoreCase(name)) return l.substring(colon + 1).trim();
        }
        return null;
    }

    // ---- HTTP ----

    private static void serve(HttpExchange he) throws IOException {
        String path = he.getRequestURI().getPath();
        String method = he.getRequestMethod();
        int status = 200;
        String type = "text/xml; charset=\"utf-8\"";
        byte[] body;
        try {
            byte[] request;
            try (InputStream in = he.getRequestBody()) { request = in.readAllBytes(); }
            if (path.equals("/rootDesc.xml") && method.equals("GET")) {
                body = description().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/ctl/") && method.equals("POST")) {
                String action = String.valueOf(he.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
                if (path.equals("/ctl/ContentDir") && action.equals(CONTENT_DIRECTORY + "#Browse")) {
                    // Item URLs name the address the request came to, as a server on a LAN names its own; a
                    // player would fetch them, the app only lists them, so they are not served here.
                    body = browse(request, he.getLocalAddress().getAddress().getHostAddress());
                } else {
                    // Every action other than ContentDirectory Browse gets UPnP error 401 here.
                    // That includes the ConnectionManager actions, such as GetProtocolInfo, which
                    // a UPnP MediaServer supports.
                    throw new UpnpError(401, "Invalid Action");
                }
            } else {
                status = 404;
                type = "text/plain";
                body = ("no " + method + " " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (UpnpError e) {
            status = 500;
            body = fault(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = fault(720, "Cannot process the request");
        }
        he.getResponseHeaders().set("Content-Type", type);
        he.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = he.getResponseBody()) { out.write(body); }
        System.out.println("dlna: " + method + " " + path + " -> " + status);
    }

    /**
     * Each service entry carries only its type, id and controlURL. A UPnP device description also
     * gives every service an SCPDURL and an eventSubURL, which this stub leaves out, so a client
     * finds no service description to fetch and no event URL to subscribe to.
     */
    private static String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + DEVICE + "</deviceType><friendlyName>" + FRIENDLY_NAME + "</friendlyName>"
                + "<manufacturer>standin</manufacturer><modelName>standin</modelName><UDN>" + UDN + "</UDN><serviceList>"
                + "<service><serviceType>" + CONNECTION_MANAGER + "</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>"
                + "<controlURL>/ctl/ConnectionMgr</controlURL></service>"
                + "<service><serviceType>" + CONTENT_DIRECTORY + "</serviceType><serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                + "<controlURL>/ctl/ContentDir</controlURL></service>"
                + "</serviceList></device></root>\n";
    }

    /** Browse(ObjectID, BrowseFlag=BrowseDirectChildren, StartingIndex, RequestedCount): containers, then items, by name. */
    private static byte[] browse(byte[] request, String host) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        String id = arg(doc, "ObjectID");
        // Only BrowseDirectChildren is handled; BrowseMetadata, which ContentDirectory also
        // defines, gets error 720 here.
        if (!"BrowseDirectChildren".equals(arg(doc, "BrowseFlag"))) throw new UpnpError(720, "Cannot process the request");
        Path dir = id.equals("0") ? root : resolve(id);
        if (dir == null || !Files.isDirectory(dir)) throw new UpnpError(701, "No such object");
        File[] listed = dir.toFile().listFiles();
        List<File> children = new ArrayList<>(Arrays.asList(listed == null ? new File[0] : listed));
        children.removeIf(File::isHidden);
        children.sort(Comparator.comparing((File c) -> !c.isDirectory()).thenComparing(File::getName));
        // The Filter and SortCriteria arguments are ignored. Results always come folders first,
        // then by file name, and every res element is returned whatever the filter asks for.
        int start = Integer.parseInt(arg(doc, "StartingIndex"));
        int count = Integer.parseInt(arg(doc, "RequestedCount"));
        List<File> page = children.subList(Math.min(start, children.size()),
                count == 0 ? children.size() : Math.min(children.size(), start + count));
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (File c : page) {
            String childId = root.relativize(c.toPath()).toString().replace(File.separatorChar, '/');
            String head = " id=\"" + xml(childId) + "\" parentID=\"" + xml(id) + "\" restricted=\"1\"";
            if (c.isDirectory()) {
                String[] inside = c.list();
                didl.append("<container").append(head).append(" childCount=\"").append(inside == null ? 0 : inside.length).append("\">")
                        .append("<dc:title>").append(xml(c.getName())).append("</dc:title>")
                        .append("<upnp:class>object.container.storageFolder</upnp:class></container>");
            } else {
                String mime = TYPES.getOrDefault(extension(c.toPath()), "application/octet-stream");
                String name = c.getName();
                String url = new URI("http", null, host, PORT, "/media/" + childId, null, null).toASCIIString();
                didl.append("<item").append(head).append(">")
                        .append("<dc:title>").append(xml(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name)).append("</dc:title>")
                        .append("<upnp:class>").append(mime.startsWith("video/") ? "object.item.videoItem" : "object.item").append("</upnp:class>")
                        .append("<res protocolInfo=\"http-get:*:").append(mime).append(":*\" size=\"").append(c.length()).append("\">")
                        .append(xml(url)).append("</res></item>");
            }
        }
        didl.append("</DIDL-Lite>");
        // UpdateID is fixed at 1, whereas a ContentDirectory server changes it when the content
        // changes.
        return envelope("<u:BrowseResponse xmlns:u=\"" + CONTENT_DIRECTORY + "\"><Result>" + xml(didl.toString()) + "</Result>"
                + "<NumberReturned>" + page.size() + "</NumberReturned><TotalMatches>" + children.size() + "</TotalMatches>"
                + "<UpdateID>1</UpdateID></u:BrowseResponse>");
    }

    /** An argument of the action: an unqualified element of the SOAP body. */
    private static String arg(Document doc, String name) {
        return doc.getElementsByTagName(name).getLength() > 0 ? doc.getElementsByTagName(name).item(0).getTextContent().trim() : "";
    }

    /** The file or folder an ObjectID (path below stubs/media) names, or null outside it. */
    private static Path resolve(String id) {
        Path p = root.resolve(id).normalize();
        return p.startsWith(root) && !p.equals(root) && Files.exists(p) ? p : null;
    }

    private static String extension(Path p) {
        String n = p.getFileName().toString();
        return n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** A UPnP error, answered as a SOAP fault with status 500. */
    private static final class UpnpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        UpnpError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static byte[] fault(int code, String text) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + text + "</errorDescription></UPnPError></detail></s:Fault>");
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
