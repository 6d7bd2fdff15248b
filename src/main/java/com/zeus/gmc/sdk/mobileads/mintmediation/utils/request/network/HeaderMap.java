/*
 * Stores HTTP headers as names mapped to ordered lists of values. Helpers read the first value,
 * merge maps, flatten a map to one string per name and pull a named parameter out of a header
 * value. Names are TreeMap keys, so they come back sorted and match exactly, case included. Every
 * method that adds goes through add, so empty names or values are silently dropped everywhere.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

public class HeaderMap {

    public static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
    private final Map<String, List<String>> values = new TreeMap<>();

    /**
     * Appends, so repeated calls for one name keep every value in call order.
     */
    public void add(String name, String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            // if we didn't give a valid header pair,don't add
            return;
        }
        if (!values.containsKey(name)) {
            values.put(name, new ArrayList<>(1));
        }
        values.get(name).add(value);
    }

    /**
     * Replaces all values of the name with this one; an empty value returns early and leaves the
     * existing values untouched.
     */
    public void set(String name, String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            // if we didn't give a valid header pair,don't add
            return;
        }
        values.remove(name);
        add(name, value);
    }

    public List<String> removeValues(String name) {
        return values.remove(name);
    }

    /**
     * Returns the stored list itself, or null for an unknown name; changing the list changes the
     * map.
     */
    public List<String> getValues(String name) {
        return values.get(name);
    }

    /**
     * Live view backed by the map, in sorted order.
     */
    public Set<String> names() {
        return values.keySet();
    }

    public String getContentEncoding() {
        return getFirst("Content-Encoding");
    }

    public String getContentType() {
        return getFirst("Content-Type");
    }

    public String getFirst(String name) {
        List<String> values = this.values.get(name);
        // Null both for an unknown name and for an empty list.
        return values != null && values.size() > 0 ? values.get(0) : null;
    }

    /**
     * The list must not be null; empty entries in it are dropped by add.
     */
    public void addAll(String field, List<String> values) {
        if (!TextUtils.isEmpty(field) && !values.isEmpty()) {
            for (String value : values) {
                add(field, value);
            }
        }
    }

    public Set<Map.Entry<String, List<String>>> entries() {
        return values.entrySet();
    }

    /**
     * Example: Accept mapped to [a, b] becomes "Accept" mapped to "a; b". Iteration follows the
     * TreeMap's sorted order, which the LinkedHashMap keeps.
     */
    public static Map<String, String> toSingleValueMap(HeaderMap headerMap) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : headerMap.entries()) {
            result.put(entry.getKey(), TextUtils.join("; ", entry.getValue()));
        }
        return result;
    }

    /**
     * Merges instead of replacing: values are appended after any already stored under the same
     * name.
     */
    public void addAll(HeaderMap headerMap) {
        for (Map.Entry<String, List<String>> e : headerMap.values.entrySet()) {
            String key = e.getKey();
            List<String> values = e.getValue();
            for (String value : values) {
                add(key, value);
            }
        }
    }

    public List<String> getValuesList(String name) {
        return values.get(name);
    }

    public void clear() {
        values.clear();
    }

    /**
     * Example: ("text/html; charset=UTF-8", "charset", null) splits on ';', skips "text/html"
     * because it has no '=', and returns "UTF-8". Parameter names compare ignoring case. Tokens
     * starting with '=' are skipped because index must be above 0, and quotes around a value are
     * kept. No match, or an empty argument, gives defValue.
     */
    public static String getParameter(String headerValue, String name, String defValue) {
        if (TextUtils.isEmpty(headerValue) || TextUtils.isEmpty(name)) {
            return defValue;
        }
        StringTokenizer tokenizer = new StringTokenizer(headerValue, ";");
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken().trim();
            final int index = token.indexOf('=');
            if (index > 0 && name.equalsIgnoreCase(token.substring(0, index).trim())) {
                return token.substring(index + 1).trim();
            }
        }
        return defValue;
    }
}
