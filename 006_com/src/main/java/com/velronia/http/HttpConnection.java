package com.velronia.http;

import com.velronia.codec.base64.Base64ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class HttpConnection
{
	HttpURLConnection       connection;
	InputStream 			input;
	OutputStreamWriter      output;

	// The owning client is not kept
	public HttpConnection(HttpClient client)
	{
	}

	/**
	 * Both fields must be set first; a null input or output throws a NullPointerException.
	 */
	public final void closeStreams() throws IOException
	{
		input.close();
		output.close();
	}

	public final HttpURLConnection getConnection()
	{
		return connection;
	}

	public final InputStream getInput()
	{
		return input;
	}

	public final OutputStreamWriter getOutput()
	{
		return output;
	}

	private HttpConnection()
	{
	}

	/**
	 * This function can be called to start running a blocking call with a timeout. It ensures
	 * that the execution does not block more than the time specifed.
	 * @param t the blocking thread to execute
	 * @param timeout time in milliseconds to execute the function for at the most
	 * @throws Base64ParseException if the thread is still running after the timeout
	 */
	public static void startWithTimeout(Thread t, final long timeout) throws Base64ParseException
	{
		// An interrupt of the calling thread ends the wait early; the thread is then checked at
		// once and may be reported as timed out even before the full timeout.
		t.start();
		try
		{
			// Wait for the timeout. After timeout if still running
			// we will interrupt it.
			t.join(timeout);
		}
		catch (InterruptedException e)
		{
		}

		// If the thread is still running after the timeout, interrupt it and fail.

		if (t.isAlive())
		{
			// interrupt only requests a stop; the thread may keep running after the exception is
			// thrown.
			t.interrupt();
			throw new Base64ParseException();
		}
	}

}
