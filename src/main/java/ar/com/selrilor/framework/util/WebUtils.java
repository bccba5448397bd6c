/*
 * Unquotes word-character JSON keys, so "a": 1 becomes a: 1.
 */
package ar.com.selrilor.framework.util;

public class WebUtils {

    public static String jsonToJavascript(String json) {
        return json.replaceAll("\"(\\w+)\"\\s*:", "$1:");
    }
}
