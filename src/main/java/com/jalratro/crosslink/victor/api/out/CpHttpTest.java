/*
 * Builds sample request bodies for a remote gateway, sends them, and prints what comes back, one
 * static method per gateway endpoint. Each method puts header fields into a HashMap, attaches one
 * or more lists of line maps, and turns the whole map into JSON with JsonHelper.map2json. It then
 * posts that JSON with HttpUtil.doPostByJson, writes the URL, request and response through
 * LoggerManager.logStr, and parses the reply into a map to print resultCode and resultMsg. The
 * methods share no state, so they can run in any order, but main invokes only N002Test.
 */
package com.jalratro.crosslink.victor.api.out;

import com.jalratro.crosslink.victor.interfacemonitor.util.HttpUtil;
import com.jalratro.crosslink.victor.interfacemonitor.util.JsonHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 第三方系统调用接口示例
 */
public class CpHttpTest {

    /**
     * Runs only the allocation-order sample; any exception from building, posting, logging or
     * parsing ends up here, and only its message is printed, without a stack trace.
     */
    public static void main(String[] args) {
        try {
            new CpHttpTest();
            N002Test();//同步库存分配单
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 同步库存分配单
     *
     * @throws Exception
     */
    public static void N002Test() throws Exception {
        // Each method posts to its own fixed path on the same gateway host, so switching
        // environments means editing all four URLs.
        String url = "http://203.0.113.10/example-center-gateway/v1/sync/inventory/saveApply";
        // HashMap keeps no insertion order, so the receiver must read the fields by key name, not
        // by position in the JSON.
        HashMap<String, Object> orderMap = new HashMap<String, Object>();
        orderMap.put("orderNo", "DRP2019001");//系统订单号
        orderMap.put("sourceOrderNo", "ST201907080001");//源单号（U8系统单号）
        orderMap.put("transferType", 4);  //仓库类型(1	虚拟出，2	虚拟入，3	实体出，4	实体入)
        orderMap.put("applyBusinessType", "ZY2");  //申请业务类型（ZY1:请货申请，ZY2:调拨申请）
        orderMap.put("contractNo", "1111");  //合同号
        orderMap.put("applyPerson", "张三");  //申请人
        orderMap.put("operuserDate", "2019-9-09 08:59:00");
        orderMap.put("supplierCode", "1001500");   //配给方编码
        orderMap.put("supplierName", "示例服装公司");  //配给方名称
        orderMap.put("customerCode", "10015");  //接货方编码
        orderMap.put("customerName", "洛阳");  //接货方名称
        orderMap.put("channel", 1003); //单据来源
        orderMap.put("remark", "接口联调测试数据"); //备注
        // HashMap accepts a null value, so the key is present in the map; whether it shows up as
        // JSON null or is dropped depends on JsonHelper.map2json.
        orderMap.put("updateDate", null); //最新修订时间(储存的是服务器时间)
        orderMap.put("def1", "");    //自定义字段1
        orderMap.put("def2", "");    //自定义字段2
        orderMap.put("def3", "");    //自定义字段3
        // 构建货品明细
        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
        // First detail line; every line repeats both warehouse codes, so one order can carry lines
        // from different warehouses.
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("itemCode", "ERS17342721");
        item.put("sku", "ERS17342721T000");
        item.put("lineNum", "1");  //明细行号
        item.put("size", "");  //货品尺寸
        item.put("name", ""); //货品名称
        item.put("num", 1); //请货数量
        item.put("outWarehouseCode", "1054"); //配给方仓库，供货方
        item.put("inWarehouseCode", "5039"); //接货方仓库
        item.put("price", 1000);
        item.put("discountPrice", 890);
        item.put("amount", 900); //折后金额
        item.put("produceCode", "PC1000"); //产品批次号
        item.put("batchCode", "BC1000"); //物流匹配号
        item.put("def1", "");    //自定义字段1
        item.put("def2", "");    //自定义字段2
        item.put("def3", "");    //自定义字段3
        detailList.add(item);

        // A fresh map is required here: reusing the previous map would add the same object to the
        // list twice, and these puts would overwrite the first line's values.
        item = new HashMap<String, Object>();
        item.put("itemCode", "ERS17342721");
        item.put("sku", "ERS17342721T001");
        // lineNum is sent as a string in this request, while the retail order request sends it as
        // a number.
        item.put("lineNum", "1");  //明细行号
        item.put("size", "");  //货品尺寸
        item.put("name", ""); //货品名称
        item.put("num", 1); //请货数量
        item.put("outWarehouseCode", "1054"); //配给方仓库，供货方
        item.put("inWarehouseCode", "5039"); //接货方仓库
        item.put("price", 1000);
        item.put("discountPrice", 890);
        item.put("amount", 900); //折后金额
        item.put("produceCode", "PC1000"); //产品批次号
        item.put("batchCode", "BC1000"); //物流匹配号
        item.put("def1", "");    //自定义字段1
        item.put("def2", "");    //自定义字段2
        item.put("def3", "");    //自定义字段3
        detailList.add(item);

        // The line list is nested under detailList; the stock-count request nests its lines under
        // checkOrderDetailReqDtos instead.
        orderMap.put("detailList", detailList);
        // 将执行数据转换成报文格式的字符串数据
        String jsonData = JsonHelper.map2json(orderMap);
        // The JSON is printed before the post, so it is still visible if doPostByJson throws.
        System.out.println(jsonData);
        // The call blocks until a body comes back as a String; any failure propagates out of the
        // method, because it declares throws Exception.
        String response = HttpUtil.doPostByJson(url, jsonData);
        System.out.println(response);
        // 记录请求地址、请求报文和响应报文
        LoggerManager.logStr("N002", "请求地址：" + url + "\r\n" + "请求报文："
                + jsonData + "\r\n" + "响应报文：" + response);

        // 解析数据
        HashMap<String, Object> responseMap = (HashMap) JsonHelper
                .parseJSON2Map(response);
        // The cast accepts a missing key, giving null. A value that is not a String, such as a
        // numeric code, would throw ClassCastException. Only code and message are printed; the
        // data value is read but not shown.
        String resultCode = (String) responseMap.get("resultCode");
        String resultMsg = (String) responseMap.get("resultMsg");
        String resultData = (String) responseMap.get("data");
        System.out.println("resultCode:" + resultCode + "  resultMsg：" + resultMsg);
    }

    /**
     * 同步库存变动单
     *
     * @throws Exception
     */
    public static void N003Test() throws Exception {
        // Stock-change request; unlike N002, the outgoing and incoming warehouses sit on the
        // header, so every line in one request moves between the same pair.
        String url = "http://203.0.113.10/example-center-gateway/v1/sync/inventory/changeStoreage";
        HashMap<String, Object> orderMap = new HashMap<String, Object>();
        orderMap.put("orderNo", "DRP2019001");//系统订单号
        orderMap.put("srcOrderNo", "ST201907080001");//源单号（U8系统单号）
        orderMap.put("sourceType", 311);  //单据来源(1	采购，2	销售，3	售后(退货)，311	调拨)
        orderMap.put("transferType", 4);  //仓库类型(1	虚拟出，2	虚拟入，3	实体出，4	实体入)
        orderMap.put("applyBusinessType", "ZY2");  //申请业务类型（ZY1:请货申请，ZY2:调拨申请）
        orderMap.put("outWarehouseCode", "1054");  //出库仓
        orderMap.put("inWarehouseCode", "5039");  //入库仓
        // The key is sent exactly as spelled, camponyCode, so it must match the receiving side's
        // field name letter for letter.
        orderMap.put("camponyCode", "YTO");   //快递公司code
        orderMap.put("expressNo", "");  //快递单号
        // Both dates are null in the sample; see the note on updateDate about how null values are
        // serialized.
        orderMap.put("postingDate", null);  //过账日期
        orderMap.put("voucherDate", null); //制单时间
        orderMap.put("channel", 1003); //单据来源
        orderMap.put("remark", "接口联调测试数据"); //备注
        orderMap.put("updateDate", null); //最新修订时间(储存的是服务器时间)
        orderMap.put("def1", "");    //自定义字段1
        orderMap.put("def2", "");    //自定义字段2
        orderMap.put("def3", "");    //自定义字段3
        // 构建货品明细
        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
        // The only line in this request; it has no itemCode or warehouse fields, so the SKU alone
        // identifies the goods.
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("sku", "ERS17342721T000");
        item.put("name", ""); //货品名称
        item.put("num", 1); //请货数量
        item.put("price", 1000);
        item.put("amount", 900); //折后金额
        item.put("produceCode", "PC1000"); //产品批次号
        item.put("batchCode", "BC1000"); //物流匹配号
        item.put("factory", ""); //生产厂商
        item.put("def1", "");    //自定义字段1
        item.put("def2", "");    //自定义字段2
        item.put("def3", "");    //自定义字段3
        detailList.add(item);

        // Same detailList key as the allocation order, although the line fields differ.
        orderMap.put("detailList", detailList);
        // 将执行数据转换成报文格式的字符串数据
        String jsonData = JsonHelper.map2json(orderMap);
        System.out.println(jsonData);
        String response = HttpUtil.doPostByJson(url, jsonData);
        System.out.println(response);
        // 记录请求地址、请求报文和响应报文
        LoggerManager.logStr("N003", "请求地址：" + url + "\r\n" + "请求报文："
                + jsonData + "\r\n" + "响应报文：" + response);

        // 解析数据
        HashMap<String, Object> responseMap = (HashMap) JsonHelper
                .parseJSON2Map(response);
        String resultCode = (String) responseMap.get("resultCode");
        String resultMsg = (String) responseMap.get("resultMsg");
        String resultData = (String) responseMap.get("data");
        System.out.println("resultCode:" + resultCode + "  resultMsg：" + resultMsg);
    }

    /**
     * 同步盘点库存单
     * @throws Exception
     */
    public static void N007Test() throws Exception {
        // Stock-count request; the header names the operator and the count category, and each line
        // carries its own warehouseCode.
        String url = "http://203.0.113.10/example-center-gateway/v1/sync/inventory/checkStorage";
        HashMap<String, Object> orderMap = new HashMap<String, Object>();
        orderMap.put("orderNo", "DRP2019001");//系统订单号
        orderMap.put("controlCode", "");//控码编号
        orderMap.put("checkCode", "10015SA");  //盘点单编码
        orderMap.put("operuserCode", "10015SA");//操作员编码
        orderMap.put("operuserName", "洛阳管理员");  //操作员名称
        orderMap.put("operuserDate", "2019-9-09 08:59:00");  //操作时间
        // Category is a two-character string code, not a number; the trailing comment lists the
        // accepted values.
        orderMap.put("category", "03");//盘点类别(00(正常盘点) ,01(账面数据为 0) ,03 (监控表))
        orderMap.put("channel", 1003); //单据来源
        orderMap.put("remark", "接口联调测试数据"); //备注
        orderMap.put("updateDate", null); //最新修订时间(储存的是服务器时间)
        orderMap.put("def1", "");    //自定义字段1
        orderMap.put("def2", "");    //自定义字段2
        orderMap.put("def3", "");    //自定义字段3
        // 构建货品明细
        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
        // Each count line gives both itemCode and sku, together with a counted quantity for one
        // warehouse.
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("itemCode", "ERS17342721");
        item.put("sku", "ERS17342721T000");
        item.put("size", ""); //货品尺寸
        item.put("num", 1); //数量
        item.put("warehouseCode", "1054"); //仓库
        item.put("factory", ""); //生产厂商
        item.put("def1", "");    //自定义字段1
        item.put("def2", "");    //自定义字段2
        item.put("def3", "");    //自定义字段3
        detailList.add(item);

        // The count lines go under checkOrderDetailReqDtos rather than detailList, so the key must
        // follow the endpoint.
        orderMap.put("checkOrderDetailReqDtos", detailList);
        // 将执行数据转换成报文格式的字符串数据
        String jsonData = JsonHelper.map2json(orderMap);
        System.out.println(jsonData);
        String response = HttpUtil.doPostByJson(url, jsonData);
        System.out.println(response);
        // 记录请求地址、请求报文和响应报文
        LoggerManager.logStr("N007", "请求地址：" + url + "\r\n" + "请求报文："
                + jsonData + "\r\n" + "响应报文：" + response);

        // 解析数据
        HashMap<String, Object> responseMap = (HashMap) JsonHelper
                .parseJSON2Map(response);
        String resultCode = (String) responseMap.get("resultCode");
        String resultMsg = (String) responseMap.get("resultMsg");
        String resultData = (String) responseMap.get("data");
        System.out.println("resultCode:" + resultCode + "  resultMsg：" + resultMsg);
    }

    /**
     * 同步门店零售单接口
     */
    public static void T003Test() throws Exception{
        // Retail-sale request; besides the header it carries four separate lists (SKU lines,
        // payments, promotions, sellers), each under its own key.
        String url = "http://203.0.113.10/example-center-gateway/v1/sync/trade/addSaleOrder";
        HashMap<String, Object> orderMap = new HashMap<String, Object>();
        orderMap.put("shopCode", "1054");//零售点编码
        orderMap.put("orderNo", "DRP2019001");//系统订单号
        orderMap.put("orderTime", "2019-9-09 08:59:00"); //销售时间，yyyy-MM-dd HH:mm:ss
        orderMap.put("accountTime", "2019-9-09 08:59:00"); //清账时间
        orderMap.put("orgCode", "8653");  //公司代码
        orderMap.put("memberNo", "");  //会员号
        orderMap.put("cardNo", "");  //会员卡号
        // Money and quantity totals use BigDecimal, so the JSON gets exact decimals; the line maps
        // in N002 send plain ints for the same kind of amounts.
        orderMap.put("totalNum", new BigDecimal(100));  //总数量
        orderMap.put("totalAmount", new BigDecimal(100));  //总金额
        orderMap.put("payAmount", new BigDecimal(0));  //实收金额
        orderMap.put("opertorId", "10015SA"); //操作员
        orderMap.put("opertorTime", "2019-9-09 08:59:00"); //操作时间
        orderMap.put("reversed", "F"); //是否红单(T正常单，F退货单)
        orderMap.put("isRev", "F"); //是否反冲单(T正常单，F反冲单)
        orderMap.put("origOrderNo", "");  // 原销售单(给退货、售后使用)
        orderMap.put("integral", 0); //会员积分
        orderMap.put("giveIntegral", 0);  //赠送积分
        // operationType, type, status, isGroupBuy and ifOnLine are sent as numbers, while
        // reversed, isRev and cashFlag are single-character strings.
        orderMap.put("operationType", 1);  //操作类型(1销售 2、售后)
        orderMap.put("type", 1); //单据类型(1 零售	2 门店开卡	3 老板卡充值)数字
        orderMap.put("status", 2);  //单据状态(1未发货 2 已发货) 数字
        orderMap.put("cashFlag", "+");  //资金方向(+  收款  -   退款)
        orderMap.put("isGroupBuy", 0);   //是否团购单(1是 0不是)数字类型
        orderMap.put("shipper", "");  //发货方
        orderMap.put("receivingParty", "");   //收货方
        orderMap.put("ifOnLine", 0);   //是否移动端订单(1是 0不是)数据类型
        orderMap.put("channel", 1003); //单据来源
        orderMap.put("remark", "接口联调测试数据"); //备注
        orderMap.put("updateDate", null); //最新修订时间(储存的是服务器时间)
        orderMap.put("def1", "");    //自定义字段1
        orderMap.put("def2", "");    //自定义字段2
        orderMap.put("def3", "");    //自定义字段3

        /**
         * 明细
         */
        // 构建货品明细
        List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String, Object>>();
        // One SKU line, keyed by skuCode rather than the sku key used in the inventory requests.
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("skuCode", "ERS17342721T000");
        item.put("lineNum", 1);  //行号
        item.put("num", 1); //数量
        item.put("discountPrice", new BigDecimal(890));  //折扣价
        item.put("discountRate", new BigDecimal(890));  //折扣率
        item.put("totalDiscountAmount", new BigDecimal(900));  //折后金额
        item.put("totalAmount", new BigDecimal(900));  //总金额
        item.put("priceType", "NM");  //价格类型
        item.put("origPrice", new BigDecimal(900));  //原始吊牌价
        item.put("origDiscountRate", new BigDecimal(900));  //原始折扣率
        item.put("origDiscountPrice", new BigDecimal(900));  //原始折扣价
        item.put("remarks", "");  //备注
        item.put("usageFlag", "");  //用途标识
        item.put("deliveryCard", "");  //送货单号
        item.put("def1", "");    //自定义字段1
        item.put("def2", "");    //自定义字段2
        item.put("def3", "");    //自定义字段3
        detailList.add(item);
        // The SKU lines must be attached before item is reassigned below; the list keeps its
        // reference to this map either way.
        orderMap.put("outerSkuItemReqDtos", detailList);

        /**
         * 支付信息
         */
        List<HashMap<String, Object>> payDetails = new ArrayList<HashMap<String, Object>>();
        // item is rebound to a new map for the payment line, which leaves the SKU line already in
        // its list unchanged.
        item = new HashMap<String, Object>();
        item.put("lineNum", 1);  //行号
        item.put("payMethod", "CS");  //支付方式
        item.put("cardNo", "");  //卡号
        item.put("payAmount", new BigDecimal(890));  //支付金额
        item.put("payTime", "2019-9-09 08:59:00");  //支付时间
        payDetails.add(item);
        // Payment lines are nested under outerPayReqDtos; their lineNum numbering is separate from
        // the SKU lines' numbering.
        orderMap.put("outerPayReqDtos", payDetails);

        /**
         * TPP
         */
        List<HashMap<String, Object>> tppDetails = new ArrayList<HashMap<String, Object>>();
        // One promotion line, pairing a promotion code with a readable strategy name.
        item = new HashMap<String, Object>();
        item.put("lineNum", 1);  //行号
        item.put("orgCode", "27464");  //TPP框架
        item.put("tacticName", "满1000减50");  //TPP策略
        tppDetails.add(item);
        orderMap.put("outerPromotionReqDtos", tppDetails);

        /**
         * 销售员
         */
        List<HashMap<String, Object>> sellerDetails = new ArrayList<HashMap<String, Object>>();
        item = new HashMap<String, Object>();
        // sellerCode is put as an Integer, so it serializes as a JSON number, unlike the string
        // codes used elsewhere in this request.
        item.put("sellerCode", 1);  //销售员编码
        item.put("weight", new BigDecimal(0.4));  //权重
        sellerDetails.add(item);
        // Seller rows are read from outerSalePersonReqDtos.
        orderMap.put("outerSalePersonReqDtos", sellerDetails);

        // 将执行数据转换成报文格式的字符串数据
        String jsonData = JsonHelper.map2json(orderMap);
        // Printed before sending, for the same reason as in the allocation sample.
        System.out.println(jsonData);
        // Same blocking post and propagation of failures as the other methods; no retry is
        // attempted.
        String response = HttpUtil.doPostByJson(url, jsonData);
        System.out.println(response);
        // 记录请求地址、请求报文和响应报文
        LoggerManager.logStr("T001", "请求地址：" + url + "\r\n" + "请求报文："
                + jsonData + "\r\n" + "响应报文：" + response);

        // 解析数据
        HashMap<String, Object> responseMap = (HashMap) JsonHelper
                .parseJSON2Map(response);
        // Same response handling as the inventory methods: a missing key yields null, and only
        // code and message are printed.
        String resultCode = (String) responseMap.get("resultCode");
        String resultMsg = (String) responseMap.get("resultMsg");
        String resultData = (String) responseMap.get("data");
        System.out.println("resultCode:" + resultCode + "  resultMsg：" + resultMsg);
    }
}
