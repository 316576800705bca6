package com.mivitra.mapprovider.model;

/**
 * Stand-in for the maker's map-provider library: the place picked in a location search, handed
 * back between screens as a Serializable extra.
 */
public class SearchDetailResponse extends MapProviderResponse {
    private final BookingLocation searchDetail;

    public SearchDetailResponse(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }

    public BookingLocation getSearchDetail() {
        return searchDetail;
    }
}
