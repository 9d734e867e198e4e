/*
 * Broadcast receiver that starts a full sync: it takes a partial wake lock for up to a minute,
 * then packs a SyncAllTask into an Intent for NetworkService and starts that service.
 */
package ta.smestorageg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ScheduledSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TA_BRS_TAG");
		// Held until it times out, so the device stays awake until NetworkService has taken its
		// own lock.
		wl.acquire(60 * 1000);
		final Intent serviceItnent = new Intent(context, NetworkService.class);
		NetworkTask.toIntentData(serviceItnent, new SyncAllTask());
		context.startService(serviceItnent);

	}

}
