/*
 * Moves a set of warehouses, some of which may be shops, from one owner unit to another, either
 * directly or through an intermediary unit, and optionally into a different fiscal unit. The
 * change method first checks permission, partner agreements and pending stock quantities. Then,
 * for each warehouse, it books stock out and back in through goods delivery and receipt notes
 * priced by fillPriceLines. It removes the shop or warehouse with its employees and users under
 * the old owner and re-creates them under the new one, then copies settlement agreements. Each
 * temporary OWNER_ID topic switch on the session context is undone in a finally block, and any
 * failure becomes an error message with rollback requested.
 */
package com.jalratro.crosslink.document.waiter;

import com.jalratro.crosslink.document.homeintf.CustomerOwnerChangeHome;
import com.jalratro.crosslink.document.homeintf.WarehouseOwnerChangeHome;
import com.jalratro.crosslink.finance.document.homeintf.FiscalWarehouseHome;
import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.document.intf.PurchaseAgreement;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.sales.document.intf.SalesAgreement;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.document.homeintf.SysOwnerUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

/** The waiter for component "Warehouse Owner Changing" */
public class WarehouseOwnerChangeWaiter implements WarehouseOwnerChangeHome {
	/**
	 * Message bundle named "Res" in this class's package; the only key read from it is the message
	 * raised when warehouses still hold pending stock quantities.
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle(WarehouseOwnerChangeWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Fill the price into the lines
	 * 
	 * @param srcLines
	 *            stock lines with PROD_ID and QTY
	 * @param dstLines
	 *            document lines to be filled
	 * @param unitID
	 *            unit used to look up the price
	 * @param ownerID
	 *            owner used to look up the price
	 * @param bizType
	 *            business type, "PSC" uses the sales price
	 * @throws Exception
	 */
	private void fillPriceLines(RecordSet srcLines, RecordSet dstLines,
			BigDecimal unitID, BigDecimal ownerID, String bizType)
			throws Exception {
		// Both price services are fetched once per call, before the loop, even though each line
		// consults only the one that bizType selects; both are asked for price type "SP".
		SalesPriceHome spHome = (WaiterFactory
				.getWaiter(SalesPriceHome.class));
		PurchasePriceHome ppHome = (WaiterFactory
				.getWaiter(PurchasePriceHome.class));

		// 处理单据行记录
		for (int iL = 0; iL < srcLines.recordCount(); iL++) {
			// 根据价格分类取出价格
			BigDecimal prodID = srcLines.getRecord(iL).getField("PROD_ID")
					.getNumber();
			// When called from change, QTY is the summed on-hand stock of one product in the
			// warehouse, and the same figure goes to both QTY and EXPD_QTY of the document line.
			BigDecimal armQty = srcLines.getRecord(iL).getField("QTY")
					.getNumber();

			// One destination line is appended per source line, in the same order, so dstLines
			// gains srcLines.recordCount() records when no price lookup fails.
			Record dstLine = dstLines.append();
			BigDecimal prodClsID = null;
			VariantHolder vs = new VariantHolder();
			// The product's class is read from PRODUCT on the transaction's connection, because
			// the price services below are queried with the class id rather than the product id.
			NamedStatement nst = new NamedStatement(TxUnit.getConnection());
			nst.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
			// pv and pvv are created fresh for every line, so no price from the previous product
			// is carried into this one.
			PriceValue pv = new PriceValue();
			VariantHolder pvv = new VariantHolder();
			pvv.value = new PriceValue();
			nst.setBigDecimal("PROD_ID", prodID);
			ResultSet rst = nst.executeQuery();
			rst.next();
			prodClsID = rst.getBigDecimal("PROD_CLS_ID");
			rst.close();
			nst.close();

			// 如果没取出则重新取
			if (pv == null || !prodClsID.equals(pv.prodClsId)) {
				// On success the chosen service places a PriceValue in pvv; on failure vs carries
				// the message text, which becomes the exception that change's catch block formats
				// into errorMessage.
				if (bizType.equals("PSC")) {
					if (!spHome.get(unitID, ownerID, "SP", null, prodClsID,
							pvv, vs)) {
						throw new Exception((String) vs.value);
					}
				} else {
					if (!ppHome.get(unitID, ownerID, "SP", null, prodClsID,
							pvv, vs)) {
						throw new Exception((String) vs.value);
					}
				}
				// From here pv supplies unit price, discount rate, final price and tax rate for
				// the product class; all four are copied onto the line unchanged.
				pv = (PriceValue) pvv.value;
			}

			// 填充单价和价格
			dstLine.getField("PROD_ID").setNumber(prodID);
			// LINE_NUM counts from zero: the first source record gets 0, the third gets 2.
			dstLine.getField("LINE_NUM").setNumber(new BigDecimal(iL));
			dstLine.getField("UNIT_PRICE").setNumber(pv.unitPrice);
			dstLine.getField("DISC_RATE").setNumber(pv.discountRate);
			dstLine.getField("FNL_PRICE").setNumber(pv.finalPrice);
			dstLine.getField("TAX_RATE").setNumber(pv.taxRate);

			// 填充数量及金额
			dstLine.getField("QTY").setNumber(armQty);
			dstLine.getField("EXPD_QTY").setNumber(armQty);
			// VAL is final price times quantity, for example 12.50 × 4 = 50.00.
			BigDecimal val = pv.finalPrice.multiply(armQty);
			dstLine.getField("VAL").setNumber(val);
			BigDecimal taxRate = pv.taxRate;
			// Tax is treated as included in VAL and extracted as VAL / (1 + rate) × rate: with VAL
			// 113 and rate 0.13 that gives 113 / 1.13 × 0.13 = 13. A zero VAL yields exactly zero
			// without dividing; otherwise the quotient is computed in double and converted with
			// new BigDecimal(double), which keeps the exact binary value of that double.
			BigDecimal tax = val.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
					: new BigDecimal(val.doubleValue()
							/ (taxRate.doubleValue() + 1)
							* taxRate.doubleValue());
			dstLine.getField("TAX").setNumber(tax);
			// post commits the line into dstLines; change later saves the whole set into the line
			// slot of a delta array for the delivery and receipt notes.
			dstLine.post();
		}
	}

