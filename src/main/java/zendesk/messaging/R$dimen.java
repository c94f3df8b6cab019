/*
 * Holds int identifiers for dimensions such as widths, sizes, spacings, margins and corner radii,
 * each exposed as a public static final constant.
 */
package zendesk.messaging;

/**
 * The class is final and declares no constructor, so Java supplies a default one; instances would
 * carry no state, since every field is static.
 */
public final class R$dimen {
  /**
   * The double-digit and single-digit counter widths are two unrelated identifiers, and nothing
   * here chooses between them.
   */
  public static final int zui_attachment_indicator_counter_width_double_digit = 0x7F070267;
  public static final int zui_attachment_indicator_counter_width_single_digit = 0x7F070268;
  public static final int zui_avatar_view_outline = 0x7F07026A;
  public static final int zui_avatar_view_size = 0x7F07026B;
  public static final int zui_cell_bubble_corner_radius = 0x7F07026E;
  public static final int zui_cell_response_option_stroke_width = 0x7F070278;
  public static final int zui_cell_response_options_horizontal_spacing = 0x7F07027A;
  public static final int zui_cell_vertical_spacing_default = 0x7F070285;
  public static final int zui_cell_vertical_spacing_group = 0x7F070286;
  public static final int zui_input_box_collapsed_side_margin = 0x7F07028E;
  public static final int zui_input_box_expanded_side_margin = 0x7F070291;
}
