/*
 * Shows a list of CircleApply requests, each bound through a MessageRequestPanel that sets the
 * time, icon, name, id, city, sex and status. Entries with message type 2 get accept and reject
 * buttons. Pressing either sends a reply through the app's personalCardMessage, records the choice
 * in ApplyMessageDetailDB, rewrites the in-memory type of matching entries and refreshes the list
 * so the buttons disappear. Accepting also sends a personal card as a type 3 message, built from
 * the stored profile or, when no profile exists, from the user's own name and number. Other types
 * show only a status.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.PersonalInforDB;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.SysContactToolkit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.MessageRequestPanel;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageRequestAdapter extends BaseAdapter{

	Context context;
	/**
	 * Every element is cast to CircleApply in getView, so the list must hold only that type
	 * despite its Object element type.
	 */
	public List<Object> requestList;
	/**
	 * Set to the row position of the last accept or reject press. isAgree is set to true only on
	 * accept and is not reset here.
	 */
	public int  currentPos;
	public boolean isAgree;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public MessageRequestAdapter(
			Context context,
			List<Object> onLineOtherPointList) {
		super();
		this.context = context;
		this.requestList = onLineOtherPointList;

	}

	@Override
	public int getCount() {
		return requestList.size();
	}

	@Override
	public Object getItem(int position) {
		return requestList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.message_request_item, null);
		}

		final int pos = position;
		final CircleApply ca = (CircleApply)requestList.get(position);
		// A new panel wraps the row view on every bind, so recycled rows carry no panel state
		// between items.
		MessageRequestPanel mrp = new MessageRequestPanel(convertView);

		// msgdate is read as epoch milliseconds and formatted with the shared pattern. For
		// example, 0 gives 1970-01-01 shifted to the device's local offset.
		String time = sdf.format(new Date(ca.getMsgdate()));
		mrp.setTime(time);

		// The name-based icon is set first as a fallback. A bitmap cached for the applicant's id
		// replaces it when the loader returns one.
		mrp.setIcon(ca.getName());
		Bitmap bm = MyApp.myApp.iconLoader.getIcon(ca.getApplyumid());
		if(bm!=null){
			mrp.setIcon(bm);
		}
		
		mrp.setName(ca.getName());

		mrp.setId(""+ca.getApplyumid());
		mrp.setCity(ca.getAddress());
		mrp.setSex("0".equals(ca.getSex()));
		System.out.println("ca.getMsgtype():"+ca.getMsgtype()+" ca.getSex():"+ca.getSex());
		if(ca.getMsgtype() == 2){
			mrp.setButton(true);
			mrp.setStatus(2);
			mrp.btn_yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PersonalInforDB pifDb = new PersonalInforDB(context);
					pifDb.open();
					// Loads the stored own profile. It may be null, which leads to the fallback
					// branch below.
					PersonalInfor pif = pifDb.queryAllPersonalInfor("0");
					pifDb.close();
					currentPos = pos;
					isAgree = true;
					// Reply type 2 with a last argument of 0 marks acceptance. The reject handler
					// makes the same call with 1.
					MyApp.myApp.personalCardMessage.sendPersonalCardMessageToServer(ca.getApplyumid(), 2,ca.getMsgtxtid(),"", "", 0);
					System.out.println("Applycircleid"+ca.getApplycircleid());
					update1(context,ca.getApplyumid(),0);
					// Changing the entry's type from 2 to 0 makes the following redraw show status
					// 0 without buttons.
					updateApplyState(ca.getApplyumid(),0);				
					notifyDataSetChanged();


					if(pif != null){
						pif.setName(MyApp.myApp.myName);
					}
										
					String content =PersonalCardToolKit.getPersonalInforEntity(pif,context);
					Logger.i("MessageRequestAdapter", "content:"+content);
					if(content != null && content.length()>0){
						MyApp.myApp.personalCardMessage.sendPersonalCardMessageToServer(ca.getApplyumid(), 3,ca.getMsgtxtid(),pif.getName(), content, 0);					
					}else{
						if(pif == null){
							Logger.O("personalInfor null ");
							PersonalInfor personalInfor1 = new PersonalInfor();

							String name1=MyApp.myApp.myName;
							String number1 = DataManager.getInstance().mySelf().key();
							if(name1.length()>0){
								personalInfor1.setName(name1);
							}
							// The own key is used as the mobile number only when it is non-empty
							// and does not contain the marker text checked here.
							if(number1.length()>0&&!number1.contains("待验证")){
								personalInfor1.setMobile(DataManager.getInstance().mySelf().key());
							}
							String content1 =PersonalCardToolKit.getPersonalInforEntity(personalInfor1,context);
							Logger.i("MessageRequestAdapter", "personalInfor null content1:"+content1);
							if(content1 != null && content1.length()>0){
								MyApp.myApp.personalCardMessage.sendPersonalCardMessageToServer(ca.getApplyumid(), 3, ca.getMsgtxtid(),personalInfor1.getName(), content1, 0);
							}
						}
					}
					
				}
			});
			mrp.btn_no.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					currentPos = pos;
					MyApp.myApp.personalCardMessage.sendPersonalCardMessageToServer(ca.getApplyumid(), 2,ca.getMsgtxtid(),"", "", 1);
					System.out.println("Applycircleid"+ca.getApplycircleid());
					update1(context,ca.getApplyumid(),1);
					updateApplyState(ca.getApplyumid(),1);
					notifyDataSetChanged();
				}
			});
		}else if(ca.getMsgtype() == 1){
			mrp.setButton(false);
			mrp.setStatus(1);
		}else if(ca.getMsgtype() == 0){
			mrp.setButton(false);
			mrp.setStatus(0);
		}else if(ca.getMsgtype() == 3){
			mrp.setButton(false);
			mrp.setStatus(3);
		}else if(ca.getMsgtype() == 4){
			mrp.setButton(false);
			if(ca.getApplytxt() != null && ca.getApplytxt().length() > 0){
				// The sex flag is overridden from the second colon-separated field of applytxt, so
				// "x:0" sets it to true. Text without a colon keeps the earlier value.
				String[] txtArr = ca.getApplytxt().split(":");
				if(txtArr.length > 1)
					mrp.setSex("0".equals(txtArr[1]));
			}
			mrp.setStatus(4);
		}

		return convertView;
	}


	private void save(PersonalInfor pif){
		PersonalInforDB pidb = new PersonalInforDB(context);

		if(pif!=null&&pif.getMobile().length()>0){
			pidb.open();
			pidb.deleteOneDataByNumber(pif.getMobile(),1);
			pidb.inserOneData(pif,1);

			pidb.close();
			SysContactToolkit.InsertContacts(context, pif);

		}else{
			UIToolKit.showToastShort(context, "号码不能为空");
		}

	}

		private void update1(Context Activity ,int umid,int updatetype) {

			ApplyMessageDetailDB amdb1 = new ApplyMessageDetailDB(Activity);
			amdb1.open();
			//执行数据库操作
			amdb1.updatePersonalCardState(0, updatetype, umid);
			amdb1.close();
		}
		
		/**
		 * Every entry from the same applicant that is still pending (type 2) gets the new state,
		 * so one press closes two pending requests from umid 5. Entries of other types are left
		 * alone.
		 */
		private void updateApplyState(int applyumid, int state){
			
			for(int i = 0; i < requestList.size(); i++){
				CircleApply ca = (CircleApply)requestList.get(i);
				if(ca.getApplyumid() == applyumid && ca.getMsgtype() == 2){
					ca.setMsgtype(state);
					requestList.set(i, ca);
				}
			}
			
		}
}
