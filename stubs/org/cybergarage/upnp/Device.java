// Stand-in for CyberLink UPnP (org.cybergarage.upnp), which no registry serves: only the members dlna/DlnaCaster calls.
package org.cybergarage.upnp;

import org.w3c.dom.Element;

import java.net.URL;

/** A root device read from the description document at its location. */
public class Device {
    private final String location;
    private final Element device;

    Device(String location, Element device) {
        this.location = location;
        this.device = device;
    }

    public String getLocation() {
        return location;
    }

    public String getDeviceType() {
        return ControlPoint.text(device, "deviceType");
    }

    public String getFriendlyName() {
        return ControlPoint.text(device, "friendlyName");
    }

    public String getManufacture() {
        return ControlPoint.text(device, "manufacturer");
    }

    /** The service of the given type, its URLs resolved against the location; null if the device has none. */
    public Service getService(String serviceType) {
        for (Element service : ControlPoint.children(device, "service")) {
            if (serviceType.equals(ControlPoint.text(service, "serviceType"))) {
                try {
                    URL base = new URL(location);
                    return new Service(serviceType, new URL(base, ControlPoint.text(service, "controlURL")),
                            new URL(base, ControlPoint.text(service, "SCPDURL")));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
