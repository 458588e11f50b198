/*
 * Fills a grid of dashboard cells from one Integer array whose meaning depends on the index: six
 * fixed positions hold drawable resource ids shown as images, and the rest hold counts shown as
 * bold text in a coloured circle. The grid's size is the array length, and getView picks image or
 * text mode for each cell by its position alone.
 */
package com.zalronix.dots_driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.models.DashboardModel;

public class DashboardAdapter extends BaseAdapter {

    private Context context;
    /**
     * Indexed by grid position, each value is either a drawable id or a count, so reordering the
     * array changes how each cell is drawn.
     */
    private Integer[] data;
    private DashboardModel dashboardModel;

    public DashboardAdapter(Context context, Integer[] data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Recycled cells keep background and colour from their previous position, since nothing
        // here resets them.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.custom_layout_dashboard, null);
        }
        ImageView imageView = view.findViewById(R.id.ivImage);
        TextView textView = view.findViewById(R.id.tvNumber);

        // These positions hold drawable resources; the others hold counts (-1 means empty)
        if (position == 1 || position == 2 || position == 3 || position == 4 || position == 8 || position == 12) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(data[position]);
        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            if (data[position] != -1) {
                // Concatenating with an empty string passes text, so 12 shows as "12"; passing the
                // Integer itself would unbox to int and be read by setText as a string resource
                // id.
                textView.setText("" + data[position]);
                // Colour is chosen by position only: 5 and 9 black, 6, 10 and 14 green, 7 and 11
                // red; other text positions such as 0 or 13 get no circle set here.
                if (position == 5 || position == 9) {
                    textView.setBackgroundResource(R.drawable.circle_dashboard_black);
                    textView.setTextColor(context.getResources().getColor(R.color.black));
                }

                if (position == 6 || position == 10 || position == 14) {
                    textView.setBackgroundResource(R.drawable.circle_dashboard_green);
                    textView.setTextColor(context.getResources().getColor(R.color.green));
                }

                if (position == 7 || position == 11) {
                    textView.setBackgroundResource(R.drawable.circle_dashboard_red);
                    textView.setTextColor(context.getResources().getColor(R.color.red));
                }
                textView.setTypeface(null, Typeface.BOLD);
            }
        }

        return view;
    }
}
