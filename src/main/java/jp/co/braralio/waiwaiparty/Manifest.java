/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package jp.co.braralio.waiwaiparty;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.braralio.waiwaiparty.permission.C2D_MESSAGE";
    }
}
