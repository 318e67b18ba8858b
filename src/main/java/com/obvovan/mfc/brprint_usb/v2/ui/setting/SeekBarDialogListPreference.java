/*
 * A list preference whose dialog picks a whole number between minProgress and maxProgress with a
 * SeekBar and plus and minus buttons. The bar works in offsets from the minimum, so the value
 * shown is always bar progress plus minProgress. onPrepareDialogBuilder loads the stored value
 * into the bar. The OK and Cancel handlers set currentProgress, and onDialogClosed persists it
 * only if it changed. updateSeekBar must supply the range, because maxProgress is 0 until it is
 * called.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class SeekBarDialogListPreference extends CustomListPreference {
    /**
     * Show SeekBar on dialog.
     *
     */
    private SeekBar seekBar = null;
    private TextView textView = null;
    private ImageButton addButton = null;
    private ImageButton delButton = null;
    /**
     * Upper bound of the value, also shown after the slash in the label.
     */
    private int maxProgress = 0;
    private Context context = null;
    private int intialProgress = 0;
    /**
     * Value onDialogClosed saves: OK sets it from the bar, Cancel resets it, and dragging alone
     * never changes it.
     */
    private int currentProgress = 0;
    /**
     * Lower bound; the bar runs from 0 to maxProgress - minProgress, so every progress read from
     * it gets minProgress added back.
     */
    private int minProgress = 0;

    public SeekBarDialogListPreference(Context context) {
        super(context,null);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View seekbar_dialog_view = inflater.inflate(R.layout.preference_seekbar_dialog,
                null);

        seekBar = (SeekBar) seekbar_dialog_view.findViewById(R.id.preference_seekbar);
        textView = (TextView) seekbar_dialog_view.findViewById(R.id.textSeekBar);
        addButton = (ImageButton) seekbar_dialog_view.findViewById(R.id.addButton);
        delButton = (ImageButton) seekbar_dialog_view.findViewById(R.id.delButton);
        addButton.setOnClickListener(new ListPreferenceButtonOnClickListener());
        delButton.setOnClickListener(new ListPreferenceButtonOnClickListener());

        seekBar.setMax(maxProgress - minProgress);
        // getValue must hold an integer string or parseInt throws. Example: with min 1, max 99 and
        // stored "5", the bar max is 98, its progress is 4 and the label reads "5/99".
        intialProgress = Integer.parseInt(getValue());
        currentProgress = intialProgress;
        setProgressPercentOnTextView(intialProgress);
        seekBar.setProgress(intialProgress - minProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only refreshes the label; the value is taken when OK is pressed.
                setProgressPercentOnTextView(progress + minProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setTitle(R.string.SettingPrimaryCopyCount);
        builder.setMessage(R.string.SettingSecondaryCopyCount);
        builder.setView(seekbar_dialog_view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentProgress = seekBar.getProgress() + minProgress;
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentProgress = intialProgress;
                dialog.dismiss();

            }
        });

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Save progress value as integer in dialog close.
        String persistentValue = Integer.toString(currentProgress);
        // An unchanged value is neither written nor offered to the change listener, and a listener
        // returning false blocks the save.
        if (currentProgress != intialProgress) {
            if (callChangeListener(persistentValue)) {
                setValue(persistentValue);
            }
        }
        super.onDialogClosed(positiveResult);
    }

    /**
     * Writes currentProgress only; opening the dialog or calling updateSeekBar reloads it from the
     * stored value.
     */
    public void setIntialProgress(int progress) {
        currentProgress = progress;
    }

    public void setProgressPercentOnTextView(int progress) {
        textView.setText(String.valueOf(progress) + "/" + String.valueOf(maxProgress));
    }

    /**
     * Before the dialog exists this only records the bounds. Once the bar exists it is rescaled
     * and reset to the stored value, dropping any unsaved movement.
     */
    public void updateSeekBar(int minValue, int maxValue) {
        this.maxProgress = maxValue;
        this.minProgress = minValue;
        if (seekBar != null) {
            seekBar.setMax(this.maxProgress - this.minProgress);
            intialProgress = Integer.parseInt(getValue());
            currentProgress = intialProgress;
            setProgressPercentOnTextView(intialProgress);
            seekBar.setProgress(intialProgress - this.minProgress);
        }
    }

    class ListPreferenceButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            int progress = seekBar.getProgress() + minProgress;
            switch (view.getId()) {
                case R.id.addButton:
                    // Steps by one, stopping at maxProgress for add and at minProgress (bar
                    // progress 0) for delete; setProgress fires onProgressChanged, which updates
                    // the label.
                    if (progress < seekBar.getMax() + minProgress) {
                        progress++;
                        seekBar.setProgress(progress - minProgress);
                    }

                    break;
                case R.id.delButton:
                    if (seekBar.getProgress() > 0) {
                        progress--;
                        seekBar.setProgress(progress - minProgress);
                    }
                    break;
            }
        }

    }
}
