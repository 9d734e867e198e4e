/*
 * Builds the notes widget's RemoteViews and pushes them to every placed instance. The list is
 * rebuilt on each update from the notes folder, filtered by SMEFileFilter and sorted by
 * FileComparator. Each tappable view gets its own request code: 0 and 1 for the buttons, then 2
 * onward for the rows.
 */
package ta.smestorageg.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Arrays;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesTools;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.SMEFileFilter;

/**
 * The notes widget: the folders and notes of the notes root, a new-note button and a sync button.
 * Every tap opens MainActivity with TAG_FROM_NOTE_WIDGET, which passes the extras on to
 * NotesBrowserForm. The rows are added one by one, so no RemoteViewsService is needed.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			appWidgetManager.updateAppWidget(appWidgetIds[i], getViews(context));
		}
	}

	RemoteViews getViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notes);
		views.setOnClickPendingIntent(R.id.widgetNewBtn, getPendingIntent(context, 0, "TAG_NEW", "TAG_NEW"));
		views.setOnClickPendingIntent(R.id.widgetSyncBtn, getPendingIntent(context, 1, "TAG_SYNC", "TAG_SYNC"));

		// Queued before the rows, so the container holds only this update's rows.
		views.removeAllViews(R.id.listViewWidget);
		File dir = NotesTools.getNotesDir(context);
		File[] files = (dir == null) ? null : dir.listFiles(new SMEFileFilter());
		// No notes folder, or one that cannot be listed, leaves the buttons with an empty list.
		if (files == null) {
			return views;
		}
		Arrays.sort(files, new FileComparator());

		for (int i = 0; i < files.length; i++) {
			// Shown as in NotesBrowserForm: the last extension is stripped.
			String name = files[i].getName();
			int index = name.lastIndexOf(".");
			// Example: plan.v2.txt shows as plan.v2; a name without a dot, folder or file, stays
			// whole.
			if (index != -1) {
				name = name.substring(0, index);
			}
			int resId = files[i].isDirectory() ? R.drawable.ic_list_folder : R.drawable.ic_list_file_note;

			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_notes_item);
			row.setTextViewText(R.id.text, name);
			row.setTextViewCompoundDrawables(R.id.text, resId, 0, 0, 0);
			row.setOnClickPendingIntent(R.id.text, getPendingIntent(context, i + 2, "TAG_NODE_ID", files[i].getAbsolutePath()));
			views.addView(R.id.listViewWidget, row);
		}
		return views;
	}

	/**
	 * Each tap gets its own request code: intents that differ only in extras would otherwise share
	 * one PendingIntent.
	 */
	PendingIntent getPendingIntent(Context context, int requestCode, String tag, String value) {
		Intent intent = new Intent(context, MainActivity.class);
		// Required to start an activity from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("TAG_FROM_NOTE_WIDGET", true);
		intent.putExtra(tag, value);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so a row whose file changed opens the new path.
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
