/*
 * Thin singleton front for the DataUpdater instance. regidterListener makes NotePadUpdate register
 * itself, which calls back addListener to store its listener under the updater's name, and exec
 * passes results straight through.
 */
package cn.beldano.umlx.data.backstage.upload;

public class DataUpdaterConfig {

	public DataUpdater updater = null;
	private DataUpdaterConfig(){
		updater = DataUpdater.getInstance();
	}
	
	private static DataUpdaterConfig config = null;
	public static DataUpdaterConfig getInstance(){
		if(config==null){
			config = new DataUpdaterConfig();
		}
		return config;
	}
	
	public void  regidterListener(){
		NotePadUpdate.getInstance().register();
	}
	
	public void  addListener(BaseUpdater update){
		updater.addListener(update.getName(), update.listener);
	}
	
	public void exec(boolean data,DataUpdater.BackgroundDataListener listener){
		updater.exec(data,listener);
	}
}
