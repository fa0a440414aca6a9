/*
 * Shows recorded videos (mediaType 1) or screenshots (any other value) as rows, each bound from a
 * VideoListModel in the shared items list. Row buttons open trimming or image editing, hand the
 * model to the listener for upload, and rename, share or delete one file. A long press starts a
 * support ActionMode whose callback deletes, selects all or shares the selected rows. Selection
 * state is spread over each model's selected flag, selectedCount, inSelectionMode and actionMode,
 * and these must change together. Dialogs and some activity launches cast the context to
 * ActivityMain or AppCompatActivity, so the adapter needs to be built with such an activity.
 */
package com.midarex.screenrecorder.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityCustomImageViewer;
import com.midarex.screenrecorder.activity.ActivityMain;
import com.midarex.screenrecorder.activity.ActivityTrimVideo;
import com.midarex.screenrecorder.alertdialog.CustomDialogDeleteConfirmation;
import com.midarex.screenrecorder.alertdialog.CustomDialogRename;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.imgedit.ActivityImageEdit;
import com.midarex.screenrecorder.model.VideoListModel;
import com.midarex.screenrecorder.videoplayer.PlayerActivity;
import com.midarex.screenrecorder.view.SweetToast;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter used to display the list of recorded videos or images
 */
public class VideoImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * The caller's list is stored as is, so every remove, add or clear here also changes the
     * caller's list.
     */
    public ArrayList<VideoListModel> items;
    public ImageVideoListener listener;
    // 1 = videos, 2 = images
    public int mediaType = 1;
    /**
     * True while the contextual action bar is shown. While it is true, a tap on a card toggles
     * selection instead of opening the file.
     */
    public boolean inSelectionMode = false;
    /**
     * Number of rows currently marked selected; it is shown as the action bar title.
     * setSelectionMode(true) resets it to zero, and select all sets it to the list size.
     */
    public int selectedCount = 0;
    /**
     * Null until the first long press, so the callback and setSelectionMode(false) depend on
     * selection mode having been entered.
     */
    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // The menu supplies the delete, select_all and share ids handled in
            // onActionItemClicked.
            inflater.inflate(R.menu.video_list_action_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Selected models are gathered into a separate list first, because finishing the mode
            // below clears every selected flag through onDestroyActionMode.
            ArrayList<VideoListModel> selectedItems;
            switch (item.getItemId()) {
                case R.id.delete:
                    selectedItems = new ArrayList<>();
                    for (VideoListModel model : items) {
                        if (model.isSelected()) {
                            selectedItems.add(model);
                        }
                    }
                    // With nothing selected no dialog opens, but the mode still ends.
                    if (!selectedItems.isEmpty()) {
                        confirmDelete(selectedItems);
                    }
                    // The mode ends at once, while the confirmation dialog is still open. The
                    // dialog keeps its own list of models, so clearing the flags does not change
                    // what gets deleted.
                    actionMode.finish();
                    return true;
                case R.id.select_all:
                    for (VideoListModel model : items) {
                        model.setSelected(true);
                    }
                    // For example, with 7 rows the title becomes "7" and the count is set to 7, so
                    // later taps that deselect rows count down from there.
                    actionMode.setTitle(items.size() + "");
                    notifyDataSetChanged();
                    selectedCount = items.size();
                    return true;
                case R.id.share:
                    // Selected rows are turned into indexes with indexOf, because shareItems looks
                    // files up by index.
                    ArrayList<Integer> indexList = new ArrayList<>();
                    for (VideoListModel model : items) {
                        if (model.isSelected()) {
                            indexList.add(items.indexOf(model));
                        }
                    }
                    if (!indexList.isEmpty()) {
                        shareItems(indexList);
                    }

                    actionMode.finish();
                    return true;
                default:
                    // Returning true marks any other id as handled, so it goes no further.
                    return true;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears all flags and leaves selection mode, whether the mode ended from a menu
            // action, the back button or setSelectionMode(false). selectedCount is left as it is
            // and is reset the next time the mode starts.
            for(VideoListModel model : items){
                model.setSelected(false);
            }
            inSelectionMode = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Class Constructor
     */
    public VideoImageListAdapter(Context context, ArrayList<VideoListModel> items, int mediaType, ImageVideoListener listener) {
        this.listener = listener;
        this.items = items;
        this.context = context;
        this.mediaType = mediaType;
    }

    @Override
    public int getItemCount() {
        // One row per model, with no header or footer rows.
        return items.size();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast is valid because onCreateViewHolder only creates ItemViewHolder.
        final VideoListModel model = items.get(position);
        final ItemViewHolder recyclerHolder = (ItemViewHolder) holder;
        // Images have no duration, so that text is hidden and the trim button shows an edit icon
        // instead.
        if (mediaType == 2) {
            recyclerHolder.durationText.setVisibility(View.GONE);
            recyclerHolder.trimButton.setImageResource(R.drawable.ic_edit_videoplayer);
        } else {
            recyclerHolder.durationText.setVisibility(View.VISIBLE);
            recyclerHolder.trimButton.setImageResource(R.drawable.ic_trim_item);
        }
        recyclerHolder.fileNameText.setText(model.getFileName());
        // Integer division truncates the size to hundredths of a MiB. For example, 5,767,168 bytes
        // gives 576,716,800 / 1024 / 1024 = 550, then 550 / 100.0 = 5.5, shown as "5.5M".
        String sizeText = Math.round((model.getFileSize() * 100L / 1024L / 1024L)) / ((double) 100) + "M";
        recyclerHolder.fileSizeText.setText(sizeText);
        try{
            // Shows an age such as "5 minutes ago", counted to the second. If this throws, the
            // text is not set, so a reused row keeps the text it had before.
            recyclerHolder.createdText.setText(DateUtils.getRelativeTimeSpanString(model.getCreated(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString());
        } catch (Exception e){
            e.printStackTrace();
        }
        recyclerHolder.resolutionText.setText(model.getResolution());
        long duration = model.getDuration();

        // Under an hour only minutes and seconds are shown. For example, 125,000 ms gives 2
        // minutes and 125 - 120 = 5 seconds, so "02:05". At 3,725,000 ms the hour is 1, the
        // minutes are 62 - 60 = 2 and the seconds are 3725 - 3720 = 5, so "01:02:05".
        if (TimeUnit.MILLISECONDS.toHours(duration) == 0) {
            recyclerHolder.durationText.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
        } else {
            recyclerHolder.durationText.setText(String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
        }
        // Resource 0 clears the image, so a reused row does not keep the previous item's bitmap.
        if (items.get(position).getThumbnail() == null) {
            recyclerHolder.thumbnail.setImageResource(0);
        } else {
            recyclerHolder.thumbnail.setImageBitmap(model.getThumbnail());
        }
        if (model.isSelected()) {
            // The tint is only applied when a context is available. A selected row gets a
            // multiSelectColor foreground and any other row gets a transparent one, so reused rows
            // lose an old highlight.
            if (context != null) {
                recyclerHolder.selectableFrame.setForeground(new ColorDrawable(ContextCompat.getColor(context, R.color.multiSelectColor)));
            }
        } else {
            if (context != null) {
                recyclerHolder.selectableFrame.setForeground(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
            }
        }

        // Videos go to trimming with the path and duration passed as strings. The result returns
        // to the activity with request code 1004, which needs the context to be an
        // AppCompatActivity. Images open the editor with no result expected.
        recyclerHolder.trimButton.setOnClickListener(view -> {
            if (mediaType == 1) {
                Intent intent = new Intent(context, ActivityTrimVideo.class);
                intent.putExtra("TrimVideoPath", String.valueOf(model.getFile()));
                intent.putExtra("VideoDuration", String.valueOf(model.getDuration()));
                ((AppCompatActivity) context).startActivityForResult(intent, 1004);
            } else {
                Intent intent = new Intent(context, ActivityImageEdit.class);
                intent.putExtra("image", String.valueOf(model.getFile()));

                context.startActivity(intent);
            }
        });

        // The listener only receives the model when the network check passes; otherwise a toast is
        // shown and nothing else happens.
        recyclerHolder.uploadButton.setOnClickListener(view -> {
            if (Helper.isNetworkAvailable(context)) {
                if (listener != null) {
                    listener.onVideoClicked(model);
                }
            } else {
                Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        });

        // Rename, share and delete read getAdapterPosition when clicked.
        recyclerHolder.editButton.setOnClickListener(view -> renameItem(model, recyclerHolder.getAdapterPosition()));

        // The position is read when clicked rather than taken from bind time, so it follows rows
        // that have moved since.
        recyclerHolder.shareButton.setOnClickListener(view -> shareItem(recyclerHolder.getAdapterPosition()));

        // The delete dialog dismisses itself only after the async delete finishes, so the row
        // removal and the dismiss happen together.
        recyclerHolder.deleteButton.setOnClickListener(view -> confirmDeleteAt(holder.getAdapterPosition()));

        // These listeners capture the model and bind-time position of this bind; rebinding the row
        // replaces them.
        recyclerHolder.videoCard.setOnClickListener(v -> {
            if (inSelectionMode) {
                // The count is adjusted before the flag flips, so it matches the flag's new state.
                if (model.isSelected()) {
                    selectedCount--;
                } else {
                    selectedCount++;
                }
                model.setSelected(!model.isSelected());
                // Every row is redrawn so that the foreground tint follows the new flag.
                notifyDataSetChanged();
                actionMode.setTitle(selectedCount + "");

                // Deselecting the last row finishes the mode, and onDestroyActionMode then clears
                // the flags.
                if (selectedCount == 0) {
                    setSelectionMode(false);
                }
            } else {
                // Players and viewers only start when the context is ActivityMain, with request
                // code 200 for video and 105 for images; with any other context the tap does
                // nothing.
                if (mediaType == 1) {
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("VideoPath", model.getPath());
                    intent.putExtra("duration", model.getDuration());
                    if(context instanceof ActivityMain) {
                        ((ActivityMain) context).startActivityForResult(intent, 200);
                    }

                } else {
                    ArrayList<String> imgPathsList = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        imgPathsList.add(items.get(i).getPath());
                    }

                    Intent intent = new Intent(context, ActivityCustomImageViewer.class);
                    intent.putExtra("ImgPath", model.getPath());
                    intent.putExtra("sharePath", model.getPath());
                    intent.putExtra("isFromServer", true);
                    // position is the bind-time index, which stays stale if rows were removed
                    // above this one without a rebind.
                    intent.putExtra("currentPosition", position);
                    if(context instanceof ActivityMain) {
                        ((ActivityMain) context).startActivityForResult(intent, 105);
                    }
                }
            }
        });

        // Entering selection mode resets the count, so this first selected row makes it 1.
        // Returning true consumes the long press, so no click follows it.
        recyclerHolder.videoCard.setOnLongClickListener(v -> {
            if (!inSelectionMode) {
                setSelectionMode(true);
                model.setSelected(true);
                selectedCount++;
                actionMode.setTitle(selectedCount + "");
                notifyDataSetChanged();
            }
            // In selection mode the long press is still consumed but changes nothing.
            return true;
        });
    }



    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type. The row is inflated without attaching, because RecyclerView
        // attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_video, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Starting needs an AppCompatActivity context. Stopping needs actionMode to be non-null, and
     * finish() runs onDestroyActionMode, which clears the selection.
     */
    public final void setSelectionMode(boolean inSelectionMode) {
        if (inSelectionMode) {
            this.inSelectionMode = true;
            selectedCount = 0;
            actionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
        } else {
            this.inSelectionMode = false;
            actionMode.finish();
        }
    }

    /**
     * Separate video item to be shared
     *
     * @param position selected position
     */
    public final void shareItem(int position) {
        // The authority is the package name plus ".provider", so a FileProvider with that
        // authority must cover the file's directory, or getUriForFile throws
        // IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", items.get(position).getFile());
        if (mediaType == 1) {
            // The read-grant flag lets the chosen app open the content URI without storage
            // permission.
            Intent shareIntent = new Intent()
                    .setAction(Intent.ACTION_SEND)
                    .setType("video/*")
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, fileUri);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_recorded_video)));
        } else {
            Intent shareIntent = new Intent()
                    .setAction(Intent.ACTION_SEND)
                    .setType("image/*")
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, fileUri);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_screenshot)));
        }
    }

    /**
     * Separate video items to be shared
     *
     * @param selectedItems selected position list
     */
    public final void shareItems(ArrayList<Integer> selectedItems) {
        // Each index is turned into a content URI through the same provider authority as
        // shareItem.
        ArrayList<Uri> uriList = new ArrayList<>();
        for (int index : selectedItems) {
            uriList.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", items.get(index).getFile()));
        }
        // ACTION_SEND_MULTIPLE carries the URIs as a parcelable list under EXTRA_STREAM, and one
        // MIME type covers them all.
        Intent shareIntent = new Intent()
                .setAction(Intent.ACTION_SEND_MULTIPLE)
                .setType(mediaType == 1 ? "video/*" : "image/*")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(mediaType == 1 ? R.string.share_recorded_video : R.string.share_screenshot)));
    }


    /**
     * Function displays confirmation dialog for deleting selected items
     *
     * @param selectedItems list of selected items
     */
    public final void confirmDelete(final ArrayList<VideoListModel> selectedItems) {
        // Message type 1512 is passed for videos and 1511 for images. The count only goes into the
        // message text.
        int count = selectedItems.size();
        int messageType;
        String message;
        String title;
        if (mediaType == 1) {
            messageType = 1512;
            message = "Are you sure you want to delete " + count + " videos?";
            title = "Delete videos?";
        } else {
            messageType = 1511;
            message = "Are you sure you want to delete " + count + " images?";
            title = "Delete images?";
        }
        // Declining just closes the dialog. Confirming closes it and deletes the given models. The
        // dialog is shown on ActivityMain's fragment manager, so the context must be that
        // activity.
        CustomDialogDeleteConfirmation confirmDialog = CustomDialogDeleteConfirmation.newInstance(messageType, message, title);
        confirmDialog.setResultListener((dialog, isYesSelected) -> {
            if (!isYesSelected) {
                dialog.dismiss();
            } else {
                dialog.dismiss();
                deleteFiles(selectedItems);
            }
        });
        confirmDialog.show(((ActivityMain) context).getSupportFragmentManager(), "video_delete_confirmation");
    }

    /**
     * Delete the given selected items
     *
     * @param selectedItems list of items
     */
    public final void deleteFiles(ArrayList<VideoListModel> selectedItems) {
        // A model is only removed from the list when its file delete returns true, so rows whose
        // file could not be deleted stay. The final full refresh redraws what remains.
        for (VideoListModel item : selectedItems) {
            if (item.getFile().delete()) {
                notifyItemRemoved(items.indexOf(item));
                items.remove(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Function to display the confirmation dialog for delete
     *
     * @param deletePosition index of the item to be deleted from list
     */
    public final void confirmDeleteAt(final int deletePosition) {
        int messageType;
        if (mediaType == 1) {
            messageType = 1512;
        } else {
            messageType = 1511;
        }
        // The message and title are left empty here, unlike confirmDelete.
        CustomDialogDeleteConfirmation confirmDialog = CustomDialogDeleteConfirmation.newInstance(messageType, "", "");
        confirmDialog.setResultListener((dialog, isYesSelected) -> {
            if (!isYesSelected) {
                dialog.dismiss();
            } else {
                // Videos and images are removed from different MediaStore tables, so the branch
                // chooses the matching delete.
                if (mediaType == 1) {

                    deleteMediaAsync(deletePosition, dialog);

                } else {

                    deleteItemAsync(deletePosition, dialog);
                }
            }
        });
        confirmDialog.show(((ActivityMain) context).getSupportFragmentManager(), "video_delete_confirmation");
    }

    /**
     * The range is checked first, and nothing happens at all unless the context is ActivityMain.
     * With no scheduler set, the whole chain runs on the calling thread inside subscribe.
     */
    public final void deleteMediaAsync(int position, final DialogFragment dialog) {
        if (items.size() > 0 && position < items.size() && position >= 0) {
            if(context instanceof ActivityMain) {
                Single.just(position)
                    .flatMap(integer -> Single.<Integer>create(emitter -> {
                        // The MediaStore row whose DATA column equals the file path is deleted
                        // before the file itself. The position is then emitted to onSuccess.
                        File file = new File(items.get(position).getFile().getPath());

                        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.VideoColumns.DATA + "=?", new String[]{items.get(position).getFile().getPath()});

                        file.delete();
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(integer);
                        }
                    })).subscribe(new DisposableSingleObserver<Integer>() {
                        @Override
                        public void onSuccess(Integer i) {
                            // The range is checked again before removing, so an index past the end
                            // does nothing but close the dialog.
                            if (items.size() > 0 && i < items.size() && i >= 0) {
                                items.remove((int) i);
                                notifyItemRemoved(i);
                            }
                            dialog.dismiss();

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On error the row stays and the dialog still closes.
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    });
                }
        }
    }

    /**
     * BackgroundTask to delete the images
     */
    @SuppressLint("CheckResult")
    public final void deleteItemAsync(final int position, final DialogFragment dialog) {
        // The model is read by position before the range check, and the background work uses this
        // captured model's path.
        final VideoListModel model = items.get(position);
        if (items.size() > 0 && position < items.size() && position >= 0) {
            Single.create((SingleOnSubscribe<Boolean>) emitter -> {
                File file = new File(model.getPath());

                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.ImageColumns.DATA + "=?", new String[]{model.getPath()});

                // The emitted value is the result of File.delete().
                emitter.onSuccess(file.delete());

            }).subscribe(new DisposableSingleObserver<Boolean>() {
                @Override
                public void onSuccess(Boolean isSuccess) {
                    // The row is removed whenever the position is in range, whatever File.delete()
                    // returned.
                    if (items.size() > 0 && position < items.size() && position >= 0) {
                        items.remove(position);
                        notifyItemRemoved(position);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Function to display the rename dialog and rename the item
     *
     * @param model            selected item
     * @param listPosition index of selected item
     */
    public final void renameItem(final VideoListModel model, final int listPosition) {
        // The dialog opens filled with the current file name.
        CustomDialogRename dialogRename = CustomDialogRename.newInstance(model.getFileName());
        dialogRename.setResultListener((dialog, isRenamed, text) -> {
            if (!isRenamed) {
                dialog.dismiss();
            } else {
                // An empty name shows a toast and leaves the dialog open. A model with an empty
                // path also leaves it open, and nothing happens.
                if (text.length() == 0) {
                    SweetToast.show(context, context.getString(R.string.valid_name));
                } else {
                    if (!TextUtils.isEmpty(model.getPath())) {
                        File videoFile = new File(model.getPath());

                        StringBuilder builder = new StringBuilder();
                        // The typed text goes through Helper.removeExtension and the old extension
                        // is appended, taken from the last dot on. For example, renaming
                        // "rec_01.mp4" keeps ".mp4". A name with no dot gets nothing appended.
                        builder.append(Helper.removeExtension(text));
                        if (model.getFileName().contains(".")) {
                            builder.append(model.getFileName().substring(model.getFileName().lastIndexOf(".")));
                        }

                        // The new file goes in the same folder as the old one.
                        File newFile = new File(videoFile.getParent(), builder.toString());

                        // An existing target leaves the file and model unchanged and closes the
                        // dialog with a message.
                        if (newFile.exists()) {
                            dialog.dismiss();
                            SweetToast.show(context, context.getString(R.string.video_exists));
                        } else {
                            // renameTo only runs when the old file still exists; its return value
                            // is not checked.
                            if (videoFile.exists()) {
                                videoFile.renameTo(newFile);
                            }

                            // The model takes the new path, name and length, and the row updates
                            // only if the clicked position is still in range.
                            model.setPath(newFile.getAbsolutePath());
                            model.setFile(newFile);
                            model.setFileName(newFile.getName());
                            model.setFileSize(newFile.length());
                            if (listPosition < items.size()) {
                                items.set(listPosition, model);
                                notifyItemChanged(listPosition);
                            }

                            dialog.dismiss();
                            SweetToast.show(context, context.getString(R.string.filename_changed_successfully));

                        }

                    }
                }
            }
        });
        // show() with a transaction commits that transaction; it needs an ActivityMain context.
        dialogRename.show(((ActivityMain) context).getSupportFragmentManager().beginTransaction(), "video_rename_confirmation");
    }

    /**
     * Function to clear list
     */
    public void clearItems() {
        // Clears the shared list and redraws every row.
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Function to add item to list
     */
    public void addItem(VideoListModel model) {
        // The new row is appended, so only the last position is reported as inserted.
        items.add(model);
        notifyItemInserted(items.size() - 1);

    }

    /**
     * Holds the views of a list_item_video row
     */
    private final class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView fileNameText;
        public TextView fileSizeText;
        public TextView createdText;
        public TextView resolutionText;
        public TextView durationText;
        public LinearLayout videoCard;
        public LinearLayout titleLayout;
        public ImageView shareButton;
        public ImageView deleteButton;
        public ImageView editButton;
        public FrameLayout selectableFrame;
        public ImageView thumbnail;
        public ImageView trimButton;
        public ImageView uploadButton;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            fileNameText = itemView.findViewById(R.id.txt_file_name);
            fileSizeText = itemView.findViewById(R.id.txt_filesize);
            durationText = itemView.findViewById(R.id.txt_duration);
            resolutionText = itemView.findViewById(R.id.txt_resolution);
            createdText = itemView.findViewById(R.id.txt_created);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            // CENTER_CROP fills the thumbnail area and crops whatever overflows.
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            videoCard = itemView.findViewById(R.id.videoCard);
            titleLayout = itemView.findViewById(R.id.linear_title);
            selectableFrame = itemView.findViewById(R.id.selectableFrame);
            shareButton = itemView.findViewById(R.id.img_share);
            deleteButton = itemView.findViewById(R.id.img_delete);
            editButton = itemView.findViewById(R.id.img_edit);
            trimButton = itemView.findViewById(R.id.img_editortrim);
            uploadButton = itemView.findViewById(R.id.img_upload);
            // The title layout and edit button are passed to Helper.setupTouchDelegate after both
            // views have been found.
            Helper.setupTouchDelegate(titleLayout, editButton);
        }
    }

    /**
     * onVideoClicked is only called from the upload button, after the network check passes.
     */
    public interface ImageVideoListener {
        void onVideoClicked(VideoListModel video);
    }
}
