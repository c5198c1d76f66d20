/*
 * Builds a dialog from the enterprise layout with a title and four buttons exposed as public
 * fields for callers to label and wire; a touch outside the dialog closes it.
 */
package cn.beldano.um3.ui.enterprise;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.umlxe.R;

public class EnterpriseDialog extends InputDialog{

	public TextView title;

	public Button c_btn , u_btn ,d_btn ,o_btn;
	
	public EnterpriseDialog(Context context) {
		super(context);
		dialog = getDialog(R.layout.dialog_enterprise);
		dialog.setCanceledOnTouchOutside(true);
		
		init();
	}

	private void init()
	{
		title = (TextView)load(R.id.title);
		c_btn = (Button)load(R.id.btn_c);
		u_btn = (Button)load(R.id.btn_u);
		d_btn = (Button)load(R.id.btn_d);
		o_btn = (Button)load(R.id.btn_o);
	}
	
	public void setTitle(String t)
	{
		title.setText(t);
	}
	
	/**
	 * Labels go on in field order: s1 on c_btn, s2 on u_btn, s3 on d_btn, s4 on o_btn.
	 */
	public void setButton(String s1,String s2,String s3,String s4)
	{
		c_btn.setText(s1);
		u_btn.setText(s2);
		d_btn.setText(s3);
		o_btn.setText(s4);
	}
	
}
