/*
 * Backs the list of fax destination numbers shown under the address bar. FaxNumList stores the
 * entries and keeps a sentinel entry at its end, and the adapter draws that sentinel as an input
 * row with an add button. Every real entry is drawn as a name or number with a delete button.
 * Deleting a row, tapping a row's text, or calling notifyDataSetChanged for any other reason
 * rewrites the address bar label from the list before the rows are refreshed. The context must be
 * a FaxTxActivity, which is also used as a FragmentActivity and an Activity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPhoneBookInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxAddressBarView;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxPhoneNumbersActivity;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaxTxPhoneBookListAdapter extends BaseAdapter {
    private final Context context;
    private final UUID uuid;
    private final FaxNumList numberList;
    private final FaxTxAddressBarView baseView;

    /**
     * An ArrayList of destinations that, when built through getInstance, keeps LAST_CONTENT as its
     * final element. The sentinel is matched with equals, and every counting method skips it.
     */
    public static class FaxNumList extends ArrayList<FaxTxPhoneBookInfo> {

        private static final long serialVersionUID = 1L;

        /**
         * The sentinel entry. Its fields never describe a real destination; it only marks the
         * place for the input row.
         */
        private static final FaxTxPhoneBookInfo LAST_CONTENT = new FaxTxPhoneBookInfo(OidFactory.BrDialPrefix.Off, "last_content", "-1", "", ",");

        public static FaxNumList getInstance() {
            FaxNumList numList = new FaxNumList();
            numList.add(LAST_CONTENT); //to add list area.
            return numList;
        }

        /**
         * Returns false when the only element is the sentinel. Otherwise it returns true for any
         * non-empty list, so a list holding just real entries also counts.
         */
        public boolean hasNumbers() {
            // has only last_content?
            if (size() == 1 && this.get(0).equals(LAST_CONTENT)) {
                return false;
            }
            return this.size() > 0 ? true : false;
        }

        @Override
        public boolean add(FaxTxPhoneBookInfo entry) {
            boolean ret = false;
            if (entry != null) {
                String fixedNum = entry.getFixedSendNum("");
                Pattern p = Pattern.compile("[0-9]");
                Matcher m = p.matcher(fixedNum);
                if (m.find()) {
                    if (this.size() > 0) {
                        remove(LAST_CONTENT);
                        super.add(entry);
                        ret = super.add(LAST_CONTENT);
                    } else {
                        ret = super.add(entry);
                    }
                }
            }
            return ret;
        }

        /**
         * Builds the address bar text from the first element and the count of real numbers. The
         * text is the entry's name, or its send number if the name is empty. With three numbers
         * the result is formatted through cmn_pctl_namears_with_num_d with the first label and
         * "2". With no numbers, or with the sentinel first, it is the empty string.
         */
        public String getDispName(Context context) {
            String ret = "";
            int sizeNumbers = getNumList(null).size();
            if (sizeNumbers < 1) {
            } else {
                FaxTxPhoneBookInfo bookInfo = this.get(0);
                if (bookInfo.equals(LAST_CONTENT)) {
                } else {
                    String name = bookInfo.getName();
                    ret = (name.equals("")) ? bookInfo.getSendNum() : name;
                    if (sizeNumbers > 1) {
                        ret = String.format(context.getString(R.string.cmn_pctl_namears_with_num_d), ret, String.valueOf(sizeNumbers - 1));
                    }
                }
            }
            return ret;
        }

        public ArrayList<String> getNumList(String exp) {
            ArrayList<String> li = new ArrayList<String>();
            for (FaxTxPhoneBookInfo info : this) {
                if (info.equals(LAST_CONTENT)) {
                    continue;
                }
                li.add(info.getFixedSendNum(exp));
            }
            return li;
        }

        /**
         * Keeps only the elements equal to the sentinel, so a list that lacked the sentinel ends
         * up empty.
         */
        public void reset() {
            this.retainAll(getInstance());
        }
    }

    /**
     * コンストラクタ
     *
     * @param context     activity hosting the list
     * @param uuid        device id passed on to the phone numbers screen
     * @param baseView    wrapper view
     * @param numberList  phone book info list
     */
    public FaxTxPhoneBookListAdapter(Context context, UUID uuid, FaxTxAddressBarView baseView, FaxNumList numberList) {
        this.context = context;
        this.uuid = uuid;
        this.baseView = baseView;
        this.numberList = numberList;
    }


    @Override
    public int getCount() {
        return numberList.size();
    }

    @Override
    public Object getItem(int position) {
        return numberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View contentView;
        // Both row kinds inflate the same layout, and a recycled convertView may come from either
        // kind. Each branch therefore sets the visibility of both Phone_No and Edit_No itself.
        if (!numberList.get(position).equals(FaxNumList.LAST_CONTENT)) {
            // contents are set by other LayoutInflater
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fax_tx_phone_book, null);
            }
            contentView = convertView;

            FaxTxPhoneBookInfo bookInfo = (FaxTxPhoneBookInfo) getItem(position);

            //dispNum
            String dispNum = bookInfo.getName();
            // Shows the name when present, otherwise the send number.
            String dispNumTmp = dispNum;
            if (dispNumTmp.equals("")) {
                dispNumTmp = dispNum + bookInfo.getSendNum();
                dispNum = dispNumTmp;
            }

            TextView txtView = ((TextView) contentView.findViewById(R.id.Phone_No));
            txtView.setVisibility(View.VISIBLE);
            txtView.setText(dispNum);

            // A tap changes nothing in the list; it only forces the bar label and rows to refresh.
            txtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyDataSetChanged();
                }
            });

            EditText editText = (EditText) contentView.findViewById(R.id.Edit_No);
            editText.setVisibility(View.GONE);

            ImageButton delete = (ImageButton) contentView.findViewById(R.id.adjustimg_space_or_Delete_img);
            delete.setImageResource(R.drawable.i_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured when this row was bound, which relies on
                    // the list being redrawn after every change.
                    numberList.remove(position);
                    notifyDataSetChanged();
                }
            });
        } else {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fax_tx_phone_book, null);
            }

            contentView = convertView;

            // contents are set by other LayoutInflater
            TextView txtView = (TextView) contentView.findViewById(R.id.Phone_No);
            // Clears any number left on a recycled row before it is hidden.
            txtView.setText("");
            txtView.setVisibility(View.GONE);

            EditText editText = (EditText) contentView.findViewById(R.id.Edit_No);
            editText.setVisibility(View.VISIBLE);
            // When the input row gains focus, the address bar is switched to its editable field
            // and the soft keyboard is shown on that field. Then the activity is told it has
            // window focus, and dismissPW is called on the bar.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Note: not use v cuz it points somewhere else in the layout
                        TextView txtPrompt = (TextView) baseView.findViewById(R.id.prompt);
                        if (txtPrompt != null) {
                            txtPrompt.setVisibility(View.GONE);
                        }
                        EditText editText = (EditText) baseView.findViewById(R.id.Address_EditView);
                        if (editText != null) {
                            editText.setVisibility(View.VISIBLE);

                            editText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, 0);
                        }

                        ImageView icon = (ImageView) baseView.findViewById(R.id.icon2);
                        if (icon != null) {
                            icon.setImageResource(R.drawable.i_scan_utile);
                        }

                        ((Activity) context).onWindowFocusChanged(true);

                        baseView.dismissPW();
                    }
                }
            });

            ImageButton addBtn = (ImageButton) contentView.findViewById(R.id.adjustimg_space_or_Delete_img);
            addBtn.setImageResource(R.drawable.i_add);
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The size includes the sentinel, so 10 numbers plus the sentinel gives 11 and
                    // shows the too-many dialog instead of opening the picker.
                    if (numberList.size() >= 11) {
                        FaxTxUtil util = new FaxTxUtil(context);
                        util.showNumTooMuchDialog();
                    } else {
                        Intent intent = new Intent(context, FaxTxPhoneNumbersActivity.class);
                        intent.putExtra("extra.uuid", uuid);
                        // Passes the list size including the sentinel. The result comes back to
                        // the activity under request code 211.
                        intent.putExtra(FaxTxPhoneNumbersActivity.EXTRA_O_SEND_NUMBERS, numberList.size());
                        ((FragmentActivity) context).startActivityForResult(intent, 211);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Updates the address bar label and its empty flag before the rows refresh. The bar is looked
     * up as fax_address_bar_view in the hosting activity.
     */
    @Override
    public void notifyDataSetChanged() {
        ((FaxTxAddressBarView) ((FaxTxActivity) context).findViewById(R.id.fax_address_bar_view)).setTextOnBar(this.numberList.getDispName(context), !this.numberList.hasNumbers());
        // The bar is updated first, marking it empty when the list has no real numbers, and then
        // the rows are redrawn.
        super.notifyDataSetChanged();
    }
}
