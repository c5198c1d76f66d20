/*
 * Shows a circle's members as swipeable rows for an admin screen: the usertype 1 member goes
 * first, rows get letter headers from pinyin, a confirm-then-delete action and a tap-to-call
 * button. The constructor sorts the caller's list in place and keeps it as both cmlist (what is
 * shown) and cmlist1 (the full set). MemberQuery starts a MemberSearchTask, which builds a match
 * list under a static lock in the background, then swaps a copy into cmlist and refreshes the
 * list. Headers compare each row with the row above it in cmlist, so they depend on the order set
 * by the constructor or the search result. getView reads Circle_AdminMember.act, so that screen
 * must exist before rows are bound.
 */
package cn.beldano.um3.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.CircleMemberComparator;
import cn.beldano.enterprise.view.SlideView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.circle.Circle_AdminMember;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CircleAdminMemberAdapter extends BaseAdapter  {

	private Context context;

	/**
	 * List currently shown; getCount, getItem, getView and the header logic all read it, and each
	 * finished search replaces it with a new list.
	 */
	public List<Object> cmlist = new ArrayList<Object>();
	
	/**
	 * Right after construction this is the same list object as cmlist, not a copy, so removals
	 * made before any search also change it; an empty-key search in the removing path copies it
	 * back into view.
	 */
	public List<Object> cmlist1 = new ArrayList<Object>();
	
	private int type = Type.NORMAL;
	
	/**
	 * Values for setType and for ListItem.setStatus: NORMAL clears the status background, EDIT and
	 * DELETE show the edit and delete drawables.
	 */
	public static class Type
	{
		public static final int NORMAL = 1;
		public static final int EDIT = 2;
		public static final int DELETE = 3;
	}
	
	
	/**
	 * 是否处于编辑状态
	 */
	public boolean isEdit = false;
	
	/**
	 * 搜索同步线程锁
	 */
	private static Object tempListLock = new Object();
	
	/**
	 * 临时的联系人信息
	 */
	private ArrayList<Object> tempList;
	
	/**
	 * 创建一个异步搜索任务
	 */
	public MemberSearchTask memberSearchtask;
	
	/**
	 * 从通讯录中搜索的对象
	 */
	ContactSearch membersearch = null;
	
	/**
	 * 联系人临时变量
	 */
	private ArrayList<ContactSearch.Contact> contactTemp = new ArrayList<ContactSearch.Contact>();
	
	/**
	 * Created on first use by getPinyin and then reused for every name.
	 */
	private Im im = null;
	
	/**
	 * Every element must be a CircleMember or the casts here and in getView fail. Example: sorted
	 * [B(type 0), A(type 1), C(type 0)] becomes [A, B, C]; only the first usertype 1 member is
	 * moved.
	 */
	public CircleAdminMemberAdapter(Context context, List<Object> cmlist,ContactSearch membersearch) {
		super();
		this.context = context;
		this.cmlist = cmlist;
		
		Collections.sort(cmlist,new CircleMemberComparator());
		CircleMember admin = null;
		int size = cmlist.size();
		for(int i=0;i<size;i++){
			CircleMember cm = (CircleMember) this.cmlist.get(i);
			if(cm.getUsertype() == 1){
				admin = cm;
				// Removing inside the index loop works only because the loop stops right after it.
				this.cmlist.remove(i);
				break;
			}
		}
		if(admin != null){
			this.cmlist.add(0, admin);
		}
		
		this.cmlist1 = this.cmlist;
		this.membersearch = membersearch;
	}

	@Override
	public int getCount() {
		return cmlist == null ? 0 : cmlist.size();
	}

	@Override
	public Object getItem(int position) {
		return cmlist == null ? null : cmlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows this adapter makes are always SlideView wrappers around the inflated item, so a
		// recycled convertView can be cast back.
		SlideView slideView = (SlideView) convertView;
		ListItem li;
		if(slideView==null){
			View itemView = LayoutInflater.from(context).inflate(R.layout.circle_member_board_list_item,null);
			slideView = new SlideView(context);
			slideView.setContentView(itemView);
			li = new ListItem(slideView);
			// Swipe events from every row go to the screen's static instance.
			slideView.setOnSlideListener(Circle_AdminMember.act);
			slideView.setTag(li);
		}else{
			li = (ListItem) slideView.getTag();
		}
		
		final CircleMember cm = (CircleMember) cmlist.get(position);
		// The listener is set again on each bind so it uses this row's current member and
		// position, not those of the row's earlier use.
		li.deleteHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The usertype 1 member cannot be deleted.
				if(cm.getUsertype() == 1){
					UIToolKit.showToastShort(context, "管理员不能删除");
					return;
				}
				String name = "";
				if(cm!=null && cm.getName()!=null)
					name = cm.getName();
				new AlertDialog.Builder(context).setTitle("提示").setMessage("确定要删除“"+name+"”吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the server call, the entry is removed from cmlist at the position
						// captured when the row was bound.
						Circle_AdminMember.act.deleteOnePeopleToServer(cm,2);
						cmlist.remove(position);
					}
				}).setNegativeButton("取消", null).show();
			}
		});
		
		// When the screen's role is 1, the member keeps a reference to its current row and shrink
		// is called on that row on each bind.
		if(Circle_AdminMember.act.role == 1){
			cm.setSlideView(slideView);
			cm.getSlideView().shrink();
		}
		
		// Usertype 1 and 2 both show the admin badge.
		if(cm.getUsertype() == 1 ||  cm.getUsertype() == 2){
			li.Admin(true);
		}else{
			li.Admin(false);
		}
			
		
		// A blank name gets the default photo; otherwise a name-based icon is set first and
		// replaced by the cached bitmap for the member's umid when iconLoader has one.
		if(StringToolKit.isBlank(cm.getName()))
			li.setIcon(R.drawable.contact_photo);
		else
		{
			li.setIcon(cm.getName());
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(cm.getUserumid());
			if(bm!=null)
			{
				li.setIcon(bm);
			}
		}
		li.setName(cm.getName());
		li.setCell(cm.getNumber());
		
		// Non-empty company: non-admins show the number in the phone field and the third
		// colon-separated field of content as cell, e.g. "a:b:c" gives "c"; the admin hides phone
		// and shows the company. Empty company hides phone and leaves the number as cell.
		String company = cm.getCompany();
		if (company.length() > 0) {
			if (cm.getUsertype() != 1) {
				li.setPhone(cm.getNumber(), true);
				li.setCell(cm.getContent().split(":")[2]);
			} else if (cm.getUsertype() == 1) {
				li.setPhone("", false);
				li.setCell(company);
			}
		} else {
			li.setPhone(company, false);
			
		}
		setLetterHeaderShow(position, cm, li.headTitle);
		 
		// Tapping the status image starts a call to the member, or shows a toast when the member
		// is the current user.
		li.status.setBackgroundDrawable(null);
		li.status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cm.getUserumid() == DataManager.getInstance().mySelf().UMId()){
					UIToolKit.showToastShort(context, R.string.circle_search_phone);
				}else{
					MyApp.myApp.jumpToCallAct(context, cm.getNumber(),cm.getName(),cm.getUserumid(),0);
				}
			}
		});
		
		return slideView;
	}
	

	/**
	 * 获取当前List适配器的类型
	 */
	public int getType() {
		return type;
	}


	/**
	 * 设置当前List适配器的类型
	 * @param type {@linkplain Type}
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * 异步的搜索联系人
	 * @param key 搜索关键字
	 * @param isAdd 是否为增加字符
	 */
	public void MemberQuery(String key,boolean isAdd){
		// Each call starts a new task and leaves earlier ones running; whichever finishes last
		// sets the list.
		memberSearchtask = new MemberSearchTask();
		memberSearchtask.execute(isAdd,key);
	}
	
	/**
	 * 搜索任务异步线程
	 */
	public class MemberSearchTask extends AsyncTask<Object,Void, Void>{
		/**
		 * Result handed from doInBackground to onPostExecute; it stays null when membersearch is
		 * null, so nothing is shown.
		 */
		private ArrayList<Object> found;
		/**
		 * params[0] is the Boolean isAdd and params[1] the String keyword, in the order
		 * MemberQuery passes them. Matches are appended to a new tempList per run, which this
		 * task keeps and shows in onPostExecute. The lock is static, so it is shared by all adapter instances.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			String keyword = (String)params[1];	
			tempList = new ArrayList<Object>();
			if(membersearch != null){
				synchronized(tempListLock){
					// Both paths search the lowercased keyword with membersearch; only the
					// removing path treats an empty keyword as a request for a copy of the full
					// cmlist1.
					if((Boolean)params[0]){//增加字符
						Logger.O("增加字符搜索======="+keyword);
						try {
							String searchStr = keyword.toLowerCase();
							contactTemp = membersearch.search(searchStr,0);
							Logger.O("contactTemp:"+contactTemp.size());						
							for(int i = 0; i<contactTemp.size() ; i++){
								
								ContactSearch.Contact c = contactTemp.get(i);
								// Each search hit must carry a CircleMember in user_data.
								CircleMember member = (CircleMember) c.user_data;
								Logger.O("membersearch:"+member.getName());
								tempList.add(member);
								
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else{//减少字符
						Logger.O("减少字符搜索======="+keyword);
						if(keyword.equals("")){	
							tempList = new ArrayList<Object>(cmlist1);
						}else{
							try {
								contactTemp = membersearch.search(keyword.toLowerCase(),0);
								for(int i =0 ; i<contactTemp.size() ; i++){
									ContactSearch.Contact c = contactTemp.get(i);
									CircleMember user = (CircleMember) c.user_data;
									tempList.add(user);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}						
					}
					found = tempList;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(membersearch != null){

				synchronized(tempListLock){
					if(found != null){
						
						// A copy is shown so that removals from cmlist do not change the task's
						// result list; onPostExecute runs on the UI thread, where
						// notifyDataSetChanged belongs.
						cmlist = new ArrayList<Object>(found);
						
						notifyDataSetChanged();
						
					}
					tempList = new ArrayList<Object>();
				}
				
			}	
			
		}
	}
	
	/**
	 * 设置字母分组标题的显示
	 * @param pos
	 * @param cm
	 * @param view
	 */
	private void setLetterHeaderShow(int pos,CircleMember cm,TextView view ){
		// Example: rows admin, "Li", "Liu", "Wang" show "#", "L" (the row above is the admin),
		// nothing, "W". A name whose pinyin does not start with A–Z shows "#" only at position 0
		// and no header elsewhere.
		if(pos == 0 && cm.getUsertype() == 1){
			view.setVisibility(TextView.VISIBLE);
			view.setText("#");
		}else{
			String cur = getPinyin(cm.getName());
			String index = isA_Z(cur);
			if(StringToolKit.notBlank(index)){
				if(pos == 0){
					view.setVisibility(TextView.VISIBLE);
					view.setText(index);
				}else{
					if("".equals(cur)){
						view.setVisibility(TextView.GONE);
					}else{	
						CircleMember lastCm = (CircleMember) cmlist.get(pos-1);
						if(lastCm == null)
							return ;
						String last = isA_Z(getPinyin(lastCm.getName()));
						if(!index.equals(last)){
							view.setVisibility(TextView.VISIBLE);
							view.setText(index);
						}else{
							//如果是管理员
							if(lastCm.getUsertype() != 1){
								view.setVisibility(TextView.GONE);
							}else{
								view.setVisibility(TextView.VISIBLE);
								view.setText(index);
							}						
						}
					}
				}	
			}else{
				if(pos == 0){
					view.setVisibility(TextView.VISIBLE);
					view.setText("#");
				}else{
					view.setVisibility(TextView.GONE);
				}
			}
		}
	}
	
	/**
	 * Returns the uppercased first character when it is A–Z, else "": "zhang" gives "Z", "3a"
	 * gives "".
	 */
	private String isA_Z(String text) {
		if (text != null && text.length() > 0) {
			String index = text.substring(0, 1).toUpperCase();
			if ('A' <= (index.charAt(0)) && 'Z' >= (index.charAt(0))) {
				return index;
			}

		}
		return "";
	}
	
	/**
	 * Blank names give "" without creating the Im instance.
	 */
	private String getPinyin(String str) {
		String pinyin = "";
		if (StringToolKit.notBlank(str)) {
			if (im == null)
				im = new Im();
			pinyin = im.strToPinYin(str);
		}
		return pinyin;
	}
	
	/**
	 * Holds the row's child views; it is found in the inflated content and stored as the
	 * SlideView's tag.
	 */
	public class ListItem {
		
		/**
		 *添加一个删除界面的最外围holder 
		 */
		private ViewGroup deleteHolder;
		private TextView headTitle,name, cell,phone,isAdmin;
		private IconPanel icon;
		private ImageView status;
		private View v;

		public ListItem(View v) {
			icon=new IconPanel(v);
			headTitle = (TextView) v.findViewById(R.id.headTitle);
			name = (TextView) v.findViewById(R.id.name);
			cell = (TextView) v.findViewById(R.id.cell);
			phone = (TextView) v.findViewById(R.id.phone);
			status = (ImageView) v.findViewById(R.id.status);
			isAdmin = (TextView)v.findViewById(R.id.isAdmin);
			//绑定删除holder
			deleteHolder = (ViewGroup) v.findViewById(R.id.holder);
		}
		
		public void Admin(boolean flag){
			if(flag){
				isAdmin.setVisibility(View.VISIBLE);
			}else{
				isAdmin.setVisibility(View.GONE);
			}
		}

		public void setCell(String str) {
			cell.setText(str);
		}
		
		/**
		 * The first argument is only shown when isvisible is true; getView passes a phone number
		 * or the company here.
		 */
		public void setPhone(String company , boolean isvisible){
			if(isvisible){
				phone.setVisibility(View.VISIBLE);
				phone.setText(company);
			}else{
				phone.setVisibility(View.GONE);
			}
		}

		public void setIcon(String name) {
			icon.setIcon(name);
		}

		public void setIcon(Bitmap bmp) {
			icon.setIcon(bmp);
		}

		public void setIcon(int bmp) {
			icon.setIcon(bmp);
		}

		public void setName(String name) {
			this.name.setText(name);
		}

		public void setName(Spannable name) {
			this.name.setText(name);
		}

		public void setStatus(int state) {
			switch (state) {
			case Type.NORMAL:
					this.status.setBackgroundDrawable(null);
					break;
			case Type.EDIT:
					this.status.setBackgroundResource(R.drawable.btn_edit);
					break;
			case Type.DELETE:
					this.status.setBackgroundResource(R.drawable.btn_delete);
					break;
			}
		}
		
	}
}
