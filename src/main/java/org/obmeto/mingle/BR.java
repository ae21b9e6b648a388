/*
 * Integer ids for binding variable names, matching the id-to-name table in DataBinderMapperImpl.
 */
package org.obmeto.mingle;

public class BR {
  public static final int _all = 0;

  public static final int callback = 2;

  public static final int userData = 1;
}
