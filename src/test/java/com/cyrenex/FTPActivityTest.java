/*
 * Runs FTPActivity under Robolectric against StandInServer over a temporary root, starting each
 * screen from the intent that MainActivity's login click builds. Its static helpers serve,
 * waitFor, loginIntent, browse, names, click and opened are shared with BackupWakeUpMailTest,
 * which sets up root and server by calling serve itself. The activity does its network work on a
 * worker thread and reports back through a Handler on the main looper, so every check goes through
 * waitFor, which runs that looper while polling. Opened files are checked by fetching their HTTP
 * links and comparing the bytes with the files on disk.
 */
package com.cyrenex;

import static com.cyrenex.FtpSessionTest.fetch;
import static com.cyrenex.FtpSessionTest.write;
import static com.cyrenex.MainActivityTest.field;
import static com.cyrenex.MainActivityTest.login;
import static com.cyrenex.MainActivityTest.start;
import static com.cyrenex.MainActivityTest.type;
import static com.cyrenex.MainActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.phoenixp2p.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/** The browsing screen, started by MainActivity's login click, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FTPActivityTest {

    @ClassRule
    public static TemporaryFolder folders = new TemporaryFolder();
    /**
     * Static and reassigned by serve, so the other test class's helpers reach the same server and
     * folder.
     */
    static StandInServer server;
    static File root;

    @BeforeClass
    public static void startServer() throws Exception {
        serve(folders.newFolder("root"));
    }

    /** The stand-in over a root with pictures, a video, its subtitle, a text and a folder. */
    static void serve(File folder) throws Exception {
        root = folder;
        // Five files plus the docs folder give the six root entries that several tests count.
        for (String name : new String[] {"a.jpg", "b.png", "clip.mp4", "clip.srt", "notes.txt"}) {
            write(new File(root, name), "bytes of " + name);
        }
        new File(root, "docs").mkdir();
        write(new File(root, "docs/inner.txt"), "inside");
        server = new StandInServer(root, "admin", "secret");
        // The FTP port is not fixed here; loginIntent reads it back through ftpPort.
        server.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Fails with "timed out" once 20000 ms pass without the condition holding.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Without running the main looper, the worker's post messages would never be handled,
            // and the list and text fields would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A 20 ms pause lets the worker thread make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Fills the login form for the stand-in, lets setup change it, clicks Login. */
    static Intent loginIntent(MainActivity main, Consumer<MainActivity> setup) {
        type(main, R.id.txt_host_name, "127.0.0.1");
        type(main, R.id.txt_host_port, String.valueOf(server.ftpPort()));
        type(main, R.id.txt_password, "secret");
        // setup runs after the defaults so it can override them; wrongPasswordShowsTheError
        // retypes the password this way.
        setup.accept(main);
        return login(main);
    }

    static FTPActivity browse(Intent intent) throws InterruptedException {
        // setup runs onCreate, which queues connect and list on the worker.
        FTPActivity ftp = Robolectric.buildActivity(FTPActivity.class, intent).setup().get();
        // Drops anything started during setup, so opened sees only what the test's click starts.
        shadowOf(ftp).clearNextStartedActivities();
        // Waits for either a listing or any status text: an error, a wake-up message or a backup
        // report. Tests that need both then wait again for the names.
        waitFor(() -> list(ftp).getCount() > 0 || field(ftp, R.id.text_status).length() > 0);
        return ftp;
    }

    static FTPActivity browse(Consumer<MainActivity> setup) throws InterruptedException {
        return browse(loginIntent(start().get(), setup));
    }

    static ListView list(FTPActivity ftp) {
        return view(ftp, R.id.list_files);
    }

    static List<String> names(FTPActivity ftp) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(ftp).getCount(); i++) {
            // Reads the FTPFile items that the adapter holds, in screen order.
            names.add(((FTPFile) list(ftp).getItemAtPosition(i)).getName());
        }
        return names;
    }

    static void click(FTPActivity ftp, String name) {
        // indexOf returns -1 for a missing name, and that position is passed on unchanged.
        int position = names(ftp).indexOf(name);
        // A null view is enough, because the activity's click listener only uses the position.
        list(ftp).performItemClick(null, position, position);
    }

    static Intent opened(FTPActivity ftp, String name) throws InterruptedException {
        click(ftp, name);
        ShadowActivity shadow = shadowOf(ftp);
        Intent[] started = new Intent[1];
        // show runs only after the worker's message 3 is handled, so the started activity has to
        // be polled for.
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    static byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    @Test
    public void listsOpensFoldersAndBackReturnsTheFolder() throws Exception {
        MainActivity main = start().get();
        FTPActivity ftp = browse(loginIntent(main, m -> { }));
        // Folders come first in the listing the server returns, followed by the files.
        assertEquals(Arrays.asList("docs", "a.jpg", "b.png", "clip.mp4", "clip.srt", "notes.txt"), names(ftp));
        click(ftp, "docs");
        waitFor(() -> field(ftp, R.id.text_dir).equals("/docs"));
        // A subfolder listing starts with the "..", entry that the click handler uses to go up.
        assertEquals(Arrays.asList("..", "inner.txt"), names(ftp));

        ftp.onBackPressed();
        assertEquals(218, shadowOf(ftp).getResultCode());
        assertEquals("/docs", shadowOf(ftp).getResultIntent().getStringExtra("Dir"));
        // Returns the 218 result with "Dir" to the login screen; the next login is then expected
        // to open /docs again.
        shadowOf(main).receiveResult(new Intent(main, FTPActivity.class), 218, shadowOf(ftp).getResultIntent());
        FTPActivity again = browse(login(main));
        assertEquals(Arrays.asList("..", "inner.txt"), names(again));
    }

    @Test
    public void pictureOpensItsLinkAndNextOpensTheNextPicture() throws Exception {
        FTPActivity ftp = browse(m -> { });
        Intent picture = opened(ftp, "a.jpg");
        assertEquals(MyImageActivity.class.getName(), picture.getComponent().getClassName());
        assertArrayEquals(bytes("a.jpg"), fetch(picture.getStringExtra("shttpurl")));

        // The viewer's result code goes back to ftp's onActivityResult. The test expects it to
        // step forward from a.jpg to b.png, since show stored the current folder and name with the
        // app.
        MyImageActivity viewer = Robolectric.buildActivity(MyImageActivity.class, picture).setup().get();
        view(viewer, R.id.button_imgnext).performClick();
        shadowOf(ftp).receiveResult(picture, shadowOf(viewer).getResultCode(), null);
        ShadowActivity shadow = shadowOf(ftp);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        assertArrayEquals(bytes("b.png"), fetch(next[0].getStringExtra("shttpurl")));
    }

    @Test
    public void videoOpensTheInnerPlayerOrAnotherAppWithItsSubtitle() throws Exception {
        // With check_shutdown clicked, the test expects the inner player, UrlVideoActivity, to
        // open the mapped link.
        Intent inner = opened(browse(m -> view(m, R.id.check_shutdown).performClick()), "clip.mp4");
        assertEquals(UrlVideoActivity.class.getName(), inner.getComponent().getClassName());
        assertArrayEquals(bytes("clip.mp4"), fetch(inner.getStringExtra("shttpurl")));

        Intent other = opened(browse(m -> {
            view(m, R.id.check_shutdown).performClick();
            // Subtitle mode with "clip.srt" makes open ask for name|subPara. The second mapped
            // link becomes the subtitles_location extra.
            view(m, R.id.check_subfile).performClick();
            type(m, R.id.txt_subfile, "clip.srt");
        }), "clip.mp4");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("org.videolan.vlc", other.getPackage());
        assertEquals("video/*", other.getType());
        assertArrayEquals(bytes("clip.mp4"), fetch(other.getDataString()));
        assertArrayEquals(bytes("clip.srt"), fetch(other.getStringExtra("subtitles_location")));
    }

    @Test
    public void otherFilesOpenInTheBrowserOrTheTextScreen() throws Exception {
        // With the default form, the test expects a plain ACTION_VIEW of the link; after
        // check_hrefmode it expects MyTxtActivity2 instead.
        Intent browser = opened(browse(m -> { }), "notes.txt");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertArrayEquals(bytes("notes.txt"), fetch(browser.getDataString()));

        Intent text = opened(browse(m -> view(m, R.id.check_hrefmode).performClick()), "notes.txt");
        assertEquals(MyTxtActivity2.class.getName(), text.getComponent().getClassName());
    }

    @Test
    public void longPressDownloadsTheFile() throws Exception {
        FTPActivity ftp = browse(m -> { });
        int position = names(ftp).indexOf("notes.txt");
        // The long-click listener is called directly, because that is the path into download.
        list(ftp).getOnItemLongClickListener().onItemLongClick(list(ftp), null, position, position);
        waitFor(() -> field(ftp, R.id.text_status).startsWith("Saved to "));
        // The saved path is read back from the "Saved to " status text.
        File saved = new File(field(ftp, R.id.text_status).substring("Saved to ".length()));
        assertArrayEquals(bytes("notes.txt"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void reconnectsWhenTheSessionIsGoneAndKeepsTheFolder() throws Exception {
        FTPActivity ftp = browse(m -> { });
        click(ftp, "docs");
        waitFor(() -> field(ftp, R.id.text_dir).equals("/docs"));
        Field session = FTPActivity.class.getDeclaredField("session");
        session.setAccessible(true);
        ((FtpSession) session.get(ftp)).disconnect();
        assertArrayEquals("inside".getBytes(), fetch(opened(ftp, "inner.txt").getDataString()));
    }

    @Test
    public void ftpsWithFixedConnectionsLists() throws Exception {
        FTPActivity ftp = browse(m -> view(m, R.id.check_ftps).performClick());
        assertEquals(6, names(ftp).size());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        FTPActivity ftp = browse(m -> type(m, R.id.txt_password, "wrong"));
        // The status line is session.errorMessage, a newline and the exception message, as written
        // by background's catch.
        assertTrue(field(ftp, R.id.text_status).startsWith("Error: login failed\nlogin fail: 530"));
        assertEquals(0, list(ftp).getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listingScreenDrawsIconsNamesAndSizes() throws Exception {
        FTPActivity ftp = browse(m -> { });
        View content = ftp.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 640);
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/ftp-listing.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Six child views means all six root entries fit on the screen and were drawn.
        assertEquals(6, list(ftp).getChildCount());
    }
}
