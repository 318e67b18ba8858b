/*
 * Downloads device icons and shows them through Universal Image Loader, as one shared instance of
 * its own subclass. initDeviceIconLoader must run before any display call. It builds an LRU memory
 * cache sized at one eighth of the heap, an unlimited disk cache in the icon cache directory, and
 * default options that show one placeholder drawable while loading and on failure. It also
 * installs a downloader that can move requests to a configured port. Both task executors are the
 * app's shared thread pool.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.ThreadPoolManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 
 * 機器のアイコンをダウンロード・表示する際の管理
 * 
 */
public class DeviceIconLoader extends ImageLoader {
    
    /**
     * volatile makes a thread that sees a non-null value also see a fully constructed object,
     * which the unlocked first check in getInstance relies on.
     */
    private static volatile DeviceIconLoader instance;
    
    /**
     * Double-checked locking: only the first call takes the lock on ImageLoader.class. A second
     * null check inside the lock stops two racing threads from each creating an instance.
     */
    public static DeviceIconLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new DeviceIconLoader();
                }
            }
        }
        return instance;
    }
    
    /**
     * Configures the shared instance returned by getInstance, not necessarily the receiver.
     * Callers check isInited first and destroy the loader when done, so this runs once per init
     * and destroy cycle.
     */
    public void initDeviceIconLoader(Context context) {
        // maxMemory() is in bytes, as the cache size must be. The cache gets one
        // eighth of it: a 256 MB limit gives 268435456 / 8 = 33554432.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        LruMemoryCache memoryCache = new LruMemoryCache(cacheSize);
        // These options become the defaults for every display call that passes no options of its
        // own.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.p_a_itm_network_rect)// ローディング中
                .showImageOnFail(R.drawable.p_a_itm_network_rect)// 失敗
                .bitmapConfig(Bitmap.Config.ARGB_8888)// ピクセル概算
                .resetViewBeforeLoading(false)// 以前の表示を無効に
                .cacheInMemory(true) // メモリキャッシュを有効に
                .cacheOnDisk(true) // ディスクキャッシュを有効に
                .delayBeforeLoading(0)// ローディング前の遅延
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();// ディスプレイ用のBitmapを表示前の処理
        // The icon cache directory is both the main and the reserve disk location.
        // denyCacheImageMultipleSizesInMemory keeps only one decoded size per image URI in the
        // memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options)
                .memoryCache(memoryCache).memoryCacheSize(cacheSize)
                .diskCache(new UnlimitedDiscCache(TheDir.IconCache.getDir(), TheDir.IconCache.getDir()))
                .imageDownloader(new DevicePortImageDownloader(context))
                .denyCacheImageMultipleSizesInMemory().taskExecutor(ThreadPoolManager.getExecutor())
                .taskExecutorForCachedImages(ThreadPoolManager.getExecutor()).build();
        getInstance().init(config);
    }
    
    /**
     * Passes the configuration to the base class unchanged. The synchronized modifier makes
     * concurrent init calls on this object run one at a time.
     */
    @Override
    public synchronized void init(ImageLoaderConfiguration config) {
        super.init(config);
    }
    

    /**
     * Fetches the icons from the port of the setting mfc.device.http.port when it is set (the
     * device's web server), else from the URL's own port.
     */
    private static class DevicePortImageDownloader extends BaseImageDownloader {
        DevicePortImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            final String port = System.getProperty("mfc.device.http.port");
            return super.createConnection(port == null ? url : url.replaceFirst("^(http://[^/:]+)/", "$1:" + port + "/"), extra);
        }
    }
}
