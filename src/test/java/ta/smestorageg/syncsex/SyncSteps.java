/*
 * Shared user steps for the sync tests: each helper acts on a screen's R.id.listView, whose rows
 * are read from each ListItem's mTxt, or on the QuickAction popup opened through the
 * R.id.quick_action menu item. Each action ends with Screens.idle, so posted work runs before the
 * next step. tap and longPress first wait until the row appears, since lists can fill in the
 * background.
 */
package ta.smestorageg.syncsex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ta.smestorageg.Screens;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;

/** The user's steps the sync tests share: log in, tap list rows, open the action menu, tap its items. */
class SyncSteps {

	/**
	 * Gives the position of the first row whose text equals text. fail throws an AssertionError,
	 * so the return after it is not reached.
	 */
	static int row(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(((ListItem) list.getAdapter().getItem(i)).mTxt))) {
				return i;
			}
		}
		fail("no row " + text);
		return -1;
	}

	/**
	 * All row texts in adapter order; String.valueOf turns a null mTxt into "null".
	 */
	static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(((ListItem) list.getAdapter().getItem(i)).mTxt));
		}
		return rows;
	}

	/**
	 * Unlike row, this returns false while the list has no adapter yet, so waitFor can poll it.
	 */
	static boolean hasRow(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(((ListItem) list.getAdapter().getItem(i)).mTxt))) {
				return true;
			}
		}
		return false;
	}

	/** Answers the latest dialog with its positive button. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	/** Taps the list row showing text, once the list shows it. */
	static void tap(Activity a, String text) {
		Screens.waitFor(() -> hasRow(a, text));
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = row(a, text);
		// The position also serves as the id, and getView with a null convertView builds a new row
		// view for the click.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Screens.idle();
	}

	static void longPress(Activity a, String text) {
		Screens.waitFor(() -> hasRow(a, text));
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = row(a, text);
		// The long-click listener is called directly with the same arguments a long press would
		// pass.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
		Screens.idle();
	}

	/** The toolbar's action button. */
	static void menu(Activity a) {
		// The assertion requires the activity to report quick_action as handled.
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action)));
		Screens.idle();
	}

	/** Taps the item titled text on the open QuickAction popup. */
	static void action(String text) {
		// The latest popup window the application saw is used; its items are direct children of
		// its content view, each a TextView.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no popup open", w != null && w.isShowing());
		ViewGroup track = (ViewGroup) w.getContentView();
		for (int i = 0; i < track.getChildCount(); i++) {
			View row = track.getChildAt(i);
			if (text.equals(((TextView) row).getText().toString())) {
				row.performClick();
				Screens.idle();
				return;
			}
		}
		fail("no action " + text);
	}

	/** Gives the child's result back to the activity that started it, as Android would. */
	static void result(Activity child, Activity parent) {
		// The child's starting intent is passed along with the result code and result intent that
		// the child set.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Screens.idle();
	}
}
