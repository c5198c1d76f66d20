/*
 * Shows the result of a sign-in or sign-out attempt in a dialog whose content is fixed when the
 * dialog is built. A constructor stores the flag, then init inflates the layout and initControl
 * fills it from the record. A zero flag with a record gives the success view, worded from the
 * record's type and signstatus. Any other flag, or a null record, gives a fixed notice with the
 * time row hidden. The button only dismisses.
 */
package cn.beldano.um3.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

/**
 * 签到(签退)提示信息弹框
 */
public class SignPromptDialog extends Dialog {

    private LayoutInflater m_inflater = null;
    private Context m_context;
    private View m_viewParent;// 父布局

    private TextView mTextSignTitle;
    private LinearLayout mLLayoutTime;
    private TextView mLabelSignTime;
    private TextView mTextSignTime;
    private TextView mTextSignPrompt;
    private Button mBtnSubmit;
    private SignWorkRecordBean mSignWorkRecordBean;
    private int mIFlag;// mIFlag:0成功、其他失败

    /**
     * The flag must be set before init, because initControl reads it while filling the views.
     */
    public SignPromptDialog(Context context, int theme, SignWorkRecordBean signWorkRecordBean, int iFlag) {
        super(context, theme);
        this.mIFlag = iFlag;
        init(context, signWorkRecordBean);
    }

    public SignPromptDialog(Context context, SignWorkRecordBean signWorkRecordBean, int iFlag) {
        super(context);
        this.mIFlag = iFlag;
        init(context, signWorkRecordBean);
    }

    public SignPromptDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, SignWorkRecordBean signWorkRecordBean, int iFlag) {
        super(context, cancelable, cancelListener);
        this.mIFlag = iFlag;
        init(context, signWorkRecordBean);
    }

    /**
     * Inflates the layout, makes it the dialog content, then looks up the child views inside it.
     */
    private void init(Context context,  SignWorkRecordBean signWorkRecordBean) {
        m_context = context;
        mSignWorkRecordBean = signWorkRecordBean;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_viewParent = m_inflater.inflate(R.layout.dialog_sign_prompt, null);
        // 将View加入Dialog
        setContentView(m_viewParent);
        initControl(context,m_viewParent);
    }

    /**
     * Runs once from init, so later changes to the record or flag do not update the dialog.
     */
    private void initControl(Context context,View view) {
        mTextSignTitle = (TextView)view.findViewById(R.id.title_text_dialog_sign_prompt);
        mLLayoutTime = (LinearLayout)view.findViewById(R.id.time_llayout_dialog_sign_prompt);
        mLabelSignTime = (TextView)view.findViewById(R.id.time_label_dialog_sign_prompt);
        mTextSignTime = (TextView)view.findViewById(R.id.time_text_dialog_sign_prompt);
        mTextSignPrompt = (TextView)view.findViewById(R.id.prompt_text_dialog_sign_prompt);
        mBtnSubmit = (Button)view.findViewById(R.id.submit_btn_dialog_sign_prompt);

        // A zero flag alone is not enough: without a record there is no type or time to show, so
        // the failure view is used.
        if (mIFlag == 0 && mSignWorkRecordBean != null) {
            //成功
            String strSignWork = "签到";
            // Types 1, 3, 5 and 7 get the sign-out wording; every other type, such as 2, keeps the
            // sign-in wording.
            if (mSignWorkRecordBean.getType() == 1 || mSignWorkRecordBean.getType() == 3 || mSignWorkRecordBean.getType() == 5 || mSignWorkRecordBean.getType() == 7) {
                strSignWork = "签退";
            }
            mTextSignTitle.setText(strSignWork+"完成");
            mLabelSignTime.setText(strSignWork+"时间：");
            mTextSignTime.setText(StringToolKit.Long2WordHM(mSignWorkRecordBean.getDate()));
            // Only status 0 changes the background and adds the title icon. Statuses 1 to 3 set
            // the same abnormal text, and any other status keeps the layout's own prompt text.
            switch (mSignWorkRecordBean.getSignstatus()) {
                case 0:
                    view.findViewById(R.id.root_llayout_dialog_sign_prompt).setBackgroundResource(R.drawable.x_shape_sign_prompt_green);
                    Drawable drawable = context.getResources().getDrawable(R.drawable.title_confirm);
                    // 这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                    mTextSignTitle.setCompoundDrawables(drawable,null,null,null);
                    mTextSignPrompt.setText("已成功"+strSignWork+"，请继续保持");
                    break;
                case 1:
                    mTextSignPrompt.setText(strSignWork+"情况异常");
                    break;
                case 2:
                    mTextSignPrompt.setText(strSignWork+"情况异常");
                    break;
                case 3:
                    mTextSignPrompt.setText(strSignWork+"情况异常");
                    break;
            }
        } else {
            //失败
            mTextSignTitle.setText("异常提示");
            // Hiding the time row with GONE also frees its space in the layout.
            mLLayoutTime.setVisibility(View.GONE);
            mTextSignPrompt.setText("考勤范围未设置或设置不全\n请联系管理员设置！");
        }
        // The button only closes the dialog; nothing is sent back to the caller.
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
