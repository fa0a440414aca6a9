/*
 * Immutable holder of three strings fixed at construction. As a Parcelable it can travel in an
 * Intent or Bundle, written by writeToParcel and rebuilt by CREATOR.
 */
package com.midarex.screenrecorder.model.LiveYoutubeModel;

import android.os.Parcel;
import android.os.Parcelable;

/** A YouTube broadcast made for a stream: its id, the ingest stream name and its live chat id. */
public class LiveYoutubeFinalModel implements Parcelable {
    private final String broadcastID;
    private final String streamCDNTitle;
    private final String chatId;

    public LiveYoutubeFinalModel(String broadcastID, String streamCDNTitle, String chatId) {
        this.broadcastID = broadcastID;
        this.streamCDNTitle = streamCDNTitle;
        this.chatId = chatId;
    }

    public String getBroadcastID() {
        return broadcastID;
    }

    public String getStreamCDNTitle() {
        return streamCDNTitle;
    }

    public String getChatId() {
        return chatId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: createFromParcel reads the strings back in exactly this sequence, so
        // adding or reordering a field means changing both places.
        dest.writeString(broadcastID);
        dest.writeString(streamCDNTitle);
        dest.writeString(chatId);
    }

    public static final Creator<LiveYoutubeFinalModel> CREATOR = new Creator<LiveYoutubeFinalModel>() {
        @Override
        public LiveYoutubeFinalModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in broadcastID,
            // streamCDNTitle and chatId in the order they were written.
            return new LiveYoutubeFinalModel(in.readString(), in.readString(), in.readString());
        }

        @Override
        public LiveYoutubeFinalModel[] newArray(int size) {
            return new LiveYoutubeFinalModel[size];
        }
    };
}
