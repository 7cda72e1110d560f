/*
 * Adapts coupon payment to the MisPos device contract: loadProperties sets the capability flags
 * that the can* getters and needPrintBill later report. pay and cancel share one flow. They read
 * the operator code and the CP_MASTER and CP_DETAILS record sets from the default Consumer
 * environment, fetch this machine's shop code and name through a remote CashRegister stub, and
 * pass a map of these values to a remote CpCouponPay stub. The server's orderNum and extOrderNum
 * come back in receiptInfo and are copied under SWF_NUM and REF_NUM. Failures end as a false
 * return with text in errMsg. The other operations make no remote call: refund returns true and
 * the rest return false.
 */
package com.jalratro.crosslink.victor.mis;

import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.victor.mis.client.CpCouponApplyDialog;
import com.jalratro.crosslink.victor.mis.intf.CpCouponPay;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.MisPos;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;

/**
 * Being a JDialog lets the instance serve as the owner window for the success message and the
 * coupon entry dialog.
 */
public class VictorMisPosCoupon extends JDialog  implements MisPos{
    private String id;      //MIS机硬件ID

    private String name;    //MIS机硬件名称

    private boolean needPrintBill = false;    //是否需要打印小票

    private boolean canSignIn = false;    //是否支持银行签到

    private boolean canSignOut = false;    //是否支持银行签退

    private boolean canPay = false;    //是否支持支付

    private boolean canCancel = false;    //是否支持银行撤销

    private boolean canRefund = false;    //是否支持银行退货

    private boolean canQueryBalance = false;    //是否支持银行查询余额

    private boolean canSettleAccounts = false;    //是否支持银行结算

    private boolean canReprintLast = false;    //是否支持银行补打最后一笔凭条

    private boolean canReprintAppointed = false;    //是否支持银行补打指定交易

    private boolean canReprintLastsettleAccountsBill = false;     //是否支持补打最后一次结算凭条

    /**
     * Loaded once per class from MisPosRes in this package; a missing bundle makes getBundle throw
     * during class initialisation, before any instance exists.
     */
    private static  ResourceBundle res =ResourceBundle.getBundle(
        VictorMisPosCoupon.class.getPackage().getName() + ".MisPosRes");

    public VictorMisPosCoupon() {
	
        super();

    }

