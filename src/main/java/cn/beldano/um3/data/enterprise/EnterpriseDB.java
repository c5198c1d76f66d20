/*
 * Reaches the app's FinalDb through DBWorker and reads an enterprise's type, which is stored as
 * text in the remark field of its first row matching the orgId.
 */
package cn.beldano.um3.data.enterprise;

import android.content.Context;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlx.config.DBWorker;

import com.afinal.FinalDb;

import java.util.List;

public class EnterpriseDB {
	public static FinalDb getDB(Context ctx) {
		
		return DBWorker.getInstance().initAfinalDB(ctx);
		
	}
	
	/**
	 * 获取企业类型
	 */
	public static int getEnterpriseType(int orgid) {
		Logger.trace("EnterpriseDB getEnterpriseType orgid:" + orgid);
		
		// A missing row or a blank remark gives 0, a numeric remark gives its value ("3" gives 3),
		// and any unparsable text such as "abc" gives 1.
		int type = 0;
		List<EnterpriseSimpleBean> ents = MyApp.db.findAllByWhere(EnterpriseSimpleBean.class, "orgId==" + orgid);
		
		if (ents != null && ents.size() > 0) {
			EnterpriseSimpleBean esb = ents.get(0);
			
			Logger.trace("EnterpriseDB getOneEnterpriseType esb.toString():" + esb.toString());
			String typestr = esb.getRemark();
			if (!StringToolKit.isBlank(typestr))
				try {
					type = Integer.parseInt(typestr);
				} catch (NumberFormatException e) {	type =1;}
			
			
		}
		Logger.trace("EnterpriseDB getEnterpriseType type:" + type);
		
		return type;
	}

}
