/*
 * Shows one circle's details and lets the user send a request to join it. The activity registers
 * under "Circle_Apply" on three protocol objects of MyApp (join request, member list, circle
 * query), re-registers in onResume and removes itself in onPause. The circle comes from the intent
 * or is queried by id; its creator comes from the local CircleMemberDB or from a fetched member
 * list. The protocol callbacks hand their results to myhandle, which updates the views by arg1.
 * Applying checks network state, the user's profile, message length and local membership, then
 * sends the request and records an outgoing apply message locally.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.message.ApplyMessageDetailDB;
import cn.beldano.um3.protocol.circle.Protocol_ApplyAddedInCircle;
import cn.beldano.um3.protocol.circle.Protocol_QueryCircleInfor;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.CirclePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;

public class Circle_Apply extends Activity implements Protocol_ApplyAddedInCircle.EventHandler,
		Protocol_GetOneCircleAllMember.EventHandler,
		Protocol_QueryCircleInfor.EventHandler {
	TitlePanel tp;
	EditText msg;
	Button apply;
	RelativeLayout rel;
	CirclePanel cp;

	/**
	 * Set from the intent or replaced by a query hit; many steps below only run when it is
	 * non-null.
	 */
	CircleBean cb;// 外部传入的
	
	/**
	 * The id asked for in the id-only path, used to match query hits; it stays 0 when a CircleBean
	 * was passed.
	 */
	int circleid1;
	int circleId;
	String circleName = "";
	int circleType;

	MyApp myApp;
	CircleMemberDB cmdb;
	TextView createrName;
	CircleDB circledb;
	ApplyMessageDetailDB applyMsgDB;

	Context context = this;
	CircleMember cm = null;
	/**
	 * Size of the fetched member list, set only when a creator is found in it.
	 */
	int usercount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_apply);
		myApp = ((MyApp) getApplication());
		myApp.applyaddesincircle.ehMap.put("Circle_Apply", this);
		myApp.getcirclemember.ehMap.put("Circle_Apply", this);
		myApp.querycircleinfor.ehMap.put("Circle_Apply", this);
		cmdb = new CircleMemberDB(context);
		circledb = new CircleDB(context);
		applyMsgDB = new ApplyMessageDetailDB(context);
		// There are two ways in. Either a full CircleBean is passed, or only a "circleid". In the
		// second case the circle is searched by its id, and the reply lands in
		// onqueryCircleInforResult and then handler case 6.
		cb = (CircleBean) getIntent().getSerializableExtra("circleBean");
		if (cb != null) {
			circleId = cb.getCircleid();
			circleName = cb.getCircleName ();
			circleType = cb.getCircletype ();
			Logger.log("circleId:"+circleId+" circleName:"+circleName+" circleType:"+circleType);
		} else {
			// A missing extra gives -1, and only a positive id triggers the query.
			circleid1 = getIntent().getIntExtra("circleid", -1);
			circleId = circleid1;
			try {
				if(circleid1>0){
					HashMap<Integer, String> where = new HashMap<Integer, String>();
					where.put(0, "" + circleid1);
					myApp.querycircleinfor.queryCircleInfor(0, 1, where);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		init();
	}

	private void init() {
		msg = (EditText) findViewById(R.id.circle_msg);
		createrName = (TextView) findViewById(R.id.circle_apply_creater);
		rel = (RelativeLayout) findViewById(R.id.circle_apply_relative_creater);
		msg.setHint("请输入验证消息");
		apply = (Button) findViewById(R.id.apply);
		tp = new TitlePanel(this);
		tp.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tp.right.setVisibility(View.GONE);
		tp.setTtile("圈子查看");
		cp = new CirclePanel(this);
		// When cb is still null here the panel stays unfilled until handler case 6 fills it.
		if (cb != null) {
			cp.setValue(getRes(cb.getCircletype()), cb.getCircleName(), ""
					+ cb.getCircleid(), "" + cb.getUsercount());
			cmdb.open();
			// The creator is shown at once if the local member table has it; otherwise the member
			// list is fetched and handler case 5 shows it.
			cm = cmdb.queryCircleCreater(cb.getCircleid(),1);
			cmdb.close();
			if (cm != null) {
				createrName.setText(cm.getName());
				
				cp.count.setText( cb.getUsercount() + "人");
				showRemark();
			} else {
				try {
					myApp.getcirclemember.getAllCircleMember(0, circleId, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only connection state 2 allows applying; every other value shows the no-network
				// toast.
				if (myApp.connNotificationState != 2) {
					UIToolKit.showToastShort(context,
							getString(R.string.no_net_contect));
					return;
				}
				applyDeal();
			}
		});

		rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the creator row does nothing until cm is known.
				if (cm != null) {
					Intent info = new Intent(context, Personal_Card.class);
					info.putExtra("data", cm);
					info.putExtra(Personal_Card.TARGET, "circlememberview");
					info.putExtra("type", "mask");
					info.putExtra("LXMultiCardPathName", "圈子");
					MultiCardUtils.goCard(context, info, cm.getName(),
							cm.getNumber(), cm.getUserumid());
				}

			}
		});
	}

	@Override
	public void onApplyAddedInCircleResult(int result, int circleid,
			CircleApply ca, int type, int applyUmid,
			String circename,String recommendname,int circletype,int recommendumid) {
		System.out.println("result:" + result + " circleid:" + circleid
				+ " type:" + type);
		// Only type 0 replies reach the handler, with the server result as arg1; these codes share
		// arg1 with the internal codes 5 and 6.
		if (type == 0) {
			Message msg = myhandle.obtainMessage();
			msg.arg1 = result;
			msg.sendToTarget();
		}

	}

	@Override
	protected void onPause() {
		// All three registrations are dropped while paused and restored in onResume.
		myApp.applyaddesincircle.ehMap.remove("Circle_Apply");
		myApp.getcirclemember.ehMap.remove("Circle_Apply");
		myApp.querycircleinfor.ehMap.remove("Circle_Apply");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		myApp.applyaddesincircle.ehMap.remove("Circle_Apply");
		myApp.getcirclemember.ehMap.remove("Circle_Apply");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		myApp.applyaddesincircle.ehMap.put("Circle_Apply", this);
		myApp.getcirclemember.ehMap.put("Circle_Apply", this);
		myApp.querycircleinfor.ehMap.put("Circle_Apply", this);
		super.onResume();
	}

	/**
	 * Types 1 to 4 get their own label; any other value keeps the default label.
	 */
	private String getRes(int index) {
		String resid = "团体";
		switch (index) {
		case 1:
			resid = "家人";
			break;
		case 2:
			resid = "同学";
			break;
		case 3:
			resid = "朋友";
			break;
		case 4:
			resid = "同事";
			break;
		default:
			break;
		}
		return resid;
	}

	@Override
	public void onGetAllCircleMember(int info, List<Object> mlist,
			int circleId, int version) {
		if (info == 0) {
			int size = mlist.size();
			// The first member with user type 1 is taken as creator; message 5 is sent even when
			// none matches.
			for (int i = 0; i < size; i++) {
				CircleMember cm = (CircleMember) (mlist.get(i));

				System.out.println("circle_board cm.getCircleId():"
						+ cm.getCircleId());
				System.out.println("cm.getContent():" + cm.getContent());
				System.out.println("cm.getUserumid():" + cm.getUserumid());
				System.out.println("cm.getUsertype():" + cm.getUsertype());
				if (cm.getUsertype() == 1 && cm != null) {
					this.cm = cm;
					this.usercount = size;
					break;
				}
			}
			Logger.log("this.cm:"+this.cm+" usercount:"+ usercount);
			Message msg = myhandle.obtainMessage();
			msg.arg1 = 5;
			msg.sendToTarget();
		}
	}

	private void applyDeal() {
		if (isRealUser()) {
			String applycontent = msg.getText().toString();
			// Rejected before any database or network work when StringToolKit.getWordCount exceeds
			// 60.
			if (StringToolKit.getWordCount(applycontent) > 60) {
				UIToolKit.showToastShort(context,  "申请内容仅限30个汉字");
				return;
			}
			
			circledb.open();
			// This local cb shadows the field and only answers whether the circle is already
			// stored locally.
			CircleBean cb = circledb.queryOneCircleByCircleId(circleId);
			circledb.close();

			cmdb.open();
			if (cb != null) {
				cmdb.IsExistMemberByUmid(DataManager.getInstance().mySelf()
						.UMId(), circleId);
			} else {
				// No local circle, so any member rows still kept for that id are removed.
				cmdb.deleteOneCircleData(circleId);
			}
			cmdb.close();

			if (cb != null) {// 已有此圈子
				// Per the inline comment, property 3 means the earlier request is still under
				// review and another request is allowed; any other property counts as already
				// joined.
				if(cb != null && cb.getCircleProperty() == 3)
					;//审核中的,继续申请.
				else{
					UIToolKit.showToastShort(context, "你已加入此圈子");
					finish();
					return;	
				}				
			}

			// A non-positive id, such as -1 from a missing extra, sends nothing and records
			// nothing.
			if (circleId > 0) {
				myApp.applyaddesincircle.ApplyAddedInCircle(0, circleId,
						applycontent, 0, 0);

				UMer myselfumer = DataManager.getInstance().mySelf();
				applyMsgDB.open();
				// The outgoing message is recorded right after sending, before the server's reply
				// arrives.
				applyMsgDB.insertData(System.currentTimeMillis(), msg.getText()
						.toString(), circleName,myselfumer.UMId(),myApp.myName,1, //我申请
						3,circleType,circleId,
						"0",0, "", 0,0,circleName,"");
				applyMsgDB.close();

			}

		}

	}

	/**
	 * Only result 0 passes; results 1 and 2 show their own toast, and any other value fails
	 * without a message.
	 */
	public boolean isRealUser() {
		int result = UIToolKit.isPersonalInforEnable();
		switch (result) {
			case 0:
				return true;
			case 1:
				UIToolKit.showToastShort(context, "当前号码未验证，不能申请加入圈子");
				return false;
			case 2:
				UIToolKit.showToastShort(context, "你未设置姓名，不能申请加入圈子");
				return false;
		}
		return false;
	}

	Handler myhandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on arg1, not on what.
			switch (msg.arg1) {
			case 0:
				Toast.makeText(Circle_Apply.this, "申请已发送", Toast.LENGTH_SHORT).show();
				if(cb!=null){
					circledb.open();
					// The circle is stored with property 3, the value applyDeal treats as still
					// under review, so the user can apply again later.
					circledb.insertOneData(cb.getCircleid(), cb.getCircleName(),
							cb.getCreateumid(), cb.getCreatedate(),
							cb.getCircletype(), cb.getUsercount(), 3, cb.getVersion(),
							cb.getUserType(), cb.getCircleIntroduce(), 0, cb.getOrgId(), 0);
					circledb.close();
				}
				finish();
				break;
			case 1:
				Toast.makeText(Circle_Apply.this, "申请发送失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(Circle_Apply.this, "umid不存在", Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				Toast.makeText(Circle_Apply.this, "圈子ID不存在",
						Toast.LENGTH_SHORT).show();
				break;
				// Handled the same way as case 0.
				case 4:
					Toast.makeText(Circle_Apply.this, "申请已发送", Toast.LENGTH_SHORT).show();
					if(cb!=null){
						circledb.open();
						circledb.insertOneData(cb.getCircleid(), cb.getCircleName(),
								cb.getCreateumid(), cb.getCreatedate(),
								cb.getCircletype(), cb.getUsercount(), 3, cb.getVersion(),
								cb.getUserType(), cb.getCircleIntroduce(), 0, cb.getOrgId(), 0);
						circledb.close();
					}
					finish();
					break;
			case 5:
				if (cm != null && cm.getContent() != null){
					// The creator name is the content up to the first ':', e.g. "name:rest" shows
					// "name".
					createrName.setText(cm.getContent().split(":")[0]);
					cp.count.setText(usercount+"人");
				}
				if (cb != null) {
					showRemark();
				}
				break;
				// Reached after the id query matched; fills the panel, then fetches members so
				// case 5 can show the creator and remark.
				case 6:
					if(cb!=null){
						initStrangerCircleInfor ();
						try {
							myApp.getcirclemember.getAllCircleMember(0, circleId, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	@Override
	public void onqueryCircleInforResult(int info, int searchType,
			List<Object> cb_list) {
		Logger.log("onqueryCircleInforResult  result:"+info+" searchType:"+searchType);
		if (info == 0 && searchType == 0 && cb_list != null) {
			// The hit with the requested id replaces the field cb.
			for (Object o : cb_list) {
				// Compared with circleid1 because that is the id the query was sent with.
				if (((CircleBean) o).getCircleid() == circleid1) {
					cb = (CircleBean) o;
					circleName = cb.getCircleName();
					circleType = cb.getCircletype();
					Message msg = myhandle.obtainMessage();
					msg.arg1 = 6;
					msg.sendToTarget();
					break;
				}
			}
		}
		
	}

	/**
	 * Dereferences cb, so callers must make sure it is non-null.
	 */
	private void showRemark(){
		String cinstr = cb.getCircleIntroduce ();
		if(StringToolKit.notBlank(cinstr)){
			cp.remark.setText(""+cinstr);
		}else{
			cp.remark.setText("圈子简介未设置");
		}
	}

	/**
	 * Refreshes only the panel's type, name, id and member count from cb.
	 */
	private void initStrangerCircleInfor(){
		Logger.log("initStrangerCircleInfor");
		if(cb!=null){
			cp.setValue(getRes(cb.getCircletype()), cb.getCircleName(),
				"" + cb.getCircleid(), "" + cb.getUsercount());
		}
	}
}
