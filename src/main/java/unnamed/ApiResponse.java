/*
 * Holds one API reply envelope and exposes its code, message and raw data; isSuccess compares code
 * with 0.
 */
package unnamed;

import com.google.gson.JsonElement;

/** The app API's envelope: {"code": 0, "message": "...", "data": ...}; code 0 is success. */
public class ApiResponse {
    private int code;
    private String message;
    private JsonElement data;

    /**
     * An instance whose code was never set also counts as success, since int fields start at 0.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public JsonElement getData() { return data; }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
