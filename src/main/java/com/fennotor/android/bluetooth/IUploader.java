/*
 * Defines a binder interface with one call, upload, which sends a byte array and a header map to
 * another process and returns a string. Stub is the receiving side: onTransact unpacks the parcel
 * and calls the implementer's upload. asInterface gives callers in the same process the object
 * itself, and otherwise a Proxy that writes the same fields in the same order and transacts. Both
 * sides must agree on the descriptor, transaction code and field order.
 */
package com.fennotor.android.bluetooth;

public interface IUploader extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements
			com.fennotor.android.bluetooth.IUploader {
		private static final java.lang.String DESCRIPTOR = "com.fennotor.android.bluetooth.IUploader";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.fennotor.android.bluetooth.IUploader
		 * interface, generating a proxy if needed.
		 */
		public static com.fennotor.android.bluetooth.IUploader asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Callers in the same process get the object directly, with no parcels involved.
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.fennotor.android.bluetooth.IUploader))) {
				return ((com.fennotor.android.bluetooth.IUploader) iin);
			}
			return new com.fennotor.android.bluetooth.IUploader.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		private static class Proxy implements
				com.fennotor.android.bluetooth.IUploader {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
            public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Sends the data and headers to the remote uploader and returns its result.
			 */
			@Override
			public java.lang.String upload(byte[] data,
					@SuppressWarnings("rawtypes") java.util.Map headers)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					// The write order (token, bytes, map) must match the read order in onTransact.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(data); 
					_data.writeMap(headers);
					mRemote.transact(com.fennotor.android.bluetooth.IUploader.Stub.TRANSACTION_upload, _data,
							_reply, 0);
					// Rethrows an exception that the remote side recorded in the reply.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					// Both parcels come from a pool and go back to it even if transact throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * The first code in the user range; with only one call, proxy and stub both use this
		 * value.
		 */
		static final int TRANSACTION_upload = (android.os.IBinder.FIRST_CALL_TRANSACTION);

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers a descriptor query so callers can check which interface the binder
				// implements.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_upload: {
				// Throws if the caller's token names a different interface.
				data.enforceInterface(DESCRIPTOR);
				byte[] byteArray = data.createByteArray();
				java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
				// Map values are deserialized with this class's loader.
				java.util.Map headers = data.readHashMap(cl);

				java.lang.String _this_result = this.upload(byteArray, headers);   
				reply.writeNoException();
				reply.writeString(_this_result);
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	@SuppressWarnings("rawtypes")
	public java.lang.String upload(byte[] data, java.util.Map headers)
			throws android.os.RemoteException;
}
