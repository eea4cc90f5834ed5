/*
 * Main settings screen that gathers FTP connection options, stores them under the "xftp" shared
 * preferences and starts FTPActivity with them as intent extras. initViews loads the stored values
 * into the widgets and wires every listener. The connect click validates host, port, user and
 * password before building the intent, and onActivityResult can build the same intent again
 * without a click when the mail screen returns a server address. refreshViews and checkMailUpdate
 * re-derive which controls are visible from the same preference keys. savePreferences writes the
 * widget state back before each launch and again in onStop and onDestroy.
 */
package com.cyrenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.phoenixp2p.R;

import java.util.Calendar;

public class MainActivity extends Activity {

	 /**
	  * Application object; onCreate casts getApplication() to it, so the manifest must declare
	  * XFtpApp as the application class or the cast throws.
	  */
	 private  XFtpApp app;
	 private Button loginButton;
	 private EditText hostName;
	 private EditText hostPort;
	 private EditText userName;
	 private EditText password;
	 private EditText subPara;
	 private CheckBox addModeCheck;
	 private CheckBox backModeCheck;
	 private CheckBox fixCheck;
	 private CheckBox listNoModeCheck;
	 private CheckBox sortModeCheck;
	 private CheckBox subModeCheck;
	 private CheckBox hrefModeCheck;
	 private CheckBox tvModeCheck;
	 private CheckBox includeVideoCheck;
	 private TextView hostNameLabel;
	 private TextView hostPortLabel;
	 private TextView userNameLabel;
	 private TextView passwordLabel;
	 private TextView backupDirLabel;
	 private TextView hostShakeLabel;
	 private TextView hostRspcCodeLabel;
	 private EditText backupDir;
	 private CheckBox httpCheck;
	 private CheckBox vlcCheck;
	 private CheckBox hideCheck;
	 private CheckBox wakeupCheck;
	 private CheckBox updateIpv6Check;
	 private CheckBox shutdownCheck;
	 private CheckBox stdFtpCheck;
	 private CheckBox ftpsCheck;
	 private EditText  hostShake;
	 private EditText  hostRspcCode;
	 /**
	  * Set by a long press on the connect button; the click handler reads it once and clears it,
	  * so it affects only a single click.
	  */
	 private Boolean mailRequested=false;
	 /**
	  * Starting remote directory passed as the "dir" extra; onActivityResult resets it to empty on
	  * every result and refills it only from result code 218.
	  */
	 private String  remoteDir="";
	 /**
	  * Address the host-label long press switches to; read from "mailstaticaddr" in initViews,
	  * refreshViews and the 229 result branch.
	  */
	 private String  staticAddr="";
	 /**
	  * Address most recently reported by the mail screen; persisted as "LastIpv6" and only loaded
	  * in initViews, so refreshViews keeps the in-memory copy.
	  */
	 private String  lastIpv6="";
	 /**
	  * Stored value that controls the wake-up checkbox: more than 1 character shows the box, and
	  * fewer than 11 makes a click on it fail with a warning.
	  */
	 private String  wakeupMac;
	 private String  wakeupIp;
	 /**
	  * Zero until the user accepts the license dialog; the connect button refuses to proceed while
	  * it is below 1.
	  */
	 private int licenseNum = 0;

