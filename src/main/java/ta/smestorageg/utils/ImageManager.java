package ta.smestorageg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads images off the UI thread. Requests go on a stack, so the most recent is served first. One
 * background thread decodes each image from the disk cache or the network. Decoded bitmaps stay in
 * imageMap for the life of this object.
 */
public class ImageManager {

	private Map<String, Bitmap> imageMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private File mCacheDir;

	private ImageQueue imageQueue = new ImageQueue();

	private Thread imageLoaderThread = new Thread(new ImageQueueManager());

	/**
	 * The loader thread is created here but only started by the first queueImage call.
	 */
	public ImageManager(Context context, String imagesRoot) {
		// Make background thread low priority
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		mCacheDir = FoldersCache.getImageCacheFolder(context, imagesRoot);
	}

	public File getCacheDir() {
		return mCacheDir;
	}

	/**
	 * fileID must equal the view's tag when the download finishes, or the result is not shown.
	 */
	public void displayImage(String url, ImageView imageView, String fileID) {
		if (imageMap.containsKey(url)) {
			Bitmap b = imageMap.get(url);
			if (b != null) {
				imageView.setColorFilter(null);
				imageView.setImageBitmap(b);
			}
		} else {
			queueImage(url, imageView, fileID);
		}
	}

	private void queueImage(String url, ImageView imageView, String fileID) {
		// Clean, push and notifyAll hold the stack's monitor: the loader cannot pop while Clean
		// walks the stack, and only then is the loader waiting on that monitor woken.
		synchronized (imageQueue.imageRefs) {
			// This ImageView might have been used for other images, so we clear
			// the queue of old tasks before starting.
			imageQueue.Clean(imageView);
			ImageRef p = new ImageRef(url, imageView, fileID);
			imageQueue.imageRefs.push(p);
			imageQueue.imageRefs.notifyAll();
		}
		// Start thread if it's not started yet
		if (imageLoaderThread.getState() == Thread.State.NEW) {
			imageLoaderThread.start();
		}
	}

	// Task for the queue
	private class ImageRef {
		public String url;
		public ImageView imageView;
		public String mFileID;

		public ImageRef(String url, ImageView imageView, String fileID) {
			this.url = url;
			this.imageView = imageView;
			mFileID = fileID;
		}
	}

	// stores list of images to download
	private class ImageQueue {
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		// removes all instances of this ImageView
		public void Clean(ImageView view) {
			// The index advances only when nothing was removed, since remove shifts later items
			// down.
			for (int i = 0; i < imageRefs.size();) {
				if (imageRefs.get(i).imageView == view)
					imageRefs.remove(i);
				else
					++i;
			}
		}
	}

	private class ImageQueueManager implements Runnable {
		public void run() {
			try {
				while (true) {
					// Thread waits until there are images in the queue to be
					// retrieved
					if (imageQueue.imageRefs.size() == 0) {
						synchronized (imageQueue.imageRefs) {
							imageQueue.imageRefs.wait();
						}
					}
					// When we have images to be loaded
					if (imageQueue.imageRefs.size() != 0) {
						ImageRef imageToLoad;
						synchronized (imageQueue.imageRefs) {
							imageToLoad = imageQueue.imageRefs.pop();
						}
						Bitmap bmp = getBitmap(imageToLoad.url);
						if (bmp != null) {
							imageMap.put(imageToLoad.url, bmp);

							// Use an object implementing Runnable to update the
							// UI
							Object tag = imageToLoad.imageView.getTag();
							// The view may have been rebound to another file during the download;
							// its tag is expected to be a String.
							if (tag != null && (((String) tag).equals(imageToLoad.mFileID))) {
								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(tag.toString(), bmp,
										imageToLoad.imageView);
								Activity a = getActivity(imageToLoad.imageView);
								// setImageBitmap has to run on the UI thread.
								a.runOnUiThread(bmpDisplayer);
							}
						}
					}

					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The name is the URL from "&fi_id=" onward. For example, "...?a=1&fi_id=42" gives
	 * "&fi_id=42". Without that marker, indexOf returns -1 and substring throws.
	 */
	public File getFileForURL(String url) {
		// Creating an unique file name for each file from the url, so the
		// files can be loaded when they are needed.
		String filename = url.substring(url.indexOf("&fi_id="));

		// Creates file in the cache dir
		return new File(mCacheDir, filename);
	}

	/**
	 * Tries the disk cache first, then downloads, decodes and writes the image to the cache. Any
	 * exception yields null, which the loader skips.
	 */
	public Bitmap getBitmap(String url) {
		try {
			File f = getFileForURL(url);

			// from cache
			Bitmap b = BitmapFactory.decodeFile(f.getPath());
			if (b != null)
				return b;

			// from web
			Bitmap bitmap = null;
			InputStream is = new URL(url).openConnection().getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			writeFile(bitmap, f);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Write the bitmap to the cache file
	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality value 80 is ignored.
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	// Need this to get access to the Main UI thread
	private Activity getActivity(ImageView view) {
		// Unwraps ContextWrapper layers until an Activity is found; returns null if there is none.
		Context context = view.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	// Used to display bitmap in the UI thread
	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		String mTag;

		public BitmapDisplayer(String tag, Bitmap bitmap, ImageView imageView) {
			mTag = tag;
			this.bitmap = bitmap;
			this.imageView = imageView;
		}

		/**
		 * The tag is rechecked because the view may have been rebound between posting and running.
		 */
		public void run() {
			if (bitmap != null) {
				if (mTag.equals(imageView.getTag())) {
					imageView.setColorFilter(null);
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

}
