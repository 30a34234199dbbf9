/*
 * Base Binder that is its own IInterface. It registers itself under a descriptor so a local lookup
 * returns this object, and passes incoming transactions to handleTransaction, which subclasses
 * override. The default handles nothing and returns false.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder
    implements IInterface
{

    public RemoteStub(String localInterfaceDescriptor)
    {
        attachInterface(this, localInterfaceDescriptor);
    }

    @Override
    public final IBinder asBinder()
    {
        return this;
    }

    /**
     * Returning true marks the transaction as handled.
     */
    public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
    {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
    {
        // codes above LAST_CALL_TRANSACTION are system transactions handled by Binder
        if(code > 0xffffff)
        {
            // System codes that Binder itself does not handle still fall through to
            // handleTransaction.
            if(super.onTransact(code, data, reply, flags))
                return true;
        } else
        {
            // For application codes, the caller must have written this descriptor first; otherwise
            // enforceInterface throws a SecurityException.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return handleTransaction(code, data, reply, flags);
    }

}
