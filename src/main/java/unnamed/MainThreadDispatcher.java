/*
 * Recycles Glide resources either inline or by posting them to a Handler on the main looper, whose
 * callback recycles them later.
 */
package unnamed;

import com.bumptech.glide.load.engine.Resource;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MainThreadDispatcher {
   public final Handler handler = new Handler(Looper.getMainLooper(), new MainThreadDispatcher.MainThreadCallback());
   public boolean running;

   public synchronized void dispatch(Resource<?> job, boolean async) {
      // A recycle that calls back into dispatch finds running already true, so the nested job is
      // posted instead of run inline.
      if (!this.running && !async) {
         this.running = true;
         job.recycle();
         this.running = false;
      } else {
         this.handler.obtainMessage(1, job).sendToTarget();
      }
   }

   public static final class MainThreadCallback implements Handler.Callback {
      public static final int WHAT_RUN = 1;

      @Override
      public boolean handleMessage(Message msg) {
         // Only what 1, as sent by dispatch, is handled here; returning false lets the Handler
         // process other messages itself.
         if (msg.what == 1) {
            Resource<?> job = (Resource)msg.obj;
            job.recycle();
            return true;
         } else {
            return false;
         }
      }
   }
}
