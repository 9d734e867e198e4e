/*
 * The four keys a sort can use: name, date, size and type.
 */
package ta.smestorageg.utils;

public enum SortCriteriaEnum {
	SORT_BY_NAME, SORT_BY_DATE, SORT_BY_SIZE, SORT_BY_TYPE
}
