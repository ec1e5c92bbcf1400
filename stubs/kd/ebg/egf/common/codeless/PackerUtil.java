/*
 * Stand-in for the gateway host's packing helpers: here only the JDOM CDATA helper.
 */
package kd.ebg.egf.common.codeless;

import org.jdom2.CDATA;
import org.jdom2.Element;

public class PackerUtil {
    public static class JDomExtUtils {
        public static Element addChildCDData(Element parent, String name, String text) {
            Element child = new Element(name);
            child.addContent(new CDATA(text == null ? "" : text));
            parent.addContent(child);
            return child;
        }
    }
}
