/*
 * Queries one account's balance over the bank's XML interface. pack builds the request,
 * configFactory and isForm decide how it is sent, and parse turns the reply into a single
 * BalanceInfo. Both pack and parse ask BankBusinessConfig.isFixed about the request's account
 * number and branch to a separate fixed layout. The two checks must keep agreeing, so that a reply
 * is read with the same layout its request was built with. Outgoing XML always passes through
 * PreUtil.pack, and incoming replies through PreUtil.parser.
 */
package kd.ebg.aqap.banks.gdb.hk.service.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.hk.BankBusinessConfig;
import kd.ebg.aqap.banks.gdb.hk.service.Packer;
import kd.ebg.aqap.banks.gdb.hk.service.utils.PreUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    public String getDeveloper() {
        return "";
    }

    /**
     * Non-fixed accounts use transaction code 0001, the same value getBizCode returns, and tag the
     * currency as CURRTYPE. The XML is serialised in the context charset with no indentation or
     * line separators before PreUtil wraps it.
     */
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        boolean isFixed = BankBusinessConfig.isFixed(bankBalanceRequest.getAcnt().getAccNo());
        if (isFixed) {
            return this.packFixed(bankBalanceRequest);
        }
        Element rootNode = Packer.createRootNode();
        Element messageNode = Packer.createMessageNode(rootNode, "0001", Packer.getSeqNo());
        Element body = JDomUtils.addChild(messageNode, "BODY");
        JDomUtils.addChild(body, "ACCOUNT", bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CURRTYPE", bankBalanceRequest.getBankCurrency());
        String xml = JDomUtils.root2StringNoIndentLineNoSeparator(rootNode, RequestContextUtils.getCharset());
        return PreUtil.pack(xml);
    }

    /**
     * This differs from the ordinary request only in transaction code 2070 and in naming the
     * currency element CURRENCY instead of CURRTYPE. Each call draws a new sequence number.
     */
    public String packFixed(BankBalanceRequest bankBalanceRequest) {
        Element rootNode = Packer.createRootNode();
        Element messageNode = Packer.createMessageNode(rootNode, "2070", Packer.getSeqNo());
        Element body = JDomUtils.addChild(messageNode, "BODY");
        JDomUtils.addChild(body, "ACCOUNT", bankBalanceRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CURRENCY", bankBalanceRequest.getBankCurrency());
        String xml = JDomUtils.root2StringNoIndentLineNoSeparator(rootNode, RequestContextUtils.getCharset());
        return PreUtil.pack(xml);
    }

    /**
     * Only return code 000 counts as success. Any other code, including a missing one, raises a
     * service exception that quotes it. A successful reply without BODY also raises.
     */
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String bankResponse) {
        boolean isFixed = BankBusinessConfig.isFixed(bankBalanceRequest.getAcnt().getAccNo());
        if (isFixed) {
            return parseFixed(bankBalanceRequest, bankResponse);
        }
        String xml = PreUtil.parser(bankResponse);
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        Element message = JDomUtils.getChildElement(root, "MESSAGE");
        Element commhead = JDomUtils.getChildElement(message, "COMMHEAD");
        String retCode = JDomUtils.getChildText(commhead, "RETCODE");
        Element body = JDomUtils.getChildElement(message, "BODY");
        if ("000".equals(retCode)) {
            if (null != body) {
                // BALANCE is mandatory, because the BigDecimal constructor throws on an absent or
                // non-numeric value. OKBALANCE is set only when non-empty, so the available
                // balance can stay unset.
                String currentBalance = JDomUtils.getChildText(body, "BALANCE");
                String availableBalance = JDomUtils.getChildText(body, "OKBALANCE");
                // The currency here comes from the bank's reply, not from the request as it does
                // in parseFixed.
                String bankCurrency = JDomUtils.getChildText(body, "CURRTYPE");
                BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(bankAcnt);
                balanceInfo.setCurrentBalance(new BigDecimal(currentBalance));
                if (!StringUtils.isEmpty(availableBalance)) {
                    balanceInfo.setAvailableBalance(new BigDecimal(availableBalance));
                }
                balanceInfo.setBankCurrency(bankCurrency);
                // The balance is stamped with the local clock at parse time, since no time is read
                // from the reply.
                balanceInfo.setBalanceDateTime(LocalDateTime.now());
                return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回 BODY 为空", "TodayBalanceImpl_0", "ebg-aqap-banks-gdb-hk"));
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%s。", "TodayBalanceImpl_1", "ebg-aqap-banks-gdb-hk"), retCode));
        }
    }

    /**
     * Applies the same envelope checks as parse but reads only BALANCE. The currency is copied
     * from the request, and both values go through the inherited setters instead of direct
     * BalanceInfo calls.
     */
    public EBBankBalanceResponse parseFixed(BankBalanceRequest bankBalanceRequest, String bankResponse) {
        String xml = PreUtil.parser(bankResponse);
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        Element message = JDomUtils.getChildElement(root, "MESSAGE");
        Element commhead = JDomUtils.getChildElement(message, "COMMHEAD");
        String retCode = JDomUtils.getChildText(commhead, "RETCODE");
        Element body = JDomUtils.getChildElement(message, "BODY");
        if ("000".equals(retCode)) {
            if (null != body) {
                List<BalanceInfo> balanceInfos = Lists.newArrayList();
                String balance = JDomUtils.getChildText(body, "BALANCE");
                BankAcnt bankAcnt = bankBalanceRequest.getAcnt();
                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(bankAcnt);
                this.setCurrentBalance(balanceInfo, balance);
                this.setBankCurrency(balanceInfo, bankBalanceRequest.getBankCurrency());
                balanceInfo.setBalanceDateTime(LocalDateTime.now());
                balanceInfos.add(balanceInfo);
                return new EBBankBalanceResponse(balanceInfos);
            } else {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回 BODY 为空", "TodayBalanceImpl_0", "ebg-aqap-banks-gdb-hk"));
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%s。", "TodayBalanceImpl_1", "ebg-aqap-banks-gdb-hk"), retCode));
        }
    }

    @Override
    public String getBizCode() {
        return "0001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("余额查询", "TodayBalanceImpl_2", "ebg-aqap-banks-gdb-hk");
    }

    /**
     * The endpoint comes from the exchangeUri bank parameter. The form-urlencoded content type is
     * added only in pre-cloud mode, which matches the condition in isForm.
     */
    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        String url = RequestContextUtils.getBankParameterValue("exchangeUri");
        connectionFactory.setUri(url);
        if (BankBusinessConfig.isPreCloud()) {
            connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    /**
     * Returns true only in pre-cloud mode when the exchange protocol equals http, ignoring case.
     * It returns false for https or any other protocol.
     */
    @Override
    public boolean isForm() {
        if (!BankBusinessConfig.isPreCloud()) {
            return false;
        }
        String protocol = RequestContextUtils.getExchangeProtocol();
        if ("http".equalsIgnoreCase(protocol)) {
            return true;
        }
        return false;
    }

    /**
     * Name of the form field that carries the packed message whenever isForm returns true.
     */
    @Override
    public String getFormKey() {
        return "cgb_data";
    }
}
