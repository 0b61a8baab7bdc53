/*
 * Carries one string between the two sides: readBody reads it and writeBody writes it in the same
 * form, and parseFileNumber sets it before sending, as AsyncPollHandler does for its merge
 * confirmation. Its protocol id is 5; handle does nothing and writeResponse throws, so the message
 * is only sent or read whole.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public final class StringResponse extends ProtocolMessage {

    private String content = null;

    public StringResponse(int jobId, long env) {
        super(jobId, env);
    }

    @Override
    protected final String getPayload() {
        return "";
    }

    @Override
    public final int getProtocolId() {
        return 5;
    }

    @Override
    public final void writeResponse(OutputStream writer, int jobNumber, String message) {
        throw new RuntimeException("This class does not expect partial data");
    }

    @Override
    public final void handle(HttpServletRequest request, InputStream reader, OutputStream writer) {}

    @Override
    protected final void readBody(InputStream reader) throws VelroniaException, IOException {
        content = readString(reader);
    }

    @Override
    protected final void setPayload(String payload) {}

    public final void parseFileNumber(String value) {
        this.content = value;
    }

    @Override
    protected final void writeBody(OutputStream writer) {
        writeString(writer, content);
    }


}
