package com.cyrenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** FtpSession as the app joins it, against the server stand-in on 127.0.0.1. */
public class FtpSessionTest {

    /**
     * The folder is a class rule, so it exists before startServer runs and is deleted after
     * stopServer; tests also take their local files from it.
     */
    @ClassRule
    public static TemporaryFolder folders = new TemporaryFolder();
    /**
     * Shared by all tests, so files they upload stay in root. They write only under up, which
     * keeps the root listing checked in connectsAndListsOverFtpFtpsAndFixedConnections the same.
     */
    static StandInServer server;
    static File root;

    @BeforeClass
    public static void startServer() throws Exception {
        // The fixture holds two files and two folders at the top, one folder holding readme.txt;
        // the listing test expects the order up, docs, a.txt, pic.png.
        root = folders.newFolder("root");
        write(new File(root, "a.txt"), "hello from the stand-in");
        write(new File(root, "pic.png"), "not really a picture");
        new File(root, "docs").mkdir();
        new File(root, "up").mkdir();
        write(new File(root, "docs/readme.txt"), "read me");
        server = new StandInServer(root, "admin", "secret");
        // Tests read the ports back through ftpPort() and httpPort() rather than fixing them here.
        server.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() {
        // The one server object outlives every test, so a shake code, reverse key or legacy flag
        // set by one test would otherwise reach the tests after it.
        server.shakeCode = 0;
        server.reverseKey = "";
        server.legacy = false;
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * Host, user admin, the server's FTP port and the three flags after rspc are the same for
     * every session built here.
     */
    static FtpSession session(String password, long shake, String rspc, boolean ftps, boolean fix, boolean enhanced) {
        return new FtpSession("127.0.0.1", "admin", password, server.ftpPort(), shake, rspc, true, false, false, ftps, fix,
                enhanced);
    }

    static FtpSession connected(boolean ftps, boolean fix, boolean enhanced) throws IOException {
        FtpSession session = session("secret", 0, "", ftps, fix, enhanced);
        session.connect();
        return session;
    }

    static List<String> names(List<FTPFile> files) {
        List<String> names = new ArrayList<>();
        for (FTPFile file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * The status is checked first because HttpURLConnection throws from getInputStream on error
     * statuses. Any answer other than 200 comes back as null, which the mapping tests use to
     * assert that a link no longer serves the file.
     */
    static byte[] fetch(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The assertion is on the session's errorMessage field, not on the exception's message. fail
     * throws an AssertionError, which is not an IOException, so the catch does not swallow it.
     */
    static void failsToConnect(FtpSession session, String error) {
        try {
            session.connect();
            fail("connected");
        } catch (IOException expected) {
            assertEquals(error, session.errorMessage);
        }
    }

    @Test
    public void connectsAndListsOverFtpFtpsAndFixedConnections() throws IOException {
        // Mode 0 is plain FTP without fix, mode 1 adds fix with the response mode on, and mode 2
        // uses FTPS with fix and the response mode off. Every mode must give the same listing,
        // HTTP URL and server version.
        for (int mode = 0; mode < 3; mode++) {
            FtpSession session = session("secret", 0, "", mode == 2, mode != 0, false);
            session.setResponseMode(mode == 1);
            session.connect();
            assertEquals(Arrays.asList("up", "docs", "a.txt", "pic.png"), names(session.listFiles("")));
            // The session is given only the FTP port, so connect must learn this HTTP port from
            // the server.
            assertEquals("http://127.0.0.1:" + server.httpPort(), session.httpUrl);
            assertEquals(StandInServer.VERSION, session.serverVersion);
            session.disconnect();
        }
    }

    @Test
    public void shakeCodeMustMatch() throws IOException {
        // The session's shake value must equal the server's shakeCode, 4660 here; 99 is refused
        // with the error text named below.
        server.shakeCode = 4660;
        session("secret", 4660, "", false, true, false).connect();
        failsToConnect(session("secret", 99, "", false, true, false), "Error: SHAK verify failed 0");
    }

    @Test
    public void reverseKeyMustMatch() throws IOException {
        // rspc must equal the server's reverseKey: the same string connects, and a different one
        // ends in the fatal reverse-verify error.
        server.reverseKey = "server-key";
        session("secret", 0, "server-key", false, true, false).connect();
        failsToConnect(session("secret", 0, "other-key", false, true, false), "Fatal error: server reverse verify failed");
    }

    @Test
    public void passwordIsCheckedPlainAndLegacy() throws IOException {
        // A wrong password fails with legacy off. With legacy on, the right password still
        // connects and sets useLegacyHash, and a wrong password over FTPS is refused as well.
        failsToConnect(session("wrong", 0, "", false, true, false), "Error: login failed");
        server.legacy = true;
        FtpSession legacy = session("secret", 0, "", false, true, false);
        legacy.connect();
        assertTrue(legacy.useLegacyHash);
        failsToConnect(session("wrong", 0, "", true, true, false), "Error: login failed");
    }

    @Test
    public void changesDirectoryAndListsTheParent() throws IOException {
        FtpSession session = connected(false, true, false);
        // changeDirectory answers with an object whose enabled flag tells success; a missing
        // folder gives false and leaves currentDir at /docs.
        assertTrue(session.changeDirectory("docs", true).enabled);
        assertEquals("/docs", session.currentDir);
        assertFalse(session.changeDirectory("missing", true).enabled);
        // Listing by path leaves currentDir unchanged, and a subfolder's listing starts with a ..
        // entry.
        assertEquals(Arrays.asList("..", "readme.txt"), names(session.listFiles("/docs")));
        assertEquals("/docs", session.currentDir);
    }

    @Test
    public void mappedFileIsServedOverHttpPlainAndEnhanced() throws IOException {
        for (boolean enhanced : new boolean[] {false, true}) {
            FtpSession session = connected(false, true, enhanced);
            // resolveMapping returns the name to append to httpUrl, next to the static pendingMap
            // it leaves behind. In enhanced mode the two differ and only the returned name serves
            // the file; otherwise they are equal.
            String mapped = session.resolveMapping("a.txt");
            String raw = FtpSession.pendingMap;
            assertEquals(enhanced, !mapped.equals(raw));
            assertArrayEquals(Files.readAllBytes(new File(root, "a.txt").toPath()), fetch(session.httpUrl + "/" + mapped));
            if (enhanced) {
                assertEquals(null, fetch(session.httpUrl + "/" + raw));
            }
            // A missing file maps to 1, and making that next mapping releases the earlier one, so
            // the old link then fetches null.
            assertEquals("1", session.resolveMapping("missing.txt"));
            assertEquals("released with the next mapping", null, fetch(session.httpUrl + "/" + mapped));
            session.disconnect();
        }
    }

    @Test
    public void downloadsAndUploadsWithStats() throws IOException {
        FtpSession session = connected(false, true, false);
        // The working folder is set to /up so that the upload below lands in root/up.
        assertTrue(session.setWorkingDir("/up"));
        File local = folders.newFile("download.txt");
        assertTrue(session.downloadFile(local.getPath(), "/a.txt").isFlag());
        assertEquals("hello from the stand-in", new String(Files.readAllBytes(local.toPath())));

        File upload = folders.newFile("upload.txt");
        write(upload, "sent by the client");
        FileEntry stats = session.uploadWithStats(upload, "/up");
        assertTrue(stats.isFlag());
        // The stats entry reuses FileEntry fields. The path carries the size, which is 18 bytes
        // for sent by the client, shown as 18.0 Byte. The display name carries the elapsed time
        // with an MS or SEC unit, and the flag marks success.
        assertEquals("18.0 Byte", stats.getPath());
        assertTrue(stats.getDisplayName(), stats.getDisplayName().matches("[0-9.]+ (MS|SEC)"));
        assertEquals("sent by the client", new String(Files.readAllBytes(new File(root, "up/upload.txt").toPath())));
    }

    @Test
    public void unansweredFixedConnectionCheckFailsTheListing() throws IOException {
        // With FTPS, fix and the response mode switched on after connect, listing a folder must
        // throw with exactly this message.
        FtpSession session = connected(true, true, false);
        session.setResponseMode(true);
        try {
            session.listFiles("/docs");
            fail("listed");
        } catch (IOException expected) {
            assertEquals("Error: fix port data connection response length failed", expected.getMessage());
        }
    }

    @Test
    public void uploadIfChangedSkipsAnUnchangedFile() throws IOException {
        FtpSession session = connected(true, true, false);
        assertTrue(session.setWorkingDir("/up"));
        File local = folders.newFile("same.txt");
        write(local, "first");
        // The counts are uploads made: 1 for a new file, 0 when the unchanged file is offered
        // again, and 1 after its content is rewritten, with the new content landing on the server.
        assertEquals(1, session.uploadIfChanged(local, false));
        assertEquals(0, session.uploadIfChanged(local, false));
        write(local, "second version");
        assertEquals(1, session.uploadIfChanged(local, false));
        assertEquals("second version", new String(Files.readAllBytes(new File(root, "up/same.txt").toPath())));
    }

    @Test
    public void signedBulkUploadWithFixedConnectionsAndResponseCheck() throws IOException {
        for (boolean ftps : new boolean[] {false, true}) {
            // The folder names carry the ftps value because TemporaryFolder.newFolder throws on an
            // existing name, and each pass needs its own target.
            File dir = folders.newFolder("phone" + ftps);
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                File picture = new File(dir, "IMG_" + i + ".jpg");
                // Three pictures of 600000, 600001 and 600002 bytes, filled with 1, 2 and 3, with
                // modified times one second apart, so each stored copy can be matched by content
                // and time.
                byte[] bytes = new byte[600000 + i];
                Arrays.fill(bytes, (byte) (i + 1));
                Files.write(picture.toPath(), bytes);
                picture.setLastModified(1700000000000L + i * 1000);
                paths.add(picture.getPath());
            }
            FtpSession session = session("secret", 0, "", ftps, true, false);
            session.setResponseMode(true);
            session.connect();
            // mkdirs also creates the backup folder that setWorkingDir enters. Making IMG_2.jpg a
            // folder on the server fails that one upload, so the counts are 2 and 1 while
            // storeWildcard still reports true.
            new File(root, "up/backup" + ftps + "/IMG_2.jpg").mkdirs();
            assertTrue(session.setWorkingDir("/up/backup" + ftps));
            // queryKey hands back the key that startTransfer takes together with the same k8k8k8k8
            // value.
            String key = session.queryKey("k8k8k8k8");
            session.startTransfer(paths, "k8k8k8k8", key, true);
            assertTrue(session.storeWildcard());
            assertEquals(2, session.getSuccessCount());
            assertEquals("IMG_2.jpg is a folder there", 1, session.getFailureCount());
            for (String path : paths.subList(0, 2)) {
                File stored = new File(root, "up/backup" + ftps + "/" + new File(path).getName());
                assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(stored.toPath()));
                // Uploads keep the local modified time on the stored file.
                assertEquals(new File(path).lastModified(), stored.lastModified());
            }
        }
    }

    @Test
    public void signedBulkUploadThatBreaksOffIsNoSuccess() throws IOException {
        for (boolean ftps : new boolean[] {false, true}) {
            File picture = folders.newFile("broken" + ftps + ".jpg");
            write(picture, "picture");
            FtpSession session = connected(ftps, true, false);
            assertTrue(session.setWorkingDir("/up"));
            session.queryKey("k8k8k8k8");
            // A key the server never issued breaks the transfer off: storeWildcard answers false
            // and nothing counts as a success.
            session.startTransfer(Arrays.asList(picture.getPath()), "k8k8k8k8", "not-the-server-key", true);
            assertFalse(session.storeWildcard());
            assertEquals(0, session.getSuccessCount());
        }
    }

    @Test
    public void otherCallsAnswerFromTheServersState() throws IOException {
        FtpSession session = connected(false, true, false);
        String mapped = session.resolveMapping("docs/readme.txt");
        // queryMapName equals the part of the mapped name before its first slash, and
        // queryUserInfo joins the user and the folder with @ and a leading slash.
        assertEquals(mapped.substring(0, mapped.indexOf('/')), session.queryMapName());
        assertEquals("admin@/docs", session.queryUserInfo("docs"));
        mapped = session.resolveMapping("pic.png");
        // listMappings shows each mapping as name|/path followed by *.
        assertTrue(session.listMappings().contains(mapped + "|/pic.png*"));

        // The second and third space-separated words of the answer are a new user name and
        // password. That user can log in, its session key lands in server.sessionKeys, and
        // requestNewUser(-1) answers 200 with the same name.
        String[] made = session.requestNewUser(1).text.split(" ");
        FtpSession newUser = new FtpSession("127.0.0.1", made[1], made[2], server.ftpPort(), 0, "", true, false, false,
                false, true, false);
        newUser.connect();
        assertTrue(newUser.sendSessionKey("mac-0011"));
        assertEquals("mac-0011", server.sessionKeys.get(made[1]));
        assertEquals("200 " + made[1], session.requestNewUser(-1).text);
    }
}
