/*
 * Lists cloud files in the same row layout as BaseListAdapter, using its own getView. For items
 * with an icon resource, getWebThumb can replace the icon with a server thumbnail drawn by
 * ImageManager. It does this only on Wi-Fi and only for png, jpg, jpeg or bmp files, and it puts
 * the file id and the thumbnail click listeners on that ImageView. The trailing icon carries the
 * item's object as its tag and calls the comments listener when tapped.
 */
package ta.smestorageg.forms.lists;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class RemoteFilesListAdapter extends BaseListAdapter{

	ImageManager mImageManager;

	View.OnClickListener mThumbNailListener;
	View.OnLongClickListener mThumbNailLongListener;
	View.OnClickListener mCommentsListener;
	

	public RemoteFilesListAdapter(Context ctx, ListItem[] items, String imagesRoot, View.OnClickListener thumbNailListener, View.OnLongClickListener thumbNailLongListener, View.OnClickListener commentsListener) {
		// skipFilter defaults to true here.
		this(ctx,items,true, imagesRoot,thumbNailListener,thumbNailLongListener,commentsListener);
	}
	
	public RemoteFilesListAdapter(Context ctx, ListItem[] items,
			boolean skipFilter, String imagesRoot, View.OnClickListener thumbNailListener, View.OnLongClickListener thumbNailLongListener, View.OnClickListener commentsListener) {
		super(ctx, items,skipFilter,false);

		// With no images root there is no ImageManager, so getWebThumb returns false for every row
		// and the resource icon stays.
		if (imagesRoot != null) {
			mImageManager = new ImageManager(mCtx,imagesRoot);
		}
		
		mThumbNailListener = thumbNailListener;
		mThumbNailLongListener = thumbNailLongListener;
		mCommentsListener = commentsListener;
	}
	
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View ret = convertView;
		if (ret == null) {
			ret = mInflater.inflate(R.layout.list_item, parent, false);
		} else {
			((ImageView)ret.findViewById(R.id.icon)).setImageDrawable(null);
		}


		Drawable iconD = mItems[position].mIcon;

		if (mItems[position].mIconID != -1) {
			((ImageView)ret.findViewById(R.id.icon)).setImageResource(mItems[position].mIconID);
			if (!mSkipFilter) {
				LightingColorFilter filter = BaseActivity.getColorFilter(mCtx);
				if (filter != null) {
					((ImageView)ret.findViewById(R.id.icon)).setColorFilter(filter);
				}
			}
			// The object of an item with an icon resource must be a CloudFileInfo, or this cast
			// throws. The resource icon is set first, so a row that gets no thumbnail request
			// keeps it.
			getWebThumb((CloudFileInfo)mItems[position].mObject, (ImageView)ret.findViewById(R.id.icon));
		} else if (iconD != null) {
			((ImageView)ret.findViewById(R.id.icon)).setImageDrawable(iconD);
		}

		((TextView)ret.findViewById(R.id.lbl_text)).setText(mItems[position].mTxt);

		if (mItems[position].mMoreIconID != -1) {
			((ImageView)ret.findViewById(R.id.icon_more)).setImageResource(mItems[position].mMoreIconID);
			// The tag tells mCommentsListener which item's object belongs to the tapped row.
			ret.findViewById(R.id.icon_more).setTag(mItems[position].mObject);
			ret.findViewById(R.id.icon_more).setOnClickListener(mCommentsListener);
		} else {
			((ImageView)ret.findViewById(R.id.icon_more)).setImageDrawable(null);
			// A recycled row must not open the previous row's comments.
			ret.findViewById(R.id.icon_more).setTag(null);
			ret.findViewById(R.id.icon_more).setOnClickListener(null);
			ret.findViewById(R.id.icon_more).setClickable(false);
		}

		if (mItems[position].mDetails != null && mItems[position].mDetails.length() > 0) {
			ret.findViewById(R.id.secon_row).setVisibility(View.VISIBLE);
			if (!mItems[position].mDetailsIsHTML) {
				((TextView)ret.findViewById(R.id.secon_row)).setText(mItems[position].mDetails);
			} else {
				((TextView)ret.findViewById(R.id.secon_row)).setText(Html.fromHtml(mItems[position].mDetails));
			}
		} else {
			ret.findViewById(R.id.secon_row).setVisibility(View.GONE);
		}

		return ret;
	}

	/**
	 * Returns true only when a thumbnail is requested. That needs an ImageManager, Wi-Fi, and an
	 * extension that is png, jpg, bmp or jpeg after lower-casing. For example, JPG passes, while
	 * gif returns false.
	 */
	boolean getWebThumb(CloudFileInfo info, ImageView iv) {
		String type = info.getFileExt();

		if (mImageManager == null || !Utils.isOnWiFi(mCtx) || type == null || type.length() == 0) {
			return false;
		}

		type = type.toLowerCase();

		if (!"png".equals(type) && !"jpg".equals(type) && !"bmp".equals(type) && !"jpeg".equals(type)) {
			// Clears any file id left by an earlier row on this recycled icon view.
			iv.setTag(null);
			return false;
		}
		// Builds the request for the file's thumbnail at SMALL_THUM_SIZE from the stored settings.
		String thumUrl = ServerCalls.makeFileThumbReq(new SettingsStore(mCtx),info.getID(),CloudsFileExplorer.SMALL_THUM_SIZE);

		// The file id tag lets the thumbnail listeners tell which file was tapped.
		iv.setTag(info.getID());

		if (mThumbNailListener != null) {
			iv.setOnClickListener(mThumbNailListener);
		}
		if (mThumbNailLongListener != null) {
			iv.setOnLongClickListener(mThumbNailLongListener);
		}
		
		mImageManager.displayImage(thumUrl, iv,info.getID());
		return true;
	}


}
