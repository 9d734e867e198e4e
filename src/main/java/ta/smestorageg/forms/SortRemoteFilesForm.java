/*
 * Lets the user pick a sort order for remote files from a radio group. On save, it stores the
 * checked button id in the launching intent and finishes with RESULT_OK. The caller turns that
 * intent back into a SortCriteriaEnum with getSelectedSort.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SortCriteriaEnum;

public class SortRemoteFilesForm extends BaseActivity 
{       
	
	/**
	 * Null data, a missing extra (0) or an unrecognised id all fall back to SORT_BY_NAME.
	 */
	static public SortCriteriaEnum getSelectedSort(Intent data)
	{
	  SortCriteriaEnum ret= SortCriteriaEnum.SORT_BY_NAME;
	  if(data==null)
		  return ret;
	  int rid = data.getIntExtra("GENERIC_DATA_TAG", 0);
	  if(rid==R.id.sortByDate)
		  ret=SortCriteriaEnum.SORT_BY_DATE;
	  else
	  if(rid==R.id.sortBySize)
		  ret=SortCriteriaEnum.SORT_BY_SIZE;
	  else
	  if(rid==R.id.sortByName)
		  ret=SortCriteriaEnum.SORT_BY_NAME;	 
	  else
	  if(rid==R.id.sortByType)
		  ret=SortCriteriaEnum.SORT_BY_TYPE;
	  return ret;
	  
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);  
  	  	View b=findViewById(R.id.saveBtn);
  	  	b.setOnClickListener(this);    
  	  	try
		{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception er) {}
     }
    
    @Override
    public int getLayoutXML() 
    {
     return R.layout.sort_options_form;
    }
         
    @Override
	public void onClick(View v) 
    {
		int id = v.getId();
		if(id==R.id.saveBtn)
		{
		  RadioGroup rg= (RadioGroup) findViewById(R.id.sortType);
		  int rbid = rg.getCheckedRadioButtonId();
		  // With no button checked, getCheckedRadioButtonId returns -1, which getSelectedSort maps
		  // to name order.
		  getIntent().putExtra("GENERIC_DATA_TAG", rbid);
	      this.doFinish(RESULT_OK, getIntent());
		}
	}
	
}
