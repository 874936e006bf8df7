// Stand-in for the Places library's PlaceAutocompleteFragment and the Places server behind it.
// Its view is one search input. A click on it focuses it; text submitted there of the form
// "lat, lng" becomes a Place at those coordinates, any other text an error Status.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.R;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocompleteFragment extends Fragment {

    public static final int STATUS_NOT_FOUND = 9012;

    private PlaceSelectionListener listener;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EditText input = new EditText(inflater.getContext());
        input.setId(R.id.place_autocomplete_search_input);
        input.setSingleLine(true);
        input.setHint("Search");
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnClickListener(v -> v.requestFocus());
        input.setOnEditorActionListener((v, actionId, event) -> {
            search(input.getText().toString());
            return true;
        });
        // The layout's fragment id goes to the returned view, so the input sits inside it.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addView(input);
        return view;
    }

    private void search(String text) {
        if (listener == null) return;
        String[] parts = text.split(",");
        try {
            if (parts.length == 2) {
                listener.onPlaceSelected(new Place(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]))));
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        listener.onError(new Status(STATUS_NOT_FOUND, "No place found for \"" + text + "\""));
    }
}
