/*
 * Plain stand-in for the host platform's log factory, written from this module's calls: a log
 * writes through java.util.logging under the class's name.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return logger::info;
    }
}