	/**
	 * Transfers every warehouse listed in userData from FROM_UNIT_ID to TO_UNIT_ID. params carries
	 * the owner ids, their business types, the optional intermediary TRAN_UNIT_ID with its price
	 * mode, the fiscal-unit choice and the INCL_PRSNL_REL and INCL_PRIV_CUST flags. userData is a
	 * RecordSet whose rows give WAREH_ID and optional new codes and numbers. Returns true after
	 * every warehouse is moved and audited; otherwise errorMessage holds the formatted exception,
	 * rollback is requested and false is returned.
	 */
	@Override
	public boolean change(VariantHolder<HashMap<String, Object>> params,
			Object userData, VariantHolder<String> errorMessage)
			throws RemoteException {
		boolean hasPasskey = false;
		SysUserPaHome sysUserPaHome = null;
		try {
			// 记录主题中的所有者编号
			BigDecimal currentOwnerID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// 参数与自定义参数
			RecordSet warehouses = (RecordSet) userData;

			// 权限验证
			sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The WAREHOUSE_OWNER_CHANGE privilege is checked against Global.UNKNOWN_ID before any
			// parameter is read or any data is changed.
			if (!sysUserPaHome.validate(null, "WAREHOUSE_OWNER_CHANGE",
					Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// 其他参数
			@SuppressWarnings("unchecked")
			HashMap<String, Object> afterParam = params.value;
			// 特别注意：从单据中取出的都需要是规定的参数类型
			BigDecimal oldOwnerID = (BigDecimal) afterParam.get("FROM_UNIT_ID");
			// A value stored with another type than the cast expects surfaces as a
			// ClassCastException, which the catch block turns into errorMessage like any other
			// failure.
			BigDecimal newOwnerID = (BigDecimal) afterParam.get("TO_UNIT_ID");
			// BoolStr converts the stored string flags; personalRelation decides whether employees
			// and users follow a shop, customerIncluded whether the shop's customers are
			// transferred.
			boolean personalRelation = BoolStr.getBoolean((String) afterParam
					.get("INCL_PRSNL_REL"));
			boolean customerIncluded = BoolStr.getBoolean((String) afterParam
					.get("INCL_PRIV_CUST"));
			String oldOwnerBizType = (String) afterParam.get("FROM_BIZ_TYPE");
			String newOwnerBizType = (String) afterParam.get("TO_BIZ_TYPE");
			BigDecimal intermediary = null;
			String priceMode = null;
			boolean intermediate = false;
			BigDecimal oldOwnerFiscalID = null;
			// An intermediary turns the move into two legs, old owner to intermediary and
			// intermediary to new owner; an empty or missing price mode defaults to SOURCE.
			if (afterParam.get("TRAN_UNIT_ID") != null) {
				intermediary = (BigDecimal) afterParam.get("TRAN_UNIT_ID");
				priceMode = (String) afterParam.get("TRAN_PRC_MODE");
				if (priceMode == null || priceMode.length() == 0) {
					priceMode = "SOURCE";
				}
				intermediate = true;
			} else {
				// Without an intermediary, newOwnerBizType is overwritten by the old owner's type,
				// so any TO_BIZ_TYPE passed is ignored and later branches see a single business
				// type.
				newOwnerBizType = oldOwnerBizType;
			}

			// Only a Boolean TRUE keeps the fiscal unit; null or FALSE gives false, and a value of
			// another type throws ClassCastException.
			boolean fiscalUnitKept = (afterParam.get("KEEP_FSCL_UNIT") == null || !((Boolean) afterParam
					.get("KEEP_FSCL_UNIT")).booleanValue()) ? false : true;
			// oldOwnerFiscalID receives TO_FSCL_UNIT_ID, the fiscal unit chosen for the
			// warehouses; it stays null when the fiscal unit is kept or none is given, and the
			// per-warehouse step then falls back to the new owner.
			if (!fiscalUnitKept && afterParam.get("TO_FSCL_UNIT_ID") != null) {
				oldOwnerFiscalID = (BigDecimal) afterParam
						.get("TO_FSCL_UNIT_ID");
			}

			// psAcoVndrID and psAcoVndeID orient the partner agreement check: whichever owner
			// holds a "VE" owner-unit relation to the other becomes the vender, and with no
			// relation either way the old owner is the vender.
			BigDecimal psAcoVndrID;
			BigDecimal psAcoVndeID;
			BigDecimal transVendeeID = null;
			BigDecimal transVenderID = null;

			// 验证新旧所有者间的业务关系的参数
			VariantHolder qResDummy = new VariantHolder();
			qResDummy.value = new RecordSet();
			SysOwnerUnitHome sysOwnerUnitHome = WaiterFactory
					.getWaiter(SysOwnerUnitHome.class);
			// The relation is probed old-to-new first, then new-to-old; qResDummy only receives
			// the result, which is not read afterwards, and errorMessage may be overwritten by a
			// probe that returns false.
			if (sysOwnerUnitHome.get(oldOwnerID, newOwnerID, "VE", qResDummy,
					errorMessage)) {
				psAcoVndrID = oldOwnerID;
				psAcoVndeID = newOwnerID;
			} else if (sysOwnerUnitHome.get(newOwnerID, oldOwnerID, "VE",
					qResDummy, errorMessage)) {
				psAcoVndrID = newOwnerID;
				psAcoVndeID = oldOwnerID;
			} else {
				psAcoVndrID = oldOwnerID;
				psAcoVndeID = newOwnerID;
			}

			// 对各单位、公司间的业务关系参数，或者更确切地说是合作协议参数进行验证
			PsAgreementHome psAcoHome = WaiterFactory
					.getWaiter(PsAgreementHome.class);
			// Holds the agreement record sets returned by the checks below; only each call's
			// boolean result matters, and a false result aborts the change.
			VariantHolder psResDummy = new VariantHolder();
			psResDummy.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			// For a "PSC" old owner the agreement is looked up from the vender side, otherwise
			// from the vendee side; with an intermediary, the intermediary replaces the
			// counterparty, so this check covers the old-owner leg. Example: old owner PSC, vender
			// A, intermediary X gives getByVender(A, X).
			if (oldOwnerBizType.equals("PSC")) {
				if (!psAcoHome
						.getByVender(psAcoVndrID, (intermediate) ? intermediary
								: psAcoVndeID, psResDummy, errorMessage)) {
					throw new Exception(errorMessage.value); // 合作协议不存在
				}
			} else {
				if (!psAcoHome.getByVendee(psAcoVndeID,
						(intermediate) ? intermediary : psAcoVndrID,
						psResDummy, errorMessage)) {
					throw new Exception(errorMessage.value); // 合作协议不存在
				}
			}
			// The second leg, intermediary to new owner, is checked only when an intermediary
			// exists and TO_BIZ_TYPE was given; newOwnerBizType picks the vender or vendee side in
			// the same way as above.
			if (newOwnerBizType != null && intermediary != null) {
				if (newOwnerBizType.equals("PSC")) {
					if (!psAcoHome.getByVender(intermediary, newOwnerID,
							psResDummy, errorMessage)) {
						throw new Exception(errorMessage.value); // 合作协议不存在
					}
				} else {
					if (!psAcoHome.getByVendee(intermediary, newOwnerID,
							psResDummy, errorMessage)) {
						throw new Exception(errorMessage.value); // 合作协议不存在
					}
				}
			}

			// 根据业务类型确定两次出入库单据的业务类型
			String oldOwnerDeliType = (!intermediate) ? "TRAN"
					: (oldOwnerBizType.equals("PSC")) ? "DISL" : "DIPR";
			// Four note modes are chosen here. Without an intermediary, the first delivery and
			// both receipts use TRAN while the second delivery uses DIPR. With one, for an old
			// owner of type PSC and a new owner of another type, the modes are: first delivery
			// DISL, receipt at the intermediary DIPU, second delivery DIPR, final receipt DISR.
			String oldOwnerDeliIType = (intermediate && newOwnerBizType
					.equals("PSC")) ? "DISL" : "DIPR";
			String newOwnerReceType = (!intermediate) ? "TRAN"
					: (newOwnerBizType.equals("PSC")) ? "DIPU" : "DISR";
			String newOwnerReceIType = (intermediate && oldOwnerBizType
					.equals("PSC")) ? "DIPU" : "DISR";

			// 检查库存
			hasPasskey = sysUserPaHome.hasPasskey();
			// The passkey is granted from here until the finally block; hasPasskey, read just
			// before, records whether the session already held one.
			sysUserPaHome.grantPasskey();
			// Builds a comma-separated id list from the records, for example ids 7, 9 and 12 give
			// "7, 9, 12", which is spliced into the IN clause below.
			String whIDList = "";
			for (int iW = 0; iW < warehouses.recordCount(); iW++) {
				whIDList = whIDList
						+ ((whIDList.length() > 0) ? ", " : "")
						+ warehouses.getRecord(iW).getField("WAREH_ID")
								.getNumber();
			}
			NamedStatement nst = new NamedStatement(TxUnit.getConnection());
			// Lists warehouses whose summed WAREH_STK quantities are non-zero in any of the held,
			// in-transit, booked, committed, expected, AST, boxed or picked columns. A warehouse
			// without stock rows gets nulls from the outer join, and null <> 0 is not true, so it
			// passes. On-hand stock is not checked here, because step one moves it.
			nst.prepare("SELECT A.WAREH_ID, C.UNIT_CODE AS WAREH_CODE FROM "
					+ "((WAREH A INNER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) "
					+ "LEFT OUTER JOIN (SELECT WAREH_ID, SUM(QTY_HLDN) AS QTY_HLDNS, "
					+ "SUM(QTY_IN_TRAN) AS QTY_IN_TRANS, SUM(QTY_BKD) AS QTY_BKDS, "
					+ "SUM(QTY_CMTD) AS QTY_CMTDS, SUM(QTY_EXPD) AS QTY_EXPDS, "
					+ "SUM(QTY_AST) AS QTY_ASTS, SUM(QTY_BXD) AS QTY_BXDS, "
					+ "SUM(QTY_PCKD) AS QTY_PCKDS FROM WAREH_STK GROUP BY WAREH_ID) B "
					+ "ON(A.WAREH_ID = B.WAREH_ID )) "
					+ "WHERE A.WAREH_ID IN ("
					+ whIDList
					+ ") AND "
					+ "(B.QTY_HLDNS <> 0 OR B.QTY_IN_TRANS <> 0 OR B.QTY_BKDS <> 0 OR "
					+ "B.QTY_CMTDS <> 0 OR B.QTY_EXPDS <> 0 OR B.QTY_ASTS <> 0 OR "
					+ "B.QTY_BXDS <> 0 OR B.QTY_PCKDS <> 0) "
					+ "GROUP BY A.WAREH_ID, C.UNIT_CODE");
			ResultSet nrs = nst.executeQuery();
			ArrayList<String> whCodes = new ArrayList<String>();
			while (nrs.next()) {
				whCodes.add(nrs.getString("WAREH_CODE"));
			}
			// Any such warehouse aborts the whole change before anything is written, and the
			// message lists the offending unit codes in sorted order.
			if (whCodes != null && whCodes.size() > 0) {
				StringBuffer buffer = new StringBuffer(
						resources
								.getString("MSG_WAREHOUSE_STOCK_MUST_BE_PURGED_BEFORE_CHANGING_OWNER"));
				String[] wcs = whCodes.toArray(new String[0]);
				Arrays.sort(wcs);
				// Codes are printed ten per line: a line separator precedes indexes 0, 10 and 20
				// and commas separate the rest, so 23 codes give lines of 10, 10 and 3.
				for (int t = 0; t < wcs.length; t++) {
					if ((t % 10) == 0) {
						buffer
								.append(System.getProperty("line.separator"));
					}
					if ((t % 10) != 0) {
						buffer.append(", ");
					}
					buffer.append(wcs[t]);
				}
				throw new IllogicException(buffer.toString());
			}
			nrs.close();

			// 单据结构处理对象
			GoodsReceiptNoteHome grnHome = WaiterFactory
					.getWaiter(GoodsReceiptNoteHome.class);
			GoodsDeliveryNoteHome gdnHome = WaiterFactory
					.getWaiter(GoodsDeliveryNoteHome.class);
			ShopHome shopHome = WaiterFactory
					.getWaiter(ShopHome.class);
			WarehouseHome warehouseHome = WaiterFactory
					.getWaiter(WarehouseHome.class);
			SysUserHome sysUserHome = WaiterFactory
					.getWaiter(SysUserHome.class);
			EmployeeHome employeeHome = WaiterFactory
					.getWaiter(EmployeeHome.class);
			SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
					.getWaiter(SysUnitHierarchyHome.class);
			FiscalWarehouseHome fiscalWareuseHome = WaiterFactory
					.getWaiter(FiscalWarehouseHome.class);
			// ret is shared by every add call below; each add leaves the new document's key in
			// ret.value, which the following confirm and deliver or receive calls use straight
			// away.
			VariantHolder ret = new VariantHolder();
			VariantHolder gdnStruc = new VariantHolder();
			VariantHolder warehRes = new VariantHolder();
			VariantHolder grnStruc = new VariantHolder();
			// Of the four slots, three are filled before getStructure; afterwards only the formats
			// of slot 0 (header) and slot 1 (lines) are read.
			RecordSet[] gdnSets = new RecordSet[4];
			gdnSets[0] = new RecordSet();
			gdnSets[1] = new RecordSet();
			gdnSets[2] = new RecordSet();
			gdnStruc.value = gdnSets;
			RecordSet[] grnSets = new RecordSet[4];
			grnSets[0] = new RecordSet();
			grnSets[1] = new RecordSet();
			grnSets[2] = new RecordSet();
			grnStruc.value = grnSets;

			if (!gdnHome.getStructure(gdnStruc, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			if (!grnHome.getStructure(grnStruc, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// Formats are captured once so that every warehouse builds fresh header and line sets
			// with the same layout.
			RecordFormat gdnFormat = ((RecordSet[]) gdnStruc.value)[0]
					.getFormat();
			RecordFormat gdnLineFormat = ((RecordSet[]) gdnStruc.value)[1]
					.getFormat();
			RecordFormat grnFormat = ((RecordSet[]) grnStruc.value)[0]
					.getFormat();

			// 逐条处理各仓库
			for (int iW = 0; iW < warehouses.recordCount(); iW++) {
				/** ********** 第一步、将原所有者的库存全部出入账后成为入新所有者账号的在途 ********** */
				RecordSet stkRecord = new RecordSet(gdnFormat); // 用来出入账
				// integrateLine outlives step one: when the fiscal unit changes it is reused by
				// the final delivery and receipt unless the price mode is STEPPED.
				RecordSet integrateLine = new RecordSet(gdnLineFormat); // 用来出入账
				RecordSet integrateReceipt = new RecordSet(grnFormat); // 用来出入账

				// nst is a single statement object, prepared again for each query in the loop and
				// closed only after the loop ends.
				nst.prepare("SELECT STK_ADOPTED, FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
				nst.setBigDecimal("WAREH_ID", warehouses.getRecord(iW).getField(
						"WAREH_ID").getNumber());
				ResultSet wRs = nst.executeQuery();
				// aStk comes from STK_ADOPTED; when it is false, no stock is moved at all, neither
				// in step one nor in the final step.
				boolean aStk = wRs.next() ? BoolStr.getBoolean(wRs
						.getString("STK_ADOPTED")) : false;
				BigDecimal oldFiscalUnitID = wRs.getBigDecimal("FSCL_UNIT_ID");
				// A warehouse with no fiscal unit of its own is treated as belonging to the old
				// owner's books.
				if (oldFiscalUnitID == null) {
					oldFiscalUnitID = oldOwnerID;
				}
				wRs.close();

				// 根据公司计算新的所有者归属公司
				BigDecimal newFiscalUnitID;
				// Example: KEEP_FSCL_UNIT false and no TO_FSCL_UNIT_ID leave oldOwnerFiscalID
				// null, so newFiscalUnitID becomes newOwnerID; with KEEP_FSCL_UNIT true it equals
				// oldFiscalUnitID, which is non-null by this point.
				if (fiscalUnitKept) {
					newFiscalUnitID = oldFiscalUnitID;
				} else {
					newFiscalUnitID = oldOwnerFiscalID;
				}
				if (newFiscalUnitID == null) {
					newFiscalUnitID = newOwnerID;
				}

				// warehStk stays empty unless the fiscal unit changes and stock is adopted, and
				// its emptiness also keeps the final transfer step from running.
				RecordSet warehStk = new RecordSet();
				// Stock moves only across fiscal units; when both sides use the same fiscal unit,
				// quantities stay in place and only ownership records change.
				if (!(oldFiscalUnitID.compareTo(newFiscalUnitID) == 0) && aStk) {

					// Loads net on-hand quantity per product and drops products whose total is
					// zero; QTY is the column fillPriceLines reads.
					nst
							.prepare("SELECT WAREH_ID, PROD_ID, SUM(STK_ON_HAND) AS QTY "
									+ "FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID "
									+ "GROUP BY WAREH_ID, PROD_ID HAVING SUM(STK_ON_HAND) <> 0");
					nst.setBigDecimal("WAREH_ID", warehouses.getRecord(iW)
							.getField("WAREH_ID").getNumber());
					RecordSetHelper.loadFromResultSet(nst.executeQuery(),
							warehStk);
					if (warehStk.recordCount() > 0) {
						// 填充一个出入账单据的记录
						Record integrateRecord = stkRecord.append();
						// The delivery leaves this warehouse under the old owner. A direct move
						// addresses it to the old owner unit itself and an intermediated one to
						// the intermediary, with the unit id also used as the receiving warehouse
						// id.
						integrateRecord.getField("UNIT_ID").setNumber(oldOwnerID);
						integrateRecord.getField("WAREH_ID").setNumber(warehouses
								.getRecord(iW).getField("WAREH_ID").getNumber());
						if (!intermediate) {
							integrateRecord.getField("RCV_UNIT_ID").setNumber(oldOwnerID);
							integrateRecord.getField("RCV_WAREH_ID").setNumber(oldOwnerID);
							integrateRecord.getField("DELIV_MODE").setString(oldOwnerDeliType);
						} else {
							integrateRecord.getField("RCV_UNIT_ID").setNumber(intermediary);
							integrateRecord.getField("RCV_WAREH_ID").setNumber(intermediary);
							integrateRecord.getField("DELIV_MODE").setString(oldOwnerDeliType);
						}
						integrateRecord.getField("SRC_DOC_TYPE").setString("*");
						integrateRecord.getField("BOX_REQD").setString("F");
						integrateRecord.getField("BOX_SCHD").setString("F");
						integrateRecord.getField("PICK_REQD").setString("F");
						integrateRecord.getField("RCK_REQD").setString("F");
						integrateRecord.getField("VEH_REQD").setString("F");
						integrateRecord.getField("CNSN_REQD").setString("F");
						integrateRecord.getField("BXI_ENABLED").setString("F");
						integrateRecord.getField("FSCL_DATE_APTD").setString("F");
						integrateRecord.getField("BST_ADOPTED").setString("F");
						integrateRecord.getField("AST_ADOPTED").setString("F");
						integrateRecord.getField("LOC_ADOPTED").setString("F");
						integrateRecord.getField("UID_ADOPTED").setString("F");
						integrateRecord.getField("PICK_UID_REQD").setString("F");
						integrateRecord.getField("RCK_UID_REQD").setString("F");
						integrateRecord.getField("BOX_UID_REQD").setString("F");
						integrateRecord.post();

						// 执行一次出归档
						DeltaRecordSet[] drsGs = new DeltaRecordSet[] {
								new DeltaRecordSet(), new DeltaRecordSet(),
								new DeltaRecordSet(), new DeltaRecordSet(), };
						// The header goes into slot 0 of the delta array handed to add and the
						// lines into slot 1; slots 2 and 3 stay empty.
						RecordSetHelper.saveToDeltaRecordSet(stkRecord,
								drsGs[0]);

						// 读取所有商品的价格并计算金额
						BigDecimal gdOwnerID;
						BigDecimal gdVendeeID;
						// The first leg is priced between old owner and intermediary for SOURCE or
						// STEPPED, and between intermediary and new owner for any other mode; a
						// direct move uses old and new owner. The first id is passed as
						// fillPriceLines' unitID, the second as its ownerID.
						if (intermediate) {
							if ((priceMode.equals("SOURCE") || priceMode
									.equals("STEPPED"))) {
								gdOwnerID = oldOwnerID;
								gdVendeeID = intermediary;
							} else {
								gdOwnerID = intermediary;
								gdVendeeID = newOwnerID;
							}
						} else {
							gdOwnerID = oldOwnerID;
							gdVendeeID = newOwnerID;
						}

						// The lines are priced with the old owner's business type, so an old owner
						// of type PSC takes sales prices and any other type takes purchase prices.
						fillPriceLines(warehStk, integrateLine, gdOwnerID,
								gdVendeeID, oldOwnerBizType);
						RecordSetHelper.saveToDeltaRecordSet(integrateLine,
								drsGs[1]);

						// add, confirm and deliver run back to back as the old owner and stop at
						// the first failure, leaving that call's message in errorMessage.
						try {
							WaiterFactory.getSession().getContext().registerTopic(
									"OWNER_ID", oldOwnerID);
							if (!gdnHome.add(null, drsGs, ret, null, errorMessage)
									|| !gdnHome.confirm(ret.value, null,
											errorMessage)
									|| !gdnHome.deliver(ret.value, null,
											errorMessage)) {
								throw new Exception(errorMessage.value); // 出入库单据出归档失败
							}
						} finally {
							// Restores the caller's owner even when a note call fails, before the
							// exception reaches the catch block.
							WaiterFactory.getSession().getContext().registerTopic(
									"OWNER_ID", currentOwnerID);
						}

						// 填充一个出入账单据的记录
						Record grnRecord = integrateReceipt.append();
						// The matching receipt books the goods into the intermediary or, for a
						// direct move, the old owner unit, delivered from the old owner and the
						// warehouse being moved.
						if (intermediate) {
							grnRecord.getField("UNIT_ID").setNumber(intermediary);
							grnRecord.getField("WAREH_ID").setNumber(intermediary);
							grnRecord.getField("RCV_MODE").setString(newOwnerReceIType);
						} else {
							grnRecord.getField("UNIT_ID").setNumber(oldOwnerID);
							grnRecord.getField("WAREH_ID").setNumber(oldOwnerID);
							grnRecord.getField("RCV_MODE").setString(newOwnerReceType);
						}
						grnRecord.getField("SRC_DOC_TYPE").setString("*");
						grnRecord.getField("DELIV_UNIT_ID").setNumber(oldOwnerID);
						grnRecord.getField("DELIV_WAREH_ID").setNumber(warehouses
								.getRecord(iW).getField("WAREH_ID").getNumber());
						grnRecord.getField("BOX_REQD").setString("F");
						grnRecord.getField("BOX_SCHD").setString("F");
						grnRecord.getField("ACPT_REQD").setString("F");
						grnRecord.getField("PA_REQD").setString("F");
						grnRecord.getField("BXI_ENABLED").setString("F");
						grnRecord.getField("FSCL_DATE_APTD").setString("F");
						grnRecord.getField("BST_ADOPTED").setString("F");
						grnRecord.getField("AST_ADOPTED").setString("F");
						grnRecord.getField("UID_ADOPTED").setString("F");
						grnRecord.getField("LOC_ADOPTED").setString("F");
						grnRecord.getField("ACPT_UID_REQD").setString("F");
						grnRecord.getField("PA_UID_REQD").setString("F");
						grnRecord.getField("BOX_UID_REQD").setString("F");
						grnRecord.post();

						// 执行一次入归档
						DeltaRecordSet[] drsGRs = new DeltaRecordSet[] {
								new DeltaRecordSet(), new DeltaRecordSet(),
								new DeltaRecordSet(), new DeltaRecordSet(), };
						// The same integrateLine set supplies the receipt lines, so delivered and
						// received quantities and prices match line for line.
						RecordSetHelper.saveToDeltaRecordSet(integrateReceipt,
								drsGRs[0]);
						RecordSetHelper.saveToDeltaRecordSet(integrateLine,
								drsGRs[1]);
						try {
							// The receipt is recorded as the receiving side: the intermediary when
							// present, otherwise the old owner.
							WaiterFactory.getSession().getContext().registerTopic(
									"OWNER_ID",
									(intermediate) ? intermediary : oldOwnerID);
							if (!grnHome
									.add(null, drsGRs, ret, null, errorMessage)
									|| !grnHome.confirm(ret.value, null,
											errorMessage)
									|| !grnHome.receive(ret.value, null,
											errorMessage)) {
								throw new Exception(errorMessage.value); // 出入库单据入归档失败
							}
						} finally {
							WaiterFactory.getSession().getContext().registerTopic(
									"OWNER_ID", currentOwnerID);
						}
					}
				}

				/** ********** 第二步、转移所有机构及员工 ********** */
				boolean flagShop = false;
				// These hold what is removed under the old owner so it can be re-added under the
				// new owner after the topic switch; each stays null when its branch is skipped.
				DeltaRecordSet warehDelta = null;
				RecordSet allUsers = null;
				RecordSet employees = null;
				RecordSet[] shops = null;
				HashMap allPrivs = null;
				HashMap personnels = null;
				// A warehouse counts as a shop when its unit has an owner link, a SHOP row and a
				// classification of type SH under that same owner; one matching row is enough.
				nst.prepare("SELECT A.UNIT_ID, C.OWNER_ID "
						+ "FROM (((SYS_UNIT A INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID)) "
						+ "INNER JOIN SHOP D ON (D.SHOP_ID = A.UNIT_ID)) "
						+ "INNER JOIN SYS_UNIT_CLSF C ON(B.OWNER_ID = C.OWNER_ID AND B.UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND C.UNIT_TYPE = :UNIT_TYPE");
				nst.setBigDecimal("UNIT_ID", warehouses.getRecord(iW)
						.getField("WAREH_ID").getNumber());
				nst.setString("UNIT_TYPE", "SH");
				ResultSet sRs = nst.executeQuery();
				flagShop = sRs.next();
				sRs.close();
				try {
					// Removal runs as the old owner, under which the shop or warehouse, its
					// employees and its users are looked up.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", oldOwnerID);
					if (flagShop) {
						VariantHolder shopRes = new VariantHolder();
						shopRes.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), new RecordSet(),
								new RecordSet(), new RecordSet(),
								new RecordSet(), new RecordSet() };
						// Seven record sets are requested: slot 0 is read as the shop header with
						// SHOP_ID and slot 1 as its employees with EMPL_ID; all seven are copied
						// back when personal relations are transferred.
						if (!shopHome.get(warehouses.getRecord(iW).getField(
								"WAREH_ID").getNumber(), shopRes, errorMessage)) {
							throw new Exception(errorMessage.value);
						}
						shops = (RecordSet[]) shopRes.value;
						employees = ((RecordSet[]) shopRes.value)[1];

						if (personalRelation
								&& employees.recordCount() > 0) {
							// 將員工資訊轉移到新的所有者
							personnels = new HashMap();
							// One OR tree collects a USER_ID leaf per employee, so a single list
							// call returns the matching users; employees 101 and 102 give USER_ID
							// = 101 OR USER_ID = 102.
							ConditionTree privCodeTree = new ConditionTree();
							privCodeTree.setRoot(new ConditionJointNode("OR"));
							for (int eP = 0; eP < employees.recordCount(); eP++) {
								BigDecimal effectRow = employees.getRecord(eP)
										.getField("EMPL_ID").getNumber();

								ConditionLeafNode codeLeaf = new ConditionLeafNode(
										"USER_ID", 1, "=");
								codeLeaf.setNumber(effectRow);
								privCodeTree.addChildLast(privCodeTree
										.getRoot(), codeLeaf);

								VariantHolder empRes = new VariantHolder();
								empRes.value = new RecordSet[] { new RecordSet(),
										new RecordSet(), new RecordSet(),
										new RecordSet(), new RecordSet(),
										new RecordSet(), new RecordSet(),
										new RecordSet(), new RecordSet() };
								// Employee data is stored by id only when the get succeeds, but
								// the remove call runs either way; an employee with no stored
								// entry is skipped when employees are restored under the new
								// owner.
								Object[] empKey = new Object[] { effectRow,
										oldOwnerID };
								if (employeeHome.get(empKey, empRes, errorMessage)) {
									personnels.put(effectRow, (RecordSet[]) empRes.value);
								}
								if (!employeeHome.remove(empKey, errorMessage)) {
									throw new Exception(errorMessage.value); // 员工删除失败
								}
							}

							// 取出这些员工对应的用户
							HashMap newOwnerHm = new HashMap();
							newOwnerHm.put("filter", privCodeTree);
							VariantHolder allUsersHolder = new VariantHolder();
							allUsersHolder.value = new RecordSet();
							if (!sysUserHome.list(newOwnerHm, allUsersHolder,
									errorMessage)) {
								throw new Exception(errorMessage.value); // 列出用户失败
							}
							allUsers = (RecordSet) allUsersHolder.value;

							// 迭代每个人员，并将他的权限保存在map对象
							VariantHolder allPrivsHolder = new VariantHolder();
							VariantHolder allRolesHolder = new VariantHolder();
							allPrivsHolder.value = new RecordSet();
							allRolesHolder.value = new RecordSet();
							allPrivs = new HashMap();
							// For each user, privileges and roles under the old owner are cloned
							// into allPrivs before the originals are emptied, so the copies
							// survive for re-allocation under the new owner.
							for (int u = 0; u < allUsers.recordCount(); u++) {
								BigDecimal actionID = allUsers
										.getRecord(u).getField("USER_ID")
										.getNumber();

								if (!sysUserPaHome.getPrivileges(
										new Object[] { actionID, oldOwnerID },
										allPrivsHolder, errorMessage)
										|| !sysUserPaHome.getRoles(new Object[] {
												actionID, oldOwnerID },
												allRolesHolder, errorMessage)) {
									throw new Exception(errorMessage.value); // 获取权限失败
								}
								RecordSet privs = (RecordSet) allPrivsHolder.value;
								RecordSet roles = (RecordSet) allRolesHolder.value;
								RecordSet[] actionSet = new RecordSet[] {
										(RecordSet) privs.clone(),
										(RecordSet) roles.clone() };
								allPrivs.put(actionID, actionSet);

								// Emptying both sets and saving them to deltas records the
								// deletions, which allocate applies to the old owner key; a user
								// with neither privileges nor roles skips this call but is still
								// removed.
								if (privs.recordCount() > 0 || roles.recordCount() > 0) {
									// 清除原所有者下的权限与角色
									for (int m = privs.recordCount() - 1; m >= 0; m--) {
										privs.delete(m);
									}
									for (int f = roles.recordCount() - 1; f >= 0; f--) {
										roles.delete(f);
									}

									DeltaRecordSet actionPrivId = new DeltaRecordSet();
									DeltaRecordSet actionRoleId = new DeltaRecordSet();

									RecordSetHelper.saveToDeltaRecordSet(privs,
											actionPrivId);
									RecordSetHelper.saveToDeltaRecordSet(roles,
											actionRoleId);

									if (!sysUserPaHome.allocate(new Object[] {
											actionID, oldOwnerID }, actionRoleId,
											actionPrivId, errorMessage)) {
										throw new Exception(errorMessage.value); // 权限分配失败
									}
								}

								// 从原所有者中删除用户
								if (!sysUserHome.remove(new Object[] {
										actionID, oldOwnerID }, errorMessage)) {
									throw new Exception(errorMessage.value); // 用户删除失败
								}
							}
						}

						// 专卖店转让，所以有统一转让顾客归属
						if (customerIncluded && shops.length > 0
								&& shops[0] != null
								&& shops[0].recordCount() == 1) {
							// Customers move only for a shop whose header set holds exactly one
							// record; the shop keeps its id, so that id is passed as both the from
							// and the to service unit while the owner changes.
							CustomerOwnerChangeHome cCHome = WaiterFactory
									.getWaiter(CustomerOwnerChangeHome.class);
							VariantHolder cChangeUd = new VariantHolder();
							cChangeUd.value = new HashMap();
							BigDecimal changeShopID = shops[0].getRecord(0)
									.getField("SHOP_ID").getNumber();
							((HashMap) cChangeUd.value)
									.put("FROM_UNIT_ID", oldOwnerID);
							((HashMap) cChangeUd.value).put("TO_UNIT_ID",
									newOwnerID);
							((HashMap) cChangeUd.value).put("FROM_SV_UNIT_ID",
									changeShopID);
							((HashMap) cChangeUd.value).put("TO_SV_UNIT_ID",
									changeShopID);

							// 执行顾客转让
							if (!cCHome.change(cChangeUd, errorMessage)) {
								throw new Exception(errorMessage.value); // 顾客转让失败
							}
						}

						// 删除原所有者下的商店
						// A passkey is granted again for the shop removal; it is revoked on exit.
						sysUserPaHome.grantPasskey();
						// A failure here throws after employees and users have already been
						// removed; the catch block then requests rollback of the whole
						// transaction.
						if (!shopHome.remove(warehouses.getRecord(iW)
								.getField("WAREH_ID").getNumber(),
								errorMessage)) {
							throw new Exception(errorMessage.value); // 商店删除失败
						}
					} else {
						// A plain warehouse is read into warehRes before removal so that its
						// record can be re-added under the new owner.
						warehRes.value = new RecordSet();
						if (!warehouseHome.get(warehouses.getRecord(iW)
								.getField("WAREH_ID").getNumber(), warehRes,
								errorMessage)) {
							throw new Exception(errorMessage.value); // 获取仓库失败
						}
						if (!warehouseHome.remove(warehouses.getRecord(iW)
								.getField("WAREH_ID").getNumber(), errorMessage)) {
							throw new Exception(errorMessage.value); // 仓库删除失败
						}
						RecordSet warehD = (RecordSet) warehRes.value;

						warehDelta = new DeltaRecordSet(warehD.getFormat());
						RecordSetHelper.saveToDeltaRecordSet(warehD, warehDelta);

						// 没有变更记录时，用原记录补一条修改记录
						if (warehDelta.recordCount() == 0) {
							// The appended entry holds two clones of the warehouse's first record;
							// its new image is the one whose CTRL_UNIT_ID is changed before
							// warehouseHome.add re-creates the warehouse.
							warehDelta.setTrace(false);
							warehDelta.append(0, 1,
									(Record) warehD.getRecord(0).clone(),
									(Record) warehD.getRecord(0).clone());
							warehDelta.setTrace(true);
						}
					}
				} finally {
					// Restores the caller's owner even when a removal fails, before the exception
					// leaves this block.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", currentOwnerID);
				}

				// 将商店或仓库分配到新的所有者
				try {
					// Re-creation runs under the new owner with a passkey. The topic is restored
					// afterward; the passkey is revoked on exit only when this method granted it.
					sysUserPaHome.grantPasskey();
					// Re-creation runs as the new owner, so each add in this block creates its
					// records under that owner.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", newOwnerID);
					if (flagShop) {
						// 在新所有者下恢复员工
						if (personalRelation
								&& employees.recordCount() > 0) {
							for (int eP = 0; eP < employees.recordCount(); eP++) {
								BigDecimal empID = employees.getRecord(eP)
										.getField("EMPL_ID").getNumber();

								// Only employees whose data was saved before removal are restored.
								// A row already present under the new owner is reused rather than
								// added again; if its status is "D", it is set to "A" in both
								// EMPLOYEE and SYS_PRSNL.
								if (personnels.get(empID) != null) {
									Object[] empKey = new Object[] { empID,
											newOwnerID };

									nst.prepare("SELECT EMPL_STATUS FROM EMPLOYEE "
											+ "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID= :OWNER_ID");
									nst.setBigDecimal("EMPL_ID", empID);
									nst.setBigDecimal("OWNER_ID", newOwnerID);
									ResultSet pRs = nst.executeQuery();

									if (!pRs.next()) {
										// Nine stored sets become ten deltas, the last one empty;
										// each stored record is appended as an entry with
										// identical old and new clones, with tracing off around
										// the appends.
										RecordSet[] recordSets = (RecordSet[]) personnels
												.get(empID);
										DeltaRecordSet[] drsEmployees = new DeltaRecordSet[] {
												new DeltaRecordSet(recordSets[0]
														.getFormat()),
												new DeltaRecordSet(recordSets[1]
														.getFormat()),
												new DeltaRecordSet(recordSets[2]
														.getFormat()),
												new DeltaRecordSet(recordSets[3]
														.getFormat()),
												new DeltaRecordSet(recordSets[4]
														.getFormat()),
												new DeltaRecordSet(recordSets[5]
														.getFormat()),
												new DeltaRecordSet(recordSets[6]
														.getFormat()),
												new DeltaRecordSet(recordSets[7]
														.getFormat()),
												new DeltaRecordSet(recordSets[8]
														.getFormat()),
												new DeltaRecordSet() };

										for (int m = 0; m < recordSets.length; m++) {
											drsEmployees[m].setTrace(false);
											for (int n = 0; n < recordSets[m]
													.recordCount(); n++) {
												Record r = recordSets[m]
														.getRecord(n);
												drsEmployees[m].append(n, 1,
														(Record) r.clone(),
														(Record) r.clone());
											}
											drsEmployees[m].setTrace(true);
										}

										// Only the first record of set 0 gets the new OWNER_ID;
										// the other sets keep their cloned values.
										drsEmployees[0].getNewRecord(0)
												.getField("OWNER_ID").setNumber(
														newOwnerID);

										if (!employeeHome.add(empKey,
												drsEmployees, ret, null,
												errorMessage)) {
											throw new Exception(errorMessage.value); // 新增员工失败
										}
									} else {
										String status = pRs
												.getString("EMPL_STATUS");
										pRs.close();
										if (status.equals("D")) {
											nst.prepare("UPDATE EMPLOYEE SET EMPL_STATUS = :EMPL_STATUS "
													+ "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID= :OWNER_ID");
											nst.setBigDecimal("EMPL_ID", empID);
											nst.setBigDecimal("OWNER_ID", newOwnerID);
											nst.setString("EMPL_STATUS", "A");
											nst.executeUpdate();

											nst.prepare("UPDATE SYS_PRSNL SET PRSNL_STATUS = :PRSNL_STATUS WHERE PRSNL_ID = :PRSNL_ID");
											nst.setBigDecimal("PRSNL_ID", empID);
											nst.setString("PRSNL_STATUS", "A");
											nst.executeUpdate();
										}
									}
								}
							}
						}

						// The shop is re-added only when exactly one header was fetched, the same
						// condition that gates the customer transfer.
						if (shops[0].recordCount() == 1) {
							DeltaRecordSet[] drsShopD = new DeltaRecordSet[] {
									new DeltaRecordSet(shops[0].getFormat()),
									new DeltaRecordSet(shops[1].getFormat()),
									new DeltaRecordSet(shops[2].getFormat()),
									new DeltaRecordSet(shops[3].getFormat()),
									new DeltaRecordSet(shops[4].getFormat()),
									new DeltaRecordSet(shops[5].getFormat()),
									new DeltaRecordSet(shops[6].getFormat()), };

							// 要考虑那个员工是否转让
							int effectCount = (personalRelation) ? shops.length
									: 1;
							// With personal relations, every fetched set is copied, so the
							// employees in set 1 come along; without them, only header set 0 is
							// filled and the other deltas stay empty.
							for (int m = 0; m < effectCount; m++) {
								drsShopD[m].setTrace(false);
								for (int n = 0; n < shops[m].recordCount(); n++) {
									Record r = shops[m].getRecord(n);
									drsShopD[m].append(n, 1,
											(Record) r.clone(), (Record) r
													.clone());
								}
								drsShopD[m].setTrace(true);
							}

							// The shop's controlling unit is set to the new owner on the new image
							// before add.
							drsShopD[0].getNewRecord(0).getField(
									"CTRL_UNIT_ID").setNumber(newOwnerID);

							if (!shopHome.add(warehouses.getRecord(iW).getField(
									"WAREH_ID").getNumber(), drsShopD, ret, null,
									errorMessage)) {
								throw new Exception(errorMessage.value); // 新增商店失败
							}
						}

						// 将用户在新所有者下新建
						if (personalRelation
								&& allUsers != null
								&& allUsers.recordCount() > 0) {
							// Users are re-added under the key (userID, newOwnerID) with OWNER_ID
							// rewritten, then given back the privileges and roles saved under the
							// old owner.
							DeltaRecordSet[] privSet = null;
							for (int u = 0; u < allUsers.recordCount(); u++) {
								BigDecimal userID = allUsers.getRecord(u)
										.getField("USER_ID").getNumber();

								// allPrivs received an entry for every listed user before removal,
								// so actionSet is found for each user in this loop.
								RecordSet[] actionSet = (RecordSet[]) allPrivs
										.get(userID);
								privSet = new DeltaRecordSet[2];
								privSet[0] = new DeltaRecordSet(allUsers
										.getFormat());
								privSet[0].setTrace(false);
								privSet[0].append(0, 1,
										(Record) allUsers.getRecord(u).clone(),
										(Record) allUsers.getRecord(u).clone());
								privSet[0].setTrace(true);
								privSet[0].getNewRecord(0).getField("OWNER_ID")
										.setNumber(newOwnerID);

								if (!sysUserHome.add(new Object[] { userID,
										newOwnerID }, privSet, ret, null,
										errorMessage)) {
									throw new Exception(errorMessage.value); // 新增用户失败
								}

								// Each saved privilege and role is also appended as an identical
								// old/new entry after saveToDeltaRecordSet; allocate then applies
								// both deltas to the new owner key.
								if (actionSet[0].recordCount() > 0 || actionSet[1].recordCount() > 0) {
									DeltaRecordSet actionPrivId = new DeltaRecordSet(
											actionSet[0].getFormat());
									DeltaRecordSet actionRoleId = new DeltaRecordSet(
											actionSet[1].getFormat());

									RecordSetHelper.saveToDeltaRecordSet(
											actionSet[0], actionPrivId);
									RecordSetHelper.saveToDeltaRecordSet(
											actionSet[1], actionRoleId);

									for (int m = 0; m < actionSet[0]
											.recordCount(); m++) {
										actionPrivId.setTrace(false);
										actionPrivId.append(m, 1,
												(Record) actionSet[0]
														.getRecord(m).clone(),
												(Record) actionSet[0]
														.getRecord(m).clone());
										actionPrivId.setTrace(true);
									}
									for (int m = 0; m < actionSet[1]
											.recordCount(); m++) {
										actionRoleId.setTrace(false);
										actionRoleId.append(m, 1,
												(Record) actionSet[1]
														.getRecord(m).clone(),
												(Record) actionSet[1]
														.getRecord(m).clone());
										actionRoleId.setTrace(true);
									}

									if (!sysUserPaHome
											.allocate(new Object[] { userID,
													newOwnerID }, actionRoleId,
													actionPrivId, errorMessage)) {
										throw new Exception(errorMessage.value); // 权限分配失败
									}
								}
							}
						}
					} else {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", newOwnerID);
						// For a plain warehouse, CTRL_UNIT_ID of the prepared new image is set to
						// the new owner, and the same delta is added back under the warehouse id.
						warehDelta.getNewRecord(0).getField("CTRL_UNIT_ID")
								.setNumber(newOwnerID);

						if (!warehouseHome.add(warehouses.getRecord(iW).getField(
								"WAREH_ID").getNumber(), warehDelta, ret,
								null, errorMessage)) {
							throw new Exception(errorMessage.value); // 新增仓库失败
						}
					}
				} finally {
					// After this point, steps run as the caller's owner unless they switch the
					// topic explicitly.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", currentOwnerID);
				}

				// 设置仓库的新代码
				String code = warehouses.getRecord(iW).getField("NEW_WAREH_CODE")
						.getString();
				// A missing or empty NEW_WAREH_CODE leaves the code unchanged; NEW_WAREH_NUM is
				// handled the same way, and its number is set for the new owner.
				if (code != null && code.length() > 0) {
					SysUnitHome unitHome = WaiterFactory
							.getWaiter(SysUnitHome.class);
					if (!unitHome.setCode(warehouses.getRecord(iW).getField(
							"WAREH_ID").getNumber(), code, errorMessage)) {
						throw new Exception(errorMessage.value);
					}
				}

				// 将仓库的单位序列号设置
				String num = warehouses.getRecord(iW).getField("NEW_WAREH_NUM")
						.getString();
				if (num != null && num.length() > 0) {
					SysUnitOwnerHome unitHome = WaiterFactory
							.getWaiter(SysUnitOwnerHome.class);
					if (!unitHome.setNumber(warehouses.getRecord(iW).getField(
							"WAREH_ID").getNumber(), newOwnerID, num,
							errorMessage)) {
						throw new Exception(errorMessage.value);
					}
				}

				// 将仓库的上级隶属关系转到新所有者下
				String[] relation = sysUnitHierarchyHome
						.getRelations(oldOwnerID, warehouses.getRecord(
								iW).getField("WAREH_ID").getNumber());
				// The hierarchy link is looked up under the old owner; when relation[0] is
				// present, it is passed unchanged to dismiss and then to recruit, with the new
				// owner given to recruit.
				if (relation != null && relation[0] != null) {
					if (!sysUnitHierarchyHome.dismiss(relation[0],
							warehouses.getRecord(iW).getField("WAREH_ID")
									.getNumber(), errorMessage)) {
						throw new Exception(errorMessage.value);
					}
					if (!sysUnitHierarchyHome.recruit(relation[0],
							warehouses.getRecord(iW).getField(
									"WAREH_ID").getNumber(), newOwnerID,
							errorMessage)) {
						throw new Exception(errorMessage.value);
					}
				}

				// 归属公司不是新所有者时，将仓库转到该公司下
				if (newFiscalUnitID.compareTo(newOwnerID) != 0) {
					try {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", newOwnerID);
						if (!fiscalWareuseHome.dismiss(warehouses.getRecord(iW)
								.getField("WAREH_ID").getNumber(), errorMessage)) {
							throw new Exception(errorMessage.value);
						}
					} finally {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", currentOwnerID);
					}
					try {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", newFiscalUnitID);
						if (!fiscalWareuseHome.recruit(warehouses.getRecord(iW)
								.getField("WAREH_ID").getNumber(), errorMessage)) {
							throw new Exception(errorMessage.value);
						}
					} finally {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", currentOwnerID);
					}
				}

				// 归属公司未变时，将该公司与原所有者的结算协议复制给新所有者
				if (newFiscalUnitID.compareTo(oldFiscalUnitID) == 0) {
					VariantHolder ifh = new VariantHolder();
					ifh.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), new RecordSet(), new RecordSet(), };
					DeltaRecordSet[] ifD = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(), };

					// The copy runs only when a vendee agreement between the fiscal unit and the
					// old owner exists and none exists for the new owner yet, so running the
					// change again does not duplicate it; the second check passes null because
					// only its result is used.
					if (psAcoHome.getByVendee(newFiscalUnitID, oldOwnerID, ifh,
							errorMessage)
							&& !psAcoHome.getByVendee(newFiscalUnitID,
									newOwnerID, null, errorMessage)) {
						Vendee vendeeHome = WaiterFactory
								.getWaiter(Vendee.class);
						VariantHolder iQt = new VariantHolder();
						iQt.value = new RecordSet[] {
								new RecordSet(), new RecordSet() };
						if (!vendeeHome.getStructure(iQt, errorMessage)) {
							throw new Exception(errorMessage.value);
						}
						// rsSv and rsRsv are the structure sets taken before get fills iQt; the
						// fetched header is copied into a new row of rsSv and the detail rows
						// loaded into rsRsv before both are saved to deltas.
						RecordSet rsSv = ((RecordSet[]) iQt.value)[0];
						RecordSet rsRsv = ((RecordSet[]) iQt.value)[1];

						if (!vendeeHome.get(new Object[] { newFiscalUnitID,
								oldOwnerID }, iQt, errorMessage)) {
							throw new Exception(errorMessage.value); // 销售结算协议获取失败
						}
						Record sRec = rsSv.append();
						sRec.copyFrom(((RecordSet[]) iQt.value)[0].getRecord(0),
								null);
						sRec.post();

						RecordSetHelper.loadFromRecordSet(rsRsv,
								((RecordSet[]) iQt.value)[1]);

						DeltaRecordSet[] drsS = new DeltaRecordSet[] {
								new DeltaRecordSet(), new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(rsSv, drsS[0]);
						RecordSetHelper.saveToDeltaRecordSet(rsRsv, drsS[1]);

						// 将之前的数据增加到新所有者下
						try {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", newOwnerID);
							// The copy is added under the key (newFiscalUnitID, newOwnerID) as the
							// new owner.
							if (!vendeeHome.add(new Object[] {
									newFiscalUnitID, newOwnerID }, drsS, ret,
									null, errorMessage)) {
								throw new Exception(errorMessage.value); // 销售结算协议增加失败
							}
						} finally {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", currentOwnerID);
						}

						// 再将销售协议复制到新所有者下
						try {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", oldOwnerID);
							// The sales agreement keyed by the fiscal unit and "VD" is read as the
							// old owner and added as the new owner; the inner finally returns to
							// the old owner and the outer one to the caller's. ifh, filled earlier
							// by getByVendee, is reused as the read holder.
							SalesAgreement saleInvHome = WaiterFactory
									.getWaiter(SalesAgreement.class);
							Object[] saKey = new Object[] { newFiscalUnitID,
									"VD" };
							// 没有以前的数据的可以忽略
							if (saleInvHome.get(saKey, ifh, errorMessage)) {
								// When the get finds nothing, this part is skipped without error
								// and only the settlement agreement is copied.
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[0], ifD[0]);
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[1], ifD[1]);
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[2], ifD[2]);
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[3], ifD[3]);

								try {
									WaiterFactory.getSession().getContext()
											.registerTopic("OWNER_ID",
													newOwnerID);
									if (!saleInvHome.add(saKey, ifD, new VariantHolder(),
											new VariantHolder(), errorMessage)) {
										throw new Exception(errorMessage.value);
									}
								} finally {
									WaiterFactory.getSession().getContext()
											.registerTopic("OWNER_ID",
													oldOwnerID);
								}
							}
						} finally {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", currentOwnerID);
						}
					}

					// The vender side follows the same pattern: the settlement agreement through
					// Vender, then the purchase agreement keyed by the fiscal unit and "VE", read
					// as the old owner and added as the new one.
					if (psAcoHome.getByVender(newFiscalUnitID, oldOwnerID, ifh,
							errorMessage)
							&& !psAcoHome.getByVender(newFiscalUnitID,
									newOwnerID, null, errorMessage)) {
						Vender venderHome = WaiterFactory
								.getWaiter(Vender.class);
						VariantHolder iQt = new VariantHolder();
						iQt.value = new RecordSet[] {
								new RecordSet(), new RecordSet() };
						if (!venderHome.getStructure(iQt, errorMessage)) {
							throw new Exception(errorMessage.value);
						}
						RecordSet rpv = ((RecordSet[]) iQt.value)[0];
						RecordSet rrpv = ((RecordSet[]) iQt.value)[1];

						if (!venderHome.get(new Object[] { newFiscalUnitID,
								oldOwnerID }, iQt, errorMessage)) {
							throw new Exception(errorMessage.value); // 采购结算协议获取失败
						}
						Record pRec = rpv.append();
						pRec.copyFrom(((RecordSet[]) iQt.value)[0].getRecord(0),
								null);
						pRec.post();

						RecordSetHelper.loadFromRecordSet(rrpv,
								((RecordSet[]) iQt.value)[1]);

						DeltaRecordSet[] drsPV = new DeltaRecordSet[] {
								new DeltaRecordSet(), new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(rpv, drsPV[0]);
						RecordSetHelper.saveToDeltaRecordSet(rrpv, drsPV[1]);

						// 将之前的数据增加到新所有者下
						try {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", newOwnerID);
							if (!venderHome.add(new Object[] {
									newFiscalUnitID, newOwnerID }, drsPV, ret,
									null, errorMessage)) {
								throw new Exception(errorMessage.value); // 采购结算协议增加失败
							}
						} finally {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", currentOwnerID);
						}

						// 再将采购协议复制到新所有者下
						try {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", oldOwnerID);
							PurchaseAgreement purchInvHome = WaiterFactory
									.getWaiter(PurchaseAgreement.class);
							Object[] pK = new Object[] { newFiscalUnitID, "VE" };
							// 没有以前的数据的可以忽略
							if (purchInvHome.get(pK, ifh, errorMessage)) {
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[0], ifD[0]);
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[1], ifD[1]);
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[2], ifD[2]);
								RecordSetHelper.saveToDeltaRecordSet(
										((RecordSet[]) ifh.value)[3], ifD[3]);

								try {
									WaiterFactory.getSession().getContext()
											.registerTopic("OWNER_ID",
													newOwnerID);
									if (!purchInvHome.add(pK, ifD, new VariantHolder(),
											new VariantHolder(), errorMessage)) {
										throw new Exception(errorMessage.value);
									}
								} finally {
									WaiterFactory.getSession().getContext()
											.registerTopic("OWNER_ID",
													oldOwnerID);
								}
							}
						} finally {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID", currentOwnerID);
						}
					}

					// 设置公司的新代码
					String newCode = warehouses.getRecord(iW).getField(
							"NEW_FSCL_UNIT_CODE").getString();
					// NEW_FSCL_UNIT_CODE and NEW_FSCL_UNIT_NUM apply only when the fiscal unit is
					// unchanged; the number is set for the pair of fiscal unit and new owner.
					if (newCode != null && newCode.length() > 0) {
						SysUnitHome unitHome = WaiterFactory
								.getWaiter(SysUnitHome.class);
						if (!unitHome.setCode(newFiscalUnitID, newCode,
								errorMessage)) {
							throw new Exception(errorMessage.value);
						}
					}

					// 将公司的单位序列号设置
					String newNum = warehouses.getRecord(iW).getField(
							"NEW_FSCL_UNIT_NUM").getString();
					if (newNum != null && newNum.length() > 0) {
						SysUnitOwnerHome unitHome = WaiterFactory
								.getWaiter(SysUnitOwnerHome.class);
						if (!unitHome.setNumber(newFiscalUnitID, newOwnerID,
								newNum, errorMessage)) {
							throw new Exception(errorMessage.value);
						}
					}
				}

