// Stand-in for the Getui push SDK's PushManager: a client id once initialized, and pushes delivered as Getui's broadcasts.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
	/** The action the app's PushReceiver listens for. */
	public static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH";

	private static final PushManager INSTANCE = new PushManager();
	private Context appContext;
	private String clientId;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/** Registers this app with the push service; the client id is then broadcast (action 10002) as Getui does. */
	public synchronized void initialize(Context context) {
		if (!isInitialized(context)) {
			appContext = context.getApplicationContext();
			clientId = UUID.randomUUID().toString().replace("-", "");
			send(new Intent(ACTION_PUSH).putExtra("action", 10002).putExtra("clientid", clientId));
		}
	}

	private boolean isInitialized(Context context) {
		return clientId != null && appContext == context.getApplicationContext();
	}

	public synchronized String getClientid(Context context) {
		return isInitialized(context) ? clientId : null;
	}

	/** Acknowledges a received message; only an initialized client can. */
	public synchronized boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return isInitialized(context);
	}

	/**
	 * A pass-through message from the push server, broadcast to the app as action 10001 with payload,
	 * taskid and messageid. Returns false (nothing delivered) when the app never initialized the client.
	 */
	public synchronized boolean deliverPayload(Context context, byte[] payload, String taskid, String messageid) {
		if (!isInitialized(context)) {
			return false;
		}
		send(new Intent(ACTION_PUSH).putExtra("action", 10001).putExtra("payload", payload)
				.putExtra("taskid", taskid).putExtra("messageid", messageid));
		return true;
	}

	private void send(Intent intent) {
		appContext.sendBroadcast(intent.setPackage(appContext.getPackageName()));
	}
}