    /**
     * Flags are only ever switched on, never back off, so a second call cannot clear a flag set by
     * an earlier one. id and name are replaced each time and become null when their keys are
     * absent. Note the property keys "device_name" and "needPrint" differ from the field names.
     */
    public  void  loadProperties( Properties properties)
    { 
        id = properties.getProperty("id");
        name = properties.getProperty("device_name");
        if (BoolStr.getBoolean(properties.getProperty("needPrint"))) {
            needPrintBill = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canSignIn"))) {
            canSignIn = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canSignOut"))) {
            canSignOut = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canPay"))) {
            canPay = true;
        }
        if (BoolStr.getBoolean(properties.
                               getProperty("canCancel"))) {
            canCancel = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canRefund"))) {
            canRefund = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canQueryBalance"))) {
            canQueryBalance = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canSettleAccounts"))) {
            canSettleAccounts = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canReprintLast"))) {
            canReprintLast = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canReprintAppointed"))) {
            canReprintAppointed = true;
        }

        if (BoolStr.getBoolean(properties.
                               getProperty("canReprintLastsettleAccountsBill"))) {
            canReprintLastsettleAccountsBill = true;
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Voids an earlier coupon payment. The caller's PAY_MODE_CODE, PAY_VAL, CARD_NUM, REF_NUM and
     * SWF_NUM identify it, and they go to the server together with shop, operator and document
     * data.
     */
    public boolean cancel(HashMap<String, Object> misAfferentInfo,
    		 VariantHolder< HashMap< String, Object > > receiptInfo,
	     	VariantHolder<String> errMsg)
    {
	try
	{
	    HashMap<String, Object> misInfo = new HashMap<String, Object>();
	    
	    String shopCode = "";
	    String shopName = "";
	    // These environment casts sit inside the try, so a value of the wrong type ends as a false
	    // return with errMsg set rather than escaping.
	    String userCode = (String)Consumer.getDefaultConsumer().getEnv("USER_CODE");
	    RecordSet masterDs = (RecordSet)Consumer.getDefaultConsumer().getEnv("CP_MASTER");
	    RecordSet detailDs = (RecordSet)Consumer.getDefaultConsumer().getEnv("CP_DETAILS");

	    CashRegister cashRegister = (new RMIProxy(Consumer.
				getDefaultConsumer().getSession()).newStub(CashRegister.class));
			VariantHolder<Object> data = new VariantHolder<Object>();
				data.value = new TransientRecordSet();
			// The cash register record is keyed by machine ID plus owner ID, and the owner ID must
			// be held in the environment as a BigDecimal.
			Object[] key = {(String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
					(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID") };
			// On a false return the stub has already written errMsg, so throwing with that text
			// lets the single catch format it uniformly.
			if(!cashRegister.get(key, data, errMsg)){
			    throw new Exception(errMsg.value);
			}
			// Only the first record of the lookup result supplies the shop code and name.
			shopCode = ((RecordSet)data.value).getRecord(0).getField("SHOP_CODE").getString();
			shopName = ((RecordSet)data.value).getRecord(0).getField("SHOP_NAME").getString();

			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("PAY_VAL", misAfferentInfo.get("PAY_VAL"));

			//载入商场编号
		    misInfo.put("shopCode", shopCode);
		    misInfo.put("shopName", shopName);
		    misInfo.put("oprCode", userCode);
		    misInfo.put("masterDs", masterDs);
		    misInfo.put("detailDs", detailDs);

			// These values are copied under the same keys they have in misAfferentInfo.
			misInfo.put("PAY_MODE_CODE", misAfferentInfo.get("PAY_MODE_CODE"));
	    	misInfo.put("PAY_VAL", misAfferentInfo.get("PAY_VAL"));
	    	misInfo.put("CARD_NUM", misAfferentInfo.get("CARD_NUM"));
	    	misInfo.put("REF_NUM", misAfferentInfo.get("REF_NUM"));
	    	misInfo.put("SWF_NUM", misAfferentInfo.get("SWF_NUM"));
	    	
			CpCouponPay pay=(new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CpCouponPay.class));
			// The remote call fills receiptInfo.value, which the following lines read and extend.
			if(!pay.cancel(misInfo,receiptInfo,errMsg) ){
				throw new Exception(errMsg.value);
			}

			HashMap<String, Object> returnInfo = receiptInfo.value;
			//凭条号
			String swfNum = (String)returnInfo.get("orderNum");
			//检索参考号
			String refNum = (String)returnInfo.get("extOrderNum");
	    	
	    	// The server's extOrderNum is republished as REF_NUM and orderNum as SWF_NUM, the key
	    	// names the caller passes back in for cancel.
	    	receiptInfo.value.put("REF_NUM", refNum);
	    	receiptInfo.value.put("SWF_NUM", swfNum);
	   	
	    // The success message appears only after the server has accepted the cancel.
	    JOptionPane.showMessageDialog(this, res.getString( "MSG_CANCEL_SUCCESS"));
	   	return true;
	}
	catch(Exception e)
	{
	    ExceptionFormat.format(e, errMsg);
	    return false;
	}

    }

    /**
     * Charges coupons against the amount in PAY_VAL. The cashier first enters coupons in a dialog,
     * then the server records the trade, and the reply is checked before the receipt keys are
     * filled in.
     */
    public boolean pay(HashMap<String, Object> misAfferentInfo,
    		 VariantHolder< HashMap< String, Object > > receiptInfo,
	     	VariantHolder<String> errMsg)
    {
	try
	{
	    String shopCode = "";
	    String shopName = "";
	    String userCode = (String)Consumer.getDefaultConsumer().getEnv("USER_CODE");
	    RecordSet masterDs = (RecordSet)Consumer.getDefaultConsumer().getEnv("CP_MASTER");
	    RecordSet detailDs = (RecordSet)Consumer.getDefaultConsumer().getEnv("CP_DETAILS");

	    CashRegister cashRegister = (new RMIProxy(Consumer.
				getDefaultConsumer().getSession()).newStub(CashRegister.class));
			VariantHolder<Object> data = new VariantHolder<Object>();
				data.value = new TransientRecordSet();
			Object[] key = {(String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
					(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID") };
			if(!cashRegister.get(key, data, errMsg)){
			    throw new Exception(errMsg.value);
			}
			shopCode = ((RecordSet)data.value).getRecord(0).getField("SHOP_CODE").getString();
			shopName = ((RecordSet)data.value).getRecord(0).getField("SHOP_NAME").getString();

			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("PAY_VAL", misAfferentInfo.get("PAY_VAL"));

			// The requested amount is handed to the entry dialog, and the record set it returns
			// becomes couponDs for the server.
			RecordSet couponDs = CpCouponApplyDialog.apply(this, options);

			// A closed dialog (null) or one with no rows both stop the payment before any remote
			// trade is attempted.
			if(couponDs == null || couponDs.recordCount() == 0){
				throw new Exception("请输入券支付信息！");
			}

			HashMap<String, Object> misInfo = new HashMap<String, Object>();
			//载入商场编号
		    misInfo.put("shopCode", shopCode);
		    misInfo.put("shopName", shopName);
		    misInfo.put("oprCode", userCode);
   		    misInfo.put("couponDs", couponDs);
   		    misInfo.put("masterDs", masterDs);
   		    misInfo.put("detailDs", detailDs);

	    	misInfo.put("PAY_VAL", misAfferentInfo.get("PAY_VAL"));

			misInfo.put("PAY_MODE_CODE", misAfferentInfo.get("PAY_MODE_CODE"));

			CpCouponPay cpCouponPay = (new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(CpCouponPay.class));
	    	// As with the cash register lookup, a false result carries its reason in errMsg and is
	    	// routed through the catch.
	    	if (!cpCouponPay.tradePay(misInfo, receiptInfo, errMsg)) {
				throw new Exception(errMsg.value);
			}

	    	HashMap<String, Object> returnInfo = receiptInfo.value;
	    	//凭条号
	    	String swfNum  = (String)returnInfo.get("orderNum");
	    	//检索参考号
	    	String refNum  = (String)returnInfo.get("extOrderNum");
	    	//订单状态
	    	String orderStatus = (String)returnInfo.get("orderStatus");
			// Success needs a non-blank orderNum and an orderStatus of exactly "T". For example,
			// orderNum "   " trims to length 0 and fails, and status "F" fails. This path returns
			// directly rather than throwing, so errMsg holds the bundle text MSG_MIS_PAY_FAILUER.
			if (swfNum == null || swfNum.trim().length() <= 0 || orderStatus == null ||
			   !"T".equals(orderStatus)) {
				errMsg.value = res.getString("MSG_MIS_PAY_FAILUER");
				return false;
			}

			// Besides the renamed reference keys, the receipt also carries the amount the caller
			// requested, not a value read back from the server.
			receiptInfo.value.put("PAY_VAL", misAfferentInfo.get("PAY_VAL"));
	    	receiptInfo.value.put("REF_NUM", refNum);
	    	receiptInfo.value.put("SWF_NUM", swfNum);

	    return true;
	}
	catch(Exception e)
	{
	    ExceptionFormat.format(e, errMsg);
	    return false;
	}


    }

    /**
     * No balance query is made; the result is always false and resultInfo and errMsg are left
     * untouched.
     */
    public boolean queryBalance( HashMap<String, Object > misAfferentInfo,
				 VariantHolder<HashMap < String ,
				 Object>> resultInfo,
				 VariantHolder<String> errMsg)
    {
	return false;
    }

    /**
     * Returns success without contacting any service or changing receiptInfo.
     */
    public boolean refund(HashMap<String, Object> misAfferentInfo,
    		 VariantHolder< HashMap< String, Object > > receiptInfo,
	     	VariantHolder<String> errMsg)
    {

	return true;
    }

    /**
     * No reprint is performed; false is returned without setting errMsg.
     */
    public boolean reprintAppointed( HashMap<String, Object> misAfferentInfo,
    				  VariantHolder< HashMap<String, Object > > receiptInfo,
				      VariantHolder<String> errMsg)
    {
	return false;
    }


    /**
     * Same as reprintAppointed: always false and nothing is written to the holders.
     */
    public boolean reprintLast(HashMap<String, Object> misAfferentInfo,
    		 VariantHolder< HashMap< String, Object > > receiptInfo,
	     	VariantHolder<String> errMsg)
    {
	return false;
    }

    /**
     * Always false; no settlement slip is fetched.
     */
    public boolean reprintLastsettleAccountsBill( HashMap<String, Object>  misAfferentInfo,
	    		 VariantHolder< HashMap< String, Object > > receiptInfo,
		     	VariantHolder<String> errMsg)
    {
	return false;
    }


    /**
     * Always false; no settlement is run.
     */
    public boolean settleAccounts( HashMap<String, Object> misAfferentInfo,
	    		 VariantHolder< HashMap< String, Object > > receiptInfo,
		     	VariantHolder<String> errMsg)
    {
	return false;
    }

    /**
     * Always false; no sign-in is attempted.
     */
    public boolean signIn(HashMap<String, Object> misAfferentInfo,
	    		 VariantHolder< HashMap< String, Object > > receiptInfo,
		     	VariantHolder<String> errMsg)
    {
	return false;
    }

    /**
     * Always false; no sign-out is attempted.
     */
    public boolean signOut( HashMap<String, Object> misAfferentInfo,
	    		 VariantHolder< HashMap< String, Object > > receiptInfo,
		     	VariantHolder<String> errMsg)
    {
	return false;
    }

    /**
     * This getter and the ones below return the flags as loadProperties left them, and each is
     * false until its property is read as true.
     */
    public boolean canCancel() {
	return canCancel;
    }

    public boolean canPay() {
	return canPay;
    }

    public boolean canQueryBalance() {
	return canQueryBalance;
    }

    public boolean canRefund() {
	return canRefund;
    }

    public boolean canReprintAppointed() {
	return canReprintAppointed;
    }

    public boolean canReprintLast() {
	return canReprintLast;
    }

    public boolean canReprintLastsettleAccountsBill() {
	return canReprintLastsettleAccountsBill;
    }

    public boolean canSettleAccounts() {
	return canSettleAccounts;
    }

    public boolean canSignIn() {
	return canSignIn;
    }

    public boolean canSignOut() {
	return canSignOut;
    }

    /**
     * Reflects the "needPrint" property, not a key named after the field.
     */
    public boolean needPrintBill() {
	return needPrintBill;
    }

}
