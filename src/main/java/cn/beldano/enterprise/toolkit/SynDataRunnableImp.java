/*
 * While its running flag stays set, wakes every 20 seconds and, if the app exists, the user is
 * logged in and the network is up, pushes local notepad, agenda, sign-in, log and log attachment
 * data to the server. start launches the worker thread; interrupt ends the loop by breaking its
 * sleep. The finally block clears both the thread and the flag.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;

//定时将本地数据同步到服务器
public class SynDataRunnableImp implements Runnable {
    
    private boolean m_bIsRunning;
    private Thread m_thread=null;
    
    public boolean isM_bIsRunning(){
    	// Reports running only while the thread reference is still set, which the worker clears
    	// when it exits.
    	return m_bIsRunning && m_thread!=null;
    }
    
    public void setM_bIsRunning(boolean value){
    	m_bIsRunning = value;
    }
    
    public void start(){
    	m_thread = new Thread(this);
    	m_thread.start();
    	setM_bIsRunning(true);
    }
    
    /**
     * The interrupt makes Thread.sleep throw InterruptedException, which the catch below takes, so
     * the loop ends instead of syncing again.
     */
    public void interrupt(){
    	if(m_thread!=null) m_thread.interrupt();
    }
    
    @Override
    public void run() {
    	
    	try {
			while (m_bIsRunning) {
			    // The sleep comes first, so the first upload happens about 20 seconds after start.
			    Thread.sleep(20000);
			    // When a check fails, this cycle is skipped but the loop keeps running.
			    if (MyApp.myApp != null && MyApp.isLogin && UIToolKit.checkNet(MyApp.myApp, false)) {
			    	//同步企业自定义应用数据（目前为日程表）
					MyApp.myApp.notePadBus.edit.sendLocalDataToServer();
				    MyApp.myApp.enterprise.manageAgenda.sendLocalDataToServer();
					
					MyApp.myApp.enterprise.signWork.sendLocalDataToServer();
					
					MyApp.myApp.logBus.edit.sendLocalDataToServer();
					
					MyApp.myApp.logBus.edit.sendLocalEnclosureDataToServer();
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			synchronized (m_thread) {
	    		m_thread = null;
				setM_bIsRunning(false);
			}
		}
    	
    }
    
}
