/*
 * Shows work reminder pushes in a swipe-menu list, with a titled bar, a back button and a "clear"
 * text button. onCreate sets instance, builds the views, then attaches listeners and the swipe
 * menu; the views must exist first because both later steps use pushListView and titleBar. Each
 * resume sets instance and posts message 1 to handler, and onPause clears instance.
 */
package cn.beldano.version_enterprise.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import cn.beldano.um3.data.AppDataManager;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.PushListAdapter;
import cn.beldano.version_enterprise.db.bean.AppPushBean;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

public class AppPushActivity extends BaseActivity {
    public static AppPushActivity instance;
    private TitleBar titleBar;
    SwipeMenuListView pushListView;
    PushListAdapter pushAdapter;
    ArrayList<AppPushBean> pushList;
    private FrameLayout emptyView;
    AppDataManager appDataManager;
    private String pendingTitle = null;

    public Handler handler = new PushHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_push_activity);
        // Must be set before initViews, which builds the TitleBar from instance.
        instance = this;
        initViews();
        initListeners();
        initMenu();
    }

    private void initListeners() {
        titleBar.backButton.setOnClickListener(new PushBackListener(this));
        pushListView.setOnItemClickListener(new PushItemClickListener(this));
    }
    
    /**
     * Despite its name the argument is in dp; it is scaled by screen density, so 90 at density 2.0
     * gives 180.
     */
    private int dpToPx(int px) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
    }
    
    private void initMenu() {
        PushMenuCreator creator = new PushMenuCreator(this);
        pushListView.setMenuCreator(creator);
        pushListView.setOnMenuItemClickListener(new PushMenuItemClickListener(this));
        pushListView.setOnSwipeListener(new PushSwipeListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // Posted on every resume, so message 1 is handled again each time the screen returns.
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }

    private void initViews() {
        titleBar = new TitleBar(instance);
        titleBar.setTitle("工作提醒");
        titleBar.setRightText("清空");
        pushListView = (SwipeMenuListView) findViewById(R.id.lv_list);
        emptyView = (FrameLayout) findViewById(R.id.fl_no_app);
        pushList = new ArrayList<AppPushBean>();
    }
    
    /**
     * Exactly one of the list and the empty view is visible after each call.
     */
    private void setListVisible(boolean isShow) {
        if (isShow) {
            pushListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            pushListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

}
