/*
 * Stores and reads the app's settings and account data as key-value pairs. Each accessor first
 * makes sure its SharedPreferences object exists, then either reads with a built-in default or
 * writes one key through an edit. Settings go to the default preferences file, while the user id,
 * the Twitch token and the Twitch user info go to the private file. Every write uses apply, which
 * returns at once and reaches disk later, except removeUserInfoTwitch. A few getters turn the
 * stored value into another type, by parsing a number string, decoding JSON, or picking a key from
 * an int code.
 */
package com.midarex.screenrecorder.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchUserOutputModel;

/**
 * Singleton over two SharedPreferences files: the app's default preferences for settings, and the
 * private "MidaRex" file for the user id and Twitch account data. Key strings must not change,
 * even where misspelled, or values already stored under them can no longer be read.
 */
public class PreferenceHelper {

    /**
     * Built when the class loads. No file is opened then, since both preference fields start null
     * and are filled on first use through MyApplication.
     */
    public static final PreferenceHelper instance = new PreferenceHelper();

    /**
     * Both fields start null and are set by the ensure methods. Every accessor calls the matching
     * ensure method before touching its field, so reading a field directly before any accessor has
     * run gives null.
     */
    public SharedPreferences defaultPreferences, appPreferences;

    public static PreferenceHelper getInstance() {
        return instance;
    }

