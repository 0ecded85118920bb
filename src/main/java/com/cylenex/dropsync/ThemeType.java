package com.cylenex.dropsync;

/** The UI theme chosen under PREF_UI_THEME. */
public enum ThemeType {
    DARK_THEME, LIGHT_THEME
}
