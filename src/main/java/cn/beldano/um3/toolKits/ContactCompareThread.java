/*
 * Compares the phone numbers in the app's contact list with the numbers stored in the local
 * contact database, on a background thread. It records which numbers to add and which to remove,
 * writes new numbers and changed names to the database, and reports the changes. Each pass starts
 * from its constructor, and ExcuteThread flags the previous pass to stop before it starts a new
 * one, so repeated contact edits collapse into the newest pass. When anything changed, the pass
 * reloads the whole contact table, appends the secretary entry, sorts the list, sends the changes
 * to the server and posts the list to the PersonalCantact handler.
 */
package cn.beldano.um3.toolKits;

import android.database.Cursor;
import android.os.Message;

import cn.beldano.enterprise.activity.PersonalCantact;
import cn.beldano.um3.data.ContactDB;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.ui.ActivateMainActivity;

import java.util.ArrayList;
import java.util.Collections;

//this class is for lasy load , if add or remove contact item will just add this thread again,
//so we could get rid of many same work such as update UI , save data in DB ...
public class ContactCompareThread extends Thread {
	MyApp app;
	/**
	 * Holds the newest pass. ExcuteThread flags the previous pass to stop and then replaces it, so
	 * only the latest pass should post results; an older pass still sends numbers it has stored.
	 */
	static ContactCompareThread contactCompareThread;
	/**
	 * Volatile, so a stop flag set by ExcuteThread on another thread is seen by the checks this
	 * thread makes between items, without locking.
	 */
	private volatile boolean isneedstop;
	/**
	 * Per-pass results. Each pass is a new instance, so these start empty, and duplicates are
	 * filtered with contains before each add.
	 */
	private ArrayList<String> addNumbers=new ArrayList<String>();
	private ArrayList<String> removeNumbers=new ArrayList<String>();
	/**
	 * The list posted to the UI. It is replaced by queryAllContact only when numbers were added or
	 * removed.
	 */
	private ArrayList<User> userList=new ArrayList<User>();

