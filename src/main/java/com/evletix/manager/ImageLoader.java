/*
 * Loads remote images into Android views through three tiers: an in-memory LruCache keyed by full
 * URL, image files on external storage or the data directory named from the URL, and a network
 * download. The display methods check memory and disk on the caller's thread and hand misses to
 * DownloadExecutor. That task downloads through downloadBitmap, offers the result to putBitmap,
 * and posts the view update to the main-thread handler, usually after comparing the view's tag
 * with the URL. Downloads go to a file with a "temp" suffix and are renamed once their size
 * matches the reported content length, so an existing temp file marks a download in progress.
 * Separate paths save wallpapers with their extension, fetch a startup image on a new thread, and
 * set LinearLayout backgrounds.
 */
package com.evletix.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.maa.android.agent.instrumentation.Instrumented;
import com.mato.sdk.instrumentation.HttpInstrumentation;
import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.util.AppConfig;
import com.evletix.util.AppUtils;
import com.evletix.util.FileManager;
import com.evletix.util.Logger;
import com.evletix.util.MarketApi;
import com.evletix.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

@Instrumented
public class ImageLoader {
    private LruCache<String, Bitmap> cache;
    private Context context;
    private static ImageLoader instance;
    /**
     * Main-thread handler from the application. View changes made from download tasks are posted
     * here.
     */
    private Handler handler = MyApp.mainHandler;
    /**
     * Assigned and closed by the thread started in downloadStartupImage.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;

    private ImageLoader(Context ctx) {
        this.context = ctx;
        // The budget is a quarter of the VM heap limit in kilobytes. With a 64 MiB maxMemory,
        // 67108864 / 1024 = 65536 KB, so the cache holds up to 16384 KB of bitmaps.
        int memClass = ((int) (Runtime.getRuntime().maxMemory() / 1024));
        int cacheSize = memClass / 4;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                notifyEntryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes each entry in kilobytes so it is comparable with the budget. A 200x100
                // ARGB_8888 bitmap has 800 row bytes, so 800 * 100 / 1024 = 78 KB after integer
                // division.
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

            // Only forwards to the base entryRemoved, which does nothing, so an evicted bitmap is
            // simply dropped from the map.
            protected void notifyEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    /**
     * Lazily creates the single instance under the class lock. The context passed on the first
     * call is kept for reading default shared preferences, and contexts passed later are ignored.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * 通过URL得到图片；先查找内存，接着查找文件存储器；
     */
    public Bitmap getBitmap(String url) {
        // Checks memory first, then the disk file named by getFileName with its extension removed.
        // A bitmap read from disk is returned without being added to the memory cache. Returns
        // null when neither tier has it, and no download is started here.
        Bitmap result = null;
        if (url == null) {
            return null;
        }
        // 查找内存
        result = cache.get(url);
        String filename = null;
        if (result == null) {
            // 查找文件缓存
            filename = getFileName(url, true);
            if (filename == null) {
                return null;
            }
            result = AppUtils.loadBitmap(filename);
        }
        return result;
    }

