/*
 * Form screen for creating or editing an agenda entry; the "isCreate" extra picks the mode and,
 * when editing, the "CreateEdit_data" extra supplies the AgendaBean that fillForm copies into the
 * form. saveAgenda reads the form back into a bean, sends it through the agenda protocol (0 for
 * create, 1 for edit), shows a spinner and posts a delayed message 1 to handler after 15 seconds.
 * The activity is registered as a protocol listener only between onResume and onPause, so
 * onSaveResult arrives while it is in front; that callback stores returned ids in the local
 * database and posts message 0 to handler.
 */
package cn.beldano.version_enterprise.calendar.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.calendar.callback.CalendarCallback;
import cn.beldano.version_enterprise.db.bean.AgendaBean;

import com.afinal.FinalDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateEdit extends BaseActivity implements CalendarCallback{

	private TitleBar titleBar;
	//创建日程 还是 编辑日程
	private boolean isCreate = true;
	public AgendaFormView formView = null;
	public static int requestCode = 1000;
	//区分企业组织
	private int orgId = 0;
	private int userId = 0;
	
	AgendaBean agenda = null; //用于编辑
	
	/**
	 * Set in every onResume and cleared in onDestroy only if it still points at this activity.
	 */
	public static CreateEdit instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isCreate = getIntent().getBooleanExtra("isCreate", true);
		setContentView(R.layout.agenda_create_edit);
		db = MyApp.db;
		formView = new AgendaFormView(this, this);
		
		titleBar = new TitleBar(this);
		orgId = generateOrgId();
		userId = AppContext.getInstance().getCurrentUser().getUmid();
		//标题栏
		if (isCreate) {
			titleBar.setTitle("日程•工作");
		} else { //编辑
			if (isCreate) {
				ToastUtils.showToast(context, "模式异常！");
				finish();
				return;
			} else {
				titleBar.setTitle("日程•工作");
			}
			agenda = (AgendaBean)getIntent().getSerializableExtra("CreateEdit_data");
		}
		//返回
		titleBar.setLeftButtonVisible(true);
		//保存按钮
		titleBar.setRightButtonVisible(true);
		titleBar.setRightText("保存");
		titleBar.rightButton.setOnClickListener(new SaveClickListener(this));
		//添加共享
		addShareView();
		setInputFocus(formView.contentEdit, true);
		if (!isCreate) {
			if (agenda != null) {
				// Only runs in edit mode when the intent carried a bean.
				fillForm();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		registerInstance();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterInstance();
	}
	
	private void registerInstance() {
		// The fixed key means a newer registration replaces an older one.
		app.protocols.agendaProtocol.listeners.put("CreateEdit_Agenda", this);
	}
	
	private void unregisterInstance() {
		app.protocols.agendaProtocol.listeners.remove("CreateEdit_Agenda");
	}
	
	private FinalDb db;
	
	//共享
	private void addShareView() {
		ShareItemView item = new ShareItemView(this, context);
		item.titleText.setText("共享");
		item.setup();
		formView.extraContainer.addView(item.rootView); //添加
	}
	
	//保存按钮
	final void saveAgenda() {
		String content = formView.contentEdit.getText().toString();
		if (content.length() == 0) {
			ToastUtils.showToast(context, "内容不可为空");
		} else {
			final String prefix = currentDatePrefix();
			String s = formView.startTimeText.getText().toString();
			//如果没有世纪前缀则补上
			Date startDate = DateRangeUtils.parseDate(s.startsWith(prefix) ? s : (prefix + s), "yyyy-MM-dd HH:mm");
			String s2 = formView.endTimeText.getText().toString();
			Date endDate = DateRangeUtils.parseDate(s2.startsWith(prefix) ? s2 : (prefix + s2), "yyyy-MM-dd HH:mm");
			String umids = formView.getCommitteeList();
			//提醒
			String tip = formView.tipsText.getText().toString();
			if (isCreate) {
				// In create mode a fresh bean is built with a random local id and the current user
				// and organization; in edit mode the bean from the intent is updated in place.
				agenda = new AgendaBean();
				agenda.setLocalId(generateLocalId());
				agenda.setCreateumid(userId);
				agenda.setOrgid(orgId);
			}
			agenda.setSmsg(content);
			agenda.setStartdate(startDate.getTime());
			agenda.setEnddate(endDate.getTime());
			agenda.setImportant(formView.importance);
			// "无" is the ChooseTips marker for no reminders and is stored as an empty string.
			agenda.setWarnTips(tip.equals("无") ? "" : tip);
			agenda.setCommittelist(umids);
			app.protocols.agendaProtocol.sendAgenda(isCreate ? 0 : 1, agenda);
			showProgress("", "正在提交");
			// Message 1 fires after 15 s whether or not a save result has arrived.
			handler.sendEmptyMessageDelayed(1, 15 * 1000);
		}
	}
	
	private ProgressDialog progressDialog;
	
	private void showProgress(String title, String message) {
		// One dialog is reused across saves.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
		progressDialog.show();
	}

	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	//编辑 填充表单
	private void fillForm() {
		formView.contentEdit.setText(agenda.getSmsg());
		// Values 0 to 3 map to the four importance buttons; any other value checks none.
		switch (agenda.getImportant()) {
		case 0:
			formView.importanceNoneButton.setChecked(true);
			break;
		case 1:
			formView.importanceLowButton.setChecked(true);
			break;
		case 2:
			formView.importanceMediumButton.setChecked(true);
			break;
		case 3:
			formView.importanceHighButton.setChecked(true);
			break;
		}
		formView.setTimeText(formView.startTimeText, formatDate(new Date(agenda.getStartdate())));
		formView.setTimeText(formView.endTimeText, formatDate(new Date(agenda.getEnddate())));
		String warn = agenda.getWarnTips();
		// Reverses the save-time mapping so an empty reminder shows as "无".
		formView.tipsText.setText(DateRangeUtils.isEmpty(warn) ? "无" : warn);
		List<StaffInfoBean> list = loadStaffList(agenda.getCommittelist(), agenda.getOrgid());
		if (list != null && list.size() > 0) {
			formView.setStaffList(list);
		}
	}
	
	//根据umid获取员工
	private List<StaffInfoBean> loadStaffList(String umids, int orgId) {
		List<StaffInfoBean> list = null;
		if (DateRangeUtils.isNotEmpty(umids)) {
			String[] umidArr = umids.split(",");
			int count = umidArr == null ? 0 : umidArr.length;
			if (count > 0) {
				list = new ArrayList<StaffInfoBean>(count); {
					for (int i = 0; i < count; ++i) {
						if (DateRangeUtils.isNotEmpty(umidArr[i])) {
							String umid = umidArr[i];
							//只接受数字umid，避免拼入查询条件
							if (!umid.trim().matches("-?\\d+")) {
								continue;
							}
							String where = "umid=" + umid + " and enterpriseId=" + orgId + " and deleteTag=0 and version=0";
							List<StaffInfoBean> tmps = db.findAllByWhere(StaffInfoBean.class, where); {
								if (tmps != null && tmps.size() > 0) {
									list.addAll(tmps);
								}
							}
						}
					}
				}
			}
		}
		return list;
	}
	
	private String formatDate(Date date) {
		String s = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			s = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	private String currentDatePrefix() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// The century digits, for example "20" for any year from 2000 to 2099.
		return (year / 100) + "";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (resultCode == -1 && data != null) {
					if (formView != null && formView.tipsText != null) {
						// Reads the "RESULT" extra, the key ChooseTips fills, only when the result
						// is RESULT_OK (-1).
						formView.tipsText.setText(data.getStringExtra("RESULT"));
					}
				}
				break;
		}
	}
	
	@Override
	public void onSaveResult(int type, int result, AgendaBean newBean) {
		// Only creates are written locally: result 0 inserts the bean and result 1 updates it,
		// after copying the ids and creation date that came back.
		if (type == 0) { //新建
			if (agenda != null && newBean != null) {
				//更新创建时间和编号
				agenda.setCreatedate(newBean.getCreatedate());
				agenda.setAgendaId(newBean.getAgendaId());
				agenda.setLocalId(newBean.getLocalId());
				agenda.setExtra2(newBean.getExtra2());
				switch (result) {
					case 0:
						db.save(agenda);
						break;
					case 1:
						db.update(agenda);
						break;
				}
			}
		}
		// Posted for every result, with type in arg1 and result in arg2.
		handler.obtainMessage(0, type, result).sendToTarget();
	}
	
	public static int generateLocalId() {
		// Math.random() is below 1, so the id is between 0 and 999.
		return (int)(Math.random() * 1000);
	}
	
	private Handler handler = new SubmitHandler(this);
	
}
