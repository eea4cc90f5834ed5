/*
 * Covers the login screen: the licence dialog on first start, default and saved field values, the
 * checks run before FTPActivity starts, and saving on stop. It also covers backup mode, the mail
 * update box, the wake-up box, the host label's address switch and which fields each box shows.
 * Helpers shared with MailActivityTest read and write the xftp preferences, set up WiFi, press
 * dialog buttons and idle the main looper. They also turn a login click into the started intent,
 * or null when nothing starts.
 */
package com.cyrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;


import com.phoenixp2p.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static SharedPreferences prefs() {
        // Same file and mode as the activity, so tests can seed settings before a start and read
        // back what it saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("xftp", Context.MODE_PRIVATE);
    }

    static void wifi() {
        // Gives the active network a WiFi transport, which keeps the no-WiFi warning dialog from
        // appearing.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the login screen and accepts the licence dialog, as a user does on first start. */
    static ActivityController<MainActivity> start() {
        // The licence dialog shows only while License_num is below 1. Accepting it stores 1, so a
        // later start in the same test returns at once.
        boolean first = prefs().getInt("License_num", 0) < 1;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (!first) {
            return controller;
        }
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.string_license1), shadowOf(licence).getMessage().toString());
        click(licence, DialogInterface.BUTTON_POSITIVE);
        return controller;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    static Intent login(Activity activity) {
        view(activity, R.id.button_login).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Null means the click started nothing, which tests use to detect a refused login.
        return started == null ? null : started.intent;
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void opensWithDefaultsThenWithSavedSettings() {
        MainActivity activity = start().get();
        assertEquals("192.168.3.100", field(activity, R.id.txt_host_name));
        assertEquals("21", field(activity, R.id.txt_host_port));
        assertEquals("admin", field(activity, R.id.txt_user_name));

        prefs().edit().putString("host", "10.1.2.3").putString("port", "2121").putString("user", "bob")
                .putBoolean("ftps", true).commit();
        // A second activity built after saving reads the new host, port, user and ftps flag.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("10.1.2.3", field(again, R.id.txt_host_name));
        assertEquals("2121", field(again, R.id.txt_host_port));
        assertEquals("bob", field(again, R.id.txt_user_name));
        assertTrue(((CheckBox) view(again, R.id.check_ftps)).isChecked());
    }

    @Test
    public void licenceOkLetsLoginStartTheBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before the licence is accepted, a login click starts nothing.
        assertNull("no login before the licence is accepted", login(activity));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        type(activity, R.id.txt_host_name, "127.0.0.1");
        type(activity, R.id.txt_host_shake, "");
        // The port with spaces around it still passes, trimmed and sent as the int 2121. The empty
        // shake field is sent as 0, and the default password is 88888888.
        type(activity, R.id.txt_host_port, " 2121 ");
        Intent intent = login(activity);
        assertEquals(FTPActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("127.0.0.1", intent.getStringExtra("hostName"));
        assertEquals(2121, intent.getIntExtra("hostPort", 0));
        assertEquals("admin", intent.getStringExtra("userName"));
        assertEquals("88888888", intent.getStringExtra("password"));
        assertEquals(0L, intent.getLongExtra("shake", -1));
        assertEquals(1, prefs().getInt("License_num", 0));
    }

    @Test
    public void licenceCancelClosesTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel on the licence closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void warnsWithoutWifiOnly() {
        // License_num already at 1 skips the licence, so the latest dialog is the no-WiFi warning.
        prefs().edit().putInt("License_num", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(text(R.string.s_nowifi), message(latestDialog()));

        // Clears the recorded dialogs so the null check below sees only what the start with WiFi
        // shows.
        ShadowAlertDialog.reset();
        wifi();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyFieldOrBadPortGivesBadParaAndStartsNothing() {
        MainActivity activity = start().get();
        // txt_host_port appears twice, once empty and once set to 2121a, so both an empty and a
        // non-numeric port are tried. Each bad value is put back before the next round, so exactly
        // one field is wrong per round.
        int[] fields = {R.id.txt_host_name, R.id.txt_host_port, R.id.txt_host_port, R.id.txt_user_name, R.id.txt_password};
        String[] values = {"", "", "2121a", "", ""};
        for (int i = 0; i < fields.length; i++) {
            String old = field(activity, fields[i]);
            type(activity, fields[i], values[i]);
            ShadowToast.reset();
            assertNull(login(activity));
            // The reset just before the click makes this check see only this round's badpara
            // toast.
            assertEquals(text(R.string.badpara), ShadowToast.getTextOfLatestToast());
            type(activity, fields[i], old);
        }
        // With all fields restored the login starts again, which shows each round failed only
        // because of its own field.
        assertNotNull(login(activity));
    }

    @Test
    public void savesSettingsOnStop() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        type(activity, R.id.txt_host_name, "fd00::5");
        ((CheckBox) view(activity, R.id.check_backmode)).setChecked(true);
        // Pausing and stopping saves the host text and the backmode box to the preferences.
        controller.pause().stop();
        assertEquals("fd00::5", prefs().getString("host", ""));
        assertTrue(prefs().getBoolean("backmode", false));
    }

    @Test
    public void backupModeSendsTheBackUserAndADeviceFolder() {
        MainActivity activity = start().get();
        view(activity, R.id.check_backmode).performClick();
        type(activity, R.id.txt_backupdir, "");
        Intent intent = login(activity);
        // Backup mode adds .back to the user name.
        assertEquals("admin.back", intent.getStringExtra("userName"));
        String folder = intent.getStringExtra("backupdir");
        // An empty backup folder is replaced by a generated lower-case name, a part then _ then
        // ten lower-case letters or digits. The name is also written back into the field.
        assertTrue(folder, folder.matches("[a-z0-9_]+_[a-z0-9]{10}"));
        assertEquals(folder, field(activity, R.id.txt_backupdir));
    }

    @Test
    public void mailUpdateIsPrecheckedOnceItsIntervalHasPassed() {
        // Mail enabled, interval 3 and last time 0 make the update box start ticked, and
        // maillasttime is stamped.
        prefs().edit().putBoolean("mailenable", true).putString("mailhost", "pop.example").putString("mailuser", "u")
                .putString("mailpass", "p").putString("mailfrequence", "3").putLong("maillasttime", 0).commit();
        MainActivity activity = start().get();
        assertTrue(((CheckBox) view(activity, R.id.check_updateipv6)).isChecked());
        long stamped = prefs().getLong("maillasttime", 0);
        assertTrue(stamped > 0);

        // Right after the stamp the box stays clear. With interval 0 it stays clear even though
        // maillasttime is 0.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse("not due again yet", ((CheckBox) view(activity, R.id.check_updateipv6)).isChecked());
        prefs().edit().putString("mailfrequence", "0").putLong("maillasttime", 0).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse("no interval", ((CheckBox) view(activity, R.id.check_updateipv6)).isChecked());
    }

    @Test
    public void wakeUpBoxNeedsAFullMac() {
        // aa:bb is not a full MAC: the box shows, but ticking it is undone and a BadPara dialog
        // appears. An empty MAC hides the box.
        prefs().edit().putInt("License_num", 1).putString("wakeupmac", "aa:bb").commit();
        wifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox wakeup = view(activity, R.id.check_wakeup);
        assertEquals(View.VISIBLE, wakeup.getVisibility());
        wakeup.performClick();
        assertFalse(wakeup.isChecked());
        assertEquals(text(R.string.string_BadPara), message(latestDialog()));

        prefs().edit().putString("wakeupmac", "").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, view(activity, R.id.check_wakeup).getVisibility());
    }

    @Test
    public void hostLabelLongPressSwitchesAddresses() {
        // Each long press on the host label fills the host field with mailstaticaddr and LastIpv6
        // in turn, starting with mailstaticaddr.
        prefs().edit().putString("mailstaticaddr", "192.168.1.9").putString("LastIpv6", "fd00::1:2").commit();
        MainActivity activity = start().get();
        View label = view(activity, R.id.stxt_host_name);
        label.performLongClick();
        assertEquals("192.168.1.9", field(activity, R.id.txt_host_name));
        label.performLongClick();
        assertEquals("fd00::1:2", field(activity, R.id.txt_host_name));
        label.performLongClick();
        assertEquals("192.168.1.9", field(activity, R.id.txt_host_name));
    }

    @Test
    public void hideAndBackupBoxesShowAndHideTheirFields() {
        MainActivity activity = start().get();
        // The backup folder and include-video fields show only with backmode ticked. The hide box
        // hides the host and backup fields, and unhiding brings both back while backmode stays
        // ticked. Clearing backmode hides the folder field again.
        assertEquals(View.GONE, view(activity, R.id.txt_backupdir).getVisibility());
        view(activity, R.id.check_backmode).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.txt_backupdir).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.check_includevideo).getVisibility());

        view(activity, R.id.check_hide).performClick();
        assertEquals(View.GONE, view(activity, R.id.txt_host_name).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.txt_backupdir).getVisibility());
        view(activity, R.id.check_hide).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.txt_host_name).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.txt_backupdir).getVisibility());

        view(activity, R.id.check_backmode).performClick();
        assertEquals(View.GONE, view(activity, R.id.txt_backupdir).getVisibility());
    }
}
