package com.velronia.codec.base64;

/**
 *
 * @summary Signals an error while parsing.
 *
 */
final public class Base64ParseException extends Exception {

}
