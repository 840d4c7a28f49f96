/*
 * A single value, OK, whose code is the text "200".
 */
package app.model.option;

/**
 * code holds the status line the service answers with.
 */
public enum ResponseCode {
    OK("200");

    public String code;

    ResponseCode(String code) {
        this.code = code;
    }
}
