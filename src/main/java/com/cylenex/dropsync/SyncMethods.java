/*
 * Holds the stored sync method codes and maps them to and from positions in the method spinner.
 * Codes are grouped by tens: 0 is two-way, the 1x codes are upload variants and the 2x codes are
 * download variants.
 */
package com.cylenex.dropsync;

import android.content.Context;

/**
 * Sync method values and their positions in the method spinner (R.array.displaySyncMethods).
 */
public final class SyncMethods {
    public static final int TWO_WAY = 0;
    public static final int UPLOAD_ONLY = 10;
    public static final int UPLOAD_DELETE = 11;
    public static final int UPLOAD_MIRROR = 12;
    public static final int DOWNLOAD_ONLY = 20;
    public static final int DOWNLOAD_DELETE = 21;
    public static final int DOWNLOAD_MIRROR = 22;

    /**
     * The order of this array is the spinner order and must match the entries of
     * R.array.displaySyncMethods. For example, UPLOAD_MIRROR (12) sits at position 3.
     */
    private static final int[] METHODS = {TWO_WAY, UPLOAD_ONLY, UPLOAD_DELETE, UPLOAD_MIRROR,
            DOWNLOAD_ONLY, DOWNLOAD_DELETE, DOWNLOAD_MIRROR};

    private SyncMethods() {
    }

    /** Spinner position of a method; an unknown method gives position 0 (two-way). */
    public static int toPosition(int method) {
        for (int i = 0; i < METHODS.length; i++) {
            if (METHODS[i] == method) return i;
        }
        return 0;
    }

    public static int fromPosition(int pos) {
        // Any position outside 0..6, such as -1 for no selection, falls back to TWO_WAY.
        return pos >= 0 && pos < METHODS.length ? METHODS[pos] : TWO_WAY;
    }

    public static String getDisplayName(Context context, int method) {
        // An unknown method resolves to position 0 through toPosition, so it shows the two-way
        // label instead of throwing.
        return context.getResources().getStringArray(R.array.displaySyncMethods)[toPosition(method)];
    }
}
