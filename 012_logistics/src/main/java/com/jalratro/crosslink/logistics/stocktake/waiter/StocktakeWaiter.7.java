package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class StocktakeWaiter implements StocktakeHome {
	static private final ResourceBundle messages = ResourceBundle.getBundle(
			StocktakeWaiter.class.getPackage().getName() + ".Res");

	// Posts a checked stocktake: builds delivery and picking notes for the differences,
	// registers demand and adjusts commissioned stock where required.
	public boolean post(Object key, VariantHolder<Object> holder,
			VariantHolder<String> errorReason) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object [])key)[0];
			String sttNum = (String) ((Object [])key)[1];
			Date    now   = ((SysInformationHome)WaiterFactory.getWaiter(
			                   SysInformationHome.class)).now();
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

			nstmt.prepare(
				"UPDATE STT "
      +	  "SET PROGRESS = :NEW_PROGRESS, ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME "
      + "WHERE UNIT_ID = :UNIT_ID "
			+   "AND STT_NUM = :STT_NUM "
			+   "AND PROGRESS = :PROGRESS "
			+   "AND SUSPENDED = :SUSPENDED "
			+   "AND CANCELLED = :CANCELLED"
			);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			nstmt.setString("PROGRESS", "CK");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");

			nstmt.setString("NEW_PROGRESS", "PS");
			nstmt.setBigDecimal("ACCK_ID", (BigDecimal)WaiterFactory.getSession().getContext().
			                    getTopic("USER_ID"));
			nstmt.setTimestamp("POST_TIME", new Timestamp(now.getTime()));

			// The update changes only a stocktake that is checked ("CK"), not suspended and not
			// cancelled, and moves it to posted ("PS"). Zero rows means another call already
			// posted it or it is in the wrong state, which makes the post one-shot.
			if (nstmt.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
				                      DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
				                      DataModel.getDefault().getCaption("STT"),
				                      sttNum
				                    ));

			// 1. Load document attributes
			nstmt.prepare(
			  "SELECT A.WAREH_ID, C.PHY_WAREH_ID, A.LOC_ADOPTED, A.AST_ADOPTED, "
			+ "       B.COST_GRP_ID, A.BST_ADOPTED, A.IS_FRML, A.FSCL_DATE, B.STK_ADOPTED,"
			+ "       B.FSCL_UNIT_ID, B.DELIV_LOC_ID, B.PROP_OWNER_ID "
			+ "FROM ((STT A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
            + "LEFT OUTER JOIN WAREH_CLU_DTL C ON (A.WAREH_ID = C.LGC_WAREH_ID)) "
			+ "WHERE UNIT_ID = :UNIT_ID "
			+   "AND STT_NUM = :STT_NUM"
			);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);

			ResultSet rs1 = nstmt.executeQuery();
			// Uses the first row only. If the warehouse belongs to several clusters the outer join
			// can return more than one row, and PHY_WAREH_ID comes from whichever row arrives
			// first.
			rs1.next();
			BigDecimal warehId = rs1.getBigDecimal("WAREH_ID");
			BigDecimal phyWarehId = rs1.getBigDecimal("PHY_WAREH_ID");
			BigDecimal costGrpId = rs1.getBigDecimal("COST_GRP_ID");
			BigDecimal delivLocId = rs1.getBigDecimal("DELIV_LOC_ID");
			java.sql.Date fsclDate = rs1.getDate("FSCL_DATE");
			BigDecimal fsclUnitId = rs1.getBigDecimal("FSCL_UNIT_ID");
			BigDecimal propOwnerId = rs1.getBigDecimal("PROP_OWNER_ID");
			boolean locAdopted = BoolStr.getBoolean(rs1.getString("LOC_ADOPTED"));
			boolean stkAdopted = BoolStr.getBoolean(rs1.getString("STK_ADOPTED"));
			boolean astAdopted = BoolStr.getBoolean(rs1.getString("AST_ADOPTED"));
			boolean bstAdopted = BoolStr.getBoolean(rs1.getString("BST_ADOPTED"));
			boolean isFrml = BoolStr.getBoolean(rs1.getString("IS_FRML"));
			rs1.close();

			// Only a formal stocktake on a warehouse that keeps stock can be posted; the progress
			// change above is undone by the rollback in the catch.
			if (! isFrml || ! stkAdopted)
				throw new Exception(
					MessageFormat.format(
						messages.getString("MSG_STT_CAN_NOT_BE_POSTED"),
						sttNum
					)
				);


			// 2. Verify warehouse authority
			SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.
			                              getWaiter(SysUserPaHome.class);

			// Without the stocktake post right, the user may still post when no product class nets
			// a difference, or when they hold the class-adjust right instead.
			if (!sysUserPaHome.validate(null, "STOCKTAKE_POST", warehId,
			                            errorReason)) {
				VariantHolder<String> stkPrivHolder = new VariantHolder<String>();
				nstmt.prepare(
					"SELECT COUNT(*) AS CNT "
					+ "FROM (SELECT B.PROD_CLS_ID, SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - "
					+ "                                $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) AS QTY "
					+ "      FROM STT_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
					+ "      WHERE A.UNIT_ID = :UNIT_ID "
					+ "        AND A.STT_NUM = :STT_NUM "
					+ "      GROUP BY B.PROD_CLS_ID "
					+ "      HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - "
					+ "                 $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) <> 0) A"
					);
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("STT_NUM", sttNum);
				ResultSet stkCountRs = nstmt.executeQuery();

				// Any product class with a non-zero net difference needs the stocktake post right
				// itself, so the first refusal reason is raised rather than the class-adjust one.
				if (stkCountRs.next() && stkCountRs.getInt("CNT") > 0)
					throw new Exception(errorReason.value);

				if (!sysUserPaHome.validate(null, "STOCK_IN_PRODUCT_CLASS_ADJUST",
				                            warehId, stkPrivHolder))
					throw new Exception(stkPrivHolder.value);

				stkCountRs.close();
			}


			// 3. Grant passkey for the duration of posting
			boolean containsPasskey = sysUserPaHome.hasPasskey();
			// Granted for the whole post so the notes created below pass their own authority
			// checks; the finally block revokes it.
			sysUserPaHome.grantPasskey();

			try {

				// 4. Initialize actual quantity, box and assorted-box
				nstmt.prepare(
					"UPDATE STT_STK SET ACT_QTY = 0 WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND ACT_QTY IS NULL"
				);
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("STT_NUM", sttNum);
				nstmt.executeUpdate();

				nstmt.prepare(
					"UPDATE STT_AST SET ACT_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND ACT_BOX IS NULL"
				);
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("STT_NUM", sttNum);
				nstmt.executeUpdate();

				nstmt.prepare(
					"UPDATE STT_BST SET ACT_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND ACT_BOX IS NULL"
				);
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("STT_NUM", sttNum);
				nstmt.executeUpdate();


				// 5. Collect stock differences
				// Split by STK_FORM
			String[] stkForms = new String[4];
			RecordSet[] prodSet = new RecordSet[4];
			RecordSet[] clsSet = new RecordSet[4];
			RecordSet[] boxSet = new RecordSet[4];

			for (int i = 0; i < prodSet.length; i++) {
				prodSet[i] = new RecordSet();
				clsSet[i] = new RecordSet();
				boxSet[i] = new RecordSet();
			}

			//   assorted-boxed boxes
			stkForms[0] = StockForm.ASSORTED_BOXED;

			// 		... box lines
			nstmt.prepare(
                  "SELECT A.LOC_ID, A.BOX_CODE, SUM(A.EXPD_BOX - A.ACT_BOX) AS QTY "
                + "FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
				+ "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
				+ "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                + "GROUP BY A.LOC_ID, A.BOX_CODE "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
			);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			nstmt.setString("BXI_ENABLED", "T");
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), boxSet[0]);

			// 		... product class lines
			nstmt.prepare(
                  "SELECT A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.TTL_QTY) AS UNIT_QTY, "
                + "       SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS QTY "
                + "FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
				+ "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
				+ "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                + "GROUP BY A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
			);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			nstmt.setString("BXI_ENABLED", "T");
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), clsSet[0]);

			// 	... product lines
			nstmt.prepare(
					"SELECT A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID, SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) AS QTY "
                +   "FROM (((STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                +   "INNER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) "
                +   "INNER JOIN PRODUCT P ON (C.PROD_ID = P.PROD_ID)) "
                +   "WHERE A.UNIT_ID = :UNIT_ID "
                +   "  AND A.STT_NUM = :STT_NUM "
				+   "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
				+   "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                +   "GROUP BY A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID "
                +   "HAVING SUM((A.EXPD_BOX - A.ACT_BOX) * C.QTY) <> 0"
				);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			nstmt.setString("BXI_ENABLED", "T");
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[0]);

			//   bulk boxes
			stkForms[1] = StockForm.BULK_BOXED;

			// 		... box lines
			nstmt.prepare(
                  "SELECT A.LOC_ID, A.BOX_CODE, SUM(A.EXPD_BOX - A.ACT_BOX) AS QTY "
                + "FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
				+ "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
				+ "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                + "GROUP BY A.LOC_ID, A.BOX_CODE "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
			);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			nstmt.setString("BXI_ENABLED", "F");
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), boxSet[1]);

			// 	... product lines
			nstmt.prepare(
					"SELECT A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID, SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) AS QTY "
                +   "FROM (((STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                +   "INNER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) "
                +   "INNER JOIN PRODUCT P ON (C.PROD_ID = P.PROD_ID)) "
                +   "WHERE A.UNIT_ID = :UNIT_ID "
                +   "  AND A.STT_NUM = :STT_NUM "
				+   "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
				+   "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                +   "GROUP BY A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID "
                +   "HAVING SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) <> 0"
				);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			nstmt.setString("BXI_ENABLED", "F");
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[1]);

			//   assorted loose
			stkForms[2] = StockForm.ASSORTED;

			// 		... product class lines, net of assorted boxes when boxes are adopted
			if (bstAdopted) {
				// Assorted-box differences already cover assorted boxes that hold assortment info;
				// they are subtracted here so the same goods are not delivered twice.
				nstmt.prepare(
					"SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
				+ "SUM(A.QTY) AS QTY "
                + "FROM (SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY,  "
                + "SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS QTY "
                + "FROM STT_AST A "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
                + "GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
                + "UNION ALL "
                + "SELECT A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY AS UNIT_QTY, "
                + "-SUM(A.EXPD_BOX - A.ACT_BOX) AS BOX "
                + "FROM STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
                + "WHERE A.UNIT_ID = :UNIT_ID1 "
                + "  AND A.STT_NUM = :STT_NUM1 "
                + "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "GROUP BY A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY) A "
                + "GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
                + "HAVING SUM(A.QTY) <> 0"
                );
				nstmt.setBigDecimal("UNIT_ID1", unitId);
				nstmt.setString("STT_NUM1", sttNum);
				nstmt.setString("BXI_ENABLED", "T");
			} else {
				nstmt.prepare(
					"SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
				+ "SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS QTY "
                + "FROM STT_AST A "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
				+ "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
                );
			}
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), clsSet[2]);

			// 	... product lines
			if (bstAdopted) {
				nstmt.prepare(
					  "SELECT A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID, SUM(A.BOX * B.QTY) AS QTY "
					+ "FROM (((SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
					+ "               SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS BOX "
	          + "        FROM STT_AST A "
	          + "        WHERE A.UNIT_ID = :UNIT_ID "
	          + "          AND A.STT_NUM = :STT_NUM "
	          + "          AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
	          + "        GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
	          + " "
	          + " UNION ALL SELECT A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
	          + "          -SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS BOX "
	          + "        FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
	          + "        WHERE A.UNIT_ID = :UNIT_ID1  "
	          + "          AND A.STT_NUM = :STT_NUM1  "
	          + "          AND B.BXI_ENABLED = :BXI_ENABLED "
	          + "          AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
	          + "        GROUP BY A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR)A "
	          + "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
	          + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
	      	  + "WHERE B.SPEC_ID = C.SPEC_ID "
	      	  + "GROUP BY A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID "
	      	  + "HAVING SUM(A.BOX * B.QTY) <> 0"
	      	  );
				nstmt.setBigDecimal("UNIT_ID1", unitId);
				nstmt.setString("STT_NUM1", sttNum);
				nstmt.setString("BXI_ENABLED", "T");
			} else {
				nstmt.prepare(
	      	    "SELECT A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID, SUM((A.EXPD_BOX - A.ACT_BOX) * B.QTY) AS QTY "
	      	  + "FROM ((STT_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
	          + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
	          + "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND B.SPEC_ID = C.SPEC_ID "
	          + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
	          + "GROUP BY A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID "
	          + "HAVING SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * B.QTY) <> 0"
	          );
			}
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[2]);

			//   bulk
			stkForms[3] = StockForm.BULK;

			// 		... product lines, net of boxed and assorted quantities when adopted
			if (!astAdopted && ! bstAdopted) {
				nstmt.prepare(
	                  "SELECT A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID, SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - "
	                + "$IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) AS QTY "
	                + "FROM (STT_STK A INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID)) "
	                + "WHERE A.UNIT_ID = :UNIT_ID "
	                + "AND A.STT_NUM = :STT_NUM "
	                + "AND $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) <> $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) "
	                + "GROUP BY A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID "
	                + "HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) <> 0"
				);
			} else {
				nstmt.prepare(
					  "SELECT A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID, SUM(A.QTY) AS QTY "
					+ "FROM ((SELECT LOC_ID, PROD_ID, SUM($IIF$(EXPD_QTY IS NULL, 0, EXPD_QTY)  - $IIF$(ACT_QTY IS NULL, 0, ACT_QTY)) AS QTY "
	          + "      FROM STT_STK "
	          + "      WHERE UNIT_ID = :UNIT_ID "
	          + "        AND STT_NUM = :STT_NUM "
	          + "        AND $IIF$(EXPD_QTY IS NULL, 0, EXPD_QTY) <> $IIF$(ACT_QTY IS NULL, 0, ACT_QTY) "
	          + "      GROUP BY LOC_ID, PROD_ID "
	          + ((bstAdopted) ? " UNION ALL "
	                         + "SELECT A.LOC_ID, C.PROD_ID, -SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) AS QTY "
	                         + "FROM ((STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                             + "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) "
                             + "WHERE A.UNIT_ID = :UNIT_ID1 "
                             + "AND A.STT_NUM = :STT_NUM1 "
                             + ((astAdopted) ? "AND B.BXI_ENABLED = 'F' " : "")
                             + "GROUP BY A.LOC_ID, C.PROD_ID "
					: "")
					+ ((astAdopted) ? " UNION ALL "
                         + "SELECT A.LOC_ID, C.PROD_ID, -SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * B.QTY) AS QTY "
                         + "FROM ((STT_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
                         + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
                         + "WHERE A.UNIT_ID = :UNIT_ID2 "
                         + "AND A.STT_NUM = :STT_NUM2 "
                         + "AND B.SPEC_ID = C.SPEC_ID "
                         + "GROUP BY A.LOC_ID, C.PROD_ID "
					: "")
					+ ") A "
					+ "INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID)) "
					+ "GROUP BY A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID "
					+ "HAVING SUM(A.QTY) <> 0"
				);
				if (bstAdopted) {
					nstmt.setBigDecimal("UNIT_ID1", unitId);
					nstmt.setString("STT_NUM1", sttNum);
				}
				if (astAdopted) {
					nstmt.setBigDecimal("UNIT_ID2", unitId);
					nstmt.setString("STT_NUM2", sttNum);
				}
			}
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[3]);


			// 6. Get stock price source and retrieve business object
			SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.
			                                    getWaiter(SysParameterHome.class);
			String priceSrc = sysParameterHome.getValue("STOCKTAKE_PRICE_SOURCE");
			// Prices are cached per product class; the difference queries group by class, so the
			// lookup runs once per class change and not once per line.
			BigDecimal lastProdClsId = Global.UNKNOWN_ID;
			PriceValue price = null;
			VariantHolder<Object> priceHolder = new VariantHolder<Object>();
			PurchasePriceHome purPriceHome = null;
			SalesPriceHome salPriceHome = null;
			StockCostHome stkCostHome = null;
			VariantHolder<Object> stkCostHolder = null;
			ProductClassHome prodClsHome = null;
			VariantHolder<Object> prodClsHolder = null;
			RetailPriceHome retPriceHome = null;

			// Any value other than "PP", "SP", "UC" or "TP" falls through to retail prices; a null
			// parameter would throw here.
			if (priceSrc.equals("PP")) {
				purPriceHome = (PurchasePriceHome)WaiterFactory.
				               getWaiter(PurchasePriceHome.class);
			} else if (priceSrc.equals("SP")) {
				salPriceHome = (SalesPriceHome)WaiterFactory.
				               getWaiter(SalesPriceHome.class);
			} else if (priceSrc.equals("UC")) {
				stkCostHome = (StockCostHome)WaiterFactory.
				              getWaiter(StockCostHome.class);
				stkCostHolder = new VariantHolder<Object>();
			} else if (priceSrc.equals("TP")) {
				prodClsHome = (ProductClassHome)WaiterFactory.
				              getWaiter(ProductClassHome.class);
				prodClsHolder = new VariantHolder<Object>();
				// The product class lookup fills the first set; the record's list price is read
				// from record 0.
				prodClsHolder.value = new RecordSet[] {
					new TransientRecordSet(), null};
			} else {
				retPriceHome = (RetailPriceHome)WaiterFactory.
				               getWaiter(RetailPriceHome.class);
			}


			// 7. Get delivery note structure
			VariantHolder<Object> dnHolder = new VariantHolder<Object>();

			dnHolder.value = new RecordSet[4];
			((RecordSet [])dnHolder.value)[0] = new RecordSet();
			((RecordSet [])dnHolder.value)[1] = new RecordSet();
			((RecordSet [])dnHolder.value)[2] = new RecordSet();
			((RecordSet [])dnHolder.value)[3] = new RecordSet();

			GoodsDeliveryNoteHome dnHome =
				(GoodsDeliveryNoteHome)WaiterFactory.getWaiter(
							GoodsDeliveryNoteHome.class);

			if (!dnHome.getStructure(dnHolder, errorReason))
				throw new Exception(errorReason.value);

			RecordSet dnHdrRcs = ((RecordSet [])dnHolder.value)[0],
			          dnProdRcs = ((RecordSet [])dnHolder.value)[1],
			          dnClsRcs = ((RecordSet [])dnHolder.value)[2],
			          dnBoxRcs = ((RecordSet [])dnHolder.value)[3];


			// 8. Initialize picking note when required
			PickingNoteHome pknHome = null;
			HashMap<String, Object> pknSttlPrams = null;
			RecordSet pknHdrRcs = null,
			          pknProdRcs = null,
			          pknClsRcs = null,
			          pknBoxRcs = null;

			// With locations adopted the delivery note is fetched through a picking note, so its
			// structure is loaded once here and the sets are cleared after each form.
			if (locAdopted) {
				pknSttlPrams = new HashMap<String, Object>();
				pknSttlPrams.put("GENERATE_BOX", "F");
				pknSttlPrams.put("GENERATE_PKN", "F");
				pknSttlPrams.put("GENERATE_CKR", "F");

				pknHome =
					(PickingNoteHome)WaiterFactory.getWaiter(PickingNoteHome.class);

				dnHolder.value = new RecordSet[] {
					new RecordSet(), new RecordSet(),
					new RecordSet(), new RecordSet()};

				if (!pknHome.getStructure(dnHolder, errorReason))
					throw new Exception(errorReason.value);

				pknHdrRcs = ((RecordSet [])dnHolder.value)[0];
				pknProdRcs = ((RecordSet [])dnHolder.value)[1];
				pknClsRcs = ((RecordSet [])dnHolder.value)[2];
				pknBoxRcs = ((RecordSet [])dnHolder.value)[3];
			}


			// 9. Generate delivery note and deliver
			VariantHolder<Object> outHolder = new VariantHolder<Object>();
			RecordSet tmpProdRcs = new RecordSet(),
			          tmpClsRcs = new RecordSet(),
			          tmpBoxRcs = new RecordSet();

			for (int i = 0; i < prodSet.length; i ++) {
				tmpProdRcs.clear();
				tmpClsRcs.clear();
				tmpBoxRcs.clear();

				// Location-level rows are merged across locations for the delivery note; the
				// picking note below goes back to the per-location rows.
				if (locAdopted) {
					if (prodSet[i].recordCount() > 0)
						RecordSetHelper.aggregateRecordSet(
							tmpProdRcs,
							prodSet[i],	new String [] {"PROD_ID", "PROD_CLS_ID"},
							new String [] {"QTY"},	null
						);

					if (clsSet[i].recordCount() > 0)
						RecordSetHelper.aggregateRecordSet(
							tmpClsRcs,
							clsSet[i],	new String [] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "SAT_ID", "UNIT_QTY"},
							new String [] {"QTY"},	null
						);

					if (boxSet[i].recordCount() > 0)
						RecordSetHelper.aggregateRecordSet(
							tmpBoxRcs,
							boxSet[i],	new String [] {"BOX_CODE"},
							new String [] {"QTY"},	null
						);
				} else {
					// Without locations the temporaries point straight at the difference sets; the
					// next pass's clear() then empties those, which is harmless because each form
					// is read only once.
					tmpProdRcs = prodSet[i];
					tmpClsRcs = clsSet[i];
					tmpBoxRcs = boxSet[i];
				}

				if (tmpProdRcs.recordCount() != 0 || tmpClsRcs.recordCount() != 0 ||
				    tmpBoxRcs.recordCount() != 0) {
				    Record dnHdr = dnHdrRcs.append();

				    dnHdr.getField("UNIT_ID").setNumber(unitId);
				    dnHdr.getField("FSCL_UNIT_ID").setNumber(fsclUnitId);

				    if (phyWarehId != null) {
				    	dnHdr.getField("WAREH_ID").setNumber(phyWarehId);
				    	dnHdr.getField("LGC_WAREH_ID").setNumber(warehId);
				    } else
				    	dnHdr.getField("WAREH_ID").setNumber(warehId);

					dnHdr.getField("LOC_ADOPTED").setString(BoolStr.getString(locAdopted));
				    dnHdr.getField("LOC_ID").setNumber(delivLocId);
				    dnHdr.getField("FSCL_DATE").setDate(fsclDate);
				    dnHdr.getField("SRC_DOC_TYPE").setString("STT");
				    dnHdr.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
				    dnHdr.getField("SRC_DOC_NUM").setString(sttNum);
					dnHdr.getField("DELIV_MODE").setString("ADJS");
					dnHdr.getField("FSCL_DELIV_MODE").setString("ADJS");
				    dnHdr.getField("PICK_REQD").setString(BoolStr.getString(locAdopted));
				    dnHdr.getField("RCK_REQD").setString("F");
				    dnHdr.getField("VEH_REQD").setString("F");
				    dnHdr.getField("CNSN_REQD").setString("F");
			    	dnHdr.getField("BXI_ENABLED").setString(
						(stkForms[i].equals(StockForm.ASSORTED) || stkForms[i].equals(StockForm.ASSORTED_BOXED)) ?
			    		    "T" : "F");
			    	dnHdr.getField("BOX_REQD").setString(
						(stkForms[i].equals(StockForm.BULK_BOXED) || stkForms[i].equals(StockForm.ASSORTED_BOXED)) ?
			    		    "T" : "F");
			    	dnHdr.getField("BOX_SCHD").setString(
						(stkForms[i].equals(StockForm.BULK_BOXED) || stkForms[i].equals(StockForm.ASSORTED_BOXED)) ?
				            "T" : "F");
					dnHdr.getField("FSCL_DATE_APTD").setString("T");
					dnHdr.getField("COST_CHG").setString("F");
					dnHdr.getField("POST_CTRL").setString("U");
					dnHdr.post();

					for (int j = 0; j < tmpProdRcs.recordCount(); j ++) {
						Record dnProd = dnProdRcs.append();
						BigDecimal prodClsId = tmpProdRcs.getRecord(j).getField("PROD_CLS_ID").getNumber();

						// Relies on lines of the same class being next to each other; the first
						// line always looks up because the cached id starts as UNKNOWN_ID.
						if (!lastProdClsId.equals(prodClsId)) {
							if (priceSrc.equals("PP")) {
								if (! purPriceHome.get(fsclUnitId, Global.GLOBAL_ID, "SP",
								                       null, prodClsId, priceHolder, errorReason))
									throw new IllogicException(errorReason.value);

								price = (PriceValue)priceHolder.value;
							} else if (priceSrc.equals("SP")) {
								if (! salPriceHome.get(fsclUnitId, Global.GLOBAL_ID, "SP",
								                       null, prodClsId, priceHolder, errorReason))
									throw new IllogicException(errorReason.value);

								price = (PriceValue)priceHolder.value;
							} else if (priceSrc.equals("UC")) {
								if (! stkCostHome.getByUnit(fsclUnitId, costGrpId,
								                            prodClsId, stkCostHolder,
								                            errorReason))
									throw new IllogicException(errorReason.value);

								// A unit cost has no discount, so the rate is one and the final
								// price equals the cost.
								price = new PriceValue();
								price.unitPrice = (BigDecimal)stkCostHolder.value;
								price.discountRate = BigDecimal.ONE;
								price.finalPrice = (BigDecimal)stkCostHolder.value;
							} else if (priceSrc.equals("TP")) {
								if (! prodClsHome.get(prodClsId, prodClsHolder, errorReason))
									throw new IllogicException(errorReason.value);

								price = new PriceValue();
								price.unitPrice = ((RecordSet [])prodClsHolder.value)[0].
								                  getRecord(0).getField("LST_PRICE").getNumber();
								price.discountRate = BigDecimal.ONE;
								price.finalPrice = price.unitPrice;
							} else {
				                if (! retPriceHome.get(fsclUnitId, warehId, "PB",
				                                       prodClsId,priceHolder, errorReason))
									throw new IllogicException(errorReason.value);

				                price = (PriceValue)priceHolder.value;
							}

							lastProdClsId = prodClsId;
						}

						dnProd.copyFrom(tmpProdRcs.getRecord(j), null);
						dnProd.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
						dnProd.getField("UNIT_PRICE").setNumber(price.unitPrice);
						dnProd.getField("DISC_RATE").setNumber(price.discountRate);
						dnProd.getField("FNL_PRICE").setNumber(price.finalPrice);
						// Value is price times quantity rounded half-up to two decimals. Example:
						// 12.345 times 2 gives 24.69. It is computed in double, so large values
						// can lose precision.
						dnProd.getField("VAL").setNumber(new BigDecimal(
							price.finalPrice.doubleValue() *
							dnProd.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
						dnProd.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
						dnProd.getField("TAX").setNumber(BigDecimal.ZERO);
						dnProd.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
						dnProd.getField("COST").setNumber(BigDecimal.ZERO);
						dnProd.getField("EXPD_QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
						dnProd.getField("QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
						dnProd.post();
					}
					for (int j = 0; j < tmpClsRcs.recordCount(); j ++) {
						Record dnCls = dnClsRcs.append();
						dnCls.copyFrom(tmpClsRcs.getRecord(j), null);
						dnCls.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
						dnCls.getField("EXPD_BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
						dnCls.getField("BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
						dnCls.post();
					}
					for (int j = 0; j < tmpBoxRcs.recordCount(); j ++) {
						Record dnBox = dnBoxRcs.append();
						dnBox.copyFrom(tmpBoxRcs.getRecord(j), null);
						dnBox.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
						dnBox.getField("EXPD_BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
						dnBox.getField("BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
						dnBox.post();
					}

					DeltaRecordSet [] dnSets = new DeltaRecordSet [] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet()};

					RecordSetHelper.saveToDeltaRecordSet(dnHdrRcs, dnSets[0]);
					RecordSetHelper.saveToDeltaRecordSet(dnProdRcs, dnSets[1]);
					RecordSetHelper.saveToDeltaRecordSet(dnClsRcs, dnSets[2]);
					RecordSetHelper.saveToDeltaRecordSet(dnBoxRcs, dnSets[3]);

					// Adds the note only when it has at least one product, class or box line; a
					// header with no lines is discarded at the clear below.
					if (dnSets[1].recordCount() > 0 || dnSets[2].recordCount() > 0 ||
					    dnSets[3].recordCount() > 0) {

						if (! dnHome.add(null, dnSets, outHolder, null, errorReason))
							throw new Exception(errorReason.value);

						Object dnKey = outHolder.value;
						String dnNum = (String)((Object [])dnKey)[1];

						if (! dnHome.confirm(dnKey, null, errorReason))
							throw new Exception(errorReason.value);

						// The picking note has to be confirmed between starting and finishing the
						// fetch; after that the note can be delivered.
						if (locAdopted) {
							if (! dnHome.startFetch(dnKey, pknSttlPrams, null, errorReason))
								throw new Exception(errorReason.value);

							// Picking lines keep LOC_ID, so they use the location-level
							// differences and not the merged rows on the delivery note.
							tmpProdRcs = prodSet[i];
							tmpClsRcs = clsSet[i];
							tmpBoxRcs = boxSet[i];

							Record pknHdr = pknHdrRcs.append();
							pknHdr.getField("UNIT_ID").setNumber(unitId);
							pknHdr.getField("WAREH_ID").setNumber(warehId);
							pknHdr.getField("GDN_NUM").setString(dnNum);
							pknHdr.getField("ALLOC_STK_FORM").setString(stkForms[i]);
							pknHdr.getField("ACT_STK_FORM").setString(stkForms[i]);
							pknHdr.post();

							for (int j = 0; j < tmpProdRcs.recordCount(); j ++) {
								Record pknProd = pknProdRcs.append();
								pknProd.copyFrom(tmpProdRcs.getRecord(j), null);
								pknProd.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
								pknProd.getField("ROW_NUM").setNumber(new BigDecimal(j + 1));
								pknProd.getField("ALLOC_QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
								pknProd.getField("ACT_QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
								pknProd.post();
							}

							for (int j = 0; j < tmpClsRcs.recordCount(); j ++) {
								Record pknCls = pknClsRcs.append();
								pknCls.copyFrom(tmpClsRcs.getRecord(j), null);
								pknCls.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
								pknCls.getField("ALLOC_BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
								pknCls.getField("ACT_BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
								pknCls.post();
							}

							for (int j = 0; j < tmpBoxRcs.recordCount(); j ++) {
								Record pknBox = pknBoxRcs.append();
								pknBox.copyFrom(tmpBoxRcs.getRecord(j), null);
								pknBox.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
								pknBox.getField("ALLOC_BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
								pknBox.getField("ACT_BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
								pknBox.post();
							}

							DeltaRecordSet [] pknSets = new DeltaRecordSet [] {
								new DeltaRecordSet(), new DeltaRecordSet(),
								new DeltaRecordSet(), new DeltaRecordSet()};

							RecordSetHelper.saveToDeltaRecordSet(pknHdrRcs, pknSets[0]);
							RecordSetHelper.saveToDeltaRecordSet(pknProdRcs, pknSets[1]);
							RecordSetHelper.saveToDeltaRecordSet(pknClsRcs, pknSets[2]);
							RecordSetHelper.saveToDeltaRecordSet(pknBoxRcs, pknSets[3]);

							if (! pknHome.add(null, pknSets, outHolder, null, errorReason))
								throw new Exception(errorReason.value);

							if (! pknHome.confirm(outHolder.value, null, errorReason))
								throw new Exception(errorReason.value);

							if (! dnHome.fetch(dnKey, null, errorReason))
								throw new Exception(errorReason.value);

							pknHdrRcs.clear();
							pknProdRcs.clear();
							pknClsRcs.clear();
							pknBoxRcs.clear();
						}

						if (! dnHome.deliver(dnKey, null, errorReason))
							throw new Exception(errorReason.value);
					}

					dnHdrRcs.clear();
					dnProdRcs.clear();
					dnClsRcs.clear();
					dnBoxRcs.clear();
					// Applying updates after clear() leaves the sets empty and unchanged, so the
					// next form's note does not resend this form's rows.
					dnHdrRcs.applyUpdates();
					dnProdRcs.applyUpdates();
					dnClsRcs.applyUpdates();
					dnBoxRcs.applyUpdates();
				}
			}


			// 10. Register differences to demand
			nstmt.prepare(
	              "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
	            + "SUM(A.EXPD_BOX - A.ACT_BOX) AS QTY "
	            + "FROM STT_AST A "
	            + "WHERE A.UNIT_ID = :UNIT_ID "
	            + "  AND A.STT_NUM = :STT_NUM "
	            + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
	            + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
	            + "HAVING SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) <> 0"
			);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			// Reusing the temporaries is safe now that the delivery loop is finished.
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), tmpClsRcs);

			if (! ((DemandBxiHome)WaiterFactory.getWaiter(DemandBxiHome.class)).
				   register(unitId, "STT",
				            sttNum, tmpClsRcs, errorReason))
				throw new Exception(errorReason.value);

			// Product demand leaves out quantity already registered as assorted demand, through
			// the spec table. Example: a shortage of 5 with 3 units in assorted boxes registers 2.
			nstmt.prepare(
	              "SELECT B.PROD_CLS_ID, A.PROD_ID, "
	            + "SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) AS QTY "
	            + "FROM ((STT_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
	            + "LEFT OUTER JOIN (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, SUM(($IIF$(A.EXPD_BOX IS NULL, 0,A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * B.QTY) AS QTY "
	            + "                 FROM (STT_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
	            + "                 WHERE A.UNIT_ID = :UNIT_ID1 "
	            + "                 AND A.STT_NUM = :STT_NUM1 "
	            + "                 GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID) C "
	            + "               ON (B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND "
	            + "                   B.EDITION = C.EDITION AND B.SPEC_ID = C.SPEC_ID)) "
	            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
	            + "GROUP BY B.PROD_CLS_ID, A.PROD_ID "
	            + "HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) <> 0"
			);
			nstmt.setBigDecimal("UNIT_ID1", unitId);
			nstmt.setString("STT_NUM1", sttNum);
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("STT_NUM", sttNum);
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), tmpProdRcs);

			if (! ((DemandHome)WaiterFactory.getWaiter(DemandHome.class)).
				   register(unitId, "STT",
				            sttNum, tmpProdRcs, errorReason))
				throw new Exception(errorReason.value);


			// 11. Adjust inventory of commissioned warehouse if required
			String commOption = sysParameterHome.getValue(
				"COMMISSIONED_STOCK_RESPONSIBLE_PARTY"
			);
			// Starts true so the commissioned adjustment runs only when the warehouse has a
			// property owner, the parameter is "O", and at least one product has a non-zero
			// difference.
			boolean commWarehIgnored = true;

			if (propOwnerId != null && commOption.equalsIgnoreCase("O")) {
				tmpProdRcs = new RecordSet();
				nstmt.prepare(
                      "SELECT A.PROD_ID, " + Global.GLOBAL_ID + " AS LOC_ID, SUM($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - "
                    + "$IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)) AS QTY "
                    + "FROM STT_STK A "
                    + "WHERE A.UNIT_ID = :UNIT_ID "
                    + "AND A.STT_NUM = :STT_NUM "
                    + "GROUP BY A.PROD_ID "
                    + "HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) <> 0"
				);
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("STT_NUM", sttNum);
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), tmpProdRcs);

				commWarehIgnored = (tmpProdRcs.recordCount() == 0);
			}

			if (! commWarehIgnored) {
				VariantHolder<Object> venderHolder = new VariantHolder<Object>();
				venderHolder.value = new RecordSet();

				VariantHolder<Object> vendeeHolder = new VariantHolder<Object>();
				vendeeHolder.value = new RecordSet();

				if (!((CommissionWarehouseHome)WaiterFactory.getWaiter(CommissionWarehouseHome.class)).
				       getByVendee(new Object[] {unitId, propOwnerId}, venderHolder, errorReason))
					throw new Exception(errorReason.value);

				if (!((CommissionedWarehouseHome)WaiterFactory.getWaiter(CommissionedWarehouseHome.class)).
				       getByVender(new Object[] {propOwnerId, unitId}, vendeeHolder, errorReason))
					throw new Exception(errorReason.value);

				// Takes the first warehouse each lookup returns; an empty result would fail here
				// and roll the post back.
				BigDecimal venderWarehId = ((RecordSet)venderHolder.value).getRecord(0).
				                           getField("WAREH_ID").getNumber();
				BigDecimal vendeeWarehId = ((RecordSet)vendeeHolder.value).getRecord(0).
				                           getField("WAREH_ID").getNumber();

				StockAdjustmentNoteHome adjNoteHome = (StockAdjustmentNoteHome)WaiterFactory.
				                                      getWaiter(StockAdjustmentNoteHome.class);
				VariantHolder<Object> adjNoteRcsHolder = new VariantHolder<Object>();
				adjNoteRcsHolder.value = new RecordSet [] {
						new RecordSet(), new RecordSet(),
						new RecordSet(), new RecordSet() };

				DeltaRecordSet [] adjNoteRcss = new DeltaRecordSet [] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };

				if (!adjNoteHome.getStructure(adjNoteRcsHolder, errorReason))
					throw new Exception(errorReason.value);

				RecordSet adjNoteHdrRcs = ((RecordSet [])adjNoteRcsHolder.value)[0],
						  adjNoteProdRcs = ((RecordSet [])adjNoteRcsHolder.value)[1];

				// Adjustment for the property owner
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", propOwnerId);

				Record adjNoteHdr = adjNoteHdrRcs.append();
				adjNoteHdr.getField("WAREH_ID").setNumber(venderWarehId);
				adjNoteHdr.getField("FSCL_DATE").setDate(fsclDate);
				adjNoteHdr.getField("FSCL_UNIT_ID").setNumber(propOwnerId);
				adjNoteHdr.getField("LOC_ADOPTED").setString("F");
				adjNoteHdr.getField("STK_FORM").setString(StockForm.BULK);
				adjNoteHdr.post();

				for (int i = 0; i < tmpProdRcs.recordCount(); i ++) {
					Record adjNoteProd = adjNoteProdRcs.append();
					adjNoteProd.copyFrom(tmpProdRcs.getRecord(i), null);
					adjNoteProd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
					adjNoteProd.getField("ROW_NUM").setNumber(new BigDecimal(i + 1));
					adjNoteProd.getField("QTY").setNumber(tmpProdRcs.getRecord(i).getField("QTY").getNumber());
					adjNoteProd.post();
				}

				RecordSetHelper.saveToDeltaRecordSet(adjNoteHdrRcs, adjNoteRcss[0]);
				RecordSetHelper.saveToDeltaRecordSet(adjNoteProdRcs, adjNoteRcss[1]);

				if (! adjNoteHome.add(null,	adjNoteRcss, outHolder, null,	errorReason) ||
				    ! adjNoteHome.confirm(outHolder.value, null, errorReason) ||
				    ! adjNoteHome.check(outHolder.value, null, errorReason) ||
				    ! adjNoteHome.post(outHolder.value, null, errorReason))
					throw new Exception(errorReason.value);

				// Switch the owner back to the current unit
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

				// Opposite adjustment for the current unit
				adjNoteHdrRcs.clear();
				adjNoteHdr = adjNoteHdrRcs.append();
				adjNoteHdr.getField("WAREH_ID").setNumber(vendeeWarehId);
				adjNoteHdr.getField("FSCL_DATE").setDate(fsclDate);
				adjNoteHdr.getField("FSCL_UNIT_ID").setNumber(unitId);
				adjNoteHdr.getField("LOC_ADOPTED").setString("F");
				adjNoteHdr.getField("STK_FORM").setString(StockForm.BULK);
				adjNoteHdr.post();

				// Reuses the product lines kept from the owner's note and flips each sign, so the
				// current unit's note mirrors it exactly. Example: -3 for the owner becomes 3
				// here.
				for (int i = 0; i < adjNoteProdRcs.recordCount(); i ++) {
					adjNoteProdRcs.getRecord(i).getField("QTY").setNumber(
						adjNoteProdRcs.getRecord(i).getField("QTY").getNumber().negate()
					);
					adjNoteProdRcs.post();
				}

				RecordSetHelper.saveToDeltaRecordSet(adjNoteHdrRcs, adjNoteRcss[0]);
				RecordSetHelper.saveToDeltaRecordSet(adjNoteProdRcs, adjNoteRcss[1]);

				if (! adjNoteHome.add(null,	adjNoteRcss, outHolder, null,	errorReason) ||
				    ! adjNoteHome.confirm(outHolder.value, null, errorReason) ||
				    ! adjNoteHome.check(outHolder.value, null, errorReason) ||
				    ! adjNoteHome.post(outHolder.value, null, errorReason))
					throw new Exception(errorReason.value);
			}


			// 12. Send message
			SysMessageHome sysMsgHome = (SysMessageHome)WaiterFactory.getWaiter(
					SysMessageHome.class);
			sysMsgHome.broadcast("STOCKTAKE_POSTED", unitId, warehId,
			                     new Object [] {sttNum},
			                     "UNIT_ID=" + unitId + ";STT_NUM=" + sttNum);

			} finally {

				// Restore user unit to OWNER_ID
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

				// Restore passkey
				if (! containsPasskey)
					sysUserPaHome.revokePasskey();
			}

			// 13. Write audit
			Object [] params = {WaiterFactory.getSession().getContext().
			                    getTopic("OWNER_CODE"), sttNum};
			((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).audit(
				unitId, "STOCKTAKE_POST", params);

			// Runs after the passkey is revoked and the owner restored, so wedges see the session
			// as the caller left it; a failure here still rolls the whole post back through the
			// catch below.
			WedgeManager.run(StocktakeWaiter.class.getName() + ".post", key);

			// A null holder means the caller does not want the posted document read back.
			return holder == null ? true :
			       ((StocktakeHome)WaiterFactory.getWaiter(StocktakeHome.class)).
			       get(key, holder, errorReason);
		} catch (Exception e) {
			// Any failure, including one from a called service, marks the transaction for rollback
			// and reports false with the reason instead of throwing.
			ExceptionFormat.format(e, errorReason);
			TxUnit.setRollback();
			return false;
		}
	}

}
