/*
 * Turns the picker's FilePojo list into rows of list_item_folder_picker, each with an icon and the
 * entry's name. The list is the one the activity passes in, so a row position is also an index
 * into the activity's files list.
 */
package com.midarex.screenrecorder.folderpicker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gujjuscreenrecorder.R;

import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter<FilePojo> {

    public Activity activity;
    public ArrayList<FilePojo> files;

    public FolderAdapter(Activity activity, ArrayList<FilePojo> files) {
        super(activity, R.layout.list_item_folder_picker, files);
        this.activity = activity;
        this.files = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View listItem = inflater.inflate(R.layout.list_item_folder_picker, parent, false);
        ImageView fileIcon = listItem.findViewById(R.id.img_folder_item);
        TextView fileNameTxt = listItem.findViewById(R.id.fp_tv_name);

        if(files.get(position).isDirectory())
            fileIcon.setImageResource(R.drawable.ic_folder_item);
        else
            fileIcon.setImageResource(R.drawable.ic_folder_item);//setup an icon for files
        fileNameTxt.setText(files.get(position).getName());



        return(listItem);
    }
}
