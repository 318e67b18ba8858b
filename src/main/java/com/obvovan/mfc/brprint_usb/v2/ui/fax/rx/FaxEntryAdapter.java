/*
 * Builds the rows of a received-fax list from a copy of a feed's entries, sorted once in the
 * constructor by the given tag. The static sort picks one of three comparators, and time and
 * caller turn missing values into ones that can be sorted. getView fills a reused or new row with
 * caller, date, pages and an unread mark.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.rx;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.phoenix.capabilities.types.FaxIsRead;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.google.api.client.util.DateTime;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Rows of the received-fax list: caller (name where FaxRxActivity's task found one), date and
 * pages, unread rows in bold. The tab tag gives the order: {@link #SORT_DATE} newest first,
 * {@link #SORT_DATE_OLDEST} oldest first, {@link #SORT_SENDER} by caller, newest first within a
 * caller. The rows are the feed's own entries, so marking one read shows after
 * notifyDataSetChanged.
 */
public class FaxEntryAdapter extends BaseAdapter {

    public static final String SORT_DATE = "tab_sort_date";
    public static final String SORT_DATE_OLDEST = "tab_sort_date_2";
    public static final String SORT_SENDER = "tab_sort_sender";

    private final Context context;

    private final List<FaxEntry> entryList;

    /**
     * A null feed or a null entry list gives an empty adapter. The list is copied, so sorting
     * never reorders the feed's own list.
     */
    public FaxEntryAdapter(final Context context, final FaxFeed feed, final String sortTag) {
        this.context = context;
        final List<FaxEntry> entries = feed != null ? feed.getFaxEntryList() : null;
        this.entryList = entries != null ? new ArrayList<>(entries) : new ArrayList<FaxEntry>();
        sort(entryList, sortTag);
    }

    /**
     * Any tag other than the two tested below, null included, gives newest first.
     */
    static void sort(final List<FaxEntry> list, final String sortTag) {
        final Comparator<FaxEntry> newestFirst = new Comparator<FaxEntry>() {
            @Override
            public int compare(FaxEntry lhs, FaxEntry rhs) {
                // The arguments are swapped to get descending time: entries at 5 and 9 compare as
                // Long.compare(9, 5) = 1, so the one at 9 comes first.
                return Long.compare(time(rhs), time(lhs));
            }
        };
        if (SORT_DATE_OLDEST.equals(sortTag)) {
            // Reversing newest first also moves entries without a time, which count as
            // Long.MIN_VALUE, to the front.
            Collections.sort(list, Collections.reverseOrder(newestFirst));
        } else if (SORT_SENDER.equals(sortTag)) {
            Collections.sort(list, new Comparator<FaxEntry>() {
                @Override
                public int compare(FaxEntry lhs, FaxEntry rhs) {
                    // Case is ignored, and a missing caller counts as an empty string, so unknown
                    // callers sort before every named one.
                    final int c = caller(lhs).compareToIgnoreCase(caller(rhs));
                    return c != 0 ? c : newestFirst.compare(lhs, rhs);
                }
            });
        } else {
            Collections.sort(list, newestFirst);
        }
    }

    private static long time(final FaxEntry entry) {
        final DateTime time = entry.getUpdatedTime();
        // A missing time becomes the smallest long, which is the oldest possible value.
        return time != null ? time.getValue() : Long.MIN_VALUE;
    }

    private static String caller(final FaxEntry entry) {
        return entry.getCallerId() != null ? entry.getCallerId() : "";
    }

    public List<FaxEntry> getEntryList() {
        return entryList;
    }

    @Override
    public int getCount() {
        return entryList.size();
    }

    @Override
    public FaxEntry getItem(final int position) {
        // Out-of-range positions give null instead of an exception.
        return 0 <= position && position < entryList.size() ? entryList.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change whenever the list is sorted differently.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.faxentry_list_item, parent, false);
        final FaxEntry entry = entryList.get(position);

        final TextView caller = (TextView) view.findViewById(R.id.faxentry_caller);
        final String callerId = entry.getCallerId();
        // Both null and empty caller ids show the unknown-caller text, although sorting treats
        // them as an empty name.
        caller.setText(callerId != null && callerId.length() > 0 ? callerId : context.getString(R.string.faxentry_unknown_caller));
        // Only the Unread state gives bold; any other state, or none, gives the default style.
        caller.setTypeface(null, FaxIsRead.Unread.equals(entry.getRead()) ? Typeface.BOLD : Typeface.NORMAL);

        final DateTime time = entry.getUpdatedTime();
        ((TextView) view.findViewById(R.id.faxentry_date)).setText(time != null
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time.getValue()))
                : "");

        // A negative count leaves the field blank; zero still goes through the plural resource.
        final int pages = entry.getTotalPages();
        ((TextView) view.findViewById(R.id.faxentry_pages)).setText(pages >= 0
                ? context.getResources().getQuantityString(R.plurals.faxentry_pages, pages, pages)
                : "");
        // INVISIBLE, unlike GONE, keeps the mark's space in the row, so read and unread rows keep
        // one layout.
        view.findViewById(R.id.faxentry_unread_mark).setVisibility(
                FaxIsRead.Unread.equals(entry.getRead()) ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
