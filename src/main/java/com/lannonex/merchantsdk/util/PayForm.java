/*
 * Builds an HTML page whose body submits a hidden-field form to the sale URL on load. Each TreeMap
 * entry becomes a field in key order, followed by secureHash computed from the same map with the
 * secure token.
 */
package com.lannonex.merchantsdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.lannonex.merchantsdk.APISettings;
import com.lannonex.merchantsdk.Utility;

import java.util.Map;
import java.util.TreeMap;

/**
 * A page that posts the signed payment fields to the gateway's sale form as soon as it loads.
 */
public class PayForm {

    public static String getPayFormHtml(Context context, String secureToken, TreeMap<String, String> params) {
        StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
                .append(APISettings.getApiSettings().getFormActionUrl()).append("\">");
        for (Map.Entry<String, String> field : params.entrySet()) {
            html.append(input(field.getKey(), field.getValue()));
        }
        // Appended after the loop, so the hash input never includes secureHash itself.
        html.append(input("secureHash", Utility.prepareSecureHash(secureToken, params)));
        return html.append("</form></body></html>").toString();
    }

    /**
     * Both name and value are HTML-escaped; a null value is sent as an empty field.
     */
    private static String input(String name, String value) {
        return "<input type=\"hidden\" name=\"" + TextUtils.htmlEncode(name) + "\" value=\""
                + TextUtils.htmlEncode(value == null ? "" : value) + "\"/>";
    }
}
