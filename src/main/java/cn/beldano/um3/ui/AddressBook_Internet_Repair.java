package cn.beldano.um3.ui;

import android.app.Activity;
import android.app.Dialog;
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

import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User_Contact;
import cn.beldano.um3.protocol.ContactCountCallback;
import cn.beldano.um3.protocol.ContactListListener;
import cn.beldano.um3.toolKits.LetterChangeListener;
import cn.beldano.um3.toolKits.MySideBar;
import cn.beldano.um3.toolKits.PinyinHelper;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the contact list from the server into a list with a letter side bar. It receives
 * download results through onContactsReceived and save results through onSaveResult.
 */
public class AddressBook_Internet_Repair extends Activity implements ContactListListener,
		ContactCountCallback,LetterChangeListener {

	Context context = this;
	MyApp app;
	ListView listView;
	Dialog progressDialog;
    ContactAdapter adapter;
	List<User_Contact> contacts = new ArrayList<User_Contact>();
	/**
	 * These are static so they can be set from outside this instance. onResume uses them and
	 * clears pendingNumber and pendingName.
	 */
	public static String pendingNumber;
	public static String pendingName;
	public static int replacePosition;
	/**
	 * When false, onResume replaces the entry at replacePosition. When true, it appends a new
	 * entry.
	 */
	boolean replacing;
	/**
	 * Running total of contacts received across batches. It goes back to 0 once it equals total.
	 */
	private int pendingCount;
	PinyinHelper pinyinHelper;
	private MySideBar sideBar;
	TextView letterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		app = (MyApp) getApplication();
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
		
		progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
		progressDialog.setContentView(R.layout.fullscreenprogressbar);

		letterView = (TextView) findViewById(R.id.tvLetter);
		sideBar = (MySideBar) findViewById(R.id.mySideBarView);
		this.listView.setTextFilterEnabled(true);
		letterView.setVisibility(View.INVISIBLE);
		sideBar.setOnTouchingLetterChangedListener(this);
		pinyinHelper = new PinyinHelper();
		

		startRepair();
		super.onCreate(savedInstanceState);

	}

	// 将联系人数据初始化到ListView
	public void initListView() {
		if (contacts == null || contacts.size() < 0) {
		    
		    adapter = new ContactAdapter(this, new ArrayList<User_Contact>(), app);
			listView.setAdapter(adapter);
			
			return;
		}

		Log.i("address_repair", "===========initialListView()============list.size:" + contacts.size());
		adapter = new ContactAdapter(this, contacts, app);
		listView.setAdapter(adapter);

		new InitialIndexTask(this).execute(new Void[] {});
	}

	Handler handler = new RepairHandler(this);

	public void startRepair() {

		// Queued before the download starts. onContactsReceived removes every what==4 message, so
		// this one arrives only if no callback comes within 6000 ms.
		Message timeoutMsg = handler.obtainMessage();
		timeoutMsg.arg1 = 4;
		timeoutMsg.what = 4;
		handler.sendMessageDelayed(timeoutMsg, 6000);
		progressDialog.show();
		try {
			// A failed download call is only printed. The timeout message stays queued and still
			// fires.
			app.contactDownloader.download(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {

		app.contactDownloader.downloadListeners.remove("downloadFromServerRepair");
		app.contactRepairer.repairListeners.remove("repairContactToServer");
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		// Registered under fixed keys on every resume, so a repeat put replaces the same entry.
		// The keys are removed only in onDestroy.
		app.contactDownloader.downloadListeners.put("downloadFromServerRepair", this);
		app.contactRepairer.repairListeners.put("repairContactToServer", this);

		if (adapter != null && pendingNumber != null) {
			if (!replacing){
				// replacePosition must be a valid index into adapter.items.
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
	public void onContactsReceived(int result, List<User_Contact> ctlist, int cnt, int total) {
		handler.removeMessages(4);

		switch (result) {
		case 0:
			if (cnt > 0) {

				// Batches add up, and the arg1 1 message goes out only when the sum equals total
				// exactly. For example, batches of 30 and 20 with total 50 send it after the
				// second batch.
				pendingCount += cnt;
				for (int i = 0; i < ctlist.size(); i++)
					contacts.add(ctlist.get(i));

				if (pendingCount == total) {
					System.out.println("userlist size addressbook_internet_repair" + ctlist.size());
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					msg.sendToTarget();
					pendingCount = 0;
				}

			} else {
				Message msg = handler.obtainMessage();
				msg.arg1 = 5;
				// A count of 0 or less replaces the list with ctlist instead of appending to it.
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
	public void onSaveResult(int ret) {

		System.out.println("-------result------------" + ret);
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
	public void onLetterSelected(String letter) {
		letterView.setText(letter);
		letterView.setVisibility(View.VISIBLE);
		// Removing the pending hide first restarts the 1000 ms delay on each selection.
		letterHandler.removeCallbacks(hideLetterTask);
		letterHandler.postDelayed(hideLetterTask, 1000);
		// A result of 0 means either no match or a match on the first row. In both cases the list
		// is not moved.
		if(findPositionByPrefix(letter)>0)
		{
			int position = findPositionByPrefix(letter);
			
			Log.i("coder", "position:"+position);
          
			listView.setSelection(position);


		}
	}
	private Handler letterHandler = new LetterHandler(this);
	private HideLetterTask hideLetterTask = new HideLetterTask(this);
	/**
	 * Returns the first index whose pinyin name starts with the letter, matched case-sensitively.
	 * Needs the adapter to be set.
	 */
	public int findPositionByPrefix(String prefixLetter){
		int position=0;
		for(int i=0;i<adapter.items.size();i++){
			String contactName=((User_Contact)adapter.items.get(i)).getName();
			String pinyin=pinyinHelper.toPinyin(contactName);
			if(pinyin!=null&&pinyin.startsWith(prefixLetter))
				return i;
		}
		return position;
	}
	
}
