/*
 * Runs the game's activity: it shows a full-screen Rps05SurfaceView, copies battery level and
 * scale into CUi, and forwards start, pause, resume and stop to the shared sound object. A
 * LicenseChecker is built here whose callback reports through static fields: m_nCode is 0 until an
 * answer, then 1 allowed, 2 not allowed, or 3 error with m_nErr holding the code. Focus changes
 * gate resuming the sound and reapply the orientation chosen by CData.m_nScrDir.
 */
package com.valdeza.Rps05;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class Rps05 extends Activity {
	public static	LicenseCheckerCallback	m_pLCC;
	/**
	 * True while the window lacks focus; onResume then leaves the sound paused until focus
	 * returns.
	 */
	private static boolean m_bConfigLock;

	public static  LicenseCheckerCallback.ApplicationErrorCode m_nErr;
	public static  int m_nCode;
	public static 	LicenseChecker	m_pLC;
	public static Rps05 m_pActivity;
	public static	ServerManagedPolicy	m_pSmp;
	public static Runtime m_pRuntime;

	private static Rps05SurfaceView view;
	public static Window m_pWindow;

	private static  IntentFilter m_pIF;
	/**
	 * Registered in onCreate and unregistered in onDestroy; with EXTRA_LEVEL 50 and EXTRA_SCALE
	 * 100 it stores 50 and 100, and 0 for a missing extra.
	 */
	private  BroadcastReceiver m_pBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            	CUi.m_nBtyNow = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            	CUi.m_nBtyMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            }
        }
    };
 
    /**
     * Width of the window's visible display frame, with its edges logged; getSY gives the height
     * the same way.
     */
    public static int getSX(Window w){
    	Rect r = new Rect();
    	w.getDecorView().getWindowVisibleDisplayFrame(r);
    	System.out.println("X top:"+r.top+" bottom:"+r.bottom+" left:"+r.left+" right:"+r.right);
    	return r.right-r.left;
    }
    public static int getSY(Window w){
    	Rect r = new Rect();
    	w.getDecorView().getWindowVisibleDisplayFrame(r);
    	System.out.println("Y top:"+r.top+" bottom:"+r.bottom+" left:"+r.left+" right:"+r.right);
    	return r.bottom-r.top;
    }
    /**
     * Logs heap sizes in KB, used being total minus free.
     */
    public static void viewHeap(){
		Log.v("Runtime", "totalMemory[KB] = " + (int)(m_pRuntime.totalMemory()/1024));
		Log.v("Runtime", "freeMemory[KB] = " + (int)(m_pRuntime.freeMemory()/1024));
		Log.v("Runtime", "usedMemory[KB] = " + (int)((m_pRuntime.totalMemory()-m_pRuntime.freeMemory())/1024));
		Log.v("Runtime", "maxMemory[KB] = " + (int)(m_pRuntime.maxMemory()/1024));
    }
    public boolean isPortrait() {
    	return getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// 0 marks that no license answer has arrived yet.
    	m_nCode=0;
    	m_nErr=null;
        super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバーを消す
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // フルスクリーンにする
        m_pWindow = getWindow();
        CData.m_sPkgName = getPackageName();
        m_pActivity = this;
        view=new Rps05SurfaceView(getApplication());
		setContentView(view);
        m_pIF = new IntentFilter();
        m_pIF.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(m_pBR, m_pIF);

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		m_pLCC = new LCCallback();
        m_pSmp=new ServerManagedPolicy(getApplication(),new AESObfuscator(CConst.CNUM, getPackageName(), deviceId));
        m_pLC = new LicenseChecker(getApplication(),m_pSmp, "YOUR_BASE64_PUBLIC_KEY");
        m_bConfigLock = false;
        m_pRuntime = Runtime.getRuntime();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		Rps05SurfaceView.m_pSound.onStop();
		view=null;
        Thread.interrupted(); 
    	unregisterReceiver(m_pBR);
    	m_pBR = null;
    	m_pIF = null;
		if (m_pLCC != null) {
			m_pLCC=null;
		}
		if (m_pLC != null) {
			m_pLC.onDestroy();
			m_pLC=null;
		}
		Log.w("[STATE]", "Destroy");
    }
	
	
    @Override
	public boolean onKeyDown(int iKey, KeyEvent event) {
		boolean b=false;
		switch(iKey){
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(CConst.MSG[9]);
			alertDialog.setPositiveButton(CConst.MSG[5], new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int which)
					{ finish();}
				});
			alertDialog.setNegativeButton(CConst.MSG[6], new DialogInterface.OnClickListener()
				{
			    public void onClick(DialogInterface dialog, int which)
			    	{ }
				});
			alertDialog.create();
			alertDialog.show();
			return false;
		default:
			b = super.onKeyDown(iKey, event);
		}
		return b;
	}	//onKeyDown

	@Override
	protected void onPause() {
		super.onPause();
		Rps05SurfaceView.m_pSound.onPause();
		Log.w("[STATE]","Pause");
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(!m_bConfigLock) {
			Rps05SurfaceView.m_pSound.onResume();
		}
		Log.w("[STATE]","Resume");
	}
	@Override
	protected void onStart() {
		super.onStart();
		Rps05SurfaceView.m_pSound.onStart();
		Log.w("[STATE]","Start");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Rps05SurfaceView.m_pSound.onStop();
		Log.w("[STATE]","Stop");
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			m_bConfigLock = false;
			onResume();
		} else {
			m_bConfigLock = true;
		}
		if(CData.m_nScrDir==0) {
		    m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
		    m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		Log.w("[STATE]","onWindowFocusChanged:"+hasWindowFocus());
	}

	/**
	 * Records the license result only while the activity is not finishing, so an answer arriving
	 * after finish() changes nothing.
	 */
	private class LCCallback implements LicenseCheckerCallback {
		public void allow() {
			if (!isFinishing()) {
				m_nCode = 1;
			}
		}
		public void dontAllow() {
			if (!isFinishing()) {
				m_nCode = 2;
			}
		}
		public void applicationError(ApplicationErrorCode errorCode) {
			if (!isFinishing()) {
				m_nCode = 3;
				m_nErr = errorCode;
			}
		}
	}	//LCCallback

}
