/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.cloudservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.accloud.service.ACAccountMgr;
import com.accloud.service.ACBindMgr;
import com.accloud.service.ACException;
import com.accloud.service.ACMsg;
import com.accloud.service.ACPushMgr;

public class AC {
	private static Handler handler;
	private static ACAccountMgr accountMgr;
	private static ACBindMgr bindMgr;
	private static ACPushMgr pushMgr;

	/** Starts an empty cloud for this process. */
	public static void init(Context context, String majorDomain, long majorDomainId) {
		handler = new Handler(Looper.getMainLooper());
		accountMgr = new ACAccountMgr();
		bindMgr = new ACBindMgr(accountMgr);
		pushMgr = new ACPushMgr();
	}

	public static ACAccountMgr accountMgr() {
		return accountMgr;
	}

	public static ACBindMgr bindMgr() {
		return bindMgr;
	}

	public static ACPushMgr pushMgr() {
		return pushMgr;
	}

	/** The storage service: "bindDevice" and "changeName". */
	public static void sendToService(String subDomain, String serviceName, int version, ACMsg req,
			PayloadCallback<ACMsg> callback) {
		try {
			answer(callback, bindMgr.serve(req));
		} catch (ACException e) {
			fail(callback, e);
		}
	}

	/** Callbacks come on the main thread, as the SDK's do. */
	public static <T> void answer(final PayloadCallback<T> callback, final T payload) {
		handler.post(new Runnable() {
			public void run() {
				callback.success(payload);
			}
		});
	}

	public static void fail(final PayloadCallback<?> callback, final ACException e) {
		handler.post(new Runnable() {
			public void run() {
				callback.error(e);
			}
		});
	}

	public static void done(final VoidCallback callback, final ACException e) {
		handler.post(new Runnable() {
			public void run() {
				if (e == null) {
					callback.success();
				} else {
					callback.error(e);
				}
			}
		});
	}
}
