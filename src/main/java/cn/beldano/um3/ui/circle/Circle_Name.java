/*
 * Screen for naming a new circle or group, or renaming an existing one; the boolean "mode" extra
 * picks circle (true) or group (false). A tap on the next button checks the network and the name,
 * then either sends a create request through myApp.savecircle or a rename request through
 * myApp.circlerename, arms a 10-second timeout message and shows a wait dialog. The activity
 * registers itself under "Circle_Name" in the matching ehMap so that onSaveCircleToServer or
 * onCircleRenamed is called with the reply. Each callback cancels its timeout and posts a result
 * code to myHandler, which shows the toast and moves on to the next screen or closes this one.
 */
package cn.beldano.um3.ui.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_SaveCircle;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WaitDialog;
import cn.beldano.umlxe.R;

public class Circle_Name extends BaseActivity implements Protocol_SaveCircle.EventHandler, Protocol_CircleRename.EventHandler {
	private Context mContext = null;
	/**
	 * Read from the "isnew" extra, which defaults to false, so an intent without it takes the
	 * rename path in both init and the click handler.
	 */
	private boolean isNew = true;
	private EditText nameText;
	/**
	 * Passed as the third argument of saveCircleToServer; taken from the "index" extra (default 0)
	 * for circles and fixed at 5 for groups.
	 */
	private int index;
	private boolean mode;//true为圈子，false为群组
	/**
	 * Used only to build the default name of a new circle or group.
	 */
	private String type;
	private CircleDB circleDB;
	private MyApp myApp=null;
	private CircleBean circleBean = null;
	private WaitDialog waitDialog = null;
	private TitlePanel tp;
	private TextView tv_next;
	private TextView tv_tips;
	private View rootView;
	/**
	 * Static, so every instance shares it; the callbacks set it before posting their code, and
	 * case 0 of myHandler reads it for the next screen.
	 */
	public static int circleIdResult;
	
    /**
     * Version returned by a successful create, forwarded as the "version" extra to the member
     * admin screen.
     */
    private int circleVersion=0;
	
