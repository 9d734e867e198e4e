package ta.smestorageg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ScheduledSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TA_BRS_TAG");
		wl.acquire();
		final Intent serviceItnent = new Intent(context, NetworkService.class);
		NetworkTask.toIntentData(serviceItnent, new SyncAllTask());
		context.startService(serviceItnent);
		wl.release();

	}

}
