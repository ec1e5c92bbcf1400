/*
 * Builds and reads paged transaction-detail queries for one account and currency over a date
 * range. pack writes the request for the page held in the inherited current-page state. parse
 * turns the returned records into DetailInfo objects and then either advances that page or sets
 * the last-page flag, so pack and parse must alternate on the same instance for paging to move
 * forward. configFactory and isForm pick the endpoint and whether the body is posted as a form
 * field named by getFormKey, both driven by the pre-cloud setting.
 */
package kd.ebg.aqap.banks.gdb.hk.service.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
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

public class DetailPageImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailPageImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element root = Packer.createRootNode();
        // The message carries the same code that getBizCode returns, plus a fresh sequence number
        // from Packer.
        Element message = Packer.createMessageNode(root, "0132", Packer.getSeqNo());
        Element body = JDomUtils.addChild(message, "BODY");
        JDomUtils.addChild(body, "ACCOUNT", bankDetailRequest.getAcnt().getAccNo());
        JDomUtils.addChild(body, "CURRTYPE", bankDetailRequest.getBankCurrency());
        // BASIC_ISO_DATE writes eight digits, year then month then day, with no separators.
        JDomUtils.addChild(body, "BEGINDATE", bankDetailRequest.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));// 起始日期
        JDomUtils.addChild(body, "ENDDATE", bankDetailRequest.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));// 结束日期
        // The page size is fixed at 10; the end of the data is detected in parse from LASTPAGE,
        // not from the record count.
        JDomUtils.addChild(body, "PAGESIZE", "10");
        String pageTag = this.getCurrentPage();
        // An unset or zero page is normalized to 1 and stored back, so parse later increments from
        // 1 to 2 rather than failing on an empty string.
        if (StringUtils.isEmpty(pageTag) || "0".equals(pageTag)) {
            pageTag = "1";
            this.setCurrentPage("1");
        }
        JDomUtils.addChild(body, "PAGENO", pageTag);
        String result = JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
        return PreUtil.pack(
                result
            );

    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseText) {
        // This list stays empty for the empty-page, 251 and 242 cases, so callers get a response
        // with zero records rather than null.
        List<DetailInfo> result = new ArrayList<>(8);
        // 报文头里面返回的是utf-8，转到gbk
        if (responseText.contains("encoding=\"UTF-8\"")) {
            // Only the exact text encoding="UTF-8", uppercase and in double quotes, is rewritten;
            // any other spelling passes through unchanged.
            responseText = responseText.replace("encoding=\"UTF-8\"", "encoding=\"GBK\"");
            logger.info("银行xml报文头返回编码是UTF-8，转到GBK");
        }
        // 解码
        String xml = PreUtil.parser(responseText);
        Element root = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        Element message = JDomUtils.getChildElement(root, "MESSAGE");
        Element commHead = JDomUtils.getChildElement(message, "COMMHEAD");
        String retCode = JDomUtils.getChildText(commHead, "RETCODE");
        Element body = JDomUtils.getChildElement(message, "BODY");

        // Only "000" is treated as success; every other code goes to the else branch, which always
        // ends paging.
        if ("000".equals(retCode)) {
            // If the response is successful but has no BODY, an empty response is returned and
            // neither the page counter nor the last-page flag changes.
            if (null != body) {
                String ERRORCODE = body.getChildText("ERRORCODE");
                if ("EBBP1012".equals(ERRORCODE)) {// EBBP1012报错，说明是空页
                    this.setLastPage(true);
                    return new EBBankDetailResponse(result);
                }
                String LASTPAGE = body.getChildText("LASTPAGE");
                if ("Y".equals(LASTPAGE)) {//Y，是最后一页，停止不再查询
                    this.setLastPage(true);
                } else {
                    //不是最后一页，推进当前已解析的页数
                    String pageTag = this.getCurrentPage();
                    // The stored page is incremented as text, so "1" becomes "2" and the next pack
                    // requests page 2.
                    this.setCurrentPage((Integer.parseInt(pageTag) + 1) + "");
                }

                // Paging state is already updated at this point, so a missing RECORDS element
                // throws with the counter already advanced.
                Element records = JDomUtils.getChildElement(body, "RECORDS");
                if (records == null) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行没有返回记录。", "DetailImpl_0", "ebg-aqap-banks-gdb-hk"));
                }

                List<Element> recordList = records.getChildren("RECORD");
                if (recordList != null) {
                    for (Element record : recordList) {
                        String dealDate = JDomUtils.getChildText(record, "DEALDATE");
                        String dealTime = JDomUtils.getChildText(record, "DEALTIME");
                        String loanSign = JDomUtils.getChildText(record, "LOANSIGN");
                        String TRANAMT = JDomUtils.getChildText(record, "TRANAMT");
                        String BALANCEAMT = JDomUtils.getChildText(record, "BALANCEAMT");
                        String RCVACCNO = JDomUtils.getChildText(record, "RCVACCNO");
                        String RCVACCNAME = JDomUtils.getChildText(record, "RCVACCNAME");
                        String DEALBRANCH = JDomUtils.getChildText(record, "DEALBRANCH");
                        String POSTSCRIPT = JDomUtils.getChildText(record, "POSTSCRIPT");

                        DetailInfo detailInfo = new DetailInfo();
                        detailInfo.setAccNo(bankDetailRequest.getAcnt().getAccNo());
                        detailInfo.setOppAccNo(RCVACCNO);
                        detailInfo.setOppAccName(RCVACCNAME);
                        detailInfo.setOppBankName(DEALBRANCH);

                        detailInfo.setCurrency(bankDetailRequest.getBankCurrency());
                        // A LOANSIGN of "+" sets credit and a zero debit, and "-" sets debit and a
                        // zero credit; any other sign leaves both amounts unset. TRANAMT must be a
                        // plain decimal string, or BigDecimal throws.
                        if ("+".equalsIgnoreCase(loanSign)) {
                            detailInfo.setCreditAmount(new BigDecimal(TRANAMT));
                            detailInfo.setDebitAmount(BigDecimal.ZERO);
                        }
                        if ("-".equalsIgnoreCase(loanSign)) {
                            detailInfo.setDebitAmount(new BigDecimal(TRANAMT));
                            detailInfo.setCreditAmount(BigDecimal.ZERO);
                        }

                        if (!StringUtils.isEmpty(dealDate)) {
                            LocalDateTime transDateTime;
                            try {
                                if (!StringUtils.isEmpty(dealTime)){
                                    // The date and time are joined into yyyyMMddHHmmss, so a
                                    // DEALTIME of "093015" gives 09:30:15 on DEALDATE. A missing
                                    // time means midnight. A time that is not exactly six digits
                                    // fails here and becomes a service exception.
                                    transDateTime = LocalDateTime.parse(dealDate + dealTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                                }else {
                                    transDateTime = LocalDateTime.parse(dealDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                                }
                                detailInfo.setTransTime(transDateTime);
                                detailInfo.setTransDate(transDateTime.toLocalDate());

                            } catch (DateTimeParseException e) {
                                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易时间格式化异常。", "DetailImpl_1", "ebg-aqap-banks-gdb-hk"));
                            }

                        } else {
                            // A record without a deal date aborts the whole page, and records
                            // already collected from it are discarded.
                            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的交易日期为空。", "DetailImpl_2", "ebg-aqap-banks-gdb-hk"));
                        }

                        // The balance is left unset when BALANCEAMT is empty.
                        if (!StringUtils.isEmpty(BALANCEAMT)) {
                            detailInfo.setBalance(new BigDecimal(BALANCEAMT));
                        }
                        detailInfo.setExplanation(POSTSCRIPT);

                        // 取结构化信息
                        String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(record);
                        detailInfo.setJsonMap(jsonStr);
                        result.add(detailInfo);

                    }
                }
            }
            return new EBBankDetailResponse(result);
        } else {
            // The last-page flag is set before the code checks, so paging stops whether the code
            // yields empty data or an exception.
            this.setLastPage(true);
            if ("251".equals(retCode)) {   //返回哪些重码要作为正常的空数据进行返回
                logger.info("查询当日交易明细返回响应码251, 此段时间内无交易。");
                return new EBBankDetailResponse(result);
            }
            if ("242".equals(retCode)) {
                logger.info("查询当日交易明细返回响应码242, 无符合条件的交易记录。");
                return new EBBankDetailResponse(result);
            }

            // For any other code the exception message includes the returned code.
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("本次查询返回了非正常的返回码：%s。", "DetailImpl_3", "ebg-aqap-banks-gdb-hk"), retCode)
            );
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "0132";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("分页查询交易明细", "DetailPageImpl_4", "ebg-aqap-banks-gdb-hk");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The endpoint comes from the bank parameter exchangeUri; the form content type is added
        // only in pre-cloud mode, matching isForm.
        String url = RequestContextUtils.getBankParameterValue("exchangeUri");
        factory.setUri(url);
        if (BankBusinessConfig.isPreCloud()){
            factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        }
    }

    @Override
    public boolean isForm() {
        // The body is posted as a form field only when pre-cloud mode is on and the exchange
        // protocol is http, compared case-insensitively; otherwise the packed text is sent as is.
        String exchangeProtocol = RequestContextUtils.getExchangeProtocol();
        if (!BankBusinessConfig.isPreCloud()) {
            return false;
        }
        if ("http".equalsIgnoreCase(exchangeProtocol)) {
            return true;
        }
        return false;
    }

    @Override
    public String getFormKey() {
        // This is the form field name used for the packed body when isForm returns true.
        return "cgb_data";
    }

    @Override
    public boolean match(BankDetailRequest request) {
        // 是否是分页模式，在此判断
        return BankBusinessConfig.isPage();
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }
}
