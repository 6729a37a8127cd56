/*
 * A ListView that shows one folder and tracks the current selection for a FileBrowserDialog.
 * browseTo records the target and updates the name and folder text views. For a folder it calls
 * populate, which filters the children by the owner's extension filters, icon map and save mode,
 * sorts them and installs a new adapter. getResultPath turns the selection, plus the typed name in
 * save mode, into a path.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

final class FileListView
extends ListView
{
	final FileBrowserDialog owner;
	/**
	 * This is always RELATIVE here, so each entry holds a name relative to currentDir.
	 */
	final PathMode mode = PathMode.RELATIVE;

	private AdapterView.OnItemClickListener itemClickListener;
	private Context context;
	/**
	 * The last target of browseTo, which may be a folder or a file; getResultPath reads it.
	 */
	private File currentFile;
	File currentDir;
	ArrayList entries;
	
	private String rootPath;
	private TextView fileNameView;
	private TextView dirLabel;
	
	/**
	 * Constructor for class
	 * @param pathName Initial path of the list
	 */
	public FileListView(FileBrowserDialog owner, Context context, String pathName)
	{
		super(context, null, android.R.attr.listViewStyle);
		this.entries = new ArrayList();
		this.fileNameView = null;
		this.rootPath = null;
		this.dirLabel = null;
		this.itemClickListener = new FileItemClickListener(this);
		this.owner = owner;
		this.context = context;
		this.rootPath = pathName;
		File file = new File(this.rootPath);
		// If the start path is a file or does not exist, the list starts at "/".
		if (file.isDirectory()) {
			browseTo(file);
		} else {
			browseTo(new File("/"));
		}
		setSelection(0);
	}
	
	/**
	 * Load files and dirs from a specific folder
	 */
	private void populate(File[] files)
	{
		// A null listing keeps the previous one; browseTo passes an unlistable folder as empty.
		// ".." is offered unless at the filesystem root or, with checkExists, at rootPath.
		if (files != null) {
			this.entries.clear();

			// 增加上一層資料夾項目
			if (currentDir != null && currentDir.getParent() != null
					&& (!this.owner.checkExists || !rootPath
							.equalsIgnoreCase(currentDir.getAbsolutePath())))
				this.entries.add(new FileEntry("..",
						(Drawable) FileBrowserDialog.iconsByExtension.get("..")));

			for (File file : files) {
				Drawable icon = null;

				if (file.isDirectory()) {
					icon = (Drawable) FileBrowserDialog.iconsByExtension.get(".");
				} else {
					// The extension runs from the last dot and includes it, e.g. "Photo.JPG" gives
					// ".jpg". It is lowercased so that it matches the lowercased filters and icon
					// keys.
					int indexOfDot = file.getName().lastIndexOf(".");
					boolean matchFilter = false;
					if (indexOfDot >= 0) {
						String extension = file.getName().substring(indexOfDot);

						extension = extension.toLowerCase(Locale.getDefault());

						if (this.owner.extensionFilters.isEmpty()
								|| this.owner.extensionFilters
										.contains(extension)) {
							matchFilter = true;
							icon = (Drawable) FileBrowserDialog.iconsByExtension.get(extension);
						}
					} else {
						// A file with no dot is shown only when no filters are set.
						if (this.owner.extensionFilters.isEmpty()) {
							matchFilter = true;
						}
					}

					// A matching file whose extension has no icon of its own gets the "*" icon.
					if (matchFilter && icon == null)
						icon = (Drawable) FileBrowserDialog.iconsByExtension.get("*");
				}

				// A null icon means the file was filtered out or has no icon mapped, so it is not
				// listed.
				if (icon == null) {
				} else {
					// In save mode only writable items are listed. Folders must also be readable,
					// and outside save mode every item must be readable.
					if(!this.owner.saveMode || file.canWrite())
					{
						if((file.isDirectory() || !this.owner.saveMode) && !file.canRead())
					;
						else{
							switch(this.mode)
							{
							case RELATIVE:
								// The prefix currentDir plus its separator is cut off, e.g.
								// "/sdcard" has length 7, +1 gives 8, and "/sdcard/a.txt" becomes
								// "a.txt". At "/", where there is no parent, the length 1 is used
								// and "/a.txt" becomes "a.txt".
								int nPathLength = this.currentDir.getAbsolutePath().length();
								if(this.currentDir.getParent() != null)
									nPathLength++;
								this.entries.add(new FileEntry(file.getAbsolutePath().substring(nPathLength), icon));
								break;
							case ABSOLUTE:
								this.entries.add(new FileEntry(file.getPath(), icon));
								break;
							}
						}
					}
				}
			}
			// FileEntry ordering puts ".." first and the rest in case-sensitive order.
			Collections.sort(this.entries);
			FileEntryAdapter adapter = new FileEntryAdapter(this.context);
			adapter.clearTextColor();
			adapter.setEntries(this.entries);
			adapter.limitLines();
			setOnItemClickListener(this.itemClickListener);
			setAdapter(adapter);
		}
	}
	
	public final boolean setFile(String pathName)
	{
		boolean result = true;
		File file = new File(pathName);
		// A missing path returns false and leaves the list unchanged; an existing file is selected
		// without changing the listing.
		if(file.isDirectory())
		{
			this.currentDir = file;
			browseTo(this.currentDir);
		} else
		if(!file.exists())
			result = false;
		else
			browseTo(file);
		return result;
	}
	
	void browseTo(File aDirectory)
	{
		// This is set for files too, so getResultPath can return a file that was picked.
		currentFile = aDirectory;
		Logger.log("[browseTo] aDirectory ="+aDirectory.getAbsolutePath());
		switch(this.mode)
		{
		case RELATIVE:
			if(this.fileNameView != null)
				if(owner.saveMode && this.owner.rootLabel != null)
				{
					// In save mode with a rootLabel, a folder shows rootLabel as the default name
					// and a file shows its own name; otherwise the name view shows the absolute
					// path.
					if(aDirectory.isDirectory())
						this.fileNameView.setText(this.owner.rootLabel);
					else
						this.fileNameView.setText(aDirectory.getName());
				} else
				{
					this.fileNameView.setText(aDirectory.getAbsolutePath());
				}
			break;
		}
		if(aDirectory.isDirectory())
		{
			this.currentDir = aDirectory;
			File[] files = aDirectory.listFiles();
			// An unlistable folder lists as empty, so no name from the previous folder stays.
			populate(files != null ? files : new File[0]);
			if(this.dirLabel != null)
				if(this.currentDir.getParent() == null)
					this.dirLabel.setText("/");
				else
					this.dirLabel.setText(this.currentDir.getAbsolutePath());
		} else
		if(this.dirLabel != null)
			this.dirLabel.setText(aDirectory.getParentFile().getName());
	}
	
	public final String getResultPath(boolean ignoreOnUnexisted)
	{
		String ret = null;
		
		if (owner.saveMode) {
			String filename = fileNameView.getText().toString();
			// When a folder is selected the typed name is appended: "/sdcard" + "a.txt" gives
			// "/sdcard/a.txt", and at "/" no extra slash is added. An empty name gives null unless
			// ignoreOnUnexisted is set. When a file is selected its path is returned and the typed
			// name is ignored.
			StringBuffer t = new StringBuffer(currentFile.getAbsolutePath());
			if (currentFile.isFile()==false) {
				if (ignoreOnUnexisted||(TextUtils.isEmpty(filename)==false)) {
					if ((filename.startsWith("/")==false)&&!t.toString().endsWith("/"))
						t.append("/");

					t.append(filename);
					ret = t.toString();
				}
			}
			else {
				ret = t.toString();
			}
		}
		else {
			// Outside save mode, a selected folder gives null unless ignoreOnUnexisted is set.
			if (!ignoreOnUnexisted&&currentFile.isDirectory())
				ret = null;
			else
				ret = currentFile.getAbsolutePath();
		}

		return ret;
	}

	public final void setFileNameView(TextView fileNameView)
	{
		this.fileNameView = fileNameView;
		// Browsing to the current folder again fills in the view that was just attached.
		browseTo(this.currentDir);
	}

	public final void setDirLabel(TextView dirLabel)
	{
		this.dirLabel = dirLabel;
		browseTo(currentDir);
	}
}
