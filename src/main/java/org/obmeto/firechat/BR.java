/*
 * Holds three fixed int constants: _all 0, userData 1, callback 2.
 */
package org.obmeto.firechat;

public class BR {
    public static final int _all = 0;

    @SuppressWarnings("unused")
    public static final int callback = 2;
    public static final int userData = 1;
}
