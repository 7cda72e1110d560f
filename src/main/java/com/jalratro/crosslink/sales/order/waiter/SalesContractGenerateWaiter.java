/*
 * Turns a set of selected supply rows into sales contracts, one per vendee, and lists the supply
 * rows a caller may pick from. generate indexes the input by VENDEE_ID and PROD_CLS_ID and prices
 * each product class. It fills four working record sets from SalesContractHome.getStructure with
 * header, detail and box lines and saves them through SalesContractHome.add. It may then confirm,
 * check, and bind or cooperate supply before clearing the sets for the next vendee. listSupply
 * builds one of several SQL shapes from the MODE and BXI_ENABLED options and loads the rows into
 * the caller's record set. Both start with a permission check and report failures through message
 * with a false return.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractGenerateHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdCooperatingBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdCooperatingHome;
import com.jalratro.crosslink.sdbalance.config.homeintf.SdPolicyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no fields: every call obtains its helper homes from WaiterFactory and its connection from
 * TxUnit, so nothing carries over between calls.
 */
public class SalesContractGenerateWaiter implements SalesContractGenerateHome {
	
	/**
	 * Returns true when every vendee's contract was created. On any failure, message holds the
	 * formatted error, the transaction is marked for rollback and false is returned. data must be
	 * a RecordSet of order rows. options must be a HashMap holding SOURCE, PROGRESS, SLC_TYPE,
	 * BXI_ENABLED and FINISH_SALES. SOURCE and PROGRESS are dereferenced after the first contract
	 * is added, so a missing value ends in the false return.
	 */
	public boolean generate(Object options, Object data, VariantHolder<String> message) throws RemoteException {
		// Starts true so the finally block revokes nothing when a failure happens before the
		// passkey is granted, including when su was never obtained.
		boolean isPasskey = true;
		SysUserPaHome su = null;
		try {
			su = WaiterFactory.getWaiter(SysUserPaHome.class);
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// Permission is checked against the current owner unit taken from the session; the
			// same unitId becomes the vender of every contract and the key for price lookups.
			if(!su.validate(null, "SALES_CONTRACT_GENERATE", unitId, message)) throw new Exception(message.value);

			// Composite key index; lookups below fetch every row of one vendee by a range over
			// this key.
			Index DATA_IDX = new Index(new String[] { "VENDEE_ID", "PROD_CLS_ID" });
			RecordSet orderList = (RecordSet) data;
			DATA_IDX.build(orderList);
			// One statement serves the optional box explosion query, prepared once and executed
			// per input row.
			NamedStatement cmd = new NamedStatement(TxUnit.getConnection());
			HashMap<?, ?> options_ = (HashMap<?, ?>) options;
			String source = (String) options_.get("SOURCE");
			String progress = (String) options_.get("PROGRESS");
			String slcType = (String) options_.get("SLC_TYPE");			
			boolean bxiEnabled = BoolStr.getBoolean((String) options_.get("BXI_ENABLED"));
			boolean finishSales = BoolStr.getBoolean((String) options_.get("FINISH_SALES"));
			
			PsRtRateHome prr = WaiterFactory
			.getWaiter(PsRtRateHome.class);
			SalesPriceHome sp = WaiterFactory
					.getWaiter(SalesPriceHome.class);
			SalesContractHome sc = WaiterFactory
					.getWaiter(SalesContractHome.class);
			SlcTypeHome slct = WaiterFactory
			.getWaiter(SlcTypeHome.class);
			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// When true, a product class with no sales price gets a zero price instead of aborting
			// the whole run.
			boolean priceAbsentable = BoolStr.getBoolean(
					sph.getValue("PURCHASE_PRICE_ABSENTABLE"));
			BigDecimal defTaxRate;
			// A missing or non-numeric DEFAULT_TAX_RATE parameter falls back to a zero rate rather
			// than failing the call.
			try {
				defTaxRate = new BigDecimal(sph.getValue("DEFAULT_TAX_RATE"));
			} catch (Exception e) {
				defTaxRate = BigDecimal.ZERO;
			}

			//Get structure
			VariantHolder<Object> structure = new VariantHolder<Object>();
			// getStructure fills these four sets with the empty layouts of header, detail, box and
			// box detail, in that order; the deltas passed to add later keep the same order.
			structure.value = new TransientRecordSet[] {
					new TransientRecordSet(),new TransientRecordSet(),
					new TransientRecordSet(),new TransientRecordSet()};
			if (!sc.getStructure(structure, message))
				throw new Exception(message.value);
			// These four sets are reused for every vendee and emptied at the end of each pass.
			RecordSet slcSet = ((RecordSet[]) structure.value)[0], dtlSet = ((RecordSet[]) structure.value)[1], 
					bxiSet = ((RecordSet[]) structure.value)[2], bxiDtlSet = ((RecordSet[]) structure.value)[3];
			
			//Vendee id -> "vendee warehouse id;vender warehouse id"
			HashMap<BigDecimal, String> VDR_WAREH_NUMS = new HashMap<BigDecimal, String>();
			// Builds one entry per vendee; when several rows share a vendee the last row wins. A
			// warehouse id is taken only when its number text is non-empty, otherwise
			// Global.UNKNOWN_ID is written. For example, VDE_WAREH_NUM filled with VDE_WAREH_ID 7
			// and an empty VDR_WAREH_NUM gives "7;" followed by the UNKNOWN_ID text.
			for (int i = 0; i < orderList.recordCount(); i++)
				VDR_WAREH_NUMS.put(orderList.getRecord(i).getField("VENDEE_ID").getNumber(), ((orderList.getRecord(i).getField("VDE_WAREH_NUM").isNull() ||
						orderList.getRecord(i).getField("VDE_WAREH_NUM").getString().length() <= 0) ? Global.UNKNOWN_ID : orderList.getRecord(i).getField("VDE_WAREH_ID").getNumber()).toString()
						.concat(";").concat(((orderList.getRecord(i).getField("VDR_WAREH_NUM").isNull() ||
						orderList.getRecord(i).getField("VDR_WAREH_NUM").getString().length() <= 0) ? Global.UNKNOWN_ID : orderList.getRecord(i).getField("VDR_WAREH_ID").getNumber()).toString()));
		
			VariantHolder<Object> defval4 = new VariantHolder<Object>();
			defval4.value = new TransientRecordSet();
			// Only the first record of the returned contract type set is read, both for the
			// category here and for the header defaults copied later.
			if (!slct.get(slcType, defval4, message)) {
				throw new Exception(message.value);
			}			
			RecordSet rsSlcType = (RecordSet) defval4.value;
			// IS_CMS takes precedence over IS_SPOT, and a type with neither flag is FT; the
			// category is passed to every price lookup.
			String slcCategory = null;
			if (BoolStr.getBoolean(rsSlcType.getRecord(0).getField("IS_CMS").getString()))
				slcCategory = "CM";
			else if (BoolStr.getBoolean(rsSlcType.getRecord(0).getField("IS_SPOT").getString()))
				slcCategory = "SP";
			else
				slcCategory = "FT";
			
			RecordSet bxiDefSet = null;
			// Each run of this query lists the products of one class, color, edition and EGN_STR.
			// Each product's QTY is its EGN_TBL_DTL quantity times the row's box count, e.g. 6 per
			// box and 3 boxes give 18.
			if (bxiEnabled) {			
				cmd.prepare(
						"SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, B.EGN_STR, A.SPEC_ID, B.QTY * :BOX AS QTY "
						+ "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
						+ "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR "
						+ "ORDER BY A.PROD_ID");
				bxiDefSet = new RecordSet();
			}
			
			// Remembers whether the user already held a passkey, so the finally block revokes only
			// one granted by this call; the grant covers all later calls to other homes.
			isPasskey = su.hasPasskey();
            su.grantPasskey();
            
			VariantHolder<Object> defval5 = new VariantHolder<Object>();
            VariantHolder<Object> defval6 = new VariantHolder<Object>();
			// HashMap key order is unspecified, so contracts are created in no fixed vendee order;
			// each vendee is priced, saved and cleared before the next.
			for(BigDecimal VENDEE: VDR_WAREH_NUMS.keySet()) {
				BigDecimal prodClsId = null, vendeeId = VENDEE;
				BigDecimal discRate = null;
				PriceValue pri = null;
				// A fresh price holder per vendee, shared by all classes of that vendee.
				defval6.value = new PriceValue();

				// The range from class 0 to Integer.MAX_VALUE selects every row of this vendee in
				// index order; a null result skips the vendee entirely.
				Record[] speList = DATA_IDX.list(new Object[] { VENDEE, new BigDecimal(0) }, new Object[] { VENDEE, new BigDecimal(Integer.MAX_VALUE) });
				if (speList == null) continue;
				
				int rc = speList.length;
				for (int j = 0; j < rc; j++) {
					vendeeId = speList[j].getField("VENDEE_ID").getNumber();
					BigDecimal p = speList[j].getField("PROD_CLS_ID").getNumber();
					// Price and returnable rate are fetched only when the class differs from the
					// previous row, so consecutive rows of one class share a single lookup.
					if (!p.equals(prodClsId)) {
						// On a failed price lookup with priceAbsentable set, the holder gets unit
						// and final price zero, discount rate one and the default tax rate.
						// Otherwise the run aborts with the lookup's message.
						if(!sp.get(unitId, vendeeId, slcCategory, slcType, p, (VariantHolder) defval6, message)){
							if(priceAbsentable){//get 0.00 as the default price
								((PriceValue)defval6.value).prodClsId = p;
								((PriceValue)defval6.value).unitPrice = BigDecimal.ZERO;
								((PriceValue)defval6.value).discountRate = BigDecimal.ONE;
								((PriceValue)defval6.value).finalPrice = BigDecimal.ZERO;
								((PriceValue)defval6.value).taxRate = defTaxRate;
							}else
								throw new Exception(message.value);
						}
						prodClsId = p;
						pri = (PriceValue) defval6.value;
						//get RTNA
						if(!prr.getByVendee(unitId, vendeeId, slcType, prodClsId, (VariantHolder) defval5, message))
							throw new Exception(message.value);
						// This value becomes the RTNA_RATE of each new detail line of this class.
						discRate = (BigDecimal)defval5.value;
					}
					
					// Reset per row; -1 means no existing record matched and a new one is
					// appended.
					int locIdx = -1, iLocIdx1 = -1;
					if (bxiEnabled) {
						BigDecimal colorId = speList[j].getField("COLOR_ID").getNumber();
						String edition = speList[j].getField("EDITION").getString();
						String egnStr = speList[j].getField("EGN_STR").getString();
						// locate is skipped on an empty set, leaving locIdx at -1 so the first row
						// is always appended.
						if (bxiSet.recordCount() > 0) 
							locIdx = bxiSet.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, new Object[]{prodClsId, colorId, edition, egnStr}, 0);
						// Box lines are merged per class, color, edition and EGN_STR by adding
						// BOX; a new combination copies the whole input row.
						if (locIdx >= 0)
							bxiSet.getRecord(locIdx).getField("BOX").setNumber(
								bxiSet.getRecord(locIdx).getField("BOX").getNumber().add(speList[j].getField("BOX").getNumber()));
						else {
							Record rd = bxiSet.append();
							rd.copyFrom(speList[j], null);
							rd.post();
						}
						cmd.setBigDecimal("PROD_CLS_ID", prodClsId);
						cmd.setBigDecimal("COLOR_ID", colorId);
						cmd.setString("EDITION", edition);
						cmd.setString("EGN_STR", egnStr);
						cmd.setBigDecimal("BOX", speList[j].getField("BOX").getNumber());
						// The exploded products for this row are loaded into bxiDefSet, and each
						// is merged into dtlSet by PROD_CODE.
						RecordSetHelper.loadFromResultSet(cmd.executeQuery(), bxiDefSet);
						for (int i = 0; i < bxiDefSet.recordCount(); i++) {
							Record rd = bxiDefSet.getRecord(i);
							// On an empty dtlSet, locate is skipped and iLocIdx1 keeps -1 from the
							// row start.
							if (dtlSet.recordCount() > 0) 
								iLocIdx1 = dtlSet.locate(0, "PROD_CODE", rd.getField("PROD_CODE").getString(), 0);
							// A merge adds the new QTY, then recomputes VAL and TAX from the total
							// quantity with the current class price rather than summing earlier
							// amounts.
							if (iLocIdx1 >= 0) {
								dtlSet.getRecord(iLocIdx1).getField("QTY").setNumber(
									dtlSet.getRecord(iLocIdx1).getField("QTY").getNumber().add(rd.getField("QTY").getNumber()));
								dtlSet.getRecord(iLocIdx1).getField("VAL").setNumber(
									pri.finalPrice.multiply(dtlSet.getRecord(iLocIdx1).getField("QTY").getNumber()));
								// TAX is the tax contained in the tax-inclusive VAL: VAL times
								// rate over one plus rate, at 2 decimals half up. VAL 113 at rate
								// 0.13 gives 113 x 0.13 / 1.13 = 13.00.
								dtlSet.getRecord(iLocIdx1).getField("TAX").setNumber(
									dtlSet.getRecord(iLocIdx1).getField("VAL").getNumber().multiply(pri.taxRate).divide(pri.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
							} else {
								//Append a new detail record with price, tax and returnable rate
								Record rd1 = dtlSet.append();
								// Product fields come from the exploded row, QTY included; the
								// price fields below come from the class price.
								rd1.copyFrom(rd, null);
								
								rd1.getField("UNIT_PRICE").setNumber(pri.unitPrice);
								rd1.getField("DISC_RATE").setNumber(pri.discountRate);
								rd1.getField("FNL_PRICE").setNumber(pri.finalPrice);
								//set RTNA rate
								rd1.getField("RTNA_RATE").setNumber(discRate == null ? BigDecimal.ZERO : discRate);
								rd1.getField("TAX_RATE").setNumber(pri.taxRate);
								
								// VAL uses finalPrice, the price after discount: finalPrice 11.30
								// and QTY 10 give VAL 113.00.
								rd1.getField("VAL").setNumber(pri.finalPrice.multiply(rd1.getField("QTY").getNumber()));
								rd1.getField("TAX").setNumber(
									rd1.getField("VAL").getNumber().multiply(pri.taxRate).divide(pri.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));								
								rd1.post();
							}	
						}
					} else {
						// Without box entry, the input rows are already detail lines and are
						// merged by PROD_CODE in the same way.
						if (dtlSet.recordCount() > 0)
							iLocIdx1 = dtlSet.locate(0, "PROD_CODE", speList[j].getField("PROD_CODE").getString(), 0);
						if (iLocIdx1 >= 0) {
							dtlSet.getRecord(iLocIdx1).getField("QTY").setNumber(
								dtlSet.getRecord(iLocIdx1).getField("QTY").getNumber().add(speList[j].getField("QTY").getNumber()));
							dtlSet.getRecord(iLocIdx1).getField("VAL").setNumber(
								pri.finalPrice.multiply(dtlSet.getRecord(iLocIdx1).getField("QTY").getNumber()));
							dtlSet.getRecord(iLocIdx1).getField("TAX").setNumber(
								dtlSet.getRecord(iLocIdx1).getField("VAL").getNumber().multiply(pri.taxRate).divide(pri.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
						} else {
							/*
							 * Append a new detail record with price, tax
							 * and returnable rate.
							 */
							Record rd = dtlSet.append();
							// QTY here is the input row's own quantity, which also drives VAL.
							rd.copyFrom(speList[j], null);
							rd.getField("UNIT_PRICE").setNumber(pri.unitPrice);
							rd.getField("DISC_RATE").setNumber(pri.discountRate);
							rd.getField("FNL_PRICE").setNumber(pri.finalPrice);
							//set RTNA rate
							rd.getField("RTNA_RATE").setNumber(discRate == null ? BigDecimal.ZERO : discRate);
							rd.getField("TAX_RATE").setNumber(pri.taxRate);
							rd.getField("VAL").setNumber(pri.finalPrice.multiply(speList[j].getField("QTY").getNumber()));
							rd.getField("TAX").setNumber(
								rd.getField("VAL").getNumber().multiply(pri.taxRate).divide(pri.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
							rd.post();
						}
					}
					//Append a new sales contract record
					if (j == rc - 1 || speList[j + 1].getField("VENDEE_ID").getNumber().compareTo(vendeeId) != 0) {
						Record rd = slcSet.append();
						// Header defaults come from the contract type record; the fields set after
						// it override the copied values.
						rd.copyFrom(rsSlcType.getRecord(0), null);
						rd.getField("VENDEE_ID").setNumber(vendeeId);
						rd.getField("VENDER_ID").setNumber(unitId);
						// Splits the stored pair back into two ids; a part equal to
						// Global.UNKNOWN_ID becomes a null warehouse on the header.
						String[] VDR_WAREH_IDS = VDR_WAREH_NUMS.get(vendeeId).split(";");
						rd.getField("VDE_WAREH_ID").setNumber((VDR_WAREH_IDS[0].length() > 0 && new BigDecimal(VDR_WAREH_IDS[0]).compareTo(Global.UNKNOWN_ID) != 0) ? new BigDecimal(VDR_WAREH_IDS[0]) : null);
						rd.getField("VDR_WAREH_ID").setNumber((VDR_WAREH_IDS[1].length() > 0 && new BigDecimal(VDR_WAREH_IDS[1]).compareTo(Global.UNKNOWN_ID) != 0) ? new BigDecimal(VDR_WAREH_IDS[1]) : null);
						rd.getField("SLC_TYPE").setString(slcType);
						rd.getField("SL_BRDG_MODE").setString("D");
						rd.getField("IS_SL_ITMD").setString("F");
						rd.getField("BXI_ENABLED").setString(BoolStr.getString(bxiEnabled));
						rd.post();
					}
				}
				
                // Deltas follow the structure order: header, detail, box, box detail.
                DeltaRecordSet[] orderDelta = new DeltaRecordSet[] { 
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                
            	RecordSetHelper.saveToDeltaRecordSet(slcSet, orderDelta[0]);
            	RecordSetHelper.saveToDeltaRecordSet(dtlSet, orderDelta[1]);
            	RecordSetHelper.saveToDeltaRecordSet(bxiSet, orderDelta[2]);
            	RecordSetHelper.saveToDeltaRecordSet(bxiDtlSet, orderDelta[3]);
    			
                VariantHolder<Object> scdNum = new VariantHolder<Object>();
                VariantHolder<Object> scdNumRef = new VariantHolder<Object>();
                
                // add returns the new contract number through scdNum, whose value is later read as
                // an Object array with the number string at index 1. When SOURCE is SUP or
                // PROGRESS is CK, confirm runs first and check only after confirm succeeds; either
                // failing aborts the call.
                if (!sc.add(null, orderDelta, scdNum, scdNumRef, message))
                	throw new Exception(message.value);

                //Confirm and check the new sales contract when the source is SUP
                //or the progress is CK
                if ((source.equals("SUP") || progress.equals("CK")) && (!sc.confirm(scdNum.value, null, message) 
                		|| !sc.check(scdNum.value, null, message)))
                	throw new Exception(message.value);
                
                //Bind or cooperate the supply with the new sales contract when the source is SUP
                if (source.equals("SUP")) {
                	// Demand mode defaults to B and is replaced by DFLT_SUP_MODE of the SLC row in
                	// the third record set of the company's SD policy. A failed company or policy
                	// lookup keeps B and does not abort.
                	String demandMode = "B";
                	CompanyHome company = WaiterFactory.getWaiter(CompanyHome.class);
                	VariantHolder<Object> variantHolder = new VariantHolder<Object>();
                	variantHolder.value = new TransientRecordSet();
                	
                	if (company.get(unitId, variantHolder, message)) {
                		Record companyRecord = ((RecordSet) variantHolder.value).getRecord(0);
                		SdPolicyHome sp1 = WaiterFactory.getWaiter(SdPolicyHome.class);
                		VariantHolder<Object> variantHolder1 = new VariantHolder<Object>();
                		variantHolder1.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };

                		if (sp1.get(companyRecord.getField("SD_PLCY_ID").getString(), variantHolder1, message)) {
                			RecordSet recordSet2 = ((RecordSet[]) variantHolder1.value)[2];
                			for (int i = 0; i < recordSet2.recordCount(); i++) {
                				if (recordSet2.getRecord(i).getField("DOC_TYPE").getString().equals("SLC")) {
                					demandMode = recordSet2.getRecord(i).getField("DFLT_SUP_MODE").getString();
                					break;
                				}
                			}
                		}
                	}

                	// Works on a clone so the caller's data keeps rows of all vendees. Rows of
                	// other vendees are deleted walking backward, so each deletion leaves the
                	// indices still to visit unchanged.
                	RecordSet bindOrderList = (RecordSet) ((RecordSet) data).clone();

                	for (int i = bindOrderList.recordCount() - 1; i >= 0; i--) {
                		if (bindOrderList.getRecord(i).getField("VENDEE_ID").getNumber().compareTo(vendeeId) != 0)
							bindOrderList.delete(i);
					}
					// Each remaining row names the new contract as its demand document before
					// binding.
					for (int i = 0; i < bindOrderList.recordCount(); i++) {
						bindOrderList.getRecord(i).getField("DMD_DOC_TYPE").setString("SLC");
						bindOrderList.getRecord(i).getField("DMD_DOC_NUM").setString((String) ((Object[]) scdNum.value)[1]);
					}

					// B binds and E cooperates, each through the box variant when BXI is enabled;
					// any other mode skips this step without error.
					if (demandMode.equals("B")) {
						if (!bxiEnabled) {
							SdBindingHome sdb = WaiterFactory.getWaiter(SdBindingHome.class);
							if (!sdb.bind(bindOrderList, message))
								throw new Exception(message.value);
						} else {
							SdBindingBxiHome sdbBxi = WaiterFactory.getWaiter(SdBindingBxiHome.class);
							if (!sdbBxi.bind(bindOrderList, message))
								throw new Exception(message.value);
						}
					} else if (demandMode.equals("E")) {
						if (!bxiEnabled) {
							SdCooperatingHome sdc = WaiterFactory.getWaiter(SdCooperatingHome.class);
							if (!sdc.cooperate(bindOrderList, message))
								throw new Exception(message.value);
						} else {
							SdCooperatingBxiHome sdcBxi = WaiterFactory.getWaiter(SdCooperatingBxiHome.class);
							if (!sdcBxi.cooperate(bindOrderList, message))
								throw new Exception(message.value);
						}
					}
				}
                // Emptying the working sets makes the next vendee's deltas contain only its own
                // records.
                slcSet.clear();
                dtlSet.clear();
                bxiSet.clear();
                bxiDtlSet.clear();
            }
			
			//Finish sales of the source purchase contracts when the source is DOC
			if (source.equals("DOC") && finishSales) {
				PurchaseContractHome purchaseContractHome = WaiterFactory.getWaiter(PurchaseContractHome.class);
				Index index1 = new Index(new String[] { "SUP_DOC_TYPE" });
				index1.build(orderList);

				Record[] record = index1.list("PUC");

				ArrayList<Object> arrayList = new ArrayList<Object>();
				if (record != null) {
					for (int i = 0; i < record.length; i++) {
						if (!arrayList.contains(record[i].getField("SUP_DOC_NUM").getString()))
							arrayList.add(record[i].getField("SUP_DOC_NUM").getString());
					}
					for (int i = 0; i < arrayList.size(); i++) {
						if (!purchaseContractHome
							.finishSales(new Object[]{unitId, arrayList.get(i)},
							null, message)) {
							throw new Exception(message.value);
						}
					}
				}
			}
			cmd.close();
		} catch (Exception e) {
			// Every failure, including a false return turned into an exception above, ends here;
			// the formatted error goes to message and the transaction is marked for rollback.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		} finally {
			// Revokes only a passkey granted by this call, and runs on both the success and
			// failure paths.
			if (!isPasskey) {
				su.revokePasskey();
			}
		}
		return true;
	}
	
	/**
	 * Fills out.value, which must already be a RecordSet, with supply rows matching options and
	 * the caller's filter data. Returns false with message set on failure. Unlike generate, it
	 * does not mark the transaction for rollback.
	 */
	public boolean listSupply(Object options, Object data,
			VariantHolder<Object> out, VariantHolder<String> message)
			throws RemoteException {		
		try {
			NamedStatement cmd = new NamedStatement(TxUnit.getConnection());
			RecordSet rs = (RecordSet) out.value;
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome su = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Permission is validated with Global.UNKNOWN_ID as the unit, while the queries below
			// still restrict rows to the session's owner unit.
			if(!su.validate(null, "SALES_CONTRACT_GENERATE", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			HashMap<?, ?> options_ = (HashMap<?, ?>) options;
			String docUpdateMode = (String) options_.get("MODE");//DOC/SDB
			String docType = (String) options_.get("DOC_TYPE");
			String docBusinessType = null;
			if (options_.get("BIZ_TYPE") != null) {
				docBusinessType = (String) options_.get("BIZ_TYPE");
			}
			// Dates become yyyyMMdd text; an absent date leaves an empty string, and that bound is
			// not added.
			Date fromDate = (Date)options_.get("FROM_DATE");
			Date toDate = (Date)options_.get("TO_DATE");
			boolean bxiEnabled = BoolStr.getBoolean((String) options_.get("BXI_ENABLED"));
			
			String from = "", to = "";
			if (fromDate != null)
				from = new SimpleDateFormat("yyyyMMdd").format(fromDate);
			if (toDate != null)
				to = new SimpleDateFormat("yyyyMMdd").format(toDate);

			// MODE defaults to SDB; a value other than SDB or DOC composes no query in this
			// method.
			if (docUpdateMode == null)
				docUpdateMode = "SDB";

			if (docUpdateMode != null && docUpdateMode.equals("SDB")) {
				// Demand mode comes from the second record set of the SD policy, as the PUC row's
				// DFLT_DMD_MODE; lookup failures keep B.
				String demandMode = "B";
				CompanyHome company = WaiterFactory.getWaiter(CompanyHome.class);
				VariantHolder<Object> variantHolder = new VariantHolder<Object>();
				variantHolder.value = new TransientRecordSet();

				if (company.get(unitId, variantHolder, message)) {
					Record companyRecord = ((RecordSet) variantHolder.value).getRecord(0);

					SdPolicyHome sp1 = WaiterFactory.getWaiter(SdPolicyHome.class);
					VariantHolder<Object> variantHolder1 = new VariantHolder<Object>();
					variantHolder1.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };

					if (sp1.get(companyRecord.getField("SD_PLCY_ID").getString(), variantHolder1, message)) {
						RecordSet recordSet2 = ((RecordSet[]) variantHolder1.value)[1];
						for (int i = 0; i < recordSet2.recordCount(); i++) {
							if (recordSet2.getRecord(i).getField("DOC_TYPE").getString().equals("PUC")) {
								demandMode = recordSet2.getRecord(i).getField("DFLT_DMD_MODE").getString();
								break;
							}
						}
					}
				}
				String SELECT_ALL = "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.PROD_CAT_ID, A.BRAND_ID, A.YEAR_VAL, A.COLOR_ID, "
					   + "A.SPEC_ID, A.EDITION, A.SPEC_GRP_ID, A.SUP_DOC_TYPE, A.SUP_DOC_NUM, A.SUP_QTY ";	
				
				if (!bxiEnabled) {
					// The SUP_QTY column is chosen by demand mode: E reads EXPD_EXT_QTY, B reads
					// EXPD_BND_QTY, anything else the raw SUP_QTY. The > 0 filter below therefore
					// applies to the chosen column.
					String FROM = 
							"FROM (SELECT A.UNIT_ID, A.SUP_DOC_TYPE, A.SUP_DOC_NUM, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.PROD_CAT_ID, C.BRAND_ID, "
							+ "C.YEAR_VAL, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.SPEC_GRP_ID, " +
							(demandMode != null && demandMode.length() > 0 ? (demandMode.equals("E") ? "A.EXPD_EXT_QTY AS SUP_QTY, " : (demandMode.equals("B") ? "A.EXPD_BND_QTY AS SUP_QTY, " : "A.SUP_QTY, ")) : "A.SUP_QTY, ") 
							+ "A.STK_QTY, A.EXPD_EXT_QTY, A.EXT_QTY, A.EXPD_BND_QTY, A.BND_QTY, A.CLOSED " +
							"FROM ((SUP A  " +
							"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
							"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
							") A ";
	
					// Maps the field names in the caller's filter data to the SQL expressions
					// composeSql writes for them.
					HashMap<String, String> fieldNameMap = new HashMap<String, String>();
					fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
					fieldNameMap.put("SUP_DOC_TYPE", "A.SUP_DOC_TYPE");
					fieldNameMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
					fieldNameMap.put("PROD_ID", "A.PROD_ID");
					fieldNameMap.put("PROD_CODE", "A.PROD_CODE");
					fieldNameMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
					fieldNameMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
					fieldNameMap.put("PROD_NAME", "A.PROD_NAME");
					fieldNameMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
					fieldNameMap.put("BRAND_ID", "A.BRAND_ID");
					fieldNameMap.put("YEAR_VAL", "A.YEAR_VAL");
					fieldNameMap.put("COLOR_ID", "A.COLOR_ID");
					fieldNameMap.put("SPEC_ID", "A.SPEC_ID");
					fieldNameMap.put("EDITION", "A.EDITION");
					fieldNameMap.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
					fieldNameMap.put("SUP_QTY", "A.SUP_QTY");
					// Only rows of this owner unit with positive available quantity are listed.
					// The document type condition is added only for a non-empty DOC_TYPE, and its
					// parameter is bound under the same test.
					String WHERE = "A.UNIT_ID = :UNIT_ID AND A.SUP_QTY > :SUP_QTY ";
					if(docType != null && !docType.equals("") && docType.length() > 0)
						WHERE += "AND A.SUP_DOC_TYPE = :SUP_DOC_TYPE ";				
					// Rows are ordered by PROD_CODE.
					ProvideHelper.composeSql(cmd, (SELECT_ALL + FROM), WHERE, "", "", "A.PROD_CODE", data, fieldNameMap);
					cmd.setBigDecimal("UNIT_ID", unitId);					
					cmd.setBigDecimal("SUP_QTY", BigDecimal.ZERO);
					if(docType != null && !docType.equals("") && docType.length() > 0)
						cmd.setString("SUP_DOC_TYPE", docType);
				} else {
					String SELECT_ALL_BXI = 
							"SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.SPEC_GRP_ID, A.SPEC_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
							   + "A.SAT_ID, A.SAT_NUM, A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, A.PROD_CAT_ID, A.BRAND_ID, "
							   + "A.YEAR_VAL, A.SUP_DOC_TYPE, A.SUP_DOC_NUM, A.SUP_BOX ";					
					// Uses the same demand mode choice over box columns. The last join reads the
					// unit id after the '@' in EGN_STR, e.g. ABC@25 matches SYS_UNIT 25. Without
					// '@' the key is NULL, and BXI_UNIT_CODE and BXI_UNIT_NAME stay null.
					String FROM_BXI = 
							"FROM ((SELECT A.UNIT_ID, A.SUP_DOC_TYPE, A.SUP_DOC_NUM, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.SPEC_ID, A.COLOR_ID, A.EDITION, "
							+ "B.PROD_CAT_ID, B.BRAND_ID, B.YEAR_VAL, A.EGN_STR, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, " +
							(demandMode != null && demandMode.length() > 0 ? (demandMode.equals("E") ? "A.EXPD_EXT_BOX AS SUP_BOX, " : (demandMode.equals("B") ? "A.EXPD_BND_BOX AS SUP_BOX, " : "A.SUP_BOX, ")) : "A.SUP_BOX, ")
							+ "A.STK_BOX, A.EXPD_EXT_BOX, A.EXT_BOX, A.EXPD_BND_BOX, A.BND_BOX, A.CLOSED " +
							"FROM ((SUP_BXI A  " +
							"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
							"LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))" +
							") A " + 
							" LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, " +
							"$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";
					HashMap<String, String> fieldNameMap = new HashMap<String, String>();
					fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
					fieldNameMap.put("SUP_DOC_TYPE", "A.SUP_DOC_TYPE");
					fieldNameMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
					fieldNameMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
					fieldNameMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
					fieldNameMap.put("PROD_NAME", "A.PROD_NAME");
					fieldNameMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
					fieldNameMap.put("BRAND_ID", "A.BRAND_ID");
					fieldNameMap.put("YEAR_VAL", "A.YEAR_VAL");
					fieldNameMap.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
					fieldNameMap.put("SPEC_ID", "A.SPEC_ID");
					fieldNameMap.put("COLOR_ID", "A.COLOR_ID");
					fieldNameMap.put("EDITION", "A.EDITION");
					fieldNameMap.put("UNIT_QTY", "A.UNIT_QTY");
					// The filter name SUP_QTY is kept for callers but maps to the box column in
					// this variant.
					fieldNameMap.put("SUP_QTY", "A.SUP_BOX");
					String WHERE = "A.UNIT_ID = :UNIT_ID AND A.SUP_BOX > :SUP_BOX ";
					if(docType != null && !docType.equals("") && docType.length() > 0)
						WHERE += "AND A.SUP_DOC_TYPE = :SUP_DOC_TYPE ";				
					// Box rows are ordered by class code, color and edition.
					ProvideHelper.composeSql(cmd, (SELECT_ALL_BXI + FROM_BXI), WHERE, "", "", "A.PROD_CLS_CODE, A.COLOR_ID, A.EDITION", data, fieldNameMap);
					cmd.setBigDecimal("UNIT_ID", unitId);					
					cmd.setBigDecimal("SUP_BOX", BigDecimal.ZERO);
					if(docType != null && !docType.equals("") && docType.length() > 0)
						cmd.setString("SUP_DOC_TYPE", docType);
				}
			} else if (docUpdateMode != null && docUpdateMode.equals("DOC")) {
				// ELIMINATE_THE_GENERATED must be a Boolean; a missing value fails the unboxing
				// and ends in the false return.
				boolean eliminateTheGenerated = (Boolean)options_.get("ELIMINATE_THE_GENERATED");				
				SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
				// When this parameter is true, only purchase contracts with SL_CTRL P are listed.
				boolean ctrlPurchase = BoolStr.getBoolean(sph.getValue("PURCHASE_CONTRACT_SALES_CONTROL"));
				String SELECT = "";
				HashMap<String, String> fieldNameMap = new HashMap<String, String>();		
				if (!bxiEnabled) {
					fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
					fieldNameMap.put("PROD_ID", "A.PROD_ID");
					fieldNameMap.put("PROD_CODE", "A.PROD_CODE");
					fieldNameMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
					fieldNameMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
					fieldNameMap.put("PROD_NAME", "A.PROD_NAME");
					fieldNameMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
					fieldNameMap.put("BRAND_ID", "A.BRAND_ID");
					fieldNameMap.put("YEAR_VAL", "A.YEAR_VAL");
					fieldNameMap.put("COLOR_ID", "A.COLOR_ID");
					fieldNameMap.put("SPEC_ID", "A.SPEC_ID");
					fieldNameMap.put("EDITION", "A.EDITION");
					fieldNameMap.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
					fieldNameMap.put("SUP_QTY", "A.SUP_QTY");
					fieldNameMap.put("VENDER_ID", "F.VENDER_ID");
					fieldNameMap.put("VENDER_NUM", "G.UNIT_NUM");
					fieldNameMap.put("VENDER_NAME", "H.UNIT_NAME");
					fieldNameMap.put("EFFECTIVE", "A.EFFECTIVE");
					fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
					fieldNameMap.put("BXI_ENABLED", "A.BXI_ENABLED");
					fieldNameMap.put("SUP_WAREH_ID", "A.SUP_WAREH_ID");
					fieldNameMap.put("SUP_WAREH_NUM", "A.SUP_WAREH_NUM");
					fieldNameMap.put("SUP_WAREH_NAME", "A.SUP_WAREH_NAME");				
					fieldNameMap.put("DMD_WAREH_ID", "A.DMD_WAREH_ID");
					fieldNameMap.put("DMD_WAREH_NUM", "A.DMD_WAREH_NUM");
					fieldNameMap.put("DMD_WAREH_NAME", "A.DMD_WAREH_NAME");
					fieldNameMap.put("SUP_UNIT_ID", "A.SUP_UNIT_ID");
					fieldNameMap.put("SUP_UNIT_NAME", "A.SUP_UNIT_NAME");
					fieldNameMap.put("SUP_UNIT_NUM", "A.SUP_UNIT_NUM");
					
					// Only an empty document type or PUC composes a query; the SUP_DOC_NUM filter
					// is mapped only when PUC is given explicitly.
					if(docType == null || docType.equals("") || docType.length() <= 0 || docType.equals("PUC")){
						if("PUC".equals(docType))
							fieldNameMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
						
						String ELIMINATE_THE_GENERATED_SQL = "";
						// Subtracts quantities already recorded as sourced from each PUC line, per
						// document number and product. A PUC line of 100 with 60 already sourced
						// shows SUP_QTY 40. With all 100 sourced it shows 0, which the SUP_QTY > 0
						// condition then drops.
						if(eliminateTheGenerated){
							ELIMINATE_THE_GENERATED_SQL = 
									" LEFT OUTER JOIN (SELECT A.SRC_DOC_NUM, A.PROD_ID, SUM(A.QTY) AS QTY " +
									"FROM PSC_DTL_SRC A WHERE A.SRC_DOC_TYPE = 'PUC' AND A.SRC_DOC_UNIT_ID = " + unitId + 
									" GROUP BY A.SRC_DOC_NUM, A.PROD_ID)" +
									"RS ON (A.PROD_ID = RS.PROD_ID AND A.SUP_DOC_NUM = RS.SRC_DOC_NUM))";
						}
						// The inner source joins PUC to its PSC header and PSC_DTL lines, taking
						// vendee, vender, warehouses, date and flags from the header.
						String PREDECESSOR_SELECT_SUB_ALL =
								"(SELECT B.PSC_NUM, A.UNIT_ID, A.PUC_TYPE, C.PROD_ID, C.REQD_DATE, C.QTY, A.PUC_NUM AS SUP_DOC_NUM, " + 
								"B.BXI_ENABLED, B.EFFECTIVE, A.SL_CTRL, B.DOC_DATE, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.VDR_WAREH_ID ";
						String PREDECESSOR_FROM_SUB_ALL =
								"FROM ((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))" +
								" INNER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM))) A";
							
						// The extra '(' when eliminating pairs with the ')' that ends
						// ELIMINATE_THE_GENERATED_SQL, so both must change together. Supplier and
						// warehouse numbers and names come through SYS_UNIT_OWNER and SYS_UNIT.
						// The vender of each class for this unit comes from UNIT_PROD_CLS.
						SELECT =
								"SELECT A.UNIT_ID, A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.SPEC_GRP_ID, A.PROD_NAME, A.COLOR_ID," +
								" A.EDITION, A.BRAND_ID,A.SPEC_ID, A.REQD_DATE, A.SUP_QTY,A.YEAR_VAL,A.PROD_CAT_ID, F.VENDER_ID, H.UNIT_NAME AS VENDER_NAME, G.UNIT_NUM AS VENDER_NUM," +
								" 'PUC' AS SUP_DOC_TYPE, A.SUP_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.SL_CTRL," +
								" A.SUP_UNIT_ID, A.SUP_UNIT_NUM, A.SUP_UNIT_NAME, A.SUP_WAREH_ID, A.SUP_WAREH_NUM, A.SUP_WAREH_NAME," +
								" A.DMD_WAREH_ID, A.DMD_WAREH_NUM, A.DMD_WAREH_NAME " +
								" FROM ((((SELECT A.UNIT_ID, A.PUC_TYPE, A.SUP_DOC_NUM, A.BXI_ENABLED, A.EFFECTIVE, A.SL_CTRL, A.DOC_DATE," +
								" A.VENDER_ID AS SUP_UNIT_ID, G.UNIT_NAME AS SUP_UNIT_NAME, R.UNIT_NUM AS SUP_UNIT_NUM, " +
								" A.VDR_WAREH_ID AS SUP_WAREH_ID, X.UNIT_NUM AS SUP_WAREH_NUM, Y.UNIT_NAME AS SUP_WAREH_NAME," +
								" A.VDE_WAREH_ID AS DMD_WAREH_ID, X1.UNIT_NUM AS DMD_WAREH_NUM, Y1.UNIT_NAME AS DMD_WAREH_NAME," +
								" A.PROD_ID, D.PROD_CODE, E.PROD_CLS_ID, E.BRAND_ID, E.PROD_CLS_CODE, E.YEAR_VAL, E.SPEC_GRP_ID, E.PROD_NAME,E.PROD_CAT_ID," +
								" D.COLOR_ID, D.EDITION, D.SPEC_ID, A.REQD_DATE, " +
								(eliminateTheGenerated ? "A.QTY - $IIF$(RS.QTY IS NULL, 0, RS.QTY)" : "A.QTY") +
								" AS SUP_QTY FROM ((((((((" + (eliminateTheGenerated ? "(" : "") +
								PREDECESSOR_SELECT_SUB_ALL + PREDECESSOR_FROM_SUB_ALL +
								" INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) " +
								" INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID))" +
								(eliminateTheGenerated ? ELIMINATE_THE_GENERATED_SQL : "") +
								" LEFT OUTER JOIN SYS_UNIT G ON (A.VENDER_ID = G.UNIT_ID)) " +
								" LEFT OUTER JOIN SYS_UNIT_OWNER R ON (A.VENDEE_ID = R.OWNER_ID AND A.VENDER_ID = R.UNIT_ID)) " +
								" LEFT OUTER JOIN SYS_UNIT_OWNER X1 ON (A.VENDEE_ID = X1.OWNER_ID AND A.VDE_WAREH_ID = X1.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT Y1 ON (A.VDE_WAREH_ID = Y1.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.VENDER_ID = X.OWNER_ID AND A.VDR_WAREH_ID = X.UNIT_ID)) " +								
								" LEFT OUTER JOIN SYS_UNIT Y ON (A.VDR_WAREH_ID = Y.UNIT_ID))) A "+
								" LEFT OUTER JOIN UNIT_PROD_CLS F ON (A.UNIT_ID = F.UNIT_ID AND A.PROD_CLS_ID = F.PROD_CLS_ID))" +
								" LEFT OUTER JOIN SYS_UNIT_OWNER G ON (F.UNIT_ID = G.OWNER_ID AND F.VENDER_ID = G.UNIT_ID))" +
								" LEFT OUTER JOIN SYS_UNIT H ON (F.VENDER_ID = H.UNIT_ID)) ";
						// Optional conditions here are mirrored by the parameter binding after
						// both variants, so a condition added here needs a matching bind there.
						String WHERE = "A.UNIT_ID = :UNIT_ID AND A.BXI_ENABLED = :BXI_ENABLED AND A.EFFECTIVE = :EFFECTIVE";				
						if(docBusinessType != null)
							WHERE += " AND A.PUC_TYPE = :PUC_TYPE";
						if(ctrlPurchase)//sales control as a cut off condition
							WHERE += " AND A.SL_CTRL = :SL_CTRL";
						// Date bounds are inclusive and written into the SQL text in yyyyMMdd
						// form.
						if(from != null && !from.equals("") && from.length() > 0)
							WHERE += " AND A.DOC_DATE >= $STRTODATE$('" + from + "')";
						if(to != null && !to.equals("") && to.length() > 0)
							WHERE += " AND A.DOC_DATE <= $STRTODATE$('" + to + "')";
						if(eliminateTheGenerated)
							WHERE += " AND A.SUP_QTY > 0";

						// DOC mode passes no ORDER BY.
						ProvideHelper.composeSql(cmd, SELECT, WHERE, "", "", "", data, fieldNameMap);
					}
				} else {
					// The box variant maps box, EGN_STR and SAT fields in place of product-level
					// fields.
					fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
					fieldNameMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
					fieldNameMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
					fieldNameMap.put("PROD_NAME", "A.PROD_NAME");
					fieldNameMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
					fieldNameMap.put("BRAND_ID", "A.BRAND_ID");
					fieldNameMap.put("YEAR_VAL", "A.YEAR_VAL");
					fieldNameMap.put("COLOR_ID", "A.COLOR_ID");
					fieldNameMap.put("EDITION", "A.EDITION");
					fieldNameMap.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
					fieldNameMap.put("SUP_BOX", "A.SUP_BOX");
					fieldNameMap.put("EGN_STR", "A.EGN_STR");
					fieldNameMap.put("SAT_ID", "A.SAT_ID");
					fieldNameMap.put("SAT_NUM", "A.SAT_NUM");
					fieldNameMap.put("VENDER_ID", "F.VENDER_ID");
					fieldNameMap.put("VENDER_NUM", "G.UNIT_NUM");
					fieldNameMap.put("VENDER_NAME", "H.UNIT_NAME");
					fieldNameMap.put("EFFECTIVE", "A.EFFECTIVE");
					fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
					fieldNameMap.put("BXI_ENABLED", "A.BXI_ENABLED");
					fieldNameMap.put("SUP_WAREH_ID", "A.SUP_WAREH_ID");
					fieldNameMap.put("SUP_WAREH_NUM", "A.SUP_WAREH_NUM");
					fieldNameMap.put("SUP_WAREH_NAME", "A.SUP_WAREH_NAME");				
					fieldNameMap.put("DMD_WAREH_ID", "A.DMD_WAREH_ID");
					fieldNameMap.put("DMD_WAREH_NUM", "A.DMD_WAREH_NUM");
					fieldNameMap.put("DMD_WAREH_NAME", "A.DMD_WAREH_NAME");
					fieldNameMap.put("SUP_UNIT_ID", "A.SUP_UNIT_ID");
					fieldNameMap.put("SUP_UNIT_NAME", "A.SUP_UNIT_NAME");
					fieldNameMap.put("SUP_UNIT_NUM", "A.SUP_UNIT_NUM");
					
					if(docType == null || docType.equals("") || docType.length() <= 0 || docType.equals("PUC")){
						if("PUC".equals(docType))
							fieldNameMap.put("SUP_DOC_NUM", "A.SUP_DOC_NUM");
						
						String ELIMINATE_THE_GENERATED_SQL = "";
						if(eliminateTheGenerated){
							// The box variant subtracts already sourced boxes from PSC_BXI_SRC,
							// matched on document number, class, color, edition and EGN_STR.
							ELIMINATE_THE_GENERATED_SQL = 
									" LEFT OUTER JOIN (SELECT A.SRC_DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, SUM(A.BOX) AS BOX " +
									"FROM PSC_BXI_SRC A WHERE A.SRC_DOC_TYPE = 'PUC' AND A.SRC_DOC_UNIT_ID = " + unitId + 
									" GROUP BY A.SRC_DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR)RS " +
									"ON (A.SUP_DOC_NUM = RS.SRC_DOC_NUM AND A.PROD_CLS_ID = RS.PROD_CLS_ID AND " + 
									"A.COLOR_ID = RS.COLOR_ID AND A.EDITION = RS.EDITION AND A.EGN_STR = RS.EGN_STR))";
						}
						String PREDECESSOR_SELECT_SUB_ALL =
								"(SELECT A.UNIT_ID, A.PUC_TYPE, C.PROD_CLS_ID, C.REQD_DATE, C.COLOR_ID, C.EDITION, C.UNIT_QTY, " +
								"C.EGN_STR, C.SAT_ID, C.BOX, A.PUC_NUM AS SUP_DOC_NUM, B.BXI_ENABLED, B.EFFECTIVE, A.SL_CTRL, B.DOC_DATE," +
								" B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.VDR_WAREH_ID ";
						String PREDECESSOR_FROM_SUB_ALL =
								"FROM ((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))" + 
								" INNER JOIN PSC_BXI C ON (A.PSC_NUM = C.PSC_NUM))) A";
						
						// Same layout as the non-box query with boxes instead of quantities, plus
						// the '@' unit join on EGN_STR; the same parenthesis pairing applies when
						// eliminating.
						String SELECT_BXI =
								"SELECT A.UNIT_ID, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.SPEC_GRP_ID, A.PROD_NAME, A.BRAND_ID,A.YEAR_VAL,"
								+ "A.PROD_CAT_ID, A.COLOR_ID, A.EDITION, A.REQD_DATE, A.UNIT_QTY, A.SUP_BOX, "
								+ "G1.UNIT_CODE AS BXI_UNIT_CODE, G1.UNIT_NAME AS BXI_UNIT_NAME, "
								+ " A.EGN_STR, A.SAT_ID, A.SAT_NUM, F.VENDER_ID, H.UNIT_NAME "
								+ "AS VENDER_NAME, G.UNIT_NUM AS VENDER_NUM, 'PUC' AS SUP_DOC_TYPE,"
								+ " A.SUP_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.SL_CTRL,"
								+ " A.SUP_UNIT_ID, A.SUP_UNIT_NUM, A.SUP_UNIT_NAME, A.SUP_WAREH_ID, A.SUP_WAREH_NUM,"
								+ " A.SUP_WAREH_NAME, A.DMD_WAREH_ID, A.DMD_WAREH_NUM, A.DMD_WAREH_NAME "
								+ "FROM (((((SELECT A.UNIT_ID, A.PUC_TYPE, A.SUP_DOC_NUM, A.BXI_ENABLED, A.DOC_DATE, A.EFFECTIVE, A.SL_CTRL, "
								+ " A.VENDER_ID AS SUP_UNIT_ID, G.UNIT_NAME AS SUP_UNIT_NAME, R.UNIT_NUM AS SUP_UNIT_NUM,"
								+ " A.VDR_WAREH_ID AS SUP_WAREH_ID, X.UNIT_NUM AS SUP_WAREH_NUM, Y.UNIT_NAME AS SUP_WAREH_NAME,"
								+ " A.VDE_WAREH_ID AS DMD_WAREH_ID, X1.UNIT_NUM AS DMD_WAREH_NUM, Y1.UNIT_NAME AS DMD_WAREH_NAME,"
								+ " A.PROD_CLS_ID, E.PROD_CLS_CODE, E.SPEC_GRP_ID,E.BRAND_ID,E.PROD_NAME,E.YEAR_VAL,E.PROD_CAT_ID,"
								+ " A.COLOR_ID, A.EDITION, A.REQD_DATE, A.UNIT_QTY, A.EGN_STR, A.SAT_ID, D.SAT_NUM, "
								+ (eliminateTheGenerated ? "A.BOX - $IIF$(RS.BOX IS NULL, 0, RS.BOX)" : "A.BOX")
								+ " AS SUP_BOX FROM((((((((" + (eliminateTheGenerated ? "(" : "")
								+ PREDECESSOR_SELECT_SUB_ALL + PREDECESSOR_FROM_SUB_ALL
								+ " INNER JOIN PROD_CLS E ON (A.PROD_CLS_ID = E.PROD_CLS_ID))"
								+ (eliminateTheGenerated ? ELIMINATE_THE_GENERATED_SQL : "")
								+ " LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))"
								+ " LEFT OUTER JOIN SYS_UNIT G ON (A.VENDER_ID = G.UNIT_ID)) "
								+ " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (A.VENDEE_ID = R.OWNER_ID AND A.VENDER_ID = R.UNIT_ID)) "
								+ " LEFT OUTER JOIN SYS_UNIT_OWNER X1 ON (A.VENDEE_ID = X1.OWNER_ID AND A.VDE_WAREH_ID = X1.UNIT_ID))"
								+ " LEFT OUTER JOIN SYS_UNIT Y1 ON (A.VDE_WAREH_ID = Y1.UNIT_ID))"
								+ " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.VENDER_ID = X.OWNER_ID AND A.VDR_WAREH_ID = X.UNIT_ID)) "
								+ " LEFT OUTER JOIN SYS_UNIT Y ON (A.VDR_WAREH_ID = Y.UNIT_ID))) A"
								+ " LEFT OUTER JOIN UNIT_PROD_CLS F ON (A.UNIT_ID = F.UNIT_ID AND A.PROD_CLS_ID = F.PROD_CLS_ID))"
								+ " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (F.UNIT_ID = G.OWNER_ID AND F.VENDER_ID = G.UNIT_ID))"
								+ " LEFT OUTER JOIN SYS_UNIT H ON (F.VENDER_ID = H.UNIT_ID)) "
								+ " LEFT OUTER JOIN SYS_UNIT G1 ON (G1.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, "
								+ "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";
						
						String WHERE_BXI = "A.UNIT_ID = :UNIT_ID AND A.BXI_ENABLED = :BXI_ENABLED AND A.EFFECTIVE = :EFFECTIVE";				
						if(docBusinessType != null)
							WHERE_BXI += " AND A.PUC_TYPE = :PUC_TYPE";
						if(ctrlPurchase)//sales control as a cut off condition
							WHERE_BXI += " AND A.SL_CTRL = :SL_CTRL";
						if(from != null && !from.equals("") && from.length() > 0)
							WHERE_BXI += " AND A.DOC_DATE >= $STRTODATE$('" + from + "')";
						if(to != null && !to.equals("") && to.length() > 0)
							WHERE_BXI += " AND A.DOC_DATE <= $STRTODATE$('" + to + "')";	
						// Rows whose remaining boxes drop to zero or below are left out.
						if(eliminateTheGenerated)
							WHERE_BXI += " AND A.SUP_BOX > 0";
						ProvideHelper.composeSql(cmd, SELECT_BXI, WHERE_BXI, "", "", "", data, fieldNameMap);
					}
				}
				// Binds parameters under the same document type test that composed the query;
				// EFFECTIVE is fixed to T and SL_CTRL to P.
				if(docType == null || docType.equals("") || docType.length() <= 0 || docType.equals("PUC")){				
					cmd.setBigDecimal("UNIT_ID", unitId);
					cmd.setString("BXI_ENABLED", BoolStr.getString(bxiEnabled));
					cmd.setString("EFFECTIVE", "T");
					if(docBusinessType != null)
						cmd.setString("PUC_TYPE", docBusinessType);
					if(ctrlPurchase)
						cmd.setString("SL_CTRL", "P");
				}
			}
			// Results are loaded into the caller's record set from out.value.
			RecordSetHelper.loadFromResultSet(cmd.executeQuery(), rs);
			cmd.close();
		} catch (Exception e) {			
			// The error text goes to message; no rollback is requested here.
			ExceptionFormat.format(e, message);
			return false;
		}
		return true;
	}
	
	
}
