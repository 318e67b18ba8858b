/*
 * init takes a base folder from Uty.or over the external and internal files folders and creates a
 * bugreport subfolder in it. save names each report by the current time, to the millisecond, and
 * then asks SaveLoadUtility to put the settings copies beside it under the same prefix. Both
 * methods lock on the class, so save never sees dir change partway through a report.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes bug reports into one folder: per report, the thread and stack trace as
 * "&lt;time&gt;.stacktrace.txt" and copies of the settings files named "&lt;time&gt;.device.json" and
 * "&lt;time&gt;.func.json". save does nothing before init.
 */
public final class BugReportSingletonWriter {

    private static final String TAG = BugReportSingletonWriter.class.getSimpleName();

    /**
     * Stays null until init succeeds; a failed init leaves the earlier value in place.
     */
    private static File dir = null;

    private BugReportSingletonWriter() {
    }

    public static synchronized void init(final Context context) throws IOException {
        final File base = Uty.or(context.getExternalFilesDir(null), context.getFilesDir());
        if (base == null) throw new IOException("BugReportSingletonWriter#init() getXXXFilesDir()=null");
        final File reports = new File(base, "bugreport");
        // An existing folder is reused; if mkdirs fails, init throws and dir is not set.
        if (!reports.exists() && !reports.mkdirs()) throw new IOException("can't create folder " + reports);
        dir = reports;
    }

    public static synchronized void save(final Thread thread, final Throwable throwable) {
        if (dir == null) {
            return;
        }
        // Locale.US keeps the digits ASCII in any device language, and this pattern makes the file
        // names sort by time.
        final String prefix = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, prefix + ".stacktrace.txt")))) {
            writer.println("thread=" + (thread != null ? thread.getName() : null));
            if (throwable != null) {
                throwable.printStackTrace(writer);
            }
        } catch (IOException e) {
            Log.w(TAG, "save() failed", e);
            // When the stack trace cannot be written, the settings copies are skipped as well.
            return;
        }
        SaveLoadUtility.moveSettingsForBugReport(dir, prefix);
    }
}
