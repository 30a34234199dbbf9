/*
 * Base of the module's view models: an androidx ViewModel, cleared with its owner.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

public abstract class BaseViewModel extends ViewModel {
}
