/*
 * Settles a shop's deferred retail sales for a date range. It turns posted receipts into goods
 * delivery and receipt notes, then brings the notes' net value in line with a settlement amount
 * supplied by the caller. The single method checks the caller's right and the shop's fiscal date
 * and reads the shop's setup. Unless the system is offline, it computes a sales discount rate and
 * payment-mode rates, builds one note per warehouse for returned and sold lines, adjusts the STB
 * rows named by those notes, and writes the settled value back onto each receipt. All SQL shares
 * one TxUnit connection, and any failure ends in errorMsg plus a rollback request.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopDeferredSettleHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Keeps no instance fields, so each call works only with its own locals, the session context and
 * the database.
 */
public class ShopDeferredSettleWaiter implements ShopDeferredSettleHome {

	/**
	 * The bundle is named after this class's package plus ".Res". A missing key makes getString
	 * throw, and the method's catch turns that into the error message.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(ShopDeferredSettleWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Returns true when settlement finishes, or when OFFLINE skips the posting. Returns false with
	 * errorMsg filled when any step fails. totalAmount is the net value the settlement must reach.
	 * fromDate and toDate bound the receipts' fiscal dates inclusively in every BETWEEN filter
	 * below.
	 */
	public boolean settle(BigDecimal shopId, Date fromDate, Date toDate,
			BigDecimal totalAmount, VariantHolder<String> errorMsg) throws RemoteException {
		try {
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// The right check comes first, so nothing is read or written for a caller lacking
			// SHOP_SETTLE on this shop; the text validate puts in errorMsg becomes the thrown
			// message.
			if (!sysUserPa.validate(null, "SHOP_SETTLE", shopId, errorMsg))
				throw new Exception(errorMsg.value);
			
			SysParameterHome sysParameter = WaiterFactory
				.getWaiter(SysParameterHome.class);
			// ownerId0 is the session's current owner, kept so the finally block can restore it
			// after the owner is switched to the shop's owner.
			BigDecimal ownerId0 = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// Sets FSCL_DATE to itself, so no value changes; only the affected-row count matters.
			// It counts the shop only if it exists and its fiscal date is later than both fromDate
			// and toDate. E.g. a fiscal date of the 10th with a range 1st to 9th gives one row,
			// while a range ending on the 10th gives none.
			st.prepare("UPDATE SHOP SET FSCL_DATE = FSCL_DATE "
					+ "WHERE SHOP_ID = :SHOP_ID "
					+ "AND FSCL_DATE > :FROM_DATE "
					+ "AND FSCL_DATE > :TO_DATE");

			st.setBigDecimal("SHOP_ID", shopId);
			st.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			st.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));

			// Zero rows means the shop is missing or the range reaches its fiscal date.
			if (st.executeUpdate() == 0) 
				throw new Exception(messageBundle.getString("MSG_UNMATCHED_SHOP_FSCL_DATE"));

			// Read here but tested only after the shop query, together with CT_DEP.
			boolean shopDeferredSettleEnabled = BoolStr
			.getBoolean(sysParameter	
					.getValue("SHOP_DEFERRED_SETTLE_ENABLED"));			
			// The LEFT OUTER JOIN keeps the shop row even when no WAREH row shares its id;
			// UID_ADOPTED and FSCL_UNIT_ID then come back null.
			st.prepare("SELECT A.OWNER_ID, A.CT_DEP, A.IS_CMS, A.CMS_UNIT_ID, A.PARN_SHOP_ID"
					+ ", B.UID_ADOPTED, B.FSCL_UNIT_ID "
					+ "FROM SHOP A LEFT OUTER JOIN WAREH B ON(A.SHOP_ID = B.WAREH_ID) "
					+ "WHERE A.SHOP_ID = :SHOP_ID");
			
			st.setBigDecimal("SHOP_ID", shopId);

			ResultSet rst_SHOP = st.executeQuery();

			// These defaults stand when no shop row is found: the owner stays the session owner,
			// and ctDep stays true, so the check below refuses the shop.
			BigDecimal ownerId = ownerId0;
			BigDecimal fsclUnitId = null;
			boolean uidAdopted = false;
			boolean ctDep = true;
			boolean isCms = false;
			BigDecimal cmsUnitId = null;

			if (rst_SHOP.next()) {
				ownerId = rst_SHOP.getBigDecimal("OWNER_ID");
				fsclUnitId = rst_SHOP.getBigDecimal("FSCL_UNIT_ID");
				ctDep = BoolStr.getBoolean(rst_SHOP.getString("CT_DEP"));
				isCms = BoolStr.getBoolean(rst_SHOP.getString("IS_CMS"));
				cmsUnitId = rst_SHOP.getBigDecimal("CMS_UNIT_ID");
				uidAdopted = BoolStr.getBoolean(rst_SHOP.getString("UID_ADOPTED"));
			}
			rst_SHOP.close();
			
			// A shop with no fiscal unit of its own uses its owner unit, which then stands on the
			// far side of the transfer notes.
			if (fsclUnitId == null) fsclUnitId = ownerId;

