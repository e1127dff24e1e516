package com.talviria.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising id service on the device. It
 * blocks while the service is bound, so only other threads ask the service. The main thread gets
 * the id last read on one of them (the SDK reads it at start-up), and throws while none has been
 * read. It throws when the service is missing or does not answer.
 */
public class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    private static volatile String m_LastId = null;

    public static final class AdInfo {
        private final String m_Id;

        AdInfo(String id) {
            m_Id = id;
        }

        public String getId() {
            return m_Id;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (m_LastId != null) {
                return new AdInfo(m_LastId);
            }
            throw new IllegalStateException("getAdvertisingIdInfo cannot be called on the main thread");
        }

        final IBinder[] binders = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("advertising id service not available");
        }

        try {
            if (!connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS) || binders[0] == null) {
                throw new IOException("advertising id service did not connect");
            }
            IBinder binder = binders[0];

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(SERVICE_INTERFACE);
                binder.transact(TRANSACTION_GET_ID, data, reply, 0);
                reply.readException();
                m_LastId = reply.readString();
                return new AdInfo(m_LastId);
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }
}
