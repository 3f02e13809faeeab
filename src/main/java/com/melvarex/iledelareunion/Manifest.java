/*
 * Exposes this app's C2D_MESSAGE permission name as a string constant.
 */
package com.melvarex.iledelareunion;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.melvarex.iledelareunion.permission.C2D_MESSAGE";
    }
}
