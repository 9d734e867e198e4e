/*
 * Lists the network tasks held by a bound NetworkService and lets the user cancel and remove one
 * through a quick-action popup. Binding in onCreate leads to onServiceConnected, which stores the
 * service, starts a background thread and does a first refresh. That thread then calls doRefresh
 * about every 1.75 seconds, and each refresh runs on the UI thread and replaces the list's adapter
 * with a fresh snapshot of the service's tasks. Click, long click and selection store the chosen
 * task in mSelected, which the popup's actions then act on. onDestroy stops the loop by clearing
 * mDoUpdates, then unbinds.
 */
package ta.smestorageg.forms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import net.londatiga.android.QuickAction;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;

public class NetActivtiesForm extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener  {

    NetworkService mNetSerivce;  
	ListView mList;
	/**
	 * Holds the task object rather than its position, so it stays the same task after the adapter
	 * is rebuilt on the next refresh; null means nothing is chosen.
	 */
	NetworkTask mSelected;
    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mList = (ListView) findViewById(R.id.listView);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
	
		bindService(new Intent(this, NetworkService.class), mSrcConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	public int getLayoutXML() {
		return R.layout.net_activities_form;
	}
		
	/**
	 * An out-of-range position or a non-task item throws inside the try, which is ignored, so the
	 * earlier selection is kept.
	 */
	void setSelected(int pos) {
		try {
			mSelected = (NetworkTask)mList.getItemAtPosition(pos);
		} catch (Exception e) {
		}
		
		
	}	

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		setSelected(position);
		showQuickAction(v);
		
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        setSelected(position);
		showQuickAction(v);
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        setSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;
    }
    	
	@Override
    public void onDestroy() {
		// Cleared before unbinding so the update thread leaves its loop after its current sleep
		// instead of refreshing a destroyed screen.
		mDoUpdates = false;
		super.onDestroy();
		unbindService(mSrcConnection);				
	}	
	    
    /**
     * Takes a snapshot of the service's tasks when the adapter is built and does not follow later
     * changes, which is why doRefresh builds a new adapter each time.
     */
    public class NetActAdapter extends BaseAdapter {

        protected LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<NetworkTask> mTasks = new ArrayList<NetworkTask>();
        
		public NetActAdapter() {
			// Needs a connected service: with mNetSerivce null this throws, so callers check it
			// first or catch the failure. Hashtable order is unspecified, so rows can change order
			// between refreshes.
			Hashtable<String, NetworkTask> ht = mNetSerivce.getCurrentTasks();
			Enumeration<NetworkTask> tasks = ht.elements();
			while (tasks.hasMoreElements()) {
				mTasks.add(tasks.nextElement());				
			}
		}
        
        @Override
        public int getCount() {
                return mTasks.size();
        }

        @Override
        public Object getItem(int position) {
                return mTasks.get(position);
        }

        @Override
        public long getItemId(int position) {
                // The row's position serves as its id, so ids are not stable across refreshes.
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                
        	// Rows are reused when Android passes one back and only new ones are inflated; all
        	// three text fields are set every time so a reused row shows no stale text.
        	if (convertView==null)
        		convertView = mInflater.inflate(R.layout.net_act_list_item, parent, false);
        	
    		((TextView)convertView.findViewById(R.id.taskType)).setText(mTasks.get(position).getTaskLabel(NetActivtiesForm.this));
    		((TextView)convertView.findViewById(R.id.fileName)).setText(mTasks.get(position).getFileName(NetActivtiesForm.this));
    		((TextView)convertView.findViewById(R.id.prgInfo)).setText(mTasks.get(position).getProgressMessage(NetActivtiesForm.this));
            return convertView;
        }

    }

	/**
	 * Written on the main thread and read by the update thread; set true on connect and false in
	 * onDestroy.
	 */
	boolean mDoUpdates;
	
	private ServiceConnection mSrcConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	        
	    	// The service is bound: keep a reference to it and start
	    	// refreshing the task list periodically.
	    	mNetSerivce = ((NetworkService.MyBinder)service).getService();
	    	mDoUpdates = true;
	    	// After a reconnect the thread is still running; it is started once.
	    	if (!mUpdateThread.isAlive())
	    		mUpdateThread.start();
	    	doRefresh(true);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // The connection with the service was lost.
	    	mNetSerivce = null;
	    }
	};	
	
	/**
	 * Loops while mDoUpdates is true, posting a refresh to the UI thread and then sleeping 1750
	 * ms, so the list is rebuilt roughly every 1.75 seconds.
	 */
	Thread mUpdateThread = new Thread(new Runnable(){
		@Override
		public void run() {
			while (mDoUpdates) {
				doRefresh(false);
				try {
					Thread.sleep(1750);
				} catch (Exception e) {}
			}
		}
	});
	
	/**
	 * first_run is true only for the call from onServiceConnected, so the empty-list toast appears
	 * at most once per connection rather than on every poll.
	 */
	void doRefresh(final boolean first_run) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
		    	// While the service is disconnected there is nothing to list.
		    	if (mNetSerivce == null)
		    		return;
		    	NetActAdapter na = new NetActAdapter();
		    	mList.setAdapter(na);
		    	
		    	if (first_run)
			    	if (na.getCount()==0)
			    		Toast.makeText(NetActivtiesForm.this, getString(R.string.AllDOne), Toast.LENGTH_SHORT).show();				
			}
		});
	}
	
	static final int MENU_ITEM_CANCEL = 1;
	static final int MENU_ITEM_CLEAR = 2;

	@Override
	protected void showQuickAction(View v) {
		
		if (v==null)
			return;
		
		final QuickAction qa = new QuickAction(this);
		
		// The help item is added every time; the other two appear only when a task is selected.
		qa.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
		
		if (mSelected!=null) {
			qa.addActionItem(makeItem(MENU_ITEM_CLEAR, R.string.cancel, R.drawable.ic_menu_cancel));
			qa.addActionItem(makeItem(MENU_ITEM_CANCEL, R.string.Remove, R.drawable.ic_menu_close));
		}
		
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
					// Both ids do the same work: cancel the task, remove it from the service by
					// its ID, then rebuild the list. Each step has its own try so a failure in one
					// does not skip the others.
					case MENU_ITEM_CANCEL:
					case MENU_ITEM_CLEAR:
						try {
							mSelected.cancel();
						} catch (Exception e) {}
						
						try {
							mNetSerivce.removeTask(mSelected.getID());
						} catch (Exception e) {}
	
						try {
					    	NetActAdapter na = new NetActAdapter();
					    	mList.setAdapter(na);
						} catch (Exception e) {}
						
						break;
				}
			}
		});
		
		qa.show(v);
		
	}

}
