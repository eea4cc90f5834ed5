package com.cyrenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.phoenixp2p.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3SClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * The browsing screen that every login starts (request 18). It connects with the extras the login
 * screen hands it, lists the server's folders, opens files through HTTP links to mapped files and
 * downloads them. Back returns 218 with the open folder in "Dir". It also backs the phone's camera
 * folder up, wakes the server's machine first, or only reads the server's new address from the
 * mailbox (result 258, or 257 when the mailbox can't be read).
 */
public class FTPActivity extends Activity {

	private static final String VLC_PACKAGE = "org.videolan.vlc";
	private static final int REQUEST_PICTURE = 30;
	private static final int REQUEST_MEDIA = 31;

	private XFtpApp app;
	private FtpSession session;
	private FtpFileAdapter adapter;
	private final List<FTPFile> files = new ArrayList<>();
	private TextView dirText;
	private TextView statusText;
	private String currentDir = "/";
	/** One worker, so the session sees one request at a time. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Created on the main thread, so worker messages are handled on the UI thread. 1 shows a
	 * listing (obj: the folder and its files), 2 shows a text in the status line, 3 opens a mapped
	 * file (obj: name, link and subtitle link), 4 finishes with result arg1 and data obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Object[] listing = (Object[]) msg.obj;
				currentDir = (String) listing[0];
				files.clear();
				files.addAll((List<FTPFile>) listing[1]);
				adapter.notifyDataSetChanged();
				dirText.setText(currentDir);
				break;
			case 2:
				statusText.setText((String) msg.obj);
				break;
			case 3:
				String[] opened = (String[]) msg.obj;
				show(opened[0], opened[1], opened[2]);
				break;
			case 4:
				setResult(msg.arg1, (Intent) msg.obj);
				finish();
				break;
			}
		}
	};

	private void post(int what, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	private interface Job {
		void run() throws IOException;
	}

	/** Runs network work on the worker; a failure shows the session's error and the exception. */
	private void background(final Job job) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} catch (IOException e) {
					e.printStackTrace();
					post(2, session.errorMessage + "\n" + e.getMessage());
				}
			}
		});
	}

	/** Connects again when the idle session is gone, back in the open folder. */
	private void ensureConnected() throws IOException {
		if (!session.isConnected()) {
			session.connect();
			session.setWorkingDir(currentDir);
		}
	}

	private void list(final String path) {
		background(new Job() {
			@Override
			public void run() throws IOException {
				ensureConnected();
				List<FTPFile> listed = new ArrayList<>(session.listFiles(path));
				post(1, new Object[] {session.currentDir, listed});
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ftp);
		app = (XFtpApp) getApplication();
		dirText = (TextView) findViewById(R.id.text_dir);
		statusText = (TextView) findViewById(R.id.text_status);
		final Intent intent = getIntent();
		String dir = intent.getStringExtra("dir");
		if (dir != null && dir.length() > 0) {
			currentDir = dir;
		}
		SharedPreferences settings = getSharedPreferences("xftp", MODE_PRIVATE);
		session = new FtpSession(intent.getStringExtra("hostName"), intent.getStringExtra("userName"),
				intent.getStringExtra("password"), intent.getIntExtra("hostPort", 21), intent.getLongExtra("shake", 0L),
				intent.getStringExtra("rspc"), true, false, intent.getBooleanExtra("stdftp", false),
				intent.getBooleanExtra("ftps", false), intent.getBooleanExtra("fix", false),
				settings.getBoolean("htmlencodemode", false));
		session.setResponseMode(settings.getBoolean("mailresponse", false));
		FtpSession.sortByByteLength = intent.getBooleanExtra("sortmode", true);

		adapter = new FtpFileAdapter(this, files);
		adapter.showIndex = intent.getBooleanExtra("listno", true);
		ListView listView = (ListView) findViewById(R.id.list_files);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FTPFile file = files.get(position);
				if (!file.isDirectory()) {
					open(file.getName());
				} else if (file.getName().equals("..")) {
					int slash = currentDir.lastIndexOf('/');
					list(slash > 0 ? currentDir.substring(0, slash) : "/");
				} else {
					list((currentDir.endsWith("/") ? currentDir : currentDir + "/") + file.getName());
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				FTPFile file = files.get(position);
				if (file.isDirectory()) {
					return false;
				}
				download(file.getName());
				return true;
			}
		});

		background(new Job() {
			@Override
			public void run() throws IOException {
				if (intent.getBooleanExtra("updatedns", false)) {
					readAddressMail();
					return;
				}
				if (intent.getBooleanExtra("wakeupnow", false)) {
					wakeUp(intent.getStringExtra("wakeupmac"), intent.getStringExtra("wakeupip"));
				}
				session.connect();
				if (intent.getBooleanExtra("backupmode", false)) {
					backup(intent.getStringExtra("backupdir"));
				} else {
					list(currentDir);
				}
			}
		});
	}

	/** Sends the wake-on-LAN packet (6 x 0xFF, then the MAC 16 times) to ip, UDP port 9. */
	private void wakeUp(String mac, String ip) {
		String hex = mac == null ? "" : mac.replaceAll("[:\\-. ]", "");
		if (!hex.matches("[0-9A-Fa-f]{12}")) {
			post(2, "Wake-up skipped: bad MAC address " + mac);
			return;
		}
		byte[] packet = new byte[102];
		for (int i = 0; i < packet.length; i++) {
			packet[i] = i < 6 ? (byte) 0xFF : (byte) Integer.parseInt(hex.substring(i % 6 * 2, i % 6 * 2 + 2), 16);
		}
		try {
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), 9));
			socket.close();
			post(2, "Wake-up packet sent to " + ip);
		} catch (IOException e) {
			post(2, "Wake-up failed: " + e.getMessage());
		}
	}

	/**
	 * Backs the camera folder up into /dir/picture and, with videomode, /dir/video, through the
	 * signed bulk upload, says how many were sent and failed and whether it broke off, then lists /dir.
	 */
	private void backup(String dir) throws IOException {
		if (!session.createMediaDirectory(dir)) {
			post(2, "Can't make the backup folders in /" + dir);
			return;
		}
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		String report = sendCamera(camera, "/" + dir + "/picture", false);
		if (getIntent().getBooleanExtra("videomode", false)) {
			report = report + "\n" + sendCamera(camera, "/" + dir + "/video", true);
		}
		post(2, report);
		list("/" + dir);
	}

	private String sendCamera(File camera, String target, boolean videos) throws IOException {
		List<String> paths = new ArrayList<>();
		File[] found = camera.listFiles();
		for (int i = 0; found != null && i < found.length; i++) {
			String name = found[i].getName();
			if (found[i].isFile() && (videos ? adapter.isVideoFile(name) : isPicture(name))) {
				paths.add(found[i].getPath());
			}
		}
		if (!session.setWorkingDir(target)) {
			return target + ": can't open the folder";
		}
		String key = Long.toHexString(0x10000000L + new SecureRandom().nextInt(0x70000000));
		String serverKey = session.queryKey(key);
		if (serverKey.equals("0")) {
			return target + ": no transfer key";
		}
		session.startTransfer(paths, key, serverKey, getIntent().getBooleanExtra("addmode", true));
		boolean whole = session.storeWildcard();
		return target + ": " + session.getSuccessCount() + " sent, " + session.getFailureCount() + " failed"
				+ (whole ? "" : ", broken off");
	}

	/**
	 * Reads the newest mail whose subject holds "mailtitle" among the newest "mailmaxmails": its
	 * body "address port" (AES with the SHA-256 of "mailencrypt", in Base64, when that is set) is
	 * the server's new address. Finishes with 258 (an empty address when there is no such mail), or
	 * with 257 and the current host when the mailbox can't be read.
	 */
	private void readAddressMail() {
		SharedPreferences settings = getSharedPreferences("xftp", MODE_PRIVATE);
		boolean ssl = settings.getBoolean("mailssl", true);
		POP3Client pop = ssl ? new POP3SClient(true) : new POP3Client();
		Intent result = new Intent().putExtra("ServerAddr", "").putExtra("ServerPort", 0);
		int code = 258;
		try {
			if (ssl) {
				((POP3SClient) pop).setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
			}
			int timeout = 1000 * Integer.parseInt(settings.getString("mailtimeout", "28").trim());
			pop.setConnectTimeout(timeout);
			pop.setDefaultTimeout(timeout);
			pop.connect(settings.getString("mailhost", ""), Integer.parseInt(settings.getString("mailport", "995").trim()));
			if (!pop.login(settings.getString("mailuser", ""), settings.getString("mailpass", ""))) {
				throw new IOException("POP3 login failed");
			}
			int count = pop.status().number;
			int newest = Integer.parseInt(settings.getString("mailmaxmails", "20").trim());
			String title = settings.getString("mailtitle", "");
			boolean found = false;
			for (int n = count; n > 0 && n > count - newest; n--) {
				BufferedReader mail = new BufferedReader(pop.retrieveMessage(n));
				String line;
				boolean match = false;
				while ((line = mail.readLine()) != null && line.length() > 0) {
					match |= line.regionMatches(true, 0, "Subject:", 0, 8) && line.contains(title);
				}
				StringBuilder body = new StringBuilder();
				while ((line = mail.readLine()) != null) {
					if (line.trim().length() > 0) {
						body.append(line.trim()).append('\n');
					}
				}
				mail.close();
				if (!match) {
					continue;
				}
				String[] address = found ? null : parseAddress(body.toString().trim(), settings.getString("mailencrypt", ""));
				if (address != null) {
					result.putExtra("ServerAddr", address[0]).putExtra("ServerPort", Integer.parseInt(address[1]));
					found = true;
				}
				if (settings.getBoolean("mailautodel", true)) {
					pop.deleteMessage(n);
				} else if (found) {
					break;
				}
			}
			pop.logout();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			code = 257;
			result.putExtra("ServerAddr", getIntent().getStringExtra("hostName"));
		} finally {
			try {
				pop.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		handler.sendMessage(handler.obtainMessage(4, code, 0, result));
	}

	/** "address port" from a mail body, decrypted first when key is set; null when it isn't one. */
	private static String[] parseAddress(String body, String key) {
		try {
			if (key.length() > 0) {
				Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"));
				body = new String(aes.doFinal(Base64.decode(body, Base64.DEFAULT)), "UTF-8").trim();
			}
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			return null;
		}
		String[] parts = body.split("\n")[0].trim().split("\\s+");
		return parts.length == 2 && parts[1].matches("\\d{1,5}") ? parts : null;
	}

	private boolean isMedia(String name) {
		return adapter.isVideoFile(name) || adapter.isAudioFile(name);
	}

	/** Maps the file (and its subtitle, for media with submode) and opens its link. */
	private void open(final String name) {
		String subPara = getIntent().getStringExtra("subpara");
		final String request = isMedia(name) && getIntent().getBooleanExtra("submode", false) && subPara != null
				&& subPara.length() > 0 ? name + "|" + subPara : name;
		background(new Job() {
			@Override
			public void run() throws IOException {
				ensureConnected();
				String mapped = session.resolveMapping(request);
				if (mapped.length() <= 1) {
					post(2, "Can't open " + name + ": mapping failed (" + mapped + ")");
					return;
				}
				String[] links = mapped.split("\\|");
				post(3, new String[] {name, session.httpUrl + "/" + links[0],
						links.length > 1 ? session.httpUrl + "/" + links[1] : null});
			}
		});
	}

	private boolean isPicture(String name) {
		return !isMedia(name) && adapter.isImageFile(name);
	}

	private void show(String name, String link, String subtitle) {
		Intent intent = getIntent();
		app.setPending(currentDir, name);
		if (isMedia(name) && (intent.getBooleanExtra("innerplayer", false) || intent.getBooleanExtra("tvmode", false))) {
			startActivityForResult(new Intent(this, UrlVideoActivity.class).putExtra("shttpurl", link), REQUEST_MEDIA);
		} else if (isMedia(name)) {
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link),
					adapter.isVideoFile(name) ? "video/*" : "audio/*");
			if (subtitle != null) {
				view.putExtra("subtitles_location", subtitle);
			}
			try {
				startActivity(intent.getBooleanExtra("vlc", false) ? new Intent(view).setPackage(VLC_PACKAGE) : view);
			} catch (ActivityNotFoundException e) {
				startPlayer(view);
			}
		} else if (isPicture(name)) {
			startActivityForResult(new Intent(this, MyImageActivity.class).putExtra("shttpurl", link), REQUEST_PICTURE);
		} else if (intent.getBooleanExtra("htmlmode", false)) {
			startPlayer(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} else {
			startActivityForResult(new Intent(this, MyTxtActivity2.class), REQUEST_MEDIA);
		}
	}

	private void startPlayer(Intent view) {
		try {
			startActivity(view);
		} catch (ActivityNotFoundException e) {
			statusText.setText("No app can open " + view.getData());
		}
	}

	/** Opens the next (step 1) or previous (step -1) picture of the listing after name. */
	private void openNeighbour(String name, int step) {
		int index = -1;
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getName().equals(name)) {
				index = i;
			}
		}
		for (int i = index + step; index >= 0 && i >= 0 && i < files.size(); i += step) {
			if (files.get(i).isFile() && isPicture(files.get(i).getName())) {
				open(files.get(i).getName());
				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String dir = app.takeFirst();
		String name = app.takeSecond();
		if (requestCode == REQUEST_PICTURE && dir.equals(currentDir) && (resultCode == 100 || resultCode == 200)) {
			openNeighbour(name, resultCode == 100 ? 1 : -1);
		}
	}

	/** Downloads into the app's external files folder and says where, or that it failed. */
	private void download(final String name) {
		background(new Job() {
			@Override
			public void run() throws IOException {
				ensureConnected();
				File target = new File(getExternalFilesDir(null), name);
				boolean done = session.downloadFile(target.getPath(), name).isFlag();
				post(2, done ? "Saved to " + target.getPath() : "Download failed: " + name);
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(218, new Intent().putExtra("Dir", currentDir));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				session.disconnect();
			}
		});
		worker.shutdown();
	}
}
