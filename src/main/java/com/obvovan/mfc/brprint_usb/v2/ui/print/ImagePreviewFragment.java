/*
 * Renders a print preview and prints the checked pages. onActivityCreated looks up the print
 * function under the "extra.uuid" argument and reads the mime type. On first creation it applies
 * any plug-in request to the function's ticket and calls startPreview. startPreview runs a virtual
 * printer task: images go straight in, while other sources get a conversion job ticket first. The
 * print button stays disabled until that task reports it has finished. Printing collects the
 * checked pages and runs ImagePreviewPrintTask; for an NFC device the button only arms NFC
 * listening, and onMfcHoEvent runs a handover task before startPrint.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextPrinterBase;
import com.obvovan.mfc.brprint_usb.v2.conv.web.ImageDivideJobTicket;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFuncInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.PipedVirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.PreviewViewControlPanel;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.PipedVirtualPrinterTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.Capabilities;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.mfc.handover.HandOverController;
import com.obvovan.mfc.handover.HandOverException;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.OnHoEventListener;
import com.obvovan.mfc.handover.WifiLocalForegroundControl;
import com.obvovan.mfc.handover.WifiP2PForegroundControl;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The print preview: renders the source (photos, or a document converted to page images) through
 * the piped virtual printer under the print function's ticket, shows the pages, and prints the
 * checked pages through the current device's printer adapter. With an NFC device the print starts
 * from a touch: the handover runs first, then the pages go to the address it returns.
 */
@AndroidLayout(R.layout.vp_fragment_image_preview)
public class ImagePreviewFragment extends FragmentBase implements OnHoEventListener {

    private static final String TAG = "" + ImagePreviewFragment.class.getSimpleName();

    /**
     * Argument keys carry the full class name. A missing EXTRA_M_TYPE fails the checks in
     * onActivityCreated. A missing EXTRA_M_DATA gives an empty image list or the file-not-found
     * dialog, and EXTRA_O_ACTION defaults to "".
     */
    public static final String EXTRA_O_ACTION = "extra." + ImagePreviewFragment.class.getName() + ".action";
    public static final String EXTRA_M_TYPE = "extra." + ImagePreviewFragment.class.getName() + ".type";
    public static final String EXTRA_M_DATA = "extra." + ImagePreviewFragment.class.getName() + ".data";
    public static final String EXTRA_O_EMAIL_HEADER_PARAMS = "extra." + ImagePreviewFragment.class.getName() + ".emailHeaderParams";
    public static final String EXTRA_O_LONG_IMAGE = "extra." + ImagePreviewFragment.class.getName() + ".longImage";
    public static final String EXTRA_O_OFFICE_JOB_TICKET = "extra." + ImagePreviewFragment.class.getName() + ".officeJobTicket";

    /**
     * Fragment-manager tags for the dialogs; FMTAG_DIALOG_PRINT is shared by the no-image dialog
     * and the error dialogs of the print and handover tasks.
     */
    public static final String FMTAG_DIALOG_FILE_NOT_FOUND = "tag.dialog.file.not.found." + ImagePreviewFragment.class.getSimpleName();
    private static final String FMTAG_DIALOG_VP = "tag.dialog.vp." + ImagePreviewFragment.class.getSimpleName();
    private static final String FMTAG_DIALOG_PRINT = "tag.dialog.print." + ImagePreviewFragment.class.getSimpleName();
    private static final String FMTAG_DIALOG_NO_DEVICE = "tag.dialog.no.device." + ImagePreviewFragment.class.getSimpleName();
    private static final String FMTAG_DIALOG_HOE = "tag.dialog.hoe." + ImagePreviewFragment.class.getSimpleName();

    /**
     * REQUEST_SETTING is the request code that onActivityResult matches to recognise the settings
     * screen's answer.
     */
    private static final int MENU_ID_SETTINGS = 1;
    private static final int REQUEST_SETTING = 200;

    /**
     * This mime type decides four things: the CD media size in applyPluginParams, the CD-label
     * flag of the preview and print tasks, and which image getPrintFiles takes.
     */
    private static final String MIME_CDLABEL = "application/vnd.brother-ipsplugin-cdlabel";

    /**
     * Set once the pages have been handed to the device; read by PrintPreviewActivity.
     */
    boolean isFilePrinted = false;

    /**
     * Number of source files previewed; read by PrintPreviewActivity.
     */
    int previewFileCount = 0;

