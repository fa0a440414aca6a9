/*
 * Groups wildcard MIME patterns for video, audio and image under two nested singletons. MimeType
 * exposes each pattern as a one-element String array, and FileType exposes it as a single String.
 * Every getter returns the static field itself, so all callers of a MimeType getter share one
 * array object.
 */
package com.quabevex.turtlebody.mediapicker.util;

import org.jetbrains.annotations.NotNull;

public final class UtilMime {

    public static final class MimeType {
        public static final MimeType INSTANCE = new MimeType();

        @NotNull
        public static final String[] VIDEO = new String[]{"video/*"};

        @NotNull
        public static final String[] AUDIO = new String[]{"audio/*"};

        @NotNull
        public static final String[] IMAGE = new String[]{"image/*"};

        private MimeType() {
        }

        @NotNull
        public final String[] getAUDIO() {
            return AUDIO;
        }

        @NotNull
        public final String[] getIMAGE() {
            return IMAGE;
        }

        @NotNull
        public final String[] getVIDEO() {
            return VIDEO;
        }
    }

    public static final class FileType {
        public static final FileType INSTANCE = new FileType();

        @NotNull
        public static String VIDEO = "video/*";

        @NotNull
        public static String AUDIO = "audio/*";

        @NotNull
        public static String IMAGE = "image/*";

        private FileType() {
        }

        @NotNull
        public final String getAUDIO() {
            return AUDIO;
        }

        @NotNull
        public final String getIMAGE() {
            return IMAGE;
        }

        @NotNull
        public final String getVIDEO() {
            return VIDEO;
        }
    }
}
