/*
 * Passes OkHttp WebSocket events to the model. Opening the socket sets audioReady so buffered
 * audio starts flowing, text messages go to handleJsonMsg, and a failure or a completed close
 * clears running and audioReady. A failure reports an error with code -6; a close delivers the
 * last finished sentence once more with final states. These run on OkHttp's threads, so the model
 * flags they write are volatile.
 */
package unnamed;

import com.selviro.ai.data.ErrorMsg;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class RtasrSocketListener extends WebSocketListener {
    private final RtasrApiModelImpl model;

    public RtasrSocketListener(RtasrApiModelImpl model) {
        this.model = model;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Logger.d(RtasrApiModelImpl.TAG, "WebSocket onOpen");
        // Only here does audioReady become true; the next sendAudioFrame call flushes what was
        // buffered.
        model.audioReady = true;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        model.handleJsonMsg(text);
    }


    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Logger.e(RtasrApiModelImpl.TAG, "WebSocket failure: " + t.getMessage());
        // The socket reference stays on the model until cancel's delayed task clears it.
        model.running = false;
        model.audioReady = false;
        model.notifyError(new ErrorMsg(RtasrApiModelImpl.TAG, -6, t.getMessage()));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Logger.d(RtasrApiModelImpl.TAG, "WebSocket onClosing: " + reason);
        // Answers the server's close with a normal closure so that onClosed follows.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Logger.d(RtasrApiModelImpl.TAG, "WebSocket onClosed: " + reason);
        model.running = false;
        model.audioReady = false;
        // Delivers the last finished sentence once more after setting its translation state to 0
        // and its data state to 3.
        if (model.lastResult != null) {
            model.lastResult.setTranState(0);
            model.lastResult.setDataState(3);
            model.notifyResult(model.lastResult);
        }
    }
}
