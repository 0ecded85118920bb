package com.cylenex.dropsync;

/**
 * The sync history's theme attributes, in the order SyncLogActivity reads them (ascending ids).
 */
final class SyncLogStyleable {
    static final int[] SyncLogItem = { R.attr.syncLogTitleColor, R.attr.syncLogSubtitleColor, R.attr.syncLogErrorColor,
            R.attr.syncLogSuccessColor, R.attr.syncLogBackgroundColor, R.attr.syncLogDividerColor,
            R.attr.syncLogSecondaryColor, R.attr.syncLogHighlightColor, R.attr.syncLogIconColor,
            R.attr.syncLogWarningColor, R.attr.syncLogMutedColor, R.attr.syncLogLinkColor, R.attr.syncLogAccentColor };

    private SyncLogStyleable() {
    }
}