			// Only shops with CT_DEP false can be deferred-settled, and only while the
			// SHOP_DEFERRED_SETTLE_ENABLED parameter is on.
			if (ctDep || !shopDeferredSettleEnabled)
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_SHOP_CAN_NOT_BE_DEFERRED_SETTLED"),
						new Object[] { shopId }));

			// Dates are spliced into the SQL text as eight-digit yyyyMMdd strings rather than
			// bound as parameters.
			SimpleDateFormat dateDelimited = new SimpleDateFormat("yyyyMMdd");
			
			// Remembered so the finally block revokes the passkey only when this call granted it,
			// leaving in place a passkey the caller already held.
			boolean hasPasskey = sysUserPa.hasPasskey();
			boolean isOnline = false;
			try {
				// From here until the finally block, OWNER_ID in the session context is the shop's
				// owner, so the services called below see that owner.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				sysUserPa.grantPasskey();
				
				// A shop that belongs to another owner is accepted only when the unit hierarchy
				// reports it as subordinate to the session's original owner.
				if (ownerId.compareTo(ownerId0) != 0 && !WaiterFactory.getWaiter(SysUnitHierarchyHome.class)
				.isSubordinate(null, ownerId0, shopId))
					throw new Exception(messageBundle.getString("MSG_SHOP_EXCEED_SCOPE_LIMIT"));
		
				// With OFFLINE set, the whole posting block is skipped, and the method still
				// returns true after the checks above.
				isOnline = !BoolStr.getBoolean(sysParameter.getValue("OFFLINE"));
				
				if (isOnline) {
					// The rate is a fraction used as val*rate/(1+rate) below. When the parameter
					// cannot be parsed, this zero start value makes every line's TAX 0.00.
					BigDecimal rate = BigDecimal.ZERO;
					try {
						rate = new BigDecimal(sysParameter.getValue("DEFAULT_TAX_RATE"));
					} catch (Exception e) {
						// keep zero when the parameter is missing or not a number
					}
					
					// When IS_CMS is set and a CMS unit is given, the sales agreement found for
					// that vendor unit may replace the tax rate. A false return from getByVender
					// keeps the parameter rate.
					if (isCms && cmsUnitId != null) {
						SalesAgreementHome salesAgreement = WaiterFactory.getWaiter(SalesAgreementHome.class);
		
						VariantHolder rs = new VariantHolder();
						rs.value = new RecordSet[] { new RecordSet(), null, null, null, null };
						if (salesAgreement.getByVender(cmsUnitId, rs, errorMsg)) {
							// Only the first agreement record is read, and a null DFLT_TAX_RATE
							// keeps the earlier rate.
							if (!((RecordSet[]) rs.value)[0].getRecord(0).getField("DFLT_TAX_RATE").isNull())
								rate = ((RecordSet[]) rs.value)[0].getRecord(0).getField("DFLT_TAX_RATE").getNumber();
						}
					}
		
					// discRate scales every receipt value toward totalAmount. It stays 1 when no
					// posted line exists or the line values net to zero.
					BigDecimal discRate = BigDecimal.ONE;
					// 计算折扣率
					BigDecimal totalVal = BigDecimal.ZERO;
					BigDecimal totalVal2 = BigDecimal.ZERO;
					// Positive and negative line values are summed apart, so the payment-mode
					// logic below can fall back to per-sign rates when they cancel. Only receipts
					// with PROGRESS 'PS' inside the range count.
					st.prepare("SELECT SUM($IIF$(B.VAL > 0, B.VAL, 0)) AS TTL_VAL_1"			
							+ ", SUM($IIF$(B.VAL < 0, B.VAL, 0)) AS TTL_VAL_2"			
							+ " FROM RLB A INNER JOIN RLB_DTL B "
							+ "ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM) "
							+ "WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE BETWEEN "
							+ "$STRTODATE$('" + dateDelimited.format(fromDate)
							+ "') AND $STRTODATE$('"
							+ dateDelimited.format(toDate) + "') AND A.PROGRESS = :PROGRESS");
		
					st.setBigDecimal("SHOP_ID", shopId);
					st.setString("PROGRESS", "PS");
		
					ResultSet rst_RLB = st.executeQuery();
		
					// SQL SUM over no matching rows yields null, which is mapped to zero here.
					if (rst_RLB.next()) {
						BigDecimal val_1 = rst_RLB.getBigDecimal("TTL_VAL_1");
						BigDecimal val_2 = rst_RLB.getBigDecimal("TTL_VAL_2");
						totalVal = (val_1 == null) ? BigDecimal.ZERO : val_1;
						totalVal2 = (val_2 == null) ? BigDecimal.ZERO : val_2;
						
						// E.g. sales 1000, returns -200 and totalAmount 720 give 720 / 800 =
						// 0.9000. The divide keeps four decimal places, rounding half up.
						if (totalVal.add(totalVal2).compareTo(BigDecimal.ZERO) != 0)
							discRate = totalAmount.divide(totalVal.add(totalVal2), BigDecimal.ROUND_HALF_UP,
								BigDecimal.ROUND_HALF_UP);
					}
					rst_RLB.close();
		
					// 计算小票结转金额折扣率
		
					BigDecimal paymodeDiscRate2 = BigDecimal.ONE;
					BigDecimal paymodeDiscRateP = null;
					BigDecimal paymodeDiscRateN = null;
					// The formula is ';'-separated entries. Each entry is either CODE=rate for one
					// payment mode code, or a bare rate stored under "*" as the default. A rate
					// that is not a number throws NumberFormatException and fails the whole
					// settlement.
					String paymodeIncomeDiscountFormula = sysParameter.getValue("PAY_MODE_INCOME_DISCOUNT_FORMULA");
					if (paymodeIncomeDiscountFormula != null && paymodeIncomeDiscountFormula.length() > 0) {
						HashMap paymodeIncomeDiscountMap = new HashMap();
						String[] dfs = paymodeIncomeDiscountFormula.split(";");
						// Walking from the last entry to the first lets an earlier entry overwrite
						// a later one with the same key, so the first occurrence wins. E.g.
						// "CARD=0.98;0.99;CARD=0.95" maps CARD to 0.98 and * to 0.99.
						for (int i = dfs.length - 1; i >= 0; i--) {
							String[] df = dfs[i].split("=");
							if (df.length == 1) {
								paymodeIncomeDiscountMap.put("*", new BigDecimal(df[0]));
							} else {
								paymodeIncomeDiscountMap.put(df[0], new BigDecimal(df[1]));
							}
						}
						// Payments of the same receipts are grouped per payment mode and split
						// into positive and negative sums, so each mode's rate applies to both
						// signs.
						st.prepare("SELECT B.PAY_MODE_ID, C.PAY_MODE_CODE"			
								+ ", SUM($IIF$(B.PAY_VAL > 0, B.PAY_VAL, 0)) AS PAY_VAL_1"			
								+ ", SUM($IIF$(B.PAY_VAL < 0, B.PAY_VAL, 0)) AS PAY_VAL_2"			
								+ " FROM ((RLB A INNER JOIN RLB_PAY B "
								+ "ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
								+ "INNER JOIN PAY_MODE C "
								+ "ON (B.PAY_MODE_ID = C.PAY_MODE_ID)) "
								+ "WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE BETWEEN "
								+ "$STRTODATE$('" + dateDelimited.format(fromDate)
								+ "') AND $STRTODATE$('"
								+ dateDelimited.format(toDate) + "') "
								+ "AND A.PROGRESS = :PROGRESS "
								+ "GROUP BY B.PAY_MODE_ID, C.PAY_MODE_CODE");
						st.setBigDecimal("SHOP_ID", shopId);
						st.setString("PROGRESS", "PS");
		
						RecordSet rs_RLB = new RecordSet();
						RecordSetHelper.loadFromResultSet(st
								.executeQuery(), rs_RLB);
		
						BigDecimal paymodeIncomeNonDiscP = BigDecimal.ZERO;
						BigDecimal paymodeIncomeNonDiscN = BigDecimal.ZERO;
						BigDecimal paymodeIncomeP = BigDecimal.ZERO;
						BigDecimal paymodeIncomeN = BigDecimal.ZERO;
						// For each payment mode, the share removed by its rate is amount × (1 −
						// rate), rounded half up to cents before it is added. E.g. CARD paying 500
						// at 0.98 adds 10.00 to paymodeIncomeNonDiscP. A mode with no entry and no
						// * default uses rate 1 and adds nothing.
						for (int i = 0; i < rs_RLB.recordCount(); i++) {
							String paymodeCode = rs_RLB.getRecord(i).getField("PAY_MODE_CODE").getString();
							BigDecimal incomeP = rs_RLB.getRecord(i).getField("PAY_VAL_1").getNumber();
							BigDecimal incomeN = rs_RLB.getRecord(i).getField("PAY_VAL_2").getNumber();
							// An exact code match wins over the "*" default.
							BigDecimal incomeDiscountRate = (BigDecimal) paymodeIncomeDiscountMap.get(paymodeCode);
							if (incomeDiscountRate == null) {
								incomeDiscountRate = (BigDecimal) paymodeIncomeDiscountMap
										.get("*");
								if (incomeDiscountRate == null) 
									incomeDiscountRate = BigDecimal.ONE; 
							}
							paymodeIncomeP = paymodeIncomeP.add(incomeP);
							paymodeIncomeN = paymodeIncomeN.add(incomeN);
							paymodeIncomeNonDiscP = paymodeIncomeNonDiscP.add(
									incomeP.multiply(BigDecimal.ONE.subtract(
											incomeDiscountRate)).setScale(2,
															BigDecimal.ROUND_HALF_UP));
							paymodeIncomeNonDiscN = paymodeIncomeNonDiscN.add(
									incomeN.multiply(BigDecimal.ONE.subtract(
											incomeDiscountRate)).setScale(2,
																BigDecimal.ROUND_HALF_UP));
						}
		
						// When no mode removes anything, paymodeDiscRate2 stays 1 and both
						// per-sign rates stay null, so the TFN columns below equal the
						// undiscounted values.
						if (paymodeIncomeNonDiscP.compareTo(BigDecimal.ZERO) != 0
								|| paymodeIncomeNonDiscN.compareTo(BigDecimal.ZERO) != 0) {
							// With a non-zero net, one rate covers both signs: (payments −
							// removed) / net line value. E.g. payments of 1000 with 20 removed,
							// against lines netting 1000, give 980 / 1000 = 0.9800.
							if (totalVal.add(totalVal2).compareTo(BigDecimal.ZERO) != 0) {
								paymodeDiscRate2 = paymodeIncomeP
										.add(paymodeIncomeN)
										.subtract(
												paymodeIncomeNonDiscP
														.add(paymodeIncomeNonDiscN))
										.divide(totalVal.add(totalVal2),
												BigDecimal.ROUND_HALF_UP,
												BigDecimal.ROUND_HALF_UP);
								paymodeDiscRateP = null;
								paymodeDiscRateN = null;
							} else {
								// When sales exactly offset returns, the shared rate would divide
								// by zero, so each sign gets its own rate. A sign with no lines
								// keeps null and falls back to paymodeDiscRate2 in the SQL below.
								if (totalVal.compareTo(BigDecimal.ZERO) != 0)
									paymodeDiscRateP = paymodeIncomeP.subtract(
											paymodeIncomeNonDiscP).divide(
											totalVal,
											BigDecimal.ROUND_HALF_UP,
											BigDecimal.ROUND_HALF_UP);
								if (totalVal2.compareTo(BigDecimal.ZERO) != 0)
									paymodeDiscRateN = paymodeIncomeN.subtract(
											paymodeIncomeNonDiscN).divide(
											totalVal2,
											BigDecimal.ROUND_HALF_UP,
											BigDecimal.ROUND_HALF_UP);
							}
						}
					}
		
				
					VariantHolder receiptNote = new VariantHolder();
					GoodsDeliveryNoteHome goodsDeliveryNote = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
					GoodsReceiptNoteHome goodsReceiptNote = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
				
					DeltaRecordSet ds_1 = null;
					DeltaRecordSet ds_2 = null;
					DeltaRecordSet ds_3 = null;
					DeltaRecordSet ds_4 = null;
					DeltaRecordSet ds_5 = null;
					
					VariantHolder ars = new VariantHolder();
					BigDecimal locId = null;
		
					ArrayList stbNums = new ArrayList();
					ArrayList deliStbNums = new ArrayList();
		
					// getStructure fills these five empty sets with the receipt-note layout. rs_1
					// takes receipt headers, rs_2 the product lines and rs_5 the per-unit UID
					// lines. rs_3 and rs_4 are passed along empty. rs_2 to rs_5 also serve as the
					// delivery notes' detail sets.
					ars.value = new RecordSet[] { new RecordSet(), new RecordSet(),
							new RecordSet(), new RecordSet(), new RecordSet() };
					if (!goodsReceiptNote.getStructure(ars, errorMsg))
						throw new Exception(errorMsg.value);
		
					RecordSet rs_1 = ((RecordSet[]) ars.value)[0];
					RecordSet rs_2 = ((RecordSet[]) ars.value)[1];
					RecordSet rs_3 = ((RecordSet[]) ars.value)[2];
					RecordSet rs_4 = ((RecordSet[]) ars.value)[3];
					RecordSet rs_5 = ((RecordSet[]) ars.value)[4];
		
					// Only slot 0 is asked of the delivery-note structure, giving rs_7 as the
					// delivery header set; its detail sets are the receipt ones above.
					ars.value = new RecordSet[] { new RecordSet(), null, null, null, null };
					if (!goodsDeliveryNote.getStructure(ars, errorMsg))
						throw new Exception(errorMsg.value);
		
					RecordSet rs_7 = ((RecordSet[]) ars.value)[0];
		
					BigDecimal prodId = null; 
		
					RecordSet shopRds = new RecordSet();
					RecordSet uidRds = new RecordSet();
					BigDecimal shopWarehId = null;
					BigDecimal shopNewCmsWarehId = null;
					BigDecimal fetchNewCmsWarehId = null;
					BigDecimal qty = null;
					// uidRdsIndex is a cursor into uidRds that only moves forward while details
					// are added. It merges two result sets that share the same WAREH_ID ordering.
					int uidRdsIndex = 0;
		
					// The next query reads returned lines (QTY < 0), flipped to positive
					// quantities and values and grouped by warehouse, location and product. For
					// shops of type 'ML', the counter id serves as warehouse. discRate and the
					// chosen payment-mode rate are spliced in as literals, giving discounted VAL
					// and TFN_VAL columns. The chosen rate is paymodeDiscRateN if set, else
					// paymodeDiscRate2. E.g. two lines of -1 unit worth -15 each give QTY 2, VAL
					// 30 and UNIT_PRICE 15 before discounting.
					shopRds.clear();
		
					// Lines with negative quantity
					st.prepare("SELECT A.WAREH_ID, B.DELIV_LOC_ID AS LOC_ID"			
							+ ", A.LOC_ADOPTED, A.PROD_ID"
							+ ", SUM(0 - A.VAL) / SUM(0 - A.QTY) AS UNIT_PRICE, "
							+ discRate
							+ " AS DISC_RATE"
							+ ", SUM(0 - A.VAL) / SUM(0 - A.QTY) * "
							+ discRate
							+ " AS FNL_PRICE, "
							+ "SUM(0 - A.QTY) AS QTY"			
							+ ", SUM(0 - A.VAL) * "
							+ discRate
							+ " AS VAL"
							+ ", "
							+ ((paymodeDiscRateN != null) ? paymodeDiscRateN : 
								paymodeDiscRate2)
							+ " AS TFN_DISC_RATE"
							+ ", SUM(0 - A.VAL) / SUM(0 - A.QTY) * "
							+ ((paymodeDiscRateN != null) ? paymodeDiscRateN : 
								paymodeDiscRate2)
							+ " AS TFN_FNL_PRICE"
							+ ", SUM(0 - A.VAL) * "
							+ ((paymodeDiscRateN != null) ? paymodeDiscRateN : 
								paymodeDiscRate2)
							+ " AS TFN_VAL "			

							+ "FROM "
							+ "((" 

							+ "SELECT $IIF$(B.SHOP_TYPE = '" + "ML"
							+ "', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID"			
							+ ", A.PROD_ID, B.LOC_ADOPTED, A.QTY, A.VAL "
							+ "FROM (RLB_DTL A INNER JOIN RLB B "
							+ "ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
							+ "WHERE B.SHOP_ID = :SHOP_ID AND B.FSCL_DATE BETWEEN "
							+ "$STRTODATE$('" + dateDelimited.format(fromDate)
							+ "') AND $STRTODATE$('"
							+ dateDelimited.format(toDate) + "') "
							+ "AND B.PROGRESS = :PROGRESS AND A.QTY < 0"
		
							+ ") A "
		
							+ "LEFT OUTER JOIN WAREH B "
							+ "ON(A.WAREH_ID = B.WAREH_ID)"
		
							+ ") "			

							+ "GROUP BY A.WAREH_ID, B.DELIV_LOC_ID"			
							+ ", A.LOC_ADOPTED, A.PROD_ID "

							+ "ORDER BY A.WAREH_ID, B.DELIV_LOC_ID"			
							+ ", A.LOC_ADOPTED, A.PROD_ID");
		
					st.setBigDecimal("SHOP_ID", shopId);
					st.setString("PROGRESS", "PS");
					RecordSetHelper.loadFromResultSet(st
							.executeQuery(), shopRds);
					// With no returned lines, no return notes are built and only the
					// positive-quantity passes below run.
					if (shopRds.recordCount() > 0) {
						uidRds.clear();
						// The UID query repeats the same filter and ordering but joins RLB_UID per
						// receipt line. It yields one row per warehouse, product and unit id, with
						// the flipped quantity.
						if (uidAdopted) {
		
							st.prepare("SELECT A.WAREH_ID, B.DELIV_LOC_ID AS LOC_ID"			
									+ ", A.LOC_ADOPTED, A.PROD_ID, A.PROD_UID"
									+ ", SUM(0 - A.QTY) AS QTY "

									+ "FROM ("

									+ "(SELECT $IIF$(B.SHOP_TYPE = '"
									+ "ML"
									+ "', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID"			
									+ ", A.PROD_ID, B.LOC_ADOPTED, C.PROD_UID, C.QTY "
		
									+ "FROM (RLB_DTL A INNER JOIN RLB B "
									+ "ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
									+ "INNER JOIN RLB_UID C "
									+ "ON (A.SHOP_ID = C.SHOP_ID AND A.RLB_NUM = C.RLB_NUM AND A.LINE_NUM = C.LINE_NUM) "
									+ "WHERE B.SHOP_ID = :SHOP_ID AND B.FSCL_DATE "
									+ "BETWEEN $STRTODATE$('"
									+ dateDelimited.format(fromDate)
									+ "') AND $STRTODATE$('"
									+ dateDelimited.format(toDate) + "') "
									+ "AND B.PROGRESS = :PROGRESS AND A.QTY < 0"
		
									+ ") A "
		
									+ "LEFT OUTER JOIN WAREH B "
									+ "ON(A.WAREH_ID = B.WAREH_ID)"
		
									+ ") "
		
									+ "GROUP BY A.WAREH_ID, B.DELIV_LOC_ID, A.LOC_ADOPTED"			
									+ ", A.PROD_ID, A.PROD_UID "
		
									+ "ORDER BY A.WAREH_ID, B.DELIV_LOC_ID, A.LOC_ADOPTED"			
									+ ", A.PROD_ID, A.PROD_UID");
							st.setBigDecimal("SHOP_ID", shopId);
							st.setString("PROGRESS", "PS");
							RecordSetHelper.loadFromResultSet(st.executeQuery(), uidRds);
						}	
						// First pass over returned lines: each warehouse's lines leave that
						// warehouse on a TRAN delivery note to the fsclUnitId warehouse, and a
						// matching TRAN receipt note takes them in there.
						for (int i = 0; i <= shopRds.recordCount(); i++) {
							// The loop runs one step past the last record, and i == recordCount
							// only flushes the final group. A group also flushes when the
							// warehouse id differs from the previous record's, so sorted records
							// form one note per warehouse. At i == 0 the null tracker prevents a
							// flush.
							if ((i == shopRds.recordCount())
									|| ((i < shopRds.recordCount())
											&& (shopNewCmsWarehId != null)
											&& (shopNewCmsWarehId
													.compareTo(shopRds.getRecord(i)
																			.getField("WAREH_ID")
																			.getNumber()) != 0))) {
								// Location settings come from the group's last record (i − 1),
								// because groups are keyed only by warehouse although the query
								// also groups by location. i is always at least 1 here, since
								// recordCount > 0 and i == 0 never flushes.
								String locAdopted = shopRds.getRecord(i - 1).getField("LOC_ADOPTED").getString();
								if (BoolStr.getBoolean(locAdopted))
									locId = shopRds.getRecord(i - 1).getField("LOC_ID").getNumber();
								else
									locId = null;
		
								// Delivery header: the current warehouse sends to the fsclUnitId
								// warehouse, both sides under ownerId, with every handling flag
								// off and mode TRAN. It is sourced from RLB and dated toDate.
								Record r = rs_7.append();
								r.getField("UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_DATE").setDate(toDate);
								r.getField("WAREH_ID").setNumber(shopNewCmsWarehId);
								r.getField("RCV_UNIT_ID").setNumber(ownerId);
								r.getField("RCV_WAREH_ID").setNumber(fsclUnitId);
								r.getField("LOC_ADOPTED").setString(locAdopted);
								if (BoolStr.getBoolean(locAdopted))
									r.getField("LOC_ID").setNumber(locId);
								r.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
		
								r.getField("BXI_ENABLED").setString("F");
								r.getField("BOX_REQD").setString("F");
								r.getField("BOX_SCHD").setString("F");
								r.getField("PICK_REQD").setString("F");
								r.getField("RCK_REQD").setString("F");
								r.getField("VEH_REQD").setString("F");
								r.getField("CNSN_REQD").setString("F");
		
								r.getField("DELIV_MODE").setString("TRAN");
		
								r.getField("SRC_DOC_TYPE").setString("RLB");
								r.getField("SRC_DOC_UNIT_ID").setNumber(ownerId);
		
								r.getField("FSCL_DATE_APTD").setString("T");
								r.post();
		
								// The receipt header mirrors the delivery: the fsclUnitId
								// warehouse receives, with the current warehouse named as sender.
								r = rs_1.append();
								r.getField("UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_UNIT_ID").setNumber(
										ownerId);
								r.getField("FSCL_DATE").setDate(toDate);
								r.getField("WAREH_ID").setNumber(
										fsclUnitId);
								r.getField("DELIV_UNIT_ID").setNumber(
										ownerId);
								r.getField("DELIV_WAREH_ID").setNumber(
										shopNewCmsWarehId);
								r.getField("LOC_ADOPTED").setString(locAdopted);
								if (BoolStr.getBoolean(locAdopted))
									r.getField("LOC_ID").setNumber(locId);
								r.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
								
								r.getField("BXI_ENABLED").setString("F");
								r.getField("BOX_REQD").setString("F");
								r.getField("BOX_SCHD").setString("F");
								r.getField("ACPT_REQD").setString("F");
								r.getField("PA_REQD").setString("F");
		
								r.getField("RCV_MODE").setString("TRAN");
		
								r.getField("SRC_DOC_TYPE").setString("RLB");
								r.getField("SRC_DOC_UNIT_ID").setNumber(ownerId);
		
								r.getField("FSCL_DATE_APTD").setString("T");
								r.post();
		
								// A fresh array is built for each call. Slot 4 stays null unless
								// UID tracking is on, matching rs_5 being saved only in that case.
								receiptNote.value = new DeltaRecordSet[] {
										new DeltaRecordSet(), new DeltaRecordSet(),
										new DeltaRecordSet(), new DeltaRecordSet(),
										uidAdopted ? new DeltaRecordSet() : null };
		
								RecordSetHelper.saveToDeltaRecordSet(rs_7,	
										((DeltaRecordSet[]) (receiptNote.value))[0]);
								RecordSetHelper.saveToDeltaRecordSet(rs_2,	
										((DeltaRecordSet[]) (receiptNote.value))[1]);
								RecordSetHelper.saveToDeltaRecordSet(rs_3,	
										((DeltaRecordSet[]) (receiptNote.value))[2]);
								RecordSetHelper.saveToDeltaRecordSet(rs_4,	
										((DeltaRecordSet[]) (receiptNote.value))[3]);
								if (uidAdopted) {
									RecordSetHelper.saveToDeltaRecordSet(rs_5,	
											((DeltaRecordSet[]) (receiptNote.value))[4]);
								}
		
								VariantHolder dspatchLIst = new VariantHolder();
								// Each note goes through add, then confirm, then deliver (or
								// receive), in that order, on the handle left in dspatchLIst. A
								// false at any step throws with errorMsg's text.
								if (!goodsDeliveryNote
										.add(null, (DeltaRecordSet[]) receiptNote.value,
												dspatchLIst, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsDeliveryNote.confirm(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsDeliveryNote.deliver(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								// The receipt reuses the same detail records rs_2 to rs_5 with
								// rs_1 as header, so both notes carry identical lines.
								receiptNote.value = new DeltaRecordSet[] {
										new DeltaRecordSet(), new DeltaRecordSet(),
										new DeltaRecordSet(), new DeltaRecordSet(),
										uidAdopted ? new DeltaRecordSet() : null };
		
								RecordSetHelper.saveToDeltaRecordSet(rs_1,	
										((DeltaRecordSet[]) (receiptNote.value))[0]);
								RecordSetHelper.saveToDeltaRecordSet(rs_2,	
										((DeltaRecordSet[]) (receiptNote.value))[1]);
								RecordSetHelper.saveToDeltaRecordSet(rs_3,	
										((DeltaRecordSet[]) (receiptNote.value))[2]);
								RecordSetHelper.saveToDeltaRecordSet(rs_4,	
										((DeltaRecordSet[]) (receiptNote.value))[3]);
								if (uidAdopted) {
									RecordSetHelper.saveToDeltaRecordSet(rs_5,	
											((DeltaRecordSet[]) (receiptNote.value))[4]);
								}
		
								{
		
									if (!goodsReceiptNote.add(null,	
											(DeltaRecordSet[]) (receiptNote.value),
											dspatchLIst, 
											null, errorMsg))
										throw new Exception(
												errorMsg.value);
		
									if (!goodsReceiptNote.confirm(	
													dspatchLIst.value,
													null, errorMsg))
										throw new Exception(
												errorMsg.value);
		
									if (!goodsReceiptNote.receive(	
													dspatchLIst.value,
													null, errorMsg))
										throw new Exception(
												errorMsg.value);
		
								}
		
								// Clearing every set after a flush lets the next warehouse's note
								// start empty; the current record is added to it after this block.
								rs_1.clear();
								rs_7.clear();
			
								rs_2.clear();
								rs_3.clear();
								rs_4.clear();
								rs_5.clear();
	
							}
	
							// The extra iteration stops here, after its flush, before reading a
							// record past the end.
							if (i == shopRds.recordCount())
								break;
	
							// shopNewCmsWarehId drives the boundary test, and fetchNewCmsWarehId
							// carries the same id into the UID merge.
							Record shopRecord = shopRds.getRecord(i);
							fetchNewCmsWarehId = shopRecord.getField("WAREH_ID").getNumber();
							shopNewCmsWarehId = fetchNewCmsWarehId;
							prodId = shopRecord.getField("PROD_ID").getNumber();

							qty = shopRecord.getField("QTY").getNumber();
							BigDecimal val = shopRecord.getField("VAL").getNumber();
		
							// The detail line takes the discRate-based VAL, DISC_RATE and
							// FNL_PRICE from the query, with EXPD_QTY equal to QTY.
							Record detail = rs_2.append();
							detail.getField("PROD_ID").setNumber(prodId);
							detail.getField("UNIT_PRICE").setNumber(shopRecord.getField("UNIT_PRICE").getNumber());
							detail.getField("DISC_RATE").setNumber(shopRecord.getField("DISC_RATE").getNumber());
							detail.getField("FNL_PRICE").setNumber(shopRecord.getField("FNL_PRICE").getNumber());
							detail.getField("TAX_RATE").setNumber(rate);
							detail.getField("EXPD_QTY").setNumber(qty);
							detail.getField("QTY").setNumber(qty);
							detail.getField("VAL").setNumber(val);
							// Tax is taken out of a tax-inclusive value as val × rate / (1 + rate)
							// in double arithmetic, rounded half up to cents. E.g. val 113 at rate
							// 0.13 gives 13.00.
							detail.getField("TAX").setNumber(
											new BigDecimal(
													val.doubleValue()
															* rate.doubleValue()
															/ (1 + rate.doubleValue())
																	)
																	.setScale(
																			2,
																			BigDecimal.ROUND_HALF_UP));
							detail.post();
		
							// UID merge: rows for lower warehouse ids are skipped, rows for the
							// current warehouse go into rs_5, and the loop stops at a higher id.
							// The first detail of a warehouse already takes all its UID rows, so
							// later details of that warehouse add none. Every unit id still lands
							// in its warehouse's note.
							if (uidAdopted) {
								while (uidRdsIndex < uidRds.recordCount()) {
									Record uidRecord = uidRds.getRecord(uidRdsIndex);
									if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) < 0) {
										uidRdsIndex++;
										continue;
									} else if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) == 0) {
										uidRdsIndex++;
									} else
										break;
		
									Record uidDetail = rs_5.append();
									uidDetail.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
									uidDetail.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
									uidDetail.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
									uidDetail.post();
								}
							}
						}
		
						// The second pass over the same returned lines restarts the UID cursor and
						// groups with shopWarehId, which is still null on entry.
						uidRdsIndex = 0;
						// Here each warehouse gets one receipt note from cmsUnitId into that
						// warehouse. The mode is SLRT for IS_CMS shops and RTRT otherwise, and the
						// lines are priced with the TFN columns.
						for (int i = 0; i <= shopRds.recordCount(); i++) {
							if ((i == shopRds.recordCount())
									|| ((i < shopRds.recordCount())
											&& (shopWarehId != null)
											&& (shopWarehId.compareTo(shopRds.getRecord(i)
									
						.getField("WAREH_ID").getNumber()) != 0))) {
								String locAdopted = shopRds.getRecord(i - 1).getField("LOC_ADOPTED").getString();
								if (BoolStr.getBoolean(locAdopted))
									locId = shopRds.getRecord(i - 1).getField("LOC_ID").getNumber();
								else
									locId = null;
		
								Record r = rs_1.append();
								r.getField("UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_DATE").setDate(toDate);
								r.getField("WAREH_ID").setNumber(shopWarehId);
								r.getField("DELIV_UNIT_ID").setNumber(cmsUnitId);
								r.getField("LOC_ADOPTED").setString(locAdopted);
								if (BoolStr.getBoolean(locAdopted))
									r.getField("LOC_ID").setNumber(locId);
								r.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
		
								r.getField("BXI_ENABLED").setString("F");
								r.getField("BOX_REQD").setString("F");
								r.getField("BOX_SCHD").setString("F");
								r.getField("ACPT_REQD").setString("F");
								r.getField("PA_REQD").setString("F");
		
								r.getField("RCV_MODE").setString(isCms
										? "SLRT"
										: "RTRT");
		
								r.getField("SRC_DOC_TYPE").setString("RLB");
								r.getField("SRC_DOC_UNIT_ID").setNumber(ownerId);
		
								r.getField("FSCL_DATE_APTD").setString("T");
								r.post();
		
								ds_1 = new DeltaRecordSet();
								ds_2 = new DeltaRecordSet();
								ds_3 = new DeltaRecordSet();
								ds_4 = new DeltaRecordSet();
								ds_5 = uidAdopted ? new DeltaRecordSet() : null;
		
								RecordSetHelper.saveToDeltaRecordSet(rs_1, ds_1);	
								RecordSetHelper.saveToDeltaRecordSet(rs_2, ds_2);	
								RecordSetHelper.saveToDeltaRecordSet(rs_3, ds_3);	
								RecordSetHelper.saveToDeltaRecordSet(rs_4, ds_4);	
								if (uidAdopted) {
									RecordSetHelper.saveToDeltaRecordSet(rs_5, ds_5);	
								}
		
								VariantHolder dspatchLIst = new VariantHolder();
		
								if (!goodsReceiptNote.add(null, new DeltaRecordSet[] { ds_1,
										ds_2, ds_3, ds_4, ds_5 }, dspatchLIst,
										new VariantHolder(), errorMsg))
									throw new Exception(errorMsg.value);
		
								// Element 1 of the returned handle is kept as the number later
								// matched against STB.STB_NUM to total these return receipts.
								stbNums.add((String) ((Object[]) (dspatchLIst.value))[1]);
		
								if (!goodsReceiptNote.confirm(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsReceiptNote.receive(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								rs_1.clear();
								rs_7.clear();
			
								rs_2.clear();
								rs_3.clear();
								rs_4.clear();
								rs_5.clear();
	
							}
	
							if (i == shopRds.recordCount())
								break;
	
							Record shopRecord = shopRds.getRecord(i);
							fetchNewCmsWarehId = shopRecord.getField("WAREH_ID").getNumber();
							shopWarehId = fetchNewCmsWarehId;
							prodId = shopRecord.getField("PROD_ID").getNumber();

							qty = shopRecord.getField("QTY").getNumber();
							// This pass uses TFN_VAL, TFN_DISC_RATE and TFN_FNL_PRICE, so these
							// receipts follow the payment-mode rates rather than discRate.
							BigDecimal val = shopRecord.getField("TFN_VAL").getNumber();
		
							Record detail = rs_2.append();
							detail.getField("PROD_ID").setNumber(prodId);
							detail.getField("UNIT_PRICE").setNumber(shopRecord.getField("UNIT_PRICE").getNumber());
							detail.getField("DISC_RATE").setNumber(shopRecord.getField("TFN_DISC_RATE").getNumber());
							detail.getField("FNL_PRICE").setNumber(shopRecord.getField("TFN_FNL_PRICE").getNumber());
							detail.getField("TAX_RATE").setNumber(rate);
							detail.getField("EXPD_QTY").setNumber(qty);
							detail.getField("QTY").setNumber(qty);
							detail.getField("VAL").setNumber(val);
							detail.getField("TAX").setNumber(
											new BigDecimal(
													val.doubleValue()
															* rate.doubleValue()
															/ (1 + rate.doubleValue())
																	)
																	.setScale(
																			2,
																			BigDecimal.ROUND_HALF_UP));
							detail.post();
		
							// Same forward-only UID merge as in the first pass, on the cursor
							// reset above.
							if (uidAdopted) {
								while (uidRdsIndex < uidRds.recordCount()) {
									Record uidRecord = uidRds.getRecord(uidRdsIndex);
									if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) < 0) {
										uidRdsIndex++;
										continue;
									} else if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) == 0) {
										uidRdsIndex++;
									} else
										break;
		
									Record uidDetail = rs_5.append();
									uidDetail.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
									uidDetail.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
									uidDetail.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
									uidDetail.post();
								}
							}
						}
					}
		
					// Lines with positive quantity
					st.prepare("SELECT A.WAREH_ID, A.LOC_ADOPTED, B.DELIV_LOC_ID AS LOC_ID"			
							+ ", A.PROD_ID, SUM(A.VAL) / SUM(A.QTY) AS UNIT_PRICE, "
							+ discRate
							+ " AS DISC_RATE"
							+ ", SUM(A.VAL) / SUM(A.QTY) * "
							+ discRate
							+ " AS FNL_PRICE, SUM(A.QTY) AS QTY"			
							+ ", SUM(A.VAL) * "
							+ discRate
							+ " AS VAL"
							+ ", "
							+ ((paymodeDiscRateP != null) ? paymodeDiscRateP : 
								paymodeDiscRate2)
							+ " AS TFN_DISC_RATE"
							+ ", SUM(A.VAL) / SUM(A.QTY) * "
							+ ((paymodeDiscRateP != null) ? paymodeDiscRateP : 
								paymodeDiscRate2)
							+ " AS TFN_FNL_PRICE"
							+ ", SUM(A.VAL) * "
							+ ((paymodeDiscRateP != null) ? paymodeDiscRateP : 
								paymodeDiscRate2)
							+ " AS TFN_VAL "			

							+ "FROM "
							+ "((" 

							+ "SELECT $IIF$(B.SHOP_TYPE = '" + "ML"
							+ "', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID"			
							+ ", A.PROD_ID, B.LOC_ADOPTED, A.QTY, A.VAL "
							+ "FROM (RLB_DTL A INNER JOIN RLB B "
							+ "ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
							+ "WHERE B.SHOP_ID = :SHOP_ID AND "
							+ "B.FSCL_DATE BETWEEN $STRTODATE$('"
							+ dateDelimited.format(fromDate)
							+ "') AND $STRTODATE$('"
							+ dateDelimited.format(toDate) + "') "
							+ "AND B.PROGRESS = :PROGRESS AND A.QTY > 0"
		
							+ ") A "
		
							+ "LEFT OUTER JOIN WAREH B "
							+ "ON(A.WAREH_ID = B.WAREH_ID)"
		
							+ ") "			

							+ "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, B.DELIV_LOC_ID"			
							+ ", A.PROD_ID "

							+ "ORDER BY A.WAREH_ID, A.LOC_ADOPTED"			
							+ ", B.DELIV_LOC_ID, A.PROD_ID");
		
					st.setBigDecimal("SHOP_ID", shopId);
					st.setString("PROGRESS", "PS");
					// Sold lines (QTY > 0) use the same query shape without sign flipping. The TFN
					// columns use paymodeDiscRateP when set, else paymodeDiscRate2. Rows still
					// sort by WAREH_ID first, which is all the grouping loops rely on.
					shopRds.clear();
					RecordSetHelper.loadFromResultSet(st
							.executeQuery(), shopRds);
					if (shopRds.recordCount() > 0) {
						uidRds.clear();
						if (uidAdopted) {
		
							st.prepare("SELECT A.WAREH_ID, A.LOC_ADOPTED, B.DELIV_LOC_ID AS LOC_ID"			
									+ ", A.PROD_ID, A.PROD_UID, SUM(A.QTY) AS QTY "

									+ "FROM ("

									+ "(SELECT $IIF$(B.SHOP_TYPE = '"
									+ "ML"
									+ "', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID"			
									+ ", A.PROD_ID, B.LOC_ADOPTED, C.PROD_UID, C.QTY "
		
									+ "FROM (RLB_DTL A INNER JOIN RLB B "
									+ "ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
									+ "INNER JOIN RLB_UID C "
									+ "ON (A.SHOP_ID = C.SHOP_ID AND A.RLB_NUM = C.RLB_NUM AND A.LINE_NUM = C.LINE_NUM) "
									+ "WHERE B.SHOP_ID = :SHOP_ID AND B.FSCL_DATE "
									+ "BETWEEN $STRTODATE$('"
									+ dateDelimited.format(fromDate)
									+ "') AND $STRTODATE$('"
									+ dateDelimited.format(toDate) + "') "
									+ "AND B.PROGRESS = :PROGRESS AND A.QTY > 0"
		
									+ ") A "
		
									+ "LEFT OUTER JOIN WAREH B "
									+ "ON (A.WAREH_ID = B.WAREH_ID)"
		
									+ ") "
		
									+ "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, B.DELIV_LOC_ID"			
									+ ", A.PROD_ID, A.PROD_UID "
		
									+ "ORDER BY A.WAREH_ID, A.LOC_ADOPTED"			
									+ ", B.DELIV_LOC_ID, A.PROD_ID, A.PROD_UID");
							st.setBigDecimal("SHOP_ID", shopId);
							st.setString("PROGRESS", "PS");
							RecordSetHelper.loadFromResultSet(st.executeQuery(), uidRds);
						}
						// Trackers, the UID cursor and every record set are reset, so nothing from
						// the return passes carries into the sale notes.
						shopWarehId = null;
						uidRdsIndex = 0;

						rs_1.clear();
						rs_7.clear();

						rs_2.clear();
						rs_3.clear();
						rs_4.clear();
						rs_5.clear();
		
						// First sale pass: a TRAN delivery from the fsclUnitId warehouse to each
						// shop warehouse, and a matching TRAN receipt there. It mirrors the first
						// return pass in the opposite direction.
						for (int i = 0; i <= shopRds.recordCount(); i++) {
							if ((i == shopRds.recordCount())
									|| ((i < shopRds.recordCount())
											&& (shopWarehId != null)
											&& (shopWarehId.compareTo(shopRds.getRecord(i)
																			.getField("WAREH_ID")
																			.getNumber()) != 0))) {
								String locAdopted = shopRds.getRecord(i - 1).getField("LOC_ADOPTED").getString();
								if (BoolStr.getBoolean(locAdopted))
									locId = shopRds.getRecord(i - 1).getField("LOC_ID").getNumber();
								else
									locId = null;
		
								// The delivery goes from fsclUnitId to the current warehouse; the
								// receipt header below swaps the two roles.
								Record r = rs_7.append();
								r.getField("UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_DATE").setDate(toDate);
								r.getField("WAREH_ID").setNumber(fsclUnitId);
								r.getField("RCV_UNIT_ID").setNumber(ownerId);
								r.getField("RCV_WAREH_ID").setNumber(shopWarehId);
								r.getField("LOC_ADOPTED").setString(locAdopted);
								if (BoolStr.getBoolean(locAdopted))
									r.getField("LOC_ID").setNumber(locId);
								r.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
		
								r.getField("BXI_ENABLED").setString("F");
								r.getField("BOX_REQD").setString("F");
								r.getField("BOX_SCHD").setString("F");
								r.getField("PICK_REQD").setString("F");
								r.getField("RCK_REQD").setString("F");
								r.getField("VEH_REQD").setString("F");
								r.getField("CNSN_REQD").setString("F");
		
								r.getField("DELIV_MODE").setString("TRAN");
		
								r.getField("SRC_DOC_TYPE").setString("RLB");
								r.getField("SRC_DOC_UNIT_ID").setNumber(ownerId);
		
								r.getField("FSCL_DATE_APTD").setString("T");
								r.post();
		
								r = rs_1.append();
								r.getField("UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_DATE").setDate(toDate);
								r.getField("WAREH_ID").setNumber(shopWarehId);
								r.getField("DELIV_UNIT_ID").setNumber(ownerId);
								r.getField("DELIV_WAREH_ID").setNumber(fsclUnitId);
								r.getField("LOC_ADOPTED").setString(locAdopted);
								if (BoolStr.getBoolean(locAdopted))
									r.getField("LOC_ID").setNumber(locId);
								r.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
		
								r.getField("BXI_ENABLED").setString("F");
								r.getField("BOX_REQD").setString("F");
								r.getField("BOX_SCHD").setString("F");
								r.getField("ACPT_REQD").setString("F");
								r.getField("PA_REQD").setString("F");
		
								r.getField("RCV_MODE").setString("TRAN");
		
								r.getField("SRC_DOC_TYPE").setString("RLB");
								r.getField("SRC_DOC_UNIT_ID").setNumber(ownerId);
		
								r.getField("FSCL_DATE_APTD").setString("T");
								r.post();
		
								ds_1 = new DeltaRecordSet();
								ds_2 = new DeltaRecordSet();
								ds_3 = new DeltaRecordSet();
								ds_4 = new DeltaRecordSet();
								ds_5 = uidAdopted ? new DeltaRecordSet() : null;
		
								// rs_7 is saved into slot 0 as the delivery header, ahead of the
								// shared detail sets.
								RecordSetHelper.saveToDeltaRecordSet(rs_7, ds_1);	
								RecordSetHelper.saveToDeltaRecordSet(rs_2, ds_2);	
								RecordSetHelper.saveToDeltaRecordSet(rs_3, ds_3);	
								RecordSetHelper.saveToDeltaRecordSet(rs_4, ds_4);	
								if (uidAdopted) {
									RecordSetHelper.saveToDeltaRecordSet(rs_5, ds_5);	
								}
		
								VariantHolder dspatchLIst = new VariantHolder();
		
								if (!goodsDeliveryNote.add(null,
										new DeltaRecordSet[] { ds_1, ds_2, ds_3,
												ds_4, ds_5 }, dspatchLIst, 
										null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsDeliveryNote.confirm(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsDeliveryNote.deliver(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								// New delta sets are built for the receipt, with rs_1 taking slot
								// 0 and the same detail records saved again.
								ds_1 = new DeltaRecordSet();
								ds_2 = new DeltaRecordSet();
								ds_3 = new DeltaRecordSet();
								ds_4 = new DeltaRecordSet();
								ds_5 = uidAdopted ? new DeltaRecordSet() : null;
									
								RecordSetHelper.saveToDeltaRecordSet(rs_1, ds_1);	
								RecordSetHelper.saveToDeltaRecordSet(rs_2, ds_2);	
								RecordSetHelper.saveToDeltaRecordSet(rs_3, ds_3);	
								RecordSetHelper.saveToDeltaRecordSet(rs_4, ds_4);	
								if (uidAdopted) {
									RecordSetHelper.saveToDeltaRecordSet(rs_5, ds_5);	
								}
		
								if (!goodsReceiptNote.add(null,	
										new DeltaRecordSet[] { ds_1, ds_2, ds_3,
												ds_4, ds_5 }, dspatchLIst, 
										null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsReceiptNote.confirm(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsReceiptNote.receive(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);

								rs_1.clear();
								rs_7.clear();

								rs_2.clear();
								rs_3.clear();
								rs_4.clear();
								rs_5.clear();
							}
	
							if (i == shopRds.recordCount())
								break;
	
							Record shopRecord = shopRds.getRecord(i);
							fetchNewCmsWarehId = shopRecord.getField("WAREH_ID").getNumber();
							shopWarehId = fetchNewCmsWarehId;
							prodId = shopRecord.getField("PROD_ID").getNumber();

							qty = shopRecord.getField("QTY").getNumber();
							BigDecimal val = shopRecord.getField("VAL").getNumber();
		
							Record detail = rs_2.append();
							detail.getField("PROD_ID").setNumber(prodId);
							detail.getField("UNIT_PRICE").setNumber(shopRecord.getField("UNIT_PRICE").getNumber());
							detail.getField("DISC_RATE").setNumber(shopRecord.getField("DISC_RATE").getNumber());
							detail.getField("FNL_PRICE").setNumber(shopRecord.getField("FNL_PRICE").getNumber());
							detail.getField("TAX_RATE").setNumber(rate);
							detail.getField("EXPD_QTY").setNumber(qty);
							detail.getField("QTY").setNumber(qty);
							detail.getField("VAL").setNumber(val);
							detail.getField("TAX").setNumber(
											new BigDecimal(
													val.doubleValue()
															* rate.doubleValue()
															/ (1 + rate.doubleValue())
																			)
																			.setScale(	
																					2,
																					BigDecimal.ROUND_HALF_UP));
							detail.post();
		
							if (uidAdopted) {
								while (uidRdsIndex < uidRds.recordCount()) {
									Record uidRecord = uidRds.getRecord(uidRdsIndex);
									if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) < 0) {
										uidRdsIndex++;
										continue;
									} else if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) == 0) {
										uidRdsIndex++;
									} else
										break;
		
									Record uidDetail = rs_5.append();
									uidDetail.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
									uidDetail.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
									uidDetail.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
									uidDetail.post();
								}
							}
	
						}

						// Second sale pass: each shop warehouse gets one delivery note to
						// cmsUnitId, mode SELL for IS_CMS shops and RETL otherwise, valued with
						// the TFN columns.
						shopWarehId = null;
						uidRdsIndex = 0;
						for (int i = 0; i <= shopRds.recordCount(); i++) {
							if ((i == shopRds.recordCount())
									|| ((i < shopRds.recordCount())
											&& (shopWarehId != null)
											&& (shopWarehId.compareTo(shopRds.getRecord(i)
																			.getField("WAREH_ID")
																			.getNumber()) != 0))) {
								String locAdopted = shopRds.getRecord(i - 1).getField("LOC_ADOPTED").getString();
								if (BoolStr.getBoolean(locAdopted))
									locId = shopRds.getRecord(i - 1).getField("LOC_ID").getNumber();
								else
									locId = null;
		
								Record r = rs_7.append();
								r.getField("UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_UNIT_ID").setNumber(ownerId);
								r.getField("FSCL_DATE").setDate(toDate);
								r.getField("WAREH_ID").setNumber(shopWarehId);
								r.getField("RCV_UNIT_ID").setNumber(cmsUnitId);
								r.getField("LOC_ADOPTED").setString(locAdopted);
								if (BoolStr.getBoolean(locAdopted))
									r.getField("LOC_ID").setNumber(locId);
								r.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
		
								r.getField("BXI_ENABLED").setString("F");
								r.getField("BOX_REQD").setString("F");
								r.getField("BOX_SCHD").setString("F");
								r.getField("PICK_REQD").setString("F");
								r.getField("RCK_REQD").setString("F");
								r.getField("VEH_REQD").setString("F");
								r.getField("CNSN_REQD").setString("F");
		
								r.getField("DELIV_MODE").setString(isCms ? "SELL" : "RETL");
		
								r.getField("SRC_DOC_TYPE").setString("RLB");
								r.getField("SRC_DOC_UNIT_ID").setNumber(ownerId);
		
								r.getField("FSCL_DATE_APTD").setString("T");
								r.post();
		
								ds_1 = new DeltaRecordSet();
								ds_2 = new DeltaRecordSet();
								ds_3 = new DeltaRecordSet();
								ds_4 = new DeltaRecordSet();
								ds_5 = uidAdopted ? new DeltaRecordSet() : null;
		
								RecordSetHelper.saveToDeltaRecordSet(rs_7, ds_1);	
								RecordSetHelper.saveToDeltaRecordSet(rs_2, ds_2);	
								RecordSetHelper.saveToDeltaRecordSet(rs_3, ds_3);	
								RecordSetHelper.saveToDeltaRecordSet(rs_4, ds_4);	
								if (uidAdopted) {
									RecordSetHelper.saveToDeltaRecordSet(rs_5, ds_5);	
								}
		
								VariantHolder dspatchLIst = new VariantHolder();
		
								if (!goodsDeliveryNote.add(null,
										new DeltaRecordSet[] { ds_1, ds_2, ds_3,
												ds_4, ds_5 }, dspatchLIst, 
										new VariantHolder(), errorMsg))
									throw new Exception(errorMsg.value);
		
								// Element 1 of the delivery handle is kept so the totals below can
								// find this note's STB row.
								deliStbNums.add((String) ((Object[]) (dspatchLIst.value))[1]);
		
								if (!goodsDeliveryNote.confirm(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								if (!goodsDeliveryNote.deliver(	
												dspatchLIst.value, null, errorMsg))
									throw new Exception(errorMsg.value);
		
								rs_7.clear();
								rs_1.clear();

								rs_2.clear();
								rs_3.clear();
								rs_4.clear();
								rs_5.clear();
							}
	
							if (i == shopRds.recordCount())
								break;
	
							Record shopRecord = shopRds.getRecord(i);
							fetchNewCmsWarehId = shopRecord.getField("WAREH_ID").getNumber();
							shopWarehId = fetchNewCmsWarehId;
							prodId = shopRecord.getField("PROD_ID").getNumber();

							qty = shopRecord.getField("QTY").getNumber();
							// TFN_VAL again, so sale deliveries to cmsUnitId follow the
							// payment-mode rates.
							BigDecimal val = shopRecord.getField("TFN_VAL").getNumber();
		
							Record detail = rs_2.append();
							detail.getField("PROD_ID").setNumber(prodId);
							detail.getField("UNIT_PRICE").setNumber(shopRecord.getField("UNIT_PRICE").getNumber());
							detail.getField("DISC_RATE").setNumber(shopRecord.getField("TFN_DISC_RATE").getNumber());
							detail.getField("FNL_PRICE").setNumber(shopRecord.getField("TFN_FNL_PRICE").getNumber());
							detail.getField("TAX_RATE").setNumber(rate);
							detail.getField("EXPD_QTY").setNumber(qty);
							detail.getField("QTY").setNumber(qty);
							detail.getField("VAL").setNumber(val);
							detail.getField("TAX").setNumber(
											new BigDecimal(
													val.doubleValue()
															* rate.doubleValue()
															/ (1 + rate.doubleValue())
																			)
																			.setScale(	
																					2,
																					BigDecimal.ROUND_HALF_UP));
							detail.post();
		
							if (uidAdopted) {
								while (uidRdsIndex < uidRds.recordCount()) {
									Record uidRecord = uidRds.getRecord(uidRdsIndex);
									if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) < 0) {
										uidRdsIndex++;
										continue;
									} else if (uidRecord.getField("WAREH_ID").getNumber()
											.compareTo(fetchNewCmsWarehId) == 0) {
										uidRdsIndex++;
									} else
										break;
		
									Record uidDetail = rs_5.append();
									uidDetail.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
									uidDetail.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
									uidDetail.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
									uidDetail.post();
								}
							}
						}
					}
	
					// Reconciliation runs only when at least one return receipt or sale delivery
					// recorded a number in the second passes.
					if (stbNums.size() > 0 || deliStbNums.size() > 0) {
						BigDecimal stbValAddition = BigDecimal.ZERO;
						BigDecimal deliStbValAddition = BigDecimal.ZERO;
						if (stbNums.size() > 0) {
							// Builds a quoted IN list. For numbers A and B the text grows "'" →
							// "'A'" → "'A', 'B'", and the length test leaves out the separator
							// only before the first entry.
							String sql = "'";
							for (int i = 0; i < stbNums.size(); i++) {
								if (sql.length() > 1)
									sql += ", '";
								sql += (String) stbNums.get(i) + "'";
							}
							sql = "SELECT SUM(TTL_VAL) AS STB_TTL_VAL "
									+ "FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM IN ("
									+ sql + ")";
							st.prepare(sql);
							st.setBigDecimal("UNIT_ID", ownerId);
		
							ResultSet rst_STB = st.executeQuery();
							rst_STB.next();
							// Total TTL_VAL of the return receipts recorded above.
							stbValAddition = rst_STB.getBigDecimal("STB_TTL_VAL");
							rst_STB.close();
						}
						if (deliStbNums.size() > 0) {
							String sql = "'";
							for (int i = 0; i < deliStbNums.size(); i++) {
								if (sql.length() > 1)
									sql += ", '";
								sql += (String) deliStbNums.get(i) + "'";
							}
							sql = "SELECT SUM(TTL_VAL) AS STB_TTL_VAL "
									+ "FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM IN ("
									+ sql + ")";
							st.prepare(sql);
							st.setBigDecimal("UNIT_ID", ownerId);
		
							ResultSet rst_STB = st.executeQuery();
							rst_STB.next();
							// Total TTL_VAL of the sale deliveries recorded above.
							deliStbValAddition = rst_STB.getBigDecimal("STB_TTL_VAL");
							rst_STB.close();
						}
		
						// The notes' net value is sale deliveries minus return receipts, and dVal
						// is what totalAmount still differs by. E.g. totalAmount 720, deliveries
						// 805 and receipts 90 give 720 − (805 − 90) = 5.
						BigDecimal dVal = totalAmount.subtract(deliStbValAddition.subtract(stbValAddition));
						
						if (dVal.compareTo(BigDecimal.ZERO) != 0) {
							String stbNum = "";
							BigDecimal prodId2 = null;
							// The difference goes onto the first sale delivery. With only return
							// receipts, it goes onto the first of them negated, because receipts
							// count against the net. E.g. totalAmount −100 with receipts of 98
							// gives dVal −2, which becomes 2 and raises that receipt's total to
							// 100.
							if (deliStbNums.size() > 0) {
								stbNum = (String) deliStbNums.get(0);
							} else if (stbNums.size() > 0) {
								stbNum = (String) stbNums.get(0);
								dVal = dVal.negate();
							}

							// The highest PROD_ID on that note picks the lines that absorb the
							// whole difference.
							st.prepare("SELECT MAX(PROD_ID) AS MAX_PROD_ID FROM STB_DTL WHERE "
											+ "UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
							st.setBigDecimal("UNIT_ID", ownerId);
							st.setString("STB_NUM", stbNum);
		
							ResultSet rst_STB_DTL = st.executeQuery();
							rst_STB_DTL.next();
							prodId2 = rst_STB_DTL.getBigDecimal("MAX_PROD_ID");
							rst_STB_DTL.close();
		
							// Only lines of that one product and note change, each by dVal.
							st.prepare("UPDATE STB_DTL SET VAL = VAL + :VAL WHERE "
											+ "UNIT_ID = :UNIT_ID "
											+ "AND STB_NUM = :STB_NUM "
											+ "AND PROD_ID = :PROD_ID");
							st.setBigDecimal("UNIT_ID", ownerId);
							st.setString("STB_NUM", stbNum);
							st.setBigDecimal("PROD_ID", prodId2);
							st.setBigDecimal("VAL", dVal);
							st.executeUpdate();
		
							// The header TTL_VAL moves by the same dVal as its adjusted line.
							st.prepare("UPDATE STB SET TTL_VAL = TTL_VAL + :VAL WHERE "
									+ "UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
							st.setBigDecimal("UNIT_ID", ownerId);
							st.setString("STB_NUM", stbNum);
							st.setBigDecimal("VAL", dVal);
							st.executeUpdate();
						} 
		
					}
		
					// Last, every posted receipt in the range records its settled value as TTL_VAL
					// × discRate, e.g. 100 at 0.9000 gives 90. This uses discRate, not the
					// payment-mode rates.
					st.prepare("UPDATE RLB SET STL_TH_VAL = TTL_VAL * :DISC_RATE WHERE "
									+ "SHOP_ID = :SHOP_ID AND FSCL_DATE BETWEEN "
									+ "$STRTODATE$('" + dateDelimited.format(fromDate)
									+ "') AND $STRTODATE$('"
									+ dateDelimited.format(toDate) + "') "
									+ "AND PROGRESS = :PROGRESS");
		
					st.setBigDecimal("SHOP_ID", shopId);
					st.setBigDecimal("DISC_RATE", discRate);
					st.setString("PROGRESS", "PS");
					st.executeUpdate();
				}
				st.close();
				
			} finally {
				// Runs on success and on failure alike, so neither the passkey granted above nor
				// the switched OWNER_ID outlives the call.
				if (!hasPasskey)
					sysUserPa.revokePasskey();
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId0);
			}

			return true;
		} catch (Exception e) {
			// Any failure from the checks, SQL or note services ends here. The message goes into
			// errorMsg, TxUnit.setRollback is called for the current transaction, and false is
			// returned.
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}

	}

}
