/*
 * Search result list for circles or circle members. onCreate builds the query map from the intent
 * extras, registers under "Circle_Result" in myApp.querycircleinfor.ehMap, sends the query and
 * arms a 5-second timeout message. onqueryCircleInforResult cancels that timeout, fills circle
 * results with local data from CircleDB and posts either a success or a failure code to myhandle.
 * The handler hands the list to the adapter, or shows a toast and finishes. Tapping a row opens
 * the apply screen for a circle or the personal card for a member, depending on searchtype.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.beldano.um3.adapter.CircleLBSAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.protocol.circle.Protocol_QueryCircleInfor;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Circle_Result extends Activity implements Protocol_QueryCircleInfor.EventHandler {
    /**
     * Built in init over resultList; the handler later points its list at the reply list, and item
     * clicks read rows from it.
     */
    CircleLBSAdapter cla;
    ListView list;
    Context context = this;
    /**
     * Replaced with the reply's list in onqueryCircleInforResult, so the adapter's first list is
     * left empty.
     */
    List<Object> resultList = new ArrayList<Object>();
    /**
     * 0 means circle results, read as CircleBean; 1 means member results, read as CircleMember. It
     * starts from the "searchtype" extra, which defaults to 1, and is then overwritten by the
     * reply.
     */
    int searchtype = 0;
    /**
     * Static, so a value set before launch becomes the title of every later instance.
     */
    public static String title = "搜索结果";


    MyApp myApp;
    TitlePanel tp;

    Handler myhandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(Circle_Result.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    // An empty reply is treated as no match: the user sees a toast and the screen
                    // closes, instead of an empty list.
                    if (resultList.size() > 0) {
                        cla.list = resultList;
                        cla.notifyDataSetChanged();
                        //保存联系人到Unity库
                        if(searchtype == 1){
                        	UnityContactDAO unity = new UnityContactDAO(context);
                        	// Only member results are saved to the Unity contact store, passing 3
                        	// as the second argument.
                        	unity.insertMoreServerSource(resultList, 3);
                        }
                    } else {
                        Toast.makeText(Circle_Result.this, "没有查询到数据", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                case 3:
                    Toast.makeText(Circle_Result.this, "无法连接至服务器，请检查网络或重试", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_result);


        myApp = MyApp.myApp;
        Intent intent = getIntent();
        // A missing "tag" extra gives -1, which adds nothing to the map.
        int tag = intent.getIntExtra("tag", -1);
        searchtype = intent.getIntExtra("searchtype", 1);
        String value = intent.getStringExtra("value");
        HashMap<Integer, String> hmap = (HashMap<Integer, String>) intent.getSerializableExtra("hmap");

        Logger.O("key:" + tag + " value:" + value);


        // For tags 0 and 3 the typed value is added under the tag key; for other tags only the
        // criteria already in hmap are sent.
        if (tag == 0 || tag == 3) {
            hmap.put(tag, value);
        }

        myApp.querycircleinfor.ehMap.put("Circle_Result", this);
        init();
        try {
            // The second argument is the number of criteria; for example a map holding keys 0 and
            // 2 sends 2. An exception here is only logged, and the timeout below then closes the
            // screen.
            myApp.querycircleinfor.queryCircleInfor(searchtype, hmap.size(), hmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message msg = myhandle.obtainMessage();
        msg.what = 3;
        // Only the what code 3 is used; the obtained message object itself is not sent. If no
        // reply cancels it within 5 seconds, case 3 shows the connection toast and finishes.
        myhandle.sendEmptyMessageDelayed(msg.what, 5 * 1000);
    }

    private void init() {
        tp = new TitlePanel(this);
        tp.setTtile(title);
        tp.right.setVisibility(View.GONE);
        tp.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        cla = new CircleLBSAdapter(this, 3, resultList, searchtype);
        list = (ListView) findViewById(R.id.list);
        list.setCacheColorHint(0);
        list.setAdapter(cla);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (searchtype == 0) {
                    Intent it = new Intent(context, Circle_Apply.class);
                    // A cast by searchtype, so each row must hold the type matching the current
                    // searchtype.
                    CircleBean cb = (CircleBean) cla.list.get(position);
                    it.putExtra("circleBean", cb);
                    startActivity(it);
                } else if (searchtype == 1) {

                    CircleMember cm = (CircleMember) cla.list.get(position);

                    Intent intent = new Intent(context, Personal_Card.class);
                    intent.putExtra("data", cm);
                    intent.putExtra(Personal_Card.TARGET, "search");
                    intent.putExtra("LXMultiCardPathName", "搜索");
                    // The member's name, number and umid are passed separately along with the
                    // intent, which carries the member as "data".
                    MultiCardUtils.goCard(context, intent, cm.getName(), cm.getNumber(), cm.getUserumid());

                }


            }

        });

    }

    @Override
    public void onqueryCircleInforResult(int result, int searchType, List<Object> list) {
        // Cancels the 5-second timeout on any reply, success or failure.
        myhandle.removeMessages(3);
        Logger.O("onqueryCircleInforResult result:" + result + " serachtype1:" + searchType);
        if (result == 0) {
            Logger.O("onqueryCircleInforResult list.size:" + list.size());
            // Taken from the reply, so the handler's save step and later row clicks follow the
            // type the server returned.
            searchtype = searchType;
            resultList = list;

            if (searchtype == 0) {



                // For each circle result with a local copy, the user type and introduction are
                // taken from the local row, since the search reply is used with those values
                // replaced.
                CircleDB ciecledb = new CircleDB(context);
                ciecledb.open();
                for (int i = 0; i < resultList.size(); i++) {
                    CircleBean cb0 = (CircleBean) resultList.get(i);
                    if (cb0 != null) {
                        CircleBean cb1 = ciecledb.queryOneCircleByCircleId(cb0.getCircleid());
                        if (cb1 != null) {
                            cb0.setUserType(cb1.getUserType());
                            cb0.setCircleIntroduce(cb1.getCircleIntroduce());
                            resultList.set(i, cb0);
                        }
                    }
                }
                ciecledb.close();
            }

            Message msg = myhandle.obtainMessage();
            msg.what = 2;
            msg.sendToTarget();

        } else {
            // Any result other than 0 posts code 1, which shows a failure toast and finishes.
            Message msg = myhandle.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters so a late reply is no longer sent to this finished screen.
        myApp.querycircleinfor.ehMap.remove("Circle_Result");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
