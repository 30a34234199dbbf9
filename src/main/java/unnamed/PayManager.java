package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands payment results to the screen that started the payment. WXPayEntryActivity reports WeChat
 * Pay results here (type 100, code = the SDK's errCode, 0 meaning paid); a payment is only paid when
 * such a result with code 0 arrives, so without WeChat a purchase stays unpaid.
 */
public class PayManager {

    public static final String TAG = "PayManager";

    /** PayCallback type of a WeChat Pay result. */
    public static final int TYPE_WECHAT = 100;
    /** Code of a successful payment (BaseResp.ErrCode.ERR_OK). */
    public static final int CODE_SUCCESS = 0;

    /**
     * One payment result: its code, message and the payment channel (type).
     */
    public interface PayCallback<T> {
        int getCode();

        T getMsg();

        int getType();
    }

    /**
     * Told of every payment result.
     */
    public interface PayListener {
        void onPayResult(PayCallback<?> result);
    }

    private final CopyOnWriteArrayList<PayListener> listeners = new CopyOnWriteArrayList<>();

    public static final class InstanceHolder {
        public static final PayManager INSTANCE = new PayManager();
    }

    public static PayManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addPayListener(PayListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePayListener(PayListener listener) {
        listeners.remove(listener);
    }

    public void notifyResult(PayCallback<?> result) {
        if (result == null) {
            return;
        }
        Logger.d(TAG, "notifyResult type=" + result.getType() + " code=" + result.getCode() + " msg=" + result.getMsg());
        for (PayListener listener : listeners) {
            listener.onPayResult(result);
        }
    }
}
