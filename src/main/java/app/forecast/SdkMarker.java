/*
 * Declares an empty interface, with no methods or constants.
 */
package app.forecast;

public interface SdkMarker {
}
