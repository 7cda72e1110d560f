/*
 * Reads retail prices per product unit for a retailer from UTP, joined to PRODUCT and PROD_CLS for
 * the product code, class code and name. get fetches one row by retailer, price type and product
 * unit, and either loads it into a record set or only tests that it exists. list first checks the
 * feature switch and the view permission. It then returns every row for the session's OWNER_ID,
 * filtered by caller parameters through a field map and ordered by price type and unit. Both
 * methods share BASE_SELECT_SQL, so a column change affects both.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.UIDRetailPriceHome;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class UIDRetailPriceWaiter implements UIDRetailPriceHome {

	private static final String BASE_SELECT_SQL = "SELECT A.RETAILER_ID, A.TP_TYPE, A.PROD_UID, A.PROD_ID, C.PROD_CLS_CODE, B.PROD_CODE, C.PROD_NAME, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.SPEC_OFR, A.SYN_SN, A.EXPD_DATE FROM ((UTP A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

	@Override
	public boolean get(Object params, VariantHolder<Object> result,
			VariantHolder<String> errorMessage) throws RemoteException {
		// First, get values of the key fields
		try {
			BigDecimal retailerId = (BigDecimal) (((Object[]) params)[0]);
			String tpType = (String) (((Object[]) params)[1]);
			String prodUid = (String) (((Object[]) params)[2]);

			// A holder with no value gets a fresh TransientRecordSet so the row can be loaded into
			// it; a null holder means the caller only wants an existence check.
			if (null != result && null == result.value) {
				result.value = new TransientRecordSet();
			}

			RecordSet r = null == result ? null : (RecordSet) result.value;

			Connection cn = TxUnit.getConnection();
			NamedStatement nstmt;
			boolean sets;
			ResultSet resultSet;

			nstmt = new NamedStatement(cn);

			nstmt.prepare(BASE_SELECT_SQL
					+ " WHERE A.RETAILER_ID = :RETAILER_ID AND A.TP_TYPE = :TP_TYPE AND A.PROD_UID = :PROD_UID");

			nstmt.setBigDecimal("RETAILER_ID", retailerId);
			nstmt.setString("TP_TYPE", tpType);
			nstmt.setString("PROD_UID", prodUid);

			resultSet = nstmt.executeQuery();

			if (null != r) {
				RecordSetHelper.loadFromResultSet(resultSet, r);
				sets = r.recordCount() > 0;
			} else {
				// This is the existence check only: one next() tells whether a row matched, and
				// the result set is closed here because no loader consumes it.
				sets = resultSet.next();
				resultSet.close();
			}

			nstmt.close();

			// A missing row is reported by returning false with a message rather than by an
			// exception; only real failures become a RemoteException below.
			if (!sets) {
				errorMessage.value = MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("UTP"), tpType);
			}

			return sets;

		} catch (Exception ex) {
			throw new RemoteException(ExceptionFormat.format(ex));

		}
	}

	@Override
	public boolean list(Object params, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) {

		try {
			AttributeJudger.checkEnabled("PRICING.UID-RETAIL");
			// Mapping fields for search parameters
			HashMap fieldmap = null;
			// Maps search field names to the qualified columns of the three-table join, and is
			// passed to composeSql alongside the caller's params.
			fieldmap = new HashMap();
			fieldmap.put("RETAILER_ID", "A.RETAILER_ID");
			fieldmap.put("TP_TYPE", "A.TP_TYPE");
			fieldmap.put("PROD_UID", "A.PROD_UID");
			fieldmap.put("PROD_ID", "A.PROD_ID");
			fieldmap.put("PROD_CODE", "B.PROD_CODE");
			fieldmap.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			fieldmap.put("PROD_NAME", "C.PROD_NAME");
			fieldmap.put("UNIT_PRICE", "A.UNIT_PRICE");
			fieldmap.put("DISC_RATE", "A.DISC_RATE");
			fieldmap.put("FNL_PRICE", "A.FNL_PRICE");
			fieldmap.put("SPEC_OFR", "A.SPEC_OFR");
			fieldmap.put("SYN_SN", "A.SYN_SN");
			fieldmap.put("EXPD_DATE", "A.EXPD_DATE");

			RecordSet results;

			results = (RecordSet) records.value;

			// The retailer always comes from the session's OWNER_ID, not from params, so the base
			// condition restricts rows to that owner; the job waiter's execute swaps this topic
			// when it acts for a retailer.
			BigDecimal retailerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.examine(null,
							"UID_RETAIL_PRICE_VIEW",
							new VariantHolder(),
							new VariantHolder(), errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// Compose select sql
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(nstmt, BASE_SELECT_SQL,
					"A.RETAILER_ID = :RETAILER_ID", "", "", "",
					"A.TP_TYPE, A.PROD_UID", params, fieldmap);

			// Bound after composeSql because the :RETAILER_ID placeholder comes from the base
			// condition composed into the statement.
			nstmt.setBigDecimal("RETAILER_ID", retailerId);

			// Query
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), results);

			nstmt.close();

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}

	}

}
