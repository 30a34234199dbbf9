/*
 * Links the model to the recording service. On connect it stores the service, marks it bound and
 * attaches a recorder callback. Then, 500 ms later on the main thread, it starts recognition,
 * which starts recording once the socket request is made. Disconnect only clears the bound flag
 * and leaves the stored service reference in place.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selviro.ai.service.AiCallRecordService;

/**
 * 录音 Service 连接回调。
 */
public class RecordServiceConnection implements ServiceConnection {
    public final VoiceAssistantModelImpl2 model;

    public RecordServiceConnection(final VoiceAssistantModelImpl2 model) {
        this.model = model;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        VoiceAssistantModelImpl2.setRecordService(model, ((AiCallRecordService.ServiceBinder) service).getService());
        VoiceAssistantModelImpl2.setServiceBound(model, true);
        VoiceAssistantModelImpl2.getRecordService(model).setListener(new RecordCallback(this));
        MainThreadHandler.getInstance().postDelayed(() -> VoiceAssistantModelImpl2.restartAsr(model), 500);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        VoiceAssistantModelImpl2.setServiceBound(model, false);
    }
}
