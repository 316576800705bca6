package com.mivitra.mapprovider.api;

import com.mivitra.mapprovider.model.MapProviderResponse;

/**
 * Stand-in for the maker's map-provider library: the answer to a MapProvider request, on the
 * main thread. onAuthError means the map token was refused (the app then asks for a new one).
 */
public interface MapProviderCallBack {
    void onResponse(MapProviderResponse response);

    void onFailure(String error);

    void onAuthError();

    void onNetworkError();
}
