/*
 * Declares a final class with no fields or methods.
 */
package com.velronia.commons.ant;

public final class AntUtils
{

}
