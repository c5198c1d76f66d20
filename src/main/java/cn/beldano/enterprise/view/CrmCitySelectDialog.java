package cn.beldano.enterprise.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

/** Picks the province and city that narrow the accurate customer search. */
public class CrmCitySelectDialog extends Dialog {

	private static final String[] PROVINCES = { "北京", "天津", "上海", "重庆", "河北", "山西", "辽宁", "吉林", "黑龙江",
			"江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "海南", "四川", "贵州", "云南",
			"陕西", "甘肃", "青海", "内蒙古", "广西", "西藏", "宁夏", "新疆", "香港", "澳门", "台湾" };

	private static final String[][] CITIES = { { "北京" }, { "天津" }, { "上海" }, { "重庆" },
			{ "石家庄", "唐山", "保定", "邯郸" }, { "太原", "大同" }, { "沈阳", "大连", "鞍山" }, { "长春", "吉林" },
			{ "哈尔滨", "大庆" }, { "南京", "苏州", "无锡", "常州" }, { "杭州", "宁波", "温州" }, { "合肥", "芜湖" },
			{ "福州", "厦门", "泉州" }, { "南昌", "九江" }, { "济南", "青岛", "烟台" }, { "郑州", "洛阳" },
			{ "武汉", "宜昌" }, { "长沙", "株洲" }, { "广州", "深圳", "东莞", "佛山" }, { "海口", "三亚" },
			{ "成都", "绵阳" }, { "贵阳", "遵义" }, { "昆明", "大理" }, { "西安", "宝鸡" }, { "兰州" }, { "西宁" },
			{ "呼和浩特", "包头" }, { "南宁", "桂林" }, { "拉萨" }, { "银川" }, { "乌鲁木齐" }, { "香港" }, { "澳门" },
			{ "台北", "高雄" } };

	private final Spinner provinceSpinner;
	private final Spinner citySpinner;
	private final Button button;

	public CrmCitySelectDialog(final Context context) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(30, 30, 30, 30);
		provinceSpinner = new Spinner(context);
		provinceSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, PROVINCES));
		citySpinner = new Spinner(context);
		citySpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, CITIES[0]));
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				citySpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
						CITIES[position]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		button = new Button(context);
		button.setText("确定");
		root.addView(provinceSpinner);
		root.addView(citySpinner);
		root.addView(button);
		setContentView(root);
	}

	public Button getButton() {
		return button;
	}

	public String getprovince() {
		Object o = provinceSpinner.getSelectedItem();
		return o == null ? "" : o.toString();
	}

	public String getcity() {
		Object o = citySpinner.getSelectedItem();
		return o == null ? "" : o.toString();
	}
}
