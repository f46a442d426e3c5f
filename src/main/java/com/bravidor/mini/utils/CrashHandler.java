/*
 * Installs a process-wide handler for uncaught exceptions that appends a one-line summary of each
 * crash to a log file on external storage and then ends the process. init must run first: it
 * stores the context used for every preferences lookup and saves whichever default handler was
 * installed before. When a throwable arrives, handleException builds the summary from the top
 * stack frame and hands the file write to a new thread, while uncaughtException waits three
 * seconds before killing the process. The log file name is kept in private shared preferences and
 * can be changed with setFileName.
 */
package com.bravidor.mini.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误日志 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    
    private static final CrashHandler INSTANCE = new CrashHandler();
    //系统默认
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Set only by init; every preferences call dereferences it, so init must come before
     * setFileName or getFileName.
     */
    private Context mContext;
    
    /** 保证只有一个CrashHandler实例 */
    private CrashHandler() 
    {}
    
    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() 
    {
        return INSTANCE;
    }

    
    public void init(Context ctx) 
    {
        mContext = ctx;
        // Captured before replacing it so that a null throwable can still be passed on to the
        // handler that was installed earlier.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, every thread without a handler of its own reports to this object.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setFileName(String fileName){
    	 // The preferences name is the package name plus a fixed suffix; getFileName builds the
    	 // same name, so the two must stay in step.
    	 final String PREFS_NAME = mContext.getPackageName() + "sharedpreferences";
         SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

         // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fileName", fileName);
	          // Commit the edits!
        editor.commit();
    }
    
    public String getFileName(){
    	final String PREFS_NAME = mContext.getPackageName() + "sharedpreferences";
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
          // Falls back to qb-crash.log when no name has been stored yet.
          String fileName = settings.getString("fileName","qb-crash.log");
    	return fileName;
    }
    
    public void uncaughtException(Thread thread, Throwable ex) 
    {
        // handleException returns false only for a null throwable, so only that case reaches the
        // saved handler; when it returns true, or no handler was saved, the process is killed
        // below.
        if (!handleException(ex) && mDefaultHandler != null) 
        {
            mDefaultHandler.uncaughtException(thread, ex);
        } else 
        {
            try 
            {
                // Gives the writer thread started in handleException time to append its entry
                // before the process ends; an interrupt only cuts the wait short.
                Thread.sleep(3000);
            } catch (InterruptedException e) 
            {
            }
            

            android.os.Process.killProcess(android.os.Process.myPid());
            // Exit code 10 is reached only if killProcess has not already ended the process.
            System.exit(10);
        }
    }
    
    private boolean handleException(Throwable ex) 
    {
        if (ex == null) 
        {
            return false;
        }
    	String fileName = "";
 	    int lineNumber = 0;
 	    String className = "";
 	    String methodName = "";
    	// Only the innermost frame is logged; with an empty trace the names stay empty and the
    	// line number stays 0.
    	StackTraceElement[] sta = ex.getStackTrace();
    	if(sta != null && sta.length > 0){
    		fileName = sta[0].getFileName();
        	className = sta[0].getClassName();
        	lineNumber = sta[0].getLineNumber();
        	methodName = sta[0].getMethodName();
    	}
    	String message = ex.getMessage();
		final String detailMessage = "FileName:" + fileName + "\tClassName:" + className + "\tMethodName:" + methodName + "\tLineNumber:" + lineNumber + "\tMessage:" + message;
        new Thread(){
        	public void run(){
        		// prepare gives this thread a message queue; loop then keeps the thread alive
        		// after the write until the process is killed.
        		Looper.prepare();
        		String fileName = getFileName();
         		String logfilePath = getSDPath() + "/" + fileName;
         		appenToFile(detailMessage, logfilePath);
        	    Looper.loop();
        	}
        }.start(); 
        // Returns before the write has finished; uncaughtException relies on its sleep to let it
        // complete.
        return true;
    }
    
    /** 
     * 获取SD卡的路径 
     **/  
    public String getSDPath() {  
        File sdDir = null;  
        // The external storage root is looked up only when the storage state reports it as
        // mounted.
        boolean sdCardExist = Environment.getExternalStorageState().equals(  
                Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
        if (sdCardExist)   
        {                               
            sdDir = Environment.getExternalStorageDirectory();//获取根目录  
        }
        return sdDir.toString();   
    }
    
    /**追加内容到文件结尾 **/  
    public void appenToFile(String content,String filepath)  
	{  
		FileWriter fw = null;  
		try 
		{  
			fw=new FileWriter(filepath, true);//参数true表示在原有文本文件后面添加内容  
			
			//建立SimpleDateFormat格式 
			//yyyy表示年
			//MM表示月
			//dd表示日
			//  " " 表示时间与日期之间的空格 
			//HH表示小时 
			//mm表示分钟 
			//ss表示秒 
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E");  

			//调用format方法，参数为date，格式化date类
			String dateStr = df.format(new Date());
			
			// Each entry is one CRLF-terminated line: the timestamp with weekday, then " : ", then
			// the summary.
			fw.write(dateStr + " : " + content + "\r\n");  
		}
		catch(Exception ex)
		{  
			// Write failures are printed to standard output and not rethrown.
			System.out.println("书写日志发生错误：" + ex.toString());
		}
		finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
