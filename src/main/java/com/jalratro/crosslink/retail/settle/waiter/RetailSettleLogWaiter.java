/*
 * Lists settlement log rows for one RCC and the owner unit stored in the session, but only when
 * the RETAIL.SETTLE feature is enabled and the user holds RETAIL_SETTLE_LOG_VIEW. It builds a
 * query that joins RSL with RCC and the settlement unit tables, applies the caller's conditions,
 * and loads the rows into the record set the caller supplies. On any failure it writes the
 * formatted error into error and returns false.
 */
package com.jalratro.crosslink.retail.settle.waiter;

import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class RetailSettleLogWaiter implements RetailSettleLogHome{
	@Override
	public boolean list(String rccId,Object cond,
			VariantHolder<Object> list,VariantHolder<String> error) {
		try{
			// Throws when the feature is disabled; the catch below turns that into a false result
			// with an error message.
			AttributeJudger.checkEnabled("RETAIL.SETTLE");
			
			// Bound to :UNIT_ID below, so only log rows whose UNIT_ID equals the session owner are
			// returned.
			BigDecimal ownerId =(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); 
			
			// validate writes its reason into error.value; rethrowing it sends that text through
			// the same catch path as other failures.
			if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "RETAIL_SETTLE_LOG_VIEW", Global.UNKNOWN_ID, error)) 
				throw new Exception(error.value);
			
			// The caller must put a RecordSet in list.value; this method fills that object and
			// does not replace it.
			RecordSet listRecordSet =(RecordSet)list.value;
			
			// Maps field names used in cond to aliased SQL expressions, so a condition on
			// STL_UNIT_NAME is applied to B.UNIT_NAME rather than to an unknown column.
			HashMap<String, String> columnExpressions =new HashMap<String, String>();
			
			columnExpressions.put("RCC_ID","A.RCC_ID");
			columnExpressions.put("RCC_NAME", "R.RCC_NAME");
			columnExpressions.put("UNIT_HIER_ID", "R.UNIT_HIER_ID");
			columnExpressions.put("UNIT_ID", "A.UNIT_ID");
			
			columnExpressions.put("TX_DATE", "A.TX_DATE");
			columnExpressions.put("STL_UNIT_ID", "A.STL_UNIT_ID");
			columnExpressions.put("RT_VAL", "A.RT_VAL");
			columnExpressions.put("RT_FEE", "A.RT_FEE");
			columnExpressions.put("TX_VAL", "A.TX_VAL");
			
			columnExpressions.put("TX_FEE", "A.TX_FEE");
			columnExpressions.put("PAY_VAL", "A.PAY_VAL");
			columnExpressions.put("RT_CMS", "A.RT_CMS");
			columnExpressions.put("SV_CMS", "A.SV_CMS");
			columnExpressions.put("RO_VAL", "A.RO_VAL");
			
			columnExpressions.put("RI_VAL", "A.RI_VAL");
			columnExpressions.put("POSTED", "A.POSTED");
			
			
			columnExpressions.put("STL_UNIT_NAME", "B.UNIT_NAME");
			columnExpressions.put("STL_UNIT_CODE", "B.UNIT_CODE");
			columnExpressions.put("STL_UNIT_NUM", "C.UNIT_NUM");
			
			NamedStatement sql =new NamedStatement(
					TxUnit.getConnection());
			
			// The LEFT OUTER JOINs keep a log row even when SYS_UNIT has no settlement unit or
			// SYS_UNIT_OWNER has no number for this owner; those name, code and number fields then
			// come back null. Rows are ordered by A.TX_DATE, then C.UNIT_NUM.
			ProvideHelper.composeSql(sql,
					"SELECT A.RCC_ID, R.RCC_NAME, A.UNIT_ID, R.UNIT_HIER_ID, A.TX_DATE, A.STL_UNIT_ID, B.UNIT_NAME AS STL_UNIT_NAME, B.UNIT_CODE AS STL_UNIT_CODE, C.UNIT_NUM AS STL_UNIT_NUM, A.RT_VAL, A.RT_FEE, A.TX_VAL, A.TX_FEE, A.PAY_VAL, A.RT_CMS, A.SV_CMS, A.RO_VAL, A.RI_VAL, A.GEN_DATE, A.POSTED FROM (((RSL A INNER JOIN RCC R ON (A.RCC_ID = R.RCC_ID)) LEFT OUTER JOIN SYS_UNIT B ON(B.UNIT_ID = A.STL_UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON(C.UNIT_ID = A.STL_UNIT_ID AND C.OWNER_ID = A.UNIT_ID))",
					"A.RCC_ID = :RCC_ID AND A.UNIT_ID = :UNIT_ID",
					"","",
					"A.TX_DATE, C.UNIT_NUM", 
					cond,columnExpressions);
			// The named parameters are bound only after composeSql has produced the statement text
			// that contains :RCC_ID and :UNIT_ID.
			sql.setString("RCC_ID", rccId);
			sql.setBigDecimal("UNIT_ID", ownerId);
		
			RecordSetHelper.loadFromResultSet(sql.executeQuery(), listRecordSet);
			
			sql.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, error);
		}
		return false;
	}
}
