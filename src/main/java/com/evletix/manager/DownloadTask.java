/*
 * Downloads one file for a task record: a worker thread probes the URL, picks internal or external
 * storage, resumes from saved per-block offsets and starts range threads, then polls them every
 * 500 ms. Range threads report back through addDownloaded and saveThreadProgress, which update a
 * running byte count and a database log. Every outcome is posted to a Handler as a status code,
 * and the Handler sets the task's status string and calls the matching DownloadManager method.
 * Call start once per attempt; cancel only raises a flag that the worker reads at fixed points.
 */
package com.evletix.manager;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.HttpInstrumentation;
import com.evletix.R;
import com.evletix.download.FileDao;
import com.evletix.download.FileLogDao;
import com.evletix.install.InstallHelper;
import com.evletix.util.AppConfig;
import com.evletix.util.AppUtils;
import com.evletix.util.DeviceInfo;
import com.evletix.util.FileManager;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;
import com.evletix.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Download jobs
 */
@Instrumented
public class DownloadTask {

	/**
	 * Caps restarts of failed range threads; the count is kept in retryCount, which is shared by
	 * all threads of this job and not reset by start.
	 */
	public static final int MAX_RETRY_COUNT = 5;

	Context context;

	DownloadTask2 task;

	/**
	 * Range threads for this job; the polling loop in start reads their pause, cancel, finish and
	 * byte-count state.
	 */
	public RangeDownloadThread[] threads;

	boolean finished;
	/** Downloaded size */
	int downloadedSize,
		unusedFlag;
	/**
	 * Bytes assigned to each range thread, fileSize divided by the thread count and rounded up.
	 */
	private int blockSize;
	/**
	 * Total length reported by the server, set during the probe in start; zero until then, and the
	 * Handler then reports 0 percent.
	 */
	double fileSize;
	/**
	 * Raised by cancel; the worker checks it after the probe and in every exception handler, so a
	 * cancelled job does not post a failure.
	 */
	public boolean cancelled;
	int retryCount;
	/**
	 * Static, so a value set by any job is seen by all; start compares it with fixed strings to
	 * choose the failure status once retries run out.
	 */
	public static String lastError;
	private FileLogDao downloadDb;
	/** Use to store thread position for break point download */
	private Map<Integer, Integer> threadProgress;
	private View popupView;
	private PopupWindow popupWindow;

	/**
	 * Created in the constructor with no Looper argument, so it binds to the constructing thread's
	 * Looper and all status handling runs on that thread, not on the worker.
	 */
	Handler handler;

	/**
	 * STATUS_1 and STATUS_2 share the value 1, so a message with what == 1 is handled by the
	 * STATUS_1 case.
	 */
	private final int STATUS_1 = 1;
	private final int STATUS_12 = 11;// 失败（无网络）
	private final int STATUS_2 = 1;
	private final int STATUS_3 = 2;
	private final int STATUS_4 = 3; // 暂停
	private final int STATUS_5 = 4;
	private final int STATUS_6 = 5;
	private final int STATUS_7 = 6;
	private final int STATUS_8 = 7;
	private final int STATUS_9 = 8;
	private final int STATUS_10 = 9; // 不能下载，各种原因。
	private final int STATUS_11 = 10;// 不能下载，空间不足。

