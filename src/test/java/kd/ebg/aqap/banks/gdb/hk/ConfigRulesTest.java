package kd.ebg.aqap.banks.gdb.hk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The business-property switches and the CLOUD_TYPE labels the key-upload fields depend on. */
class ConfigRulesTest {

    @BeforeEach
    void setUp() {
        TestSupport.context(null);
    }

    @Test
    void switchesAreFalseWhenUnsetAndTrueForTheirValueInAnyCase() {
        assertFalse(BankBusinessConfig.isPreCloud());
        assertFalse(BankBusinessConfig.isPage());
        assertFalse(BankBusinessConfig.isFixed("UNTYPED-ACC"));
        TestSupport.property("CLOUD_TYPE", "pre");
        TestSupport.property("gdb_hk_detail_select", "0132");
        BankPropertyConfig.setAccNoType("FIXED-ACC", "Fixed");
        assertTrue(BankBusinessConfig.isPreCloud());
        assertTrue(BankBusinessConfig.isPage());
        assertTrue(BankBusinessConfig.isFixed("FIXED-ACC"));
    }

    @Test
    void cloudTypeOptionsAreLabelledAndKeyFieldsHideInPreMode() {
        PropertyConfigItem cloudType = new BankBusinessConfig().getAllPropertyConfigItems().stream()
                .filter(item -> "CLOUD_TYPE".equals(item.getKey())).findFirst().orElseThrow();
        assertEquals(List.of("标准模式", "前置机模式"), cloudType.getMlSourceNames().stream()
                .map(name -> name == null ? null : name.loadKDString()).collect(Collectors.toList()));
        assertEquals(List.of("NORMAL", "PRE"), cloudType.getSourceValues());
        List<BankLoginConfig> keyFields = new GDBHKMetaDataImpl().getBankPGPConfig();
        assertEquals(2, keyFields.size());
        for (BankLoginConfig field : keyFields) {
            assertEquals(new ShowByFieldAndVal("CLOUD_TYPE", "!前置机模式"), field.getShowByFieldAndVal());
        }
    }
}
