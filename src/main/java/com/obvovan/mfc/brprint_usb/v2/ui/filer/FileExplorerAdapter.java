/*
 * Turns a list of FileInfo rows into list rows or grid cells for an adapter view. The four show
 * flags and the keyword pick the layout, the detail line and the bold part of the name. None of
 * the setters calls notifyDataSetChanged, so the caller has to call it for a change to appear.
 * FileExplorerUtil.getRootPaths hands over the storage roots, and their rows get no date.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the file explorer for its three views: list (icon, name, date), grid (icon, name) and
 * files only (icon, name, folder). Search results show the folder too, with the keyword in bold.
 */
public class FileExplorerAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Null until setResults is called; getCount then reports zero, so no row is asked for.
     */
    private ArrayList<FileInfo> results = null;
    /**
     * Rows are matched against this list by path in isRoot. Until FileExplorerUtil.getRootPaths
     * fills it, every list row shows a date.
     */
    private List<FileInfo> rootPaths = new ArrayList<>();
    private boolean showListView = true;
    private boolean showGridView = false;
    private boolean showFileOnly = false;
    /**
     * The flags are independent of each other. getView checks search result and file only before
     * list view, so in a search the path wins over the date.
     */
    private boolean showSearchResult = false;
    /**
     * Never null, because setKeyWord turns null into DEFAULT_KEYWORD, and highlight reads its
     * length without a check.
     */
    private String keyWord = FileExplorerUtil.DEFAULT_KEYWORD;

    public FileExplorerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list is shown as given, not copied; null shows nothing.
     */
    public void setResults(ArrayList<FileInfo> results) {
        this.results = results;
    }

    void setRootPaths(List<FileInfo> rootPaths) {
        // Copied, so later changes to the caller's list don't change which rows count as roots.
        this.rootPaths = new ArrayList<>(rootPaths);
    }

    public void setShowListView(boolean showListView) {
        this.showListView = showListView;
    }

    public void setShowGridView(boolean showGridView) {
        this.showGridView = showGridView;
    }

    public void setShowFileOnly(boolean showFileOnly) {
        this.showFileOnly = showFileOnly;
    }

    public void setShowSearchResult(boolean showSearchResult) {
        this.showSearchResult = showSearchResult;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord == null ? FileExplorerUtil.DEFAULT_KEYWORD : keyWord;
    }

    @Override
    public int getCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types: list row (0) and grid cell (1). The adapter view then recycles a convertView
        // only into the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the flags, not the position, so every row shares it. Search results
        // use the list row even while the grid is shown.
        return (showGridView && !showSearchResult) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final boolean grid = getItemViewType(position) == 1;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(grid ? R.layout.vp_filer_grid_item : R.layout.vp_filer_list_item, parent, false);
        }
        final FileInfo info = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.vp_filer_item_icon);
        TextView name = (TextView) view.findViewById(R.id.vp_filer_item_name);
        // Null when the inflated layout has no detail view. The block below then leaves it alone.
        TextView detail = (TextView) view.findViewById(R.id.vp_filer_item_detail);

        icon.setImageResource(getIcon(info));
        name.setText(highlight(info.getFileName()));

        if (detail != null) {
            // For example, a search shown in list view gets the file's path, not its date. A root
            // row in list view gets neither.
            if (showSearchResult || showFileOnly) {
                detail.setText(info.getFilePath());
                detail.setVisibility(View.VISIBLE);
            } else if (showListView && !isRoot(info)) {
                // Uses the user's date format setting for the last-modified time, date only.
                detail.setText(DateFormat.getDateFormat(context).format(new Date(info.getLastModified())));
                detail.setVisibility(View.VISIBLE);
            } else {
                // Every branch sets the visibility, since a recycled view may still show the line
                // of the row it held before.
                detail.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Compares paths as exact strings, one root at a time.
     */
    private boolean isRoot(FileInfo info) {
        for (FileInfo root : rootPaths) {
            if (root.getFilePath().equals(info.getFilePath())) {
                return true;
            }
        }
        return false;
    }

    private static int getIcon(FileInfo info) {
        if (info.isDir()) {
            return R.drawable.cloud_icon_folder;
        }
        // A zero id from MimeType falls back to the text icon.
        int id = MimeType.getIconByExt(MimeType.getExtByFilename(info.getFileName()));
        return id != 0 ? id : R.drawable.cloud_icon_txt;
    }

    /**
     * Bolds the first match of the keyword in the name, searching the name in lower case of the
     * default locale. For example, "Report.pdf" with keyword "port" gives i = 2, so characters 2
     * to 6 are bold. Outside search results, or when there is no match, the plain name is
     * returned.
     */
    private CharSequence highlight(String name) {
        if (!showSearchResult || keyWord.length() == 0) {
            return name;
        }
        int i = name.toLowerCase(Locale.getDefault()).indexOf(keyWord);
        if (i < 0) {
            return name;
        }
        SpannableString s = new SpannableString(name);
        s.setSpan(new StyleSpan(Typeface.BOLD), i, i + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
