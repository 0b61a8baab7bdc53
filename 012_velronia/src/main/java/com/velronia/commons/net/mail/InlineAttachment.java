package com.velronia.commons.net.mail;

/**
 * Marks an attachment that is sent inline, as part of a "related" multipart, rather than as a separate file.
 */
public final class InlineAttachment {

}