	/**
	 * The constructor must run on a thread that has a Looper, because the Handler created here
	 * needs one.
	 */
	DownloadTask(Context appContext, DownloadTask2 downloadTask) {
		threadProgress = new ConcurrentHashMap<Integer, Integer>();
		finished = false;
		cancelled = false;
		downloadedSize = 0;
		retryCount = 0;
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				DownloadManager manager = DownloadManager.getInstance(context);
				// Percent done, truncated: 512 bytes of a 2048-byte file gives 25; it is stored
				// via setErrorCode before any case runs.
				int limit = fileSize == (double) 0 ? 0
						: (int) ((double) downloadedSize / fileSize * 100);
				task.setErrorCode(limit);
				switch (msg.what) {
				// Posted once the resume state is written and before range threads start; sets
				// status "3" and calls removeDownloadTask.
				case STATUS_1:
					task.setStatus("3");
					manager.removeDownloadTask(task, true);
					break;
				// After status "5" and finishDownload, network work goes to new threads because
				// this code runs on the Handler's thread.
				case STATUS_3:
					// update ui as successful
					task.setStatus("5");
					manager.finishDownload(task);
					// Extra info starting with "4" carries a URL after that first character; it is
					// requested once and any failure is only logged.
					if (task.getExtraInfo() != null
							&& task.getExtraInfo().startsWith("4")) {
						new Thread() {
							@Override
							public void run() {
								HttpGet httpGet = new HttpGet(task.getExtraInfo().substring(1));
								try {
									HttpClient httpclient = new DefaultHttpClient();
									 if (!(httpclient instanceof HttpClient)) {
									      httpclient.execute(httpGet);
									    }
									    else {
									      HttpInstrumentation.execute(httpclient, httpGet);
									    }
								} catch (Exception e) {
									Logger.logDebug("gb", "活动下载完成"
											+ task.getExtraInfo());
								}
							}

						}.start();
					}
					// Reports the finished download and sends an analytics event; exceptions are
					// swallowed so reporting cannot affect the finished state.
					new Thread() {
						public void run() {
							try {
								MarketApi.getInstance(context).reportDownload(
										context, task, "0");
								com.umeng.analytics.MobclickAgent.onEvent(context,
										"evletix_downloadsucc_ev2");
							} catch (Exception e) {

							}
						}
					}.start();
					break;
				case STATUS_4:
					task.setStatus("4");
					manager.markAsCompleted(task);
					break;
				case STATUS_5:
					// 内存空间不足
					task.setStatus("1");
					manager.onDownloadFailed(task, "内存不足，请清理后重试", true);
					break;
				case STATUS_6:
					// 网络异常
					String download_desc = task.getExtraInfo();
					// Prefixes "2_" unless the value already starts with "0_"; a value "x" becomes
					// "2_x", and a second network failure gives "2_2_x".
					if (download_desc != null && !download_desc.startsWith("0_")) {
						task.setExtraInfo("2_" + download_desc);
					}
					task.setStatus("1");
					// download failed, update ui
					manager.onDownloadFailed(task, "网络异常", true);
					break;
				case STATUS_7:
					// 中断异常
					task.setStatus("1");
					manager.onDownloadFailed(task, "请检查磁盘空间及网络", true);
					break;
				case STATUS_8:
					// 取消下载
					task.setStatus("0");
					manager.removeTaskAndFile(task, true);
					break;
				case STATUS_9:
					// 下载中
					task.setStatus("3");
					manager.notifyUiUpdate(task);
					break;
				case STATUS_10:
					task.setStatus("1");
					// download failed, update the ui
					manager.onDownloadFailed(task, msg.obj + "", true);
					break;
				case STATUS_11:
					task.setStatus("1");
					manager.onDownloadFailed(task, "空间不足，请清理后重试", true);
					break;
				case STATUS_12:
					task.setStatus("1");
					manager.onDownloadFailed(task, "请检查网络", true);
					break;
				default:
					break;
				}
			};
		};
		this.task = downloadTask;
		this.context = appContext;
	}

	/**
	 * Called with each chunk's byte count; it also copies the new total into the task through
	 * setFileSize, while start stores the total length with setProgress.
	 */
	public void addDownloaded(int i) {
		downloadedSize += i;
		task.setFileSize(Double.valueOf(downloadedSize));
	}

	/**
	 * 保存下载进度
	 * 
	 * @param block
	 *            第几块
	 * @param position
	 *            当前位置
	 */
	public synchronized void saveThreadProgress(int block, int position) {
		threadProgress.put(block, position);
		downloadDb = FileLogDao.getInstance(context);
		downloadDb.updateLog(task.getId(), threadProgress);

	}

	public DownloadTask2 getTask() {
		return task;
	}

	public void setTask(DownloadTask2 task) {
		this.task = task;
	}

	/**
	 * Sends a GET with 3000 ms connect and read timeouts and returns the Content-Length value, or
	 * 0 if the header is absent or the request fails.
	 */
	public double fetchFileLength(String url) {
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		HttpGet httpGet = null;
		double filesize = 0;
		try {
			httpGet = new HttpGet(url);
			HttpParams p = new BasicHttpParams();
			p.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
			p.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
			httpGet.setParams(p);
			HttpResponse httpResponse;
			if (!(defaultHttpClient instanceof HttpClient)) {
			      httpResponse = defaultHttpClient.execute(httpGet);
			    }
			    else {
			      httpResponse = HttpInstrumentation.execute(defaultHttpClient, httpGet);
			    }

			Header lengthHeader = httpResponse
					.getLastHeader("Content-Length");
			if (lengthHeader != null) {
				filesize = Integer.parseInt(lengthHeader.getValue());
			} else {
				filesize = 0;
			}

			// When no positive length was found, the Transfer-Encoding header is parsed as an
			// integer; a non-numeric value raises NumberFormatException, which is caught, leaving
			// the previous value.
			if (filesize <= 0) {
				lengthHeader = httpResponse.getLastHeader("Transfer-Encoding");
				if (lengthHeader != null) {
					filesize = Integer.parseInt(lengthHeader.getValue());
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		defaultHttpClient.getConnectionManager().closeExpiredConnections();

		return filesize;
	}
	/**
	 * Written by the worker in start; after redirects it holds the final Location, which the range
	 * threads then use.
	 */
	private String url = "";

	/**
	 * Runs the whole job on a new thread at priority 9 and returns at once; callback.onJobFinished
	 * is called only when the downloaded size reaches the file size.
	 */
	public void start(final DownloadManager.JobCallback callback) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					handler.sendEmptyMessage(STATUS_6);
					return;
				}
				try {
					// A non-empty save path triggers queryDownload and an analytics event, then is
					// cleared so a restarted job does not repeat them.
					if (task.getSavePath() != null
							&& !"".equals(task.getSavePath())) {
						MarketApi.queryDownload(context, task, task.getSavePath());
						task.setSavePath("");
						com.umeng.analytics.MobclickAgent.onEvent(context, "evletix_download_ev1");
					}
					url = task.getDownloadUrl();

					Logger.logDebug("test", "downurl " + task.getDownloadUrl());
					Logger.logDebug("signzmapp", "downLoadFileThread:" + url);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					int attempt=0;
					url = task.getDownloadUrl();
					// Up to five probes; each 302 follows the Location header and uses up one
					// attempt, and other failures wait 600 ms and try again.
					for(attempt=0 ;attempt< 5;attempt++){
						URL u2 = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) (!(u2 instanceof URL) ? u2
								.openConnection() : HttpInstrumentation
								.openConnection(u2));
						conn.setRequestProperty("Accept-Encoding", "identity");
						conn.setConnectTimeout(3000);

						if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13)  {
						  conn.setRequestProperty("Connection", "close");
						}
						try {

							conn.connect();
							int code = conn.getResponseCode();

							if (code == 302){
								Logger.logError("downloadfile", "302 " + url);
								url = conn.getHeaderField("Location");
								Logger.logError("downloadfile", "302 new " + (attempt + 1) +"次  "+ url);
								continue;
							}else if (code == 500) {
								Logger.logError("downloadfile", "500 " + attempt +"次  "+ url);
								Thread.sleep(600);
								continue;
							} else if (code != 200) {
								Logger.logError("downloadfile", "!=200  !=500 " + attempt +"次  "+ url);
								Thread.sleep(600);
								continue;
							}
							String mime = conn.getHeaderField("Content-Type");
							// A probe counts as good only with status 200, a Content-Type starting
							// with "application" and a positive length; otherwise the loop tries
							// again.
							if (mime == null || "".equals(mime)
									|| !mime.startsWith("application")) {
								Thread.sleep(600);
								continue;
							}
							fileSize = conn.getContentLength();
							if (fileSize <= 0) {
								Thread.sleep(600);
								continue;
							}
							break;
						} catch (Exception e) {
							e.printStackTrace();
							Thread.sleep(600);
						} finally{
							conn.disconnect();
						}
					}

					// The loop ends with attempt at 5 only when no probe was accepted.
					if (attempt >=5 ) {
						handler.sendEmptyMessage(STATUS_6);
						return;
					}

					if (fileSize <= 0) {
						FileManager.logErrorMessage(task.getTitle() + "  downloadurl_:"+ url + "  下载时 filesize <0 ");
						Logger.logError("filesize0", url + " "+ task.getTitle());
						handler.sendEmptyMessage(STATUS_6);
						return;
					}

					downloadDb = FileLogDao.getInstance(context);
					if (cancelled) {
						return;
					}
					double downloadedSize_ = task.getProgress();
					// The task's progress field is given the total length here.
					task.setProgress(fileSize > 0 ? fileSize : downloadedSize_);

					// A target path under DOWNLOAD_DIR needs a mounted SD card with 20 MiB plus
					// the file size free; for a 10 MiB file that is 30 MiB, and if that fails the
					// internal files directory is tried with the same margin.
					if (task.getIconUrl().startsWith(MarketApi.DOWNLOAD_DIR)) {
						if (!(AppUtils.isSdCardMounted() && StorageUtils
								.getExternalAvailableSize() >= 1024 * 1024 * 20
								+ fileSize)) {
							if (StorageUtils.getDataAvailableSize() < 1024 * 1024 * 20
									+ fileSize) {
								handler.sendEmptyMessage(STATUS_5);
								return;
							}
							File f = new File("/data/data/com.evletix/files/");
							if (!f.exists()) {
								boolean flag = f.mkdirs();
								f.setReadable(true, false);
								f.setExecutable(true, false);
								if (!flag) {
									Logger.logError("create download folder failed!");
									handler.obtainMessage(STATUS_10, "下载失败")
											.sendToTarget();
									return;
								}
							}

							// The file moves to a new path, so the error code is reset and the old
							// block log deleted, since saved offsets describe the old file.
							task.setIconUrl("/data/data/com.evletix/files/ID_"
									+ task.getId() + ".apk");
							task.setErrorCode(0);
							FileDao mFileDao = FileDao
									.getInstance(context);
							mFileDao.updateFile(task);
							downloadDb.deleteLog(task.getId());
						}
					} else {
						// An internal target that has the 20 MiB margin is kept as it is;
						// otherwise the job moves to external storage if it has room, or fails
						// with STATUS_5.
						if (StorageUtils.getDataAvailableSize() >= 1024 * 1024 * 20
								+ fileSize) {

						} else {
							// 切换到外存
							if (AppUtils.isSdCardMounted()
									&& StorageUtils.getExternalAvailableSize() >= 1024 * 1024
											* 20 + fileSize) {
								File f = new File(MarketApi.DOWNLOAD_DIR);
								if (!f.exists()) {
									boolean flag = f.mkdirs();
									f.setReadable(true, false);
									f.setExecutable(true, false);
									if (!flag) {
										Logger.logError("create download folder failed!");
										handler.obtainMessage(STATUS_10, "下载失败")
												.sendToTarget();
										return;
									}
								}

								task.setIconUrl(MarketApi.DOWNLOAD_DIR + "ID_"
										+ task.getId() + ".apk");
								task.setErrorCode(0);
								FileDao mFileDao = FileDao
										.getInstance(context);
								mFileDao.updateFile(task);
								downloadDb.deleteLog(task.getId());
							} else {
								handler.sendEmptyMessage(STATUS_5);
								return;
							}
						}
					}
					FileDao mFileDao = FileDao
							.getInstance(context);
					mFileDao.updateFile(task);
					File fileSaveDir = new File(task.getIconUrl());
					if (!fileSaveDir.getParentFile().exists()) {
						fileSaveDir.getParentFile().mkdirs();
					}
					// Opening in "rwd" mode creates the target file if needed; it is closed at
					// once because range threads open their own handles.
					RandomAccessFile fos = new RandomAccessFile(
							task.getIconUrl(), "rwd");

					fos.close();

					threads = new RangeDownloadThread[1];
					// Rounds up so blocks cover the whole file; with one thread and a 1001-byte
					// file the single block is 1001 bytes.
					blockSize = (fileSize % threads.length) == 0 ? (int) (fileSize
							/ threads.length)
							: (int) ((fileSize / threads.length) + 1);

					Map<Integer, Integer> logdata = null;

					if (logdata != null && logdata.size() > 0) {
						for (Map.Entry<Integer, Integer> entry : logdata
								.entrySet())
							threadProgress.put(entry.getKey(), entry.getValue());
					}
					// Saved offsets are reused only if there is one per thread, and are summed
					// into downloadedSize; otherwise every block restarts at 0.
					if (threadProgress.size() == threads.length) {
						for (int i = 0; i < threads.length; i++) {
							downloadedSize += threadProgress.get(i + 1);
						}
						Logger.logDebug("downLoadFileThread 已经下载的长度"
								+ downloadedSize);
					} else {
						threadProgress.clear();
						for (int i = 0; i < threads.length; i++) {
							threadProgress.put(i + 1, 0);
						}
					}

					// An existing target file overrides the summed offsets: its length on disk
					// becomes the resume point passed to the range threads.
					if (task.getIconUrl() != null
							&& !"".equals(task.getIconUrl())
							&& new File(task.getIconUrl()).exists()) {
						downloadedSize = (int) AppUtils.getFileSize(task
								.getIconUrl());
					}
					// The log is rewritten from the current map so that saveThreadProgress later
					// updates a matching row.
					downloadDb.deleteLog(task.getId());
					downloadDb.insertLog(task.getId(), threadProgress);
					handler.sendEmptyMessage(STATUS_1);

					for (int i = 0; i < threads.length; i++) {
						int downloadedAllSize = threadProgress.get(i + 1);
						// A thread starts only if its block is unfinished and bytes remain; a file
						// already at full length starts none, the poll ends at once and the job
						// completes.
						if (downloadedAllSize < blockSize
								&& downloadedSize < fileSize) {
							threads[i] = new RangeDownloadThread(
									DownloadTask.this, new URL(url), fileSaveDir,
									blockSize, downloadedSize, (i + 1));
							threads[i].setPriority(10);
							threads[i].start();
						} else {
							threads[i] = null;
						}
					}

					boolean notFinished = true;
					// Each pass sleeps 500 ms, then stays in the loop while any thread is
					// unfinished; a pause or cancel ends the job with STATUS_4 or STATUS_8.
					while (notFinished) {
						Thread.sleep(500);
						notFinished = false;
						for (int i = 0; i < threads.length; i++) {
							if (threads[i] != null && !threads[i].isFinished()) {
								notFinished = true;
								if (threads[i].isPaused()) {
									handler.sendEmptyMessage(STATUS_4);
									return;
								}
								if (threads[i].isCancelled()) {
									downloadDb.deleteLog(task.getId());
									handler.sendEmptyMessage(STATUS_8);
									return;
								}
								Logger.logDebug("threads[i].getDownLength() ："
										+ threads[i].getDownloadedBytes());
								// A byte count of -1 marks a failed thread; it is replaced by a
								// new thread resuming from its saved offset until retryCount
								// reaches MAX_RETRY_COUNT.
								if (threads[i].getDownloadedBytes() == -1) {
									if (retryCount < MAX_RETRY_COUNT) {
										// 网络断开重启线程
										threads[i] = new RangeDownloadThread(
												DownloadTask.this, new URL(url), fileSaveDir,
												blockSize, threadProgress.get(i + 1),
												i + 1);
										threads[i].setPriority(10);
										threads[i].start();
										retryCount++;
									} else {
										for (int j = i; j < threads.length; j++) {
											if (null != threads[0])
												threads[0].pause();
										}
										// After the last retry, lastError picks the message:
										// missing file, no space, timeout or dropped network; any
										// other value or null falls back to STATUS_6.
										if (lastError != null) {
											if ("FileNotFoundException"
													.equals(lastError)) {
												handler.sendEmptyMessage(STATUS_5);
												return;
											} else if ("NoSpaceLeft"
													.equals(lastError)) {
												handler.sendEmptyMessage(STATUS_11);
												return;
											} else if ("ETIMEDOUT"
													.equals(lastError)) {
												handler.sendEmptyMessage(STATUS_12);
												return;
											} else if ("NET_DROP"
													.equals(lastError)) {
												Logger.logError("downstatus",
														"NET_DROP");
												handler.sendEmptyMessage(STATUS_6);
												return;
											}
										}
										handler.sendEmptyMessage(STATUS_6);
										return;
									}
								}
							}
						}
						Logger.logDebug("DownLoadFile:DownLoading:", ""
								+ downloadedSize);
						// Sent once per pass while threads run, so the UI is refreshed about twice
						// a second.
						handler.sendEmptyMessage(STATUS_9);
					} // end while

					// Completion is judged only by byte count; the log is deleted so a later start
					// does not resume a finished file.
					if (downloadedSize >= fileSize) {
						handler.sendEmptyMessage(STATUS_3);
						downloadDb.deleteLog(task.getId());
						callback.onJobFinished();
					}
				} catch (SocketTimeoutException e) {
					if (!cancelled) {
						handler.sendEmptyMessage(STATUS_6);
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					if (!cancelled) {
						handler.sendEmptyMessage(STATUS_5);
						e.printStackTrace();
					}
				} catch (MalformedURLException e) {
					if (!cancelled) {
						handler.obtainMessage(STATUS_10, "下载失败,请重试")
								.sendToTarget();
						e.printStackTrace();
					}
				} catch (IOException e) {
					if (!cancelled) {
						handler.sendEmptyMessage(STATUS_6);
						e.printStackTrace();
					}
				} catch (InterruptedException e) {
					if (!cancelled) {
						handler.sendEmptyMessage(STATUS_7);
						e.printStackTrace();
					}
				} catch (Exception e) {
					if (!cancelled) {
						Logger.logError("下载文件的其他异常 " + e);
						String errMsg = e.toString();
						if (errMsg.contains("No space left")) {
							handler.sendEmptyMessage(STATUS_5);
						} else if (errMsg.contains("ETIMEDOUT")) {
							handler.sendEmptyMessage(STATUS_6);
						} else {
							handler.obtainMessage(STATUS_10, "下载失败").sendToTarget();
						}

					}
				}
			}
		};

		Thread t = new Thread(run);
		t.setPriority(9);
		t.start();

	}

	public int getFileSize() {
		return (int) fileSize;
	}

	public int getPriority() {
		return 1;
	}

	/**
	 * Only raises the flag; running range threads are not stopped here, and start stops at its
	 * next check.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Null or empty paths count as different; otherwise only the base names from getFileName are
	 * compared, so the same name in two directories counts as the same file.
	 */
	private boolean isDifferentFile(String file1, String file2) {
		if (file1 == null || "".equals(file1) || file2 == null
				|| "".equals(file2)) {
			return true;
		}

		return !getFileName(file1).equals(getFileName(file2));
	}

	/**
	 * Takes the text after the last '/' up to ".apk": "/a/b/x.apk" gives "x". Without ".apk" the
	 * end index is length minus one, so "/a/xyz" gives "xy".
	 */
	private String getFileName(String path) {
		String fileName = null;
		int startIndex = path.lastIndexOf("/") + 1;
		int endIndex = path.length() - 1;
		if (path.contains(".apk")) {
			endIndex = path.indexOf(".apk");
		}
		fileName = path.substring(startIndex, endIndex);

		return fileName;
	}

	/**
	 * Shows a centered popup asking whether to enable silent install; the OK button requests root
	 * and stores "1" in autoInstall on success or "0" on failure, while cancel only closes the
	 * popup.
	 */
	protected void showRootTip() {
		popupView = LayoutInflater.from(context).inflate(
				R.layout.uninstalltip_layout, null);
		DeviceInfo.peekInstance();

		Float.parseFloat(DeviceInfo.getInstance(context).getDensity());
		popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		// A background drawable is set here together with focusable and touchable, which are set
		// above.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		TextView tv = (TextView) popupView.findViewById(R.id.tv1);
		tv.setText("检测到您已经Root，是否开启安装免打扰模式？");
		tv.setTextSize(16);
		popupView.findViewById(R.id.tv2).setVisibility(View.GONE);
		TextView okBtn = (TextView) popupView.findViewById(R.id.okbtn);
		okBtn.setText("现在开启");
		TextView cancelBtn = (TextView) popupView.findViewById(R.id.cancel_btn);
		cancelBtn.setText("下次再说");
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (InstallHelper.getInstance().requestRoot()) {
					PreferenceHelper.getInstance(context).putValue(
							AppConfig.autoInstall, "1");
				} else {
					AppUtils.showToast(context, "开启失败");
					PreferenceHelper.getInstance(context).putValue(
							AppConfig.autoInstall, "0");
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// Offsets of 200 pixels are applied from the centre position set by Gravity.CENTER.
		popupWindow.showAtLocation((View) null, Gravity.CENTER, 200, 200);
	}

}
