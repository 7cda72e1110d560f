/*
 * Allocates customer orders (CUO) to shipping warehouses and turns each allocation into customer
 * delivery orders (CDO), all on the TxUnit transaction connection. getTask and listTask share
 * CUO_HEADER_QUERY. getTask loads one order's header, its lines with remaining quantity and its
 * candidate warehouses, while listTask lists the orders still open for allocation within the
 * user's permissions. admeasure receives warehouse IDs and allocation rows and creates, confirms
 * and checks one CDO per warehouse under that warehouse's owner. autoAdmeasure locks the order,
 * computes remaining demand, matches it against warehouse stock through a parsed allocation
 * formula, passes the result to admeasure through WaiterFactory and then updates the order's
 * allocation counters.
 */
package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.ScatteredOrderAdmeasureHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The class keeps no fields, so each call works only on locals, the shared transaction and the
 * session context. admeasure changes the session's OWNER_ID topic while it creates CDOs and
 * restores it afterwards.
 */
public class ScatteredOrderAdmeasureWaiter implements ScatteredOrderAdmeasureHome {

	/**
	 * 查询单据头
	 */
	static final String CUO_HEADER_QUERY = "SELECT " +
												"'CUO' AS DOC_TYPE, " +
												"A.CUO_NUM AS DOC_NUM, "+
												"A.DOC_DATE, "+
												"A.UNIT_ID, "+
												"B.UNIT_CODE, "+
												"B.UNIT_NAME, "+							
												"A.CUO_ATTR_1, "+
												"A.SHOP_ID, "+
												"C.UNIT_NUM AS SHOP_NUM, "+
												"D.UNIT_NAME AS SHOP_NAME, "+					
												"A.SRC_DOC_NUM, "+
												"A.RCC_ID, "+
												"RC.RCC_NAME, "+
												"A.EX_SYS_ID, "+
												"A.EX_CUO_NUM, "+
												"A.EX_CUST_CODE, "+
												"A.CUST_ID, "+
												"G.PRSNL_CODE AS CUST_CODE, "+
												"G.FULL_NAME AS CUST_NAME1, "+																	
												"G.MOBILE_NUM, "+	
												"L.PRSNL_NUM AS CUST_NUM, "+								
												"A.CUST_OWNER_ID, "+		
												"R.PNT_AVL, "+		  
												"A.CARD_NUM, "+
												"A.CUST_VALD, "+
												"A.REQD_DATE, "+
												"A.EXPD_DATE, "+						
												"A.ALLOC_INVD, "+
												"A.DELIV_WAY, "+
												"A.RTN_WAY, "+					
												"A.FCH_UNIT_ID, "+
												"FC.UNIT_CODE AS FCH_UNIT_CODE, "+
												"FC.UNIT_NAME AS FCH_UNIT_NAME, "+
												"A.FCH_SHOP_ID, "+
												"FCS.UNIT_NUM AS FCH_SHOP_NUM, "+
												"FCS1.UNIT_NAME AS FCH_SHOP_NAME, "+										
												"A.CUST_PSTD, "+
												"A.CUST_PVN, "+
												"A.CUST_CTY, "+
												"A.CUST_DIST, "+										
												"A.CUST_ADDR, "+
												"A.CUST_COM, "+
												"A.CUST_NAME, "+
												"A.CUST_TEL_NUM, "+
												"A.CUST_MBL_NUM, "+
												"A.STL_WAY, "+
												"A.TTL_QTY, "+
												"A.TTL_VAL, "+
												"A.TTL_DELIV_QTY, "+
												"A.TTL_DELIV_VAL, "+
												"A.TTL_RPL_QTY, "+
												"A.TTL_RPL_VAL, "+
												"A.OPR_ID, "+
												"H.PRSNL_NUM AS OPR_NUM, "+
												"I.FULL_NAME AS OPR_NAME, "+											
												"A.OP_TIME, "+
												"A.PROGRESS, "+
												"A.BYR_MSG, "+									
												"A.REMARKS "+
											"FROM (((((((((((((CUO A " +
												"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
												"LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID)) " +
												"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (E.SHOP_ID = C.UNIT_ID AND E.OWNER_ID = C.OWNER_ID)) " + 
												"LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) " + 
												"LEFT OUTER JOIN RCC RC ON (A.RCC_ID = RC.RCC_ID)) " + 
												"LEFT OUTER JOIN SYS_UNIT FC ON (A.FCH_UNIT_ID = FC.UNIT_ID)) " +
												"LEFT OUTER JOIN SYS_UNIT_OWNER FCS ON (A.FCH_SHOP_ID = FCS.UNIT_ID AND A.FCH_UNIT_ID = FCS.OWNER_ID)) " +
												"LEFT OUTER JOIN SYS_UNIT FCS1 ON (A.FCH_SHOP_ID = FCS1.UNIT_ID)) " + 
												"LEFT OUTER JOIN SYS_PRSNL G ON (A.CUST_ID = G.PRSNL_ID)) " +
												"LEFT OUTER JOIN SYS_PRSNL_OWNER L ON (A.CUST_ID = L.PRSNL_ID AND A.CUST_OWNER_ID = L.OWNER_ID)) "+
												"LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " + 
												"LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) " + 
												"LEFT OUTER JOIN CUST R ON (A.CUST_OWNER_ID = R.OWNER_ID AND A.CUST_ID = R.CUST_ID))";

	/**
	 * Returns the first len characters of a postcode, or "#" when the postcode is null or shorter
	 * than len, so the postcode bind parameters always receive a non-null string. For example,
	 * ("518000", 3) gives "518" and ("51", 3) gives "#".
	 */
	private static String postcodePrefix(String postcode, int len) {
		return (postcode != null && postcode.length() >= len) ? postcode.substring(0, len) : "#";
	}

	/**
	 * For docType "CUO", fills records.value as a three-slot RecordSet array: slot 0 holds the
	 * header, slot 1 the lines that still have quantity to ship, and slot 2 the candidate shipping
	 * warehouses. Returns true only when the order exists; a missing order sets message to
	 * MSG_DOC_DOES_NOT_EXIST. Any other docType returns false and leaves records and message
	 * untouched. Failures are rethrown as RemoteException.
	 */
	@Override
	public boolean getTask(String docType, BigDecimal unitId, String docNum, VariantHolder<Object> records, VariantHolder<String> message) throws RemoteException {
		try {
			// _r starts false, so a docType other than "CUO" falls straight through to return
			// false.
			boolean _r = false;
	        // 对于CUO单据的处理：
	        if (docType.equals("CUO")) {
	            // records[0]为CUO单据头RecordSet:
	            if (records != null) {
	                // A null holder is not handled and fails at the cast below. A pre-filled value
	                // must already be a RecordSet[3].
	                if (records.value == null)
	                    records.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
	            }
	            // The three slots are filled in place by loadFromResultSet, so a caller that
	            // passes a pre-filled array reads the results from its own record sets.
	            RecordSet _cuoHeader = ((RecordSet[]) records.value)[0];
	            // records[1]为CUO单据明细RecordSet:
	            RecordSet _cuoLine = ((RecordSet[]) records.value)[1];
	            // records[2]为出货仓库信息RecordSet:
	            RecordSet _cuoWareh = ((RecordSet[]) records.value)[2];
	            // 准备数据库操作语句对象:
	            NamedStatement _s = new NamedStatement(TxUnit.getConnection());
	            // 根据docNum获得适当的CUO单据头数据，存入records[0]:
	            _s.prepare(CUO_HEADER_QUERY
	            		+ " WHERE A.CUO_NUM = :CUO_NUM");
	            _s.setString("CUO_NUM", docNum);
	            // Header rows go into slot 0, and any row at all counts as the order being found.
	            RecordSetHelper.loadFromResultSet(_s.executeQuery(), _cuoHeader);
	            // 判断是否找到CUO:
	            _r = _cuoHeader.recordCount() > 0;
	            // Lines and warehouses are loaded only for a found order. Otherwise slots 1 and 2
	            // are not queried, so a freshly created array keeps them empty.
	            if (_r) { 
	                // 根据docNum获得CUO单据明细数据，存入records[1]:
	                _s.prepare("SELECT A1.PROD_ID, "+
	                		"B.PROD_CODE, "+
                            "C.PROD_CLS_ID, "+
                            "C.PROD_CLS_CODE, "+
                            "C.PROD_NAME, "+
                            "C.UID_ADOPTED, "+
                            "C.QTY_DIGIT, "+                      
                            "B.COLOR_ID, "+
                            "B.EDITION, "+
                            "C.SPEC_GRP_ID, "+
                            "B.SPEC_ID, "+
                            "A1.LINE_NUM, "+
                            "A1.ROW_NUM, "+
                            "A1.INIT_UNIT_PRICE, "+
                            "A1.INIT_DISC_RATE, "+
                            "A1.INIT_FNL_PRICE, "+
                            "A1.INIT_QTY, "+
	                		"A1.INIT_VAL, "+
                            "A1.UNIT_PRICE, "+
                            "A1.DISC_RATE, "+
                            "A1.VAL/A1.QTY AS FNL_PRICE, "+
                            "A1.QTY, "+
                            "A1.VAL, "+
                            "(A1.QTY + $IIF$(A1.RPL_QTY IS NULL, 0, A1.RPL_QTY) - $IIF$(A1.DELIV_QTY IS NULL, 0, A1.DELIV_QTY) - $IIF$(A2.QTY IS NULL, 0, A2.QTY)) AS TASK_QTY, "+
                            "(A1.QTY + $IIF$(A1.RPL_QTY IS NULL, 0, A1.RPL_QTY) - $IIF$(A1.DELIV_QTY IS NULL, 0, A1.DELIV_QTY) - $IIF$(A2.QTY IS NULL, 0, A2.QTY))*(A1.VAL/A1.QTY) AS TASK_VAL, "+
                            "$IIF$(A2.QTY IS NULL, 0, A2.QTY) AS ALCD_QTY, "+
                            "($IIF$(A2.QTY IS NULL, 0, A2.QTY) * (A1.VAL/A1.QTY)) AS ALCD_VAL, "+
                            "0 AS ALLOC_QTY, "+
                            "0 AS ALLOC_VAL, "+
                            "$IIF$(A1.DELIV_QTY IS NULL, 0, A1.DELIV_QTY), "+
                            "A1.DELIV_VAL, "+
                            "$IIF$(A1.RPL_QTY IS NULL, 0, A1.RPL_QTY), "+
                            "A1.RPL_VAL, "+
                            "A1.REMARKS "+                      
	                		"FROM ((((CUO A "+
	                		"INNER JOIN CUO_DTL A1 ON (A.CUO_NUM = A1.CUO_NUM)) "+
	                		"LEFT OUTER JOIN (SELECT A.CUO_NUM, B.PROD_ID, SUM(B.QTY) AS QTY FROM (CDO A INNER JOIN CDO_DTL B ON(A.CDO_NUM = B.CDO_NUM)) "+
	                		"WHERE A.CUO_NUM = :CUO_NUM "+
	                		"AND A.PROGRESS IN (:PROG1, :PROG2, :PROG3) AND A.CANCELLED = :CANCELLED AND A.RFS_KIND IS NULL GROUP BY A.CUO_NUM, B.PROD_ID)A2 ON(A1.CUO_NUM = A2.CUO_NUM AND A1.PROD_ID = A2.PROD_ID)) "+
	                		"INNER JOIN PRODUCT B ON (A1.PROD_ID = B.PROD_ID)) "+
	                		"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "+
	                		"WHERE A.CUO_NUM = :CUO_NUM1 AND (A1.QTY + $IIF$(A1.RPL_QTY IS NULL, 0, A1.RPL_QTY) - $IIF$(A1.DELIV_QTY IS NULL, 0, A1.DELIV_QTY) - $IIF$(A2.QTY IS NULL, 0, A2.QTY)) > 0");
	                
	                // CUO_NUM is bound under two names because the detail query uses it once
	                // inside the CDO subquery and once in the outer WHERE. Subquery A2 sums the
	                // quantities already on CDOs of this order that are in progress CK, DG or UT,
	                // are not cancelled and have no RFS_KIND.
	                _s.setString("CUO_NUM", docNum);
	                _s.setString("CUO_NUM1", docNum);
	                _s.setString("CANCELLED", "F");
	                // TASK_QTY is QTY plus RPL_QTY minus DELIV_QTY minus that CDO sum, with nulls
	                // counted as 0, and only lines with a positive result are returned. For
	                // example, QTY 10, RPL_QTY 2, DELIV_QTY 3 and 4 on open CDOs leave TASK_QTY 5,
	                // and TASK_VAL is 5 times VAL/QTY.
	                _s.setString("PROG1", "CK");
	                _s.setString("PROG2", "DG");
	                _s.setString("PROG3", "UT");
	                // Lines go into slot 1 with ALLOC_QTY and ALLOC_VAL set to 0, leaving the
	                // allocation figures for the caller to fill.
	                RecordSetHelper.loadFromResultSet(_s.executeQuery(), _cuoLine);
	                // 如果配送方式为商店配送或不允许虚拟出货，则取CUO转发门店(及商店)作为出货仓库；
	                // 如果允许虚拟出货，则取虚拟出货仓库；结果存入records[2]:
	                boolean _isSD = _cuoHeader.getRecord(0).getField("DELIV_WAY").getString()
	                        .equals("S"); // 判断配送方式是否为商店配送
	                // _isSD tests DELIV_WAY for "S", and BoolStr turns the ALLOC_INVD flag string
	                // into _av, which is true when virtual allocation is allowed. Both read only
	                // the first header row.
	                boolean _av = BoolStr.getBoolean(_cuoHeader.getRecord(0).getField("ALLOC_INVD")
	                        .getString());
	                // _wIds collects candidate warehouse IDs without repeats. contains uses
	                // BigDecimal.equals, which also compares scale, so values such as 5 and 5.0
	                // count as different.
	                ArrayList _wIds = new ArrayList(); // 出货仓库ID列表
	                // For shop delivery or when virtual allocation is not allowed, the forwarding
	                // shop is offered. The order's own shop is added only when virtual allocation
	                // is not allowed.
	                if (_isSD || !_av) {
	                    // SHOP_ID and FCH_SHOP_ID are read again straight from CUO rather than
	                    // from the loaded header row.
	                    _s.prepare("SELECT SHOP_ID, FCH_SHOP_ID FROM CUO WHERE CUO_NUM = :CUO_NUM");
	                    _s.setString("CUO_NUM", docNum);
	                    ResultSet _rs = _s.executeQuery();
	                    if (_rs.next()) {
	                    	// The forwarding shop is added first without a check. The order's own
	                    	// shop follows only when virtual allocation is off and the shop is not
	                    	// already in the list. For example, with _av false, FCH_SHOP_ID 10 and
	                    	// SHOP_ID 12, the list becomes [10, 12].
	                    	_wIds.add(_rs.getBigDecimal("FCH_SHOP_ID"));
	                        BigDecimal _shopId = _rs.getBigDecimal("SHOP_ID");
	                        if (!_av && !_wIds.contains(_shopId))
	                            _wIds.add(_shopId);
	                    }
	                    _rs.close();
	                } 
	                if (_av) {
	                	// The UNION returns the shop-level default warehouse first and the RCC
	                	// default second. The first non-null value is used, so the RCC default
	                	// applies when the shop has no RCC_SHOP row.
	                	_s.prepare("SELECT A.RCC_ID, B.DFLT_SV_WAREH_ID FROM (CUO A LEFT OUTER JOIN RCC_SHOP B ON (A.RCC_ID = B.RCC_ID AND A.SHOP_ID = B.SHOP_ID)) " +
	                			"WHERE A.CUO_NUM = :CUO_NUM1 AND A.ALLOC_INVD = :ALLOC_INVD1 " +
	                			"UNION ALL " +
	                			"SELECT A.RCC_ID, B.DFLT_SV_WAREH_ID FROM (CUO A LEFT OUTER JOIN RCC B ON (A.RCC_ID = B.RCC_ID)) " +
	                			"WHERE A.CUO_NUM = :CUO_NUM2 AND A.ALLOC_INVD = :ALLOC_INVD2");
	                	// Each half of the UNION needs its own parameter names, so the order
	                	// number and the "T" flag are each bound twice. Because of the ALLOC_INVD
	                	// condition, no row comes back unless the order allows virtual allocation.
	                	_s.setString("CUO_NUM1", docNum);
	                	_s.setString("CUO_NUM2", docNum);
	                	_s.setString("ALLOC_INVD1", "T");
	                	_s.setString("ALLOC_INVD2", "T");
	                	ResultSet _rs = _s.executeQuery();
	                	while (_rs.next()) {
	                		BigDecimal _warehId = _rs.getBigDecimal("DFLT_SV_WAREH_ID");
	                		if (_warehId == null)
	                			continue;
	                		if (!_wIds.contains(_warehId))
	                			_wIds.add(_warehId);
	                		// The loop stops at the first non-null warehouse even if that ID was
	                		// already in the list, so at most one virtual warehouse is added here.
	                		break;
	                	}
	                	_rs.close();
	                }
	                
	                // 按出货仓库ID列表查询仓库信息:
	                String _sql = "SELECT DISTINCT A.WAREH_ID, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME," +
	                		" B.INPUT_CODE, B.ADDRESS FROM(RCC_WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE " +
	                		(_wIds.size() == 0 ?
	                				"1=2" :
	                				(("A.WAREH_ID") +
					                (_wIds.size() == 1 ? " = :WAREH_ID" : " IN (")));
	                // With one ID the condition uses the :WAREH_ID parameter, and with none it
	                // becomes "1=2", which returns no rows. With several, the IDs are written as
	                // literals; for example, [101, 205] gives "A.WAREH_ID IN (101,205)".
	                if (_wIds.size() > 1) {
	                	for (int i = 0; i < _wIds.size(); i ++) {
	                		if (i != 0) {
	                			_sql = _sql + ",";
	                		}
	                		_sql = _sql + _wIds.get(i);
	                	}
	                	_sql = _sql + ")";
	                } 
	                _s.prepare(_sql);
	                // The parameter exists only in the single-ID form, so it is bound only then.
	                if (_wIds.size() == 1)
	                    _s.setBigDecimal("WAREH_ID", (BigDecimal) _wIds.get(0));
	                // DISTINCT keeps one row per warehouse even when RCC_WAREH links that
	                // warehouse to more than one RCC.
	                RecordSetHelper.loadFromResultSet(_s.executeQuery(), _cuoWareh);
	            }
	            // 如果没有找到CUO，消息sentence MSG_DOC_DOES_NOT_EXIST
	            if (!_r)
	                message.value = MessageFormat.format(
	                        DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
	                        DataModel.getDefault().getCaption("CUO"), docNum);
	            _s.close(); //关闭数据库操作语句对象
	        }
			return _r;
		} catch (Exception e) {
			// Unlike the other methods, getTask reports failures by throwing a RemoteException
			// that carries the formatted exception, not by returning false, and it does not mark
			// the transaction for rollback.
			throw new RemoteException(ExceptionFormat.format(e));
		} 
	}

