/*
 * Synchronises an organisation's department tree and staff directory with the server. update sends
 * operation 14, carrying the login type, a key pair, the organisation id, a department number and
 * the stored lastdate. parse decodes replies whose operation byte is 14 into GroupInfoBean lists,
 * or 15 into StaffInfoBean lists. When the error byte is 0 and at least one record arrived, it
 * passes the whole batch to every listener in event. getLastDate and setLastDate hold the date
 * that update sends; parse only forwards the server's lastdate to listeners and stores nothing
 * itself.
 */
package cn.beldano.um3.protocol.enterprise;

import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.protocol.I_umProtocol;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlx.utils.Len;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Protocol_GetOrgUpdate implements I_umProtocol{
	
	public static final String TAG="Protocol_GetOrgUpdate";
	
	/**
	 * Listeners are keyed by string, so a second listener under the same key replaces the first.
	 * They are called only after a whole batch has decoded without an exception.
	 */
	public   HashMap<String, OrgUpdateListener> event = new HashMap<String, OrgUpdateListener>(2);
	
	public interface OrgUpdateListener {
		/**
		 * groups and staffs hold the decoded batch. The single bean argument is always the first
		 * element of that same list.
		 */
		void onGroupUpdate(int errorcode, int devicetype, GroupInfoBean mGroupInfo, int org_version, int curr_gp_num, double lastdate, List<GroupInfoBean> groups);
		void onStaffUpdate(int errorcode, int devicetype, int orgid, int org_index_somethink, StaffInfoBean mStaff, int curr_s_num, double lastdate, List<StaffInfoBean> staffs);
	}
	

	@Override
	public byte type() {
		return Defines.Enterprise;
	}
	
	/**
	 * Millisecond timestamp that update checks before sending. 0 means no time has been recorded.
	 */
	private long lastUpdateTime = 0L;

	public final byte NoType = 1;
	
	@Override
	public boolean parse(byte[] msg, int length) {
		// Any first byte other than Defines.Enterprise is rejected. Every other path returns false
		// as well, including a batch that was fully handled.
		if(msg[0] != type()) return false;
		
		try{
			ByteBuffer buff = ByteBuffer.wrap(msg, 0, length);buff.order(ByteOrder.LITTLE_ENDIAN);
			/*协议码*/         								buff.get();
			/*操作人id*/       								buff.getInt();
			/*操作码*/         								int pid = buff.get();
			
			/*错误码*/         								int result = buff.get();	
			/*公司id*/										int orgid = buff.getInt();
			/*version*/                                     int org_version = buff.getInt();
			/* lastdate */                                  double lastdate = buff.getDouble();
			/*ex data lengt*/                               int org_exdata_size = buff.getInt();
			
			/* ex data*/                                    if(org_exdata_size > 0){
				                                                 // The size check guards the allocation. The
				                                                 // extension bytes are read only to advance the
				                                                 // position, and their text is discarded.
				                                                 if(org_exdata_size > buff.remaining()) throw new BufferUnderflowException();
				                                                 byte[] org_exdata = new byte[org_exdata_size];buff.get(org_exdata);
				                                                 new String(org_exdata);
			                                                 }
			
			/* 数据库个数*/									int allCount = buff.getInt();//所有数据个数
			/* 数据个数*/										int curr_num = buff.get();//当前数据个数
			
			Logger.e(TAG, "Protocol_GetOrgUpdate parse allCount="+allCount+",count="+curr_num);
			
			// A non-zero error byte skips decoding entirely and notifies no one.
			if(result == 0){
				
				
				List<GroupInfoBean> groups = null;
				
				List<StaffInfoBean> staffs = null;
				
				// Only operation codes 14 and 15 get a list. Any other code with a positive count
				// runs the loop through a switch with no matching case, reads nothing and notifies
				// no one.
				if(curr_num > 0){
					
					if(pid == 14){
						groups = new ArrayList<GroupInfoBean>();
					}else if(pid == 15){
						staffs = new ArrayList<StaffInfoBean>();
					}
					
				}

				// Records are laid out back to back, so every field must be read in order. A wrong
				// length shifts all later records, and the resulting exception, caught at the end,
				// drops the whole batch before any listener runs.
				for(int i = 0; i < curr_num; i++){
					switch (pid) {
					//更新公司
					case 14:{
										
						/*parent id*/                          String parent_no = "";
							                                      // The parent and department number lengths are read
							                                      // as signed bytes, while the name length goes
							                                      // through Common.unsignedToBytes. A raw byte of 128
							                                      // or more is negative here and leaves the string
							                                      // empty.
							                                      int parent_noSize = buff.get();
							                                      if(parent_noSize > 0){
								                                       byte[] parent_no0 = new byte[parent_noSize];buff.get(parent_no0);
																	   parent_no = new String(parent_no0);
								                                      }
							 /*org no*/                            String org_no = "";
							                                      int org_noSize = buff.get();
							                                      if(org_noSize > 0){
								                                      byte[] org_no0 = new byte[org_noSize];buff.get(org_no0);
								                                      org_no = new String(org_no0);
								                                      }
							 /*org name*/                         String org_name = "";                                         
							                                      int org_nameSize = Common.unsignedToBytes(buff.get());
							                                      if(org_nameSize > 0){
								                                      byte[] org_name1 = new byte[org_nameSize];buff.get(org_name1);
								                                      org_name = new String(org_name1);
								                                      }
							 /*user_totalNum*/                      int user_totalNum = buff.getInt();
							 /*Etype*/                              int   Etype = buff.get(); 
							 /*exdata*/                             String exdata = "";                                         
							                                        int exdataSize = buff.getInt();
							                                        if(exdataSize > 0){
								                                            if(exdataSize > buff.remaining()) throw new BufferUnderflowException();
								                                            byte[] exdata1 = new byte[exdataSize];buff.get(exdata1);
								                                            exdata = new String(exdata1);
								                                            // For a JSON object the remark keeps only the order
								                                            // value, so {"order":3} yields "3". Each key is read
								                                            // only when has finds it, and deptcount is read and
								                                            // discarded. Text that does not start with a brace
								                                            // is kept whole as the remark.
								                                            if(exdata.startsWith("{")){
								                                            	JSONObject funcJsonObject = new JSONObject(exdata);
								                                            if(funcJsonObject !=null){
								                                            	if(funcJsonObject.has("order")){
								                                                exdata = String.valueOf(funcJsonObject.getInt("order"));
								                                            	}
								                                            	if(funcJsonObject.has("deptcount")){
								                                            		funcJsonObject.getInt("deptcount");
								                                            	}
								                                            }
								                                            }
								                                            
								                                            }
							                                   
							                                   // The authority type is fixed at 0, and the edit
							                                   // type comes straight from the record's Etype byte.
							                                   GroupInfoBean gi = new GroupInfoBean();
							                                   gi.setEnterpriseId(orgid);
					                                           gi.setAuthoritytype(0);
					                                           gi.setMemberCount(user_totalNum);
					                                           gi.setName(org_name);
					                                           gi.setNo(org_no);
					                                           gi.setParentNode(parent_no);
					                                           gi.setRemark(exdata);
					                                           gi.setEditType(Etype);
					                             
					                                groups.add(gi);
				                                    break;
					}
					
					case 15:{
						/* umid */   int  umid = buff.getInt();
						/* depar_no*/ String deparno = ""; 
							             // Each of the six string fields in a staff record has a
							             // one-byte length, passed through Common.unsignedToBytes
							             // before the array is allocated.
							             int deparSize = Common.unsignedToBytes(buff.get());
						                 if(deparSize > 0){
						                    byte[] depar = new byte[deparSize];buff.get(depar);
						                    deparno = new String(depar);
						                    }
						/* userid*/                         String userid = "";
							                              int userSize = Common.unsignedToBytes(buff.get());
							                              if(userSize > 0){
								                              byte[] user = new byte[userSize];buff.get(user);
								                              userid = new String(user);
								                              }
						 /* user_name*/                     String user_name = "";
							                              int user_nameSize =  Common.unsignedToBytes(buff.get());
							                              if(user_nameSize > 0){
							                              byte[] user_name1 = new byte[user_nameSize];buff.get(user_name1);
							                              user_name = new String(user_name1);
							                               }
						 /* phone_no*/                       String phone_no = "";                    
							                              int phoneSize = Common.unsignedToBytes(buff.get());
							                              if(phoneSize > 0){
							                              byte[] phone = new byte[phoneSize];buff.get(phone);
							                              phone_no = new String(phone);
							                              } 
						 /* tel */                          String tel = "";
							                              int telSize = Common.unsignedToBytes(buff.get());
							                              if(telSize > 0){
							                                  byte[] tel_temp = new byte[telSize];buff.get(tel_temp);
							                                  tel = new String(tel_temp);
							                              } 
						 /* job */                          String job = "";
							                              int jobSize = Common.unsignedToBytes(buff.get());
							                              if(jobSize > 0){
							                                  byte[] job_temp = new byte[jobSize];buff.get(job_temp);
							                                  job = new String(job_temp);
							                               } 
						 /* type */                               int type = buff.get();
						 /* EType */                              int EType = buff.get();
						 /* ex_String diff*/                      
				                                            String address = "";
				                                            String email = "";
				                                            String scompany = "";
				                                            int phonevisible = 0;
				                                            String lable = "";
							                             // Unlike the strings above, the extension length is
							                             // a four-byte int, and it is checked against the
							                             // remaining bytes before allocation.
							                             int exdataSize = buff.getInt();
							                             byte[] exdata = null;
							                             String ex_Str ="";
							                             if(exdataSize > 0){
							                             	 if(exdataSize > buff.remaining()) throw new BufferUnderflowException();
							                             	 exdata = new byte[exdataSize];buff.get(exdata);
							                            	 ex_Str =  new String(exdata);
							                             	 if(ex_Str.length() > 0){
							                             		 // address, email, order and company are read with
							                             		 // getString, so if any one is missing the
							                             		 // JSONException reaches the outer catch and the
							                             		 // whole batch is dropped. phonevisible and label
							                             		 // have their own catch and fall back to 0 and an
							                             		 // empty string.
							                             		 if(ex_Str.startsWith("{")){
							                             			 JSONObject exjson = new JSONObject(ex_Str);
							                             			 address = exjson.getString("address");
							                             			 email = exjson.getString("email");
							                             			 // The remark becomes the order value in place of the
							                             			 // raw JSON text.
							                             			 ex_Str = exjson.getString("order");
							                             			 scompany = exjson.getString("company");
							                             			 try{
							                             			 phonevisible = exjson.getInt("phonevisible");
							                             			 lable = exjson.getJSONArray("label").toString();
							                             			 }catch(JSONException e){e.printStackTrace();}
							                             		 }
							                             		 
							                             	 }
							                             }
				                                            				                         
				                                            

						
                                                StaffInfoBean  staff = new StaffInfoBean();
                                                    staff.setEnterpriseId(orgid);
                                                    staff.setAuthoritytype(0);
	                                                staff.setGroupNo(deparno);
	                                                staff.setJob(job);
	                                                staff.setStaffNo(userid);
	                                                staff.setTel(tel);
	                                                staff.setName(user_name);
	                                                staff.setPhone(phone_no);
	                                                staff.setEmail(email);
	                                                staff.setAddress(address);
	                                                staff.setScompany(scompany);
	                                                try{
	                                                staff.setPhonevisible(phonevisible);
	                                                staff.setLable(lable);
	                                                }catch(Exception e){e.printStackTrace();}
	                                                staff.setRemark(ex_Str);
	                                                staff.setType(type);
	                                                staff.setUmid(umid);
	                                                staff.setEditType(EType);
	                                                // Edit type 2 marks the record as deleted: EType 2
	                                                // gives a delete tag of 1, and any other value gives
	                                                // 0.
	                                                staff.setDeleteTag(EType == 2?1:0);
	                                                                                           			                                 
	                                                staffs.add(staff);
						break;                                           
					}
					}
				}
				
				
				if(curr_num > 0){
					
					if(pid == 14){
						for(OrgUpdateListener l : event.values()){
							// devicetype is always passed as -2, and the first decoded bean goes
							// alongside the full list.
							l.onGroupUpdate(result, -2, groups.get(0), org_version, curr_num,lastdate,groups);
						}
						
					}else if(pid == 15){
						for(OrgUpdateListener l : event.values()){
							// The staff callback receives org_version in its org_index_somethink
							// parameter.
							l.onStaffUpdate(result, -2, orgid, org_version, staffs.get(0) , curr_num,lastdate,staffs);
						}
					}
				}		
			}
		}catch(Exception e){e.printStackTrace();}
		return false;
	}

	
	/**
	u_int8_type   协议类型 
	u_int32_type  UMID 
	u_int8_type	   操作码
	u_int32_type 	业务大数据包的总长度   
	
	  u_int8_type	LOGIN方式，	USR_LOGIN_TYPE 用号码登录
	  u_int8_type	操作方UM号码长度 
	  u_int8_type[um_len]操作方UM号码 
	  
	  u_int8_type	用号登录的密码长度 
	  u_int8_type[codelen]	用户登录密码 
	  u_int32_type	组织id 
	  u_int8_type	法要更新的组织编号长度 
	  u_int8_type[grp_len]	法要更新的组织编号 
	  强地址簿版本, double 	本地地址簿记录状态中的lastdate 
	  
	  u_int32_type  扩充字段length 
	  u_int8_type [EXDATA_LEN] 扩充字段
	 **/
	public void update(int type_user, String Gno_Dw, String myKey, String lastkey){
		// Delegates with an empty extension string, so ex_len is 0 and no extension bytes follow
		// the length field.
		update(type_user,Gno_Dw,myKey,lastkey,"");
	}
	
	public void update(int type_user, String Gno_Dw, String myKey, String lastkey,String exString){
		
		// An empty key falls back to the logged-in user's own key. A null key throws
		// NullPointerException here, outside the try, before anything is sent.
		if(myKey.equals("")){
			myKey = DataManager.getInstance().mySelf().key();
		}
		
		boolean isNeedUpdate = false;
		// Sending goes ahead when lastUpdateTime is 0, or when more than 10,000 ms have passed
		// since it. Only the elapsed-time branch records the current time.
		if(0 == lastUpdateTime){
			isNeedUpdate = true;
		}else{
			long currntTime = System.currentTimeMillis();
			if(currntTime - lastUpdateTime > 10000){
				isNeedUpdate = true;
				lastUpdateTime = currntTime;
			}
		}
		
		if(isNeedUpdate){
		try {
			
			int umid = DataManager.getInstance().mySelf().UMId();
			int orgid = ProjectPlanDataUtils.getOrgId();
			
			// These lengths are byte counts from getBytes in the platform charset, matching the
			// bytes written below rather than character counts. Three of them are written as a
			// single byte, so only their low 8 bits reach the wire.
			int g0 = Gno_Dw.getBytes().length;
			int um_len = myKey.getBytes().length;
			int codelen = lastkey.getBytes().length;
			int ex_len = exString.getBytes().length;
			
			Len l = new Len();
			    // allsize is the body length after the 10-byte header. The arguments here total 20
			    // plus the four variable lengths: 20 when every string is empty, or 25 for a
			    // 5-byte key.
			    l.add(1,1,um_len);

			    l.add(1,codelen);
			    l.add(4);
			    l.add(1,g0);
			    l.add(8,4,ex_len);
			int allsize = l.getSum();
			l = new Len();
			    // This second sum covers header and body for the allocation, so it is 10 more than
			    // allsize: 30 with every string empty.
			    l.add(
			    		1,//协议类型
			    		4,//UMID
			    		1,//操作码
			    		4//业务大数据包的总长度   
				);
			    
			    //处理包
			    
			    l.add(
			    		1,//登陆方式
			    		1,//操作code
			    		  //{
			    		um_len,//用号码--偷懒，用登陆名字节来代替了
			    		  //}
			    		1,//密码长度
			    		  //{
			    		codelen,//密码
			    		  //}
			    		4,//组织id
			    		1,//法要更新的组织编号长度
			    		  //{
			    		g0,//Gno_Dw
			    		  //}
			    		8,//强地址版本
			    		4,// 扩充字段length 
			    		ex_len
				);
			//数据发送
			ByteBuffer buff = ByteBuffer.allocate(l.getSum());buff.order(ByteOrder.LITTLE_ENDIAN);
			/*协议码 1byte*/			buff.put(type());
			/*用户号码 4byte*/			buff.putInt(umid);
			/*操作码 1byte*/            buff.put((byte)14);
			/*协议第一次编号全长*/          buff.putInt(allsize);
			/*登陆方式 1byte*/          buff.put((byte) type_user);
			/*用号码长度 1byte*/         buff.put((byte)um_len);
			/*用号码 , 字符串 */          if(um_len > 0) buff.put(myKey.getBytes());
			/*密码长度 1byte*/           buff.put((byte)codelen);
			/* 密码 , 字符串 */			if(codelen > 0) buff.put(lastkey.getBytes());
			/*组织id */                 buff.putInt(orgid);
			/*组织编号长度 1byte*/        buff.put((byte)g0);
			/*组织编号 , 字符串 */         if(g0 > 0) buff.put(Gno_Dw.getBytes());
			/*版本*/       				buff.putDouble(getLastDate());
			/*扩充字段长度*/             buff.putInt(ex_len);
			/*扩充字段*/                if(ex_len >0)   buff.put(exString.getBytes());
			
			// flip sets the limit to the number of bytes written, which matches the allocation
			// when the sizes above agree with the writes.
			buff.flip();
			Core.getInstance().Tcp().sendData(buff.array(), 0, buff.limit(),2);	
			
		} catch (Exception e) {
			// Any failure while building or sending is only printed, and the caller gets no
			// signal.
			e.printStackTrace();
		}
	}
	}
	
	public static double getLastDate(){
		// The value is stored under this class's key with index 0. Subtracting zero leaves it
		// unchanged, so the stored double is returned as it is.
		double dou = ProjectPlanDataUtils.getLastDate("Protocol_GetOrgUpdate",0);
		double zero = 0.0;
		if(dou - zero == 0){
			return zero;
		}else{
			return (dou-zero);
		}
	}
	
	public static void setLastDate(double date){
		double lastdate = getLastDate();
		// The stored date only advances: a smaller date is ignored, while 0 always overwrites it
		// and resets it.
		if(lastdate < date || date == 0){
			ProjectPlanDataUtils.setLastDate("Protocol_GetOrgUpdate",0, date);
		}
	}

}
