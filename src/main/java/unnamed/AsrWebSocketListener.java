/*
 * Receives the OkHttp WebSocket events for one recognition connection and passes them into the
 * model through its static accessors. Opening marks the socket open, which lets buffered audio
 * start flowing. Each text message goes to the model's JSON parser. On failure or close, both the
 * recognition and socket flags are cleared. While the model is still listening, a new recognition
 * start is then scheduled on the main thread: 1000 ms after a failure and 500 ms after a normal
 * close.
 */
package unnamed;

import com.selviro.ai.data.ErrorMsg;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * ASR WebSocket 回调。
 */
public class AsrWebSocketListener extends WebSocketListener {
    private final VoiceAssistantModelImpl2 model;

    public AsrWebSocketListener(final VoiceAssistantModelImpl2 model) {
        this.model = model;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        VoiceAssistantModelImpl2.setSocketOpen(model, true);
        Logger.i("VoiceAssistantModelImplIfApi", "WS 已连接, ASR 就绪");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        VoiceAssistantModelImpl2.dispatchAsrMessage(model, text);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        VoiceAssistantModelImpl2.setAsrActive(model, false);
        VoiceAssistantModelImpl2.setSocketOpen(model, false);
        Logger.e("VoiceAssistantModelImplIfApi", "WS 断开(failure): " + t.getMessage());
        // Failures reach the error listener with code -6 and the throwable's message; normal
        // closes are only logged.
        VoiceAssistantModelImpl2.dispatchError(model,
                new ErrorMsg("VoiceAssistantModelImplIfApi", -6, t.getMessage()));
        if (VoiceAssistantModelImpl2.isListening(model)) {
            MainThreadHandler.getInstance().postDelayed(() -> VoiceAssistantModelImpl2.restartAsr(model), 1000);
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        VoiceAssistantModelImpl2.setAsrActive(model, false);
        VoiceAssistantModelImpl2.setSocketOpen(model, false);
        Logger.i("VoiceAssistantModelImplIfApi", "WS 关闭 code=" + code + " reason=" + reason + " → 500ms后重连");
        if (VoiceAssistantModelImpl2.isListening(model)) {
            MainThreadHandler.getInstance().postDelayed(() -> VoiceAssistantModelImpl2.restartAsr(model), 500);
        }
    }
}
