package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import android.content.Context;
import android.os.Environment;

import com.obvovan.mfc.brprint_usb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists what the file explorer shows: the storage roots, and under them the folders and the files
 * it can print (text, PDF, Word, PowerPoint, Excel). Hidden entries (name starting with a dot)
 * are left out. Folders come first, then files, each by name ignoring case. The long walks stop
 * early once setIsCancelled(true) is called.
 */
public class FileExplorerUtil {

    /**
     * The path of the root list (the storage roots), not a folder.
     */
    public static final String DEFAULT_PATH = "/";

    public static final String DEFAULT_KEYWORD = "";

    private static final String[] PRINTABLE_EXTS = {".txt", ".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx"};

    private static final Comparator<FileInfo> ORDER = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo a, FileInfo b) {
            if (a.isDir() != b.isDir()) {
                return a.isDir() ? -1 : 1;
            }
            return a.getFileName().compareToIgnoreCase(b.getFileName());
        }
    };

    private final Context context;
    private final FileExplorerAdapter adapter;
    private volatile boolean isCancelled = false;
    private ArrayList<FileInfo> allFilesInStorage = new ArrayList<>();

    public FileExplorerUtil(Context context, FileExplorerAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public void setIsCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    /**
     * The primary storage and every mounted removable volume, named for the list. The adapter is
     * told which paths are roots, to show them with their storage names.
     */
    public ArrayList<FileInfo> getRootPaths() {
        ArrayList<FileInfo> roots = findRootPaths();
        adapter.setRootPaths(roots);
        return roots;
    }

    private ArrayList<FileInfo> findRootPaths() {
        ArrayList<FileInfo> roots = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.isDirectory()) {
            roots.add(new FileInfo(context.getString(R.string.vp_filer_internal_storage), primary.getPath(), true, primary.lastModified(), 0));
        }
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File appDir : appDirs) {
                File root = volumeRoot(appDir);
                if (root == null || !root.isDirectory() || containsPath(roots, root.getPath())) {
                    continue;
                }
                roots.add(new FileInfo(root.getName(), root.getPath(), true, root.lastModified(), 0));
            }
        }
        return roots;
    }

    /**
     * The volume root of an app folder: the part before "/Android/data/".
     */
    private static File volumeRoot(File appDir) {
        if (appDir == null) {
            return null;
        }
        String path = appDir.getPath();
        int i = path.indexOf("/Android/data/");
        return i > 0 ? new File(path.substring(0, i)) : null;
    }

    private static boolean containsPath(List<FileInfo> list, String path) {
        for (FileInfo info : list) {
            if (info.getFilePath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folders and printable files directly in path (files only when isFileOnly), sorted.
     */
    public ArrayList<FileInfo> getFilesOrFoldersInPath(String path, boolean isFileOnly) {
        ArrayList<FileInfo> result = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (isCancelled) {
                break;
            }
            if (isShown(f) && !(isFileOnly && f.isDirectory())) {
                result.add(new FileInfo(f));
            }
        }
        Collections.sort(result, ORDER);
        return result;
    }

    /**
     * Every printable file under every storage root, sorted. The list is kept for
     * getSearchResultsInList.
     */
    public ArrayList<FileInfo> getAllFilesInStorage() {
        ArrayList<FileInfo> result = new ArrayList<>();
        for (FileInfo root : findRootPaths()) {
            walk(new File(root.getFilePath()), null, false, result);
        }
        Collections.sort(result, ORDER);
        allFilesInStorage = result;
        return new ArrayList<>(result);
    }

    /**
     * Folders and printable files under searchPath (every root for DEFAULT_PATH) whose name holds
     * the keyword, ignoring case.
     */
    public ArrayList<FileInfo> getSearchResults(String searchPath, String keyword) {
        ArrayList<FileInfo> result = new ArrayList<>();
        String key = keyword.toLowerCase(Locale.getDefault());
        if (DEFAULT_PATH.equals(searchPath)) {
            for (FileInfo root : findRootPaths()) {
                walk(new File(root.getFilePath()), key, true, result);
            }
        } else {
            walk(new File(searchPath), key, true, result);
        }
        Collections.sort(result, ORDER);
        return result;
    }

    /**
     * Like getSearchResults, but over the list made by getAllFilesInStorage, so files only.
     */
    public ArrayList<FileInfo> getSearchResultsInList(String searchPath, String keyword) {
        ArrayList<FileInfo> result = new ArrayList<>();
        String key = keyword.toLowerCase(Locale.getDefault());
        String prefix = searchPath.endsWith(File.separator) ? searchPath : searchPath + File.separator;
        for (FileInfo info : allFilesInStorage) {
            if (isCancelled) {
                break;
            }
            boolean under = DEFAULT_PATH.equals(searchPath) || info.getFilePath().startsWith(prefix);
            if (under && info.getFileName().toLowerCase(Locale.getDefault()).contains(key)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Adds the printable files below dir, and with withDirs the folders too, whose name holds key
     * (any name for a null key).
     */
    private void walk(File dir, String key, boolean withDirs, List<FileInfo> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (isCancelled) {
                return;
            }
            if (!isShown(f)) {
                continue;
            }
            boolean match = key == null || f.getName().toLowerCase(Locale.getDefault()).contains(key);
            if (f.isDirectory()) {
                if (withDirs && match) {
                    out.add(new FileInfo(f));
                }
                walk(f, key, withDirs, out);
            } else if (match) {
                out.add(new FileInfo(f));
            }
        }
    }

    /**
     * Not hidden, and a folder or a file of a printable type.
     */
    static boolean isShown(File f) {
        if (f.getName().startsWith(".")) {
            return false;
        }
        return f.isDirectory() || isPrintableFile(f.getName());
    }

    static boolean isPrintableFile(String name) {
        String ext = MimeType.getExtByFilename(name);
        for (String e : PRINTABLE_EXTS) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
