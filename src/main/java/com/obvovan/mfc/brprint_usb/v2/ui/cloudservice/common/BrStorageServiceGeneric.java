/*
 * Static helpers for the cloud service screens. They parse remote paths into file names, parents,
 * Evernote guids and note names. They order listings while setting each file's local cache path.
 * They parse service timestamps in several formats, classify OneDrive error messages, and measure
 * the device screen and storage. The listing methods take the StorageObj lists made by
 * getStorageObject and mutate those objects in place while returning a new ordered list. Apart
 * from the two constants, no state is shared between calls.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.StatFs;
import android.view.WindowManager;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class BrStorageServiceGeneric {


    /**
     * Cache folder taken from TheDir.PrintFunc once, when the class loads.
     */
    public static final File CHACHE_FOLDER = TheDir.PrintFunc.getDir();

    /**
     * The key includes the class's simple name, so renaming the class changes the key and stored
     * account names would no longer be found.
     */
    public static final String SHARED_PREF_ACCOUNT_NAME = "share.prefs.account.name" + BrStorageServiceGeneric.class.getSimpleName();


    /**
     * Returns the last non-empty segment between separators: "/a/b.pdf" gives "b.pdf", "a/b/"
     * gives "b", and "" or "/" give the separator itself.
     */
    public static String getFileName(String path) {
        String lastFileName = null;
        StringTokenizer st = new StringTokenizer(path, File.separator);
        while (st.hasMoreTokens()) {
            lastFileName = st.nextToken();
        }
        if (lastFileName == null) {

            return File.separator;
        } else {
            return lastFileName;
        }
    }

    /**
     * Splits the input into three groups: shared folders (parent path equal to the fixed value),
     * other folders, and files. Each file gets a local path, in thumbDir for JPEG and in
     * downloadDir for everything else. Shared folders keep their input order; folders, then files,
     * follow, each sorted by title.
     */
    public static List<StorageObj> sortAndSetLocalThumbPathofFile(List<StorageObj> objList, String thumbDir, String downloadDir) {
        List<StorageObj> tmpList = new ArrayList<StorageObj>();
        List<StorageObj> folderList = new ArrayList<StorageObj>();
        List<StorageObj> fileList = new ArrayList<StorageObj>();

        int size = objList.size();
        for (int i = 0; i < size; i++) {
            if (objList.get(i).isDir()) {
                String parentPath = getParentPath(objList.get(i).getPath());
                // shared folders are listed first, unsorted
                if (parentPath.equals("124ba75593ce4caeabf7fa225860f0e6")) {
                    objList.get(i).setIsSharedFolder(true);
                    tmpList.add(objList.get(i));
                } else {
                    folderList.add(objList.get(i));
                }
            } else {
                if ("image/jpeg".equals(objList.get(i).getObjectType())) {

                    // A name without a known extension gets one from MIME2EXT for its type; for
                    // example, modified time "100" and path "/a/b" produce thumbDir + "/100_a_b"
                    // plus that extension.
                    if (StorageFileType.getExtByFilename(getFileName(objList.get(i).getPath())) == null) {
                        objList.get(i).setLocalFilePath(thumbDir + File.separator + pathStringReplace(objList.get(i).getModifiedTime() + objList.get(i).getPath()) + StorageFileType.MIME2EXT.get(objList.get(i).getObjectType())); //object
                    } else {
                        objList.get(i).setLocalFilePath(thumbDir + File.separator + pathStringReplace(objList.get(i).getModifiedTime() + objList.get(i).getPath())); //object
                    }
                } else {
                    if (StorageFileType.getExtByFilename(getFileName(objList.get(i).getPath())) == null) {
                        // Files without an extension are named from the title rather than the
                        // path: time "100" and title "Report" become "100_Report" plus the MIME
                        // extension.
                        objList.get(i).setLocalFilePath(downloadDir + File.separator + pathStringReplace(objList.get(i).getModifiedTime() + File.separator + objList.get(i).getTitle()) + StorageFileType.MIME2EXT.get(objList.get(i).getObjectType())); //object
                    } else {
                        objList.get(i).setLocalFilePath(downloadDir + File.separator + pathStringReplace(objList.get(i).getModifiedTime() + objList.get(i).getPath())); //object

                    }
                }
                fileList.add(objList.get(i));
            }
        }

        tmpList.addAll(sort(folderList));
        tmpList.addAll(sort(fileList));

        return tmpList;
    }

    /**
     * Evernote variant: a notebook is marked shared only when shared is true and its parent path
     * matches the fixed value, and it stays sorted among the other notebooks. Notes get a
     * thumbnail path from modified time plus guid, and follow the notebooks in input order.
     */
    public static List<StorageObj> sortAndSetLocalThumbPathofNote(List<StorageObj> objList, String thumbDir, String fileDir, boolean shared) {
        List<StorageObj> tmpList = new ArrayList<StorageObj>();
        List<StorageObj> notelList = new ArrayList<StorageObj>();
        List<StorageObj> folderList = new ArrayList<StorageObj>();

        int size = objList.size();
        for (int i = 0; i < size; i++) {
            if (objList.get(i).isDir()) {
                if (shared) {
                    String parentPath = objList.get(i).getParentPath();
                    if (parentPath.equals("124ba75593ce4caeabf7fa225860f0e6")) {
                        objList.get(i).setIsSharedFolder(true);
                    }
                }
                folderList.add(objList.get(i));
            } else {
                String fullpath = thumbDir + File.separator + pathStringReplace(objList.get(i).getModifiedTime() + getEvernoteGuid(objList.get(i).getPath()));
                objList.get(i).setLocalFilePath(fullpath);
                notelList.add(objList.get(i));
            }
        }

        tmpList.addAll(sortNotebook(folderList));
        tmpList.addAll(notelList);

        return tmpList;
    }

    /**
     * Orders notebooks by the text after the first '/', lower-cased with Locale.US; the input list
     * itself is sorted and returned.
     */
    private static List<StorageObj> sortNotebook(List<StorageObj> objList) {
        // obj sort
        Comparator cmp = new Comparator<StorageObj>() {
            public int compare(StorageObj o1, StorageObj o2) {
                String o1Title = getEvernoteNotename(o1.getPath()).toLowerCase(Locale.US);
                String o2Title = getEvernoteNotename(o2.getPath()).toLowerCase(Locale.US);

                return o1Title.compareTo(o2Title);
            }
        };

        Collections.sort(objList, cmp);

        return objList;
    }

    /**
     * Sorts in place by title, lower-cased with Locale.US so case is ignored, for example "apple"
     * before "Banana"; compareTo then orders by UTF-16 code unit.
     */
    private static List<StorageObj> sort(List<StorageObj> objList) {
        // obj sort
        Comparator cmp = new Comparator<StorageObj>() {
            public int compare(StorageObj o1, StorageObj o2) {
                String o1Title = o1.getTitle().toLowerCase(Locale.US);
                String o2Title = o2.getTitle().toLowerCase(Locale.US);

                return o1Title.compareTo(o2Title);
            }
        };

        Collections.sort(objList, cmp);

        return objList;
    }

    /**
     * Turns a remote path into one file name by replacing the separator, ':' and '|' with '_';
     * "a:b|c/d" becomes "a_b_c_d".
     */
    public static String pathStringReplace(String str) {
        String tmp;

        tmp = str.replace(File.separator, "_");
        tmp = tmp.replace(":", "_");
        tmp = tmp.replace("|", "_");

        return tmp;
    }

    /**
     * Entities for which StorageObj.create returns null are dropped, so the result may be shorter
     * than the input.
     */
    public static List<StorageObj> getStorageObject(List<Entity> list) {
        List<StorageObj> objList = new ArrayList<StorageObj>();

        for (Entity entity : list) {
            StorageObj tmp = StorageObj.create(entity);

            if (tmp != null) {
                objList.add(tmp);
            }
        }

        return objList;
    }

    /**
     * Everything before the last separator: "/a/b" gives "/a" and "a/b" gives "a"; a path with one
     * token or none, such as "a" or "/a", gives "/".
     */
    public static String getParentPath(String path) {
        String parentPath = null;
        StringTokenizer st = new StringTokenizer(path, File.separator);
        int count = st.countTokens();
        if (count <= 1) {
            parentPath = "/";
        } else {
            parentPath = path.substring(0, path.lastIndexOf(File.separator));
        }
        return parentPath;
    }

    /**
     * Formats with the default locale's date-time style in the device time zone.
     */
    public static String toLocaleString(Date date) {
        DateFormat dateformat = DateFormat.getDateTimeInstance();
        String strDate = dateformat.format(date);

        return strDate;
    }

    /**
     * Null input returns the current time, while text that no pattern accepts returns null, so
     * callers see two different fallbacks.
     */
    public static Date stringtoDate(String str) {
        Date retDate = new Date();

        if (str == null) {
            return retDate;
        }

        // The Z is a quoted literal in these patterns, so each formatter is set to read the time
        // in UTC. Patterns are tried in order: whole seconds, then "_" with six fraction
        // digits, then "." with milliseconds.
        if (str.endsWith("Z")) {

            // Cleared first so that when all three patterns fail the method returns null.
            retDate = null;
            try {
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                retDate = simpledateformat.parse(str);
            } catch (ParseException e) {
                // S counts milliseconds, so only the first three of six fraction digits are kept
                // before parsing.
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss_SSSSSS'Z'", Locale.US);
                simpledateformat.setLenient(true);
                simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    // The regex trims only a six-digit fraction at the end: "_123456Z" becomes
                    // "_123Z", which SSSSSS then reads as 123 milliseconds.
                    retDate = simpledateformat.parse(str.replaceFirst("_(\\d{3})\\d{3}Z$", "_$1Z"));
                } catch (ParseException e1) {

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    format.setLenient(true);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        retDate = format.parse(str);
                    } catch (ParseException e2) {

                        retDate = null;
                    }
                }

            }
        } else {

            // An unquoted Z reads a numeric offset such as "+0900"; this branch uses the device
            // time zone only for fields the offset does not fix, and failure returns null.
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            retDate = null;
            try {
                retDate = simpledateformat.parse(str);

            } catch (ParseException e1) {

                retDate = null;
            }
        }
        return retDate;
    }


    /**
     * Returns available bytes on external storage. Both values are long, so the product of the int
     * block counts cannot overflow. An unmounted card leaves blockCount 0 and returns 0.
     */
    public static long getSDcardCapacity() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        long blockCount = 0;
        long blockSize = 1;
        if (sdCardExist) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            try {
                blockCount = sf.getAvailableBlocks();
                blockSize = sf.getBlockSize();
            } catch (Exception e) {
            }

        }

        return blockCount * blockSize;
    }

    /**
     * True for any message containing "timed out", or for one equal to a list entry; the match is
     * exact and case-sensitive, and null gives false.
     */
    public static boolean isOneDriveInternalError(String msg) {
        if (msg == null) {
            return false;
        }

        if (-1 != msg.indexOf("timed out")) {
            return true;
        }

        List<String> list = new ArrayList<String>();
        list.addAll(getOnedriveErrorMsg());
        for (String str : list) {
            if (str.equals(msg)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A new list is built on every call; entries must match the received message character for
     * character, including the localized variants.
     */
    private static List<String> getOnedriveErrorMsg() {
        List<String> list = new ArrayList<String>();

        list.add("SSL handshake timed out");
        list.add("Unable to resolve host \"login.live.com\": No address associated with hostname");
        list.add("Connection to https://login.live.com refused");
        list.add("Unable to resolve host \"apis.live.net\": No address associated with hostname");
        list.add("The URL could not be found.");
        list.add("The connection to the server was unsuccessful.");
        list.add("Couldn't find the URL.");
        list.add("An error occured while communicating with the server during the operation. Please try again later.");
        list.add("The connection to the server timed out.");
        list.add("URLが見つかりませんでした。");
        list.add("URL が見つかりません。");
        list.add("サーバーへの接続がタイムアウトになりました。");
        list.add("サーバーへの接続に失敗しました。");
        list.add("安全な接続を確立できませんでした。");
        // =========chrome=========
        list.add("net::ERR_NAME_NOT_RESOLVED");
        list.add("net::ERR_ADDRESS_UNREACHABLE");
        list.add("net::ERR_CONNECTION_REFUSED");
        list.add("net::ERR_CONNECTION_TIMED_OUT");
        list.add("net::ERR_SOCKET_NOT_CONNECTED");
        list.add("net::ERR_CONNECTION_RESET");
        list.add("net::ERR_TIMED_OUT");
        list.add("找不到该网址。");
        list.add("无法连接到服务器。");
        list.add("无法建立安全连接。");
        list.add("与服务器的连接超时。");


        return list;
    }

    /**
     * @param str
     * @return str of no extension
     */
    public static String getFileNameNoEx(String str) {
        // Cuts at the last dot: "a.b.pdf" gives "a.b" and ".pdf" gives ""; null, empty or dotless
        // input comes back unchanged.
        if ((str != null) && (str.length() > 0)) {
            int dot = str.lastIndexOf('.');
            if ((dot > -1) && (dot < (str.length()))) {
                return str.substring(0, dot);
            }
        }
        return str;
    }


    /**
     * First path segment: "guid/name" gives "guid"; a path of a single token comes back unchanged.
     */
    public static String getEvernoteGuid(String path) {
        String parentPath = null;
        StringTokenizer st = new StringTokenizer(path, File.separator);
        int count = st.countTokens();
        if (count <= 1) {
            parentPath = path;
        } else {
            parentPath = path.substring(0, path.indexOf(File.separator));
        }
        return parentPath;
    }

    /**
     * Text after the first '/': "guid/My Notes" gives "My Notes"; null or a string without '/'
     * gives the separator.
     */
    public static String getEvernoteNotename(String str) {
        if (str == null) {
            return File.separator;
        }
        int i = str.indexOf('/');
        if (i < 0) {
            return File.separator;
        }

        return str.substring(++i, str.length());
    }

    /**
     * Deletes any existing file, creates a new one, and writes the bytes only if the file exists
     * afterwards; the File is returned either way, and IOException from creating or writing
     * propagates.
     */
    public static File writeFileToSD(byte[] bytes, String fileName) throws IOException {
        File file = new File(fileName);
        boolean delFlag = file.delete();
        Log.w("delect result", "delete file " + (delFlag ? "successfully" : "falied"));


        boolean createFlag = file.createNewFile();
        Log.w("create result", "create file " + (createFlag ? "successfully" : "falied"));


        if (file.exists()) {
            FileOutputStream fos = new FileOutputStream(fileName);

            try {
                fos.write(bytes);
                fos.flush();
                fos.close();
            } finally {
                if (Collections.singletonList(fos).get(0) != null) {
                    fos.close();
                }

            }
        }
        return file;
    }


    /**
     * Second-to-last segment: "a/guid/key" gives "guid". The path must contain a separator,
     * because lastIndexOf returning -1 makes substring throw.
     */
    public static String getNoteGuid(String path) {
        String NoteGuid = null;
        String parentPath = path.substring(0, path.lastIndexOf(File.separator));
        StringTokenizer st = new StringTokenizer(parentPath, File.separator);
        while (st.hasMoreTokens()) {
            NoteGuid = st.nextToken();
        }
        if (NoteGuid == null) {

            return File.separator;
        } else {
            return NoteGuid;
        }
    }

    /**
     * Last segment, as in getFileName: "a/guid/key" gives "key", and no tokens give the separator.
     */
    public static String getNoteSharedKey(String path) {
        String key = null;
        StringTokenizer st = new StringTokenizer(path, File.separator);
        while (st.hasMoreTokens()) {
            key = st.nextToken();
        }
        if (key == null) {

            return File.separator;
        } else {
            return key;
        }
    }

    /**
     * Exact, case-sensitive match against five image MIME types; null gives false.
     */
    public static boolean getIsImage(String objType) {
        if ("image/png".equals(objType) ||
                "image/x-ms-bmp".equals(objType) ||
                "image/jpeg".equals(objType) ||
                "image/bmp".equals(objType) ||
                "image/gif".equals(objType) ) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @description px convert to dip
     */
    public static int pxConversionToDip(Context context , float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * @description Gets the number of pixels in screen width
     */
    @SuppressWarnings("deprecation")
    public static int windowDefaultDisplay(Context context){
        WindowManager windowManager = (WindowManager)context.getSystemService(android.content.Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getWidth();
    }
    /**
     * @description Gets the number of screen width (conversion dip)
     */
    public static int windowDefaultDisplayByDip(Context context){
        // Screen width in dp, using the same rounding as pxConversionToDip.
        return pxConversionToDip(context,windowDefaultDisplay(context));
    }

    /**
     * The >= comparison on the masked size bits makes both the large and xlarge size classes count
     * as tablets.
     */
    public static boolean isTablet(Context context){
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
