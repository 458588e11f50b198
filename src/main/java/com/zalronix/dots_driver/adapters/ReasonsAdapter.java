/*
 * Lists the reasons of one group as checkboxes and reports the choice through
 * OnReasonChooseListener. The selection lives in each ReasonModel's selected flag, and a click
 * leaves at most one flag set across the list.
 */
package com.zalronix.dots_driver.adapters;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.interfaces.OnReasonChooseListener;
import com.zalronix.dots_driver.models.ReasonModel;
import com.zalronix.dots_driver.utilities.ConstantStrings;

import java.util.List;

/**
 * Reasons of one group, at most one selected; the language is read from the parent view's context.
 */
public class ReasonsAdapter extends RecyclerView.Adapter<ReasonsAdapter.ViewHolder> {

    private List<ReasonModel> reasonModels;
    private OnReasonChooseListener onReasonChooseListener;
    /**
     * Read in onCreateViewHolder from the LANG preference, defaulting to "en"; any other value
     * shows the Arabic name.
     */
    private String language;

    public ReasonsAdapter(NavigationDrawerActivity navigationDrawerActivity, List<ReasonModel> reasonModels, OnReasonChooseListener onReasonChooseListener) {
        this.reasonModels = reasonModels;
        this.onReasonChooseListener = onReasonChooseListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        language = PreferenceManager.getDefaultSharedPreferences(parent.getContext()).getString(ConstantStrings.LANG, "en");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reason, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final ReasonModel reason = reasonModels.get(position);

        holder.cbReason.setText(language.equals("en") ? reason.getNameEN() : reason.getNameAR());
        // The check is restored from the model, since a recycled holder keeps the previous row's
        // state.
        holder.cbReason.setChecked(reason.isSelected());
        // Checking a reason clears the others in this group; unchecking it clears the choice.
        holder.cbReason.setOnClickListener(v -> {
            if (holder.cbReason.isChecked()) {
                // Clearing every flag first, this one included, and then setting it again leaves
                // exactly one reason selected.
                for (ReasonModel other : reasonModels) {
                    other.setSelected(false);
                }
                reason.setSelected(true);
                // Redraws all rows so the previously checked box is unticked on screen.
                notifyDataSetChanged();
                // The listener gets the chosen reason and its current position in the list.
                onReasonChooseListener.select(reason, holder.getAdapterPosition());
            } else {
                // No redraw is needed here: the clicked box already shows unchecked and no other
                // row changed.
                reason.setSelected(false);
                onReasonChooseListener.unSelect();
            }
        });
    }

    @Override
    public int getItemCount() {
        return reasonModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbReason;

        public ViewHolder(View view) {
            super(view);
            cbReason = view.findViewById(R.id.cbReason);
        }
    }
}
