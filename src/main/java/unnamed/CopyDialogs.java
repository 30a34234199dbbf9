/*
 * Holds a builder that preconfigures BaseDialog.Builder with the copy_dialog layout, bottom
 * animation and bottom gravity; any further setup uses the inherited builder calls.
 */
package unnamed;

import android.content.Context;

import com.selviro.ai.R;
import android.view.Gravity;

public final class CopyDialogs {

    public static final class CopyDialogBuilder extends BaseDialog.Builder<CopyDialogBuilder> {

        public CopyDialogBuilder(Context context) {
            // 调用 super 实现
            super(context);
            // 设置布局
            setContentView(R.layout.copy_dialog);
            // 设置动画
            setAnimStyle(AnimAction.ANIM_BOTTOM);
            // 设置重心位置
            setGravity(Gravity.BOTTOM);
        }

    }
}
