/*
 * Binder interface through which observers, possibly in another process, are told of new broadcast
 * content and of play-status changes. Stub is the receiving side: onTransact reads each incoming
 * parcel by its transaction code and calls the matching abstract method. asInterface hands back
 * the local object in-process, or wraps a remote binder in Proxy. Proxy writes the interface token
 * and arguments in the order onTransact reads them, and sends one-way transactions so callers do
 * not wait for the observer.
 */
package com.evleria.traffic.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 事件播报监听接口
 */
public interface ITIObserver extends IInterface
{    
    /**
     * 播报内容改变时通知
     * @param content   播报内容
     * @param lon       经度
     * @param lat       纬度
     * @param type      类型
     * @throws RemoteException
     */
    public void onTrafficPlayChanged(String content, int lon ,int lat,int type)
            throws RemoteException;

    /**
     * Carried by transaction code FIRST_CALL_TRANSACTION + 1 as an int followed by a long.
     */
    public void onPlayStatusChanged(int changeCode, long cid) throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements
            com.evleria.traffic.service.ITIObserver
    {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.evleria.traffic.service.ITIObserver";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.evleria.traffic.service.ITIObserver interface
         */
        public static com.evleria.traffic.service.ITIObserver asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // Inside the same process, queryLocalInterface returns the Stub attached in the
            // constructor, and calls then go straight to it without parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.evleria.traffic.service.ITIObserver)))
            {
                return ((com.evleria.traffic.service.ITIObserver) iin);
            }
            return new com.evleria.traffic.service.ITIObserver.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onTrafficPlayChanged:
            {
                // enforceInterface throws SecurityException when the token does not match, before
                // any arguments are read.
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _arg0;
                // Reads must follow the Proxy's write order exactly: string, lon, lat, type.
                _arg0 = data.readString();
                int _arg1;
                _arg1 = data.readInt();
                int _arg2;
                _arg2 = data.readInt();
                int _arg3;
                _arg3 = data.readInt();
                this.onTrafficPlayChanged(_arg0, _arg1,_arg2,_arg3 );
                return true;
            }
            case TRANSACTION_onPlayStatusChanged:
            {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                long arg1 = data.readLong();
                onPlayStatusChanged(arg0, arg1);
                return true;
            }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.evleria.traffic.service.ITIObserver
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void onTrafficPlayChanged(java.lang.String content, int lon, int lat , int type)
                    throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content);
                    _data.writeInt(lon);
                    _data.writeInt(lat);
                    _data.writeInt(type);
                    // FLAG_ONEWAY with no reply parcel makes transact return without waiting, and
                    // exceptions thrown by the observer are not reported back here.
                    mRemote.transact(Stub.TRANSACTION_onTrafficPlayChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // The recycle runs in finally so the parcel returns to the pool even when
                    // transact throws.
                    _data.recycle();
                }
            }

            public void onPlayStatusChanged(int changeCode, long cid) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(changeCode);
                    _data.writeLong(cid);
                    mRemote.transact(Stub.TRANSACTION_onPlayStatusChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy share these codes, so changing an offset on one side alone would route
         * calls to the wrong method.
         */
        static final int TRANSACTION_onTrafficPlayChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onPlayStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
