/*
 * Lets a FragmentActivity pick images or videos from the system chooser and receive them as an
 * RxJava Observable of MediaModel. Each subscription to onResult adds a new headless
 * PickerFragment; its onCreate sends ACTION_GET_CONTENT, and its onActivityResult turns each
 * returned Uri into a readable file path. Found files are emitted and unreadable ones reported to
 * the listener, then the fragment removes itself and the Observable completes. The fragment
 * carries the picker settings and the emitter in plain fields, so it answers only within the
 * process that subscribed.
 */
package com.quabevex.turtlebody.mediapicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.midarex.screenrecorder.helper.Helper;
import com.quabevex.turtlebody.mediapicker.core.MediaPickerConfig;
import com.quabevex.turtlebody.mediapicker.model.MediaModel;
import com.quabevex.turtlebody.mediapicker.util.UtilMime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

/**
 * Opens the system picker for images (501) or videos (502) and emits each chosen item as a file;
 * the Observable completes after the pick, or after a cancel.
 */
public final class MediaPicker {
    public static final int IMAGE = 501;
    public static final int VIDEO = 502;
    /**
     * Static holder through which callers reach with(); each call builds a new, independent
     * MediaPickerImpl.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public MediaPickerImpl with(FragmentActivity activity, int fileType) {
            return new MediaPickerImpl(activity, fileType);
        }
    }

    public static final class MediaPickerImpl {
        public interface OnMediaListener {
            /** A picked item has no readable file behind it. */
            void onMissingFileWarning();

            void onCanceled();
        }

        private final FragmentActivity activity;
        private final int fileType;
        /**
         * Defaults to a single pick unless setConfig replaces it.
         */
        private MediaPickerConfig config = new MediaPickerConfig();
        /**
         * Optional; when null, cancels and unreadable picks pass without any callback.
         */
        private OnMediaListener listener;

        MediaPickerImpl(FragmentActivity activity, int fileType) {
            this.activity = activity;
            this.fileType = fileType;
        }

        public MediaPickerImpl setConfig(MediaPickerConfig config) {
            this.config = config;
            return this;
        }

        public MediaPickerImpl setFileMissingListener(OnMediaListener listener) {
            this.listener = listener;
            return this;
        }

        public Observable<MediaModel> onResult() {
            // Nothing happens until subscription, and every subscribe opens the chooser again.
            return Observable.create(emitter -> {
                PickerFragment fragment = new PickerFragment();
                fragment.picker = this;
                fragment.emitter = emitter;
                // commitNow runs the transaction before subscribe returns, so the fragment's
                // onCreate (and therefore the chooser) starts at once while the activity is
                // created.
                activity.getSupportFragmentManager().beginTransaction().add(fragment, PickerFragment.TAG).commitNow();
            });
        }
    }

    /** Headless fragment that starts the system picker and receives its answer. */
    public static class PickerFragment extends Fragment {
        static final String TAG = "MediaPicker";
        private static final int REQUEST = 7101;
        MediaPickerImpl picker;
        ObservableEmitter<MediaModel> emitter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // picker is null only when the fragment was rebuilt from saved state rather than added
            // by onResult.
            if (picker == null) {
                // Recreated by the system without a subscriber: nothing to answer.
                requireFragmentManager().beginTransaction().remove(this).commit();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(picker.fileType == IMAGE ? UtilMime.FileType.IMAGE : UtilMime.FileType.VIDEO)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, picker.config.allowMultiSelection);
            startActivityForResult(intent, REQUEST);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Results for other request codes, and any result reaching a rebuilt fragment, are
            // ignored.
            if (requestCode != REQUEST || picker == null) return;
            List<Uri> uris = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK && data != null) {
                // ClipData is checked first, because a multiple pick carries its items there and
                // may leave getData empty.
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            // A cancel, a failed result or an empty pick all count as canceled; the code still
            // goes on to remove the fragment and complete the stream.
            if (uris.isEmpty()) {
                if (picker.listener != null) picker.listener.onCanceled();
            }
            // Emission follows the chooser's order. For example, three Uris with the second
            // unreadable give two onNext calls and one warning.
            for (Uri uri : uris) {
                MediaModel model = resolve(uri);
                if (model != null) {
                    emitter.onNext(model);
                } else if (picker.listener != null) {
                    picker.listener.onMissingFileWarning();
                }
            }
            // The fragment removes itself before completion so that a later subscription adds a
            // fresh one under the same tag.
            requireFragmentManager().beginTransaction().remove(this).commit();
            emitter.onComplete();
        }

        /** The item's file, or null when the Uri leads to no readable file. */
        private MediaModel resolve(Uri uri) {
            String path = null;
            // A file Uri already carries the path, so the provider is asked only for other
            // schemes.
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else {
                String[] projection = {MediaStore.MediaColumns.DATA};
                // Only the DATA column is asked for. Any runtime failure of the query, like a
                // missing row, leaves path null, so the Uri counts as missing rather than breaking
                // the stream.
                try (Cursor cursor = requireContext().getContentResolver().query(uri, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0);
                } catch (RuntimeException e) {
                    path = null;
                }
            }
            // The path is accepted only if the file can be read; otherwise the caller's
            // missing-file warning fires.
            if (path == null || !new File(path).canRead()) return null;
            File file = new File(path);
            // The duration is measured only for the VIDEO type; images get "0", which matches what
            // MediaModel documents.
            String duration = picker.fileType == VIDEO
                    ? String.valueOf(Helper.getVideoDuration(requireContext(), Uri.fromFile(file))) : "0";
            return new MediaModel(file.getAbsolutePath(), file.getName(), duration);
        }
    }
}
