/*
 * Keeps the contact stores, the in-memory user list, the search index and the server notification
 * in step after a contact is added or edited. Each change writes ContactDB (two rows per contact,
 * flagged "1" and "0") and UnityContactDAO, and the server is told only when the connection state
 * equals 2. Adding also appends to MyApp.userList and rebuilds the search index on a background
 * task, and isSortUserList is set afterwards.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.os.AsyncTask;

import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserListTookit {
	//用户是否已经进行了排序
	public static boolean isSortUserList = false;
	
	/**
	 * 添加或关注联系人刷新数据
	 * 
	 * @param number  //添加联系人的号码
	 * @param name	  //添加联系人的名称
	 * @param contactid //添加联系人的contactId
	 */
	public static void saveContactRefresh(String number,String name,String contactid,Context context ) {
		Logger.O("UserListTookit saveContactRefresh>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// A blank number, a non-numeric contactid or one that is zero or below ends the call
		// before any store is touched.
		if (StringToolKit.isBlank(number )) {
			return;
		}
		User user = new User();
		try{
			int id = Integer.parseInt(contactid);
			if(id<=0)
				return;
			user.setId(id);
		}catch (Exception e) {
			return;
		}
		String sendname = "";
		// With no name, the number is shown as the name, but sendname stays empty so the server
		// receives "number;".
		if (name == null || name.length() == 0) {
			name = number;

		} else {
			sendname = name;
		}
		UMer defaultUmer = new UMer();
		UMer umer1       = new UMer();

		defaultUmer.setKey(number);
		umer1.setKey(number);

		user.setDefaultUmer(defaultUmer);
		user.setUmer1(umer1);

		user.setName(name);

		ContactDB cdb = new ContactDB(context);
		UnityContactDAO unitydao = new UnityContactDAO(context);

		// Old rows are removed first so the inserts below do not duplicate this contact.
		unitydao.deleteContactOne(1,contactid);
		// 删除以前的数据
		cdb.open();
		String contactid_1 = cdb.queryContactIdByNum(number);
		if (StringToolKit.notBlank(contactid_1)) {
			// If the number belongs to a different contact, that whole contact is deleted; if it
			// is this contact, only the number is removed.
			if (!contactid_1.equals(contactid)) {
				cdb.deleteOneRowData(contactid_1);
			} else {
				cdb.deleteOneNum(number);
			}
		}

		// Each contact is written twice, once with flag "1" and once with "0", with identical data
		// otherwise.
		cdb.inserOneData(user.name(), umer1.key(), ""  + umer1.UMId(),contactid, umer1.status(), "1", 0);
		cdb.inserOneData(user.name(), umer1.key(), ""  + umer1.UMId(),contactid, umer1.status(), "0", 0);
		unitydao.insertOneUser(user, 1, 0);

		cdb.close();

		if (MyApp.myApp.connNotificationState == 2) {
			MyApp.myApp.sendChangedUser.sendChangedUserList(0, user.defaultUmer().key() + ";" + sendname);

		}
		// The user is added to the in-memory list at once, while the search index catches up on
		// the background task.
		MyApp.myApp.userList.add(user);
		// 异步刷新联系人搜索数据
		new AddContactRefreshAync().execute();

		isSortUserList = true;
	}
	
	//--------异步任务实现添加或关注联系人后刷新搜索数据----------
	private static class AddContactRefreshAync extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.i("UserlistTookit", "AddContactRefreshAync doInBackground >>>>...");
			// Runs off the main thread; the Boolean result is unused and no onPostExecute is
			// defined.
			AddContactRefresh_Search(MyApp.myApp);
			return null;
		}
	}

	
	public static void AddContactRefresh_Search(Context context){
		Logger.i("UserlistTookit", "AddContactRefresh_Search  >>>>...");
		// Skipped while local contacts are being compared or before the search index has been
		// built once, so no partial index is created.
		if (!MyApp.myApp.isComparelocalContacting &&  MyApp.myApp.isHasInitContactSearch) {
			ContactDB contactdb = new ContactDB(context);
			contactdb.open();
			ArrayList<User> userList = (ArrayList<User>) contactdb.queryAllContact();
			contactdb.close();
			Map<Integer, Object> usermap = new HashMap<Integer, Object>();
			// The whole contact list goes under key 0 in the map handed to the search builder.
			usermap.put(0, userList);
			MyApp.myApp.contactSearch =ContactSearchUtil. initContactSearch(MyApp.myApp.contactSearch, usermap, 1, true);
			MyApp.myApp.initUserList();
			MyApp.myApp.addUMSecretary(true);
		}
		
	}
	
	/**
	 * 编辑联系人刷新
	 * 
	 * @param number
	 *            //编辑联系人的号码
	 * @param name
	 *            //编辑联系人的名字
	 * @param contactid
	 *            //编辑联系人的contactId
	 */
	public static  User EditContactRefresh(String number, String name, int contactid,Context context,User tempUserEditContact) {
		Logger.O("UserListTookit editContactRefresh number:" + number + " tempUserEditContact:" + tempUserEditContact);

		if (StringToolKit.isBlank(number ) || null == tempUserEditContact)
			return null;

		// The passed User is changed in place and returned; a blank number or a null user returns
		// null with no writes.
		User user = tempUserEditContact;
		String oldNumber = user.defaultUmer().key();

		boolean isnamechange = false;
		boolean isnumberchange = false;
		boolean isContactIdchange = false;

		if (!user.defaultUmer().key().equals(number))
			isnumberchange = true;

		if (!user.name().equals(name))
			isnamechange = true;
		if (user.id() != contactid) {
			isContactIdchange = true;
		}

		ContactDB cdb = new ContactDB(context);
		UnityContactDAO unityDao = new UnityContactDAO(context);
		cdb.open();

		// If neither number nor name changed and the id is the same, the database is opened and
		// closed without writes.
		if (!isContactIdchange) { // 如果联系人ContactId没有改变(同时改变号码和名称的情况)
			// A number change rewrites both ContactDB rows and the Unity entry; a name-only change
			// is a cheap in-place rename.
			if (isnumberchange) {// 改变号码（名称也变时一并改名）
				user.defaultUmer().setKey(number);
				if (isnamechange)
					user.setName(name);
				cdb.deleteOneRowData(String.valueOf(contactid));
				cdb.inserOneData(name, number, "0", contactid + "", 2, "1", 0);
				cdb.inserOneData(name, number, "0", contactid + "", 2, "0", 0);

				unityDao.deleteContactOne(1,
						contactid + "");
				unityDao.insertOneUser(user, 1, 0);

			} else if (isnamechange) {// 改变名称
				user.setName(name);
				cdb.UpdateContactNameByContactId(String.valueOf(contactid),
						name);
				unityDao.UpdateContactNameByContactId(String.valueOf(contactid),
						name);

			}
		} else {// 如果联系人ContactId改变了
			if (isContactIdchange) {
				Logger.O("contactIdChanged>>>>>>>>>");
				user.defaultUmer().setKey(number);
				user.setName(name);
				// The old id is kept so the rows stored under it can be deleted after the user
				// gets the new id.
				String oldId = String.valueOf(user.id());
				user.setId(contactid);
				cdb.deleteOneRowData(oldId);

				cdb.inserOneData(name, number, "0", contactid + "", 2, "1", 0);
				cdb.inserOneData(name, number, "0", contactid + "", 2, "0", 0);
				unityDao.deleteContactOne(1,
						oldId);
				unityDao.insertOneUser(user, 1, 0);
			}
		}
		cdb.close();

		if (MyApp.myApp.connNotificationState == 2) {
			// Only number changes are reported: the old number is sent as a removal (1) before the
			// new one as an addition (0).
			if (isnumberchange) {
				MyApp.myApp.sendChangedUser.sendChangedUserList(1, oldNumber + ";"+ user.name());
				MyApp.myApp.sendChangedUser.sendChangedUserList(0, number+ ";" + name);
			}
		}
		return user;
	}

	//--------异步任务对本地联系人排序----------
	private class sortUserlistAsync extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				long bbtime = System.currentTimeMillis();
				// Sorts the shared MyApp.userList in place and logs the time taken; the flag is
				// set in onPostExecute, on the main thread.
				Collections.sort(MyApp.myApp.userList, new ContactComparator(0));
				long eetime = System.currentTimeMillis();
				System.out.println("sortUserlist personal_card\u6392\u5e8f\u672c\u5730\u8054\u7cfb\u4eba\u7528\u65f6"
						+ (eetime - bbtime) + "\u8c6a\u79d2");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			isSortUserList = true;
		}
	}

}
