package common.tools.ds;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Strings and drawables of the Locale host app, looked up by name; null when the host or the name is absent.
 */
public final class HostResources {
    private static final String[] HOSTS = { "com.soldevo.locale", "edu.mit.locale" };

    private HostResources() {
    }

    public static CharSequence getLabel(PackageManager pm, String name) {
        return (CharSequence) find(pm, name, "string");
    }

    public static Drawable getIcon(PackageManager pm, String name) {
        return (Drawable) find(pm, name, "drawable");
    }

    private static Object find(PackageManager pm, String name, String type) {
        for (String host : HOSTS) {
            try {
                Resources res = pm.getResourcesForApplication(host);
                int id = res.getIdentifier(name, type, host);
                if (id == 0)
                    return null;
                return "string".equals(type) ? res.getText(id) : res.getDrawable(id);
            } catch (PackageManager.NameNotFoundException e) {
                // try the next host
            }
        }
        return null;
    }
}
