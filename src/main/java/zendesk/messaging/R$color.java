/*
 * Holds int identifiers for colours, one public static final field per colour, so other code can
 * name a colour by field rather than by its raw number.
 */
package zendesk.messaging;

/**
 * Each field is a compile-time constant, so Java copies its value into every class that reads it,
 * and a changed number reaches those classes only when they are recompiled.
 */
public final class R$color {
  /**
   * Values rise in the same order as the names, and no two fields here share a value.
   */
  public static final int zui_attachment_indicator_color_inactive = 0x7F06015E;
  public static final int zui_cell_pending_indicator_color = 0x7F060162;
  public static final int zui_color_disabled = 0x7F06016D;
  public static final int zui_color_primary = 0x7F060171;
  public static final int zui_color_primary_dark = 0x7F060172;
  public static final int zui_color_transparent = 0x7F060176;
  public static final int zui_color_white_100 = 0x7F060177;
  public static final int zui_color_white_60 = 0x7F060178;
  public static final int zui_color_white_80 = 0x7F060179;
  public static final int zui_error_background_color = 0x7F06017B;
  public static final int zui_error_text_color = 0x7F06017C;
  public static final int zui_text_color_dark_primary = 0x7F060185;
  public static final int zui_text_color_dark_secondary = 0x7F060186;
  public static final int zui_text_color_light_primary = 0x7F060187;
}
