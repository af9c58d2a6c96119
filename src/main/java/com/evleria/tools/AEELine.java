/*
 * Holds four public int fields, all zero by default, and has no methods.
 */
package com.evleria.tools;

public class AEELine {
  public int sx = 0;
  public int sy = 0;
  public int ex = 0;
  public int ey = 0;
}
