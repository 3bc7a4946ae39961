/*
 * Plain stand-in for the host platform's resource manager, written from this module's calls: the
 * message is given in its default language, formatted with the arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String message, String key, String project, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
