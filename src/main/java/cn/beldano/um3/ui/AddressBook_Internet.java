/*
 * Backs up the phone's contacts to a server, restores them from it, and shows the local and server
 * contact counts. Each action area opens a confirm dialog, and its OK button calls
 * startSyncAction. A backup reads contacts in chunks of 100 on an AsyncTask and sends the next
 * chunk only after onUploadToServerResult acknowledges the previous one. A restore gathers
 * downloaded pages in onDownloadContactResult and inserts only numbers the phone does not already
 * have. Protocol callbacks and worker code reach the views only by posting to handler, which
 * dispatches on arg1; the activity registers itself with the three protocol objects in onCreate
 * and onResume and removes itself in onDestroy.
 */
package cn.beldano.um3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.User_Contact;
import cn.beldano.um3.protocol.Protocol_DownFromServer;
import cn.beldano.um3.protocol.Protocol_UpToServer;
import cn.beldano.um3.protocol.Protocol_getContactCountFromServer;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlxe.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AddressBook_Internet extends BaseActivity implements Protocol_DownFromServer.EventHandler,Protocol_UpToServer.EventHandler,Protocol_getContactCountFromServer.EventHandler {

	 /**
	  * Created anew by each restore in showRestoreProgress, so it is null until the first restore;
	  * several handler branches check for that.
	  */
	 ProgressDialog restoreProgressDialog;
	   private LinearLayout upLayout ;
	   private LinearLayout downLayout;
	   private LinearLayout repairLayout;
	   TextView serverCountView;
	   private TextView localCountView;
	   TextView lastSyncTimeView;
	   MyApp myApp;
	   /**
	    * Built once in onCreate and reused by every backup; startSyncAction configures it again
	    * before each run.
	    */
	   ProgressDialog uploadProgressDialog;
	   /**
	    * Sum of the count values from the download callbacks of the current restore; the restore
	    * is complete when it equals allcount. Reset by downloadFromServer and after a full
	    * download.
	    */
	   private int downloadedCount;
	  int insertedCount=0;
	  SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	 /**
	  * Rows in the phone's contacts table, refreshed by countContacts in onResume,
	  * beginUploadToServer and after a restore; also the backup bar's max and the figure in the
	  * backup result.
	  */
	 public int localContactCount=0;//本地通讯总数
	
	   /**
	    * Number of 100-contact chunks in the current backup, e.g. 250 contacts give 3; set by
	    * beginUploadToServer and cleared when the last chunk is acknowledged.
	    */
	   private int totalChunks=1;
	   /**
	    * Id of the chunk last sent; an upload reply acts only when its id equals this, so a reply
	    * with any other id is ignored.
	    */
	   private int sendingChunk=1;
	  /**
	   * Downloaded contacts collected across pages until the download is complete, then handed to
	   * insertContacts.
	   */
	  List<User_Contact> pendingContacts = new ArrayList<User_Contact>();
	  /**
	   * Number of contacts that passed the duplicate filter in the last restore; showResultDialog
	   * reloads the app's contacts only when it is above zero, then clears it.
	   */
	  private int insertCount = 0;
	  
	  /**
	   * Server-side contact count; -1 means not fetched yet, and any value of 0 or less is shown
	   * as not obtained.
	   */
	  private int serverCount = -1;
	   
	
	/**
	 * Built on the thread that constructs the activity, the UI thread, so background work and
	 * protocol callbacks post here to touch views. Branches are chosen by arg1, but removeMessages
	 * matches on what, which is why the restore timeout sets both.
	 */
	public Handler handler =new  Handler()
		{
			 public void handleMessage(Message msg) 
			 {
				 switch(msg.arg1)
				 {
				 // Progress while reading contacts for a backup; arg2 is the cursor position
				 // reached.
				 case 11:
				 {
					 uploadProgressDialog.setMessage("正在加载需要备份的通讯录");
					 uploadProgressDialog.setProgress(msg.arg2);
					break;
				 }
				 
				  // Server count reported by onQueryAllContactCount.
				  case 15:
					 {
						 //云端通讯录列表数量
						 serverCount = msg.arg2;
						 if(serverCount<=0)
						 {
							 serverCountView.setText("未获取到");
						 }else
						 {
							 serverCountView.setText(serverCount+"条");	 
						 }
						 break;
					 }
					 
				 // The server holds no backup: close the restore bar and say so.
				 case 10:
				 {
				
					 if(restoreProgressDialog!=null)
					 {
						 restoreProgressDialog.dismiss();
					 }
					 showResultDialog(5,0);
					 break;
				  	}
					 // Timeout posted by showRestoreProgress six seconds after a restore starts;
					 // it runs only if no download callback removed it first, and reports the
					 // restore as failed.
					 case(9):
					 {
						 if(restoreProgressDialog!=null)
						 {
							 restoreProgressDialog.dismiss();
						 }
						 showResultDialog(4,0);
						 break;
					 } 
					 case(8):
					 {
						 Logger.log("handler:777");
						 break;
					 }
				 // Restore finished; arg2 is the server's total. Any pending timeout is cancelled
				 // before the result is shown.
				 case 7:
				 	{
					 Logger.log("handler:888");
					 handler.removeMessages(9);
					 if(restoreProgressDialog!=null)
					 {
						 restoreProgressDialog.dismiss();
					 }
					 showResultDialog(3, msg.arg2);
					 
					 break;
				 	}
				 // Per-contact progress from filterContacts; arg2 is the 1-based index across the
				 // whole downloaded list.
				 case(6):
				 	{
					 Logger.log("handler:999"+msg.arg2);
					 restoreProgressDialog.setProgress(msg.arg2);
					 break;	
				 	}
			  // Backup finished; 5 shares this branch with 1. The bar is filled to
			  // localContactCount before it closes.
			  case 5:
				 case(1):
					{
					 uploadProgressDialog.setProgress(localContactCount);
					 Logger.log("uploadProgressDialog.setProgress(localContactCount):"+localContactCount);
					 uploadProgressDialog.dismiss();//备份完成
					 handler.removeMessages(8);
					 Logger.log("handler:000"+msg.arg2);
					 showResultDialog(1, 0);
					 break;
				  }
			 	  // Backup failed, posted on a non-zero upload result or when there is no contact
			 	  // to back up.
			 	  case(2):
					{
					 uploadProgressDialog.dismiss();
					 showResultDialog(2,0);
					 break;
					}
					// Download complete; the bar's max becomes the total that insertContacts will
					// step through.
					case(3):
					{
						 Logger.log("handler:222");
						 handler.removeMessages(9);
						 if(restoreProgressDialog!=null)
						 {
							 restoreProgressDialog.setMax(msg.arg2);
						 }
						 break;
					}
					// Download reported result 2; the restore bar closes and the failure dialog
					// appears.
					case(4):
					{
						 Logger.log("handler:444");
						 handler.removeMessages(9);
						 restoreProgressDialog.dismiss();
						 showResultDialog(4, msg.arg2);
						 break;
					}
				 
				 
				 //备份进度 开始
					case(12):
					{
					 uploadProgressDialog.incrementProgressBy(msg.arg2);
					 break;
					}
					case (13):
					{
						break;
					}
				 //备份进度 结束
				 }
		
			 }
		};				
		/**
		 * Wires the back button and the three action areas, creates the upload progress dialog and
		 * registers for upload and download replies; the count query handler is registered later,
		 * in onResume.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			Log.i("internet_contact","internet_contact===========onCreate");
			 myApp=((MyApp)getApplication());
		   requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		   setContentView(R.layout.addressbook_internet);
		   myApp.upToServer.ehMap.put("uploadToServer", this);
		   myApp.downFromServer.ehMap.put("downloadFromServer", this);
		   upLayout =(LinearLayout) findViewById(R.id.addressbook_internet_linelayout_up);
		   downLayout =(LinearLayout) findViewById(R.id.addressbook_internet_linelayout_down);
		   repairLayout=(LinearLayout) findViewById(R.id.addressbook_internet_linelayout_repair);
		   serverCountView = (TextView) findViewById(R.id.addressbook_internet_servercount);
		   localCountView = (TextView) findViewById(R.id.addressbook_internet_localcount);
		   lastSyncTimeView = (TextView) findViewById(R.id.addressbook_internet_last_sync_time);
		   uploadProgressDialog = new ProgressDialog(this);
		   TextView rtextView =(TextView) findViewById(R.id.addressbook_internet_imgbtn_back);
		   rtextView.setOnClickListener(new BackClickListener2(this));
		   upLayout.setOnClickListener(new UpLayoutClickListener(this));
		   downLayout.setOnClickListener(new DownLayoutClickListener(this));
		   repairLayout.setOnClickListener(new RepairLayoutClickListener(this));
		   // serverCount is still -1 here, so the server count reads as not obtained until the
		   // query reply arrives.
		   if(serverCount<0)
		   {
			   serverCountView.setText("未获取到");
		   }
		}
		
		
		@Override
		protected void onPause() {
			super.onPause();
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Removes the entries put in onCreate and onResume, using the same keys.
			myApp.contactCountQuery.ehMap.remove("getAllContactCount");
			myApp.upToServer.ehMap.remove("uploadToServer");
			myApp.downFromServer.ehMap.remove("downloadFromServer");
			Log.i("internet_contact","internet_contact===========onDestroy");
		}
		/**
		 * 备份/还原通讯录的提示对话框，0是备份，1是还原
		 */
		private Dialog createConfirmDialog(Context con,int isUpOrDown)
		{
			LayoutInflater layerr = LayoutInflater.from(con);
			View dialogview =layerr.inflate(R.layout.addressbook_internet_dialog, null);
			TextView titleTView = (TextView) dialogview.findViewById(R.id.addressbook_internet_dialog_text_title);
			TextView dialogMsgView = (TextView) dialogview.findViewById(R.id.addressbook_internet_dialog_text_content);
			// For a backup, the overwrite warning appears only when the server is known to hold
			// contacts (serverCount > 0). Any isUpOrDown other than 0 or 1 leaves the layout's
			// default texts.
			if(isUpOrDown==0)
			{
				titleTView.setText(R.string.addressbook_internet_isuptoserver);
				if(serverCount>0)
				{
					dialogMsgView.setText("确定备份本地通讯录覆盖至云端网络通讯录？");
				}else
				{
					dialogMsgView.setText("将通讯录备份至云端");
				}
			}else if(isUpOrDown==1)
			{
				titleTView.setText(R.string.addressbook_internet_isdownfromserver);
				dialogMsgView.setText("确定恢复云端网络通讯录覆盖至本地通讯录？");
			}
            AlertDialog.Builder builder = new AlertDialog.Builder(con);
            builder.setTitle(R.string.prompt);
            builder.setView(dialogview);
            // OK passes the same 0 or 1 to startSyncAction through ConfirmClickListener.
            builder.setPositiveButton(R.string.confirm, new ConfirmClickListener(this,isUpOrDown));
            builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
            // show() displays one dialog; create() then builds a second one from the same builder,
            // and that second one is returned. The click listeners ignore the return value.
            builder.show();
			  return builder.create();	
		}
		/**
		 * 开始同步操作函数，0是备份，1是还原
		 */
		public void startSyncAction(Context con,int isUpOrDown)
		{
			
				// Backup: the bar's max is localContactCount as last counted, usually in onResume.
				// The reading and sending run in UploadContactsTask step 0.
				if(isUpOrDown==0)
				{   
					//备份至服务器
					uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	 
					uploadProgressDialog.setTitle("提示");
					uploadProgressDialog.setMessage("正在备份通讯录");
					uploadProgressDialog.setMax(localContactCount);
					//是否不明确
					uploadProgressDialog.setIndeterminate(false);
					//是否可以按下返回键取消
					uploadProgressDialog.setCancelable(false);
					uploadProgressDialog.show();
					runUploadTask(0,  0, 0);
				}else if(isUpOrDown==1)
				{  //从服务器恢复
				   // Restore: an exception from the download request is only printed. The progress
				   // dialog still opens, and its six-second timeout reports failure unless a
				   // callback cancels it.
				   try  
				   {
					   downloadFromServer();
				   } catch (Exception e) 
				   {
					e.printStackTrace();
				  }
				   showRestoreProgress(0);
			 }	    		   
		}
		/**
		 * 从服务器恢复通讯录回调
		 */
		@Override
		public void onDownloadContactResult(int result, List<User_Contact> contactlist, int count,int allcount)
			{
				
				Log.i("DownloadContact", "==========result"+result+" count:"+count+"allcount:"+allcount);
				// Every callback cancels the six-second restore timeout, whatever its result.
				handler.removeMessages(9);
				switch (result) 
				{
				// result 0 with count > 0 is a page of contacts; result 0 with count 0 means the
				// server holds none.
				case 0:
				{//有通讯录
					
					if(count>0)
					{
						
						// Pages add up until downloadedCount reaches allcount. With pages of 100,
						// 100 and 50 and allcount 250, the third page finishes the download;
						// earlier pages are only stored.
						downloadedCount += count;
						for (int i = 0; i < contactlist.size(); i++)
						{
							pendingContacts.add(contactlist.get(i));
						}
						if(downloadedCount==allcount)
						{
							// The last sync time and server count are saved in the UM2config
							// preferences, the same keys a finished backup writes.
							myApp.internetContactEditTimestamp = System.currentTimeMillis();
							myApp.serverContactCount = allcount;
							
							//保存最后同步时间和云端通讯录数量,使用Android提供的轻量级存储机制----SharedPreferences
							SharedPreferences sp =getSharedPreferences("UM2config",MODE_PRIVATE);
							SharedPreferences.Editor spe=sp.edit();
							spe.putLong("internetContactEditTimestamp", myApp.internetContactEditTimestamp);
							spe.putInt("serverContactCount", myApp.serverContactCount);
							spe.commit();
							
							// Message 3 sizes the restore bar before insertContacts posts
							// per-contact progress. The counters are cleared here; pendingContacts
							// is cleared later by showResultDialog(3).
							Message msg2 = handler.obtainMessage();
							msg2.arg1=3;
							msg2.arg2=allcount;
							msg2.sendToTarget();
							insertedCount=0;
							downloadedCount = 0;
							insertedCount = insertContacts(pendingContacts, this, allcount);
						}
						break;
					}
					Message msg2 = handler.obtainMessage();
					msg2.arg1=10;
					msg2.sendToTarget();
					break;
				}
				// result 1 is reported like an empty backup and result 2 as a failure; other
				// results post nothing.
				case 1:
				{
					Message msg2 = handler.obtainMessage();
					msg2.arg1=10;
					msg2.sendToTarget();
					break;
				}
				case 2:
				{
					Message msg2 = handler.obtainMessage();
					msg2.arg1=4;
					msg2.sendToTarget();
					break;
				}
				}	
			}
		/**
		 * 备份至服务器回调
		 */
		@Override
		public void onUploadToServerResult(int result,int cc,int random)
		{
			Logger.log("onUpToServerResult result:"+result + " id:"+cc+" MaxUploadCountTag:"+this.totalChunks +" currentSendCountId:"+sendingChunk+" random:"+random);
			Message msg;
			// A reply acts only when it succeeds and its id cc equals sendingChunk. With
			// totalChunks 3, reply 1 leaves two chunks and sends full chunk 2, reply 2 leaves one
			// and sends the remainder through step 2, and reply 3 leaves none and finishes.
			if(result==0)
			{
				handler.removeMessages(8);
				if(cc==this.sendingChunk)
				{
					if(totalChunks-sendingChunk>1)
					{
						// cc is the 1-based id of the acknowledged chunk and also the 0-based
						// index of the next one, so uploadContactChunk reads contacts from cc*100.
						runUploadTask(1, cc, random);
					}else if(totalChunks-sendingChunk==1)
					{
						//上次数据没传完，继续发送剩下的数据
						runUploadTask(2, cc, random);
					}else
					{
						//备份结束
						   myApp.internetContactEditTimestamp = System.currentTimeMillis();
						   // The local count becomes the new server count, saved with the time in
						   // UM2config like a completed restore.
						   myApp.serverContactCount = localContactCount;

						System.out.println("==========通讯录备份成功===============");

						   
						  
							//保存最后同步时间和云端通讯录数量,使用Android提供的轻量级存储机制----SharedPreferences
							SharedPreferences sp =getSharedPreferences("UM2config",MODE_PRIVATE);
							SharedPreferences.Editor spe=sp.edit();
							spe.putLong("internetContactEditTimestamp", myApp.internetContactEditTimestamp);
							spe.putInt("serverContactCount", myApp.serverContactCount);
							spe.commit();
						   
						   msg = handler.obtainMessage();
						   msg.arg1=1;
						   msg.sendToTarget();
						   // beginUploadToServer sets totalChunks again at the next backup.
						   this.totalChunks=0;
					}
				}
			}else
			{
				// Any non-zero result fails the whole backup; no chunk is resent here.
				msg = handler.obtainMessage();
				msg.arg1=2;
				msg.sendToTarget();
			}
		}
		/**
		 * 从服务器下载通讯录
		 */
		public void downloadFromServer() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
		{
				
			// Each restore starts with a fresh list and a zeroed counter before the first page is
			// requested with argument 0.
			pendingContacts = new ArrayList<User_Contact>();
			downloadedCount = 0;
			myApp.downFromServer.download(0);
		
		}
		/**
		 * Type 1 is a finished backup, 2 a failed backup, 3 a finished restore showing count, 4 a
		 * failed restore and 5 no backup; any other type leaves the message null. Only type 3 has
		 * side effects.
		 */
		public void showResultDialog(int type,int count){
			String msg = null;
			switch (type) {
			case 1:
			{  
				msg="备份联系人:"+localContactCount+"条";
				break;
			}
			case 2:
			{  
				msg="备份联系人失败";
				break;
			}
			case 3:
			{   
				msg="恢复联系人:"+count+"条";
				long begintime= System.currentTimeMillis();
				// After a restore, the local count is read again so the screen includes the
				// inserted contacts, and the downloaded list is dropped.
				localContactCount= countContacts();
                long endtime=System.currentTimeMillis();
		        System.out.println("查询所有联系人用时："+(endtime-begintime)+"豪秒");
				localCountView.setText(localContactCount+"条");
				
				pendingContacts =new ArrayList<User_Contact>();
				//恢复联系人入库后更新通讯录模块
				if(!myApp.loadingContacts)
				{
					// The app-wide contact list is reloaded only when myApp is not already loading
					// it and at least one contact passed the filter; insertCount is cleared either
					// way.
					if(insertCount > 0)
					{
						
						myApp.loadContacts();
					}
				}
				insertCount = 0;
				break;
			}
			case 4:
			{  
				msg="恢复联系人失败,请重试";
				break;
			}
			case 5:
			{
				msg="无备份记录";
				break;
			}
			}
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	          builder.setTitle(R.string.prompt);
	          builder.setMessage(msg);
	          builder.setPositiveButton("确定", new OkClickListener(this));
	          builder.show();
			
		}
		public void showRestoreProgress(int count)
		{
			// Each restore gets a new dialog whose max stays 0 until message 3 sets the total.
			restoreProgressDialog = new ProgressDialog(this);
			restoreProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	 
			restoreProgressDialog.setTitle("提示");
			restoreProgressDialog.setMessage("正在恢复联系人");
			restoreProgressDialog.setMax(0);
			//是否不明确
			restoreProgressDialog.setIndeterminate(false);
			//是否可以按下返回键取消
			restoreProgressDialog.setCancelable(false);
			restoreProgressDialog.show();
			Message msg = handler.obtainMessage();
     		msg.arg1=9;
     		msg.what=9;
			// Posts the six-second timeout (1000*6 ms). Every download callback removes it, so it
			// fires only when no callback arrives in time.
			handler.sendMessageDelayed(msg, 1000*6);
		}
		

		private int insertContacts(List<User_Contact> contactlist, Context context, int allcount)
		{
			long begintime=System.currentTimeMillis();
			int listsize=0;
			int addcount=0;
			int isize2=0;
			listsize=contactlist.size();
			// An empty list still posts message 7 with allcount, so the restore bar closes and the
			// result dialog opens.
			if(listsize==0)
			{
				Message msg = handler.obtainMessage();
				msg.arg1=7;
				msg.arg2=allcount;
				msg.sendToTarget();
			}
			else
			{
				 Log.i("addressinternet","begin list.size()"+contactlist.size());
				 List<User_Contact> list = null;
				 List<User_Contact> list2 = null;
				 // Works in slices of 100. With 250 contacts, contactsize is 2, the slices are
				 // [0,100) and [100,200), and the remainder is [200,250). The offset passed to
				 // filterContacts keeps the progress index absolute. Fewer than 100 contacts go
				 // through the else branch in one pass.
				 int contactsize=contactlist.size()/100;
				 if(contactsize>0)
				 {
					 for(int ii=0;ii<contactsize;ii++)
					 {
						// 每100条联系人处理一次
						 list2=contactlist.subList(ii*100,100+ii*100);
						 list = filterContacts(list2,context,(ii*100));//查询所有联系人号码，用来取出数据库中没有的号码
						 addcount+=list.size();
						 if(list!=null && list.size()>0)
						 {
							isize2+=SysContactToolkit.insertMoreSysContact(this, list);
							list=null;
						 }
					 }
					 if(contactlist.size()%100>0)
					 {
						 list2=contactlist.subList(contactsize*100,contactlist.size());
						 list = filterContacts(list2,context,(contactsize*100));//查询所有联系人号码，用来取出数据库中没有的号码
						 addcount+=list.size();
						 if(list!=null && list.size()>0)
						 {
							 isize2+= SysContactToolkit.insertMoreSysContact(this,list);
						}
					}
				 }
				 else
				 {
					list =filterContacts(contactlist,context,0);
					addcount+=list.size();
					if(list!=null && list.size()>0)
					{
						isize2+= SysContactToolkit.insertMoreSysContact(this, list);
					}
				}
				// insertCount is the number that passed the filter, while the return value is what
				// SysContactToolkit reports as inserted. showResultDialog decides on a reload from
				// insertCount.
				insertCount = addcount;
				
				 // Message 7 closes the bar and shows the result with allcount, the server total,
				 // rather than isize2.
				 Message msg = handler.obtainMessage();
				 msg.arg1=7;
				 msg.arg2=allcount;
				 msg.sendToTarget();
				 Log.i("addressinternet","end addcount:"+isize2+" insertsize:"+addcount);
				 Log.i("addressinternet","查询插入共用用时:"+(System.currentTimeMillis()-begintime)+"毫秒");
			}
	 
			// Returns the sum of insertMoreSysContact results; onDownloadContactResult stores it
			// in insertedCount.
			return isize2;
	    }
		
		// 检查重复号码
		private List<User_Contact> filterContacts(List<User_Contact> contactlist,
				Context context, int arg)
		{
			// Returns the contacts that still have at least one number unknown to the phone;
			// SysContactToolkit.queryNameByNum returning null means unknown. A kept contact's tel
			// is rewritten to hold only its unknown numbers.
			List<User_Contact> list = new ArrayList<User_Contact>();
			int listsize = contactlist.size();
			Message msg = null;
			String[] telarr = null;
			int tellen = 0;
			if (listsize > 0 && contactlist != null)
			{
				for (int ii = 0; ii < listsize; ii++)
				{
					// Posts one progress message per contact with arg2 = arg + ii + 1, so the
					// first contact of the third slice gives 201.
					msg = handler.obtainMessage();
					msg.arg1 = 6;
					msg.arg2 = (ii + arg) + 1;
					msg.sendToTarget();
					User_Contact usercon = contactlist.get(ii);
					if (usercon != null)
					{
						// Numbers are joined by "^#"; the caret is escaped because split takes a
						// regular expression.
						telarr = usercon.getTel().split("\\^#");
						tellen = telarr.length;
					} else
					{
						tellen = 0;
					}
					// A null contact (length 0) or a contact with more than three numbers matches
					// no case and is dropped.
					switch (tellen) {
					case 1:
					{
						String queryName = SysContactToolkit.queryNameByNum(telarr[0], context);
						if (queryName == null) {
							Log.i("addressinternet", "telarr[0]" + telarr[0]);
							Log.i("addressinternet", "queryname[0]" + queryName);
							Log.i("addressinternet", "usercon.getTel()" + usercon.getTel()
									+ "\nusercon.getname" + usercon.getName());
							list.add(usercon);
						}
						break;
					}

					// A number is kept only when SysContactToolkit.queryNameByNum returns null for it. For
					// "A^#B" where only A is stored, tel1 becomes "" and the result is "B". When
					// both are stored the result is "" and the contact is dropped.
					case 2:
					{
						String queryName1 = null;
						String queryName2 = null;
						String tel1 = telarr[0];
						String tel2 = telarr[1];
						queryName1 = SysContactToolkit.queryNameByNum(tel1, context);
						queryName2 = SysContactToolkit.queryNameByNum(tel2, context);
						if (queryName1 != null)
						{
							tel1 = "";
						}
						if (queryName2 != null)
						{
							tel2 = tel1;
						} else
						{
							if (tel1.length() > 0)
								tel2 = tel1 + "^#" + tel2;
						}

						if (tel2.length() != 0)
						{
							Log.i("addressinternet", "queryname[20]" + queryName1);
							Log.i("addressinternet", "queryname[21]" + queryName2);
							Log.i("addressinternet", "usercon.getTel()" + usercon.getTel()
									+ "\nusercon.getname" + usercon.getName());
							User_Contact usercon1 = contactlist.get(ii);
							usercon1.setTel(tel2);
							list.add(usercon1);
						}
						break;
					}

					case 3:
					{
						String queryName1 = null;
						String queryName2 = null;
						String queryName3 = null;
						String tel1 = telarr[0];
						String tel2 = telarr[1];
						String tel3 = telarr[2];
						queryName1 = SysContactToolkit.queryNameByNum(tel1, context);
						queryName2 = SysContactToolkit.queryNameByNum(tel2, context);
						queryName3 = SysContactToolkit.queryNameByNum(tel3, context);
						// tel1 累计数据库中没有的号码
						if (queryName1 != null)
						{
							tel1 = "";
						}
						if (queryName2 == null)
						{
							if (tel1.length() > 0)
								tel1 = tel1 + "^#" + tel2;
							else
								tel1 = tel2;
						}
						// Example: for "A^#B^#C" with only B stored, tel1 stays "A", B is skipped,
						// and C is unknown, so tel2 becomes "A^#C". If all three are stored, tel2
						// is "" and the contact is dropped.
						if (queryName3 != null)
						{
							tel2 = tel1;
						} else
						{
							if (tel1.length() > 0)
								tel2 = tel1 + "^#" + tel3;
							else
								tel2 = tel3;
						}

						if (tel2.length() != 0)
						{
							Log.i("addressinternet", "queryname[30]" + queryName1);
							Log.i("addressinternet", "queryname[31]" + queryName2);
							Log.i("addressinternet", "queryname[32]" + queryName3);
							Log.i("addressinternet", "usercon.getTel()" + usercon.getTel()
									+ "\nusercon.getname" + usercon.getName());
							User_Contact usercon1 = contactlist.get(ii);
							usercon1.setTel(tel2);
							list.add(usercon1);
						}
						break;
					}
					}
				}

			} else
			{
				return list;
			}
			return list;
		}
		/**
		 * 上线查询服务器的联系人个数
		 */
		@Override
		protected void onResume()
		{
			// Recounts local contacts each time the screen resumes, re-registers with all three
			// protocols and asks for the server count; that count arrives later through
			// onQueryAllContactCount and message 15.
			long begintime= System.currentTimeMillis();
			localContactCount= countContacts();
            long endtime=System.currentTimeMillis();
	        System.out.println("查询所有联系人用时："+(endtime-begintime)+"豪秒");
			localCountView.setText(localContactCount+"条");
			if(myApp.internetContactEditTimestamp !=0)
			{
				// The last sync date, formatted yyyy-MM-dd, appears only when the app's timestamp
				// is non-zero.
				lastSyncTimeView.setText(dateFormat.format(myApp.internetContactEditTimestamp));
			}
			
			myApp.contactCountQuery.ehMap.put("getAllContactCount", this);
			myApp.upToServer.ehMap.put("uploadToServer", this);
			myApp.downFromServer.ehMap.put("downloadFromServer", this);
			Log.i("internet_contact","internet_contact===========onResume myApp.downFromServer.ehMap.size"+myApp.downFromServer.ehMap.size());

		
		//上线获取云端通讯录数量
			try{
				// A failing query is only printed, and the server count keeps its current text.
				myApp.contactCountQuery.query(0);
			}catch(Exception e){
				e.printStackTrace();
			}
			super.onResume();
		}
		
		//查询手机联系人个数
		final int countContacts(){
			// Returns the number of rows in the contacts table, or 0 when the table is empty.
			Cursor cs=this.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
			int count=0;
			if(cs!=null && cs.getCount()>0){
			    count=cs.getCount();

			}
			cs.close();
			return count;
		}
		
		/**
		 * 读取联系人信息
		 */
		private List<User> loadContacts(int startcursor,int endcursor){
			
		    // Reads contacts at cursor positions startcursor up to but not including endcursor, as
		    // User objects with up to three phone numbers. Contacts without a phone row are
		    // skipped, so the list can be shorter than the range.
		    List<User> contactList=new ArrayList<User>();	
		    String id=null;
			String name = null;
			Cursor phones = null;
			int phoneCount=0;
			Cursor cursor = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null,
					null, null, null);
			if (cursor != null&& cursor.getCount()>0)
			{
				cursor.moveToPosition(startcursor);
				int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
				int IdFieldColumnIndex = cursor.getColumnIndex(PhoneLookup._ID);
				int position = startcursor;

				while (position<endcursor) {
					 
					// Posts message 11 per contact, so the backup bar tracks the cursor position.
					Message msg = handler.obtainMessage();
					msg.arg1=11;
					msg.arg2=position;
					msg.sendToTarget();
					
					name = cursor.getString(nameFieldColumnIndex);
					id = cursor.getString(IdFieldColumnIndex);
					// One extra query per contact fetches its phone rows by contact id.
					phones = getContentResolver()
							.query(Phone.CONTENT_URI,
									null,
									Phone.CONTACT_ID+"=" + id, null, null);
					phones.moveToFirst();
					User contact = new User();
					contact.setName(name);
					contact.setId(Integer.parseInt(id));
					phoneCount = phones.getCount();
					//定义电话号码变量
					String tel1 = "";
					String tel2 = "";
					String tel3 = "";
					if (phones != null && phoneCount > 0) {
						int phoneFieldColumnIndex = phones.getColumnIndex(Phone.NUMBER);
						// index stops at 2, so a fourth or later number overwrites tel3 and only
						// the last of them is kept. Each number is trimmed and stripped of "-" and
						// spaces.
						int index = 0;
						for (int row = 0; row < phoneCount; row++) 
						{
							// A row that fails to read is skipped, but the cursor still advances
							// so the next row lines up.
							try 
							{
								String tempTel = phones.getString(phoneFieldColumnIndex);
								     //将电话中的符号 ‘-’，去掉空格
									switch (index) 
									{
									case(0):
										tel1=tempTel.trim();
										tel1 = tel1.replace("-", "");
										if(tel1.contains(" "))
										{
										  tel1 = tel1.replace(" ", "");
										}
										index++;
										break;
									case(1):
										tel2=tempTel.trim();
										tel2 = tel2.replace("-", "");
										if(tel2.contains(" "))
										{
										  tel2 = tel2.replace(" ", "");
										}
										index ++;
										break;
									case(2):
										tel3=tempTel.trim();	
										tel3 = tel3.replace("-", "");
										if(tel3.contains(" "))
										{
										  tel3 = tel3.replace(" ", "");
										}
										break;					
									
									}
									phones.moveToNext();
							} catch (Exception e) {
								phones.moveToNext();
							}
						}
						// Each non-empty number becomes a UMer key in slot 1, 2 or 3, in reading
						// order.
						if(tel1!=null && tel1.length()>0)
						{
							UMer umer=new UMer();
							umer.setKey(tel1);
							contact.setUmer1(umer);
						}
						if(tel2!=null && tel2.length()>0)
						{
							UMer umer=new UMer();
							umer.setKey(tel2);
							contact.setUmer2(umer);
						}
						if(tel3!=null && tel3.length()>0)
						{
							UMer umer=new UMer();
							umer.setKey(tel3);
							contact.setUmer3(umer);
						}
						contactList.add(contact);
					}
					phones.close();cursor.moveToNext();
					position++;

				}
				
			}
			cursor.close();
			return contactList;
		} 
		/*
		 * 组合联系人字符串
		 */
		private String buildContactsPayload(List<User> contact)
		{
			// Builds one string: for each contact, its numbers joined by "^#", then ";", the name
			// and ";手机", with ":" between contacts. Because ";" and ":" are separators, both
			// become "," inside numbers and names. Example: Li with 123 and 456 plus Wu with 789
			// gives "123^#456;Li;手机:789;Wu;手机".
			StringBuffer telist=new StringBuffer();
			for(int ii=0;ii<contact.size();ii++){
				String telcon="";
				String telname="";
				User conbo = contact.get(ii);
				
					System.out.println("telname===="+conbo.name());
					
						if(conbo.umer1().key()!=null && conbo.umer1().key().length()>0)
						{
							telcon=conbo.umer1().key();
							if(telcon.contains(":"))
							{
								telcon=telcon.replace(":",",");
							}
							if(telcon.contains(";"))
							{
								telcon=telcon.replace(";",",");
							}
							telcon=telcon+"^#";
							System.out.println("tel===="+telcon);
						}
						if(conbo.umer2().key()!=null && conbo.umer2().key().length()>0){
							String tel2=conbo.umer2().key();
							if(tel2.contains(":"))
							{
								tel2=tel2.replace(":",",");
							}
							if(tel2.contains(";"))
							{
								tel2=tel2.replace(";",",");
							}
							telcon=telcon+tel2+"^#";
							System.out.println("tel===="+telcon);
						}
						if(conbo.umer3().key()!=null && conbo.umer3().key().length()>0){
							String tel3=conbo.umer3().key();
							if(tel3.contains(":"))
							{
								tel3=tel3.replace(":",",");
							}
							if(tel3.contains(";"))
							{
								tel3=tel3.replace(";",",");
							}
							telcon=telcon+tel3+"^#";
							System.out.println("tel===="+telcon);
						}
						
						// Drops the "^#" added after the last number.
						telcon=telcon.substring(0,telcon.lastIndexOf("^#"));
						System.out.println("tel===="+telcon);
						telname=conbo.name();
						if(telname.contains(":"))
						{
							telname=telname.replace(":",",");
						}
						if(telname.contains(";"))
						{
							telname=telname.replace(";",",");
						}
						
						telist.append(telcon+";"+telname+";手机:");
					}
				String tel22=telist.toString();
				System.out.println("telist0=="+tel22); 
				// Drops the final ":"; an empty list yields null.
				if(tel22 !=null && tel22.length()>0){
					 tel22=tel22.substring(0,tel22.lastIndexOf(":"));
			    }else{
					 tel22=null;
				}
				System.out.println("telist=="+tel22); 
			return tel22;
		}

		@Override
		public void onQueryAllContactCount(int result, int counts) 
		{
			// Only a successful query updates the count, and the view changes on the UI thread
			// through message 15.
			if(result==0)
			{
				Log.i("queryAllInternetContact", "queryAllInternetContact:"+counts);
				serverCount=counts;
				Message msg=handler.obtainMessage();
				msg.arg1=15;
				msg.arg2=counts;
				msg.sendToTarget();
			}
		}	
		
		
		/*
		 * 上传联系人到服务器
		 */
		final void uploadContactChunk(int startcursor,int random)
		{
			// Runs on the upload task's thread for the 0-based chunk index startcursor. It reads
			// contacts startcursor*100 to startcursor*100+99 and sends them as chunk
			// startcursor+1; for example, startcursor 1 sends contacts 100 to 199 as chunk 2.
			// sendingChunk is raised before send so the reply can match it.
			Message msg = handler.obtainMessage();
			msg.arg1=11;
			msg.arg2=100*(startcursor+1);
			msg.sendToTarget();
			ArrayList<User> contact=null;
			String telist=null; 
			contact=(ArrayList<User>) loadContacts(startcursor*100,(startcursor+1)*100);
			//发到服务器
			telist= buildContactsPayload(contact);
			sendingChunk++;
			myApp.upToServer.send(contact.size(), random, startcursor+1, telist);
		}
		/*
		 * 第一次上传联系人到服务器
		 */
		final void beginUploadToServer()
		{
			// Recounts, then splits the contacts into chunks of 100: totalChunks is count/100 plus
			// one for any remainder, so both 250 and 300 give 3. With 100 or more contacts, chunk
			// 1 is sent here; with 1 to 99, the whole list goes through uploadRemainingContacts as
			// chunk 1; with none, message 2 fails the backup.
			localContactCount=countContacts();
			int localContactCount2=localContactCount/100;
			 
			 // A tag from 0 to 999, drawn once per backup. onUploadToServerResult forwards the
			 // random value it receives to the next chunk.
			 int randomtag=(int) (Math.random()*1000.0);
			 Logger.log("beginSendContactToServer: random:"+randomtag);
			
			
			ArrayList<User> contact=null;
			String telist=null; 
			totalChunks=1;
			sendingChunk=0;
			if(localContactCount2>0)
			{
				totalChunks=localContactCount2;
				if(localContactCount%100>0)
				{
					totalChunks++;
				}
				contact=(ArrayList<User>) loadContacts(0,100);
				//发到服务器
				telist= buildContactsPayload(contact);
				sendingChunk=1;
				myApp.upToServer.send(contact.size(), randomtag, 1, telist);
			}else if(localContactCount%100>0)
			{
				uploadRemainingContacts(0, randomtag);
			}else
			{
				Message msg = handler.obtainMessage();
				msg.arg1=2;
				msg.sendToTarget();
			}
			
		}
		final void uploadRemainingContacts(int startcursor,int random)
		{
			ArrayList<User> contact=null;
			String telist=null;
			// Sends the final chunk, from startcursor*100 to localContactCount, with totalChunks
			// as its id, the id the last reply must match. For example, 250 contacts with
			// startcursor 2 send contacts 200 to 249 as chunk 3.
			contact=(ArrayList<User>) loadContacts(startcursor*100,localContactCount);
			//发到服务器
			telist= buildContactsPayload(contact);
			sendingChunk++;
			myApp.upToServer.send(contact.size(), random, totalChunks, telist);
		}
		private void runUploadTask(int what,int startcursor,int random)
	    {  	UploadContactsTask upload = new UploadContactsTask(this);
	    	// Each step runs on a new UploadContactsTask, so contact reading and sending stay off
	    	// the UI thread.
	    	upload.execute(what,startcursor,random);
	    }
	static class BackClickListener2 implements View.OnClickListener {
		final AddressBook_Internet act;

		BackClickListener2(AddressBook_Internet act) {
			this.act = act;
		}

		/**
		 * The back button closes the screen.
		 */
		public void onClick(View v) {
			act.finish();
		}
	}

	/** Asks before backing up (0). */
	static class UpLayoutClickListener implements View.OnClickListener {
		final AddressBook_Internet act;

		UpLayoutClickListener(AddressBook_Internet act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.createConfirmDialog(act, 0);
		}
	}

	/** Asks before restoring (1). */
	static class DownLayoutClickListener implements View.OnClickListener {
		final AddressBook_Internet act;

		DownLayoutClickListener(AddressBook_Internet act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.createConfirmDialog(act, 1);
		}
	}

	/** Opens the list of the server's contacts to mend them one by one. */
	static class RepairLayoutClickListener implements View.OnClickListener {
		final AddressBook_Internet act;

		RepairLayoutClickListener(AddressBook_Internet act) {
			this.act = act;
		}

		public void onClick(View v) {
			act.startActivity(new Intent(act, AddressBook_Internet_Repair.class));
		}
	}

	/** Starts the backup (0) or the restore (1) that was confirmed. */
	static class ConfirmClickListener implements DialogInterface.OnClickListener {
		final AddressBook_Internet act;
		final int isUpOrDown;

		ConfirmClickListener(AddressBook_Internet act, int isUpOrDown) {
			this.act = act;
			this.isUpOrDown = isUpOrDown;
		}

		public void onClick(DialogInterface dialog, int which) {
			act.startSyncAction(act, isUpOrDown);
		}
	}

	static class CancelClickListener implements DialogInterface.OnClickListener {
		final AddressBook_Internet act;

		CancelClickListener(AddressBook_Internet act) {
			this.act = act;
		}

		/**
		 * Cancel only dismisses the dialog; no backup or restore has started at this point.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static class OkClickListener implements DialogInterface.OnClickListener {
		final AddressBook_Internet act;

		OkClickListener(AddressBook_Internet act) {
			this.act = act;
		}

		/**
		 * Dismissing the result dialog is its only effect.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Reads and sends a backup chunk off the main thread. Step 0 starts the backup, 1 sends the
	 * full chunk after the acknowledged one, 2 sends the last, partial chunk.
	 */
	static class UploadContactsTask extends AsyncTask<Integer, Void, Void> {
		final AddressBook_Internet act;

		UploadContactsTask(AddressBook_Internet act) {
			this.act = act;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// Parameters arrive as step, chunk index and random tag, in the order runUploadTask
			// passes them; any other step does nothing.
			int what = params[0], startcursor = params[1], random = params[2];
			if (what == 0)
				act.beginUploadToServer();
			else if (what == 1)
				act.uploadContactChunk(startcursor, random);
			else if (what == 2)
				act.uploadRemainingContacts(startcursor, random);
			return null;
		}
	}
}
