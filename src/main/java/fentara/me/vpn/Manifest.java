/*
 * Holds the app's remote API permission name as a constant.
 */
package fentara.me.vpn;

public final class Manifest {
    public static final class permission {
        public static final String REMOTE_API = ".REMOTE_API";
    }
}
