/*
 * Splits a string into tokens at every occurrence of a single separator character.
 */
package ta.smestorageg.forms;

import java.util.Vector;

public class StringUtils 
{
	public static final char SEPARATOR='\n';
	
	public static String [] getStrings(String s, char sep) 
    { 
     Vector<String> vec=getTokens(s,sep); 
     String ret[]; 
     int i; 
     ret=new String[vec.size()]; 
     for(i=0;i<ret.length;i++) 
        ret[i]=vec.elementAt(i).toString(); 
     return(ret); 
    }

   /**
    * Empty tokens between separators are kept and a trailing empty one is dropped, while a null
    * input gives an empty vector. For example, "a\n\nb\n" yields "a", "", "b".
    */
   public static Vector<String> getTokens(String s, char sep) 
    { 
     Vector<String> vec=new Vector<String>();
     if(s==null) 
        return vec; 
     int pos; 
     while((pos=s.indexOf(sep))!=-1) 
      {
       vec.addElement(s.substring(0,pos)); 
       s=s.substring(pos+1); 
      } 
     if(s.length()>0) 
         vec.addElement(s); 
     return(vec); 
    } 
}
