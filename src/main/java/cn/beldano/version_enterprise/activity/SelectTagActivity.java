/*
 * Lets the user pick tags from a swipeable list and hands the selection back to the screen that
 * opened it. onCreate reads the incoming tag list and a "from" code from the intent, builds the
 * title bar and list with a footer row, then wires swipe-menu, item and click handlers. While
 * resumed, the activity is registered under its simple class name as a listener on the tag-edit
 * and tag-list protocols. Successful tag edits are written to the local tag database under a
 * shared lock before a message is posted to the handler.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.LableDbHelper;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.adapter.TagAdapter;
import cn.beldano.version_enterprise.db.bean.CrmLableBean;
import cn.beldano.version_enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.version_enterprise.protocol.listener.TagListListener;
import cn.beldano.version_enterprise.protocol.listener.TagListener;
import cn.beldano.version_enterprise.toolkit.TaskRunner;
import cn.beldano.version_enterprise.view.TagInputDialog;
import cn.beldano.version_enterprise.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

public class SelectTagActivity extends BaseActivity implements View.OnClickListener, TagListener, TagListListener {

	private TitleBar titleBar;
	private RelativeLayout allTagLayout;
	SwipeMenuListView tagListView;
	private View footerView;
	TagAdapter tagAdapter;
	ArrayList<CrmLableNoAndLableName> nonameList;
	ArrayList<CrmLableBean> tagBeanList;
	private int fromType;
	/**
	 * Its label name is copied onto every successful edit result in onEditLable, so it must hold
	 * the edited name before that callback arrives.
	 */
	CrmLableBean tagBean;
	TagInputDialog tagInputDialog;

	MyApp app = new MyApp();

	/**
	 * Same key for both listener maps; put replaces any listener already stored under this class
	 * name.
	 */
	private String simpleName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaced in loadIntentExtras; without a "list" extra getSerializableExtra returns null,
		// so the field ends up null.
		nonameList = new ArrayList<CrmLableNoAndLableName>();

		tagBean = new CrmLableBean();

		setContentView(R.layout.activity_enterprise_selecttag);
		simpleName = getClass().getSimpleName();
		// Must be set before the init calls below, which pass it as context and listener.
		instance = this;

		// Order matters: initMenu needs tagListView and bindListeners needs titleBar and
		// allTagLayout, both created in initViews.
		loadIntentExtras();
		initViews();
		initMenu();
		bindListeners();
	}

	private void loadIntentExtras() {
		nonameList = (ArrayList<CrmLableNoAndLableName>) getIntent().getSerializableExtra("list");
		// A missing extra gives 0, which routes the result to AddCrmFromInput in onClick.
		fromType = getIntent().getIntExtra("from", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		TaskRunner.execute(resumeThread);

		register();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Removing the listeners here stops protocol callbacks while the screen is not in front.
		unregister();
	}

	private void unregister() {
		app.protocols.tagEditProtocol.listeners.remove(simpleName);
		app.protocols.tagListProtocol.listeners.remove(simpleName);
	}

	private void register() {
		app.protocols.tagEditProtocol.listeners.put(simpleName, this);
		app.protocols.tagListProtocol.listeners.put(simpleName, this);
	}

	// dp 转换为 px
	private int dpToPx(int dp) {
		// The cast truncates, e.g. 5 dp at density 1.5 gives 7.5 and returns 7.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void initMenu() {
		TagMenuCreator creator = new TagMenuCreator(instance);

		tagListView.setMenuCreator(creator);
		tagListView.setOnMenuItemClickListener(new TagMenuItemClickListener(instance));
		tagListView.setOnItemClickListener(new TagItemClickListener(instance));

		tagListView.setOnSwipeListener(new TagSwipeListener(instance));
	}

	private void bindListeners() {
		titleBar.rightButton.setOnClickListener(instance);
		allTagLayout.setOnClickListener(instance);
	}

	private void initViews() {
		titleBar = new TitleBar(instance);
		titleBar.setTitle("\u6807\u7b7e");
		titleBar.setRightButtonText("\u786e\u5b9a");

		tagListView = (SwipeMenuListView) findViewById(R.id.lv_taglist);
		footerView = LayoutInflater.from(context).inflate(R.layout.crm_foot_tag, null);
		// The footer row is the click target that opens the tag input dialog.
		allTagLayout = (RelativeLayout) footerView.findViewById(R.id.rl_all);

		tagListView.addFooterView(footerView);
	}

	@Override
	public void onGetLableList(int method, int code, int pageindex, double OverTime, String msg, ArrayList<CrmLableBean> tagbeans) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_right_button:
			Intent i = new Intent();
			// The class set here only labels the intent; setResult delivers it to whichever
			// activity started this one for a result.
			if (fromType == 0) {
				i.setClass(context, AddCrmFromInput.class);
			} else if (fromType == 1) {
				i.setClass(context, EditCrmMemberActivity.class);
			} else if (fromType == 2) {
				i.setClass(context, AddCrmFromScan.class);
			}
			// Without an adapter the list received in the intent is returned unchanged, possibly
			// null.
			if (tagAdapter != null) {
				nonameList = tagAdapter.getSelectedLables();
			}
			i.putExtra("nonamelist", nonameList);
			// Callers must test for result code 1, not RESULT_OK.
			setResult(1, i);
			finish();
			break;
		case R.id.rl_all:
			tagInputDialog = new TagInputDialog(context);
			EditText lableInput = (EditText) tagInputDialog.getInputView();
			tagInputDialog.setCancelListener(new TagDialogCancelListener(instance));
			// The confirm listener gets the input field so it can read the typed label.
			tagInputDialog.setConfirmListener(new TagDialogConfirmListener(instance, lableInput));
			tagInputDialog.show();
			break;
		default:
			break;
		}
	}

	public Handler handler = new TagHandler(this);

	/**
	 * 编辑并更新标签
	 */
	@Override
	public void onEditLable(int method, int code, int id, CrmLableBean bean) {
		// Only code 0 counts as success; other codes change nothing.
		if (code == 0) {
			bean.setLablename(tagBean.getLablename());
			// Edit types other than 0 and 2 leave the database alone and post no message.
			switch (bean.getEdittype()) {
			case 0: // 新增标签
				// Locking on the shared dbLock keeps open, write and close from interleaving with
				// other holders of the same lock; the edit date is passed for both date columns.
				synchronized (MyApp.instance.dbLock) {
					LableDbHelper db = new LableDbHelper(context);
					db.open();
					db.insertLable(id, bean.getLableno(), bean.getLablename(), bean.getEditdate(), bean.getEditdate(),
							bean.getEdittype());
					db.close();
				}
				handler.sendEmptyMessage(1);
				break;
			case 2: // 删除标签
				synchronized (MyApp.instance.dbLock) {
					LableDbHelper db = new LableDbHelper(context);
					db.open();
					db.deleteLable(bean.getLableno());
					db.close();
				}
				handler.sendEmptyMessage(1);
				break;
			default:
				break;
			}
		}
	}

	public static SelectTagActivity instance;

	/**
	 * Field initializers run before onCreate, so this task receives the activity before any view
	 * exists.
	 */
	Thread resumeThread = new ResumeTask(this);

	Thread pauseThread = new PauseTask(this);

}
