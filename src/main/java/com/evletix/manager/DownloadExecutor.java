/*
 * Runs download work on one shared thread pool. It remembers tagged tasks by id so that a task
 * still waiting in the queue can be withdrawn. getInstance creates the single instance lazily,
 * under a lock.
 */
package com.evletix.manager;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadExecutor {
	private static ThreadPoolExecutor executor = null;
	private static BlockingQueue<Runnable> taskQueue = null;
	private static DownloadExecutor instance;
	private HashMap<String, Runnable> runnableMap=new HashMap<String, Runnable>();
	public DownloadExecutor() {
		taskQueue = new LinkedBlockingQueue<Runnable>();
		// Because the queue is unbounded, ThreadPoolExecutor grows only to the core size of 28
		// threads. Further tasks wait in taskQueue, so the maximum size never comes into play.
		executor = new ThreadPoolExecutor(28, Integer.MAX_VALUE, 45L, TimeUnit.SECONDS, taskQueue, new ThreadPoolExecutor.CallerRunsPolicy());
	}
	private void cacheTask(String id,Runnable runnable){
		// The first runnable stored for an id is kept; a later one under the same id is not
		// recorded.
		if(!runnableMap.containsKey(id)){
			runnableMap.put(id, runnable);
		}
	}
	public synchronized static DownloadExecutor getInstance(){
		if(instance == null){
			instance = new DownloadExecutor();
		}
		
		return instance;
	}
	/**
	 * ThreadPoolExecutor.remove succeeds only while the task is still queued, so a task that is
	 * running or has finished returns false.
	 */
	public boolean cancelTask(String id){
		if(runnableMap.get(id)!=null)
		return executor.remove(runnableMap.get(id));
		else{
			return false;
		}
	}
	public void execute(Runnable task){
		try {
			executor.execute(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void executeTagged(String id, Runnable task) {
		try {
			executor.execute(task);
			cacheTask(id, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public BlockingQueue<Runnable> getTaskQueue() {
		return taskQueue;
	}

	public void setTaskQueue(BlockingQueue<Runnable> queue) {
		taskQueue = queue; 
	}
	//判断任务是否在任务队列中
	public boolean containsTask(Runnable task){
		return taskQueue.contains(task);
	}
}
