/*
 * Shows a modal remark dialog for a SignWorkRecordBean, reusing the invalid-sign layout with its
 * status row hidden and fixed footmark title and labels. Every constructor stores the listener
 * first and then calls init. init inflates the layout, turns off back-key and outside-touch
 * cancelling, and hands off to initControl, which binds the views and fills in the time and
 * address from the record. On submit the typed remark is written back into the same record object
 * the caller passed in, and then the listener is told. Both buttons always close the dialog.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

public class FootmarkDialog extends Dialog {
	private Context m_context = null;
	private LayoutInflater m_inflater = null;
	private View m_viewParent = null;
	private TextView mTextSignTitle,mLabelSignTime,mTextSignTime;
	private TextView mLabelSignAddress,mTextSignAddress;
	private LinearLayout mLLayoutStatus;
	private EditText mEditSignRemark;
	private Button mBtnCancel,mBtnSubmit;
	
	private SignWorkRecordBean mSignWorkRecordBean;
	/**
	 * Optional; when null, both buttons just close the dialog and the record's remark is left
	 * unchanged.
	 */
	private OnSubmitListener mSubmitListener;
	
	public FootmarkDialog(Context context, int theme,SignWorkRecordBean signRecordBean,OnSubmitListener submitListener) {
		super(context, theme);
		mSubmitListener = submitListener;
		init(context,signRecordBean);
	}

	public FootmarkDialog(Context context,SignWorkRecordBean signRecordBean,OnSubmitListener submitListener) {
		super(context);
		mSubmitListener = submitListener;
		init(context,signRecordBean);
	}
	
	public FootmarkDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener,SignWorkRecordBean signRecordBean,OnSubmitListener submitListener) {
		// init runs after this super call, so its setCancelable(false) overrides the cancelable
		// argument given here.
		super(context, cancelable, cancelListener);
		mSubmitListener = submitListener;
		init(context,signRecordBean);
	}
	
	/**
	 * The record must be non-null, because initControl reads its date and address right away; that
	 * is why it is stored before that call.
	 */
	private void init(Context context,SignWorkRecordBean signRecordBean){
		this.m_context = context;
		mSignWorkRecordBean = signRecordBean;
		this.m_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_viewParent = m_inflater.inflate(R.layout.dialog_invalid_sign,
				null);
		setContentView(m_viewParent);
		// With both cancel paths off, the two buttons are the only way to close the dialog.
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
		mLLayoutStatus = (LinearLayout)viewParent.findViewById(R.id.status_llayout_dialog_invalid_sign);
		mEditSignRemark = (EditText)viewParent.findViewById(R.id.remark_edit_dialog_invalid_sign);
		mBtnCancel = (Button)viewParent.findViewById(R.id.cancel_btn_dialog_invalid_sign);
		mBtnSubmit = (Button)viewParent.findViewById(R.id.submit_btn_dialog_invalid_sign);
		
		mTextSignTime.setText(StringToolKit.Long2WordHM(mSignWorkRecordBean.getDate()));
		
		// The shared layout's status row is hidden, so only the time, address and remark are
		// shown.
		mLLayoutStatus.setVisibility(View.GONE);
		
		mTextSignAddress.setText(mSignWorkRecordBean.getAddress());
		
		mTextSignTitle.setText("足迹备注");
		mLabelSignTime.setText("时间：");
		mLabelSignAddress.setText("地址：");
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(null!=mSubmitListener){
					mSubmitListener.onCancel();
				}
				dismiss();
			}
		});
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(null!=mSubmitListener){
					// The remark is copied into the caller's record before onSubmit, so the
					// listener reads the edited value through its own reference to the bean.
					mSignWorkRecordBean.setRemark(mEditSignRemark.getText().toString());
					mSubmitListener.onSubmit();
				}
				dismiss();
			}
		});
		
	}
	
	
	public interface OnSubmitListener {  
		void onSubmit();
		void onCancel();
    }
}
