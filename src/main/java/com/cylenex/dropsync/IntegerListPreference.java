/*
 * Makes a list preference store its selected value as a long, converting to and from the strings
 * the base class works with, and keeps its own summary text.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntegerListPreference extends ListPreference {
    private CharSequence summary;

    public IntegerListPreference(Context context) {
        super(context);

    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The passed default is not used; when nothing is stored, the text "-1" is returned.
        return String.valueOf(getPersistedLong(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // Long.valueOf throws NumberFormatException on a non-numeric value, so entry values must
        // be integer strings.
        return persistLong(Long.valueOf(value));
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The view is refreshed only on a real change, including null to text and back; setting
        // the same text twice triggers one refresh.
        if ((summary == null && this.summary != null) || (summary != null && !summary.equals((this.summary)))) {
            this.summary = summary;
            notifyChanged();
        }
    }

    @Override
    public void setSummary(int summaryResId) {
        setSummary(getContext().getString(summaryResId));
    }

    @Override
    public CharSequence getSummary() {
        return summary;
    }
}
