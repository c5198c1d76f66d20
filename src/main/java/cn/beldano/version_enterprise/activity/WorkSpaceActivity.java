package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.service.UMServiceListener;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ItemComparator;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.protocol.listener.NotePadListener;
import cn.beldano.umlx.protocol.listener.WorkItemListener;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.enums.WorkPanelCategory;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.WorkSpaceAdapter;
import cn.beldano.version_enterprise.db.bean.AgendaBean;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshFooterListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshHeaderListener;
import cn.beldano.version_enterprise.view.pulltorefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class WorkSpaceActivity extends BaseActivity implements UMServiceListener, NotePadListener,WorkItemListener, PullToRefreshHeaderListener,
PullToRefreshFooterListener {

	private SimpleDateFormat monthFormat;
	private TextView monthText;
	public PullToRefreshView refreshView = null;
	/**
	 * 设置背景的根视图
	 */
	LinearLayout rootLayout = null;
	/**
	 * 列表
	 */
	private ListView listView = null;

	WorkSpaceAdapter adapter = null;
	/**
	 * Each inner list is [WorkPanelCategory, label String, creation time Long, bean]; mergeItem
	 * casts index 0 and 3 directly, so every row must keep this layout. A single empty inner list
	 * is treated as a placeholder and cleared before the first real item is merged.
	 */
	List<List<Object>> items = new ArrayList<List<Object>>();
	private TitleBar titleBar;

	/**
	 * Holds the start and end times of the displayed month; mergeItem returns 0 for any item
	 * created outside them, and isLoading decides whether new items are merged now or queued.
	 */
	private TimeRangeHelper rangeHelper = new TimeRangeHelper(this);
	/**
	 * Stays null until the first updateMonth call, which sets it to the current date.
	 */
	private Date currentMonth = null;
	/**
	 * Each entry is a map with key "etype" holding the Boolean edit flag and key "obj" holding the
	 * object, pushed while the range helper is loading.
	 */
	public Stack<Map<String,Object>> pendingItems = new Stack<Map<String,Object>>();
	int[] backgrounds = { R.drawable.work_space_main_bg_1, R.drawable.work_space_main_bg_2, R.drawable.work_space_main_bg_3, R.drawable.work_space_main_bg_4 };
	private GestureDetectorCompat gestureDetector;
	int backgroundIndex = 0;
	
	private final int pageMode = 1;

	public Handler handler;

	/**
	 * Created in the constructor so that callbacks arriving before onCreate finishes already have
	 * a handler to post to.
	 */
	public WorkSpaceActivity() {
		handler = new WorkSpaceHandler(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_space);
		// Must be set before updateMonth runs in the same method, because updateMonth formats the
		// month label with it.
		monthFormat = new SimpleDateFormat("yyyy年MM月");
		gestureDetector = new GestureDetectorCompat(this, new GestureListener(this));
		
		initTitleBar();
		initViews();
		initAdapter();
		// With currentMonth still null this sets the current month rather than advancing it,
		// whatever the flag says.
		updateMonth(true);
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are registered before the load task and the data request start, so their
		// results can reach this activity through onItemsLoaded and onTodoListLoaded.
		registerListeners();

		TaskRunner.execute(new LoadTask(this));
		MyApp.myApp.umlxProtocols.workPanelProtocol.requestData(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listeners here stops protocol and service callbacks from reaching a paused
		// activity; onResume adds them again.
		unregisterListeners();
	}

	private void registerListeners() {
		MyApp.myApp.umlxProtocols.workPanelProtocol.workItemListeners.put(this.getListenerKey(), this);
		MyApp.myApp.umlxProtocols.workPanelProtocol.notePadListeners.put(this.getListenerKey(), this);
		// The service instance may not exist yet, so it is only registered with when present.
		if (UMService.umService != null) {
			UMService.umService.listeners.put(this.getListenerKey(), this);
		}
	}

	private void unregisterListeners() {
		MyApp.myApp.umlxProtocols.workPanelProtocol.workItemListeners.remove(this.getListenerKey());
		MyApp.myApp.umlxProtocols.workPanelProtocol.notePadListeners.remove(this.getListenerKey());
		if (UMService.umService != null) {
			UMService.umService.listeners.remove(this.getListenerKey());
		}
	}

	private void initTitleBar() {
		titleBar = new TitleBar(this);
		titleBar.setTitle("工作时空");
	}

	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.root_activity_work_space);
		rootLayout.setBackgroundResource(backgrounds[backgroundIndex]);
		refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_activity_work_space);
		// Header and footer start hidden.
		refreshView.getHeaderView().setVisibility(View.INVISIBLE);
		refreshView.getFooterView().setVisibility(View.INVISIBLE);
		monthText = (TextView) findViewById(R.id.month_text_activity_work_space);
		listView = (ListView) findViewById(R.id.list_activity_work_space);
		initRefreshListeners();
	}


	private void initAdapter() {
		adapter = new WorkSpaceAdapter(this, 0, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener2(this));
	}


	/**
	 * Moves currentMonth by one calendar month and updates the label. Calendar carries the year,
	 * so a date in December with next set to true becomes a date in January of the following year.
	 */
	private void updateMonth(boolean next) {
		Calendar now = Calendar.getInstance();
		if (currentMonth == null) {
			currentMonth = new Date();
			now.setTime(currentMonth);
		} else {
			if (next) {
				now.setTime(currentMonth);
				now.add(Calendar.MONTH, 1);
			} else {
				now.setTime(currentMonth);
				now.add(Calendar.MONTH, -1);
			}
		}
		currentMonth = now.getTime();
		String text = monthFormat.format(now.getTime());
		monthText.setText(text);
	}

	private void initRefreshListeners() {
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
	}

	/**
	 * Pulling the header shows the next month, pulling the footer the previous one;
	 * refreshComplete uses the same flag, with true ending the header refresh.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		updateMonth(true);
		loadData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		updateMonth(false);
		loadData();
	}

	void refreshComplete(boolean next) {
		// 刷新完成
		if (refreshView != null) {
			if (next) {
				refreshView.completeHeaderRefresh();
				refreshView.resetHeader();
			} else {
				refreshView.completeFooterRefresh();
				refreshView.resetFooter();
			}
		}
	}

	/**
	 * Sets the helper's bounds to the first and last boundary of currentMonth from DateRangeUtils
	 * (true for start, false for end) and starts its load. It relies on updateMonth having already
	 * set currentMonth.
	 */
	private void loadData() {
		long startTime = DateRangeUtils.getMonthBoundary(currentMonth, true);
		long endTime = DateRangeUtils.getMonthBoundary(currentMonth, false);
		if (rangeHelper == null) {
			rangeHelper = new TimeRangeHelper(WorkSpaceActivity.this);
		}
		rangeHelper.setStartTime(startTime);
		rangeHelper.setEndTime(endTime);
		rangeHelper.load();
	}

	/**
	 * A ret of 0 is handled as success. The saved note is read back from the database by its id
	 * and merged as an update or insertion.
	 */
	@Override
	public void onNotePadAdded(int ret, int jobId, int repeat, int orgId, int orgTodoJobId, long createtime) {
		if (ret == 0) {
			List<NotePadBean> beans = MyApp.db.findAllByWhere(NotePadBean.class, "id = " + jobId);
			if (beans.size() > 0) {
				addItem(beans.get(0), true);
			}
		}
	}

	/**
	 * On success the note is found by msgId, its row is removed by merging with the edit flag
	 * false, and then its database record is deleted. On failure message -1 is posted to the
	 * handler.
	 */
	@Override
	public void onNotePadDeleted(int ret, int deletedCount, int msgId, long syncKey) {
		if (ret == 0) {
			List<NotePadBean> beans = MyApp.db.findAllByWhere(NotePadBean.class, "msgId==" + msgId);
			if (beans.size() > 0) {
				NotePadBean bean = beans.get(0);
				if (bean != null) {
					addItem(bean, false);
					MyApp.db.deleteById(NotePadBean.class, "" + bean.getId());
				} else {
					Logger.debug("onNotePadDel bean is null.");
				}
			} else {
				Logger.debug("onNotePadDel bean list size is zero.");
			}
		} else {
			Logger.error("onNotePadDel fail.");
			handler.sendEmptyMessage(-1); // 报错
		}
	}

	/**
	 * mergeItem returns 0 for no change, 1 for update or removal and 2 for a new row. If the
	 * placeholder was just cleared and mergeItem returned 0, ret becomes 1, so the list is still
	 * redrawn. New rows trigger a sort with ItemComparator, and any change posts message 1. Null
	 * objects are ignored.
	 */
	public void addItem(Object obj, boolean edittype) {
		if (obj != null) {
			// 加载中
			if (rangeHelper.isLoading()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("etype", edittype);
				map.put("obj", obj);
				pendingItems.push(map);
				return;
			} else {
				int isNeedRefresh = 0;
				if (this.items.size() == 1 && this.items.get(0).size() == 0) { // 第一次添加元素
					this.items.clear();
					isNeedRefresh = 1;
				}
				int ret = mergeItem(obj, edittype, this.items);
				ret = ret == 0 ? isNeedRefresh : ret;
				switch (ret) {
				case 1: // 更新
					break;
				case 2: // 插入新行
					Collections.sort(this.items, new ItemComparator());
					break;
				default:
					return;
				}
				handler.obtainMessage(1).sendToTarget();
			}
		}
	}

	/**
	 * Works out the edit flag for each object, merges it or queues it on pendingItems while
	 * loading, and keeps the highest merge result. For example, results 1, 2 and 0 leave
	 * isNeedRefresh at 2, so the list is sorted and redrawn once rather than per item.
	 */
	public void addItems(List<Object> list) {
		int isNeedRefresh = 0;
		for (Object obj : list) {
			boolean edittype = true;
			if (obj instanceof LXTodoBean) {
				edittype = ((LXTodoBean) obj).getEdittype() != 2;
			} else if (obj instanceof AgendaBean) {
				edittype = true;
			} else if (obj instanceof HashMap<?, ?>) { // 日志
				HashMap<?, ?> map = (HashMap<?, ?>) obj;
				// If either key is missing the map itself goes to mergeItem, which matches none of
				// its branches and returns 0.
				if (map.get("etype") == null || map.get("logbean") == null) {
					edittype = true;
				} else {
					// For log maps, "etype" must hold an Integer, and the bean under "logbean"
					// replaces the map as the object to merge.
					edittype = ((Integer) map.get("etype")).intValue() != 2;
					obj = map.get("logbean");
				}
			}
			int temp = 0; // 本次对象的新增结果
			if (rangeHelper.isLoading()) { // 加载中，保存消息到 pendingItems
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("etype", edittype);
				map.put("obj", obj);
				pendingItems.push(map);
			} else { // 加载完成，直接添加
				if (this.items.size() == 1 && this.items.get(0).size() == 0) { // 第一次添加元素
					this.items.clear();
					isNeedRefresh = 1;
				}
				temp = mergeItem(obj, edittype, this.items);
				isNeedRefresh = temp > isNeedRefresh ? temp : isNeedRefresh;
			}
		}
		// Case 2 has no break, so it sorts and then falls through to post the redraw message in
		// case 1.
		switch (isNeedRefresh) {
		case 0: // 没有得到更改
			break;
		case 2: // 插入新行
			Collections.sort(this.items, new ItemComparator());
		case 1: // 更新
			handler.obtainMessage(1).sendToTarget();
			break;
		}
	}
	
	/***
	 * 合并数据
	 */
	public int mergeItem(Object item, boolean edittype, List<List<Object>> items) {
		boolean isUpdated = false;
		int ret = 0;
		if (item instanceof NotePadBean) { // 云记事本
			NotePadBean bean = (NotePadBean) item;
			long lastDate = bean.getCreateDate();
			if (lastDate < rangeHelper.getStartTime() || lastDate > rangeHelper.getEndTime()) {
				return 0;
			}
			for (List<Object> objList : items) {
				if ((WorkPanelCategory) objList.get(0) == WorkPanelCategory.CLOUDNOTE_NEW) { // 云记事本
					NotePadBean noteBean = (NotePadBean) objList.get(3);
					// A note matches when both msgIds are equal and positive, or when the local
					// ids are equal.
					if ((bean.getMsgId() > 0 && bean.getMsgId() == noteBean.getMsgId()) || bean.getId() == noteBean.getId()) {
						if (edittype) {
							noteBean.setTitle(bean.getTitle());
							noteBean.setLocalStatus(bean.getLocalStatus());
							noteBean.setLastDate(bean.getLastDate());
							noteBean.setContent(bean.getContent());
							noteBean.setRemark(bean.getRemark());
							noteBean.setType(bean.getType());
							noteBean.setMsgId(bean.getMsgId());
						} else {
							// Removing inside the for-each loop is followed at once by break, so
							// iteration never resumes over the changed list, which would throw
							// ConcurrentModificationException.
							items.remove(objList);
						}
						ret = 1;
						isUpdated = true;
						break;
					}
				}
			}
			if (!isUpdated) {
				if (edittype) {
					ret = 2;
					List<Object> objList = new ArrayList<Object>();
					objList.add(WorkPanelCategory.CLOUDNOTE_NEW);
					objList.add("云记事本-新建");
					objList.add(lastDate);
					objList.add(bean);
					items.add(0, objList);
				}
			}
		} else if (item instanceof LXProjectPlanBean) { // 计划
			LXProjectPlanBean bean = (LXProjectPlanBean) item;
			long lastDate = bean.getCreatedate();
			if (lastDate < rangeHelper.getStartTime() || lastDate > rangeHelper.getEndTime()) {
				return 0;
			}
			for (List<Object> objList : items) {
				WorkPanelCategory cate = (WorkPanelCategory) objList.get(0);
				if (cate == WorkPanelCategory.PLAN_NEW || cate == WorkPanelCategory.PLAN_TODO || cate == WorkPanelCategory.PLAN_COMPLETION) { // 项目计划
					LXProjectPlanBean planBean = (LXProjectPlanBean) objList.get(3);
					// Only rows whose stored plan has type 0 are matched, by org id and project
					// id.
					if (bean.getOrgid() == planBean.getOrgid() && bean.getProjectid() == planBean.getProjectid() && planBean.getType() == 0) {
						if (edittype) {
							// Status 1 shows the row as completed; any other status shows it as
							// new.
							if (bean.getStatus() == 1) {
								objList.set(0, WorkPanelCategory.PLAN_COMPLETION);
								objList.set(1, "项目计划-完成");
							} else {
								objList.set(0, WorkPanelCategory.PLAN_NEW);
								objList.set(1, "项目计划-新建");
							}
							objList.set(3, bean);
						} else {
							items.remove(objList);
							// Removing a plan also removes every PLAN_EXECUTE row for the same
							// project and org, using the iterator so removal continues safely
							// through the loop.
							for (Iterator<List<Object>> iter = items.iterator(); iter.hasNext();) {
								List<Object> objList2 = iter.next();
								if ((WorkPanelCategory) objList2.get(0) == WorkPanelCategory.PLAN_EXECUTE && !edittype) {
									LXProjectPlanCommitDetail bean2 = (LXProjectPlanCommitDetail) objList2.get(3);
									if (bean2.getProjectid() == bean.getProjectid() && bean2.getOrgid() == bean.getOrgid()) {
										iter.remove();
									}
								}
							}
						}
						isUpdated = true;
						ret = 1;
						break;
					}
				}
			}
			if (!isUpdated) {
				if (edittype) {
					ret = 2;
					List<Object> objList = new ArrayList<Object>();
					if (bean.getStatus() == 1) {
						objList.add(WorkPanelCategory.PLAN_COMPLETION);
						objList.add("项目计划-完成");
					} else {
						objList.add(WorkPanelCategory.PLAN_NEW);
						objList.add("项目计划-新建");
					}
					objList.add(lastDate);
					objList.add(bean);
					items.add(0, objList);
				}
			}
		} else if (item instanceof LXTodoBean) { // 待办
			LXTodoBean bean = (LXTodoBean) item;
			long lastDate = bean.getCreatedate();
			if (lastDate < rangeHelper.getStartTime() || lastDate > rangeHelper.getEndTime()) {
				return 0;
			}
			for (Iterator<List<Object>> iter = items.iterator(); iter.hasNext();) {
				List<Object> objList = iter.next();
				WorkPanelCategory category = (WorkPanelCategory) objList.get(0);
				if (category == WorkPanelCategory.TODO_NEW || category == WorkPanelCategory.TODO_TODO || category == WorkPanelCategory.TODO_COMPLETION) { // 待办任务
					LXTodoBean todoBean = (LXTodoBean) objList.get(3);
					if (bean.getOrgid() == todoBean.getOrgid() && bean.getJobid() == todoBean.getJobid()) {
						isUpdated = true;
						ret = 1;
						if (edittype) {
							if (bean.getStatus() == 1) {
								objList.set(0, WorkPanelCategory.TODO_COMPLETION);
								objList.set(1, "工作任务-完成");
							} else {
								objList.set(0, WorkPanelCategory.TODO_NEW);
								objList.set(1, "工作任务-新建");
							}
							objList.set(3, bean);
						} else {
							items.remove(objList);
						}
						break;
					}
				} else if (category == WorkPanelCategory.TODO_EXECUTE && !edittype) { // 我执行-待办
					LXToDoCommitDetailBean commitDetailBean = (LXToDoCommitDetailBean) objList.get(3);
					if (commitDetailBean.getJobid() == bean.getJobid() && commitDetailBean.getOrgid() == bean.getOrgid()) {
						iter.remove();
						ret = 1;
					}
				}
			}
			if (!isUpdated) {
				if (edittype) {
					ret = 2;
					List<Object> objList = new ArrayList<Object>();
					if (bean.getStatus() == 1) {
						objList.add(WorkPanelCategory.TODO_COMPLETION);
						objList.add("工作任务-完成");
					} else {
						objList.add(WorkPanelCategory.TODO_NEW);
						objList.add("工作任务-新建");
					}
					objList.add(lastDate);
					objList.add(bean);
					items.add(0, objList);
				}
			}
		} else if (item instanceof LXLogBean) { // 工作日志-新建
			LXLogBean bean = (LXLogBean) item;
			long lastDate = bean.getCreateDate();
			if (lastDate < rangeHelper.getStartTime() || lastDate > rangeHelper.getEndTime()) {
				return 0;
			}
			for (List<Object> objList : items) {
				if ((WorkPanelCategory) objList.get(0) == WorkPanelCategory.WORKLOG_NEW) { // 日志
					LXLogBean logBean = (LXLogBean) objList.get(3);
					// A log matches only a row with the same msgId and org id whose stored log has
					// isOwn equal to 0.
					if (bean.getMsgId() == logBean.getMsgId() && bean.getOrgId() == logBean.getOrgId() && logBean.getIsOwn() == 0) {
						if (edittype) {
							objList.set(3, bean);
						} else {
							items.remove(objList);
						}
						ret = 1;
						isUpdated = true;
						break;
					}
				}
			}
			if (!isUpdated) {
				if (edittype) {
					ret = 2;
					List<Object> objList = new ArrayList<Object>();
					objList.add(WorkPanelCategory.WORKLOG_NEW);
					objList.add("工作日志-新建");
					objList.add(lastDate);
					objList.add(bean);
					items.add(0, objList);
				}
			}
		} else if (item instanceof AgendaBean) { // 日程-完成
			AgendaBean bean = (AgendaBean) item;
			long lastDate = bean.getCreatedate();
			if (lastDate < rangeHelper.getStartTime() || lastDate > rangeHelper.getEndTime()) {
				return 0;
			}
			boolean isFound = false;
			for (List<Object> objList : items) {
				WorkPanelCategory category = (WorkPanelCategory) objList.get(0);
				// Agenda items match completed or to-do agenda rows by agenda id.
				if (category == WorkPanelCategory.NETAGENDA_COMPLETION || category == WorkPanelCategory.NETAGENDA_TODO) {
					AgendaBean agendaBean = (AgendaBean) objList.get(3);
					if (bean.getAgendaId() == agendaBean.getAgendaId()) {
						isFound = true;
						ret = 1;
						if (edittype) {
							objList.set(3, bean);
						} else {
							items.remove(objList);
						}
						break;
					}
				}
			}
			if (!isFound) {
				if (edittype) {
					List<Object> objList = new ArrayList<Object>();
					// A new agenda entry is added only when getExtra2 is 1; otherwise ret stays 0
					// and nothing is inserted.
					if (bean.getExtra2() == 1) { // 完成
						ret = 2;
						objList.add(WorkPanelCategory.NETAGENDA_COMPLETION);
						objList.add("日程•工作-完成");
						objList.add(lastDate);
						objList.add(bean);
						items.add(0, objList);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * A note with no local status and no positive msgId is deleted from the database and the list
	 * at once. Any other note needs the network: a delete request is sent, message 6 is scheduled
	 * for 15000 ms later, and the result comes back through onNotePadDeleted. If the network check
	 * fails, nothing happens.
	 */
	public void deleteNotePad(NotePadBean bean) {
		if (!bean.getLocalStatus() && bean.getMsgId() <= 0) {
			MyApp.db.delete(bean);
			addItem(bean, false);
		} else {
			if (ToastUtils.checkNetwork(this, false)) {
				MyApp.myApp.umlxProtocols.workPanelProtocol.deleteNotePad(bean);
				handler.sendEmptyMessageDelayed(6, 15000); // 15 秒超时
			}
		}
	}
	
	/***
	 * 处理记事本编辑结果
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request code 1 is handled. Result code 0 means the note was saved or added, and any
		// other code means it was deleted; exceptions such as a null intent are caught and
		// printed.
		if (requestCode == 1) {
			try {
				NotePadBean bean = (NotePadBean) intent.getSerializableExtra("data");
				if (bean != null) {
					if (resultCode == 0) { // 保存或新增
						addItem(bean, true);
					} else { // 删除
						deleteNotePad(bean);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTodoListLoaded(List<LXTodoBean> list, List<LXTodoBean> list2, int todoCount, int doingCount) {
		// Both lists are combined into one, and message 2 is posted only if the result is
		// non-empty.
		List<LXTodoBean> allList = new ArrayList<LXTodoBean>();
		if (list != null && list.size() > 0) {
			allList.addAll(list);
		}
		if (list2 != null && list2.size() > 0) {
			allList.addAll(list2);
		}
		if (allList.size() > 0) {
			handler.obtainMessage(2, allList).sendToTarget();
		}
	}

	@Override
	public void onItemsLoaded(final List<Object> list) {
		if (list != null && list.size() > 0) {
			handler.obtainMessage(2, list).sendToTarget();
		}
	}

	@Override
	public void onEventReceived(int type, Object data) {
		// The event type travels as arg1 and the payload as the message object.
		handler.obtainMessage(3, type, 0, data).sendToTarget();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	/***
	 * 手势检测
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Every touch goes to the gesture detector before normal dispatch; its return value is
		// ignored, so the list still receives the event.
		gestureDetector.onTouchEvent(e);
		return super.dispatchTouchEvent(e);
	}
	
	
}
