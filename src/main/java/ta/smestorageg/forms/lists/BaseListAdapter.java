/*
 * Backs an Android list with an array of ListItem rows, each drawn into the list_item layout with
 * a main icon, a label, an optional trailing icon and an optional second text row. getView fills a
 * new or recycled row from the item at that position. When an item asks for thumbnails and carries
 * an object, getThumNail reads an image file named by that object's string form, and a thumbnail
 * it finds replaces the resource icon. Icons are tinted with the color filter from BaseActivity
 * unless the skip flags are set.
 */
package ta.smestorageg.forms.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;

public class BaseListAdapter extends BaseAdapter {

	protected boolean mSkipMoreFilter;

	protected LayoutInflater mInflater;
	
	protected ListItem[] mItems;
	
	protected Context mCtx;
	
	protected boolean mSkipFilter;

	/**
	 * Passes true for both flags, so the main icon is drawn without the activity color filter.
	 */
	public BaseListAdapter(Context ctx, ListItem[] items) {
		this(ctx,items,true,true);
	}
	
	public BaseListAdapter(Context ctx, ListItem[] items,boolean skipFilter,boolean skipThumb) {
		// The caller's array is kept as is, so changes getView makes to an item, such as setting
		// mIconID, land in that same item.
		mItems = items;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		mCtx = ctx;
		mSkipFilter = skipFilter;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//recycled view: clear the previous icon
		View ret = convertView;
		if (ret == null) {
			// attachToRoot is false because the list adds the returned row itself.
			ret = mInflater.inflate(R.layout.list_item, parent, false);
		} else {
			((ImageView)ret.findViewById(R.id.icon)).setImageDrawable(null);
		}
		
		Drawable iconD = mItems[position].mIcon;
		
		// A thumbnail that is found sets the item's own mIconID to -1, so the drawable branch
		// below shows the thumbnail instead of the resource icon.
		if (mItems[position].mHaveThumbnials && mItems[position].mObject != null) {
			iconD = getThumNail(mItems[position].mObject.toString());
			if (iconD != null) {
				//if we have thumb dont show icon and use thumb as icon
				mItems[position].mIconID = -1;
			}
		}
		
		// -1 means no icon resource. A resource id wins over the drawable, which is used only when
		// mIconID is -1.
		if (mItems[position].mIconID != -1) {
			((ImageView)ret.findViewById(R.id.icon)).setImageResource(mItems[position].mIconID);
			if (!mSkipFilter) {
				LightingColorFilter filter = BaseActivity.getColorFilter(mCtx);
				if (filter != null) {
					((ImageView)ret.findViewById(R.id.icon)).setColorFilter(filter);
				}
			}
		} else if (iconD != null){
			((ImageView)ret.findViewById(R.id.icon)).setImageDrawable(iconD);
		} else{
			((ImageView)ret.findViewById(R.id.icon)).setImageDrawable(null);
		}
		
		((TextView)ret.findViewById(R.id.lbl_text)).setText(mItems[position].mTxt);
		
		if (mItems[position].mMoreIconID != -1) {
			((ImageView)ret.findViewById(R.id.icon_more)).setImageResource(mItems[position].mMoreIconID);
			if (!mSkipMoreFilter) {
				LightingColorFilter filter = BaseActivity.getColorFilter(mCtx);
				if (filter != null) {
					((ImageView)ret.findViewById(R.id.icon_more)).setColorFilter(filter);
				}
			}
		} else {
			((ImageView)ret.findViewById(R.id.icon_more)).setImageDrawable(null);
		}
		
		// Null or empty details hide the second row with GONE, so the row shrinks to one line.
		// HTML details are parsed with Html.fromHtml first.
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
	 * Returns the image's embedded EXIF thumbnail if it has one, otherwise the file decoded and
	 * downsampled toward 48 by 48 pixels. Any exception gives null.
	 */
	BitmapDrawable getThumNail(String fileName) {
		try {
			ExifInterface ei  = new ExifInterface(fileName);
		    if (ei.hasThumbnail()) {
		    	byte[] imgdata = ei.getThumbnail();
		         Bitmap icon = BitmapFactory.decodeByteArray (imgdata, 0, imgdata.length);
		         return new BitmapDrawable(icon);
		    }
		    
			 BitmapFactory.Options options = new BitmapFactory.Options(); 
			 // The first pass reads only the image size into outWidth and outHeight, without
			 // decoding any pixels.
			 options.inJustDecodeBounds = true; 
			 BitmapFactory.decodeFile(fileName, options);
			 float reqWidth = 48;
			 float reqHeight = 48;

			 // The sample size is the larger ratio, rounded up. For example, a 1000 by 600 image
			 // gives ceil(20.83)=21 and ceil(12.5)=13, so inSampleSize is 21.
			 int heightRatio = (int)Math.ceil(options.outHeight/reqHeight); 
			 int widthRatio = (int)Math.ceil(options.outWidth/reqWidth); 
		     if (heightRatio > 1 || widthRatio > 1) {
		         if (heightRatio > widthRatio) {
		        	 options.inSampleSize = heightRatio; 
		         } else {
		            options.inSampleSize = widthRatio;
		         }  
		     }
		     // The second pass decodes the pixels with that sample size.
		     options.inJustDecodeBounds = false;
		     
		     
			return new BitmapDrawable(BitmapFactory.decodeFile(fileName, options));
		} catch (Exception ex) {
			return null;
		}
		
		
	}

}
