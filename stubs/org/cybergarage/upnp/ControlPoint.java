// Stand-in for CyberLink UPnP (org.cybergarage.upnp), which no registry serves: only the members dlna/DlnaCaster calls.
// The SSDP search goes to the setting "upnp.ssdp.address" (a system property, host:port), so that a
// run or a test points it at a renderer on this machine; the default is the SSDP multicast group.
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/** Searches for root devices over SSDP and reads each one's description from its location. */
public class ControlPoint {
    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> locations = new HashSet<>();
    private DatagramSocket socket;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /** Opens the search socket, listens for answers and sends a first search. */
    public boolean start() {
        // This socket only gets replies to its own searches; it never joins the multicast group,
        // so NOTIFY announcements go unheard, unlike CyberLink, which also listens for them.
        try {
            socket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        DatagramSocket listening = socket;
        Thread receiver = new Thread(() -> receive(listening), "ssdp");
        receiver.setDaemon(true);
        receiver.start();
        search();
        return true;
    }

    public void search() {
        DatagramSocket searching = socket;
        if (searching == null) return;
        String address = System.getProperty("upnp.ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\n"
                + "ST: upnp:rootdevice\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.US_ASCII);
        try {
            searching.send(new DatagramPacket(data, data.length, InetAddress.getByName(address.substring(0, colon)),
                    Integer.parseInt(address.substring(colon + 1))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        return true;
    }

    private void receive(DatagramSocket listening) {
        byte[] buffer = new byte[2048];
        while (!listening.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                listening.receive(packet);
                String location = null;
                for (String line : new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).split("\r\n")) {
                    if (line.regionMatches(true, 0, "LOCATION:", 0, 9)) location = line.substring(9).trim();
                }
                synchronized (locations) {
                    // A location is reported once for the life of this control point, and
                    // deviceRemoved is never called, unlike CyberLink, which reports devices that
                    // say byebye or expire.
                    if (location == null || !locations.add(location)) continue;
                }
                NodeList devices = fetch(new URL(location)).getElementsByTagName("device");
                if (devices.getLength() == 0) continue;
                Device device = new Device(location, (Element) devices.item(0));
                for (DeviceChangeListener listener : listeners) listener.deviceAdded(device);
            } catch (Exception e) {
                if (!listening.isClosed()) e.printStackTrace();
            }
        }
    }

    static Element fetch(URL url) throws Exception {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    static List<Element> children(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) elements.add((Element) nodes.item(i));
        return elements;
    }

    static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
