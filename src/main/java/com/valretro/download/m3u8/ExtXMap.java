/*
 * Parses an EXT-X-MAP tag line into the initialization section's URI, resolved against the
 * playlist URL, and its optional BYTERANGE, with getters that read the range and name the local
 * file the same way ExtInf does.
 */
package com.valretro.download.m3u8;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.Map;

import annotation.JsonFieldAnnotation;

import json.M3U8Utils;

/**
 * #EXT-X-MAP:URI="https://domain/path/BipbupBunny-1-30S.ts",BYTERANGE="782@0"
 */
public class ExtXMap implements Serializable {
    /**
     * 表示地址，标签属性
     */
    public String URI;

    public String byteRange;

    public static ExtXMap parse(String baseUrl, String line){
        ExtXMap map=new ExtXMap();
        Map<String,String> attributes = M3U8Utils.parseAttributes(line);
        map.URI= StringUtils.resolveUrl(baseUrl,attributes.get("URI"));
        map.byteRange = attributes.get("BYTERANGE");
        return map;
    }

    @JsonFieldAnnotation(serialize = false)
    public long getByteRangeLength(){
        if (StringUtils.isEmpty(byteRange)){
            return 0;
        }

        return Long.parseLong(byteRange.split("@")[0]);
    }

    @JsonFieldAnnotation(serialize = false)
    public long getByteRangeOffset(){
        if (StringUtils.isEmpty(byteRange)){
            return 0;
        }

        // For BYTERANGE 782@0 the length is 782 and the offset 0; a range without @ has offset 0.
        String[] arr=byteRange.split("@");
        if (arr.length < 2){
            return 0;
        }

        return Long.parseLong(arr[1]);
    }

    @JsonFieldAnnotation(serialize = false)
    public String getFileName(){
        // The hash input is URI@offset-length, for example URI@0-782, so a map and a segment with
        // the same URL and range get the same name.
        return StringUtils.md5(URI + "@"+getByteRangeOffset()+"-"+getByteRangeLength()) + ".ts";
    }
}
