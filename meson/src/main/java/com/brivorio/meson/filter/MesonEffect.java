/*
 * Caches one script-side effect's settings in Java fields. The constructor builds the six global
 * keys from the effect name once, and refresh reads those globals into offsetX, offsetY, blur,
 * alpha, inner and color. refresh must be called again to pick up later script changes.
 */
package com.brivorio.meson.filter;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.StringPair;

public class MesonEffect {
  private String name;
  private Blackboard blackboard;

  public int offsetX;
  public int offsetY;
  public double blur;
  public double alpha;
  public String inner;
  public int color;

  private StringPair alphaKey;
  private StringPair blurKey;
  private StringPair colorKey;
  private StringPair innerKey;
  private StringPair offsetXKey;
  private StringPair offsetYKey;

  public MesonEffect(Blackboard blackboard, String name) {
    this.blackboard = blackboard;
    this.name = name;
    alphaKey = blackboard.newStringPair(name, ".alpha");
    blurKey = blackboard.newStringPair(name, ".blur");
    colorKey = blackboard.newStringPair(name, ".color");
    innerKey = blackboard.newStringPair(name, ".inner");
    offsetXKey = blackboard.newStringPair(name, ".x");
    offsetYKey = blackboard.newStringPair(name, ".y");
  }

  public final void refresh() {
    // Color may be absent and is checked below, but the four numeric globals are unboxed directly.
    // Each must be present or refresh throws NullPointerException. Offsets are truncated toward
    // zero, for example 3.7 gives 3.
    Integer col = (Integer)blackboard.getGlobal(colorKey, Integer.class);
    offsetX = ((Double)blackboard.getGlobal(offsetXKey, Double.class)).intValue();
    offsetY = ((Double)blackboard.getGlobal(offsetYKey, Double.class)).intValue();
    blur = ((Double)blackboard.getGlobal(blurKey, Double.class)).doubleValue();
    alpha = ((Double)blackboard.getGlobal(alphaKey, Double.class)).doubleValue();
    inner = (String)blackboard.getGlobal(innerKey, String.class);
    if (col == null) color = 0;
    else {
      color = col.intValue();
      // Fold a translucent color's alpha into the effect alpha and make the color opaque
      if ((color & 0xff000000) != 0xff000000) {
        // The unsigned shift keeps the top byte non-negative. For 0x80FF0000, colorAlpha is 128,
        // alpha is scaled by 128/255 (about 0.5), and color becomes 0xFFFF0000.
        int colorAlpha = (color >>> 24);
        alpha *= (colorAlpha / 255.);
        color |= 0xff000000;
      }
    }
  }
}
