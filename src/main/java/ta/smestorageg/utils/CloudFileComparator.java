/*
 * Orders CloudFileInfo entries so that directories come before files, then by the criterion given
 * to the constructor, which defaults to name. compare runs compareByType first and uses the switch
 * only to break a tie. Any exception inside a helper makes that helper return 0, so the two
 * entries count as equal.
 */
package ta.smestorageg.utils;

import java.util.Comparator;

import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class CloudFileComparator implements Comparator<CloudFileInfo>{
	
	SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;
	
	public CloudFileComparator(){
		
	}
	
	public CloudFileComparator(SortCriteriaEnum type){
		mSortType = type;
	}
	
	public int compareByName(CloudFileInfo lhv, CloudFileInfo rhv ){
		try{
			// Case-insensitive; a null name throws, which is caught and read as equal.
			return lhv.getFileName().compareToIgnoreCase(rhv.getFileName()); 
		}
		catch(Exception e){
			return 0;
		}
	}
	
	public int compareBySize(CloudFileInfo lhv, CloudFileInfo rhv){
		
		try{	
			long lhvSize = lhv.getFileSize();
			long rhvSize = rhv.getFileSize();
			return Long.compare(lhvSize, rhvSize);
		}
		catch(Exception e){
			return 0;
		}
	}
	
	public int compareByDate(CloudFileInfo lhv, CloudFileInfo rhv){
		
		try{
			long lhvModified = lhv.getModified();
			long rhvModified = rhv.getModified();
			
			// Only the sign of the difference is used: 500 against 800 gives -300, so the result
			// is -1.
			long diff = lhvModified - rhvModified;
			if(diff == 0)
				return 0;
			
			if(diff < 0)
				return -1;
			
			return 1;
		}
		catch(Exception e){
			return 0;
		}
	}
	
	public int compareByType(CloudFileInfo lhv, CloudFileInfo rhv){
		
		try{
			// A directory against a file gives -1; two directories or two files give 0, so compare
			// falls through to the chosen criterion.
			if (lhv.isDirectory() && rhv.isDirectory())
				return 0;
	
			if (lhv.isDirectory())
				return -1;
			
			if (rhv.isDirectory())
				return 1;
			
			return 0;
		}
		catch(Exception e){
			return 0;
		}
	}

	@Override
	public int compare(CloudFileInfo lhv, CloudFileInfo rhv) {
		
		int result = compareByType(lhv, rhv);
		if(result != 0)
			return result;
		
		switch(mSortType){
		
			case SORT_BY_DATE:
				return compareByDate(lhv, rhv);
			case SORT_BY_NAME:
				return compareByName(lhv, rhv);
			// Type order was already applied above, so entries of the same kind are ordered by
			// name.
			case SORT_BY_TYPE:
				return compareByName(lhv, rhv);
			case SORT_BY_SIZE:
				return compareBySize(lhv, rhv);
		}
		
		return 0;
	}
}
