// Stand-in for the Fabric SDK's Kit: a service started through Fabric.with.
package io.fabric.sdk.android;

/**
 * Declares nothing in this stub, unlike Fabric's Kit, which is generic and has the abstract
 * methods that each kit implements.
 */
public abstract class Kit {
}
