package ta.smestorageg.utils;

import java.util.Comparator;

import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Directories always sort before files; within each group the order follows mSortType.
 */
public class CloudFileComparator implements Comparator<CloudFileInfo>{
	
	SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;
	
	public CloudFileComparator(){
		
	}
	
	public CloudFileComparator(SortCriteriaEnum type){
		mSortType = type;
	}
	
	public int compareByName(CloudFileInfo n1, CloudFileInfo n2 ){
		// Any exception, such as one from a null name, makes the pair compare as equal.
		try{
			return n1.getFileName().compareToIgnoreCase(n2.getFileName()); 
		}
		catch(Exception e){
			return 0;
		}
	}
	
	public int compareBySize(CloudFileInfo n1, CloudFileInfo n2){
		
		try{	
			long n1Size = n1.getFileSize();
			long n2Size = n2.getFileSize();
			return Long.compare(n1Size, n2Size);
		}
		catch(Exception e){
			return 0;
		}
	}
	
	public int compareByDate(CloudFileInfo n1, CloudFileInfo n2){
		
		try{
			long lf1 = n1.getModified();
			long lf2 = n2.getModified();
			
			long diff = lf1 - lf2;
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
	
	public int compareByType(CloudFileInfo n1, CloudFileInfo n2){
		
		try{
			if (n1.isDirectory() && n2.isDirectory())
				return 0;
	
			if (n1.isDirectory())
				return -1;
			
			if (n2.isDirectory())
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
			// SORT_BY_TYPE orders by name, because the directory/file split is already applied
			// above.
			case SORT_BY_TYPE:
				return compareByName(lhv, rhv);
			case SORT_BY_SIZE:
				return compareBySize(lhv, rhv);
		}
		
		// A sort type not listed above keeps only the directory-first order.
		return 0;
	}
}
