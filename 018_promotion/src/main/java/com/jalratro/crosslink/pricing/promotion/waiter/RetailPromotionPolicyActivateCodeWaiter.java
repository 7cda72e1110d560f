/*
 * Reads and saves the activation-code rows of one promotion policy, chosen by a retailer unit id
 * and a policy number. list fills the caller's RecordSet from TPP_ACT_CODE joined to the unit's
 * code and name; flush passes a delta of changed rows to ResolveHelper with both key parts as
 * foreign-key values. Either method returns false on any Exception and formats it into
 * errorHolder.
 */
package com.jalratro.crosslink.pricing.promotion.waiter;

import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyActivateCodeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

public class RetailPromotionPolicyActivateCodeWaiter implements
		RetailPromotionPolicyActivateCodeHome {

	private static final String SELECT_SQL = "SELECT A.RETAILER_ID, A.TPP_NUM, A.ACT_CODE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM, A.CLOSED FROM ((TPP_ACT_CODE A LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN TPP C ON (A.RETAILER_ID = C.RETAILER_ID AND A.TPP_NUM = C.TPP_NUM)) ";

	public boolean list(Object key, Object arguments,
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
    boolean result;

    try {
      // key must be an Object[] holding a BigDecimal unit id then a String policy number; a wrong
      // shape throws inside the try and is reported as false.
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String tppNum = (String) ((Object[]) key)[1];
      // recordSetHolder must already hold a RecordSet, which receives the query rows.
      RecordSet resultSet = (RecordSet) recordSetHolder.value;
    	NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The condition names :UNIT_ID and :TPP_NUM, which the two setters below bind.
			ProvideHelper.composeSql(statement,
					SELECT_SQL,
					"A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM",
					"", "", "", arguments,
					null);
			statement.setBigDecimal("UNIT_ID",
					unitId);
			statement.setString("TPP_NUM", tppNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
    	statement.close();
      result = true;
    }
    catch (Exception e) {
      result = false;
      ExceptionFormat.format(e, errorHolder);
    }
    return result;

	}

	public boolean flush(Object key, Object deltaObject,
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		boolean result;

		try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String tppNum = (String) ((Object[]) key)[1];
      DeltaRecordSet resultDeltaSet = (DeltaRecordSet) deltaObject;
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "TPP_ACT_CODE";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("RETAILER_ID", unitId);
			foreignKeyValues.put("TPP_NUM", tppNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.save(resultDeltaSet);
			// A successful flush leaves recordSetHolder empty rather than returning rows.
			recordSetHolder.value = null;
			result = true;
		} catch (Exception e) {
			result = false;
			ExceptionFormat.format(e, errorHolder);
			// Unlike list, a failed flush also marks the transaction for rollback.
			TxUnit.setRollback();
		}
		return result;
	}

}
