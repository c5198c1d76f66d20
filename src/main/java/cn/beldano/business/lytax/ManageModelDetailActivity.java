/*
 * Shows and toggles the visibility setting of one module, passed in the intent as a serialized
 * UMTaxBean. Database-backed modules (localItemType < 0) are reloaded by id so the screen shows
 * their stored state. The activity registers itself with the ManageModel protocol in onResume and
 * removes itself in onDestroy. onManagChange persists the flipped state, to the database or to the
 * preference keys that ManageModelActivity reads, and then posts a message to DetailHandler.
 */
package cn.beldano.business.lytax;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.protocol.Protocol_ManageModel;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MoreApp_UmTax;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.List;

public class ManageModelDetailActivity extends BaseActivity implements Protocol_ManageModel.ManageModelListener {
	TitlePanel titleBar;
	UMTaxBean taxBean = null;
	ModelDetailPresenter presenter;
	
	ProgressDialog progressDialog;
	/**
	 * Appending hashCode gives each activity instance its own listener key, so one instance's
	 * removal leaves another's entry in place.
	 */
	String listenerKey = "ManageModelDetailActivity" + hashCode();
	Handler handler = new DetailHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taxBean = (UMTaxBean) getIntent().getSerializableExtra("ManageModelDetailActivity");
		
		if (taxBean != null) {
			Logger.info("tax", "getIntent getLocalShowState:" + taxBean.getLocalShowState());
			
			// Only database-backed items are refreshed; if the query returns no row, the intent's
			// copy is kept.
			if(taxBean.getLocalItemType()<0){
				List<UMTaxBean> list = MyApp.db.findAllByWhere(UMTaxBean.class, "id==" + taxBean.getId());
				if (list != null && list.size() > 0) {
					taxBean = list.get(0);
					Logger.info("tax", "db getLocalShowState:" + taxBean.getLocalShowState());
				}
			}
		}

		if (taxBean != null) {
			layout(R.layout.activity_manamgemodel_detail);
			titleBar = new TitlePanel(this);
			presenter = new ModelDetailPresenter(this, this);
			populateViews();
		} else {
			UIToolKit.showToastShort(context, "解析数据异常");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		registerListener();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}
	
	public void registerListener() {
		((Protocol_ManageModel) Core.getInstance().getProtocol(Defines.ManageModel)).event.put(listenerKey, this);
	}

	public void unregisterListener() {
		((Protocol_ManageModel) Core.getInstance().getProtocol(Defines.ManageModel)).event.remove(listenerKey);
	}

	private void populateViews() {
		titleBar.setTtile("功能定制设置");
		presenter.setCaption(taxBean.getSCaption());
		presenter.setTitle(taxBean.getSCaption());
		presenter.setMemo(taxBean.getSMemo());
		int locolShowState = taxBean.getLocalShowState();
		// A localShowState other than 0 or 1 leaves the presenter's switch and checkbox untouched.
		if(locolShowState ==0){
			presenter.showOn();
			presenter.setChecked(true);
		}else if(locolShowState ==1){
			presenter.showOff();
			presenter.setChecked(false);
		}
		presenter.setImage(taxBean.getImgbyte());
	}
	

	
	/**
	 * Each call creates a new dialog and overwrites the field, and a touch outside does not
	 * dismiss it.
	 */
	public void showProgress(String str) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(str);
		progressDialog.show();
	}

	@Override
	public void onManagChange(int position, int state) {
		// Only state 0 flips localShowState and stores it (database rows in the database, built-in
		// modules in preferences); any non-zero state
		// becomes 0. Every other state posts message 0 and leaves the bean as it was.
		if(state ==0){
			int currentState = taxBean.getLocalShowState();
			taxBean.setLocalShowState(currentState == 0 ? 1 : 0);
			if(taxBean.getLocalItemType()<0){
				MyApp.db.update(taxBean);
			}else{
				// Built-in modules store visible as true when the new state is 0.
				saveShowState(taxBean, taxBean.getLocalShowState() == 0);
			}
			handler.sendEmptyMessage(1);
		}else{
			handler.sendEmptyMessage(0);
		}
		
	}
	
	
	/**
	 * 保存模块显示状态
	 */
	private void saveShowState(UMTaxBean taxBean ,boolean isVisible){
		SharedPreferences.Editor editor = MyApp.myApp.sp.edit();
		
		if(taxBean !=null){
			Logger.trace("tax1:" + taxBean.getId());
			// The ids match those built by ManageModelActivity.buildItems with base 10000, and
			// each maps to the same tabKeys index that buildItems reads. Any other id writes
			// nothing.
			switch (this.taxBean.getId()) {
			
				case 10001:
					if(isVisible){
						// Visible stores 1 and hidden stores -1; a stored 1 passes both the flag
						// >= 0 and flag > 0 checks in ManageModelActivity, so every module reads
						// it as visible.
						editor.putInt(MoreApp_UmTax.tabKeys[0], 1);
					}else{
						editor.putInt(MoreApp_UmTax.tabKeys[0], -1);
					}
					// commit writes synchronously, so the value is already stored when
					// ManageModelActivity reloads.
					editor.commit();
					break;
				case 10002:
					if(isVisible){
						editor.putInt(MoreApp_UmTax.tabKeys[1], 1);
					}else{
						editor.putInt(MoreApp_UmTax.tabKeys[1], -1);
					}
					editor.commit();
					break;
				case 10004:
					if(isVisible){
						editor.putInt(MoreApp_UmTax.tabKeys[3], 1);
					}else{
						editor.putInt(MoreApp_UmTax.tabKeys[3], -1);
					}
					editor.commit();
					break;
				case 10005:
					if(isVisible){
						editor.putInt(MoreApp_UmTax.tabKeys[4], 1);
					}else{
						editor.putInt(MoreApp_UmTax.tabKeys[4], -1);
					}
					editor.commit();
					break;
				case 10006:
					if(isVisible){
						editor.putInt(MoreApp_UmTax.tabKeys[5], 1);
					}else{
						editor.putInt(MoreApp_UmTax.tabKeys[5], -1);
					}
					editor.commit();
					break;
				default:
					break;
				}
		}
	}
	
}
