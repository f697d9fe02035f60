/*
 * Holds one custom permission name as a string constant for code to reference.
 */
package com.sysafen.sdk;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.sysafen.adsorbtestapp.permission.C2D_MESSAGE";
    }
}
