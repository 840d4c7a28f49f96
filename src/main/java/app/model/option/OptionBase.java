package app.model.option;

/**
 * Empty base type with no members or state.
 */
public class OptionBase {
}
