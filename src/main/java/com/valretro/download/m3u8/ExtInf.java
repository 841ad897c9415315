/*
 * Holds one media segment of an HLS playlist. parse takes the lines that describe that segment,
 * together with the key and map tags in effect, and fills in the absolute URL, the duration and an
 * optional byte range; the getters split a range written as length@offset and derive a file name
 * from URL and range.
 */
package com.valretro.download.m3u8;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.List;

import annotation.JsonFieldAnnotation;

/**
 * 包含视频的数据的URI和文件持续时间
 */
public class ExtInf implements Serializable {
    // #EXTINF:xxx
    public double duration;//持续时间，表示ts文件的时长

    public String byteRange;//描述Byte Range的信息。

    //URI。可以是ts文件，也可以是M3U文件
    public String url;

    public ExtXKey extXKey;
    public ExtXMap extXMap;

    public static ExtInf parse(String baseUrl,List<String> lines,ExtXKey extXKey,ExtXMap extXMap){
        ExtInf extInf=new ExtInf();
        // A key whose METHOD is empty, including one that ExtXKey.parse cleared for NONE, is not
        // attached.
        if (extXKey != null && !StringUtils.isEmpty(extXKey.METHOD)){
            extInf.extXKey=extXKey;
        }

        if (extXMap != null){
            extInf.extXMap=extXMap;
        }

        for (String line:lines){
            // Any line without a leading # is the URI; if there are several, the last one wins.
            if (!line.startsWith("#")){//url
                extInf.url=StringUtils.resolveUrl(baseUrl,line);
            }else{
                if (line.startsWith("#EXTINF")){
                    try {
                        // #EXTINF:9.009,title gives 9.009; a malformed value leaves duration at 0.
                        extInf.duration=Double.parseDouble(line.split(":")[1].split(",")[0]);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if (line.startsWith("#EXT-X-BYTERANGE")){
                    extInf.byteRange=line.split(":")[1].trim();
                }
            }
        }

        return extInf;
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

        String[] arr=byteRange.split("@");

        if (arr.length < 2){
            return 0;
        }

        return Long.parseLong(arr[1]);
    }

    @JsonFieldAnnotation(serialize = false)
    public String getFileName(){
        // With url U and range 1024@2048 the hash input is U@2048-1024, so different ranges of one
        // file get different names.
        return StringUtils.md5(url + "@"+getByteRangeOffset()+"-"+getByteRangeLength()) + ".ts";
    }
}
