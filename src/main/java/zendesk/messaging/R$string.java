/*
 * Holds int identifiers for text entries, including accessibility descriptions, button labels,
 * dialog hints and errors, connection labels, and message log texts. Each is a public static final
 * int, so a reader refers to a string by field rather than by number.
 */
package zendesk.messaging;

/**
 * Fields are constant expressions, so Java inlines them wherever they are read.
 */
public final class R$string {
  /**
   * The four attachment-indicator accessibility entries are separate values for the general, none,
   * one and many cases; picking among them by count is left to the caller.
   */
  public static final int zui_attachment_indicator_accessibility = 0x7F110297;
  public static final int zui_attachment_indicator_n_attachments_selected_accessibility = 0x7F110298;
  public static final int zui_attachment_indicator_no_attachments_selected_accessibility = 0x7F110299;
  public static final int zui_attachment_indicator_one_attachments_selected_accessibility = 0x7F11029A;
  public static final int zui_button_label_no = 0x7F11029C;
  public static final int zui_button_label_yes = 0x7F11029D;
  /**
   * The singular and plural suggested-article headers are two constants, so the caller decides
   * which one fits the number of articles.
   */
  public static final int zui_cell_text_suggested_article_header = 0x7F11029E;
  public static final int zui_cell_text_suggested_articles_header = 0x7F11029F;
  public static final int zui_default_bot_name = 0x7F1102A0;
  public static final int zui_dialog_email_error = 0x7F1102A1;
  public static final int zui_dialog_email_hint = 0x7F1102A2;
  public static final int zui_hint_type_message = 0x7F1102A6;
  public static final int zui_label_reconnecting = 0x7F1102AB;
  public static final int zui_label_reconnecting_failed = 0x7F1102AC;
  public static final int zui_label_send = 0x7F1102AD;
  public static final int zui_label_tap_retry = 0x7F1102AF;
  /**
   * Names ending in _formatter mark entries meant to take inserted values, unlike the fixed
   * messages around them.
   */
  public static final int zui_message_log_article_opened_formatter = 0x7F1102B0;
  public static final int zui_message_log_article_suggestion_message = 0x7F1102B1;
  public static final int zui_message_log_attachment_sending_failed = 0x7F1102B2;
  public static final int zui_message_log_default_visitor_name = 0x7F1102B3;
  public static final int zui_message_log_message_attachment_type_not_supported = 0x7F1102B4;
  public static final int zui_message_log_message_attachments_not_supported = 0x7F1102B5;
  public static final int zui_message_log_message_failed_to_send = 0x7F1102B6;
  public static final int zui_message_log_message_file_exceeds_max_size = 0x7F1102B7;
  public static final int zui_message_log_transfer_option_selection_formatter = 0x7F1102B8;
  public static final int zui_toolbar_title = 0x7F1102BA;
}
