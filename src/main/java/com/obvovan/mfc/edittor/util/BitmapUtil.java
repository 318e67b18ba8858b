/*
 * Loads images from an asset path or a content Uri into Bitmaps, optionally shrunk to fit a pixel
 * box, cropped to a region or rotated, and offers scaling, display-size and dp/pixel/micron
 * conversions. Every BitmapFactory decode and region decode runs under the SYNCOBJ lock, so at
 * most one decode runs at a time across threads. The fitted loader reads each image twice: a
 * bounds-only pass fills Options.outWidth/outHeight, getInSampleSize turns those into a
 * power-of-two inSampleSize, and a second stream is opened for the real decode. Failures surface
 * as IOException, or as a caller-supplied fallback Bitmap in the onException overloads.
 */
package com.obvovan.mfc.edittor.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.view.Display;
import android.view.WindowManager;

import com.obvovan.mfc.edittor.preview.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * ビットマップ操作ユーティリティ
 *
 * InputStreamはassetまたはcontentResolverからUriで開く
 */
public class BitmapUtil {
	private static final int SAMPLE_SIZE_FOR_SAFETY = 5; // 縮小率が計算できなかった時のサンプルサイズ
	/**
	 * A one-pixel ALPHA_8 bitmap created once when the class loads and shared by every caller, so
	 * recycling it would affect every other user.
	 */
	public static final Bitmap NULL_BITMAP = Preconditions.checkNotNull(Bitmap.createBitmap(1, 1, Config.ALPHA_8));
	/**
	 * Both decodeStream helpers and the decodeRegion call in loadRectBitmap lock on this object,
	 * so these decodes never overlap across threads.
	 */
	private static final Object SYNCOBJ = new Object(); // decodeStream同期用object

	/**
	 * loadBitmapが例外を投げた場合onExceptionを返す
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, Bitmap onException) {
		return loadBitmap(context, uri, new Options(), onException);
	}

	/**
	 * loadBitmapをBitmapFactory.Optionsを指定無しで呼ぶバージョン
	 */
	public static Bitmap loadBitmap(Context context, Uri uri) throws FileNotFoundException, IOException {
		return loadBitmap(context, uri, new Options());
	}

	/**
	 * loadBitmapが例外を投げた場合、onExceptionを返す
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, Options options, Bitmap onException) {
		// FileNotFoundException is a subclass of IOException, so together these catches turn any
		// IOException into onException; runtime exceptions and errors still propagate.
		try {
			return loadBitmap(context, uri, options);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return onException;
	}

	/**
	 * Uriのイメージファイルを読込
	 * @param context
	 * @param uri	   読込もとのUri
	 * @param options	デコードパラメータ（現状未使用）
	 * @return		   readBitmap
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, Options options) throws FileNotFoundException, IOException {

		// A null Uri throws IOException before any decode, and the finally block closes the stream
		// whether decoding succeeds or throws.
		InputStream is = openInputStream(context, uri);

		Bitmap pollutedBitmap = null;
		try {
			//optionsは使わずデフォルト設定でデコード
			pollutedBitmap = decodeStream(is);

			// デコードnull
			if (pollutedBitmap == null) { throw new IOException("BitmapFactory.decodeStream is null."); }

			return pollutedBitmap;

		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * UriからBitmapFactory.Optionsのみ解析して取り出す
	 * @param context
	 * @param uri
	 * @return
	 * @throws IOException 画像ロードに失敗
	 */
	public static Options getBitmapFactoryOptions(Context context, Uri uri) throws IOException {
		Options options = new Options();

		InputStream is = openInputStream(context, uri);
		try {
			//JustDecodeBoundsが指定されている場合は画像サイズのみの取得になる
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, BitmapFactory returns no bitmap and only fills
			// outWidth, outHeight and outMimeType, which callers read from the returned Options; a
			// size of -1 means the header could not be parsed.
			decodeStream(is, NORECT, options);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return options;
	}


	/**
	 * This is the default for overloads that take no Options; the synchronized five-argument
	 * loadBitmap resets and changes it on every call, and the class lock keeps threads from
	 * sharing it at the same time.
	 */
	private static final Options NULL_OPTIONS = new Options();
	/**
	 * Nothing in this class modifies it, so its fields keep the defaults of a new Options and
	 * serve as the reset template.
	 */
	private static final Options CLR_OPTIONS = new Options();

	/**
	 * loadBitmap(context, uri, maxWidth, maxHeight, NULL_OPTIONS, onException)と同じ
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight, Bitmap onException) {
		return loadBitmap(context, uri, maxWidth, maxHeight, NULL_OPTIONS, onException);
	}

	/**
	 * 縦横指定ピクセルに収まるよう縮小して読み込む
	 * 例外(IOException)を投げた場合onExceptionを返す
	 * @param context
	 * @param uri	   読込もとのUri
	 * @param maxWidth  最大横ピクセル数
	 * @param maxHeight 最大縦ピクセル数
	 * @param options
	 * @param onException return not match condition Bitmap
	 * @return
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight, Options options, Bitmap onException) {
		try {
			return loadBitmap(context, uri, maxWidth, maxHeight, options);
		} catch (IOException e) {
			return onException;
		}
	}
	/**
	 * NULL_OPTIONSを使って縦横指定ピクセルに収まるよう自動サンプリングで読み込む
	 * @throws IOException
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
		return loadBitmap(context, uri, maxWidth, maxHeight, NULL_OPTIONS);
	}

	/**
	 * Copies only the listed fields back to defaults so a reused Options starts each pass clean.
	 * Fields from later API levels are touched only when the running SDK has them, because older
	 * devices lack those fields. Fields not listed, such as inTempStorage, keep whatever the
	 * caller set.
	 */
	private static void clearToOptions(Options options) {
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			options.inBitmap = CLR_OPTIONS.inBitmap;
			options.inMutable = CLR_OPTIONS.inMutable;
		}

		options.inJustDecodeBounds = CLR_OPTIONS.inJustDecodeBounds;
		options.inSampleSize = CLR_OPTIONS.inSampleSize;
		options.inPreferredConfig =	CLR_OPTIONS.inPreferredConfig;

		if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
			options.inPremultiplied = CLR_OPTIONS.inPremultiplied;
		}

