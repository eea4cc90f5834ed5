/*
 * Checks FtpFileAdapter and FtpSession.FtpFileComparator without a server. File extensions decide
 * file kinds, rows show names with optional indexes and sizes, and the comparator puts folders
 * first under two name orders. Robolectric supplies the application context and inflates the rows.
 */
package com.cyrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.phoenixp2p.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the listing rests on: file kinds, row text, sizes and the sort order. */
@RunWith(RobolectricTestRunner.class)
public class ListingRulesTest {

    static FTPFile file(String name, boolean folder, long size) {
        FTPFile file = new FTPFile();
        file.setName(name);
        file.setType(folder ? FTPFile.DIRECTORY_TYPE : FTPFile.FILE_TYPE);
        file.setSize(size);
        return file;
    }

    static FtpFileAdapter adapter(List<FTPFile> files) {
        return new FtpFileAdapter(RuntimeEnvironment.getApplication(), files);
    }

    @Test
    public void fileKindsFollowTheExtension() {
        FtpFileAdapter adapter = adapter(new ArrayList<>());
        // Matching ignores case, as clip.MKV and photo.JPEG show, and a.wma counts as both video
        // and audio.
        for (String video : new String[] {"clip.MKV", "a.rmvb", "x.ts", "rec.dvr-ms", "a.wma"}) {
            assertTrue(video, adapter.isVideoFile(video));
        }
        for (String audio : new String[] {"song.flac", "s.mp3", "a.truehd", "a.wma"}) {
            assertTrue(audio, adapter.isAudioFile(audio));
        }
        for (String picture : new String[] {"photo.JPEG", "p.png", "i.webp"}) {
            assertTrue(picture, adapter.isImageFile(picture));
        }
        // A name with no dot, a trailing dot, an unknown extension, only an inner .mp4, or .gif
        // belongs to no kind.
        for (String other : new String[] {"a.b", "noext", "name.", "notes.txt", "x.mp4.txt", "a.gif"}) {
            assertFalse(other, adapter.isVideoFile(other) || adapter.isAudioFile(other) || adapter.isImageFile(other));
        }
    }

    static String rowText(FtpFileAdapter adapter, int position, int id) {
        // With no row to reuse, getView builds one from the current list and settings.
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void longListsNumberTheirRowsAndFilesShowTheirSize() {
        List<FTPFile> files = new ArrayList<>();
        files.add(file("docs", true, 4096));
        for (int i = 1; i < 30; i++) {
            files.add(file("f" + i, false, 1536));
        }
        FtpFileAdapter adapter = adapter(files);
        assertEquals("f5", rowText(adapter, 5, R.id.text_name));
        // 1536 bytes is 1536 / 1024 = 1.50 KB; folders get an empty size.
        assertEquals("1.50 KB", rowText(adapter, 5, R.id.text_size));
        assertEquals("", rowText(adapter, 0, R.id.text_size));

        // The adapter reads the same list, so this file takes effect. At 31 rows the names gain a
        // <position> prefix, which is absent at 30.
        files.add(file("f30", false, 512));
        assertEquals("<5> f5", rowText(adapter, 5, R.id.text_name));
        assertEquals("512.0 Byte", rowText(adapter, 30, R.id.text_size));
        adapter.showIndex = false;
        assertEquals("f5", rowText(adapter, 5, R.id.text_name));
        // 2147483648 is 2 × 1024³, printed as 2.00 GB.
        assertEquals("2.00 GB", Formatter.formatSize(2147483648.0));
    }

    @Test
    public void foldersComeFirstWithTheParentThenShortNames() {
        List<FTPFile> files = new ArrayList<>(Arrays.asList(file("zz.txt", false, 1), file("music", true, 0),
                file("a.longer.txt", false, 1), file("..", true, 0), file("ab", true, 0)));
        // sortByByteLength is static and shared, so the test sets it back to true at the end.
        FtpSession.sortByByteLength = true;
        Collections.sort(files, new FtpSession.FtpFileComparator());
        // With the flag on, .. leads, then folders and then files by shorter name: ab, music, then
        // zz.txt (6 characters) before a.longer.txt (12).
        assertEquals(Arrays.asList("..", "ab", "music", "zz.txt", "a.longer.txt"), names(files));
        FtpSession.sortByByteLength = false;
        Collections.sort(files, new FtpSession.FtpFileComparator());
        // With the flag off only the files change order, giving a.longer.txt before zz.txt.
        assertEquals(Arrays.asList("..", "ab", "music", "a.longer.txt", "zz.txt"), names(files));
        FtpSession.sortByByteLength = true;
    }

    static List<String> names(List<FTPFile> files) {
        return FtpSessionTest.names(files);
    }
}
