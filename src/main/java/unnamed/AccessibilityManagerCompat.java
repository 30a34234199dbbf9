/*
 * Static helpers over the platform AccessibilityManager. Most methods forward directly. The
 * listener methods wrap the caller's listener in a platform-facing wrapper whose equals and
 * hashCode defer to the wrapped listener, so a remove call that builds a fresh wrapper still
 * matches the one registered earlier. isRequestFromAccessibilityTool reaches the API 34 call only
 * through Api34Impl, and only when the device runs API 34 or later.
 */
package unnamed;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public final class AccessibilityManagerCompat {

    /**
     * Returns the {@link AccessibilityServiceInfo}s of the enabled
     * accessibility services for the given feedback type.
     *
     * @param feedbackType The feedback type to query for.
     * @return The list reported by the manager.
     */
    @Deprecated
    public static List<AccessibilityServiceInfo> getEnabledServiceList(
            AccessibilityManager manager, int feedbackType) {
        // Forwards directly with no null or version handling, as the other deprecated query
        // helpers below also do.
        return manager.getEnabledAccessibilityServiceList(feedbackType);
    }

    /**
     * Returns the list of installed {@link AccessibilityServiceInfo}s.
     *
     * @return The list reported by the manager.
     */
    @Deprecated
    public static List<AccessibilityServiceInfo> getInstalledServiceList(
            AccessibilityManager manager) {
        return manager.getInstalledAccessibilityServiceList();
    }
    /**
     * Check if the request to enable the current accessibility service is from an accessibility tool.
     * <p>
     * On API 34+ the manager is asked; on lower versions this always returns {@code true}.
     * </p>
     *
     * @return {@code true} if the enabling request comes from an accessibility tool.
     */
    public static boolean isRequestFromAccessibilityTool(
            @NonNull AccessibilityManager accessibilityManager) {
        // Below API 34 the platform has no such query, so every request is reported as coming from
        // an accessibility tool.
        if (Build.VERSION.SDK_INT >= 34) {
            // The API 34 call lives in its own nested class, so this method holds no direct
            // reference to it.
            return Api34Impl.isRequestFromAccessibilityTool(accessibilityManager);
        } else {
            return true;
        }
    }

    /**
     * Returns if the touch exploration in the system is enabled.
     *
     * @return True if touch exploration is enabled, false otherwise.
     */
    @Deprecated
    public static boolean isTouchExplorationEnabled(AccessibilityManager manager) {
        return manager.isTouchExplorationEnabled();
    }

    /**
     * Registers a {@link StateChangeListener}
     * for changes in the global accessibility state of the system.
     *
     * @param listener The listener.
     * @return True if successfully registered, false if the listener is null.
     */
    @Deprecated
    public static boolean addStateChangeListener(AccessibilityManager manager,
            StateChangeListener listener) {
        // A null listener is refused before the manager is touched, and the call returns false.
        if (listener == null) {
            return false;
        }
        // A new wrapper is created on every call; adding the same listener twice gives two equal
        // wrappers, and the manager decides what happens then.
        return manager.addAccessibilityStateChangeListener(
                new StateChangeListenerWrapper(listener));
    }

    /**
     * Removes a {@link StateChangeListener}.
     *
     * @param listener The listener.
     * @return True if successfully unregistered, false if the listener is null.
     */
    @Deprecated
    public static boolean removeStateChangeListener(AccessibilityManager manager,
            StateChangeListener listener) {
        if (listener == null) {
            return false;
        }
        // Works with a fresh wrapper because StateChangeListenerWrapper is equal to any wrapper of
        // the same listener, so it matches the one passed to addStateChangeListener.
        return manager.removeAccessibilityStateChangeListener(
                new StateChangeListenerWrapper(listener));
    }

    /**
     * Registers a {@link TouchExplorationListener} for changes in the global touch exploration
     * state of the system.
     *
     * @param listener The listener to register.
     * @return {@code true} if successfully registered, {@code false} otherwise.
     *
     * @see android.view.accessibility.AccessibilityManager#addTouchExplorationStateChangeListener
     */
    public static boolean addTouchExplorationListener(
            @NonNull AccessibilityManager accessibilityManager,
            @NonNull TouchExplorationListener listener) {
        // Unlike the state-change pair there is no null check here; the listener must be non-null
        // because the wrapper's equals and hashCode call into it.
        return accessibilityManager.addTouchExplorationStateChangeListener(
                new TouchExplorationListenerWrapper(listener));
    }

    /**
     * Unregisters a {@link AccessibilityManagerCompat.TouchExplorationListener}.
     *
     * @param accessibilityManager  The {@link android.view.accessibility.AccessibilityManager}.
     * @param listener The listener to unregister.
     * @return {@code true} if successfully removed, {@code false} otherwise.
     *
     * @see android.view.accessibility.AccessibilityManager#removeTouchExplorationStateChangeListener
     */
    public static boolean removeTouchExplorationListener(@NonNull AccessibilityManager
            accessibilityManager, @NonNull TouchExplorationListener listener) {
        // The new wrapper equals the registered one when both wrap equal listeners, which is what
        // lets the manager find and remove it.
        return accessibilityManager.removeTouchExplorationStateChangeListener(
                new TouchExplorationListenerWrapper(listener));
    }

    /**
     * Listener for changes in the global accessibility state.
     */
    @Deprecated
    public interface StateChangeListener {

        /**
         * Called when the accessibility enabled state changes.
         *
         * @param enabled Whether accessibility is enabled.
         */
        @Deprecated
        public void onAccessibilityStateChanged(boolean enabled);
    }

    /**
     * Abstract base for {@link StateChangeListener} implementations.
     * <p>
     * Registration is done using {@link #addStateChangeListener}.
     * </p>
     */
    @Deprecated
    public static abstract class AbstractStateChangeListener
            implements StateChangeListener {
    }

    /**
     * Listener for observing the touch exploration state of the system.
     */
    public interface TouchExplorationListener {

        /**
         * Called when the system's global touch exploration state is toggled.
         *
         * @param enabled {@code true} if touch exploration is enabled, or {@code false} otherwise.
         */
        void onTouchExplorationStateChanged(boolean enabled);
    }

    /**
     * Used only behind the SDK_INT check in isRequestFromAccessibilityTool.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    public static class Api34Impl {
        /**
         * Marked not to be inlined, which keeps the API 34 method reference inside this class.
         */
        @DoNotInline
        public static boolean isRequestFromAccessibilityTool(AccessibilityManager accessibilityManager) {
            return accessibilityManager.isRequestFromAccessibilityTool();
        }
    }

    /**
     * Adapts a TouchExplorationListener to the platform interface, taking its identity from the
     * wrapped listener.
     */
    public static final class TouchExplorationListenerWrapper
            implements AccessibilityManager.TouchExplorationStateChangeListener {
        public final TouchExplorationListener mListener;

        public TouchExplorationListenerWrapper(@NonNull TouchExplorationListener listener) {
            mListener = listener;
        }

        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            mListener.onTouchExplorationStateChanged(enabled);
        }

        @Override
        public boolean equals(Object object) {
            // Fast path for the same wrapper; otherwise two wrappers are equal exactly when their
            // wrapped listeners are equal.
            if (this == object) {
                return true;
            }
            // Any other type, and null, is unequal, since instanceof is false for null.
            if (!(object instanceof TouchExplorationListenerWrapper)) {
                return false;
            }
            TouchExplorationListenerWrapper other = (TouchExplorationListenerWrapper) object;
            return mListener.equals(other.mListener);
        }

        @Override
        public int hashCode() {
            // Matches equals: wrappers of equal listeners hash alike, as hash-based listener
            // collections require.
            return mListener.hashCode();
        }
    }

    /**
     * Uses the same wrapping scheme as TouchExplorationListenerWrapper, for the global
     * accessibility state listener; the field is not final but is set only in the constructor
     * here.
     */
    public static class StateChangeListenerWrapper
            implements AccessibilityManager.AccessibilityStateChangeListener {
        public StateChangeListener listener;

        public StateChangeListenerWrapper(@NonNull StateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof StateChangeListenerWrapper)) {
                return false;
            }
            StateChangeListenerWrapper other = (StateChangeListenerWrapper) object;
            // Equal when the wrapped listeners are equal, so a removal wrapper matches the one
            // that was added.
            return listener.equals(other.listener);
        }

        @Override
        public int hashCode() {
            // Consistent with equals because it hashes the wrapped listener.
            return listener.hashCode();
        }

        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
            // Passes the new enabled state straight through to the caller's listener.
            listener.onAccessibilityStateChanged(enabled);
        }
    }

}
