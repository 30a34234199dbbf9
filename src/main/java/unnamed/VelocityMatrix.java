/*
 * Holds animated offsets for translation, scale, depth and rotation, set from animations at a
 * given progress and applied one point at a time by transformPoint. The setters store
 * getSlope(progress), so these fields hold slopes, except rotation, which takes getValue. A setter
 * given a null animation leaves its field unchanged.
 */
package unnamed;

import androidx.constraintlayout.core.motion.utils.KeyCycleOscillator;
import androidx.constraintlayout.core.motion.utils.SplineSet;

public class VelocityMatrix {
    public static String NAME = "VelocityMatrix";
    /**
     * scale
     */
    public float scaleX;
    public float scaleY;
    /**
     * translate
     */
    public float translateX;
    public float translateY;

    public float depth;
    public float rotation;

    public void transformPoint(float r, float s, int w, int h, float[] point) {
        //1.处理打点平移
        float x = point[0];
        float y = point[1];

        // Maps r and s from 0..1 to -1..1, so r = 0.75 gives 0.5.
        float xStyle = (r - 0.5f) * 2f;
        float yStyle = (s - 0.5f) * 2f;
        x += translateX;
        y += translateY;

        //2.缩放
        x = x + scaleX * xStyle;
        y = y + scaleY * yStyle;

        //3.旋转
        float theta = (float) Math.toRadians(rotation);
        float k = (float) Math.toRadians(depth);
        // Offset grows with w, h and the style factors. With rotation 0, xStyle 0.5, yStyle 0 and
        // w 100, xStyle1 is 0 and yStyle1 is 50; a depth of 90 degrees (k ≈ 1.571) then adds about
        // 78.5 to y.
        float xStyle1 = (float) (-w * xStyle * Math.sin(theta) - h*yStyle*Math.cos(theta));
        float yStyle1 = (float) (w * xStyle * Math.cos(theta) - h*yStyle*Math.sin(theta));
        x = x + k * xStyle1;
        y = y + k * yStyle1;

        // The result overwrites point in place.
        point[0] = x;
        point[1] = y;
    }

    public void reset() {
        // rotation is not reset here.
        depth = 0;
        translateX = translateY = 0;
        scaleX = scaleY = 0;
    }

    public void setDepth(SplineSet depthAnimation, float progress) {
        if (depthAnimation != null) {
            depth = depthAnimation.getSlope(progress);
        }
    }

    public void setDepthAndRotation(KeyCycleOscillator depthAnimation, float progress) {
        if (depthAnimation != null) {
            depth = depthAnimation.getSlope(progress);
            rotation = depthAnimation.get(progress);
        }
    }

    public void setScaleAnimation(SplineSet animationX, SplineSet animationY, float progress) {
        if (animationX != null) {
            scaleX = animationX.getSlope(progress);
        }
        if (animationY != null) {
            scaleY = animationY.getSlope(progress);
        }
    }

    public void setScale(KeyCycleOscillator animationX, KeyCycleOscillator animationY, float progress) {
        if (animationX != null) {
            scaleX = animationX.getSlope(progress);
        }
        if (animationY != null) {
            scaleY = animationY.getSlope(progress);
        }
    }

    public void setTranslationAnimation(SplineSet animationX, SplineSet animationY, float progress) {
        if (animationX != null) {
            translateX = animationX.getSlope(progress);
        }
        if (animationY != null) {
            translateY = animationY.getSlope(progress);
        }
    }

    public void setTranslation(KeyCycleOscillator animationX, KeyCycleOscillator animationY, float progress) {
        if (animationX != null) {
            translateX = animationX.getSlope(progress);
        }
        if (animationY != null) {
            translateY = animationY.getSlope(progress);
        }
    }

}
