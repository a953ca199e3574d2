/*
 * Binder interface for passing one result code and an optional Bundle across processes. Stub is
 * the receiving side: it decodes incoming transactions and calls onReceiveResult, while Proxy is
 * the sending side and writes the same fields into a Parcel. asInterface links them, returning the
 * local Stub when the binder lives in this process and a Proxy otherwise.
 */
package receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultReceiver extends IInterface {

  abstract class Stub extends Binder implements ResultReceiver {

    /**
     * Both sides must use this exact token: Proxy writes it first and onTransact enforces it
     * before reading.
     */
    public static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";

    public static final int TRANSACTION_receive = 1;

    /**
     * Cast an IBinder object into an android.support.v4.os.IResultReceiver interface, generating a
     * proxy if needed.
     */
    public static ResultReceiver asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && (iin instanceof ResultReceiver)) {
        return (ResultReceiver) iin;
      }
      return new Stub.Proxy(obj);
    }

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
        case TRANSACTION_receive:
          {
            data.enforceInterface(DESCRIPTOR);
            int _arg0 = data.readInt();
            Bundle _arg1;
            // The int flag written by Proxy marks whether a Bundle follows: 1 means one was
            // written, 0 means null.
            if ((0 != data.readInt())) {
              _arg1 = Bundle.CREATOR.createFromParcel(data);
            } else {
              _arg1 = null;
            }
            // No reply is written, matching the one-way call made by Proxy.
            this.onReceiveResult(_arg0, _arg1);
            return true;
          }
      }
      return super.onTransact(code, data, reply, flags);
    }

    public static class Proxy implements ResultReceiver {
      public IBinder remote;

      public Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          if ((resultData != null)) {
            _data.writeInt(1);
            resultData.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // FLAG_ONEWAY makes transact return without waiting for the receiver, so no reply Parcel
          // is passed.
          remote.transact(Stub.TRANSACTION_receive, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          // Recycled in finally so the pooled Parcel is returned even when writing or transact
          // throws.
          _data.recycle();
        }
      }
    }
  }

  /**
   * @param resultCode The payload of the result.
   * @param resultData Bundle of extra data
   * @throws RemoteException Exception
   */
  void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;
}
