package com.realsil.sdk.bbpro;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the optional guard service, in the form AIDL generates. Used in-process
 * only.
 */
public interface IBumblebeeGuardService extends IInterface {

    /**
     * Local-side implementation stub.
     */
    public static abstract class Stub extends Binder implements IBumblebeeGuardService {
        private static final String DESCRIPTOR = "com.realsil.sdk.bbpro.IBumblebeeGuardService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process IBumblebeeGuardService behind the binder, or null when there is
         * none.
         */
        public static IBumblebeeGuardService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBumblebeeGuardService) {
                return (IBumblebeeGuardService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * @param notificationId id of the foreground notification of the bound service
     */
    void onFinishBind(int notificationId) throws RemoteException;
}
