package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Refuses a customer delivery order: it reverses undertaking and unchecks the order, records the
 * refusal fields, and stops admeasuring the parent customer order. For refusal kind "P" with a
 * frozen warehouse it also moves the goods there through a delivery note and a receipt note. Any
 * failure rolls back the transaction and returns false, with the reason in msg.
 */
public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
	/**
	 * Refuse CDO
	 * The relative field(s) include: RFS_KIND, RFS_RSN, RFS_DESC, FRZ_WAREH_ID
	 */
	public boolean refuse(Object cdoNum, Object rfs, VariantHolder<Object> result, VariantHolder<String> msg)
			throws RemoteException {
		try {
			String cdoNumS = (String) cdoNum;
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Retrieve info required
			HashMap rfsHM = (HashMap) rfs;
			String kind = (String) rfsHM.get("RFS_KIND"); // can be null
			String rsn = (String) rfsHM.get("RFS_RSN"); // can be null
			String desc = (String) rfsHM.get("RFS_DESC"); // can be null
			BigDecimal frehouseId = (BigDecimal) rfsHM.get("FRZ_WAREH_ID"); // can be null

			// Order validity check
			ns.prepare("UPDATE CDO "

					+ "SET PROGRESS = PROGRESS " + "WHERE CDO_NUM = :CDO_NUM "
					+ "AND PROGRESS IN (:PROG1, :PROG2) " + "AND EFFECTIVE = :EFFECTIVE " + "AND SUSPENDED = :SUSPENDED "
					+ "AND CANCELLED = :CANCELLED " + "AND RFS_KIND IS NULL");

			ns.setString("CDO_NUM", cdoNumS);
			ns.setString("PROG1", "CK");
			ns.setString("PROG2", "UT");
			ns.setString("EFFECTIVE", "T");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			// Zero rows means the order is missing or in the wrong state, and the caller gets the
			// "cannot be refused" message.
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REFUSED"), new Object[] { DataModel.getDefault().getCaption("CDO"),
						cdoNumS }));

			// Retrieve info required
			ns.prepare("SELECT DELIV_UNIT_ID, DELIV_WAREH_ID, CUO_NUM, PROGRESS "
					+ "FROM CDO WHERE CDO_NUM = :CDO_NUM");
			ns.setString("CDO_NUM", cdoNumS);
			ResultSet rs = ns.executeQuery();
			// The validity update already matched this CDO_NUM, so a row is expected here.
			rs.next();
			BigDecimal unitId = rs.getBigDecimal("DELIV_UNIT_ID");
			BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
			String cuoNum = rs.getString("CUO_NUM");
			// PROGRESS is read before unchecking, and this earlier value is written back after the
			// refusal fields are set.
			String progress = rs.getString("PROGRESS");
			rs.close();

			// Privilege check
			if (!sysUserPa.validate(null, "CUSTOMER_DELIVERY_ORDER_REFUSE", warehouseId, msg))
				throw new Exception((String) msg.value);

			CustomerDeliveryOrderHome cdo = (CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class);
			VariantHolder nativeRs = new VariantHolder();
			nativeRs.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet()};

			/*
			 * Reverse undertaking and uncheck the CDO under a granted passkey, revoking
			 * it afterwards only if it was not held before
			 */
			boolean passkey = sysUserPa.hasPasskey();
			// The passkey lets the reverse-undertake and uncheck calls run without separate rights
			// checks. It is revoked afterwards only if the caller did not already hold one, so an
			// outer grant stays in place.
			sysUserPa.grantPasskey();

			try {
				// Reverse undertake if undertaken
				if (progress.equals("UT"))
					if (!cdo.reverseUndertake(cdoNum, null, msg))
						throw new Exception((String) msg.value);

				// Uncheck CDO
				if (!cdo.uncheck(cdoNum, null, msg))
					throw new Exception((String) msg.value);
			} finally {
				if (!passkey)
					sysUserPa.revokePasskey();
			}

			// Update CDO
			ns.prepare("UPDATE CDO "
					+ "SET RFS_KIND = :RFS_KIND, RFS_RSN = :RFS_RSN, RFS_DESC = :RFS_DESC, "
					+ "FRZ_WAREH_ID = :FRZ_WAREH_ID, " + "PROGRESS = :PROGRESS " + "WHERE CDO_NUM = :CDO_NUM ");
			ns.setString("RFS_KIND", kind);
			ns.setString("RFS_RSN", rsn);
			ns.setString("RFS_DESC", desc);
			ns.setBigDecimal("FRZ_WAREH_ID", frehouseId);
			// This restores the pre-refusal PROGRESS that was captured earlier, even though
			// uncheck ran in between.
			ns.setString("PROGRESS", progress);
			ns.setString("CDO_NUM", cdoNumS);
			ns.executeUpdate();

			ns.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");
			ns.setString("CUO_NUM", cuoNum);
			rs = ns.executeQuery();
			// The empty default covers a missing customer order row, which then skips the
			// admeasure step.
			String cuoProgr = "";

			if (rs.next())
				cuoProgr = rs.getString("PROGRESS");

			rs.close();

			// If the customer order is being admeasured, stop admeasuring it
			if (cuoProgr.equals("AG")) {
				CustomerOrderHome cuo = (CustomerOrderHome) WaiterFactory.getWaiter(CustomerOrderHome.class);
				if (!cuo.stopAdmeasure(cuoNum, msg))
					throw new Exception((String) msg.value);
			}

			/*
			 * If the refusal kind is "P" and frehouseId is not null, a goods delivery note
			 * and a goods receipt note are generated with the same details as the CDO, to
			 * transfer the goods from the delivery warehouse to the frozen warehouse.
			 */
			if (kind != null && kind.equals("P") && frehouseId != null) {
				// detailset-original
				RecordSet dtl = new RecordSet();
				ns.prepare("SELECT C.PROD_CLS_ID, A.PROD_ID, A.QTY, C.STK_ADOPTED "
						+ "FROM (CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
						+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) " + "WHERE A.CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNumS);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), dtl);

				// get deliver warehouse information
				WarehouseHome warehouse = (WarehouseHome) WaiterFactory.getWaiter(WarehouseHome.class);
				// warehouse.get fills a single RecordSet, so the holder's earlier array value is
				// replaced.
				nativeRs.value = new RecordSet();
				if (!warehouse.get(warehouseId, nativeRs, msg))
					throw new Exception((String) msg.value);
				RecordSet whSet = (RecordSet) nativeRs.value;
				Record wh = whSet.getRecord(0);
				String locAdopted = wh.getField("LOC_ADOPTED").getString();
				BigDecimal loc_Id = wh.getField("DELIV_LOC_ID").getNumber();

				// generate goods delivery note
				GoodsDeliveryNoteHome gdn = (GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

				nativeRs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

				if (!gdn.getStructure(nativeRs, msg))
					throw new Exception((String) msg.value);

				RecordSet[] nativeRsets = (RecordSet[]) nativeRs.value;

				RecordSet gdnPaSet = nativeRsets[0];
				RecordSet gdnDtlSet = nativeRsets[1];
				RecordSet gdnAgeSet = nativeRsets[2];
				RecordSet gdnAgeXSet = nativeRsets[3];
				Record r = gdnPaSet.append();
				r.getField("UNIT_ID").setNumber(unitId);
				r.getField("WAREH_ID").setNumber(warehouseId);
				r.getField("RCV_UNIT_ID").setNumber(unitId);
				r.getField("RCV_WAREH_ID").setNumber(frehouseId);
				r.getField("LOC_ADOPTED").setString(locAdopted);
				// A location is set only when the delivery warehouse uses locations. Otherwise
				// LOC_ID stays unset.
				if (BoolStr.getBoolean(locAdopted))
					r.getField("LOC_ID").setNumber(loc_Id);
				r.getField("DELIV_MODE").setString("TRAN");
				r.getField("FSCL_DELIV_MODE").setString("TRAN");
				r.getField("SRC_DOC_TYPE").setString("*");
				r.getField("PICK_REQD").setString("F");
				r.getField("RCK_REQD").setString("F");
				r.getField("VEH_REQD").setString("F");
				r.getField("CNSN_REQD").setString("F");
				r.getField("BXI_ENABLED").setString("F");
				r.getField("BOX_REQD").setString("F");
				r.getField("BOX_SCHD").setString("F");
				r.getField("FSCL_DATE_APTD").setString("T");
				r.getField("COST_CHG").setString("F");
				r.getField("POST_CTRL").setString("F");
				r.post();

				SysParameterHome sys = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
				PurchasePriceHome purchase = (PurchasePriceHome) WaiterFactory.getWaiter(PurchasePriceHome.class);
				SalesPriceHome sales = (SalesPriceHome) WaiterFactory.getWaiter(SalesPriceHome.class);
				StockCostHome stockCost = (StockCostHome) WaiterFactory.getWaiter(StockCostHome.class);
				ProductClassHome prodCls = (ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class);
				RetailPriceHome rtlPce = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
				// UNKNOWN_ID makes the first detail line always look up a price. The price is then
				// reused while consecutive lines share a product class, so lookups are saved only
				// when lines are grouped by class. This query has no ORDER BY, so that grouping is
				// not guaranteed.
				BigDecimal prevPClsId = Global.UNKNOWN_ID;
				PriceValue price = null;
				VariantHolder priceVh = new VariantHolder();
				VariantHolder unitCostVh = new VariantHolder();
				VariantHolder prodClsVh = new VariantHolder();
				// The TRANSFER_PRICE_SOURCE parameter chooses the pricing: PP uses the purchase
				// price, SP the sales price, UC the unit stock cost, and TP the class list price.
				// Any other value falls back to the retail price of the delivering warehouse.
				String tfrPceSrc = sys.getValue("TRANSFER_PRICE_SOURCE");

				for (int i = 0; i < dtl.recordCount(); i++) {
					r = gdnDtlSet.append();
					BigDecimal pClsId = dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!prevPClsId.equals(pClsId)) {
						if (tfrPceSrc.equals("PP")) {
							if (!purchase.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException((String) msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("SP")) {
							if (!sales.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException((String) msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("UC")) {
							if (!stockCost.getByUnit(unitId, Global.GLOBAL_ID, pClsId, unitCostVh, msg))
								throw new IllogicException((String) msg.value);

							price = new PriceValue();
							price.unitPrice = (BigDecimal) unitCostVh.value;
							// A cost or list price has no discount, so the rate is 1 and the final
							// price equals the unit price.
							price.discountRate = BigDecimal.ONE;
							price.finalPrice = (BigDecimal) unitCostVh.value;

						}
						else if (tfrPceSrc.equals("TP")) {
							prodClsVh.value = new RecordSet[] {new TransientRecordSet(), null};
							if (!prodCls.get(pClsId, prodClsVh, msg))
								throw new IllogicException((String) msg.value);

							price = new PriceValue();
							price.unitPrice = ((RecordSet[]) prodClsVh.value)[0].getRecord(0).getField(
									"LST_PRICE").getNumber();
							price.discountRate = BigDecimal.ONE;
							price.finalPrice = price.unitPrice;
						}
						else {
							// retail price by default
							if (!rtlPce.get(unitId, warehouseId, "PB", pClsId, priceVh,
									msg))
								throw new IllogicException((String) msg.value);

							price = (PriceValue) priceVh.value;
						}
						prevPClsId = pClsId;
					}
					// copyFrom brings PROD_ID, QTY and the other query columns across. The line
					// number and price fields written after it override anything copied.
					r.copyFrom(dtl.getRecord(i), null);
					r.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
					r.getField("UNIT_PRICE").setNumber(price.unitPrice);
					r.getField("DISC_RATE").setNumber(price.discountRate);
					r.getField("FNL_PRICE").setNumber(price.finalPrice);
					r.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					r.getField("TAX").setNumber(BigDecimal.ZERO);
					r.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					r.getField("COST").setNumber(BigDecimal.ZERO);
					r.getField("EXPD_QTY").setNumber(
							dtl.getRecord(i).getField("QTY").getNumber());
					r.getField("QTY").setNumber(
							dtl.getRecord(i).getField("QTY").getNumber());
					// The value is computed in double and then rounded half-up to 2 places. For
					// example, a final price of 12.345 and a quantity of 3 give 37.035 in double,
					// which rounds to 37.04 or 37.03 depending on the binary error.
					r.getField("VAL").setNumber(
							new BigDecimal(price.finalPrice.doubleValue()
									* r.getField("QTY").getNumber().doubleValue())
									.setScale(2, BigDecimal.ROUND_HALF_UP));
					r.post();
				}

				// Add goods delivery note
				DeltaRecordSet[] gdnDrs = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(gdnPaSet, gdnDrs[0]);
				RecordSetHelper.saveToDeltaRecordSet(gdnDtlSet, gdnDrs[1]);
				RecordSetHelper.saveToDeltaRecordSet(gdnAgeSet, gdnDrs[2]);
				RecordSetHelper.saveToDeltaRecordSet(gdnAgeXSet, gdnDrs[3]);
				VariantHolder gdnId = new VariantHolder();

				/*
				 * Add the goods delivery note, confirm and deliver it, preventing there's no
				 * passkey(grantPassKey first) and does not need revoking passkey when this
				 * method is called within execution range of grandPasskey/revokePassKey
				 */
				boolean passkey_r = sysUserPa.hasPasskey();
				// The note is added, confirmed and delivered under a passkey. It is revoked only
				// if this method granted it.
				sysUserPa.grantPasskey();

				try {
					// The calls short-circuit, so a failed add skips confirm and deliver, and msg
					// holds the failing call's reason.
					if (!gdn.add(null, gdnDrs, gdnId, null, msg)
							|| !gdn.confirm(gdnId.value, null, msg)
							|| !gdn.deliver(gdnId.value, null, msg))
						throw new Exception((String) msg.value);
				} finally {
					if (!passkey_r)
						sysUserPa.revokePasskey();
				}

				// get frehouse information
				nativeRs.value = new RecordSet();
				if (!warehouse.get(frehouseId, nativeRs, msg))
					throw new Exception((String) msg.value);

				whSet = (RecordSet) nativeRs.value;
				wh = whSet.getRecord(0);
				String locAdopted_r = wh.getField("LOC_ADOPTED").getString();
				// The receipt note uses the frozen warehouse's receiving location, while the
				// delivery note used the delivery warehouse's delivery location.
				BigDecimal loc_Id_r = wh.getField("RCV_LOC_ID").getNumber();

				// generate goods receipt note
				GoodsReceiptNoteHome gr = (GoodsReceiptNoteHome) WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
				nativeRs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

				if (!gr.getStructure(nativeRs, msg))
					throw new Exception((String) msg.value);

				// These sets belong to the delivery note and have already been saved to gdnDrs, so
				// clearing them does not affect the note that was added.
				gdnPaSet.clear();
				gdnDtlSet.clear();
				gdnAgeSet.clear();
				gdnAgeXSet.clear();

				nativeRsets = (RecordSet[]) nativeRs.value;
				RecordSet grPaSet = nativeRsets[0];
				RecordSet grDtlSet = nativeRsets[1];
				RecordSet grAgeSet = nativeRsets[2];
				RecordSet grAgeXSet = nativeRsets[3];

				r = grPaSet.append();
				r.getField("UNIT_ID").setNumber(unitId);
				r.getField("WAREH_ID").setNumber(frehouseId);
				r.getField("DELIV_UNIT_ID").setNumber(unitId);
				r.getField("DELIV_WAREH_ID").setNumber(warehouseId);
				r.getField("LOC_ADOPTED").setString(locAdopted_r);
				if (BoolStr.getBoolean(locAdopted_r))
					r.getField("LOC_ID").setNumber(loc_Id_r);
				r.getField("RCV_MODE").setString("TRAN");
				r.getField("FSCL_RCV_MODE").setString("TRAN");
				r.getField("SRC_DOC_TYPE").setString("*");
				r.getField("ACPT_REQD").setString("F");
				r.getField("PA_REQD").setString("F");
				r.getField("BXI_ENABLED").setString("F");
				r.getField("BOX_REQD").setString("F");
				r.getField("BOX_SCHD").setString("F");
				r.getField("FSCL_DATE_APTD").setString("T");
				r.getField("COST_CHG").setString("F");
				r.getField("POST_CTRL").setString("F");
				r.post();

				// The parameter is read again, so any change to it between the two notes is picked
				// up.
				tfrPceSrc = sys.getValue("TRANSFER_PRICE_SOURCE");

				for (int i = 0; i < dtl.recordCount(); i++) {
					r = grDtlSet.append();
					BigDecimal pClsId = dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					// prevPClsId and price carry over from the delivery loop. If the first receipt
					// line's class matches the last delivery line's class, that price is reused.
					// In the default branch this means a retail price from the delivery warehouse
					// rather than the frozen warehouse.
					if (!prevPClsId.equals(pClsId)) {
						if (tfrPceSrc.equals("PP")) {
							if (!purchase.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException((String) msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("SP")) {
							if (!sales.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException((String) msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("UC")) {
							if (!stockCost.getByUnit(unitId, Global.GLOBAL_ID, pClsId, unitCostVh, msg))
								throw new IllogicException((String) msg.value);

							price = new PriceValue();
							price.unitPrice = (BigDecimal) unitCostVh.value;
							price.discountRate = BigDecimal.ONE;
							price.finalPrice = (BigDecimal) unitCostVh.value;
						}
						else if (tfrPceSrc.equals("TP")) {
							prodClsVh.value = new RecordSet[] {new TransientRecordSet(), null};
							if (!prodCls.get(pClsId, prodClsVh, msg))
								throw new IllogicException((String) msg.value);

							price = new PriceValue();
							price.unitPrice = ((RecordSet[]) prodClsVh.value)[0].getRecord(0).getField(
									"LST_PRICE").getNumber();
							price.discountRate = BigDecimal.ONE;
							price.finalPrice = price.unitPrice;
						}
						else {
							// retail price by default
							if (!rtlPce.get(unitId, frehouseId, "PB", pClsId, priceVh,
									msg))
								throw new IllogicException((String) msg.value);

							price = (PriceValue) priceVh.value;
						}
						prevPClsId = pClsId;
					}
					r.copyFrom(dtl.getRecord(i), null);
					r.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
					r.getField("UNIT_PRICE").setNumber(price.unitPrice);
					r.getField("DISC_RATE").setNumber(price.discountRate);
					r.getField("FNL_PRICE").setNumber(price.finalPrice);
					r.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					r.getField("TAX").setNumber(BigDecimal.ZERO);
					r.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
					r.getField("COST").setNumber(BigDecimal.ZERO);
					r.getField("EXPD_QTY").setNumber(
							dtl.getRecord(i).getField("QTY").getNumber());
					r.getField("QTY").setNumber(
							dtl.getRecord(i).getField("QTY").getNumber());
					r.getField("VAL").setNumber(
							new BigDecimal(price.finalPrice.doubleValue()
									* r.getField("QTY").getNumber().doubleValue())
									.setScale(2, BigDecimal.ROUND_HALF_UP));
					r.post();
				}

				// Add goods receipt note
				DeltaRecordSet[] grDrs = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(grPaSet, grDrs[0]);
				RecordSetHelper.saveToDeltaRecordSet(grDtlSet, grDrs[1]);
				RecordSetHelper.saveToDeltaRecordSet(grAgeSet, grDrs[2]);
				RecordSetHelper.saveToDeltaRecordSet(grAgeXSet, grDrs[3]);
				VariantHolder xtra = new VariantHolder();
				VariantHolder grId = new VariantHolder();

				/*
				 * Add the goods receipt note, confirm and receive it, preventing there's no
				 * passkey(grantPassKey first) and does not need revoking passkey when this
				 * method is called within execution range of grandPasskey/revokePassKey
				 */
				boolean passkey_x = sysUserPa.hasPasskey();
				// The passkey is handled the same way as for the delivery note: it is granted here
				// and revoked only if it was not already held.
				sysUserPa.grantPasskey();

				try {
					if (!gr.add(null, grDrs, grId, xtra, msg)
							|| !gr.confirm(grId.value, null, msg)
							|| !gr.receive(grId.value, null, msg))
						throw new Exception((String) msg.value);
				} finally {
					if (!passkey_x)
						sysUserPa.revokePasskey();
				}
			}

			ns.close();
			// Registered wedge hooks for refuse run after all updates and inside the same
			// transaction, so a thrown hook rolls back through the catch below.
			WedgeManager.run((CustomerDeliveryOrderWaiter.class.getName() + ".refuse"), cdoNum);
			// A null result skips re-reading the order. Otherwise the refreshed order is loaded
			// into result, and that call's success is returned.
			return result == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).get(cdoNum, result, msg);
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			// Every failure, including ones from nested waiters, marks the whole transaction for
			// rollback. This also undoes the validity update, the uncheck and any notes already
			// added.
			TxUnit.setRollback();
			return false;
		}
	}
}
