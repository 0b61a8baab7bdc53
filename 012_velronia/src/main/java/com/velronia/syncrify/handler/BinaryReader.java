/*
 * Accepts a request whose Content-type begins with application/octet-stream, lets Protocol read a
 * message from the body, and writes the answer to the response output stream. Protocol number 1 is
 * answered with version info, and every other number is passed to the protocol's own process
 * method. Errors are logged rather than sent back, and handle always returns true.
 */
package com.velronia.syncrify.handler;

import org.apache.commons.fileupload.FileUploadBase;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.RequestHandler;
import com.velronia.syncrify.firstsync.Protocol;

import java.net.SocketException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

/**
 * Reads binary protocol requests sent by clients and writes the responses back to them.
 */
public class BinaryReader extends RequestHandler {

	public static final String CONTENT_TYPE = "Content-type";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART = "multipart/";
	public static final String OCTET_STREAM = "application/octet-stream";

	public boolean handle() {

		try {
			String contentType = request.getHeader(CONTENT_TYPE);
			// A missing or different content type goes to the InvalidContentTypeException catch
			// below, so the body is never read.
			if (contentType == null || !contentType.startsWith(OCTET_STREAM)) {
				throw new FileUploadBase.InvalidContentTypeException("the request doesn't contain a " + OCTET_STREAM + " stream, content type header is " + contentType);
			}

			// Both stay -1 until a protocol is read, so failures before or during reading still
			// log a value for them.
			int pNumber = -1, clientJobNumber = -1;

			try {
				ServletInputStream  inStream; 
				ServletOutputStream outStream;
				inStream = request.getInputStream();

				Protocol protocol; 
				outStream = response.getOutputStream();
				protocol = Protocol.read(inStream, request.getRemoteAddr());
				if (protocol == null) {
					LoggingFW.log(40000, this, "Invalid protocol number.");
				} else {
					pNumber         = protocol.getProtocolNumber();
					clientJobNumber = protocol.getJobNumber();
					if (protocol.getProtocolNumber() == 1) {
						protocol.writeVersionInfo(outStream);
					} else { 
						protocol.process(request, inStream, outStream);
					}
				}

			}
			catch (java.lang.Throwable e) {
				// Failures caused by a SocketException are logged with the cause's message only,
				// without the stack trace passed on the other branch.
				if (e.getCause() != null && e.getCause() instanceof SocketException) LoggingFW.log(40000, this, "Network error occurred. JobNumber: " + clientJobNumber + "Client IP: " + request.getRemoteAddr() + ", pNumber: " + pNumber + ". Error: " + e.getCause().getMessage());
				else LoggingFW.log(40000, this, "Client IP: " + request.getRemoteAddr() + ", JobNumber: " + clientJobNumber + ", pNumber: " + pNumber + ". ERROR: " + e.getMessage(), e);
			}
		}
		catch (org.apache.commons.fileupload.FileUploadBase.InvalidContentTypeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}


}
