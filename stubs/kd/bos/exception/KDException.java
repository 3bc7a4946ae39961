/*
 * Plain stand-in for the host platform's base exception, written from this module's calls.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
