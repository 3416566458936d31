/*
 * Small JSON helpers for the hand-built JSON text of the bridge. esc escapes text for use inside a
 * JSON string literal, without the quotes, which the callers add. f1, f2 and f3 format a number
 * with a fixed count of decimals and always a '.' as the decimal point, whatever the device
 * locale. getString and getInt read one top-level value from a request body with the platform's
 * org.json parser, and return null when the body is not JSON or the value is missing or of another
 * type.
 */
package app.muse.sensorbridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/** JSON text helpers shared by the HTTP server, the status JSON and the UI. */
public final class Json {
    private Json() {}

    /** Escapes quote, backslash and control characters for use inside a JSON string literal. */
    public static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /** One decimal: 12.34 gives 12.3. */
    public static String f1(double v) { return String.format(Locale.US, "%.1f", v); }

    /** Two decimals: 36 gives 36.00. */
    public static String f2(double v) { return String.format(Locale.US, "%.2f", v); }

    /** Three decimals: 1013.25 gives 1013.250. */
    public static String f3(double v) { return String.format(Locale.US, "%.3f", v); }

    /** String value of a top-level key, or null when the body is not a JSON object or the value is no string. */
    public static String getString(String body, String key) {
        Object v = opt(body, key);
        return v instanceof String ? (String) v : null;
    }

    /** Whole-number value of a top-level key, or null when it is missing or not a number. */
    public static Integer getInt(String body, String key) {
        Object v = opt(body, key);
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    private static Object opt(String body, String key) {
        try {
            return new JSONObject(body).opt(key);
        } catch (JSONException e) {
            return null;
        }
    }
}
