/*
 * Builds and starts the intent for the LXMultiCard screen, putting card type, name, umid and phone
 * as extras under fixed keys. The short overloads take those values from the signed-in user
 * through UserUtils. The full overload takes another contact and, for message cards with no
 * target, also picks the target that LXMultiCardPersonalCard receives.
 */
package cn.beldano.umlx.utils;

import android.content.Context;
import android.content.Intent;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.ui.LXMultiCardPersonalCard;
import cn.beldano.umlxe.R;

public class MultiCardUtils
{

    /**
     * The caller's intent is reused, so any extras already on it stay, and setClass replaces
     * whatever component it named.
     */
    public static void go(Context context, Intent intent, cn.beldano.umlx.ui.LXMultiCard.MultiCardType flag)
    {
        String name = UserUtils.getMyName();
        String phone = UserUtils.getMyPhone();
        int umid = UserUtils.getMyUmid();

        intent.setClass(context, LXMultiCard.class);
        intent.putExtra("LXMultiCardType", flag);
        intent.putExtra("LXMultiCardName", name);
        intent.putExtra("LXMultiCardUMID", umid);
        intent.putExtra("LXMultiCardPhone", phone);

        context.startActivity(intent);

    }
    public static void go(Context context, Intent intent, cn.beldano.umlx.ui.LXMultiCard.MultiCardType flag,String name,String number,int umid,String target,boolean isCrmPerson)
    {
        Logger.i("ju",name + " number:" + number + " umid:" + umid + " target:" + target);
        // A target is chosen only for Msg cards with no target given; a caller-supplied target or
        // any other card type passes through unchanged.
        if (flag == LXMultiCard.MultiCardType.Msg
                && (target == null || target.length() == 0)
                )
        {
            // This is the default target; umid 800 and then the signed-in user's own umid override
            // it, in that order.
            target = "messsagedetailphoto";
            if (umid == 800)
            {
                target = "umservice";
            }
            else
            {
                if (DataManager.getInstance().mySelf().UMId()==umid)
                {
                    target = "othersactivity";//自己
                }
                else
                {
                    // A contact whose name and number both equal the umid text, e.g. name "5021",
                    // number "5021", umid 5021, is shown as the localized unknown-contact string,
                    // both in the "name" extra and in LXMultiCardName below; nothing changes while
                    // the application instance is unset.
                    if(name!= null && number!=null && name.equals(number) && number.equals(umid+""))
                    {
                        if(MyApp.myApp != null)
                        {
                            name = MyApp.myApp.getString(R.string.unknown_contact);
                            intent.putExtra("name", name);
                        }
                    }
                }
            }
        }

        intent.setClass(context, LXMultiCard.class);
        intent.putExtra("LXMultiCardType", flag);
        intent.putExtra("LXMultiCardName", name);
        intent.putExtra("LXMultiCardUMID", umid);
        intent.putExtra("LXMultiCardPhone", number);
        intent.putExtra("LXMultiCard_CRM_PERSON", isCrmPerson);

        // TARGET is only put when StringToolKit.notBlank accepts the target.
        if (StringToolKit.notBlank(target)){
            intent.putExtra(LXMultiCardPersonalCard.TARGET, target);
        }

        // setFlags replaces any flags the caller set; CLEAR_TOP closes activities above an
        // existing LXMultiCard in the task, so that screen is reused rather than stacked again.
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    public static void goCard(Context context,Intent intent,String name,String phone,int umid,String target)
    {
        LXMultiCard.MultiCardType flag = LXMultiCard.MultiCardType.Card;
        go(context, intent, flag, name, phone, umid, target,false);
    }
    /**
     * Passes an empty target, and since the type is Card, the Msg target selection in go never
     * runs.
     */
    public static void goCard(Context context,Intent intent,String name,String phone,int umid)
    {
        goCard(context, intent, name, phone, umid, "");
    }


    /**
     * Puts the same extras as the intent-taking overload, but on a fresh intent, with no CLEAR_TOP
     * flag and no CRM extra.
     */
    public static void go(Context context, cn.beldano.umlx.ui.LXMultiCard.MultiCardType flag)
    {
        String name = UserUtils.getMyName();
        String phone = UserUtils.getMyPhone();
        int umid = UserUtils.getMyUmid();
        Intent mulitCard = new Intent(context, LXMultiCard.class);
        mulitCard.putExtra("LXMultiCardType", flag);
        mulitCard.putExtra("LXMultiCardName", name);
        mulitCard.putExtra("LXMultiCardUMID", umid);
        mulitCard.putExtra("LXMultiCardPhone", phone);
        context.startActivity(mulitCard);

    }


}
