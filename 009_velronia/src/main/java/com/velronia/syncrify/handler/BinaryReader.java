/*
 * Accepts a binary protocol request whose Content-type header must start with
 * application/octet-stream. One ProtocolMessage is read from the request body and tagged with the
 * client address. Operation code 1 makes the message write itself to the response, and any other
 * code lets it process the request with both streams. Failures are logged rather than propagated,
 * and the handler reports the request as handled in every case.
 */
package com.velronia.syncrify.handler;

import org.apache.commons.fileupload.FileUploadBase;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.syncrify.protocol.ProtocolMessage;

import java.net.SocketException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

/**
 * Reads protocol messages sent with the content type application/octet-stream.
 */

public class BinaryReader extends AbstractPageHandler {
	 final static public String CONTENT_TYPE = "Content-type";
	 final static public String MULTIPART_FORM_DATA = "multipart/form-data";
     final static public String MULTIPART_MIXED = "multipart/mixed";	
     final static public String MULTIPART = "multipart/";
     final static public String OCTET_STREAM = "application/octet-stream";
	
	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		try {
			String contentType = request.getHeader( CONTENT_TYPE );
			// startsWith lets a header that has parameters after the type, such as a charset,
			// still pass.
			if (contentType == null || ! contentType.startsWith(OCTET_STREAM)){
				throw new FileUploadBase.InvalidContentTypeException(
	                    "the request doesn't contain a "
	                                  + OCTET_STREAM + " stream, content type header is " + contentType);
			}
			
		    // Both stay -1 until a message is parsed, so a -1 in the error log means the failure
		    // came before or during reading.
		    int pNumber = -1;
		    int jNumber = -1;
			try {
			    ServletInputStream inputStream = request.getInputStream();
			    ServletOutputStream	outputStream = response.getOutputStream();

	            ProtocolMessage pm = ProtocolMessage.readMessage(inputStream, request.getRemoteAddr());
	            if ( pm == null){
	                LoggingFW.log(LoggingFW.ERROR, this, "Invalid protocol number.");
	            }else{
	                pNumber = pm.getOperationCode();
	                jNumber = pm.getJobNumber(); 

	                if ( pm.getOperationCode() == 1){
	                    pm.send(outputStream);	                    
	                }else{
	                    pm.process(request, inputStream, outputStream);
	                }
	            }
			
			} catch (Throwable e) {
			    // When the cause is a SocketException, only its message is logged, without a stack
			    // trace; any other error is logged with the full trace.
			    if ( e.getCause()!= null && (e.getCause() instanceof SocketException)){
			        LoggingFW.log(LoggingFW.ERROR, this, "Network error occurred. JobNumber: " + jNumber + "Client IP: " + request.getRemoteAddr()  +", pNumber: " + pNumber + ". Error: " + e.getCause().getMessage());			        
			    }else{
			        LoggingFW.log(LoggingFW.ERROR, this, "Client IP: " + request.getRemoteAddr() + ", JobNumber: " + jNumber + ", pNumber: " + pNumber + ". ERROR: " + e.getMessage(), e);
			    }
			}
		} catch (FileUploadBase.InvalidContentTypeException e) {
		    LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		// Returns true even after a content type or protocol error; the error shows up only in the
		// log.
		return true;
	}
}
