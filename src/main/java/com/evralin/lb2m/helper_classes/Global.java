package com.evralin.lb2m.helper_classes;

/**
 * Global class which works as central instance. Every class has access to the
 * parameters.
 */
public class Global
{
    //==========================================================================GLOBAL PARAMETERS===================================================================================
    public static Parameter Parameter = new Parameter();
}
