package com.galbenex.naturewallpapers.util;

public class Utils {

    /**
     * A byte count as text, in units of 1000 (kB, MB, ...) when si is set, else of 1024 (KiB,
     * MiB, ...): 1500 bytes give "1.5 kB" or "1.5 KiB"; below one unit, "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
