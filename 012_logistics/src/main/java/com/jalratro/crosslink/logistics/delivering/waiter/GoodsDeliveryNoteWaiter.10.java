package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
    private static final String STB_UID_QUERY = "SELECT" + " A.PROD_UID," +
            " A.PROD_ID," + " A.QTY" + " FROM STB_UID A";

    public boolean modify(
            Object keyValue,
            Object dataSets,
            VariantHolder<Object> changedKeyValue,
            VariantHolder<Object> changedDataSets,
            VariantHolder<String> errorMessage) {
        try {
            DeltaRecordSet header = ((DeltaRecordSet[]) dataSets)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) dataSets)[1];
            // Box detail, box totals, product UIDs and document attributes are optional trailing
            // data sets. When the array is shorter, each is null and its save step is skipped.
            DeltaRecordSet boxDetail = ((DeltaRecordSet[]) dataSets).length >=
                    3 ? ((DeltaRecordSet[]) dataSets)[2] : null;
            DeltaRecordSet boxTotal = ((DeltaRecordSet[]) dataSets).length >=
                    4 ? ((DeltaRecordSet[]) dataSets)[3] : null;
            DeltaRecordSet prodUid = ((DeltaRecordSet[]) dataSets).length >= 5 ?
                    ((DeltaRecordSet[]) dataSets)[4] : null;
            DeltaRecordSet docAttr = ((DeltaRecordSet[]) dataSets).length >= 6 ?
                    ((DeltaRecordSet[]) dataSets)[5] : null;

            // The header must be empty or hold exactly one record in state 2; anything else is
            // rejected before any permission or database work. Later code reads getNewRecord(0)
            // and getOldRecord(0) freely, so it relies on this single-record shape.
            if (header.recordCount() > 1 ||
                    header.recordCount() == 1 &&
                    header.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            BigDecimal warehId = header.getNewRecord(0).getField("WAREH_ID").
                    getNumber();

            // The caller must hold GOODS_DELIVERY_NOTE_MODIFY for the warehouse on the new header
            // record. On refusal, the message written into errorMessage becomes the exception
            // text.
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                    validate(null, "GOODS_DELIVERY_NOTE_MODIFY", warehId,
                             errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();

            // When no new key is supplied, the old key is reused. Otherwise, the GDN row and the
            // STB row with its four child tables are re-keyed, but only when the unit or the
            // number actually differs. The unit is compared with compareTo, so 1 and 1.0 count as
            // equal.
            if (changedKeyValue.value == null) {
                changedKeyValue.value = keyValue;
            } else {
                BigDecimal newUnitId = (BigDecimal) ( (Object[]) changedKeyValue.
                                                     value)[0];
                String newGdnNum = (String) ( (Object[]) changedKeyValue.value)[
                        1];

                if (! ( ( (BigDecimal) ( (Object[]) keyValue)[0]).compareTo(
                        newUnitId) == 0 &&
                        ( (String) ( (Object[]) keyValue)[1]).equals(newGdnNum))) {
                    helper.table = "GDN";
                    helper.changeKey(keyValue, changedKeyValue.value);

                    helper.table = "STB";
                    helper.childTables = new String[] {
                                         "STB_DTL", "STB_BXI", "STB_BOX",
                                         "STB_UID"};
                    helper.changeKey(keyValue, changedKeyValue.value);
                    helper.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ( (Object[]) changedKeyValue.value)[
                                0];
            String gdnNum = (String) ( (Object[]) changedKeyValue.value)[1];

            // The owner check runs against the possibly new key. Because it sits inside the try, a
            // failure here also rolls back any re-keying done above.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(unitId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // PROGRESS = PROGRESS changes nothing. The statement serves as a guarded existence
            // check that also takes the row lock. It matches only when the note is in progress
            // "PG" and its STB twin is not suspended, not cancelled and not consolidated
            // (LDG_STB_NUM is null). Any count other than 1 means the document may not be
            // modified.
            ns.prepare(
                    "UPDATE GDN SET PROGRESS = PROGRESS" + " WHERE UNIT_ID = :UNIT_ID" +
                    " AND GDN_NUM = :GDN_NUM" + " AND PROGRESS = :PROGRESS" +
                    " AND EXISTS(SELECT 1 FROM STB" +
                    " WHERE UNIT_ID = GDN.UNIT_ID" + " AND STB_NUM = GDN.GDN_NUM" +
                    " AND SUSPENDED = 'F' AND CANCELLED = 'F' AND LDG_STB_NUM IS NULL)"
                    );
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("GDN_NUM", gdnNum);
            ns.setString("PROGRESS", "PG");

            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("GDN"),
                        gdnNum));
            }

            Date now = ((SysInformationHome) WaiterFactory.
                        getWaiter(SysInformationHome.class)).now();

            // Without a location, LOC_ID is forced to Global.GLOBAL_ID. With a location adopted,
            // LOC_ID must be filled or the call fails.
            if (!BoolStr.getBoolean(header.getNewRecord(0).getField("LOC_ADOPTED").
                                    getString())) {
                header.getNewRecord(0).getField("LOC_ID").setNumber(Global.
                        GLOBAL_ID);
            } else if (header.getNewRecord(0).getField("LOC_ID").isNull()) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
                        DataModel.getDefault().getCaption("DELIV_LOC")));
            }

            if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
                header.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            if (header.getNewRecord(0).getField("INST_STL").isNull()) {
                header.getNewRecord(0).getField("INST_STL").setString("F");
            }

            // This runs after the DOC_DATE default so that FSCL_DATE can copy the document date
            // even when DOC_DATE was just set to now.
            if (BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "FSCL_DATE_APTD").getString()) &&
                header.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                header.getNewRecord(0).getField("FSCL_DATE").setDate(
                        header.getNewRecord(0).getField("DOC_DATE").getDate());
            }

            // Operator fields and OP_TIME are always overwritten from the session, whatever the
            // client sent.
            header.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("USER_ID"));
            header.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            header.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            helper.table = "GDN";
            helper.option = 1;

            HashMap<String, Object> ownerKey = new HashMap<String, Object>();

            ownerKey.put("UNIT_ID", unitId);
            ownerKey.put("GDN_NUM", gdnNum);

            helper.foreignKeyValues = ownerKey;
            // These columns are left out of the GDN save, so workflow-managed fields such as
            // PROGRESS and delivery times are not changed by this edit.
            helper.omitFields = new String[] {
                                "VWC_NUM", "CSB_NUM",
                                "FTCHR_ID", "FTCH_ST_TIME", "FTCH_FIN_TIME",
                                "DLVR_ID", "DELIV_TIME",
                                "CNGNR_ID", "CNSN_TIME", "PROGRESS"};
            helper.save(header);

            helper.table = "STB";
            ownerKey.clear();
            ownerKey.put("UNIT_ID", unitId);
            ownerKey.put("STB_NUM", gdnNum);

            helper.foreignKeyValues = ownerKey;
            helper.omitFields = new String[] {
                                "TTL_EXPD_QTY", "TTL_EXPD_BOX",
                                "TTL_QTY", "TTL_BOX",
                                "TTL_PACK", "TTL_VAL", "TTL_TAX",
                                "TTL_MKV", "TTL_WGT", "TTL_COST", "COST_CHG",
                                "POST_CTRL", "EFFECTIVE", "SUSPENDED",
                                "CANCELLED", "IS_REV"
            };
            // The same header record is saved a second time into STB under STB_NUM. Totals and
            // status flags are omitted here because they are recalculated below or managed
            // elsewhere.
            helper.save(header);

            if (detail.recordCount() > 0) {
                helper.table = "STB_DTL";
                helper.omitFields = null;
                helper.save(detail);

                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "EXPD_QTY",
                                                    "TTL_EXPD_QTY"),
                        new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
                        new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
                        new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
                        new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"),
                        new ResolveHelper.Aggregate(0, "COST", "TTL_COST")
                };

                // Totals are aggregated from the saved STB_DTL rows, not from the client's values.
                // Each results index matches the position in aggs.
                Object[] results = helper.aggregate(aggs, "STB");
                BigDecimal ttlWgt = DocumentCalculator.weigh(TxUnit.getConnection(),
                        "STB", "STB_DTL", new String[] { "UNIT_ID", "STB_NUM" },
                        new Object[] { unitId, gdnNum }, "TTL_WGT", "QTY");

                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_EXPD_QTY").setNumber( (
                            BigDecimal) results[0]);
                    header.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) results[1]);
                    header.getNewRecord(0).getField("TTL_VAL").setNumber( (
                            BigDecimal) results[2]);
                    header.getNewRecord(0).getField("TTL_TAX").setNumber( (
                            BigDecimal) results[3]);
                    header.getNewRecord(0).getField("TTL_MKV").setNumber( (
                            BigDecimal) results[4]);
                    header.getNewRecord(0).getField("TTL_COST").setNumber( (
                            BigDecimal) results[5]);

                    RecordField field = header.getNewRecord(0).getField("TTL_WGT");

                    // TTL_WGT is set only when the header format carries that field.
                    if (field != null) {
                        field.setNumber(ttlWgt);
                    }
                }
            }

            if (boxDetail != null && boxDetail.recordCount() > 0) {
                helper.table = "STB_BXI";
                helper.omitFields = null;
                // The listener is attached only for the STB_BXI save and detached right after, so
                // later saves run without it.
                helper.listener = ((EigenStringHome) WaiterFactory.
                                   getWaiter(EigenStringHome.class)).
                                  getResolveListener();
                helper.save(boxDetail);
                helper.listener = null;

                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "EXPD_BOX",
                                                    "TTL_EXPD_BOX"),
                        new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX")
                };

                // Box totals from STB_BXI are written first. If STB_BOX is also supplied, its
                // aggregate below overwrites TTL_BOX.
                Object[] results = helper.aggregate(aggs, "STB");

                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_EXPD_BOX").setNumber( (
                            BigDecimal) results[0]);
                    header.getNewRecord(0).getField("TTL_BOX").setNumber( (
                            BigDecimal) results[1]);
                }
            }

            String srcDocType = header.getNewRecord(0).getField(
                    "SRC_DOC_TYPE").getString();
            String srcDocNum = header.getNewRecord(0).getField(
                    "SRC_DOC_NUM").getString();
            boolean boxSchd = BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "BOX_SCHD").getString());
            boolean bxiEnabled = BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "BXI_ENABLED").getString());

            if (boxTotal != null && boxTotal.recordCount() > 0) {
                helper.table = "STB_BOX";
                helper.omitFields = null;
                helper.save(boxTotal);

                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX")
                };

                Object[] results = helper.aggregate(aggs, "STB");

                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_BOX").setNumber( (
                            BigDecimal) results[0]);
                }

                // Distribution runs only for a note whose source is of type GDN with source number
                // "*" and box scheduling on. In that case the received boxes are spread over the
                // STB documents consolidated under this note.
                if (srcDocType != null && srcDocType.equals("GDN") &&
                    srcDocNum.equals("*") && boxSchd) {
                    ns.prepare("SELECT A.STB_NUM, B.BOX_CODE, B.EXPD_BOX AS BOX"
                               + " FROM STB A INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                               + " WHERE A.UNIT_ID = :UNIT_ID"
                               + " AND A.LDG_STB_NUM = :LDG_STB_NUM"
                               + " ORDER BY A.STB_NUM, B.BOX_CODE");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("LDG_STB_NUM", gdnNum);

                    RecordSet boxSet = new RecordSet();

                    RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                      boxSet);

                    ArrayList<String> boxCodes = new ArrayList<String> ();

                    //得到本次收货箱码
                    for (int i = 0; i < boxTotal.recordCount(); i++) {
                        // Only boxTotal records in state 3 supply the box codes received in this
                        // call. If none are found, the whole distribution step is skipped.
                        if (boxTotal.getState(i) == 3) {
                            boxCodes.add(
                                    boxTotal.getNewRecord(i).getField("BOX_CODE").
                                    getString());
                        }
                    }

                    if (boxCodes != null && boxCodes.size() > 0) {
                        //去除不包含在收货箱码中的数据
                        for (int i = boxSet.recordCount() - 1; i >= 0; i--) {
                            // The loop walks backwards so deleting a record does not shift the
                            // indexes still to be visited. It drops boxes not received in this
                            // call and boxes with a zero count.
                            if (!boxCodes.contains(boxSet.getRecord(i).getField(
                                    "BOX_CODE").getString()) ||
                                boxSet.getRecord(i).getField("BOX").getNumber().compareTo(BigDecimal.
                                    ZERO) == 0) {
                                boxSet.delete(i);
                            }
                        }

                        boxSet.post();

                        if (boxSet.recordCount() > 0) {
                            //查询状态码摊派明细
                            ns.prepare("SELECT A.STB_NUM, B.PROD_ID, B.QTY"
                                       + " FROM STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                                       + " WHERE A.UNIT_ID = :UNIT_ID"
                                       + " AND A.LDG_STB_NUM = :LDG_STB_NUM"
                                       + " ORDER BY A.STB_NUM, B.PROD_ID");
                            ns.setBigDecimal("UNIT_ID", unitId);
                            ns.setString("LDG_STB_NUM", gdnNum);

                            RecordSet dtlSet = new RecordSet();

                            RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                    dtlSet);

                            //查询箱码明细摊派明细
                            ns.prepare("SELECT A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX"
                                       + " FROM STB A INNER JOIN STB_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                                       + " WHERE A.UNIT_ID = :UNIT_ID"
                                       + " AND A.LDG_STB_NUM = :LDG_STB_NUM"
                                       + " ORDER BY A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR");
                            ns.setBigDecimal("UNIT_ID", unitId);
                            ns.setString("LDG_STB_NUM", gdnNum);

                            RecordSet boxDtlSet = new RecordSet();

                            RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                    boxDtlSet);

                            //摊派收货箱码
                            distributeBoxContents(boxSet,
                                                  bxiEnabled ? boxDtlSet :
                                                  null,
                                                  dtlSet);

                            ns.prepare(
                                    "SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
                            ns.setBigDecimal("UNIT_ID", unitId);
                            ns.setString("LDG_STB_NUM", gdnNum);

                            RecordSet stbNums = new RecordSet();

                            RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                    stbNums);

                            ns.prepare(
                                    "UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                            ns.setBigDecimal("UNIT_ID", unitId);

                            GoodsDeliveryNoteHome gdnHome = (GoodsDeliveryNoteHome)
                                    WaiterFactory.getWaiter(GoodsDeliveryNoteHome.
                                    class);

                            for (int i = 0; i < stbNums.recordCount(); i++) {
                                String stbNum = stbNums.getRecord(i).getField(
                                        "STB_NUM").getString();

                                // Only consolidated documents that still have a matching received
                                // box after filtering are reworked. The others keep their expected
                                // quantities unchanged.
                                if (boxSet.locate(0,
                                                  "STB_NUM", stbNum,
                                                  0) >= 0) {
                                    ns.setString("STB_NUM", stbNum);
                                    // LDG_STB_NUM is cleared before the nested modify call because
                                    // that call's own guarded UPDATE requires LDG_STB_NUM IS NULL
                                    // and would otherwise reject the child document. It is
                                    // restored to gdnNum right after the nested call succeeds.
                                    ns.setString("LDG_STB_NUM", null);
                                    ns.executeUpdate();

                                    VariantHolder<Object> stb = new VariantHolder<Object> ();

                                    stb.value = new TransientRecordSet[] {
                                            new TransientRecordSet(),
                                            new TransientRecordSet(),
                                            new TransientRecordSet(),
                                            new TransientRecordSet()
                                    };

                                    // The consolidated document is loaded through this same home
                                    // into four transient sets, in the order header, detail, box
                                    // detail and box total.
                                    if (!gdnHome.get(new Object[] { unitId, stbNum }, stb,
                                                     errorMessage)) {
                                        throw new Exception(errorMessage.value);
                                    }

                                    RecordSet byKeyHeader = ((RecordSet[]) stb.value)[
                                            0];
                                    RecordSet byKeyDtl = ((RecordSet[]) stb.value)[
                                            1];
                                    RecordSet byKeyBxi = ((RecordSet[]) stb.value)[
                                            2];
                                    RecordSet byKeyBox = ((RecordSet[]) stb.value)[
                                            3];

                                    //更新箱码汇总
                                    for (int j = 0; j < boxSet.recordCount(); j++) {
                                        if (boxSet.getRecord(j).getField(
                                                "STB_NUM").getString().equals(
                                                        stbNum)) {
                                            // Box totals are matched by BOX_CODE and box detail by
                                            // class, color, edition and eigen string. Detail rows
                                            // are matched by PROD_ID. A source row with no match
                                            // is ignored.
                                            int index = byKeyBox.locate(0,
                                                    "BOX_CODE",
                                                    boxSet.getRecord(j).getField(
                                                            "BOX_CODE").getString(),
                                                    0);

                                            if (index >= 0) {
                                                Record record = byKeyBox.getRecord(index);
                                                BigDecimal expdBox = record.getField(
                                                        "EXPD_BOX").getNumber();
                                                BigDecimal box = boxSet.getRecord(j).getField(
                                                        "BOX").getNumber();

                                                // Deduction only happens when both the expected
                                                // count and the received count are non-zero. For
                                                // example, EXPD_BOX 10 with BOX 3 becomes 7, while a
                                                // zero on either side leaves the record untouched.
                                                if (expdBox.compareTo(BigDecimal.
                                                        ZERO) != 0 &&
                                                    box.compareTo(BigDecimal.
                                                            ZERO) != 0) {
                                                    record.getField("EXPD_BOX").
                                                            setNumber(expdBox.
                                                            subtract(box));
                                                    record.post();
                                                }
                                            }
                                        }
                                    }

                                    //更新箱码明细
                                    for (int j = 0; j < boxDtlSet.recordCount();
                                         j++) {
                                        if (boxDtlSet.getRecord(j).getField(
                                                "STB_NUM").getString().equals(
                                                        stbNum)) {
                                            int index = byKeyBxi.locate(0,
                                                    new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" },
                                                    new Object[] {
                                                    boxDtlSet.getRecord(j).
                                                    getField("PROD_CLS_ID").
                                                    getNumber(),
                                                    boxDtlSet.getRecord(j).
                                                    getField("COLOR_ID").
                                                    getNumber(),
                                                    boxDtlSet.getRecord(j).
                                                    getField("EDITION").
                                                    getString(),
                                                    boxDtlSet.getRecord(j).
                                                    getField("EGN_STR").
                                                    getString()
                                            },
                                                    0);

                                            if (index >= 0) {
                                                Record record = byKeyBxi.getRecord(index);
                                                BigDecimal expdBox = record.getField(
                                                        "EXPD_BOX").getNumber();
                                                BigDecimal box = boxDtlSet.getRecord(j).
                                                                 getField("BOX").
                                                                 getNumber();

                                                if (expdBox.compareTo(BigDecimal.
                                                        ZERO) != 0 &&
                                                    box.compareTo(BigDecimal.
                                                            ZERO) != 0) {
                                                    record.getField("EXPD_BOX").
                                                            setNumber(expdBox.
                                                            subtract(box));
                                                    record.post();
                                                }
                                            }
                                        }
                                    }

                                    //更新状态码明细
                                    for (int j = 0; j < dtlSet.recordCount(); j++) {
                                        if (dtlSet.getRecord(j).getField(
                                                "STB_NUM").getString().equals(
                                                        stbNum)) {
                                            int index = byKeyDtl.locate(0,
                                                    "PROD_ID",
                                                    dtlSet.getRecord(j).getField(
                                                            "PROD_ID").getNumber(),
                                                    0);

                                            if (index >= 0) {
                                                Record record = byKeyDtl.getRecord(index);
                                                BigDecimal expdQty = record.getField(
                                                        "EXPD_QTY").getNumber();
                                                BigDecimal qty = dtlSet.getRecord(j).
                                                                 getField("QTY").
                                                                 getNumber();

                                                if (expdQty.compareTo(BigDecimal.
                                                        ZERO) != 0 &&
                                                    qty.compareTo(BigDecimal.
                                                            ZERO) != 0) {
                                                    record.getField("EXPD_QTY").
                                                            setNumber(expdQty.
                                                            subtract(qty));
                                                    record.post();
                                                }
                                            }
                                        }
                                    }

                                    DeltaRecordSet[] gdnDataSets = new
                                            DeltaRecordSet[] {
                                            new DeltaRecordSet(byKeyHeader.
                                            getFormat()),
                                            new DeltaRecordSet(),
                                            new DeltaRecordSet(),
                                            new DeltaRecordSet()
                                    };

                                    // The header record is appended with identical old and new
                                    // clones in state 2, so the nested modify passes its
                                    // single-modified-record check. It then rewrites the header
                                    // with its current values.
                                    gdnDataSets[0].append(0,
                                            2,
                                            (Record) byKeyHeader.getRecord(0).
                                            clone(),
                                            (Record) byKeyHeader.getRecord(0).
                                            clone());

                                    RecordSetHelper.saveToDeltaRecordSet(byKeyDtl,
                                            gdnDataSets[1]);

                                    RecordSetHelper.saveToDeltaRecordSet(byKeyBxi,
                                            gdnDataSets[2]);

                                    RecordSetHelper.saveToDeltaRecordSet(byKeyBox,
                                            gdnDataSets[3]);

                                    VariantHolder<Object> cKey = new VariantHolder<Object> ();

                                    // A fresh empty holder leaves changedKeyValue.value null, so
                                    // the nested call keeps the same key. Passing null for
                                    // changedDataSets skips building the echoed delta sets there.
                                    if (!gdnHome.modify(new Object[] { unitId, stbNum }, gdnDataSets,
                                                     cKey, null, errorMessage)) {
                                        throw new Exception(errorMessage.value);
                                    }

                                    ns.setString("STB_NUM", stbNum);
                                    ns.setString("LDG_STB_NUM", gdnNum);
                                    ns.executeUpdate();

                                    //删除多余箱码
                                    NamedStatement masterNs = new NamedStatement(TxUnit.getConnection());
                                    // After the nested save, box rows whose expected and received
                                    // counts are both zero are removed from that child document.
                                    masterNs.prepare("DELETE FROM STB_BOX WHERE EXPD_BOX = 0 AND BOX = 0 AND UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                                    masterNs.setBigDecimal("UNIT_ID", unitId);
                                    masterNs.setString("STB_NUM", stbNum);
                                    masterNs.executeUpdate();
                                }
                            }
                        }
                    }
                }
            }

            boolean uidAdopted = BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "UID_ADOPTED").getString());
            SysParameterHome sysParameterHome = (SysParameterHome)
                                                WaiterFactory.getWaiter(
                    SysParameterHome.class);

            // When the header does not adopt UIDs, the DOC_UID_ENABLED system parameter can still
            // enable them for the GDN document type.
            if (!uidAdopted) {
                uidAdopted = BoolStr.getBoolean(new PatternedCodeTable(
                        sysParameterHome.getValue("DOC_UID_ENABLED")).get(
                        new String[] { "GDN" },
                        null));
            }

            if (uidAdopted && prodUid != null && prodUid.recordCount() > 0) {
                helper.table = "STB_UID";
                helper.save(prodUid);
            }

            if (docAttr != null && docAttr.recordCount() > 0) {
                helper.table = "DOC_ATTR";

                ownerKey.clear();
                ownerKey.put("DOC_TYPE", "GDN");
                ownerKey.put("DOC_UNIT_ID", unitId);
                ownerKey.put("DOC_NUM", gdnNum);

                helper.foreignKeyValues = ownerKey;
                helper.save(docAttr);
            }

            String oldSrcDocType = header.getOldRecord(0).getField("SRC_DOC_TYPE").
                                   getString();
            BigDecimal oldSrcDocUnitId = header.getOldRecord(0).getField(
                    "SRC_DOC_UNIT_ID").getNumber();
            String oldSrcDocNum = header.getOldRecord(0).getField("SRC_DOC_NUM").
                                  getString();
            String newSrcDocType = header.getNewRecord(0).getField("SRC_DOC_TYPE").
                                   getString();
            BigDecimal newSrcDocUnitId = header.getNewRecord(0).getField(
                    "SRC_DOC_UNIT_ID").getNumber();
            String newSrcDocNum = header.getNewRecord(0).getField("SRC_DOC_NUM").
                                  getString();

            // When any part of the source reference changes, delivery is stopped on the old source
            // and started on the new one. Each side is handled only when its type and number are
            // non-empty.
            if (!oldSrcDocType.equals(newSrcDocType) ||
                oldSrcDocUnitId.compareTo(newSrcDocUnitId) != 0 ||
                !oldSrcDocNum.equals(newSrcDocNum)) {
                if (oldSrcDocType.length() > 0 && oldSrcDocNum.length() > 0) {
                    stopDocDeliver(oldSrcDocType, oldSrcDocUnitId, oldSrcDocNum, errorMessage);
                }

                if (newSrcDocType.length() > 0 && newSrcDocNum.length() > 0) {
                    startDocDeliver(newSrcDocType, newSrcDocUnitId, newSrcDocNum, errorMessage);
                }
            }

            // Echoed delta sets always come as six entries. Missing optional inputs leave their
            // slot as an empty set.
            if (changedDataSets != null) {
                DeltaRecordSet[] deltaDataSets = new DeltaRecordSet[] {
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet()
                };

                RecordSetHelper.saveToDeltaRecordSet(header, deltaDataSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(detail, deltaDataSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(boxDetail,
                                                     deltaDataSets[2]);
                RecordSetHelper.saveToDeltaRecordSet(boxTotal, deltaDataSets[3]);

                if (prodUid != null) {
                    RecordSetHelper.saveToDeltaRecordSet(prodUid,
                            deltaDataSets[4]);
                }

                if (docAttr != null) {
                    RecordSetHelper.saveToDeltaRecordSet(docAttr,
                            deltaDataSets[5]);
                }

                changedDataSets.value = deltaDataSets;
            }

            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

}
