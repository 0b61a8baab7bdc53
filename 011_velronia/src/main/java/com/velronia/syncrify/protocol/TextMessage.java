package com.velronia.syncrify.protocol;

import com.velronia.common.exceptions.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This message object contains the plain text data.  The message body
 * is a single string.
*/
public final class TextMessage extends Message {
  private String text;
  
  /**
   * Creates a new message with the client code and timestamp.
   */
  public TextMessage(int clientCode, long timestamp) {
  	super(clientCode, timestamp);
  }
  
  /**
    Returns the string representing the text
   */
  public final String getText() {
    return text;
  }
  
  protected final String getPrefix() {
    return "";
  }
  
  public final int getType() {
    return 1;
  }
  
  protected final void readFields(final InputStream is)
    throws ProtocolException, IOException {

    // An empty string reads back as "", distinct from the null a fresh message holds.
    text = readString(is);
  }
  
 
  /**
   * A null text throws NullPointerException in writeString.
   */
  protected final void writeFields(OutputStream os) throws IOException {
    
    // Basic structure of the packet
    writeString(os, this.text);
  }   

}
