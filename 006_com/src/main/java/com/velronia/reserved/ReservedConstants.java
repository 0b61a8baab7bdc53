/*
 * A final class with no members, so it holds no constants or behavior.
 */
package com.velronia.reserved;

public final class ReservedConstants {
}
