/*
 * Shows a list of colour code strings as a picker: each bound row displays its code on a
 * background of that colour. A tap sets that code as the result of the owning
 * DashBoardSettingsActivity under "color" with RESULT_OK and finishes that activity.
 */
package com.evdelia.applockmanager.color;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelia.applockmanager.R;

import java.util.List;

/**
 * Lists colour codes, each row painted in its own colour; a tap returns that code under the
 * "color" extra and closes the picker.
 */
public class DashBoardColorListAdapter extends RecyclerView.Adapter<DashBoardColorListAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;

        public ViewHolder(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.color_code);
        }
    }

    private List<String> mDataset;
    /**
     * The adapter keeps no selection of its own; the chosen code leaves only through this
     * activity's result.
     */
    private final DashBoardSettingsActivity activity;

    public DashBoardColorListAdapter(List<String> myDataset, DashBoardSettingsActivity activity) {
        mDataset = myDataset;
        this.activity = activity;
    }

    @Override
    public DashBoardColorListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.color_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final String colorCode = mDataset.get(position);
        holder.mTextView.setText(colorCode);
        // Color.parseColor accepts forms such as "#FF0000" (opaque red) or "#80FF0000"; a string
        // it cannot parse throws IllegalArgumentException during binding.
        holder.mTextView.setBackgroundColor(Color.parseColor(colorCode));
        // Set again on each bind because holders are recycled; the listener captures this bind's
        // colorCode, not the position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("color", colorCode);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
