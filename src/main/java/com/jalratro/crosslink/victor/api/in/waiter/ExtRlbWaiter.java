/*
 * Stores and serves retail bills from external systems in three tables: EXT_RLB holds the header,
 * and EXT_RLB_DTL and EXT_RLB_PAY hold its detail and payment rows. Each bill is keyed by shop
 * code, bill number and external system id. Data travels as three-slot arrays: index 0 is the
 * header, 1 the details and 2 the payments. getStructure, get and listLower read through the
 * shared SELECT texts, while add, modify and remove check user rights and then write through
 * ResolveHelper. handleData is the inbound path: it validates an Rlb object, checks the shops and
 * the bill, builds the three record sets, calls add with a temporary passkey and OWNER_ID, then
 * registers an interface document task via registerTask.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.victor.api.in.homeintf.ExtRlbHome;
import com.jalratro.crosslink.victor.api.in.types.Rlb;
import com.jalratro.crosslink.victor.api.in.types.RlbItem;
import com.jalratro.crosslink.victor.api.in.types.RlbPayItem;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.types.ResultData;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All reads and writes use TxUnit's connection. getStructure, list, listLower, add, modify and
 * remove report failure by returning false with errMsg filled, and the three writers also mark the
 * transaction for rollback. get instead wraps any exception in a RemoteException. handleData turns
 * every failure into an "E" ResultData.
 */
public class ExtRlbWaiter implements ExtRlbHome {

	/**
	 * The header query has every lookup as a LEFT OUTER JOIN, so an EXT_RLB row is returned even
	 * when its shop, customer, card or personnel codes match nothing; those columns then come back
	 * null. getStructure adds an always-false WHERE to this text to get the column layout, and get
	 * adds a key filter. listLower appends an INNER JOIN after the last closing parenthesis and
	 * filters on alias B, the shop's SYS_UNIT row.
	 */
	private static final String SQL_SELECT = 
		" SELECT "+
		    " A.EXT_SYS_ID, A.SHOP_CODE, C.UNIT_NUM AS SHOP_NUM, B.UNIT_ID AS SHOP_ID, B.UNIT_NAME AS SHOP_NAME,   B.TEL_NUM, B.ADDRESS, A.FSCL_UNIT_CODE, S.UNIT_ID AS FSCL_UNIT_ID, S.UNIT_NAME AS FSCL_UNIT_NAME, "+
		    " A.SHOP_TYPE, F.UID_ADOPTED, A.LOC_ADOPTED, A.RLB_KIND, "+
		    " A.COUNTER_ID, P1.UNIT_NUM AS COUNTER_NUM, Q.UNIT_NAME AS COUNTER_NAME, "+
		    " A.RLB_NUM, A.DOC_DATE, A.FSCL_DATE, A.UNIT_CODE, D.UNIT_ID, D.UNIT_NAME, "+
		    " A.CUST_CODE, G.PRSNL_ID AS CUST_ID, G.FULL_NAME AS CUST_NAME, G.MOBILE_NUM, "+
		    " A.CUST_OWNER_CODE, R.PNT_AVL, A.CARD_NUM, M.CARD_PSWD, A.CUST_VALD, A.APV_REQD, A.GDN_NUM, A.GRN_NUM, "+		 
		    " A.APVR_ID,O.PRSNL_CODE AS APVR_CODE, O.FULL_NAME AS APVR_NAME,  M.CARD_PSWD AS APVR_PSWD,  "+
		    " A.TTL_QTY, A.TTL_VAL, A.TTL_PAY_VAL, A.PAY_TH_VAL, A.PNT_PS, A.PNT_ENC, A.EGC_VAL, A.STL_TH_VAL, "+
		    " A.OPR_ID, I.PRSNL_CODE AS OPR_CODE, I.FULL_NAME AS OPR_NAME, A.OP_TIME, "+
		    " A.EXTR_ID, K.PRSNL_CODE AS EXTR_CODE, K.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "+
		    " A.EFFECTIVE, A.PROGRESS, A.REVERSED, A.IS_REV, A.ORG_RLB_NUM, A.CUO_NUM, "+
		    " A.SL_SHOP_CODE, U.UNIT_ID AS SL_SHOP_ID, U.UNIT_NAME AS SL_SHOP_NAME, "+
		    " A.SL_RLB_NUM, A.BK_RLB_NUM, A.ABOLISHED, A.REMARKS, A.SYN_SN, A.CMA_UNIT_CODE, A.CMA_NUM, "+  		    
		    " A.AP_BAL, A.AP_TH_RATE, A.AP_TH_BAL, A.RLB_ATTR_1, A.RLB_ATTR_2, B.REMARKS AS SHOP_REMARKS, "+   
		    " A.DELIV_SHOP_CODE, T1.UNIT_ID AS DELIV_SHOP_ID, T1.UNIT_NAME AS DELIV_SHOP_NAME, "+
		    " A.ATTR_1,  A.ATTR_2,  A.ATTR_3,  A.ATTR_4,  A.ATTR_5,  A.ATTR_6,  A.ATTR_7,  A.ATTR_8, "+
		    " A.SYN_FLAG, A.SYN_TIME, A.HAND_STATUS, A.HAND_TIME, A.HAND_MSG "+
		" FROM ((((((((((((((((((EXT_RLB A LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_CODE = B.UNIT_CODE)) "+
		"  LEFT OUTER JOIN SHOP E ON (B.UNIT_ID = E.SHOP_ID)) "+
		"  LEFT OUTER JOIN SYS_UNIT_OWNER C ON (E.SHOP_ID = C.UNIT_ID AND E.OWNER_ID = C.OWNER_ID)) "+
		"  LEFT OUTER JOIN SYS_UNIT D ON (A.UNIT_CODE = D.UNIT_CODE)) "+  
		"  LEFT OUTER JOIN SYS_UNIT S ON (A.FSCL_UNIT_CODE = S.UNIT_CODE)) "+
		" LEFT OUTER JOIN WAREH F ON (E.SHOP_ID = F.WAREH_ID)) "+
		"  LEFT OUTER JOIN SYS_PRSNL G ON (A.CUST_CODE = G.PRSNL_CODE)) "+
		" LEFT OUTER JOIN SYS_UNIT P ON (A.CUST_OWNER_CODE = P.UNIT_CODE)) "+
		" LEFT OUTER JOIN CUST R ON (P.UNIT_ID = R.OWNER_ID AND G.PRSNL_ID = R.CUST_ID)) "+		
		" LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) "+		
		"  LEFT OUTER JOIN SYS_PRSNL K ON (A.EXTR_ID = K.PRSNL_ID)) "+
		" LEFT OUTER JOIN SYS_PRSNL O ON (A.APVR_ID = O.PRSNL_ID)) "+	
		"  LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) "+		
		" LEFT OUTER JOIN SHOP T ON (A.COUNTER_ID = T.SHOP_ID)) "+
		"  LEFT OUTER JOIN SYS_UNIT_OWNER P1 ON (T.SHOP_ID = P1.UNIT_ID AND T.OWNER_ID = P1.OWNER_ID)) "+
		" LEFT OUTER JOIN SYS_UNIT Q ON (A.COUNTER_ID = Q.UNIT_ID)) "+
		"  LEFT OUTER JOIN SYS_UNIT U ON (A.SL_SHOP_CODE = U.UNIT_CODE)) "+		
		" LEFT OUTER JOIN SYS_UNIT T1 ON (A.DELIV_SHOP_CODE = T1.UNIT_CODE)) ";
	/**
	 * Detail rows are built in an inner subquery aliased A, which joins each EXT_RLB header to its
	 * EXT_RLB_DTL rows on shop code and bill number and adds the TSU number and name. The outer
	 * joins then add product, product class (alias C), seller, counter unit and location. The
	 * subquery carries EXT_SYS_ID, SHOP_CODE and RLB_NUM, so get can filter on A without
	 * re-joining the header. Alias C is the one DocProductClassSQLExtender is told to extend.
	 */
	private static final String SQL_SELECT_DTL = 
		" SELECT A.PROD_CODE, B.PROD_ID, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, "+ 
		" B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, "+ 
		" A.QTY, A.VAL, A.RT_MODE, A.ORG_UNIT_PRICE, A.ORG_DISC_RATE, A.ORG_FNL_PRICE, C.PROD_CAT_ID, C.BRAND_ID, C.GENDER, "+
		" C.YEAR_VAL, C.SEASON, C.MKT_SORT, C.MKT_TYPE, C.LST_PRICE, A.COUNTER_ID, G.UNIT_CODE AS COUNTER_CODE, "+
		" G.UNIT_NAME AS COUNTER_NAME, A.LOC_ID, H.LOC_NUM, A.SELLER_CODE, E.PRSNL_ID AS SELLER_ID, E.FULL_NAME AS SELLER_NAME, "+ 
		" A.MPR_RSN, A.BKS_MODE, A.TSU_UNIT_ID, A.TSU_ID, A.TSU_NUM, A.TSU_NAME, A.GROUP_ID, A.REMARKS, "+
		" A.RLB_DTL_ATTR_1, A.RLB_DTL_ATTR_2, A.RVS_VAL "+
		" FROM ((((( "+ 
		" (SELECT A.EXT_SYS_ID, A.SHOP_CODE, A.RLB_NUM, A.UNIT_CODE, B.LINE_NUM, B.ROW_NUM, B.PROD_CODE, B.UNIT_PRICE, "+ 
		" B.DISC_RATE, B.FNL_PRICE, B.QTY, B.VAL, B.COUNTER_ID, B.LOC_ID, B.RT_MODE, "+ 
		" B.ORG_UNIT_PRICE, B.ORG_DISC_RATE, B.ORG_FNL_PRICE, B.SELLER_CODE, B.MPR_RSN, B.BKS_MODE, "+ 
		" B.TSU_UNIT_ID, B.TSU_ID, T.TSU_NUM, T.TSU_NAME, B.GROUP_ID, B.REMARKS, "+ 
		" B.RLB_DTL_ATTR_1, B.RLB_DTL_ATTR_2, B.RVS_VAL "+
		" FROM ((EXT_RLB A INNER JOIN EXT_RLB_DTL B ON (A.SHOP_CODE = B.SHOP_CODE AND A.RLB_NUM = B.RLB_NUM)) "+ 
		" LEFT OUTER JOIN TSU T ON (B.TSU_UNIT_ID = T.RETAILER_ID AND B.TSU_ID = T.TSU_ID))) A "+ 
		" LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE = B.PROD_CODE)) "+ 
		" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "+ 
		" LEFT OUTER JOIN SYS_PRSNL E ON (A.SELLER_CODE = E.PRSNL_CODE)) "+ 
		" LEFT OUTER JOIN SYS_UNIT G ON (A.COUNTER_ID = G.UNIT_ID)) "+ 
		" LEFT OUTER JOIN WAREH_LOC H ON (A.LOC_ID = H.LOC_ID)) ";
	/**
	 * Payment rows come from EXT_RLB_PAY aliased A, so the key filter that get appends refers to
	 * the payment table's own SHOP_CODE, RLB_NUM and EXT_SYS_ID columns. CARD joined as B supplies
	 * the card's customer, owner and DA_ID.
	 */
	private static final String SQL_SELECT_PAY = 
		" SELECT A.LINE_NUM, A.PAY_MODE_CODE, A.CURR_ID, A.CARD_NUM, M.CARD_PSWD, "+ 
        " B.CUST_ID, B.OWNER_ID, B.DA_ID, A.ORG_PAY_VAL, A.EXCH_RATE,"+ 
        " A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, A.CARD_VALD "+ 
        " FROM ((EXT_RLB_PAY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) "+					
		" LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) ";
		
