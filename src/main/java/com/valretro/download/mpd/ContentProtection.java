/*
 * Holds the schemeIdUri and value attributes of a DASH ContentProtection element, copied by parse
 * from the dom4j element, and null when an attribute is missing.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

public class ContentProtection implements Serializable {
    public String schemeIdUri;
    public String value;

    public static ContentProtection parse(Element element) {
        ContentProtection contentProtection = new ContentProtection();
        contentProtection.schemeIdUri = element.attributeValue("schemeIdUri");
        contentProtection.value = element.attributeValue("value");
        return contentProtection;
    }
}
