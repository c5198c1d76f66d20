/*
 * Shows the contacts stored on the server, lets the user add, edit and delete them, and jumps
 * through the list by first letter. startRepair queues a 6000 ms timeout message and then starts
 * the download. Each batch arrives in onDownloadContactResult, which appends it to contacts; once
 * the received count reaches the total, it posts arg1 1 to RepairHandler. RepairHandler then
 * builds the adapter, and InitialIndexTask reorders the rows by pinyin. When onResume finds the
 * static pendingNumber set, it either replaces the row at replacePosition or appends a row,
 * depending on replacing. The server callbacks reach the UI as messages on handler.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User_Contact;
import cn.beldano.um3.protocol.Protocol_ContactRepairToServer;
import cn.beldano.um3.protocol.Protocol_DownFromServer;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Downloads the contact list from the server into a list with a letter side bar. It receives
 * download results through onDownloadContactResult and save results through onResult.
 */
public class AddressBook_Internet_Repair extends Activity implements Protocol_ContactRepairToServer.EventHandler,
		Protocol_DownFromServer.EventHandler,MySideBar.OnTouchingLetterChangedListener {

	Context context = this;
	MyApp app;
	ListView listView;
	Dialog progressDialog;
    InternetContactAdapter adapter;
	/**
	 * Collects every downloaded batch. initListView hands this same list to the adapter, so the
	 * pinyin sort and later edits to adapter.items also change it. A result with cnt 0 replaces it
	 * with the server's list.
	 */
	List<User_Contact> contacts = new ArrayList<User_Contact>();
	/**
	 * These static fields are read by onResume. When pendingNumber is non-null, onResume turns the
	 * pair into a contact and then clears both. replacePosition is the row of the last tapped
	 * contact.
	 */
	public static String pendingNumber;
	public static String pendingName;
	public static int replacePosition;
	/**
	 * Set to true by the add button and to false by a row tap. onResume uses it to choose between
	 * appending and replacing the row at replacePosition.
	 */
	boolean replacing;
	/**
	 * Counts the contacts received so far in the current download. Each callback compares it with
	 * its total, and it is reset to 0 once the two match.
	 */
	private int pendingCount;
	Im pinyinHelper;
	private MySideBar sideBar;
	TextView letterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		app = (MyApp) getApplication();
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addressbook_internet_repair);
		this.listView = (ListView) findViewById(R.id.addressbook_internet_repair_listview);
		TextView btnBack = (TextView) findViewById(R.id.addressbook_internet_repair_back);
		btnBack.setOnClickListener(new RepairBackClickListener(this));

		final ImageButton btnAddContact = (ImageButton) findViewById(R.id.addressbook_internet_repair_addcontact);
		// 增加联系人按钮
		btnAddContact.setOnClickListener(new RepairAddContactClickListener(this));

		listView.setOnItemClickListener(new RepairItemClickListener(this));

		listView.setOnItemLongClickListener(new RepairItemLongClickListener(this));
		
		// A full-screen progress dialog that stays up during the download. Every RepairHandler
		// case dismisses it.
		progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
		progressDialog.setContentView(R.layout.fullscreenprogressbar);

		letterView = (TextView) findViewById(R.id.tvLetter);
		sideBar = (MySideBar) findViewById(R.id.mySideBarView);
		this.listView.setTextFilterEnabled(true);
		// The big letter overlay stays hidden until the side bar is touched.
		letterView.setVisibility(View.INVISIBLE);
		sideBar.setOnTouchingLetterChangedListener(this);
		pinyinHelper = new Im();
		

		// Runs only after progressDialog exists, because startRepair shows it.
		startRepair();
		super.onCreate(savedInstanceState);

	}

	// 将联系人数据初始化到ListView
	public void initListView() {
		if (contacts == null || contacts.size() < 0) {
		    
		    adapter = new InternetContactAdapter(this, new ArrayList<User_Contact>(), app);
			listView.setAdapter(adapter);
			
			return;
		}

		Log.i("address_repair", "===========initialListView()============list.size:" + contacts.size());
		// The adapter keeps the contacts list itself, not a copy. The "servercount" extras
		// therefore equal the number of rows shown.
		adapter = new InternetContactAdapter(this, contacts, app);
		listView.setAdapter(adapter);

		// The sort runs on a background thread and the sorted rows are swapped in later through
		// handler. Until then the list shows the rows in download order.
		new InitialIndexTask(this).execute(new Void[] {});
	}

	Handler handler = new RepairHandler(this);

	/**
	 * Starts one download with argument 0 and shows the progress dialog until RepairHandler
	 * dismisses it.
	 */
	public void startRepair() {

		// Queued before the download starts. onDownloadContactResult removes every what==4 message, so
		// this one arrives only if no callback comes within 6000 ms.
		Message timeoutMsg = handler.obtainMessage();
		timeoutMsg.arg1 = 4;
		timeoutMsg.what = 4;
		handler.sendMessageDelayed(timeoutMsg, 6000);
		progressDialog.show();
		try {
			// A thrown exception is only printed. The queued timeout then dismisses the dialog
			// after 6000 ms and shows the failure toast.
			app.downFromServer.download(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {

		// Removes the listeners under the same two keys that onResume puts, so the shared protocol
		// objects stop calling this screen.
		app.downFromServer.ehMap.remove("downloadFromServerRepair");
		app.contactRepairer.ehMap.remove("repairContactToServer");
		// Drops any pending timeout or result message and the letter hide task, so none of them
		// runs after destruction.
		handler.removeCallbacksAndMessages(null);
		letterHandler.removeCallbacksAndMessages(null);
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		// Both listeners are registered on each resume under fixed keys, and onDestroy removes the
		// same keys.
		app.downFromServer.ehMap.put("downloadFromServerRepair", this);
		app.contactRepairer.ehMap.put("repairContactToServer", this);

		// Applies the editor's result once. For example, a tap on row 3 sets replacing to false
		// and replacePosition to 3, so row 3 is removed and the new contact is inserted at index
		// 3. After the add button, the contact goes to the end instead. The adapter check skips
		// this before the list is built.
		if (adapter != null && pendingNumber != null) {
			if (!replacing){
				adapter.items.remove(replacePosition);
				User_Contact co = new User_Contact();
				co.setType("手机");
				co.setNumber(pendingNumber);
				co.setName(pendingName);
				adapter.items.add(replacePosition, co);
				adapter.notifyDataSetChanged();
				pendingNumber = null;
				pendingName = null;
			} else {
				User_Contact co = new User_Contact();
				co.setType("手机");
				co.setNumber(pendingNumber);
				co.setName(pendingName);
				adapter.items.add(co);
				adapter.notifyDataSetChanged();
				pendingNumber = null;
				pendingName = null;
			}
		}

		super.onResume();

	}

	// 恢复联系人监听
	@Override
	public void onDownloadContactResult(int result, List<User_Contact> ctlist, int cnt, int total) {
		// Any callback cancels the pending timeout. A new timeout is queued below only while
		// batches are still missing.
		handler.removeMessages(4);

		// Only result 0 carries contacts. Results 1 and 2 post arg1 6 and arg1 4, and both show
		// the same failure toast.
		switch (result) {
		case 0:
			// Batches add up. If 250 contacts arrive as 100, 100 and 50, pendingCount goes to 100,
			// 200 and then 250, and only the third batch posts arg1 1. The first two batches each
			// queue a fresh 6000 ms timeout.
			if (cnt > 0) {

				pendingCount += cnt;
				for (int i = 0; i < ctlist.size(); i++)
					contacts.add(ctlist.get(i));

				// Completion needs an exact match with total. Until then, the next batch or the
				// timeout ends the wait.
				if (pendingCount == total) {
					System.out.println("userlist size addressbook_internet_repair" + ctlist.size());
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					msg.sendToTarget();
					// Reset so that a later download counts from 0 again.
					pendingCount = 0;
				} else {
					Message timeoutMsg = handler.obtainMessage();
					timeoutMsg.arg1 = 4;
					timeoutMsg.what = 4;
					handler.sendMessageDelayed(timeoutMsg, 6000);
				}

			} else {
				Message msg = handler.obtainMessage();
				msg.arg1 = 5;
				// With no contacts counted, the server's list becomes contacts as it is, and arg1
				// 5 shows it the same way as a full download.
				contacts = ctlist;
				msg.sendToTarget();
			}
			break;
		case 1:
			Message msg = handler.obtainMessage();
			msg.arg1 = 6;
			msg.sendToTarget();
			break;
		case 2:
			Message msg3 = handler.obtainMessage();
			msg3.arg1 = 4;
			msg3.sendToTarget();
			break;
		}

	}

	@Override
	public void onResult(int ret) {

		System.out.println("-------result------------" + ret);
		// Reports the outcome of app.contactRepairer, the object the long-press delete calls. A
		// value of 0 shows the saved toast, and any other value shows the failure toast.
		if (ret == 0) {

			Message msg = handler.obtainMessage();
			msg.arg1 = 2;
			msg.sendToTarget();

		} else {

			Message msg = handler.obtainMessage();
			msg.arg1 = 3;
			msg.sendToTarget();
		}

	}
	
	@Override
	public void onTouchingLetterChanged(String letter) {
		letterView.setText(letter);
		letterView.setVisibility(View.VISIBLE);
		// Each touch restarts the 1000 ms hide timer, so the letter stays while the finger moves
		// and disappears one second after the last change.
		letterHandler.removeCallbacks(hideLetterTask);
		letterHandler.postDelayed(hideLetterTask, 1000);
		// Only a positive position scrolls the list. A result of 0, whether from a match on the
		// first row or from no match, leaves the list where it is.
		if(findPositionByPrefix(letter)>0)
		{
			int position = findPositionByPrefix(letter);
			
			Log.i("coder", "position:"+position);
          
			listView.setSelection(position);


		}
	}
	/**
	 * Used only to post and remove hideLetterTask, since LetterHandler handles no messages.
	 */
	private Handler letterHandler = new LetterHandler(this);
	private HideLetterTask hideLetterTask = new HideLetterTask(this);
	/**
	 * Returns the first index whose pinyin name starts with the letter, matched case-sensitively.
	 * Returns 0 when the adapter is not set.
	 */
	public int findPositionByPrefix(String prefixLetter){
		int position=0;
		if (adapter == null)
			return position;
		// Converts each name to pinyin on every call and walks the rows in their current order.
		// After the sort, the first hit is the first row for that letter. Names whose pinyin is
		// null are skipped, and no match also returns 0.
		for(int i=0;i<adapter.items.size();i++){
			String contactName=adapter.items.get(i).getName();
			String pinyin=pinyinHelper.strToPinYin(contactName);
			if(pinyin!=null&&pinyin.startsWith(prefixLetter))
				return i;
		}
		return position;
	}
	
	/** The server's contacts, one row each: name and numbers. */
	static class InternetContactAdapter extends BaseAdapter {
		final Context context;
		/**
		 * This is the list passed in, not a copy. The activity edits it directly and then calls
		 * notifyDataSetChanged.
		 */
		List<User_Contact> items;

		InternetContactAdapter(Context context, List<User_Contact> items, MyApp app) {
			this.context = context;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * The row position serves as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row only when there is no recycled view to reuse.
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
			User_Contact contact = items.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.getName());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(
					contact.getNumber() == null ? "" : contact.getNumber().replace("^#", ", "));
			return convertView;
		}
	}

	/** Sorts the downloaded contacts by the pinyin of their names, for the letter bar. */
	static class InitialIndexTask extends AsyncTask<Void, Void, Void> {
		final AddressBook_Internet_Repair act;

		InitialIndexTask(AddressBook_Internet_Repair act) {
			this.act = act;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sorts a copy on the background thread. The shared list is changed only later, on the
			// main thread.
			final Im im = act.pinyinHelper;
			final List<User_Contact> sorted = new ArrayList<User_Contact>(act.contacts);
			Collections.sort(sorted, new Comparator<User_Contact>() {
				public int compare(User_Contact a, User_Contact b) {
					// String.valueOf turns a null pinyin into the text "null", so such names sort
					// as that word instead of throwing.
					return String.valueOf(im.strToPinYin(a.getName())).compareTo(String.valueOf(im.strToPinYin(b.getName())));
				}
			});
			// Posting to the activity's handler runs the swap on the main thread. Because items is
			// the contacts list, clear and addAll reorder both.
			act.handler.post(new Runnable() {
				public void run() {
					act.adapter.items.clear();
					act.adapter.items.addAll(sorted);
					act.adapter.notifyDataSetChanged();
				}
			});
			return null;
		}
	}

	/**
	 * arg1: 1 all contacts received, 5 the server holds none, 2 saved, 3 save failed, 4 no
	 * answer or failure, 6 download failed.
	 */
	static class RepairHandler extends Handler {
		final AddressBook_Internet_Repair act;

		RepairHandler(AddressBook_Internet_Repair act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			// Dispatches on arg1. Only timeout messages also set what to 4, which lets
			// removeMessages(4) cancel them without touching result messages.
			switch (msg.arg1) {
			case 1:
			case 5:
				// Both a full download and an empty server result build the list from contacts.
				act.progressDialog.dismiss();
				act.initListView();
				break;
			case 2:
				act.progressDialog.dismiss();
				cn.beldano.um3.toolKits.UIToolKit.showToastShort(act, "保存成功");
				break;
			case 3:
				act.progressDialog.dismiss();
				cn.beldano.um3.toolKits.UIToolKit.showToastShort(act, "保存失败");
				break;
			case 4:
			case 6:
				act.progressDialog.dismiss();
				cn.beldano.um3.toolKits.UIToolKit.showToastShort(act, "获取网络通讯录失败");
				break;
			}
		}
	}

	static class LetterHandler extends Handler {
		final AddressBook_Internet_Repair act;

		LetterHandler(AddressBook_Internet_Repair act) {
			this.act = act;
		}
	}

	static class HideLetterTask implements Runnable {
		final AddressBook_Internet_Repair act;

		HideLetterTask(AddressBook_Internet_Repair act) {
			this.act = act;
		}

		/**
		 * Hides the letter overlay one second after the last letter change.
		 */
		public void run() {
			act.letterView.setVisibility(View.INVISIBLE);
		}
	}

	static class RepairBackClickListener implements View.OnClickListener {
		final AddressBook_Internet_Repair act;

		RepairBackClickListener(AddressBook_Internet_Repair act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.finish();
		}
	}

	/** Opens the editor to add a contact; the saved one is appended on return. */
	static class RepairAddContactClickListener implements View.OnClickListener {
		final AddressBook_Internet_Repair act;

		RepairAddContactClickListener(AddressBook_Internet_Repair act) {
			this.act = act;
		}

		public void onClick(View v) {
			// Makes onResume append the editor's contact. servercount is the current number of
			// rows.
			act.replacing = true;
			Intent intent = new Intent(act, EditInternetContact.class);
			intent.putExtra("addcontact", true);
			intent.putExtra("servercount", act.contacts.size());
			act.startActivity(intent);
		}
	}

	/** Opens the editor on a contact; the saved one replaces its row on return. */
	static class RepairItemClickListener implements AdapterView.OnItemClickListener {
		final AddressBook_Internet_Repair act;

		RepairItemClickListener(AddressBook_Internet_Repair act) {
			this.act = act;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			User_Contact contact = (User_Contact) act.adapter.getItem(position);
			act.replacing = false;
			// Stored statically so that onResume, after the editor returns, replaces this row.
			replacePosition = position;
			Intent intent = new Intent(act, EditInternetContact.class);
			intent.putExtra("name", contact.getName());
			intent.putExtra("num", contact.getNumber());
			intent.putExtra("groupname", contact.getGroupname());
			intent.putExtra("servercount", act.contacts.size());
			act.startActivity(intent);
		}
	}

	/** Asks, then deletes the contact from the server's copy (type 1) and from the list. */
	static class RepairItemLongClickListener implements AdapterView.OnItemLongClickListener {
		final AddressBook_Internet_Repair act;

		RepairItemLongClickListener(AddressBook_Internet_Repair act) {
			this.act = act;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			final User_Contact contact = (User_Contact) act.adapter.getItem(position);
			new AlertDialog.Builder(act).setTitle(R.string.prompt).setMessage("删除联系人 " + contact.getName() + "？")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Sends type 1 with the number and a record of number, name and group
							// joined by ";". The row is removed at once, without waiting for
							// onResult. Since items is contacts, the count shrinks too.
							act.app.contactRepairer.updateContact(1, contact.getNumber(),
									contact.getNumber() + ";" + contact.getName() + ";" + contact.getGroupname());
							act.adapter.items.remove(position);
							act.adapter.notifyDataSetChanged();
						}
					}).setNegativeButton(R.string.cancel, null).show();
			return true;
		}
	}
}
