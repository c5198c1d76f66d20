/*
 * Lets the user tick phone contacts from a searchable, letter-indexed list and adds the ticked
 * ones to an organisation group, one at a time. Confirming gathers the ticked users into
 * addedUserlist and posts to the hd handler. For a CRM group, what=0 handles one user per message
 * and reposts itself until the list is empty. For a staff group, what=1 sends one AddStaff request
 * per message, and onModifyStaffResponse posts what=1 again to send the next one. The response
 * callback reaches this activity through the event map only while it is registered between
 * onResume and onPause.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.adapter.CircleSelectAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the side-bar letter listener and as the staff-edit response listener, so both
 * callbacks run against the same list and add state.
 */
public class Enterprise_AddFromContact extends BaseActivity implements
		MySideBar.OnTouchingLetterChangedListener,
		Protocol_EditStaff.ModifyStaffListener {

	/**
	 * Points to the activity from onCreate or onResume until onPause, and is null after that.
	 */
	public static Enterprise_AddFromContact eAddContactAct = null;

	
	private TitlePanel tp;
	
	private TextView overlay; // 对话框首字母textview
	private ImageView no_phone;
	private MySideBar mySideBarView;
	private ListView list;
	/**
	 * Position in addedUserlist of the next staff to send; it is incremented right after each
	 * request, so the request in flight is at index-1.
	 */
	private int index = 0;
	private OverlayThread overlayThread = new OverlayThread(); // 隐藏首字母对话框
	/**
	 * Local database handle, used only to look up the saved staff row after a successful add.
	 */
	private FinalDb db  = DBWorker.getInstance().initAfinalDB(context);
	
	public CircleSelectAdapter selectAdapter;
	private List<User> addedUserlist = null;
	/**
	 * Filled from getStaffNoMax before a staff batch: element 0 is the base for staff numbers and
	 * element 1 the base for remarks.
	 */
	private long[] maxno = null;
	private int orgid;
	private String gNo="";
	/**
	 * Bean of the staff request now in flight, kept so the response can store it; cleared after a
	 * successful response.
	 */
	private StaffInfoBean OpBean = null;
	private CrmPersonBean curPersonBean = null;
	private boolean isCrmGroup = false;
	private String clsName	=	null;
	
	/**
	 * Main-thread handler: what=0 runs the CRM add loop, what=1 runs the staff add loop, and
	 * what=2 shows a failure toast.
	 */
	private Handler hd = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (addedUserlist != null && addedUserlist.size() > 0) {
					// Removes users from the head of the list, so the list shrinks to empty and
					// ends the loop.
					User u = addedUserlist.remove(0);
					curPersonBean = new CrmPersonBean();
					curPersonBean.setOrgId(orgid);
					curPersonBean.setDeptNo(gNo);
					curPersonBean.setName(u.name());
					curPersonBean.setPhone(u.defaultUmer().key());
					operateCrmPerson(curPersonBean, 0);
					showProgress(u);
					// Reposts straight away and does not wait for operateCrmPerson, which runs on
					// the thread pool; each message handles one user so the dialog text can update
					// between them.
					hd.obtainMessage(0).sendToTarget();
				} else {
					if (pd!=null && pd.isShowing()) {
						pd.dismiss();
					}
					if(fromactivity ==1){
						Enterprise_AddFromContact.this.finish();
					}
					UIToolKit.showToastShort(context, "添加完成！");
					finish();
				}
				break;
			case 1:
				// Runs once per response: after three picked users, index goes 0, 1, 2 and then
				// reaches 3, which takes the finish branch.
				if ((index) < addedUserlist.size()) {
					pd.setMessage("正在添加“"+ addedUserlist.get(index).name() +"”...");
					User u = addedUserlist.get(index);
					StaffInfoBean bean = new StaffInfoBean();
					bean.setEnterpriseId(orgid);
					bean.setGroupNo(gNo);
					bean.setName(u.name());//姓名
					bean.setPhone(u.defaultUmer().key());//手机号
					bean.setUmid(u.defaultUmer().UMId(true));//um号/uu号
					// long plus int is added before the string concatenation: with maxno[0]=100
					// and index=2, the staff number is "102".
					bean.setStaffNo(maxno[0] + index + "");
					bean.setRemark(maxno[1] + index + "");
					bean.setType(1);
					OpBean = bean;
					NewEditStaffActivity.lastStaff = OpBean;
					// The next user is sent only when onModifyStaffResponse posts what=1 again, so
					// requests never overlap.
					app.enterprise.editStaff.AddStaff(bean);
					index++;
				} else {
					if (pd!=null) {
						pd.dismiss();
					}
					UIToolKit.showToastShort(context, "添加完成！");
					if (fromactivity == 1) {
						Enterprise_AddFromContact.this.finish();
					}else {
						Enterprise_AddFromContact.this.finish();
					}
					
				}
				break;
			// obj carries the text built in onModifyStaffResponse; a blank text shows no toast.
			case 2:
				String tips = msg.obj.toString();
				if(StringToolKit.notBlank(tips)){
					UIToolKit.showToastShort(context, tips);
				}
				break;

			default:
				break;
			}
		};

	};

	/**
	 * Read from the "newaddstaffactivity" extra; the value 1 marks a launch from the new-staff
	 * screen.
	 */
	private int fromactivity;
	private String searchStr;
	//用户查询的临时handler
		private Handler searchHandler = new Handler(){
	    	// Runs the delayed query that afterTextChanged schedules, using the latest text and
	    	// whether it grew.
	    	public void handleMessage(Message msg) {
	    		switch (msg.what) {
				case 0:
					selectAdapter.asu.userQuery(searchStr, strIsAdd);
					break;

				default:
					break;
				}
	    		super.handleMessage(msg);
	    	};
	    };
	public EditText searchBox;
	public Button   searchDel;
	/**
	 * True when the last edit made the search text longer and false when it kept or shortened its
	 * length; it is passed to userQuery with the text.
	 */
	private boolean strIsAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gNo = getIntent().getStringExtra("gNo");
		isCrmGroup = getIntent().getBooleanExtra("isCrmGroup", false);
		fromactivity = getIntent().getIntExtra("newaddstaffactivity", 0);
		// For CRM groups the group number "CRM" is mapped to an empty department number before
		// beans are built.
		if(isCrmGroup){
			if(gNo!=null&&gNo.equals("CRM")){
				gNo = "";
			}
		}
		layout(R.layout.activity_eadd_fromcontact);
		clsName = this.getClass().getSimpleName();
		
		orgid = getCurOrgid_Base();
		eAddContactAct = this;
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		eAddContactAct = this;
		// Registers this activity under its simple class name so staff responses reach
		// onModifyStaffResponse; onPause removes it again.
		app.enterprise.editStaff.event.put(clsName, this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		eAddContactAct = null;
		View v = getWindow().getDecorView();
		hideInputMethod(v);
		app.enterprise.editStaff.event.remove(clsName);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void init() {

		tp = new TitlePanel(this);
		overlay = (TextView) findViewById(R.id.tvLetter);
		overlay.setVisibility(View.GONE);
		mySideBarView = (MySideBar) findViewById(R.id.mySideBarView);
		mySideBarView
				.setOnTouchingLetterChangedListener(Enterprise_AddFromContact.this);
		list = (ListView) findViewById(R.id.list);
		no_phone = (ImageView) findViewById(R.id.no_phone);
		list.setCacheColorHint(0x00000000);

		selectAdapter = new CircleSelectAdapter(this, 0);
		// Must run before setAdapter and setSearchBoxHint: the header is added only while no
		// adapter is set, and the hint needs searchBox, which the header creates.
		initListHeader();
		if (MyApp.myApp.userList == null
				|| MyApp.myApp.userList.size() == 0) {
			list.setVisibility(android.view.View.GONE);
			no_phone.setVisibility(android.view.View.VISIBLE);
		} else {
			list.setVisibility(android.view.View.VISIBLE);
			no_phone.setVisibility(android.view.View.GONE);
		}

		list.setAdapter(selectAdapter);
		setSearchBoxHint(selectAdapter.asu.allUserList1.size());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Row 0 is the search header, so it is ignored, and data rows map to allUserList
				// at pos-1.
				if (pos > 0) {
					CheckBox checkBox = (CheckBox) arg1.findViewById(R.id.data);
					checkBox.toggle();
					User user = selectAdapter.allUserList.get(pos - 1);
					if (checkBox.isChecked()) {
						selectAdapter.posMap.put(user.id(), true);
					} else {
						selectAdapter.posMap.put(user.id(), false);
					}
				}
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideInputMethod(view);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		tp.setTtile("通讯录添加");
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilt on each confirm from the posMap flag of every user in allUserList.
				addedUserlist = new ArrayList<User>(8);
				int allUserSize = selectAdapter.allUserList.size();
				for (int j = 0; j < allUserSize; j++) {
					User user = selectAdapter.allUserList.get(j);
					if (selectAdapter.posMap.get(user.id())) {
						addedUserlist.add(selectAdapter.allUserList.get(j));
					}
				}
				if (addedUserlist.size() <= 0) {
					UIToolKit.showToastShort(context, "未选择任何联系人");
				} else {
					if(isCrmGroup){
						// CRM path: no staff-number base and no dialog up front; showProgress
						// creates the dialog on the first user.
						hd.obtainMessage(0).sendToTarget();
					}else{
						maxno = NewEditStaffActivity.getStaffNoMax();
						pd = new ProgressDialog(context);
						pd.setTitle("提示");
						pd.setMessage("正在添加“" + addedUserlist.get(0).name() + "”..."); 
						// The message is handled only after this click returns, so index is
						// already reset to 0 when case 1 runs.
						hd.obtainMessage(1).sendToTarget();
						index = 0;
						pd.show();
					}
				}
			}
		});
	}
	/**
	 * Reuses an existing dialog and shows it only if it is hidden, so repeated calls just update
	 * its text.
	 */
	private void showProgress(User user){
		if(user!=null){
			if(pd==null){
				pd = new ProgressDialog(context);
				pd.setTitle("提示");
			}
			pd.setMessage("正在添加“"+user.name()+"”...");
			if(!pd.isShowing()){
				pd.show();
			}
		}
	}
	private ProgressDialog pd;

	/**
	 * 隐藏首字母对话框
	 * 
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans the list in order and converts each name to pinyin, returning the first position whose
	 * pinyin starts with s; it returns 0 both when nothing matches and when the first user
	 * matches.
	 */
	public int alphaIndexer(String s) {
		int position = 0;
		for (int i = 0; i < selectAdapter.allUserList.size(); i++) {
			User u = selectAdapter.allUserList.get(i);
			String name = u.name();
			// 汉字转换成拼音
			String pinyin = new Im().strToPinYin(name);
			if (pinyin != null && pinyin.startsWith(s)) {
				position = i;
				break;
			}
		}
		return position; // 搜索不到就选中0
	}

	@Override
	public void onModifyStaffResponse(int type, int result, int orgid,
			int version, int umid) {
		Logger.i("modifystaffresponse", " enterprise_AddFromContact onModifyStaffResponse type=" + type + ",result:" + result +",orgId:"+orgid+",version:"+version);
		// Result 0 stores the added staff in the unified contact table: if a live row with this
		// umid exists, its id is copied and the row is deleted and then reinserted; otherwise the
		// bean is inserted with the returned umid and an empty staff number.
		if (result == 0) {
			if (OpBean != null) {
				List<StaffInfoBean> blist = db.findAllByWhere(StaffInfoBean.class, "enterpriseId="
						+ orgid + " and umid=" + umid + " and deleteTag=0 and version=0");
				if (blist.size() > 0) {
					OpBean.setId(blist.get(0).getId());
					UnityContactDAO unitidao = new UnityContactDAO(this.context);
					unitidao.deleteOne(OpBean);
					unitidao.insertOneStaffInfo(OpBean);
				} else {
					OpBean.setUmid(umid);
					OpBean.setStaffNo("");
					UnityContactDAO unitidao = new UnityContactDAO(this.context);
					unitidao.insertOneStaffInfo(OpBean);
				}
				OpBean = null; //重置最后一个操作的员工信息，准备操作下一个员工信息
			}
		} else {
			String name = "";
			// index has already moved past the request that failed, so index-1 is the user this
			// response belongs to.
			if (index > 0) {
				User us = addedUserlist.get(index-1);
				if (us != null) {
					name = us.name();
				}
				if(StringToolKit.notBlank(name))
					name += "的";
			}
			String tips = "添加失败";
			// Result 2 means the phone number exists and result 3 means the staff number exists;
			// any other non-zero result gives the plain failure text.
			if(result==2){
				tips = name+"手机号已存在";
			}else if(result==3){
				tips = name+"成员编号已存在，请选择手动添加成员";
			}
			hd.obtainMessage(2, tips).sendToTarget();
		}
		// Posted after success and after failure, so one failing user does not stop the rest of
		// the batch.
		hd.obtainMessage(1).sendToTarget();
	}

	
	/**
	 * Length of the search text on the previous edit, used to tell whether the text grew.
	 */
	private int letterNum = 0;

	@Override
	public void onTouchingLetterChanged(String s) {
		//该字母首次出现的位置,获得当前对话框中arraylist里的首个字母
		
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Cancels the pending hide before posting a new one, so the letter stays visible until 500
		// ms after the last touch.
		hd.removeCallbacks(overlayThread);
		// 延迟半秒后执行，让overlay为不可见
		hd.postDelayed(overlayThread, 500);
		if (alphaIndexer(s) > 0)// 返回0时不跳转
		{
			int position = alphaIndexer(s);
			// Adds 1 because the search header takes row 0 of the ListView.
			list.setSelection(position + 1);
		}
	}
	
	/**
	 * 设置搜索框默认文字
	 * 
	 * @param count
	 */
	private void setSearchBoxHint(int count) {
		//最终结果的数量
	    searchBox.setHint("共有" + count + "人,可输入''UM''检索");
	}

	/**初始化ListView头部搜索框*/
    private void initListHeader() {
        // Inflated without a parent; its search box and clear button are wired up below.
        View listHeader = LayoutInflater.from(this).inflate(R.layout.plus_circle_member_localsearch_list_header, null);
        if (list.getAdapter() == null) {
        	list.addHeaderView(listHeader);
        }
        searchBox = (EditText) listHeader.findViewById(R.id.searchBox_addressBook);
        searchDel = (Button) listHeader.findViewById(R.id.btn_del);
        
        searchDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});
        
        searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    	try {
                    		String source = s.toString();
                			if (source.length() > 0) {
								
								searchDel.setVisibility(View.VISIBLE);
							}else {
								searchDel.setVisibility(View.GONE);
							}
                            int what = 0;
                            // Drops any query not yet run, and the running search task is
                            // cancelled below, so only the latest text is searched.
                            searchHandler.removeMessages(what);
                            searchStr = s.toString();
                            int newLetterNum = searchStr.length();
                            if (selectAdapter.asu.userSearchtask != null)
            					selectAdapter.asu.userSearchtask.cancel(false);
                            // Growing text waits 50 ms so fast typing merges into one query, while
                            // shorter text is searched after 5 ms; clearing the box also resets
                            // the hint to the full contact count.
                            if (newLetterNum > letterNum) {
                            	strIsAdd = true;
                            	searchHandler.sendEmptyMessageDelayed(what, 50);
                            }else {
                            	if (searchStr.length() == 0) {
                            		setSearchBoxHint(selectAdapter.asu.allUserList1.size());
								}
                                strIsAdd = false;
                                searchHandler.sendEmptyMessageDelayed(what, 5);
							}
                            letterNum = newLetterNum;
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
        });
    }
    /**
	 * 手动隐藏键盘
	 * @param v
	 */
	private void hideInputMethod(View v){
		// Does nothing when the view or the input manager is null.
		if(v!=null&& imm!=null){
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Runs on the thread pool and builds a single-entry JSON text with count 1 from the bean
	 * fields; editType 0 is the value the CRM loop passes.
	 */
	private void operateCrmPerson(final CrmPersonBean b, final int editType) {
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				StringBuilder build = new StringBuilder("{\"count\":1,\"data\":[{");
				build.append("\"edittype\":").append(editType).append(",");
				build.append("\"deptno\":\"").append(b.getDeptNo()).append("\",");
				build.append("\"name\":\"").append(b.getName()).append("\",");
				build.append("\"userid\":\"").append(b.getUserId()).append("\",");
				build.append("\"phone\":\"").append(b.getPhone()).append("\",");
				build.append("\"tel\":\"").append(b.getTel()).append("\",");
				build.append("\"job\":\"").append(b.getJob()).append("\",");
				build.append("\"usertype\":").append(b.getUsreType()).append(",");
				build.append("\"order\":").append(b.getPersonOrder()).append(",");
				build.append("\"address\":\"").append(b.getAddress()).append("\",");
				build.append("\"email\":\"").append(b.getEmail()).append("\",");
				build.append("\"company\":\"").append(b.getCompany()).append("\"}]}");
				// The built text is passed only to the logger in this method.
				Logger.e("operateCrmPerson:" +build.toString());
			}
		});
	}
}
