/*
 * Previews one saved screenshot. Its path comes from PreferenceHelper's temp image in
 * onActivityCreated, and Glide draws it next to the name and size text produced by the base
 * preview class. onViewCreated only binds views and sends their clicks to onClick, which can close
 * the screen, delete after confirmation, open ActivityImageEdit, share through a FileProvider URI,
 * or open the rename dialog. Each of these uses imagePath, so they rely on onActivityCreated
 * having already run. Rename and delete change the file on disk and report back through the host
 * activity's result, and onActivityResult passes editor results on the same way.
 */
package com.midarex.screenrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityCustomImageViewer;
import com.midarex.screenrecorder.alertdialog.CustomDialogDeleteConfirmation;
import com.midarex.screenrecorder.alertdialog.CustomDialogRename;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.imgedit.ActivityImageEdit;
import com.midarex.screenrecorder.util.FilesAccessHelper;
import com.midarex.screenrecorder.view.SweetToast;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class FragmentImagePreview extends FragmentBasePreviewScreen implements View.OnClickListener {
    public ImageView imagePreview;
    public ImageView closeButton;
    public AppCompatTextView nameText;
    public AppCompatTextView sizeText;
    public LinearLayout editLayout;
    public LinearLayout shareLayout;
    public LinearLayout deleteLayout;
    public TextView renameText;

    public Intent launchIntent;
    /**
     * Stays null until onActivityCreated, and a successful rename replaces it so later share, edit
     * and delete act on the new file.
     */
    public String imagePath = null;

    public String[] shareTargetPackages = new String[]{"com.whatsapp", "com.viber.voip", " ", "com.google.android.apps.fireball", "com.tencent.mm", "com.bsb.hike", "com.snapchat.android", "com.instagram.android", "com.google.android.gm", "com.facebook.katana", "com.google.android.apps.docs"};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.launchIntent = getActivity().getIntent();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imagePreview = view.findViewById(R.id.id_preview_screen_image_preview);
        nameText = view.findViewById(R.id.id_preview_screen_image_name);
        sizeText = view.findViewById(R.id.id_preview_screen_image_size);
        closeButton = view.findViewById(R.id.img_close_previewscreen);
        editLayout = view.findViewById(R.id.linear_edit);
        deleteLayout = view.findViewById(R.id.linear_delete);
        shareLayout = view.findViewById(R.id.linear_share);
        renameText = view.findViewById(R.id.txt_rename);

        renameText.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @SuppressLint({"WrongConstant"})
    @Override
    public void onClick(View view) {
        // Guards against clicks that arrive after detach, when getActivity would return null.
        if (isAdded()) {
            switch (view.getId()) {
                case R.id.img_close_previewscreen:
                    getActivity().finish();
                    break;
                case R.id.linear_delete:
                    // The listener gets the user's choice: false only dismisses, and true leaves
                    // dismissing to deleteImage.
                    CustomDialogDeleteConfirmation confirmation = CustomDialogDeleteConfirmation.newInstance(1511, "", "");
                    confirmation.setResultListener((fragment, result) -> {

                        if (!result)
                            fragment.dismiss();
                        else
                            deleteImage(imagePath, fragment);
                    });
                    confirmation.show(getActivity().getSupportFragmentManager(), "video_delete_confirmation");
                    break;
                case R.id.linear_edit:
                    Intent intent = new Intent(getActivity(), ActivityImageEdit.class);
                    intent.putExtra("image", imagePath);
                    // The editor's result comes back to onActivityResult under 3441.
                    startActivityForResult(intent, 3441);
                    break;

                case R.id.linear_share:
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_image));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
                    // Lets the receiving app read the content URI without storage permission of
                    // its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                    // with this authority is declared and its paths cover the image's location.
                    String authority = getActivity().getPackageName() + ".provider";

                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), authority, new File(imagePath)));
                    getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.share_image)));

                    break;

                case R.id.txt_rename:
                    showRenameDialog();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 3441) {
            // Passes the editor's returned intent on unchanged as this activity's result.
            getActivity().setResult(Activity.RESULT_OK, data);
        } else if (requestCode == 3442) {
            // For 3442 the OK result is set only while the activity is still running, and the
            // activity then closes either way.
            if (!getActivity().isFinishing())
                getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imagePath = PreferenceHelper.getInstance().getTempImage();
        // With a null or empty path nothing is loaded, and neither the name nor the image gets a
        // click listener.
        if (!TextUtils.isEmpty(imagePath)) {
            nameText.setOnClickListener(this);

            Glide.with(this).load(imagePath).into(imagePreview);

            nameText.setText(getFileName(imagePath));
            sizeText.setText(getFileSizeText(imagePath));

            // Tapping the image opens the full viewer with the same path and closes this preview.
            imagePreview.setOnClickListener(v -> {
                Intent viewerIntent = new Intent(getActivity(), ActivityCustomImageViewer.class);
                viewerIntent.putExtra("ImgPath", imagePath);
                startActivity(viewerIntent);
                getActivity().finish();
            });
        }
    }

    /**
     * Offers the name without its extension and renames the file in the same folder, keeping the
     * old extension. For example, "clip.jpg" is shown as "clip", and entering "shot" yields
     * "shot.jpg".
     */
    public final void showRenameDialog() {
        final File currentFile = new File(imagePath);

        String currentFileName = currentFile.getName().substring(0, currentFile.getName().lastIndexOf("."));
        CustomDialogRename customDialogRename = CustomDialogRename.newInstance(currentFileName);

        customDialogRename.setResultListener((fragment, result, newFileName) -> {
            if (!result)
                fragment.dismiss();
            else {
                // An empty name shows a toast and keeps the dialog open for another try.
                if (newFileName.length() == 0) {
                    SweetToast.show(getActivity(), getActivity().getString(R.string.valid_name));
                    return;
                }
                File oldFile = new File(imagePath);

                // An unchanged name just closes the dialog without touching the file.
                if (TextUtils.equals(currentFileName, newFileName)) {
                    fragment.dismiss();
                } else {
                    String dirPath = oldFile.getParent();
                    String extension = oldFile.getName().substring(oldFile.getName().lastIndexOf("."));
                    File newFile = new File(dirPath, newFileName + extension);


                    // An existing file with the target name is never overwritten; the dialog
                    // closes with a toast instead.
                    if (newFile.exists()) {
                        fragment.dismiss();
                        SweetToast.show(getActivity(), getActivity().getString(R.string.video_exists));
                    } else {
                        if (oldFile.exists()) {
                            // Only on a successful rename are the label, imagePath and the
                            // activity result updated; if renameTo returns false the dialog stays
                            // open with no message.
                            if (oldFile.renameTo(newFile)) {
                                nameText.setText(newFile.getName());
                                imagePath = newFile.getPath();

                                getActivity().setResult(Activity.RESULT_OK);
                                fragment.dismiss();
                                SweetToast.show(getActivity(), getString(R.string.filename_changed_successfully));
                            }
                        }
                    }
                }
            }
        });
        customDialogRename.show(getActivity().getSupportFragmentManager().beginTransaction(), "video_rename_confirmation");
    }

    /**
     * No scheduler is set, so the delete and the onSuccess handling run synchronously on the
     * calling thread during subscribe.
     */
    public final void deleteImage(String path, DialogFragment fragment) {
        Single.create((SingleOnSubscribe<Boolean>) emitter -> emitter.onSuccess(new File(path).delete())).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Boolean isDeleted) {
                if (isDeleted) {
                    // Removes the media store row whose _data column holds this path, so galleries
                    // stop listing the deleted image.
                    getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
                    FilesAccessHelper.getInstance().onFileDeleted(getActivity(), new File(path).getAbsolutePath());

                    SweetToast.show(getActivity(), getString(R.string.file_deleted_successfully));
                    fragment.dismiss();
                    // The preview closes once its file is gone.
                    getActivity().finish();
                } else {
                    SweetToast.show(getActivity(), getString(R.string.error_while_deleting_file));

                    fragment.dismiss();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged, and the confirmation dialog is left open.
                e.printStackTrace();
            }
        });
    }
}
