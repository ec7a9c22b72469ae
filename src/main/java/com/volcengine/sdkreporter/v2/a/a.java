package com.volcengine.sdkreporter.v2.a;

public class a {

  /** Turns the 1-based close reason into the 0-based enum ordinal that native code takes. */
  public static int a(int reason) {
    return reason - 1;
  }
}
