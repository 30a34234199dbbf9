/*
 * Adapts an OkHttp Callback to an HttpCallback. A transport failure becomes onError(-1, message),
 * and a non-2xx status becomes onError with the HTTP code and message. A 2xx body is parsed as
 * ApiResponse and routed to onSuccess or onError by its own success flag. Each call on the
 * callback is skipped when the wrapped callback is null.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ResponseCallback implements Callback {

    public final HttpCallback callback;

    public ResponseCallback(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, final IOException e) {
        e.printStackTrace();
        Logger.e("ResponseCallback", "Request failed " + e.getMessage());
        if (null != callback) {
            callback.onError(-1, e.getMessage());
        }
    }

    /**
     * 响应回调
     *
     * @param call     请求的call
     * @param response Response response
     */
    @Override
    public final void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            // Set just before the model is handed over, so the catch can tell a parse failure,
            // reported as onError(-1, ...), from an exception thrown by the callback itself.
            boolean delivered = false;
            try {
                // A null body or malformed JSON throws here and is reported as onError(-1,
                // "Request data error ...").
                ApiResponse model = Json.fromJson(response.body().string(), ApiResponse.class);
                Logger.d("ResponseCallback", "Request " + model);
                if (model.isSuccess()) {
                    if (null != callback) {
                        // http 代码和数据均正常
                        delivered = true;
                        callback.onSuccess(model);
                    }
                } else {
                    Logger.e("ResponseCallback", "Request failed " + model.getCode() + "_" + model.getMessage());
                    if (null != callback) {
                        delivered = true;
                        callback.onError(model.getCode(), model.getMessage());
                    }
                }
            } catch (Exception e) {
                // Exceptions thrown by the callback's own onSuccess or onError also land here; they
                // are only logged.
                if (delivered) {
                    Logger.e("ResponseCallback", "Callback failed " + e.getMessage());
                } else if (null != callback) {
                    callback.onError(-1, "Request data error " + e.getMessage());
                }
            }
        } else {
            Logger.e("ResponseCallback", "Request failed " + response.code() + "_" + response.message());
            // The error body is never read, so the response is closed here before the error is
            // reported.
            response.close();
            if (null != callback) {
                callback.onError(response.code(), response.message());
            }
        }
    }
}
