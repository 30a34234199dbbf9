/*
 * Turns OkHttp WebSocket events into AsrClient state through its static accessors. onOpen sets
 * connected, which lets bufferAndSend release buffered audio, and text messages go to
 * handleJsonMessage. Closing or failure of the client's current socket clears running and
 * connected, and a failure also reports an ErrorMsg with code -6.
 */
package unnamed;

import com.selviro.ai.data.ErrorMsg;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AsrSocketListener extends WebSocketListener {

    public final AsrClient client;

    public AsrSocketListener(final AsrClient asrClient) {
        client = asrClient;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Logger.d("ASRModelImplIfApi", "WebSocket onClosed: " + reason);
        // A previous session's socket closing late must not end the session now running.
        if (webSocket == client.webSocket) {
            AsrClient.setRunning(client, false);
            AsrClient.setConnected(client, false);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Logger.d("ASRModelImplIfApi", "WebSocket onClosing: " + reason);
        // Answers the server's close with normal code 1000 to finish the closing handshake, after
        // which onClosed clears the flags.
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Logger.e("ASRModelImplIfApi", "WebSocket failure: " + t.getMessage());
        if (webSocket == client.webSocket) {
            AsrClient.setRunning(client, false);
            AsrClient.setConnected(client, false);
        }
        // Once running is false, bufferAndSend drops any audio still queued for this session.
        AsrClient.dispatchError(client, new ErrorMsg("ASRModelImplIfApi", -6, t.getMessage()));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Logger.d("ASRModelImplIfApi", "WebSocket onMessage: " + text);
        AsrClient.handleMessage(client, text);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Logger.d("ASRModelImplIfApi", "WebSocket onOpen");
        AsrClient.setConnected(client, true);
    }
}
