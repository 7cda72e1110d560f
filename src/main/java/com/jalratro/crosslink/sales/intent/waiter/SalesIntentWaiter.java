/*
 * Implements the sales intent service. Each document is an SLI row keyed by UNIT_ID and SLI_NUM
 * that points by PSI_NUM at a PSI header, with PSI_DTL detail lines and PSI_BXI box lines. The
 * lifecycle methods move PSI.PROGRESS among PG, CN, EK, RK, CK and CL, or set SLI.SUSPENDED or
 * PSI.CANCELLED. Most of them first prove the required state with an UPDATE that sets a column to
 * itself, judging by its row count, and then check the user's rights on the vendee and/or delivery
 * warehouse that the SALES_DATA_PRIVILEGE_FIELD parameter selects. Linked purchase documents are
 * handled through PurchaseIntentHome, and generatePui builds one from a sales document. All
 * database work runs on the TxUnit connection: a failing method formats its message into the
 * caller's holder, marks the transaction for rollback and returns false, while get wraps failures
 * in RemoteException and the key lookups return null.
 */
package com.jalratro.crosslink.sales.intent.waiter;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import java.util.ResourceBundle;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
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
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state, so each call reads what it needs from the database, the session context
 * and other waiters obtained from WaiterFactory. This lets the home obtained from the factory call
 * back into these methods (get, check, uncheck, attach) within the same transaction.
 */