				/*
				 * 如果公司不同，并且库存已经按多帐套归档，并且存在库存，
				 * 则产生一对出入库单据，将库存移入新所有者的仓库
				 */
				if (!(newFiscalUnitID.compareTo(oldFiscalUnitID) == 0) && aStk
						&& warehStk.recordCount() > 0) {
					// Final step: the stock booked out in step one is booked into the moved
					// warehouse under the new owner. A non-empty warehStk here means step one ran
					// for this warehouse.
					RecordSet stkRecordTrans = new RecordSet(gdnFormat); // 用来出入账
					Record stkRd = stkRecordTrans.append();
					if (!intermediate) {
						stkRd.getField("UNIT_ID").setNumber(oldOwnerID);
						stkRd.getField("WAREH_ID").setNumber(oldOwnerID);
					} else {
						stkRd.getField("UNIT_ID").setNumber(intermediary);
						stkRd.getField("WAREH_ID").setNumber(intermediary);
					}

					stkRd.getField("RCV_UNIT_ID").setNumber(newOwnerID);
					stkRd.getField("RCV_WAREH_ID").setNumber(warehouses
							.getRecord(iW).getField("WAREH_ID").getNumber());
					// The second delivery uses oldOwnerDeliIType and is addressed to this
					// warehouse under the new owner, coming from the intermediary or the old owner
					// unit.
					stkRd.getField("DELIV_MODE").setString(oldOwnerDeliIType);
					stkRd.getField("SRC_DOC_TYPE").setString("*");
					stkRd.getField("BOX_REQD").setString("F");
					stkRd.getField("BOX_SCHD").setString("F");
					stkRd.getField("PICK_REQD").setString("F");
					stkRd.getField("RCK_REQD").setString("F");
					stkRd.getField("VEH_REQD").setString("F");
					stkRd.getField("CNSN_REQD").setString("F");
					stkRd.getField("BXI_ENABLED").setString("F");
					stkRd.getField("FSCL_DATE_APTD").setString("F");
					stkRd.getField("BST_ADOPTED").setString("F");
					stkRd.getField("AST_ADOPTED").setString("F");
					stkRd.getField("LOC_ADOPTED").setString("F");
					stkRd.getField("UID_ADOPTED").setString("F");
					stkRd.getField("PICK_UID_REQD").setString("F");
					stkRd.getField("RCK_UID_REQD").setString("F");
					stkRd.getField("BOX_UID_REQD").setString("F");
					stkRd.post();

					// 执行一次出归档
					DeltaRecordSet[] drs = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(), };
					RecordSetHelper.saveToDeltaRecordSet(stkRecordTrans, drs[0]);
					// STEPPED reprices the second leg between intermediary and new owner with the
					// new owner's business type; any other mode reuses the step-one lines and
					// prices, so SOURCE carries old-owner-to-intermediary prices on both legs.
					if (priceMode != null && priceMode.equals("STEPPED")) {
						integrateLine = new RecordSet(gdnLineFormat); // 用来出入账
						fillPriceLines(warehStk, integrateLine, intermediary,
								newOwnerID, newOwnerBizType);
					}
					RecordSetHelper.saveToDeltaRecordSet(integrateLine, drs[1]);
					try {
						// Runs as the intermediary or the old owner, the same unit that received
						// the goods in step one.
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID",
								(intermediate) ? intermediary : oldOwnerID);
						if (!gdnHome.add(null, drs, ret, null, errorMessage)
								|| !gdnHome.confirm(ret.value, null, errorMessage)
								|| !gdnHome.deliver(ret.value, null, errorMessage)) {
							throw new Exception(errorMessage.value); // 单据出归档失败
						}
					} finally {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", currentOwnerID);
					}

					// 填充一个出入账单据的记录
					RecordSet receiptTrans = new RecordSet(grnFormat);
					Record integrateReceiptTrans = receiptTrans.append();
					// The final receipt lands in this warehouse under the new owner with mode
					// newOwnerReceType, delivered from the intermediary or the old owner unit.
					integrateReceiptTrans.getField("UNIT_ID").setNumber(newOwnerID);
					integrateReceiptTrans.getField("WAREH_ID").setNumber(warehouses
							.getRecord(iW).getField("WAREH_ID").getNumber());
					if (intermediate) {
						integrateReceiptTrans.getField("DELIV_UNIT_ID").setNumber(intermediary);
						integrateReceiptTrans.getField("DELIV_WAREH_ID").setNumber(intermediary);
						integrateReceiptTrans.getField("RCV_MODE").setString(newOwnerReceType);
					} else {
						integrateReceiptTrans.getField("DELIV_UNIT_ID").setNumber(oldOwnerID);
						integrateReceiptTrans.getField("DELIV_WAREH_ID").setNumber(oldOwnerID);
						integrateReceiptTrans.getField("RCV_MODE").setString(newOwnerReceType);
					}
					integrateReceiptTrans.getField("SRC_DOC_TYPE").setString("*");
					integrateReceiptTrans.getField("BOX_REQD").setString("F");
					integrateReceiptTrans.getField("BOX_SCHD").setString("F");
					integrateReceiptTrans.getField("ACPT_REQD").setString("F");
					integrateReceiptTrans.getField("PA_REQD").setString("F");
					integrateReceiptTrans.getField("BXI_ENABLED").setString("F");
					integrateReceiptTrans.getField("FSCL_DATE_APTD").setString("F");
					integrateReceiptTrans.getField("BST_ADOPTED").setString("F");
					integrateReceiptTrans.getField("AST_ADOPTED").setString("F");
					integrateReceiptTrans.getField("UID_ADOPTED").setString("F");
					integrateReceiptTrans.getField("LOC_ADOPTED").setString("F");
					integrateReceiptTrans.getField("ACPT_UID_REQD").setString("F");
					integrateReceiptTrans.getField("PA_UID_REQD").setString("F");
					integrateReceiptTrans.getField("BOX_UID_REQD").setString("F");
					integrateReceiptTrans.post();

					// 执行一次入归档
					DeltaRecordSet[] drsR = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(), };
					RecordSetHelper.saveToDeltaRecordSet(receiptTrans,
							drsR[0]);
					RecordSetHelper.saveToDeltaRecordSet(integrateLine, drsR[1]);
					try {
						// Recorded as the new owner, which now controls the warehouse.
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", newOwnerID);
						if (!grnHome.add(null, drsR, ret, null, errorMessage)
								|| !grnHome.confirm(ret.value, null, errorMessage)
								|| !grnHome.receive(ret.value, null, errorMessage)) {
							throw new Exception(errorMessage.value);
						}
					} finally {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", currentOwnerID);
					}
				}
			}
			// Per-warehouse result sets were closed as they were read; the shared statement is
			// closed only here, after the last warehouse.
			nst.close();

			// 记录审计日志
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			SysUnitHome sysUnitHome = WaiterFactory
					.getWaiter(SysUnitHome.class);
			BigDecimal onUnitID = null;
			// Owner codes are read once; each warehouse gets one audit entry with its current code
			// followed by the old and new owner codes, so a code set from NEW_WAREH_CODE already
			// appears.
			String oldOwnerCode = sysUnitHome.getCode(oldOwnerID);
			String newOwnerCode = sysUnitHome.getCode(newOwnerID);
			for (int i = 0; i < warehouses.recordCount(); i++) {
				onUnitID = warehouses.getRecord(i).getField("WAREH_ID")
						.getNumber();

				sysAuditHome.audit(null, "WAREHOUSE_OWNER_CHANGE", new Object[] {
						sysUnitHome.getCode(onUnitID), oldOwnerCode,
						newOwnerCode });
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			// The formatted message replaces whatever errorMessage held, and rollback is requested
			// for the transaction that holds every change made before the failure, in any
			// warehouse.
			TxUnit.setRollback();
			return false;
		} finally {
			// Runs on success and failure alike, after the return value or the catch result is
			// settled.
			if (!hasPasskey) {
				sysUserPaHome.revokePasskey();
			}
		}
	}
}
