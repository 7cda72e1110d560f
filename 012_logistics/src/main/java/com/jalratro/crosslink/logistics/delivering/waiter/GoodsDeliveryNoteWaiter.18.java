package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceQuotaHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationQuotaHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverableEx;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.DdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.SpecialReceiptOrderHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDStockHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
	/** Resource bundle. 资源包。 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(GoodsDeliveryNoteWaiter.class.getPackage().getName()
					+ ".Res");
	/** STB-UID query. STB-UID查询。 */
	private static final String STB_UID_QUERY = "SELECT "
			+ "A.PROD_UID, " + "A.PROD_ID, " + "A.QTY "
			+ "FROM STB_UID A";

	/**
	 * Reverses the delivery of one goods delivery note. o must be an Object[] of {unit ID, note
	 * number}; the same number keys both GDN and STB. Returns true on success, or the note
	 * reloaded through get when variantholder is non-null. On any failure it writes the message
	 * into variantholder1, marks the transaction for rollback and returns false.
	 */
	public boolean reverseDeliver(Object o, VariantHolder<Object> variantholder,
			VariantHolder<String> variantholder1) {
		try {
			Object aobj[] = (Object[]) o;
			BigDecimal bigdecimal = (BigDecimal) aobj[0];
			String s = (String) aobj[1];
			NamedStatement namedstatement;
			SysParameterHome sysparameterhome = (SysParameterHome) WaiterFactory
					.getWaiter(com.jalratro.workbench.config.homeintf.SysParameterHome.class);
			namedstatement = new NamedStatement(TxUnit.getConnection());
			// With STOCK_BILL_REVERSE_MODE set to R, the note is not rolled back in place. It is
			// marked REVERSED, and a reversing note plus a fresh copy are created further down.
			// Most stock, cost and account steps below are skipped in that mode through !flag.
			boolean flag = sysparameterhome
					.getValue("STOCK_BILL_REVERSE_MODE")
					.equalsIgnoreCase("R");
			// This no-op update locks the GDN row for the rest of the transaction and proves the
			// row exists. Zero rows means there is no such note, so the method fails before doing
			// any work.
			namedstatement
					.prepare("UPDATE GDN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
			namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
			namedstatement.setString("GDN_NUM", s);
			if (namedstatement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
								.getDefault()
								.getSentence(
										"MSG_DOC_CAN_NOT_REVERSE_DELIVER"), DataModel.getDefault()
								.getCaption("GDN"), s));
			// Locks the matching STB row the same way. Both rows must exist before the joined
			// query below reads them.
			namedstatement
					.prepare("UPDATE STB SET EFFECTIVE = EFFECTIVE WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
			namedstatement.setString("STB_NUM", s);
			if (namedstatement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
								.getDefault()
								.getSentence(
										"MSG_DOC_CAN_NOT_REVERSE_DELIVER"), DataModel.getDefault()
								.getCaption("GDN"), s));
			// This extension hook runs after both rows are locked but before any state changes, so
			// a hook can still veto by throwing.
			WedgeManager
					.run((new StringBuilder(String.valueOf(
							GoodsDeliveryNoteWaiter.class.getName())))
								.append(".beforeReverseDeliver").toString(), o);
			namedstatement
					.prepare(new StringBuilder("SELECT ")
									.append("A.WAREH_ID, ")
									.append("A.LGC_WAREH_ID, ")
									.append("A.LOC_ID, ")
									.append("A.LOC_ADOPTED AS STB_LOC_ADOPTED, ")
									.append("C.LOC_ADOPTED, ")
									.append("A.FSCL_DATE, ")
									.append("A.DR_TYPE, ")
									.append("B.FSCL_DELIV_MODE, ")
									.append("B.DELIV_MODE, ")
									.append("A.INST_STL, ")
									.append("A.BRDG_MODE, ")
									.append("A.EFFECTIVE, ")
									.append("A.FSCL_UNIT_ID, ")
									.append("A.COST_GRP_ID, ")
									.append("B.RCV_UNIT_ID, ")
									.append("B.RCV_FSCL_UNIT_ID, ")
									.append("B.RCV_WAREH_ID, ").append("A.TRAN_UNIT_ID, ")
									.append("A.HLDN_WAREH_ID, ")
									.append("A.HLDN_COST_GRP_ID, ").append("A.TTL_VAL, ")
									.append("A.TTL_RWD, ")
									.append("A.SRC_DOC_TYPE, ")
									.append("A.SRC_DOC_UNIT_ID, ").append("A.SRC_DOC_NUM, ")
									.append("A.CNTR_NUM, ")
									.append("A.FSCL_DATE_APTD, ").append("C.STK_ADOPTED, ")
									.append("C.UID_ADOPTED, ").append("C.OWNER_ID AS WAREH_OWNER_ID,")
									.append("$IIF$(A.LGC_WAREH_ID IS NULL OR A.LGC_WAREH_ID = ").append(Global.UNKNOWN_ID)
									.append(", C.FSCL_UNIT_ID, E.FSCL_UNIT_ID) AS WAREH_FSCL_UNIT_ID, ")
									.append("A.BXI_ENABLED, ").append("A.BOX_REQD, ").append("B.PICK_REQD, ")
									.append("B.RCK_REQD, ").append("A.BOX_SCHD, ")
									.append("B.PROGRESS, ").append("A.REMARKS ")
									.append("FROM (((STB A ").append("INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) ")
									.append("INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) ")
									.append("LEFT OUTER JOIN WAREH E ON (A.LGC_WAREH_ID = E.WAREH_ID)) ").append("WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM").toString());
			namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
			namedstatement.setString("STB_NUM", s);
			ResultSet resultset = namedstatement.executeQuery();
			// The result of next() is not checked. The two lock updates above have already shown
			// that the STB row and the GDN row exist.
			resultset.next();
			BigDecimal bigdecimal1 = resultset
					.getBigDecimal("LGC_WAREH_ID");
			BigDecimal bigdecimal2 = resultset.getBigDecimal("FSCL_UNIT_ID");
			BigDecimal bigdecimal19 = resultset.getBigDecimal("COST_GRP_ID");
			BigDecimal bigdecimal3 = resultset
					.getBigDecimal("RCV_FSCL_UNIT_ID");
			BigDecimal bigdecimal4 = resultset.getBigDecimal("RCV_UNIT_ID");
			BigDecimal bigdecimal35 = resultset.getBigDecimal("RCV_WAREH_ID");
			String s1 = resultset.getString("FSCL_DELIV_MODE");
			String s2 = resultset.getString("DELIV_MODE");
			boolean flag1 = BoolStr.getBoolean(resultset.getString("STK_ADOPTED"));
			boolean flag16 = BoolStr.getBoolean(resultset.getString("UID_ADOPTED"));
			boolean flag7 = BoolStr.getBoolean(resultset.getString("EFFECTIVE"));
			BigDecimal bigdecimal36 = resultset
					.getBigDecimal("WAREH_FSCL_UNIT_ID");
			boolean flag10 = BoolStr.getBoolean(resultset.getString("PICK_REQD"));
			boolean flag14 = BoolStr.getBoolean(resultset.getString("RCK_REQD"));
			boolean flag18 = BoolStr.getBoolean(resultset.getString("BOX_SCHD"));
			boolean flag11 = BoolStr.getBoolean(resultset.getString("BOX_REQD"));
			boolean flag17 = BoolStr.getBoolean(resultset.getString("FSCL_DATE_APTD"));
			BigDecimal bigdecimal5 = resultset.getBigDecimal("WAREH_ID");
			BigDecimal bigdecimal6 = resultset.getBigDecimal("TTL_VAL");
			String s6 = resultset.getString("DR_TYPE");
			BigDecimal bigdecimal9 = resultset.getBigDecimal("TTL_RWD");
			boolean flag5 = BoolStr.getBoolean(resultset.getString("INST_STL"));
			boolean flag15 = BoolStr.getBoolean(resultset.getString("LOC_ADOPTED"));
			boolean flag20 = BoolStr.getBoolean(resultset.getString("STB_LOC_ADOPTED"));
			BigDecimal bigdecimal45 = resultset.getBigDecimal("LOC_ID");
			Date date = resultset.getDate("FSCL_DATE");
			BigDecimal bigdecimal57 = resultset
					.getBigDecimal("TRAN_UNIT_ID");
			BigDecimal bigdecimal58 = resultset
					.getBigDecimal("HLDN_WAREH_ID");
			BigDecimal bigdecimal59 = resultset
					.getBigDecimal("HLDN_COST_GRP_ID");
			String s41 = resultset.getString("BRDG_MODE");
			String s45 = resultset.getString("SRC_DOC_TYPE");
			BigDecimal bigdecimal64 = resultset.getBigDecimal("SRC_DOC_UNIT_ID");
			String s46 = resultset.getString("SRC_DOC_NUM");
			String s49 = resultset.getString("CNTR_NUM");
			String s47 = resultset.getString("REMARKS");
			resultset.close();
			SysUserPaHome sysuserpahome = (SysUserPaHome) WaiterFactory
					.getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class);
			// Permission is checked against the physical warehouse (WAREH_ID), not the unit.
			if (!sysuserpahome.validate(null,
					"GOODS_DELIVERY_NOTE_UNDELIVER", bigdecimal5,
					variantholder1))
				throw new Exception((String) variantholder1.value);
			String s30 = null;
			BigDecimal bigdecimal30 = null;
			BigDecimal bigdecimal38 = null;
			// A null LGC_WAREH_ID means no logical warehouse, and nothing is looked up. UNKNOWN_ID
			// means the note was split over several logical warehouses. In that case the cluster's
			// allocation mode and default logical warehouse are also read for
			// mapProdClsByLgcWareh. Either way, the balance warehouse of the cluster must exist.
			if (bigdecimal1 != null)
				if (bigdecimal1.compareTo(Global.UNKNOWN_ID) == 0) {
					namedstatement
							.prepare("SELECT BAL_WAREH_ID, LWA_MODE, DFLT_LGC_WAREH_ID FROM WAREH_CLU WHERE PHY_WAREH_ID = :PHY_WAREH_ID");
					namedstatement.setBigDecimal("PHY_WAREH_ID",
							bigdecimal5);
					ResultSet resultset25 = namedstatement.executeQuery();
					if (!resultset25.next())
						throw new Exception(
								bundle.getString("MSG_INVALID_LOGICAL_WAREHOUSE"));
					bigdecimal30 = resultset25.getBigDecimal("BAL_WAREH_ID");
					s30 = resultset25.getString("LWA_MODE");
					bigdecimal38 = resultset25
							.getBigDecimal("DFLT_LGC_WAREH_ID");
					resultset25.close();
				} else {
					namedstatement
							.prepare("SELECT B.BAL_WAREH_ID FROM WAREH_CLU_DTL A INNER JOIN WAREH_CLU B ON (A.PHY_WAREH_ID = B.PHY_WAREH_ID) WHERE A.PHY_WAREH_ID = :PHY_WAREH_ID AND A.LGC_WAREH_ID = :LGC_WAREH_ID");
					namedstatement.setBigDecimal("PHY_WAREH_ID",
							bigdecimal5);
					namedstatement.setBigDecimal("LGC_WAREH_ID",
							bigdecimal1);
					ResultSet resultset28 = namedstatement.executeQuery();
					if (!resultset28.next())
						throw new Exception(
								bundle.getString("MSG_INVALID_LOGICAL_WAREHOUSE"));
					bigdecimal30 = resultset28.getBigDecimal("BAL_WAREH_ID");
					resultset28.close();
				}
			// A missing receiving fiscal unit falls back to the receiving unit itself.
			if (bigdecimal3 == null && bigdecimal4 != null)
				bigdecimal3 = bigdecimal4;
			// The counterparty is the transit unit when one is set, otherwise the receiving fiscal
			// unit.
			BigDecimal bigdecimal31 = bigdecimal57 != null ? bigdecimal57
					: bigdecimal3;
			// An inter-unit transfer to a different fiscal unit is re-classed as a commission mode
			// when the partner agreement defaults to commission. It becomes CMSL when the
			// counterparty is a registered vendee of this fiscal unit, and CDPR otherwise. This s2
			// value drives the later commission-receipt and linked-document branches.
			if ((s2.equals("ITOD") || s2.equals("ITRT") || s2.equals("TRAN"))
					&& bigdecimal31 != null
					&& bigdecimal31.compareTo(bigdecimal2) != 0
					&& s1.equals("TRAN")) {
				if (((VendeeHome) WaiterFactory
						.getWaiter(com.jalratro.crosslink.sales.document.homeintf.VendeeHome.class))
						.get(
								new Object[] { bigdecimal31, bigdecimal2 },
								new VariantHolder(), variantholder1)) {
					PsAgreementHome psagreementhome1 = (PsAgreementHome) WaiterFactory
							.getWaiter(com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome.class);
					VariantHolder variantholder5 = new VariantHolder();
					variantholder5.value = new RecordSet();
					if (psagreementhome1.getByVender(bigdecimal2,
							bigdecimal31, variantholder5, variantholder1)) {
						RecordSet recordset1 = (RecordSet) variantholder5.value;
						if (BoolStr.getBoolean(recordset1.getRecord(0)
								.getField("DFLT_IS_CMS").getString()))
							s2 = "CMSL";
					}
				} else {
					PsAgreementHome psagreementhome1 = (PsAgreementHome) WaiterFactory
							.getWaiter(com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome.class);
					VariantHolder variantholder6 = new VariantHolder();
					variantholder6.value = new RecordSet();
					if (psagreementhome1.getByVendee(bigdecimal2,
							bigdecimal31, variantholder6, variantholder1)) {
						RecordSet recordset2 = (RecordSet) variantholder6.value;
						if (BoolStr.getBoolean(recordset2.getRecord(0)
								.getField("DFLT_IS_CMS").getString()))
							s2 = "CDPR";
					}
				}
			}
			// After this step, bigdecimal12 is the party on the other side and bigdecimal31 is the
			// party used for the current account. For the commission modes the account party
			// becomes the note's own fiscal unit, and bigdecimal12 keeps the counterparty. For all
			// other modes bigdecimal12 is set to the own fiscal unit instead.
			BigDecimal bigdecimal12 = bigdecimal31;
			if (s2.equals("CMSL") || s2.equals("CDPR"))
				bigdecimal31 = bigdecimal2;
			else
				bigdecimal12 = bigdecimal2;
			// The warehouse's fiscal unit must still equal the note's fiscal unit. If the
			// warehouse has moved to another fiscal unit, reversing would post stock to the wrong
			// books.
			if (bigdecimal36 != null
					&& bigdecimal2.compareTo(bigdecimal36) != 0)
				throw new IllogicException(MessageFormat.format(DataModel
								.getDefault()
								.getSentence(
										"MSG_DOC_CAN_NOT_REVERSE_DELIVER"), DataModel.getDefault()
								.getCaption("GDN"), s));
			// Location adoption recorded on the note must match the warehouse's current setting.
			// If it was switched on or off after delivery, the location-level stock rows cannot be
			// matched.
			if (flag20 ^ flag15)
				throw new IllogicException(MessageFormat.format(bundle
						.getString("MSG_LOC_ADOPTED_IS_CHANGED"), bigdecimal5));
			if (flag15 && bigdecimal45 == null)
				throw new IllogicException(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_ITEM_HAS_NOT_BEEN_SET"), DataModel.getDefault()
								.getCaption("DELIV_LOC")));
			String s5;
			// Target progress after reversal. It is CN (back to confirmed) only when no picking
			// and no rechecking is required, and boxing is either not required or already
			// scheduled. Otherwise it is FD, so those downstream steps must be redone.
			if (!flag10 && !flag14 && (!flag11 || flag18))
				s5 = "CN";
			else
				s5 = "FD";
			if (!flag) {
				// The update only matches a note still in DD (delivered) whose STB is not
				// suspended, cancelled, a reversal or already reversed. Zero rows means another
				// transaction changed the state after the lock.
				namedstatement
						.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, DLVR_ID = NULL, DELIV_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND IS_REV = :IS_REV AND REVERSED = :REVERSED)");
				namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
				namedstatement.setString("GDN_NUM", s);
				namedstatement.setString("PROGRESS", "DD");
				namedstatement.setString("SUSPENDED", "F");
				namedstatement.setString("CANCELLED", "F");
				namedstatement.setString("IS_REV", "F");
				namedstatement.setString("REVERSED", "F");
				namedstatement.setString("NEW_PROGRESS", s5);
				if (namedstatement.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
									DataModel.getDefault().getCaption("GDN"),
									s));
				// A note merged into a ledger note (LDG_STB_NUM set) matches no row here, so it
				// cannot be un-delivered on its own.
				namedstatement
						.prepare("UPDATE STB SET EFFECTIVE = :NEW_EFFECTIVE, FSCL_DATE = :FSCL_DATE WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND LDG_STB_NUM IS NULL");
				namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
				namedstatement.setString("STB_NUM", s);
				namedstatement.setString("NEW_EFFECTIVE", "F");
				// The fiscal date is kept only when it was set by hand (FSCL_DATE_APTD). Otherwise
				// it is cleared, so the next delivery assigns a new one.
				if (flag17)
					namedstatement.setDate("FSCL_DATE", new java.sql.Date(
							date.getTime()));
				else
					namedstatement.setDate("FSCL_DATE", null);
				if (namedstatement.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
									DataModel.getDefault().getCaption("GDN"),
									s));
			} else {
				// In reverse mode only the REVERSED flag is set, under the same state guard as
				// above. The GDN must still be in DD.
				namedstatement
						.prepare("UPDATE STB SET REVERSED = :NEW_REVERSED WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND IS_REV = :IS_REV AND REVERSED = :REVERSED AND EXISTS (SELECT 1 FROM GDN WHERE UNIT_ID = STB.UNIT_ID AND GDN_NUM = STB.STB_NUM AND PROGRESS = :PROGRESS)");
				namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
				namedstatement.setString("STB_NUM", s);
				namedstatement.setString("PROGRESS", "DD");
				namedstatement.setString("SUSPENDED", "F");
				namedstatement.setString("CANCELLED", "F");
				namedstatement.setString("IS_REV", "F");
				namedstatement.setString("REVERSED", "F");
				namedstatement.setString("NEW_REVERSED", "T");
				if (namedstatement.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
									DataModel.getDefault().getCaption("GDN"),
									s));
			}
			boolean flag23 = false;
			// For shop customer orders with deferred settlement enabled, the flag stays on only if
			// the warehouse is also a shop (has a SHOP row). Product-UID stock is then left
			// untouched.
			if (s45 != null && s45.equals("CDO")) {
				flag23 = BoolStr
						.getBoolean(
								sysparameterhome
								.getValue(
										"SHOP_CUSTOMER_ORDER_LOGISTICS_DEFERRED_SETTLE_ENABLED"));
				if (flag23) {
					namedstatement
							.prepare("SELECT FSCL_DATE FROM SHOP WHERE SHOP_ID = :SHOP_ID");
					namedstatement.setBigDecimal("SHOP_ID", bigdecimal5);
					ResultSet resultset26 = namedstatement.executeQuery();
					flag23 = resultset26.next();
					resultset26.close();
				}
			}
			// UID stock is rolled back only in in-place mode, for UID-managed warehouses, and when
			// shop deferred settlement does not apply.
			if (!flag && flag16 && !flag23
					&& !((ProductUIDStockHome) WaiterFactory
							.getWaiter(ProductUIDStockHome.class)).update("GDN",
							bigdecimal, s, true, variantholder1))
				throw new Exception((String) variantholder1.value);
			RecordSet recordset3 = new RecordSet();
			namedstatement
					.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
			namedstatement.setString("STB_NUM", s);
			RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
					recordset3);
			BoxedStockHome boxedstockhome = (BoxedStockHome) WaiterFactory
					.getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome.class);
			AssortedStockHome assortedstockhome = (AssortedStockHome) WaiterFactory
					.getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome.class);
			StockHome stockhome = (StockHome) WaiterFactory
					.getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.StockHome.class);
			RecordSet arecordset[] = null;
			String as[] = null;
			String as1[] = null;
			// flag22 marks an aggregated note: its source is GDN with number "*". Its stock lives
			// in the child notes that point to it through LDG_STB_NUM, so the branch below
			// reverses each child instead of this note's own detail.
			boolean flag22 = (s45 != null && s45.equals("GDN"))
					&& (s46 != null && s46.equals("*"));
			boolean flag24 = false;
			if (flag22) {
				Object aobj3[] = null;
				if (recordset3.recordCount() > 0) {
					aobj3 = new Object[recordset3.recordCount()];
					// Quantities, values and tax are negated so the source documents receive the
					// delivery back as a negative delta.
					namedstatement
							.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.STK_ADOPTED, - A.QTY AS QTY, - A.VAL AS VAL, - A.TAX AS TAX FROM ((STB_DOC_DTL A INNER JOIN PRODUCT B ON  (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ORDER BY B.PROD_CLS_ID, A.PROD_ID");
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("STB_NUM", s);
					for (int i = 0; i < recordset3.recordCount(); i++) {
						String s7 = recordset3.getRecord(i).getField(
								"SRC_DOC_TYPE").getString();
						BigDecimal bigdecimal10 = recordset3.getRecord(i)
								.getField("SRC_DOC_UNIT_ID").getNumber();
						String s14 = recordset3.getRecord(i).getField(
								"SRC_DOC_NUM").getString();
						namedstatement.setString("SRC_DOC_TYPE", s7);
						namedstatement.setBigDecimal("SRC_DOC_UNIT_ID",
								bigdecimal10);
						namedstatement.setString("SRC_DOC_NUM", s14);
						RecordSet recordset5 = new RecordSet();
						RecordSetHelper.loadFromResultSet(namedstatement
								.executeQuery(), recordset5);
						aobj3[i] = recordset5;
					}
				}
				// First pass covers only sources whose home implements DocDeliverableEx; these are
				// reversed before the children. Entries with type "*" never qualify. The second
				// pass further down finishes them with postReverseDocDeliver.
				for (int j = 0; j < recordset3.recordCount(); j++) {
					String s8 = recordset3.getRecord(j).getField(
							"SRC_DOC_TYPE").getString();
					BigDecimal bigdecimal13 = recordset3.getRecord(j).getField(
							"SRC_DOC_UNIT_ID").getNumber();
					String s16 = recordset3.getRecord(j).getField(
							"SRC_DOC_NUM").getString();
					flag24 = !(!(!s8.trim().equals("*") && DocDeliverableEx.class
							.isAssignableFrom(Class.forName(DocIntf
									.getHome(s8)))));
					if (flag24)
						reverseDocDeliver(s8, bigdecimal13, s16,
								aobj3[j], variantholder1);
				}
				// Children are read before any is detached, because each loop step clears and then
				// restores the link.
				namedstatement
						.prepare("SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
				namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
				namedstatement.setString("LDG_STB_NUM", s);
				RecordSet recordset6 = new RecordSet();
				RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
						recordset6);
				if (flag) {
					as = new String[recordset6.recordCount()];
					as1 = new String[recordset6.recordCount()];
				}
				GoodsDeliveryNoteHome goodsdeliverynotehome1 = (GoodsDeliveryNoteHome) WaiterFactory
						.getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome.class);
				// For each child: detach it from this aggregate, reverse its delivery and redo it.
				// Then zero its detail and box quantities, save it, and reattach it. In reverse
				// mode the redo, zeroing and reattach act on the child's new copy (s17). The
				// reversing number s18 is kept for relinking once this aggregate is copied.
				for (int k = 0; k < recordset6.recordCount(); k++) {
					String s9 = recordset6.getRecord(k).getField("STB_NUM")
							.getString();
					namedstatement
							.prepare("UPDATE STB SET LDG_STB_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("STB_NUM", s9);
					namedstatement.executeUpdate();
					if (!goodsdeliverynotehome1
							.reverseDeliver(
									new Object[] { bigdecimal, s9 }, null,
									variantholder1))
						throw new Exception((String) variantholder1.value);
					String s17 = null;
					String s18 = null;
					if (flag) {
						namedstatement
								.prepare("SELECT IS_REV, STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND ORG_STB_NUM = :ORG_STB_NUM");
						namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
						namedstatement.setString("ORG_STB_NUM", s9);
						ResultSet resultset30 = namedstatement
								.executeQuery();
						while (resultset30.next())
							if (BoolStr.getBoolean(resultset30
									.getString("IS_REV")))
								s18 = resultset30.getString("STB_NUM");
							else
								s17 = resultset30.getString("STB_NUM");
						resultset30.close();
						// Reverse mode must have produced exactly a reversing note and a copy for
						// the child. A missing one aborts the whole transaction.
						if (s18 == null || s17 == null)
							throw new IllogicException();
						as[k] = s18;
						as1[k] = s17;
					}
					if (!goodsdeliverynotehome1.redo(
							new Object[] { bigdecimal,
									flag ? s17 : s9 }, null,
									variantholder1))
						throw new Exception((String) variantholder1.value);
					VariantHolder variantholder14 = new VariantHolder();
					variantholder14.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
					if (!goodsdeliverynotehome1
							.get(
									new Object[] { bigdecimal,
											flag ? s17 : s9 },
									variantholder14, variantholder1))
						throw new Exception((String) variantholder1.value);
					RecordSet recordset11 = ((RecordSet[]) variantholder14.value)[0];
					RecordSet recordset12 = ((RecordSet[]) variantholder14.value)[1];
					RecordSet recordset13 = ((RecordSet[]) variantholder14.value)[2];
					RecordSet recordset14 = ((RecordSet[]) variantholder14.value)[3];
					// Rows are zeroed rather than deleted, so the child keeps its lines but
					// carries no quantity under the aggregate.
					for (int l = 0; l < recordset14.recordCount(); l++) {
						Record record = recordset14.getRecord(l);
						record.getField("BOX").setNumber(BigDecimal.ZERO);
						record.post();
					}

					for (int i1 = 0; i1 < recordset13.recordCount(); i1++) {
						Record record2 = recordset13.getRecord(i1);
						record2.getField("BOX").setNumber(BigDecimal.ZERO);
						record2.post();
					}

					for (int j1 = 0; j1 < recordset12.recordCount(); j1++) {
						Record record4 = recordset12.getRecord(j1);
						record4.getField("QTY").setNumber(BigDecimal.ZERO);
						record4.getField("VAL").setNumber(BigDecimal.ZERO);
						record4.getField("TAX").setNumber(BigDecimal.ZERO);
						record4.getField("MKV").setNumber(BigDecimal.ZERO);
						record4.post();
					}

					DeltaRecordSet adeltarecordset2[] = {
							new DeltaRecordSet(recordset11.getFormat()),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet() };
					// The header goes in as a modify entry with identical old and new images, so
					// modify accepts the detail changes without altering header fields.
					adeltarecordset2[0].append(0, 2, (Record) recordset11
							.getRecord(0).clone(), (Record) recordset11
							.getRecord(0).clone());
					RecordSetHelper.saveToDeltaRecordSet(recordset12,
							adeltarecordset2[1]);
					RecordSetHelper.saveToDeltaRecordSet(recordset13,
							adeltarecordset2[2]);
					RecordSetHelper.saveToDeltaRecordSet(recordset14,
							adeltarecordset2[3]);
					VariantHolder variantholder15 = new VariantHolder();
					if (!goodsdeliverynotehome1
							.modify(
									new Object[] { bigdecimal,
											flag ? s17 : s9 },
									adeltarecordset2, variantholder15, null,
									variantholder1))
						throw new Exception((String) variantholder1.value);
					namedstatement
							.prepare("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					namedstatement.setString("LDG_STB_NUM", s);
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("STB_NUM", s9);
					namedstatement.executeUpdate();
				}

				if (recordset3.recordCount() > 0) {
					for (int k1 = 0; k1 < recordset3.recordCount(); k1++) {
						String s10 = recordset3.getRecord(k1).getField(
								"SRC_DOC_TYPE").getString();
						BigDecimal bigdecimal15 = recordset3.getRecord(k1)
								.getField("SRC_DOC_UNIT_ID").getNumber();
						String s19 = recordset3.getRecord(k1).getField(
								"SRC_DOC_NUM").getString();
						flag24 = (!s10.trim().equals("*"))
								&& (DocDeliverableEx.class
										.isAssignableFrom(Class.forName(DocIntf
												.getHome(s10))));
						if (flag24)
							postReverseDocDeliver(s10, bigdecimal15,
									s19, aobj3[k1],
									variantholder1);
						else
							reverseDocDeliver(s10, bigdecimal15, s19,
									aobj3[k1], variantholder1);
					}

					// Scattered-order allocations are shrunk only for in-place reversal of an
					// aggregate with sources.
					if (!flag
							&& !((ScatteredOrderDeliverHome) WaiterFactory
									.getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverHome.class))
									.shrink(o, variantholder1))
						throw new Exception((String) variantholder1.value);
				}
			} else {
				Object aobj4[] = null;
				RecordSet recordset4 = new RecordSet();
				// Negated detail of this note is the delta handed to sources and to the
				// holding-stock update.
				namedstatement
						.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.STK_ADOPTED, - A.QTY AS QTY, - A.VAL AS VAL, - A.TAX AS TAX, - A.MKV AS MKV FROM ((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
				namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
				namedstatement.setString("STB_NUM", s);
				RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
						recordset4);
				// With STB_DOC rows, each source gets its own negated detail, wrapped in a
				// one-element array. Without them, the single source receives the full detail plus
				// the box-assortment and box sets.
				if (recordset3.recordCount() > 0) {
					aobj4 = new Object[recordset3.recordCount()];
					namedstatement
							.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.STK_ADOPTED, - A.QTY AS QTY, - A.VAL AS VAL, - A.TAX AS TAX FROM ((STB_DOC_DTL A  INNER JOIN PRODUCT B ON  (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ORDER BY B.PROD_CLS_ID, A.PROD_ID");
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("STB_NUM", s);
					for (int l1 = 0; l1 < recordset3.recordCount(); l1++) {
						String s11 = recordset3.getRecord(l1).getField(
								"SRC_DOC_TYPE").getString();
						BigDecimal bigdecimal16 = recordset3.getRecord(l1)
								.getField("SRC_DOC_UNIT_ID").getNumber();
						String s21 = recordset3.getRecord(l1).getField(
								"SRC_DOC_NUM").getString();
						namedstatement.setString("SRC_DOC_TYPE", s11);
						namedstatement.setBigDecimal("SRC_DOC_UNIT_ID",
								bigdecimal16);
						namedstatement.setString("SRC_DOC_NUM", s21);
						RecordSet recordset7 = new RecordSet();
						RecordSetHelper.loadFromResultSet(namedstatement
								.executeQuery(), recordset7);
						RecordSet arecordset2[] = { recordset7 };
						aobj4[l1] = arecordset2;
					}

				} else {
					RecordSet recordset8 = new RecordSet();
					namedstatement
							.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, - A.BOX AS QTY FROM (STB_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ORDER BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR");
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("STB_NUM", s);
					RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
							recordset8);
					RecordSet recordset9 = new RecordSet();
					namedstatement
							.prepare("SELECT A.BOX_CODE, - A.BOX AS BOX FROM STB_BOX A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("STB_NUM", s);
					RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
							recordset9);
					aobj4 = new RecordSet[] { recordset4,
							recordset8, recordset9 };
				}
				if (recordset3.recordCount() > 0) {
					for (int i2 = 0; i2 < recordset3.recordCount(); i2++) {
						String s12 = recordset3.getRecord(i2).getField(
								"SRC_DOC_TYPE").getString();
						BigDecimal bigdecimal17 = recordset3.getRecord(i2)
								.getField("SRC_DOC_UNIT_ID").getNumber();
						String s22 = recordset3.getRecord(i2).getField(
								"SRC_DOC_NUM").getString();
						flag24 = (!s12.trim().equals("*"))
								&& (DocDeliverableEx.class
										.isAssignableFrom(Class.forName(DocIntf
												.getHome(s12))));
						if (flag24)
							reverseDocDeliver(s12, bigdecimal17, s22,
									aobj4[i2], variantholder1);
					}

				} else if (s45 != null) {
					flag24 = (!s45.trim().equals("*"))
							&& (DocDeliverableEx.class
									.isAssignableFrom(Class.forName(DocIntf
											.getHome(s45))));
					if (flag24)
						reverseDocDeliver(s45, bigdecimal64, s46,
								aobj4, variantholder1);
				}
				// MNL_RWD defaults to true when the warehouse has no row for this delivery mode,
				// so rewards are then not cleared.
				boolean flag26 = true;
				namedstatement
						.prepare("SELECT DIFF_CTRL, MNL_RWD FROM WAREH_DMODE WHERE WAREH_ID = :WAREH_ID AND DELIV_MODE = :DELIV_MODE");
				namedstatement.setBigDecimal("WAREH_ID", bigdecimal5);
				namedstatement.setString("DELIV_MODE", s2);
				ResultSet resultset32 = namedstatement.executeQuery();
				if (resultset32.next())
					flag26 = BoolStr
							.getBoolean(resultset32.getString("MNL_RWD"));
				resultset32.close();
				if (!((DdfEventHome) WaiterFactory
						.getWaiter(com.jalratro.crosslink.logistics.monitor.homeintf.DdfEventHome.class))
						.deregister(o, variantholder1))
					throw new Exception((String) variantholder1.value);
				// Special receipt orders raised in the receiving domain for this note are
				// abolished while acting as the receiving unit. OWNER_ID and the passkey are
				// restored in finally even on failure. The passkey is revoked only if it was not
				// already held before.
				if ((s45 == null || s45.equals("SDO")) && bigdecimal4 != null
						&& ((SysDomainHome) WaiterFactory
								.getWaiter(com.jalratro.workbench.security.homeintf.SysDomainHome.class)).get(bigdecimal4, null, variantholder1)) {
					BigDecimal bigdecimal39 = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID");
					boolean flag37 = sysuserpahome.hasPasskey();
					try {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", bigdecimal4);
						sysuserpahome.grantPasskey();
						SpecialReceiptOrderHome specialreceiptorderhome1 = (SpecialReceiptOrderHome) WaiterFactory
								.getWaiter(com.jalratro.crosslink.logistics.receiving.homeintf.SpecialReceiptOrderHome.class);
						ConditionTree conditiontree1 = new ConditionTree();
						conditiontree1.setRoot(new ConditionJointNode("AND"));
						ConditionLeafNode conditionleafnode2 = new ConditionLeafNode(
								"REL_DOC_TYPE", 22, "=");
						conditionleafnode2.setString("GDN");
						conditiontree1.addChildLast(conditiontree1.getRoot(),
								conditionleafnode2);
						ConditionLeafNode conditionleafnode3 = new ConditionLeafNode(
								"REL_DOC_UNIT_ID", 1, "=");
						conditionleafnode3.setNumber(bigdecimal);
						conditiontree1.addChildLast(conditiontree1.getRoot(),
								conditionleafnode3);
						ConditionLeafNode conditionleafnode4 = new ConditionLeafNode(
								"REL_DOC_NUM", 22, "=");
						conditionleafnode4.setString(s);
						conditiontree1.addChildLast(conditiontree1.getRoot(),
								conditionleafnode4);
						ConditionLeafNode conditionleafnode5 = new ConditionLeafNode(
								"CANCELLED", 22, "=");
						conditionleafnode5.setString("F");
						conditiontree1.addChildLast(conditiontree1.getRoot(),
								conditionleafnode5);
						HashMap hashmap2 = new HashMap();
						hashmap2.put("filter", conditiontree1);
						VariantHolder variantholder19 = new VariantHolder();
						variantholder19.value = new RecordSet();
						if (!specialreceiptorderhome1.list(hashmap2, variantholder19,
										variantholder1))
							throw new Exception((String) variantholder1.value);
						RecordSet recordset34 = (RecordSet) variantholder19.value;
						for (int j2 = 0; j2 < recordset34.recordCount(); j2++)
							if (!specialreceiptorderhome1
									.abolish(
											new Object[] {
													bigdecimal4,
													recordset34
															.getRecord(j2)
															.getField(
																	"SRO_NUM")
															.getString() },
											null, variantholder1))
								throw new Exception((String) variantholder1.value);

					} finally {
						if (!flag37)
							sysuserpahome.revokePasskey();

						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", bigdecimal39);
					}
				}
				AccountBookHome accountbookhome = (AccountBookHome) WaiterFactory
						.getWaiter(com.jalratro.crosslink.finance.document.homeintf.AccountBookHome.class);
				VariantHolder variantholder16 = new VariantHolder();
				// A precheck result of true in variantholder16 suppresses the stock costing below.
				if (flag7
						&& !accountbookhome.precheck(bigdecimal2,
								date, variantholder16, variantholder1))
					throw new Exception((String) variantholder1.value);
				// Costing is recalculated only for in-place reversal of an effective,
				// stock-managed note.
				if (!flag && flag7 && !((Boolean) variantholder16.value)
						&& flag1) {
					StockCostingHome stockcostinghome = (StockCostingHome) WaiterFactory
							.getWaiter(com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome.class);
					RecordSet recordset5 = new RecordSet();
					namedstatement
							.prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL, SUM(A.TAX) AS TAX, SUM(A.RWD) AS RWD, SUM(A.APP_PRICE * A.QTY) AS APP_VAL, SUM(A.UNIT_COST - A.UNIT_COST) AS UNIT_COST FROM ((STB_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND C.STK_ADOPTED = :STK_ADOPTED GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID");
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("STB_NUM", s);
					namedstatement.setString("STK_ADOPTED", "T");
					RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
							recordset5);
					VariantHolder variantholder17 = new VariantHolder();
					// The tri-state flag passed to instantCalculate is null when there is no
					// holding cost group, false when it equals the note's cost group, and true
					// otherwise.
					if (bigdecimal59 == null)
						variantholder17.value = null;
					else
					if (bigdecimal59.equals(bigdecimal19))
						variantholder17.value = new Boolean(false);
					else
						variantholder17.value = new Boolean(true);
					if (!stockcostinghome
							.instantCalculate(bigdecimal2,
									bigdecimal19, s6, s1, recordset5,
									false, variantholder17,
									variantholder1))
						throw new Exception((String) variantholder1.value);
					// When the cost is not instant and the book uses a costing mode other than NON
					// or PWM, every product class must still carry a single unit cost. Rows are
					// paired by position, which relies on both queries ordering by PROD_CLS_ID.
					if (!((Boolean) variantholder17.value).booleanValue()) {
						VariantHolder variantholder18 = new VariantHolder();
						RecordSet arecordset3[] = new RecordSet[3];
						arecordset3[0] = new RecordSet();
						variantholder18.value = arecordset3;
						if (!accountbookhome.get(bigdecimal2,
								variantholder18, variantholder1))
							throw new Exception((String) variantholder1.value);
						String s23 = ((RecordSet[]) variantholder18.value)[0]
								.getRecord(0).getField("COST_MODE").getString();
						if (!s23.equals("NON") && !s23.equals("PWM")) {
							namedstatement
									.prepare("SELECT B.PROD_CLS_ID, MAX(A.UNIT_COST) AS MAX_UNIT_COST, MIN(A.UNIT_COST) AS MIN_UNIT_COST FROM (STB_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.UNIT_COST IS NOT NULL GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID");
							namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
							namedstatement.setString("STB_NUM", s);
							RecordSet recordset20 = new RecordSet();
							RecordSetHelper.loadFromResultSet(namedstatement
									.executeQuery(), recordset20);
							// A class is rejected when its MAX or MIN stored unit cost differs
							// from the recalculated value. For example, stored costs of 10 and 12
							// fail against a recalculated 10.
							for (int k2 = 0; k2 < recordset20.recordCount()
									&& k2 < recordset5.recordCount(); k2++)
								if (recordset20.getRecord(k2).getField("MAX_UNIT_COST").getNumber().compareTo(recordset5.getRecord(k2).getField("UNIT_COST").getNumber()) != 0 || recordset20.getRecord(k2).getField("MIN_UNIT_COST").getNumber().compareTo(recordset5.getRecord(k2).getField("UNIT_COST").getNumber()) != 0)
									throw new Exception(
											bundle.getString("MSG_REVERSE_DELIVER_IS_NOT_ALLOWED_WHEN_COST_CHANGED"));

						}
					}
					// With a separate holding cost group, cost is recalculated a second time
					// against that group.
					if (bigdecimal59 != null
							&& !bigdecimal59.equals(bigdecimal19)) {
						variantholder17.value = new Boolean(true);
						if (!stockcostinghome
								.instantCalculate(bigdecimal2,
										bigdecimal59, s6, s1,
										recordset5, true, variantholder17,
										variantholder1))
							throw new Exception((String) variantholder1.value);
					}
				}
				if (!flag
						&& flag7
						&& bigdecimal58 != null
						&& !stockhome.updateHolden(bigdecimal58,
								"GDN", bigdecimal, s, date,
								recordset4, false, variantholder1))
					throw new Exception((String) variantholder1.value);
				// Stock is restored at location level when the warehouse adopts locations, and at
				// warehouse level otherwise. Boxed, assorted and plain stock are handled in that
				// order. The data sets are loaded once and shared with the pending-location step
				// at the end.
				if (!flag && flag1) {
					if (arecordset == null)
						arecordset = loadStbDataSets(bigdecimal, s);
					RecordSet recordset15 = arecordset[0];
					RecordSet recordset16 = arecordset[1];
					RecordSet recordset17 = arecordset[2];
					if (flag7) {
						if (!flag15) {
							if (!boxedstockhome.update(bigdecimal5,
									"GDN", bigdecimal, s, date,
									recordset17, false, variantholder1))
								throw new Exception((String) variantholder1.value);
							if (!assortedstockhome
									.update(bigdecimal5,
											"GDN", bigdecimal, s, date,
											recordset16, false, variantholder1))
								throw new Exception((String) variantholder1.value);
							if (!stockhome.update(bigdecimal5,
									"GDN", bigdecimal, s, date,
									recordset15, false, variantholder1))
								throw new Exception((String) variantholder1.value);
						} else {
							if (!boxedstockhome.updateLocation(
									bigdecimal5, "GDN", bigdecimal, s,
									date, recordset17, false, variantholder1))
								throw new Exception((String) variantholder1.value);
							if (!assortedstockhome
									.updateLocation(bigdecimal5, "GDN",
											bigdecimal, s, date, recordset16,
											false, variantholder1))
								throw new Exception((String) variantholder1.value);
							if (!stockhome.updateLocation(bigdecimal5,
									"GDN", bigdecimal, s, date,
									recordset15, false, variantholder1))
								throw new Exception((String) variantholder1.value);
						}
					}
				}
				// Invoice quotas are released for sales-side modes, and verification quotas for
				// purchase-side modes. SELL and PURT need an effective note; DISL, RETL and DIPR
				// do not.
				if (((flag7 && s1.equals("SELL")) || s1
								.equals("DISL") || s1.equals("RETL"))
						&& !((InvoiceQuotaHome) WaiterFactory
								.getWaiter(com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceQuotaHome.class))
								.deregister(bigdecimal2, bigdecimal,
										s, variantholder1))
					throw new Exception((String) variantholder1.value);
				if (((flag7 && s1.equals("PURT")) || s1
						.equals("DIPR"))
						&& !((InvoiceVerificationQuotaHome) WaiterFactory
								.getWaiter(com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationQuotaHome.class))
								.deregister(bigdecimal2, bigdecimal,
										s, variantholder1))
					throw new Exception((String) variantholder1.value);
				String s25 = null;
				BigDecimal bigdecimal41 = null;
				String s27 = null;
				// A sales-order source is bound to its sales contract so the current-account entry
				// is unbound from both documents.
				if (s45 != null && s45.equals("SLO")) {
					namedstatement
							.prepare("SELECT C.SLC_NUM FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) INNER JOIN SLC C ON (B.PSC_NUM = C.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
					namedstatement.setBigDecimal("UNIT_ID",
							bigdecimal64);
					namedstatement.setString("SLO_NUM",
							s46);
					ResultSet resultset36 = namedstatement.executeQuery();
					if (resultset36.next()) {
						s25 = "SLC";
						bigdecimal41 = bigdecimal64;
						s27 = resultset36.getString("SLC_NUM");
					}
					resultset36.close();
				}
				BigDecimal bigdecimal40 = null;
				if (flag7
						&& (s1.equals("SELL") || s1.equals("PURT") || s1
								.equals("DIPR") || s1.equals("DISL"))) {
					if (bigdecimal31 != null)
						bigdecimal40 = getCurrentAccountId(
								bigdecimal2, bigdecimal31);
				}
				if (bigdecimal9 == null)
					bigdecimal9 = BigDecimal.ZERO;
				// The current account is reversed by the net amount. For example, TTL_VAL 1000
				// minus TTL_RWD 50 is registered as -950. An installment-settled note posts the
				// same amount a second time in the other column. OWNER_ID is switched to the
				// fiscal unit meanwhile and reset to the note's unit ID afterwards.
				if (!flag && bigdecimal40 != null) {
					String s28 = "DV";
					String s29 = "";
					if (s49 != null && s49.equals("RT_STL"))
						s29 = sysparameterhome
								.getValue("RETAIL_SETTLE_CA_TX_TYPE");
					CurrentAccountBookerHome currentaccountbookerhome2 = (CurrentAccountBookerHome) WaiterFactory
							.getWaiter(CurrentAccountBookerHome.class);
					BigDecimal bigdecimal42 = bigdecimal6.subtract(bigdecimal9);
					try {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", bigdecimal2);
						if (s45 != null && bigdecimal64 != null
								&& s46 != null)
							currentaccountbookerhome2
									.bindDoc(bigdecimal2,
											bigdecimal40, s45, bigdecimal64,
											s46);
						if (s25 != null && bigdecimal41 != null && s27 != null)
							currentaccountbookerhome2
									.bindDoc(bigdecimal2,
											bigdecimal40, s25,
											bigdecimal41, s27);
						try {
							if (!currentaccountbookerhome2.register(
									bigdecimal2, bigdecimal40, date, "GDN",
									bigdecimal, s, s28, s29,
									bigdecimal42.negate(), BigDecimal.ZERO,
									s47, variantholder1))
								throw new Exception((String) variantholder1
										.value);
							if (flag5
									&& !currentaccountbookerhome2
											.register(
													bigdecimal2,
													bigdecimal40,
													date,
													"GDN",
													bigdecimal,
													s,
													s28,
													s29,
													BigDecimal.ZERO,
													bigdecimal42.negate(),
													s47,
													variantholder1))
								throw new Exception((String) variantholder1
										.value);
						} finally {
							if (s25 != null
									&& bigdecimal41 != null
									&& s27 != null)
								currentaccountbookerhome2
										.unbindDoc(bigdecimal2,
												bigdecimal40, s25,
												bigdecimal41, s27);
							if (s45 != null && bigdecimal64 != null
									&& s46 != null)
								currentaccountbookerhome2
										.unbindDoc(bigdecimal2,
												bigdecimal40, s45,
												bigdecimal64, s46);
						}
						if (bigdecimal9.compareTo(BigDecimal.ZERO) != 0) {
							if (BoolStr.getBoolean(sysparameterhome
															.getValue("REWARD_MEMO_BALANCE_LINK_WHEN_DELIVER"))
									&& !currentaccountbookerhome2
											.updateMemoBalance(
													bigdecimal2,
													bigdecimal40,
													date,
													"GDN",
													bigdecimal,
													s,
													s28,
													s29,
													bigdecimal9
															.negate(),
													BigDecimal.ZERO,
													"",
													variantholder1))
								throw new Exception((String) variantholder1
										.value);
						}
					} finally {
						WaiterFactory.getSession().getContext().registerTopic(
								"OWNER_ID", bigdecimal);
					}
				}
				if (!flag && bigdecimal40 != null) {
					// The reward memo is deregistered on the sales contract reached directly
					// (SLC), through SLO→PSO→SLC, or through one GDN hop to either.
					if (bigdecimal9.compareTo(BigDecimal.ZERO) != 0
							&& s45 != null) {
						int j3 = 0;
						BigDecimal bigdecimal43 = null;
						String s31 = null;
						if (s45.equals("GDN")) {
							namedstatement
									.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
							namedstatement.setBigDecimal("UNIT_ID",
									bigdecimal64);
							namedstatement.setString("STB_NUM", s46);
							ResultSet resultset40 = namedstatement
									.executeQuery();
							String s48 = null;
							BigDecimal bigdecimal32 = null;
							String s20 = null;
							if (resultset40.next()) {
								s48 = resultset40.getString("SRC_DOC_TYPE");
								bigdecimal32 = resultset40
										.getBigDecimal("SRC_DOC_UNIT_ID");
								s20 = resultset40
										.getString("SRC_DOC_NUM");
							}
							resultset40.close();
							if (s48 != null
									&& (s48.equals("SLC") || s48
											.equals("SLO"))) {
								j3 = 1;
								if (s48.equals("SLO")) {
									namedstatement
											.prepare("SELECT C.UNIT_ID, C.SLC_NUM FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) INNER JOIN SLC C ON (B.PSC_NUM = C.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
									namedstatement.setBigDecimal(
											"UNIT_ID", bigdecimal32);
									namedstatement.setString("SLO_NUM", s20);
									ResultSet resultset41 = namedstatement
											.executeQuery();
									if (resultset41.next()) {
										bigdecimal43 = resultset41
												.getBigDecimal("UNIT_ID");
										s31 = resultset41.getString("SLC_NUM");
									}
									resultset41.close();
								} else {
									bigdecimal43 = bigdecimal32;
									s31 = s20;
								}
							}
						} else if (s45.equals("SLO")) {
							bigdecimal43 = bigdecimal41;
							s31 = s27;
						} else {
							bigdecimal43 = bigdecimal64;
							s31 = s46;
						}
						if ((s45.equals("SLC") || s45.equals("SLO") || j3 != 0)
								&& !((SalesContractHome) WaiterFactory
										.getWaiter(com.jalratro.crosslink.sales.order.homeintf.SalesContractHome.class))
										.deregisterMemoAccount(new Object[] {
												bigdecimal43,
												s31 }, bigdecimal9,
												BigDecimal.ZERO, variantholder1))
							throw new Exception((String) variantholder1.value);
					}
					if (!flag26)
						clearReward(bigdecimal, s);
				}
				if (!flag && bigdecimal1 == null && !s2.equals("CMSL")
						&& !s2.equals("CDPR")) {
					// flag27 is true when the note has no foreign source unit, its unit differs
					// from its fiscal unit, and bridge mode is T. flag28 is true for a foreign
					// source unit that is neither the global unit nor the fiscal unit, with a
					// source type outside the listed logistics documents. Either one generates
					// deliver/receipt pairs through the intermediate unit, which
					// createLinkedDocuments reverses.
					boolean flag27 = !(bigdecimal64 != null
							&& bigdecimal.compareTo(bigdecimal64) != 0
							|| bigdecimal.compareTo(bigdecimal2) == 0
							|| !s41.equals("T"));
					boolean flag28 = bigdecimal64 != null
							&& bigdecimal.compareTo(bigdecimal64) != 0
							&& bigdecimal64.compareTo(Global.GLOBAL_ID) != 0
							&& bigdecimal2.compareTo(bigdecimal64) != 0
							&& s45 != null
							&& !s45.equals("GDN")
							&& !s45.equals("GRN")
							&& !s45.equals("RTI")
							&& !s45.equals("RTO")
							&& !s45.equals("RPS")
							&& !s45.equals("RLB")
							&& !s45.equals("TFN")
							&& !s45.equals("RGO");
					// Purchase-side modes flip both directions: PURT out and SLRT back, instead of
					// SELL and PURC.
					String s43 = !s1.equals("PURT")
							&& !s1.equals("DIPR") ? "SELL"
							: "PURT";
					String s26 = !s1.equals("PURT")
							&& !s1.equals("DIPR") ? "PURC"
							: "SLRT";
					ArrayList arraylist1 = new ArrayList();
					if (flag27 || flag28) {
						Object aobj6[] = new Object[5];
						aobj6[0] = "D";
						aobj6[1] = s43;
						aobj6[2] = bigdecimal5;
						aobj6[3] = flag27 ? bigdecimal : bigdecimal64;
						aobj6[4] = null;
						arraylist1.add(aobj6);
						Object aobj7[] = new Object[5];
						aobj7[0] = "D";
						aobj7[1] = (flag27 ? bigdecimal : bigdecimal64)
								.compareTo(bigdecimal3) != 0 ? s43
								: "TRAN";
						aobj7[2] = flag27 ? bigdecimal : bigdecimal64;
						aobj7[3] = bigdecimal3;
						aobj7[4] = bigdecimal57;
						arraylist1.add(aobj7);
						Object aobj8[] = new Object[5];
						aobj8[0] = "R";
						aobj8[1] = s26;
						aobj8[2] = flag27 ? bigdecimal : bigdecimal64;
						aobj8[3] = bigdecimal2;
						aobj8[4] = null;
						arraylist1.add(aobj8);
					}
					// A transit unit that is a domain while the receiving unit is not gets its own
					// pass-through deliver/receipt pair.
					if (bigdecimal57 != null) {
						SysDomainHome sysdomainhome1 = (SysDomainHome) WaiterFactory
								.getWaiter(SysDomainHome.class);
						if (sysdomainhome1.get(bigdecimal57, null,
								variantholder1)
								&& !sysdomainhome1.get(bigdecimal4, null,
										variantholder1)) {
							Object aobj9[] = new Object[5];
							aobj9[0] = "D";
							aobj9[1] = s43;
							aobj9[2] = bigdecimal57;
							aobj9[3] = bigdecimal3;
							aobj9[4] = null;
							arraylist1.add(aobj9);
							Object aobj10[] = new Object[5];
							aobj10[0] = "R";
							aobj10[1] = s26;
							aobj10[2] = bigdecimal57;
							aobj10[3] = flag27 ? bigdecimal
									: flag28 ? bigdecimal64 : bigdecimal2;
							aobj10[4] = null;
							arraylist1.add(aobj10);
						}
					}
					if (arraylist1.size() > 0)
						createLinkedDocuments(bigdecimal, s, arraylist1, true);
				}
				// A logical-warehouse note gets a TRAN pair with the balance warehouse, plus one
				// delivery per logical warehouse. For UNKNOWN_ID those deliveries are grouped by
				// mapProdClsByLgcWareh.
				if (!flag && bigdecimal1 != null) {
					ArrayList arraylist = new ArrayList();
					Object aobj1[] = new Object[7];
					aobj1[0] = "D";
					aobj1[1] = "TRAN";
					aobj1[2] = bigdecimal5;
					aobj1[3] = bigdecimal;
					aobj1[4] = null;
					aobj1[5] = null;
					aobj1[6] = bigdecimal30;
					arraylist.add(aobj1);
					Object aobj2[] = new Object[7];
					aobj2[0] = "R";
					aobj2[1] = "TRAN";
					aobj2[2] = bigdecimal30;
					aobj2[3] = bigdecimal;
					aobj2[4] = null;
					aobj2[5] = null;
					aobj2[6] = bigdecimal5;
					arraylist.add(aobj2);
					if (bigdecimal1.compareTo(Global.UNKNOWN_ID) == 0) {
						HashMap hashmap = mapProdClsByLgcWareh(bigdecimal,
								s, s30, bigdecimal5, bigdecimal38);
						for (BigDecimal bigdecimal18 : (Set<BigDecimal>) hashmap.keySet()) {
							Object aobj11[] = new Object[7];
							aobj11[0] = "D";
							aobj11[1] = s2;
							aobj11[2] = bigdecimal18;
							aobj11[3] = bigdecimal3;
							aobj11[4] = bigdecimal57;
							aobj11[5] = hashmap.get(bigdecimal18);
							aobj11[6] = bigdecimal35;
							arraylist.add(aobj11);
						}

					} else {
						Object aobj12[] = new Object[7];
						aobj12[0] = "D";
						aobj12[1] = s2;
						aobj12[2] = bigdecimal1;
						aobj12[3] = bigdecimal3;
						aobj12[4] = null;
						aobj12[5] = null;
						aobj12[6] = bigdecimal35;
						arraylist.add(aobj12);
					}
					createLinkedDocuments(bigdecimal, s, arraylist, true);
				}
				// For commission modes, the matching receipt is created against the commission
				// warehouse that is linked to the two parties.
				if (!flag && flag7
						&&
						(s2.equals("CMSL") || s2.equals("CDPR"))) {
					Object aobj5[] = { bigdecimal12, bigdecimal2 };
					VariantHolder variantholder20 = new VariantHolder();
					variantholder20.value = new RecordSet();
					if (s2.equals("CMSL")) {
						if (!((CommissionWarehouseHome) WaiterFactory
								.getWaiter(com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome.class))
								.getByVendee(aobj5, variantholder20,
										variantholder1))
							throw new Exception((String) variantholder1.value);
					}
					else
					if (!((CommissionedWarehouseHome) WaiterFactory
							.getWaiter(com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome.class))
							.getByVender(aobj5, variantholder20,
									variantholder1))
						throw new Exception((String) variantholder1.value);
					createReceiptFromNote(
							bigdecimal,
							s,
							((RecordSet) variantholder20.value).getRecord(0)
									.getField("WAREH_ID").getNumber(), true);
				}
				if (recordset3.recordCount() > 0) {
					for (int k3 = 0; k3 < recordset3.recordCount(); k3++) {
						String s13 = recordset3.getRecord(k3).getField(
								"SRC_DOC_TYPE").getString();
						BigDecimal bigdecimal24 = recordset3.getRecord(k3)
								.getField("SRC_DOC_UNIT_ID").getNumber();
						String s35 = recordset3.getRecord(k3).getField(
								"SRC_DOC_NUM").getString();
						flag24 = (!s13.trim().equals("*"))
								&& (DocDeliverableEx.class
										.isAssignableFrom(Class.forName(DocIntf
												.getHome(s13))));
						if (flag24)
							postReverseDocDeliver(s13, bigdecimal24,
									s35, aobj4[k3],
									variantholder1);
						else
							reverseDocDeliver(s13, bigdecimal24, s35,
									aobj4[k3], variantholder1);
					}

				} else if (s45 != null) {
					flag24 = (!s45.trim().equals("*"))
							&& (DocDeliverableEx.class
									.isAssignableFrom(Class.forName(DocIntf
											.getHome(s45))));
					if (flag24)
						postReverseDocDeliver(s45, bigdecimal64, s46,
								aobj4, variantholder1);
					else
						reverseDocDeliver(s45, bigdecimal64, s46,
								aobj4, variantholder1);
					// In reverse mode a single source document is also stopped, so the reversed
					// quantity is not offered for delivery again.
					if (flag) {
						stopDocDeliver(s45, bigdecimal64, s46,
								variantholder1);
					}
				}
			}
			Object aobj2[] = null;
			String s15 = null;
			// reverseAndCopyNote returns {reversing note, copy}. The reversing note is closed as
			// DD for an aggregate and CN otherwise. The copy takes the target progress s5 and,
			// when not aggregated, is delivered again. Children are relinked: reversing children
			// to the reversing note, copies to the copy.
			if (flag) {
				String as2[] = reverseAndCopyNote(bigdecimal,
						s, flag22);
				String s42 = as2[0];
				s15 = as2[1];
				namedstatement
						.prepare("UPDATE GDN SET PROGRESS = :PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
				namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
				namedstatement.setString("PROGRESS", flag22 ? "DD"
						: "CN");
				namedstatement.setString("GDN_NUM", s42);
				namedstatement.executeUpdate();
				namedstatement.setString("PROGRESS", s5);
				namedstatement.setString("GDN_NUM", s15);
				namedstatement.executeUpdate();
				if (flag22) {
					namedstatement
							.prepare("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("LDG_STB_NUM", s42);
					for (int l3 = 0; l3 < as.length; l3++) {
						namedstatement.setString("STB_NUM", as[l3]);
						namedstatement.executeUpdate();
					}

					namedstatement.setString("LDG_STB_NUM", s15);
					for (int i4 = 0; i4 < as1.length; i4++) {
						namedstatement.setString("STB_NUM", as1[i4]);
						namedstatement.executeUpdate();
					}

				} else
				if (!((GoodsDeliveryNoteHome) WaiterFactory
						.getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome.class))
						.deliver(
								new Object[] { bigdecimal, s42 },
								null, variantholder1))
					throw new Exception((String) variantholder1.value);
				// Box, picking and rechecking notes are moved onto the copy so the redone steps
				// continue on it.
				if (flag11 || flag18) {
					namedstatement
							.prepare("UPDATE BXN SET REL_DOC_NUM = :NEW_REL_DOC_NUM WHERE REL_DOC_TYPE = :REL_DOC_TYPE AND REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND REL_DOC_NUM = :REL_DOC_NUM");
					namedstatement.setString("NEW_REL_DOC_NUM", s15);
					namedstatement.setString("REL_DOC_TYPE", "GDN");
					namedstatement.setBigDecimal("REL_DOC_UNIT_ID",
							bigdecimal);
					namedstatement.setString("REL_DOC_NUM", s);
					namedstatement.executeUpdate();
				}
				if (flag10) {
					namedstatement
							.prepare("UPDATE PKN SET GDN_NUM = :NEW_GDN_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
					namedstatement.setString("NEW_GDN_NUM", s15);
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("GDN_NUM", s);
					namedstatement.executeUpdate();
				}
				if (flag14) {
					namedstatement
							.prepare("UPDATE CKR SET GDN_NUM = :NEW_GDN_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
					namedstatement.setString("NEW_GDN_NUM", s15);
					namedstatement.setBigDecimal("UNIT_ID", bigdecimal);
					namedstatement.setString("GDN_NUM", s);
					namedstatement.executeUpdate();
				}
			}
			// When the note returns to FD in a location warehouse, its stock is registered as
			// pending location confirmation against the active note (the copy in reverse mode).
			if (s5.equals("FD") && flag1 && flag15) {
				if (arecordset == null)
					arecordset = loadStbDataSets(bigdecimal, s);
				RecordSet recordset18 = arecordset[0];
				RecordSet recordset21 = arecordset[1];
				RecordSet recordset29 = arecordset[2];
				if (recordset29.recordCount() > 0
						&& !boxedstockhome.registerLocationPending(
								bigdecimal5, "CM", "GDN", bigdecimal,
								flag ? s15 : s, recordset29, false,
								variantholder1))
					throw new Exception((String) variantholder1.value);
				if (recordset21.recordCount() > 0
						&& !assortedstockhome.registerLocationPending(
								bigdecimal5, "CM", "GDN", bigdecimal,
								flag ? s15 : s, recordset21, false,
								variantholder1))
					throw new Exception((String) variantholder1.value);
				if (recordset18.recordCount() > 0
						&& !stockhome.registerLocationPending(
								bigdecimal5, "CM", "GDN", bigdecimal,
								flag ? s15 : s, recordset18, false,
								variantholder1))
					throw new Exception((String) variantholder1.value);
			}
			namedstatement.close();
			// The hook and the audit entry are skipped for aggregates. Each child has already run
			// them in its own reverseDeliver.
			if (!flag22) {
				WedgeManager
						.run((new StringBuilder(String.valueOf(
								GoodsDeliveryNoteWaiter.class.getName())))
									.append(".reverseDeliver").toString(), o);
				Object aobj5[] = {
						WaiterFactory.getSession().getContext().getTopic(
								"OWNER_CODE"), s };
				SysAuditHome sysaudithome = (SysAuditHome) WaiterFactory
						.getWaiter(com.jalratro.workbench.monitor.homeintf.SysAuditHome.class);
				sysaudithome
						.audit(bigdecimal,
								"GOODS_DELIVERY_NOTE_UNDELIVER",
								aobj5);
			}
			return variantholder == null ? true
					: ((GoodsDeliveryNoteHome) WaiterFactory
							.getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome.class))
							.get(o, variantholder, variantholder1);
		} catch (Exception exception) {
			ExceptionFormat.format(exception, variantholder1);
		}
		// Reached only through the catch block. Every success path returns above.
		TxUnit.setRollback();
		return false;
	}
}
