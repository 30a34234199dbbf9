/*
 * Extends k19 with constructors that default the receiver to NO_RECEIVER.
 */
package unnamed;

public class PropertyReferenceAdapter extends k19 {

  public PropertyReferenceAdapter(Declarable owner, String name, String signature) {
    // Takes the owner class from p() of the owner, which must be a ClassContainer or the cast
    // fails. Flags are 1 unless the owner is an ExtensionPropertyMarker, in which case they are 0.
    super(
            NO_RECEIVER,
            ((ClassContainer) owner).p(),
            name,
            signature,
            !(owner instanceof ExtensionPropertyMarker) ? 1 : 0
    );
  }

  @SinceVersion(version = "1.4")
  public PropertyReferenceAdapter(Class owner, String name, String signature, int flags) {
    super(NO_RECEIVER, owner, name, signature, flags);
  }

  @SinceVersion(version = "1.4")
  public PropertyReferenceAdapter(Object receiver, Class owner, String name, String signature, int flags) {
    super(receiver, owner, name, signature, flags);
  }

  @Override
  public Object get(Object obj) {
    // Reads the value by calling the getter with obj as its argument.
    return getGetter().call(obj);
  }
}
