/*
 * Shows the TTS list in a plain list screen. It creates the list adapter with the server query
 * base and the "antTTS" folder on external storage. It binds to TIService and hands the service
 * interface to the adapter once connected. The list reloads on every resume, and the service is
 * unbound on destroy.
 */
package com.evleria.ttsdownload;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.Window;

import com.evleria.traffic.R;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.TIService;
import com.evleria.ttsdownload.ui.RouteItemArrayAdapter;

public class TTSListActivity extends ListActivity{
	private Context m_context;
	private ITIService mTrafficService;
	/**
	 * Static, so it is shared across instances; each onCreate replaces it.
	 */
	private static RouteItemArrayAdapter m_stritemadapter;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mTrafficService = ITIService.Stub.asInterface(service);
			if(mTrafficService!=null){
    			m_stritemadapter.setServerImp(mTrafficService);
    		}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		m_context = this;
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.ttslist_view );
		m_stritemadapter = new RouteItemArrayAdapter(this,"http://tts-update.example:8082/eNaviUpdate/Update?",Environment.getExternalStorageDirectory()+"/antTTS");
		setListAdapter(m_stritemadapter);
		// The adapter gets the service only when the connection callback fires, so it starts
		// without one until then.
		m_context.bindService(new Intent(m_context, TIService.class), mConnection, Context.BIND_AUTO_CREATE );
		getViews();
	    setListeners();
	}
	
	private void getViews() {
	}
	
	private void setListeners() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unbindService(mConnection);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on each return to the screen, including the first show right after onCreate.
		m_stritemadapter.reloadData();
	}
	
}
