/*
 * Lists the server's background tasks and lets the user restart or clear one. doServerDataLoad
 * fetches the tasks into mTasks on a worker thread, then on the UI thread turns them into list
 * items and binds a TasksAdapter that shows each title, a tinted icon and the task's bt_message.
 * Selecting or long-pressing a row sets mSelected, and the long-press menu sends a restart or
 * delete call through ServerCallTask. onTaskFinished reports an error or else replaces this form
 * with a new instance of itself.
 */
package ta.smestorageg.forms;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

public class  BgTasksForm extends GenericServerListForm {
	/**
	 * Quick-action ids; they differ from MENU_ITEM_HELP (110), which this form's help menu also
	 * uses.
	 */
	static final int  MENU_ITEM_RESTART = 11, MENU_ITEM_CLEAR = 12;

	@Override
	protected String getPageTitle() {
		return this.getString(R.string.bg_tasks);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	BackgroundTask[] mTasks;
	/**
	 * Empty: this form reads no extras from its intent.
	 */
	@Override
	void getIntentData() {
	
	}

	
	
	BackgroundTask mSelected;
	
	/**
	 * pos indexes mTasks directly; this matches because getItems builds exactly one item per task
	 * in the same order.
	 */
	@Override
	public void setSelected(final int pos){
		mSelected = mTasks[pos];
	}
	
	
	@Override
	public boolean onItemLongClick(@SuppressWarnings("rawtypes") AdapterView parent,	View v, int position, long id) {
		// Returning true consumes the long press, so no normal click follows it.
		super.onItemLongClick(parent, v, position, id);
		showTaskOptions(v);
		return true;
	}

	@Override
	ListItem[] getItems() {
		// Before the first load mTasks is null, and an empty array gives an empty list.
		if(this.mTasks == null){
			return new ListItem[0];
		}
		ListItem[] ret_val = new ListItem[mTasks.length];
		for(int i = 0; i < mTasks.length; i++){
			ret_val[i] = new ListItem(mTasks[i].getTitle(), R.drawable.ic_list_task);
			ret_val[i].mObject = mTasks[i];
		}
		return ret_val;
	}
	




	@Override
	void doDataLoad() throws Exception{
		mTasks = ServerCalls.getBackgroundTasks(this.getSettings());
	}
	
	
	@Override
	public void onItemSelected(@SuppressWarnings("rawtypes") AdapterView parent,	View v, int position, long id) {
		this.setSelected(position);
	}

	@Override
	public void onNothingSelected(@SuppressWarnings("rawtypes") AdapterView parent) {
		mSelected = null;
		
	}

	@Override
	public void doServerDataLoad() {
		// The wait dialog is closed by the posted UI runnable on success, or by showErrT's showErr
		// on failure.
		this.showWait();
		
			Thread runner = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						doDataLoad();
						// Views may only be touched on the UI thread, so the adapter and listeners
						// are set in a runnable posted through mHandler.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {

								mAdapter = new TasksAdapter(getItems());
								mList = (ListView)findViewById(R.id.listView);
								mList.setAdapter(mAdapter);
								mList.setOnItemClickListener(BgTasksForm.this);
								mList.setOnItemLongClickListener(BgTasksForm.this);
								mList.setOnItemSelectedListener(BgTasksForm.this);
								closeWaitDirect();
							}
						});
					}catch(Exception ex){
						showErrT(getString(R.string.Errorgettingloadingdatafromserver), ex);
					}
					
				}
			});
			
			runner.start();
		
	}
	
	protected void showTaskOptions(final View anchor){
		if(anchor == null){
			return;
		}
		
		final QuickAction qa = new QuickAction(this);
		
		// Clear is offered only for completed tasks; Restart is always added.
		if(mSelected != null) {
			if(mSelected.isCompleted()){
			   qa.addActionItem(makeItem(MENU_ITEM_CLEAR, R.string.ClearEntry,R.drawable.ic_menu_discard));
			}
		}
		qa.addActionItem(makeItem(MENU_ITEM_RESTART, R.string.Restart,R.drawable.ic_menu_restart));
		
		
		qa.setOnActionItemClickListener(new  net.londatiga.android.QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(net.londatiga.android.QuickAction source, int pos, int actionId) {
				
				String bt_txt = null;
				switch(actionId) {
				
				case MENU_ITEM_RESTART:{
					bt_txt = ServerCalls.makeRestartBGTask(getSettings(), mSelected.getID());
					break;
				}
				case MENU_ITEM_CLEAR:{
					bt_txt = ServerCalls.makeDeleteBGTask(getSettings(), mSelected.getID() );
					break;
				}
				default:{
					break;
				}
				}

				// Only the two known ids produce call text; for any other id bt_txt stays null and
				// no server call is made.
				if(bt_txt != null){
					ServerCallTask sct = new ServerCallTask(BgTasksForm.this, 
		        			                               actionId,
		        			                               null, 
		        			                               bt_txt);
					sct.execute();
				}

			}
		});
		qa.show(anchor);
	}

	class TasksAdapter extends BaseListAdapter{
		/**
		 * The filter is read once when the adapter is created and reused for every row.
		 */
		LightingColorFilter mFilter = getColorFilter(BgTasksForm.this);

		public TasksAdapter(ListItem[] source) {
			super(BgTasksForm.this, source);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View ret_val = null;
			// A recycled row view is reused as is, so every field below is set again for each
			// position.
			if(convertView == null) {
				ret_val = mInflater.inflate(R.layout.bg_task_list_item, parent, false);
			} else {
				ret_val = convertView;
			}
			if(mItems[pos].mIconID != -1) {
				//no caching here!!!
				((ImageView)ret_val.findViewById(R.id.icon)).setImageResource(mItems[pos].mIconID);
			}else if(mItems[pos].mIcon != null){
				((ImageView)ret_val.findViewById(R.id.icon)).setImageDrawable(mItems[pos].mIcon);
			}
			
			if(mFilter != null) {
				Drawable dr = ((ImageView)ret_val.findViewById(R.id.icon)).getDrawable();
				if(dr != null){
			        dr.setColorFilter(mFilter);
				}
			}
			
			((TextView)ret_val.findViewById(R.id.lbl_text)).setText(mItems[pos].mTxt);
			
			// The status line shows the task's bt_message value.
			String status = ((BackgroundTask)mItems[pos].mObject).getValueSafe("bt_message");
			
			((TextView)ret_val.findViewById(R.id.status_txt)).setText(status);
			
			return ret_val;
		}
	}

	@Override
	protected void showQuickAction(final View anchor) {
		if(anchor == null){
			return;
		}
		
		final QuickAction qa = new QuickAction(this);
		
		// Help is added only when the HasHelp resource is "yes", otherwise the menu is shown with
		// no items.
		if(this.hasFeature(R.string.HasHelp)){
		   qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help,R.drawable.ic_menu_help));
		}
		
		qa.setOnActionItemClickListener(new net.londatiga.android.QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(final net.londatiga.android.QuickAction source, int pos, int actionId) {
				switch(actionId){
				   case MENU_ITEM_HELP:{
		    		         BgTasksForm.this.showHelp();	
		    		           break;
				   }
				}
				
			}
		});
		qa.show(anchor);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Without help the menu stays empty, yet true is still returned.
		if(this.hasFeature(R.string.HasHelp)){
			super.onCreateOptionsMenu(menu);
		}
		return true;
	}


	@Override
	public void onTaskFinished(int result, Object result_obj,XmlPullParser xml_parser, Exception ex) {
		// On error the dialog is shown and the current list stays; on success a new instance of
		// this form opens and this one finishes.
		if(ex != null){
			showErr(getString(R.string.error_title), ex);
			return;
		}
		this.showForm(BgTasksForm.class);
		this.finish();
		
	}
	
	
	

}
