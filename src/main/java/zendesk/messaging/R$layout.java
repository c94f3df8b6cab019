/*
 * Holds int identifiers for layouts, covering the activity screen, message cells for agent and
 * end-user text, files and images, response and action options, article responses, dialogs,
 * avatars and the input box. Each is a public static final int that reading code uses to pick a
 * layout by field rather than by number.
 */
package zendesk.messaging;

/**
 * Every field is a compile-time constant inlined into reading classes, so changes here need those
 * classes rebuilt to take effect.
 */
public final class R$layout {
  /**
   * Values rise with the names and none repeat, so each identifier stands for one layout.
   */
  public static final int zui_activity_messaging = 0x7F0C0133;
  public static final int zui_cell_action_options = 0x7F0C0135;
  /**
   * Agent and end-user variants of the file and image cells are separate constants, so a caller
   * chooses by sender itself.
   */
  public static final int zui_cell_agent_file_view = 0x7F0C0136;
  public static final int zui_cell_agent_image_view = 0x7F0C0137;
  public static final int zui_cell_agent_message_view = 0x7F0C0138;
  public static final int zui_cell_articles_response = 0x7F0C013A;
  public static final int zui_cell_end_user_file_view = 0x7F0C013B;
  public static final int zui_cell_end_user_image_view = 0x7F0C013C;
  public static final int zui_cell_end_user_message = 0x7F0C013D;
  public static final int zui_cell_response_options = 0x7F0C013F;
  public static final int zui_cell_response_options_stacked = 0x7F0C0140;
  public static final int zui_cell_system_message = 0x7F0C0141;
  public static final int zui_cell_typing_indicator = 0x7F0C0142;
  public static final int zui_messaging_dialog = 0x7F0C0144;
  /**
   * The plain and selected option layouts are distinct values; choosing which to use is left to
   * the reading code.
   */
  public static final int zui_response_options_option = 0x7F0C0145;
  public static final int zui_response_options_selected_option = 0x7F0C0146;
  public static final int zui_view_action_option = 0x7F0C0147;
  public static final int zui_view_action_options_content = 0x7F0C0148;
  public static final int zui_view_agent_file_cell_content = 0x7F0C0149;
  public static final int zui_view_agent_image_cell_content = 0x7F0C014A;
  public static final int zui_view_articles_response_content = 0x7F0C014D;
  public static final int zui_view_attachments_indicator = 0x7F0C014E;
  public static final int zui_view_avatar = 0x7F0C014F;
  public static final int zui_view_end_user_file_cell_content = 0x7F0C0150;
  public static final int zui_view_end_user_image_cell_content = 0x7F0C0151;
  public static final int zui_view_end_user_message_cell_content = 0x7F0C0152;
  public static final int zui_view_input_box = 0x7F0C0153;
  /**
   * This name matches one in the view identifier class but holds a different value; both are int,
   * so a mix-up compiles and then refers to the wrong thing.
   */
  public static final int zui_view_messaging = 0x7F0C0154;
  public static final int zui_view_response_options_content = 0x7F0C0155;
  public static final int zui_view_system_message = 0x7F0C0156;
  public static final int zui_view_text_response_content = 0x7F0C0157;
  public static final int zui_view_typing_indicator_content = 0x7F0C0158;
}
