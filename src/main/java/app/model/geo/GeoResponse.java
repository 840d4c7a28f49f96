/*
 * Holds a geo lookup reply: a status and one location's name and code.
 */
package app.model.geo;

public class GeoResponse {
    public String status;
    public GeoLocation location;

    public static class GeoLocation {
        public String name;
        public String code;
    }

    public static class GeoMarker {
    }
}
