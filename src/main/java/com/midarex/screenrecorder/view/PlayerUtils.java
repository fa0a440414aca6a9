/*
 * Stateless helpers, shared through one instance, that format milliseconds as clock text and
 * convert between positions and 0–100 bar percentages in whole seconds.
 */
package com.midarex.screenrecorder.view;

public class PlayerUtils {

    public static final PlayerUtils INSTANCE = new PlayerUtils();

    public static PlayerUtils getInstance() {
        return INSTANCE;
    }


    /**
     * Minutes are not zero-padded: 3723000 gives "1:2:03" and 65000 gives "1:05".
     */
    public String formatTime(long millis) {
        int hour = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((millis % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        String time = "";
        if (hour > 0) {
            time += hour + ":";
        }
        time += minutes + ":";
        if (seconds < 10) {
            time += "0" + seconds;
        } else {
            time += "" + seconds;
        }
        return time;
    }

    public int toPercent(long value, long max) {
        Double percent = 0.0;
        // Both values are cut to whole seconds first: 61500 of 123000 gives 61/123*100 = 49.59,
        // which returns 49.
        percent = Double.valueOf((int) (value / 1000)) / Double.valueOf((int) (max / 1000)) * 100;
        return percent.intValue();
    }


    public int percentToPosition(int value, int max) {
        // 50 percent of 123456 ms gives 50/100*123 = 61.5, which is cut to 61 and returns 61000.
        return (int) (value / 100.0 * (max / 1000)) * 1000;
    }

}