    /**
     * Fills empty record sets with the column layout of the three queries. The appended WHERE 1 =
     * 2 matches no row, so only the structure is loaded. A null data.value is replaced by three
     * new TransientRecordSets. A caller that supplies its own array can put null in a slot to skip
     * that query. handleData relies on this to get record sets that DataHelper can fill.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> data,
        VariantHolder<String> errMsg) {
        try {
            if (data.value == null) {
                data.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
                };
            }

            RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			RecordSet payDs = ((RecordSet[]) data.value)[2];
			
            // One statement is re-prepared for each query, and each result set is loaded before
            // the next prepare replaces the text.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            if (ds != null) {
            	st.prepare(SQL_SELECT + " WHERE 1 = 2");
            	RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
            }
			if (dtlDs != null) {				
				st.prepare(SQL_SELECT_DTL + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			}
			if (payDs != null) {				
				st.prepare(SQL_SELECT_PAY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), payDs);
			}
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }

    /**
     * The key must be an Object[] of shop code, bill number and external system id, in that order.
     * With a null data holder only the existence of the header is tested. Otherwise the header,
     * details and payments are loaded into the three slots. The result is true only when a header
     * row exists; details and payments are queried regardless. A missing bill gets the
     * MSG_DOC_DOES_NOT_EXIST text in errMsg, and any exception is thrown as a RemoteException
     * rather than written to errMsg.
     */
    @Override
    public boolean get(Object key, VariantHolder<Object> data,
        VariantHolder<String> errMsg) throws RemoteException {
        try {
            String shopCode = (String) ((Object[]) key)[0];
            String rlbNum = (String) ((Object[]) key)[1];
            String extSysId = (String) ((Object[]) key)[2];
            
            if ((data != null) && (data.value == null)) {
                data.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
                };
            }
            
            // When data is null, all three sets stay null, so only the existence check below runs
            // and the detail and payment queries are skipped.
            RecordSet ds = (data != null) ? ((RecordSet[]) data.value)[0] : null;

			RecordSet dtlDs = (data != null) ? (((RecordSet[]) data.value)[1]) : null;
			
			RecordSet payDs = (data != null) ? (((RecordSet[]) data.value)[2]) : null;
						
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            st.prepare(SQL_SELECT+" WHERE A.SHOP_CODE = :SHOP_CODE AND A.RLB_NUM = :RLB_NUM AND A.EXT_SYS_ID=:EXT_SYS_ID ");
            st.setString("SHOP_CODE", shopCode);
            st.setString("RLB_NUM", rlbNum);
            st.setString("EXT_SYS_ID", extSysId);

            ResultSet rs = st.executeQuery();

            boolean found;

            // Without a header record set, reading the first row is enough to tell whether the
            // bill exists, and the result set is closed at once because it is not handed on.
            if (ds != null) {
                RecordSetHelper.loadFromResultSet(rs, ds);
                found = ds.recordCount() > 0;
            } else {
                found = rs.next();
                rs.close();
            }
            
			// The detail query is rewritten by DocProductClassSQLExtender with the "RLB" formula
			// against alias C before the key filter is added. Rows are ordered by LINE_NUM, while
			// payment rows get no ORDER BY.
			if (dtlDs != null) {
				st.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("RLB"),
						SQL_SELECT_DTL, "C")
						+ " WHERE A.SHOP_CODE = :SHOP_CODE AND A.RLB_NUM = :RLB_NUM AND A.EXT_SYS_ID=:EXT_SYS_ID " + "ORDER BY A.LINE_NUM");
	            st.setString("SHOP_CODE", shopCode);
	            st.setString("RLB_NUM", rlbNum);
	            st.setString("EXT_SYS_ID", extSysId);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			}  
			if (payDs != null) {
                st.prepare(SQL_SELECT_PAY+" WHERE A.SHOP_CODE = :SHOP_CODE AND A.RLB_NUM = :RLB_NUM AND A.EXT_SYS_ID=:EXT_SYS_ID ");
                st.setString("SHOP_CODE", shopCode);
                st.setString("RLB_NUM", rlbNum);
                st.setString("EXT_SYS_ID", extSysId);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), payDs);
			}

            // found comes from the header query alone; a bill with a header but no detail rows
            // still counts as found.
            if (!found) {
                errMsg.value = MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("EXT_RLB"), rlbNum);
            }

            st.close();

            return found;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists bills with no unit hierarchy restriction, so only the user's view rights and the
     * caller's filter limit the rows.
     */
    public boolean list(Object filter, VariantHolder<Object> list,
        VariantHolder<String> errMsg) {
        try {
            return listLower(null, filter, list, errMsg);
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }

    /**
     * Inserts one bill. data must be a DeltaRecordSet[3] whose header delta holds exactly one
     * record in state 1, and newKey receives {shopCode, rlbNum, extSysId}. With a null key, or a
     * null number in key[1], a number is drawn from SysRefNumberHome and the external system id
     * becomes "CP". Otherwise key[1] and key[2] are used as given. Shop id and shop code always
     * come from the header record, never from key[0]. handleData passes a full key and a null
     * dataBackfill.
     */
    @Override
    public boolean add(Object key, Object data, VariantHolder<Object> newKey,
        VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
        throws RemoteException {
        try {
        	
            DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet payDelta = ((DeltaRecordSet[]) data)[2];

            // Anything other than a single header record in state 1 raises an
            // IllegalArgumentException with no message, which the catch formats into errMsg and
            // follows with a rollback.
            if ((delta.recordCount() != 1) ||
                    (delta.getState(0) != 1)) {
                throw new IllegalArgumentException();
            }

            BigDecimal shopId = delta.getNewRecord(0).getField("SHOP_ID")
                                     .getNumber();
            String shopCode = delta.getNewRecord(0).getField("SHOP_CODE")
                                     .getString();
            
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                                                           .getContext()
                                                           .getTopic("OWNER_ID");

            // 1, 需要提供文档权限判断
           	SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            // Several system parameters are fetched in one call. RETAIL_DATA_PRIVILEGE_FIELD
            // decides below whether the counter also takes part in the rights check.
            HashMap<String, String> paramMap = sysParameter.getKeysMap(new String[]{"RETAIL_DATA_PRIVILEGE_FIELD", 
            		"COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED", "OFFLINE", 
            		"VIP_PASSWORD_VALIDATION", "CUSTOMER_SYSTEM_AGENT_NAME"});
            String privField = paramMap.get("RETAIL_DATA_PRIVILEGE_FIELD");
            			
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
            // With the privilege field set to COUNTER_ID, the chained negations throw only when
            // all four checks fail. Those checks are RETAIL_BILL_ADD on the shop and on the
            // counter, and COUNTER on the shop and on the counter. For example, a user holding
            // RETAIL_BILL_ADD on the counter but not on the shop fails the first check, passes the
            // second, and the remaining checks are skipped. When every check fails, errMsg holds
            // the message left by the last validate call.
            if (privField.trim().length() >0 && privField.equals("COUNTER_ID")){
            	BigDecimal counterId = delta.getNewRecord(0).getField("COUNTER_ID").getNumber();
       			if (!sysUserPa.validate(null, "RETAIL_BILL_ADD", shopId, errMsg) 
       					&& !sysUserPa.validate(null, "RETAIL_BILL_ADD", counterId, errMsg)
       					&& !sysUserPa.validate(null, "COUNTER", shopId, errMsg) 
       					&& !sysUserPa.validate(null, "COUNTER", counterId, errMsg)) {
       				throw new Exception(errMsg.value);
       			}
            } else {
	   			// With any other privilege field setting, only the shop is checked, and either
	   			// RETAIL_BILL_ADD or COUNTER on it is enough.
	   			if (!sysUserPa.validate(null, "RETAIL_BILL_ADD", shopId, errMsg) 
	   					&& !sysUserPa.validate(null, "COUNTER", shopId, errMsg)) {
	   				throw new Exception(errMsg.value);
	   			}
            }
            
            // 3,单据编号生成：
            String rlbNum = null;
            String extSysId = null;
            // Draws one number from the RLB_NUM sequence for this shop when the caller supplies
            // none, and pairs it with the external system id "CP". A caller-supplied key keeps
            // both its number and its external system id.
            if (key==null || ((Object[]) key)[1]==null) {
                SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
                rlbNum = (String) generator.fetch("RLB_NUM", shopId, 1);//交易标准号
                extSysId = "CP";
            } else {
            	rlbNum = (String) ((Object[]) key)[1];
            	extSysId = (String) ((Object[]) key)[2];
            }
            // The number is also written into the header record, so the saved row, the foreign key
            // map below and the returned newKey all carry the same bill number.
            newKey.value = new Object[] {shopCode, rlbNum, extSysId};
            delta.getNewRecord(0).getField("RLB_NUM").setString(rlbNum);
            
            SysInformationHome sysInformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // A single timestamp from SysInformationHome is used for every date default and for
            // OP_TIME, so these fields agree within one call.
            Date now = sysInformation.now();

            // 4,获取门店信息、判断标准单据一些必要的信息存在：
            ShopHome shop = WaiterFactory.getWaiter(ShopHome.class);
            VariantHolder<Object> shopData = new VariantHolder<Object>();
            // ShopHome.get receives six slots and only slot 0 holds a record set. SHOP_TYPE and
            // LOC_ADOPTED are read from its first record to fill header fields the caller left
            // null.
            shopData.value = new RecordSet[] { new RecordSet(), null, null, null, null, null };

            if (!shop.get(shopId, shopData, errMsg)) {
                throw new Exception(errMsg.value);
            }
            String shopType = ((RecordSet[]) shopData.value)[0].getRecord(0)
                                                               .getField("SHOP_TYPE")
                                                               .getString();
            String locAdopted = ((RecordSet[]) shopData.value)[0].getRecord(0)
                                                                 .getField("LOC_ADOPTED")
                                                                 .getString();           
            
            // 5, 设置其他默认值:
            if (delta.getNewRecord(0).getField("DOC_DATE").isNull()) {
                delta.getNewRecord(0).getField("DOC_DATE").setDate(now);

            }
            if (delta.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                delta.getNewRecord(0).getField("FSCL_DATE").setDate(now);
            }
            if (delta.getNewRecord(0).getField("TTL_QTY").isNull()) {
                delta.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            }
            if (delta.getNewRecord(0).getField("TTL_VAL").isNull()) {
                delta.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
            }
            if (delta.getNewRecord(0).getField("TTL_PAY_VAL").isNull()) {
                delta.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(BigDecimal.ZERO);
            }            
            // The operator comes from the session topics USER_ID, USER_CODE and USER_NAME.
            // handleData registers these for the interface user before calling add, so inbound
            // bills are stamped with that user.
            delta.getNewRecord(0).getField("OPR_ID")
                 .setNumber((BigDecimal) WaiterFactory.getSession().getContext()
                              .getTopic("USER_ID"));
            delta.getNewRecord(0).getField("OPR_CODE")
                 .setString((String) WaiterFactory.getSession().getContext()
                              .getTopic("USER_CODE"));
            delta.getNewRecord(0).getField("OPR_NAME")
                 .setString((String) WaiterFactory.getSession().getContext()
                              .getTopic("USER_NAME"));
            delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            
            delta.getNewRecord(0).getField("EFFECTIVE").setString("F");
            // "PG" is the PROGRESS value that the guard update in modify requires. A bill added
            // here can therefore be modified until something else changes its progress.
            delta.getNewRecord(0).getField("PROGRESS").setString("PG");
            delta.getNewRecord(0).getField("REVERSED").setString("F");
            if (delta.getNewRecord(0).getField("IS_REV").isNull()) {
                delta.getNewRecord(0).getField("IS_REV").setString("F");
            }
            if (delta.getNewRecord(0).getField("ABOLISHED").isNull()) {
                delta.getNewRecord(0).getField("ABOLISHED").setString("F");
            }

            if (delta.getNewRecord(0).getField("SHOP_TYPE").isNull()) {
                delta.getNewRecord(0).getField("SHOP_TYPE").setString(shopType);
            }

            if (delta.getNewRecord(0).getField("LOC_ADOPTED").isNull()) {
                delta.getNewRecord(0).getField("LOC_ADOPTED").setString(locAdopted);
            }

            if (delta.getNewRecord(0).getField("RLB_KIND").isNull()) {
                delta.getNewRecord(0).getField("RLB_KIND").setString("S");
            }
            if (delta.getNewRecord(0).getField("CUST_VALD").isNull()) {
                delta.getNewRecord(0).getField("CUST_VALD").setString("F");
            }
			if (delta.getNewRecord(0).getField("APV_REQD").isNull()) {
				delta.getNewRecord(0).getField("APV_REQD").setString("F");
			}
			if (delta.getNewRecord(0).getField("SYN_TIME").isNull()) {
				delta.getNewRecord(0).getField("SYN_TIME").setDate(now);
			}
			if (delta.getNewRecord(0).getField("SYN_FLAG").isNull()) {
				delta.getNewRecord(0).getField("SYN_FLAG").setString("F");
			}	
			if (delta.getNewRecord(0).getField("HAND_STATUS").isNull()) {
				// Inbound bills start with HAND_STATUS set to ExtInterfaceResult.PEND unless the
				// caller set it, the same status registerTask gives the interface task.
				delta.getNewRecord(0).getField("HAND_STATUS").setString(ExtInterfaceResult.PEND);
			}
            // 6,主体保存
            ResolveHelper resolver = new ResolveHelper();
            // One resolver serves the header and both child tables. Its table field is switched
            // before each save, and the key map set here stays on it for the child saves too.
            resolver.db = TxUnit.getConnection();
            resolver.table = "EXT_RLB";
            resolver.option = 1;

            HashMap<String, Object> keyValues = new HashMap<String, Object>();
            keyValues.put("SHOP_CODE", shopCode);
            keyValues.put("RLB_NUM", rlbNum);
            keyValues.put("EXT_SYS_ID", extSysId);
            resolver.foreignKeyValues = keyValues;
            
            // EXTR_ID, EXEC_TIME and SYN_SN are named in omitFields for the header insert. Both
            // child tables are named while the header is saved.
            resolver.omitFields = new String[] {"EXTR_ID", "EXEC_TIME", "SYN_SN"};            
            resolver.childTables = new String[] {"EXT_RLB_DTL", "EXT_RLB_PAY"};            
            resolver.save(delta);
            // childTables is cleared before the same resolver saves the detail and payment deltas
            // as single tables.
            resolver.childTables = null;
        
			// 7,主体数据保存完成后，保存从属数据:明细和付款项
            if (dtlDelta.recordCount() > 0) {
                // 7.1.明细数据保存
                resolver.table = "EXT_RLB_DTL";
                resolver.save(dtlDelta);
                
                // 7.2.明细数据的数据统计，回写主体的 TTL_QTY, TTL_VAL
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
                aggregates[0] = new ResolveHelper.Aggregate(0,"QTY","TTL_QTY");
                aggregates[1] = new ResolveHelper.Aggregate(0,"VAL","TTL_VAL");
                
                Object[] result = resolver.aggregate(aggregates, "EXT_RLB");
                if(delta.recordCount() == 1) {
                    if (delta.getNewRecord(0).getField("TTL_VAL").isNull()) {
                    	delta.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) result[1]);
                    }
                    if (delta.getNewRecord(0).getField("TTL_QTY").isNull()) {
                    	delta.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) result[1]);
                    }
                }
                
            }
            if (payDelta.recordCount() > 0) {
                // 7.1.支付数据保存
                resolver.table = "EXT_RLB_PAY";
                resolver.save(payDelta);
                
                // 7.2.支付数据的数据统计，回写主体的 TTL_PAY_VAL
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
                // Rolls the saved PAY_VAL column up into TTL_PAY_VAL of the header in the same way
                // as the detail totals.
                aggregates[0] = new ResolveHelper.Aggregate(0,"PAY_VAL","TTL_PAY_VAL");
                
                Object[] result = resolver.aggregate(aggregates, "EXT_RLB");
                if(delta.recordCount() == 1 && delta.getNewRecord(0).getField("TTL_PAY_VAL").isNull()) {
                	delta.getNewRecord(0).getField("TTL_PAY_VAL").setNumber((BigDecimal) result[0]);
                }
                
            }
            // 返回值设置:
            if (dataBackfill != null) {
                // The backfill is built only when the caller asks for it. It returns copies of the
                // three deltas after numbering and defaults were applied.
                DeltaRecordSet[] backfill = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() 
                };
                
                RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]);
				RecordSetHelper.saveToDeltaRecordSet(payDelta, backfill[2]);
                dataBackfill.value = backfill;
            }
            
            return true;
        } catch (Exception e) {
            // Any failure, whether in the rights checks, numbering or any of the saves, is
            // formatted into errMsg and the transaction is marked for rollback.
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();

            return false;
        }
    }
	    
    /**
     * Updates one bill. key holds the stored {shopCode, rlbNum, extSysId}, and data is a
     * DeltaRecordSet[3] whose header delta must hold one record in state 2. A null newKey.value
     * means the key stays, and otherwise newKey.value is the target key. The update is refused
     * unless the stored row's PROGRESS is "PG". dataBackfill must be a non-null holder, because
     * the backfill is always assigned.
     */
    @Override
    public boolean modify(Object key, Object data,
        VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
        VariantHolder<String> errMsg) throws RemoteException {
        try {

            String shopCode = (String) ((Object[]) key)[0];
            
            DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet payDelta = ((DeltaRecordSet[]) data)[2];
            
			BigDecimal shopId = delta.getNewRecord(0).getField("SHOP_ID").getNumber();
			
            if ((delta.recordCount() != 1) ||
                    (delta.getState(0) != 2)) {
                throw new IllegalArgumentException();
            }
            
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                                                           .getContext()
                                                           .getTopic("OWNER_ID");

            //1,需要提供文档权限判断
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            HashMap<String, String> paramMap = sysParameter.getKeysMap(new String[]{"RETAIL_DATA_PRIVILEGE_FIELD", 
            		"COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED", "OFFLINE", 
            		"VIP_PASSWORD_VALIDATION", "CUSTOMER_SYSTEM_AGENT_NAME"});
            String privField = paramMap.get("RETAIL_DATA_PRIVILEGE_FIELD");
            			
			SysUserPaHome sysUserPa = WaiterFactory
						.getWaiter(SysUserPaHome.class);
            // Same four-way rights rule as add, using RETAIL_BILL_MODIFY instead of
            // RETAIL_BILL_ADD.
            if (privField.trim().length() >0 && privField.equals("COUNTER_ID")){
            	BigDecimal counterId = delta.getNewRecord(0).getField("COUNTER_ID").getNumber();
       			if (!sysUserPa.validate(null, "RETAIL_BILL_MODIFY", shopId, errMsg) 
       					&& !sysUserPa.validate(null, "RETAIL_BILL_MODIFY", counterId, errMsg)
       					&& !sysUserPa.validate(null, "COUNTER", shopId, errMsg) 
       					&& !sysUserPa.validate(null, "COUNTER", counterId, errMsg)) {
       				throw new Exception(errMsg.value);
       			}
            } else {
	   			if (!sysUserPa.validate(null, "RETAIL_BILL_MODIFY", shopId, errMsg) 
	   					&& !sysUserPa.validate(null, "COUNTER", shopId, errMsg)) {
	   				throw new Exception(errMsg.value);
	   			}
            }
            // The stored bill's own shop (the key's) is checked as well, before its key is moved.
            BigDecimal keyShopId = WaiterFactory.getWaiter(SysUnitHome.class).getId(shopCode);
            // For example, when a bill moves from shop S1 to shop S2, S2 was checked above through
            // the record's SHOP_ID and S1 is checked here. The check is skipped when the key's
            // shop code resolves to no id or to the same id.
            if (keyShopId != null && !keyShopId.equals(shopId) && !sysUserPa.validate(null, "RETAIL_BILL_MODIFY", keyShopId, errMsg)
                    && !sysUserPa.validate(null, "COUNTER", keyShopId, errMsg)) {
                throw new Exception(errMsg.value);
            }
	   		
            
            // 2,单据编号是否可修改
            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            // Only the shop code and bill number of the two keys are compared. When either
            // differs, changeKey re-keys the header together with its EXT_RLB_DTL and EXT_RLB_PAY
            // rows before anything else is written.
            if (newKey.value == null) {
                newKey.value = key;
            } else {
                String shopCode1 = (String) ((Object[]) newKey.value)[0];
                String docNum1 = (String) ((Object[]) newKey.value)[1];

                if ((((String) ((Object[]) key)[0]).compareTo(shopCode1) != 0) ||
                        !((String) ((Object[]) key)[1]).equals(docNum1)) {
                    resolver.table = "EXT_RLB";
                    resolver.childTables = new String[] {
                    		"EXT_RLB_DTL", "EXT_RLB_PAY"
                    };
                    resolver.changeKey(key, newKey.value);
                    resolver.childTables = null;
                }
            }
            
            // From here on, every statement and the save use the key in newKey.value, which is the
            // moved key when changeKey ran.
            shopCode = (String) ((Object[]) newKey.value)[0];
            String rlbNum = (String) ((Object[]) newKey.value)[1];
            String extSysId = (String) ((Object[]) newKey.value)[2];
            
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            // The update sets PROGRESS to itself, so no data changes; it only counts the rows that
            // match the key with PROGRESS "PG". Any count other than 1 means the bill is missing
            // or no longer in that state, and raises MSG_DOC_CAN_NOT_BE_MODIFIED. In common
            // databases the update also holds the row lock until the transaction ends.
            st.prepare(
                "UPDATE EXT_RLB SET PROGRESS = PROGRESS WHERE SHOP_CODE = :SHOP_CODE AND RLB_NUM = :RLB_NUM AND EXT_SYS_ID = :EXT_SYS_ID AND  PROGRESS = :PROGRESS");
            st.setString("SHOP_CODE", shopCode);
            st.setString("RLB_NUM", rlbNum);
			st.setString("EXT_SYS_ID", extSysId);
            st.setString("PROGRESS", "PG");

            if (st.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("RLB"), rlbNum));
            }
            
			SysInformationHome sysInformation = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();

			ShopHome shop = WaiterFactory.getWaiter(ShopHome.class);
			VariantHolder<Object> shopData = new VariantHolder<Object>();
			shopData.value = new RecordSet[] { new RecordSet(), null, null, null, null, null };

			if (!shop.get(shopId, shopData, errMsg)) {
				throw new Exception(errMsg.value);
			}
			String shopType = ((RecordSet[]) shopData.value)[0].getRecord(0)
					.getField("SHOP_TYPE").getString();
			String locAdopted = ((RecordSet[]) shopData.value)[0].getRecord(0)
					.getField("LOC_ADOPTED").getString();
			

            // Unlike add, DOC_DATE gets no default here, and EFFECTIVE, PROGRESS and REVERSED are
            // not set; those three are also listed in omitFields for the header save below.
            if (delta.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                delta.getNewRecord(0).getField("FSCL_DATE").setDate(now);
            }
            if (delta.getNewRecord(0).getField("TTL_QTY").isNull()) {
                delta.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            }
            if (delta.getNewRecord(0).getField("TTL_VAL").isNull()) {
                delta.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
            }
            if (delta.getNewRecord(0).getField("TTL_PAY_VAL").isNull()) {
                delta.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(BigDecimal.ZERO);
            }
            delta.getNewRecord(0).getField("OPR_ID")
                 .setNumber((BigDecimal) WaiterFactory.getSession().getContext()
                                                      .getTopic("USER_ID"));
            delta.getNewRecord(0).getField("OPR_CODE")
                 .setString((String) WaiterFactory.getSession().getContext()
                                                      .getTopic("USER_CODE"));
            delta.getNewRecord(0).getField("OPR_NAME")
                 .setString((String) WaiterFactory.getSession().getContext()
                                                      .getTopic("USER_NAME"));
            delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            
            if (delta.getNewRecord(0).getField("SHOP_TYPE").isNull()) {
                delta.getNewRecord(0).getField("SHOP_TYPE").setString(shopType);
            }

            if (delta.getNewRecord(0).getField("LOC_ADOPTED").isNull()) {
                delta.getNewRecord(0).getField("LOC_ADOPTED").setString(locAdopted);
            }

            if (delta.getNewRecord(0).getField("RLB_KIND").isNull()) {
                delta.getNewRecord(0).getField("RLB_KIND").setString("S");
            }
            if (delta.getNewRecord(0).getField("CUST_VALD").isNull()) {
                delta.getNewRecord(0).getField("CUST_VALD").setString("F");
            }
			if (delta.getNewRecord(0).getField("APV_REQD").isNull()) {
				delta.getNewRecord(0).getField("APV_REQD").setString("F");
			}
			if (delta.getNewRecord(0).getField("SYN_TIME").isNull()) {
				delta.getNewRecord(0).getField("SYN_TIME").setDate(now);
			}
			if (delta.getNewRecord(0).getField("SYN_FLAG").isNull()) {
				delta.getNewRecord(0).getField("SYN_FLAG").setString("F");
			}
			if (delta.getNewRecord(0).getField("HAND_STATUS").isNull()) {
				delta.getNewRecord(0).getField("HAND_STATUS").setString(ExtInterfaceResult.PEND);
			}
			
            resolver.table = "EXT_RLB";
            resolver.option = 1;

            HashMap<String, Object> keyValues = new HashMap<String, Object>();
            keyValues.put("SHOP_CODE", shopCode);
            keyValues.put("RLB_NUM", rlbNum);
            keyValues.put("EXT_SYS_ID", extSysId);
            resolver.foreignKeyValues = keyValues;

            // The header totals, EXTR_ID, EXEC_TIME, SYN_SN and the three status columns are named
            // in omitFields for this save.
            resolver.omitFields = new String[] {
                    "TTL_QTY", "TTL_VAL", "TTL_PAY_VAL", "EXTR_ID", "EXEC_TIME", "SYN_SN",
                    "EFFECTIVE", "PROGRESS", "REVERSED"
            };            
            resolver.childTables = new String[] {"EXT_RLB_DTL", "EXT_RLB_PAY"};            
            resolver.save(delta);
            resolver.childTables = null;
           
			// Detail and payment deltas are saved and rolled up into the header totals exactly as
			// in add, only when they contain rows.
			if (dtlDelta.recordCount() > 0) {
				// 7.1.明细数据保存
				resolver.table = "EXT_RLB_DTL";
				resolver.save(dtlDelta);

				// 7.2.明细数据的数据统计，回写主体的 TTL_QTY, TTL_VAL
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(
						0, "VAL", "TTL_VAL");

				Object[] result = resolver.aggregate(aggregates, "EXT_RLB");
				if (delta.recordCount() == 1) {
					if (delta.getNewRecord(0).getField("TTL_QTY").isNull()) {
						delta.getNewRecord(0).getField("TTL_QTY").setNumber(
								(BigDecimal) result[0]);
					}
					if (delta.getNewRecord(0).getField("TTL_VAL").isNull()) {
						delta.getNewRecord(0).getField("TTL_VAL").setNumber(
								(BigDecimal) result[1]);
					}
				}

			}
			
			if (payDelta.recordCount() > 0) {
				// 7.1.支付数据保存
				resolver.table = "EXT_RLB_PAY";
				resolver.save(payDelta);

				// 7.2.支付数据的数据统计，回写主体的 TTL_PAY_VAL
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "PAY_VAL", "TTL_PAY_VAL");

				Object[] result = resolver.aggregate(aggregates, "EXT_RLB");
				if (delta.recordCount() == 1
						&& delta.getNewRecord(0).getField("TTL_PAY_VAL")
								.isNull()) {
					delta.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(
							(BigDecimal) result[0]);
				}

			}
			// Unlike add, the backfill is built unconditionally.
			DeltaRecordSet[] backfill = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]);
			RecordSetHelper.saveToDeltaRecordSet(payDelta, backfill[2]);
			dataBackfill.value = backfill;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes a bill with its detail and payment rows. The user needs EXT_RETAIL_BILL_DELETE on
     * the shop whose code is key[0]. The guard update has no PROGRESS condition, so it only
     * confirms that exactly one row has this key and raises MSG_DOC_CAN_NOT_BE_DELETED otherwise.
     * removeByKey then runs with both child tables named.
     */
    public boolean remove(Object key, VariantHolder<String> errMsg)
        throws RemoteException {
        try {
            String shopCode = (String) ((Object[]) key)[0];
            String rlbNum = (String) ((Object[]) key)[1];
            String extSysId = (String) ((Object[]) key)[2];
            
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
            BigDecimal shopId = sysUnitHome.getId(shopCode);
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
    		if (!sysUserPa.validate(null, "EXT_RETAIL_BILL_DELETE", shopId, errMsg)){
    			throw new Exception(errMsg.value);
    		}
    
            st.prepare(
                "UPDATE EXT_RLB SET PROGRESS = PROGRESS  WHERE SHOP_CODE = :SHOP_CODE AND RLB_NUM = :RLB_NUM AND EXT_SYS_ID=:EXT_SYS_ID");
            st.setString("SHOP_CODE", shopCode);
            st.setString("RLB_NUM", rlbNum);
			st.setString("EXT_SYS_ID", extSysId);
            if (st.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("EXT_RLB"), rlbNum));
            }

            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();

            resolver.table = "EXT_RLB";                    
            resolver.childTables = new String[] {"EXT_RLB_DTL", "EXT_RLB_PAY"};            
            resolver.removeByKey(key);
            
	        st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Loads the bills the user may view into list.value, which must already hold a RecordSet. An
     * optional hierarchy id narrows the rows to that unit hierarchy.
     */
    public boolean listLower(String unitHierId, Object filter,
        VariantHolder<Object> list, VariantHolder<String> errMsg) {
        try {
            RecordSet ds = (RecordSet) list.value;

            VariantHolder<Boolean> global = new VariantHolder<Boolean>();
            VariantHolder<Object> unitIds = new VariantHolder<Object>();

    		SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Without the global flag only the bills of the shops in the returned unit ids are listed.
			if (!sysUserPa.examine(null, "EXT_RETAIL_BILL_VIEW", global, (VariantHolder) unitIds, errMsg)){
				throw new Exception(errMsg.value);
			}

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            // With a hierarchy id, only rows whose shop is in that hierarchy (SYS_UNIT_HIER_DTL) are kept.
            String select =	SQL_SELECT+(unitHierId == null ? "" : " INNER JOIN SYS_UNIT_HIER_DTL Z ON (B.UNIT_ID = Z.UNIT_ID)");
            
            StringBuffer where = new StringBuffer();
            if (unitHierId != null) {
            	where.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID");
            }
            // For example, unit ids 5 and 7 give "B.UNIT_ID IN (NULL, 5, 7)". An empty id array
            // leaves "IN (NULL)", which matches no row because a comparison with NULL is never
            // true. The ids are written into the SQL as number literals rather than bound.
            if (!global.value) {
            	if (where.length() > 0) {
            		where.append(" AND ");
            	}
            	where.append("B.UNIT_ID IN (NULL");
            	for (BigDecimal id : (BigDecimal[]) unitIds.value) {
            		where.append(", ").append(id);
            	}
            	where.append(")");
            }

            // The where text, the caller's filter and A.RLB_NUM go to ProvideHelper.composeSql.
            // UNIT_HIER_ID is bound only after the statement text exists, because the parameter is
            // part of it.
            ProvideHelper.composeSql(st, select, where.toString(),
            		"", "", "A.RLB_NUM", filter, null);
            if (unitHierId != null) {
            	st.setString("UNIT_HIER_ID", unitHierId);
            }

            RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
            st.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

	/**
	 * Receives one Rlb from an external system and returns "S" on success or "E" with the error
	 * text; exceptions in the body are caught and never escape. The steps run in order: parse the
	 * logging flags, set the interface user, validate required fields, reject a bill number
	 * already stored, resolve the shops and unit, then build and check the detail and payment
	 * lines. After that it builds the delta sets, calls add, and registers the interface task.
	 * isLog and docNum live outside the try so the failure handler can log with the bill number.
	 */
	@Override
	public ResultData handleData(Object businessData) throws RemoteException {
		boolean isLog = false;
		String docNum = "";
		try {		
			Rlb objEntity = (Rlb) businessData;

			SysParameterHome sysParameterHome =  WaiterFactory.getWaiter(SysParameterHome.class);
			String isRegisterWmsLog = sysParameterHome.getValue("EXT_IS_REGISTER_EXTSYS_SEND_LOG");
			// The flag is true only when the parameter equals "T" ignoring case; surrounding
			// spaces are not trimmed for this comparison.
			boolean isRegistLog =  ((isRegisterWmsLog!=null && isRegisterWmsLog.trim().length()>0) 
					&& (isRegisterWmsLog.equalsIgnoreCase("T") ) )?true:false;
			
			if (isRegistLog){
				// Logs the entire incoming object under the name "CP_Rlb".
				LoggerManager.log("CP_"+Rlb.class.getSimpleName(), objEntity);
			}
			
			VariantHolder<String> errMsg = new VariantHolder<String>();
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet()};
			DeltaRecordSet[] deltas =  new DeltaRecordSet[] { new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet()};
			
			//获得接口数据源		
			ExtRlbHome rlbHome = WaiterFactory.getWaiter(ExtRlbHome.class);
			VariantHolder<Object> newKey = new VariantHolder<Object>();

			// getStructure gives the three TransientRecordSets their column layouts so that
			// DataHelper can add rows to them further down.
			if (!rlbHome.getStructure(data, errMsg)) {
				throw new Exception(errMsg.value);
			}	
			
			RecordSet masterDs = ((RecordSet[]) data.value)[0];
			RecordSet detailDs = ((RecordSet[]) data.value)[1];
			RecordSet payDs = ((RecordSet[]) data.value)[2];
			
			SysParameterHome sysParameter =  WaiterFactory.getWaiter(SysParameterHome.class);
			
			String lachaIsLogFailedWmsGdn = sysParameter.getValue("EXT_IS_LOG_FAILED_WMS_GDN");
			// The failed-send log flag is read before any validation, so that errors found later
			// are still logged by the catch. Here the value is trimmed, so " t " counts as true.
			isLog =lachaIsLogFailedWmsGdn!=null && lachaIsLogFailedWmsGdn.trim().length() >0 
			&&   lachaIsLogFailedWmsGdn.trim().equalsIgnoreCase("T")?true:false;

			//获取登录信息
			boolean found = false;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());		
			
			// Looks up the person with code INTF_USER and registers its id, code and name as
			// session topics, so that add stamps this user as operator. When no such person
			// exists, the topics are left as they were.
			String userCode = "INTF_USER";
			st.prepare(
					"SELECT PRSNL_ID, FULL_NAME FROM SYS_PRSNL WHERE PRSNL_CODE = :PRSNL_CODE");
			st.setString("PRSNL_CODE", userCode);

			ResultSet rs = st.executeQuery();

			if (rs.next()) {
				WaiterFactory.getSession().getContext().registerTopic(
						"USER_ID", rs.getBigDecimal("PRSNL_ID"));
				WaiterFactory.getSession().getContext().registerTopic(
						"USER_CODE", userCode);
				WaiterFactory.getSession().getContext().registerTopic(
						"USER_NAME", rs.getString("FULL_NAME"));				
			}
			rs.close();		
			st.close();
			
			String extSysId = objEntity.getExtSysId();//外部系统ID			
			docNum = objEntity.getRlbNum();//单号
			String unitCode = objEntity.getUnitCode();//组织代码 
			String shopCode = objEntity.getShopCode();//门店代码	
			String docDate = objEntity.getDocDate();//单据日期
			String delivShopCode = objEntity.getDelivShopCode();	//发货门店代码
			String bkRlbNum = objEntity.getBkRlbNum();	//预定小票编号
			String abolished = objEntity.getAbolished();//是否作废
			
			HashMap<String, Object> feildMap = new HashMap<String, Object>();
			HashMap<String, String> fieldDescMap  = new HashMap<String, String>();
			fieldDescMap.put("EXT_SYS_ID","外部系统ID");
			fieldDescMap.put("DOC_NUM","单据编号");
			fieldDescMap.put("UNIT_CODE","组织代码");
			fieldDescMap.put("DOC_DATE","单据日期");
			fieldDescMap.put("SHOP_CODE","门店代码");
			fieldDescMap.put("DELIV_SHOP_CODE","发货门店代码");
			fieldDescMap.put("BK_RLB_NUM","预定小票编号");
			fieldDescMap.put("ABOLISHED","是否作废");
			
			// Only these six values are checked by fieldValidate. Shop code is not among them; an
			// empty shop code is rejected by the final else branch instead.
			feildMap.put("EXT_SYS_ID", extSysId);
			feildMap.put("UNIT_CODE", unitCode);
			feildMap.put("DOC_NUM", docNum);
			feildMap.put("DOC_DATE", docDate);
			feildMap.put("BK_RLB_NUM", bkRlbNum);
			feildMap.put("ABOLISHED", abolished);
			
			fieldValidate(feildMap, fieldDescMap);
			
			// Duplicate guard on external system id, shop code and bill number. The parameter
			// named UNIT_CODE is bound to the shop code, and any existing row rejects the whole
			// message.
			st.prepare("SELECT * FROM EXT_RLB  A WHERE  A.EXT_SYS_ID= :EXT_SYS_ID AND A.SHOP_CODE = :UNIT_CODE AND A.RLB_NUM = :DOC_NUM ");
            st.setString("EXT_SYS_ID", extSysId);
            st.setString("UNIT_CODE", shopCode);
            st.setString("DOC_NUM", docNum);

        	RecordSet docRs = new RecordSet();
        	RecordSetHelper.loadFromResultSet(st.executeQuery(), docRs);
        	
        	if (docRs!=null && docRs.recordCount()>=1){
        		throw new Exception("单据【"+docNum+"】在已存在,不允许重复发送.");  
        	}
		        			
        	// ONE is only the starting value. Every path that reaches add replaces it, either with
        	// the looked-up unit or with the shop's controlling unit.
        	BigDecimal unitId = BigDecimal.ONE;//门店所在组织
        	BigDecimal shopId = null;//门店ID
        	BigDecimal shopOwnerId = null;//门店所有者
        	String shopOwnerCode ="";//门店所有者代码
        	BigDecimal delivShopId = null;
        	//判断门店
            if (shopCode !=null && shopCode.trim().length() >0){
                // The shop lookup also returns the shop's controlling unit id and code. These
                // become the owner and unit code when the message carries no unit code.
                st.prepare("SELECT A.UNIT_ID, A.UNIT_CODE, A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE FROM SYS_UNIT A LEFT OUTER JOIN SYS_UNIT B ON (A.CTRL_UNIT_ID=B.UNIT_ID) WHERE A.UNIT_CODE = :UNIT_CODE ");
                st.setString("UNIT_CODE", shopCode);
                rs = st.executeQuery();

                if (rs.next()) {
                	shopId = rs.getBigDecimal("UNIT_ID");
                	shopOwnerId = rs.getBigDecimal("CTRL_UNIT_ID");
                	shopOwnerCode = rs.getString("CTRL_UNIT_CODE");                           
                    found = true;
                } else {
                    found = false;
                }

                rs.close();
                st.close();			
                if (!found) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("SYS_UNIT"),
                    shopCode));
                }
                //判断发货门店
                if(delivShopCode !=null && delivShopCode.trim().length() >0){
        			st.prepare("SELECT A.UNIT_ID, A.UNIT_CODE FROM SYS_UNIT A WHERE A.UNIT_CODE = :UNIT_CODE ");
        			st.setString("UNIT_CODE", delivShopCode);
        			rs = st.executeQuery();
        			
        			if (rs.next()) {
        				delivShopId = rs.getBigDecimal("UNIT_ID");
        				found = true;
        			} else {
        				found = false;
        			}
        			
        			rs.close();
        			st.close();
        			if (!found) {
        				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
        						"MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT"),
        						delivShopCode));
        			}
                }
                //判断组织代码，未传则取门店所有者
                if (unitCode !=null && unitCode.trim().length() > 0){
        			st.prepare("SELECT UNIT_ID, UNIT_CODE, CTRL_UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE ");
        			st.setString("UNIT_CODE", unitCode);
        			rs = st.executeQuery();
        			
        			if (rs.next()) {
        				unitId = rs.getBigDecimal( "UNIT_ID");
        				found = true;
        			} else {
        				found = false;
        			}
        			
        			rs.close();
        			st.close();
        			if (!found) {
        				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
        						"MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT"),
        						unitCode));
        			}
                }else{
                	unitId = shopOwnerId;
                	unitCode = shopOwnerCode;
                }
				//主表数据
				Map<String,String>  dsMap  = new HashMap<String,String>();
				// Header values are passed as strings keyed by column name for
				// DataHelper.bulidMasterData. UNIT_CODE is the resolved code, which may be the
				// shop owner's, and SHOP_ID is the shop id from the lookup.
				dsMap.put("EXT_SYS_ID", extSysId);
				dsMap.put("SHOP_ID", shopId.toString());
				dsMap.put("SHOP_CODE", shopCode);
				dsMap.put("UNIT_CODE", unitCode);
				dsMap.put("RLB_NUM", docNum);
				dsMap.put("DOC_DATE", objEntity.getDocDate());
				dsMap.put("FSCL_DATE", objEntity.getFsclDate());
				dsMap.put("CUST_CODE", objEntity.getCustCode());
				dsMap.put("CARD_NUM", objEntity.getCardNum());
				dsMap.put("TTL_QTY", objEntity.getTtlQty());
				dsMap.put("TTL_VAL", objEntity.getTtlVal());
				dsMap.put("TTL_PAY_VAL", objEntity.getTtlPayVal());
				dsMap.put("PNT_ENC", objEntity.getPntEnc());
				dsMap.put("PNT_PS", objEntity.getPntPs());
				dsMap.put("SL_SHOP_CODE", objEntity.getSlShopCode());
				dsMap.put("SL_RLB_NUM", objEntity.getSlRlbNum());
				dsMap.put("BK_RLB_NUM", objEntity.getBkRlbNum());
				dsMap.put("ABOLISHED", objEntity.getAbolished());
				dsMap.put("DELIV_SHOP_CODE", objEntity.getDelivShopCode());
				dsMap.put("EXTR_CODE", objEntity.getExtrCode());	
				dsMap.put("EXEC_TIME", objEntity.getExecTime());	
				dsMap.put("REVERSED", objEntity.getReversed());	
				dsMap.put("IS_REV", objEntity.getIsRev());	
				dsMap.put("ORG_RLB_NUM", objEntity.getOrgRlbNum());	
				dsMap.put("CMA_NUM", objEntity.getCmaNum());
				
				dsMap.put("RLB_ATTR_1", objEntity.getRlbAttr1());
				dsMap.put("RLB_ATTR_2", objEntity.getRlbAttr2());
				dsMap.put("REMARKS", objEntity.getRemarks());
				
				dsMap.put("ATTR_1", objEntity.getAttr_1());
				dsMap.put("ATTR_2", objEntity.getAttr_2());
				dsMap.put("ATTR_3", objEntity.getAttr_3());
				dsMap.put("ATTR_4", objEntity.getAttr_4());
				dsMap.put("ATTR_5", objEntity.getAttr_5());
				dsMap.put("ATTR_6", objEntity.getAttr_6());
				dsMap.put("ATTR_7", objEntity.getAttr_7());
				dsMap.put("ATTR_8", objEntity.getAttr_8());
				
				// Problems in items and payments are collected here rather than thrown at once, so
				// one reply can list every faulty line. The text is thrown after both loops.
				String errStr="";
				
				//明细信息
				List<Map<String, String>>  dtlDsList = new ArrayList<Map<String, String>>();
				// A missing or empty item array is rejected immediately, before the payment items
				// are examined.
				if(objEntity.getItem() !=null && objEntity.getItem().length>0){
					BigDecimal lineNo = BigDecimal.ZERO;
					for(RlbItem item : objEntity.getItem()){
						String prodCode = item.getProdCode();
						String fnlPrice = item.getFnlPrice();
						String unitPrice =  item.getUnitPrice();	
						// Missing prices fall back in a chain. For example, an item with FNL_PRICE
						// "80" and no unit price or discount rate gets UNIT_PRICE "80" and
						// DISC_RATE "1". It also gets ORG_UNIT_PRICE "80", ORG_DISC_RATE "1",
						// ORG_FNL_PRICE "80" and RT_MODE "NM".
						unitPrice = (unitPrice != null ? unitPrice : fnlPrice);
						String discRate = item.getDiscRate();
						discRate = (discRate != null ? discRate : "1"); 
						String rtMode =  item.getRtMode();
						rtMode = (rtMode != null ? rtMode : "NM"); 
						String lineNum = item.getLineNum();
						String qty = item.getQty();
						String val = item.getVal();
						String orgDiscRate = item.getOrgDiscRate();
						orgDiscRate = (orgDiscRate != null ? orgDiscRate : discRate); 
						String orgUnitPrice =  item.getOrgUnitPrice();
						orgUnitPrice = (orgUnitPrice != null ? orgUnitPrice : unitPrice); 
						String orgFnlPrice =  item.getOrgFnlPrice();
						orgFnlPrice = (orgFnlPrice != null ? orgFnlPrice : fnlPrice); 				
	
						// Only the first missing field of each item is reported, in the order
						// product, final price, quantity, value. A faulty item is left out of the
						// list, and the collected error stops the message anyway.
						if (prodCode==null){
							errStr += "【商品不能为空!】";					
						}else if (fnlPrice==null || fnlPrice.trim().length()==0){
							errStr += "商品【"+prodCode+"】的折后价不能为空!";	
						}else if (qty==null || qty.trim().length()==0){
							errStr += "商品【"+prodCode+"】的数量不能为空!";
						}else if (val==null || val.trim().length()==0){
							errStr += "商品【"+prodCode+"】的金额不能为空!";
						}else{
							// An explicit line number is used as given and becomes the base for
							// the next blank one. For example, line numbers "5", blank, blank give
							// 5, 6, 7, and blank, "10", blank give 1, 10, 11. A value that is not
							// a number throws from the BigDecimal constructor and ends in an "E"
							// result.
							if(lineNum!=null && lineNum.trim().length()>0){
								lineNo = new BigDecimal(lineNum.trim());
							}else{
								lineNo = lineNo.add(BigDecimal.ONE);
							}		
							Map<String,String>  dtlDsMap  = new HashMap<String,String>();
							dtlDsMap.put("PROD_CODE", prodCode);
							dtlDsMap.put("UNIT_PRICE", unitPrice);
							dtlDsMap.put("DISC_RATE", discRate);
							dtlDsMap.put("FNL_PRICE", fnlPrice);
							dtlDsMap.put("QTY", qty);
							dtlDsMap.put("VAL", val);
							dtlDsMap.put("LINE_NUM", lineNo.toString());
							dtlDsMap.put("RT_MODE", rtMode);
							dtlDsMap.put("ORG_DISC_RATE", orgDiscRate);
							dtlDsMap.put("ORG_UNIT_PRICE", orgUnitPrice);
							dtlDsMap.put("ORG_FNL_PRICE", orgFnlPrice);
							dtlDsMap.put("SELLER_CODE", item.getSellerCode());
							dtlDsMap.put("RLB_DTL_ATTR_1", item.getRlbDtlAttr_1());
							dtlDsMap.put("RLB_DTL_ATTR_2", item.getRlbDtlAttr_2());
							dtlDsMap.put("REMARKS", item.getRemarks());
							dtlDsMap.put("ATTR_1", item.getAttr_1());
							dtlDsMap.put("ATTR_2", item.getAttr_2());
							dtlDsMap.put("ATTR_3", item.getAttr_3());
							dtlDsMap.put("ATTR_4", item.getAttr_4());
							dtlDsMap.put("ATTR_5", item.getAttr_5());

							dtlDsList.add(dtlDsMap);
						}	
					}	
				}else{
					throw new Exception ("商品明细为空，请下发有效的商品明细!");
				}

				//付款信息
				List<Map<String, String>>  payDtlDsList = new ArrayList<Map<String, String>>();
		        // Payments are optional. Without them the payment delta is empty and add skips the
		        // payment save and its total. Each payment gets CURR_ID "1" and EXCH_RATE "1",
		        // with ORG_PAY_VAL equal to PAY_VAL.
		        if (objEntity.getPayItem() != null  && objEntity.getPayItem().length > 0) {
		        	BigDecimal lineNo = BigDecimal.ZERO;
		        	for (RlbPayItem item : objEntity.getPayItem()) {
		        		String payModeCode = item.getPayModeCode();	
		        		String payVal = item.getPayVal();
		        		String lineNum = item.getLineNum();
		        		
						if (payModeCode==null){
							errStr += "付款方式编码不能为空！";					
						}else if (payVal==null || payVal.trim().length()==0){
							errStr += "付款金额不能为空！";	
						}else{
							if(lineNum!=null && lineNum.trim().length()>0){
								lineNo = new BigDecimal(lineNum.trim());
							}else{
								lineNo = lineNo.add(BigDecimal.ONE);
							}								
							
	        		
			        		Map<String,String>  dtlDsMap  = new HashMap<String,String>();
							dtlDsMap.put("PAY_MODE_CODE", payModeCode);
							dtlDsMap.put("PAY_VAL", payVal);
							dtlDsMap.put("CARD_NUM", item.getCardNum());
							dtlDsMap.put("REF_NUM", item.getRefNum());
							dtlDsMap.put("SWF_NUM", item.getSwfNum());
							dtlDsMap.put("LINE_NUM", lineNo.toString());
							dtlDsMap.put("CURR_ID", "1");
							dtlDsMap.put("ORG_PAY_VAL", payVal);
							dtlDsMap.put("EXCH_RATE", "1");
							payDtlDsList.add(dtlDsMap);
						}	
		        	}			        	
		        }
				
				if (errStr.trim().length()>0){
					throw new Exception(errStr);
				}
				
				// The filled record sets are copied into the deltas that add expects. add requires
				// the header delta to hold exactly one record in state 1.
				DataHelper.bulidMasterData(masterDs, dsMap);
				DataHelper.bulidDetailData(detailDs, dtlDsList);
				DataHelper.bulidDetailData(payDs, payDtlDsList);

				RecordSetHelper.saveToDeltaRecordSet(masterDs, deltas[0]);
				RecordSetHelper.saveToDeltaRecordSet(detailDs, deltas[1]);
				RecordSetHelper.saveToDeltaRecordSet(payDs, deltas[2]);
				
				// The passkey and OWNER_ID are changed only for the add and task registration, and
				// are restored in finally. The passkey is revoked only when it was not held
				// before, so a caller that already held one keeps it.
				SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
				boolean hasPasskey = sysUserPa.hasPasskey();
				BigDecimal tempUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				try {	
					sysUserPa.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
					
					// A full key is passed, so add keeps the message's bill number and external
					// system id instead of generating a number. No backfill is requested.
					if (!rlbHome.add(new Object[] { shopCode, docNum,  extSysId  }, deltas, newKey, null, errMsg)) {
						throw new Exception(errMsg.value);
					}

					// The auto-execute check uses the same process id, "10002", that registerTask
					// records as PROCESS_ID.
					boolean autoExec = DataHelper.isAutoExcute("10002");
					registerTask(newKey.value, autoExec);
					
				} catch (Exception e) {
					// A failure in add or in task registration marks the transaction for rollback,
					// which also covers a bill that was already inserted. The exception is
					// rethrown with its message, or its toString when the message is null, for the
					// outer catch.
					TxUnit.setRollback();
					throw new Exception(e.getMessage() ==null?e+"":e.getMessage());
				} finally {
					if (!hasPasskey) {
						sysUserPa.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", tempUnitId);
				}

				return new ResultData("S","下发零售小票成功");	
			
			}
			else{
				throw new Exception ("单据门店代码不能为空！");
			}					

		} catch (Exception e) {
			// When failed-send logging is on, an entry with INTF_CODE CP_RLB and the bill number
			// is written through DataHelper.logErr before the "E" result is returned.
			if (isLog) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("INTF_CODE", "CP_RLB");
				map.put("LOG", "零售小票："+docNum+"下发失败 "
						+ (e.getMessage() ==null?e+"":e.getMessage())); 
				DataHelper.logErr(map);
			}
			return new ResultData("E","下发零售小票失败："+(e.getMessage() ==null?e:e.getMessage()));
		}				
	}

	/**
	 * key is {shop code, bill number, external system id} as returned by add; the first element is
	 * used as the shop code despite its variable name. The stored bill is read back joined to its
	 * shop unit, and when no row matches nothing is registered. The task key is {intfDict,
	 * processId, "RLB", shop unit id, bill number}. With autoExec the task is generated right
	 * after registration, and a failure of either step throws with its errMsg text.
	 */
	public void registerTask(Object key, boolean autoExec) throws Exception {
		String unitCode = (String) ((Object[]) key)[0];
		String docNum = (String) ((Object[]) key)[1];
		String extSysId = (String) ((Object[]) key)[2];
		
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
        st.prepare("SELECT A.*, B.UNIT_ID AS SHOP_ID "+
                " FROM EXT_RLB A "+
                " INNER JOIN SYS_UNIT B ON A.SHOP_CODE=B.UNIT_CODE "+
                " WHERE "+
                " A.EXT_SYS_ID= :EXT_SYS_ID AND A.SHOP_CODE = :UNIT_CODE AND A.RLB_NUM = :DOC_NUM ");
        st.setString("EXT_SYS_ID", extSysId);
        st.setString("UNIT_CODE", unitCode);
        st.setString("DOC_NUM", docNum);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
			String intfDict = ExtInterfaceDict.CP_DRP;
			String processId = "10002";
			
			// Values are read from the row before the result set is closed, because the task
			// options below are built from them.
			BigDecimal unitId =rs.getBigDecimal("SHOP_ID");
			Date docDate = rs.getDate("DOC_DATE");
			String remarks = rs.getString("REMARKS");
			BigDecimal ttlVal = rs.getBigDecimal("TTL_VAL");
			BigDecimal ttlQty = rs.getBigDecimal("TTL_QTY");
			rs.close();
			st.close();
			
			HashMap<String, Object> options = new HashMap<String, Object>();	
			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);
			options.put("TASK_DOC_TYPE", "RLB");	
			options.put("TASK_DOC_UNIT_ID", unitId);
			options.put("TASK_DOC_UNIT_NUM", docNum);
			options.put("TASK_DOC_DATE", docDate);		
			options.put("DELIV_UNIT_ID", null);
			options.put("DELIV_WAREH_ID", null);		
			options.put("RCV_UNIT_ID", null);
			options.put("RCV_WAREH_ID", null);	
			options.put("TASK_SRC_DOC_TYPE", null);
			options.put("TASK_SRC_DOC_UNIT_ID", null);
			options.put("TASK_SRC_DOC_NUM", null);	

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


			ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
			VariantHolder<String> errMsg = new VariantHolder<String>();		
			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);
			options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);	
			Object[] taskKey = new Object[] {intfDict, processId, "RLB", unitId, docNum};
			
			if(!extInterfaceDocTaskHome.register(taskKey, options, errMsg)){
				throw new Exception(errMsg.value);
			}else if(autoExec && !extInterfaceDocTaskHome.generate(taskKey, errMsg)){
				throw new Exception(errMsg.value);
			}
			
			
		} 
		rs.close();
		st.close();
	}

	/**
	 * Collects every entry whose value is null or exactly the empty string, one line each with the
	 * field name and its description, and throws them together. A value of only spaces passes.
	 * HashMap iteration sets the order of the lines, so it is not fixed.
	 */
	private void fieldValidate(HashMap<String,Object> fieldMap,HashMap<String,String> feildDescMap) throws Exception {
		StringBuffer sb = new StringBuffer();
		Set es = fieldMap.entrySet();
		for (Iterator it = es.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String filedName = (String) entry.getKey();
			Object fieldVal = entry.getValue();
			if (fieldVal == null || "".equals(fieldVal)) {
				sb.append(("字段【" + filedName + "：" + feildDescMap.get(filedName)+"】不允许为空!  ")).append("\n");
			}
		}
		if (sb != null && sb.toString().length() > 0) {
			throw new Exception(sb.toString());
		}
	}			

}
