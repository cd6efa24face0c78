/*
 * Shows the fare types as a single-choice list and returns the tapped row as the chosen type. The
 * rows are built in the enum's declared order, so a row's position is that type's ordinal. This is
 * why the checked row on entry and the position sent back both read the same "taxi_fare_type"
 * extra.
 */
package com.pririnor.taxiapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pririnor.taxiapp.Common.TaxiFareTypeEnum;

/**
 * The fare-type picker: lists the fare types with the one passed in "taxi_fare_type" checked, and
 * returns the chosen type's ordinal under the same extra.
 */
public class DialogTaxiFareActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_taxi_fare);
        // values() is in declaration order, so labels[i] is the label of the type whose ordinal is
        // i.
        TaxiFareTypeEnum[] taxiFareTypes = TaxiFareTypeEnum.values();
        String[] labels = new String[taxiFareTypes.length];
        for (int i = 0; i < taxiFareTypes.length; i++) {
            labels[i] = taxiFareTypes[i].getLabel();
        }
        ListView listViewFareTypes = findViewById(R.id.listview_fare_types);
        listViewFareTypes.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, labels));
        // With no extra the first row, REGULAR_TAXI, is checked.
        listViewFareTypes.setItemChecked(getIntent().getIntExtra("taxi_fare_type", 0), true);
        listViewFareTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> pParent, final View pView, final int pPosition, final long pId) {
                // The position goes back unchanged; it is a valid ordinal only because the list
                // holds exactly the values() labels.
                setResult(RESULT_OK, new Intent().putExtra("taxi_fare_type", pPosition));
                finish();
            }
        });
    }
}
