/*
 * Stand-in for the gateway host's matching rules: keeps a bank record's fields as a JSON object.
 */
package kd.ebg.aqap.common.framework.match;

import com.google.gson.JsonObject;

import org.jdom2.Element;

public class MatchRule {
    private static final MatchRule INSTANCE = new MatchRule();

    public static MatchRule getInstance() {
        return INSTANCE;
    }

    public String getDetailJsonWithStructuredData(Element record) {
        JsonObject json = new JsonObject();
        for (Element field : record.getChildren()) {
            json.addProperty(field.getName(), field.getText());
        }
        return json.toString();
    }
}
