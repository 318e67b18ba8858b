/*
 * Holds a device's print function: a set of cloud job tickets chosen by MIME type, a print-lock
 * flag, and the hooks the top screen uses to show and launch it. getCloudJobTicket(String) and
 * setCloudJobTicket(ticket, String) route each MIME type to one of the ticket fields.
 * setCloudJobTicketType reads a ticket through TicketHelper, adjusts its page orientation and
 * writes it back for the same type. A device change shows or hides the function by whether the new
 * device has a printer adapter. Pressing the top button either shows the locked dialog or opens
 * the file picker, passing it this function's UUID.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.saveload.ExposeClass;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.VisibilityFilterInterface;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.UUID;

@ExposeClass
public class PrintFunc extends FuncBase implements PrintFuncInterface, TopFuncButtonAdapter {

    /**
     * Every instance takes the same fixed UUID_SELF, so all instances identify as one function;
     * the static is initialized before any constructor runs.
     */
    public PrintFunc() {
        super.setUuid(UUID_SELF);
    }

    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("6af376c0-4ec2-11e4-916c-0800200c9a66"));

    /**
     * The changed flag must be set before notifyObservers, which otherwise does nothing. The flag
     * is read by onGetBadge and by the two-argument onClickTopFuncButton.
     */
    public void setPrintLocked(boolean isPrintLocked) {
        this.mIsPrintLocked = isPrintLocked;
        this.setChanged();
        this.notifyObservers();
    }

    private boolean mIsPrintLocked = false;

    /**
     * Used for every MIME type containing "image/". Each ticket field starts from
     * TicketHelper.createDefaultInstance(), and each setter rejects null with a
     * NullPointerException naming the field.
     */
    @Expose
    @SerializedName("CloudJobTicket")
    private CJT.CloudJobTicket cloudJobTicket = TicketHelper.createDefaultInstance();

    public CJT.CloudJobTicket getCloudJobTicket() {
        return cloudJobTicket;
    }

    public void setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket) {
        if (cloudJobTicket == null) {
            throw new NullPointerException("cloudJobTicket");
        }
        this.cloudJobTicket = cloudJobTicket;
    }

    /**
     * Used for PDF, for both spreadsheet types and for any MIME type not otherwise matched.
     */
    @Expose
    @SerializedName("DocumentCloudJobTicket")
    private CJT.CloudJobTicket documentCloudJobTicket = TicketHelper.createDefaultInstance();

    public CJT.CloudJobTicket getDocumentCloudJobTicket() {
        return documentCloudJobTicket;
    }

    public void setDocumentCloudJobTicket(CJT.CloudJobTicket documentCloudJobTicket) {
        if (documentCloudJobTicket == null) {
            throw new NullPointerException("documentCloudJobTicket");
        }
        this.documentCloudJobTicket = documentCloudJobTicket;
    }

    @Expose
    @SerializedName("CloudCloudJobTicket")
    private CJT.CloudJobTicket cloudCloudJobTicket = TicketHelper.createDefaultInstance();

    //text/html
    @Expose
    @SerializedName("WebCloudJobTicket")
    private CJT.CloudJobTicket webCloudJobTicket = TicketHelper.createDefaultInstance();

    //text/plain
    @Expose
    @SerializedName("EmailCloudJobTicket")
    private CJT.CloudJobTicket emailCloudJobTicket = TicketHelper.createDefaultInstance();

    @Expose
    @SerializedName("MapCloudJobTicket")
    private CJT.CloudJobTicket mapCloudJobTicket = TicketHelper.createDefaultInstance();

    private CJT.CloudJobTicket pluginCloudJobTicket = TicketHelper.createDefaultInstance();

    public CJT.CloudJobTicket getWebCloudJobTicket() {
        return webCloudJobTicket;
    }

    public void setWebCloudJobTicket(CJT.CloudJobTicket webCloudJobTicket) {
        if (webCloudJobTicket == null) {
            throw new NullPointerException("webCloudJobTicket");
        }
        this.webCloudJobTicket = webCloudJobTicket;
    }

    public CJT.CloudJobTicket getEmailCloudJobTicket() {
        return emailCloudJobTicket;
    }

    public void setEmailCloudJobTicket(CJT.CloudJobTicket emailCloudJobTicket) {
        if (emailCloudJobTicket == null) {
            throw new NullPointerException("emailCloudJobTicket");
        }
        this.emailCloudJobTicket = emailCloudJobTicket;
    }

    public CJT.CloudJobTicket getMapCloudJobTicket() {
        return mapCloudJobTicket;
    }

    public void setMapCloudJobTicket(CJT.CloudJobTicket mapCloudJobTicket) {
        if (mapCloudJobTicket == null) {
            throw new NullPointerException("mapCloudJobTicket");
        }
        this.mapCloudJobTicket = mapCloudJobTicket;
    }

    public CJT.CloudJobTicket getPluginCloudJobTicket() {
        return pluginCloudJobTicket;
    }

    public void setPluginCloudJobTicket(CJT.CloudJobTicket pluginCloudJobTicket) {
        if (pluginCloudJobTicket == null) {
            throw new NullPointerException("pluginCloudJobTicket");
        }
        this.pluginCloudJobTicket = pluginCloudJobTicket;
    }

    /**
     * Checks run in order, and a contains test on "image/" comes first, so "image/png" and
     * "image/jpeg" both get the image ticket. Exact matches then pick the email ticket for
     * text/plain, the web ticket for text/html, the map ticket for the map-print type and the
     * plugin ticket for either plugin type. PDF, spreadsheets and everything else, for example
     * "application/msword", get the document ticket. A null mimetype throws rather than falling
     * through to the document ticket.
     */
    @Override
    public CJT.CloudJobTicket getCloudJobTicket(String mimetype) {
        if (Preconditions.checkNotNull(mimetype).contains("image/")) {
            return getCloudJobTicket();
        } else if ("text/plain".equals(mimetype)) {
            return getEmailCloudJobTicket();
        } else if ("text/html".equals(mimetype)) {
            return getWebCloudJobTicket();
        } else if ("application/pdf".equals(mimetype)) {
            return getDocumentCloudJobTicket();
        } else if ("application/vnd.ms-excel".equals(mimetype)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimetype)) {
            return getDocumentCloudJobTicket();
        } else if ("application/vnd.brother-mapprint".equals(mimetype)) {
            return getMapCloudJobTicket();
        } else if ("application/vnd.brother-ipsplugin".equals(mimetype)
                || "application/vnd.brother-ipsplugin-cdlabel".equals(mimetype)) {
            return getPluginCloudJobTicket();
        } else {
            return getDocumentCloudJobTicket();
        }
    }

    /**
     * Mirrors the routing of getCloudJobTicket(String), so a ticket written for a type is read
     * back for it. A null mimetype is accepted here, matches no branch and goes to the document
     * ticket. Each chosen setter throws NullPointerException for a null ticket.
     */
    @Override
    public void setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket, String mimetype) {
        if (mimetype != null && mimetype.contains("image/")) {
            setCloudJobTicket(cloudJobTicket);
        } else if ("text/plain".equals(mimetype)) {
            setEmailCloudJobTicket(cloudJobTicket);
        } else if ("text/html".equals(mimetype)) {
            setWebCloudJobTicket(cloudJobTicket);
        } else if ("application/pdf".equals(mimetype)) {
            setDocumentCloudJobTicket(cloudJobTicket);
        } else if ("application/vnd.ms-excel".equals(mimetype)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimetype)) {
            setDocumentCloudJobTicket(cloudJobTicket);
        } else if ("application/vnd.brother-mapprint".equals(mimetype)) {
            setMapCloudJobTicket(cloudJobTicket);
        } else if ("application/vnd.brother-ipsplugin".equals(mimetype)
                || "application/vnd.brother-ipsplugin-cdlabel".equals(mimetype)) {
            setPluginCloudJobTicket(cloudJobTicket);
        } else
            setDocumentCloudJobTicket(cloudJobTicket);
    }

    @Override
    public TheDir getTheDir() {
        return theDir;
    }

    private TheDir theDir = TheDir.PrintFunc;

    @Override
    public void setReferenceActivity(SoftReference<PrintPreviewActivity> referenceActivity) {
        this.referenceActivity = referenceActivity;
    }

    @Override
    public SoftReference<PrintPreviewActivity> getReferenceActivity() {
        return this.referenceActivity;
    }

    /**
     * A soft reference, so holding it does not keep the preview activity alive, and the garbage
     * collector may clear it.
     */
    private SoftReference<PrintPreviewActivity> referenceActivity;
    /**
     * Returns false both when no activity was ever registered and when the reference has been
     * cleared; otherwise the activity decides.
     */
    @Override
    public boolean isPrinted() {
        if (this.referenceActivity == null) {
            return false;
        }
        PrintPreviewActivity activity = this.referenceActivity.get();
        if (activity == null) {
            return false;
        } else {
            return activity.isPrinted();
        }
    }

    /**
     * The base result is passed through unchanged. Visibility is set afterwards from the device
     * just assigned.
     */
    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {
        final boolean SHOWABLE = super.onDeviceChanged(newDevice);
        updateVisiblity(newDevice);
        return SHOWABLE;
    }

    /**
     * Depends only on hasPrinterAdapter. GONE takes the view out of layout, while INVISIBLE would
     * leave an empty space.
     */
    private void updateVisiblity(DeviceBase newDevice) {
        if (!newDevice.hasPrinterAdapter()) {
            super.setVisibility(View.GONE);
        } else {
            super.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rejecting null, together with the non-null initial list, means getImagePrintPreviewItemList
     * never returns null.
     */
    @Override
    public void setImagePrintPreviewItemList(ImagePrintPreviewItemList imagePrintPreviewItemList) {
        if (imagePrintPreviewItemList == null) {
            throw new NullPointerException("imagePrintPreviewItemList");
        }
        this.imagePrintPreviewItemList = imagePrintPreviewItemList;
    }

    @Override
    public ImagePrintPreviewItemList getImagePrintPreviewItemList() {
        return imagePrintPreviewItemList;
    }

    private ImagePrintPreviewItemList imagePrintPreviewItemList = new ImagePrintPreviewItemList();

    /**
     * Delegates to the current device's printer adapter, and an IOException from it reaches the
     * caller.
     */
    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection()
            throws IOException {
        return getDevice().getPrinterAdapter().getPrinterDescriptionSection();
    }

    /**
     * Builds a new PrintVisibility on each call instead of sharing one.
     */
    @Override
    public VisibilityFilterInterface getPrintSettingVisiblity() {
        return new PrintVisibility();
    }

    /**
     * This is the device's name, not a name for this function.
     */
    @Override
    public String getFriendlyName() {
        return getDevice().getFriendlyName();
    }

    /**
     * The UUID goes in twice under "extra.uuid", once as a top-level extra and once inside the
     * "passData" bundle, so a reader of either finds it. "startClass" carries the
     * PrintPreviewActivity class itself as a Serializable extra.
     */
    @Override
    public void onClickTopFuncButton(Context context) {
        Intent intent = new Intent(context, FilerMainActivity.class);
        intent.putExtra("extra.uuid", getUuid());
        intent.putExtra("startClass", PrintPreviewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("extra.uuid", getUuid());
        intent.putExtra("passData", bundle);

        context.startActivity(intent);
    }

    /**
     * When locked, it shows the base's locked dialog with the shared disabled-message strings
     * under the tag "PRINT_LOCKED" and opens nothing. Otherwise it calls this class's own
     * one-argument override.
     */
    @Override
    public void onClickTopFuncButton(FragmentManager fm, Context context) {
        if (this.mIsPrintLocked) {
            this.showDeviceFuncLockedDialog(fm, context,
                    context.getString(R.string.main_top_disabled_msg_main),
                    context.getString(R.string.main_top_disabled_msg_sub),
                    "PRINT_LOCKED");
        } else {
            this.onClickTopFuncButton(context);
        }
    }

    /**
     * (ticket type is mime type)
     *
     * Loads the ticket for the mime type, sets the page orientation to AUTO
     * unless the type is a spreadsheet, and stores the result for the mime type.
     */
    @Override
    public void setCloudJobTicketType(String mimetype) {
        // Starts a builder from the ticket currently stored for this MIME type, as returned by
        // TicketHelper.
        CJT.CloudJobTicket.Builder ticketBuilder = CJT.CloudJobTicket
                .newBuilder(TicketHelper.getCloudJobTicket(this, mimetype));
        // The print section gets its own builder because the orientation change is made inside it.
        CJT.PrintTicketSection.Builder printBuilder = CJT.PrintTicketSection
                .newBuilder(ticketBuilder.getPrint());

        // Spreadsheet types keep whatever orientation the stored ticket already has; every other
        // type gets AUTO.
        if (!"application/vnd.ms-excel".equals(mimetype)
                && !"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimetype)) {
            CJT.PageOrientationTicketItem pageOrientation = CJT.PageOrientationTicketItem.newBuilder()
                    .setType(CDD.PageOrientation.Type.AUTO).build();
            printBuilder.mergePageOrientation(pageOrientation);
        }

        // printBuilder is a separate builder, so without setting it back the orientation change
        // would be lost from the built ticket.
        ticketBuilder.setPrint(printBuilder);
        CJT.CloudJobTicket ticket = Preconditions.checkNotNull(ticketBuilder.build());
        // Stores the result under the same mimetype it was read with.
        TicketHelper.setCloudJobTicket(this, ticket, mimetype);

    }

    /**
     * Print locked for top function button.
     */
    @Override
    public TopFuncBadge onGetBadge() {
        if (mIsPrintLocked) {
            return Preconditions.checkNotNull(TopFuncBadge.LOCKED_LARGE);
        }
        return Preconditions.checkNotNull(NULL_OBJ);
    }

}
