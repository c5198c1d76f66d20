/*
 * Presents a two-column area picker built on InputDialog, with provinces on the left and the
 * selected province's cities on the right. Province names and their serial numbers are read from
 * AreaDB into two parallel lists that share indexes. Clicking a province reloads the city column
 * from the database by that province's serial number. Confirming passes the combined text to the
 * OnFinishListener together with the dialog's index.
 */
package cn.beldano.um3.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.beldano.um3.adapter.SelectItemAdapter;
import cn.beldano.um3.data.circle.AreaBean;
import cn.beldano.um3.data.circle.AreaDB;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class AddressDialog extends InputDialog{

	ListView left,right;
	Button sure,cancel;
	Context context;
	OnFinishListener finishListener;
	AreaDB areadb;
	/**
	 * province and provinceCode are filled together, so position i in one matches position i in
	 * the other; city holds only the names shown in the right column.
	 */
	List<String> province,city;
	List<Integer> provinceCode;//省份的ID,不限的ID为0
	SelectItemAdapter provinceAdapter,cityAdapter;
	
	/**
	 * The dialog and listener are assigned before init, because init binds views from the dialog
	 * and wires the confirm button.
	 */
	public AddressDialog(Context context,OnFinishListener finishListener,int index){
		super(context);
		this.setIndex(index);
		this.context = context;
		this.dialog = getDialog(context,R.layout.dialog_address);
		this.finishListener = finishListener;
		areadb = new AreaDB(context);
		init();
	}
	
	public void setOnClicklistener(AdapterView.OnItemClickListener lisenter)
	{
		left.setOnItemClickListener(lisenter);
	}
	
	/**
	 * Inserts the "不限" entry at index 0 of both parallel lists so they stay aligned, then empties
	 * the city column.
	 */
	public void setAll(){
		province.add(0, "不限");
		provinceCode.add(0, 0);
		city = new ArrayList<String>();
		setCity(city);
	}
	
	/**
	 * Each item is cast to AreaBean, so the list may hold only AreaBean objects. A null list
	 * yields an empty province column, and the first row is marked selected.
	 */
	public void setProvince(List<Object> p){
		province = new ArrayList<String>();
		provinceCode = new ArrayList<Integer>();
		if(p!=null){
			for (int i = 0; i < p.size(); i++) {
				AreaBean ab = (AreaBean)p.get(i);
				province.add(ab.getSname());
				provinceCode.add(ab.getSerialno());
			}
		}
		provinceAdapter = new SelectItemAdapter(context, province);
		provinceAdapter.setSelectedItemPosition(0);
		left.setAdapter(provinceAdapter);
	}
	
	/**
	 * Copies the names into a fresh list, so the caller's list is not the one the adapter shows,
	 * and preselects the first city.
	 */
	public void setCity(List<String> c){
		city = new ArrayList<String>();
		if(c!=null){
			for (int i = 0; i < c.size(); i++) {
				city.add(c.get(i));
			}
		}
		cityAdapter = new SelectItemAdapter(context, city);
		cityAdapter.setSelectedItemPosition(0);
		right.setAdapter(cityAdapter);
	}
	
	/**
	 * When no province is selected or the column is empty, the result is "不限". With a province but
	 * no city, it is the province name alone. Otherwise it is the province and city joined by a
	 * space, for example province "A" with city "B" gives "A B".
	 */
	private String getAddress(){
		String s;
		int pi = provinceAdapter.getSelectedItemPosition();
		int ci = cityAdapter.getSelectedItemPosition();
		if(pi==-1||provinceAdapter.getCount()==0){
			System.out.println("p&c is null.");
			s = "不限";
		}else{
			if(ci==-1||cityAdapter.getCount()==0){
				s = province.get(pi);
			}else{
				s = province.get(pi)+" "+city.get(ci);
			}
		}
		return s;
	}
	
	private void init(){
		left = (ListView)dialog.findViewById(R.id.list_left);
		right = (ListView)dialog.findViewById(R.id.list_right);
		sure = (Button)dialog.findViewById(R.id.btn_sure);
		cancel = (Button)dialog.findViewById(R.id.btn_cancel);
		
		// The database stays open only while the province list and the initial cities, looked up
		// by serial number 1, are read.
		areadb.open();
		List<Object> provincelist = areadb.QueryProvince();
		city = areadb.QueryCityById(1);
		areadb.close();
		setProvince(provincelist);
		setCity(city);

		left.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				provinceAdapter.setSelectedItemPosition(arg2);
				// Choosing "不限" clears the cities and sets their selection to -1, so getAddress
				// returns just "不限".
				if("不限".equals(province.get(arg2))){
  					city = new ArrayList<String>();
  					setCity(city);
  					cityAdapter.setSelectedItemPosition(-1);
  					cityAdapter.notifyDataSetChanged();
				}else{
					areadb.openNormalDb();
					// The province's serial number, not its list position, is the key for its
					// cities; the new column starts with its first city selected.
					city = areadb.QueryCityById(provinceCode.get(arg2));
					areadb.close();
					setCity(city);
				}
				provinceAdapter.notifyDataSetChanged();
			}
		});
		
		right.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				cityAdapter.setSelectedItemPosition(arg2);
				cityAdapter.notifyDataSetChanged();
			}});
		
		sure.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sends the index given to the constructor, the text from getAddress, and -1L,
				// then closes the dialog.
				finishListener.Finish(getIndex(),getAddress(), -1L);
				dismiss();
			}});
		
		cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
			}});
		
	}
}
