/*
 * Data-binding adapters for SeekBar. setSeekBarListeners merges up to four optional callbacks into
 * one OnSeekBarChangeListener, and bindProgress writes a bound value into the view. The
 * class-level InverseBindingMethod lets two-way binding read android:progress back through the
 * view's progress getter, with progressAttrChanged as the change event. Both adapters act only on
 * the view passed in and keep no state of their own.
 */
package unnamed;

import androidx.annotation.RestrictTo;
import androidx.databinding.BindingAdapter;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.InverseBindingMethod;
import androidx.databinding.InverseBindingMethods;

import android.widget.SeekBar;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@InverseBindingMethods(@InverseBindingMethod(attribute = "android:progress", type = SeekBar.class))
public class SeekBarBindingAdapter {
    /**
     * requireAll = false lets a layout set any subset of the four attributes; any attribute left
     * unset arrives as null.
     */
    @BindingAdapter(value = {"android:onStartTrackingTouch","android:onStopTrackingTouch","android:onProgressChanged","android:progressAttrChanged"},requireAll = false)
    public static void setSeekBarListeners(SeekBar view, StartTrackingListener startTracking, StopTrackingListener stopTracking,
                                           ProgressChangedListener progressChanged, InverseBindingListener progressChange){
        // When every callback is null, the listener is removed rather than replaced by one that
        // would do nothing.
        if (startTracking==null&&stopTracking==null&&progressChanged==null&&progressChange==null){
            view.setOnSeekBarChangeListener(null);
        }else {
            // A SeekBar holds a single change listener, so this one replaces any listener set
            // earlier. All four callbacks must therefore come through this adapter.
            view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Null callbacks are skipped individually. progressChange.onChange() runs after
                    // progressChanged on every change, whether or not the user made it.
                    if (progressChanged!=null){
                        progressChanged.onProgressChanged(seekBar,progress,fromUser);
                    }
                    if (progressChange!=null){
                        progressChange.onChange();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (startTracking!=null){
                        startTracking.onStartTrackingTouch(seekBar);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (stopTracking!=null){
                        stopTracking.onStopTrackingTouch(seekBar);
                    }
                }
            });
        }
    }
    @BindingAdapter(value = "android:progress")
    public static void bindProgress(SeekBar view, int progress) {
        final int old = view.getProgress();
        // Equal values are skipped, so no setProgress call is made when two-way binding writes
        // back the value it has just read.
        if (progress != old) {
            view.setProgress(progress);
        }
    }
    /**
     * Each of these interfaces has a single method, so layouts can bind it with a lambda or a
     * method reference.
     */
    public interface ProgressChangedListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
    }
    public interface StartTrackingListener {
        void onStartTrackingTouch(SeekBar seekBar);
    }
    public interface StopTrackingListener {
        void onStopTrackingTouch(SeekBar seekBar);
    }
}
