/*
 * Declares an empty public class with no fields or methods.
 */
package org.obmeto.mingle;

public class DataBindingInfo {


}
