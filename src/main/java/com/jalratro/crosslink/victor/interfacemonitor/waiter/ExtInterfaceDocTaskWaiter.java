package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.crosslink.generalaffairs.article.homeintf.ArticleRequisitionHome;
import com.jalratro.crosslink.internalbusiness.config.homeintf.IbcTypeHome;
import com.jalratro.crosslink.internalbusiness.config.homeintf.IrcTypeHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalReturnContractHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.config.homeintf.SpecHome;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.purchase.config.homeintf.PrcTypeHome;
import com.jalratro.crosslink.purchase.config.homeintf.PucTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.retail.assess.homeintf.SellerSalesPlanHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.document.homeintf.SellerGroupHome;
import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.sales.config.homeintf.SrcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.HttpUtil;
import com.jalratro.crosslink.victor.interfacemonitor.util.JsonHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;
import com.jalratro.crosslink.victor.interfacemonitor.util.UrlCfgUtil;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.EntityMonoEditable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Server-side waiter for external interface document tasks.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
    /**
     * The bundle name is built from this class's package name plus ".Res", so the resource file
     * must stay in the same package as this class.
     */
    private static final ResourceBundle res = ResourceBundle
            .getBundle(ExtInterfaceDocTaskWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * 推送客户数据
     *
     * @param key
     * @param errMsg
     * @return
     * @throws RemoteException
     */
    @Override
    public boolean sendCust(Object key, VariantHolder<String> errMsg) throws RemoteException {
        try {
            VariantHolder<Object> data = new VariantHolder<Object>(); // 业务数据
            // The customer get call fills a seven-table array. Only table 0, the master table, is
            // read below, and the other tables only exist to match the layout the call fills.
            data.value = new RecordSet[]{//
                    new TransientRecordSet(), // 保留表 0
                    new TransientRecordSet(), // 保留表 1
                    new TransientRecordSet(), // 保留表 2
                    new TransientRecordSet(), // 保留表 3
                    new TransientRecordSet(), // 保留表 4
                    new TransientRecordSet(), // 保留表 5
                    new TransientRecordSet() // 保留表 6
            };
            // 获取数据
            CustomerHome customerHome = WaiterFactory
                    .getWaiter(CustomerHome.class);
            if (!customerHome.get(key, data, errMsg)) { // 无法获取客户信息
                throw new Exception(errMsg.value);
            }
            RecordSet masterDs = ((RecordSet[]) data.value)[0];
            // This assumes the customer master has at least one row; record 0 is the only customer
            // that is sent.
            Record masterRec = masterDs.getRecord(0);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date birthday = masterRec.getField("BIRTHDAY").getDate();
            Date lastTxDate = masterRec.getField("LAST_TX_DATE").getDate();
            Date regDate = masterRec.getField("REG_DATE").getDate();
            // 性别：1男，2女，其他为3
            String gender = masterRec.getField("GENDER").getString();
            // Gender maps "M" to 1 and "F" to 2. Null, empty and any other code fall through to 3,
            // and the comparison is case-sensitive.
            int sex = 3;
            if ("M".equals(gender)) {
                sex = 1;
            } else if ("F".equals(gender)) {
                sex = 2;
            }
            // 学历：固定取3
            String educationLevelCid = masterRec.getField("ACAD_DEG").getString();
            // The education, position and marital values are sent as fixed codes. The source
            // fields ACAD_DEG and JOB_POS are read, but their values are not used.
            int educationLevel = 3;
            // 职务：固定取20
            String positionCid = masterRec.getField("JOB_POS").getString();
            int position = 20;
            // 婚姻：固定取2
            int maritalStatus = 2;

            // 行业
            String industry = "";

            // 客户主档状态，A-有效客户
            String custStatus = masterRec.getField("CUST_STATUS").getString();
            // 客户状态：1表示有效，2表示无效
            int status = "A".equals(custStatus) ? 1 : 2;
            // The service expects a JSON array, so the single customer is wrapped in a one-element
            // list.
            List<HashMap<String, Object>> customerList = new ArrayList<HashMap<String, Object>>();
            /*-- 客户数据开始 --*/
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("memberNo", masterRec.getField("CUST_CODE").getString());// 会员编号
            item.put("realName", masterRec.getField("CUST_NAME").getString());// 真实姓名
            item.put("phone", masterRec.getField("MOBILE_NUM").getString());// 手机号
            item.put("email", masterRec.getField("EMAIL_ADDR").getString());// 邮箱
            item.put("province", masterRec.getField("PROVINCE").getString());// 省
            item.put("district", masterRec.getField("DISTRICT").getString());// 市
            item.put("address", masterRec.getField("ADDRESS").getString());// 详细地址
            item.put("sex", sex);// 性别
            // Null dates go out as empty strings rather than JSON null. Birthday and last
            // transaction date use date-only format; registration time keeps hours, minutes and
            // seconds.
            item.put("birthday", birthday != null ? sdf.format(birthday) : "");// 生日(格式yyyy-MM-dd)
            item.put("industry", industry);        //行业
            item.put("educationLevel", educationLevel);        //学历
            item.put("company", masterRec.getField("COMPANY").getString());        //工作单位
            item.put("position", position);        //职务
            item.put("maritalStatus", maritalStatus);        //婚姻
            item.put("nickName", masterRec.getField("CUST_NAME").getString());    // 客户名称
            item.put("lastConsumptionDate", lastTxDate != null ? sdf.format(lastTxDate) : "");// 上次交易日期(yyyy-MM-dd)
            item.put("registerTime", regDate != null ? timeSdf.format(regDate) : "");// 建卡时间(yyyy-MM-dd HH:mm:ss)
            item.put("inviteCode", masterRec.getField("BOOKER_CODE").getString());// 邀请码
            item.put("storeCode", masterRec.getField("SV_UNIT_CODE").getString());// 门店编号
            item.put("shopperCode", masterRec.getField("WAITER_CODE").getString());// 服务员编码
            item.put("status", status);// 客户状态：1表示有效，2表示无效
            customerList.add(item);
            /*-- 客户数据结束 --*/
            String jsonData = JsonHelper.map2jsonArray(customerList);
            // 获取接口地址
            String api = UrlCfgUtil.ServiceApi.cp_M004_api;
            // The request is posted before the log switch is read, so the request and response are
            // logged only after the call returns; a call that throws is never logged.
            String jsonResponse = HttpUtil.doPostByJson(api, jsonData);

            // 判断【注册发送表单接收日志】
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String isRegisterSendLog = sysParameterHome
                    .getValue("EXT_IS_REGISTER_SEND_LOG");
            // Logging is on only when the parameter equals "T", ignoring case. Null, blank and any
            // other value turn it off.
            boolean isRegistLog = isRegisterSendLog != null
                    && isRegisterSendLog.trim().length() > 0
                    && isRegisterSendLog.equalsIgnoreCase("T");
            // 登记表单发送日志
            if (isRegistLog) {
                LoggerManager.logStr("M004", "请求地址：" + api + "\r\n"
                        + "请求报文：" + jsonData + "\r\n" + "响应报文："
                        + jsonResponse);
            }
            HashMap<String, Object> responseMap = (HashMap<String, Object>) JsonHelper
                    .parseJSON2Map(jsonResponse);
            String resultCode = (String) responseMap.get("resultCode");
            // Success is only a resultCode that parses to 0. A missing code or a non-numeric one
            // throws here and sends control to the catch block, so the sync flag is not written
            // back for that response.
            boolean isSuccess = new Integer(resultCode).intValue() == 0;
            // 反写客户主档同步标记
            HashMap<String, Object> option = new HashMap<String, Object>();
            option.put("SYN_FLAG", isSuccess ? "T" : "F");
            option.put("SYN_MSG", jsonResponse);
            // The flag is written back whether the push succeeded or not: "T" on code 0, "F"
            // otherwise, with the raw response kept in SYN_MSG. The method still returns true,
            // because the call itself completed.
            regCustSynStatus(key, option); // 注册客户同步状态
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errMsg);
            // Any failure marks the surrounding transaction for rollback, including the write-back
            // of the sync status, and reports the formatted exception through errMsg.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 委托业务处理
     */
    private Object handleBusiness(Object data) throws Exception {
        try {
            // data must be a HashMap with "service" holding the endpoint and "data" holding the
            // entities. The element type depends on the service: DocEntity for N002, N003 and
            // N007, and a ready-made map for T003 and T004.
            HashMap<String, Object> map = (HashMap<String, Object>) data;
            // 接口名称
            String service = (String) map.get("service");
            // 接口对象(单据实体)
            List<Object> entityList = (List<Object>) map.get("data");

            String executeBusiType = "";

            String returnType = "";
            String returnInfo = "";
            // An empty or null entity list is reported as success with a default message, and no
            // request is sent.
            if (entityList != null && entityList.size() > 0) {
                // 【发送日志】设置：T为需要注册
                SysParameterHome sysParameterHome = WaiterFactory
                        .getWaiter(SysParameterHome.class);
                String isRegisterSendLog = sysParameterHome.getValue("EXT_IS_REGISTER_SEND_LOG");
                boolean isRegistLog = isRegisterSendLog != null
                        && isRegisterSendLog.trim().length() > 0
                        && isRegisterSendLog.equalsIgnoreCase("T");

                // A service value that matches no known endpoint sends nothing and returns "S"
                // with empty info. A null service throws here and is returned as "E".
                if (service.equals(UrlCfgUtil.ServiceApi.cp_N002_api)) { // 委托出库
                    for (int i = 0; i < entityList.size(); i++) {
                        // 主表
                        DocEntity entity = (DocEntity) entityList.get(i);
                        // 子表
                        List<DocDetailEntity> details = entity.getItems();
                        // 订单号(*)
                        String docNum = entity.getDocType() + "_" + entity.getDocUnitCode()
                                + "_" + entity.getDocNum();
                        // 单据类型
                        String docType = entity.getDocType();

                        executeBusiType = entity.getDocBusiType();

                        // 订单期限处理
                        String deadLine = "";

                        // 客户代码
                        String customerCode = entity.getRcvUnitCode();
                        // 客户名称
                        String customerName = entity.getRcvUnitName();
                        // 供应商代码
                        String supplierCode = entity.getDelivUnitCode();
                        // 供应商名称
                        String supplierName = entity.getDelivUnitName();

                        // 订货渠道
                        int transferType = 4;
                        // The transfer type defaults to 4. TFN gives 2. PUC gives 2 only for
                        // business types CQT, QTH, ZY4 and ZTH, and 4 for anything else. PRC gives
                        // 3.
                        if ("TFN".equals(docType)) {
                            transferType = 2;
                        } else if ("PUC".equals(docType)) {
                            if (executeBusiType != null
                                    && (executeBusiType.equals("CQT")
                                    || executeBusiType.equals("QTH")
                                    || executeBusiType.equals("ZY4")
                                    || executeBusiType.equals("ZTH"))) {
                                transferType = 2;
                            } else {
                                transferType = 4;
                            }
                        } else if ("PRC".equals(docType)) { // 供货
                            transferType = 3;

                            // For PRC the deadline comes from attribute 1, and the delivering and
                            // receiving sides are swapped, so the receiver is reported as the
                            // supplier.
                            deadLine = entity.getAttr1();

                            // 收发双方互换
                            // 供应商代码
                            supplierCode = entity.getRcvUnitCode();
                            // 供应商名称
                            supplierName = entity.getRcvUnitName();
                            //客户代码
                            customerCode = entity.getDelivUnitCode();
                            //客户名称
                            customerName = entity.getDelivUnitName();
                        }

                        // 响应数据
                        HashMap<String, Object> orderMap = new HashMap<String, Object>();
                        // *订单编号
                        orderMap.put("orderNo", docNum);
                        // 原订单号
                        orderMap.put("sourceOrderNo", docNum);
                        // 订货渠道
                        orderMap.put("transferType", transferType);
                        // 申请的业务类型
                        orderMap.put("applyBusinessType", executeBusiType);
                        // *合同编号(取订单号)
                        orderMap.put("contractNo", docNum);
                        // *申请人(工号|姓名)
                        orderMap.put("applyPerson", entity.getOprNum() + "|" + entity.getOprName());
                        // 操作人日期
                        orderMap.put("operuserDate", entity.getExecuteTime());
                        // *订单期限
                        orderMap.put("orderDeadline", deadLine);
                        // *供货单位编码
                        orderMap.put("supplierCode", supplierCode);
                        // 供货单位名称
                        orderMap.put("supplierName", supplierName);
                        // 客户代码编码
                        orderMap.put("customerCode", customerCode);
                        // 客户代码名称
                        orderMap.put("customerName", customerName);
                        // 渠道来源
                        orderMap.put("channel", 1003);
                        // 备注
                        orderMap.put("remark", entity.getRemarks());
                        // 更新时间
                        orderMap.put("updateDate", null);
                        // 保留信息1
                        orderMap.put("def1", "");
                        // 保留信息2
                        orderMap.put("def2", "");
                        // 保留信息3
                        orderMap.put("def3", "");

                        // 订单明细
                        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
                        // 循环读取明细，封包
                        if (details != null && details.size() > 0) {
                            for (int j = 0; j < details.size(); j++) {
                                DocDetailEntity detail = details.get(j);
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("itemCode", detail.getProdClsCode()); // 品牌代码
                                item.put("sku", detail.getProdCode()); // 商品编码
                                item.put("lineNum", detail.getLineNum()); // 行号
                                item.put("size", detail.getSpecCode()); // 规格
                                item.put("name", detail.getProdName()); // 商品名称
                                item.put("num", detail.getQty()); // 数量
                                item.put("outWarehouseCode", entity.getDelivWarehCode()); // 出库仓库编码
                                item.put("inWarehouseCode", entity.getRcvWarehCode()); // 入库仓库编码
                                item.put("price", detail.getUnitPrice()); // 单价
                                item.put("discountPrice", detail.getFnlPrice()); // 折扣单价(实际价格)
                                item.put("amount", detail.getVal()); // 金额
                                item.put("produceCode", "");// 生产批号
                                item.put("batchCode", "");// 批号
                                item.put("def1", "");// 保留信息1
                                item.put("def2", "");// 保留信息2
                                item.put("def3", "");// 保留信息3
                                detailList.add(item);
                            }
                            // detailList is only added when there are details; an order without
                            // lines is sent with no detailList key at all, not an empty array.
                            orderMap.put("detailList", detailList);
                        }
                        String jsonData = JsonHelper.map2json(orderMap);
                        // 获取接口地址
                        String api = service;
                        String jsonResponse = HttpUtil.doPostByJson(api, jsonData);
                        // 登记表单发送日志
                        if (isRegistLog) {
                            LoggerManager.logStr("N002", "请求地址：" + api + "\r\n"
                                    + "请求报文：" + jsonData + "\r\n" + "响应报文："
                                    + jsonResponse);
                        }
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) JsonHelper
                                .parseJSON2Map(jsonResponse);
                        // Every branch reads resultCode as a string and parses it with new
                        // Integer, so a missing code or a non-numeric one throws, and the outer
                        // catch turns the whole call into an "E" result with the exception
                        // message.
                        String resultCode = (String) responseMap.get("resultCode");
                        String resultMsg = (String) responseMap.get("resultMsg");
                        String resultData = (String) responseMap.get("data");

                        // Each entity overwrites returnType and returnInfo, so after the loop only
                        // the last entity's outcome is returned; an earlier "E" is lost if a later
                        // entity succeeds.
                        returnType = new Integer(resultCode).intValue() == 0 ? "S" : "E";
                        // 设置返回值
                        returnInfo = jsonResponse;
                    }
                } else if (service.equals(UrlCfgUtil.ServiceApi.cp_N003_api)) { // 委托入库
                    for (int i = 0; i < entityList.size(); i++) {
                        // 主表
                        DocEntity entity = (DocEntity) entityList.get(i);
                        // 子表
                        List<DocDetailEntity> details = entity.getItems();
                        // 订单号(*)
                        String docNum = entity.getDocType() + "_" + entity.getDocUnitCode()
                                + "_" + entity.getDocNum();
                        // 单据类型
                        String docType = entity.getDocType();

                        executeBusiType = entity.getDocBusiType();
                        String srcExecuteBusiType = entity.getSrcDocBusiType();
                        // 源单单据类型
                        String srcDocType = entity.getSrcDocType();

                        // 订货渠道
                        int transferType = 4;
                        // For inbound orders the transfer type is taken from the source document's
                        // type and business type, not the current document's. Unlike the outbound
                        // mapping, ZTH is not in the list here, so it gives 4.
                        if ("TFN".equals(srcDocType)) {
                            transferType = 2;
                        } else if ("PUC".equals(srcDocType)) {
                            if (srcExecuteBusiType != null && (srcExecuteBusiType.equals("CQT")
                                    || srcExecuteBusiType.equals("QTH")
                                    || srcExecuteBusiType.equals("ZY4"))) {
                                transferType = 2;
                            } else {
                                transferType = 4;
                            }
                        } else if ("PRC".equals(srcDocType)) { // 供货源单
                            transferType = 3;
                        }

                        // 入库源单
                        int sourceType = 313;
                        if ("GDN".equals(docType)) {
                            sourceType = 313;
                        } else if ("GRN".equals(docType)) {
                            sourceType = 315;
                        }
                        // 响应数据
                        HashMap<String, Object> orderMap = new HashMap<String, Object>();
                        // *订单编号
                        orderMap.put("orderNo", docNum);
                        // 原订单号
                        orderMap.put("srcOrderNo", entity.getSrcDocNum());
                        // 订单来源
                        orderMap.put("sourceType", sourceType);
                        // 订货渠道
                        orderMap.put("transferType", transferType);
                        // 申请的业务类型
                        orderMap.put("applyBusinessType", executeBusiType);
                        // *出库仓库编码
                        orderMap.put("outWarehouseCode", entity.getDelivWarehCode());
                        // *入库仓库编码
                        orderMap.put("inWarehouseCode", entity.getRcvWarehCode());
                        // 公司编码
                        orderMap.put("camponyCode", "");
                        // 快递单号
                        orderMap.put("expressNo", "");
                        // 过账日期
                        orderMap.put("postingDate", null);
                        // 凭证日期
                        orderMap.put("voucherDate", null);
                        // 渠道来源
                        orderMap.put("channel", 1003);
                        // 备注
                        orderMap.put("remark", entity.getRemarks());
                        // 更新时间
                        orderMap.put("updateDate", null);
                        // 保留信息1
                        orderMap.put("def1", "");
                        // 保留信息2
                        orderMap.put("def2", "");
                        // 保留信息3
                        orderMap.put("def3", "");

                        // 订单明细
                        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
                        // 循环读取明细，封包
                        if (details != null && details.size() > 0) {
                            for (int j = 0; j < details.size(); j++) {
                                DocDetailEntity detail = details.get(j);
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("sku", detail.getProdCode()); // 商品编码
                                item.put("name", detail.getProdName()); // 商品名称
                                item.put("num", detail.getQty()); // 数量
                                // The inbound price field carries the final discounted price. The
                                // outbound branch instead sends both the unit price and the final
                                // price.
                                item.put("price", detail.getFnlPrice()); // 折扣单价(实际价格)
                                item.put("amount", detail.getVal()); // 金额
                                item.put("produceCode", "");// 生产批号
                                item.put("batchCode", "");// 批号
                                item.put("factory", ""); // 生产厂家
                                item.put("def1", "");// 保留信息1
                                item.put("def2", "");// 保留信息2
                                item.put("def3", "");// 保留信息3
                                detailList.add(item);
                            }
                            orderMap.put("detailList", detailList);
                        }

                        String jsonData = JsonHelper.map2json(orderMap);
                        // 获取接口地址
                        String api = service;
                        String jsonResponse = HttpUtil.doPostByJson(api, jsonData);
                        // 登记表单发送日志
                        if (isRegistLog) {
                            LoggerManager.logStr("N003", "请求地址：" + api + "\r\n"
                                    + "请求报文：" + jsonData + "\r\n" + "响应报文："
                                    + jsonResponse);
                        }
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) JsonHelper
                                .parseJSON2Map(jsonResponse);
                        String resultCode = (String) responseMap.get("resultCode");
                        String resultMsg = (String) responseMap.get("resultMsg");
                        String resultData = (String) responseMap.get("data");

                        returnType = new Integer(resultCode).intValue() == 0 ? "S" : "E";
                        // 设置返回值
                        returnInfo = jsonResponse;
                    }
                } else if (service.equals(UrlCfgUtil.ServiceApi.cp_N007_api)) { // 分拣盘点
                    for (int i = 0; i < entityList.size(); i++) {
                        // 主表
                        DocEntity entity = (DocEntity) entityList.get(i);
                        // 子表
                        List<DocDetailEntity> details = entity.getItems();
                        // 源单号(*)
                        String docNum = entity.getDocType() + "_" + entity.getDocUnitCode()
                                + "_" + entity.getDocNum();

                        // 仓库代码
                        String warehCode = "";
                        // 单据类型
                        String docType = entity.getDocType();
                        // The warehouse comes from the delivering side for GDN and from the
                        // receiving side for GRN. Any other document type sends an empty warehouse
                        // code.
                        if ("GDN".equals(docType)) { // 出货
                            warehCode = entity.getDelivWarehCode();
                        } else if ("GRN".equals(docType)) { // 退货
                            warehCode = entity.getRcvWarehCode();
                        }

                        // 响应数据
                        HashMap<String, Object> orderMap = new HashMap<String, Object>();
                        // *订单编号
                        orderMap.put("orderNo", docNum);
                        // 控制码
                        orderMap.put("controlCode", "");
                        // 复核代码
                        orderMap.put("checkCode", entity.getOprNum());
                        // 操作人代码
                        orderMap.put("operuserCode", entity.getOprNum());
                        // 操作人名称
                        orderMap.put("operuserName", entity.getOprName());
                        // 操作人日期
                        orderMap.put("operuserDate", entity.getExecuteTime());
                        // 复核单类型
                        orderMap.put("category", "01");
                        // 渠道来源
                        orderMap.put("channel", 1003);
                        // 备注
                        orderMap.put("remark", entity.getRemarks());
                        // 更新时间
                        orderMap.put("updateDate", null);
                        // 保留信息1
                        orderMap.put("def1", "");
                        // 保留信息2
                        orderMap.put("def2", "");
                        // 保留信息3
                        orderMap.put("def3", "");

                        // 订单明细
                        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
                        // 循环读取明细，封包
                        if (details != null && details.size() > 0) {
                            for (int j = 0; j < details.size(); j++) {
                                DocDetailEntity detail = details.get(j);
                                // The quantity is parsed again from the detail value; a null or
                                // non-numeric quantity throws, and the whole batch is returned as
                                // "E".
                                BigDecimal qty = new BigDecimal(detail
                                        .getQty());
                                // Shipment (GDN) picking quantities are sent as negative numbers,
                                // so 5 becomes -5; return quantities stay positive.
                                if ("GDN".equals(docType)) { // 出货分拣
                                    qty = qty.negate(); // 数量取反
                                }
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("itemCode", detail
                                        .getProdClsCode()); // 品牌代码
                                item.put("sku", detail.getProdCode()); // 商品编码
                                item.put("size", ""); // 品牌规格代码
                                item.put("num", qty); // 数量
                                item.put("warehouseCode", warehCode);
                                item.put("factory", ""); // 厂家
                                item.put("def1", "");// 保留信息1
                                item.put("def2", "");// 保留信息2
                                item.put("def3", "");// 保留信息3
                                detailList.add(item);
                            }
                            // For the inventory check the detail key is checkOrderDetailReqDtos,
                            // not detailList as in the order services.
                            orderMap.put("checkOrderDetailReqDtos", detailList);
                        }

                        String jsonData = JsonHelper.map2json(orderMap);
                        // 获取接口地址
                        String api = service;
                        String jsonResponse = HttpUtil.doPostByJson(api, jsonData);
                        // 登记表单发送日志
                        if (isRegistLog) {
                            LoggerManager.logStr("N007", "请求地址：" + api + "\r\n"
                                    + "请求报文：" + jsonData + "\r\n" + "响应报文："
                                    + jsonResponse);
                        }
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) JsonHelper
                                .parseJSON2Map(jsonResponse);
                        String resultCode = (String) responseMap.get("resultCode");
                        String resultMsg = (String) responseMap.get("resultMsg");
                        String resultData = (String) responseMap.get("data");

                        returnType = new Integer(resultCode).intValue() == 0 ? "S" : "E";
                        // 设置返回值
                        returnInfo = jsonResponse;
                    }
                } else if (service.equals(UrlCfgUtil.ServiceApi.cp_T003_api)) {
                    for (int i = 0; i < entityList.size(); i++) {
                        // T003 and T004 entities are already request maps and are serialised as
                        // they are, with no field mapping.
                        HashMap<String, Object> orderMap = (HashMap<String, Object>) entityList
                                .get(i);
                        String jsonData = JsonHelper.map2json(orderMap);
                        // 获取接口地址
                        String api = service;
                        String jsonResponse = HttpUtil.doPostByJson(api, jsonData);
                        // 登记表单发送日志
                        if (isRegistLog) {
                            LoggerManager.logStr("T003", "请求地址：" + api + "\r\n"
                                    + "请求报文：" + jsonData + "\r\n" + "响应报文："
                                    + jsonResponse);
                        }
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) JsonHelper
                                .parseJSON2Map(jsonResponse);
                        String resultCode = (String) responseMap.get("resultCode");
                        String resultMsg = (String) responseMap.get("resultMsg");
                        String resultData = (String) responseMap.get("data");

                        returnType = new Integer(resultCode).intValue() == 0 ? "S" : "E";
                        // 设置返回值
                        returnInfo = jsonResponse;
                    }
                } else if (service.equals(UrlCfgUtil.ServiceApi.cp_T004_api)) {
                    for (int i = 0; i < entityList.size(); i++) {
                        HashMap<String, Object> orderMap = (HashMap<String, Object>) entityList
                                .get(i);
                        String jsonData = JsonHelper.map2json(orderMap);
                        // 获取接口地址
                        String api = service;
                        String jsonResponse = HttpUtil.doPostByJson(api, jsonData);
                        // 登记表单发送日志
                        if (isRegistLog) {
                            LoggerManager.logStr("T004", "请求地址：" + api + "\r\n"
                                    + "请求报文：" + jsonData + "\r\n" + "响应报文："
                                    + jsonResponse);
                        }
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) JsonHelper
                                .parseJSON2Map(jsonResponse);
                        String resultCode = (String) responseMap.get("resultCode");
                        String resultMsg = (String) responseMap.get("resultMsg");
                        String resultData = (String) responseMap.get("data");

                        returnType = new Integer(resultCode).intValue() == 0 ? "S" : "E";
                        // 设置返回值
                        returnInfo = jsonResponse;
                    }
                }
            } else {
                returnType = "S";
                // This is the only success path that returns a message from the resource bundle
                // rather than a raw response.
                returnInfo = res.getString("MSG_DEFAULT_SEND_SUCC_FOR_EMPTY_DOC");
            }
            return new Object[]{returnType, returnInfo};
        } catch (Exception e) {
            // Any exception, including a bad cast of the input or an unparsable response, is
            // turned into an "E" result here and is not rethrown. If the exception has no message,
            // its toString text is used instead.
            return new Object[]{"E", res.getString("MSG_SEND_FAILED") //$NON-NLS-1$
                    + (e.getMessage() == null ? e + "" : e.getMessage())}; //$NON-NLS-1$
        }
    }

    private static final String SQL_SELECT = " SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) ";

    /**
     * The send path reads this code to look up the personnel id that the session impersonates
     * while documents are read. A failed send can reassign it, and the value persists on this
     * instance into later calls.
     */
    private String USER_CODE = "INTF_USER";

    /**
     * 根据接口传入的数据生成积分调整单，并完成确认、审核和执行
     * 
     * @param option 接口数据（MASTER 主表，DTL 明细）
     * @param backfill 返回用于更新接口任务单的参数
     * @param errMsg 错误信息
     * @return 处理成功返回 true
     * @throws Exception
     */
    private boolean generateBpb(HashMap<String, Object> option,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
        // 检查是否已经拥有资格
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext()
                    .registerTopic("USER_CODE", USER_CODE);
            RecordSet ds = (RecordSet) option.get("MASTER");
            RecordSet dtlDs = (RecordSet) option.get("DTL");
            BatchPointAdjustmentBillHome batchPointAdjustmentBillHome = WaiterFactory
                    .getWaiter(BatchPointAdjustmentBillHome.class);
            // 获取积分调整单结构
            VariantHolder<Object> data = new VariantHolder<Object>();
            VariantHolder<Object> newKey = new VariantHolder<Object>();
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet() };
            if (!batchPointAdjustmentBillHome.getStructure(data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // 生成主表
            RecordSet masterDs = ((RecordSet[]) data.value)[0];
            RecordSet detailDs = ((RecordSet[]) data.value)[1];
            // 获取接口传入的主表记录
            Record record = ds.getRecord(0);
            // 按结果记录结构生成一条记录
            Record masRecord = masterDs.append();

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String unitHireId = record.getField("UNIT_HIER_ID").getString();
            // A blank or null UNIT_HIER_ID falls back to the EXT_HQ_UNIT_HIER_ID system parameter.
            unitHireId = (unitHireId != null && unitHireId.trim().length() > 0) ? unitHireId
                    : sysParameterHome.getValue("EXT_HQ_UNIT_HIER_ID");

            String extDocNum = record.getField("BPB_NUM").getString();

            masRecord.getField("UNIT_ID").setNumber(unitId);
            masRecord.getField("DOC_DATE").setDate(
                    record.getField("DOC_DATE").getDate());
            if (!record.getField("FSCL_DATE").isNull()) {
                masRecord.getField("FSCL_DATE").setDate(
                        record.getField("FSCL_DATE").getDate());
            }
            masRecord.getField("FSCL_UNIT_ID").setNumber(
                    record.getField("FSCL_UNIT_ID").getNumber());
            masRecord.getField("BRAND_ID").setString(
                    record.getField("BRAND_ID").getString());
            masRecord.getField("PAJ_RSN").setString(
                    record.getField("PAJ_RSN").getString());
            masRecord.getField("REMARKS").setString(
                    record.getField("REMARKS").getString());
            masRecord.post();
            // An absent or empty DTL still yields a master-only bill that is added and executed.
            if (dtlDs != null && dtlDs.recordCount() > 0) {
                for (int i = 0; i < dtlDs.recordCount(); i++) {
                    Record srcRecord = dtlDs.getRecord(i);

                    String custCode = srcRecord.getField("CUST_CODE")
                            .getString();
                    BigDecimal custId = srcRecord.getField("CUST_ID")
                            .getNumber();
                    BigDecimal custOwnerId = srcRecord.getField("CUST_OWNER_ID")
                            .getNumber();
                    // A detail line needs a positive CUST_ID and CUST_OWNER_ID; a null, zero or
                    // negative value stops the whole bill with an unknown-customer message built
                    // from CUST_CODE.
                    if (custId == null || custId.compareTo(BigDecimal.ZERO) <= 0
                            || custOwnerId == null
                            || custOwnerId.compareTo(BigDecimal.ZERO) <= 0) {

                        errMsg.value = MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"), DataModel
                                        .getDefault().getCaption(
                                                "CUST.CUST_NUM"), custCode);
                        throw new Exception(errMsg.value);
                    }
                    Record desRecord = detailDs.append();
                    desRecord.copyFrom(srcRecord, null);
                    BigDecimal pntVal = srcRecord.getField("PNT_VAL")
                            .getNumber();

                    // PNT_VAL is carried into PNT_PS and PNT_ENC is forced to zero, whatever the
                    // copied record held.
                    desRecord.getField("PNT_PS").setNumber(pntVal);
                    desRecord.getField("PNT_ENC").setNumber(BigDecimal.ZERO);
                    desRecord.post();
                }
            }

            // 积分调整单主表及明细的增量数据
            DeltaRecordSet[] delta = { new DeltaRecordSet(),
                    new DeltaRecordSet() };
            // Delta sets are taken after all appends and posts; records appended later would not
            // reach add.
            RecordSetHelper.saveToDeltaRecordSet(masterDs, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailDs, delta[1]);
            backfill.value = new DeltaRecordSet[] { new DeltaRecordSet(),
                    new DeltaRecordSet() };
            String newDocNum = "", extSysDocNum = "";

            extSysDocNum = extDocNum;
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
                newDocNum = extSysDocNum;
            } else { // 如果外部参照单号不存在，则生成本地单号
                SysRefNumberHome generator = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
                String docNum = (String) generator.fetch("BPB_NUM", unitId, 1);
                newDocNum = "CP_" + docNum;
            }

            // 生成积分调整单的单号主键
            Object[] docKey = { unitId, newDocNum };
            data.value = new RecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet() };

            // The key pairs the session OWNER_ID with the document number; an external number is
            // used as is, otherwise a locally fetched number gets the "CP_" prefix, so a fetched
            // "000123" becomes "CP_000123".
            if (!batchPointAdjustmentBillHome.add(docKey, delta, newKey, data,
                    errMsg)) {
                throw new Exception(errMsg.value);
            }
            // 完成保存，进行后续处理
            data.value = new RecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet() };
            // Confirm, check and execute must run in this order on the key returned by add; any
            // false result throws, so the catch marks the transaction for rollback and the bill
            // saved by add is not kept.
            if (!batchPointAdjustmentBillHome.confirm(newKey.value, null,
                    errMsg)) {
                throw new Exception(errMsg.value);
            }

            if (!batchPointAdjustmentBillHome.check(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
            if (!batchPointAdjustmentBillHome.execute(newKey.value, null,
                    errMsg)) {
                throw new Exception(errMsg.value);
            }

            // 任务单更新参数存放
            String relDocType = "BPB";
            BigDecimal relDocUnitId = unitId;
            String relDocNum = newDocNum;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";

            // 用于更新接口单任务（EXT_INTF_DOC_TASK）的关联单及来源单
            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", null);
            regOptions.put("DELIV_WAREH_ID", null);
            regOptions.put("RCV_UNIT_ID", null);
            regOptions.put("RCV_WAREH_ID", null);
            regOptions.put("TTL_QTY", null);
            regOptions.put("TTL_VAL", null);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions
                    .put("REMARKS", "中台发起的积分调整单生成：【" + relDocType + "_"
                            + relDocNum + "】 ");
            backfill.value = regOptions;

        } catch (Exception e) {
            // Every failure, including a false return from a bill call, ends here: errMsg gets the
            // formatted exception, the transaction is set to roll back and false is returned
            // instead of rethrowing.
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            // The passkey is revoked only when this method granted it, so a caller that already
            // held it keeps it after return.
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // OWNER_ID is re-registered with the value read at entry, so the session topic is
            // restored on success and on failure alike.
            WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", unitId);
        }

        return true;
    }

    /**
     * 根据接口传入的数据生成零售价格单；价格范围为全局时直接修改商品分类的挂牌价
     * 
     * @param option 接口数据（MASTER 主表，DTL 明细，SCP_DTL 适用对象）
     * @param backfill 返回用于更新接口任务单的参数
     * @param errMsg 错误信息
     * @return 处理成功返回 true
     * @throws Exception
     */
    private boolean generateTpn(HashMap<String, Object> option,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
        // 检查是否已经拥有资格
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext()
                    .registerTopic("USER_CODE", USER_CODE);
            RecordSet ds = (RecordSet) option.get("MASTER");
            RecordSet dtlDs = (RecordSet) option.get("DTL");
            RecordSet scpDs = (RecordSet) option.get("SCP_DTL"); // 明细对应的适用对象
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // 获取零售价格单结构
            VariantHolder<Object> data = new VariantHolder<Object>();
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet() };
            DeltaRecordSet[] deltas = { new DeltaRecordSet(),
                    new DeltaRecordSet() };
            RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
                    .getWaiter(RetailPricingNoteHome.class);

            VariantHolder<Object> newKey = new VariantHolder<Object>();
            if (!retailPricingNoteHome.getStructure(data, errMsg)) {
                throw new Exception(errMsg.value);
            }

            RecordSet masterDs = ((RecordSet[]) data.value)[0]; // 零售价格单主表
            RecordSet detailDs = ((RecordSet[]) data.value)[1];
            RecordSet scopeDs = ((RecordSet[]) data.value)[2];
            Record record = ds.getRecord(0);
            Record priceMasRcd = masterDs.append();
            priceMasRcd.copyFrom(record, null);
            String extDocNum = record.getField("TPN_NUM").getString();
            // PRC_SCP must be non-null or this throws; it is upper-cased so "d" and "D" take the
            // same path.
            String prcScp = record.getField("PRC_SCP").getString().toUpperCase();
            // Scope "D" reserves no unit and sets HAND_ON; every other value sets RSV_UNIT and
            // clears HAND_ON.
            if (prcScp.equals("D")) {
                priceMasRcd.getField("TP_TYPE").setString("PB");
                priceMasRcd.getField("RSV_UNIT").setString("F");
                priceMasRcd.getField("HAND_ON").setString("T");
            } else {
                priceMasRcd.getField("TP_TYPE").setString("PB");
                priceMasRcd.getField("RSV_UNIT").setString("T");
                priceMasRcd.getField("HAND_ON").setString("F");
            }

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String unitHireId = record.getField("UNIT_HIER_ID").getString();
            unitHireId = (unitHireId != null && unitHireId.trim().length() > 0) ? unitHireId
                    : sysParameterHome.getValue("EXT_HQ_UNIT_HIER_ID");
            priceMasRcd.getField("UNIT_HIER_ID").setString(unitHireId);
            priceMasRcd.post();

            // 获取价格单所有明细记录

            for (int i = 0; i < dtlDs.recordCount(); i++) {
                Record dtlRec = dtlDs.getRecord(i);
                Record priceDtlRcd = detailDs.append();
                priceDtlRcd.copyFrom(dtlRec, null);
                priceDtlRcd.getField("SPEC_OFR").setString("F"); // 默认非特价
                priceDtlRcd.post();

                // 最终价同步到挂牌价
                String prodClsCode = dtlRec.getField("PROD_CLS_CODE")
                        .getString();
                BigDecimal fnlPrice = dtlRec.getField("FNL_PRICE").getNumber();

                // 全局价格时更新商品分类的挂牌价
                if (prcScp.equals("D")) {
                    st.prepare("UPDATE PROD_CLS SET LST_PRICE =:LST_PRICE WHERE PROD_CLS_CODE =:PROD_CLS_CODE ");
                    st.setString("PROD_CLS_CODE", prodClsCode);
                    st.setBigDecimal("LST_PRICE", fnlPrice);
                    st.executeUpdate();
                    st.close();
                }
            }

            // Scope "D" always gets one scope row for the head office with SHOP_ID 0, ignoring
            // SCP_DTL.
            if (prcScp.equals("D")) {
                // 全局价格，适用对象默认为总部
                Record priceScpRcd = scopeDs.append();
                priceScpRcd.getField("RETAILER_ID").setNumber(Global.HQ_ID);
                priceScpRcd.getField("SHOP_ID").setNumber(new BigDecimal(0));
                priceScpRcd.post();
            } else if (scpDs != null && scpDs.recordCount() > 0) {
                // 按接口传入的适用对象生成适用范围
                for (int i = 0; i < scpDs.recordCount(); i++) {
                    Record scpRec = scpDs.getRecord(i);
                    Record priceScpRcd = scopeDs.append();
                    priceScpRcd.copyFrom(scpRec, null);
                    // 店铺信息为空的，默认为0
                    if (scpRec.getField("SHOP_ID").getNumber() == null)
                        priceScpRcd.getField("SHOP_ID").setNumber(
                                BigDecimal.ZERO);
                    priceScpRcd.post();
                }
            }

            // 零售价格单各表的增量数据
            DeltaRecordSet[] delta = { new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(masterDs, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailDs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(scopeDs, delta[2]);

            // 返回数据集
            VariantHolder<Object> backFill = new VariantHolder<Object>();
            // A document number is still fetched or taken even when no note is created, so
            // REL_DOC_NUM may name a note that does not exist.
            String newDocNum = "", extSysDocNum = "";

            extSysDocNum = extDocNum;
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
                newDocNum = extSysDocNum;
            } else { // 如果外部参照单号不存在，则生成本地单号
                SysRefNumberHome generator = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
                String docNum = (String) generator.fetch("TPN_NUM", unitId, 1);
                newDocNum = "CP_" + docNum;
            }

            // 生成零售价格单的单号主键
            Object[] docKey = { unitId, newDocNum };
            String message = "";

            // Only scope "U" with at least one detail creates a pricing note; scope "D" or any
            // other value, or empty details, skip add and report success with a message placed in
            // REMARKS.
            if (detailDs != null && detailDs.recordCount() > 0) {
                if (prcScp.equals("U")) { // 仅价格范围为 U 时生成零售价格单
                    if (!retailPricingNoteHome.add(docKey, delta, newKey,
                            backFill, errMsg)
                            || !retailPricingNoteHome.confirm(newKey.value,
                                    null, errMsg)
                            || !retailPricingNoteHome.check(newKey.value, null,
                                    errMsg)
                            || !retailPricingNoteHome.execute(newKey.value,
                                    null, errMsg)) {
                        // Any failing step in the add, confirm, check, execute chain stops the
                        // later ones through short-circuit evaluation.
                        throw new RemoteException(errMsg.value);
                    }
                } else {
                    message = "价格范围为全局，不生成价格单，直接修改商品档案挂牌价!";
                }
            } else {
                message = "明细为空，不生成空价格单，接口默认处理成功!";
            }
            st.close();

            // 任务单更新参数存放
            String relDocType = "TPN";
            BigDecimal relDocUnitId = unitId;
            String relDocNum = newDocNum;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";

            // 用于更新接口单任务（EXT_INTF_DOC_TASK）的关联单及来源单
            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", null);
            regOptions.put("DELIV_WAREH_ID", null);
            regOptions.put("RCV_UNIT_ID", null);
            regOptions.put("RCV_WAREH_ID", null);
            regOptions.put("TTL_QTY", null);
            regOptions.put("TTL_VAL", null);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions
                    .put("REMARKS",
                            message.trim().length() == 0 ? "中台发起的零售价格单生成：【"
                                    + relDocType + "_" + relDocNum + "】 "
                                    : message);
            backfill.value = regOptions;

        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", unitId);
        }

        return true;
    }

    /**
     * 根据指定的单据，获取接口任务中以该单据为关联单或关联源单的任务单号
     * 
     * @param srcDocType
     * @param srcDocUnitId
     * @param srcDocNum
     * @return 任务单号，找不到时为空串
     * @throws Exception
     */
    private String getExtDocNum(String srcDocType, BigDecimal srcDocUnitId,
            String srcDocNum) throws Exception {
        String extDocNum = "";
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        RecordSet ds = new RecordSet();
        // UNION drops duplicate task numbers when the same task matches as both source and related
        // document; only the first row is returned.
        st.prepare("SELECT A.TASK_DOC_NUM FROM EXT_INTF_DOC_TASK A "
                + " WHERE A.REL_SRC_DOC_TYPE=:SRC_DOC_TYPE_1 AND A.REL_SRC_DOC_UNIT_ID=:SRC_DOC_UNIT_ID_1 AND A.REL_SRC_DOC_NUM=:SRC_DOC_NUM_1 "
                + " UNION "
                + " SELECT A.TASK_DOC_NUM FROM EXT_INTF_DOC_TASK A  "
                + " WHERE A.REL_DOC_TYPE=:REL_DOC_TYPE AND A.REL_DOC_UNIT_ID=:REL_DOC_UNIT_ID AND A.REL_DOC_NUM=:REL_DOC_NUM "
                + " ");

        st.setBigDecimal("SRC_DOC_UNIT_ID_1", srcDocUnitId);
        st.setString("SRC_DOC_TYPE_1", srcDocType);
        st.setString("SRC_DOC_NUM_1", srcDocNum);
        st.setBigDecimal("REL_DOC_UNIT_ID", srcDocUnitId);
        st.setString("REL_DOC_TYPE", srcDocType);
        st.setString("REL_DOC_NUM", srcDocNum);

        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        // With no match the result is the empty string, never null.
        if (ds != null && ds.recordCount() > 0) {
            extDocNum = ds.getRecord(0).getField("TASK_DOC_NUM").getString();
        }
        st.close();
        return extDocNum;
    }

    /**
     * 根据传入的商品ID或商品编码获取商品档案中的商品分类ID
     * 
     * @param key 商品ID（BigDecimal）或商品编码（String）
     * @return 商品分类ID
     * @throws Exception 找不到商品分类时抛出
     */
    private BigDecimal getProdClsId(Object key) throws Exception {
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        BigDecimal prodClsId = null;
		
        // 可按商品ID或商品编码查询，查不到时抛出异常
        if (key instanceof BigDecimal) {
            st.prepare("SELECT A.PROD_CLS_ID FROM PRODUCT A " + " WHERE A.PROD_ID = :PROD_ID");
            st.setBigDecimal("PROD_ID", (BigDecimal) key);
        } else if (key instanceof String) {
            st.prepare("SELECT A.PROD_CLS_ID FROM PRODUCT A " + " WHERE A.PROD_CODE = :PROD_CODE");
            st.setString("PROD_CODE", (String) key);
        }
		
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            prodClsId = rs.getBigDecimal("PROD_CLS_ID");
        }
        rs.close();
        st.close();
        // A missing product and a product whose PROD_CLS_ID is null both raise
        // MSG_UNKNOWN_PRODUCT_CLASS with the key.
        if (prodClsId == null) {
            throw new Exception(MessageFormat.format(
                    res.getString("MSG_UNKNOWN_PRODUCT_CLASS"), key));
        }
        return prodClsId;
    }

    /**
     * 根据外部源订单生成销售订单，确认、审核后回填关联单据信息
     **/
    private boolean generateSlo(HashMap<String, Object> option,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                .getContext().getTopic("OWNER_ID");
        // Remembers whether the caller already held the passkey so the finally block only revokes
        // a passkey this method granted itself.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext()
                    .registerTopic("USER_CODE", USER_CODE);
            // 1. 订单

            // 待生成销售订单的源订单
            RecordSet stbDs = (RecordSet) option.get("MASTER");
            // 待生成销售订单的源订单明细
            RecordSet stbDtlDs = (RecordSet) option.get("DTL");

            SalesOrderHome salesOrderHome = WaiterFactory
                    .getWaiter(SalesOrderHome.class);
            SalesContractHome salesContractHome = WaiterFactory
                    .getWaiter(SalesContractHome.class);
            RetailPriceHome retailPriceHome = WaiterFactory
                    .getWaiter(RetailPriceHome.class);
            SalesPriceHome salesPriceHome = WaiterFactory
                    .getWaiter(SalesPriceHome.class);

            Record targetRecord = null;
            RecordSet[] recs = null;
            VariantHolder<Object> data = new VariantHolder<Object>();
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };
            if (!salesOrderHome.getStructure(data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            recs = (RecordSet[]) data.value;
            // 订单
            RecordSet ds = recs[0];
            // 订单明细
            RecordSet dtlDs = recs[1];
            // 指定序列号
            RecordSet bxiDs = recs[2];

            DeltaRecordSet[] deltas = null;
            Record sourceRecord = null;
            BigDecimal rcvUnitId = null;
            BigDecimal rcvWarehId = null;
            BigDecimal delivUnitId = null;
            BigDecimal delivWarehId = null;
            String extSysId = "";
            String extDocNum = "";
            boolean autoExec = false;
            String extSysDocNum = "";

            // 产生订单
            if (stbDs != null && stbDs.recordCount() == 1) { // 仅处理单条源订单，明细可为空
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();

                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID")
                        .getNumber();
                // 收货组织 替换 收货仓库 所属组织
                if (rcvWarehId != null
                        && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                } else {
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID")
                            .getNumber();
                }
                // 发货组织 替换 发货仓库 所属组织
                if (delivWarehId != null
                        && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                } else {
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID")
                            .getNumber();
                }
                extSysId = sourceRecord.getField("EXT_SYS_ID").getString();
                extDocNum = sourceRecord.getField("DOC_NUM").getString();
                // 如果同步过来的单据单号为空，则取标准单号（PS单号，日期流水单号），否则直接取同步过来的单号
                extSysDocNum = extDocNum;
                String srcDocNum = sourceRecord.getField("SRC_DOC_NUM")
                        .getString();
                // 下游合同
                String slcDocType = sourceRecord.getField("SRC_DOC_TYPE")
                        .getString();
                BigDecimal slcUnitId = sourceRecord.getField("SRC_DOC_UNIT_ID")
                        .getNumber();

                PurchaseContractHome purchaseContractHome = WaiterFactory
                        .getWaiter(PurchaseContractHome.class);
                // 下游采购合同KEY
                Object slcKey = purchaseContractHome.getPeerKey(new Object[] {
                        slcUnitId, srcDocNum });

                Object gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);

                data.value = new TransientRecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };
                // Assumes the peer key is a two-element array of unit id and document number; a
                // null key would fail here with an exception caught below.
                slcUnitId = ((BigDecimal) ((Object[]) slcKey)[0]);
                // Contract lookup runs under the contract's own unit, so OWNER_ID is switched to
                // the unit taken from the peer key before salesContractHome.get and switched to
                // the delivering unit right after.
                WaiterFactory.getSession().getContext()
                        .registerTopic("OWNER_ID", slcUnitId);
                if (!salesContractHome.get(slcKey, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                recs = (RecordSet[]) data.value;
                // 依据合同单，自动生成销售订单
                RecordSet slcDs = recs[0];
                WaiterFactory.getSession().getContext()
                        .registerTopic("OWNER_ID", delivUnitId);
                // 是否自动执行
                autoExec = BoolStr.getBoolean(sourceRecord.getField(
                        "AUTO_EXEC").getString());

                String busiType = slcDs.getRecord(0).getField("SLC_TYPE")
                        .getString();
                String pscNum = slcDs.getRecord(0).getField("PSC_NUM")
                        .getString();
                String planCtrl = slcDs.getRecord(0).getField("PLAN_CTRL")
                        .getString();
                String bxiEnabled = slcDs.getRecord(0).getField("BXI_ENABLED")
                        .getString();

                VariantHolder<Object> slcList = new VariantHolder<Object>();
                slcList.value = new TransientRecordSet();
                SlcTypeHome slcTypeHome = WaiterFactory
                        .getWaiter(SlcTypeHome.class);
                if (!slcTypeHome.get(busiType, slcList, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                RecordSet slcTypeRcdSet = (RecordSet) slcList.value;
                Record slcTypeRcd = slcTypeRcdSet.getRecord(0);
                // IS_CMS takes precedence over IS_SPOT; if neither flag is true the type falls
                // back to "FT".
                String xpType = BoolStr.getBoolean(slcTypeRcd.getField("IS_CMS").getString()) ? "CM"
                        : (BoolStr.getBoolean(slcTypeRcd.getField("IS_SPOT").getString()) ? "SP" : "FT");
                String pscType = slcTypeRcd.getField("PSC_TYPE").getString();

                // 参数 PSO_DEFAULT_KIND 默认“T”，取参数 PSO_DEFAULT_KIND
                SysParameterHome sysParameterHome = WaiterFactory
                        .getWaiter(SysParameterHome.class);
                String defaultPsoKind = sysParameterHome
                        .getValue("PSO_DEFAULT_KIND");
                // PSO kind is "T" unless the contract is plan-controlled and PSO_DEFAULT_KIND is
                // set and non-empty, in which case that parameter value is used.
                String psoKind = "T";
                if (!BoolStr.getBoolean(planCtrl)) {
                    psoKind = "T";
                } else if (defaultPsoKind != null
                        && defaultPsoKind.length() != 0) {
                    psoKind = defaultPsoKind;
                } else {
                    psoKind = "T";
                }

                targetRecord.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
                targetRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
                targetRecord.getField("PSC_NUM").setString(pscNum);
                targetRecord.getField("PSO_KIND").setString(psoKind);
                targetRecord.getField("SLO_GEN").setString("T");
                targetRecord.getField("PUO_GEN").setString("F");
                targetRecord.getField("BXI_ENABLED").setString(bxiEnabled);
                targetRecord.getField("DELIV_MTHD").setString("");
                targetRecord.getField("DELIV_PSTD").setString("");
                targetRecord.getField("DELIV_ADDR").setString("");
                targetRecord.getField("EXEC_PSO_NUM").setString("");
                targetRecord.getField("ITMD_PSO_NUM").setString("");
                targetRecord.getField("ST_PSO_NUM").setString("");
                targetRecord.getField("END_PSO_NUM").setString("");
                targetRecord.getField("TTL_QTY").setNumber(
                        sourceRecord.getField("TTL_QTY").getNumber());
                targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(remarks);
                targetRecord.post();

                // 遍历源订单明细，逐条生成销售订单明细

                if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                    // 行号
                    BigDecimal lineNum = new BigDecimal(0);

                    BigDecimal prodClsId = null;
                    BigDecimal prodId = null;
                    BigDecimal qty = null;
                    BigDecimal unitPrice = null;

                    HashMap<String, Record> cachedOrderDtlRecs = new HashMap<String, Record>();

                    for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                        sourceRecord = stbDtlDs.getRecord(i);
                        targetRecord = dtlDs.append();
                        prodId = sourceRecord.getField("PROD_ID").getNumber();
                        prodClsId = getProdClsId(prodId);

                        qty = sourceRecord.getField("QTY").getNumber();
                        unitPrice = sourceRecord.getField("UNIT_PRICE")
                                .getNumber();
                        BigDecimal discRate = sourceRecord.getField("DISC_RATE")
                                .getNumber();
                        BigDecimal finalPrice = sourceRecord.getField(
                                "FNL_PRICE").getNumber();

                        targetRecord.getField("PROD_ID").setNumber(
                                sourceRecord.getField("PROD_ID").getNumber());
                        // Line numbers start at 1 and follow source detail order, e.g. three
                        // details get 1, 2, 3.
                        lineNum = lineNum.add(BigDecimal.ONE);
                        targetRecord.getField("LINE_NUM").setNumber(lineNum);
                        targetRecord.getField("UNIT_PRICE").setNumber(unitPrice);
                        targetRecord.getField("DISC_RATE").setNumber(discRate);
                        targetRecord.getField("FNL_PRICE")
                                .setNumber(finalPrice);
                        targetRecord.getField("TAX_RATE").setNumber(
                                BigDecimal.ZERO);
                        targetRecord.getField("MK_UNIT_PRICE").setNumber(
                                unitPrice);
                        targetRecord.getField("QTY").setNumber(qty);
                        // Value uses the final price and market value uses the unit price, both
                        // rounded half-up to 2 places, e.g. 19.995 × 3 = 59.985 becomes 59.99. A
                        // null price or quantity throws here.
                        targetRecord.getField("VAL").setNumber(
                                finalPrice.multiply(qty).setScale(2,
                                        RoundingMode.HALF_UP));
                        targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                        targetRecord.getField("MKV").setNumber(
                                unitPrice.multiply(qty).setScale(2,
                                        RoundingMode.HALF_UP));
                        targetRecord.getField("REMARKS").setString("");

                        targetRecord.post();
                    } // 循环订单明细
                }
            } // 产生订单

            deltas = new DeltaRecordSet[] { new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(ds, deltas[0]);

            RecordSetHelper.saveToDeltaRecordSet(dtlDs, deltas[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxiDs, deltas[2]);

            VariantHolder<Object> newKey = new VariantHolder<Object>();
            // 单据单号：优先取外部单号，否则取 CP_ 加流水号
            String newDocNum = "";
            // A blank or whitespace-only external number falls back to "CP_" plus a generated
            // number, drawn globally from PSO_NUM when PS_DOCUMENT_UNIQUED_NUMBERED is true,
            // otherwise from SLO_NUM per delivering unit.
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
                newDocNum = extSysDocNum;
            } else {
                SysParameterHome sysParameter = WaiterFactory
                        .getWaiter(SysParameterHome.class);
                SysRefNumberHome generator = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
                boolean psDocumentUniquedNumbered = BoolStr
                        .getBoolean(sysParameter
                                .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
                String docNum = psDocumentUniquedNumbered ? (String) generator
                        .fetch("PSO_NUM", Global.GLOBAL_ID, 1) : (String) generator
                        .fetch("SLO_NUM", delivUnitId, 1);
			
                newDocNum = "CP_" + docNum;
            }
            Object docKey = new Object[] { delivUnitId, newDocNum };
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), };
            // Set again because excuteGdnTask and other calls may change OWNER_ID; the add must
            // run under the delivering unit that owns the new order key.
            WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", delivUnitId);
			
            if (!salesOrderHome.add(docKey, deltas, newKey, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // Order matters: the order is added, then confirmed, then checked; check fills data,
            // whose first record set supplies the task record read in the non-auto branch below.
            if (!salesOrderHome.confirm(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
            if (!salesOrderHome.check(newKey.value, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            recs = (RecordSet[]) data.value;
            RecordSet taskDs = recs[0];

            Object sloKey = newKey.value;
            BigDecimal sloUnitId = ((BigDecimal) ((Object[]) sloKey)[0]);
            String sloNum = (String) ((Object[]) sloKey)[1];
            // The peer purchase order key may be null, in which case the unit id is null and the
            // number is empty.
            Object puoKey = salesOrderHome.getPeerKey(sloKey);
            BigDecimal pucUnitId = puoKey != null ? ((BigDecimal) ((Object[]) puoKey)[0])
                    : null;
            String puoNum = puoKey != null ? (String) ((Object[]) puoKey)[1]
                    : "";
            Object gdnKey = new Object();
            BigDecimal gdnUnitId = null;
            String gdnNum = "";
            Object grnKey = new Object();
            BigDecimal grnUnitId = null;
            String grnNum = "";

            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
            String remarks = "";

            // 修改PSO的REMARKS
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // Appends "SLO_<num>   PUO_<num>" to the related PSO remarks; when there is no peer
            // purchase order the PUO part is just "PUO_".
            remarks = "SLO_" + sloNum + "   " + "PUO_" + puoNum;
            st.prepare(	"UPDATE PSO SET REMARKS = REMARKS $+$ :REMARKS "
                                + " WHERE PSO_NUM = (SELECT PSO_NUM FROM SLO WHERE UNIT_ID = :UNIT_ID AND SLO_NUM = :SLO_NUM) ");
            st.setBigDecimal("UNIT_ID", sloUnitId);
            st.setString("SLO_NUM", sloNum);
            st.setString("REMARKS", remarks);

            st.executeUpdate();
            st.close();

            // Without auto execution the backfill points at the checked sales order; with it, a
            // goods delivery note is found or created and the backfill points at that note.
            if (!autoExec) {
                Record r = taskDs.getRecord(0);
                rcvUnitId = r.getField("VENDEE_ID").getNumber();
                rcvWarehId = r.getField("RCV_WAREH_ID").getNumber();
                ttlQty = r.getField("TTL_QTY").getNumber();
                ttlVal = r.getField("TTL_VAL").getNumber();
                relDocType = "SLC";
                relDocUnitId = sloUnitId;
                relDocNum = sloNum;
                relSrcDocType = null;
                relSrcDocUnitId = null;
                relSrcDocNum = null;
                remarks = r.getField("REMARKS").getString();

            } else {
                // autoexec = true
                gdnKey = DataHelper.getGdnDocBySrcDoc("SLO", sloKey);
                // 未生成发货单
                if (gdnKey == null || ((Object[]) gdnKey)[0] == null
                        || ((Object[]) gdnKey)[1] == null) {
                    WaiterFactory.getSession().getContext()
                            .registerTopic("OWNER_ID", delivUnitId);
                    if (!excuteGdnTask("SLO", sloUnitId, sloNum, delivWarehId,
                            option, backfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    HashMap<String, Object> backfillMaster = (HashMap<String, Object>) backfill.value;
                    gdnNum = (String) backfillMaster.get("REL_DOC_NUM");
                    // The newly generated note is assumed to belong to the sales order's unit.
                    gdnKey = new Object[] { sloUnitId, gdnNum };

                }
                GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory
                        .getWaiter(GoodsDeliveryNoteHome.class);
                gdnUnitId = ((BigDecimal) ((Object[]) gdnKey)[0]);
                gdnNum = (String) ((Object[]) gdnKey)[1];
                data.value = new TransientRecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet() };

                if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                recs = (RecordSet[]) data.value;
                RecordSet gdnDs = recs[0];
                Record r = gdnDs.getRecord(0);
                rcvUnitId = r.getField("RCV_UNIT_ID").getNumber();
                rcvWarehId = r.getField("RCV_WAREH_ID").getNumber();
                ttlQty = r.getField("TTL_QTY").getNumber();
                ttlVal = r.getField("TTL_VAL").getNumber();
                relDocType = "GDN";
                relDocUnitId = gdnUnitId;
                relDocNum = gdnNum;
                relSrcDocType = r.getField("SRC_DOC_TYPE").getString();
                relSrcDocUnitId = sloUnitId;
                relSrcDocNum = sloNum;
                remarks = r.getField("REMARKS").getString();
            }

            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("DELIV_UNIT_ID", delivUnitId);
            m.put("DELIV_WAREH_ID", delivWarehId);
            m.put("RCV_UNIT_ID", rcvUnitId);
            m.put("RCV_WAREH_ID", rcvWarehId);
            m.put("TTL_QTY", ttlQty);
            m.put("TTL_VAL", ttlVal);
            m.put("REL_DOC_TYPE", relDocType);
            m.put("REL_DOC_UNIT_ID", relDocUnitId);
            m.put("REL_DOC_NUM", relDocNum);
            m.put("REL_SRC_DOC_TYPE", relSrcDocType);
            m.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            m.put("REL_SRC_DOC_NUM", relSrcDocNum);
            // The outgoing remarks always name the related document as "type_number", replacing
            // the remarks read from the related record.
            m.put("REMARKS", "生成：【" + relDocType + "_" + relDocNum + "】 ");
            backfill.value = m;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // Always restores the caller's OWNER_ID, because the body re-registers it several
            // times (contract unit, then delivering unit) while calling other waiters.
            WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
    private boolean generateIrc(
            HashMap<String, Object> option,
            VariantHolder<Object> backfill,
            VariantHolder<String> errMsg
    ) throws Exception {

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Session OWNER_ID is switched to the delivering unit below; this original value is
            // restored in finally, on both success and failure.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // The passkey is granted for the whole method, so remember whether the caller already
            // held it; finally revokes it only when this call was the one that granted it.
            boolean hasPasskey = sysUserPa.hasPasskey();
            try {
                sysUserPa.grantPasskey();
                WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
                RecordSet stbDs = (RecordSet) option.get("MASTER");
                RecordSet stbDtlDs = (RecordSet) option.get("DTL");

                InternalReturnContractHome internalReturnContractHome = WaiterFactory.getWaiter(InternalReturnContractHome.class);
                RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
                VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();

                VariantHolder<Object> data = new VariantHolder<Object>();
                data.value = new TransientRecordSet[]{
                        new TransientRecordSet(),//主单
                        new TransientRecordSet(),//明细单
                        new TransientRecordSet(),//不良品单
                };
                if (!internalReturnContractHome.getStructure(data, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                RecordSet ds = ((RecordSet[]) data.value)[0];
                RecordSet dtlDs = ((RecordSet[]) data.value)[1];
                RecordSet bxiDs = ((RecordSet[]) data.value)[2];

                Record targetRecord = null;
                Record sourceRecord = null;

                BigDecimal delivWarehId = null;
                BigDecimal rcvWarehId = null;
                BigDecimal delivUnitId = null;
                BigDecimal rcvUnitId = null;
                boolean autoExec = false;
                String extSysDocNum = "";
                //生成主单
                if (stbDs != null && stbDs.recordCount() == 1) {
                    sourceRecord = stbDs.getRecord(0);
                    targetRecord = ds.append();

                    delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
                    rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();

                    // A positive warehouse id takes precedence, and the unit is the owner of that
                    // warehouse; a null, zero or negative id falls back to the unit id given on
                    // the source row.
                    if(rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0){
                        rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                    }else{
                        rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
                    }

                    if(delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0){
                        delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                    }else{
                        delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                    }

                    // Set before the contract is built and saved so that later calls run under the
                    // delivering unit.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);

                    autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
                    String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                    String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("IRC");
                    // A blank or all-space BUSI_TYPE falls back to the default type for IRC
                    // documents.
                    busiType = busiType != null && busiType.trim().length() != 0 ? busiType : deftBusiType;
                    sourceRecord.getField("EXT_SYS_ID").getString();
                    String extDocNum = sourceRecord.getField("GDN_NUM").getString();
                    extSysDocNum = extDocNum;

                    VariantHolder<Object> ircList = new VariantHolder<Object>();
                    ircList.value = new TransientRecordSet();
                    IrcTypeHome ircTypeHome = WaiterFactory.getWaiter(IrcTypeHome.class);

                    if (!ircTypeHome.get(busiType, ircList, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    RecordSet ircTypeDs = (RecordSet) ircList.value;
                    // Takes the first row of the contract type lookup without a count check; an
                    // empty result fails here and is rolled back by the catch block.
                    Record ircTypeRec = ircTypeDs.getRecord(0);

                    targetRecord.getField("IRC_TYPE").setString(busiType);
                    targetRecord.getField("IBC_REQD").setString("F");
                    targetRecord.getField("IBC_NUM").setString(null);

                    //当前物理单位-开票方
                    targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
                    targetRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
                    //发货开票方
                    targetRecord.getField("DELIV_FSCL_UNIT_ID").setNumber(delivUnitId);
                    targetRecord.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
                    //收货开票方
                    targetRecord.getField("RCV_FSCL_UNIT_ID").setNumber(rcvUnitId);
                    targetRecord.getField("DR_DIFF_JGD").setString(ircTypeRec.getField("DR_DIFF_JGD").getString());
                    targetRecord.getField("MULTI_IMPL").setString(ircTypeRec.getField("MULTI_IMPL").getString());
                    targetRecord.getField("SPL_ENABLED").setString(ircTypeRec.getField("SPL_ENABLED").getString());

                    targetRecord.getField("SRC_DOC_TYPE").setString("");
                    targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
                    targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);


                    targetRecord.getField("RTN_TYPE").setString("");

                    targetRecord.getField("PROD_CAT_ID").setString("");
                    targetRecord.getField("EXPD_DATE").setDate(null);

                    targetRecord.getField("DELIV_MTHD").setString("");
                    targetRecord.getField("BXI_ENABLED").setString(ircTypeRec.getField("BXI_ENABLED").getString());
                    targetRecord.getField("EXBL_RATE").setNumber(ircTypeRec.getField("EXBL_RATE").getNumber());

                    targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
                    targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);

                    String remarks = sourceRecord.getField("REMARKS").getString();

                    targetRecord.getField("REMARKS").setString(remarks);
                    targetRecord.getField("IRC_ATTR_1").setString("");
                    targetRecord.getField("IRC_ATTR_2").setString("");
                    targetRecord.post();
                }

                //生成明细
                if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                    BigDecimal lineNum = new BigDecimal(0);
                    HashMap<BigDecimal, PriceValue> priceMap = new HashMap<BigDecimal, PriceValue>();
                    for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                        sourceRecord = stbDtlDs.getRecord(i);
                        targetRecord = dtlDs.append();
                        // Line numbers start at 1 and follow the order of the source detail rows.
                        lineNum = lineNum.add(BigDecimal.ONE);
                        BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
                        PriceValue priceValue = priceMap.get(prodClsId);
                        // Prices are cached per product class, so each class is looked up once,
                        // however many lines share it.
                        if(priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
                            if (!retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, errMsg)) {
                                throw new Exception(errMsg.value);
                            }
                            // The same price holder is reused on every lookup, so each map entry
                            // keeps whatever object was current at the time it was stored.
                            priceMap.put(prodClsId, price.value);
                            priceValue = price.value;
                        }

                        BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                        // 商品Id
                        targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                        // 行号
                        targetRecord.getField("LINE_NUM").setNumber(lineNum);
                        // 单价
                        targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                        // 折扣比例
                        targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                        // 折后单价
                        targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                        // 税率
                        targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                        // 市场单价
                        targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
                        // 数量
                        targetRecord.getField("QTY").setNumber(qty);
                        // 金额
                        targetRecord.getField("VAL").setNumber(priceValue.finalPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
                        // 税额
                        targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                        // 市场价金额
                        targetRecord.getField("MKV").setNumber(priceValue.unitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
                        // 备注
                        targetRecord.getField("REMARKS").setString("");
                        targetRecord.post();
                    }
                }

                DeltaRecordSet[] delta = new DeltaRecordSet[]{
                        new DeltaRecordSet(),
                        new DeltaRecordSet(),
                        new DeltaRecordSet()
                };

                RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
                RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
                RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

                VariantHolder<Object> newKey = new VariantHolder<Object>();

                String newDocNum = "";
                // The external document number is reused as the contract number when present;
                // otherwise a generated IRC_NUM for the delivering unit is used with the prefix
                // "CP_".
                if(extSysDocNum != null && extSysDocNum.trim().length() > 0){
                    newDocNum = extSysDocNum;
                }else {
                    SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
                    String docNum = (String)generator.fetch("IRC_NUM", delivUnitId ,1);
                    newDocNum = "CP_"+docNum;
                }
                Object[] docKey = new Object[]{delivUnitId, newDocNum};

                // Fresh holders, because check returns its result through data and the structure
                // sets from before must not be reused.
                data.value = new TransientRecordSet[]{
                        new TransientRecordSet(),//主单
                        new TransientRecordSet(),//明细单
                        new TransientRecordSet(),//不良品单
                };
                // Add, confirm and check run in this order, and each one needs the key returned by
                // add; the first failure ends the method through the catch block.
                if(!internalReturnContractHome.add(docKey, delta, newKey, null, errMsg)){
                    throw new Exception(errMsg.value);
                }

                if(!internalReturnContractHome.confirm(newKey.value, null, errMsg)){
                    throw new Exception(errMsg.value);
                }

                if(!internalReturnContractHome.check(newKey.value, data, errMsg)){
                    throw new Exception(errMsg.value);
                }

                // Only the first record set returned by check is read, and only when auto
                // execution is off.
                RecordSet taskDs = ((RecordSet[]) data.value)[0];

                Object ircKey = newKey.value;
                BigDecimal ircUnitId = (BigDecimal)((Object[]) ircKey)[0];
                String ircNum = (String)((Object[]) ircKey)[1];
                Object gdnKey = new Object();
                BigDecimal gdnUnitId = null;
                String gdnNum = "";
                Object grnKey = new Object();
                BigDecimal grnUnitId = null;
                String grnNum = "";
                BigDecimal ttlQty = null;
                BigDecimal ttlVal = null;
                String relDocType = null;
                BigDecimal relDocUnitId = null;
                String relDocNum = null;
                String relSrcDocType = "";
                BigDecimal relSrcDocUnitId = null;
                String relSrcDocNum = "";
                String remarks = "";
                if (!autoExec) {
                    Record record = taskDs.getRecord(0);

                    rcvUnitId = ircUnitId;
                    rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                    ttlQty = record.getField("TTL_QTY").getNumber();
                    ttlVal = record.getField("TTL_VAL").getNumber();
                    relDocType = "IRC";
                    relDocUnitId = ircUnitId;
                    relDocNum = ircNum;
                    relSrcDocType = null;
                    relSrcDocUnitId = null;
                    relSrcDocNum = null;
                    remarks = record.getField("REMARKS").getString();
                } else {

                    //查找gdn，没有则生成
                    gdnKey = DataHelper.getGdnDocBySrcDoc("IRC", ircKey);
                    // A delivery note is created only when none exists for this contract or its
                    // key is incomplete; OWNER_ID is set again because earlier calls may have
                    // changed it.
                    if (gdnKey == null || ((Object[]) gdnKey)[0] == null || ((Object[]) gdnKey)[1] == null) {
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                        if (!excuteGdnTask("IRC", ircUnitId, ircNum, delivWarehId, option, backfill, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        // excuteGdnTask passes back its result through backfill, and the new note
                        // number is read from REL_DOC_NUM there. The key is built with the
                        // contract's unit.
                        HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
                        gdnNum = (String) map.get("REL_DOC_NUM");
                        gdnKey = new Object[]{ircUnitId, gdnNum};
                    }

                    //读取gdn
                    GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

                    gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
                    gdnNum = (String) ((Object[]) gdnKey)[1];
                    // Seven empty holders for the parts returned by the delivery note get; only
                    // the first, the master, is read.
                    data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                    if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    RecordSet gdnDs = ((RecordSet[]) data.value)[0];
                    Record record = gdnDs.getRecord(0);

                    // With auto execution on, the receiving side and the totals come from the
                    // delivery note rather than from the contract.
                    rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                    rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();

                    ttlQty = record.getField("TTL_QTY").getNumber();
                    ttlVal = record.getField("TTL_VAL").getNumber();

                    relDocType = "GDN";
                    relDocUnitId = gdnUnitId;
                    relDocNum = gdnNum;
                    relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
                    relSrcDocUnitId = ircUnitId;
                    relSrcDocNum = ircNum;
                    remarks = record.getField("REMARKS").getString();
                }

                HashMap<String, Object> regOptions = new HashMap<String,Object>();

                //发货单位
                regOptions.put("DELIV_UNIT_ID", delivUnitId);
                regOptions.put("DELIV_WAREH_ID", delivWarehId);

                //收货单位
                regOptions.put("RCV_UNIT_ID", rcvUnitId);
                regOptions.put("RCV_WAREH_ID", rcvWarehId);

                regOptions.put("TTL_QTY", ttlQty);
                regOptions.put("TTL_VAL", ttlVal);

                regOptions.put("REL_DOC_TYPE", relDocType);
                regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
                regOptions.put("REL_DOC_NUM", relDocNum);
                regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
                regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
                regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);

                // This fixed text replaces the remarks collected above, so that remarks value
                // never reaches regOptions.
                regOptions.put("REMARKS", "SW发起的内退生成：【"+relDocType+"_"+relDocNum+"】 " );
                // backfill is overwritten with the registration options, replacing whatever
                // excuteGdnTask left there.
                backfill.value = regOptions;

            } catch (Exception e) {
                // Any failure is turned into errMsg, and the transaction is marked for rollback so
                // partly saved documents are undone; callers only see false.
                ExceptionFormat.format(e, errMsg);
                TxUnit.setRollback();
                return false;
            } finally {
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
            }
            return true;
    }

    /**
     * 从外部数据接口生成IBC并自动运行
     * 
     * @param option
     *            key=MASTER, Value=RecordSet，外部接口单据头，必须只有一行
     *            key=DTL, Value=RecordSet, 外部接口单据体
     * @param backfill
     *            HashMap<String, Object>:DELIV_UNIT_ID:供货单位,DELIV_WAREH_ID:供货仓库,
     *            RCV_UNIT_ID:收货单位,RCV_WAREH_ID:收货仓库,TTL_QTY:总数量,
     *            TTL_VAL:总金额,REL_DOC_TYPE:相关单据类型,REL_DOC_UNIT_ID:相关单据所属单位
     *            REL_DOC_NUM:相关单据编号,REL_SRC_DOC_TYPE:关联相关单据的其它来源单据,
     *            REL_SRC_DOC_UNIT_ID:关联相关单据的其它来源单据的单位,
     *            REL_SRC_DOC_NUM:关联相关单据的其它来源单据的编号,REMARKS:备注
     * @param errMsg
     *            出错时的错误信息
     * @return 成功返回true，失败返回false
     */

    private boolean generateIbc(HashMap<String, Object> option, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        // Captured before any change so the finally block can put the session owner back.
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            // 获取参数
            RecordSet stbDs = (RecordSet) option.get("MASTER");
            RecordSet stbDtlDs = (RecordSet) option.get("DTL");

            InternalContractHome internalContractHome = WaiterFactory.getWaiter(InternalContractHome.class);
            RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
            // 获取价格
            VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();

            // 创建一个空的内部订单
            VariantHolder<Object> data = new VariantHolder<Object>();
            data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };
            if (!internalContractHome.getStructure(data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet ds = ((RecordSet[]) data.value)[0];
            RecordSet dtlDs = ((RecordSet[]) data.value)[1];
            RecordSet bxiDs = ((RecordSet[]) data.value)[2];

            Record targetRecord = null;
            Record sourceRecord = null;

            // 提取供货方的主信息
            BigDecimal delivWarehId = null;
            BigDecimal rcvWarehId = null;
            BigDecimal delivUnitId = null;
            BigDecimal rcvUnitId = null;
            boolean autoExec = false;
            String extSysDocNum = "";

            // The header is filled only when exactly one master row is given; with none or
            // several, ds stays empty and the delivering unit stays null.
            if (stbDs != null && stbDs.recordCount() == 1) {
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();

                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();

                // A positive warehouse id wins: the unit is taken from the warehouse owner and the
                // record's unit field is ignored. Null or zero falls back to the unit field.
                if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                } else {
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
                }

                if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                } else {
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                }

                // Later home calls run under the delivering unit as owner; this must follow the
                // unit lookup above and precede price, number and save calls.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);

                autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
                String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("IBC");
                // A blank business type falls back to the default type for IBC documents.
                busiType = (busiType != null && busiType.trim().length() != 0) ? busiType : deftBusiType;
                sourceRecord.getField("EXT_SYS_ID").getString();
                String extDocNum = sourceRecord.getField("GDN_NUM").getString();
                extSysDocNum = extDocNum;

                VariantHolder<Object> ibcList = new VariantHolder<Object>();
                ibcList.value = new TransientRecordSet();
                IbcTypeHome ibcTypeHome = WaiterFactory.getWaiter(IbcTypeHome.class);
                if (!ibcTypeHome.get(busiType, ibcList, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                RecordSet ibcTypeRcdSet = (RecordSet) ibcList.value;
                // The first row of the type lookup supplies the contract flags copied below; an
                // empty result fails here.
                Record ibcTypeRcd = ibcTypeRcdSet.getRecord(0);

                targetRecord.getField("IBC_TYPE").setString(busiType);
                targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
                targetRecord.getField("DELIV_FSCL_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
                targetRecord.getField("RCV_FSCL_UNIT_ID").setNumber(rcvUnitId);
                targetRecord.getField("DR_DIFF_JGD").setString(ibcTypeRcd.getField("DR_DIFF_JGD").getString());
                targetRecord.getField("IMPL_BY_INS").setString(ibcTypeRcd.getField("IMPL_BY_INS").getString());
                targetRecord.getField("MULTI_IMPL").setString(ibcTypeRcd.getField("MULTI_IMPL").getString());
                targetRecord.getField("IS_SPOT").setString(ibcTypeRcd.getField("IS_SPOT").getString());
                targetRecord.getField("RQD_CTRL").setString(ibcTypeRcd.getField("RQD_CTRL").getString());
                targetRecord.getField("SPL_ENABLED").setString(ibcTypeRcd.getField("SPL_ENABLED").getString());
                targetRecord.getField("PLAN_CTRL").setString("F");
                targetRecord.getField("SRC_DOC_TYPE").setString("");
                targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
                targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);
                targetRecord.getField("ORD_TYPE").setString("");
                targetRecord.getField("BXI_ENABLED").setString(ibcTypeRcd.getField("BXI_ENABLED").getString());
                targetRecord.getField("PU_CTRL").setString("I");
                targetRecord.getField("EXBL_RATE").setNumber(ibcTypeRcd.getField("EXBL_RATE").getNumber());
                targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
                targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);

                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(remarks);
                targetRecord.post();
            }

            if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                BigDecimal lineNum = new BigDecimal(0);
                HashMap<BigDecimal, PriceValue> priceMap = new HashMap<BigDecimal, PriceValue>();

                for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                    sourceRecord = stbDtlDs.getRecord(i);
                    targetRecord = dtlDs.append();

                    // Line numbers run from 1 in source-row order, e.g. three detail rows get 1, 2
                    // and 3.
                    lineNum = lineNum.add(BigDecimal.ONE);
                    BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());

                    // 获取零售价
                    PriceValue priceValue = priceMap.get(prodClsId);

                    // Prices are cached per product class, so each class is queried once per call
                    // even if many lines share it.
                    if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
                        if (!retailPriceHome.get(delivUnitId, rcvWarehId, "PB", prodClsId, price, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        // price is one shared holder, so the cache stores the object the last
                        // lookup left in it.
                        priceMap.put(prodClsId, price.value);
                        priceValue = price.value;
                    }

                    BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                    targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                    targetRecord.getField("LINE_NUM").setNumber(lineNum);

                    targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                    targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                    targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                    targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);

                    targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
                    targetRecord.getField("QTY").setNumber(qty);
                    targetRecord.getField("VAL")
                            .setNumber(priceValue.finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                    targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                    targetRecord.getField("MKV")
                            .setNumber(priceValue.unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));

                    targetRecord.getField("REMARKS").setString("");

                    targetRecord.post();
                }
            }

            // The three delta sets follow the order returned by getStructure: header, detail, then
            // the third set.
            DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

            // 归档
            VariantHolder<Object> newKey = new VariantHolder<Object>();
            String newDocNum = "";
            // An external delivery number is reused as the contract number; only when it is blank
            // is a new number fetched and prefixed with CP_.
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
                newDocNum = extSysDocNum;
            } else {
                SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
                String docNum = (String) generator.fetch("IBC_NUM", delivUnitId, 1);
                newDocNum = "CP_" + docNum;
            }
            Object[] docKey = new Object[] { delivUnitId, newDocNum };
            data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };
            // add, confirm and check must run in this order: check needs a confirmed contract, and
            // it refills data with the task parameters read below.
            if (!internalContractHome.add(docKey, delta, newKey, null, errMsg)) { // 保存后报错，退出
                throw new Exception(errMsg.value);
            }

            // 直接确认
            if (!internalContractHome.confirm(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }

            // 获取待办任务的参数
            if (!internalContractHome.check(newKey.value, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet taskDs = ((RecordSet[]) data.value)[0];
            Object ibcKey = newKey.value;
            // The new key is an array of owner unit then document number.
            BigDecimal ibcUnitId = (BigDecimal) ((Object[]) ibcKey)[0];
            String ibcNum = (String) ((Object[]) ibcKey)[1];

            // 自动执行处理
            Object gdnKey = new Object();
            BigDecimal gdnUnitId = null;
            String gdnNum = "";

            Object grnKey = new Object();
            BigDecimal grnUnitId = null;
            String grnNum = "";

            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
            String remarks = "";

            // Without auto execution the backfill points to the contract itself; the receiving
            // unit becomes the contract's owner unit, and the source-document fields are null.
            if (!autoExec) {
                Record record = taskDs.getRecord(0);
                rcvUnitId = ibcUnitId;
                rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
                relDocType = "IBC";
                relDocUnitId = ibcUnitId;
                relDocNum = ibcNum;
                relSrcDocType = null;
                relSrcDocUnitId = null;
                relSrcDocNum = null;
                remarks = record.getField("REMARKS").getString();
            } else {
                // 根据IBC生成单据
                // 继续自动执行
                gdnKey = DataHelper.getGdnDocBySrcDoc("IBC", ibcKey);
                // A delivery note already created from this contract is reused; only when none
                // exists, or its key is incomplete, is a delivery task run.
                if (gdnKey == null || ((Object[]) gdnKey)[0] == null || ((Object[]) gdnKey)[1] == null) {
                    // Reset because the session owner may have been changed since the contract was
                    // saved.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                    if (!excuteGdnTask("IBC", ibcUnitId, ibcNum, delivWarehId, option, backfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
                    gdnNum = (String) map.get("REL_DOC_NUM");
                    // The note is assumed to belong to the contract's unit, and its number comes
                    // from the backfill written by the task.
                    gdnKey = new Object[] { ibcUnitId, gdnNum };
                }

                // 读取发货单
                GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory
                        .getWaiter(GoodsDeliveryNoteHome.class);

                gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
                gdnNum = (String) ((Object[]) gdnKey)[1];
                // Seven empty sets are passed as the result holder; only the first, the note
                // header, is read below.
                data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };
                if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                RecordSet gdnDs = ((RecordSet[]) data.value)[0];

                Record record = gdnDs.getRecord(0);
                rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
                relDocType = "GDN";
                relDocUnitId = gdnUnitId;
                relDocNum = gdnNum;
                relSrcDocType = record.getField("SRC_DOC_TYPE").getString(); // ibc
                relSrcDocUnitId = ibcUnitId;
                relSrcDocNum = ibcNum;
                remarks = record.getField("REMARKS").getString();
            }

            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            // REMARKS is replaced with a generated text naming the related document type and
            // number; the remarks read above are not used here.
            regOptions.put("REMARKS", "SW发起的内订生成：【" + relDocType + "_" + relDocNum + "】");

            // backfill is set only on success; on failure it keeps whatever an inner task may have
            // left in it.
            backfill.value = regOptions;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            // The passkey is revoked only when this call granted it; a caller that already held
            // one keeps it after return.
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // OWNER_ID is overwritten for the delivering unit during the run, so the value read on
            // entry is restored on every exit path, including failure.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    /**
     * Builds a purchase return contract from the given source data, confirms and checks it,
     * then either registers the contract or generates and registers a goods delivery note,
     * returning the registration options through backfill.
     */
    private boolean generatePrc(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> inOutMsg) throws Exception
    {
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        BigDecimal  unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        boolean	hasPasskey =
                sysUserPa.hasPasskey();

        try
        {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            RecordSet stbDs = (RecordSet)option.get("MASTER");
            RecordSet stbDtlDs = (RecordSet)option.get("DTL");
            RecordSet stbBoxDs = (RecordSet)option.get("BOX");
            RecordSet stbBoxDtlDs = (RecordSet)option.get("BOX_DTL");

            // Boxes count as required only when both the box set and the box detail set are
            // present and non-empty.
            boolean boxReqd = !(stbBoxDs == null || stbBoxDs.recordCount() <= 0 || stbBoxDtlDs == null || stbBoxDtlDs.recordCount() <= 0);


            PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory
                    .getWaiter(PurchaseReturnContractHome.class);
            SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);

            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            ProductHome productHome = WaiterFactory.getWaiter(ProductHome.class);
            RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
            VariantHolder<PriceValue> price = new VariantHolder<>();
            VariantHolder<Object> data = new VariantHolder<>();
            data.value =
                    new TransientRecordSet[] { new TransientRecordSet(),//MASTER
                            new TransientRecordSet(),//DTL
                            new TransientRecordSet(),//BXI
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet() };
            //取结构
            if ( !purchaseReturnContractHome.getStructure(data, inOutMsg) )
                throw new Exception(inOutMsg.value);
            RecordSet ds = ((RecordSet[])data.value)[0];
            RecordSet dtlDs = ((RecordSet[])data.value)[1];
            RecordSet bxiDs = ((RecordSet[])data.value)[2];

            Record targetRecord = null;
            Record sourceRecord = null;
            BigDecimal rcvUnitId = null; //收货单位
            BigDecimal rcvWarehId = null; //收货仓库
            BigDecimal delivUnitId = null; //发货单位
            BigDecimal delivWarehId = null; //发货仓库
            boolean autoExec = false;   //退货单是否生成交货单
            VariantHolder<Object> newKey;
            String extSysDocNum = "";	//外部系统单据号码

            //1.主信息
            if (stbDs != null && stbDs.recordCount() == 1) {
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();
                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber(); //收货仓库
                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber(); //发货仓库
                //收货单位
                if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0)
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                else
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber(); //收货单位
                //发货单位
                if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0)
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                else
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber(); //发货单位

                String extSysID = sourceRecord.getField("EXT_SYS_ID").getString();
                String extDocNum =  sourceRecord.getField("GDN_NUM").getString();
                //外部系统单据号码
                extSysDocNum = extDocNum;

                // OWNER_ID is switched to the delivering unit before the return type and prices
                // are read and the contract is added, so those calls run in that unit's context.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());//退货单是否生成交货单
                String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("PRC");
                // A blank or missing business type falls back to the default type for return
                // contracts.
                busiType = (busiType == null || busiType.trim().length() == 0) ? deftBusiType : busiType;

                //提取采购退货类型。
                VariantHolder<Object> prcList = new VariantHolder<>();
                prcList.value = new TransientRecordSet();
                PrcTypeHome prcTypeHome = WaiterFactory.getWaiter(PrcTypeHome.class);
                if (!prcTypeHome.get(busiType, prcList, inOutMsg)) {
                    throw new Exception(inOutMsg.value);
                }
                RecordSet prcTypeRcdSet = (RecordSet)prcList.value;
                // The first record returned for the business type supplies the generation, check
                // and site flags copied into the header.
                Record prcTypeRcd = prcTypeRcdSet.getRecord(0);
                String rtcType = prcTypeRcd.getField("RTC_TYPE").getString();
                targetRecord.getField("RTC_TYPE").setString(rtcType);
                targetRecord.getField("PSC_REQD").setString("F");	//默认F
                // The delivering side fills the vendee fields and the receiving side fills the
                // vender fields.
                targetRecord.getField("VENDEE_ID").setNumber(delivUnitId);
                targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("VDE_WAREH_ID").setNumber(delivWarehId);
                targetRecord.getField("VDE_INVD").setString("F");
                targetRecord.getField("VENDER_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDR_WAREH_ID").setNumber(rcvWarehId);
                targetRecord.getField("VDR_INVD").setString("F");
                targetRecord.getField("PRC_AUTO_GEN").setString(prcTypeRcd.getField("PRC_AUTO_GEN").getString());
                targetRecord.getField("PRC_GEN").setString("F");
                targetRecord.getField("PRC_AUTO_CHK").setString(prcTypeRcd.getField("PRC_AUTO_CHK").getString());
                targetRecord.getField("IS_PR_ITMD").setString(prcTypeRcd.getField("IS_PR_ITMD").getString());
                targetRecord.getField("SRC_AUTO_GEN").setString(prcTypeRcd.getField("SRC_AUTO_GEN").getString());
                targetRecord.getField("SRC_GEN").setString("F");
                targetRecord.getField("SRC_AUTO_CHK").setString(prcTypeRcd.getField("SRC_AUTO_CHK").getString());
                targetRecord.getField("IS_SR_ITMD").setString("F");//默认F
                targetRecord.getField("DR_DIFF_JGD").setString(prcTypeRcd.getField("DR_DIFF_JGD").getString());
                targetRecord.getField("MULTI_IMPL").setString(prcTypeRcd.getField("MULTI_IMPL").getString());
                targetRecord.getField("PRC_SITE").setString(prcTypeRcd.getField("PRC_SITE").getString());
                targetRecord.getField("SPL_ENABLED").setString(prcTypeRcd.getField("SPL_ENABLED").getString());
                targetRecord.getField("EXBL_RATE").setNumber(prcTypeRcd.getField("EXBL_RATE").getNumber());
                targetRecord.getField("IS_CMS").setString(prcTypeRcd.getField("IS_CMS").getString());
                targetRecord.getField("SRC_DOC_TYPE").setString("");
                targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
                targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);
                targetRecord.getField("RTN_TYPE").setString("");	//退货方式 默认为空
                targetRecord.getField("BXI_ENABLED").setString(prcTypeRcd.getField("BXI_ENABLED").getString());
                targetRecord.getField("RTNA_INVD").setString("F");
                targetRecord.getField("ACC_ENABLED").setString("F");
                targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
                // Only the total quantity is taken from the source; box count, value, tax and
                // market value start at zero.
                targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
                targetRecord.getField("PRC_TYPE").setString(busiType);
                targetRecord.getField("PR_BRDG_MODE").setString("D");
                targetRecord.getField("AC_REQD").setString("F");
                targetRecord.getField("AC_BND").setString("F");
                targetRecord.getField("SR_FWDD").setString("F");//默认否
                //备注
                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(remarks);
                targetRecord.post();
            }

            //2.明细
            if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                // Line numbers start at 1 and increase by one for each detail record, in source
                // order.
                BigDecimal lineNum = new BigDecimal(0);
                HashMap<BigDecimal,PriceValue> priceMap = new HashMap<>();
                for(int i = 0; i < stbDtlDs.recordCount(); i++) {
                    sourceRecord = stbDtlDs.getRecord(i);
                    targetRecord = dtlDs.append();
                    //提取产品的零售价格信息，按产品类缓存。
                    BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
                    PriceValue priceValue = priceMap.get(prodClsId);
                    // A price is fetched when the class is not cached yet, or when the cached
                    // entry's class differs from the requested one.
                    if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
                        if ( !retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, inOutMsg) )
                            throw new Exception(inOutMsg.value);
                        priceMap.put(prodClsId, price.value);
                        priceValue = price.value;
                    }
                    BigDecimal qty = sourceRecord.getField("QTY").getNumber();

                    targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                    lineNum = lineNum.add(BigDecimal.ONE);
                    targetRecord.getField("LINE_NUM").setNumber(lineNum);
                    targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                    // Lines carry no discount and no tax: the discount rate is 1 and the tax rate
                    // and tax are 0.
                    targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                    targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                    targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                    targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
                    targetRecord.getField("QTY").setNumber(qty);
                    // Values are rounded half-up to 2 places, e.g. a final price of 19.99 for 3
                    // units gives 59.97; a null quantity fails here.
                    targetRecord.getField("VAL").setNumber(priceValue.finalPrice.multiply(qty).setScale(2,
                            RoundingMode.HALF_UP));
                    targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                    targetRecord.getField("MKV").setNumber(priceValue.unitPrice.multiply(qty).setScale(2,
                            RoundingMode.HALF_UP));
                    targetRecord.getField("REMARKS").setString("");//明细备注
                    targetRecord.post();
                }
            }

            //生成采购退货定单
            DeltaRecordSet[] delta =
                    { new DeltaRecordSet(),
                            new DeltaRecordSet(),
                            new DeltaRecordSet(),
                            new DeltaRecordSet(),
                            new DeltaRecordSet(),
                            new DeltaRecordSet(),
                            new DeltaRecordSet(),
                            new DeltaRecordSet() };
            // Only the header, detail and box-item sets are turned into deltas; the other delta
            // slots stay empty.
            RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

            newKey = new VariantHolder<>();
            String newDocNum = "";
            //判断是否存在外部单据号码(如果有，则用此号码，如果没有，按照单号编号来生成)
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
                newDocNum = extSysDocNum;
            } else {
                SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
                String docNum = (String)generator.fetch("PRC_NUM", rcvUnitId, 1);
                newDocNum = "CP_" + docNum;
            }


            // The document key is the receiving unit plus the number. An external document number
            // is used as given; otherwise a fresh one is fetched for the receiving unit and
            // prefixed, e.g. a fetched "000123" becomes "CP_000123".
            Object docKey[] = { rcvUnitId, newDocNum };
            data.value =
                    new TransientRecordSet[] { new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet() };
            // The holder is reset to fresh record sets just before the add so that check fills
            // clean sets; index 0 is then read as the contract header.
            if ( !purchaseReturnContractHome.add(docKey, delta, newKey, null, inOutMsg) )
                throw new Exception(inOutMsg.value);
            //确认
            if ( !purchaseReturnContractHome.confirm(newKey.value, null, inOutMsg) )
                throw new Exception(inOutMsg.value);
            if ( !purchaseReturnContractHome.check(newKey.value, data, inOutMsg) )
                throw new Exception(inOutMsg.value);
            RecordSet taskDs = ((RecordSet[])data.value)[0];

            //关系单据：采购退货单
            Object prcKey = newKey.value;
            // The new key is an array of the unit ID followed by the document number; the peer key
            // below has the same layout.
            BigDecimal prcUnitId = (BigDecimal)((Object[])prcKey)[0];	//单位ID
            String prcNum = (String)((Object[])prcKey)[1];			//单据号码

            //对应单据
            Object srcKey = purchaseReturnContractHome.getPeerKey(newKey.value);
            BigDecimal srcUnitId = (BigDecimal)((Object[])srcKey)[0];
            String srcNum = (String)((Object[])srcKey)[1];



            //关系单据：交货单，如果autoExec为true
            Object gdnKey = new Object();
            BigDecimal gdnUnitId = null;
            String gdnNum = "";

            Object grnKey = new Object();
            BigDecimal grnUnitId = null;
            String grnNum = "";
            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
            String remarks = "";
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            remarks = new StringBuilder("|SRC:").append(srcNum).append("|PRC:").append(prcNum).toString();
            //在对应退货合同的备注后追加单据号码
            st.prepare("UPDATE RTC SET REMARKS = REMARKS $+$ :REMARKS  WHERE RTC_NUM = (SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM) ");
            st.setBigDecimal("UNIT_ID", srcUnitId);
            st.setString("SRC_NUM", srcNum);
            st.setString("REMARKS", remarks);
            st.executeUpdate();
            st.close();
            // Without auto-execution the return contract itself is registered, with its totals and
            // receiving side read from the checked record; with auto-execution the delivery note
            // is registered instead, and the contract becomes its source.
            if (!autoExec) { //不自动执行，登记退货单
                //获取退货单
                Record record = taskDs.getRecord(0);
                rcvUnitId = record.getField("VENDER_ID").getNumber();//收货单位
                rcvWarehId = record.getField("VDR_WAREH_ID").getNumber();//收货仓库
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();

                relDocType = "PRC";
                relDocUnitId = prcUnitId;
                relDocNum = prcNum;
                relSrcDocType = null;
                relSrcDocUnitId = null;
                relSrcDocNum = null;
                remarks = record.getField("REMARKS").getString();
            } else { //自动执行，登记退货单对应的交货单

                //退货单对应交货单
                gdnKey = DataHelper.getGdnDocBySrcDoc("PRC", prcKey);
                //如果不存在交货单
                if ((gdnKey == null)||((Object[])gdnKey)[0] == null || ((Object[])gdnKey)[1] == null ) {
                    // OWNER_ID is registered as the delivering unit again right before the
                    // delivery note is generated, so that step runs in the same unit context as
                    // the contract.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                    //采购退货生成交货单
                    if ( !excuteGdnTask("PRC", prcUnitId, prcNum, delivWarehId, option, backfill, inOutMsg) )
                        throw new Exception(inOutMsg.value);
                    HashMap<String, Object> map = (HashMap)backfill.value;
                    //获取交货单号码
                    gdnNum = (String)map.get("REL_DOC_NUM");
                    // The generated note is keyed by the contract's unit plus the number returned
                    // in backfill; backfill is then overwritten with the registration options at
                    // the end.
                    gdnKey = new Object[] { prcUnitId, gdnNum };
                }
                //重新获取交货单
                GoodsDeliveryNoteHome goodsDeliveryNoteHome =
                        WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
                gdnUnitId = (BigDecimal)((Object[])gdnKey)[0];
                gdnNum = (String)((Object[])gdnKey)[1];
                data.value =
                        new TransientRecordSet[] { new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet() };
                // The delivery note is re-read even when it was just generated, so the totals and
                // receiving side reported below come from the stored note.
                if ( !goodsDeliveryNoteHome.get(gdnKey, data, inOutMsg) )
                    throw new Exception(inOutMsg.value);
                RecordSet gdnDs = ((RecordSet[])data.value)[0];//交货主表
                //获取交货单
                Record record = gdnDs.getRecord(0);
                rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();//收货单位
                rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();//收货仓库
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();

                relDocType = "GDN";
                relDocUnitId = gdnUnitId;
                relDocNum = gdnNum;
                relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
                relSrcDocUnitId = prcUnitId;
                relSrcDocNum = prcNum;
                remarks = record.getField("REMARKS").getString();
            }
            //新单据处理
            HashMap<String, Object> regOptions = new HashMap<>();
            regOptions.put("DELIV_UNIT_ID",delivUnitId);//发货单位
            regOptions.put("DELIV_WAREH_ID",delivWarehId);//发货仓库
            regOptions.put("RCV_UNIT_ID",rcvUnitId);//收货单位
            regOptions.put("RCV_WAREH_ID",rcvWarehId);//收货仓库
            regOptions.put("TTL_QTY",ttlQty);	//总数
            regOptions.put("TTL_VAL",ttlVal);//总额
            regOptions.put("REL_DOC_TYPE",relDocType);//产生单据类型
            regOptions.put("REL_DOC_UNIT_ID",relDocUnitId);//产生单据单位
            regOptions.put("REL_DOC_NUM",relDocNum);//产生单据号码
            regOptions.put("REL_SRC_DOC_TYPE",relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID",relSrcDocUnitId);//退货单单位 prcUnitId
            regOptions.put("REL_SRC_DOC_NUM",relSrcDocNum);//退货单号码 prcNum
            //登记备注
            regOptions.put("REMARKS","SW发起的退购生成：【" + relDocType + "_" + relDocNum + "】 " );
            backfill.value = regOptions;
        }
        catch (Exception e){
            ExceptionFormat.format(e, inOutMsg);
            // Any failure marks the whole transaction for rollback, so the contract, its
            // confirmation and the remarks update are undone together, and the error text is
            // returned through inOutMsg with a false result.
            TxUnit.setRollback();
            return false;
        }
        finally{
            // The passkey is revoked only when this call granted it; a caller that already held
            // one keeps it.
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // Restores the owner topic captured on entry, because the body re-registers OWNER_ID
            // as the delivering unit; without this the session would keep acting for that unit
            // after the call, on success or failure.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    /**
     * 根据接口退货数据生成销售退货合同，并回填关联单据信息
     *
     * @param option
     * @param backfill
     * @param errMsg
     * @return 成功返回 true，失败返回 false 并设置 errMsg
     * @throws Exception
     */
    private boolean generateSrc(HashMap<String, Object> option,
                                VariantHolder<Object> backfill,
                                VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        // Captured before anything changes the session, so the finally block can restore the
        // caller's OWNER_ID.
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // Remembered so the finally block can tell whether this method granted the passkey or the
        // caller already had it.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            // All documents created below run under the interface user code rather than the
            // caller's.
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            RecordSet stbDs = (RecordSet) option.get("MASTER");
            RecordSet stbDtlDs = (RecordSet) option.get("DTL");
            RecordSet stbBoxDs = (RecordSet) option.get("BOX");
            RecordSet stbBoxDtlDs = (RecordSet) option.get("BOX_DTL");
            // Computed from the BOX and BOX_DTL options, both of which must be non-null and
            // non-empty for it to be true.
            boolean boxReqd = stbBoxDs != null && stbBoxDs.recordCount() > 0 && stbBoxDtlDs != null && stbBoxDtlDs.recordCount() > 0;

            SalesReturnContractHome salesReturnContractHome =
                WaiterFactory.getWaiter(SalesReturnContractHome.class);
            SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
            SysParameterHome sysParameter =
                WaiterFactory.getWaiter(SysParameterHome.class);
            ProductHome productHome = WaiterFactory.getWaiter(ProductHome.class);
            RetailPriceHome retailPriceHome =
                WaiterFactory.getWaiter(RetailPriceHome.class);
            VariantHolder<PriceValue> price = new VariantHolder();
            VariantHolder<Object> data = new VariantHolder();
            // Holder for the contract structure; getStructure fills the slots, of which index 0 is
            // the header, 1 the detail lines and 2 the box information.
            data.value = new TransientRecordSet[] {new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet()};
            if (!salesReturnContractHome.getStructure(data, errMsg))
                throw new Exception(errMsg.value);
            // 销售退货合同
            RecordSet ds = ( (RecordSet[]) data.value)[0];
            // 销售退货合同明细记录集
            RecordSet dtlDs = ( (RecordSet[]) data.value)[1];
            // 箱信息记录集
            RecordSet bxiDs = ( (RecordSet[]) data.value)[2];
            Record targetRecord = null;
            Record sourceRecord = null;

            BigDecimal rcvUnitId = null;
            BigDecimal rcvWarehId = null;
            BigDecimal delivUnitId = null;
            BigDecimal delivWarehId = null;
            boolean autoExec = false;

            String extSysDocNum = "";
            // The header is built only when exactly one master row is supplied; with none or
            // several, no header record is appended and the add call later receives an empty
            // header delta.
            if (stbDs != null && stbDs.recordCount() == 1) {
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();
                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
                // A positive warehouse id wins: the unit is looked up as the warehouse owner,
                // otherwise the unit id given in the source row is used. The delivering side below
                // follows the same rule.
                if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                } else {
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
                }
                if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                } else {
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                }
                sourceRecord.getField("EXT_SYS_ID").getString();
                String extDocNum = sourceRecord.getField("GDN_NUM").getString();
                extSysDocNum = extDocNum;
                // From here on, services resolve the session owner as the delivering unit, which
                // is the vendee of the return contract and the unit the document number is
                // generated under.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
                String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("SLC");
                // A blank or missing business type falls back to the default type configured for
                // document type SLC.
                busiType = (busiType == null || busiType.trim().length() == 0) ? deftBusiType : busiType;
                // 销售退货合同业务类型获取
                VariantHolder<Object> srcList = new VariantHolder();
                srcList.value = new TransientRecordSet();
                SrcTypeHome srcTypeHome = WaiterFactory.getWaiter(SrcTypeHome.class);
                if (!srcTypeHome.get(busiType, srcList, errMsg))
                    throw new Exception(errMsg.value);
                RecordSet srcTypeRcdSet = (RecordSet) srcList.value;
                // Assumes the business type exists; srcTypeHome.get returning true with no rows
                // would fail here and roll the whole call back.
                Record srcTypeRcd = srcTypeRcdSet.getRecord(0);
                String rtcType = srcTypeRcd.getField("RTC_TYPE").getString();
                targetRecord.getField("RTC_TYPE").setString(rtcType);
                // The delivering unit becomes the vendee and the receiving unit the vendor, since
                // the goods flow back from deliverer to receiver.
                targetRecord.getField("PSC_REQD").setString("F");
                targetRecord.getField("VENDEE_ID").setNumber(delivUnitId);
                targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("VDE_WAREH_ID").setNumber(delivWarehId);
                targetRecord.getField("VDE_INVD").setString("F");
                targetRecord.getField("VENDER_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDR_WAREH_ID").setNumber(rcvWarehId);
                targetRecord.getField("VDR_INVD").setString("F");

                targetRecord.getField("PRC_AUTO_GEN").setString(srcTypeRcd.getField("PRC_AUTO_GEN").getString());
                targetRecord.getField("PRC_GEN").setString("F");
                targetRecord.getField("PRC_AUTO_CHK").setString(srcTypeRcd.getField("PRC_AUTO_CHK").getString());
                targetRecord.getField("IS_PR_ITMD").setString(srcTypeRcd.getField("IS_PR_ITMD").getString());

                targetRecord.getField("SRC_AUTO_GEN").setString(srcTypeRcd.getField("SRC_AUTO_GEN").getString());
                targetRecord.getField("SRC_GEN").setString("F");
                targetRecord.getField("SRC_AUTO_CHK").setString(srcTypeRcd.getField("SRC_AUTO_CHK").getString());
                targetRecord.getField("IS_SR_ITMD").setString("F");

                targetRecord.getField("DR_DIFF_JGD").setString(srcTypeRcd.getField("DR_DIFF_JGD").getString());
                targetRecord.getField("MULTI_IMPL").setString(srcTypeRcd.getField("MULTI_IMPL").getString());
                targetRecord.getField("PRC_SITE").setString(srcTypeRcd.getField("PRC_SITE").getString());
                targetRecord.getField("SPL_ENABLED").setString(srcTypeRcd.getField("SPL_ENABLED").getString());
                targetRecord.getField("EXBL_RATE").setNumber(srcTypeRcd.getField("EXBL_RATE").getNumber());
                targetRecord.getField("IS_CMS").setString(srcTypeRcd.getField("IS_CMS").getString());
                targetRecord.getField("SRC_DOC_TYPE").setString("");
                targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
                targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);
                targetRecord.getField("RTN_TYPE").setString("");
                targetRecord.getField("BXI_ENABLED").setString(srcTypeRcd.getField("BXI_ENABLED").getString());
                targetRecord.getField("RTNA_INVD").setString("F");
                targetRecord.getField("ACC_ENABLED").setString("F");
                // Only the quantity total is copied from the source; value, tax and market value
                // totals start at zero while the detail lines below carry their own amounts.
                targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
                targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
                targetRecord.getField("SRC_TYPE").setString(busiType);
                targetRecord.getField("SR_BRDG_MODE").setString("D");
                targetRecord.getField("AC_REQD").setString("F");
                targetRecord.getField("AC_BND").setString("F");
                targetRecord.getField("PR_FWDD").setString("F");
                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(remarks);
                targetRecord.post();
            }
          if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
              // Line numbers are assigned sequentially from 1 in the order of the detail rows,
              // ignoring any numbering in the source.
              BigDecimal lineNum = new BigDecimal(0);
              HashMap<BigDecimal, PriceValue> priceMap = new HashMap<BigDecimal, PriceValue>();
              for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                  sourceRecord = stbDtlDs.getRecord(i);
                  targetRecord = dtlDs.append();
                  BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
                  // Prices are cached per product class, so the retail price is fetched once per
                  // class rather than once per line.
                  PriceValue priceValue = priceMap.get(prodClsId);
                  if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
                      // Uses the global retail price list of type PB; the detail rows carry no
                      // price, so every line is priced from this list with discount rate 1 and tax
                      // 0.
                      if (!retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, errMsg))
                          throw new Exception(errMsg.value);
                      priceMap.put(prodClsId,price.value);
                      priceValue = price.value;
                  }
                  BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                  targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                  lineNum = lineNum.add(BigDecimal.ONE);
                  targetRecord.getField("LINE_NUM").setNumber(lineNum);
                  targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                  targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                  targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                  targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
                  targetRecord.getField("QTY").setNumber(qty);
                  // Value is final price times quantity rounded half-up to 2 decimals, e.g. 19.995
                  // x 3 = 59.985 becomes 59.99; market value below uses the unit price the same
                  // way.
                  targetRecord.getField("VAL").setNumber(priceValue.finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                  targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                  targetRecord.getField("MKV").setNumber(priceValue.unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                  targetRecord.getField("REMARKS").setString("");
                  targetRecord.post();
              }
          }
          // 保存数据
          DeltaRecordSet[] delta = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet()};
          RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
          RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
          RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
          VariantHolder<Object> newKey = new VariantHolder();
          String newDocNum = "";
          // An external document number is reused as the contract number; only when it is blank is
          // a new number fetched from the SRC_NUM sequence of the delivering unit and prefixed
          // with CP_.
          if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
              newDocNum = extSysDocNum;
          } else {
              // 生成销售退货合同单号
              SysRefNumberHome generator =
                   WaiterFactory.getWaiter(SysRefNumberHome.
                       class);
               String docNum = (String) generator.fetch("SRC_NUM",
                   delivUnitId, 1);
              newDocNum = "CP_" + docNum;
          }
          Object[] docKey = {delivUnitId, newDocNum};
          data.value = new TransientRecordSet[] {new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet()};
          // add returns the real key in newKey, which confirm, check and getPeerKey below use
          // instead of docKey.
          if (!salesReturnContractHome.add(docKey, delta, newKey, null, errMsg))
              throw new Exception(errMsg.value);
          // 确认并审核销售退货合同
          if (!salesReturnContractHome.
              confirm(newKey.value, null, errMsg))
              throw new Exception(errMsg.value);
          // check refills data, and slot 0 of its result is the header read back in the manual
          // branch below.
          if(!salesReturnContractHome.check(newKey.value, data, errMsg))
              throw new Exception(errMsg.value);
          RecordSet taskDs = ( (RecordSet[]) data.value)[0];
          Object srcKey = newKey.value;
          BigDecimal srcUnitId = (BigDecimal) ( (Object[]) srcKey)[0];
          String srcNum = (String) ( (Object[]) srcKey)[1];

          // The peer key identifies the PRC document paired with this contract; its unit and
          // number feed the remarks and the delivery-note lookup.
          Object prcKey = salesReturnContractHome.getPeerKey(newKey.value);
          BigDecimal prcUnitId = (BigDecimal) ( (Object[]) prcKey)[0];
          String prcNum = (String) ( (Object[]) prcKey)[1];

          Object gdnKey = new Object();
          BigDecimal gdnUnitId = null;
          String gdnNum = "";

            Object grnKey = new Object();
            BigDecimal grnUnitId = null;
            String grnNum = "";
            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
            String remarks = "";
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        // Appends both generated numbers to the remarks of the RTC that the new SRC points to, for
        // example "|SRC:CP_0001|PRC:P0001".
        remarks = "|SRC:" + srcNum + "|PRC:" + prcNum;
          st.prepare("UPDATE RTC SET REMARKS = REMARKS $+$ :REMARKS "
                      + " WHERE RTC_NUM = (SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM) ");
          st.setBigDecimal("UNIT_ID", srcUnitId);
          st.setString("SRC_NUM", srcNum);
            st.setString("REMARKS", remarks);
            st.executeUpdate();
             st.close();
          // Without automatic execution the backfill points at the contract itself; with it, a
          // delivery note is found or created for the PRC and the backfill points at that note.
          if (!autoExec) {
              Record record = taskDs.getRecord(0);
              rcvUnitId = record.getField("VENDER_ID").getNumber();
              rcvWarehId = record.getField("VDR_WAREH_ID").getNumber();
              ttlQty = record.getField("TTL_QTY").getNumber();
              ttlVal = record.getField("TTL_VAL").getNumber();
              relDocType = "SRC";
              relDocUnitId = srcUnitId;
              relDocNum = srcNum;
              relSrcDocType = null;
              relSrcDocUnitId = null;
              relSrcDocNum = null;
              remarks = record.getField("REMARKS").getString();
          } else {
          // An existing delivery note for the PRC is reused; a new one is created only when the
          // lookup yields no complete unit/number pair.
          gdnKey = DataHelper.getGdnDocBySrcDoc("PRC", prcKey);

              if (gdnKey != null && ((Object[]) gdnKey)[0] != null && ((Object[]) gdnKey)[1] != null) {
              } else {
                  // Reasserted before creating the delivery note so it is owned by the delivering
                  // unit.
                  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                      delivUnitId);
                      if (!excuteGdnTask("PRC", prcUnitId, prcNum, delivWarehId, option, backfill, errMsg))
                          throw new Exception(errMsg.value);
                      // The created delivery note's number is read from the REL_DOC_NUM entry that
                      // excuteGdnTask leaves in backfill; this whole map is replaced at the end of
                      // the method.
                      HashMap<String, Object> map = (HashMap)backfill.value;
                      gdnNum = (String) map.get("REL_DOC_NUM");
                      gdnKey = new Object[] {prcUnitId, gdnNum};
              }
              GoodsDeliveryNoteHome goodsDeliveryNoteHome =
                      WaiterFactory.
              getWaiter(GoodsDeliveryNoteHome.class);

              gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
          gdnNum = (String) ((Object[]) gdnKey)[1];
              data.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet()};
              if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg))
                  throw new Exception(errMsg.value);
              RecordSet gdnDs = ((RecordSet[]) data.value)[0];
              Record record = gdnDs.getRecord(0);
              rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
              rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
              ttlQty = record.getField("TTL_QTY").getNumber();
              ttlVal = record.getField("TTL_VAL").getNumber();
              relDocType = "GDN";
              relDocUnitId = gdnUnitId;
              relDocNum = gdnNum;
              relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
              relSrcDocUnitId = prcUnitId;
              relSrcDocNum = prcNum;
              remarks = record.getField("REMARKS").getString();
          }

            // The result handed back to the caller through backfill; its REL_* keys name the
            // contract or the delivery note, depending on the branch above.
            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions.put("REMARKS", "SW发起的退货生成：【" + relDocType + "_" + relDocNum + "】 ");
          backfill.value = regOptions;
          } catch (Exception e) {
              ExceptionFormat.format(e, errMsg);
              // Any failure marks the surrounding transaction for rollback, so the contract, its
              // confirm/check and the RTC remarks update are all undone together; the caller sees
              // only false plus the formatted message in errMsg.
              TxUnit.setRollback();
              return false;
          } finally {
              if (!hasPasskey) {
                  sysUserPa.revokePasskey();
          }
              // OWNER_ID is switched to the delivering unit while the contract and delivery note
              // are built; it is always put back to the value captured on entry, on success and on
              // failure.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  unitId);
          }
          return true;
    }

    /**
     * Builds a purchase contract from the interface task data, saves, confirms and checks it,
     * optionally runs the delivery task, and returns the registration options in backfill.
     */
    private boolean generatePuc(HashMap<String, Object> option, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        boolean hasPasskey = sysUserPa.hasPasskey();
        // Everything up to the registration options runs inside this try so that any failure rolls
        // the transaction back and reports false with the message in errMsg, instead of throwing
        // to the caller.
        try {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            RecordSet stbDs = (RecordSet) option.get("MASTER");
            RecordSet stbDtlDs = (RecordSet) option.get("DTL");
            PurchaseContractHome purchaseContractHome = WaiterFactory.getWaiter(PurchaseContractHome.class);
            RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
            PurchasePriceHome purchasePriceHome = WaiterFactory.getWaiter(PurchasePriceHome.class);
            VariantHolder<PriceValue> price = new VariantHolder<>();
            VariantHolder<Object> data = new VariantHolder<>();
            data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            if (!purchaseContractHome.getStructure(data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet ds = ((RecordSet[]) data.value)[0];
            RecordSet dtlDs = ((RecordSet[]) data.value)[1];
            RecordSet bxiDs = ((RecordSet[]) data.value)[2];
            Record targetRecord = null;
            Record sourceRecord = null;
            BigDecimal rcvUnitId = null;
            BigDecimal rcvWarehId = null;
            BigDecimal delivUnitId = null;
            BigDecimal delivWarehId = null;
            String extSysId = "";
            boolean autoExec = false;
            String extSysDocNum = "";
            // The contract is filled only when exactly one master record is passed. Otherwise an
            // empty contract set is handed on to add, and the outcome is left to the contract
            // waiter.
            if (stbDs != null && stbDs.recordCount() == 1) {
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();
                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
                // The owner of a given warehouse takes precedence over the unit passed in
                if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                } else {
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
                }
                if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                } else {
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                }
                extSysId = sourceRecord.getField("EXT_SYS_ID").getString();
                String extDocNum = sourceRecord.getField("DOC_NUM").getString();
                String srcDocNum = sourceRecord.getField("SRC_DOC_NUM").getString();
                String srcDocType = sourceRecord.getField("SRC_DOC_TYPE").getString();
                BigDecimal srcDocUnitId = sourceRecord.getField("SRC_DOC_UNIT_ID").getNumber();
                extSysDocNum = extDocNum;
                // The receiving unit becomes the owner before the contract type and prices are
                // fetched, and again before add.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rcvUnitId);
                autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
                String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("PUC");
                // A blank or null business type falls back to the default type for PUC documents.
                busiType = busiType != null && busiType.trim().length() != 0 ? busiType : deftBusiType;
                VariantHolder<Object> pucList = new VariantHolder<>();
                pucList.value = new TransientRecordSet();
                PucTypeHome pucTypeHome = WaiterFactory.getWaiter(PucTypeHome.class);
                if (!pucTypeHome.get(busiType, pucList, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                RecordSet pucTypeRcdSet = (RecordSet) pucList.value;
                // The contract type lookup is expected to return at least one record. Only the
                // first one is used.
                Record pucTypeRcd = pucTypeRcdSet.getRecord(0);
                // The pricing category comes from the contract type. CMS takes priority over spot,
                // and all others are FT.
                String xpType = BoolStr.getBoolean(pucTypeRcd.getField("IS_CMS").getString()) ? "CM"
                        : BoolStr.getBoolean(pucTypeRcd.getField("IS_SPOT").getString()) ? "SP" : "FT";
                String pscType = pucTypeRcd.getField("PSC_TYPE").getString();
                targetRecord.getField("PSC_TYPE").setString(pscType);
                targetRecord.getField("VENDEE_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(rcvUnitId);
                targetRecord.getField("VDE_WAREH_ID").setNumber(rcvWarehId);
                targetRecord.getField("VDE_INVD").setString("F");
                targetRecord.getField("PUC_AUTO_GEN").setString(pucTypeRcd.getField("PUC_AUTO_GEN").getString());
                targetRecord.getField("PUC_GEN").setString("F");
                targetRecord.getField("PUC_AUTO_CHK").setString("T");
                targetRecord.getField("IS_PU_ITMD").setString("F");
                targetRecord.getField("VENDER_ID").setNumber(delivUnitId);
                targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("VDR_WAREH_ID").setNumber(delivWarehId);
                targetRecord.getField("VDR_INVD").setString("F");
                targetRecord.getField("IS_SL_ITMD").setString("F");
                targetRecord.getField("SLC_AUTO_GEN").setString(pucTypeRcd.getField("SLC_AUTO_GEN").getString());
                targetRecord.getField("SLC_GEN").setString("F");
                targetRecord.getField("SLC_AUTO_CHK").setString(pucTypeRcd.getField("SLC_AUTO_CHK").getString());
                targetRecord.getField("DR_DIFF_JGD").setString(pucTypeRcd.getField("DR_DIFF_JGD").getString());
                targetRecord.getField("IMPL_BY_INS").setString("F");
                targetRecord.getField("MULTI_IMPL").setString(pucTypeRcd.getField("MULTI_IMPL").getString());
                targetRecord.getField("IS_SPOT").setString(pucTypeRcd.getField("IS_SPOT").getString());
                targetRecord.getField("PRC_SITE").setString(pucTypeRcd.getField("PRC_SITE").getString());
                targetRecord.getField("RQD_CTRL").setString(pucTypeRcd.getField("RQD_CTRL").getString());
                targetRecord.getField("SPL_ENABLED").setString(pucTypeRcd.getField("SPL_ENABLED").getString());
                targetRecord.getField("EXBL_RATE").setNumber(pucTypeRcd.getField("EXBL_RATE").getNumber());
                targetRecord.getField("IS_CMS").setString(pucTypeRcd.getField("IS_CMS").getString());
                targetRecord.getField("PS_STL_MTHD").setString(pucTypeRcd.getField("PS_STL_MTHD").getString());
                targetRecord.getField("MFZ_ENABLED").setString(pucTypeRcd.getField("MFZ_ENABLED").getString());
                targetRecord.getField("PS_MFZ_SITE").setString(pucTypeRcd.getField("PS_MFZ_SITE").getString());
                targetRecord.getField("GM_ENABLED").setString(pucTypeRcd.getField("GM_ENABLED").getString());
                targetRecord.getField("PLAN_CTRL").setString("F");
                targetRecord.getField("SRC_DOC_TYPE").setString(srcDocType);
                targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(srcDocUnitId);
                targetRecord.getField("SRC_DOC_NUM").setString(srcDocNum);
                targetRecord.getField("TFR_NUM").setString(extDocNum);
                targetRecord.getField("ORD_TYPE").setString("");
                targetRecord.getField("DELIV_MTHD").setString("");
                targetRecord.getField("BXI_ENABLED").setString(pucTypeRcd.getField("BXI_ENABLED").getString());
                targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
                targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
                targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
                targetRecord.getField("PUC_TYPE").setString(busiType);
                targetRecord.getField("PU_BRDG_MODE").setString("D");
                targetRecord.getField("SL_CTRL").setString("I");
                targetRecord.getField("AC_REQD").setString("F");
                targetRecord.getField("AC_BND").setString("F");
                targetRecord.getField("SL_FWDD").setString("F");
                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(remarks);
                targetRecord.post();
                if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                    // Line numbers start at 1 and follow the order of the detail records.
                    BigDecimal lineNum = new BigDecimal(0);
                    // Prices are looked up once per product class
                    HashMap<BigDecimal, PriceValue> priceMap = new HashMap<>();
                    for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                        sourceRecord = stbDtlDs.getRecord(i);
                        targetRecord = dtlDs.append();
                        BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
                        PriceValue priceValue = priceMap.get(prodClsId);
                        // The cache is keyed by product class. The class comparison only decides
                        // again whether a cached price belongs to the current class.
                        if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
                            // A contract with a PSC type is priced from the purchase price between
                            // receiver and deliverer. Without one, the global retail price is used
                            // instead.
                            if (pscType != null && pscType.trim().length() > 0) {
                                if (!purchasePriceHome.get(rcvUnitId, delivUnitId, xpType, pscType, prodClsId, price,
                                        errMsg)) {
                                    throw new Exception(errMsg.value);
                                }
                            } else if (!retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, errMsg)) {
                                throw new Exception(errMsg.value);
                            }
                            // price is a single shared holder, so the PriceValue it holds at this
                            // point is what gets cached for this class.
                            priceMap.put(prodClsId, price.value);
                            priceValue = price.value;
                        }
                        BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                        targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                        lineNum = lineNum.add(BigDecimal.ONE);
                        targetRecord.getField("LINE_NUM").setNumber(lineNum);
                        targetRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
                        targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                        targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                        targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                        targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                        targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
                        targetRecord.getField("QTY").setNumber(qty);
                        // Values are rounded half up to 2 decimals. For example, 12.345 times 3
                        // gives 37.035, which becomes 37.04.
                        targetRecord.getField("VAL")
                                .setNumber(priceValue.finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                        targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                        targetRecord.getField("MKV")
                                .setNumber(priceValue.unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                        targetRecord.getField("REMARKS").setString("");
                        targetRecord.post();
                    }
                }
            }
            DeltaRecordSet[] delta = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
            VariantHolder<Object> newKey = new VariantHolder<>();
            String newDocNum = "";
            // Use the external document number, otherwise generate one
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
                newDocNum = extSysDocNum;
            } else {
                SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
                SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
                boolean psDocumentUniquedNumbered = BoolStr.getBoolean(sysParameter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
                String docNum = psDocumentUniquedNumbered ? (String) generator.fetch("PSC_NUM", Global.GLOBAL_ID, 1)
                        : (String) generator.fetch("PUC_NUM", rcvUnitId, 1);
                newDocNum = "CP_" + docNum;
            }
            Object[] docKey = {rcvUnitId, newDocNum};
            data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rcvUnitId);
            // The contract goes through add, confirm and check in that order. Each step works on
            // the key returned by add. The data filled by check supplies the task record used
            // below.
            if (!purchaseContractHome.add(docKey, delta, newKey, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
            if (!purchaseContractHome.confirm(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
            if (!purchaseContractHome.check(newKey.value, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet taskDs = ((RecordSet[]) data.value)[0];
            Object pucKey = newKey.value;
            BigDecimal pucUnitId = (BigDecimal) ((Object[]) pucKey)[0];
            String pucNum = (String) ((Object[]) pucKey)[1];
            Object slcKey = purchaseContractHome.getPeerKey(pucKey);
            // When there is no peer sales contract, its unit stays null and its number stays
            // empty.
            BigDecimal slcUnitId = slcKey != null ? (BigDecimal) ((Object[]) slcKey)[0] : null;
            String slcNum = slcKey != null ? (String) ((Object[]) slcKey)[1] : "";
            Object gdnKey = new Object();
            BigDecimal gdnUnitId = null;
            String gdnNum = "";
            new Object();
            BigDecimal grnUnitId = null;
            String grnNum = "";
            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
            String remarks = "";
            // Append the sales and purchase contract numbers to the contract remarks
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            remarks = "SLC_" + slcNum + "   PUC_" + pucNum;
            // $+$ is the named-statement concatenation token, so the contract numbers are appended
            // to the existing PSC remarks rather than replacing them.
            st.prepare("UPDATE PSC SET REMARKS = REMARKS $+$ :REMARKS  WHERE PSC_NUM = (SELECT PSC_NUM FROM PUC WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM) ");
            st.setBigDecimal("UNIT_ID", pucUnitId);
            st.setString("PUC_NUM", pucNum);
            st.setString("REMARKS", remarks);
            st.executeUpdate();
            st.close();
            // Without auto execution, the purchase contract itself is reported, using the receiver
            // and totals from the check result. With auto execution, the totals and remarks come
            // from the delivery note, which is given as the source document.
            if (!autoExec) {
                // check is expected to return at least one task record. Only the first one is
                // read.
                Record record = taskDs.getRecord(0);
                rcvUnitId = record.getField("VENDEE_ID").getNumber();
                rcvWarehId = record.getField("VDE_WAREH_ID").getNumber();
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
                relDocType = "PUC";
                relDocUnitId = pucUnitId;
                relDocNum = pucNum;
                relSrcDocType = null;
                relSrcDocUnitId = null;
                relSrcDocNum = null;
                remarks = record.getField("REMARKS").getString();
            } else {
                // Find the delivery note of the sales contract, creating it when missing
                gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);
                if (gdnKey == null || ((Object[]) gdnKey)[0] == null || ((Object[]) gdnKey)[1] == null) {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                    if (!excuteGdnTask("SLC", slcUnitId, slcNum, delivWarehId, option, backfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    // excuteGdnTask leaves its own registration map in backfill. Only REL_DOC_NUM
                    // is taken from it here, and backfill is overwritten with this method's
                    // options at the end.
                    HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
                    gdnNum = (String) map.get("REL_DOC_NUM");
                    gdnKey = new Object[]{slcUnitId, gdnNum};
                }
                GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
                gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
                gdnNum = (String) ((Object[]) gdnKey)[1];
                // Seven sets are passed here, against eight for the contract calls. This is the
                // set count the delivery note get is called with.
                data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet()};
                if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                RecordSet gdnDs = ((RecordSet[]) data.value)[0];
                Record record = gdnDs.getRecord(0);
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
                relDocType = "PUC";
                relDocUnitId = pucUnitId;
                relDocNum = pucNum;
                relSrcDocType = "GDN";
                relSrcDocUnitId = gdnUnitId;
                relSrcDocNum = gdnNum;
                remarks = record.getField("REMARKS").getString();
            }
            HashMap<String, Object> regOptions = new HashMap<>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            // The remarks name the related document and its source as TYPE_NUMBER pairs. When
            // there is no source, null is shown for it.
            regOptions.put("REMARKS",
                    "CP\u53d1\u8d77\u7684\u91c7\u8d2d\u751f\u6210\uff1a\u3010" + relDocType
                    + "_" + relDocNum + "," + relSrcDocType + "_" + relSrcDocNum
                    + "\u3011");
            backfill.value = regOptions;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            // The passkey is revoked only when this call granted it, so a caller that already held
            // one keeps it.
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // OWNER_ID is switched to the receiving and delivering units during the run. It is
            // always restored to the caller's unit here, on success and on failure alike.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    /**
     * Builds a sales contract from an external document and returns true on success. Expects
     * option to hold "MASTER" (one record) and "DTL" (its lines). On failure it formats the
     * message into errMsg, marks the transaction for rollback and returns false instead of
     * throwing. On success backfill.value holds a map describing the related document.
     */
    private boolean generateSlc(HashMap<String, Object> option,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
        // Remembered so that the finally block revokes the passkey only if this call granted it; a
        // passkey held before entry is left in place.
        boolean hasPasskey = sysUserPa.hasPasskey();

        try {
            sysUserPa.grantPasskey();
            // USER_CODE is registered here but not restored in the finally block, so it stays in
            // the session context after this call.
            WaiterFactory
                    .getSession()
                    .getContext()
                    .registerTopic("USER_CODE",
                            this.USER_CODE);

            RecordSet stbDs = (RecordSet) option.get("MASTER");
            RecordSet stbDtlDs = (RecordSet) option.get("DTL");
						
            SalesContractHome salesContractHome = WaiterFactory
                    .getWaiter(SalesContractHome.class);

            RetailPriceHome retailPriceHome = WaiterFactory
                    .getWaiter(RetailPriceHome.class);

            SalesPriceHome salesPriceHome = WaiterFactory
                .getWaiter(SalesPriceHome.class);
			
			
            // --------------- Create Data Structures


            VariantHolder holder = new VariantHolder();

            VariantHolder<Object> data = new VariantHolder<Object>();
            // Eight empty sets are passed so getStructure can fill the master, detail and BXI
            // layouts. Only indexes 0 to 2 are used below.
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };

            if (!salesContractHome.getStructure(data, errMsg))
                throw new Exception(errMsg.value);

            RecordSet ds = ((RecordSet[]) data.value)[0];
            RecordSet dtlDs = ((RecordSet[]) data.value)[1];
            RecordSet bxiDs = ((RecordSet[]) data.value)[2];

            Record targetRecord = null;
            Record sourceRecord = null;
			
            BigDecimal rcvUnitId = null;  //收货单位
            BigDecimal rcvWarehId = null;  //收货仓库
            BigDecimal delivUnitId = null; //发货单位
            BigDecimal delivWarehId = null; //发货仓库
            String	extSysId = "";			
            boolean autoExec = false;
            String	extSysDocNum = "";

            // --------------- Create SLC DataSet 创建销售成主控

            if (stbDs != null && stbDs.recordCount() == 1) {
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();

                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
				
                // A positive warehouse id wins, and the unit is taken as that warehouse's owner.
                // Otherwise the unit id given in the source record is used.
                if (rcvWarehId!=null && rcvWarehId.compareTo(BigDecimal.ZERO)>0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);					
                }
                else {
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
                }
								
                if (delivWarehId!=null && delivWarehId.compareTo(BigDecimal.ZERO)>0) {
                    delivUnitId =  DataHelper.getOwnerIdByWareh(delivWarehId);
                }
                else  {
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                }
							
                extSysId = sourceRecord.getField("EXT_SYS_ID").getString();
				
                String extDocNum = sourceRecord.getField("DOC_NUM").getString();
                String srcDocNum = sourceRecord.getField("SRC_DOC_NUM").getString();
								
                String srcDocType = sourceRecord.getField("SRC_DOC_TYPE").getString();
                BigDecimal srcDocUnitId = sourceRecord.getField("SRC_DOC_UNIT_ID").getNumber();
			
                //外部单号作为单号
                extSysDocNum = extDocNum;
                // The delivering unit becomes the session owner while the type lookup and pricing
                // work runs.
                WaiterFactory
                .getSession()
                .getContext()
                .registerTopic("OWNER_ID",
                delivUnitId);
					
                autoExec = BoolStr
                        .getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
				
                //SLC类型

                String busiType = sourceRecord.getField("BUSI_TYPE").getString();		
				
                String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("SLC");
                // A null or blank BUSI_TYPE falls back to the default business type for "SLC".
                busiType =  (busiType==null || busiType.trim().length()==0) ? deftBusiType:busiType ;  

                VariantHolder<Object> slcList = new VariantHolder<Object>() ;
                slcList.value = new TransientRecordSet();
				
                SlcTypeHome slcTypeHome = WaiterFactory
                .getWaiter(SlcTypeHome.class);
				
                if (!slcTypeHome.get(busiType, slcList, errMsg)) {
                    throw new Exception(errMsg.value);
                }
				
                RecordSet slcTypeRcdSet = (RecordSet)slcList.value;
				
                // Assumes the type lookup returned at least one record; an empty result fails here
                // and ends in the rollback path.
                Record slcTypeRcd = slcTypeRcdSet.getRecord(0);
				
                // IS_CMS takes priority over IS_SPOT. Neither flag set gives "FT".
                String xpType =  BoolStr.getBoolean(slcTypeRcd.getField("IS_CMS").getString()) ? "CM" : BoolStr.getBoolean(slcTypeRcd.getField("IS_SPOT").getString()) ? "SP" : "FT";
				
                String pscType = slcTypeRcd.getField("PSC_TYPE").getString(); 
                targetRecord.getField("PSC_TYPE").setString(pscType);		
				
                targetRecord.getField("VENDEE_ID").setNumber(rcvUnitId); // 设置收货单位
                targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(rcvUnitId); //收货法律主体
                targetRecord.getField("VDE_WAREH_ID").setNumber(rcvWarehId); // 收货仓库
                targetRecord.getField("VDE_INVD").setString("F");  

                targetRecord.getField("PUC_AUTO_GEN").setString(slcTypeRcd.getField("PUC_AUTO_GEN").getString()); 
                targetRecord.getField("PUC_GEN").setString("F");
                targetRecord.getField("PUC_AUTO_CHK").setString("T");
                targetRecord.getField("IS_PU_ITMD").setString("F");

                targetRecord.getField("VENDER_ID").setNumber(delivUnitId); // 设置发货单位
                targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(delivUnitId); //发货法律主体
                targetRecord.getField("VDR_WAREH_ID").setNumber(delivWarehId); // 发货仓库

                targetRecord.getField("IS_SL_ITMD").setString("F");

                targetRecord.getField("SLC_AUTO_GEN").setString(slcTypeRcd.getField("SLC_AUTO_GEN").getString());
                targetRecord.getField("SLC_GEN").setString("F");
                targetRecord.getField("SLC_AUTO_CHK").setString(slcTypeRcd.getField("SLC_AUTO_CHK").getString());
                targetRecord.getField("DR_DIFF_JGD").setString(slcTypeRcd.getField("DR_DIFF_JGD").getString());				
                targetRecord.getField("IMPL_BY_INS").setString("F");										
                targetRecord.getField("MULTI_IMPL").setString(slcTypeRcd.getField("MULTI_IMPL").getString());
                targetRecord.getField("IS_SPOT").setString(slcTypeRcd.getField("IS_SPOT").getString());
                targetRecord.getField("PRC_SITE").setString(slcTypeRcd.getField("PRC_SITE").getString());
                targetRecord.getField("RQD_CTRL").setString(slcTypeRcd.getField("RQD_CTRL").getString());
                targetRecord.getField("SPL_ENABLED").setString(slcTypeRcd.getField("SPL_ENABLED").getString());
                targetRecord.getField("EXBL_RATE").setNumber(slcTypeRcd.getField("EXBL_RATE").getNumber());

                targetRecord.getField("IS_CMS").setString(slcTypeRcd.getField("IS_CMS").getString());
                targetRecord.getField("PS_STL_MTHD").setString(slcTypeRcd.getField("PS_STL_MTHD").getString());
                targetRecord.getField("MFZ_ENABLED").setString(slcTypeRcd.getField("MFZ_ENABLED").getString());
                targetRecord.getField("PS_MFZ_SITE").setString(slcTypeRcd.getField("PS_MFZ_SITE").getString());
                targetRecord.getField("GM_ENABLED").setString(slcTypeRcd.getField("GM_ENABLED").getString());
                targetRecord.getField("PLAN_CTRL").setString("F");
				
                // The source document recorded on the contract is always type "SLA" under the
                // delivering unit, whatever SRC_DOC_TYPE the input carried.
                targetRecord.getField("SRC_DOC_TYPE").setString("SLA");
                targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("SRC_DOC_NUM").setString(srcDocNum);
					
                // The external document number is kept as TFR_NUM and also becomes the contract
                // number below when it is not blank.
                targetRecord.getField("TFR_NUM").setString(extDocNum);
				
                targetRecord.getField("ORD_TYPE").setString(""); 		//设置为空
                targetRecord.getField("DELIV_MTHD").setString("");    //设置为空			
                targetRecord.getField("BXI_ENABLED").setString(slcTypeRcd.getField("BXI_ENABLED").getString());   //取类型					

                targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber()); // 数量合计				
                targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO); // 箱数
                targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO); // 不含税总额
                targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO); // 总税额
                targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO); // 市场价
				
                targetRecord.getField("SLC_TYPE").setString(busiType);			//业务类型
                targetRecord.getField("SL_BRDG_MODE").setString("D");
                targetRecord.getField("PU_CTRL").setString("I");
                targetRecord.getField("AF_REQD").setString("F");
                targetRecord.getField("AF_BND").setString("F");
                targetRecord.getField("PU_FWDD").setString("F");
				
                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(remarks);								

                targetRecord.post();

                // --------------- Create detail DataSet

                if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                    // Line numbers start at 1 and go up by one per detail record, in input order.
                    BigDecimal lineNum = new BigDecimal(0);
                    BigDecimal defaultTaxRate = BigDecimal.ZERO;
															
                    HashMap<String, BigDecimal> batchcomposeMap = new HashMap<String, BigDecimal>(); 			

                    for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                        sourceRecord = stbDtlDs.getRecord(i);

                        targetRecord = dtlDs.append();
															
                        BigDecimal qty = sourceRecord.getField("QTY")
                                .getNumber(); // 数量

                        BigDecimal unitPrice = sourceRecord.getField("UNIT_PRICE")
                                .getNumber(); 
						
                        BigDecimal discRate = sourceRecord.getField("DISC_RATE")
                                .getNumber();
							
                        BigDecimal finalPrice = sourceRecord.getField("FNL_PRICE")
                                .getNumber();												
												
                        BigDecimal val = sourceRecord.getField("VAL").getNumber();						
													
                        targetRecord.getField("PROD_ID").setNumber(
                                sourceRecord.getField("PROD_ID").getNumber()); // 商品ID

                        lineNum = lineNum.add(BigDecimal.ONE);
                        targetRecord.getField("LINE_NUM").setNumber(lineNum); // 行号
                        targetRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE); // 退货支付比
                        targetRecord.getField("UNIT_PRICE").setNumber(unitPrice);    //设置单价                       
                        targetRecord.getField("DISC_RATE").setNumber(discRate); // 折扣率
                        targetRecord.getField("FNL_PRICE").setNumber(finalPrice);    //成交单价                           
                        // Tax is fixed at zero, so VAL is also the line total and TAX stays 0.
                        targetRecord.getField("TAX_RATE").setNumber(defaultTaxRate);  
                        targetRecord.getField("MK_UNIT_PRICE").setNumber(unitPrice);//市场价                  
                        targetRecord.getField("QTY").setNumber(qty); // 数量
                        // VAL is recomputed from the final price rather than copied from the
                        // source VAL. Example: 3 × 12.345 = 37.035, which rounds HALF_UP to 37.04.
                        // A null price or qty throws a NullPointerException and leads to rollback.
                        targetRecord.getField("VAL").setNumber((finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP))); // 不含税金额 = 数量*成交单价                 
                        targetRecord.getField("TAX").setNumber(BigDecimal.ZERO); // 税额
                        targetRecord.getField("MKV").setNumber((unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP)));    //市场价
						
                        //商品备注
                        targetRecord.getField("REMARKS").setString("");													
                        targetRecord.post();
						
                    }										

                }
            }

            DeltaRecordSet[] delta = { new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };
						

            RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]); // 保存到Delta
            RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]); // 保存到Delta
            RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]); // 保存到Delta

            // ---------------

            VariantHolder<Object> newKey = new VariantHolder<Object>();

            String newDocNum = "";
            //如果单号不为空,使用传入单号 ，否则生成单号
            if (extSysDocNum!=null && extSysDocNum.trim().length()>0) {
                newDocNum = extSysDocNum;
            }
            else {
                SysParameterHome sysParameter = WaiterFactory
                        .getWaiter(SysParameterHome.class);

                SysRefNumberHome generator = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
							
                boolean psDocumentUniquedNumbered = BoolStr
                        .getBoolean(sysParameter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")); //PS单据是否统一编号

                String docNum = psDocumentUniquedNumbered ? (String) generator.fetch(
                        "PSC_NUM", Global.GLOBAL_ID, 1) : (String) generator.fetch(
                        "SLC_NUM", delivUnitId, 1);

                newDocNum = "CP_"+docNum ;
            }

            Object[] docKey = { delivUnitId, newDocNum };

            // Reset so that check() below fills fresh sets instead of the structure sets used
            // above.
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };

            // Registered again just before add(), so the contract is created under the delivering
            // unit.
            WaiterFactory
            .getSession()
            .getContext()
            .registerTopic("OWNER_ID",
            delivUnitId);
            // add, confirm and check must run in this order. Each works on the key that add
            // returns, and check fills data with the task records read below.
            if (!salesContractHome.add(docKey, delta, newKey, null, errMsg)) // no
                // filter
                throw new Exception(errMsg.value);

            if (!salesContractHome.confirm(newKey.value, null, errMsg))
                throw new Exception(errMsg.value);

            if (!salesContractHome.check(newKey.value, data, errMsg))
                throw new Exception(errMsg.value);

            RecordSet taskDs = ((RecordSet[]) data.value)[0]; // 写入的文档TASK

            Object slcKey = newKey.value;
            BigDecimal slcUnitId = (BigDecimal) ((Object[]) slcKey)[0];
            String slcNum = (String) ((Object[]) slcKey)[1];

            // The peer purchase contract may not exist. In that case its number stays "" in the
            // remarks.
            Object pucKey = salesContractHome.getPeerKey(slcKey);
            BigDecimal pucUnitId = pucKey != null ? (BigDecimal) ((Object[]) pucKey)[0] : null;
            String pucNum = pucKey != null ? (String) ((Object[]) pucKey)[1] : "";

            Object gdnKey = new Object();					//取货单 产生的文档key
            BigDecimal gdnUnitId = null;
            String gdnNum = "";
            Object grnKey = new Object();					//还货单 产生的文档Key
            BigDecimal grnUnitId = null;
            String grnNum = "";
			
            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;

            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
            String relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
            String remarks = "";
			
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            
            remarks = "SLC_" + slcNum + "   " + "PUC_" + pucNum;			
	                        
            // Appends the SLC and PUC numbers to the remarks of the PSC row linked to this
            // contract. The $+$ token is handed to NamedStatement as part of the SQL text.
            st.prepare("UPDATE PSC SET REMARKS = REMARKS $+$ :REMARKS  WHERE PSC_NUM = (SELECT PSC_NUM FROM SLC WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM) ");
            st.setBigDecimal("UNIT_ID", slcUnitId);
            st.setString("SLC_NUM", slcNum);
            st.setString("REMARKS", remarks);
            
            st.executeUpdate();
            st.close();
            
            // A contract that is not auto-executed reports itself as the related document. An
            // auto-executed one reports its goods delivery note instead.
            if (!autoExec) 
            {
                //如果不是自动执行的单据，
                Record record = taskDs.getRecord(0);
				
                rcvUnitId = record.getField("VENDEE_ID").getNumber();
                rcvWarehId = record.getField("VDE_WAREH_ID").getNumber();
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
                relDocType = "SLC"; 
                relDocUnitId = slcUnitId;
                relDocNum = slcNum;	
                relSrcDocType = null; 
                relSrcDocUnitId = null;
                relSrcDocNum = null;		
                remarks = record.getField("REMARKS").getString();				
            }
            else {

                gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);
				
                // A missing key, or one with a null part, means no delivery note exists yet, so
                // one is created through excuteGdnTask with the session owner set to the
                // delivering unit.
                if (gdnKey == null
                        || ((Object[]) gdnKey)[0] == null
                        || ((Object[]) gdnKey)[1] == null) {
                    //单据不存在或者单据还没生成 
                    WaiterFactory
                    .getSession()
                    .getContext()
                    .registerTopic("OWNER_ID",
                            delivUnitId);

                    if (!excuteGdnTask("SLC", slcUnitId, slcNum, delivWarehId, option, backfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    // Assumes excuteGdnTask left a map in backfill holding "REL_DOC_NUM". The new
                    // key pairs the contract's unit with that number.
                    HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
                    gdnNum = (String) map.get("REL_DOC_NUM");
                    gdnKey = new Object[] { slcUnitId, gdnNum };								
					
                }
				
                GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory
                .getWaiter(GoodsDeliveryNoteHome.class);				
	            
                gdnUnitId = (BigDecimal)(((Object[])gdnKey)[0]);
                gdnNum = (String) (((Object[])gdnKey)[1]);
				
                //取回提货单
                data.value = new TransientRecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet()};

                if (!goodsDeliveryNoteHome.get(gdnKey, data , errMsg))
                    throw new Exception(errMsg.value);

                RecordSet gdnDs = ((RecordSet[]) data.value)[0];
				
                Record record = gdnDs.getRecord(0);
				
                rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
                relDocType = "GDN"; 
                relDocUnitId = gdnUnitId;
                relDocNum = gdnNum;
                relSrcDocType=record.getField("SRC_DOC_TYPE").getString();
                relSrcDocUnitId = slcUnitId;
                relSrcDocNum = slcNum;
                remarks = record.getField("REMARKS").getString();
				
            }
			
            HashMap<String, Object> regOptions = new HashMap<String,Object>(); 

            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId );
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType); 
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            // This REMARKS entry replaces the remarks read into the local variable above, which
            // are not put in the map.
            regOptions.put("REMARKS", "CP发起的销售生成：【"+ relDocType +"_" + relDocNum +"】 ");
			
            // Overwrites any map that excuteGdnTask left in backfill.
            backfill.value = regOptions;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();

            return false;
        } finally {
            if (!hasPasskey)
                sysUserPa.revokePasskey();

            // Restores the OWNER_ID captured on entry, since the body re-registers it as the
            // delivering unit more than once.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }

        return true;
    }

    /**
     * 根据传入的单据资料生成物品领用单，确认并检查；若要求自动执行，则继续执行发货流程。参数定义如下：
     *
     * @param option HashMap<String, Object> 领用单据资料保存在参数里：<br>
            Key=MASTER。 资料类型RecordSet，主表资料；<br>
            Key=DTL。    资料类型RecordSet，从表资料；<br>
    *   @param backfill 回写参数,Hashmap 包含如下key:<br>
     *      DELIV_UNIT_ID:发货单位；<br>
     *      DELIV_WAREH_ID:发货仓库；<br>
     *      RCV_UNIT_ID:收货单位；<br>
     *      RCV_WAREH_ID:收货仓库；<br>
     *      TTL_QTY:总数量；<br>
     *      TTL_VAL:总金额；<br>
     *      REMARKS:备注；<br>
     *      REL_DOC_TYPE:关联单据类型；<br>
     *      REL_DOC_UNIT_ID:关联单据单位；<br>
     *      REL_DOC_NUM:关联单据号；<br>
     *      REL_SRC_DOC_TYPE:关联源单单据类型；<br>
     *      REL_SRC_DOC_UNIT_ID:关联源单单位；<br>
     *      REL_SRC_DOC_NUM:关联源单单据号；
     * @param errMsg 若执行失败，错误消息从错误参数返回
     * @return boolean
     */
    private boolean generateArq(HashMap<String, Object> option, VariantHolder<Object> backfill,
                                                VariantHolder<String> errMsg) throws Exception {
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.
                    class);
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_ID");
            boolean hasPasskey = sysUserPa.hasPasskey();
            try {
                            sysUserPa.grantPasskey();
                    // 切换到管理员模式，以便执行单据
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", BigDecimal.ONE);
                    WaiterFactory.getSession().getContext().registerTopic(
                            "USER_CODE", this.USER_CODE);
                    // 源单据
                    RecordSet stbDs = (RecordSet)option.get("MASTER");
                    RecordSet stbDtlDs = (RecordSet)option.get("DTL");


                    ArticleRequisitionHome articleRequisitionHome = WaiterFactory
                                    .getWaiter(ArticleRequisitionHome.class);
         // 零售价格服务
                    RetailPriceHome retailPriceHome=WaiterFactory
                            .getWaiter(RetailPriceHome.class);
                    VariantHolder<PriceValue> price=new VariantHolder<PriceValue>();
                    VariantHolder<Object> data = new VariantHolder<Object>();
                    data.value = new TransientRecordSet[] {
                                             new TransientRecordSet(), new TransientRecordSet(),
                                             new TransientRecordSet(),new TransientRecordSet() };
                    if (!articleRequisitionHome.getStructure(data, errMsg)) {
                            throw new Exception(errMsg.value);
                    }
                    // 主表
                    RecordSet ds = ( (RecordSet[]) data.value)[0];
                    // 从表
                    RecordSet dtlDs = ( (RecordSet[]) data.value)[1];
                    // 特性表
                    RecordSet bxiDs = ( (RecordSet[]) data.value)[2];
                    Record targetRecord = null;
                    Record sourceRecord = null;

                    BigDecimal ownerUnitId=null;
                    BigDecimal matrUnitId=null;
                    BigDecimal ownerWarehId=null;
                    BigDecimal matrWarehId=null;
                    // 自动执行标志
                    boolean autoExec = false;
                    // 外部系统单据号
                    String extSysDocNum = "";


                    // The master is built only when exactly one source master record is given. Otherwise ds
                    // stays empty and the owner and warehouse ids stay null, and they are used unchanged
                    // further on.
                    if (stbDs != null && stbDs.recordCount() == 1) {
                            sourceRecord = stbDs.getRecord(0);
                            targetRecord = ds.append();
                            ownerWarehId=sourceRecord.getField("DELIV_WAREH_ID").getNumber();
                            matrWarehId=sourceRecord.getField("RCV_WAREH_ID").getNumber();
                            ownerUnitId=sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                            matrUnitId=sourceRecord.getField("RCV_UNIT_ID").getNumber();

                            // 通过 发货仓库获取货主单位
                            ownerUnitId = DataHelper.getOwnerIdByWareh(ownerWarehId);
                            extSysDocNum = sourceRecord.getField("EXT_ATTR_1").getString();
                            // From here on the session acts as the unit that owns the delivering warehouse, not
                            // as the caller's unit. The requisition key below uses the same unit.
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerUnitId);
                            autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC")
                                                                                                         .getString());
                            String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                            String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("ARQ");
                            // A blank or missing BUSI_TYPE falls back to the default business type for "ARQ".
                            busiType = (busiType == null || busiType.trim().length() == 0)?
                                                 deftBusiType:busiType;

                            targetRecord.getField("UNIT_ID").setNumber(ownerUnitId);
                            targetRecord.getField("DOC_DATE").setDate(sourceRecord.getField("DOC_DATE")
                                                                                                                .getDate());
                            targetRecord.getField("ARQ_TYPE").setString(busiType);
                            targetRecord.getField("DELIV_WAREH_ID").setNumber(ownerWarehId);
                            targetRecord.getField("ARQ_RSN").setString("");
                            targetRecord.getField("BXI_ENABLED").setString("F");
                            targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
                         String gdnNum=sourceRecord.getField("GDN_NUM").getString();
                            String remarks = sourceRecord.getField("REMARKS").getString();
                            // Remarks become the GDN_NUM of the source, followed by "|" and the source remarks
                            // only when those are non-blank. GDN_NUM "G1" and remarks "x" give "G1|x".
                            targetRecord.getField("REMARKS").setString(gdnNum
                                            + ((remarks==null||remarks.trim().length()<=0) ? "" : ('|' + remarks)));
                            targetRecord.post();
                    }
                    // 从表
                    if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                            BigDecimal lineNum = new BigDecimal(0);
                            for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                                    // 源单据从表记录
                                    sourceRecord = stbDtlDs.getRecord(i);
                                    // 领用单从表，信息取自源单据
                                    targetRecord = dtlDs.append();
                                    // 产品
                                    targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());

                                    // Line numbers restart at 1 for each call and follow the order of the source
                                    // detail records.
                                    lineNum = lineNum.add(BigDecimal.ONE);
                                    targetRecord.getField("LINE_NUM").setNumber(lineNum);
                                    BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                                    // Negative source quantities are turned positive; a source quantity of -3
                                    // becomes 3. Because the value is written back to the source detail below, the
                                    // caller's DTL record set also ends up holding the positive value.
                                    qty = (qty.compareTo(BigDecimal.ZERO) < 0) ? (qty.negate()) : qty;
                                    targetRecord.getField("QTY").setNumber(qty);
                                     // 获取产品的 售价
                                    if(!retailPriceHome.get(null, Global.GLOBAL_ID, "PB",
                                                                 getProdClsId(sourceRecord.getField("PROD_CODE").getString())
                                                                                            ,price, errMsg)){
                                            throw new Exception(errMsg.value);
                                    }
                                    // 写入 折前价 折后价 折扣 金额等信息
                                    targetRecord.getField("UNIT_PRICE").setNumber(price.value.unitPrice);
                                    // The discount rate is fixed at 1 here, while the unit price and final price are
                                    // copied from the price lookup as they come.
                                    targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                                    targetRecord.getField("FNL_PRICE").setNumber(price.value.finalPrice);
                                    // Line value is the final price times the positive quantity, rounded half-up to
                                    // 2 places. With a final price of 19.995 and a quantity of 3, that is 59.985,
                                    // which becomes 59.99.
                                    targetRecord.getField("VAL")
                                            .setNumber(price.value.finalPrice.multiply(qty)
                                                                                .setScale(2, RoundingMode.HALF_UP));
                                    targetRecord.getField("REMARKS").setString(sourceRecord.getField("REMARKS").getString());
                                    targetRecord.post();

                                    sourceRecord.getField("QTY").setNumber(qty);
                                    sourceRecord.post();
                            }
                    }

                    // 领用单回写
                    VariantHolder<Object> arqBackfill = new VariantHolder<Object>();
                    // 领用单增量资料
                    DeltaRecordSet[] delta = {
                                                 new DeltaRecordSet(), new DeltaRecordSet(),
                                                 new DeltaRecordSet(),new DeltaRecordSet()};
                 // The record sets are saved to delta sets in the order master, detail, characteristics.
                 // add receives them in this order, so the indexes must not change.
                 RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
                    RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
                    RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
                    VariantHolder<Object> newKey = new VariantHolder<Object>();
                    data.value = new TransientRecordSet[] {
                                             new TransientRecordSet(), new TransientRecordSet(),
                                             new TransientRecordSet(),new TransientRecordSet() };
                    String newDocNum="";
                    // A non-blank external document number is used as the requisition number as it stands,
                    // so resending the same external document yields the same key for add.
                    if(extSysDocNum != null && extSysDocNum.trim().length() > 0)
                            newDocNum=extSysDocNum;
                    else{
                            SysRefNumberHome generator = WaiterFactory.getWaiter(
                                            SysRefNumberHome.class);
                            // The sequence is fetched under the caller's original unit (unitId), while the
                            // document key uses ownerUnitId. One number comes from the sequence; with "CP_" in
                            // front, a fetched "0001" gives "CP_0001".
                            String docNum = (String) generator.fetch("ARQ_NUM", unitId,1);
                            newDocNum="CP_"+docNum;
                    }
                    Object []docKey={ownerUnitId,newDocNum};
                    data.value = new TransientRecordSet[] {
                                             new TransientRecordSet(), new TransientRecordSet(),
                                             new TransientRecordSet(),new TransientRecordSet() };
                    if (!articleRequisitionHome.add(docKey, delta, newKey, arqBackfill, errMsg)) {
                            throw new Exception(errMsg.value);
                    }
                    // 确认单据
                    if (!articleRequisitionHome.confirm(newKey.value, null, errMsg)) {
                            throw new Exception(errMsg.value);
                    }
                    // 逻辑检查
                    if (!articleRequisitionHome.check(newKey.value, data, errMsg)) {
                            throw new Exception(errMsg.value);
                    }
                    // 获取领用单待执行任务情况
                    RecordSet taskDs = ( (RecordSet[]) data.value)[0];
                 // 领用单主键
                    Object arqKey = newKey.value;
                    // 领用单单位
                    BigDecimal arqUnitId = (BigDecimal) ( (Object[]) newKey.value)[0];
                    // 领用单号
                    String arqNum = (String) ( (Object[]) newKey.value)[1];



                    // 发货单主键
                    Object gdnKey = new Object();
                    // 发货单单位
                    BigDecimal gdnUnitId = null;
                    // 发货单号
                    String gdnNum = "";
                    // 收货单主键
                    Object grnKey = new Object();
                    // 收货单单位
                    BigDecimal grnUnitId = null;
                    // 收货单号
                    String grnNum = "";


                    BigDecimal rcvUnitId = null; // receiving unit, from the delivery note
                    BigDecimal rcvWarehId = null; // receiving warehouse, from the delivery note
                    // 总数量
                    BigDecimal ttlQty = null;
                    // 总金额
                    BigDecimal ttlVal = null;

                    // 关联单据类型
                    String relDocType = null;
                    // 关联单据单位
                    BigDecimal relDocUnitId = null;
                    // 关联单据号
                    String relDocNum = null;
                    // 关联源单单据类型
                    String relSrcDocType = "";
                    // 关联源单单位
                    BigDecimal relSrcDocUnitId = null;
                    // 关联源单单据号
                    String relSrcDocNum = "";
                    // 备注
                    String remarks = "";
         // Without auto execution, the totals and remarks come from the first pending-task record that
         // check returned, and the related document is the requisition itself.
         if (!autoExec) {
                 // 单据未执行
                            Record record = taskDs.getRecord(0);
                            // 获取待执行任务的下列信息
                            ttlQty = record.getField("TTL_QTY").getNumber();
                            ttlVal = record.getField("TTL_VAL").getNumber();

                            relDocType = "ARQ";
                            relDocUnitId = arqUnitId;
                            relDocNum = arqNum;

                            relSrcDocType = null;
                            relSrcDocUnitId = null;
                            relSrcDocNum = null;
                            remarks = record.getField("REMARKS").getString();
                    }
                    else {
                            // 单据自动执行

                            // 获取领用单对应的发货单信息
                                 gdnKey = DataHelper.getGdnDocBySrcDoc("ARQ", arqKey);
                            // 如果发货单不存在，则执行发货流程
                            if (gdnKey == null||((Object[]) gdnKey)[0] == null ||((Object[]) gdnKey)[1] == null) {
                                            // 切换到发货单位，以便执行单据
                                            WaiterFactory.getSession().getContext().registerTopic(
                                                    "OWNER_ID", ownerUnitId);
                                            // 执行发货流程
                                            if (!excuteGdnTask("ARQ", arqUnitId, arqNum, ownerWarehId, option, backfill, errMsg)) {
                                                    throw new Exception(errMsg.value);
                                            }
                            }
                            // 获取发货回写记录
                            HashMap<String, Object> map = (HashMap<String, Object> ) backfill.value;
                            gdnNum = (String) map.get("REL_DOC_NUM");
                            // The delivery note key is rebuilt from the requisition unit and the number taken
                            // from backfill. The delivery note is therefore assumed to belong to the same unit
                            // as the requisition.
                            gdnKey = new Object[] {
                                             arqUnitId, gdnNum};
                            GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

                            // 获取发货单的内容


                                    gdnUnitId = (BigDecimal) ( (Object[]) gdnKey)[0];
                                    gdnNum = (String) ( (Object[]) gdnKey)[1];
                                    // Seven empty record sets are passed to the delivery note get, and only the
                                    // first one, the master, is read.
                                    data.value = new TransientRecordSet[] {
                                                             new TransientRecordSet(),
                                                             new TransientRecordSet(),
                                                             new TransientRecordSet(),
                                                             new TransientRecordSet(),
                                                             new TransientRecordSet(),
                                                             new TransientRecordSet(),
                                                             new TransientRecordSet()
                                    };
                                    if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                                            throw new Exception(errMsg.value);
                                    }
                                    RecordSet gdnDs = ( (RecordSet[]) data.value)[0];
                                    Record record = gdnDs.getRecord(0);
                                    // 获取发货单中主要信息
                                    // 收货单位
                                    rcvUnitId= record.getField("RCV_UNIT_ID").getNumber();
                                    // 收货仓库
                                    rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                                    ttlQty = record.getField("TTL_QTY").getNumber();
                                    ttlVal = record.getField("TTL_VAL").getNumber();
                                    relDocType = "GDN";
                                    relDocUnitId = gdnUnitId;
                                    relDocNum = gdnNum;
                                    // 关联源单据类型取自发货单
                                    relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
                                    relSrcDocUnitId = arqUnitId;
                                    relSrcDocNum = arqNum;
                                    // 发货单备注
                                    remarks = record.getField("REMARKS").getString();

                    }

                    HashMap<String, Object> regOptions = new HashMap<String, Object>();

                    regOptions.put("DELIV_UNIT_ID", ownerUnitId);
                    regOptions.put("DELIV_WAREH_ID", ownerWarehId);

                    regOptions.put("RCV_UNIT_ID", rcvUnitId);
                    regOptions.put("RCV_WAREH_ID", rcvWarehId);
                    regOptions.put("TTL_QTY", ttlQty);
                    regOptions.put("TTL_VAL", ttlVal);
                    regOptions.put("REL_DOC_TYPE", relDocType);
                    regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
                    regOptions.put("REL_DOC_NUM", relDocNum);
                    regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
                    regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
                    regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
                    // These remarks replace the delivery or task remarks collected above, so the remarks
                    // variable never reaches the caller.
                    regOptions.put("REMARKS", "SW发起的物品领用单生成：【" + relDocType + "_" + relDocNum + "】");
                    // backfill is replaced by this new map, so any keys the delivery step put there other
                    // than these are dropped.
                    backfill.value = regOptions;

            } catch (Exception e) {
                    ExceptionFormat.format(e, errMsg);
                    // Any failure past this point is reported only through errMsg and a false return, and
                    // the whole transaction is marked for rollback, so a requisition added earlier in this
                    // call does not survive a later confirm, check or delivery failure.
                    TxUnit.setRollback();
                    return false;
            } finally{
                    // 释放管理员模块校验
                            if (!hasPasskey) {
                            sysUserPa.revokePasskey();
                    }
                    // This restores the OWNER_ID read on entry. The try block switches it to 1, then to the
                    // delivering unit, and possibly again before the delivery step, so without this reset
                    // the caller's session would keep the last unit set here.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",unitId);
            }
            return true;

    }

    /**
     * 生成库存调整单
     * 
     * @param optionData     原始单据
     * @param backfill       单据回填数据
     */
    private boolean generateSan(HashMap<String, Object> optionData,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        // The session's OWNER_ID is saved here because the method overwrites it twice: first with
        // ONE, then with the delivering warehouse's owner.
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                .getContext().getTopic("OWNER_ID");
        // The passkey is revoked in the finally block only when it was not already held on entry,
        // so a caller that held it keeps it.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", BigDecimal.ONE);
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            RecordSet stbDs = (RecordSet) optionData.get("MASTER");
            RecordSet stbDtlDs = (RecordSet) optionData.get("DTL");
            StockAdjustmentNoteHome stockAdjustmentNoteHome = WaiterFactory
                    .getWaiter(StockAdjustmentNoteHome.class);
            VariantHolder<Object> data = new VariantHolder<Object>();
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };
            if (!stockAdjustmentNoteHome.getStructure(data, errMsg)) {
                throw new Exception(errMsg.value);
            }

            RecordSet ds = ((RecordSet[]) data.value)[0];
            RecordSet dtlDs = ((RecordSet[]) data.value)[1];
            RecordSet bxiDs = ((RecordSet[]) data.value)[2];
            RecordSet boxDs = ((RecordSet[]) data.value)[3];

            Record targetRecord = null, sourceRecord = null;
            BigDecimal delivUnitId = null, rcvUnitId = null, deliveWarehId = null, rcvWarehId = null;
            String extSysDocNum = "";

            // 单据
            if (stbDs != null && stbDs.recordCount() == 1) {
                sourceRecord = stbDs.getRecord(0);
                targetRecord = ds.append();

                deliveWarehId = sourceRecord.getField("DELIV_WAREH_ID")
                        .getNumber();
                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
                delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
                rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();

                // The DELIV_UNIT_ID read from the source is replaced by the owner of the
                // delivering warehouse, and that owner becomes OWNER_ID for the later service
                // calls.
                delivUnitId = DataHelper.getOwnerIdByWareh(deliveWarehId);
                WaiterFactory.getSession().getContext()
                        .registerTopic("OWNER_ID", delivUnitId);

                String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                String deftBusiType = DataHelper
                        .getDefaultBusiTypeByDocType("SAN");
                // A blank or missing BUSI_TYPE falls back to the default business type for SAN.
                busiType = (busiType == null || busiType.trim().length() == 0) ? deftBusiType : busiType;
                String extDocNum = sourceRecord.getField("DOC_NUM").getString();
                extSysDocNum = extDocNum;

                targetRecord.getField("UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("FSCL_DATE").setDate(
                        sourceRecord.getField("DOC_DATE").getDate());
                targetRecord.getField("SAD_TYPE").setString(busiType);
                targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
                targetRecord.getField("WAREH_ID").setNumber(deliveWarehId);
                targetRecord.getField("STK_FORM").setString(StockForm.BULK);
                targetRecord.getField("LOC_ADOPTED").setString("F");
                targetRecord.getField("TTL_QTY").setNumber(
                        sourceRecord.getField("TTL_QTY").getNumber());
                String remarks = sourceRecord.getField("REMARKS").getString();
                // REMARKS becomes the external number, plus "|" and the source remarks when they
                // are not blank, e.g. "A1|late" or just "A1".
                targetRecord.getField("REMARKS").setString(extDocNum + 
                        ((remarks == null || remarks.trim().length() <= 0) ? "" : new StringBuilder(String.valueOf('|')).append(remarks).toString()));
				
                targetRecord.post();
            }

            if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
                // Line numbers start at 1 and follow the order of the DTL records.
                BigDecimal lineNum = new BigDecimal(0);
                for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                    sourceRecord = stbDtlDs.getRecord(i);
                    targetRecord = dtlDs.append();

                    targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                    targetRecord.getField("LOC_ID").setNumber(Global.UNKNOWN_ID);
                    lineNum = lineNum.add(BigDecimal.ONE);
                    targetRecord.getField("LINE_NUM").setNumber(lineNum);
                    BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                    targetRecord.getField("QTY").setNumber(qty);
                    targetRecord.getField("REMARKS").setString(sourceRecord.getField("REMARKS").getString());

                    targetRecord.post();
                }
            }

            // All four structure sets, including the two left empty, are turned into deltas in the
            // order getStructure returned them.
            DeltaRecordSet[] delta = { new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
            RecordSetHelper.saveToDeltaRecordSet(boxDs, delta[3]);

            VariantHolder<Object> newKey = new VariantHolder<Object>();
            String newDocNum = "";
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
                newDocNum = extSysDocNum;
            } else {
                SysRefNumberHome generator = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
                String docNum = (String) generator.fetch("SAN_NUM",
                        delivUnitId, 1);
                newDocNum = new StringBuilder("CP_")
                        .append(docNum).toString();

            }
			
            // The note key is (unit, number); when the source gave a DOC_NUM it is used as the
            // note number as is, otherwise a "CP_" prefixed number is fetched from the SAN_NUM
            // sequence.
            Object[] sanKey = new Object[] { delivUnitId, newDocNum };

            if (!stockAdjustmentNoteHome.add(sanKey, delta, newKey, null,
                    errMsg)) {
                throw new Exception(errMsg.value);
            }

            // Order matters: the new note is confirmed, then checked, then posted, each using the
            // key returned by add.
            if (!stockAdjustmentNoteHome.confirm(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }

            if (!stockAdjustmentNoteHome.check(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }

            if (!stockAdjustmentNoteHome.post(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
			
            BigDecimal sanUnitId = (BigDecimal) ((Object[]) newKey.value)[0];
            String sanNum = (String) ((Object[]) newKey.value)[1];
					
            // Posting the note yields a related GDN document; its key is looked up from the note
            // key so its totals and number can be returned.
            Object[] key = DataHelper.getGdnDocBySrcDoc("SAN", newKey.value);
            BigDecimal stbUnitId = (BigDecimal)key[0];
            String stbNum = (String)key[1];
			
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            String sql = "SELECT TTL_QTY, TTL_VAL FROM STB "+
                         " WHERE UNIT_ID = :UNIT_ID"+
                         " AND STB_NUM = :STB_NUM";
            st.prepare(sql);
            st.setBigDecimal("UNIT_ID", stbUnitId);
            st.setString("STB_NUM", stbNum);
			
            ResultSet rs = st.executeQuery();
            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            // If no STB row matches, TTL_QTY and TTL_VAL stay null and are passed back as null.
            if(rs.next()){
                ttlQty = rs.getBigDecimal("TTL_QTY");
                ttlVal = rs.getBigDecimal("TTL_VAL");
            }
            rs.close();
            st.close();
			
            // The backfill map carries both units and warehouses, the GDN totals, and links to the
            // GDN and its source adjustment note.
            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", deliveWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", "GDN");
            regOptions.put("REL_DOC_UNIT_ID", stbUnitId);
            regOptions.put("REL_DOC_NUM", stbNum);
            regOptions.put("REL_SRC_DOC_TYPE", "SAN");
            regOptions.put("REL_SRC_DOC_UNIT_ID", sanUnitId);
            regOptions.put("REL_SRC_DOC_NUM", sanNum);
            regOptions.put("REMARKS", "CP发起的库存调整生成：【SAN_" + sanNum + "，" + "GDN" + "_" + stbNum + "】");
            backfill.value = regOptions;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // OWNER_ID is put back to the value read on entry whether the method succeeds or
            // fails; USER_CODE is not restored.
            WaiterFactory.getSession().getContext()
                    .registerTopic("OWNER_ID", unitId);
        }

        return true;
    }

    /**
     *  生成调拨单 
     * 
     * @param option 选项
     * 	       MASTER:DS 主表记录集
     *         DTL:DS 明细表记录集
     * @param backfill 回填记录集
     * @param errMsg 错误消息
     * @return
     * @throws Exception
     */

    @SuppressWarnings("unchecked")
    private boolean generateTfn(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {
		
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        // The caller's OWNER_ID is captured here so the finally block can restore it; every step
        // below re-registers OWNER_ID for the unit it acts for.
        BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // Remembering whether the passkey was already held means the finally block only revokes a
        // passkey this method granted, leaving a caller's own grant intact.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
		
            RecordSet masterDs = (RecordSet) option.get("MASTER");
            RecordSet detailDs = (RecordSet) option.get("DTL");
			
			
            TransferNoteHome transferNoteHome = WaiterFactory
                    .getWaiter(TransferNoteHome.class);
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);

            VariantHolder<Object> vh = new VariantHolder<Object>();
            VariantHolder<Object> data = new VariantHolder<Object>();
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet() };
            if (!transferNoteHome.getStructure(data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet ds = ((RecordSet[]) data.value)[0];
            RecordSet dtlDs = ((RecordSet[]) data.value)[1];
            RecordSet bxiDs = ((RecordSet[]) data.value)[2];
			
			
            Record targetRecord = null;
            Record sourceRecord = null;
			
            BigDecimal currUnitId = null;
            BigDecimal delivUnitId = null;
            BigDecimal rcvUnitId = null;
            BigDecimal delivWarehId = null;
            BigDecimal rcvWarehId = null;
            boolean autoExec = false;
            String extSysDocNum = "";
            // The header is built only when exactly one master record is supplied; with none or
            // several, ds stays empty and only detail lines are saved.
            if (masterDs != null && masterDs.recordCount() == 1) {
                sourceRecord = masterDs.getRecord(0);
                targetRecord = ds.append();

                delivWarehId = sourceRecord.getField("DELIV_WAREH_ID")
                        .getNumber();
				
                rcvWarehId = sourceRecord.getField("RCV_WAREH_ID")
                        .getNumber();

                String extDocNum = sourceRecord.getField("DOC_NUM").getString();
                extSysDocNum = extDocNum;
				
                // A positive warehouse id wins and the unit is taken from the warehouse owner; a
                // null, zero or negative id falls back to the unit field on the source record.
                if (rcvWarehId != null
                        && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
					
                } else {
                    rcvUnitId = sourceRecord.getField("RCV_UNIT_ID")
                            .getNumber();
                }
				
                if (delivWarehId != null
                        && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
					
                } else {
                    delivUnitId = sourceRecord.getField("DELIV_UNIT_ID")
                            .getNumber();
                }
				
				
				
                String unitHireId = sourceRecord.getField(
                        "UNIT_HIER_ID").getString();
                // With no hierarchy given, the configured EXT_HQ_UNIT_HIER_ID is used and the
                // document is owned by the delivering unit; otherwise it stays with the caller's
                // unit.
                if (unitHireId == null || unitHireId.trim().length() == 0) {
                    unitHireId = sysParameter.getValue("EXT_HQ_UNIT_HIER_ID");
                    currUnitId = delivUnitId;
                } else {
                    currUnitId = unitId;
                }
                // Registered before the structure is filled and the document is added, so
                // numbering and ownership use currUnitId rather than the temporary unit 1 set
                // above.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currUnitId);
				
				
                autoExec = BoolStr.getBoolean(sourceRecord.getField(
                        "AUTO_EXEC").getString());

                String busiType = sourceRecord.getField("BUSI_TYPE").getString();
                String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("TFN");
                busiType = busiType == null ||busiType.trim().length()==0 ? deftBusiType : busiType;
				
                targetRecord.getField("TFN_TYPE").setString(
                        busiType);
                targetRecord.getField("UNIT_HIER_ID").setString(unitHireId);
				
                targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
				
                targetRecord.getField("DELIV_WAREH_ID").setNumber(
                        delivWarehId);
                targetRecord.getField("DELIV_UNIT_ID").setNumber(
                        delivUnitId);
                targetRecord.getField("DELIV_FSCL_UNIT_ID").setNumber(
                        delivUnitId);
				
                targetRecord.getField("RCV_WAREH_ID").setNumber(
                        rcvWarehId);
                targetRecord.getField("RCV_UNIT_ID").setNumber(
                        rcvUnitId);
                targetRecord.getField("RCV_FSCL_UNIT_ID").setNumber(
                        rcvUnitId);
				
                targetRecord.getField("DR_DIFF_JGD").setString("D");
                targetRecord.getField("BXI_ENABLED").setString("F");
                targetRecord.getField("TTL_QTY").setNumber(
                        sourceRecord.getField("TTL_QTY").getNumber());
                targetRecord.getField("TFN_ATTR_1").setString(extDocNum);
                String businessType = "";
                // A null BUSI_TYPE yields "null|" here, since string concatenation renders null as
                // text; the defaulted busiType above is not used for the remark.
                businessType = sourceRecord.getField("BUSI_TYPE").getString() + '|';
                String remarks = sourceRecord.getField("REMARKS").getString();
                targetRecord.getField("REMARKS").setString(businessType + ":" + extDocNum
                        + (remarks != null && remarks.trim().length() > 0 ? "\n" + remarks
                                : ""));

                targetRecord.post();
            }
			
            if (detailDs != null && detailDs.recordCount() > 0) {

                BigDecimal lineNum = new BigDecimal(0);
                HashMap<String,Object> retaleMap = new HashMap<String,Object>();
                for (int i = 0; i < detailDs.recordCount(); i++) {
                    sourceRecord = detailDs.getRecord(i);
                    targetRecord = dtlDs.append();
                    targetRecord.getField("PROD_ID").setNumber(
                            sourceRecord.getField("PROD_ID").getNumber());
                    // Line numbers run 1, 2, 3 in the order the detail records arrive, independent
                    // of any numbering in the source.
                    lineNum = lineNum.add(BigDecimal.ONE);

                    targetRecord.getField("LINE_NUM").setNumber(lineNum);

                    BigDecimal qty = sourceRecord.getField("QTY").getNumber();
				
                    BigDecimal unitPrice = sourceRecord.getField("UNIT_PRICE").getNumber();
                    BigDecimal discRate =  sourceRecord.getField("DISC_RATE").getNumber();
					
                    BigDecimal finalPrice = 	sourceRecord.getField("FNL_PRICE").getNumber();
					
						
                    targetRecord.getField("UNIT_PRICE").setNumber(unitPrice);
					
                    targetRecord.getField("DISC_RATE").setNumber(discRate);
                    targetRecord.getField("FNL_PRICE").setNumber(
                            finalPrice);
                    targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                    targetRecord.getField("MK_UNIT_PRICE").setNumber(unitPrice);				
                    targetRecord.getField("QTY").setNumber(qty);
                    // Line value is the final price times quantity rounded half-up to cents, e.g.
                    // 19.995 x 3 = 59.985 becomes 59.99; MKV applies the same rounding to the list
                    // price.
                    targetRecord.getField("VAL").setNumber(
                            finalPrice.multiply(qty).setScale(2,
                                    RoundingMode.HALF_UP));
					
                    targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
                    targetRecord.getField("MKV").setNumber(
                            unitPrice.multiply(qty).setScale(2,
                                    RoundingMode.HALF_UP));
                    targetRecord.getField("REMARKS").setString(sourceRecord.getField("REMARKS").getString());
					

                    targetRecord.post();
                    }

            }


            DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

			
            VariantHolder<Object> newKey = new VariantHolder<Object>();
            String newDocNum = "";
            // An external document number is reused as the transfer note number; only when it is
            // blank is a number fetched from the TFN_NUM sequence of currUnitId and prefixed with
            // "CP_".
            if(extSysDocNum!=null&&extSysDocNum.trim().length()>0){
                newDocNum = extSysDocNum;
            }
            else{
                SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
                String docNum = (String)generator.fetch("TFN_NUM",currUnitId,1);
                newDocNum = new StringBuilder("CP_").append(docNum).toString();
            }
            Object[] docKey = new Object[] { currUnitId, newDocNum };
            // Fresh record sets are needed because check fills data with the resulting task
            // records, read as taskDs below.
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet() };
            if (!transferNoteHome.add(docKey, delta, newKey, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
			
            /* 执行调拨单的审核、执行动作 */

            if (!transferNoteHome.confirm(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
            if (!transferNoteHome.check(newKey.value, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet taskDs = ((RecordSet[]) data.value)[0];
			
            Object tfnKey = newKey.value;
            BigDecimal tfnUnitId = (BigDecimal)(((Object[])tfnKey)[0]);
            String tfnNum = (String)(((Object[])tfnKey)[1]);
			
            Object gdnKey = new Object();
            BigDecimal gdnUnitId =null;
            String gdnNum = "";
				
			
            Object grnKey = new Object();
            BigDecimal grnUnitId =null;
            String grnNum = "";
			
			
            BigDecimal ttlQty = null;
            BigDecimal ttlVal = null;
            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;
			
            String 	relSrcDocType = "";
            BigDecimal relSrcDocUnitId = null;
            String relSrcDocNum = "";
			
            String remarks = "";
			
            if(!autoExec) {// 不自动执行
                Record record = taskDs.getRecord(0);
                rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
				
                relDocType = "TFN";
                relDocUnitId = tfnUnitId;
                relDocNum = tfnNum;
				
                relSrcDocType = null;
                relSrcDocUnitId = null;
                relSrcDocNum = null;
				
                remarks = "调拨生成：" + "【调拨单：" +relDocType+"_"+relDocNum +"】 ";
				
				
            }
            else{
                // An existing delivery note for this transfer is reused, so a retry does not ship
                // twice; a new one is created only when none is found or its key is incomplete.
                gdnKey = DataHelper.getGdnDocBySrcDoc("TFN", docKey);
                if(gdnKey == null ||( ((Object[])gdnKey)[0] == null || ((Object[])gdnKey)[1] == null)){
                    // The delivery step runs as the delivering unit, and the receipt step below as
                    // the receiving unit.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
                    // 出库
                    if (!excuteGdnTask("TFN", tfnUnitId, tfnNum, delivWarehId, option, backfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    // excuteGdnTask reports the created note through backfill, which is
                    // overwritten at the end with this method's own result map.
                    HashMap<String, Object> map = (HashMap<String, Object>)backfill.value;
                    gdnNum = (String)map.get("REL_DOC_NUM");
                    gdnKey = new Object[]{delivUnitId,gdnNum};
                }
                // A goods receipt is generated only for a receiving warehouse that
                // DataHelper.isCpWareh accepts; otherwise grnNum stays empty in the remark.
                if(DataHelper.isCpWareh(rcvWarehId)){
                    grnKey = DataHelper.getGrnDocBySrcDoc("TFN", docKey);
                    if(grnKey == null ||( ((Object[])grnKey)[0] == null || ((Object[])grnKey)[1] == null)){
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rcvUnitId);
                        // 入库
                        if (!excuteGrnTask("TFN", tfnUnitId, tfnNum,rcvWarehId, option,backfill, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        HashMap<String, Object> map = (HashMap<String, Object>)backfill.value;
                        grnNum = (String)map.get("REL_DOC_NUM");
                        grnKey = new Object[]{rcvUnitId,grnNum};
                    }
                    grnUnitId = (BigDecimal)(((Object[])grnKey)[0]);
                    grnNum = (String)(((Object[])grnKey)[1]);
                }
				
                GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory
                        .getWaiter(GoodsDeliveryNoteHome.class);
				
                gdnUnitId =(BigDecimal)(((Object[])gdnKey)[0]) ;
                gdnNum = (String)(((Object[])gdnKey)[1]);
				
                // Seven record sets are supplied for the delivery note fetch; only the first, its
                // header, is read.
                data.value = new TransientRecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };
				
                if(!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                RecordSet gdnDs = ((RecordSet[])data.value)[0];
				
                Record record = gdnDs.getRecord(0);
                // In auto-execute mode the totals and receiving side come from the delivery note,
                // so the result reflects what was actually shipped.
                rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                ttlQty = record.getField("TTL_QTY").getNumber();
                ttlVal = record.getField("TTL_VAL").getNumber();
				
                relDocType = "GDN";
                relDocUnitId = gdnUnitId;
                relDocNum = gdnNum;
				
                relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
                relSrcDocUnitId = delivUnitId;
                relSrcDocNum = tfnNum;
				
                remarks = "调拨生成：" + "【调拨单：" +relSrcDocType+"_"+relSrcDocNum +"  出库单:"+relDocType+"_"+relDocNum+"  入库单:"+"GRN"+"_"+grnNum +"】 ";
            }

			
			
			
            // The result map names the last document produced: the transfer note when not
            // auto-executed, else the delivery note with the transfer note as its source.
            HashMap<String,Object> regOptions = new HashMap<String,Object>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions.put("REMARKS", remarks);
            backfill.value = regOptions;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            // Failures mark the whole transaction for rollback, so a transfer note added before a
            // later step fails is not kept; the caller sees false with the formatted message in
            // errMsg.
            TxUnit.setRollback();
            return false;
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // Runs on success and failure alike, so the session never keeps the unit that the last
            // document step registered.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    /**
     * Resumes or abolishes the purchase return contract named by MASTER's SRC_DOC_UNIT_ID and
     * SRC_DOC_NUM, running as INTF_USER with a temporary passkey. On success backfill receives the
     * delivery, receiving and related-document values; on any exception errMsg is filled, the
     * transaction is marked for rollback and false is returned.
     */
    private boolean excutePrc(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class); //权限钥匙Home
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); //当前组织ID

        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey(); //授予权限钥匙
            // OWNER_ID is overwritten several times below; the original value saved in unitId is
            // restored in the finally block on every exit path, including failures.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE); //临时将当前组织
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE); //临时将当前用户

            RecordSet masterDs = (RecordSet) option.get("MASTER"); //主记录集
            RecordSet detailDs = (RecordSet) option.get("DTL"); //明细记录集

            // MASTER must hold at least one record here; an empty set fails before the recordCount
            // check further down and lands in the catch.
            BigDecimal prcUnitId = masterDs.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber(); //退购合同组织ID
            String prcNum = masterDs.getRecord(0).getField("SRC_DOC_NUM").getString(); //退购合同单号
            boolean abolished = BoolStr.getBoolean(masterDs.getRecord(0).getField("ABOLISHED").getString()); //是否作废
            boolean autoExec = BoolStr.getBoolean(masterDs.getRecord(0).getField("AUTO_EXEC").getString());

            Object[] docKey = { prcUnitId, prcNum };
            // The contract is read and changed under its own organization, so OWNER_ID is switched
            // to prcUnitId before any contract call.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
            PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            VariantHolder<Object> data = new VariantHolder<Object>(); //入参
            data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
            SalesReturnContractHome salesReturnContractHome = WaiterFactory.getWaiter(SalesReturnContractHome.class); //销售退货合同Home
            if (!purchaseReturnContractHome.get(docKey, data, errMsg)) {
                throw new Exception(errMsg.value);
            }

            RecordSet ds = ((RecordSet[]) data.value)[0]; //采购退货合同主记录集
            RecordSet dtlDs = ((RecordSet[]) data.value)[1]; //采购退货合同明细记录集
            RecordSet bxiDs = ((RecordSet[]) data.value)[2]; //采购退货合同箱码扫描记录集
            String progress = ds.getRecord(0).getField("PROGRESS").getString(); // 演进状况
            String suspended = ds.getRecord(0).getField("SUSPENDED").getString(); // 挂起状态

            Record targetRecord = null;
            Record record = null;
            BigDecimal delivUnitId = null; //发货组织机构ID
            BigDecimal rcvUnitId = null; //收货组织机构ID
            BigDecimal delivWarehId = null; //发货仓库ID
            BigDecimal rcvWarehId = null; //收货仓库ID
            String extSysDocNum = ""; //外部系统单号
            String remarks = ""; //摘要

            String relDocType = null;
            BigDecimal relDocUnitId = null;
            String relDocNum = null;

            String docNumDisplay = null;
            // Units and warehouses are taken only when MASTER has exactly one record; otherwise
            // they stay null in backfill while the remarks and related document are still filled.
            if (null != masterDs && masterDs.recordCount() == 1) {
                record = masterDs.getRecord(0);
                delivWarehId = record.getField("DELIV_WAREH_ID").getNumber();
                rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                docNumDisplay = record.getField("DOC_NUM").getString();
                // A positive warehouse ID takes priority, and its owning unit is looked up; a
                // null, zero or negative ID falls back to the unit field on the record.
                if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                } else {
                    rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                }
                if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                } else {
                    delivUnitId = record.getField("DELIV_UNIT_ID").getNumber();
                }

                data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };

                //若合同为暂挂状态，则将其恢复
                if ("T".equals(suspended)) {
                    if (!purchaseReturnContractHome.resume(docKey, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    Object srcKey = purchaseReturnContractHome.getPeerKey(docKey);
                    // With no peer key, srcUnitId is null and srcKey is passed as null to the
                    // sales contract lookup.
                    BigDecimal srcUnitId = srcKey != null ? (BigDecimal) ((Object[]) srcKey)[0] : null;
                    String srcNum = srcKey != null ? (String) ((Object[]) srcKey)[1] : "";
                    data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", srcUnitId);
                    if (!salesReturnContractHome.get(srcKey, data, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    RecordSet slcDs = ((RecordSet[]) data.value)[0]; //销售退货合同主记录集
                    String srcSuspended = slcDs.getRecord(0).getField("SUSPENDED").getString(); //上游销售退货合同是否为暂挂状态
                    if ("T".equals(srcSuspended) && !salesReturnContractHome.resume(srcKey, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
                }

                // Uncheck then check re-runs the contract's approval; if uncheck fails, check is
                // skipped and the same errMsg is thrown.
                if (!purchaseReturnContractHome.uncheck(docKey, null, errMsg) || !purchaseReturnContractHome.check(docKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                if (abolished) {
                    //作废合同
                    if (!purchaseReturnContractHome.abolish(docKey, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }

                RecordSet dsSldDtl = ((RecordSet[]) data.value)[0];
            }

            // Remarks read "已作废" when abolished and "已恢复" otherwise, whether or not the contract
            // was suspended.
            remarks = new StringBuilder("退购合同已").append(abolished ? "作废" : "恢复").toString();
            relDocType = "PRC"; //关联采购合同
            relDocUnitId = prcUnitId;
            relDocNum = prcNum;

            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REMARKS", remarks);
            backfill.value = regOptions;

        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();

            return false;
        } finally {
            // The passkey is revoked only if this call granted it, so a caller that already held
            // one keeps it after return.
            if (!hasPasskey) {
                sysUserPa.revokePasskey(); // 回收权限令牌
            }

            //还原组织标识
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    /**
     * Creates each box in boxData[0] that is not yet stored, with its detail lines from boxData[1]
     * and unique codes from boxData[2] matched by BOX_CODE. On any exception errMsg is filled,
     * rollback is set and false is returned.
     */
    private boolean generateBox(Object boxData, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
        try {

            RecordSet boxDs = (RecordSet) ((Object[]) boxData)[0];
            RecordSet boxDtlDs = (RecordSet) ((Object[]) boxData)[1];
            RecordSet boxUidDs = (RecordSet) ((Object[]) boxData)[2];
            if (null != boxDs && boxDs.recordCount() > 0) {
                for (int i = 0; i < boxDs.recordCount(); i++) {
                    BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
                    VariantHolder<Object> data = new VariantHolder<Object>(); //入参
                    data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
                    if (!boxHome.getStructure(data, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    RecordSet ds = ((RecordSet[]) data.value)[0]; //箱子码主记录集
                    RecordSet dtlDs = ((RecordSet[]) data.value)[1]; //箱子码明细记录集
                    RecordSet bxiDs = ((RecordSet[]) data.value)[2]; //箱子码扫描记录集
                    RecordSet uidDs = ((RecordSet[]) data.value)[3];
                    Record sourceRecord = boxDs.getRecord(i);
                    String boxCode = sourceRecord.getField("BOX_CODE").getString();

                    Record targetRecord = ds.append();
                    targetRecord.getField("BOX_CODE").setString(boxCode); //BOX_CODE
                    targetRecord.getField("BXI_ENABLED").setString("F"); //是否启用箱码
                    // UID_ENABLED is "T" for every box whenever the UID set has any rows at all,
                    // even if none belong to this box.
                    targetRecord.getField("UID_ENABLED").setString(null != boxUidDs && boxUidDs.recordCount() > 0 ? "T" : "F"); //是否启用单品码
                    targetRecord.getField("EDITION").setString("#"); //版本号
                    targetRecord.getField("REMARKS").setString("接口用户接口生成"); //备注

                    targetRecord.post();

                    if (null != boxDtlDs && boxDtlDs.recordCount() > 0) {
                        // Line and row numbers restart at 1 for each box and count only matching
                        // details; for example, three matching lines get 1, 2, 3.
                        BigDecimal lineNum = new BigDecimal(0);
                        for (int j = 0; j < boxDtlDs.recordCount(); j++) {
                            sourceRecord = boxDtlDs.getRecord(j);
                            //箱子码明细
                            if (sourceRecord.getField("BOX_CODE").getString().equals(boxCode)) {
                                targetRecord = dtlDs.append();
                                targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                                lineNum = lineNum.add(BigDecimal.ONE);
                                targetRecord.getField("LINE_NUM").setNumber(lineNum); //LINE_NUM
                                targetRecord.getField("ROW_NUM").setNumber(lineNum); //ROW_NUM
                                targetRecord.getField("QTY").setNumber(sourceRecord.getField("QTY").getNumber());
                                targetRecord.post();
                            }
                        }
                    }
                    if (null != boxUidDs && boxUidDs.recordCount() > 0) {
                        for (int j = 0; j < boxUidDs.recordCount(); j++) {
                            sourceRecord = boxUidDs.getRecord(j);
                            if (sourceRecord.getField("BOX_CODE").getString().equals(boxCode)) {//单品码
                                targetRecord = uidDs.append();
                                targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
                                targetRecord.getField("PROD_UID").setString(sourceRecord.getField("PROD_UID").getString());
                                targetRecord.post();
                            }
                        }
                    }

                    DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
                    RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
                    RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
                    RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
                    RecordSetHelper.saveToDeltaRecordSet(uidDs, delta[3]);
                    VariantHolder<Object> newKey = new VariantHolder<Object>();

                    //当前box_code不存在时，则新增
                    if (!boxHome.get(boxCode, null, errMsg)) {
                        //新增箱子码
                        if (!boxHome.add(null, delta, newKey, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        //确认箱子码
                        if (!boxHome.confirm(newKey.value, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        //更新 EFFECTIVE=T
                        NamedStatement st = new NamedStatement(TxUnit.getConnection());
                        st.prepare("UPDATE BOX SET EFFECTIVE = :EFFECTIVE WHERE BOX_CODE = :BOX_CODE");
                        st.setString("EFFECTIVE", "T"); //是否生效
                        st.setString("BOX_CODE", boxCode); //箱子BOX_CODE
                        st.executeUpdate();
                        st.close();
                    }
                }
                return true;
            }
            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * execute the PurchaseContract abolish/unabolish operation
     * @param option the task data, holding "MASTER" and "DTL"
     * @param backfill receives the related document options
     * @param errMsg receives the error message
     * @return true on success, false on failure
     * @throws Exception
     */
    private boolean excutePuc(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // The passkey state is captured before granting so the finally block revokes it only when
        // this call granted it, leaving a passkey the caller already held in place.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try{
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            //the master data
            RecordSet masterDs = (RecordSet)option.get("MASTER");
            // the detail data
            RecordSet detailDs = (RecordSet)option.get("DTL");
            // the puc key
            BigDecimal pucUnitId = masterDs.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
            String pucNum = masterDs.getRecord(0).getField("SRC_DOC_NUM").getString();
            // the abolished flag
            boolean abolished = BoolStr.getBoolean(masterDs.getRecord(0).getField("ABOLISHED").getString());
            // the auto exec flag
            BoolStr.getBoolean(masterDs.getRecord(0).getField("AUTO_EXEC").getString());

            Object key[] = {pucUnitId, pucNum};
            // OWNER_ID is switched from 1 to the contract's own unit before any contract call, so
            // the homes act within that unit.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", pucUnitId);
            PurchaseContractHome purchaseContractHome = WaiterFactory.getWaiter(PurchaseContractHome.class);
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);

            //step 1: operate the PuContract in self system
            //step 1.1: get the data
            VariantHolder<Object> data = new VariantHolder<Object>();
            // There are eight buffers for get. Index 0 is the master, 1 the detail and 2 the bxi
            // set.
            data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            SalesContractHome salesContractHome = WaiterFactory.getWaiter(SalesContractHome.class);
            if(!purchaseContractHome.get(key, data, errMsg)) throw new Exception(errMsg.value);
            RecordSet ds = ((RecordSet[])data.value)[0];
            RecordSet dtlDs = ((RecordSet[])data.value)[1];
            RecordSet bxiDs = ((RecordSet[])data.value)[2];

            ds.getRecord(0).getField("PROGRESS").getString();
            String suspended = ds.getRecord(0).getField("SUSPENDED").getString();
            Record rec = null;
            Record contractRec = null;
            BigDecimal delivUnitId=null, rcvUnitId=null, delivWarehId=null, rcvWarehId=null;
            String extSysDocNum="";
            String remarks="";
            String relDocType=null;
            BigDecimal relDocUnitId=null;
            String relDocNum=null;
            // This block runs only when the master holds exactly one record. Otherwise the four
            // unit and warehouse entries in the result stay null, and only the reference and
            // remark are set.
            if(null!=masterDs && masterDs.recordCount()==1){
                contractRec = masterDs.getRecord(0);
                delivWarehId = contractRec.getField("DELIV_WAREH_ID").getNumber();
                rcvWarehId = contractRec.getField("RCV_WAREH_ID").getNumber();
                contractRec.getField("DOC_NUM").getString();
                extSysDocNum = contractRec.getField("DELIV_WAREH_CODE").getString();
                //get rcvUnitId by rcvWareh
                if(null!=rcvWarehId&&rcvWarehId.compareTo(BigDecimal.ZERO)>0){
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                }else{
                    rcvUnitId = contractRec.getField("RCV_UNIT_ID").getNumber();
                }
                //get delivUnitId by delivWareh
                if(null!=delivWarehId&&delivWarehId.compareTo(BigDecimal.ZERO)>0){
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                }else{
                    delivUnitId = contractRec.getField("DELIV_UNIT_ID").getNumber();
                }

                data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                //get the key of the peer slc
                Object slcKey = purchaseContractHome.getPeerKey(key);
                // Without a peer key the unit is null and the number empty, and both reach the
                // sales contract calls unchanged.
                BigDecimal slcUnitId = (null!=slcKey)? (BigDecimal)((Object[])slcKey)[0]:null;
                String slcDocNum = (null!=slcKey)? (String)((Object[])slcKey)[1]:"";

                if("T".equals(suspended)){
                    //resume puc in self system
                    if(!purchaseContractHome.resume(key, null, errMsg)){
                        throw new Exception(errMsg.value);
                    }

                    //resume slc in src system
                    data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                    // The peer sales contract may belong to another unit, so OWNER_ID follows it
                    // here and is set back to the contract's unit once the peer is handled.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", slcUnitId);
                    if(!salesContractHome.get(slcKey, data, errMsg)) throw new Exception(errMsg.value);
                    RecordSet slcDs = ((RecordSet[])data.value)[0];
                    String slcSuspended = slcDs.getRecord(0).getField("SUSPENDED").getString();
                    // The peer is resumed only if it is itself suspended, so an already active
                    // peer is left untouched.
                    if("T".equals(slcSuspended) && !salesContractHome.resume(slcKey, null, errMsg)){
                        throw new Exception(errMsg.value);
                    }

                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", pucUnitId);
                }

                // Abolish runs only after any resume above, so a suspended contract is resumed
                // first.
                if(abolished){
                    if(!purchaseContractHome.abolish(key, null, errMsg))	throw new Exception(errMsg.value);
                }else{
                    data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
                            , new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};

                    //uncheck the PUCS
                    if(!purchaseContractHome.uncheck(key, data, errMsg))	throw new Exception(errMsg.value);
                    //redo the puc
                    if(!purchaseContractHome.redo(key, data, errMsg))	throw new Exception(errMsg.value);

                    //get the puc's data
                    if(!purchaseContractHome.get(key, data, errMsg))	throw new Exception(errMsg.value);
                    RecordSet pucDs = ((RecordSet[])data.value)[0];
                    RecordSet pucDtlDs = ((RecordSet[])data.value)[1];
                    RecordSet pucBxiDs = ((RecordSet[])data.value)[2];
                    //set the vdrWarehId
                    rec = pucDs.getRecord(0);
                    // The vendor warehouse is taken from the task's delivery warehouse, which may
                    // be null if the task carries none.
                    rec.getField("VDR_WAREH_ID").setNumber(delivWarehId);
                    //add more remark
                    remarks = rec.getField("REMARKS").getString();
                    // The new text goes before any existing remarks, and null remarks count as
                    // empty.
                    remarks = "中台审批通过，最终发货仓库为：" + extSysDocNum + ((remarks==null)?"":remarks);
                    rec.getField("REMARKS").setString(remarks);
                    rec.post();
                    //save PUC
                    DeltaRecordSet[] input = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                    RecordSetHelper.saveToDeltaRecordSet(pucDs, input[0]);
                    RecordSetHelper.saveToDeltaRecordSet(pucDtlDs, input[1]);
                    RecordSetHelper.saveToDeltaRecordSet(pucBxiDs, input[2]);

                    VariantHolder<Object> newKey = new VariantHolder<Object>();
                // The check below fills this eight-set array. The result map at the end then
                // replaces it, so a successful call always returns the map.
                backfill.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
                        , new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                // The master delta row is forced to state 2 whatever saveToDeltaRecordSet
                // produced, so modify receives it in that state even if the record set did not
                // mark it.
                if(input[0].getState(0) != 2){
                  input[0].setState(0, 2);
                }
                    if(!purchaseContractHome.modify(key, input, newKey, null, errMsg))	throw new Exception(errMsg.value);
                    if(!purchaseContractHome.confirm(key, null, errMsg))	throw new Exception(errMsg.value);
                    if(!purchaseContractHome.check(key, backfill, errMsg))	throw new Exception(errMsg.value);
                }
                RecordSet targetRs = ((RecordSet[])data.value)[0];
            }
            // The remark in the result is chosen only by the abolished flag and replaces the
            // remarks text built above.
            remarks = "采购合同已" + (abolished?"作废":"恢复");
            //the rel doc data
            relDocType = "PUC";
            relDocUnitId = pucUnitId;
            relDocNum = pucNum;
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("DELIV_UNIT_ID", delivUnitId);
            result.put("DELIV_WAREH_ID", delivWarehId);
            result.put("RCV_UNIT_ID", rcvUnitId);
            result.put("RCV_WAREH_ID", rcvWarehId);
            result.put("REL_DOC_TYPE", relDocType);
            result.put("REL_DOC_UNIT_ID", relDocUnitId);
            result.put("REL_DOC_NUM", relDocNum);
            result.put("REMARKS", remarks);
            backfill.value = result;
        }catch(Exception ex){
            ExceptionFormat.format(ex, errMsg);
            // Any failure, including a false result turned into an exception, marks the
            // transaction for rollback and reports false with errMsg filled, so earlier resume,
            // uncheck or modify steps are undone together.
            TxUnit.setRollback();
            return false;
        }finally{
            if(!hasPasskey){
                sysUserPa.revokePasskey();
            }
            // This restores the OWNER_ID captured on entry on success and failure alike, because
            // the steps below repoint it to the document's unit and the peer's unit.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    /**
     * execute the TransferNote abolish/unabolish operation
     * @param option the task data, holding "MASTER" and "DTL"
     * @param backfill receives the related document options
     * @param errMsg receives the error message
     * @return true on success, false on failure
     * @throws Exception
     */
    private boolean excuteTfn(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // The passkey state is captured before granting so the finally block revokes it only when
        // this call granted it.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try{
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            //the master data
            RecordSet masterDs = (RecordSet)option.get("MASTER");
            // the detail data
            RecordSet detailDs = (RecordSet)option.get("DTL");
            // the tfn key
            BigDecimal tfnUnitId = masterDs.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
            String tfnNum = masterDs.getRecord(0).getField("SRC_DOC_NUM").getString();
            // the abolished flag
            boolean abolished = BoolStr.getBoolean(masterDs.getRecord(0).getField("ABOLISHED").getString());
            // the auto exec flag
            BoolStr.getBoolean(masterDs.getRecord(0).getField("AUTO_EXEC").getString());

            Object key[] = {tfnUnitId, tfnNum};
            // OWNER_ID is set to the note's own unit so that transfer note calls act within it.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", tfnUnitId);
            TransferNoteHome transferNoteHome = WaiterFactory.getWaiter(TransferNoteHome.class);
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);

            //step 1: operate the TransferNote in self system
            //step 1.1: get the data
            VariantHolder<Object> data = new VariantHolder<Object>();
            data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            if(!transferNoteHome.get(key, data, errMsg)) throw new Exception(errMsg.value);
            RecordSet ds = ((RecordSet[])data.value)[0];
            RecordSet dtlDs = ((RecordSet[])data.value)[1];
            RecordSet bxiDs = ((RecordSet[])data.value)[2];

            ds.getRecord(0).getField("PROGRESS").getString();
            String suspended = ds.getRecord(0).getField("SUSPENDED").getString();
            Record rec = null;
            Record contractRec = null;
            BigDecimal delivUnitId=null, rcvUnitId=null, delivWarehId=null, rcvWarehId=null;
            String extSysDocNum="";
            String remarks="";
            String relDocType=null;
            BigDecimal relDocUnitId=null;
            String relDocNum=null;
            // This block runs only when the master holds exactly one record. Otherwise the unit
            // and warehouse entries in the result stay null.
            if(null!=masterDs && masterDs.recordCount()==1){
                contractRec = masterDs.getRecord(0);
                delivWarehId = contractRec.getField("DELIV_WAREH_ID").getNumber();
                rcvWarehId = contractRec.getField("RCV_WAREH_ID").getNumber();
                contractRec.getField("DOC_NUM").getString();
                //get rcvUnitId by rcvWareh
                if(null!=rcvWarehId&&rcvWarehId.compareTo(BigDecimal.ZERO)>0){
                    rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
                }else{
                    rcvUnitId = contractRec.getField("RCV_UNIT_ID").getNumber();
                }
                //get delivUnitId by delivWareh
                if(null!=delivWarehId&&delivWarehId.compareTo(BigDecimal.ZERO)>0){
                    delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
                }else{
                    delivUnitId = contractRec.getField("DELIV_UNIT_ID").getNumber();
                }

                data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};

                // A suspended note is resumed before the uncheck and check round.
                if("T".equals(suspended)){
                    //resume tfn in self system
                    if(!transferNoteHome.resume(key, null, errMsg)){
                        throw new Exception(errMsg.value);
                    }
                }

                //uncheck/check
                if(transferNoteHome.uncheck(key, null, errMsg) && transferNoteHome.check(key, null, errMsg)){
                }else{
                    throw new Exception(errMsg.value);
                }

                // Abolish follows the uncheck and check round. When the flag is false, that round
                // plus any resume is the whole restore.
                if(abolished){
                    if(transferNoteHome.abolish(key, null, errMsg)){
                    }else	throw new Exception(errMsg.value);
                }
                RecordSet targetRs = ((RecordSet[])data.value)[0];
            }
            // The remark is chosen only by the abolished flag.
            remarks = "调拨单已" + (abolished?"作废":"恢复");
            //the rel doc data
            relDocType = "TFN";
            relDocUnitId = tfnUnitId;
            relDocNum = tfnNum;
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("DELIV_UNIT_ID", delivUnitId);
            result.put("DELIV_WAREH_ID", delivWarehId);
            result.put("RCV_UNIT_ID", rcvUnitId);
            result.put("RCV_WAREH_ID", rcvWarehId);
            result.put("REL_DOC_TYPE", relDocType);
            result.put("REL_DOC_UNIT_ID", relDocUnitId);
            result.put("REL_DOC_NUM", relDocNum);
            result.put("REMARKS", remarks);
            backfill.value = result;
        }catch(Exception ex){
            ExceptionFormat.format(ex, errMsg);
            // Failure marks the transaction for rollback and returns false with errMsg formatted
            // from the exception.
            TxUnit.setRollback();
            return false;
        }finally{
            if(!hasPasskey){
                sysUserPa.revokePasskey();
            }
            // This restores the OWNER_ID captured on entry, whether the call succeeds or fails.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    /**
     * 创建收货通知单任务
     */
    private boolean excuteGrnTask(String tskSrcDocType,
            BigDecimal tskSrcDocUnitId, String tskSrcDocNum,
            BigDecimal warehId, HashMap<String, Object> optionData,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg)
            throws Exception {

        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        // 1.获取当前单据单位ID
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");

        // Remember whether the caller already held the passkey, so the finally block revokes it
        // only when this method granted it, and never strips a passkey owned by the caller.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            // 2.注册仓库对应的单位
            BigDecimal docUnitId = DataHelper.getOwnerIdByWareh(warehId);
            // Register the warehouse owner as OWNER_ID, so the note is generated, read and posted
            // under the unit that owns warehId.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    docUnitId);
            WaiterFactory.getSession().getContext()
                    .registerTopic("USER_CODE", USER_CODE);

            VariantHolder<Object> data = new VariantHolder<Object>();
            RecordSet masterDs = (RecordSet) optionData.get("MASTER");
            RecordSet dtlDs = (RecordSet) optionData.get("DTL");
            RecordSet boxDs = (RecordSet) optionData.get("BOX");
            RecordSet boxDtlDs = (RecordSet) optionData.get("BOX_DTL");
            RecordSet uidDs = (RecordSet) optionData.get("UID");

            // 3.生成收货通知
            GoodsReceivingTaskHome goodsReceivingTaskHome = WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class);
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("WAREH_ID", warehId);
            options.put("AUTO_EXEC", "T");
            options.put("GEN_DTL", "T");
            options.put("DTL", dtlDs);
            // Boxing is needed only when BOX_DTL has rows. When it is null or empty, the modify,
            // take-over and box-note steps are skipped and the note is only confirmed and
            // received.
            boolean boxReqd = boxDtlDs != null && boxDtlDs.recordCount() > 0;
            VariantHolder<Object> grnNumber = new VariantHolder<Object>();
            if (!goodsReceivingTaskHome.generate(tskSrcDocType, tskSrcDocUnitId,
                    tskSrcDocNum, options, grnNumber, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // 4.确认收货通知
            Object[] grnKey = { docUnitId, grnNumber.value };
            GoodsReceiptNoteHome goodsReceiptNoteHome = WaiterFactory
                    .getWaiter(GoodsReceiptNoteHome.class);

            // get fills a caller-supplied array of six record sets. Only indexes 0 to 4 are read:
            // master, detail, box item, box, UID.
            data.value = new TransientRecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet() };
            if (!goodsReceiptNoteHome.get(grnKey, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet grnDs = ((RecordSet[]) data.value)[0];
            RecordSet grnDtlDs = ((RecordSet[]) data.value)[1];
            RecordSet grnBxiDs = ((RecordSet[]) data.value)[2];
            RecordSet grnBoxDs = ((RecordSet[]) data.value)[3];
            RecordSet grnUidDs = ((RecordSet[]) data.value)[4];

            // Only the first master row is used; get is expected to return exactly one header for
            // the key.
            Record record = grnDs.getRecord(0);

            Record targetRecord = null;
            Record sourceRecord = null;
            String gdnNum = record.getField("GRN_NUM").getString();
            BigDecimal delivUnitId = record.getField("DELIV_UNIT_ID")
                    .getNumber();
            BigDecimal delivWarehId = record.getField("DELIV_WAREH_ID")
                    .getNumber();
            BigDecimal rcvUnitId = record.getField("UNIT_ID").getNumber();
            BigDecimal rcvWarehId = record.getField("WAREH_ID").getNumber();
            BigDecimal ttlQty = record.getField("TTL_QTY").getNumber();
            BigDecimal ttlVal = record.getField("TTL_VAL").getNumber();
            String relDocType = "GRN";
            BigDecimal relDocUnitId = delivUnitId;
            String relDocNum = gdnNum;
            String relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
            BigDecimal relSrcDocUnitId = record.getField("SRC_DOC_UNIT_ID")
                    .getNumber();
            String relSrcDocNum = record.getField("SRC_DOC_NUM").getString();
            String remarks = record.getField("REMARKS").getString();
            // Every posting step below runs only when PROGRESS is "PG"; in any other state the
            // note is left untouched, but backfill is still filled from the values read above.
            if (record.getField("PROGRESS").getString().equals("PG")) {
                if (boxReqd) {
                    // 修改通知(需要装箱)
                    remarks = new StringBuilder().append("GRN:").append(record.getField("GRN_NUM")).append("_").append(record.getField("REMARKS").getString()).toString();
                    record.getField("BOX_REQD").setString("T");
                    record.getField("BOX_SCHD").setString("F");
                    record.getField("REMARKS").setString(remarks);
                    record.post();
                    if (boxDs != null && boxDs.recordCount() > 0) {
                        // Line numbers restart at 1 and follow boxDs order. A BOX_CODE already on
                        // the note is overwritten in place rather than duplicated. For example,
                        // three incoming boxes get LINE_NUM 1, 2 and 3.
                        BigDecimal lineNum = BigDecimal.ZERO;
                        for (int i = 0; i < boxDs.recordCount(); i++) {
                            sourceRecord = boxDs.getRecord(i);
                            String boxCode = sourceRecord.getField("BOX_CODE")
                                    .getString();
                            lineNum = lineNum.add(BigDecimal.ONE);
                            int idx = grnBoxDs.locate(0, new String[] { "BOX_CODE" }, new Object[] { boxCode }, 0);
							if (idx >= 0) {
								targetRecord = grnBoxDs.getRecord(idx);
							} else {
								targetRecord = grnBoxDs.append();
							}
                            targetRecord.getField("BOX_CODE").setString(boxCode);
                            targetRecord
                                    .getField("EXPD_BOX")
                                    .setNumber(BigDecimal.ONE);
                            targetRecord.getField("BOX").setNumber(
                                    BigDecimal.ONE);
                            targetRecord.getField("LINE_NUM").setNumber(lineNum);
                            targetRecord.post();
                        }
                    }

                    DeltaRecordSet[] delta = new DeltaRecordSet[] {
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet() };
                    RecordSetHelper.saveToDeltaRecordSet(grnDs, delta[0]);
                    RecordSetHelper.saveToDeltaRecordSet(grnDtlDs, delta[1]);
                    RecordSetHelper.saveToDeltaRecordSet(grnBxiDs, delta[2]);
                    RecordSetHelper.saveToDeltaRecordSet(grnBoxDs, delta[3]);
                    RecordSetHelper.saveToDeltaRecordSet(grnUidDs, delta[4]);

                    // 主记录标记为修改状态
                    if (delta[0].getState(0) != 2)
                        delta[0].setState(0, 2);

                    VariantHolder<Object> newKey = new VariantHolder<Object>();
                    if (!goodsReceiptNoteHome.modify(grnKey, delta, newKey,
                            data, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }

                // 确认通知
                if (!goodsReceiptNoteHome.confirm(grnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                // 装箱
                if (boxReqd) {
                    HashMap<String, Object> boxOptions = new HashMap<String, Object>();
                    boxOptions.put("GENERATE_BOX", "F");
                    boxOptions.put("GENERATE_RCR", "F");
                    // Take-over is started with GENERATE_BOX and GENERATE_RCR set to "F", because
                    // boxes come from generateBox below using the incoming box data instead.
                    if (!goodsReceiptNoteHome.startTakeOver(grnKey, boxOptions,
                            null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // 车间包装
                    VariantHolder<Object> boxBackfill = new VariantHolder<Object>();
                    if (!generateBox(new Object[] { boxDs, boxDtlDs, uidDs },
                            boxBackfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // boxDs must be non-null here. boxReqd only checks BOX_DTL, so BOX_DTL rows
                    // without a BOX set would fail at this point, and the rollback in the catch
                    // block undoes the work.
                    for (int i = 0; i < boxDs.recordCount(); i++) {
                        BoxNoteHome boxNoteHome = WaiterFactory
                                .getWaiter(BoxNoteHome.class);
                        BoxHome boxHome = WaiterFactory
                                .getWaiter(BoxHome.class);

                        data.value = new TransientRecordSet[] { new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet() };
                        // getStructure supplies empty record sets with the box note layout, and
                        // index 0 is the header that is appended to.
                        if (!boxNoteHome.getStructure(data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        RecordSet bxnDs = ((RecordSet[]) data.value)[0];

                        String boxCode = boxDs.getRecord(i).getField("BOX_CODE")
                                .getString();
                        Record bxnRecord = bxnDs.append();
                        bxnRecord.getField("WAREH_ID").setNumber(
                                record.getField("WAREH_ID").getNumber());
                        bxnRecord.getField("LOC_ADOPTED").setString("F");
                        bxnRecord.getField("REL_DOC_TYPE").setString("GRN");
                        bxnRecord.getField("REL_DOC_UNIT_ID").setNumber(
                                (BigDecimal) grnKey[0]);
                        bxnRecord.getField("REL_DOC_NUM").setString(
                                (String) grnKey[1]);
                        bxnRecord.getField("BOX_RSN").setString("D");
                        bxnRecord.getField("BOX_KIND").setString("BB");
                        bxnRecord.getField("BOX_CODE").setString(boxCode);
                        // The box note is created already marked confirmed ("CN") and is also
                        // confirmed explicitly after add.
                        bxnRecord.getField("BOX_PROG").setString("CN");// 已确认
                        bxnRecord.getField("REMARKS").setString(
                                record.getField("REMARKS").getString());// 备注
                        bxnRecord.post();

                        data.value = new TransientRecordSet[] { new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet(),
                                new TransientRecordSet() };
                        // The box's existing detail, item and UID sets are copied into the new box
                        // note, so it carries exactly what generateBox stored for this BOX_CODE.
                        if (!boxHome.get(boxCode, data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        RecordSet bxnDtlDs = ((RecordSet[]) data.value)[1];
                        RecordSet bxnBxiDs = ((RecordSet[]) data.value)[2];
                        RecordSet bxnUidDs = ((RecordSet[]) data.value)[3];

                        DeltaRecordSet[] bxnDelta = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet() };

                        RecordSetHelper.saveToDeltaRecordSet(bxnDs, bxnDelta[0]);
                        RecordSetHelper.saveToDeltaRecordSet(bxnDtlDs,
                                bxnDelta[1]);
                        RecordSetHelper
                                .saveToDeltaRecordSet(bxnBxiDs, bxnDelta[2]);
                        RecordSetHelper
                                .saveToDeltaRecordSet(bxnUidDs, bxnDelta[3]);

                        VariantHolder<Object> bxnNewKey = new VariantHolder<Object>();
                        // add and confirm are chained. If either fails, errMsg holds that call's
                        // message.
                        if (!boxNoteHome.add(null, bxnDelta, bxnNewKey, null,
                                errMsg)
                                || !boxNoteHome.confirm(bxnNewKey.value, null,
                                        errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        // The new key is read as an Object array whose second element is the box
                        // note number.
                        String bxnNum = (String) ((Object[]) bxnNewKey.value)[1];

                        // 修改箱子来源单据
                        NamedStatement st = new NamedStatement(
                                TxUnit.getConnection());
                        st.prepare("UPDATE BOX SET SRC_DOC_TYPE = :SRC_DOC_TYPE"
                                + ", SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID"
                                + ", SRC_DOC_NUM = :SRC_DOC_NUM"
                                + " WHERE BOX_CODE = :BOX_CODE ");
                        st.setString("SRC_DOC_TYPE", "BXN");
                        // This uses the OWNER_ID saved on entry, not docUnitId, even though the
                        // box note was added while the warehouse's unit was registered.
                        st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
                        st.setString("SRC_DOC_NUM", bxnNum);
                        st.setString("BOX_CODE", boxCode);
                        st.executeUpdate();
                        st.close();

                    }
                    // takeOver runs only after every box has its own confirmed box note.
                    if (!goodsReceiptNoteHome.takeOver(grnKey, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                }
                // Receive runs after confirmation, and after take-over when boxing was needed, so
                // the note passes through every stage in order.
                if (!goodsReceiptNoteHome.receive(grnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            }
            HashMap<String, Object> regOptions = new HashMap<String, Object>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions.put("REMARKS", remarks);
            backfill.value = regOptions;

        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            // Mark the transaction for rollback so that partial work is undone when a later step
            // fails: the created note, its modify and confirm, box notes and BOX updates. The
            // error text goes back through errMsg and the method returns false.
            TxUnit.setRollback();
            return false;
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // Put back the OWNER_ID read on entry, on success and on failure alike, because the
            // note was created under the warehouse's unit. USER_CODE is not put back and stays
            // registered in the session.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    unitId);
        }
        return true;
    }

    // 执行出库指令
    private boolean excuteGdnTask(
            String tskSrcDocType, BigDecimal tskSrcDocUnitId, String tskSrcDocNum,
            BigDecimal warehId, HashMap<String, Object> optionData,
            VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
        SysUserPaHome sysUserPa = SysUserPaHome.class.cast(WaiterFactory.getWaiter(SysUserPaHome.class));
        // The caller's OWNER_ID is kept so the finally block can put it back. It is also written
        // as the unit of the box note in the BOX update below.
        BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // Whether the passkey was already held is read before granting it, so the finally block
        // revokes it only when this call granted it.
        boolean hasPasskey = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();
            // 这里使用仓库所属的单位
            BigDecimal docUnitId = DataHelper.getOwnerIdByWareh(warehId);
            // From here on, calls run under the unit that owns the warehouse. The same value is
            // the first part of the delivery note key.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", docUnitId);
            // USER_CODE is registered here but not restored in the finally block.
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);

            VariantHolder<Object> data = new VariantHolder<Object>();
            // MASTER,DTL,BOX,BOX_DTL,UID
            RecordSet masterDs = RecordSet.class.cast(optionData.get("MASTER"));
            RecordSet dtlDs = RecordSet.class.cast(optionData.get("DTL"));
            RecordSet boxDs = RecordSet.class.cast(optionData.get("BOX"));
            RecordSet boxDtlDs = RecordSet.class.cast(optionData.get("BOX_DTL"));
            RecordSet uidDs = RecordSet.class.cast(optionData.get("UID"));

            // 先生成出库通知单
            GoodsDeliveryTaskHome goodsDeliveryTaskHome = GoodsDeliveryTaskHome.class
                    .cast(WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class));
            HashMap<String, Object> options = new HashMap<>();
            options.put("WAREH_ID", warehId);
            options.put("AUTO_EXEC", "T");
            options.put("GEN_DTL", "T");
            options.put("DTL", dtlDs);
            // Boxing is done only when BOX_DTL has rows. BOX rows without box details do not start
            // the boxing steps.
            boolean boxReqd = boxDtlDs != null && boxDtlDs.recordCount() > 0;
            VariantHolder<Object> gdnNumber = new VariantHolder<>();
            if (!goodsDeliveryTaskHome.generate(tskSrcDocType, tskSrcDocUnitId, tskSrcDocNum, options, gdnNumber, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // 拼单号
            Object[] gdnKey = new Object[]{docUnitId, gdnNumber.value};

            // 读取出库单
            GoodsDeliveryNoteHome goodsDeliveryNoteHome = GoodsDeliveryNoteHome.class
                    .cast(WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class));
            // The note is read into six empty record sets by position. Only indexes 0 to 4 are
            // used here, but all six slots are supplied.
            data.value = new TransientRecordSet[]{
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
            if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet gdnDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[0]);
            RecordSet gdnDtlDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[1]);
            RecordSet gdnBxiDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[2]);
            RecordSet gdnBoxDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[3]);
            RecordSet gdnUidDs = RecordSet.class.cast(RecordSet[].class.cast(data.value)[4]);

            // This assumes the note just generated has a master row.
            Record record = gdnDs.getRecord(0);
            Record r = null;
            Record r1 = null;
            int idx;

            // 取出库单信息
            String gdnNum = record.getField("GDN_NUM").getString();
            BigDecimal delivUnitId = record.getField("UNIT_ID").getNumber();
            BigDecimal delivWarehId = record.getField("WAREH_ID").getNumber();
            BigDecimal rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
            BigDecimal rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
            BigDecimal ttlQty = record.getField("TTL_QTY").getNumber();
            BigDecimal ttlVal = record.getField("TTL_VAL").getNumber();
            String relDocType = "GDN";
            BigDecimal relDocUnitId = delivUnitId;
            String relDocNum = gdnNum;
            String relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
            BigDecimal relSrcDocUnitId = record.getField("SRC_DOC_UNIT_ID").getNumber();
            String relSrcDocNum = record.getField("SRC_DOC_NUM").getString();
            String remarks = record.getField("REMARKS").getString();
            // Only a note in progress PG is confirmed, boxed and delivered. In any other state,
            // only the registration values below are returned.
            if (record.getField("PROGRESS").getString().equals("PG")) {
                if (boxReqd) {
                    // 记录要装箱
                    remarks = "GDN:" + record.getField("GDN_NUM") + "_" + record.getField("REMARKS").getString();
                    record.getField("BOX_REQD").setString("T");
                    record.getField("BOX_SCHD").setString("F");
                    record.getField("REMARKS").setString(remarks);
                    record.post();

                    // 然后是要生成装箱信息的
                    if (boxDs != null && boxDs.recordCount() > 0) {
                        // Line numbers follow the order of the BOX rows, so the third box gets
                        // line 3 whether it was found or appended.
                        BigDecimal lineNum = BigDecimal.ZERO;
                        for (int i = 0; i < boxDs.recordCount(); i++) {
                            r1 = boxDs.getRecord(i);
                            String boxCode = r1.getField("BOX_CODE").getString();

                            lineNum = lineNum.add(BigDecimal.ONE);
                            // GDN_BOX里对比修改或者新增
                            idx = gdnBoxDs.locate(0, new String[]{"BOX_CODE"}, new Object[]{boxCode}, 0);
                            if (idx >= 0) {
                                // 找到了
                                r = gdnBoxDs.getRecord(idx);
                            } else {
                                // 新增
                                r = gdnBoxDs.append();
                            }
                            r.getField("BOX_CODE").setString(boxCode);
                            r.getField("EXPD_BOX").setNumber(BigDecimal.ONE);
                            r.getField("BOX").setNumber(BigDecimal.ONE);
                            r.getField("LINE_NUM").setNumber(lineNum);
                            r.post();
                        }
                    }

                    // 保存
                    DeltaRecordSet[] delta = new DeltaRecordSet[]{
                            new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                    RecordSetHelper.saveToDeltaRecordSet(gdnDs, delta[0]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnDtlDs, delta[1]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnBxiDs, delta[2]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnBoxDs, delta[3]);
                    RecordSetHelper.saveToDeltaRecordSet(gdnUidDs, delta[4]);
                    // 主表状态设为修改
                    if (delta[0].getState(0) != 2) {
                        delta[0].setState(0, 2);
                    }
                    VariantHolder<Object> newKey = new VariantHolder<>();
                    if (!goodsDeliveryNoteHome.modify(gdnKey, delta, newKey, data, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }
                // 确认它
                if (!goodsDeliveryNoteHome.confirm(gdnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                // 可能还有箱信息
                if (boxReqd) {
                    // 先开始装箱
                    HashMap<String, Object> boxOptions = new HashMap<>();
                    // The note is told not to generate boxes or the other documents itself,
                    // because the boxes come from the interface data.
                    boxOptions.put("GENERATE_BOX", "F");
                    boxOptions.put("GENERATE_CKR", "F");
                    boxOptions.put("GENERATE_PKN", "F");
                    // Fetching must start on the confirmed note before boxes and box notes are
                    // made. fetch below closes it once every box is done.
                    if (!goodsDeliveryNoteHome.startFetch(gdnKey, boxOptions, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // 再生成箱，然后绑定信息
                    VariantHolder<Object> boxBackfill = new VariantHolder<>();
                    // The box data is passed in the fixed order BOX, BOX_DTL, UID.
                    if (!this.generateBox(new Object[] {boxDs, boxDtlDs, uidDs}, boxBackfill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }

                    // 生成装箱单
                    for (int i = 0; i < boxDs.recordCount(); i++) {
                        // One box note is made, confirmed and linked for each BOX row, in the row
                        // order.
                        BoxNoteHome boxNoteHome = BoxNoteHome.class.cast(WaiterFactory.getWaiter(BoxNoteHome.class));
                        BoxHome boxHome = BoxHome.class.cast(WaiterFactory.getWaiter(BoxHome.class));
                        data.value = new TransientRecordSet[] {
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                        // An empty structure is fetched so the new master row gets the box note's
                        // columns.
                        if (!boxNoteHome.getStructure(data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        RecordSet box_master = RecordSet[].class.cast(data.value)[0];
                        String boxCode = boxDs.getRecord(i).getField("BOX_CODE").getString();
                        r = box_master.append();
                        r.getField("WAREH_ID").setNumber(record.getField("WAREH_ID").getNumber());
                        r.getField("LOC_ADOPTED").setString("F");
                        r.getField("REL_DOC_TYPE").setString("GDN");
                        // The box note points back to the delivery note through the same key parts
                        // as gdnKey.
                        r.getField("REL_DOC_UNIT_ID").setNumber((BigDecimal) gdnKey[0]);
                        r.getField("REL_DOC_NUM").setString((String) gdnKey[1]);
                        r.getField("BOX_RSN").setString("D");
                        r.getField("BOX_KIND").setString("BB");
                        r.getField("BOX_CODE").setString(boxCode);
                        r.getField("BOX_PROG").setString("CN");
                        r.getField("REMARKS").setString(record.getField("REMARKS").getString());
                        r.post();
                        // 取箱信息
                        data.value = new TransientRecordSet[] {
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                        // The box contents are read from the box just generated and saved as the
                        // details of the new note.
                        if (!boxHome.get(boxCode, data, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        RecordSet box_detail = RecordSet[].class.cast(data.value)[1];
                        RecordSet box_exp_box = RecordSet[].class.cast(data.value)[2];
                        RecordSet box_uid = RecordSet[].class.cast(data.value)[3];
                        // 保存
                        DeltaRecordSet[] delta = new DeltaRecordSet[]{
                                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                        RecordSetHelper.saveToDeltaRecordSet(box_master, delta[0]);
                        RecordSetHelper.saveToDeltaRecordSet(box_detail, delta[1]);
                        RecordSetHelper.saveToDeltaRecordSet(box_exp_box, delta[2]);
                        RecordSetHelper.saveToDeltaRecordSet(box_uid, delta[3]);
                        VariantHolder<Object> bxnNewKey = new VariantHolder<Object>();
                        // A null key makes this an add. The new key comes back in bxnNewKey.
                        if (!boxNoteHome.add(null, delta, bxnNewKey, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        // 生成完确认它
                        if (!boxNoteHome.confirm(bxnNewKey.value, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        // 取装箱单号
                        String bxnNum = (String) Object[].class.cast(bxnNewKey.value)[1];

                        // 把装箱单写回箱的来源单据
                        NamedStatement st = new NamedStatement(TxUnit.getConnection());
                        st.prepare("UPDATE BOX SET SRC_DOC_TYPE = :SRC_DOC_TYPE, " +
                                "SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID, SRC_DOC_NUM = :SRC_DOC_NUM " +
                                "WHERE BOX_CODE = :BOX_CODE ");
                        st.setString("SRC_DOC_TYPE", "BXN");
                        st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
                        st.setString("SRC_DOC_NUM", bxnNum);
                        st.setString("BOX_CODE", boxCode);
                        st.executeUpdate();
                        st.close();
                    }

                    // 全部装完箱，结束装箱
                    if (!goodsDeliveryNoteHome.fetch(gdnKey, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }

                // 出库
                if (!goodsDeliveryNoteHome.deliver(gdnKey, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            }

            // 返回登记参数
            HashMap<String, Object> regOptions = new HashMap<>();
            regOptions.put("DELIV_UNIT_ID", delivUnitId);
            regOptions.put("DELIV_WAREH_ID", delivWarehId);
            regOptions.put("RCV_UNIT_ID", rcvUnitId);
            regOptions.put("RCV_WAREH_ID", rcvWarehId);
            regOptions.put("TTL_QTY", ttlQty);
            regOptions.put("TTL_VAL", ttlVal);
            regOptions.put("REL_DOC_TYPE", relDocType);
            regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
            regOptions.put("REL_DOC_NUM", relDocNum);
            regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
            regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
            regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
            regOptions.put("REMARKS", remarks);
            backfill.value = regOptions;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        } finally {
            // 如果之前没有，则处理完撤销
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // 改回来
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
        }
        return true;
    }

    @Override
    public boolean syncCustomer(Object filter,
            VariantHolder<String> errMsg) throws RemoteException {
        try{
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            RecordSet ds = new RecordSet();
			
            String tableName = "EXT_CUST";
			
            StringBuffer where = new StringBuffer();
            String sqlSelect = 
               " SELECT   " +
               "A.EXT_SYS_ID, C.CUST_ID,A.CUST_CODE, A.CUST_CODE AS CUST_NUM, " + 
               "C.OWNER_ID, A.FULL_NAME AS CUST_NAME, A.FAX_NUM, "+
               "A.MOBILE_NUM, A.EMAIL_ADDR, A.INPUT_CODE, A.PROVINCE, "+
               "A.CITY, A.DISTRICT, A.ADDRESS, A.GENDER,   " + 
               "A.IM_ID, A.CUST_TYPE, A.PORTRAIT, A.BIRTHDAY, "+
               "A.LNR_BHDT, A.BHDY_CAL, A.OCCUPATION, A.ACAD_DEG, "+
               "A.COMPANY, A.JOB_POS, A.STATION,   "+
               "A.INC_LVL, A.CST_LVL, A.CCR_LVL, A.DAY_1, A.DAY_2, "+
               "A.AREA_1, A.AREA_2, A.SMS_ENABLED, A.EX_CUST_TYPE, "+
               "A.PNT_ADD_UP, A.PNT_AVL,   "+
               "A.LAST_TX_DATE, A.LAST_TX_VAL, A.TX_FREQ, A.RATING_DATE, "+
               "A.RATING_PNT, A.CUST_GRD, A.DISC_RATE, "+
               "A.REG_DATE, A.SLP_DATE, A.ITDR_CODE,   "+
               "A.UNIT_HIER_ID, D.UNIT_ID AS SV_UNIT_ID,  A.SV_UNIT_CODE, D.UNIT_NAME  AS SV_UNIT_NAME,  "+
               "A.CUST_STATUS,  " +
               "A.EXT_ATTR_1, A.EXT_ATTR_2, A.EXT_ATTR_3, " +
               "A.EXT_ATTR_4, A.EXT_ATTR_5, A.EXT_ATTR_6, "+
               "A.EXT_ATTR_7, A.EXT_ATTR_8, A.EXT_ATTR_9, " +
               "A.EXT_ATTR_10,   " +
               "A.SYN_FLAG, " +
               "A.SYN_TIME, " +
               "A.HAND_STATUS, " +
               "A.HAND_TIME, " +
               "A.HAND_MSG"+
               "  FROM (((EXT_CUST A  " +
               "LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_CODE=B.PRSNL_CODE))   " + 
               "LEFT OUTER JOIN CUST C ON (B.PRSNL_ID=C.CUST_ID))  " +
               "LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_CODE=D.UNIT_CODE)) ";
            where.append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
            // Oldest staging rows are processed first, so a later row for the same code is saved
            // after an earlier one.
            String orderBy = " A.SYN_TIME, A.CUST_CODE ASC ";
			
            // Caller filter is combined with the fixed condition: only unsynced rows ("F") whose
            // status is not already success or ignored.
            ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "", orderBy, filter, null);
            st.setString("SYN_FLAG", "F");
            st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
            st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			
            boolean isRegistLog = false;
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            String isRegisterSendLog = sysParameter.getValue("EXT_IS_REGISTER_SEND_LOG");
            // Success entries are logged only when the parameter is "T" in any case; failures are
            // always logged.
            isRegistLog = (isRegisterSendLog != null && isRegisterSendLog.trim().length() > 0 && isRegisterSendLog.equalsIgnoreCase("T") ? true : false);
			
            SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
            // One timestamp is taken for the run and used as HAND_TIME on every row.
            Date now = sysInformation.now();
			
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysPersonnelHome sysPersonnelHome = WaiterFactory.getWaiter(SysPersonnelHome.class);
            // The session context is set to the interface user before any save, so changes made
            // here are recorded under INTF_USER.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            sysUserPa.grantPasskey();
            // Remembers whether the passkey was held after granting; it is revoked after each row
            // only when it was not.
            boolean hasPasskey = sysUserPa.hasPasskey();
			
            CustomerHome customerHome = WaiterFactory.getWaiter(CustomerHome.class);
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String hqUnitHierId = sysParameterHome.getValue("EXT_HQ_UNIT_HIER_ID");
            if (ds != null && ds.recordCount() > 0) {
				
                for (int i=0; i < ds.recordCount(); i++) {
                    Record sourceRecord = ds.getRecord(i);
					
                    BigDecimal custId = sourceRecord.getField("CUST_ID").getNumber();
                    String custCode = sourceRecord.getField("CUST_CODE").getString();
                    String custGrd = sourceRecord.getField("CUST_GRD").getString();
                    String unitHireId = sourceRecord.getField("UNIT_HIER_ID").getString();
                    String mobileNum = sourceRecord.getField("MOBILE_NUM").getString();
                    // Rows without their own unit hierarchy fall back to the EXT_HQ_UNIT_HIER_ID
                    // parameter, which may itself be null.
                    unitHireId = (unitHireId == null || unitHireId.trim().length() == 0 ? hqUnitHierId : unitHireId);
                    BigDecimal ownerId = BigDecimal.ONE;
					
                    // Each staging row is handled in its own try block, so one failing customer
                    // marks only its own rows as failed and the loop goes on.
                    try {
                        VariantHolder<Object> custData = new VariantHolder<Object>();
                        VariantHolder<Object> custBackfill = new VariantHolder<Object>();
                        VariantHolder<Object> newCustKey = new VariantHolder<Object>();
						
                        // Only a positive CUST_ID counts as an existing customer; a null, zero or
                        // negative id from the outer join takes the add path.
                        boolean exists = (custId == null || custId.compareTo(BigDecimal.ZERO)<=0) ? false : true;
                        // When the hierarchy id is still empty, the second key part falls back to
                        // the session OWNER_ID topic, registered as ONE above.
                        Object custKey = new Object[]{custId, (unitHireId!=null && unitHireId.trim().length()>0)?unitHireId:(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID")};
                        RecordSet custRs, custItemRs, custCardRs,custBrandRs, custPictRs,custAttrRs,custEaRs;
						
                        if (exists && customerHome.get(custKey, custData, errMsg)) {
                            custRs = ((RecordSet[])custData.value)[0];
                            custItemRs = ((RecordSet[])custData.value)[1];
                            custCardRs = ((RecordSet[])custData.value)[2];
                            custBrandRs = ((RecordSet[])custData.value)[3];
                            custPictRs = ((RecordSet[])custData.value)[4];
                            custAttrRs = ((RecordSet[])custData.value)[5];
                            custEaRs = ((RecordSet[])custData.value)[6];
							
                            ownerId = custRs.getRecord(0).getField("OWNER_ID").getNumber();
                        } else {
                            if (!customerHome.getStructure(custData, errMsg))
                                throw new Exception(errMsg.value);
							
                            custRs = ((RecordSet[])custData.value)[0];
                            custItemRs = ((RecordSet[])custData.value)[1];
                            custCardRs = ((RecordSet[])custData.value)[2];
                            custBrandRs = ((RecordSet[])custData.value)[3];
                            custPictRs = ((RecordSet[])custData.value)[4];
                            custAttrRs = ((RecordSet[])custData.value)[5];
                            custEaRs = ((RecordSet[])custData.value)[6];
                        }
						
                        Record record = null;
                        if (exists) {
                            record = custRs.getRecord(0);
                        } else {
                            record = custRs.append();
                        }
                        // Copies the staging row over the customer header by matching field names;
                        // the fixed values below then override what was copied.
                        record.copyFrom(sourceRecord, null);
						
                        record.getField("SHARED").setString("T");
                        record.getField("PRSNL_STATUS").setString("A");
                        // An empty or missing grade from the staging row defaults to "01".
                        record.getField("CUST_GRD").setString((custGrd == null || custGrd.length() == 0)?"01":custGrd);
                        record.getField("UNIT_HIER_ID").setString(unitHireId);
                        record.post();
						
                        DeltaRecordSet custDrs = new DeltaRecordSet();
                        DeltaRecordSet custItemDrs = new DeltaRecordSet();
                        DeltaRecordSet custCardDrs = new DeltaRecordSet();
                        DeltaRecordSet custBrandDrs = new DeltaRecordSet();
                        DeltaRecordSet custAttrDrs =  new DeltaRecordSet();
                        DeltaRecordSet custPictDrs =  new DeltaRecordSet();
                        DeltaRecordSet custEaDrs = new DeltaRecordSet();
						
                        RecordSetHelper.saveToDeltaRecordSet(custRs, custDrs);
                        RecordSetHelper.saveToDeltaRecordSet(custItemRs, custItemDrs);
                        RecordSetHelper.saveToDeltaRecordSet(custCardRs, custCardDrs);
                        RecordSetHelper.saveToDeltaRecordSet(custBrandRs, custBrandDrs);
                        RecordSetHelper.saveToDeltaRecordSet(custPictRs, custPictDrs);
                        RecordSetHelper.saveToDeltaRecordSet(custEaRs, custEaDrs);
                        RecordSetHelper.saveToDeltaRecordSet(custAttrRs, custAttrDrs);

                        if (exists) {
                            if (custDrs.recordCount() == 0) {
                                custDrs.setTrace(false);
                                Record rd = (Record)custRs.getRecord(0).clone();
                                // modify needs at least one delta row for the header even when
                                // nothing changed, so an unchanged copy of the loaded record is
                                // appended with tracing off and tracing is turned back on
                                // afterwards.
                                custDrs.append(0, 2, rd, (Record)rd.clone());
                                custDrs.setTrace(true);
                            }
                            // The key for modify uses the owner read from the loaded customer, not
                            // the unit hierarchy id used for the lookup.
                            custKey = new Object[]{custId, ownerId};
                            if (!scalerInterfaceDocTaskHome.modify(CustomerHome.class.getName(), custKey, new DeltaRecordSet[]{custDrs,custItemDrs,custCardDrs,custBrandDrs,custPictDrs,custAttrDrs}, newCustKey, custBackfill, errMsg)) {
                                throw new Exception("手机号【"+mobileNum+"】的会员【"+custCode+"】保存失败"+errMsg.value);
                            }
                        } else {
                            // A null id in the key lets add assign a new customer id; the owner
                            // stays ONE for new customers.
                            custKey = new Object[]{null, ownerId};
                            if (!scalerInterfaceDocTaskHome.add(CustomerHome.class.getName(), custKey, new DeltaRecordSet[]{custDrs,custItemDrs,custCardDrs,custBrandDrs,custPictDrs,custAttrDrs}, newCustKey, custBackfill, errMsg)) {
                                throw new Exception("手机号【"+mobileNum+"】的会员【"+custCode+"】保存失败"+errMsg.value);
                            }
                        }
						
                        // 回填记录成生成后的信息
                        RecordSetHelper.backfillFromDeltaRecordSet(custRs, ((DeltaRecordSet[])custBackfill.value)[0]);
						
                        // 同步成功，更新为已同步
                        String handMsg = "已同步顾客【"+custCode+"】";
                        // Marks every staging row with this customer code, not just the current
                        // one, as synced with status success.
                        st.prepare(
                                "UPDATE "+ tableName +" SET " +
                                   "SYN_FLAG=:SYN_FLAG,  " +
                                   "HAND_STATUS=:HAND_STATUS,  " +
                                   "HAND_TIME=:HAND_TIME, " +
                                   "HAND_MSG=:HAND_MSG  " +
                                   "WHERE CUST_CODE=:CUST_CODE ");
                        st.setString("CUST_CODE", custCode);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.SUCC);
                        st.setString("HAND_MSG", handMsg);
                        st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
                        st.executeUpdate();
                        st.close();
						
                        if (isRegistLog) {
                            HashMap<String, Object> maps = new HashMap<String, Object>();
                            maps.put("INTF_CODE", "CUSTOMER");
                            maps.put("LOG", "顾客【"+ custCode +"】同步成功");
                            DataHelper.logErr(maps);
                        }
						
                    } catch (Exception e) {
                        // A failure still sets SYN_FLAG to "T", so the row is not picked up again
                        // unless the flag is reset; the reason is kept in HAND_MSG.
                        String message = "顾客【" + custCode + "】同步失败：" + (e.getMessage() == null ? e : e.getMessage());
                        st.prepare(
                                "UPDATE "+ tableName +" SET " +
                                   "SYN_FLAG=:SYN_FLAG,  " +
                                   "HAND_STATUS=:HAND_STATUS,  " +
                                   "HAND_TIME=:HAND_TIME, " +
                                   "HAND_MSG=:HAND_MSG  " +
                                   "WHERE CUST_CODE=:CUST_CODE  ");
                        st.setString("CUST_CODE", custCode);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
                        st.setString("HAND_MSG", message);
                        st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
                        st.executeUpdate();
                        st.close();
						
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("INTF_CODE", "CUSTOMER");
                        map.put("LOG", message);
                        DataHelper.logErr(map);
                    } finally {
                        // Runs after every row, success or failure.
                        if (!hasPasskey) {
                            sysUserPa.revokePasskey();
                        }
                    }
                }
				
            }

            // Also reached when no rows were loaded.
            st.close();
			
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
			
            // Any error outside the per-row handling rolls back the whole transaction, including
            // rows already marked.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Loads customers changed within the last EXT_CUSTOMER_SYN_DAYS days for sending out; the
     * caller must pass a RecordSet in list.
     */
    @Override
    public boolean listSendCust(Object filter,
            VariantHolder<Object> list, VariantHolder<String> errMsg)
            throws RemoteException {
        try{
            RecordSet ds = (RecordSet)list.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
            String sqlselect = 
                   "SELECT A.CUST_ID,A.OWNER_ID, B.PRSNL_CODE AS CUST_CODE  " +
                   "FROM CUST A  " +
                   "INNER JOIN SYS_PRSNL B ON (A.CUST_ID=B.PRSNL_ID)  "+
                   "LEFT OUTER JOIN CUST_ATTR C ON (A.CUST_ID=C.CUST_ID AND C.ATTR_TYPE='SYN_TIME') ";

            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			
            SysPersonnelHome sysPersonnelHome = WaiterFactory.getWaiter(SysPersonnelHome.class);
            BigDecimal userId = sysPersonnelHome.getId(USER_CODE);
			
            String extSynDays = sysParameter.getValue("EXT_CUSTOMER_SYN_DAYS");
            // With the parameter missing or blank, the window is one day; a non-numeric value
            // throws and the method returns false.
            int days = 1;
            if (extSynDays != null && extSynDays.trim().length()!=0) {
                days = new Integer(extSynDays).intValue();
            }
			
            StringBuffer where = new StringBuffer();
			
			
            where.append(
                            "(" +
                            "A.UPD_TIME>=$NOW$-" + days + "  " +
                            "OR B.UPD_TIME>=$NOW$-" + days + " " +
                            ")" +
                            " AND (C.ATTR_VAL IS NULL OR TO_DATE(C.ATTR_VAL,'yyyyMMddhh24miss')<=A.UPD_TIME) " +
                            "AND A.OPR_ID<> :INTF_USER_ID");
            String orderBy = "A.CUST_ID";
			
            ProvideHelper.composeSql(st, sqlselect, where.toString(), "", "", orderBy, filter, null);

            st.setBigDecimal("INTF_USER_ID", userId);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
            st.close();
			
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            // No rollback here because this method only reads.
            return false;
        }
    }

    /*
     * 根据EXT_RLB的数据生成零售小票（RLB），确认并执行后回写EXT_RLB状态
     * 如果有原单号，则取原单的导购员信息
     * */
    @SuppressWarnings("unchecked")
    private boolean generateRlb(HashMap<String,Object> optionData,
            VariantHolder<Object> optionBackfill, VariantHolder<String> errMsg)throws Exception{
        boolean hasPasskey = false;
        BigDecimal oldOwnerId=null;
        SysUserPaHome sysUserPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);	
        // The current OWNER_ID is saved before it is overwritten with the shop's owner, so the
        // finally block can restore it.
        oldOwnerId=(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // Whether a passkey was already held is read before granting one, so the finally block
        // knows whether to revoke it.
        hasPasskey = sysUserPa.hasPasskey();
        try
        {
            sysUserPa.grantPasskey();
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            RecordSet ds=(RecordSet)optionData.get("MASTER");
            RecordSet dtlDs=(RecordSet)optionData.get("DTL");
            RecordSet payDs=(RecordSet)optionData.get("PAY");
            NamedStatement st=new NamedStatement(TxUnit.getConnection());
            VariantHolder<Object> data=new VariantHolder<Object>();
            RetailBillHome retailBillHome=WaiterFactory.getWaiter(RetailBillHome.class);
            // getStructure fills an array of seven record sets. Only slots 0 to 4 (master, detail,
            // pay, UID, seller) are used here, but seven are passed in.
            data.value=new TransientRecordSet[]{new TransientRecordSet(),
                    new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),
                    new TransientRecordSet(),new TransientRecordSet()};
            DeltaRecordSet[] delta= new DeltaRecordSet[]{new DeltaRecordSet(),
                    new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet(),
                    new DeltaRecordSet(),new DeltaRecordSet()}; 
            VariantHolder<Object> newKey=new VariantHolder<Object>();
			
            if(!retailBillHome.getStructure(data, errMsg)){
                throw new Exception(errMsg.value);
            }
			
            RecordSet masterDs=((RecordSet[]) data.value)[0];
            RecordSet rlbDtlDs=((RecordSet[]) data.value)[1];
            RecordSet rlbPayDs=((RecordSet[]) data.value)[2];
            RecordSet rlbUidDs=((RecordSet[]) data.value)[3];
            RecordSet rlbSlrDs=((RecordSet[]) data.value)[4];
			
            BigDecimal unitId=null,shopId=null;
            String shopCode=null,extRlbNum=null,bkRlbNum=null,remarks=null;
            String abolished=null,rlbKind="S";
			
            Record masterRc=masterDs.append();
            Record sourceRec=ds.getRecord(0);
            shopId=sourceRec.getField("SHOP_ID").getNumber();
            shopCode=sourceRec.getField("SHOP_CODE").getString();
            extRlbNum=sourceRec.getField("RLB_NUM").getString();
            bkRlbNum=sourceRec.getField("BK_RLB_NUM").getString();  //原零售小票号
            abolished=sourceRec.getField("ABOLISHED").getString();
            String extSysDocNum=extRlbNum;
            HashMap<String,String> filterMap=new HashMap<String,String>();
			
            masterRc.copyFrom(sourceRec, filterMap);
            // 生成零售小票
            if(shopId==null||shopId.compareTo(BigDecimal.ZERO)<=0){
                throw new Exception("门店编号【"+shopCode+"】不存在，未找到对应的门店ID");
            }
            // The owner is derived from the shop and registered as OWNER_ID before the bill is
            // built, so the bill calls run under that owner.
            unitId=DataHelper.getOwnerIdByWareh(shopId);
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
            // An abolished source row becomes a return bill, kind "B"; every other row stays a
            // sale, kind "S".
            if(BoolStr.getBoolean(abolished)){
                rlbKind="B";//退货
            }
            masterRc.getField("UNIT_ID").setNumber(unitId);
            masterRc.getField("FSCL_UNIT_ID").setNumber(unitId);
            masterRc.getField("CUST_OWNER_ID").setNumber(BigDecimal.ONE);
			
            masterRc.getField("RLB_KIND").setString(rlbKind);
            masterRc.getField("APV_REQD").setString("F");
            masterRc.getField("CUST_VALD").setString("T");
            masterRc.getField("LOC_ADOPTED").setString("F");
			
            masterRc.getField("BK_RLB_NUM").setString(bkRlbNum);
            masterRc.getField("LOC_ADOPTED").setString("F");
			
            remarks=" 接口生成 "+sourceRec.getField("REMARKS").getString();
			
            masterRc.getField("REMARKS").setString("电商单号："+extRlbNum+(remarks==null||remarks.length()<=0?"":" "+remarks));
            masterRc.getField("SHOP_TYPE").setString("SS");//门店
	
            // FSCL_DATE is cleared after copyFrom, so the value copied from the source is not
            // kept.
            masterRc.getField("FSCL_DATE").setDate(null);   //结算日期

            masterRc.post();
			
            BigDecimal sellerId=null;//导购员
            RecordSet slrDs=null;
            if(bkRlbNum!=null&&bkRlbNum.trim().length()>0){
                // A fresh seven-slot array is needed because the same holder is reused and get
                // writes the original bill's record sets into it.
                data.value=new TransientRecordSet[]{new TransientRecordSet(),
                        new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),
                        new TransientRecordSet(),new TransientRecordSet()};
                if(!retailBillHome.get(new Object[]{shopId,bkRlbNum}, data, errMsg))
                    throw new Exception(errMsg.value);
                RecordSet bkRlbDtlDs=((RecordSet[]) data.value)[1];
                slrDs=((RecordSet[]) data.value)[4];
				
                // The seller of the original bill's first detail line becomes the seller for every
                // new detail line. With no original bill number, or an original with no lines,
                // sellerId stays null.
                sellerId=(bkRlbDtlDs!=null&&bkRlbDtlDs.recordCount()>0)?bkRlbDtlDs.getRecord(0).getField("SELLER_ID").getNumber():null;
            }
			
            BigDecimal lineNum=BigDecimal.ZERO;
            Record sourceRecord=null,record=null;
            BigDecimal prodId=null;
            String prodCode=null;
            if(dtlDs!=null&&dtlDs.recordCount()>0){
                for(int i=0;i<dtlDs.recordCount();i++){
                    record=rlbDtlDs.append();
                    sourceRecord=dtlDs.getRecord(i);
                    prodId=sourceRecord.getField("PROD_ID").getNumber();
                    prodCode=sourceRecord.getField("PROD_CODE").getString();
                    // Each detail row must carry a positive PROD_ID. The first unresolved product
                    // code aborts the whole bill.
                    if(prodId==null||prodId.compareTo(BigDecimal.ZERO)<=0){
                        throw new Exception("商品代码【"+prodCode+"】不存在，未找到对应的商品ID");
                    }				
                    // Detail line numbers start at 1 and run in source order; for example, three
                    // source rows get LINE_NUM 1, 2 and 3.
                    lineNum=lineNum.add(BigDecimal.ONE);
                    record.copyFrom(sourceRecord, null);
                    record.getField("LINE_NUM").setNumber(lineNum);
                    record.getField("GROUP_ID").setNumber(BigDecimal.ZERO);
                    record.getField("SELLER_ID").setNumber(sellerId);
                    record.post();
                }
            }
			
            if(payDs!=null&&payDs.recordCount()>0){
                BigDecimal payModeId=null;
                String payModeCode=null;
                // Payment line numbers restart at 1 and do not continue on from the detail
                // numbering.
                lineNum=BigDecimal.ZERO;
                for(int i=0;i<payDs.recordCount();i++){
                    record=rlbPayDs.append();
                    sourceRecord=payDs.getRecord(i);
                    payModeId=sourceRecord.getField("PAY_MODE_ID").getNumber();
                    payModeCode=sourceRecord.getField("PAY_MODE_CODE").getString();
                    // Each payment row must carry a positive PAY_MODE_ID, and an unresolved pay
                    // mode code aborts the whole bill.
                    if(payModeId==null||payModeId.compareTo(BigDecimal.ZERO)<=0){
                        throw new Exception("付款方式代码【"+payModeCode+"】不存在，未找到对应的付款方式ID");
                    }
                    record.copyFrom(sourceRecord, null);
                    lineNum=lineNum.add(BigDecimal.ONE);
                    record.getField("LINE_NUM").setNumber(lineNum);
                    record.post();
                }
            }
            // Seller rows are copied from the original bill only when there is a BK_RLB_NUM.
            // Otherwise slrDs is null and no seller rows are added.
            if(slrDs!=null&&slrDs.recordCount()>0){
                int length=slrDs.recordCount();
                for(int i=0;i<length;i++){
                    record=rlbSlrDs.append();
                    sourceRecord=slrDs.getRecord(i);
                    record.copyFrom(sourceRecord, null);
                    record.post();
                }
            }
            // Each edited record set is turned into a delta in matching slots, because add takes
            // the deltas in the same order as getStructure returns the sets.
            RecordSetHelper.saveToDeltaRecordSet(masterDs, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(rlbDtlDs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(rlbPayDs, delta[2]);
            RecordSetHelper.saveToDeltaRecordSet(rlbUidDs, delta[3]);
            RecordSetHelper.saveToDeltaRecordSet(rlbSlrDs, delta[4]);
            String newDocNum="";
            // The external RLB_NUM is kept as the bill number when present. Only a blank one makes
            // the shop's number generator supply a value, which is prefixed with "CP_".
            if (extSysDocNum != null && extSysDocNum.trim().length() > 0) 
                newDocNum=extSysDocNum;
            else {
                SysRefNumberHome generator = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
                String rlbNum=(String) generator.fetch("RLB_NUM", shopId, 1);
                newDocNum="CP_"+rlbNum;
            }

            Object[] key=new Object[]{shopId,newDocNum};
            if(!retailBillHome.add(key, delta, newKey, null, errMsg)){
                throw new Exception(errMsg.value);
            }
            // The bill is added, then confirmed, then executed, in that order. Any step that
            // reports false throws, so the whole transaction is rolled back.
            if (!retailBillHome.confirm(newKey.value,null,errMsg)) {
                throw new Exception(errMsg.value);
            }
            if (!retailBillHome.execute(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
			
            data.value=new TransientRecordSet[]{new TransientRecordSet(),
                    new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),
                    new TransientRecordSet(),new TransientRecordSet()};
            // The saved bill is read back so the status message and the backfill carry the stored
            // RLB_NUM and totals, not the input values.
            if(!retailBillHome.get(newKey.value, data, errMsg)){
                throw new Exception(errMsg.value);
            }
            record=((RecordSet[]) data.value)[0].getRecord(0);
			
            // 回写EXT_RLB状态
            SysInformationHome sysInformation = WaiterFactory
                        .getWaiter(SysInformationHome.class);
            Date now = sysInformation.now();

            // 修改接口信息
            st.prepare("UPDATE EXT_RLB SET SYN_FLAG=:SYN_FLAG, HAND_STATUS=:HAND_STATUS, HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG " +
                    " WHERE SHOP_CODE=:SHOP_CODE AND RLB_NUM=:RLB_NUM ");
            st.setString("SHOP_CODE", shopCode);
            st.setString("RLB_NUM", extRlbNum);
            st.setString("SYN_FLAG", "T");
            st.setString("HAND_STATUS", ExtInterfaceResult.SUCC);
            st.setString("HAND_MSG", "生成小票成功："+record.getField("RLB_NUM").getString());
            st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
            st.executeUpdate();
            st.close();

            // 回填单据登记信息
            HashMap<String,Object> regOptions=new HashMap<String,Object>();
            regOptions.put("DELIV_UNIT_ID", record.getField("UNIT_ID").getNumber());
            regOptions.put("DELIV_WAREH_ID", record.getField("SHOP_ID").getNumber());
            regOptions.put("RCV_UNIT_ID", null);
            regOptions.put("RCV_WAREH_ID", null);
            regOptions.put("TTL_QTY", record.getField("TTL_QTY").getNumber());
            regOptions.put("TTL_VAL", record.getField("TTL_VAL").getNumber());
            regOptions.put("REL_DOC_TYPE", "RLB");
            regOptions.put("REL_DOC_UNIT_ID", record.getField("SHOP_ID").getNumber());
            regOptions.put("REL_DOC_NUM", record.getField("RLB_NUM").getString());
            regOptions.put("REL_SRC_DOC_TYPE", null);
            regOptions.put("REL_SRC_DOC_UNIT_ID", null);
            regOptions.put("REL_SRC_DOC_NUM", null);
            regOptions.put("REMARKS", "O2O小票生成：【RLB_"+record.getField("RLB_NUM").getString()+"】");
            // The registration data is handed back through optionBackfill, which is set only on
            // success.
            optionBackfill.value=regOptions;
        }catch(Exception e)
        {
            ExceptionFormat.format(e, errMsg); // 转换异常信息
            // On any failure the whole transaction is marked for rollback and the formatted
            // message is left in errMsg for the caller.
            TxUnit.setRollback(); // 设置回滚
            return false;
        }
        finally
        {
            // Only a passkey granted by this call is revoked; if the caller already held one, it
            // stays in place when this method returns.
            if (!hasPasskey)
            {
                sysUserPa.revokePasskey();
            }
            // OWNER_ID is switched to the shop's owner for the bill calls, so the value read on
            // entry is always put back, on both success and failure.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
        }
        return true;
    }

    /**
     * 顾客积分信息同步
     * */
    @Override
    public boolean syncCustPnt(Object filter, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
		
            RecordSet ds=new RecordSet();
            String sqlSelect="" +
                    "SELECT B.PRSNL_ID AS CUST_ID, A.CUST_CODE, B.FULL_NAME AS CUST_NAME, A.PNT_AVL, A.PNT_OPR_NAME, " +
                    "A.PNT_UPD_TIME,  A.SYN_TIME, A.HAND_MSG,A.HAND_STATUS, A.HAND_TIME,  A.SYN_FLAG  " +
                    " FROM EXT_CPT A LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_CODE=B.PRSNL_CODE) ";
            StringBuffer where=new StringBuffer();
            where.append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
            // Rows are processed oldest SYN_TIME first, so that for one customer the later points
            // value is written last.
            String orderBy=" A.SYN_TIME, A.CUST_CODE ASC ";
            ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "", orderBy, filter, null);
            st.setString("SYN_FLAG", "F");
            st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
            st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);
			
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			
            // 是否需要记录接口日志
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            String isRegisterSendLog = sysParameter.getValue("EXT_IS_REGISTER_SEND_LOG");
            // Logging is on only when the parameter equals "T", ignoring case. Null or blank turns
            // it off.
            boolean isRegistLog = isRegisterSendLog != null && isRegisterSendLog.trim().length() > 0 && isRegisterSendLog.equalsIgnoreCase("T");
			
            SysInformationHome sysInformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysInformation.now();
			
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysPersonnelHome sysPersonnelHome=WaiterFactory.getWaiter(SysPersonnelHome.class);
            // Customer updates run under owner 1 as the interface user, with a passkey granted for
            // the whole loop.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
            WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
            sysUserPa.grantPasskey();
			
            if (ds != null && ds.recordCount() > 0) {
                Record rc = null;
                BigDecimal custId=null,pntVal=null;
                String custCode=null,custName=null;
                for (int i = 0; i < ds.recordCount(); i++) {
                    rc = ds.getRecord(i);
                    custId = rc.getField("CUST_ID").getNumber(); // 顾客ID
                    custCode = rc.getField("CUST_CODE").getString(); // 顾客CODE
                    custName = rc.getField("CUST_NAME").getString(); // 顾客姓名
                    pntVal = rc.getField("PNT_AVL").getNumber(); // 修改后积分
                    // Each customer is handled in its own try block, so one failure is recorded on
                    // its EXT_CPT row and the loop moves on to the next customer.
                    try {
                        // CUST_ID comes from the outer join on SYS_PRSNL, so a customer code with
                        // no personnel record arrives here as null.
                        if(custId==null||custId.compareTo(BigDecimal.ZERO)<=0){
                            throw new Exception("无法更新顾客积分，顾客代码【"+custCode+"】不存在，未找到对应的顾客ID");
                        }
	     				
                        st.prepare("UPDATE CUST SET PNT_AVL =:PNT_VAL, UPD_TIME=:UPD_TIME, " +
                                " OPR_ID=:OPR_ID  WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID");
                        st.setBigDecimal("PNT_VAL", pntVal);//积分
                        st.setTimestamp("UPD_TIME", new Timestamp(now.getTime()));
                        st.setBigDecimal("OPR_ID", sysPersonnelHome.getId(USER_CODE));
                        st.setBigDecimal("CUST_ID", custId);
                        // The CUST update is limited to owner 1, which matches the OWNER_ID
                        // registered above.
                        st.setBigDecimal("OWNER_ID", BigDecimal.ONE);
                        st.executeUpdate();
                        String handMsg = "已更新顾客【" + custCode + "："+custName+"】积分【"+pntVal+"】";
                        st.prepare("UPDATE EXT_CPT SET SYN_FLAG=:SYN_FLAG, " +
                                " HAND_STATUS=:HAND_STATUS, " +
                                " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG " +
                                " WHERE CUST_CODE=:CUST_CODE ");
                        st.setString("CUST_CODE", custCode);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.SUCC);
                        st.setString("HAND_MSG", handMsg);
                        st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
                        st.executeUpdate();
                        st.close();

                        // 记录历史日志
                        if (isRegistLog) {
                            HashMap<String, Object> maps = new HashMap<String, Object>();
                            maps.put("INTF_CODE", "CUSTOMER");
                            maps.put("LOG", "顾客积分修改【" + custCode
                                    + "】成功");
                            DataHelper.logErr(maps);
                        }

                    } catch (Exception e) {
                        String message = "顾客【" + custCode + "】积分修改失败："
                                + (e.getMessage() == null ? e+"" : e.getMessage());
                        st.prepare("UPDATE EXT_CPT SET SYN_FLAG=:SYN_FLAG, " +
                                " HAND_STATUS=:HAND_STATUS, " +
                                " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG " +
                                " WHERE CUST_CODE=:CUST_CODE  ");
                        st.setString("CUST_CODE", custCode);
                        // A failed row still gets SYN_FLAG "T", so the query's SYN_FLAG filter
                        // keeps it from being selected again.
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
                        st.setString("HAND_MSG", message);
                        st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
                        st.executeUpdate();
                        st.close();

                        // 记录日志
                        HashMap<String,Object> map=new HashMap<String,Object>();
                        map.put("INTF_CODE", "CUSTOMER");
                        map.put("LOG", message);
                        DataHelper.logErr(map); 
                    }
                }// for
            }// if
            st.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg); // 转换异常信息
            TxUnit.setRollback(); // 设置回滚
            return false;
        }
        return true;
    }

    @Override
    public boolean generate(Object taskKey, VariantHolder<String> errMsg)
            throws RemoteException {
        try { // catch block at end

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysPersonnelHome sysPersonnelHome = WaiterFactory
                    .getWaiter(SysPersonnelHome.class);
            // Captured before grantPasskey so the finally block knows whether the passkey existed
            // beforehand.
            boolean hasPasskey = sysUserPa.hasPasskey();
            // The caller's session identity is saved here, before the context is switched, so it can be
            // restored afterwards.
            BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("USER_ID");
            String userCode = (String) WaiterFactory.getSession().getContext()
                    .getTopic("USER_CODE");
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");
            // taskKey must be an Object[] of at least five elements in this order: interface dict,
            // process id, task doc type, task doc unit id, task doc number; a shorter array or wrong
            // types fail with an exception caught below.
            String intfDict = (String) ((Object[]) taskKey)[0];
            String processId = (String) ((Object[]) taskKey)[1];
            String taskDocType = (String) ((Object[]) taskKey)[2];
            BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) taskKey)[3];
            String taskDocNum = (String) ((Object[]) taskKey)[4];
            // Stays empty when intfDict matches neither known interface; the queries below bind the
            // literal "CP" regardless of this value.
            String sysId = "";
            if (intfDict.equals(ExtInterfaceDict.SAP_DRP)) {
                USER_CODE = "SAPUSER";
                sysId = "SAP";
            } else if (intfDict.equals(ExtInterfaceDict.CP_DRP)) {
                USER_CODE = "INTF_USER";
                sysId = "CP";
            }
            try { // finally block at end

                // From here on, downstream waiters see the task's unit as the owner and the interface user
                // as the operator, so generated documents are attributed to them.
                WaiterFactory.getSession().getContext()
                        .registerTopic("OWNER_ID", taskDocUnitId);
                WaiterFactory.getSession().getContext()
                        .registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
                WaiterFactory.getSession().getContext().registerTopic("USER_CODE",
                        USER_CODE);
                // Granted after the identity switch so the helper calls below run with passkey rights.
                sysUserPa.grantPasskey();

                // One statement is reused for every query; each prepare replaces the previous SQL, so
                // parameters must be set again after each prepare.
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                SysInformationHome sysInformation = WaiterFactory
                        .getWaiter(SysInformationHome.class);
                ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory
                        .getWaiter(ExtInterfaceDocTaskHome.class);

                // 查询任务信息
                VariantHolder<Object> data = new VariantHolder<Object>();
                // get fills data.value in place, so it must hold a RecordSet before the call.
                data.value = new RecordSet();
                if (!scalerInterfaceDocTaskHome.get(taskKey, data, errMsg))
                    throw new Exception(errMsg.value);
                RecordSet intertaceDs = (RecordSet) data.value;
                // Assumes get returned at least one record; an empty result fails here with an exception.
                String taskSrcDocType = intertaceDs.getRecord(0).getField("TASK_SRC_DOC_TYPE")
                        .getString();
                BigDecimal taskSrcDocUnitId = intertaceDs.getRecord(0).getField("TASK_SRC_DOC_UNIT_ID")
                        .getNumber();
                String taskSrcDocNum = intertaceDs.getRecord(0).getField("TASK_SRC_DOC_NUM")
                        .getString();
                BigDecimal delivWarehId = intertaceDs.getRecord(0).getField("DELIV_WAREH_ID")
                        .getNumber();
                String delivWarehCode = intertaceDs.getRecord(0).getField("DELIV_WAREH_CODE")
                        .getString();
                BigDecimal rcvWarehId = intertaceDs.getRecord(0).getField("RCV_WAREH_ID")
                        .getNumber();
                String rcvWarehCode = intertaceDs.getRecord(0).getField("RCV_WAREH_CODE")
                        .getString();
                String taskDocUnitCode = intertaceDs.getRecord(0).getField("TASK_DOC_UNIT_CODE").getString();

                // The helper that produces a document stores its result as a HashMap in backfills.value;
                // that map drives the registration at the end.
                VariantHolder<Object> backfills = new VariantHolder<Object>();
                HashMap<String, Object> optionData = new HashMap<String, Object>();
                // Process 10001 is the delivery-notice flow built from EXT_DOC_DELIV and its detail rows.
                if (processId.equals("10001")) {
                    // This flow cannot run without a source document type, so it fails early before any
                    // query.
                    if (taskSrcDocType == null || taskSrcDocType.trim().length() <= 0) {
                        // 原始单据类别为空，抛出异常终止程序
                        throw new IllegalArgumentException("原始单据类别为空，接口不支持该业务");
                    }
                    // 读取主表信息
                    RecordSet ds = new RecordSet();
                    st.prepare(" SELECT  A.EXT_SYS_ID, B.UNIT_ID, A.DOC_UNIT_CODE, B.UNIT_NAME," +
                            "A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE,   C1.UNIT_ID AS DELIV_UNIT_ID, A.DELIV_UNIT_CODE, C1.UNIT_NAME AS DELIV_UNIT_NAME,   C.UNIT_ID AS DELIV_WAREH_ID, " +
                            "A.DELIV_WAREH_CODE, C.UNIT_NAME AS DELIV_WAREH_NAME,   A.SRC_DOC_TYPE, D.UNIT_ID AS SRC_DOC_UNIT_ID, " +
                            "A.SRC_DOC_UNIT_CODE, D.UNIT_NAME AS SRC_DOC_UNIT_NAME,   A.SRC_DOC_NUM, E.UNIT_ID AS RCV_UNIT_ID, A.RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME,   " +
                            "F.UNIT_ID AS RCV_WAREH_ID, A.RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME,   A.BUSI_TYPE, A.UNIT_HIER_ID," +
                            "A.ABOLISHED, A.AUTO_EXEC, A.TTL_VAL, A.TTL_QTY, A.TTL_BOX,    G.PRSNL_ID AS OPR_ID, A.OPR_CODE, G.FULL_NAME AS OPR_NAME,A.OP_TIME,   A.REMARKS, A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4," +
                            " A.ATTR_5, A.ATTR_6, A.ATTR_7, A.ATTR_8,  A.SYN_FLAG, A.SYN_TIME, A.HAND_STATUS, A.HAND_TIME,A.HAND_MSG  FROM (((((((EXT_DOC_DELIV A   " +
                            "LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_CODE = B.UNIT_CODE ))   " +
                            "LEFT OUTER JOIN SYS_UNIT C1 ON (A.DELIV_UNIT_CODE = C1.UNIT_CODE ))   " +
                            "LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_WAREH_CODE = C.UNIT_CODE ))   " +
                            "LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE = D.UNIT_CODE ))   " +
                            "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_CODE = E.UNIT_CODE ))   " +
                            "LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_CODE = F.UNIT_CODE ))  " +
                            "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_CODE = G.PRSNL_CODE ))" +
                            "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.DOC_UNIT_CODE= :UNIT_CODE AND A.DOC_NUM= :DOC_NUM");
                    st.setString("EXT_SYS_ID", "CP");
                    st.setString("UNIT_CODE", taskDocUnitCode);
                    st.setString("DOC_NUM", taskDocNum);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                    // 读取明细数据
                    RecordSet dtlDs = new RecordSet();
                    st.prepare(" SELECT B.PROD_ID, A.PROD_CODE,  B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID," +
                            "B.EDITION, B.SPEC_ID,  C.SPEC_GRP_ID,  A.LINE_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL,   A.REMARKS, A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4, A.ATTR_5  " +
                            "FROM ((EXT_DOC_DELIV_DTL A   LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE = B.PROD_CODE))   " +
                            "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                            "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.DOC_UNIT_CODE= :UNIT_CODE AND A.DOC_NUM= :DOC_NUM");
                    st.setString("EXT_SYS_ID", "CP");
                    st.setString("UNIT_CODE", taskDocUnitCode);
                    st.setString("DOC_NUM", taskDocNum);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
                    optionData.put("MASTER", ds);
                    optionData.put("DTL", dtlDs);
                    // Every ds.getRecord(0) read assumes the master query found the row; a missing external
                    // document fails here.
                    boolean abolished = BoolStr.getBoolean(ds.getRecord(0).getField("ABOLISHED").getString());
                    String srcDocType = ds.getRecord(0).getField("SRC_DOC_TYPE").getString();
                    String srcDocNum = ds.getRecord(0).getField("SRC_DOC_NUM").getString();
                    BigDecimal srcDocUnitId = ds.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
                    String docType = ds.getRecord(0).getField("DOC_TYPE").getString();
                    String docNum = ds.getRecord(0).getField("DOC_NUM").getString();
                    // With a source document number, the flow follows the existing source chain; without
                    // one, a new business document is generated from the delivery data.
                    if (srcDocNum != null && srcDocNum.trim().length() > 0) {
                        // 以原始单据为准
                        if ("PUC".equals(srcDocType)) {
                            // 采购业务
                            if ("PUC".equals(docType)) {
                                // 需求是采购合同
                                if (!excutePuc(optionData, backfills, errMsg))
                                    throw new Exception(errMsg.value);
                            } else if ("GDN".equals(docType)) {
                                // 销售业务
                                PurchaseContractHome purchaseContractHome = WaiterFactory
                                        .getWaiter(PurchaseContractHome.class);
                                // The peer key of the purchase contract is the related sales contract key,
                                // returned as {unitId, docNum}.
                                Object slcKey = purchaseContractHome.getPeerKey(new Object[]{srcDocUnitId, srcDocNum});
                                BigDecimal slcUnitId = (BigDecimal) ((Object[]) slcKey)[0];
                                String slcNum = (String) ((Object[]) slcKey)[1];
                                Object gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);
                                // A null key or null part means no delivery notice exists yet for that contract;
                                // when one already exists, nothing is generated and backfills stays empty, so
                                // registration is skipped.
                                if (gdnKey == null || ((Object[]) gdnKey)[0] == null
                                        || ((Object[]) gdnKey)[1] == null) {
                                    // 未生成出货通知书
                                    SalesContractHome salesContractHome = WaiterFactory.getWaiter(SalesContractHome.class);
                                    // SalesContractHome.get fills an array of eight record sets; only the first, the
                                    // contract master, is read here.
                                    data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                            new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
                                    };
                                    // The contract is read with the contract's own unit as owner; this OWNER_ID is
                                    // not reset until the finally block.
                                    WaiterFactory.getSession().getContext()
                                            .registerTopic("OWNER_ID", slcUnitId);
                                    if (!salesContractHome.get(slcKey, data, errMsg))
                                        throw new Exception(errMsg.value);
                                    RecordSet slcDs = ((RecordSet[]) data.value)[0];
                                    String implByIns = slcDs.getRecord(0).getField("IMPL_BY_INS")
                                            .getString();
                                    boolean fillByIns = BoolStr.getBoolean(implByIns);
                                    // IMPL_BY_INS chooses between generating a sales order directly and running a
                                    // delivery-notice task against the sending warehouse.
                                    if (fillByIns) {
                                        // 实施方式-按指令实施
                                        if (!generateSlo(optionData, backfills, errMsg))
                                            throw new Exception(errMsg.value);
                                    } else {
                                        // 实施方式-出货通知
                                        if (!excuteGdnTask("SLC", slcUnitId, slcNum, delivWarehId,
                                                optionData, backfills, errMsg))
                                            throw new Exception(errMsg.value);
                                    }
                                }
                            }
                        } else if ("TFN".equals(srcDocType)) {
                            // 调拨业务
                            if (!excuteTfn(optionData, backfills, errMsg))
                                throw new Exception(errMsg.value);
                        } else if ("PRC".equals(srcDocType)) {
                            if ("PRC".equals(docType)) {
                                // 需求是采购退货合同
                                if (!excutePrc(optionData, backfills, errMsg))
                                    throw new Exception(errMsg.value);
                            } else if ("GRN".equals(docType)) {
                                // 需求是退货入库
                                PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory
                                        .getWaiter(PurchaseReturnContractHome.class);
                                Object srcKey = purchaseReturnContractHome
                                        .getPeerKey(new Object[]{srcDocUnitId, srcDocNum});
                                BigDecimal srcUnitId = (BigDecimal) ((Object[]) srcKey)[0];
                                String srcNum = (String) ((Object[]) srcKey)[1];
                                if (!excuteGrnTask("SRC", srcUnitId, srcNum, rcvWarehId,
                                        optionData, backfills, errMsg))
                                    throw new Exception(errMsg.value);
                            }
                        }
                    } else {
                        // 以业务单据为准
                        if (srcDocType.equals("TFN")) {
                            if (!generateTfn(optionData, backfills, errMsg))
                                throw new Exception(errMsg.value);
                        } else if (srcDocType.equals("SAN")) {
                            if (!generateSan(optionData, backfills, errMsg))
                                throw new Exception(errMsg.value);
                        } else if (srcDocType.equals("SLC")) {
                            if (!generateSlc(optionData, backfills, errMsg))
                                throw new Exception(errMsg.value);
                        }
                    }
                } else if (processId.equals("10003")) {
                    // 读取主表信息
                    RecordSet ds = new RecordSet();
                    st.prepare(" SELECT  A.EXT_SYS_ID, B.UNIT_ID, A.UNIT_CODE, B.UNIT_NAME, A.TPN_NUM," +
                            " A.DOC_DATE, A.TP_TYPE, A.PRC_SCP, A.RSV_UNIT, A.UNIT_HIER_ID, A.HAND_ON, A.PRC_RSN, A.EFF_DATE, A.EXPD_DATE,  " +
                            "E.PRSNL_ID AS OPR_ID, A.OPR_CODE, E.FULL_NAME AS OPR_NAME, A.OP_TIME,  A.REMARKS," +
                            " A.ATTR_1,  A.ATTR_2,  A.ATTR_3,  A.ATTR_4,  A.ATTR_5," +
                            "  A.ATTR_6,  A.ATTR_7,  A.ATTR_8  FROM ((EXT_TPN A INNER JOIN SYS_UNIT B ON (A.UNIT_CODE = B.UNIT_CODE))" +
                            " LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_CODE = E.PRSNL_CODE))  " +
                            "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM= :DOC_NUM");
                    st.setString("EXT_SYS_ID", "CP");
                    st.setString("UNIT_CODE", taskDocUnitCode);
                    st.setString("DOC_NUM", taskDocNum);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                    // 读取明细
                    RecordSet dtlDs = new RecordSet();
                    st.prepare("SELECT A.EXT_SYS_ID, A.UNIT_CODE, C.UNIT_ID, C.UNIT_NAME," +
                            " A.TPN_NUM, B.PROD_CLS_ID, A.PROD_CLS_CODE, B.PROD_NAME, B.EDITION," +
                            " B.QTY_DIGIT, B.LST_PRICE, A.LINE_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, " +
                            "A.SPEC_OFR, A.REMARKS  FROM ((EXT_TPN_DTL A INNER JOIN PROD_CLS B ON (A.PROD_CLS_CODE = B.PROD_CLS_CODE)) " +
                            " INNER JOIN SYS_UNIT C ON (A.UNIT_CODE = C.UNIT_CODE))  " +
                            "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM= :DOC_NUM");
                    st.setString("EXT_SYS_ID", "CP");
                    st.setString("UNIT_CODE", taskDocUnitCode);
                    st.setString("DOC_NUM", taskDocNum);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
                    // 读取SCP_DTL信息
                    RecordSet scpDs = new RecordSet();
                    st.prepare("SELECT  B.UNIT_ID AS RETAILER_ID, A.RETAILER_NUM, " +
                            "B.UNIT_NAME AS RETAILER_NAME, A.SHOP_CODE, C.UNIT_CODE AS SHOP_NUM, " +
                            "C.UNIT_ID AS SHOP_ID, C.UNIT_NAME AS SHOP_NAME" +
                            " FROM ((EXT_TPN_SCP A  LEFT OUTER JOIN SYS_UNIT B ON (A.RETAILER_NUM = B.UNIT_CODE))" +
                            " LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_CODE = C.UNIT_CODE)) WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE AND A.TPN_NUM= :DOC_NUM");
                    st.setString("EXT_SYS_ID", "CP");
                    st.setString("UNIT_CODE", taskDocUnitCode);
                    st.setString("DOC_NUM", taskDocNum);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), scpDs);
                    optionData.put("MASTER", ds);
                    optionData.put("DTL", dtlDs);
                    optionData.put("SCP_DTL", scpDs);
                    if (!generateTpn(optionData, backfills, errMsg))
                        throw new Exception(errMsg.value);
                } else if (processId.equals("10007")) {
                    if (taskSrcDocType == null || taskSrcDocType.trim().length() <= 0) {
                        // 原始单据类别为空，抛出异常终止程序
                        throw new IllegalArgumentException("原始单据类别为空，接口不支持该业务");
                    }
                    // 读取主表信息
                    RecordSet ds = new RecordSet();
                    st.prepare(" SELECT A.EXT_SYS_ID, B.UNIT_ID AS RCV_UNIT_ID , A.GRN_NUM, A.DOC_DATE," +
                            " C.UNIT_ID AS RCV_WAREH_ID,  A.SRC_DOC_TYPE, D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, E.UNIT_ID AS DELIV_UNIT_ID," +
                            "  F.UNIT_ID AS DELIV_WAREH_ID, A.BUSI_TYPE,  A.AUTO_EXEC, A.TTL_QTY," +
                            "  A.TTL_VAL, A.TTL_BOX, A.ABOLISHED,   A.ORG_STB_NUM, A.OP_TIME, G.UNIT_ID AS FWDR_ID," +
                            "  A.TRK_NUM,  A.REMARKS, A.EXT_ATTR_1, A.EXT_ATTR_2, A.EXT_ATTR_3," +
                            " A.EXT_ATTR_4, A.EXT_ATTR_5, A.EXT_ATTR_6, A.EXT_ATTR_7, A.EXT_ATTR_8  " +
                            "FROM ((((((EXT_GRN A " +
                            "  LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE) ) " +
                            "LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_CODE=C.UNIT_CODE ))  " +
                            "LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE=D.UNIT_CODE))  " +
                            "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_UNIT_CODE=E.UNIT_CODE))  " +
                            "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_CODE=F.UNIT_CODE))  " +
                            "LEFT OUTER JOIN SYS_UNIT G ON (A.FWDR_CODE=G.UNIT_CODE))  WHERE A.WAREH_CODE = :WAREH_CODE AND A.GRN_NUM = :DOC_NUM");
                    st.setString("WAREH_CODE", rcvWarehCode);
                    st.setString("DOC_NUM", taskDocNum);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                    // 读取明细数据
                    RecordSet dtlDs = new RecordSet();
                    st.prepare("SELECT B.PROD_ID, B.PROD_CLS_ID, B.PROD_CODE, C.PROD_NAME, " +
                            " B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.QTY, A.LINE_NUM, A.REMARKS  " +
                            "FROM ((EXT_GRN_DTL A  LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE = B.PROD_CODE))  " +
                            "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                            " WHERE A.WAREH_CODE = :WAREH_CODE AND A.GRN_NUM = :DOC_NUM");
                    st.setString("WAREH_CODE", rcvWarehCode);
                    st.setString("DOC_NUM", taskDocNum);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
                    optionData.put("MASTER", ds);
                    optionData.put("DTL", dtlDs);
                    boolean abolished = BoolStr.getBoolean(ds.getRecord(0).getField("ABOLISHED").getString());
                    // Receipt needs the task's source document number, since excuteGrnTask locates the
                    // document to receive by it.
                    if (taskSrcDocNum == null || taskSrcDocNum.trim().length() <= 0) {
                        throw new IllegalArgumentException("原始单据编号为空，DRP无法根据入库任务入库，接口不支持该业务(如果由外部系统发起的直接入库，会在处理发货时自动入库)");
                    }
                    if (!excuteGrnTask(taskSrcDocType, taskSrcDocUnitId, taskSrcDocNum, rcvWarehId, optionData, backfills, errMsg))
                        throw new Exception(errMsg.value);
                } else if (processId.equals("10002")) {
                    // 读取主表信息
                    RecordSet ds = new RecordSet();
                    st.prepare("  SELECT A.EXT_SYS_ID, A.SHOP_CODE,B.UNIT_ID AS SHOP_ID, B.UNIT_NAME AS SHOP_NAME,A.RLB_NUM,A.DOC_DATE, " +
                            " A.FSCL_DATE, C.UNIT_ID,A.UNIT_CODE, C.UNIT_NAME,  C.UNIT_ID AS FSCL_UNIT_ID, A.FSCL_UNIT_CODE,C.UNIT_NAME AS FSCL_UNIT_NAME," +
                            " A.SHOP_TYPE,A.COUNTER_ID,A.LOC_ADOPTED,  A.RLB_KIND,D.PRSNL_ID AS CUST_ID, A.CUST_CODE, D.FULL_NAME AS CUST_NAME, " +
                            " E.UNIT_ID AS CUST_OWNER_ID, A.CUST_OWNER_CODE, E.UNIT_NAME AS CUST_OWNER_NAME, " +
                            " A.CARD_NUM,A.CUST_VALD,A.TTL_QTY,A.TTL_VAL, " +
                            " A.TTL_PAY_VAL,A.PAY_TH_VAL,A.PNT_ENC,A.PNT_PS,A.EGC_VAL,A.STL_TH_VAL,A.APV_REQD, " +
                            " A.APVR_ID,A.OPR_ID,A.OP_TIME,A.EXTR_ID,A.EXEC_TIME,A.EFFECTIVE,A.PROGRESS," +
                            "  F.UNIT_ID AS SL_SHOP_ID, A.SL_SHOP_CODE, F.UNIT_NAME AS SL_SHOP_NAME, " +
                            " G.UNIT_ID AS DELIV_SHOP_ID, A.DELIV_SHOP_CODE, G.UNIT_NAME AS DELIV_SHOP_NAME, " +
                            " A.SL_RLB_NUM,A.BK_RLB_NUM, A.ABOLISHED, A.REVERSED,A.IS_REV,A.ORG_RLB_NUM,A.CUO_NUM, " +
                            " A.CMA_UNIT_CODE,A.CMA_NUM,A.AP_BAL,A.AP_TH_RATE,A.AP_TH_BAL, " +
                            " A.GDN_NUM,A.GRN_NUM,A.REMARKS,A.SYN_SN,A.RLB_ATTR_1,A.RLB_ATTR_2,A.SYN_FLAG, " +
                            " A.SYN_TIME,A.HAND_STATUS,A.HAND_TIME,A.HAND_MSG   " +
                            "FROM EXT_RLB A  LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE)  " +
                            "LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_CODE=C.UNIT_CODE)  " +
                            "LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_CODE=D.PRSNL_CODE)  " +
                            "LEFT OUTER JOIN SYS_UNIT E ON (A.CUST_OWNER_CODE=E.UNIT_CODE)  " +
                            "LEFT OUTER JOIN SYS_UNIT F ON (A.SL_SHOP_CODE=F.UNIT_CODE)  " +
                            "LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_SHOP_CODE=G.UNIT_CODE)  " +
                            "WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
                            " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                    // Retail rows are matched through the shop's unit id, which must equal the task's
                    // document unit id.
                    st.setBigDecimal("SHOP_ID", taskDocUnitId);
                    st.setString("DOC_NUM", taskDocNum);
                    st.setString("EXT_SYS_ID", "CP");
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                    // 读取明细数据
                    RecordSet dtlDs = new RecordSet();
                    st.prepare(" SELECT  A.LINE_NUM,A.ROW_NUM,C.PROD_ID,A.PROD_CODE,C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, " +
                            " A.UNIT_PRICE,A.DISC_RATE,A.FNL_PRICE,A.QTY,A.VAL,A.RT_MODE,A.ORG_UNIT_PRICE, " +
                            " A.ORG_DISC_RATE,A.ORG_FNL_PRICE,A.COUNTER_ID,A.LOC_ID, E.PRSNL_ID AS SELLER_ID, A.SELLER_CODE, E.FULL_NAME AS SELLER_NAME, " +
                            " A.MPR_RSN, A.BKS_MODE,A.TSU_UNIT_ID, " +
                            " A.TSU_ID, A.GROUP_ID, A.REMARKS, A.RLB_DTL_ATTR_1, A.RLB_DTL_ATTR_2, A.RVS_VAL  " +
                            "FROM ((((EXT_RLB_DTL A INNER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE))  " +
                            "LEFT OUTER JOIN PRODUCT C ON (A.PROD_CODE=C.PROD_CODE))  " +
                            "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID=D.PROD_CLS_ID))  " +
                            "LEFT OUTER JOIN SYS_PRSNL E ON (A.SELLER_CODE=E.PRSNL_CODE))  " +
                            "WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
                            " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                    st.setBigDecimal("SHOP_ID", taskDocUnitId);
                    st.setString("DOC_NUM", taskDocNum);
                    st.setString("EXT_SYS_ID", "CP");
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);

                    // 读取付款信息
                    RecordSet payDs = new RecordSet();
                    st.prepare(" SELECT  A.LINE_NUM, C.PAY_MODE_ID," +
                            " A.PAY_MODE_CODE, A.CURR_ID, A.CARD_NUM, " +
                            "A.ORG_PAY_VAL, A.EXCH_RATE,  A.PAY_VAL, A.TH_RATE," +
                            " A.REF_NUM, A.SWF_NUM, A.CARD_VALD  FROM EXT_RLB_PAY A   " +
                            "LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE) " +
                            " LEFT OUTER JOIN PAY_MODE C ON (A.PAY_MODE_CODE=C.PAY_MODE_CODE)" +
                            " WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
                            " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                    st.setBigDecimal("SHOP_ID", taskDocUnitId);
                    st.setString("DOC_NUM", taskDocNum);
                    st.setString("EXT_SYS_ID", "CP");
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), payDs);
                    optionData.put("MASTER", ds);
                    optionData.put("DTL", dtlDs);
                    optionData.put("PAY", payDs);
                    if (!generateRlb(optionData, backfills, errMsg))
                        throw new Exception(errMsg.value);
                    // 判断是否需要生成调拨单
                    String shopCode = ds.getRecord(0).getField("SHOP_CODE").getString();
                    String delivShopCode = ds.getRecord(0).getField("DELIV_SHOP_CODE").getString();
                    String abolished = ds.getRecord(0).getField("ABOLISHED").getString();
                    // A transfer is needed only for a non-abolished retail document whose delivering shop is
                    // given and differs from the selling shop.
                    if ((!BoolStr.getBoolean(abolished)
                            && delivShopCode != null && delivShopCode.trim().length() > 0)
                            && !shopCode.equals(delivShopCode)) {
                        // 发货店铺与实际零售店铺不相同，获取零售单号
                        HashMap<String, Object> resultMap = (HashMap<String, Object>) backfills.value;
                        String genRlbNum = (String) resultMap.get("REL_DOC_NUM");
                        String remarks = (String) resultMap.get("REMARKS");
                        String tfnNum = "无";
                        String gdnNum = "无";
                        // 查询零售单主表信息
                        ds = new RecordSet();
                        st.prepare("SELECT A.EXT_SYS_ID,A.RLB_NUM AS DOC_NUM,A.SL_RLB_NUM, " +
                                "A.DOC_DATE, A.FSCL_DATE,  A.SHOP_CODE AS RCV_WAREH_CODE, B.UNIT_ID AS RCV_WAREH_ID," +
                                " B.UNIT_NAME AS RCV_WAREH_NAME,  B2.UNIT_CODE AS RCV_UNIT_CODE," +
                                " B2.UNIT_ID AS RCV_UNIT_ID, B2.UNIT_NAME AS RCV_UNIT_NAME," +
                                "  A.DELIV_SHOP_CODE AS DELIV_WAREH_CODE ,D.UNIT_ID AS DELIV_WAREH_ID," +
                                " D.UNIT_NAME AS DELIV_WAREH_NAME,  D2.UNIT_CODE AS DELIV_UNIT_CODE ," +
                                "D2.UNIT_ID AS DELIV_UNIT_ID, D2.UNIT_NAME AS DELIV_UNIT_NAME,   ' ' AS UNIT_HIER_ID,  " +
                                "'T' AS AUTO_EXEC, ' ' AS BUSI_TYPE, A.TTL_QTY, A.TTL_VAL,   " +
                                "A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4, A.ATTR_5, A.ATTR_6, A.ATTR_7, A.ATTR_8,A.REMARKS  " +
                                "FROM ((((((EXT_RLB A   LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_CODE=B.UNIT_CODE))  " +
                                "LEFT OUTER JOIN WAREH  B1 ON (B.UNIT_ID=B1.WAREH_ID))  " +
                                "LEFT OUTER JOIN SYS_UNIT  B2 ON (B1.OWNER_ID=B2.UNIT_ID))  " +
                                "LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_SHOP_CODE=D.UNIT_CODE))  " +
                                "LEFT OUTER JOIN WAREH  D1 ON (D.UNIT_ID=D1.WAREH_ID))  " +
                                "LEFT OUTER JOIN SYS_UNIT  D2 ON (D1.OWNER_ID=D2.UNIT_ID)) WHERE B.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                        st.setBigDecimal("SHOP_ID", taskDocUnitId);
                        st.setString("DOC_NUM", taskDocNum);
                        st.setString("EXT_SYS_ID", "CP");
                        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                        // 读取零售单明细数据
                        dtlDs = new RecordSet();
                        st.prepare("SELECT A.PROD_CODE, B.PROD_ID, B.PROD_CLS_ID," +
                                " C.PROD_NAME, B.COLOR_ID, B.SPEC_ID,  A.QTY, A.VAL, A.FNL_PRICE,A.UNIT_PRICE, " +
                                "A.DISC_RATE, A.REMARKS   FROM (((EXT_RLB_DTL A INNER JOIN SYS_UNIT A1 ON (A.SHOP_CODE=A1.UNIT_CODE))  " +
                                "LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE=B.PROD_CODE))  " +
                                "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID=C.PROD_CLS_ID)) " +
                                "WHERE A1.UNIT_ID=:SHOP_ID AND A.RLB_NUM=:DOC_NUM" +
                                " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                        st.setBigDecimal("SHOP_ID", taskDocUnitId);
                        st.setString("DOC_NUM", taskDocNum);
                        st.setString("EXT_SYS_ID", "CP");
                        RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
                        // MASTER and DTL are replaced with the transfer-shaped data; the retail result remains
                        // in resultMap.
                        optionData.put("MASTER", ds);
                        optionData.put("DTL", dtlDs);
                        if (!generateTfn(optionData, backfills, errMsg))
                            throw new Exception(errMsg.value);
                        HashMap<String, Object> resultMap2 = (HashMap<String, Object>) backfills.value;
                        String remarks2 = (String) resultMap2.get("REMARKS");
                        // generateTfn reports the delivery notice as REL_DOC_NUM and the transfer as
                        // REL_SRC_DOC_NUM; the retail result takes the transfer as its related source.
                        gdnNum = (String) resultMap2.get("REL_DOC_NUM");
                        tfnNum = (String) resultMap2.get("REL_SRC_DOC_NUM");
                        resultMap.put("REL_SRC_DOC_NUM", tfnNum);
                        resultMap.put("REL_SRC_DOC_UNIT_ID",
                                resultMap2.get("REL_SRC_DOC_UNIT_ID"));
                        resultMap.put("REL_SRC_DOC_TYPE",
                                resultMap2.get("REL_SRC_DOC_TYPE"));
                        // Remarks join the retail and transfer texts, e.g. "A" and "B" give "AB"; a null on
                        // either side appears as the text "null".
                        resultMap.put("REMARKS", remarks + remarks2);
                        resultMap.put("REL_SRC_DOC_NUM", tfnNum);
                        // Registration below therefore records the retail document as the related document,
                        // linked to the transfer.
                        backfills.value = resultMap;
                    }
                } else if (processId.equals("10005")) {
                    // 查询主表信息
                    RecordSet ds = new RecordSet();
                    st.prepare("SELECT A.EXT_SYS_ID, B.UNIT_ID, A.UNIT_CODE, B.UNIT_NAME, " +
                            " A.BPB_NUM, A.DOC_DATE, A.FSCL_DATE,  B1.UNIT_ID AS FSCL_UNIT_ID, " +
                            "A.FSCL_UNIT_CODE, B1.UNIT_NAME AS FSCL_UNIT_NAME, A.UNIT_HIER_ID, " +
                            "A.BRAND_ID, A.PAJ_RSN,   C.PRSNL_ID AS OPR_ID, A.OPR_CODE,  C.FULL_NAME AS OPR_NAME, " +
                            "A.OP_TIME,   A.SYN_FLAG, A.SYN_TIME, A.HAND_STATUS, A.HAND_TIME, A.HAND_MSG, A.REMARKS  " +
                            "FROM EXT_BPB  A   LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE)  " +
                            "LEFT OUTER JOIN SYS_UNIT B1 ON (A.FSCL_UNIT_CODE=B1.UNIT_CODE)  " +
                            "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_CODE=C.PRSNL_CODE) WHERE B.UNIT_ID=:UNIT_ID AND A.BPB_NUM=:DOC_NUM AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                    st.setBigDecimal("UNIT_ID", taskDocUnitId);
                    st.setString("DOC_NUM", taskDocNum);
                    st.setString("EXT_SYS_ID", "CP");
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                    // 查询明细数据
                    RecordSet dtlDs = new RecordSet();
                    // $IIF$ is a placeholder that NamedStatement expands into the database's own conditional
                    // expression.
                    st.prepare(" SELECT A.UNIT_CODE, A.BPB_NUM,  C1.CUST_ID, A.CUST_CODE," +
                            " $IIF$(B1.UNIT_ID IS NULL, C1.OWNER_ID, B1.UNIT_ID)AS CUST_OWNER_ID,  " +
                            "A.CARD_NUM, A.LINE_NUM, A.PNT_VAL, A.REMARKS  " +
                            "FROM EXT_BPB_DTL  A   LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE)  " +
                            "LEFT OUTER JOIN SYS_PRSNL C ON (A.CUST_CODE=C.PRSNL_CODE)  " +
                            "LEFT OUTER JOIN CUST C1 ON (C.PRSNL_ID=C1.CUST_ID)  " +
                            "LEFT OUTER JOIN SYS_UNIT B1 ON (A.CUST_OWNER_CODE=B1.UNIT_CODE)  " +
                            "WHERE B.UNIT_ID=:UNIT_ID AND A.BPB_NUM=:DOC_NUM" +
                            " AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                    st.setBigDecimal("UNIT_ID", taskDocUnitId);
                    st.setString("DOC_NUM", taskDocNum);
                    st.setString("EXT_SYS_ID", "CP");
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
                    optionData.put("MASTER", ds);
                    optionData.put("DTL", dtlDs);
                    if (!generateBpb(optionData, backfills, errMsg))
                        throw new Exception(errMsg.value);
                }

                // 回填以及登记日志记录
                HashMap<String, Object> backOption = (HashMap<String, Object>) backfills.value;
                if (backOption != null) {
                    BigDecimal delivUnitId = (BigDecimal) backOption.get("DELIV_UNIT_ID");
                    // Warehouse ids from the task record are replaced by those the generated document
                    // reports, even when those are null.
                    delivWarehId = (BigDecimal) backOption.get("DELIV_WAREH_ID");
                    BigDecimal rcvUnitId = (BigDecimal) backOption.get("RCV_UNIT_ID");
                    rcvWarehId = (BigDecimal) backOption.get("RCV_WAREH_ID");
                    String relDocType = (String) backOption.get("REL_DOC_TYPE");
                    BigDecimal relDocUnitId = (BigDecimal) backOption.get("REL_DOC_UNIT_ID");
                    String relDocNum = (String) backOption.get("REL_DOC_NUM");
                    String relSrcDocType = (String) backOption.get("REL_SRC_DOC_TYPE");
                    BigDecimal relSrcDocUnitId = (BigDecimal) backOption.get("REL_SRC_DOC_UNIT_ID");
                    String relSrcDocNum = (String) backOption.get("REL_SRC_DOC_NUM");
                    BigDecimal ttlQty = (BigDecimal) backOption.get("TTL_QTY");
                    BigDecimal ttlVal = (BigDecimal) backOption.get("TTL_VAL");
                    String remarks = (String) backOption.get("REMARKS");
                    // The message reads like "T_GDN_123  text"; null parts appear as the text "null".
                    String msg = "T_" + relDocType + "_" + relDocNum + "  "
                            + remarks;
                    String handledStatus = ExtInterfaceResult.SUCC;
                    Date now = sysInformation.now();
                    HashMap<String, Object> regOptions = new HashMap<String, Object>();
                    regOptions.put("DELIV_UNIT_ID", delivUnitId);
                    regOptions.put("DELIV_WAREH_ID", delivWarehId);
                    regOptions.put("RCV_UNIT_ID", rcvUnitId);
                    regOptions.put("RCV_WAREH_ID", rcvWarehId);
                    regOptions.put("TTL_QTY", ttlQty);
                    regOptions.put("TTL_VAL", ttlVal);
                    regOptions.put("TASK_SRC_DOC_TYPE", taskSrcDocType);
                    regOptions.put("TASK_SRC_DOC_UNIT_ID", taskSrcDocUnitId);
                    regOptions.put("TASK_SRC_DOC_NUM", taskSrcDocNum);
                    regOptions.put("REL_DOC_TYPE", relDocType);
                    regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
                    regOptions.put("REL_DOC_NUM", relDocNum);
                    regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
                    regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
                    regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
                    // REMARKS is cut to its first 120 characters only when the message exceeds 250; lengths
                    // 121 to 250 are stored whole.
                    regOptions.put("REMARKS", msg != null && msg.length() > 250 ? msg.substring(0, 120) : msg);
                    // The task's current execution count is passed through unchanged to register.
                    regOptions.put("IMPL_TIMES", intertaceDs.getRecord(0).getField("IMPL_TIMES")
                            .getNumber());
                    regOptions.put("HANDLED_STATUS", handledStatus);
                    regOptions.put("HANDLED_TIME", new Timestamp(now.getTime()));
                    // HANDLED_LOG keeps up to 500 characters; a longer message is cut to exactly 500.
                    regOptions.put("HANDLED_LOG", msg != null && msg.length() > 500 ? msg.substring(0, 500) : msg);
                    // Registration records the outcome against the same taskKey; a failure here rolls back
                    // the generated documents as well.
                    if (!scalerInterfaceDocTaskHome.register(taskKey, regOptions, errMsg))
                        throw new Exception(errMsg.value);
                }
                // Reached only on success; when an exception is thrown earlier the statement is not closed
                // here.
                st.close();
            } catch (Exception e) {
                // Re-wrapping keeps only the message text; the original exception type and stack are
                // dropped before the outer catch formats it.
                throw new Exception(e.getMessage());
            } finally {
                // Restoration runs whether generation succeeded or failed, so the caller's OWNER_ID,
                // USER_ID and USER_CODE, captured before any change, always come back.
                WaiterFactory.getSession().getContext()
                        .registerTopic("OWNER_ID", ownerId);
                WaiterFactory.getSession().getContext()
                        .registerTopic("USER_ID", userId);
                WaiterFactory.getSession().getContext()
                        .registerTopic("USER_CODE", userCode);
                // Only a passkey granted by this call is revoked; a caller that already held one keeps it.
                if (!hasPasskey)
                    sysUserPa.revokePasskey();
            }
        } catch (Exception ex) {
            // Every failure, including the re-thrown inner one, ends here; errMsg receives the formatted
            // message, so callers must read errMsg rather than expect an exception.
            ExceptionFormat.format(ex, errMsg);
            // Rolling back undoes every document produced by the helper calls and the task registration
            // together, since they all share the TxUnit connection.
            TxUnit.setRollback();
            return false;
        }
        // Reached only when nothing was thrown; any failure returns false with errMsg filled and the
        // transaction marked for rollback instead of propagating.
        return true;
    }

    @Override
    public boolean send(Object key, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysPersonnelHome sysPersonnelHome = WaiterFactory.getWaiter(SysPersonnelHome.class);
            SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
            // This is captured before the passkey is granted below. The finally block then revokes
            // the passkey only when the caller did not already hold one, so a caller's own passkey
            // survives this call.
            boolean hasPasskey = sysUserPa.hasPasskey();
            String err = "";
            Object[] objects = (Object[]) key;
            String intfDict = (String) objects[0];
            String processId = (String) objects[1];
            String taskDocType = (String) objects[2];
            BigDecimal taskDocUnitId = (BigDecimal) objects[3];
            String taskDocNum = (String) objects[4];
            List<String> taskDocNums = new ArrayList();
            RecordSet intertaceDs = new RecordSet();
            // The caller's session topics are saved before they are overwritten. The finally block
            // writes them back whether the send succeeds or throws.
            BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            try {
                // From here until the finally block, the session acts as the interface user within
                // the task's document unit. The document reads below therefore run under that
                // identity, not the caller's.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", taskDocUnitId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
                WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
                // The passkey is granted after the topics are switched, so the reads below pass
                // the permission checks. It is taken away again in finally only if it was granted
                // here.
                sysUserPa.grantPasskey();
                // One statement on the current transaction's connection is reused for every
                // product class lookup in the retail bill branch. It is closed once, after the
                // loop over task rows.
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                // The task home is fetched through the factory, not reached through this instance.
                // That way get and register go through the same waiter path as any other caller.
                ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
                VariantHolder<Object> data = new VariantHolder();
                data.value = new RecordSet();
                // The pending task rows for the key are loaded here. A false return is turned into
                // an exception so the outer catch can format the message and roll back.
                if (!scalerInterfaceDocTaskHome.get(key, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                intertaceDs = (RecordSet) data.value;
                // When there are no task rows, nothing is sent and nothing is registered, and the
                // method still returns true.
                if (intertaceDs != null && intertaceDs.recordCount() > 0) {
                    // The option map is shared by all task rows. Each row overwrites "service" and
                    // "data", while listEntity is new per row. So with several rows, only the last
                    // row's payload and service reach handleBusiness, yet every row's doc num is
                    // registered afterwards.
                    HashMap<String, Object> option = new HashMap<String, Object>();

                    // Dates go out as "yyyy-MM-dd", for example 2024-03-05. Times go out as
                    // "yyyy-MM-dd HH:mm:ss", for example 2024-03-05 14:07:30. The formatters are
                    // local to this call, so SimpleDateFormat's lack of thread safety does not
                    // matter here.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < intertaceDs.recordCount(); i++) {
                        Record record = intertaceDs.getRecord(i);

                        BigDecimal docUnitId = record.getField("TASK_DOC_UNIT_ID").getNumber();
                        // This reassigns the method-level taskDocNum from the row. docKey below is
                        // built from the row's number, but it pairs that number with the unit id
                        // from the key, not the row's TASK_DOC_UNIT_ID.
                        taskDocNum = record.getField("TASK_DOC_NUM").getString();

                        String srcDocType = record.getField("TASK_SRC_DOC_TYPE").getString();
                        String srcDocNum = record.getField("TASK_SRC_DOC_NUM").getString();
                        BigDecimal srcDocUnitId = record.getField("TASK_SRC_DOC_UNIT_ID").getNumber();
                        String srcDocUnitCode = record.getField("TASK_SRC_DOC_UNIT_CODE").getString();
                        String docUnitCode = record.getField("TASK_DOC_UNIT_CODE").getString();

                        BigDecimal delivUnitId = record.getField("DELIV_UNIT_ID").getNumber();
                        String delivUnitCode = record.getField("DELIV_UNIT_CODE").getString();
                        String delivUnitName = record.getField("DELIV_UNIT_NAME").getString();
                        BigDecimal delivWarehId = record.getField("DELIV_WAREH_ID").getNumber();
                        String delivWarehCode = record.getField("DELIV_WAREH_CODE").getString();
                        String delivWarehName = record.getField("DELIV_WAREH_NAME").getString();
                        BigDecimal rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                        String rcvUnitCode = record.getField("RCV_UNIT_CODE").getString();
                        String rcvUnitName = record.getField("RCV_UNIT_NAME").getString();
                        BigDecimal rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                        String rcvWarehCode = record.getField("RCV_WAREH_CODE").getString();
                        String rcvWarehName = record.getField("RCV_WAREH_NAME").getString();
                        // Each row's doc num is remembered so the success path can locate and
                        // register that row again after the send.
                        taskDocNums.add(taskDocNum);
                        String service = "";
                        Object entity = null;
                        List<Object> listEntity = new ArrayList<>();
                        int index = -1;
                        // Several of these locals start empty and no branch sets them, so they
                        // reach the payload as empty strings. Examples are abolished,
                        // srcDocBusiType in the first branch, and relDocType/relDocNum.
                        String stbNum = taskDocNum;
                        SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
                        // This is the server's current time, which stands in for any missing
                        // fiscal date or execution time below.
                        Date now = sysInformation.now();
                        String docDate = "";
                        String delivMode = "";
                        String abolished = "";
                        String rcvMode = "";

                        String fsclDate = "";
                        String docBusiType = "";
                        String srcDocBusiType = "";
                        String relDocNum = "";
                        String relDocType = "";

                        String remarks = "";
                        String shopCode = "";

                        String ttlQty = "";
                        String ttlVal = "";
                        String ttlBox = "";
                        String brandId = "";
                        String oprNum = "";
                        String oprName = "";
                        String executeTime = "";


                        // The source business type is only looked up when both source type and
                        // number are non-blank. For the listed types the first branch then
                        // replaces it with the task document's own business type.
                        if (srcDocType != null && srcDocType.trim().length() > 0 && srcDocNum != null && srcDocNum.trim().length() > 0) {
                            docBusiType = DataHelper.getDocBusinessType(srcDocType, srcDocUnitId, srcDocNum);
                        }


                        RecordSet masterDs = new RecordSet();
                        RecordSet detailDs = new RecordSet();
                        RecordSet boxDs = new RecordSet();
                        // The document key is unit id then doc num, which is the layout each
                        // document home's get expects.
                        Object[] docKey = new Object[]{taskDocUnitId, taskDocNum};
                        Record masterRecord = null;


                        // Every type in this list is read generically through DocIntf's home
                        // mapping. Each such document is expected to return at least master,
                        // detail and box record sets in slots 0 to 2. Any other type falls through
                        // to the dedicated branches below.
                        if (taskDocType.equals("PUC") || taskDocType.equals("PUO") || taskDocType.equals("SRC") || taskDocType.equals("CPE") ||
                                taskDocType.equals("IBC") || taskDocType.equals("IBO") || taskDocType.equals("IRC") || taskDocType.equals("TFN") ||
                                taskDocType.equals("ALO") || taskDocType.equals("ARN") || taskDocType.equals("MAV") || taskDocType.equals("MRN") ||
                                taskDocType.equals("MFO") || taskDocType.equals("SRO") || taskDocType.equals("SLC") || taskDocType.equals("SLO") || taskDocType.equals("RGO")
                                || taskDocType.equals("PRC") || taskDocType.equals("CPR")
                                || taskDocType.equals("ARQ") || taskDocType.equals("MRO") || taskDocType.equals("MRQ") || taskDocType.equals("MGB")
                                || taskDocType.equals("SDO")
                                ) {
                            // Four empty record sets are preset because the document home fills
                            // the array it is given, not a new one.
                            data.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
                            // The home class is resolved by name at run time. A type listed above
                            // that DocIntf cannot map fails here with ClassNotFoundException,
                            // which becomes the call's error message.
                            EntityMonoReadable taskDoc = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(taskDocType)));
                            if (!taskDoc.get(docKey, data, errMsg)) {
                                throw new Exception(errMsg.value);
                            }
                            RecordSet taskRs = ((RecordSet[]) data.value)[0];
                            RecordSet taskDtlRs = ((RecordSet[]) data.value)[1];
                            RecordSet taskBxiRs = ((RecordSet[]) data.value)[2];
                            // The master record is assumed to exist. An empty master set fails
                            // here and aborts the whole send.
                            masterRecord = taskRs.getRecord(0);
                            docBusiType = DataHelper.getDocBusinessType(taskDocType, taskDocUnitId, taskDocNum);
                            docDate = sdf.format(masterRecord.getField("DOC_DATE").getDate());
                            // FSCL_DATE may be absent from the master's format or may hold null.
                            // Either way the current date is used, so the fiscal date in the
                            // payload is never blank for these types.
                            fsclDate = sdf.format(masterRecord.getField("FSCL_DATE") == null || masterRecord.getField("FSCL_DATE").getDate() == null ? now : masterRecord.getField("FSCL_DATE").getDate());
                            remarks = masterRecord.getField("REMARKS").getString();
                            ttlQty = masterRecord.getField("TTL_QTY").getNumber().toString();
                            ttlVal = masterRecord.getField("TTL_VAL").getNumber().toString();
                            // The brand comes from the first detail line's product class only, and
                            // is empty when there are no details. It is read here but not put into
                            // this payload.
                            brandId = taskDtlRs == null || taskDtlRs.recordCount() <= 0 ? "" : DataHelper.getBrandIdByProdCls(taskDtlRs.getRecord(0).getField("PROD_CLS_ID").getNumber());

                            oprNum = masterRecord.getField("CHKR_NUM").getString();
                            oprName = masterRecord.getField("CHKR_NAME").getString();
                            // The checker's time serves as the execution time. An unchecked
                            // document reports the current time instead.
                            executeTime = timeSdf.format(masterRecord.getField("CHK_TIME").getTimestamp() == null ? now : masterRecord.getField("CHK_TIME").getTimestamp());
                            // RTN_TYPE is read only for PRC, and it goes out as attr1. Every other
                            // type sends an empty attr1.
                            String rtnType = taskDocType.equals("PRC") ? masterRecord.getField("RTN_TYPE").getString() : "";

                            // These tables decide how each detail line's quantity is computed.
                            // Quantity is the sum of the qty fields minus the sum of the neg
                            // fields. dtlFieldMap renames price fields while copying, so the
                            // outgoing UNIT_PRICE, DISC_RATE and FNL_PRICE take their values from
                            // the DELIV_ columns.
                            HashMap<String, String> dtlFieldMap = new HashMap<>();
                            String[] qtyFieldNames = null;
                            String[] negQtyFieldNames = null;
                            String[] boxFieldNames = null;
                            String[] negBoxFieldNames = null;
                            // Process ids 20005, 20003 and 20004 also appear in the next
                            // condition. Because this branch is tested first, those ids always
                            // take the field choices here, and only 20013 reaches the second
                            // table. A type not listed under the taken branch leaves both qty
                            // arrays null, so every line computes to zero and is dropped.
                            if (processId.equals("20014") || processId.equals("20005") || processId.equals("20003") || processId.equals("20004")) {
                                if (taskDocType.equals("PUC")) {
                                    boolean vdrInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDR_INVD").getString());
                                    String prcSite = taskRs.getRecord(0).getField("PRC_SITE").getString();
                                    // Delivery-side prices replace the plain ones only when the
                                    // price site is "DL" and the flag is true. A null PRC_SITE
                                    // throws here.
                                    if (prcSite.equals("DL") && vdrInvd) {
                                        dtlFieldMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
                                        dtlFieldMap.put("DISC_RATE", "DELIV_DISC_RATE");
                                        dtlFieldMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
                                    }
                                    // The flag picks which quantity counts as issued. With true,
                                    // DELIV_QTY 10 minus RCV_QTY 4 sends 6. With false, QTY is
                                    // used instead.
                                    if (vdrInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("PUO")) {
                                    boolean vdrInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDR_INVD").getString());
                                    String prcSite = taskRs.getRecord(0).getField("PRC_SITE").getString();
                                    if (prcSite.equals("DL") && vdrInvd) {
                                        dtlFieldMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
                                        dtlFieldMap.put("DISC_RATE", "DELIV_DISC_RATE");
                                        dtlFieldMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
                                    }
                                    if (vdrInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("SRC")) {
                                    boolean vdeInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDE_INVD").getString());
                                    String prcSite = taskRs.getRecord(0).getField("PRC_SITE").getString();
                                    if (prcSite.equals("DL") && vdeInvd) {
                                        dtlFieldMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
                                        dtlFieldMap.put("DISC_RATE", "DELIV_DISC_RATE");
                                        dtlFieldMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
                                    }
                                    if (vdeInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("CPE")) {
                                    boolean vdrInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDR_INVD").getString());
                                    if (vdrInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("IBC")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("IBO")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("IRC")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("TFN")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("ALO")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("ARN")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("MAV")) {
                                    // This type has no box fields, so only quantities are netted.
                                    // The delivering unit's flag picks DELIV_QTY or QTY.
                                    boolean delivUnitInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("DELIV_UNIT_INVD").getString());
                                    if (delivUnitInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};

                                } else if (taskDocType.equals("MRN")) {
                                    boolean delivUnitInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("DELIV_UNIT_INVD").getString());
                                    if (delivUnitInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                } else if (taskDocType.equals("MFO")) {

                                    // Finished and reworked quantities are added before the
                                    // received quantity is taken off. For example, FIN_QTY 8 plus
                                    // RWK_QTY 2 minus RCV_QTY 3 gives 7.
                                    qtyFieldNames = new String[]{"FIN_QTY", "RWK_QTY"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                } else if (taskDocType.equals("SRO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                }
                            } else if (processId.equals("20013") || processId.equals("20005") || processId.equals("20003") || processId.equals("20004")) {
                                if (taskDocType.equals("SLC")) {
                                    // The DVA columns are used only when the source is RGO and
                                    // both the detail and box formats carry them. That case nets
                                    // nothing off, so the full DVA_QTY is sent. Otherwise QTY
                                    // minus DELIV_QTY is sent.
                                    if (taskRs.getRecord(0).getField("SRC_DOC_TYPE").getString().equals("RGO") && taskDtlRs.getFormat().getField("DVA_QTY") != null && taskBxiRs.getFormat().getField("DVA_BOX") != null) {
                                        qtyFieldNames = new String[]{"DVA_QTY"};
                                        boxFieldNames = new String[]{"DVA_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                        negQtyFieldNames = new String[]{"DELIV_QTY"};
                                        negBoxFieldNames = new String[]{"DELIV_BOX"};
                                    }
                                } else if (taskDocType.equals("SLO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("PRC")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("CPR")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("IBC")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("IBO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("IRC")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("TFN")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("ARQ")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("ALO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("MRO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("MRQ")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                } else if (taskDocType.equals("MGB")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                } else if (taskDocType.equals("SDO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                }
                            }


                            // Indexing by product class and product makes dtlIndex.list() yield
                            // the detail lines in that key order. The netted lines are appended in
                            // that order, not in the document's line order.
                            Index dtlIndex = new Index(new String[]{"PROD_CLS_ID", "PROD_ID"});
                            dtlIndex.build(taskDtlRs);
                            Record[] dtlRecords = dtlIndex.list();
                            // detailDs takes the detail format and only the netted lines.
                            detailDs = new RecordSet(taskDtlRs.getFormat());
                            for (int m = 0; m < dtlRecords.length; m++) {
                                Record rec = dtlRecords[m];
                                BigDecimal prodClsId = rec.getField("PROD_CLS_ID").getNumber();
                                // The sum is kept as a double, so fractional quantities survive
                                // the netting. They are truncated later by intValue when the item
                                // is built.
                                double qty = 0L;
                                if (qtyFieldNames != null) {
                                    for (String name : qtyFieldNames) {
                                        // Each named field must exist in the detail format and
                                        // hold a number. A missing field fails here for every type
                                        // that names it.
                                        qty += rec.getField(name).getDouble();
                                    }
                                }
                                if (negQtyFieldNames != null) {
                                    for (String name : negQtyFieldNames) {
                                        qty -= rec.getField(name).getDouble();
                                    }
                                }

                                // Lines that net to zero are left out, so fully settled lines
                                // never reach the external side.
                                if (qty != 0) {
                                    Record dtlRecord = detailDs.append();
                                    dtlRecord.copyFrom(rec, dtlFieldMap);
                                    // The netted amount overwrites QTY after copyFrom. Only QTY is
                                    // recomputed: VAL and the prices are copied unchanged and are
                                    // not scaled to the netted quantity.
                                    dtlRecord.getField("QTY").setNumber(BigDecimal.valueOf(qty));
                                    dtlRecord.post();
                                }
                            }
                            DocEntity docEntity = new DocEntity();
                            docEntity.setIntfDict(intfDict);
                            docEntity.setProcessId(processId);
                            docEntity.setAbolished(abolished);
                            docEntity.setDocType(taskDocType);
                            docEntity.setDocUnitCode(docUnitCode);
                            docEntity.setDocNum(taskDocNum);
                            docEntity.setDocDate(docDate);
                            docEntity.setFsclDate(fsclDate);
                            docEntity.setExecuteTime(executeTime);
                            docEntity.setOprNum(oprNum);
                            docEntity.setOprName(oprName);
                            docEntity.setDelivUnitCode(delivUnitCode);
                            docEntity.setDelivWarehCode(delivWarehCode);
                            docEntity.setRcvUnitCode(rcvUnitCode);
                            docEntity.setRcvWarehCode(rcvWarehCode);
                            docEntity.setDelivUnitName(delivUnitName);
                            docEntity.setDelivWarehName(delivWarehName);
                            docEntity.setRcvUnitName(rcvUnitName);
                            docEntity.setRcvWarehName(rcvWarehName);
                            docEntity.setDocBusiType(docBusiType);
                            docEntity.setSrcDocType(srcDocType);
                            docEntity.setSrcDocUnitCode(srcDocUnitCode);
                            docEntity.setSrcDocNum(srcDocNum);
                            docEntity.setSrcDocBusiType(srcDocBusiType);
                            docEntity.setRelDocType(relDocType);
                            docEntity.setRelDocNum(relDocNum);
                            docEntity.setTtlQty(ttlQty);
                            docEntity.setTtlVal(ttlVal);
                            docEntity.setRemarks(remarks);
                            // The attribute slots are always filled, with empty strings where
                            // nothing applies, so the payload carries every key.
                            docEntity.setAttr1(rtnType);
                            docEntity.setAttr2("");
                            docEntity.setAttr3("");
                            docEntity.setAttr4("");
                            docEntity.setAttr5("");
                            docEntity.setAttr6("");
                            List<DocDetailEntity> items = new ArrayList<>();
                            for (int j = 0; j < detailDs.recordCount(); j++) {
                                Record rec = detailDs.getRecord(j);
                                DocDetailEntity item = new DocDetailEntity();
                                item.setProdCode(rec.getField("PROD_CODE").getString());
                                // The quantity is truncated toward zero, so 2.7 goes out as "2".
                                // The other numbers are concatenated, so a null becomes the text
                                // "null".
                                item.setQty(rec.getField("QTY").getNumber().intValue() + "");
                                item.setVal(rec.getField("VAL").getNumber() + "");
                                item.setLineNum(rec.getField("LINE_NUM").getNumber() + "");
                                item.setUnitPrice(rec.getField("UNIT_PRICE").getNumber() + "");
                                item.setDiscRate(rec.getField("DISC_RATE").getNumber() + "");
                                item.setFnlPrice(rec.getField("FNL_PRICE").getNumber() + "");
                                item.setProdName(rec.getField("PROD_NAME").getString());
                                item.setProdClsCode(rec.getField("PROD_CLS_CODE").getString());
                                items.add(item);
                            }
                            docEntity.setItems(items);
                            listEntity.add(docEntity);
                            option.put("data", listEntity);
                            // A service is set here only for these three ids. For 20013 and 20014,
                            // "service" stays whatever an earlier row set or stays absent.
                            if (processId.equals("20005") || processId.equals("20003") || processId.equals("20004")) {
                                option.put("service", UrlCfgUtil.ServiceApi.cp_N002_api);
                            }

                        } else {
                            if (taskDocType.equals("GDN")) {
                                // 获取发货通知单信息
                                GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
                                // The delivery note home fills seven record sets. Slot 0 is the
                                // master, slot 1 the details and slot 3 the boxes. The other slots
                                // are requested but not used.
                                data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                                if (!goodsDeliveryNoteHome.get(docKey, data, errMsg)) {
                                    throw new Exception(errMsg.value);
                                }
                                masterDs = ((TransientRecordSet[]) data.value)[0];
                                detailDs = ((TransientRecordSet[]) data.value)[1];
                                boxDs = ((TransientRecordSet[]) data.value)[3];
                                masterRecord = masterDs.getRecord(0);
                                // For this type the unit, warehouse and receiver data come from
                                // the note itself and replace the values read from the task row.
                                docUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                delivUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                delivUnitName = masterRecord.getField("UNIT_NAME").getString();
                                delivWarehCode = masterRecord.getField("WAREH_NUM").getString();
                                delivWarehName = masterRecord.getField("WAREH_NAME").getString();
                                rcvUnitCode = masterRecord.getField("RCV_UNIT_CODE").getString();
                                rcvUnitName = masterRecord.getField("RCV_UNIT_NAME").getString();
                                rcvWarehCode = masterRecord.getField("RCV_WAREH_CODE").getString();
                                rcvWarehName = masterRecord.getField("RCV_WAREH_NAME").getString();

                                srcDocUnitCode = masterRecord.getField("SRC_DOC_UNIT_CODE").getString();
                                docDate = sdf.format(masterRecord.getField("DOC_DATE").getDate());
                                // Here the FSCL_DATE field must exist in the master. Only a null
                                // value falls back to the current date.
                                fsclDate = sdf.format(masterRecord.getField("FSCL_DATE").getDate() == null ? now : masterRecord.getField("FSCL_DATE").getDate());
                                delivMode = masterRecord.getField("DELIV_MODE").getString();
                                remarks = masterRecord.getField("REMARKS").getString();
                                ttlQty = masterRecord.getField("TTL_QTY").getNumber().toString();
                                ttlVal = masterRecord.getField("TTL_VAL").getNumber().toString();
                                ttlBox = masterRecord.getField("TTL_BOX").getNumber().toString();
                                brandId = detailDs == null || detailDs.recordCount() <= 0 ? "" : DataHelper.getBrandIdByProdCls(detailDs.getRecord(0).getField("PROD_CLS_ID").getNumber());

                                oprNum = masterRecord.getField("DLVR_NUM").getString();
                                oprName = masterRecord.getField("DLVR_NAME").getString();
                                executeTime = timeSdf.format(masterRecord.getField("DELIV_TIME").getTimestamp() == null ? now : masterRecord.getField("DELIV_TIME").getTimestamp());
                                // The source type and number come from the task row. Blank values
                                // reach DataHelper unchanged here, without the guard used higher
                                // up.
                                srcDocBusiType = DataHelper.getDocBusinessType(srcDocType, srcDocUnitId, srcDocNum);

                                // The external number of the source document replaces its own
                                // number in the payload whenever it is non-blank.
                                String extDocNum = getExtDocNum(srcDocType, srcDocUnitId, srcDocNum);
                                DocEntity docEntity = new DocEntity();
                                docEntity.setIntfDict(intfDict);
                                docEntity.setProcessId(processId);
                                docEntity.setAbolished(abolished);
                                docEntity.setDocType(taskDocType);
                                docEntity.setDocUnitCode(docUnitCode);
                                docEntity.setDocNum(taskDocNum);
                                docEntity.setDocDate(docDate);
                                docEntity.setFsclDate(fsclDate);
                                docEntity.setExecuteTime(executeTime);
                                docEntity.setOprNum(oprNum);
                                docEntity.setOprName(oprName);
                                docEntity.setDelivUnitCode(delivUnitCode);
                                docEntity.setDelivWarehCode(delivWarehCode);
                                docEntity.setRcvUnitCode(rcvUnitCode);
                                docEntity.setRcvWarehCode(rcvWarehCode);
                                docEntity.setDelivUnitName(delivUnitName);
                                docEntity.setDelivWarehName(delivWarehName);
                                docEntity.setRcvUnitName(rcvUnitName);
                                docEntity.setRcvWarehName(rcvWarehName);
                                docEntity.setDocBusiType(docBusiType);
                                docEntity.setSrcDocType(srcDocType);
                                docEntity.setSrcDocUnitCode(srcDocUnitCode);
                                docEntity.setSrcDocNum(extDocNum != null && extDocNum.trim().length() > 0 ? extDocNum : srcDocNum);
                                docEntity.setSrcDocBusiType(srcDocBusiType);
                                docEntity.setRelDocType(relDocType);
                                docEntity.setRelDocNum(relDocNum);
                                docEntity.setTtlQty(ttlQty);
                                docEntity.setTtlVal(ttlVal);
                                docEntity.setRemarks(remarks);
                                List<DocDetailEntity> items = new ArrayList<>();
                                for (int j = 0; j < detailDs.recordCount(); j++) {
                                    Record rec = detailDs.getRecord(j);
                                    DocDetailEntity item = new DocDetailEntity();
                                    item.setProdCode(rec.getField("PROD_CODE").getString());
                                    item.setQty(rec.getField("QTY").getNumber().intValue() + "");
                                    item.setVal(rec.getField("VAL").getNumber() + "");
                                    item.setLineNum(rec.getField("LINE_NUM").getNumber() + "");
                                    item.setUnitPrice(rec.getField("UNIT_PRICE").getNumber() + "");
                                    item.setDiscRate(rec.getField("DISC_RATE").getNumber() + "");
                                    item.setFnlPrice(rec.getField("FNL_PRICE").getNumber() + "");
                                    item.setProdName(rec.getField("PROD_NAME").getString());
                                    item.setProdClsCode(rec.getField("PROD_CLS_CODE").getString());
                                    items.add(item);
                                }
                                docEntity.setItems(items);
                                listEntity.add(docEntity);
                                // Process 20012 routes delivery notes to the N007 service. Every
                                // other process uses N003.
                                if (processId.equals("20012")) {
                                    option.put("service", UrlCfgUtil.ServiceApi.cp_N007_api);
                                } else {
                                    option.put("service", UrlCfgUtil.ServiceApi.cp_N003_api);
                                }
                                option.put("data", listEntity);
                            } else if (taskDocType.equals("GRN")) {
                                //获取入库通知单信息
                                GoodsReceiptNoteHome goodsReceiptNoteHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
                                // The receipt note is read through the same seven-slot layout as
                                // the delivery note.
                                data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                                if (!goodsReceiptNoteHome.get(docKey, data, errMsg)) {
                                    throw new Exception(errMsg.value);
                                }
                                masterDs = ((TransientRecordSet[]) data.value)[0];
                                detailDs = ((TransientRecordSet[]) data.value)[1];
                                boxDs = ((TransientRecordSet[]) data.value)[3];
                                masterRecord = masterDs.getRecord(0);
                                docUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                delivUnitCode = masterRecord.getField("DELIV_UNIT_CODE").getString();
                                delivWarehCode = masterRecord.getField("DELIV_WAREH_CODE").getString();
                                // On a receipt the document's own unit and warehouse are the
                                // receiving side. Receiving and delivering names are not set in
                                // this branch, so they keep the task row's values.
                                rcvUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                rcvWarehCode = masterRecord.getField("WAREH_NUM").getString();
                                srcDocUnitCode = masterRecord.getField("SRC_DOC_UNIT_CODE").getString();
                                docDate = sdf.format(masterRecord.getField("DOC_DATE").getDate());
                                fsclDate = sdf.format(masterRecord.getField("FSCL_DATE").getDate() == null ? now : masterRecord.getField("FSCL_DATE").getDate());
                                rcvMode = masterRecord.getField("RCV_MODE").getString();
                                remarks = masterRecord.getField("REMARKS").getString();
                                ttlQty = masterRecord.getField("TTL_QTY").getNumber().toString();
                                ttlVal = masterRecord.getField("TTL_VAL").getNumber().toString();
                                ttlBox = masterRecord.getField("TTL_BOX").getNumber().toString();
                                brandId = detailDs == null || detailDs.recordCount() <= 0 ? "" : DataHelper.getBrandIdByProdCls(detailDs.getRecord(0).getField("PROD_CLS_ID").getNumber());

                                oprNum = masterRecord.getField("RCVR_NUM").getString();
                                oprName = masterRecord.getField("RCVR_NAME").getString();
                                executeTime = timeSdf.format(masterRecord.getField("RCV_TIME").getTimestamp() == null ? now : masterRecord.getField("RCV_TIME").getTimestamp());
                                srcDocBusiType = DataHelper.getDocBusinessType(srcDocType, srcDocUnitId, srcDocNum);

                                String extDocNum = "";
                                // For a PUC source, the external number is taken from its peer
                                // document under type "SLC". getPeerKey must return unit id and
                                // doc num in that order.
                                if (srcDocType.equals("PUC")) {
                                    PurchaseContractHome purchaseContractHome = WaiterFactory.getWaiter(PurchaseContractHome.class);
                                    Object slcKey = purchaseContractHome.getPeerKey(new Object[]{srcDocUnitId, srcDocNum});
                                    BigDecimal slcUnitId = (BigDecimal) ((Object[]) slcKey)[0];
                                    String slcNum = (String) ((Object[]) slcKey)[1];
                                    extDocNum = getExtDocNum("SLC", slcUnitId, slcNum);
                                } else {
                                    extDocNum = getExtDocNum(srcDocType, srcDocUnitId, srcDocNum);
                                }
                                DocEntity docEntity = new DocEntity();
                                docEntity.setIntfDict(intfDict);
                                docEntity.setProcessId(processId);
                                docEntity.setAbolished(abolished);
                                docEntity.setDocType(taskDocType);
                                docEntity.setDocUnitCode(docUnitCode);
                                docEntity.setDocNum(taskDocNum);
                                docEntity.setDocDate(docDate);
                                docEntity.setFsclDate(fsclDate);
                                docEntity.setExecuteTime(executeTime);
                                docEntity.setOprNum(oprNum);
                                docEntity.setOprName(oprName);
                                docEntity.setDelivUnitCode(delivUnitCode);
                                docEntity.setDelivWarehCode(delivWarehCode);
                                docEntity.setRcvUnitCode(rcvUnitCode);
                                docEntity.setRcvWarehCode(rcvWarehCode);
                                docEntity.setDelivUnitName(delivUnitName);
                                docEntity.setDelivWarehName(delivWarehName);
                                docEntity.setRcvUnitName(rcvUnitName);
                                docEntity.setRcvWarehName(rcvWarehName);
                                docEntity.setDocBusiType(docBusiType);
                                docEntity.setSrcDocType(srcDocType);
                                docEntity.setSrcDocUnitCode(srcDocUnitCode);
                                docEntity.setSrcDocNum(extDocNum != null && extDocNum.trim().length() > 0 ? extDocNum : srcDocNum);
                                docEntity.setSrcDocBusiType(srcDocBusiType);
                                docEntity.setRelDocType(relDocType);
                                docEntity.setRelDocNum(relDocNum);
                                docEntity.setTtlQty(ttlQty);
                                docEntity.setTtlVal(ttlVal);
                                docEntity.setRemarks(remarks);
                                List<DocDetailEntity> items = new ArrayList<>();
                                for (int j = 0; j < detailDs.recordCount(); j++) {
                                    Record rec = detailDs.getRecord(j);
                                    DocDetailEntity item = new DocDetailEntity();
                                    item.setProdCode(rec.getField("PROD_CODE").getString());
                                    item.setQty(rec.getField("QTY").getNumber().intValue() + "");
                                    item.setVal(rec.getField("VAL").getNumber() + "");
                                    item.setLineNum(rec.getField("LINE_NUM").getNumber() + "");
                                    item.setUnitPrice(rec.getField("UNIT_PRICE").getNumber() + "");
                                    item.setDiscRate(rec.getField("DISC_RATE").getNumber() + "");
                                    item.setFnlPrice(rec.getField("FNL_PRICE").getNumber() + "");
                                    item.setProdName(rec.getField("PROD_NAME").getString());
                                    item.setProdClsCode(rec.getField("PROD_CLS_CODE").getString());
                                    items.add(item);
                                }
                                docEntity.setItems(items);
                                listEntity.add(docEntity);
                                // Only process 20002 sets a service for receipts. Others keep the
                                // previous row's service or none.
                                if (processId.equals("20002")) {
                                    option.put("service", UrlCfgUtil.ServiceApi.cp_N003_api);
                                }
                                option.put("data", listEntity);
                            } else if (taskDocType.equals("RLB")) {
                                // The retail bill home fills seven sets. This method reads slot 0
                                // (master), 1 (lines), 2 (payments), 4 and 6 (promotions).
                                data.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet()};
                                RetailBillHome retailBillHome = WaiterFactory.getWaiter(RetailBillHome.class);
                                if (!retailBillHome.get(new Object[]{taskDocUnitId, taskDocNum}, data, errMsg))
                                    throw new Exception(errMsg.value);
                                RecordSet ds = ((RecordSet[]) data.value)[0];
                                RecordSet dtlDs = ((RecordSet[]) data.value)[1];
                                RecordSet payDs = ((RecordSet[]) data.value)[2];
                                RecordSet slrDs = ((RecordSet[]) data.value)[4];
                                RecordSet tppDs = ((RecordSet[]) data.value)[6];
                                Record rc = ds.getRecord(0);
                                String shopNum = rc.getField("SHOP_NUM").getString();
                                String custCode = rc.getField("CUST_CODE").getString();
                                String rlbNum = rc.getField("RLB_NUM").getString();

                                String slRlbNum = rc.getField("SL_RLB_NUM").getString();
                                String orgRlbNum = rc.getField("ORG_RLB_NUM").getString();
                                String bkRlbNum = rc.getField("BK_RLB_NUM").getString();
                                BigDecimal ttlVal1 = rc.getField("TTL_VAL").getNumber();
                                BigDecimal ttlQty1 = rc.getField("TTL_QTY").getNumber();

                                String rlbAttr1 = rc.getField("RLB_ATTR_1").getString();
                                // A negative total quantity marks the bill as a return. That flips
                                // operationType to 2 and cashFlag to "-".
                                boolean isReturn = ttlQty1 != null && ttlQty1.doubleValue() < 0 ? true : false;
                                boolean isBook = "B".equals(rc.getField("RLB_KIND").getString()) ? true : false;

                                // The operator is the seller on the first line. With no lines it
                                // falls back to oprNum, which is still empty on this path.
                                String sellerNum = dtlDs != null && dtlDs.recordCount() > 0 ? dtlDs.getRecord(0).getField("SELLER_NUM").getString() : oprNum;
                                // The order type defaults to 1 with status 6. RLB_ATTR_1 "QQD"
                                // gives type 3 and status 2. RLB_KIND "B" gives type 2 with status
                                // 6.
                                int type = 1;
                                int status = 6;
                                if ("QQD".equals(rlbAttr1)) {
                                    type = 3;
                                    status = 2;
                                } else if (isBook) {
                                    type = 2;
                                } else {
                                    type = 1;
                                }
                                // The original order number prefers SL_RLB_NUM, then BK_RLB_NUM,
                                // and only then ORG_RLB_NUM.
                                if (slRlbNum != null && slRlbNum.trim().length() > 0) {
                                    orgRlbNum = slRlbNum;
                                } else if (bkRlbNum != null && bkRlbNum.trim().length() > 0) {
                                    orgRlbNum = bkRlbNum;
                                }
                                HashMap<String, Object> orderMap = new HashMap<>();
                                orderMap.put("shopCode", shopNum);
                                orderMap.put("orderNo", rlbNum);
                                orderMap.put("orderTime", sdf.format(rc.getField("DOC_DATE").getDate()));
                                // FSCL_DATE is formatted without a null fallback, unlike the other
                                // branches, so a bill without a fiscal date fails here.
                                orderMap.put("accountTime", sdf.format(rc.getField("FSCL_DATE").getDate()));
                                orderMap.put("orgCode", rc.getField("UNIT_CODE").getString());
                                orderMap.put("memberNo", custCode);
                                orderMap.put("cardNo", rc.getField("CARD_NUM").getString());
                                orderMap.put("totalNum", rc.getField("TTL_QTY").getNumber());
                                orderMap.put("totalAmount", ttlVal1);
                                orderMap.put("payAmount", rc.getField("TTL_PAY_VAL").getNumber());
                                orderMap.put("opertorId", sellerNum);
                                orderMap.put("opertorTime", timeSdf.format(rc.getField("EXEC_TIME").getTimestamp()));
                                orderMap.put("reversed", rc.getField("REVERSED").getString());
                                orderMap.put("isRev", rc.getField("IS_REV").getString());

                                orderMap.put("origOrderNo", orgRlbNum);

                                // Missing point values are sent as 0 rather than null.
                                orderMap.put("integral", rc.getField("PNT_ENC").getNumber() != null ? rc.getField("PNT_ENC").getNumber().intValue() : 0);
                                orderMap.put("giveIntegral", rc.getField("PNT_PS").getNumber() != null ? rc.getField("PNT_PS").getNumber().intValue() : 0);

                                orderMap.put("operationType", isReturn ? 2 : 1);
                                orderMap.put("type", type);
                                orderMap.put("status", status);
                                orderMap.put("cashFlag", isReturn ? "-" : "+");
                                orderMap.put("isGroupBuy", "TG".equals(rlbAttr1) ? 1 : 0);

                                orderMap.put("shipper", "");
                                orderMap.put("receivingParty", "");
                                orderMap.put("ifOnLine", 0);
                                orderMap.put("isWriteAddress", 0);
                                orderMap.put("channel", 1003);
                                orderMap.put("remark", rc.getField("REMARKS").getString());
                                orderMap.put("updateDate", null);
                                orderMap.put("def1", "");
                                orderMap.put("def2", "");
                                orderMap.put("def3", "");

                                VariantHolder<Object> list = new VariantHolder<>();
                                // This initial value is replaced before use, because each list
                                // call below receives a fresh RecordSet.
                                list.value = new RecordSet[]{new RecordSet(), new RecordSet()};
                                SysCodeHome sysCode = WaiterFactory.getWaiter(SysCodeHome.class);

                                //颜色
                                list.value = new RecordSet();
                                ColorHome color = WaiterFactory.getWaiter(ColorHome.class);
                                // The full colour and size lists are loaded once per bill, so each
                                // line can be resolved by id without further calls.
                                if (!color.list(null, list, errMsg))
                                    throw new Exception(errMsg.value);
                                RecordSet colorDs = (RecordSet) list.value;
                                //尺寸
                                list.value = new RecordSet();
                                SpecHome spec = WaiterFactory.getWaiter(SpecHome.class);
                                if (!spec.list(null, list, errMsg))
                                    throw new Exception(errMsg.value);
                                RecordSet specDs = (RecordSet) list.value;

                                BigDecimal ttlLstVal = BigDecimal.ZERO;
                                List<HashMap<String, Object>> detailList = new ArrayList<>();
                                if (dtlDs != null && dtlDs.recordCount() > 0) {
                                    for (int j = 0; j < dtlDs.recordCount(); j++) {
                                        Record rec = dtlDs.getRecord(j);
                                        BigDecimal colorId = rec.getField("COLOR_ID").getNumber();
                                        BigDecimal specId = rec.getField("SPEC_ID").getNumber();
                                        String rlbDtlAttr1 = rec.getField("RLB_DTL_ATTR_1").getString();

                                        RecordSet rs = new RecordSet();
                                        // A line's product class supplies the colour and size
                                        // whenever the line's own id is null or not positive.
                                        // rs.getRecord(0) assumes the class row exists.
                                        st.prepare("SELECT A.COLOR_ID,A.SPEC_ID " + " FROM PROD_CLS A WHERE A.PROD_CLS_ID = :PROD_CLS_ID");
                                        st.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
                                        RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);

                                        if (colorId == null || colorId.compareTo(BigDecimal.ZERO) <= 0) {
                                            colorId = rs.getRecord(0).getField("COLOR_ID").getNumber();
                                        }
                                        if (specId == null || specId.compareTo(BigDecimal.ZERO) <= 0) {
                                            specId = rs.getRecord(0).getField("SPEC_ID").getNumber();
                                        }

                                        // An id missing from the list yields an empty description,
                                        // not a failure.
                                        String colorDesc = (index = colorDs.locate(0, new String[]{"COLOR_ID"}, new Object[]{colorId}, 0)) >= 0 ? colorDs.getRecord(index).getField("COLOR_NAME").getString() : "";
                                        String specDesc = (index = specDs.locate(0, new String[]{"SPEC_ID"}, new Object[]{specId}, 0)) >= 0 ? specDs.getRecord(index).getField("SPEC_NAME").getString() : "";
                                        String prodCode = rec.getField("PROD_CODE").getString();
                                        String prodName = rec.getField("PROD_NAME").getString();
                                        String prodClsCode = rec.getField("PROD_CLS_CODE").getString();
                                        BigDecimal qty = rec.getField("QTY").getNumber();
                                        BigDecimal lstPrice = rec.getField("LST_PRICE").getNumber();
                                        BigDecimal fnlPrice = rec.getField("FNL_PRICE").getNumber();
                                        BigDecimal discRate = rec.getField("DISC_RATE").getNumber();
                                        BigDecimal orgUnitPrice = rec.getField("ORG_UNIT_PRICE").getNumber();
                                        BigDecimal orgFnlPrice = rec.getField("ORG_FNL_PRICE").getNumber();
                                        BigDecimal orgDiscRate = rec.getField("ORG_DISC_RATE").getNumber();
                                        BigDecimal val = rec.getField("VAL").getNumber();
                                        // The list value per line is LST_PRICE times QTY. For
                                        // example, 99.00 times 2 gives 198.00. A null price or
                                        // quantity throws here. The running total is not sent.
                                        ttlLstVal = ttlLstVal.add(lstPrice.multiply(qty));

                                        HashMap<String, Object> item = new HashMap<>();
                                        item.put("skuCode", prodCode);
                                        item.put("lineNum", rec.getField("LINE_NUM").getNumber().intValue());
                                        item.put("num", rec.getField("QTY").getNumber().intValue());
                                        item.put("discountPrice", fnlPrice);
                                        item.put("discountRate", discRate);
                                        item.put("totalDiscountAmount", val);
                                        item.put("totalAmount", lstPrice.multiply(qty));
                                        item.put("priceType", rec.getField("MPR_RSN").getString());
                                        item.put("origPrice", orgUnitPrice);
                                        item.put("origDiscountRate", orgDiscRate);
                                        item.put("origDiscountPrice", orgFnlPrice);
                                        item.put("remarks", rec.getField("REMARKS").getString());

                                        item.put("usageFlag", "A");
                                        item.put("deliveryCard", "");
                                        // A line is flagged for routing only when its attribute is
                                        // exactly "Y".
                                        item.put("needRoute", "Y".equals(rlbDtlAttr1) ? 1 : 0);
                                        item.put("def1", "");
                                        item.put("def2", "");
                                        item.put("def3", "");
                                        detailList.add(item);
                                    }
                                    // The item key is added only when the bill has lines, so an
                                    // empty bill sends no outerSkuItemReqDtos key at all.
                                    orderMap.put("outerSkuItemReqDtos", detailList);
                                }

                                //小票支付记录

                                List<HashMap<String, Object>> payDetails = new ArrayList<>();
                                if (payDs != null && payDs.recordCount() > 0) {

                                    VariantHolder<Object> paymentData = new VariantHolder<>();
                                    paymentData.value = new RecordSet();
                                    PaymentModeHome paymentMode = WaiterFactory.getWaiter(PaymentModeHome.class);
                                    // Payment modes are listed only when the bill has payments.
                                    // Each payment's mode id is then mapped to its code.
                                    if (!paymentMode.list(null, paymentData, errMsg)) {
                                        throw new Exception(errMsg.value);
                                    }
                                    RecordSet paymentRs = (RecordSet) paymentData.value;

                                    for (int j = 0; j < payDs.recordCount(); j++) {
                                        Record rec = payDs.getRecord(j);
                                        BigDecimal payModeId = rec.getField("PAY_MODE_ID").getNumber();

                                        // locate returns a negative index when the mode id is not
                                        // in the list. That value is passed straight to getRecord.
                                        index = paymentRs.locate(0, new String[]{"PAY_MODE_ID"}, new Object[]{payModeId}, 0);
                                        String payModeCode = paymentRs.getRecord(index).getField("PAY_MODE_CODE").getString();

                                        String refNum = rec.getField("REF_NUM").getString();
                                        String cardNun = rec.getField("CARD_NUM").getString();

                                        String couponInfo = "";
                                        // REF_NUM holds ";"-separated entries, and only the part
                                        // before each "=" is kept. For example, "A1=5;B2=3"
                                        // becomes "A1,B2". Without a REF_NUM the card number is
                                        // sent instead.
                                        if (refNum != null && refNum.trim().length() > 0) {
                                            String[] coupons = refNum.split(";");
                                            for (int k = 0; k < coupons.length; k++) {
                                                String couponNum = coupons[k].split("=")[0];
                                                if (k != 0) {
                                                    couponInfo = couponInfo + ",";
                                                }
                                                couponInfo = couponInfo + couponNum;
                                            }
                                        } else {
                                            couponInfo = cardNun;
                                        }
                                        HashMap<String, Object> item = new HashMap<>();
                                        item.put("lineNum", rec.getField("LINE_NUM").getNumber().intValue());
                                        item.put("payMethod", payModeCode);
                                        item.put("cardNo", couponInfo);
                                        item.put("payAmount", rec.getField("PAY_VAL").getNumber());
                                        // Every payment gets the bill's execution time, not a time
                                        // of its own.
                                        item.put("payTime", timeSdf.format(rc.getField("EXEC_TIME").getTimestamp()));
                                        payDetails.add(item);
                                    }
                                    orderMap.put("outerPayReqDtos", payDetails);
                                }

                                // Sellers are always attached, even as an empty list. Promotions
                                // and payments are attached only when present.
                                List<HashMap<String, Object>> sellerDetails = getRlbSellers(new Object[]{taskDocUnitId, taskDocNum});
                                orderMap.put("outerSalePersonReqDtos", sellerDetails);

                                List<HashMap<String, Object>> tppDetails = new ArrayList<>();
                                if (tppDs != null && tppDs.recordCount() > 0) {
                                    for (int j = 0; j < tppDs.recordCount(); j++) {
                                        Record rec = tppDs.getRecord(j);
                                        BigDecimal tppUnitId = rec.getField("TPP_UNIT_ID").getNumber();
                                        String tppUnitCode = sysUnitHome.getCode(tppUnitId);

                                        HashMap<String, Object> item = new HashMap<>();
                                        item.put("lineNum", rec.getField("LINE_NUM").getNumber().intValue());
                                        item.put("orgCode", tppUnitCode);
                                        // The tactic name joins number and name with "|". For
                                        // example, TPP_NUM "P01" and TPP_NAME "Spring" give
                                        // "P01|Spring".
                                        item.put("tacticName", rec.getField("TPP_NUM").getString() + "|" + rec.getField("TPP_NAME").getString());
                                        tppDetails.add(item);
                                    }
                                    orderMap.put("outerPromotionReqDtos", tppDetails);
                                }

                                listEntity.add(orderMap);
                                option.put("service", UrlCfgUtil.ServiceApi.cp_T003_api);
                                option.put("data", listEntity);
                            } else if (taskDocType.equals("SSP")) {
                                // The sales plan home fills two sets: the master in slot 0 and the
                                // per-seller lines in slot 1.
                                data.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
                                SellerSalesPlanHome sellerSalesPlanHome = WaiterFactory.getWaiter(SellerSalesPlanHome.class);
                                if (!sellerSalesPlanHome.get(new Object[]{taskDocUnitId, taskDocNum}, data, errMsg))
                                    throw new Exception(errMsg.value);
                                RecordSet ds = ((RecordSet[]) data.value)[0];
                                RecordSet dtlDs = ((RecordSet[]) data.value)[1];
                                Record rc = ds.getRecord(0);
                                String unitCode = rc.getField("UNIT_CODE").getString();
                                String shopNum = rc.getField("SHOP_NUM").getString();
                                String shopName = rc.getField("SHOP_NAME").getString();
                                String sspNum = rc.getField("SSP_NUM").getString();
                                String sspName = rc.getField("SSP_NAME").getString();
                                BigDecimal ttlVal1 = rc.getField("TTL_VAL").getNumber();
                                BigDecimal ttlQty1 = rc.getField("TTL_QTY").getNumber();
                                java.util.Date fromDate = rc.getField("FROM_DATE").getDate();
                                // The plan's period comes from FROM_DATE. Calendar months start at
                                // 0, hence the +1, so March gives 3. A null FROM_DATE throws in
                                // setTime.
                                Calendar fromCalendar = Calendar.getInstance();
                                fromCalendar.setTime(fromDate);
                                String year = fromCalendar.get(Calendar.YEAR) + "";
                                int month = fromCalendar.get(Calendar.MONTH) + 1;


                                HashMap<String, Object> orderMap = new HashMap<>();
                                orderMap.put("customerCode", shopNum);
                                orderMap.put("accountYear", year);
                                orderMap.put("month", month);

                                orderMap.put("standardMoney", ttlVal1);
                                // The same total is sent under both standardMoney keys.
                                orderMap.put("standardMoneyF", ttlVal1);
                                orderMap.put("createDate", timeSdf.format(rc.getField("OP_TIME").getTimestamp()));
                                orderMap.put("updateDate", timeSdf.format(rc.getField("CHK_TIME").getTimestamp()));
                                orderMap.put("createPerson", rc.getField("OPR_NUM").getString() + "|" + rc.getField("OPR_NAME").getString());
                                orderMap.put("updatePerson", rc.getField("CHKR_NUM").getString() + "|" + rc.getField("CHKR_NAME").getString());

                                BigDecimal ttlLstVal = BigDecimal.ZERO;
                                List<HashMap<String, Object>> detailList = new ArrayList<>();
                                if (dtlDs != null && dtlDs.recordCount() > 0) {
                                    for (int j = 0; j < dtlDs.recordCount(); j++) {
                                        Record rec = dtlDs.getRecord(j);
                                        String sellerNum = rec.getField("SELLER_NUM").getString();
                                        String sellerName = rec.getField("SELLER_NAME").getString();

                                        BigDecimal qty = rec.getField("QTY").getNumber();
                                        BigDecimal val = rec.getField("VAL").getNumber();

                                        HashMap<String, Object> item = new HashMap<>();
                                        // These writes go to orderMap, not the item, and repeat
                                        // values already set. Each item therefore carries only its
                                        // seller fields and value.
                                        orderMap.put("customerCode", shopNum);
                                        orderMap.put("accountYear", year);
                                        orderMap.put("month", month);

                                        item.put("project", sellerNum);
                                        item.put("employeeCode", sellerNum);
                                        item.put("employee", sellerName);
                                        item.put("standardMoney", val);
                                        item.put("extend1", "");
                                        item.put("extend2", "");
                                        item.put("extend3", "");
                                        item.put("extend4", "");
                                        item.put("extend5", "");
                                        detailList.add(item);
                                    }
                                    orderMap.put("detailList", detailList);
                                }

                                listEntity.add(orderMap);
                                option.put("service", UrlCfgUtil.ServiceApi.cp_T004_api);
                                option.put("data", listEntity);
                            }
                        }
                    }
                    // The statement is closed only on the normal path. An exception earlier skips
                    // this line.
                    st.close();
                    Object result = null;
                    // err is never set in this method, so handleBusiness is always called with the
                    // shared option map.
                    if (err == null || err.length() == 0) {
                        result = handleBusiness(option);
                    } else {
                        result = new String[]{"E", err};
                    }
                    // The result must be an Object array of return type then message. "S" and "W"
                    // both count as success.
                    String returnType = (String) ((Object[]) result)[0];
                    String returnMsg = (String) ((Object[]) result)[1];
                    String sendLog = returnMsg;
                    String handledStatus ="";
                    if ("S".equals(returnType)||"W".equals(returnType)) {
                        // The handled log is prefixed with "T_" and the process id. For example,
                        // process 20005 with message "ok" gives "T_20005:ok".
                        sendLog = new StringBuffer("T_").append(processId).append(":").append(sendLog).toString();//日志内容
                        handledStatus = ExtInterfaceResult.SUCC;

                        SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
                        Date now = sysInformation.now();
                        for (int i = 0; i < taskDocNums.size(); i++) {
                            taskDocNum = taskDocNums.get(i);
                            // Each sent row is located by the full task key. This uses the unit id
                            // from the key, not the row's own unit id, as one of the match values.
                            int index = intertaceDs.locate(0, new String[]{"TASK_DOC_TYPE", "TASK_DOC_UNIT_ID", "TASK_DOC_NUM", "INTF_DICT", "PROCESS_ID"}, new Object[]{taskDocType, taskDocUnitId, taskDocNum, intfDict, processId}, 0);
                            Record record = intertaceDs.getRecord(index);
                            HashMap<String, Object> regOptions = new HashMap<>();
                            regOptions.put("TASK_SRC_DOC_TYPE", record.getField("TASK_SRC_DOC_TYPE").getString());
                            regOptions.put("TASK_SRC_DOC_UNIT_ID", record.getField("TASK_SRC_DOC_UNIT_ID").getNumber());
                            regOptions.put("TASK_SRC_DOC_NUM", record.getField("TASK_SRC_DOC_NUM").getString());
                            regOptions.put("DELIV_UNIT_ID", record.getField("DELIV_UNIT_ID").getNumber());
                            regOptions.put("DELIV_WAREH_ID", record.getField("DELIV_WAREH_ID").getNumber());
                            regOptions.put("RCV_UNIT_ID", record.getField("RCV_UNIT_ID").getNumber());
                            regOptions.put("RCV_WAREH_ID", record.getField("RCV_WAREH_ID").getNumber());
                            regOptions.put("TTL_QTY", record.getField("TTL_QTY").getNumber());
                            regOptions.put("TTL_VAL", record.getField("TTL_VAL").getNumber());
                            regOptions.put("REL_DOC_TYPE", record.getField("REL_DOC_TYPE").getString());
                            regOptions.put("REL_DOC_UNIT_ID", record.getField("REL_DOC_UNIT_ID").getNumber());
                            regOptions.put("REL_DOC_NUM", record.getField("REL_DOC_NUM").getString());
                            regOptions.put("REL_SRC_DOC_TYPE", record.getField("REL_SRC_DOC_TYPE").getString());
                            regOptions.put("REL_SRC_DOC_UNIT_ID", record.getField("REL_SRC_DOC_UNIT_ID").getNumber());
                            regOptions.put("REL_SRC_DOC_NUM", record.getField("REL_SRC_DOC_NUM").getString());
                            regOptions.put("REMARKS", record.getField("REMARKS").getString());
                            // The attempt count is raised by one on each successful registration.
                            // A null IMPL_TIMES throws here.
                            regOptions.put("IMPL_TIMES", record.getField("IMPL_TIMES").getNumber().add(BigDecimal.ONE));
                            regOptions.put("HANDLED_STATUS", handledStatus);
                            // The handled time is taken again from the server after the send, so
                            // it follows the external call, not the document reads.
                            regOptions.put("HANDLED_TIME", new Timestamp(now.getTime()));
                            regOptions.put("HANDLED_LOG", sendLog);
                            // Registration goes through the same key for every row, with the row's
                            // fields supplied in regOptions.
                            if (!scalerInterfaceDocTaskHome.register(key, regOptions, errMsg)) {
                                throw new Exception(errMsg.value);
                            }
                        }
                    } else {
                        String sysId = "";
                        // The failure message is prefixed with the external system's id, "SAP" or
                        // "CP". Any other dict leaves the prefix empty.
                        if (intfDict.equals(ExtInterfaceDict.SAP_DRP)) {
                            USER_CODE = "SAPUSER";
                            sysId = "SAP";
                        } else if (intfDict.equals(ExtInterfaceDict.CP_DRP)) {
                            USER_CODE = "INTF_USER";
                            sysId = "CP";
                        }
                        throw new Exception(new StringBuffer(sysId).append(" ERROR: ").append(returnMsg).toString());
                    }
                }
            } catch (Exception e) {
                // Rewrapping keeps only the message, so the outer handler sees a plain Exception
                // with the original text and loses the original stack and type.
                throw new Exception(e.getMessage());
            } finally {
                // The caller's owner, user id and user code are restored on every exit, including
                // failures, before the passkey is dealt with.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", userId);
                WaiterFactory.getSession().getContext().registerTopic("USER_CODE", userCode);
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
            }
        } catch (Exception ex) {
            // Every failure, including one from a document home, ends here. The transaction is
            // marked for rollback, so registrations already made in this call are undone with it.
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    @Override
    public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) {
        try {
            // A caller may pass an empty holder. A new TransientRecordSet is then created and
            // handed back through data.value, so the caller must read the result from the holder,
            // not from its own reference.
            if (data.value == null)
                data.value = new TransientRecordSet();

            RecordSet ds = (RecordSet) data.value;

            Connection db = TxUnit.getConnection();

            NamedStatement st = new NamedStatement(db);

            // The query returns no rows; only the column structure is loaded.
            st
                    .prepare(" SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
                            + " WHERE 1 = 2");

            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            // The statement is closed only after its result set has been read into ds.
            st.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

    @Override
    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            // The key must be an Object[] of five values in this order: interface dict, process
            // id, task doc type, task doc unit id (a BigDecimal) and task doc number. A key of the
            // wrong shape or type throws, and that is rethrown below as a RemoteException, not
            // returned as false.
            String intfDict = (String) ((Object[]) key)[0];

            String processId = (String) ((Object[]) key)[1];

            String taskDocType = (String) ((Object[]) key)[2];

            BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) key)[3];

            String taskDocNum = (String) ((Object[]) key)[4];

            RecordSet ds = (RecordSet) data.value;

            boolean found = false;

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            st
                    .prepare(" SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
                            + " WHERE A.INTF_DICT = :INTF_DICT AND A.PROCESS_ID  = :PROCESS_ID "
                            + " AND A.TASK_DOC_TYPE = :TASK_DOC_TYPE AND A.TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND A.TASK_DOC_NUM = :TASK_DOC_NUM ");

            st.setString("INTF_DICT", intfDict);

            st.setString("PROCESS_ID", processId);

            st.setString("TASK_DOC_TYPE", taskDocType);

            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);

            st.setString("TASK_DOC_NUM", taskDocNum);

            ResultSet rs = st.executeQuery();

            // A caller that passes no record set only asks whether the task exists. The row is
            // then probed with rs.next() and never loaded.
            if (ds != null) {
                RecordSetHelper.loadFromResultSet(rs, ds);

                // Found means at least one row was loaded. The five key columns are all matched
                // for equality, so a match is expected to be a single task.
                found = ds.recordCount() > 0;
            } else {
                found = rs.next();
            }

            // errMsg is written only when nothing matched. On success it keeps whatever value the
            // caller put there.
            if (!found)
                errMsg.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("EXT_INTF_DOC_TASK"),
                        taskDocNum);

            rs.close();

            st.close();

            return found;
        } catch (Exception e) {
            // Unlike getStructure and list, get reports failures by throwing, so callers must
            // handle RemoteException and not just a false result.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            HashMap<String, String> fieldMap = new HashMap<>();

            fieldMap.put("INTF_DICT", "A.INTF_DICT");

            fieldMap.put("PROCESS_ID", "A.PROCESS_ID");

            fieldMap.put("TASK_DOC_TYPE", "A.TASK_DOC_TYPE");

            fieldMap.put("TASK_DOC_UNIT_ID", "A.TASK_DOC_UNIT_ID");

            // Because every SYS_UNIT join is a LEFT OUTER JOIN, a task whose unit id has no
            // SYS_UNIT row is still listed, with null code and name. A filter on these columns
            // will therefore never match such a task.
            fieldMap.put("TASK_DOC_UNIT_CODE", "B.UNIT_CODE");

            fieldMap.put("TASK_DOC_UNIT_NAME", "B.UNIT_NAME");

            fieldMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");

            fieldMap.put("TASK_DOC_DATE", "A.TASK_DOC_DATE");

            fieldMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");

            fieldMap.put("DELIV_UNIT_CODE", "C.UNIT_CODE");

            fieldMap.put("DELIV_UNIT_NAME", "C.UNIT_NAME");

            fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");

            fieldMap.put("DELIV_WAREH_CODE", "D.UNIT_CODE");

            fieldMap.put("DELIV_WAREH_NAME", "D.UNIT_NAME");

            fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");

            fieldMap.put("RCV_UNIT_CODE", "E.UNIT_CODE");

            fieldMap.put("RCV_UNIT_NAME", "E.UNIT_NAME");

            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");

            fieldMap.put("RCV_WAREH_CODE", "F.UNIT_CODE");

            fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");

            fieldMap.put("TASK_SRC_DOC_TYPE", "A.TASK_SRC_DOC_TYPE");

            fieldMap.put("TASK_SRC_DOC_UNIT_ID", "A.TASK_SRC_DOC_UNIT_ID");

            fieldMap.put("TASK_SRC_DOC_UNIT_CODE", "G.UNIT_CODE");

            fieldMap.put("TASK_SRC_DOC_UNIT_NAME", "G.UNIT_NAME");

            fieldMap.put("TASK_SRC_DOC_NUM", "A.TASK_SRC_DOC_NUM");

            fieldMap.put("TTL_QTY", "A.TTL_QTY");

            fieldMap.put("TTL_VAL", "A.TTL_VAL");

            fieldMap.put("IMPL_TIMES", "A.IMPL_TIMES");

            fieldMap.put("JOIN_TIME", "A.JOIN_TIME");

            fieldMap.put("HANDLED_STATUS", "A.HANDLED_STATUS");

            fieldMap.put("HANDLED_LOG", "A.HANDLED_LOG");

            fieldMap.put("HANDLED_TIME", "A.HANDLED_TIME");

            fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");

            fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");

            fieldMap.put("REL_DOC_UNIT_CODE", "H.UNIT_CODE");

            fieldMap.put("REL_DOC_UNIT_NAME", "H.UNIT_NAME");

            fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");

            fieldMap.put("REL_SRC_DOC_TYPE", "A.REL_SRC_DOC_TYPE");

            fieldMap.put("REL_SRC_DOC_UNIT_ID", "A.REL_SRC_DOC_UNIT_ID");

            fieldMap.put("REL_SRC_DOC_UNIT_CODE", "I.UNIT_CODE");

            fieldMap.put("REL_SRC_DOC_UNIT_NAME", "I.UNIT_NAME");

            fieldMap.put("REL_SRC_DOC_NUM", "A.REL_SRC_DOC_NUM");

            fieldMap.put("REMARKS", "A.REMARKS");

            RecordSet ds = (RecordSet) list.value;

            Connection db = TxUnit.getConnection();

            NamedStatement st = new NamedStatement(db);

            // Rows are grouped by interface and process and then ordered by JOIN_TIME, so tasks
            // come out in the order they joined. The remaining task key columns break ties between
            // tasks that joined at the same time.
            String orderBy = " A.INTF_DICT, A.PROCESS_ID, A.JOIN_TIME, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM ";

            // The column list and joins here must stay identical to those in getStructure and get.
            // Otherwise a listed record set will not match the structure clients load.
            ProvideHelper
                    .composeSql(
                            st,
                            " SELECT A.INTF_DICT, A.PROCESS_ID, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, A.TASK_DOC_NUM, A.TASK_DOC_DATE, A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, A.TASK_SRC_DOC_TYPE, A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, A.TASK_SRC_DOC_NUM, A.TTL_QTY, A.TTL_VAL, A.IMPL_TIMES, A.JOIN_TIME, A.HANDLED_STATUS, A.HANDLED_LOG, A.HANDLED_TIME, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.REL_SRC_DOC_TYPE, A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, A.REL_SRC_DOC_NUM, A.REMARKS FROM ((((((((EXT_INTF_DOC_TASK A LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) ",
                            "", "", "", orderBy, filter, fieldMap);

            // The list is loaded into the caller's record set, so list.value must already hold a
            // RecordSet, for example one prepared by getStructure.
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            st.close();

            return true;
        } catch (Exception e) {
            // Failures are reported through errMsg and a false result, not by throwing.
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

    @Override
    public boolean add(Object key, Object data, VariantHolder<Object> newKey,
            VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // A refused permission is turned into an exception so it takes the same path as other
            // failures: the message is formatted into errMsg and the transaction is marked for
            // rollback.
            if (!sysUserPa.validate(null, "EXT_INTF_DOC_TASK_ADD",
                    Global.UNKNOWN_ID, errMsg))
                throw new Exception(errMsg.value);

            // newKey is optional in add. When present, it reports the key the record was stored
            // under.
            if (newKey != null)
                newKey.value = key;
            DeltaRecordSet delta = (DeltaRecordSet) data;
            // Exactly one record, in the added state (1)
            if (delta.recordCount() != 1
                    || delta.getState(0) != 1)
                throw new IllegalArgumentException();

            // The topic is cast to BigDecimal. A value of another type throws here and is reported
            // through errMsg like any other failure.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            SysInformationHome sysInformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            java.util.Date now = sysInformation.now();
            // The owner unit comes from the session's OWNER_ID topic and is used only when the
            // caller left the field null, so a value sent by the caller is kept.
            if (delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID").isNull())
                delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID")
                        .setNumber(unitId);
            if (delta.getNewRecord(0).getField("JOIN_TIME").isNull())
                delta.getNewRecord(0).getField("JOIN_TIME").setTimestamp(now);

            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            resolver.table = "EXT_INTF_DOC_TASK";
            resolver.option = 1;
            resolver.save(delta);
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            // Failures are reported through the false return value and errMsg instead of
            // propagating. Marking rollback keeps any partial write from being committed.
            TxUnit.setRollback(); // Set rollback. 
            return false;
        }
        return true;
    }

    @Override
    public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
            VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
            throws RemoteException {
        // Defaulting newKey to key makes the comparison before saving find no key change.
        if (newKey.value == null)
            newKey.value = key;
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPa.validate(null, "EXT_INTF_DOC_TASK_MODIFY",
                    Global.UNKNOWN_ID, errMsg))
                throw new Exception(errMsg.value);

            DeltaRecordSet delta = (DeltaRecordSet) data;
            // At most one record, in the modified state (2)
            if (delta.recordCount() > 1
                    || (delta.recordCount() == 1 && delta.getState(0) != 2))
                throw new IllegalArgumentException();

            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            SysInformationHome sysInformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            java.util.Date now = sysInformation.now();
            if (delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID").isNull())
                delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID")
                        .setNumber(unitId);
            if (delta.getNewRecord(0).getField("JOIN_TIME").isNull())
                delta.getNewRecord(0).getField("JOIN_TIME").setTimestamp(now);
			
            // HANDLED_TIME is always overwritten on modify, unlike JOIN_TIME and TASK_DOC_UNIT_ID,
            // which are filled only when empty.
            delta.getNewRecord(0).getField("HANDLED_TIME").setTimestamp(now);

            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            resolver.table = "EXT_INTF_DOC_TASK";
            resolver.option = 1;
            // The key is changed only when the caller supplied a different one. Otherwise the row
            // is saved under its existing key.
            if (!key.equals(newKey.value))
                resolver.changeKey(key, newKey.value);
            resolver.save(delta);
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback(); // Set rollback. 
            return false;
        }
        return true;
    }

    public boolean remove(Object key, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPa.validate(null, "EXT_INTF_DOC_TASK_DELETE",
                    Global.UNKNOWN_ID, errMsg))
                throw new Exception(errMsg.value);

            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            resolver.table = "EXT_INTF_DOC_TASK";
            // Removal goes by key only, with no check of record state; only the delete permission
            // guards it.
            resolver.removeByKey(key);
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback(); // Set rollback. 
            return false;
        }
        return true;
    }

    public boolean flush(Object data, VariantHolder<Object> dataBackfill,
            VariantHolder<String> errMsg) {
        try {
            DeltaRecordSet delta = (DeltaRecordSet) data;

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            boolean canAdd = false;
            boolean canModify = false;
            boolean canDelete = false;
            SysInformationHome sysInformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            java.util.Date now = sysInformation.now();
            // Record states: 1 added, 2 modified, 3 deleted
            for (int i = 0; i < delta.recordCount(); i++) {
                if (delta.getState(i) == 1) {
                    if (!canAdd) {
                        if (!sysUserPa.validate(null,
                                "EXT_INTF_DOC_TASK_ADD", Global.UNKNOWN_ID,
                                errMsg))
                            throw new Exception(errMsg.value);
                        if (delta.getNewRecord(0).getField("JOIN_TIME")
                                .isNull())
                            delta.getNewRecord(0).getField("JOIN_TIME")
                                    .setTimestamp(now);
                        if (delta.getNewRecord(0).getField("HANDLED_TIME")
                                .isNull())
                            delta.getNewRecord(0).getField("HANDLED_TIME")
                                    .setTimestamp(now);
                        canAdd = true;
                    }
                } else if (delta.getState(i) == 2) {
                    if (!canModify) {
                        if (!sysUserPa.validate(null,
                                "EXT_INTF_DOC_TASK_MODIFY", Global.UNKNOWN_ID,
                                errMsg))
                            throw new Exception(errMsg.value);
                        if (delta.getNewRecord(0).getField("JOIN_TIME")
                                .isNull())
                            delta.getNewRecord(0).getField("JOIN_TIME")
                                    .setTimestamp(now);
                        if (delta.getNewRecord(0).getField("HANDLED_TIME")
                                .isNull())
                            delta.getNewRecord(0).getField("HANDLED_TIME")
                                    .setTimestamp(now);
                        canModify = true;
                    }
                } else if (delta.getState(i) == 3) {
                    if (!canDelete) {
                        if (!sysUserPa.validate(null,
                                "EXT_INTF_DOC_TASK_DELETE", Global.UNKNOWN_ID,
                                errMsg))
                            throw new Exception(errMsg.value);
                        canDelete = true;
                    }
                }
                // All three permissions have been checked by now, so the remaining records need no
                // further checks and the loop can stop early.
                if (canAdd && canModify && canDelete)
                    break;
            }

            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            resolver.table = "EXT_INTF_DOC_TASK";
            resolver.option = 1;
            resolver.save(delta);
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback(); // Set rollback. 
            return false;
        }
        return true;
    }

    @Override
    public boolean addAsyn(Object key, Object data, VariantHolder<Object> newKey,
            VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
            throws RemoteException {
        try{
            // The call goes through the waiter obtained from the factory rather than directly to
            // this object, with a null backfill holder.
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
            // A false result is rethrown so this method also formats errMsg and marks rollback
            // before returning false.
            if (!scalerInterfaceDocTaskHome.add(key, data, newKey, null, errMsg))
                throw new Exception(errMsg.value);
        }catch(Exception e){
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback(); // Set rollback. 
            return false;
        }
        return true;
    }

    @Override
    public boolean modifyAsyn(Object key, Object data,
            VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
            VariantHolder<String> errMsg) throws RemoteException {
        try{
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
            if (!scalerInterfaceDocTaskHome.modify(key, data, newKey, null, errMsg))
                throw new Exception(errMsg.value);
        }catch(Exception e){
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback(); // Set rollback. 
            return false;
        }
        return true;
    }

    @Override
    public boolean register(Object taskKey, HashMap<String, Object> options,
            VariantHolder<String> errMsg) {
        try {
            // taskKey must be an Object array holding, in order, the interface dictionary, process
            // id, document type, unit id as BigDecimal and document number; a wrong type or a
            // shorter array fails here and rolls back.
            String intfDict = (String) (((Object[]) taskKey)[0]);
            String processId = (String) (((Object[]) taskKey)[1]);
            String taskDocType = (String) (((Object[]) taskKey)[2]);
            BigDecimal taskDocUnitId = (BigDecimal) (((Object[]) taskKey)[3]);
            String taskDocNum = (String) (((Object[]) taskKey)[4]);
            // The statement uses the connection of the current transaction unit, so its writes
            // commit or roll back together with the caller's work.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);

            // One time value from the system information service stamps HANDLED_TIME on update and
            // JOIN_TIME on insert, so both match for a newly created task.
            Date now = sysInformation.now();

            // 先更新已有的任务记录
            st
                    .prepare("UPDATE EXT_INTF_DOC_TASK SET DELIV_UNIT_ID = :DELIV_UNIT_ID, DELIV_WAREH_ID = :DELIV_WAREH_ID, RCV_UNIT_ID = :RCV_UNIT_ID, RCV_WAREH_ID = :RCV_WAREH_ID, TASK_SRC_DOC_TYPE = :TASK_SRC_DOC_TYPE, TASK_SRC_DOC_UNIT_ID = :TASK_SRC_DOC_UNIT_ID, TASK_SRC_DOC_NUM = :TASK_SRC_DOC_NUM, TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL, IMPL_TIMES = IMPL_TIMES + 1 , JOIN_TIME = JOIN_TIME, HANDLED_STATUS = :HANDLED_STATUS, HANDLED_LOG = :HANDLED_LOG, HANDLED_TIME = :HANDLED_TIME, REL_DOC_TYPE = :REL_DOC_TYPE, REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID, REL_DOC_NUM = :REL_DOC_NUM, REL_SRC_DOC_TYPE = :REL_SRC_DOC_TYPE, REL_SRC_DOC_UNIT_ID = :REL_SRC_DOC_UNIT_ID, REL_SRC_DOC_NUM = :REL_SRC_DOC_NUM, REMARKS = :REMARKS WHERE INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM ");
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            // Each optional id is bound as SQL NULL when it is absent or null, so an update clears
            // any value stored before instead of keeping it.
            if ((options.containsKey("DELIV_UNIT_ID"))
                    && (options.get("DELIV_UNIT_ID") != null))
                st.setBigDecimal("DELIV_UNIT_ID",
                        (BigDecimal) (options.get("DELIV_UNIT_ID")));
            else
                st.setBigDecimal("DELIV_UNIT_ID", null);
            if ((options.containsKey("DELIV_WAREH_ID"))
                    && (options.get("DELIV_WAREH_ID") != null))
                st.setBigDecimal("DELIV_WAREH_ID",
                        (BigDecimal) (options.get("DELIV_WAREH_ID")));
            else
                st.setBigDecimal("DELIV_WAREH_ID", null);
            if ((options.containsKey("RCV_UNIT_ID"))
                    && (options.get("RCV_UNIT_ID") != null))
                st.setBigDecimal("RCV_UNIT_ID",
                        (BigDecimal) (options.get("RCV_UNIT_ID")));
            else
                st.setBigDecimal("RCV_UNIT_ID", null);
            if ((options.containsKey("RCV_WAREH_ID"))
                    && (options.get("RCV_WAREH_ID") != null))
                st.setBigDecimal("RCV_WAREH_ID",
                        (BigDecimal) (options.get("RCV_WAREH_ID")));
            else
                st.setBigDecimal("RCV_WAREH_ID", null);
            st
                    .setString(
                            "TASK_SRC_DOC_TYPE",
                            options.get("TASK_SRC_DOC_TYPE") == null ? null
                                    : (String) options.get("TASK_SRC_DOC_TYPE"));
            if ((options.containsKey("TASK_SRC_DOC_UNIT_ID"))
                    && (options.get("TASK_SRC_DOC_UNIT_ID") != null))
                st.setBigDecimal("TASK_SRC_DOC_UNIT_ID",
                        (BigDecimal) (options.get("TASK_SRC_DOC_UNIT_ID")));
            else
                st.setBigDecimal("TASK_SRC_DOC_UNIT_ID", null);
            st
                    .setString(
                            "TASK_SRC_DOC_NUM",
                            options.get("TASK_SRC_DOC_NUM") == null ? null
                                    : (String) options.get("TASK_SRC_DOC_NUM"));

            // Missing totals are written as zero rather than null on both update and insert.
            st
                    .setBigDecimal("TTL_QTY",
                            options.get("TTL_QTY") == null ? BigDecimal.ZERO
                                    : (BigDecimal) options.get("TTL_QTY"));
            st
                    .setBigDecimal("TTL_VAL",
                            options.get("TTL_VAL") == null ? BigDecimal.ZERO
                                    : (BigDecimal) options.get("TTL_VAL"));
            // A task without an explicit status is set back to pending, even when the row already
            // existed with another status.
            st
                    .setString(
                            "HANDLED_STATUS",
                            options.get("HANDLED_STATUS") == null ? ExtInterfaceResult.PEND
                                    : (String) options.get("HANDLED_STATUS"));
            st.setTimestamp("HANDLED_TIME", new Timestamp(now.getTime()));

            // 当HANDLED_LOG的长度不超过500个字符时，保留HANDLED_LOG，否则，截取前500个字符
            String handledLog = options.get("HANDLED_LOG") == null ? null
                    : (String) options.get("HANDLED_LOG");
            // The length check uses the trimmed text but the cut does not, so a value of 600
            // characters with 120 of leading or trailing spaces (480 after trim) passes through
            // unchanged at 600.
            handledLog = handledLog == null
                    ? null
                    : (handledLog.trim().length() > 500
                            ? handledLog.substring(0, 500)
                            : handledLog);
            st.setString("HANDLED_LOG", handledLog);

            st
                    .setString(
                            "REL_DOC_TYPE",
                            options.get("REL_DOC_TYPE") == null ? null
                                    : (String) options.get("REL_DOC_TYPE"));
            if ((options.containsKey("REL_DOC_UNIT_ID"))
                    && (options.get("REL_DOC_UNIT_ID") != null))
                st.setBigDecimal("REL_DOC_UNIT_ID",
                        (BigDecimal) (options.get("REL_DOC_UNIT_ID")));
            else
                st.setBigDecimal("REL_DOC_UNIT_ID", null);
            st
                    .setString(
                            "REL_DOC_NUM",
                            options.get("REL_DOC_NUM") == null ? null
                                    : (String) options.get("REL_DOC_NUM"));
            st
                    .setString(
                            "REL_SRC_DOC_TYPE",
                            options.get("REL_SRC_DOC_TYPE") == null ? null
                                    : (String) options.get("REL_SRC_DOC_TYPE"));
            if ((options.containsKey("REL_SRC_DOC_UNIT_ID"))
                    && (options.get("REL_SRC_DOC_UNIT_ID") != null))
                st.setBigDecimal("REL_SRC_DOC_UNIT_ID",
                        (BigDecimal) (options.get("REL_SRC_DOC_UNIT_ID")));
            else
                st.setBigDecimal("REL_SRC_DOC_UNIT_ID", null);
            st
                    .setString(
                            "REL_SRC_DOC_NUM",
                            options.get("REL_SRC_DOC_NUM") == null ? null
                                    : (String) options.get("REL_SRC_DOC_NUM"));

            // 当REMARKS的长度不超过200个字符时，保留REMARKS，否则，截取前200个字符
            String remarks = options.get("REMARKS") == null ? null
                    : (String) options.get("REMARKS");
            // Same rule as the log: the check trims, the cut does not, so a 250-character value of
            // which 60 are surrounding spaces is kept whole at 250.
            remarks = remarks == null
                    ? null
                    : (remarks.trim().length() > 200
                            ? remarks.substring(0, 200)
                            : remarks);
            st.setString("REMARKS", remarks);
            // A zero row count means no task with this five-part key exists yet, so the insert
            // below runs; any non-zero count means the existing row was updated in place and no
            // insert happens.
            boolean exist = st.executeUpdate() != 0;
            st.close();

            // 原数据不存在时添加数据
            if (!exist) {
                // 执行TaskDoc的写入操作
                st
                        .prepare("INSERT INTO EXT_INTF_DOC_TASK (INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM, TASK_DOC_DATE, DELIV_UNIT_ID, DELIV_WAREH_ID, RCV_UNIT_ID, RCV_WAREH_ID, TASK_SRC_DOC_TYPE, TASK_SRC_DOC_UNIT_ID, TASK_SRC_DOC_NUM, TTL_QTY, TTL_VAL, IMPL_TIMES, JOIN_TIME, HANDLED_STATUS, HANDLED_LOG, HANDLED_TIME, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM, REL_SRC_DOC_TYPE, REL_SRC_DOC_UNIT_ID, REL_SRC_DOC_NUM, REMARKS)  VALUES  (:INTF_DICT, :PROCESS_ID, :TASK_DOC_TYPE, :TASK_DOC_UNIT_ID, :TASK_DOC_NUM, :TASK_DOC_DATE, :DELIV_UNIT_ID, :DELIV_WAREH_ID, :RCV_UNIT_ID, :RCV_WAREH_ID, :TASK_SRC_DOC_TYPE, :TASK_SRC_DOC_UNIT_ID, :TASK_SRC_DOC_NUM, :TTL_QTY, :TTL_VAL, :IMPL_TIMES, :JOIN_TIME, :HANDLED_STATUS, :HANDLED_LOG, :HANDLED_TIME, :REL_DOC_TYPE, :REL_DOC_UNIT_ID, :REL_DOC_NUM, :REL_SRC_DOC_TYPE, :REL_SRC_DOC_UNIT_ID, :REL_SRC_DOC_NUM, :REMARKS) ");
                st.setString("INTF_DICT", intfDict);
                st.setString("PROCESS_ID", processId);
                st.setString("TASK_DOC_TYPE", taskDocType);
                st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
                st.setString("TASK_DOC_NUM", taskDocNum);
                // The cast requires TASK_DOC_DATE to be a java.sql.Date or null; a java.util.Date
                // or Timestamp here throws ClassCastException and the whole registration is rolled
                // back.
                st.setDate("TASK_DOC_DATE",
                        (java.sql.Date) options.get("TASK_DOC_DATE"));
                if ((options.containsKey("DELIV_UNIT_ID"))
                        && (options.get("DELIV_UNIT_ID") != null))
                    st.setBigDecimal("DELIV_UNIT_ID",
                            (BigDecimal) (options.get("DELIV_UNIT_ID")));
                else
                    st.setBigDecimal("DELIV_UNIT_ID", null);
                if ((options.containsKey("DELIV_WAREH_ID"))
                        && (options.get("DELIV_WAREH_ID") != null))
                    st.setBigDecimal("DELIV_WAREH_ID",
                            (BigDecimal) (options.get("DELIV_WAREH_ID")));
                else
                    st.setBigDecimal("DELIV_WAREH_ID", null);
                if ((options.containsKey("RCV_UNIT_ID"))
                        && (options.get("RCV_UNIT_ID") != null))
                    st.setBigDecimal("RCV_UNIT_ID",
                            (BigDecimal) (options.get("RCV_UNIT_ID")));
                else
                    st.setBigDecimal("RCV_UNIT_ID", null);
                if ((options.containsKey("RCV_WAREH_ID"))
                        && (options.get("RCV_WAREH_ID") != null))
                    st.setBigDecimal("RCV_WAREH_ID",
                            (BigDecimal) (options.get("RCV_WAREH_ID")));
                else
                    st.setBigDecimal("RCV_WAREH_ID", null);
                st
                        .setString(
                                "TASK_SRC_DOC_TYPE",
                                options.get("TASK_SRC_DOC_TYPE") == null ? null
                                        : (String) options
                                                .get("TASK_SRC_DOC_TYPE"));
                if ((options.containsKey("TASK_SRC_DOC_UNIT_ID"))
                        && (options.get("TASK_SRC_DOC_UNIT_ID") != null))
                    st.setBigDecimal("TASK_SRC_DOC_UNIT_ID",
                            (BigDecimal) (options.get("TASK_SRC_DOC_UNIT_ID")));
                else
                    st.setBigDecimal("TASK_SRC_DOC_UNIT_ID", null);
                st
                        .setString(
                                "TASK_SRC_DOC_NUM",
                                options.get("TASK_SRC_DOC_NUM") == null ? null
                                        : (String) options
                                                .get("TASK_SRC_DOC_NUM"));
                st.setBigDecimal(
                        "TTL_QTY",
                        options.get("TTL_QTY") == null ? BigDecimal.ZERO
                                : (BigDecimal) options.get("TTL_QTY"));
                st.setBigDecimal(
                        "TTL_VAL",
                        options.get("TTL_VAL") == null ? BigDecimal.ZERO
                                : (BigDecimal) options.get("TTL_VAL"));
                // A new task starts from IMPL_TIMES in options, or zero when none is given; later
                // register calls add one through the update instead of reading this option.
                st.setBigDecimal("IMPL_TIMES",
                        options.get("IMPL_TIMES") == null ? BigDecimal.ZERO
                                : (BigDecimal) options.get("IMPL_TIMES"));
                // JOIN_TIME is set only when the row is first created; the update above writes
                // JOIN_TIME = JOIN_TIME, so a second register call keeps the original join time.
                st.setTimestamp("JOIN_TIME", new Timestamp(now.getTime()));
                st
                        .setString(
                                "HANDLED_STATUS",
                                options.get("HANDLED_STATUS") == null
                                        ? ExtInterfaceResult.PEND
                                        : (String) options.get("HANDLED_STATUS"));
                // On insert HANDLED_TIME comes from options and may stay null, while the update
                // path always stamps it with the current system time.
                st
                        .setTimestamp(
                                "HANDLED_TIME",
                                options.get("HANDLED_TIME") == null ? null
                                        : (Timestamp) options
                                                .get("HANDLED_TIME"));
                st.setString("HANDLED_LOG", handledLog);
                st
                        .setString(
                                "REL_DOC_TYPE",
                                options.get("REL_DOC_TYPE") == null ? null
                                        : (String) options.get("REL_DOC_TYPE"));
                if ((options.containsKey("REL_DOC_UNIT_ID"))
                        && (options.get("REL_DOC_UNIT_ID") != null))
                    st.setBigDecimal("REL_DOC_UNIT_ID",
                            (BigDecimal) (options.get("REL_DOC_UNIT_ID")));
                else
                    st.setBigDecimal("REL_DOC_UNIT_ID", null);
                st
                        .setString(
                                "REL_DOC_NUM",
                                options.get("REL_DOC_NUM") == null ? null
                                        : (String) options.get("REL_DOC_NUM"));
                st
                        .setString(
                                "REL_SRC_DOC_TYPE",
                                options.get("REL_SRC_DOC_TYPE") == null ? null
                                        : (String) options
                                                .get("REL_SRC_DOC_TYPE"));
                if ((options.containsKey("REL_SRC_DOC_UNIT_ID"))
                        && (options.get("REL_SRC_DOC_UNIT_ID") != null))
                    st.setBigDecimal("REL_SRC_DOC_UNIT_ID",
                            (BigDecimal) (options.get("REL_SRC_DOC_UNIT_ID")));
                else
                    st.setBigDecimal("REL_SRC_DOC_UNIT_ID", null);
                st
                        .setString(
                                "REL_SRC_DOC_NUM",
                                options.get("REL_SRC_DOC_NUM") == null ? null
                                        : (String) options
                                                .get("REL_SRC_DOC_NUM"));
                st.setString("REMARKS", remarks);
                st.executeUpdate();
                st.close();
            }
            // 执行WEDGE
            WedgeManager.run(
                    new StringBuilder(ExtInterfaceDocTaskWaiter.class.getName())
                            .append(".register").toString(),
                    new Object[] { taskDocType, taskDocUnitId, taskDocNum,
                            intfDict, processId });

            return true;
        } catch (Exception e) {
            // Every failure is reported through errMsg and marks the surrounding transaction for
            // rollback instead of throwing, so callers must check the boolean result.
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /*
     * 功能：将单据从数据库中注销，即删除
     */
    @Override
    public boolean deregister(Object taskKey, VariantHolder<String> errMsg) {
        try {
            // The key layout is the same five-element array as in register; the delete matches all
            // five parts, and deleting nothing still returns true.
            String intfDict = (String) (((Object[]) taskKey)[0]);
            String processId = (String) (((Object[]) taskKey)[1]);
            String taskDocType = (String) (((Object[]) taskKey)[2]);
            BigDecimal taskDocUnitId = (BigDecimal) (((Object[]) taskKey)[3]);
            String taskDocNum = (String) (((Object[]) taskKey)[4]);
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st
                    .prepare("DELETE FROM EXT_INTF_DOC_TASK  WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID ");
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.executeUpdate();
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean terminate(String taskDocType, BigDecimal taskDocUnitId,
            String taskDocNumber, String intfDict, String processId,
            VariantHolder<String> errMsg) {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // This statement targets LUOLAI_RMS_ORDER_TASK, not EXT_INTF_DOC_TASK, and lowers both
            // IMPL_TIMES and HANDLED_TIMES by one for the matching key.
            st
                    .prepare(
                            "UPDATE LUOLAI_RMS_ORDER_TASK SET IMPL_TIMES = IMPL_TIMES - 1, HANDLED_TIMES = HANDLED_TIMES - 1 WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE "
                                    + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID");
            // MULTI_IMPL does not appear in the SQL text above.
            st.setString("MULTI_IMPL", "T");
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNumber);
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.executeUpdate();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean registerImplTimes(Object taskKey, String handledLog,
            VariantHolder<String> errMsg) {
        try {
            String intfDict = (String) (((Object[]) taskKey)[0]);
            String processId = (String) (((Object[]) taskKey)[1]);
            String taskDocType = (String) (((Object[]) taskKey)[2]);
            BigDecimal taskDocUnitId = (BigDecimal) (((Object[]) taskKey)[3]);
            String taskDocNum = (String) (((Object[]) taskKey)[4]);

            SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);

            Date now = sysInformation.now();

            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st
                    .prepare("SELECT IMPL_TIMES FROM EXT_INTF_DOC_TASK WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE "
                            + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID");
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            // The query and update are separate statements, so the status is decided from the
            // count seen here even if another call changes the row between them.
            ResultSet rs = st.executeQuery();

            int implTimes = 0;
            // When no task row matches, the count stays 0 and the status is pending; the later
            // update then changes no rows.
            if (rs.next())
                implTimes = rs.getInt("IMPL_TIMES");
            rs.close();

            // 达到系统参数设定的执行次数后，任务标记为失败
            int execImplTimes = 2;
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            String lachaRmsTaskExecTimes = sysParameter
                    .getValue("EXT_INTF_TASK_EXEC_TIMES");
            // A blank or missing parameter keeps the default of 2; a non-numeric value throws
            // NumberFormatException and the call returns false with a rollback.
            if (lachaRmsTaskExecTimes != null
                    && lachaRmsTaskExecTimes.trim().length() > 0)
                execImplTimes = Integer.valueOf(lachaRmsTaskExecTimes);

            String handledStatus = ExtInterfaceResult.PEND;
            // Example: with the parameter unset the limit is 2, so a task read with IMPL_TIMES 0
            // or 1 stays pending and one read with 2 or more is marked failed. The count compared
            // is the value before this call adds one.
            if (implTimes < execImplTimes)
                handledStatus = ExtInterfaceResult.PEND;
            else
                handledStatus = ExtInterfaceResult.FAIL;

            // 当HANDLED_LOG的长度不超过500个字符时，保留HANDLED_LOG，否则，截取前500个字符
            handledLog = handledLog == null
                    ? null
                    : (handledLog.trim().length() > 500
                            ? handledLog.substring(0, 500)
                            : handledLog);
            st
                    .prepare("UPDATE EXT_INTF_DOC_TASK SET IMPL_TIMES = IMPL_TIMES + 1, HANDLED_LOG = :HANDLED_LOG, HANDLED_STATUS = :HANDLED_STATUS, "
                            + " HANDLED_TIME = :HANDLED_TIME "
                            + " WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE "
                            + "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID AND TASK_DOC_NUM = :TASK_DOC_NUM AND INTF_DICT = :INTF_DICT AND PROCESS_ID = :PROCESS_ID");
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            st.setString("HANDLED_LOG", handledLog);
            st.setString("HANDLED_STATUS", handledStatus);
            st.setTimestamp("HANDLED_TIME", new Timestamp(now.getTime()));
            st.executeUpdate();

            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean registerImplTimesAsyn(Object taskKey, String handledLog,
            VariantHolder<String> errMsg) {
        try {
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory
                    .getWaiter(ExtInterfaceDocTaskHome.class);
            // The call goes through the waiter obtained from the factory rather than this
            // instance, and a false result is turned into an exception so the error text and
            // rollback follow the same path as other failures.
            if (!scalerInterfaceDocTaskHome.registerImplTimes(taskKey, handledLog, errMsg))
                throw new Exception(errMsg.value);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean generateAsyn(Object taskKey, VariantHolder<String> errMsg) throws RemoteException {
        try {
            // The call goes back through WaiterFactory instead of this, so generate runs in the unit of
            // work that factory sets up for a waiter; calling this.generate directly would bypass that.
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
            // A false result is turned into an exception carrying the message the callee put in errMsg,
            // so every failure takes the single catch path below.
            if (!scalerInterfaceDocTaskHome.generate(taskKey, errMsg)) {
                throw new Exception(errMsg.value);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            // Any failure, including one from generate itself, marks the current transaction for
            // rollback so no partial changes are committed.
            com.jalratro.econnect.plant.TxUnit.setRollback();
            return false;
        }
    }

    public boolean registerAsyn(Object taskKey, HashMap<String, Object> options, VariantHolder<String> errMsg) {
        try {
            // Same pattern as generateAsyn: register is reached through a waiter from WaiterFactory, and
            // a false result becomes an exception that rolls the transaction back.
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
            if (!scalerInterfaceDocTaskHome.register(taskKey, options, errMsg)) {
                throw new Exception(errMsg.value);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            com.jalratro.econnect.plant.TxUnit.setRollback();
            return false;
        }
    }

    public boolean deregisterAsyn(Object taskKey, VariantHolder<String> errMsg) {
        try {
            // Same pattern as generateAsyn, applied to deregister.
            ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
            if (!scalerInterfaceDocTaskHome.deregister(taskKey, errMsg)) {
                throw new Exception(errMsg.value);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            com.jalratro.econnect.plant.TxUnit.setRollback();
            return false;
        }
    }

    public boolean listError(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
        try {
            RecordSet ds = (RecordSet) data.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // Only failed tasks that have run fewer than 50 times are listed; a task at 50 or more
            // attempts drops out of this list while keeping its FAIL status.
            st.prepare(
                "SELECT * " +
            "FROM EXT_INTF_DOC_TASK A  " +
            "WHERE A.HANDLED_STATUS = :HANDLED_STATUS " +
        "AND A.IMPL_TIMES <50  " +
    "ORDER BY A.JOIN_TIME, A.TASK_DOC_NUM ");
            st.setString("HANDLED_STATUS", ExtInterfaceResult.FAIL);
            // Rows are loaded into the RecordSet the caller passes in data.value, so data.value must
            // already hold a RecordSet; a null or other type fails the cast and the method returns
            // false.
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
            // The statement is closed only on the success path; if the query or load throws, close is
            // skipped.
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            // Read-only query, so a failure only formats errMsg and does not mark the transaction for
            // rollback, unlike the write operations.
            return false;
        }
    }

    public boolean reset(Object key, VariantHolder<String> errMsg) throws RemoteException {
        try {
            // key: INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM
            String intfDict = (String) ((Object[]) key)[0];
            String processId = (String) ((Object[]) key)[1];
            String taskDocType = (String) ((Object[]) key)[2];
            BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) key)[3];
            String taskDocNum = (String) ((Object[]) key)[4];
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // The extra HANDLED_STATUS condition makes this a compare-and-set: only a task still marked
            // FAIL moves to PEND, so resetting a task that is pending or already handled updates nothing
            // and still returns true.
            st.prepare(
                "UPDATE EXT_INTF_DOC_TASK  " +
            "SET HANDLED_STATUS = :NEW_HANDLED_STATUS  " +
        "WHERE INTF_DICT = :INTF_DICT " +
    "AND PROCESS_ID = :PROCESS_ID " +
"AND TASK_DOC_TYPE = :TASK_DOC_TYPE  " +
"AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID " +
"AND TASK_DOC_NUM = :TASK_DOC_NUM " +
"AND HANDLED_STATUS = :OLD_HANDLED_STATUS ");
            st.setString("INTF_DICT", intfDict);
            st.setString("PROCESS_ID", processId);
            st.setString("TASK_DOC_TYPE", taskDocType);
            st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
            st.setString("TASK_DOC_NUM", taskDocNum);
            st.setString("OLD_HANDLED_STATUS", ExtInterfaceResult.FAIL);
            st.setString("NEW_HANDLED_STATUS", ExtInterfaceResult.PEND);
            // The affected row count is not checked, so a key that matches no failed task is not
            // reported as an error.
            st.executeUpdate();
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            com.jalratro.econnect.plant.TxUnit.setRollback();
            return false;
        }
    }

    public boolean listGenerateTask(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) throws RemoteException {
        try {
            HashMap<String, String> fieldMap = new HashMap<java.lang.String, java.lang.String>();
            fieldMap.put("INTF_DICT", "A.INTF_DICT");
            fieldMap.put("PROCESS_ID", "A.PROCESS_ID");
            fieldMap.put("TASK_DOC_TYPE", "A.TASK_DOC_TYPE");
            fieldMap.put("TASK_DOC_UNIT_ID", "A.TASK_DOC_UNIT_ID");
            fieldMap.put("TASK_DOC_UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("TASK_DOC_UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");
            fieldMap.put("TASK_DOC_DATE", "A.TASK_DOC_DATE");
            fieldMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
            fieldMap.put("DELIV_UNIT_CODE", "C.UNIT_CODE");
            fieldMap.put("DELIV_UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fieldMap.put("DELIV_WAREH_CODE", "D.UNIT_CODE");
            fieldMap.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
            fieldMap.put("RCV_UNIT_CODE", "E.UNIT_CODE");
            fieldMap.put("RCV_UNIT_NAME", "E.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_CODE", "F.UNIT_CODE");
            fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");
            fieldMap.put("TASK_SRC_DOC_TYPE", "A.TASK_SRC_DOC_TYPE");
            fieldMap.put("TASK_SRC_DOC_UNIT_ID", "A.TASK_SRC_DOC_UNIT_ID");
            fieldMap.put("TASK_SRC_DOC_UNIT_CODE", "G.UNIT_CODE");
            fieldMap.put("TASK_SRC_DOC_UNIT_NAME", "G.UNIT_NAME");
            fieldMap.put("TASK_SRC_DOC_NUM", "A.TASK_SRC_DOC_NUM");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_VAL", "A.TTL_VAL");
            fieldMap.put("IMPL_TIMES", "A.IMPL_TIMES");
            fieldMap.put("JOIN_TIME", "A.JOIN_TIME");
            fieldMap.put("HANDLED_STATUS", "A.HANDLED_STATUS");
            fieldMap.put("HANDLED_LOG", "A.HANDLED_LOG");
            fieldMap.put("HANDLED_TIME", "A.HANDLED_TIME");
            fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
            fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
            fieldMap.put("REL_DOC_UNIT_CODE", "H.UNIT_CODE");
            fieldMap.put("REL_DOC_UNIT_NAME", "H.UNIT_NAME");
            fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
            fieldMap.put("REL_SRC_DOC_TYPE", "A.REL_SRC_DOC_TYPE");
            fieldMap.put("REL_SRC_DOC_UNIT_ID", "A.REL_SRC_DOC_UNIT_ID");
            fieldMap.put("REL_SRC_DOC_UNIT_CODE", "I.UNIT_CODE");
            fieldMap.put("REL_SRC_DOC_UNIT_NAME", "I.UNIT_NAME");
            fieldMap.put("REL_SRC_DOC_NUM", "A.REL_SRC_DOC_NUM");
            fieldMap.put("REMARKS", "A.REMARKS");
            RecordSet ds = (RecordSet) list.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            StringBuffer where = new StringBuffer();
            where.append(" A.INTF_DICT IN (:INTF_DICT1, :INTF_DICT2) "
        + "AND A.HANDLED_STATUS = :HANDLED_STATUS "
        );
            // Tasks come out grouped by interface and process and in arrival order within them, with the
            // document key as tie-breaker.
            String orderBy = " A.INTF_DICT, A.PROCESS_ID, A.JOIN_TIME, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM " ;
            // Each SYS_UNIT join is a LEFT OUTER JOIN so a task whose unit id is null or has no SYS_UNIT
            // row is still returned, with null code and name.
            com.jalratro.econnect.db.ProvideHelper.composeSql(st, " SELECT "
        + "A.INTF_DICT, "
        + "A.PROCESS_ID, "
        + "A.TASK_DOC_TYPE, "
        + "A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, "
        + "A.TASK_DOC_NUM, "
        + "A.TASK_DOC_DATE, "
        + "A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, "
        + "A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, "
        + "A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, "
        + "A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, "
        + "A.TASK_SRC_DOC_TYPE, "
        + "A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, "
        + "A.TASK_SRC_DOC_NUM, "
        + "A.TTL_QTY, "
        + "A.TTL_VAL, "
        + "A.IMPL_TIMES, "
        + "A.JOIN_TIME, "
        + "A.HANDLED_STATUS, "
        + "A.HANDLED_LOG, "
        + "A.HANDLED_TIME, "
        + "A.REL_DOC_TYPE, "
        + "A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, "
        + "A.REL_DOC_NUM, "
        + "A.REL_SRC_DOC_TYPE, "
        + "A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, "
        + "A.REL_SRC_DOC_NUM, "
        + "A.REMARKS "
        + " FROM ((((((((EXT_INTF_DOC_TASK A "
        + " LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
        , where.toString(), "", "", orderBy, filter, fieldMap);
            // Generate tasks are those flowing into this system, SAP_DRP and CP_DRP, that are still
            // pending.
            st.setString("INTF_DICT1", ExtInterfaceDict.SAP_DRP);
            st.setString("INTF_DICT2", ExtInterfaceDict.CP_DRP);
            st.setString("HANDLED_STATUS", ExtInterfaceResult.PEND);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            // Read-only like listError, so no rollback is requested on failure.
            return false;
        }
    }

    public boolean listSendTask(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) throws RemoteException {
        try {
            HashMap<String, String> fieldMap = new HashMap<java.lang.String, java.lang.String>();
            fieldMap.put("INTF_DICT", "A.INTF_DICT");
            fieldMap.put("PROCESS_ID", "A.PROCESS_ID");
            fieldMap.put("TASK_DOC_TYPE", "A.TASK_DOC_TYPE");
            fieldMap.put("TASK_DOC_UNIT_ID", "A.TASK_DOC_UNIT_ID");
            fieldMap.put("TASK_DOC_UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("TASK_DOC_UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");
            fieldMap.put("TASK_DOC_DATE", "A.TASK_DOC_DATE");
            fieldMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
            fieldMap.put("DELIV_UNIT_CODE", "C.UNIT_CODE");
            fieldMap.put("DELIV_UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fieldMap.put("DELIV_WAREH_CODE", "D.UNIT_CODE");
            fieldMap.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
            fieldMap.put("RCV_UNIT_CODE", "E.UNIT_CODE");
            fieldMap.put("RCV_UNIT_NAME", "E.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_CODE", "F.UNIT_CODE");
            fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");
            fieldMap.put("TASK_SRC_DOC_TYPE", "A.TASK_SRC_DOC_TYPE");
            fieldMap.put("TASK_SRC_DOC_UNIT_ID", "A.TASK_SRC_DOC_UNIT_ID");
            fieldMap.put("TASK_SRC_DOC_UNIT_CODE", "G.UNIT_CODE");
            fieldMap.put("TASK_SRC_DOC_UNIT_NAME", "G.UNIT_NAME");
            fieldMap.put("TASK_SRC_DOC_NUM", "A.TASK_SRC_DOC_NUM");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_VAL", "A.TTL_VAL");
            fieldMap.put("IMPL_TIMES", "A.IMPL_TIMES");
            fieldMap.put("JOIN_TIME", "A.JOIN_TIME");
            fieldMap.put("HANDLED_STATUS", "A.HANDLED_STATUS");
            fieldMap.put("HANDLED_LOG", "A.HANDLED_LOG");
            fieldMap.put("HANDLED_TIME", "A.HANDLED_TIME");
            fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
            fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
            fieldMap.put("REL_DOC_UNIT_CODE", "H.UNIT_CODE");
            fieldMap.put("REL_DOC_UNIT_NAME", "H.UNIT_NAME");
            fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
            fieldMap.put("REL_SRC_DOC_TYPE", "A.REL_SRC_DOC_TYPE");
            fieldMap.put("REL_SRC_DOC_UNIT_ID", "A.REL_SRC_DOC_UNIT_ID");
            fieldMap.put("REL_SRC_DOC_UNIT_CODE", "I.UNIT_CODE");
            fieldMap.put("REL_SRC_DOC_UNIT_NAME", "I.UNIT_NAME");
            fieldMap.put("REL_SRC_DOC_NUM", "A.REL_SRC_DOC_NUM");
            fieldMap.put("REMARKS", "A.REMARKS");
            RecordSet ds = (RecordSet) list.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            StringBuffer where = new StringBuffer();
            where.append(" A.INTF_DICT IN (:INTF_DICT1, :INTF_DICT2) "
        + "AND A.HANDLED_STATUS = :HANDLED_STATUS "
        );
            String orderBy = " A.INTF_DICT, A.PROCESS_ID, A.JOIN_TIME, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM " ;
            com.jalratro.econnect.db.ProvideHelper.composeSql(st, " SELECT "
        + "A.INTF_DICT, "
        + "A.PROCESS_ID, "
        + "A.TASK_DOC_TYPE, "
        + "A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, "
        + "A.TASK_DOC_NUM, "
        + "A.TASK_DOC_DATE, "
        + "A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, "
        + "A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, "
        + "A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, "
        + "A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, "
        + "A.TASK_SRC_DOC_TYPE, "
        + "A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, "
        + "A.TASK_SRC_DOC_NUM, "
        + "A.TTL_QTY, "
        + "A.TTL_VAL, "
        + "A.IMPL_TIMES, "
        + "A.JOIN_TIME, "
        + "A.HANDLED_STATUS, "
        + "A.HANDLED_LOG, "
        + "A.HANDLED_TIME, "
        + "A.REL_DOC_TYPE, "
        + "A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, "
        + "A.REL_DOC_NUM, "
        + "A.REL_SRC_DOC_TYPE, "
        + "A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, "
        + "A.REL_SRC_DOC_NUM, "
        + "A.REMARKS "
        + " FROM ((((((((EXT_INTF_DOC_TASK A "
        + " LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) "
        + " LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
        , where.toString(), "", "", orderBy, filter, fieldMap);
            // Same query as listGenerateTask, but send tasks are those flowing out, DRP_SAP and DRP_CP,
            // that are still pending.
            st.setString("INTF_DICT1", ExtInterfaceDict.DRP_SAP);
            st.setString("INTF_DICT2", ExtInterfaceDict.DRP_CP);
            st.setString("HANDLED_STATUS", ExtInterfaceResult.PEND);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }

    /**
     * 提供与CP的库存单据接口 查找未处理的库存事务单据，登记到接口平台，等待处理
     */
    @Override
    public boolean regWarehStkTx(Object filter, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            RecordSet ds = new RecordSet();
            SysParameterHome sysParameter = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            // 导出出入库事务的时长 ， 超过此时长的将忽略不再处理, 单位为天数
            String extStkTxSynDays = sysParameter
                    .getValue("EXT_STK_TX_SYN_DAYS");

            // 导出出入库事务时排除的单据类型，以分号分隔
            String extStkTxSynExceptDocTypes = sysParameter
                    .getValue("EXT_STK_TX_SYN_EXCEPT_DOC_TYPES");

            // Turns the semicolon list into a quoted SQL list, e.g. "GDN;GRN" becomes 'GDN','GRN'.
            // An empty element between two semicolons still adds ''.
            String docTypes = "";
            if (extStkTxSynExceptDocTypes != null
                    && extStkTxSynExceptDocTypes.trim().length() > 0) {
                String[] elements = extStkTxSynExceptDocTypes.split(";");
                if (elements != null && elements.length > 0) {
                    for (String docType : elements) {
                        docTypes += (docTypes.trim().length() > 0 ? "," : "")
                                + "'" + docType + "'";
                    }
                }
            }

            // Defaults to 1 day when the parameter is unset. A non-numeric value throws, and the
            // outer catch then returns false.
            int days = (extStkTxSynDays == null || extStkTxSynDays.trim()
                    .length() == 0) ? 1 : new Integer(extStkTxSynDays);

            // The NOT EXISTS skips a document already registered for DRP_CP under any of 20001,
            // 20002 or 20012, not just the process chosen below. GROUP BY folds the many
            // transaction rows of one document into a single row.
            String sqlSelect = " SELECT A.WAREH_ID,A.DOC_TYPE,A.DOC_UNIT_ID,A.DOC_NUM,"
                    + " C.DOC_DATE,  C.SRC_DOC_TYPE,  C.SRC_DOC_UNIT_ID,"
                    + " C.SRC_DOC_NUM, C.DR_TYPE, C.OPR_ID"
                    + "   FROM WAREH_STK_TX A  LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID=B.UNIT_ID) "
                    + " LEFT OUTER JOIN STB C ON (A.DOC_UNIT_ID=C.UNIT_ID AND A.DOC_NUM=C.STB_NUM) "
                    + " WHERE A.TX_TIME>=$NOW$-"
                    + days
                    + (docTypes.length() > 0 ? " AND  A.DOC_TYPE NOT IN ("
                            + docTypes + ")" : "")
                    + " AND NOT EXISTS (SELECT 1 FROM SCALER_INTF_DOC_TASK B WHERE(A.DOC_TYPE=B.TASK_DOC_TYPE AND A.DOC_UNIT_ID=B.TASK_DOC_UNIT_ID AND A.DOC_NUM=B.TASK_DOC_NUM "
                    + " AND B.PROCESS_ID IN ('"
                    + "20001"
                    + "' , '"
                    + "20002"
                    + "', '"
                    + "20012"
                    + "')"
                    + "AND B.INTF_DICT='"
                    + ExtInterfaceDict.DRP_CP
                    + "')) "
                    + " GROUP BY A.DOC_TYPE,A.DOC_UNIT_ID,A.DOC_NUM,A.WAREH_ID, C.DOC_DATE, C.SRC_DOC_TYPE,  C.SRC_DOC_UNIT_ID, C.SRC_DOC_NUM, C.DR_TYPE, C.OPR_ID   "
                    + "";

            ProvideHelper.composeSql(st, sqlSelect, "", "", "", "", filter,
                    null);

            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            if (ds != null && ds.recordCount() > 0) {
                SysPersonnelHome sysPersonnelHome = WaiterFactory
                        .getWaiter(SysPersonnelHome.class);
                for (int i = 0; i < ds.recordCount(); i++) {
                    Record rc = ds.getRecord(i);
                    String intfDict = ExtInterfaceDict.DRP_CP;// 接口Dict
                    String processId = "20012";// 接口Process

                    String taskDocType = rc.getField("DOC_TYPE").getString();

                    String taskDocNum = rc.getField("DOC_NUM").getString();

                    BigDecimal taskDocUnitId = rc.getField("DOC_UNIT_ID")
                            .getNumber();
                    BigDecimal warehId = rc.getField("WAREH_ID").getNumber();
                    Date docDate = rc.getField("DOC_DATE").getDate();

                    BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID")
                            .getNumber();
                    String srcDocType = rc.getField("SRC_DOC_TYPE").getString();
                    String srcDocNum = rc.getField("SRC_DOC_NUM").getString();

                    BigDecimal oprId = rc.getField("OPR_ID").getNumber(); // 操作员id（如果是接口生成的操作员，则不予生成接口需求）

                    BigDecimal delivWarehId = null; // 出货仓库ID
                    BigDecimal rcvWarehId = null; // 收货仓库ID
                    BigDecimal delivUnitId = null; // 发货仓库所属主体ID
                    BigDecimal rcvUnitId = null; // 收货仓库所属主体ID

                    // Only GDN and GRN fill a delivery or receiving side. Any other type registers
                    // with all four sides null.
                    if ("GDN".equals(taskDocType)) {
                        delivWarehId = warehId;
                        delivUnitId = taskDocUnitId;
                    } else if ("GRN".equals(taskDocType)) {
                        rcvWarehId = warehId;
                        rcvUnitId = taskDocUnitId;
                    }

                    // These skips come after the side mapping and before any registration. Skipped
                    // documents stay eligible on the next run until they fall out of the day
                    // window.
                    if (!DataHelper.isCpWareh(warehId)) {
                        continue;
                    }

                    // 来源单据类型为RLB的单据不再产生接口需求到CP
                    if (srcDocType != null && srcDocType.equals("RLB")) {
                        continue;
                    }

                    // SRC_DOC_NUM以'CP_'开头的单据 则不再产生接口需求到CP
                    if (srcDocNum != null && srcDocNum.startsWith("CP_")) {
                        continue;
                    }

                    // 接口用户（编码以INTF开头）产生的单据不再做处理
                    if (oprId != null
                            && oprId.compareTo(BigDecimal.ZERO) > 0
                            && sysPersonnelHome.getCode(oprId).startsWith(
                                    "INTF")) {
                        continue;
                    }

                    // GRN always maps to 20002. Any other document type maps to 20012 when its
                    // source is SAN or STT, otherwise to 20001.
                    try {
                        if ("GRN".equals(taskDocType)) {
                            processId = "20002";
                        } else {
                            if (srcDocType.equals("SAN")
                                    || srcDocType.equals("STT")) {
                                processId = "20012";
                            } else {
                                processId = "20001";
                            }
                        }

                        HashMap<String, Object> options = new HashMap();
                        options.put("INTF_DICT", intfDict);
                        options.put("PROCESS_ID", processId);
                        options.put("TASK_DOC_TYPE", taskDocType);
                        options.put("TASK_DOC_UNIT_ID", taskDocUnitId);
                        options.put("TASK_DOC_NUM", taskDocNum);
                        options.put("TASK_DOC_DATE", new java.sql.Date(docDate
                                .getTime()));
                        options.put("DELIV_UNIT_ID", delivUnitId);
                        options.put("DELIV_WAREH_ID", delivWarehId);
                        options.put("RCV_UNIT_ID", rcvUnitId);
                        options.put("RCV_WAREH_ID", rcvWarehId);
                        options.put("TASK_SRC_DOC_TYPE", srcDocType);
                        options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
                        options.put("TASK_SRC_DOC_NUM", srcDocNum);
                        options.put("TTL_QTY", null);
                        options.put("TTL_VAL", null);
                        options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
                        options.put("HANDLED_TIME", null);
                        options.put("HANDLED_LOG", null);
                        options.put("REL_DOC_TYPE", null);
                        options.put("REL_DOC_UNIT_ID", null);
                        options.put("REL_DOC_NUM", null);
                        options.put("REL_SRC_DOC_TYPE", null);
                        options.put("REL_SRC_DOC_UNIT_ID", null);
                        options.put("REL_SRC_DOC_NUM", null);
                        options.put("REMARKS", null);
                        // 查询接口平台是否已存在此任务
                        ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory
                                .getWaiter(ExtInterfaceDocTaskHome.class);
                        VariantHolder<Object> list = new VariantHolder();
                        list.value = new TransientRecordSet();

                        // The five-part key must match the columns the NOT EXISTS above checks.
                        // The task is registered only when get finds nothing under this key.
                        Object[] taskKey = new Object[] { intfDict, processId,
                                taskDocType, taskDocUnitId, taskDocNum };

                        // 如果不存在，继续登记
                        if (!extInterfaceDocTaskHome.get(taskKey, list, errMsg)) {
                            if (!extInterfaceDocTaskHome.register(taskKey,
                                    options, errMsg)) {
                                throw new Exception(errMsg.value);
                            }
                        }
                    } catch (Exception e) {
                        // Failures here are only logged under CP_TK_TX with no rollback. One bad
                        // document does not stop the others, and the method still returns true.
                        String taskDocUnitCode = DataHelper
                                .getOwnerCodeByWareh(warehId);
                        String message = "登记CP库存事务单据【" + taskDocType + "-"
                                + taskDocUnitCode + "-" + taskDocNum
                                + "】到接口平台失败："
                                + (e.getMessage() == null ? "" + e : e
                                        .getMessage());

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("INTF_CODE", "CP_TK_TX");
                        map.put("LOG", message);
                        DataHelper.logErr(map);
                    }
                }
            }

            st.close();

            // True means the scan finished, even if some documents failed to register.
            return true;
        } catch (Exception exception) {
            ExceptionFormat.format(exception, errMsg);
            // Undoes everything registered earlier in this run, not only the current document.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * 查找未处理的SW出库单(EXT_GDN)，登记到接口平台，并更新其同步标记和处理状态
     */
    public boolean regGdn(Object filter, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            RecordSet ds = new RecordSet();
            StringBuffer where = new StringBuffer();
            String sqlSelect = "SELECT "
                    + " B.UNIT_ID AS WAREH_ID, A.WAREH_CODE, A.GDN_NUM, C.UNIT_ID, A.UNIT_CODE, A.DOC_DATE,"
                    + " A.EXT_SYS_ID, A.SRC_DOC_TYPE,  D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_UNIT_CODE, A.SRC_DOC_NUM, "
                    + "  E.UNIT_ID AS RCV_UNIT_ID, A.RCV_UNIT_CODE, F.UNIT_ID AS RCV_WAREH_ID, A.RCV_WAREH_CODE, A.TTL_QTY,A.TTL_VAL,A.REMARKS "
                    + " FROM (((((EXT_GDN A "
                    + " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_CODE=B.UNIT_CODE) )"
                    + " LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_CODE=C.UNIT_CODE)) "
                    + " LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE=D.UNIT_CODE)) "
                    + " LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_CODE=E.UNIT_CODE)) "
                    + " LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_CODE=F.UNIT_CODE))";

            where.append(" A.SYN_FLAG=:SYN_FLAG AND "
                    + "(A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");

            // DESC applies only to GDN_NUM. SYN_TIME and WAREH_CODE sort ascending.
            String orderBy = " A.SYN_TIME, A.WAREH_CODE, A.GDN_NUM  DESC ";

            ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "",
                    orderBy, filter, null);

            st.setString("SYN_FLAG", "F");
            st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
            st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);

            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            if (ds != null && ds.recordCount() > 0) {
                for (int i = 0; i < ds.recordCount(); i++) {
                    Record rc = ds.getRecord(i);

                    String docNum = rc.getField("GDN_NUM").getString();
                    String intfDict = ExtInterfaceDict.CP_DRP;
                    String processId = "10006";
                    String delivWarehCode = rc.getField("WAREH_CODE")
                            .getString();
                    BigDecimal delivWarehId = rc.getField("WAREH_ID")
                            .getNumber();
                    String rcvWarehCode = rc.getField("RCV_WAREH_CODE")
                            .getString();
                    BigDecimal rcvWarehId = rc.getField("RCV_WAREH_ID")
                            .getNumber();
                    BigDecimal delivUnitId = rc.getField("UNIT_ID").getNumber();
                    BigDecimal rcvUnitId = rc.getField("RCV_UNIT_ID")
                            .getNumber();

                    String srcDocType = rc.getField("SRC_DOC_TYPE").getString();
                    String srcDocNum = rc.getField("SRC_DOC_NUM").getString();
                    BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID")
                            .getNumber();

                    try {
                        // An unknown warehouse code throws into the catch below. That marks the
                        // row FAIL with SYN_FLAG=T, so this query never picks it up again.
                        if (delivWarehId == null
                                || delivWarehId.compareTo(BigDecimal.ZERO) <= 0) {
                            throw new Exception(
                                    "无法生成出库单，仓库编号【"
                                            + delivWarehCode
                                            + "】不存在，未找到对应的仓库ID");
                        }

                        // The task's unit is the warehouse owner looked up by code. It replaces
                        // the UNIT_ID joined from UNIT_CODE in the query.
                        BigDecimal unitId = DataHelper
                                .getOwnerIdByWareh(delivWarehCode);
                        delivUnitId = unitId;

                        // The receiving unit is looked up only when the receiving warehouse code
                        // resolved to an id. Otherwise it stays null.
                        rcvUnitId = rcvWarehId == null ? null : DataHelper
                                .getOwnerIdByWareh(rcvWarehCode);

                        // 如果有来源单据但未找到来源单据主体，则来源单据主体=出货仓库所属主体
                        srcDocUnitId = srcDocNum != null
                                && srcDocNum.trim().length() > 0
                                && (srcDocUnitId == null || srcDocUnitId
                                        .compareTo(BigDecimal.ZERO) <= 0) ? delivUnitId
                                : srcDocUnitId;

                        Date docDate = rc.getField("DOC_DATE").getDate();

                        BigDecimal ttlQty = rc.getField("TTL_QTY").getNumber();
                        BigDecimal ttlVal = rc.getField("TTL_VAL").getNumber();
                        String remarks = rc.getField("REMARKS").getString();

                        HashMap<String, Object> options = new HashMap();
                        options.put("INTF_DICT", intfDict);
                        options.put("PROCESS_ID", processId);
                        options.put("TASK_DOC_TYPE", "GDN");
                        options.put("TASK_DOC_UNIT_ID", unitId);
                        options.put("TASK_DOC_NUM", docNum);
                        options.put("TASK_DOC_DATE", new java.sql.Date(docDate
                                .getTime()));
                        options.put("DELIV_UNIT_ID", unitId);
                        options.put("DELIV_WAREH_ID", delivWarehId);
                        options.put("RCV_UNIT_ID", rcvUnitId);
                        options.put("RCV_WAREH_ID", rcvWarehId);
                        options.put("TASK_SRC_DOC_TYPE", srcDocType);
                        options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
                        options.put("TASK_SRC_DOC_NUM", srcDocNum);
                        options.put("TTL_QTY", ttlQty);
                        options.put("TTL_VAL", ttlVal);
                        options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
                        options.put("HANDLED_TIME", null);
                        options.put("HANDLED_LOG", null);
                        options.put("REL_DOC_TYPE", null);
                        options.put("REL_DOC_UNIT_ID", null);
                        options.put("REL_DOC_NUM", null);
                        options.put("REL_SRC_DOC_TYPE", null);
                        options.put("REL_SRC_DOC_UNIT_ID", null);
                        options.put("REL_SRC_DOC_NUM", null);
                        options.put("REMARKS", remarks);

                        ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory
                                .getWaiter(ExtInterfaceDocTaskHome.class);

                        VariantHolder<Object> list = new VariantHolder();
                        list.value = new TransientRecordSet();

                        Object[] taskKey = new Object[] { intfDict, processId,
                                "GDN", unitId, docNum };

                        // There is no get before register here. Repeat registration is kept off
                        // only by SYN_FLAG turning to T below, on success and on failure alike.
                        if (!scalerInterfaceDocTaskHome.register(taskKey,
                                options, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        String handMsg = "已登记SW出库单【" + docNum + "】到接口平台，等待处理";

                        // Re-preparing the shared statement is possible because the select result
                        // was already copied into ds.
                        st.prepare("UPDATE EXT_GDN SET SYN_FLAG=:SYN_FLAG,  "
                                + "HAND_STATUS=:HAND_STATUS,  HAND_TIME=:HAND_TIME, "
                                + "HAND_MSG=:HAND_MSG  WHERE WAREH_CODE=:WAREH_CODE AND GDN_NUM=:DOC_NUM ");

                        st.setString("WAREH_CODE", delivWarehCode);
                        st.setString("DOC_NUM", docNum);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.PEND);
                        st.setString("HAND_MSG", handMsg);
                        // HAND_TIME stays null while the task is pending. Only the failure path
                        // stamps it with the server time.
                        st.setTimestamp("HAND_TIME", null);

                        st.executeUpdate();
                    } catch (Exception e) {
                        String remarks = "登记SW出库单【" + docNum + "】到接口平台失败："
                                + (e.getMessage() == null ? "" + e : e
                                        .getMessage());

                        SysInformationHome sysInformation = WaiterFactory
                                .getWaiter(SysInformationHome.class);// 获取时间

                        Date now = sysInformation.now();

                        // Writes the failure onto the source row, so the error stays with the
                        // document and the rest of the batch goes on. An exception thrown here
                        // escapes to the outer catch and rolls back the run.
                        st.prepare("UPDATE EXT_GDN SET SYN_FLAG=:SYN_FLAG,  "
                                + "HAND_STATUS=:HAND_STATUS,  HAND_TIME=:HAND_TIME, "
                                + "HAND_MSG=:HAND_MSG  WHERE WAREH_CODE=:WAREH_CODE AND GDN_NUM=:DOC_NUM ");

                        st.setString("WAREH_CODE", delivWarehCode);
                        st.setString("DOC_NUM", docNum);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
                        st.setString("HAND_MSG", remarks);
                        st.setTimestamp("HAND_TIME",
                                new Timestamp(now.getTime()));

                        st.executeUpdate();

                        System.out.println(remarks);
                    }
                }
            }

            st.close();

            return true;
        } catch (Exception exception) {
            ExceptionFormat.format(exception, errMsg);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * 登记SW入库单据到接口平台
     */
    public boolean regGrn(Object filter, VariantHolder<String> errMsg)
            throws RemoteException {

        try {

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            RecordSet ds = new RecordSet();

            StringBuffer where = new StringBuffer();

            /**
             * 查询SW待登记的单据记录
             */
            String sqlSelect = " SELECT"
                    + "  B.UNIT_ID AS WAREH_ID, A.WAREH_CODE, A.GRN_NUM, C.UNIT_ID, A.UNIT_CODE, A.DOC_DATE, A.EXT_SYS_ID, A.SRC_DOC_TYPE,"
                    + "  D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_UNIT_CODE, A.SRC_DOC_NUM,"
                    + "  E.UNIT_ID AS DELIV_UNIT_ID, A.DELIV_UNIT_CODE, F.UNIT_ID AS DELIV_WAREH_ID, A.DELIV_WAREH_CODE, A.TTL_QTY,"
                    + "A.TTL_VAL,A.REMARKS "
                    + " FROM (((((EXT_GRN A "
                    + " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_CODE=B.UNIT_CODE)) "
                    + " LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_CODE=C.UNIT_CODE)) "
                    + " LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE=D.UNIT_CODE)) "
                    + " LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_UNIT_CODE=E.UNIT_CODE)) "
                    + " LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_CODE=F.UNIT_CODE))";

            where
                    .append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
            // DESC applies only to GRN_NUM. SYN_TIME and WAREH_CODE sort ascending.
            String orderBy = " A.SYN_TIME, A.WAREH_CODE, A.GRN_NUM  DESC ";

            // The caller's filter is merged with the fixed WHERE clause, so it can only narrow the
            // set of pending rows.
            ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "",
                    orderBy, filter, null);

            // Only unsynchronised rows are selected, and rows already handled as SUCC or IGNO are
            // excluded. Rows with a null HAND_STATUS are kept explicitly, because NOT IN does not
            // match NULL.
            st.setString("SYN_FLAG", "F");
            st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
            st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);

            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            if (ds != null && ds.recordCount() > 0) {

                for (int i = 0; i < ds.recordCount(); i++) {

                    Record rc = ds.getRecord(i);

                    String docNum = rc.getField("GRN_NUM").getString(); // 单据编号

                    /*
                     * 接口字典
                     */
                    String intfDict = ExtInterfaceDict.CP_DRP;
                    String processId = "10007";
                    String rcvWarehCode = rc.getField("WAREH_CODE").getString(); // 收货仓编号
                    BigDecimal rcvWarehId = rc.getField("WAREH_ID").getNumber(); // 收货仓ID
                    String delivWarehCode = rc.getField("DELIV_WAREH_CODE")
                            .getString(); // 交货仓编号
                    BigDecimal delivWarehId = rc.getField("DELIV_WAREH_ID")
                            .getNumber(); // 交货仓ID
                    BigDecimal delivUnitId = rc.getField("DELIV_UNIT_ID")
                            .getNumber(); // 交货组织ID
                    BigDecimal rcvUnitId = rc.getField("UNIT_ID").getNumber(); // 收货组织ID
                    String srcDocType = rc.getField("SRC_DOC_TYPE").getString(); // 源单据类型
                    String srcDocNum = rc.getField("SRC_DOC_NUM").getString(); // 源单据编号
                    BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID")
                            .getNumber(); // 源单据组织ID

                    // A failure in one document is caught here and recorded on its own row. Only
                    // errors outside this block reach the outer catch.
                    try {

                        // The LEFT OUTER JOIN yields a null WAREH_ID when WAREH_CODE matches no
                        // SYS_UNIT row. Throwing here sends the row to the inner catch, so it is
                        // marked FAIL and the rest of the batch still runs.
                        if (rcvWarehId == null || rcvWarehId.compareTo(BigDecimal.ZERO) <= 0) {
                            throw new Exception("无法生成入库单，仓库编号【"+rcvWarehCode+"】不存在，未找到对应的仓库ID");
                        }

                        /*
                         * 取收货仓对应的系统内组织
                         */
                        BigDecimal unitId = DataHelper.getOwnerIdByWareh(rcvWarehCode);
                        // The UNIT_ID read by the query is replaced with the owner of the
                        // receiving warehouse. The task key and RCV_UNIT_ID therefore always
                        // follow the warehouse, not A.UNIT_CODE.
                        rcvUnitId = unitId;

                        // The delivering organisation is looked up only when the delivering
                        // warehouse code resolved to an ID. Otherwise both delivery fields are
                        // registered as null.
                        delivUnitId = (delivWarehId != null) ? DataHelper
                                .getOwnerIdByWareh(delivWarehCode) : null;

                        // Falls back to the receiving organisation only when a source document
                        // number is present. For example, SRC_DOC_NUM "PO001" with SRC_DOC_UNIT_ID
                        // null or 0 takes rcvUnitId. A blank SRC_DOC_NUM keeps the queried value,
                        // even if that value is null.
                        srcDocUnitId = (srcDocNum != null
                                && srcDocNum.trim().length() > 0 && (srcDocUnitId == null || srcDocUnitId
                                .compareTo(BigDecimal.ZERO) <= 0)) ? rcvUnitId
                                : srcDocUnitId; // 有源单据编号但无源单据组织时，使用收货组织

                        Date docDate = rc.getField("DOC_DATE").getDate(); // 单据日期
                        BigDecimal ttlQty = rc.getField("TTL_QTY").getNumber(); // 总数量
                        BigDecimal ttlVal = rc.getField("TTL_VAL").getNumber(); // 总金额
                        String remarks = rc.getField("REMARKS").getString(); // 单据备注

                        /*
                         * 登记SW数据到接口平台
                         */
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        options.put("INTF_DICT", intfDict);
                        options.put("PROCESS_ID", processId);
                        options.put("TASK_DOC_TYPE", "GRN");
                        options.put("TASK_DOC_UNIT_ID", unitId);
                        options.put("TASK_DOC_NUM", docNum);
                        options.put("TASK_DOC_DATE", new java.sql.Date(docDate
                                .getTime()));
                        options.put("DELIV_UNIT_ID", delivUnitId); // 可空
                        options.put("DELIV_WAREH_ID", delivWarehId); // 可空
                        options.put("RCV_UNIT_ID", rcvUnitId);
                        options.put("RCV_WAREH_ID", rcvWarehId);
                        options.put("TASK_SRC_DOC_TYPE", srcDocType);
                        options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
                        options.put("TASK_SRC_DOC_NUM", srcDocNum);
                        options.put("TTL_QTY", ttlQty);
                        options.put("TTL_VAL", ttlVal);
                        options.put("HANDLED_STATUS", ExtInterfaceResult.PEND); // 待处理
                        options.put("HANDLED_TIME", null); // 处理时间
                        options.put("HANDLED_LOG", null); // 处理信息
                        options.put("REL_DOC_TYPE", null); // 可空
                        options.put("REL_DOC_UNIT_ID", null); // 可空
                        options.put("REL_DOC_NUM", null); // 可空
                        options.put("REL_SRC_DOC_TYPE", null); // 可空
                        options.put("REL_SRC_DOC_UNIT_ID", null); // 可空
                        options.put("REL_SRC_DOC_NUM", null); // 可空
                        options.put("REMARKS", remarks);

                        ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory
                                .getWaiter(ExtInterfaceDocTaskHome.class);

                        VariantHolder<Object> list = new VariantHolder<Object>();
                        list.value = new TransientRecordSet();

                        // The key elements (dictionary, process, document type, unit ID, document
                        // number) match INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID and
                        // TASK_DOC_NUM in the options map. Changing one without the other makes
                        // the key and the task fields disagree.
                        Object[] taskKey = { intfDict, processId,
                                "GRN", unitId, docNum };

                        // 注册到接口平台
                        if (!scalerInterfaceDocTaskHome
                                .register(taskKey, options, errMsg))
                            throw new Exception(errMsg.value);

                        String handMsg = "已登记SW入库单【" + docNum + "】到接口平台，等待处理"; // 登记信息

                        // 更新EXT_GRN表处理信息
                        st
                                .prepare("UPDATE EXT_GRN SET SYN_FLAG=:SYN_FLAG, "
                                        + " HAND_STATUS=:HAND_STATUS, "
                                        + " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
                                        + " WHERE WAREH_CODE=:WAREH_CODE AND GRN_NUM=:DOC_NUM ");
                        // The row is located by the original WAREH_CODE and GRN_NUM read from the
                        // query, not by any resolved ID.
                        st.setString("WAREH_CODE", rcvWarehCode);
                        st.setString("DOC_NUM", docNum);
                        // SYN_FLAG becomes T on both success and failure. The query selects only
                        // F, so a row is never picked up again unless SYN_FLAG is reset to F.
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.PEND);
                        st.setString("HAND_MSG", handMsg);
                        // HAND_TIME stays null while the task is pending. Only the failure path
                        // stamps a time.
                        st.setTimestamp("HAND_TIME", null); // 处理时间
                        st.executeUpdate();

                        st.close();

                    } catch (Exception e) {

                        // When the exception has no message, the exception itself is concatenated,
                        // which gives its class name, so HAND_MSG is never left with just "null".
                        String remarks = "登记SW入库单失败【" + docNum
                                + "】失败："
                                + (e.getMessage() == null ? e : e.getMessage()); // 单据备注

                        SysInformationHome sysInformation = WaiterFactory
                                .getWaiter(SysInformationHome.class);
                        // The failure time comes from the system information service rather than
                        // the local clock, so HAND_TIME follows the server's time.
                        Date now = sysInformation.now();

                        // 更新EXT_GRN表处理信息
                        st
                                .prepare("UPDATE EXT_GRN SET SYN_FLAG=:SYN_FLAG, "
                                        + " HAND_STATUS=:HAND_STATUS, "
                                        + " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
                                        + " WHERE WAREH_CODE=:WAREH_CODE AND GRN_NUM=:DOC_NUM ");
                        st.setString("WAREH_CODE", rcvWarehCode);
                        st.setString("DOC_NUM", docNum);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
                        st.setString("HAND_MSG", remarks);
                        st.setTimestamp("HAND_TIME", new Timestamp(now
                                .getTime()));
                        st.executeUpdate();
                        st.close();

                    }
                }
            }

            st.close();
        } catch (Exception ex) {
            // An error outside the per-row handling marks the whole transaction for rollback. That
            // also discards the status updates already written for earlier rows in this call.
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * 登记SW积分调整单到接口平台
     */
    public boolean regBpb(Object filter, VariantHolder<String> errMsg)
            throws RemoteException {

        try {

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            RecordSet ds = new RecordSet();

            StringBuffer where = new StringBuffer();

            /**
             * 查询SW待登记的单据记录
             */
            String sqlSelect = "SELECT"
                    + " B.UNIT_ID , A.UNIT_CODE, A.BPB_NUM, A.DOC_DATE, "
                    + " A.REMARKS "
                    + " FROM EXT_BPB A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE) ";

            where
                    .append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
            // DESC applies only to BPB_NUM. The other sort keys are ascending.
            String orderBy = " A.SYN_TIME, A.UNIT_CODE, A.BPB_NUM  DESC ";

            ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "",
                    orderBy, filter, null);

            st.setString("SYN_FLAG", "F");
            st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
            st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);

            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

            if (ds != null && ds.recordCount() > 0) {

                for (int i = 0; i < ds.recordCount(); i++) {

                    Record rc = ds.getRecord(i);

                    String docNum = rc.getField("BPB_NUM").getString(); // 单据编号

                    /*
                     * 接口字典
                     */
                    String intfDict = ExtInterfaceDict.CP_DRP;
                    String processId = "10005";
                    String unitCode = rc.getField("UNIT_CODE").getString(); // 组织编号
                    BigDecimal unitId = rc.getField("UNIT_ID").getNumber(); // 组织ID

                    try {

                        // As with the warehouse check for GRN, an unmatched UNIT_CODE gives a null
                        // UNIT_ID through the LEFT JOIN and is recorded as a failure on that row.
                        if (unitId == null
                                || unitId.compareTo(BigDecimal.ZERO) <= 0) {
                            throw new Exception("无法生成积分调整单，组织编号【"
                                    + unitCode + "】不存在，未找到对应的组织ID");
                        }

                        Date docDate = rc.getField("DOC_DATE").getDate(); // 单据日期
                        String remarks = rc.getField("REMARKS").getString(); // 单据备注

                        /*
                         * 登记SW数据到接口平台
                         */
                        HashMap<String, Object> options = new HashMap<String, Object>();
                        options.put("INTF_DICT", intfDict);
                        options.put("PROCESS_ID", processId);
                        options.put("TASK_DOC_TYPE", "BPB");
                        options.put("TASK_DOC_UNIT_ID", unitId);
                        options.put("TASK_DOC_NUM", docNum);
                        options.put("TASK_DOC_DATE", new java.sql.Date(docDate
                                .getTime()));
                        // An adjustment document has no receiving side. Its own organisation is
                        // registered as the delivering unit, and all receiving, source and total
                        // fields are null.
                        options.put("DELIV_UNIT_ID", unitId); // 可空
                        options.put("DELIV_WAREH_ID", null); // 可空
                        options.put("RCV_UNIT_ID", null);
                        options.put("RCV_WAREH_ID", null);
                        options.put("TASK_SRC_DOC_TYPE", null);
                        options.put("TASK_SRC_DOC_UNIT_ID", null);
                        options.put("TASK_SRC_DOC_NUM", null);
                        options.put("TTL_QTY", null);
                        options.put("TTL_VAL", null);
                        options.put("HANDLED_STATUS", ExtInterfaceResult.PEND); // 待处理
                        options.put("HANDLED_TIME", null); // 处理时间
                        options.put("HANDLED_LOG", null); // 处理信息
                        options.put("REL_DOC_TYPE", null); // 可空
                        options.put("REL_DOC_UNIT_ID", null); // 可空
                        options.put("REL_DOC_NUM", null); // 可空
                        options.put("REL_SRC_DOC_TYPE", null); // 可空
                        options.put("REL_SRC_DOC_UNIT_ID", null); // 可空
                        options.put("REL_SRC_DOC_NUM", null); // 可空
                        options.put("REMARKS", remarks + " ");

                        ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = WaiterFactory
                                .getWaiter(ExtInterfaceDocTaskHome.class);

                        VariantHolder<Object> list = new VariantHolder<Object>();
                        list.value = new TransientRecordSet();

                        Object[] taskKey = { intfDict, processId,
                                "BPB", unitId, docNum };

                        // 注册到接口平台
                        if (!scalerInterfaceDocTaskHome
                                .register(taskKey, options, errMsg))
                            throw new Exception(errMsg.value);

                        String handMsg = "已登记SW积分调整单【" + docNum + "】到接口平台，等待处理"; // 登记信息

                        // 更新EXT_BPB表处理信息
                        st
                                .prepare("UPDATE EXT_BPB SET SYN_FLAG=:SYN_FLAG, "
                                        + " HAND_STATUS=:HAND_STATUS, "
                                        + " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
                                        + " WHERE UNIT_CODE=:UNIT_CODE AND BPB_NUM=:DOC_NUM ");
                        // The row is located by the original UNIT_CODE and BPB_NUM read from the
                        // query, which are the staging table's own key columns.
                        st.setString("UNIT_CODE", unitCode);
                        st.setString("DOC_NUM", docNum);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.PEND);
                        st.setString("HAND_MSG", handMsg);
                        st.setTimestamp("HAND_TIME", null); // 处理时间
                        st.executeUpdate();

                        st.close();

                    } catch (Exception e) {

                        String remarks = "登记SW积分调整单失败【" + docNum
                                + "】失败："
                                + (e.getMessage() == null ? e : e.getMessage()); // 单据备注

                        SysInformationHome sysInformation = WaiterFactory
                                .getWaiter(SysInformationHome.class);
                        Date now = sysInformation.now();

                        // 更新EXT_BPB表处理信息
                        st
                                .prepare("UPDATE EXT_BPB SET SYN_FLAG=:SYN_FLAG, "
                                        + " HAND_STATUS=:HAND_STATUS, "
                                        + " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
                                        + " WHERE UNIT_CODE=:UNIT_CODE AND BPB_NUM=:DOC_NUM ");
                        st.setString("UNIT_CODE", unitCode);
                        st.setString("DOC_NUM", docNum);
                        st.setString("SYN_FLAG", "T");
                        st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
                        st.setString("HAND_MSG", remarks);
                        st.setTimestamp("HAND_TIME", new Timestamp(now
                                .getTime()));
                        st.executeUpdate();
                        st.close();

                    }
                }
            }

            st.close();
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    private List<HashMap<String, Object> > getRlbSellers(Object key) throws Exception {
        List<HashMap<String, Object> > sellerList = new ArrayList<HashMap<String, Object> >();

        BigDecimal _ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		
        VariantHolder<Object> _data = new VariantHolder<Object>();
        VariantHolder<String> _errMsg = new VariantHolder<String>();
        _data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet() };
        RetailBillHome retailBillHome = WaiterFactory.getWaiter(RetailBillHome.class);
        if (!retailBillHome.get(key, _data, _errMsg)) {  
            throw new Exception(_errMsg.value);
        }  
        RecordSet ds = ((RecordSet[]) _data.value)[0];
        RecordSet dtlDs = ((RecordSet[]) _data.value)[1];
        RecordSet slrDs = ((RecordSet[]) _data.value)[4];
		
        BigDecimal shopId = (BigDecimal) ((Object[])key)[0];
        BigDecimal unitId = ds.getRecord(0).getField("UNIT_ID").getNumber();
        BigDecimal sellerId = dtlDs.getRecord(0).getField("SELLER_ID").getNumber();
		
        if (sellerId == null || sellerId.compareTo(BigDecimal.ZERO) == 0) {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", _ownerId);
            return sellerList;
        }
	    
        SysPersonnelHome prsnl = WaiterFactory.getWaiter(SysPersonnelHome.class);
        VariantHolder<Object> prsnlData = new VariantHolder<Object>();
        prsnlData.value = new TransientRecordSet();
	    
        // seller groups are read under the bill's unit; the original owner is restored at the end
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",  unitId);
        SellerGroupHome sg = WaiterFactory.getWaiter(SellerGroupHome.class);
        VariantHolder<Object> sgData = new VariantHolder<Object>();
        sgData.value = new TransientRecordSet();
        HashMap<String, Object> filter = new HashMap<String, Object>();
        ConditionTree filterTree = new ConditionTree();
        filterTree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode node = new ConditionLeafNode("SHOP_ID", 1, "=");
        node.setNumber(shopId);
        filterTree.addChildLast(filterTree.getRoot(), node);
        filter.put("filter", filterTree); 
        if(!sg.list(filter, sgData, _errMsg)){
            throw new Exception(_errMsg.value);
        }
        RecordSet sgRecordSet = (RecordSet) sgData.value;
	    
        int index = sgRecordSet.locate(0, "SG_ID", sellerId, 0);
	    
        if(index>=0){
            _data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet()};
            Object sgKey = new Object[]{shopId,sellerId};
            if (!sg.get(sgKey, _data, _errMsg)) {  
                throw new Exception(_errMsg.value);
            }
            RecordSet dtlRs = ((RecordSet[]) _data.value)[1];
            if(dtlRs.recordCount()>0){
                for(int i=0;i<dtlRs.recordCount();i++){
                    HashMap<String, Object> sellerMap = new HashMap<String, Object>();
                    sellerMap.put("sellerCode", dtlRs.getRecord(i).getField("EMPL_NUM").getString());
                    sellerMap.put("weight", dtlRs.getRecord(i).getField("WEIGHT").getNumber());
                    sellerList.add(sellerMap);
                }
            }else if(slrDs.recordCount()>0){
                for(int i=0;i<slrDs.recordCount();i++){
                    BigDecimal slrId = slrDs.getRecord(i).getField("SELLER_ID").getNumber();
                    BigDecimal weight = slrDs.getRecord(i).getField("WEIGHT").getNumber();
                    HashMap<String, Object> sellerMap = new HashMap<String, Object>();
                    sellerMap.put("sellerCode", prsnl.getCode(slrId));
                    sellerMap.put("weight", weight);
                    sellerList.add(sellerMap);
                }
            }
        }else{
            HashMap<String, Object> sellerMap = new HashMap<String, Object>();
            sellerMap.put("sellerCode", prsnl.getCode(sellerId));
            sellerMap.put("weight", BigDecimal.ONE);
            sellerList.add(sellerMap);
        }
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", _ownerId);
        return sellerList;
    }

    private void regCustSynStatus(Object key,HashMap<String, Object> option) throws Exception{
	    
        try{
        	
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            BigDecimal custId = (BigDecimal) ((Object[])key)[0];
            BigDecimal custOwnerId =  (BigDecimal) ((Object[])key)[1];

            String synFlag = (String) option.get("SYN_FLAG");
            String synMsg = (String) option.get("SYN_MSG");
            synMsg = synMsg!=null && synMsg.trim().length() > 250 ? synMsg.substring(0,200) : synMsg;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformation.now();

            // each attribute is updated, and inserted when no row exists yet
            String updateSql1 = "UPDATE CUST_ATTR SET ATTR_VAL=:SYN_FLAG WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID "
                    + "AND ATTR_TYPE='SYN_FLAG'";
            String updateSql2 = "UPDATE CUST_ATTR SET ATTR_VAL=:SYN_MSG WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID "
                    + "AND ATTR_TYPE='SYN_MSG'";
            String updateSql3 = "UPDATE CUST_ATTR SET ATTR_VAL=:SYN_TIME WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID "
                    + "AND ATTR_TYPE='SYN_TIME'";
	    	
            String insertSql = "INSERT INTO CUST_ATTR (CUST_ID,OWNER_ID,ATTR_TYPE,ATTR_VAL) "
                    + "VALUES (:CUST_ID, :OWNER_ID, :ATTR_TYPE, :ATTR_VAL)";
            st.prepare(updateSql1);
            st.setBigDecimal("CUST_ID", custId);
            st.setBigDecimal("OWNER_ID", custOwnerId);
            st.setString("SYN_FLAG", synFlag);
            if(st.executeUpdate() ==0 ){
                st.prepare(insertSql);
                st.setBigDecimal("CUST_ID", custId);
                st.setBigDecimal("OWNER_ID", custOwnerId);
                st.setString("ATTR_TYPE", "SYN_FLAG");
                st.setString("ATTR_VAL", synFlag);
                st.executeUpdate();
            } 
	    	
            st.prepare(updateSql2);
            st.setBigDecimal("CUST_ID", custId);
            st.setBigDecimal("OWNER_ID", custOwnerId);
            st.setString("SYN_MSG", synMsg);
            if(st.executeUpdate() ==0 ){
                st.prepare(insertSql);
                st.setBigDecimal("CUST_ID", custId);
                st.setBigDecimal("OWNER_ID", custOwnerId);
                st.setString("ATTR_TYPE", "SYN_MSG");
                st.setString("ATTR_VAL", synMsg);
                st.executeUpdate();
            } 

            st.prepare(updateSql3);
            st.setBigDecimal("CUST_ID", custId);
            st.setBigDecimal("OWNER_ID", custOwnerId);
            st.setString("SYN_TIME", sdf.format(now.getTime()));
            if(st.executeUpdate() ==0 ){
                st.prepare(insertSql);
                st.setBigDecimal("CUST_ID", custId);
                st.setBigDecimal("OWNER_ID", custOwnerId);
                st.setString("ATTR_TYPE", "SYN_TIME");
                st.setString("ATTR_VAL", sdf.format(now.getTime()));
                st.executeUpdate();
            } 
	    	
            st.close();
	    	
        }catch(Exception e){
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public boolean modify(String ClazzName, Object key, Object data,
            VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
            VariantHolder<String> errMsg) throws RemoteException {
        try {
            EntityMonoEditable clazz = (EntityMonoEditable) WaiterFactory.getWaiter(Class.forName(ClazzName));
            if (!clazz.modify(key, data, newKey, dataBackfill, errMsg)) {
                throw new Exception(errMsg.value);
            }
            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean add(String ClazzName, Object key, Object data,
            VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
            VariantHolder<String> errMsg) throws RemoteException {
        try { 
            EntityMonoEditable clazz = (EntityMonoEditable) WaiterFactory.getWaiter(Class.forName(ClazzName));
            if (!clazz.add(key, data, newKey, dataBackfill, errMsg)) {
                throw new Exception(errMsg.value);
            }
            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }
}
