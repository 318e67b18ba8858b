/*
 * Binds row maps to list rows like SimpleAdapter, adding two per-row buttons and support for
 * Bitmap images. Each row view is inflated or reused, its buttons are set up, then each from-key's
 * value is copied into the view with the matching to-ID. Bookmark mode shows the more button,
 * otherwise the delete button shows, which setDisableDelete can grey out; both pass clicks with
 * the row position to listeners set by the owner. The data list is held by reference, so the owner
 * edits it and calls notifyDataSetChanged.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ImageSimpleAdapter extends SimpleAdapter{
	
	/**
	 * SimpleAdapter keeps its own key and ID arrays private, so this subclass holds copies of
	 * them.
	 */
	private int[] mTo;
	private String[] mFrom;
	private int mResource;
    private LayoutInflater mInflater;
    private List<? extends Map<String, ?>> mData;
    private int mDropDownResource;
	
	private boolean isBookmark = false;
	private boolean isDisableDelete = false;
	private ItemMenuClickListener onClickMoreListener;
	private ItemMenuClickListener onClickDeleteListener;

	public ImageSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mTo = Arrays.copyOf(to, to.length);
        mFrom = Arrays.copyOf(from, from.length);
        mData = data;
        // Drop-down rows use the same layout as normal rows.
        mResource = mDropDownResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setBookmark(boolean isBookmark) {
		this.isBookmark = isBookmark;
	}
	
	public void setOnClickMoreListener(ItemMenuClickListener moreListener) {
		onClickMoreListener = moreListener;
	}
	
	public void setOnClickDeleteListener(ItemMenuClickListener deleteListener) {
		onClickDeleteListener = deleteListener;
	}
	
	public void setDisableDelete(boolean isDisable){
		isDisableDelete = isDisable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        super.getDropDownView(position, convertView, parent);
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }
	
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource){
		View view;
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }
        setAdditionalButton(view, position);
        bindView(position, view);
        return view;
	}
	
	/**
	 * Listeners are set again on every bind, so a recycled row reports its current position, not
	 * the one it was first built for. The delete button is disabled only in history mode; in
	 * bookmark mode it is hidden.
	 */
	private void setAdditionalButton(View convertView, int position){
		final int pos = position;
		ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.btnDelete);
		ImageButton moreButton = (ImageButton) convertView.findViewById(R.id.btnMore);
		if (isBookmark) {
			deleteButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.GONE);
			deleteButton.setEnabled(!isDisableDelete);
		}
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickDeleteListener != null) {
					onClickDeleteListener.onClick(v, pos);
				}
			}
		});
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickMoreListener != null) {
					onClickMoreListener.onClick(v, pos);
				}
			}
		});
	}
	
	/**
	 * A null row map leaves a recycled view showing its old content; a null value binds as empty
	 * text.
	 */
	private void bindView(int position, View view) {
        final Map dataSet = mData.get(position);
        if (dataSet == null) {
            return;
        }

        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                String text = data == null ? "" : data.toString();
                setData(v, text, data);
            }
        }
    }
	
	/**
	 * A TextView gets the text form. An ImageView takes an Integer as a drawable resource ID, a
	 * Bitmap directly, and anything else through SimpleAdapter's string form, which parses the
	 * text as a resource ID or else as a URI.
	 */
	public void setData(View view, String text, Object data) {
        if (view instanceof TextView) {
            setViewText((TextView) view, text);
        }
        if (view instanceof ImageView) {
        	if (data instanceof Integer) {
        		setViewImage((ImageView) view, ((Integer) data).intValue());
        	}else if (data instanceof Bitmap){
        		setViewImage((ImageView) view, (Bitmap)data);
        	} else {
        		setViewImage((ImageView) view, text);
        	}
        }
    }
	
	public void setViewImage(ImageView v, Bitmap bitmap1) {
        v.setImageBitmap(bitmap1);
    }
	
	/**
	 * Called from a row's delete or more button with that button and the row's position.
	 */
	public interface ItemMenuClickListener {
		public void onClick(View v, int pos);
	}
}
