package cn.beldano.business.lytax.bean;

/**
 * One entry of a template list ("ummsg" of the list reply, read by Gson). Besides what the row
 * shows, each entry carries where it leads: its url, itype and mode, so that
 * Start.next can open it like a module (toTaxBean), and the editUrl its edit and delete post to.
 */
public class UMTplBean {
	private int id;
	private String title;
	private String content;
	private String image;
	private String date;
	private int unread;

	private String url;
	private int itype;
	private int mode;
	private String parameter;
	private int sendType;
	private int editMode;
	private String editUrl;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getDate() {
		return date;
	}

	public int getUnread() {
		return unread;
	}

	public String getEditUrl() {
		return editUrl;
	}

	/**
	 * The entry as a module bean for Start.next: its id, title as caption, url, itype, mode,
	 * parameter, send type and edit mode and URL.
	 */
	public UMTaxBean toTaxBean() {
		UMTaxBean tax = new UMTaxBean();
		tax.setId(id);
		tax.setSCaption(title);
		tax.setSUrl(url);
		tax.setImage(image);
		tax.setItype(itype);
		tax.setMode(mode);
		tax.setParameter(parameter);
		tax.setSendType(sendType);
		tax.setEditmode(editMode);
		tax.setEditurl(editUrl);
		return tax;
	}
}
