/*
 * Empty marker type; StaticConfig adds one instance per startup or cleanup element.
 */
package com.velronia.startup;

public final class StartupTask
{
}
