/*
 * Lets the user walk the folders under storage and pick one file, then returns its path to the
 * caller. onCreate reads the extras, builds a PhotoAdapter over the two row lists and calls
 * Browse, which refills those lists for one folder and notifies the adapter. Clicks go to
 * onClickItem, which either browses into the row's path or ends with the chosen file. Back goes
 * through onBackPressed, which browses to the parent folder. m_szFolder always holds the folder on
 * screen, so Browse must have run before any click or Back is handled.
 */
package com.telverel.sphone2tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a file. Extras: "type" ("Photo": JPEG files; "Media": the files MediaSender plays; any
 * other value: every file) and "folder" (where to start, /sdcard when missing). Lists the
 * folder's subfolders and files of that type; a folder opens on a click, "Back to /sdcard" and
 * "Back.." (or the Back key) go up. A chosen file returns RESULT_OK with its path in "path";
 * Back at /sdcard returns RESULT_CANCELED.
 */
public class FileBrowser extends Activity {
	public static final String ROOT = "/sdcard";
	public static final String TYPE_PHOTO = "Photo";
	public static final String TYPE_MEDIA = "Media";

	private String m_szType = "";
	private String m_szFolder = ROOT;
	/**
	 * Row paths, kept parallel to m_Items: index i of both lists describes the same row, so Browse
	 * clears and fills them together.
	 */
	private List<String> m_Paths = new ArrayList<String>();
	/**
	 * Row kinds: "b1" goes back to ROOT, "b2" goes back to the parent folder, "d" is a subfolder
	 * and "f" is a matching file.
	 */
	private List<String> m_Items = new ArrayList<String>();
	private PhotoAdapter m_Adapter;
	private TextView tvFolder;
	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("AWSENDER","FileBrowser:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("type") != null)
				m_szType = extras.getString("type");
			if (extras.getString("folder") != null)
				m_szFolder = extras.getString("folder");
		}
		tvFolder = (TextView)findViewById(R.id.TextViewFolder);
		tvEmpty = (TextView)findViewById(R.id.TextViewEmpty);
		ListView lv = (ListView)findViewById(R.id.ListViewFiles);
		// Icon edge of 64 density-independent pixels in real pixels, for example 128 at density
		// 2.0.
		int iconSize = (int)(64 * getResources().getDisplayMetrics().density);
		// The adapter gets the lists themselves, so Browse's changes show once it calls
		// notifyDataSetChanged.
		m_Adapter = new PhotoAdapter(this, m_Paths, m_Items, iconSize);
		// Only photos get thumbnails; other files keep the stub icon.
		if (m_szType.equalsIgnoreCase(TYPE_PHOTO))
			m_Adapter.startToLoadImage();
		lv.setAdapter(m_Adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onClickItem(position);
			}
		});
		File start = new File(m_szFolder);
		// A "folder" extra that is not an existing directory falls back to ROOT.
		Browse(start.isDirectory() ? start.getPath() : ROOT);
	}

	@Override
	protected void onDestroy() {
		Log.v("AWSENDER","FileBrowser:: onDestroy()");
		// Stops the thumbnail thread so it cannot post bitmaps to views of a closed screen.
		if (m_Adapter != null)
			m_Adapter.imageLoader.stopThread();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is taken here so that it moves up a folder rather than closing the screen
		// at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v("AWSENDER","FileBrowser:: onKeyDown() KEYCODE_BACK");
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		String parent = new File(m_szFolder).getParent();
		// Cancels at ROOT, and also at the filesystem top, where getParent is null. For example,
		// /sdcard/DCIM browses to /sdcard, and a second Back cancels.
		if (!m_szFolder.equals(ROOT) && parent != null) {
			Browse(parent);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	protected void onClickItem(int position) {
		String szPath = m_Paths.get(position);
		File f = new File(szPath);
		// Back rows and folder rows browse. An "f" row that has since become a directory browses
		// too, so only real files are returned.
		if (!m_Items.get(position).equals("f") || f.isDirectory()) {
			Browse(szPath);
			return;
		}
		Log.d("AWSENDER","FileBrowser:: Chosen "+szPath);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("path", szPath);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Fills the list with folder's back entries, subfolders and matching files, names sorted.
	 */
	protected void Browse(String folder) {
		Log.v("AWSENDER","FileBrowser:: Browse() "+folder);
		File dir = new File(folder);
		// getPath drops a trailing separator, so "/sdcard/" becomes "/sdcard" and the ROOT tests
		// match.
		m_szFolder = dir.getPath();
		m_Paths.clear();
		m_Items.clear();
		String parent = dir.getParent();
		// In /sdcard/DCIM both back rows point to /sdcard; "b2" is left out only when there is no
		// parent.
		if (!m_szFolder.equals(ROOT)) {
			m_Paths.add(ROOT);
			m_Items.add("b1");
			if (parent != null) {
				m_Paths.add(parent);
				m_Items.add("b2");
			}
		}
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder; an empty array leaves only the back rows.
		if (files == null)
			files = new File[0];
		// One case-insensitive sort by name serves both passes: folders first, then files, each in
		// name order.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : files) {
			if (f.isDirectory() && !f.isHidden()) {
				m_Paths.add(f.getPath());
				m_Items.add("d");
			}
		}
		// Counts only matching files, so the empty note also shows in a folder that has subfolders
		// but no wanted files.
		int nFiles = 0;
		for (File f : files) {
			if (f.isFile() && !f.isHidden() && IsWanted(f.getName())) {
				m_Paths.add(f.getPath());
				m_Items.add("f");
				nFiles++;
			}
		}
		tvFolder.setText(m_szFolder);
		tvEmpty.setVisibility(nFiles == 0 ? View.VISIBLE : View.GONE);
		m_Adapter.notifyDataSetChanged();
	}

	protected boolean IsWanted(String name) {
		if (m_szType.equalsIgnoreCase(TYPE_PHOTO)) {
			// A name without a dot yields the whole name here, which is why the dot test follows.
			// "a.JPG" matches, but a file named just "jpg" does not.
			String ext = name.substring(name.lastIndexOf(".")+1).toLowerCase();
			return name.contains(".") && (ext.equals("jpg") || ext.equals("jpeg"));
		}
		if (m_szType.equalsIgnoreCase(TYPE_MEDIA))
			return MediaSender.IsMediaFile(name);
		// Any other type accepts every file.
		return true;
	}
}
