/*
 * Lists the plans of the current orgid that have type 0 and status 0, newest lasteditdate first,
 * and lets the user add, open and delete them. loadData reads the rows from MyApp.db through
 * ThreadPool and posts them as message 0 to hd, which puts them into the adapter. Between onResume
 * and onPause the activity is registered in managerPlan.event, so a successful delete response
 * (etype 2) removes the local rows and sends message 1 to reload. The title button opens a
 * six-item popup, and each item starts the edit screen in add mode with its own type code.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.adapter.ProjectPlanDoingAdapter;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanEdit;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class ProjectPlanDoingActivity extends BaseActivity implements
        Protocol_ManagerPlan.ManagerPlan {

    /**
     * Set in onCreate and onResume and cleared in onPause, so it is null whenever this screen is
     * not in the foreground.
     */
    public static ProjectPlanDoingActivity act = null;

    private ListView lv_doing;

    private ProjectPlanDoingAdapter adapter;
    /**
     * Each load replaces this list. The click handlers index into it by position, so it must stay
     * the same list the adapter shows, which case 0 of hd ensures.
     */
    private List<LXProjectPlanBean> data;
    private PopupMenu popupMenu;

    /**
     * The where clause is built by string concatenation, so orgid must be a plain number. The
     * result goes back through hd rather than touching the views here.
     */
    private Runnable loadData = new Runnable() {

        @Override
        public void run() {
            // 从数据库加载数据
            List<LXProjectPlanBean> loaded = MyApp.db.findAllByWhere(LXProjectPlanBean.class,
                    "orgid=" + orgid + " and type=0 and status=0",
                    "lasteditdate desc");
            hd.obtainMessage(0, loaded).sendToTarget();
        }
    };
    /**
     * Created as a field while the activity is being constructed, so it is bound to the main
     * looper and handleMessage runs on the UI thread. Message 0 carries a loaded list, and message
     * 1 asks for a new load.
     */
    public Handler hd = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 开始刷新 list
                    data = (List<LXProjectPlanBean>) msg.obj;
                    // The first result creates the adapter and attaches it. Later results reuse
                    // it, so the ListView keeps its adapter and only redraws.
                    if (adapter != null) {
                        adapter.setData(data);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new ProjectPlanDoingAdapter(context, data);
                        lv_doing.setAdapter(adapter);
                    }
                    break;
                case 1:// 重新执行加载
                    ThreadPool.runMethod(loadData);
                    break;
            }
        }

        ;
    };
    private TitlePanel tp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectplandoing);
        // act must be assigned before initview, because initview builds the TitlePanel from act.
        act = this;
        // initview must run before setAction, because setAction attaches listeners to tp,
        // popupMenu and lv_doing, which are still null until initview assigns them.
        initview();
        setAction();
        app.projectplan.getMyplan.getMyOwnPlan();// 请求自己的项目列表
    }

    @Override
    protected void onResume() {
        super.onResume();
        act = this;
        // A plan deleted or changed on a screen opened from here shows as it is now stored.
        ThreadPool.runMethod(loadData);
        // The listener is registered only while resumed. A delete response that arrives while
        // paused does not clear the local rows here; the next onResume reload shows whatever the
        // database then holds.
        addProtocol();
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeProtocol();
        act = null;
    }

    private void setAction() {
        tp.rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.showAsDropDown(v);
            }
        });
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The menu position maps to the type extra as 0→1 (week), 1→2 (month), 2→3
                // (quarter), 3→4 (year), 4→0 (project) and 5→5 (other). This follows the order
                // getMenuData adds the items, so reordering that list changes which type is
                // created. The project item sends type 0, the same type this list queries.
                switch (position) {
                    case 0:
                        Intent week = new Intent(context,
                                LXActivityProjectPlanEdit.class);
                        week.putExtra("LXActivityProjectPlanEditType",
                                LXActivityProjectPlanEdit.EditType.add);
                        week.putExtra("type", 1);
                        startActivity(week);
                        break;

                    case 1:
                        Intent month = new Intent(context,
                                LXActivityProjectPlanEdit.class);
                        month.putExtra("LXActivityProjectPlanEditType",
                                LXActivityProjectPlanEdit.EditType.add);
                        month.putExtra("type", 2);
                        startActivity(month);
                        break;

                    case 2:
                        Intent quarter = new Intent(context,
                                LXActivityProjectPlanEdit.class);
                        quarter.putExtra("LXActivityProjectPlanEditType",
                                LXActivityProjectPlanEdit.EditType.add);
                        quarter.putExtra("type", 3);
                        startActivity(quarter);
                        break;

                    case 3:
                        Intent year = new Intent(context,
                                LXActivityProjectPlanEdit.class);
                        year.putExtra("LXActivityProjectPlanEditType",
                                LXActivityProjectPlanEdit.EditType.add);
                        year.putExtra("type", 4);
                        startActivity(year);
                        break;

                    case 4:
                        Intent project = new Intent(context,
                                LXActivityProjectPlanEdit.class);
                        project.putExtra("LXActivityProjectPlanEditType",
                                LXActivityProjectPlanEdit.EditType.add);
                        project.putExtra("type", 0);
                        startActivity(project);
                        break;

                    case 5:
                        Intent other = new Intent(context,
                                LXActivityProjectPlanEdit.class);
                        other.putExtra("LXActivityProjectPlanEditType",
                                LXActivityProjectPlanEdit.EditType.add);
                        other.putExtra("type", 5);
                        startActivity(other);
                        break;
                }

            }
        });

        lv_doing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {

                // position comes from the ListView, which is backed by the same data list, so the
                // index lines up with the row shown.
                LXProjectPlanBean bean = data.get(position);
                Intent edit = new Intent(context,
                        LXActivityProjectPlanDetail.class);
                // A user whose umid equals the plan's creator opens the detail screen as Creator;
                // everyone else opens it as Exector.
                if (umid == bean.getCreateumid()) {
                    edit.putExtra("LXActivityProjectPlanDetailTYPE",
                            cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail.DetailType.Creator);
                } else {
                    edit.putExtra("LXActivityProjectPlanDetailTYPE",
                            cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanDetail.DetailType.Exector);
                }

                edit.putExtra("id", bean.getProjectid());
                context.startActivity(edit);
            }
        });

        lv_doing
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        LXProjectPlanBean lxPlanBean = new LXProjectPlanBean();
                        lxPlanBean = data.get(position);
                        // Only the creator gets the delete dialog. Returning true consumes the
                        // long press either way, so the short-click handler does not also open the
                        // detail screen.
                        if (lxPlanBean.getCreateumid() == umid) {
                            deletePlan(data.get(position));
                        }

                        return true;
                    }
                });

    }

    /**
     * Does nothing for a null bean. On confirmation the delete request goes to managerPlan and the
     * toast appears immediately. The local rows are removed later, in onManagerPlanResponse, only
     * if the response result is 0.
     */
    public void deletePlan(final LXProjectPlanBean bean) {
        if (null != bean) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示");
            builder.setMessage("确定删除该项目计划吗?");
            builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    app.projectplan.managerPlan.deletePlan(bean);
                    UIToolKit.showToastShort(context, "删除成功");
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        }
    }

    private void initview() {
        tp = new TitlePanel(act);
        tp.setTtile("进行中");
        tp.setRightImg(R.drawable.title_add);
        lv_doing = (ListView) findViewById(R.id.lv_doing);
        // getMenuData returns the six plan kinds in the fixed order that the popup click switch
        // depends on.
        popupMenu = new PopupMenu(context, getMenuData(7));
        ThreadPool.runMethod(loadData);
    }

    public List<PopupMenu.MenuBean> getMenuData(int flag) {
        List<PopupMenu.MenuBean> dataList = new ArrayList<PopupMenu.MenuBean>(7);
        PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_week, "周计划");
        PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_month, "月计划");
        PopupMenu.MenuBean mb3 = new PopupMenu.MenuBean(R.drawable.pop_quarter, "季度计划");
        PopupMenu.MenuBean mb4 = new PopupMenu.MenuBean(R.drawable.pop_year, "年计划");
        PopupMenu.MenuBean mb5 = new PopupMenu.MenuBean(R.drawable.pop_project, "项目");
        PopupMenu.MenuBean mb6 = new PopupMenu.MenuBean(R.drawable.pop_other, "其他");
        if (dataList.size() > 0)
            dataList.clear();
        dataList.add(mb1);
        dataList.add(mb2);
        dataList.add(mb3);
        dataList.add(mb4);
        dataList.add(mb5);
        dataList.add(mb6);
        return dataList;
    }

    public void addProtocol() {
        // Keyed by getMyName(), so put replaces any earlier entry for this screen, and
        // removeProtocol removes exactly this entry.
        app.projectplan.managerPlan.event.put(getMyName(), this);
    }

    public void removeProtocol() {
        app.projectplan.managerPlan.event.remove(getMyName());
    }

    @Override
    public void onManagerPlanResponse(int result, int orgid, int projectid,
                                      int etype) {
        // A nonzero result leaves the database and the list unchanged.
        if (result != 0)
            return;
        switch (etype) {
            case 2:
                // 删除计划
                MyApp.db.deleteByWhere(LXProjectPlanBean.class, "orgid=="
                        + orgid + " and projectid==" + projectid);
                MyApp.db.deleteByWhere(LXProjectPlanCommitDetail.class, "orgid=="
                        + orgid + " and projectid==" + projectid);
                // The reload is requested as message 1 through hd, so it is started from the UI
                // thread whichever thread delivered the response.
                hd.sendEmptyMessage(1);
                break;
        }

    }

}
