package com.dravotec.petnfans.util;

import com.dravotec.loginlibrary.utils.UserApi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringUtils {
    public static String encode(String text) {
        return UserApi.urlEncode(text);
    }

    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
