package cn.beldano.um3.ui.enterprise;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;

/**
 * The organisation chooser of the "more" screens: an EnterpriseDialog whose four buttons create an
 * organisation, edit the current one, open my card in it (where it can be left) or close the
 * dialog. Editing and the card need a current organisation (MyApp.company).
 */
public class EnterpriseOpener {

	private final Context context;

	public EnterpriseOpener(Context context) {
		this.context = context;
	}

	public void open() {
		final EnterpriseDialog dlg = new EnterpriseDialog(context);
		dlg.setTitle("组织通讯录");
		dlg.setButton("创建组织", "维护组织", "退出组织", "取消");
		dlg.c_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				context.startActivity(new Intent(context, ConfigEnterpriseActivity1.class).putExtra("type", true));
			}
		});
		dlg.u_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (MyApp.myApp.company == null) {
					UIToolKit.showToastShort(context, "尚未登录组织");
					return;
				}
				context.startActivity(new Intent(context, ConfigEnterpriseActivity1.class).putExtra("type", false));
			}
		});
		dlg.d_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (MyApp.myApp.company == null) {
					UIToolKit.showToastShort(context, "尚未登录组织");
					return;
				}
				context.startActivity(new Intent(context, StaffCheckEnterpriseActivity1.class));
			}
		});
		dlg.o_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	public void show() {
		open();
	}

	public void execute() {
		open();
	}
}
