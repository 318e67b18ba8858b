package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obvovan.mfc.brprint_usb.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the photo picker grid. Thumbnails come through the ImageLoader, keyed by the MediaStore
 * id as a decimal string (what PhotoSelectActivity's decoder reads). Selected cells are kept as
 * positions in the order they were tapped and show a check mark.
 */
public class ImageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<ImageInfo> imageInfoList = new ArrayList<>();
    private final List<Integer> selectedFlagList = new ArrayList<>();

    public ImageAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public List<ImageInfo> getImageInfoList() {
        return imageInfoList;
    }

    /**
     * A new list clears the selection.
     */
    public void setImageInfoList(List<ImageInfo> imageInfoList) {
        this.imageInfoList = imageInfoList != null ? imageInfoList : new ArrayList<ImageInfo>();
        selectedFlagList.clear();
    }

    public List<Integer> getSelectedFlagList() {
        return selectedFlagList;
    }

    /**
     * Selects the cell, or unselects it when it was selected.
     */
    public void onClickGridView(int position) {
        Integer p = position;
        if (!selectedFlagList.remove(p)) {
            selectedFlagList.add(p);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageInfoList.size();
    }

    @Override
    public ImageInfo getItem(int position) {
        return imageInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return imageInfoList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.vp_photo_select_item, parent, false);
        }
        ImageView image = (ImageView) view.findViewById(R.id.vp_photo_select_item_image);
        View check = view.findViewById(R.id.vp_photo_select_item_check);
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) {
            loader.displayImage(String.valueOf(getItem(position).getId()), image);
        }
        check.setVisibility(selectedFlagList.contains(position) ? View.VISIBLE : View.GONE);
        return view;
    }
}
