/*
 * Text message whose type, sender, content and flag are read from the first four entries of the
 * extras list.
 */
package com.beldano.um.api;

import com.beldano.um.utils.UmLog;

import java.util.ArrayList;

public class UmSystemMsg extends UmTextMsg {

    private String systemSender = "";
    private String systemContent = "";
    private boolean systemFlag = false;

    public UmSystemMsg(UmContact contact, String content, long messageId,
                       int type, ArrayList<String> list){
        super(contact, content, messageId);
        // The four fields are parsed and then removed from the caller's own list, which becomes
        // the extras. For example, [7, s, c, TRUE, x] gives type 7, flag true and extras [x]. A
        // non-numeric first entry throws; a shorter list only logs and keeps the defaults.
        if(list.size() >= 4){
            super.setType(Integer.parseInt(list.get(0)));
            systemSender = list.get(1);
            systemContent = list.get(2);
            systemFlag = Boolean.parseBoolean(list.get(3));
            for(int i=0;i<4;i++){
                list.remove(0);
            }
            super.setExtras(list);
        }else{
            UmLog.i("System message is not complete.");
        }
    }

    public UmSystemMsg(){

    }

}
