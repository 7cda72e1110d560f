/*
 * Runs coupon payment, refund and cancel for a payment-mode interface by posting JSON to a remote
 * coupon service: MK003 for payment, MK004 for both refund and cancel. Each operation first makes
 * an order number with getOrderNum. When the PAY_MODE_GATEWAY_LOG parameter maps the pay mode to
 * true, it registers a gateway log row before the remote call and keeps the row's key in newKey.
 * It then builds the request from the record sets in misInfo, posts it, and optionally writes the
 * request and response text to a file log. Finally registerStatusLog updates that same row with a
 * failure or success status. Results reach the caller through receiptInfo and errMsg, and every
 * exception inside an operation becomes a false return.
 */
package com.jalratro.crosslink.victor.mis.waiter;

import com.jalratro.crosslink.retail.transaction.homeintf.PaymentGatewayLogHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.HttpUtil;
import com.jalratro.crosslink.victor.interfacemonitor.util.JsonHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;
import com.jalratro.crosslink.victor.interfacemonitor.util.UrlCfgUtil;
import com.jalratro.crosslink.victor.mis.homeintf.CpCouponPayHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

public class CpCouponPayWaiter implements CpCouponPayHome{
	/**
	 * Loaded once when the class initialises; getBundle throws MissingResourceException if the
	 * package's Res bundle is absent, which makes class loading fail.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle(CpCouponPayWaiter.class
            .getPackage().getName() + ".Res");
    /**
     * 优惠券付款
     * @param misInfo 信息单
     * @return boolean true:成功 false:失败
     */
	@Override
	public boolean tradePay(HashMap<String, Object> misInfo,
			VariantHolder<HashMap<String, Object>> receiptInfo,
			VariantHolder<String> errMsg) throws RemoteException {
		// Every exception below, including casts, nulls and remote errors, is caught at the end
		// and turned into false, with errMsg filled by ExceptionFormat.
		try {
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			// Made before anything else so the receipt and both status updates carry the same
			// value.
			String orderNum = getOrderNum();
			
			String shopCode = (String) misInfo.get("shopCode");
			BigDecimal payVal = (BigDecimal) misInfo.get("PAY_VAL"); //付款金额
			String payModeCode = (String) misInfo.get("PAY_MODE_CODE"); //支付方式
			String swfNum = (String) misInfo.get("SWF_NUM"); //交易号
			// Only the first record is read, for its CUST_NUM, which becomes the member code in
			// the request.
			RecordSet masterDs = (RecordSet) misInfo.get("masterDs"); //会员卡
			RecordSet detailDs = (RecordSet) misInfo.get("detailDs"); //商品
			RecordSet couponDs = (RecordSet) misInfo.get("couponDs");//小票
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			//是否需要将支付结果记录到PAYMENT_GATEWAY_LOG
			boolean needRegister = BoolStr.getBoolean
			    (new PatternedCodeTable(sysParameter.getValue("PAY_MODE_GATEWAY_LOG")).get
			        (new String[]{payModeCode}, null));
			// The parameter is parsed as a pattern table keyed by pay mode code, and BoolStr turns
			// the matched entry into a flag. When the flag is true, a row with status PG is
			// written here and its key lands in newKey.value, which every later registerStatusLog
			// call uses to update the same row.
			if(needRegister){ //是否需要记录状态
				//支付之前记录支付状态的支付状态
				PaymentGatewayLogHome paymentGatewayLogHome = WaiterFactory
					.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("PAY_MODE_CODE", payModeCode);//获得支付方式
				data.put("PYG_OP", "PY");//支付PY退款RF冲正RV
				data.put("PAY_VAL", payVal);
				data.put("ORG_PAY_VAL", payVal);
				data.put("PYG_STATUS", "PG");//支付状态
				data.put("CARD_NUM","*");
				data.put("SWF_NUM", swfNum);
				data.put("REF_NUM", "");
				data.put("ORG_REF_NUM", "");
				data.put("DOC_TYPE", "");
				data.put("DOC_UNIT_ID", null);
				data.put("DOC_NUM", "");
				data.put("MACH_ID", "");
				data.put("SHOP_ID", null);
				data.put("CUST_ID", null);
				data.put("CUST_OWNER_ID", null);
				data.put("OP_ENT", "");
				data.put("RSP_TIME", null);
				data.put("REQ_DATA", "");
				data.put("RTN_MSG", "");
				data.put("RTN_CODE", "");
				// The session topic is cast to BigDecimal; any other type throws
				// ClassCastException, which the catch reports as a failure.
				data.put("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				data.put("REMARKS", "");
				data.put("EXT_FLD_1", "");
				data.put("EXT_FLD_2", "");
				data.put("EXT_FLD_3", "");
				// A failed registration stops the payment before the remote service is called; the
				// message from register is reused as the exception text.
				if (!paymentGatewayLogHome.register(null, data, newKey, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
			
			// The check runs after the pending row is written, and its exception goes straight to
			// the catch, so no FL or SC update follows for this case.
			if(masterDs==null||masterDs.recordCount()<=0){
				throw new Exception("因未知原因导致缓存数据丢失，请先关闭收款窗口，再重新收款！");
			}
			//获取请求参数
			String custNum = masterDs.getRecord(0).getField("CUST_NUM").getString();
			boolean isSuccess = false;
			HashMap<String, Object> orderMap = new HashMap<String, Object>();
			orderMap.put("memberCode", custNum);	
			orderMap.put("useShop", shopCode);
			//订单优惠券
			List<HashMap<String, Object>> couponList = new ArrayList<HashMap<String,Object>>();
			// Built as number=value pairs joined by semicolons. For example, coupons A1 worth 5
			// and B2 worth 10 give "A1=5;B2=10". This is the format that cancel later parses back
			// from REF_NUM.
			String couponInfo = "";
			// A null couponDs skips the loop and sends an empty coupon list with an empty
			// couponInfo.
			for(int i=0;couponDs!=null&&i<couponDs.recordCount();i++){
				Record rec = couponDs.getRecord(i);
				HashMap<String, Object> item = new HashMap<String, Object>();
				String couponNum = rec.getField("COUPON_NUM").getString();
				BigDecimal couponVal = rec.getField("COUPON_VAL").getNumber();
				item.put("userCouponCode",couponNum);
				item.put("discountPrice",couponVal);
				couponList.add(item);
				
				if(i!=0){
					couponInfo+=";";
				}
				couponInfo += couponNum+"="+couponVal;
			}
			
			orderMap.put("couponCodeDtos", couponList);	
			//订单明细
			List<HashMap<String, Object>> detailList = new ArrayList<HashMap<String,Object>>();
			// Each detail row becomes one item carrying the product code, quantity and final
			// price; a null detailDs sends an empty list.
			for(int j=0;detailDs!=null&&j<detailDs.recordCount();j++){
				Record rec = detailDs.getRecord(j);
				String prodCode = rec.getField("PROD_CODE").getString();
				BigDecimal qty = rec.getField("QTY").getNumber();
				BigDecimal fnlPrice = rec.getField("FNL_PRICE").getNumber();
				
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("skuCode",prodCode);
				item.put("num",qty);
				item.put("salePrice",fnlPrice);
				detailList.add(item);
			}
			orderMap.put("itemDtos", detailList);
			
			String jsonData = JsonHelper.map2json(orderMap);
			// The whole order (member, shop, coupons, items) goes out in one POST, and the raw
			// response text is kept for logging and parsing.
			String jsonResponse = HttpUtil.doPostByJson(UrlCfgUtil.ServiceApi.cp_MK003_api, jsonData);
			
			SysParameterHome sysParameterHome = WaiterFactory
		    		.getWaiter(SysParameterHome.class);
			String isRegisterSendLog = sysParameterHome
					.getValue("EXT_IS_REGISTER_SEND_LOG");
			// File logging is on only when EXT_IS_REGISTER_SEND_LOG equals T, ignoring case; null
			// or blank turns it off.
			boolean isRegistLog = isRegisterSendLog!=null && isRegisterSendLog.trim().length()>0 && isRegisterSendLog.equalsIgnoreCase("T")?true:false;
			if(isRegistLog){//写Log文件
				LoggerManager.logStr("MK003", 
						 "请求地址：" +UrlCfgUtil.ServiceApi.cp_MK003_api +"\r\n"
					    +"请求报文："+jsonData+"\r\n"
					    +"响应报文："+jsonResponse);
			}
			// The response must parse to a map holding resultCode as a String; any other type
			// fails the cast and is reported through the catch.
			HashMap<String, Object> responseMap  = (HashMap<String, Object>) JsonHelper.parseJSON2Map(jsonResponse);
			String resultCode = (String) responseMap.get("resultCode");
			String resultMsg = (String) responseMap.get("resultMsg");
			
			// "0" means success and any other integer means failure. A null or non-numeric code
			// throws NumberFormatException into the catch, so no FL status is written for it.
			isSuccess = new Integer(resultCode).intValue()==0?true:false;
			
			if(!isSuccess){
				//支付失败，记录状态
				if (needRegister){
					// Because of registerStatusLog's parameter order, REF_NUM and ORG_REF_NUM both
					// get orderNum and SWF_NUM gets the couponInfo string.
					registerStatusLog(newKey.value, payModeCode, "PY", "FL", orderNum, couponInfo, orderNum);
				}
				// The service's resultMsg becomes errMsg through the catch.
				throw new Exception(resultMsg);
			}
			
			//支付成功
			if(receiptInfo==null){
				// With a null holder, a local one is created, so the receipt fields below stay
				// inside this method.
				receiptInfo = new VariantHolder<HashMap<String,Object>>();
				receiptInfo.value = new HashMap<String, Object>();
			}
			HashMap<String, Object> returnInfo = receiptInfo.value;
			// extOrderNum carries the coupon summary, for example "A1=5;B2=10", which cancel later
			// expects back as REF_NUM.
			returnInfo.put("orderNum", orderNum);
			returnInfo.put("extOrderNum", couponInfo);
			returnInfo.put("orderStatus", "T"); //交易成功
			//支付确定，记录状态
			if (needRegister){
				// Written only after the receipt is filled; if this update fails, the method
				// returns false even though the service accepted the payment.
				registerStatusLog(newKey.value, payModeCode, "PY",
					"SC", orderNum, couponInfo, orderNum);
			}
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	@Override
	public boolean refund(HashMap<String, Object> misInfo,
			VariantHolder<HashMap<String, Object>> receiptInfo,
			VariantHolder<String> errMsg) {
		// Unlike tradePay, this method also prints the stack trace when it fails.
		try {
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			String orderNum = getOrderNum();
			
			String shopCode = (String) misInfo.get("shopCode");
			String shopName = (String) misInfo.get("shopName");
			String operatorId = (String) misInfo.get("oprCode");
			BigDecimal payVal = (BigDecimal) misInfo.get("PAY_VAL"); //付款金额
			String payModeCode = (String) misInfo.get("PAY_MODE_CODE"); //支付方式
			String swfNum = (String) misInfo.get("SWF_NUM"); //交易号
			String refNum = (String) misInfo.get("REF_NUM"); //原交易号
			RecordSet masterDs = (RecordSet) misInfo.get("masterDs"); //会员卡
			RecordSet couponDs = (RecordSet) misInfo.get("couponDs");//小票
			// The key is removed from the caller's own map after being read, so the caller no
			// longer sees PAY_MODE_CODE once this method returns.
			if (payModeCode != null){
				misInfo.remove("PAY_MODE_CODE");
			}
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			// masterDs is not checked here; a null or empty set throws, and the catch reports it
			// before any log row is written.
			String custNum = masterDs.getRecord(0).getField("CUST_NUM").getString();
			String couponInfo = "";
			List<String> couponList = new ArrayList<String>();
			// When REF_NUM is non-blank, each coupon number must occur as a substring of it. For
			// example, REF_NUM "A1=5;B2=10" accepts A1 and B2 and rejects C3 with an exception.
			for(int i=0;couponDs!=null&&i<couponDs.recordCount();i++){
				Record record = couponDs.getRecord(i);
				String cpnNum = record.getField("COUPON_NUM").getString();
				BigDecimal couponVal = record.getField("COUPON_VAL").getNumber();
				if(i!=0){
					couponInfo+=";";
				}
				couponList.add(cpnNum);
				couponInfo += cpnNum+"="+couponVal;
				//判断退货的券是否同属于查询的小票
				if(refNum!=null && refNum.trim().length()>0){
					if(!refNum.contains(cpnNum)){
						throw new Exception("原小票中不存在券号【"+cpnNum+"】");
					}
				}
			}
			//是否需要将支付结果记录到PAYMENT_GATEWAY_LOG
			boolean needRegister = BoolStr.getBoolean
			(new PatternedCodeTable(sysParameter.getValue("PAY_MODE_GATEWAY_LOG")).get
			    (new String[]{payModeCode}, null));
			// The flag is evaluated after coupon validation, so a rejected coupon fails before any
			// gateway log row exists.
			if(needRegister){ //是否需要记录状态
				//支付之前记录支付状态的支付状态
				PaymentGatewayLogHome paymentGatewayLogHome = WaiterFactory
					.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("PAY_MODE_CODE", payModeCode);//获得支付方式
				data.put("PYG_OP", "RF");//支付PY退款RF冲正RV
				data.put("PAY_VAL", payVal);
				data.put("ORG_PAY_VAL", payVal);
				data.put("PYG_STATUS", "PG");//支付状态
				data.put("CARD_NUM","*");
				// Holds the original reference, which is the coupon summary string when the
				// payment came from tradePay.
				data.put("ORG_REF_NUM", refNum);
				data.put("DOC_TYPE", "");
				data.put("DOC_UNIT_ID", null);
				data.put("DOC_NUM", "");
				data.put("MACH_ID", "");
				data.put("SHOP_ID", null);
				data.put("CUST_ID", null);
				data.put("CUST_OWNER_ID", null);
				data.put("OP_ENT", "");
				data.put("RSP_TIME", null);
				data.put("REQ_DATA", "");
				data.put("RTN_MSG", "");
				data.put("RTN_CODE", "");
				data.put("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				data.put("REMARKS", "");
				data.put("EXT_FLD_1", "");
				data.put("EXT_FLD_2", "");
				data.put("EXT_FLD_3", "");
				if (!paymentGatewayLogHome.register(null, data, newKey, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
			
			//退款
			boolean isSuccess = false;
			// The refund request holds only coupon codes, not amounts or items.
			HashMap<String, Object> orderMap = new HashMap<String, Object>();
			orderMap.put("memberCode",custNum);
			orderMap.put("couponUserCodes",couponList);
			orderMap.put("useShop",shopCode);
			
			String jsonData = JsonHelper.map2json(orderMap);
			String jsonResponse = HttpUtil.doPostByJson(UrlCfgUtil.ServiceApi.cp_MK004_api, jsonData);
			
			SysParameterHome sysParameterHome = WaiterFactory
		    		.getWaiter(SysParameterHome.class);
			String isRegisterSendLog = sysParameterHome
					.getValue("EXT_IS_REGISTER_SEND_LOG");
			boolean isRegistLog = isRegisterSendLog!=null && isRegisterSendLog.trim().length()>0 && isRegisterSendLog.equalsIgnoreCase("T")?true:false;
			if(isRegistLog){//写Log文件
				LoggerManager.logStr("MK004", 
						 "请求地址：" +UrlCfgUtil.ServiceApi.cp_MK004_api +"\r\n"
					    +"请求报文："+jsonData+"\r\n"
					    +"响应报文："+jsonResponse);
			}
			HashMap<String, Object> responseMap  = (HashMap<String, Object>) JsonHelper.parseJSON2Map(jsonResponse);
			String resultCode = (String) responseMap.get("resultCode");
			String resultMsg = (String) responseMap.get("resultMsg");
			String resultData = (String) responseMap.get("data");
			isSuccess = new Integer(resultCode).intValue()==0?true:false;
			
			if(!isSuccess){
				//退款失败，记录状态
				if (needRegister){
					// Here ORG_REF_NUM gets the caller's SWF_NUM instead of orderNum, while
					// REF_NUM and SWF_NUM again get orderNum and couponInfo.
					registerStatusLog(newKey.value, payModeCode, "RF", "FL", orderNum, couponInfo, swfNum);
				}
				// The whole raw response becomes the error message, where tradePay uses resultMsg.
				throw new Exception(jsonResponse);
			}
			
			//退款成功
			if(receiptInfo==null){
				receiptInfo = new VariantHolder<HashMap<String,Object>>();
				receiptInfo.value = new HashMap<String, Object>();
			}
			HashMap<String, Object> returnInfo = receiptInfo.value;
			returnInfo.put("orderNum", orderNum);
			returnInfo.put("extOrderNum", couponInfo);
			returnInfo.put("orderStatus", "T"); //交易成功
			//退款确定，记录状态
			if (needRegister){
				registerStatusLog(newKey.value, payModeCode, "RF",
					"SC", orderNum, couponInfo, swfNum);
			}
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean query(HashMap<String, String> misInfo,
			VariantHolder<HashMap<String, Object>> receiptInfo,
			VariantHolder<String> errMsg) throws RemoteException {
		// Always fails and leaves errMsg and receiptInfo untouched.
		return false;
	}

	/**
	 * 其实就是退货
	 * @param misInfo 信息单
	 * @return boolean true:成功 false:失败
	 */
	@Override
	public boolean cancel(HashMap<String, Object> misInfo,
			VariantHolder<HashMap<String, Object>> receiptInfo,
			VariantHolder<String> errMsg) throws RemoteException {
		// Reverses a coupon use using only the REF_NUM string, with no coupon record set, and
		// posts to the same service as refund.
		try {
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			String orderNum = getOrderNum();
			
			String shopCode = (String) misInfo.get("shopCode");
			String shopName = (String) misInfo.get("shopName");
			String operatorId = (String) misInfo.get("oprCode");
			BigDecimal payVal = (BigDecimal) misInfo.get("PAY_VAL"); //付款金额
			String payModeCode = (String) misInfo.get("PAY_MODE_CODE"); //支付方式
			String swfNum = (String) misInfo.get("SWF_NUM"); //交易号
			String refNum = (String) misInfo.get("REF_NUM"); //原交易号
			RecordSet masterDs = (RecordSet) misInfo.get("masterDs"); //会员卡
			if (payModeCode != null){
				misInfo.remove("PAY_MODE_CODE");
			}
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			// As in refund, masterDs must hold at least one record or the catch reports the
			// failure.
			String custNum = masterDs.getRecord(0).getField("CUST_NUM").getString();
			// extOrderNum on the receipt echoes the original reference unchanged.
			String couponInfo = refNum;
			List<String> couponList = new ArrayList<String>();
			//原交易号格式：券号=金额;券号=金额
			if(refNum!=null && refNum.trim().length()>0){
				String[] elements = refNum.split(";");
				for(int i=0;i<elements.length;i++){
					String[] element = elements[i].split("=");
					
					String cpnNum = element[0];
					couponList.add(cpnNum);
				}
			}
			//是否需要将支付结果记录到PAYMENT_GATEWAY_LOG
			boolean needRegister = BoolStr.getBoolean
			(new PatternedCodeTable(sysParameter.getValue("PAY_MODE_GATEWAY_LOG")).get
			    (new String[]{payModeCode}, null));
			// The row starts with op RV and status CL, rather than the PG status that payment and
			// refund use.
			if(needRegister){ //是否需要记录状态
				//支付之前记录支付状态的支付状态
				PaymentGatewayLogHome paymentGatewayLogHome = WaiterFactory
					.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("PAY_MODE_CODE", payModeCode);//获得支付方式
				data.put("PYG_OP", "RV");//支付PY退款RF冲正RV
				data.put("PAY_VAL", payVal);
				data.put("ORG_PAY_VAL", payVal);
				data.put("PYG_STATUS", "CL");//支付状态
				data.put("CARD_NUM","*");
				data.put("ORG_REF_NUM", refNum);
				data.put("DOC_TYPE", "");
				data.put("DOC_UNIT_ID", null);
				data.put("DOC_NUM", "");
				data.put("MACH_ID", "");
				data.put("SHOP_ID", null);
				data.put("CUST_ID", null);
				data.put("CUST_OWNER_ID", null);
				data.put("OP_ENT", "");
				data.put("RSP_TIME", null);
				data.put("REQ_DATA", "");
				data.put("RTN_MSG", "");
				data.put("RTN_CODE", "");
				data.put("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				data.put("REMARKS", "");
				data.put("EXT_FLD_1", "");
				data.put("EXT_FLD_2", "");
				data.put("EXT_FLD_3", "");
				if (!paymentGatewayLogHome.register(null, data, newKey, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
			
			//冲正
			boolean isSuccess = false;
			HashMap<String, Object> orderMap = new HashMap<String, Object>();
			orderMap.put("memberCode",custNum);
			orderMap.put("couponUserCodes",couponList);
			orderMap.put("useShop",shopCode);
			
			String jsonData = JsonHelper.map2json(orderMap);
			// Same MK004 endpoint and log tag as refund; only the source of the coupon list
			// differs.
			String jsonResponse = HttpUtil.doPostByJson(UrlCfgUtil.ServiceApi.cp_MK004_api, jsonData);
			
			SysParameterHome sysParameterHome = WaiterFactory
		    		.getWaiter(SysParameterHome.class);
			String isRegisterSendLog = sysParameterHome
					.getValue("EXT_IS_REGISTER_SEND_LOG");
			boolean isRegistLog = isRegisterSendLog!=null && isRegisterSendLog.trim().length()>0 && isRegisterSendLog.equalsIgnoreCase("T")?true:false;
			if(isRegistLog){//写Log文件
				LoggerManager.logStr("MK004", 
						 "请求地址：" +UrlCfgUtil.ServiceApi.cp_MK004_api +"\r\n"
					    +"请求报文："+jsonData+"\r\n"
					    +"响应报文："+jsonResponse);
			}
			HashMap<String, Object> responseMap  = (HashMap<String, Object>) JsonHelper.parseJSON2Map(jsonResponse);
			String resultCode = (String) responseMap.get("resultCode");
			String resultMsg = (String) responseMap.get("resultMsg");
			String resultData = (String) responseMap.get("data");
			isSuccess = new Integer(resultCode).intValue()==0?true:false;
			
			if(!isSuccess){
				//冲正失败，记录状态
				if (needRegister){
					// The failure status is written before the exception, and the raw response
					// becomes errMsg.
					registerStatusLog(newKey.value, payModeCode, "RV", "FL", orderNum, couponInfo, swfNum);
				}
				throw new Exception(jsonResponse);
			}
			
			//冲正成功
			if(receiptInfo==null){
				receiptInfo = new VariantHolder<HashMap<String,Object>>();
				receiptInfo.value = new HashMap<String, Object>();
			}
			HashMap<String, Object> returnInfo = receiptInfo.value;
			returnInfo.put("orderNum", orderNum);
			returnInfo.put("extOrderNum", couponInfo);
			returnInfo.put("orderStatus", "T"); //交易成功
			//冲正确定，记录状态
			if (needRegister){
				registerStatusLog(newKey.value, payModeCode, "RV",
					"SC", orderNum, couponInfo, swfNum);
			}
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	/**
	 * 产生记录ID
	 * @throws Exception
	 * @return 记录ID
	 */
	private synchronized static String getOrderNum() throws Exception{
		// The timestamp comes from SysInformationHome rather than the local clock and is formatted
		// as 14 digits down to seconds.
		SysInformationHome sysInformation = WaiterFactory.getWaiter
			(SysInformationHome.class);
		Date now = sysInformation.now();
		// nextInt(10000) yields 0 to 9999, so the suffix has one to four digits before padding.
		String num = new Random().nextInt(10000)+"";
		// Pads to four digits: 42 becomes "0042", while four-digit values fall through unchanged.
		// The result is always 18 characters. Two calls in the same second differ only by this
		// random suffix.
		switch (num.length()){
			case 1: {num = "000"+num;break;}
			case 2: {num = "00"+num;break;}
			case 3: {num = "0"+num;break;}
		}
		return new SimpleDateFormat("yyyyMMddHHmmss")
			.format(now)+num;
	}

	/**
	 * 记录支付网关状态
	 */
	private void registerStatusLog(Object key, String payModeCode, 
		String pygOp, String pygStatus, String refNum, String swfNum,
		String orgRefNum) throws Exception{
		// Updates the row whose key came from the first register call, and passes null for the
		// new-key holder because no new row is expected.
		PaymentGatewayLogHome paymentGatewayLogHome = WaiterFactory
			.getWaiter(PaymentGatewayLogHome.class);
		// A separate holder, so a failure here does not overwrite the caller's errMsg until the
		// catch formats the thrown exception.
		VariantHolder<String> errMsg = new VariantHolder<String>();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("PAY_MODE_CODE", payModeCode);//获得支付方式
		data.put("PYG_OP", pygOp);//支付PY退款RF冲正RV
		data.put("PYG_STATUS", pygStatus);//支付状态
		data.put("REF_NUM", refNum);
		data.put("SWF_NUM", swfNum);
		data.put("ORG_REF_NUM", orgRefNum);
		data.put("CARD_NUM","*");
		// Same cast as in the pre-call registration; a non-BigDecimal topic throws before register
		// is reached.
		data.put("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
	
		// Throwing here inside a caller's try turns the whole operation into a false return, even
		// after the remote call succeeded.
		if (!paymentGatewayLogHome.register(key, data, null, errMsg)){
			throw new Exception(errMsg.value);
		}
	}
}
