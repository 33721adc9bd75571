// Stand-in for Fabric's Kit: the base type of a kit passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
