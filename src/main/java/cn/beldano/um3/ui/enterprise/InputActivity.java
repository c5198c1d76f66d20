/*
 * Screen for adding a department to the current organization or editing an existing one, with a
 * name field, an order field and, when adding, a parent picker. onCreate reads the mode from the
 * intent; in edit mode it finds the record in the local database by its number and fills the form
 * from it. The title bar's right button checks the name, sends an add or edit request through
 * app.enterprise.editGroup, shows a progress dialog and schedules a 15 second timeout message. The
 * activity registers itself as listener while resumed, and onModifyGroupResponse posts the outcome
 * to hd, which finishes on success, toasts on failure and offers a retry on timeout.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.EnterpriseGroupSelect;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditGroup;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

public class InputActivity extends BaseActivity implements Protocol_EditGroup.ModifyGroupListener {

	private TitlePanel tp;
	private Panel p;

	/**
	 * True when adding, false when editing. It must be read from the "type" extra before layout
	 * and init, because Panel.init uses it to show the parent picker and to pre-fill the order
	 * number.
	 */
	private boolean isNew = true;
	/**
	 * Static reference to the live instance, set in onCreate and onResume and cleared in
	 * onDestroy.
	 */
	public static InputActivity act;

	private GroupInfoBean group;
	private ProgressDialog pd;

	/**
	 * Number of the group being edited, taken from the "no" extra. It is used both to find the
	 * local record and as the number sent with the edit.
	 */
	private String gNo;

	private FinalDb db = MyApp.db;

	/**
	 * Read once when the activity is constructed, and passed as the first argument of every
	 * AddGroup and EditGroup call.
	 */
	private int myUmid = DataManager.getInstance().mySelf().UMId();

	/**
	 * Parent number. The picker result replaces it, and Panel.getData copies it into the bean only
	 * when StringToolKit.notBlank accepts it.
	 */
	private String parentNode = "";
	private String parentName = "";

	/**
	 * Key under which this activity registers in the editGroup event map.
	 */
	private String clsName = getClass().getSimpleName();

	/**
	 * The value 213 sends the save button down a path that only updates the local database.
	 */
	private int groupType = 0;

	/**
	 * Request code for the parent picker. It is also sent as the "fromWhichActivity" extra and
	 * checked again in onActivityResult.
	 */
	private int TAG = 4102;

	private int memberCount = 0;

	/**
	 * 处理线程消息
	 */
	public Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// what 1 carries the rebuilt bean on success, 0 carries a failure text, and 3 is the
			// timeout posted 15 seconds after a request is sent.
			switch (msg.what) {

			// 操作成功
			case 1:
				if (pd != null) {
					pd.dismiss();
				}
				// Removing the pending 3 keeps the retry dialog from appearing after a success
				// that has already arrived.
				hd.removeMessages(1);
				hd.removeMessages(3);

				GroupInfoBean bean = (GroupInfoBean) msg.obj;
				if (bean != null) {
					// 添加
					if (isNew) {
						UIToolKit.showToastShort(context, "\u6dfb\u52a0\u6210\u529f\uff01");
						UIToolKit.showToastShort(context, "");
					} else {
						// Edits carry over the local id of the record loaded in onCreate.
						bean.setId(group.getId());
						UIToolKit.showToastShort(context, "\u4fee\u6539\u6210\u529f\uff01");
					}
					finish();
				}
				break;
			// 其他线程结果提示框
			case 0:
				// A failure also cancels the timeout. The progress dialog was already dismissed in
				// onModifyGroupResponse.
				hd.removeMessages(3);
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 3:
				hd.removeMessages(1);
				hd.removeMessages(3);
				dismissPd();
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("\u63d0\u793a");
				b.setMessage("\u64cd\u4f5c\u8d85\u65f6\uff0c\u662f\u5426\u91cd\u8bd5\uff1f");
				b.setNegativeButton("\u53d6\u6d88", null);
				b.setNeutralButton("\u91cd\u8bd5", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry runs the whole save listener again: validation, a new progress
						// dialog and a new timeout.
						tp.right.performClick();
					}
				});
				b.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;

		app.enterprise.editGroup.event.put(clsName, this);
		Intent in = getIntent();
		if (in != null) {
			isNew = in.getBooleanExtra("type", true);
			group = (GroupInfoBean) in.getSerializableExtra("group");
			groupType = in.getIntExtra("groupType", 0);
			memberCount = in.getIntExtra("memberCount", 0);
			parentNode = in.getStringExtra("parentNode");
			parentName = in.getStringExtra("parentName");
		}

		layout(R.layout.activity_input);

		init();

		if (!isNew) {
			gNo = getIntent().getStringExtra("no");
			if (StringToolKit.isBlank(gNo)) {
				UIToolKit.showToastShort(context, "\u6570\u636e\u5f02\u5e38");
				finish();
			} else {
				if (app == null || app.company == null) {
					UIToolKit.showToastShort(context, "\u6570\u636e\u5f02\u5e38");
					finish();
				}
				// Apostrophes are doubled so the number stays inside the quoted SQL literal. Only
				// the first matching row is used; it fills the form and replaces group.
				List<GroupInfoBean> blist = db.findAllByWhere(
						GroupInfoBean.class,
						"enterpriseId==" + getCurOrgid_Base() + " and no=='"
								+ gNo.replace("'", "''") + "'");
				if (blist.size() > 0) {
					GroupInfoBean bean = blist.get(0);
					if (bean != null) {
						this.group = bean;
						p.setData(bean);
					} else {
						UIToolKit.showToastShort(context, "\u6570\u636e\u5f02\u5e38");
						finish();
					}
				} else {
					UIToolKit.showToastShort(context, "\u6570\u636e\u5f02\u5e38");
					finish();
				}
			}
		}

		// Moves the cursor to the end of the order field whenever that field gains focus, then
		// focuses the name field.
		p.setCurPos(p.et_input_index);
		p.et_input.setFocusable(true);
		p.et_input.setFocusableInTouchMode(true);
		p.et_input.requestFocus();
		input(p.et_input, true);
		// Shows the parent name from the extras; in edit mode the row holding this view is hidden.
		p.input_group_top.setText(parentName);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		addProtocol();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with addProtocol in onResume, so the map entry exists only while the screen is in
		// the foreground.
		removeProtocol();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		act = null;
	}

	/**
	 * 初始化
	 */
	private void init() {
		tp = new TitlePanel(this);
		p = new Panel(this);

		if (isNew) {
			tp.setTtile("\u6dfb\u52a0\u90e8\u95e8");
		} else {
			tp.setTtile("\u7f16\u8f91\u90e8\u95e8");
		}
		tp.setRightTitle("\u4fdd\u5b58");

		p.group_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				i.setClass(context, EnterpriseGroupSelect.class);
				// The picker receives the current group, which is the loaded record in edit mode
				// or the last picked parent.
				i.putExtra("EnterpriseGroupSelect", group);
				i.putExtra("fromWhichActivity", TAG);
				startActivityForResult(i, TAG);
			}
		});

		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(groupType == 213){
					String name = p.et_input.getText().toString();
					if (StringToolKit.isBlank(name)) {
						UIToolKit.showToastShort(context, "\u8bf7\u8f93\u5165\u90e8\u95e8\u540d\u79f0");
						return;
					}
					
					if (group != null) {
						if (!group.getRemark().equals(
								p.et_input_index.getText().toString())) {
						}
					}
					GroupInfoBean bean = p.getData();
					if (!isNew) {
						bean.setNo(gNo);
						bean.setType(213);
						bean.setMemberCount(memberCount);
						// Writes straight to the local database, matching by number and type 213,
						// with no server request or timeout. For a new entry nothing is stored
						// before finishing.
						MyApp.db.update(bean,"no='"+gNo.replace("'", "''")+"' and type="+213);
					}
					input(v, false);
					finish();
					return;
				}
				
				
				String name = p.et_input.getText().toString();
				if (StringToolKit.isBlank(name)) {
					UIToolKit.showToastShort(context, "\u8bf7\u8f93\u5165\u90e8\u95e8\u540d\u79f0");
				} else {

					if (group != null) {
						if (!group.getRemark().equals(
								p.et_input_index.getText().toString())) {
						}
					}
					// A new dialog is created for each save, so pd, which hd and dismissPd close,
					// always refers to the latest one.
					pd = new ProgressDialog(context);
					pd.setTitle("\u63d0\u793a");
					GroupInfoBean bean = p.getData();
					if (!isNew) {
						bean.setNo(gNo);
					}
					if (isNew) {
						// Scans every group of the organization. A matching number stops the scan
						// and blocks the save.
						List<GroupInfoBean> l = db.findAllByWhere(
								GroupInfoBean.class, "enterpriseId==" + getCurOrgid_Base());

						boolean isHave = false;
						boolean isNamed = false;
						if (l.size() > 0) {
							for (GroupInfoBean g : l) {
								if (g.getName().equals(bean.getName())) {
									isNamed = true;
								}
								if (g.getNo().equals(bean.getNo())) {
									isHave = true;
									break;
								}
							}
							if (isHave) {
								UIToolKit.showToastShort(context, "\u6b64\u90e8\u95e8\u7f16\u53f7\u5df2\u5b58\u5728\uff01");
								return;
							}
							// A matching name only asks for confirmation. Confirming sends the
							// same add request and registers the listener again first.
							if (isNamed) {
								AlertDialog.Builder b = new AlertDialog.Builder(
										context);
								b.setTitle("\u63d0\u793a");
								b.setMessage("\u6b64\u90e8\u95e8\u540d\u79f0\u5df2\u5b58\u5728\uff0c\u662f\u5426\u7ee7\u7eed\u64cd\u4f5c\uff1f");
								b.setNeutralButton("\u7ee7\u7eed",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												pd.setMessage("\u6b63\u5728\u6dfb\u52a0\u90e8\u95e8...");
												hd.sendEmptyMessageDelayed(3,
														15000L);
												MyApp.myApp.enterprise.editGroup.event
														.put(clsName, InputActivity.this);
												app.enterprise.editGroup
														.AddGroup(myUmid, bean);
												pd.setCancelable(false);
												pd.show();
											}
										});
								b.setNegativeButton("\u53d6\u6d88", null);
								b.show();

							} else {
								pd.setMessage("\u6b63\u5728\u6dfb\u52a0\u90e8\u95e8...");
								hd.sendEmptyMessageDelayed(3,
										15000L);
								app.enterprise.editGroup.AddGroup(myUmid, bean);
								pd.setCancelable(false);
								pd.show();
							}
						} else {
							pd.setMessage("\u6b63\u5728\u6dfb\u52a0\u90e8\u95e8...");
							hd.sendEmptyMessageDelayed(3, 15000L);
							app.enterprise.editGroup.AddGroup(myUmid, bean);
							pd.setCancelable(false);
							pd.show();
						}
					} else {
						// 修改
						pd.setMessage("\u6b63\u5728\u4fee\u6539\u90e8\u95e8...");
						hd.sendEmptyMessageDelayed(3, 15000L);
						app.enterprise.editGroup.EditGroup(myUmid, bean);
						pd.setCancelable(false);
						pd.show();
					}
					// Runs right after the request is sent, even while the name-confirmation
					// dialog is still open.
					input(v, false);
				}
			}
		});
	}

	/**
	 * 接收所选的上级部门
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null && requestCode == TAG && resultCode == RESULT_OK) {
			// This local gNo shadows the field, so picking a parent never changes the number of
			// the group being edited.
			String gNo = data.getStringExtra("gNo");

			GroupInfoBean g = (GroupInfoBean) data
					.getSerializableExtra("EnterpriseGroupSelect");
			p.input_group_top.setText(g != null ? g.getName() : "");
			this.parentNode = gNo;
			this.group = g;
		}
	}

	private void addProtocol() {
		app.enterprise.editGroup.event.put(clsName, this);
	}

	private void removeProtocol() {
		app.enterprise.editGroup.event.remove(clsName);
	}

	@Override
	public void onModifyGroupResponse(int type, int result, int orgid,
			int version) {
		Logger.i("song", "onModifyGroupResponse");
		// The bean is rebuilt from the current form, not taken from the request. On result 0 it is
		// stamped with the returned orgid and version and sent to hd. Any other result becomes a
		// failure message chosen by isNew.
		dismissPd();
		GroupInfoBean bean = p.getData();
		if (result == 0) {
			bean.setEnterpriseId(orgid);
			bean.setVersion(version);
			hd.obtainMessage(1, bean).sendToTarget();
		} else {
			if (isNew) {
				hd.obtainMessage(0, "\u6dfb\u52a0\u5931\u8d25\uff01").sendToTarget();
			} else {
				hd.obtainMessage(0, "\u4fee\u6539\u5931\u8d25\uff01").sendToTarget();
			}
		}
	}

	/**
	 * 自动获取部门编号，返回 {最大编号 + 1, 最大排序号 + 1}
	 */
	private long[] getGroupNumberMax() {
		// Example: numbers "3", "12", "1000" and "x" give max 12 and a first element of 13;
		// remarks "5" and "abc" give a second element of 6. With no company or no rows, the result
		// is {1, 1}.
		long maxNumbers[] = new long[2];
		long maxGroupNum = 0;
		long maxIndexNum = 0;
		if (app.company != null) {
			// 扫描信息取得最大序列号
			List<GroupInfoBean> list = db.findAllByWhere(
					GroupInfoBean.class, "enterpriseId==" + getCurOrgid_Base());

			for (GroupInfoBean sinf : list) {
				String number = sinf.getNo();
				if (StringToolKit.isOnlyNum(number)) {
					long nol = Long.parseLong(number);
					// Values of 999 or more are ignored, and only all-digit strings are parsed.
					if (nol >= maxGroupNum && nol < 999) {
						maxGroupNum = nol;
					}
				}
				number = sinf.getRemark();
				if (StringToolKit.isOnlyNum(number)) {
					long nol = Long.parseLong(number);
					if (nol >= maxIndexNum && nol < 999) {
						maxIndexNum = nol;
					}
				}
			}
		}
		maxNumbers[0] = maxGroupNum + 1;
		maxNumbers[1] = maxIndexNum + 1;
		return maxNumbers;
	}

	/**
	 * 界面布局
	 * 
	 */
	private class Panel extends BasePanel {

		// 文本
		public EditText et_input;
		// 排序
		public EditText et_input_index;
		// 所在部门
		public RelativeLayout group_top;
		// 所在部门名称
		public TextView input_group_top;

		public Panel(Activity act) {
			super(act);
			init();
		}

		private void init() {
			// Runs from the constructor, inside InputActivity.init, after isNew has been set.
			et_input = (EditText) load(R.id.input);
			et_input_index = (EditText) load(R.id.index_no);
			group_top = (RelativeLayout) load(R.id.group_top);
			input_group_top = (TextView) load(R.id.input_group_top);

			if (isNew) {
				group_top.setVisibility(View.VISIBLE);
				// 自动编号
				long[] maxno = getGroupNumberMax();
				// Only the next order number is used; the next group number is computed but left
				// unused.
				et_input_index.setText(maxno[1] + "");
			} else {
				group_top.setVisibility(View.GONE);
			}
		}

		public void setData(GroupInfoBean bean) {
			et_input.setText(bean.getName() + "");
			et_input_index.setText(bean.getRemark() + "");
			et_input.setFocusable(true);
			et_input_index.setFocusable(true);
		}

		public void setCurPos(final EditText edit) {

			// The listener moves the caret to the end of the text each time the field gains focus.
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						edit.requestFocus();
						CharSequence text = edit.getText();
						if (text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							edit.setSelection(text.length());
							Logger.i("33333", text.length() + "");
							Logger.i("33333",
									Selection.getSelectionEnd(spanText) + "");
						}
					}
				}
			});
		}

		/**
		 * Builds a fresh bean on every call with only the organization, name, remark and an
		 * optional parent. Callers add the number for edits, and the response adds orgid and
		 * version.
		 */
		private GroupInfoBean getData() {
			GroupInfoBean bean = new GroupInfoBean();
			bean.setEnterpriseId(getCurOrgid_Base());
			bean.setName(et_input.getText().toString());
			bean.setRemark(et_input_index.getText().toString());
			if (StringToolKit.notBlank(parentNode))
				bean.setParentNode(parentNode);

			return bean;
		}
	}

	/**
	 * 关闭等待框
	 */
	private void dismissPd() {
		// Null-guarded because pd exists only after the first save.
		if (pd != null)
			pd.dismiss();
	}
}
