/*
 * Handles taps on FileListView rows. It reads the tapped entry's name and asks the list to browse
 * again. "." reloads the current folder, ".." goes to the parent folder, and any other name
 * becomes a File according to the list's PathMode.
 */
package com.prilaren.utility;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FileItemClickListener
    implements AdapterView.OnItemClickListener
{

    final FileListView list;

    FileItemClickListener(FileListView pFileListView)
    {
        list = pFileListView;
    }

    public final void onItemClick(AdapterView adapterView, View view, int position, long id)
    {
        // position indexes entries directly; the adapter holds the same list, so the two stay in
        // step.
        String filename = ((FileEntry)list.entries.get(position)).getName();
        
        if(filename.equals("."))
        {
            list.browseTo(list.currentDir);
            return;
        }
        if(filename.equals(".."))
        {
            // At the filesystem root getParent is null, so a tap on ".." does nothing.
            if(list.currentDir.getParent() != null)
                list.browseTo(list.currentDir.getParentFile());
        } else
        {
            File file = null;
            switch(list.mode)
            {
            case RELATIVE:
                // In RELATIVE mode entries hold names within currentDir, so the full path is
                // rebuilt, e.g. "/sdcard" + "/" + "a.txt".
                file = new File(list.currentDir.getAbsolutePath() + "/" + ((FileEntry)list.entries.get(position)).getName());
                break;

            case ABSOLUTE:
                file = new File(((FileEntry)list.entries.get(position)).getName());
                break;
            }
            // file stays null only when mode matches neither case; then the tap is ignored.
            if(file != null)
                list.browseTo(file);
        }        
    }
}
