/*
 * Serves PROD_ATTR_DEF rows through the ProductAttributeDefinitionHome operations, on the current
 * TxUnit connection. getStructure loads only the column layout, get loads the rows of one
 * ATTR_TYPE, and list loads every row. flush checks add, modify and delete rights before saving a
 * delta through ResolveHelper. Each method formats any error it catches into errorHolder and
 * returns false, and flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.ProductAttributeDefinitionHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;

public class ProductAttributeDefinitionWaiter implements
		ProductAttributeDefinitionHome {
	/**
	 * Shared column list; each method appends its own WHERE clause or leaves the building to
	 * composeSql.
	 */
	String attrDefSelectSql = "SELECT ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE, " +
 		"DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, " +
		"EDT_FML FROM PROD_ATTR_DEF ";

	public boolean getStructure(VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (recordSetHolder.value == null) {
				recordSetHolder.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) recordSetHolder.value;

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			// Matches no rows, so only the columns reach the record set.
			stat.prepare(this.attrDefSelectSql + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			stat.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The key must be an Object[] whose first element is the ATTR_TYPE string; any other
			// shape fails the cast and comes back as false with the message in errorHolder.
			String attrType = (String) ((Object[]) key)[0];

			// A null holder means only existence is tested, by probing the result set with next().
			if (recordSetHolder != null && recordSetHolder.value == null) {
				recordSetHolder.value = new TransientRecordSet();
			}
			RecordSet rs = (recordSetHolder != null ? (RecordSet) recordSetHolder.value
					: null);

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			// All rows with the type are loaded, so found is true for one or more matches.
			stat.prepare(this.attrDefSelectSql + " WHERE ATTR_TYPE = :ATTR_TYPE");
			stat.setString("ATTR_TYPE", attrType);
			ResultSet r = stat.executeQuery();
			boolean found;
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(r, rs);
				found = (rs.recordCount() > 0);
			} else {
				found = r.next();
				r.close();
			}
			stat.close();

			if (!found) {
				errorHolder.value = java.text.MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("PROD_ATTR_DEF.ATTR_TYPE"),
						attrType);
			}

			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean list(Object key, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) recordSetHolder.value;

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			// No filter and no key are passed, so every definition is listed.
			ProvideHelper.composeSql(stat, this.attrDefSelectSql,
					"", "", "",	"LINE_NUM, ATTR_TYPE", null, null);

			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			stat.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean flush(Object input, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		// The cast sits outside the try, so an input that is not a DeltaRecordSet throws
		// ClassCastException to the caller instead of reaching errorHolder.
		DeltaRecordSet drs = (DeltaRecordSet) input;
		try {
			/*
			 * 操作权限
			 */
			boolean isInsert = false;
			boolean isUpdateAndDelete = false;
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// State 1 needs PRODUCT_ATTR_DEF_ADD, 2 PRODUCT_ATTR_DEF_MODIFY and 3
			// PRODUCT_ATTR_DEF_DELETE; the check runs for every record in that state, and the
			// first refusal throws before anything is saved.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 1) {
					if (!isInsert) {
						if (!sysUserPa.validate(null, "PRODUCT_ATTR_DEF_ADD", Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					}
				} else if (drs.getState(i) == 2) {
					if (!isUpdateAndDelete) {
						if (!sysUserPa.validate(null, "PRODUCT_ATTR_DEF_MODIFY", Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					}
				} else if (drs.getState(i) == 3) {
					if (!isUpdateAndDelete) {
						if (!sysUserPa.validate(null, "PRODUCT_ATTR_DEF_DELETE", Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					}
				}
			}
			/*
			 * 保存
			 */
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "PROD_ATTR_DEF";
			rh.option = 1;
			// The delta is saved as sent: no keys are generated, no deletedMarks are set, and
			// nothing is placed in recordSetHolder.
			rh.save(drs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Any failure, a refused right included, marks the transaction for rollback.
			TxUnit.setRollback();
			return false;
		}
	}
}
