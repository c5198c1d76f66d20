/*
 * Builds and submits a tax template form with a title, content, tax type, industry, send date and
 * a row of taxpayer chips. onCreate requires a UMTaxBean extra; without it the screen shows a
 * toast and closes. An optional UMTplAdminDetail extra switches to edit mode and prefills the
 * fields and chips. Panel owns the form views and the chip list, and Editable is one chip inside
 * the FlowLayout. The right title button posts Panel.getParam(), and the reply reaches
 * htmlListener, which passes the page HTML to handler to show in a dialog.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplAdminDetail;
import cn.beldano.http.HTTPUtils.HTTPListener;
import cn.beldano.http.HTTPUtils.RequestType;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.InputDialog.OnFinishListener;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TaxTplUploadActivity extends BaseActivity {
	public static final String Extra = "TaxTplUploadActivity";
	public static final String Detail = "TaxTplUploadDetail";
	/**
	 * Set in onResume and cleared in onDestroy only while it still points at this instance, so
	 * destroying an older screen does not wipe a newer one that has already resumed.
	 */
	public static TaxTplUploadActivity act = null;
	public Panel p;
	TitlePanel titlePanel;
	UMTaxBean tax = null;
	UMTplAdminDetail detail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// tax decides whether the screen is built at all; detail only selects edit mode and the
		// prefilled values.
		tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
		detail = (UMTplAdminDetail) getIntent().getSerializableExtra(Detail);
		if (tax != null) {
			layout(R.layout.tax_activity_tpl_upload);
			titlePanel = new TitlePanel(this);
			p = new Panel(this);
			titlePanel.setRightTitle("完成");
			titlePanel.setTtile(tax.getSCaption());
			// This first chip is a fixed label: setHeader hides its delete view and its click is
			// ignored. It is added to the layout but never to Panel.data, so it is never part of
			// userList.
			Editable ea = new Editable(context);
			ea.title.setText("指定纳税人");
			ea.title.setTextColor(Color.parseColor("#3e3e3e"));
			ea.setHeader();
			p.concact.addView(ea.v);

			if (detail != null) {
				// In edit mode the template title replaces the tax caption set just above.
				titlePanel.setTtile(detail.getTitle() + "");
				p.text(p.title, detail.getTitle());
				p.text(p.content, detail.getContent());
				p.text(p.type_left, detail.getTaxType());
				p.text(p.type_right, detail.getInsType());
				p.text(p.sendDate, detail.getDate());
				Logger.i("getUserList:" + detail.getUserList());
				// Restores the existing taxpayers as chips through the panel's add, which skips
				// repeated phones.
				p.setUserList(detail.getUserList());
			}

			titlePanel.right.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The detail's edit URL wins over the tax's. Appending "" turns a null URL
					// into the text "null" rather than passing null.
					String url = "";
					if (detail != null) {
						url = detail.getEditUrl() + "";
					} else {
						url = tax.getEditurl() + "";
					}
					// Uses request id 0. The reply comes back through htmlListener, which onResume
					// registered.
					app.http.request(context, RequestType.HttpClientPost, url,
							p.getParam(), 0);
				}
			});

		} else {
			UIToolKit.showToastShort(context, "解析数据异常");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered on every resume and removed only in onDestroy.
		act = this;
		app.http.setListener(context, htmlListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (act == this) {
			act = null;
		}
		app.http.removeListener(context);
	}

	public class Panel extends BasePanel {
		TextView sendDate, type_left, type_right;
		EditText title, content;
		ImageView addConcact;
		FlowLayout concact;
		String today;
		String userList = "";

		public Panel(Activity act) {
			super(act);
			init();
		}

		/**
		 * All values are read from the views at click time, so the last user edits are sent. The
		 * id key is added only in edit mode, which tells an update apart from a new template.
		 */
		public HashMap<String, String> getParam() {
			HashMap<String, String> param = new HashMap<String, String>();
			String titleStr = getText(title);
			String contentStr = getText(content);
			String dateStr = getText(sendDate);
			String taxStr = getText(type_left);
			String indStr = getText(type_right);
			param.put("title", titleStr);
			param.put("taxType", taxStr);
			param.put("industry", indStr);
			param.put("content", contentStr);
			// The taxpayers are rebuilt from the chips, so a removed chip is not sent.
			param.put("userList", getUserList());
			param.put("date", dateStr);
			if (detail != null) {
				param.put("id", detail.getId() + "");
			}
			return param;
			
		}

		/**
		 * Views must be loaded before the date is written and before the listeners are attached,
		 * because both use these fields.
		 */
		private void init() {
			concact = (FlowLayout) load(R.id.area);
			addConcact = loadImage(R.id.add_contact);
			sendDate = loadText(R.id.senddate);
			title = loadEdit(R.id.et_title);
			content = loadEdit(R.id.et_content);
			type_left = (TextView) load(R.id.type_left);
			type_right = (TextView) load(R.id.type_right);
			Date date = Calendar.getInstance().getTime();
			// today is kept in text form; finishListener parses it back to reject earlier dates.
			today = StringToolKit.Long2WordYear(date.getTime());
			text(sendDate, today);
			setAction();
			setSpanerAdapter();
		}

		/**
		 * These fixed choices are shown by the dialogs below, and the chosen string itself is
		 * written to the view and sent.
		 */
		String[] leftItems = new String[] { "1", "2", "3", "4", "5" };
		String[] rightItems = new String[] { "A", "B", "C", "D", "E" };

		/**
		 * In each dialog, which is the index into the same array that was shown, so it always
		 * names a listed item.
		 */
		public void setSpanerAdapter() {
			type_left.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Builder builder = new AlertDialog.Builder(TaxTplUploadActivity.this.context);
					builder.setTitle("提示");
					builder.setItems(leftItems,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									text(type_left, leftItems[which]);
								}
							});
					builder.show();
				}
			});
			type_right.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Builder builder = new AlertDialog.Builder(TaxTplUploadActivity.this.context);
					builder.setTitle("提示");
					builder.setItems(rightItems,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									text(type_right, rightItems[which]);
								}
							});
					builder.show();
				}
			});
		}

		private void setAction() {
			sendDate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A non-blank current date seeds the wheel, so the picker reopens on the last
					// choice. Flag 0 matches case 0 in finishListener.
					String date = sendDate.getText().toString();
					WheelDataDialog wdd = new WheelDataDialog(TaxTplUploadActivity.this.context,
							finishListener, 0);
					if (StringToolKit.notBlank(date)) {
						wdd.setData(date);
					}
					wdd.show();
				}
			});

			addConcact.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent addIntent = new Intent(TaxTplUploadActivity.this.context,
							EnterpriseMultiSelect.class);
					// Opened with startActivity, so no result returns to this screen through
					// onActivityResult.
					addIntent.putExtra("mode", 4);
					TaxTplUploadActivity.this.startActivity(addIntent);
				}
			});
		}

		/**
		 * Chips for the chosen taxpayers, in display order; the header label is not included.
		 */
		List<Editable> data = new ArrayList<Editable>();

		/**
		 * Duplicates are detected by phone, so a second staff member with an already listed phone
		 * adds no chip.
		 */
		public void add(StaffInfoBean bean) {
			Logger.i("add staff:\n" + bean.toString());
			boolean isExist = false;
			for (Editable sea : data) {
				if (sea.phone.equals(bean.getPhone())) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				Editable ea = new Editable(TaxTplUploadActivity.this.context);
				ea.title.setText("" + bean.getName());
				ea.phone = bean.getPhone() + "";
				data.add(ea);
				concact.addView(ea.v);
			}
		}

		/**
		 * Finds the chip by its root view and drops it from data. The view is removed from the
		 * layout even when no chip matched.
		 */
		public void delete(View v) {
			Editable _r = null;
			for (Editable b : data) {
				if (v.equals(b.v)) {
					_r = b;
				}
			}
			if (_r != null) {
				data.remove(_r);
			}
			System.out.println("del element:" + v.toString());
			concact.removeView(v);
		}

		/**
		 * Joins phones with ":" and trims the trailing colon when the length is over 1. Example:
		 * phones 111 and 222 give "111:222:", then "111:222".
		 */
		public void setUserList(List<StaffInfoBean> staffInfoList) {
			String tempUser = "";
			if (staffInfoList.size() > 0) {
				for (StaffInfoBean user : staffInfoList) {
					add(user);
					tempUser += user.getPhone() + ":";
				}
			}
			int len = tempUser.length();
			if (len > 1) {
				tempUser = tempUser.substring(0, len - 1);
			}
			userList = tempUser;

		}

		/**
		 * 包含":"
		 */
		public void setUserList(String users) {
			// Loads the app company when it is not yet set, before the staff lookups below.
			if (MyApp.myApp.company == null) {
				MyApp.myApp.getAppCompany();
			}
			// Each colon-separated phone is looked up among staff rows of the current organisation
			// with version 0. Single quotes are doubled to keep the phone inside the SQL literal.
			// Only the first match becomes a chip; a phone with no row gets no chip.
			if (StringToolKit.notBlank(users)) {
				userList = users;
				String[] us = users.split(":");
				if (us.length > 0) {
					Logger.i("us len:" + us.length);
					for (String u : us) {
						Logger.i("us:" + u);
						List<StaffInfoBean> blist = MyApp.db.findAllByWhere(
								StaffInfoBean.class, "phone=='" + u.replace("'", "''")
										+ "' and version=0 and enterpriseId="
										+ getCurOrgid_Base());
						if (blist != null) {
							if (blist.size() > 0) {
								Logger.i("blist size" + blist.size());
								add(blist.get(0));
							}
						}
					}
				}
			}

		}

		public String getUserList() {
			// Rebuilt from the chips on every call, overwriting whatever either setUserList
			// stored.
			userList = "";
			for (Editable ea : data) {
				userList += ea.phone + ":";
			}
			int len = userList.length();
			if(len>1){
				userList=userList.substring(0, len-1);
			}
			Logger.w("get UserList:" + userList);
			return userList;
		}

		OnFinishListener finishListener = new OnFinishListener() {
			@Override
			public void Finish(int flag, String result, long timeRange) {
				switch (flag) {
				case 0:
					Date selectDate = StringToolKit.String2Date(result);
					Date todayDate = StringToolKit.String2Date(today);
					if (selectDate.getTime() < todayDate.getTime()) {
						UIToolKit.showToastShort(TaxTplUploadActivity.this.context, "不能选择以前的时间！");
					} else {
						text(sendDate, result);
					}
					break;
				}
			}
		};
	}

	/**
	 * One chip in the FlowLayout, holding the inflated view, its label and the phone it stands
	 * for.
	 */
	public class Editable {
		public View v;
		public TextView title, delete;
		public RelativeLayout background;
		public boolean canDelete = true;// 能否删除元素
		public boolean isHeader = false;
		Context context;
		public String phone = "";

		public Editable(Context context) {
			super();
			this.context = context;
			init();
		}

		public void setHeader() {
			delete.setVisibility(View.GONE);
			// An empty BitmapDrawable clears the chip background, so the header reads as plain
			// text.
			background.setBackgroundDrawable(new BitmapDrawable());
			title.setTextColor(Color.parseColor("#4c4c4c"));
			isHeader = true;
		}

		/**
		 * 设置不能删除
		 */
		public void setDeleteDisable() {
			delete.setVisibility(View.GONE);
			canDelete = false;
		}

		private void init() {
			// Inflated without a parent. A click on the whole chip deletes it through the
			// activity's panel p unless it is the header or deletion is disabled.
			v = LayoutInflater.from(context).inflate(
					R.layout.lx_item_log_editable, null);
			background = (RelativeLayout) v
					.findViewById(R.id.background);
			title = (TextView) v.findViewById(R.id.title);
			delete = (TextView) v.findViewById(R.id.delete);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isHeader && canDelete) {
						p.delete(v);
					}
				}
			});
		}

		/**
		 * Chooses between two chip backgrounds by the flag.
		 */
		public void setUM(boolean isUm) {
			background
					.setBackgroundResource(isUm ? R.drawable.um_msg_contact_bg
							: R.drawable.common_msg_contact_bg);
		}
	}

	/**
	 * Null pages are only logged; otherwise the HTML goes to handler as message 0.
	 */
	HTTPListener htmlListener = new HTTPListener() {

		@Override
		public void onHttpListener(int cmdid, WebPage wp) {
			Logger.i(cmdid + "--" + TaxLoader.superToString(wp));
			if (wp != null) {
				handler.obtainMessage(0, wp.getHtml()).sendToTarget();
			}
		}
	};
	/**
	 * Created without a Looper argument, so it runs on the thread that builds the activity. It
	 * shows the raw response text in a dialog with one OK button.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setMessage(msg.obj.toString());
				b.setNegativeButton("OK", null);
				b.show();
				break;
			}
		}
	};

}
