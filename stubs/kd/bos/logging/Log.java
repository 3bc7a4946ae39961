/*
 * Plain stand-in for the host platform's log, written from this module's calls.
 */
package kd.bos.logging;

public interface Log {
    void info(String message);
}
