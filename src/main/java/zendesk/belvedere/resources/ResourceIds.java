/*
 * Holds two fixed integer identifiers, which the compiler inlines into code using them.
 */
package zendesk.belvedere.resources;

/** Attribute resource identifiers. */
public final class ResourceIds {

    public static final int ID_ONE = 2130968782;

    public static final int ID_TWO = 2130968783;
}