	/**
	 * The thread is started here, so callers must not call start again, because a second start
	 * throws IllegalThreadStateException.
	 */
	public ContactCompareThread(MyApp app) {
		this.app = app;
		contactCompareThread=this;
		contactCompareThread.start();
	}
	public static void ExcuteThread(){
		if(contactCompareThread!=null){
			Logger.e("ContactCompareThread ExcuteThread>>>>>>>>>>>>>>>>>>>>>>>>>>>>>isneedstop:"+contactCompareThread.isneedstop);
			// Stopping is cooperative. The old pass checks isneedstop between items and before
			// sending removals, so a database write already in progress still completes.
			contactCompareThread.isneedstop = true;
		}
		// A pass is created even when none existed before. The constructor stores the same
		// instance in the static field again.
		contactCompareThread=new ContactCompareThread(MyApp.myApp);
	}
		@Override
		public void run() {
			super.run();
			if(!isneedstop){
				Logger.e("ContactCompareThread begin>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				boolean ischanged=compareContact();
				// A message is posted only when compareContact reports a change and a
				// PersonalCantact instance exists. what=7 is the code its handler receives for the
				// new list.
				if(ischanged&&PersonalCantact.act!=null){
					Message msg = PersonalCantact.act.hd.obtainMessage();
					msg.obj = userList;
					msg.what = 7;
					// Rechecked just before sending, so a pass that was superseded during the
					// comparison does not post its list.
					if(!isneedstop)
				    msg.sendToTarget();
				}
				interrupt();
				Logger.e("ContactCompareThread end>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
	}
	
	/*
	 * 加载系统联系人和数据库联系人数据，比较； 把新增加的联系人入库，更新数据到服务器
	 */
    private boolean compareContact(){
		Logger.i("加载系统联系人，和数据库联系人数据比较，发送更改数据到服务器===========");
		app.isComparelocalContacting = true;
		ArrayList<String> numList=new ArrayList<String>();
		ArrayList<User> contactlist =new ArrayList<User>();
		boolean iscontactchanged=false;
		if(isneedstop)
		    return false;
		
		contactlist = (ArrayList<User>) app.getContact_compare_new();
		User user = new User();
		
		// Gathers every non-empty number of every contact. For example, umer keys "111", "" and
		// "222" add "111" and "222".
		for (int i = 0; i < contactlist.size(); i++) {
			if(isneedstop)
			{
				return false;
			}
			user = contactlist.get(i);
			if (user.umer1().key() != null&&user.umer1().key().length()>0) {
				numList.add(user.umer1().key());
			}
			if (user.umer2().key() != null&&user.umer2().key().length()>0) {
				numList.add(user.umer2().key());
			}
			if (user.umer3().key() != null&&user.umer3().key().length()>0) {
				numList.add(user.umer3().key());
			}
		}
		ContactDB contactDB=new ContactDB(app);
		contactDB.open();
		// Column 0 holds the name and column 1 holds the number, as read below.
		Cursor cursor=contactDB.queryAllNum();//查询数据库所有联系号码
		int counta=cursor.getCount();
		boolean boolcursor=cursor!=null;
		boolean boolcount=counta>0;
		if(boolcount&boolcursor){
			cursor.moveToFirst();
			for(int i=0;i<counta;i++){
				if(isneedstop)
				{
					cursor.close();
					contactDB.close();
					return false;
				}
			   String name=cursor.getString(0);//名字
			   String num=cursor.getString(1);//号码
			   // A number that is stored in the database but belongs to no current contact is
			   // queued for removal.
			   if(!numList.contains(num)){
				   //num已经不在联系人里，应该移除
				   if(!removeNumbers.contains(num)){
					   Logger.i("mylog","remove===name:"+name+"\nnum==="+num);
					   removeNumbers.add(num);
				   }
				   //把分组默认号码替换成本分组的另一个号码
				   String contactId=contactDB.isContactDefaultUmerByNum(num);
				   if(contactId!=null){
					   contactDB.UpdateContactByContactId(contactId);
				   }
			   }
			   cursor.moveToNext();
			}
		}
		// Only the cursor is closed here. The database stays open for the insert loop.
		cursor.close();

		//联系人中新增的号码，插入到数据库；并准备作添加处理
		for(int i=0;i<contactlist.size();i++){
			// If nothing was added yet, the pass quits. Otherwise it breaks, so numbers that were
			// already inserted still reach the server.
			if(isneedstop)
			{
				if(addNumbers.size()==0)
				{
					contactDB.close();
					return false;
				}
				break;
			}
			user=contactlist.get(i);
			int ismultiNum=0;
			if(user.umer2().key() !=null&&user.umer2().key().length()>0){
				if(!contactDB.isContainNum(user.umer2().key())){
					UMer umer=DataManager.getInstance().UMerMap().get(user.umer2().key());
					int umid=0;
					// Numbers that are missing from the DataManager UMer map are stored with umid
					// 0 and state 2.
					int state=2;
					if(umer!=null){
						umid=umer.UMId();
						state=umer.status();
					}
					ismultiNum=1;
					contactDB.inserOneData(user.name(), user.umer2().key(), String.valueOf(umid), String.valueOf(user.id()), state,"0",0);//在组0（默认分组）里，default为0,增加号码
					if(!addNumbers.contains(user.umer2().key()))
					addNumbers.add(user.umer2().key());
				}
			}
			
			if(user.umer3().key() !=null&&user.umer3().key().length()>0){
				if(!contactDB.isContainNum(user.umer3().key())){
					UMer umer=DataManager.getInstance().UMerMap().get(user.umer3().key());
					int umid=0;
					int state=2;
					if(umer!=null){
						umid=umer.UMId();
						state=umer.status();
					}
					ismultiNum=1;
					contactDB.inserOneData(user.name(), user.umer3().key(), String.valueOf(umid), String.valueOf(user.id()), state,"0",0);//在组0（默认分组）里，default为0,增加号码
					if(!addNumbers.contains(user.umer3().key()))
					addNumbers.add(user.umer3().key());
				}
			}
			
			if(user.umer1().key() !=null&&user.umer1().key().length()>0){
				if(!contactDB.isContainNum(user.umer1().key())){
					UMer umer=DataManager.getInstance().UMerMap().get(user.umer1().key());
					int umid=0;
					int state=2;
					if(umer!=null){
						umid=umer.UMId();
						state=umer.status();
					}
					// umer1 is written twice: once in group "1" carrying ismultiNum, and once in
					// group "0". For example, a new contact with "111" and "222" gets a group-1
					// row for "111" with 1.
					contactDB.inserOneData(user.name(), user.umer1().key(), String.valueOf(umid), String.valueOf(user.id()), state,"1",ismultiNum);//在组1里,增加default号码
					contactDB.inserOneData(user.name(), user.umer1().key(), String.valueOf(umid), String.valueOf(user.id()), state,"0",0);//复制一个默认号码到默认分组；
					if(!addNumbers.contains(user.umer1().key()))
					addNumbers.add(user.umer1().key());
				}
			}
		}
		contactDB.close();
		//把联系人的新名字，更新到本地表
		contactDB.open();
		for(int i=0;i<contactlist.size();i++)
		{
			if(isneedstop)
			{
				if(addNumbers.size()==0)
				{
					contactDB.close();
					return false;
				}
				break;
			}
			User u1=contactlist.get(i);
			String name=u1.name();
			// Skips both a null name and the literal text "null".
			if(name!=null&&!"null".equals(name)){
				// Renames only when the name is absent from the table and the umer1 number is
				// present. The row found by that number gets the new name.
				if(!contactDB.isContainName(u1.name())){
					if(contactDB.isContainNum(u1.umer1().key())){
						String contactid=contactDB.queryContactIdByNum(u1.umer1().key());
						if(contactid!=null){
							//更新名字
							contactDB.UpdateContactNameByContactId(contactid, u1.name());
						}
					}
				}
			}
		}
		contactDB.close();
		if(addNumbers.size()==0&&removeNumbers.size()==0)
		{
			Logger.i("mylog","=========联系人没有发生变化，并且数据库也没有需要删除的号码");
		}else{
				// After a stop, the pass still proceeds when there are additions, so they can be
				// sent.
				if(isneedstop&&addNumbers.size()==0)
				{
					return false;
				}
				//数据库有改变，需要重新查询取得新的联系人表，显示到界面；
				contactDB.open();
				// Reloads the whole table, so the UI list includes the rows just inserted and
				// leaves out the default numbers that were replaced.
				userList=(ArrayList<User>) contactDB.queryAllContact();
				contactDB.close();
				// Passes false, so the secretary is appended after the reloaded rows. The sort
				// below then decides its final place.
				addUMSecretary(false);
				try {
					// If sorting throws, iscontactchanged stays false and no UI message is posted,
					// but the server is still notified below.
					Collections.sort(userList, new ContactComparator(0));
					iscontactchanged=true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(isneedstop&&addNumbers.size()==0)
				{
					return false;
				}
				//发送 通讯录发生变化的信息 到 服务器
				SendContactChangeToServer();
		}
		app.isComparelocalContacting=false;
		return iscontactchanged;
	}
	
	/**
	 * 
	 * @param isfirst: if is first add to user list ,else add to last
	 */
	public void addUMSecretary(boolean isfirst) {
		// An entry with id -1 marks the secretary, so it is added at most once to a list.
		boolean hasAdded = false;
		for (int i = 0; i < userList.size(); i++) {
			if (userList.get(i).id() == -1) {
				hasAdded = true;
			}
		}
		if (!hasAdded) {
			User UMSecretary = new User();
			app.secretartyName = "UM小秘书";
			UMSecretary.setName(app.secretartyName);
			UMSecretary.setId(-1);
			UMer umer = new UMer();
			umer.setKey(app.secretaryNum);
			umer.setStatus(0);
			umer.setUMId(ActivateMainActivity.act, 800);

			UMSecretary.setDefaultUmer(umer);
			UMSecretary.setUmer1(umer);

			if(isfirst)
			userList.add(0, UMSecretary);
			else
				userList.add(UMSecretary);
			// 将这个号码加入到UMER表
			DataManager.getInstance().UMerMap().put(app.secretaryNum, umer);
		}
	}
	

	/**
	 * Additions go as type 0 and removals as type 1. The add payload is "number;name" pairs joined
	 * by ':', with an empty name when getUserByTel finds nobody, e.g. "111;Ann:222;". The removal
	 * payload is numbers joined by ':', e.g. "111:222". Additions are always sent; a stop returns
	 * before removals are sent.
	 */
	private void SendContactChangeToServer() {
		String log = "发送更改的数据到服务器===addNumbers.size()" + addNumbers.size()
				+ "\n===removeNumbers.size()" + removeNumbers.size() + "==\n";
		Logger.i("mylog", log);
		if (addNumbers.size() > 0) {
			StringBuffer addSB = new StringBuffer();
			for (int i = 0; i < addNumbers.size(); i++) {
				addSB.append(addNumbers.get(i));
				addSB.append(";");
				if( app.getUserByTel(addNumbers.get(i))!=null)
					addSB.append( app.getUserByTel(addNumbers.get(i)).name());
				else
					addSB.append("");
				// The separator goes only between entries, so there is no trailing ':'.
				if (i != addNumbers.size() - 1) {
					addSB.append(":");
				}
			}
			Logger.i("mylog", "getUserStatus sendadd====" + addSB.toString());
			app.sendChangedUser.sendChangedUserList(0, addSB.toString());
			app.hasGetChangedStatus=false;
		}
		if (removeNumbers.size() > 0) {
			StringBuffer removeSB = new StringBuffer();
			for (int i = 0; i < removeNumbers.size(); i++) {
				if(isneedstop)
				{
					return;
				}
				removeSB.append(removeNumbers.get(i));
				if (i != removeNumbers.size() - 1) {
					removeSB.append(":");
				}
			}
			Logger.i("mylog", "getUserStatus sendremove===" + removeSB.toString());
			if(!isneedstop)
			{
				app.sendChangedUser.sendChangedUserList(1, removeSB.toString());
				app.hasGetChangedStatus=false;
			}
		}
	}
}
