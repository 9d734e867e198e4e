/*
 * Shows the progress of a server background task held in the static mTask, which must be set
 * before this screen opens because onCreate already reads it. Every resume starts a thread that
 * re-fetches the task from the server every 500 ms and has updateStatus refresh three text lines.
 * onPause stops that thread. When the task status reads "c", the screen finishes with RESULT_OK;
 * the exit button finishes with MainActivity.RESULT_CODE_EXIT instead.
 */
package ta.smestorageg.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

public class SyncProgressScreen extends BaseActivity 
{
     TextView mStatLines [];
     public static BackgroundTask mTask;
     boolean mStop;
     /** The polling thread of the latest resume; an older one stops at its next check. */
     volatile Thread mPoller;
	 
     @Override
     public void onCreate(Bundle savedInstanceState) 
     {
      super.onCreate(savedInstanceState);      
      Button b = (Button)findViewById(R.id.exitBtn);
      setViewBg(b);
      b.setOnClickListener(new View.OnClickListener() 
      {
           @Override
           public void onClick(View v) 
           {
            setResult(MainActivity.RESULT_CODE_EXIT);
            finish();
           }       
       });
      // Slot order matters to updateStatus: message, then status text, then percentage.
      mStatLines=new TextView[3];
      mStatLines[0]=(TextView) findViewById(R.id.stat_line1);
      mStatLines[1]=(TextView) findViewById(R.id.stat_line2);
      mStatLines[2]=(TextView) findViewById(R.id.stat_line3);
      updateStatus();     
     }
     
     @Override
     public int getLayoutXML() 
     {     
        return R.layout.sync_prg_form;
     }
     
     @Override
     protected void onResume() 
     {
        super.onResume();     
        // Cleared on every resume because each resume starts a new polling thread. onPause sets
        // it, and the thread sees it after its current cycle; a thread that a later resume
        // replaced stops then too.
        mStop=false;
        Thread t= new Thread( new Runnable() 
        {           
            @Override
            public void run() 
            { 
            try 
            {
              while (!mStop && mPoller == Thread.currentThread())
              {
         	    // Each poll replaces mTask with a fresh copy fetched by the previous copy's id.
         	    mTask=ServerCalls.getBgTaskInfo(getSettings(), mTask.getID());
         	    Thread.sleep(500);
                // updateStatus touches views, so it is handed to mHandler instead of being called
                // from this worker thread.
                mHandler.post(new Runnable()
                {                
                   @Override
  				   public void run() 
                   {
          		    updateStatus();  				   
          		   }          		
      			 });
              }
 			} 
            catch (Exception e)
 			{}
            }           
         });
         // Assigned before start so the new thread's first loop check already sees itself as the
         // current poller.
         mPoller = t;
         t.start();
     }
     
     @Override
     protected void onPause()
     {
      super.onPause();
      mStop=true;
     }
             
     void updateStatus()
     {
      mStatLines[0].setText(mTask.getValueSafe("bt_message"));
      mStatLines[1].setText(mTask.getValueSafe("bt_statustext"));
      mStatLines[2].setText(getString(R.string.Progress)+" "+mTask.getValueSafe("bt_procent")+"%");
      // The comparison ignores case, so "C" also counts as complete.
      if(mTask.getValueSafe("bt_status").equalsIgnoreCase("c"))
      {
       setResult(RESULT_OK);
       finish();
      }
     }
   }
