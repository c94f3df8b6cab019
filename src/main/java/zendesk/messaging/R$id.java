/*
 * Holds int identifiers for individual views, such as input box parts, cell fields, dialog
 * controls, article suggestion slots, connection banners and the toolbar. Each is a public static
 * final int, and its value can be compared with or passed wherever a view identifier is expected.
 * Some names here also appear in the layout class with different numbers, so the class a constant
 * is taken from matters.
 */
package zendesk.messaging;

/**
 * Fields are constant expressions that Java inlines into readers, so a renumbered field has no
 * effect on code compiled against the old value until that code is rebuilt.
 */
public final class R$id {
  /**
   * Values rise strictly down the list and none repeat, so each identifier names at most one view
   * here.
   */
  public static final int attachments_indicator_bottom_border = 0x7F09007F;
  public static final int attachments_indicator_counter = 0x7F090080;
  public static final int attachments_indicator_icon = 0x7F090081;
  /**
   * The inner_circle and input-related names lack the zui_ prefix carried by most other fields;
   * they are still ordinary constants of the same kind.
   */
  public static final int inner_circle = 0x7F090193;
  public static final int input_box_attachments_indicator = 0x7F090194;
  public static final int input_box_input_text = 0x7F090195;
  public static final int input_box_send_btn = 0x7F090196;
  /**
   * Values jump between this field and the previous one; nothing in this class needs them to be
   * consecutive.
   */
  public static final int zui_action_option_name = 0x7F09048B;
  public static final int zui_agent_message_avatar = 0x7F09048C;
  public static final int zui_agent_message_cell_text_field = 0x7F09048D;
  public static final int zui_answer_bot_action_options_header = 0x7F09048E;
  public static final int zui_article_snippet = 0x7F090490;
  public static final int zui_article_title = 0x7F090491;
  public static final int zui_avatar_image = 0x7F090492;
  public static final int zui_avatar_letter = 0x7F090493;
  public static final int zui_cell_action_options_container = 0x7F090494;
  public static final int zui_cell_file_app_icon = 0x7F09049B;
  public static final int zui_cell_file_container = 0x7F09049C;
  public static final int zui_cell_file_description = 0x7F09049D;
  public static final int zui_cell_file_upload_progress = 0x7F09049E;
  public static final int zui_cell_label_message = 0x7F09049F;
  public static final int zui_cell_label_supplementary_label = 0x7F0904A0;
  public static final int zui_cell_label_text_field = 0x7F0904A1;
  public static final int zui_cell_status_view = 0x7F0904A2;
  public static final int zui_cell_typing_indicator_image = 0x7F0904A3;
  /**
   * The dialog identifiers cover an input, its layout wrapper, a message, a title and the two
   * buttons as separate constants.
   */
  public static final int zui_dialog_input = 0x7F0904A5;
  public static final int zui_dialog_input_layout = 0x7F0904A6;
  public static final int zui_dialog_message = 0x7F0904A7;
  public static final int zui_dialog_negative_button = 0x7F0904A8;
  public static final int zui_dialog_positive_button = 0x7F0904A9;
  public static final int zui_dialog_title = 0x7F0904AA;
  public static final int zui_end_user_message_cell_text_field = 0x7F0904AB;
  public static final int zui_failed_message_delete = 0x7F0904AC;
  public static final int zui_failed_message_retry = 0x7F0904AD;
  public static final int zui_file_cell_name = 0x7F0904AE;
  public static final int zui_first_article_suggestion = 0x7F0904AF;
  public static final int zui_header_article_suggestions = 0x7F0904B0;
  public static final int zui_image_cell_image = 0x7F0904B1;
  /**
   * The zui_input_box and zui_view_input_box identifiers differ in value, so using one where the
   * other is meant finds a different view.
   */
  public static final int zui_input_box = 0x7F0904B2;
  public static final int zui_lost_connection_button = 0x7F0904B3;
  public static final int zui_lost_connection_label = 0x7F0904B4;
  public static final int zui_lost_connection_view = 0x7F0904B5;
  public static final int zui_message_copy = 0x7F0904B6;
  public static final int zui_progressBar = 0x7F0904B8;
  public static final int zui_recycler_view = 0x7F0904BA;
  public static final int zui_response_option_text = 0x7F0904BB;
  public static final int zui_response_options_recycler = 0x7F0904BC;
  public static final int zui_second_article_suggestion = 0x7F0904BD;
  public static final int zui_system_message_text = 0x7F0904BE;
  public static final int zui_third_article_suggestion = 0x7F0904BF;
  public static final int zui_toolbar = 0x7F0904C0;
  /**
   * The same name also exists in the layout class with another value; both are plain ints, so the
   * compiler cannot catch one passed where the other belongs.
   */
  public static final int zui_view_input_box = 0x7F0904C2;
  public static final int zui_view_messaging = 0x7F0904C3;
}
