/*
 * Lets the user browse folders on external storage and returns a chosen path to the caller in the
 * "strImagePath" extra of the launching intent. Browsing starts in the app's external files
 * directory, or in the "location" extra if that path exists. currentPath is the shared state:
 * openItem appends an entry name to it and goUp strips its last segment, and each then calls
 * loadDirectory, which rebuilds the entry list and hands it to showFileList. In folder mode the
 * tick button returns currentPath. In pick-files mode files are also listed, and tapping a file
 * returns its full path.
 */
package com.midarex.screenrecorder.folderpicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.alertdialog.CustomDialogCreateNewFolder;
import com.midarex.screenrecorder.view.SweetToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityFolderPicker extends AppCompatActivity
{
    public Toolbar toolbar;
    public ImageView yesButton;
    public ImageView upArrow;

    public ImageView backButton;
    public TextView titleText;
    public ImageView newFolderButton;
    public Intent intent;
    /**
     * Backing list for the adapter, holding folders first and then files. openItem indexes it with
     * the clicked row position, so it must match what is on screen.
     */
    public ArrayList<FilePojo> files;
    /**
     * Scratch lists refilled on each load. Their contents are copied into files.
     */
    public ArrayList<FilePojo> folders;
    public ArrayList<FilePojo> regularFiles;
    public TextView locationText;
    /**
     * Absolute path of the folder being shown. Callers update it before calling loadDirectory,
     * which only reads its argument.
     */
    public String currentPath;

    /**
     * When true, files are listed as well as folders, and tapping a file finishes with that file's
     * path instead of descending.
     */
    public boolean pickFilesOnly=false;
    /**
     * Uses String.compareTo, so ordering is case sensitive by character code: "Zeta" sorts before
     * "alpha" because 'Z' (90) is less than 'a' (97).
     */
    public Comparator<FilePojo> nameComparator = new Comparator<FilePojo>()
    {
        public int compare(FilePojo object1, FilePojo object2)
        {
            return object1.getName().compareTo(object2.getName());
        }
    };


    public void cancel(View v)
    {
        cancelAndFinish();
    }

    /**
     * Lists one level of the given folder and rebuilds files with folders sorted by name. In
     * pick-files mode it then appends regular files, also sorted by name. Any exception is printed
     * and the previous list stays on screen.
     */
    public void loadDirectory(String path)
    {try
    {
        File dir = new File(path);
        if(!dir.isDirectory())
            cancelAndFinish();


        locationText.setText(getString(R.string.location)+dir.getAbsolutePath());
        File[] firstLevelFiles = dir.listFiles();
        // A folder the app may not list shows as empty, so the list always matches currentPath.
        if(firstLevelFiles == null)
            firstLevelFiles = new File[0];
        folders = new ArrayList<>();
        regularFiles = new ArrayList<>();
        for(File file : firstLevelFiles)
        {
            if(file.isDirectory())
            {
                FilePojo fObj = new FilePojo(file.getName(),true);
                folders.add(fObj);
            }
            else
            {
                FilePojo fObj = new FilePojo(file.getName(),false);
                regularFiles.add(fObj);
            }
        }
        // Folders are sorted before being copied, so in folder mode files holds only the sorted
        // folder names.
        Collections.sort(folders, nameComparator);

        files = new ArrayList<>();
        files.addAll(folders);

        if(pickFilesOnly)
        {
            Collections.sort(regularFiles, nameComparator);
            files.addAll(regularFiles);
        }


        showFileList();}

    catch(Exception e){e.printStackTrace();}
    }

    /**
     * Hands the launching intent back with RESULT_CANCELED so the caller sees no selection.
     */
    public void cancelAndFinish()
    {
        setResult(RESULT_CANCELED, this.intent);
        finish();
    }
    /**
     * Moves to the parent by cutting currentPath at its last '/'. For example,
     * "/storage/emulated/0/Movies" becomes "/storage/emulated/0" and is reloaded. A null, empty or
     * "/" path closes the picker as cancelled instead.
     */
    public void goUp()
    {

        if(currentPath!= null && !currentPath.equals("") && !currentPath.equals("/"))
        {
            int lastPos = this.currentPath.lastIndexOf('/');
            this.currentPath  = this.currentPath.substring(0, lastPos);
            loadDirectory(this.currentPath);
        }
        else cancelAndFinish();




    }



    /**
     * An empty name shows a toast and leaves the dialog open so the user can retype. Only a
     * non-empty name dismisses the dialog and creates the folder.
     */
    public void showCreateFolderDialog(){


        CustomDialogCreateNewFolder dFragment = CustomDialogCreateNewFolder.newInstance();

        dFragment.setResultListener((dialog, positiveResult, folderNameToCreate) ->
        {
            if (positiveResult)
            {
                if (folderNameToCreate.length() == 0)
                    SweetToast.show(getApplicationContext(), getString(R.string.valid_name));
                else
                {
                    dialog.dismiss();
                    createFolder(folderNameToCreate);
                }
            }
            else
            {
                dialog.dismiss();
            }
        });
        dFragment.show(getSupportFragmentManager(), "video_rename_confirmation");
    }
    /**
     * Back navigates up one folder instead of closing the screen, and only cancels once goUp
     * reaches the root or an empty path.
     */
    @Override
    public void onBackPressed()
    {
        goUp();
    }
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_folder_picker);
        // External storage has to be mounted to browse it, and to have an external files directory

        if (!isStorageMounted())
        {
            SweetToast.show(this, getString(R.string.storage_permission_not_given));
            finish();
            return;
        }
        // Default start folder; a valid "location" extra below may replace it.
        currentPath = getExternalFilesDir(null).toString();


        // Views are looked up before the extras are read, because the title and button visibility
        // from the extras are applied to them.
        toolbar = findViewById(R.id.toolbar_activity_folder_picker);
        newFolderButton = toolbar.findViewById(R.id.img_tooblar_new_folder);
        yesButton = toolbar.findViewById(R.id.img_tooblar_yes);
        backButton=toolbar.findViewById(R.id.img_tooblar_back);
        titleText = toolbar.findViewById(R.id.txt_toolbar_title);

        locationText = findViewById(R.id.txt_location);
        upArrow = findViewById(R.id.img_up_arrow);
        upArrow.setOnClickListener(v -> goUp());


        newFolderButton.setOnClickListener(v -> showCreateFolderDialog());
        yesButton.setOnClickListener(v -> confirmSelection());
        // Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
        backButton.setOnClickListener(v -> finish());





        String title;
        String initDir;
        try
        {
            this.intent = getIntent();
            //This is to assign title if sent in parameters
            if(this.intent.hasExtra("title"))
            {
                title = this.intent.getExtras().getString("title");
                if( title != null)
                    this.titleText.setText(title);
            }
            if(this.intent.hasExtra("location"))
            {
                initDir = this.intent.getExtras().getString("location");
                if( initDir != null)
                {
                    //Testing if the init dir is valid, then assign
                    if((new File(initDir).exists()))
                        currentPath = initDir;
                }
            }

            if(this.intent.hasExtra("pickFiles"))
            {
                this.pickFilesOnly = this.intent.getExtras().getBoolean("pickFiles");
                // Picking files has no use for creating a folder or confirming the current folder,
                // so both toolbar buttons are hidden.
                if(pickFilesOnly)
                {
                    newFolderButton.setVisibility(View.GONE);
                    yesButton.setVisibility(View.GONE);
                }
            }



        }
        catch(Exception e){e.printStackTrace();}




        // Runs last, after the extras have had a chance to change currentPath and pickFilesOnly,
        // since both decide what is listed.
        loadDirectory(currentPath);
    }
    /**
     * In folder mode, returns currentPath under "strImagePath" with RESULT_OK. In pick-files mode
     * a file must be tapped instead, so only a toast is shown. Nothing happens if no launching
     * intent was stored.
     */
    public void confirmSelection()
    {
        if(pickFilesOnly)
            SweetToast.show(this, getString(R.string.please_select_file));
        else
        {
            if(this.intent != null)
            {
                this.intent.putExtra("strImagePath", currentPath);
                setResult(RESULT_OK, this.intent);
                finish();
            }
        }

    }
    /**
     * A new adapter is set on every load, bound to the current files list, so click positions
     * passed to openItem index that same list.
     */
    public void showFileList()
    {
        try
        {
            FolderAdapter adapter = new FolderAdapter(this, this.files);

            ListView listView = findViewById(R.id.fp_listView);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->openItem(position));
        }
        catch(Exception e){e.printStackTrace();}



    }

    /**
     * The new folder is made inside currentPath. File.mkdirs returns false when the folder already
     * exists, which shows the error toast. The reload afterwards makes a newly created folder
     * appear in the list.
     */
    public void createFolder(String fname)
    {
        try
        {
            if(new File(currentPath+File.separator+fname).mkdirs())
                SweetToast.show(this, getString(R.string.directory_created_successfully));
            else
                SweetToast.show(this, getString(R.string.some_error_occured));
            loadDirectory(currentPath);
        }catch (Exception e){e.printStackTrace();SweetToast.show(this, "Error:"+e.toString());}


    }

    /**
     * Both read-write and read-only media count as mounted. That is enough to browse, but on
     * read-only media createFolder's mkdirs fails.
     */
    public boolean isStorageMounted()
    {
        boolean nReturn = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            nReturn = true;

        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {

            // We can only read the media but its not writeable into
            nReturn= true;
        }
        else
        {
            nReturn = false;
        }
        return nReturn;
    }

    /**
     * A tapped file in pick-files mode ends the picker with its full path. Any other row is a
     * folder: its name is appended and loaded, so from "/a/b" tapping "c" shows "/a/b/c".
     */
    public void openItem(int position)
    {

        if(this.pickFilesOnly && !files.get(position).isDirectory())
        {
            String strImagePath = currentPath+ File.separator+files.get(position).getName();
            this.intent.putExtra("strImagePath", strImagePath);
            setResult(RESULT_OK, this.intent);
            finish();
        }
        else
        {
            currentPath = currentPath+ File.separator+files.get(position).getName();
            loadDirectory(currentPath);
        }






    }

}
