/*
 * Base fragment giving preview screens two path helpers: a file's name and its size as a short
 * readable string.
 */
package com.midarex.screenrecorder.fragment;

import android.text.format.Formatter;

import androidx.fragment.app.Fragment;

import java.io.File;

public class FragmentBasePreviewScreen extends Fragment
{

    public String getFileName(String strFilePath)
    {
        File file = new File(strFilePath);
        return file.getName();
    }

    public String getFileSizeText(String strFilePath)
    {
        File file = new File(strFilePath);
        // File.length gives 0 for a missing file, so the text then shows a zero size.
        long size = file.length();
        return Formatter.formatShortFileSize(getActivity(), size);
    }

}
