/*
 * Fetches account transaction details for a date range. pack sends one request with the account,
 * currency, start date and end date, and parse maps each RECORD in the reply to a DetailInfo.
 * There is no paging loop, and match offers this class only when BankBusinessConfig.isPage is
 * false. The bank can signal an empty outcome in several ways, and parse turns each of them into
 * an empty response instead of an error. Endpoint, content type and form submission follow the
 * pre-cloud and protocol rules in configFactory and isForm.
 */
package kd.ebg.aqap.banks.gdb.hk.service.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdb.hk.BankBusinessConfig;
import kd.ebg.aqap.banks.gdb.hk.service.Packer;
import kd.ebg.aqap.banks.gdb.hk.service.utils.PreUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Dates are written in BASIC_ISO_DATE form, so the range is sent as two eight-digit yyyyMMdd
     * values. Transaction code 0024 matches the value getBizCode returns.
     */
    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element rootNode = Packer.createRootNode();
        Element messageNode = Packer.createMessageNode(rootNode, "0024", Packer.getSeqNo());
        Element body = JDomUtils.addChild(messageNode, "BODY");
        JDomUtils.addChild(body, "ACCOUNT", bankDetailRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CURRTYPE", bankDetailRequest.getBankCurrency());
        JDomUtils.addChild(body, "BEGINDATE", bankDetailRequest.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "ENDDATE", bankDetailRequest.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));

        String xml = JDomUtils.root2StringNoIndentLineNoSeparator(rootNode, RequestContextUtils.getCharset());
        return PreUtil.pack(xml);
    }

    /**
     * The result list starts empty and is returned unchanged in every no-data case: error code
     * EBBP1012 inside BODY, a missing BODY under return code 000, and return codes 251 and 242.
     * Any other return code throws.
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String bankResponse) {
        List<DetailInfo> result = new ArrayList<>(8);
        // Rewrites the declared encoding in the raw reply from UTF-8 to GBK before unwrapping and
        // parsing. Only the exact text encoding="UTF-8" is replaced (every occurrence). A
        // declaration written any other way, such as lower case or single quotes, is left as it
        // is.
        if (bankResponse.contains("encoding=\"UTF-8\"")) {
            bankResponse = bankResponse.replace("encoding=\"UTF-8\"", "encoding=\"GBK\"");
            logger.info("银行xml报文头返回编码是UTF-8，转到GBK");
        }
        String xml = PreUtil.parser(bankResponse);
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        Element message = JDomUtils.getChildElement(root, "MESSAGE");
        Element commhead = JDomUtils.getChildElement(message, "COMMHEAD");
        String retCode = JDomUtils.getChildText(commhead, "RETCODE");
        Element body = JDomUtils.getChildElement(message, "BODY");
        if ("000".equals(retCode)) {
            if (null != body) {
                // Read with JDOM's own getChildText, which gives null when ERRORCODE is absent, so
                // parsing falls through to the records.
                String errorCode = body.getChildText("ERRORCODE");
                if ("EBBP1012".equals(errorCode)) {
                    return new EBBankDetailResponse(result);
                }
                Element records = JDomUtils.getChildElement(body, "RECORDS");
                // After a successful return code, a BODY without RECORDS is an error. A RECORDS
                // element with no RECORD children yields an empty list instead.
                if (records == null) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行没有返回记录。", "DetailImpl_0", "ebg-aqap-banks-gdb-hk"));
                } else {
                    List<Element> recordList = records.getChildren("RECORD");
                    if (recordList != null) {
                        Iterator<Element> recordIterator = recordList.iterator();
                        while (recordIterator.hasNext()) {
                            Element record = recordIterator.next();
                            String dealDate = JDomUtils.getChildText(record, "DEALDATE");
                            String dealTime = JDomUtils.getChildText(record, "DEALTIME");
                            String loanSign = JDomUtils.getChildText(record, "LOANSIGN");
                            String tranAmt = JDomUtils.getChildText(record, "TRANAMT");
                            String balanceAmt = JDomUtils.getChildText(record, "BALANCEAMT");
                            String rcvAccNo = JDomUtils.getChildText(record, "RCVACCNO");
                            String rcvAccName = JDomUtils.getChildText(record, "RCVACCNAME");
                            String dealBranch = JDomUtils.getChildText(record, "DEALBRANCH");
                            String postScript = JDomUtils.getChildText(record, "POSTSCRIPT");
                            // The account number and currency come from the request. Only the
                            // counterparty, branch, amounts, time, balance and postscript come
                            // from the record.
                            DetailInfo detailInfo = new DetailInfo();
                            detailInfo.setAccNo(bankDetailRequest.getAcnt().getAccNo());
                            detailInfo.setOppAccNo(rcvAccNo);
                            detailInfo.setOppAccName(rcvAccName);
                            detailInfo.setOppBankName(dealBranch);
                            detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
                            // LOANSIGN + marks a credit and - marks a debit, and the other side is
                            // set to zero. Any other value leaves both amounts unset, and TRANAMT
                            // is parsed only in these two branches.
                            if ("+".equalsIgnoreCase(loanSign)) {
                                detailInfo.setCreditAmount(new BigDecimal(tranAmt));
                                detailInfo.setDebitAmount(BigDecimal.ZERO);
                            }

                            if ("-".equalsIgnoreCase(loanSign)) {
                                detailInfo.setDebitAmount(new BigDecimal(tranAmt));
                                detailInfo.setCreditAmount(BigDecimal.ZERO);
                            }

                            // A record without DEALDATE stops the whole parse with an exception,
                            // and the records collected so far are discarded.
                            if (!StringUtils.isEmpty(dealDate)) {
                                LocalDateTime transDateTime;
                                try {
                                    // DEALDATE and DEALTIME are joined and parsed as
                                    // yyyyMMddHHmmss, so DEALTIME must be exactly six digits. For
                                    // example, a DEALTIME of 093015 gives 09:30:15, and a missing
                                    // time is padded with 000000 to give midnight. Any mismatch
                                    // raises the format exception below.
                                    if (!StringUtils.isEmpty(dealTime)) {
                                        transDateTime = LocalDateTime.parse(dealDate + dealTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                                    } else {
                                        transDateTime = LocalDateTime.parse(dealDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                                    }

                                    detailInfo.setTransTime(transDateTime);
                                    detailInfo.setTransDate(transDateTime.toLocalDate());
                                } catch (DateTimeParseException e) {
                                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易时间格式化异常。", "DetailImpl_1", "ebg-aqap-banks-gdb-hk"));
                                }

                                // The balance after the transaction is optional and stays unset
                                // when the field is empty.
                                if (!StringUtils.isEmpty(balanceAmt)) {
                                    detailInfo.setBalance(new BigDecimal(balanceAmt));
                                }

                                detailInfo.setExplanation(postScript);
                                // MatchRule converts the whole record element into a JSON string,
                                // which is stored on the detail as its json map.
                                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(record);
                                detailInfo.setJsonMap(jsonStr);
                                result.add(detailInfo);
                            } else {
                                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的交易日期为空。", "DetailImpl_2", "ebg-aqap-banks-gdb-hk"));
                            }
                        }
                    }
                }
            }

            return new EBBankDetailResponse(result);
        } else if ("251".equals(retCode)) {
            logger.info("查询当日交易明细返回响应码251, 此段时间内无交易。");
            return new EBBankDetailResponse(result);
        } else if ("242".equals(retCode)) {
            logger.info("查询当日交易明细返回响应码242, 无符合条件的交易记录。");
            return new EBBankDetailResponse(result);
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%s。", "DetailImpl_3", "ebg-aqap-banks-gdb-hk"), retCode));
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "0024";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_4", "ebg-aqap-banks-gdb-hk");
    }

    /**
     * The endpoint is the exchangeUri bank parameter. The form-urlencoded header is added only in
     * pre-cloud mode.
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
     * Form submission, under the cgb_data key, happens only in pre-cloud mode when the protocol
     * equals http, ignoring case.
     */
    @Override
    public boolean isForm() {
        String protocol = RequestContextUtils.getExchangeProtocol();
        if (!BankBusinessConfig.isPreCloud()) {
            return false;
        } else {
            if ("http".equalsIgnoreCase(protocol)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public String getFormKey() {
        return "cgb_data";
    }

    /**
     * Reports this implementation as applicable only when paging is not configured, because pack
     * sends a single request for the whole date range.
     */
    @Override
    public boolean match(BankDetailRequest request) {
        return !BankBusinessConfig.isPage();
    }
}
