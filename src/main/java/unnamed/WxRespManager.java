package unnamed;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands WeChat responses (login, share) that arrive in WXEntryActivity to whoever started the
 * request. onRespReceived marks that WeChat answered, so a screen waiting for the answer can stop
 * waiting even before the answer is read; handleResp passes the answer to every listener.
 */
public class WxRespManager {

    public static final String TAG = "WxRespManager";

    /**
     * Told when WeChat answers a request this module made.
     */
    public interface RespListener {
        void onResp(BaseResp resp);
    }

    private final CopyOnWriteArrayList<RespListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean respReceived;

    public static final class InstanceHolder {
        public static final WxRespManager INSTANCE = new WxRespManager();
    }

    public static WxRespManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(RespListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RespListener listener) {
        listeners.remove(listener);
    }

    public void onRespReceived() {
        respReceived = true;
    }

    /**
     * True once WeChat has answered.
     */
    public boolean isRespReceived() {
        return respReceived;
    }

    public void handleResp(BaseResp resp) {
        if (resp == null) {
            return;
        }
        Logger.d(TAG, "handleResp type=" + resp.getType() + " errCode=" + resp.errCode);
        for (RespListener listener : listeners) {
            listener.onResp(resp);
        }
    }
}
