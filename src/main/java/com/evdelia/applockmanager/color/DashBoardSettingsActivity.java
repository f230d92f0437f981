/*
 * Builds a color-picker screen: a toolbar with a custom title and back button, and a vertical
 * RecyclerView listing color code strings. In onCreate, fourteen string-array resources are read
 * and appended into one list in a fixed order. That list and this activity are handed to
 * DashBoardColorListAdapter, which supplies the rows. The back button only finishes the activity.
 */
package com.evdelia.applockmanager.color;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelia.applockmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DashBoardSettingsActivity extends AppCompatActivity{
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DashBoardColorListAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle=toolbar.findViewById(R.id.toolbar_title);
        // The toolbar must be installed as the action bar first, because getSupportActionBar on
        // the next lines returns it. Hiding the built-in title leaves only the custom
        // toolbar_title text visible.
        setSupportActionBar(toolbar);
        mTitle.setText("Select Color");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView imageView = findViewById(R.id.back_settings);
        // A final local lets the anonymous click listener below call finish on this activity.
        final DashBoardSettingsActivity activity =this;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        mRecyclerView = findViewById(R.id.color_codes_list);
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // item changes do not force a relayout of the whole view.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Appending order fixes list positions: red entries come first, blue-grey entries last.
        // For example, if the red array held 10 codes, the first pink code would sit at index 10.
        List<String> colorCodeList = new ArrayList<String>();
        String[] redColor = getResources().getStringArray(R.array.red_color_codes_list);
        colorCodeList.addAll(Arrays.asList(redColor));

        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.pink_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.purple_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.indigo_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.blue_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.lite_blue_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.teal_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.green_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.light_green_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.lime_green_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.yellow_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.orange_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.brown_color_codes_list)));
        colorCodeList.addAll(Arrays.asList(getResources().getStringArray(R.array.blue_grey_color_codes_list)));
        // The adapter receives the finished list plus this activity.
        mAdapter = new DashBoardColorListAdapter(colorCodeList,this);
        mRecyclerView.setAdapter(mAdapter);
    }
}
