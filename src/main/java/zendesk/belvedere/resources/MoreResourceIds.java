/*
 * Groups four fixed integer identifiers that other code reads by name.
 */
package zendesk.belvedere.resources;

/** Further resource identifiers. */
public final class MoreResourceIds {

    /**
     * Compile-time constant, so callers inline its value.
     */
    public static final int ID_ONE = 2131165271;

    public static final int ID_TWO = 2131165273;

    public static final int ID_THREE = 2131165275;

    public static final int ID_FOUR = 2131165277;
}
