/*
 * Edits the current user's review of one log. onCreate reads the mode from the intent. In edit
 * mode, init parses the "id" extra, loads the LXLogBean from the local database and pre-fills the
 * editor, finishing the screen on failure. Saving sends an LXLogReViewBean through
 * app.logBus.review and shows a progress dialog. It also arms a 30-second timeout message. The
 * reply reaches onLogReView through the listener registered in onResume and becomes handler
 * message 5 (success, screen closes) or 0 (failure toast). Back compares the text with the stored
 * review and offers to save. Panel shows how many of 250 characters remain.
 */
package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_LogReView;
import cn.beldano.umlxe.R;

/**
 * 日志点评
 */
public class LXActivityLogReview extends BaseActivity implements LXProtocol_LogReView.LogReViewListener{

	/**
	 * Intent key for the mode; only TYPE_LOG_REVIEW_EDIT loads data and saves, any other value
	 * leaves only the back button working.
	 */
	public static final String TYPE = "LXActivityLogReview_TYPE";
	
	public static final int TYPE_LOG_REVIEW_LOOK = 1;//查看点评
	
	public static final int TYPE_LOG_REVIEW_EDIT = 2;//编辑点评
	
	/**
	 * Set in onCreate and onResume, cleared in onDestroy.
	 */
	public static LXActivityLogReview act;
	
	public static int TEXT_MAX_LEN = 250;
	
	public Panel p;
	
	TitlePanel tp;
	
	/**
	 * Milliseconds before timeout message 55 is handled if no reply has removed it.
	 */
	long delayMillis = 30000;
	
	LXLogBean log = null;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before init because init switches on type; the field's own initializer has already
		// set -1.
		type = getIntent().getIntExtra( TYPE , -1 );

		layout(R.layout.lx_activity_log_review_edit);
		
		init();
		
		act = this;

	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Registered under getMyName() and removed only in onDestroy.
		addProtocol();
		
