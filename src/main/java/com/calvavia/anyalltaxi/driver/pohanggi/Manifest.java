/*
 * Holds the package's C2D_MESSAGE permission name as a constant for code to refer to.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calvavia.anyalltaxi.driver.pohanggi.permission.C2D_MESSAGE";
    }
}
