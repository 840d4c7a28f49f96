/*
 * Unit system options with single-letter labels: "i" for imperial and "m" for metric.
 */
package app.model.option;

public enum UnitSystem {

    IMPERIAL("i"),

    METRIC("m");

    public String label;

    UnitSystem(String code) {
        this.label = code;
    }

}
