/*
 * Stand-in for the CWAC ColorMixerDialog, which no registry here serves. Written for this project
 * from its callers: a dialog around a ColorMixer that starts at the given colour. Set hands the
 * mixed colour to the listener; cancel hands nothing.
 */
package com.commonsware.cwac.colormixer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ColorMixerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final ColorMixer mixer;
    private final ColorMixer.OnColorChangedListener listener;

    public ColorMixerDialog(Context context, int initialColor, ColorMixer.OnColorChangedListener listener) {
        super(context);
        this.listener = listener;
        mixer = new ColorMixer(context, initialColor);
        setView(mixer);
        setButton(BUTTON_POSITIVE, "Set", this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onColorChange(mixer.getColor());
    }
}
