// Stand-in for CyberLink UPnP (org.cybergarage.upnp), which no registry serves: only the members dlna/DlnaCaster calls.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);
}
