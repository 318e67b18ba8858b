/*
 * Checks how FileExplorerUtil lists and searches a folder built in the app's cache directory.
 * Folders come before files, and hidden entries and some file types, such as the picture and audio
 * files here, are left out. A files-only mode drops the folders. Search also walks into
 * subfolders.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileExplorerUtilTest {

    /**
     * Reduces FileInfo entries to their file names, keeping their order, so whole lists compare
     * directly with the expected names.
     */
    private static List<String> names(List<FileInfo> list) {
        List<String> names = new ArrayList<>();
        for (FileInfo info : list) {
            names.add(info.getFileName());
        }
        return names;
    }

    @Test
    public void listsFoldersFirstThenPrintableFilesAndLeavesOutHiddenAndOtherTypes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "filer");
        new File(dir, "zeta").mkdirs();
        new File(dir, "Alpha").mkdirs();
        new File(dir, ".hidden").mkdirs();
        // The last name creates its file inside the zeta folder, so only the search below can
        // reach it.
        for (String name : new String[]{"b.TXT", "a.pdf", "c.xlsx", "photo.jpg", "song.mp3", ".secret.txt", "zeta/deep report.docx"}) {
            new File(dir, name).createNewFile();
        }
        FileExplorerUtil util = new FileExplorerUtil(context, new FileExplorerAdapter(context));

        assertEquals(List.of("Alpha", "zeta", "a.pdf", "b.TXT", "c.xlsx"),
                names(util.getFilesOrFoldersInPath(dir.getPath(), false)));
        // With the second argument true, the folders drop out and only the printable files stay.
        assertEquals(List.of("a.pdf", "b.TXT", "c.xlsx"),
                names(util.getFilesOrFoldersInPath(dir.getPath(), true)));
        // search walks the folders below and matches names ignoring case
        assertEquals(List.of("zeta", "deep report.docx"), names(util.getSearchResults(dir.getPath(), "E")));
    }
}
