package com.calsatra.push;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Load Arimo font typefaces.
 */
public class TypefaceLoader {
  public static Typeface boldTypeface;
  public static Typeface regularTypeface;

  /**
   * Load typefaces from context assets.
   *
   * @param context Context from which to access the assets.
   */
  public TypefaceLoader(Context context) {
    // Sets static fields, so the getters return null until one instance has been constructed. Each
    // construction reloads both fonts.
    boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ArimoBold.ttf");
    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ArimoRegular.ttf");
  }

  public static Typeface getBoldTypeface() {
    return boldTypeface;
  }

  public static Typeface getRegularTypeface() {
    return regularTypeface;
  }
}
