/*
 * Holds a city search reply: a status and the matching name and code pairs.
 */
package app.model;

import java.util.List;

public class SearchResponse {
    public String status;
    public List<SearchItem> items;

    public static class SearchItem {
        public String cityName;
        public String cityCode;
    }
}
