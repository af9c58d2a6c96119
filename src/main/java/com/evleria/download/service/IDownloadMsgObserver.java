/*
 * Defines the binder contract through which the service pushes an (eventType, eventMsg) message to
 * a client. A client subclasses Stub, whose onTransact unpacks incoming parcels and calls
 * onGetServiceMsg. The sending side holds a Proxy that writes the interface token, the int and the
 * string in that order and sends a one-way transaction. asInterface returns the object itself
 * within one process and wraps the binder in a Proxy otherwise.
 */
package com.evleria.download.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * AIDL接口，用来通知客户端UI更新
 */
public interface IDownloadMsgObserver extends IInterface {

	public abstract void onGetServiceMsg(int eventType, String eventMsg)
			throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements
			IDownloadMsgObserver {
		/**
		 * Both sides use this descriptor: the Proxy writes it as the interface token and
		 * onTransact checks it with enforceInterface before reading arguments.
		 */
		private static final java.lang.String DESCRIPTOR = "com.evleria.download.service.IDownloadMsgObserver";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.evleria.download.service.IDownloadMsgObserver interface,
		 * generating a proxy if needed.
		 */
		public static com.evleria.download.service.IDownloadMsgObserver asInterface(
				android.os.IBinder obj) {
			// A null binder yields null rather than a Proxy.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			// When the binder lives in this process, the implementation is returned directly and
			// calls skip parceling.
			if (((iin != null) && (iin instanceof com.evleria.download.service.IDownloadMsgObserver))) {
				return ((com.evleria.download.service.IDownloadMsgObserver) iin);
			}
			return new com.evleria.download.service.IDownloadMsgObserver.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// Answers the framework's descriptor query by writing the descriptor into the reply.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Arguments must be read in the order the Proxy wrote them, int then string; reading
			// them otherwise would misread the parcel.
			case TRANSACTION_onGetServiceMsg: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				java.lang.String _arg1;
				_arg1 = data.readString();
				this.onGetServiceMsg(_arg0, _arg1);
				return true;
			}
			}
			// Codes this interface does not define go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.evleria.download.service.IDownloadMsgObserver {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			//通知用户回调信息
			public void onGetServiceMsg(int eventType, java.lang.String eventMsg)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(eventType);
					_data.writeString(eventMsg);
					// FLAG_ONEWAY with a null reply means the call returns without waiting, and
					// nothing from the client's handling comes back to the caller.
					mRemote.transact(Stub.TRANSACTION_onGetServiceMsg, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel to its pool even when transact
					// throws.
					_data.recycle();
				}
			}

		}

		/**
		 * The interface has a single method, so it takes the first user transaction code.
		 */
		static final int TRANSACTION_onGetServiceMsg = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

}
