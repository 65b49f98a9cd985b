/*
 * Builds a colour-checker grid in code with no layout file. A black vertical container gets one
 * row for each six entries of PATCHES, and each row gets equally weighted patch views, so the
 * chart fills the screen at any size.
 */
package com.cyvirel.colorfulclock;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the 24 patches of a colour-checker chart, 6 across and 4 down, in the chart's published
 * sRGB colours. Back closes it.
 */
public class colorchecker24 extends AppCompatActivity {
    static final int COLUMNS = 6;
    /**
     * The entries are 24-bit RGB values with no alpha byte, listed row by row, six to a row.
     */
    static final int[] PATCHES = new int[]{
            0x735244, 0xC29682, 0x627A9D, 0x576C43, 0x8580B1, 0x67BDAA,
            0xD67E2C, 0x505BA6, 0xC15A63, 0x5E3C6C, 0x9DBC40, 0xE0A32E,
            0x383D96, 0x469449, 0xAF363C, 0xE7C71F, 0xBB5695, 0x0885A1,
            0xF3F3F2, 0xC8C8C8, 0xA0A0A0, 0x7A7A79, 0x555555, 0x343434 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout chart = new LinearLayout(this);
        chart.setOrientation(LinearLayout.VERTICAL);
        chart.setBackgroundColor(Color.BLACK);
        LinearLayout row = null;
        for (int i = 0; i < PATCHES.length; i++) {
            // A new row starts at indices 0, 6, 12 and 18, so 24 patches give 4 rows; index 0
            // always takes this branch, so row is set before its first use.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(this);
                // Height 0 with weight 1 splits the chart's height equally between the rows.
                chart.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            }
            View patch = new View(this);
            // Without the OR, 0x735244 would have alpha 0 and would show only the black
            // background.
            patch.setBackgroundColor(0xFF000000 | PATCHES[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            // Margins of 4 pixels leave black gaps between neighbouring patches.
            params.setMargins(4, 4, 4, 4);
            row.addView(patch, params);
        }
        setContentView(chart);
    }
}
