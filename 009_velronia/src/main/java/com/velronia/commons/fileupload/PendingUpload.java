/*
 * Package-private type with no fields or methods, so its instances hold no state.
 */
package com.velronia.commons.fileupload;

final class PendingUpload
{
}
