/*
 * Wraps a bottom-aligned menu Dialog whose menu0 entry calls UIToolKit.showExitDialog and then
 * closes the menu. init must run before show, dismiss or isShow have any effect, since each checks
 * the dialog for null.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlxe.R;

public class MenuDialog {

	private Context context;
	private Dialog dialog;
	private TextView tv;
	
	public MenuDialog( Context context){
		this.context = context;
		
	}
	public void init(){
		dialog = new Dialog(context,
				R.style.menudialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(R.layout.menudialog);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				
				// The menu key opens a closed menu. On an open menu it closes it unless
				// MainActivity's ismenuShow flag is set, in which case it only clears the flag; if
				// MainActivity.act is null, the open menu stays open. Returning false leaves the
				// key event unconsumed.
				if(event.getKeyCode()==KeyEvent.KEYCODE_MENU){
					if(isShow()){
						if(MainActivity.act != null){
							if(!MainActivity.act.ismenuShow){
								dismiss();
							}else{
								MainActivity.act.ismenuShow = false;
							}
						}
					}else{
						show();
					}
				}
				return false;
			}
		});
		
		tv = (TextView) dialog.findViewById(R.id.menu0);
		
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//退出按钮监听
				UIToolKit.showExitDialog(context);
				dismiss();
			}
		});
	}
	
	public void show(){
		if(dialog != null){
			dialog.show();
		}
	}
	
	public void dismiss(){
		if(dialog != null){
			dialog.dismiss();
		}
	}
	public boolean isShow(){
		return dialog != null&&dialog.isShowing();
	}
	
}
