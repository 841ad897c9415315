/*
 * Parses one EXT-X-KEY tag line into its METHOD, IV and URI attributes, resolving the URI against
 * the playlist URL. When the method is NONE all three fields are cleared, so an empty METHOD is
 * how callers such as ExtInf.parse tell that no key applies.
 */
package com.valretro.download.m3u8;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.Map;

import json.M3U8Utils;

/**
 * m3u8 EXT-X-KEY
 *
 * 如果有多个EXT-X-KEY，那么在映射到EXTINF URIs时是顺序的。
 */
public class ExtXKey implements Serializable {
    /**
     * 加密方式
     * <p>
     * 取值：
     * NONE：表示未加密，如果为NONE，则URL和IV属性必须省略。
     * AES-128：表示使用AES-128 CBC加密
     * SAMPLE-AES：表示EXTINF所引用的media segment是以sample为单位使用AES进行加密
     */
    public String METHOD;

    /**
     * 初始化向量，用十六进制表示。用于AES-128的iv必须是16个字节对应的是128bit。
     */
    public String IV;


    /**
     * URI属性的值应该加双引号修饰。
     * 使用示例：
     * <p>
     * #EXT-X-KEY:METHOD=AES-128,URI="https://priv.example.com/key.php?r=52"
     * <p>
     * 应该为一次加密用一个Key。
     * <p>
     * #EXT-X-KEY:METHOD=AES-128,URI="https://priv.example.com/key.php?r=52" #EXT-X-KEY:METHOD=NONE #EXT-X-KEY:METHOD=AES-128,URI="https://priv.example.com/key.php?r=53"
     */
    public String URI;

    public static ExtXKey parse(String baseUrl, String rawKeyLine) {
        ExtXKey key= new ExtXKey();
        Map<String,String> attributes = M3U8Utils.parseAttributes(rawKeyLine);
        key.METHOD = attributes.get("METHOD");
        key.IV = attributes.get("IV");          //可能为null
        key.URI = StringUtils.resolveUrl(baseUrl,attributes.get("URI"));

        // Only the all-lowercase and all-uppercase spellings match; any other METHOD value is kept
        // as given.
        if ("none".equals(key.METHOD) || "NONE".equals(key.METHOD)){
            key.METHOD = null;
            key.URI = null;
            key.IV = null;
        }

        return key;
    }
}
