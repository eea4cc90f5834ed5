/*
 * Static helpers that turn a byte count or a millisecond count into short text with two decimals
 * and a unit.
 */
package com.cyrenex;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Formatter {

    /**
     * Divides by 1024 per step and stops at the first unit whose next step would be under 1. For
     * example, 1536 gives kb 1.5 and "1.50 KB". 512 stays in bytes and prints the raw double,
     * "512.0 Byte".
     */
    public static String formatSize(double size) {
        double kb = size / 1024;
        if (kb < 1) {
            return size + " Byte";
        }

        double mb = kb / 1024;
        if (mb < 1) {
            // Building from Double.toString makes BigDecimal round the printed decimal value
            // rather than the exact binary expansion of the double.
            BigDecimal bd = new BigDecimal(Double.toString(kb));
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            return bd.toPlainString() +" KB";
        }

        double gb = mb / 1024;
        if (gb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(mb));
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            return bd.toPlainString() +" MB";

        }

        double tb = gb / 1024;
        if (tb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(gb));
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            return bd.toPlainString() +" GB";
        }

            BigDecimal bd = new BigDecimal(tb);
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            return bd.toPlainString() +" TB";

    }

    /**
     * Under 1000 ms prints the raw long, such as "500 MS". Above that it moves to seconds, then
     * minutes, then hours, each with two decimals. For example, 90000 gives 90 seconds, then 1.5
     * minutes, so "1.50 MIN". Hours have no larger unit above them.
     */
    public static String formatDuration(long size) {
        double ms = size;
        double seconds=ms/1000;
        if (seconds < 1) {
            return size + " MS";
        }

        double minute = seconds / 60;
        if (minute < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(seconds));
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            return bd.toPlainString() + " SEC";}

        double hour = minute / 60;
        if (hour < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(minute));
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            return bd.toPlainString() + " MIN";
        }
        BigDecimal bd = new BigDecimal(Double.toString(hour));
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.toPlainString() + " H";
    }
}