	/**
	 * Loads into result.value every CUO that can still be allocated, narrowed by the caller's
	 * filter and by the current user's view permission and starting date. Returns true on success.
	 * Any exception, including one from the attribute check, is formatted into error and gives
	 * false.
	 */
	@Override
	public boolean listTask(Object filter, VariantHolder<Object> result, VariantHolder<String> error) {
		try {
            //检查属性：
            AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
            // result.value must already hold a RecordSet supplied by the caller, and the rows are
            // loaded into it in place.
            RecordSet _ret = (RecordSet) result.value; // 返回RecordSet
            // 准备filter中涉及的字段:
            HashMap _fields = new HashMap();
            // _fields maps each filterable name to the SQL expression behind it in
            // CUO_HEADER_QUERY, so a filter on SHOP_NAME becomes a condition on D.UNIT_NAME. The
            // keys match the output column names of the header query.
            _fields.put("DOC_NUM", "A.CUO_NUM");
            // DOC_TYPE maps to null because the header query produces it as the constant 'CUO',
            // not from a table column.
            _fields.put("DOC_TYPE", null);
            _fields.put("DOC_DATE", "A.DOC_DATE");
            _fields.put("UNIT_ID", "A.UNIT_ID");
            _fields.put("UNIT_CODE", "B.UNIT_CODE");
            _fields.put("UNIT_NAME", "B.UNIT_NAME");
            _fields.put("SHOP_ID", "A.SHOP_ID");
            _fields.put("SHOP_NUM", "C.UNIT_NUM");
            _fields.put("SHOP_NAME", "D.UNIT_NAME");
            _fields.put("RCC_ID", "A.RCC_ID");
            _fields.put("RCC_NAME", "RC.RCC_NAME");
            _fields.put("EX_SYS_ID", "A.EX_SYS_ID");
            _fields.put("EX_CUO_NUM", "A.EX_CUO_NUM");
            _fields.put("EX_CUST_CODE", "A.EX_CUST_CODE");
            _fields.put("CUST_ID", "A.CUST_ID");
            _fields.put("CUST_CODE", "G.PRSNL_CODE");
            _fields.put("CUST_NUM", "L.PRSNL_NUM");
            _fields.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
            _fields.put("CARD_NUM", "A.CARD_NUM");
            _fields.put("CUST_VALD", "A.CUST_VALD");
            _fields.put("REQD_DATE", "A.REQD_DATE");
            _fields.put("EXPD_DATE", "A.EXPD_DATE");
            _fields.put("ALLOC_INVD", "A.ALLOC_INVD");
            _fields.put("DELIV_WAY", "A.DELIV_WAY");
            _fields.put("RTN_WAY", "A.RTN_WAY");
            _fields.put("FCH_UNIT_ID", "A.FCH_UNIT_ID");
            _fields.put("FCH_UNIT_CODE", "FC.UNIT_CODE");
            _fields.put("FCH_UNIT_NAME", "FC.UNIT_NAME");
            _fields.put("FCH_SHOP_ID", "A.FCH_SHOP_ID");
            _fields.put("FCH_SHOP_NUM", "FCS.UNIT_NUM");
            _fields.put("FCH_SHOP_NAME", "FCS1.UNIT_NAME");
            _fields.put("CUST_PSTD", "A.CUST_PSTD");
            _fields.put("CUST_PVN", "A.CUST_PVN");
            _fields.put("CUST_CTY", "A.CUST_CTY");
            _fields.put("CUST_DIST", "A.CUST_DIST");
            _fields.put("CUST_ADDR", "A.CUST_ADDR");
            _fields.put("CUST_COM", "A.CUST_COM");
            _fields.put("CUST_NAME", "A.CUST_NAME");
            _fields.put("CUST_TEL_NUM", "A.CUST_TEL_NUM");
            _fields.put("CUST_MBL_NUM", "A.CUST_MBL_NUM");
            _fields.put("STL_WAY", "A.STL_WAY");
            _fields.put("TTL_QTY", "A.TTL_QTY");
            _fields.put("TTL_VAL", "A.TTL_VAL");
            _fields.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
            _fields.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
            _fields.put("TTL_RPL_QTY", "A.TTL_RPL_QTY");
            _fields.put("TTL_RPL_VAL", "A.TTL_RPL_VAL");
            _fields.put("REMARKS", "A.REMARKS");
            _fields.put("BYR_MSG", "A.BYR_MSG");
            _fields.put("OPR_ID", "A.OPR_ID");
            _fields.put("OPR_NUM", "H.PRSNL_NUM");
            _fields.put("OPR_NAME", "I.FULL_NAME");
            _fields.put("OP_TIME", "A.OP_TIME");
            _fields.put("PROGRESS", "A.PROGRESS");
            // SUSPENDED and CANCELLED are not in the select list, yet they can still be filtered
            // on through their A. columns.
            _fields.put("SUSPENDED", "A.SUSPENDED");
            _fields.put("CANCELLED", "A.CANCELLED");
            _fields.put("SRC_DOC_NUM", "A.SRC_DOC_NUM");
            
            // 准备数据库操作语句对象:
            NamedStatement _s = new NamedStatement(TxUnit.getConnection());
            // _where collects the fixed conditions joined by AND, and the length checks below keep
            // a leading AND out.
            StringBuffer _where = new StringBuffer();
            VariantHolder _all = new VariantHolder();
            VariantHolder _owners = new VariantHolder();
           
            // examine fills _all with a Boolean saying whether the user may see every order, and
            // _owners with an array of the shop IDs the user owns. A false result is turned into
            // an exception carrying error.
            SysUserPaHome _userPa = WaiterFactory
            .getWaiter(SysUserPaHome.class);
            // 调用SysUserPaHome的examine(null,
            // CUSTOMER_ORDER_VIEW)判断是否可以查看所有数据:
            if (!_userPa.examine(null, "CUSTOMER_ORDER_VIEW", _all, _owners, error))
            	throw new Exception(error.value);   
            
            // Without view-all permission, the list is limited to the shops the user owns. An
            // empty owner array would produce "IN ()".
            if (!((Boolean) (_all.value))) {
            	// The owner IDs are written into the SQL as literals. For example, owners [3, 7]
            	// give "(A.SHOP_ID IN (3,7))".
            	BigDecimal[] shopIds = (BigDecimal[]) _owners.value;
                // _where is still empty at this point, so no AND is written here.
                if (_where.length() > 0)
                    _where.append(" AND  ");
                
                _where.append("(");
                _where.append("A.SHOP_ID IN (");
                for (int i = 0; i < shopIds.length; i++) {
                	if (i > 0)
                        _where.append(",");
                    _where.append(shopIds[i]);
                }
                _where.append("))");
            }            
            
            // 调用SysUserPaHome的getStartingDate确定开始日期：
            VariantHolder _startingDate = new VariantHolder();
            // getStartingDate may leave the value null, which means there is no date limit.
            if (!_userPa.getStartingDate(null, _startingDate, error))
                throw new Exception(error.value);
            // 如果有限制开始日期，构造相应的sql条件:
            if (_startingDate.value != null) {
                if (_where.length() > 0)
                    _where.append(" AND ");
                // The date is formatted as eight digits, year then month then day, and converted
                // back by the $STRTODATE$ macro, so orders dated before the starting day drop out.
                _where.append("(A.DOC_DATE >= $STRTODATE$('"
                        + new SimpleDateFormat("yyyyMMdd")
                                .format((Date) _startingDate.value) + "'))");
            }
            
            // The status conditions are always appended, so the WHERE text passed to composeSql is
            // never empty.
            if (_where.length() > 0)
                _where.append(" AND  ");
            // Only effective, open orders in progress SB or AG with undelivered quantity are
            // listed.
            _where.append(
            		" A.EFFECTIVE = :EFFECTIVE" + 
					" AND " +
					"A.PROGRESS IN (:PROG1, :PROG2)" + 
					" AND " +
					"A.TTL_QTY > $IIF$(A.TTL_DELIV_QTY IS NULL, 0, A.TTL_DELIV_QTY)" + 
	                " AND " +
            		"A.SUSPENDED = :SUSPENDED" + 
					" AND " +
					"A.CANCELLED = :CANCELLED" + 
					" AND " +
					"A.CLOSED = :CLOSED");    

            // composeSql prepares _s from the header query, the WHERE text built above and the
            // caller's filter translated through _fields. Because the statement is prepared inside
            // that call, the named parameters in _where can only be bound afterwards.
            ProvideHelper
            .composeSql(
                    _s,
                    CUO_HEADER_QUERY,
                    _where.toString(),
                    "",
                    "",
                    "A.CUO_NUM",
                    filter,
                    _fields);
            // 增加条件参数：
            _s.setString("EFFECTIVE", "T");
            // PROG1 and PROG2 select progress SB and AG, the same two states that autoAdmeasure
            // accepts when it locks an order.
            _s.setString("PROG1", "SB");
            _s.setString("PROG2", "AG");
            _s.setString("SUSPENDED", "F");
            _s.setString("CANCELLED", "F");
            _s.setString("CLOSED", "F");
            // 将查询结果调入_ret返回:
            RecordSetHelper.loadFromResultSet(_s.executeQuery(), _ret);
            _s.close(); //关闭数据库操作语句对象
            // 返回成功:
            return true;
        } catch (Exception e) {
            // The failure is formatted into error and false is returned. No rollback is marked,
            // because the method only reads.
            ExceptionFormat.format(e, error);
            return false;
        }
	}

