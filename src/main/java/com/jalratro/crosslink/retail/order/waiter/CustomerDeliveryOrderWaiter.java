/*
 * Runs the server-side life cycle of customer delivery orders (CDO header, CDO_DTL lines, CDO_UID
 * unique IDs), each tied to a customer order in CUO. Most state changes begin with a conditional
 * UPDATE whose affected-row count proves the order is in an allowed progress, then check the
 * user's right for the delivering warehouse and call other homes from WaiterFactory; on failure
 * they fill the caller's message holder and mark the transaction for rollback. Progress runs PG,
 * CN, CK, optional UT, DG, HO, DD through add, confirm, check, undertake, startDeliver, takeAway
 * and deliver, with reverse steps and pick-up branches. Private helpers book and undo settlement,
 * returns, invoices and notices.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import java.util.ResourceBundle;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerRatingHome;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.ScatteredOrderAcceptHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.transport.homeintf.CourierReceiptHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDParserHome;
import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerFetchCodeHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerReturnOrderHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

// Server-side implementation of CustomerDeliveryOrderHome. getStructure loads empty record
// sets with the columns of the delivery order header, detail and unique ID queries.
public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {

	/**
	 * Texts for this class's own MSG_ keys, loaded once from the Res bundle in this class's
	 * package; the other messages in this class come from DataModel sentences and captions
	 * instead.
	 */
	private final static ResourceBundle messages = ResourceBundle
			.getBundle(CustomerDeliveryOrderWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * 根据客户送货单生成客户退货单，确认、校核后通过散单接收自动收货。退货类别为“O”时，另外生成、确认、校核并过账库存调整单；退货类别为“L”且送货单带有 CRR 单号时，另外生成、确认并交货货物送货单。
	 *
	 * @param cdoNum 客户送货单号码
	 * @param returnInfo 退货信息（HashMap），为空时从已有的客户退货单中读取
	 * @param negate 是否要将货物数量及金额取负
	 * @exception Exception 如果执行过程中出现异常
	 */
	private void returnDeliveredGoods(String cdoNum, Object returnInfo, boolean negate)
			throws Exception {
		// Session owner read up front; it becomes the sending unit of the goods delivery note
		// built further down for return kind L.
		BigDecimal ownerID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		// One statement on the transaction connection serves every query in this method, so each
		// prepare replaces the previous SQL and its bindings.
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

		// Reads the customer order number, delivering unit and warehouse, courier receipt number
		// and total delivered quantity. cdoNum must name an existing delivery order, because the
		// first row is read directly.
		stmt.prepare(
				"SELECT"
						+ " A.CUO_NUM, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.CRR_NUM, A.TTL_DELIV_QTY"
						+ " FROM"
						+ " ((CDO A"
						+ " INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM))"
						+ " LEFT OUTER JOIN RCC C ON (B.RCC_ID = C.RCC_ID))"
						+ " WHERE"
						+ " A.CDO_NUM = :CDO_NUM");

		stmt.setString("CDO_NUM", cdoNum);

		ResultSet stmtRS = stmt.executeQuery();

		stmtRS.next();

		String cuoNum = stmtRS.getString("CUO_NUM");
		BigDecimal delivUnitID = stmtRS.getBigDecimal("DELIV_UNIT_ID");
		BigDecimal delivWarehID = stmtRS.getBigDecimal("DELIV_WAREH_ID");
		BigDecimal ttlDelivQty = stmtRS.getBigDecimal("TTL_DELIV_QTY");
		String crrNum = stmtRS.getString("CRR_NUM");

		stmtRS.close();

		String newRtnKind;
		String newRtnRsn;
		String newRtnDesc;
		String newRemarks;
		String rplMark;

		// Without returnInfo the attributes are copied from an earlier return order on this
		// delivery order: return way F or R, progress RD, kind L or O, and a received total equal
		// to this order's delivered total, e.g. delivered 5 and received 5. The grouping yields
		// one row per distinct set of attributes and only the first row read is used.
		if (returnInfo == null) {
			stmt.prepare(
					"SELECT"
							+ " MAX(A.DOC_DATE), A.RTN_KIND, A.RTN_RSN, A.RTN_DESC, A.REMARKS, B.RPL_MARK"
							+ " FROM"
							+ " (CRO A"
							+ " INNER JOIN CRO_DTL B ON"
							+ " (A.CRO_NUM = B.CRO_NUM))"
							+ " WHERE"
							+ " A.CDO_NUM = :CDO_NUM AND"
							+ " A.RTN_WAY IN (:RTN_WAY1, :RTN_WAY2) AND"
							+ " A.PROGRESS = :PROGRESS AND"
							+ " A.RTN_KIND IN (:RTN_KIND1, :RTN_KIND2) AND"
							+ " A.TTL_RCV_QTY = :TTL_RCV_QTY"
							+ " GROUP BY A.RTN_KIND, A.RTN_RSN, A.RTN_DESC, A.REMARKS, B.RPL_MARK");

			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("RTN_WAY1", "F");
			stmt.setString("RTN_WAY2", "R");
			stmt.setString("PROGRESS", "RD");
			stmt.setString("RTN_KIND1", "L");
			stmt.setString("RTN_KIND2", "O");
			stmt.setBigDecimal("TTL_RCV_QTY", ttlDelivQty);

			stmtRS = stmt.executeQuery();

			// No such return order means there is nothing to copy the attributes from, so the call
			// fails with a message naming the delivery order.
			if (!stmtRS.next()) {
				throw new IllogicException(
						MessageFormat.format(
								messages.getString("MSG_RELAVANT_CRO_NOT_FOUND"),
								DataModel.getDefault().getCaption("CDO"),
								cdoNum));
			}

			newRtnKind = stmtRS.getString("RTN_KIND");
			newRtnRsn = stmtRS.getString("RTN_RSN");
			newRtnDesc = stmtRS.getString("RTN_DESC");
			newRemarks = stmtRS.getString("REMARKS");
			rplMark = stmtRS.getString("RPL_MARK");

			stmtRS.close();
		} else {
			// Caller-supplied attributes: RTN_KIND, RTN_RSN and RPL_MARK are cast directly, while
			// RTN_DESC and REMARKS may be absent from the map and then stay null.
			HashMap hashMap = (HashMap) returnInfo;

			newRtnKind = (String) hashMap.get("RTN_KIND");
			newRtnRsn = (String) hashMap.get("RTN_RSN");
			newRtnDesc = hashMap.get("RTN_DESC") == null ? null : (String) hashMap.get("RTN_DESC");
			newRemarks = hashMap.get("REMARKS") == null ? null : (String) hashMap.get("REMARKS");
			rplMark = (String) hashMap.get("RPL_MARK");
		}

		// hasPasskey is remembered so the finally block revokes only a passkey granted by this
		// method, leaving any grant held by the caller in place.
		SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
		boolean hasPasskey = sysUserPaHome.hasPasskey();

		try {
			sysUserPaHome.grantPasskey();

			CustomerReturnOrderHome customerReturnOrderHome =
					WaiterFactory.getWaiter(CustomerReturnOrderHome.class);
			VariantHolder errStruct = new VariantHolder();
			VariantHolder errMsg = new VariantHolder();

			// The return order structure is three record sets, header, detail lines and referenced
			// documents, which getStructure fills with that home's columns.
			errStruct.value =
					new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
					};

			if (!customerReturnOrderHome.getStructure(errStruct, errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			RecordSet mHead = ((RecordSet[]) errStruct.value)[0];
			RecordSet mBody = ((RecordSet[]) errStruct.value)[1];
			RecordSet refDocRecs = ((RecordSet[]) errStruct.value)[2];
			// Exactly one header record is appended and posted before any line is built.
			Record head = mHead.append();

			// The goods come back into the unit and warehouse that delivered them, which also
			// register the return, with return way R and the chosen kind, reason, description and
			// remarks.
			head.getField("CUO_NUM").setString(cuoNum);
			head.getField("RCV_UNIT_ID").setNumber(delivUnitID);
			head.getField("RCV_WAREH_ID").setNumber(delivWarehID);
			head.getField("REG_UNIT_ID").setNumber(delivUnitID);
			head.getField("REG_WAREH_ID").setNumber(delivWarehID);
			head.getField("CDO_NUM").setString(cdoNum);
			head.getField("RTN_WAY").setString("R");
			head.getField("RTN_KIND").setString(newRtnKind);
			head.getField("RTN_RSN").setString(newRtnRsn);
			head.getField("RTN_DESC").setString(newRtnDesc);
			head.getField("REMARKS").setString(newRemarks);

			head.post();

			// deliveredGoods is kept after the return order is built, because the adjustment note
			// and the delivery note below reuse the same lines.
			RecordSet deliveredGoods = new RecordSet();

			// Only lines with a non-zero delivered quantity are returned; DELIV_QTY and DELIV_VAL
			// are aliased to QTY and VAL so copyFrom fills the return line's same-named fields.
			stmt.prepare(
					"SELECT"
							+ " PROD_ID, LINE_NUM, ROW_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE,"
							+ " DELIV_QTY AS QTY, DELIV_VAL AS VAL"
							+ " FROM CDO_DTL"
							+ " WHERE"
							+ " CDO_NUM = :CDO_NUM AND DELIV_QTY <> 0");

			stmt.setString("CDO_NUM", cdoNum);

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), deliveredGoods);

			for (int i = 0; i < deliveredGoods.recordCount(); i++) {
				BigDecimal qty = deliveredGoods.getRecord(i).getField("QTY").getNumber();
				BigDecimal val = deliveredGoods.getRecord(i).getField("VAL").getNumber();

				// negate flips signs for the reversal case: a line delivered as 3 units worth
				// 150.00 becomes -3 and -150.00 on the return order, cancelling the earlier
				// positive return.
				if (negate) {
					qty = qty.negate();
					val = val.negate();
				}

				Record body = mBody.append();

				body.copyFrom(deliveredGoods.getRecord(i), null);

				// Every line gets the same replace mark; QTY and VAL are set after copyFrom so the
				// possibly negated values replace the copied ones.
				body.getField("RPL_MARK").setString(rplMark);
				body.getField("QTY").setNumber(qty);
				body.getField("VAL").setNumber(val);

				body.post();
			}

			DeltaRecordSet[] delArray =
					new DeltaRecordSet[] {
						new DeltaRecordSet(),
						new DeltaRecordSet(),
						new DeltaRecordSet(),
						new DeltaRecordSet()
					};

			// Only the first three delta sets are filled from record sets; add receives the array
			// of four.
			RecordSetHelper.saveToDeltaRecordSet(mHead, delArray[0]);
			RecordSetHelper.saveToDeltaRecordSet(mBody, delArray[1]);
			RecordSetHelper.saveToDeltaRecordSet(refDocRecs, delArray[2]);

			VariantHolder keysHolder = new VariantHolder();

			// add, confirm and check run in that order and the chain stops at the first false
			// result, whose message is thrown. The key that add leaves in keysHolder is the new
			// return order number.
			if (!customerReturnOrderHome.add(null, delArray, keysHolder, null, errMsg)
					|| !customerReturnOrderHome.confirm(keysHolder.value, null, errMsg)
					|| !customerReturnOrderHome.check(keysHolder.value, null, errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			String croNum = (String) keysHolder.value;

			// The delivering warehouse's location settings decide the location used by the
			// adjustment note and the delivery note below.
			stmt.prepare("SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");

			stmt.setBigDecimal("WAREH_ID", delivWarehID);

			stmtRS = stmt.executeQuery();

			if (!stmtRS.next()) {
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getCaption("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("WAREH"),
								delivWarehID));
			}

			String locAdopted = stmtRS.getString("LOC_ADOPTED");
			BigDecimal rcvLocID;

			// A warehouse that uses locations books at its RCV_LOC_ID; otherwise Global.GLOBAL_ID
			// is used as the location.
			if (BoolStr.getBoolean(locAdopted)) {
				rcvLocID = stmtRS.getBigDecimal("RCV_LOC_ID");
			} else {
				rcvLocID = Global.GLOBAL_ID;
			}

			stmtRS.close();

			// The return order is received through scattered-order accept, keyed by CRO, the
			// global unit and the return number, with AUTO_RCV set to T and the record sets built
			// above.
			ScatteredOrderAcceptHome scatteredOrderAcceptHome =
					WaiterFactory.getWaiter(ScatteredOrderAcceptHome.class);
			HashMap options = new HashMap();

			options.put("AUTO_RCV", "T");

			if (!scatteredOrderAcceptHome.accept(
					new Object[] {"CRO", Global.GLOBAL_ID, croNum},
					options,
					new RecordSet[] {mHead, mBody, refDocRecs},
					errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			// Return kind O also books the returned goods out again with a stock adjustment note
			// that is added, confirmed, checked and posted.
			if (newRtnKind.equals("O")) {
				StockAdjustmentNoteHome stockAdjustmentNoteHome =
						WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);

				// The adjustment structure has five sets; header, lines, referenced documents and
				// billButtTrlRecs are the four turned into deltas for add.
				errStruct.value =
						new RecordSet[] {
							new RecordSet(),
							new RecordSet(),
							new RecordSet(),
							new RecordSet(),
							new RecordSet()
						};

				if (!stockAdjustmentNoteHome.getStructure(errStruct, errMsg)) {
					throw new Exception((String) errMsg.value);
				}

				// mHead, mBody and refDocRecs are pointed at the adjustment's sets; the return
				// order is already saved, so its sets are no longer read.
				mHead = ((RecordSet[]) errStruct.value)[0];
				mBody = ((RecordSet[]) errStruct.value)[1];
				refDocRecs = ((RecordSet[]) errStruct.value)[2];

				RecordSet billButtTrlRecs = ((RecordSet[]) errStruct.value)[3];

				head = mHead.append();

				// The adjustment is bulk stock of type OTH in the delivering warehouse and carries
				// that warehouse's location flag.
				head.getField("WAREH_ID").setNumber(delivWarehID);
				head.getField("STK_FORM").setString(StockForm.BULK);
				head.getField("SAD_TYPE").setString("OTH");
				head.getField("LOC_ADOPTED").setString(locAdopted);

				head.post();

				for (int i = 0; i < deliveredGoods.recordCount(); i++) {
					BigDecimal qty = deliveredGoods.getRecord(i).getField("QTY").getNumber();

					// The adjustment quantity has the opposite sign of the returned one: normally
					// a returned 3 is adjusted by -3; with negate the return is -3 and the
					// adjustment +3.
					if (!negate) {
						qty = qty.negate();
					}

					Record body = mBody.append();

					body.copyFrom(deliveredGoods.getRecord(i), null);

					// Every adjustment line is booked at the location chosen above.
					body.getField("LOC_ID").setNumber(rcvLocID);
					body.getField("QTY").setNumber(qty);

					body.post();
				}

				delArray =
						new DeltaRecordSet[] {
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet()
						};

				RecordSetHelper.saveToDeltaRecordSet(mHead, delArray[0]);
				RecordSetHelper.saveToDeltaRecordSet(mBody, delArray[1]);
				RecordSetHelper.saveToDeltaRecordSet(refDocRecs, delArray[2]);
				RecordSetHelper.saveToDeltaRecordSet(billButtTrlRecs, delArray[3]);

				keysHolder = new VariantHolder();

				// The four steps run in order and the first failure stops the chain; add receives
				// a fresh holder for its snapshot.
				if (!stockAdjustmentNoteHome.add(null, delArray, keysHolder, new VariantHolder(), errMsg)
						|| !stockAdjustmentNoteHome.confirm(keysHolder.value, null, errMsg)
						|| !stockAdjustmentNoteHome.check(keysHolder.value, null, errMsg)
						|| !stockAdjustmentNoteHome.post(keysHolder.value, null, errMsg)) {
					throw new Exception((String) errMsg.value);
				}
			} else if (newRtnKind.equals("L") && (crrNum != null)) {
				// Return kind L with a courier receipt ships the goods again; the courier
				// receipt's unit and warehouse become the receiving side, and the receipt row must
				// exist.
				stmt.prepare("SELECT UNIT_ID, WAREH_ID, FSCL_UNIT_ID FROM CRR WHERE CRR_NUM = :CRR_NUM");

				stmt.setString("CRR_NUM", crrNum);

				stmtRS = stmt.executeQuery();

				stmtRS.next();

				BigDecimal rcvUnitID = stmtRS.getBigDecimal("UNIT_ID");
				BigDecimal rcvWarehID = stmtRS.getBigDecimal("WAREH_ID");

				stmtRS.close();

				GoodsDeliveryNoteHome goodsDeliveryNoteHome =
						WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

				// The goods delivery note structure has four sets: header, lines, referenced
				// documents and billLoadRecs.
				errStruct.value =
						new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

				if (!goodsDeliveryNoteHome.getStructure(errStruct, errMsg)) {
					throw new Exception((String) errMsg.value);
				}

				mHead = ((RecordSet[]) errStruct.value)[0];
				mBody = ((RecordSet[]) errStruct.value)[1];
				refDocRecs = ((RecordSet[]) errStruct.value)[2];

				RecordSet billLoadRecs = ((RecordSet[]) errStruct.value)[3];

				head = mHead.append();

				// A DISL note from the session owner's unit out of the delivering warehouse; the
				// handling flags are all F, except FSCL_DATE_APTD which is T.
				head.getField("UNIT_ID").setNumber(ownerID);
				head.getField("WAREH_ID").setNumber(delivWarehID);
				head.getField("RCV_UNIT_ID").setNumber(rcvUnitID);
				head.getField("RCV_WAREH_ID").setNumber(rcvWarehID);
				head.getField("DELIV_MODE").setString("DISL");
				head.getField("BRDG_MODE").setString("D");
				head.getField("SRC_DOC_TYPE").setString("*");
				head.getField("LOC_ADOPTED").setString(locAdopted);

				// LOC_ID is filled only for a warehouse that uses locations, with its receiving
				// location.
				if (BoolStr.getBoolean(locAdopted)) {
					head.getField("LOC_ID").setNumber(rcvLocID);
				}

				head.getField("PICK_REQD").setString("F");
				head.getField("RCK_REQD").setString("F");
				head.getField("VEH_REQD").setString("F");
				head.getField("CNSN_REQD").setString("F");
				head.getField("BXI_ENABLED").setString("F");
				head.getField("BOX_REQD").setString("F");
				head.getField("BOX_SCHD").setString("F");
				head.getField("FSCL_DATE_APTD").setString("T");
				head.getField("COST_CHG").setString("F");
				head.getField("POST_CTRL").setString("F");

				head.post();

				for (int i = 0; i < deliveredGoods.recordCount(); i++) {
					BigDecimal qty = deliveredGoods.getRecord(i).getField("QTY").getNumber();
					BigDecimal val = deliveredGoods.getRecord(i).getField("VAL").getNumber();

					// Quantities and values follow the same sign rule as the return order lines,
					// so with negate the shipment is negative too.
					if (negate) {
						qty = qty.negate();
						val = val.negate();
					}

					Record body = mBody.append();

					body.copyFrom(deliveredGoods.getRecord(i), null);

					body.getField("QTY").setNumber(qty);
					body.getField("VAL").setNumber(val);
					// Expected quantity equals the shipped quantity, and tax rate and tax are zero
					// on every line.
					body.getField("EXPD_QTY").setNumber(qty);
					body.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					body.getField("TAX").setNumber(BigDecimal.ZERO);

					body.post();
				}

				delArray =
						new DeltaRecordSet[] {
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet()
						};

				RecordSetHelper.saveToDeltaRecordSet(mHead, delArray[0]);
				RecordSetHelper.saveToDeltaRecordSet(mBody, delArray[1]);
				RecordSetHelper.saveToDeltaRecordSet(refDocRecs, delArray[2]);
				RecordSetHelper.saveToDeltaRecordSet(billLoadRecs, delArray[3]);

				keysHolder = new VariantHolder();

				// The note is added, confirmed and delivered in order; the first failure stops the
				// chain and its message is thrown.
				if (!goodsDeliveryNoteHome.add(null, delArray, keysHolder, null, errMsg)
						|| !goodsDeliveryNoteHome.confirm(keysHolder.value, null, errMsg)
						|| !goodsDeliveryNoteHome.deliver(keysHolder.value, null, errMsg)) {
					throw new Exception((String) errMsg.value);
				}
			}
		} finally {
			// Runs on success and on failure alike, so a passkey granted here never outlives the
			// call.
			if (!hasPasskey) {
				sysUserPaHome.revokePasskey();
			}
		}

		stmt.close();
	}

	// Reverses a customer delivery order, including its account, brand and point postings.
	private void reverseDelivery(String cdoNum, boolean pFuncAdmeasure,
			boolean pFuncRcofBal) throws Exception {
		// Reads what is needed to undo settleDeliveryOrder: fiscal date and unit, posted points,
		// customer, card, delivered value and threshold rate. The order must exist, because the
		// row is read directly.
		NamedStatement ps = new NamedStatement(TxUnit.getConnection());
		ps
		.prepare("SELECT A.FSCL_DATE, A.DELIV_FSCL_UNIT_ID, A.CUO_NUM, A.PNT_PS, "
				+ "B.UNIT_ID AS CUO_UNIT_ID, B.CUST_ID, B.CUST_OWNER_ID, B.CARD_NUM, A.TTL_DELIV_VAL, B.AP_TH_RATE FROM "
				+ "(CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");

		ps.setString("CDO_NUM", cdoNum);

		ResultSet rs = ps.executeQuery();
		rs.next();

		BigDecimal delivFscalUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
		String cuoNum = rs.getString("CUO_NUM");
		BigDecimal pntPs = rs.getBigDecimal("PNT_PS");
		// Customer information
		BigDecimal cuoUnitId = rs.getBigDecimal("CUO_UNIT_ID");
		BigDecimal custId = rs.getBigDecimal("CUST_ID");
		BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
		java.sql.Date fscalDate = rs.getDate("FSCL_DATE");
		String cardNum = rs.getString("CARD_NUM");
		BigDecimal ttlDelivVal = rs.getBigDecimal("TTL_DELIV_VAL");
		BigDecimal apThRate = rs.getBigDecimal("AP_TH_RATE");
		rs.close();

		// pFuncRcofBal selects the full reversal of balances, take-away, customer and brand totals
		// and points; without it only the delivered-quantity handling after this block runs.
		if (pFuncRcofBal) {
			// Reverse customer purchase balance
			BigDecimal apThBal = ttlDelivVal
					.multiply((apThRate == null ? BigDecimal.ZERO : apThRate));
			// apThBal = delivered value × AP_TH_RATE, a null rate counting as zero, rounded
			// half-up to two places when non-zero; e.g. 1000.00 × 0.035 gives 35.00.
			if (apThBal.compareTo(BigDecimal.ZERO) != 0) {
				apThBal = apThBal
						.setScale(2, BigDecimal.ROUND_HALF_UP);
			}

			// Adds the delivered value and its threshold part back to the customer order's
			// balances, mirroring the subtraction at the end of settleDeliveryOrder.
			ps
			.prepare("UPDATE CUO SET AP_BAL = AP_BAL + :AP_BAL, AP_TH_BAL = AP_TH_BAL + :AP_TH_BAL WHERE CUO_NUM = :CUO_NUM ");
			ps.setString("CUO_NUM", cuoNum);
			ps.setBigDecimal("AP_BAL", ttlDelivVal);
			ps.setBigDecimal("AP_TH_BAL", apThBal);
			ps.executeUpdate();

			// Reverse take away
			RecordSet toInv = new RecordSet();
			// Delivered lines and UID rows are read with negated quantities and values, so the
			// customer order's reverseTakeAway receives them as a take-back.
			ps
			.prepare("SELECT A.PROD_ID, -A.DELIV_QTY AS QTY, -A.DELIV_VAL AS VAL FROM "
					+ "(CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), toInv);

			RecordSet toInvUid = new RecordSet();
			ps
			.prepare("SELECT A.PROD_UID, A.PROD_ID, -A.QTY FROM "
					+ "(CDO_UID A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), toInvUid);

			CustomerOrderHome cuoHome = WaiterFactory
			.getWaiter(CustomerOrderHome.class);
			VariantHolder errMsg = new VariantHolder();
			// The take-back is skipped for a delivery order without a customer order number; a
			// failed call throws its message.
			if (cuoNum != null
					&& cuoNum.length() > 0
					&& !cuoHome.reverseTakeAway(cuoNum, new RecordSet[] {
							toInv, toInvUid }, errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			// Reverse cumulative balance
			SysParameterHome sysParaHome = WaiterFactory
			.getWaiter(SysParameterHome.class);
			// Brand control and the rating point source are read here; the customer part below
			// runs only for a real customer, one with an ID other than Global.GLOBAL_ID.
			boolean customerBrandControl = BoolStr.getBoolean(sysParaHome
					.getValue("CUSTOMER_BRAND_CONTROL"));
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
				String ratingPntSrc = sysParaHome
				.getValue("CUSTOMER_RATING_POINT_SOURCE");
				Date now = WaiterFactory
						.getWaiter(SysInformationHome.class).now();
				// Subtracts the delivered value from the customer's cumulative total and sets the
				// last transaction value to its negative; rating points fall by the same amount
				// only when CUSTOMER_RATING_POINT_SOURCE is CST_ADD_UP, otherwise they change by
				// zero.
				ps
				.prepare("UPDATE CUST SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP, RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
				ps.setBigDecimal("CST_ADD_UP", ttlDelivVal.negate());
				ps.setBigDecimal("RATING_PNT",
						ratingPntSrc.equalsIgnoreCase("CST_ADD_UP") ? ttlDelivVal
								.negate()
								: BigDecimal.ZERO);
				ps.setBigDecimal("LAST_TX_VAL", ttlDelivVal.negate());
				ps.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
				ps.setBigDecimal("CUST_ID", custId);
				ps.setBigDecimal("OWNER_ID", custOwnerId);
				// rows counts the customer rows changed; the brand totals below depend on it being
				// exactly one.
				int rows = ps.executeUpdate();
				// Brand totals are reduced only when exactly one customer row was updated and
				// brand control is on, using the CDO_BRAND values written at settlement.
				if (rows == 1 && customerBrandControl) {
					ps
					.prepare("SELECT BRAND_ID, VAL, PNT_PS FROM CDO_BRAND WHERE CDO_NUM = :CDO_NUM");
					ps.setString("CDO_NUM", cdoNum);
					RecordSet cdoBrand = new RecordSet();
					RecordSetHelper.loadFromResultSet(ps.executeQuery(),
							cdoBrand);
					if (cdoBrand.recordCount() > 0) {
						ps
						.prepare("UPDATE CUST_BRAND SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP, RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND BRAND_ID = :BRAND_ID");
						ps.setBigDecimal("CUST_ID", custId);
						ps.setBigDecimal("OWNER_ID", custOwnerId);
						// Each brand row with a non-zero value is subtracted from the matching
						// CUST_BRAND row; customer and owner stay bound for the whole loop.
						for (int i = 0; i < cdoBrand.recordCount(); i++) {
							Record rcd = cdoBrand.getRecord(i);
							BigDecimal val = rcd.getField("VAL").getNumber()
							.negate();
							if (val.compareTo(BigDecimal.ZERO) != 0) {
								ps.setBigDecimal("CST_ADD_UP", val);
								ps.setBigDecimal("RATING_PNT",
										ratingPntSrc.equalsIgnoreCase("CST_ADD_UP") ? val
												: BigDecimal.ZERO);
								ps.setBigDecimal("LAST_TX_VAL", val);
								ps.setDate("LAST_TX_DATE", new java.sql.Date(
										now.getTime()));
								ps.setString("BRAND_ID", rcd
										.getField("BRAND_ID").getString());
								ps.executeUpdate();
							}
						}
					}
				}

				// Points are taken back only when the order posted a non-zero total.
				if (pntPs != null && pntPs.compareTo(BigDecimal.ZERO) != 0) {
					// Reverse point
					PointAccountBookerHome pabHome = WaiterFactory
					.getWaiter(PointAccountBookerHome.class);
					BigDecimal docOwnerId = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID");
					// With brand control the negated non-zero per-brand points from CDO_BRAND go
					// to updateBrandsBalance in one call; otherwise the negated order total goes
					// to updateBalance.
					if (customerBrandControl) {
						ps
						.prepare("SELECT * FROM CDO_BRAND WHERE CDO_NUM = :CDO_NUM");
						ps.setString("CDO_NUM", cdoNum);
						RecordSet cdoBrand = new RecordSet();
						RecordSetHelper.loadFromResultSet(ps.executeQuery(),
								cdoBrand);
						ArrayList<String> brandIds = new ArrayList<String>();
						ArrayList pointPss = new ArrayList();
						for (int i = 0; i < cdoBrand.recordCount(); i++) {
							Record rcd = cdoBrand.getRecord(i);
							if (rcd.getField("PNT_PS").getNumber().compareTo(
									BigDecimal.ZERO) != 0) {
								brandIds.add(rcd.getField("BRAND_ID")
										.getString());
								pointPss.add(rcd.getField("PNT_PS").getNumber()
										.negate());
							}
						}
						// When no brand had non-zero points, nothing is booked.
						if (brandIds.size() > 0) {
							if (!pabHome.updateBrandsBalance(cuoUnitId, custId,
									custOwnerId, delivFscalUnitId, fscalDate,
									cardNum, "CDO", docOwnerId, cdoNum,
									brandIds
											.toArray(new String[] {}),
											(BigDecimal[]) pointPss
											.toArray(new BigDecimal[] {}),
											null, "", errMsg)) {
								throw new Exception((String) errMsg.value);
							}
						}
					} else {
						if (!pabHome.updateBalance(cuoUnitId, custId,
								custOwnerId, null, delivFscalUnitId, fscalDate,
								cardNum, "CDO", docOwnerId, cdoNum, pntPs
								.negate(), BigDecimal.ZERO, "", errMsg)) {
							throw new Exception((String) errMsg.value);
						}
					}
				}
				// Delete sales stats for brands in the CDO
				ps.prepare("DELETE FROM CDO_BRAND WHERE CDO_NUM = :CDO_NUM");
				// CDO_BRAND rows are deleted after being reversed, so a later settlement can
				// insert them again without duplicates.
				ps.setString("CDO_NUM", cdoNum);
				ps.executeUpdate();
			}

			// Mark exec and extr statuses as null
			ps
			.prepare("UPDATE CDO SET EXTR_ID = NULL, EXEC_TIME = NULL, STL_TH_VAL = 0 WHERE CDO_NUM = :CDO_NUM");
			// Clears the executor, execution time and settled threshold value written at
			// settlement; when no order row is updated the reversal fails.
			ps.setString("CDO_NUM", cdoNum);
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages
						.getString("MSG_DOC_CAN_NOT_REVERSE_COMPLETE"),
						new Object[] { DataModel.getDefault().getCaption(
								"CDO"), cdoNum }));
			}
		}

		// Lines whose ordered and delivered quantities differ are counted before delivered
		// quantities may be reset, so the count reflects the delivery being undone.
		ps
		.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND QTY <> DELIV_QTY");
		ps.setString("CDO_NUM", cdoNum);
		ResultSet rs1 = ps.executeQuery();
		int cnt = 0;
		if (rs1.next()) {
			cnt = rs1.getInt("CNT");
		}
		rs1.close();

		// Unless pFuncAdmeasure is set, delivered quantities and values, UID rows and the header's
		// delivered totals are cleared, returning the order to undelivered figures.
		if (!pFuncAdmeasure) {
			// Reset delivered quantities, values and unique ids
			ps
			.prepare("UPDATE CDO_DTL SET DELIV_QTY = NULL, DELIV_VAL = NULL WHERE CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			ps.executeUpdate();

			ps.prepare("DELETE FROM CDO_UID WHERE CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			ps.executeUpdate();

			ps
			.prepare("UPDATE CDO SET TTL_DELIV_QTY = NULL, TTL_DELIV_VAL = NULL WHERE CDO_NUM = :CDO_NUM");
			ps.setString("CDO_NUM", cdoNum);
			if (ps.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages
						.getString("MSG_DOC_CAN_NOT_REVERSE_COMPLETE"),
						new Object[] { DataModel.getDefault().getCaption(
								"CDO"), cdoNum }));
			}
		}
		ps.close();

		// A short or over delivery re-posts the customer order's admeasure, with no receipt
		// passed.
		if (cnt > 0) {
			CustomerOrderHome cuoHome = WaiterFactory
			.getWaiter(CustomerOrderHome.class);
			VariantHolder errMsg = new VariantHolder();
			if (!cuoHome.postAdmeasure(cuoNum, null, false, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
		}
	}

	// Settles a delivery order: checks or records the delivered quantities, books points and balances,
	// and voids or creates the customer invoice when needed.
	private void settleDeliveryOrder(String cdoNum, boolean postable, boolean postAdmeasureAndBentography, RecordSet[] receipt) throws Exception {
		// All statements below share ns, which is closed after the quantity checks and prepared
		// again later; the session owner read here is compared with the customer's owner and
		// restored after an invoice abolish.
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
		Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
		BigDecimal defaultOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

		// One row gathers the order, its customer order, the customer's registration unit
		// (REG_UNIT_ID, else the owner), the circle's retail site and the main store's owner. The
		// order must exist.
		ns.prepare(new StringBuilder().append("SELECT A.DELIV_UNIT_ID, A.DELIV_FSCL_UNIT_ID, A.DELIV_WAY, A.DOC_DATE,")
				.append(" A.FSCL_DATE, A.CUO_NUM, B.UNIT_ID AS CUO_UNIT_ID, A.CIV_NUM, A.PNT_PS, A.TTL_VAL, B.SHOP_ID,")
				.append(" B.CUST_ID, B.CIV_REQD, B.CUST_OWNER_ID, B.CARD_NUM, D.RT_SITE, E.OWNER_ID AS MAIN_STORE_OWNER_ID,")
				.append(" $IIF$(C.REG_UNIT_ID IS NULL, C.OWNER_ID, C.REG_UNIT_ID) AS CUST_REG_UNIT_ID, B.AP_TH_RATE")
				.append(" FROM ((((CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM))")
				.append(" LEFT OUTER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.CUST_OWNER_ID = C.OWNER_ID))")
				.append(" LEFT OUTER JOIN RCC D ON (B.RCC_ID = D.RCC_ID))")
				.append(" LEFT OUTER JOIN SHOP E ON (D.MAIN_STORE_ID = E.SHOP_ID))")
				.append(" WHERE A.CDO_NUM = :CDO_NUM").toString());
		ns.setString("CDO_NUM", cdoNum);
		ResultSet rs = ns.executeQuery();

		rs.next();
		String cuoNum = rs.getString("CUO_NUM");
		BigDecimal financeUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
		BigDecimal ownerId = rs.getBigDecimal("DELIV_UNIT_ID");
		BigDecimal mainStoreOwnerId = rs.getBigDecimal("MAIN_STORE_OWNER_ID");
		BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
		rs.getBigDecimal("PNT_PS");
		BigDecimal custId = rs.getBigDecimal("CUST_ID");
		BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
		Date fsclDate = rs.getDate("FSCL_DATE");
		// A missing fiscal date falls back to the document date; this date drives the formula
		// period, birthday matching and point booking.
		if (fsclDate == null)
			fsclDate = rs.getDate("DOC_DATE");
		String cardNum = rs.getString("CARD_NUM");
		String docCivNum = rs.getString("CIV_NUM");
		String civReqd = rs.getString("CIV_REQD");
		BigDecimal regUnitId = rs.getBigDecimal("CUST_REG_UNIT_ID");
		String rtSite = rs.getString("RT_SITE");
		BigDecimal cuoUnitId = rs.getBigDecimal("CUO_UNIT_ID");
		BigDecimal apThRate = rs.getBigDecimal("AP_TH_RATE");
		String delivWay = rs.getString("DELIV_WAY");
		rs.close();

		// receipt[0] holds delivered lines with PROD_ID, QTY and VAL; receipt[1], when present,
		// holds UID rows with PROD_UID, PROD_ID and QTY.
		RecordSet cdoDtls = receipt[0];
		RecordSet cdoUids;
		if (receipt.length > 1)
			cdoUids = receipt[1];
		else
			cdoUids = null;

		//处理实际交货数量
		if (postable) {
			// postable means delivered quantities are already stored on the lines, so the receipt
			// is only compared against them and nothing is written.
			RecordSet cdoDtlsTemp = new RecordSet();

			ns.prepare(new StringBuilder().append("SELECT A.PROD_ID, A.DELIV_QTY AS QTY, B.PROD_CODE").append(" FROM (CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
					.append(" WHERE A.CDO_NUM = :CDO_NUM").toString());
			ns.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), cdoDtlsTemp);

			int delivQtyIndex = -1;

			// The delivered quantities must match the given ones
			for (int i = 0; i < cdoDtlsTemp.recordCount(); i++) {
				BigDecimal prodId = cdoDtlsTemp.getRecord(i).getField("PROD_ID").getNumber();
				BigDecimal orderQty = cdoDtlsTemp.getRecord(i).getField("QTY").getNumber();
				// Each stored line must find its product in the receipt with an equal quantity:
				// stored 2 and receipt 2 passes, receipt 3 or no line fails naming the product
				// code. Receipt lines for products not on the order are not examined.
				int recno = cdoDtls.locate(0, "PROD_ID", prodId, 0);
				if (recno < 0)
					throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), cdoDtlsTemp.getRecord(i).getField("PROD_CODE").getString()));
				else if (cdoDtls.getRecord(recno).getField("QTY").getNumber().compareTo(orderQty) != 0)
					throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), cdoDtlsTemp.getRecord(i).getField("PROD_CODE").getString()));
			}

			// UID rows are compared the same way, keyed by PROD_UID, but only when the receipt
			// carries any.
			if (cdoUids != null && cdoUids.recordCount() > 0) {
				RecordSet cdoUidsTemp = new RecordSet();

				ns.prepare("SELECT PROD_UID, PROD_ID, QTY FROM CDO_UID WHERE CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), cdoUidsTemp);

				int delivQtyIndex1 = -1;

				for (int i = 0; i < cdoUidsTemp.recordCount(); i++) {
					BigDecimal prodUid = cdoUidsTemp.getRecord(i).getField("PROD_UID").getNumber();
					BigDecimal orderQty = cdoUidsTemp.getRecord(i).getField("QTY").getNumber();
					int recno = cdoUids.locate(0, "PROD_UID", prodUid, 0);
					if (recno < 0)
						throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), prodUid));
					else if (cdoUids.getRecord(recno).getField("QTY").getNumber().compareTo(orderQty) != 0)
						throw new Exception(MessageFormat.format(messages.getString("MSG_DELIV_QTY_NOT_EQUAL_DOC_QTY"), prodUid));
				}
			}
		} else {
			// Otherwise the receipt is written: fillIn maps its QTY and VAL onto DELIV_QTY and
			// DELIV_VAL of this order's lines, and aggregate sums those into TTL_DELIV_QTY and
			// TTL_DELIV_VAL on CDO.
			ResolveHelper rhCdoDtls = new ResolveHelper();

			HashMap map = new HashMap();
			rhCdoDtls.db = TxUnit.getConnection();
			rhCdoDtls.table = "CDO_DTL";
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("CDO_NUM", cdoNum);
			rhCdoDtls.foreignKeyValues = foreignKeyValues;
			map.put("DELIV_QTY", "QTY");
			map.put("DELIV_VAL", "VAL");
			rhCdoDtls.map = map;
			rhCdoDtls.fillIn(cdoDtls, new String[] { "QTY", "VAL" }, null);
			map.clear();
			rhCdoDtls.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"), new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL") }, "CDO");

			// CUSTOMER_DELIVERY_ORDER_DELIV_QTY_CONTROL is a pattern table keyed by delivery way:
			// EQ demands every delivered quantity equal the ordered one, any other answer only
			// forbids delivering more; e.g. ordered 5 and delivered 4 passes unless the answer is
			// EQ.
			PatternedCodeTable deliveryQtyControlPct = new PatternedCodeTable(sysParameter.getValue("CUSTOMER_DELIVERY_ORDER_DELIV_QTY_CONTROL"));

			String deliveryQtyControl = deliveryQtyControlPct.get(new String[] { delivWay }, null);
			ResultSet rsQty;
			if (deliveryQtyControl != null && deliveryQtyControl.equals("EQ")) {
				ns.prepare(new StringBuilder().append("SELECT COUNT(*) AS CNT FROM CDO_DTL A").append(" WHERE A.CDO_NUM = :CDO_NUM AND A.DELIV_QTY <> A.QTY").toString());
				ns.setString("CDO_NUM", cdoNum);
				rsQty = ns.executeQuery();
				if (rsQty.next())
					if (rsQty.getInt("CNT") > 0)
						throw new Exception(messages.getString("MSG_DELIV_QTY_MUST_BE_EQUAL_TO_QTY"));
			} else {
				ns.prepare(new StringBuilder().append("SELECT COUNT(*) AS CNT FROM CDO_DTL A").append(" WHERE A.CDO_NUM = :CDO_NUM AND A.DELIV_QTY > A.QTY").toString());
				ns.setString("CDO_NUM", cdoNum);
				rsQty = ns.executeQuery();
				if (rsQty.next())
					if (rsQty.getInt("CNT") > 0)
						throw new Exception(messages.getString("MSG_DELIV_QTY_CAN_NOT_GREATER_THAN_QTY"));
			}
			rsQty.close();

			//处理串号
			if (cdoUids != null && cdoUids.recordCount() > 0) {
				NamedStatement imei = new NamedStatement(TxUnit.getConnection());
				imei.prepare(new StringBuilder().append("UPDATE CDO_UID SET QTY = :QTY").append(" WHERE CDO_NUM = :CDO_NUM AND PROD_UID = :PROD_UID").toString());
				imei.setString("CDO_NUM", cdoNum);

				ns.prepare(new StringBuilder().append("INSERT INTO CDO_UID (CDO_NUM, PROD_UID, PROD_ID, QTY)")
						.append(" VALUES (:CDO_NUM, :PROD_UID, :PROD_ID, :QTY)").toString());
				ns.setString("CDO_NUM", cdoNum);
				for (int i = 0; i < cdoUids.recordCount(); i++) {
					String prodUid = cdoUids.getRecord(i).getField("PROD_UID").getString();
					BigDecimal prodId = cdoUids.getRecord(i).getField("PROD_ID").getNumber();
					BigDecimal qty = cdoUids.getRecord(i).getField("QTY").getNumber();
					imei.setBigDecimal("QTY", qty);
					imei.setString("PROD_UID", prodUid);
					if (imei.executeUpdate() == 0) {
						ns.setString("PROD_UID", prodUid);
						ns.setBigDecimal("PROD_ID", prodId);
						ns.setBigDecimal("QTY", qty);
						ns.executeUpdate();
					}
				}
				imei.close();
			}
		}

		// Counts lines whose delivered quantity now differs from the ordered one; a non-zero count
		// re-posts the customer order's admeasure with this receipt.
		ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND QTY <> DELIV_QTY");
		ns.setString("CDO_NUM", cdoNum);
		ResultSet rsQty2 = ns.executeQuery();

		int accounts = 0;
		if (rsQty2.next()) {
			accounts = rsQty2.getInt("CNT");
		}
		rsQty2.close();

		//过账或更改数量
		ns.close();
		// sqlResult collects the message of whichever nested call fails below.
		VariantHolder sqlResult = new VariantHolder();

		//如果数量不一致，更新原始订单数量
		if (accounts > 0) {
			CustomerOrderHome customerOrder = WaiterFactory.getWaiter(CustomerOrderHome.class);
			if (!customerOrder.postAdmeasure(cuoNum, receipt, false, sqlResult))
				throw new Exception((String) sqlResult.value);
		}

		//积分
		if (postAdmeasureAndBentography) {
			// The delivered total just aggregated (sumDoc) is the base for the threshold value,
			// points, customer totals and the balance subtraction.
			ns.prepare("SELECT TTL_DELIV_VAL FROM CDO WHERE CDO_NUM = :CDO_NUM");
			ns.setString("CDO_NUM", cdoNum);
			ResultSet rs1 = ns.executeQuery();
			rs1.next();
			BigDecimal sumDoc = rs1.getBigDecimal("TTL_DELIV_VAL");
			rs1.close();
			BigDecimal ttlVal = sumDoc;

			//更新STL_TH_VAL
			BigDecimal stlThVal = ttlVal.multiply(apThRate == null ? BigDecimal.ZERO : apThRate);
			// stlThVal = delivered total × AP_TH_RATE, null counting as zero, rounded half-up to
			// two places when non-zero; e.g. 199.90 × 0.05 = 9.995 gives 10.00.
			if (stlThVal.compareTo(BigDecimal.ZERO) != 0)
				stlThVal = stlThVal.setScale(2, BigDecimal.ROUND_HALF_UP);

			// Stamps the executing user and time; zero updated rows means the order cannot be
			// completed.
			ns.prepare(new StringBuilder().append("UPDATE CDO SET EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME,")
					.append(" STL_TH_VAL = :STL_TH_VAL WHERE CDO_NUM = :CDO_NUM ").toString());
			ns.setString("CDO_NUM", cdoNum);
			ns.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			ns.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));
			ns.setBigDecimal("STL_TH_VAL", stlThVal);

			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_COMPLETE"), DataModel.getDefault().getCaption("CDO"), cdoNum));

			// The parameters needed for the customer lookup and the point formula are fetched in
			// one call.
			HashMap sysParameters = sysParameter.getKeysMap(new String[] { "RETAIL_DATA_PRIVILEGE_FIELD", "OFFLINE", "CUSTOMER_SYSTEM_AGENT_NAME", "CUSTOMER_BSP_DATE_SCOPE_FORMULA",
					"POINT_PAY_MODE_CODE", "DEPOSIT_PAY_MODE_CODE", "EGC_PAY_MODE_CODE", "EGC_PRESENTATION_FORMULA", "POINT_ACCUMULATION_FORMULA", "POINT_ROUND_RULE",
					"POINT_UNRELATED_PAY_MODES" });

			//如果客户不为空，进行客户积分计算
			String custGrd = null;
			// Defaults used without a customer: no grade, date scope DAILY and a kept discount
			// rate of one.
			String bspDateScope = "DAILY";
			BigDecimal keptDiscRate = BigDecimal.ONE;

			if (custId != null && custOwnerId != null) {
				//得到客户信息
				VariantHolder custResult = new VariantHolder();
				String custAgentName = null;
				ClientSession session = null;
				boolean offline = BoolStr.getBoolean((String) sysParameters.get("OFFLINE"));
				try {
					Customer customerIntf;
					// In offline mode the customer is read through an RMI stub on a session
					// borrowed from the agency named by CUSTOMER_SYSTEM_AGENT_NAME; the finally
					// block returns that session whether or not the read succeeds.
					if (offline) {
						custAgentName = (String) sysParameters.get("CUSTOMER_SYSTEM_AGENT_NAME");
						session = Agency.getSession(custAgentName);
						customerIntf = new RMIProxy(session).newStub(Customer.class);
					} else
						customerIntf = (Customer) WaiterFactory.getWaiter(CustomerHome.class);

					custResult.value = new TransientRecordSet[] { new TransientRecordSet(), null, null, null };
					// The customer must be readable; a false result throws its message.
					if (!customerIntf.get(new Object[] { custId, custOwnerId }, custResult, sqlResult))
						throw new Exception((String) sqlResult.value);
				} finally {
					if (custAgentName != null && session != null)
						Agency.returnSession(custAgentName, session);
				}
				// The customer's hierarchy, grade and discount rate come from the first header
				// record.
				RecordSet cust = ((TransientRecordSet[]) custResult.value)[0];
				Record custRecord = cust.getRecord(0);
				String unitHierId = custRecord.getField("UNIT_HIER_ID").getString();
				custGrd = cust.getRecord(0).getField("CUST_GRD").getString();
				keptDiscRate = cust.getRecord(0).getField("DISC_RATE").getNumber();

				//客户附属信息(生日)

				DateMatcher bspMatcher = new DateMatcher((String) sysParameters.get("CUSTOMER_BSP_DATE_SCOPE_FORMULA"));
				// Birthday and the two extra days are mapped to their nearest annual date around
				// the fiscal date; a match of CUSTOMER_BSP_DATE_SCOPE_FORMULA switches the date
				// scope to BIRTHDAY for the formula lookup.
				HashMap done = new HashMap();
				if (!custRecord.getField("BIRTHDAY").isNull())
					done.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(custRecord.getField("BIRTHDAY").getDate(), fsclDate));
				if (!custRecord.getField("DAY_1").isNull())
					done.put("DAY_1", DateMatcher.getNearestAnnualDate(custRecord.getField("DAY_1").getDate(), fsclDate));
				if (!custRecord.getField("DAY_2").isNull())
					done.put("DAY_2", DateMatcher.getNearestAnnualDate(custRecord.getField("DAY_2").getDate(), fsclDate));

				if (bspMatcher.match(done, fsclDate))
					bspDateScope = "BIRTHDAY";

				//判断当前的所有者是否有权操作登录公司范围内的客户
				if (custOwnerId.compareTo(defaultOwnerId) != 0) {
					// A customer owned by another unit is allowed only when its hierarchy is among
					// those the session owner has joined; a customer without a hierarchy ID passes
					// unchecked.
					if (unitHierId != null && unitHierId.length() > 0) {
						SysUnitHierarchyHome unitHier = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);

						custResult.value = new RecordSet();
						Object unitTrialRecord = null;
						if (!unitHier.listJoined(defaultOwnerId, custResult, sqlResult))
							throw new Exception((String) sqlResult.value);
						RecordSet unitHierList = (RecordSet) custResult.value;

						int re = unitHierList.locate(0, new String[] { "UNIT_HIER_ID" }, new Object[] { unitHierId }, 0);
						if (re < 0)
							throw new Exception(messages.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
					}
				}
			}

			//计算品牌
			RoundUnit pointRoundUnit = null;

			// Brand settings are read for the environment of the customer's owner.
			HashMap params = new HashMap();
			params.put("OWNER_ID", custOwnerId);
			HashMap singleParaMap = sysParameter.getKeysMapByEnv(new String[] { "CUSTOMER_BRAND_CONTROL", "CUSTOMER_RATING_POINT_SOURCE", "CUSTOMER_GLOBAL_BRAND_ID",
					"SHOP_BRAND_CUSTOMER_BINDING", "CUSTOMER_BRAND_SOURCE", "POINT_EFFECTIVE_SCOPE" }, params);

			boolean brandControl = BoolStr.getBoolean((String) singleParaMap.get("CUSTOMER_BRAND_CONTROL"));
			String globalBrandId = (String) singleParaMap.get("CUSTOMER_GLOBAL_BRAND_ID");
			// A blank global brand ID counts as none, which turns off the global-brand points
			// below.
			if (globalBrandId != null) {
				globalBrandId = globalBrandId.trim();
				if (globalBrandId.length() == 0)
					globalBrandId = null;
			}
			String brandSource = (String) singleParaMap.get("CUSTOMER_BRAND_SOURCE");
			// An empty brand source becomes SH when shop brand binding is on.
			if (brandSource.length() == 0 && BoolStr.getBoolean((String) singleParaMap.get("SHOP_BRAND_CUSTOMER_BINDING")))
				brandSource = "SH";

			// teaStatement gets one row per delivered line with brand, category, discount rate and
			// delivered value, plus PNT_PS and PNT_ENC computed as value minus value, i.e. zero.
			// SH takes the delivering shop's brand, else the ordering shop's; MB the main brand of
			// the class brand; otherwise the product class brand.
			RecordSet teaStatement = new RecordSet();
			if (brandControl && brandSource.equalsIgnoreCase("SH")) {
				ns.prepare(new StringBuilder().append("SELECT $IIF$(D.BRAND_ID IS NULL, C.BRAND_ID, D.BRAND_ID) AS BRAND_ID,")
						.append(" F.PROD_CAT_ID, A.DISC_RATE, A.DELIV_VAL, (A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
						.append(" (A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC FROM (((((CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM))")
						.append("INNER JOIN CUO G ON (B.CUO_NUM = G.CUO_NUM))  INNER JOIN SHOP C ON (G.SHOP_ID = C.SHOP_ID))")
						.append(" LEFT OUTER JOIN SHOP D ON (B.DELIV_WAREH_ID = D.SHOP_ID))")
						.append(" LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID))")
						.append(" LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID) WHERE A.CDO_NUM = :CDO_NUM ORDER BY $IIF$(D.BRAND_ID IS NULL, C.BRAND_ID, D.BRAND_ID)").toString());
			} else if (brandControl && brandSource.equalsIgnoreCase("MB"))
				ns.prepare(new StringBuilder().append("SELECT D.MAIN_BRAND_ID AS BRAND_ID, C.PROD_CAT_ID,")
						.append(" A.DISC_RATE, A.DELIV_VAL, (A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
						.append(" (A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC")
						.append(" FROM ((CDO_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
						.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))")
						.append(" LEFT OUTER JOIN BRAND D ON (C.BRAND_ID = D.BRAND_ID) WHERE A.CDO_NUM = :CDO_NUM ORDER BY C.BRAND_ID").toString());
			else
				ns.prepare(new StringBuilder().append("SELECT C.BRAND_ID, C.PROD_CAT_ID, A.DISC_RATE, A.DELIV_VAL,")
						.append(" (A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS, (A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC")
						.append(" FROM (CDO_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
						.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)")
						.append(" WHERE A.CDO_NUM = :CDO_NUM ORDER BY C.BRAND_ID").toString());
			ns.setString("CDO_NUM", cdoNum);

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), teaStatement);

			// With brand control, brands holds one row per brand with its delivered value and zero
			// points; for SH it is a single row for the ordering shop's brand carrying the order
			// total.
			RecordSet brands = new RecordSet();
			if (brandControl) {
				if (brandSource.equalsIgnoreCase("SH")) {
					ns.prepare(new StringBuilder().append("SELECT B.BRAND_ID, A.TTL_DELIV_VAL AS VAL,")
							.append(" (A.TTL_DELIV_VAL - A.TTL_DELIV_VAL) AS PNT_PS,")
							.append(" A.TTL_DELIV_VAL - A.TTL_DELIV_VAL AS PNT_ENC")
							.append(" FROM ((CDO A INNER JOIN CUO C ON (A.CUO_NUM = C.CUO_NUM ))")
							.append("INNER JOIN SHOP B ON (C.SHOP_ID = B.SHOP_ID)) WHERE A.CDO_NUM = :CDO_NUM AND B.BRAND_ID IS NOT NULL").toString());
					ns.setString("CDO_NUM", cdoNum);
				} else if (brandSource.equalsIgnoreCase("MB")) {
					ns.prepare(new StringBuilder().append("SELECT D.MAIN_BRAND_ID AS BRAND_ID, SUM(A.DELIV_VAL) AS VAL,")
							.append(" SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
							.append(" SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC FROM ((CDO_DTL A")
							.append(" LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
							.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))")
							.append(" LEFT OUTER JOIN BRAND D ON (C.BRAND_ID = D.BRAND_ID) WHERE A.CDO_NUM = :CDO_NUM GROUP BY D.MAIN_BRAND_ID ORDER BY D.MAIN_BRAND_ID").toString());
					ns.setString("CDO_NUM", cdoNum);
				} else {
					ns.prepare(new StringBuilder().append("SELECT C.BRAND_ID, SUM(A.DELIV_VAL) AS VAL, SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_PS,")
							.append(" SUM(A.DELIV_VAL - A.DELIV_VAL) AS PNT_ENC FROM (CDO_DTL A")
							.append(" LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))")
							.append(" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)")
							.append(" WHERE A.CDO_NUM = :CDO_NUM GROUP BY C.BRAND_ID ORDER BY C.BRAND_ID").toString());
					ns.setString("CDO_NUM", cdoNum);
				}
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), brands);
			}
			//积分计算

			BigDecimal pntPs = BigDecimal.ZERO;

			BigDecimal globalBrandPntPs = BigDecimal.ZERO;

			// Points are computed only for a real customer that has an owner.
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0 && custOwnerId != null) {
				String pntFlm = null;

				// The formula comes from the shop's period formula covering the fiscal date, else
				// the shop's own formula, else POINT_ACCUMULATION_FORMULA.
				ns.prepare(new StringBuilder().append("SELECT PNT_ACC_FML, EGC_PS_FML FROM SHOP_GP_FML")
						.append(" WHERE SHOP_ID = :SHOP_ID AND FROM_DATE <= :DATE_1 AND TO_DATE >= :DATE_2").toString());
				ns.setBigDecimal("SHOP_ID", shopId);
				ns.setDate("DATE_1", new java.sql.Date(fsclDate.getTime()));
				ns.setDate("DATE_2", new java.sql.Date(fsclDate.getTime()));
				ResultSet fmlrs = ns.executeQuery();

				if (fmlrs.next())
					pntFlm = fmlrs.getString("PNT_ACC_FML");
				fmlrs.close();

				// The shop's own formula is consulted only when no period formula applied.
				if ((pntFlm == null) || pntFlm.trim().equals("")) {
					ns.prepare("SELECT PNT_ACC_FML FROM SHOP WHERE SHOP_ID = :SHOP_ID");
					ns.setBigDecimal("SHOP_ID", shopId);

					ResultSet fmlrs1 = ns.executeQuery();
					if (fmlrs1.next())
						if ((pntFlm == null) || pntFlm.trim().equals(""))
							pntFlm = fmlrs1.getString("PNT_ACC_FML");

					fmlrs1.close();
				}

				//判断是否有默认
				if ((pntFlm == null) || pntFlm.trim().equals(""))
					pntFlm = (String) sysParameters.get("POINT_ACCUMULATION_FORMULA");

				// A formula may list |-separated variants: the first whose second character is not
				// $ is taken whole, otherwise the first starting with C is taken from its third
				// character on. E.g. 'R$a|C$b' yields 'b'; if none qualifies the formula becomes
				// empty.
				if (pntFlm.length() > 0) {
					String[] temp = pntFlm.split("\\|");
					pntFlm = "";
					for (int i = 0; i < temp.length; i++) {
						String formula = temp[i].trim();
						if (formula.indexOf('$') != 1) {// 说明是单参数
							pntFlm = formula;
							break;
						}
						//多参数且第一参数是CDO则就是提货单积分规则

						if (Character.toUpperCase(formula.charAt(0)) == 'C') {
							pntFlm = formula.substring(2);
							break;
						}
					}
				}

				// The formula is dropped when the session owner is not the customer's registration
				// unit and POINT_EFFECTIVE_SCOPE answers R for PS.
				if (pntFlm.length() > 0)
					//如果登陆客户所属公司不是注册公司，则积分不能是注册专属
					if (defaultOwnerId.compareTo(regUnitId) != 0) {
						PatternedCodeTable pct_point_effective_scope = new PatternedCodeTable((String) singleParaMap.get("POINT_EFFECTIVE_SCOPE"));
						String point_effective_scope = pct_point_effective_scope.get(new String[] { "PS" }, null);
						if (point_effective_scope != null && point_effective_scope.equalsIgnoreCase("R"))
							pntFlm = "";
					}

				if (pntFlm.length() > 0) {
					//客户当前品牌等级作变量

					String poR = (String) sysParameters.get("POINT_ROUND_RULE");
					// POINT_ROUND_RULE, when set, builds the rounding unit applied to point totals
					// further down.
					if (poR != null && poR.length() > 0)
						pointRoundUnit = new RoundUnit(poR);
					BigDecimal totalDoc = sumDoc;
					PatternedCodeTable pct = new PatternedCodeTable(pntFlm);
					//如果按品牌积分

					RecordSet custBrandRS = null;
					// With brand control the customer's per-brand grades are loaded; a brand's
					// grade replaces the general grade when the brand has a CUST_BRAND row.
					if (brandControl) {
						custBrandRS = new RecordSet();
						ns.prepare("SELECT BRAND_ID, CUST_GRD FROM CUST_BRAND WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
						ns.setBigDecimal("CUST_ID", custId);
						ns.setBigDecimal("OWNER_ID", custOwnerId);
						RecordSetHelper.loadFromResultSet(ns.executeQuery(), custBrandRS);
					}

					//只要有一个品牌其积分单位取Brand-Amount-Formula，则其他品牌系数1也没有意义

					boolean errorMessage = false;
					boolean globalWarning = false;
					// Per-line pass: the formula table is asked by brand, grade, date scope and
					// category, with the absolute line value and discount rate as its numbers.
					for (int i = 0; i < teaStatement.recordCount(); i++) {
						Record rec = teaStatement.getRecord(i);
						String brandId = rec.getField("BRAND_ID").getString();
						String prodCatId = rec.getField("PROD_CAT_ID").getString();
						BigDecimal keptDiscRate1 = rec.getField("DISC_RATE").getNumber();
						BigDecimal sumDoc1 = rec.getField("DELIV_VAL").getNumber();

						// A line's grade starts as the customer's general grade and is replaced
						// when a per-brand grade exists.
						String custBrandGrd = custGrd;
						if (custBrandRS != null) {
							int recno = custBrandRS.locate(0, "BRAND_ID", brandId, 0);
							if (recno >= 0)
								custBrandGrd = custBrandRS.getRecord(recno).getField("CUST_GRD").getString();
						}

						//根据品牌去转换积分

						String answer = pct.get(new String[] { brandId, custBrandGrd, bspDateScope, prodCatId }, new BigDecimal[] { sumDoc1.abs(), keptDiscRate1 });
						String globalRatios = null;
						if (answer != null && brandControl && globalBrandId != null) {
							// An answer may join a brand part and a global part with +, the global
							// one tagged @G; e.g. '0.01+0.005@G' gives brand ratio 0.01 and global
							// ratio 0.005.
							String[] points = answer.split("\\+");
							for (String point : points) {
								String trimmedPoint = point.trim();
								String brandType = "";
								int mark = trimmedPoint.indexOf('@');
								if (mark >= 0) {
									brandType = trimmedPoint.substring(mark + 1);
									trimmedPoint = trimmedPoint.substring(0, mark);
								}
								if (brandType.equalsIgnoreCase("G"))
									globalRatios = trimmedPoint;
								else
									answer = trimmedPoint;
							}
						}
						if (answer != null && answer.length() > 0) {
							// A single ratio multiplies the line value, e.g. 250.00 × 0.01 = 2.5
							// points, stored on the line. A two-part a:b ratio cannot be applied
							// per line and sets errorMessage, which triggers the per-brand or
							// total recomputation below.
							String[] ratios = answer.split(":");
							BigDecimal pointEgc = BigDecimal.ZERO;
							if (ratios.length == 2)
								errorMessage = true;
							else if (ratios.length == 1) {
								BigDecimal brandPntPs = sumDoc1.multiply(new BigDecimal(ratios[0].trim()));
								rec.getField("PNT_PS").setNumber(brandPntPs);
								rec.post();

								// Under brand control a line with an empty brand ID does not add
								// to the total.
								if (!brandControl || brandId.length() != 0)
									pntPs = pntPs.add(brandPntPs);
							}
						}

						// The global part is accumulated the same way; a two-part global ratio
						// sets globalWarning instead and is recomputed per brand later.
						if (brandControl && globalBrandId != null && globalRatios != null && globalRatios.length() > 0) {
							String[] ratio = globalRatios.split(":");
							BigDecimal brandPntEgc = BigDecimal.ZERO;

							if (ratio.length == 2)
								globalWarning = true;
							else if (ratio.length == 1) {
								// Global points per line are value × ratio, e.g. 250.00 × 0.005 =
								// 1.25.
								BigDecimal brandPntPs = sumDoc1.multiply(new BigDecimal(ratio[0].trim()));

								globalBrandPntPs = globalBrandPntPs.add(brandPntPs);
							}
						}
					}
					//比率1:XX，则BRAND合并总额后进行计算

					//如果按品牌算，还要加上G后按全局品牌加进去

					if (!errorMessage && brandControl) {
						// When every ratio was single-part, each line's points are added to its
						// brand row in brands.
						for (int i = 0; i < teaStatement.recordCount(); i++) {
							Record rec = teaStatement.getRecord(i);
							int recno = brands.locate(0, "BRAND_ID", rec.getField("BRAND_ID").getString(), 0);
							if (recno >= 0)
								brands.getRecord(recno).getField("PNT_PS").setNumber(brands.getRecord(recno).getField("PNT_PS").getNumber().add(rec.getField("PNT_PS").getNumber()));
						}
					}

					// Two-part ratios a:b give b points per whole a of value: floor(value / a) ×
					// b; e.g. value 1250 with 100:3 gives 12 × 3 = 36. With brand control this
					// runs per brand row, otherwise once on the order total with no brand or
					// category.
					if (errorMessage) {
						pntPs = BigDecimal.ZERO;
						if (brandControl)
							for (int i = 0; i < brands.recordCount(); i++) {
								Record rec = brands.getRecord(i);
								String brandId = rec.getField("BRAND_ID").getString();
								BigDecimal val = rec.getField("VAL").getNumber();

								String custBrandGrd = custGrd;
								if (custBrandRS != null) {
									int recno = custBrandRS.locate(0, "BRAND_ID", brandId, 0);
									if (recno >= 0)
										custBrandGrd = custBrandRS.getRecord(recno).getField("CUST_GRD").getString();
								}

								String answer = pct.get(new String[] { brandId, custBrandGrd, bspDateScope, null }, new BigDecimal[] { val.abs(), null });

								if (answer != null) {
									String[] points = answer.split("\\+");
									for (String point : points) {
										String trimmedPoint = point.trim();
										String brandType = "";
										int mark = trimmedPoint.indexOf('@');
										if (mark >= 0) {
											brandType = trimmedPoint.substring(mark + 1);
											trimmedPoint = trimmedPoint.substring(0, mark);
										}
										// Keeps the last non-global piece of the answer as the
										// brand ratio.
										if (!brandType.equalsIgnoreCase("G"))
											answer = trimmedPoint;
									}
								}

								if (answer != null && answer.length() > 0) {
									String[] ratios = answer.split(":");
									BigDecimal brandPntPs = BigDecimal.ZERO;
									if (ratios.length == 2)
										brandPntPs = val.divide(new BigDecimal(ratios[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(ratios[1].trim()));
									else if (ratios.length == 1)
										brandPntPs = val.multiply(new BigDecimal(ratios[0].trim()));

									rec.getField("PNT_PS").setNumber(brandPntPs);
									rec.post();

									pntPs = pntPs.add(brandPntPs);
								}
							}
						else {
							// Without brand control the formula must answer a:b here for the order
							// total.
							String[] answer = pct.get(new String[] { null, custGrd, bspDateScope, null }, new BigDecimal[] { totalDoc.abs(), null }).split(":");
							pntPs = totalDoc.divide(new BigDecimal(answer[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(answer[1].trim()));
						}
					}
					if (brandControl && globalBrandId != null) {
						// With a two-part global ratio the global points are recomputed per brand
						// row from each brand's global piece, using the same floor rule.
						if (globalWarning) {
							globalBrandPntPs = BigDecimal.ZERO;
							for (int i = 0; i < brands.recordCount(); i++) {
								Record rec = brands.getRecord(i);
								String brandId = rec.getField("BRAND_ID").getString();
								BigDecimal val = rec.getField("VAL").getNumber();

								String custBrandGrd = custGrd;
								if (custBrandRS != null) {
									int recno = custBrandRS.locate(0, "BRAND_ID", brandId, 0);
									if (recno >= 0)
										custBrandGrd = custBrandRS.getRecord(recno).getField("CUST_GRD").getString();
								}

								String answer = pct.get(new String[] { brandId, custBrandGrd, bspDateScope, null }, new BigDecimal[] { val.abs(), null });

								String globalRatios = null;
								if (answer != null) {
									String[] points = answer.split("\\+");
									for (String point : points) {
										String trimmedPoint = point.trim();
										String brandType = "";
										int mark = trimmedPoint.indexOf('@');
										if (mark >= 0) {
											brandType = trimmedPoint.substring(mark + 1);
											trimmedPoint = trimmedPoint.substring(0, mark);
										}
										if (brandType.equalsIgnoreCase("G"))
											globalRatios = trimmedPoint;
									}
								}

								if ((globalRatios != null) && (globalRatios.length() > 0)) {
									String[] ratios = globalRatios.split(":");
									BigDecimal brandPntPs = BigDecimal.ZERO;
									if (ratios.length == 2)
										brandPntPs = val.divide(new BigDecimal(ratios[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(ratios[1].trim()));
									else if (ratios.length == 1)
										brandPntPs = val.multiply(new BigDecimal(ratios[0].trim()));
									globalBrandPntPs = globalBrandPntPs.add(brandPntPs);
								}
							}
						}

						//全局品牌汇总积分数

						if (globalBrandPntPs.compareTo(BigDecimal.ZERO) != 0) {
							// Global points are added to the global brand's row, appending a row
							// with zero value when that brand had no delivered line.
							int recno = brands.locate(0, "BRAND_ID", globalBrandId, 0);
							if (recno >= 0) {
								brands.getRecord(recno).getField("PNT_PS").setNumber(brands.getRecord(recno).getField("PNT_PS").getNumber().add(globalBrandPntPs));
							} else {
								Record rec = brands.append();
								rec.getField("BRAND_ID").setString(globalBrandId);
								rec.getField("VAL").setNumber(BigDecimal.ZERO);
								rec.getField("PNT_PS").setNumber(globalBrandPntPs);
								rec.getField("PNT_ENC").setNumber(BigDecimal.ZERO);
								rec.post();
							}
						}
					}
				}
				// With brand control the point total is re-summed from the brand rows, each first
				// rounded by POINT_ROUND_RULE, so the global brand's row counts too; without brand
				// control only the total is rounded.
				if (brandControl) {
					pntPs = BigDecimal.ZERO;

					// Each brand row's rounded points replace its stored value, so CDO_BRAND and
					// the booking use the rounded figures.
					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						BigDecimal brandPntPs = rec.getField("PNT_PS").getNumber();

						//小数位数和点值

						if (pointRoundUnit != null) {
							brandPntPs = pointRoundUnit.round(brandPntPs);
							rec.getField("PNT_PS").setNumber(brandPntPs);
							rec.post();
						}

						pntPs = pntPs.add(brandPntPs);
					}
				} else if (pointRoundUnit != null) {
					pntPs = pointRoundUnit.round(pntPs);
				}

				//更新CDO
				BigDecimal dot = pntPs.setScale(2, BigDecimal.ROUND_HALF_UP);

				// PNT_PS is stored rounded half-up to two places, e.g. 36.125 becomes 36.13.
				ns.prepare("UPDATE CDO SET PNT_PS = :PNT_PS WHERE CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNum);
				ns.setBigDecimal("PNT_PS", dot);
				ns.executeUpdate();

				PointAccountBookerHome pointAccountBookerHome = WaiterFactory.getWaiter(PointAccountBookerHome.class);

				// Non-zero brand rows are booked with updateBrandsBalance under brand control;
				// otherwise a non-zero rounded total is booked with updateBalance. reverseDelivery
				// later books the negated values.
				if (brandControl) {
					ArrayList copies = new ArrayList();
					ArrayList species = new ArrayList();
					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						BigDecimal brandPntPs = rec.getField("PNT_PS").getNumber();
						if (brandPntPs.compareTo(BigDecimal.ZERO) != 0) {
							copies.add(rec.getField("BRAND_ID").getString());
							species.add(rec.getField("PNT_PS").getNumber());
						}
					}
					// Brand IDs and point amounts are passed as parallel arrays in brand row
					// order.
					if ((copies.size() > 0) && (!pointAccountBookerHome.updateBrandsBalance(cuoUnitId, custId, custOwnerId, financeUnitId, fsclDate, cardNum, "CDO", defaultOwnerId, cdoNum,
							(String[]) copies.toArray(new String[0]), (BigDecimal[]) species.toArray(new BigDecimal[0]), null, "", sqlResult)))
						throw new Exception((String) sqlResult.value);
				} else if ((dot != null) && (dot.compareTo(BigDecimal.ZERO) != 0))
					if (!pointAccountBookerHome.updateBalance(cuoUnitId, custId, custOwnerId, null, financeUnitId, fsclDate, cardNum, "CDO", defaultOwnerId, cdoNum, dot, BigDecimal.ZERO, "",
							sqlResult))
						throw new Exception((String) sqlResult.value);

				// Brand rows with an ID and a non-zero value or point total are saved to CDO_BRAND
				// for reverseDelivery to read back.
				if (brandControl) {
					ns.prepare(new StringBuilder().append("INSERT INTO CDO_BRAND (CDO_NUM, BRAND_ID, VAL, PNT_PS)").append(" VALUES (:CDO_NUM, :BRAND_ID, :VAL, :PNT_PS)").toString());
					ns.setString("CDO_NUM", cdoNum);
					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						if (rec.getField("BRAND_ID").getString().length() > 0 && (rec.getField("VAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("PNT_PS").getNumber().compareTo(
								BigDecimal.ZERO) != 0)) {
							ns.setString("BRAND_ID", rec.getField("BRAND_ID").getString());
							ns.setBigDecimal("VAL", rec.getField("VAL").getNumber());
							ns.setBigDecimal("PNT_PS", rec.getField("PNT_PS").getNumber());
							ns.executeUpdate();
						}
					}
				}

				// Adds the delivered total to the customer's cumulative total and last transaction
				// value, with rating points rising only for source CST_ADD_UP; reverseDelivery
				// subtracts the same amounts.
				String ratingPointSource = (String) singleParaMap.get("CUSTOMER_RATING_POINT_SOURCE");
				ns.prepare(new StringBuilder().append("UPDATE CUST SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP,")
						.append(" RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE")
						.append(" WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID").toString());
				ns.setBigDecimal("CST_ADD_UP", sumDoc);
				ns.setBigDecimal("RATING_PNT", ratingPointSource.equalsIgnoreCase("CST_ADD_UP") ? sumDoc : BigDecimal.ZERO);
				ns.setBigDecimal("LAST_TX_VAL", sumDoc);
				ns.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
				ns.setBigDecimal("CUST_ID", custId);
				ns.setBigDecimal("OWNER_ID", custOwnerId);
				// Per-brand totals are updated only when exactly one customer row changed and
				// brand control is on; brand rows without an ID or with zero value are skipped.
				if (ns.executeUpdate() == 1 && brandControl) {
					String customerInitialGrade = (String) singleParaMap.get("CUSTOMER_INITIAL_GRADE");
					NamedStatement ns2 = null;
					NamedStatement ns3 = null;
					for (int i = 0; i < brands.recordCount(); i++) {
						Record rec = brands.getRecord(i);
						if ((rec.getField("BRAND_ID").getString().length() > 0) && (rec.getField("VAL").getNumber().compareTo(BigDecimal.ZERO) != 0)) {
							BigDecimal val = rec.getField("VAL").getNumber();
							String brandId = rec.getField("BRAND_ID").getString();

							// The update and insert statements are prepared on first use and
							// closed after the loop.
							if (ns2 == null) {
								ns2 = new NamedStatement(TxUnit.getConnection());
								ns2.prepare(new StringBuilder().append("UPDATE CUST_BRAND SET CST_ADD_UP = CST_ADD_UP + :CST_ADD_UP,")
										.append(" RATING_PNT = $IIF$(RATING_PNT IS NULL, 0, RATING_PNT) + :RATING_PNT, LAST_TX_VAL = :LAST_TX_VAL, LAST_TX_DATE = :LAST_TX_DATE")
										.append(" WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND BRAND_ID = :BRAND_ID").toString());
								ns2.setBigDecimal("CUST_ID", custId);
								ns2.setBigDecimal("OWNER_ID", custOwnerId);
							}
							ns2.setBigDecimal("CST_ADD_UP", val);
							ns2.setBigDecimal("RATING_PNT", ratingPointSource.equalsIgnoreCase("CST_ADD_UP") ? val : BigDecimal.ZERO);
							ns2.setBigDecimal("LAST_TX_VAL", val);
							ns2.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
							ns2.setString("BRAND_ID", brandId);

							// When no CUST_BRAND row exists one is inserted, graded by
							// CUSTOMER_INITIAL_GRADE for the brand when that gives a grade, with
							// that grade's discount rate; otherwise with the grade and rate
							// already held.
							if (ns2.executeUpdate() == 0) {
								if ((customerInitialGrade != null) && (customerInitialGrade.length() > 0)) {
									PatternedCodeTable pct = new PatternedCodeTable((String) singleParaMap.get("CUSTOMER_INITIAL_GRADE"));
									custGrd = pct.get(new String[] { brandId }, null);

									if ((custGrd != null) && (custGrd.length() > 0)) {
										ns.prepare("SELECT DISC_RATE FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
										ns.setString("CUST_GRD", custGrd);
										ResultSet temp = ns.executeQuery();
										if (temp.next())
											keptDiscRate = temp.getBigDecimal("DISC_RATE");
										temp.close();
									}
								}

								if (ns3 == null) {
									ns3 = new NamedStatement(TxUnit.getConnection());
									ns3.prepare(new StringBuilder().append("INSERT INTO CUST_BRAND (CUST_ID, OWNER_ID, BRAND_ID,")
											.append(" CST_ADD_UP, PNT_ADD_UP, PNT_AVL, RATING_PNT, LAST_TX_VAL, LAST_TX_DATE, CUST_GRD, DISC_RATE) VALUES")
											.append(" (:CUST_ID, :OWNER_ID, :BRAND_ID, :CST_ADD_UP, 0, 0, :RATING_PNT, :LAST_TX_VAL, :LAST_TX_DATE, :CUST_GRD, :DISC_RATE)").toString());
									ns3.setBigDecimal("CUST_ID", custId);
									ns3.setBigDecimal("OWNER_ID", custOwnerId);
								}
								ns3.setString("BRAND_ID", brandId);
								ns3.setBigDecimal("CST_ADD_UP", val);
								ns3.setBigDecimal("RATING_PNT", ratingPointSource.equalsIgnoreCase("CST_ADD_UP") ? val : BigDecimal.ZERO);
								ns3.setBigDecimal("LAST_TX_VAL", val);
								ns3.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
								ns3.setString("CUST_GRD", custGrd);
								ns3.setBigDecimal("DISC_RATE", keptDiscRate);
								ns3.executeUpdate();
							}
						}
					}
					if (ns2 != null)
						ns2.close();
					if (ns3 != null)
						ns3.close();
				}

				//即时升/降级

				params = new HashMap();
				params.put("OWNER_ID", custOwnerId);
				// Instant rating runs per brand row with its value under brand control, otherwise
				// once with the delivered total.
				if (BoolStr.getBoolean(sysParameter.getValueByEnv("CUSTOMER_INSTANT_RATING", params))) {
					CustomerRatingHome custRating = WaiterFactory.getWaiter(CustomerRatingHome.class);
					HashMap kwargs = new HashMap();
					VariantHolder result = new VariantHolder();

					if (brandControl)
						for (int i = 0; i < brands.recordCount(); i++) {
							Record rec = brands.getRecord(i);
							kwargs.put("BRAND_ID", rec.getField("BRAND_ID").getString());
							kwargs.put("CST_VAL", rec.getField("VAL").getNumber());
							if (!custRating.instantRate(new Object[] { custId, custOwnerId }, kwargs, result, sqlResult))
								throw new Exception((String) sqlResult.value);
						}
					else {
						kwargs.put("CST_VAL", sumDoc);

						if (!custRating.instantRate(new Object[] { custId, custOwnerId }, kwargs, result, sqlResult))
							throw new Exception((String) sqlResult.value);
					}
				}
			}

			//作废增值税发票

			if (docCivNum != null && docCivNum.length() > 0) {
				// An existing invoice is abolished when any line's ordered quantity differs from
				// its delivered quantity, a null delivered quantity counting as zero.
				ns.prepare(new StringBuilder().append("SELECT COUNT(*) AS CNT FROM (CDO A")
						.append(" INNER JOIN CDO_DTL B ON (A.CDO_NUM = B.CDO_NUM))")
						.append(" WHERE A.CDO_NUM = :CDO_NUM AND B.QTY <> $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)").toString());
				ns.setString("CDO_NUM", cdoNum);
				ResultSet rs2 = ns.executeQuery();
				boolean cnt = false;
				if (rs2.next())
					if (rs2.getInt("CNT") > 0)
						cnt = true;
				rs2.close();

				if (cnt) {
					// The abolish runs under the owner picked by the retail site: the customer
					// order's unit for SH, the main store's owner for MS, otherwise the delivering
					// unit. The session owner is restored in finally.
					BigDecimal stoUnitId = rtSite.equals("SH") ? cuoUnitId : rtSite.equals("MS") ? mainStoreOwnerId : ownerId;
					CustomerInvoiceHome cold = WaiterFactory.getWaiter(CustomerInvoiceHome.class);
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", stoUnitId);
					try {
						if (!cold.abolish(docCivNum, null, sqlResult))
							throw new Exception((String) sqlResult.value);
					} finally {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", defaultOwnerId);
					}
				}
			}

			// A new invoice is created when the customer order requires one, the auto-generate
			// site is SD or TA, the order has no invoice and the receipt quantities sum to
			// non-zero; e.g. lines of 2 and -2 sum to zero and create none.
			String autoGenSite = sysParameter.getValue("CUSTOMER_INVOICE_AUTO_GENERATE_SITE");
			BigDecimal totalQty = new BigDecimal(0);
			for (int i = 0; i < cdoDtls.recordCount(); i++)
				totalQty = totalQty.add(cdoDtls.getRecord(i).getField("QTY").getNumber());
			if (BoolStr.getBoolean(civReqd) && (autoGenSite.equals("SD") || autoGenSite.equals("TA")) && docCivNum == null && totalQty.compareTo(BigDecimal.ZERO) != 0)
				createInvoiceFromOrder(cdoNum);

			// Records the take-away on the customer order with the same receipt.
			if (cuoNum != null && cuoNum.length() > 0) {
				CustomerOrderHome customerOrder = WaiterFactory.getWaiter(CustomerOrderHome.class);

				// A failed take-away throws its message and the whole settlement rolls back.
				if (!customerOrder.takeAway(cuoNum, receipt, sqlResult))
					throw new Exception((String) sqlResult.value);
			}

			// Subtracts the delivered total and its threshold part from the customer order's
			// balances; reverseDelivery adds them back.
			ns.prepare(new StringBuilder().append("UPDATE CUO SET AP_BAL = AP_BAL - :AP_BAL, AP_TH_BAL = AP_TH_BAL - :AP_TH_BAL").append(" WHERE CUO_NUM = :CUO_NUM ").toString());
			ns.setString("CUO_NUM", cuoNum);
			ns.setBigDecimal("AP_BAL", ttlVal);
			ns.setBigDecimal("AP_TH_BAL", stlThVal);
			ns.executeUpdate();

		}

		ns.close();
	}

	/**
	 * Reverses takeAway: moves HO back to DG, then calls reverseDelivery with balances reversed
	 * only for delivery way D, matching the flag takeAway passes to settlement; delivered
	 * quantities are always cleared.
	 */
	public boolean reverseTakeAway(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			// Succeeds only for a non-suspended order at HO.
			ns.prepare("UPDATE CDO "    //$NON-NLS-1$
				+"SET PROGRESS = :NEW_PROGRESS "    //$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "    //$NON-NLS-1$
				+"AND PROGRESS = :PROGRESS "    //$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");    //$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);    //$NON-NLS-1$
			ns.setString("NEW_PROGRESS","DG");    //$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("PROGRESS","HO");    //$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");    //$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_TAKE_AWAY"),DataModel.getDefault().getCaption("CDO"),cdo_num)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// The delivery way is read after the update; the order row must exist.
			ns.prepare("SELECT DELIV_WAY FROM CDO WHERE CDO_NUM = :CDO_NUM");    //$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);    //$NON-NLS-1$
			ResultSet rs=ns.executeQuery();
			rs.next();
			String deliv_way=rs.getString("DELIV_WAY");
			rs.close();
			ns.close();

			reverseDelivery(cdo_num,false,deliv_way.equals("D"));    //$NON-NLS-1$

			// WedgeManager is called with this class name plus the operation name and the key once
			// the work has succeeded; most operations below follow the same pattern.
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()+".reverseTakeAway",key); //$NON-NLS-1$

			return true;
		}
		catch(Exception ex) {
			// Any exception becomes a formatted message in hErrMsg, and the transaction is marked
			// for rollback so every write above is undone.
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Stores the courier receipt number from info's first record on an order at HO or DD that is
	 * not suspended.
	 */
	public boolean dispatch(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			// PROGRESS = PROGRESS changes nothing; the affected-row count only tells whether the
			// order meets the state conditions.
			ns.prepare("UPDATE CDO "
				+"SET PROGRESS = PROGRESS "
				+"WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROGRESS1, :PROGRESS2) "
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("PROGRESS1","HO");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("PROGRESS2","DD");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_DISPATCH"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}

			// info must be a RecordSet with at least one record carrying CRR_NUM.
			String crr_num=((RecordSet)info).getRecord(0).getField("CRR_NUM").getString();	//$NON-NLS-1$

			ns.prepare("UPDATE CDO SET CRR_NUM = :CRR_NUM WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("CRR_NUM",crr_num);	//$NON-NLS-1$
			ns.executeUpdate();
			ns.close();

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears the courier receipt number of any non-suspended order, whatever its progress.
	 */
	public boolean reverseDispatch(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_DISPATCH"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}

			ns.prepare("UPDATE CDO SET CRR_NUM = NULL WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.executeUpdate();
			ns.close();

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 依据任务单开具销售单
	 * 
	 * @param hErrMsg 用于返回错误信息
	 */
	public boolean invoice(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			// Only an effective, non-suspended order with no invoice yet may be invoiced.
			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
					+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
					+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
					+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
					+"AND CIV_NUM IS NULL "	//$NON-NLS-1$
					+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						messages.getString("MSG_DOC_CAN_NOT_INVOICE"),	//$NON-NLS-1$
						DataModel.getDefault().getCaption("CDO"),	//$NON-NLS-1$
						cdo_num));
			}
			
			RecordSet rs = (RecordSet) info;
			// info's first record supplies the invoice number and value to record.
			String civNum = rs.getRecord(0).getField("CIV_NUM").getString(); //$NON-NLS-1$
			BigDecimal ttl_val = rs.getRecord(0).getField("TTL_VAL").getNumber(); //$NON-NLS-1$
            
			ns.prepare("SELECT TTL_VAL, TTL_DELIV_VAL, TTL_RTN_VAL, PROGRESS FROM CDO WHERE CDO_NUM = :CDO_NUM");	//$NON-NLS-1$
			ns.setString("CDO_NUM", cdo_num);	//$NON-NLS-1$
			ResultSet argSet = ns.executeQuery();
			argSet.next();
			BigDecimal ttl_val_old    = argSet.getBigDecimal("TTL_VAL");	//$NON-NLS-1$
			BigDecimal deliv_val      = argSet.getBigDecimal("TTL_DELIV_VAL");	//$NON-NLS-1$
			BigDecimal rtn_val        = argSet.getBigDecimal("TTL_RTN_VAL");	//$NON-NLS-1$
			String     progress       = argSet.getString("PROGRESS");	//$NON-NLS-1$
			argSet.close();
			// Expected value: order total less returns at CK or DG, otherwise delivered total less
			// returns. E.g. delivered 500 and returned 120 expect 380, so an invoice of 400 is
			// rejected.
			BigDecimal ttl_val_param = new BigDecimal(0);
			if(progress.equals("CK") || progress.equals("DG")) {	//$NON-NLS-1$ //$NON-NLS-2$
				ttl_val_param = ttl_val_old.subtract(rtn_val);
			} else {
				ttl_val_param = deliv_val.subtract(rtn_val);
			}
            
			// The invoice value must match the order value less returns
			if (ttl_val.compareTo(ttl_val_param) != 0) {
				throw new Exception(messages.getString("MSG_CIV_VAL_NOT_VALID")); //$NON-NLS-1$
			}
            
			ns.prepare("UPDATE CDO SET CIV_NUM = :CIV_NUM WHERE CDO_NUM = :CDO_NUM "); //$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num); //$NON-NLS-1$
			ns.setString("CIV_NUM",civNum); //$NON-NLS-1$
			ns.executeUpdate();
			ns.close();
			
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Unlinks the invoice from an effective, non-suspended order; the invoice document itself is
	 * left as it is.
	 */
	public boolean reverseInvoice(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_INVOICE"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}

			ns.prepare("UPDATE CDO SET CIV_NUM = NULL WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.executeUpdate();
			ns.close();

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Records goods handed back: info[0] lines are written into RTN_QTY and RTN_VAL, header return
	 * totals are refreshed, returns above delivery are refused, and any invoice is abolished and
	 * unlinked.
	 */
	public boolean giveBack(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat
						.format(
							messages.getString("MSG_DOC_CAN_NOT_GIVE_BACK"),	//$NON-NLS-1$
							DataModel.getDefault().getCaption("CDO"),	//$NON-NLS-1$
							cdo_num));
			}

			RecordSet[] rs =(RecordSet[])info; 
			
			// fillIn maps the lines' QTY and VAL onto RTN_QTY and RTN_VAL of this order's lines,
			// and aggregate sums them into TTL_RTN_QTY and TTL_RTN_VAL on CDO.
			ResolveHelper rh=new ResolveHelper();
			HashMap<String, String> map=new HashMap<String, String>();
			rh.db=TxUnit.getConnection();
			rh.table="CDO_DTL";    //$NON-NLS-1$
			HashMap<String, String> fvs=new HashMap<String, String>();
			fvs.put("CDO_NUM",cdo_num);    //$NON-NLS-1$
			rh.foreignKeyValues=fvs;
			map.put("RTN_QTY","QTY");    //$NON-NLS-1$    //$NON-NLS-2$
			map.put("RTN_VAL","VAL");    //$NON-NLS-1$    //$NON-NLS-2$
			rh.map=map;
			rh.fillIn(rs[0],new String[]{"QTY","VAL"},null);    //$NON-NLS-1$    //$NON-NLS-2$
			map.clear();
            
			ResolveHelper.Aggregate[] array=new ResolveHelper.Aggregate[]{
				new ResolveHelper.Aggregate(0,"RTN_QTY","TTL_RTN_QTY"),    //$NON-NLS-1$    //$NON-NLS-2$
				new ResolveHelper.Aggregate(0,"RTN_VAL","TTL_RTN_VAL")    //$NON-NLS-1$    //$NON-NLS-2$
			};
            
			rh.aggregate(array,"CDO");    //$NON-NLS-1$
         
			//增加控制设定如果回单数量大于发货数量不允许退货
			ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL A WHERE A.CDO_NUM = :CDO_NUM AND A.RTN_QTY > A.DELIV_QTY");	//$NON-NLS-1$
			ns.setString("CDO_NUM", cdo_num);	//$NON-NLS-1$
			ResultSet error = ns.executeQuery();
			// One line whose returned quantity exceeds its delivered quantity fails the whole
			// call, e.g. delivered 2 and returned 3.
			if(error.next() && error.getInt("CNT")>0) {
				throw new Exception(messages.getString("MSG_RTN_QTY_CAN_NOT_GREATER_THAN_DELIV_QTY"));	//$NON-NLS-1$
			}

			ns.prepare("SELECT A.CUO_NUM, A.CRR_NUM, A.CIV_NUM FROM " +
							  "(CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
							  "WHERE A.CDO_NUM = :CDO_NUM");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ResultSet set=ns.executeQuery();

			set.next();
			String civ_num = set.getString("CIV_NUM");	//$NON-NLS-1$
			set.close();

			if(civ_num!=null && civ_num.length()>0) {
				// The abolish reports into hErrMsg itself, whose value is then thrown.
				CustomerInvoiceHome waiter=WaiterFactory.getWaiter(CustomerInvoiceHome.class);
				if(!waiter.abolish(civ_num,null,hErrMsg)) {
					throw new Exception(hErrMsg.value);
				}
            	
				ns.prepare("UPDATE CDO SET CIV_NUM = NULL WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
				ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
				ns.executeUpdate();
			}

			ns.close();
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()+".giveBack",key);	//$NON-NLS-1$

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Writes info[0] into the returned fields and refreshes the totals exactly as giveBack does,
	 * without the quantity check or invoice step.
	 */
	public boolean reverseGiveBack(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_GIVE_BACK"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}
			
			RecordSet[] rs =(RecordSet[])info; 
			
			ResolveHelper rh=new ResolveHelper();
			HashMap<String, String> map=new HashMap<String, String>();
			rh.db=TxUnit.getConnection();
			rh.table="CDO_DTL";    //$NON-NLS-1$
			HashMap<String, String> fvs=new HashMap<String, String>();
			fvs.put("CDO_NUM",cdo_num);    //$NON-NLS-1$
			rh.foreignKeyValues=fvs;
			map.put("RTN_QTY","QTY");    //$NON-NLS-1$    //$NON-NLS-2$
			map.put("RTN_VAL","VAL");    //$NON-NLS-1$    //$NON-NLS-2$
			rh.map=map;
			rh.fillIn(rs[0],new String[]{"QTY","VAL"},null);    //$NON-NLS-1$    //$NON-NLS-2$
			map.clear();
			ResolveHelper.Aggregate[] array=new ResolveHelper.Aggregate[]{
				new ResolveHelper.Aggregate(0,"RTN_QTY","TTL_RTN_QTY"),    //$NON-NLS-1$    //$NON-NLS-2$
				new ResolveHelper.Aggregate(0,"RTN_VAL","TTL_RTN_VAL")    //$NON-NLS-1$    //$NON-NLS-2$
			};
			rh.aggregate(array,"CDO");    //$NON-NLS-1$

			ns.close();
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()+".reverseGiveBack",key);	//$NON-NLS-1$

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Creates, confirms, checks and posts a customer invoice for the order's totals, with a
	 * passkey and with the session owner switched to the invoicing unit; both are restored in
	 * finally.
	 */
	private void createInvoiceFromOrder(String cdo_num) throws Exception {
		SysUserPaHome cntpa=WaiterFactory.getWaiter(SysUserPaHome.class);
		boolean hasPassKey=cntpa.hasPasskey();
		VariantHolder<String> hErrMsg=new VariantHolder<String>();
		// Saved so the finally block can restore the session owner after the switch below.
		BigDecimal contextOwnerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");    //$NON-NLS-1$
		try {
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());
			cntpa.grantPasskey();

			// The order row must exist, and RT_SITE must be set since it is compared directly.
			ns.prepare("SELECT A.CUO_NUM, B.UNIT_ID AS CUO_UNIT_ID, "    //$NON-NLS-1$
				+"A.DELIV_UNIT_ID, D.OWNER_ID AS MAIN_STORE_OWNER_ID, "    //$NON-NLS-1$
				+"A.FWDR_ID, B.CIV_TITLE, B.CIV_CNT, A.DELIV_WAY, A.TTL_QTY, "    //$NON-NLS-1$
				+"A.TTL_VAL, C.RT_SITE FROM "    //$NON-NLS-1$
				+"((("    //$NON-NLS-1$
				+"CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) "    //$NON-NLS-1$
				+"LEFT OUTER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) "    //$NON-NLS-1$
				+"LEFT OUTER JOIN SHOP D ON (C.MAIN_STORE_ID = D.SHOP_ID)) "    //$NON-NLS-1$
				+"WHERE A.CDO_NUM = :CDO_NUM");    //$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);    //$NON-NLS-1$
			ResultSet rs=ns.executeQuery();
			rs.next();
			BigDecimal cuo_unit_id=rs.getBigDecimal("CUO_UNIT_ID");    //$NON-NLS-1$
			BigDecimal main_store_owner_id=rs.getBigDecimal("MAIN_STORE_OWNER_ID");    //$NON-NLS-1$
			String cuo_num=rs.getString("CUO_NUM");    //$NON-NLS-1$
			String civ_title=rs.getString("CIV_TITLE");    //$NON-NLS-1$
			String civ_cnt=rs.getString("CIV_CNT");    //$NON-NLS-1$
			String deliv_way=rs.getString("DELIV_WAY");    //$NON-NLS-1$
			BigDecimal fwdr_id=rs.getBigDecimal("FWDR_ID");    //$NON-NLS-1$
			BigDecimal deliv_unit_id=rs.getBigDecimal("DELIV_UNIT_ID");    //$NON-NLS-1$
			BigDecimal ttl_qty=rs.getBigDecimal("TTL_QTY");    //$NON-NLS-1$
			BigDecimal ttl_val=rs.getBigDecimal("TTL_VAL");    //$NON-NLS-1$

			String rt_site=rs.getString("RT_SITE");    //$NON-NLS-1$
			rs.close();

			// The invoicing unit depends on the retail site of the contract
			BigDecimal invoiceOwnerId;
			if(rt_site.equals("SH")){    //$NON-NLS-1$
				invoiceOwnerId=cuo_unit_id;
			}
			else if(rt_site.equals("MS")){    //$NON-NLS-1$
				invoiceOwnerId=main_store_owner_id;
			}
			else{
				invoiceOwnerId=deliv_unit_id;
			}

			// The invoice home runs under the invoicing unit as session owner: the customer
			// order's unit for SH, the main store's owner for MS, otherwise the delivering unit.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",invoiceOwnerId);    //$NON-NLS-1$

			CustomerInvoiceHome wr=WaiterFactory.getWaiter(CustomerInvoiceHome.class);
			VariantHolder<Object> hStru=new VariantHolder<Object>();
			// The invoice structure is a single record set that receives one header record.
			hStru.value=new RecordSet();
			if(!wr.getStructure(hStru,hErrMsg)) {
				throw new Exception(hErrMsg.value);
			}
			RecordSet rsStru=(RecordSet)hStru.value;

			Record r=rsStru.append();
			r.getField("UNIT_ID").setNumber(invoiceOwnerId);    //$NON-NLS-1$
			r.getField("CUO_NUM").setString(cuo_num);    //$NON-NLS-1$
			r.getField("CDO_NUM").setString(cdo_num);    //$NON-NLS-1$
			r.getField("DELIV_WAY").setString(deliv_way);    //$NON-NLS-1$
			r.getField("TTL_QTY").setNumber(ttl_qty);    //$NON-NLS-1$
			r.getField("TTL_VAL").setNumber(ttl_val);    //$NON-NLS-1$
			// Title, content and forwarder are set only when present, so empty values leave the
			// structure's defaults.
			if(civ_title!=null&&civ_title.length()>0) {
				r.getField("CIV_TITLE").setString(civ_title);    //$NON-NLS-1$
			}
			if(civ_cnt!=null&&civ_cnt.length()>0) {
				r.getField("CIV_CNT").setString(civ_cnt);    //$NON-NLS-1$
			}
			if(fwdr_id!=null) {
				r.getField("FWDR_ID").setNumber(fwdr_id);    //$NON-NLS-1$
			}
			r.post();

			DeltaRecordSet rsCre=new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(rsStru,rsCre);
			VariantHolder<Object> hKey=new VariantHolder<Object>();
			// Each step stops the method at its first failure and throws that step's message.
			if(!wr.add(null,rsCre,hKey,null,hErrMsg)) {
				throw new Exception(hErrMsg.value);
			}
			if(!wr.confirm(hKey.value,null,hErrMsg)) {
				throw new Exception(hErrMsg.value);
			}
			if(!wr.check(hKey.value,null,hErrMsg)) {
				throw new Exception(hErrMsg.value);
			}
			if(!wr.post(hKey.value,null,hErrMsg)) {
				throw new Exception(hErrMsg.value);
			}
		}
		finally {
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",contextOwnerId);    //$NON-NLS-1$
			if(!hasPassKey) {
				cntpa.revokePasskey();
			}
		}
	}

	/**
	 * Returns the last element of content that numerically equals any non-empty element of match,
	 * scanning both from the end; null when either array is null or nothing matches. E.g. content
	 * ['1','5','9'] and match ['1','5','7'] give 5. deliver passes two hierarchy paths, so the
	 * result is their deepest shared unit.
	 */
	private BigDecimal findMatchingValue(String[] content, String[] match) {
		if(content!=null && match!=null) {
			for(int iDtl=content.length-1;iDtl>=0;iDtl--) {
				if(content[iDtl].length()!=0) {
					BigDecimal bdRtnVal=new BigDecimal(content[iDtl]);
					for(int i=match.length-1;i>=0;i--) {
						if(match[i].length()!=0) {
							BigDecimal bdCmpVal=new BigDecimal(match[i]);
							if(bdRtnVal.compareTo(bdCmpVal)==0) {
								return bdRtnVal;
							}
						}
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Binds one RTT_PATH row for this CDO and executes the INSERT already prepared on ns by the
	 * caller; nStepNum is the row's sequence and tx_date is stored as a java.sql.Date.
	 */
	private void insertStepRecord(NamedStatement ns, String rcc_id,
		String doc_num, BigDecimal unit_id, BigDecimal cpd_unit_id,
		String dr_type, String rt_tf_dir, Date tx_date, int nStepNum
	) throws SQLException {
		ns.setString("RCC_ID",rcc_id);    //$NON-NLS-1$
		ns.setString("DOC_TYPE","CDO");    //$NON-NLS-1$ //$NON-NLS-2$
		ns.setString("DOC_NUM",doc_num);    //$NON-NLS-1$
		ns.setBigDecimal("STEP_NUM",new BigDecimal(nStepNum));    //$NON-NLS-1$
		ns.setBigDecimal("UNIT_ID",unit_id);    //$NON-NLS-1$
		ns.setBigDecimal("CPD_UNIT_ID",cpd_unit_id);    //$NON-NLS-1$
		ns.setString("DR_TYPE",dr_type);    //$NON-NLS-1$
		ns.setString("RT_TF_DIR",rt_tf_dir);    //$NON-NLS-1$
		ns.setDate("TX_DATE",new java.sql.Date(tx_date.getTime()));    //$NON-NLS-1$
		ns.executeUpdate();
	}

	/**
	 * 撤销发货
	 * @param key Object 订货单号，类型为String型
	 * @param extra Object 扩展数据
	 * @param message VariantHolder 传递错误信息的容器
	 * @return boolean 成功为true，失败为false
	 */
	public boolean reverseDeliver(Object key, Object extra,
			VariantHolder<String> message) {
		try {
			String cdoNum = (String) key;
			NamedStatement sth = new NamedStatement(TxUnit.getConnection());
			// Only a non-suspended order at DD moves back to HO.
			sth
					.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS "
							+ "WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
			sth.setString("CDO_NUM", cdoNum);
			sth.setString("NEW_PROGRESS", "HO");
			sth.setString("PROGRESS", "DD");
			sth.setString("SUSPENDED", "F");
			if (sth.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						new Object[] {
								DataModel.getDefault().getCaption("CDO"),
								cdoNum }));
			}
			// The inner join to RCC requires the customer order to belong to a retail circle; the
			// row must exist.
			sth
					.prepare("SELECT A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.FSCL_DATE, A.DELIV_FSCL_UNIT_ID, B.RCC_ID, R.RT_SITE FROM "
							+ "((CDO A INNER JOIN CUO B ON(A.CUO_NUM = B.CUO_NUM)) "
							+ "INNER JOIN RCC R ON (B.RCC_ID = R.RCC_ID)) WHERE CDO_NUM = :CDO_NUM");
			sth.setString("CDO_NUM", cdoNum);
			ResultSet rs = sth.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal delivFsclUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
			String rccId = rs.getString("RCC_ID");
			String rtSite = rs.getString("RT_SITE");
			java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
			rs.close();
			//检查结算状态
			RetailSettleHome rsh = WaiterFactory
			.getWaiter(RetailSettleHome.class);
			// checkStatus must accept the circle, fiscal unit and fiscal date before stock is
			// touched; otherwise its message is thrown.
			if (!rsh.checkStatus(rccId, delivFsclUnitId, fsclDate, message)) {
				throw new Exception(message.value);	
			}
			//修改仓库库存
			RecordSet products = new RecordSet();
			sth
					.prepare("SELECT A.PROD_ID, A.QTY, C.STK_ADOPTED FROM "
							+ "(CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN "
							+ "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.CDO_NUM = :CDO_NUM");
			sth.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(sth.executeQuery(), products);
			StockHome sh = WaiterFactory.getWaiter(StockHome.class);
			// Registers the lines again as pending CM stock against the global unit in the
			// delivering warehouse, as check does and deliver releases.
			if (!sh.registerPending(delivWarehId, "CM",
					"CDO", Global.GLOBAL_ID, cdoNum, products, false,
					message)) {
				throw new Exception(message.value);
			}
			// Path steps are removed only for non-WH sites, the only sites for which deliver
			// writes them.
			if (!rtSite.equals("WH")) {
				sth.prepare("DELETE FROM RTT_PATH "
						+ "WHERE RCC_ID = :RCC_ID AND DOC_TYPE = :DOC_TYPE AND DOC_NUM = :DOC_NUM");
				sth.setString("RCC_ID", rccId);
				sth.setString("DOC_TYPE", "CDO");
				sth.setString("DOC_NUM", cdoNum);
				sth.executeUpdate();
			}
			sth.close();
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
					+ ".reverseDeliver", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 开始配货
	 * @param key Object 订货单号，类型为String型
	 * @param message VariantHolder 传递错误信息的容器
	 * @return boolean 成功为true，失败为false
	 */
	public boolean startDeliver(Object key, VariantHolder<String> message) {
		try {
			String cdoNum = (String) key;
			NamedStatement sth = new NamedStatement(TxUnit.getConnection());
			// First guard: not suspended and not refused, in any progress.
			sth.prepare("UPDATE CDO SET PROGRESS = PROGRESS "
					+ "WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND RFS_KIND IS NULL");
			sth.setString("CDO_NUM", cdoNum);
			sth.setString("SUSPENDED", "F");
			if (sth.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
						new Object[] {
								DataModel.getDefault().getCaption("CDO"),
								cdoNum }));
			}
			// Loads the delivery and customer address data used for the invoice and the courier
			// receipt.
			sth
					.prepare("SELECT A.CUO_NUM, A.FWDR_ID, B.CIV_REQD, A.DELIV_WAY, "
							+ "A.DELIV_WAREH_ID, A.FCH_SHOP_ID, B.RCC_ID, B.FREE_PSTG, "
							+ "A.PROGRESS, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, "
							+ "A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, "
							+ "A.CUST_COM, A.REMARKS "
							+ "FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			sth.setString("CDO_NUM", cdoNum);
			RecordSet data = new RecordSet();
			RecordSetHelper.loadFromResultSet(sth.executeQuery(), data);
			Record record = data.getRecord(0);
			String civReqd = record.getField("CIV_REQD").getString();
			String delivWay = record.getField("DELIV_WAY").getString();
			BigDecimal fwdrId = !record.getField("FWDR_ID").isNull() ? record
					.getField("FWDR_ID").getNumber() : null;
			BigDecimal delivWarehId = record.getField("DELIV_WAREH_ID")
					.getNumber();
			BigDecimal fschShopId = record.getField("FCH_SHOP_ID").getNumber();
			String rccId = record.getField("RCC_ID").getString();
			String freePstg = record.getField("FREE_PSTG").getString();
			String progress = record.getField("PROGRESS").getString();
			// Second guard: CK or UT for home delivery or for pick-up at a shop other than the
			// delivering warehouse, or PK for pick-up at the delivering warehouse itself.
			sth.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE "
					+ "CDO_NUM = :CDO_NUM AND "
					+ "((PROGRESS IN (:PROG1, :PROG12) AND (DELIV_WAY = :DELIV_WAY1 OR (DELIV_WAY = :DELIV_WAY2 AND DELIV_WAREH_ID <> FCH_SHOP_ID)))  OR "
					+ "(PROGRESS = :PROG2 AND (DELIV_WAY = :DELIV_WAY3 AND DELIV_WAREH_ID = FCH_SHOP_ID))) "
					+ "AND SUSPENDED = :SUSPENDED");
			sth.setString("CDO_NUM", cdoNum);
			// An order already at PK stays at PK; any other allowed order moves to DG.
			if (!progress.equals("PK")) {//配货后配单
				sth.setString("NEW_PROGRESS", "DG");
			} else { //拣货后配货
				sth.setString("NEW_PROGRESS", "PK");
			}
			sth.setString("DELIV_WAY1", "D");
			sth.setString("DELIV_WAY2", "S");
			sth.setString("DELIV_WAY3", "S");
			sth.setString("PROG1", "CK");
			sth.setString("PROG12", "UT");
			sth.setString("PROG2", "PK");
			sth.setString("SUSPENDED", "F");
			if (sth.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
						new Object[] {
								DataModel.getDefault().getCaption("CDO"),
								cdoNum }));
			}
			//准备数据
			SysUserPaHome suph = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String civSite = sph
					.getValue("CUSTOMER_INVOICE_AUTO_GENERATE_SITE");
			//生成发票
			if (BoolStr.getBoolean(civReqd)
					&& civSite.equals("DG")) {
				// An invoice is created at this step when the customer order requires one and the
				// auto-generate site is DG.
				createInvoiceFromOrder(cdoNum);
			}
			// && binds tighter than ||, so a courier receipt is made for delivery way D, or for S
			// when the pick-up shop differs from the delivering warehouse.
			if (delivWay.equals("D")
					|| delivWay.equals("S")
					&& fschShopId.compareTo(delivWarehId) != 0) { //送货上门自动生成快递单
				CourierReceiptHome crh = WaiterFactory
						.getWaiter(CourierReceiptHome.class);
				VariantHolder vh = new VariantHolder();
				vh.value = new RecordSet[] {
						new RecordSet(), new RecordSet() };
				if (!crh.getStructure(vh, message)) {
					throw new Exception(message.value);
				}
				RecordSet delvDl = ((RecordSet[]) vh.value)[0], payDl = ((RecordSet[]) vh.value)[1];
				Record delv = delvDl.append();
				if (fwdrId != null) {
					delv.getField("FWDR_ID").setNumber(fwdrId);
				}
				// Sender details come from the delivering warehouse; a failed read leaves them
				// empty instead of failing the call.
				if (delivWarehId != null) {
					delv.getField("WAREH_ID").setNumber(delivWarehId);
					WarehouseHome wh = WaiterFactory
							.getWaiter(WarehouseHome.class);
					vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					if (wh.get(delivWarehId, vh, message)) {
						Record wr = ((RecordSet) vh.value).getRecord(0);
						delv.getField("ORIGIN").setString(wr.getField("CITY").getString());
						delv.getField("FROM_PSTD").setString(wr.getField("POSTCODE").getString());
						delv.getField("FROM_PVN").setString(wr.getField("PROVINCE").getString());
						delv.getField("FROM_CTY").setString(wr.getField("CITY").getString());
						delv.getField("FROM_DIST").setString(wr.getField("DISTRICT").getString());
						delv.getField("FROM_ADDR").setString(wr.getField("ADDRESS").getString());
						delv.getField("FROM_COM").setString(wr.getField("CTRL_UNIT_NAME").getString());
						delv.getField("SNDR_NAME").setString(wr.getField("LM_NAME").getString());
						delv.getField("SNDR_TEL_NUM").setString(wr.getField("TEL_NUM").getString());
						delv.getField("SNDR_MBL_NUM").setString(wr.getField("TEL_NUM").getString());
					}
				}
				delv.getField("RCC_ID").setString(rccId);
				// The receipt belongs to the session owner's unit.
				delv.getField("UNIT_ID").setNumber(
						(BigDecimal) (WaiterFactory.getSession().getContext()
								.getTopic("OWNER_ID")));
				delv.getField("FREE_PSTG").setString(freePstg);
				// The receiver is the customer's address on the order for D, otherwise the pick-up
				// shop's address.
				if (delivWay.equals("D")) {
					delv.getField("DESTINATION").setString(
							record.getField("CUST_CTY").getString());
					delv.getField("TO_PSTD").setString(record.getField("CUST_PSTD").getString());
					delv.getField("TO_PVN").setString(record.getField("CUST_PVN").getString());
					delv.getField("TO_CTY").setString(record.getField("CUST_CTY").getString());
					delv.getField("TO_DIST").setString(record.getField("CUST_DIST").getString());
					delv.getField("TO_ADDR").setString(record.getField("CUST_ADDR").getString());
					delv.getField("TO_COM").setString(record.getField("CUST_COM").getString());
					delv.getField("RCVR_NAME").setString(record.getField("CUST_NAME").getString());
					delv.getField("RCVR_TEL_NUM").setString(record.getField("CUST_TEL_NUM").getString());
					delv.getField("RCVR_MBL_NUM").setString(record.getField("CUST_MBL_NUM").getString());
				} else {
					ShopHome sh = WaiterFactory.getWaiter(ShopHome.class);
					vh = new VariantHolder();
					vh.value = new TransientRecordSet[] {
							new TransientRecordSet() };
					if (sh.get(fschShopId, vh, message)) {
						Record sr = ((RecordSet[]) vh.value)[0].getRecord(0);
						delv.getField("DESTINATION").setString(sr.getField("CITY").getString());
						delv.getField("TO_PSTD").setString(sr.getField("POSTCODE").getString());
						delv.getField("TO_PVN").setString(sr.getField("PROVINCE").getString());
						delv.getField("TO_CTY").setString(sr.getField("CITY").getString());
						delv.getField("TO_DIST").setString(sr.getField("DISTRICT").getString());
						delv.getField("TO_ADDR").setString(sr.getField("ADDRESS").getString());
						delv.getField("TO_COM").setString(sr.getField("CTRL_UNIT_NAME").getString());
						delv.getField("RCVR_NAME").setString(sr.getField("LM_NAME").getString());
						delv.getField("RCVR_TEL_NUM").setString(sr.getField("TEL_NUM").getString());
						delv.getField("RCVR_MBL_NUM").setString(sr.getField("TEL_NUM").getString());
					}
				}
				delv.getField("REMARKS").setString(record.getField("REMARKS").getString()); 
				delv.post();
				// The payment line links the receipt to this order as its source document;
				// stopDeliver finds it again through CRR_DOC.
				Record pay = payDl.append();
				pay.getField("SRC_DOC_TYPE").setString("CDO");
				pay.getField("SRC_DOC_NUM").setString(cdoNum);
				pay.post();
				DeltaRecordSet[] drsa = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(delvDl, drsa[0]);
				RecordSetHelper.saveToDeltaRecordSet(payDl, drsa[1]);
				vh = new VariantHolder();
				// The passkey covers only the add call and is revoked afterwards unless it was
				// held before.
				boolean grantPasskey = suph.hasPasskey();
				suph.grantPasskey();
				try {
					if (!crh.add(null, drsa, vh, null, message)) {
					throw new Exception(message.value);
					}
				} finally {
					if (!grantPasskey) {
						suph.revokePasskey();
					}
				}
			 }
			sth.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 终止配货
	 * @param key Object 订货单号，类型为String型
	 * @param message VariantHolder 传递错误信息的容器
	 * @return boolean 成功为true，失败为false
	 */
	public boolean stopDeliver(Object key,
			VariantHolder<String> message) {
		try {
			String cdoNum = (String) key;
			NamedStatement sth = new NamedStatement(TxUnit.getConnection());
			String coucKind = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
			String newProgress;
			// Target progress after stopping: UT when undertake control is M or O, CK otherwise,
			// e.g. a null or X setting gives CK.
			if (coucKind == null
					|| (!coucKind.equals("M") && !coucKind
							.equals("O"))) {
				newProgress = "CK";
			} else {
				newProgress = "UT";
			}
			// Only a non-suspended order at DG can be stopped.
			sth
					.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS "
							+ "WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
			sth.setString("CDO_NUM", cdoNum);
			sth.setString("NEW_PROGRESS", newProgress);
			sth.setString("PROGRESS", "DG");
			sth.setString("SUSPENDED", "F");
			if (sth.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
						new Object[] {
								DataModel.getDefault().getCaption("CDO"),
								cdoNum }));
			}
			sth.prepare("SELECT A.CUO_NUM, A.CRR_NUM, A.CIV_NUM FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			sth.setString("CDO_NUM", cdoNum);
			ResultSet order = sth.executeQuery();
			order.next();
			String civNum = order.getString("CIV_NUM");
			order.close();
			// A linked invoice is abolished; the order's CIV_NUM is left as it is here.
			if (civNum != null && civNum.length() > 0) {
				CustomerInvoiceHome cih = WaiterFactory
						.getWaiter(CustomerInvoiceHome.class);
				if (!cih.abolish(civNum, null, message)) {
					throw new Exception(message.value);
				}
			}
			// Courier receipts for this order that are neither effective nor cancelled are
			// abolished one by one.
			sth.prepare("SELECT A.CRR_NUM FROM (CRR_DOC A INNER JOIN CRR B ON (A.CRR_NUM = B.CRR_NUM)) WHERE A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_NUM = :SRC_DOC_NUM AND B.EFFECTIVE = :EFFECTIVE AND B.CANCELLED = :CANCELLED");
			sth.setString("SRC_DOC_TYPE", "CDO");
			sth.setString("SRC_DOC_NUM", cdoNum);
			sth.setString("EFFECTIVE", "F");
			sth.setString("CANCELLED", "F");
			RecordSet data = new RecordSet();
			RecordSetHelper.loadFromResultSet(sth.executeQuery(), data);
			if (data.recordCount() > 0) {
				CourierReceiptHome crh = WaiterFactory
						.getWaiter(CourierReceiptHome.class);
				for (int i = 0; i < data.recordCount(); i++) {
					if (!crh.abolish(data.getRecord(i).getField("CRR_NUM").getString(), null, message)) {
						throw new Exception(message.value);
					}
				}
			}
			sth.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 发货
	 * @param key Object 订货单号，类型为String型
	 * @param extra Object 扩展数据，类型为RecordSet[]
	 * @param message VariantHolder 传递错误信息的容器
	 * @return boolean 成功为true，失败为false
	 */
	public boolean takeAway(Object key, Object extra,
			VariantHolder<String> message) {
		try {
			String cdoNum = (String) key;
			NamedStatement sth = new NamedStatement(TxUnit.getConnection());
			// Only a non-suspended order at DG moves to HO.
			sth
					.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE "
							+ "CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
			sth.setString("CDO_NUM", cdoNum);
			sth.setString("NEW_PROGRESS", "HO");
			sth.setString("PROGRESS", "DG");
			sth.setString("SUSPENDED", "F");
			if (sth.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_TAKE_AWAY"),
						new Object[] {
								DataModel.getDefault().getCaption("CDO"),
								cdoNum }));
			}
			//结算基数
			sth.prepare("SELECT DELIV_WAY FROM CDO WHERE CDO_NUM = :CDO_NUM");
			sth.setString("CDO_NUM", cdoNum);
			ResultSet order = sth.executeQuery();
			order.next();
			String delivWay = order.getString("DELIV_WAY");
			order.close();
			sth.close();
			// extra is the receipt array; delivered quantities are always written from it, while
			// points, balances, invoice and take-away are posted only for delivery way D.
			settleDeliveryOrder(cdoNum, false, delivWay
					.equals("D"),
					(RecordSet[]) extra);
			//自动发货
			if (BoolStr.getBoolean(WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("SCATTERED_ORDER_AUTO_DELIVER_WHEN_TAKEN_OVER"))) {
				// With SCATTERED_ORDER_AUTO_DELIVER_WHEN_TAKEN_OVER on, the first STB bill listing
				// this order is found; when every order on it has reached HO, the bill is
				// delivered through GoodsDeliveryNoteHome with key (unit, bill number).
				sth = new NamedStatement(TxUnit.getConnection());
				sth.prepare("SELECT B.UNIT_ID, B.STB_NUM FROM (CDO A INNER JOIN STB_DOC B ON (A.CDO_NUM = B.SRC_DOC_NUM AND B.SRC_DOC_TYPE = 'CDO'))"
						+ "WHERE A.CDO_NUM = :CDO_NUM");
				sth.setString("CDO_NUM", cdoNum);
				ResultSet bill = sth.executeQuery();
				BigDecimal unitId = null;
				String stbNum = null;
				if (bill.next()) {
					unitId = bill.getBigDecimal("UNIT_ID");
					stbNum = bill.getString("STB_NUM");
				}
				bill.close();
				if (stbNum != null) {
					sth.prepare("SELECT B.PROGRESS FROM (STB_DOC A LEFT OUTER JOIN "
						+ "CDO B ON (B.CDO_NUM = A.SRC_DOC_NUM))"
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE "
						+ "AND B.PROGRESS <> :PROGRESS");
					sth.setBigDecimal("UNIT_ID", unitId);
					sth.setString("STB_NUM", stbNum);
					sth.setString("SRC_DOC_TYPE", "CDO");
					sth.setString("PROGRESS", "HO");
					bill = sth.executeQuery();
					// handOver is true when the query finds no order on the bill with a progress
					// other than HO.
					boolean handOver = !bill.next();
					bill.close();
					if (handOver) { //全部签收
						GoodsDeliveryNoteHome gdnh = WaiterFactory
								.getWaiter(GoodsDeliveryNoteHome.class);
						if (!gdnh.deliver(new Object[] {
								unitId, stbNum }, null, message)) {
							throw new Exception(message.value);
						}
					}
				}
				sth.close();
			}
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
					+ ".takeAway", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	// Delivers a customer delivery order: checks and updates the order,
	// releases pending stock, advances the courier receipt and records the
	// transport path steps between units.
	public boolean deliver(Object key, Object data,
												 VariantHolder<String> msg) {
		try {
			String cdoNum = (String) key;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			SysUserPaHome sup = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// First guard: not suspended and not cancelled, in any progress.
			ns
					.prepare("UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM "
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setString("CDO_NUM", cdoNum);
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
						new Object[] { DataModel.getDefault().getCaption("CDO"),
													cdoNum }));
			}

			// Reads fiscal data, the courier receipt and its progress, the circle's site,
			// hierarchy and transit unit, and the shop and main-store owners.
			ns
					.prepare("SELECT A.FSCL_DATE, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.DELIV_FSCL_UNIT_ID, B.RCC_ID, B.SHOP_ID, A.CRR_NUM, A.PROGRESS, R.PROGRESS AS CRR_PROGRESS, F.OWNER_ID AS SHOP_OWNER_ID, D.UNIT_HIER_ID, D.RT_SITE, D.TRAN_UNIT_ID, E.OWNER_ID AS MAIN_STORE_OWNER_ID, D.MAIN_STORE_ID FROM (((((CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) LEFT OUTER JOIN CRR R ON (A.CRR_NUM = R.CRR_NUM)) LEFT OUTER JOIN RCC D ON (B.RCC_ID = D.RCC_ID)) LEFT OUTER JOIN SHOP F ON (B.SHOP_ID = F.SHOP_ID)) LEFT OUTER JOIN SHOP E ON (D.MAIN_STORE_ID = E.SHOP_ID)) WHERE A.CDO_NUM = :CDO_NUM");
			ns.setString("CDO_NUM", cdoNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			Date statusDate = rs.getDate("FSCL_DATE");
			BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal delivFsclUnitId = rs
					.getBigDecimal("DELIV_FSCL_UNIT_ID");
			String crrNum = rs.getString("CRR_NUM");
			String cdoProgress = rs.getString("PROGRESS");
			String crrProgress = rs.getString("CRR_PROGRESS");
			String rccId = rs.getString("RCC_ID");
			String rtSite = rs.getString("RT_SITE");
			String unitHierId = rs.getString("UNIT_HIER_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			BigDecimal mainStoreId = rs.getBigDecimal("MAIN_STORE_ID");
			BigDecimal shopOwnerId = rs.getBigDecimal("SHOP_OWNER_ID");
			BigDecimal mainStoreOwnerId = rs
					.getBigDecimal("MAIN_STORE_OWNER_ID");
			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
			rs.close();
			ns
					.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROG1, :PROG2) AND SUSPENDED = :SUSPENDED");
			ns.setString("CDO_NUM", cdoNum);
			// HO moves to DD and PK stays PK; any other progress fails.
			if (!cdoProgress.equals("PK")) {
				ns.setString("NEW_PROGRESS", "DD");
			} else {
				ns.setString("NEW_PROGRESS", "PK");
			}
			ns.setString("PROG1", "HO");
			ns.setString("PROG2", "PK");
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
						new Object[] { DataModel.getDefault().getCaption("CDO"),
													cdoNum }));
			}

			// Coming from HO, the fiscal date becomes the latest among non-cancelled STB bills for
			// this order, else the order's own, else today; checkStatus must accept it before it
			// is stored.
			if (cdoProgress.equals("HO")) {
				ns
						.prepare("SELECT MAX(B.FSCL_DATE) AS FSCL_DATE FROM (STB_DOC A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) WHERE A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM AND B.CANCELLED = :CANCELLED");
				ns.setString("SRC_DOC_TYPE", "CDO");
				ns.setBigDecimal("SRC_DOC_UNIT_ID", delivUnitId);
				ns.setString("SRC_DOC_NUM", cdoNum);
				ns.setString("CANCELLED", "F");
				rs = ns.executeQuery();
				if (rs.next()) {
					Date fsclDate = rs.getDate("FSCL_DATE");
					if (fsclDate != null)
						statusDate = fsclDate;
				}
				rs.close();

				// Today's date from the system information home is the last fallback for the
				// status date.
				if (statusDate == null) {
					statusDate = WaiterFactory
							.getWaiter(SysInformationHome.class).date();
				}
				RetailSettleHome rsh = WaiterFactory
						.getWaiter(RetailSettleHome.class);

				if (!rsh.checkStatus(rccId, delivFsclUnitId, statusDate, msg))
					throw new Exception(msg.value);
				// The accepted status date is written as the order's fiscal date, which also dates
				// the path steps below.
				ns
						.prepare("UPDATE CDO SET FSCL_DATE = :FSCL_DATE WHERE CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNum);
				ns
						.setDate("FSCL_DATE", new java.sql.Date(statusDate
								.getTime()));
				ns.executeUpdate();
			}

			StockHome sh = WaiterFactory
					.getWaiter(StockHome.class);

			// Pending stock is released under both the global unit, where check registered it, and
			// the delivering unit.
			if (!sh.deregisterPending(delivWarehId, "CM", "CDO",
					Global.GLOBAL_ID, cdoNum, msg)) {
				throw new Exception(msg.value);
			}
			// Either release failing aborts the delivery and rolls back the progress change.
			if (!sh.deregisterPending(delivWarehId, "CM", "CDO", delivUnitId,
					cdoNum, msg)) {
				throw new Exception(msg.value);
			}

			RecordSet srcRs = ((RecordSet[]) data)[0];
			RecordSet dstRs = new RecordSet();

			ns
					.prepare("SELECT PROD_ID, DELIV_QTY AS QTY FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM");
			ns.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), dstRs);

			// Every delivered product must match the order's delivery quantity.
			int i = -1;
			for (int k = 0; k < srcRs.recordCount(); ++k) {
				BigDecimal prodId = srcRs.getRecord(k).getField("PROD_ID")
						.getNumber();
				BigDecimal qty = srcRs.getRecord(k).getField("QTY")
						.getNumber();

				// Each product in data[0] must be on the order with an equal delivered quantity;
				// order lines missing from data are not examined.
				i = dstRs.locate(0, "PROD_ID", prodId, 0);
				if (i < 0) {
					throw new Exception(MessageFormat.format(messages
							.getString("MSG_DELIV_QTY_NOT_EQUAL_SRC_DOC_QTY"),
							new Object[] { prodId }));
				}
				BigDecimal dQty = dstRs.getRecord(i).getField("QTY")
						.getNumber();
				if (dQty.compareTo(qty) != 0) {
					throw new Exception(MessageFormat.format(messages
							.getString("MSG_DELIV_QTY_NOT_EQUAL_SRC_DOC_QTY"),
							new Object[] { prodId }));
				}
			}

			// The courier receipt is brought to packed from wherever it stands: PG runs confirm,
			// check, pack; CN runs check, pack; CK only pack. No receipt, or any other progress,
			// skips this.
			if ((crrNum == null) || (crrNum.length() <= 0)
					|| ((!crrProgress.equals("PG"))
							&& (!crrProgress.equals("CN")) && (!crrProgress
							.equals("CK")))) {
				;
			} else {
				// The passkey covers the receipt calls and is revoked afterwards unless it was
				// held before.
				CourierReceiptHome crh = WaiterFactory
						.getWaiter(CourierReceiptHome.class);
				boolean hasPasskey = sup.hasPasskey();
				sup.grantPasskey();
				try {
					if (crrProgress.equals("PG")) {
						if ((!crh.confirm(crrNum, null, msg))
								|| (!crh.check(crrNum, null, msg))
								|| (!crh.pack(crrNum, null, msg)))
							throw new Exception(msg.value);
					} else if (crrProgress.equals("CN")) {
						if ((!crh.check(crrNum, null, msg))
								|| (!crh.pack(crrNum, null, msg)))
							throw new Exception(msg.value);
					} else if (crrProgress.equals("CK")) {
						if (!crh.pack(crrNum, null, msg)) {
							throw new Exception(msg.value);
						}
					}
				} finally {
					if (!hasPasskey)
						sup.revokePasskey();
				}
			}

			// Path steps are written only for non-WH sites whose circle has a unit hierarchy.
			if ((rtSite.equals("WH")) || (unitHierId == null)
					|| (unitHierId.length() <= 0)) {
				;
			} else {
				BigDecimal retLastUnitId = null;
				String[] delivSplitPath = null;
				String[] tranSplitPath = null;
				String[] retLastSplitPath = null;

				String delivPath = "";
				String retLastPath = "";

				// The code appends a unit's ID and | to its HIERARCHY value before splitting on |,
				// so a path '1|5|' for unit 12 yields 1, 5, 12.
				String sql = "SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
				// SH site shipped from a warehouse other than the ordering shop: the last unit is
				// the shop's owner. Without a configured transit unit and with distinct delivering
				// unit and shop owner, the transit unit is the deepest unit shared by both paths.
				if ((rtSite.equals("SH")) && (delivWarehId.compareTo(shopId) != 0)) {
					retLastUnitId = shopOwnerId;
					if ((tranUnitId == null)
							&& (delivUnitId.compareTo(shopOwnerId) != 0)) {
						ns.prepare(sql);
						ns.setString("UNIT_HIER_ID", unitHierId);
						ns.setBigDecimal("UNIT_ID", delivUnitId);
						rs = ns.executeQuery();
						if (rs.next())
							delivPath = rs.getString("HIERARCHY");
						else {
							throw new Exception(MessageFormat.format(messages
									.getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
									new Object[] {
											DataModel.getDefault().getCaption(
													"DELIV_UNIT"), delivUnitId,
											unitHierId }));
						}
						rs.close();
						ns.setBigDecimal("UNIT_ID", shopOwnerId);
						rs = ns.executeQuery();
						if (rs.next())
							retLastPath = rs.getString("HIERARCHY");
						else {
							throw new Exception(MessageFormat.format(messages
									.getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
									new Object[] {
											DataModel.getDefault().getCaption(
													"SYS_UNIT"), shopOwnerId,
											unitHierId }));
						}
						rs.close();
						delivSplitPath = delivPath.split("\\|");
						retLastSplitPath = retLastPath.split("\\|");

						// The transit unit is where the two hierarchy paths meet.
						tranUnitId = findMatchingValue(
								(delivPath + delivUnitId.toString() + "|")
										.split("\\|"), (retLastPath
										+ shopOwnerId.toString() + "|").split("\\|"));
					}
				} else if ((!rtSite.equals("MS"))
						|| (delivWarehId.compareTo(mainStoreId) == 0)) {
					;
				} else {
					// MS site shipped from a warehouse other than the main store: the last unit is
					// the main store's owner and the transit unit the ordering shop's owner. Other
					// cases leave no last unit.
					retLastUnitId = mainStoreOwnerId;

					tranUnitId = shopOwnerId;
				}

				// Without a transit unit no steps are written.
				if (tranUnitId == null) {
					;
				} else {
					String[] delivTranPath = null;
					String[] tranRetLastPath = null;

					// Paths not loaded in the SH branch are loaded now: the delivering unit's, and
					// the last unit's when one exists.
					if (delivSplitPath == null) {
						ns.prepare(sql);
						ns.setString("UNIT_HIER_ID", unitHierId);
						ns.setBigDecimal("UNIT_ID", delivUnitId);
						rs = ns.executeQuery();
						if (rs.next())
							delivPath = rs.getString("HIERARCHY");
						else {
							throw new Exception(MessageFormat.format(messages
									.getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
									new Object[] {
											DataModel.getDefault().getCaption(
													"DELIV_UNIT"), delivUnitId,
											unitHierId }));
						}
						rs.close();
						delivSplitPath = delivPath.split("\\|");
						if (retLastUnitId != null) {
							ns.setBigDecimal("UNIT_ID", retLastUnitId);
							rs = ns.executeQuery();
							if (rs.next())
								retLastPath = rs.getString("HIERARCHY");
							else {
								throw new Exception(MessageFormat.format(messages
										.getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
										new Object[] {
												DataModel.getDefault().getCaption(
														"SYS_UNIT"),
												retLastUnitId, unitHierId }));
							}

							rs.close();
							retLastSplitPath = retLastPath.split("\\|");
						}
					}
					// The transit unit must also be listed in the hierarchy, or the delivery fails
					// naming it.
					ns.prepare(sql);
					ns.setString("UNIT_HIER_ID", unitHierId);
					ns.setBigDecimal("UNIT_ID", tranUnitId);
					rs = ns.executeQuery();
					String tranPath;
					if (rs.next())
						tranPath = rs.getString("HIERARCHY");
					else {
						throw new Exception(MessageFormat.format(messages
								.getString("MSG_UNIT_IS_NOT_ENLISTED_IN_HIERARCHY"),
								new Object[] {
										DataModel.getDefault().getCaption(
												"TRAN_UNIT"), tranUnitId,
										unitHierId }));
					}
					rs.close();
					tranSplitPath = tranPath.split("\\|");

					// With no last unit the last-unit path ends in an empty element, which
					// findMatchingValue skips.
					String retLastUnitIdStr = "";
					if (retLastUnitId != null)
						retLastUnitIdStr = retLastUnitId.toString();


					// Junctions: the deepest unit shared by the delivering and transit paths, and
					// by the transit and last-unit paths.
					BigDecimal delivJunctionUnitId = findMatchingValue(
							(delivPath + delivUnitId.toString() + "|")
									.split("\\|"), (tranPath
									+ tranUnitId.toString() + "|")
									.split("\\|"));

					BigDecimal retLastJunctionUnitId = findMatchingValue(
							(tranPath + tranUnitId.toString() + "|")
									.split("\\|"), (retLastPath
									+ retLastUnitIdStr + "|").split("\\|"));

					// A missing junction defaults to the transit unit, so each leg always has an
					// end.
					if (delivJunctionUnitId == null) {
						delivJunctionUnitId = tranUnitId;
					}
					if (retLastJunctionUnitId == null) {
						retLastJunctionUnitId = tranUnitId;
					}

					// Every hop writes two RTT_PATH rows with consecutive step numbers p: type D
					// from the sending unit to the next, then type R back, with direction U on the
					// way up and D on the way down.
					ns
							.prepare("INSERT INTO RTT_PATH (RCC_ID, DOC_TYPE, DOC_NUM, STEP_NUM, UNIT_ID, CPD_UNIT_ID, DR_TYPE, RT_TF_DIR, TX_DATE) VALUES (:RCC_ID, :DOC_TYPE, :DOC_NUM, :STEP_NUM, :UNIT_ID, :CPD_UNIT_ID, :DR_TYPE, :RT_TF_DIR, :TX_DATE)");

					boolean CN = false;

					boolean toCN = false;
					boolean fromCN = false;
					int j = 0;

					int k = 0;

					int m = 0;

					int n = 0;

					int p = 0;
					// Upward steps: from the delivering unit to the transit unit.
					if (delivUnitId.compareTo(tranUnitId) != 0) {
						BigDecimal fromId = delivUnitId;

						BigDecimal toId = delivJunctionUnitId;
						// Up-leg choice: if the junction is the transit or delivering unit and the
						// delivering path is not longer than the transit path, hops follow the
						// transit path from the delivering unit to the transit unit; otherwise
						// they climb the delivering path to the junction, then follow the transit
						// path to the transit unit.
						if (((delivJunctionUnitId.compareTo(tranUnitId) == 0) || (delivJunctionUnitId
								.compareTo(delivUnitId) == 0))
								&& (((delivJunctionUnitId.compareTo(tranUnitId) != 0) && (delivJunctionUnitId
										.compareTo(delivUnitId) != 0))
										|| (delivSplitPath.length <= tranSplitPath.length))) {

							toCN = false;
							fromCN = false;
							// Walks the transit path forward, starting at the delivering unit,
							// hopping to each next element and finally to the transit unit; empty
							// elements are skipped and the walk stops once the transit unit is
							// reached.
							for (j = 0; j < tranSplitPath.length; ++j) {
								if (tranSplitPath[j].length() == 0)
									continue;
								fromId = new BigDecimal(tranSplitPath[j]);

								// Elements before the delivering unit are passed over until fromCN
								// turns true.
								if (fromId.compareTo(delivUnitId) == 0) {
									fromCN = true;
								}
								if (!fromCN)
									continue;
								if (j < tranSplitPath.length - 1) {
									if (tranSplitPath[(j + 1)].trim()
											.length() == 0)
										continue;
									toId = new BigDecimal(
											tranSplitPath[(j + 1)]);
								} else {
									// The last path element hops to the transit unit itself, which
									// is not part of its own path.
									toId = tranUnitId;
								}
								if (toId.compareTo(tranUnitId) == 0) {
									toCN = true;
								}
								if (fromId.compareTo(toId) != 0) {
									++p;
									insertStepRecord(ns, rccId, cdoNum, fromId,
											toId, "D", "U", statusDate, p);
									++p;
									insertStepRecord(ns, rccId, cdoNum, toId,
											fromId, "R", "U", statusDate, p);
								}

								if (toCN)
									break;
							}
						} else {
							if (delivJunctionUnitId.compareTo(delivUnitId) != 0) {
								fromId = delivUnitId;

								CN = false;
								// Walks the delivering path backward: k equal to the length starts
								// from the delivering unit itself, and each step hops to the
								// previous ancestor until the junction is reached.
								for (k = delivSplitPath.length; k >= 0; --k) {
									if (k < delivSplitPath.length) {
										if (delivSplitPath[k].length() == 0)
											continue;
										fromId = new BigDecimal(
												delivSplitPath[k]);
									}
									if (k > 0) {
										if (delivSplitPath[(k - 1)].trim()
												.length() == 0)
											continue;
										toId = new BigDecimal(
												delivSplitPath[(k - 1)]);
									}
									// Reaching the junction ends the climb after that hop has been
									// written.
									if (toId.compareTo(delivJunctionUnitId) == 0) {
										CN = true;
									}
									if (fromId.compareTo(toId) != 0) {
										++p;
										insertStepRecord(ns, rccId, cdoNum,
												fromId, toId, "D", "U", statusDate,
												p);
										++p;
										insertStepRecord(ns, rccId, cdoNum, toId,
												fromId, "R", "U", statusDate, p);
									}

									if (CN)
										break;
								}
							}
							// From the junction the transit path is walked forward to the transit
							// unit, as in the first case.
							if (delivJunctionUnitId.compareTo(tranUnitId) != 0) {
								toCN = false;
								fromCN = false;
								for (k = 0; k < tranSplitPath.length; ++k) {
									if (tranSplitPath[k].length() == 0)
										continue;
									fromId = new BigDecimal(
											tranSplitPath[k]);

									if (fromId.compareTo(delivJunctionUnitId) == 0) {
										fromCN = true;
									}
									if (!fromCN)
										continue;
									if (k < tranSplitPath.length - 1) {
										if (tranSplitPath[(k + 1)].trim()
												.length() == 0)
											continue;
										toId = new BigDecimal(
												tranSplitPath[(k + 1)]);
									} else {
										toId = tranUnitId;
									}
									if (toId.compareTo(tranUnitId) == 0) {
										toCN = true;
									}
									if (fromId.compareTo(toId) != 0) {
										++p;
										insertStepRecord(ns, rccId, cdoNum,
												fromId, toId, "D", "U", statusDate,
												p);
										++p;
										insertStepRecord(ns, rccId, cdoNum, toId,
												fromId, "R", "U", statusDate, p);
									}

									if (toCN)
										break;
								}
							}
						}
					}

					// Downward steps: from the transit unit to the last receiving unit.
					if ((retLastUnitId == null)
							|| (retLastUnitId.compareTo(tranUnitId) == 0)) {
						;
					} else {
						BigDecimal fromId = Global.UNKNOWN_ID;

						BigDecimal toId = retLastJunctionUnitId;
						// Down leg, first part: walks the transit path backward from the transit
						// unit to the junction when the junction lies strictly between, or is an
						// endpoint while the transit path is longer than the last unit's path.
						if (((retLastJunctionUnitId.compareTo(tranUnitId) != 0) && (retLastJunctionUnitId
								.compareTo(retLastUnitId) != 0))
								|| (((retLastJunctionUnitId.compareTo(tranUnitId) == 0) || (retLastJunctionUnitId
										.compareTo(retLastUnitId) == 0)) && (tranSplitPath.length > retLastSplitPath.length))) {

							toCN = false;
							fromCN = false;
							// The walk starts from the transit unit itself, as the backward climb
							// above starts from the delivering unit.
							fromId = tranUnitId;
							for (m = tranSplitPath.length; m >= 0; --m) {
								if (m < tranSplitPath.length) {
									if (tranSplitPath[m].length() == 0)
										continue;
									fromId = new BigDecimal(
											tranSplitPath[m]);
								}
								if (m > 0) {
									if (tranSplitPath[(m - 1)].trim()
											.length() == 0)
										continue;
									toId = new BigDecimal(
											tranSplitPath[(m - 1)]);
								}
								if (toId.compareTo(retLastJunctionUnitId) == 0) {
									toCN = true;
								}
								if (fromId.compareTo(toId) != 0) {
									++p;
									insertStepRecord(ns, rccId, cdoNum, fromId,
											toId, "D", "D", statusDate, p);
									++p;
									insertStepRecord(ns, rccId, cdoNum, toId,
											fromId, "R", "D", statusDate, p);
								}

								if (toCN)
									break;
							}
						}
						// Second part, walking the last unit's path forward from the junction to
						// the last unit, is skipped only when the junction is the transit or last
						// unit and the transit path is at least as long as the last unit's;
						// otherwise it runs, also after the first part.
						if (((retLastJunctionUnitId.compareTo(tranUnitId) == 0) || (retLastJunctionUnitId
								.compareTo(retLastUnitId) == 0))
								&& ((retLastJunctionUnitId.compareTo(tranUnitId) != 0) && (retLastJunctionUnitId
										.compareTo(retLastUnitId) != 0))
								|| ((retLastJunctionUnitId.compareTo(tranUnitId) == 0) || (retLastJunctionUnitId
										.compareTo(retLastUnitId) == 0))
								&& (tranSplitPath.length >= retLastSplitPath.length)) {
							;
						} else {
							toCN = false;
							fromCN = false;
							for (m = 0; m < retLastSplitPath.length; ++m) {
								if (retLastSplitPath[m].length() == 0)
									continue;
								fromId = new BigDecimal(
										retLastSplitPath[m]);

								if (fromId.compareTo(retLastJunctionUnitId) == 0) {
									fromCN = true;
								}
								if (!fromCN)
									continue;
								if (m < retLastSplitPath.length - 1) {
									if (retLastSplitPath[(m + 1)].trim()
											.length() == 0)
										continue;
									toId = new BigDecimal(
											retLastSplitPath[(m + 1)]);
								} else {
									// The last path element hops to the last unit itself.
									toId = retLastUnitId;
								}
								if (toId.compareTo(retLastUnitId) == 0) {
									toCN = true;
								}
								if (fromId.compareTo(toId) != 0) {
									++p;
									insertStepRecord(ns, rccId, cdoNum, fromId,
											toId, "D", "D", statusDate, p);
									++p;
									insertStepRecord(ns, rccId, cdoNum, toId,
											fromId, "R", "D", statusDate, p);
								}

								if (toCN)
									break;
							}
						}
					}
				}
			}
			ns.close();

			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
					+ ".deliver", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		}
	}

	/*
	 * Reverses the pick-up of a self pick-up delivery order: checks the order and
	 * the user's right, resets its progress, reverses a linked effective payment
	 * order and unlinks it.
	 */
	public boolean reversePickUp(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			String cdoNum = (String) key;
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// First guard: a non-suspended pick-up order in any progress.
			ns
					.prepare("UPDATE CDO SET PROGRESS = PROGRESS"
							+ " WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY"
							+ " AND SUSPENDED = :SUSPENDED");
			ns.setString("CDO_NUM", cdoNum);
			ns.setString("DELIV_WAY", "S");
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat
						.format(messages
								.getString("MSG_DOC_CAN_NOT_REVERSE_PICK_UP"),
								new Object[] {
										DataModel.getDefault().getCaption(
												"CDO"), cdoNum }));
			} else {
				ns
						.prepare("SELECT A.FSCL_DATE, A.DELIV_WAREH_ID, A.DELIV_FSCL_UNIT_ID, "
								+ "A.FCH_SHOP_ID, A.CPO_NUM, A.DELIV_WAY, B.RCC_ID FROM (CDO A INNER JOIN CUO B "
								+ "ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
				ns.setString("CDO_NUM", cdoNum);
				ResultSet rs = ns.executeQuery();
				rs.next();

				java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
				String cpoNum = rs.getString("CPO_NUM");
				BigDecimal delivWarehShopId = rs.getBigDecimal("DELIV_WAREH_ID"); 
				BigDecimal fchShopId = rs.getBigDecimal("FCH_SHOP_ID"); 
				String rccId = rs.getString("RCC_ID");
				BigDecimal delivFsclUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID"); 
				rs.close();

				// check that the user may reverse the pick-up for the shop
				SysUserPaHome SysUserPaHome = WaiterFactory
						.getWaiter(SysUserPaHome.class);

				if (!SysUserPaHome.validate((String) null,
						"CUSTOMER_DELIVERY_ORDER_REVERSE_PICK_UP", fchShopId,
						message)) {
					throw new Exception(message.value);
				}

				ns
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS"
								+ " WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND FCH_CNCLD = :FCH_CNCLD"
								+ " AND SUSPENDED = :SUSPENDED");
				// Only a PK order whose pick-up was not cancelled moves back: to UT (control M or
				// O) or CK when picked up at the delivering warehouse, or to TA when the goods
				// came from elsewhere.
				ns.setString("CDO_NUM", cdoNum);
				ns.setString("DELIV_WAY", "S");
				ns.setString("PROGRESS", "PK");

				if (delivWarehShopId.compareTo(fchShopId) == 0) // delivered from the ordering shop itself
				{
					SysParameterHome home = WaiterFactory
							.getWaiter(SysParameterHome.class);

					String parmValue = home
							.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");

					if (parmValue != null
							&& (parmValue.equals("M") || parmValue
									.equals("O")))
						ns
								.setString(
										"NEW_PROGRESS",
										"UT");
					else
						ns.setString("NEW_PROGRESS",
								"CK");
				} else
					ns.setString("NEW_PROGRESS",
							"TA");

				ns.setString("FCH_CNCLD", "F");
				ns.setString("SUSPENDED", "F");

				if (ns.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat
									.format(
											messages
													.getString("MSG_DOC_CAN_NOT_REVERSE_PICK_UP"),
											new Object[] {
													DataModel.getDefault()
															.getCaption("CDO"),
													cdoNum }));
				} else {
					// Settlement status is checked only for pick-up at the delivering warehouse,
					// the case in which pickUp set the fiscal date.
					if (fchShopId.compareTo(delivWarehShopId) == 0) {
						boolean fsclDateChkep = WaiterFactory.
								getWaiter(RetailSettleHome.class).
								checkStatus(rccId, delivFsclUnitId, fsclDate, message);
								
						if (fsclDateChkep == false) {
							throw new Exception(message.value);
						}
					}

					// A linked payment order is reversed only while effective; the link on the
					// order is cleared either way.
					if (cpoNum != null && cpoNum.length() > 0) {
						CustomerPaymentOrderHome cpoHome = WaiterFactory
								.getWaiter(CustomerPaymentOrderHome.class);

						VariantHolder orderObj = new VariantHolder();
						orderObj.value = new RecordSet[] { new RecordSet(),
								new RecordSet() };

						if (!cpoHome.get(cpoNum, orderObj, message)) {
							throw new Exception(message.value);
						} else {
							String effective = ((RecordSet[]) orderObj.value)[0]	
									.getRecord(0).getField("EFFECTIVE")
									.getString();

							if (BoolStr.getBoolean(effective)
									&& !cpoHome.reverse(cpoNum,
											new HashMap<String, Object>(), null,
											new VariantHolder(), message))
								throw new Exception(message.value);
						}

						ns.prepare("UPDATE CDO SET CPO_NUM = NULL "
								+ "WHERE CDO_NUM = :CDO_NUM");
						ns.setString("CDO_NUM", cdoNum);
						ns.executeUpdate();
					}

					// reverseDelivery always reverses balances and points here; delivered
					// quantities are kept for goods from another warehouse, which pickUp only
					// compared, and cleared otherwise.
					reverseDelivery(cdoNum, fchShopId.compareTo(delivWarehShopId) != 0, true);
					ns.close();
					
					WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()
							+ ".reversePickUp", key);
					// With a result holder the return value is that of re-reading the order into
					// it; without one the result is true.
					return result == null ? true
							: WaiterFactory
									.getWaiter(CustomerDeliveryOrderHome.class)
									.get(key, result, message);
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Suspends a live order not at DD or PS, then checks the suspend right for the delivering
	 * warehouse and writes an audit entry with the owner code and order number.
	 */
	public boolean suspend(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysUserPaHome validationWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("UPDATE CDO SET SUSPENDED = :NEW_SUSPENDED WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS NOT IN(:PROGRESS1, :PROGRESS2) ");
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			stmt.setString("PROGRESS1", "DD");
			stmt.setString("PROGRESS2", "PS");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			rs.close();

			// The right is checked after the update; a refusal throws and the rollback undoes the
			// flag.
			if (!validationWaiter
					.validate(null, "CUSTOMER_DELIVERY_ORDER_SUSPEND",
							delivWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					cdoNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_DELIVERY_ORDER_SUSPEND", args);

			return resultHolder == null ? true : WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class)
					.get(key, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Lifts a suspension, with the same right check after the update and an audit entry.
	 */
	public boolean resume(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysUserPaHome validationWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("UPDATE CDO SET SUSPENDED = :NEW_SUSPENDED WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED ");
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("NEW_SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			rs.close();

			if (!validationWaiter.validate(null,
					"CUSTOMER_DELIVERY_ORDER_RESUME", delivWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					cdoNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_DELIVERY_ORDER_RESUME", args);

			return resultHolder == null ? true : WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class)
					.get(key, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Cancels a live order at PG or CN, checks the right, and stops admeasuring its customer order
	 * when that order is at AG.
	 */
	public boolean abolish(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysUserPaHome validationWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("UPDATE CDO SET CANCELLED = :NEW_CANCELLED WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS IN(:PROGRESS1, :PROGRESS2) ");
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			stmt.setString("PROGRESS1", "PG");
			stmt.setString("PROGRESS2", "CN");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.DELIV_WAREH_ID, A.CUO_NUM FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String cuoNum = rs.getString("CUO_NUM");
			rs.close();

			if (!validationWaiter.validate(null,
					"CUSTOMER_DELIVERY_ORDER_ABOLISH", delivWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			String progress = "";
			stmt.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");
			stmt.setString("CUO_NUM", cuoNum);
			rs = stmt.executeQuery();
			if (rs.next()) {
				progress = rs.getString("PROGRESS");
			}
			rs.close();
			// A missing customer order leaves progress empty, so nothing is stopped.
			if (progress.equals("AG")) {
				if (!WaiterFactory
						.getWaiter(CustomerOrderHome.class).stopAdmeasure(
						cuoNum, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			WedgeManager.run(new StringBuilder(String.valueOf(CustomerDeliveryOrderWaiter.class.getName()))
					.append(".abolish").toString(), key);

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					cdoNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_DELIVERY_ORDER_ABOLISH", args);

			return resultHolder == null ? true : WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class)
					.get(key, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Picks up a self pick-up order: sets PK, fixes the fiscal date for pick-up at the delivering
	 * warehouse, settles the receipt in input, and may create an executed payment order from
	 * input[3].
	 */
	public boolean pickUp(Object key, Object ignored, Object input, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysParameterHome paramWaiter = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String undertakeControl = paramWaiter
					.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
			// Accepted source progress for pick-up at the delivering warehouse depends on
			// undertake control: M needs UT, O accepts CK or UT, anything else CK. Goods from
			// another warehouse must be at TA.
			String pickUpLogic;
			if (undertakeControl != null && undertakeControl.equals("O")) {
				pickUpLogic = " IN (:PROG1, :PROG12) ";
			} else {
				pickUpLogic = " = :PROG1 ";
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare(new StringBuilder("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND ((PROGRESS")
							.append(pickUpLogic)
							.append("AND DELIV_WAREH_ID = FCH_SHOP_ID) OR (PROGRESS = :PROG2 AND DELIV_WAREH_ID <> FCH_SHOP_ID)) ")
							.append("AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED").toString());
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("NEW_PROGRESS", "PK");
			stmt.setString("DELIV_WAY", "S");
			stmt.setString("FCH_CNCLD", "F");
			if (undertakeControl != null && undertakeControl.equals("M")) {
				stmt.setString("PROG1", "UT");
			} else if (undertakeControl != null && undertakeControl.equals("O")) {
				stmt.setString("PROG1", "CK");
				stmt.setString("PROG12", "UT");
			} else {
				stmt.setString("PROG1", "CK");
			}
			stmt.setString("PROG2", "TA");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_PICK_UP"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.FSCL_DATE, A.DOC_DATE, A.DELIV_WAREH_ID, A.DELIV_FSCL_UNIT_ID, A.FCH_SHOP_ID, A.CUO_NUM, A.DELIV_WAY, B.RCC_ID FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			rs.getDate("FSCL_DATE");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal fchShopId = rs.getBigDecimal("FCH_SHOP_ID");
			String rccId = rs.getString("RCC_ID");
			String cuoNum = rs.getString("CUO_NUM");
			BigDecimal delivFsclUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
			rs.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
					"CUSTOMER_DELIVERY_ORDER_PICK_UP", fchShopId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// Picking up at the delivering shop itself: the fiscal date follows that shop
			if (fchShopId.compareTo(delivWarehId) == 0) {
				Date systemDate = WaiterFactory.getWaiter(SysInformationHome.class).now();

				ShopHome shopWaiter = WaiterFactory.getWaiter(ShopHome.class);
				VariantHolder shopParam = new VariantHolder();
				// Only the first of six result slots is allocated; the shop's header record is
				// read from it.
				RecordSet[] shopResult = new RecordSet[6];
				shopResult[0] = new RecordSet();
				shopParam.value = shopResult;
				if (!shopWaiter.get(delivWarehId, shopParam, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				Record accountingRecord = ((RecordSet[]) shopParam.value)[0].getRecord(0);
				// The delivering shop must have status A.
				if (!accountingRecord.getField("SHOP_STATUS").getString().equals("A")) {
					throw new Exception(messages.getString("MSG_SHOP_MUST_BE_ACTIVE"));
				}
				// The order's fiscal date becomes the shop's fiscal date, or today's date part
				// when the shop has none.
				Date newFiscalDate = accountingRecord.getField(
						"FSCL_DATE").getDate();
				if (newFiscalDate == null) {
					newFiscalDate = DateUtilities.getDateSection(systemDate);
				}
				java.sql.Date newFiscalDate2 = new java.sql.Date(newFiscalDate
						.getTime());
				stmt.prepare("UPDATE CDO SET FSCL_DATE = :FSCL_DATE WHERE CDO_NUM = :CDO_NUM");
				stmt.setString("CDO_NUM", cdoNum);
				stmt.setDate("FSCL_DATE", newFiscalDate2);
				stmt.executeUpdate();
				if (newFiscalDate2.compareTo(newFiscalDate) < 0) {
					throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
				}

				// Allowed fiscal date window, as day offsets from today: "start,end"
				String dateRange = paramWaiter.getValue("SHOP_FISCAL_DATE_RANGE");
				if ((dateRange != null) && (dateRange.trim().length() > 0)) {
					// SHOP_FISCAL_DATE_RANGE holds two day offsets from today added with Calendar
					// field 5 (DAY_OF_MONTH); e.g. '-1,0' accepts yesterday and today. A value
					// with fewer than two parts is ignored.
					String[] dateRangeArr = dateRange.trim().split(",");
					if (dateRangeArr.length > 1) {
						Calendar dateTime = Calendar.getInstance();
						dateTime.setTime(DateUtilities.getDateSection(systemDate));
						
						dateTime.add(5, Integer.parseInt(
								dateRangeArr[0]));
						Date startDate = dateTime.getTime();
						dateTime.setTime(DateUtilities.getDateSection(systemDate));
						dateTime.add(5, Integer.parseInt(
								dateRangeArr[1]));
						Date endDate = dateTime.getTime();
						if ((newFiscalDate2.compareTo(startDate) < 0)
								|| (newFiscalDate2.compareTo(endDate) > 0))
							throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
					}
				}
				// checkStatus must accept the circle, fiscal unit and new fiscal date.
				if (!WaiterFactory
						.getWaiter(RetailSettleHome.class).checkStatus(rccId,
						delivFsclUnitId, newFiscalDate2, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			RecordSet[] inputArr = (RecordSet[]) input;
			// Settlement compares rather than writes quantities for goods from another warehouse
			// and always posts points and balances; input[1] is the receipt lines and input[2], if
			// present, the UIDs.
			settleDeliveryOrder(cdoNum, fchShopId.compareTo(delivWarehId) != 0 ? true : false, true,
					new RecordSet[] { inputArr[1], inputArr.length >= 3 ? inputArr[2] : null });

			// Non-empty payment lines in input[3] become a payment order for the delivering shop
			// tied to the customer order; it is added, confirmed and executed, and its number is
			// stored as CPO_NUM for reversePickUp.
			RecordSet paymentRecords = inputArr.length >= 4 ? inputArr[3] : null;
			if (paymentRecords != null && paymentRecords.recordCount() > 0) {
				CustomerPaymentOrderHome cpoWaiter = WaiterFactory
						.getWaiter(CustomerPaymentOrderHome.class);
				VariantHolder structureResult = new VariantHolder();
				VariantHolder newKey = new VariantHolder();
				RecordSet[] structureArray = new RecordSet[2];
				structureArray[0] = new RecordSet();
				structureArray[1] = new RecordSet();
				structureResult.value = structureArray;
				if (!cpoWaiter.getStructure(structureResult, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				RecordSet payment = ((RecordSet[]) structureResult.value)[0];
				Record record = payment.append();
				record.getField("SHOP_ID").setNumber(delivWarehId);
				record.getField("UNIT_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic(
								"OWNER_ID"));
				record.getField("RCC_ID").setString(rccId);
				record.getField("REL_DOC_TYPE").setString("CUO");
				record.getField("REL_DOC_NUM").setString(cuoNum);
				record.post();

				RecordSet paymentItems = ((RecordSet[]) structureResult.value)[1];
				RecordSetHelper
						.appendFromRecordSet(paymentItems, paymentRecords);

				DeltaRecordSet[] inputRecordSet2 = { new DeltaRecordSet(),
						new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(payment, inputRecordSet2[0]);
				RecordSetHelper.saveToDeltaRecordSet(paymentItems,
						inputRecordSet2[1]);

				if (!cpoWaiter.add(null, inputRecordSet2, newKey, null, errorHolder)
						|| !cpoWaiter.confirm(newKey.value, null, errorHolder)
						|| !cpoWaiter.execute(newKey.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				stmt.prepare("UPDATE CDO SET CPO_NUM = :CPO_NUM WHERE CDO_NUM = :CDO_NUM");
				stmt.setString("CDO_NUM", cdoNum);
				stmt.setString("CPO_NUM", (String) newKey.value);
				stmt.executeUpdate();
			}

			stmt.close();

			WedgeManager.run(new StringBuilder(String.valueOf(CustomerDeliveryOrderWaiter.class.getName()))
					.append(".pickUp").toString(), key);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * 销售交货单表头取数EQL
	 */
	private final static String headerQuery =

	"SELECT A.CDO_NUM, A.DOC_DATE, A.FSCL_DATE, A.CUO_NUM, A2.FCH_CODE, A1.SHOP_ID AS SHOP_ID, "
			+ "A11.UNIT_NUM AS SHOP_NUM, A12.UNIT_NAME AS SHOP_NAME, A1.UNIT_ID, "
			+ "A1.RCC_ID, A1.EX_SYS_ID, A1.EX_CUO_NUM, A1.EX_CUST_CODE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, "
			+ "A1.SRC_DOC_NUM, A1.CUST_ID, "
			+ "A1.CUST_OWNER_ID, A1.CARD_NUM, A1.CUST_VALD, A1.TTL_PAY_VAL, "
			+ "A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, A.DELIV_UNIT_ID, "
			+ "A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
			+ "C.UID_ADOPTED, A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, "
			+ "F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, A.REQD_DATE, A.DELIV_WAY, A.FCH_UNIT_ID, "
			+ "A.FCH_SHOP_ID, FC.UNIT_NUM AS FCH_SHOP_NUM, FC1.UNIT_NAME AS FCH_SHOP_NAME, A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, "
			+ "H.UNIT_NAME AS FWDR_NAME, A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, "
			+ "A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, A.CRR_NUM, A.CIV_NUM, A.TTL_QTY, "
			+ "A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.STL_TH_VAL, "
			+ "A.PNT_PS, A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, "
			+ "K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, "
			+ "N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, "
			+ "A.SUSPENDED, A.CANCELLED, A.FCH_CNCLD, A.CPO_NUM, A.RFS_KIND, A.RFS_RSN, A.RFS_DESC, A.FRZ_WAREH_ID, "
			+ "A.REMARKS FROM ((((((((((((((((((CDO A INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) LEFT OUTER JOIN SYS_UNIT_OWNER A11 ON (A1.UNIT_ID = A11.OWNER_ID AND A1.SHOP_ID = A11.UNIT_ID)) LEFT OUTER JOIN"
			+ " SYS_UNIT A12 ON (A1.SHOP_ID = A12.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ";

	/**
	 * 销售交货单表体取数EQL
	 */
	private final static String detailQuery =

	"SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, "
			+ "C.UID_ADOPTED, C.QTY_DIGIT, C.SPEC_GRP_ID, C.STK_ADOPTED, B.COLOR_ID, B.EDITION, B.SPEC_ID, "
			+ "A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL, A.DELIV_QTY, "
			+ "A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL, A.REMARKS FROM ((CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

	/**
	 * 销售交货单唯一码取数EQL
	 */
	private final static String CDO_UID_QUERY =

	"SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM CDO_UID A";

	/**
	 * Queues a pick-up notice built from the PICK_UP_NOTICE template for the order's customer,
	 * only when that trigger is configured for the customer's owner.
	 */
	private void sendPickUpNotice(String CDONum) throws Exception {
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		// A customer order without a customer owner falls back to the retail circle's owner.
		stmt.prepare("SELECT A.CUO_NUM, A.DELIV_UNIT_ID, A.CUST_MBL_NUM, " +
								 "A.TTL_QTY, A.TTL_DELIV_QTY, " +
								 "C.CUST_ID, $IIF$(C.CUST_OWNER_ID IS NULL, R.OWNER_ID, C.CUST_OWNER_ID) AS CUST_OWNER_ID, Y.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, " +
								 "C.EX_CUO_NUM, FS.ADDRESS, FS.TEL_NUM, A.FCH_UNIT_ID, A.FCH_SHOP_ID, " +
								 "FC.UNIT_NUM AS FCH_SHOP_NUM, FS.UNIT_NAME AS FCH_SHOP_NAME, D.REG_UNIT_ID, A2.FCH_CODE, A.PROGRESS " +
								 "FROM (((((((CDO A " +
								 "INNER JOIN CUO C ON (A.CUO_NUM = C.CUO_NUM)) " +
								 "INNER JOIN RCC R ON (C.RCC_ID = R.RCC_ID)) " +
								 "LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) " +
								 "LEFT OUTER JOIN SYS_UNIT FS ON (A.FCH_SHOP_ID = FS.UNIT_ID))" +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) " +
								 "LEFT OUTER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.CUST_OWNER_ID = D.OWNER_ID)) " +
								 "LEFT OUTER JOIN SYS_PRSNL_OWNER Y ON (D.CUST_ID = Y.PRSNL_ID AND D.OWNER_ID = Y.OWNER_ID))" +
								 "WHERE A.CDO_NUM = :CDO_NUM");
		stmt.setString("CDO_NUM", CDONum);
		ResultSet rs = stmt.executeQuery();
		rs.next();
		BigDecimal custId = rs.getBigDecimal("CUST_ID");
		BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
		BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
		BigDecimal regUnitId = rs.getBigDecimal("REG_UNIT_ID");
		BigDecimal ttlQty = rs.getBigDecimal("TTL_QTY");
		BigDecimal ttlDelivQty = rs.getBigDecimal("TTL_DELIV_QTY");
		String exCUONum = rs.getString("EX_CUO_NUM");
		String CUONum = rs.getString("CUO_NUM");
		String custMblNum = rs.getString("CUST_MBL_NUM");
		String fchCode = rs.getString("FCH_CODE");
		String custNum = rs.getString("CUST_NUM");
		String custName = rs.getString("CUST_NAME");
		String fchShopNum = rs.getString("FCH_SHOP_NUM");
		String fchShopName = rs.getString("FCH_SHOP_NAME");
		String fchShopAddr = rs.getString("ADDRESS");
		String fchShopTelNum = rs.getString("TEL_NUM");
		String progress = rs.getString("PROGRESS");

		rs.close();

		// 取得系统默认触发SMS的环节
		SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
		HashMap entity = new HashMap();
		entity.put("OWNER_ID", custOwnerId);
		// Upper-cased and ended with ; so the test for 'PICK_UP_NOTICE;' also matches the last
		// entry, e.g. 'ARRIVE;pick_up_notice' becomes 'ARRIVE;PICK_UP_NOTICE;'.
		String defaultSMSTriggerPoints = sysParameterHome.getValueByEnv("CUSTOMER_SMS_TRIGGER_POINTS", entity).toUpperCase() + ';';

		// 取得系统提货通知SMS的发送方式
		String pickUpNoticeKey = "PICK_UP_NOTICE";
		if (defaultSMSTriggerPoints.indexOf(pickUpNoticeKey + ';') >= 0) {
			// Notice ways are +-separated and default to SMS.
			String defaultSMSWays = new PatternedCodeTable(sysParameterHome.getValueByEnv("CUSTOMER_SMS_WAYS", entity)).get(new String[] { pickUpNoticeKey }, null);
			if (defaultSMSWays == null || defaultSMSWays.length() == 0) {
				defaultSMSWays = "SMS";
			}

			String[] SMSWays = defaultSMSWays.split("\\+");

			// 取得接收人号码
			String mobileNum = null;
			StringBuffer SMSTo = new StringBuffer();
			RecordSet custEa = null;
			int index = -1;
			for (String SMSWay : SMSWays) {
				// SMS adds the order's mobile number; any other way adds 'WAY:ID' from the
				// customer's CUST_EA row of that type, for real customers only, with ; between
				// targets.
				if (SMSWay.equals("SMS")) {
					if (custMblNum != null && custMblNum.length() > 0) {
						SMSTo.append((SMSTo.length() > 0) ? ";" : "").append(custMblNum);
					}
				}
				else {
					if (custId != null && custId.compareTo(com.jalratro.crosslink.types.Global.GLOBAL_ID) != 0) {
						if (custEa == null) {
							custEa = new RecordSet();
							stmt.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
							stmt.setBigDecimal("CUST_ID", custId);
							stmt.setBigDecimal("OWNER_ID", custOwnerId);
							RecordSetHelper.loadFromResultSet(stmt.executeQuery(), custEa);
						}

						index = custEa.locate(0, "EA_TYPE", SMSWay, 0);
						if (index >= 0) {
							String EAID = custEa.getRecord(index).getField("EA_ID").getString();
							SMSTo.append((SMSTo.length() > 0) ? ";" : "").append(SMSWay + ":" + EAID);
						}
					}
				}
			}
			// With no target at all, a walk-in customer (no ID or Global.GLOBAL_ID) gets the
			// order's mobile number.
			if (SMSTo.length() == 0) {
				if (custId == null || custId.compareTo(com.jalratro.crosslink.types.Global.GLOBAL_ID) == 0) {
					SMSTo.append((SMSTo.length() > 0) ? ";" : "").append(custMblNum);
				}
			}

			if (SMSTo != null && SMSTo.toString().length() > 0) {
				// 取得默认的SMS发件人
				String defaultSender = new PatternedCodeTable(sysParameterHome.getValueByEnv("CUSTOMER_SMS_SENDER", entity)).get(new String[] { pickUpNoticeKey }, null);
				// A missing or unknown sender setting becomes OWNER_SA.
				if (defaultSender == null ||
						!(defaultSender.equalsIgnoreCase("REG_UNIT_SA") || defaultSender.equalsIgnoreCase("BIZ_UNIT_SA"))) {
					defaultSender = "OWNER_SA";
				}
				// 取得销售货主
				if (regUnitId == null) {
					// A customer without a registration unit uses the customer owner; the sending
					// unit is the delivering unit for BIZ_UNIT_SA, this registration unit for
					// REG_UNIT_SA, the customer owner otherwise.
					regUnitId = custOwnerId;
				}
				// 取得发件人ID
				BigDecimal SMSUnitId = defaultSender.equalsIgnoreCase("BIZ_UNIT_SA") ? delivUnitId :
						defaultSender.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId : custOwnerId;

				// 发送SMS
				SmsQueueHome smsQueueHome = WaiterFactory.getWaiter(SmsQueueHome.class);
				HashMap smsEntity = new HashMap();
				VariantHolder SMSId = new VariantHolder();
				//=================== SMS模板契入 ===================
				// 取得SMS模板内容
				HashMap values = new HashMap();

				values.put("CUO_NUM", CUONum);
				values.put("EX_CUO_NUM", exCUONum);
				values.put("CDO_NUM", CDONum);
				values.put("FCH_CODE", fchCode);
				values.put("ORD_QTY", ttlQty);
				// DELIV_QTY shows the delivered total at TA and the ordered total otherwise.
				values.put("DELIV_QTY", progress.equals("TA") ? ttlDelivQty : ttlQty);
				values.put("CUST_NUM", custNum);
				values.put("CUST_NAME", custName);
				values.put("FCH_SHOP_NUM", fchShopNum);
				values.put("FCH_SHOP_NAME", fchShopName);
				values.put("FCH_SHOP_ADDR", fchShopAddr);
				values.put("FCH_SHOP_TEL_NUM", fchShopTelNum);

				// 取得SMS模板
				SysCodeHome sysCodeHome = WaiterFactory.getWaiter(SysCodeHome.class);
				String SMSText = sysCodeHome.getCodeDescription("CUST_SMS_TEMPLET", pickUpNoticeKey);

				// 分析SMS模板, 生成SMS消息
				SymbolParser sp = new SymbolParser(SMSText, '{', '}');
				// Builds content by copying template text between placeholders and substituting
				// each placeholder found by SymbolParser with its value; placeholders without a
				// value are dropped, e.g. 'Code {FCH_CODE}' with code 8812 gives 'Code 8812'.
				String content = "";
				int pos = 0;
				Object value;
				while (sp.find()) { // 有模板参数需要处理
						// 处理模板文本
						content += SMSText.substring(pos, sp.getBeginIndex());
						// 处理模板参数
						value = values.get(sp.getNet());
						if (value != null) // 参数已输入,则替换参数占位符
								content += value;
						pos = sp.getEndIndex();
				}
				// 处理模板文本
				content += SMSText.substring(pos);
				//======================================================
				smsEntity.put("UNIT_ID", SMSUnitId);
				smsEntity.put("SNDR_ID", null);
				smsEntity.put("TO_NUM", SMSTo.toString());
				smsEntity.put("CONTENT", content);
				// Queued for the chosen unit with no sender person and the ;-joined targets.
				smsQueueHome.post(smsEntity, SMSId, new VariantHolder());
			}
		}
		stmt.close();
	}

	/**
	 * Moves a pick-up order shipped from another warehouse from DD to TA, then sends the pick-up
	 * notice when the order has a mobile number.
	 */
	public boolean arrive(Object CDONum, VariantHolder<Object> result,
												VariantHolder<String> errorMessage) throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS " +
									 "WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND " +
									 "DELIV_WAREH_ID <> FCH_SHOP_ID AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED");
			stmt.setString("CDO_NUM", (String)CDONum);
			stmt.setString("NEW_PROGRESS", "TA");
			stmt.setString("DELIV_WAY", "S");
			stmt.setString("PROGRESS", "DD");
			stmt.setString("FCH_CNCLD", "F");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_ARRIVE"),
																						DataModel.getDefault().getCaption("CDO"), CDONum));
			}

			// 提货/自提模式下发送提货通知SMS
			String mobileNum = null;
			stmt.prepare("SELECT CUST_MBL_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", (String)CDONum);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				mobileNum = rs.getString("CUST_MBL_NUM");
			}
			rs.close();
			if (mobileNum != null && mobileNum.length() > 0) {
				sendPickUpNotice((String)CDONum);
			}

			stmt.close();

			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".arrive",
											 CDONum);

			return result == null ? true :
					WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).
					get(CDONum, result, errorMessage);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves any uncancelled order at TA back to DD.
	 */
	public boolean reverseArrive(Object CDONum, VariantHolder<Object> result,
															 VariantHolder<String> errorMessage) throws
			RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS " +
									 "WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			stmt.setString("CDO_NUM", (String)CDONum);
			stmt.setString("NEW_PROGRESS", "DD");
			stmt.setString("PROGRESS", "TA");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_ARRIVE"),
																						DataModel.getDefault().getCaption("CDO"), CDONum));
			}

			stmt.close();

			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
											 ".reverseArrive", CDONum);

			return result == null ? true :
					WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).
					get(CDONum, result, errorMessage);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Marks the pick-up as cancelled for a DD order shipped from another warehouse, then adds,
	 * without confirming, a return order for its positively delivered lines using the customer
	 * order's return way.
	 */
	public boolean reject(Object CDONum, VariantHolder<Object> result,
												VariantHolder<String> errorMessage) throws RemoteException {
		boolean rolePlayed = false;
		SysUserPaHome sysUserPaHome = null;

		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CDO SET FCH_CNCLD = :NEW_FCH_CNCLD " +
									 "WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND " +
									 "DELIV_WAREH_ID <> FCH_SHOP_ID AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED");
			stmt.setString("CDO_NUM", (String)CDONum);
			stmt.setString("NEW_FCH_CNCLD", "T");
			stmt.setString("DELIV_WAY", "S");
			stmt.setString("PROGRESS", "DD");
			stmt.setString("FCH_CNCLD", "F");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REJECT"),
																						DataModel.getDefault().getCaption("CDO"), CDONum));
			}

			// 为送货客户退货单做准备
			String CUONum = null;
			String SCRType = null;
			BigDecimal DELIV_UNIT_ID =  null;
			BigDecimal DELIV_WAREH_ID =  null;
			stmt.prepare("SELECT A.CUO_NUM, B.RTN_WAY, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID " +
									 "FROM ((CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) LEFT OUTER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
									 "WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", (String)CDONum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			CUONum = rs.getString("CUO_NUM");
			SCRType = rs.getString("RTN_WAY");
			DELIV_UNIT_ID = rs.getBigDecimal("DELIV_UNIT_ID");
			DELIV_WAREH_ID = rs.getBigDecimal("DELIV_WAREH_ID");
			rs.close();

			sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.
					class);
			rolePlayed = sysUserPaHome.hasPasskey();
			sysUserPaHome.grantPasskey();

			// 生成相应的送货客户退货单
			VariantHolder CROTypInfo = new VariantHolder();

			CROTypInfo.value = new TransientRecordSet[] {new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet()};
			CustomerReturnOrderHome croHome = WaiterFactory.
					getWaiter(CustomerReturnOrderHome.class);
			if (!croHome.getStructure(CROTypInfo, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			RecordSet CROMaster = ( (RecordSet[])CROTypInfo.value)[0];
			RecordSet CRODetail = ( (RecordSet[])CROTypInfo.value)[1];
			RecordSet CROExtra = ( (RecordSet[])CROTypInfo.value)[2];
			Record mainRecord = CROMaster.append();
			mainRecord.getField("CUO_NUM").setString(CUONum);
			mainRecord.getField("RCV_UNIT_ID").setNumber(DELIV_UNIT_ID);
			mainRecord.getField("RCV_WAREH_ID").setNumber(DELIV_WAREH_ID);
			mainRecord.getField("REG_UNIT_ID").setNumber(DELIV_UNIT_ID);
			mainRecord.getField("REG_WAREH_ID").setNumber(DELIV_WAREH_ID);
			mainRecord.getField("CDO_NUM").setString( (String)CDONum);
			mainRecord.getField("RTN_WAY").setString(SCRType);
			mainRecord.post();

			RecordSet CDODetail = new RecordSet();
			// Only lines with a positive delivered quantity are returned, aliased to QTY and VAL.
			stmt.prepare("SELECT PROD_ID, LINE_NUM, ROW_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE, DELIV_QTY AS QTY, DELIV_VAL AS VAL " +
									 "FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND DELIV_QTY > 0");
			stmt.setString("CDO_NUM", (String)CDONum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), CDODetail);
			int CDODetailIndex = -1;
			// 最近一次追加的记录, 每轮都会提交
			Record detailRecord = mainRecord;
			// Lines are merged by product once the detail has records: a product found again has
			// quantity and value added, a new one gets a copied line with RPL_MARK F.
			for (int i = 0; i < CDODetail.recordCount(); i ++) {
				if (CRODetail.recordCount() > 0) {
					CDODetailIndex = CRODetail.locate(0, "PROD_ID", CDODetail.getRecord(i).getField("PROD_ID").getNumber(), 0);
				}

				// 实作明细累加生成退货单明细
				if (CDODetailIndex >= 0) {
					CRODetail.getRecord(CDODetailIndex).getField("QTY").setNumber(CRODetail.getRecord(CDODetailIndex).getField("QTY").getNumber().add(CDODetail.getRecord(i).getField("QTY").getNumber()));
					CRODetail.getRecord(CDODetailIndex).getField("VAL").setNumber(CRODetail.getRecord(CDODetailIndex).getField("VAL").getNumber().add(CDODetail.getRecord(i).getField("VAL").getNumber()));
				}
				else {
					detailRecord = CRODetail.append();
					detailRecord.copyFrom(CDODetail.getRecord(i), null);
					detailRecord.getField("RPL_MARK").setString("F");
				}
				detailRecord.post();
			}

			DeltaRecordSet[] CROTypDraft = new DeltaRecordSet[] {new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			RecordSetHelper.saveToDeltaRecordSet(CROMaster, CROTypDraft[0]);
			RecordSetHelper.saveToDeltaRecordSet(CRODetail, CROTypDraft[1]);
			RecordSetHelper.saveToDeltaRecordSet(CROExtra, CROTypDraft[2]);

			VariantHolder CROId = new VariantHolder();
			// add gets a throwaway key holder and CROId in its snapshot position; the return order
			// stays unconfirmed for reverseReject to abolish.
			if (!croHome.add(null, CROTypDraft, new VariantHolder(), CROId, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			stmt.close();

			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".reject",
											 CDONum);

			return result == null ? true :
					WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).
					get(CDONum, result, errorMessage);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
		finally {
			// Revokes only a passkey this call granted; sysUserPaHome is still null if the failure
			// came before it was fetched.
			if (!rolePlayed && sysUserPaHome != null) {
				sysUserPaHome.revokePasskey();
			}
		}
	}

	/**
	 * Clears the pick-up cancellation and abolishes every uncancelled return order created against
	 * this delivery order.
	 */
	public boolean reverseReject(Object CDONum, VariantHolder<Object> result, VariantHolder<String> errorMessage) throws RemoteException {
		boolean rolePlayed = false;
		SysUserPaHome sysUserPaHome = null;

		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CDO SET FCH_CNCLD = :NEW_FCH_CNCLD " +
									 "WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND " +
									 "DELIV_WAREH_ID <> FCH_SHOP_ID AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED");
			stmt.setString("CDO_NUM", (String)CDONum);
			stmt.setString("NEW_FCH_CNCLD", "F");
			stmt.setString("DELIV_WAY", "S");
			stmt.setString("PROGRESS", "DD");
			stmt.setString("FCH_CNCLD", "T");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REJECT"),
																						DataModel.getDefault().getCaption("CDO"), CDONum));
			}

			// 为拒绝送货客户退货单做准备
			RecordSet CRONums = new RecordSet();
			stmt.prepare("SELECT A.CRO_NUM FROM (CDO A INNER JOIN CRO B ON (A.CDO_NUM = B.CDO_NUM)) WHERE A.CDO_NUM = :CDO_NUM AND B.CANCELLED = :CANCELLED");
			stmt.setString("CDO_NUM", (String)CDONum);
			stmt.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), CRONums);
			// The passkey is granted only when there is a return order to abolish.
			if (CRONums.recordCount() > 0) {
				sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
				rolePlayed = sysUserPaHome.hasPasskey();
				sysUserPaHome.grantPasskey();

				// 取消相应的送货客户退货单
				CustomerReturnOrderHome croHome = WaiterFactory.getWaiter(CustomerReturnOrderHome.class);
				for (int i = 0; i < CRONums.recordCount(); i ++) {
					if (!croHome.abolish(CRONums.getRecord(i).getField("CRO_NUM").getString(), null, errorMessage)) {
						throw new Exception(errorMessage.value);
					}
				}
			}

			stmt.close();

			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".reverseReject", CDONum);

			return result == null ? true :
					WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).get(CDONum, result, errorMessage);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
		finally {
			if (!rolePlayed && sysUserPaHome != null) {
				sysUserPaHome.revokePasskey();
			}
		}
	}

	/**
	 * Checks an order: stamps checker and time, moves CN to CK and makes it effective, admeasures
	 * the customer order, registers pending stock, may generate a fetch code and notice, then
	 * broadcasts.
	 */
	public boolean check(Object pk, VariantHolder<Object> vh, VariantHolder<String> error) {
		try {
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			String cdoNum = (String) pk;
			NamedStatement statement;

			statement = new NamedStatement(TxUnit.getConnection());

			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			// The first update stamps any live order; the second enforces CN, so a wrong state
			// fails after the stamp and the rollback removes both.
			statement.prepare("UPDATE CDO" +
							  " SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME" +
							  " WHERE CDO_NUM = :CDO_NUM" +
							  " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("CHKR_ID", (BigDecimal) (WaiterFactory.
															 getSession().getContext().getTopic("USER_ID")));
			statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			statement.setString("CDO_NUM", cdoNum);

			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption(
								"CDO"),
						cdoNum));
			}

			statement.prepare("UPDATE CDO" +
							  " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE" +
							  " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
							  " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
			statement.setString("CDO_NUM", cdoNum);

			statement.setString("PROGRESS", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CK");
			statement.setString("EFFECTIVE", "T");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption(
								"CDO"),
						cdoNum));
			}

			statement.prepare("SELECT DELIV_UNIT_ID, DELIV_WAREH_ID, FCH_SHOP_ID, CUO_NUM, DELIV_WAY, CUST_MBL_NUM"
							  +
							  " FROM CDO" +
							  " WHERE CDO_NUM = :CDO_NUM");
			statement.setString("CDO_NUM", cdoNum);
			ResultSet rs = statement.executeQuery();

			rs.next();
			BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal shopId = rs.getBigDecimal("FCH_SHOP_ID");
			String deliveryWay = rs.getString("DELIV_WAY");
			String custMblNum = rs.getString("CUST_MBL_NUM");
			String cuoNum = rs.getString("CUO_NUM");
			rs.close();

			// The right is validated after the updates, for the delivering warehouse.
			if (!sysUserPaHome.validate(null, "CUSTOMER_DELIVERY_ORDER_CHECK",
										warehId, error)) {
				throw new Exception(error.value);
			}

			CustomerDeliveryOrderHome cdoHome = WaiterFactory.
												getWaiter(
						CustomerDeliveryOrderHome.class);

			VariantHolder vh2 = new VariantHolder();
			TransientRecordSet[] arg = new TransientRecordSet[] {
					new TransientRecordSet(),
					new TransientRecordSet(),
					new TransientRecordSet()};

			vh2.value = arg;

			// The order is re-read through the home so admeasure receives header, detail and UID
			// sets.
			if (!cdoHome.get(pk, vh2, error)) {
				throw new Exception(error.value);
			}

			// The customer order's admeasure is skipped when the order has none.
			if (cuoNum != null && !WaiterFactory.getWaiter(
					CustomerOrderHome.class).admeasure(cuoNum, vh2, error)) {
				throw new Exception(error.value);
			}

			RecordSet rowsPending = new RecordSet();
			statement.prepare("SELECT A.PROD_ID, A.QTY, C.STK_ADOPTED FROM (CDO_DTL A" +
							  " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
							  " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" +
							  " WHERE A.CDO_NUM = :CDO_NUM");
			statement.setString("CDO_NUM", cdoNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rowsPending);
			statement.close();

			// Each line is registered as pending CM stock against the global unit; uncheck and
			// deliver release it.
			if (!WaiterFactory.getWaiter(StockHome.class).registerPending(
					warehId, "CM", "CDO", Global.GLOBAL_ID, cdoNum,
					rowsPending, false, error)) {
				throw new Exception(error.value);
			}

			String[] keys = new String[] {
							"CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL",
							"CUSTOMER_DELIVERY_ORDER_FCH_CODE_CONTROL"};
			HashMap hm = WaiterFactory.getWaiter(
					SysParameterHome.class).getKeysMap(keys);

			String fetchCodeControl = (String) hm.get(
					"CUSTOMER_DELIVERY_ORDER_FCH_CODE_CONTROL");
			// A fetch code is generated when fetch-code control is M or O; uncheck revokes it.
			if (fetchCodeControl != null &&
				fetchCodeControl.length() > 0 &&
				(fetchCodeControl.equals("M") || fetchCodeControl.equals("O"))) {
				if (!WaiterFactory.getWaiter(CustomerFetchCodeHome.class).generate(
						cdoNum, new VariantHolder(), error))
					throw new Exception(error.value);
			}

			// For pick-up at the delivering warehouse with a mobile number the notice goes out
			// here, unless undertake control is M, in which case undertake sends it.
			if (deliveryWay.equals("S") && shopId != null &&
				warehId.compareTo(shopId) == 0 && custMblNum != null &&
				custMblNum.length() > 0) {
				String undertakeControl = (String) hm.get(
						"CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
				if (undertakeControl == null || !undertakeControl.equals("M"))
					sendPickUpNotice(cdoNum);
			}

			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
							 ".check", pk);
			// Broadcasts CUSTOMER_DELIVERY_ORDER_CHECKED for the session owner and warehouse with
			// the order number as argument and filter.
			WaiterFactory.getWaiter(SysMessageHome.class).
					broadcast("CUSTOMER_DELIVERY_ORDER_CHECKED",
							  (BigDecimal) (WaiterFactory.getSession().getContext().
											getTopic("OWNER_ID")),
							  warehId,
							  new Object[] {
							  cdoNum},
							  "CDO_NUM=" + cdoNum);
			return vh == null
					? true
					: WaiterFactory.getWaiter(
							CustomerDeliveryOrderHome.class).get(pk,
							vh, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check: clears the checker, moves CK to CN with EFFECTIVE F, releases pending stock
	 * under the global and delivering units, reverses the customer order's admeasure and revokes
	 * the fetch code.
	 */
	public boolean uncheck(Object pk, VariantHolder<Object> vh, VariantHolder<String> error) {
		try {
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			String cdoNum = (String) pk;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("UPDATE CDO SET CHKR_ID = NULL, CHK_TIME = NULL" +
							  " WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setString("CDO_NUM", cdoNum);

			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption(
								"CDO"),
						cdoNum));
			}

			statement.prepare("UPDATE CDO" +
							  " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE" +
							  " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
							  " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
			statement.setString("CDO_NUM", cdoNum);

			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");
			statement.setString("EFFECTIVE", "F");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption(
								"CDO"),
						cdoNum));
			}

			statement.prepare("SELECT DELIV_UNIT_ID, DELIV_WAREH_ID" +
							  " FROM CDO" +
							  " WHERE CDO_NUM = :CDO_NUM");

			statement.setString("CDO_NUM", cdoNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal unitId = rs.getBigDecimal("DELIV_UNIT_ID");
			BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
			rs.close();
			statement.close();

			if (!sysUserPaHome.validate(null, "CUSTOMER_DELIVERY_ORDER_UNCHECK",
										warehId, error)) {
				throw new Exception(error.value);
			}

			StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
			// The two releases mirror those in deliver; either failing aborts the uncheck.
			if (!stockHome.deregisterPending(warehId, "CM", "CDO", Global.GLOBAL_ID, cdoNum,
											 error)) {
				throw new Exception(error.value);
			}

			if (!stockHome.deregisterPending(warehId, "CM", "CDO", unitId, cdoNum, error)) {
				throw new Exception(error.value);
			}

			CustomerDeliveryOrderHome cdoHome = WaiterFactory.
												getWaiter(
						CustomerDeliveryOrderHome.class);

			VariantHolder vhData = new VariantHolder();
			TransientRecordSet[] arg = new TransientRecordSet[] {
					new TransientRecordSet(),
					new TransientRecordSet(),
					new TransientRecordSet()};
			vhData.value = arg;

			if (!cdoHome.get(pk, vhData, error)) {
				throw new Exception(error.value);
			}
			// The customer order number comes from the re-read header, whose sets are passed to
			// reverseAdmeasure.
			String cuoNum = ((RecordSet[])vhData.value)[0].getRecord(0).
									  getField("CUO_NUM").getString();

			if (!WaiterFactory.getWaiter(
					CustomerOrderHome.class).reverseAdmeasure(
					cuoNum, vhData, error)) {
				throw new Exception(error.value);
			}
			String fetchCodeControl = WaiterFactory.getWaiter(
					SysParameterHome.class).getValue("CUSTOMER_DELIVERY_ORDER_FCH_CODE_CONTROL");
			if (fetchCodeControl != null &&
					fetchCodeControl.length() > 0 &&
					(fetchCodeControl.equals("M") || fetchCodeControl.equals("O"))) {
				if (!WaiterFactory.getWaiter(CustomerFetchCodeHome.class).revoke(
						cdoNum, error))
					throw new Exception(error.value);
			}
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
							 ".uncheck", pk);
			return vh == null ? true: WaiterFactory.getWaiter(
							CustomerDeliveryOrderHome.class).get(pk, vh, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Checks the right first, then moves an effective, unrefused CK order to UT; under undertake
	 * control M the pick-up notice for pick-up at the delivering warehouse is sent here.
	 */
	public boolean undertake(Object pk, VariantHolder<Object> vh, VariantHolder<String> error)
			throws RemoteException {
		try {
			String cdoNum = (String) pk;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT DELIV_WAREH_ID, FCH_SHOP_ID, DELIV_WAY, CUST_MBL_NUM" +
							  " FROM CDO" +
							  " WHERE CDO_NUM = :CDO_NUM");
			statement.setString("CDO_NUM", cdoNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal shopId = rs.getBigDecimal("FCH_SHOP_ID");
			String deliveryWay = rs.getString("DELIV_WAY");
			String custMblNum = rs.getString("CUST_MBL_NUM");
			rs.close();

			if (!WaiterFactory.getWaiter(
					SysUserPaHome.class).validate(null,
					"CUSTOMER_DELIVERY_ORDER_UNDERTAKE", warehId, error)) {
				throw new Exception(error.value);
			}

			statement.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS" +
							  " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
							  " AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NULL");

			statement.setString("CDO_NUM", cdoNum);
			statement.setString("NEW_PROGRESS", "UT");
			statement.setString("PROGRESS", "CK");
			statement.setString("EFFECTIVE", "T");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_ACTION"),
						DataModel.getDefault().getCaption(
								"CDO"),
						cdoNum,
						DataModel.getDefault().getCaption("UNDERTAKE")));
			}

			if (deliveryWay.equals("S") && shopId != null &&
				warehId.compareTo(shopId) == 0 && custMblNum != null &&
				custMblNum.length() > 0) {
				String undertakeControl = WaiterFactory.
						getWaiter(
								SysParameterHome.class).getValue(
						"CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
				if (undertakeControl != null &&
					undertakeControl.equals("M"))
					sendPickUpNotice(cdoNum);
			}

			statement.close();

			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
							 ".undertake", pk);

			return vh == null
					? true
					: WaiterFactory.getWaiter(
							CustomerDeliveryOrderHome.class).
					get(pk, vh, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}

	}

	/**
	 * Checks the right first, then moves an effective, unrefused UT order back to CK.
	 */
	public boolean reverseUndertake(Object pk, VariantHolder<Object> vh, VariantHolder<String> error)
		throws RemoteException {
	try {
		String cdoNum = (String) pk;
		NamedStatement statement = new NamedStatement(TxUnit.
													  getConnection());

		statement.prepare("SELECT DELIV_WAREH_ID FROM CDO" +
						  " WHERE CDO_NUM = :CDO_NUM");
		statement.setString("CDO_NUM", cdoNum);
		ResultSet rs = statement.executeQuery();
		rs.next();
		BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
		rs.close();

		if (!WaiterFactory.getWaiter(
				SysUserPaHome.class).validate(null,
				"CUSTOMER_DELIVERY_ORDER_REVERSE_UNDERTAKE", warehId, error)) {
			throw new Exception(error.value);
		}

		statement.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS" +
						  " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
						  " AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NULL");

		statement.setString("CDO_NUM", cdoNum);
		statement.setString("NEW_PROGRESS", "CK");
		statement.setString("PROGRESS", "UT");
		statement.setString("EFFECTIVE", "T");
		statement.setString("SUSPENDED", "F");
		statement.setString("CANCELLED", "F");

		if (statement.executeUpdate() == 0) {
			throw new IllogicException(MessageFormat.format(DataModel.getDefault().
					getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
					DataModel.getDefault().getCaption(
							"CDO"),
					cdoNum,
					DataModel.getDefault().getCaption("UNDERTAKE")));
		}

		statement.close();

		WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
						 ".reverseUndertake", pk);

		return vh == null
				? true
				: WaiterFactory.getWaiter(
						CustomerDeliveryOrderHome.class).
				get(pk, vh, error);
	} catch (Exception e) {
		ExceptionFormat.format(e, error);
		TxUnit.setRollback();
		return false;
	}
}

	@Override
	public boolean getStructure(VariantHolder<Object> params,

	VariantHolder<String> errors) {
		try {
			RecordSet headerRs, detailRs, uidRs;

			// A null holder value gets a three-set array; a shorter caller array skips the UID
			// set, and a null slot skips that query.
			if (params.value == null) {
				params.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			headerRs = ((RecordSet[]) params.value)[0];
			detailRs = ((RecordSet[]) params.value)[1];
			uidRs = ((RecordSet[]) params.value).length >= 3 ? ((RecordSet[]) params.value)[2]
					: null;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (headerRs != null) {
				// WHERE 1 = 2 returns no rows, so only the column layout is loaded.
				ns.prepare(headerQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), headerRs); // CDO
				// Header
			}

			if (detailRs != null) {
				ns.prepare(detailQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs); // CDO
				// Detail
			}

			if (uidRs != null) {
				ns.prepare(CDO_UID_QUERY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), uidRs); // CDO
																				// Uid
			}

			ns.close();

			return true;
		} catch (Exception e) {
			// Only the message is reported; nothing was written here, so no rollback is requested.
			ExceptionFormat.format(e, errors);
			return false;
		}
	}

	// Loads a customer delivery order's header, detail lines and product UIDs for a given order number,
	// and looks up its customer payment order when one is linked.
	public boolean get(Object key, VariantHolder<Object> data,
										 VariantHolder<String> message) throws RemoteException {
		try {
			String cdoNum = (String) key;

			// A holder with a null value receives four fresh sets; a null holder only tests
			// existence.
			if (data != null && data.value == null) {
				RecordSet[] relatedData = new RecordSet[4];

				relatedData[0] = new TransientRecordSet();
				relatedData[1] = new TransientRecordSet();
				relatedData[2] = new TransientRecordSet();
				relatedData[3] = new TransientRecordSet();

				data.value = relatedData;
			}

			RecordSet associatedDocRecordSet = data != null ? ((RecordSet[]) data.value)[0] : null;
			RecordSet productDetailRecordSet = data != null ? ((RecordSet[]) data.value)[1] : null;
			// UID and payment sets are read only when the caller's array is long enough to hold
			// them.
			RecordSet productUidRecordSet = data != null && ((RecordSet[]) data.value).length >= 3 ? ((RecordSet[]) data.value)[2] : null;
			RecordSet paymentDetailRecordSet = data != null && ((RecordSet[]) data.value).length >= 4 ? ((RecordSet[]) data.value)[3] : null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT A.CDO_NUM, A.DOC_DATE, A.FSCL_DATE, A.CUO_NUM, A2.FCH_CODE, A1.SHOP_ID AS SHOP_ID, A11.UNIT_NUM AS SHOP_NUM, A12.UNIT_NAME AS SHOP_NAME, A1.UNIT_ID, A1.RCC_ID, A1.EX_SYS_ID, A1.EX_CUO_NUM, A1.EX_CUST_CODE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A1.SRC_DOC_NUM, A1.CUST_ID, A1.CUST_OWNER_ID, A1.CARD_NUM, A1.CUST_VALD, A1.TTL_PAY_VAL, A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, C.UID_ADOPTED, A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, A.REQD_DATE, A.DELIV_WAY, A.FCH_UNIT_ID, A.FCH_SHOP_ID, FC.UNIT_NUM AS FCH_SHOP_NUM, FC1.UNIT_NAME AS FCH_SHOP_NAME, A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, H.UNIT_NAME AS FWDR_NAME, A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, A.CRR_NUM, A.CIV_NUM, A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.STL_TH_VAL, A.PNT_PS, A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.FCH_CNCLD, A.CPO_NUM, A.RFS_KIND, A.RFS_RSN, A.RFS_DESC, A.FRZ_WAREH_ID, A.REMARKS FROM ((((((((((((((((((CDO A INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) LEFT OUTER JOIN SYS_UNIT_OWNER A11 ON (A1.UNIT_ID = A11.OWNER_ID AND A1.SHOP_ID = A11.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A12 ON (A1.SHOP_ID = A12.UNIT_ID)) LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			String cpoNum = "";
			boolean docExists;

			if (associatedDocRecordSet != null) {
				RecordSetHelper.loadFromResultSet(rs, associatedDocRecordSet);
				docExists = associatedDocRecordSet.recordCount() > 0;

				if (docExists) {
					cpoNum = associatedDocRecordSet.getRecord(0).getField("CPO_NUM").getString();
				}
			} else {
				// Without a header set the result set is read directly for existence and CPO_NUM.
				docExists = rs.next();

				if (docExists) {
					cpoNum = rs.getString("CPO_NUM");
				}
			}

			if (productDetailRecordSet != null) {
				// DocProductClassSQLExtender extends the detail query with the CDO formula against
				// product class alias C.
				stmt.prepare(
						DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("CDO"),
						"SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, C.SPEC_GRP_ID, C.STK_ADOPTED, B.COLOR_ID, B.EDITION, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL, A.DELIV_QTY, A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL, A.REMARKS FROM ((CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ", "C") +
						"WHERE A.CDO_NUM = :CDO_NUM");
				stmt.setString("CDO_NUM", cdoNum);
				rs = stmt.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, productDetailRecordSet);
			}

			if (productUidRecordSet != null) {
				stmt.prepare(
						"SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM CDO_UID A WHERE A.CDO_NUM = :CDO_NUM");
				stmt.setString("CDO_NUM", cdoNum);
				rs = stmt.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, productUidRecordSet);
			}

			if (paymentDetailRecordSet != null) {
				// With a linked payment order, that order is read with only its detail slot
				// allocated.
				if (cpoNum != null && cpoNum.length() > 0) {
					CustomerPaymentOrderHome customerPaymentOrderHome = WaiterFactory.
							getWaiter(CustomerPaymentOrderHome.class);
					VariantHolder customerPaymentOrderHome_data = new VariantHolder();
					RecordSet[] recordSets = new RecordSet[2];

					recordSets[1] = new RecordSet();
					customerPaymentOrderHome_data.value = recordSets;

					if (!customerPaymentOrderHome.get(cpoNum,
							customerPaymentOrderHome_data,
							message)) {
						throw new Exception(message.value);
					}

					paymentDetailRecordSet = ((RecordSet[]) customerPaymentOrderHome_data.value)[1];
				}
			}

			// A missing order returns false with a not-found message rather than throwing; any
			// exception is rethrown as RemoteException.
			if (!docExists) {
				message.value = MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_DOES_NOT_EXIST"), new Object[] {
																			 DataModel.getDefault().getCaption("CDO"), cdoNum});
			}

			stmt.close();

			return docExists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object criteriaObject, VariantHolder<Object> resultHolder,
		VariantHolder<String> errorHolder) {
		try {
			// 判断绑定功能
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			// 结果
			RecordSet adaptor = (RecordSet) resultHolder.value;

			// 查询映射表
			HashMap dataMap = new HashMap();
			// Maps criteria field names to SQL expressions; customer address fields fall back to
			// the customer order's values when the delivery order's are null.
			dataMap.put("CDO_NUM", "A.CDO_NUM");
			dataMap.put("DOC_DATE", "A.DOC_DATE");
			dataMap.put("FSCL_DATE", "A.FSCL_DATE");
			dataMap.put("CUO_NUM", "A.CUO_NUM");
			dataMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
			dataMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			dataMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
			dataMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
			dataMap.put("DELIV_FSCL_UNIT_ID", "A.DELIV_FSCL_UNIT_ID");
			dataMap.put("DELIV_FSCL_UNIT_CODE", "F.UNIT_CODE");
			dataMap.put("DELIV_FSCL_UNIT_NAME", "F.UNIT_NAME");
			dataMap.put("REQD_DATE", "A.REQD_DATE");
			dataMap.put("DELIV_WAY", "A.DELIV_WAY");
			dataMap.put("FCH_UNIT_ID", "A.FCH_UNIT_ID");
			dataMap.put("FCH_SHOP_ID", "A.FCH_SHOP_ID");
			dataMap.put("FCH_SHOP_NUM", "FC.UNIT_NUM");
			dataMap.put("FCH_SHOP_NAME", "FC1.UNIT_NAME");
			dataMap.put("FWDR_ID", "A.FWDR_ID");
			dataMap.put("FWDR_NUM", "G.UNIT_NUM");
			dataMap.put("FWDR_NAME", "H.UNIT_NAME");
			dataMap.put("CUST_PSTD",
				"$IIF$(A.CUST_PSTD IS NULL, A1.CUST_PSTD, A.CUST_PSTD)");
			dataMap.put("CUST_PVN",
				"$IIF$(A.CUST_PVN IS NULL, A1.CUST_PVN, A.CUST_PVN)");
			dataMap.put("CUST_CTY",
				"$IIF$(A.CUST_CTY IS NULL, A1.CUST_CTY, A.CUST_CTY)");
			dataMap.put("CUST_DIST",
				"$IIF$(A.CUST_DIST IS NULL, A1.CUST_DIST, A.CUST_DIST)");
			dataMap.put("CUST_ADDR",
				"$IIF$(A.CUST_ADDR IS NULL, A1.CUST_ADDR, A.CUST_ADDR)");
			dataMap.put("CUST_COM",
				"$IIF$(A.CUST_COM IS NULL, A1.CUST_COM, A.CUST_COM)");
			dataMap.put("CUST_NAME",
				"$IIF$(A.CUST_NAME IS NULL, A1.CUST_NAME, A.CUST_NAME)");
			dataMap.put("CUST_TEL_NUM",
				"$IIF$(A.CUST_TEL_NUM IS NULL, A1.CUST_TEL_NUM, A.CUST_TEL_NUM)");
			dataMap.put("CUST_MBL_NUM",
				"$IIF$(A.CUST_MBL_NUM IS NULL, A1.CUST_MBL_NUM, A.CUST_MBL_NUM)");
			dataMap.put("CRR_NUM", "A.CRR_NUM");
			dataMap.put("CIV_NUM", "A.CIV_NUM");
			dataMap.put("TTL_QTY", "A.TTL_QTY");
			dataMap.put("TTL_VAL", "A.TTL_VAL");
			dataMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
			dataMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
			dataMap.put("TTL_RTN_QTY", "A.TTL_RTN_QTY");
			dataMap.put("TTL_RTN_VAL", "A.TTL_RTN_VAL");
			dataMap.put("STL_TH_VAL", "A.STL_TH_VAL");
			dataMap.put("PNT_PS", "A.PNT_PS");
			dataMap.put("OPR_ID", "A.OPR_ID");
			dataMap.put("OPR_NUM", "I.PRSNL_NUM");
			dataMap.put("OPR_NAME", "J.FULL_NAME");
			dataMap.put("OP_TIME", "A.OP_TIME");
			dataMap.put("CHKR_ID", "A.CHKR_ID");
			dataMap.put("CHKR_NUM", "K.PRSNL_NUM");
			dataMap.put("CHKR_NAME", "L.FULL_NAME");
			dataMap.put("CHK_TIME", "A.CHK_TIME");
			dataMap.put("EXTR_ID", "A.EXTR_ID");
			dataMap.put("EXTR_NUM", "M.PRSNL_NUM");
			dataMap.put("EXTR_NAME", "N.FULL_NAME");
			dataMap.put("EXEC_TIME", "A.CHK_TIME");
			dataMap.put("EFFECTIVE", "A.EFFECTIVE");
			dataMap.put("PROGRESS", "A.PROGRESS");
			dataMap.put("SUSPENDED", "A.SUSPENDED");
			dataMap.put("CANCELLED", "A.CANCELLED");
			dataMap.put("FCH_CNCLD", "A.FCH_CNCLD");
			dataMap.put("CPO_NUM", "A.CPO_NUM");
			dataMap.put("RFS_KIND", "A.RFS_KIND");
			dataMap.put("RFS_RSN", "A.RFS_RSN");
			dataMap.put("RFS_DESC", "A.RFS_DESC");
			dataMap.put("FRZ_WAREH_ID", "A.FRZ_WAREH_ID");
			dataMap.put("REMARKS", "A.REMARKS");

			// 处理结果集
			NamedStatement _stm = new NamedStatement(TxUnit.getConnection());

			StringBuffer whereAppend = new StringBuffer();
			BigDecimal ownerId = (BigDecimal) WaiterFactory
				.getSession().getContext().getTopic("OWNER_ID");

			// 判断查看权限
			SysUserPaHome upmHome = WaiterFactory
				.getWaiter(SysUserPaHome.class);
			VariantHolder granted = new VariantHolder();
			VariantHolder whtIds = new VariantHolder();
			if (!upmHome.examine(null,
				"CUSTOMER_DELIVERY_ORDER_VIEW", granted,
				whtIds, errorHolder)) {
				// 失败
				throw new Exception(errorHolder.value);
			}

			// 未授予全部权限时按仓库限制
			if (!((Boolean) granted.value).booleanValue()) {
				// Without full view rights only orders from granted warehouses are listed, e.g.
				// IDs 3 and 7 give (A.DELIV_WAREH_ID IN (3,7)).
				BigDecimal[] warehIds = (BigDecimal[]) whtIds.value;

				if (whereAppend.length() > 0) {
					whereAppend.append(" AND ");
				}

				StringBuffer warehIdStr = new StringBuffer();

				for (int i = 0; i < warehIds.length; i++) {
					if (i > 0) {
						warehIdStr.append(",");
					}

					warehIdStr.append(warehIds[i]);
				}

				whereAppend.append("(");
				whereAppend.append("A.DELIV_WAREH_ID IN (");
				whereAppend.append(warehIdStr + ")");
				whereAppend.append(")");
			}

			// 检查绑定开始日期
			VariantHolder startingDateHolder = new VariantHolder();

			if (!upmHome.getStartingDate(null, startingDateHolder, errorHolder)) {
				// 失败
				throw new Exception(errorHolder.value);
			}

			RetailCircleHome circleHome = WaiterFactory
				.getWaiter(RetailCircleHome.class);
			VariantHolder circleHolder = new VariantHolder();
			circleHolder.value = new RecordSet();

			if (!circleHome.listJoined(ownerId, circleHolder, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			RecordSet circleAdaptor = (RecordSet) circleHolder.value;
			boolean circleBinded = circleAdaptor.recordCount() > 0;
			// An owner in retail circles sees only orders of those circles; the circle IDs are
			// written into the SQL as quoted literals.
			if (circleBinded) {
				if (whereAppend.length() > 0) {
					whereAppend.append(" AND ");
				}

				whereAppend.append("(A1.RCC_ID IN (");

				for (int i = 0; i < circleAdaptor.recordCount(); i++) {
					if (i > 0) {
						whereAppend.append(",");
					}

					whereAppend
						.append("'" + circleAdaptor.getRecord(i).getField("RCC_ID").getString() + "'");
				}

				whereAppend.append("))");
			}

			if (startingDateHolder.value != null) {
				if (whereAppend.length() > 0) {
					whereAppend.append(" AND ");
				}

				// The user's starting date is rendered in yyyyMMdd form for $STRTODATE$, limiting
				// the document dates listed.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				whereAppend.append("(A.DOC_DATE >= $STRTODATE$('" +
					df.format((Date) startingDateHolder.value) + "'))");
			}

			HashMap criteria = (HashMap) criteriaObject;
			String prodCode = (String) criteria.get("PROD_CODE");
			String prodUID = (String) criteria.get("PROD_UID");

			// 商品编码可解析为 UID 时按 UID 查询
			if ((prodUID == null) && (prodCode != null)){
				ProductUIDParserHome uidPHome = WaiterFactory.getWaiter(ProductUIDParserHome.class);
				String[] parsed = uidPHome.parse(prodCode);
				// The first element of the parse result flags whether the code is a unique ID; if
				// so it is searched as PROD_UID instead of a product code.
				if (BoolStr.getBoolean(parsed[0])) {
					prodUID = prodCode;
				}
			}

			if (prodUID != null) {
				if (whereAppend.length() > 0) {
					whereAppend.append(" AND ");
				}

				whereAppend
					.append("EXISTS(SELECT 1 FROM CDO_UID U WHERE A.CDO_NUM = U.CDO_NUM AND U.PROD_UID = :PROD_UID)");
			}
			else if (prodCode != null) {
				if (whereAppend.length() > 0) {
					whereAppend.append(" AND ");
				}

				whereAppend
					.append("EXISTS(SELECT 1 FROM (CDO_DTL L INNER JOIN PRODUCT L1 ON (L.PROD_ID = L1.PROD_ID)) WHERE L.CDO_NUM = A.CDO_NUM AND L1.PROD_CODE = :PROD_CODE)");
			}

			// composeSql combines the base query, the restriction text built above, the criteria
			// and dataMap into the statement.
			ProvideHelper.composeSql(_stm,
				"SELECT A.CDO_NUM, " +
				"A.DOC_DATE, " +
				"A.FSCL_DATE, " +
				"A.CUO_NUM, " +
				"A2.FCH_CODE, " +
				"A1.SHOP_ID AS SHOP_ID, " +
				"A11.UNIT_NUM AS SHOP_NUM, " +
				"A12.UNIT_NAME AS SHOP_NAME, " +
				"A1.UNIT_ID, " +
				"A1.RCC_ID, " +
				"A1.EX_SYS_ID, " +
				"A1.EX_CUO_NUM, " +
				"A1.EX_CUST_CODE, " +
				"A1.SRC_DOC_TYPE, " +
				"A1.SRC_DOC_UNIT_ID, " +
				"A1.SRC_DOC_NUM, " +
				"A1.CUST_ID, " +
				"A1.CUST_OWNER_ID, " +
				"A1.CARD_NUM, " +
				"A1.CUST_VALD, " +
				"A1.TTL_PAY_VAL, " +
				"A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, " +
				"A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, " +
				"A.DELIV_UNIT_ID, " +
				"A.DELIV_WAREH_ID, " +
				"D.UNIT_NUM AS DELIV_WAREH_NUM, " +
				"E.UNIT_NAME AS DELIV_WAREH_NAME, " +
				"C.UID_ADOPTED, " +
				"A.DELIV_FSCL_UNIT_ID, " +
				"F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, " +
				"F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " +
				"A.REQD_DATE, " +
				"A.DELIV_WAY, " +
				"A.FCH_UNIT_ID, " +
				"A.FCH_SHOP_ID, " +
				"FC.UNIT_NUM AS FCH_SHOP_NUM, " +
				"FC1.UNIT_NAME AS FCH_SHOP_NAME, " +
				"A.FWDR_ID, " +
				"G.UNIT_NUM AS FWDR_NUM, " +
				"H.UNIT_NAME AS FWDR_NAME, " +
				"A.CUST_PSTD, " +
				"A.CUST_PVN, " +
				"A.CUST_CTY, " +
				"A.CUST_DIST, " +
				"A.CUST_ADDR, " +
				"A.CUST_COM, " +
				"A.CUST_NAME, " +
				"A.CUST_TEL_NUM, " +
				"A.CUST_MBL_NUM, " +
				"A.CRR_NUM, " +
				"A.CIV_NUM, " +
				"A.TTL_QTY, " +
				"A.TTL_VAL, " +
				"A.TTL_DELIV_QTY, " +
				"A.TTL_DELIV_VAL, " +
				"A.TTL_RTN_QTY, " +
				"A.TTL_RTN_VAL, " +
				"A.STL_TH_VAL, " +
				"A.PNT_PS, " +
				"A.OPR_ID, " +
				"I.PRSNL_NUM AS OPR_NUM, " +
				"J.FULL_NAME AS OPR_NAME, " +
				"A.OP_TIME, " +
				"A.CHKR_ID, " +
				"K.PRSNL_NUM AS CHKR_NUM, " +
				"L.FULL_NAME AS CHKR_NAME, " +
				"A.CHK_TIME, " +
				"A.EXTR_ID, " +
				"M.PRSNL_NUM AS EXTR_NUM, " +
				"N.FULL_NAME AS EXTR_NAME, " +
				"A.EXEC_TIME, " +
				"A.EFFECTIVE, " +
				"A.PROGRESS, " +
				"A.SUSPENDED, " +
				"A.CANCELLED, " +
				"A.FCH_CNCLD, " +
				"A.CPO_NUM, " +
				"A.RFS_KIND, " +
				"A.RFS_RSN, " +
				"A.RFS_DESC, " +
				"A.FRZ_WAREH_ID, " +
				"A.REMARKS " +
				"FROM ((((((((((((((((((CDO A " +
				"INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) " +
				"LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) " +
				"LEFT OUTER JOIN SYS_UNIT_OWNER A11 ON (A1.UNIT_ID = A11.OWNER_ID AND A1.SHOP_ID = A11.UNIT_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT A12 ON (A1.SHOP_ID = A12.UNIT_ID)) " +
				"LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) " +
				"LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) " +
				"LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) " +
				"LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) " +
				"LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) " +
				"LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
				"LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) " +
				"LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ",
				whereAppend.toString(), "", "", "A.CDO_NUM", criteriaObject,
				dataMap);

			// The product parameter is bound after composeSql because it appears only in the
			// restriction text.
			if (prodUID != null) {
				_stm.setString("PROD_UID", prodUID);
			}
			else if (prodCode != null) {
				_stm.setString("PROD_CODE", prodCode);
			}

			RecordSetHelper.loadFromResultSet(_stm.executeQuery(), adaptor);
			_stm.close();

			// 返回
			return true;
		}
		catch (Exception e) {
			// 格式化异常信息
			ExceptionFormat.format(e, errorHolder);
		}

		// 失败
		return false;
	}

	/**
	 * Creates an order from one inserted header with optional detail and UID deltas: numbers it,
	 * sets initial PG fields, saves rows, recomputes totals and starts the customer order's
	 * admeasure when that order is at SB.
	 */
	public boolean add(Object refNumber, Object recordSets,
		VariantHolder<Object> docNumHolder, VariantHolder<Object> recordSetsSnapshotHolder,
		VariantHolder<String> errorHolder) {
		try {
			// 数据集合
			DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) recordSets)[0];
			DeltaRecordSet deltaBody = ((DeltaRecordSet[]) recordSets)[1];
			DeltaRecordSet deltaBaseUID = ((DeltaRecordSet[]) recordSets).length >= 3 ?
				((DeltaRecordSet[]) recordSets)[2]: null;

			// 判断数据集合：必须为单条新增记录
			if ((deltaHeader.recordCount() != 1) ||
				(deltaHeader.getState(0) != 1)) {
				// Exactly one header in state 1 is accepted; modify requires state 2.
				throw new IllegalArgumentException();
			}

			// 权限验证
			SysUserPaHome upmHome = WaiterFactory
				.getWaiter(SysUserPaHome.class);

			if (!upmHome.validate(
				null,
				"CUSTOMER_DELIVERY_ORDER_ADD",
				deltaHeader.getNewRecord(0).getField("DELIV_WAREH_ID")
					.getNumber(), errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// 销售单编号
			String orderNum = deltaHeader.getNewRecord(0)
				.getField("CUO_NUM").getString();

			// 定义参数
			String docNum = null;

			// 处理单据编号
			if (refNumber == null) {
				// 生成编码
				SysRefNumberHome numberHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
				// Without refNumber one number is fetched from the CDO_NUM sequence; the chosen
				// number goes to docNumHolder before any row is saved.
				docNum = (String) numberHome.fetch("CDO_NUM", null, 1);
			}
			else {
				// 外部参照
				docNum = (String) refNumber;
			}

			docNumHolder.value = docNum;

			// 当前时间
			Date now = WaiterFactory
				.getWaiter(SysInformationHome.class).now();

			// 日期时间
			if (deltaHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
				deltaHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			// 合计字段
			deltaHeader.getNewRecord(0).getField("TTL_QTY")
				.setNumber(java.math.BigDecimal.ZERO);
			// Totals start at zero and are overwritten from the saved lines when there are any.
			deltaHeader.getNewRecord(0).getField("TTL_VAL")
				.setNumber(java.math.BigDecimal.ZERO);
			deltaHeader.getNewRecord(0).getField("TTL_DELIV_QTY")
				.setNumber(java.math.BigDecimal.ZERO);
			deltaHeader.getNewRecord(0).getField("TTL_DELIV_VAL")
				.setNumber(java.math.BigDecimal.ZERO);
			deltaHeader.getNewRecord(0).getField("TTL_RTN_QTY")
				.setNumber(java.math.BigDecimal.ZERO);
			deltaHeader.getNewRecord(0).getField("TTL_RTN_VAL")
				.setNumber(java.math.BigDecimal.ZERO);

			// 操作员
			deltaHeader
				.getNewRecord(0)
				.getField("OPR_ID")
				.setNumber(
					(java.math.BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("USER_ID"));
			deltaHeader
				.getNewRecord(0)
				.getField("OPR_NUM")
				.setString(
					(String) WaiterFactory.getSession().getContext()
					.getTopic("USER_NUMBER"));
			deltaHeader
				.getNewRecord(0)
				.getField("OPR_NAME")
				.setString(
					(String) WaiterFactory.getSession().getContext()
					.getTopic("USER_NAME"));
			deltaHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// 是否有效
			deltaHeader.getNewRecord(0).getField("EFFECTIVE").setString(
				"F");
			// 工作进度
			deltaHeader.getNewRecord(0).getField("PROGRESS").setString(
				"PG");
			// 是否已挂起
			deltaHeader.getNewRecord(0).getField("SUSPENDED").setString(
				"F");
			// 是否已作废
			deltaHeader.getNewRecord(0).getField("CANCELLED").setString(
				"F");
			// 是否已前端作废
			deltaHeader.getNewRecord(0).getField("FCH_CNCLD").setString(
				"F");
			// 退货原因
			if (deltaHeader.getNewRecord(0).getField("RFS_RSN").isNull()) {
				deltaHeader.getNewRecord(0).getField("RFS_RSN").setString("");
			}
			// 冻结仓库
			if (deltaHeader.getNewRecord(0).getField("FRZ_WAREH_ID")
				.isNull()) {
				deltaHeader.getNewRecord(0).getField("FRZ_WAREH_ID")
					.setNumber(Global.UNKNOWN_ID);
			}

			// 获取销售单工作进度
			String progress = "";
			String remarks = null;
			NamedStatement _stm = new NamedStatement(TxUnit.getConnection());
			_stm.prepare("SELECT PROGRESS, REMARKS FROM CUO WHERE CUO_NUM = :CUO_NUM");
			_stm.setString("CUO_NUM", orderNum);

			ResultSet _rst = _stm.executeQuery();

			if (_rst.next()) {
				progress = _rst.getString("PROGRESS");
				remarks = _rst.getString("REMARKS");
			}

			_rst.close();

			// 生成头记录
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CDO";
			resolveHelper.listener = new AdjustAdapter("CDO", remarks);
			resolveHelper.option = 1;

			HashMap fkValues = new HashMap();
			fkValues.put("CDO_NUM", docNum);
			resolveHelper.foreignKeyValues = fkValues;
			resolveHelper.save(deltaHeader);

			// 生成身体记录
			if (deltaBody.recordCount() > 0) {
				resolveHelper.table = "CDO_DTL";
				resolveHelper.listener = new AdjustAdapter("CDO_DTL", orderNum);
				resolveHelper.save(deltaBody);

				// 汇总
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
					new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
				};
				Object[] aggregated = resolveHelper.aggregate(aggregates, "CDO");

				if (deltaHeader.recordCount() == 1) {
					deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregated[0]);
					deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregated[1]);
				}
			}

			//需要删除listener
			resolveHelper.listener = null;
			// 生成基础UID子记录
			if ((deltaBaseUID != null) && (deltaBaseUID.recordCount() > 0)) {
				resolveHelper.table = "CDO_UID";
				resolveHelper.save(deltaBaseUID);
			}

			// 销售单进度为 SB 时开始配货
			if (progress.equals("SB")) {
				CustomerOrderHome couHome = WaiterFactory
					.getWaiter(CustomerOrderHome.class);

				if (!couHome.startAdmeasure(orderNum, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// 关闭
			_stm.close();

			// 记录快照
			if (recordSetsSnapshotHolder != null) {
				DeltaRecordSet[] snapshot = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(deltaHeader, snapshot[0]);
				RecordSetHelper.saveToDeltaRecordSet(deltaBody, snapshot[1]);

				// 基础UID记录
				if (deltaBaseUID != null) {
					RecordSetHelper.saveToDeltaRecordSet(deltaBaseUID, snapshot[2]);
				}

				recordSetsSnapshotHolder.value = snapshot;
			}

			// 返回
			return true;
		}
		catch (Exception e) {
			// 格式化异常信息
			ExceptionFormat.format(e, errorHolder);
		}

		// 事务回滚
		TxUnit.setRollback();

		// 失败
		return false;
	}

	@Override
  public boolean modify(Object key, Object resolving,
								VariantHolder<Object> keyUpdate,
								VariantHolder<Object> resolvingUpdate,
								VariantHolder<String> errorHolder) {
	 try {
		DeltaRecordSet headerDrs = ((DeltaRecordSet[]) resolving)[0];
		DeltaRecordSet detailDrs = ((DeltaRecordSet[]) resolving)[1];
		DeltaRecordSet uidDrs = ((DeltaRecordSet[]) resolving).length >= 3
		? ((DeltaRecordSet[]) resolving)[2] : null;

		//1、参数检查

		if (headerDrs.recordCount() != 1 ||
			 headerDrs.getState(0) != 2) {
		  throw new IllegalArgumentException();
		}

		//2、权限检查*************************************************************
		SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
			 SysUserPaHome.class);
		if (!sysUserPa.validate(null,
										"CUSTOMER_DELIVERY_ORDER_MODIFY",
										headerDrs.getNewRecord(0).getField(
			 "DELIV_WAREH_ID").getNumber(),
										errorHolder)) {
		  throw new Exception(errorHolder.value);
		}
		//4、关联客户订单是否需要重新测量**********************************************

		//4.1 得到原单单号、现单单号
		String old_cuo_num = headerDrs.getOldRecord(0).getField("CUO_NUM").
			 getString();
		String the_cuo_num = headerDrs.getNewRecord(0).getField("CUO_NUM").
			 getString();

		//5、修改业务单据固有检查*********************************************************************
		//获取CDO_NUM值，并加锁
		ResolveHelper helper = new ResolveHelper();

		helper.db = TxUnit.getConnection();

		//处理主键修改情况
		if (keyUpdate.value == null) {
		  keyUpdate.value = key;
		}
		else {
		  String the_cdo_num = (String) keyUpdate.value;

		  //改变了
		  if (! ( (String) key).equals(the_cdo_num)) {
			 helper.table = "CDO";
			 helper.childTables = new String[] {
				  "CDO_DTL", "CDO_UID"};
			 helper.changeKey(key, keyUpdate.value);
			 helper.childTables = null;
		  }
		}

		String the_cdo_num = (String) keyUpdate.value;

		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare(
			 "UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
		ns.setString("CDO_NUM", the_cdo_num);
		ns.setString("PROGRESS", "PG");
		ns.setString("SUSPENDED", "F");
		ns.setString("CANCELLED", "F");

		if (ns.executeUpdate() != 1) {
		  throw new IllogicException(MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
				DataModel.getDefault().getCaption("CDO"),
				the_cdo_num));
		}//for lock CDO, then can read CDO_NUM to fill other table!!!

		//8、获取时间*************************************************************

		SysInformationHome sysInfo = WaiterFactory.
			 getWaiter(SysInformationHome.class);

		Date now = sysInfo.now();

		//9、单据头赋值***********************************************************

		if (headerDrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
		  headerDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
		}

		headerDrs.getNewRecord(0).getField("OPR_ID").setNumber(
			 (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
			 "USER_ID"));
		headerDrs.getNewRecord(0).getField("OPR_NUM").setString(
			 (String) WaiterFactory.getSession().getContext().getTopic(
			 "USER_NUMBER"));
		headerDrs.getNewRecord(0).getField("OPR_NAME").setString(
			 (String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
		headerDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
		headerDrs.getNewRecord(0).getField("PROGRESS").setString(
			 "PG");
		headerDrs.getNewRecord(0).getField("SUSPENDED").setString("F");

		//10、更新单据头*********************************************************

		helper.table = "CDO";
		helper.option = 1;
		HashMap foreignKey = new HashMap();
		foreignKey.put("CDO_NUM", the_cdo_num);
		helper.foreignKeyValues = foreignKey;
		helper.save(headerDrs);

		//11、更新CDO_DTL表、全局表CDO_UID ********************************************************

		//11.1 存储明细表CDO_DTL记录
		if (detailDrs.recordCount() > 0) {
		  helper.table = "CDO_DTL";
		  //设置监听器
		  helper.listener = new AdjustAdapter("CDO_DTL", the_cuo_num);
		  helper.save(detailDrs);

		  //计算总数量、总金额
		  Object[] values = helper.aggregate(new ResolveHelper.Aggregate[] {
														 new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
														 new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL")}, "CDO");
		  if (headerDrs.recordCount() == 1) {
			 headerDrs.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal)
				  values[0]);
			 headerDrs.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal)
				  values[1]);
		  }
		}
		helper.listener = null;

		if (uidDrs != null && uidDrs.recordCount() > 0) {
		  helper.table = "CDO_UID";
		  helper.save(uidDrs);
		}

		//12、重新测量关联客户订单******************************************************************

		if (!old_cuo_num.equals(the_cuo_num)) {
		  CustomerOrderHome cuo = WaiterFactory.getWaiter(
				CustomerOrderHome.class);

		  ns.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");

		  if (old_cuo_num.length() > 0) {
			 ns.setString("CUO_NUM", old_cuo_num);

			 ResultSet rs = ns.executeQuery();
			 rs.next();
			 String progress = rs.getString("PROGRESS");
			 rs.close();

			 if (progress.equals("SB")) {
				if (!cuo.startAdmeasure(old_cuo_num, errorHolder)) {
				  throw new Exception(errorHolder.value);
				}
			 }
		  }

		  if (the_cuo_num.length() > 0) {
			 ns.setString("CUO_NUM", the_cuo_num);
			 ResultSet rs = ns.executeQuery();
			 rs.next();
			 String progress = rs.getString("PROGRESS");
			 rs.close();

			 if (progress.equals("SB")) {
				if (!cuo.startAdmeasure(the_cuo_num, errorHolder)) {
				  throw new Exception(errorHolder.value);
				}
			 }
		  }
		}

		//13、返回处理结果_______________________________________________________

		DeltaRecordSet[] modifiedDrs = new DeltaRecordSet[] {
			 new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};

		RecordSetHelper.saveToDeltaRecordSet(headerDrs, modifiedDrs[0]);
		RecordSetHelper.saveToDeltaRecordSet(detailDrs, modifiedDrs[1]);

		if (uidDrs != null) {
		  RecordSetHelper.saveToDeltaRecordSet(uidDrs, modifiedDrs[2]);
		}

		resolvingUpdate.value = modifiedDrs;

		ns.close();

		return true;
	 }
	 catch (Exception ex) {
		ExceptionFormat.format(ex, errorHolder);
		TxUnit.setRollback();
		return false;
	 }
  }

  @Override
  public boolean remove(Object key, VariantHolder<String> errorHolder) {
	 try {
		//1、参数接收、变量定义****************************************************
		String the_cdo_num = (String) key;//单据号

		//2、安全性检查***********************************************************

		//2.1 权限检查
		SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
			 SysUserPaHome.class);

		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare(
			 "UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
		ns.setString("CDO_NUM", the_cdo_num);
		ns.setString("PROG_1", "PG");
		ns.setString("PROG_2", "CN");
		ns.setString("SUSPENDED", "F");
		ns.setString("CANCELLED", "F");

		if (ns.executeUpdate() != 1) {
		  throw new IllogicException(MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
				DataModel.getDefault().getCaption("CDO"),
				the_cdo_num));
		}
		//2.2 读取送货仓库编号
		ns.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
		ns.setString("CDO_NUM", the_cdo_num);

		ResultSet rs = ns.executeQuery();
		rs.next();
		BigDecimal deliv_wareh_id = rs.getBigDecimal("DELIV_WAREH_ID");
		rs.close();

		if (!sysUserPa.validate(null,
										"CUSTOMER_DELIVERY_ORDER_DELETE",
										deliv_wareh_id,
										errorHolder)) {
		  throw new Exception(errorHolder.value);
		}

		//4、删除固有检查*********************************************************

		ns.prepare("SELECT CUO_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
		ns.setString("CDO_NUM", the_cdo_num);

		ResultSet rs1 = ns.executeQuery();
		String cuo_num = "";
		if (rs1.next()) {
		  cuo_num = rs1.getString("CUO_NUM");
		}
		rs1.close();

		//6、删除单据***************************************************************

		//删除单据头及明细
		ResolveHelper helper = new ResolveHelper();

		helper.db = TxUnit.getConnection();
		helper.table = "CDO";
		helper.childTables = new String[] {
			 "CDO_DTL", "CDO_UID"};
		helper.removeByKey(key);

		//7、处理关联客户订单**************************************************************
		CustomerOrderHome cuo = WaiterFactory.getWaiter(
			 CustomerOrderHome.class);

		if (cuo_num.length() > 0 && !cuo.stopAdmeasure(cuo_num, errorHolder)) {
		  throw new Exception(errorHolder.value);
		}

		//11、日志*****************************************************************
		Object[] Param = new Object[] {
			 WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
			 the_cdo_num};

		SysAuditHome sysAudit = WaiterFactory.getWaiter(
			 SysAuditHome.class);

		sysAudit.audit(null, "CUSTOMER_DELIVERY_ORDER_DELETE", Param);

		ns.close();

		return true;

	 }
	 catch (Exception ex) {
		ExceptionFormat.format(ex, errorHolder);

		//发生异常，手工回滚事务
		TxUnit.setRollback();

		return false;
	 }
  }

  @Override
  public boolean confirm(Object key, VariantHolder<Object> valueHolder,
								 VariantHolder<String> errorHolder) {
	 try {
		//1、参数接收、变量定义****************************************************
		String the_cdo_num = (String) key;//单据号

		//2、安全性检查***********************************************************

		//2.1 权限检查
		SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
			 SysUserPaHome.class);

		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare(
			 "UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
		ns.setString("CDO_NUM", the_cdo_num);
		ns.setString("PROGRESS", "PG");
		ns.setString("SUSPENDED", "F");
		ns.setString("CANCELLED", "F");
		ns.setString("NEW_PROGRESS", "CN");

		if (ns.executeUpdate() == 0) {
		  throw new IllogicException(MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
				DataModel.getDefault().getCaption("CDO"),
				the_cdo_num));
		}

		SysParameterHome sysParam = WaiterFactory.getWaiter(
			 SysParameterHome.class);

		String productGlobalEdition = sysParam.getValue("PRODUCT_GLOBAL_EDITION");

		if(productGlobalEdition.length() > 0){
		  ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.CDO_NUM = :CDO_NUM AND B.EDITION = :EDITION");
		  ns.setString("CDO_NUM", the_cdo_num);
		  ns.setString("EDITION", productGlobalEdition);
		  ResultSet rs = ns.executeQuery();
		  if(rs.next() && rs.getInt("CNT") > 0){
			 throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
																	DataModel.getDefault().getCaption("CDO"),
																	the_cdo_num));
		  }
		}  

		//检查是否为零的明细行进行处理_____________________________________________

		PatternedCodeTable pcT = new PatternedCodeTable(sysParam.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));

		boolean CLEAR_ZERO_DETAIL = BoolStr.getBoolean(pcT.get(new String[]{
			 "CDO"}, null));

		//检查是否明细行为空的问题_________________________________________________
		PatternedCodeTable pcTE = new PatternedCodeTable(sysParam.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));

		boolean EMPTY_DETAIL_CHECK = BoolStr.getBoolean(pcTE.get(new String[]{
			 "CDO"}, null));

		if(CLEAR_ZERO_DETAIL){
		  ns.prepare("DELETE FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND QTY = 0");
		  ns.setString("CDO_NUM", the_cdo_num);
		  ns.executeUpdate();
		}

		if(EMPTY_DETAIL_CHECK){
		  ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM");
		  ns.setString("CDO_NUM", the_cdo_num);
		  ResultSet rs = ns.executeQuery();
		  if(!rs.next() || rs.getInt("CNT") == 0){
			 errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
																	DataModel.getDefault().getCaption("CDO"),
																	the_cdo_num);
			 throw new Exception(errorHolder.value);
		  }
		  rs.close();
		}

		//3、权限检查*************************************************************

		//3.0 得到单据头行数据
		ns.prepare(
			 "SELECT A.DELIV_WAREH_ID, A.PNT_PS, B.CUST_ID, B.CUST_OWNER_ID, B.CARD_NUM, B.SHOP_ID, A.TTL_VAL, $IIF$(C.REG_UNIT_ID IS NULL, C.OWNER_ID, C.REG_UNIT_ID) AS CUST_REG_UNIT_ID FROM (CDO A LEFT OUTER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) LEFT OUTER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.CUST_OWNER_ID = C.OWNER_ID) WHERE A.CDO_NUM = :CDO_NUM");
		ns.setString("CDO_NUM", the_cdo_num);
		ResultSet rs1 = ns.executeQuery();
		rs1.next();
		BigDecimal deliv_wareh_id = rs1.getBigDecimal("DELIV_WAREH_ID");
		rs1.close();

		if (!sysUserPa.validate(null,
										"CUSTOMER_DELIVERY_ORDER_CONFIRM",
										deliv_wareh_id,
										errorHolder)) {
		  throw new Exception(errorHolder.value);
		}

		//仓库
		WarehouseHome warehHome = WaiterFactory.getWaiter(
			 WarehouseHome.class);
		VariantHolder warehHolder = new VariantHolder();
		warehHolder.value = new TransientRecordSet();
		if (!warehHome.get(deliv_wareh_id, warehHolder, errorHolder)) {
		  throw new Exception(errorHolder.value);
		}
		RecordSet warehRs = (RecordSet) warehHolder.value;
		//更新送货财务单位

		ns.prepare(
			 "UPDATE CDO SET DELIV_FSCL_UNIT_ID = :DELIV_FSCL_UNIT_ID WHERE CDO_NUM = :CDO_NUM");
		ns.setString("CDO_NUM", the_cdo_num);
		ns.setBigDecimal("DELIV_FSCL_UNIT_ID", warehRs.getRecord(0).getField("FSCL_UNIT_ID").getNumber());
		ns.executeUpdate();

		ns.close();

		WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".confirm", key);

		//广播消息*****************************************************************
		SysMessageHome sysMsg = WaiterFactory.getWaiter(
			 SysMessageHome.class);

		sysMsg.broadcast("CUSTOMER_DELIVERY_ORDER_CONFIRMED",
							  (BigDecimal) WaiterFactory.getSession().getContext().
							  getTopic("OWNER_ID"),
							  deliv_wareh_id,
							  new Object[] {
							  the_cdo_num},
							  "CDO_NUM=" + the_cdo_num);

		return valueHolder == null ? true :
			 WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).
			 get(key, valueHolder, errorHolder);
	 }
	 catch (Exception ex) {
		ExceptionFormat.format(ex, errorHolder);

		//发生异常，手工回滚事务
		TxUnit.setRollback();

		return false;
	 }
  }

  @Override
  public boolean redo(Object key, VariantHolder<Object> valueHolder,
							 VariantHolder<String> errorHolder) {
	 try {
		//1、参数接收、变量定义****************************************************
		String the_cdo_num = (String) key;//单据号

		//2、安全性检查***********************************************************

		//2.1 权限检查
		SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
			 SysUserPaHome.class);

		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare(
			 "UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
		ns.setString("CDO_NUM", the_cdo_num);
		ns.setString("PROGRESS", "CN");
		ns.setString("SUSPENDED", "F");
		ns.setString("CANCELLED", "F");
		ns.setString("NEW_PROGRESS", "PG");

		if (ns.executeUpdate() == 0) {
		  throw new IllogicException(MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
				DataModel.getDefault().getCaption("CDO"),
				the_cdo_num));
		}

		//2.2 读取送货仓库编号
		ns.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
		ns.setString("CDO_NUM", the_cdo_num);

		ResultSet rs = ns.executeQuery();
		rs.next();
		BigDecimal deliv_wareh_id = rs.getBigDecimal("DELIV_WAREH_ID");
		rs.close();

		if (!sysUserPa.validate(null,
										"CUSTOMER_DELIVERY_ORDER_REDO",
										deliv_wareh_id,
										errorHolder)) {
		  throw new Exception(errorHolder.value);
		}

		//修改后的检查*************************************************************
		WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".redo", key);

		return valueHolder == null ? true :
			 WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).
			 get(key, valueHolder, errorHolder);
	 }
	 catch (Exception ex) {
		ExceptionFormat.format(ex, errorHolder);

		//发生异常，手工回滚事务
		TxUnit.setRollback();

		return false;
	 }
  }

	/**
	 * Refuse CDO
	 * The relative field(s) include: RFS_KIND, RFS_RSN, RFS_DESC, FRZ_WAREH_ID
	 */
	public boolean refuse(Object cdoNum, Object rfs, VariantHolder<Object> result, VariantHolder<String> msg)
			throws RemoteException {
		try {
			String cdoNumS = (String) cdoNum;
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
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

			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REFUSED"), new Object[] { DataModel.getDefault().getCaption("CDO"),
						cdoNumS }));

			// Retrieve info required
			ns.prepare("SELECT DELIV_UNIT_ID, DELIV_WAREH_ID, CUO_NUM, PROGRESS "
					+ "FROM CDO WHERE CDO_NUM = :CDO_NUM");
			ns.setString("CDO_NUM", cdoNumS);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal unitId = rs.getBigDecimal("DELIV_UNIT_ID");
			BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
			String cuoNum = rs.getString("CUO_NUM");
			String progress = rs.getString("PROGRESS");
			rs.close();

			// Privilege check
			if (!sysUserPa.validate(null, "CUSTOMER_DELIVERY_ORDER_REFUSE", warehouseId, msg))
				throw new Exception(msg.value);

			CustomerDeliveryOrderHome cdo = WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class);
			VariantHolder nativeRs = new VariantHolder();
			nativeRs.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet()};

			/*
			 * Reverse undertaking and uncheck the CDO under a granted passkey, revoking
			 * it afterwards only if it was not held before
			 */
			boolean passkey = sysUserPa.hasPasskey();
			sysUserPa.grantPasskey();

			try {
				// Reverse undertake if undertaken
				if (progress.equals("UT"))
					if (!cdo.reverseUndertake(cdoNum, null, msg))
						throw new Exception(msg.value);

				// Uncheck CDO
				if (!cdo.uncheck(cdoNum, null, msg))
					throw new Exception(msg.value);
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
			ns.setString("PROGRESS", progress);
			ns.setString("CDO_NUM", cdoNumS);
			ns.executeUpdate();

			ns.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");
			ns.setString("CUO_NUM", cuoNum);
			rs = ns.executeQuery();
			String cuoProgr = "";

			if (rs.next())
				cuoProgr = rs.getString("PROGRESS");

			rs.close();

			// If the customer order is being admeasured, stop admeasuring it
			if (cuoProgr.equals("AG")) {
				CustomerOrderHome cuo = WaiterFactory.getWaiter(CustomerOrderHome.class);
				if (!cuo.stopAdmeasure(cuoNum, msg))
					throw new Exception(msg.value);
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
				WarehouseHome warehouse = WaiterFactory.getWaiter(WarehouseHome.class);
				nativeRs.value = new RecordSet();
				if (!warehouse.get(warehouseId, nativeRs, msg))
					throw new Exception(msg.value);
				RecordSet whSet = (RecordSet) nativeRs.value;
				Record wh = whSet.getRecord(0);
				String locAdopted = wh.getField("LOC_ADOPTED").getString();
				BigDecimal loc_Id = wh.getField("DELIV_LOC_ID").getNumber();

				// generate goods delivery note
				GoodsDeliveryNoteHome gdn = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

				nativeRs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

				if (!gdn.getStructure(nativeRs, msg))
					throw new Exception(msg.value);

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

				SysParameterHome sys = WaiterFactory.getWaiter(SysParameterHome.class);
				PurchasePriceHome purchase = WaiterFactory.getWaiter(PurchasePriceHome.class);
				SalesPriceHome sales = WaiterFactory.getWaiter(SalesPriceHome.class);
				StockCostHome stockCost = WaiterFactory.getWaiter(StockCostHome.class);
				ProductClassHome prodCls = WaiterFactory.getWaiter(ProductClassHome.class);
				RetailPriceHome rtlPce = WaiterFactory.getWaiter(RetailPriceHome.class);
				BigDecimal prevPClsId = Global.UNKNOWN_ID;
				PriceValue price = null;
				VariantHolder priceVh = new VariantHolder();
				VariantHolder unitCostVh = new VariantHolder();
				VariantHolder prodClsVh = new VariantHolder();
				String tfrPceSrc = sys.getValue("TRANSFER_PRICE_SOURCE");

				for (int i = 0; i < dtl.recordCount(); i++) {
					r = gdnDtlSet.append();
					BigDecimal pClsId = dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!prevPClsId.equals(pClsId)) {
						if (tfrPceSrc.equals("PP")) {
							if (!purchase.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException(msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("SP")) {
							if (!sales.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException(msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("UC")) {
							if (!stockCost.getByUnit(unitId, Global.GLOBAL_ID, pClsId, unitCostVh, msg))
								throw new IllogicException(msg.value);

							price = new PriceValue();
							price.unitPrice = (BigDecimal) unitCostVh.value;
							price.discountRate = BigDecimal.ONE;
							price.finalPrice = (BigDecimal) unitCostVh.value;

						}
						else if (tfrPceSrc.equals("TP")) {
							prodClsVh.value = new RecordSet[] {new TransientRecordSet(), null};
							if (!prodCls.get(pClsId, prodClsVh, msg))
								throw new IllogicException(msg.value);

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
								throw new IllogicException(msg.value);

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
				sysUserPa.grantPasskey();

				try {
					if (!gdn.add(null, gdnDrs, gdnId, null, msg)
							|| !gdn.confirm(gdnId.value, null, msg)
							|| !gdn.deliver(gdnId.value, null, msg))
						throw new Exception(msg.value);
				} finally {
					if (!passkey_r)
						sysUserPa.revokePasskey();
				}

				// get frehouse information
				nativeRs.value = new RecordSet();
				if (!warehouse.get(frehouseId, nativeRs, msg))
					throw new Exception(msg.value);

				whSet = (RecordSet) nativeRs.value;
				wh = whSet.getRecord(0);
				String locAdopted_r = wh.getField("LOC_ADOPTED").getString();
				BigDecimal loc_Id_r = wh.getField("RCV_LOC_ID").getNumber();

				// generate goods receipt note
				GoodsReceiptNoteHome gr = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
				nativeRs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};

				if (!gr.getStructure(nativeRs, msg))
					throw new Exception(msg.value);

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

				tfrPceSrc = sys.getValue("TRANSFER_PRICE_SOURCE");

				for (int i = 0; i < dtl.recordCount(); i++) {
					r = grDtlSet.append();
					BigDecimal pClsId = dtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
					if (!prevPClsId.equals(pClsId)) {
						if (tfrPceSrc.equals("PP")) {
							if (!purchase.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException(msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("SP")) {
							if (!sales.get(unitId, Global.GLOBAL_ID, "SP", null, pClsId, priceVh, msg))
								throw new IllogicException(msg.value);

							price = (PriceValue) priceVh.value;
						}
						else if (tfrPceSrc.equals("UC")) {
							if (!stockCost.getByUnit(unitId, Global.GLOBAL_ID, pClsId, unitCostVh, msg))
								throw new IllogicException(msg.value);

							price = new PriceValue();
							price.unitPrice = (BigDecimal) unitCostVh.value;
							price.discountRate = BigDecimal.ONE;
							price.finalPrice = (BigDecimal) unitCostVh.value;
						}
						else if (tfrPceSrc.equals("TP")) {
							prodClsVh.value = new RecordSet[] {new TransientRecordSet(), null};
							if (!prodCls.get(pClsId, prodClsVh, msg))
								throw new IllogicException(msg.value);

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
								throw new IllogicException(msg.value);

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
				sysUserPa.grantPasskey();

				try {
					if (!gr.add(null, grDrs, grId, xtra, msg)
							|| !gr.confirm(grId.value, null, msg)
							|| !gr.receive(grId.value, null, msg))
						throw new Exception(msg.value);
				} finally {
					if (!passkey_x)
						sysUserPa.revokePasskey();
				}
			}

			ns.close();
			WedgeManager.run((CustomerDeliveryOrderWaiter.class.getName() + ".refuse"), cdoNum);
			return result == null ? true : WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).get(cdoNum, result, msg);
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		}
	}

	// Reverses the refusal of a customer delivery order: when the refusal kind is "P" and a frozen
	// warehouse is set, a transfer delivery note and a transfer receipt note are created between the
	// frozen warehouse and the delivery warehouse; the refusal data is then cleared and the order is
	// checked again (and undertaken again if it was undertaken).
	public boolean reverseRefuse(Object key, VariantHolder<Object> data, VariantHolder<String> error) throws RemoteException {
        String cdoNum = (String)key;
        SysUserPaHome sysUserPaHome;
        NamedStatement ns;
        ResultSet rs;
        BigDecimal delivUnitId;
        BigDecimal delivWarehId;
        String rfsKind;
        BigDecimal frzWarehId;
        String cuoNum;
        String progress;

		try {
        	sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        	ns = new NamedStatement(TxUnit.getConnection());
        	// 检查签核状态
        	ns.prepare("UPDATE CDO SET PROGRESS = PROGRESS " +
        			"WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROG1, :PROG2) AND EFFECTIVE = :EFFECTIVE "+
        			"AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NOT NULL");
        	ns.setString("CDO_NUM", cdoNum);
        	ns.setString("PROG1", "CK");
        	ns.setString("PROG2", "UT");
        	ns.setString("EFFECTIVE", "F");
        	ns.setString("SUSPENDED", "F");
        	ns.setString("CANCELLED", "F");

        	if (ns.executeUpdate() == 0) throw new IllogicException(
        			MessageFormat.format(
        					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REVERSE_REFUSED"),
        					DataModel.getDefault().getCaption("CDO"), cdoNum));

        	// 获取送货单资料
        	ns.prepare("SELECT CUO_NUM, DELIV_UNIT_ID, DELIV_WAREH_ID, RFS_KIND, FRZ_WAREH_ID, CUO_NUM, PROGRESS FROM CDO WHERE CDO_NUM = :CDO_NUM");
        	ns.setString("CDO_NUM", cdoNum);

        	rs = ns.executeQuery();
        	rs.next();

        	delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
        	delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
        	rfsKind = rs.getString("RFS_KIND");
        	frzWarehId = rs.getBigDecimal("FRZ_WAREH_ID");
        	cuoNum = rs.getString("CUO_NUM");
        	progress = rs.getString("PROGRESS");

        	rs.close();

        	// 权限控制
        	if (!sysUserPaHome.validate(null, "CUSTOMER_DELIVERY_ORDER_REVERSE_REFUSE", delivWarehId, error))
        		throw new Exception(error.value);

        	// 拒收类型为P且有冻结仓库时，产生跨库调拨发货单和收货单
        	VariantHolder dataTemp = new VariantHolder();

        	if(rfsKind != null && rfsKind.equals("P") && frzWarehId!=null){
//        		检索CDO的明细表,将其产品编号对应的产品类记录下来

        		RecordSet cdoDtl = new RecordSet();
        		ns.prepare("SELECT C.PROD_CLS_ID, A.PROD_ID, A.QTY, C.STK_ADOPTED FROM (CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.CDO_NUM = :CDO_NUM");
        		ns.setString("CDO_NUM", cdoNum);
        		RecordSetHelper.loadFromResultSet(ns.executeQuery(), cdoDtl);
				WarehouseHome stockHome = WaiterFactory.getWaiter(WarehouseHome.class);
				dataTemp.value = new RecordSet();
				if(!stockHome.get(frzWarehId, dataTemp, error))throw new Exception(error.value);
				Record tempRecord = ((RecordSet)dataTemp.value).getRecord(0);

  				String delivLocAdopted = tempRecord.getField("LOC_ADOPTED").getString();
  				BigDecimal delivLocId = tempRecord.getField("DELIV_LOC_ID").getNumber();
//  				进行倒冲处理，产生标准发货单
  		        GoodsDeliveryNoteHome deliveryHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

            		  dataTemp.value = new RecordSet[] {
                			new RecordSet(), new RecordSet(),new RecordSet(), new RecordSet()};

		                if (!deliveryHome.getStructure(dataTemp, error))
		                    throw new Exception(error.value);

		                	    RecordSet[] exportList1 = (RecordSet[])dataTemp.value;
			                    RecordSet headerExRec = exportList1[0];
			                    RecordSet detailExRec = exportList1[1];
			                    RecordSet adjExRec = exportList1[2];
			                    RecordSet expandExRec = exportList1[3];

		        			// 录入发货单头
		                        Record headerRec = headerExRec.append();
		                        headerRec.getField("UNIT_ID").setNumber(delivUnitId);
		                        headerRec.getField("WAREH_ID").setNumber(frzWarehId);
		                        headerRec.getField("RCV_UNIT_ID").setNumber(delivUnitId);
		                        headerRec.getField("RCV_WAREH_ID").setNumber(delivWarehId);
		                        headerRec.getField("LOC_ADOPTED").setString(delivLocAdopted);
		                        if(BoolStr.getBoolean(delivLocAdopted))
                                	headerRec.getField("LOC_ID").setNumber(delivLocId);
		                        headerRec.getField("DELIV_MODE").setString("TRAN");
		                        headerRec.getField("FSCL_DELIV_MODE").setString("TRAN");
		                        headerRec.getField("SRC_DOC_TYPE").setString("*");
		                        headerRec.getField("PICK_REQD").setString("F");
		                        headerRec.getField("RCK_REQD").setString("F");
		                        headerRec.getField("VEH_REQD").setString("F");
		                        headerRec.getField("CNSN_REQD").setString("F");
		                        headerRec.getField("BXI_ENABLED").setString("F");
		                        headerRec.getField("BOX_REQD").setString("F");
		                        headerRec.getField("BOX_SCHD").setString("F");
		                        headerRec.getField("FSCL_DATE_APTD").setString("T");
		                        headerRec.getField("COST_CHG").setString("F");
		                        headerRec.getField("POST_CTRL").setString("F");


		                        headerRec.post();

		                        SysParameterHome paramHome = WaiterFactory.getWaiter(SysParameterHome.class);
                                PurchasePriceHome purchasePriceHome = WaiterFactory.getWaiter(PurchasePriceHome.class);
                                SalesPriceHome salesPriceHome = WaiterFactory.getWaiter(SalesPriceHome.class);
                                StockCostHome stockCostHome = WaiterFactory.getWaiter(StockCostHome.class);
                                ProductClassHome productClassHome = WaiterFactory.getWaiter(ProductClassHome.class);
                                RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);

                                BigDecimal currentProdClsId;
                                // 价格只在产品类变化时重新取得
                                BigDecimal lastProdClsId = Global.UNKNOWN_ID;
                                PriceValue priceValue = null;
                                VariantHolder priceHolder = new VariantHolder();
                                VariantHolder unitCostHolder = new VariantHolder();
                                VariantHolder listHolder = new VariantHolder();
                                int i;
        				String transferPriceSource = paramHome.getValue("TRANSFER_PRICE_SOURCE");
        				for (i = 0; i < cdoDtl.recordCount(); i++)
				{
                                Record detailExAdtRec = detailExRec.append();
                                currentProdClsId = cdoDtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
                                if (!lastProdClsId.equals(currentProdClsId)) {
                                    if (transferPriceSource.equals("PP")) {
                                        BigDecimal supplierId = Global.GLOBAL_ID;
                                        String prodId = null;
                                        if (!purchasePriceHome.get(delivUnitId, supplierId,
                                                                   "SP", prodId,
                                                                   currentProdClsId,
                                                                   priceHolder, error))
                                            throw new IllogicException(error.value);

                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource.equals("SP")) {
                                        BigDecimal customerId = Global.GLOBAL_ID;
                                        String prodId = null;
                                        if (!salesPriceHome.get(delivUnitId,
                                                                customerId,
                                                                "SP", prodId,
                                                                currentProdClsId,
                                                                priceHolder,
                                                                error))
                                            throw new IllogicException(error.value);

                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource.equals("UC")) {
                                        if(!stockCostHome.getByUnit(delivUnitId, Global.GLOBAL_ID, currentProdClsId, unitCostHolder, error))
                                            throw new IllogicException(error.value);
                                        priceValue = new PriceValue();
                                        priceValue.unitPrice = (BigDecimal)unitCostHolder.value;
                                        priceValue.discountRate = BigDecimal.ONE;
                                        priceValue.finalPrice = (BigDecimal)unitCostHolder.value;
                                    } else if(transferPriceSource.equals("TP")){
										  listHolder.value = new RecordSet[]{new TransientRecordSet(), null};
										  if(!productClassHome.get(currentProdClsId,listHolder,error))
                                          throw new IllogicException(error.value);
										  RecordSet prodClsRecSet = ((RecordSet[])listHolder.value)[0];
										  Record prodClsRec = prodClsRecSet.getRecord(0);
										  priceValue = new PriceValue();
										  priceValue.unitPrice = prodClsRec.getField("LST_PRICE").getNumber();
										  priceValue.discountRate = BigDecimal.ONE;
										  priceValue.finalPrice = priceValue.unitPrice;
                                        } else {
                                        if (!retailPriceHome.get(delivUnitId, delivWarehId,
                                                                 "PB",
                                                                 currentProdClsId,
                                                                 priceHolder, error))
                                            throw new IllogicException(error.value);

                                        priceValue = (PriceValue)priceHolder.value;
                                    }
                                    lastProdClsId = currentProdClsId;
									}

                                detailExAdtRec.copyFrom(cdoDtl.getRecord(i),
                                    null);
                                    detailExAdtRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
                                    detailExAdtRec.getField("UNIT_PRICE").
                                        setNumber(priceValue.unitPrice);
                                    detailExAdtRec.getField("DISC_RATE").setNumber(priceValue.discountRate);
                                    detailExAdtRec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                                    detailExAdtRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("TAX").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("COST").setNumber(BigDecimal.ZERO);


		        						detailExAdtRec.getField("EXPD_QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                        detailExAdtRec.getField("QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                        detailExAdtRec.getField("VAL").setNumber(new BigDecimal(priceValue.finalPrice.doubleValue()*detailExAdtRec.getField("QTY").getNumber().doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));

		        						detailExAdtRec.post();

        				}
        			    DeltaRecordSet[] deliveryInputList = new DeltaRecordSet[] {
        	                  new DeltaRecordSet(), new DeltaRecordSet(),
        	                  new DeltaRecordSet(), new DeltaRecordSet()};
        				  RecordSetHelper.saveToDeltaRecordSet(headerExRec, deliveryInputList[0]);
        				  RecordSetHelper.saveToDeltaRecordSet(detailExRec, deliveryInputList[1]);
        				  RecordSetHelper.saveToDeltaRecordSet(adjExRec, deliveryInputList[2]);
        				  RecordSetHelper.saveToDeltaRecordSet(expandExRec, deliveryInputList[3]);
        				  VariantHolder deliveryOutputList = new VariantHolder();

        				  boolean hasPasskey = sysUserPaHome.hasPasskey();

        			      sysUserPaHome.grantPasskey();
        			      try {
        			            if (!deliveryHome.add(null, deliveryInputList,
               			deliveryOutputList, null, error) ||
            			   !deliveryHome.confirm(deliveryOutputList.value, null, error))
                        			throw new Exception(error.value);


		        		       if (!deliveryHome.deliver(deliveryOutputList.value, null, error))
		                          throw new Exception(error.value);

        			      } finally {
                                if (!hasPasskey)
                               sysUserPaHome.revokePasskey();
                              }
//					 开始录收货单信息
                        dataTemp.value = new RecordSet();
                        if (!stockHome.get(delivWarehId, dataTemp, error))
                        	throw new Exception(error.value);
        				tempRecord = ((RecordSet)dataTemp.value).getRecord(0);

        				String rcvLocAdopted = tempRecord.getField("LOC_ADOPTED").getString();
  				BigDecimal rcvLocId = tempRecord.getField("RCV_LOC_ID").getNumber();

        				// 进行倒冲处理，录收货单
        		        GoodsReceiptNoteHome receiveNoteHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);

            		  dataTemp.value = new RecordSet[] {
                			new RecordSet(), new RecordSet(),new RecordSet(), new RecordSet()};

		                if (!receiveNoteHome.getStructure(dataTemp, error))
		                    throw new Exception(error.value);

		                	headerExRec.clear();
		                	detailExRec.clear();
		                	adjExRec.clear();
		                	expandExRec.clear();
		                	    RecordSet[] exportList2 = (RecordSet[])dataTemp.value;
		                	    headerExRec = exportList2[0];
		                	    detailExRec = exportList2[1];
		                	    adjExRec = exportList2[2];
			                    expandExRec = exportList2[3];

//		        			录入收货单头
					Object orderId = null;
                		headerRec = headerExRec.append();
                        headerRec.getField("UNIT_ID").setNumber(delivUnitId);
		                        headerRec.getField("WAREH_ID").setNumber(delivWarehId);
		                        headerRec.getField("DELIV_UNIT_ID").setNumber(delivUnitId);
		                        headerRec.getField("DELIV_WAREH_ID").setNumber(frzWarehId);
		                        headerRec.getField("LOC_ADOPTED").setString(rcvLocAdopted);
		                        if(BoolStr.getBoolean(rcvLocAdopted))
                                	headerRec.getField("LOC_ID").setNumber(rcvLocId);
		                        headerRec.getField("RCV_MODE").setString("TRAN");
		                        headerRec.getField("FSCL_RCV_MODE").setString("TRAN");
		                        headerRec.getField("SRC_DOC_TYPE").setString("*");
		                        headerRec.getField("ACPT_REQD").setString("F");
		                        headerRec.getField("PA_REQD").setString("F");
		                        headerRec.getField("BXI_ENABLED").setString("F");
		                        headerRec.getField("BOX_REQD").setString("F");
		                        headerRec.getField("BOX_SCHD").setString("F");
		                        headerRec.getField("FSCL_DATE_APTD").setString("T");
		                        headerRec.getField("COST_CHG").setString("F");
		                        headerRec.getField("POST_CTRL").setString("F");

		                        headerRec.post();

                                String transferPriceSource1 = paramHome.getValue("TRANSFER_PRICE_SOURCE");
                                for (i = 0; i < cdoDtl.recordCount(); i++) {
                                Record detailExAdtRec = detailExRec.append();
                                currentProdClsId = cdoDtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
                                if (!lastProdClsId.equals(currentProdClsId)) {
                                    if (transferPriceSource1.equals("PP")) {
                                        BigDecimal supplierId = Global.GLOBAL_ID;
                                        String prodId = null;
                                        if (!purchasePriceHome.get(delivUnitId, supplierId,
                                                                   "SP", prodId,
                                                                   currentProdClsId,
                                                                   priceHolder, error))
                                            throw new IllogicException(error.value);
                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource1.equals("SP")) {
                                        BigDecimal customerId = Global.GLOBAL_ID;
                                        String prodId = null;
                                        if (!salesPriceHome.get(delivUnitId,
                                                                customerId,
                                                                "SP", prodId,
                                                                currentProdClsId,
                                                                priceHolder,
                                                                error))
                                            throw new IllogicException(error.value);
                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource1.equals("UC")) {
                                        if(!stockCostHome.getByUnit(delivUnitId, Global.GLOBAL_ID, currentProdClsId, unitCostHolder, error))
                                            throw new IllogicException(error.value);
                                        priceValue = new PriceValue();
                                        priceValue.unitPrice = (BigDecimal)unitCostHolder.value;
                                        priceValue.discountRate = BigDecimal.ONE;
                                        priceValue.finalPrice = (BigDecimal)unitCostHolder.value;
                                    } else if(transferPriceSource1.equals("TP")){
										  listHolder.value = new RecordSet[]{new TransientRecordSet(), null};
										  if(!productClassHome.get(currentProdClsId,listHolder,error))
                                              throw new IllogicException(error.value);
										  RecordSet prodClsRecSet = ((RecordSet[])listHolder.value)[0];
										  Record prodClsRec = prodClsRecSet.getRecord(0);
										  priceValue = new PriceValue();
										  priceValue.unitPrice = prodClsRec.getField("LST_PRICE").getNumber();
										  priceValue.discountRate = BigDecimal.ONE;
										  priceValue.finalPrice = priceValue.unitPrice;
                                        } else {
                                        if (!retailPriceHome.get(delivUnitId, frzWarehId,
                                                                 "PB",
                                                                 currentProdClsId,
                                                                 priceHolder, error))
                                            throw new IllogicException(error.value);
                                        priceValue = (PriceValue)priceHolder.value;
                                    }
                                    lastProdClsId = currentProdClsId;
									}

                                detailExAdtRec.copyFrom(cdoDtl.getRecord(i),
                                    null);
                                    detailExAdtRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
                                    detailExAdtRec.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                                    detailExAdtRec.getField("DISC_RATE").setNumber(priceValue.discountRate);
                                    detailExAdtRec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                                    detailExAdtRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("TAX").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("COST").setNumber(BigDecimal.ZERO);


		        					detailExAdtRec.getField("EXPD_QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                    detailExAdtRec.getField("QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                    detailExAdtRec.getField("VAL").setNumber(new BigDecimal(priceValue.finalPrice.doubleValue()*detailExAdtRec.getField("QTY").getNumber().doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));

		        					detailExAdtRec.post();
				}
            			        DeltaRecordSet[] receiveInputList = new DeltaRecordSet[] {
        	                  new DeltaRecordSet(), new DeltaRecordSet(),
        	                  new DeltaRecordSet(), new DeltaRecordSet()};
            					RecordSetHelper.saveToDeltaRecordSet(headerExRec, receiveInputList[0]);
            					RecordSetHelper.saveToDeltaRecordSet(detailExRec, receiveInputList[1]);
            					RecordSetHelper.saveToDeltaRecordSet(adjExRec, receiveInputList[2]);
            					RecordSetHelper.saveToDeltaRecordSet(expandExRec, receiveInputList[3]);
        				  VariantHolder receiveOutputList = new VariantHolder();
        				  VariantHolder orderIdObject = new VariantHolder();
        				boolean hasPasskey1 = sysUserPaHome.hasPasskey();

        			      sysUserPaHome.grantPasskey();
        			      try {
        			            if (!receiveNoteHome.add(null, receiveInputList,
   orderIdObject, receiveOutputList, error) ||
            			   !receiveNoteHome.confirm(orderIdObject.value, null, error))
                        			throw new Exception(error.value);


		        		       if (!receiveNoteHome.receive(orderIdObject.value, null, error))
		                          throw new Exception(error.value);
        			      } finally {
                                if (!hasPasskey1)
                               sysUserPaHome.revokePasskey();
        }
        	}

//        		判断CUO的签核状态,如果是SB,则重新开始配货

        	ns.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");
        	ns.setString("CUO_NUM", cuoNum);
        	rs = ns.executeQuery();
        	String cuoProgress = "";
        	if(rs.next())cuoProgress=rs.getString("PROGRESS");

        	rs.close();

        	if (cuoProgress.equals("SB")) {
            CustomerOrderHome customerOrderHome = WaiterFactory.
                getWaiter(CustomerOrderHome.class);
            if (!customerOrderHome.startAdmeasure(cuoNum, error))
                throw new Exception(error.value);
        	}

//        	更改CDO相关数据,重置
        	ns.prepare("UPDATE CDO SET RFS_KIND = :RFS_KIND, RFS_RSN = :RFS_RSN, RFS_DESC = :RFS_DESC, FRZ_WAREH_ID = :FRZ_WAREH_ID, PROGRESS = :PROGRESS WHERE CDO_NUM = :CDO_NUM ");
        	ns.setString("RFS_KIND", null);
        	ns.setString("RFS_RSN", "");
        	ns.setString("RFS_DESC", null);
        	ns.setBigDecimal("FRZ_WAREH_ID", Global.UNKNOWN_ID);
        	ns.setString("PROGRESS", "CN");
        	ns.setString("CDO_NUM", cdoNum);
        	ns.executeUpdate();

//      	重新审核CDO,原来已承接的再重新承接
        	CustomerDeliveryOrderHome customerDeliveryOrderHome = WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class);

        	VariantHolder deliveryList = dataTemp;
            deliveryList.value = new TransientRecordSet[] {
            	new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
            };

            boolean hasPasskey = sysUserPaHome.hasPasskey();

            sysUserPaHome.grantPasskey();

            try {
                if (!customerDeliveryOrderHome.check(cdoNum, null, error))
                    throw new Exception(error.value);

                if (progress.equals("UT")) {
                    if (!customerDeliveryOrderHome.undertake(cdoNum, null, error))
                        throw new Exception(error.value);
                }

            } finally {
                if (!hasPasskey) sysUserPaHome.revokePasskey();
            }
            ns.close();
            WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".reverseRefuse", key);

        	return data == null ? true : WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class).get(key, data, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
	}

	public boolean lose(Object key, Object version,
			VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "LS");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "DD");
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_DOC_CAN_NOT_ACTION"),
									DataModel.getDefault().getCaption("CDO"),
									cdoNum, DataModel.getDefault().getCaption(
											"LOSE")));
				}
			}
			//退货
			returnDeliveredGoods(cdoNum, version, false);

			//执行扩展
			WedgeManager.run(new StringBuilder(CustomerDeliveryOrderWaiter.class
					.getName()).append(".lose").toString(), key);

			return result == null ? true : WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class).get(key,
					result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseLose(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "DD");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "LS");
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_DOC_CAN_NOT_REVERSE_ACTION"),
											DataModel.getDefault().getCaption(
													"CDO"), cdoNum,
											DataModel.getDefault().getCaption(
													"LOSE")));
				}
			}

			//退货
			returnDeliveredGoods(cdoNum, null, true);

			//执行扩展
			WedgeManager.run(new StringBuilder(CustomerDeliveryOrderWaiter.class
					.getName()).append(".reverseLose").toString(), key);

			return result == null ? true : WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class).get(key,
					result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean signOff(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "SO");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "DD");
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_DOC_CAN_NOT_ACTION"),
									DataModel.getDefault().getCaption("CDO"),
									cdoNum,
									DataModel.getDefault().getCaption(
											"SIGN_OFF")));
				}

				//取CUO编号
				statement
						.prepare("SELECT CUO_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
				statement.setString("CDO_NUM", cdoNum);
				ResultSet rs = statement.executeQuery();
				rs.next();
				String cuoNum = rs.getString("CUO_NUM");
				rs.close();
				statement.close();

				//预约签收
				if (!WaiterFactory
						.getWaiter(CustomerOrderHome.class).signOff(cuoNum,
						message)) {
					throw new Exception(message.value);
				}
			}

			//执行扩展
			WedgeManager.run(
					new StringBuilder(CustomerDeliveryOrderWaiter.class
							.getName()).append(".signOff").toString(), key);

			return result == null ? true : WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class).get(key,
					result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseSignOff(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "DD");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "SO");
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_DOC_CAN_NOT_REVERSE_ACTION"),
											DataModel.getDefault().getCaption(
													"CDO"), cdoNum,
											DataModel.getDefault().getCaption(
													"SIGN_OFF")));
				}

				//取CUO编号
				statement
						.prepare("SELECT CUO_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
				statement.setString("CDO_NUM", cdoNum);
				ResultSet rs = statement.executeQuery();
				rs.next();
				String cuoNum = rs.getString("CUO_NUM");
				rs.close();
				statement.close();

				//预约反签收
				if (!WaiterFactory
						.getWaiter(CustomerOrderHome.class).reverseSignOff(
						cuoNum, message)) {
					throw new Exception(message.value);
				}
			}

			//执行扩展
			WedgeManager.run(
					new StringBuilder(CustomerDeliveryOrderWaiter.class
							.getName()).append(".reverseSignOff").toString(),
					key);

			return result == null ? true : WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class).get(key,
					result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean enquireTodo(Object user, String flag, BigDecimal[] warehIds,
			VariantHolder<Integer> count, VariantHolder<String> filter,
			VariantHolder<String> message) {
		try {
			//建立条件树
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			ConditionTree fTree = new ConditionTree();

			ConditionJointNode jointnode = new ConditionJointNode("AND");
			fTree.setRoot(jointnode);
			if (flag.endsWith("TO_CONFIRM")) {//待确认
				//PROGRESS:=PG
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leaf.setString("PG");
				fTree.addChildLast(fTree.getRoot(), leaf);
			} else if (flag.endsWith("TO_CHECK")) {//待审核
				//PROGRESS:=CN
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leaf.setString("CN");
				fTree.addChildLast(fTree.getRoot(), leaf);
			} else if (flag.endsWith("TO_ARRIVE")) {//待到货
				//DELIV_WAY:=S
				ConditionLeafNode leaf = new ConditionLeafNode("DELIV_WAY",
						RecordFieldFormat.STRING, "=");
				leaf.setString("S");
				fTree.addChildLast(fTree.getRoot(), leaf);
				//FCH_CNCLD:=F
				leaf = new ConditionLeafNode("FCH_CNCLD", RecordFieldFormat.STRING, "=");
				leaf.setString("F");
				fTree.addChildLast(fTree.getRoot(), leaf);
				//DELIV_WAREH_ID<>FCH_SHOP_ID，未加入条件树
				leaf = new ConditionLeafNode("DELIV_WAREH_ID", ConditionLeafNode.EXPRESSION,
						"!=");
				leaf.setExpression("FCH_SHOP_ID");
				//PROGRESS:=DD
				leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				leaf.setString("DD");
				fTree.addChildLast(fTree.getRoot(), leaf);
			} else {
				String undertakeControl = WaiterFactory
						.getWaiter(SysParameterHome.class)
						.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
				if (undertakeControl != null
						&& (undertakeControl.equals("M") || undertakeControl
								.equals("O"))
						&& flag.endsWith("TO_UNDERTAKE")) {//待承运
					//PROGRESS:=CK
					ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "=");
					leaf.setString("CK");
					fTree.addChildLast(fTree.getRoot(), leaf);
					//RFS_KIND:=^NULL
					leaf = new ConditionLeafNode("RFS_KIND", RecordFieldFormat.STRING, "ISN");
					fTree.addChildLast(fTree.getRoot(), leaf);
				} else if (flag.endsWith("TO_DELIVER")) {//待配送
					//PROGRESS:=UT
					if (undertakeControl != null
							&& undertakeControl.equals("M")) {
						ConditionLeafNode leaf = new ConditionLeafNode(
								"PROGRESS", RecordFieldFormat.STRING, "=");
						leaf.setString("UT");
						fTree.addChildLast(fTree.getRoot(), leaf);
					} else {
						//PROGRESS:=CK OR PROGRESS:=UT
						ConditionJointNode orNode = new ConditionJointNode("OR");
						fTree.addChildLast(fTree.getRoot(), orNode);
						ConditionLeafNode leaf = new ConditionLeafNode(
								"PROGRESS", RecordFieldFormat.STRING, "=");
						leaf.setString("CK");
						fTree.addChildLast(orNode, leaf);
						leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING,
								"=");
						leaf.setString("UT");
						fTree.addChildLast(orNode, leaf);
					}

					//RFS_KIND:=^NULL
					ConditionLeafNode leaf = new ConditionLeafNode("RFS_KIND",
							RecordFieldFormat.STRING, "ISN");
					fTree.addChildLast(fTree.getRoot(), leaf);
				} else {//待操作
					//PROGRESS:=^NULL
					ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
							RecordFieldFormat.STRING, "ISN");
					fTree.addChildLast(fTree.getRoot(), leaf);
				}
			}
			//CANCELLED:=F
			ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED",
					RecordFieldFormat.STRING, "=");
			leaf.setString("F");
			fTree.addChildLast(fTree.getRoot(), leaf);
			//SUSPENDED:=F
			leaf = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			leaf.setString("F");
			fTree.addChildLast(fTree.getRoot(), leaf);

			if (warehIds != null && warehIds.length > 0) {
				ConditionJointNode orJointNode = new ConditionJointNode("OR");
				fTree.addChildLast(fTree.getRoot(), orJointNode);

				for (int i = 0; i < warehIds.length; i++) {
					leaf = new ConditionLeafNode(
							flag.endsWith("TO_ARRIVE") ? "FCH_SHOP_ID"
									: "DELIV_WAREH_ID", 1, "=");
					leaf.setNumber(warehIds[i]);
					fTree.addChildLast(orJointNode, leaf);
				}
			}

			//过滤
			HashMap tree = new HashMap();
			tree.put("filter", fTree);
			//FETCH
			ProvideHelper.composeSql(statement,
					"SELECT COUNT(*) AS CNT FROM CDO A ", "", "", "", "", tree,
					null);

			ResultSet rs = statement.executeQuery();
			if (rs.next()) {
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}

			statement.close();

			filter.value = new String(fTree.marshal());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private class AdjustAdapter extends ResolveAdapter {
		private String tableName = "";
		private String refValue = "";
		private NamedStatement statement = new NamedStatement(TxUnit
				.getConnection());

		public AdjustAdapter(String tableName, String refValue)
				throws Exception {
			this.tableName = tableName;
			this.refValue = refValue;
		}

		@Override
		public boolean beforeUpdate(Record record, Record record1)
				throws DataException {
			try {
				if (record.getField("REMARKS").isNull()
						|| record.getField("REMARKS").getString().length() == 0) {
					if (tableName.equals("CDO")) {
						if (refValue != null && refValue.length() > 0) {
							record.getField("REMARKS").setString(refValue);
						}
					} else if (tableName.equals("CDO_DTL")) {
						statement
								.prepare("SELECT REMARKS FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM AND PROD_ID = :PROD_ID AND REMARKS IS NOT NULL");
						statement.setString("CUO_NUM", refValue);
						statement.setBigDecimal("PROD_ID", record.getField(
								"PROD_ID").getNumber());
						ResultSet rs = statement.executeQuery();
						if (rs.next()) {
							record.getField("REMARKS").setString(
									rs.getString("REMARKS"));
						}
						rs.close();
					}
				}

				return false;
			} catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
		}

		@Override
		public boolean beforeInsert(Record record) {
			try {
				if (record.getField("REMARKS").isNull()
						|| record.getField("REMARKS").getString().length() == 0) {
					if (tableName.equals("CDO")) {
						if (refValue != null && refValue.length() > 0) {
							record.getField("REMARKS").setString(refValue);
						}
					} else if (tableName.equals("CDO_DTL")) {
						statement
								.prepare("SELECT REMARKS FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM AND PROD_ID = :PROD_ID AND REMARKS IS NOT NULL");
						statement.setString("CUO_NUM", refValue);
						statement.setBigDecimal("PROD_ID", record.getField(
								"PROD_ID").getNumber());
						ResultSet rs = statement.executeQuery();
						if (rs.next()) {
							record.getField("REMARKS").setString(
									rs.getString("REMARKS"));
						}
						rs.close();
					}
				}

				return false;
			} catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
		}
	}

}
