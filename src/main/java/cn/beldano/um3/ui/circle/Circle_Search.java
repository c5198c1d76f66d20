/*
 * Runs the search screen for people or circles. A radio group switches between person search
 * (searchType 1, with a visible three-row filter list) and circle search (searchType 0, list
 * hidden). The filter rows for region, profession and sex keep their current choice in
 * MenuAdapter.value. The dialogs write those choices back through finishListener or
 * showSexSelectDialog. When the search button is pressed, a person search turns the non-default
 * rows into hmap entries, with the profession name mapped to its numeric id through
 * profressionmap. The screen then starts Circle_Result with the keyword, tag, search type and that
 * map.
 */
package cn.beldano.um3.ui.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.AddressDialog;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.JobDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Circle_Search extends Activity {

	
	RadioGroup fragment;
	ListView list;
	EditText key;
	Button search;
	TitlePanel tp;
	MenuAdapter menuAdapter;
	Context context=this;
	/**
	 * Condition code mapped to value; filled only when a person search is run and emptied again
	 * once Circle_Result has been started.
	 */
	HashMap<Integer, String> hmap=new HashMap<Integer, String>();
	Map<String, Integer> profressionmap=new HashMap<String, Integer>();
	/**
	 * 1 means person search and 0 means circle search; it starts at 1 to match the person hint set
	 * in init.
	 */
	int searchType=1;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.circle_search);
		init();
		initProfressionData();
		// Keeps the keyboard closed when the screen opens, even though the keyword field is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void onBackPressed() {
		// Hides the keyboard for the focused window before leaving, so it is not left open over
		// the previous screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onBackPressed();
	}
	private void init(){
		tp=new TitlePanel(Circle_Search.this);
		tp.setTtile("搜索");
		tp.right.setVisibility(View.GONE);
		tp.left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		key=(EditText) findViewById(R.id.circle_key);
        key.setHint("姓名/UM号码");
        key.setHintTextColor(Color.GRAY);
		search=(Button) findViewById(R.id.circle_search);
		search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String value=key.getText().toString();
				if("".equals(value)){
					Toast.makeText(Circle_Search.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
				}else{
					// Circle searches send tag 0 and an empty map; person searches keep tag 3 and
					// collect filters first. For example, searching circles for "abc" sends tag 0,
					// value "abc" and searchtype 0.
					int tag=3;
					if(searchType==0){
						tag=0;
					}else if(searchType==1){
						// 拿到所有的搜索条件的内容id
						getAllSearchConditionContent();
					}
					Intent i=new Intent(context,Circle_Result.class);
					i.putExtra("tag", tag);
					i.putExtra("value", value);
					i.putExtra("searchtype", searchType);
					i.putExtra("hmap", hmap);
					startActivity(i);
					// The map is rebuilt from the filter rows on every person search, so it is
					// emptied here so that these filters do not add to the next search.
					hmap.clear();
				}
				
			}
		});
		fragment=(RadioGroup) findViewById(R.id.fragment_panel);
		fragment.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Changing the tab swaps the hint and searchType together and shows the filter
				// list only for person search.
				if(checkedId==R.id.fragment_1){;
					key.setHint("姓名/UM号码");
					searchType=1;
					list.setVisibility(View.VISIBLE);
				}
				else if(checkedId==R.id.fragment_2){;
					key.setHint("圈子名称/圈子ID");
					searchType=0;
					list.setVisibility(View.GONE);
				}
			}
		});
		menuAdapter=new MenuAdapter(context);
		list=(ListView) findViewById(R.id.circle_type);
		list.setCacheColorHint(0);
		list.setFooterDividersEnabled(false);
		list.setAdapter(menuAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row position is also the key handed to each dialog, so finishListener writes
				// the result back into value[position]: 0 region, 1 profession, 2 sex.
				switch (position) {
				case 0:
					AddressDialog addressDialog = new AddressDialog(context,finishListener,position);
					addressDialog.setAll();
					addressDialog.show();
					break;
				case 1:
					JobDialog jobDialog = new JobDialog(context,finishListener,position);
					List<String> data = StringToolKit.getListFromArgs(PersonalInfor.pArgs);
					// The "不限" choice is put first so the user can clear the profession filter
					// again.
					data.add(0, "不限"); 
					jobDialog.setData("请选择职业",data);
					jobDialog.show();
					break;
				case 2:
					// Turns the stored sex code into the dialog's radio index: "0" gives 1, "1"
					// gives 2, and anything else (the "不限" default) gives 0.
					int key = 0;
					if(menuAdapter.value[2].equals("0")){
						key = 1;
					}else if(menuAdapter.value[2].equals("1")){
						key = 2;
					}
					showSexSelectDialog(key);
					break;
				}
			}
		});
	}
	
	/**
	 * Receives the row index given when the dialog was built and stores the chosen text in that
	 * row, then redraws the list.
	 */
	InputDialog.OnFinishListener finishListener = new InputDialog.OnFinishListener(){
		@Override
		public void Finish(int key,String value,long bid) {
			menuAdapter.value[key]=value;
			menuAdapter.notifyDataSetChanged();
		}
	};
	
	public void putData(int code,String s){
		Logger.i("K:V|"+code+":"+s); 
		// "不限" means no restriction, so it is never added as a condition.
		if(!"不限".equals(s)){
			hmap.put(code, s); 
		}
		
	}
	
	public void showSexSelectDialog(int key){
		new AlertDialog.Builder(this).setTitle("选择性别").setSingleChoiceItems(new String[]{"不限","男","女"} , key, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Turns the chosen index back into the stored code: 0 gives "不限", 1 gives "0", 2
				// gives "1". The adapter shows the matching label for that code.
				switch (which) {
				case 0:
					menuAdapter.value[2] = "不限";
					break;
				case 1:
					menuAdapter.value[2] = "0";
					break;
				case 2:
					menuAdapter.value[2] = "1";
					break;
				}
				menuAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		}).show();
	}
	
	
	
	/**
	 * Fixed three-row list of filter titles and current values; value holds display text for
	 * region and profession but a code for sex.
	 */
	class MenuAdapter extends BaseAdapter{
		Context context;
		String title[]={"地区","职业","性别"};
		public String value[]={"不限","不限","不限"};

		public MenuAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return value[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.circle_list_type_item, null);
			}
			TextView t=(TextView) convertView.findViewById(R.id.title);
			TextView v=(TextView) convertView.findViewById(R.id.type);
			t.setText(title[position]);
			// The sex row stores a code, so it is turned back into its label before display.
			if(position == 2){
				if(value[2] == "1"){
					v.setText("女");
				}else if(value[2] == "0"){
					v.setText("男");
				}else {
					v.setText("不限");
				}
				
			}else{
				v.setText(value[position]);
			}
			return convertView;
		}
		
	}
	
	
	@Override
	protected void onDestroy() {
		// Drops the profession table together with the screen.
		profressionmap=null;
		super.onDestroy();
	}
	
	
	// condition keys: 1 region, 5 profession, 2 sex
	private void getAllSearchConditionContent(){
		
		if(!"不限".equals(menuAdapter.value[0])){
			putData(1, menuAdapter.value[0]);
		}
		if(!"不限".equals(menuAdapter.value[1])){
			// The profession row holds the display name, which is sent as its numeric id. For
			// example, "教师" is stored under key 5 as "2".
			String professionId=getProfessionID(menuAdapter.value[1]);
			putData(5, professionId);
		}
		if(!"不限".equals(menuAdapter.value[2])){
			putData(2, menuAdapter.value[2]);
		}
	}
	
	
	
	/**
	 * Looks the name up in profressionmap and returns the id as a decimal string; the name must be
	 * one of the keys added in initProfressionData.
	 */
	private String getProfessionID(String name){
		return String.valueOf(profressionmap.get(name).intValue());
	}
	
	
	private void initProfressionData(){
		
		profressionmap.put("其他", 0);
		profressionmap.put("IT/互联网", 1);
		profressionmap.put("教师", 2);
		profressionmap.put("学生", 3);
		profressionmap.put("服务", 4);
		profressionmap.put("传媒", 5);
		profressionmap.put("营销与广告", 6);
		profressionmap.put("建筑工程", 7);
		profressionmap.put("律师", 8);
		profressionmap.put("公务员", 9);
		profressionmap.put("投资", 10);
		profressionmap.put("银行", 11);
		profressionmap.put("咨询", 12);
	}
}
