/*
 * Connects the bound recording service to a model. On connection it stores the service and the
 * bound flag on the model, sets the recording notification texts, installs a RecordCallback that
 * feeds audio back, and starts recording if a session is already running. On disconnection it
 * clears both fields.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selviro.ai.R;
import com.selviro.ai.service.AudioRecordService;

class RecordConnection implements ServiceConnection {
    final RtasrApiModelImpl model;

    public RecordConnection(RtasrApiModelImpl model) {
        this.model = model;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast relies on this connection being bound only to AudioRecordService.
        AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
        model.audioService = binder.getService();
        model.bound = true;
        model.audioService.setNotificationContent(
                model.context.getString(R.string.ysai_recording),
                model.context.getString(R.string.ysai_recording_recognition),
                null);
        model.audioService.setRecordStateListener(new RecordStateCallback(this));
        // 如果识别已经开始，通知服务可以开始录音
        if (model.running) {
            model.audioService.startRecording();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        model.bound = false;
        model.audioService = null;
    }
}
