/*
 * Declares binding variable ids; its single id, _all, is zero.
 */
package ch.talvatro.app;

public class BR {
  public static final int _all = 0;
}
