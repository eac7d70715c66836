/*
 * Receives three kinds of broadcasts. An init action writes a marker file after a 500 ms delay,
 * but only if neither of two marker paths exists. A finish action restarts the CDA activity with
 * that same action. Secret-code broadcasts have their data URI matched against fixed strings to
 * choose the action the CDA activity is started with. The init path shares mContext and
 * mPendingResult with the delayed Runnable, so onReceive must set both before posting it.
 */
package com.melrolia.CDA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.CDAUtil;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;

public class CDAService extends BroadcastReceiver {
		/**
		 * Handler() binds to the Looper of the thread that constructs this receiver, so the
		 * delayed task runs on that thread.
		 */
		private Handler 					mHandler 							= new Handler();
    private Context     			mContext                    = null;
    // Keeps the process alive until the delayed task has run.
    private PendingResult   mPendingResult              = null;
    /**
     * Runs once per init broadcast and needs mContext and mPendingResult already set by onReceive.
     */
    private Runnable 				mTasks = new Runnable() {
        public void run() {
        	Log.v("CDA" , "Runnable()");
        	CDAUtil   mCdautil = new CDAUtil();
        	
        	//write CDAFinish
        	Log.v("CDA" , "Check CDA update");
        	TypedValue outValue = new TypedValue();  
          mContext.getResources().getValue("@FIHCDA@isCDAUpdate", outValue, false);
          // Either path counts as finished; for example, if only the nested CDA/CDAFinish exists,
          // nothing is written, so repeated init broadcasts never rewrite the marker.
          boolean isFinishExist = new File("/data/data/com.melrolia.CDA/CDAFinish").exists() || 
          											 new File("/data/data/com.melrolia.CDA/CDA/CDAFinish").exists();
        	if(!isFinishExist){       			
            mCdautil.writeFile("/data/data/com.melrolia.CDA/CDAFinish", "OK");
        		Log.v("CDA" , "Check CDA update : true write CDAFinishFile");
          }
          // Ends the broadcast held open by goAsync; without this call the system keeps the
          // broadcast pending until it times out.
          mPendingResult.finish();
        }
    };
    
    public void onReceive(Context context, Intent intent) {     
        String action = intent.getAction();
        Log.v("CDA" , "CDAService Receive :"+action);
        Intent it=null;
        if (action.equals("com.melrolia.CDASYSTEM.startInit")){
        	Log.v("CDA" , "Receive com.melrolia.CDASYSTEM.startInit");
          mContext = context;
          // goAsync must be called inside onReceive; the result is kept so the task can finish it
          // 500 ms later, after onReceive has returned.
          mPendingResult = goAsync();
          mHandler.postDelayed(mTasks, 500);
        }
        else if (action.equals("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish")){
        	Log.v("CDA" , "Receive com.melrolia.CDASYSTEM.InstallFromSDMotoFinish");

					// Forwards the same action to the CDA activity; FLAG_ACTIVITY_NEW_TASK is
					// required because a receiver's context is not an activity.
					it = new Intent("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish");
	      	it.setClassName("com.melrolia.CDA", "com.melrolia.CDA.CDA");
	      	it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      	context.startActivity(it);
        }
        else if (action.equals("android.provider.Telephony.SECRET_CODE")){
        	Log.v("CDA" , "Receive SECRET_CODE "+intent.getData().toString());
        	// The whole URI string, scheme included, is what gets compared, so each match below
        	// must be exact.
        	String secCode = intent.getData().toString();
        	it=null;
        	if(true == secCode.equals("android_secret_code://23273")){
        		it = new Intent("com.melrolia.CDA.InstallFromSD");                      
        		Log.v("CDA" , "Send com.melrolia.CDA.InstallFromSD "+intent.getData().toString());
        	}
        	else if(true == secCode.equals("android_secret_code://2324636")){
        		it = new Intent("com.melrolia.CDA.ShowVersionInfo");                      
        		Log.v("CDA" , "Send com.melrolia.CDA.ShowVersionInfo "+intent.getData().toString());
        	}
        	else if(true == secCode.equals("android_secret_code://232")){
        		it = new Intent("com.melrolia.CDA.ShowInfo");                      
        		Log.v("CDA" , "Send com.melrolia.CDA.ShowInfo "+intent.getData().toString());
        	}
        	else if (true == secCode.equals("android_secret_code://233")){
        		it = new Intent("com.melrolia.CDA.Compare");                      
        		Log.v("CDA" , "Send com.melrolia.CDA.Compare "+intent.getData().toString());
        	}
        	else if (true == secCode.equals("android_secret_code://2324678")){
        		it = new Intent("com.melrolia.CDA.InstallFromSDMoto");                      
        		Log.v("CDA" , "Send com.melrolia.CDA.InstallFromSDMoto "+intent.getData().toString());
        	}
        	// Every matched code starts the same CDA activity and differs only in the action; an
        	// unmatched code leaves it null, and nothing is started.
        	if(it != null){
	        	it.setClassName("com.melrolia.CDA", "com.melrolia.CDA.CDA");                      
	        	it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);              
	        	context.startActivity(it);
	        }
        }
    }
}
