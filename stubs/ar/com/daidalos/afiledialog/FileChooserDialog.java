// Stands in for aFileDialog's FileChooserDialog (ar.com.daidalos.afiledialog), written from its caller
// (UploadAction): a dialog listing a folder, where the user goes into folders or up and picks a file
// (the caller never asks for folder mode).
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileChooserDialog extends Dialog {

	public interface OnFileSelectedListener {
		void onFileSelected(Dialog source, File file);

		void onFileSelected(Dialog source, File folder, String name);
	}

	private final ArrayList<OnFileSelectedListener> mListeners = new ArrayList<OnFileSelectedListener>();
	private final ArrayList<File> mEntries = new ArrayList<File>();
	private final ArrayAdapter<String> mAdapter;

	public FileChooserDialog(Context context) {
		super(context);
		ListView list = new ListView(context);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = mEntries.get(position);
				if (f.isDirectory())
					loadFolder(f.getAbsolutePath());
				else
					for (OnFileSelectedListener l : new ArrayList<OnFileSelectedListener>(mListeners))
						l.onFileSelected(FileChooserDialog.this, f);
			}
		});
		setContentView(list);
	}

	/** Lists the folder (or its nearest existing parent): ".." first, then folders, then files. */
	public void loadFolder(String path) {
		File folder = new File(path).getAbsoluteFile();
		while (!folder.isDirectory() && folder.getParentFile() != null)
			folder = folder.getParentFile();
		setTitle(folder.getAbsolutePath());
		mEntries.clear();
		mAdapter.clear();
		if (folder.getParentFile() != null) {
			mEntries.add(folder.getParentFile());
			mAdapter.add("..");
		}
		File[] files = folder.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		for (int pass = 0; pass < 2; pass++)
			for (File f : files)
				if (f.isDirectory() == (pass == 0)) {
					mEntries.add(f);
					mAdapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
	}

	/**
	 * Does nothing in this stub; aFileDialog's own dialog switches to picking folders in folder
	 * mode.
	 */
	public void setFolderMode(boolean folderMode) {
	}

	public void addListener(OnFileSelectedListener listener) {
		mListeners.add(listener);
	}
}
