/*
 * Turns sales applications into sales contracts. generateSlc loads each application's master
 * record and requires progress CK and not suspended. For each job row, and for each manufacturer
 * when splitting by manufacturer, it finds the matching detail rows through an Index and fills a
 * four-part contract structure. It adds the contract through SalesContractHome and confirms it
 * when the requested progress is CN. When the application has boxing enabled, the detail rows are
 * expanded into product lines by loadProductLines, which queries product specs and sums quantities
 * per product. Both paths price lines per product class with a one-entry cache, and any failure
 * marks the TxUnit transaction for rollback.
 */
package com.jalratro.crosslink.sales.application.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationResolveUnitHome;
import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no fields, so each call keeps all of its state in locals. Calls share only the services
 * from WaiterFactory and the TxUnit connection.
 */
public class SalesApplicationResolveUnitWaiter implements
        SalesApplicationResolveUnitHome {


    /**
     * Rebuilds logProdcutRecs from the boxed source rows. The target is emptied first. Then, for
     * every source row, the spec query runs with that row's PROD_CLS_ID, COLOR_ID, EDITION,
     * EGN_STR and BOX, and each returned product is merged into the target by PROD_ID. data must
     * be a HashMap holding VENDEE_ID, SLC_TYPE and XP_TYPE, which feed the price and return-rate
     * lookups. Every row touched gets RTNA_RATE, TAX_RATE, VAL, TAX and MKV recomputed from its
     * current QTY.
     */
    @SuppressWarnings("unchecked")
    private void loadProductLines(final RecordSet srcProdcutRecs,
            final RecordSet logProdcutRecs, final Object data)
            throws Exception {

        final HashMap paramsMap = (HashMap) data;
        final BigDecimal vendeeId = (BigDecimal) paramsMap.get("VENDEE_ID");
        final String slcType = (String) paramsMap.get("SLC_TYPE");
        final String xpType = (String) paramsMap.get("XP_TYPE");
        // The owner from the session context is the first key of both the sales price and the
        // return-rate lookups.
        final BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                .getContext().getTopic("OWNER_ID");
        final RecordSet prodRecs = new RecordSet();
        // Prepared once below and rebound with new parameters for every source row, then closed
        // after the last one.
        final NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());

        // QTY is the spec detail quantity scaled by the source row's BOX: a spec detail QTY of 6
        // with BOX 4 gives 24. The WHERE filter on B.EGN_STR drops products that have no spec
        // detail row with that string, so only products that have one come back, ordered by
        // PROD_ID.
        nStmt
                .prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, A.SPEC_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");

        // Both values carry over between product rows. They are reassigned only when the product
        // class differs from the cached one, so rows of the same class reuse the last price and
        // rate.
        BigDecimal rtnaRate = null;
        PriceValue priceValue = null;

        // valueHolder doubles as the price cache: its PriceValue's prodClsId is the key checked
        // before each lookup.
        final VariantHolder rateHolder = new VariantHolder();
        final VariantHolder valueHolder = new VariantHolder();
        final VariantHolder messageHolder = new VariantHolder();
        final PsRtRateHome psRtRateHome = WaiterFactory
                .getWaiter(PsRtRateHome.class);
        final SalesPriceHome salesPriceHome = WaiterFactory
                .getWaiter(SalesPriceHome.class);
        final SysParameterHome sysParameterHome = WaiterFactory
                .getWaiter(SysParameterHome.class);
        // When this parameter is true, a missing sales price becomes a zero price instead of an
        // error.
        final boolean allowEmptyPrice = BoolStr
                .getBoolean(sysParameterHome
                        .getValue("SALES_PRICE_ABSENTABLE"));
        BigDecimal defaultTaxRate = null;
        // Any failure reading or parsing DEFAULT_TAX_RATE, including an absent value, falls back
        // to zero. The rate is only used for a substituted zero price.
        try {
            defaultTaxRate = new BigDecimal(sysParameterHome
                    .getValue("DEFAULT_TAX_RATE"));
        } catch (final Exception ex) {
            defaultTaxRate = BigDecimal.ZERO;
        }

        // Deleting from the last index down keeps the indices of the records not yet visited
        // unchanged. Whatever the caller left in the target is discarded.
        for (int i = logProdcutRecs.recordCount() - 1; i >= 0; i--) {
            logProdcutRecs.delete(i);
        }
        for (int i = 0; i < srcProdcutRecs.recordCount(); i++) {
            final Record srcRec = srcProdcutRecs.getRecord(i);
            nStmt.setBigDecimal("PROD_CLS_ID",
                    srcRec.getField("PROD_CLS_ID").getNumber());
            nStmt.setBigDecimal("COLOR_ID", srcRec.getField("COLOR_ID")
                    .getNumber());
            nStmt.setString("EDITION", srcRec.getField("EDITION").getString());
            nStmt.setString("EGN_STR", srcRec.getField("EGN_STR").getString());
            nStmt.setBigDecimal("BOX", srcRec.getField("BOX").getNumber());
            RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), prodRecs);

            // Every product returned for one source row has that row's PROD_CLS_ID, because the
            // query filters on it.
            Object curProdClsId = null;

            for (int j = 0; j < prodRecs.recordCount(); j++) {
                Record logProd = null;
                // Products that already have a target row only add to its QTY. For example, two
                // source rows that both resolve to product 101 with 24 and 12 leave one row with
                // QTY 36.
                final int index = logProdcutRecs.locate(0, "PROD_ID", prodRecs
                        .getRecord(j).getField("PROD_ID").getNumber(), 0);
                if (index >= 0) {
                    logProd = logProdcutRecs.getRecord(index);
                    final BigDecimal oldQty = logProd.getField("QTY")
                            .getNumber();
                    final BigDecimal newQty = oldQty.add(prodRecs.getRecord(j)
                            .getField("QTY").getNumber());
                    logProd.getField("QTY").setNumber(newQty);
                } else {
                    // A new row starts as a copy of the source row, so the FNL_PRICE and
                    // MK_UNIT_PRICE read below come from that copy. Only the product-specific
                    // fields are then overwritten from the query result.
                    logProd = logProdcutRecs.append();
                    logProd.copyFrom(srcRec, null);
                    logProd.getField("PROD_ID").setNumber(
                            prodRecs.getRecord(j).getField("PROD_ID")
                                    .getNumber());
                    logProd.getField("PROD_CODE").setString(
                            prodRecs.getRecord(j).getField("PROD_CODE")
                                    .getString());
                    logProd.getField("COLOR_ID").setNumber(
                            prodRecs.getRecord(j).getField("COLOR_ID")
                                    .getNumber());
                    logProd.getField("EDITION").setString(
                            prodRecs.getRecord(j).getField("EDITION")
                                    .getString());
                    logProd.getField("SPEC_ID").setNumber(
                            prodRecs.getRecord(j).getField("SPEC_ID")
                                    .getNumber());
                    logProd.getField("QTY").setNumber(
                            prodRecs.getRecord(j).getField("QTY").getNumber());
                }

                curProdClsId = prodRecs.getRecord(j).getField("PROD_CLS_ID")
                        .getNumber();
                // The price lookup runs only when the class differs from the cached PriceValue.
                // Since the class is fixed within a source row, it runs at most once per source
                // row, and not at all when consecutive source rows share a class.
                if ((valueHolder.value == null)
                        || !((PriceValue) valueHolder.value).prodClsId
                                .equals(curProdClsId)) {
                    if (!salesPriceHome.get(ownerId, vendeeId, xpType, slcType,
                            (BigDecimal) curProdClsId, valueHolder,
                            messageHolder)) {
                        // The substitute price has unit and final price zero, discount rate one
                        // and the default tax rate. Its prodClsId is set so that the cache check
                        // above matches it on later rows.
                        if (allowEmptyPrice) {
                            valueHolder.value = new PriceValue();
                            ((PriceValue) valueHolder.value).prodClsId = (BigDecimal) curProdClsId;
                            ((PriceValue) valueHolder.value).unitPrice = BigDecimal.ZERO;
                            ((PriceValue) valueHolder.value).discountRate = BigDecimal.ONE;
                            ((PriceValue) valueHolder.value).finalPrice = BigDecimal.ZERO;
                            ((PriceValue) valueHolder.value).taxRate = defaultTaxRate;
                        } else {
                            // Without the allowance, the lookup's own message becomes the
                            // exception and ends the whole load.
                            throw new Exception((String) messageHolder.value);
                        }
                    }
                    priceValue = (PriceValue) valueHolder.value;
                    // The return rate is looked up by vendee for the same class right after the
                    // price. A failure here always throws; there is no fallback value.
                    if (!psRtRateHome.getByVendee(ownerId, vendeeId, slcType,
                            (BigDecimal) curProdClsId, rateHolder,
                            messageHolder)) {
                        throw new Exception((String) messageHolder.value);
                    }
                    rtnaRate = (BigDecimal) rateHolder.value;
                }
                // A null return rate is stored as zero.
                logProd.getField("RTNA_RATE").setNumber(
                        (rtnaRate == null) ? BigDecimal.ZERO : rtnaRate);
                logProd.getField("TAX_RATE").setNumber(priceValue.taxRate);
                // VAL is worked out in double and rounded to two places, half up. Because it is
                // recomputed from the row's accumulated QTY, merged rows stay consistent:
                // FNL_PRICE 12.5 with QTY 36 gives 450.00.
                logProd.getField("VAL").setNumber(
                        new BigDecimal(logProd.getField("FNL_PRICE")
                                .getDouble()
                                * logProd.getField("QTY").getDouble())
                                .setScale(2, BigDecimal.ROUND_HALF_UP));
                // TAX is taken out of the tax-inclusive VAL as VAL × rate / (1 + rate). With VAL
                // 450.00 and rate 0.13, 58.5 / 1.13 = 51.7699, which rounds to 51.77.
                logProd.getField("TAX").setNumber(
                        new BigDecimal(logProd.getField("VAL").getDouble()
                                * logProd.getField("TAX_RATE").getDouble()
                                / (1.0 + logProd.getField("TAX_RATE")
                                        .getDouble()))
                                .setScale(2, BigDecimal.ROUND_HALF_UP));
                // MKV is MK_UNIT_PRICE times QTY, rounded to two places half up in the same way as
                // VAL.
                logProd.getField("MKV").setNumber(
                        new BigDecimal(logProd.getField("MK_UNIT_PRICE")
                                .getDouble()
                                * logProd.getField("QTY").getDouble())
                                .setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        }
        nStmt.close();
    }

    /**
     * Builds and adds contracts for every number in slaNums. It returns true only when all of them
     * are processed; on any failure the message goes into errMsgHolder and false is returned
     * instead of an exception. slaPdtRecSet holds the job rows, read for JOB_DOC_NUM, SLC_TYPE,
     * VENDEE_ID, ST_UNIT_ID, ST_WAREH_ID, ORD_TYPE and REMARKS. slaRecSet holds the detail rows,
     * found by SLA_NUM, JOB_DOC_NUM and, when splitting, MFR_ID.
     */
    @SuppressWarnings("unchecked")
    public boolean generateSlc(final BigDecimal vendorId,
            final String[] slaNums, final Object options,
            /* RecordSet */final Object slaPdtRecSet,
            /* RecordSet */final Object slaRecSet,
            final VariantHolder<String> errMsgHolder) throws RemoteException {
        SysUserPaHome sysUserPaHome = null;
        // Records whether the user already held the passkey before this call. The finally block
        // revokes it only when this call is the one that granted it.
        boolean isPermitByUser = false;
        try {
            sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // The user must be allowed SALES_APPLICATION_RESOLVE for vendorId. Otherwise the
            // validation message is thrown and nothing is built.
            if (!sysUserPaHome
                    .validate(null,
                            "SALES_APPLICATION_RESOLVE",
                            vendorId,
                            errMsgHolder)) {
                throw new Exception(errMsgHolder.value);
            }
            isPermitByUser = sysUserPaHome.hasPasskey();

            String progress = null;
            boolean closeSla = false;
            boolean closePsx = false;
            final boolean splittedByMfr;
            final boolean mfrAsStUnit;
            final BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            final RecordSet jobRecordSet = slaPdtRecSet == null ? null
                    : (RecordSet) slaPdtRecSet;
            final RecordSet recordSet = slaRecSet == null ? null
                    : (RecordSet) slaRecSet;
            final NamedStatement nStm = new NamedStatement(TxUnit
                    .getConnection());
            Index index = null;

            // Get Options
            final HashMap paramsMap = (HashMap) options;
            // PROGRESS is compared with CN after each add, and CLOSED is read as a string flag.
            // CLOSE_PSX, SPLITTED_BY_MFR and MFR_AS_ST_UNIT are unboxed as Booleans, so a missing
            // one fails the unboxing and the call returns false through the catch.
            progress = (String) paramsMap.get("PROGRESS");
            closeSla = BoolStr.getBoolean((String) paramsMap.get("CLOSED"));
            closePsx = (Boolean) paramsMap.get("CLOSE_PSX");
            splittedByMfr = (Boolean) paramsMap.get("SPLITTED_BY_MFR");
            mfrAsStUnit = (Boolean) paramsMap.get("MFR_AS_ST_UNIT");

            // Create Index
            if (splittedByMfr) {
                // The key order here must match the arrays passed to index.list in the contract
                // loop: application number, job document number, then manufacturer.
                index = new Index(new String[] { "SLA_NUM", "JOB_DOC_NUM",
                        "MFR_ID" });
            } else {
                index = new Index(new String[] { "SLA_NUM", "JOB_DOC_NUM" });
            }
            // Built once over all detail rows. Each lookup selects rows of one application and
            // job, and of one manufacturer when splitting.
            index.build(recordSet);

            final VariantHolder slcStructureHolder = new VariantHolder();
            // Four empty record sets that getStructure fills with the contract's formats.
            slcStructureHolder.value = new TransientRecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet() };
            final SalesContractHome slcHome = WaiterFactory
                    .getWaiter(SalesContractHome.class);
            if (!slcHome.getStructure(slcStructureHolder, errMsgHolder)) {
                throw new Exception(errMsgHolder.value);
            }
            // By their use below, slot 0 takes the contract header, 1 the priced item lines, 2 the
            // boxed product rows and 3 the references. refRs is only ever cleared, so an empty
            // delta is sent for it.
            final RecordSet slcRs = ((RecordSet[]) slcStructureHolder.value)[0];
            final RecordSet itemRs = ((RecordSet[]) slcStructureHolder.value)[1];
            final RecordSet pdtRs = ((RecordSet[]) slcStructureHolder.value)[2];
            final RecordSet refRs = ((RecordSet[]) slcStructureHolder.value)[3];

            final SlcTypeHome slcTypeHome = WaiterFactory
                    .getWaiter(SlcTypeHome.class);
            final PsRtRateHome psRtRateHome = WaiterFactory
                    .getWaiter(PsRtRateHome.class);
            final SalesPriceHome salesPriceHome = WaiterFactory
                    .getWaiter(SalesPriceHome.class);
            final SalesApplicationHome salesApplicationHome = WaiterFactory
                    .getWaiter(SalesApplicationHome.class);
            final VariantHolder slaHolder = new VariantHolder();
            final VariantHolder slcTypeHolder = new VariantHolder();
            BigDecimal vdeWarehId = null;
            BigDecimal vdrWarehId = null;
            Record[] slaDetailFound = null;
            BigDecimal stUnitId = null;
            BigDecimal stWarehId = null;
            BigDecimal endUnitId = null;
            BigDecimal endWarehId = null;
            boolean bxiEnabled = false;
            // Shares the detail rows' format so that their clones can be appended. It collects one
            // contract's boxed rows for loadProductLines.
            final RecordSet bxPdtRecs = new RecordSet(recordSet.getFormat());
            String slcType = null;
            String xpType = null;
            BigDecimal vendeeId = null;
            Object curProdClsId = null;
            BigDecimal rtnaRate = null;
            PriceValue priceValue = null;
            HashMap productParams;

            // Both holders are replaced for every application number, so no cached price or rate
            // crosses from one application to the next.
            VariantHolder rateHolder = new VariantHolder();
            VariantHolder priceValueHolder = new VariantHolder();
            final SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // Same price allowance and default tax rate as in loadProductLines, read once for the
            // whole call.
            final boolean allowEmptyPrice = BoolStr
                    .getBoolean(sysParameterHome
                            .getValue("SALES_PRICE_ABSENTABLE"));
            BigDecimal defaultTaxRate = null;
            try {
                defaultTaxRate = new BigDecimal(sysParameterHome
                        .getValue("DEFAULT_TAX_RATE"));
            } catch (final Exception ex) {
                defaultTaxRate = BigDecimal.ZERO;
            }
            BigDecimal owner;
            // Each application number is handled in full before the next one: status check,
            // contracts for every job and manufacturer, then the optional close.
            for (int i = 0; i < slaNums.length; i++) {
                owner = vendorId;
                // closePsx is restored from the options here because the closing check below may
                // overwrite it for the previous application.
                closePsx = (Boolean) paramsMap.get("CLOSE_PSX");
                // Applications are keyed by the vendor as owning unit plus the application number;
                // the same key is used to close it.
                final Object[] slaKey = new Object[] { owner, slaNums[i] };
                // Only the master part of the sales application is requested
                slaHolder.value = new TransientRecordSet[] {
                        new TransientRecordSet(), null, null };
                if (!salesApplicationHome.get(slaKey, slaHolder, errMsgHolder)) {
                    throw new Exception(errMsgHolder.value);
                }

                final Record masterRecord = ((RecordSet[]) slaHolder.value)[0]
                        .getRecord(0);

                // Boxing is decided once per application and applies to every contract built from
                // it.
                bxiEnabled = BoolStr.getBoolean(masterRecord.getField(
                        "BXI_ENABLED").getString());
                // Default vendee for all contracts of this application, unless the master's
                // VENDEE_ID is zero.
                vendeeId = masterRecord.getField("VENDEE_ID").getNumber();

                // Ids equal to GLOBAL_ID mean "not set" and are skipped. The receiving and
                // delivering warehouses and the end unit and warehouse are cleared for each
                // application number.
                vdeWarehId = null;
                vdrWarehId = null;
                endUnitId = null;
                endWarehId = null;
                if (masterRecord.getField("RCV_WAREH_ID").getNumber().compareTo(
                        Global.GLOBAL_ID) != 0) {
                    vdeWarehId = masterRecord.getField("RCV_WAREH_ID")
                            .getNumber();
                }
                if (masterRecord.getField("DELIV_WAREH_ID").getNumber()
                        .compareTo(Global.GLOBAL_ID) != 0) {
                    vdrWarehId = masterRecord.getField("DELIV_WAREH_ID")
                            .getNumber();
                }
                if (masterRecord.getField("ST_UNIT_ID").getNumber().compareTo(
                        Global.GLOBAL_ID) != 0) {
                    stUnitId = masterRecord.getField("ST_UNIT_ID").getNumber();
                    if (masterRecord.getField("ST_WAREH_ID").getNumber()
                            .compareTo(Global.GLOBAL_ID) != 0) {
                        stWarehId = masterRecord.getField("ST_WAREH_ID")
                                .getNumber();
                    }
                }
                if (masterRecord.getField("END_UNIT_ID").getNumber().compareTo(
                        Global.GLOBAL_ID) != 0) {
                    endUnitId = masterRecord.getField("END_UNIT_ID")
                            .getNumber();
                    if (masterRecord.getField("END_WAREH_ID").getNumber()
                            .compareTo(Global.GLOBAL_ID) != 0) {
                        endWarehId = masterRecord.getField("END_WAREH_ID")
                                .getNumber();
                    }
                }
                // Only applications with PROGRESS CK that are not suspended are resolved. The
                // IllogicException carries MSG_OBJECT_IS_NOT_VALID with the SLA caption and the
                // number, and contracts already added for earlier numbers in this call are part of
                // the same failed call.
                if ((!masterRecord.getField("PROGRESS").getString().equals("CK"))
                        || (!masterRecord.getField("SUSPENDED").getString().equals(
                                "F"))) {
                    throw new IllogicException(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_OBJECT_IS_NOT_VALID"), DataModel
                            .getDefault().getCaption("SLA"), slaNums[i]));
                }

                // Clears the per-class price cache and the last boxed parameters before this
                // application's contracts.
                curProdClsId = null;
                rtnaRate = null;
                priceValue = null;
                rateHolder = new VariantHolder();
                priceValueHolder = new VariantHolder();
                productParams = null;
                // Every job row is visited for every application number. Combinations with no
                // detail rows produce no contract, because the index lookup returns null.
                for (int job = 0, len = jobRecordSet.recordCount(); job < len; job++) {
                    slcRs.clear();
                    itemRs.clear();
                    pdtRs.clear();
                    refRs.clear();
                    // Holds the manufacturers to build contracts for, in order of first
                    // appearance.
                    final ArrayList mfrBuff = new ArrayList();
                    mfrBuff.clear();
                    if (splittedByMfr) {
                        // Distinct MFR_IDs are gathered from the whole detail record set, not only
                        // this application's rows. Combinations without rows are skipped later. A
                        // row with no manufacturer fails the call with MSG_TABLE_CAN_NOT_BE_EMPTY.
                        for (int k = 0; k < recordSet.recordCount(); k++) {
                            if (mfrBuff.indexOf(recordSet.getRecord(k)
                                    .getField("MFR_ID").getNumber()) < 0) {
                                if (recordSet.getRecord(k).getField("MFR_ID")
                                        .isNull()) {
                                    errMsgHolder.value = MessageFormat
                                            .format(
                                                    DataModel
                                                            .getDefault()
                                                            .getSentence(
                                                                    "MSG_TABLE_CAN_NOT_BE_EMPTY"),
                                                    DataModel
                                                            .getDefault()
                                                            .getCaption("MFR"));
                                    throw new RemoteException(
                                            errMsgHolder.value);
                                }
                                mfrBuff.add(recordSet.getRecord(k)
                                        .getField("MFR_ID").getNumber());
                            }
                        }
                    } else {
                        // Single placeholder so that the manufacturer loop runs once. Its value is
                        // never read when splitting is off, since both the lookup and the unit
                        // choice test splittedByMfr.
                        mfrBuff.add(BigDecimal.ZERO);
                    }
                    for (int k = 0; k < mfrBuff.size(); k++) {
                        slaDetailFound = null;
                        if (splittedByMfr) {
                            slaDetailFound = index.list(new Object[] {
                                    slaNums[i],
                                    jobRecordSet.getRecord(job)
                                            .getField("JOB_DOC_NUM")
                                            .getString(), mfrBuff.get(k) });
                        } else {
                            slaDetailFound = index.list(new Object[] {
                                    slaNums[i],
                                    jobRecordSet.getRecord(job)
                                            .getField("JOB_DOC_NUM")
                                            .getString() });
                        }
                        // No detail rows for this key means no contract for this job and
                        // manufacturer.
                        if (slaDetailFound == null) {
                            continue;
                        }
                        // The unit is reset for each contract, so the application's ST_UNIT_ID is
                        // overridden by the manufacturer or the job row. stWarehId is reset with it.
                        stUnitId = null;
                        stWarehId = null;
                        // Clearing the cache forces a fresh price lookup for the first line of
                        // each contract, because vendee and contract type can change between
                        // contracts.
                        priceValueHolder.value = null;
                        String isSlItmd = "F";
                        // With both flags set, a manufacturer other than ownerId becomes the unit,
                        // with no warehouse, and IS_SL_ITMD becomes T; the owner itself leaves no
                        // unit and F. Otherwise the job row's unit and warehouse are used when its
                        // ST_UNIT_ID is set, so MFR_AS_ST_UNIT without splitting falls through to
                        // the job row.
                        if (mfrAsStUnit && splittedByMfr) {
                            if (((BigDecimal) mfrBuff.get(k))
                                    .compareTo(ownerId) != 0) {
                                stUnitId = (BigDecimal) mfrBuff.get(k);
                                isSlItmd = "T";
                            }
                        } else {
                            if (!jobRecordSet.getRecord(job)
                                    .getField("ST_UNIT_ID").isNull()) {
                                stUnitId = jobRecordSet.getRecord(job)
                                        .getField("ST_UNIT_ID").getNumber();
                                stWarehId = jobRecordSet.getRecord(job)
                                        .getField("ST_WAREH_ID").getNumber();
                                isSlItmd = "T";
                            }
                        }
                        slcType = jobRecordSet.getRecord(job)
                                .getField("SLC_TYPE").getString();
                        // A zero vendee on the application means the vendee is taken from the job
                        // row, separately for each job.
                        if (masterRecord.getField("VENDEE_ID").getNumber()
                                .compareTo(BigDecimal.ZERO) == 0) {
                            vendeeId = jobRecordSet.getRecord(job)
                                    .getField("VENDEE_ID").getNumber();
                        }

                        slcTypeHolder.value = new TransientRecordSet();
                        // The contract type record supplies the header defaults and the flags that
                        // decide the price type.
                        if (!slcTypeHome.get(slcType, slcTypeHolder,
                                errMsgHolder)) {
                            throw new RemoteException(errMsgHolder.value);
                        }
                        final RecordSet slcTypeRecSet = (RecordSet) slcTypeHolder.value;
                        // IS_CMS wins over IS_SPOT. For example, IS_CMS false and IS_SPOT true
                        // give SP, and both false give FT. The result is passed to the price
                        // lookups.
                        xpType = BoolStr.getBoolean(slcTypeRecSet.getRecord(0).getField(
                                "IS_CMS").getString()) ? "CM" : (BoolStr.getBoolean(slcTypeRecSet
                                .getRecord(0).getField("IS_SPOT").getString()) ? "SP" : "FT");
                        slcRs.clear();
                        final Record slc = slcRs.append();
                        // The header starts from the type record's fields. Parties, warehouses,
                        // source document and unit fields are then overwritten, with SRC_DOC_TYPE
                        // SLA pointing back to this application.
                        slc.copyFrom(slcTypeRecSet.getRecord(0), null);
                        slc.getField("VENDEE_ID").setNumber(vendeeId);
                        slc.getField("VDE_WAREH_ID").setNumber(vdeWarehId);
                        slc.getField("VENDER_ID").setNumber(vendorId);
                        slc.getField("VDR_WAREH_ID").setNumber(vdrWarehId);
                        slc.getField("SLC_TYPE").setString(slcType);
                        slc.getField("SL_BRDG_MODE").setString("D");
                        slc.getField("SRC_DOC_TYPE").setString("SLA");
                        slc.getField("SRC_DOC_UNIT_ID").setNumber(vendorId);
                        slc.getField("SRC_DOC_NUM")
                                .setString(slaNums[i]);
                        slc.getField("ST_UNIT_ID").setNumber(stUnitId);
                        slc.getField("ST_WAREH_ID").setNumber(stWarehId);
                        slc.getField("IS_SL_ITMD").setString(isSlItmd);
                        slc.getField("END_UNIT_ID").setNumber(endUnitId);
                        slc.getField("END_WAREH_ID").setNumber(endWarehId);
                        slc.getField("BXI_ENABLED").setString(
                                BoolStr.getString(bxiEnabled));
                        // ORD_TYPE and REMARKS come from the job row when set there, and fall back
                        // to the application master otherwise.
                        slc.getField("ORD_TYPE").setString(
                                jobRecordSet.getRecord(job).getField(
                                        "ORD_TYPE").isNull() ? masterRecord
                                        .getField("ORD_TYPE").getString()
                                        : jobRecordSet.getRecord(job).getField(
                                                "ORD_TYPE").getString());
                        slc.getField("REMARKS").setString(
                                jobRecordSet.getRecord(job).getField(
                                        "REMARKS").isNull() ? masterRecord
                                        .getField("REMARKS").getString()
                                        : jobRecordSet.getRecord(job).getField(
                                                "REMARKS").getString());
                        slc.post();

                        itemRs.clear();
                        pdtRs.clear();
                        // Each detail row becomes either a boxed product row or a priced item
                        // line, depending on bxiEnabled.
                        for (int b = 0, c = slaDetailFound.length; b < c; b++) {
                            if (bxiEnabled) {// 装箱
                                // Rebuilt for every row with the same values. The last one is
                                // handed to loadProductLines after the loop.
                                productParams = new HashMap();
                                productParams.put("VENDEE_ID", vendeeId);
                                productParams.put("SLC_TYPE", slcType);
                                productParams.put("XP_TYPE", xpType);
                                // Cloned so that bxPdtRecs holds its own record instead of the one
                                // inside the index.
                                bxPdtRecs.append((Record) slaDetailFound[b]
                                        .clone());
                                // Each boxed row's EGN_STR is passed to EigenStringHome.register
                                // before the row is copied unchanged into pdtRs.
                                WaiterFactory
                                        .getWaiter(EigenStringHome.class)
                                        .register(slaDetailFound[b].getField(
                                                "EGN_STR").getString());
                                final Record pdtItem = pdtRs.append();
                                pdtItem.copyFrom(slaDetailFound[b], null);
                                pdtItem.post();
                            } else {
                                curProdClsId = slaDetailFound[b].getField(
                                        "PROD_CLS_ID").getNumber();
                                // Same one-entry cache as in loadProductLines, keyed on the
                                // product class. Lines in index order trigger a new lookup each
                                // time the class changes.
                                if ((priceValueHolder.value == null)
                                        || !((PriceValue) priceValueHolder.value).prodClsId
                                                .equals(curProdClsId)) {
                                    if (!salesPriceHome
                                            .get(ownerId, vendeeId, xpType,
                                                    slcType,
                                                    (BigDecimal) curProdClsId,
                                                    priceValueHolder,
                                                    errMsgHolder)) {
                                        if (allowEmptyPrice) {
                                            priceValueHolder.value = new PriceValue();
                                            ((PriceValue) priceValueHolder.value).prodClsId = (BigDecimal) curProdClsId;
                                            ((PriceValue) priceValueHolder.value).unitPrice = BigDecimal.ZERO;
                                            ((PriceValue) priceValueHolder.value).discountRate = BigDecimal.ONE;
                                            ((PriceValue) priceValueHolder.value).finalPrice = BigDecimal.ZERO;
                                            ((PriceValue) priceValueHolder.value).taxRate = defaultTaxRate;
                                        } else {
                                            throw new Exception(
                                                    errMsgHolder.value);
                                        }
                                    }
                                    priceValue = (PriceValue) priceValueHolder.value;
                                    if (!psRtRateHome.getByVendee(ownerId,
                                            vendeeId, slcType,
                                            (BigDecimal) curProdClsId,
                                            rateHolder, errMsgHolder)) {
                                        throw new Exception(
                                                errMsgHolder.value);
                                    }
                                    rtnaRate = (BigDecimal) rateHolder.value;
                                }
                                // The item line copies the detail row, including its FNL_PRICE and
                                // QTY, and then gets rate, tax rate and amounts.
                                final Record newProdRec = itemRs.append();
                                newProdRec.copyFrom(slaDetailFound[b], null);
                                newProdRec
                                        .getField("RTNA_RATE")
                                        .setNumber(
                                                (rtnaRate == null) ? BigDecimal.ZERO
                                                        : rtnaRate);
                                newProdRec.getField("TAX_RATE").setNumber(
                                        priceValue.taxRate);
                                // VAL is the exact BigDecimal product with no rounding: FNL_PRICE
                                // 12.50 and QTY 3 give 37.50.
                                newProdRec
                                        .getField("VAL")
                                        .setNumber(
                                                newProdRec.getField("FNL_PRICE")
                                                        .getNumber()
                                                        .multiply(
                                                                slaDetailFound[b]
                                                                        .getField(
                                                                                "QTY")
                                                                        .getNumber()));
                                // Tax is extracted from the tax-inclusive value and divided at
                                // scale 2, half up. For example, 37.50 × 0.13 = 4.875, and 4.875 /
                                // 1.13 gives 4.31.
                                newProdRec
                                        .getField("TAX")
                                        .setNumber(
                                                newProdRec
                                                        .getField("VAL")
                                                        .getNumber()
                                                        .multiply(
                                                                priceValue.taxRate)
                                                        .divide(
                                                                priceValue.taxRate
                                                                        .add(BigDecimal.ONE),
                                                                2,
                                                                BigDecimal.ROUND_HALF_UP));
                                newProdRec.post();
                            }
                        }
                        // For a boxed application, item lines come only from loadProductLines. It
                        // empties itemRs and rebuilds it from the spec query, while pdtRs keeps
                        // the boxed rows as entered.
                        if (bxiEnabled) {
                            this.loadProductLines(bxPdtRecs, itemRs,
                                    productParams);
                        }
                        // Emptied so the next contract starts with no boxed rows from this one.
                        bxPdtRecs.clear();

                        // The deltas follow the same order as the structure returned by
                        // getStructure.
                        final DeltaRecordSet[] deltaRecSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet() };
                        RecordSetHelper.saveToDeltaRecordSet(slcRs,
                                deltaRecSets[0]);
                        RecordSetHelper.saveToDeltaRecordSet(itemRs,
                                deltaRecSets[1]);
                        RecordSetHelper.saveToDeltaRecordSet(pdtRs,
                                deltaRecSets[2]);
                        RecordSetHelper.saveToDeltaRecordSet(refRs,
                                deltaRecSets[3]);

                        final VariantHolder keyHolder = new VariantHolder();
                        final VariantHolder idHolder = new VariantHolder();
                        // Granted right before each add. It is revoked in the finally block unless
                        // the user held it at the start.
                        sysUserPaHome.grantPasskey();
                        // idHolder receives the new contract's id, which the confirm call below
                        // needs.
                        if (!slcHome.add(null, deltaRecSets, idHolder,
                                keyHolder, errMsgHolder)) {
                            throw new RemoteException(errMsgHolder.value);
                        }
                        // Only PROGRESS CN confirms the contract; any other value leaves it as
                        // added.
                        if (progress.equals("CN")) {
                            if (!slcHome.confirm(idHolder.value, null,
                                    errMsgHolder)) {
                                throw new RemoteException(errMsgHolder.value);
                            }
                        }
                    }
                }
                // Runs only when the caller did not ask to close outright but CLOSED is set. The
                // count covers the application's PSX_DTL lines whose QTY exceeds the summed
                // PSC_DTL quantity of non-cancelled PSC documents sourced from it, or that have no
                // such rows. A line of 10 against 6 counts as one, so nothing closes; fully
                // covered lines give zero, and the application is closed.
                if ((!closePsx) && closeSla) {
                    nStm
                            .prepare("SELECT COUNT(1) AS CNT FROM ((SELECT A.UNIT_ID, A.SLA_NUM, B.PROD_ID, B.QTY FROM SLA A INNER JOIN PSX_DTL B ON (A.PSX_NUM = B.PSX_NUM)) A LEFT OUTER JOIN (SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID, SUM(B.QTY) AS PSC_QTY FROM PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.SRC_DOC_TYPE = 'SLA' AND A.CANCELLED = 'F' GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID) B ON (A.UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SLA_NUM = B.SRC_DOC_NUM AND A.PROD_ID = B.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM AND (B.PSC_QTY IS NULL OR (A.QTY > B.PSC_QTY))");
                    nStm.setBigDecimal("UNIT_ID", vendorId);
                    nStm.setString("SLA_NUM", slaNums[i]);
                    final ResultSet rs = nStm.executeQuery();
                    // closePsx becomes true only when a count row comes back and it is zero or
                    // less. It is reset to the caller's value for each application number.
                    closePsx = rs.next()
                            && (rs.getBigDecimal("CNT")
                                    .compareTo(BigDecimal.ZERO) <= 0);
                }
                // The close uses the same owner and number key that was used to load the
                // application.
                if (closePsx) {
                    if (!salesApplicationHome.close(slaKey, null, errMsgHolder)) {
                        throw new RemoteException(errMsgHolder.value);
                    }
                }
            }
            // Closed only after all application numbers are processed, since the same statement is
            // reused by each closing check.
            nStm.close();
            return true;
        } catch (final Exception ex) {
            // Any failure at any application number ends the whole call. The message is written
            // into errMsgHolder, the transaction unit is marked for rollback and false is
            // returned.
            ExceptionFormat.format(ex, errMsgHolder);
            TxUnit.setRollback();
            return false;
        } finally {
            // Runs on success and on failure, so a passkey granted during this call is not left
            // with the user.
            if (!isPermitByUser) {
                sysUserPaHome.revokePasskey();
            }
        }
    }
}
