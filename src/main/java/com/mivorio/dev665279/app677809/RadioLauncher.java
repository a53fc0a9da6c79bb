/*
 * Builds a one-column list from two parallel resource arrays, screen class names and their titles,
 * plus one extra row after them for feedback mail. Tapping a row opens the screen class at that
 * position, or starts the feedback e-mail intent for the last row.
 */
package com.mivorio.dev665279.app677809;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher screen: lists the radio screens by their titles and opens the one tapped; its last
 * entry writes the feedback e-mail.
 */
public class RadioLauncher extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.radio_launcher);
    }

    /**
     * With the toolbar on and neither the detail nor the parent hook returning true, the base
     * shows the toolbar without an Up arrow.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout first, so the lookup of R.id.screens below finds the
        // view.
        super.onCreate(savedInstanceState);
        // Classes must hold an entry for every title index.
        final String[] classes = getResources().getStringArray(R.array.radio_screen_classes);
        final String[] titles = getResources().getStringArray(R.array.radio_screen_titles);
        RecyclerView screens = (RecyclerView) findViewById(R.id.screens);
        screens.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        screens.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.radio_launcher_item, parent, false);
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                // The row just past the titles is the feedback row: with 3 titles, rows 0 to 2
                // open screens and row 3 sends mail.
                final boolean feedback = position == titles.length;
                ((TextView) holder.itemView).setText(feedback ? getString(R.string.Email24664_title) : titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (feedback) {
                            new Email24664().runIntent(RadioLauncher.this);
                        } else {
                            // The position is read when tapped, not when bound, because recycled
                            // holders are rebound to other rows.
                            startActivity(new Intent().setClassName(RadioLauncher.this, classes[holder.getAdapterPosition()]));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // One more row than titles, for the feedback entry.
                return titles.length + 1;
            }
        });
    }
}
