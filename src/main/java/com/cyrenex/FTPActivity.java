package com.cyrenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.phoenixp2p.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTPFile;

/**
 * The browsing screen that every login starts (request 18). It connects with the extras the login
 * screen hands it, lists the server's folders, opens files through HTTP links to mapped files and
 * downloads them. Back returns 218 with the open folder in "Dir".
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
	 * listing (obj: the files, arg1 unused), 2 shows a text in the status line, 3 opens a mapped
	 * file (obj: name, link and subtitle link).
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
		session = new FtpSession(intent.getStringExtra("hostName"), intent.getStringExtra("userName"),
				intent.getStringExtra("password"), intent.getIntExtra("hostPort", 21), intent.getLongExtra("shake", 0L),
				intent.getStringExtra("rspc"), true, false, intent.getBooleanExtra("stdftp", false),
				intent.getBooleanExtra("ftps", false), intent.getBooleanExtra("fix", false),
				getSharedPreferences("xftp", MODE_PRIVATE).getBoolean("htmlencodemode", false));
		session.setResponseMode(getSharedPreferences("xftp", MODE_PRIVATE).getBoolean("mailresponse", false));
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
				session.connect();
				list(currentDir);
			}
		});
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
