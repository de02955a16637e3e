/*
 * Declares the two calls a share service answers, each addressed by store name; either may fail
 * with RemoteException.
 */
package cn.jiguang.android;

import android.os.RemoteException;

/** The SDK's share service: saves and loads values of the stores it serves, by store name. */
public interface ShareService {

	boolean save(String storeName, ShareValues values, boolean sync, int flags) throws RemoteException;

	ShareValues load(String storeName, ShareValues values, int flags) throws RemoteException;
}
