/*
 * Builds a request token from the app id, terminal id and IMEI number plus a fixed suffix. It
 * hashes the UTF-8 bytes of that string with SHA-256 and returns the digest as lowercase hex.
 */
package com.norbelor.ezygas;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Authentication {

    public String getToken(String app_id, String terminal_id, String imei_no) {

        MessageDigest digest = null;
        String hash = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        StringBuilder validateString = new StringBuilder();
        validateString.append(app_id+"").append(terminal_id).append(imei_no).append("abc");

        digest.reset();
        try {
            digest.update(validateString.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] hashBytes = digest.digest();
        int len = hashBytes.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF turns a signed byte into 0–255, and one-digit results get a
            // leading zero, so byte 0x0A becomes "0a" and the 32-byte digest always gives 64
            // characters.
            String h = Integer.toHexString(hashBytes[i] & 0xFF);
            if (h.length() == 1)
                sb.append("0");
            sb.append(h);
        }

        hash = sb.toString();
        return hash;


    }

}
