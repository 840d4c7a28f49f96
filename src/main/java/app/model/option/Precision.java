/*
 * Two precision options, each carrying the lowercase label given to its constructor.
 */
package app.model.option;

public enum Precision {
    EXACT("exact"),

    FUZZY("fuzzy");

    public String label;

    Precision(String code) {
        this.label = code;
    }
}
