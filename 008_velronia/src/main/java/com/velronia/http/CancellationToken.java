package com.velronia.http;

/**
 * Asked between the chunks of a download whether it should go on.
 */
public interface CancellationToken {
	boolean shouldContinue();
}
