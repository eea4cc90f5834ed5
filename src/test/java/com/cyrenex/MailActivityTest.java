/*
 * Drives MailActivity as MainActivity opens it and checks what comes back: the OK button saving
 * mail settings, and the restore button reading a config file through a chooser. Each test opens
 * the screen, feeds the finished activity's result back to MainActivity, then reads the shared
 * xftp preferences and the latest dialog. The restore tests pin down the file rules: the
 * [XF_Config] header, how empty, repeated and extra values are taken, and the refusals for a late
 * header, a long file and a missing header.
 */
package com.cyrenex;

import static com.cyrenex.MainActivityTest.field;
import static com.cyrenex.MainActivityTest.latestDialog;
import static com.cyrenex.MainActivityTest.message;
import static com.cyrenex.MainActivityTest.prefs;
import static com.cyrenex.MainActivityTest.start;
import static com.cyrenex.MainActivityTest.text;
import static com.cyrenex.MainActivityTest.type;
import static com.cyrenex.MainActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.phoenixp2p.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {

    /** Long press then click on the login button: the mail settings screen opens. */
    static MailActivity openMail(MainActivity main) {
        view(main, R.id.button_login).performLongClick();
        view(main, R.id.button_login).performClick();
        // The screen is started for result with request code 28, then built from that same intent
        // so that its extras reach it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(28, started.requestCode);
        assertEquals(MailActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(MailActivity.class, started.intent).setup().get();
    }

    static void returnResult(MainActivity main, Activity from) {
        // The activity must have finished; its result code and data are then handed to
        // MainActivity as the answer to its request.
        ShadowActivity shadow = shadowOf(from);
        assertTrue(from.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, from.getClass()), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void okSavesMailSettingsAndTheLoginScreenFollows() {
        MainActivity main = start().get();
        // The update box stays hidden until mail is set up.
        assertEquals(View.GONE, view(main, R.id.check_updateipv6).getVisibility());
        MailActivity mail = openMail(main);
        view(mail, R.id.check_mailenable).performClick();
        type(mail, R.id.txt_mailserver, "127.0.0.1");
        type(mail, R.id.txt_mailusername, "box");
        type(mail, R.id.txt_mailpass, "secret");
        view(mail, R.id.check_mailnoedit).performClick();
        view(mail, R.id.button_mailok).performClick();
        // OK ends with result 228 after writing the fields, mailenable among them, to the
        // preferences.
        assertEquals(228, shadowOf(mail).getResultCode());
        assertEquals("box", prefs().getString("mailuser", ""));
        assertTrue(prefs().getBoolean("mailenable", false));

        returnResult(main, mail);
        // After result 228 MainActivity shows the update box. With no-edit ticked on the mail
        // screen, MainActivity also ticks and hides the hide box and hides the host field.
        assertEquals(View.VISIBLE, view(main, R.id.check_updateipv6).getVisibility());
        assertTrue(((CheckBox) view(main, R.id.check_hide)).isChecked());
        assertEquals(View.GONE, view(main, R.id.check_hide).getVisibility());
        assertEquals(View.GONE, view(main, R.id.txt_host_name).getVisibility());
    }

    static MailActivity restore(MainActivity main, String content) throws IOException {
        // The file is written to the cache folder and the read permission is granted, so the
        // restore button goes on to a chooser. The chooser's answer is given as this file's Uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xftp.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MailActivity mail = openMail(main);
        view(mail, R.id.button_restorebutton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(mail).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return mail;
    }

    @Test
    public void restoreLoadsAConfigFile() throws IOException {
        MainActivity main = start().get();
        MailActivity mail = restore(main, "; saved settings\n[XF_Config]\nServer_Addr=10.0.0.7\n"
                + "Server_username=carol\nServer_port=2121\nServer_fixcheck=1\nMail_username=box\nOther=1\n");
        assertEquals(229, shadowOf(mail).getResultCode());
        assertTrue(prefs().getBoolean("mailresponse", false));
        assertEquals("box", prefs().getString("mailuser", ""));

        returnResult(main, mail);
        assertEquals("10.0.0.7", field(main, R.id.txt_host_name));
        assertEquals("carol", field(main, R.id.txt_user_name));
        assertEquals("2121", field(main, R.id.txt_host_port));
        assertEquals(text(R.string.s_loadconfigsuccess), message(latestDialog()));
    }

    @Test
    public void restoreRulesForEmptyFlagAndRepeatedValues() throws IOException {
        // Saved values are set first so the test can tell kept values from overwritten ones.
        prefs().edit().putString("host", "10.9.9.9").putString("mailuser", "old").putBoolean("fix", true)
                .putBoolean("htmlencodemode", true).commit();
        MainActivity main = start().get();
        MailActivity mail = restore(main, "abc\n\n[XF_Config]\nServer_Addr=\nServer_port=\nServer_tls=-3\n"
                + "Server_fixconn=0\nServer_httpencode=yes\nMail_tls=\nMail_username=\nMail_subject=a=b\n"
                + "Mail_port=110\nMail_port=995\n=x\n");
        assertEquals(229, shadowOf(mail).getResultCode());
        assertEquals("10.9.9.9", prefs().getString("host", ""));
        assertEquals("21", prefs().getString("port", ""));
        assertTrue(prefs().getBoolean("ftps", false));
        assertFalse(prefs().getBoolean("fix", true));
        assertTrue(prefs().getBoolean("htmlencodemode", false));
        assertTrue(prefs().getBoolean("mailssl", false));
        assertEquals("", prefs().getString("mailuser", "?"));
        assertEquals("a=b", prefs().getString("mailtitle", ""));
        assertEquals("995", prefs().getString("mailport", ""));
    }

    @Test
    public void restoreRefusesALateHeaderAndALongFile() throws IOException {
        MainActivity main = start().get();
        StringBuilder late = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            late.append("Server_Addr=10.0.0.").append(i).append('\n');
        }
        // Ten setting lines ahead of the header make the restore fail with the No error found
        // text.
        restore(main, late + "[XF_Config]\nServer_Addr=10.0.0.99\n");
        assertEquals(text(R.string.s_loadconfigfail) + ":No error found", message(latestDialog()));

        StringBuilder big = new StringBuilder("[XF_Config]\n");
        // Padding pushes the file past 8000 characters, which is refused as out of range, and no
        // setting is stored.
        while (big.length() <= 8000) {
            big.append("; padding line\n");
        }
        restore(main, big.toString());
        assertTrue(message(latestDialog()).startsWith(text(R.string.s_loadconfigfail) + ":file length out of range -"));
        assertEquals("", prefs().getString("host", ""));
    }

    @Test
    public void restoreWithoutHeaderSaysWhy() throws IOException {
        MainActivity main = start().get();
        MailActivity mail = restore(main, "Server_Addr=10.0.0.7\n");
        // Without a header the screen stays open with a File type error message, and no setting is
        // stored.
        assertFalse(mail.isFinishing());
        String shown = message(latestDialog());
        assertTrue(shown, shown.startsWith(text(R.string.s_loadconfigfail) + ":File type error -"));
        assertEquals("", prefs().getString("host", ""));
    }
}
