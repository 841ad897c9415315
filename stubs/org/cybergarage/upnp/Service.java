// Stand-in for CyberLink UPnP (org.cybergarage.upnp), which no registry serves: only the members dlna/DlnaCaster calls.
package org.cybergarage.upnp;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A service of a device; its actions come from the service description (SCPD). */
public class Service {
    final String serviceType;
    final URL controlUrl;
    private final URL scpdUrl;

    Service(String serviceType, URL controlUrl, URL scpdUrl) {
        this.serviceType = serviceType;
        this.controlUrl = controlUrl;
        this.scpdUrl = scpdUrl;
    }

    /** The named action with its input arguments, or null if the service description lacks it. */
    public Action getAction(String name) {
        try {
            Element scpd = ControlPoint.fetch(scpdUrl);
            for (Element action : ControlPoint.children(scpd, "action")) {
                if (!name.equals(ControlPoint.text(action, "name"))) continue;
                List<String> arguments = new ArrayList<>();
                for (Element argument : ControlPoint.children(action, "argument")) {
                    if ("in".equals(ControlPoint.text(argument, "direction"))) {
                        arguments.add(ControlPoint.text(argument, "name"));
                    }
                }
                return new Action(this, name, arguments);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