    /**
     * Injected by the autowire layout before onCreateViewAfterAutowire runs, which checks them for
     * null before first use.
     */
    @AndroidView(R.id.vp_preview_panel)
    private PreviewViewControlPanel controlPanel;
    @AndroidView(R.id.vp_preview_view)
    private TouchPreviewView touchPreviewView;
    @AndroidView(R.id.vp_preview_footer)
    private View footer;
    @AndroidView(R.id.vp_preview_print_button)
    private Button printButton;

    /**
     * Set in onActivityCreated and null before it, which is why onOptionsItemSelected,
     * onMfcHoEvent and deviceHasChanged test them first.
     */
    private FragmentActivity activity;
    private FragmentManager fm;
    private PrintFuncInterface printFunc;
    private String mimeType;
    private Bundle args;
    /**
     * Rebuilt from the virtual-printer ticket on every startPreview and handed to the preview
     * task.
     */
    private ImageTouchPreviewParams touchPreviewParams;
    /**
     * Kept so that the next startPreview and onDestroy can cancel a preview still running.
     */
    private AsyncTaskWithTPE<?, ?, ?> previewTask;
    /**
     * Kept for resetPrintTimeoutTask and cancelPrintTask; replaced by each startPrint.
     */
    private ImagePreviewPrintTask printTask;
    private ImagePreviewPrintHandoverTask handoverTask;

    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {
        Preconditions.checkNotNull(printButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPrint();
            }
        });
        // In single-image mode the footer holding the print button is hidden and an open control
        // panel is closed; in any other mode the footer shows again.
        Preconditions.checkNotNull(touchPreviewView).setViewModeChangeListener(new TouchPreviewView.ViewModeChangeListener() {
            @Override
            public void change(TouchPreviewView.ViewMode viewMode) {
                boolean single = TouchPreviewView.ViewMode.ImageView.equals(viewMode);
                Preconditions.checkNotNull(footer).setVisibility(single ? View.GONE : View.VISIBLE);
                if (single && Preconditions.checkNotNull(controlPanel).isVisible()) {
                    controlPanel.setVisibility(View.GONE);
                }
            }
        });
        Preconditions.checkNotNull(controlPanel).setTouchPreviewView(touchPreviewView);
        // Check-all sets every page's check state, which getPrintFiles later reads to choose what
        // prints.
        controlPanel.setOnClickCheckButtonLister(new PreviewViewControlPanel.OnClickCheckButtonLister() {
            @Override
            public void OnClickCheckButton(boolean isCheckAll) {
                TouchPreviewView.setAllCheck(touchPreviewView, isCheckAll);
            }
        });
        // Without this the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_ID_SETTINGS, Menu.NONE, R.string.cm_settings);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until onActivityCreated has resolved printFunc, the settings item is passed on rather
        // than opening a screen with no function.
        if (item.getItemId() != MENU_ID_SETTINGS || printFunc == null) {
            return super.onOptionsItemSelected(item);
        }
        onClickSetting();
        return true;
    }

    /**
     * The plug-in's request (PrintPreviewActivity hands it on), or null when not started by a plug-in.
     */
    private PluginPrintIntentActivity.PluginPrintParams getPluginParams() {
        Serializable params = args.getSerializable(PluginPrintIntentActivity.EXTRA_PARAMS);
        // Both the plug-in flag and a PluginPrintParams value are needed; if either is missing the
        // result is null and no plug-in narrowing happens.
        return args.getBoolean(PluginPrintIntentActivity.EXTRA_PLUGIN, false)
                && params instanceof PluginPrintIntentActivity.PluginPrintParams
                ? (PluginPrintIntentActivity.PluginPrintParams) params : null;
    }

    /**
     * The device's print description narrowed to what the mime type's filter (and a plug-in's
     * request, as SettingActivity narrows it) allows.
     */
    private CDD.PrinterDescriptionSection getFilteredPrinterDescriptionSection() throws IOException {
        PluginPrintIntentActivity.PluginPrintParams plugin = getPluginParams();
        // The filter comes from the mime type; the boolean is true only for a plug-in whose source
        // is "ipsplugin.app1".
        CDD.PrinterDescriptionSection filter = TicketHelper.getFilterSection(activity, mimeType,
                plugin != null && "ipsplugin.app1".equals(plugin.getSrc()));
        if (plugin != null) {
            filter = TicketHelper.getPluginPrintFilterSection(filter, plugin);
        }
        // The device's full description is intersected with the filter, so the settings screen and
        // the merged ticket work from the same narrowed choices.
        return GcpDescHelper.getFilteredPrinterDescriptionSection(printFunc.getPrinterDescriptionSection(), filter);
    }

    /**
     * The settings screen's items for the function's current ticket under desc.
     */
    private ArrayList<Capabilities> toSettingCaps(CDD.PrinterDescriptionSection desc) throws IOException {
        // The function's current ticket for the mime type is first fitted to desc over the default
        // ticket, then turned into setting rows.
        ArrayList<Capabilities> caps = SettingUtility.toPrintCapabilities(activity, desc, TicketHelper.fitPrintTicket(desc,
                CJT.CloudJobTicket.getDefaultInstance(), printFunc.getCloudJobTicket(mimeType)));
        // Rows the mime type's visibility filter marks hidden are not shown on the settings
        // screen.
        SettingUtility.setVisibility(caps, TicketHelper.getVisibilityFilter(activity, mimeType));
        return caps;
    }

    /**
     * Opens the settings screen with the function's ticket for the mime type, showing the rows of
     * its file type; its result comes back under REQUEST_SETTING.
     */
    private void onClickSetting() {
        final ArrayList<Capabilities> caps;
        try {
            caps = toSettingCaps(getFilteredPrinterDescriptionSection());
        } catch (NotHasCapabilityException e) {
            DialogFactory.createTopSelectPleaseWhenNodevice(activity).show(fm, FMTAG_DIALOG_NO_DEVICE);
            return;
        } catch (IOException e) {
            Log.w(TAG, "onClickSetting", e);
            return;
        }
        Intent intent = new Intent(activity, SettingActivity.class);
        // These string keys are the ones SettingActivity reads; uuid, mime and the plug-in extras
        // are passed so it can narrow the settings the same way.
        intent.putExtra("SettingPreferenceFragment_settingParam", (Serializable) caps);
        intent.putExtra("SettingActivity_title", R.string.cm_settings);
        intent.putExtra("SettingActivity_modelName", printFunc.getFriendlyName().toString());
        intent.putExtra("extra.uuid", args.getSerializable("extra.uuid"));
        intent.putExtra("SettingActivity_mime", mimeType);
        intent.putExtra(PluginPrintIntentActivity.EXTRA_PLUGIN, args.getBoolean(PluginPrintIntentActivity.EXTRA_PLUGIN, false));
        intent.putExtra(PluginPrintIntentActivity.EXTRA_PARAMS, args.getSerializable(PluginPrintIntentActivity.EXTRA_PARAMS));
        startActivityForResult(intent, REQUEST_SETTING);
    }

    /**
     * What the settings screen changed goes onto the function's ticket for the mime type (saved),
     * and the preview is rendered anew under it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled screen, or a missing result go to the superclass.
        if (requestCode != REQUEST_SETTING || resultCode != android.app.Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        @SuppressWarnings("unchecked")
        List<Capabilities> caps = (List<Capabilities>) data.getSerializableExtra("SettingPreferenceFragment_settingParam");
        try {
            // desc is computed once and used both for the rows of the current ticket and for
            // applying the changed rows, so both sides see the same narrowed description.
            CDD.PrinterDescriptionSection desc = getFilteredPrinterDescriptionSection();
            CJT.CloudJobTicket current = printFunc.getCloudJobTicket(mimeType);
            printFunc.setCloudJobTicket(TicketHelper.mergeForVirtualPrinterTicket(SettingUtility
                    .applyChangedPrintCapabilities(desc, toSettingCaps(desc), caps, current), current), mimeType);
        } catch (IOException e) {
            // On failure the ticket is unchanged, nothing is saved and the preview is not rendered
            // again.
            Log.w(TAG, "onActivityResult", e);
            return;
        }
        // The new ticket is persisted first, then the preview is rendered under it.
        TheApp.getInstance().saveSettings();
        startPreview();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This check is outside the try, so a missing activity throws here instead of going to
        // failIntentArgument.
        activity = Preconditions.checkNotNull(getActivity(), "activity");
        fm = activity.getSupportFragmentManager();
        args = getArguments();
        try {
            // Any RuntimeException below (no arguments, an unknown uuid, a function that is not a
            // print function, no mime type, or a "extra.uuid" that is not a UUID) ends in
            // failIntentArgument and no preview.
            if (args == null) {
                throw new IllegalArgumentException("getArguments()=null");
            }
            UUID uuid = (UUID) args.getSerializable("extra.uuid");
            FuncBase func = TheApp.getInstance().getFuncList().get(Preconditions.checkNotNull(uuid, "extra.uuid"));
            if (!(func instanceof PrintFuncInterface)) {
                throw new IllegalArgumentException("not a print function " + uuid);
            }
            printFunc = (PrintFuncInterface) func;
            mimeType = Preconditions.checkNotNull(args.getString(EXTRA_M_TYPE), "EXTRA_M_TYPE");
        } catch (RuntimeException e) {
            TheApp.failIntentArgument(this, "argument error", e);
            return;
        }
        // After recreation the plug-in request is not applied again and no preview is started
        // here.
        if (savedInstanceState == null) {
            applyPluginParams();
            startPreview();
        }
    }

    /**
     * A plug-in's request (copies, size, colour, ...) set into the function's ticket for its mime
     * type, as SettingActivity sets it; a CD label also gets its media size.
     */
    private void applyPluginParams() {
        PluginPrintIntentActivity.PluginPrintParams plugin = getPluginParams();
        // Without a plug-in request the function's ticket stays as it is.
        if (plugin == null) {
            return;
        }
        try {
            CDD.PrinterDescriptionSection desc = printFunc.getPrinterDescriptionSection();
            CJT.CloudJobTicket ticket = TicketHelper.setPluginParams(printFunc.getCloudJobTicket(mimeType), desc, plugin, mimeType);
            // Only a CD label gets the plug-in's media size on top of the other plug-in settings.
            if (MIME_CDLABEL.equals(mimeType)) {
                ticket = TicketHelper.setCDPluginMediaSize(ticket, desc, plugin);
            }
            printFunc.setCloudJobTicket(ticket, mimeType);
        } catch (IOException e) {
            // The ticket is left unchanged on failure; startPreview still runs afterwards.
            Log.w(TAG, "applyPluginParams", e);
        }
    }

    /**
     * The function's ticket for the mime type, with the dpi the virtual printer renders at.
     */
    private CJT.CloudJobTicket getVpTicket() {
        // Rebuilt from the function's current ticket on each call, so the preview, print and
        // handover tasks all use the latest settings.
        return TicketHelper.addForVirtualPrinterTicket(printFunc.getCloudJobTicket(mimeType));
    }

    private PipedVirtualPrinter createVirtualPrinter(CJT.CloudJobTicket vpTicket) {
        // Output goes under TheDir.PrintFunc; a null directory throws here.
        return new PipedVirtualPrinter(activity, new PipedVirtualPrinter.Params(vpTicket)
                .setOutDir(Preconditions.checkNotNull(TheDir.PrintFunc.getDir(), "outDir")));
    }

    /**
     * Renders the preview anew: photos straight through the virtual printer, anything else through
     * its converter first.
     */
    private void startPreview() {
        // Any earlier preview is cancelled before a new one replaces it, and the printed flag is
        // cleared because the pages will be new.
        cancelTask(previewTask);
        isFilePrinted = false;
        final CJT.CloudJobTicket vpTicket = getVpTicket();
        touchPreviewParams = new ImageTouchPreviewParams(activity, vpTicket);
        // After the preview finishes, an NFC device is set to listen for a print touch; any other
        // device listens only for URLs.
        BBeamControlFragmentBase.NfcListenMode postMode = printFunc.getDevice() instanceof NfcDevice
                ? BBeamControlFragmentBase.NfcListenMode.PrintReady : BBeamControlFragmentBase.NfcListenMode.UrlOnly;

        // The print button is disabled just below and only this listener re-enables it, so an
        // early return (file not found) leaves it disabled.
        final PipedVirtualPrinterTaskBase.OnTaskFinishedListener finished = new PipedVirtualPrinterTaskBase.OnTaskFinishedListener() {
            @Override
            public void onFinished(boolean isEditResultChanged) {
                Preconditions.checkNotNull(printButton).setEnabled(true);
            }
        };
        Preconditions.checkNotNull(printButton).setEnabled(false);

        // The substring test takes any "image/..." type, together with the two plug-in types, down
        // the direct image path.
        if (mimeType.contains("image/") || "application/vnd.brother-ipsplugin".equals(mimeType) || MIME_CDLABEL.equals(mimeType)) {
            ArrayList<Uri> uris = args.getParcelableArrayList(EXTRA_M_DATA);
            // With no URI list in the arguments an empty list is previewed; previewFileCount is
            // the number of source images.
            ImagePrintPreviewItemList items = ImagePrintPreviewItemList.asList(uris != null ? uris : new ArrayList<Uri>());
            previewFileCount = items.size();
            try {
                // If the images cannot be laid out, the file-not-found dialog is shown and no task
                // starts.
                items.autoLayout(activity, vpTicket);
            } catch (IOException e) {
                Log.w(TAG, "autoLayout", e);
                DialogFactory.createEditSrcFileNotFoundErrorDialog(activity).show(fm, FMTAG_DIALOG_FILE_NOT_FOUND);
                return;
            }
            // The list is stored on the function before the task runs, so getPrintFiles later
            // reads the same items the preview shows.
            printFunc.setImagePrintPreviewItemList(items);
            ImagePreviewVPTask task = new ImagePreviewVPTask(this, createVirtualPrinter(vpTicket), items)
                    .setTouchPreviewView(touchPreviewView)
                    .setTouchPreviewParams(touchPreviewParams)
                    .setPostNfcListenMode(postMode)
                    .setOnFinishedListener(finished)
                    .setFromCDLabelApp(MIME_CDLABEL.equals(mimeType))
                    .setCdLabelImageDpi(vpTicket.getPrint().getDpi().getHorizontalDpi());
            task.setDialogFragment(DialogFactory.createPrintConvertDialog(activity));
            task.setFragmentManager(fm);
            task.setDialogTag(FMTAG_DIALOG_VP);
            previewTask = task.execute();
        } else {
            // The job ticket is chosen in order: a long image first, then the email action, then
            // plain text, then PDF, then an office document.
            final CloudConvertJobTicket jobTicket;
            Uri srcUri = args.getParcelable(EXTRA_M_DATA);
            String srcMime = mimeType;
            final Uri longImage = args.getParcelable(EXTRA_O_LONG_IMAGE);
            final String action = args.getString(EXTRA_O_ACTION, "");
            // A long image replaces the source URI and is divided into pages; srcMime stays the
            // original mime type.
            if (longImage != null) {
                ImageDivideJobTicket t = new ImageDivideJobTicket().setCloudJobTicket(vpTicket);
                t.setEmailHeader((TextPrinterBase.EmailHeaderParams) args.getSerializable(EXTRA_O_EMAIL_HEADER_PARAMS));
                t.setSubject(args.getString(Intent.EXTRA_SUBJECT));
                jobTicket = t;
                srcUri = longImage;
            } else if (PrintPreviewActivity.ACTION_VIEW_EMAIL.equals(action)) {
                // An e-mail prints as plain text; a non-empty text path from the arguments
                // replaces the source URI.
                String textPath = args.getString("intent_email_text_from_mail_path");
                if (!TextUtils.isEmpty(textPath)) {
                    srcUri = Uri.fromFile(new File(textPath));
                }
                srcMime = "text/plain";
                jobTicket = new TextJobTicket().setCloudJobTicket(vpTicket)
                        .setEmailHeader((TextPrinterBase.EmailHeaderParams) args.getSerializable(EXTRA_O_EMAIL_HEADER_PARAMS));
            } else if ("text/plain".equals(mimeType)) {
                jobTicket = new TextJobTicket().setCloudJobTicket(vpTicket);
            } else if ("application/pdf".equals(mimeType)) {
                jobTicket = new PdfJobTicket().setCloudJobTicket(vpTicket);
            } else {
                // An office ticket from the arguments is used if present, else a new one; either
                // way its cloud ticket becomes vpTicket.
                OfficeJobTicket office = (OfficeJobTicket) args.getSerializable(EXTRA_O_OFFICE_JOB_TICKET);
                jobTicket = (office != null ? office : new OfficeJobTicket()).setCloudJobTicket(vpTicket);
            }
            // This check covers every document branch, including an email with neither data nor
            // text path.
            if (srcUri == null) {
                DialogFactory.createEditSrcFileNotFoundErrorDialog(activity).show(fm, FMTAG_DIALOG_FILE_NOT_FOUND);
                return;
            }
            previewFileCount = 1;
            // An empty list is registered on the function and filled by the conversion task as
            // pages arrive.
            ImagePrintPreviewItemList dest = new ImagePrintPreviewItemList();
            printFunc.setImagePrintPreviewItemList(dest);
            ImagePreviewCloudVPTask.Params params = new ImagePreviewCloudVPTask.Params(vpTicket)
                    .setSrcUri(srcUri)
                    .setSrcMime(srcMime)
                    .setOutDir(TheDir.PrintFunc.getDir())
                    .setCloudConvertJobTicket(jobTicket);
            // The conversion mode is read from the print section of the virtual-printer ticket.
            int mode = GcpDescHelper.getPdfConvertModeItemFromTicket(vpTicket.getPrint());
            ImagePreviewCloudVPTask task = new ImagePreviewCloudVPTask(this, params, mode)
                    .setDestItemList(dest)
                    .setVirtualPrinter(createVirtualPrinter(vpTicket))
                    .setTouchPreviewView(touchPreviewView)
                    .setTouchPreviewParams(touchPreviewParams)
                    .setOnFinishedListener(finished);
            task.setDialogFragment(DialogFactory.createPrintConvertDialog(activity));
            task.setFragmentManager(fm);
            task.setDialogTag(FMTAG_DIALOG_VP);
            previewTask = task.execute();
        }
    }

    /**
     * The printable files of the checked pages, in order. A CD label page prints its kept
     * printable bitmap, not the disc-shaped preview.
     */
    private List<File> getPrintFiles() {
        // Example: with three pages and page 2 unchecked, only the files of pages 1 and 3 are
        // returned; pages without a printable bitmap are skipped too.
        List<File> files = new ArrayList<>();
        for (ImagePrintPreviewItem item : printFunc.getImagePrintPreviewItemList()) {
            if (!item.isChecked() || !item.hasPrintableBitmap()) {
                continue;
            }
            // A CD label page uses its temporary print URI when it has one; otherwise, and for all
            // other pages, the printable bitmap's URI. Only the URI's path is used as the file.
            Uri uri = item.isCdLabelImage() && item.getTempCdPrintUri() != null
                    ? item.getTempCdPrintUri() : item.getPrintableBitmapUri();
            files.add(new File(uri.getPath()));
        }
        return files;
    }

    private void onClickPrint() {
        final DeviceBase device = printFunc.getDevice();
        // With no device there is nothing to print to, so the user is asked to select one.
        if (device instanceof NoDevice) {
            DialogFactory.createTopSelectPleaseWhenNodevice(activity).show(fm, FMTAG_DIALOG_NO_DEVICE);
            return;
        }
        if (device instanceof NfcDevice) {
            // NFC devices print from a touch (onMfcHoEvent).
            BBeamControlFragment.setNfcListenMode(fm, BBeamControlFragmentBase.NfcListenMode.PrintReady);
            return;
        }
        // Any other device prints at once, without a handover controller.
        startPrint(null, null);
    }

    private void startPrint(HandOverController hoc, NfcDevice nfcDevice) {
        final List<File> files = getPrintFiles();
        // Nothing checked or nothing rendered: the no-image dialog is shown under the print tag.
        if (files.isEmpty()) {
            DialogFactory.createCloudConvertNoImageError(activity).show(fm, FMTAG_DIALOG_PRINT);
            return;
        }
        final GenericPrinterAdapter printer;
        try {
            // The device may have no printer adapter; that case gets the same select-device
            // dialog.
            printer = printFunc.getDevice().getPrinterAdapter();
        } catch (NotHasCapabilityException e) {
            DialogFactory.createTopSelectPleaseWhenNodevice(activity).show(fm, FMTAG_DIALOG_NO_DEVICE);
            return;
        }
        // The printed flag is set only when the task ended without a throwable and with a
        // non-null, successful response.
        ImagePreviewPrintTask task = new ImagePreviewPrintTask(activity, fm,
                printer, getVpTicket(), MIME_CDLABEL.equals(mimeType)) {
            @Override
            protected void onPostExecute(ResponseFeed result) {
                super.onPostExecute(result);
                if (getThrowable() == null && result != null && result.success) {
                    isFilePrinted = true;
                }
            }
        };
        // After a handover print the task also returns NFC listening to PrintReady.
        if (hoc != null) {
            task.setWithHandover(hoc, nfcDevice);
            task.setPostNfcListenMode(BBeamControlFragmentBase.NfcListenMode.PrintReady);
        }
        task.setPostErrorDialogTag(FMTAG_DIALOG_PRINT);
        task.setDialogFragment(DialogFactory.createPrintProgressDialog(activity));
        // The task is stored before it runs so resetPrintTimeoutTask and cancelPrintTask can reach
        // it.
        printTask = task;
        task.execute(files.toArray(new File[0]));
    }

    @Override
    public boolean onMfcHoEvent(BBeamControlFragment fragment, HoEvent e) {
        // The event is left unhandled (false) before onActivityCreated, while finishing, or when
        // the current device is not an NFC device.
        if (activity == null || activity.isFinishing() || !(printFunc.getDevice() instanceof NfcDevice)) {
            return false;
        }
        try {
            // An error event shows the handover error dialog and is still reported as handled.
            e.checkNotError();
        } catch (HandOverException he) {
            DialogFactory.createHoEventError(activity, he, NdefBrother.CapableFunc.Print).show(fm, FMTAG_DIALOG_HOE);
            return true;
        }
        // Further touches are ignored while this handover and print run; startPrint's task sets
        // PrintReady again when it ends.
        fragment.setNfcListenMode(BBeamControlFragmentBase.NfcListenMode.Ignored);
        final NfcDevice nfcDevice = (NfcDevice) printFunc.getDevice();
        // The controller gets foreground Wi-Fi and Wi-Fi Direct controls, the device as its check
        // adapter, and this event.
        final HandOverController hoc = new HandOverController()
                .setWifiLocalControl(new WifiLocalForegroundControl(activity))
                .setWifiP2pControl(new WifiP2PForegroundControl(activity))
                .setHoCheckAdapter(nfcDevice)
                .setHoEvent(e);
        handoverTask = new ImagePreviewPrintHandoverTask(activity, fm, hoc, nfcDevice, getVpTicket(),
                new ImagePreviewPrintHandoverCallback() {
                    @Override
                    public void onVerifyInputAndOutputCompleted(boolean result) {
                        // When verification completes, printing starts with the same controller
                        // and device, so the pages go to the address the handover found.
                        startPrint(hoc, nfcDevice);
                    }
                }).setPostErrorDialogTag(FMTAG_DIALOG_PRINT);
        handoverTask.setDialogFragment(DialogFactory.createProcessingDialogNoCancel(activity));
        handoverTask.execute();
        return true;
    }

    /**
     * Back in the single-page view returns to the page list.
     *
     * @return true when the view mode was changed
     */
    boolean setViewModeIfImageView() {
        // The view field is read once into a local and tested for null, since this can be called
        // when no view exists.
        TouchPreviewView v = touchPreviewView;
        if (v != null && TouchPreviewView.ViewMode.ImageView.equals(v.getViewMode())) {
            v.setViewMode(TouchPreviewView.ViewMode.PagerView);
            return true;
        }
        return false;
    }

    /**
     * The device (and so the ticket) changed: render the preview again.
     */
    void deviceHasChanged() {
        if (printFunc != null && activity != null && !activity.isFinishing()) {
            startPreview();
        }
    }

    /**
     * The view's own params are set on it again, its scale mode is reset to UNKNOWN and it is
     * redrawn; nothing happens without a view or params.
     */
    void upDataTouchPreviewConfigurationChanged() {
        TouchPreviewView v = touchPreviewView;
        if (v != null && v.getParams() != null) {
            v.setParams(v.getParams());
            v.setViewMode(ScaleMode.UNKNOWN);
            v.invalidate();
        }
    }

    void resetPrintTimeoutTask() {
        if (printTask != null) {
            printTask.resetPrintTimeoutTask();
        }
    }

    void cancelPrintTask() {
        cancelTask(printTask);
        printTask = null;
    }

    private static void cancelTask(AsyncTaskWithTPE<?, ?, ?> task) {
        // Null, already cancelled or finished tasks are skipped; cancel(true) also interrupts a
        // running task.
        if (task != null && !task.isCancelled() && task.getStatus() != AsyncTaskWithTPE.Status.FINISHED) {
            task.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        // Only the preview and handover tasks are cancelled here; the print task is left to
        // cancelPrintTask.
        cancelTask(previewTask);
        cancelTask(handoverTask);
        super.onDestroy();
    }
}
