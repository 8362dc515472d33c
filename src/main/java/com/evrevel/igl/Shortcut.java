/*
 * Publishes the app's dynamic launcher shortcuts from an array of Shortcut values. Each value
 * becomes a ShortcutInfo that opens its uri with ACTION_VIEW, and the list replaces whatever
 * dynamic shortcuts were set before.
 */
package com.evrevel.igl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Shortcut {
    /**
     * Passed to setRank to order this shortcut among the others.
     */
    private int rank;

    private String title;

    private String subtitle;

    /**
     * Serves both as the shortcut id and, lowercased, as the suffix of its icon drawable name.
     */
    private String iconName;

    /**
     * Parsed into the data of the ACTION_VIEW intent that the shortcut launches.
     */
    private String uri;

    private static final int API_REQUIRED = Build.VERSION_CODES.N_MR1;

    public Shortcut(int rank, String title, String subtitle, String iconName, String uri) {
        this.rank = rank;
        this.title = title;
        this.subtitle = subtitle;
        this.iconName = iconName;
        this.uri = uri;
    }

    public static boolean hasSupport() {
        // Dynamic shortcuts need API 25 (N_MR1), and Feature.Shortcuts must also be enabled.
        return Build.VERSION.SDK_INT >= API_REQUIRED && Application.isFeatureEnabled(Application.Feature.Shortcuts);
    }

    /**
     * Does nothing without support. Otherwise it builds one ShortcutInfo per entry and hands the
     * whole list to setDynamicShortcuts, which replaces every dynamic shortcut published before;
     * an empty array clears them all. Entries need distinct iconName values, since that is each
     * one's id.
     */
    public static void setDynamicShortcuts(Shortcut[] shortcuts) {

        if(!hasSupport()) {
            return;
        }

        List<ShortcutInfo> shortcutInfos = new ArrayList<>();
        Context context = Activity.instance.getApplicationContext();
        Resources r = Activity.instance.getResources();

        for(Shortcut shortcut: shortcuts) {
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcut.iconName)
                                           .setRank(shortcut.rank)
                                           .setShortLabel(shortcut.title)
                                           .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.uri)));
            // A null or empty subtitle leaves only the short label.
            if(shortcut.subtitle != null && !shortcut.subtitle.isEmpty()) {
                builder.setLongLabel(shortcut.subtitle);
            }
            // For example, "Shop" looks up drawable ic_shortcut_shop. The width 1 in "%1s" pads
            // nothing for non-empty names. getIdentifier returns 0 when no such drawable exists,
            // and the shortcut then goes without an icon.
            final int resourceId = r.getIdentifier(String.format("ic_shortcut_%1s", shortcut.iconName.toLowerCase()), "drawable", Activity.instance.getPackageName());

            if(resourceId != 0) {
                builder.setIcon(Icon.createWithResource(context, resourceId));
            }

            shortcutInfos.add(builder.build());
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.setDynamicShortcuts(shortcutInfos);
    }
}
