/*
 * Holds int identifiers for drawables, covering cell backgrounds, composer backgrounds,
 * response-option backgrounds, status icons, avatars and a divider. Each is a public static final
 * int that a reader passes along instead of a raw number.
 */
package zendesk.messaging;

/**
 * All fields are constant expressions, so reading code embeds the values at compile time rather
 * than loading this class.
 */
public final class R$drawable {
  public static final int zui_avatar_bot_default = 0x7F080175;
  public static final int zui_background_agent_cell = 0x7F080177;
  public static final int zui_background_cell_errored = 0x7F080179;
  public static final int zui_background_cell_file = 0x7F08017A;
  public static final int zui_background_cell_options_content = 0x7F08017B;
  public static final int zui_background_cell_options_footer = 0x7F08017C;
  public static final int zui_background_composer_inactive = 0x7F08017E;
  public static final int zui_background_composer_selected = 0x7F080180;
  public static final int zui_background_end_user_cell = 0x7F080181;
  /**
   * The plain and selected response-option backgrounds are two distinct values, so a caller must
   * pick one of them itself.
   */
  public static final int zui_background_response_option = 0x7F080183;
  public static final int zui_background_response_option_selected = 0x7F080184;
  public static final int zui_ic_default_avatar_16 = 0x7F08018C;
  public static final int zui_ic_insert_drive_file = 0x7F08018D;
  /**
   * The fail, pending and sent status icons are three separate constants; nothing in this class
   * maps a status onto one of them.
   */
  public static final int zui_ic_status_fail = 0x7F08018F;
  public static final int zui_ic_status_pending = 0x7F080190;
  public static final int zui_ic_status_sent = 0x7F080191;
  public static final int zui_view_stacked_response_options_divider = 0x7F080193;
}
