/*
 * Shows a list of apps as rows with a name, an icon and a check mark for selected apps. Taps are
 * reported to a listener by row position. The constructor keeps the caller's list as is, so
 * changes to it appear only after the caller notifies the adapter.
 */
package com.midarex.screenrecorder.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.model.Apps;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class AppsListFragmentAdapter extends RecyclerView.Adapter<AppsListFragmentAdapter.SimpleViewHolder> {

    public ArrayList<Apps> apps;

    public OnItemClicked itemClickListener;

    public AppsListFragmentAdapter(ArrayList<Apps> apps) {
        this.apps = apps;
    }

    @NotNull
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SimpleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_application, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NotNull SimpleViewHolder holder, int position) {
        Apps app = apps.get(holder.getAdapterPosition());

        holder.appName.setText(app.getAppName());
        holder.appIcon.setImageDrawable(app.getAppIcon());

        // Visibility is set in both branches because holders are recycled, so a check mark left
        // from an earlier selected app would otherwise stay; INVISIBLE keeps the icon's space, so
        // unchecked rows keep the same layout.
        if (app.isSelectedApp()) {
            holder.appChecked.setVisibility(View.VISIBLE);
        } else {
            holder.appChecked.setVisibility(View.INVISIBLE);
        }

        // The position is read when the row is tapped, not captured at bind time, so it follows
        // later inserts and moves; setItemClickListener must have been called before any tap,
        // since the field is used without a null check.
        holder.appLayout.setOnClickListener(v -> itemClickListener.onItemClick(holder.getAdapterPosition()));

    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void setItemClickListener(@NotNull OnItemClicked itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView appName;
        public AppCompatImageView appIcon, appChecked;
        public LinearLayout appLayout;

        public SimpleViewHolder(@NotNull View v) {
            super(v);
            appName = v.findViewById(R.id.appName);
            appIcon = v.findViewById(R.id.appIcon);
            appChecked = v.findViewById(R.id.appChecked);
            appLayout = v.findViewById(R.id.app);
        }
    }

    public interface OnItemClicked {
        void onItemClick(int position);
    }
}
