/*
 * Shows a progress layout while the recognizer reads the photographed card in the background, then
 * fills the edit fields from the returned JSON and swaps in the editable form. The image path
 * comes from an intent extra and the file is deleted when the activity is destroyed; the mode and
 * gNo extras are passed on unchanged. From the form the user can go back to the camera screen or
 * send the edited fields to NewEditStaffActivity. initViews has to run before the task starts,
 * because the result callback writes into those views.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import com.cardscan.CardRecognizer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @项目：企业版 
 * @包名：cn.beldano.version_enterprise.activity
 * @文件名: CardScanEdit
 * @描述： 名片扫描识别之后展现给用户编辑的Activity
 */
public class CardScanEdit extends Activity implements View.OnClickListener{

	FrameLayout processLayout ,normalLayout; //识别中布局，结果布局
	EditText nameEditText ,emailEditText ,companyEditText ,websiteEditText;// 姓名，E-mail，公司，网址
	EditText positionEditText ,mobileEditText ,phoneEditText;// 职位，手机，办公电话
	Button deleteButton ,sureButton; //两个按键
    TextView processText;
	public TitleBar titleBar; // 标题栏
	public MyApp app = MyApp.instance; // APP实例化
	CardRecognizer recognizer; 
	String imagePath;
	/**
	 * scanStarted is false while recognition runs and true once the result is shown; editMode
	 * comes from the mode extra and defaults to true.
	 */
	boolean scanStarted = true,editMode;
	/**
	 * fileName is the card image path from the CrimeCameraFragment.filename extra, used for
	 * recognition and deleted in onDestroy.
	 */
	String groupNo,fileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_cardscanedit);
		editMode = this.getIntent().getBooleanExtra("mode", true);
		groupNo = this.getIntent().getStringExtra("gNo");
		fileName = this.getIntent().getStringExtra("CrimeCameraFragment.filename");
		// Views are bound before the recognizer and task start, so the result callback always
		// finds them.
		initViews();
		recognizer= new CardRecognizer(this, "YOUR_APP_ID");//APP ID
		startRecognizeTask();
		handler.sendEmptyMessageDelayed(1, 10 * 1000);
		bindClickListeners();
	}
	
	private void initViews()
	{
		processLayout = (FrameLayout)findViewById(R.id.cardscanedit_process);
		normalLayout =(FrameLayout)findViewById(R.id.cardscanedit_normal);
		processText = (TextView) findViewById(R.id.processtext);
		titleBar = new TitleBar(this);
		titleBar.setTitle("扫描结果");
		titleBar.setRightButtonText("保存");
		nameEditText = (EditText) findViewById(R.id.et_name);
		positionEditText = (EditText) findViewById(R.id.et_position);
		mobileEditText = (EditText) findViewById(R.id.et_moblie);
		phoneEditText = (EditText) findViewById(R.id.et_phone);
		companyEditText = (EditText) findViewById(R.id.et_company);
		websiteEditText = (EditText)findViewById(R.id.et_wangzhi);
		emailEditText = (EditText) findViewById(R.id.et_email);
		deleteButton = (Button) findViewById(R.id.btn_delete);
		sureButton = (Button) findViewById(R.id.btn_sure);

		// Starts with the progress view shown and the form hidden until the task callback swaps
		// them.
		processLayout.setVisibility(View.VISIBLE);
		normalLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the card image once the screen is gone, whether or not it was saved.
		new File(fileName).delete();
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				
				break;

			default:
				break;
			}
		}
	};
	
	// 解析识别结果并填充到输入框
	private void fillFieldsFromJson(String str){
		Logger.debug("cardscan", str+"");
		// Null, empty or unparseable input leaves every field as it is.
		if(str==null || str.length()==0){
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonObject == null) {
			return;
		}
	    try {
	      // Code 0 means success; any other code only shows a failure toast and fills nothing.
	      int retcode = Integer.parseInt(jsonObject.getString("code"));//识别返回码 0表示成功 非零表示失败
	      if (retcode != 0)
	        ToastUtils.showToast(getApplicationContext(), "识别失败！");
	      else{
	        //识别到姓名 联系方式
	        String resultText = jsonObject.optString("result");//识别结果文本
	        String name = jsonObject.optString("name");//姓名
	        // Strips brackets and quotes so array values read as plain text, e.g. ["Manager"]
	        // becomes Manager and ["a","b"] becomes a,b.
	        String formattedName = name.replace("[", "").replace("]", "").replace("\"", "");
	        nameEditText.setText(formattedName);  
	        String title = jsonObject.optString("title");//职位
	        String formattedTitle = title.replace("[", "").replace("]", "").replace("\"", "");
	        positionEditText.setText(formattedTitle); 
	        String tel = jsonObject.optString("tel");//电话
	        String formattedTel = tel.replace("[", "").replace("]", "").replace("\"", "");
	        phoneEditText.setText(formattedTel); 
	        String mobile = jsonObject.optString("mobile");//手机
	        String formattedMobile = mobile.replace("[", "").replace("]", "").replace("\"", "");
	        mobileEditText.setText(formattedMobile);
	        String degree = jsonObject.optString("degree");//学位
	        String dept = jsonObject.optString("dept");//部门
	        String formattedDept = dept.replace("[", "").replace("]", "").replace("\"", "");
	        String comp = jsonObject.optString("comp");//公司
	        String formattedComp = comp.replace("[", "").replace("]", "").replace("\"", "");
	        companyEditText.setText(formattedComp);
	        String addr = jsonObject.optString("addr");//地址
	        String post = jsonObject.optString("post");//邮编
	        String mbox = jsonObject.optString("mbox");//邮箱
	        String htel = jsonObject.optString("htel");//家庭电话
	        String fax = jsonObject.optString("fax");//传真
	        String email = jsonObject.optString("email");//电子邮件
	        String formattedEmail = email.replace("[", "").replace("]", "").replace("\"", "");
	        emailEditText.setText(formattedEmail);
	        String web = jsonObject.optString("web");//网址
	        String formattedWeb = web.replace("[", "").replace("]", "").replace("\"", "");
	        websiteEditText.setText(formattedWeb);
	      }
	      
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	}
	
	

	// 点击事件绑定
	private void bindClickListeners()
	{
		deleteButton.setOnClickListener(this);	// 点击重新录入
		sureButton.setOnClickListener(this);	// 点击事件
		titleBar.rightButton.setOnClickListener(this);	// 点击事件
	}
	
	// 主要就是处理这三个个点击事件
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		// Retake opens the camera screen again without finishing this one.
		case R.id.btn_delete:
			Intent intent = new Intent(this,PersonCardCameraActivity.class);
			startActivity(intent);
			break;
		// The sure button and the title bar save button send the same intent: mode, group number
		// and the name, mobile, company, phone and position fields.
		case R.id.btn_sure:
			Intent intent2 = new Intent(CardScanEdit.this,NewEditStaffActivity.class);
			intent2.putExtra("mode", editMode);
			intent2.putExtra("gNo", groupNo);
			intent2.putExtra("name", nameEditText.getText()+"");
			intent2.putExtra("mobile", mobileEditText.getText()+"");
			intent2.putExtra("company", companyEditText.getText()+"");
			intent2.putExtra("telphone", phoneEditText.getText()+"");
			intent2.putExtra("position", positionEditText.getText()+"");
			startActivity(intent2);
			break;
		case R.id.titlebar_right_button:
			//  使用intent可以把当前页编辑的文本传给下一页，使之同样达到填充的效果。
			Intent intent3 = new Intent(CardScanEdit.this,NewEditStaffActivity.class);
			intent3.putExtra("mode", editMode);
			intent3.putExtra("gNo", groupNo);
			intent3.putExtra("name", nameEditText.getText()+"");
			intent3.putExtra("mobile", mobileEditText.getText()+"");
			intent3.putExtra("company", companyEditText.getText()+"");
			intent3.putExtra("telphone", phoneEditText.getText()+"");
			intent3.putExtra("position", positionEditText.getText()+"");
			startActivity(intent3);
			break;
        }		
	}	
	
	private void startRecognizeTask()
	{
		// A new task object is created on each call, since an AsyncTask can be executed only once.
		RecognizeTask recognizeTask = new RecognizeTask(); 
		recognizeTask.execute();
	}
	
	// 对文件进行识别，并将识别结果传入给editText文本框显示
	@SuppressLint("NewApi")
	class RecognizeTask extends AsyncTask<Void, Void, Void>
	{
		@Override		
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, marking the scan as in progress.
			scanStarted = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Logger.debug("scanner___doINBG", "called");
			// The access token is refreshed before each recognition call.
			recognizer.refreshAccessToken();// 认证
			final String text = recognizer.recogniseCard(false, true, fileName, 101);
			Logger.debug("scanner___doINBG__text", text);
			// The fields, layouts and toast are touched on the UI thread only.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fillFieldsFromJson(text);
					scanStarted = true;
					normalLayout.setVisibility(View.VISIBLE);
					processLayout.setVisibility(View.GONE);
				}
			});
			// cancel(false) does not interrupt the thread; it marks the task cancelled so
			// onCancelled runs instead of onPostExecute after doInBackground returns, and this
			// class overrides neither.
			stopRecognizeTask(this);
			return null;
		}
	}

	private void stopRecognizeTask(RecognizeTask recognizeTask) {
		Logger.debug("scanner____stopTask", "stopTask");
		recognizeTask.cancel(false);
	}
}
