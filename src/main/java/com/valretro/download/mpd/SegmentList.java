/*
 * Parses a DASH SegmentList element into its optional Initialization and its SegmentURL entries,
 * each parsed against the baseURL the caller passes in.
 */
package com.valretro.download.mpd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class SegmentList implements Serializable {
    public Initialization initialization;
    public List<SegmentURL> segmentURLList = new LinkedList<>();

    public static SegmentList parse(String baseURL, Element element) {
        SegmentList segmentList = new SegmentList();
        Element initializationElement = element.element("Initialization");
        // Without an Initialization child the field stays null.
        if (initializationElement != null) {
            segmentList.initialization = Initialization.parse(baseURL, initializationElement);
        }
        // Only direct SegmentURL children are read, in document order; with none the list stays
        // empty.
        for (Element segmentURLElement : element.elements("SegmentURL")) {
            segmentList.segmentURLList.add(SegmentURL.parse(baseURL, segmentURLElement));
        }
        return segmentList;
    }
}
