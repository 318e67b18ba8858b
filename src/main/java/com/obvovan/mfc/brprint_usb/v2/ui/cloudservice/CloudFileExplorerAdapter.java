/*
 * Feeds a list or grid widget with rows for cloud storage entries (files, folders, photos, notes),
 * using a list or grid layout per mode and, while searching, colouring matches of the query in
 * titles. getView hands each entry to a visitor whose visit method first picks or inflates the row
 * layout, leaving it in the shared mView field, and then fills it through setters that read the
 * ViewHolder from mView's tag. That order is required, since a setter run before the layout step
 * finds no holder or the holder of another layout. In grid mode with the footer on, getCount pads
 * the last row with blank cells and appends one footer cell, and getAddNum computes the sizes
 * those cells use.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageFile;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageFileType;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageFolder;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageNote;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageObj;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StoragePhoto;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.CustomEllipsizeTextview;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CloudFileExplorerAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this empty list with the caller's list itself, not a copy, so
	 * entries added to that list show up in the next getCount.
	 */
	private List<StorageObj> mStorageObjs = new ArrayList<StorageObj>();
	private Context mContext;
	private boolean mIsGridViewShow = false;
	public boolean mIsSearchedFiles = false;
	public boolean mIsEvernoteService = false;
	/**
	 * Query text that getColorFileName highlights and that title views receive in lowercase;
	 * setQuerStr turns null into an empty string.
	 */
	private String mQueryStr = "";
	/**
	 * Service id passed to getTitle; the value 4 routes parent-folder names through
	 * GoogleDriveUtility.
	 */
	private int mStorageServiceid = 0;
	/**
	 * When true, getCount adds blank cells and one footer cell after the real entries.
	 */
	private boolean mGridLoadMore = false;
	/**
	 * Count last returned by getCount; getView and getViewWhenOverSize compare positions against
	 * it, so it is only current after getCount has run.
	 */
	private int mCount = 0;
	/**
	 * Row being filled during one getView call; the set*Cache methods replace it with a freshly
	 * inflated view when convertView cannot be reused, and every setter reads its holder from it.
	 */
	private View mView;
	private GridView mGrid;
	/**
	 * Cell and footer sizes in pixels, written by getAddNum as a side effect and read by
	 * getViewWhenOverSize; they stay 0 until getCount runs with the footer on and a grid set.
	 */
	private int mItemWidth = 0;
	private int mItemHeight = 0;
	private int mContentWidth = 0;

	/**
	 * Lookup of one row's child views, stored as the row's tag. Grid rows fill only the two image
	 * views and the title; mCreatedTime and mSize stay null there, so only list-mode code touches
	 * them.
	 */
	private static final class ViewHolder {
		private ImageView mImageView;
		private ImageView mNoImageView;
		private TextView mTitle;
		private TextView mCreatedTime;
		private TextView mSize;
	}

	/**
	 * Caches the starting size in mCount so getView can bound positions before the first getCount.
	 */
	public CloudFileExplorerAdapter(Context context, List<StorageObj> staListInStorageServer, int mStorageServiceid) {
		this.mContext = context;
		this.mStorageObjs = staListInStorageServer;
		this.mStorageServiceid = mStorageServiceid;
		mCount = mStorageObjs.size();
	}

	public final void setGridViewShow(boolean b) {
		mIsGridViewShow = b;
	}

	public final void setSearchedFiles(boolean searchedFiles) {
		mIsSearchedFiles = searchedFiles;
	}

	public final void setIsEvernoteService(boolean isEvernoteService) {
		mIsEvernoteService = isEvernoteService;
	}

	@Override
	public final int getCount() {
		// Recomputed on each call so the count follows changes to the shared list. Example: 10
		// entries in a 4-column grid leave 2 empty cells, so the count is 10 + 2 + 1 = 13, with
		// positions 10 and 11 blank and 12 the footer.
		mCount = mStorageObjs.size();
		if (mGridLoadMore) {
			int addnum = getAddNum();
			mCount += (addnum + 1);
		}
		return mCount;
	}

	/**
	 * Without a grid getAddNum returns 0, so with the footer on only the footer cell is added.
	 */
	public final void setGridView(GridView mGrid) {
		this.mGrid = mGrid;
	}

	// Number of blank cells needed to fill up the last grid row
	private int getAddNum() {
		if (mGrid == null) {
			return 0;
		}
		// Also stores mItemWidth, mItemHeight and mContentWidth for the padding and footer cells;
		// the context must be an Activity for this display lookup.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Cell sizes are given in dp and scaled to pixels. At density 2.0 that gives 148 x
		// 228 px cells with 28 px spacing.
		mItemWidth = (int) Math.floor(74 * dm.density);
		mItemHeight = (int) Math.floor(114 * dm.density);
		int spacing = (int) Math.floor(14 * dm.density);
		Rect selectorRect = new Rect();
		mGrid.getSelector().getPadding(selectorRect);
		int padding = selectorRect.left + selectorRect.right;
		// Adding one spacing to the width lets n cells with n-1 gaps fit whenever n*(cell+spacing)
		// <= width+spacing. At density 2.0 on a 1080 px wide screen with no selector padding, 1108
		// / 176 gives 6 columns.
		int gridViewWidth = dm.widthPixels + spacing - padding;

		float mWidthHeightRate = 1.0f;
		float mColumnCutoff = 1.0f;
		int mColumnWidth = gridViewWidth;
		int itemMinWidthWithSpacing = (mItemWidth + spacing);
		// Both factors are 1, so this is simply the floor of the width over cell plus spacing.
		int columnOriginatingWidth = (int) Math.floor((mColumnWidth * mColumnCutoff)
				/ (itemMinWidthWithSpacing * mWidthHeightRate));
		// Entries in the last, partly filled row; 0 means all rows are full and no blank cells are
		// needed.
		int finishing = mStorageObjs.size() % columnOriginatingWidth;
		// Width spanned by a full row: cells, the gaps between them and the selector padding. With
		// the numbers above, 6*148 + 5*28 = 1028 px, which becomes the footer width.
		mContentWidth = mItemWidth * columnOriginatingWidth;
		mContentWidth = mContentWidth + ((columnOriginatingWidth - 1) * spacing);
		mContentWidth = mContentWidth + padding;
		if (finishing == 0) {
			return finishing;
		}
		// For example 20 entries in 6 columns leave 2 in the last row, so 4 blanks fill it.
		return columnOriginatingWidth - finishing;
	}

	@Override
	public final StorageObj getItem(int position) {
		// Only valid for positions below the entry count; blank and footer positions have no entry
		// behind them.
		return mStorageObjs.get(position);
	}

	@Override
	public final long getItemId(int position) {

		return position;
	}
	
	/**
	 * Turns the blank cells and footer on or off; takes effect on the next getCount.
	 */
	public final void setGridFootView(boolean bvalue) {
		mGridLoadMore = bvalue;
	}
	
	/**
	 * Blank padding cell: a centered container holding one empty horizontal row that fills it;
	 * getViewWhenOverSize sizes it to one grid cell.
	 */
	private static View createBlankView(Context context) {
		LinearLayout container = new LinearLayout(context);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(row, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		container.setGravity(Gravity.CENTER);
		return container;
	}

	private View getViewWhenOverSize(int position) {
		// The last position is the footer, sized to the content width from getAddNum so it spans a
		// full row.
		if (mGridLoadMore && position == (mCount - 1)) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.cloud_gridview_footview, null);
			layout.setLayoutParams(new AbsListView.LayoutParams(mContentWidth, AbsListView.LayoutParams.WRAP_CONTENT));
			return layout;
		} else if (mGridLoadMore && position >= mStorageObjs.size()) {
			View blankLayout = createBlankView(mContext);
			blankLayout.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
			return blankLayout;
		} else {
			// Reached when the footer is off but the position lies past the list, as when mCount
			// is left from a longer list; an empty view is returned.
			return new View(mContext);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Positions beyond the last computed count get the recycled view back unchanged.
		if (position >= mCount) {
			return convertView;
		}

		if (position >= mStorageObjs.size()) {
			return getViewWhenOverSize(position);
		}

		StorageObj curStaObj = mStorageObjs.get(position);
		// Starts from the recycled view; the layout step inside a visit method may swap in a newly
		// inflated one, and that is what is returned.
		mView = convertView;
		// accept dispatches to the visit overload matching the entry's type; each one first sets
		// up the layout and then fills it.
		curStaObj.accept(new StorageObj.Visitor() {
			@Override
			public void visit(StorageFile storageFile) {
				if (mIsGridViewShow) {
					setStorageObjectGridCache(mView, parent);
					setObjectTitle(storageFile);
				} else {
					setFileListCache(mView, parent);
					setFileProperty(storageFile);
				}
				// In both modes the icon comes from the MIME type via setFileImageId.
				setFileImageId(storageFile);
			}

			@Override
			public void visit(StorageFolder storageFolder) {
				if (mIsGridViewShow) {
					setStorageObjectGridCache(mView, parent);
				} else {
					// Shared folders get their own list layout and icon unless the service is
					// Evernote, where they look like plain folders.
					if (storageFolder.isSharedFolder() && (!mIsEvernoteService)) {
						setSharedFolderListCache(mView, parent);
					} else {
						setFolderListCache(mView, parent);
					}
				}
				if (storageFolder.isSharedFolder() && (!mIsEvernoteService)) {
					setIcon(R.drawable.cloud_icon_shared);
				} else {
					setIcon(R.drawable.cloud_icon_folder);
				}
				setFolderTitles(storageFolder);
			}

			@Override
			public void visit(StoragePhoto picture) {
				if (mIsGridViewShow) {
					setStorageObjectGridCache(mView, parent);
					setObjectTitle(picture);
				} else {
					setFileListCache(mView, parent);
					setFileProperty(picture);
				}
				// Photos and notes show their downloaded local file as thumbnail when it decodes,
				// else a fixed icon.
				setImageThumbIcon(picture.getLocalFilePath(), R.drawable.cloud_image_icon);
			}

			@Override
			public void visit(StorageNote storageNote) {
				if (mIsGridViewShow) {
					setStorageObjectGridCache(mView, parent);
					setObjectTitle(storageNote);
				} else {
					setFileListCache(mView, parent);
					setFileProperty(storageNote);
				}
				setImageThumbIcon(storageNote.getLocalFilePath(), R.drawable.cloud_icon_note);
			}
		});
		return mView;
	}

	/**
	 * Picks the fallback icon by exact MIME type match; the spreadsheet, document and presentation
	 * groups include the Google Drive types. A decodable local file still wins over the icon.
	 */
	private void setFileImageId(StorageFile storageFile) {
		// MIME types not listed here set no icon, so both image views are hidden.
		if ("application/vnd.ms-excel".equals(storageFile.getObjectType()) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(storageFile.getObjectType()) || "application/vnd.google-apps.spreadsheet".equals(storageFile.getObjectType())){
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_icon_excel);
		}else if("application/msword".equals(storageFile.getObjectType()) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(storageFile.getObjectType()) || "application/vnd.google-apps.document".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_icon_word);
		} else if ("text/plain".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_icon_txt);
		} else if ("application/vnd.ms-powerpoint".equals(storageFile.getObjectType()) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(storageFile.getObjectType()) || "application/vnd.google-apps.presentation".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_icon_ppt);
		} else if ("application/pdf".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_icon_pdf);
		} else if ("image/jpeg".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_image_icon);
		} else if ("image/png".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_image_icon);
		} else if ("image/bmp".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_image_icon);
		} else if ("image/gif".equals(storageFile.getObjectType())) {
			setFileThumbIcon(storageFile.getLocalFilePath(), R.drawable.cloud_image_icon);
		} else {
			// The holder is null when no row view exists, in which case nothing is changed.
			ViewHolder holder = getViewCache(mView);
			if (holder != null) {
				holder.mImageView.setVisibility(View.INVISIBLE);
				holder.mNoImageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fills a folder's title and, in list mode, its subtitle line: the parent folder's name while
	 * searching, else the modified time.
	 */
	private void setFolderTitles(StorageObj storageFolder) {
		ViewHolder holder = getViewCache(mView);
		if (holder == null) {
			return;
		}
		String title = storageFolder.getTitle(mStorageServiceid);
		if (mIsSearchedFiles) {
			if (holder.mTitle instanceof CustomEllipsizeTextview) {
				// The title view gets the key in lowercase, as getColorFileName also compares
				// lowercased text.
				String lowercaseKey = mQueryStr.toLowerCase(Locale.getDefault());
				((CustomEllipsizeTextview) holder.mTitle).setSearchKey(lowercaseKey);
			}
			holder.mTitle.setText(getColorFileName(title));
		} else {
			holder.mTitle.setText(title);
		}
		if (!mIsGridViewShow) {
			// Hidden first so an early return on an unparsable time still leaves it hidden; the
			// normal path later sets it GONE.
			holder.mSize.setVisibility(View.INVISIBLE);
			if (mIsSearchedFiles) {
				String filename = "";
				if (mIsEvernoteService) {
					// Evernote folders always get the separator here, so their subtitle ends up
					// empty.
					filename = File.separator;
				} else if (4 == mStorageServiceid) {
					filename = GoogleDriveUtility.getParentFolderName(storageFolder.getParentPath());
				} else {
					filename = BrStorageServiceGeneric.getFileName(storageFolder.getParentPath());
				}
				// A parent name equal to the separator gives an empty subtitle.
				if (File.separator.equals(filename)) {
					holder.mCreatedTime.setText("");
				} else {
					holder.mCreatedTime.setText(filename);
				}
			} else {
				// Tries the service's date format first, then Date(String); if that also throws,
				// setTimeTextVisibility shows the current time and the method returns before the
				// shared-folder and size steps.
				Date created = BrStorageServiceGeneric.stringtoDate(storageFolder.getModifiedTime());
				if (created == null) {
					try {
						created = new Date(storageFolder.getModifiedTime());
					} catch (IllegalArgumentException e) {
						setTimeTextVisibility(holder, storageFolder);
						return;
					}
				}
				holder.mCreatedTime.setText(BrStorageServiceGeneric.toLocaleString(created));
			}
			// Shared folders hide the time line entirely, except under Evernote.
			if (storageFolder.isSharedFolder() && !mIsEvernoteService) {
				holder.mCreatedTime.setVisibility(View.GONE);
			} else {
				holder.mCreatedTime.setVisibility(View.VISIBLE);
			}
			holder.mSize.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the title and the two text lines of a list row for a file, photo or note. While
	 * searching the time line is hidden and the size line shows the parent location; otherwise the
	 * size line shows the formatted byte count.
	 */
	private void setFileProperty(StorageObj storageFile) {
		ViewHolder holder = getViewCache(mView);
		if (holder == null) {
			return;
		}
		if (mIsSearchedFiles) {
			String title = storageFile.getTitle(mStorageServiceid);
			@SuppressWarnings("unused")
			String extensionName = StorageFileType.getExtByFilename(title);
			SpannableString colorFileName = getColorFileName(title);
			if (holder.mTitle instanceof CustomEllipsizeTextview) {
				String lowercaseKey = mQueryStr.toLowerCase(Locale.getDefault());
				((CustomEllipsizeTextview) holder.mTitle).setSearchKey(lowercaseKey);
			}
			holder.mTitle.setText(colorFileName);
			holder.mCreatedTime.setVisibility(View.GONE);
			String filename = "";
			if (mIsEvernoteService) {
				// Evernote entries use the parent's note name as location.
				filename = BrStorageServiceGeneric.getEvernoteNotename(storageFile.getParentPath());
			} else if (4 == mStorageServiceid) {
				filename = GoogleDriveUtility.getParentFolderName(storageFile.getParentPath());
			} else {
				filename = BrStorageServiceGeneric.getFileName(storageFile.getParentPath());
			}
			if (File.separator.equals(filename)) {
				holder.mSize.setText("");
			} else {
				holder.mSize.setText(filename);
			}
			holder.mSize.setVisibility(View.VISIBLE);
		} else {
			String title = storageFile.getTitle(mStorageServiceid);
			@SuppressWarnings("unused")
			String extensionName = StorageFileType.getExtByFilename(title);
			holder.mTitle.setText(title);
			holder.mCreatedTime.setVisibility(View.VISIBLE);
			holder.mSize.setVisibility(View.VISIBLE);
			// Formatter.formatFileSize turns the byte count into a short localized text with a
			// unit suffix.
			String filesize = Formatter.formatFileSize(mContext,
					storageFile.getFileSize());
			holder.mSize.setText(filesize);
			// Same date fallback as setFolderTitles; if both parses fail the current time is shown
			// instead.
			Date created = BrStorageServiceGeneric.stringtoDate(storageFile.getModifiedTime());
			if (created == null) {
				try {
					created = new Date(storageFile.getModifiedTime());
				} catch (IllegalArgumentException e) {
					setTimeTextVisibility(holder, storageFile);
					return;
				}
			}
			holder.mCreatedTime.setText(BrStorageServiceGeneric.toLocaleString(created));
		}
	}

	/**
	 * Shows a fixed resource icon, used for folders, and hides the thumbnail view. Both views are
	 * tagged with values derived from the resource id.
	 */
	private void setIcon(int resId) {
		ViewHolder holder = getViewCache(mView);
		if (holder == null) {
			return;
		}
		holder.mNoImageView.setImageResource(resId);
		holder.mImageView.setVisibility(View.INVISIBLE);
		holder.mImageView.setTag(resId);
		holder.mNoImageView.setTag(resId + "mNoImageView");
		holder.mNoImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Grid-mode title only; grid cells have no time or size lines.
	 */
	private void setObjectTitle(StorageObj storageFile) {
		ViewHolder holder = getViewCache(mView);
		if (holder == null) {
			return;
		}
		String title = storageFile.getTitle(mStorageServiceid);
		@SuppressWarnings("unused")
		String extensionName = StorageFileType.getExtByFilename(title);
		if (mIsSearchedFiles) {
			if (holder.mTitle instanceof CustomEllipsizeTextview) {
				String lowercaseKey = mQueryStr.toLowerCase(Locale.getDefault());
				((CustomEllipsizeTextview) holder.mTitle).setSearchKey(lowercaseKey);
			}
			holder.mTitle.setText(getColorFileName(title));
		} else {
			holder.mTitle.setText(title);
		}
	}

	/**
	 * Decodes the local file at full size; a null path, a missing file, a decode returning null or
	 * an OutOfMemoryError all fall back to the resource icon. With a null path the views' tags
	 * keep their previous values.
	 */
	private void setImageThumbIcon(String localFilePath, int resId) {
		ViewHolder holder = getViewCache(mView);
		if (holder == null) {
			return;
		}

		Bitmap pbm = null;
		if (localFilePath != null) {
			File file = new File(localFilePath);
			// Tags mark which file each view shows: the name on the thumbnail view and the URI on
			// the fallback view.
			holder.mImageView.setTag(file.getName());
			holder.mNoImageView.setTag(file.toURI());
			if (file.exists()) {
				try {
					pbm = BitmapFactory.decodeFile(file.toString());
				} catch (OutOfMemoryError e) {
					pbm = null;
				}
			}
		}

		if (pbm != null) {
			holder.mImageView.setImageBitmap(pbm);
			holder.mImageView.setVisibility(View.VISIBLE);
			holder.mNoImageView.setVisibility(View.INVISIBLE);
		} else {
			holder.mNoImageView.setImageResource(resId);
			holder.mImageView.setVisibility(View.INVISIBLE);
			holder.mNoImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same steps as setImageThumbIcon, used for generic files with a per-type fallback icon.
	 */
	private void setFileThumbIcon(String localFilePath, int resId) {
		ViewHolder holder = getViewCache(mView);
		if (holder == null) {
			return;
		}

		Bitmap pbm = null;
		if (localFilePath != null) {
			File file = new File(localFilePath);
			holder.mImageView.setTag(file.getName());
			holder.mNoImageView.setTag(file.toURI());
			if (file.exists()) {
				try {
					pbm = BitmapFactory.decodeFile(file.toString());
				} catch (OutOfMemoryError e) {
					pbm = null;
				}
			}
		}

		if (pbm != null) {
			holder.mImageView.setImageBitmap(pbm);
			holder.mImageView.setVisibility(View.VISIBLE);
			holder.mNoImageView.setVisibility(View.INVISIBLE);
		} else {
			holder.mNoImageView.setImageResource(resId);
			holder.mImageView.setVisibility(View.INVISIBLE);
			holder.mNoImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses convertView only if it contains the file-list fallback image view, which marks this
	 * layout; otherwise inflates a new row and leaves it in mView. On reuse the new holder is
	 * discarded and the row keeps its existing tag.
	 */
	private void setFileListCache(View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null || convertView.findViewById(R.id.cloud_file_list_image_no_raw) == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_file_list_item, parent, false);
			holder.mImageView = (ImageView) convertView.findViewById(R.id.cloud_file_list_image);
			holder.mNoImageView = (ImageView) convertView.findViewById(R.id.cloud_file_list_image_no_raw);
			// The cast requires the layout's name view to be a CustomEllipsizeTextview.
			holder.mTitle = (CustomEllipsizeTextview) convertView.findViewById(R.id.cloud_file_list_name);
			holder.mSize = (TextView) convertView.findViewById(R.id.cloud_file_list_size);
			holder.mCreatedTime = (TextView) convertView.findViewById(R.id.cloud_file_list_time);
			convertView.setTag(holder);
			mView = convertView;
		}
	}

	/**
	 * Same pattern for the shared-folder row, recognised by its shared icon view.
	 */
	private void setSharedFolderListCache(View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null || convertView.findViewById(R.id.cloud_file_list_shared) == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_file_shared_folder_list_item, parent, false);
			holder.mImageView = (ImageView) convertView.findViewById(R.id.cloud_file_list_shared);
			holder.mNoImageView = (ImageView) convertView.findViewById(R.id.cloud_file_list_shared_clear);
			holder.mTitle = (TextView) convertView.findViewById(R.id.cloud_file_list_shared_name);
			holder.mCreatedTime = (TextView) convertView.findViewById(R.id.cloud_file_list_shared_time);
			holder.mSize = (TextView) convertView.findViewById(R.id.cloud_file_list_shared_size);
			convertView.setTag(holder);
			mView = convertView;
		}
	}

	/**
	 * Folders reuse any row holding the size view and inflate the same file-list layout as files.
	 */
	private void setFolderListCache(View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null || convertView.findViewById(R.id.cloud_file_list_size) == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_file_list_item, parent, false);
			holder.mImageView = (ImageView) convertView.findViewById(R.id.cloud_file_list_image);
			holder.mNoImageView = (ImageView) convertView.findViewById(R.id.cloud_file_list_image_no_raw);
			holder.mTitle = (CustomEllipsizeTextview) convertView.findViewById(R.id.cloud_file_list_name);
			holder.mCreatedTime = (TextView) convertView.findViewById(R.id.cloud_file_list_time);
			holder.mSize = (TextView) convertView.findViewById(R.id.cloud_file_list_size);
			convertView.setTag(holder);
			mView = convertView;
		}
	}

	/**
	 * Grid cells are recognised by their file name view; only the image views and title are looked
	 * up.
	 */
	private void setStorageObjectGridCache(View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null || convertView.findViewById(R.id.cloud_grid_view_file_name) == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_grid_view_item_file, parent, false);
			holder.mImageView = (ImageView) convertView.findViewById(R.id.cloud_grid_view_thumb);
			holder.mNoImageView = (ImageView) convertView.findViewById(R.id.cloud_grid_view_thumb_no_raw);
			holder.mTitle = (TextView) convertView.findViewById(R.id.cloud_grid_view_file_name);
			convertView.setTag(holder);
			mView = convertView;
		}
	}

	/**
	 * Returns null when no row exists yet, otherwise the tag set by a set*Cache method.
	 */
	private ViewHolder getViewCache(View convertView) {
		if (convertView == null) {
			return null;
		}
		return (ViewHolder) convertView.getTag();
	}

	/**
	 * Fallback when a modified time cannot be parsed: shows the current time, hidden for shared
	 * folders. Unlike its callers, this check does not look at the Evernote flag.
	 */
	private void setTimeTextVisibility(ViewHolder holder, StorageObj obj) {
		String localeString = BrStorageServiceGeneric.toLocaleString(new Date(System.currentTimeMillis()));
		holder.mCreatedTime.setText(localeString);
		if (obj.isSharedFolder()) {
			holder.mCreatedTime.setVisibility(View.GONE);
		} else {
			holder.mCreatedTime.setVisibility(View.VISIBLE);
		}
	}

	public final void setQuerStr (String queryStr) {
		// Cleared first so a null argument leaves an empty query rather than the old one.
		mQueryStr = "";
		if (queryStr == null){
			return;
		}
		mQueryStr = queryStr;
	}

	/**
	 * Colours every occurrence of the query blue, ignoring case. Example: title "Report_rep.pdf"
	 * with query "REP" compares "report_rep.pdf" with "rep", matching at 0 and 7, so spans cover
	 * 0..3 and 7..10. Overlapping matches each get their own span, and regionMatches returns false
	 * near the end, so no span runs past the text.
	 */
	private SpannableString getColorFileName(String filename) {
		String lcStr = filename.toLowerCase(Locale.getDefault());
		SpannableString spnStr = new SpannableString(filename);
		String lcKeyStr = mQueryStr.toLowerCase(Locale.getDefault());
		for (int j = 0; j < lcStr.length(); j++) {
			if (lcStr.regionMatches(true, j, lcKeyStr, 0, lcKeyStr.length())) {
				spnStr.setSpan(new ForegroundColorSpan(Color.BLUE), j, j + lcKeyStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		return spnStr;
	}
}
