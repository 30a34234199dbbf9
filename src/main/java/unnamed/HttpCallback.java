package unnamed;

/** Outcome of an app API request handled by ResponseCallback. */
public interface HttpCallback {
    void onSuccess(ApiResponse response);

    void onError(int code, String message);
}
