/*
 * Sends runnables to one shared cached thread pool, which the holder class creates on first use;
 * null runnables are ignored. shutDown affects the pool only after runMethod has stored it in
 * threadPool.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.um3.toolKits.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	
	private static ExecutorService threadPool = null;
	
	private ThreadPool(){
	}
	
	/**
	 * Holder idiom: the JVM builds the pool once, safely across threads, the first time
	 * getInstance touches this class.
	 */
	private static class PoolHolder{
		private static ExecutorService instance = Executors.newCachedThreadPool();
	}
	
	private static ExecutorService getInstance(){
		return PoolHolder.instance;
	}

	public static <R extends Runnable> void runMethod(R r){
		
		threadPool = getInstance(); 
		
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}
		
		if(r !=null){
			Logger.i("ThrealPool Run...");
			threadPool.execute(r);
		}
		
	}
	
	/**
	 * The holder instance is never recreated, so after shutdown later runMethod calls are rejected
	 * with RejectedExecutionException.
	 */
	public static void shutDown(){
		if(threadPool!=null){
			threadPool.shutdown();
		}
	}
	
	
}
