/*
 * Filters a user list by a typed query and pushes the matches into the list adapter of whichever
 * selection screen is open. The constructor indexes every user into a ContactSearch engine: name
 * first, number second, and an extra "um" tag for users with a positive UMId. Each userQuery
 * starts a new MemberSearchTask. That task searches the index on a background thread and rechecks
 * each hit, then on the main thread gives a fresh copy of its matches to one adapter. tempListLock
 * belongs to this instance, so the filtering and hand-off steps of separate tasks never overlap.
 */
package cn.beldano.um3.toolKits;

import android.os.AsyncTask;

import cn.beldano.um3.data.User;
import cn.beldano.um3.ui.InviteActivity;
import cn.beldano.um3.ui.MutilSelectPeopleActivity;
import cn.beldano.um3.ui.PersonalCardSelectActivity;
import cn.beldano.um3.ui.circle.Cirlce_AddFromContact;
import cn.beldano.um3.ui.enterprise.Enterprise_AddFromContact;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class AddSearchUser {

	/**
	 * Held by doInBackground for the whole filter pass and by onPostExecute while copying the
	 * result, so tasks from this instance take turns.
	 */
	private final Object tempListLock = new Object(); 	// tempList同步锁
	ContactSearch usersearch = null;  // 用户搜索引擎
	public MemberSearchTask userSearchtask; 			    // 用户异步更新搜索任务
	public ArrayList<User> allUserList1 = new ArrayList<User>(); 	   // 联系人数据源

	/**
	 * The list must be assigned before initUserSearch, because indexing reads allUserList1.
	 */
	public AddSearchUser(ArrayList<User> allUserList) {
		this.allUserList1 = allUserList;
		initUserSearch();
	}

	/**
	 * adds is true when characters were added to the query and false when some were removed.
	 * Earlier tasks are not cancelled, so each one still posts its own result.
	 */
	public void userQuery(String query, boolean adds) {
		// 异步按查询内容筛选联系人，把结果放到list中供adapter使用
		userSearchtask = new MemberSearchTask();
		// The argument order fixes params[0] as the Boolean flag and params[1] as the query
		// string.
		userSearchtask.execute(adds, query);
	}

	// 联系人异步搜索引擎
	public class MemberSearchTask extends AsyncTask<Object, Void, Void> {
		ArrayList<User> tempList = new ArrayList<User>();

		@Override
		protected Void doInBackground(Object... params) {
			// The key is lower-cased so it matches the lower-cased names checked below.
			String key = (String) params[1];
			key = key.toLowerCase();
			synchronized (tempListLock) {
				if ((Boolean) params[0]) {
					// 增加字符搜索
					Logger.O("增加字符搜索=======" + key);
					try {
						ArrayList<ContactSearch.Contact> contactTemp = usersearch.search(key, 0);
						Logger.O("contactTemp:" + contactTemp.size());
						for (int i = 0; i < contactTemp.size(); i++) {
							ContactSearch.Contact c = contactTemp.get(i);
							User m = (User) c.user_data;
							Logger.O("membersearch:" + m.name());
							// The key and the name are lower-cased; the number is compared as
							// stored.
							if (m.name().toLowerCase().contains(key) || m.defaultUmer().key().contains(key)) {
								tempList.add(m);
								// Skips the tag check so a user is never added twice.
								continue;
							}
							// infos holds the name at 0 and the number at 1; index 2 onward can
							// hold the "um" tag. For key "um", a user named "Alice" with UMId 5
							// has infos [Alice, number, um] and is kept.
							if (c.infos.size() > 2 && key.equals("um")) {
								for (int x = 2; x < c.infos.size(); x++) {
									if (c.infos.get(x).equals("um")) {
										tempList.add(m);
										break;
									}
								}
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					Logger.O("减少字符搜索=======" + key);
					// 减少字符搜索
					if (!key.equals("")) {
						try {
							ArrayList<ContactSearch.Contact> contactTemp = usersearch.search(key, 0);
							for (int i = 0; i < contactTemp.size(); i++) {
								ContactSearch.Contact c = contactTemp.get(i);
								User m = (User) c.user_data;
								if (m.name().toLowerCase().contains(key) || m.defaultUmer().key().contains(key)) {
									tempList.add(m);
									continue;
								}
								if (c.infos.size() > 2 && key.equals("um")) {
									for (int x = 2; x < c.infos.size(); x++) {
										if (c.infos.get(x).equals("um")) {
											tempList.add(m);
											break;
										}
									}
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						tempList = new ArrayList<User>(allUserList1);
					}
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 同步更新adapter,此方法在主线程中进行
			if (usersearch != null) {
				synchronized (tempListLock) {
					if (tempList != null) {
						Logger.O("templistSize===" + tempList.size());
						// Only the first open screen in this order is updated. Each adapter gets
						// its own copy, so later changes to tempList don't reach it.
						if(PersonalCardSelectActivity.cardselectAct != null){
							PersonalCardSelectActivity.cardselectAct.adapter.personalcarduserlist = new ArrayList<User>(tempList);
							PersonalCardSelectActivity.cardselectAct.adapter.notifyDataSetChanged();
						}else if(InviteActivity.act != null){
							InviteActivity.act.adapter.allUserList = new ArrayList<User>(tempList);
							InviteActivity.act.adapter.notifyDataSetChanged();
						}else if(MutilSelectPeopleActivity.mspAct != null){
							MutilSelectPeopleActivity.mspAct.adapter.allUserList = new ArrayList<User>(tempList);
							MutilSelectPeopleActivity.mspAct.adapter.notifyDataSetChanged();
						}else if(Cirlce_AddFromContact.addContactAct != null){
							Cirlce_AddFromContact.addContactAct.circleSelectAdapter.allUserList = new ArrayList<User>(tempList);
							Cirlce_AddFromContact.addContactAct.circleSelectAdapter.notifyDataSetChanged();
						}else if(Enterprise_AddFromContact.eAddContactAct != null){
							Enterprise_AddFromContact.eAddContactAct.selectAdapter.allUserList = new ArrayList<User>(tempList);
							Enterprise_AddFromContact.eAddContactAct.selectAdapter.notifyDataSetChanged();
						}
						Logger.O("notifyDataSetChanged templistSize===" + tempList.size());
					}

				}

			}
		}
	}


	// 把联系人数据导入联系人搜索引擎,使用ContactSearch的contact机制
	public void initUserSearch() {
		usersearch = new ContactSearch(5);
		for (int i = 0; i < allUserList1.size(); i++) {
			User m = allUserList1.get(i);
			String name = m.name();
			String tel = m.defaultUmer().key();
			ContactSearch.Contact c = usersearch.new Contact();
			// gid is the user's position in allUserList1.
			c.gid = i;
			c.infos.add(name);
			c.infos.add(tel);
			// The tag is stored at infos[2], where the search task looks for it when the key is
			// "um".
			if (m.defaultUmer().UMId(true) > 0) {
				c.infos.add("um");
			}
			c.user_data = m;
			// A user whose entry fails to add is left out of the index, and indexing carries on
			// with the next one.
			try {
				usersearch.add(c);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
