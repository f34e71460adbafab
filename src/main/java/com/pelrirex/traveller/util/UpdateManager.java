/*
 * setupAndCheck stores the context, version URL, package name and target file, then reads
 * version.txt on a new thread and compares its versionCode with the installed one. Every outcome
 * reaches uiHandler as a message, so toasts and dialogs run on the main thread. Message 4 shows
 * the dialog, whose OK starts download on another thread, and a finished download sends 5, which
 * hands the file to the package installer. setup must run before any message is handled, since
 * uiHandler uses the context and file it stores. newVersionCode, versionName and apkUrl are
 * written on the worker thread and read on the main thread only after the message that follows
 * those writes.
 */
package com.pelrirex.traveller.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pelrirex.traveller.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads version.txt (lines versionCode=, versionName=, apkUrl=) and, for a newer version, offers
 * to download the apk and hand it to the installer. uiHandler: 2 up to date, 3 failed, 4 newer
 * version, 5 apk downloaded.
 */
public class UpdateManager {
	public String packageName;
	public int newVersionCode;
	private String versionName = "";
	private String apkUrl = "";
	private String versionUrl;
	private File apkFile;
	private Context context;

	/**
	 * Bound to the main looper, so messages sent from the worker threads are handled on the UI
	 * thread.
	 */
	public Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				Toast.makeText(context, R.string.update_new, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				showUpdateDialog();
				break;
			case 5:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				// NEW_TASK lets a context that is not an Activity start the installer.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			}
		}
	};

	public void setup(Context context, boolean submitPoint, String versionUrl,
			String packageName, String apkPath) {
		this.context = context;
		this.versionUrl = versionUrl;
		this.packageName = packageName;
		File dir = context.getExternalFilesDir(null);
		// The apk goes to the app's external files directory, or to internal storage when
		// getExternalFilesDir returns null because external storage is not available.
		apkFile = new File(dir != null ? dir : context.getFilesDir(), apkPath);
	}

	public void setupAndCheck(Context context, boolean submitPoint,
			String versionUrl, String packageName, String apkPath) {
		setup(context, submitPoint, versionUrl, packageName, apkPath);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed read reports 3 and skips the comparison, so a newVersionCode from an
				// earlier check is not used.
				if (!requestVersionInfo()) {
					uiHandler.sendEmptyMessage(3);
				} else if (newVersionCode > getLocalVersionCode(
						UpdateManager.this.context, UpdateManager.this.packageName)) {
					uiHandler.sendEmptyMessage(4);
				} else {
					uiHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	/**
	 * Network; call on a worker thread. True when version.txt was read and has a versionCode.
	 */
	public boolean requestVersionInfo() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new URL(versionUrl).openStream(), "UTF-8"));
			Map<String, String> values = new HashMap<String, String>();
			String line;
			while ((line = reader.readLine()) != null) {
				int split = line.indexOf('=');
				if (split > 0) {
					// Keys and values are trimmed and only the first '=' splits, so "apkUrl =
					// a?b=c" stores "a?b=c".
					values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
				}
			}
			reader.close();
			// A missing versionCode makes parseInt(null) throw NumberFormatException, as does a
			// non-numeric one, and the catch turns either into false.
			newVersionCode = Integer.parseInt(values.get("versionCode"));
			versionName = values.containsKey("versionName") ? values.get("versionName") : "";
			apkUrl = values.containsKey("apkUrl") ? values.get("apkUrl") : "";
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public int getLocalVersionCode(Context context, String packageName) {
		try {
			// Reads the manifest's integer versionCode; NameNotFoundException or any other error
			// gives 0.
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private void showUpdateDialog() {
		// Uses the context given to setup, which must be able to host a dialog, in practice an
		// Activity.
		new AlertDialog.Builder(context)
				.setMessage("Version " + versionName + " is available. Download it now?")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								download();
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void download() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Creates the target directory, which may not exist the first time.
					apkFile.getParentFile().mkdirs();
					InputStream in = new URL(apkUrl).openStream();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buffer = new byte[4096];
					int count;
					// Copies in 4096-byte chunks until read returns -1, replacing any earlier apk
					// at the same path, since FileOutputStream truncates.
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
					in.close();
					// Sent only after both streams are closed, so the installer gets the complete
					// file.
					uiHandler.sendEmptyMessage(5);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed download shows the same network-error toast as a failed version
					// check.
					uiHandler.sendEmptyMessage(3);
				}
			}
		}).start();
	}
}
