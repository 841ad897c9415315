// Stand-in for CyberLink UPnP (org.cybergarage.upnp), which no registry serves: only the members dlna/DlnaCaster calls.
package org.cybergarage.upnp;

/** The outcome of the last control action: an HTTP or UPnP error code and its description. */
public class UPnPStatus {
    private final int code;
    private final String description;

    UPnPStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
