/*
 * Plain stand-in for the host platform's business exception, written from this module's calls.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
