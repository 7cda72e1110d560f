package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.HttpUtil;
import com.jalratro.crosslink.victor.interfacemonitor.util.JsonHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;
import com.jalratro.crosslink.victor.interfacemonitor.util.UrlCfgUtil;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

    /**
     * 资源包
     */
    private static final ResourceBundle res = ResourceBundle
            .getBundle(ExtInterfaceDocTaskWaiter.class.getPackage().getName() + ".Res"); //$NON-NLS-1$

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
            CustomerHome customerHome = (CustomerHome) WaiterFactory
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
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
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
                SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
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
}
