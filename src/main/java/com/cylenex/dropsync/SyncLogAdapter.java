/*
 * Binds sync history rows from a cursor with the columns type, local_path, remote_path, message
 * and time. Each row shows a formatted time, an event label chosen by type, a path and a message.
 * Text colours come from fields of SyncLogActivity, and the adapter reads those fields again on
 * every bind. newView inflates synclog_item without attaching it, and bindView fills and colours
 * the views, hiding the path and message views when they have nothing to show.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Rows of the sync history: time, event, path and message, in the colours of the activity's theme.
 */
class SyncLogAdapter extends CursorAdapter {
    private final SyncLogActivity activity;
    /**
     * Short date with medium time, in the default locale, created once per adapter and reused for
     * every row.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    SyncLogAdapter(Context context, SyncLogActivity activity, Cursor cursor) {
        super(context, cursor, 0);
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.synclog_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are looked up by name, and getColumnIndexOrThrow throws if the cursor lacks any
        // of them, so the query feeding this adapter must select all five.
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        String local = cursor.getString(cursor.getColumnIndexOrThrow("local_path"));
        String remote = cursor.getString(cursor.getColumnIndexOrThrow("remote_path"));
        String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        // The local path wins when both are set. When both are null the path view is hidden
        // further down.
        String path = local != null ? local : remote;

        ((SyncLogItemView) view).setBackgroundColor(activity.itemBackgroundColor);
        TextView time = (TextView) view.findViewById(R.id.syncLogTime);
        // The time column is read as milliseconds since the epoch, which is what the Date
        // constructor expects.
        time.setText(dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("time")))));
        time.setTextColor(activity.itemSubtitleColor);

        TextView event = (TextView) view.findViewById(R.id.syncLogEvent);
        int eventText = eventText(type);
        // A type with no mapped label shows its raw number, for example "42", instead of leaving
        // the view blank.
        event.setText(eventText != 0 ? context.getString(eventText) : Integer.toString(type));
        // The colour is chosen in this order: failed uses the error colour, completed success,
        // cancelled warning and excluded muted. Any other type numbered below SYNC_FAILED is
        // highlighted, and everything else uses the title colour.
        event.setTextColor(type == LogDatabase.SYNC_FAILED ? activity.itemErrorColor : type == LogDatabase.SYNC_COMPLETED ? activity.itemSuccessColor
                : type == LogDatabase.SYNC_CANCELLED ? activity.itemWarningColor : type == LogDatabase.FILE_EXCLUDED ? activity.itemMutedColor
                : type < LogDatabase.SYNC_FAILED ? activity.itemHighlightColor : activity.itemTitleColor);

        TextView pathView = (TextView) view.findViewById(R.id.syncLogPath);
        pathView.setText(path);
        pathView.setTextColor(activity.itemSubtitleColor);
        // GONE rather than INVISIBLE, so a row without a path takes no space for it. The view is
        // reset on every bind because rows are recycled.
        pathView.setVisibility(path != null ? View.VISIBLE : View.GONE);

        TextView messageView = (TextView) view.findViewById(R.id.syncLogMessage);
        messageView.setText(message);
        // Only failed syncs colour their message as an error.
        messageView.setTextColor(type == LogDatabase.SYNC_FAILED ? activity.itemErrorColor : activity.itemSubtitleColor);
        // A null or empty message hides the view. Both cases are tested because either can come
        // from the cursor.
        messageView.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a log type to its string resource, or 0 when there is none. The caller relies on 0 to
     * fall back to the number.
     */
    private static int eventText(int type) {
        switch (type) {
            case LogDatabase.SCHEDULED_SYNC_STARTED: return R.string.synclog_scheduled_sync_started;
            case LogDatabase.MANUAL_SYNC_STARTED: return R.string.synclog_manual_sync_started;
            case LogDatabase.INSTANT_UPLOAD_STARTED: return R.string.synclog_instant_upload_started;
            case LogDatabase.SYNC_COMPLETED: return R.string.synclog_sync_completed;
            case LogDatabase.SYNC_CANCELLED: return R.string.synclog_sync_cancelled;
            case LogDatabase.SYNC_FAILED: return R.string.synclog_sync_failed;
            case LogDatabase.FILE_UPLOADED: return R.string.synclog_file_uploaded;
            case LogDatabase.FILE_DOWNLOADED: return R.string.synclog_file_downloaded;
            case LogDatabase.LOCAL_FILE_DELETED: return R.string.synclog_local_file_deleted;
            case LogDatabase.REMOTE_FILE_DELETED: return R.string.synclog_remote_file_deleted;
            case LogDatabase.FILE_EXCLUDED: return R.string.synclog_file_excluded;
            case LogDatabase.FOLDER_CREATED: return R.string.synclog_folder_created;
            default: return 0;
        }
    }
}