public class SalesIntentWaiter implements SalesIntentHome {
	// Resources of this package ("<package>.Res").
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(SalesIntentWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Takes over a PSI that another unit created with this unit as vender, by claiming it and
	 * inserting an SLI row for it. key is the PSI_NUM string. On success result holds {UNIT_ID,
	 * SLI_NUM}, where UNIT_ID is the PSI's VENDER_ID and SLI_NUM is either the PSI number or a
	 * newly fetched number. On failure the claim and the insert roll back together.
	 */
	public boolean confirmCandidate(Object key, VariantHolder<Object> result,
			VariantHolder<String> achu) throws RemoteException {
		try {
			String psiNum = (String) key;
			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());

			// Claims the PSI by switching SLI_GEN from F to T, but only while it is confirmed (CN)
			// and flagged VDR_INVD. Zero rows means the PSI is missing, in another state, or
			// already claimed, so a second call for the same PSI fails here before anything else
			// is written.
			ns
					.prepare("UPDATE PSI "
							+ "SET SLI_GEN = :NEW_SLI_GEN "
							+ "WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS "
							+ "AND VDR_INVD = :VDR_INVD AND SLI_GEN = :SLI_GEN");
			ns.setString("NEW_SLI_GEN", "T");
			ns.setString("PSI_NUM", psiNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("VDR_INVD", "T");
			ns.setString("SLI_GEN", "F");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(bundle
						.getString("MSG_SLI_GENERATING_FAILED"), new Object[] {psiNum}));

			// The LEFT OUTER JOIN keeps the PSI row even when no SLI_TYPE is mapped for its
			// PSI_TYPE. SLI_TYPE then comes back null, and the check below rejects that.
			ns
					.prepare("SELECT A.VENDER_ID, A.VENDEE_ID, "
							+ "A.DELIV_WAREH_ID, B.SLI_TYPE "
							+ "FROM PSI A LEFT OUTER JOIN SLI_TYPE B ON (A.PSI_TYPE = B.PSI_TYPE) "
							+ "WHERE PSI_NUM = :PSI_NUM");
			ns.setString("PSI_NUM", psiNum);
			ResultSet rs = ns.executeQuery();
			// The row is known to exist, because the claim above matched it inside this
			// transaction, so the result of next() is not tested.
			rs.next();
			// The PSI's VENDER_ID becomes UNIT_ID of the new SLI row and the first element of the
			// returned key. The delivery warehouse is read only for the rights check.
			BigDecimal unitId = rs.getBigDecimal("VENDER_ID");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String sliType = rs.getString("SLI_TYPE");
			rs.close();
			// A missing vendee or an unmapped SLI type aborts with the generating-failed message.
			// The catch then rolls back the SLI_GEN claim made above.
			if (vendeeId == null || sliType == null)
				throw new IllogicException(MessageFormat.format(bundle
						.getString("MSG_SLI_GENERATING_FAILED"), new Object[] {psiNum}));

			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The parameter chooses the id the user needs rights on: VENDEE, WAREHOUSE, VENDEE AND
			// WAREHOUSE, or, for any other value, either of the two. A null parameter value would
			// throw here and end as a normal failure.
			String privilege = paraHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
			// 用户权限验证
			SysUserPaHome pa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (privilege.equals("VENDEE")) { // 用户对VENDEE_ID须具有权限
				// validate writes its refusal text into achu, and that text is rethrown so that
				// the catch formats it back into achu for the caller.
				if (!pa.validate(null, "SALES_INTENT_ADD", vendeeId, achu))
					throw new Exception(achu.value);
			} else if (privilege.equals("WAREHOUSE")) { // 用户对WAREHOUSE_ID须具有权限
				if (!pa.validate(null, "SALES_INTENT_ADD", warehId, achu))
					throw new Exception(achu.value);
			} else if (privilege.equals("VENDEE AND WAREHOUSE")) { // 用户对VENDEE_ID和WAREHOUSE_ID都须具有权限
				// With the both-ids rule, || stops at the first refusal, so the warehouse is not
				// validated when the vendee check already fails.
				if (!pa.validate(null, "SALES_INTENT_ADD", vendeeId, achu)
						|| !pa.validate(null, "SALES_INTENT_ADD", warehId, achu))
					throw new Exception(achu.value);
			} else { // 用户对VENDEE_ID和WAREHOUSE_ID只要其一具有权限即可
				// With the either-id rule, && validates the warehouse only when the vendee check
				// fails. A user with rights on only one of the two passes, and achu keeps the
				// message of the last refusal.
				if (!pa.validate(null, "SALES_INTENT_ADD", vendeeId, achu)
						&& !pa.validate(null, "SALES_INTENT_ADD", warehId, achu))
					throw new Exception(achu.value);
			}

			// 创建送货单需要编号，编号需要从Reference中续号
			SysRefNumberHome refHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			String sliNum = "";
			// In unique numbering mode (PS_DOCUMENT_UNIQUED_NUMBERED) the SLI reuses the PSI
			// number, so both documents carry one number. Otherwise the next SLI_NUM is fetched
			// from the reference counter of the vender unit. For example, PSI number N in unique
			// mode gives the key {VENDER_ID, N}.
			if (BoolStr.getBoolean(paraHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")))
				sliNum = psiNum;
			else
				sliNum = (String) refHome.fetch("SLI_NUM", unitId, 1);
			// result is filled before the insert. If the insert fails, the method still returns
			// false and the caller must not trust result.
			result.value = new Object[] {unitId, sliNum};

			// The new SLI starts unsuspended and links to its PSI by PSI_NUM. CHKR_ID and CHK_TIME
			// are not set here; check fills them later.
			ns
					.prepare("INSERT INTO SLI (UNIT_ID, SLI_NUM, PSI_NUM, "
							+ "SLI_TYPE, SUSPENDED) "
							+ "VALUES (:UNIT_ID, :SLI_NUM, :PSI_NUM, :SLI_TYPE, :SUSPENDED)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ns.setString("PSI_NUM", psiNum);
			ns.setString("SLI_TYPE", sliType);
			ns.setString("SUSPENDED", "F");
			ns.executeUpdate();

			ns.close();
			return true;
		} catch (Exception ex) {
			// Every failure, including a rights refusal, is formatted into achu. The transaction
			// is marked for rollback, so no partial SLI is left behind.
			ExceptionFormat.format(ex, achu);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Builds, confirms and links a purchase document for a sales document whose PSI is in RK or
	 * CK. key is {UNIT_ID, SLI_NUM}. additive is a map that supplies VENDER_ID, DELIV_WAREH_ID,
	 * RCV_WAREH_ID, TRAN_UNIT_ID and PROGRESS for the new document. result receives the purchase
	 * key that psiHome.add produces. Header fields are copied from the sales PSI, and each detail
	 * line is repriced from the purchase and retail price waiters.
	 */
	public boolean generatePui(Object key, Object additive, VariantHolder<Object> result,
			VariantHolder<String> achu) throws RemoteException {
		try {
			Object[] keyPair = (Object[]) key;
			BigDecimal unitId = (BigDecimal) keyPair[0];
			String sliNum = (String) keyPair[1];
			// additive is read as a raw HashMap; the casts below require BigDecimal values for the
			// id fields.
			HashMap map = (HashMap) additive;

			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());

			// Guard update: zero rows means the SLI is missing or suspended, and nothing has been
			// written yet at this point.
			ns.prepare("UPDATE SLI "
					+ "SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
					+ "AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_OBJECT_IS_NOT_VALID"), new Object[] {
						DataModel.getDefault().getCaption("SLI"), sliNum}));

			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			SalesIntentHome home = WaiterFactory
					.getWaiter(SalesIntentHome.class);
			VariantHolder holder = new VariantHolder();
			// get is given four record sets and fills the first three (header, detail lines, box
			// lines). The fourth stays untouched.
			holder.value = new RecordSet[] {new RecordSet(), // PSI
					new RecordSet(), // SLI
					new RecordSet(), // Ext
					new RecordSet()
			};
			// get is reached through the factory home. Its false result (unknown SLI) already
			// carries MSG_UNKNOWN_SLI in achu, which is rethrown.
			if (!home.get(key, holder, achu))
				throw new Exception(achu.value);
			RecordSet rsPsi = ((RecordSet[]) holder.value)[0];
			RecordSet rsSli = ((RecordSet[]) holder.value)[1];
			RecordSet rsExt = ((RecordSet[]) holder.value)[2];

			// 暂时指定PSI_TYPE为FT
			String psiType = "FT";
			BigDecimal venderId = rsPsi.getRecord(0).getField("VENDER_ID").getNumber();
			String salesNum = rsPsi.getRecord(0).getField("PSI_NUM").getString();
			String salesPsiType = rsPsi.getRecord(0).getField("PSI_TYPE").getString();

			// generate purchase order

			ns.prepare("UPDATE PSI "
					+ "SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS IN "
					+ "(:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED AND ST_PSI_NUM IS NULL");
			ns.setString("PROG_1", "RK");
			ns.setString("PROG_2", "CK");
			ns.setString("PSI_NUM", salesNum);
			ns.setString("CANCELLED", "F");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_OBJECT_IS_NOT_VALID"), new Object[] {
						DataModel.getDefault().getCaption("SLI"), sliNum}));

			// The purchase document type comes from the PUI_TYPE mapping of the sales PSI type. It
			// is null when no mapping exists, because the joins are outer joins.
			ns
					.prepare("SELECT B.PUI_TYPE FROM (PSI A LEFT OUTER JOIN PUI_TYPE B ON "
							+ "(A.PSI_TYPE = B.PSI_TYPE)) LEFT OUTER JOIN PUI C ON (A.PSI_NUM = C.PSI_NUM) "
							+ "WHERE A.PSI_NUM = :PSI_NUM ");
			ns.setString("PSI_NUM", salesNum);
			ResultSet rs = ns.executeQuery();
			// A PSI row for salesNum exists, since the guard above matched it, so next() is not
			// tested.
			rs.next();
			String puiType = rs.getString("PUI_TYPE");
			rs.close();

			PurchaseIntentHome psiHome = WaiterFactory
					.getWaiter(PurchaseIntentHome.class);
			VariantHolder psiHolder = new VariantHolder();
			psiHolder.value = new RecordSet[] {new RecordSet(), new RecordSet(),
					new RecordSet()};
			// drsPsi collects the change sets for psiHome.add in the same header, detail, box
			// order as the structure record sets.
			DeltaRecordSet[] drsPsi = new DeltaRecordSet[] {new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet()};
			// getStructure returns empty record sets laid out like the purchase document, so the
			// records appended below carry its columns.
			if (!psiHome.getStructure(psiHolder, achu))
				throw new Exception(achu.value);
			RecordSet rsPsiDrs = ((RecordSet[]) psiHolder.value)[0];
			RecordSet rsSliDrs = ((RecordSet[]) psiHolder.value)[1];
			RecordSet rsExtDrs = ((RecordSet[]) psiHolder.value)[2];

			// Field map for copyFrom: VENDEE_ID is paired with VENDER_ID, and the party,
			// warehouse, transport, cancel, source document and chain fields are paired with null.
			// Several of those fields are then set explicitly from additive below.
			HashMap hm = new HashMap();
			hm.put("VENDEE_ID", "VENDER_ID");
			hm.put("RCV_WAREH_ID", null);
			hm.put("VENDER_ID", null);
			hm.put("DELIV_WAREH_ID", null);
			hm.put("CANCELLED", null);
			hm.put("SRC_DOC_TYPE", null);
			hm.put("SRC_DOC_UNIT_ID", null);
			hm.put("SRC_DOC_NUM", null);
			hm.put("TRAN_UNIT_ID", null);
			hm.put("ST_PSI_NUM", null);
			hm.put("END_PSI_NUM", null);

			// The new document's VENDER_ID comes from additive. It is kept as vendeeId because it
			// is also the vendee argument of the purchase price lookup.
			BigDecimal vendeeId = (BigDecimal) map.get("VENDER_ID");
			Record r = rsPsiDrs.append();
			// The new header starts as a copy of the sales PSI header, after which the parties,
			// warehouses, transport unit and purchase type are overwritten.
			r.copyFrom(rsPsi.getRecord(0), hm);
			r.getField("VENDER_ID").setNumber(vendeeId);
			r.getField("DELIV_WAREH_ID").setNumber(
					(BigDecimal) map.get("DELIV_WAREH_ID"));
			r.getField("RCV_WAREH_ID").setNumber(
					(BigDecimal) map.get("RCV_WAREH_ID"));
			r.getField("TRAN_UNIT_ID").setNumber(
					(BigDecimal) map.get("TRAN_UNIT_ID"));

			r.getField("PUI_TYPE").setString(puiType);
			// post completes the appended header record before it is converted into a change set.
			r.post();

			PurchasePriceHome purHome = WaiterFactory
					.getWaiter(PurchasePriceHome.class);
			RetailPriceHome marHome = WaiterFactory
					.getWaiter(RetailPriceHome.class);
			BigDecimal prodClsId = null;
			PriceValue pv = new PriceValue();
			// PSC_RETAIL_PRICE_SOURCE selects where the market price is read. R uses the new
			// document's vender and delivery warehouse; any other value uses the sales unit and
			// the receiving warehouse. In both cases a null warehouse falls back to
			// Global.GLOBAL_ID.
			String salesSource = paraHome.getValue("PSC_RETAIL_PRICE_SOURCE");
			// When PURCHASE_PRICE_ABSENTABLE is true, a product class without a purchase price
			// gets a zero price instead of failing the whole generation.
			boolean priceAbsentable = BoolStr.getBoolean(paraHome
					.getValue("PURCHASE_PRICE_ABSENTABLE"));
			String promoterId = null;
			BigDecimal taxRate;
			// A missing or non-numeric DEFAULT_TAX_RATE falls back to zero. This rate is used only
			// for lines that receive a zero price because no purchase price exists.
			try {
				taxRate = new BigDecimal(paraHome.getValue("DEFAULT_TAX_RATE"));
			} catch (Exception ex) {
				taxRate = BigDecimal.ZERO;
			}
			PriceValue pvMarket = null;
			BigDecimal venderId2 = null;
			BigDecimal warehId2 = null;
			if (salesSource.equals("R")) { // 参照终端零售价
				venderId2 = r.getField("VENDER_ID").getNumber();
				warehId2 = r.getField("DELIV_WAREH_ID").isNull() ? Global.GLOBAL_ID : r
						.getField("DELIV_WAREH_ID").getNumber();
			} else { // 参照经销商发货价
				venderId2 = unitId;
				warehId2 = r.getField("RCV_WAREH_ID").isNull() ? Global.GLOBAL_ID : r
						.getField("RCV_WAREH_ID").getNumber();
			}

			// Prepared once before the loop; PROD_ID is rebound for each line whose product class
			// is empty.
			ns.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
			// Each sales detail line is copied into the purchase detail set and then repriced in
			// place.
			for (int i = 0; i < rsSli.recordCount(); i++) {
				Record rSli = rsSliDrs.append();
				rSli.copyFrom(rsSli.getRecord(i), null);
				// When a line has no product class of its own, the class is read from PRODUCT for
				// its PROD_ID.
				if (rSli.getField("PROD_CLS_ID").isNull()) {
					ns.setBigDecimal("PROD_ID", rSli.getField("PROD_ID").getNumber());
					ResultSet rs3 = ns.executeQuery();
					rs3.next();
					prodClsId = rs3.getBigDecimal("PROD_CLS_ID");
					rs3.close();
				} else
					prodClsId = rSli.getField("PROD_CLS_ID").getNumber();
				// Prices are fetched again only when the line's class differs from pv.prodClsId,
				// the class stored in the last price value. Consecutive lines of one class
				// therefore share a lookup. If each price value records its class, classes 7, 7,
				// 9, 7 need three lookups, because only the last class is remembered.
				if (pv == null || !prodClsId.equals(pv.prodClsId)) {
					VariantHolder holder2 = new VariantHolder();
					holder2.value = new PriceValue();
					// The purchase price key combines the sales vender, the new vender, the fixed
					// type FT, the sales PSI type and the product class.
					if (!purHome.get(venderId, vendeeId, psiType, salesPsiType, prodClsId,
							holder2, achu)) {
						// Fallback price value: unit and final price zero, discount rate one and
						// the default tax rate, recorded under this class so that following lines
						// of the same class reuse it.
						if (priceAbsentable) {
							((PriceValue) holder2.value).prodClsId = prodClsId;
							((PriceValue) holder2.value).unitPrice = BigDecimal.ZERO;
							((PriceValue) holder2.value).discountRate = BigDecimal.ONE;
							((PriceValue) holder2.value).finalPrice = BigDecimal.ZERO;
							((PriceValue) holder2.value).taxRate = taxRate;
						} else
							throw new Exception(achu.value);
					}
					// pv now holds either the looked-up price or the zero fallback, and it serves
					// every following line of the same class.
					pv = (PriceValue) holder2.value;

					VariantHolder holder3 = new VariantHolder();
					holder3.value = new PriceValue();
					// Retail list PB is read for the same class. When the lookup fails, pvMarket
					// is cleared and the line's MK_UNIT_PRICE is set to null.
					if (marHome.get(venderId2, warehId2, "PB", prodClsId, holder3, achu))
						pvMarket = (PriceValue) holder3.value;
					else
						pvMarket = null;
				}
				// Purchase prices, discount and tax rate replace whatever the sales line carried.
				rSli.getField("UNIT_PRICE").setNumber(pv.unitPrice);
				rSli.getField("DISC_RATE").setNumber(pv.discountRate);
				rSli.getField("FNL_PRICE").setNumber(pv.finalPrice);
				rSli.getField("TAX_RATE").setNumber(pv.taxRate);

				if (pvMarket != null)
					rSli.getField("MK_UNIT_PRICE").setNumber(pvMarket.finalPrice);
				else
					rSli.getField("MK_UNIT_PRICE").setNumber(null);

				// 重新计算“价格”和“含税成本”
				BigDecimal qty = rSli.getField("QTY").getNumber();
				// VAL = FNL_PRICE × QTY. TAX is the tax contained in that tax-inclusive value, VAL
				// / (1 + rate) × rate, computed in double precision. For example, price 11.3,
				// quantity 10 and rate 0.13 give VAL 113 and TAX 113 / 1.13 × 0.13, about 13.
				rSli.getField("VAL").setNumber(pv.finalPrice.multiply(qty));
				rSli
						.getField("TAX")
						.setNumber(
								new BigDecimal(rSli.getField("VAL").getNumber().doubleValue()
										/ (1 + pv.taxRate.doubleValue()) * pv.taxRate.doubleValue()));
				// MKV = market unit price × QTY, the line's value at retail price.
				rSli.getField("MKV").setNumber(
						rSli.getField("MK_UNIT_PRICE").getNumber().multiply(qty));
			}
			ns.close();

			// Box lines are copied unchanged; only detail lines are repriced.
			if (rsExt != null) {
				for (int i = 0; i < rsExt.recordCount(); i++) {
					Record rExt = rsExtDrs.append();
					rExt.copyFrom(rsExt.getRecord(i), null);
				}
			}

			// The edited record sets become the change sets that psiHome.add expects.
			RecordSetHelper.saveToDeltaRecordSet(rsPsiDrs, drsPsi[0]);
			RecordSetHelper.saveToDeltaRecordSet(rsSliDrs, drsPsi[1]);
			RecordSetHelper.saveToDeltaRecordSet(rsExtDrs, drsPsi[2]);

			// add creates the purchase document and writes its key into result, and confirm runs
			// on that key. attach then links both ways: this side stores the new PSI_NUM in the
			// sales PSI's ST_PSI_NUM, and the purchase side receives the sales PSI number. Every
			// step shares achu, so the first refusal is rethrown.
			if (!psiHome.add(null, drsPsi, result, null, achu)
					|| !psiHome.confirm(result.value, null, achu))
				throw new Exception(achu.value);

			// 建立PSI和SLI互相对应关系
			if (!home.attach(key, drsPsi[0].getNewRecord(0).getField("PSI_NUM")
					.getString(), achu)
					|| !psiHome.attach(result.value, salesNum, achu))
				throw new Exception(achu.value);

			// When additive's PROGRESS reads CK, the new purchase document is checked as well; any
			// other value leaves it confirmed.
			if ((map.get("PROGRESS").toString()).equals("CK")) {
				if (!psiHome.check(result.value, null, achu))
					throw new Exception(achu.value);
			}
			return true;
		} catch (Exception ex) {
			// Any failure, including one inside the purchase waiter calls, rolls back the purchase
			// document and the links together.
			ExceptionFormat.format(ex, achu);
			TxUnit.setRollback();
			return false;
		}
	}

	public String getPeerType() throws RemoteException {
		return "PUI"; // 返回对应单据业务对象名称
	}

	/**
	 * Reads the PSI_NUM of the SLI with key {UNIT_ID, SLI_NUM} and passes it to getKeyByInnerId of
	 * the SalesIntentHome waiter. That method returns the key of an SLI row referring to that
	 * PSI_NUM. Any failure, including an unknown key, yields null rather than an exception.
	 */
	public Object getPeerKey(Object key) throws RemoteException {
		try {
			Object[] pk = (Object[]) key;
			BigDecimal unitId = (BigDecimal) pk[0];
			String sliNum = (String) pk[1];
			String psiNum = null;
			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());
			ns
					.prepare("SELECT PSI_NUM FROM SLI WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ResultSet rs = ns.executeQuery();
			// next() is not tested; for an unknown key the getString call below throws, and the
			// catch turns that into null.
			rs.next();
			psiNum = rs.getString("PSI_NUM");
			rs.close();
			ns.close();
			return WaiterFactory.getWaiter(SalesIntentHome.class)
					.getKeyByInnerId(psiNum);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Looks up the sales intent key {UNIT_ID, SLI_NUM} of the SLI row that refers to the given
	 * PSI_NUM. It returns null when no SLI refers to it or when the query fails. If several SLI
	 * rows share the PSI_NUM, the first row returned is used.
	 */
	public Object getKeyByInnerId(Object innerId) throws RemoteException {
		try {
			String psiNum = (String) innerId;
			Object[] pk = null;

			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());
			ns
					.prepare("SELECT UNIT_ID, SLI_NUM FROM SLI WHERE PSI_NUM = :PSI_NUM");
			ns.setString("PSI_NUM", psiNum);
			ResultSet rs = ns.executeQuery();
			if (rs.next()) {
				BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
				String sliNum = rs.getString("SLI_NUM");
				pk = new Object[] {unitId, sliNum};
			}
			rs.close();
			ns.close();
			return pk;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Accepts the notification without any change.
	 */
	public boolean vendeeAbolished(Object key, VariantHolder<String> achu) {
		return true;
	}

	/**
	 * Stores the peer PSI number (additive) as ST_PSI_NUM of the PSI behind this SLI; generatePui
	 * uses this to point a sales PSI at its purchase document. An unknown SLI makes getString
	 * throw and ends in rollback. The update's row count is not examined.
	 */
	public boolean attach(Object key, Object additive, VariantHolder<String> achu) {
		try {
			Object[] kp = (Object[]) key;
			BigDecimal unitId = (BigDecimal) kp[0];
			String sliNum = (String) kp[1];
			String peerKey = (String) additive;

			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());
			ns
					.prepare("SELECT PSI_NUM FROM SLI WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);

			ResultSet rs = ns.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			rs.close();

			ns
					.prepare("UPDATE PSI SET ST_PSI_NUM = :ST_PSI_NUM WHERE PSI_NUM = :PSI_NUM");
			ns.setString("ST_PSI_NUM", peerKey);
			ns.setString("PSI_NUM", psiNum);
			ns.executeUpdate();

			ns.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, achu);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears ST_PSI_NUM on the PSI behind this SLI, the reverse of attach. The INNER JOIN requires
	 * the PSI row to exist; otherwise getString throws and the call fails with rollback.
	 */
	public boolean detach(Object key, VariantHolder<String> achu) {
		try {
			Object[] kp = (Object[]) key;
			BigDecimal unitId = (BigDecimal) kp[0];
			String sliNum = (String) kp[1];

			NamedStatement ns = new NamedStatement(
					TxUnit.getConnection());
			ns
					.prepare("SELECT A.PSI_NUM FROM SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)"
							+ " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);

			ResultSet rs = ns.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			rs.close();

			ns.prepare("UPDATE PSI SET ST_PSI_NUM = NULL WHERE PSI_NUM = :PSI_NUM");
			ns.setString("PSI_NUM", psiNum);
			ns.executeUpdate();

			ns.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, achu);
			TxUnit.setRollback();
			return false;
		}
	}
	// Slip headers with their PSI document, units, warehouses, persons and first/last PSI in the chain.
	private static final String slipQuery = "SELECT "
			+ "A.UNIT_ID, " + "C.UNIT_CODE, " + "C.UNIT_NAME, " + "A.SLI_NUM, "
			+ "A.PSI_NUM, " + "B.DOC_DATE, " + "A.SLI_TYPE, " + "B.PSI_TYPE, "
			+ "B.RCV_WAREH_ID, " + "D.UNIT_NUM AS RCV_WAREH_NUM, "
			+ "E.UNIT_NAME AS RCV_WAREH_NAME, "
			+ "B.VDE_INVD, "
			+ "B.PUI_AUTO_GEN, "
			+ "B.PUI_AUTO_CHK, "
			+ "B.PUI_GEN, "
			+ "B.SLI_GEN, "
			+ "B.VENDER_ID, "
			+ " "
			+ "B.VENDEE_ID, "
			+ "N.UNIT_NUM AS VENDEE_NUM, "
			+ "F.UNIT_CODE AS VENDEE_CODE, "
			+ "F.UNIT_NAME AS VENDEE_NAME, "
			+ "B.DELIV_WAREH_ID, "
			+ "G.UNIT_NUM AS DELIV_WAREH_NUM, "
			+ "H.UNIT_NAME AS DELIV_WAREH_NAME, "
			+ "B.SLI_AUTO_GEN, "
			+ "B.SLI_AUTO_CHK, "
			+ "B.TFR_NUM, "
			+ "M.TFR_NAME, "
			+ "M.TTL_ELTD_QTY, "
			+ "B.RQD_CTRL, "
			+ "B.REQD_DATE, "
			+ "B.BXI_ENABLED, "
			+ "B.SRC_DOC_TYPE, "
			+ "B.SRC_DOC_UNIT_ID, "
			+ "Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, "
			+ "Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, "
			+ "B.SRC_DOC_NUM, "
			+ "B.PROD_CAT_ID, "
			+ "CA.PROD_CAT_NAME, "
			+ "B.ORD_TYPE, "
			+ " "
			+ "B.TTL_QTY, "
			+ "B.TTL_BOX, "
 			+ "B.TTL_VAL, "
			+ "B.TTL_TAX, "
			+ "B.TTL_MKV, "
			+ "B.OPR_ID, "
			+ "J.PRSNL_CODE AS OPR_CODE, "
			+ "J.FULL_NAME AS OPR_NAME, "
			+ "B.OP_TIME, "
			+ "B.EFFECTIVE, "
			+ "B.PROGRESS, "
			+ "B.CANCELLED, "
			+ "B.ST_PSI_NUM, "
			+ "B.END_PSI_NUM, "
			+ "SP.VENDER_ID AS ST_UNIT_ID, "
			+ "SF.UNIT_NAME AS ST_UNIT_NAME, "
			+ "SF1.UNIT_NUM AS ST_UNIT_NUM, "
			+ "SP.DELIV_WAREH_ID AS ST_WAREH_ID, "
			+ "SG.UNIT_NUM AS ST_WAREH_NUM, "
			+ "SH.UNIT_NAME AS ST_WAREH_NAME, "
			+ "EP.VENDEE_ID AS END_UNIT_ID, "
			+ "EF.UNIT_NAME AS END_UNIT_NAME, "
			+ "EF1.UNIT_NUM AS END_UNIT_NUM, "
			+ "EP.RCV_WAREH_ID AS END_WAREH_ID, "
			+ "EG.UNIT_NUM AS END_WAREH_NUM, "
			+ "EH.UNIT_NAME AS END_WAREH_NAME, "
			+ "B.TRAN_UNIT_ID, "
			+ "O.UNIT_NUM AS TRAN_UNIT_NUM, "
			+ "P.UNIT_NAME AS TRAN_UNIT_NAME, "
			+ "A.CHKR_ID, "
			+ "K.PRSNL_NUM AS CHKR_NUM, "
			+ "L.FULL_NAME AS CHKR_NAME, "
			+ "A.CHK_TIME, "
			+ "A.SUSPENDED, "
			+ "B.REMARKS "
			+ "FROM "
			+ "((((((((((((((((((((((((((((SLI A "
			+ "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) "
			+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
			+ "LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM)) "
			+ " "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT P ON (B.TRAN_UNIT_ID = P.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) "
			+ "LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM)) "
			+ " "
			+ "LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) "
			+ "LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM)) "
			+ " "
			+ "LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) "
			+ "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))";
	// Product detail lines of the slip, with the election flag of the transfer plan bound as :TFR_NUM.
	private static final String detailQuery = "SELECT "
			+ "B.PROD_ID, "
			+ "C.PROD_CODE, "
			+ "D.PROD_CLS_ID, "
			+ "D.PROD_CLS_CODE, "
			+ "D.PROD_NAME, "
			+ "D.QTY_DIGIT, "
			+ "C.COLOR_ID, "
			+ "C.EDITION, "
			+ "D.SPEC_GRP_ID, "
			+ "C.SPEC_ID, "
			+ "B.LINE_NUM, "
			+ "B.ROW_NUM, "
			+ "B.REQD_DATE, "
			+ "B.UNIT_PRICE, "
			+ "B.DISC_RATE, "
			+ "B.FNL_PRICE, "
			+ "B.TAX_RATE, "
			+ "B.MK_UNIT_PRICE, "
			+ "B.QTY, "
			+ "B.VAL, "
			+ "B.TAX, "
			+ "B.MKV, "
			+ "B.REMARKS, "
			+ "E.ELECTED "
			+ "FROM ((((SLI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) "
			+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
			+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, "
			+ "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC "
			+ "FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) "
			+ "WHERE A.TFR_NUM = :TFR_NUM) E ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND "
			+ "(C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') AND "
			+ "(C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND "
			+ "(C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F')))";
	// Box (BXI) lines of the slip with prices per product class; the unit after '@' in EGN_STR is joined as G.
	private static final String bxiQuery = "SELECT "
			+ "B.PROD_CLS_ID, "
			+ "C.PROD_CLS_CODE, "
			+ "C.PROD_NAME, "
			+ "C.SPEC_GRP_ID, "
			+ "C.QTY_DIGIT, "
			+ "B.COLOR_ID, "
			+ "B.EDITION, "
			+ "B.EGN_STR, "
			+ "B.LINE_NUM, "
			+ "B.SAT_ID, "
			+ "E.SAT_NUM, "
			+ "B.UNIT_QTY, "
			+ "B.REQD_DATE, "
			+ "G.UNIT_CODE AS BXI_UNIT_CODE, "
			+ "G.UNIT_NAME AS BXI_UNIT_NAME, "
			+ "B.BOX, "
			+ "B.REMARKS, "
			+ "D.UNIT_PRICE, "
			+ "D.DISC_RATE, "
			+ "D.FNL_PRICE, "
			+ "D.TAX_RATE, "
			+ "D.MK_UNIT_PRICE, "
			+ "D.TAX, "
			+ "D.MKV, "
			+ "F.ELECTED "
			+ "FROM ((((((SLI A INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) "
			+ "INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, " + "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, "
			+ "MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV "
			+ "FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " + "GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D ON (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " + "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) "
			+ "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, " + "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC "
			+ "FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) " + "WHERE A.TFR_NUM = :TFR_NUM) F ON (B.PROD_CLS_ID = F.PROD_CLS_ID AND " + "(B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') AND "
			+ "(B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') AND " + "(F.MULTI_SPEC = 'F'))) " + "LEFT OUTER JOIN SYS_UNIT G "
			+ "ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))";

	//~ Static fields/initializers ---------------------------------------------

	private final static ResourceBundle B =
		ResourceBundle.getBundle(SalesIntentWaiter.class.getPackage().getName()
				+ ".Res");

	/**
	 * Deletes a sales intent data unit.
	 * 
	 * @param key
	 *            A 2 elements Object array. The first element is UNIT_ID, a
	 *            BigDecimal instance. The second one is SLI_NUM, a String
	 *            instance.
	 * 
	 * @return True if success.
	 * 
	 * @throws RemoteException
	 */
	public boolean remove(Object key, VariantHolder<String> messageHolder) throws RemoteException {
		try {
			// key is {UNIT_ID, SLI_NUM}. A key of another shape throws ClassCastException and ends
			// in the catch like any other failure.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sliNum = (String) ((Object[]) key)[1];
			// Make sure the record shall not be suspended.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ns.setString("SUSPENDED", "F");
			// Requiring exactly one row also rejects a key that matches no row or a suspended SLI.
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("SLI"), sliNum));
			}
			// Check whether SLI document can be deleted.
			// 1. Progress shall be PG or CN.
			ns.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_AUTO_GEN, B.PUI_GEN, B.ST_PSI_NUM " + "FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ResultSet rs = ns.executeQuery();
			// The guard proved the SLI exists; the flags read here decide whether the PSI and its
			// purchase document are deleted and whether a linked purchase intent is detached.
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			boolean puiAutoGen = BoolStr.getBoolean(rs.getString("PUI_AUTO_GEN"));
			boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			String stPsiNum = rs.getString("ST_PSI_NUM");
			rs.close();
			// 1.5 Check permission.
			SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
			// Same rights rule as elsewhere, checked against the SALES_INTENT_DELETE function.
			String fieldToCheckUserPrivilige = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
			SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (fieldToCheckUserPrivilige.equals("VENDEE")) {
				if (!uph.validate(null, "SALES_INTENT_DELETE", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (fieldToCheckUserPrivilige.equals("WAREHOUSE")) {
				if (!uph.validate(null, "SALES_INTENT_DELETE", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (fieldToCheckUserPrivilige.equals("VENDEE AND WAREHOUSE")) {
				if (!uph.validate(null, "SALES_INTENT_DELETE", vendeeId, messageHolder) || !uph.validate(null, "SALES_INTENT_DELETE", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else {
				// Either-id rule: the warehouse is validated only when the vendee check fails.
				if (!uph.validate(null, "SALES_INTENT_DELETE", vendeeId, messageHolder) && !uph.validate(null, "SALES_INTENT_DELETE", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			// 2. Update PSI.
			ns.prepare("UPDATE PSI SET SLI_GEN = :NEW_SLI_GEN WHERE PSI_NUM = :PSI_NUM AND (PROGRESS = :PROG1 OR PROGRESS = :PROG2) AND CANCELLED = :CANCELLED");
			// Deletion is allowed only from PG or CN on an uncancelled PSI. Resetting SLI_GEN to F
			// frees a PSI that survives below, so confirmCandidate could claim it again.
			ns.setString("PSI_NUM", psiNum);
			ns.setString("PROG1", "PG");
			ns.setString("PROG2", "CN");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_SLI_GEN", "F");
			// Zero rows means the PSI has moved past CN or was cancelled; the whole removal is
			// then refused.
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("SLI"), sliNum));
			}
			// Remove SLI document.
			ResolveHelper r = new ResolveHelper();
			// ResolveHelper deletes the SLI row by its key {UNIT_ID, SLI_NUM}.
			r.db = TxUnit.getConnection();
			r.table = "SLI";
			r.removeByKey(key);
			// Remove PSI document.
			if (puiAutoGen && puiGen) {
				ns.prepare("DELETE FROM PUI WHERE PSI_NUM = :PSI_NUM");
				ns.setString("PSI_NUM", psiNum);
				ns.executeUpdate();
				puiGen = false;
			}
			// Detail lines are deleted before the PSI header they belong to.
			if (!puiGen) {
				ns.prepare("DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM");
				ns.setString("PSI_NUM", psiNum);
				ns.executeUpdate();
				ns.prepare("DELETE FROM PSI WHERE PSI_NUM = :PSI_NUM");
				ns.setString("PSI_NUM", psiNum);
				ns.executeUpdate();
			}
			// Detach candidate from PI.
			if (stPsiNum != null) {
				// A set ST_PSI_NUM means a purchase intent was linked through attach. Its key is
				// resolved from that number, and PurchaseIntentHome.detach undoes the link on its
				// side; a refusal rolls back the whole removal.
				PurchaseIntentHome pih = WaiterFactory.getWaiter(PurchaseIntentHome.class);
				if (!pih.detach(pih.getKeyByInnerId(stPsiNum), messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			// Write audit log.
			Object[] paras = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum };
			SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
			sah.audit(null, "SALES_INTENT_DELETE", paras);
			ns.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
		// Reached only when no step threw.
		return true;
	}

	/**
	 * Confirms a sales intent data unit.
	 * 
	 * @param key
	 *            A 2 elements Object array. The first element is UNIT_ID
	 *            BigDecimal; the second one is SLI_NUM.
	 * @param resultHolder
	 *            The holder to hold a Variant object which is the extracted
	 *            document.
	 * 
	 * @return True if success.
	 * 
	 * @throws RemoteException
	 */
	public boolean confirm(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) throws RemoteException {
		try {
			// key is {UNIT_ID, SLI_NUM}, the same shape get and the other lifecycle methods take.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sliNum = (String) ((Object[]) key)[1];
			// Make sure the record shall not be suspended.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ns.setString("SUSPENDED", "F");
			// Zero rows means the SLI is missing or suspended.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("SLI"), sliNum));
			}
			// Check and update PSI document.
			// 1. Progress shall be PG.
			ns.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.BXI_ENABLED, B.VDE_INVD, B.PUI_GEN, B.PUI_AUTO_GEN, B.VENDER_ID, B.TRAN_UNIT_ID " + "FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ResultSet rs = ns.executeQuery();
			// The guard proved the SLI exists, so next() is not tested.
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
			boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			boolean puiAutoGen = BoolStr.getBoolean(rs.getString("PUI_AUTO_GEN"));
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			rs.close();
			// A transport unit, when given, must differ from both vender and vendee. For example,
			// TRAN_UNIT_ID 5 with VENDER_ID 5 is refused before any change is made.
			if (tranUnitId != null && (tranUnitId.equals(venderId) || tranUnitId.equals(vendeeId))) {
				throw new Exception(B.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
			}
			// 1.5 Check permission.
			SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
			// Same rights rule as elsewhere, checked against SALES_INTENT_CONFIRM.
			String fieldToCheckUserPrivilige = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
			SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (fieldToCheckUserPrivilige.equals("VENDEE")) {
				if (!uph.validate(null, "SALES_INTENT_CONFIRM", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (fieldToCheckUserPrivilige.equals("WAREHOUSE")) {
				if (!uph.validate(null, "SALES_INTENT_CONFIRM", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (fieldToCheckUserPrivilige.equals("VENDEE AND WAREHOUSE")) {
				if (!uph.validate(null, "SALES_INTENT_CONFIRM", vendeeId, messageHolder) || !uph.validate(null, "SALES_INTENT_CONFIRM", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else {
				if (!uph.validate(null, "SALES_INTENT_CONFIRM", vendeeId, messageHolder) && !uph.validate(null, "SALES_INTENT_CONFIRM", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			// 1.6 Check product document edition restriction.
			String docGlobalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
			// DOC_GLOBAL_EDITION_ENABLED is a pattern table looked up by the document code SLI.
			PatternedCodeTable patternedCodeTable = new PatternedCodeTable(sph.getValue("DOC_GLOBAL_EDITION_ENABLED"));
			boolean global_edition_enabled = BoolStr.getBoolean(patternedCodeTable.get(new String[] { "SLI" }, null));
			// When PRODUCT_GLOBAL_EDITION is non-empty and SLI is not enabled for it, one detail
			// line whose product has that edition is enough to refuse confirmation.
			if (docGlobalEdition.length() > 0 && !global_edition_enabled) {
				ns.prepare("SELECT COUNT(*) AS CNT FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" + " WHERE A.PSI_NUM = :PSI_NUM AND B.EDITION = :EDITION");
				ns.setString("PSI_NUM", psiNum);
				ns.setString("EDITION", docGlobalEdition);
				ResultSet rs1 = ns.executeQuery();
				if (rs1.next() && rs1.getInt("CNT") > 0) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"), DataModel.getDefault().getCaption("SLI"), sliNum));
				}
			}
			// 1.7 Check if clear zero detail line options.
			PatternedCodeTable clearZeroLinePatternedCodeTable = new PatternedCodeTable(sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
			// Both options are pattern tables looked up by SLI. Zero-quantity detail lines and
			// zero-box lines are deleted first, so the empty-detail count below sees the document
			// after that cleanup. For example, a document whose only line has QTY 0 is refused
			// when both options are on.
			boolean clear_zero_line = BoolStr.getBoolean(clearZeroLinePatternedCodeTable.get(new String[] { "SLI" }, null));
			PatternedCodeTable emptyDetailCheckPatternedCodeTable = new PatternedCodeTable(sph.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			boolean is_empty_detail_check = BoolStr.getBoolean(emptyDetailCheckPatternedCodeTable.get(new String[] { "SLI" }, null));
			if (clear_zero_line) {
				ns.prepare("DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM AND QTY = 0");
				ns.setString("PSI_NUM", psiNum);
				ns.executeUpdate();
				ns.prepare("DELETE FROM PSI_BXI WHERE PSI_NUM = :PSI_NUM AND BOX = 0");
				ns.setString("PSI_NUM", psiNum);
				ns.executeUpdate();
			}
			if (is_empty_detail_check) {
				// Check if there is a single detail line.
				ns.prepare("SELECT COUNT(*) AS CNT FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM");
				ns.setString("PSI_NUM", psiNum);
				ResultSet rs2 = ns.executeQuery();
				// cnt stays 0 when COUNT returns no row, which is also treated as empty.
				int cnt = 0;
				if (rs2.next()) {
					cnt = rs2.getInt("CNT");
				}
				rs2.close();
				if (cnt <= 0) {
					// messageHolder is set before throwing; the catch formats the exception into
					// it again.
					messageHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("SLI"), sliNum);
					throw new Exception(messageHolder.value);
				}
			}
			// 2. Update PSI.
			ns.prepare("UPDATE PSI SET PROGRESS = :NEW_PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			// Moves the PSI from PG to CN only if it is uncancelled; zero rows means it is already
			// confirmed or cancelled. This runs after the validations above and before the box
			// check, and a later failure still rolls it back.
			ns.setString("PSI_NUM", psiNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("SLI"), sliNum));
			}
			// 3. Check box inventory (if needed).
			if (bxiEnabled) {
				// Compares PSI_BXI BOX against PSI_DTL QTY for this PSI_NUM. The return value is
				// not read, so only an exception from the checker stops the confirmation.
				DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(), "PSI_BXI", "PSI_DTL", new String[] { "PSI_NUM" }, new Object[] { psiNum }, new String[] { "BOX" }, new String[] { "QTY" });
			}
			// Make SLI to be related to PUI (if needed).
			if (vendeeId != null && vdeInvd && puiAutoGen && !puiGen) {
				// When the vendee takes part (VDE_INVD), automatic purchase generation is on and
				// no purchase document exists yet, confirmCandidate of the purchase side runs for
				// this PSI. A passkey is granted and OWNER_ID is switched to the vendee for that
				// call.
				boolean isPasskeyBeforeChange = uph.hasPasskey();
				try {
					uph.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);
					if (!WaiterFactory.getWaiter(PurchaseIntentHome.class).confirmCandidate(psiNum, new VariantHolder<Object>(), messageHolder)) {
						throw new IllogicException(messageHolder.value);
					}
				} finally {
					// The passkey is revoked only if it was not held before. OWNER_ID is set back
					// to this SLI's unit whether or not confirmCandidate succeeded.
					if (!isPasskeyBeforeChange) {
						uph.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}
			// Write message.
			SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
			// Notifies the unit and the vendee; the last argument carries the document key as
			// text, for example UNIT_ID=3;SLI_NUM=S001.
			smh.broadcast("SALES_INTENT_CONFIRMED", unitId, vendeeId, new Object[] { sliNum }, "UNIT_ID=" + unitId + ";SLI_NUM=" + sliNum);
			ns.close();
			// With a holder, the refreshed document is read back through get. A false result from
			// get becomes this method's result without a rollback.
			return resultHolder == null ? true : WaiterFactory.getWaiter(SalesIntentHome.class).get(key, resultHolder, messageHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Redo a sales intent data unit.
	 * 
	 * @param key
	 *            A 2 elements Object array. The first element is UNIT_ID
	 *            BigDecimal; the second one is SLI_NUM.
	 * @param resultHolder
	 *            The holder to hold a Variant object which is the extracted
	 *            document.
	 * 
	 * @return True if success.
	 * 
	 * @throws RemoteException
	 */
	public boolean redo(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sliNum = (String) ((Object[]) key)[1];
			// Make sure the record shall not be suspended.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Same suspension guard as confirm, reported with the redo message.
			ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("SLI"), sliNum));
			}
			// Check and update PSI document.
			// 1. Progress shall be CN.
			ns.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.BXI_ENABLED, B.VDE_INVD, B.PUI_GEN, B.PUI_AUTO_GEN, C.PUI_NUM " + "FROM ((SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" + "LEFT OUTER JOIN PUI C ON (B.PSI_NUM = C.PSI_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SLI_NUM", sliNum);
			ResultSet rs = ns.executeQuery();
			// The guard proved the SLI exists; only the PSI number, vendee and delivery warehouse
			// are read.
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			// 1.5 Check permission.
			rs.close();
			SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
			String fieldToCheckUserPrivilige = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
			SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (fieldToCheckUserPrivilige.equals("VENDEE")) {
				if (!uph.validate(null, "SALES_INTENT_REDO", vendeeId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (fieldToCheckUserPrivilige.equals("WAREHOUSE")) {
				if (!uph.validate(null, "SALES_INTENT_REDO", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else if (fieldToCheckUserPrivilige.equals("VENDEE AND WAREHOUSE")) {
				if (!uph.validate(null, "SALES_INTENT_REDO", vendeeId, messageHolder) || !uph.validate(null, "SALES_INTENT_REDO", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			} else {
				if (!uph.validate(null, "SALES_INTENT_REDO", vendeeId, messageHolder) && !uph.validate(null, "SALES_INTENT_REDO", delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			// 2. Update PSI.
			ns.prepare("UPDATE PSI SET PROGRESS = :NEW_PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			// Moves the PSI back from CN to PG on an uncancelled document. A document already in
			// EK, RK, CK or CL, or still in PG, cannot be redone.
			ns.setString("PSI_NUM", psiNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "PG");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("SLI"), sliNum));
			}
			ns.close();
			// After a successful redo the document can be modified again, since modify requires
			// PG.
			return resultHolder == null ? true : WaiterFactory.getWaiter(SalesIntentHome.class).get(key, resultHolder, messageHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * 获取单据
	 * @param args
	 * 0: BigDecimal  单位号码
	 * 1: String 单据号码
	 * @param records
	 * [0]:RecordSet 单据头信息
	 * [1]:RecordSet 单据详细信息
	 * [2]:RecordSet 包装信息
	 * @param message
	 * @return boolean 获取成功与否
	 * @throws RemoteException
	 */
	public boolean get(Object args, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {

		// Failures here are wrapped in RemoteException, not reported through message.
		try {

			BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
			String sliNum = (String) ((Object[]) args)[1];

			// A holder with a null value gets three new transient record sets. A null holder means
			// that only existence is tested and TFR_NUM read, and the detail and box queries are
			// skipped.
			if ((records != null) && (records.value == null)) {
				records.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			// A caller may also pass an array with null entries to skip the matching query.
			RecordSet sliRecords = (records != null) ? ((RecordSet[]) records.value)[0]
																							 : null;
			RecordSet detailRecords = (records != null) ? ((RecordSet[]) records.value)[1]
																									: null;
			RecordSet bxiRecords = (records != null) ? ((RecordSet[]) records.value)[2]
																							 : null;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			String tfrNum = null;

			// Header query: SLI joined with its PSI and with lookups of unit names and numbers,
			// persons, the transfer plan, the start PSI (ST_PSI_NUM, aliases S*) and the end PSI
			// (END_PSI_NUM, aliases E*). Apart from PSI and the owning unit, every join is an
			// outer join, so a missing lookup leaves nulls instead of dropping the document.
			statement.prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME,"
					+ " A.SLI_NUM, A.PSI_NUM, B.DOC_DATE, A.SLI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME,"
					+ " B.VDE_INVD, B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, B.PUI_GEN, B.SLI_GEN, B.VENDER_ID, "
					+ " B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME,"
					+ " B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME,"
					+ " B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, M.TTL_ELTD_QTY, B.RQD_CTRL,"
					+ " B.REQD_DATE, B.BXI_ENABLED, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, Q.UNIT_NAME AS SRC_DOC_UNIT_NAME,"
					+ " B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE, "
					+ " B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME,"
					+ " B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.ST_PSI_NUM, B.END_PSI_NUM,"
					+ " SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME, SF1.UNIT_NUM AS ST_UNIT_NUM, SP.DELIV_WAREH_ID AS ST_WAREH_ID,"
					+ " SG.UNIT_NUM AS ST_WAREH_NUM, SH.UNIT_NAME AS ST_WAREH_NAME,"
					+ " EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME, EF1.UNIT_NUM AS END_UNIT_NUM, EP.RCV_WAREH_ID AS END_WAREH_ID,"
					+ " EG.UNIT_NUM AS END_WAREH_NUM, EH.UNIT_NAME AS END_WAREH_NAME,"
					+ " B.TRAN_UNIT_ID, O.UNIT_NUM AS TRAN_UNIT_NUM, P.UNIT_NAME AS TRAN_UNIT_NAME,"
					+ " A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME,"
					+ " A.SUSPENDED, B.REMARKS"
					+ " FROM ((((((((((((((((((((((((((((SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
					+ " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))"
					+ " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID))"
					+ " LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM)) "
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER O ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT P ON (B.TRAN_UNIT_ID = P.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID))"
					+ " LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM)) "
					+ " LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID))"
					+ " LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID))"
					+ " LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM)) "
					+ " LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID))"
					+ " LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID))"
					+ " LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");

			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);

			ResultSet rs = statement.executeQuery();
			boolean found;

			// When header records are wanted, found means at least one row was loaded and TFR_NUM
			// is taken from the first. Otherwise the cursor is only probed and closed.
			if (sliRecords != null) {
				RecordSetHelper.loadFromResultSet(rs, sliRecords);
				found = sliRecords.recordCount() > 0;

				if (found) {
					tfrNum = sliRecords.getRecord(0).getField("TFR_NUM").getString();
				}

			} else {
				found = rs.next();

				if (found) {
					tfrNum = rs.getString("TFR_NUM");
				}

				rs.close();
			}

			// Detail query: the SELECT passes through DocProductClassSQLExtender with the SLI
			// formula and alias D, and the key filter is appended. Each PSI_DTL line takes ELECTED
			// from the matching line of the transfer plan; a plan whose MULTI_COLOR, MULTI_EDITION
			// or MULTI_SPEC is F does not compare that dimension.
			if (detailRecords != null) {
				statement.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLI"), 
						"SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME,"
						+ " D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM,"
						+ " B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE,"
						+ " B.QTY, B.VAL, B.TAX, B.MKV, B.REMARKS, E.ELECTED FROM ((((SLI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM))"
						+ " INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
						+ " LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR,"
						+ " B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) E"
						+ " ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') AND (C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND (C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F')))", 
				"D") + " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");

				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("SLI_NUM", sliNum);
				// TFR_NUM is null when the header has none or was not found. The subquery then
				// matches no plan lines, because TFR_NUM = NULL is never true in SQL, and ELECTED
				// stays null.
				statement.setString("TFR_NUM", tfrNum);

				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						detailRecords);
			}

			// Box query, passed through the same extender with alias C: each PSI_BXI line takes
			// its prices from MAX aggregates over the PSI_DTL lines of the same PSI and product
			// class, together with the SAT number, ELECTED matched on class, color and edition,
			// and the unit whose id follows '@' in EGN_STR. For example, an EGN_STR of X@42 joins
			// SYS_UNIT 42; without '@' the join value is null.
			if (bxiRecords != null) {
				statement.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLI"), 
						"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM,"
						+ " B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.REQD_DATE, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS, D.UNIT_PRICE,"
						+ " D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, F.ELECTED"
						+ " FROM ((((((SLI A INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN "
						+ " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID,"
						+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE,"
						+ " MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX"
						+ " , MAX(A.MKV) AS MKV"
						+ " FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D ON"
						+ " (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))"
						+ " LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR,"
						+ " B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) F"
						+ " ON (B.PROD_CLS_ID = F.PROD_CLS_ID AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') AND (F.MULTI_SPEC = 'F')))"
						+ " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1,"
						+ " $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))",
				"C") + " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");

				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("SLI_NUM", sliNum);
				statement.setString("TFR_NUM", tfrNum);

				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxiRecords);
			}

			// A missing SLI is not an error here: the method returns false and sets
			// MSG_UNKNOWN_SLI, and the detail and box queries have found no rows.
			if (!found) {
				message.value = MessageFormat.format(B.getString("MSG_UNKNOWN_SLI"),
						sliNum);
			}

			statement.close();

			return found;
		} catch (Exception e) {
			// Unlike the other methods, get neither fills message nor rolls back on an error; it
			// throws RemoteException with the formatted text.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Fills the header, detail and box record sets with the column layouts of their queries.
	 * Missing record sets are created; a null entry in a given array is skipped.
	 */
	@Override
	public boolean getStructure(final VariantHolder<Object> idh, final VariantHolder<String> errh) throws RemoteException {

		try {
			// When no array is given, three transient sets are created. A given array may hold
			// null entries, which are skipped.
			if (idh.value == null) {
				idh.value = new RecordSet[]{
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet()
				};
			}

			// These locals are record sets to fill; they share their names with the static SQL
			// constants and hide them inside this method.
			RecordSet headerQuery = ((RecordSet[]) idh.value)[0];
			RecordSet detailQuery = ((RecordSet[]) idh.value)[1];
			RecordSet bxiQuery = ((RecordSet[]) idh.value)[2];
			final NamedStatement prepStatement = new NamedStatement(TxUnit.getConnection());

			if (headerQuery != null) {
				// WHERE 1 = 2 returns no rows, so only the column layout of the header query is
				// loaded.
				prepStatement.prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLI_NUM, A.PSI_NUM, B.DOC_DATE, A.SLI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, B.VDE_INVD, B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, B.PUI_GEN, B.SLI_GEN, B.VENDER_ID,  B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, M.TTL_ELTD_QTY, B.RQD_CTRL, B.REQD_DATE, B.BXI_ENABLED, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE,  B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.ST_PSI_NUM, B.END_PSI_NUM, SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME, SF1.UNIT_NUM AS ST_UNIT_NUM, SP.DELIV_WAREH_ID AS ST_WAREH_ID, SG.UNIT_NUM AS ST_WAREH_NUM, SH.UNIT_NAME AS ST_WAREH_NAME, EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME, EF1.UNIT_NUM AS END_UNIT_NUM, EP.RCV_WAREH_ID AS END_WAREH_ID, EG.UNIT_NUM AS END_WAREH_NUM, EH.UNIT_NAME AS END_WAREH_NAME, B.TRAN_UNIT_ID, O.UNIT_NUM AS TRAN_UNIT_NUM, P.UNIT_NAME AS TRAN_UNIT_NAME, A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, B.REMARKS FROM ((((((((((((((((((((((((((((SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM))  LEFT OUTER JOIN SYS_UNIT_OWNER O ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT P ON (B.TRAN_UNIT_ID = P.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM))  LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM))  LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID)) WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(prepStatement.executeQuery(), headerQuery);
			}
			if (detailQuery != null) {
				prepStatement.prepare("SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, B.TAX, B.MKV, B.REMARKS, E.ELECTED FROM ((((SLI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) E ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') AND (C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND (C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F'))) WHERE 1 = 2");
				// TFR_NUM is bound to null, which is enough because no row is read.
				prepStatement.setString("TFR_NUM", null);
				RecordSetHelper.loadFromResultSet(prepStatement.executeQuery(), detailQuery);
			}
			if (bxiQuery != null) {
				prepStatement.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.REQD_DATE, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, F.ELECTED FROM ((((((SLI A INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D ON (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) F ON (B.PROD_CLS_ID = F.PROD_CLS_ID AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') AND (F.MULTI_SPEC = 'F'))) LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) WHERE 1 = 2");
				prepStatement.setString("TFR_NUM", null);
				RecordSetHelper.loadFromResultSet(prepStatement.executeQuery(), bxiQuery);
			}

			prepStatement.close();
		} catch (Exception e) {
			// Errors are reported through errh without a rollback, since the method only reads.
			ExceptionFormat.format(e, errh);
			return false;
		}
		return true;
	}

	// Builds the sales intent query with the user's data-privilege restrictions
	// and fills the caller's record set.
	public boolean list(Object filter, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {

		try {
			// result.value must already hold the record set to fill; list does not create one.
			RecordSet recSet = (RecordSet) result.value;
			// Translates the filter's field names into the qualified columns of the query below
			// for composeSql.
			HashMap fieldMap = new HashMap();

			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("SLI_NUM", "A.SLI_NUM");
			fieldMap.put("PSI_NUM", "A.PSI_NUM");
			fieldMap.put("DOC_DATE", "B.DOC_DATE");
			fieldMap.put("SLI_TYPE", "A.SLI_TYPE");
			fieldMap.put("PSI_TYPE", "B.PSI_TYPE");
			fieldMap.put("VENDEE_ID", "B.VENDEE_ID");
			fieldMap.put("VENDEE_NUM", "N.UNIT_NUM");
			fieldMap.put("VENDEE_CODE", "F.UNIT_CODE");
			fieldMap.put("VENDEE_NAME", "F.UNIT_NAME");
			fieldMap.put("VDE_INVD", "B.VDE_INVD");
			fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
			fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			fieldMap.put("PUI_AUTO_GEN", "B.PUI_AUTO_GEN");
			fieldMap.put("PUI_AUTO_CHK", "B.PUI_AUTO_CHK");
			fieldMap.put("PUI_GEN", "B.PUI_GEN");
			fieldMap.put("SLI_GEN", "B.SLI_GEN");
			fieldMap.put("VENDER_ID", "B.VENDER_ID");
			fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
			fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
			fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
			fieldMap.put("SLI_AUTO_GEN", "B.SLI_AUTO_GEN");
			fieldMap.put("SLI_AUTO_CHK", "B.SLI_AUTO_CHK");
			fieldMap.put("TFR_NUM", "B.TFR_NUM");
			fieldMap.put("TFR_NAME", "M.TFR_NAME");
			fieldMap.put("TTL_ELTD_QTY", "M.TTL_ELTD_QTY");
			fieldMap.put("RQD_CTRL", "B.RQD_CTRL");
			fieldMap.put("REQD_DATE", "B.REQD_DATE");
			fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");
			fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
			fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
			fieldMap.put("SRC_DOC_UNIT_CODE", "Q.UNIT_CODE");
			fieldMap.put("SRC_DOC_UNIT_NAME", "Q.UNIT_NAME");
			fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
			fieldMap.put("PROD_CAT_ID", "B.PROD_CAT_ID");
			fieldMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
			fieldMap.put("ORD_TYPE", "B.ORD_TYPE");
			fieldMap.put("TTL_QTY", "B.TTL_QTY");
			fieldMap.put("TTL_BOX", "B.TTL_BOX");
			fieldMap.put("TTL_VAL", "B.TTL_VAL");
			fieldMap.put("TTL_TAX", "B.TTL_TAX");
			fieldMap.put("TTL_MKV", "B.TTL_MKV");
			fieldMap.put("OPR_ID", "B.OPR_ID");
			fieldMap.put("OPR_CODE", "J.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "J.FULL_NAME");
			fieldMap.put("OP_TIME", "B.OP_TIME");

			fieldMap.put("ST_PSI_NUM", "B.ST_PSI_NUM");
			fieldMap.put("END_PSI_NUM", "B.END_PSI_NUM");
			fieldMap.put("END_UNIT_ID", "EP.VENDEE_ID");
			fieldMap.put("END_UNIT_NAME", "EF.UNIT_NAME");
			fieldMap.put("END_UNIT_NUM", "EF1.UNIT_NUM");
			fieldMap.put("END_WAREH_ID", "EP.RCV_WAREH_ID");
			fieldMap.put("END_WAREH_NUM", "EG.UNIT_NUM");
			fieldMap.put("END_WAREH_NAME", "EH.UNIT_NAME");
			fieldMap.put("ST_UNIT_ID", "SP.VENDER_ID");
			fieldMap.put("ST_UNIT_NAME", "SF.UNIT_NAME");
			fieldMap.put("ST_UNIT_NUM", "SF1.UNIT_NUM");
			fieldMap.put("ST_WAREH_ID", "SP.RCV_WAREH_ID");
			fieldMap.put("ST_WAREH_NUM", "SG.UNIT_NUM");
			fieldMap.put("ST_WAREH_NAME", "SH.UNIT_NAME");
			fieldMap.put("REMARKS", "B.REMARKS");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "L.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
			fieldMap.put("PROGRESS", "B.PROGRESS");
			fieldMap.put("CANCELLED", "B.CANCELLED");
			// DELETED, CHECKED and CLOSED map to columns of the transfer plan alias M.
			fieldMap.put("DELETED", "M.DELETED");
			fieldMap.put("CHECKED", "M.CHECKED");
			fieldMap.put("CLOSED", "M.CLOSED");

			fieldMap.put("TRAN_UNIT_ID", "B.TRAN_UNIT_ID");
			fieldMap.put("TRAN_UNIT_NUM", "O.UNIT_NUM");
			fieldMap.put("TRAN_UNIT_NAME", "P.UNIT_NAME");

			String fieldName =
					WaiterFactory.getWaiter(SysParameterHome.class)
							.getValue("SALES_DATA_PRIVILEGE_FIELD");
			// The base condition limits rows to the session's OWNER_ID unit, which is bound after
			// the SQL is composed.
			StringBuffer qry = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			BigDecimal ownerId =
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID");

			SysUserPaHome sysUserPa =
					WaiterFactory.getWaiter(SysUserPaHome.class);
			VariantHolder isAdmin = new VariantHolder();
			VariantHolder unitID = new VariantHolder();

			// examine reports whether the user is an administrator for SALES_INTENT_VIEW and, if
			// not, the unit ids the user may see.
			if (!sysUserPa.
					examine(null, "SALES_INTENT_VIEW", isAdmin, unitID, error)) {
				throw new Exception(error.value);
			}

			// For non-administrators the permitted ids are joined into literal IN lists. For
			// example, ids 3 and 8 under the either-id rule give (B.VENDEE_ID IN (3,8) OR
			// B.DELIV_WAREH_ID IN (3,8)).
			if (! ( (Boolean) isAdmin.value).booleanValue()) {
				BigDecimal[] unitIds = (BigDecimal[]) unitID.value;


				// qry already holds the unit condition, so AND is appended here.
				if (qry.length() > 0) {
					qry.append(" AND ");
				}

				StringBuffer ID = new StringBuffer();
				for (int i = 0; i < unitIds.length; i++) {
					if (i > 0) {
						ID.append(",");
					}
					ID.append(unitIds[i]);
				}

				qry.append("(");
				if (fieldName.equals("VENDEE")) {
					qry.append("B.VENDEE_ID IN (");
					qry.append(ID + ")");
				}
				else if (fieldName.equals("WAREHOUSE")) {
					qry.append("B.DELIV_WAREH_ID IN (");
					qry.append(ID + ")");
				}
				else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
					qry.append("B.VENDEE_ID IN (");
					qry.append(ID + ") ");
					qry.append("AND B.DELIV_WAREH_ID IN (");
					qry.append(ID + ")");
				}
				else {
					qry.append("B.VENDEE_ID IN (");
					qry.append(ID + ") ");
					qry.append("OR B.DELIV_WAREH_ID IN (");
					qry.append(ID + ")");
				}
				qry.append(")");
			}

			VariantHolder date = new VariantHolder();
			// A starting date limits the list to documents dated on or after it. The date is
			// formatted as yyyyMMdd for the $STRTODATE$ macro, for example
			// ($STRTODATE$('20240131')).
			if (!sysUserPa.getStartingDate(null, date, error)) {
				throw new Exception(error.value);
			}

			if (date.value != null) {
				if (qry.length() > 0) {
					qry.append(" AND ");
				}
				qry.append("(B.DOC_DATE >= $STRTODATE$('" +
									 new SimpleDateFormat("yyyyMMdd").format( ( (Date) date.value)) + "'))");

			}

			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);
			// The same select and joins as get, without the key filter. composeSql combines them
			// with the built condition, the caller's filter and fieldMap.
			String sql = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLI_NUM, " +
					"A.PSI_NUM, B.DOC_DATE, A.SLI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM," +
					" E.UNIT_NAME AS RCV_WAREH_NAME, B.VDE_INVD, B.PUI_AUTO_GEN," +
					" B.PUI_AUTO_CHK, B.PUI_GEN, B.SLI_GEN, B.VENDER_ID, " +
					" B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME," +
					" B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, M.TTL_ELTD_QTY, B.RQD_CTRL, B.REQD_DATE, B.BXI_ENABLED, B.SRC_DOC_TYPE," +
					" B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, Q.UNIT_NAME AS SRC_DOC_UNIT_NAME," +
					" B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE, " +
					" B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE," +
					" J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS," +
					" B.CANCELLED, B.ST_PSI_NUM, B.END_PSI_NUM," +
					" SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME," +
					" SF1.UNIT_NUM AS ST_UNIT_NUM," +
					" SP.DELIV_WAREH_ID AS ST_WAREH_ID, SG.UNIT_NUM AS ST_WAREH_NUM," +
					" SH.UNIT_NAME AS ST_WAREH_NAME," +
					" EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME," +
					" EF1.UNIT_NUM AS END_UNIT_NUM," +
					" EP.RCV_WAREH_ID AS END_WAREH_ID, EG.UNIT_NUM AS END_WAREH_NUM," +
					" EH.UNIT_NAME AS END_WAREH_NAME," +
					" B.TRAN_UNIT_ID, O.UNIT_NUM AS TRAN_UNIT_NUM, P.UNIT_NAME AS TRAN_UNIT_NAME," +
					" A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME," +
					" A.SUSPENDED, B.REMARKS" +
					" FROM ((((((((((((((((((((((((((((SLI A" +
					" INNER JOIN PSI B" +
					" ON (A.PSI_NUM = B.PSI_NUM))" +
					" INNER JOIN SYS_UNIT C" +
					" ON (A.UNIT_ID = C.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT_OWNER D" +
					" ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT E" +
					" ON (B.RCV_WAREH_ID = E.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT F" +
					" ON (B.VENDEE_ID = F.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT_OWNER N" +
					" ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID))"+
					" LEFT OUTER JOIN SYS_UNIT_OWNER G" +
					" ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT H" +
					" ON (B.DELIV_WAREH_ID = H.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_PRSNL J" +
					" ON (B.OPR_ID = J.PRSNL_ID))" +
					" LEFT OUTER JOIN SYS_PRSNL_OWNER K" +
					" ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID))" +
					" LEFT OUTER JOIN SYS_PRSNL L" +
					" ON (A.CHKR_ID = L.PRSNL_ID))" +
					" LEFT OUTER JOIN TFR M" +
					" ON (B.TFR_NUM = M.TFR_NUM)) " +

					" LEFT OUTER JOIN SYS_UNIT_OWNER O" +
					" ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT P" +
					" ON (B.TRAN_UNIT_ID = P.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT Q" +
					" ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID))" +
					" LEFT OUTER JOIN PSI SP" +
					" ON (B.ST_PSI_NUM = SP.PSI_NUM)) " +

					" LEFT OUTER JOIN SYS_UNIT SF" +
					" ON (SP.VENDER_ID = SF.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT_OWNER SF1" +
					" ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID))" +
					" LEFT OUTER JOIN WAREH SW" +
					" ON (SP.DELIV_WAREH_ID = SW.WAREH_ID))" +
					" LEFT OUTER JOIN SYS_UNIT_OWNER SG" +
					" ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT SH" +
					" ON (SP.DELIV_WAREH_ID = SH.UNIT_ID))" +
					" LEFT OUTER JOIN PSI EP" +
					" ON (B.END_PSI_NUM = EP.PSI_NUM)) " +

					" LEFT OUTER JOIN SYS_UNIT EF" +
					" ON (EP.VENDER_ID = EF.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT_OWNER EF1" +
					" ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID))" +
					" LEFT OUTER JOIN WAREH EW" +
					" ON (EP.RCV_WAREH_ID = EW.WAREH_ID))" +
					" LEFT OUTER JOIN SYS_UNIT_OWNER EG" +
					" ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID))" +
					" LEFT OUTER JOIN SYS_UNIT EH" +
					" ON (EP.RCV_WAREH_ID = EH.UNIT_ID))" +
					" LEFT OUTER JOIN PROD_CAT CA" +
					" ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))";
			ProvideHelper.composeSql(stmt, sql, qry.toString(), "",
															 "", "SLI_NUM", filter, fieldMap);
			// UNIT_ID is bound after composeSql, which builds the statement text that holds the
			// parameter.
			stmt.setBigDecimal("UNIT_ID", ownerId);

			// Execute query
			ResultSet rst = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rst, recSet);
			stmt.close();

			return true;
		}
		catch (Exception e) {
			// Failures are reported through error without a rollback, since the method only reads.
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Creates a new sales document. setsIn holds three change sets: the header (saved into both
	 * PSI and SLI), the detail lines and the box lines. keysOut receives {OWNER_ID, SLI_NUM}, and
	 * setsOut, when given, receives the change sets with their assigned numbers, defaults and
	 * totals.
	 */
	public boolean add(Object keys, Object setsIn,
			VariantHolder<Object> keysOut,
			VariantHolder<Object> setsOut,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet psi = ((DeltaRecordSet[] )setsIn)[0];
			DeltaRecordSet dtl = ((DeltaRecordSet[] )setsIn)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[] )setsIn)[2];
			
			// Exactly one header record with state 1 is accepted; modify requires state 2.
			if (psi.recordCount() != 1 || psi.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			
			// The session's OWNER_ID becomes both UNIT_ID of the SLI and VENDER_ID of the PSI.
			BigDecimal ownerId = (BigDecimal )WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); //$NON-NLS-1$
			
			SysParameterHome parWaiter = WaiterFactory.getWaiter(SysParameterHome.class);
			String sdpf = parWaiter.getValue("SALES_DATA_PRIVILEGE_FIELD"); //$NON-NLS-1$
			SysUserPaHome upaWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			BigDecimal vendeeId = psi.getNewRecord(0).getField("VENDEE_ID").getNumber(); //$NON-NLS-1$
			BigDecimal warehId = psi.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber(); //$NON-NLS-1$
			
			// Same rights rule as elsewhere, checked against SALES_INTENT_ADD on the new header's
			// vendee and delivery warehouse.
			if (sdpf.equals("VENDEE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", vendeeId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			} else if (sdpf.equals("WAREHOUSE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", warehId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			} else if (sdpf.equals("VENDEE AND WAREHOUSE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", vendeeId, error) || //$NON-NLS-1$
						!upaWaiter.validate(null, "SALES_INTENT_ADD", warehId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			} else { // vendee or warehouse
				// Either-id rule: the warehouse is validated only when the vendee check fails.
				if (!upaWaiter.validate(null, "SALES_INTENT_ADD", vendeeId, error) && //$NON-NLS-1$
					!upaWaiter.validate(null, "SALES_INTENT_ADD", warehId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			}
			
			String psiNum = ""; //$NON-NLS-1$
			boolean psDocumentUniquedNumbered = BoolStr.getBoolean(parWaiter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")); //$NON-NLS-1$
			
			SysRefNumberHome rnWaiter = WaiterFactory.getWaiter(SysRefNumberHome.class);
			// A PSI number is drawn from the global counter on every call, even when it is later
			// replaced by the SLI number.
			psiNum = (String )rnWaiter.fetch("PSI_NUM", Global.GLOBAL_ID, 1); //$NON-NLS-1$
			String sliNum;			
			// Numbering: a caller-supplied SLI_NUM in keys[1] is kept, and in unique mode it also
			// replaces the PSI number. Without a supplied number, the SLI takes the PSI number in
			// unique mode, or else the next SLI_NUM of the owner unit. For example, unique mode
			// without keys gives PSI_NUM and SLI_NUM the same fetched number.
			if (keys != null && ((Object[] )keys)[1] != null) {
				sliNum = (String )((Object[] )keys)[1];
				if (psDocumentUniquedNumbered) {
					psiNum = sliNum;
				}
			} else {
				if (psDocumentUniquedNumbered) {
					sliNum = psiNum;
				} else {
					sliNum = (String )rnWaiter.fetch("SLI_NUM", ownerId, 1); //$NON-NLS-1$
				}
			}
			
			keysOut.value = new Object[] { ownerId, sliNum };
			
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			
			// An empty document date defaults to the server's current time from
			// SysInformationHome.
			if (psi.getNewRecord(0).getField("DOC_DATE").isNull()) { //$NON-NLS-1$
				psi.getNewRecord(0).getField("DOC_DATE").setDate(now); //$NON-NLS-1$
			}			
			psi.getNewRecord(0).getField("PSI_NUM").setString(psiNum); //$NON-NLS-1$
			
			VariantHolder<Object> cashInfo = new VariantHolder<Object>();
			cashInfo.value = null;
			// Whether SysDomainHome.get succeeds for the vendee is stored as VDE_INVD. When it is
			// false, PUI_AUTO_GEN and PUI_AUTO_CHK are forced to F. error may receive the lookup's
			// message even though add goes on.
			boolean vdeInvd = WaiterFactory.getWaiter(SysDomainHome.class).get(vendeeId, cashInfo, error);
			psi.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(vdeInvd)); //$NON-NLS-1$
			
			if (!vdeInvd) {
				psi.getNewRecord(0).getField("PUI_AUTO_GEN").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
				psi.getNewRecord(0).getField("PUI_AUTO_CHK").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// A new document starts with no purchase document, SLI_GEN T, zero totals and progress
			// PG, and is not effective, suspended or cancelled.
			psi.getNewRecord(0).getField("PUI_GEN").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("SLI_GEN").setString("T"); //$NON-NLS-1$ //$NON-NLS-2$
			
			psi.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			psi.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO); //$NON-NLS-1$
			
			// The operator fields come from the session's USER_ID, USER_CODE and USER_NAME topics,
			// and OP_TIME gets the same time as the default date.
			psi.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal )WaiterFactory.getSession().getContext().getTopic("USER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_CODE").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_CODE")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_NAME").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OP_TIME").setTimestamp(now); //$NON-NLS-1$
			
			psi.getNewRecord(0).getField("EFFECTIVE").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("PROGRESS").setString("PG"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("SUSPENDED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("CANCELLED").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			
			ResolveHelper rsh = new ResolveHelper();
			rsh.db = TxUnit.getConnection();
			// foreignKeyValues supply columns that the header record lacks: the SLI key, the
			// vender (the owner unit) and VDR_INVD = T.
			HashMap<String, Object> fkv = new HashMap<String, Object>();
			fkv.put("UNIT_ID", ownerId); //$NON-NLS-1$
			fkv.put("SLI_NUM", sliNum); //$NON-NLS-1$
			fkv.put("VENDER_ID", ownerId); //$NON-NLS-1$
			fkv.put("VDR_INVD", "T"); //$NON-NLS-1$ //$NON-NLS-2$
			rsh.foreignKeyValues = fkv;
			
			rsh.table = "PSI"; //$NON-NLS-1$
			rsh.option = 1;
			// CHKR_ID and CHK_TIME are excluded from the save; check sets them later.
			rsh.omitFields = new String[] { "CHKR_ID", "CHK_TIME" }; //$NON-NLS-1$ //$NON-NLS-2$
			// The same header record is saved to PSI and then to SLI, with the same foreign key
			// values.
			rsh.save(psi);
			
			rsh.table = "SLI"; //$NON-NLS-1$
			rsh.save(psi);
			
			// Before the detail lines are saved, fkv is cleared so it carries only PSI_NUM.
			if (dtl.recordCount() > 0) {
				rsh.table = "PSI_DTL"; //$NON-NLS-1$
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				rsh.save(dtl);
				
				// After the lines are saved, rsh.aggregate writes QTY, VAL, TAX and MKV into the
				// PSI totals TTL_QTY, TTL_VAL, TTL_TAX and TTL_MKV. The returned values are copied
				// into the header record so setsOut reflects them.
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[4];
				a[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"); //$NON-NLS-1$ //$NON-NLS-2$
				a[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"); //$NON-NLS-1$ //$NON-NLS-2$
				a[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"); //$NON-NLS-1$ //$NON-NLS-2$
				a[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"); //$NON-NLS-1$ //$NON-NLS-2$
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal )sums[1]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal )sums[2]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal )sums[3]); //$NON-NLS-1$
				}
			}
			
			if (bxi.recordCount() > 0) {
				rsh.table = "PSI_BXI"; //$NON-NLS-1$
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				// Box lines are saved through the EigenStringHome resolve listener, which is
				// removed again so that later saves on rsh run without it.
				rsh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
				rsh.save(bxi);
				rsh.listener = null;
				
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
				// BOX is aggregated into TTL_BOX in the same way as the detail totals.
				a[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX"); //$NON-NLS-1$ //$NON-NLS-2$
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
				}
			}
			
			// With setsOut, the updated change sets are returned, so the caller sees the assigned
			// PSI_NUM, the defaults and the totals.
			if (setsOut != null) {
				DeltaRecordSet[] rss = new DeltaRecordSet[] {
						new DeltaRecordSet(),
						new DeltaRecordSet(),
						new DeltaRecordSet()
				};
				
				RecordSetHelper.saveToDeltaRecordSet(psi, rss[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtl, rss[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxi, rss[2]);
				
				setsOut.value = rss;
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves edits to a document still in PG. keys is the key to save under; keysOut.value, when
	 * non-null, is a second key that may differ from it, and afterwards keysOut.value holds the
	 * key the method worked on. The header is saved into PSI and SLI without its state fields, and
	 * detail and box lines are saved and totalled as in add.
	 */
	public boolean modify(Object keys, Object setsIn,
			VariantHolder<Object> keysOut, VariantHolder<Object> setsOut,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet psi = ((DeltaRecordSet[] )setsIn)[0];
			DeltaRecordSet dtl = ((DeltaRecordSet[] )setsIn)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[] )setsIn)[2];
			
			// Exactly one header record with state 2 is accepted.
			if (psi.recordCount() != 1 ||
					psi.getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			
			SysParameterHome parWaiter = WaiterFactory.getWaiter(SysParameterHome.class);
			
			ResolveHelper rsh = new ResolveHelper();
			rsh.db = TxUnit.getConnection();
			
			BigDecimal vendeeId = psi.getNewRecord(0).getField("VENDEE_ID").getNumber(); //$NON-NLS-1$
			String newSliNum = (String )((Object[] )keys)[1];
			String psiNum = null;
			// With no key in keysOut, keys is used as is and no rename happens.
			if (keysOut.value == null) {
				keysOut.value = keys;
			} else {
				BigDecimal oldUnitId = (BigDecimal )((Object[] )keysOut.value)[0];
				String oldSliNum = (String )((Object[] )keysOut.value)[1];
				
				// When the two keys differ in unit or number, changeKey is applied to SLI between
				// them. In unique numbering mode the PSI and its PUI, PSI_DTL and PSI_BXI child
				// rows are re-keyed too, because there PSI_NUM equals SLI_NUM.
				if (((BigDecimal )((Object[] )keys)[0]).compareTo(oldUnitId) != 0 ||
						!newSliNum.equals(oldSliNum)) {
					//Key updated
					rsh.table = "SLI"; //$NON-NLS-1$
					rsh.changeKey(keys, keysOut.value);
					
					boolean psDocumentUniquedNumbered = BoolStr.getBoolean(parWaiter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")); //$NON-NLS-1$
					
					if (psDocumentUniquedNumbered) {
						rsh.table = "PSI"; //$NON-NLS-1$
						rsh.childTables = new String[] { "PUI", "PSI_DTL", "PSI_BXI" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						rsh.changeKey(newSliNum, oldSliNum);
						// In this branch psiNum is taken from the number in keysOut for the
						// updates below.
						psiNum = oldSliNum;
						rsh.childTables = null;
						
						// If the old header shows a purchase document, its PUI key {vendeeId,
						// number} is changed the same way.
						if (BoolStr.getBoolean(
								psi.getOldRecord(0).getField("PUI_GEN").getString())) { //$NON-NLS-1$
							rsh.table = "PUI"; //$NON-NLS-1$
							rsh.changeKey(new Object[] { vendeeId, newSliNum },
									      new Object[] { vendeeId, oldSliNum });
						}
					}
				}
			}
			
			// From here on the document is addressed by keysOut.value.
			BigDecimal unitId = (BigDecimal )((Object[] )keysOut.value)[0];
			String sliNum = (String )((Object[] )keysOut.value)[1];
			
			// Outside the renaming branch, the PSI number comes from the old header record, and
			// the new record is made to carry it.
			if (psiNum == null) {
				psiNum = psi.getOldRecord(0).getField("PSI_NUM").getString(); //$NON-NLS-1$
			}
			psi.getNewRecord(0).getField("PSI_NUM").setString(psiNum); //$NON-NLS-1$
			
			// The document must belong to the session's owner unit; any other unit is rejected
			// with IllegalArgumentException.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) { //$NON-NLS-1$
				throw new IllegalArgumentException();
			}
			
			BigDecimal warehId = psi.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber(); //$NON-NLS-1$
			
			String sdpf = parWaiter.getValue("SALES_DATA_PRIVILEGE_FIELD"); //$NON-NLS-1$
			SysUserPaHome upaWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (sdpf.equals("VENDEE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", vendeeId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			} else if (sdpf.equals("WAREHOUSE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", warehId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			} else if (sdpf.equals("VENDEE AND WAREHOUSE")) { //$NON-NLS-1$
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", vendeeId, error) || //$NON-NLS-1$
						!upaWaiter.validate(null, "SALES_INTENT_MODIFY", warehId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			} else { // vendee or warehouse
				// Either-id rule: the warehouse is validated only when the vendee check fails.
				if (!upaWaiter.validate(null, "SALES_INTENT_MODIFY", vendeeId, error) && //$NON-NLS-1$
					!upaWaiter.validate(null, "SALES_INTENT_MODIFY", warehId, error)) { //$NON-NLS-1$
					throw new Exception(error.value);
				}
			}
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED "+ //$NON-NLS-1$
							  "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM "+ //$NON-NLS-1$
							    "AND SUSPENDED = :SUSPENDED"); //$NON-NLS-1$
			ns.setBigDecimal("UNIT_ID", unitId); //$NON-NLS-1$
			ns.setString("SLI_NUM", sliNum); //$NON-NLS-1$
			ns.setString("SUSPENDED", "F"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Exactly one unsuspended SLI row must match the key.
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("SLI"), //$NON-NLS-1$
						sliNum));
			}
			
			// Only an uncancelled PSI in PG can be modified; a confirmed document has to be redone
			// first.
			ns.prepare("UPDATE PSI SET PROGRESS = PROGRESS "+ //$NON-NLS-1$
							 "WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS "+ //$NON-NLS-1$
							   "AND CANCELLED = :CANCELLED"); //$NON-NLS-1$
			ns.setString("PSI_NUM", psiNum); //$NON-NLS-1$
			ns.setString("PROGRESS", "PG"); //$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("CANCELLED", "F"); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("SLI"), //$NON-NLS-1$
						sliNum));
			}
			
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			
			if (psi.getNewRecord(0).getField("DOC_DATE").isNull()) { //$NON-NLS-1$
				psi.getNewRecord(0).getField("DOC_DATE").setDate(now); //$NON-NLS-1$
			}
			
			psi.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal )WaiterFactory.getSession().getContext().getTopic("USER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_CODE").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_CODE")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OPR_NAME").setString((String )WaiterFactory.getSession().getContext().getTopic("USER_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
			psi.getNewRecord(0).getField("OP_TIME").setTimestamp(now); //$NON-NLS-1$
			
			VariantHolder<Object> cashInfo = new VariantHolder<Object>();
			cashInfo.value = null;			
			// VDE_INVD is recomputed from the possibly changed vendee; when it is false, automatic
			// purchase generation and checking are turned off again.
			boolean vdeInvd = WaiterFactory.getWaiter(SysDomainHome.class).get(vendeeId, cashInfo, error);
			psi.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(vdeInvd)); //$NON-NLS-1$
			
			if (!vdeInvd) {
				psi.getNewRecord(0).getField("PUI_AUTO_GEN").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
				psi.getNewRecord(0).getField("PUI_AUTO_CHK").setString("F"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			rsh.table = "PSI"; //$NON-NLS-1$
			rsh.option = 1;
			HashMap<String, Object> fkv = new HashMap<String, Object>();
			fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
			rsh.foreignKeyValues = fkv;
			// The header save leaves out the vender, the generation flags, the checker and the
			// progress, effective, suspended and cancelled flags, so modify cannot change them.
			rsh.omitFields = new String[] { "VENDER_ID", "VDR_INVD", "PUI_GEN", "PUI_AUTO_CHK", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					 "SLI_GEN", "SLI_AUTO_GEN", "SLI_AUTO_CHK", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					 "CHKR_ID", "CHK_TIME", //$NON-NLS-1$ //$NON-NLS-2$
					 "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED" } ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			rsh.save(psi);
			
			// The same record is then saved into SLI with its current key as foreign key values.
			fkv.clear();
			fkv.put("UNIT_ID", unitId); //$NON-NLS-1$
			fkv.put("SLI_NUM", sliNum); //$NON-NLS-1$
			rsh.foreignKeyValues = fkv;
			rsh.table = "SLI"; //$NON-NLS-1$
			rsh.save(psi);
			
			// Detail lines and totals are handled as in add, with PSI_NUM taken from psiNum.
			if (dtl.recordCount() > 0) {
				rsh.table = "PSI_DTL"; //$NON-NLS-1$
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				rsh.save(dtl);
				
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[4];
				a[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"); //$NON-NLS-1$ //$NON-NLS-2$
				a[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"); //$NON-NLS-1$ //$NON-NLS-2$
				a[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"); //$NON-NLS-1$ //$NON-NLS-2$
				a[3] = new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"); //$NON-NLS-1$ //$NON-NLS-2$
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal )sums[1]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal )sums[2]); //$NON-NLS-1$
					psi.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal )sums[3]); //$NON-NLS-1$
				}
			}
			
			if (bxi.recordCount() > 0) {
				rsh.table = "PSI_BXI"; //$NON-NLS-1$
				fkv.clear();
				fkv.put("PSI_NUM", psiNum); //$NON-NLS-1$
				rsh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
				rsh.save(bxi);
				rsh.listener = null;
				
				ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
				a[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX"); //$NON-NLS-1$ //$NON-NLS-2$
				Object[] sums = rsh.aggregate(a, "PSI"); //$NON-NLS-1$
				if (psi.recordCount() == 1) {
					psi.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal )sums[0]); //$NON-NLS-1$
				}
			}
			
			if (setsOut != null) {
				DeltaRecordSet[] rss = new DeltaRecordSet[] {
						new DeltaRecordSet(),
						new DeltaRecordSet(),
						new DeltaRecordSet()
				};
				
				RecordSetHelper.saveToDeltaRecordSet(psi, rss[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtl, rss[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxi, rss[2]);
				
				setsOut.value = rss;
			}
			
			ns.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	// param: Object[]{BigDecimal UNIT_ID, String SLI_NUM}
	public boolean check(Object param,
		VariantHolder<Object> objectHolder, VariantHolder<String> messageHolder)
		throws RemoteException {

		// Checks a confirmed sales document. A CN document with a purchase document goes to RK,
		// and any other allowed case goes to CK and becomes effective. The purchase side is
		// informed, a message is broadcast and an audit entry written.
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
			String sliNum = (String) ((Object[]) param)[1];
			// One timestamp serves as CHK_TIME.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			statement.setString("SUSPENDED", "F");

			// Zero rows means the SLI is missing or suspended.
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
						.getDefault().getCaption("SLI"), sliNum));
			}

			statement
					.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_GEN, B.TFR_NUM, B.PROGRESS FROM SLI A "
							+ "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			ResultSet rs = statement.executeQuery();
			// The guard proved the SLI exists, so next() is not tested.
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String tfrNum = rs.getString("TFR_NUM");
			boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			String progress = rs.getString("PROGRESS");
			rs.close();

			// With a transfer plan, a unit whose id is greater than the plan's VENDER_ID must be
			// an unfinished participant of that plan (a TFR_PTP row with FINISHED F). For example,
			// unit 12 on a plan with vender 10 needs such a row; unit 10 itself is not checked. A
			// missing plan leaves Global.UNKNOWN_ID as the compared value.
			if (tfrNum != null) {
				statement
						.prepare("SELECT VENDER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
				statement.setString("TFR_NUM", tfrNum);
				ResultSet rs1 = statement.executeQuery();
				BigDecimal venderId = Global.UNKNOWN_ID;
				if (rs1.next()) {
					venderId = rs1.getBigDecimal("VENDER_ID");
				}
				rs1.close();

				if (unitId.compareTo(venderId) > 0) {
					statement
							.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP "
									+ "WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID AND FINISHED = :FINISHED");
					statement.setString("TFR_NUM", tfrNum);
					statement.setBigDecimal("PTP_ID", unitId);
					statement.setString("FINISHED", "F");
					ResultSet rs2 = statement.executeQuery();
					int cnt = 0;
					// The COUNT query returns one row; the loop reads it.
					while (rs2.next()) {
						cnt = rs2.getInt("CNT");
					}
					rs2.close();

					if (cnt == 0) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_INVALID_OBJECT"), DataModel
										.getDefault().getCaption("PSI"
										+ "." + "VENDER_ID"), unitId));
					}
				}
			}

			String privilegeField =
				WaiterFactory.getWaiter(SysParameterHome.class).getValue("SALES_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPa =
				WaiterFactory.getWaiter(SysUserPaHome.class);

			if (privilegeField.equals("VENDEE")) {
				if (!userPa.validate(null, "SALES_INTENT_CHECK", vendeeId,
						messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null, "SALES_INTENT_CHECK", delivWarehId,
						messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPa.validate(null, "SALES_INTENT_CHECK", vendeeId,
						messageHolder)
						|| !userPa.validate(null, "SALES_INTENT_CHECK",
								delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else {
				// Either-id rule: the warehouse is validated only when the vendee check fails.
				if (!userPa.validate(null, "SALES_INTENT_CHECK", vendeeId,
						messageHolder)
						&& !userPa.validate(null, "SALES_INTENT_CHECK",
								delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}

			// Check is allowed only from CN or EK on an uncancelled PSI.
			statement
					.prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROG_1", "CN");
			statement.setString("PROG_2", "EK");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
						.getDefault().getCaption("SLI"), sliNum));
			}

			String negativeProgress;
			String negativeEffective;
			// CN with a purchase document goes to RK with EFFECTIVE F. Any other case, meaning CN
			// without one or EK, goes to CK with EFFECTIVE T. For example, an EK document always
			// ends in CK.
			if (progress.equals("CN") && puiGen) {
				negativeProgress = "RK";
				negativeEffective = "F";
			} else {
				negativeProgress = "CK";
				negativeEffective = "T";
			}

			// Records the session user and time as checker; uncheck clears both.
			statement
					.prepare("UPDATE SLI SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			statement.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			statement.executeUpdate();

			statement
					.prepare("UPDATE PSI SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSI_NUM = :PSI_NUM");
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROGRESS", negativeProgress);
			statement.setString("EFFECTIVE", negativeEffective);
			statement.executeUpdate();

			// venderChecked runs under a passkey, which is revoked afterwards only if it was not
			// held before.
			boolean hasPasskey = userPa.hasPasskey();
			try {
				userPa.grantPasskey();

				// Pass the check on to the purchase intent side when PUI_GEN is set
				if (puiGen) {
					// A refusal from the purchase side rolls back the check as well.
					if (!WaiterFactory
							.getWaiter(PurchaseIntentHome.class).venderChecked(
							psiNum, messageHolder)) {
						throw new IllogicException(messageHolder.value);
					}
				}
			}
			finally {
				if (!hasPasskey) {
					userPa.revokePasskey();
				}
			}

			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("SALES_INTENT_CHECKED", unitId, vendeeId,
							new Object[]{
							sliNum}, new StringBuilder("UNIT_ID=").append(
									unitId).append(";SLI_NUM=").append(sliNum)
									.toString());
			SysAuditHome auditHome =
				WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] params =
				new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum};
			auditHome.audit(null, "SALES_INTENT_CHECK", params);

		// WedgeManager.run receives this method's qualified name and the key after the audit,
		// still inside the transaction; a failure there rolls the check back.
		WedgeManager.run(
						new StringBuilder(SalesIntentWaiter.class.getName())
				.append(".check").toString(), param);

			statement.close();

			// With a holder, the refreshed document is read back through get.
			return (objectHolder == null) ? true : WaiterFactory
					.getWaiter(SalesIntentHome.class).get(param, objectHolder,
					messageHolder);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	// param: Object[]{BigDecimal UNIT_ID, String SLI_NUM}
	public boolean uncheck(Object param,
		VariantHolder<Object> objectHolder, VariantHolder<String> messageHolder)
		throws RemoteException {

		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
			String sliNum = (String) ((Object[]) param)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			statement.setString("SUSPENDED", "F");

			// Zero rows means the SLI is missing or suspended.
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("SLI"), sliNum));
			}

			statement
					.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_GEN, B.PROGRESS FROM SLI A "
							+ "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			String progress = rs.getString("PROGRESS");
			rs.close();

			String privilegeField =
				WaiterFactory.getWaiter(SysParameterHome.class).getValue("SALES_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPa =
				WaiterFactory.getWaiter(SysUserPaHome.class);

			if (privilegeField.equals("VENDEE")) {
				if (!userPa.validate(null, "SALES_INTENT_UNCHECK", vendeeId,
						messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null, "SALES_INTENT_UNCHECK",
						delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPa.validate(null, "SALES_INTENT_UNCHECK", vendeeId,
						messageHolder)
						|| !userPa.validate(null, "SALES_INTENT_UNCHECK",
								delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else {
				if (!userPa.validate(null, "SALES_INTENT_UNCHECK", vendeeId,
						messageHolder)
						&& !userPa.validate(null, "SALES_INTENT_UNCHECK",
								delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}

			// Uncheck is allowed only from RK or CK on an uncancelled PSI.
			statement
					.prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROG_1", "RK");
			statement.setString("PROG_2", "CK");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("SLI"), sliNum));
			}

			String negativeProgress;
			// CK with a purchase document returns to EK; RK, or CK without one, returns to CN.
			// This undoes check: EK becomes CK on check and EK again on uncheck, and CN becomes RK
			// or CK on check and CN again on uncheck.
			if (progress.equals("CK") && puiGen) {
				negativeProgress = "EK";
			} else {
				negativeProgress = "CN";
			}

			// The checker and check time are cleared and EFFECTIVE is reset to F, whichever state
			// is chosen.
			statement
					.prepare("UPDATE SLI SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			statement.executeUpdate();

			statement
					.prepare("UPDATE PSI SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSI_NUM = :PSI_NUM");
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROGRESS", negativeProgress);
			statement.setString("EFFECTIVE", "F");
			statement.executeUpdate();

			// venderUnchecked runs under the same passkey handling as in check.
			boolean hasPasskey = userPa.hasPasskey();
			try {
				userPa.grantPasskey();

				// Pass the uncheck on to the purchase intent side when PUI_GEN is set
				if (puiGen) {
					if (!WaiterFactory
							.getWaiter(PurchaseIntentHome.class).venderUnchecked(
							psiNum, messageHolder)) {
						throw new IllogicException(messageHolder.value);
					}
				}
			}
			finally {
				if (!hasPasskey) {
					userPa.revokePasskey();
				}
			}

			SysAuditHome auditHome =
				WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] params =
				new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum};
			auditHome.audit(null, "SALES_INTENT_UNCHECK", params);

		// As in check, WedgeManager.run receives this method's name and the key after the audit.
		WedgeManager.run(
		new StringBuilder(SalesIntentWaiter.class.getName())
			.append(".uncheck").toString(), param);

			statement.close();

			return (objectHolder == null) ? true : WaiterFactory
					.getWaiter(SalesIntentHome.class).get(param, objectHolder,
					messageHolder);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	// param: Object[]{BigDecimal UNIT_ID, String SLI_NUM}
	public boolean suspend(Object param,
		VariantHolder<Object> objectHolder, VariantHolder<String> messageHolder)
		throws RemoteException {

		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
			String sliNum = (String) ((Object[]) param)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Unlike the other guards, this update really switches SUSPENDED from F to T. Zero
			// rows means the SLI is missing or already suspended.
			statement
					.prepare("UPDATE SLI SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			statement.setString("SUSPENDED", "F");
			statement.setString("NEW_SUSPENDED", "T");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("SLI"), sliNum));
			}

			statement
					.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID "
							+ "FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SLI_NUM", sliNum);
			ResultSet rs = statement.executeQuery();
			// The suspension update proved the SLI exists, so next() is not tested.
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			rs.close();

			String privilegeField =
				WaiterFactory.getWaiter(SysParameterHome.class).getValue("SALES_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPa =
				WaiterFactory.getWaiter(SysUserPaHome.class);

			if (privilegeField.equals("VENDEE")) {
				if (!userPa.validate(null, "SALES_INTENT_SUSPEND", vendeeId,
						messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null, "SALES_INTENT_SUSPEND",
						delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPa.validate(null, "SALES_INTENT_SUSPEND", vendeeId,
						messageHolder)
						|| !userPa.validate(null, "SALES_INTENT_SUSPEND",
								delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			else {
				if (!userPa.validate(null, "SALES_INTENT_SUSPEND", vendeeId,
						messageHolder)
						&& !userPa.validate(null, "SALES_INTENT_SUSPEND",
								delivWarehId, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}

			// The PSI must be neither closed (CL) nor cancelled. Otherwise the suspension made
			// above rolls back with the failure.
			statement
					.prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS <> :PROGRESS AND CANCELLED = :CANCELLED");
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROGRESS", "CL");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("SLI"), sliNum));
			}

			SysAuditHome auditHome =
				WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] params =
				new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum};
			// Suspension writes only the SLI flag and an audit entry; the PSI progress is left as
			// it was.
			auditHome.audit(null, "SALES_INTENT_SUSPEND", params);

			statement.close();

			return (objectHolder == null) ? true : WaiterFactory
					.getWaiter(SalesIntentHome.class).get(param, objectHolder,
					messageHolder);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Lifts a suspension: SUSPENDED goes from T back to F, provided the user has
	 * SALES_INTENT_RESUME rights and the PSI is not cancelled. The document is returned through
	 * get when output is given.
	 */
	@Override
	public boolean resume(Object args, VariantHolder<Object> output,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal  ownerId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// resume suspended SLI
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = :NEW_SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			// An unsuspended or missing SLI matches no row and fails.
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "T");
			stmt.setString("NEW_SUSPENDED", "F");
			
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			
			// get PSI_NUM
			stmt.prepare("SELECT   A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID"
					+" FROM       (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
					+"WHERE       A.UNIT_ID   = :UNIT_ID"
					+" AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			// The resume update proved the SLI exists, so next() is not tested.
			rs.next();
			String      psiNum  = rs.getString("PSI_NUM");
			BigDecimal  vendeeId= rs.getBigDecimal("VENDEE_ID");
			BigDecimal  delivWarehId= rs.getBigDecimal("DELIV_WAREH_ID");
			
			rs.close();
			
			/* 获取单据查看权限字段 */
			String privilegeField=WaiterFactory.getWaiter(SysParameterHome.class).getValue("SALES_DATA_PRIVILEGE_FIELD");
			/* 验证 单据操作单位的权限 */
			SysUserPaHome sysUserPaHome=WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if(privilegeField.equals("VENDEE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_RESUME", vendeeId, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
			else if(privilegeField.equals("WAREHOUSE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_RESUME", delivWarehId, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
			else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
				// Both-ids rule written with &&: the warehouse is validated only when the vendee
				// check passes.
				boolean result= sysUserPaHome.validate(null, "SALES_INTENT_RESUME", vendeeId, errMsg)
						&& sysUserPaHome.validate(null, "SALES_INTENT_RESUME", delivWarehId, errMsg);
				if(!result){
					throw new Exception(errMsg.value);
				}
			}
			else{
				// Either-id rule written with ||: the warehouse is validated only when the vendee
				// check fails, the same outcome as the && form used elsewhere.
				boolean result=sysUserPaHome.validate(null, "SALES_INTENT_RESUME", vendeeId, errMsg)
						|| sysUserPaHome.validate(null, "SALES_INTENT_RESUME", delivWarehId, errMsg);
				if(!result){
					throw new Exception(errMsg.value);
				}
			}
			
			// check PSI is not cancelled
			stmt.prepare("UPDATE PSI"
					+ " SET   PROGRESS = PROGRESS"
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   CANCELLED = :CANCELLED");
			// Resuming needs only an uncancelled PSI; its progress is not examined.
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			
			/* Audit event */
			Object[] eventArgs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE")
					, sliNum
			};
			
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "SALES_INTENT_RESUME", eventArgs);
			
			stmt.close();
			
			return	output == null ?
					true : WaiterFactory.getWaiter
							(SalesIntentHome.class).get(args, output, errMsg);
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	/**
	 * Closes a checked document: PSI progress goes from CK to CL, the purchase side is informed
	 * when a purchase document exists, and SALES_INTENT_CLOSED is broadcast. No user rights check
	 * or audit entry is made here.
	 */
	@Override
	public boolean close(Object args, VariantHolder<String> output) {
		
		try {
			
			
			BigDecimal  unitId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// check SLI is not suspended
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "F");
			
			// Zero rows means the SLI is missing or suspended.
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// get PSI_NUM
			
			stmt.prepare("SELECT   A.PSI_NUM, B.VENDEE_ID, B.PUI_GEN"
					+" FROM       (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
					+"WHERE       A.UNIT_ID   = :UNIT_ID"
					+" AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			rs.next();
			
			String      psiNum  = rs.getString("PSI_NUM");
			// This VENDEE_ID, named ownerId here, receives the broadcast below.
			BigDecimal  ownerId = rs.getBigDecimal("VENDEE_ID");
			boolean     puiGen  = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			
			rs.close();
			
			// update PSI PROGRESS
			
			stmt.prepare("UPDATE PSI"
					+ " SET   PROGRESS = :NEW_PROGRESS"
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   PROGRESS = :PROGRESS"
					+ " AND   CANCELLED = :CANCELLED");
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS",  "CL");
			stmt.setString("PROGRESS", "CK");
			// Closing is allowed only from CK on an uncancelled PSI.
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// vender closed
			if (puiGen) {
				
				// venderClosed runs without a passkey; its refusal rolls back the close.
				if (!WaiterFactory.getWaiter
						(PurchaseIntentHome.class).venderClosed(psiNum, output)) {
					
					throw new Exception(output.value);
					
				}
				
			}
			
			/* Broadcast SALES_INTENT_CLOSED message */
			
			WaiterFactory.getWaiter(SysMessageHome.class)
			.broadcast("SALES_INTENT_CLOSED", unitId, ownerId,
					new Object[] { sliNum }, "UNIT_ID=" + unitId + ";SLI_NUM=" + sliNum);
			
			
			stmt.close();
			
			return true;
			
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, output);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	/**
	 * Reopens a closed document: PSI progress goes from CL back to CK, and the purchase side is
	 * informed through venderReused when a purchase document exists.
	 */
	@Override
	public boolean reuse(Object args, VariantHolder<String> output) {
		try {
			
			
			BigDecimal  unitId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// check SLI is not suspended
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "F");
			
			// Zero rows means the SLI is missing or suspended.
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// get PSI_NUM
			
			stmt.prepare("SELECT   B.PSI_NUM, B.PUI_GEN"
					+ " FROM       SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
					+ " WHERE       A.UNIT_ID   = :UNIT_ID"
					+ " AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     unitId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			rs.next();
			
			String      psiNum  = rs.getString("PSI_NUM");
			boolean     puiGen  = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			
			rs.close();
			
			// update PSI PROGRESS
			
			stmt.prepare("UPDATE PSI"
					+ " SET   PROGRESS = :NEW_PROGRESS"
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   CANCELLED = :CANCELLED"
					+ " AND PROGRESS = :PROGRESS");
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setString("PROGRESS", "CL");
			// Only a CL document on an uncancelled PSI can be reused; for example, a CK document
			// fails here.
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// vender reused
			if (puiGen) {
				
				if (!WaiterFactory.getWaiter
						(PurchaseIntentHome.class).venderReused(psiNum, output)) {
					
					throw new Exception(output.value);
					
				}
				
			}
			
			stmt.close();
			
			return true;
			
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, output);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	/**
	 * Cancels a document: PSI CANCELLED becomes T and EFFECTIVE becomes F, the purchase side is
	 * informed when a purchase document exists, and an audit entry is written. The refreshed
	 * document is returned when output is given.
	 */
	@Override
	public boolean abolish(Object args, VariantHolder<Object> output, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			
			
			BigDecimal  ownerId = (BigDecimal)((Object[]) args)[0];
			String      sliNum  = (String)((Object[]) args)[1];
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// check SLI is not suspended
			
			stmt.prepare("UPDATE SLI"
					+ " SET   SUSPENDED = SUSPENDED"
					+ " WHERE UNIT_ID   = :UNIT_ID"
					+ "   AND SLI_NUM   = :SLI_NUM"
					+ "   AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			stmt.setString("SUSPENDED",   "F");
			
			// Zero rows means the SLI is missing or suspended.
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			
			// get PSI_NUM
			
			stmt.prepare("SELECT   A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_GEN"
					+" FROM       (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
					+"WHERE       A.UNIT_ID   = :UNIT_ID"
					+" AND         A.SLI_NUM   = :SLI_NUM");
			stmt.setBigDecimal("UNIT_ID",     ownerId);
			stmt.setString("SLI_NUM",     sliNum);
			
			ResultSet rs = stmt.executeQuery();
			
			rs.next();
			
			String      psiNum  = rs.getString("PSI_NUM");
			BigDecimal  vendeeId= rs.getBigDecimal("VENDEE_ID");
			BigDecimal  delivWarehId= rs.getBigDecimal("DELIV_WAREH_ID");
			boolean     puiGen  = BoolStr.getBoolean(rs.getString("PUI_GEN"));
			
			rs.close();
			
			/* 获取单据查看权限字段 */
			String privilegeField=WaiterFactory.getWaiter(SysParameterHome.class).getValue("SALES_DATA_PRIVILEGE_FIELD");
			/* 验证 单据操作单位的权限 */
			SysUserPaHome sysUserPaHome=WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if(privilegeField.equals("VENDEE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", vendeeId, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
			else if(privilegeField.equals("WAREHOUSE")){
				if(!sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", delivWarehId, errMsg)){
					throw new Exception(errMsg.value);
				}
			}
			else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
				// Both-ids rule: the warehouse is validated only when the vendee check passes.
				boolean result=sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", vendeeId, errMsg)
						&& sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", delivWarehId, errMsg);
				if(!result){
					throw new Exception(errMsg.value);
				}
			}
			else{
				// Either-id rule: the warehouse is validated only when the vendee check fails.
				boolean result=sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", vendeeId, errMsg)
						|| sysUserPaHome.validate(null, "SALES_INTENT_ABOLISH", delivWarehId, errMsg);
				if(!result){
					throw new Exception(errMsg.value);
				}
			}
			
			
			// update PSI CANCELLED
			
			stmt.prepare("UPDATE PSI"
					+ " SET   CANCELLED = :NEW_CANCELLED"
					+ ", EFFECTIVE = :NEW_EFFECTIVE "
					+ " WHERE PSI_NUM  = :PSI_NUM"
					+ " AND   PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)"
					+ " AND   CANCELLED = :CANCELLED");
			stmt.setString("PSI_NUM",  psiNum);
			stmt.setString("PROG_1",  "PG");
			stmt.setString("PROG_2",  "CN");
			stmt.setString("PROG_3",  "CK");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			stmt.setString("NEW_EFFECTIVE", "F");
			// Cancellation is allowed from PG, CN or CK. EK, RK and CL documents, and documents
			// already cancelled, cannot be abolished.
			if (stmt.executeUpdate() == 0) {
				
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("SLI"),
						sliNum));
				
			}
			
			// vender abolished
			boolean lockerPasskey = sysUserPaHome.hasPasskey();
			
			// venderAbolished runs under a passkey, which is revoked afterwards only if it was not
			// held before.
			try {
				
				sysUserPaHome.grantPasskey();
				
				if (puiGen) {
					
					if (!WaiterFactory.getWaiter
							(PurchaseIntentHome.class).venderAbolished(psiNum, errMsg)) {
						
						throw new Exception(errMsg.value);
						
					}
					
				}
				
			} finally {
				
				if (!lockerPasskey) {
					
					sysUserPaHome.revokePasskey();
					
				}
				
			}
			
			/* Audit event */
			Object[] eventArgs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE")
					, sliNum
			};
			
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "SALES_INTENT_ABOLISH", eventArgs);
			
			
			// After the audit, WedgeManager.run receives this method's qualified name and the key,
			// still inside the transaction.
			WedgeManager.run(SalesIntentWaiter.class.getName()
					+ ".abolish", args);
			
			
			
			stmt.close();
			
			return	output == null ?
					true : WaiterFactory.getWaiter
							(SalesIntentHome.class).get(args, output, errMsg);
			
		} catch (Exception e) {
			
			ExceptionFormat.format(e, errMsg);
			
			TxUnit.setRollback();
			
			return false;
			
		}
	}

	/**
	 * Lists PSI documents the session's unit could take over with confirmCandidate, reading PSI
	 * directly with its unit and warehouse lookups. returnValue.value must already hold the record
	 * set to fill.
	 */
	@Override
	public boolean listCandidate(Object queryParam, VariantHolder<Object> returnValue,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			
			RecordSet returnSet = (RecordSet)returnValue.value;
			
			// Maps the filter's field names to the qualified columns of the candidate query.
			HashMap map = new HashMap();
			
			map.put("PSI_NUM", "A.PSI_NUM");
			
			map.put("DOC_DATE", "A.DOC_DATE");
			
			map.put("VENDEE_ID", "A.VENDEE_ID");
			
			map.put("VENDEE_NUM", "B1.UNIT_NUM");
			
			map.put("VENDEE_NAME", "B.UNIT_NAME");
			
			map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			
			map.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
			
			map.put("RCV_WAREH_NAME", "D.UNIT_NAME");
			
			map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			
			map.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
			
			map.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
			
			map.put("TTL_QTY", "A.TTL_QTY");
			
			map.put("TTL_BOX", "A.TTL_BOX");
			
			map.put("TTL_VAL", "A.TTL_VAL");
			
			map.put("TTL_TAX", "A.TTL_TAX");
			
			map.put("TTL_MKV", "A.TTL_MKV");
			
			map.put("REMARKS", "A.REMARKS");
			
			String groupBySql = " SELECT A.PSI_NUM, A.DOC_DATE, A.VENDEE_ID, B.UNIT_CODE AS VENDEE_CODE, B.UNIT_NAME AS VENDEE_NAME, " +
					"A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, " +
					"A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.REMARKS FROM ((((((PSI A " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDER_ID = B1.OWNER_ID AND A.VENDEE_ID = B1.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.OWNER_ID AND A.RCV_WAREH_ID = C.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.VENDER_ID = E.OWNER_ID AND A.DELIV_WAREH_ID = E.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID))";
			
					
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			// add visit privilege check
			
			/* 获取单据查看权限字段 */
			String privilegeField=WaiterFactory.getWaiter(SysParameterHome.class).getValue("SALES_DATA_PRIVILEGE_FIELD");
			
			VariantHolder isAdmin = new VariantHolder();
			
			VariantHolder privilegeOwnerIds = new VariantHolder();
			
			SysUserPaHome userPA = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			/* Init WHERE Clause */
			StringBuffer whereClause = new StringBuffer();
			
			// examine returns the administrator flag and, for other users, the unit ids that may
			// be viewed.
			if (!userPA.examine(null, "SALES_INTENT_VIEW", isAdmin, privilegeOwnerIds, errMsg)) {
				throw new Exception(errMsg.value);
			}
			// For non-administrators the id clause ends with " AND" so that the fixed conditions
			// can follow; for administrators it stays empty. For example, under the VENDEE rule
			// with id 4 the condition begins (A.VENDEE_ID IN (4)) AND A.VENDER_ID = :VENDER_ID.
			if (!((Boolean)isAdmin.value).booleanValue()) {
				BigDecimal[] idCollection = (BigDecimal[])privilegeOwnerIds.value;
				/* Add to where clause */
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				
				StringBuffer ids= new StringBuffer();
				for(int i=0;i<idCollection.length;i++){
					if(i>0){
						ids.append(",");
					}
					ids.append(idCollection[i]);
				}
				whereClause.append("(");
				if(privilegeField.equals("VENDEE")){
					whereClause.append("A.VENDEE_ID IN (");
					whereClause.append(ids+")");
				}
				else if(privilegeField.equals("WAREHOUSE")){
					whereClause.append("A.DELIV_WAREH_ID IN (");
					whereClause.append(ids+")");
				}
				else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
					whereClause.append("A.VENDEE_ID IN (");
					whereClause.append(ids+") ");
					whereClause.append("AND A.DELIV_WAREH_ID IN (");
					whereClause.append(ids+")");
				}
				else{
					whereClause.append("A.VENDEE_ID IN (");
					whereClause.append(ids+") ");
					whereClause.append("OR A.DELIV_WAREH_ID IN (");
					whereClause.append(ids+")");
				}
				whereClause.append(")");
				whereClause.append(" AND");
			}
			
			
			// The fixed conditions select uncancelled PSI rows with the session's unit as vender,
			// VDR_INVD T, SLI_GEN F and progress CN. Apart from the vender and the cancel flag,
			// that is the state confirmCandidate's claim update requires.
			ProvideHelper.composeSql(stmt, groupBySql,
			              whereClause.toString() + " A.VENDER_ID = :VENDER_ID AND A.VDR_INVD = :VDR_INVD AND " +
					      "A.SLI_GEN = :SLI_GEN AND A.PROGRESS = :PROGRESS AND " +
					      "A.CANCELLED = :CANCELLED"
					      , "", "", "PSI_NUM", queryParam, map);
			
			
			stmt.setBigDecimal("VENDER_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			stmt.setString("VDR_INVD",  "T");
			stmt.setString("SLI_GEN",  "F");
			stmt.setString("PROGRESS",  "CN");
			stmt.setString("CANCELLED", "F");


			ResultSet resultSet = stmt.executeQuery();
			
			RecordSetHelper.loadFromResultSet(resultSet, returnSet);
			
			stmt.close();
			
			return true;
			
		} catch (Exception e) {
			
			// Failures are reported through errMsg without a rollback, since the method only
			// reads.
			ExceptionFormat.format(e, errMsg);
			
			return false;
			
		}
	}

	/**
	 * Given a PSI_NUM, finds the SLI on it. If the PSI is in EK, the SLI is checked at once when
	 * SLI_AUTO_CHK is set; otherwise the unit and vendee receive SALES_INTENT_VENDEE_CHECKED. Any
	 * other progress leaves everything unchanged and returns true.
	 */
	public boolean vendeeChecked(Object argument, VariantHolder<String> errorMessage) {
		try {
			String psiNum = (String) argument;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement
					.prepare("SELECT B.UNIT_ID, B.SLI_NUM, A.VENDEE_ID, A.SLI_AUTO_CHK, A.PROGRESS FROM (PSI A INNER JOIN SLI B ON (A.PSI_NUM = B.PSI_NUM))WHERE A.PSI_NUM = :PSI_NUM");
			statement.setString("PSI_NUM", psiNum);

			ResultSet resultSet = statement.executeQuery();

			// next() is not tested; a PSI without an SLI makes the reads below throw, and the call
			// fails with rollback.
			resultSet.next();

			boolean sliAutoCheck = BoolStr.getBoolean(resultSet.getString("SLI_AUTO_CHK"));
			String sliNum = resultSet.getString("SLI_NUM");
			String progress = resultSet.getString("PROGRESS");
			BigDecimal unitId = resultSet.getBigDecimal("UNIT_ID");
			BigDecimal vendeeId = resultSet.getBigDecimal("VENDEE_ID");

			resultSet.close();
			statement.close();

			Object[] keys = new Object[] {unitId, sliNum};

			if (progress.equals("EK")) {
				if (sliAutoCheck) {
					// check is called with a null holder, so no document is read back; from EK it
					// moves the PSI to CK.
					boolean result = WaiterFactory.getWaiter(SalesIntentHome.class).check(keys, null,
							errorMessage);

					if (!result) {
						throw new Exception(errorMessage.value);
					}
				} else {
					WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
							"SALES_INTENT_VENDEE_CHECKED", unitId,
							vendeeId, new Object[] {sliNum},
							"UNIT_ID=" + unitId + ";SLI_NUM=" + sliNum);
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Given a PSI_NUM, unchecks its SLI when the PSI is in RK and SLI_AUTO_CHK is set. From RK,
	 * uncheck always goes back to CN. Other states return true without a change.
	 */
	public boolean vendeeUnchecked(Object argument, VariantHolder<String> errorMessage) {
		try {
			String psiNum = (String) argument;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement
					.prepare("SELECT B.UNIT_ID, B.SLI_NUM, A.SLI_AUTO_CHK, A.PROGRESS FROM (PSI A INNER JOIN SLI B ON (A.PSI_NUM = B.PSI_NUM))WHERE A.PSI_NUM = :PSI_NUM");
			statement.setString("PSI_NUM", psiNum);

			ResultSet resultSet = statement.executeQuery();

			resultSet.next();

			boolean sliAutoCheck = BoolStr.getBoolean(resultSet.getString("SLI_AUTO_CHK"));
			String sliNum = resultSet.getString("SLI_NUM");
			String progress = resultSet.getString("PROGRESS");
			BigDecimal unitId = resultSet.getBigDecimal("UNIT_ID");

			resultSet.close();
			statement.close();

			Object[] keys = new Object[] {unitId, sliNum};

			if (sliAutoCheck && progress.equals("RK")) {
				boolean result = WaiterFactory.getWaiter(SalesIntentHome.class).uncheck(keys, null,
						errorMessage);

				if (!result) {
					throw new Exception(errorMessage.value);
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Accepts the notification without any change.
	 */
	public boolean vendeeClosed(Object argument, VariantHolder<String> errorMessage) {
		return true;
	}

	/**
	 * Accepts the notification without any change.
	 */
	public boolean vendeeReused(Object argument, VariantHolder<String> errorMessage) {
		return true;
	}

	public boolean enquireTodo(Object filter, String todoCode, BigDecimal[] vendeeIds, VariantHolder<Integer> count, VariantHolder<String> pCondition, VariantHolder<String> errorMessage) {
		try {
			Object[] keys = (Object[]) filter;
			BigDecimal unitId = (BigDecimal) keys[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ConditionTree conditionTree = new ConditionTree();

			// The root AND node joins every condition added below.
			conditionTree.setRoot(new ConditionJointNode("AND"));


			if (todoCode.endsWith("TO_CONFIRM")) {
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");

				leaf.setString("PG");
				conditionTree.addChildLast(conditionTree.getRoot(), leaf);
			} else if (todoCode.endsWith("TO_CHECK")) {
				// For TO_CHECK, an OR node holds the two progress leaves, so for example a
				// document in EK counts as well as one in CN.
				ConditionJointNode joint = new ConditionJointNode("OR");

				conditionTree.addChildLast(conditionTree.getRoot(), joint);

				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");

				leaf.setString("CN");
				conditionTree.addChildLast(joint, leaf);
				leaf = new ConditionLeafNode("PROGRESS", 22, "=");
				leaf.setString("EK");
				conditionTree.addChildLast(joint, leaf);
			} else {
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "ISN");

				conditionTree.addChildLast(conditionTree.getRoot(), leaf);
			}

			ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED", 22, "=");

			leaf.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), leaf);
			leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
			leaf.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), leaf);

			// Given vendeeIds, an OR group with one VENDER_ID leaf per id is added. For example,
			// ids 2 and 5 keep documents with VENDER_ID 2 or 5; a null or empty array adds no such
			// limit.
			if (vendeeIds != null && vendeeIds.length > 0) {
				ConditionJointNode joint = new ConditionJointNode("OR");

				conditionTree.addChildLast(conditionTree.getRoot(), joint);

				for (int i = 0; i < vendeeIds.length; i++) {
					ConditionLeafNode valueLeaf = new ConditionLeafNode("VENDER_ID", 1, "=");

					valueLeaf.setNumber(vendeeIds[i]);
					conditionTree.addChildLast(joint, valueLeaf);
				}
			}

			HashMap env = new HashMap();

			// composeSql reads the tree from the env key filter and combines it with the unit
			// condition; no field map is given, so the leaves use plain column names.
			env.put("filter", conditionTree);
			ProvideHelper.composeSql(statement,
					"SELECT COUNT(*) AS CNT FROM SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)", "A.UNIT_ID = :UNIT_ID", "", "", "", env, null);
			statement.setBigDecimal("UNIT_ID", unitId);

			ResultSet resultSet = statement.executeQuery();

			// When COUNT returns no row, the count is set to zero.
			if (resultSet.next()) {
				count.value = resultSet.getInt("CNT");
			} else {
				count.value = 0;
			}

			statement.close();
			// pCondition receives the tree in marshalled text form.
			pCondition.value = new String(conditionTree.marshal());

			return true;
		} catch (Exception e) {
			// Failures return false without a message or a rollback.
			return false;
		}
	}
}
