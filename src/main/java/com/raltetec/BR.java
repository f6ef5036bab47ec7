/*
 * Integer ids for bindable properties; the data-binding mapper maps them back to names.
 */
package com.raltetec;

public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
