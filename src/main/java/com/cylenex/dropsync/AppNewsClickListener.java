/*
 * Opens the current news message's link in whichever app handles a view intent for it.
 */
package com.cylenex.dropsync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import c.t.ds.AppLog;

/** Opens the link of a clickable app news message. */
class AppNewsClickListener implements View.OnClickListener {
    private final MainActivity activity;

    AppNewsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppNews news = AppNews.getAppNews();
        // There is nothing to open before any news was loaded, or when the document had no
        // messageUrl.
        if (news == null || news.messageUrl == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.messageUrl)));
        } catch (ActivityNotFoundException e) {
            AppLog.warn("Cannot open app news link {}", news.messageUrl);
        }
    }
}
