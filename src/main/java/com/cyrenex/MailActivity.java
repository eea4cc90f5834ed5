package com.cyrenex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.phoenixp2p.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Settings screen for the mail options stored in the "xftp" preferences. It can also restore
 * preferences from a text config file chosen with the system picker.
 */
public class MailActivity extends Activity {

    private Button okButton;
    private Button restoreButton;
    private EditText serverEdit,portEdit,maxMailsEdit,titleEdit,usernameEdit,passwordEdit;
    private EditText timeoutEdit,frequencyEdit,encryptEdit,staticAddrEdit,wakeupMacEdit,wakeupIpEdit;
    private TextView serverLabel,portLabel,maxMailsLabel,titleLabel,usernameLabel,passwordLabel;
    private TextView timeoutLabel,frequencyLabel,encryptLabel;
    private CheckBox enableCheckBox,sslCheckBox,autoDeleteCheckBox,noEditCheckBox,responseCheckBox,epsvCheckBox,httpEncodeCheckBox;
    private String lastError;

    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            int permission = ContextCompat.checkSelfPermission(this, PERMISSIONS[0]);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,PERMISSIONS,802);
                return false;
            }
        }
        return true;
    }

    private boolean loadConfigFile(String sFileName){
        String stxt;
        int iSectionFlag=0;
        int iRowPos;
        lastError=":No error found";
        File file=new File(sFileName);
        if(!file.exists()){
            lastError=":file not exist -"+sFileName;
            return false;
        }
        if(file.isDirectory()){
            lastError=":file is directory -"+sFileName;
            return false;
        }
        if(!file.canRead()){
            lastError=":can not read file -"+sFileName;
            return false;
        }
        // Config files over 8000 bytes are refused before any preference is touched.
        if(file.length()>8000){
            lastError=":file length out of range -"+sFileName;
            return false;
        }

        // Nothing reaches storage until the single commit at the end. Every early return discards
        // all edits made so far, so a partly read file changes nothing.
        SharedPreferences.Editor editor = getSharedPreferences("xftp", MODE_PRIVATE).edit();
        if(editor==null){
            lastError=":failed to create editor -"+sFileName;
            return false;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            lastError=":file not found exception -"+sFileName;
            e.printStackTrace();
            return false;
        }

        iRowPos=0;
        try {
            String tempString;
            while ((tempString = reader.readLine()) != null) {
                stxt=tempString.trim();
                iRowPos++;
                // Blank lines and lines of 4 characters or fewer are skipped, but they still count
                // toward the row limits below.
                if(stxt.length()<=4) continue;
                // the [XF_Config] header must appear within the first 10 lines
                if(iSectionFlag==0){
                    // Without the header in rows 1 to 10, the load fails and lastError keeps the
                    // ":No error found" set above.
                    if(iRowPos>10) { reader.close(); return false; }
                    if(stxt.equals("[XF_Config]")){ iSectionFlag=1; continue; }
                    continue;
                }
                // Only rows before the 120th are parsed, counting the header and skipped lines.
                // Anything after row 119 is ignored.
                if(iRowPos>=120) break;
                int iPos=stxt.indexOf("=");
                // Lines with no '=' or that start with '=' are skipped. Only the first '=' splits
                // key from value, so "a=b=c" gives value "b=c".
                if(iPos<=0) continue;
                // key keeps its trailing '=' so prefixes like "Mail_port=" match exactly
                String sHead=stxt.substring(0,iPos+1);
                String sTail=stxt.substring(iPos+1);
                if(sTail==null) sTail="";
                sTail=sTail.trim();

                // Unknown prefixes and unknown keys within a known prefix are ignored. A key that
                // appears twice keeps its last value, because later puts overwrite earlier ones.
                if(sHead.indexOf("Account_")==0){
                    if(sHead.indexOf("Account_rspcstr=")==0){
                        // An empty value leaves the stored "rspc" as it was.
                        if(sTail.length()>0)
                            editor.putString("rspc",sTail);
                    }
                } else
                if(sHead.indexOf("Server_")==0){
                    if(sHead.indexOf("Server_Addr=")==0){
                        // For host, user and pass, an empty value keeps the stored setting rather
                        // than clearing it.
                        if(sTail.length()>0)
                            editor.putString("host",sTail);
                    }else if(sHead.indexOf("Server_username=")==0){
                        if(sTail.length()>0)
                            editor.putString("user",sTail);
                    }else if(sHead.indexOf("Server_password=")==0){
                        if(sTail.length()>0)
                            editor.putString("pass",sTail);
                    }else if(sHead.indexOf("Server_port=")==0){
                        // An empty port becomes "21". Any other text is stored unchecked,
                        // non-numeric values included.
                        if(sTail.length()<=0) sTail="21";
                        editor.putString("port",sTail);
                    }else if(sHead.indexOf("Server_shakecode=")==0){
                        if(sTail.length()<=0) sTail="0";
                        editor.putString("shake",sTail);
                    }else if(sHead.indexOf("Server_httpencode=")==0){
                        // Flag keys: an empty value means 0. Any nonzero integer (for example "1"
                        // or "-3") stores true, and 0 stores false. A non-integer such as "yes"
                        // leaves the stored flag unchanged.
                        if(sTail.length()<=0) sTail="0";
                        try {
                            int iSet=Integer.parseInt(sTail);
                            // The file key "Server_httpencode" maps to the preference
                            // "htmlencodemode".
                            editor.putBoolean("htmlencodemode",(iSet!=0));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else if(sHead.indexOf("Server_tls=")==0){
                        if(sTail.length()<=0) sTail="0";
                        try {
                            int iSet=Integer.parseInt(sTail);
                            editor.putBoolean("ftps",(iSet!=0));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else if(sHead.indexOf("Server_fixconn=")==0){
                        if(sTail.length()<=0) sTail="0";
                        try {
                            int iSet=Integer.parseInt(sTail);
                            editor.putBoolean("fix",(iSet!=0));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else if(sHead.indexOf("Server_fixcheck=")==0){
                        if(sTail.length()<=0) sTail="0";
                        try {
                            int iSet=Integer.parseInt(sTail);
                            // The file key "Server_fixcheck" maps to the same "mailresponse"
                            // preference that the response checkbox on this screen edits.
                            editor.putBoolean("mailresponse",(iSet!=0));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else if(sHead.indexOf("Server_wakeupmac=")==0){
                        if(sTail.length()>0)
                            editor.putString("wakeupmac",sTail);
                    }else if(sHead.indexOf("Server_wakeupip=")==0){
                        if(sTail.length()>0)
                            editor.putString("wakeupip",sTail);
                    }

                } else
                if(sHead.indexOf("Mail_")==0){
                    if(sHead.indexOf("Mail_enable=")==0){
                        if(sTail.length()<=0) sTail="0";
                        try {
                            int iSet=Integer.parseInt(sTail);
                            editor.putBoolean("mailenable",(iSet!=0));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else if(sHead.indexOf("Mail_username=")==0){
                        // Unlike the Server_ keys, Mail_ string values are stored even when empty,
                        // so an empty value clears the setting.
                        editor.putString("mailuser",sTail);
                    }else if(sHead.indexOf("Mail_password=")==0){
                        editor.putString("mailpass",sTail);
                    }else if(sHead.indexOf("Mail_server=")==0){
                        editor.putString("mailhost",sTail);
                    } else if(sHead.indexOf("Mail_port=")==0){
                        editor.putString("mailport",sTail);
                    } else if(sHead.indexOf("Mail_subject=")==0){
                        editor.putString("mailtitle",sTail);
                    }else if(sHead.indexOf("Mail_maxnum=")==0){
                        editor.putString("mailmaxmails",sTail);
                    }else if(sHead.indexOf("Mail_tls=")==0){
                        // An empty Mail_tls defaults to "1", so TLS is turned on. This matches the
                        // true default used in initViews.
                        if(sTail.length()<=0) sTail="1";
                        try {
                            int iSet=Integer.parseInt(sTail);
                            editor.putBoolean("mailssl",(iSet!=0));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else if(sHead.indexOf("Mail_encrypt=")==0){
                        editor.putString("mailencrypt",sTail);
                    }else if(sHead.indexOf("Mail_autodel=")==0){
                        if(sTail.length()<=0) sTail="0";
                        try {
                            int iSet=Integer.parseInt(sTail);
                            editor.putBoolean("mailautodel",(iSet!=0));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                }else{
                    continue;
                }


            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A file that never contains the header is rejected here. Its edits are never committed.
        if(iSectionFlag==0){
            lastError=":File type error -"+sFileName;
            return false;
        }

        editor.commit();
        return true;
    }


    /**
     * Returns the DATA column of the first matching row. Any error or empty result yields null.
     */
    private String queryDataColumn(Context context, Uri uri,String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String path;
        String column = MediaStore.Files.FileColumns.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,null);
            // Only the first row is read. Extra matches are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                path=cursor.getString(column_index);
                return path;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Resolves a document or content URI to a filesystem path. Returns null when no path can be
     * found, so the caller falls back to copying the content.
     */
    private String getDocumentPath(Context context, Uri uri) {
        // DocumentProvider
        String path=null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // A "raw:" document id carries the path after the prefix. For example,
            // "raw:/sdcard/x.txt" gives "/sdcard/x.txt". The length check makes sure at least one
            // character follows the prefix.
            if(docId.length()>4){
                String sLow=docId.toLowerCase();
                if(sLow.indexOf("raw:")==0){
                    return docId.substring(4);
                }
            }
            if (isExternalStorageDocument(uri)) {
                final String[] split = docId.split(":");
                final String type = split[0];
                // For example, "primary:Download/a.txt" resolves to the external storage directory
                // plus "/Download/a.txt". Volumes other than "primary" fall through and return
                // null.
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }else if (isMediaDocument(uri)) {
                // Media ids look like "image:42". The type picks the MediaStore table and 42 is
                // the _id to look up. Unknown types use the generic external files table.
                final String[] split = docId.split(":");
                if(split.length<2) return null;
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri=MediaStore.Files.getContentUri("external");
                }


                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                        split[1]
                };
                try{
                    path=queryDataColumn(context,contentUri,selection,selectionArgs);
                }catch(Exception e){

                }
                return path;
            }else if (isDownloadsDocument(uri)) {
                long id;
                try{
                    // Only purely numeric download ids are looked up. Any other id returns null
                    // here.
                    id = Long.parseLong(docId);
                }catch (NumberFormatException e){
                    return null;
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id);
                try{
                    path=queryDataColumn(context,contentUri,null,null);
                }catch(Exception e){

                }
                return path;
            }
        }// Content (MediaStore)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            try{
                path=queryDataColumn(context,uri,null,null);
            }catch(Exception e){

            }
            return path;
        } // File
        else if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Used on platforms before KitKat, where the URI is queried directly for its DATA column.
     */
    private String getContentPath(Context context, Uri uri) {
        return queryDataColumn(context,uri,null, null);
    }

    private void initViews() {
        okButton=(Button)findViewById(R.id.button_mailok);
        httpEncodeCheckBox=(CheckBox)findViewById(R.id.check_mailhttpencode);
        restoreButton=(Button)findViewById(R.id.button_restorebutton);
        sslCheckBox=(CheckBox)findViewById(R.id.check_mailssl);
        autoDeleteCheckBox=(CheckBox)findViewById(R.id.check_mailautodel);

        enableCheckBox=(CheckBox)findViewById(R.id.check_mailenable);
        noEditCheckBox=(CheckBox)findViewById(R.id.check_mailnoedit);
        responseCheckBox=(CheckBox)findViewById(R.id.check_mailresponse);
        epsvCheckBox=(CheckBox)findViewById(R.id.check_mailcheckepsv);
        serverLabel=(TextView)findViewById(R.id.stxt_mailserver);
        portLabel=(TextView)findViewById(R.id.stxt_mailport);
        maxMailsLabel=(TextView)findViewById(R.id.stxt_mailmaxmails);
        titleLabel=(TextView)findViewById(R.id.stxt_mailtitle);
        usernameLabel=(TextView)findViewById(R.id.stxt_mailusername);
        passwordLabel=(TextView)findViewById(R.id.stxt_mailpass);
        timeoutLabel=(TextView)findViewById(R.id.stxt_mailtimeout);
        frequencyLabel=(TextView)findViewById(R.id.stxt_mailfrequence);
        encryptLabel=(TextView)findViewById(R.id.stxt_encrypt);
        TextView staticAddrLabel=(TextView)findViewById(R.id.stxt_mailstaticaddr);
        TextView wakeupMacLabel=(TextView)findViewById(R.id.stxt_mailstaticwakeupmacaddr);
        TextView wakeupIpLabel=(TextView)findViewById(R.id.stxt_mailstaticwakeupbroadcastip);
        serverEdit=(EditText)findViewById(R.id.txt_mailserver);
        portEdit=(EditText)findViewById(R.id.txt_mailport);
        maxMailsEdit=(EditText)findViewById(R.id.txt_mailmaxmails);
        titleEdit=(EditText)findViewById(R.id.txt_mailtitle);
        usernameEdit=(EditText)findViewById(R.id.txt_mailusername);
        passwordEdit=(EditText)findViewById(R.id.txt_mailpass);
        timeoutEdit=(EditText)findViewById(R.id.txt_mailtimeout);
        frequencyEdit=(EditText)findViewById(R.id.txt_mailfrequence);
        encryptEdit=(EditText)findViewById(R.id.txt_encrypt);
        staticAddrEdit=(EditText)findViewById(R.id.txt_mailstaticaddr);
        wakeupMacEdit=(EditText)findViewById(R.id.txt_mailstaticwakeupmacaddr);
        wakeupIpEdit=(EditText)findViewById(R.id.txt_mailstaticwakeupbroadcastip);

        SharedPreferences sp = getSharedPreferences("xftp", MODE_PRIVATE);
        String mailhost=sp.getString("mailhost","pop3.yourcorp.com");
        serverEdit.setText(mailhost);
        String mailport=sp.getString("mailport","995");
        portEdit.setText(mailport);
        String mailmaxmails=sp.getString("mailmaxmails","20");
        maxMailsEdit.setText(mailmaxmails);
        String mailtitle=sp.getString("mailtitle","_XFile_dnsmail_");
        titleEdit.setText(mailtitle);
        String mailuser=sp.getString("mailuser","");
        usernameEdit.setText(mailuser);
        String mailpass=sp.getString("mailpass","");
        passwordEdit.setText(mailpass);
        String mailtimeout=sp.getString("mailtimeout","28");
        timeoutEdit.setText(mailtimeout);
        String mailfrequence=sp.getString("mailfrequence","0");
        frequencyEdit.setText(mailfrequence);
        String mailencrypt=sp.getString("mailencrypt","");
        encryptEdit.setText(mailencrypt);

        boolean mailenable=sp.getBoolean("mailenable",false);
        enableCheckBox.setChecked(mailenable);
        boolean mailssl=sp.getBoolean("mailssl",true);
        sslCheckBox.setChecked(mailssl);
        boolean mailautodel=sp.getBoolean("mailautodel",true);
        autoDeleteCheckBox.setChecked(mailautodel);
        boolean mailnoedit=sp.getBoolean("mailnoedit",false);
        noEditCheckBox.setChecked(mailnoedit);
        boolean mailresponse=sp.getBoolean("mailresponse",false);
        responseCheckBox.setChecked(mailresponse);
        // The EPSV checkbox is always hidden on this screen.
        epsvCheckBox.setVisibility(View.GONE);

        String mailstaticaddr=sp.getString("mailstaticaddr","192.168.1.3");
        staticAddrEdit.setText(mailstaticaddr);
        String wakeupmac=sp.getString("wakeupmac","");
        wakeupMacEdit.setText(wakeupmac);
        String wakupip=sp.getString("wakeupip","");
        wakeupIpEdit.setText(wakupip);

        boolean htmlencodemode=sp.getBoolean("htmlencodemode",false);
        httpEncodeCheckBox.setChecked(htmlencodemode);

        updateFieldVisibility();

        enableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateFieldVisibility();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();

                Intent intent = new Intent();
                MailActivity.this.setResult(228, intent);
                MailActivity.this.finish();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On first use this requests permission with code 802 and returns without opening
                // the picker. The user must tap again after granting.
                if(!checkStoragePermission()) return;
                lastError="";
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("text/plain");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // Request code 10 must match the check in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, MailActivity.this.getResources().getString(R.string.s_selectconfigfile)), 10);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), MailActivity.this.getResources().getString(R.string.s_errornofileexplorer), Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Only the mail connection fields follow the enable checkbox. The other checkboxes and the
     * static address and wake-up fields stay visible either way. The OK button is only ever made
     * visible here, never hidden.
     */
    private void updateFieldVisibility() {
        if(!enableCheckBox.isChecked()) {
            serverEdit.setVisibility(View.GONE);
            portEdit.setVisibility(View.GONE);
            maxMailsEdit.setVisibility(View.GONE);
            titleEdit.setVisibility(View.GONE);
            usernameEdit.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
            timeoutEdit.setVisibility(View.GONE);
            frequencyEdit.setVisibility(View.GONE);
            encryptEdit.setVisibility(View.GONE);
            serverLabel.setVisibility(View.GONE);
            portLabel.setVisibility(View.GONE);
            maxMailsLabel.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            usernameLabel.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            timeoutLabel.setVisibility(View.GONE);
            frequencyLabel.setVisibility(View.GONE);
            encryptLabel.setVisibility(View.GONE);
            sslCheckBox.setVisibility(View.GONE);
            autoDeleteCheckBox.setVisibility(View.GONE);
        }else {
            serverEdit.setVisibility(View.VISIBLE);
            portEdit.setVisibility(View.VISIBLE);
            maxMailsEdit.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.VISIBLE);
            usernameEdit.setVisibility(View.VISIBLE);
            passwordEdit.setVisibility(View.VISIBLE);
            timeoutEdit.setVisibility(View.VISIBLE);
            frequencyEdit.setVisibility(View.VISIBLE);
            encryptEdit.setVisibility(View.VISIBLE);
            serverLabel.setVisibility(View.VISIBLE);
            portLabel.setVisibility(View.VISIBLE);
            maxMailsLabel.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.VISIBLE);
            usernameLabel.setVisibility(View.VISIBLE);
            passwordLabel.setVisibility(View.VISIBLE);
            timeoutLabel.setVisibility(View.VISIBLE);
            frequencyLabel.setVisibility(View.VISIBLE);
            encryptLabel.setVisibility(View.VISIBLE);
            sslCheckBox.setVisibility(View.VISIBLE);
            autoDeleteCheckBox.setVisibility(View.VISIBLE);

            okButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Writes every field on the screen in one commit. Port, max mails, timeout and frequency are
     * stored untrimmed and unvalidated. The other text fields are trimmed.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = getSharedPreferences("xftp", MODE_PRIVATE).edit();
        editor.putString("mailhost", serverEdit.getText().toString().trim());
        editor.putString("mailport", portEdit.getText().toString());
        editor.putString("mailmaxmails", maxMailsEdit.getText().toString());
        editor.putString("mailtitle", titleEdit.getText().toString().trim());
        editor.putString("mailuser", usernameEdit.getText().toString().trim());
        editor.putString("mailpass", passwordEdit.getText().toString().trim());
        editor.putString("mailtimeout", timeoutEdit.getText().toString());
        editor.putString("mailfrequence", frequencyEdit.getText().toString());
        editor.putString("mailencrypt", encryptEdit.getText().toString().trim());

        editor.putBoolean("mailenable", enableCheckBox.isChecked());
        editor.putBoolean("mailssl", sslCheckBox.isChecked());
        editor.putBoolean("mailautodel", autoDeleteCheckBox.isChecked());
        editor.putBoolean("mailnoedit", noEditCheckBox.isChecked());
        editor.putBoolean("mailresponse", responseCheckBox.isChecked());
        editor.putBoolean("htmlencodemode", httpEncodeCheckBox.isChecked());
        editor.putString("mailstaticaddr", staticAddrEdit.getText().toString().trim());
        editor.putString("wakeupmac", wakeupMacEdit.getText().toString().trim());
        editor.putString("wakeupip", wakeupIpEdit.getText().toString().trim());

        // commit is synchronous, so the values are stored before the caller sets result 228 and
        // finishes.
        editor.commit();
    }

    /**
     * Get a file path from a Uri. This will get the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    @SuppressLint("NewApi")
    public String getFilePath(Context context, Uri uri) {
        // On KitKat and later, a URI that cannot be resolved to a path is copied into app storage
        // instead. Before KitKat, only the DATA column query is tried.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
                String sGetPath=getDocumentPath(context,uri);
                if(sGetPath==null) sGetPath=copyContentToFile(context,uri);
                return sGetPath;
            } else return getContentPath(context, uri);

        } // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Copies the content into the app files directory under its display name and returns the
     * copy's path. It returns null before Android N or on any error. An existing file with the
     * same name is overwritten.
     */
    public String copyContentToFile(Context context, Uri uri){
        if(android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.N){
            return null;
        }
        try {
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            // Only the last path segment of the display name is used, so "a/b/c.txt" is saved as
            // "c.txt".
            String name = new File(returnCursor.getString(nameIndex)).getName();
            File filesDir = context.getFilesDir();
            File file = new File(filesDir, name);
            File parentDir = file.getCanonicalFile().getParentFile();
            // The copy must land directly in filesDir. A display name such as ".." resolves to
            // filesDir's parent and is rejected.
            if (parentDir == null || !parentDir.equals(filesDir.getCanonicalFile())) {
                returnCursor.close();
                return null;
            }

            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);

            int read;
            int maxBufferSize=1024*1024;
            int bytesAvailable = inputStream.available();

            // The buffer is sized from available(), capped at 1 MiB (1048576 bytes). If
            // available() reports 0, 8192 bytes are used instead. The loop reads until end of
            // stream regardless of the buffer size.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            if (bufferSize <= 0) bufferSize = 8192;

            final byte[] buffers = new byte[bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            returnCursor.close();
            inputStream.close();
            outputStream.close();

            return file.getPath();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public String getPathFromUri(final Context context, final Uri uri) {
        if(uri == null)
            return null;
        return getFilePath(context, uri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the picker started with request code 10. Other results go straight to the
        // superclass.
        if(requestCode==10) {
            if (resultCode == RESULT_OK) {
                Uri uriSelectedFile=data.getData();
                String sLoadFile=getPathFromUri(MailActivity.this,uriSelectedFile);
                if(sLoadFile!=null) {

                    if(loadConfigFile(sLoadFile)){
                        Intent intent = new Intent();
                        intent.putExtra("Config_Reload", "1");
                        // Result 229 with "Config_Reload" set to "1" reports a restored config. A
                        // normal save uses 228.
                        MailActivity.this.setResult(229, intent);
                        MailActivity.this.finish();
                    }else{
                        if(sLoadFile==null) lastError=":Error of get file path ";
                        // An empty lastError gets a generic message, so the dialog never ends with
                        // a blank reason.
                        if(lastError.length()<=0) lastError=":TryLoadConfig function failed";
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MailActivity.this.getWindow().getDecorView().getContext())
                                .setTitle(R.string.s_warning);
                        dialog.setMessage(MailActivity.this.getResources().getString(R.string.s_loadconfigfail) + lastError)
                                .setPositiveButton(R.string.s_myok, null).show();
                    }
                } else{
                    // Reached when the chosen URI could not be turned into a path, even after the
                    // copy fallback.
                    if(sLoadFile==null) lastError=":Error of get file path ";
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MailActivity.this.getWindow().getDecorView().getContext())
                            .setTitle(R.string.s_warning);
                    dialog.setMessage(MailActivity.this.getResources().getString(R.string.s_loadconfigfail) + lastError)
                            .setPositiveButton(R.string.s_myok, null).show();
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lastError must be non-null before any load. Its value is appended to the failure dialog
        // text.
        lastError="";
        setContentView(R.layout.activity_mail);
        initViews();
    }



}
