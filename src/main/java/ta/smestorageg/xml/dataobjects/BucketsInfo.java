/*
 * Packs the bucket list into one string, default;name:used;name:used, and parses it back;
 * getUsedList joins the names of buckets whose used flag is "y".
 */
package ta.smestorageg.xml.dataobjects;

import ta.smestorageg.forms.StringUtils;

public class BucketsInfo {
	public BucketInfo[] mBuckets;
	public String mDefaultBucketName;
	/***
	 * Format: default;name:used;name:used...
	 * */
	public String toListOne() {
		if (mBuckets == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(mDefaultBucketName);
		
		for (int i = 0; i < mBuckets.length; i++) {
			sb.append(";");
			sb.append(mBuckets[i].mName);
			sb.append(":");
			sb.append(mBuckets[i].mUsed);
		}
		return sb.toString();
	}

	/**
	 * The first token is the default name, and each later token is split at its first ':'; a token
	 * with no ':' leaves that bucket's name and flag null.
	 */
	public static BucketsInfo fromListOne(String s) {
		BucketsInfo info = new BucketsInfo();
		String[] strs = StringUtils.getStrings(s, ';');
		
		info.mDefaultBucketName = strs[0];
		info.mBuckets = new BucketInfo[strs.length - 1];
		
		for (int i = 0; i < info.mBuckets.length; i++) {
			info.mBuckets[i] = new BucketInfo();
			
			int ind = strs[i + 1].indexOf(':');
			if (ind >= 0) {
				info.mBuckets[i].mName = strs[i + 1].substring(0, ind);
				info.mBuckets[i].mUsed = strs[i + 1].substring(ind + 1);
			}
		}
		
		return info;
	}
	
	/**
	 * Example: buckets a:y, b:n and c:y give "a,c"; buckets with a null flag are skipped.
	 */
	public String getUsedList() {
		if (mBuckets == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < mBuckets.length; i++) {
			if (mBuckets[i].mUsed == null) {
				continue;
			}
			
			if (mBuckets[i].mUsed.equals("y")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(mBuckets[i].mName);
			}
		}
		
		return sb.toString();
	}
}
