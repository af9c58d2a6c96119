/*
 * Defines the binder contract the service uses to push progress updates (image id, percentage,
 * title, body) to a client. The receiving client extends Stub, whose onTransact checks the token,
 * reads two ints and two strings, and calls onUpdateProgress. The service side calls through a
 * Proxy that writes the same four values and sends a one-way transaction without a reply.
 * asInterface chooses between the local object and a Proxy.
 */
package com.evleria.download.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * AIDL接口，用来通知客户端UI更新进度条
 */
public interface IDownloadProgressListener extends IInterface {

	public abstract void onUpdateProgress(int progressImg, int percentage,
			String msgTitle, String msgBody) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements
			IDownloadProgressListener {
		/**
		 * This descriptor is the token written by the Proxy and checked by onTransact, so both
		 * ends must carry the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.evleria.download.service.IDownloadProgressListener";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.evleria.download.service.IDownloadProgressListener interface, generating a
		 * proxy if needed.
		 */
		public static com.evleria.download.service.IDownloadProgressListener asInterface(
				android.os.IBinder obj) {
			// A null binder gives null.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			// In-process callers get the implementing object itself, so no parcel is built.
			if (((iin != null) && (iin instanceof com.evleria.download.service.IDownloadProgressListener))) {
				return ((com.evleria.download.service.IDownloadProgressListener) iin);
			}
			return new com.evleria.download.service.IDownloadProgressListener.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// Replies to the framework's descriptor query.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Reads progressImg and percentage as ints, then msgTitle and msgBody as strings,
			// matching the Proxy's write order exactly.
			case TRANSACTION_onUpdateProgress: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				java.lang.String _arg2;
				_arg2 = data.readString();
				java.lang.String _arg3;
				_arg3 = data.readString();
				this.onUpdateProgress(_arg0, _arg1, _arg2, _arg3);
				return true;
			}
			}
			// Unknown codes fall back to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.evleria.download.service.IDownloadProgressListener {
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

			public void onUpdateProgress(int progressImg, int percentage,
					java.lang.String msgTitle, java.lang.String msgBody)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(progressImg);
					_data.writeInt(percentage);
					_data.writeString(msgTitle);
					_data.writeString(msgBody);
					// The call is one-way: the caller does not block on the client's UI work, and
					// no reply parcel is read.
					mRemote.transact(Stub.TRANSACTION_onUpdateProgress, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					// The parcel is recycled in finally so it goes back to the pool whether or not
					// transact throws.
					_data.recycle();
				}
			}
		}

		/**
		 * The only method takes the first user transaction code; it does not clash with the
		 * message observer's equal code because each interface has its own binder.
		 */
		static final int TRANSACTION_onUpdateProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

}
