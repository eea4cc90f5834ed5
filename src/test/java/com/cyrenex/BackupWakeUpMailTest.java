/*
 * Drives FTPActivity's three special starts, camera backup, wake-on-LAN before connecting and
 * reading the server's new address from a POP3 mailbox, each from the intent that MainActivity's
 * login click builds. One FTP server over a temporary root and one GreenMail server with SMTP,
 * POP3 and POP3S on free ports are started once for the class and shared by every test. Helpers
 * write the mail settings into the shared preferences, run the reader to its finish and hand its
 * result back to the login screen.
 */
package com.cyrenex;

import static com.cyrenex.FTPActivityTest.browse;
import static com.cyrenex.FTPActivityTest.loginIntent;
import static com.cyrenex.FTPActivityTest.names;
import static com.cyrenex.FTPActivityTest.waitFor;
import static com.cyrenex.FtpSessionTest.write;
import static com.cyrenex.MainActivityTest.field;
import static com.cyrenex.MainActivityTest.prefs;
import static com.cyrenex.MainActivityTest.start;
import static com.cyrenex.MainActivityTest.text;
import static com.cyrenex.MainActivityTest.type;
import static com.cyrenex.MainActivityTest.view;
import static com.cyrenex.MainActivityTest.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.phoenixp2p.R;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Backup mode, wake-up and the new address by mail, from MainActivity's login click. */
@RunWith(RobolectricTestRunner.class)
public class BackupWakeUpMailTest {

    @ClassRule
    public static TemporaryFolder folders = new TemporaryFolder();
    static GreenMail mail;