    /**
     * 异步方式加载图片；在网络中开启线程；
     *
     * @param url  图片地址
     * @param view 图片出现的view
     */
    public void displayImage(final String url, final ImageView view) {
        Bitmap bitmap = null;
        if (url.startsWith("http://")) {
            bitmap = getBitmap(url);
        } else {
            bitmap = getBitmap("http://" + url);
        }

        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // Misses go to the shared DownloadExecutor with the view captured. The tag check
            // inside loadAndShowImage later decides whether the result still belongs to this view.
            DownloadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on an executor thread. The checks for an empty URL, the literal "null"
                    // and noshowpic equal to "1" happen only here, after the cache lookup. When
                    // any of them fails, the view is left unchanged.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String noshowpic = settings.getString("noshowpic", AppConfig.defaultFlagL);
                    if (!TextUtils.isEmpty(url) && !url.equals("null") && !"1".equals(noshowpic)) {
                        if (url.startsWith("http://")) {
                            loadAndShowImage(url, view);
                        } else {
                            loadAndShowImage("http://" + url, view);
                        }
                    }
                }
            });
        }
    }

    /**
     * 异步方式加载图片；在网络中开启线程；
     *
     * @param url  图片地址
     * @param view 图片出现的view
     */
    public void displayImageOrPlaceholder(final String url, final ImageView view) {
        // Same as displayImage, except that a skipped download posts the list_icon_shape
        // placeholder instead of leaving the view as it was.
        Bitmap bitmap = null;
        if (url.startsWith("http://")) {
            bitmap = getBitmap(url);
        } else {
            bitmap = getBitmap("http://" + url);
        }

        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            DownloadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String noshowpic = settings.getString("noshowpic", AppConfig.defaultFlagL);
                    if (!TextUtils.isEmpty(url) && !url.equals("null") && !"1".equals(noshowpic)) {
                        if (url.startsWith("http://")) {
                            loadAndShowImage(url, view);
                        } else {
                            loadAndShowImage("http://" + url, view);
                        }
                    } else {
                        // Posted because this branch runs on the executor thread, and views may
                        // only be changed on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setImageResource(R.drawable.list_icon_shape);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 异步方式加载图片；在网络中开启线程；
     *
     * @param url  图片地址
     * @param view 图片出现的view
     */
    public void displayImageAsync(final String url, final ImageView view) {
        // Same steps as displayImage: a cache hit is set synchronously, and otherwise
        // loadAndShowImage runs in the background unless the URL is blank, "null", or pictures are
        // turned off.
        Bitmap bitmap = null;
        if (url.startsWith("http://")) {
            bitmap = getBitmap(url);
        } else {
            bitmap = getBitmap("http://" + url);
        }

        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            DownloadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String noshowpic = settings.getString("noshowpic", AppConfig.defaultFlagL);
                    if (!TextUtils.isEmpty(url) && !url.equals("null") && !"1".equals(noshowpic)) {
                        if (url.startsWith("http://")) {
                            loadAndShowImage(url, view);
                        } else {
                            loadAndShowImage("http://" + url, view);
                        }
                    }
                }
            });
        }
    }

    /**
     * 先显示默认图片，再联网加载图片并显示到view
     *
     * @param url  图片的url
     * @param view 图片对应的iamgeView
     */
    public void loadImageTask(String url, final ImageView view) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        final String url_ = url;
        // 首先设置默认图片，待图片获取后，再设置为正确的图片
        MyApp.getInstance();
        // The placeholder is posted before the download starts. The bitmap post comes later on the
        // same handler, so it runs after the placeholder and replaces it.
        MyApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.setImageResource(R.drawable.list_icon_shape);
                }
            }
        });
        // No tag check follows in this method. oldUrl appears only in the log line, so the
        // downloaded bitmap is set on the view whatever its tag.
        final String oldUrl = url.startsWith("http://appstore.evletix.com:8080/") ? url.substring("http://appstore.evletix.com:8080/".length())
                : url.substring("http://".length());
        Logger.logDebug("ttt", "createImageLoadTask_oldUrl:" + oldUrl + "_url:" + url_);
        // 联网获取图片
        final Bitmap b = downloadBitmap(url);
        Logger.logDebug("ttt", "loadImageFromInternet__:" + b);
        if (b == null) { // 图片没加载成功
            Logger.logDebug("ttt", "加载失败 默认图片");
        } else {
            // 存入内存缓存
            putBitmap(url, b);
            Logger.logDebug("ttt", "createImageLoadTask_addbitmaptomemory_url:" + url);
            if (view != null) {

                String tag = view.getTag() + "";
                MyApp.getInstance();
                MyApp.mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (view != null) {
                            // 设置图片
                            view.setImageBitmap(b);
                            fadeIn(view);
                            Logger.logDebug("ttt", "加载成功设置到view_bitmap:" + b);
                        }
                    }
                });
            }
        }
    }

    /**
     * 加载图片（加载后先存入缓存，再显示），提供一个显示view
     */
    public void loadAndShowImage(String url, final ImageView view) {
        final String oldUrl = url.startsWith("http://appstore.evletix.com:8080/") ? url.substring("http://appstore.evletix.com:8080/".length())
                : url.substring("http://".length());
        // downloadBitmap returns a disk copy when one exists, so only a miss reaches the network.
        final Bitmap b = downloadBitmap(url);
        if (b != null) {
            putBitmap(url, b);
            if (view != null) {
                String tag = view.getTag() + "";
                tag = tag.startsWith("http://") ? tag.substring("http://".length()) : tag;
                if (oldUrl.equals(tag)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setImageBitmap(b);
                                fadeIn(view);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 从Internet加载图片
     */
    public void loadImageIntoView(final String url, final ImageView view, final String placeholder) {
        if (view != null) {
            final String oldUrl = url.substring("http://".length());
            final Bitmap b = downloadBitmap(url);
            if (b != null) {
                putBitmap(url, b);
                // 图片加载完毕，再次检查tag是否符合
                if (view != null) {
                    String tag = view.getTag() + "";
                    if (oldUrl.equals(tag)) {
                        // 直接更新cell中的图片显示
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 再次检查tag是否符合
                                if (oldUrl.equals(tag)) {
                                    view.setImageBitmap(b);
                                    fadeIn(view);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 按指定尺寸加载图片，tag符合时显示到view，不存入内存缓存
     */
    public Bitmap loadScaledBitmap(String url, final ImageView view, int imageWidth, int imageHeight) {
        // downloadScaledBitmap decodes the image to width x height and the result is returned to
        // the caller. It is never put in the memory cache, so each call goes back to the disk file
        // or the network.
        final String oldUrl = url.substring("http://".length());
        final Bitmap b = downloadScaledBitmap(url, imageWidth, imageHeight);
        if (b != null) {
            // 图片加载完毕，再次检查tag是否符合
            if (view != null) {
                String tag = view.getTag() + "";
                if (oldUrl.equals(tag)) {
                    // 直接更新cell中的图片显示
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 再次检查tag是否符合
                            if (view != null && oldUrl.equals(tag)) {
                                view.setImageBitmap(b);
                                fadeIn(view);
                            }
                        }
                    });
                }
            }
        }
        return b;
    }

    /**
     * 以同步方式辅助预加载图片
     */
    public void preloadImage(String url) {

        // Synchronous: blocks the caller through the download and only fills the caches, without
        // touching any view.
        final Bitmap b = downloadBitmap(url);
        if (b != null) {
            putBitmap(url, b);
        }
    }

    /**
     * 保存图片到内存中
     */
    public void putBitmap(String url, Bitmap bmp) {
        // The bitmap is inserted only when getBitmap finds nothing. getBitmap also consults the
        // disk file, so this check can decode a file. An existing memory entry for the URL is
        // never replaced.
        if (url == null || bmp == null) {
            return;
        }
        Bitmap result = getBitmap(url);
        if (result == null) {
            cache.put(url, bmp);
        }
    }

    /**
     * 简单方便的IO方法，用于转储图片
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
        // caller owns and closes both.
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {

            out.write(buffer, 0, len);
        }
    }

    /**
     * 根据图片地址获得，该图片在本地缓存中的文件名
     */
    private String getFileName(String url, boolean isArt) {
        // The name is the last path segment, except for memo_image addresses, which also take the
        // parent folder: segments 12/pic.jpg under memo_image give memoImg_12_pic.jpg. The upload
        // and plugin branches give the same result as the default branch.
        String filename = null;
        String[] split = url.split("/");
        if (split != null) {
            if (url.contains("upload")) {
                filename = split[split.length - 1];
            } else if (url.contains("memo_image")) {
                filename = "memoImg_" + split[split.length - 2] + "_" + split[split.length - 1];
            } else if (url.contains("plugin")) {
                filename = split[split.length - 1];
            } else {
                filename = split[split.length - 1];
            }

            // With isArt true, the final extension is removed: pic.jpg becomes pic, and
            // memoImg_12_pic.jpg becomes memoImg_12_pic. A name whose only dot is at index 0 keeps
            // it, because the index must be above 0.
            if (isArt) {
                int index = filename.lastIndexOf(".");
                if (index > 0) {
                    filename = filename.substring(0, index);
                }
            }
        }

        return filename;
    }

    /**
     * 从Internet下载图片，辅助加载图片
     */
    public Bitmap downloadBitmap(String url) {
        Logger.logDebug("img", "---loadImageFromInternet---url:" + url);
        String filename = null;
        Bitmap bmp = null;
        String path = null;
        File f = null;

        OutputStream out = null;

        try {
            // Disk hit first. AppUtils.loadBitmap is given the same extensionless name that a
            // fresh download is saved under below.
            filename = getFileName(url, true);
            if (filename == null) {
                return null;
            }
            bmp = AppUtils.loadBitmap(filename);
            if (bmp != null) {
                return bmp;
            }
            // 20971520 bytes is 20 MiB (20 * 1024 * 1024). External storage is used only when it
            // is mounted with that much free space, otherwise the data directory with the same
            // margin; with neither, the method returns null.
            if (AppUtils.isSdCardMounted()
                    && StorageUtils.getExternalAvailableSize() >= 20971520L) {
                path = MarketApi.IMAGE_CACHE_DIR + filename;
            } else if (StorageUtils.getDataAvailableSize() >= 20971520L) {
                path = "/data/data/com.evletix/files/" + filename;
            }
            if (path != null) {
                f = new File(path + "temp");
            } else {
                return null;
            }
            // A leftover temp file means a download of the same name is under way. This call then
            // returns null, because bmp is still null here, instead of writing into the same file.
            if (f.exists()) { // 正在下载中...
                return bmp;
            }
            URL u = new URL(url);
            URLConnection conn;
            if (!(u instanceof URL)) {
                conn = u.openConnection();
            } else {
                conn = HttpInstrumentation.openConnection(u);
            }

            InputStream in = (InputStream) conn.getContent();
            // Read before copying so the saved size can be checked against it. URLConnection
            // reports -1 when the server gives no length.
            long length = conn.getContentLength();
            if (in != null) {
                // 将图片文件保存到外存或磁盘，结束时删除临时文件
                try {
                    try {
                        boolean bb = f.getParentFile().exists();
                        if (!bb) {
                            f.getParentFile().mkdirs();
                        }

                        out = new FileOutputStream(f);
                    } catch (Exception e) {
                        // 保存到外存失败，改存到磁盘
                        if (StorageUtils.getDataAvailableSize() >= 20971520L) {
                            // Fallback when the external file cannot be opened: retry in the data
                            // directory, again requiring 20 MiB free and giving up if a temp file
                            // already exists there.
                            path = "/data/data/com.evletix/files/" + filename;
                            f = new File(path + "temp");
                            if (f.exists()) {
                                return bmp;
                            }
                            boolean bb = f.getParentFile().exists();
                            if (!bb) {
                                f.getParentFile().mkdirs();
                            }
                            out = new FileOutputStream(f);
                        } else {
                            return bmp;
                        }
                    }
                    // 下载图片，将它保存到磁盘或外存
                    copyStream(in, out);
                    // Closed before f.length() is read so that every written byte is counted.
                    out.close();
                    // A download counts as complete only when the file size equals the reported
                    // length. The final file is then replaced by a delete followed by a rename. A
                    // mismatch discards the temp file and returns null.
                    if (length == f.length()) {
                        // 以下是在完成下载后执行，将临时文件改名
                        if (new File(path).exists()) {
                            new File(path).delete();
                        }
                        f.renameTo(new File(path));
                    } else {
                        f.delete();
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileManager.logException("async_loadImageFromInternet", e);
                } finally {
                    // After a successful rename, the temp path no longer exists. This step
                    // therefore only removes a temp file left by a failed copy.
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // 从已保存的文件解码图片
                if (new File(path).exists()) {
                    bmp = AppUtils.decodeBitmapFile(path, -1, -1);
                }

            }

        } catch (FileNotFoundException fe) {
            // Any failure here, such as a malformed URL or an unreachable file, removes the temp
            // file and makes the result null.
            if (f != null && f.exists()) {
                f.delete();
            }
            fe.printStackTrace();
            bmp = null;
        } catch (Exception e) {
            if (f != null && f.exists()) {
                f.delete();
            }
            e.printStackTrace();
            bmp = null;
        } finally {
            // Runs on every exit, including the early returns inside the try, so an opened file
            // stream is closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * 从Internet按指定尺寸下载图片
     */
    public Bitmap downloadScaledBitmap(String url, int width, int height) {
        Bitmap bmp = null;
        String path = null;
        File f = null;

        OutputStream out = null;

        try {

            String filename = getFileName(url, true);
            if (filename == null) {
                return null;
            }
            // Same flow as downloadBitmap, but both the disk hit and the final decode use sized
            // loaders with width and height.
            bmp = AppUtils.loadBitmapSized(filename, width, height);
            if (bmp != null) {
                return bmp;
            }
            if (AppUtils.isSdCardMounted()
                    && StorageUtils.getExternalAvailableSize() >= 20971520L) {
                path = MarketApi.IMAGE_CACHE_DIR + filename;
            } else if (StorageUtils.getDataAvailableSize() >= 20971520L) {
                path = "/data/data/com.evletix/files/" + filename;
            }
            if (path != null) {
                f = new File(path + "temp");
            } else {
                return null;
            }
            if (f.exists()) { // 正在下载中...
                return bmp;
            }
            URL u = new URL(url);
            URLConnection conn;
            if (!(u instanceof URL)) {
                conn = u.openConnection();
            } else {
                conn = HttpInstrumentation.openConnection(u);
            }

            InputStream in = (InputStream) conn.getContent();
            long length = conn.getContentLength();
            if (in != null) {
                // 将图片文件保存到外存或磁盘，结束时删除临时文件
                try {
                    try {
                        boolean bb = f.getParentFile().exists();
                        if (!bb) {
                            f.getParentFile().mkdirs();
                        }

                        out = new FileOutputStream(f);
                    } catch (Exception e) {
                        // 保存到外存失败，改存到磁盘
                        if (StorageUtils.getDataAvailableSize() >= 20971520L) {
                            path = "/data/data/com.evletix/files/" + filename;
                            f = new File(path + "temp");
                            if (f.exists()) {
                                return bmp;
                            }
                            boolean bb = f.getParentFile().exists();
                            if (!bb) {
                                f.getParentFile().mkdirs();
                            }
                            out = new FileOutputStream(f);
                        } else {
                            return bmp;
                        }
                    }
                    // 下载图片，将它保存到磁盘或外存
                    copyStream(in, out);
                    out.close();
                    if (length == f.length()) {
                        // 以下是在完成下载后执行，将临时文件改名
                        if (new File(path).exists()) {
                            new File(path).delete();
                        }
                        f.renameTo(new File(path));
                    } else {
                        f.delete();
                        return null;
                    }
                } catch (Exception e) {
                    // 保存失败时仍尝试解码已有文件
                } finally {
                    // As in downloadBitmap, this removes only a leftover temp file. Because the
                    // catch above is empty, a failed copy still falls through to decoding whatever
                    // is at path.
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // 从已保存的文件解码图片
                bmp = AppUtils.decodeBitmapFile(path, width, height);

            }

        } catch (FileNotFoundException fe) {
            if (f != null && f.exists()) {
                f.delete();
            }
            fe.printStackTrace();
            bmp = null;
        } catch (Exception e) {
            if (f != null && f.exists()) {
                f.delete();
            }
            e.printStackTrace();
            bmp = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * 下载壁纸
     */
    public boolean saveWallpaper(String url) {
        String path = null;
        File f = null;
        OutputStream out = null;
        InputStream in = null;
        boolean result = false;
        try {
            // isArt is false, so the extension is kept. Wallpaper files are therefore named
            // differently from cached art, and getLocalBitmap and isImageCached use the same
            // naming.
            String filename = getFileName(url, false);

            URL u = new URL(url);
            URLConnection conn;
            if (!(u instanceof URL)) {
                conn = u.openConnection();
            } else {
                conn = HttpInstrumentation.openConnection(u);
            }

            in = (InputStream) conn.getContent();
            long length = conn.getContentLength();
            if (in != null) {
                // 将图片文件保存到外存或磁盘
                if (AppUtils.isSdCardMounted()
                        && StorageUtils.getExternalAvailableSize() >= 20971520L) {
                    // 保存到外存
                    path = MarketApi.WALLPAPER_DIR + filename;
                } else if (StorageUtils.getDataAvailableSize() >= 20971520L) {
                    // 保存至磁盘
                    path = "/data/data/com.evletix/wallpaper/" + filename;
                    // The internal wallpaper folder is created on first use and made readable and
                    // traversable by other apps through makeWorldReadable.
                    File dir = new File("/data/data/com.evletix/wallpaper/");
                    if (!dir.exists()) {
                        dir.mkdirs();
                        makeWorldReadable(dir);
                    }
                }
                // No temp file is used here: the download writes straight to the final path, and a
                // size mismatch deletes that file.
                if (path != null) {
                    f = new File(path);
                } else {
                    return false;
                }
                try {
                    boolean bb = f.getParentFile().exists();
                    if (!bb) {
                        f.getParentFile().mkdirs();
                    }

                    out = new FileOutputStream(f);
                } catch (Exception e) {
                    // 保存至外存失败，改存到磁盘
                    if (StorageUtils.getDataAvailableSize() >= 20971520L) {
                        path = "/data/data/com.evletix/wallpaper/" + filename;
                        File dir = new File("/data/data/com.evletix/wallpaper/");
                        if (!dir.exists()) {
                            dir.mkdirs();
                            makeWorldReadable(dir);
                        }
                    } else {
                        return false;
                    }
                    if (path != null) {
                        f = new File(path);
                    } else {
                        return false;
                    }
                    boolean bbb = f.getParentFile().exists();
                    if (!bbb) {
                        f.getParentFile().mkdirs();
                    }
                    out = new FileOutputStream(f);
                }

                // 下载图片，将它保存到磁盘或外存
                copyStream(in, out);
                out.close();
                if (length == f.length()) {
                    result = true;

                } else {
                    result = false;
                    f.delete();
                }
                if (result == true) {

                    MyApp.getInstance().sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

                }

            }

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 根据url读取本地保存的壁纸
     */
    public Bitmap getLocalBitmap(String url) {
        // Reads a wallpaper saved by saveWallpaper, using the name that keeps the extension. Any
        // exception is printed and yields null.
        Bitmap bitmap = null;
        try {
            String filename = getFileName(url, false);
            if (filename != null) {
                bitmap = AppUtils.loadWallpaper(filename);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 检查壁纸是否已被缓存
     */
    public boolean isImageCached(String url) {
        // Checks only for the saved wallpaper file by name. Neither the memory cache nor the art
        // files are consulted.
        boolean result = false;
        try {
            String filename = getFileName(url, false);
            if (filename != null) {
                result = AppUtils.wallpaperExists(filename);
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
        return result;
    }

    /**
     * 下载开机启动图片，保存到 /data/data/com.evletix/files/startup
     *
     * @param path 不带 "http://" 前缀的图片地址
     */
    public void downloadStartupImage(final String path) {
        new Thread() {

            @Override
            public void run() {
                try {
                    String orgPath = "http://" + path;

                    URL url = new URL(orgPath);
                    inputStream = (InputStream) (!(url instanceof URL) ? url.getContent()
                            : HttpInstrumentation.getContent(url));
                    if (inputStream != null) {
                        File f = new File("/data/data/com.evletix/files/startup");
                        boolean bb = f.getParentFile().exists();
                        if (!bb) {
                            f.getParentFile().mkdirs();
                        }
                        if (f.exists()) {
                            f.delete();
                        }
                        outputStream = new FileOutputStream(f);
                        copyStream(inputStream, outputStream);
                        outputStream.close();
                        makeWorldReadable(f);
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                        Editor editor = settings.edit();
                        editor.putString("startupUrl", path).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }.start();
    }

    /**
     * 添加背景图片
     *
     * @param url  图片地址
     * @param view 设置背景的view
     */
    public void setBackgroundImage(String url, final LinearLayout view) {
        // Same decision flow as displayImageOrPlaceholder, applied to a LinearLayout background. A
        // cache hit is wrapped in a BitmapDrawable.
        Bitmap bitmap = null;
        if (url.startsWith("http://")) {
            bitmap = getBitmap(url);
        } else {
            bitmap = getBitmap("http://" + url);
        }

        if (bitmap != null) {
            BitmapDrawable draw = new BitmapDrawable(bitmap);
            view.setBackgroundDrawable(draw);
        } else {
            DownloadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String noshowpic = settings.getString("noshowpic", AppConfig.defaultFlagL);
                    if (!TextUtils.isEmpty(url) && !url.equals("null") && !"1".equals(noshowpic)) {
                        if (url.startsWith("http://")) {
                            loadBackgroundImage(url, view);
                        } else {
                            loadBackgroundImage("http://" + url, view);
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setBackgroundDrawable(MyApp.getInstance().getResources().getDrawable(R.drawable.list_icon_shape));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public void loadBackgroundImage(String url, final LinearLayout view) {
        final String oldUrl = url.startsWith("http://appstore.evletix.com:8080/") ? url.substring("http://appstore.evletix.com:8080/".length())
                : url.substring("http://".length());
        final Bitmap b = downloadBitmap(url);
        if (b != null) {
            putBitmap(url, b);
            if (view != null) {
                String tag = view.getTag() + "";
                if (oldUrl.equals(tag)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                BitmapDrawable draw = new BitmapDrawable(b);
                                view.setBackgroundDrawable(draw);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 将Drawable绘制为Bitmap，失败时返回null
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            // The config depends on opacity: an opaque drawable gets RGB_565 at 2 bytes per pixel,
            // anything else ARGB_8888 at 4. A drawable with no intrinsic size reports -1, so
            // createBitmap throws and the method returns null.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    private static void makeWorldReadable(File file) {
        // Readable by everyone, writable by the owner only. Directories also get execute
        // permission for everyone so that other apps can enter them.
        file.setReadable(true, false);
        file.setWritable(true, true);
        if (file.isDirectory()) {
            file.setExecutable(true, false);
        }
    }

    public void fadeIn(ImageView view) {
        // Fades from transparent to opaque over 600 ms. Fill-after keeps the fully opaque end
        // state once the animation ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(600);
        animationSet.setFillAfter(true);
        view.startAnimation(animationSet);
    }

    /**
     * 从内存缓存中加载图片，否则使用应用图标，都没有时显示默认图片
     *
     * @param url  图片地址
     * @param view 图片出现的view
     */
    public void showCachedImage(final String url, final ImageView view) {
        // The executor task only checks the URL. The cache lookup, the icon fallback and every
        // view change run in the task posted to the main thread.
        DownloadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(url) && !url.equals("null")) {
                    MyApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (view != null) {
                                Bitmap imgBmp = cache.get(url);
                                if (imgBmp != null) {
                                    view.setImageBitmap(imgBmp);
                                } else {
                                    // On a memory miss, url is passed to AppUtils.getAppIcon. The
                                    // drawn icon is stored under that same url key, so a later
                                    // call can find it in memory.
                                    Drawable drawable = AppUtils.getAppIcon(url);
                                    if (drawable != null) {
                                        view.setImageDrawable(drawable);
                                        imgBmp = drawableToBitmap(drawable);
                                        if (imgBmp != null) {
                                            putBitmap(url, imgBmp);
                                        }
                                    } else {
                                        view.setImageResource(R.drawable.list_icon_shape);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    MyApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setImageResource(R.drawable.list_icon_shape);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same as showCachedImage without the app-icon step: the view gets either a memory hit or the
     * placeholder. Disk and network are never consulted.
     */
    public void showCachedOrPlaceholder(final String url, final ImageView view) {
        DownloadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(url) && !url.equals("null")) {
                    MyApp.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (view != null) {
                                Bitmap imgBmp = cache.get(url);
                                if (imgBmp != null) {
                                    view.setImageBitmap(imgBmp);
                                } else {
                                    view.setImageResource(R.drawable.list_icon_shape);
                                }
                            }
                        }
                    });
                } else {
                    MyApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setImageResource(R.drawable.list_icon_shape);
                            }
                        }
                    });
                }
            }
        });
    }
}
