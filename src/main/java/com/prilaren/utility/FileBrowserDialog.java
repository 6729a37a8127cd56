package com.prilaren.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * FileBrowserDialog: provide function for file selection in dialog
 */
public final class FileBrowserDialog
{
	/* Dialog main objects */
	private Window window = null;
	private Drawable icon = null;
	private String title = null;
	private String positiveLabel = "OK";
	private String negativeLabel = "Cancel";

	/* Mode variables */
	private int maxLines = 2;
	/**
	 * Never null: the constructor only replaces "/" with a non-null path. So the constructor
	 * always builds the file list, and it starts browsing at once.
	 */
	private String initialPath = "/";
	boolean saveMode = false;
	ArrayList extensionFilters = null;

	/* Listener objects */
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;

	/* Track variable */
	static HashMap iconsByExtension = new HashMap(32);
	/**
	 * The constructor sets this to true. Then createDialog rejects a missing initial path, and the
	 * list offers no ".." above the initial directory.
	 */
	boolean checkExists = false;

	/* Layout connected variables */
	String rootLabel = null;
	private String initialDir = null;
	private String initialFile = null;

	/* Connected objects */
	AlertDialog dialog = null;
	private LayoutBlock layoutBlock = null;
	FileListView fileList = null;

	public Handler handler;
	
	/**
	 * Constructor with all parameters
	 * @param window Window whose context is used to build the dialog
	 * @param listener Listener for positive button click
	 * @param negativeListener Listener for negative button click
	 * @param title Optional. Initial title for dialog
	 * @param positiveLabel Optional. Initial label for positive button
	 * @param negativeLabel Optional. Initial label for negative button
	 * @param initialPath Optional. Initial path for file lists, must be an existing path
	 * @param saveMode Optional (true for save mode)
	 * @param rootLabel Optional (default file name shown for a directory in the save mode)
	 */
	public FileBrowserDialog(	Window window,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener negativeListener,
		    String title,
		    String positiveLabel,
		    String negativeLabel,
		    String initialPath,
		    boolean saveMode,
		    String rootLabel) {
		this.window = window;
		this.positiveListener = listener;
		this.negativeListener = negativeListener;
		this.icon = null;
		this.title = title;

		this.extensionFilters = new ArrayList();

		if (positiveLabel!=null)
			this.positiveLabel = positiveLabel;
		if (negativeLabel!=null)
			this.negativeLabel = negativeLabel;
		if (initialPath!=null)
			this.initialPath = initialPath;
		this.saveMode = saveMode;
		this.checkExists = true;
		this.rootLabel = rootLabel;
		
		// The icon map is static and shared by every dialog. Only the first construction, or one
		// made after the map was emptied, fills it with defaults.
		if (iconsByExtension.isEmpty())
			setExtensionIcons(null, null);
		
		this.handler = new DialogHandler(this);
		
		if (this.initialPath!=null)
			fileList = new FileListView(this, this.window.getContext(), this.initialPath);
	}

	public FileBrowserDialog(	Window window,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener negativeListener,
		    String title,
		    String positiveLabel,
		    String negativeLabel,
		    String initialPath) {
		// Open mode, with no root label.
		this(window, listener, negativeListener, title, positiveLabel, negativeLabel, initialPath, false, null);
	}

	/**
	 * Keys are lowercase and keep the leading dot, because FileListView derives extensions that
	 * way: "Photo.JPG" gives ".jpg".
	 */
	private static final String imageExtensions[] = {".png", ".gif", ".jpeg", ".jpg", ".bmp"};
	private static final String audioExtensions[] = {".mp3", ".wav", ".pcm", ".ogg", ".midi"};
	private static final String archiveExtensions[] = {".jar", ".zip", ".rar", ".gz"};
	private static final String webExtensions[] = {".htm", ".html", ".php"};
	private static final String textExtensions[] = {".txt"};
	
