/*
 * Lists countries with their calling codes and lets the user pick one. The static countryList is
 * built once from CODES, shared by every instance, and its order sets both the displayed rows and
 * the index a tap maps back to. onCreate fills the list if it is still empty, turns each Country
 * into a row label, and a tap stores the chosen Country into ActivateActivity.country and closes
 * the screen.
 */
package cn.beldano.um3.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.beldano.um3.data.Country;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The country list of ActivateActivity: tapping a country makes it ActivateActivity.country.
 */
public class ChooseCountryActivity extends ListActivity {

	/** Region and calling code of each country that ActivateActivity finds from the SIM. */
	private static final String CODES = "AD376 AE971 AF93 AG1268 AI1264 AL355 AM374 AO244 AR54 AT43 AU61 AZ994 BB1246 "
			+ "BD880 BE32 BF226 BG359 BH973 BI257 BJ229 BM1441 BN673 BO591 BR55 BS1242 BW267 BY375 BZ501 CA1 CF236 "
			+ "CG242 CH41 CK682 CL56 CM237 CN86 CO57 CR506 CU53 CY357 CZ420 DE49 DJ253 DK45 DO1890 DZ213 EC593 "
			+ "EE372 EG20 ES34 ET251 FI358 FJ679 FR33 GA241 GB44 GD1809 GE995 GF594 GH233 GI350 GM220 GN224 GR30 "
			+ "GT502 GU1671 GY592 HK852 HN504 HT509 HU36 ID62 IE353 IL972 IN91 IQ964 IR98 IS354 IT39 JM1876 JO962 "
			+ "JP81 KE254 KG331 KH855 KP850 KR82 KW965 KZ327 LA856 LB961 LC1758 LI423 LK94 LR231 LS266 LT370 LU352 "
			+ "LV371 LY218 MA212 MC377 MD373 MG261 ML223 MM95 MN976 MO853 MS1664 MT356 MU230 MV960 MW265 MX52 MY60 "
			+ "MZ258 NA264 NE227 NG234 NI505 NL31 NO47 NP977 NR674 NZ64 OM968 PA507 PE51 PF689 PG675 PH63 PK92 PL48 "
			+ "PR1787 PT351 PY595 QA974 RO40 RU7 SA966 SB677 SC248 SD249 SE46 SG65 SI386 SK421 SL232 SM378 SN221 "
			+ "SO252 SR597 ST239 SV503 SY963 SZ268 TD235 TG228 TH66 TJ992 TM993 TN216 TO676 TR90 TW886 TZ255 UA380 "
			+ "UG256 US1 UY598 VC1784 VE58 VN84 YE967 ZA27 ZM260 ZW263";

	/**
	 * Shared across instances and kept for the process; onCreate fills it only while it is empty,
	 * so later openings reuse the same entries.
	 */
	public static ArrayList<Country> countryList = new ArrayList<Country>();

	/** Fills countryList, with English and Chinese names from the system's locale data. */
	public static void initCountryList() {
		// Each space-separated entry is a two-letter region followed by the calling code's digits;
		// for example "CN86" gives region "CN" and code 86.
		for (String entry : CODES.split(" ")) {
			// A locale with an empty language and only a region lets getDisplayCountry name that
			// region in the requested language.
			Locale region = new Locale("", entry.substring(0, 2));
			// Integer.parseInt on the text after the first two characters yields the code; an
			// entry without digits there would throw NumberFormatException.
			countryList.add(new Country(region.getDisplayCountry(Locale.ENGLISH),
					region.getDisplayCountry(Locale.CHINESE), Integer.parseInt(entry.substring(2))));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (countryList.isEmpty()) {
			initCountryList();
		}
		ArrayList<String> names = new ArrayList<String>();
		for (Country country : countryList) {
			// Builds labels such as the name followed by "  +86", in the same order as
			// countryList.
			names.add(country.getName() + "  +" + country.getCode());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row position indexes countryList directly because the labels were built from it in
		// the same order.
		ActivateActivity.country = countryList.get(position);
		finish();
	}
}
