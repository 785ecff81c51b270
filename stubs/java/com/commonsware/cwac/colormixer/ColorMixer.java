/*
 * Stand-in for the CWAC ColorMixer widget, which no registry here serves. Written for this project
 * from its callers: red, green and blue sliders from 0 to 255 and a swatch of the colour that they
 * mix. The views are built in code, so it needs none of the ids in the committed R class.
 */
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorMixer extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private final View swatch;
    private final SeekBar red, green, blue;

    public ColorMixer(Context context, int color) {
        super(context);
        setOrientation(VERTICAL);
        swatch = new View(context);
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, 120));
        red = addSlider(Color.red(color));
        green = addSlider(Color.green(color));
        blue = addSlider(Color.blue(color));
        swatch.setBackgroundColor(getColor());
    }

    private SeekBar addSlider(int value) {
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(255);
        slider.setProgress(value);
        slider.setOnSeekBarChangeListener(this);
        addView(slider);
        return slider;
    }

    /** The opaque colour that the three sliders mix. */
    public int getColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        swatch.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public interface OnColorChangedListener {
        void onColorChange(int color);
    }
}
