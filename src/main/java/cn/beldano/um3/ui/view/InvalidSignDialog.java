/*
 * Shows a non-cancellable dialog for editing the remark of a SignWorkRecordBean that was flagged
 * on sign-in or sign-out, filling in the time, address, status and existing remark from the
 * record. Constructors store the listener before init, which inflates the layout and calls
 * initControl, so the record must be non-null by then. The record's type chooses sign-in or
 * sign-out wording for the title and labels, and its signstatus chooses which status markers
 * become visible. Submit writes the edited remark back into the caller's record object and
 * notifies the listener. Cancel closes with no callback.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

public class InvalidSignDialog extends Dialog {
	private Context m_context = null;
	private LayoutInflater m_inflater = null;
	private View m_viewParent = null;
	private TextView mTextSignTitle,mLabelSignTime,mTextSignTime;
	private TextView mLabelSignAddress,mTextSignAddress;
	private TextView mTextSignStatus,mTextSignTimeStatus,mTextSignScopeStatus;
	private EditText mEditSignRemark;
	private Button mBtnCancel,mBtnSubmit;
	private SignWorkRecordBean mSignWorkRecordBean;
	private OnSubmitListener mSubmitListener;
	
	public InvalidSignDialog(Context context, int theme,SignWorkRecordBean signRecordBean,OnSubmitListener submitListener) {
		super(context, theme);
		mSubmitListener = submitListener;
		init(context,signRecordBean);
	}

	public InvalidSignDialog(Context context,SignWorkRecordBean signRecordBean,OnSubmitListener submitListener) {
		super(context);
		mSubmitListener = submitListener;
		init(context,signRecordBean);
	}
	
	public InvalidSignDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener,SignWorkRecordBean signRecordBean,OnSubmitListener submitListener) {
		// init later forces setCancelable(false), which overrides the cancelable argument.
		super(context, cancelable, cancelListener);
		mSubmitListener = submitListener;
		init(context,signRecordBean);
	}
	
	private void init(Context context,SignWorkRecordBean signRecordBean){
		this.m_context = context;
		mSignWorkRecordBean = signRecordBean;
		this.m_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_viewParent = m_inflater.inflate(R.layout.dialog_invalid_sign,
				null);
		setContentView(m_viewParent);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		initControl(context,m_viewParent);
	}
	
	private void initControl(Context context,View viewParent){
		mTextSignTitle = (TextView)viewParent.findViewById(R.id.title_text_dialog_invalid_sign);
		mLabelSignTime = (TextView)viewParent.findViewById(R.id.time_label_dialog_invalid_sign);
		mTextSignTime = (TextView)viewParent.findViewById(R.id.time_text_dialog_invalid_sign);
		mLabelSignAddress = (TextView)viewParent.findViewById(R.id.address_label_dialog_invalid_sign);
		mTextSignAddress = (TextView)viewParent.findViewById(R.id.address_text_dialog_invalid_sign);
		mTextSignStatus = (TextView)viewParent.findViewById(R.id.status_text_dialog_invalid_sign);
		mTextSignTimeStatus = (TextView)viewParent.findViewById(R.id.time_status_text_dialog_invalid_sign);
		mTextSignScopeStatus = (TextView)viewParent.findViewById(R.id.scope_status_text_dialog_invalid_sign);
		mEditSignRemark = (EditText)viewParent.findViewById(R.id.remark_edit_dialog_invalid_sign);
		mBtnCancel = (Button)viewParent.findViewById(R.id.cancel_btn_dialog_invalid_sign);
		mBtnSubmit = (Button)viewParent.findViewById(R.id.submit_btn_dialog_invalid_sign);
		
		mTextSignTime.setText(StringToolKit.Long2WordHM(mSignWorkRecordBean.getDate()));
		
		
		mTextSignAddress.setText(mSignWorkRecordBean.getAddress());
		
		// The defaults are the sign-in word and the late marker. Types 1, 3, 5 and 7 swap these
		// for the sign-out word and the early-leave marker, so type 3, for example, gets the
		// sign-out word in its title and labels.
		String strSignWork = "签到";
		String strTimeStatus = "迟到";
		// sign-out record types
		if (mSignWorkRecordBean.getType() == 1
				|| mSignWorkRecordBean.getType() == 3
				|| mSignWorkRecordBean.getType() == 5
				|| mSignWorkRecordBean.getType() == 7 ) {
			strSignWork = "签退";
			strTimeStatus = "早退";
		}
		
		mTextSignTitle.setText(strSignWork+"备注");
		mLabelSignTime.setText(strSignWork+"时间：");
		mLabelSignAddress.setText(strSignWork+"地址：");
		mTextSignStatus.setText(strSignWork+"状态：");
		
		// 1: invalid time, 2: out of scope, 3: both
		switch(mSignWorkRecordBean.getSignstatus()){
			case 1 : {
				mTextSignTimeStatus.setVisibility(View.VISIBLE);
				mTextSignTimeStatus.setText(strTimeStatus);
				break;
			}
			case 2 : {
				mTextSignScopeStatus.setVisibility(View.VISIBLE);
				break;
			}
			case 3 : {
				mTextSignTimeStatus.setVisibility(View.VISIBLE);
				mTextSignScopeStatus.setVisibility(View.VISIBLE);
				mTextSignTimeStatus.setText(strTimeStatus);
				break;
			}
			default : {
			}
		}
		
		mEditSignRemark.setText(mSignWorkRecordBean.getRemark());
		// The record's remark must be non-null, since its length places the cursor after the
		// prefilled text.
		mEditSignRemark.setSelection(mSignWorkRecordBean.getRemark().length());

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(null!=mSubmitListener){
					// The edited text is stored in the caller's record before onSubmit, so the
					// listener reads it through its own reference.
					mSignWorkRecordBean.setRemark(mEditSignRemark.getText().toString());
					mSubmitListener.onSubmit();
					dismiss();
				}
				
			}
		});
		
	}
	
	
	public interface OnSubmitListener {  
		void onSubmit();
    }
}
