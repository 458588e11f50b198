// Stand-in for MPAndroidChart's PieData (the library is not served here).
package com.github.mikephil.charting.data;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /** The size is in dp, for the values of the data set. */
    public void setValueTextSize(float size) {
        dataSet.setValueTextSize(size);
    }
}
