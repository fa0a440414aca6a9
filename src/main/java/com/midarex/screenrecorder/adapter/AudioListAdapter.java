package com.midarex.screenrecorder.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.callback.OnListItemClickListener;
import com.midarex.screenrecorder.model.AudioFileModel;
import com.midarex.screenrecorder.util.FilesAccessHelper;
import com.midarex.screenrecorder.view.PlayerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio recordings: a tap on a row plays it, the row being played shows it, and a row's
 * delete button deletes its file.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioHolder> {
    private final Context context;
    private final OnListItemClickListener listener;
    private final List<AudioFileModel> items = new ArrayList<>();
    private OnItemDeleteCallback deleteCallback;
    private int playingIndex = -1;

    public interface OnItemDeleteCallback {
        void onItemDeleted(int position);
    }

    public AudioListAdapter(Context context, OnListItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setOnItemDeleteCallback(OnItemDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public List<AudioFileModel> getItems() {
        return items;
    }

    public void addItem(AudioFileModel item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        items.clear();
        playingIndex = -1;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** Marks the row at index as playing or not; -1 is no row. */
    public void setPlaying(int index, boolean playing) {
        playingIndex = playing ? index : -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public AudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AudioHolder(LayoutInflater.from(context).inflate(R.layout.list_item_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AudioHolder holder, int position) {
        AudioFileModel item = items.get(position);
        holder.name.setText(item.getFileName());
        holder.details.setText(Formatter.formatShortFileSize(context, item.getFileSize())
                + "  " + PlayerUtils.getInstance().formatTime(item.getFileDuration()));
        holder.icon.setImageResource(position == playingIndex ? R.drawable.ic_pause_audio : R.drawable.ic_play_audio);
        holder.itemView.setOnClickListener(v -> listener.onPlayItem(holder.getAdapterPosition()));
        holder.delete.setOnClickListener(v -> delete(holder.getAdapterPosition()));
    }

    private void delete(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        AudioFileModel item = items.remove(position);
        new File(item.getFilePath()).delete();
        FilesAccessHelper.getInstance().scanFile(context, item.getFilePath());
        notifyItemRemoved(position);
        if (deleteCallback != null) {
            deleteCallback.onItemDeleted(position);
        }
    }

    static class AudioHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView details;
        final ImageView delete;

        AudioHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.item_audio_mimetype_icon);
            name = view.findViewById(R.id.item_audio_name);
            details = view.findViewById(R.id.item_audio_size);
            delete = view.findViewById(R.id.img_delete);
        }
    }
}
