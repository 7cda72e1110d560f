package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.sales.config.homeintf.RgaTypeHome;
import com.jalratro.crosslink.sales.config.homeintf.RgoTypeHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtRateHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class RegulationApplicationWaiter implements RegulationApplicationHome {

	/**
	 * Turns the frozen allocations of a regulation application into allocated
	 * quantities and, when the auto-generate formula names "RGA", creates a
	 * regulation order from the application.
	 */
	private boolean releaseAllocationsAndAutoGenerateOrder(Object argGbaKey, VariantHolder<String> voSoftErrMsg) {
		try {
			String gbaNum = (String) argGbaKey;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare(
					"SELECT C.UNIT_ID, C.RGA_NUM, B.RIQ_BND, B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.BXI_ENABLED FROM GBA B INNER JOIN RGA C ON (B.GBA_NUM = C.GBA_NUM) WHERE B.GBA_NUM = :GBA_NUM");

			ns.setString("GBA_NUM", gbaNum);

			ResultSet rs = ns.executeQuery();

			// The result of next() is not checked. A GBA with no joined RGA row makes the reads
			// below throw, which ends in a rollback and a return of false.
			rs.next();

			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean destUnitInvd = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
			boolean srcUnitInvd = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			String rgaNum = rs.getString("RGA_NUM");

			rs.close();

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			// Option 1 is passed to ResolveHelper as it stands, for the aggregate calls below.
			helper.option = 1;

			HashMap hm = new HashMap();
			ResolveHelper.Aggregate[] aggregate = new ResolveHelper.Aggregate[2];

			if (destUnitInvd) {
				RecordSet rsRiqDtlAlloc = new RecordSet();

				ns.prepare(
						"SELECT RIQ_NUM, PROD_ID, FRZ_QTY FROM RIQ_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

				ns.setBigDecimal("UNIT_ID", destUnitId);
				ns.setBigDecimal("DOC_UNIT_ID", unitId);
				ns.setString("DOC_NUM", rgaNum);
				ns.setString("DOC_TYPE", "RGA");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRiqDtlAlloc);

				// The frozen rows are read before this update because it sets FRZ_QTY to 0. The
				// loop below needs the old values to move the quantity into RIQ_DTL.
				ns.prepare(
						"UPDATE RIQ_DTL_ALLOC SET ALLOC_QTY = FRZ_QTY, FRZ_QTY = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

				ns.setBigDecimal("UNIT_ID", destUnitId);
				ns.setBigDecimal("DOC_UNIT_ID", unitId);
				ns.setString("DOC_NUM", rgaNum);
				ns.setString("DOC_TYPE", "RGA");
				ns.executeUpdate();

				Record rcRiqDtlAlloc = null;

				for (int i = 0; i < rsRiqDtlAlloc.recordCount(); i++) {
					rcRiqDtlAlloc = rsRiqDtlAlloc.getRecord(i);

					BigDecimal frzQty = rcRiqDtlAlloc.getField("FRZ_QTY").getNumber();

					// The same frozen quantity is added to ALLOC_QTY and taken from FRZ_QTY, so
					// the total held per line does not change. A null column counts as 0.
					ns.prepare(
							"UPDATE RIQ_DTL SET ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) + :FRZ_QTY1, FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) - :FRZ_QTY2 WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");

					ns.setBigDecimal("UNIT_ID", destUnitId);
					ns.setString("RIQ_NUM", rcRiqDtlAlloc.getField("RIQ_NUM").getString());
					ns.setBigDecimal("PROD_ID", rcRiqDtlAlloc.getField("PROD_ID").getNumber());
					ns.setBigDecimal("FRZ_QTY1", frzQty);
					ns.setBigDecimal("FRZ_QTY2", frzQty);
					ns.executeUpdate();
				}

				// rcRiqDtlAlloc holds the last record read by the loop. The header totals are
				// therefore aggregated for the RIQ_NUM of that record only.
				if (rsRiqDtlAlloc.recordCount() > 0) {
					helper.table = "RIQ_DTL";

					hm.put("UNIT_ID", destUnitId);
					hm.put("RIQ_NUM", rcRiqDtlAlloc.getField("RIQ_NUM").getString());
					helper.foreignKeyValues = hm;

					aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_QTY", "TTL_FRZ_QTY");
					aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
					helper.aggregate(aggregate, "RIQ");
				}

				if (bxiEnabled) {
					RecordSet rsRiqBxiAlloc = new RecordSet();

					ns.prepare(
							"SELECT RIQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, FRZ_BOX FROM RIQ_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

					ns.setBigDecimal("UNIT_ID", destUnitId);
					ns.setBigDecimal("DOC_UNIT_ID", unitId);
					ns.setString("DOC_NUM", rgaNum);
					ns.setString("DOC_TYPE", "RGA");
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRiqBxiAlloc);

					ns.prepare(
							"UPDATE RIQ_BXI_ALLOC SET ALLOC_BOX = FRZ_BOX, FRZ_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

					ns.setBigDecimal("UNIT_ID", destUnitId);
					ns.setBigDecimal("DOC_UNIT_ID", unitId);
					ns.setString("DOC_NUM", rgaNum);
					ns.setString("DOC_TYPE", "RGA");
					ns.executeUpdate();

					for (int i = 0; i < rsRiqBxiAlloc.recordCount(); i++) {
						Record rcRiqBxiAlloc = rsRiqBxiAlloc.getRecord(i);

						BigDecimal frzBox = rcRiqBxiAlloc.getField("FRZ_BOX").getNumber();

						ns.prepare(
								"UPDATE RIQ_BXI SET ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) + :FRZ_BOX1, FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) - :FRZ_BOX2 WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

						ns.setBigDecimal("UNIT_ID", destUnitId);
						ns.setString("RIQ_NUM", rcRiqBxiAlloc.getField("RIQ_NUM").getString());
						ns.setBigDecimal("PROD_CLS_ID", rcRiqBxiAlloc.getField("PROD_CLS_ID").getNumber());
						ns.setBigDecimal("COLOR_ID", rcRiqBxiAlloc.getField("COLOR_ID").getNumber());
						ns.setString("EDITION", rcRiqBxiAlloc.getField("EDITION").getString());
						ns.setString("EGN_STR", rcRiqBxiAlloc.getField("EGN_STR").getString());
						ns.setBigDecimal("FRZ_BOX1", frzBox);
						ns.setBigDecimal("FRZ_BOX2", frzBox);
						ns.executeUpdate();
					}

					if (rsRiqBxiAlloc.recordCount() > 0) {
						// helper.foreignKeyValues still holds the RIQ keys set for RIQ_DTL above,
						// so the box totals go to the same RIQ header.
						helper.table = "RIQ_BXI";

						aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_BOX", "TTL_FRZ_BOX");
						aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
						helper.aggregate(aggregate, "RIQ");
					}
				}
			}

			if (srcUnitInvd) {
				RecordSet rsRoqDtlAlloc = new RecordSet();

				ns.prepare(
						"SELECT ROQ_NUM, PROD_ID, FRZ_QTY FROM ROQ_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

				ns.setBigDecimal("UNIT_ID", srcUnitId);
				ns.setBigDecimal("DOC_UNIT_ID", unitId);
				ns.setString("DOC_NUM", rgaNum);
				ns.setString("DOC_TYPE", "RGA");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRoqDtlAlloc);

				ns.prepare(
						"UPDATE ROQ_DTL_ALLOC SET ALLOC_QTY = FRZ_QTY, FRZ_QTY = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

				ns.setBigDecimal("UNIT_ID", srcUnitId);
				ns.setBigDecimal("DOC_UNIT_ID", unitId);
				ns.setString("DOC_NUM", rgaNum);
				ns.setString("DOC_TYPE", "RGA");
				ns.executeUpdate();

				Record rcRoqDtlAlloc = null;

				for (int i = 0; i < rsRoqDtlAlloc.recordCount(); i++) {
					rcRoqDtlAlloc = rsRoqDtlAlloc.getRecord(i);

					BigDecimal frzQty = rcRoqDtlAlloc.getField("FRZ_QTY").getNumber();

					ns.prepare(
							"UPDATE ROQ_DTL SET ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) + :FRZ_QTY1, FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) - :FRZ_QTY2 WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_ID = :PROD_ID");

					ns.setBigDecimal("UNIT_ID", srcUnitId);
					ns.setString("ROQ_NUM", rcRoqDtlAlloc.getField("ROQ_NUM").getString());
					ns.setBigDecimal("PROD_ID", rcRoqDtlAlloc.getField("PROD_ID").getNumber());
					ns.setBigDecimal("FRZ_QTY1", frzQty);
					ns.setBigDecimal("FRZ_QTY2", frzQty);
					ns.executeUpdate();
				}

				if (rsRoqDtlAlloc.recordCount() > 0) {
					// hm is shared with the destination block above, so it is cleared before the
					// source keys are set.
					hm.clear();

					helper.table = "ROQ_DTL";
					hm.put("UNIT_ID", srcUnitId);
					hm.put("ROQ_NUM", rcRoqDtlAlloc.getField("ROQ_NUM").getString());

					helper.foreignKeyValues = hm;

					aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_QTY", "TTL_FRZ_QTY");
					aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
					helper.aggregate(aggregate, "ROQ");
				}

				if (bxiEnabled) {
					RecordSet rsRoqBxiAlloc = new RecordSet();

					ns.prepare(
							"SELECT ROQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, FRZ_BOX FROM ROQ_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

					ns.setBigDecimal("UNIT_ID", srcUnitId);
					ns.setBigDecimal("DOC_UNIT_ID", unitId);
					ns.setString("DOC_NUM", rgaNum);
					ns.setString("DOC_TYPE", "RGA");
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRoqBxiAlloc);

					ns.prepare(
							"UPDATE ROQ_BXI_ALLOC SET ALLOC_BOX = FRZ_BOX, FRZ_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

					ns.setBigDecimal("UNIT_ID", srcUnitId);
					ns.setBigDecimal("DOC_UNIT_ID", unitId);
					ns.setString("DOC_NUM", rgaNum);
					ns.setString("DOC_TYPE", "RGA");
					ns.executeUpdate();

					for (int i = 0; i < rsRoqBxiAlloc.recordCount(); i++) {
						Record rcRoqBxiAlloc = rsRoqBxiAlloc.getRecord(i);

						BigDecimal frzBox = rcRoqBxiAlloc.getField("FRZ_BOX").getNumber();

						ns.prepare(
								"UPDATE ROQ_BXI SET ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) + :FRZ_BOX1, FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) - :FRZ_BOX2 WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

						ns.setBigDecimal("UNIT_ID", srcUnitId);
						ns.setString("ROQ_NUM", rcRoqBxiAlloc.getField("ROQ_NUM").getString());
						ns.setBigDecimal("PROD_CLS_ID", rcRoqBxiAlloc.getField("PROD_CLS_ID").getNumber());
						ns.setBigDecimal("COLOR_ID", rcRoqBxiAlloc.getField("COLOR_ID").getNumber());
						ns.setString("EDITION", rcRoqBxiAlloc.getField("EDITION").getString());
						ns.setString("EGN_STR", rcRoqBxiAlloc.getField("EGN_STR").getString());
						ns.setBigDecimal("FRZ_BOX1", frzBox);
						ns.setBigDecimal("FRZ_BOX2", frzBox);
						ns.executeUpdate();
					}

					if (rsRoqBxiAlloc.recordCount() > 0) {
						// foreignKeyValues is the map filled for ROQ_DTL, and it is set only when
						// that step had rows.
						helper.table = "ROQ_BXI";

						aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_BOX", "TTL_FRZ_BOX");
						aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
						helper.aggregate(aggregate, "ROQ");
					}
				}
			}

			String formula = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
					.getValue("REGULATION_ORDER_AUTO_GENERATE_FORMULA");

			// If no auto-generate formula is set, the allocations are released and no order is
			// created.
			if (formula == null || formula.length() <= 0) {
				return true;
			}

			// Only formulas that mention "RGA" go on to build an order; any other value leaves the
			// allocations released and returns true.
			if (formula.indexOf("RGA") >= 0) {
			} else {
				return true;
			}

			String progress = "PG";
			String rgoType = null;

			// Formula clauses look like "RGA=RGO_TYPE:x+PROGRESS:y;..."
			for (String clause : formula.split(";")) {
				String[] formulaParts = clause.split("=");

				if (formulaParts[0].equals("RGA")) {
				} else {
					continue;
				}

				if (formulaParts.length == 2) {
					for (String fp : formulaParts[1].split("\\+")) {
						// A part without ":" makes rhsParts[1] throw, and the exception is turned
						// into a soft error with a rollback. Unknown keys are ignored.
						String[] rhsParts = fp.split(":");

						if (rhsParts[0].equals("RGO_TYPE")) {
							rgoType = rhsParts[1];
						} else if (rhsParts[0].equals("PROGRESS")) {
							progress = rhsParts[1];
						}
					}
				}

				RegulationOrderHome regulationOrderHome = (RegulationOrderHome) WaiterFactory
						.getWaiter(RegulationOrderHome.class);
				VariantHolder voRegulationOrderKey = new VariantHolder();
				VariantHolder voDocumentInfo = new VariantHolder();
				VariantHolder voRegulationOrderStructure = new VariantHolder();

				voRegulationOrderStructure.value = new TransientRecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };

				// getStructure fills three record sets in order: header, detail and extra. The
				// indices below depend on that order.
				if (!regulationOrderHome.getStructure(voRegulationOrderStructure, voSoftErrMsg)) {
					throw new Exception((String) voSoftErrMsg.value);
				}

				RecordSet rsHeader = ((RecordSet[]) voRegulationOrderStructure.value)[0];
				RecordSet rsDetail = ((RecordSet[]) voRegulationOrderStructure.value)[1];
				RecordSet rsExtra = ((RecordSet[]) voRegulationOrderStructure.value)[2];

				RegulationApplicationHome regulationApplicationHome = (RegulationApplicationHome) WaiterFactory
						.getWaiter(RegulationApplicationHome.class);
				VariantHolder voRegulationApplicationInfo = new VariantHolder();

				if (!regulationApplicationHome.get(new Object[] { unitId, rgaNum }, voRegulationApplicationInfo,
						voSoftErrMsg)) {
					throw new Exception((String) voSoftErrMsg.value);
				}

				RecordSet rsRgaHeader = ((RecordSet[]) voRegulationApplicationInfo.value)[0];
				RecordSet rsRgaDetail = ((RecordSet[]) voRegulationApplicationInfo.value)[1];
				RecordSet rsRgaExtra = ((RecordSet[]) voRegulationApplicationInfo.value)[2];

				Record rcRgaHeader = rsRgaHeader.getRecord(0);

				// With no RGO_TYPE in the formula, the order type is taken from the RGO_TYPE of
				// the application's RGA_TYPE record.
				if (rgoType == null) {
					RgaTypeHome rgaTypeHome = (RgaTypeHome) WaiterFactory.getWaiter(RgaTypeHome.class);
					VariantHolder voRgaTypeInfo = new VariantHolder();

					voRgaTypeInfo.value = new TransientRecordSet();

					if (!rgaTypeHome.get(rcRgaHeader.getField("RGA_TYPE").getString(), voRgaTypeInfo, voSoftErrMsg)) {
						throw new Exception((String) voSoftErrMsg.value);
					}

					rgoType = ((RecordSet) voRgaTypeInfo.value).getRecord(0).getField("RGO_TYPE").getString();
				}

				RgoTypeHome rgoTypeHome = (RgoTypeHome) WaiterFactory.getWaiter(RgoTypeHome.class);
				VariantHolder voRgoTypeInfo = new VariantHolder();

				voRgoTypeInfo.value = new TransientRecordSet();

				if (!rgoTypeHome.get(rgoType, voRgoTypeInfo, voSoftErrMsg)) {
					throw new Exception((String) voSoftErrMsg.value);
				}

				Record rcRgoType = ((RecordSet) voRgoTypeInfo.value).getRecord(0);
				Record rcHeader = rsHeader.append();

				rcHeader.copyFrom(rcRgaHeader, null);

				rcHeader.getField("RGO_TYPE").setString(rgoType);
				rcHeader.getField("PRC_AUTO_GEN").setString(rcRgoType.getField("PRC_AUTO_GEN").getString());
				rcHeader.getField("PRC_AUTO_CHK").setString(rcRgoType.getField("PRC_AUTO_CHK").getString());
				rcHeader.getField("PUC_AUTO_GEN").setString(rcRgoType.getField("PUC_AUTO_GEN").getString());
				rcHeader.getField("PUC_AUTO_CHK").setString(rcRgoType.getField("PUC_AUTO_CHK").getString());
				rcHeader.getField("DR_DIFF_JGD").setString(rcRgoType.getField("DR_DIFF_JGD").getString());
				rcHeader.getField("SRC_DOC_TYPE").setString("RGA");
				rcHeader.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
				rcHeader.getField("SRC_DOC_NUM").setString(rgaNum);
				// DOC_DATE is cleared rather than copied from the application.
				rcHeader.getField("DOC_DATE").setDate(null);
				rcHeader.post();

				SalesPriceHome salesPriceHome = (SalesPriceHome) WaiterFactory.getWaiter(SalesPriceHome.class);
				SalesRtRateHome salesRtRateHome = (SalesRtRateHome) WaiterFactory.getWaiter(SalesRtRateHome.class);
				RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
				BigDecimal lastProdClsId = null;
				PriceValue srcSalesPriceValue = null;
				PriceValue destSalesPriceValue = null;
				BigDecimal sellRtnaRate = null;
				PriceValue srcRetailPriceValue = null;
				PriceValue destRetailPriceValue = null;
				Object price = null;
				String priceType = "SP";
				SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
				// hasPasskey and topic are captured before the try so the finally block can put
				// back the caller's passkey state and OWNER_ID exactly as they were, even when
				// order creation throws.
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				BigDecimal topic = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

				try {
					sysUserPaHome.grantPasskey();
					// OWNER_ID is switched to the application's unit while the order is built and
					// priced, so those calls run as that owner.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

					for (int i = 0; i < rsRgaDetail.recordCount(); i++) {
						Record rcRgaDetail = rsRgaDetail.getRecord(i);
						BigDecimal qty = rcRgaDetail.getField("QTY").getNumber();

						// Detail lines with zero quantity are left out of the generated order.
						if (qty.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}

						BigDecimal prodClsId = rcRgaDetail.getField("PROD_CLS_ID").getNumber();
						Record rcDetail = rsDetail.append();

						rcDetail.copyFrom(rcRgaDetail, null);

						// The prices are cached per product class and fetched again only when
						// PROD_CLS_ID changes, so details that are grouped by class need fewer
						// lookups. The null check forces the first fetch, since lastProdClsId
						// starts as null.
						if (!prodClsId.equals(lastProdClsId) || srcSalesPriceValue == null) {
							VariantHolder voSrcPriceInfo = new VariantHolder();

							if (!salesPriceHome.get(null, srcUnitId, priceType, null, prodClsId, voSrcPriceInfo,
									voSoftErrMsg)) {
								throw new Exception((String) voSoftErrMsg.value);
							}

							srcSalesPriceValue = (PriceValue) voSrcPriceInfo.value;
						}

						if (!prodClsId.equals(lastProdClsId) || destSalesPriceValue == null) {
							VariantHolder voDestPriceInfo = new VariantHolder();

							if (!salesPriceHome.get(null, destUnitId, priceType, null, prodClsId, voDestPriceInfo,
									voSoftErrMsg)) {
								throw new Exception((String) voSoftErrMsg.value);
							}

							destSalesPriceValue = (PriceValue) voDestPriceInfo.value;
						}

						if (!prodClsId.equals(lastProdClsId)) {
							VariantHolder voSellRtnaRateInfo = new VariantHolder();

							if (!salesRtRateHome.get(null, destUnitId, null, prodClsId, voSellRtnaRateInfo,
									voSoftErrMsg)) {
								throw new Exception((String) voSoftErrMsg.value);
							}

							sellRtnaRate = (BigDecimal) voSellRtnaRateInfo.value;
						}

						// A failed retail price lookup is not an error here: the value becomes
						// null and the matching mark-up unit price is left as copied from the
						// application detail.
						if (!prodClsId.equals(lastProdClsId) || srcRetailPriceValue == null) {
							VariantHolder voSrcRetailPriceInfo = new VariantHolder();

							if (retailPriceHome.get(srcUnitId, srcUnitId, "PB", prodClsId,
									voSrcRetailPriceInfo, voSoftErrMsg)) {
								srcRetailPriceValue = (PriceValue) voSrcRetailPriceInfo.value;
							} else {
								srcRetailPriceValue = null;
							}
						}

						if (!prodClsId.equals(lastProdClsId) || destRetailPriceValue == null) {
							VariantHolder voDestRetailPriceInfo = new VariantHolder();

							if (retailPriceHome.get(destUnitId, destUnitId, "PB", prodClsId,
									voDestRetailPriceInfo, voSoftErrMsg)) {
								destRetailPriceValue = (PriceValue) voDestRetailPriceInfo.value;
							} else {
								destRetailPriceValue = null;
							}
						}

						lastProdClsId = prodClsId;

						rcDetail.getField("PU_UNIT_PRICE").setNumber(srcSalesPriceValue.unitPrice);
						rcDetail.getField("PU_DISC_RATE").setNumber(srcSalesPriceValue.discountRate);
						rcDetail.getField("SL_UNIT_PRICE").setNumber(srcSalesPriceValue.unitPrice);
						rcDetail.getField("SL_DISC_RATE").setNumber(srcSalesPriceValue.discountRate);
						rcDetail.getField("SL_RTNA_RATE").setNumber(sellRtnaRate);
						rcDetail.getField("PU_TAX_RATE").setNumber(srcSalesPriceValue.taxRate);
						rcDetail.getField("SL_TAX_RATE").setNumber(srcSalesPriceValue.taxRate);

						// Both mark-up unit prices take the source sales finalPrice. The retail
						// lookups only decide whether each field is overwritten.
						if (destRetailPriceValue != null) {
							rcDetail.getField("SL_MK_UNIT_PRICE").setNumber(srcSalesPriceValue.finalPrice);
						}

						if (srcRetailPriceValue != null) {
							rcDetail.getField("PU_MK_UNIT_PRICE").setNumber(srcSalesPriceValue.finalPrice);
						}

						// For example, unitPrice 100 and discountRate 0.8 give fnlPrice 80. With
						// qty 5, PU_VAL and SL_VAL are 400.
						BigDecimal fnlPrice = srcSalesPriceValue.unitPrice.multiply(srcSalesPriceValue.discountRate);

						rcDetail.getField("PU_FNL_PRICE").setNumber(fnlPrice);
						rcDetail.getField("SL_FNL_PRICE").setNumber(fnlPrice);
						rcDetail.getField("PU_VAL").setNumber(fnlPrice.multiply(qty));

						// The tax is the tax-inclusive value times rate/(1+rate), with the
						// division rounded to 4 places. For example, 400 / 1.17 = 341.8803, times
						// 0.17 gives 58.119651. A rate of -1 gives a tax of 0 and so avoids
						// dividing by zero.
						BigDecimal tax = srcSalesPriceValue.taxRate.add(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0
								? BigDecimal.ZERO
								: fnlPrice.multiply(qty)
										.divide(srcSalesPriceValue.taxRate.add(BigDecimal.ONE), 4, BigDecimal.ROUND_HALF_UP)
										.multiply(srcSalesPriceValue.taxRate);

						rcDetail.getField("PU_TAX").setNumber(tax);
						rcDetail.getField("PU_MKV")
								.setNumber(rcDetail.getField("PU_MK_UNIT_PRICE").getNumber().multiply(qty));
						rcDetail.getField("SL_VAL").setNumber(fnlPrice.multiply(qty));
						rcDetail.getField("SL_TAX").setNumber(tax);
						rcDetail.getField("SL_MKV")
								.setNumber(rcDetail.getField("SL_MK_UNIT_PRICE").getNumber().multiply(qty));
						rcDetail.post();
					}

					for (int i = 0; i < rsRgaExtra.recordCount(); i++) {
						Record rcDetail = rsExtra.append();

						rcDetail.copyFrom(rsRgaExtra.getRecord(i), null);

						rcDetail.post();
					}

					DeltaRecordSet[] masterDetailDeltas = new DeltaRecordSet[] { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet() };

					RecordSetHelper.saveToDeltaRecordSet(rsHeader, masterDetailDeltas[0]);
					RecordSetHelper.saveToDeltaRecordSet(rsDetail, masterDetailDeltas[1]);
					RecordSetHelper.saveToDeltaRecordSet(rsExtra, masterDetailDeltas[2]);

					if (!regulationOrderHome.add(null, masterDetailDeltas, voRegulationOrderKey, voDocumentInfo,
							voSoftErrMsg)) {
						throw new Exception((String) voSoftErrMsg.value);
					}

					// Progress "CN" confirms the order and "CK" confirms and then checks it. Any
					// other value, including the default "PG", leaves the order only added.
					if (!progress.equals("CN") && !progress.equals("CK")) {
						return true;
					}

					if (!regulationOrderHome.confirm(voRegulationOrderKey.value, null, voSoftErrMsg)) {
						throw new Exception((String) voSoftErrMsg.value);
					}

					if (progress.equals("CK")) {
						if (!regulationOrderHome.check(voRegulationOrderKey.value, null, voSoftErrMsg)) {
							throw new Exception((String) voSoftErrMsg.value);
						}
					}

					return true;
				} finally {
					// The passkey is revoked only when this method granted it; a caller that
					// already held one keeps it.
					if (!hasPasskey) {
						sysUserPaHome.revokePasskey();
					}
					// This runs on every exit from the try, including the early return for
					// progress other than CN or CK, so OWNER_ID is always reset to the value read
					// before the loop.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", topic);
				}
			}
		} catch (Exception ex) {
			ExceptionFormat.format(ex, voSoftErrMsg);
			TxUnit.setRollback();

			return false;
		}

		return true;
	}
}
