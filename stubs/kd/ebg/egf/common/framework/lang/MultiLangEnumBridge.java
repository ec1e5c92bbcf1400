/*
 * Stand-in for the gateway host's multi-language text: a default text with its resource id.
 */
package kd.ebg.egf.common.framework.lang;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resId;
    private final String system;

    public MultiLangEnumBridge(String text, String resId, String system) {
        this.text = text;
        this.resId = resId;
        this.system = system;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resId, system);
    }
}
