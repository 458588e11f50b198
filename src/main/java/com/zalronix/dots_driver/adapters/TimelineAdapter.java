/*
 * Draws an order's status steps as rows, each with a title and a line coloured by the step's
 * TimelineStatus. The colour is chosen as a resource id and resolved through the context passed to
 * the constructor, so that context has to stay usable while the list is shown.
 */
package com.zalronix.dots_driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.enums.TimelineStatus;
import com.zalronix.dots_driver.models.Timeline;

import java.util.List;

/**
 * Steps of an order's status as a horizontal line: completed steps green, the current one in the
 * accent colour and bold, later ones grey.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {

    private Context context;
    private List<Timeline> timelines;

    public TimelineAdapter(Context context, List<Timeline> timelines) {
        this.context = context;
        this.timelines = timelines;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_timeline, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Timeline timeline = timelines.get(position);

        int color;
        // COMPLETED and ACTIVE get their own colours; any other status, null included, falls
        // through to light grey.
        if (timeline.getStatus() == TimelineStatus.COMPLETED) {
            color = R.color.green;
        } else if (timeline.getStatus() == TimelineStatus.ACTIVE) {
            color = R.color.colorAccent;
        } else {
            color = R.color.lightGrey;
        }
        holder.tvTitle.setText(timeline.getTitle());
        // The title and the line take the same colour.
        holder.tvTitle.setTextColor(ContextCompat.getColor(context, color));
        // Only the ACTIVE step is bold; every other row is set back to normal, which a recycled
        // holder needs.
        holder.tvTitle.setTypeface(null, timeline.getStatus() == TimelineStatus.ACTIVE ? Typeface.BOLD : Typeface.NORMAL);
        holder.vLine.setBackgroundColor(ContextCompat.getColor(context, color));
    }

    @Override
    public int getItemCount() {
        return timelines.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        View vLine;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            vLine = view.findViewById(R.id.vLine);
        }
    }
}
