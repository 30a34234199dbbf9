/*
 * Implements the fragment wrapper interface on top of a binder-backed base class. The constructor
 * passes the binder and an interface descriptor string to that base. Every interface method here
 * throws a NullPointerException as soon as it is called, so none of them returns a value or makes
 * a call through the binder.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public final class RemoteFragmentWrapper extends RemoteStubBase implements FragmentWrapper {
  public RemoteFragmentWrapper(IBinder binder) {
    // The descriptor string goes to the base class unchanged along with the binder.
    super(binder, "com.google.android.gms.dynamic.IFragmentWrapper");
  }

  @Override
  public final void attachObject(ObjectWrapper object) throws RemoteException {
    // Throwing null raises a NullPointerException, which is unchecked, so a caller that catches
    // only RemoteException does not catch it.
    throw null;
  }

  @Override
  public final String getTag() throws RemoteException {
    throw null;
  }

  @Override
  public final void setRetainInstance(boolean retain) throws RemoteException {
    throw null;
  }

  @Override
  public final void setHasOptionsMenu(boolean hasMenu) throws RemoteException {
    throw null;
  }

  @Override
  public final void setMenuVisibility(boolean menuVisible) throws RemoteException {
    throw null;
  }

  @Override
  public final void startActivity(Intent intent) throws RemoteException {
    throw null;
  }

  @Override
  public final void startActivityForResult(Intent intent, int requestCode) throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isHidden() throws RemoteException {
    // Boolean queries like this one never return true or false; the call always ends with the same
    // NullPointerException.
    throw null;
  }

  @Override
  public final boolean isAdded() throws RemoteException {
    throw null;
  }

  @Override
  public final FragmentWrapper getParentFragment() throws RemoteException {
    throw null;
  }

  @Override
  public final int getId() throws RemoteException {
    throw null;
  }

  @Override
  public final ObjectWrapper getView() throws RemoteException {
    throw null;
  }

  @Override
  public final ObjectWrapper getActivity() throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isDetached() throws RemoteException {
    throw null;
  }

  @Override
  public final void setUserVisibleHint(boolean isVisibleToUser) throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isInLayout() throws RemoteException {
    throw null;
  }

  @Override
  public final ObjectWrapper getResources() throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isRemoving() throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isVisible() throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isResumed() throws RemoteException {
    throw null;
  }

  @Override
  public final void bindView(ObjectWrapper view) throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isRetainInstance() throws RemoteException {
    throw null;
  }

  @Override
  public final FragmentWrapper getTargetFragment() throws RemoteException {
    throw null;
  }

  @Override
  public final boolean isMenuVisible() throws RemoteException {
    throw null;
  }

  @Override
  public final int getContainerId() throws RemoteException {
    throw null;
  }

  @Override
  public final Bundle getArguments() throws RemoteException {
    // Like every other method in this class, this one throws before it returns any arguments
    // Bundle.
    throw null;
  }
}