	/**
	 * Must run after setContentView, since every findViewById result here would be null before the
	 * layout is set. It resets the address fields, loads all stored values, computes which
	 * controls are visible, and attaches each click and long-click listener.
	 */
	private void initViews() {
		staticAddr = "";
		lastIpv6 = "";
		wakeupIp="";
		wakeupMac="";
		loginButton = (Button) findViewById(R.id.button_login);
		hideCheck = (CheckBox) findViewById(R.id.check_hide);
		wakeupCheck=(CheckBox) findViewById(R.id.check_wakeup);
		updateIpv6Check=(CheckBox) findViewById(R.id.check_updateipv6);
		hostName = (EditText) findViewById(R.id.txt_host_name);
		hostPort = (EditText) findViewById(R.id.txt_host_port);
		userName = (EditText) findViewById(R.id.txt_user_name);
		password = (EditText) findViewById(R.id.txt_password);
		subPara = (EditText) findViewById(R.id.txt_subfile);
		backupDir = (EditText) findViewById(R.id.txt_backupdir);
		hostShake  =  (EditText) findViewById(R.id.txt_host_shake);
		hostRspcCode  =  (EditText) findViewById(R.id.txt_host_rspccode);
		shutdownCheck = (CheckBox) findViewById(R.id.check_shutdown);
		httpCheck = (CheckBox) findViewById(R.id.check_http);
		vlcCheck = (CheckBox) findViewById(R.id.check_vlc);
		stdFtpCheck = (CheckBox) findViewById(R.id.check_stdftp);
		ftpsCheck = (CheckBox) findViewById(R.id.check_ftps);
		fixCheck = (CheckBox) findViewById(R.id.check_fix);
		listNoModeCheck = (CheckBox) findViewById(R.id.check_listnomode);
		sortModeCheck = (CheckBox) findViewById(R.id.check_sortmode);
		backModeCheck = (CheckBox) findViewById(R.id.check_backmode);
		tvModeCheck = (CheckBox) findViewById(R.id.check_tvmode);
		hrefModeCheck = (CheckBox) findViewById(R.id.check_hrefmode);
		subModeCheck = (CheckBox) findViewById(R.id.check_subfile);
		addModeCheck = (CheckBox) findViewById(R.id.check_addmode);
		includeVideoCheck = (CheckBox) findViewById(R.id.check_includevideo);
		hostNameLabel = (TextView) findViewById(R.id.stxt_host_name);
		hostPortLabel = (TextView) findViewById(R.id.stxt_host_port);
		userNameLabel = (TextView) findViewById(R.id.stxt_user_name);
		passwordLabel = (TextView) findViewById(R.id.stxt_password);
		backupDirLabel = (TextView) findViewById(R.id.stxt_backupdir);
		hostShakeLabel = (TextView) findViewById(R.id.stxt_host_shake);
		hostRspcCodeLabel = (TextView) findViewById(R.id.stxt_host_rspccode);
		// Computed before the preferences are read so it can serve as the default backup directory
		// when "backupdir" has never been stored.
		String defaultDir=generateDeviceName();
		
		// Every read and write in this class uses this same file name and private mode, so keys
		// written by savePreferences are the ones read back here.
		SharedPreferences settings = getSharedPreferences("xftp",
				MODE_PRIVATE);
		staticAddr=settings.getString("mailstaticaddr","192.168.1.2");
		lastIpv6=settings.getString("LastIpv6","");
		wakeupMac=settings.getString("wakeupmac","");
		wakeupIp=settings.getString("wakeupip","");
		
		hostName.setText(settings.getString("host", "192.168.3.100"));
		userName.setText(settings.getString("user", "admin"));
		password.setText(settings.getString("pass", "88888888"));
		hostPort.setText(settings.getString("port", "21"));
		hostShake.setText(settings.getString("shake", "0"));
		hostRspcCode.setText(settings.getString("rspc", ""));

		subPara.setText(settings.getString("subpara", ""));
		backupDir.setText(settings.getString("backupdir", defaultDir));

		// The HTTP and VLC boxes always start checked, whatever was saved; a few lines below they
		// are also hidden, so the user cannot change them.
		httpCheck.setChecked (true);
		vlcCheck.setChecked (true);
		hideCheck.setChecked (settings.getBoolean("hide", false));
		stdFtpCheck.setChecked (settings.getBoolean("stdftp", false));
		ftpsCheck.setChecked (settings.getBoolean("ftps", false));
		fixCheck.setChecked (settings.getBoolean("fix", true));
		listNoModeCheck.setChecked (settings.getBoolean("listno", true));
		sortModeCheck.setChecked (settings.getBoolean("sortmode", true));
		shutdownCheck.setChecked (settings.getBoolean("innerplayer", false));
		backModeCheck.setChecked (settings.getBoolean("backmode", false));
		tvModeCheck.setChecked (settings.getBoolean("tvmode", false));
		hrefModeCheck.setChecked (settings.getBoolean("htmlmode", true));
		subModeCheck.setChecked (settings.getBoolean("submode", false));
		addModeCheck.setChecked (settings.getBoolean("addbackup", true));
		includeVideoCheck.setChecked (settings.getBoolean("videobackup", true));
		// Read here so the connect handler and onCreate can decide whether the license dialog is
		// needed.
		licenseNum =  settings.getInt("License_num", 0 );
		
		// Overrides the "addbackup" value loaded a few lines above, so this box always starts
		// checked.
		addModeCheck.setChecked (true);

		// When "mailnoedit" is set, the hide box is forced on and removed from the screen, which
		// locks the connection fields out of view.
		if(settings.getBoolean("mailnoedit", false))
		{
			hideCheck.setChecked (true);
			hideCheck.setVisibility(View.GONE);
		}
		mailRequested=false;
		// The DNS update box is offered only when mail is enabled and the mail host has more than
		// 1 non-blank character and the user and password are non-blank; otherwise it is also
		// unchecked so a hidden box can never send "updatedns".
		if(settings.getBoolean("mailenable", false) && (settings.getString("mailhost", "")).trim().length()>1 && (settings.getString("mailuser", "")).trim().length()>0 && (settings.getString("mailpass", "")).trim().length()>0)
		{
			updateIpv6Check.setVisibility(View.VISIBLE);
		}
		else
		{
			updateIpv6Check.setChecked (false);
			updateIpv6Check.setVisibility(View.GONE);
		}
		
		// The standard-FTP box is disabled and hidden, so its stored value is still sent and saved
		// but the user cannot change it.
		stdFtpCheck.setEnabled(false);
		httpCheck.setVisibility(View.GONE);
		stdFtpCheck.setVisibility(View.GONE);
		vlcCheck.setVisibility(View.GONE);

		// Hide mode removes every connection field, label and option; otherwise the fields are
		// shown, the shutdown box only when HTTP is checked, and the backup group only when backup
		// mode is checked.
		if (hideCheck.isChecked()) {
			hostName.setVisibility(View.GONE);
			userName.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			hostPort.setVisibility(View.GONE);
			hostShake.setVisibility(View.GONE);
			hostRspcCode.setVisibility(View.GONE);
			backupDir.setVisibility(View.GONE);
			subModeCheck.setVisibility(View.GONE);
			subPara.setVisibility(View.GONE);
			hostNameLabel.setVisibility(View.GONE);
			userNameLabel.setVisibility(View.GONE);
			passwordLabel.setVisibility(View.GONE);
			hostPortLabel.setVisibility(View.GONE);
			hostShakeLabel.setVisibility(View.GONE);
			hostRspcCodeLabel.setVisibility(View.GONE);
			backupDirLabel.setVisibility(View.GONE);
			httpCheck.setVisibility(View.GONE);
			vlcCheck.setVisibility(View.GONE);
			shutdownCheck.setVisibility(View.GONE);
			stdFtpCheck.setVisibility(View.GONE);
			ftpsCheck.setVisibility(View.GONE);
			fixCheck.setVisibility(View.GONE);
			listNoModeCheck.setVisibility(View.GONE);
			sortModeCheck.setVisibility(View.GONE);
			backModeCheck.setVisibility(View.GONE);
			tvModeCheck.setVisibility(View.GONE);
			hrefModeCheck.setVisibility(View.GONE);
			includeVideoCheck.setVisibility(View.GONE);
			addModeCheck.setVisibility(View.GONE);
		} else {
			hostName.setVisibility(View.VISIBLE);
			userName.setVisibility(View.VISIBLE);
			password.setVisibility(View.VISIBLE);
			hostPort.setVisibility(View.VISIBLE);
			hostShake.setVisibility(View.VISIBLE);
			hostRspcCode.setVisibility(View.VISIBLE);
			subModeCheck.setVisibility(View.VISIBLE);
			subPara.setVisibility(View.VISIBLE);
			hostNameLabel.setVisibility(View.VISIBLE);
			userNameLabel.setVisibility(View.VISIBLE);
			passwordLabel.setVisibility(View.VISIBLE);
			hostPortLabel.setVisibility(View.VISIBLE);
			hostShakeLabel.setVisibility(View.VISIBLE);
			hostRspcCodeLabel.setVisibility(View.VISIBLE);
			ftpsCheck.setVisibility(View.VISIBLE);
			fixCheck.setVisibility(View.VISIBLE);
			listNoModeCheck.setVisibility(View.VISIBLE);
			sortModeCheck.setVisibility(View.VISIBLE);
			backModeCheck.setVisibility(View.VISIBLE);
			tvModeCheck.setVisibility(View.VISIBLE);
			hrefModeCheck.setVisibility(View.VISIBLE);
			if (httpCheck.isChecked()) {
				shutdownCheck.setVisibility(View.VISIBLE);
			}
			if (backModeCheck.isChecked()) {
				backupDir.setVisibility(View.VISIBLE);
				backupDirLabel.setVisibility(View.VISIBLE);
				includeVideoCheck.setVisibility(View.VISIBLE);
				addModeCheck.setVisibility(View.VISIBLE);
			} else {
				backupDir.setVisibility(View.GONE);
				backupDirLabel.setVisibility(View.GONE);
				includeVideoCheck.setVisibility(View.GONE);
				addModeCheck.setVisibility(View.GONE);
			}
		}
		// Same visibility threshold as in refreshViews; the MAC length check in the click handler
		// below is stricter.
		if (wakeupMac.length() > 1 )
		  wakeupCheck.setVisibility(View.VISIBLE);
		else
		  wakeupCheck.setVisibility(View.GONE);
		// The listener runs after the box has already toggled, so setChecked(false) undoes the
		// user's tick whenever a check fails.
		wakeupCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wake-up needs the active network to be Wi-Fi or Ethernet; else the box is unchecked.
				if (!hasWifi()) {
					wakeupCheck.setChecked(false);
					new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.s_warning)
						.setMessage(R.string.string_NoWifi)
						.setPositiveButton(R.string.s_myok, null).show();
					return;
				}
				// A MAC shorter than 11 characters is rejected before the box can stay checked, so
				// "wakeupnow" is true only with a stored MAC of at least that length.
				if (wakeupMac.length()<11) {
					wakeupCheck.setChecked(false);
					new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.s_warning)
						.setMessage(R.string.string_BadPara)
						.setPositiveButton(R.string.s_myok, null).show();
					return;
				}
			}
		});
		// Labels are not long-clickable by default, so this is needed before the listener below
		// can fire.
		hostNameLabel.setLongClickable(true);
		// Long press toggles the host between the static address and the last IPv6 address
		hostNameLabel.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
			String  curName=hostName.getText().toString();
			if(lastIpv6.length()>5 && (curName.compareToIgnoreCase(staticAddr)==0))
				hostName.setText(lastIpv6);
			else if(staticAddr.length()>0)
			{
				hostName.setText(staticAddr);
			}
             // Returning false leaves the event unconsumed, so a normal click on the label may
             // still be delivered.
             return false;
           }
       });
		// Mirrors the visibility rules in initViews when the hide box is toggled, but leaves the
		// backup group to the shared tail below.
		hideCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hideCheck.isChecked()) {
					hostName.setVisibility(View.GONE);
					userName.setVisibility(View.GONE);
					password.setVisibility(View.GONE);
					hostPort.setVisibility(View.GONE);
					hostShake.setVisibility(View.GONE);
					hostRspcCode.setVisibility(View.GONE);
					hostNameLabel.setVisibility(View.GONE);
					userNameLabel.setVisibility(View.GONE);
					passwordLabel.setVisibility(View.GONE);
					hostPortLabel.setVisibility(View.GONE);
					hostShakeLabel.setVisibility(View.GONE);
					hostRspcCodeLabel.setVisibility(View.GONE);
					httpCheck.setVisibility(View.GONE);
					vlcCheck.setVisibility(View.GONE);
					shutdownCheck.setVisibility(View.GONE);
					stdFtpCheck.setVisibility(View.GONE);
					ftpsCheck.setVisibility(View.GONE);
					fixCheck.setVisibility(View.GONE);
					listNoModeCheck.setVisibility(View.GONE);
					sortModeCheck.setVisibility(View.GONE);
					backModeCheck.setVisibility(View.GONE);
					tvModeCheck.setVisibility(View.GONE);
					hrefModeCheck.setVisibility(View.GONE);
					subModeCheck.setVisibility(View.GONE);
					subPara.setVisibility(View.GONE);
				} else {
					hostName.setVisibility(View.VISIBLE);
					userName.setVisibility(View.VISIBLE);
					password.setVisibility(View.VISIBLE);
					hostPort.setVisibility(View.VISIBLE);
					hostShake.setVisibility(View.VISIBLE);
					hostRspcCode.setVisibility(View.VISIBLE);
					hostNameLabel.setVisibility(View.VISIBLE);
					userNameLabel.setVisibility(View.VISIBLE);
					passwordLabel.setVisibility(View.VISIBLE);
					hostPortLabel.setVisibility(View.VISIBLE);
					hostShakeLabel.setVisibility(View.VISIBLE);
					hostRspcCodeLabel.setVisibility(View.VISIBLE);
					backModeCheck.setVisibility(View.VISIBLE);
					tvModeCheck.setVisibility(View.VISIBLE);
					hrefModeCheck.setVisibility(View.VISIBLE);
					ftpsCheck.setVisibility(View.VISIBLE);
					fixCheck.setVisibility(View.VISIBLE);
					listNoModeCheck.setVisibility(View.VISIBLE);
					sortModeCheck.setVisibility(View.VISIBLE);
					subModeCheck.setVisibility(View.VISIBLE);
					subPara.setVisibility(View.VISIBLE);
					if (httpCheck.isChecked()) {
						shutdownCheck.setVisibility(View.VISIBLE);
					}
					if (backModeCheck.isChecked()) {
						backupDir.setVisibility(View.VISIBLE);
						backupDirLabel.setVisibility(View.VISIBLE);
						includeVideoCheck.setVisibility(View.VISIBLE);
						addModeCheck.setVisibility(View.VISIBLE);
						// Returning here keeps the backup group visible; every other path falls
						// through and hides it, including hide mode and backup mode off.
						return;
					}
				}

				// Reached when hide is checked or backup mode is off, so the backup directory, its
				// label and the two backup options disappear together.
				backupDir.setVisibility(View.GONE);
				backupDirLabel.setVisibility(View.GONE);
				includeVideoCheck.setVisibility(View.GONE);
				addModeCheck.setVisibility(View.GONE);
			}
		});
		// Shows the backup directory, its label and both backup options only while backup mode is
		// checked, matching the rule used in initViews and refreshViews.
		backModeCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (backModeCheck.isChecked())
					backupDir.setVisibility(View.VISIBLE);
				else
					backupDir.setVisibility(View.GONE);
				if (backModeCheck.isChecked())
					backupDirLabel.setVisibility(View.VISIBLE);
				else
					backupDirLabel.setVisibility(View.GONE);
				if (backModeCheck.isChecked())
					includeVideoCheck.setVisibility(View.VISIBLE);
				else
					includeVideoCheck.setVisibility(View.GONE);
				if (backModeCheck.isChecked())
					addModeCheck.setVisibility(View.VISIBLE);
				else
					addModeCheck.setVisibility(View.GONE);
			}
		});
		stdFtpCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stdFtpCheck.isChecked();
			}
		});
		// Only warns when the box becomes checked; unchecking shows nothing.
		shutdownCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (shutdownCheck.isChecked()) {
					new AlertDialog.Builder(v.getContext())
							.setTitle(R.string.s_warning)
							.setMessage(R.string.s_selectshutdown)
							.setPositiveButton(R.string.s_myok, null).show();
				}
			}
		});
		// Ties the shutdown box's visibility to the HTTP box, the same rule applied when the
		// screen is built.
		httpCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (httpCheck.isChecked())
					shutdownCheck.setVisibility(View.VISIBLE);
				else
					shutdownCheck.setVisibility(View.GONE);
			}
		});
		// A long press marks the next click to open the mail settings instead of connecting
		loginButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning false does not consume the long press, so releasing the same press
				// also delivers the click below, which then sees the flag and opens the mail
				// screen.
				mailRequested=true;
				return false;
		       }
		});
		// Checks are applied in order: license, mail request, host, port, user, password; the
		// first failure shows a message and returns without starting anything.
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without an accepted license the click only shows the dialog; after OK the user
				// must press connect again, and Cancel closes this activity.
				if(licenseNum<1)
				{
					new AlertDialog.Builder(getWindow().getDecorView().getContext())
					.setTitle(R.string.s_titlelicense)
					.setMessage(R.string.string_license1)
					.setPositiveButton(R.string.s_myok, new DialogInterface.OnClickListener()
        			{
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Persisted right away with apply so the dialog is not shown again
							// after a restart; savePreferences also writes this field later.
							licenseNum=1;
							SharedPreferences settings = getSharedPreferences("xftp",MODE_PRIVATE);
					    	if(settings!=null)
					    	{
					    		SharedPreferences.Editor editor = settings.edit();
					    		editor.putInt("License_num", licenseNum);
					    		editor.apply();
					    	}
						}
        			})
					.setNegativeButton(R.string.s_mycancel, new DialogInterface.OnClickListener()
        			{
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							MainActivity.this.finish();
						}
        			})
					 .show();
					return;
				}
				// A pending long press diverts this click to the mail screen with request code 28;
				// the flag is cleared first so the next click connects normally.
				if(mailRequested)
				{
					mailRequested=false;
					Intent myIntent =  new Intent(MainActivity.this, MailActivity.class);
					MainActivity.this.startActivityForResult(myIntent, 28);
					return;
				}
				// Cleared again on the normal path so a stale flag cannot carry over to a later
				// click.
				mailRequested=false;
				Intent myIntent = new Intent(MainActivity.this, FTPActivity.class);
				// The host is trimmed, and an empty host stops here with the bad-parameter toast.
				String host = hostName.getText().toString().trim();
				String user;
				String pass=password.getText().toString().trim();
				if (host.length() > 0) {
					myIntent.putExtra("hostName", host);
				} else {
					Toast.makeText(v.getContext(), R.string.badpara, Toast.LENGTH_LONG).show();
					return;
				}
				// The port must parse as an integer after trimming: "21" passes, while "" or "ftp"
				// throws and stops the launch. No range check is made here.
				try {
					myIntent.putExtra("hostPort", Integer.valueOf(hostPort
							.getText().toString().trim()).intValue());
				} catch (NumberFormatException e) {
					Toast.makeText(v.getContext(), R.string.badpara, Toast.LENGTH_LONG).show();
					return;
				}
				// In backup mode the user name gets a ".back" suffix unless it already contains
				// one after the first character: "bob" becomes "bob.back" and "bob.back" is kept.
				// A name that is exactly ".back" has index 0 and still gets the suffix.
				if (backModeCheck.isChecked()) {
					user = userName.getText().toString().trim();
					if(user.length() > 0) {
						if(user.indexOf(".back")>0)
							myIntent.putExtra("userName", user);
						else
							myIntent.putExtra("userName", user+".back");
					}
					else {
							Toast.makeText(v.getContext(), R.string.badpara, Toast.LENGTH_LONG).show();
							return;
						}
				} else {
					user = userName.getText().toString().trim();
					if (user.length() > 0) {
						myIntent.putExtra("userName", user);
					} else {
						Toast.makeText(v.getContext(), R.string.badpara, Toast.LENGTH_LONG).show();
						return;
					}
				}
				// The password is trimmed, and an empty one blocks the launch like the other
				// required fields.
				if (pass.length() > 0) {
						myIntent.putExtra("password", pass );
					} else {
						Toast.makeText(v.getContext(), R.string.badpara, Toast.LENGTH_LONG).show();
						return;
				}
				
				myIntent.putExtra("dir", remoteDir);
				myIntent.putExtra("innerplayer", shutdownCheck.isChecked());
				myIntent.putExtra("http", httpCheck.isChecked());
				myIntent.putExtra("vlc", vlcCheck.isChecked());
				myIntent.putExtra("stdftp", stdFtpCheck.isChecked());
				myIntent.putExtra("ftps", ftpsCheck.isChecked());
				myIntent.putExtra("wakeupmac", wakeupMac);
				myIntent.putExtra("wakeupip", wakeupIp);
				// The wake-up request is read and then the box is cleared, so a wake-up is sent
				// with one connect only.
				myIntent.putExtra("wakeupnow", wakeupCheck.isChecked());
				wakeupCheck.setChecked(false);
				// An empty shake field is sent as 0; text that does not parse as a long falls back
				// to 0 through the catch instead of blocking the launch.
				try {
					String shakestr=hostShake.getText().toString();
					if(shakestr==null) shakestr="0";
					if(shakestr.length()<=0) shakestr="0";
					myIntent.putExtra("shake", Long.parseLong(shakestr));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					myIntent.putExtra("shake", 0L);
				}
				myIntent.putExtra("rspc", hostRspcCode.getText().toString().trim());
				myIntent.putExtra("backupmode", backModeCheck.isChecked());
				myIntent.putExtra("tvmode", tvModeCheck.isChecked());
				myIntent.putExtra("htmlmode", hrefModeCheck.isChecked());
				myIntent.putExtra("fix", fixCheck.isChecked());
				myIntent.putExtra("listno", listNoModeCheck.isChecked());
				myIntent.putExtra("sortmode", sortModeCheck.isChecked());
				myIntent.putExtra("submode", subModeCheck.isChecked());
				myIntent.putExtra("subpara", subPara.getText().toString().trim());

				// An empty backup directory is replaced with the generated device name and written
				// back to the field, so savePreferences stores the generated value.
				String bdir = backupDir.getText().toString().trim();
				if (bdir.length() <= 0){
					bdir = generateDeviceName();
					backupDir.setText(bdir);
				}
				myIntent.putExtra("backupdir", bdir);

				myIntent.putExtra("addmode", addModeCheck.isChecked());
				myIntent.putExtra("videomode", includeVideoCheck.isChecked());
				// "updatedns" is true only when the box is both visible and checked; the mail time
				// is then saved and the box unchecked, which restarts the interval checkMailUpdate
				// measures.
				if(((updateIpv6Check.getVisibility()==View.VISIBLE) && (updateIpv6Check.isChecked())))
				{
				  myIntent.putExtra("updatedns", true);
				  saveMailTime();
				  updateIpv6Check.setChecked (false);
				}
				else
				  myIntent.putExtra("updatedns", false);
				// Preferences are saved before FTPActivity starts, so the values just used are
				// stored even if this activity is later destroyed.
				savePreferences();
				MainActivity.this.startActivityForResult(myIntent, 18);
			}
		});
	}

	/**
	 * Called after the mail screen returns: it re-reads the address and wake-up values and
	 * recomputes visibility, but does not reload host, user or the other connection fields.
	 */
	private void refreshViews() {
		SharedPreferences settings = getSharedPreferences("xftp",
				MODE_PRIVATE);
		staticAddr=settings.getString("mailstaticaddr","192.168.1.2");
		wakeupMac=settings.getString("wakeupmac","");
		wakeupIp=settings.getString("wakeupip","");
		if (wakeupMac.length() > 1 )
			  wakeupCheck.setVisibility(View.VISIBLE);
			else
			  wakeupCheck.setVisibility(View.GONE);
		// Unlike initViews, this branch also shows the hide box again when "mailnoedit" is off, so
		// the lock can be lifted from the mail screen.
		if(settings.getBoolean("mailnoedit", false))
		{
			hideCheck.setChecked (true);
			hideCheck.setVisibility(View.GONE);
		}
		else
		{
			hideCheck.setVisibility(View.VISIBLE);
		}
		// Same four-part mail condition as initViews and checkMailUpdate; keep all three copies in
		// step when changing it.
		if(settings.getBoolean("mailenable", false) && (settings.getString("mailhost", "")).trim().length()>1 && (settings.getString("mailuser", "")).trim().length()>0 && (settings.getString("mailpass", "")).trim().length()>0)
		{
			updateIpv6Check.setVisibility(View.VISIBLE);
		}
		else
		{
			updateIpv6Check.setChecked (false);
			updateIpv6Check.setVisibility(View.GONE);
		}
		
		// Hide mode here also hides the backup group directly, since there is no shared tail as in
		// the hide-box listener.
		if (hideCheck.isChecked()) {
			hostName.setVisibility(View.GONE);
			userName.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			hostPort.setVisibility(View.GONE);
			hostShake.setVisibility(View.GONE);
			hostRspcCode.setVisibility(View.GONE);
			hostNameLabel.setVisibility(View.GONE);
			userNameLabel.setVisibility(View.GONE);
			passwordLabel.setVisibility(View.GONE);
			hostPortLabel.setVisibility(View.GONE);
			hostShakeLabel.setVisibility(View.GONE);
			hostRspcCodeLabel.setVisibility(View.GONE);
			httpCheck.setVisibility(View.GONE);
			vlcCheck.setVisibility(View.GONE);
			shutdownCheck.setVisibility(View.GONE);
			stdFtpCheck.setVisibility(View.GONE);
			ftpsCheck.setVisibility(View.GONE);
			fixCheck.setVisibility(View.GONE);
			listNoModeCheck.setVisibility(View.GONE);
			sortModeCheck.setVisibility(View.GONE);
			backModeCheck.setVisibility(View.GONE);
			tvModeCheck.setVisibility(View.GONE);
			hrefModeCheck.setVisibility(View.GONE);
			backupDir.setVisibility(View.GONE);
			backupDirLabel.setVisibility(View.GONE);
			includeVideoCheck.setVisibility(View.GONE);
			addModeCheck.setVisibility(View.GONE);
			subModeCheck.setVisibility(View.GONE);
			subPara.setVisibility(View.GONE);
		} else {
			hostName.setVisibility(View.VISIBLE);
			userName.setVisibility(View.VISIBLE);
			password.setVisibility(View.VISIBLE);
			hostPort.setVisibility(View.VISIBLE);
			hostShake.setVisibility(View.VISIBLE);
			hostRspcCode.setVisibility(View.VISIBLE);
			hostNameLabel.setVisibility(View.VISIBLE);
			userNameLabel.setVisibility(View.VISIBLE);
			passwordLabel.setVisibility(View.VISIBLE);
			hostPortLabel.setVisibility(View.VISIBLE);
			hostShakeLabel.setVisibility(View.VISIBLE);
			hostRspcCodeLabel.setVisibility(View.VISIBLE);
			ftpsCheck.setVisibility(View.VISIBLE);
			fixCheck.setVisibility(View.VISIBLE);
			listNoModeCheck.setVisibility(View.VISIBLE);
			sortModeCheck.setVisibility(View.VISIBLE);
			backModeCheck.setVisibility(View.VISIBLE);
			tvModeCheck.setVisibility(View.VISIBLE);
			hrefModeCheck.setVisibility(View.VISIBLE);
			subModeCheck.setVisibility(View.VISIBLE);
			subPara.setVisibility(View.VISIBLE);
			if (httpCheck.isChecked())
				shutdownCheck.setVisibility(View.VISIBLE);
			if (backModeCheck.isChecked()) {
				backupDir.setVisibility(View.VISIBLE);
				backupDirLabel.setVisibility(View.VISIBLE);
				includeVideoCheck.setVisibility(View.VISIBLE);
				addModeCheck.setVisibility(View.VISIBLE);
			} else {
				backupDir.setVisibility(View.GONE);
				backupDirLabel.setVisibility(View.GONE);
				includeVideoCheck.setVisibility(View.GONE);
				addModeCheck.setVisibility(View.GONE);
			}
		}
	}
	
   // Pre-checks the DNS update box when the configured mail interval (in days, at most 15) has elapsed
   private void checkMailUpdate() {
	   // Returns early, with the box hidden and unchecked, when mail is not fully configured, so
	   // the time check runs only with a visible box.
	   Boolean updateFlag=false;
	   SharedPreferences settings = getSharedPreferences("xftp",MODE_PRIVATE);
		if(!(settings.getBoolean("mailenable", false) && (settings.getString("mailhost", "")).trim().length()>1 && (settings.getString("mailuser", "")).trim().length()>0 && (settings.getString("mailpass", "")).trim().length()>0))
		{
			updateIpv6Check.setChecked (false);
			updateIpv6Check.setVisibility(View.GONE);
			return;
		}
		updateIpv6Check.setVisibility(View.VISIBLE);
		int frequence=0;
		try {
	    	// A missing or non-numeric "mailfrequence" gives 0, and the method then returns
	    	// without changing the box.
	    	frequence = Integer.parseInt((settings.getString("mailfrequence", "0")).trim());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			frequence=0;
		}
		// "maillasttime" is in seconds, as written by saveMailTime; a negative stored value is
		// treated as 0.
		long lasttime=settings.getLong("maillasttime", 0);
		if(lasttime<0) lasttime=0;
		if(frequence<=0)
			return;
		else if(frequence>15)
			frequence=15;
		// Example: with a frequency of 3 days and a last time of 1,000,000 s, the box is
		// pre-checked once the current time reaches 1,259,200 s. The 15-day cap keeps the int
		// product at or below 1,296,000, so it cannot overflow.
		if((lasttime+frequence*24*60*60)<=(Calendar.getInstance().getTimeInMillis()/1000))
			updateFlag=true;
		// The time is saved as soon as the box is pre-checked, so the next onStart will not
		// pre-check it again until another full interval has passed, even if no connect happens.
		if(updateFlag && frequence>0) {
			updateIpv6Check.setChecked (true);
			saveMailTime();
		}
   }
   /**
    * Stores the current time in whole seconds and commits synchronously, so checkMailUpdate sees
    * the new value at once.
    */
   private void saveMailTime() 
   {
		SharedPreferences settings = getSharedPreferences("xftp", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		long curTime=Calendar.getInstance().getTimeInMillis()/1000;
		editor.putLong("maillasttime", curTime );
		editor.commit();
		return;
   }
  
    /**
     * True only when the active network is Wi-Fi or Ethernet; no active network, or any other
     * transport, gives false.
     */
    private boolean hasWifi() {
    	boolean issuccess=false;
        // Before API 23 the older NetworkInfo type is used, since getActiveNetwork and per-network
        // capabilities are only available from that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
  		ConnectivityManager connectivityManager = (ConnectivityManager) getWindow().getDecorView().getContext()
  				.getSystemService(Context.CONNECTIVITY_SERVICE);
  		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
  		if (networkInfo != null
  				&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo
  						.getType() == ConnectivityManager.TYPE_ETHERNET)) {
  				issuccess=true;
  		}
    }
    else
    {
    	// From API 23 the active Network is queried for its transports; a null network or null
    	// capabilities leaves the result false.
    	ConnectivityManager connectivityManager = (ConnectivityManager) getWindow().getDecorView().getContext()
    			  .getSystemService(Context.CONNECTIVITY_SERVICE);
    			Network network = connectivityManager.getActiveNetwork();
    			if (network != null) {
    			  NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(network);
    			  if (actNw != null)
    			  {
    				  if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || 
    						  actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    					  issuccess=true;
    			  }
    			}
    }
    	return issuccess;
  }

	/**
	 * Builds a lowercase name of the form model_id that is the default backup directory. For model
	 * "Pixel 7" with brand "google" from API 26 on: the model becomes "Pixel_7", the 6-character
	 * brand gets the fixed digit suffix, the first 10 characters are kept, and the whole result is
	 * lowercased.
	 */
	public String generateDeviceName() {
	    String manufacturer="";
		String model=""+Build.MODEL;
	    // An empty model, or one containing '*', is replaced by "Unknown" before the characters
	    // are cleaned.
	    if (model.length()<=0 || model.indexOf("*")>=0)
	    	model="Unknown"; 
	    model=model.trim();
	    // String.replace changes every occurrence at once, so each loop ends after at most one
	    // replacement.
	    for (; ; ) {
	    	if(model.indexOf(" ")<0)
	    		break;
	    	model=model.replace( ' ', '_');
	    }
	    for (; ; ) {
	    	if(model.indexOf("*")<0)
	    		break;
	    	model=model.replace('*', '_');
	    }
	    // Below API 26 the brand is joined with the serial; from API 26 only the brand is used.
	    // Any exception keeps the fixed initial value.
	    String sn="exp9218";
	    try {
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	    		sn=""+Build.BRAND+Build.SERIAL;
	    	} else {
	    		sn=""+Build.BRAND;
	    	}
	    } catch (Exception e) {
	    }
	    if (sn!=null)
	    	manufacturer=sn;
	    // An empty brand string falls back to the secure Android ID, and a null from that lookup
	    // falls back to a fixed string, so the id part is never null.
	    if(manufacturer.length()<=0)
	    	manufacturer=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
	    if(manufacturer==null) manufacturer="1234";
	    manufacturer=manufacturer.trim();
	    // Short ids are padded and long ones cut, so the part after the underscore is 10
	    // characters whenever the padded id reaches that length.
	    if(manufacturer.length()<10)
	    	manufacturer=manufacturer+"66880608";
	    if(manufacturer.length()>10)
	      return (model + "_" + manufacturer.substring(0,10)).toLowerCase();
	    else
	  	  return (model + "_" + manufacturer).toLowerCase();
	}
	/**
	 * Writes every widget's state with a single synchronous commit; connection fields are trimmed,
	 * but the backup directory and sub parameter are stored as typed.
	 */
	void savePreferences() {
		SharedPreferences settings = getSharedPreferences("xftp",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("host", hostName.getText().toString().trim());
		editor.putString("user", userName.getText().toString().trim());
		editor.putString("pass", password.getText().toString().trim());
		editor.putString("port", hostPort.getText().toString().trim());
		editor.putBoolean("http", httpCheck.isChecked());
		editor.putBoolean("vlc", vlcCheck.isChecked());
		editor.putString("shake", hostShake.getText().toString().trim());
		editor.putString("rspc", hostRspcCode.getText().toString().trim());
		editor.putBoolean("hide", hideCheck.isChecked());
		editor.putBoolean("stdftp", stdFtpCheck.isChecked());
		editor.putBoolean("ftps", ftpsCheck.isChecked());
		editor.putBoolean("fix", fixCheck.isChecked());
		editor.putBoolean("listno", listNoModeCheck.isChecked());
		editor.putBoolean("sortmode", sortModeCheck.isChecked());
		editor.putBoolean("innerplayer", shutdownCheck.isChecked());
		editor.putBoolean("backmode", backModeCheck.isChecked());
		editor.putBoolean("tvmode", tvModeCheck.isChecked());
		editor.putBoolean("htmlmode", hrefModeCheck.isChecked());
		editor.putString("backupdir", backupDir.getText().toString());
		editor.putBoolean("addbackup", addModeCheck.isChecked());
		editor.putBoolean("videobackup", includeVideoCheck.isChecked());
		editor.putBoolean("submode", subModeCheck.isChecked());
		editor.putString("subpara", subPara.getText().toString());
		editor.putInt("License_num", licenseNum);
		// commit blocks until written, which matters when this runs from onStop or onDestroy as
		// the process may end soon after.
		editor.commit();
	}
	
	/**
	 * Handles results from FTPActivity (request 18) and the mail screen (request 28) by result
	 * code alone; each branch also requires a non-null intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result, so a directory from an earlier 218 result is not reused unless
		// FTPActivity reports it again.
		remoteDir = "";
		// A directory is kept only if it is longer than 1 character.
		if (resultCode == 218 && data != null) {
			String dir = data.getStringExtra("Dir");
			if (dir.length() > 1)
				remoteDir = dir;
		} else if (((resultCode == 258) || (resultCode == 257)) && data != null) {
			// Server address delivered by the mail activity; 257 reports an error
			String naddr = data.getStringExtra("ServerAddr");
			if(naddr==null) naddr="";
			int nport = data.getIntExtra("ServerPort", 0);
			// An address longer than 5 characters containing ':' is announced; only code 258
			// stores it as LastIpv6, while 257 shows the error message with the address.
			if ((naddr.length()>5) && (naddr.contains(":")))
			{
				if(resultCode != 257)
				{
					Toast .makeText(getApplicationContext(), ( getResources().getString(R.string.s_mailnewaddr)+naddr+" Port: "+nport ), Toast.LENGTH_LONG) .show();
					SharedPreferences settings = getSharedPreferences("xftp", MODE_PRIVATE);
					if(settings!=null)
			    	{
			    		SharedPreferences.Editor editor = settings.edit();
			    		editor.putString("LastIpv6", naddr.trim() );
			    		editor.commit();
			    	}
					lastIpv6=naddr.trim();
				}
				else
				{
				  Toast .makeText(getApplicationContext(), getResources().getString(R.string.s_mailerror1)+" "+naddr, Toast.LENGTH_LONG) .show();
				}
		    }
			else
			{
     		   Toast .makeText(getApplicationContext(), getResources().getString(R.string.s_nonewaddr), Toast.LENGTH_LONG) .show();
		    }
			// Separate from the check above: any address of 6 to 47 characters is put into the
			// host field and a connection starts at once, for both 257 and 258 and without
			// requiring ':'.
			if ((naddr.length()>5) && (naddr.length()<48))
			{
				hostName.setText(naddr);
				// The returned port replaces the field only when it lies in 1..65536; otherwise
				// the port already in the field is used.
				if(nport>0 && nport <=65536)
					hostPort.setText(String.valueOf(nport));
				Intent myIntent = new Intent(MainActivity.this, FTPActivity.class);
				String host = hostName.getText().toString().trim();
				String user;
				String pass=password.getText().toString().trim();
				if (host.length() > 0) {
					myIntent.putExtra("hostName", host);
				} else {
					 Toast .makeText(getApplicationContext(), getResources().getString(R.string.badpara), Toast.LENGTH_LONG) .show();
					return;
				}
				try {
					myIntent.putExtra("hostPort", Integer.valueOf(hostPort.getText().toString().trim()).intValue());
				} catch (NumberFormatException e) {
					 Toast .makeText(getApplicationContext(), getResources().getString(R.string.badpara), Toast.LENGTH_LONG) .show();
					return;
				}
				if (backModeCheck.isChecked()) {
					user = userName.getText().toString().trim();
					if (user.length() > 0) {
						if(user.indexOf(".back")>0)
							myIntent.putExtra("userName", user);
						else
							myIntent.putExtra("userName", user+".back");
						
					} else {
						 Toast .makeText(getApplicationContext(), getResources().getString(R.string.badpara), Toast.LENGTH_LONG) .show();
						return;
					}
				} else {
					user = userName.getText().toString().trim();
					if (user.length() > 0) {
						myIntent.putExtra("userName", user);
					} else {
						 Toast .makeText(getApplicationContext(), getResources().getString(R.string.badpara), Toast.LENGTH_LONG) .show();
						return;
					}
				}
				if (pass.length() > 0) {
						myIntent.putExtra("password", pass);
					} else {
						 Toast .makeText(getApplicationContext(), getResources().getString(R.string.badpara), Toast.LENGTH_LONG) .show();
						return;
				}
				myIntent.putExtra("dir", remoteDir);
				myIntent.putExtra("innerplayer", shutdownCheck.isChecked());
				// Unlike the connect button, this automatic launch always sends HTTP and VLC as
				// true and sends no wake-up extras.
				myIntent.putExtra("http", true);
				myIntent.putExtra("vlc", true);
				myIntent.putExtra("stdftp", stdFtpCheck.isChecked());
				myIntent.putExtra("ftps", ftpsCheck.isChecked());
				try {
					myIntent.putExtra("shake", Long.parseLong(hostShake.getText().toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					myIntent.putExtra("shake", 0L);
				}
				myIntent.putExtra("rspc", hostRspcCode.getText().toString().trim());
				myIntent.putExtra("backupmode", backModeCheck.isChecked());
				myIntent.putExtra("tvmode", tvModeCheck.isChecked());
				myIntent.putExtra("htmlmode", hrefModeCheck.isChecked());
				myIntent.putExtra("fix", fixCheck.isChecked());
				myIntent.putExtra("listno", listNoModeCheck.isChecked());
				myIntent.putExtra("sortmode", sortModeCheck.isChecked());
				myIntent.putExtra("submode", subModeCheck.isChecked());
				// A sub parameter longer than 256 characters is sent as empty here, a limit the
				// connect button does not apply.
				String s = subPara.getText().toString().trim();
				if (s.length() > 256)
					s = "";
				myIntent.putExtra("subpara", s);

				String bdir = backupDir.getText().toString().trim();
				if (bdir.length() <= 0){
					bdir = generateDeviceName();
					backupDir.setText(bdir);
				}
				myIntent.putExtra("backupdir", bdir);

				myIntent.putExtra("addmode", addModeCheck.isChecked());
				myIntent.putExtra("videomode", includeVideoCheck.isChecked());
				
				// The DNS update is never requested from this path, and the box is cleared so a
				// later click does not send it either.
				updateIpv6Check.setChecked (false);
				myIntent.putExtra("updatedns", false);
				savePreferences();
				MainActivity.this.startActivityForResult(myIntent, 18);
		    }
		} else if (resultCode == 228 && data != null) {
			refreshViews();
			mailRequested=false;
		} else if (resultCode == 229 && data != null) {
			SharedPreferences settings = getSharedPreferences("xftp",MODE_PRIVATE);
			staticAddr=settings.getString("mailstaticaddr","192.168.1.2");
			wakeupMac=settings.getString("wakeupmac","");
			wakeupIp=settings.getString("wakeupip","");
			hostName.setText(settings.getString("host", "192.168.3.100"));
			userName.setText(settings.getString("user", "admin"));
			password.setText(settings.getString("pass", "88888888"));
			hostPort.setText(settings.getString("port", "21"));
			hostShake.setText(settings.getString("shake", "0"));
			hostRspcCode.setText(settings.getString("rspc", ""));
			httpCheck.setChecked (true);
			ftpsCheck.setChecked(settings.getBoolean("ftps", false));
			fixCheck.setChecked (settings.getBoolean("fix", false));
			shutdownCheck.setChecked (false);
			subPara.setText(settings.getString("subpara", ""));
			subModeCheck.setChecked (settings.getBoolean("submode", false));
			tvModeCheck.setChecked (settings.getBoolean("tvmode", false));
			refreshViews();
			mailRequested=false;
			new AlertDialog.Builder(getWindow().getDecorView().getContext())
				.setTitle(R.string.s_warning)
				.setMessage(getResources().getString(R.string.s_loadconfigsuccess))
				.setPositiveButton(R.string.s_myok, null).show();
		}
	}

	/**
	 * Sets the layout, wires views through initViews, shows the license dialog when needed, and
	 * warns when the active network is neither Wi-Fi nor Ethernet.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isWifi=false;
		mailRequested=false;
		remoteDir = "";
		// Hides the soft keyboard using the window token, skipped if the service is unavailable.
		InputMethodManager imm = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)); 
        if (imm!=null) { 
          imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); 
        }
		setContentView(R.layout.main);
		app = (XFtpApp) getApplication();
		app.setPending("", "");
		initViews();
		loginButton.requestFocus();
		// The startup dialog's Cancel finishes the activity, the same as the dialog raised from
		// the connect button.
		if(licenseNum<1)
		{
		// Suppresses the no-wifi warning while the license dialog is shown
		isWifi=true;
		new AlertDialog.Builder(getWindow().getDecorView().getContext())
		.setTitle(R.string.s_titlelicense)
		.setMessage(R.string.string_license1)
		.setPositiveButton(R.string.s_myok, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				licenseNum=1;
				getSharedPreferences("xftp", MODE_PRIVATE).edit().putInt("License_num", licenseNum);
			}
        })
		.setNegativeButton(R.string.s_mycancel, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				MainActivity.this.finish();
			}
        })
		 .show();
		}
		// Same Wi-Fi or Ethernet test as hasWifi, done inline; it leaves isWifi true if the
		// license branch already set it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          ConnectivityManager connectivityManager = (ConnectivityManager) getWindow().getDecorView().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if ((networkInfo != null)
				&& ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (networkInfo
						.getType() == ConnectivityManager.TYPE_ETHERNET))) {
					isWifi=true;
		}
      }
      else
      {
      	ConnectivityManager connectivityManager = (ConnectivityManager) getWindow().getDecorView().getContext()
      			  .getSystemService(Context.CONNECTIVITY_SERVICE);
      			Network network = connectivityManager.getActiveNetwork();
      			if (network != null) {
      			  NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(network);
      			  if (actNw != null)
      			  {
      				  if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || 
      						  actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
      					isWifi=true;
      			  }
      			}
      }
		// The warning is informational only; the screen stays usable without Wi-Fi.
		if (!isWifi)
			new AlertDialog.Builder(getWindow().getDecorView().getContext())
					.setTitle(R.string.s_warning)
					.setMessage(R.string.s_nowifi)
					.setPositiveButton(R.string.s_myok, null).show();
	}

	/**
	 * Saves once more so changes made after the last stop are not lost.
	 */
	@Override
	protected void onDestroy() {
		savePreferences();
		super.onDestroy();
	}

	/**
	 * Runs on every return to the foreground, after onCreate on the first start, so the views used
	 * by checkMailUpdate already exist.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Re-evaluates the mail interval each time the screen becomes visible, which may pre-check
		// the DNS update box.
		checkMailUpdate();
		loginButton.requestFocus();
	}

	/**
	 * Saves the current widget state whenever the screen leaves the foreground, including when
	 * FTPActivity or the mail screen covers it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		savePreferences();
	}
}