		act = this;
	}


	@Override
	protected void onDestroy() {
		// The listener is removed before teardown. Queued handler messages are dropped and the
		// fields are nulled afterwards.
		removeProtocol();
		super.onDestroy();
		p = null;
		tp = null;
		log = null;
		dialog = null;
		hd.removeCallbacksAndMessages(null);
		hd = null;
		act = null;
	}

	public void addProtocol() {
		app.logBus.review.event.put(getMyName(), this);
	}

	public void removeProtocol() {
		app.logBus.review.event.remove(getMyName());
	}

	private void init() {
		tp = new TitlePanel(this);
		p = new Panel(this);
		
		// Set in every mode, but the save click acts only in edit mode with a loaded log.
		tp.setRightTitle("保存");

		
		if (log != null) {
			Logger.w("edit:" + log.toString());
		}
		
		switch (type) {
		case TYPE_LOG_REVIEW_EDIT:
			tp.setTtile("日志点评");
			id = getIntent().getStringExtra("id");
			if (StringToolKit.notBlank(id)) {
				try {
					// A non-numeric id such as "abc" throws NumberFormatException, handled below
					// with a toast and finish.
					int lid = Integer.parseInt(id);
					Logger.i("lid:" + lid);
					log = MyApp.db.findById(lid, LXLogBean.class);
					if(log != null){
						//编辑点评
						String src = log.getMyReView();
						Logger.w("bean ==" + log.toString());
						p.setContent(StringToolKit.notBlank(src) ? src : "");//显示点评内容
					}else{
						Logger.w("log bean is null.");
						UIToolKit.showToastShort(context, "加载数据异常！");
						// finish() does not end init; the listeners are still attached, and with
						// log null, save does nothing and back just leaves.
						finish();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					UIToolKit.showToastShort(context, "加载数据异常！");
					finish();
				}
			} else {
				UIToolKit.showToastShort(context, "解析数据异常！");
				finish();
			}
			break;
		default :
			break;
		}
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (type) {
				case TYPE_LOG_REVIEW_EDIT:
					if(log != null){
						//编辑点评
						// Compared with the text shown on entry ("" when the log has no review of
						// mine, as colleagues' logs from 123/1 have none).
						String oldText = StringToolKit.notBlank(log.getMyReView()) ? log.getMyReView() : "";
						String myReView = p.mEditContent.getText().toString();
						// Any difference, even a single added character, triggers the prompt;
						// identical text leaves at once.
						if(!oldText.equals(myReView)){
							showExitDialog("点评内容已改变，是否保存？");
						}else{
							onBackPressed();
						}
					}else{
						onBackPressed();
					}
					break;
				default :
					onBackPressed();
					break;
				}
				
			}
		});
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection, the click does nothing and shows no message.
				boolean isConnect = UIToolKit.checkNet(context);
				if(isConnect){
					switch (type) {
					case TYPE_LOG_REVIEW_EDIT:
						if(log != null){
							//编辑点评
							LXLogReViewBean bean = new LXLogReViewBean();
							if(log.getUserId() == null){
								// Fills a missing user id with the current user's key; this
								// changes only the in-memory bean.
								log.setUserId(DataManager.getInstance().mySelf().key());
							}
							bean.setOrgId(log.getOrgId());
							bean.setUmid(umid);
							bean.setMsgId(log.getMsgId());
							bean.setReview(p.mEditContent.getText().toString());
							// 123/6 reads the log id, the kind (2 comment) and whose log it is.
							bean.setDailylogId(log.getDailylogid());
							bean.setReviewType(2);
							bean.setToUmid(log.getUmid());
							
							// The timeout is armed before sending; messages 5 and 0 remove it, so
							// it fires only if no reply arrives within 30 s.
							hd.sendEmptyMessageDelayed(55, delayMillis);
							app.logBus.review.review(bean);
							buildProcess("保存点评，与服务器同步...");
						}
						break;
					}
				}
				
			}
		});
	}
	
	
	/**
	 * "是" saves by clicking the save button, so the network check and timeout apply; "否" leaves
	 * without saving.
	 */
	public void showExitDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage(""+msg);
		builder.setNeutralButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tp.right.performClick();
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		});
		builder.show();
	}

	public int type = -1;
	String id = "";

	ProgressDialog dialog = null;

	public void buildProcess(String text) {
		dialog = new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(text);
		dialog.show();
	}

	/**
	 * Every message first dismisses the progress dialog. 5 means saved and closes the screen, 0
	 * shows msg.obj as a toast, and 55 is the timeout.
	 */
	public Handler hd = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (dialog != null) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
			switch (msg.what) {
			case 5:
				//保存点评成功
				hd.removeMessages(55);
				UIToolKit.showToastShort(context, "点评日志成功");
				finish();
				break;
			case 0:
				hd.removeMessages(55);
				// msg.obj must be non-null; onLogReView always supplies the failure text.
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			case 55:
				hd.removeMessages(55);
				//保存点评超时
				UIToolKit.showToastShort(context, "点评日志超时");
				break;

			}
		};
	};

	public class Panel extends BasePanel {

		EditText mEditContent 		= 	loadEdit(R.id.content_edit_activity_log_review_edit);
		TextView mTextTip 			= 	loadText(R.id.tip_text_activity_log_review_edit);


		public Panel(Activity act) {
			super(act);
			init();
		}

		public void setContent(String text) {
			this.mEditContent.setText(text);
			this.setTips( text );
		}


		public void init(){
			this.setEditTextListener();
		}
		
		public void setEditTextListener()
		{
			this.mEditContent.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String str = s.toString();
					Panel.this.setTips( str );
				}
			});
		}
		
		public void setTips( String str )
		{
			Spanned sp;
			String WORD_S = "还可以输入 ";
			String WORD_E = " 个字符";
			int blue = LXActivityLogReview.this.getResources().getColor(
					R.color.title_blue);
			// Empty input shows the full 250 in blue.
			if ( StringToolKit.notBlank( str ) )
			{
				int len = str.length();
				// Input longer than 250 is cut to its first 249 characters (TEXT_MAX_LEN - 1),
				// e.g. pasting 260 leaves 249. The setText call fires afterTextChanged, so setTips
				// runs again on the shortened text.
				if ( len > TEXT_MAX_LEN )// 超过最大输入长度
				{// 截断输入内容
					sp = Html.fromHtml(WORD_S + "<font color=\"red\">0</font>"
							+ WORD_E);
					String s = str.substring(0, TEXT_MAX_LEN - 1);
					this.mEditContent.setText(s);

				} else// 正常情况从1-最大长度(max)
				{
					// Fewer than 50 remaining shows red, e.g. 220 characters give 30 in red; 50 or
					// more shows blue, e.g. 100 characters give 150.
					int remain = TEXT_MAX_LEN - len;
					if (remain < 50) {
						// 设为红色
						sp = Html.fromHtml(WORD_S + "<font color=\"red\">"
								+ remain + "</font>" + WORD_E);
					} else if (remain >= 50 && remain <= 100) {
						// 设为蓝色
						sp = Html.fromHtml(WORD_S + "<font color=\"" + blue
								+ "\">" + remain + "</font>" + WORD_E);
					} else {
						sp = Html.fromHtml(WORD_S + "<font color=\"" + blue
								+ "\">" + remain + "</font>" + WORD_E);
					}
				}
			} else {
				// 默认状态
				sp = Html.fromHtml(WORD_S + "<font color=\"" + blue + "\">"
						+ TEXT_MAX_LEN + "</font>" + WORD_E);
			}
			this.mTextTip.setText( sp );
		}

	}

	@Override
	public void onLogReView(int result, LXLogReViewBean reviewBean) {
		// Only the reply to this screen's log is taken; the handler runs on the UI thread.
		if (log == null || reviewBean == null || !log.getDailylogid().equals(reviewBean.getDailylogId()))
			return;
		// Result 0 is success; any other value becomes a failure message with fixed text.
		if (result == 0) {
			hd.sendEmptyMessage(5);
		} else {
			hd.obtainMessage(0, "点评日志失败").sendToTarget();
		}
	}

}
