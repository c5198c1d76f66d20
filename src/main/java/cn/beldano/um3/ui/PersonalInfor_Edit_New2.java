package cn.beldano.um3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.protocol.PersonalInforListener;
import cn.beldano.um3.protocol.SaveResultListener;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

//修改名片new
public class PersonalInfor_Edit_New2 extends BaseActivity implements
		GestureDetector.OnGestureListener,View.OnClickListener,PersonalInforListener,SaveResultListener {
	


	//自定义标题栏
	TitlePanel titleBar;

	/**
	 * Row views by index, as filled below: 0 name, 1 sex, 2 age, 3 blood type, 4 ID card, 5
	 * department, 6 birthday, 7 company, 8 phone, 9 address, 10 email, 11 homepage, 12 signature.
	 */
	PersonalInforEditHolder viewHolder;
	
	ScrollView inputPanel;

	
	GestureDetector gestureDetector;
	
	cn.beldano.um3.ui.view.OnDateSelectedListener photoCallback;
	
	
	PersonalInfor personalInfor;
	
	String emptyText = "";
	String reVerifiedText = "(重新验证)";
	String unverifiedText = "(未验证)";
	int sexIndex = 0;
	String placeholderText =  "";
	
	boolean isMale = true;
	
	@Override
	protected void onResume() {
        // Putting the same page tag again replaces the entry registered in onCreate. A query is
        // sent on every resume, and its failure is only printed.
        app.inforQueryProtocol.listeners.put(getPageTag(), PersonalInfor_Edit_New2.this);
		app.inforSaveProtocol.listeners.put(getPageTag(), PersonalInfor_Edit_New2.this);
		try{
			app.inforQueryProtocol.sendRequest(1, 0);
		}catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("发起获取头像信息请求");
		super.onResume();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.inforQueryProtocol.listeners.put(getPageTag(), PersonalInfor_Edit_New2.this);
		app.inforSaveProtocol.listeners.put(getPageTag(), PersonalInfor_Edit_New2.this);
		personalInfor = (PersonalInfor) getIntent().getSerializableExtra("personalInfor");
		gestureDetector = new GestureDetector(PersonalInfor_Edit_New2.this);

		// The layout must be set before initViews, because the holder and the title bar look up
		// views in it.
		setContentLayout( R.layout.personalinfor_edit_new2);

		initViews();
		
		try{
			fillData();
		}catch (Exception e) {
			e.printStackTrace();
			UIToolKit.showToastShort(context, "数据加载异常");
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  

	}
	

	//初始化界面控件
	private void initViews() {



		//绑定标题栏
		inputPanel = (ScrollView) findViewById(R.id.panel_input);
		viewHolder = new PersonalInforEditHolder(this, this);
		titleBar = new TitlePanel(PersonalInfor_Edit_New2.this);
		titleBar.setTtile("编辑名片");
		titleBar.left.setOnClickListener(new EditNew2BackListener(this));
		titleBar.setRightTitle("保存");
		 titleBar.right.setOnClickListener(new EditNew2SaveListener(this));

		photoCallback = new EditNew2DateListener(this);
	}

	private String valueOrEmpty(String msg){
		if(StringToolKit.isBlank(msg))
			return "";
		return msg;
	}
	private void fillData(){
		String HeadImgEntr = app.headImagePath;
		viewHolder.headView.setImagePath(HeadImgEntr);
		
		int imgid = DataManager.getInstance().mySelf().getUserId();
		// A cached icon for the current user overrides the image loaded from the stored path.
		Bitmap bitmap = app.iconCache.getIcon(imgid);
		if(bitmap !=null)
			viewHolder.headView.setImageBitmap(bitmap);

		viewHolder.headLayout.setOnClickListener(new EditNew2HeadClickListener(this));
		Logger.trace("-->fax:"+personalInfor.getFax());
		viewHolder.valueViews[0].setText(valueOrEmpty(personalInfor.getName()));
		try{
			// "0" means male. Any other number means female. A non-numeric value sets no
			// background and leaves isMale true.
			if(Integer.parseInt(personalInfor.getSex()) == 0){
				viewHolder.valueViews[1].setBackgroundResource(R.drawable.sex_male);
			}else{
				viewHolder.valueViews[1].setBackgroundResource(R.drawable.sex_female);
				isMale = false;
			}
		}
		catch (Exception e) {
		}
		
		
 		viewHolder.valueViews[2].setText(personalInfor.getAge());//年龄		
 		viewHolder.valueViews[3].setText(personalInfor.getBloodType());
		viewHolder.valueViews[4].setText(personalInfor.getIdCard());
		viewHolder.valueViews[5].setText(personalInfor.getDepartment());
		String dateStr = PersonalInfor.formatDate(personalInfor.getBirthday());
		viewHolder.valueViews[6].setText(dateStr);
		viewHolder.valueViews[7].setText(personalInfor.getCompany());
		String tempStr0 = DataManager.getInstance().mySelf().key();
		String tempStr1 = app.phoneVerified ? reVerifiedText: unverifiedText;
		viewHolder.valueViews[8].setText(tempStr0);
		viewHolder.valueViews[8].setOnClickListener(new EditNew2PhoneClickListener(this));
		viewHolder.valueViews[9].setText(personalInfor.getAddress());
		viewHolder.valueViews[10].setText(personalInfor.getEmail());
		viewHolder.valueViews[11].setText(personalInfor.getHomepage());
		
		viewHolder.valueViews[12].setText(personalInfor.getSignature());
		
		viewHolder.valueViews[1].setOnClickListener(new EditNew2SexClickListener(this));//性别
		viewHolder.valueViews[2].setOnClickListener(new EditNew2AgeClickListener(this));//年龄
		viewHolder.valueViews[6].setOnClickListener(new EditNew2BirthdayClickListener(this));
		viewHolder.valueViews[4].setOnClickListener(new EditNew2IdCardClickListener(this));
		
	}


	@Override
	protected void onDestroy() {
		app.inforSaveProtocol.listeners.remove(getPageTag());
        app.inforQueryProtocol.listeners.remove(getPageTag());
		super.onDestroy();
	}
	
	/**
	 * Created while the activity is constructed. Server callbacks are posted here instead of
	 * touching views directly.
	 */
	Handler handler = new EditNew2Handler(this);
	@Override
	public void onGetPersonalInforFromServer(int type, int result, PersonalInfor pi) {
		Logger.log("onGetPersonalInforFromServer result:"+result);
	}

	@Override
	public void onSavePersonalInforToServer(int photoid, int returnId, int type, int extra) {
		Logger.logFor(context,"personaledit_new2 onSavePersonalInforToServer result:"+returnId+"|"+type);
		// Only a first argument of 0 is handled. Pending message 2 is always cancelled first, and
		// only returnId 0 or 1 posts a new message.
		if(photoid == 0){
			handler.removeMessages(2);
			if(returnId == 0){
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.sendToTarget();
			}else if(returnId == 1){
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();
			}
		}else{
			Logger.logFor(context,"personaledit_new2 onSavePersonalInforToServer result:"+returnId+"|"+type+" infotype != 0:"+photoid);
		}
	}

	@Override
	public void onGetPersonalIcon(int photoid, int result, Bitmap bmp) {
		Logger.log("onGetPersonalIcon result:"+result);
		int id = DataManager.getInstance().mySelf().getUserId();
 		// Only a successful icon for the current user is forwarded, as message 3 carrying the
 		// bitmap.
 		if(result == 0 && id == photoid){
			Message msg = handler.obtainMessage();
			msg.what = 3;
			msg.obj = bmp;
			msg.sendToTarget();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Guards against a null event, and against an event arriving before onCreate has created
		// the detector.
		if(gestureDetector != null && ev != null)
			gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		InputMethodManager imm = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's token, so the keyboard is hidden even when no view has focus.
		View tempView =  getWindow().getDecorView();
		if(tempView != null)
			imm.hideSoftInputFromWindow(tempView.getWindowToken(),
			    InputMethodManager.HIDE_NOT_ALWAYS);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


}
