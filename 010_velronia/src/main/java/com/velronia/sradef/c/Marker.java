/*
 * Empty class; ClientAppLoader adds one instance to loadedApps per loaded mapping.
 */
package com.velronia.sradef.c;

public final class Marker {
}
