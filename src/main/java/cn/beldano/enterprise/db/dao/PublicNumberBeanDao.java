/*
 * Adjusts the unread counter of the first PublicNumberBean row matching an org id and a public
 * number id. One method adds one and the other resets it to zero; each does nothing when no row
 * matches.
 */
package cn.beldano.enterprise.db.dao;

import cn.beldano.enterprise.db.bean.PublicNumberBean;
import cn.beldano.um3.data.MyApp;

import java.util.List;

/**
 * 之话公众号
 */
public class PublicNumberBeanDao {


    /***
     * 更新网上消息数量
     */
    public static void updateunreadById(int orgid, String publicnumberid) {
        List<PublicNumberBean> l =  MyApp.db.findAllByWhere(PublicNumberBean.class,"orgid="+orgid+" and publicnumberid= '"+escapeSql(publicnumberid)+"'");
        if(l!=null&&l.size()>0){
            PublicNumberBean p =l.get(0);
            p.setUnread(p.getUnread()+1);
            MyApp.db.update(p);
        }
    }
    public static void updateClearunreadById(int orgid, String publicnumberid) {
        List<PublicNumberBean> l =  MyApp.db.findAllByWhere(PublicNumberBean.class,"orgid="+orgid+" and publicnumberid= '"+escapeSql(publicnumberid)+"'");
        if(l!=null&&l.size()>0){
            PublicNumberBean p =l.get(0);
            p.setUnread(0);
            MyApp.db.update(p);
        }
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote, so a'b becomes a''b and stays inside the quoted SQL literal.
        // null stays null and then appears in the clause as the text null.
        return value == null ? null : value.replace("'", "''");
    }

}
