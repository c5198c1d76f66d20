package cn.beldano.um3.data;

/**
 * A country for activation: its English and Chinese names and its calling code (86 for China).
 */
public class Country {

	private String englishName;
	private String name;
	private int code;

	public Country(String englishName, String name, int code) {
		this.englishName = englishName;
		this.name = name;
		this.code = code;
	}

	public String getEnglishName() {
		return englishName;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}
}
