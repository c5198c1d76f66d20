/*
 * Shows a list of CRM groups for picking one, with a horizontal strip holding the chain of groups
 * opened so far. selectGroup is the entry point: it updates the chain in selectedGroups, shows or
 * hides the strip, and reloads the list with the children of the clicked group. refreshGroupList
 * queries CrmDao each time and replaces the list adapter, and scrollToGroup rebuilds the strip
 * from the whole chain.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.CrmGroupAdapter;
import cn.beldano.version_enterprise.db.dao.CrmDao;
import cn.beldano.version_enterprise.db.bean.CrmGroupBean;
import cn.beldano.version_enterprise.view.horizonscrollview.CenterLockHorizontalScrollview;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseCrmGroupSelect extends BaseActivity {

    private TitleBar titleBar = null;
    private Context appContext;
    public static EnterpriseCrmGroupSelect instance = null;
    private ListView deptList = null;
    private CenterLockHorizontalScrollview horizontalScroll = null;
    /**
     * Ordered chain of opened groups; selectGroup trims it when a group already in it is clicked
     * again.
     */
    List<CrmGroupBean> selectedGroups = new ArrayList<>(4);
    private LinearLayout btnBar = null;
    public CrmGroupBean selectedGroup = null;
    /**
     * Read from the "fromWhichActivity" extra, defaulting to 0 when absent.
     */
    int sourceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = this;
        setContentLayout(R.layout.activity_enterprise_multiselect);
        Intent i = getIntent();
        selectedGroup = (CrmGroupBean) i.getSerializableExtra("EnterpriseCrmGroupSelect");
        sourceType = i.getIntExtra("fromWhichActivity", 0);
        initViews();
    }


    /**
     * Reloads the top-level list on every resume but leaves selectedGroups and the strip as they
     * were.
     */
    @Override
    protected void onResume() {
        //获取部门列表
        super.onResume();
        //每次显示根部门
        refreshGroupList(null, true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }


    private void initViews() {
        titleBar = new TitleBar(this);
        deptList = (ListView) findViewById(R.id.enterpriselist);
        btnBar = (LinearLayout) findViewById(R.id.btn_bar);

        // The button bar is hidden; the title bar's right button is the way to confirm.
        btnBar.setVisibility(View.GONE);

        horizontalScroll = (CenterLockHorizontalScrollview) findViewById(R.id.myhorizonstalscrollview);
        horizontalScroll.setOnTouchListener(new jq(this));

        titleBar.setRightButtonText("确定");
        titleBar.setTitle("选择部门");
        titleBar.rightButton.setOnClickListener(new jr(this));

    }


    /**
     * 更新部门链,参数包含点击的部门和是否点击根
     */
    public void selectGroup(final CrmGroupBean g, boolean flg) {
        // flg true means the root was clicked: the chain is emptied and the strip hidden.
        if (flg) {
            selectedGroups.clear();
            setScrollVisibility(View.GONE);
        } else {
            boolean flg1 = false;
            int pos = 0;
            // The first pick on an empty chain is added twice, giving a two-entry chain of the
            // same group.
            if (selectedGroups.size() == 0) {
                selectedGroups.add(g);
                selectedGroups.add(g);
            } else {
                // The loop does not stop at the first match, so with duplicates the last matching
                // index wins: for chain [A, A, B], clicking A gives pos 1.
                for (int s = 0; s < selectedGroups.size(); s++) {
                    if (g.getDeptNo().equals(selectedGroups.get(s).getDeptNo())) {
                        // 说明数组中有此部门
                        flg1 = true;
                        pos = s;
                    }
                }

                if (flg1) {
                    //移除pos之后的所有元素
                    while (pos + 1 < selectedGroups.size()) {
                        selectedGroups.remove(pos + 1);
                        pos = pos + 1 - 1;
                    }

                } else {
                    selectedGroups.add(g);
                }
            }
            setScrollVisibility(View.VISIBLE);
            scrollToGroup(g);
        }
        refreshGroupList(g, flg);
    }

    public void setScrollVisibility(int vis) {
        horizontalScroll.setVisibility(vis);
    }

    /**
     * 更新部门列表显示
     */
    private void refreshGroupList(final CrmGroupBean g, boolean flg) {
        // g may be null only when flg is true; otherwise its deptNo selects whose children are
        // listed.
        List<CrmGroupBean> groups = new ArrayList<>(8);
        if (flg) {
            for (CrmGroupBean dept : CrmDao.getGroupsByParent(getContext(), "")) {
                groups.add(dept);
            }
        } else {
            // The "" parent key in the other branch is what onResume uses for the top level.
            for (CrmGroupBean dept : CrmDao.getGroupsByParent(getContext(), g.getDeptNo())) {
                groups.add(dept);
            }
        }
        CrmGroupAdapter adp = new CrmGroupAdapter(groups, appContext);
        deptList.setAdapter(adp);
    }

    private void scrollToGroup(final CrmGroupBean g) {
        // The strip is rebuilt from the whole chain rather than scrolled, so it always mirrors
        // selectedGroups after an update.
        horizontalScroll.setAdapter(appContext, new js(this, selectedGroups));
    }

}
