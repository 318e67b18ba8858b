/*
 * Shows a borderless dialog that holds a web page with zero, one or two buttons below it. The
 * Builder sets the context, url, style and listeners straight on a new fragment and makes it
 * non-cancelable. onCreateView wires the views, buttons, back key and WebView client.
 * onActivityCreated then loads the url, and onResume sizes the window from the style. Only the url
 * and style go through the saved-state bundle; the context and listeners are set only by the
 * Builder.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BocUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.BrSysUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.CustomWebView;

import java.util.HashMap;
import java.util.Map;

public class TeaserPageDialogFragment extends DialogFragmentBase {

    /**
     * Bundle keys for the url and style, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String KEY_URL = "bundle_id_teaser_page_url";
    private static final String KEY_STYLE = "bundle_id_teaser_page_style";

    /**
     * Set only by the Builder. setupTeaserWebView does nothing while it is null, and loadUrl reads
     * the app version name from it.
     */
    private Context context;

    private OnDismissListener onDismissListener;
    private String url;
    /**
     * Two buttons unless the Builder is given a non-null style.
     */
    private Style style = Style.TwoButtons;
    private OnClickListener onClickListener;

    private Button againButton;
    private Button neverButton;

    private CustomWebView teaserWebView;

    private View divider1;
    private View divider2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the dialog is created, so the no-title, no-border theme applies to it.
        setStyle(STYLE_NO_TITLE, R.style.NoBorderDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The style was saved with putSerializable, so it comes back through the untyped get and a
        // cast.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(KEY_URL);
            style = (Style) savedInstanceState.get(KEY_STYLE);
        }

        View view = inflater.inflate(R.layout.teaser_page_dialog_layout, container, false);

        teaserWebView = (CustomWebView) view.findViewById(R.id.teaserWeb);
        againButton = (Button) view.findViewById(R.id.again);
        neverButton = (Button) view.findViewById(R.id.never);

        divider1 = view.findViewById(R.id.divider1);
        divider2 = view.findViewById(R.id.divider2);

        // setupButton must run after the style is restored above. setBackKeyListener uses
        // getDialog(), which DialogFragment has already created by the time it inflates the view.
        setupButton();
        setupTeaserWebView();
        setButtonClickListener();
        setBackKeyListener();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.NoBorderDialogStyle);
        // Loading waits until here, after onCreateView has found the WebView and set its client.
        loadUrl();
    }

    public Style getStyle() {
        return this.style;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_URL, url);
        // Style is an enum, so it can be stored as a Serializable.
        outState.putSerializable(KEY_STYLE, style);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional, so dismissing with none set only runs the base behaviour.
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the window size follows the current orientation.
        resize(style);
    }

    /**
     * Width comes from the screen size, and height is a 3:2 page plus one 48dp row per visible
     * button. For example, a width of 600 with TwoButtons at density 2 gives 600/2*3 = 900 plus
     * 2*96, which is 1092.
     */
    public void resize(Style style) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Counts the button rows that setupButton leaves visible for the same style.
        final int height;
        switch (style) {
            case NoButton: height = 0; break;
            case SingleButton: height = 1; break;
            default: height = 2; break;
        }

        // On a 1080x1920 portrait screen, ratio comes out as 1 and width as (int)(0.73*1080) =
        // 788. On a 1920x1080 landscape screen, ratio is 0.5625, width is (int)(0.73*1080*0.5625)
        // = 443, and height is 443/2*3 = 663 plus the button rows.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            float ratio = dm.heightPixels / dm.widthPixels;
            int width = (int) (0.73 * dm.widthPixels * ratio);
            p.width = width;
            p.height = width / 2 * 3 + dip2px(getActivity(), 48) * height;
        } else {
            float ratio = dm.heightPixels * 1.0f / dm.widthPixels;
            int width = (int) (0.73 * dm.heightPixels * ratio);
            p.width = width;
            p.height = width / 2 * 3 + dip2px(getActivity(), 48) * height;
        }

        dialog.getWindow().setAttributes(p);
    }

    private void setBackKeyListener() {
        // The Builder makes the dialog non-cancelable, so this listener is what lets the back key
        // close it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    dismiss();
                }
                // Returning false leaves the key event unconsumed, so normal handling still runs
                // after dismiss.
                return false;
            }
        });
    }

    private void setupButton() {
        if (againButton == null || neverButton == null) {
            return;
        }
        // SingleButton hides the "again" button and its divider and reuses the "never" button with
        // OK text. TwoButtons restores the "never" text.
        switch (style) {
            case NoButton:
                divider1.setVisibility(View.GONE);
                againButton.setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
                neverButton.setVisibility(View.GONE);
                break;
            case SingleButton:
                divider1.setVisibility(View.GONE);
                againButton.setVisibility(View.GONE);
                divider2.setVisibility(View.VISIBLE);
                neverButton.setVisibility(View.VISIBLE);
                neverButton.setText(getResources().getString(R.string.teaserpage_ok));
                break;
            default:
                divider1.setVisibility(View.VISIBLE);
                againButton.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.VISIBLE);
                neverButton.setVisibility(View.VISIBLE);
                neverButton.setText(getResources().getString(R.string.teaserpage_never));
                break;
        }
    }

    private void loadUrl() {
        // With no WebView or an empty url there is nothing to load.
        if (teaserWebView == null || TextUtils.isEmpty(url)) {
            return;
        }

        Map<String, String> header = new HashMap<>();
        // Sends the app's version name in the User-Agent header of the first request.
        String agent = String.format("iPrintScan/%s", BrSysUtil.getVersioName(context));
        header.put("User-Agent", agent);

        teaserWebView.loadUrl(url, header);
    }

    private void setupTeaserWebView() {
        // Without a context, no client is installed and JavaScript keeps the WebView default.
        if (teaserWebView == null || context == null) {
            return;
        }

        // A final copy so the anonymous client can build the SSL alert on this context.
        final Context dialogContext = context;

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                Uri uri = Uri.parse(url);
                if ("market".equals(uri.getScheme())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    context.startActivity(intent);
                    return true;
                } else if (url.startsWith("printerproplus://") || url.startsWith("brothermysupplies://")) {
                    BocUtil.startBocAppByUrl(context, url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                builder.setTitle(R.string.ssl_security_error_title);
                builder.setMessage(R.string.ssl_security_error_message);

                builder.setPositiveButton(R.string.ssl_security_error_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });

                builder.setNegativeButton(R.string.ssl_security_error_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        };
        teaserWebView.setWebViewClient(webViewClient);
        if (teaserWebView.getSettings() != null) {
            // The teaser page is loaded with JavaScript enabled.
            teaserWebView.getSettings().setJavaScriptEnabled(true);
        }
    }

    private void setButtonClickListener() {
        // Each button reports to the click listener first and then dismisses. Dismissing goes
        // through onDismiss, so the dismiss listener always fires after the click callback.
        if (againButton != null) {
            againButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickListener != null) {
                        onClickListener.onAgainClick();
                    }
                    dismiss();
                }
            });
        }

        if (neverButton != null) {
            neverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickListener != null) {
                        onClickListener.onNeverClick();
                    }
                    dismiss();
                }
            });
        }
    }

    // From dp to px
    private int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel; for example, 48dp at density 1.33 gives 63.84 + 0.5, which
        // is 64.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * resize and setupButton both switch on this value to decide how many button rows to show and
     * size for.
     */
    public enum Style {
        TwoButtons,
        SingleButton,
        NoButton,
    }

    /**
     * onNeverClick also fires for the single OK button of the SingleButton style.
     */
    public interface OnClickListener {
        void onAgainClick();

        void onNeverClick();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Collects settings and copies them into a new fragment in build(); each setter returns the
     * builder for chaining.
     */
    public static class Builder {
        private Context context;
        private String url;
        private Style style;
        private TeaserPageDialogFragment.OnClickListener onClickListener;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setOnClickListener(TeaserPageDialogFragment.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public TeaserPageDialogFragment build() {
            TeaserPageDialogFragment teaserPageDialogFragment = new TeaserPageDialogFragment();
            teaserPageDialogFragment.context = context;
            teaserPageDialogFragment.url = this.url;
            if (style != null) {
                teaserPageDialogFragment.style = style;
            }
            teaserPageDialogFragment.onClickListener = onClickListener;
            teaserPageDialogFragment.onDismissListener = onDismissListener;
            // Touches outside the dialog do not close it, and only the key listener reacts to the
            // back key.
            teaserPageDialogFragment.setCancelable(false);
            return teaserPageDialogFragment;
        }
    }
}
