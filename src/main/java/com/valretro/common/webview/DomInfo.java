package com.valretro.common.webview;

/**
 * What a long press on a page touched.
 */
public class DomInfo {

    /** The href of the link pressed. */
    public String aHref;
}
