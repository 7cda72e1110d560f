/*
 * Serves repair orders: an RPO header row with prepayment lines in RPO_PPY, settlement payment
 * lines in RPO_SPY and numbered operation steps in RPO_OP. Each state change opens with a guarded
 * UPDATE whose WHERE clause names the allowed PROGRESS, SUSPENDED and CANCELLED values, so zero
 * rows means the order is absent or in the wrong state. Most changes then add an RPO_OP row
 * numbered LAST_STEP_NUM + 1 and move LAST_STEP_NUM to it, which keeps the header-to-last-step
 * joins on the newest step. Customer repairs (REP_KIND C) book their payment lines through
 * bookRepairOrderPayments, whose isPending flag reverses every amount. Writing methods report
 * failures in the caller's message holder and mark the transaction for rollback.
 */
package com.jalratro.crosslink.retail.repair.waiter;
import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import java.util.ResourceBundle;
import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.retail.cashbook.homeintf.ShopCashBookerHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairTransferInOrderHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairTransferOutOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

// Resource bundle and SQL query strings for repair orders, their prepayments, payments and operations.
public class RepairOrderWaiter implements RepairOrderHome {
	/**
	 * Messages that belong only to repair orders come from the Res bundle of this package: the
	 * illegal point encashment message and the pay mode setting error. The bundle is loaded in a
	 * static initializer, so if it cannot be found the class itself fails to load, not a single
	 * call.
	 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(RepairOrderWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Settles one order. in is the RPO_NUM; ambience is a HashMap carrying WAREH_ID (the settling
	 * warehouse), RPO_SPY (the payment lines), RTN_MODE and RTN_TRK_NUM. The method moves the
	 * order to ST, stores the payment lines and checks their total against STL_VAL, stamps the
	 * settlement fields, books customer payments, appends an ST step and may start an automatic
	 * return. When out is non-null the order is reloaded into it through get; any failure returns
	 * false with the reason in xc.
	 */
	public boolean settle(Object in, Object ambience, VariantHolder<Object> out, VariantHolder<String> xc) throws RemoteException {
		try {
			// The key must be a String; any other type throws here, and the catch block turns that
			// into a false result with a rollback.
			String rpo_num = (String) in;

			// Get global SysUserPaHome waiter
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			// Validate if user has privilege to settle a repair order
			BigDecimal unit_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); // $NON-NLS-1$

			// The privilege is checked for the session's OWNER_ID unit. On refusal validate leaves
			// its message in xc, which is rethrown so the catch block handles it like any other
			// failure. The same unit_id later becomes the operating unit of the ST step and the
			// company for booking.
			if (!sysUserPaHome.validate(null, "REPAIR_ORDER_SETTLE", unit_id, xc)) { // $NON-NLS-1$
				throw new Exception(xc.value);
			}

			// The three switches are read once per call. REPAIR_STOCK_MANAGEMENT and
			// REPAIR_AUTO_RETURN_WHEN_SETTLED decide whether the order goes straight to RT or
			// waits at ST for an automatic return; CUSTOMER_BRAND_CONTROL turns on the point
			// encashment brand check.
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			String param = sysParameterHome.getValue("REPAIR_STOCK_MANAGEMENT"); // $NON-NLS-1$
			boolean repair_stock_management = BoolStr.getBoolean(param);

			param = sysParameterHome.getValue("REPAIR_AUTO_RETURN_WHEN_SETTLED"); // $NON-NLS-1$
			boolean repair_auto_return_when_settled = BoolStr.getBoolean(param);

			param = sysParameterHome.getValue("CUSTOMER_BRAND_CONTROL"); // $NON-NLS-1$
			boolean customer_brand_control = BoolStr.getBoolean(param);

			// One NamedStatement is reused for every statement in this method. Each prepare
			// replaces the previous SQL, so parameters must be bound after the prepare they belong
			// to, never before.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Change RPO's progress into 'ST' when it is neither suspended nor cancelled
			// and its progress is the final one for its judge result.
			stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS WHERE RPO_NUM = "
									 + ":RPO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
									 + "AND ((JDG_RSLT=:JDG_RSLT_1 AND PROGRESS = :PROGRESS_1 ) OR (JDG_RSLT=:JDG_RSLT_2 "
									 + "AND PROGRESS = :PROGRESS_2 ) OR (JDG_RSLT=:JDG_RSLT_3 AND PROGRESS = :PROGRESS_3) "
									 + "OR (JDG_RSLT=:JDG_RSLT_4 AND PROGRESS = :PROGRESS_4 ))"); // $NON-NLS-1$
			// Only four judge-result and progress pairs can be settled: P after RP, R after RL, L
			// after RI and J after JD. An order that is suspended, cancelled, already settled or
			// in any other pair matches no row and is refused below.
			stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
			stmt.setString("SUSPENDED", "F"); // $NON-NLS-1$
			stmt.setString("CANCELLED", "F"); // $NON-NLS-1$
			stmt.setString("NEW_PROGRESS", "ST"); // $NON-NLS-1$
			stmt.setString("JDG_RSLT_1", "P"); // $NON-NLS-1$
			stmt.setString("PROGRESS_1", "RP"); // $NON-NLS-1$
			stmt.setString("JDG_RSLT_2", "R"); // $NON-NLS-1$
			stmt.setString("PROGRESS_2", "RL"); // $NON-NLS-1$
			stmt.setString("JDG_RSLT_3", "L"); // $NON-NLS-1$
			stmt.setString("PROGRESS_3", "RI"); // $NON-NLS-1$
			stmt.setString("JDG_RSLT_4", "J"); // $NON-NLS-1$
			stmt.setString("PROGRESS_4", "JD"); // $NON-NLS-1$

