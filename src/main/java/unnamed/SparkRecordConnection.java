/*
 * Bridges the bound recording service to the assistant. On connect it stores the service on the
 * owner, marks it recording, installs a listener for audio and state callbacks, and opens the
 * socket half a second later. On disconnect it clears the recording flag.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selviro.ai.service.AiCallRecordService;

public class SparkRecordConnection implements ServiceConnection {
    public final SparkVoiceAssistant owner;

    public SparkRecordConnection(final SparkVoiceAssistant owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AiCallRecordService.ServiceBinder sb = (AiCallRecordService.ServiceBinder) binder;
        owner.recordService = sb.getService();
        owner.recording = true;
        owner.recordService.setListener(new SparkRecordListener(this));
        MainThreadHandler.getInstance().postDelayed(() -> owner.connect(), 500L);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.recording = false;
    }
}
