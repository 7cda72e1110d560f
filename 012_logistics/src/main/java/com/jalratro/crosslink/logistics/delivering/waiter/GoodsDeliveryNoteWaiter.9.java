package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * GoodsDeliveryNote Waiter Class<br>
 *
 */
public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome  {

	/**
	 * Inserts one goods delivery note as a GDN header plus an STB header, then its detail, box,
	 * UID and attribute rows, in one transaction. Any exception sets rollback, writes errorMsg and
	 * returns false. newKey is {ownerId, recordKey}.
	 */
	public boolean add(Object key, Object sets, VariantHolder<Object> newKey,
            VariantHolder<Object> newSets, VariantHolder<String> errorMsg) {
		try {

			// Set fields
			DeltaRecordSet gdnDrs = ((DeltaRecordSet[]) sets)[0];
			// sets must hold at least the header and detail sets. Slots 2 to 5 are optional and
			// read as null when the array is shorter.
			DeltaRecordSet stbDtlDrs = ((DeltaRecordSet[]) sets)[1];
			DeltaRecordSet stbBxiDrs = ((DeltaRecordSet[]) sets).length >= 3 ? ((DeltaRecordSet[]) sets)[2] : null;
			DeltaRecordSet stbBoxDrs = ((DeltaRecordSet[]) sets).length >= 4 ? ((DeltaRecordSet[]) sets)[3] : null;
			DeltaRecordSet stbUidDrs = ((DeltaRecordSet[]) sets).length >= 5 ? ((DeltaRecordSet[]) sets)[4] : null;
			DeltaRecordSet gdnAttrDrs = ((DeltaRecordSet[]) sets).length >= 6 ? ((DeltaRecordSet[]) sets)[5] : null;

			// Check parameters
			if (gdnDrs.recordCount() != 1 || gdnDrs.getState(0) != 1)
				throw new IllegalArgumentException();
				
			SysParameterHome sysParamHome = (SysParameterHome) WaiterFactory
            .getWaiter(SysParameterHome.class);
			boolean privilegeByMode = BoolStr.getBoolean(sysParamHome.getValue("GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));
					
			// Current Owner (Platform) PKey
	        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
            .getContext().getTopic("OWNER_ID");
	        
	        // Test the user's add-privilege.
	        BigDecimal warehId = gdnDrs.getNewRecord(0).getField("WAREH_ID").getNumber();
	        SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
	        // A failed per-warehouse check is not final. When the mode parameter is on, a listed
	        // GOODS_DELIVERY_NOTE_ADD@ privilege also grants the add.
	        if (!sysUserPaHome.validate(null, "GOODS_DELIVERY_NOTE_ADD", warehId, errorMsg)) {
	        	boolean bPassed = false;
	        	// The first validate message is kept because listSummary may overwrite errorMsg.
	        	// The user then sees the warehouse denial, not the mode lookup result.
	        	String errorMsgForModePriv = (String) errorMsg.value;
	        	if (privilegeByMode) {
		        	ConditionTree where = new ConditionTree();
		        	where.setRoot(new ConditionJointNode("AND"));
		        	ConditionLeafNode modePrivCln = new ConditionLeafNode("PRIV_ID", 22, "LL");
		        	modePrivCln.setString("GOODS_DELIVERY_NOTE_ADD@");
		        	where.addChildLast(where.getRoot(), modePrivCln);
		        	HashMap listcondition = new HashMap();
		        	listcondition.put("bound", where);
		        	
		        	VariantHolder listResult = new VariantHolder();
		        	listResult.value = new TransientRecordSet();
		        	if (!sysUserPaHome.listSummary(null, listcondition, listResult, errorMsg))
		        		throw new Exception((String) errorMsg.value);
		        	// The mode path passes on the presence of at least one matching row, not on
		        	// its content.
		        	bPassed = (((RecordSet) listResult.value).recordCount() > 0);
	        	}
	        	if (!bPassed)
	        		throw new Exception(errorMsgForModePriv);
	        }

	        // Record PKey
        	String recordKey = null;
        	// A caller-supplied number in key[1] is used as is. Only a null key or a null key[1]
        	// draws a fresh STB_NUM from the reference sequence.
        	if (key == null || ((Object[]) key)[1] == null) {
	            // Generate a new number
	            recordKey = (String) (
	            		(SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class))
	            			.fetch("STB_NUM", ownerId, 1);
        	} else {
        		recordKey = (String) ((Object[]) key)[1];
        	}
        	// The owner from the session, not UNIT_ID from the record, forms the returned key.
        	// weigh and DOC_ATTR also use the owner, so these are assumed to match.
        	newKey.value = new Object[] {ownerId, recordKey};
        	
        	// Begin to insert the record.
	        
	        // Current datetime
	        Date now = ((SysInformationHome) WaiterFactory
          .getWaiter(SysInformationHome.class)).now();
	        
        // With LOC_ADOPTED off, any sent LOC_ID is cleared. With it on, a missing LOC_ID aborts
        // the add with a "not set" message.
        if (!BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("LOC_ADOPTED").getString()))
            gdnDrs.getNewRecord(0).getField("LOC_ID").clear();
        else if (gdnDrs.getNewRecord(0).getField("LOC_ID").isNull())
            throw new IllogicException(
                  MessageFormat.format(
                        DataModel.getDefault().getSentence(
                              "MSG_ITEM_HAS_NOT_BEEN_SET"),
                        DataModel.getDefault().getCaption("DELIV_LOC")));

	        if (gdnDrs.getNewRecord(0).getField("DOC_DATE").isNull())
	            gdnDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);

	        if (gdnDrs.getNewRecord(0).getField("INST_STL").isNull())
	            gdnDrs.getNewRecord(0).getField("INST_STL").setString("F");

        // FSCL_DATE defaults from DOC_DATE. That default must run after DOC_DATE has its own
        // default of now.
        if (BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("FSCL_DATE_APTD").getString()) && gdnDrs.getNewRecord(0).getField("FSCL_DATE").isNull())
            gdnDrs.getNewRecord(0).getField("FSCL_DATE").setDate(gdnDrs.getNewRecord(0).getField("DOC_DATE").getDate());

	        // These flags are forced whatever the caller sent. Only BRDG_MODE and IS_REV keep a
	        // supplied value.
	        gdnDrs.getNewRecord(0).getField("COST_CHG").setString("F");
	        gdnDrs.getNewRecord(0).getField("DR_TYPE").setString("D");
	        gdnDrs.getNewRecord(0).getField("POST_CTRL").setString("U");

        if (gdnDrs.getNewRecord(0).getField("BRDG_MODE").isNull())
            gdnDrs.getNewRecord(0).getField("BRDG_MODE").setString("D");

        gdnDrs.getNewRecord(0).getField("REVERSED").setString("F");

        if (gdnDrs.getNewRecord(0).getField("IS_REV").isNull())
            gdnDrs.getNewRecord(0).getField("IS_REV").setString("F");

	        gdnDrs.getNewRecord(0).getField("OPR_ID").setNumber(
	              (BigDecimal) WaiterFactory.getSession().getContext()
	                    .getTopic("USER_ID"));
	        gdnDrs.getNewRecord(0).getField("OPR_NUM").setString(
	              (String) WaiterFactory.getSession().getContext()
	                    .getTopic("USER_CODE"));
	        gdnDrs.getNewRecord(0).getField("OPR_NAME").setString(
	              (String) WaiterFactory.getSession().getContext()
	                    .getTopic("USER_NAME"));
	        gdnDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

	        gdnDrs.getNewRecord(0).getField("EFFECTIVE").setString("F");
	        gdnDrs.getNewRecord(0).getField("PROGRESS").setString("PG");
	        gdnDrs.getNewRecord(0).getField("SUSPENDED").setString("F");
	        gdnDrs.getNewRecord(0).getField("CANCELLED").setString("F");

	        // Totals start at zero and are overwritten below only when matching detail or box rows
	        // are saved. A note with no detail rows is stored with zero totals.
	        gdnDrs.getNewRecord(0).getField("TTL_EXPD_QTY").setNumber(
	              BigDecimal.ZERO);
	        gdnDrs.getNewRecord(0).getField("TTL_QTY").setNumber(
	              BigDecimal.ZERO);
	        gdnDrs.getNewRecord(0).getField("TTL_EXPD_BOX").setNumber(
              BigDecimal.ZERO);
	        gdnDrs.getNewRecord(0).getField("TTL_BOX").setNumber(
              BigDecimal.ZERO);
	        gdnDrs.getNewRecord(0).getField("TTL_VAL").setNumber(
	              BigDecimal.ZERO);
	        gdnDrs.getNewRecord(0).getField("TTL_TAX").setNumber(
            BigDecimal.ZERO);
        RecordField ttlWgtRecordField = gdnDrs.getNewRecord(0).getField("TTL_WGT");
        // TTL_WGT is optional in the record layout, so it is set only when the field exists.
        if (ttlWgtRecordField != null)
        	ttlWgtRecordField.setNumber(BigDecimal.ZERO);

	        ResolveHelper rh = new ResolveHelper();
	        rh.db = TxUnit.getConnection();
	        HashMap foreignKeyValues = new HashMap();

	        // The same header record is saved twice, first as GDN and then as STB, sharing one
	        // number. The GDN save omits the fetch, delivery and consignment fields set by later
	        // steps.
	        rh.table = "GDN";
	        rh.option = 1;
	        foreignKeyValues.clear();
	        foreignKeyValues.put("UNIT_ID", gdnDrs.getNewRecord(0)
	              .getField("UNIT_ID").getNumber());
	        foreignKeyValues.put("GDN_NUM", recordKey);
	        rh.foreignKeyValues = foreignKeyValues;
	        rh.omitFields = new String[] {"VWC_NUM", 
	        		"CSB_NUM", "FTCHR_ID", "FTCH_ST_TIME", "FTCH_FIN_TIME",
	        		"DLVR_ID", "DELIV_TIME", "CNGNR_ID", "CNSN_TIME"};

	        rh.save(gdnDrs);

	        rh.table = "STB";
	        rh.option = 1;
	        foreignKeyValues.clear();
	        foreignKeyValues.put("UNIT_ID", gdnDrs.getNewRecord(0)
	              .getField("UNIT_ID").getNumber());
	        foreignKeyValues.put("STB_NUM", recordKey);
	        rh.foreignKeyValues = foreignKeyValues;
	        // omitFields must be reset here, or the GDN omissions would also drop those columns
	        // from STB.
	        rh.omitFields = null;

	        rh.save(gdnDrs);

	        rh.initValues = null;

	        // STB_DTL
	        if (stbDtlDrs.recordCount() > 0) {
	            rh.table = "STB_DTL";
	            rh.omitFields = null;

	            rh.save(stbDtlDrs);

	            // aggregate reads the rows just saved in STB_DTL and updates the matching STB
	            // totals. The returned values are copied into the in-memory header so that newSets
	            // reflects them. The order of o[] follows the order of this array.
	            ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[] {
	                  new ResolveHelper.Aggregate(0,
	                        "EXPD_QTY", "TTL_EXPD_QTY"),
	                  new ResolveHelper.Aggregate(0,
	                        "QTY", "TTL_QTY"),
	                  new ResolveHelper.Aggregate(0,
	                        "VAL", "TTL_VAL"),
	                  new ResolveHelper.Aggregate(0,
	                        "TAX", "TTL_TAX"),
	                  new ResolveHelper.Aggregate(0,
	                        "MKV", "TTL_MKV"),
	                  new ResolveHelper.Aggregate(0,
	                        "COST", "TTL_COST") };
	            Object[] o = rh.aggregate(a, "STB");
	            // Weight is computed separately from the STB_DTL quantities and is only written
	            // back when the layout has TTL_WGT.
	            BigDecimal w = DocumentCalculator.weigh(TxUnit.getConnection(), "STB", "STB_DTL", new String[] {"UNIT_ID", "STB_NUM"}, new Object[] {ownerId, recordKey}, "TTL_WGT", "QTY");
	            if (gdnDrs.recordCount() == 1) {
		            gdnDrs.getNewRecord(0).getField("TTL_EXPD_QTY")
		                  .setNumber((BigDecimal) o[0]);
		            gdnDrs.getNewRecord(0).getField("TTL_QTY").setNumber(
		                  (BigDecimal) o[1]);
		            gdnDrs.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) o[2]);
		            gdnDrs.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal) o[3]);
		            gdnDrs.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) o[4]);
		            gdnDrs.getNewRecord(0).getField("TTL_COST").setNumber((BigDecimal) o[5]);
		            if (ttlWgtRecordField != null)
		            	ttlWgtRecordField.setNumber(w);
	            }
	        }
	        
	        // Box incidental
        if (BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("BXI_ENABLED").getString())) {
	            if (stbBxiDrs != null && stbBxiDrs.recordCount() > 0) {
	            rh.table = "STB_BXI";
	            rh.omitFields = null;
	            // The eigen-string listener applies only while box incidentals are saved, and it
	            // is removed immediately afterwards.
	            rh.listener =
        		((EigenStringHome) WaiterFactory
                .getWaiter(EigenStringHome.class))
          .getResolveListener();

	            rh.save(stbBxiDrs);

	            rh.listener = null;

		          ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[] {
		              new ResolveHelper.Aggregate(
		                    0, "EXPD_BOX",
		                    "TTL_EXPD_BOX"),
		              new ResolveHelper.Aggregate(
                      0, "BOX", "TTL_BOX") };
		          // This sets TTL_BOX from the box incidentals. If STB_BOX rows are saved later,
		          // their aggregate overwrites TTL_BOX again.
		          Object[] o = rh.aggregate(a, "STB");
		            if (gdnDrs.recordCount() == 1) {
			            gdnDrs.getNewRecord(0).getField("TTL_EXPD_BOX")
			                  .setNumber((BigDecimal) o[0]);
			            gdnDrs.getNewRecord(0).getField("TTL_BOX").setNumber(
		                  (BigDecimal) o[1]);
		            }
	            }
	        }

	        // STB_BOX
        if (BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("BOX_SCHD").getString())
              || BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("BOX_REQD")
                    .getString())) {
	            if (stbBoxDrs != null && stbBoxDrs.recordCount() > 0) {
	            rh.table = "STB_BOX";
	            rh.omitFields = null;

	            rh.save(stbBoxDrs);

	          ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[] {
	              new ResolveHelper.Aggregate(0, "BOX",
	                    "TTL_BOX") };
	          Object[] o = rh.aggregate(a, "STB");
	            if (gdnDrs.recordCount() == 1)
		            gdnDrs.getNewRecord(0).getField("TTL_BOX")
		                  .setNumber((BigDecimal) o[0]);
	            }
	        }

	        // 背标
	        boolean isUidEnabled = BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("UID_ADOPTED").getString());
	        if (!isUidEnabled) {
	            // When the note does not adopt UIDs itself, the system parameter table keyed by
	            // "GDN" can still enable them.
	            isUidEnabled = BoolStr.getBoolean(new PatternedCodeTable(sysParamHome.getValue("DOC_UID_ENABLED")).get(new String[] {"GDN"}, null));
            }

            if (isUidEnabled) {
	            if (stbUidDrs != null && stbUidDrs.recordCount() > 0) {
	            // STB_UID reuses the foreign key values and omitFields left over from the previous
	            // save.
	            rh.table = "STB_UID";
	            rh.save(stbUidDrs);
	            }
	        }

	        if (gdnAttrDrs != null && gdnAttrDrs.recordCount() > 0) {
	        	rh.table = "DOC_ATTR";
	        	// foreignKeyValues is the same map object already assigned to rh, so clearing it
	        	// also changes the keys seen by rh.
	        	foreignKeyValues.clear();
	        	foreignKeyValues.put("DOC_TYPE", "GDN");
	        	foreignKeyValues.put("DOC_UNIT_ID", ownerId);
	        	foreignKeyValues.put("DOC_NUM", recordKey);
                rh.foreignKeyValues = foreignKeyValues;
	        	rh.save(gdnAttrDrs);
	        }

	        boolean isRev = BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("IS_REV").getString());
	        // Only non-reversal notes mark their source document as delivering. The source is
	        // marked only when all three source fields are set and the number is non-empty.
	        if (!isRev) {
		        String srcDocType = gdnDrs.getNewRecord(0).getField(
			      "SRC_DOC_TYPE").getString();
			BigDecimal srcDocUnitId = gdnDrs.getNewRecord(0).getField(
			      "SRC_DOC_UNIT_ID").getNumber();
			String srcDocNum = gdnDrs.getNewRecord(0).getField(
			      "SRC_DOC_NUM").getString();
		        if (srcDocType != null && srcDocUnitId != null && srcDocNum != null
		        		&& srcDocNum.length() > 0) {
							// startDocDeliver's boolean result is not checked here. The add
							// carries on unless it throws.
							startDocDeliver(srcDocType, srcDocUnitId, srcDocNum, errorMsg);
			}
		}

        // Run wedges
        WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".add",
              newKey.value);

        if (newSets != null) {
            // The returned array always has six slots, whether or not the caller passed fewer.
            DeltaRecordSet[] drs = new DeltaRecordSet[] {
                  new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet()};

        RecordSetHelper.saveToDeltaRecordSet(gdnDrs,
              drs[0]);
        RecordSetHelper.saveToDeltaRecordSet(stbDtlDrs,
              drs[1]);
        // Optional input sets may be null here, unlike the UID and attribute sets, which are
        // guarded below.
        RecordSetHelper.saveToDeltaRecordSet(stbBxiDrs,
              drs[2]);
        RecordSetHelper.saveToDeltaRecordSet(stbBoxDrs,
              drs[3]);

            if (stbUidDrs != null)
	      RecordSetHelper.saveToDeltaRecordSet(stbUidDrs,
		  drs[4]);

            if (gdnAttrDrs != null)
                RecordSetHelper.saveToDeltaRecordSet(gdnAttrDrs,
                    drs[5]);

            newSets.value = drs;
        }

		return true;
		} catch (Exception e) {
            ExceptionFormat.format(e, errorMsg);
			// Marks the shared transaction for rollback, so the partial GDN, STB and child rows
			// are not committed.
			TxUnit.setRollback();
			return false;
		}
    }

}