			// Zero rows covers both an unknown RPO_NUM and a wrong state, so both produce the same
			// message. Because the update has already moved PROGRESS to ST, every later failure in
			// this method relies on the rollback in the catch block to restore the previous
			// progress.
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SETTLED"),
						DataModel.getDefault().getCaption("RPO"), rpo_num));
			}

			// Reads the header together with its latest step, joined on STEP_NUM = LAST_STEP_NUM.
			// The join is outer, so the step columns come back null when no step row exists for
			// that number.
			stmt.prepare("SELECT A.REP_PROD_ID, A.JDG_RSLT, A.RPL_PROD_ID, A.PAID_IN_ADV, A.REP_FEE, "
									 + "A.VAL_DIFF, A.STL_VAL, A.REP_KIND, A.OPR_ID, A.LAST_STEP_NUM, A.REG_WAREH_ID, "
									 + "A.REMARKS, B.OP_WAREH_ID, B.RPO_OP, B.IS_REV, A.UNIT_ID, B.OP_UNIT_ID "
									 + "FROM RPO A LEFT OUTER JOIN RPO_OP B ON (A.RPO_NUM = B.RPO_NUM AND A.LAST_STEP_NUM = B.STEP_NUM)"
									 + "WHERE A.RPO_NUM=:RPO_NUM"); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
			stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
			ResultSet            rs                = stmt.executeQuery();

			// The row is known to exist because the guarded update above has just matched it, so
			// the result of next is not checked.
			rs.next();

			BigDecimal rep_prod_id      = rs.getBigDecimal("REP_PROD_ID"); // $NON-NLS-1$
			String   jdg_rslt         = rs.getString("JDG_RSLT"); // $NON-NLS-1$
			BigDecimal       stl_val            = rs.getBigDecimal("STL_VAL"); // $NON-NLS-1$
			String   rep_kind         = rs.getString("REP_KIND"); // $NON-NLS-1$
			// The order's OPR_ID is later handed to bookRepairOrderPayments as the cashier whose
			// cashier cash book is updated.
			BigDecimal       rpr_id             = rs.getBigDecimal("OPR_ID"); // $NON-NLS-1$
			// LAST_STEP_NUM numbers the new ST step. Example: with 4 stored here, the step
			// inserted below is 5 and the header is moved to 5.
			BigDecimal       last_step_num      = rs.getBigDecimal("LAST_STEP_NUM"); // $NON-NLS-1$
			BigDecimal       op_wareh_id        = rs.getBigDecimal("OP_WAREH_ID"); // $NON-NLS-1$
			String   rpo_op            = rs.getString("RPO_OP"); // $NON-NLS-1$
			String   is_rev            = rs.getString("IS_REV"); // $NON-NLS-1$
			BigDecimal       unit_id_            = rs.getBigDecimal("UNIT_ID"); // $NON-NLS-1$
			BigDecimal       op_unit_id          = rs.getBigDecimal("OP_UNIT_ID"); // $NON-NLS-1$

			rs.close();

			// The settling warehouse comes from ambience. It must match the warehouse of the last
			// step, and it is written both as STL_WAREH_ID and as the warehouse of the ST step.
			BigDecimal warehId = (BigDecimal) ((HashMap) ambience).get("WAREH_ID"); // $NON-NLS-1$

			// Settle only where the last operation took place in this warehouse, was not an
			// unreversed transfer out, and, for internal repairs, was done by the owning unit.
			if(((op_wareh_id.compareTo(warehId)==0) && (!rpo_op.equals("TO") || BoolStr.getBoolean(is_rev))) && (!rep_kind.equals("I") || unit_id_.compareTo(op_unit_id)==0)){ // $NON-NLS-1$
					// The order moves on to RT at once unless repair stock management is on for a
					// customer repair whose judge result is not R. In that case it stays at ST
					// here and may be returned by the automatic RT operation further down.
					// Example: stock management on, REP_KIND C and JDG_RSLT P keep the order at
					// ST.
					if( !repair_stock_management || !rep_kind.equals("C") || jdg_rslt.equals("R")) {  // $NON-NLS-1$
					stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS WHERE RPO_NUM = "+":RPO_NUM"); // $NON-NLS-1$ $NON-NLS-2$
					stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
					stmt.setString("NEW_PROGRESS", "RT"); // $NON-NLS-1$
					stmt.executeUpdate();
					}

					//Settle to customer with the payment rowset RPO_SPY
					RecordSet rpo_spy   = (RecordSet) ((HashMap) ambience).get("RPO_SPY"); // $NON-NLS-1$
					// RTN_MODE and RTN_TRK_NUM are written without checks; an absent entry becomes
					// a NULL column.
					String  rtn_mode    = (String)    ((HashMap) ambience).get("RTN_MODE"); // $NON-NLS-1$
					String  rtn_trk_num = (String)    ((HashMap) ambience).get("RTN_TRK_NUM"); // $NON-NLS-1$

					//Insert into rpo_spy, use loop to set param & execute for every row in rpo_spy
					BigDecimal pay_total = BigDecimal.ZERO;

					// Payment lines are inserted before their total is checked, so a mismatch
					// leaves rows behind that only the rollback removes.
					stmt.prepare("INSERT INTO RPO_SPY(RPO_NUM,LINE_NUM,PAY_MODE_ID,CURR_ID,CARD_NUM,ORG_PAY_VAL," // $NON-NLS-1$
											 + "EXCH_RATE,PAY_VAL, REF_NUM,SWF_NUM,CARD_VALD) VALUES (:RPO_NUM,:LINE_NUM,:PAY_MODE_ID,:CURR_ID,"
											 + ":CARD_NUM,:ORG_PAY_VAL,:EXCH_RATE,:PAY_VAL,:REF_NUM,:SWF_NUM,:CARD_VALD)"); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$ $NON-NLS-8$ $NON-NLS-9$ $NON-NLS-10$ $NON-NLS-11$ $NON-NLS-12$ $NON-NLS-13$ $NON-NLS-14$

					// LINE_NUM is assigned from the position in RPO_SPY, starting at 1, whatever
					// line numbers the incoming records carry. Two calls for the same order would
					// therefore reuse the same numbers.
					for (int i = 0; i < rpo_spy.recordCount(); i++) {
						stmt.setString     ("RPO_NUM",    rpo_num);                                             // $NON-NLS-1$
						stmt.setBigDecimal ("LINE_NUM",   new BigDecimal(i+1));                                   // $NON-NLS-1$
						stmt.setBigDecimal ("PAY_MODE_ID",rpo_spy.getRecord(i).getField("PAY_MODE_ID").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
						stmt.setBigDecimal ("CURR_ID",    rpo_spy.getRecord(i).getField("CURR_ID").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
						stmt.setString     ("CARD_NUM",   rpo_spy.getRecord(i).getField("CARD_NUM").getString()); // $NON-NLS-1$ $NON-NLS-2$
						stmt.setBigDecimal ("ORG_PAY_VAL",rpo_spy.getRecord(i).getField("ORG_PAY_VAL").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
						stmt.setBigDecimal ("EXCH_RATE",  rpo_spy.getRecord(i).getField("EXCH_RATE").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
						stmt.setBigDecimal ("PAY_VAL",    rpo_spy.getRecord(i).getField("PAY_VAL").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
						// REF_NUM, SWF_NUM and CARD_VALD are looked up defensively: when the
						// record has no such field, the column is bound as NULL. For point
						// payments SWF_NUM carries the brand id that the brand check below
						// compares with the product's brand.
						stmt.setString     ("REF_NUM",    (rpo_spy.getRecord(i).getField("REF_NUM"))     != null ?rpo_spy.getRecord(i).getField("REF_NUM").getString() : null); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
						stmt.setString     ("SWF_NUM",    (rpo_spy.getRecord(i).getField("SWF_NUM"))     != null ?rpo_spy.getRecord(i).getField("SWF_NUM").getString() : null ); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
						stmt.setString     ("CARD_VALD",  (rpo_spy.getRecord(i).getField("CARD_VALD"))   != null ?rpo_spy.getRecord(i).getField("CARD_VALD").getString(): null); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$

						stmt.executeUpdate();

						// The total uses PAY_VAL, the amount after exchange, while
						// bookRepairOrderPayments later books ORG_PAY_VAL, the amount in the
						// line's own currency.
						pay_total = pay_total.add(rpo_spy.getRecord(i).getField("PAY_VAL").getNumber()); // $NON-NLS-1$ $NON-NLS-2$
					}

					// judge stl_val=rpo_spy settle value
					if (pay_total.compareTo(stl_val == null ? BigDecimal.ZERO : stl_val) != 0) {
						// BigDecimal.compareTo ignores scale, so 150.00 equals 150, and a null
						// STL_VAL counts as zero. Example: STL_VAL 150 with lines of 100 and 50
						// passes; lines of 100 and 40 throw, and the rollback removes the lines
						// and the ST progress.
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"), //$NON-NLS-1$
								DataModel.getDefault().getCaption("CRA.STL_VAL"), DataModel.getDefault().getCaption("CRA_SPY"))); //$NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
					}

					//如果启用品牌控制
					String brand_id = null;
					// With brand control on, every point encashment line must name the brand of
					// the order's product in SWF_NUM. brand_id stays null when the control is off
					// and is passed along to the booking step either way.
					if (customer_brand_control) {
						// Get the brand id of the repair order's product
						stmt.prepare("SELECT C.BRAND_ID FROM "
												 + "(RPO A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
												 + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.RPO_NUM = :RPO_NUM");
						stmt.setString("RPO_NUM", rpo_num);
						rs = stmt.executeQuery();
						rs.next();
						// The brand comes from the product class of the product in PROD_ID. Both
						// joins are outer, so an unknown product or class yields a null brand
						// rather than no row.
						brand_id = rs.getString("BRAND_ID");
						rs.close();

						//Get the point pay mode id
						BigDecimal point_pay_mode_id   = Global.UNKNOWN_ID;
						// An empty POINT_PAY_MODE_CODE leaves point_pay_mode_id at
						// Global.UNKNOWN_ID, and the count below then only matches lines that
						// carry that id.
						String  point_pay_mode_code = sysParameterHome.getValue("POINT_PAY_MODE_CODE");

						if (point_pay_mode_code.length()>0) {
							//Get global PaymentModeHome waiter
							PaymentModeHome pmh = WaiterFactory.getWaiter(PaymentModeHome.class);
							// PaymentModeHome.get fills a two-slot RecordSet array; only the first
							// slot is created here, and only the PAY_MODE_ID of its first record
							// is used. A failed lookup rethrows the message left in xc.
							VariantHolder tmp = new VariantHolder();
							RecordSet[] pmSets = new RecordSet[2];
							pmSets[0] = new RecordSet();
							tmp.value = pmSets;
							if (!pmh.get(point_pay_mode_code, tmp, xc)) {
								throw new Exception(xc.value);
							}
							point_pay_mode_id = ((RecordSet[]) tmp.value)[0].getRecord(0).
																	getField("PAY_MODE_ID").getNumber();
						}

						//Reject point encashments whose SWF_NUM is not the product's brand
						stmt.prepare("SELECT COUNT(*) AS CNT FROM RPO_SPY A "
												 + "WHERE A.RPO_NUM = :RPO_NUM AND A.PAY_MODE_ID = :PAY_MODE_ID "
												 + "AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
						// Counts this order's point lines whose SWF_NUM is null or differs from
						// the brand. If brand_id itself is null, the SQL comparison with NULL is
						// never true, so only lines with a null SWF_NUM are counted. The lines
						// inserted above are already visible here because the same connection
						// wrote them.
						stmt.setString("RPO_NUM", rpo_num);
						stmt.setBigDecimal("PAY_MODE_ID", point_pay_mode_id);
						stmt.setString("BRAND_ID", brand_id);

						rs = stmt.executeQuery();
						// A single offending line rejects the whole settlement; the payment rows
						// and the progress change are rolled back with it.
						if (rs.next() && rs.getInt("CNT") > 0) {
							throw new Exception(bundle.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
						}
						rs.close();
					}

					//GET STL_TIME and STL_FSCL_DATE
					SysInformationHome sysInformationHome = WaiterFactory.
							getWaiter(SysInformationHome.class);
					// Time comes from SysInformationHome rather than the local clock. The same
					// instant becomes STL_TIME and the ST step's OP_TIME, and STL_FSCL_DATE is
					// derived from it with DateUtilities.getDateSection.
					Date now = sysInformationHome.now();
					Date stl_fscl_date = DateUtilities.getDateSection(now);

					//update rpo
					stmt.prepare("UPDATE RPO SET STL_FSCL_UNIT_ID = :STL_FSCL_UNIT_ID, "
											 + "RTN_MODE=:RTN_MODE, RTN_TRK_NUM=:RTN_TRK_NUM, STL_WAREH_ID =:STL_WAREH_ID,"
											 + "STLR_ID =:STLR_ID, STL_TIME=:STL_TIME, STL_FSCL_DATE=:STL_FSCL_DATE "
											 + "WHERE RPO_NUM = :RPO_NUM"); // $NON-NLS-1$

					// The settling warehouse's FSCL_UNIT_ID becomes STL_FSCL_UNIT_ID and is also
					// passed as operId to the booking step; a null field leaves fscalUnitId null
					// and both receive NULL.
					WarehouseHome warehouseHome = WaiterFactory.getWaiter(WarehouseHome.class);
					VariantHolder tmp           = new VariantHolder();
					BigDecimal fscalUnitId = null;

					// WarehouseHome.get expects a RecordSet already placed in the holder and fills
					// it with the warehouse record, of which only the first is read.
					tmp.value = new RecordSet();

					if (!warehouseHome.get(warehId, tmp, xc)) {
						throw new Exception(xc.value);
					}

					if (!((RecordSet) tmp.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
						fscalUnitId = ((RecordSet) tmp.value).getRecord(0).getField(
								"FSCL_UNIT_ID").getNumber();
					}

					stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
					stmt.setBigDecimal("STL_FSCL_UNIT_ID",fscalUnitId); // $NON-NLS-1$ $NON-NLS-2$
					stmt.setString("RTN_MODE", rtn_mode); // $NON-NLS-1$
					stmt.setString("RTN_TRK_NUM", rtn_trk_num); // $NON-NLS-1$
					stmt.setBigDecimal("STL_WAREH_ID", warehId); // $NON-NLS-1$
					// STLR_ID is the session's USER_ID, not the OWNER_ID unit used for the
					// privilege check.
					stmt.setBigDecimal("STLR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")); // $NON-NLS-1$ // $NON-NLS-2$
					stmt.setTimestamp("STL_TIME", new Timestamp(now.getTime())); // $NON-NLS-1$
					stmt.setDate("STL_FSCL_DATE", new java.sql.Date(stl_fscl_date.getTime())); // $NON-NLS-1$

					stmt.executeUpdate();

					// book the settled payments of customer repairs
					if (rep_kind.equals("C")) { // $NON-NLS-1$
						// Booking must follow the insert loop because bookRepairOrderPayments
						// reads the lines back from RPO_SPY. Here the company is the session unit,
						// operId the settlement fiscal unit, the book date the settlement fiscal
						// date and the cashier the order's OPR_ID. No batch key is given and
						// isPending is false, so every amount is booked in its own sign.
						bookRepairOrderPayments(rpo_num, unit_id, fscalUnitId, stl_fscl_date, brand_id, rpr_id, null, "RPO_SPY", false); // $NON-NLS-1$
					}

					// Add a new RPO_OP record for settlement
					stmt.prepare("INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, "
											 + "RPO_OP, IS_REV, CPD_UNIT_ID,CPD_WAREH_ID, PROD_ID, REL_DOC_TYPE, "
											 + "REL_DOC_UNIT_ID, REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS )"
											 + "VALUES (:RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,:RPO_OP,:IS_REV,"
											 + ":CPD_UNIT_ID,:CPD_WAREH_ID,:PROD_ID,:REL_DOC_TYPE,:REL_DOC_UNIT_ID,"
											 + ":REL_DOC_NUM,:OPR_ID,:OP_TIME,:REMARKS) "); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$ $NON-NLS-8$ $NON-NLS-9$ $NON-NLS-10$ $NON-NLS-11$ $NON-NLS-12$ $NON-NLS-13$ $NON-NLS-14$ $NON-NLS-15$ $NON-NLS-16$ $NON-NLS-17$ $NON-NLS-18$

					stmt.setString     ("RPO_NUM", rpo_num); // $NON-NLS-1$
					// The new step is LAST_STEP_NUM + 1, and the header update that follows stores
					// the same number. Keeping both equal lets the last-step joins in get, list
					// and process find this ST row.
					stmt.setBigDecimal ("STEP_NUM", last_step_num.add(BigDecimal.ONE)); // $NON-NLS-1$
					stmt.setBigDecimal ("OP_UNIT_ID", unit_id); // $NON-NLS-1$
					stmt.setBigDecimal ("OP_WAREH_ID", warehId); // $NON-NLS-1$
					stmt.setString     ("RPO_OP", "ST"); // $NON-NLS-1$
					stmt.setString     ("IS_REV", "F"); // $NON-NLS-1$
					// Settlement has no counterpart unit or warehouse and no related document, so
					// those columns are NULL.
					stmt.setBigDecimal ("CPD_UNIT_ID", null); // $NON-NLS-1$
					stmt.setBigDecimal ("CPD_WAREH_ID", null); // $NON-NLS-1$
					stmt.setBigDecimal ("PROD_ID", rep_prod_id); // $NON-NLS-1$
					stmt.setString     ("REL_DOC_TYPE", null); // $NON-NLS-1$
					stmt.setBigDecimal ("REL_DOC_UNIT_ID", null); // $NON-NLS-1$
					stmt.setString     ("REL_DOC_NUM", null); // $NON-NLS-1$
					stmt.setBigDecimal ("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")); // $NON-NLS-1$ // $NON-NLS-2$
					stmt.setTimestamp  ("OP_TIME", new Timestamp(now.getTime())); // $NON-NLS-1$
					stmt.setString     ("REMARKS", null); // $NON-NLS-1$

					stmt.executeUpdate();

					// update LAST_STEP_NUM
					stmt.prepare("UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM"+" WHERE RPO_NUM = :RPO_NUM"); // $NON-NLS-1$ $NON-NLS-2$
					stmt.setString("RPO_NUM", rpo_num); // $NON-NLS-1$
					// Must equal the STEP_NUM just inserted; any other value would make the
					// last-step join return no step or an older one.
					stmt.setBigDecimal("LAST_STEP_NUM", last_step_num.add(BigDecimal.ONE)); // $NON-NLS-1$

					stmt.executeUpdate();

					// The automatic return runs only after the ST step and STL_WAREH_ID are
					// written, because process for RT requires progress ST, a matching
					// STL_WAREH_ID and a last step in that warehouse. It applies only to orders
					// that the earlier branch left at ST, and only when automatic return on
					// settlement is enabled.
					if (repair_stock_management && rep_kind.equals("C") && !jdg_rslt.equals("R") && repair_auto_return_when_settled) { // $NON-NLS-1$
						// Return customer repair products automatically when repair stock management
						// and auto return on settlement are enabled, REP_KIND='C' and JDG_RSLT<>'R'
						RepairOrderHome rpoHome = WaiterFactory.getWaiter(RepairOrderHome.class);
						// The ambience for process names the same warehouse, the RT operation and
						// IS_REV F; the batch form of process receives a one-element key array
						// built from the original key.
						HashMap        ambience2 = new HashMap();

						ambience2.put("WAREH_ID", warehId);
						ambience2.put("REP_OP", "RT");
						ambience2.put("IS_REV", "F");

						if (!rpoHome.process(new String[] { (String) in },
																											 ambience2, xc)) {
							// A RemoteException thrown here is still an Exception, so the catch
							// block below rolls back the whole settlement, including the payment
							// lines and bookings.
							throw new RemoteException(xc.value);
						}
					}

					// compute the take-home value of the payments in RPO_SPY
					DocumentCalculator.paymentTakeHome(TxUnit.getConnection(), warehId, "RPO", "RPO_SPY",
																						 new String[] {
																						 "RPO_NUM"}, new Object[] {rpo_num},
																						 "SP_TH_VAL" // $NON-NLS-1$
							);

					// run the wedges registered for settlement
					WedgeManager.run(RepairOrderWaiter.class.getName() + ".settle", in); // $NON-NLS-1$

					// write audit
					Object[] trigObj = {rpo_num};
					SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);

					// Audited as REPAIR_ORDER_SETTLE with the order number as the only argument.
					sysAuditHome.audit(null, "REPAIR_ORDER_SETTLE", trigObj); // $NON-NLS-1$

					// With out null only success is reported; otherwise the result is whatever get
					// returns when it reloads the order through the RepairOrderHome waiter.
					return (out == null ? true : WaiterFactory.getWaiter(RepairOrderHome.class).get(in, out, xc));
			} else {
		 // Reached when the last step was in another warehouse, is an unreversed transfer out, or,
		 // for an internal repair, was done by a unit other than the owning one. The progress
		 // already set to ST is undone by the rollback in the catch block.
		 throw new Exception(MessageFormat.format(DataModel.getDefault().
				 getSentence("MSG_DOC_CAN_NOT_BE_SETTLED"), DataModel.getDefault().getCaption("RPO"), rpo_num));
			}
		} catch (Exception ex) {
			// The exception is formatted into xc and the transaction marked for rollback, which
			// undoes the progress change, payment lines, bookings and steps written in this call.
			ExceptionFormat.format(ex, xc);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves an order from PG to CN. The guarded update runs before the privilege check, so a
	 * refused user still ends in a rollback of that update. Two optional checks follow: that an
	 * order with no payment lines at all is not confirmed, and, with brand control on, that point
	 * lines in RPO_PPY name the product's brand.
	 */
	public boolean confirm(Object argDocKey, VariantHolder<Object> argResult,
			VariantHolder<String> argBasicMessage) throws RemoteException {
		try {
			String rpoNum = (String)argDocKey;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE RPO_NUM = :RPO_NUM AND PROGRESS = :PROGRESS AND " +
                    "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			// Zero rows means the order is unknown, not in PG, suspended or cancelled.
			if (stmt.executeUpdate() == 0){
				throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                DataModel.getDefault().getCaption("RPO"), rpoNum));
			}
			// Checked after the update; a refusal rethrows the message from argBasicMessage and
			// the rollback restores PG.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "REPAIR_ORDER_CONFIRM",
                    (BigDecimal)WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID"), argBasicMessage)){
				throw new Exception(argBasicMessage.value);
			}
			SysParameterHome sysWB = WaiterFactory
                    .getWaiter(SysParameterHome.class);
			// DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a patterned code table and looked
			// up with the key RCR. When it yields true, an order needs at least one RPO_PPY or
			// RPO_SPY line before it can be confirmed.
			if (BoolStr.getBoolean(new PatternedCodeTable(sysWB.getValue
                    ("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					.get(new String[] { "RCR" }, null))) {
				// PPY
				stmt.prepare("SELECT COUNT(*) AS PPY_CNT "
                        + "FROM RPO_PPY "
						+ "WHERE RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				ResultSet rs = stmt.executeQuery();
				int ppyCount = 0;
				// COUNT without GROUP BY always returns exactly one row, so next only guards the
				// read; the count stays zero if no row came back.
				if (rs.next()) {
					ppyCount = rs.getInt("PPY_CNT");
				}

				// SPY
				stmt.prepare("SELECT COUNT(*) AS SPY_CNT "
                            + "FROM RPO_SPY "
							+ "WHERE RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				rs = stmt.executeQuery();
				int spyCount = 0;
				if (rs.next()) {
					spyCount = rs.getInt("SPY_CNT");
				}
				// Only both counts being zero fails. Example: no prepayment lines and two
				// settlement lines passes; one prepayment line alone also passes.
				if (ppyCount == 0 && spyCount == 0){
					argBasicMessage.value = MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                    DataModel.getDefault().getCaption("RPO"), rpoNum);
					throw new Exception(argBasicMessage.value);
				}
				rs.close();
			}

			//确认时，检查维修商品的品牌
			if(BoolStr.getBoolean(sysWB.getValue("CUSTOMER_BRAND_CONTROL"))){
				// Here the brand comes from the product class of REP_PROD_ID; both joins are
				// outer, so an unknown product or class gives a null brand.
				stmt.prepare("SELECT C.BRAND_ID "
                        + "FROM (RPO A LEFT OUTER JOIN PRODUCT B ON (A.REP_PROD_ID = B.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
						+ "WHERE A.RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				ResultSet rs = stmt.executeQuery();
				rs.next();
				String brandId = rs.getString("BRAND_ID");
				rs.close();

				//获取点值兑现支付方式
				BigDecimal payModeId = Global.UNKNOWN_ID;
				String pointPayModeCode = sysWB.getValue("POINT_PAY_MODE_CODE");
				// With no point pay mode configured, payModeId stays Global.UNKNOWN_ID and the
				// count below only matches lines using that id.
				if(pointPayModeCode.length()>0){
					PaymentModeHome payModeHome = WaiterFactory
					.getWaiter(PaymentModeHome.class);
					VariantHolder vrtRecordSets = new VariantHolder();
					vrtRecordSets.value = new RecordSet[2];
					((RecordSet[])vrtRecordSets.value)[0] = new RecordSet();
					if (!payModeHome.get(pointPayModeCode, vrtRecordSets,
									argBasicMessage)) { throw new Exception(
									argBasicMessage.value); }
					payModeId = ((RecordSet[]) vrtRecordSets.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				}

				// Only RPO_PPY is checked at confirm time; settlement lines are checked when the
				// order is settled. A null brandId makes the inequality never true in SQL, leaving
				// only lines with a null SWF_NUM counted.
				stmt.prepare("SELECT COUNT(*) AS CNT FROM RPO_PPY A "
						+ "WHERE A.RPO_NUM = :RPO_NUM AND A.PAY_MODE_ID = :PAY_MODE_ID " +
								"AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
				stmt.setString("RPO_NUM", rpoNum);
				stmt.setBigDecimal("PAY_MODE_ID", payModeId);
				stmt.setString("BRAND_ID", brandId);
				rs = stmt.executeQuery();
				if (rs.next()){
					if(rs.getInt("CNT")>0){
						throw new Exception(bundle.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
					}
				}
				rs.close();
			}

			// The statement is closed before the wedges run and before get opens its own statement
			// for the reload.
			stmt.close();
            // Wedges registered under this class name with the suffix .confirm run with the order
            // number after every check has passed.
            WedgeManager.run(RepairOrderWaiter.class.getName() + ".confirm",
                    argDocKey);
			// With argResult null only success is reported; otherwise the confirmed order is
			// reloaded through get.
			return argResult == null
					? true
					: WaiterFactory
							.getWaiter(RepairOrderHome.class)
							.get(argDocKey, argResult, argBasicMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, argBasicMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses confirm by moving the order from CN back to PG. Unlike confirm, the privilege is
	 * checked before any update is attempted.
	 */
	public boolean redo(Object argDocKey, VariantHolder<Object> argResult,
			VariantHolder<String> argBasicMessage) throws RemoteException {
		try {
			String rpoNum = (String)argDocKey;

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "REPAIR_ORDER_REDO", (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID"),
							argBasicMessage)) { throw new Exception(
							argBasicMessage.value); }

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS "
					+ "WHERE RPO_NUM = :RPO_NUM AND PROGRESS = :PROGRESS AND "
					+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");
			// Zero rows means the order is not in CN, is suspended or cancelled, or does not
			// exist.
			if (stmt.executeUpdate() == 0) { throw new Exception(MessageFormat
					.format(DataModel.getDefault().getSentence(
							"MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
							.getCaption("RPO"), rpoNum)); }

			return argResult == null
					? true
					: WaiterFactory
							.getWaiter(RepairOrderHome.class)
							.get(argDocKey, argResult, argBasicMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, argBasicMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Registers a confirmed order. argData is a HashMap with WAREH_ID, the registering warehouse,
	 * and RPO_PPY, the prepayment lines. The method makes the order effective, picks progress RG
	 * or AM, stores the prepayment lines and checks them against PAID_IN_ADV, runs the brand
	 * check, stamps the registration warehouse and fiscal data, books customer prepayments,
	 * appends an RG step and may admit the order at once.
	 */
	public boolean register(Object argDocKey,Object argData, VariantHolder<Object> argResult,
			VariantHolder<String> argBasicMessage)  throws RemoteException{
		try {
			String rpoNum = (String)argDocKey;

			//═══用户权限验证══════════════════════════════
			SysUserPaHome sysUPH = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Despite the name this holds the session's OWNER_ID unit. It is the privilege unit,
			// the company for booking and the OP_UNIT_ID of the RG step.
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!sysUPH.validate(null, "REPAIR_ORDER_REGISTER", userId, argBasicMessage)) { throw new Exception(argBasicMessage.value); }

			//═══一些变量的获取══════════════════════════
			SysParameterHome sysParamHome = WaiterFactory.getWaiter(SysParameterHome.class);
			//是否启用品牌控制
			boolean isBrandControl = BoolStr.getBoolean(sysParamHome.getValue("CUSTOMER_BRAND_CONTROL"));
			//是否登记时自动确认
			boolean isAutoAdmit = BoolStr.getBoolean(sysParamHome.getValue("REPAIR_AUTO_ADMIT_WHEN_REGISTERED"));
			//是否启用备件出入库管理
			boolean isStockManagement = BoolStr.getBoolean(sysParamHome.getValue("REPAIR_STOCK_MANAGEMENT"));
			//登记仓库ID
			BigDecimal warehId = (BigDecimal) ((HashMap)argData).get("WAREH_ID");

			//═══检整机单头信息表,更新单据进展 ══════
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Guards on CN and on the registration warehouse: a REG_WAREH_ID already set must
			// equal the given warehouse, while a null one accepts any. AM is written provisionally
			// together with EFFECTIVE T; the final progress is set once REP_KIND has been read.
			stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE "
					+ "WHERE RPO_NUM = :RPO_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
					+ "AND (REG_WAREH_ID IS NULL OR REG_WAREH_ID = :REG_WAREH_ID)");

			stmt.setString("RPO_NUM", rpoNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "AM");
			stmt.setString("NEW_EFFECTIVE", "T");
			stmt.setBigDecimal("REG_WAREH_ID", warehId);
			// Zero rows means the order is missing, not in CN, suspended, cancelled or already
			// tied to another registration warehouse.
			if (stmt.executeUpdate() == 0) { throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),	DataModel.getDefault().getCaption("RPO"), rpoNum,
					DataModel.getDefault().getCaption("REGISTER"))); }


			//═══取检整机单头相应资料══════════════

			stmt.prepare("SELECT REP_PROD_ID, REP_KIND," +
					"TRBL_KIND,TRBL_TYPE,OPR_ID, REMARKS," +
					"PAID_IN_ADV, LAST_STEP_NUM, DOC_DATE " +
					"FROM RPO WHERE RPO_NUM = :RPO_NUM ");
			stmt.setString("RPO_NUM", rpoNum);
			ResultSet rs = stmt.executeQuery();

			// The row exists because the guarded update has just matched it, so next is not
			// checked.
			rs.next();
			String repKind = rs.getString("REP_KIND");
			BigDecimal repProd = rs.getBigDecimal("REP_PROD_ID");
			String trbl_Kind = rs.getString("TRBL_KIND");
			String trbl_Type = rs.getString("TRBL_TYPE");
			BigDecimal opt_Id = rs.getBigDecimal("OPR_ID");
			String remarks = rs.getString("REMARKS");
			BigDecimal paidInAdv = rs.getBigDecimal("PAID_IN_ADV");
			BigDecimal last_Step_Num = rs.getBigDecimal("LAST_STEP_NUM");
		    rs.close();

			//更新单据进展
		    stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS "
		    		   + "WHERE RPO_NUM = :RPO_NUM ");
			stmt.setString("RPO_NUM", rpoNum);
			// RG is used only for customer repairs under repair stock management; every other
			// order goes straight to AM. Example: stock management on and REP_KIND C give RG,
			// after which the automatic admit below may still move the order to AM.
			if (isStockManagement && repKind.equals("C")){
				stmt.setString("NEW_PROGRESS", "RG");
			}else{
				stmt.setString("NEW_PROGRESS", "AM");
			}
			// This update matches on the key alone, so it only fails if the row no longer exists.
			if (stmt.executeUpdate() == 0) { throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),	DataModel.getDefault().getCaption("RPO"), rpoNum,
					DataModel.getDefault().getCaption("REGISTER"))); }


			//更新收款明细档
			RecordSet rpoPpy = (RecordSet) ((HashMap)argData).get("RPO_PPY");
			BigDecimal sum = BigDecimal.ZERO;

			// Lines are inserted before the total check, as in settle; a mismatch throws and the
			// rollback removes them together with the progress change.
			stmt.prepare("INSERT INTO RPO_PPY(RPO_NUM,LINE_NUM,PAY_MODE_ID," +
							"CURR_ID,CARD_NUM,ORG_PAY_VAL,EXCH_RATE,PAY_VAL," +
							" REF_NUM,SWF_NUM,CARD_VALD) " +
							"VALUES (:RPO_NUM,:LINE_NUM,:PAY_MODE_ID," +
							":CURR_ID,:CARD_NUM,:ORG_PAY_VAL,:EXCH_RATE,:PAY_VAL," +
							":REF_NUM,:SWF_NUM,:CARD_VALD)");
			// RPO_PPY must be present in argData. LINE_NUM follows the record position from 1,
			// ignoring line numbers in the records.
			for (int i = 0; i < rpoPpy.recordCount(); i++) {
				stmt.setString("RPO_NUM", rpoNum);
				stmt.setBigDecimal("LINE_NUM", new BigDecimal(i + 1));
				stmt.setBigDecimal("PAY_MODE_ID", rpoPpy.getRecord(i).getField(
						"PAY_MODE_ID").getNumber());
				stmt.setBigDecimal("CURR_ID", rpoPpy.getRecord(i).getField(
						"CURR_ID").getNumber());
				stmt.setString("CARD_NUM", rpoPpy.getRecord(i).getField(
						"CARD_NUM").getString());
				stmt.setBigDecimal("ORG_PAY_VAL", rpoPpy.getRecord(i).getField(
						"ORG_PAY_VAL").getNumber());
				stmt.setBigDecimal("EXCH_RATE", rpoPpy.getRecord(i).getField(
						"EXCH_RATE").getNumber());
				stmt.setBigDecimal("PAY_VAL", rpoPpy.getRecord(i).getField(
						"PAY_VAL").getNumber());
				stmt.setString("REF_NUM",
						rpoPpy.getRecord(i).getField("REF_NUM")!=null ?
						rpoPpy.getRecord(i).getField("REF_NUM").getString():null);
				stmt.setString("SWF_NUM",
						rpoPpy.getRecord(i).getField("SWF_NUM")!=null ?
						rpoPpy.getRecord(i).getField("SWF_NUM").getString():null);
				stmt.setString("CARD_VALD",
						rpoPpy.getRecord(i).getField("CARD_VALD")!=null ?
						rpoPpy.getRecord(i).getField("CARD_VALD").getString():null);

				stmt.executeUpdate();
				// The running total uses PAY_VAL, the amount after exchange, not ORG_PAY_VAL.
				sum = sum.add(rpoPpy.getRecord(i).getField("PAY_VAL")
						.getNumber());
			}

			//检整机单头信息表的预收金额
			if(sum.compareTo(paidInAdv==null?BigDecimal.ZERO:paidInAdv)!=0){
				// A null PAID_IN_ADV counts as zero and compareTo ignores scale. Example:
				// PAID_IN_ADV 200 with lines of 120 and 80 passes; a single line of 150 fails and
				// rolls the registration back.
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
						DataModel.getDefault().getCaption("CRA.PAID_IN_ADV"),
						DataModel.getDefault().getCaption("CRA_PPY")));
			}

			BigDecimal fsclUnitId;
			// brandId stays null without brand control; it is handed to bookRepairOrderPayments
			// either way.
			String brandId = null;
			//是否品牌控制
			if(isBrandControl){
				//检查整机单明细表中的品牌
				stmt.prepare("SELECT C.BRAND_ID "
                        + "FROM (RPO A LEFT OUTER JOIN PRODUCT B ON (A.REP_PROD_ID = B.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
						+ "WHERE A.RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				// Brand from the product class of REP_PROD_ID; outer joins give a null brand for
				// an unknown product or class.
				rs = stmt.executeQuery();
				rs.next();
				brandId = rs.getString("BRAND_ID");
				rs.close();

				//获取点值兑现支付方式
				BigDecimal pointPayModeId = Global.UNKNOWN_ID;
				// An empty POINT_PAY_MODE_CODE keeps Global.UNKNOWN_ID, so only lines with that id
				// would be counted below.
				String pointPayModeCode = sysParamHome.getValue("POINT_PAY_MODE_CODE");
				if(pointPayModeCode.length()>0){
					PaymentModeHome payModeHome = WaiterFactory
					.getWaiter(PaymentModeHome.class);
					VariantHolder vrtRecordSets = new VariantHolder();
					vrtRecordSets.value = new RecordSet[2];
					((RecordSet[])vrtRecordSets.value)[0] = new RecordSet();
					if (!payModeHome.get(pointPayModeCode, vrtRecordSets,
							argBasicMessage)) { throw new Exception(
							argBasicMessage.value); }
					pointPayModeId = ((RecordSet[]) vrtRecordSets.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				}

				//检查收款明细表中是否存在点值兑现支付方示，表示品牌不符
				stmt.prepare("SELECT COUNT(*) AS CNT FROM RPO_PPY A "
							+ "WHERE A.RPO_NUM = :RPO_NUM AND A.PAY_MODE_ID = :PAY_MODE_ID " +
							"AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
				// Counts the point lines inserted above whose SWF_NUM is null or not the brand; a
				// null brandId leaves only null SWF_NUM lines counted. Any such line fails the
				// registration.
				stmt.setString("RPO_NUM", rpoNum);
				stmt.setBigDecimal("PAY_MODE_ID", pointPayModeId);
				stmt.setString("BRAND_ID", brandId);
				rs = stmt.executeQuery();
				if (rs.next()){
					if(rs.getInt("CNT")>0){
						throw new Exception(bundle.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
					}
				}
				rs.close();
			}

			//═══获取财务核算单位ID、财务核算日期 ══════
			SysInformationHome sysInfoHome = WaiterFactory.getWaiter(SysInformationHome.class);
			// The same server time feeds the RG step's OP_TIME, and its date section becomes
			// REG_FSCL_DATE and the booking date.
			Date now = sysInfoHome.now();
			Date baseDate = DateUtilities.getDateSection(now);
			stmt.prepare("UPDATE RPO SET REG_FSCL_UNIT_ID = :REG_FSCL_UNIT_ID, "
					+ "REG_WAREH_ID =:REG_WAREH_ID, REG_FSCL_DATE=:REG_FSCL_DATE "
					+ "WHERE RPO_NUM = :RPO_NUM");
			stmt.setString("RPO_NUM", rpoNum);
			// Parameters of this update are bound partly before and partly after the warehouse
			// lookup, which goes through its own waiter and does not touch this statement.
			stmt.setDate("REG_FSCL_DATE",new java.sql.Date(baseDate.getTime()));

			//获取财务核算单位ID
			WarehouseHome warehHome = WaiterFactory.getWaiter(WarehouseHome.class);
			VariantHolder vrtRecordSets = new VariantHolder();
			vrtRecordSets.value = new RecordSet();
			if (!warehHome.get(warehId, vrtRecordSets, argBasicMessage)) { throw new Exception(
					argBasicMessage.value); }

			// The registering warehouse's FSCL_UNIT_ID becomes REG_FSCL_UNIT_ID and the operId
			// passed to booking.
			fsclUnitId = ((RecordSet) vrtRecordSets.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber();
			stmt.setBigDecimal("REG_FSCL_UNIT_ID",fsclUnitId);
			stmt.setBigDecimal("REG_WAREH_ID",warehId);
			stmt.executeUpdate();

			//═══更新收款账款账、日记账（按明细表）══════
            if(repKind.equals("C")){
            	// Must follow the insert loop because booking reads the lines back from RPO_PPY.
            	// The order's OPR_ID is the cashier and its REMARKS the batch key; deregister
            	// passes the stored values of the same kinds with isPending true to reverse these
            	// bookings.
            	bookRepairOrderPayments(rpoNum, userId, fsclUnitId, baseDate, brandId, opt_Id,
            			remarks, "RPO_PPY", false);
            }
            // 检整机登记时，统计可领取金额
		    DocumentCalculator.paymentTakeHome(TxUnit.getConnection(), warehId, "RPO", "RPO_PPY", new String[] {"RPO_NUM"},
                    new Object[] { rpoNum }, "PP_TH_VAL");

			//═══更新流程档和操作副档 ══════
			BigDecimal lastStepNum = last_Step_Num==null?BigDecimal.ZERO:last_Step_Num;

			// 更新流程档
			stmt.prepare("INSERT INTO RPO_OP ("
							+ "RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID,"
							+ " RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID,"
							+ " PROD_ID, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM,"
							+ "TRBL_KIND,TRBL_TYPE, OPR_ID, OP_TIME, REMARKS )"
							+ "VALUES ("
							+ ":RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,"
							+ ":RPO_OP,:IS_REV,:CPD_UNIT_ID,:CPD_WAREH_ID,"
							+ ":PROD_ID,:REL_DOC_TYPE,:REL_DOC_UNIT_ID,:REL_DOC_NUM,"
							+ ":TRBL_KIND,:TRBL_TYPE,:OPR_ID,:OP_TIME,:REMARKS) ");
			stmt.setString("RPO_NUM", rpoNum);
			// STEP_NUM and the LAST_STEP_NUM update below carry the same number, so the last-step
			// join finds this RG row.
			stmt.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
			stmt.setBigDecimal("OP_UNIT_ID", userId);
			stmt.setBigDecimal("OP_WAREH_ID", warehId);
			stmt.setString("RPO_OP", "RG");
			stmt.setString("IS_REV", "F");
			stmt.setBigDecimal("CPD_UNIT_ID", null);
			stmt.setBigDecimal("CPD_WAREH_ID", null);
			stmt.setBigDecimal("PROD_ID", repProd);
			stmt.setString("REL_DOC_TYPE", null);
			stmt.setBigDecimal("REL_DOC_UNIT_ID", null);
			stmt.setString("REL_DOC_NUM", null);
			// The RG step also records the order's trouble kind and type as they stand at
			// registration.
			stmt.setString("TRBL_KIND", trbl_Kind);
			stmt.setString("TRBL_TYPE", trbl_Type);
			stmt.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			stmt.setString("REMARKS", null);
			stmt.executeUpdate();

			//更新整机单头：文件流水号
			stmt.prepare("UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setBigDecimal("LAST_STEP_NUM",lastStepNum.add(BigDecimal.ONE));
			stmt.executeUpdate();

			//═══检整机时自动确认════════
			if(isStockManagement && repKind.equals("C") && isAutoAdmit){
            	// The automatic admit covers exactly the RG case chosen above. It runs after the
            	// RG step exists because process for AM requires progress RG, REG_WAREH_ID equal
            	// to the warehouse, and a last step made by this unit in this warehouse, all of
            	// which the new step satisfies.
            	RepairOrderHome repairOrderHome = WaiterFactory.getWaiter(RepairOrderHome.class);
            	HashMap data = new HashMap();
            	data.put("WAREH_ID", warehId);
            	data.put("REP_OP", "AM");
            	data.put("IS_REV", "F");
            	if(!repairOrderHome.process(new String[]{(String)argDocKey}, data, argBasicMessage)){throw new RemoteException(
						argBasicMessage.value); }
			}
            // Wedges registered under the .register suffix run with the order number after all
            // writes of this call.
            WedgeManager.run(RepairOrderWaiter.class.getName() + ".register",
                    argDocKey);
            //审计
            Object[] sourceParams = {rpoNum};
            // Audited as REPAIR_ORDER_REGISTER with the order number.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "REPAIR_ORDER_REGISTER",sourceParams);
			return argResult == null
					? true
					: WaiterFactory
							.getWaiter(RepairOrderHome.class)
							.get(argDocKey, argResult, argBasicMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, argBasicMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Books one order's payment lines into the deposit, EGC, point, cashier cash and shop cash
	 * accounts. payTableName selects RPO_PPY or RPO_SPY and is concatenated into the SQL, so it
	 * must be one of those two table names. companyId serves as the company and the document unit,
	 * operId and bookDate are passed through to each booker, and cashierId picks the cashier cash
	 * book. Any booker failure is thrown and left to the caller's rollback.
	 */
	private void bookRepairOrderPayments(String rpoNum, BigDecimal companyId
			, BigDecimal operId, Date bookDate, String swfNum
			, BigDecimal cashierId, String batchKey, String payTableName
			, boolean isPending)
		throws Exception
	{
		NamedStatement s = new NamedStatement(TxUnit.getConnection());
		
		String UPD_MARK = "I";
		BigDecimal shopId = null;
		
		// Every caller in this file calls this method only for REP_KIND C, so the shop is taken
		// from the order's REG_WAREH_ID.
		s.prepare("SELECT REP_PROD_ID, REP_KIND, REG_WAREH_ID FROM RPO " +
				  "WHERE RPO_NUM = :RPO_NUM ");
		s.setString("RPO_NUM", rpoNum);
		
		ResultSet rs = s.executeQuery();
		if(rs.next()){
			shopId = rs.getString("REP_KIND").equals("C")
					? rs.getBigDecimal("REG_WAREH_ID")
					: rs.getBigDecimal("STL_WAREH_ID");
		}
		rs.close();
		
		// No order row or a null shop means nothing is booked and no error is raised.
		if(shopId != null){
			VariantHolder errMsg = new VariantHolder();
			
			//Test if Account books opened
			if(!WaiterFactory.getWaiter(AccountBookHome.class).precheck(
				companyId, bookDate, new VariantHolder(), errMsg))
				throw new Exception((String) errMsg.value);
			
			//Pay modes params load and check.
			SysParameterHome sysParams =
				WaiterFactory.getWaiter(SysParameterHome.class);
			PaymentModeHome payModes =
				WaiterFactory.getWaiter(PaymentModeHome.class);
			// One holder serves every payment-mode lookup below; each lookup overwrites what the
			// previous one left.
			VariantHolder holder = new VariantHolder();
			// checkSet collects every configured point, deposit and EGC code. HashSet.add returns
			// false on a repeat, which clears passCheck for good. Example: the same code X set as
			// POINT_PAY_MODE_CODE and also listed in DEPOSIT_PAY_MODE_CODE fails with
			// MSG_ERROR_IN_PAY_MODE_SETTING.
			boolean passCheck = true;
			HashSet checkSet = new HashSet();
			BigDecimal pointPayMode = Global.UNKNOWN_ID;
			String pointPayModeCode =
			    sysParams.getValue("POINT_PAY_MODE_CODE");
			if(pointPayModeCode.length() > 0){
				RecordSet[] sets = new RecordSet[2];
				sets[0] = new RecordSet();
				holder.value = sets;
				if(!payModes.get(pointPayModeCode, holder, errMsg))
					throw new Exception((String) errMsg.value);
				pointPayMode = ((RecordSet[]) holder.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				passCheck = passCheck && checkSet.add(pointPayModeCode);
			}
			ArrayList depPayModes = new ArrayList();
			String depPayModeCode = sysParams.getValue("DEPOSIT_PAY_MODE_CODE");
			// DEPOSIT_PAY_MODE_CODE is split on ';', and each entry's text before '=' is the code,
			// trimmed. Example: 'A=x; B' gives codes A and B; empty entries are skipped, and an
			// empty parameter splits to one empty entry, yielding no deposit modes.
			String[] codeList = depPayModeCode.split(";");
			for(int i = 0; i < codeList.length; ++i){
				String code = codeList[i].split("=")[0].trim();
				if(code.length() == 0)
					continue;
				if(!payModes.get(code, holder, errMsg))
					throw new Exception((String) errMsg.value);
				depPayModes.add(((RecordSet[]) holder.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber());
				passCheck = passCheck && checkSet.add(code);
			}
			BigDecimal egcPayMode = Global.UNKNOWN_ID;
			String egcPayModeCode =
			    sysParams.getValue("EGC_PAY_MODE_CODE");
			if(egcPayModeCode.length() > 0){
				if(!payModes.get(egcPayModeCode, holder, errMsg))
					throw new Exception((String) errMsg.value);
				egcPayMode = ((RecordSet[]) holder.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				passCheck = passCheck && checkSet.add(egcPayModeCode);
			}
			// Raised only after all three lookups, so a code that cannot be found fails first with
			// the lookup's own message.
			if(!passCheck)
				throw new Exception(bundle.getString("MSG_ERROR_IN_PAY_MODE_SETTING"));
				
			//Load all pay details of this repair order.
			RecordSet payDetail = new RecordSet();
			// Loads every column of the chosen pay table plus the card's CUST_ID, OWNER_ID and
			// DA_ID. The card join is outer, so lines without a matching card carry null card
			// columns.
			s.prepare("SELECT A.*, B.CUST_ID, B.OWNER_ID, B.DA_ID FROM " +
						 "(" + payTableName + 
						 " A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) " +
					"WHERE A.RPO_NUM = :RPO_NUM");
			s.setString("RPO_NUM", rpoNum);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), payDetail);

			// isPending (deregister, unsettle) books every amount in the opposite direction.
			BigDecimal sign = isPending ? BigDecimal.ONE.negate() : BigDecimal.ONE;

			//Book & Update Deposit
			DepositAccountBookerHome dab =
				WaiterFactory.getWaiter(DepositAccountBookerHome.class);
			// One pass per line; the inner loop compares PAY_MODE_ID with each deposit mode using
			// compareTo, so ids that differ only in scale still match.
			for(int i = 0; i < payDetail.recordCount(); ++i){
				Record tmp = payDetail.getRecord(i);
				boolean isDepInvolved = false;
				BigDecimal payModeId = tmp.getField("PAY_MODE_ID").getNumber();
				for(Iterator it = depPayModes.iterator(); it.hasNext();){
					BigDecimal code = (BigDecimal) it.next();
					if(code.compareTo(payModeId) == 0){
						isDepInvolved = true;
						break;
					}
				}
				// One deposit booking is made per matching pay line, using ORG_PAY_VAL (negated when
				// isPending) as the expense value.
				if(isDepInvolved){
					VariantHolder newThRate = new VariantHolder();
					// The deposit booker returns a new TH_RATE in newThRate, which is written back
					// onto the same pay line.
					if(!dab.updateBalance(companyId,
										  tmp.getField("DA_ID").getNumber(), //DA_ID
										  operId,
										  bookDate,
										  tmp.getField("CARD_NUM").getString(), //CARD_NUM
										  "RPO", //DOC_CLASS
										  companyId,
										  rpoNum, //DOC_NUM
										  BigDecimal.ZERO,
										  null,
										  tmp.getField("ORG_PAY_VAL").getNumber().multiply(sign), //XPNS_VAL
										  batchKey, //BATCH_KEY
										  newThRate, errMsg))
						throw new Exception((String) errMsg.value);
					// The rate goes back to whichever table the lines came from, keyed by RPO_NUM
					// and LINE_NUM.
					if(payTableName.equals("RPO_PPY")){
						s.prepare("UPDATE RPO_PPY SET TH_RATE = :TH_RATE " +
									  "WHERE RPO_NUM = :RPO_NUM AND LINE_NUM = :LINE_NUM");
						s.setBigDecimal("TH_RATE", (BigDecimal) newThRate.value);
						s.setString("RPO_NUM", rpoNum);
						s.setBigDecimal("LINE_NUM", payDetail.getRecord(i).getField("LINE_NUM").getNumber());
						s.executeUpdate();
					}else{
						s.prepare("UPDATE RPO_SPY SET TH_RATE = :TH_RATE " +
								  "WHERE RPO_NUM = :RPO_NUM AND LINE_NUM = :LINE_NUM");
						s.setBigDecimal("TH_RATE", (BigDecimal) newThRate.value);
						s.setString("RPO_NUM", rpoNum);
						s.setBigDecimal("LINE_NUM", payDetail.getRecord(i).getField("LINE_NUM").getNumber());
						s.executeUpdate();
					}
				}
			}				
			
			//EGC
			for(int i = 0; i < payDetail.recordCount(); ++i){
				Record tmp = payDetail.getRecord(i);
				if(tmp.getField("PAY_MODE_ID").getNumber().compareTo(egcPayMode) == 0){
					VariantHolder newThRate = new VariantHolder();	
					// The sign decides the direction. Positive consumes EGC and negative recovers
					// it; isPending undoes either. A zero value books nothing.
					int cmp = tmp.getField("ORG_PAY_VAL").getNumber().compareTo(BigDecimal.ZERO); 
					// Prepayment bookings use the order number with a '*' suffix and settlement
					// bookings the bare number, so the two kinds of booking on one order get
					// distinct document numbers. Example: order R1 books prepayments as R1* and
					// settlements as R1.
					String docNum = rpoNum + (payTableName.equals("RPO_PPY") ? "*" : "");
					// Four cases by sign and isPending. A positive line consumes when booked and
					// recovers when reversed; a negative line recovers when booked and consumes
					// its negated value when reversed. A zero line books nothing. Example:
					// ORG_PAY_VAL 30 consumes 30 at registration and recovers it at
					// deregistration.
					if(cmp > 0 && isPending){
						if(!dab.recoverEgc(companyId, tmp.getField("DA_ID").getNumber(),
								operId, bookDate, tmp.getField("CARD_NUM").getString(),
								"RPO", shopId, docNum, shopId, docNum, newThRate, errMsg))
							throw new Exception((String) errMsg.value);
					}else if(cmp < 0 && isPending){
						// An empty SWF_NUM passes no id array; otherwise SWF_NUM is parsed as a
						// single BigDecimal id, and non-numeric text throws NumberFormatException.
						if(!dab.consumeEgc(companyId, tmp.getField("DA_ID").getNumber(),
								tmp.getField("SWF_NUM").getString().length() == 0 ? null
										: new BigDecimal[] { new BigDecimal(tmp.getField("SWF_NUM").getString())},
								operId, bookDate, tmp.getField("CARD_NUM").getString(), "RPO", shopId, rpoNum,
								tmp.getField("ORG_PAY_VAL").getNumber().negate(), batchKey, newThRate, errMsg))
							throw new Exception((String) errMsg.value);
					}else if(cmp > 0){
						if(!dab.consumeEgc(companyId, tmp.getField("DA_ID").getNumber(),
								tmp.getField("SWF_NUM").getString().length() == 0 ? null 
										: new BigDecimal[] { new BigDecimal(tmp.getField("SWF_NUM").getString())},
								operId,	bookDate, tmp.getField("CARD_NUM").getString(), //CARD_NUM
								"RPO", //DOC_CLASS
								shopId, //DOC_SHOP_ID
								rpoNum + (payTableName.equals("RPO_PPY") ? "*" : ""), //DOC_NUM
								tmp.getField("ORG_PAY_VAL").getNumber(), //XPNS_VAL
								batchKey, //BATCH_KEY
								newThRate, errMsg))
							throw new Exception((String) errMsg.value);
					}else if(cmp < 0){
						if(rpoNum.length() > 0)
						if(!dab.recoverEgc(companyId,
								tmp.getField("DA_ID").getNumber(), //DA_ID
							 	operId, bookDate,
								tmp.getField("CARD_NUM").getString(), //CARD_NUM
								"RPO", //DOC_CLASS
								shopId, //DOC_SHOP_ID
								rpoNum + (payTableName.equals("RPO_PPY") ? "*" : ""), //DOC_NUM
								shopId, //RECOVER_SHOP_ID
								rpoNum, newThRate, errMsg))
							throw new Exception((String) errMsg.value);						
					}
				}
			}
			
			//Points
			boolean isPtnBrandControl =
				BoolStr.getBoolean(sysParams.getValue("CUSTOMER_BRAND_CONTROL"));
			PointAccountBookerHome pab =
				WaiterFactory.getWaiter(PointAccountBookerHome.class);
			for(int i = 0; i < payDetail.recordCount(); ++i){
				Record tmp = payDetail.getRecord(i);
				// Each point line changes the point balance by ORG_PAY_VAL times sign. The line's
				// SWF_NUM is passed as the brand only when CUSTOMER_BRAND_CONTROL is on, the same
				// brand that settle, confirm and register require point lines to carry.
				if(tmp.getField("PAY_MODE_ID").getNumber().compareTo(pointPayMode) == 0){
					if(!pab.updateBalance(
						companyId,
						tmp.getField("CUST_ID").getNumber(), //CUST_ID
						tmp.getField("OWNER_ID").getNumber(), //OWNER_ID
						isPtnBrandControl ? tmp.getField("SWF_NUM").getString() : null, //BRAND_ID
						operId, bookDate,
						tmp.getField("CARD_NUM").getString(), //CARD_NUM
						"RPO", //DOC_CLASS
						shopId, //DOC_SHOP_ID
						rpoNum, //DOC_NUM
						BigDecimal.ZERO, //FORE_VAL
						tmp.getField("ORG_PAY_VAL").getNumber().multiply(sign), //POINT_VAL
						batchKey, //BATCH_KEY
						errMsg))
						throw new Exception((String) errMsg.value);					
				}
			}
	
			//Cashier cash books.
			boolean isCcEnabled = false;
			boolean isSftEnabled = false;
			// CC_ENABLED turns on the cashier cash book and CT_DEP the shop cash book for this
			// shop; a shop with no SHOP row books neither.
			s.prepare("SELECT CC_ENABLED, CT_DEP FROM SHOP WHERE SHOP_ID = :SHOP_ID");
			s.setBigDecimal("SHOP_ID", shopId);
			rs = s.executeQuery();
			if(rs.next()){
				isCcEnabled = BoolStr.getBoolean(rs.getString("CC_ENABLED"));
				isSftEnabled = BoolStr.getBoolean(rs.getString("CT_DEP"));
			}
			if(isCcEnabled){
				// Excluded pay modes are built into a comma list of PAY_MODE_ID values. Example:
				// CASHIER_CASH_EXCLUDED_PAY_MODES 'A;B' resolving to ids 3 and 7 gives '3,7' and
				// the clause NOT IN (3,7). Each code must resolve, or its lookup message is
				// thrown.
				String excludePayModes = "";
				String cashierExcludeList = sysParams
								.getValue("CASHIER_CASH_EXCLUDED_PAY_MODES");
				if(cashierExcludeList.length() > 0){
					String[] payModeCodes = cashierExcludeList.split(";");
					RecordSet[] sets = new RecordSet[2];
					sets[0] = new RecordSet();
					holder.value = sets;
					for(int i = 0; i < payModeCodes.length; ++i){
						if(!payModes.get(payModeCodes[i], holder, errMsg))
							throw new Exception((String) errMsg.value);
						BigDecimal payModeId = ((RecordSet[]) holder.value)[0]
						                          .getRecord(0).getField("PAY_MODE_ID").getNumber();
						if(excludePayModes.length() > 0)
							excludePayModes += ",";
						excludePayModes += payModeId;	
					}
				}
	
				CashierCashBookerHome cab =
					WaiterFactory.getWaiter(CashierCashBookerHome.class);
				// Lines are summed by pay mode and currency using ORG_PAY_VAL, giving one cashier
				// booking per pair. Example: two lines of mode 3 and currency 1 for 10 and 15 make
				// one call of 25, or of -25 when isPending.
				s.prepare("SELECT A.PAY_MODE_ID, A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM " + 
						  payTableName + " A " +
						  "WHERE A.RPO_NUM = :RPO_NUM " +
						  (excludePayModes.length() > 0 ?
							  "AND A.PAY_MODE_ID NOT IN (" + excludePayModes + ") " : "") +
						  "GROUP BY A.PAY_MODE_ID, A.CURR_ID");
				s.setString("RPO_NUM", rpoNum);
				rs = s.executeQuery();
				while(rs.next()){
					// The cashier book is keyed by shop and cashierId, which every caller fills
					// with the order's OPR_ID.
					if(!cab.updateBalance(
							shopId,
							cashierId,
							rs.getBigDecimal("PAY_MODE_ID"), //PAY_MODE_ID
							rs.getBigDecimal("CURR_ID"), //CURR_ID
							rs.getBigDecimal("PAY_VAL").multiply(sign), //PAY_VAL							
							errMsg)
						)
						throw new Exception((String) errMsg.value);
				}
				rs.close();
			}
			
			//Shop Cash books.
			if(isSftEnabled){
				// Exclusions are built the same way as for cashier cash, from
				// SHOP_CASH_EXCLUDED_PAY_MODES.
				String excludePayModes = "";
				String shopExcludeList = sysParams
								.getValue("SHOP_CASH_EXCLUDED_PAY_MODES");
				if(shopExcludeList.length() > 0){
					String[] payModeCodes = shopExcludeList.split(";");
					RecordSet[] sets = new RecordSet[2];
					sets[0] = new RecordSet();
					holder.value = sets;
					for(int i = 0; i < payModeCodes.length; ++i){
						if(!payModes.get(payModeCodes[i], holder, errMsg))
							throw new Exception((String) errMsg.value);
						BigDecimal payModeId = ((RecordSet[]) holder.value)[0]
						                          .getRecord(0).getField("PAY_MODE_ID").getNumber();
						if(excludePayModes.length() > 0)
							excludePayModes += ",";
						excludePayModes += payModeId;	
					}
				}
	
				ShopCashBookerHome cab =
					WaiterFactory.getWaiter(ShopCashBookerHome.class);
				// Shop cash is summed per currency only, across all pay modes not excluded.
				s.prepare("SELECT A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM " + 
						   payTableName + " A " +
						   "WHERE  A.RPO_NUM = :RPO_NUM " +
						   (excludePayModes.length() > 0 ?
							   "AND A.PAY_MODE_ID NOT IN (" + excludePayModes + ") " : "") +
						   "GROUP BY A.CURR_ID");
				s.setString("RPO_NUM", rpoNum);
				rs = s.executeQuery();
				while(rs.next()){
					// Each currency total is booked with document class RPO, companyId as document
					// unit and the order number, signed by isPending, under the caller's batch
					// key.
					if(!cab.updateBalance(
							companyId,
							shopId,
							bookDate,
							"RPO", //DOC_CLASS
							companyId,
							rpoNum, //DOC_NUM
							rs.getBigDecimal("CURR_ID"), //CURR_ID
							rs.getBigDecimal("PAY_VAL").multiply(sign), //PAY_VAL 
							BigDecimal.ZERO,
							null,
							batchKey, //BATCH_KEY
							errMsg)
						)
						throw new Exception((String) errMsg.value);
				}
				rs.close();
			}
		}
	}

	/**
	 * Header query. The derived table A keeps orders whose UNIT_ID is the bound unit or that have
	 * any RPO_OP step whose OP_UNIT_ID or CPD_UNIT_ID is that unit. Outer joins add unit, product,
	 * brand, person, warehouse and fiscal unit names and codes, and OP attaches the step numbered
	 * LAST_STEP_NUM. getStructure, get and list build the same select list and joins inline.
	 */
	private static final String repairOrderQuery = "SELECT A.UNIT_ID, A.RPO_NUM, B.UNIT_NAME, B.UNIT_CODE, "
			+ "A.DOC_DATE, A.REP_KIND, A.UNIT_HIER_ID,"
			+ "E.PROD_CODE, A.RLB_NUM, A.STL_RLB_NUM, F.PROD_NAME, F.BRAND_ID,  A.IS_CMS, A.REP_TRK_NUM, A.REP_PROD_ID, A.REP_PROD_UID, A.REP_PROD_VAL, A.REP_REQM, "
			+ "A.REQD_DATE, A.APLCT_DESC, A.URGENT, A.TRBL_KIND, A.TRBL_TYPE,"
			+ "T.TRBL_NAME, A.TRBL_DESC, A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, A.REPAIRER, A.REP_MTHD, A.REP_DESC, A.RPL_PROD_ID, A.RPL_PROD_UID, A.RPL_PROD_VAL, "
			+ "A.REP_FEE, A.VAL_DIFF, A.STL_VAL, A.SP_TH_VAL, A.EST_FEE, A.PAID_IN_ADV, A.PP_TH_VAL, A.SMT_MODE, A.SMT_TRK_NUM,"
			+ " A.CARD_NUM, A.RTN_MODE, A.RTN_TRK_NUM, A.CUST_ID, G.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, A.CUST_OWNER_ID, A.CUST_TEL_NUM, A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY,"
			+ " A.DELIV_DIST, A.DELIV_ADDR,"
			+ " A.REG_WAREH_ID, C.UNIT_NUM AS REG_WAREH_NUM, D.UNIT_NAME AS REG_WAREH_NAME,"
			+ " A.RT_WAREH_ID, C2.UNIT_NUM AS RT_WAREH_NUM, R.UNIT_NAME AS RT_WAREH_NAME,"
			+ " A.STL_WAREH_ID, C3.UNIT_NUM AS STL_WAREH_NUM, S.UNIT_NAME AS STL_WAREH_NAME,"
			+ " A.JDG_WAREH_ID, A.REP_WAREH_ID, A.RCL_WAREH_ID, A.RIS_WAREH_ID,"
			+ " A.REG_FSCL_DATE, A.STL_FSCL_DATE,"
			+ "E1.PROD_CODE AS RPL_PROD_CODE, F1.PROD_NAME AS RPL_PROD_NAME,"
			+ " A.REG_FSCL_UNIT_ID, M.UNIT_CODE AS REG_FSCL_UNIT_CODE, M.UNIT_NAME AS REG_FSCL_UNIT_NAME,"
			+ " A.STL_FSCL_UNIT_ID, N.UNIT_CODE AS STL_FSCL_UNIT_CODE, N.UNIT_NAME AS STL_FSCL_UNIT_NAME,"
			+ " A.REP_FSCL_UNIT_ID, Q.UNIT_CODE AS REP_FSCL_UNIT_CODE, Q.UNIT_NAME AS REP_FSCL_UNIT_NAME,"
			+ " A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, A.OP_TIME,"
			+ " A.STLR_ID, O.PRSNL_NUM AS STLR_NUM, P.FULL_NAME AS STLR_NAME, A.STL_TIME,"
			+ " A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS,"
			+ " A.LAST_STEP_NUM, OP.OP_WAREH_ID, OP.OP_UNIT_ID, OP.CPD_UNIT_ID, OP.CPD_WAREH_ID, OP.RPO_OP, OP.IS_REV AS IS_REV,"
			+ "OP.REMARKS AS OP_REMARKS, A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, A.RPO_ATTR_1, A.RPO_ATTR_2"
			+ " FROM (((((((((((((((((((((((((("
			+ "SELECT A1.UNIT_ID, A1.RPO_NUM, A1.DOC_DATE, A1.REP_KIND, A1.UNIT_HIER_ID, A1.RLB_NUM, A1.STL_RLB_NUM, A1.IS_CMS, A1.REP_TRK_NUM, A1.REP_PROD_ID, A1.REP_PROD_UID,"
			+ " A1.REP_PROD_VAL, A1.REP_REQM, A1.REQD_DATE, A1.APLCT_DESC, A1.URGENT, A1.TRBL_KIND, A1.TRBL_TYPE, A1.TRBL_DESC, A1.JDG_RSLT, A1.STL_REP_KIND, A1.RSP_PTY,"
			+ " A1.REPAIRER, A1.REP_MTHD, A1.REP_DESC, A1.RPL_PROD_ID, A1.RPL_PROD_UID, A1.RPL_PROD_VAL, A1.REP_FEE, A1.VAL_DIFF, A1.STL_VAL,"
			+ " A1.SP_TH_VAL, A1.EST_FEE, A1.PAID_IN_ADV, A1.PP_TH_VAL, A1.SMT_MODE, A1.SMT_TRK_NUM, A1.CARD_NUM, A1.RTN_MODE, A1.RTN_TRK_NUM,"
			+ "A1.CUST_ID, A1.CUST_NAME, A1.CUST_OWNER_ID, A1.CUST_TEL_NUM, A1.DELIV_PSTD, A1.DELIV_PVN, A1.DELIV_CTY, A1.DELIV_DIST, A1.DELIV_ADDR,"
			+ " A1.REG_WAREH_ID, A1.RT_WAREH_ID, A1.STL_WAREH_ID, A1.JDG_WAREH_ID, A1.REP_WAREH_ID, A1.RCL_WAREH_ID, A1.RIS_WAREH_ID,"
			+ " A1.REG_FSCL_DATE, A1.STL_FSCL_DATE, A1.REG_FSCL_UNIT_ID, A1.STL_FSCL_UNIT_ID, A1.REP_FSCL_UNIT_ID, A1.OPR_ID,"
			+ "A1.OP_TIME, A1.STLR_ID, A1.STL_TIME, A1.EFFECTIVE, A1.PROGRESS, A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, A1.LAST_STEP_NUM,"
			+ "A1.DS_STLD, A1.RT_STLD, A1.FEE_STLD, A1.MON_STLD, A1.RPO_ATTR_1, A1.RPO_ATTR_2"
			+ " FROM RPO A1" + " WHERE A1.UNIT_ID =:UNIT_ID"
			+ " OR EXISTS (SELECT 1 FROM RPO_OP OL"
			+ " WHERE OL.RPO_NUM= A1.RPO_NUM AND (OL.OP_UNIT_ID = :OP_UNIT_ID OR OL.CPD_UNIT_ID = :CPD_UNIT_ID))) A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN PRODUCT E ON (A.REP_PROD_ID =E.PROD_ID))" + " LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN PRODUCT E1 ON (A.RPL_PROD_ID =E1.PROD_ID))"
			+ " LEFT OUTER JOIN PROD_CLS F1 ON (E1.PROD_CLS_ID = F1.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.CUST_OWNER_ID = G.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.STLR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL P ON (A.STLR_ID = P.PRSNL_ID))"
			+ " LEFT OUTER JOIN WAREH D1 ON (A.REG_WAREH_ID = D1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT D ON (A.REG_WAREH_ID = D.UNIT_ID))"
			+ " LEFT OUTER JOIN WAREH R1 ON (A.RT_WAREH_ID = R1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C2 ON (R1.WAREH_ID = C2.UNIT_ID AND R1.OWNER_ID = C2.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT R ON (A.RT_WAREH_ID = R.UNIT_ID))"
			+ " LEFT OUTER JOIN WAREH S1 ON (A.STL_WAREH_ID = S1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C3 ON (S1.WAREH_ID = C3.UNIT_ID AND S1.OWNER_ID = C3.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT S ON (A.STL_WAREH_ID = S.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT M ON (A.REG_FSCL_UNIT_ID = M.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT N ON (A.STL_FSCL_UNIT_ID = N.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT Q ON (A.REP_FSCL_UNIT_ID = Q.UNIT_ID))"
			+ " LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE))"
			+ " LEFT OUTER JOIN RPO_OP OP ON (OP.RPO_NUM = A.RPO_NUM AND OP.STEP_NUM = A.LAST_STEP_NUM))";

	/**
	 * Prepayment lines with card columns. The M join requires M.CARD_NUM to equal the line's
	 * CARD_NUM and also be null, which SQL never satisfies, so CARD_PSWD is always NULL while the
	 * column is still present. B supplies the card's customer, owner and DA_ID.
	 */
	private static final String prepayQuery = "SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, A.CURR_ID, "
			+ "A.CARD_NUM, A.ORG_PAY_VAL, A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, "
			+ "A.REF_NUM, A.SWF_NUM, A.CARD_VALD, B.CUST_ID, B.OWNER_ID, B.DA_ID, M.CARD_PSWD"
			+ " FROM ((RPO_PPY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL))"
			+ " LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))";

	/**
	 * Same as the prepayment query, over the settlement lines in RPO_SPY.
	 */
	private static final String payQuery = "SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, A.CURR_ID, "
			+ "A.CARD_NUM, A.ORG_PAY_VAL, A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, "
			+ "A.REF_NUM, A.SWF_NUM, A.CARD_VALD, B.CUST_ID, B.OWNER_ID, B.DA_ID, M.CARD_PSWD"
			+ " FROM ((RPO_SPY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL))"
			+ " LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))";

	/**
	 * Operation steps with the names and codes of the operating and counterpart units and
	 * warehouses, the product, the related document's unit, the operator and the trouble type.
	 */
	private static final String operationQuery = "SELECT A.RPO_NUM, A.STEP_NUM, A.OP_UNIT_ID, A.OP_WAREH_ID,"
			+ " B.UNIT_CODE AS OP_UNIT_NUM, B.UNIT_NAME AS OP_UNIT_NAME, A.RPO_OP, C.UNIT_NUM AS OP_WAREH_NUM, D.UNIT_NAME AS OP_WAREH_NAME,"
			+ " A.IS_REV,"
			+ " A.CPD_UNIT_ID, E.UNIT_CODE AS CPD_UNIT_NUM, E.UNIT_NAME AS CPD_UNIT_NAME,"
			+ " A.CPD_WAREH_ID, F.UNIT_NUM AS CPD_WAREH_NUM, G.UNIT_NAME AS CPD_WAREH_NAME,"
			+ " A.PROD_ID, J.PROD_CODE, K.PROD_NAME,"
			+ " A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, R.UNIT_CODE AS REL_DOC_UNIT_CODE, R.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM,"
			+ " A.TRBL_KIND, A.TRBL_TYPE, T.TRBL_NAME,"
			+ " A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY,"
			+ " A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, I.FULL_NAME AS OPR_NAME,"
			+ " A.OP_TIME, A.REMARKS " + " FROM ((((((((((((((RPO_OP A LEFT OUTER JOIN SYS_UNIT B ON (A.OP_UNIT_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN WAREH D1 ON (A.OP_WAREH_ID = D1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT D ON (A.OP_WAREH_ID = D.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT E ON (A.CPD_UNIT_ID = E.UNIT_ID))"
			+ " LEFT OUTER JOIN WAREH G1 ON (A.CPD_WAREH_ID = G1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT G ON (A.CPD_WAREH_ID = G.UNIT_ID))"
			+ " LEFT OUTER JOIN PRODUCT J ON (A.PROD_ID =J.PROD_ID))"
			+ " LEFT OUTER JOIN PROD_CLS K ON (J.PROD_CLS_ID = K.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.OP_UNIT_ID = H.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT R ON (A.REL_DOC_UNIT_ID = R.UNIT_ID))" + " LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE))";

	/*
	 * The following command lines are part of the interface methods.
	 */

	// Fills in the empty record-set structures for repair orders, their two
	// payment tables and their operation steps.
	public boolean getStructure(
			VariantHolder<Object> records, VariantHolder<String> errors)
		throws RemoteException {
		// Slot order is fixed: 0 header, 1 RPO_PPY, 2 RPO_SPY, 3 RPO_OP. A caller may pass its own
		// array and leave slots null to skip them.
		try {
			// With no array supplied, four TransientRecordSets are created and handed back through
			// records.
			if (records.value == null) {
				records.value = new RecordSet[] {
					new TransientRecordSet(),
					new TransientRecordSet(),
					new TransientRecordSet(),
					new TransientRecordSet()};
			}

			RecordSet rpo = ((RecordSet [])records.value)[0];
			RecordSet ppy = ((RecordSet [])records.value)[1];
			RecordSet spy = ((RecordSet [])records.value)[2];
			RecordSet rpoOp = ((RecordSet [])records.value)[3];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// WHERE 1 = 2 returns no rows, so loading the result only gives the record set its
			// columns and types.
			if (rpo != null) {
				st.prepare("SELECT A.UNIT_ID, A.RPO_NUM, B.UNIT_NAME, "
						+ "B.UNIT_CODE, A.DOC_DATE, A.REP_KIND, A.UNIT_HIER_ID,"
						+ "E.PROD_CODE, A.RLB_NUM, A.STL_RLB_NUM, F.PROD_NAME, F.BRAND_ID, "
						+ " A.IS_CMS, A.REP_TRK_NUM, A.REP_PROD_ID, A.REP_PROD_UID, "
						+ "A.REP_PROD_VAL, A.REP_REQM, A.REQD_DATE, A.APLCT_DESC, "
						+ "A.URGENT, A.TRBL_KIND, A.TRBL_TYPE,T.TRBL_NAME, A.TRBL_DESC, A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, "
						+ "A.REPAIRER, A.REP_MTHD, A.REP_DESC, A.RPL_PROD_ID, "
						+ "A.RPL_PROD_UID, A.RPL_PROD_VAL, A.REP_FEE, "
						+ "A.VAL_DIFF, A.STL_VAL, A.SP_TH_VAL, A.EST_FEE, "
						+ "A.PAID_IN_ADV, A.PP_TH_VAL, A.SMT_MODE, "
						+ "A.SMT_TRK_NUM, A.CARD_NUM, A.RTN_MODE, "
						+ "A.RTN_TRK_NUM, "
						+ "A.CUST_ID, G.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, "
						+ "A.CUST_OWNER_ID, A.CUST_TEL_NUM, A.DELIV_PSTD, "
						+ "A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, "
						+ "A.REG_WAREH_ID, C.UNIT_NUM AS REG_WAREH_NUM, D.UNIT_NAME AS REG_WAREH_NAME, "
						+ "A.RT_WAREH_ID, C2.UNIT_NUM AS RT_WAREH_NUM, R.UNIT_NAME AS RT_WAREH_NAME, "
						+ "A.STL_WAREH_ID, C3.UNIT_NUM AS STL_WAREH_NUM, S.UNIT_NAME AS STL_WAREH_NAME, "
						+ "A.JDG_WAREH_ID, A.REP_WAREH_ID, A.RCL_WAREH_ID, "
						+ "A.RIS_WAREH_ID, A.REG_FSCL_DATE, A.STL_FSCL_DATE,"
						+ "E1.PROD_CODE AS RPL_PROD_CODE, F1.PROD_NAME AS RPL_PROD_NAME, "
						+ "A.REG_FSCL_UNIT_ID, M.UNIT_CODE AS REG_FSCL_UNIT_CODE, "
						+ "M.UNIT_NAME AS REG_FSCL_UNIT_NAME, A.STL_FSCL_UNIT_ID, "
						+ "N.UNIT_CODE AS STL_FSCL_UNIT_CODE, N.UNIT_NAME AS STL_FSCL_UNIT_NAME, "
						+ "A.REP_FSCL_UNIT_ID, Q.UNIT_CODE AS REP_FSCL_UNIT_CODE, "
						+ "Q.UNIT_NAME AS REP_FSCL_UNIT_NAME, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, "
						+ "L.FULL_NAME AS OPR_NAME, A.OP_TIME, "
						+ "A.STLR_ID, O.PRSNL_NUM AS STLR_NUM, "
						+ "P.FULL_NAME AS STLR_NAME, A.STL_TIME, "
						+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, "
						+ "A.REMARKS, A.LAST_STEP_NUM, "
						+ "OP.OP_WAREH_ID, OP.OP_UNIT_ID, OP.CPD_UNIT_ID, OP.CPD_WAREH_ID, OP.RPO_OP, OP.IS_REV AS IS_REV,"
						+ "OP.REMARKS AS OP_REMARKS, "
						+ "A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, "
						+ "A.RPO_ATTR_1, A.RPO_ATTR_2 "
						+ "FROM ((((((((((((((((((((((((("
						+ "("
						+ "SELECT A1.UNIT_ID, A1.RPO_NUM, A1.DOC_DATE, A1.REP_KIND, "
						+ "A1.UNIT_HIER_ID, A1.RLB_NUM, A1.STL_RLB_NUM, "
						+ "A1.IS_CMS, A1.REP_TRK_NUM, A1.REP_PROD_ID, "
						+ "A1.REP_PROD_UID, A1.REP_PROD_VAL, A1.REP_REQM, "
						+ "A1.REQD_DATE, A1.APLCT_DESC, A1.URGENT, A1.TRBL_KIND, A1.TRBL_TYPE, A1.TRBL_DESC, "
						+ "A1.JDG_RSLT, A1.STL_REP_KIND, A1.RSP_PTY, A1.REPAIRER, "
						+ "A1.REP_MTHD, A1.REP_DESC, A1.RPL_PROD_ID, "
						+ "A1.RPL_PROD_UID, A1.RPL_PROD_VAL, A1.REP_FEE, "
						+ "A1.VAL_DIFF, A1.STL_VAL, A1.SP_TH_VAL, A1.EST_FEE, "
						+ "A1.PAID_IN_ADV, A1.PP_TH_VAL, A1.SMT_MODE, "
						+ "A1.SMT_TRK_NUM, A1.CARD_NUM, A1.RTN_MODE, "
						+ "A1.RTN_TRK_NUM,"
						+ "A1.CUST_ID, A1.CUST_NAME, "
						+ "A1.CUST_OWNER_ID, A1.CUST_TEL_NUM, A1.DELIV_PSTD, "
						+ "A1.DELIV_PVN, A1.DELIV_CTY, A1.DELIV_DIST, A1.DELIV_ADDR, "
						+ "A1.REG_WAREH_ID, "
						+ "A1.RT_WAREH_ID, "
						+ "A1.STL_WAREH_ID, "
						+ "A1.JDG_WAREH_ID, A1.REP_WAREH_ID, A1.RCL_WAREH_ID, "
						+ "A1.RIS_WAREH_ID, A1.REG_FSCL_DATE, A1.STL_FSCL_DATE, "
						+ "A1.REG_FSCL_UNIT_ID, A1.STL_FSCL_UNIT_ID, "
						+ "A1.REP_FSCL_UNIT_ID, A1.OPR_ID,"
						+ "A1.OP_TIME, A1.STLR_ID, "
						+ "A1.STL_TIME, A1.EFFECTIVE, A1.PROGRESS, A1.SUSPENDED, A1.CANCELLED, "
						+ "A1.REMARKS, A1.LAST_STEP_NUM,"
						+ "A1.DS_STLD, A1.RT_STLD, A1.FEE_STLD, A1.MON_STLD, "
						+ "A1.RPO_ATTR_1, A1.RPO_ATTR_2 "
						+ "FROM RPO A1 "
						+ "WHERE A1.UNIT_ID =:UNIT_ID "
						+ "OR EXISTS (SELECT 1 FROM RPO_OP OL "
						+ "WHERE OL.RPO_NUM= A1.RPO_NUM "
						+ "AND (OL.OP_UNIT_ID = :OP_UNIT_ID "
						+ "OR OL.CPD_UNIT_ID = :CPD_UNIT_ID))"
						+ ") A INNER JOIN SYS_UNIT B "
						+ "ON (A.UNIT_ID = B.UNIT_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E ON (A.REP_PROD_ID =E.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
						+ "LEFT OUTER JOIN PRODUCT E1 ON (A.RPL_PROD_ID =E1.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS F1 ON (E1.PROD_CLS_ID = F1.PROD_CLS_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID "
						+ "AND A.CUST_OWNER_ID = G.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K "
						+ "ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL_OWNER O "
						+ "ON (A.STLR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL P ON (A.STLR_ID = P.PRSNL_ID)) "
						+ "LEFT OUTER JOIN WAREH D1 ON (A.REG_WAREH_ID = D1.WAREH_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID"
						+ " = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT D ON (A.REG_WAREH_ID = D.UNIT_ID)) "
						+ "LEFT OUTER JOIN WAREH R1 ON (A.RT_WAREH_ID = R1.WAREH_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT_OWNER C2 ON (R1.WAREH_ID"
						+ " = C2.UNIT_ID AND R1.OWNER_ID = C2.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT R ON (A.RT_WAREH_ID = R.UNIT_ID)) "
						+ "LEFT OUTER JOIN WAREH S1 ON (A.STL_WAREH_ID = S1.WAREH_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT_OWNER C3 ON (S1.WAREH_ID"
						+ " = C3.UNIT_ID AND S1.OWNER_ID = C3.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT S ON (A.STL_WAREH_ID = S.UNIT_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT M ON (A.REG_FSCL_UNIT_ID = M.UNIT_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT N ON (A.STL_FSCL_UNIT_ID = N.UNIT_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT Q ON (A.REP_FSCL_UNIT_ID = Q.UNIT_ID)) "
						+ "LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) "
						+ "LEFT OUTER JOIN RPO_OP OP "
						+ "ON (OP.RPO_NUM = A.RPO_NUM AND OP.STEP_NUM = A.LAST_STEP_NUM)) "
						+ "WHERE 1 = 2");
				// The named parameters of the unit filter must still be bound even though no row
				// can match.
				BigDecimal owner = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");

				st.setBigDecimal("UNIT_ID", owner);
				st.setBigDecimal("OP_UNIT_ID", owner);
				st.setBigDecimal("CPD_UNIT_ID", owner);
                
				RecordSetHelper.loadFromResultSet(st.executeQuery(), rpo);
			}

			if (ppy != null) {
				st.prepare("SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, "
						+ "A.CURR_ID, A.CARD_NUM, A.ORG_PAY_VAL, A.EXCH_RATE, "
						+ "A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, "
						+ "A.CARD_VALD, B.CUST_ID, B.OWNER_ID, "
						+ "B.DA_ID, M.CARD_PSWD "
						+ "FROM ((RPO_PPY A "
						+ "LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM "
						+ "AND M.CARD_NUM IS NULL)) "
						+ "LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) "
						+ "WHERE 1 = 2");
				// The prepayment layout includes CARD_PSWD from the M join, which never matches,
				// so the column exists without data.
				RecordSetHelper.loadFromResultSet(st.executeQuery(), ppy);
			}

			if (spy != null) {
				st.prepare("SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, "
						+ "A.CURR_ID, A.CARD_NUM, A.ORG_PAY_VAL, "
						+ "A.EXCH_RATE, A.PAY_VAL, "
						+ "A.TH_RATE, A.REF_NUM, A.SWF_NUM, "
						+ "A.CARD_VALD, B.CUST_ID, B.OWNER_ID, B.DA_ID, M.CARD_PSWD "
						+ "FROM ((RPO_SPY A "
						+ "LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM "
						+ "AND M.CARD_NUM IS NULL)) "
						+ "LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) "
						+ "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), spy);
			}

			if (rpoOp != null) {
				st.prepare("SELECT A.RPO_NUM, A.STEP_NUM, A.OP_UNIT_ID, "
						+ "A.OP_WAREH_ID, B.UNIT_CODE AS OP_UNIT_NUM, "
						+ "B.UNIT_NAME AS OP_UNIT_NAME, A.RPO_OP, "
						+ "C.UNIT_NUM AS OP_WAREH_NUM, "
						+ "D.UNIT_NAME AS OP_WAREH_NAME, A.IS_REV, "
						+ "A.CPD_UNIT_ID, E.UNIT_CODE AS CPD_UNIT_NUM, "
						+ "E.UNIT_NAME AS CPD_UNIT_NAME, A.CPD_WAREH_ID, "
						+ "F.UNIT_NUM AS CPD_WAREH_NUM, "
						+ "G.UNIT_NAME AS CPD_WAREH_NAME, "
						+ "A.PROD_ID, J.PROD_CODE, K.PROD_NAME, A.REL_DOC_TYPE, "
						+ "A.REL_DOC_UNIT_ID, R.UNIT_CODE AS REL_DOC_UNIT_CODE, R.UNIT_NAME AS REL_DOC_UNIT_NAME, "
						+ "A.REL_DOC_NUM, "
						+ "A.TRBL_KIND, A.TRBL_TYPE, T.TRBL_NAME, A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, "
						+ "A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, I.FULL_NAME AS OPR_NAME, "
						+ "A.OP_TIME, A.REMARKS  "
						+ "FROM ((((((((((((((RPO_OP A "
						+ "LEFT OUTER JOIN SYS_UNIT B ON (A.OP_UNIT_ID = B.UNIT_ID)) "
						+ "LEFT OUTER JOIN WAREH D1 ON (A.OP_WAREH_ID = D1.WAREH_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID"
						+ " = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT D ON (A.OP_WAREH_ID = D.UNIT_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT E ON (A.CPD_UNIT_ID = E.UNIT_ID)) "
						+ "LEFT OUTER JOIN WAREH G1 ON (A.CPD_WAREH_ID = G1.WAREH_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID"
						+ " = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT G ON (A.CPD_WAREH_ID = G.UNIT_ID)) "
						+ "LEFT OUTER JOIN PRODUCT J ON (A.PROD_ID =J.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS K ON (J.PROD_CLS_ID = K.PROD_CLS_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL_OWNER H "
						+ "ON (A.OPR_ID = H.PRSNL_ID AND A.OP_UNIT_ID = H.OWNER_ID)) "
						+ "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) "
						+ "LEFT OUTER JOIN SYS_UNIT R ON (A.REL_DOC_UNIT_ID = R.UNIT_ID)) "
						+ "LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) "
						+ "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), rpoOp);
			}

			return true;
		} catch (Exception ex) {
			// Errors go to errors without a rollback, since nothing was written.
			ExceptionFormat.format(ex, errors);

			return false;
		}
	}

	/**
	 * Loads a repair order's header, prepayment, settlement payment and operation records
	 * for the given document number and reports when the document does not exist.
	 */
	public boolean get(Object docNo, VariantHolder<Object> recordSets,
										 VariantHolder<String> message) throws RemoteException {
		try {
			String rpoNum = (String) docNo;

			// A null recordSets asks only whether the order is visible; a holder with no array
			// gets four TransientRecordSets in slot order header, prepayments, settlement
			// payments, steps.
			if (recordSets != null && recordSets.value == null) {
				recordSets.value = new RecordSet[] {
											 new TransientRecordSet(),
											 new TransientRecordSet(),
											 new TransientRecordSet(),
											 new TransientRecordSet() };
			}

			// Null slots are skipped, which add and modify use to reload only the header and the
			// steps after confirm.
			RecordSet rpo = recordSets != null ?
											( (RecordSet[]) recordSets.value)[0] : null;
			RecordSet rpoPpy = recordSets != null ?
												 ( (RecordSet[]) recordSets.value)[1] : null;
			RecordSet rpoSpy = recordSets != null ?
												 ( (RecordSet[]) recordSets.value)[2] : null;
			RecordSet rpoOp = recordSets != null ?
												( (RecordSet[]) recordSets.value)[3] : null;
			NamedStatement ns;

			ns = new NamedStatement(TxUnit.getConnection());

			// Same unit filter as the list: the order must belong to the session unit or have a
			// step done by or passed to it. An order outside that filter is reported as not
			// existing.
			ns.prepare("SELECT A.UNIT_ID, A.RPO_NUM, B.UNIT_NAME, B.UNIT_CODE, " +
								 "A.DOC_DATE, A.REP_KIND, A.UNIT_HIER_ID," +
								 "E.PROD_CODE, A.RLB_NUM, A.STL_RLB_NUM, F.PROD_NAME, F.BRAND_ID, "
								 +
								 " A.IS_CMS, A.REP_TRK_NUM, A.REP_PROD_ID, A.REP_PROD_UID, A.REP_PROD_VAL, A.REP_REQM, "
								 +
								 "A.REQD_DATE, A.APLCT_DESC, A.URGENT, A.TRBL_KIND, A.TRBL_TYPE,T.TRBL_NAME, A.TRBL_DESC, "
								 +
								 "A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, A.REPAIRER, A.REP_MTHD, A.REP_DESC, A.RPL_PROD_ID, A.RPL_PROD_UID, "
								 +
								 "A.RPL_PROD_VAL, A.REP_FEE, A.VAL_DIFF, A.STL_VAL, A.SP_TH_VAL, A.EST_FEE, A.PAID_IN_ADV, A.PP_TH_VAL, "
								 +
								 "A.SMT_MODE, A.SMT_TRK_NUM, A.CARD_NUM, A.RTN_MODE, A.RTN_TRK_NUM, " +
								 "A.CUST_ID, G.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, A.CUST_OWNER_ID, A.CUST_TEL_NUM, " +
								 "A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, " +
								 "A.REG_WAREH_ID, C.UNIT_NUM AS REG_WAREH_NUM, D.UNIT_NAME AS REG_WAREH_NAME, " +
								 "A.RT_WAREH_ID, C2.UNIT_NUM AS RT_WAREH_NUM, R.UNIT_NAME AS RT_WAREH_NAME, " +
								 "A.STL_WAREH_ID, C3.UNIT_NUM AS STL_WAREH_NUM, S.UNIT_NAME AS STL_WAREH_NAME, " +
								 "A.JDG_WAREH_ID, A.REP_WAREH_ID, A.RCL_WAREH_ID, A.RIS_WAREH_ID, " +
								 "A.REG_FSCL_DATE, A.STL_FSCL_DATE," +
								 "E1.PROD_CODE AS RPL_PROD_CODE, F1.PROD_NAME AS RPL_PROD_NAME, " +
								 "A.REG_FSCL_UNIT_ID, M.UNIT_CODE AS REG_FSCL_UNIT_CODE, M.UNIT_NAME AS REG_FSCL_UNIT_NAME, " +
								 "A.STL_FSCL_UNIT_ID, N.UNIT_CODE AS STL_FSCL_UNIT_CODE, N.UNIT_NAME AS STL_FSCL_UNIT_NAME, " +
								 "A.REP_FSCL_UNIT_ID, Q.UNIT_CODE AS REP_FSCL_UNIT_CODE, Q.UNIT_NAME AS REP_FSCL_UNIT_NAME, " +
								 "A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, A.OP_TIME, "
								 +
								 "A.STLR_ID, O.PRSNL_NUM AS STLR_NUM, P.FULL_NAME AS STLR_NAME, A.STL_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS, A.LAST_STEP_NUM, "
								 +
								 "OP.OP_WAREH_ID, OP.OP_UNIT_ID, OP.CPD_UNIT_ID, OP.CPD_WAREH_ID, OP.RPO_OP, OP.IS_REV AS IS_REV," +
								 "OP.REMARKS AS OP_REMARKS, " +
								 "A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, " +
								 "A.RPO_ATTR_1, A.RPO_ATTR_2 " +
								 "FROM (((((((((((((((((((((((((" +
								 "(SELECT A1.UNIT_ID, A1.RPO_NUM, A1.DOC_DATE, A1.REP_KIND, A1.UNIT_HIER_ID, " +
								 "A1.RLB_NUM, A1.STL_RLB_NUM, A1.IS_CMS, A1.REP_TRK_NUM, A1.REP_PROD_ID, A1.REP_PROD_UID, " +
								 "A1.REP_PROD_VAL, A1.REP_REQM, A1.REQD_DATE, A1.APLCT_DESC, A1.URGENT, A1.TRBL_KIND, " +
								 "A1.TRBL_TYPE, A1.TRBL_DESC, A1.JDG_RSLT, A1.STL_REP_KIND, A1.RSP_PTY, A1.REPAIRER, " +
								 "A1.REP_MTHD, A1.REP_DESC, A1.RPL_PROD_ID, A1.RPL_PROD_UID, A1.RPL_PROD_VAL, " +
								 "A1.REP_FEE, A1.VAL_DIFF, A1.STL_VAL, A1.SP_TH_VAL, A1.EST_FEE, A1.PAID_IN_ADV, " +
								 "A1.PP_TH_VAL, A1.SMT_MODE, A1.SMT_TRK_NUM, A1.CARD_NUM, A1.RTN_MODE, A1.RTN_TRK_NUM," +
								 "A1.CUST_ID, A1.CUST_NAME, A1.CUST_OWNER_ID, A1.CUST_TEL_NUM, " +
								 "A1.DELIV_PSTD, A1.DELIV_PVN, A1.DELIV_CTY, A1.DELIV_DIST, A1.DELIV_ADDR, " +
								 "A1.REG_WAREH_ID, A1.RT_WAREH_ID, A1.STL_WAREH_ID, A1.JDG_WAREH_ID, A1.REP_WAREH_ID, A1.RCL_WAREH_ID, A1.RIS_WAREH_ID, " +
								 "A1.REG_FSCL_DATE, A1.STL_FSCL_DATE, A1.REG_FSCL_UNIT_ID, A1.STL_FSCL_UNIT_ID, A1.REP_FSCL_UNIT_ID, " +
								 "A1.OPR_ID," +
								 "A1.OP_TIME, A1.STLR_ID, A1.STL_TIME, A1.EFFECTIVE, A1.PROGRESS, A1.SUSPENDED, A1.CANCELLED, " +
								 "A1.REMARKS, A1.LAST_STEP_NUM," +
								 "A1.DS_STLD, A1.RT_STLD, A1.FEE_STLD, A1.MON_STLD, " +
								 "A1.RPO_ATTR_1, A1.RPO_ATTR_2 " +
								 "FROM RPO A1 WHERE A1.UNIT_ID =:UNIT_ID " +
								 "OR EXISTS (SELECT 1 FROM RPO_OP OL WHERE OL.RPO_NUM= A1.RPO_NUM AND " +
								 "(OL.OP_UNIT_ID = :OP_UNIT_ID OR OL.CPD_UNIT_ID = :CPD_UNIT_ID))) " +
								 "A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
								 "LEFT OUTER JOIN PRODUCT E ON (A.REP_PROD_ID =E.PROD_ID)) " +
								 "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
								 "LEFT OUTER JOIN PRODUCT E1 ON (A.RPL_PROD_ID =E1.PROD_ID)) " +
								 "LEFT OUTER JOIN PROD_CLS F1 ON (E1.PROD_CLS_ID = F1.PROD_CLS_ID)) " +
								 "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.CUST_OWNER_ID = G.OWNER_ID)) "
								 +
								 "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) " +
								 "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
								 +
								 "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) " +
								 "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.STLR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) "
								 +
								 "LEFT OUTER JOIN SYS_PRSNL P ON (A.STLR_ID = P.PRSNL_ID)) " +
								 "LEFT OUTER JOIN WAREH D1 ON (A.REG_WAREH_ID = D1.WAREH_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
								 +
								 "LEFT OUTER JOIN SYS_UNIT D ON (A.REG_WAREH_ID = D.UNIT_ID)) " +
								 "LEFT OUTER JOIN WAREH R1 ON (A.RT_WAREH_ID = R1.WAREH_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER C2 ON (R1.WAREH_ID = C2.UNIT_ID AND R1.OWNER_ID = C2.OWNER_ID)) "
								 +
								 "LEFT OUTER JOIN SYS_UNIT R ON (A.RT_WAREH_ID = R.UNIT_ID)) " +
								 "LEFT OUTER JOIN WAREH S1 ON (A.STL_WAREH_ID = S1.WAREH_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT_OWNER C3 ON (S1.WAREH_ID = C3.UNIT_ID AND S1.OWNER_ID = C3.OWNER_ID)) "
								 +
								 "LEFT OUTER JOIN SYS_UNIT S ON (A.STL_WAREH_ID = S.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT M ON (A.REG_FSCL_UNIT_ID = M.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT N ON (A.STL_FSCL_UNIT_ID = N.UNIT_ID)) " +
								 "LEFT OUTER JOIN SYS_UNIT Q ON (A.REP_FSCL_UNIT_ID = Q.UNIT_ID)) " +
								 "LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) " +
								 "LEFT OUTER JOIN RPO_OP OP ON (OP.RPO_NUM = A.RPO_NUM AND OP.STEP_NUM = A.LAST_STEP_NUM)) "
								 +
								 "WHERE A.RPO_NUM = :RPO_NUM");

			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
					getTopic("OWNER_ID");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setBigDecimal("OP_UNIT_ID", ownerId);
			ns.setBigDecimal("CPD_UNIT_ID", ownerId);
			ns.setString("RPO_NUM", rpoNum);

			ResultSet rs = ns.executeQuery();
			boolean exists;
			// Without a header slot, existence is simply whether the query returned a row.
			if (rpo != null) {
				RecordSetHelper.loadFromResultSet(rs, rpo);
				exists = rpo.recordCount() > 0;
			}
			else {
				exists = rs.next();
			}

			// Detail sets are loaded only for an existing order; payment lines come back in
			// LINE_NUM order.
			if (exists && rpoPpy != null) {
				ns.prepare(
						"SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, " +
						"A.CURR_ID, A.CARD_NUM, A.ORG_PAY_VAL, " +
						"A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, " +
						"A.CARD_VALD, B.CUST_ID, B.OWNER_ID, B.DA_ID, M.CARD_PSWD FROM " +
						"((RPO_PPY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) " +
						"LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)" +
						")WHERE A.RPO_NUM = :RPO_NUM " +
						"ORDER BY A.RPO_NUM, A.LINE_NUM");
				ns.setString("RPO_NUM", rpoNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rpoPpy);
			}
			if (exists && rpoSpy != null) {
					ns.prepare(
							"SELECT A.RPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, " +
							"A.CURR_ID, A.CARD_NUM, A.ORG_PAY_VAL, " +
							"A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, " +
							"A.CARD_VALD, B.CUST_ID, B.OWNER_ID, B.DA_ID, M.CARD_PSWD FROM " +
							"((RPO_SPY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) " +
							"LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)" +
							")WHERE A.RPO_NUM = :RPO_NUM " +
							"ORDER BY A.RPO_NUM, A.LINE_NUM");
					ns.setString("RPO_NUM", rpoNum);
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), rpoSpy);
				}
			// Steps come back in STEP_NUM order, the last one being the step LAST_STEP_NUM points
			// to.
			if (exists && rpoOp != null) {
				ns.prepare(
						"SELECT A.RPO_NUM, A.STEP_NUM, A.OP_UNIT_ID, A.OP_WAREH_ID, " +
						"B.UNIT_CODE AS OP_UNIT_NUM, B.UNIT_NAME AS OP_UNIT_NAME, " +
						"A.RPO_OP, C.UNIT_NUM AS OP_WAREH_NUM, D.UNIT_NAME AS OP_WAREH_NAME, " +
						"A.IS_REV, A.CPD_UNIT_ID, E.UNIT_CODE AS CPD_UNIT_NUM, E.UNIT_NAME AS CPD_UNIT_NAME, " +
						"A.CPD_WAREH_ID, F.UNIT_NUM AS CPD_WAREH_NUM, G.UNIT_NAME AS CPD_WAREH_NAME, " +
						"A.PROD_ID, J.PROD_CODE, K.PROD_NAME, A.REL_DOC_TYPE, " +
						"A.REL_DOC_UNIT_ID, R.UNIT_CODE AS REL_DOC_UNIT_CODE, " +
						"R.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, " +
						"A.TRBL_KIND, A.TRBL_TYPE, T.TRBL_NAME, A.JDG_RSLT, A.STL_REP_KIND, " +
						"A.RSP_PTY, A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, " +
						"I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS  " +
						"FROM ((((((((((((((RPO_OP A " +
						"LEFT OUTER JOIN SYS_UNIT B ON (A.OP_UNIT_ID = B.UNIT_ID)) " +
						"LEFT OUTER JOIN WAREH D1 ON (A.OP_WAREH_ID = D1.WAREH_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT D ON (A.OP_WAREH_ID = D.UNIT_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT E ON (A.CPD_UNIT_ID = E.UNIT_ID)) " +
						"LEFT OUTER JOIN WAREH G1 ON (A.CPD_WAREH_ID = G1.WAREH_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT G ON (A.CPD_WAREH_ID = G.UNIT_ID)) " +
						"LEFT OUTER JOIN PRODUCT J ON (A.PROD_ID =J.PROD_ID)) " +
						"LEFT OUTER JOIN PROD_CLS K ON (J.PROD_CLS_ID = K.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.OP_UNIT_ID = H.OWNER_ID)) " +
						"LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT R ON (A.REL_DOC_UNIT_ID = R.UNIT_ID)) " +
						"LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE))" +
						"WHERE A.RPO_NUM = :RPO_NUM " +
						"ORDER BY A.RPO_NUM, A.STEP_NUM");
				ns.setString("RPO_NUM", rpoNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rpoOp);
			}

			// The not-found message is set but no exception is raised; the false return is the
			// signal.
			if (!exists) {
				message.value = MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_DOES_NOT_EXIST"),
																				 new Object[] {DataModel.getDefault().
																				 getCaption("RPO"), rpoNum});
			}

			return exists;
		}
		catch (Exception e) {
			// Unlike the other methods, failures here escape as RemoteException and no rollback is
			// requested.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the repair orders visible to the session unit, filtered by args. It guards on the
	 * RETAIL.REPAIR feature and the REPAIR_ORDER_VIEW privilege, then lets
	 * ProvideHelper.composeSql build the statement from the base query, args and colMap.
	 * result.value must already hold the RecordSet to fill.
	 */
	public boolean list(Object args, VariantHolder<Object> result, VariantHolder<String> errorMsg)
	throws RemoteException {
	  try {
		AttributeJudger.checkEnabled("RETAIL.REPAIR");
		RecordSet data = (RecordSet) result.value;

		VariantHolder attrsHolder = new VariantHolder();
		VariantHolder dataHolder = new VariantHolder();

		SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
		// A refused view privilege rethrows the message left in errorMsg.
		if(!sysUserPaHome.examine(null, "REPAIR_ORDER_VIEW", attrsHolder, dataHolder, errorMsg)) {
		  throw new Exception(errorMsg.value);
		}

		// colMap pairs each result column name with its qualified expression in the base query,
		// for example CUST_NUM with G.PRSNL_NUM; composeSql receives it together with args.
		HashMap colMap = new HashMap();
        
		colMap.put("UNIT_ID", "A.UNIT_ID");
		colMap.put("RPO_NUM", "A.RPO_NUM");
		colMap.put("UNIT_NAME", "B.UNIT_NAME");
		colMap.put("UNIT_CODE", "B.UNIT_CODE");
		colMap.put("DOC_DATE", "A.DOC_DATE");
		colMap.put("REP_KIND", "A.REP_KIND");
		colMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
		colMap.put("PROD_CODE", "E.PROD_CODE");
		colMap.put("PROD_NAME", "F.PROD_NAME");
		colMap.put("BRAND_ID", "F.BRAND_ID");
		colMap.put("IS_CMS", "A.IS_CMS");
		colMap.put("REP_TRK_NUM", "A.REP_TRK_NUM");
		colMap.put("REP_PROD_ID","A.REP_PROD_ID");
		colMap.put("REP_PROD_VAL", "A.REP_PROD_VAL");
		colMap.put("REP_REQM", "A.REP_REQM");
		colMap.put("REQD_DATE", "A.REQD_DATE");
		colMap.put("APLCT_DESC", "A.APLCT_DESC");
		colMap.put("URGENT", "A.URGENT");
		colMap.put("TRBL_KIND", "A.TRBL_KIND");
		colMap.put("TRBL_TYPE", "A.TRBL_TYPE");
		colMap.put("TRBL_DESC", "A.TRBL_DESC");
		colMap.put("JDG_RSLT", "A.JDG_RSLT");
		colMap.put("STL_REP_KIND", "A.STL_REP_KIND");
		colMap.put("RSP_PTY", "A.RSP_PTY");
		colMap.put("REPAIRER", "A.REPAIRER");
		colMap.put("REP_MTHD", "A.REP_MTHD");
		colMap.put("REP_DESC", "A.REP_DESC");
		colMap.put("RPL_PROD_ID", "A.RPL_PROD_ID");
		colMap.put("RPL_PROD_UID", "A.RPL_PROD_UID");
		colMap.put("RPL_PROD_VAL", "A.RPL_PROD_VAL");
		colMap.put("REP_FEE", "A.REP_FEE");
		colMap.put("VAL_DIFF", "A.VAL_DIFF");
		colMap.put("STL_VAL", "A.STL_VAL");
		colMap.put("SP_TH_VAL", "A.SP_TH_VAL");
		colMap.put("EST_FEE", "A.EST_FEE");
		colMap.put("PAID_IN_ADV", "A.PAID_IN_ADV");
		colMap.put("PP_TH_VAL", "A.PP_TH_VAL");
		colMap.put("SMT_MODE", "A.SMT_MODE");
		colMap.put("SMT_TRK_NUM", "A.SMT_TRK_NUM");
		colMap.put("CARD_NUM", "A.CARD_NUM");
		colMap.put("RTN_MODE", "A.RTN_MODE");
		colMap.put("RTN_TRK_NUM", "A.RTN_TRK_NUM");
		colMap.put("CUST_ID", "A.CUST_ID");
		colMap.put("CUST_NUM", "G.PRSNL_NUM");
		colMap.put("CUST_NAME", "A.CUST_NAME");
		colMap.put("CUST_TEL_NUM", "A.CUST_TEL_NUM");
		colMap.put("DELIV_PSTD", "A.DELIV_PSTD");
		colMap.put("DELIV_PVN", "A.DELIV_PVN");
		colMap.put("DELIV_CTY", "A.DELIV_CTY");
		colMap.put("DELIV_DIST", "A.DELIV_DIST");
		colMap.put("DELIV_ADDR", "A.DELIV_ADDR");

		colMap.put("REG_WAREH_ID", "A.REG_WAREH_ID");
		colMap.put("REG_WAREH_NUM", "C.UNIT_NUM");
		colMap.put("REG_WAREH_NAME", "D.UNIT_NAME");

		colMap.put("RT_WAREH_ID", "A.RT_WAREH_ID");
		colMap.put("RT_WAREH_NUM", "C2.UNIT_NUM");
		colMap.put("RT_WAREH_NAME", "R.UNIT_NAME");

		colMap.put("STL_WAREH_ID", "A.STL_WAREH_ID");
		colMap.put("STL_WAREH_NUM", "C3.UNIT_NUM");
		colMap.put("STL_WAREH_NAME", "S.UNIT_NAME");

		colMap.put("JDG_WAREH_ID", "A.JDG_WAREH_ID");
		colMap.put("REP_WAREH_ID", "A.REP_WAREH_ID");
		colMap.put("RCL_WAREH_ID", "A.RCL_WAREH_ID");
		colMap.put("RIS_WAREH_ID", "A.RIS_WAREH_ID");

       
		colMap.put("REG_FSCL_DATE", "A.REG_FSCL_DATE");
		colMap.put("STL_FSCL_DATE", "A.STL_FSCL_DATE");
		colMap.put("RPL_PROD_CODE", "E1.PROD_CODE");
		colMap.put("RPL_PROD_NAME", "F1.PROD_NAME");

		colMap.put("REG_FSCL_UNIT_ID", "A.REG_FSCL_UNIT_ID");
		colMap.put("REG_FSCL_UNIT_CODE", "M.UNIT_CODE");
		colMap.put("REG_FSCL_UNIT_NAME", "M.UNIT_NAME");

		colMap.put("STL_FSCL_UNIT_ID", "A.STL_FSCL_UNIT_ID");
		colMap.put("STL_FSCL_UNIT_CODE", "N.UNIT_CODE");
		colMap.put("STL_FSCL_UNIT_NAME", "N.UNIT_NAME");

		colMap.put("REP_FSCL_UNIT_ID", "A.REP_FSCL_UNIT_ID");
		colMap.put("REP_FSCL_UNIT_CODE", "Q.UNIT_CODE");
		colMap.put("REP_FSCL_UNIT_NAME", "Q.UNIT_NAME");
        
		colMap.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
		colMap.put("CUST_OWNER_NUM", "I.UNIT_NUM");
		colMap.put("CUST_OWNER_NAME", "J.UNIT_NAME");
        
		colMap.put("OPR_ID", "A.OPR_ID");       
		colMap.put("OPR_NUM", "K.PRSNL_NUM");
		colMap.put("OPR_NAME", "L.FULL_NAME");
		colMap.put("OP_TIME", "A.OP_TIME");
		colMap.put("STLR_ID", "A.STLR_ID");
		colMap.put("STLR_NUM", "O.PRSNL_NUM");
		colMap.put("STLR_NAME", "P.FULL_NAME");
		colMap.put("STL_TIME", "A.STL_TIME");
		colMap.put("EFFECTIVE", "A.EFFECTIVE");
		colMap.put("PROGRESS","A.PROGRESS");
		colMap.put("SUSPENDED","A.SUSPENDED");
		colMap.put("CANCELLED","A.CANCELLED");
		colMap.put("REMARKS", "A.REMARKS");

		colMap.put("LAST_STEP_NUM", "A.LAST_STEP_NUM");
		colMap.put("OP_WAREH_ID", "OP.OP_WAREH_ID");
		colMap.put("OP_UNIT_ID", "OP.OP_UNIT_ID");
		colMap.put("CPD_UNIT_ID", "OP.CPD_UNIT_ID");
		colMap.put("CPD_WAREH_ID", "OP.CPD_WAREH_ID");
		colMap.put("RPO_OP", "OP.RPO_OP");
        
		colMap.put("DS_STLD","A.DS_STLD");
		colMap.put("RT_STLD","A.RT_STLD");
		colMap.put("FEE_STLD","A.FEE_STLD");
		colMap.put("MON_STLD","A.MON_STLD");
        
		NamedStatement stmt = new NamedStatement(
			TxUnit.getConnection());

		// Orders of the current unit, or orders with an operation step done by or passed to it
		ProvideHelper.composeSql(
			stmt,
						"SELECT A.UNIT_ID, A.RPO_NUM, B.UNIT_NAME, B.UNIT_CODE, A.DOC_DATE, " +
						"A.REP_KIND, A.UNIT_HIER_ID," + 
						"E.PROD_CODE, A.RLB_NUM, A.STL_RLB_NUM, F.PROD_NAME, F.BRAND_ID, " +                         
						" A.IS_CMS, A.REP_TRK_NUM, A.REP_PROD_ID, A.REP_PROD_UID, A.REP_PROD_VAL, " +
						"A.REP_REQM, A.REQD_DATE, A.APLCT_DESC, A.URGENT, " +
						"A.TRBL_KIND, A.TRBL_TYPE,T.TRBL_NAME, A.TRBL_DESC, A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, A.REPAIRER, " +
						"A.REP_MTHD, A.REP_DESC, A.RPL_PROD_ID, A.RPL_PROD_UID, A.RPL_PROD_VAL, " + 
						"A.REP_FEE, A.VAL_DIFF, A.STL_VAL, A.SP_TH_VAL, A.EST_FEE, A.PAID_IN_ADV, A.PP_TH_VAL, " +
						"A.SMT_MODE, A.SMT_TRK_NUM, A.CARD_NUM, A.RTN_MODE, A.RTN_TRK_NUM, " +  
						"A.CUST_ID, G.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, A.CUST_OWNER_ID, " +                        
						"A.CUST_TEL_NUM, A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, " + 
						"A.REG_WAREH_ID, C.UNIT_NUM AS REG_WAREH_NUM, D.UNIT_NAME AS REG_WAREH_NAME, " +
						"A.RT_WAREH_ID, C2.UNIT_NUM AS RT_WAREH_NUM, R.UNIT_NAME AS RT_WAREH_NAME, " +
						"A.STL_WAREH_ID, C3.UNIT_NUM AS STL_WAREH_NUM, S.UNIT_NAME AS STL_WAREH_NAME, " +
						"A.JDG_WAREH_ID, A.REP_WAREH_ID, A.RCL_WAREH_ID, A.RIS_WAREH_ID, "+
						"A.REG_FSCL_DATE, A.STL_FSCL_DATE," +                         
						"E1.PROD_CODE AS RPL_PROD_CODE, F1.PROD_NAME AS RPL_PROD_NAME, "+
						"A.REG_FSCL_UNIT_ID, M.UNIT_CODE AS REG_FSCL_UNIT_CODE, M.UNIT_NAME AS REG_FSCL_UNIT_NAME, " +
						"A.STL_FSCL_UNIT_ID, N.UNIT_CODE AS STL_FSCL_UNIT_CODE, N.UNIT_NAME AS STL_FSCL_UNIT_NAME, " +
						"A.REP_FSCL_UNIT_ID, Q.UNIT_CODE AS REP_FSCL_UNIT_CODE, Q.UNIT_NAME AS REP_FSCL_UNIT_NAME, " + 
						"A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, A.OP_TIME, A.STLR_ID, O.PRSNL_NUM AS STLR_NUM, " + 
						"P.FULL_NAME AS STLR_NAME, A.STL_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " +
						"A.REMARKS, A.LAST_STEP_NUM, OP.OP_WAREH_ID, OP.OP_UNIT_ID, OP.CPD_UNIT_ID, OP.CPD_WAREH_ID, OP.RPO_OP, OP.IS_REV AS IS_REV," +
						"OP.REMARKS AS OP_REMARKS, A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, A.RPO_ATTR_1, A.RPO_ATTR_2 FROM " + 
                        
						"((((((((((((((((((((((((((SELECT A1.UNIT_ID, A1.RPO_NUM, A1.DOC_DATE, " +
						"A1.REP_KIND, A1.UNIT_HIER_ID, A1.RLB_NUM, A1.STL_RLB_NUM, A1.IS_CMS, A1.REP_TRK_NUM, A1.REP_PROD_ID, A1.REP_PROD_UID, " +
						"A1.REP_PROD_VAL, A1.REP_REQM, A1.REQD_DATE, A1.APLCT_DESC, A1.URGENT, " +
						"A1.TRBL_KIND, A1.TRBL_TYPE, A1.TRBL_DESC, A1.JDG_RSLT, A1.STL_REP_KIND, A1.RSP_PTY, A1.REPAIRER, " +
						"A1.REP_MTHD, A1.REP_DESC, A1.RPL_PROD_ID, A1.RPL_PROD_UID, A1.RPL_PROD_VAL, " + 
						"A1.REP_FEE, A1.VAL_DIFF, A1.STL_VAL, A1.SP_TH_VAL, A1.EST_FEE, A1.PAID_IN_ADV, A1.PP_TH_VAL, " +
						"A1.SMT_MODE, A1.SMT_TRK_NUM, A1.CARD_NUM, A1.RTN_MODE, A1.RTN_TRK_NUM," + 
						"A1.CUST_ID, A1.CUST_NAME, A1.CUST_OWNER_ID, " +                        
						"A1.CUST_TEL_NUM, A1.DELIV_PSTD, A1.DELIV_PVN, A1.DELIV_CTY, A1.DELIV_DIST, A1.DELIV_ADDR, " +  
						"A1.REG_WAREH_ID, A1.RT_WAREH_ID, A1.STL_WAREH_ID, " +
						"A1.JDG_WAREH_ID, A1.REP_WAREH_ID, A1.RCL_WAREH_ID, A1.RIS_WAREH_ID, " +                        
						"A1.REG_FSCL_DATE, A1.STL_FSCL_DATE, " +
						"A1.REG_FSCL_UNIT_ID, A1.STL_FSCL_UNIT_ID, A1.REP_FSCL_UNIT_ID, " +
						"A1.OPR_ID,A1.OP_TIME, A1.STLR_ID, A1.STL_TIME, A1.EFFECTIVE, A1.PROGRESS, " +
						"A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, A1.LAST_STEP_NUM,A1.DS_STLD, A1.RT_STLD, A1.FEE_STLD, A1.MON_STLD, "+ 
						"A1.RPO_ATTR_1, A1.RPO_ATTR_2 FROM RPO A1 " +
						"WHERE A1.UNIT_ID =:UNIT_ID OR EXISTS (SELECT 1 FROM RPO_OP OL WHERE OL.RPO_NUM= A1.RPO_NUM AND " +
						"(OL.OP_UNIT_ID = :OP_UNIT_ID OR OL.CPD_UNIT_ID = :CPD_UNIT_ID))) A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                        
					"LEFT OUTER JOIN PRODUCT E ON (A.REP_PROD_ID =E.PROD_ID)) " + 
					"LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
					"LEFT OUTER JOIN PRODUCT E1 ON (A.RPL_PROD_ID =E1.PROD_ID)) " +
					"LEFT OUTER JOIN PROD_CLS F1 ON (E1.PROD_CLS_ID = F1.PROD_CLS_ID)) " +
					"LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.CUST_OWNER_ID = G.OWNER_ID)) " +
					"LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) " +
					"LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) " +
					"LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) " +
					"LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.STLR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) " +
					"LEFT OUTER JOIN SYS_PRSNL P ON (A.STLR_ID = P.PRSNL_ID)) " +
					"LEFT OUTER JOIN WAREH D1 ON (A.REG_WAREH_ID = D1.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT D ON (A.REG_WAREH_ID = D.UNIT_ID)) " +
                    
					"LEFT OUTER JOIN WAREH R1 ON (A.RT_WAREH_ID = R1.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER C2 ON (R1.WAREH_ID = C2.UNIT_ID AND R1.OWNER_ID = C2.OWNER_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT R ON (A.RT_WAREH_ID = R.UNIT_ID)) " +
                    
					"LEFT OUTER JOIN WAREH S1 ON (A.STL_WAREH_ID = S1.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER C3 ON (S1.WAREH_ID = C3.UNIT_ID AND S1.OWNER_ID = C3.OWNER_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT S ON (A.STL_WAREH_ID = S.UNIT_ID)) " +
                    
                    
					"LEFT OUTER JOIN SYS_UNIT M ON (A.REG_FSCL_UNIT_ID = M.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT N ON (A.STL_FSCL_UNIT_ID = N.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT Q ON (A.REP_FSCL_UNIT_ID = Q.UNIT_ID)) " +
                    
					"LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) " +
        			
						"LEFT OUTER JOIN RPO_OP OP ON (OP.RPO_NUM = A.RPO_NUM AND OP.STEP_NUM = A.LAST_STEP_NUM))",

			"", "", "", "A.RPO_NUM", args, colMap);
		// The unit filter binds the session OWNER_ID three times: as the owning unit and as the
		// operating or counterpart unit of any step.
		BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
			getContext()
			.getTopic("OWNER_ID");
        
		stmt.setBigDecimal("UNIT_ID", ownerId);
		stmt.setBigDecimal("OP_UNIT_ID", ownerId);
		stmt.setBigDecimal("CPD_UNIT_ID", ownerId);
        
		RecordSetHelper.loadFromResultSet(stmt.executeQuery(), data);

		return true;
	  }
	  catch (Exception e) {
		// Errors are only formatted into errorMsg; listing writes nothing, so no rollback is
		// requested.
		ExceptionFormat.format(e, errorMsg);
	  }

	  return false;
	}

	/**
	 * Creates a new order from four delta record sets: header, RPO_PPY, RPO_SPY and RPO_OP. The
	 * header's PROGRESS is read as a requested target: CN confirms the new order at once, and RG
	 * confirms and registers it with the supplied prepayment lines. An empty key fetches a number
	 * from SysRefNumberHome; pKey returns the number used and exported the resulting record sets.
	 */
	public boolean add(Object key, Object imported,
			VariantHolder<Object> pKey, VariantHolder<Object> exported,
			VariantHolder<String> errorBuffer) throws RemoteException {
		try {
			DeltaRecordSet rpoDRS = ((DeltaRecordSet[]) imported)[0];
			DeltaRecordSet rpoPpyDRS = ((DeltaRecordSet[]) imported)[1];
			DeltaRecordSet rpoSpyDRS = ((DeltaRecordSet[]) imported)[2];
			DeltaRecordSet rpoOpDRS = ((DeltaRecordSet[]) imported)[3];
			// Exactly one header record with delta state 1 is accepted; anything else throws
			// IllegalArgumentException with no message.
			if (!(rpoDRS.recordCount() == 1 && rpoDRS.getState(0) == 1)) {
				throw new IllegalArgumentException();
			}
			// A registration warehouse is required; it becomes the WAREH_ID passed to register.
			if(rpoDRS.getNewRecord(0).getField("REG_WAREH_ID").isNull()){
				throw new IllegalArgumentException();
			}
			BigDecimal unitID = rpoDRS.getNewRecord(0).getField("UNIT_ID").getNumber();
			//验证权限
			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The privilege is checked for the header's own UNIT_ID, not the session unit.
			if (!sysUserPaWaiter.validate(null, "REPAIR_ORDER_ADD", unitID,
					errorBuffer)) {
				throw new Exception(errorBuffer.value);
			}
			Object APP_KEY = null;
			String rpoNum;
			// 如果没有填单据编号，自动取编号
			if (key == null || key.toString().length() == 0)
				rpoNum = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch("RPO_NUM",
						unitID, 1);
			else
				rpoNum = (String) key;
			// pKey carries the number actually used, given or fetched, and is the key passed to
			// confirm and register below.
			pKey.value = rpoNum;
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// A missing DOC_DATE defaults to the server time.
			if (rpoDRS.getNewRecord(0).getField("DOC_DATE").isNull())
				rpoDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			String trackingNumber = rpoDRS.getNewRecord(0).getField("REP_TRK_NUM")
				.getString();
			BigDecimal whId = rpoDRS.getNewRecord(0).getField("REG_WAREH_ID").getNumber();
			
			// The operator fields, OP_TIME and the flags that follow are overwritten from the
			// session and fixed values, whatever the client sent.
			rpoDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			rpoDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			rpoDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			rpoDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			rpoDRS.getNewRecord(0).getField("EFFECTIVE").setString(
					"F");
			// The requested progress is captured before PROGRESS is forced to PG; every new order
			// is saved as PG, and only confirm or register can move it on.
			String progress = rpoDRS.getNewRecord(0).getField("PROGRESS").getString();
			rpoDRS.getNewRecord(0).getField("PROGRESS").setString(
					"PG");
			rpoDRS.getNewRecord(0).getField("SUSPENDED").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("CANCELLED").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("DS_STLD").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("RT_STLD").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("FEE_STLD").setString(
					"F");
			rpoDRS.getNewRecord(0).getField("MON_STLD").setString(
					"F");
			// 以上是初始化字段

			// 保存到数据库
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// An empty tracking number is allowed; a non-empty one must not already exist on any
			// order.
			if(trackingNumber!=null && !trackingNumber.equals("")){
				stmt.prepare("SELECT REP_TRK_NUM FROM RPO WHERE REP_TRK_NUM =:REP_TRK_NUM ");
				stmt.setString("REP_TRK_NUM",trackingNumber);
				ResultSet rs = stmt.executeQuery();
				if(rs.next())
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),DataModel.getDefault().getCaption("RPO.REP_TRK_NUM"),trackingNumber));
				rs.close();
			}
			// 设置主表
			rh.table = "RPO";
			// 设置子表
			rh.childTables = new String[] { "RPO_PPY", "RPO_SPY"};
			rh.option = 1;
			// 外键
			HashMap keyValues = new HashMap();
			keyValues.put("RPO_NUM", rpoNum);
			rh.foreignKeyValues = keyValues;
			// 保存时忽略的字段
			rh.omitFields = new String[] { "STL_FSCL_DATE", "REP_DESC","REP_FEE", "STL_VAL","STLR_ID" ,"STL_TIME"};
			// 保存
			rh.save(rpoDRS);
			// Only CN and RG requests go further; any other value leaves the order at PG.
			if (progress!=null && (progress.equals("CN") ||
					progress.equals("RG"))) {
				VariantHolder vhConfirm = new VariantHolder();
				
				// Only the header and step slots are created, so the reload after confirm skips
				// both payment tables.
				RecordSet[] confirm_rss = new RecordSet[4];
				confirm_rss[0] = new RecordSet();
				confirm_rss[3] = new RecordSet();
				vhConfirm.value = confirm_rss;
				
				RepairOrderHome rpo = WaiterFactory.getWaiter(RepairOrderHome.class);
				// confirm runs through the waiter on the same key and applies its own privilege,
				// empty-document and brand checks, moving the order from PG to CN.
				if (!rpo.confirm(pKey.value, vhConfirm, errorBuffer)) {
					throw new Exception(errorBuffer.value);
				}
				// 如果Progress是登账
				if (progress.equals("RG")) {
					HashMap options = new HashMap();
					RecordSet paramRS = new RecordSet();
					
					VariantHolder exportedRS = new VariantHolder();
					// getStructure supplies a prepayment set with the full layout; each new
					// RPO_PPY delta record is appended and copied into it.
					exportedRS.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};					
					HashMap fieldMap = new HashMap();
					if(!rpo.getStructure(exportedRS, errorBuffer))
					        throw new IllogicException(errorBuffer.value);
					RecordSet rpoPpyRS = ((RecordSet[])exportedRS.value)[1];
					fieldMap.clear();
					for (int i = 0; i < rpoPpyDRS.recordCount(); i++) {
						rpoPpyRS.append();
						rpoPpyRS.getRecord(i).copyFrom(rpoPpyDRS.getNewRecord(i), fieldMap);
						rpoPpyRS.post();
					}
					options.put("RPO_PPY", rpoPpyRS);
					// The registering warehouse is the header's REG_WAREH_ID, which satisfies
					// register's warehouse guard.
					options.put("WAREH_ID", whId);
					// 调用
					if (!rpo.register(pKey.value, options, vhConfirm,
							errorBuffer)) {
						throw new Exception(errorBuffer.value);
					}
				}
				// The header returned to the caller is refreshed from the reloaded record, so
				// PROGRESS, EFFECTIVE and other server-set fields match the database.
				rpoDRS.getNewRecord(0).copyFrom(
						((RecordSet[]) vhConfirm.value)[0].getRecord(0), null);
			}
			// 把exported用delta结果集包一遍
			DeltaRecordSet[] deltaRSs = new DeltaRecordSet[4];
			deltaRSs[0] = new DeltaRecordSet();
			deltaRSs[1] = new DeltaRecordSet();
			deltaRSs[2] = new DeltaRecordSet();
			deltaRSs[3] = new DeltaRecordSet();
			
			// Each input set is copied into a fresh DeltaRecordSet for export; absent RPO_SPY or
			// RPO_OP inputs leave their slots empty.
			RecordSetHelper.saveToDeltaRecordSet(rpoDRS, deltaRSs[0]);
			RecordSetHelper.saveToDeltaRecordSet(rpoPpyDRS, deltaRSs[1]);
			if(rpoSpyDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoSpyDRS, deltaRSs[2]);
			if(rpoOpDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoOpDRS, deltaRSs[3]);
			exported.value = deltaRSs;

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorBuffer);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates an order still in PG from four delta record sets, renaming it when nKey holds a
	 * different number. Workflow fields are left out of the save, and, as in add, a requested
	 * PROGRESS of CN or RG then confirms, or confirms and registers, the order.
	 */
	public boolean modify(Object key, Object imported,
			VariantHolder<Object> nKey, VariantHolder<Object> exported,
			VariantHolder<String> errorBuffer) throws RemoteException {
		try {
			DeltaRecordSet rpoDRS = ((DeltaRecordSet[]) imported)[0];
			DeltaRecordSet rpoPpyDRS = ((DeltaRecordSet[]) imported)[1];
			DeltaRecordSet rpoSpyDRS = ((DeltaRecordSet[]) imported)[2];
			DeltaRecordSet rpoOpDRS = ((DeltaRecordSet[]) imported)[3];
			// Exactly one header record with delta state 2 is accepted.
			if (!(rpoDRS.recordCount() == 1 && rpoDRS.getState(0) == 2)) {
				throw new IllegalArgumentException();
			}
			//验证权限
			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Here the privilege unit is the session OWNER_ID, and the header's UNIT_ID must equal
			// it or the call throws IllegalArgumentException.
			BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!sysUserPaWaiter.validate(null, "REPAIR_ORDER_MODIFY", unitID,
					errorBuffer)) {
				throw new Exception(errorBuffer.value);
			}
			//unit_id原值不能变化
			if(unitID.compareTo(rpoDRS.getNewRecord(0).getField("UNIT_ID").getNumber())!=0)
				throw new IllegalArgumentException();
			//变为已确认的不能修改
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Setting PROGRESS to itself changes nothing but only matches an order of this unit in
			// PG that is neither suspended nor cancelled.
			stmt.prepare("UPDATE RPO SET PROGRESS = PROGRESS "
					+ "WHERE RPO_NUM = :RPO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
					+ " AND UNIT_ID = :UNIT_ID");
			stmt.setString("RPO_NUM", (String) key);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setBigDecimal("UNIT_ID", unitID);
			// Anything other than exactly one row refuses the modification.
			if (stmt.executeUpdate() != 1) {
				throw new Exception(
						MessageFormat
								.format(DataModel.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_MODIFIED"),
										DataModel.getDefault()
												.getCaption("RPO"), (String) key));
			}
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			// 如果修改单据编号，调用ResolveHelper.changeKey
			if (nKey.value == null) {
				// A null nKey means the key is kept and is reported back unchanged.
				nKey.value = key;
			} else {
				if (!((String) key).equals((String) nKey.value)) {
					// 设置主表
					rh.table = "RPO";
					// 设置子表
					rh.childTables = new String[] { "RPO_PPY", "RPO_SPY",
							"RPO_OP"};
					// changeKey renumbers the header and all three child tables; childTables is
					// then cleared and set again for the save.
					rh.changeKey(key, nKey.value);
					rh.childTables = null;
				}
			}
			String rpoNum = (String) nKey.value;
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			
			if (rpoDRS.getNewRecord(0).getField("DOC_DATE").isNull())
				rpoDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			String trackingNumber = rpoDRS.getNewRecord(0).getField("REP_TRK_NUM")
				.getString();
			BigDecimal whId = rpoDRS.getNewRecord(0).getField("REG_WAREH_ID").getNumber();
			String progress = rpoDRS.getNewRecord(0).getField("PROGRESS").getString();
			rpoDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			rpoDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			rpoDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			rpoDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			if(trackingNumber!=null && !trackingNumber.equals("")){
				// The uniqueness check excludes the order itself under its possibly new number.
				stmt.prepare("SELECT REP_TRK_NUM FROM RPO WHERE REP_TRK_NUM =:REP_TRK_NUM AND RPO_NUM <> :RPO_NUM");
				stmt.setString("REP_TRK_NUM",trackingNumber);
				stmt.setString("RPO_NUM",(String)nKey.value);
				ResultSet rs = stmt.executeQuery();
				if(rs.next())
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),DataModel.getDefault().getCaption("RPO.REP_TRK_NUM"),trackingNumber));
				rs.close();
			}
			// 设置主表
			rh.table = "RPO";
			// 设置子表
			rh.childTables = new String[] { "RPO_PPY", "RPO_SPY"};
			rh.option =  1;
			// 外键
			HashMap keyValues = new HashMap();
			keyValues.put("RPO_NUM", rpoNum);
			rh.foreignKeyValues = keyValues;
			// 保存时忽略的字段
			rh.omitFields = new String[] { "CLS_FSCL_DATE", "REP_RSLT", "REP_TYPE","REP_DESC",
					"REP_FEE", "REP_FEE", "STL_VAL","CUR_STEP_NUM","CHKR_ID"
					,"CHK_TIME","STLR_ID","STL_TIME","EFFECTIVE","PROGRESS","SUSPENDED"
					,"CANCELLED", "DS_STLD", "RT_STLD", "FEE_STLD", "MON_STLD"};
			// 保存
			rh.save(rpoDRS);
			// "CN" and "RG" trigger confirm here; an "RG" request is then also registered in the
			// branch below.
			if (progress!=null && (progress.equals("CN") ||
					progress.equals("RG"))) {
				VariantHolder vhConfirm = new VariantHolder();
				
				RecordSet[] confirm_rss = new RecordSet[4];
				confirm_rss[0] = new RecordSet();
				confirm_rss[3] = new RecordSet();
				vhConfirm.value = confirm_rss;
				
				RepairOrderHome rpo = WaiterFactory.getWaiter(RepairOrderHome.class);
				if (!rpo.confirm(nKey.value, vhConfirm, errorBuffer)) {
					throw new Exception(errorBuffer.value);
				}
				// 如果Progress是登账
				if (progress.equals("RG")) {
					HashMap options = new HashMap();
					RecordSet paramRS = new RecordSet();
					
					VariantHolder exportedRS = new VariantHolder();
					exportedRS.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};					
					HashMap fieldMap = new HashMap();
					if(!rpo.getStructure(exportedRS, errorBuffer))
					        throw new IllogicException(errorBuffer.value);
					//append参数
					((RecordSet[])exportedRS.value)[1].append();
					RecordSet rpoPpyRS = ((RecordSet[])exportedRS.value)[1];
					fieldMap.clear();
					for (int i = 0; i < rpoPpyDRS.recordCount(); i++) {
						rpoPpyRS.append();
						rpoPpyRS.getRecord(i).copyFrom(rpoPpyDRS.getNewRecord(i), fieldMap);
						rpoPpyRS.post();
					}
					options.put("RPO_PPY", rpoPpyRS);
					options.put("WAREH_ID", whId);
					// 调用
					if (!rpo.register(nKey.value, options, vhConfirm,
							errorBuffer)) {
						throw new Exception(errorBuffer.value);
					}
				}
				rpoDRS.getNewRecord(0).copyFrom(
						((RecordSet[]) vhConfirm.value)[0].getRecord(0), null);
			}


			// 把exported用delta结果集包一遍
			DeltaRecordSet[] deltaRSs = new DeltaRecordSet[4];
			deltaRSs[0] = new DeltaRecordSet();
			deltaRSs[1] = new DeltaRecordSet();
			deltaRSs[2] = new DeltaRecordSet();
			deltaRSs[3] = new DeltaRecordSet();
			
			RecordSetHelper.saveToDeltaRecordSet(rpoDRS, deltaRSs[0]);
			RecordSetHelper.saveToDeltaRecordSet(rpoPpyDRS, deltaRSs[1]);
			if(rpoSpyDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoSpyDRS, deltaRSs[2]);
			if(rpoOpDRS!=null)
				RecordSetHelper.saveToDeltaRecordSet(rpoOpDRS, deltaRSs[3]);
			exported.value = deltaRSs;

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorBuffer);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes an order of the session unit while it is still PG or CN, together with its steps and
	 * both payment tables, and audits the deletion.
	 */
	public boolean remove(Object key, VariantHolder<String> errorBuffer)
			throws RemoteException {
		try {
			String rpoNum = (String) key;		
			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!sysUserPaWaiter.validate(null, "REPAIR_ORDER_DELETE", unitID,
					errorBuffer)) {
				throw new Exception(errorBuffer.value);
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The self-assignment of PROGRESS serves as the state guard: exactly one row only when
			// the order is this unit's, in PG or CN, and neither suspended nor cancelled.
			stmt.prepare("UPDATE RPO SET PROGRESS = PROGRESS "
					+ "WHERE RPO_NUM = :RPO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"+
					" AND UNIT_ID = :UNIT_ID");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setBigDecimal("UNIT_ID", unitID);
			
			if (stmt.executeUpdate() != 1) {
				throw new Exception(
						MessageFormat
								.format(DataModel.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_DELETED"),
										DataModel.getDefault()
												.getCaption("RPO"), rpoNum));
			}
			
			//确保这个单据单位不变
			stmt.prepare("SELECT UNIT_ID FROM RPO WHERE RPO_NUM = :RPO_NUM");
			stmt.setString("RPO_NUM",rpoNum);
			ResultSet rs = stmt.executeQuery();
			BigDecimal theUnitId = null;
			if (rs.next()){
				theUnitId = rs.getBigDecimal("UNIT_ID");
			}
			rs.close();
			if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(theUnitId))
				throw new IllegalArgumentException();
			
			// ResolveHelper deletes by key from RPO and from RPO_OP, RPO_PPY and RPO_SPY.
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			// 主表
			rh.table = "RPO";
			// 子表
			rh.childTables = new String[] { "RPO_OP",  "RPO_PPY", "RPO_SPY"};
			// 根据主键删除
			rh.removeByKey(key);
			// Audit
			Object[] arg = new Object[] { rpoNum};
			SysAuditHome sysAudit = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAudit.audit(null, "REPAIR_ORDER_DELETE", arg);
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorBuffer);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Undoes register for an order in RG: back to CN with EFFECTIVE F, prepayment bookings
	 * reversed, RPO_PPY emptied and a reversed RG step appended.
	 */
	public boolean deregister(Object key, VariantHolder<Object> value,
			VariantHolder<String> error) throws RemoteException {
		try {
			String rpoNum = (String) key;
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			if (!sysUserPaHome.validate(null, "REPAIR_ORDER_UNREGISTER",
					ownerId, error)) {
				throw new Exception(error.value);
			}
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns
					.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS , "
							+ "EFFECTIVE = :NEW_EFFECTIVE "
							+ "WHERE RPO_NUM = :RPO_NUM AND "
							+ "PROGRESS = :PROGRESS AND "
							+ "SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED");
			ns.setString("RPO_NUM", rpoNum);
			// Only RG qualifies; an order registered straight to AM is refused with
			// MSG_DOC_CAN_NOT_REVERSE_ACTION.
			ns.setString("PROGRESS", "RG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");
			ns.setString("NEW_EFFECTIVE", "F");
			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"), DataModel
						.getDefault().getCaption("RPO"), rpoNum, DataModel.getDefault()
						.getCaption("REGISTER")));
			}

			ns
					.prepare("SELECT A.REP_PROD_ID, A.REP_KIND, A."
							+ "REG_WAREH_ID, A.REG_FSCL_UNIT_ID, A."
							+ "REG_FSCL_DATE, A.OPR_ID, A."
							+ "REMARKS,A.LAST_STEP_NUM, B.OP_WAREH_ID"
							+ ", B.RPO_OP, B.IS_REV"
							+ " FROM RPO A LEFT OUTER JOIN RPO_OP B"
							+ " ON (A.RPO_NUM = B.RPO_NUM AND A.LAST_STEP_NUM = B.STEP_NUM)"
							+ "WHERE A.RPO_NUM=:RPO_NUM");
			ns.setString("RPO_NUM", rpoNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			String repKind = rs.getString("REP_KIND");
			BigDecimal repProdId= rs.getBigDecimal("REP_PROD_ID");
			BigDecimal regWarehId = rs.getBigDecimal("REG_WAREH_ID");
			BigDecimal regFiscalUnitId = rs.getBigDecimal("REG_FSCL_UNIT_ID");
			java.sql.Date regFiscalDate = rs.getDate("REG_FSCL_DATE");
			BigDecimal oprId = rs.getBigDecimal("OPR_ID");
			String remarks = rs.getString("REMARKS");
			BigDecimal lastStepNum = rs.getBigDecimal("LAST_STEP_NUM");
			BigDecimal opWarehId = rs.getBigDecimal("OP_WAREH_ID");
			String rpoOp = rs.getString("RPO_OP");
			String isRev = rs.getString("IS_REV");
			rs.close();
      
			// The last step must be in the registration warehouse and must not be an unreversed
			// transfer out.
			if (opWarehId.compareTo(regWarehId) != 0
					|| (rpoOp.equals("TO") && !BoolStr
							.getBoolean(isRev))) {
				throw new Exception(MessageFormat.format((DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION")), DataModel
						.getDefault().getCaption("RPO"), rpoNum, DataModel.getDefault()
						.getCaption("REGISTER")));
			}
			if(repKind.equals("C")){
				// The reversal uses the stored REG_FSCL_UNIT_ID and REG_FSCL_DATE, OPR_ID and
				// REMARKS, the same kinds of values register booked with, and isPending true flips
				// every sign. It must run before the delete below because it reads the lines from
				// RPO_PPY.
				bookRepairOrderPayments(rpoNum, ownerId, regFiscalUnitId, regFiscalDate,
						null, oprId, remarks, "RPO_PPY", true);
			}
			// Prepayment lines are removed only after their bookings have been reversed; a new
			// registration supplies new ones.
			ns.prepare("DELETE FROM RPO_PPY WHERE RPO_NUM =:RPO_NUM");
			ns.setString("RPO_NUM", rpoNum);
			ns.executeUpdate();
      
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();
			// A null LAST_STEP_NUM counts as zero.
			BigDecimal stepNum = lastStepNum == null ? BigDecimal.ZERO : lastStepNum ;
			ns.prepare("INSERT INTO RPO_OP (RPO_NUM, "
					+ "STEP_NUM, OP_UNIT_ID, "
					+ "OP_WAREH_ID, RPO_OP, IS_REV"
					+ ", CPD_UNIT_ID, CPD_WAREH_ID, "
					+ "PROD_ID, REL_DOC_TYPE, "
					+ "REL_DOC_UNIT_ID, REL_DOC_NUM, "
					+ "OPR_ID, OP_TIME, REMARKS"
					+ " )" + "VALUES (:RPO_NUM," + ":STEP_NUM," + ":"
					+ "OP_UNIT_ID," + ":OP_WAREH_ID," + ":"
					+ "RPO_OP," + ":IS_REV," + ":"
					+ "CPD_UNIT_ID," + ":CPD_WAREH_ID," + ":"
					+ "PROD_ID," + ":REL_DOC_TYPE," + ":"
					+ "REL_DOC_UNIT_ID," + ":REL_DOC_NUM," + ":"
					+ "OPR_ID," + ":OP_TIME," + ":"
					+ "REMARKS) ");
			ns.setString("RPO_NUM", rpoNum);
			ns.setBigDecimal("STEP_NUM", stepNum.add(BigDecimal.ONE));
			ns.setBigDecimal("OP_UNIT_ID", ownerId);
			ns.setBigDecimal("OP_WAREH_ID", regWarehId);
			ns.setString("RPO_OP", "RG");
			// The reversal is recorded as an RG step with IS_REV T at the registration warehouse.
			ns.setString("IS_REV", "T");
			ns.setBigDecimal("CPD_UNIT_ID", null);
			ns.setBigDecimal("CPD_WAREH_ID", null);
			ns.setBigDecimal("PROD_ID", repProdId);
			ns.setString("REL_DOC_TYPE", null);
			ns.setBigDecimal("REL_DOC_UNIT_ID", null);
			ns.setString("REL_DOC_NUM", null);
			ns.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			ns.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			ns.setString("REMARKS",null);
			ns.executeUpdate();
      
			ns
					.prepare("UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");
			ns.setString("RPO_NUM", rpoNum);
			ns.setBigDecimal("LAST_STEP_NUM", stepNum.add(BigDecimal.ONE));
			ns.executeUpdate();

			Object[] args = new Object[1];
			args[0] = rpoNum;
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "REPAIR_ORDER_REGISTER", args);
      
			return value == null ? true : WaiterFactory
					.getWaiter(RepairOrderHome.class).get(key, value, error);
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Single-order form of process: runs the batch form on a one-element array with context as its
	 * HashMap, then reloads the order into value when requested.
	 */
	public boolean process(Object key, Object context,
			VariantHolder<Object> value, VariantHolder<String> error)
			throws RemoteException {
		try {
			// A false result is turned into an exception so the catch block rolls back.
			if (!process(new String[] {(String) key}, context, error)) {
				throw new RemoteException(error.value);
			}
			return value == null ? true : WaiterFactory
					.getWaiter(RepairOrderHome.class).get(key, value, error);
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Applies one workflow operation, named by REP_OP in args1 and reversed when IS_REV is true,
	 * to every order in args. Each order is locked, read with its latest step, checked against the
	 * rules for the operation and updated, usually with a new RPO_OP row. After the loop AM and TI
	 * create a transfer-in order, RT and TO a transfer-out order, and PS a settle order covering
	 * the batch. All orders share one transaction, so one failure undoes the whole batch.
	 */
	public boolean process(Object[] args, Object args1,
												 VariantHolder<String> errorHolder) throws RemoteException {
		try {
			String[] data = (String[])args;
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			HashMap mainKeys = (HashMap) args1;
			// WAREH_ID is the warehouse the operation is performed in; ownerId, the session unit,
			// is the operating unit.
			BigDecimal warehId = (BigDecimal) mainKeys.get("WAREH_ID");
			String rpoOp = (String) mainKeys.get("REP_OP");
			String isRev = (String) mainKeys.get("IS_REV");

			boolean reverse = BoolStr.getBoolean(isRev);

			String[] parKeys = new String[] {"REPAIR_STOCK_MANAGEMENT",
					"REPAIR_NEGOTIATION_ENABLED", "REPAIR_RECHECK_ENABLED",
					"REPAIR_AUTO_REPAIR_WHEN_JUDGED",
					"REPAIR_AUTO_RECLAIM_WHEN_JUDGED",
					"REPAIR_AUTO_SETTLE_WHEN_RECLAIMED", "REPAIR_AUTO_REISSUE_WHEN_RECLAIMED",
					"REPAIR_POST_STEPPING_MODE"};
			SysParameterHome sph = WaiterFactory.
					getWaiter(SysParameterHome.class);
			// All parameters are read in one getKeysMap call.
			HashMap parameters = sph.getKeysMap(parKeys);

			boolean enableNegotiation = BoolStr.getBoolean( (String) parameters.
					get("REPAIR_NEGOTIATION_ENABLED"));
			boolean autoRepair = BoolStr.getBoolean( (String) parameters.
					get("REPAIR_AUTO_REPAIR_WHEN_JUDGED"));
			boolean enableRecheck = BoolStr.getBoolean( (String) parameters.
					get("REPAIR_RECHECK_ENABLED"));
			boolean autoReclaim = BoolStr.getBoolean( (String) parameters.
					get("REPAIR_AUTO_RECLAIM_WHEN_JUDGED"));
			boolean autoSettle = BoolStr.getBoolean( (String) parameters.
					get("REPAIR_AUTO_SETTLE_WHEN_RECLAIMED"));
			boolean autoReissue = BoolStr.getBoolean( (String) parameters.
					get("REPAIR_AUTO_REISSUE_WHEN_RECLAIMED"));
			// Parsed in the PS branch; an empty value means the mode in which every postable part
			// must be posted together.
			String postSteppingMode = (String) parameters.
					get("REPAIR_POST_STEPPING_MODE");

			String jdgRslt = "";
			String trblKind = "";
			String trblType = "";
			String stlRepKind = "";
			String rspPty = "";
			String repairer = "";
			BigDecimal rplProdId = null;
			BigDecimal repProdVal = null;
			BigDecimal rplProdVal = null;
			BigDecimal valDiff = null;
			String remarks = "";
			// JUDGE_DATA feeds SG, JD and AG: the judge result, trouble fields, responsibility,
			// repairer and replacement product with the two product values.
			if (mainKeys.get("JUDGE_DATA") != null) {
				HashMap data1 = (HashMap) mainKeys.get("JUDGE_DATA");
				jdgRslt = (String) data1.get("JDG_RSLT");
				trblKind = (String) data1.get("TRBL_KIND");
				trblType = (String) data1.get("TRBL_TYPE");
				stlRepKind = (String) data1.get("STL_REP_KIND");
				rspPty = (String) data1.get("RSP_PTY");
				repairer = (String)data1.get("REPAIRER");
				rplProdId = (BigDecimal) data1.get("RPL_PROD_ID");
				repProdVal = (BigDecimal)data1.get("REP_PROD_VAL");
				rplProdVal = (BigDecimal)data1.get("RPL_PROD_VAL");
				remarks = (String) data1.get("REMARKS");
			}

			String repMth = "";
			String repDesc = "";
			BigDecimal repFee = null;
			// REPAIR_DATA feeds RP; its REPAIRER replaces any repairer taken from JUDGE_DATA.
			if (mainKeys.get("REPAIR_DATA") != null) {
				HashMap data1 = (HashMap) mainKeys.get("REPAIR_DATA");
				repairer = (String) data1.get("REPAIRER");
				repMth = (String) data1.get("REP_MTHD");
				repDesc = (String) data1.get("REP_DESC");
				repFee = (BigDecimal) data1.get("REP_FEE");
			}

			String rplProdUid = "";
			// REISSUE_DATA supplies the RPL_PROD_UID value written by RI and RL.
			if (mainKeys.get("REISSUE_DATA") != null) {
				HashMap data1 = (HashMap) mainKeys.get("REISSUE_DATA");
				rplProdUid = (String) data1.get("RPL_PROD_UID");
			}

			BigDecimal tiUnitId = null;
			BigDecimal tiWarehId = null;
			// TRANSFER_OUT_DATA names the receiving unit and warehouse for a forward TO.
			if (mainKeys.get("TRANSFER_OUT_DATA") != null) {
				HashMap data1 = (HashMap)mainKeys.get(
						"TRANSFER_OUT_DATA");
				tiUnitId = (BigDecimal)data1.get("CPD_UNIT_ID");
				tiWarehId = (BigDecimal)data1.get("CPD_WAREH_ID");
			}

			String isCms = "";
			String repTrkNum = "";
			String urgent = "";
			BigDecimal custId = null;
			BigDecimal custOwnerId = null;
			String custName = "";
			String custTelNum = "";
			String delivPstd = "";
			String delivPvn = "";
			String delivCty = "";
			String delivDist = "";
			String delivAddr = "";
			// DATA_MAINTAIN_DATA holds the customer and delivery fields that DM overwrites.
			if (mainKeys.get("DATA_MAINTAIN_DATA") != null) {
				HashMap data1 = (HashMap)mainKeys.get("DATA_MAINTAIN_DATA");
				isCms = (String)data1.get("IS_CMS");
				repTrkNum = (String)data1.get("REP_TRK_NUM");
				urgent = (String)data1.get("URGENT");
				custId = (BigDecimal)data1.get("CUST_ID");
				custOwnerId = (BigDecimal)data1.get("CUST_OWNER_ID");
				custName = (String)data1.get("CUST_NAME");
				custTelNum = (String)data1.get("CUST_TEL_NUM");
				delivPstd = (String)data1.get("DELIV_PSTD");
				delivPvn = (String)data1.get("DELIV_PVN");
				delivCty = (String)data1.get("DELIV_CTY");
				delivDist = (String)data1.get("DELIV_DIST");
				delivAddr = (String)data1.get("DELIV_ADDR");
			}

			String dsIncld = "";
			String rtIncld = "";
			String feeIncld = "";
			String monIncld = "";
			String isFirstSettle = "";
			String isFinalSettle = "";
			// POST_DATA carries the include flag of each settlement part and the first or final
			// settle markers used by PS.
			if (mainKeys.get("POST_DATA") != null) {
				HashMap data1 = (HashMap) mainKeys.get("POST_DATA");
				dsIncld = (String) data1.get("DS_INCLD");
				rtIncld = (String) data1.get("RT_INCLD");
				feeIncld = (String) data1.get("FEE_INCLD");
				monIncld = (String) data1.get("MON_INCLD");
				isFirstSettle = (String) data1.get("IS_FIRST_SETTLE");
				isFinalSettle = (String) data1.get("IS_FINAL_SETTLE");
			}

			SysInformationHome sih = WaiterFactory.
					getWaiter(SysInformationHome.class);
			Date now = sih.now();

			NamedStatement adhocSQL = new NamedStatement(TxUnit.
																									 getConnection());
			NamedStatement updateRpoSQL = new NamedStatement(TxUnit.
					getConnection());
			// Setting PROGRESS to itself writes nothing but matches only orders that exist and are
			// neither suspended nor cancelled.
			updateRpoSQL.prepare(
					"UPDATE RPO SET PROGRESS = PROGRESS WHERE RPO_NUM = :RPO_NUM AND " +
					"SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			updateRpoSQL.setString("SUSPENDED",
														 "F");
			updateRpoSQL.setString("CANCELLED",
														 "F");

			// Chooses the field update for operations that change RPO columns: SG, JD and AG share
			// the judge update, RP the repair update, RC, RI and RL the reclaim and reissue
			// updates, DM the customer data update. For AM, RH, RT, TI, TO and PS no text is
			// chosen, the statement stays unprepared, and their branches never use it.
			String operationSQLText = "";
			if (rpoOp.equals("SG") || rpoOp.equals("JD") || rpoOp.equals("AG")) {
				operationSQLText =
						"UPDATE RPO SET JDG_RSLT =:JDG_RSLT, TRBL_KIND =:TRBL_KIND, " +
						"TRBL_TYPE =:TRBL_TYPE," +
						"STL_REP_KIND =:STL_REP_KIND, RSP_PTY =:RSP_PTY, REPAIRER =:REPAIRER, " +
						"RPL_PROD_ID =:RPL_PROD_ID, " +
						"RPL_PROD_VAL=:RPL_PROD_VAL, REP_PROD_VAL=:REP_PROD_VAL, " +
						"VAL_DIFF=:VAL_DIFF,STL_VAL=:STL_VAL " +
						"WHERE RPO_NUM = :RPO_NUM";
			}
			else if (rpoOp.equals("RP")) {
				operationSQLText =
						"UPDATE RPO SET REPAIRER =:REPAIRER, REP_MTHD =:REP_MTHD, " +
						"REP_DESC =:REP_DESC, REP_FEE=:REP_FEE, STL_VAL=:STL_VAL, " +
						"REP_WAREH_ID =:REP_WAREH_ID, REP_FSCL_UNIT_ID =:REP_FSCL_UNIT_ID " +
						"WHERE RPO_NUM = :RPO_NUM";
			}
			else if (rpoOp.equals("RC")) {
				operationSQLText =
						"UPDATE RPO SET RCL_WAREH_ID =:RCL_WAREH_ID " +
						"WHERE RPO_NUM = :RPO_NUM";
			}
			else if (rpoOp.equals("RI")) {
				operationSQLText =
						"UPDATE RPO SET RPL_PROD_UID =:RPL_PROD_UID, RIS_WAREH_ID =:RIS_WAREH_ID " +
						" WHERE RPO_NUM = :RPO_NUM";
			}
			else if (rpoOp.equals("RL")) {
				operationSQLText =
						"UPDATE RPO SET RCL_WAREH_ID =:RCL_WAREH_ID, RPL_PROD_UID =:RPL_PROD_UID, RIS_WAREH_ID =:RIS_WAREH_ID " +
						" WHERE RPO_NUM = :RPO_NUM";
			}
			else if (rpoOp.equals("DM")) {
				operationSQLText =
					"UPDATE RPO SET IS_CMS =:IS_CMS, REP_TRK_NUM =:REP_TRK_NUM, URGENT =:URGENT, CUST_ID =:CUST_ID, CUST_OWNER_ID =:CUST_OWNER_ID, " +
					"CUST_NAME =:CUST_NAME, CUST_TEL_NUM =:CUST_TEL_NUM, DELIV_PSTD =:DELIV_PSTD, DELIV_PVN =:DELIV_PVN, DELIV_CTY =:DELIV_CTY, " +
					"DELIV_DIST =:DELIV_DIST, DELIV_ADDR=:DELIV_ADDR " +
					"WHERE RPO_NUM = :RPO_NUM";
			}

			NamedStatement operationSQL = new NamedStatement(TxUnit.
					getConnection());

			if (operationSQLText.length() != 0) {
				operationSQL.prepare(operationSQLText);
			}

			NamedStatement addRpoOpSQL = new NamedStatement(TxUnit.
					getConnection());
			String addRpoOpSQLText =
					"INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID, PROD_ID, REL_DOC_TYPE, " +
					"REL_DOC_UNIT_ID, REL_DOC_NUM, TRBL_KIND,TRBL_TYPE,JDG_RSLT,STL_REP_KIND, RSP_PTY," +
					"OPR_ID, OP_TIME, REMARKS )" +
					"VALUES (:RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,:RPO_OP,:IS_REV,:CPD_UNIT_ID,:CPD_WAREH_ID,:PROD_ID,:REL_DOC_TYPE," +
					":REL_DOC_UNIT_ID,:REL_DOC_NUM,:TRBL_KIND,:TRBL_TYPE,:JDG_RSLT,:STL_REP_KIND,:RSP_PTY," +
					":OPR_ID,:OP_TIME,:REMARKS) ";
			// The step insert is prepared once with defaults for every order: this unit, this
			// warehouse, the operation code and the IS_REV flag. Branches rebind RPO_NUM, STEP_NUM
			// and PROD_ID, plus the judge columns in SG, JD and AG; since REP_OP is the same for
			// the whole batch, each order rebinds the same parameters.
			addRpoOpSQL.prepare(addRpoOpSQLText);
			addRpoOpSQL.setString("RPO_NUM",
														null);
			addRpoOpSQL.setBigDecimal("STEP_NUM",
																null);
			addRpoOpSQL.setBigDecimal("OP_UNIT_ID",
																ownerId);
			addRpoOpSQL.setBigDecimal("OP_WAREH_ID",
																warehId);
			addRpoOpSQL.setString("RPO_OP",
														rpoOp);
			// IS_REV on each new step is the batch's reverse flag, so a reversal shows as the same
			// operation code with IS_REV T.
			addRpoOpSQL.setString("IS_REV",
														BoolStr.getString(reverse));
			addRpoOpSQL.setBigDecimal("CPD_UNIT_ID",
																null);
			addRpoOpSQL.setBigDecimal("CPD_WAREH_ID",
																null);
			addRpoOpSQL.setBigDecimal("PROD_ID",
																null);
			addRpoOpSQL.setString("REL_DOC_TYPE",
														null);
			addRpoOpSQL.setBigDecimal("REL_DOC_UNIT_ID",
																null);
			addRpoOpSQL.setString("REL_DOC_NUM",
														null);
			addRpoOpSQL.setString("TRBL_KIND",
														null);
			addRpoOpSQL.setString("TRBL_TYPE",
														null);
			addRpoOpSQL.setString("JDG_RSLT",
														null);
			addRpoOpSQL.setString("STL_REP_KIND",
														null);
			addRpoOpSQL.setString("RSP_PTY",
														null);
			addRpoOpSQL.setBigDecimal("OPR_ID", (BigDecimal)
					WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			addRpoOpSQL.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			addRpoOpSQL.setString("REMARKS",
														null);

			NamedStatement updateLastStepNumSQL = new NamedStatement(TxUnit.
					getConnection());
			String updateLastStepNumSQLText =
					"UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM";
			updateLastStepNumSQL.prepare(updateLastStepNumSQLText);

			NamedStatement udpateProgressSQL = new NamedStatement(TxUnit.
					getConnection());
			String updateProgressSQLText =
					"UPDATE RPO SET PROGRESS = :NEW_PROGRESS WHERE RPO_NUM =:RPO_NUM";
			udpateProgressSQL.prepare(updateProgressSQLText);

			NamedStatement selectRpoSQL = new NamedStatement(TxUnit.
					getConnection());
			// Reads the order and its last step; REP_PROD_ID appears twice, the alias PROD_ID
			// supplying the product of new steps.
			String selectRpoSQLText =
					"SELECT A.REP_KIND, A.PROGRESS, A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, A.EFFECTIVE, A.UNIT_HIER_ID, " +
					"A.REG_WAREH_ID, A.RT_WAREH_ID, B.OP_UNIT_ID, B.OP_WAREH_ID, B.RPO_OP, A.RPL_PROD_ID, " +
					"A.RPL_PROD_VAL, A.REP_PROD_ID AS PROD_ID, A.REP_PROD_VAL, A.REP_REQM, " +
					"A.JDG_RSLT, A.REP_PROD_ID, A.REP_FEE, A.VAL_DIFF, " +
					"A.PAID_IN_ADV, A.RCL_WAREH_ID, A.RIS_WAREH_ID, A.STL_WAREH_ID, " +
					"B.CPD_UNIT_ID, B.CPD_WAREH_ID, A.LAST_STEP_NUM, B.IS_REV " +
					"FROM RPO A LEFT OUTER JOIN RPO_OP B ON (A.RPO_NUM=B.RPO_NUM AND A.LAST_STEP_NUM=B.STEP_NUM) " +
					"WHERE A.RPO_NUM = :RPO_NUM ";
			selectRpoSQL.prepare(selectRpoSQLText);

			// RPO status
			String repKind = "";
			String progress = "";
			String dsStld = "";
			String rtStld = "";
			String feeStld = "";
			String monStld = "";
			boolean effective = false;
			String unitHierId = "";
			BigDecimal regWarehId = null;
			BigDecimal rtWarehId = null;
			BigDecimal opUnitId = null;
			BigDecimal opWarehId = null;
			String lastRpoOp = "";
			BigDecimal lastRplProdId = null;
			BigDecimal lastRplProdVal = null;
			BigDecimal prodId = null;
			BigDecimal lastRepProdVal = null;
			String repReqm = "";
			String lastJdgRslt = "";
			BigDecimal lastRepProdId = null;
			BigDecimal lastRepFee = null;
			BigDecimal lastValDiff = null;
			BigDecimal paidInAdv = null;
			BigDecimal rclWarehId = null;
			BigDecimal risWarehId = null;
			BigDecimal stlWarehId = null;
			BigDecimal cpdUnitId = null;
			BigDecimal cpdWarehId = null;
			BigDecimal lastStepNum = null;
			boolean lastIsRev = false;

			// stlVal stays zero unless a REP_KIND C computation sets it.
			BigDecimal stlVal = BigDecimal.ZERO;

			for (int i = 0; i < data.length; i++) {
				// 加悲觀鎖
				updateRpoSQL.setString("RPO_NUM", data[i]);
				// Zero rows means the order is unknown, suspended or cancelled; the message names
				// the offending number and the batch is rolled back.
				int rows = updateRpoSQL.executeUpdate();
				if (rows == 0) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
																									 DataModel.getDefault().
																									 getCaption("RPO"), data[i]));
				}

				// get RPO status
				selectRpoSQL.setString("RPO_NUM",
															 data[i]);
				ResultSet rs = selectRpoSQL.executeQuery();
				// The row exists, as the locking update just matched it.
				rs.next();
				repKind = rs.getString("REP_KIND");
				progress = rs.getString("PROGRESS");
				dsStld = rs.getString("DS_STLD");
				rtStld = rs.getString("RT_STLD");
				feeStld = rs.getString("FEE_STLD");
				monStld = rs.getString("MON_STLD");
				effective = BoolStr.getBoolean(rs.getString("EFFECTIVE"));
				unitHierId = rs.getString("UNIT_HIER_ID");
				regWarehId = rs.getBigDecimal("REG_WAREH_ID");
				rtWarehId = rs.getBigDecimal("RT_WAREH_ID");
				opUnitId = rs.getBigDecimal("OP_UNIT_ID");
				opWarehId = rs.getBigDecimal("OP_WAREH_ID");
				lastRpoOp = rs.getString("RPO_OP");
				lastRplProdId = rs.getBigDecimal("RPL_PROD_ID");
				lastRplProdVal = rs.getBigDecimal("RPL_PROD_VAL");
				prodId = rs.getBigDecimal("PROD_ID");
				lastRepProdVal= rs.getBigDecimal("REP_PROD_VAL");
				repReqm = rs.getString("REP_REQM");
				lastJdgRslt = rs.getString("JDG_RSLT");
				lastRepFee = rs.getBigDecimal("REP_FEE");
				lastValDiff = rs.getBigDecimal("VAL_DIFF");
				paidInAdv = rs.getBigDecimal("PAID_IN_ADV");
				rclWarehId = rs.getBigDecimal("RCL_WAREH_ID");
				risWarehId = rs.getBigDecimal("RIS_WAREH_ID");
				stlWarehId = rs.getBigDecimal("STL_WAREH_ID");
				cpdUnitId = rs.getBigDecimal("CPD_UNIT_ID");
				cpdWarehId = rs.getBigDecimal("CPD_WAREH_ID");
				lastStepNum = rs.getBigDecimal("LAST_STEP_NUM");
				// An order can only take a step while its last step is not an unreversed TO; the
				// test on lastRpoOp TO with lastIsRev false recurs in the branches below.
				lastIsRev = BoolStr.
						getBoolean(rs.getString("IS_REV"));
				rs.close();

				// A null LAST_STEP_NUM counts as zero so the first step is 1.
				if (lastStepNum == null) {
					lastStepNum = BigDecimal.ZERO;
				}

				udpateProgressSQL.setString("RPO_NUM",
																		data[i]);
				// Refusal messages differ for forward and reversed operations.
				String errTopic = (reverse == true) ?
						"MSG_DOC_CAN_NOT_REVERSE_ACTION" : "MSG_DOC_CAN_NOT_ACTION";

				// 依據作業代號檢查單據狀態和權限，更新 RPO 進展
				// 准予審定 (作業代號:AM)
				if (rpoOp.equals("AM")) {
					// AM only checks here: forward from RG, reversed from AM, always in the
					// registration warehouse with the last step made by this unit there. No RPO
					// column, progress or step is written in this loop; the follow-up is the
					// transfer-in order built after the loop.
					boolean permitted = true;
					if(!reverse)
					{
						permitted = permitted && progress.equals("RG") && regWarehId.compareTo(warehId) == 0 && opUnitId.compareTo(ownerId) == 0 && opWarehId.compareTo(warehId) == 0
							&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						permitted = permitted && progress.equals("AM") && regWarehId.compareTo(warehId) == 0 && opUnitId.compareTo(ownerId) == 0 && opWarehId.compareTo(warehId) == 0
							&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"), data[i], DataModel.getDefault().getCaption("ADMIT")));
					}
				}
				// 建議處理 (作業代號:SG)
				else if (rpoOp.equals("SG")) {
					boolean permitted = true;
					// SG needs progress AM with the last step made by this unit in this warehouse;
					// it records the suggestion without changing PROGRESS.
					permitted = permitted && progress.equals("AM") && (opUnitId.compareTo(ownerId) == 0)
							&& (opWarehId.compareTo(warehId) == 0)
							&& !(lastRpoOp.equals("TO") && !lastIsRev);
					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("SUGGEST")));
					}

					//計算 STL_VAL
					if(repKind.equals("C"))
					{
						if(lastRepFee == null)
						{
							lastRepFee = BigDecimal.ZERO;
						}

						if(paidInAdv == null)
						{
							paidInAdv = BigDecimal.ZERO;
						}

						// VAL_DIFF is the replacement value minus the repair product value from
						// JUDGE_DATA, a missing replacement value giving zero; STL_VAL = REP_FEE +
						// VAL_DIFF - PAID_IN_ADV. Example: REP_FEE 50, RPL_PROD_VAL 300,
						// REP_PROD_VAL 200 and PAID_IN_ADV 80 give VAL_DIFF 100 and STL_VAL 70.
						valDiff = rplProdVal == null ? BigDecimal.ZERO
								: rplProdVal.subtract(repProdVal == null ? BigDecimal.ZERO : repProdVal);

						stlVal = lastRepFee.add(valDiff).subtract(paidInAdv);
					}

					if (reverse) {
						// Reversal clears the judge fields together with VAL_DIFF and STL_VAL; the
						// two product values stay.
						adhocSQL.prepare(
								"UPDATE RPO SET JDG_RSLT =NULL, TRBL_KIND =NULL, TRBL_TYPE =NULL, " +
								"STL_REP_KIND =NULL, RSP_PTY =NULL, REPAIRER = NULL, RPL_PROD_ID = NULL, VAL_DIFF= NULL,STL_VAL= NULL" +
								" WHERE RPO_NUM = :RPO_NUM");
						adhocSQL.setString("RPO_NUM",
															 data[i]);
						adhocSQL.executeUpdate();
					}
					else {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						operationSQL.setString("JDG_RSLT",
																	 jdgRslt);
						operationSQL.setString("TRBL_KIND",
																	 trblKind);
						operationSQL.setString("TRBL_TYPE",
																	 trblType);
						operationSQL.setString("STL_REP_KIND",
																	 stlRepKind);
						operationSQL.setString("RSP_PTY",
																	 rspPty);
						operationSQL.setString("REPAIRER",
																	 repairer);
						operationSQL.setBigDecimal("RPL_PROD_ID",
																			 rplProdId);
						// SG writes back the stored RPL_PROD_VAL and REP_PROD_VAL, not the
						// JUDGE_DATA values used for VAL_DIFF.
						operationSQL.setBigDecimal("RPL_PROD_VAL",
																			 lastRplProdVal);
						operationSQL.setBigDecimal("REP_PROD_VAL",
																			 lastRepProdVal);
						operationSQL.setBigDecimal("VAL_DIFF",
																			 valDiff);
						operationSQL.setBigDecimal("STL_VAL",
																			 stlVal);
						operationSQL.executeUpdate();
					}

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					// Every branch numbers its step LAST_STEP_NUM + 1 and then stores that number
					// as LAST_STEP_NUM. Example: LAST_STEP_NUM 3 gives step 4 and header 4.
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.setString("TRBL_KIND",
																trblKind);
					addRpoOpSQL.setString("TRBL_TYPE",
																trblType);
					addRpoOpSQL.setString("JDG_RSLT",
																jdgRslt);
					addRpoOpSQL.setString("STL_REP_KIND",
																stlRepKind);
					addRpoOpSQL.setString("RSP_PTY",
																rspPty);
					addRpoOpSQL.setString("REMARKS", remarks);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 審定結果 (作業代號:JD)
				else if (rpoOp.equals("JD")) {
					boolean permitted = true;
					String newProgress = "";
					if(!reverse)
					{
						// Forward JD needs progress AM with the last step made by this unit in
						// this warehouse.
						permitted = permitted && progress.equals("AM") && (opUnitId.compareTo(ownerId) == 0)
								&& (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						if(enableNegotiation)
						{
							// With negotiation on, a reversal is refused when the stored result
							// differs from the requested REP_REQM, or is L with a replacement
							// other than the repaired product.
							if( !repReqm.equals(lastJdgRslt) ||
									lastJdgRslt.equals("L") && prodId.compareTo(lastRplProdId) != 0)
							{
								permitted = false;
							}
						}
						permitted = (permitted && progress.equals("JD") || progress.equals("NI")) && (opUnitId.compareTo(ownerId) == 0)
								&& (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("JUDGE")));
					}

					if(reverse)
					{
						newProgress = "AM";
					}
					else
					{
						// With negotiation on, a result that differs from REP_REQM, or an L result
						// naming another replacement product, sends the order to NI, where AG must
						// move it on.
						if(enableNegotiation)
						{
							if(!repReqm.equals(jdgRslt) ||
								 jdgRslt.equals("L") && prodId.compareTo(rplProdId) != 0)
							{
								newProgress = "NI";
							}
						}

						// Otherwise the result and the automation switches choose the progress. P
						// gives RH with auto repair and recheck, RP with auto repair only, else
						// JD; R gives ST with auto reclaim and auto settle, RL with auto reclaim
						// only, else JD; L gives RI with auto reclaim and auto reissue, RL with
						// auto reclaim only, else JD; any other result gives JD. Example: R with
						// auto reclaim on and auto settle off gives RL.
						if(newProgress.equals(""))
						{
							if(jdgRslt.equals("P"))
							{
								if(autoRepair && enableRecheck)
								{
									newProgress = "RH";
								}
								else if(autoRepair && !enableRecheck)
								{
									newProgress = "RP";
								}
								else
								{
									newProgress = "JD";
								}
							}
							else if(jdgRslt.equals("R"))
							{
								if(autoReclaim && autoSettle)
								{
									newProgress = "ST";
								}
								else if(autoReclaim && !autoSettle)
								{
									newProgress = "RL";
								}
								else
								{
									newProgress = "JD";
								}
							}
							else if(jdgRslt.equals("L"))
							{
								if(autoReclaim && autoReissue)
								{
									newProgress = "RI";
								}
								else if(autoReclaim && !autoReissue)
								{
									newProgress = "RL";
								}
								else
								{
									newProgress = "JD";
								}
							}
							else
							{
								newProgress = "JD";
							}
						}
					}
					udpateProgressSQL.setString("NEW_PROGRESS",
																			newProgress);
					udpateProgressSQL.executeUpdate();

					//processing below for judge result R or L
					if(!reverse && (jdgRslt.equals("R") || jdgRslt.equals("L")))
					{
						// For R and L, product values missing from JUDGE_DATA are filled from
						// retail prices: the product's class is looked up and the price entry PB
						// of RT_WAREH_ID is read, a null RT_WAREH_ID skipping the price call. R
						// sets VAL_DIFF to the negated repair product value; L to the replacement
						// value minus the repair value.
						VariantHolder ph = new VariantHolder();
						ph.value = new PriceValue();

						RetailPriceHome rph = WaiterFactory.
							getWaiter(RetailPriceHome.class);
						ResultSet rs1 = null;
						Object prc = null;
						Object prodInfo = null;
						BigDecimal prodClsId = null;

						adhocSQL.prepare(
							"SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID =:PROD_ID");

						if(jdgRslt.equals("R"))
						{
							if(repProdVal == null)
							{
								adhocSQL.setBigDecimal("PROD_ID",prodId);
								rs1 = adhocSQL.executeQuery();
								if (rs1.next())
								{
									prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
								}
								rs1.close();

								//向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
								if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
								{
									throw new RemoteException(errorHolder.value);
								}

								prc = ((PriceValue)ph.value).finalPrice;
								// 將取到之價格更新RPO的REP_PROD_VAL
								if(prc!=null)
								{
									repProdVal = ((PriceValue)ph.value).finalPrice;
								}
							}
							// 將取到之價格更新RPO的VAL_DIFF
							valDiff = repProdVal.negate();
						}
						else if(jdgRslt.equals("L"))
						{
							if(repProdVal == null)
							{
								adhocSQL.setBigDecimal("PROD_ID",prodId);
								rs1 = adhocSQL.executeQuery();
								if (rs1.next())
								{
									prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
								}
								rs1.close();

								//向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
								if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
								{
									throw new RemoteException(errorHolder.value);
								}

								prc = ((PriceValue)ph.value).finalPrice;
								// 將取到之價格更新RPO的REP_PROD_VAL
								if(prc!=null)
								{
									repProdVal = ((PriceValue)ph.value).finalPrice;
								}
							}

							if(rplProdVal == null)
							{
								adhocSQL.setBigDecimal("PROD_ID",rplProdId);
								rs1 = adhocSQL.executeQuery();
								if (rs1.next())
								{
									prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
								}
								rs1.close();

								//向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
								if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
								{
									throw new RemoteException(errorHolder.value);
								}
								prc = ((PriceValue)ph.value).finalPrice;
								// 將取到之價格更新RPO的RPL_PROD_VAL
								if(prc!=null)
								{
									rplProdVal = ((PriceValue)ph.value).finalPrice;
								}
							}
							// 將取到之價格更新RPO的VAL_DIFF
							valDiff = rplProdVal.subtract(repProdVal);
						}
					}

					//计算 STL_VAL
					if(repKind.equals("C"))
					{
						if(lastRepFee == null)
						{
							lastRepFee = BigDecimal.ZERO;
						}

						if(paidInAdv == null)
						{
							paidInAdv = BigDecimal.ZERO;
						}

						// A null VAL_DIFF counts as zero. Example: result R priced at 200, REP_FEE
						// 0 and PAID_IN_ADV 50 give VAL_DIFF -200 and STL_VAL -250.
						stlVal = lastRepFee.add(valDiff==null?BigDecimal.ZERO:valDiff).subtract(paidInAdv);
					}

					if (reverse) {
						// Reversal clears all judge fields, including both product values.
						adhocSQL.prepare(
								"UPDATE RPO SET JDG_RSLT =NULL, TRBL_KIND =NULL, TRBL_TYPE =NULL," +
								"STL_REP_KIND =NULL, RSP_PTY =NULL, REPAIRER = NULL, RPL_PROD_ID = NULL, RPL_PROD_VAL=NULL, REP_PROD_VAL=NULL," +
								"VAL_DIFF= NULL,STL_VAL= NULL WHERE RPO_NUM = :RPO_NUM");
						adhocSQL.setString("RPO_NUM",
															 data[i]);
						adhocSQL.executeUpdate();
					}
					else {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						operationSQL.setString("JDG_RSLT",
																	 jdgRslt);
						operationSQL.setString("TRBL_KIND",
																	 trblKind);
						operationSQL.setString("TRBL_TYPE",
																	 trblType);
						operationSQL.setString("STL_REP_KIND",
																	 stlRepKind);
						operationSQL.setString("RSP_PTY",
																	 rspPty);
						operationSQL.setString("REPAIRER",
																	 repairer);
						operationSQL.setBigDecimal("RPL_PROD_ID",
																			 rplProdId);
						operationSQL.setBigDecimal("RPL_PROD_VAL",
																			 rplProdVal);
						operationSQL.setBigDecimal("REP_PROD_VAL",
																			 repProdVal);
						operationSQL.setBigDecimal("VAL_DIFF",
																			 valDiff);
						operationSQL.setBigDecimal("STL_VAL",
																			 stlVal);
						operationSQL.executeUpdate();
					}

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.setString("TRBL_KIND",
																trblKind);
					addRpoOpSQL.setString("TRBL_TYPE",
																trblType);
					addRpoOpSQL.setString("JDG_RSLT",
																jdgRslt);
					addRpoOpSQL.setString("STL_REP_KIND",
																stlRepKind);
					addRpoOpSQL.setString("RSP_PTY",
																rspPty);
					addRpoOpSQL.setString("REMARKS", remarks);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));

					updateLastStepNumSQL.executeUpdate();
				}
				// 幫客確認 (作業代號:AG)
				else if (rpoOp.equals("AG")) {
					boolean permitted = true;
					String newProgress = "";
					if(!reverse)
					{
						// AG records the customer's agreement after NI; forward needs progress NI
						// with the last step made here.
						permitted = permitted && progress.equals("NI") && (opUnitId.compareTo(ownerId) == 0)
									&& (opWarehId.compareTo(warehId) == 0)
									&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						// Reversal needs progress JD with negotiation on, and is refused when the
						// stored result equals REP_REQM and, for L, names the repaired product
						// itself, since such an order reached JD without passing through NI.
						permitted = permitted && progress.equals("JD") && enableNegotiation&& (opUnitId.compareTo(ownerId) == 0)
									&& (opWarehId.compareTo(warehId) == 0)
									&& !(lastRpoOp.equals("TO") && !lastIsRev);

						if(repReqm.equals(lastJdgRslt))
						{
							if(!lastJdgRslt.equals("L") ||
									lastJdgRslt.equals("L") && prodId.compareTo(lastRplProdId) == 0)
							{
								permitted = false;
							}
						}
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("AGREE")));
					}

					// Reversal returns to NI. The forward choice follows JD except that P ignores
					// the recheck switch: RP with auto repair, else JD.
					if(reverse)
					{
						newProgress = "NI";
					}
					else
					{
						if(jdgRslt.equals("P"))
						{
							newProgress = autoRepair ? "RP" : "JD";
						}
						else if(jdgRslt.equals("R"))
						{
							if(autoReclaim && autoSettle)
							{
								newProgress = "ST";
							}
							else if(autoReclaim && !autoSettle)
							{
								newProgress = "RL";
							}
							else
							{
								newProgress = "JD";
							}
						}
						else if(jdgRslt.equals("L"))
						{
							if(autoReclaim && autoReissue)
							{
								newProgress = "RI";
							}
							else if(autoReclaim && !autoReissue)
							{
								newProgress = "RL";
							}
							else
							{
								newProgress = "JD";
							}
						}
						else
						{
							newProgress = "JD";
						}
					}
					udpateProgressSQL.setString("NEW_PROGRESS",
																			newProgress);
					udpateProgressSQL.executeUpdate();

					//processing below for judge result R or L
					if(!reverse && (jdgRslt.equals("R") || jdgRslt.equals("L")))
					{
						// Missing product values are priced in the same way as in the JD branch.
						VariantHolder ph = new VariantHolder();
						ph.value = new PriceValue();

						RetailPriceHome rph = WaiterFactory.
							getWaiter(RetailPriceHome.class);
						ResultSet rs1 = null;
						Object prc = null;
						Object prodInfo = null;
						BigDecimal prodClsId = null;

						adhocSQL.prepare(
							"SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID =:PROD_ID");

						if(jdgRslt.equals("R"))
						{
							if(repProdVal == null)
							{
								adhocSQL.setBigDecimal("PROD_ID",prodId);
								rs1 = adhocSQL.executeQuery();
								if (rs1.next())
								{
									prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
								}
								rs1.close();

								//向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
								if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
								{
									throw new RemoteException(errorHolder.value);
								}

								prc = ((PriceValue)ph.value).finalPrice;
								// 將取到之價格更新RPO的REP_PROD_VAL
								if(prc!=null)
								{
									repProdVal = ((PriceValue)ph.value).finalPrice;
								}
							}
							// 將取到之價格更新RPO的VAL_DIFF
							valDiff = repProdVal.negate();
						}
						else if(jdgRslt.equals("L"))
						{
							if(repProdVal == null)
							{
								adhocSQL.setBigDecimal("PROD_ID",prodId);
								rs1 = adhocSQL.executeQuery();
								if (rs1.next())
								{
									prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
								}
								rs1.close();

								//向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
								if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
								{
									throw new RemoteException(errorHolder.value);
								}

								prc = ((PriceValue)ph.value).finalPrice;
								// 將取到之價格更新RPO的REP_PROD_VAL
								if(prc!=null)
								{
									repProdVal = ((PriceValue)ph.value).finalPrice;
								}
							}

							if(rplProdVal == null)
							{
								adhocSQL.setBigDecimal("PROD_ID",rplProdId);
								rs1 = adhocSQL.executeQuery();
								if (rs1.next())
								{
									prodClsId = rs1.getBigDecimal("PROD_CLS_ID");
								}
								rs1.close();

								//向RETAIL_PRICE取rt_wareh_id中定義的price_entry_id = "PB"的售价
								if(rtWarehId != null && !rph.get(null,rtWarehId,"PB",prodClsId,ph,errorHolder))
								{
									throw new RemoteException(errorHolder.value);
								}

								prc = ((PriceValue)ph.value).finalPrice;
								// 將取到之價格更新RPO的RPL_PROD_VAL
								if(prc!=null)
								{
									rplProdVal = ((PriceValue)ph.value).finalPrice;
								}
							}
							// 將取到之價格更新RPO的VAL_DIFF
							valDiff = rplProdVal.subtract(repProdVal);
						}
					}

					//计算 STL_VAL
					if(repKind.equals("C"))
					{
						if(lastRepFee == null)
						{
							lastRepFee = BigDecimal.ZERO;
						}

						if(paidInAdv == null)
						{
							paidInAdv = BigDecimal.ZERO;
						}

						stlVal = lastRepFee.add(valDiff==null?BigDecimal.ZERO:valDiff).subtract(paidInAdv);
					}

					if(repKind.equals("C"))
					{
						if(lastRepFee == null)
						{
							lastRepFee = BigDecimal.ZERO;
						}

						if(paidInAdv == null)
						{
							paidInAdv = BigDecimal.ZERO;
						}

						stlVal = lastRepFee.add(valDiff==null?BigDecimal.ZERO:valDiff).subtract(paidInAdv);
					}

					// Reversal clears the judge fields and both product values.
					if (reverse) {
						adhocSQL.prepare(
								"UPDATE RPO SET JDG_RSLT =NULL, TRBL_KIND =NULL, TRBL_TYPE =NULL, " +
								"STL_REP_KIND =NULL, RSP_PTY =NULL, REPAIRER = NULL, RPL_PROD_ID = NULL, REP_PROD_VAL=NULL, " +
								"VAL_DIFF= NULL,STL_VAL= NULL, RPL_PROD_VAL=NULL WHERE RPO_NUM = :RPO_NUM");
						adhocSQL.setString("RPO_NUM",
															 data[i]);
						adhocSQL.executeUpdate();
					}
					else {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						operationSQL.setString("JDG_RSLT",
																	 jdgRslt);
						operationSQL.setString("TRBL_KIND",
																	 trblKind);
						operationSQL.setString("TRBL_TYPE",
																	 trblType);
						operationSQL.setString("STL_REP_KIND",
																	 stlRepKind);
						operationSQL.setString("RSP_PTY",
																	 rspPty);
						operationSQL.setString("REPAIRER",
																	 repairer);
						operationSQL.setBigDecimal("RPL_PROD_ID",
																			 rplProdId);
						operationSQL.setBigDecimal("RPL_PROD_VAL", rplProdVal);
						operationSQL.setBigDecimal("REP_PROD_VAL",
																			 repProdVal);
						operationSQL.setBigDecimal("VAL_DIFF",
																			 valDiff);
						operationSQL.setBigDecimal("STL_VAL",
																			 stlVal);
						operationSQL.executeUpdate();
					}

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.setString("TRBL_KIND",
																trblKind);
					addRpoOpSQL.setString("TRBL_TYPE",
																trblType);
					addRpoOpSQL.setString("JDG_RSLT",
																jdgRslt);
					addRpoOpSQL.setString("STL_REP_KIND",
																stlRepKind);
					addRpoOpSQL.setString("RSP_PTY",
																rspPty);
					addRpoOpSQL.setString("REMARKS", remarks);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 維修 (作業代號:RP)
				else if(rpoOp.equals("RP"))
				{
					boolean permitted = true;
					String newProgress = "";

					if(!reverse)
					{
						// Forward repair needs progress JD with result P and the last step made
						// here.
						permitted = permitted && progress.equals("JD") && lastJdgRslt.equals("P")
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						// Reversal needs progress RH, or RP when recheck is off, with the fee part
						// not yet posted (FEE_STLD false).
						permitted = permitted && (progress.equals("RH") || progress.equals("RP") && !enableRecheck)
								&& !BoolStr.getBoolean(feeStld)
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("REPAIR")));
					}

					if(reverse)
					{
						newProgress = "JD";
					}
					else
					{
						// With recheck on the order waits in RH for the RH operation; otherwise it
						// goes straight to RP.
						newProgress = enableRecheck ? "RH" : "RP";
					}
					udpateProgressSQL.setString("NEW_PROGRESS",
																			newProgress);
					udpateProgressSQL.executeUpdate();

					//计算 STL_VAL
					if(repKind.equals("C"))
					{            
						if(repFee == null)
						{
							repFee = BigDecimal.ZERO;
						}

						if(lastValDiff == null)
						{
							lastValDiff = BigDecimal.ZERO;
						}

						if(paidInAdv == null)
						{
							paidInAdv = BigDecimal.ZERO;
						}

						// STL_VAL = REP_FEE from REPAIR_DATA + stored VAL_DIFF - PAID_IN_ADV,
						// nulls counting as zero. Example: REP_FEE 60, VAL_DIFF 0 and PAID_IN_ADV
						// 20 give 40.
						stlVal = repFee.add(lastValDiff).subtract(paidInAdv);
					}
					//取出维修厂的单位ID赋予REP_FSCL_UNIT_ID
					WarehouseHome warehHome = WaiterFactory.
						 getWaiter(WarehouseHome.class);
					VariantHolder wh = new VariantHolder();
					BigDecimal repFsclUnitId = null;
					wh.value = new RecordSet();
					// The repair warehouse's FSCL_UNIT_ID becomes REP_FSCL_UNIT_ID; a null field
					// writes NULL.
					if(!warehHome.get(warehId,wh,errorHolder))
					{
						throw new Exception(errorHolder.value);
					}
					if(!((RecordSet) wh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull())
					{
						repFsclUnitId = ((RecordSet) wh.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber();
					}
					if (reverse) {
						// Reversal clears every repair field, including REP_WAREH_ID and
						// REP_FSCL_UNIT_ID.
						adhocSQL.prepare(
								"UPDATE RPO SET REPAIRER = NULL, REP_MTHD = NULL, REP_DESC = NULL, REP_FEE= NULL, STL_VAL= NULL, " +
								"REP_WAREH_ID = NULL, REP_FSCL_UNIT_ID = NULL " +
								"WHERE RPO_NUM = :RPO_NUM");
						adhocSQL.setString("RPO_NUM",
															 data[i]);
						adhocSQL.executeUpdate();
					}
					else {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						operationSQL.setString("REPAIRER",
																	 repairer);
						operationSQL.setString("REP_MTHD",
																	 repMth);
						operationSQL.setString("REP_DESC",
																	 repDesc);
						operationSQL.setBigDecimal("REP_FEE",
																			 repFee);
						operationSQL.setBigDecimal("STL_VAL",
																			 stlVal);
						operationSQL.setBigDecimal("REP_WAREH_ID",
																			 warehId);
						operationSQL.setBigDecimal("REP_FSCL_UNIT_ID",
																			 repFsclUnitId);
						operationSQL.executeUpdate();
					}
					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 復檢 (作業代號:RH)
				else if(rpoOp.equals("RH"))
				{
					boolean permitted = true;
					String newProgress = "";
					if(!reverse)
					{
						// RH confirms a recheck, moving RH to RP; its reversal needs RP with
						// recheck enabled and returns to RH.
						permitted = permitted && progress.equals("RH") && (opUnitId.compareTo(ownerId) == 0)
								&& (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						permitted = permitted && progress.equals("RP") && enableRecheck && (opUnitId.compareTo(ownerId) == 0)
							&& (opWarehId.compareTo(warehId) == 0)
							&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("RECHECK")));
					}

					if(reverse)
					{
						newProgress = "RH";
					}
					else
					{
						newProgress = "RP";
					}

					udpateProgressSQL.setString("NEW_PROGRESS",
																			newProgress);
					udpateProgressSQL.executeUpdate();

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 回收 (作業代號:RC)
				else if(rpoOp.equals("RC"))
				{
					boolean permitted = true;
					String newProgress = "";
					if(!reverse)
					{
						// RC reclaims for results R and L from progress JD.
						permitted = permitted && progress.equals("JD") && (lastJdgRslt.equals("R") || lastJdgRslt.equals("L"))
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						// Reversal needs RL, the DS part not posted, and the reclaim warehouse
						// equal to the last step's warehouse.
						permitted = permitted && progress.equals("RL") && !BoolStr.getBoolean(dsStld)
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev)
								&& rclWarehId != null && rclWarehId.compareTo(opWarehId) == 0;
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("RECLAIM")));
					}

					// Forward: R with auto settle gives ST, L with auto reissue gives RI, anything
					// else RL; reversal returns to JD.
					if(reverse)
					{
						newProgress = "JD";
					}
					else if(lastJdgRslt.equals("R") && autoSettle)
					{
						newProgress = "ST";
					}
					else if(lastJdgRslt.equals("L") && autoReissue)
					{
						newProgress = "RI";
					}
					else
					{
						newProgress = "RL";
					}
					udpateProgressSQL.setString("NEW_PROGRESS",
																			newProgress);
					udpateProgressSQL.executeUpdate();

					if (reverse) {
						adhocSQL.prepare(
								"UPDATE RPO SET RCL_WAREH_ID = NULL WHERE RPO_NUM = :RPO_NUM");
						adhocSQL.setString("RPO_NUM",
															 data[i]);
						adhocSQL.executeUpdate();
					}
					else {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						operationSQL.setBigDecimal("RCL_WAREH_ID",
																			 warehId);
						operationSQL.executeUpdate();
					}

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 補發 (作業代號:RI)
				else if(rpoOp.equals("RI"))
				{
					boolean permitted = true;
					String newProgress = "";
					if(!reverse)
					{
						// RI reissues after reclaim: forward needs RL with result L and records
						// RPL_PROD_UID from REISSUE_DATA and this warehouse as RIS_WAREH_ID.
						permitted = permitted && progress.equals("RL") && lastJdgRslt.equals("L")
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						// Reversal needs RI, the DS part not posted and RIS_WAREH_ID equal to the
						// last step's warehouse; it returns to RL.
						permitted = permitted && progress.equals("RI") && !BoolStr.getBoolean(dsStld)
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev)
								&& risWarehId != null && risWarehId.compareTo(opWarehId) == 0;
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("REISSUE")));
					}

					if (reverse) {
						adhocSQL.prepare(
								"UPDATE RPO SET RPL_PROD_UID =NULL, RIS_WAREH_ID =NULL WHERE RPO_NUM = :RPO_NUM");
						adhocSQL.setString("RPO_NUM",
															 data[i]);
						adhocSQL.executeUpdate();
					}
					else {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						operationSQL.setString("RPL_PROD_UID",
																	 rplProdUid);
						operationSQL.setBigDecimal("RIS_WAREH_ID",
																			 warehId);
						operationSQL.executeUpdate();
					}

					if(reverse)
					{
						newProgress = "RL";
					}
					else
					{
						newProgress = "RI";
					}
					udpateProgressSQL.setString("NEW_PROGRESS",
																			newProgress);
					udpateProgressSQL.executeUpdate();

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 更換 (作業代號:RL)，同時記錄回收與補發兩個步驟
				else if(rpoOp.equals("RL"))
				{
					boolean permitted = true;
					String newProgress = "";
					if(!reverse)
					{
						// RL combines reclaim and reissue in one call: forward from JD with result
						// L straight to RI.
						permitted = permitted && progress.equals("JD") && lastJdgRslt.equals("L")
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						// Reversal needs RI with both the reclaim and reissue warehouses equal to
						// the last step's warehouse, and returns to JD.
						permitted = permitted && progress.equals("RI")
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev)
								&& rclWarehId != null && rclWarehId.compareTo(opWarehId) == 0
								&& risWarehId != null && risWarehId.compareTo(opWarehId) == 0;
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("REPLACE")));
					}

					if(reverse)
					{
						newProgress = "JD";
					}
					else
					{
						newProgress = "RI";
					}
					udpateProgressSQL.setString("NEW_PROGRESS",
																			newProgress);
					udpateProgressSQL.executeUpdate();

					if (reverse) {
						adhocSQL.prepare(
								"UPDATE RPO SET RCL_WAREH_ID = NULL, RPL_PROD_UID =NULL, RIS_WAREH_ID =NULL WHERE RPO_NUM = :RPO_NUM");
						adhocSQL.setString("RPO_NUM",
															 data[i]);
						adhocSQL.executeUpdate();
					}
					else {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						operationSQL.setBigDecimal("RCL_WAREH_ID",
																			 warehId);
						operationSQL.setString("RPL_PROD_UID",
																	 rplProdUid);
						operationSQL.setBigDecimal("RIS_WAREH_ID",
																			 warehId);
						operationSQL.executeUpdate();
					}

					// Two steps are written, RC and then RI, numbered LAST_STEP_NUM + 1 and + 2,
					// and LAST_STEP_NUM moves by two. Example: 6 gives steps 7 and 8 and header 8.
					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setString("RPO_OP", "RC");
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.executeUpdate();

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE).add(BigDecimal.ONE));
					addRpoOpSQL.setString("RPO_OP", "RI");
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE).add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 退回 (作業代號:RT)
				else if(rpoOp.equals("RT"))
				{
					boolean permitted = true;
					if(!reverse)
					{
						// RT only checks: forward needs ST, a result other than R, and
						// STL_WAREH_ID equal to both this warehouse and the last step's; reversal
						// needs RT. The transfer-out order built after the loop is the follow-up.
						permitted = permitted && progress.equals("ST") && !lastJdgRslt.equals("R")
								&& stlWarehId != null && stlWarehId.compareTo(warehId) == 0
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(stlWarehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}
					else
					{
						permitted = permitted && progress.equals("RT")
								&& stlWarehId != null && stlWarehId.compareTo(warehId) == 0
								&& (opUnitId.compareTo(ownerId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev)
								&& (opWarehId.compareTo(stlWarehId) == 0);
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("RETURN")));
					}
				}
				// 轉入 (作業代號:TI)
				else if(rpoOp.equals("TI"))
				{
					boolean permitted = true;
					if(!reverse)
					{
						// TI forward needs an effective order whose last step is an unreversed TO
						// naming this unit and warehouse as counterpart.
						permitted = permitted && effective && lastRpoOp.equals("TO") && !lastIsRev
								&& cpdUnitId != null && cpdUnitId.compareTo(ownerId) == 0
								&& cpdWarehId != null && cpdWarehId.compareTo(warehId) == 0;
					}
					else
					{
						// Reversal needs the last step to be an unreversed TI made by this unit in
						// this warehouse.
						permitted = permitted && effective && lastRpoOp.equals("TI") && !lastIsRev
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0);
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("TRANSFER_IN")));
					}
				}
				// 轉出 (作業代號:TO)
				else if(rpoOp.equals("TO"))
				{
					boolean permitted = true;
					if(!reverse)
					{
						// TO forward needs an effective order outside RG, ST and RT, not already
						// in transfer, with the last step here; reversal needs an unreversed TO
						// made here.
						permitted = permitted && effective && !progress.equals("RG") && !progress.equals("ST")
								&& !progress.equals("RT") && !(lastRpoOp.equals("TO") && !lastIsRev)
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0);
					}
					else
					{
						permitted = permitted && effective && lastRpoOp.equals("TO") && !lastIsRev
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0);
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("TRANSFER_OUT")));
					}
				}
				// 資料維護 (作業代號:DM)
				else if(rpoOp.equals("DM"))
				{
					boolean permitted = true;
					if(!reverse)
					{
						// DM needs the order outside ST and RT with the last step here; a reversed
						// DM passes without checks, writes no fields and only adds its step.
						permitted = permitted && !progress.equals("ST") && !progress.equals("RT")
								&& (opUnitId.compareTo(ownerId) == 0) && (opWarehId.compareTo(warehId) == 0)
								&& !(lastRpoOp.equals("TO") && !lastIsRev);
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("EDIT")));
					}

					if (!reverse) {
						operationSQL.setString("RPO_NUM",
																	 data[i]);
						// A null IS_CMS is stored as F.
						operationSQL.setString("IS_CMS",
																	 isCms == null ? "F" : isCms);
						operationSQL.setString("REP_TRK_NUM",
																	 repTrkNum);
						operationSQL.setString("URGENT",
																	 urgent);
						operationSQL.setBigDecimal("CUST_ID",
																			 custId);
						operationSQL.setBigDecimal("CUST_OWNER_ID",
																			 custOwnerId);
						operationSQL.setString("CUST_NAME",
																	 custName);
						operationSQL.setString("CUST_TEL_NUM",
																	 custTelNum);
						operationSQL.setString("DELIV_PSTD",
																	 delivPstd);
						operationSQL.setString("DELIV_PVN",
																	 delivPvn);
						operationSQL.setString("DELIV_CTY",
																	 delivCty);
						operationSQL.setString("DELIV_DIST",
																	 delivDist);
						operationSQL.setString("DELIV_ADDR",
																	 delivAddr);
						operationSQL.executeUpdate();
					}

					addRpoOpSQL.setString("RPO_NUM", data[i]);
					addRpoOpSQL.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
					addRpoOpSQL.setBigDecimal("PROD_ID", prodId);
					addRpoOpSQL.executeUpdate();

					updateLastStepNumSQL.setString("RPO_NUM",
																				 data[i]);
					updateLastStepNumSQL.setBigDecimal("LAST_STEP_NUM",
																						 lastStepNum.add(BigDecimal.ONE));
					updateLastStepNumSQL.executeUpdate();
				}
				// 过账 (作業代號:PS)
				else if(rpoOp.equals("PS"))
				{
					boolean permitted = true;

					// Four flags in the order DS, RT, FEE, MON: stlMethod marks the parts named
					// after FS in REPAIR_POST_STEPPING_MODE, leastStlMethods those named after LS.
					boolean[] stlMethod = new boolean[4];
					stlMethod[0] = false;//DS
					stlMethod[1] = false;//RT
					stlMethod[2] = false;//FEE
					stlMethod[3] = false;//MON
					boolean[] leastStlMethods = new boolean[4];

					if (postSteppingMode.length() > 0) {
						// The mode is split on ';' into name=value pairs and each value on '+'.
						// Example: 'FS=DS+FEE;LS=MON' marks DS and FEE for FS and MON for LS;
						// unknown names and pairs without '=' are ignored.
						String[] stlMethodPars = postSteppingMode.split(";");
						for (String pair : stlMethodPars) {
							String[] parts = pair.split("=");
							if (parts.length > 1) {
								if(parts[0].equals("FS"))
								{
									String[] methods = parts[1].split("\\+");
									for (String method : methods) {
										if(method.equals("DS"))
										{
											stlMethod[0] = true;
										}
										else if(method.equals("RT"))
										{
											stlMethod[1] = true;
										}
										else if(method.equals("FEE"))
										{
											stlMethod[2] = true;
										}
										else if(method.equals("MON"))
										{
											stlMethod[3] = true;
										}
									}
								}
								else if(parts[0].equals("LS"))
								{
									String[] methods = parts[1].split("\\+");
									for (String method : methods) {
										if(method.equals("DS"))
										{
											leastStlMethods[0] = true;
										}
										else if(method.equals("RT"))
										{
											leastStlMethods[1] = true;
										}
										else if(method.equals("FEE"))
										{
											leastStlMethods[2] = true;
										}
										else if(method.equals("MON"))
										{
											leastStlMethods[3] = true;
										}
									}
								}
							}
						}
					}

					boolean isDsStld = BoolStr.getBoolean(dsStld);
					boolean isRtStld = BoolStr.getBoolean(rtStld);
					boolean isFeeStld = BoolStr.getBoolean(feeStld);
					boolean isMonStld = BoolStr.getBoolean(monStld);

					if(!reverse)
					{
						boolean isDs = false;
						boolean isRt = false;
						boolean isFee = false;
						boolean isMon = false;

						// Forward posting needs progress JD, RP, RL, RI, ST or RT and no open
						// transfer out.
						permitted = permitted && (progress.equals("JD") || progress.equals("RP") || progress.equals("RL")
								|| progress.equals("RI") || progress.equals("ST") || progress.equals("RT"))
								&& !(lastRpoOp.equals("TO") && !lastIsRev);

						// Each flag says whether that part can be posted now, besides not being
						// posted yet: DS is blocked for result R at JD or RP and for L at JD, RP
						// or RL; RT is blocked for L at JD, RP or RL; FEE for P at JD; MON needs
						// ST or RT. Example: progress ST, result R and nothing posted make all
						// four true.
						isDs = (permitted && !isDsStld && (!lastJdgRslt.equals("R") || (!progress.equals("JD") && !progress.equals("RP")))
										 && (!lastJdgRslt.equals("L") || (!progress.equals("JD") && !progress.equals("RP") && !progress.equals("RL"))));
						isRt = (permitted && !isRtStld && (!lastJdgRslt.equals("L") || (!progress.equals("JD") && !progress.equals("RP") && !progress.equals("RL"))));
						isFee = (permitted && !isFeeStld && (!lastJdgRslt.equals("P") || !progress.equals("JD")));
						isMon = (permitted && !isMonStld && (progress.equals("ST") || progress.equals("RT")));

						// With no mode set, the request's include flags must match the postable
						// parts exactly. FS or LS requests need every part in their list to be
						// postable; with a mode set but neither marker, only the progress check
						// applies.
						if(postSteppingMode.length() == 0) // ALL
						{
							permitted = permitted &&
													(isDs == BoolStr.getBoolean(dsIncld)) &&
													(isRt == BoolStr.getBoolean(rtIncld)) &&
													(isFee == BoolStr.getBoolean(feeIncld)) &&
													(isMon == BoolStr.getBoolean(monIncld));
						}
						else if(BoolStr.getBoolean(isFirstSettle)) // FS+
						{
							permitted = permitted &&
													(!stlMethod[0] || isDs) &&
													(!stlMethod[1] || isRt) &&
													(!stlMethod[2] || isFee) &&
													(!stlMethod[3] || isMon);
						}
						else if(BoolStr.getBoolean(isFinalSettle)) // LS+
						{
							permitted = permitted &&
													(!leastStlMethods[0] || isDs) &&
													(!leastStlMethods[1] || isRt) &&
													(!leastStlMethods[2] || isFee) &&
													(!leastStlMethods[3] || isMon);
						}
					}
					else
					{
						// A reversed post without a mode needs at least one part that is posted
						// and whose include flag equals its posted flag; FS and LS reversals need
						// every listed part already posted.
						if(postSteppingMode.length() == 0) // ALL
						{
							permitted = permitted &&
													(dsIncld.equals(dsStld) && isDsStld || rtIncld.equals(rtStld) && isRtStld ||
													 feeIncld.equals(feeStld) && isFeeStld || monIncld.equals(monStld) && isMonStld) &&
													!(lastRpoOp.equals("TO") && !lastIsRev);
						}
						else if(BoolStr.getBoolean(isFirstSettle)) // FS+
						{
							permitted = permitted &&
													(!stlMethod[0] || isDsStld) &&
													(!stlMethod[1] || isRtStld) &&
													(!stlMethod[2] || isFeeStld) &&
													(!stlMethod[3] || isMonStld);
						}
						else if(BoolStr.getBoolean(isFinalSettle)) // LS+
						{
							permitted = permitted &&
													(!leastStlMethods[0] || isDsStld) &&
													(!leastStlMethods[1] || isRtStld) &&
													(!leastStlMethods[2] || isFeeStld) &&
													(!leastStlMethods[3] || isMonStld);
						}
					}

					if(!permitted)
					{
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(errTopic),
																										 DataModel.getDefault().getCaption("RPO"),
																										 data[i],
																										 DataModel.getDefault().getCaption("POST_ACCOUNT")));
					}
				}
			}

			// Only the first order's latest step is read again; its unit, warehouse and
			// counterpart fill the transfer document's header for the whole batch.
			selectRpoSQL.setString("RPO_NUM", data[0]);
			ResultSet rs = selectRpoSQL.executeQuery();
			rs.next();
			opUnitId = rs.getBigDecimal("OP_UNIT_ID");
			opWarehId = rs.getBigDecimal("OP_WAREH_ID");
			cpdUnitId = rs.getBigDecimal("CPD_UNIT_ID");
			cpdWarehId = rs.getBigDecimal("CPD_WAREH_ID");

			//若為審定或轉入則新增轉入單，並進行登打、檢查、過賬等動作
			if(rpoOp.equals("AM") || rpoOp.equals("TI"))
			{
				// The transfer-in order covers all orders of the batch: AM takes this unit and
				// warehouse as the source, TI the last step's operating unit and warehouse, or its
				// counterpart for a reversal.
				RepairTransferInOrderHome rtiHome = WaiterFactory.getWaiter(RepairTransferInOrderHome.class);
				VariantHolder vh = new VariantHolder();
				vh.value = new RecordSet[]
						{new RecordSet(), new RecordSet(), new RecordSet()};
				if (!rtiHome.getStructure(vh, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				RecordSet main = ( (RecordSet[]) vh.value)[0];
				RecordSet detail = ( (RecordSet[]) vh.value)[1];

				HashMap fieldMap = new HashMap();

				//main
				Record rcd = main.append();
				rcd.getField("DOC_DATE").setDate(now);
				rcd.getField("WAREH_ID").setNumber(warehId);
				rcd.getField("UNIT_HIER_ID").setString(unitHierId);
				if(rpoOp.equals("AM"))
				{
					rcd.getField("FROM_UNIT_ID").setNumber(ownerId);
					rcd.getField("FROM_WAREH_ID").setNumber(warehId);
				}
				else
				{
					rcd.getField("FROM_UNIT_ID").setNumber(reverse ? cpdUnitId : opUnitId);
					rcd.getField("FROM_WAREH_ID").setNumber(reverse ? cpdWarehId : opWarehId);
				}
				rcd.getField("RTI_OP").setString(rpoOp);
				rcd.getField("IS_REV").setString(BoolStr.getString(reverse));
				// TTL_DOC and TTL_QTY are both the number of orders in the batch.
				rcd.getField("TTL_DOC").setNumber(new BigDecimal(data.length));
				rcd.getField("TTL_QTY").setNumber(new BigDecimal(data.length));
				rcd.post();

				//detail
				for (int i = 0; i < data.length; i++) {
					// Each detail row carries the order's number, product, remarks, LAST_STEP_NUM
					// and last step unit and warehouse.
					String sql =
							"SELECT A.RPO_NUM, A.REP_PROD_ID AS PROD_ID, A.REMARKS, A.LAST_STEP_NUM,B.OP_UNIT_ID,B.OP_WAREH_ID FROM RPO A LEFT OUTER JOIN RPO_OP B ON " +
							"(A.RPO_NUM=B.RPO_NUM AND A.LAST_STEP_NUM=B.STEP_NUM) WHERE A.RPO_NUM = :RPO_NUM ";
					adhocSQL.prepare(sql);
					adhocSQL.setString("RPO_NUM",
														 data[i]);
					RecordSet tempSet = new RecordSet();
					RecordSetHelper.loadFromResultSet(adhocSQL.executeQuery(), tempSet);
					rcd = detail.append();
					rcd.copyFrom(tempSet.getRecord(0), fieldMap);
					rcd.post();
				}
				DeltaRecordSet infoImages[] = new DeltaRecordSet[2];
				infoImages[0] = new DeltaRecordSet();
				infoImages[1] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(main, infoImages[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, infoImages[1]);
				VariantHolder keyValue = new VariantHolder();
				VariantHolder mainKey = new VariantHolder();
				// The document is added with a generated key, then confirmed, checked and executed
				// in that order; the first failure aborts the batch with that call's message.
				if (!rtiHome.add(null, infoImages, keyValue, mainKey, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				if (!rtiHome.confirm(keyValue.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				if (!rtiHome.check(keyValue.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				if (!rtiHome.execute(keyValue.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}
			//若為退回或轉出則新增轉出單，並進行登打、檢查、過賬等動作
			if(rpoOp.equals("RT") || rpoOp.equals("TO"))
			{
				// RT sends to this unit and warehouse; TO sends to the unit and warehouse in
				// TRANSFER_OUT_DATA, or for a reversal to the last step's counterpart.
				RepairTransferOutOrderHome rtoHome = WaiterFactory.getWaiter(RepairTransferOutOrderHome.class);
				VariantHolder vh = new VariantHolder();
				vh.value = new RecordSet[]
						{new RecordSet(), new RecordSet(), new RecordSet()};
				if (!rtoHome.getStructure(vh, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				RecordSet main = ( (RecordSet[]) vh.value)[0];
				RecordSet detail = ( (RecordSet[]) vh.value)[1];

				HashMap fieldMap = new HashMap();

				//main
				Record rcd = main.append();
				rcd.getField("DOC_DATE").setDate(now);
				rcd.getField("WAREH_ID").setNumber(warehId);
				rcd.getField("UNIT_HIER_ID").setString(unitHierId);
				if(rpoOp.equals("RT"))
				{
					rcd.getField("TO_UNIT_ID").setNumber(ownerId);
					rcd.getField("TO_WAREH_ID").setNumber(warehId);
				}
				else
				{
					rcd.getField("TO_UNIT_ID").setNumber(reverse ? cpdUnitId : tiUnitId);
					rcd.getField("TO_WAREH_ID").setNumber(reverse ? cpdWarehId : tiWarehId);
				}
				rcd.getField("RTO_OP").setString(rpoOp);
				rcd.getField("IS_REV").setString(BoolStr.getString(reverse));
				rcd.getField("TTL_DOC").setNumber(new BigDecimal(data.length));
				rcd.getField("TTL_QTY").setNumber(new BigDecimal(data.length));
				rcd.post();

				//detail
				for (int i = 0; i < data.length; i++) {
					String sql =
							"SELECT A.RPO_NUM, A.REP_PROD_ID AS PROD_ID, A.REMARKS, A.LAST_STEP_NUM,B.OP_UNIT_ID,B.OP_WAREH_ID FROM RPO A LEFT OUTER JOIN RPO_OP B ON " +
							"(A.RPO_NUM=B.RPO_NUM AND A.LAST_STEP_NUM=B.STEP_NUM) WHERE A.RPO_NUM = :RPO_NUM ";
					adhocSQL.prepare(sql);
					adhocSQL.setString("RPO_NUM",
														 data[i]);
					RecordSet tempSet = new RecordSet();
					RecordSetHelper.loadFromResultSet(adhocSQL.executeQuery(), tempSet);
					rcd = detail.append();
					rcd.copyFrom(tempSet.getRecord(0), fieldMap);
					rcd.post();
				}
				DeltaRecordSet infoImages[] = new DeltaRecordSet[2];
				infoImages[0] = new DeltaRecordSet();
				infoImages[1] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(main, infoImages[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, infoImages[1]);
				VariantHolder keyValue = new VariantHolder();
				VariantHolder mainKey = new VariantHolder();
				if (!rtoHome.add(null, infoImages, keyValue, mainKey, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				if (!rtoHome.confirm(keyValue.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				if (!rtoHome.check(keyValue.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				if (!rtoHome.execute(keyValue.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}
			//維修結算直接呼叫API的過賬接口
			if(rpoOp.equals("PS"))
			{
				// PS builds a settle order whose header carries the IS_REV text from args1 and the
				// four include flags, with one detail row per order.
				RepairSettleOrderHome rsoHome = WaiterFactory.getWaiter(RepairSettleOrderHome.class);
				VariantHolder vh = new VariantHolder();
				vh.value = new RecordSet[]
						{new RecordSet(), new RecordSet()};
				if (!rsoHome.getStructure(vh, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				RecordSet main = ( (RecordSet[]) vh.value)[0];
				RecordSet detail = ( (RecordSet[]) vh.value)[1];

				HashMap fieldMap = new HashMap();

				//main
				Record rcd = main.append();
				rcd.getField("UNIT_HIER_ID").setString(unitHierId);
				rcd.getField("IS_REV").setString(isRev);
				rcd.getField("RT_INCLD").setString(rtIncld);
				rcd.getField("DS_INCLD").setString(dsIncld);
				rcd.getField("FEE_INCLD").setString(feeIncld);
				rcd.getField("MON_INCLD").setString(monIncld);
				rcd.getField("TTL_DOC").setNumber(new BigDecimal(data.length));
				rcd.post();

				//detail
				for (int i = 0; i < data.length; i++) {
					String sql =
							"SELECT A.RPO_NUM, A.REMARKS FROM RPO A WHERE A.RPO_NUM = :RPO_NUM ";
					adhocSQL.prepare(sql);
					adhocSQL.setString("RPO_NUM",
														 data[i]);
					RecordSet tempSet = new RecordSet();
					RecordSetHelper.loadFromResultSet(adhocSQL.executeQuery(), tempSet);
					rcd = detail.append();
					rcd.copyFrom(tempSet.getRecord(0), fieldMap);
					rcd.post();
				}
				DeltaRecordSet infoImages[] = new DeltaRecordSet[2];
				infoImages[0] = new DeltaRecordSet();
				infoImages[1] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(main, infoImages[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, infoImages[1]);
				VariantHolder keyValue = new VariantHolder();
				VariantHolder mainKey = new VariantHolder();
				// The four calls are chained with ||, so evaluation stops at the first failure and
				// errorHolder holds that call's message.
				if (!rsoHome.add(null, infoImages, keyValue, mainKey, errorHolder) ||
						!rsoHome.confirm(keyValue.value,null,errorHolder)||
						!rsoHome.check(keyValue.value, null, errorHolder)||
						!rsoHome.execute(keyValue.value, null, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// Wedges under the .process suffix receive the whole key array.
			WedgeManager.run(RepairOrderWaiter.class.getName() + ".process", args);

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 还原结算，根据检测结果将工单进度退回，
	 * 清除结算收款及结算信息，并记录一条反向结算的操作步骤
	 */
	public boolean unsettle(Object key, VariantHolder<Object> result,
							VariantHolder<String> error) throws RemoteException {
		// Requires the REPAIR_ORDER_UNSETTLE privilege for the session unit. The order of steps
		// matters: the progress guard first, then the booking reversal while RPO_SPY still holds
		// the lines, then their deletion, the clearing of settlement fields, and finally the
		// reversed ST step.
		String repairOrderNum;
		String repKind;
		BigDecimal repProdId;
		BigDecimal warehId;
		BigDecimal fiscalUnitId;
		Date stlFiscalDate;
		String judgeResult;
		BigDecimal operatorId;
		BigDecimal lastStepNum;
		String rpoOp;
		String isRev;
		try {
			repairOrderNum = (String) key;

			SysUserPaHome sysUserPaHome = WaiterFactory.
										  getWaiter(SysUserPaHome.class);
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
								 getContext().getTopic("OWNER_ID");

			if (sysUserPaHome.validate(null, "REPAIR_ORDER_UNSETTLE", ownerId,
									   error)) {
				;
			} else {
				throw new Exception(error.value);
			}
			NamedStatement namedStatement = new NamedStatement(TxUnit.
					getConnection());
			// Only ST orders whose RT and MON parts are not yet posted qualify; PROGRESS is set to
			// RP for now and corrected once the judge result is read.
			namedStatement.prepare(
					"UPDATE RPO SET PROGRESS = :NEW_PROGRESS "
					+ "WHERE RPO_NUM = :RPO_NUM "
					+ "AND PROGRESS = :PROGRESS "
					+ "AND RT_STLD = :RT_STLD "
					+ "AND MON_STLD = :MON_STLD "
					+ "AND SUSPENDED = :SUSPENDED "
					+ "AND CANCELLED = :CANCELLED");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			namedStatement.setString("PROGRESS", "ST");
			namedStatement.setString("RT_STLD", "F");
			namedStatement.setString("MON_STLD", "F");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "RP");
			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_UNSETTLED"),
						DataModel.getDefault().
						getCaption("RPO"),
						repairOrderNum));
			}
			namedStatement.prepare(
					"SELECT A.REP_KIND, A.REP_PROD_ID, A.JDG_RSLT, "
					+ "A.STL_WAREH_ID, A.STL_FSCL_UNIT_ID, A.STL_FSCL_DATE, A.OPR_ID, A.LAST_STEP_NUM, "
					+ "B.RPO_OP, B.IS_REV "
					+ "FROM RPO A LEFT OUTER JOIN RPO_OP B ON (A.RPO_NUM = B.RPO_NUM AND A.LAST_STEP_NUM = B.STEP_NUM)"
					+ "WHERE A.RPO_NUM=:RPO_NUM");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			ResultSet rs3 = namedStatement.executeQuery();
			rs3.next();
			repKind = rs3.getString("REP_KIND");
			repProdId = rs3.getBigDecimal("REP_PROD_ID");
			warehId = rs3.getBigDecimal("STL_WAREH_ID");
			fiscalUnitId = rs3.getBigDecimal("STL_FSCL_UNIT_ID");
			stlFiscalDate = rs3.getDate("STL_FSCL_DATE");
			judgeResult = rs3.getString("JDG_RSLT");
			operatorId = rs3.getBigDecimal("OPR_ID");
			lastStepNum = rs3.getBigDecimal("LAST_STEP_NUM");
			rpoOp = rs3.getString("RPO_OP");
			isRev = rs3.getString("IS_REV");

			rs3.close();
			// An order whose last step is an unreversed transfer out cannot be unsettled; the
			// rollback restores ST.
			if (rpoOp.equals("TO") && (!(BoolStr.getBoolean(isRev)))) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_UNSETTLED"),
						DataModel.getDefault().
						getCaption("RPO"),
						repairOrderNum));
			}

			namedStatement.prepare(
					"UPDATE RPO SET PROGRESS = :NEW_PROGRESS " +
					"WHERE RPO_NUM = :RPO_NUM");
			namedStatement.setString("RPO_NUM", repairOrderNum);

			// The progress goes back to where settle took it from: P to RP, R to RL, L to RI, J to
			// JD. Example: JDG_RSLT R returns the order to RL.
			if (judgeResult.equals("P")) {
				namedStatement.setString("NEW_PROGRESS", "RP");
			} else if (judgeResult.equals("R")) {
				namedStatement.setString("NEW_PROGRESS", "RL");
			} else if (judgeResult.equals("L")) {
				namedStatement.setString("NEW_PROGRESS", "RI");
			} else if (judgeResult.equals("J")) {
				namedStatement.setString("NEW_PROGRESS", "JD");
			}
			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_UNSETTLED"),
						DataModel.getDefault().
						getCaption("RPO"),
						repairOrderNum));
			}
			// The reversal books against the stored STL_FSCL_UNIT_ID and STL_FSCL_DATE with
			// isPending true, and must run before RPO_SPY is emptied because it reads those lines.
			if (repKind.equals("C")) {
				bookRepairOrderPayments(repairOrderNum, ownerId, fiscalUnitId,
										stlFiscalDate,
										null, operatorId, null, "RPO_SPY",
										true);
			}
			namedStatement.prepare("DELETE FROM RPO_SPY WHERE RPO_NUM =:RPO_NUM");

			namedStatement.setString("RPO_NUM", repairOrderNum);
			namedStatement.executeUpdate();
			// Clears every field settle wrote; STL_WAREH_ID was read above, so the reversed step
			// can still use it.
			namedStatement.prepare(
					"UPDATE RPO SET RTN_MODE = NULL, RTN_TRK_NUM = NULL, "
					+
					"STL_WAREH_ID = NULL, STL_FSCL_UNIT_ID = NULL, STLR_ID = NULL, "
					+ "STL_TIME= NULL, STL_FSCL_DATE= NULL WHERE RPO_NUM = :RPO_NUM");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			namedStatement.executeUpdate();

			SysInformationHome sysInformationHome =
					WaiterFactory.
					getWaiter(
							SysInformationHome.class);
			Date date = sysInformationHome.now();

			namedStatement.prepare(
					"INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, "
					+ "RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID, PROD_ID, "
					+ "REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS )"
					+ "VALUES "
					+ "(:RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,:RPO_OP,:IS_REV,"
					+ ":CPD_UNIT_ID,:CPD_WAREH_ID,:PROD_ID,:REL_DOC_TYPE,:REL_DOC_UNIT_ID,"
					+ ":REL_DOC_NUM,:OPR_ID,:OP_TIME,:REMARKS) ");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			// The reversed ST step is placed at the former settlement warehouse, numbered
			// LAST_STEP_NUM + 1.
			namedStatement.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
			namedStatement.setBigDecimal("OP_UNIT_ID", ownerId);
			namedStatement.setBigDecimal("OP_WAREH_ID", warehId);
			namedStatement.setString("RPO_OP", "ST");
			namedStatement.setString("IS_REV", "T");
			namedStatement.setBigDecimal("CPD_UNIT_ID", null);
			namedStatement.setBigDecimal("CPD_WAREH_ID", null);
			namedStatement.setBigDecimal("PROD_ID",
					repProdId);
			namedStatement.setString("REL_DOC_TYPE", null);
			namedStatement.setBigDecimal("REL_DOC_UNIT_ID", null);
			namedStatement.setString("REL_DOC_NUM", null);
			namedStatement.setBigDecimal("OPR_ID",
										 (BigDecimal) WaiterFactory.getSession().
										 getContext().getTopic("USER_ID"));
			namedStatement.setTimestamp("OP_TIME", new Timestamp(date.getTime()));
			namedStatement.setString("REMARKS", null);
			namedStatement.executeUpdate();

			namedStatement.prepare(
					"UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			namedStatement.setBigDecimal("LAST_STEP_NUM",
										 lastStepNum.add(BigDecimal.ONE));
			namedStatement.executeUpdate();

			Object[] sysAuditargs = {
									repairOrderNum};
			WaiterFactory.getWaiter(
					SysAuditHome.class).audit(
					null, "REPAIR_ORDER_UNSETTLE", sysAuditargs);
			return (result == null) ?
					(true) :
					WaiterFactory.getWaiter(
							RepairOrderHome.class).get(key, result, error);

		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}

	}

	/**
	 * 根据单号手工作废
	 */
	public boolean abolish(Object key, VariantHolder<Object> result,
						   VariantHolder<String> error) throws RemoteException {
		// Cancels an order still in PG or CN that is not suspended: CANCELLED becomes T and
		// EFFECTIVE F. Afterwards the CANCELLED = F guard of every other state change here refuses
		// the order.
		String repairOrderNum;
		try {
			repairOrderNum = (String) key;
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "REPAIR_ORDER_ABOLISH",
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), error)) {
				throw new Exception(error.value);
			}
			NamedStatement namedStatement = new NamedStatement(TxUnit.
					getConnection());
			namedStatement.prepare(
					"UPDATE RPO SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
					+ "WHERE RPO_NUM = :RPO_NUM "
					+ "AND PROGRESS IN (:PROG_1, :PROG_2) "
					+ "AND SUSPENDED = :SUSPENDED "
					+ "AND CANCELLED = :CANCELLED");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			namedStatement.setString("PROG_1", "PG");
			namedStatement.setString("PROG_2", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_CANCELLED", "T");
			namedStatement.setString("NEW_EFFECTIVE", "F");
			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("RPO"),
						repairOrderNum));
			}
			Object[] sysAuditargs = {
									repairOrderNum};
			WaiterFactory.getWaiter(
					SysAuditHome.class).audit(
					null, "REPAIR_ORDER_ABOLISH",
					sysAuditargs);
			return (result == null) ?
					(true) :
					WaiterFactory.getWaiter(
							RepairOrderHome.class).get(key, result, error);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 根据单号手工挂单
	 */
	public boolean suspend(Object key, VariantHolder<Object> result,
						   VariantHolder<String> error) throws RemoteException {
		// Suspends an order in any progress except ST and RT, provided it is neither suspended nor
		// cancelled. While SUSPENDED is T, the guarded updates of every other state change except
		// resume match no row.
		String repairOrderNum;
		try {
			repairOrderNum = (String) key;
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "REPAIR_ORDER_SUSPEND",
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), error)) {
				throw new Exception(error.value);
			}
			NamedStatement namedStatement = new NamedStatement(TxUnit.
					getConnection());
			namedStatement.prepare(
					"UPDATE RPO SET SUSPENDED = :NEW_SUSPENDED "
					+ "WHERE RPO_NUM = :RPO_NUM "
					+ "AND PROGRESS NOT IN ( :PROG_1, :PROG_2) "
					+ "AND SUSPENDED = :SUSPENDED "
					+ "AND CANCELLED = :CANCELLED");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			namedStatement.setString("PROG_1", "ST");
			namedStatement.setString("PROG_2", "RT");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "T");
			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("RPO"),
						repairOrderNum));
			}
			Object[] sysAuditargs = {
									repairOrderNum};
			WaiterFactory.getWaiter(
					SysAuditHome.class).audit(
					null, "REPAIR_ORDER_SUSPEND",
					sysAuditargs);
			return (result == null) ?
					(true) :
					WaiterFactory.getWaiter(
							RepairOrderHome.class).get(key, result, error);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 根据单号手工解除挂单
	 */
	public boolean resume(Object key, VariantHolder<Object> result,
						  VariantHolder<String> error) throws RemoteException {
		// Lifts a suspension; a cancelled order stays suspended, since the guard also requires
		// CANCELLED F.
		String repairOrderNum;
		try {
			repairOrderNum = (String) key;
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "REPAIR_ORDER_RESUME",
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), error)) {
				throw new Exception(error.value);
			}
			NamedStatement namedStatement = new NamedStatement(TxUnit.
					getConnection());
			namedStatement.prepare(
					"UPDATE RPO SET SUSPENDED = :NEW_SUSPENDED "
					+ "WHERE RPO_NUM = :RPO_NUM "
					+ "AND SUSPENDED = :SUSPENDED "
					+ "AND CANCELLED = :CANCELLED");
			namedStatement.setString("RPO_NUM", repairOrderNum);
			namedStatement.setString("SUSPENDED", "T");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "F");
			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("RPO"),
						repairOrderNum));
			}
			Object[] sysAuditargs = {
									repairOrderNum};
			WaiterFactory.getWaiter(
					SysAuditHome.class).audit(
					null, "REPAIR_ORDER_RESUME",
					sysAuditargs);
			return (result == null) ?
					(true) :
					WaiterFactory.getWaiter(
							RepairOrderHome.class).get(key, result, error);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