	/**
	 * Prefix for the title and every toast; onCreate switches it to the group label when mode is
	 * false.
	 */
	private String funName = "圈子";
	/**
	 * Dispatches on arg1. The codes are 0 created, 1 create failed, 2 renamed, 3 rename failed, 4
	 * create timeout, 5 rename timeout, 6 name already exists and 7 any other rename result.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			case 0:
				UIToolKit.showToastLong(mContext, funName + "创建成功，请添加成员");
				isCreateCircleSuccess = true;
				if(mode){
					Intent it = new Intent(mContext,Circle_AdminMember.class);
					it.putExtra("isnew", true);
					it.putExtra("circleId", circleIdResult);
					it.putExtra("version", circleVersion);
					it.putExtra("role", 1);
					startActivity(it);
				}else{
					Intent mulselect = new Intent(mContext,EnterpriseMultiSelect.class);
					mulselect.putExtra("mode", EnterpriseMultiSelect.MODE_CHAT);
					mulselect.putExtra("id", circleIdResult);
					mulselect.putExtra("buildcircle", 1);
					startActivity(mulselect);
				}
				// Closes this screen after starting the next one, so going back from member
				// selection skips the naming step.
				onBackPressed();
				break;
			case 1:
				UIToolKit.showToastLong(mContext, funName + "创建失败!");
				break;
			case 2:
				UIToolKit.showToastLong(mContext, "重命名成功!");
				onBackPressed();
				break;
			case 3:
				UIToolKit.showToastLong(mContext, funName + "重命名失败!");
				break;
			case 4:
				dismisWaitDialog();
				UIToolKit.showToastLong(mContext, "创建" + funName + "超时,请重试!");
				break;
			case 5:
				dismisWaitDialog();
				UIToolKit.showToastLong(mContext, funName + "重命名超时,请重试!");
				break;
			case 6:
				UIToolKit.showToastLong(mContext, funName + "名称已存在");
				break;
			case 7:
				UIToolKit.showToastLong(mContext, "服务器异常!");
				break;


			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Static and only ever set to true here, so once set it stays true for any later instance in
	 * the same process.
	 */
	public static boolean isCreateCircleSuccess = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_name);
		myApp=MyApp.myApp;
		mContext = this;
		rootView = LayoutInflater.from(mContext).inflate(R.layout.circle_name, null);
		circleBean = new CircleBean();
		waitDialog = new WaitDialog(mContext);
		circleDB = new CircleDB(mContext);
		isNew = getIntent().getBooleanExtra("isnew", false);
		// A missing "mode" extra means circle mode.
		mode = getIntent().getBooleanExtra("mode",true);
		if(isNew){
				if(mode){
					type = getIntent().getStringExtra("type");
					index = getIntent().getIntExtra("index", 0);
				}else{
					type="群组";
					index = 5;
					funName = "群组";
				}
		}else{
			if(!mode){
				type="群组";
				index=5;
				funName = "群组";
			}
			// Replaces the empty bean made above with the one being renamed; if the extra is
			// absent this is null, and the rename click then shows an error toast.
			circleBean = (CircleBean)getIntent().getSerializableExtra("circlebean1");
		}
		init();
	}
	
	private void init(){
		tp = new TitlePanel(this);
		tp.setTtile(funName + "名称");
		tp.doRight(false);
		nameText = (EditText)findViewById(R.id.name);
		tv_next = (TextView)findViewById(R.id.tv_next);
		tv_tips = (TextView)findViewById(R.id.tv_tips);
		//新建
		if(isNew){
			// Both ehMap registrations use the same key, so a newer instance replaces an older
			// one; onDestroy removes both.
			myApp.savecircle.ehMap.put("Circle_Name", this);
			String myname = MyApp.myApp.myName;
            // Default name is the user's name joined to the type, so a user named "A" in group
            // mode gets "A的群组"; without a name only the type is used.
            if (myname != null && myname.length() > 0) {
                nameText.setText(myname + "的" + type);
            } else {
                nameText.setText(type);
            }
		}else{
			//编辑
			myApp.circlerename.ehMap.put("Circle_Name", this);
			if(circleBean != null)
				nameText.setText(circleBean.getCircleName());
		}
		
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		tv_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//检查网络
				if(!UIToolKit.checkNet(mContext)){
					UIToolKit.showToastShort(mContext, getString(R.string.no_network_prompt));
				}else{
					final String nameStr = nameText.getText().toString();
					if(nameStr.length()>0){
						// The cap is 20 as counted by StringToolKit.getWordCount, while the toast
						// states the limit as ten Chinese characters.
						if(StringToolKit.getWordCount(nameStr)>20){
							UIToolKit.showToastShort(mContext, funName + "名称仅限10个汉字");
						}else{
							if(isNew){
								//创建圈子或群组
								Message msg = myHandler.obtainMessage();
								msg.arg1 = 4; //新建超时
								// what is set equal to arg1 because removeMessages matches on
								// what. This lets onSaveCircleToServer cancel this timeout with
								// removeMessages(4); it is posted before the request, which a
								// quick reply could otherwise overtake.
								msg.what = 4;
								myHandler.sendMessageDelayed(msg, 10000);
								if(mode){
									// First argument 0 asks for a circle; a group is sent as 1
									// together with the current org id from BaseActivity.
									myApp.savecircle.saveCircleToServer(0,nameStr,index, 0);
								}else{
									myApp.savecircle.saveCircleToServer(1,nameStr,index, 0,getCurOrgid_Base());
								}
								// Shown after the request is sent; the dialog has its own timeout,
								// which only dismisses it, while the handler message also shows
								// the timeout toast.
								dialogShow(funName,isNew);
							}else{
								//重命名
								if(circleBean !=null){
									Message msg = myHandler.obtainMessage();
									msg.arg1 = 5; //重命名超时
									msg.what = 5;
									myHandler.sendMessageDelayed(msg, 10000);
									myApp.circlerename.RenameRequestSubmit(circleBean.getCircleid(),0, nameStr);
									dialogShow(funName,isNew);
								}else{
									UIToolKit.showToastShort(mContext, "程序异常，请返回重试");
								}
							}
						}
					}else{
						UIToolKit.showToastShort(mContext, funName + "名称不能为空");
					}
				}
			}
		});
		
	}

	@Override
	public void onSaveCircleToServer(int type, int result, int circleId,int version) {
		myHandler.removeMessages(4);
		if(waitDialog!=null)
			waitDialog.dismiss();
		if(result == 0){
			// Stored before the message is posted so the handler's case 0 sees the new id and
			// version.
			circleIdResult = circleId;
			circleVersion=version;
			
			Message msg = myHandler.obtainMessage();
			msg.arg1 = 0;
			msg.sendToTarget();
		}else if(result == 1){
			Message msg = myHandler.obtainMessage();
			msg.arg1 = 1;
			msg.sendToTarget();
		}else if(result == 2){
			Message msg = myHandler.obtainMessage();
			msg.arg1 = 6;
			msg.sendToTarget();
		}
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		dismisWaitDialog();
		super.onBackPressed();
	}

	@Override
	public void onCircleRenamed(int umId, int circleId, int packId, int result) {
		myHandler.removeMessages(5);
		dismisWaitDialog();
		Logger.i("Umid:"+umId+"|circleId:"+circleId+"|packId:"+packId+"|result:"+result);
		Message msg = myHandler.obtainMessage();
		if(result == 0){
			circleIdResult = circleId;
			circleDB.open();
			// Writes the text in the field at the time of the reply into the local table, so lists
			// read from CircleDB show the new name.
			circleDB.updateCircleNamebyCircleId(circleId, nameText.getText().toString());
			circleDB.close();
			msg.arg1 = 2;
			msg.sendToTarget();
		}else if(result == 1){
			msg.arg1 = 3;
			msg.sendToTarget();
		}else{
			msg.arg1 = 7;
			msg.sendToTarget();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters from both protocols whichever path was used; removing a key that was never
		// added leaves the map unchanged.
		myApp.savecircle.ehMap.remove("Circle_Name");
		myApp.circlerename.ehMap.remove("Circle_Name");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(waitDialog !=null)
			waitDialog.dismiss();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard using the decor view's token, which does not depend on which view has
		// focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Builds the dialog text from the action and the label; for example tips "圈子" with isnew true
	 * gives "正在新建圈子...", and with isnew false gives "正在编辑圈子...".
	 */
	private void dialogShow(String tips,boolean isnew){
		String action = "新建";
		if(!isnew)
			action = "编辑";
		waitDialog.setTips("正在" + action +tips + "...");
		waitDialog.setOnTimeOutListener(new WaitDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut() {
				if(waitDialog!=null)
					waitDialog.dismiss();
			}
		});
		waitDialog.setTimeoutValue(10);
		waitDialog.show();
	}
	
	private void dismisWaitDialog(){
		if(waitDialog !=null)
			waitDialog.dismiss();
	}
}
