/*
 * Applies a fixed look to a pie chart and its data set: a hollow, non-rotating chart with no
 * description or entry labels, whole-number values placed outside the slices, and green, dark grey
 * and red colors. The constructor only stores the chart, data set and context. Each call to
 * setDefaultStyling wraps the stored data set in a new PieData and replaces the chart's data with
 * it.
 */
package com.zalronix.dots_driver.utilities;

import android.content.Context;
import android.graphics.Color;

import com.zalronix.dots_driver.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class PieChartCustomization {

    PieChart pieChart;
    PieDataSet pieDataSet;
    PieData pieData;
    Context context;

    public PieChartCustomization(PieChart pieChart, PieDataSet pieDataSet, Context context){
        this.pieChart = pieChart;
        this.pieDataSet = pieDataSet;
        this.context = context;
    }

    public void setDefaultStyling(){
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setTransparentCircleRadius(55);
        pieChart.setSelected(false);
        pieChart.setRotationEnabled(false);
        pieChart.setCenterTextColor(Color.parseColor("#000000"));
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(15, 15, 15, 15);

        pieDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Positive values are cut to whole numbers, so 7.9 shows as "7". Zero and negative
                // values all show as "0".
                if(value > 0){
                    return ""+(int)value;
                }else {
                    return "0";
                }
            }
        });
        pieDataSet.setSliceSpace(0f);
        pieDataSet.setSelectionShift(0f);


        // The same three colors are used for the slices and for the value text, so each label
        // matches its slice in the order green, dark grey, red.
        ArrayList<Integer> colorsInt = new ArrayList<>();

        colorsInt.add(context.getResources().getColor(R.color.green));
        colorsInt.add(context.getResources().getColor(R.color.darkGrey));
        colorsInt.add(context.getResources().getColor(R.color.red));

        pieDataSet.setColors(colorsInt);
        pieDataSet.setUsingSliceColorAsValueLineColor(true);
        pieDataSet.setValueLinePart1OffsetPercentage(75);
        pieDataSet.setValueLinePart1Length(0.55f);
        pieDataSet.setValueLinePart2Length(0.05f);
        pieDataSet.setValueTextColors(colorsInt);

        // Both values are drawn outside the ring, joined to their slice by the value lines whose
        // lengths are set above.
        pieDataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        // The text size is set on the PieData after it is built, so it applies to the wrapped data
        // set.
        PieData data = new PieData(pieDataSet);
        data.setValueTextSize(15);
        pieChart.setData(data);
    }
}
