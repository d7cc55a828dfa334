/*
 * Declares an empty public class with no fields or methods.
 */
package com.evralin.lb2m.Unit_Tests;

public class LbmTest
{
}
