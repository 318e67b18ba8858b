/*
 * Adapts a list of GmailListItem objects to list rows that show subject, sender name, local date
 * and a star icon. The items are copied once at construction and never changed. Rows are recycled
 * through a holder stored in the view tag, so the child views are looked up only when a row is
 * inflated.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
    private List<GmailListItem> mItems;
    private Activity mActivity;

    public MessageListAdapter(Activity activity, List<GmailListItem> items) {
        mActivity = activity;

        mItems = new ArrayList<>();
        // addAll returns false only when items is empty, which leaves mItems null; getCount then
        // reports 0 and getItem returns null.
        if (! mItems.addAll(items)) {
            mItems = null;
        }
    }

    @Override
    public final int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public final Object getItem(int position) {
        if (mItems == null) {
            return null;
        }
        return mItems.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // While the activity is finishing, the recycled view is returned as is, possibly null, and
        // no row is inflated.
        if (mActivity != null &&
                mActivity.isFinishing()) {
            return convertView;
        }

        // When a view is recycled this new holder is dropped in favour of the one stored in its
        // tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.emailprint_mail_list_item, null);
            holder.subjectView = ((TextView) convertView.findViewById(R.id.emailprint_gmail_subject));
            holder.senderView = ((TextView) convertView.findViewById(R.id.emailprint_gmail_from));
            holder.dateView = ((TextView) convertView.findViewById(R.id.emailprint_gmail_date));
            holder.flagView = ((ImageView) convertView.findViewById(R.id.emailprint_gmail_star));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GmailListItem item = (GmailListItem) getItem(position);
        if (item != null) {
            holder.subjectView.setText(item.getSubject());
            String from = item.getFrom();
            // The display name is the text before the first "<" with double quotes removed. A From
            // header of "Support Desk" followed by a bracketed address shows as Support Desk with
            // a trailing space, and a bare address is shown whole.
            String[] fs = from.split("<");
            String user = fs[0].replace("\"", "");
            holder.senderView.setText(user);
            holder.dateView.setText(date2string(item.getDate()));
            // INVISIBLE rather than GONE keeps the star's space, so rows line up whether or not a
            // message is starred.
            int visibility = item.getIsShowStar() ? View.VISIBLE : View.INVISIBLE;
            holder.flagView.setVisibility(visibility);
        }

        return convertView;
    }

    /**
     * Formats the epoch milliseconds as a date only, in the device's short date format.
     */
    private String date2string(Long date) {
        java.text.DateFormat df = DateFormat.getDateFormat(mActivity);
        Date dt = new Date(date);
        return df.format(dt);
    }

    private static class ViewHolder {
        public TextView subjectView;
        public TextView senderView;
        public TextView dateView;
        public ImageView flagView;
    }
}
