/*
 * Two choices, each carrying the code sent for it: EN with "en" and ZH_HANS with "zh".
 */
package app.model.option;

/**
 * code holds the language code sent with each request.
 */
public enum Language {
    EN("en"),

    ZH_HANS("zh");

    public String code;

    Language(String code) {
        this.code = code;
    }
}
