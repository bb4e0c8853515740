/*
 * Holds one custom permission name as a string constant.
 */
package com.talroto.donkeybus;

public final class Manifest {
    public static final class permission {
        static public final String donkeybus="getui.permission.GetuiService.com.xlbs.donkeybus";
    }
}