	/**
	 * For docType "CUO", data is a BigDecimal array of warehouse IDs and extra is a RecordSet of
	 * allocation rows carrying WAREH_ID, PROD_ID, ALLOC_QTY and FNL_PRICE. Each warehouse that has
	 * rows becomes one CDO, which is added, confirmed and checked. The new CDO IDs go to
	 * adjustedDocs, and isAdmeasured reports whether the order reached progress AD. Other docTypes
	 * return true without doing anything. Any failure sets message, marks rollback and returns
	 * false.
	 */
	@Override
	public boolean admeasure(String docType, BigDecimal unitId, String docNum, Object structure, Object data,
			Object extra, VariantHolder<Boolean> isAdmeasured, VariantHolder<Object[]> adjustedDocs,
			VariantHolder<String> message) {
        try {
    		// 获得UserContext中的topic中的OWNER_ID:
            BigDecimal _topicOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_ID");
            // 对于CUO单据的处理：
            if (docType.equals("CUO")) {
                // 准备数据库操作语句对象:
                NamedStatement _s = new NamedStatement(TxUnit.getConnection());
                // 根据docNum获得CUO单据的配送方式、配送单位、配送商店、送货员、期望送货日、
                // 送货地邮编、省、城市、地区、地址、公司、收件人、电话、手机，存入变量cuoHeader中:
                _s.prepare("SELECT DELIV_WAY, FCH_UNIT_ID, FCH_SHOP_ID, FWDR_ID, REQD_DATE, CUST_PSTD, CUST_PVN, "
                        + "CUST_CTY, CUST_DIST, CUST_ADDR, CUST_COM, CUST_NAME, CUST_TEL_NUM, CUST_MBL_NUM "
                        + "FROM CUO WHERE CUO_NUM = :CUO_NUM");
                _s.setString("CUO_NUM", docNum);
                // The header record supplies the delivery and address fields that every CDO header
                // copies. It is read once and reused for each warehouse.
                RecordSet _cuoHeader = new RecordSet();
                RecordSetHelper.loadFromResultSet(_s.executeQuery(), _cuoHeader);
                // 调用SysUserPaHome的hasPasskey判断当前用户是否拥有
                // Passkey:
                SysUserPaHome _userPa = WaiterFactory
                        .getWaiter(SysUserPaHome.class);
                // _hasPasskey records whether the user already held a passkey, so the finally
                // block revokes only a passkey granted by this call.
                boolean _hasPasskey = _userPa.hasPasskey();
                // 准备_cdoIds以记录创建的CDO单据ID列表:
                ArrayList _cdoIds = new ArrayList();

                // The finally block runs even when a CDO fails, so the passkey state and the
                // session's OWNER_ID topic are restored before the outer catch formats the error.
                try {
                    // 调用SysUserPaHome的grantPasskey得到Passkey
                    // 权限:
                    _userPa.grantPasskey();
                    // 取data中的warehIds仓库ID列表;
                    BigDecimal[] _warehIds = (BigDecimal[]) data;
                    // 准备CDO单据头、明细及附加信息的结构:
                    CustomerDeliveryOrderHome _cdoHome = WaiterFactory
                            .getWaiter(CustomerDeliveryOrderHome.class);
                    // getStructure fills the three TransientRecordSets with empty CDO header, line
                    // and extra-information layouts. The same sets are filled, saved and cleared
                    // once per warehouse.
                    VariantHolder _structure = new VariantHolder(); // 返回结构
                    // 在返回结构中指定单据头、明细及附加信息的TransientRecordSet:
                    _structure.value = new TransientRecordSet[] { new TransientRecordSet(),
                            new TransientRecordSet(), new TransientRecordSet() };
                    // 获得结构:
                    if (!_cdoHome.getStructure(_structure, message))
                        throw new Exception(message.value);
                    // 在_cdoHeader中赋入CDO单据头结构:
                    RecordSet _cdoHeader = ((RecordSet[]) _structure.value)[0];
                    // 在_cdoLine中赋入CDO单据明细结构:
                    RecordSet _cdoLine = ((RecordSet[]) _structure.value)[1];
                    // 在_cdoExtInfo中赋入CDO附加信息结构:
                    RecordSet _cdoExtInfo = ((RecordSet[]) _structure.value)[2];

                    // The CUO lines are fetched so that each allocation row can be matched to its
                    // order line, which supplies the order quantity and value used when pricing
                    // CDO lines.
                    CustomerOrderHome _cuoHome = WaiterFactory
                            .getWaiter(CustomerOrderHome.class);
                    VariantHolder _cuoStructure = new VariantHolder();
                    // Only slot 1 (the lines) is asked for; the other slots stay null.
                    TransientRecordSet[] _cuoSets = new TransientRecordSet[5];
                    _cuoSets[1] = new TransientRecordSet();
                    _cuoStructure.value = _cuoSets;

                    // A failure here throws RemoteException with the message, which reaches the
                    // outer catch and the rollback.
                    if (!_cuoHome.get(docNum, _cuoStructure, message))
                        throw new RemoteException(message.value);
                    RecordSet cuoLine = ((RecordSet[]) _cuoStructure.value)[1];

                    // 准备根据warehId查找owner_id的sql
                    _s.prepare("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                    // The owner query is prepared once, and only its WAREH_ID is rebound for each
                    // warehouse.
                    ResultSet _rs = null;
                    // 取extra中的cuoWarehs(CUO的出货仓库列表，
                    // 随后从此列表中确定为每个出货仓库所要创建的CDO单据明细)
                    RecordSet _cuoWarehs = (RecordSet) extra;
                    // 建立基于warehId的Index索引:
                    Index _warehsIndex = new Index(new String[] { "WAREH_ID" });
                    // list(warehId) then returns the allocation rows of one warehouse. For
                    // example, rows (101, P1), (101, P2) and (205, P1) make list(101) return two
                    // rows and list(205) return one.
                    _warehsIndex.build(_cuoWarehs);
                    // Each data entry is a warehouse ID. The rows in extra are grouped by that
                    // warehouse, and each group becomes one CDO.
                    BigDecimal _warehId = Global.UNKNOWN_ID;
                    // 准备变量ownerId:
                    BigDecimal _ownerId = null;
                    // 准备变量lineNum:
                    int _lineNum = 0;
                    // 遍历warehIds
                    for (int _i = 0; _i < _warehIds.length; _i++) {
                        // 取出warehId
                        _warehId = _warehIds[_i];
                        // 为当前warehId找出相应的记录，
                        // 即属于当前warehId的CUO出货仓库的明细
                        // 如果没找到则跳过该warehId
                        Record[] _warehs = _warehsIndex.list(_warehId);
                        // A warehouse listed in data without rows in extra produces no CDO and
                        // does not change the session owner.
                        if (_warehs == null || _warehs.length == 0) {
                            continue;
                        }
                        // 准备当前单据所要使用的Ownerid
                        _s.setBigDecimal("WAREH_ID", _warehId);
                        _rs = _s.executeQuery();
                        // The warehouse row is assumed to exist, since next() is not checked. Its
                        // OWNER_ID becomes the session owner, so the CDO is created under that
                        // unit.
                        _rs.next();
                        _ownerId = _rs.getBigDecimal("OWNER_ID");
                        _rs.close();
                        //改变当前session的ownerId
                        WaiterFactory
                                .getSession()
                                .getContext()
                                .registerTopic("OWNER_ID",
                                        _ownerId);

                        // Walks the warehouse's allocation rows. Each row either adds to an
                        // existing CDO line for its product or creates a new one.
                        for (int _j = 0; _j < _warehs.length; _j++) {

                            // locate returns the position of the first CUO line with this PROD_ID,
                            // or a negative number when there is none.
                            int _cuoIx = cuoLine.locate(0, "PROD_ID",
                                    _warehs[_j].getField("PROD_ID").getNumber(), 0);
                            // 没找到对应的产品,抛出异常
                            if (_cuoIx < 0) {
                                // A product missing from the order aborts the whole call through
                                // the outer catch, including the CDOs already created.
                                throw new RemoteException(MessageFormat.format(DataModel
                                        .getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                                        DataModel.getDefault().getCaption("CUO"),
                                        docNum, _warehs[_j].getField("PROD_ID")
                                                .getNumber()));
                            }
                            Record _cuoRec = cuoLine.getRecord(_cuoIx);

                            // 根据warehs中记录的PROD_ID，确定在_cdoLine中是否有对应的明细
                            int _ix = _cdoLine.locate(0, "PROD_ID",
                                    _warehs[_j].getField("PROD_ID").getNumber(), 0);

                            Record _cdoRec = null;
                            // 如果已有:
                            if (_ix >= 0) {
                                _cdoRec = _cdoLine.getRecord(_ix);
                                // Several rows for the same product in one warehouse are summed
                                // into one CDO line.
                                _cdoRec.getField("QTY").setNumber(_cdoRec.getField("QTY")
                                        .getNumber().add(_warehs[_j].getField("ALLOC_QTY").getNumber()));

                            }
                            // 否则:
                            else {
                                // 添加一个明细记录，用warehs中同序号的记录来填充
                                _cdoRec = _cdoLine.append();
                                // copyFrom takes the row's matching fields, such as PROD_ID and
                                // the prices. QTY is then set from ALLOC_QTY, so the line carries
                                // the allocated amount rather than any QTY that was copied.
                                _cdoRec.copyFrom(_warehs[_j], null);
                                _cdoRec.getField("QTY").setNumber(
                                        _warehs[_j].getField("ALLOC_QTY").getNumber());
                                // 确定LINE_NUM(顺序号，从1开始递增)，
                                // ROW_NUM使用与LINE_NUM相同的值
                                _lineNum++;
                                // LINE_NUM and ROW_NUM run 1, 2, 3 within each CDO, because
                                // _lineNum is reset after every warehouse.
                                _cdoRec.getField("LINE_NUM").setNumber(
                                        new BigDecimal(_lineNum));
                                _cdoRec.getField("ROW_NUM").setNumber(
                                        new BigDecimal(_lineNum));
                            }
                            // 填入价值
                            BigDecimal _val;
                            // If the CDO takes the whole CUO line quantity, the CUO value is
                            // copied so no rounding difference builds up. Otherwise the value is
                            // quantity times final price, rounded half-up to 2 places. For
                            // example, 3 × 33.335 gives 100.01.
                            if (_cuoRec.getField("QTY").getNumber().equals(
                                    _cdoRec.getField("QTY").getNumber()))
                                _val = _cuoRec.getField("VAL").getNumber();
                            else
                                _val = _cdoRec.getField("QTY")
                                        .getNumber()
                                        .multiply(_cdoRec.getField("FNL_PRICE").getNumber())
                                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                            // VAL is recalculated each time a row is added, so a summed line
                            // always matches its latest total. For example, rows of 2 and 3 at
                            // price 10 give QTY 5 and VAL 50 after the second row. If 5 equals the
                            // CUO line quantity, the CUO VAL is used instead.
                            _cdoRec.getField("VAL").setNumber(_val);
                            // post stores the edited record in _cdoLine before the next row is
                            // looked up by locate.
                            _cdoRec.post();
                        }
                        // 创建该单据头
                        Record _cdoRec = _cdoHeader.append();
                        // Because the CUO header columns share names with the CDO header, copyFrom
                        // carries over the delivery and address fields.
                        _cdoRec.copyFrom(_cuoHeader.getRecord(0), null);
                        // 如果CDO的配送方式为空，则置为D:
                        if (_cdoRec.getField("DELIV_WAY")
                                .isNull()
                                || _cdoRec.getField("DELIV_WAY")
                                        .getString().length() == 0)
                            _cdoRec
                                    .getField("DELIV_WAY")
                                    .setString("D");

                        // 设置CUO单号
                        _cdoRec.getField("CUO_NUM")
                                .setString(docNum);
                        // 填入出货仓库ID，并以仓库的OWNER_ID作为配送单位ID
                        _cdoRec.getField("DELIV_WAREH_ID").setNumber(
                                _warehId);
                        // The delivery unit is the warehouse owner read above, the same value
                        // registered as the session's OWNER_ID topic while this CDO is created.
                        _cdoRec.getField("DELIV_UNIT_ID").setNumber(
                                _ownerId);
                        _cdoRec.post();
                        // 准备CDO单据
                        DeltaRecordSet[] _docs = new DeltaRecordSet[] { new DeltaRecordSet(), // 单据头差异数据集
                                new DeltaRecordSet(), // 单据明细差异数据集
                                new DeltaRecordSet() // 附加信息差异数据集
                        };
                        // The built header, line and extra-information sets are converted into
                        // delta record sets, the form that add takes for a new document.
                        RecordSetHelper.saveToDeltaRecordSet(_cdoHeader, _docs[0]);
                        RecordSetHelper.saveToDeltaRecordSet(_cdoLine, _docs[1]);
                        RecordSetHelper.saveToDeltaRecordSet(_cdoExtInfo, _docs[2]);
                        // 调用CustomerDeliveryOrderHome的add创建，返回CDO单据ID存入docId，
                        // 再confirm、check，把docId存入_cdoIds列表
                        VariantHolder docId = new VariantHolder();
                        // Each CDO is added, confirmed and checked in turn. Any failure throws,
                        // and the catch block rolls back the whole transaction, including CDOs
                        // made earlier in the loop.
                        if (!_cdoHome.add(null, _docs, docId, null, message)
                        		|| !_cdoHome.confirm(docId.value, null, message)
                        		|| !_cdoHome.check(docId.value, null, message))
                            throw new Exception(message.value);
                        // docId.value holds the new CDO's ID as returned by add, and it is
                        // collected for adjustedDocs.
                        _cdoIds.add(docId.value);
                        // The structure record sets are emptied and the line number reset so the
                        // next warehouse starts a new CDO from line 1.
                        _cdoHeader.clear();
                        _cdoLine.clear();
                        _cdoExtInfo.clear();
                        _lineNum = 0;
                    }
                } finally {
                    // 释放Passkey权限
                    if (!_hasPasskey)
                        _userPa.revokePasskey();
                    // 还原Session中的OwnerId
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            _topicOwnerId);
                }
                //返回CDO单据ID列表
                if (adjustedDocs != null)
                    adjustedDocs.value = _cdoIds.toArray(new Object[0]);
                // 根据CUO进度是否为AD，返回isAdmeasured
                if(isAdmeasured != null){
                	String progress;
                	// The query runs on the same transaction connection, so it sees any update
                	// that the CDO calls made to the order before commit.
                	_s.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM ");
                    _s.setString("CUO_NUM", docNum);
                    ResultSet _rs = _s.executeQuery();
                    _rs.next();
                    progress = _rs.getString("PROGRESS");
                    _rs.close();
                    // The CUO progress is read after the CDOs are created; "AD" means the order is
                    // now fully allocated.
                    if(progress.equals("AD"))
                    	isAdmeasured.value = true;
                	else
                		isAdmeasured.value = false;
                }
                _s.close();		//关闭数据库操作语句对象
            }
            // 成功返回true
            return true;
        } catch (Exception e) {
            // After the message is written, setRollback marks the transaction for rollback. A
            // caller such as autoAdmeasure turns the false result into its own exception.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
	}

	/**
	 * Picks shipping warehouses for one CUO automatically and hands the result to admeasure. It
	 * locks the order, gathers remaining demand and reads the RCC settings and allocation formula.
	 * It then tries warehouses pass by pass and postcode step by step, allocating either the whole
	 * order to one warehouse or product by product, and finally counts the attempt on the order.
	 * It also returns true when nothing could be allocated, with isAdmeasured false and
	 * adjustedDocs null. Failures set message, mark rollback and return false.
	 */
	@Override
	public boolean autoAdmeasure(String docType, BigDecimal unitId, String docNum, Object options,
			VariantHolder<Boolean> isAdmeasured, VariantHolder<Object[]> adjustedDocs,
			VariantHolder<String> message) {
		// 单据类别必须为CUO，否则返回sentence MSG_INVALID_OBJECT
        if (!docType.equals("CUO")) {
            // A docType other than "CUO" returns false before any database work, without marking
            // rollback.
            message.value = MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_INVALID_OBJECT"),
                    DataModel.getDefault().getCaption("DOC_TYPE"), docType);
            return false;
        }
        try {
        	// options参数包含以下属性:
            // - 出货仓库配置域(WAREH_SCP,string，
        	//	「DEFAULT:仅使用单据记录的出货仓库」，其他按服务区的出货公式处理)
        	// - 备选仓库列表(WAREH_LIST,以;分隔的仓库ID)
            // - 单一仓库出货(MEET_BY_SGL_WAREH, boolean)
            // - 需要完全匹配(MEET_ALL,boolean，缺省为false,
            //	指是否要求该单据明细全部分配)
            // - 主要匹配条件(FST_FTR,STK或WAREH，缺省为WAREH)
            // - 用户标识(USER_ID)
        	String warehScp = (String)((HashMap)options).get("WAREH_SCP");
        	// WAREH_LIST is a string of warehouse IDs separated by ";", used only outside DEFAULT
        	// scope.
        	String warehList = (String)((HashMap)options).get("WAREH_LIST");
        	// MEET_BY_SGL_WAREH must be present. A missing value throws on unboxing and ends up in
        	// the catch block.
        	boolean meetBySglWareh = (Boolean)((HashMap)options).get("MEET_BY_SGL_WAREH");
        	// MEET_ALL defaults to false and FST_FTR to "WAREH". Every FST_FTR test below compares
        	// with "STK" only, so any other value behaves as "WAREH".
        	boolean meetAll = ((HashMap)options).get("MEET_ALL") == null ?
        			false : (Boolean)((HashMap)options).get("MEET_ALL");
        	String fstFtr = ((HashMap)options).get("FST_FTR") == null ?
        			"WAREH" : (String)((HashMap)options).get("FST_FTR");
        	// USER_ID is only passed on to the system parameter lookup of the stock-holding rule.
        	BigDecimal userId = (BigDecimal) ((HashMap) options).get("USER_ID");
        	
        	// 准备数据库操作语句对象:
            NamedStatement _s = new NamedStatement(TxUnit.getConnection());
            // 准备临时变量
        	boolean _doAlloc = true;
            // _modified becomes true when the lock update matches no row: the order is missing,
            // suspended, closed or not in SB or AG. In that case no demand is loaded, nothing is
            // allocated and the allocation counters are not updated.
            boolean _modified = false; // CUO不处于可分配状态
            // cuolns4p holds the remaining demand per order line, ordered by PROD_ID. Matching
            // deletes lines or lowers their TASK_QTY as stock is found, and an empty cuolns4p ends
            // the loops.
            RecordSet cuolns4p = new RecordSet(); // CUO明细列表
            // 锁定处于可分配状态的CUO记录
            _s.prepare("UPDATE CUO SET PROGRESS = PROGRESS WHERE CUO_NUM = :CUO_NUM"
                    + " AND PROGRESS IN (:PROG1, :PROG2)"
                    + " AND SUSPENDED = :SUSPENDED"
                    + " AND CLOSED = :CLOSED");
            _s.setString("CUO_NUM", docNum);
            _s.setString("PROG1", "SB");
            _s.setString("PROG2", "AG");
            _s.setString("SUSPENDED", "F");
            _s.setString("CLOSED", "F");
            // The no-op update writes PROGRESS back to itself only to lock the order row for the
            // rest of the transaction. Its row count tells whether the order is allocatable.
            if (_s.executeUpdate() == 0)
            	_modified = true;
            else {
            	//合并CUO明细，计算待出货数量(QTY+RPL_QTY-DELIV_QTY-相应CDO已生成未作废数量)
            	_s.prepare("SELECT B.PROD_ID, B.QTY, B.QTY - B.QTY AS ALLOC_QTY, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, "
            			+ "(B.QTY + $IIF$(B.RPL_QTY IS NULL, 0, B.RPL_QTY) - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) - $IIF$(E.QTY IS NULL, 0, E.QTY)) AS TASK_QTY "
            			+ "FROM ((CUO A INNER JOIN CUO_DTL B ON (A.CUO_NUM = B.CUO_NUM)) "
            			+ "LEFT OUTER JOIN (SELECT A.CUO_NUM, B.PROD_ID, SUM(B.QTY) AS QTY FROM CDO A INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM) "
            			+ "WHERE A.CUO_NUM = :CUO_NUM1 AND A.PROGRESS IN (:PROG1, :PROG2, :PROG3) AND A.CANCELLED = :CANCELLED AND A.RFS_KIND IS NULL "
            			+ "GROUP BY A.CUO_NUM, B.PROD_ID) E ON (B.CUO_NUM = E.CUO_NUM AND B.PROD_ID = E.PROD_ID)) "
            			+ "WHERE A.CUO_NUM = :CUO_NUM AND B.QTY + $IIF$(B.RPL_QTY IS NULL, 0, B.RPL_QTY) - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) - $IIF$(E.QTY IS NULL, 0, E.QTY) > 0 "
            			+ "ORDER BY B.PROD_ID ");
            	// ALLOC_QTY is written as QTY minus QTY, a zero column that receives the allocated
            	// amount once rows are copied into ordAlcd. TASK_QTY follows the same rule as in
            	// getTask, and the merge walks further down rely on the ORDER BY PROD_ID.
            	_s.setString("CUO_NUM", docNum);
            	_s.setString("CUO_NUM1", docNum);
            	_s.setString("PROG1", "CK");
            	_s.setString("PROG2", "DG");
            	_s.setString("PROG3", "UT");
            	_s.setString("CANCELLED", "F");
            	RecordSetHelper.loadFromResultSet(_s.executeQuery(), cuolns4p);
            }
            // 如果待出货数量为零，不进行出货
            if (cuolns4p.recordCount() == 0)
            	_doAlloc = false;
            // 处理可分配情形
            else {                
            	// 获取已生成组货单的出货仓库，用于过滤匹配仓库
                _s.prepare("SELECT DISTINCT DELIV_WAREH_ID FROM CDO WHERE CUO_NUM = :CUO_NUM AND CANCELLED = :CANCELLED AND RFS_KIND = :RFS_KIND");
                // Warehouses that already have a non-cancelled CDO with RFS_KIND "O" for this
                // order are collected so they can be left out of matching.
                _s.setString("CUO_NUM", docNum);
                _s.setString("CANCELLED", "F");
                _s.setString("RFS_KIND", "O");
            	RecordSet _doAlocInfo4p = new RecordSet();
            	RecordSetHelper.loadFromResultSet(_s.executeQuery(), _doAlocInfo4p);
            	
                String _rccId = null; // RCC ID
                String _postcode = null; // 目的地邮政编码
                String _allocFormula = null; // 出货分配公式
                BigDecimal _fchShopId = null; // CUO转发门店
                BigDecimal _rccSvWarehId = null; // RCC虚拟出货仓库
                BigDecimal _shopSvWarehId = null; // Shop虚拟出货仓库
                BigDecimal _shopId = null; // 商店ID
                boolean _allocInvd = true; // 是否允许虚拟出货
                String _admStkSrc = null; // 正式分配库存来源（Rcc级）
                String _stkPublCtrl = null; // 对外公开库存控制（Rcc级）
                BigDecimal _stkPublRate = null; // 对外库存公开默认比例（Rcc级）
                // 检索RCC、RCC_SHOP和CUO的信息:
                //RCC：分配公式【ORD_ALLOC_FML】、RCC虚拟出货仓库【DFLT_SV_WAREH_ID】、库存来源及公开控制
                //RCC_SHOP：商店虚拟出货仓库【DFLT_SV_WAREH_ID】
                //CUO：RCC【RCC_ID】、商店【SHOP_ID】、转发门店【FCH_SHOP_ID】、收货地邮编【POSTCODE】、是否允许虚拟出货【ALLOC_INVD】
             	_s.prepare("SELECT A.RCC_ID, A.SHOP_ID, A.FCH_SHOP_ID, A.ALLOC_INVD, " +
             			"$IIF$(C.POSTCODE IS NULL, A.CUST_PSTD, C.POSTCODE) AS POSTCODE, " +
             			"A.ORD_ALLOC_FML, A.DFLT_SV_WAREH_ID AS RCC_SV_WAREH_ID, B.DFLT_SV_WAREH_ID AS SHOP_SV_WAREH_ID, " +
             			"A.ADM_STK_SRC, A.STK_PUBL_RATE, A.STK_PUBL_CTRL " +
             			"FROM ((SELECT A.RCC_ID, A.SHOP_ID, A.ALLOC_INVD, A.CUST_PSTD, " +
             			"$IIF$(A.DELIV_WAY = 'S', A.FCH_SHOP_ID, NULL) AS FCH_SHOP_ID, " +
             			"B.ORD_ALLOC_FML, B.DFLT_SV_WAREH_ID, B.ADM_STK_SRC, B.STK_PUBL_RATE, B.STK_PUBL_CTRL " +
             			"FROM (CUO A INNER JOIN RCC B ON (A.RCC_ID = B.RCC_ID)) " +
             			"WHERE A.CUO_NUM = :CUO_NUM) A " +
             			"LEFT OUTER JOIN RCC_SHOP B ON (A.RCC_ID = B.RCC_ID AND A.SHOP_ID = B.SHOP_ID)) " +
             			"LEFT OUTER JOIN SYS_UNIT C ON (A.FCH_SHOP_ID = C.UNIT_ID)");
                _s.setString("CUO_NUM", docNum);
                ResultSet _rs = _s.executeQuery();
                // Only the first row is read. Because of the inner join with RCC, an order without
                // an RCC gives no row, which leaves _allocInvd true and every other value null.
                // FCH_SHOP_ID is kept only for delivery way "S", and POSTCODE is the forwarding
                // shop's postcode when it has one, otherwise the customer's.
                if (_rs.next()) {
                	_rccId = _rs.getString("RCC_ID");
                	_allocFormula = _rs.getString("ORD_ALLOC_FML");
                	_postcode = _rs.getString("POSTCODE");
                	_fchShopId = _rs.getBigDecimal("FCH_SHOP_ID");
                	_rccSvWarehId = _rs.getBigDecimal("RCC_SV_WAREH_ID");
                	_shopSvWarehId = _rs.getBigDecimal("SHOP_SV_WAREH_ID");
                	_shopId = _rs.getBigDecimal("SHOP_ID");
                	_allocInvd = BoolStr.getBoolean(_rs.getString("ALLOC_INVD"));
                	_admStkSrc = _rs.getString("ADM_STK_SRC");
                	_stkPublRate = _rs.getBigDecimal("STK_PUBL_RATE");
                	_stkPublCtrl = _rs.getString("STK_PUBL_CTRL"); 
                }
                _rs.close();
                
                // A null source becomes empty so that the equals("P") test below can run. Any
                // value other than "P" skips the published-stock setup.
                if (_admStkSrc == null)
                	_admStkSrc = "";
	                                		
                // 分配公式参数
                String _stepRule = null; // 索引分段参数
                String _itmLimit = null; // 商店联系度下限参数
                String _vldWp = null; // 出货仓库属性参数
                String _order = null; // 匹配排序参数
                String _splPnt = null; // 拆分标记参数
                
                //1.如果WAREH_SCP = "DEFAULT"，仅使用单据的出货仓库，
                //不进行仓库选择
                ArrayList whs4p = null; //用于匹配的仓库ID列表
                // DEFAULT scope uses only the order's own warehouses: the shop when virtual
                // allocation is off, otherwise the forwarding shop and the two virtual warehouses.
                if (warehScp != null && warehScp.equals("DEFAULT")) {
                	
                	// 如果不允许虚拟出货，使用商店
                	if (!_allocInvd) {
                		whs4p = new ArrayList();
                		whs4p.add(_shopId);
                	}
                	// 如果允许虚拟出货
                	else {
                		// 去除重复的虚拟出货仓库
                		if (_fchShopId != null && _shopSvWarehId != null
                				&& _fchShopId.compareTo(_shopSvWarehId) == 0)
		            		_shopSvWarehId = null;
                		if (_fchShopId != null && _rccSvWarehId != null && _fchShopId.compareTo(_rccSvWarehId) == 0)
		            		_rccSvWarehId = null;
                		if (_shopSvWarehId != null && _rccSvWarehId != null && _shopSvWarehId.compareTo(_rccSvWarehId) == 0)
		            		_rccSvWarehId = null;

                		whs4p = new ArrayList();
                		if (_fchShopId != null)
                			whs4p.add(_fchShopId);
                		if (_shopSvWarehId != null)
                			whs4p.add(_shopSvWarehId);
                		if (_rccSvWarehId != null)
                			whs4p.add(_rccSvWarehId);
                	}
                	// Clearing the step, intimacy and property rules leaves a single step with no
                	// postcode, intimacy or property filter.
                	_stepRule = null;
                	_itmLimit = null;
                	_vldWp = null;
                	// With DEFAULT scope, matching orders by intimacy only and never splits ("B").
                	_order = "ITM";
                	_splPnt = "B";
                }
                //2.否则由备选仓库列表和服务区的出货公式确定分配仓库
                else {	
            		// 如果受限于预订的仓库列表, 将参加分配的仓库放到whs4p中
                	if (warehList != null && warehList.length() > 0) {
                		// Each entry in the list must parse as a number, or the whole call fails.
                		String[] _whs = warehList.split(";");
                		// For example, "101;205" yields [101, 205] as the only candidates.
                		whs4p = new ArrayList();
                    	for (int _j = 0; _j < _whs.length; _j++)
                    		whs4p.add(new BigDecimal(_whs[_j]));
                    }
                	// 解析服务区的出货分配公式
                	if (_allocFormula != null && _allocFormula.length() > 0) {
                		// The formula is a ";" list of KEY=VALUE pairs, and only STEP, ITM_LM,
                		// VLD_WP, ORDER and SPL_PNT are read. An entry without "=" is skipped, and
                		// only the text between the first and second "=" is kept. For example,
                		// "STEP=2-3;ORDER=WP" sets _stepRule to "2-3" and _order to "WP". A
                		// candidate list and the formula can apply together.
                		String[] _rules = _allocFormula.split(";");
                    	for (int _j = 0; _j < _rules.length; _j++) {
        	        		String[] _rulej = _rules[_j].split("=");
        	        		if (_rulej.length < 2)
        	        			continue;
        	        		if (_rulej[0].equals("STEP"))
        	        			_stepRule = _rulej[1];
        	        		else if (_rulej[0].equals("ITM_LM"))
        	        			_itmLimit = _rulej[1];
        	        		else if (_rulej[0].equals("VLD_WP"))
        	        			_vldWp = _rulej[1];
        	        		else if (_rulej[0].equals("ORDER"))
        	        			_order = _rulej[1];
        	        		else if (_rulej[0].equals("SPL_PNT"))
        	        			_splPnt = _rulej[1];
                		}	
                	}
                }
                
                // 从匹配范围中排除已组货单的出货仓库
                BigDecimal[] whs4A = null;	//用于匹配的仓库ID数组
                BigDecimal[] _excludedWarehs = null;	//无仓库列表时需排除的仓库ID数组
	        	if (_doAlocInfo4p.recordCount() > 0) {
	        		// _excludedWarehs is needed only when there is no candidate list. With a list,
	        		// existing CDO warehouses are simply removed from it.
	        		_excludedWarehs = whs4p == null ? new BigDecimal[_doAlocInfo4p.recordCount()] : null;
	        		for (int _j = 0; _j < _doAlocInfo4p.recordCount(); _j++) {
	        			BigDecimal _icdowh = _doAlocInfo4p.getRecord(_j)
                                .getField("DELIV_WAREH_ID").getNumber();
	        			// Without a candidate list, every existing CDO warehouse goes into
	        			// _excludedWarehs. With a list, remove drops the ID using
	        			// BigDecimal.equals.
	        			if (whs4p == null)
	        				_excludedWarehs[_j] = _icdowh;
	        			else if (whs4p.contains(_icdowh))
	        				whs4p.remove(_icdowh);
	        		}
	        	}
	        	// whs4A stays null when there is no candidate list, which later selects the
	        	// exclusion form of the warehouse filter.
	        	if (whs4p != null)
	        		whs4A = (BigDecimal[])whs4p.toArray(new BigDecimal[0]);
	        	
	        	// Matching is skipped when a candidate list existed but every warehouse on it
	        	// already had a CDO.
	        	if (whs4A == null || whs4A.length != 0) {
                    //分解出货公式STEP为 _info[][]: 起始位数、联系度位数、终止位数
        			String[] _steps = _stepRule != null && _stepRule.length() > 0 ? _stepRule.split(":")
        					: new String[] { "" };
    				// Each ":"-separated STEP entry becomes [start, end, step], with -1 for any
    				// part not given. "2-4-3" gives 2, 4, 3. "2--3" and "2-3" give 2, 3, 3,
    				// because a missing end takes the step value. "2" gives 2, -1, -1. A
    				// non-numeric part stops parsing that entry and keeps what was read before it.
    				// Without STEP there is one step with all -1.
    				int[][] _info = new int[_steps.length][3];
    				for (int _j = 0; _j < _steps.length; _j++) {
    					int _start = -1;
    					int _end = -1;
    					int _step = -1;
    					if (_steps[_j].length() > 0) {
    						String[] _stepj = _steps[_j].split("-");
    						try {
    							if (_stepj[0].length() > 0)
    								_start = Integer.parseInt(_stepj[0]);
    							if (_stepj.length > 2) {
    								if (_stepj[2].length() > 0)
    									_step = Integer.parseInt(_stepj[2]);
    								if (_stepj[1].length() > 0)
    									_end = Integer.parseInt(_stepj[1]);
    								else
    									_end = _step;
    							} else if (_stepj.length > 1 && _stepj[1].length() > 0) {
    								_step = Integer.parseInt(_stepj[1]);
    								_end = _step;
    							}
    						} catch (NumberFormatException e) {
    						}
    					}
    					// Column 0 is the prefix length that must match the customer's postcode,
    					// column 1 the prefix length used for the intimacy lookup, and column 2
    					// the prefix length that must differ.
    					_info[_j][0] = _start;
    					_info[_j][1] = _end;
    					_info[_j][2] = _step;
    				}

    				//分解商店联系度限制公式 ITM_LM[]
    				int[] _itmLimit4i = new int[_steps.length];
    				if (_itmLimit == null || _itmLimit.length() == 0) {
    					for (int _j = 0; _j < _itmLimit4i.length; _j++)
    						_itmLimit4i[_j] = -1;
    				} else {
    					String[] _itmLimits = _itmLimit.split("\\|");
    					int _itmLmt0 = 0;
    					for (String _s2 : _itmLimits) {
    						if (_s2.indexOf('@') < 0) {
    							try {
    								_itmLmt0 = Integer.parseInt(_s2);
    								break;
    							} catch (NumberFormatException e) {
    								continue;
    							}
    						}
    					}
    					for (int _j = 0; _j < _itmLimit4i.length; _j++)
    						_itmLimit4i[_j] = _itmLmt0;
    					for (String _s2 : _itmLimits) {
    						if (_s2.indexOf('@') > 0) {
    							String[] _sa = _s2.split("@");
    							try {
    								int _v = Integer.parseInt(_sa[0]);
    								int _j1 = Integer.parseInt(_sa[1]) - 1;
    								if (_j1 < 0 || _j1 >= _itmLimit4i.length)
    									continue;
    								_itmLimit4i[_j1] = _v;
    							} catch (NumberFormatException e) {
    							}
    						}
    					}
    				}

    				//分解仓库分类限制公式 VLD_WP[]
    				String[] _vld = new String[_steps.length];
    				// VLD_WP follows the same "|" and "value@n" pattern, but keeps the first entry
    				// without "@" as unparsed text for the default. For example, "A:B|C@2" over
    				// two steps gives ["A:B", "C"]. An empty result means no property filter for
    				// that step.
    				if (_vldWp == null || _vldWp.length() == 0) {
    					for (int _j = 0; _j < _vld.length; _j++)
    						_vld[_j] = "";
    				} else {
    					String[] _vlds = _vldWp.split("\\|");
    					String _vld0 = "";
    					for (String _s2 : _vlds) {
    						if (_s2.indexOf('@') < 0) {
    							_vld0 = _s2;
    							break;
    						}
    					}
    					for (int _j = 0; _j < _vld.length; _j++)
    						_vld[_j] = _vld0;
    					for (String _s2 : _vlds) {
    						if (_s2.indexOf('@') > 0) {
    							String[] _sa = _s2.split("@");
    							try {
    								int _j1 = Integer.parseInt(_sa[1]) - 1;
    								if (_j1 < 0 || _j1 >= _vld.length)
    									continue;
    								_vld[_j1] = _sa[0];
    							} catch (NumberFormatException e) {
    							}
    						}
    					}
    				}
    				// _vld2 and _vldP2 stay null for steps without properties, and the WP_VAL
    				// builder then writes the constant 0.
    				String[][] _vld2 = new String[_vld.length][]; // 仓库属性适用序列
    				int[][] _vldP2 = new int[_vld.length][]; // 仓库属性适用序列优先级
    				for (int _j1 = 0; _j1 < _vld.length; _j1++) {
    					if (_vld[_j1].length() == 0) {
    						_vld2[_j1] = null;
    						_vldP2[_j1] = null;
    					} else {
    						// VLD_WP lists warehouse properties in descending priority. For
    						// example, "A:B:C" gives priorities 3, 2 and 1. A "*" is swapped to
    						// the last place so the WP_VAL builder can treat it as the fallback
    						// value.
    						_vld2[_j1] = _vld[_j1].split(":");
    						// Example: "A:*:C" starts with priorities 3, 2, 1 and ends as A, C, *
    						// with priorities 3, 1, 2, so C keeps its own priority and "*" keeps
    						// the one it was listed with.
    						_vldP2[_j1] = new int[_vld2[_j1].length];
    						for (int _j = 0; _j < _vldP2[_j1].length; _j++)
    							_vldP2[_j1][_j] = _vldP2[_j1].length - _j;
    						for (int _j = _vldP2[_j1].length - 2; _j >= 0; _j--) {
    							// 置缺省属性"*"在末位
    							if (_vld2[_j1][_j].equals("*")) {
    								int _Pj = _vldP2[_j1][_j];
    								_vld2[_j1][_j] = _vld2[_j1][_vld2[_j1].length - 1];
    								_vldP2[_j1][_j] = _vldP2[_j1][_vld2[_j1].length - 1];
    								_vld2[_j1][_vld2[_j1].length - 1] = "*";
    								_vldP2[_j1][_vld2[_j1].length - 1] = _Pj;
    								break;
    							}
    						}
    					}
    				}

    				// ORDER uses the same pattern and gives each step a ":" list of sort keys.
    				// Only "ITM" and "WP" later become ORDER BY terms; other keys are ignored.
    				String[] _ordSeq = new String[_steps.length]; // 匹配排序序列
    				if (_order == null || _order.length() == 0) {
    					for (int _j = 0; _j < _ordSeq.length; _j++)
    						_ordSeq[_j] = "";
    				} else {
    					String[] _orders = _order.split("\\|");
    					String _order0 = "";
    					for (String _s2 : _orders) {
    						if (_s2.indexOf('@') < 0) {
    							_order0 = _s2;
    							break;
    						}
    					}
    					for (int _j = 0; _j < _ordSeq.length; _j++)
    						_ordSeq[_j] = _order0;
    					for (String _s2 : _orders) {
    						if (_s2.indexOf('@') > 0) {
    							String[] _sa = _s2.split("@");
    							try {
    								int _j1 = Integer.parseInt(_sa[1]) - 1;
    								if (_j1 < 0 || _j1 >= _ordSeq.length)
    									continue;
    								_ordSeq[_j1] = _sa[0];
    							} catch (NumberFormatException e) {
    							}
    						}
    					}
    				}
    				
    				String[][] _ordSeq2 = new String[_ordSeq.length][]; // 匹配排序属性序列
    				for (int _j = 0; _j < _ordSeq.length; _j++) {
    					// An empty order for a step falls back to intimacy first, then warehouse
    					// property.
    					if (_ordSeq[_j].length() == 0)
    						_ordSeq[_j] = "ITM:WP";
    					_ordSeq2[_j] = _ordSeq[_j].split(":");
    				}
    				
    				// 拆分点: 轮次、索引段、联系度阈值、仓库属性优先级阈值
    				int _splPass = 0;
    				int _smnRow = 0;
    				int _splRow = Integer.MAX_VALUE;
    				int _splWp = Integer.MAX_VALUE;
    				// SPL_PNT: "B" or empty never splits; "R" splits only in a second pass; "N"
    				// forces single-warehouse matching; "M@step$cond" splits from the given step
    				// once a warehouse falls below the condition's thresholds.
    				if (_splPnt != null && _splPnt.length() > 0 && !_splPnt.equals("B")) {
    					if (_splPnt.startsWith("M@")) {
    						String[] _rules2 = _splPnt.substring(2).split("\\$");
    						try {
    							// A non-numeric step after "M@" leaves _smnRow at 0, the first
    							// step.
    							_smnRow = Integer.parseInt(_rules2[0]) - 1;
    						} catch (NumberFormatException e) {
    						}
    						// The split step is limited to the range 0 to steps.length-1, so an
    						// out-of-range value clamps to the first or last step.
    						if (_smnRow < 0)
    							_smnRow = 0;
    						else if (_smnRow >= _steps.length)
    							_smnRow = _steps.length - 1;
    						// The condition after "$" gives one threshold per sort key of step
    						// _smnRow. For example, order "ITM:WP", VLD_WP "A:B:C" and
    						// "M@2$5000:B" give _smnRow 1, _splRow 5000 and _splWp 2, the priority
    						// of B. An empty threshold leaves its default.
    						if (_rules2.length > 1) {
    							String[] _condi = _rules2[1].split(":");
    							String[] _ordSeqRow = _ordSeq2[_smnRow];
    							for (int _j = 0; _j < Math.min(_condi.length, _ordSeqRow.length);
    									_j++) {
    								if (_condi[_j].length() > 0) {
    									if (_ordSeqRow[_j].equals("WP")) {
    										for (int _k = 0; _k < _vld2[_smnRow].length; _k++) {
    											if (_condi[_j].equals(_vld2[_smnRow][_k])) {
    												_splWp = _vldP2[_smnRow][_k];
    												break;
    											}
    										}
    									} else if (_ordSeqRow[_j].equals("ITM")) {
    										try {
    											_splRow = Integer.parseInt(_condi[_j]);
    										} catch (NumberFormatException e) {
    										}
    									}
    								}
    							}
    						}
    					} else if (_splPnt.equals("R")) {
    						// "R" defers splitting to pass index 1. "N" instead forces
    						// single-warehouse matching, which also keeps a single pass.
    						_splPass = 1;
                    	} else if (_splPnt.equals("N")) {
                    		meetBySglWareh = true;
                    	}
                    }
                    
                    // 匹配轮数
    				int _passes;
            		// A second pass is needed only when splitting is allowed and deferred to pass
            		// 2 by "R".
            		if (!meetBySglWareh && _splPass == 1)
            			_passes = 2;
            		else
            			_passes = 1;
                	
                	//获取有效库存公式
            		SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
	        		HashMap params = new HashMap();
	        		params.put("USER_ID", userId);
            		// The rule text is trimmed only for the emptiness test; the untrimmed value is
            		// what goes into the SQL.
            		String stockHoldingRule = sysParameterHome.getValueByEnv("OMNI_CHANNEL_STOCK_HOLDING_RULE", params);
            		String rule = null;
            		// A non-empty stock-holding rule names an extra WAREH_STK column that is
            		// subtracted from the available amount everywhere. That name is pasted
            		// straight into the SQL.
            		if(stockHoldingRule.trim().length() > 0){
	                	rule = stockHoldingRule;
            		}
            		
	                // warehListAll lists the warehouses that supplied stock, in the order they
	                // were first used, and becomes admeasure's data.
	                ArrayList warehListAll = new ArrayList();	//已分配仓库ID列表
	            	// ordAlcd collects one row per allocation together with its warehouse, and is
	            	// later passed to admeasure as extra.
	            	RecordSet ordAlcd = new RecordSet(); //每一笔分配
	            	//为分配准备RecordSet的结构
	            	_s.prepare("SELECT A.DELIV_WAREH_ID AS WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, "
	            			+ "B.QTY, B.VAL, B.QTY AS ALLOC_QTY FROM CDO A INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM) WHERE 1 = 2");
	            	// WHERE 1 = 2 returns no rows. The query only gives ordAlcd the columns that
	            	// admeasure reads, including WAREH_ID, QTY, VAL and ALLOC_QTY.
	            	RecordSetHelper.loadFromResultSet(_s.executeQuery(), ordAlcd);

                	// rccstk holds the candidate warehouses of the current step. In STK mode,
                	// tmpstk holds the per-product stock rows they were built from.
                	RecordSet rccstk = new RecordSet(); // RCC实际匹配仓库列表
	            	RecordSet tmpstk = new RecordSet(); // 临时匹配库存列表
                	Index _cdsStk = new Index(new String[]{"WAREH_ID", "PROD_ID"}); // 按仓库、商品的库存索引
                	RecordSet aAllocLs = new RecordSet(); // 当前仓库的可分配库存
                	// _doneProds is filled only in STK mode, where the step's stock query is not
                	// rebuilt after a product is fully allocated.
                	ArrayList _doneProds = new ArrayList(); // 已分配完毕的商品ID列表
                	boolean _splitAlloc = false; // 是否拆分分配
                	StringBuffer _sbf = new StringBuffer();
                	// _pdtls, used in WAREH mode, is prepared lazily. _pdtlSql says whether its IN
                	// list still matches the remaining products.
                	NamedStatement _pdtls = new NamedStatement(TxUnit.getConnection());
                	boolean _pdtlSql = false;
                	// These fragments stay empty unless stock comes from the published share. A
                	// non-empty _pwsAcb signals throughout the query building that a publication
                	// rate applies.
                	String _pwsJn1 = "";
                	String _pwsJn2 = "";
                	String _pwsJn3Open = "";
                	String _pwsJn3 = "";
                	String _pwsAcb = "";
                	String _lldsSql = "";
                	String _qtyAcb = "";
                	String _extraFd = "";	//商品类别库存公开控制的分类字段
                	String _pdOrdSql = "W.PROD_ID";
                	// "P" means allocation uses the published share of stock. The rate is then
                	// applied both in the candidate queries and in the per-product amount query.
                	if (_admStkSrc.equals("P")) { //准备按对外公开库存分配

                		if (_stkPublCtrl == null)
                			_stkPublCtrl = "";
            			// A missing default public rate, or one above 1, is limited to 1, so
            			// published stock never exceeds real stock.
            			if (_stkPublRate == null || _stkPublRate.compareTo(BigDecimal.ONE) > 0)
    	                	_stkPublRate = BigDecimal.ONE;
                		
                		String _acbTbl = "";	//根据_stkPublCtrl查询的表
                		String _acbFdnm = "";	//根据_stkPublCtrl查询的字段
                		// STK_PUBL_CTRL picks the override table by level: "P" per product, "T"
                		// per category, "C" per class. _extraFd adds the category or class column
                		// to the inner stock select so that the override join can use it. Any
                		// other value leaves _acbTbl empty.
                		if (_stkPublCtrl.equals("P")) {
                			_acbTbl = "RCC_PROD";
                			_acbFdnm = "PROD_ID";
                		} else if (_stkPublCtrl.equals("T")) {
	                		_acbTbl = "RCC_PROD_CAT";
	                		_acbFdnm = "PROD_CAT_ID";
	                		_extraFd = ", E.PROD_CAT_ID ";
                		} else if (_stkPublCtrl.equals("C")) {
                			_acbTbl = "RCC_PROD_CLS";
                			_acbFdnm = "PROD_CLS_ID";
                			_extraFd = ", E.PROD_CLS_ID ";
                		}
                		
                		if (_acbTbl.length() > 0) {
                			_pwsJn1 = "(";
                			// The override table is joined per RCC, warehouse and the chosen key,
                			// and _rccId is written into the SQL as a quoted literal.
                			_pwsJn2 = " LEFT OUTER JOIN " + _acbTbl + " S ON (S.RCC_ID = '" + _rccId
                					+ "' AND A.WAREH_ID = S.WAREH_ID AND A." + _acbFdnm + "=S." + _acbFdnm + ")) ";
                			// The public rate is chosen per product, category or class override
                			// first, then the warehouse rate, then the RCC default, and each is
                			// limited to 1.
                			_pwsAcb = "$IIF$(S.STK_PUBL_RATE IS NULL, "
                						+ "$IIF$(A.STK_PUBL_RATE IS NULL, " + _stkPublRate + ", "
                						+ "$IIF$(A.STK_PUBL_RATE > 1, 1, A.STK_PUBL_RATE)), "
                						+ "$IIF$(S.STK_PUBL_RATE > 1, 1, S.STK_PUBL_RATE))";

                			if (_stkPublCtrl.equals("P")) {
                				// Example: 10 on hand, 3 committed and an effective rate of 0.5
                				// give FLOOR(7 × 0.5) = 3 available.
                				_qtyAcb = "$FLOOR$((W.STK_ON_HAND - W.QTY_CMTD"
                							+ (rule == null ? "" : (" - W." + rule))
                							+ ")*" + _pwsAcb + ")";
                				_lldsSql = "SELECT W.PROD_ID, " + _qtyAcb + " AS QTY_ACBL "
                						+ "FROM ((RCC_WAREH A INNER JOIN WAREH_STK W ON (A.WAREH_ID = W.WAREH_ID)) "
                						+ "LEFT OUTER JOIN " + _acbTbl + " S ON (S.RCC_ID = '" + _rccId
                						+ "' AND W.WAREH_ID = S.WAREH_ID AND W." + _acbFdnm + "=S." + _acbFdnm
                						+ ")) WHERE A.RCC_ID = '" + _rccId
                						+ "' AND A.WAREH_ID = :WAREH_ID AND W.PROD_ID ";
                			} else {
		                		// At category or class level, the stock select is wrapped in a
		                		// subquery that joins PRODUCT for the category or class ID, and
		                		// the override table is joined onto that subquery's rows.
		                		_pwsJn3Open += "(";
		                		_pwsJn3 += "INNER JOIN PRODUCT E ON (E.PROD_ID = W.PROD_ID)) ";
		                		_qtyAcb = "$FLOOR$(A.QTY_ACBL*" + _pwsAcb + ")";
		                		_lldsSql = "SELECT A.PROD_ID, " + _qtyAcb + " AS QTY_ACBL "
		                				+ "FROM ((SELECT A.WAREH_ID, A.STK_PUBL_RATE, W.PROD_ID, W.STK_ON_HAND - W.QTY_CMTD"
		                				+ (rule == null ? "" : (" - W." + rule)) + " AS QTY_ACBL"
		                				+ _extraFd + " FROM " + _pwsJn3Open
		                				+ "(RCC_WAREH A INNER JOIN WAREH_STK W ON (A.WAREH_ID = W.WAREH_ID))"
		                				+ _pwsJn3 + " WHERE A.RCC_ID = '" + _rccId + "' ) A "
		                				+ _pwsJn2 + "WHERE A.WAREH_ID = :WAREH_ID AND A.PROD_ID ";
		                		_pdOrdSql = "A.PROD_ID";
                			}
                		} else {
                			// Without an override table, the rate is the warehouse's own
                			// STK_PUBL_RATE capped at 1, or else the RCC default.
                			_pwsAcb = "$IIF$(A.STK_PUBL_RATE IS NULL, " + _stkPublRate
                					+ ", $IIF$(A.STK_PUBL_RATE > 1, 1, A.STK_PUBL_RATE))";
                			_qtyAcb = "$FLOOR$((W.STK_ON_HAND - W.QTY_CMTD"
                					+ (rule == null ? "" : (" - W." + rule)) 
                					+ ")*" + _pwsAcb + ")";
                			_lldsSql = "SELECT W.PROD_ID, " + _qtyAcb + " AS QTY_ACBL "
                					+ "FROM (RCC_WAREH A INNER JOIN WAREH_STK W ON (A.WAREH_ID = W.WAREH_ID)) "
                					+ "WHERE A.RCC_ID = '" + _rccId
                					+ "' AND A.WAREH_ID = :WAREH_ID AND W.PROD_ID ";
                		}
                	}
                	// 准备库存占用检查（按仓库、商品加锁并判断可用数量）
                	NamedStatement _lltCdt = new NamedStatement(TxUnit.getConnection());
                	// The update locks one stock row and touches it only when the available
                	// amount, less the rule column if any, covers :QTY. A count of 1 therefore
                	// both locks the row and confirms the stock.
                	_lltCdt.prepare("UPDATE WAREH_STK SET STK_ON_HAND = STK_ON_HAND WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID AND STK_ON_HAND - QTY_CMTD"
                			+ (rule == null ? "" : (" - " + rule))
                			+ " >= :QTY");
                	// 准备单个商品可用库存查询
                	NamedStatement _lltQry = new NamedStatement(TxUnit.getConnection());
                	// When stock is not allocated from public stock, the plain amount STK_ON_HAND
                	// - QTY_CMTD (minus the rule column) is used.
                	if (_lldsSql.length() == 0) {
                		// _qtyAcb is also set here so that the WAREH-mode product query can filter
                		// on it.
                		_qtyAcb = "W.STK_ON_HAND - W.QTY_CMTD"
                				+ (rule == null ? "" : (" - W." + rule));
                		_lldsSql = "SELECT W.PROD_ID, W.STK_ON_HAND - W.QTY_CMTD"
                                + (rule == null ? "" : (" - W." + rule))
                                + " AS QTY_ACBL " + "FROM WAREH_STK W "
                                + "WHERE W.WAREH_ID = :WAREH_ID AND W.PROD_ID ";
                	}
                	// _lltQry reads one product's available amount in one warehouse, and the split
                	// walk uses it after locking.
                	_lltQry.prepare(_lldsSql + "= :PROD_ID");
                	
                	String _stkSql = ""; // 虚拟出货仓库ID列表
                	// _stkSql lists the forwarding shop and virtual warehouses as literals, such
                	// as "10, 12", so that they bypass the postcode step filter.
                	if (_fchShopId != null)
                		_stkSql = String.valueOf(_fchShopId);
                	if (_shopSvWarehId != null) {
                		if (_stkSql.length() > 0)
                			_stkSql += ", ";
                		_stkSql += String.valueOf(_shopSvWarehId);
                	}
                	if (_rccSvWarehId != null) {
                		if (_stkSql.length() > 0)
                			_stkSql += ", ";
                		_stkSql += String.valueOf(_rccSvWarehId);
                	}
                	
                	//逐轮、逐索引段尝试向各仓库分配
                	for (int _j = 0; _j < _passes && cuolns4p.recordCount() > 0; _j++) {
	                	for (int _k = 0; _k < _steps.length && cuolns4p.recordCount() > 0; _k++) {
	                		_sbf.setLength(0);
	                		int _qtyi = 0;
	                		// _qtyi is non-zero only in stock-first mode with exactly one product
	                		// left.
	                		if (fstFtr.equals("STK") && cuolns4p.recordCount() == 1)
	                			_qtyi = cuolns4p.getRecord(0).getField("TASK_QTY").getNumber().intValue();
	               			// In stock-first mode with a single product, {TOP=n} limits the rows
	               			// to the remaining task quantity. For example, a task of 5 returns at
	               			// most 5 candidate warehouses.
	               			_sbf.append((_qtyi > 0 ? "{TOP=" + _qtyi + "}" : "") + "SELECT A.WAREH_ID, A.WP_VAL, A.INTIMACY ");
	               			// In stock-first mode the outer select also returns each product's
	               			// available amount. The publication rate is applied outside the inner
	               			// select so that the override table joined later can supply it.
	               			if (fstFtr.equals("STK"))
	               				_sbf.append(", A.PROD_ID, " + (_pwsAcb.length() > 0 ? ("$FLOOR$(A.QTY_ACBL * " + _pwsAcb + ") AS QTY_ACBL") : "A.QTY_ACBL"));
	               			_sbf.append(" FROM (");
	               			if (fstFtr.equals("STK"))
	               				_sbf.append(_pwsJn1);
	               			_sbf.append("SELECT A.WAREH_ID, ");
	               			if (_pwsAcb.length() > 0)
	               				_sbf.append("A.STK_PUBL_RATE, ");
	               			
	               			// WP_VAL
	               			if (_vld2[_k] != null && _vld2[_k].length > 0
	               					&& _vldP2[_k] != null && _vldP2[_k].length > 0) {
	               				// Example: properties A, C, * with priorities 3, 1, 2 give
	               				// "$IIF$(C.WAREH_PROP = 'A', 3, $IIF$(C.WAREH_PROP = 'C', 1, 2))".
	               				// A list holding only "*" gives the constant 1.
	               				int _wsdVal = -1;
	               				int _wsdSlen = _vld2[_k].length;
	               				if (_vld2[_k][_vld2[_k].length - 1].equals("*")) {
	               					_wsdVal = _vldP2[_k][_vld2[_k].length - 1];
	               					_wsdSlen--;
	               				}
	               				if (_wsdSlen > 0) {
	               					for (int _wsdj = 0; _wsdj < _wsdSlen; _wsdj++) {
	               						// This builds nested IIFs that map WAREH_PROP to its
	               						// priority. A trailing "*" supplies the value for any
	               						// other property; otherwise that value is -1.
	               						_sbf.append("$IIF$(C.WAREH_PROP = '" + _vld2[_k][_wsdj] + "', "
	               								+ _vldP2[_k][_wsdj] + ", ");
	               					}
	               					_sbf.append(_wsdVal);
	               					for (int _wsdj = 0; _wsdj < _wsdSlen; _wsdj++)
	               						_sbf.append(')');
	               				} else
	               					_sbf.append(_wsdVal);
	               			} else
	               				_sbf.append("0");
	               			_sbf.append(" AS WP_VAL, ");

	               			// INTIMACY
	               			if (_fchShopId != null)
	               				_sbf.append("$IIF$(A.WAREH_ID = " + _fchShopId + ",10000002,");
	               			if (_shopSvWarehId != null)
	               				_sbf.append("$IIF$(A.WAREH_ID = " + _shopSvWarehId + ",10000001,");
	               			if (_rccSvWarehId != null)
	               				_sbf.append("$IIF$(A.WAREH_ID = " + _rccSvWarehId + ",10000000,");
	               			if (_itmLimit4i[_k] > 0 && _info[_k][1] > 0)
	               				_sbf.append("D.INTIMACY ");
	               			else
	               				_sbf.append("0");
	               			if (_rccSvWarehId != null)
	               				_sbf.append(')');
	               			if (_shopSvWarehId != null)
	               				_sbf.append(')');
	               			if (_fchShopId != null)
	               				_sbf.append(')');
	               			_sbf.append(" AS INTIMACY ");

	               			if (fstFtr.equals("STK"))
		               			_sbf.append(", W.PROD_ID, W.STK_ON_HAND - W.QTY_CMTD"
		               					+ (rule == null ? "" : (" - W." + rule))
		               					+ " AS QTY_ACBL " + _extraFd);
	               			_sbf.append("FROM " + (fstFtr.equals("STK") ? ("(" + _pwsJn3Open) : "")
	               					+ "((RCC_WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
	               					+ "INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) ");
	               			// The intimacy join pairs the customer's postcode prefix with the
	               			// warehouse's postcode prefix of the same length. For example, end 3
	               			// with customer postcode 518000 looks up AREA_CODE "518" against the
	               			// first three digits of each warehouse postcode.
	               			if (_itmLimit4i[_k] > 0 && _info[_k][1] > 0)
	               				_sbf.append("LEFT OUTER JOIN AREA_ITM D ON (D.AREA_TYPE = 'POSTCODE' AND D.AREA_CODE = :ITM_PSTD"
	               						+ " AND " + "D.SBL_AREA_CODE = $LEFT$(B.POSTCODE, " + _info[_k][1] + ")) ");
	               			if (fstFtr.equals("STK")) {
	               				_sbf.append("INNER JOIN WAREH_STK W ON (A.WAREH_ID = W.WAREH_ID)) ");
	               				_sbf.append(_pwsJn3);
	               			}
	               			// Only warehouses of this RCC whose unit status is "A" are candidates.
	               			_sbf.append("WHERE A.RCC_ID = '" + _rccId + "' AND B.UNIT_STATUS = '" + "A" + "'");
	               			// The step filter keeps warehouses whose postcode shares the first
	               			// "start" digits and differs in the first "step" digits. The virtual
	               			// and forwarding warehouses in _stkSql always pass this filter.
	               			if (_info[_k][0] > 0 || _info[_k][2] > 0) {	//分段索引
	               				if (_stkSql.length() > 0)
	               					_sbf.append(" AND (A.WAREH_ID IN (" + _stkSql + ") OR");
	               				else
	               					_sbf.append(" AND");
	               				// Example: start 2 and step 3 with postcode 518000 keep warehouses
	               				// whose postcode starts with "51" but not with "518".
	               				if (_info[_k][0] > 0)
	               					_sbf.append(" $LEFT$(B.POSTCODE, " + _info[_k][0] + ") = :START_PSTD");
	               				if (_info[_k][2] > 0) {
	               					if (_info[_k][0] > 0)
	               						_sbf.append(" AND");
	               					_sbf.append(" $LEFT$(B.POSTCODE, " + _info[_k][2] + ") <> :STEP_PSTD");
	               				}
	               				if (_stkSql.length() > 0)
	               					_sbf.append(")");
	               			}
	               			// An explicit candidate list takes priority. Without one, warehouses
	               			// that already hold a CDO for this order are excluded instead.
	               			if (whs4A != null) {
	               				_sbf.append(" AND ");
	               				if (whs4A.length != 0) {
	               					_sbf.append("A.WAREH_ID IN (");
	               					for (int _j2 = 0; _j2 < whs4A.length; _j2++) {
	               						if (_j2 > 0)
	               							_sbf.append(',');
	               						_sbf.append(whs4A[_j2]);
	               					}
	               					_sbf.append(")");
	               				} else
	               					_sbf.append("1 = 2");
	               			} else if (_excludedWarehs != null) {
	               				// Without a candidate list, warehouses that already hold a CDO of
	               				// this order are excluded, written as literals.
	               				_sbf.append(" AND A.WAREH_ID NOT IN (");
	               				for (int _j2 = 0; _j2 < _excludedWarehs.length; _j2++) {
	               					if (_j2 > 0)
	               						_sbf.append(',');
	               					_sbf.append(_excludedWarehs[_j2]);
	               				}
	               				_sbf.append(")");
	               			}
	               			// This filter tests D.INTIMACY, not INTIMACY, so it also applies to
	               			// the three fixed-value warehouses.
	               			if (_itmLimit4i[_k] > 0 && _info[_k][1] > 0)
	               				_sbf.append(" AND D.INTIMACY >= " + _itmLimit4i[_k]);
	               			// Without a "*" wildcard, only the listed warehouse properties
	               			// qualify. With "*", every property qualifies and is only ranked by
	               			// WP_VAL.
	               			if (_vld2[_k] != null && _vld2[_k].length > 0 && !_vld2[_k][_vld2[_k].length - 1].equals("*")) {
		               			_sbf.append(" AND C.WAREH_PROP IN (");
		               			for (int _j2 = 0; _j2 < _vld2[_k].length; _j2++) {
		               				if (_j2 > 0)
		               					_sbf.append(',');
		               				_sbf.append('\'');
		               				_sbf.append(_vld2[_k][_j2]);
		               				_sbf.append('\'');
		               			}
		               			_sbf.append(')');
	               			}
	               			// The stock rows are narrowed to the remaining products, listed as
	               			// literals or bound as :PROD_ID when one is left, and to rows with
	               			// positive raw available stock.
	               			if (fstFtr.equals("STK")) {
	               				_sbf.append(" AND W.PROD_ID ");
	               				if (cuolns4p.recordCount() != 1) {
	               					_sbf.append("IN (");
	               					for (int _j2 = 0; _j2 < cuolns4p.recordCount(); _j2++) {
	               						if (_j2 > 0)
	               							_sbf.append(",");
	               						_sbf.append(cuolns4p.getRecord(_j2).getField("PROD_ID").getNumber());
	               					}
	               					_sbf.append(')');
	               				} else
	               					_sbf.append("= :PROD_ID");
	               				_sbf.append(" AND W.STK_ON_HAND - W.QTY_CMTD"
        								+ (rule == null ? "" : (" - W." + rule)) + " > 0 ");
	               			}
	               			_sbf.append(") A");
        					if (fstFtr.equals("STK")) {
        						// _pwsJn1 opened a parenthesis before the subquery, and _pwsJn2
        						// closes it after joining the override table S. The WHERE below
        						// can then apply the rate per row and drop rows with no published
        						// stock.
        						_sbf.append(_pwsJn2);
        						if (_pwsAcb.length() > 0)
        							_sbf.append(" WHERE $FLOOR$(A.QTY_ACBL * " + _pwsAcb + ") > 0");
        					}
	               			// ORDER BY
	               			int _3rdf = 0;
	               			ArrayList<String> _aflist = null;
	               			if (fstFtr.equals("STK"))
	               				_aflist = new ArrayList<String>(); // 需进行的重排字段列表
	               			for (int _j2 = 0; _j2 < _ordSeq2[_k].length; _j2++) {
	               				String _oj = _ordSeq2[_k][_j2];
	               				String _oj2 = null;
	               				if (_oj.equals("ITM"))
		               				_oj2 = "INTIMACY";
	               				else if (_oj.equals("WP"))
	               					_oj2 = "WP_VAL";
	               				if (_oj2 != null) {
	               					if (_aflist != null)
	               						_aflist.add(_oj2);
	               					if (_3rdf != 0)
	               						_sbf.append(',');
	               					else {
	               						_sbf.append(" ORDER BY ");
	               						_3rdf = 1;
	               					}
	               					_sbf.append(_oj2 + " DESC");
	               				}
	               			}
	               			// With a single product, the largest published or raw availability is
	               			// the last sort key and breaks ties.
	               			if (fstFtr.equals("STK") && cuolns4p.recordCount() == 1) {	//单商品时按可用库存倒序排列
	               				_aflist.add("QTY_ACBL");
	               				if (_3rdf != 0)
	               					_sbf.append(',');
	               				else {
	               					_sbf.append(" ORDER BY ");
	               					_3rdf = 1;
	               				}
	               				_sbf.append((_pwsAcb.length() > 0 ? ("$FLOOR$(A.QTY_ACBL * " + _pwsAcb + ")") : "A.QTY_ACBL") + " DESC");
	               			}
	             			_s.prepare(_sbf.toString());
	             			// The postcode prefixes are bound only when the SQL built for this
	             			// step contains them.
	             			if (_itmLimit4i[_k] > 0 && _info[_k][1] > 0)
	             				_s.setString("ITM_PSTD", postcodePrefix(_postcode, _info[_k][1]));
	             			if (_info[_k][0] > 0)
	             				_s.setString("START_PSTD", postcodePrefix(_postcode, _info[_k][0]));
	             			if (_info[_k][2] > 0)
	             				_s.setString("STEP_PSTD", postcodePrefix(_postcode, _info[_k][2]));
	             			
	             			rccstk.clear();
	             			Record[] recordsInRccAry = null;
	             			int k1MAX;
	             			if (fstFtr.equals("STK")) {
		             			tmpstk.clear();
		             			if (cuolns4p.recordCount() == 1)
		             				_s.setBigDecimal("PROD_ID", cuolns4p.getRecord(0).getField("PROD_ID").getNumber());
	             				RecordSetHelper.loadFromResultSet(_s.executeQuery(), tmpstk);
	             				// A step without any stock row moves on to the next step.
	             				if (tmpstk.recordCount() == 0)
	             					continue;
	             				//根据cuolns4p合并或复制tmpstk到rccstk
	             				if (cuolns4p.recordCount() > 1)
	             					RecordSetHelper.aggregateRecordSet(rccstk, tmpstk, new String[]{"WAREH_ID"},
	             							new String[0], new String[] {"WP_VAL", "INTIMACY"});
	             				else {
	             					// For a single product the query already returns one row per
	             					// warehouse. For several products the rows are summed per
	             					// warehouse first, while WP_VAL and INTIMACY are kept as
	             					// grouping values.
	             					rccstk.clear(tmpstk.getFormat());
	             					RecordSetHelper.loadFromRecordSet(rccstk, tmpstk);
	             				}
	             				if (_aflist != null && _aflist.size() > 0 && rccstk.recordCount() > 1) {
	             					boolean[] _asc = new boolean[_aflist.size()];
	             					for (int _j2 = 0; _j2 < _asc.length; _j2++)
	             						_asc[_j2] = false;
	             					// The rows are re-sorted by the same keys as the SQL ORDER BY,
	             					// all descending, because aggregating the rows loses the query
	             					// order.
	             					Index _asIndex = new Index(_aflist.toArray(new String[0]), _asc, false);
	             					_asIndex.build(rccstk);
	             					recordsInRccAry = _asIndex.list();
	             					if (recordsInRccAry == null || recordsInRccAry.length == 0)
	             						continue;
	             					k1MAX = recordsInRccAry.length;
	             				} else
	             					k1MAX = rccstk.recordCount();
	             			} else {
	             				// In warehouse-first mode the query returns warehouses only,
	             				// already ordered by the SQL.
	             				RecordSetHelper.loadFromResultSet(_s.executeQuery(), rccstk);
	             				k1MAX = rccstk.recordCount();
	             			}
	             			
	             			// Warehouses are tried in ranked order until demand runs out.
	             			for (int k1 = 0; k1 < k1MAX && cuolns4p.recordCount() > 0; k1++) {
    			            	Record _stkLine = recordsInRccAry != null ? recordsInRccAry[k1] : rccstk.getRecord(k1);
    			            	BigDecimal _whid = _stkLine.getField("WAREH_ID").getNumber();
	            				
	            				// 判断是否达到拆分点
	             				if (!meetBySglWareh && !_splitAlloc) {
	            					// The split check runs only in pass _splPass and from index
	            					// step _smnRow on. In any later pass splitting is always on,
	            					// so pass 2 of an "R" split point is a pure split pass.
	            					if (_j == _splPass && _k >= _smnRow) {
	        							for (int _j2 = 0; _j2 < _ordSeq2[_k].length; _j2++) {
	        								if (_ordSeq2[_k][_j2].equals("ITM")) {
	        									int _vtnm = _stkLine.getField("INTIMACY").getNumber().intValue();
	        									// The two tests reduce to a strict "less than"; the
	        									// split starts at the first warehouse whose intimacy
	        									// falls below the ITM threshold given after "M@n$".
	        									// With the default Integer.MAX_VALUE any real value
	        									// qualifies once this pass and step are reached.
	        									if (_vtnm <= _splRow && _vtnm < _splRow) {
	        										_splitAlloc = true;
	        										break;
	        									}
	        								} else if (_ordSeq2[_k][_j2].equals("WP")) {
	        									int _vtnm = _stkLine.getField("WP_VAL").getNumber().intValue();
	        									if (_vtnm <= _splWp && _vtnm < _splWp) {
	        										_splitAlloc = true;
	        										break;
	        									}
	        								}
	        							}
	        						} else if (_j > _splPass)
	        							_splitAlloc = true;
	            				}
	            				
	            				// aAllocLs is emptied for each warehouse. In warehouse-first mode
	            				// it then receives that warehouse's available stock for each
	            				// remaining product.
	            				aAllocLs.clear();
	            				Record[] _itsStk = null;
	            				int row_cuolsmax;
	            				if (fstFtr.equals("STK")) {
	            					// The index is rebuilt from tmpstk for each warehouse, since
	            					// it covers only the step's stock rows.
	            					_cdsStk.build(tmpstk);
	            					// The range from -1 to 999999999 over PROD_ID lists every
	            					// product row of this warehouse in the (WAREH_ID, PROD_ID)
	            					// index.
	            					_itsStk = _cdsStk.list(new Object[] {_whid, new BigDecimal(-1)},
	            							new Object[] {_whid, new BigDecimal(StringUtilities.stringOfChar('9', 9))});
	            					if (_itsStk == null || _itsStk.length == 0)
	            						continue;
			        				// In STK mode, products already fully allocated are filtered
			        				// out of this warehouse's stock rows before splitting or
			        				// matching. Each stock row is kept once unless its product is
			        				// in _doneProds.
			        				if (_doneProds.size() > 0 && (_splitAlloc || _itsStk.length >= cuolns4p.recordCount())) {
			        					aAllocLs = new RecordSet((RecordFormat)_itsStk[0].getFormat().clone());
			        					for (int _j3 = 0; _j3 < _itsStk.length; _j3++) {
			        						if (!_doneProds.contains(_itsStk[_j3].getField("PROD_ID").getNumber())) {
			        							aAllocLs.append((Record)_itsStk[_j3].clone());
			        							aAllocLs.post();
			        						}
			        					}
			        					row_cuolsmax = aAllocLs.recordCount();
			        					// Setting _itsStk to null makes the matching code below
			        					// read aAllocLs instead.
			        					_itsStk = null;
			        				} else
			        					row_cuolsmax = _itsStk.length;
	            				} else {
			        				// The per-warehouse product SQL is built once and reused for
			        				// each warehouse, with only :WAREH_ID rebound, until the set
			        				// of remaining products changes.
			        				if (!_pdtlSql) {
			        					_sbf.setLength(0);
		    							if (cuolns4p.recordCount() != 1) {
		    								_sbf.append("IN (");
		    								for (int _j2 = 0; _j2 < cuolns4p.recordCount(); _j2++) {
		    									if (_j2 > 0)
		    										_sbf.append(",");
		    									_sbf.append(cuolns4p.getRecord(_j2).getField("PROD_ID").getNumber());
    										}
		    								_sbf.append(')');
		    							} else {
			    		        			_sbf.append("= :PROD_ID");
		    							}
		    							// When no public-rate factor applies, rows are ordered by
		    							// product so the merge walk below works. In the
		    							// public-rate branch the ORDER BY is left out for a single
		    							// product, where order does not matter.
		    							if (_pwsAcb.length() == 0) {
		    								_sbf.append(" AND " + _qtyAcb + " > 0 ");
											_sbf.append("ORDER BY " + _pdOrdSql);
											_pdtls.prepare(_lldsSql + _sbf.toString());
		    							} else
		    								_pdtls.prepare(_lldsSql + _sbf.toString()
		    										+ " AND " + _qtyAcb + "> 0"
		    										+ (cuolns4p.recordCount() > 1 ? (" ORDER BY " + _pdOrdSql) : ""));
		    							_pdtlSql = true;
			        				}
					            	// Only WAREH_ID changes per warehouse. PROD_ID is rebound
					            	// because a single remaining product is bound rather than
					            	// listed.
					            	_pdtls.setBigDecimal("WAREH_ID", _whid);
		    						if (cuolns4p.recordCount() == 1)
				            			_pdtls.setBigDecimal("PROD_ID", cuolns4p.getRecord(0).getField("PROD_ID").getNumber());
									// The query returns one row per remaining product with
									// positive availability, and row_cuolsmax counts those rows.
									RecordSetHelper.loadFromResultSet(_pdtls.executeQuery(), aAllocLs);
									row_cuolsmax = aAllocLs.recordCount();
	            				}

	            				// If the warehouse does not cover every product, nothing is taken
	            				// from it and the next warehouse is tried.
	            				if (!_splitAlloc) {
	            					// 单一仓库匹配：全部明细均满足才分配
	            					boolean _allFit = row_cuolsmax == cuolns4p.recordCount();
	            					if (_allFit) {
	            						for (int _j2 = 0; _j2 < cuolns4p.recordCount(); _j2++) {
	            							Record _logi3 = _itsStk != null ? _itsStk[_j2] : aAllocLs.getRecord(_j2);
	            							// This index pairing needs row j2 of the stock list
	            							// and row j2 of cuolns4p to be the same product. That
	            							// holds only because the row counts are equal and both
	            							// lists are ordered by PROD_ID.
	            							if (_logi3.getField("QTY_ACBL").getNumber().compareTo(cuolns4p.getRecord(_j2).getField("TASK_QTY").getNumber()) < 0) {
	            								_allFit = false;
	            								break;
	            							}
	            						}
	            					}
	            					// 锁定库存并检查可用数量
	            					if (_allFit) {
	            						_lltCdt.setBigDecimal("WAREH_ID", _whid);
	            						for (int _j2 = 0; _j2 < cuolns4p.recordCount(); _j2++) {
	            							_lltCdt.setBigDecimal("PROD_ID", cuolns4p.getRecord(_j2).getField("PROD_ID").getNumber());
	            							_lltCdt.setBigDecimal("QTY", cuolns4p.getRecord(_j2).getField("TASK_QTY").getNumber());
	            							// Each update locks one stock row and succeeds only if
	            							// the available amount still covers TASK_QTY. If any
	            							// product fails, the whole warehouse is rejected for
	            							// single-warehouse matching, but rows already updated
	            							// stay locked until the transaction ends.
	            							if (_lltCdt.executeUpdate() != 1) {
	            								_allFit = false;
	            								break;
	            							}
	            						}
	            					}
	            					if (_allFit) {
	            						// The whole remaining demand goes to this warehouse, and
	            						// each line gets ALLOC_QTY equal to its TASK_QTY.
	            						warehListAll.add(_whid);
	    			        			for (int _j2 = 0; _j2 < cuolns4p.recordCount(); _j2 ++) {
	    			        				Record _logi3 = ordAlcd.append();
	    			        				_logi3.copyFrom(cuolns4p.getRecord(_j2), null);
	    			        				_logi3.getField("WAREH_ID").setNumber(_whid);
	    			        				_logi3.getField("ALLOC_QTY").setNumber(cuolns4p.getRecord(_j2).getField("TASK_QTY").getNumber());
	    			        				_logi3.post();
	    			        			}
	    			        			// Everything is now allocated to one warehouse. Clearing
	    			        			// the list stops the step and pass loops through their
	    			        			// recordCount() > 0 guards.
	    			        			cuolns4p.clear();
	    			        			// break leaves the warehouse loop, and the cleared demand
	    			        			// then ends the step and pass loops.
	    			        			break;
	            					}
	            				} else { // 可拆分，需逐条分解
	            					boolean _allocated = false;
	            					// Both statements are bound to this warehouse once, and only
	            					// PROD_ID changes inside the walk.
	            					_lltCdt.setBigDecimal("WAREH_ID", _whid);
	            					_lltQry.setBigDecimal("WAREH_ID", _whid);
	            					int _j2 = 0;
	            					int _j3 = 0;
	            	                // This is a merge walk over two lists ordered by PROD_ID: the
	            	                // stock rows (ORDER BY _pdOrdSql) and cuolns4p (ORDER BY
	            	                // B.PROD_ID). Both orders must hold, or matching products are
	            	                // skipped.
	            	                while (_j2 < row_cuolsmax && _j3 < cuolns4p.recordCount()) {
	            	        			Record _strictStk = _itsStk != null ? _itsStk[_j2] : aAllocLs.getRecord(_j2);
	            	        			Record _strictCuo = cuolns4p.getRecord(_j3);
		            					BigDecimal _index_prodid = _strictStk.getField("PROD_ID").getNumber();
		            					BigDecimal _index_prodid2 = _strictCuo.getField("PROD_ID").getNumber();
		            					// A stock product below the current order product has no
		            					// demand, so the stock side advances.
		            					if (_index_prodid.compareTo(_index_prodid2) < 0) {
		            						_j2++;
		            						continue;
		            					}
		            					if (_index_prodid.compareTo(_index_prodid2) == 0) {
		                					// 锁定库存记录
		            						_lltCdt.setBigDecimal("PROD_ID", _index_prodid);
		            						// With QTY 0 the update only locks the stock row and
		            						// checks that the available amount is not negative.
		            						// The real amount is read again under that lock so a
		            						// stale figure from the listing is never used.
		            						_lltCdt.setBigDecimal("QTY", BigDecimal.ZERO);
		            						// If the lock update fails, the product is skipped for
		            						// this warehouse and both sides advance.
		            						if (_lltCdt.executeUpdate() == 1) {
		            							_lltQry.setBigDecimal("PROD_ID", _index_prodid);
		            							ResultSet _lltRs = _lltQry.executeQuery();
		            							_lltRs.next();
		            							BigDecimal _astk = _lltRs.getBigDecimal("QTY_ACBL");
		            							_lltRs.close();
            									BigDecimal _k3 = _strictCuo.getField("TASK_QTY").getNumber();
		            	                		// The allocation is the smaller of demand and locked
		            	                		// stock. For example, a task of 5 against 3 in stock
		            	                		// allocates 3 here and leaves 2 for a later
		            	                		// warehouse.
		            	                		BigDecimal _v3 = _k3.min(_astk);
		            	                		if (_v3.compareTo(BigDecimal.ZERO) > 0) {
		            	                			//生成可分配记录
		            	                			Record _logi3 = ordAlcd.append();
		            	                			_logi3.copyFrom(_strictCuo, null);
		            	                			_logi3.getField("WAREH_ID").setNumber(_whid);
		            	                			_logi3.getField("ALLOC_QTY").setNumber(_v3);
		            	                			_logi3.post();
		            	                			// Deleting the line and then decrementing _j3 keeps
		            	                			// the walk on the next line after the shared
		            	                			// increment.
		            	                			if (_k3.compareTo(_v3) == 0) {
														// 如果全部分配掉，删除待分配数据
		            	                				cuolns4p.delete(_j3);
		            	                				_j3--;
		            	                				// In stock-first mode, the product is recorded in
		            	                				// _doneProds while other products remain. Otherwise
		            	                				// _pdtlSql is reset so that the next warehouse's
		            	                				// query lists only the remaining products.
		            	                				if (fstFtr.equals("STK") && cuolns4p.recordCount() > 0) {
		            	                					if (!_doneProds.contains(_index_prodid))
		            	                						_doneProds.add(_index_prodid);
		            	                				} else
		            	                					_pdtlSql = false;
					            	                } else {
						            	                //否则减去分配量
		            	                				_strictCuo.getField("TASK_QTY").setNumber(_k3.subtract(_v3));
		            	                				_strictCuo.post();
		            	                			}
		        			                		_allocated = true;
		        			                	}
		            		        		}
		            						_j2++;
		            						_j3++;
		            						continue;
		            					}
		            					// An order product below the current stock product has no
		            					// stock here, so the demand side advances.
		            					_j3++;
	            	                }
	            	                // A warehouse counts as used once any quantity has come from
	            	                // it.
	            	                if (_allocated && !warehListAll.contains(_whid))
	            	                	warehListAll.add(_whid);
	            				}
	            			}  //for each stock-line
	                	} // for steps
	            	} // for passes
	            	_pdtls.close();
	            	_lltCdt.close();
	            	_lltQry.close();
		        	// Matching results are turned into CDOs only if something was allocated, and,
		        	// when MEET_ALL is set, only if no demand is left. The call goes through the
		        	// waiter so it runs with the framework's handling.
		        	if (warehListAll.size() > 0 && ordAlcd.recordCount() > 0 && (!meetAll || cuolns4p.recordCount() == 0)) {
		        		// warehListAll becomes data and ordAlcd becomes extra, so admeasure groups
		        		// the rows by WAREH_ID and makes one CDO per warehouse. Its false result
		        		// becomes an exception and leads to the rollback below.
		        		if (!WaiterFactory.getWaiter(ScatteredOrderAdmeasureHome.class)
		        				.admeasure(docType, unitId, docNum, null, warehListAll.toArray(new BigDecimal[0]),
		        				ordAlcd, isAdmeasured, adjustedDocs, message))
		        			throw new Exception(message.value);
		        	} else
		        		_doAlloc = false;
	        	} else
	        		_doAlloc = false;
            }
            
            // When nothing was allocated, the output holders are cleared, so callers see
            // isAdmeasured false and no document list.
            if (!_doAlloc) {
            	if (isAdmeasured != null)
            		isAdmeasured.value = false;
            	if (adjustedDocs != null)
            		adjustedDocs.value = null;
            }
            
            // 记录自动分配次数和时间，并将AUTO_ADM置为F
            if (!_modified) {
            	SysInformationHome _infoHome = WaiterFactory.getWaiter(SysInformationHome.class);
                _s.prepare("UPDATE CUO SET AUTO_ADM = :AUTO_ADM, "
                		+ "ADM_TIMES = $IIF$(ADM_TIMES IS NULL, 0, ADM_TIMES) + 1, " 
                		+ "LAST_ADM_TIME = :LAST_ADM_TIME"
                		+ " WHERE CUO_NUM = :CUO_NUM");
                _s.setString("AUTO_ADM", "F");
                _s.setString("CUO_NUM", docNum);
                // The time comes from SysInformationHome rather than the local clock.
                _s.setTimestamp("LAST_ADM_TIME", new Timestamp(_infoHome.now().getTime()));
                _s.executeUpdate();
            }
            _s.close();
            // 返回成功:
            return true;
        } catch (Exception e) {
            // Any failure, including one thrown from admeasure, marks rollback, and the rollback
            // also releases the order and stock row locks taken above.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
	}
}
