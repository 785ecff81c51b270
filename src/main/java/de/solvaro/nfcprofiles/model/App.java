package de.solvaro.nfcprofiles.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app that a profile can start.
 */
public class App {
    public final String packageName;
    public final String label;
    public final Drawable icon;

    public App(String packageName, String label, Drawable icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }
}
