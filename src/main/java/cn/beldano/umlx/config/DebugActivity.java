/*
 * Shows log entries in a list backed by LogAdapter and keeps a static handle to the live screen
 * for other code. It jumps to the newest entry while auto-scroll is on. The toggle listener and
 * LogHandler are constructed with this activity so they can act on it.
 */
package cn.beldano.umlx.config;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.ToggleButton;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;

public class DebugActivity extends BaseActivity{

	/**
	 * Set in onCreate and cleared in onDestroy, so isActive() reports true only while the screen exists.
	 */
	public static DebugActivity instance = null;
	
	public static boolean isActive(){
		return instance !=null;
	}
	
	ToggleButton scrollToggle;
	ListView listView;
	
	/**
	 * Static, so the toggle state is shared by every instance and outlives the screen.
	 */
	public static boolean autoScroll = true;
	public LogAdapter adapter = null;
	
	public void scrollToBottom(){
		if(autoScroll){
			// Selects the last row, index count - 1; it needs listView and adapter from onCreate,
			// so call it only after that.
			listView.setSelection(adapter.getCount()-1);
		}
	}
	
	public Handler uiHandler = new LogHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_debug);
		instance = this;
		scrollToggle = (ToggleButton)load(R.id.scroll);
		listView = (ListView)load(R.id.list);
		
		adapter = new LogAdapter(this);
		listView.setAdapter(adapter);
		
		scrollToggle.setOnCheckedChangeListener(new ScrollToggleListener(this));
	
		
		scrollToBottom();
	}
	
	@Override
	protected void onDestroy() {
		// Clears only when this is still the registered instance, so destroying an older screen
		// after a newer one's onCreate leaves the newer one reachable.
		if(instance == this){
			instance = null;
		}
		super.onDestroy();
	}
}
