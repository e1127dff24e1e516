// Stand-in for the advertising id service that Google Play services runs on a device (bound with the
// action "com.google.android.gms.ads.identifier.service.START"): it answers the get-id transaction (1)
// with this device's advertising id, made once and kept in the application's SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {

    public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final String PREFS_NAME = "advertising_id_stand_in";
    private static final String KEY_ID = "id";

    private final Context m_Context;

    public AdvertisingIdService(Context context) {
        m_Context = context.getApplicationContext();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_GET_ID) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(INTERFACE);
        reply.writeNoException();
        reply.writeString(id());
        return true;
    }

    /** Callers may ask at once from several threads; all get the same id. */
    private synchronized String id() {
        SharedPreferences prefs = m_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
