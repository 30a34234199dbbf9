/*
 * Extends PropertyReference1 with constructors that default the receiver to NO_RECEIVER.
 */
package unnamed;

import kotlin.SinceKotlin;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.PropertyReference1;
import kotlin.reflect.KClass;
import kotlin.reflect.KDeclarationContainer;

public class PropertyReferenceAdapter extends PropertyReference1 {

  public PropertyReferenceAdapter(KDeclarationContainer owner, String name, String signature) {
    // Takes the owner class from p() of the owner, which must be a ClassBasedDeclarationContainer or the cast
    // fails. Flags are 1 unless the owner is an KClass, in which case they are 0.
    super(
            NO_RECEIVER,
            ((ClassBasedDeclarationContainer) owner).getJClass(),
            name,
            signature,
            !(owner instanceof KClass) ? 1 : 0
    );
  }

  @SinceKotlin(version = "1.4")
  public PropertyReferenceAdapter(Class owner, String name, String signature, int flags) {
    super(NO_RECEIVER, owner, name, signature, flags);
  }

  @SinceKotlin(version = "1.4")
  public PropertyReferenceAdapter(Object receiver, Class owner, String name, String signature, int flags) {
    super(receiver, owner, name, signature, flags);
  }

  @Override
  public Object get(Object obj) {
    // Reads the value by calling the getter with obj as its argument.
    return getGetter().call(obj);
  }
}
