/*
 * Stand-in for the gateway host's resource manager. It has no translations: every text is given
 * in its default (Chinese) form.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String system, Object... args) {
        return text;
    }
}
