/*
 * Edits an existing CRM contact passed in the launching intent: text fields are prefilled from it,
 * and its tags and shared staff are shown as chips in two flow layouts. The confirm button
 * rewrites the member row, its labels and its shares in the local database, starts a sync request
 * and closes the screen. onCreate builds the views, fills the fields and wires the buttons before
 * handing two background tasks to TaskRunner. The two picker screens report back through
 * onActivityResult, which stores the new selection and posts a message to uiHandler. Every touch
 * also feeds a gesture detector, so a fling hides the keyboard.
 */
package cn.beldano.version_enterprise.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.data.CrmLabelDao;
import cn.beldano.um3.data.CrmMemberDao;
import cn.beldano.um3.data.CrmShareDao;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.protocol.crm.sync.CrmSyncRequest;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class EditCrmMemberActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener {
    /**
     * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
     * screen is created or in the foreground.
     */
    public static EditCrmMemberActivity instance = null;
    ArrayList<StaffInfoBean> selectedStaff;
    ArrayList<StaffInfoBean> existingStaff;
    /**
     * Assigned only in the confirm branch of onClick, where it becomes the same list object as
     * selectedStaff.
     */
    private ArrayList<StaffInfoBean> pendingStaff;
    ArrayList<Integer> selectedIds = new ArrayList<>();
    FlowLayout tagLayout;
    FlowLayout shareLayout;
    CrmMember crmMember;
    private GestureDetector gestureDetector;
    private ImageView tagButton;
    List<TagItemView> tagViews;
    List<TagItemView> shareViews;
    private ImageView shareButton;
    private EditText nameEdit;
    private EditText postEdit;
    private EditText companyEdit;
    private EditText mobileEdit;
    private EditText telEdit;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText remarkEdit;
    ArrayList<String> names;
    ArrayList<CrmLableNoAndLableName> selectedTags;
    private String className = null;

    private TitleBar titleBar;

    Thread tagLoadThread = new TagLoadTask(this);
    Thread staffLoadThread = new StaffLoadTask(this);

    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new UiHandler2(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputaddcrm);
        className = this.getClass().getSimpleName();


        tagViews = new ArrayList<>();
        shareViews = new ArrayList<>();
        selectedTags = new ArrayList<>();
        selectedStaff = new ArrayList<>();
        existingStaff = new ArrayList<>();
        // Must come before initViews, which builds the TitleBar from instance and would otherwise
        // pass null.
        instance = this;
        initViews();
        fillFields();
        bindListeners();
        // Both tasks are started only after every view exists and crmMember has been read from the
        // intent.
        TaskRunner.execute(tagLoadThread);
        TaskRunner.execute(staffLoadThread);
    }

    private void fillFields() {
        Intent intent = getIntent();
        // If the extra is missing, crmMember is null and the first getter call throws. The catch
        // prints it and every field stays blank. Null getter values are shown as empty strings.
        crmMember = (CrmMember) intent.getSerializableExtra("CrmMember");
        try {
            nameEdit.setText(crmMember.getUmname() == null ? "" : crmMember.getUmname());
            companyEdit.setText(crmMember.getCompany() == null ? "" : crmMember.getCompany());
            postEdit.setText(crmMember.getJob() == null ? "" : crmMember.getJob());
            mobileEdit.setText(crmMember.getPhone() == null ? "" : crmMember.getPhone());
            addressEdit.setText(crmMember.getAddress() == null ? "" : crmMember.getAddress());
            emailEdit.setText(crmMember.getEmail() == null ? "" : crmMember.getEmail());
            telEdit.setText(crmMember.getTelephone() == null ? "" : crmMember.getTelephone());
            remarkEdit.setText(crmMember.getRemark() == null ? "" : crmMember.getRemark());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gestureDetector = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch before normal dispatch, whichever child later consumes it.
        // Its result is ignored, so dispatch always continues.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the tag picker. If it returns no data, the call on data throws before the
        // assignment, and selectedTags keeps its old list.
        if (requestCode == 1) {
            try {
                selectedTags = (ArrayList<CrmLableNoAndLableName>) data.getSerializableExtra("nonamelist");
                uiHandler.sendEmptyMessage(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == 2 && data != null) {
            // The old selection is cleared before it is replaced. A picker left by back returns no
            // data and keeps the selection.
            selectedIds.clear();
            selectedStaff.clear();
            try {
                // A missing extra leaves selectedStaff null. The confirm handler replaces a null
                // list with an empty one before using it.
                selectedStaff = (ArrayList<StaffInfoBean>) data.getSerializableExtra("list");
                uiHandler.sendEmptyMessage(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All three buttons share onClick, which tells them apart by view id.
     */
    private void bindListeners() {
        titleBar.rightButton.setOnClickListener(this);
        tagButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    private void initViews() {
        titleBar = new TitleBar(instance);
        titleBar.setTitle("编辑客户");
        titleBar.setRightButtonText("确定");
        tagLayout = (FlowLayout) this.findViewById(R.id.gv_tag);
        shareLayout = (FlowLayout) this.findViewById(R.id.gv_share);
        nameEdit = (EditText) findViewById(R.id.et_name);
        postEdit = (EditText) findViewById(R.id.et_post);
        companyEdit = (EditText) findViewById(R.id.et_company);
        mobileEdit = (EditText) findViewById(R.id.et_mobile);
        telEdit = (EditText) findViewById(R.id.et_tel);
        emailEdit = (EditText) findViewById(R.id.et_email);
        addressEdit = (EditText) findViewById(R.id.et_address);
        remarkEdit = (EditText) findViewById(R.id.et_remark);
        tagButton = (ImageView) findViewById(R.id.imageView1);
        shareButton = (ImageView) findViewById(R.id.imageView2);
        // This activity is passed as the OnGestureListener, so the detector's callbacks are the
        // overrides further down.
        this.gestureDetector = new GestureDetector(this);
        new TagItemView(this, context);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.titlebar_right_button:
                // Only the name is required. An empty name shows a toast and nothing is written.
                // Other fields may be empty.
                if (DateRangeUtils.isEmpty(nameEdit.getText().toString())) {
                    ToastUtils.show(context, "请填写姓名");
                    return;
                }
                // pendingStaff is the same list object as selectedStaff, not a copy. After this
                // loop, pendingStaff holds every selected staff member and existingStaff holds
                // staff that were shared before but are no longer selected. Staff in both lists
                // are dropped from existingStaff only.
                pendingStaff = selectedStaff;
                if (pendingStaff == null)
                    pendingStaff = new ArrayList<>();
                if (existingStaff == null)
                    existingStaff = new ArrayList<>();
                // Example: selected umids [3, 5] and existing umids [5, 7, 9]. For 3 no match is
                // found. For 5 the match at j=0 is removed, leaving existing as [7, 9]. Staff 3
                // and 5 are then written with flag 0, and staff 7 and 9 with flag 2.
                for (int i = 0; i < pendingStaff.size(); i++) {
                    for (int j = 0; j < existingStaff.size(); j++) {
                        if (pendingStaff.get(i).getUmid() == existingStaff.get(j).getUmid()) {
                            existingStaff.remove(j);
                            break;
                        } else {
                            if (pendingStaff.size() < 1 || existingStaff.size() < 1)
                                break;
                        }
                    }
                }
                // Each block holds app.dbLock for a single open/write/close cycle, so the lock is
                // released between the member save, the label delete and every single insert.
                synchronized (app.dbLock) {
                    CrmMemberDao crmDao = new CrmMemberDao(context);
                    crmDao.open();
                    // Values come straight from the EditTexts, so cleared fields are saved as
                    // empty strings rather than null.
                    crmDao.saveMember(crmMember.getUserid(), nameEdit.getText().toString(), postEdit.getText().toString(), companyEdit.getText().toString(), mobileEdit.getText().toString(), telEdit.getText().toString(), emailEdit.getText().toString(), 0L, addressEdit.getText().toString(), remarkEdit.getText().toString(), 1, 1, 0);
                    crmDao.close();
                }
                synchronized (app.dbLock) {
                    CrmLabelDao tagDao = new CrmLabelDao(context);
                    tagDao.open();
                    // Labels are replaced wholesale: every label of this user is deleted, then one
                    // row is inserted per selected tag. An empty selectedTags leaves the member
                    // with no labels.
                    tagDao.deleteByUserid(crmMember.getUserid());
                    tagDao.close();
                }
                for (int i = 0; i < selectedTags.size(); i++) {
                    synchronized (app.dbLock) {
                        CrmLabelDao tagDao = new CrmLabelDao(context);
                        tagDao.open();
                        tagDao.insertLabel(orgId, crmMember.getUserid(), selectedTags.get(i).getLableno(), 0, 0);
                        tagDao.close();
                    }
                }
                synchronized (app.dbLock) {
                    CrmShareDao shareDao = new CrmShareDao(context);
                    shareDao.open();
                    // Shares are also rebuilt from scratch. Selected staff are written with 0 as
                    // the fourth flag, and staff no longer selected are written with 2.
                    shareDao.deleteByUserid(crmMember.getUserid());
                    shareDao.close();
                }
                for (int i = 0; i < pendingStaff.size(); i++) {
                    synchronized (app.dbLock) {
                        CrmShareDao shareDao = new CrmShareDao(context);
                        shareDao.open();
                        shareDao.insertShare(orgId, pendingStaff.get(i).getUmid(), crmMember.getUserid(), 0, 0, 0, 0);
                        shareDao.close();
                    }
                }
                for (int i = 0; i < existingStaff.size(); i++) {
                    synchronized (app.dbLock) {
                        CrmShareDao shareDao = new CrmShareDao(context);
                        shareDao.open();
                        shareDao.insertShare(orgId, existingStaff.get(i).getUmid(), crmMember.getUserid(), 0, 2, 0, 0);
                        shareDao.close();
                    }
                }
                // The sync is queued after all local writes. The activity then finishes without
                // waiting for the sync to complete.
                TaskRunner.execute(new CrmSyncRequest(context, 0));
                ToastUtils.show(context, "编辑完成");
                finish();
                break;
            case R.id.imageView1:
                // The current tag list goes to the picker. Request code 1 routes its reply to the
                // tag branch of onActivityResult.
                intent = new Intent(context, SelectTagActivity.class);
                intent.putExtra("from", 1);
                intent.putExtra("list", selectedTags);

                startActivityForResult(intent, 1);
                break;
            case R.id.imageView2:
                // Request code 2 routes the reply to the staff branch, which only acts when data
                // is non-null.
                intent = new Intent(context, EnterpriseMultiSelect.class);
                intent.putExtra("mode", 21);
                intent.putExtra("list", selectedStaff);
                startActivityForResult(intent, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Of the gesture callbacks, only onFling has an effect. The rest return false or do nothing,
     * so no gesture is ever consumed.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling anywhere hides the soft keyboard. If nothing has focus, getCurrentFocus returns
        // null and the resulting exception is caught and printed.
        if (inputManager != null) {
            try {
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * 标签
     */
    public void addTagView(final CrmLableNoAndLableName tag) {
        // Chips are deduplicated by label number. Adding a tag whose label number is already shown
        // builds a view that is simply dropped, so adding "A" twice shows one chip.
        TagItemView view = new TagItemView(this, context);
        view.nameText.setText(tag.getLablename());
        view.labelNo = tag.getLableno();
        boolean isExist = false;
        for (TagItemView itemView : tagViews) {
            if (itemView.labelNo.equals(view.labelNo)) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            tagViews.add(view);
            tagLayout.addView(view.rootView);
        }
    }

    /**
     * 共享
     */
    public void addShareView(final StaffInfoBean tag) {
        TagItemView view = new TagItemView(this, context);
        // A null tag throws here, and the catch gives the chip an empty name and umid 0. Because
        // chips are deduplicated by umid, at most one such chip can be shown.
        try {
            view.nameText.setText(tag.getName() == null ? "" : tag.getName());
            view.umid = tag.getUmid();
        } catch (Exception e) {
            view.nameText.setText("");
            view.umid = 0;
            e.printStackTrace();
        }
        boolean isExist = false;
        for (TagItemView itemView : shareViews) {
            if (itemView.umid == view.umid) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            shareViews.add(view);
            shareLayout.addView(view.rootView);
        }
    }

    /**
     * Finds the last TagItemView whose root view equals v, then drops its label from selectedTags
     * so the confirm handler no longer inserts it.
     */
    public void deletetagview(View v) {
        TagItemView temp = null;
        for (TagItemView view : tagViews) {
            if (v.equals(view.rootView)) {
                temp = view;
            }
        }
        if (temp != null) {
            for (int i = 0; i < selectedTags.size(); i++) {
                if (temp.labelNo.equals(selectedTags.get(i).getLableno()))
                    selectedTags.remove(selectedTags.get(i));
            }
            tagViews.remove(temp);
        }
        // The view is removed from the layout even when no matching TagItemView was found.
        tagLayout.removeView(v);
    }

    /**
     * Finds the chip for v and removes staff with the same umid from selectedStaff. If that staff
     * was in existingStaff, it stays there and is saved with flag 2 on confirm.
     */
    public void deleteshareview(View v) {
        TagItemView temp = null;
        for (TagItemView view : shareViews) {
            if (v.equals(view.rootView)) {
                temp = view;
            }
        }
        if (temp != null) {
            for (int i = 0; i < selectedStaff.size(); i++) {
                if (temp.umid == selectedStaff.get(i).getUmid())
                    selectedStaff.remove(selectedStaff.get(i));
            }
            shareViews.remove(temp);
        }
        // As with tags, the view leaves the layout whether or not a matching TagItemView was
        // found.
        shareLayout.removeView(v);
    }

}
