package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.content.Context;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;

import java.util.Map;

/**
 * The cartridge numbers of the chosen device: the main message, then one line per colour (Black,
 * Cyan, Magenta, Yellow, in that order) that has a number. A close button, and a buy button
 * (BUTTON_NEGATIVE) when a buy page is given; the clicks go to the activity's
 * AlertDialogFragment.OnClickListener like any AlertDialogFragment's.
 */
public class CartridgeNumberDialogFragment extends AlertDialogFragment {

    private static final CMYK[] ORDER = {CMYK.Black, CMYK.Cyan, CMYK.Magenta, CMYK.Yellow};

    /** For recreation: the texts are kept in the arguments. */
    public CartridgeNumberDialogFragment() {
    }

    public CartridgeNumberDialogFragment(final Context ctx, final Map<CMYK, String> mapCMYK,
                                         final int mainMessageId, final Uri addedImageUri) {
        final StringBuilder message = new StringBuilder(ctx.getString(mainMessageId));
        if (mapCMYK != null) {
            for (final CMYK color : ORDER) {
                final String number = mapCMYK.get(color);
                if (number != null && !number.isEmpty()) {
                    message.append('\n').append(color.name()).append(": ").append(number);
                }
            }
        }
        final Builder builder = new Builder(ctx)
                .setTitle(R.string.status_cartridge_number_title)
                .setMessage(message)
                .setPositiveButton(R.string.global_close_button);
        if (addedImageUri != null) {
            builder.setNegativeButton(R.string.status_cartridge_buy);
        }
        setArguments(builder.createDialog().getArguments());
    }
}
