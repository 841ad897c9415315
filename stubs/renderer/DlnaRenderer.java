// Stand-in for a DLNA media renderer (a device on the LAN), for runs and tests on 127.0.0.1: it answers
// SSDP searches sent to the setting "upnp.ssdp.address" (a system property, host:port), serves its
// device and AVTransport descriptions, and records the control actions it receives. It plays nothing.
package renderer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class DlnaRenderer extends NanoHTTPD {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    /** Names of the control actions received, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    /** The CurrentURI of the last SetAVTransportURI. */
    public volatile String currentUri;
    private final String manufacturer;
    private final String friendlyName;
    private DatagramSocket ssdp;

    public DlnaRenderer(String manufacturer, String friendlyName) {
        super("127.0.0.1", 0);
        this.manufacturer = manufacturer;
        this.friendlyName = friendlyName;
    }

    /** Starts the HTTP side and the SSDP listener at the search address. */
    public void startRenderer() throws IOException {
        start(5000, true);
        String address = System.getProperty("upnp.ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        ssdp = new DatagramSocket(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        Thread thread = new Thread(this::answerSearches, "renderer-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        // Closing sends no ssdp:byebye, so a control point is not told that this renderer has
        // gone, as a UPnP device would tell it.
        super.stop();
        if (ssdp != null) ssdp.close();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                // Any M-SEARCH gets the same reply with ST upnp:rootdevice, whatever target it
                // asked for, whereas a UPnP device answers only searches whose ST it matches.
                if (!new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + getListeningPort() + "/description.xml\r\n"
                        + "ST: upnp:rootdevice\r\nUSN: uuid:stand-in-renderer::upnp:rootdevice\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) e.printStackTrace();
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.equals("/description.xml")) {
            return xml("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>" + manufacturer + "</manufacturer>"
                    + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                    + "<controlURL>/AVTransport/control</controlURL><SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                    + "</service></serviceList></device></root>");
        }
        if (uri.equals("/AVTransport/scpd.xml")) {
            return xml("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
                    + action("SetAVTransportURI", "InstanceID", "CurrentURI", "CurrentURIMetaData")
                    + action("Play", "InstanceID", "Speed") + action("Stop", "InstanceID")
                    + "</actionList></scpd>");
        }
        if (uri.equals("/AVTransport/control") && session.getMethod() == Method.POST) {
            Map<String, String> body = new HashMap<>();
            try {
                session.parseBody(body);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
            String soapAction = String.valueOf(session.getHeaders().get("soapaction")).replace("\"", "");
            String name = soapAction.substring(soapAction.indexOf('#') + 1);
            if (name.equals("SetAVTransportURI")) {
                String envelope = String.valueOf(body.get("postData"));
                currentUri = envelope.substring(envelope.indexOf("<CurrentURI>") + 12, envelope.indexOf("</CurrentURI>"))
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            }
            // Every posted action name is recorded and answered with an empty success, even names
            // its SCPD lacks, where a UPnP device returns error 401 Invalid Action.
            actions.add(name);
            return xml("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + name
                    + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private static String action(String name, String... arguments) {
        StringBuilder xml = new StringBuilder("<action><name>" + name + "</name><argumentList>");
        for (String argument : arguments) {
            xml.append("<argument><name>").append(argument).append("</name><direction>in</direction></argument>");
        }
        return xml.append("</argumentList></action>").toString();
    }

    private static Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"", body);
    }
}
