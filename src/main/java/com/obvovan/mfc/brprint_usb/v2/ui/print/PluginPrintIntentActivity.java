/*
 * Handles a print request encoded in a URI, checks it, and opens PrintPreviewActivity with the
 * requested files and print options. onCreateStep2 parses the intent's data into
 * PluginPrintParams. It finishes at once if parsing failed or any file path is missing or inside
 * the app's data directory. It then picks the intent type and plugin-source extra from the parsed
 * sizes and src, and attaches the Serializable params under EXTRA_PARAMS. Files are sent as
 * ACTION_SEND for one file or ACTION_SEND_MULTIPLE for several. PluginPrintParams splits query
 * parameters into string arrays once and maps them to SDK enums on each getter call.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrinterModelType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PluginPrintIntentActivity extends IntentActivityBase
{
    /**
     * Extra keys prefixed with this class's name. EXTRA_PLUGIN flags a plugin launch and
     * EXTRA_PARAMS carries the parsed PluginPrintParams.
     */
    public static final String EXTRA_PLUGIN = PluginPrintIntentActivity.class.getName() + ".PluginFlag";
    public static final String EXTRA_PARAMS = PluginPrintIntentActivity.class.getName() + ".Params";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen is locked to portrait unless the activity_scan_orientation resource is true.
        if (!this.getResources().getBoolean(R.bool.activity_scan_orientation))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    public void onCreateContinue()
    {
        super.onCreateContinue();

        onCreateStep2();
    }

    private void onCreateStep2()
    {
        // isError must be checked first, because after a failed parse the array fields not yet
        // reached, files among them, stay null.
        PluginPrintParams params = new PluginPrintParams(getIntent().getData());
        if (params.isError()) {
            finish();
            return;
        }
        for (Uri fileUri : params.getFileUris()) {
            // Every file needs a path outside the app's data directory; one bad file ends the
            // activity with nothing started.
            if (fileUri.getPath() == null || isInAppDataDir(new File(fileUri.getPath()))) {
                finish();
                return;
            }
        }

        BfirstLogUtils.sendPluginPrintFunctionInfo(params);
        Intent intent = new Intent();
        // A CD label among the requested sizes selects the CD label type and marks the source as
        // app1. Otherwise only a src of ipsplugin.app0 is passed through, and any other src,
        // including none, becomes ipsplugin.notSupport.
        if(params.isFromCDApp()){
            intent.setType("application/vnd.brother-ipsplugin-cdlabel");
            intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_PLUGIN, "ipsplugin.app1");
        }else{
            intent.setType("application/vnd.brother-ipsplugin");
            if ("ipsplugin.app0".equals(params.getSrc())) {
                intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_PLUGIN, "ipsplugin.app0");
            }else{
                intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_PLUGIN, "ipsplugin.notSupport");
            }
        }

        intent.setClass(this, PrintPreviewActivity.class);
        intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
        intent.putExtra(EXTRA_PLUGIN, true);
        intent.putExtra(EXTRA_PARAMS, params);
        // Parsing guarantees at least one file, so this sends either one stream extra or an
        // ArrayList of all file URIs.
        if (params.getFileUris().length == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, params.getFileUris()[0]);
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            uris.addAll(Arrays.asList(params.getFileUris()));
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        safeStartActivity(intent);
    }

    /**
     * Canonical paths are compared with a trailing separator. With dataDir /data/data/app,
     * /data/data/app/f matches but /data/data/app2/f does not. An IOException counts as inside, so
     * the file is rejected.
     */
    private boolean isInAppDataDir(File file)
    {
        try {
            final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            final String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }


    @Override
    public void onClick(AlertDialogFragment object, int buttonId) {
        super.onClick(object, buttonId);
    }

    /**
     * Parsed plugin print request, sent to the preview as a Serializable extra. The constructor
     * fills it from the URI, and the getters skip unknown tokens rather than failing.
     */
    public static class PluginPrintParams implements Serializable
    {
        private int copies; //Copies
        private String src; //Source
        private String[] files; //FileNames
        private int dpi; //Resolution
        private String[] size; //Paper
        private String[] mediaType; //MediaType
        private String[] duplex; //Duplex
        private String[] color; //Colors
        private String[] engine; //DrivingMethod
        private boolean cdLabelCopy;    //CDCopy
        private String[] margin; //Margin
        private String[] models; //Model
        /**
         * Set when any constructor step fails. Fields parsed before the failure keep their values,
         * and later ones keep defaults, null for arrays.
         */
        private boolean error = false;

        /**
         * Expects host print. The URI path is a directory prefix joined directly to each name, so
         * path /docs/ with file1=a.pdf gives /docs/a.pdf, while /docs would give /docsa.pdf. files
         * gives the count and defaults to 0, so it must be present; file1 to fileN give the names,
         * and copies defaults to 1. A null uri, a non-numeric number, copies or count below 1, a
         * null path or a missing name all set error.
         */
        public PluginPrintParams(Uri uri){
            try{
                String path;
                if (!"print".equals(uri.getHost())){
                    throw new Exception();
                }
                path = uri.getPath();
                this.src = uri.getQueryParameter("src");
                this.copies = Integer.parseInt(get(uri.getQueryParameter("copies"), "1"));
                int num = Integer.parseInt(get(uri.getQueryParameter("files"), "0"));
                if (this.copies < 1 || num < 1 || path == null) {
                    throw new Exception();
                }
                this.files = new String[num];
                for (int i = 0; i < num; i++) {
                    String name = uri.getQueryParameter("file" + (i + 1));
                    if (name == null) {
                        throw new Exception();
                    }
                    this.files[i] = path + name;
                }
                // Option lists are comma-separated, e.g. size=A4,Letter gives two entries. Absent
                // lists become empty arrays, and dpi defaults to 0.
                this.dpi = Integer.parseInt(get(uri.getQueryParameter("dpi"), "0"));
                this.size = split(get(uri.getQueryParameter("size"), ""));
                this.mediaType = split(get(uri.getQueryParameter("type"), ""));
                this.duplex = split(get(uri.getQueryParameter("duplex"), ""));
                this.color = split(get(uri.getQueryParameter("color"), ""));
                this.engine = split(get(uri.getQueryParameter("engine"), ""));
                // cdcopy is true only for "true" in any letter case; absent or any other text
                // means false.
                this.cdLabelCopy = get(uri.getQueryParameter("cdcopy"), false);
                this.margin = split(get(uri.getQueryParameter("margin"), ""));
                this.models = split(get(uri.getQueryParameter("device"), ""));
            } catch (Exception e) {
                this.error = true;
            }
        }
        
        public boolean isError() {
            return this.error;
        }
        
        public int getCopies() {
            return copies;
        }
        
        public String getSrc() {
            return src;
        }
        
        public int getDpi() {
            return dpi;
        }
        
        public boolean isCdLabelCopy() {
            return this.cdLabelCopy;
        }
        
        public String[] getModels() {
            // Returns a copy, so callers cannot change the stored list.
            return this.models.clone();
        }
        
        /**
         * An empty or unset model list accepts every name, even null. Otherwise a fixed prefix is
         * removed from name, and the rest must equal one entry exactly, case-sensitively.
         */
        public boolean hasModel(String name) {
            if (this.models == null || this.models.length == 0) {
                return true;
            }
            if (name == null) {
                return false;
            }
            String _name = name.replace("Brother ", "");
            for (String model : models){
                if (model.equals(_name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds a new file URI for each stored path on every call.
         */
        public Uri[] getFileUris() {
            Uri[] uris = new Uri[this.files.length];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = Uri.fromFile(new File(this.files[i]));
            }
            return uris;
        }
        
        /**
         * Names that MediaSize.fromName maps to Undefined are dropped; order and duplicates are
         * kept.
         */
        public MediaSize[] getMediaSizes() {
            List<MediaSize> sizes = new ArrayList<>();
            for (String str : this.size) {
                MediaSize size = MediaSize.fromName(str);
                if (size != MediaSize.Undefined) {
                    sizes.add(size);
                }
            }
            return sizes.toArray(new MediaSize[sizes.size()]);
        }
        
        /**
         * Only plain, inkjet and glossy are recognised; other tokens are skipped.
         */
        public PrintMediaType[] getMediaTypes() {
            List<PrintMediaType> types = new ArrayList<>();
            for (String str : this.mediaType) {
                if ("plain".equals(str)) {
                    types.add(PrintMediaType.Plain);
                } else if ("inkjet".equals(str)) {
                    types.add(PrintMediaType.InkjetPaper);
                } else if ("glossy".equals(str)) {
                    types.add(PrintMediaType.Photographic);
                }
            }
            return types.toArray(new PrintMediaType[types.size()]);
        }

        public PrintMargin[] getMargins() {
            List<PrintMargin> margins = new ArrayList<>();
            for (String str : this.margin) {
                if ("normal".equals(str)) {
                    margins.add(PrintMargin.Normal);
                } else if ("borderless".equals(str)) {
                    margins.add(PrintMargin.Borderless);
                }
            }
            return margins.toArray(new PrintMargin[margins.size()]);
        }
        
        public Duplex[] getDuplexes() {
            List<Duplex> duplexes = new ArrayList<>();
            for (String str : this.duplex) {
                if ("simplex".equals(str)) {
                    duplexes.add(Duplex.Simplex);
                } else if ("longedge".equals(str)) {
                	duplexes.add(Duplex.FlipOnLongEdge);
                } else if ("shortedge".equals(str)) {
                    duplexes.add(Duplex.FlipOnShortEdge);
                }
            }
            return duplexes.toArray(new Duplex[duplexes.size()]);
        }
        
        public ColorProcessing[] getColors() {
            List<ColorProcessing> colorProcessings = new ArrayList<>();
            for (String str : this.color) {
                if ("color".equals(str)) {
                    colorProcessings.add(ColorProcessing.FullColor);
                } else if ("mono".equals(str)) {
                	colorProcessings.add(ColorProcessing.BlackAndWhite);
                }
            }
            return colorProcessings.toArray(new ColorProcessing[colorProcessings.size()]);
        }
        
        /**
         * laser adds two model types and thermal adds two, so engine=laser,inkjet yields three
         * entries; unknown tokens are skipped.
         */
        public PrinterModelType[] getEngines() {
            List<PrinterModelType> types = new ArrayList<>();
            for (String str : this.engine) {
                if("laser".equals(str)) {
                    types.add(PrinterModelType.PRINT_LASER);
                    types.add(PrinterModelType.PRINT_LED);
                } else if ("inkjet".equals(str)) {
                    types.add(PrinterModelType.PRINT_INKJET);
                } else if ("thermal".equals(str)) {
                    types.add(PrinterModelType.THERMAL_SENSITIVE);
                    types.add(PrinterModelType.PRINT_MOBILE);
                }
            }
            return types.toArray(new PrinterModelType[types.size()]);
        }

        /**
         * True when any requested size parses to MediaSize.CDLabel; this decides the intent type
         * in onCreateStep2.
         */
        public boolean isFromCDApp() {
            for(MediaSize size : getMediaSizes()){
                if(size == MediaSize.CDLabel){
                    return true;
                }
            }
            return false;
        }

        private static String get(String str, String def) {
            return str == null ? def : str;
        }
        private static boolean get(String str, boolean def) {
            return str == null ? def : Boolean.parseBoolean(str);
        }
        /**
         * Null or empty gives an empty array. Otherwise String.split on commas, which drops
         * trailing empty pieces, so "a,b," gives two entries and "a,,b" gives three.
         */
        private static String[] split(String str) {
            return (str == null) || (str.length() == 0) ? new String[0] : str.split(",");
        }
    }
}
