/*
 * Downloads one byte range of a file over HTTP and writes it into its own slot of a shared target
 * file, reporting to its owning DownloadTask. The owner supplies the segment number, the segment
 * size and the bytes already fetched. run() resumes from that offset, adds each chunk to the
 * owner's total, and on a pause or error hands the reached count to saveThreadProgress. pause()
 * and cancel() only set flags that run() checks before and between reads, so the thread stops at
 * the next chunk.
 */
package com.evletix.manager;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.HttpInstrumentation;
import com.evletix.application.MyApp;
import com.evletix.util.Logger;
import com.evletix.util.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

@Instrumented
public class RangeDownloadThread extends Thread {
	private static final String  logTag    = "DownloadThread";

	private File          targetFile;   // 下载目标文件
	private int           segmentSize;
	/**
	 * Segments are numbered from 1, as the offset arithmetic in run() requires.
	 */
	private int 		  segmentIndex	 = -1;	//现在这个线程表示的是第几段的数据
	private boolean       paused      = false;	//是否暂停了
	private boolean 	  cancelled	  = false;	//是否取消了
	private URL           url;			    	// 下载的链接

	private DownloadTask listener;
	private boolean       finished    = false;
	
	/**
	 * Counted from the start of this segment, not from the start of the file.
	 */
	private int downloadedBytes;  //这个线程已经下载的字节数
	   

	public RangeDownloadThread(DownloadTask listener, URL url,File targetFile, int segmentSize, int downloadedBytes,int segmentIndex) {
		this.url = url;
		this.targetFile = targetFile;
		this.segmentSize = segmentSize;
		this.listener = listener;
		this.segmentIndex = segmentIndex;
		this.downloadedBytes = downloadedBytes;
	}

	public void run() {
		HttpURLConnection conn = null;
		//长度不够才能下载
		if(downloadedBytes < segmentSize) {
			InputStream inStream = null;
			RandomAccessFile outStream = null;
			try {
				Logger.logDebug("下载进入了实际线程下载");
				conn = (HttpURLConnection) HttpInstrumentation.openConnection(url);
				// The connect timeout is 3 s and each read times out after 10 s. A read timeout
				// raises SocketTimeoutException, which lands in the IOException catch.
				conn.setConnectTimeout(3 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Referer", url.toString());
				conn.setRequestProperty("Charset", "UTF-8");
				// Example: with a segment size of 1000, segment 2 and 300 bytes already done, the
				// start is 1300 and the request asks for bytes=1300-1999.
				int startPos = segmentSize * (segmentIndex - 1) + downloadedBytes;//开始位置  这个线程的起始位置就是原本这个线程开始位置加已经下载了的字节数
				//结束位置：如果这个线程要下到文件的最末尾，就取整个文件长度的大小
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ (segmentIndex == listener.getPriority() ? listener.getFileSize() : segmentSize * segmentIndex - 1));
				inStream = conn.getInputStream();
				byte[] buffer = null;
				//根据网络状况，选择buffer的长度
				if (NetworkUtil.isWifi(MyApp.getInstance())) {
					// Reads 6 × 1024 × 100 = 614400 bytes at a time on Wi-Fi and 102400 otherwise.
					buffer = new byte[6 * 1024 * 100];
				} else {
					buffer = new byte[1 * 1024 * 100];
				}
				// Mode "rwd" writes content to storage synchronously. The seek below places this
				// segment at its own offset, so threads sharing the file write to separate
				// regions.
				outStream = new RandomAccessFile(targetFile, "rwd");
				int last = -1;
				outStream.seek(startPos);
				if (paused) {//暂停了
					Logger.logDebug("gbpause", "在外面停了");
					//保存进度，关闭流
					listener.saveThreadProgress(segmentIndex, downloadedBytes);
					outStream.close();
					inStream.close();
					return;
				}
				// A cancel, whether of this thread or of the whole task, stops without saving
				// progress, unlike a pause.
				if(cancelled || listener.cancelled){  //外面已经取消了
					outStream.close();
					inStream.close();
					return;
				}
				// 连续多次读到数据但进度没有前进时视为断网
				int len = 0;
				int len1 = 0;
				//边下边输入
				while((len1 = inStream.read(buffer)) > 0) 
				{  
					if(last >= downloadedBytes) {
						len++;
					}else {
						len = 0;
					}
					if(len >= 100) {
						throw new Exception("NET_DROP");
					}
					outStream.write(buffer, 0, len1);  
					last = downloadedBytes;
					downloadedBytes += len1;  
					// Each chunk is added to the owner's running total right after it is written.
					listener.addDownloaded(len1);
					if(paused) {
						Logger.logDebug("gbpause", "在里面停了");
						listener.saveThreadProgress(segmentIndex, downloadedBytes);
						outStream.close();
						inStream.close();
						return;
					}
					if(cancelled || listener.cancelled){  //外面已经取消了
						outStream.close();
						inStream.close();
						return;
					}
				}
				outStream.close();
				inStream.close();
				finished = true;
				return;
			} catch(FileNotFoundException e) {
				Logger.logDebug("DownloadThread 出现了异常fn");
				listener.saveThreadProgress(segmentIndex, downloadedBytes);
				downloadedBytes = -1;
				DownloadTask.lastError = "FileNotFoundException";
				try {
					if(outStream != null)
						outStream.close();
					if(inStream != null)
						inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch(SocketException e) {
				Logger.logDebug("DownloadThread 出现了异常socket");
				listener.saveThreadProgress(segmentIndex, downloadedBytes);
				downloadedBytes = -1;
				DownloadTask.lastError = "SocketException";
				try {
					if(outStream != null)
						outStream.close();
					if(inStream != null)
						inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch(IOException e) {
				Logger.logDebug("DownloadThread 出现了异常io");
				listener.saveThreadProgress(segmentIndex, downloadedBytes);
				downloadedBytes = -1;
				DownloadTask.lastError = "IOException";
				try {
					if(outStream != null)
						outStream.close();
					if(inStream != null)
						inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch(Exception e) {
				// The reason is read from the exception text. When several checks match, the last
				// one wins; when none match, lastError keeps its previous value.
				Logger.logDebug("clearheap", "--------------thread is killed---------------");
				Logger.logDebug("DownloadThread 出现了异常eee");
				listener.saveThreadProgress(segmentIndex, downloadedBytes);
				downloadedBytes = -1;
				String error = e.toString();
				if(error.contains("No space left"))
					DownloadTask.lastError = "NoSpaceLeft";
				if (error.contains("ETIMEDOUT"))
					DownloadTask.lastError = "ETIMEDOUT";
				if (error.contains("NET_DROP"))
					DownloadTask.lastError = "NET_DROP";
				try {
					if(outStream != null)
						outStream.close();
					if(inStream != null)
						inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	// 暂停线程
	public void pause() {
		paused = true;
	}

	// 是否处于暂停
	public boolean isPaused() {
		return paused;
	}

	// 停止下载线程
	public void cancel() {
		cancelled = true;
	}

	//是否取消了
	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Returns -1 after a failure; otherwise returns the bytes fetched so far in this segment.
	 */
	public long getDownloadedBytes() {
		return downloadedBytes;
	}
}
