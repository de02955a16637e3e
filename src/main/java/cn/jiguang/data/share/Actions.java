/*
 * Holds one in-process ShareService that routes each save or load to the ShareStore registered
 * under the given name, found with ShareStore.get. A name with nothing registered gives
 * RemoteException, the same failure type a remote call declares.
 */
package cn.jiguang.data.share;

import android.os.RemoteException;

import cn.jiguang.android.ShareService;
import cn.jiguang.android.ShareValues;

/** Hands out the share service, which runs in the app's own process: there is no separate service process. */
public final class Actions {

	private static final ShareService SHARE_SERVICE = new ShareService() {
		@Override
		public boolean save(String storeName, ShareValues values, boolean sync, int flags) throws RemoteException {
			// in one process every save is synchronous, whatever sync asks
			return registered(storeName).save(values, flags);
		}

		@Override
		public ShareValues load(String storeName, ShareValues values, int flags) throws RemoteException {
			return registered(storeName).load(values, flags);
		}
	};

	private Actions() {
	}

	public static ShareService getShareService() {
		return SHARE_SERVICE;
	}

	/**
	 * The lookup runs on every call, so a store registered after the service was handed out is
	 * still found.
	 */
	private static ShareStore registered(String storeName) throws RemoteException {
		ShareStore store = ShareStore.get(storeName);
		if (store == null) {
			throw new RemoteException("no store registered as " + storeName);
		}
		return store;
	}
}
