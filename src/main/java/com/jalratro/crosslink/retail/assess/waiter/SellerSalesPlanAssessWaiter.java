/*
 * Fills a caller-supplied RecordSet with a seller sales plan assessment. The plan header is read
 * first for its progress and date range. Semicolon-separated SELLER_NUM and PROD_CAT_ID entries
 * from the data map become named IN-list placeholders. A plan in progress "AD" is reported from
 * the finished figures stored on its detail lines. Any other plan has those figures summed live
 * from RLB documents. Any failure goes into err, marks the transaction for rollback and returns
 * false.
 */
package com.jalratro.crosslink.retail.assess.waiter;

import com.jalratro.crosslink.retail.assess.homeintf.SellerSalesPlanAssessHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SellerSalesPlanAssessWaiter implements SellerSalesPlanAssessHome {
	@Override
	@SuppressWarnings("unchecked")
	public boolean report(BigDecimal unitId, String sspNum, Object data, VariantHolder<Object> extra,
			VariantHolder<String> err) throws RemoteException {
		try {
			// The caller must put a RecordSet in extra.value, because rows are loaded into that
			// object rather than returned. Any other type fails the cast and lands in the catch
			// block.
			RecordSet recordSet = (RecordSet) extra.value;
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			nstmt.prepare("SELECT PROGRESS, FROM_DATE, TO_DATE FROM SSP " + "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM");
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("SSP_NUM", sspNum);
			ResultSet rs = nstmt.executeQuery();
			// An unknown plan number raises an exception whose message is the MSG_UNKNOWN_OBJECT
			// sentence filled with the SSP caption and the number.
			if (!rs.next()) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] { DataModel.getDefault().getCaption("SSP"), sspNum }));
			}
			Date fromDate = rs.getDate("FROM_DATE");
			Date toDate = rs.getDate("TO_DATE");
			String progress = rs.getString("PROGRESS");
			rs.close();

			String whereSellerNum = "";
			List<String> sellerNums = new ArrayList<String>();
			String seller_Num = (String) ((HashMap<String, Object>) data).get("SELLER_NUM");
			// A null or blank SELLER_NUM adds no seller filter. For example, "S1; ;S2" splits into
			// three parts, and the blank part is skipped. That yields
			// ":SELLER_NUM_0,:SELLER_NUM_1" with the values S1 and S2.
			if ((seller_Num != null) && (seller_Num.trim().length() > 0)) {
				String[] pucs = seller_Num.split(";");
				for (int i = 0; i < pucs.length; i++) {
					String s = pucs[i].trim();
					if (s.length() == 0) {
						continue;
					}
					if (whereSellerNum.length() > 0) {
						whereSellerNum = String.valueOf(whereSellerNum) + ",";
					}
					// Each value is bound as a separate parameter
					whereSellerNum = String.valueOf(whereSellerNum) + ":SELLER_NUM_" + sellerNums.size();
					// The value is added after its placeholder is built, so suffix i always pairs
					// with list element i, as the binding loops below expect.
					sellerNums.add(s);
				}
			}

			String whereProdCatId = "";
			List<String> prodCatIds = new ArrayList<String>();
			String prod_cat_id = (String) ((HashMap<String, Object>) data).get("PROD_CAT_ID");
			if ((prod_cat_id != null) && (prod_cat_id.trim().length() > 0)) {
				String[] pucs = prod_cat_id.split(";");
				for (int i = 0; i < pucs.length; i++) {
					String s = pucs[i].trim();
					if (s.length() == 0) {
						continue;
					}
					if (whereProdCatId.length() > 0) {
						whereProdCatId = String.valueOf(whereProdCatId) + ",";
					}
					whereProdCatId = String.valueOf(whereProdCatId) + ":PROD_CAT_ID_" + prodCatIds.size();
					prodCatIds.add(s);
				}
			}

			// A null progress fails here and ends in the catch block.
			if (progress.equals("AD")) {
				// When the planned figure is zero, the ratio falls back to the finished figure, so
				// QTY 200 with FIN_QTY 150 gives 150/200, while QTY 0 with FIN_QTY 40 gives 40.
				// Under a seller filter, sellers lacking an owner row have a null number and drop
				// out.
				nstmt.prepare(
						"SELECT A.UNIT_ID, C.PRSNL_NUM AS SELLER_NUM, B.FULL_NAME AS SELLER_NAME, A.SSP_NUM, A.SELLER_ID, A.QTY, A.VAL, A.FIN_QTY, A.FIN_VAL, "
								+ "$IIF$(A.QTY = 0, A.FIN_QTY, A.FIN_QTY/A.QTY) AS QTY_CPRT, $IIF$(A.VAL = 0, A.FIN_VAL, A.FIN_VAL/A.VAL) AS VAL_CPRT, A.REMARKS "
								+ "FROM ((SSP_DTL A INNER JOIN SYS_PRSNL B ON (A.SELLER_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.SELLER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID))"
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SSP_NUM = :SSP_NUM"
								+ (whereSellerNum.length() == 0 ? "" : (" AND C.PRSNL_NUM IN (" + whereSellerNum + ")")));
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("SSP_NUM", sspNum);
				for (int i = 0; i < sellerNums.size(); i++) {
					nstmt.setString("SELLER_NUM_" + i, sellerNums.get(i));
				}
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), recordSet);
			} else {
				// The totals subquery is left-joined, so a seller with no matching RLB rows keeps
				// the plan line with totals of 0. Product categories filter only this subquery.
				nstmt.prepare(
						"SELECT A.UNIT_ID, C.PRSNL_NUM AS SELLER_NUM, B.FULL_NAME AS SELLER_NAME, A.SSP_NUM, A.SELLER_ID, A.QTY, A.VAL, A.REMARKS, "
								+ "$IIF$(E.TTL_QTY IS NULL, 0, E.TTL_QTY) AS FIN_QTY, $IIF$(E.TTL_VAL IS NULL, 0, E.TTL_VAL) AS FIN_VAL, $IIF$(A.QTY = 0, ($IIF$(E.TTL_QTY IS NULL, 0, E.TTL_QTY)), ($IIF$(E.TTL_QTY IS NULL, 0, E.TTL_QTY))/A.QTY) AS QTY_CPRT, "
								+ "$IIF$(A.VAL = 0, ($IIF$(E.TTL_VAL IS NULL, 0, E.TTL_VAL)), ($IIF$(E.TTL_VAL IS NULL, 0, E.TTL_VAL))/A.VAL) AS VAL_CPRT "
								+ "FROM $@ACCESS@((($SSP_DTL A INNER JOIN SYS_PRSNL B ON (A.SELLER_ID = B.PRSNL_ID)$@ACCESS@)$ LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.SELLER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)$@ACCESS@)$"
								+ "LEFT OUTER JOIN (SELECT A.SELLER_ID, SUM(A.QTY) AS TTL_QTY, SUM(A.VAL) AS TTL_VAL "
								+ "FROM (((RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE B.EFFECTIVE = :EFFECTIVE AND B.FSCL_DATE >= :FROM_DATE AND B.FSCL_DATE <= :TO_DATE "
								+ (whereProdCatId.length() == 0 ? "" : (" AND D.PROD_CAT_ID IN (" + whereProdCatId + ")"))
								+ "GROUP BY SELLER_ID" + ")E ON (A.SELLER_ID = E.SELLER_ID)$@ACCESS@)$" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SSP_NUM = :SSP_NUM"
								+ (whereSellerNum.length() == 0 ? "" : (" AND C.PRSNL_NUM IN (" + whereSellerNum + ")")));
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("SSP_NUM", sspNum);
				// Only RLB headers whose EFFECTIVE equals BoolStr's true string count, with
				// FSCL_DATE inside the header dates, both ends included.
				nstmt.setString("EFFECTIVE", BoolStr.getString(true));
				nstmt.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
				nstmt.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
				for (int i = 0; i < sellerNums.size(); i++) {
					nstmt.setString("SELLER_NUM_" + i, sellerNums.get(i));
				}
				for (int i = 0; i < prodCatIds.size(); i++) {
					nstmt.setString("PROD_CAT_ID_" + i, prodCatIds.get(i));
				}
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), recordSet);
			}
			nstmt.close();
			return true;
		} catch (Exception ex) {
			// Callers get false plus a message in err instead of an exception.
			ExceptionFormat.format(ex, err);
			TxUnit.setRollback();
			return false;
		}
	}

}
