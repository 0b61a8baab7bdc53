/*
 * Accepts raw application/octet-stream posts from clients, reads one ProtocolMessage from the body
 * and lets it answer on the response stream. Any other content type is rejected and only logged.
 * Errors never escape, and handle returns true on every path.
 */
package com.velronia.syncrify.handler;

import org.apache.commons.fileupload.FileUploadBase;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.handler.TextRequestHandler;
import com.velronia.syncrify.transfer.ProtocolMessage;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpSession;

/**
 * This servlet handles the binary requests from the clients. It
 * delegates the request to the {@link ProtocolMessage} read from the stream.
 */
public class BinaryReader extends TextRequestHandler {

	public static final String CONTENT_TYPE = "Content-type";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART = "multipart/";
	public static final String OCTET_STREAM = "application/octet-stream";

	@Override
	public boolean handle() {
		try {
			// Check that we have a binary upload request
			String contentType = request.getHeader(CONTENT_TYPE);

			// startsWith lets parameters such as a charset follow the media type; a missing header
			// is rejected as well.
			if (contentType == null || !contentType.startsWith(OCTET_STREAM)) {
				throw new FileUploadBase.InvalidContentTypeException("the request doesn't contain a " + OCTET_STREAM + " stream, content type header is "
						+ contentType);
			}
			try {
				ServletInputStream input = request.getInputStream();
				ServletOutputStream output = response.getOutputStream();
				ProtocolMessage msg = ProtocolMessage.readMessage(input);
				if (msg == null) {
					LoggingFW.log(40000, this, "Invalid protocol number.");
				}
				else {
					// Protocol id 1 only gets the message header written back, without any further
					// handling of the input.
					if (msg.getProtocolId() == 1)
						msg.writeHeader(output);
					else
						msg.handle(request, input, output);
				}
				
				// getSession(false) avoids creating a session just to drop it; an existing one is
				// invalidated after each exchange.
				HttpSession session = request.getSession(false);
				if( session!= null){
					session.invalidate();
				}
			}
			catch (Throwable e) {
				// Catches everything raised while reading or handling the message, so the outer
				// catch sees only the content-type rejection.
				LoggingFW.log(40000, this, "Client IP: " + request.getRemoteAddr() + ". ERROR: " + e.getMessage(), e);
			}
		}
		catch (FileUploadBase.InvalidContentTypeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}
}