	/**
	 * Set new icons for specific extensions, files with it will be checked and match when it is read
	 * @param extensions Extension list in string array format
	 * @param icon Icon responding to all of the extensions
	 */
	public static void setExtensionIcons(String[] extensions, Drawable icon) {
		// A null extensions array rebuilds the defaults and discards any custom icons. A first
		// call on an empty map does the same.
		if ((extensions==null)||(iconsByExtension.isEmpty())) {
			final String typeStringsLists[][] = {
					{".",  "/"},
					{".."},
					imageExtensions, 
					audioExtensions, 
					archiveExtensions, 
					webExtensions, 
					{textExtensions[0], "*"} 
			};
			
			// Row i of typeStringsLists gets drawableRefs[i], so keep both arrays the same length
			// and order. "*" is the icon for files that pass the filter but have no specific
			// entry.
			final Drawable drawableRefs[] = {
					Defs.getDrawable(ResourceId.EResID_Folder),
					Defs.getDrawable(ResourceId.EResID_Up),
					Defs.getDrawable(ResourceId.EResID_Image),
					Defs.getDrawable(ResourceId.EResID_Audio),
					Defs.getDrawable(ResourceId.EResID_Package),
					Defs.getDrawable(ResourceId.EResID_WebTxt),
					Defs.getDrawable(ResourceId.EResID_Txt)
			};
			
			iconsByExtension.clear();
			// Rows are written from last to first, so if a key appeared in two rows, the earlier
			// row would win.
			for (int i=typeStringsLists.length-1; i>=0; --i)
				for (int j=typeStringsLists[i].length-1; j>=0; --j)
					iconsByExtension.put(typeStringsLists[i][j], drawableRefs[i]);
		}

		if (extensions!=null) {
			for(int i=extensions.length-1; i>=0; --i) {
				// Keys are lowercased with the default locale, matching how FileListView
				// lowercases names before lookup. Null entries are skipped.
				String extStr = (extensions[i]!=null) ?
						new String(extensions[i]).toLowerCase(Locale.getDefault()) : null;

				// With a null icon, the keys "/", ".", ".." and "*" get their default icons back.
				// Any other key is removed, so its files fall back to the "*" icon.
				if (extensions[i]==null) {
				}
				else if (icon!=null) {
					// A non-null icon replaces the mapping for every listed extension.
					iconsByExtension.put(extStr, icon);
				}
				else if ((extStr.compareTo("/")==0)||(extStr.compareTo(".")==0)) {
					iconsByExtension.put(extStr, Defs.getDrawable(ResourceId.EResID_Folder));
				}
				else if (extStr.compareTo("..")==0) {
					iconsByExtension.put(extStr, Defs.getDrawable(ResourceId.EResID_Up));
				}
				else if (extStr.compareTo("*")==0) {
					iconsByExtension.put(extStr, Defs.getDrawable(ResourceId.EResID_Txt));
				}
				else {
					iconsByExtension.remove(extStr.toLowerCase(Locale.getDefault()));
				}
			}
		}
	}

	/**
	 * Set extensions filters for file display
	 * @param filters List of file extensions, other files will be ignored
	 */
	public final void setExtensionFilter(String[] filters) {
		// Entries need the leading dot, as in ".wav". An empty list shows every file. A non-empty
		// list also hides files with no extension.
		extensionFilters.clear();
		if (filters!=null)
			for(int i=filters.length-1; i>=0; --i) {
				if (filters[i]!=null) {
					//make it small case
					String extStr = new String(filters[i]).toLowerCase(Locale.getDefault());
					extensionFilters.add(extStr);
				}
			}
	}

