/*
 * Stand-in for the gateway host's metadata template: it keeps what a bank version sets and gives
 * the host's own connection fields (exchangeIp, exchangePort, exchangeProtocol, charset).
 */
package kd.ebg.aqap.common.framework.bank.meta.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class FBEMetaDataTemplate {
    protected String protocol;
    protected boolean isProtocolReadonly;
    private int timeOut;
    private String charSet;
    private String bankName;
    private String bankVersionID;
    private String bankShortName;
    private String bankVersionName;
    private String description;
    private List<String> keyNames;

    public void setExchangeProtocol(String protocol, boolean readonly) {
        this.protocol = protocol;
        this.isProtocolReadonly = readonly;
    }

    public abstract List<BankLoginConfig> getBankLoginBanksConfig();

    public List<BankLoginConfig> getBankLoginConfig() {
        return new ArrayList<>(getBankLoginBanksConfig());
    }

    public List<BankLoginConfig> getBankFrontConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeIp", new MultiLangEnumBridge("前置机IP", "", ""),
                        new MultiLangEnumBridge("银行前置机或银行服务的地址。", "", ""), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort", new MultiLangEnumBridge("前置机端口", "", ""),
                        new MultiLangEnumBridge("银行前置机或银行服务的端口。", "", ""), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol", getMlExProtocolName(),
                        Lists.newArrayList("HTTP", "HTTPS"), protocol, isProtocolReadonly, true, false),
                BankLoginConfigUtil.getMlBankLoginConfig("charset", new MultiLangEnumBridge("字符集", "", ""),
                        Lists.newArrayList("UTF-8", "GBK"), charSet, false, true, false));
    }

    public MultiLangEnumBridge getMlExProtocolName() {
        return new MultiLangEnumBridge("通信协议", "", "");
    }
}
