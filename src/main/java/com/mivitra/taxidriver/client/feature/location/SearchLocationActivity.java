/*
 * Turns a typed address into one location. The search button and the keyboard's search key both
 * run onSearchClick. It geocodes the trimmed text through a map provider built on first use and,
 * on a match, returns the location to the caller and closes. Misses and errors show a toast and
 * leave the screen open for another try.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.mivitra.mapprovider.MapProvider;
import com.mivitra.mapprovider.api.MapProviderCallBack;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.mapprovider.model.MapProviderResponse;
import com.mivitra.mapprovider.model.PlaceDetailResponse;
import com.mivitra.mapprovider.model.SearchDetailResponse;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;

/**
 * Finds a typed address through the map provider's geocoding and returns it as RESULT_OK with the
 * SearchDetailResponse extra "searchResult". The extra "searchType" says what the address is for.
 */
public class SearchLocationActivity extends AppCompatActivity {

    public enum SearchType {
        drop
    }

    /**
     * Built on the first search and reused afterwards; it is set back to null after an auth error
     * so the next search builds a new one.
     */
    private MapProvider mapProvider;
    private EditText mAddressEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_location_activity);
        mAddressEdit = findViewById(R.id.edtSearchAddress);
        findViewById(R.id.btnSearchAddress).setOnClickListener(v -> onSearchClick());
        mAddressEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed; returning false leaves other editor actions to
            // their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchClick();
                return true;
            }
            return false;
        });
    }

    void onSearchClick() {
        String address = mAddressEdit.getText().toString().trim();
        // Blank or whitespace-only input does nothing, and no request is sent.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (mapProvider == null) {
            mapProvider = DropOffFragment.newMapProvider(this);
        }
        mapProvider.geoCoding(address, new MapProviderCallBack() {
            @Override
            public void onResponse(MapProviderResponse response) {
                // The response is read as a PlaceDetailResponse; a null search detail means the
                // address had no match.
                BookingLocation place = ((PlaceDetailResponse) response).getSearchDetail();
                if (place == null) {
                    Toast.makeText(SearchLocationActivity.this, R.string.address_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The location is wrapped in a SearchDetailResponse under "searchResult", the key
                // the caller reads in its activity result.
                setResult(RESULT_OK, new Intent().putExtra("searchResult", new SearchDetailResponse(place)));
                finish();
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(SearchLocationActivity.this, R.string.address_not_found, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthError() {
                Toast.makeText(SearchLocationActivity.this, R.string.server_unavailable, Toast.LENGTH_SHORT).show();
                // Clearing the provider makes the next search ask DropOffFragment.newMapProvider
                // for a fresh one.
                mapProvider = null;
            }

            @Override
            public void onNetworkError() {
                Toast.makeText(SearchLocationActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
