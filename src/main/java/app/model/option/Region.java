/*
 * Two region options, each carrying the lowercase label given to its constructor.
 */
package app.model.option;

public enum Region {
    WORLD("world"),

    CN("cn");

    public String label;

    Region(String code) {
        this.label = code;
    }
}
