/*
 * Binds chat messages into rows whose layout holds two bubbles, one for the user's own messages
 * and one for everyone else's. For each message the bind step fills only the bubble chosen by isMy
 * and hides the other. The adapter keeps the caller's list, so new messages appear only after the
 * caller notifies it.
 */
package com.midarex.screenrecorder.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.model.LiveMessage;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.SimpleViewHolder> {

    public ArrayList<LiveMessage> messages;

    public ChatListAdapter(ArrayList<LiveMessage> models) {
        this.messages = models;
    }

    @NotNull
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SimpleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_itemchat,
                viewGroup, false));

    }

    @Override
    public void onBindViewHolder(ChatListAdapter.SimpleViewHolder holder, int position) {
        LiveMessage message = messages.get(holder.getAdapterPosition());
        // Own messages use the right-hand bubble and its sender text views, others use the left;
        // for example, a message with isMy true fills senderMessageView and senderUsernameView and
        // hides leftMsgLayout.
        if (message.isMy()) {
            holder.senderMessageView.setText(message.getBody());
            holder.senderUsernameView.setText(message.getAuthor());
            // Both layouts are set on every bind because a recycled holder may still show the
            // other bubble; GONE removes the hidden bubble from layout, so it takes no space.
            holder.rightMsgLayout.setVisibility(View.VISIBLE);
            holder.leftMsgLayout.setVisibility(View.GONE);
        } else {
            holder.messageView.setText(message.getBody());
            holder.usernameView.setText(message.getAuthor());
            holder.rightMsgLayout.setVisibility(View.GONE);
            holder.leftMsgLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView usernameView, messageView, senderUsernameView, senderMessageView;
        public LinearLayout leftMsgLayout, rightMsgLayout;

        /**
         * All six views are looked up once per holder, so each bind only sets text and visibility.
         */
        public SimpleViewHolder(View itemView) {
            super(itemView);
            usernameView = itemView.findViewById(R.id.txt_item_username);
            messageView = itemView.findViewById(R.id.txt_item_message);
            senderUsernameView = itemView.findViewById(R.id.txt_item_username_sender);
            senderMessageView = itemView.findViewById(R.id.txt_item_message_sender);
            rightMsgLayout = itemView.findViewById(R.id.chat_right_msg_layout);
            leftMsgLayout = itemView.findViewById(R.id.chat_left_msg_layout);

        }


    }
}