    /**
     * Opens the default preferences of the application context on the first call and keeps that
     * object; later calls do nothing. Because it goes through MyApplication, the caller needs no
     * Context, but the application instance must already exist.
     */
    public final void ensureDefaultPreferences() {
        if (defaultPreferences == null) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
        }
    }

    /**
     * Same lazy rule as above, for the private "MidaRex" file.
     */
    public final void ensureAppPreferences() {
        if (appPreferences == null) {
            appPreferences = MyApplication.getInstance().getApplicationContext().getSharedPreferences("MidaRex", Context.MODE_PRIVATE);
        }
    }

    /**
     * Defaults to true, so the permission screen counts as needed until false is stored.
     */
    public boolean isNeedToShowPermissionScreen() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("need_to_show_permissionscreen", true);
    }

    public void setNeedToShowPermissionScreen(boolean allow) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("need_to_show_permissionscreen", allow).apply();
    }

    /**
     * All six prefix getters read the one key fileprefix and differ only in their default. With
     * nothing stored, this returns ScrenShot and getAudioFilePrefix returns Audio. Once any value
     * such as Clip is stored under fileprefix, every one of them returns Clip.
     */
    public String getScreenshotFilePrefix() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("fileprefix", "ScrenShot");
    }

    public String getGifFilePrefix() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("fileprefix", "Gif");
    }

    public String getTrimmedFilePrefix() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("fileprefix", "Trimmed");
    }

    public String getCompressedFilePrefix() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("fileprefix", "Compressed");
    }

    public String getRecordingFilePrefix() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("fileprefix", "Recording");
    }

    public String getAudioFilePrefix() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("fileprefix", "Audio");
    }

    /**
     * Returns an empty string when no target app is stored. Whether the target app is enabled is
     * kept under a separate key whose getter defaults to false.
     */
    public String getTargetApp() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("pref_target_app", "");
    }

    public void setTargetApp(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("pref_target_app", value).apply();
    }

    public void setEnableTargetApp(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("pref_enable_traget_app", value).apply();
    }

    public boolean isEnableTargetApp() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("pref_enable_traget_app", false);
    }

    /**
     * Holds the path of the latest screenshot file. ScreenShotRecorder.buildOutputPath writes it
     * each time it builds a path. Empty when nothing is stored.
     */
    public void setTempImage(String path) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("temp_image", path).apply();
    }

    public String getTempImage() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("temp_image", "");
    }

    public void setTempVideo(String path) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("temp_video", path).apply();
    }

    public String getTempVideo() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("temp_video", "");
    }


    /**
     * Returns the stored pattern string itself, not a formatted date. With nothing stored the
     * result is the literal yyyyMMdd_hhmmss.
     */
    public String getFilename() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("filename", "yyyyMMdd_hhmmss");
    }


    public void setBackgroundColor(int color) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putInt("background_color", color).apply();
    }

    /**
     * The default color is looked up from the application on every call, even when a stored value
     * exists, because Java evaluates the argument before getInt runs.
     */
    public int getBackgroundColor() {
        ensureDefaultPreferences();
        return defaultPreferences.getInt("background_color",
                MyApplication.getInstance().getColor(android.R.color.background_light));
    }


    public void setTextColor(int color) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putInt("text_color", color).apply();
    }

    public int getTextColor() {
        ensureDefaultPreferences();
        return defaultPreferences.getInt("text_color", MyApplication.getInstance().getColor(R.color.colorPrimary));
    }

    public void setFontStyle(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("font_style", value).apply();
    }

    public void setTheme(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("theme", value).apply();
    }

    public String getTheme() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("theme", "Light Theme");
    }

    public void setNeedToShowGuidence(boolean allow) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("need_to_show_guidence", allow).apply();
    }

    /**
     * Defaults to true, so guidance counts as needed until false is stored.
     */
    public boolean isNeedToShowGuidence() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("need_to_show_guidence", true);
    }

    /**
     * Both overloads write the same key, one as an int and one as a String. SharedPreferences
     * getters throw ClassCastException when the stored type differs. So after the String overload,
     * getStorageLocationPreferenceValue throws, and after the int overload, getStorageLocation
     * throws.
     */
    public void setStorageLocationPreference(int value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putInt("storage_location_preference", value).apply();
    }

    public void setStorageLocationPreference(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("storage_location_preference", value).apply();
    }

    public int getStorageLocationPreferenceValue() {
        ensureDefaultPreferences();
        return defaultPreferences.getInt("storage_location_preference", 0);
    }

    /**
     * The default is the app's external files directory joined to Helper.videosDirName by plain
     * string concatenation; no separator is added here. A stored String under this key replaces
     * the default.
     */
    public String getStorageLocation(Context context) {
        ensureDefaultPreferences();
        String defaultPref = context.getExternalFilesDir(null) + Helper.videosDirName;
        return defaultPreferences.getString("storage_location_preference", defaultPref);
    }

    public void setNextPageToken(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("next_page_token", value).apply();
    }

    /**
     * Unlike most getters here, this returns null rather than an empty string when no token is
     * stored, so callers must check for null.
     */
    public String getNextPageToken() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("next_page_token", null);
    }

    public void setPollingIntervalTime(long value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putLong("polling_interval_time", value).apply();
    }

    public long getPollingIntervalTime() {
        ensureDefaultPreferences();
        return defaultPreferences.getLong("polling_interval_time", 1000);
    }

    public void setExampleListLongClick(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("example_list_long_click", value).apply();
    }

    /**
     * The user id lives in the private MidaRex file, apart from the settings in the default file.
     */
    public void setUserId(String value) {
        ensureAppPreferences();
        appPreferences.edit().putString("UserId", value).apply();
    }

    public void removeUserId() {
        ensureAppPreferences();
        appPreferences.edit().remove("UserId").apply();
    }



    /**
     * The value is kept as a String and parsed on each read. With nothing stored, "3" parses to 3,
     * and a stored "5" gives 5. A stored value that is not a decimal integer, such as an empty
     * string, makes Integer.parseInt throw NumberFormatException.
     */
    public int getExampleListLongClick() {
        ensureDefaultPreferences();
        return Integer.parseInt(defaultPreferences.getString("example_list_long_click", "3"));
    }

    public void setExampleListCountDown(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("example_list_count_down", value).apply();
    }

    /**
     * Uses the same string-to-int parse as getExampleListLongClick, with the same default of 3 and
     * the same NumberFormatException on a non-numeric value.
     */
    public int getExampleListCountDown() {
        ensureDefaultPreferences();
        return Integer.parseInt(defaultPreferences.getString("example_list_count_down", "3"));
    }

    public void setShowWatermark(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("show_watermark", value).apply();
    }

    public boolean isShowWatermark() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("show_watermark", false);
    }

    public void setNotificationsAudio(boolean audio) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("notifications_audio", audio).apply();
    }

    /**
     * Both branches read the same key with default true, so the result is the same on every SDK
     * level.
     */
    public boolean isNotificationsAudio() {
        ensureDefaultPreferences();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return defaultPreferences.getBoolean("notifications_audio", true);
        } else {
            return defaultPreferences.getBoolean("notifications_audio", true);
        }
    }

    public void setNotificationsBubbleRecordingHide(boolean allow) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("notifications_bubble_recording_hide", allow).apply();
    }

    public boolean isNotificationsBubbleRecordingHide() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("notifications_bubble_recording_hide", false);
    }

    public void setExampleListOrientation(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("example_list_orientation", value).apply();
    }


    public String getExampleListOrientation() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("example_list_orientation", "Auto");
    }


    /**
     * Maps a target code to a key: 1071 and any unknown code read example_list_resolution, 1072
     * reads the facebook key, 1073 the youtube key and 1074 the twitch key. An absent key gives
     * 1280x720.
     */
    public String getExampleListResolution(int code) {
        ensureDefaultPreferences();
        switch (code) {
            case 1071: {
                return defaultPreferences.getString("example_list_resolution", "1280x720");
            }
            case 1072: {
                return defaultPreferences.getString("example_list_resolution_facebook", "1280x720");
            }
            case 1073: {
                return defaultPreferences.getString("example_list_resolution_youtube", "1280x720");
            }
            case 1074: {
                return defaultPreferences.getString("example_list_resolution_twitch", "1280x720");
            }
            default: {
                return defaultPreferences.getString("example_list_resolution", "1280x720");
            }
        }
    }

    /**
     * Unlike the getter, this has no default branch, so an unknown code writes nothing. For
     * example, code 1075 stores nothing here, while getExampleListResolution(1075) reads the
     * general key.
     */
    public void setExampleListResolution(int targetCode, String value) {
        ensureDefaultPreferences();
        switch (targetCode) {
            case 1071: {
                defaultPreferences.edit().putString("example_list_resolution", value).apply();
                break;
            }
            case 1072: {
                defaultPreferences.edit().putString("example_list_resolution_facebook", value).apply();
                break;
            }
            case 1073: {
                defaultPreferences.edit().putString("example_list_resolution_youtube", value).apply();
                break;
            }
            case 1074: {
                defaultPreferences.edit().putString("example_list_resolution_twitch", value).apply();
                break;
            }
        }
    }

    /**
     * Uses contains, so a caller can tell a stored value apart from the 1280x720 default, which
     * the getter alone cannot show. Unknown codes check the general key, matching the getter.
     */
    public boolean hasExampleListResolution(int code) {
        ensureDefaultPreferences();
        switch (code) {
            case 1071: {
                return defaultPreferences.contains("example_list_resolution");
            }
            case 1072: {
                return defaultPreferences.contains("example_list_resolution_facebook");
            }
            case 1073: {
                return defaultPreferences.contains("example_list_resolution_youtube");
            }
            case 1074: {
                return defaultPreferences.contains("example_list_resolution_twitch");
            }
            default:
                return defaultPreferences.contains("example_list_resolution");
        }
    }

    public void setExampleListFrameRate(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("example_list_frame_rate", value).apply();
    }

    public String getExampleListFrameRate() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("example_list_frame_rate", "60");
    }

    /**
     * Code 1071 writes the key that getExampleListFrameRate reads, and 1072 to 1075 each write
     * their own key. Any other code writes nothing.
     */
    public void setFrameRateForTarget(int targetCode, String value) {
        ensureDefaultPreferences();
        switch (targetCode) {
            case 1072:
                defaultPreferences.edit().putString("example_list_frame_rate_facebook", value).apply();
                break;
            case 1073:
                defaultPreferences.edit().putString("example_list_frame_rate_youtube", value).apply();
                break;
            case 1074:
                defaultPreferences.edit().putString("example_list_frame_rate_twitch", value).apply();
                break;
            case 1075:
                defaultPreferences.edit().putString("example_list_frame_rate_rtmp", value).apply();
                break;
            case 1071:
                defaultPreferences.edit().putString("example_list_frame_rate", value).apply();
                break;
        }
    }


    public String getAudioSource() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("audio_source", "Microphone");
    }

    public void setAudioSource(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("audio_source", value).apply();
    }

    public void setExampleListBitRate(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("example_list_bit_rate", value).apply();
    }

    public String getExampleListBitRate() {
        ensureDefaultPreferences();
        // The default is the number 12000000 turned into a string, because the value is kept as a
        // String, the same way the setter stores it.
        return defaultPreferences.getString("example_list_bit_rate", String.valueOf(12000000));
    }

    /**
     * Uses the same code-to-key mapping as setFrameRateForTarget. Code 1071 writes
     * example_list_bit_rate, the key getExampleListBitRate reads, while the other codes use keys
     * spelled with bitrate as one word.
     */
    public void setBitrateForTarget(int targetCode, String value) {
        ensureDefaultPreferences();
        switch (targetCode) {
            case 1072:
                defaultPreferences.edit().putString("example_list_bitrate_facebook", value).apply();
                break;
            case 1073:
                defaultPreferences.edit().putString("example_list_bitrate_youtube", value).apply();
                break;
            case 1074:
                defaultPreferences.edit().putString("example_list_bitrate_twitch", value).apply();
                break;
            case 1075:
                defaultPreferences.edit().putString("example_list_bitrate_rtmp", value).apply();
                break;
            case 1071:
                defaultPreferences.edit().putString("example_list_bit_rate", value).apply();
                break;
        }
    }

    public void setLockToStopRecording(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("lock_to_stop_recording", value).apply();
    }

    public boolean isLockToStopRecording() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("lock_to_stop_recording", false);
    }

    public void setShakeToStopRecording(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("shake_to_stop_recording", value).apply();
    }

    public boolean isShakeToStopRecording() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("shake_to_stop_recording", false);
    }

    public void setTimeLimitFlag(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("time_limit_flag", value).apply();
    }

    public boolean isTimeLimitFlag() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("time_limit_flag", false);
    }

    /**
     * Stored as a long with default 0, apart from the time_limit_flag boolean, which defaults to
     * false.
     */
    public void setTimeLimit(long value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putLong("time_limit", value).apply();
    }

    public long getTimeLimit() {
        ensureDefaultPreferences();
        return defaultPreferences.getLong("time_limit", 0);
    }

    public void setSortBy(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("sort_by", value).apply();
    }

    public void setSortType(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("sort_type", value).apply();
    }

    public String getSortBy() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("sort_by", "Name");
    }

    public String getSortType() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("sort_type", "Ascending");
    }

    public void setRtmpAudioBitrate(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("rtmp_audio_bitrate", value).apply();
    }

    /**
     * RTMP numbers are kept as strings, so callers that need numbers must parse them; for example,
     * the default audio bitrate here is the string 256000.
     */
    public String getRtmpAudioBitrate() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("rtmp_audio_bitrate", "256000");
    }

    public void setRtmpIsAudio(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("rtmp_is_audio", value).apply();
    }

    public boolean isRtmpIsAudio() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("rtmp_is_audio", true);
    }

    public void setRtmpIsEchoCanceler(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("rtmp_is_echo_canceler", value).apply();
    }

    public boolean isRtmpIsEchoCanceler() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("rtmp_is_echo_canceler", true);
    }

    public void setRtmpIsNoiseSuppressor(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("rtmp_is_noice_supressor", value).apply();
    }

    public boolean isRtmpIsNoiseSuppressor() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("rtmp_is_noice_supressor", true);
    }

    public void setRtmpIsCamera(boolean value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putBoolean("rtmp_is_camera", value).apply();
    }

    public boolean isRtmpIsCamera() {
        ensureDefaultPreferences();
        return defaultPreferences.getBoolean("rtmp_is_camera", true);
    }


    public void setRtmpAudioSampleRate(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("rtmp_audio_sample_rate", value).apply();
    }

    public String getRtmpAudioSampleRate() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("rtmp_audio_sample_rate", "48000");
    }

    public void setRtmpVideoBitrate(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("rtmp_video_bitrate", value).apply();
    }

    public String getRtmpVideoBitrate() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("rtmp_video_bitrate", "3072000");
    }

    public void setRtmpResolution(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("rtmp_resolution", value).apply();
    }

    public String getRtmpResolution() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("rtmp_resolution", "2048x1536");
    }

    public void setRtmpFps(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("rtmp_fps", value).apply();
    }

    public String getRtmpFps() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("rtmp_fps", "60");
    }

    public void setYoutubeStreamUrl(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("youtube_stream_url", value).apply();
    }

    public String getYoutubeStreamUrl() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("youtube_stream_url", "");
    }

    public void setProfileUrl(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("profile_url", value).apply();
    }

    public String getProfileUrl() {
        ensureDefaultPreferences();
        return defaultPreferences.getString("profile_url", "");
    }

    public void setYoutubeAccountEmail(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("youtube_account_email", value).apply();
    }

    /**
     * Removing the key makes later reads fall back to their default rather than return a stored
     * empty string.
     */
    public void removeYoutubeAccountEmail() {
        ensureDefaultPreferences();
        defaultPreferences.edit().remove("youtube_account_email").apply();
    }

    public void setStreamTitle(String value) {
        ensureDefaultPreferences();
        defaultPreferences.edit().putString("stream_title", value).apply();
    }

    /**
     * The Twitch token is kept in the private MidaRex file. An absent token reads as an empty
     * string, not null.
     */
    public void setAccessTokenTwitch(String value) {
        ensureAppPreferences();
        appPreferences.edit().putString("access_token_twitch", value).apply();
    }

    public String getAccessTokenTwitch() {
        ensureAppPreferences();
        return appPreferences.getString("access_token_twitch", "");
    }

    /**
     * Reads the stored JSON and decodes it with Gson into a new object on each call. An absent or
     * empty value returns null rather than an empty model, so callers must null-check. A stored
     * string that is not valid JSON for the model makes fromJson throw.
     */
    public LiveTwitchUserOutputModel getUserInfoTwitch() {
        Gson gson = new Gson();
        ensureAppPreferences();
        String result = appPreferences.getString("user_info_twitch", "");
        return TextUtils.isEmpty(result) ? null : gson.fromJson(result, LiveTwitchUserOutputModel.class);
    }

    /**
     * Serialises the whole model to JSON with Gson and stores the text. A null argument becomes
     * the text null, which getUserInfoTwitch then decodes back to null.
     */
    public void setUserInfoTwitch(LiveTwitchUserOutputModel userInfo) {
        String jsonString = new Gson().toJson(userInfo);
        ensureAppPreferences();
        appPreferences.edit().putString("user_info_twitch", jsonString).apply();
    }

    /**
     * Uses commit rather than apply, so the key is removed on disk before the method returns. The
     * boolean result of commit is discarded.
     */
    public void removeUserInfoTwitch() {
        ensureAppPreferences();
        appPreferences.edit().remove("user_info_twitch").commit();
    }
}
