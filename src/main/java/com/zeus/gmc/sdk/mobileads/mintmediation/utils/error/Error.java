/*
 * Holds a fixed code, message and type and renders them either as JSON or as a readable string.
 * toJSON goes through the static toJsonObject, which callers can also use without building an
 * Error.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK error: its code, message and type (-1 when it has none).
 */
public class Error {
    private final int code;
    private final String message;
    private final int type;

    public Error(int code, String message, int type) {
        this.code = code;
        this.message = message;
        this.type = type;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getErrorType() {
        return type;
    }

    public String toJSON() {
        JSONObject json = toJsonObject(code, message, type);
        // toJsonObject returns null only after a JSONException; this turns that case into an empty
        // string, so toJSON never returns null.
        return json == null ? "" : json.toString();
    }

    /**
     * {"code": code, "msg": message, "type": type}; a null message is left out.
     */
    public static JSONObject toJsonObject(int code, String message, int type) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            if (message != null) {
                json.put("msg", message);
            }
            json.put("type", type);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // A null message prints as the text null here, unlike the JSON form, which leaves the msg
        // key out.
        return "Error{code=" + code + ", message=" + message + ", type=" + type + "}";
    }
}
