package com.velronia.syncrify.client;

import core.LogSource;

/**
 * Source under whose name the client service writes its own log lines.
 */
public final class ClientLogSource implements LogSource {
}
