package com.draviza.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F' };

    /**
     * Convert the content to md5 content
     * @param content the content to convert
     * @return the md5 content
     */
    public static String md5(String content) {
        byte[] btContent = content.getBytes();
        String result = null;
        try {
            // Create the MessageDigest object
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(btContent);
            byte[] resultByte = algorithm.digest();
            char str[] = new char[resultByte.length * 2];
            int k = 0;
            for (int i = 0; i < resultByte.length; i++) {
                byte byte0 = resultByte[i];
                str[k++] = HEX_CHARS[byte0 >>> 4 & 0xf];
                str[k++] = HEX_CHARS[byte0 & 0xf];
            }
            result = new String(str);
            result = result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
