/*
 * Pages through the debug log entries held in DebugLogStore. Each page is shown as one block of
 * text with each entry's content and time, plus a current/total counter. The store is opened only
 * around each read or clear and closed right after, so no connection stays open between clicks.
 * totalPages is read once in onCreate and changes afterwards only when the log is cleared.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.um3.data.DebugLogStore;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;

/*
 * 工程模式下的日志
 */
public class DebugActivity extends Activity implements View.OnClickListener{

    private TextView debugText;
    private TextView pageText;
    private Button clearButton;
    private Button frontButton;
    private Button backButton;
        
    private DebugLogStore logStore;
    

    /**
     * Pages are counted from 1, and the buttons keep currentPage between 1 and totalPages.
     */
    private int totalPages = 1;
    private int currentPage = 1;
    private MyApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApp)getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.debug);    
        
        this.debugText=(TextView)findViewById(R.id.debug_textview);
        this.pageText=(TextView)findViewById(R.id.page_textview);
        this.clearButton=(Button)findViewById(R.id.clear_button_debug);
        clearButton.setFocusable(true);
        clearButton.setFocusableInTouchMode(true);
        clearButton.requestFocus();
        this.frontButton=(Button)findViewById(R.id.front_button_debug);
        this.backButton=(Button)findViewById(R.id.back_button_debug);
        
        this.clearButton.setOnClickListener(this);
        this.frontButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        
        this.logStore=new DebugLogStore(this);
        this.logStore.open();
        // The page count is read once here, so entries logged while the screen is open do not add
        // pages.
        this.totalPages=this.logStore.getPageCount();
        logStore.close();
        this.refreshPage();
    }

    @Override
    public void onClick(View buttonView) {
        switch(buttonView.getId()){
        
        case R.id.clear_button_debug:
            this.logStore.open();
            this.logStore.clear();
            this.logStore.close();
            // After a clear the screen shows page 1 of 1.
            this.currentPage=1;
            this.totalPages=1;
            refreshPage();
            break;
            
        case R.id.front_button_debug:
            // At the first or last page the click only redraws the same page.
            if(this.currentPage>1){
                this.currentPage--;
            }
            this.refreshPage();
            break;
            
        case R.id.back_button_debug:
            if(this.currentPage<this.totalPages){
                this.currentPage++;
            }
            this.refreshPage();
            break;
        }
        
    }
    
    private void refreshPage(){
        this.logStore.open();
        Cursor cursor=logStore.queryPage(currentPage);
        this.pageText.setText(currentPage+"/"+totalPages);
        // Shows only the day of the month with the time; the timestamp column holds milliseconds.
        SimpleDateFormat sdf=new SimpleDateFormat("dd HH:mm:ss");
        cursor.moveToFirst();
        StringBuffer sb=new StringBuffer();
        // Each entry is written as its content, then " time:" and the formatted time plus a space.
        // Entries run together without line breaks.
        for(int i=0;i<cursor.getCount();i++){
            sb.append(cursor.getString(cursor.getColumnIndex("content")));
            sb.append(" time:");
            sb.append(sdf.format(cursor.getLong(cursor.getColumnIndex("timestamp")))+" ");
            cursor.moveToNext();
        }
        this.debugText.setText(sb);
        cursor.close();
        logStore.close();
    }
    
    @Override
    protected void onPause() {

        super.onPause();
        com.mobclick.android.MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        // Records this screen as the app's current activity.
        MyApp.currentActivity= this;
        super.onResume();
        com.mobclick.android.MobclickAgent.onResume(this);
    }



}
