package com.mivitra.mapprovider.model;

import java.io.Serializable;

/**
 * Stand-in for the maker's map-provider library: the common type of MapProvider's answers,
 * which callers cast to the request's own response class.
 */
public abstract class MapProviderResponse implements Serializable {
}
