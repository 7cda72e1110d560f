/*
 * Fills a caller-supplied RecordSet with a shop sales plan assessment. The HSP header supplies the
 * progress and date range. Semicolon-separated SHOP_NUM and PROD_CAT_ID entries from the data map
 * become bound IN-list placeholders. A plan in progress "AD" is reported from the finished figures
 * stored on HSP_DTL. Any other plan has them computed as net stock movement per shop from STB
 * documents in the date range. On any failure, the message goes into err, the transaction is
 * marked for rollback and false is returned.
 */
package com.jalratro.crosslink.retail.assess.waiter;

import com.jalratro.crosslink.retail.assess.homeintf.ShopSalesPlanAssessHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ShopSalesPlanAssessWaiter implements ShopSalesPlanAssessHome {

	@Override
	@SuppressWarnings("unchecked")
	public boolean report(BigDecimal unitId, String hspNum, Object data, VariantHolder<Object> extra,
			VariantHolder<String> err) throws RemoteException {
		try {
			// Rows are loaded into the RecordSet the caller placed in extra.value. A missing or
			// wrong object fails the cast and ends in the catch block.
			RecordSet recordSet = (RecordSet) extra.value;
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			nstmt.prepare("SELECT PROGRESS, FROM_DATE, TO_DATE FROM HSP " + "WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM");
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("HSP_NUM", hspNum);
			ResultSet rs = nstmt.executeQuery();
			// An unknown plan number raises an exception built from the MSG_UNKNOWN_OBJECT
			// sentence, the HSP caption and the number.
			if (!rs.next()) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] { DataModel.getDefault().getCaption("HSP"), hspNum }));
			}
			Date fromDate = rs.getDate("FROM_DATE");
			Date toDate = rs.getDate("TO_DATE");
			String progress = rs.getString("PROGRESS");
			rs.close();

			String whereShopNum = "";
			List<String> shopNums = new ArrayList<String>();
			String shop_Num = (String) ((HashMap<String, Object>) data).get("SHOP_NUM");
			// A null or blank SHOP_NUM adds no shop filter. For example, "A; B;" gives
			// ":SHOP_NUM_0,:SHOP_NUM_1" bound to A and B, and empty parts are skipped.
			if ((shop_Num != null) && (shop_Num.trim().length() > 0)) {
				String[] pucs = shop_Num.split(";");
				for (int i = 0; i < pucs.length; i++) {
					String s = pucs[i].trim();
					if (s.length() == 0) {
						continue;
					}
					if (whereShopNum.length() > 0) {
						whereShopNum = String.valueOf(whereShopNum) + ",";
					}
					// Each value is bound as a separate parameter
					whereShopNum = String.valueOf(whereShopNum) + ":SHOP_NUM_" + shopNums.size();
					// Adding after building the placeholder keeps suffix i matched to element i
					// for the binding loop.
					shopNums.add(s);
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

			// A null progress throws here and is reported through err.
			if (progress.equals("AD")) {
				// Left joins keep every detail line even without shop or owner rows, but a shop
				// filter on D.UNIT_NUM drops lines whose number is null. When QTY or VAL is zero,
				// the ratio equals the finished figure.
				nstmt.prepare(
						"SELECT A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.QTY, A.VAL, A.FIN_QTY, A.FIN_VAL, "
								+ "$IIF$(A.QTY = 0, A.FIN_QTY, A.FIN_QTY/A.QTY) AS QTY_CPRT, $IIF$(A.VAL = 0, A.FIN_VAL, A.FIN_VAL/A.VAL) AS VAL_CPRT, A.REMARKS "
								+ "FROM ((((HSP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E.OWNER_ID = D.OWNER_ID AND E.SHOP_ID = D.UNIT_ID)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.HSP_NUM = :HSP_NUM"
								+ (whereShopNum.length() == 0 ? "" : (" AND D.UNIT_NUM IN (" + whereShopNum + ")")));
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("HSP_NUM", hspNum);
				for (int i = 0; i < shopNums.size(); i++) {
					nstmt.setString("SHOP_NUM_" + i, shopNums.get(i));
				}
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), recordSet);
			} else {
				// Movements are credited to the parent shop when the shop has one, otherwise to
				// its own warehouse id. Type 'D' rows add and any other type subtracts, so 10
				// delivered and 3 returned net to 7. Shops with no movement get 0. The inner joins
				// to SHOP, SYS_UNIT and SYS_UNIT_OWNER drop plan lines missing those rows.
				nstmt.prepare(
						"SELECT A.SHOP_ID, G.UNIT_NUM AS SHOP_NUM, F.UNIT_NAME AS SHOP_NAME, A.QTY, A.VAL, $IIF$(B.QTY IS NULL, 0, B.QTY) AS FIN_QTY, $IIF$(B.VAL IS NULL, 0, B.VAL) AS FIN_VAL, "
								+ "$IIF$(A.QTY = 0, $IIF$(B.QTY IS NULL, 0, B.QTY), $IIF$(B.QTY IS NULL, 0, B.QTY) / A.QTY) AS QTY_CPRT, $IIF$(A.VAL = 0, $IIF$(B.VAL IS NULL, 0, B.VAL), $IIF$(B.VAL IS NULL, 0, B.VAL) / A.VAL) AS VAL_CPRT, A.REMARKS "
								+ "FROM $@ACCESS@((($HSP_DTL A LEFT OUTER JOIN (SELECT A.UNIT_ID, $IIF$(B.PARN_SHOP_ID IS NULL, A.WAREH_ID, B.PARN_SHOP_ID) AS WAREH_ID, SUM($IIF$(A.DR_TYPE = 'D', C.QTY, -C.QTY)) AS QTY, SUM($IIF$(A.DR_TYPE = 'D', C.VAL, -C.VAL)) AS VAL "
								+ "FROM ((((((STB A INNER JOIN SHOP B ON (A.WAREH_ID = B.SHOP_ID)) INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN GDN F ON (A.UNIT_ID = F.UNIT_ID AND A.STB_NUM = F.GDN_NUM)) LEFT OUTER JOIN GRN G ON (A.UNIT_ID = G.UNIT_ID AND A.STB_NUM = G.GRN_NUM)) "
								+ "WHERE ((A.DR_TYPE = :DR_TYPE_1 AND F.DELIV_MODE = :DELIV_MODE) OR (A.DR_TYPE = :DR_TYPE_2 AND G.RCV_MODE = :RCV_MODE)) AND A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
								+ (whereProdCatId.length() == 0 ? "" : (" AND E.PROD_CAT_ID IN (" + whereProdCatId + ")"))
								+ "GROUP BY A.UNIT_ID, $IIF$(B.PARN_SHOP_ID IS NULL, A.WAREH_ID, B.PARN_SHOP_ID) "
								+ ") B ON (A.UNIT_ID = B.UNIT_ID AND A.SHOP_ID = B.WAREH_ID)$@ACCESS@)$ "
								+ "INNER JOIN SHOP F1 ON (A.SHOP_ID = F1.SHOP_ID)$@ACCESS@)$ " + "INNER JOIN SYS_UNIT F ON (A.SHOP_ID = F.UNIT_ID)$@ACCESS@)$ "
								+ "INNER JOIN SYS_UNIT_OWNER G ON (F1.OWNER_ID = G.OWNER_ID AND F1.SHOP_ID = G.UNIT_ID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.HSP_NUM = :HSP_NUM"
								+ (whereShopNum.length() == 0 ? "" : (" AND G.UNIT_NUM IN (" + whereShopNum + ")")));
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("HSP_NUM", hspNum);
				// Only STB documents of type D whose GDN has the bound delivery mode, or of type R
				// whose GRN has the bound receive mode, are counted.
				nstmt.setString("DR_TYPE_1", "D");
				nstmt.setString("DELIV_MODE", "RETL");
				nstmt.setString("DR_TYPE_2", "R");
				nstmt.setString("RCV_MODE", "RTRT");
				// BETWEEN includes both header dates. A null date throws and ends in the catch
				// block.
				nstmt.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
				nstmt.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
				for (int i = 0; i < shopNums.size(); i++) {
					nstmt.setString("SHOP_NUM_" + i, shopNums.get(i));
				}
				for (int i = 0; i < prodCatIds.size(); i++) {
					nstmt.setString("PROD_CAT_ID_" + i, prodCatIds.get(i));
				}
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), recordSet);
			}
			nstmt.close();
			return true;
		} catch (Exception ex) {
			// Callers see false with the message in err, and the transaction is flagged for
			// rollback.
			ExceptionFormat.format(ex, err);
			TxUnit.setRollback();
			return false;
		}
	}

}
