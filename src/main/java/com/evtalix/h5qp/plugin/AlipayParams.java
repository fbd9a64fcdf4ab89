/*
 * Builds the order text in two steps: buildOrderParamMap copies every field but sign into a sorted
 * map, and buildOrderParam joins the pairs with & and URL-encodes only the values. Example: {b:"x
 * y", a:1, sign:s} gives a=1&b=x+y.
 */
package com.evtalix.h5qp.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Alipay order text: the order's fields but "sign", as k=v pairs with URL-encoded values.
 */
public class AlipayParams {
    public static Map<String, String> buildOrderParamMap(JSONObject order) {
        // TreeMap keeps keys in natural String order, so the output order does not depend on the
        // JSON's.
        Map<String, String> params = new TreeMap<>();
        for (String key : order.keySet()) {
            if (!key.equals("sign")) {
                // getString turns numbers into text, so 1 becomes "1".
                params.put(key, order.getString(key));
            }
        }
        return params;
    }

    public static String buildOrderParam(Map<String, String> params) {
        StringBuilder order = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                // No & goes before the first pair; keys are appended as they are.
                order.append(order.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always present on the JVM, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        return order.toString();
    }
}
