/*
 * Shows a list of fax destinations in an AlertDialog, with each row giving the entry's name and
 * its dial string with the prefix applied. The four-argument constructor stores the title,
 * message, list and prefix and builds the inner adapter. onCreateDialog then inflates the layout
 * and binds that adapter, and onActivityCreated sets the title and blocks cancel on outside touch
 * once the dialog exists. Pressing OK notifies the hosting activity only if it implements
 * OnClickListener, and passes it this fragment.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPhoneBookInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxPhoneBookListAdapter;
import com.obvovan.mfc.edittor.preview.Preconditions;

/**
 * 送信先番号の一覧を表示するダイアログ
 */
public class FaxNumListDialogFragment extends DialogFragment {

    /**
     * The host activity implements this callback to hear about the positive button. The dialog
     * finds it by checking the activity's type at click time rather than holding a reference to
     * it.
     */
    public interface OnClickListener {
        /**
         * ダイアログのOKボタンが押された時のイベント
         *
         * @param dialog Fragment
         */
        void onClick(FaxNumListDialogFragment dialog);
    }

    // ダイアログに表示されるタイトル
    String mTitle;
    // ダイアログに表示されるメッセージ
    String mMsg;
    ListAdapter mAdapter;
    Dialog mDialog;
    /**
     * Stays null when the no-argument constructor is used, which is what the framework calls when
     * it recreates the fragment. onCreateDialog and onActivityCreated both check this null and
     * fall back to the plain dialog.
     */
    FaxTxPhoneBookListAdapter.FaxNumList mList = null;
    ListView mListView;
    /**
     * Dial prefix handed to getFixedSendNum for every row.
     */
    String mPrefixNum;

    public FaxNumListDialogFragment() {
    }

    public FaxNumListDialogFragment(String title, String msg, FaxTxPhoneBookListAdapter.FaxNumList list, String prefixnum) {
        super();

        mTitle = title;
        mMsg = msg;
        mList = list;
        mPrefixNum = prefixnum;
        mAdapter = new ListAdapter();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a list there is nothing to bind, so the default dialog is returned instead of
        // the list layout.
        if (mList == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // 表示するダイアログをビルドする
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = getActivity().getLayoutInflater().inflate(R.layout.fax_tx_list_dialog, null);
        TextView msgView = (TextView) view.findViewById(R.id.message_textview);
        // A null message leaves the text from the layout in place.
        if (mMsg != null) {
            msgView.setText(mMsg);
        }
        mListView = (ListView) view.findViewById(R.id.imagepage_list);
        Preconditions.checkNotNull(mListView).setAdapter(mAdapter);

        builder.setView(view)
                .setNegativeButton(2131624423, null)
                .setPositiveButton(R.string.fax_phone_nums_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // The activity is looked up when the button is clicked. If the fragment is
                        // detached, or the host does not implement OnClickListener, the click only
                        // closes the dialog.
                        if (activity != null && activity instanceof OnClickListener) {
                            ((OnClickListener) activity).onClick(FaxNumListDialogFragment.this);
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Title and cancel behavior are set here because getDialog only has a dialog to return
        // after onCreateDialog has run, and that happens before this callback.
        if (mList != null) {
            // 外側タッチでダイアログをキャンセルできないようにする
            mDialog = getDialog();
            Preconditions.checkNotNull(mDialog).setTitle(mTitle);
            Preconditions.checkNotNull(mDialog).setCanceledOnTouchOutside(false);
        }
    }

    class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Preconditions.checkNotNull(mList).size();
        }

        @Override
        public Object getItem(int position) {
            return Preconditions.checkNotNull(mList).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions past the end of the list yield no row view.
            if (position >= Preconditions.checkNotNull(mList).size()) {
                return null;
            }

            final View view = getActivity().getLayoutInflater().inflate(R.layout.fax_phone_nums_list_with_checkbox_item, null);

            TextView textName = (TextView) view.findViewById(R.id.textView_name);
            TextView textNum = (TextView) view.findViewById(R.id.textView_num);
            FaxTxPhoneBookInfo info;
            info = Preconditions.checkNotNull(mList).get(position);

            String name = info.getName();
            // An empty name hides the name line, so the row shows only the number.
            if (name.equals("")) {
                textName.setVisibility(View.GONE);
            } else {
                textName.setText(info.getName());
            }
            // Hyphens in the shown number become commas, e.g. a fixed number "03-1234-5678"
            // displays as "03,1234,5678".
            textNum.setText(info.getFixedSendNum(mPrefixNum).replace("-", ","));
            return view;
        }
    }
}
