package com.velronia.syncrify.client;

import core.LogSource;

/**
 * Source under whose name the status viewer writes its session lines.
 */
public final class SystemInfo implements LogSource {
}
