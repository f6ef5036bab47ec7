/*
 * Declares an empty public class with no fields or methods.
 */
package com.raltetec;

public class DataBindingTriggerClass {
}
