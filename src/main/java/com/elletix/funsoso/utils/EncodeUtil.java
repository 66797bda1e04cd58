/*
 * Percent-encodes, as UTF-8, only the characters above code 255 in a string and leaves the rest,
 * including reserved URL characters, unchanged. A first pass collects each distinct character
 * once; a second pass replaces every occurrence.
 */
package com.elletix.funsoso.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * encode 标准URL
 */
public class EncodeUtil {

    /**
     * 将URL中超出0~255范围的字符进行UTF-8编码
     */
    public static String encodeUrl(String originData) {
        char[] chars = originData.toCharArray();
        // The map removes duplicates: for "中中a" it holds one entry, "中" to "%E4%B8%AD".
        Map<String, String> transferMap = new HashMap<>();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (ch > 255) {
                // A character beyond the basic plane is a surrogate pair, encoded as one.
                String symbol = Character.isHighSurrogate(ch) && i + 1 < chars.length ? "" + ch + chars[++i] : "" + ch;
                try {
                    transferMap.put(symbol, URLEncoder.encode(symbol, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // Encoded values contain only '%' and hex digits, all at or below 255, so no replacement
        // brings back a key.
        for (Map.Entry<String, String> kv : transferMap.entrySet()) {
            originData = originData.replace(kv.getKey(), kv.getValue());
        }
        return originData;
    }

}
