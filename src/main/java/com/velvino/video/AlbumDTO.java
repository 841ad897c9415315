package com.velvino.video;

/**
 * One album of device videos: its bucket name, the uri of its cover video and how many videos it
 * holds.
 */
public class AlbumDTO {
    public String name;
    public String cover;
    public int videoCount;
}
