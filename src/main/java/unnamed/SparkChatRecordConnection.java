/*
 * Connects the model to the recording service: once bound, it stores the service, marks it bound,
 * attaches a RecordEventListener and opens the socket 500 ms later; disconnection only clears the
 * bound flag.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selviro.ai.service.AiCallRecordService;

/**
 * 录音服务连接
 */
public class SparkChatRecordConnection implements ServiceConnection {
    final SparkChatCallModel owner;
    public SparkChatRecordConnection(final SparkChatCallModel owner) {
        this.owner = owner;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects the service's own local binder, so it holds only for an in-process
        // service.
        AiCallRecordService.ServiceBinder binder = (AiCallRecordService.ServiceBinder) service;
        owner.setRecordService(binder.getService());
        owner.setRecordBound(true);

        owner.getRecordService().setRecordListener(new RecordEventListener(this));

        // 录音服务绑定后再连接语音大模型
        MainThreadHandler.getInstance().postDelayed(owner::openSocket, 500);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.setRecordBound(false);
    }
}