		options.inDither = CLR_OPTIONS.inDither;
		options.inDensity = CLR_OPTIONS.inDensity;
		options.inTargetDensity = CLR_OPTIONS.inTargetDensity;
		options.inScreenDensity = CLR_OPTIONS.inScreenDensity;
		options.inScaled = CLR_OPTIONS.inScaled;

		options.inPurgeable = CLR_OPTIONS.inPurgeable;
		options.inInputShareable = CLR_OPTIONS.inInputShareable;
		if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD_MR1) {
			options.inPreferQualityOverSpeed = CLR_OPTIONS.inPreferQualityOverSpeed;
		}
		options.outWidth = CLR_OPTIONS.outWidth;
		options.outHeight = CLR_OPTIONS.outHeight;
		options.outMimeType = CLR_OPTIONS.outMimeType;
	}

	/**
	 * 機能
	 *   ・UriのデータをBitmapとして取得
	 *     ・1回目で画像サイズを取得し、2回目でmaxWidth/maxHeightに収まるよう縮小して読み込む
	 *   ・縦横サイズが 1未満の場合、IllegalArgumentException
	 *   ・縮小率が計算できない(1未満)場合はSAMPLE_SIZE_FOR_SAFETYが使用される。
	 *     引数に与えたOptionsは初期化され、inSampleSizeは変更される。
	 *
	 * @param context
	 * @param uri	   読込もとのUri
	 * @param maxWidth  最大横ピクセル数
	 * @param maxHeight 最大縦ピクセル数
	 * @param options
	 * @return		   縮小したBitmap
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static synchronized Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight, Options options) throws IOException {
		//引数チェック
		if (maxWidth < 1 || maxHeight < 1) { throw new IllegalArgumentException(String.format("out of range maxWidth(%d) or maxHeight(%d)", maxWidth, maxHeight)); }

		// 初期化 まず一度サイズを取得
		clearToOptions(options);
		// The first pass decodes bounds only, at sample size 1, so outWidth and outHeight report
		// the full image size.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;// reset
		InputStream is = openInputStream(context, uri);


		Bitmap pollutedBitmap = null;
		try {
			// --- 1st run 外形取得

			decodeStream(is, NORECT, options);// 1st run
			// A stream cannot be rewound once BitmapFactory has consumed it, so it is closed here
			// and a fresh one is opened for the real decode; the finally block then closes
			// whichever stream is current.
			is.close();
			// 指定ピクセルに収まる縮小倍率を計算
			int inSampleSize = getInSampleSize(options, maxWidth, maxHeight);

			//引数をクリアして本読込
			clearToOptions(options);
			options.inJustDecodeBounds = false;
			// getInSampleSize returns 0 when the bounds pass gave no usable size, for example -1
			// from an unreadable header, and that case falls back to SAMPLE_SIZE_FOR_SAFETY
			// instead of decoding at full size.
			options.inSampleSize = inSampleSize < 1 ? SAMPLE_SIZE_FOR_SAFETY : inSampleSize;// set
			is = openInputStream(context, uri);

			// --- 2nd run データ取得
			pollutedBitmap = decodeStream(is, NORECT, options);
			is.close();

			// デコードnull
			if (pollutedBitmap == null) { throw new IOException("BitmapFactory.decodeStream is null."); }

			return pollutedBitmap;

		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Uriの画像を読み込んで指定角度回転させる
	 * @param context
	 * @param uri	   target image
	 * @param maxWidth
	 * @param maxHeight
	 * @param degrees   度、360の倍数の場合は回転しない
	 * @return		   回転させたBitmap
	 * @throws IOException
	 */
	public static Bitmap loadBitmapWithRotate(Context context, Uri uri, int maxWidth, int maxHeight, int degrees) throws IOException, OutOfMemoryError {
		return loadBitmapWithRotate(context, uri, maxWidth, maxHeight, degrees, NULL_OPTIONS);
	}

	/**
	 * Uriの画像を読み込んで指定角度回転させる
	 * @param context
	 * @param uri	   target image
	 * @param maxWidth
	 * @param maxHeight
	 * @param degrees   度、360の倍数の場合は回転しない
	 * @param options
	 * @return		   回転させたBitmap
	 * @throws IOException
	 */
	public static Bitmap loadBitmapWithRotate(Context context, Uri uri, int maxWidth, int maxHeight, int degrees, Options options)
			throws IOException {
		// This is declared outside the try so both catch blocks can recycle the unrotated bitmap
		// before rethrowing.
		Bitmap pollutedBitmap = null; // 例外時に解放するため保持
		try {
			pollutedBitmap = loadBitmap(context, uri, maxWidth, maxHeight, options);
			// Any multiple of 360, including 0 and negatives such as -720, returns the decoded
			// bitmap itself without a copy.
			if ((degrees % 360) == 0) {
				return pollutedBitmap;
			}

			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);

			// The rotation is about the origin, and createBitmap shifts the result back to start
			// at 0,0, so turning a 400x300 image by 90 degrees gives a 300x400 bitmap; filtering
			// is on.
			Bitmap result = Bitmap.createBitmap(pollutedBitmap, 0, 0, pollutedBitmap.getWidth(), pollutedBitmap.getHeight(), matrix, true);

			if (result == null) { throw new IOException("can't rotate(" + degrees + ") bitmap result=null uri=" + uri); }

			return result;
		} catch (IOException e) {
			if ((pollutedBitmap != null) && !pollutedBitmap.isRecycled()) {
				pollutedBitmap.recycle();
			}
			throw e;
		} catch (OutOfMemoryError e) {
			if ((pollutedBitmap != null) && !pollutedBitmap.isRecycled()) {
				pollutedBitmap.recycle();
			}
			throw e;
		}
	}

	private static InputStream openInputStream(Context context, Uri uri) throws IOException {

		// A null Uri is reported as IOException so the callers' IOException handling, including
		// the onException overloads, also covers it.
		if (uri == null) { throw new IOException("uri=null"); }

		// apk内のasset対応
		if (uri.toString().contains(ANDROID_ASSETS)) {
			// Every occurrence of the asset prefix is removed, leaving a path relative to the APK
			// assets; for example, the prefix followed by img/a.png opens img/a.png.
			String fileName = uri.toString().replace(ANDROID_ASSETS, "");
			return new BufferedInputStream(context.getAssets().open(fileName)); }
		else {
			return new BufferedInputStream(context.getContentResolver().openInputStream(uri));
		}

	}
	private static final String ANDROID_ASSETS = "file:///android_asset/";


	private static final Rect NORECT = new Rect(-1, -1, -1, -1);

	/**
	 * Returns 0 when any size is below 1. Otherwise the ratio of the tighter side is rounded up
	 * and then raised to a power of two: 4000x3000 into a 1000x1000 box gives ceil(4.0)=4, which
	 * stays 4, while 3000x2000 gives 3, and highestOneBit(2)<<1 makes it 4, so the result fits
	 * within the box.
	 */
	private static int getInSampleSize(Options options, int maxWidth, int maxHeight) {
		if ((options.outWidth < 1) || (options.outHeight < 1) || (maxWidth < 1) || (maxHeight < 1)) {
			return 0;
		} else {

			// 指定ピクセルに収まる縮小倍率（切り上げ）
			int sampleSize = (int) Math.ceil(Math.max(options.outWidth / (float) maxWidth, options.outHeight / (float) maxHeight));
			// デコーダは2の累乗に切り下げるため、2の累乗に切り上げる
			return sampleSize <= 1 ? 1 : Integer.highestOneBit(sampleSize - 1) << 1;
		}
	}

	private static Bitmap decodeStream(InputStream is) {
		synchronized (SYNCOBJ) { return BitmapFactory.decodeStream(is); }
	}

	private static Bitmap decodeStream(InputStream is, Rect outPadding, Options opts) {
		synchronized (SYNCOBJ) { return BitmapFactory.decodeStream(is, outPadding, opts); }
	}

	@TargetApi(VERSION_CODES.HONEYCOMB_MR2)
	public static Rect getDisplayRectSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Before API 13, Display has no getRectSize, so the deprecated width and height getters
		// fill the rectangle.
		if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB_MR2) {
			// 非推奨APIを使用
			Rect r = new Rect();
			r.left = r.top = 0;
			r.right = display.getWidth();
			r.bottom = display.getHeight();

			return r;
		} else {
			Rect r = new Rect();
			display.getRectSize(r);

			return r;
		}
	}

	/**
	 * 機能
	 *   引数Bitmapを指定倍率で拡縮する
	 * @param srcBitmap 元Bitmap
	 * @param scalePoint	x:横倍率 y:縦倍率
	 * @return 拡縮したBitmap
	 */
	public static Bitmap stretchBitmap(Bitmap srcBitmap, PointF scalePoint) {

		Matrix matrix = new Matrix();

		// The factors multiply the size, so a 200x100 bitmap with x=1 and y=2 becomes 200x200.
		matrix.postScale(scalePoint.x, scalePoint.y);

		Bitmap nppressedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

		return Preconditions.checkNotNull(nppressedBitmap);
	}


	private static final float FLOAT_ZERO_THRESHOLD = 0.0001f;

	/**
	 * 機能
	 * srcNativeSizeからdstNativeSizeへの倍率でBitmapを拡縮して返す
	 * サイズが同じ場合は元のBitmapを返す
	 * */
	public static Bitmap stretchBitmapAdjustAspect(Bitmap srcBitmap, PointF srcNativeSize, PointF dstNativeSize) {
		//サイズ等倍の場合
		if ( // float等倍チェック
		Math.abs(dstNativeSize.x - srcNativeSize.x) < BitmapUtil.FLOAT_ZERO_THRESHOLD && Math.abs(dstNativeSize.y - srcNativeSize.y) < BitmapUtil.FLOAT_ZERO_THRESHOLD) {
			// When both axes are equal within FLOAT_ZERO_THRESHOLD, the same instance comes back,
			// so callers cannot assume they hold a separate bitmap that can be recycled on its
			// own.
			return srcBitmap;
		}
		return stretchBitmap(srcBitmap, new PointF(dstNativeSize.x / srcNativeSize.x, dstNativeSize.y / srcNativeSize.y));
	}
	/**
	 * 機能
	 * 短い方の辺を長い方の辺に合わせて拡大する
	 * 縦横が同じ場合は等倍
	 * */
	public static Bitmap stretchBitmapAdjustAspect(Bitmap srcBitmap, PointF srcNativeSize) {
		// Both sides grow to the longer one: a srcNativeSize of 200x100 gives a target of 200x200
		// and scale factors of 1 and 2, while a square size returns the bitmap unchanged.
		float fillFrameLength = Math.max(srcNativeSize.x, srcNativeSize.y); // near MAX size
		return stretchBitmapAdjustAspect(srcBitmap, srcNativeSize, new PointF(fillFrameLength, fillFrameLength));
	}


	/**
	 * The dp value is rounded to whole pixels first, so the results move in steps of one pixel's
	 * width in microns.
	 */
	public static float dp2microns(Context context, float dp, int dpi) {
		return px2microns(dp2px(context, dp), dpi);
	}
	public static float micron2dp(Context context, int microns, int dpi) {
		return px2dp(context, micron2px(microns, dpi));
	}
	public static float px2dp(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
	/**
	 * Adding 0.5 before the cast rounds positive values to the nearest pixel; for example, 3 dp at
	 * density 2.625 gives 7.875 + 0.5, which becomes 8.
	 */
	public static int dp2px(Context context, float dp) {
		return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
	};


	public static int micron2px(int microns, int dpi) {
		// Microns become millimetres (/1000), then inches (/25.4), then pixels (*dpi), rounded to
		// the nearest pixel: 25400 microns at 300 dpi gives 300 px.
		return (int) ((microns / 1000f / 25.4f * dpi) + 0.5f);
	};
	public static int px2microns(int px, int dpi) {
		// The reverse of micron2px, but truncated rather than rounded: 300 px at 300 dpi gives
		// 25400.
		return (int) (px / (float) dpi * 25.4f * 1000f);
	};

	@TargetApi(VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap loadRectBitmap(Context context, Uri uri, Rect area, Options options) throws IOException {
		// The stream is opened through ContentResolver directly rather than openInputStream, so
		// asset-prefix Uris are not mapped to the assets here.
		InputStream is = context.getContentResolver().openInputStream(uri);
		BitmapRegionDecoder rgn = null;
		try {
			rgn = BitmapRegionDecoder.newInstance(is, true);//isShareable=true
			// The caller's Options object is changed here, and its other fields, such as
			// inSampleSize, apply to the region decode.
			options.inJustDecodeBounds = false;
			//decodeStreamと同じオブジェクトで同期
			synchronized (SYNCOBJ) {
				Bitmap result = rgn.decodeRegion(area, options);
				// A null region throws IOException; on every path the finally block recycles the
				// region decoder and closes the stream.
				if (result == null) { throw new IOException("BitmapRegionDecoder#decodeRegion()=null"); }
				return result;
			}
		} finally {
			if (rgn != null) {
				rgn.recycle();
			}
			if (is != null) {
				is.close();
			}
		}
	}
	public static Bitmap loadRectBitmap(Context context, Uri uri, Rect area) throws IOException {
		return loadRectBitmap(context, uri, area, new Options());
	}

	/**
	 * Bitmapを指定角度回転させる
	 * autoRecycleがtrueで新しいBitmapが作られた場合は元Bitmapを解放する
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean autoRecycle) throws IOException {
		// Multiples of 360 return the same instance untouched, so autoRecycle has no effect in
		// that case.
		if ((degrees % 360) == 0) {
			return bitmap;
		} else {

			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);

			//再サンプリングが発生するが、わずかな画質劣化に留まる
			Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (resultBitmap == null) { throw new IOException("rotateBitmap() can't rotate(" + degrees + ") bitmap result=null "); }
			// createBitmap can return the source itself, so the source is recycled only when a
			// separate bitmap was produced and autoRecycle is set.
			if (resultBitmap != bitmap && autoRecycle) {
				bitmap.recycle();// 元インスタンスを解放
			}
			return resultBitmap;
		}
	}

	/**
	 * 機能
	 * canvasRectにBitmapが収まる最大倍率を返す
	 */
	public static float computeFitInDisplayRatio(Rect canvasRect, Bitmap bitmap) {
		// The smaller axis ratio keeps both sides inside the canvas: a 1080x1920 canvas and a
		// 2160x1440 bitmap give min(0.5, 1.33) = 0.5.
		return Math.min((float) canvasRect.width() / bitmap.getWidth(), (float) canvasRect.height() / bitmap.getHeight());
	}

	/**
	 * PNG形式で保存するのみ
	 */
	public static void saveBitmapDebugOnly(Bitmap croppedBitmap, String fileName) {
		//nullなどの場合保存は行わない
		if (croppedBitmap == null || fileName == null) { return; }

		// Any Throwable, including a missing directory or an OutOfMemoryError, is swallowed, so
		// the caller gets no sign of failure.
		try {
			File dst = new File(fileName);
			OutputStream fos = new FileOutputStream(dst);
			try {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		} catch (Throwable e) {
		}
	}

}
