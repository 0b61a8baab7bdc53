/*
 * Declares an empty final class with no fields or methods.
 */
package com.velronia.syncrify.marker;

public final class ModuleMarker {

}
