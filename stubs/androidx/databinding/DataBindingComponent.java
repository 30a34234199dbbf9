// Stand-in for androidx.databinding.DataBindingComponent (data-binding runtime, not served here):
// the marker interface a generated DataBinderMapper hands to the bindings it creates.
package androidx.databinding;

public interface DataBindingComponent {
}
