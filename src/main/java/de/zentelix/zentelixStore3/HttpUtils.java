/*
 * Declares the public class HttpUtils, which has no fields or methods.
 */
package de.zentelix.zentelixStore3;

public class HttpUtils {

}
