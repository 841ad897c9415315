/*
 * A plain serializable holder for one video's metadata, kept in public mutable fields with no
 * methods or validation.
 */
package com.velvino.video;

import java.io.Serializable;

public class VideoDTO implements Serializable {
    public long id;
    public String name;
    public String uri;
    public String addDate;
    public String size;
    public String duration;
    public String mimeType;
    public String resolution;
    public String album;
    public String albumValue;
    /**
     * Numeric dimensions, stored apart from the string-valued resolution field above.
     */
    public int width;
    public int height;
}
