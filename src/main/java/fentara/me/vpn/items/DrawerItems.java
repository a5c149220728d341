/*
 * An empty class that declares no fields or methods.
 */
package fentara.me.vpn.items;

public class DrawerItems {
}
