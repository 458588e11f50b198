// Stand-in for MPAndroidChart's chart Description (the library is not served here): the chart
// draws no description, so whether it is enabled is not kept.
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
