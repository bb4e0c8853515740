// Stand-in for the Baidu search SDK's PoiIndoorResult: never produced, as the app makes no indoor searches.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