    @BeforeClass
    public static void startServers() throws Exception {
        // serve reassigns FTPActivityTest's static root and server, so browse, names and stored
        // all work against this class's folder.
        FTPActivityTest.serve(folders.newFolder("root"));
        // Port 0 in each setup, together with dynamicPort, lets GreenMail pick free ports; the
        // tests read them back through getSmtp, getPop3 and getPop3s.
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3S)}));
        // Login "box" with "secret" matches mailSettings; passing "wrong" there makes the POP3
        // login fail.
        mail.setUser("box@localhost", "box", "secret");
        mail.start();
    }

    @AfterClass
    public static void stopServers() {
        mail.stop();
        FTPActivityTest.stopServer();
    }

    /**
     * Resolves a path against the server's root, so the test can check what the backup wrote.
     */
    static File stored(String path) {
        return new File(FTPActivityTest.root, path);
    }

    @Test
    public void backupSendsCameraPicturesAndVideos() throws Exception {
        // This is the same DCIM/Camera folder that backup reads: two pictures, one video and one
        // text file, which neither pass picks up.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (String name : new String[] {"IMG_1.jpg", "IMG_2.png", "VID_1.mp4", "notes.txt"}) {
            write(new File(camera, name), "camera " + name);
        }
        FTPActivity ftp = browse(m -> {
            view(m, R.id.check_backmode).performClick();
            type(m, R.id.txt_backupdir, "phone");
        });
        // backup lists "/phone" only after both reports have been posted, so this folder name
        // marks the end of the whole run.
        waitFor(() -> field(ftp, R.id.text_dir).equals("/phone"));
        // Both lines are present because video backup is on in this first login; unchecking
        // check_includevideo later drops the second line.
        assertEquals("/phone/picture: 2 sent, 0 failed\n/phone/video: 1 sent, 0 failed", field(ftp, R.id.text_status));
        assertEquals(Arrays.asList("..", "video", "picture"), names(ftp));
        for (String name : new String[] {"picture/IMG_1.jpg", "picture/IMG_2.png", "video/VID_1.mp4"}) {
            assertArrayEquals(Files.readAllBytes(new File(camera, new File(name).getName()).toPath()),
                    Files.readAllBytes(stored("phone/" + name).toPath()));
        }
        // Exactly two: neither VID_1.mp4 nor notes.txt may land in the picture folder.
        assertEquals(2, stored("phone/picture").list().length);

        FTPActivity pictures = browse(m -> {
            view(m, R.id.check_includevideo).performClick();
            type(m, R.id.txt_backupdir, "phone2");
        });
        waitFor(() -> field(pictures, R.id.text_dir).equals("/phone2"));
        assertEquals("/phone2/picture: 2 sent, 0 failed", field(pictures, R.id.text_status));
        // createMediaDirectory still makes the video folder, so list() is not null, but nothing is
        // sent into it.
        assertEquals(0, stored("phone2/video").list().length);
    }

    @Test
    public void wakeUpSendsTheMagicPacketBeforeConnecting() throws Exception {
        prefs().edit().putString("wakeupmac", "00:11:22:aa:bb:cc").putString("wakeupip", "127.0.0.1").commit();
        wifi();
        // wakeUp always sends to UDP port 9 at wakeupip. The try block closes this socket before
        // the second login.
        try (DatagramSocket udp = new DatagramSocket(9, InetAddress.getByName("127.0.0.1"))) {
            // A 20 second receive timeout makes a missing packet fail the test instead of hanging
            // it.
            udp.setSoTimeout(20000);
            FTPActivity ftp = browse(m -> view(m, R.id.check_wakeup).performClick());
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            udp.receive(packet);
            // 6 bytes of 0xFF plus 16 copies of the 6-byte MAC make 102.
            assertEquals(102, packet.getLength());
            byte[] expected = new byte[102];
            for (int i = 0; i < 102; i++) {
                // Mirrors wakeUp's i % 6 indexing: i = 6 gives 0x00, i = 9 gives 0xaa, and i = 101
                // gives 0xcc.
                expected[i] = (byte) (i < 6 ? 0xFF : new int[] {0x00, 0x11, 0x22, 0xaa, 0xbb, 0xcc}[i % 6]);
            }
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), 102));
            // The listing still arrives, so connecting follows the wake-up packet.
            waitFor(() -> names(ftp).contains("clip.mp4"));
        }

        // "zz" is not hex, so the 12-hex-digit check fails and no packet is sent.
        prefs().edit().putString("wakeupmac", "00:11:22:aa:bb:zz").commit();
        FTPActivity ftp = browse(m -> view(m, R.id.check_wakeup).performClick());
        waitFor(() -> names(ftp).contains("clip.mp4"));
        // List results only change the folder line, so the skip message is still in the status
        // line after the listing.
        assertEquals("Wake-up skipped: bad MAC address 00:11:22:aa:bb:zz", field(ftp, R.id.text_status));
    }

    /**
     * Sets the preferences readAddressMail reads. The port follows ssl, and a timeout of "10"
     * becomes 10000 ms. mailmaxmails and mailautodel keep their defaults of 20 and true, so each
     * matching mail is deleted once read.
     */
    static void mailSettings(boolean ssl, String key, String password) {
        prefs().edit().putBoolean("mailenable", true).putString("mailhost", "127.0.0.1")
                .putString("mailport", String.valueOf((ssl ? mail.getPop3s() : mail.getPop3()).getPort()))
                .putBoolean("mailssl", ssl).putString("mailuser", "box").putString("mailpass", password)
                .putString("mailtitle", "_XFile_dnsmail_").putString("mailencrypt", key).putString("mailtimeout", "10")
                .commit();
    }

    /** Logs in with the update box checked; returns the login screen after the mail result. */
    static MainActivity loginForAddress(int expectedResult, String host) throws Exception {
        MainActivity main = start().get();
        ((CheckBox) view(main, R.id.check_updateipv6)).setChecked(true);
        Intent intent = loginIntent(main, m -> type(m, R.id.txt_host_name, host));
        assertTrue(intent.getBooleanExtra("updatedns", false));
        FTPActivity reader = Robolectric.buildActivity(FTPActivity.class, intent).setup().get();
        // The reader finishes through handler message 4; waitFor runs the main looper until that
        // message is handled.
        waitFor(reader::isFinishing);
        assertEquals(expectedResult, shadowOf(reader).getResultCode());
        // Clears old toasts, so the assertions that follow see only what the login screen shows
        // for this result.
        ShadowToast.reset();
        shadowOf(main).receiveResult(intent, expectedResult, shadowOf(reader).getResultIntent());
        return main;
    }

    @Test
    public void loginReadsTheMailedAddressPlainAndEncrypted() throws Exception {
        StandInServer server = FTPActivityTest.server;
        // First plain POP3 with no key, then POP3S with "mail key", whose body parseAddress must
        // decrypt with AES under the key's SHA-256.
        for (boolean secure : new boolean[] {false, true}) {
            String key = secure ? "mail key" : "";
            mailSettings(secure, key, "secret");
            server.mailAddress("127.0.0.1", mail.getSmtp().getPort(), "box@localhost", "_XFile_dnsmail_", key);
            // Removing the saved address first means the next assertion can only pass if this
            // login stored it.
            prefs().edit().remove("LastIpv6").commit();
            MainActivity main = loginForAddress(258, "127.0.0.1");
            assertEquals(StandInServer.MAILED_ADDRESS, prefs().getString("LastIpv6", ""));
            // After result 258 the login screen is expected to start the next browse with the
            // mailed host and the server's FTP port.
            Intent second = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(StandInServer.MAILED_ADDRESS, second.getStringExtra("hostName"));
            assertEquals(server.ftpPort(), second.getIntExtra("hostPort", 0));
            assertTrue(names(browse(second)).contains("clip.mp4"));
        }
    }

    @Test
    public void noAddressMailOrAWrongMailPasswordIsSaid() throws Exception {
        // With no matching mail left in the box, the reader finishes with 258 and an empty
        // ServerAddr.
        mailSettings(false, "", "secret");
        loginForAddress(258, "127.0.0.1");
        assertEquals(text(R.string.s_nonewaddr), ShadowToast.getTextOfLatestToast());

        // The wrong password makes login return false and throw. The result is then 257 with the
        // host typed on the form, which the toast repeats.
        mailSettings(true, "", "wrong");
        loginForAddress(257, StandInServer.MAILED_ADDRESS);
        assertEquals(text(R.string.s_mailerror1) + " " + StandInServer.MAILED_ADDRESS, ShadowToast.getTextOfLatestToast());
    }
}
