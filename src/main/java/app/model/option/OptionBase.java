package app.model.option;

/**
 * The authorization's reply: code is its status ("200" ok), l the value cached under "he_l", and t
 * the time it was issued (yyyyMMddHHmmss), cached under "he_t".
 */
public class OptionBase {
    public String code, l, t;
}
