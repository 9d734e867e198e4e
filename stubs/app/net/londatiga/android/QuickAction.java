/*
 * Stand-in for the QuickAction popup library (net.londatiga.android), which no registry serves:
 * a popup list of ActionItems shown over an anchor view; a tap on an item closes the popup and
 * calls the listener with the item's position and action id.
 */
package net.londatiga.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are TextViews added to a vertical track in one focusable PopupWindow made in the
 * constructor; a row's position is fixed when it is added.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;
	private Object mTag;
	private View mAnchor;

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mTrack.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		final int pos = mItems.size();
		mItems.add(action);
		TextView row = new TextView(mContext);
		row.setText(action.getTitle());
		row.setTextColor(Color.WHITE);
		row.setTextSize(16);
		row.setPadding(24, 16, 24, 16);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablePadding(16);
		if (action.getIcon() != null) {
			row.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
			}
		});
		mTrack.addView(row);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public int getActionItemsCount() {
		return mItems.size();
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	public View getAnchor() {
		return mAnchor;
	}

	/**
	 * Shows the popup below the anchor; with no anchor (a menu item without a view of its own)
	 * it shows at the top of the activity's window.
	 */
	public void show(View anchor) {
		mAnchor = anchor;
		// An anchor not yet attached to a window also takes the fallback; with a context that is
		// no Activity, nothing is shown.
		if (anchor != null && anchor.getWindowToken() != null) {
			mWindow.showAsDropDown(anchor);
		} else if (mContext instanceof Activity) {
			View root = ((Activity) mContext).getWindow().getDecorView();
			mWindow.showAtLocation(root, Gravity.TOP | Gravity.END, 0, 0);
		}
	}
}
