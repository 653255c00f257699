// Stand-in for the legacy Places API's autocomplete screen (play-services-places), which can't be
// had here: a plain form where the user types a place name, latitude and longitude; "Use this
// place" returns it as PlaceAutocomplete.getPlace reads it, back (or Cancel) returns
// RESULT_CANCELED. Declared in the app's manifest.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class PlaceAutocompleteActivity extends Activity {
    private EditText name;
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        String country = getIntent().getStringExtra(PlaceAutocomplete.EXTRA_COUNTRY);
        title.setText(country == null ? "Find a place" : "Find a place (" + country + ")");
        title.setTextSize(20);
        form.addView(title);

        name = field(form, "Place name", InputType.TYPE_CLASS_TEXT);
        latitude = field(form, "Latitude, e.g. 25.2048", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        longitude = field(form, "Longitude, e.g. 55.2708", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        Button use = new Button(this);
        use.setText("Use this place");
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPlace();
            }
        });
        form.addView(use);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        form.addView(cancel);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        form.addView(editText);
        return editText;
    }

    private void returnPlace() {
        String placeName = name.getText().toString().trim();
        if (TextUtils.isEmpty(placeName)) {
            name.setError("Type a place name");
            return;
        }
        Double lat = parse(latitude, -90, 90);
        Double lng = parse(longitude, -180, 180);
        if (lat == null || lng == null) {
            return;
        }
        Intent data = new Intent();
        // A fresh random id is made on every pick, so the same place chosen twice gets two ids,
        // unlike the Places API, where a place's id names that place.
        data.putExtra(PlaceAutocomplete.EXTRA_ID, UUID.randomUUID().toString());
        data.putExtra(PlaceAutocomplete.EXTRA_NAME, placeName);
        data.putExtra(PlaceAutocomplete.EXTRA_LATITUDE, lat.doubleValue());
        data.putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, lng.doubleValue());
        setResult(RESULT_OK, data);
        finish();
    }

    private static Double parse(EditText field, double min, double max) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        field.setError("A number from " + (int) min + " to " + (int) max);
        return null;
    }
}
