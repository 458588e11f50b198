/*
 * Shows notifications in a RecyclerView, one row per list entry, with the title, a time derived
 * from the timestamp by Helper.timeFromDate, and the body; a null list is treated as empty.
 */
package com.zalronix.dots_driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.models.NotificationModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private static final String TAG = NotificationsAdapter.class.getSimpleName();
    private NavigationDrawerActivity navigationDrawerActivity;
    private List<NotificationModel> notificationModels;
    private List<ViewHolder> viewHolders;
    /**
     * Holds the most recently inflated row; each onCreateViewHolder call overwrites it.
     */
    private View view;

    public NotificationsAdapter(Context context, List<NotificationModel> notificationModels) {
        this.notificationModels = notificationModels;
        // The cast requires the adapter to be created with a NavigationDrawerActivity context.
        navigationDrawerActivity = (NavigationDrawerActivity) context;
        viewHolders = new ArrayList<>();

    }

    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_layout_notification, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationsAdapter.ViewHolder holder, int position) {

        NotificationModel model = notificationModels.get(position);
        // Concatenating with an empty string converts values to text, so a null title or body is
        // shown as the word null.
        holder.tvTitle.setText("" + model.getTitle());
        holder.tvNotificationTime.setText("" + Helper.timeFromDate(model.getTimeStamp()));
        holder.tvBody.setText("" + model.getBody());
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never called for it.
        return notificationModels != null ? notificationModels.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tvTitle;
        TextView tvNotificationTime;
        TextView tvBody;

        public ViewHolder(View view) {
            super(view);
            // mView holds the llNotification child found inside the row, not the row root that the
            // other adapters' holders store.
            mView = view.findViewById(R.id.llNotification);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvNotificationTime = view.findViewById(R.id.tvNotificationTime);
            tvBody = view.findViewById(R.id.tvBody);
        }
    }

}
