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

    public final void onItemClick(AdapterView adapterView, View view, int i, long l)
    {
        // Position i indexes entries directly; the adapter holds the same list, so the two stay in
        // step.
        String filename = ((FileEntry)list.entries.get(i)).getName();
        
        if(filename.equals("."))
        {
            list.browseTo(list.currentDir);
            return;
        }
        if(filename.equals(".."))
        {
            // At the filesystem root, ".." does nothing.
            if(list.currentDir.getParent() != null)
                list.browseTo(list.currentDir.getParentFile());
        } else
        {
            File f1 = null;
            switch(list.mode.ordinal())
            {
            case 1: // '\001'
                // Rebuilds the absolute path from the relative name. At "/" this gives "//a.txt",
                // which File normalizes.
                f1 = new File((new StringBuilder(String.valueOf(list.currentDir.getAbsolutePath()))).append("/").append(((FileEntry)list.entries.get(i)).getName()).toString());
                break;

            case 0: // '\0'
                f1 = new File(((FileEntry)list.entries.get(i)).getName());
                break;
            }
            if(f1 != null)
                list.browseTo(f1);
        }        
    }
}
