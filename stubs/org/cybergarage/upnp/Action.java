// Stand-in for CyberLink UPnP (org.cybergarage.upnp), which no registry serves: only the members dlna/DlnaCaster calls.
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A SOAP control action: its input arguments are sent in the order the service description gives. */
public class Action {
    private final Service service;
    private final String name;
    private final List<String> arguments;
    private final Map<String, String> values = new HashMap<>();
    private UPnPStatus status = new UPnPStatus(0, "");

    Action(Service service, String name, List<String> arguments) {
        this.service = service;
        this.name = name;
        this.arguments = arguments;
    }

    public void setArgumentValue(String argument, String value) {
        values.put(argument, value);
    }

    public void setArgumentValue(String argument, int value) {
        setArgumentValue(argument, Integer.toString(value));
    }

    public UPnPStatus getStatus() {
        return status;
    }

    /** Posts the action to the service's control URL; true when the device answers 200. */
    public boolean postControlAction() {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + name + " xmlns:u=\"" + service.serviceType + "\">");
        for (String argument : arguments) {
            String value = values.get(argument);
            body.append('<').append(argument).append('>').append(value == null ? "" : escape(value))
                    .append("</").append(argument).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection connection = (HttpURLConnection) service.controlUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + service.serviceType + "#" + name + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A 200 reply's body is not read, so no output arguments come back from it, unlike
            // CyberLink, which copies the response's out arguments into the action.
            if (code == HttpURLConnection.HTTP_OK) {
                status = new UPnPStatus(code, "OK");
                return true;
            }
            String reply = read(connection.getErrorStream());
            String description = between(reply, "errorDescription");
            status = new UPnPStatus(code, description != null ? description : connection.getResponseMessage());
        } catch (Exception e) {
            status = new UPnPStatus(-1, String.valueOf(e.getMessage()));
        }
        return false;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String between(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">");
        return start < 0 || end < start ? null : xml.substring(start + tag.length() + 2, end);
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
