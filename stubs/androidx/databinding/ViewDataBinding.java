// Stand-in for androidx.databinding.ViewDataBinding (data-binding runtime, not served here): holds
// the root view and runs a binding's executeBindings when asked; no observable tracking, no
// Choreographer scheduling.
package androidx.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {
    private final View mRoot;
    protected final DataBindingComponent mBindingComponent;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mBindingComponent = bindingComponent;
        mRoot = root;
    }

    @Override
    public View getRoot() {
        return mRoot;
    }

    /** Sets the variable with the given BR id; false when this binding has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);

    protected abstract void executeBindings();

    /** Applies the current variable values to the views at once. */
    public void executePendingBindings() {
        executeBindings();
    }
}
