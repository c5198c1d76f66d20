package cn.beldano.umlx.config.db;

import com.afinal.annotation.sqlite.Id;

/**
 * The table version DBUpdate last applied, one row a table name (afinal table).
 */
public class DBVersionBean {

	@Id
	private int id;
	private String tableName;
	private int version;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
