/*
 * Lists the barcodes scanned for one order, numbered from 1, each in an editable field. The String
 * array is the adapter's only data: an edit is written straight into it, so a caller holding the
 * same array sees it, and the callback then gets the new text and the row index.
 */
package com.zalronix.dots_driver.adapters;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.ScanOrderParcelActivity;
import com.zalronix.dots_driver.enums.ValidationType;
import com.zalronix.dots_driver.interfaces.OnEditBarcodeCallBack;
import com.zalronix.dots_driver.models.OrderModel;

/**
 * Scanned package barcodes, each editable; an edit is handed to the callback with the row index.
 */
public class ScannedBarcodesAdapter extends RecyclerView.Adapter<ScannedBarcodesAdapter.ViewHolder> {

    private String[] data;
    private OrderModel orderModel;
    private OnEditBarcodeCallBack onEditBarcodeCallBack;

    public ScannedBarcodesAdapter(ScanOrderParcelActivity scanOrderParcelActivity, String[] data, OrderModel orderModel, OnEditBarcodeCallBack onEditBarcodeCallBack) {
        this.data = data;
        this.orderModel = orderModel;
        this.onEditBarcodeCallBack = onEditBarcodeCallBack;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_scanned_barcode, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Row numbers are 1-based, so position 0 shows "1".
        holder.tvNumber.setText((position + 1) + "");
        // The text is set before the watcher compares, so binding never reports an edit.
        holder.etBarcode.setText(data[position]);
        // Numeric-only input applies when the order has scanning validation turned on and its type
        // is NUMERICAL; otherwise the field keeps the input type it already has.
        if (orderModel != null && orderModel.getScanningValidation()
                && ValidationType.NUMERICAL.toString().equals(orderModel.getScanningValidationType())) {
            holder.etBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNumber;
        EditText etBarcode;

        public ViewHolder(View view) {
            super(view);
            tvNumber = view.findViewById(R.id.tvNumber);
            etBarcode = view.findViewById(R.id.etBarcode);
            // The watcher is added once per holder, not on each bind, so a recycled field never
            // gets a second listener; it finds its row through getAdapterPosition at the moment of
            // the edit.
            etBarcode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int index = getAdapterPosition();
                    // Skips rows that are being removed or not yet laid out, and text equal to the
                    // stored value, so only real edits reach the callback.
                    if (index != RecyclerView.NO_POSITION && !s.toString().equals(data[index])) {
                        data[index] = s.toString();
                        onEditBarcodeCallBack.onClick(data[index], index);
                    }
                }
            });
        }
    }
}