	/**
	 * Create a dialog for file browsering (called after construction of object)
	 * @return A new Alert dialog with FileBrowsering function
	 */
	public final AlertDialog createDialog() throws FileNotFoundException {
		// This fails before any view is built. The path is checked only when checkExists is set.
		if ((initialPath!=null)&&checkExists&&(new File(initialPath).exists()==false))
			throw new FileNotFoundException(String.format("\"%s\" not found", initialPath));

		// A second call reuses fileList, which first leaves the previous dialog's layout.
		if (layoutBlock != null)
			layoutBlock.removeView(fileList);
		layoutBlock = new LayoutBlock(window.getContext());
		layoutBlock.setHandler(handler);
		layoutBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layoutBlock.setOrientation(LinearLayout.VERTICAL);
		
		TextView dirLabel = null;

		LinearLayout.LayoutParams layoutParamCtrl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamCtrl.setMargins(6, 0, 6, 0);

		TextView fileNameView;

		// Save mode stacks a directory label over an editable name field. Open mode shows a
		// read-only heading and no directory label, so dirLabel stays null.
		if (saveMode) {
			LinearLayout dirAndNameLayout = new LinearLayout(window.getContext());
			dirAndNameLayout.setOrientation(LinearLayout.VERTICAL);

			/* Create dir path view */
			LinearLayout.LayoutParams layoutParamDirPath = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			dirLabel = new TextView(window.getContext());
			dirLabel.setTextSize(18);
			dirLabel.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
			dirLabel.setGravity(Gravity.CENTER);
			dirLabel.setTextColor(Color.LTGRAY);
			dirLabel.setBackgroundColor(Color.GRAY);
			dirLabel.setSingleLine();
			dirLabel.setLayoutParams(layoutParamDirPath);
			dirLabel.setHorizontalFadingEdgeEnabled(true);

			/* Create file name edit view */
			LinearLayout.LayoutParams layoutParamFileName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1); 
			fileNameView = new EditText(window.getContext());
			fileNameView.setTextSize(24);
			fileNameView.setSingleLine();
			fileNameView.setLayoutParams(layoutParamFileName);

			dirAndNameLayout.addView(dirLabel);
			dirAndNameLayout.addView(fileNameView);

			dirAndNameLayout.setLayoutParams(layoutParamCtrl);
			layoutBlock.addView(dirAndNameLayout);
		}
		else {
			/* Create file name heading view */
			fileNameView = new TextView(window.getContext());
			fileNameView.setLayoutParams(layoutParamCtrl);
			layoutBlock.addView(fileNameView);
		}

		// This styling is shared by both variants; the cursor shows only in save mode.
		fileNameView.setBackgroundDrawable(Defs.getDrawable(ResourceId.EResID_LstHilightRec));
		fileNameView.setTextColor(Color.BLACK);
		fileNameView.setMaxLines(maxLines);
		fileNameView.setPadding(12,3,12,3);
		fileNameView.setCursorVisible(saveMode);
		fileNameView.setHorizontalFadingEdgeEnabled(true);

		/* Create file list view */
		if (fileList==null)
			fileList = new FileListView(this, window.getContext(), initialPath);
		LinearLayout.LayoutParams layoutParamList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParamList.setMargins(6, 6, 6, 6);
		fileList.setLayoutParams(layoutParamList);
		fileList.setVerticalScrollBarEnabled(true);
		layoutBlock.addView(fileList);

		/* Link views */
		fileList.setDirLabel(dirLabel);
		fileList.setFileNameView(fileNameView);

		/* Select the initial directory and file */
		if (initialDir!=null) {
			fileList.setFile(initialDir);
			initialDir = null;
		}
		if (initialFile!=null) {
			fileList.setFile(initialFile);
			initialFile = null;
		}

		/* Construct Dialog */
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(window.getContext()).
			setView(layoutBlock).
			setPositiveButton(positiveLabel, positiveListener).
			setNegativeButton(negativeLabel, negativeListener).
			setCancelable(true);

		if (icon!=null)
			dialogBuilder.setIcon(icon);

		if (title!=null)
			dialogBuilder.setTitle(title);

		dialog = dialogBuilder.create();
		//Resize the dialog when the soft keyboard is shown
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Clear every adjust bit before setting resize: the ADJUST values share one mask, and OR
		// alone could leave a combined mode.
		lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
		lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		dialog.getWindow().setAttributes(lp);

		return dialog;
	}

	/**
	 * Get path selected (file or folder path), or file name in specified folder (under save mode)
	 * @return Path of resulting folder / file in save mode
	 */
	public final String getResultPath(boolean ignoreOnUnexisted) {
		// In save mode this joins the typed name to the current folder; FileListView.getResultPath
		// lists the null cases.
		return fileList.getResultPath(ignoreOnUnexisted);
	}

    /**
     * Takes effect only at the next createDialog. A directory path selects just that folder; a
     * file path selects its parent and then the file. Null is ignored and keeps any earlier
     * choice.
     */
    public final void setInitialFile(String pathName)
    {
        if (pathName!=null) {
        	File file = new File(pathName);
        	
        	if (file.isDirectory()) {
        		initialDir = pathName;
        		initialFile = null;
        	}
        	else {
        		initialDir = file.getParent();
        		initialFile = pathName;
        	}
        }
    }
}
