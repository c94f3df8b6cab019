/*
 * Holds the int identifier for a single theme.
 */
package zendesk.messaging;

public final class R$style {
  public static final int ZendeskActivityDefaultTheme = 0x7F120316;
}
