/*
 * Installs itself as the process-wide default uncaught-exception handler; on a crash it formats
 * the exception and its stack trace into a string, writes it through FileManager.logErrorMessage,
 * then ends the process. The single instance is created eagerly and got through getInstance, and
 * init must be called with a Context before any crash is caught.
 */
package com.evletix.util;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

	private Thread.UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理类 
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static CrashHandler instance = new CrashHandler();// CrashHandler实例 
    private Context context;// 程序的Context对象 
    
    /** 保证只有一个CrashHandler实例 */ 
    private CrashHandler() 
    {
    	
    } 
    
    /** 获取CrashHandler实例 ,单例模式 */ 
    public static CrashHandler getInstance() 
    {
    	return instance; 
    } 

    /** 
     * 初始化 
     *  
     * @param context 
     */
    public void init(Context context) 
    { 
    	this.context = context; 
    	// The current default is read before this handler is installed; swapping the two lines
    	// would store this handler itself.
    	defaultHandler = Thread.getDefaultUncaughtExceptionHandler();//获取系统默认的UncaughtException处理器 
    	Thread.setDefaultUncaughtExceptionHandler(this);//设置该CrashHandler为程序的默认处理器 
    } 

    /** 
     * 当UncaughtException发生时会转入该重写的方法来处理 
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable ex) 
    {
    	// The work runs on a new thread; the crashing thread returns right after start(), and the
    	// process keeps running until the worker kills it.
    	new Thread()
    	{
    		@Override
    		public void run() 
    		{
    			 ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	          PrintStream p = new PrintStream(bos);
    	          ex.printStackTrace(p);
    	          // Converts with the platform default charset; the trace text already begins with
    	          // ex.toString(), so that line appears twice in the log.
    	          String error = bos.toString();
    	          FileManager.logErrorMessage(ex.toString()+"\r\n"+error);
                 // System.exit with status 10 runs only if killProcess returns without ending the
                 // process.
                 android.os.Process.killProcess(android.os.Process.myPid());
                 System.exit(10);
    		}; 
    	}.start();

    } 
    
    /** 
     * 自定义错误处理,记录错误信息后结束进程. 
     *  
     * @param ex 
     * @return true:如果处理了该异常信息;否则返回false. 
     */ 
    private boolean handleException(final Throwable ex)
    { 
    	// Null input is reported as unhandled, and no thread is started.
    	if (ex == null)
    	{
    		return false; 
    	}

    	new Thread() 
    	{ 
    		@Override
    		public void run() 
    		{ 
    			// Gives the worker thread its own Looper before the logging steps.
    			Looper.prepare();
    	          ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	          PrintStream p = new PrintStream(bos);
    	          ex.printStackTrace(p);
    	          String error = bos.toString();
    	          FileManager.logErrorMessage(ex.toString()+"\r\n"+error);
                 android.os.Process.killProcess(android.os.Process.myPid());
                 System.exit(10);
    			Looper.loop();
    		} 
    	}.start();
    	return true; 
    } 

}
