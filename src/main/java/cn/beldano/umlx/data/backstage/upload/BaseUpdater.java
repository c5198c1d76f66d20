package cn.beldano.umlx.data.backstage.upload;

/**
 * One kind of local data uploaded in the background. DataUpdaterConfig.addListener keys the
 * listener by getName(), which DataUpdater.update(Class) looks up by the class's simple name.
 */
public abstract class BaseUpdater {

	private String name = "";
	public DataUpdater.BackgroundDataListener listener;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract void register();
}
