package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;

public class AdmeasureUnitWaiter implements AdmeasureUnitHome {
    public boolean flushJobBox(
        BigDecimal whId,
        Object delta,
        VariantHolder<Object> result,
        VariantHolder<String> message
    ) throws RemoteException {
        SysUserPaHome sysUserHome = null;
        boolean isHasPasskey = false;

        try {
            sysUserHome = (SysUserPaHome)WaiterFactory.getWaiter(
                SysUserPaHome.class);

            // Either the DOCUMENT_ADMEASURE or the PRODUCT_ADMEASURE right for this warehouse is
            // enough. The exception is thrown only when both checks fail, and it carries the
            // message left by the second check.
            if (!sysUserHome.validate(null, "DOCUMENT_ADMEASURE", whId,
                        message) &&
                    !sysUserHome.validate(null, "PRODUCT_ADMEASURE", whId,
                        message)) {
                throw new Exception((String)message.value);
            }

            DeltaRecordSet drs = (DeltaRecordSet)delta;
            RecordSet header = new RecordSet();
            RecordSet entries = new RecordSet();
            RecordSet cls = new RecordSet();

            // An empty delta is rejected before any passkey is granted or any job is started.
            if (drs.recordCount() == 0) {
                throw new IllegalArgumentException();
            }

            // Remember whether the caller already held a passkey, so that the finally block
            // revokes only a passkey granted here.
            isHasPasskey = sysUserHome.hasPasskey();
            sysUserHome.grantPasskey();

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // All orders and box links are scoped to the owner unit taken from the session
            // context.
            BigDecimal unitId = (BigDecimal)WaiterFactory.getSession()
                                                         .getContext()
                                                         .getTopic("OWNER_ID");
            BoxHome boxHome = (BoxHome)WaiterFactory.getWaiter(BoxHome.class);
            HashMap jobDocs = new HashMap();
            HashMap jobDocsX = new HashMap();
            Object hdrWork = null;

            // Collect the job documents already linked to each source document
            for (int i = 0; i < drs.recordCount(); i++) {
                Record dr = drs.getNewRecord(i);
                String docKey = dr.getField("DOC_TYPE").getString() + ";" +
                    dr.getField("DOC_NUM").getString();
                String jobDocKey = dr.getField("JOB_DOC_TYPE").getString() +
                    ";" + dr.getField("JOB_DOC_NUM").getString();
                String docJobsKey = docKey.concat(";").concat(jobDocKey);

                // The first job document seen for a source document wins. Records without a job
                // document are later given this one, so each source document reuses a single job.
                if ((jobDocsX.get(docKey) == null) &&
                        !dr.getField("JOB_DOC_NUM").isNull() &&
                        (dr.getField("JOB_DOC_NUM").getString().length() > 0)) {
                    jobDocsX.put(docKey, jobDocKey);
                }

                if (!dr.getField("JOB_DOC_NUM").isNull() &&
                        (dr.getField("JOB_DOC_NUM").getString().length() > 0) &&
                        (jobDocs.get(docJobsKey) == null)) {
                    // The key splits into four parts: source type, source number, job type and job
                    // number. Later code reads indexes 0 to 3, so none of these values may contain
                    // ';'.
                    jobDocs.put(docJobsKey, docJobsKey.split(";"));
                }
            }

            // Assign a job document to records without one, starting a job when needed
            for (int i = 0; i < drs.recordCount(); i++) {
                Record dr = drs.getNewRecord(i);

                if (dr.getField("JOB_DOC_NUM").isNull() ||
                        (dr.getField("JOB_DOC_NUM").getString().length() == 0)) {
                    String docKey = dr.getField("DOC_TYPE").getString() + ";" +
                        dr.getField("DOC_NUM").getString();
                    String docType = null;
                    String docNum = null;

                    if (jobDocsX.get(docKey) != null) {
                        String[] jobDocs1 = ((String)jobDocsX.get(docKey)).split(
                                ";");
                        docType = jobDocs1[0];
                        docNum = jobDocs1[1];
                    } else {
                        HashMap topics = new HashMap();
                        topics.put("WAREH_ID", whId);

                        Object[][] docIds = new Object[][] {new Object[] { dr.getField(
                                    "DOC_TYPE").getString(), dr.getField("DOC_NUM")
                                                                  .getString(), null }
                        };
                        VariantHolder result1 = new VariantHolder();
                        // startJob receives rids through result1. The job type and number are read
                        // back from row 0 of this same array, so the callee must fill it rather
                        // than replace it.
                        Object[][] rids = new Object[1][3];
                        result1.value = rids;

                        if (!((AdmeasureUnitHome)WaiterFactory.getWaiter(
                                    AdmeasureUnitHome.class)).startJob(docIds,
                                    topics, result1, message)) {
                            throw new RemoteException((String)message.value);
                        }

                        docType = (String)rids[0][0];
                        docNum = (String)rids[0][1];

                        String newDocKey = docType + ";" + docNum;
                        String newDocJobsKey = docKey.concat(";")
                                                     .concat(newDocKey);

                        if (jobDocs.get(newDocJobsKey) == null) {
                            jobDocs.put(newDocJobsKey,
                                newDocJobsKey.split(";"));
                        }

                        // Store the new job so that later records of the same source document
                        // reuse it. This means startJob runs at most once per source document.
                        if (jobDocsX.get(docKey) == null) {
                            jobDocsX.put(docKey, newDocKey);
                        }
                    }

                    dr.getField("JOB_DOC_TYPE").setString(docType);
                    dr.getField("JOB_DOC_NUM").setString(docNum);
                    // Posting writes the assigned job fields into the delta. The grouping loop
                    // below matches on JOB_DOC_TYPE and JOB_DOC_NUM, and the delta is returned to
                    // the caller at the end.
                    dr.post();
                }
            }

            SalesOrderHome salesOrderHome = null;
            InternalOrderHome internalOrderHome = null;
            VariantHolder hrs = new VariantHolder();
            VariantHolder drs1 = new VariantHolder();

            // Attach or detach boxes per job document and update its order
            for (Iterator iterator = jobDocs.keySet().iterator();
                    iterator.hasNext();) {
                String jobDocKey = (String)iterator.next();
                String[] jobDocs1 = (String[])jobDocs.get(jobDocKey);
                String boxCodes = "";
                String codes = "";
                // irs is created fresh for each job document.
                VariantHolder irs = new VariantHolder();

                for (int i = 0; i < drs.recordCount(); i++) {
                    String deliBoxCode = drs.getNewRecord(i)
                        .getField("BOX_CODE").getString();

                    if (drs.getNewRecord(i).getField("DOC_TYPE").getString()
                               .equals(jobDocs1[0]) &&
                            drs.getNewRecord(i).getField("DOC_NUM").getString()
                                   .equals(jobDocs1[1]) &&
                            drs.getNewRecord(i).getField("JOB_DOC_TYPE")
                                   .getString().equals(jobDocs1[2]) &&
                            drs.getNewRecord(i).getField("JOB_DOC_NUM")
                                   .getString().equals(jobDocs1[3])) {
                        // Delta state 1 attaches the box. State 2 detaches the old box code and
                        // attaches the new one. State 3 detaches the box. Added codes go into
                        // boxCodes and removed codes into codes, for the quantity queries below.
                        if (drs.getState(i) == 1) {
                            // Codes are joined with "', '" and any single quote is doubled, so
                            // wrapping the list in ('...') gives a SQL IN list. For example, A1
                            // and B'2 become 'A1', 'B''2'.
                            boxCodes += (boxCodes.length() > 0) ? "', '" : "";
                            boxCodes = boxCodes + String.valueOf(deliBoxCode).replace("'", "''");

                            // The final flag passed to attach is true for a new record and false
                            // for a replaced box at the state 2 branch.
                            if (!boxHome.attach(deliBoxCode, jobDocs1[2],
                                        unitId, jobDocs1[3], whId, "CM", true,
                                        message)) {
                                throw new Exception((String)message.value);
                            }
                        } else if (drs.getState(i) == 2) {
                            String oldBoxCode = drs.getOldRecord(i)
                                                   .getField("BOX_CODE")
                                                   .getString();

                            boxCodes += (boxCodes.length() > 0) ? "', '" : "";
                            boxCodes = boxCodes + String.valueOf(deliBoxCode).replace("'", "''");
                            codes += (codes.length() > 0) ? "', '" : "";
                            codes = codes + String.valueOf(oldBoxCode).replace("'", "''");

                            if (!boxHome.detach(oldBoxCode, jobDocs1[2],
                                        unitId, jobDocs1[3], whId, "CM",
                                        message)) {
                                throw new Exception((String)message.value);
                            }

                            if (!boxHome.attach(deliBoxCode, jobDocs1[2],
                                        unitId, jobDocs1[3], whId, "CM", false,
                                        message)) {
                                throw new Exception((String)message.value);
                            }
                        } else if (drs.getState(i) == 3) {
                            codes += (codes.length() > 0) ? "', '" : "";
                            codes = codes + String.valueOf(deliBoxCode).replace("'", "''");

                            if (!boxHome.detach(deliBoxCode, jobDocs1[2],
                                        unitId, jobDocs1[3], whId, "CM",
                                        message)) {
                                throw new Exception((String)message.value);
                            }
                        }
                    }
                }

                // Only SLO and IBO job documents have their order lines updated. For any other job
                // type, boxes are only attached or detached.
                if (jobDocs1[2].equals("SLO")) {
                    hrs.value = new RecordSet[] { header, null, null };

                    if (salesOrderHome == null) {
                        salesOrderHome = (SalesOrderHome)WaiterFactory
                            .getWaiter(SalesOrderHome.class);
                    }

                    if (!salesOrderHome.get(new Object[] { unitId, jobDocs1[3] },
                                hrs, message)) {
                        throw new Exception((String)message.value);
                    }

                    DeltaRecordSet[] drs1a = new DeltaRecordSet[3];
                    drs1a[0] = new DeltaRecordSet(header.getFormat());

                    // The header is appended as a modified record whose old and new values are
                    // identical. This lets modify receive the header without changing it.
                    Record backupHeader = (Record)header.getRecord(0).clone();
                    drs1a[0].append(0, 2, backupHeader,
                        (Record)backupHeader.clone());

                    // This gives the net quantity per product. Added boxes count positive and
                    // removed boxes count negative. When a list is empty, WHERE 1 = 2 makes that
                    // half return no rows. For example, adding a box with 5 of a product and
                    // removing one with 2 gives 3.
                    String xSql = "SELECT A.PROD_ID, SUM(A.QTY) AS QTY FROM " +
                        "(SELECT B.PROD_ID, B.QTY " +
                        "FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
                        ((boxCodes.length() > 0)
                        ? ("WHERE A.BOX_CODE IN ('" + boxCodes + "') ")
                        : "WHERE 1 = 2 ") + "UNION ALL " +
                        "SELECT B.PROD_ID, -B.QTY " +
                        "FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
                        ((codes.length() > 0)
                        ? ("WHERE A.BOX_CODE IN ('" + codes + "') ")
                        : "WHERE 1 = 2 ") + ") A GROUP BY A.PROD_ID ";
                    // Price fields come from the existing order line when there is one. Otherwise
                    // they come from the SLC price list of the source document. NEW_QTY is the net
                    // box quantity plus the existing line quantity.
                    ns.prepare("SELECT A.PROD_ID, C.LINE_NUM, C.ROW_NUM, " +
                        "$IIF$(C.PROD_ID IS NULL, B.UNIT_PRICE, C.UNIT_PRICE) AS UNIT_PRICE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.DISC_RATE, C.DISC_RATE) AS DISC_RATE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.FNL_PRICE, C.FNL_PRICE) AS FNL_PRICE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.TAX_RATE, C.TAX_RATE) AS TAX_RATE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.MK_UNIT_PRICE, C.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
                        "A.QTY + $IIF$(C.PROD_ID IS NULL, 0, C.QTY) AS NEW_QTY, C.QTY, " +
                        "C.VAL, C.TAX, C.MKV, C.DELIV_QTY, C.DELIV_VAL, C.DELIV_TAX, " +
                        "C.DELIV_MKV, C.RCV_QTY, C.RCV_VAL, C.RCV_TAX, C.RCV_MKV, " +
                        "C.REMARKS " + "FROM $@ACCESS@(($" + "(" + xSql +
                        ") A LEFT OUTER JOIN " +
                        "(SELECT N.PROD_ID, N.UNIT_PRICE, N.DISC_RATE, N.FNL_PRICE, N.TAX_RATE, N.MK_UNIT_PRICE " +
                        "FROM $@ACCESS@((" +
                        "$SLC L INNER JOIN PSC M ON (L.PSC_NUM = M.PSC_NUM)" +
                        "$@ACCESS@" + ")$ " +
                        "INNER JOIN PSC_DTL N ON (M.PSC_NUM = N.PSC_NUM)" +
                        "$@ACCESS@" + ")$ " + "WHERE L.UNIT_ID = " + unitId +
                        " AND L.SLC_NUM = '" + jobDocs1[1].replace("'", "''") + "') B " +
                        "ON (A.PROD_ID = B.PROD_ID)" + "$@ACCESS@" + ")$ " +
                        "LEFT OUTER JOIN " +
                        "(SELECT Q.PROD_ID, Q.LINE_NUM, Q.ROW_NUM, Q.UNIT_PRICE, " +
                        "Q.DISC_RATE, Q.FNL_PRICE, Q.TAX_RATE, Q.MK_UNIT_PRICE, Q.QTY, Q.VAL, " +
                        "Q.TAX, Q.MKV, Q.DELIV_QTY, Q.DELIV_VAL, Q.DELIV_TAX, Q.DELIV_MKV, Q.RCV_QTY, " +
                        "Q.RCV_VAL, Q.RCV_TAX, Q.RCV_MKV, Q.REMARKS " +
                        "FROM $@ACCESS@((" +
                        "$SLO O INNER JOIN PSO P ON (O.PSO_NUM = P.PSO_NUM)" +
                        "$@ACCESS@" + ")$ " +
                        "INNER JOIN PSO_DTL Q ON (P.PSO_NUM = Q.PSO_NUM)" +
                        "$@ACCESS@" + ")$ " + "WHERE O.UNIT_ID = " + unitId +
                        " AND O.SLO_NUM = '" + jobDocs1[3].replace("'", "''") + "') C " +
                        "ON (A.PROD_ID = C.PROD_ID)" + "$@ACCESS@" + ")$ ");
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                        entries);
                    drs1a[1] = new DeltaRecordSet(entries.getFormat());

                    for (int i = 0; i < entries.recordCount(); i++) {
                        Record backupEntry = (Record)entries.getRecord(i)
                                                            .clone();

                        // Amounts are recomputed for a new line, or when the resulting quantity is
                        // not zero. A line whose quantity falls to zero keeps its old values
                        // because it is deleted below.
                        if (entries.getRecord(i).getField("QTY").isNull() ||
                                (entries.getRecord(i).getField("NEW_QTY")
                                            .getNumber().compareTo(BigDecimal.ZERO) != 0)) {
                            backupEntry.getField("QTY")
                                       .setNumber(backupEntry.getField("NEW_QTY")
                                                             .getNumber());
                            // VAL is FNL_PRICE times QTY, rounded half up to 2 places. For
                            // example, 9.99 times 3 gives 29.97. The product is taken in double
                            // before rounding.
                            backupEntry.getField("VAL")
                                       .setNumber(new BigDecimal(
                                    backupEntry.getField("FNL_PRICE")
                                               .getDouble() *
                                    backupEntry.getField("QTY").getDouble())
                                           .setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
                            // TAX treats VAL as tax-inclusive: VAL times rate divided by (1 +
                            // rate). For example, VAL 113.00 at rate 0.13 gives 13.00.
                            backupEntry.getField("TAX")
                                       .setNumber(new BigDecimal(
                                    (backupEntry.getField("VAL").getDouble() *
                                    backupEntry.getField("TAX_RATE").getDouble()) / (1 +
                                    backupEntry.getField("TAX_RATE").getDouble()))
                                           .setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
                            // MKV is MK_UNIT_PRICE times QTY, rounded half up to 2 places.
                            backupEntry.getField("MKV")
                                       .setNumber(new BigDecimal(
                                    backupEntry.getField("MK_UNIT_PRICE")
                                               .getDouble() *
                                    backupEntry.getField("QTY").getDouble())
                                           .setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
                        }

                        // A null QTY means the order has no line for the product, so a line is
                        // inserted (state 1). A nonzero NEW_QTY updates the line (state 2) with
                        // the original as the old record. A NEW_QTY of zero deletes the line
                        // (state 3).
                        if (entries.getRecord(i).getField("QTY").isNull()) {
                            drs1a[1].append(entries.getRecordId(i),
                                1, backupEntry, null);
                        } else if (entries.getRecord(i).getField("NEW_QTY")
                                   .getNumber().compareTo(BigDecimal.ZERO) != 0) {
                            drs1a[1].append(entries.getRecordId(i),
                                2, backupEntry,
                                (Record)entries.getRecord(i).clone());
                        } else {
                            drs1a[1].append(entries.getRecordId(i),
                                3, backupEntry, null);
                        }
                    }

                    // Box-item lines count boxes rather than pieces. Each added box counts +1 and
                    // each removed box counts -1. Only boxes with BXI_ENABLED = 'T' take part.
                    // Boxes are grouped by class, colour, edition, EGN_STR, SAT_ID and total
                    // quantity per box.
                    xSql = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX " +
                        "FROM (SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS BOX " +
                        "FROM BOX WHERE BXI_ENABLED = 'T'" +
                        ((boxCodes.length() > 0)
                        ? (" AND BOX_CODE IN ('" + boxCodes + "') ")
                        : " AND 1 = 2 ") + "UNION ALL " +
                        "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, -1 AS BOX " +
                        "FROM BOX WHERE BXI_ENABLED = '" +
                        "T" + "'" +
                        ((codes.length() > 0)
                        ? (" AND BOX_CODE IN ('" + codes + "') ")
                        : " AND 1 = 2 ") +
                        ") A GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY ";
                    // Existing box-item lines are matched on class, colour, edition and EGN_STR
                    // only. SAT_ID and UNIT_QTY take no part in the join.
                    ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX + $IIF$(C.PROD_CLS_ID IS NULL, 0, C.BOX) AS NEW_BOX, " +
                        "C.LINE_NUM, C.BOX, C.DELIV_BOX, C.RCV_BOX, C.REMARKS " +
                        "FROM (" + xSql + ") A LEFT OUTER JOIN " +
                        "(SELECT Q.PROD_CLS_ID, Q.COLOR_ID, Q.EDITION, Q.EGN_STR, Q.SAT_ID, Q.UNIT_QTY, " +
                        "Q.LINE_NUM, Q.BOX, Q.DELIV_BOX, Q.RCV_BOX, Q.REMARKS " +
                        "FROM $@ACCESS@((" +
                        "$SLO O INNER JOIN PSO P ON (O.PSO_NUM = P.PSO_NUM)" +
                        "$@ACCESS@" + ")$ " +
                        "INNER JOIN PSO_BXI Q ON (P.PSO_NUM = Q.PSO_NUM)" +
                        "$@ACCESS@" + ")$ " + "WHERE O.UNIT_ID = " + unitId +
                        " AND O.SLO_NUM = '" + jobDocs1[3].replace("'", "''") + "') C " +
                        "ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND " +
                        "A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR) ");
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), cls);
                    drs1a[2] = new DeltaRecordSet(cls.getFormat());

                    for (int i = 0; i < cls.recordCount(); i++) {
                        Record backupCls = (Record)cls.getRecord(i).clone();

                        // BOX takes NEW_BOX for a new line or a nonzero total. The state choice
                        // below follows the same insert, update and delete rule as the product
                        // lines.
                        if (cls.getRecord(i).getField("BOX").isNull() ||
                                (cls.getRecord(i).getField("NEW_BOX")
                                        .getNumber().compareTo(BigDecimal.ZERO) != 0)) {
                            backupCls.getField("BOX")
                                     .setNumber(backupCls.getField("NEW_BOX")
                                                         .getNumber());
                        }

                        if (cls.getRecord(i).getField("BOX").isNull()) {
                            drs1a[2].append(cls.getRecordId(i),
                                1, backupCls, null);
                        } else if (cls.getRecord(i).getField("NEW_BOX")
                                      .getNumber().compareTo(BigDecimal.ZERO) != 0) {
                            drs1a[2].append(cls.getRecordId(i),
                                2, backupCls,
                                (Record)cls.getRecord(i).clone());
                        } else {
                            drs1a[2].append(cls.getRecordId(i),
                                3, backupCls, null);
                        }
                    }

                    // Header, product lines and box lines are sent to the order in one modify
                    // call.
                    if (!salesOrderHome.modify(new Object[] { unitId, jobDocs1[3] },
                                drs1a, irs, drs1, message)) {
                        throw new Exception((String)message.value);
                    }
                } else if (jobDocs1[2].equals("IBO")) {
                    hrs.value = new RecordSet[] { header, null, null };

                    if (internalOrderHome == null) {
                        internalOrderHome = (InternalOrderHome)WaiterFactory
                            .getWaiter(InternalOrderHome.class);
                    }

                    if (!internalOrderHome.get(new Object[] { unitId, jobDocs1[3] },
                                hrs, message)) {
                        throw new Exception((String)message.value);
                    }

                    DeltaRecordSet[] drs1a = new DeltaRecordSet[3];
                    drs1a[0] = new DeltaRecordSet(header.getFormat());

                    Record backupHeader = (Record)header.getRecord(0).clone();
                    drs1a[0].append(0, 2, backupHeader,
                        (Record)backupHeader.clone());

                    String xSql = "SELECT A.PROD_ID, SUM(A.QTY) AS QTY FROM " +
                        "(SELECT B.PROD_ID, B.QTY " +
                        "FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
                        ((boxCodes.length() > 0)
                        ? ("WHERE A.BOX_CODE IN ('" + boxCodes + "') ")
                        : "WHERE 1 = 2 ") + "UNION ALL " +
                        "SELECT B.PROD_ID, -B.QTY " +
                        "FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
                        ((codes.length() > 0)
                        ? ("WHERE A.BOX_CODE IN ('" + codes + "') ")
                        : "WHERE 1 = 2 ") + ") A GROUP BY A.PROD_ID ";
                    // As for SLO, NEW_QTY adds the net box quantity to any existing IBO line, and
                    // price fields fall back to IBC_DTL when there is no line.
                    ns.prepare("SELECT A.PROD_ID, C.LINE_NUM, C.ROW_NUM, " +
                        "$IIF$(C.PROD_ID IS NULL, B.UNIT_PRICE, C.UNIT_PRICE) AS UNIT_PRICE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.DISC_RATE, C.DISC_RATE) AS DISC_RATE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.FNL_PRICE, C.FNL_PRICE) AS FNL_PRICE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.TAX_RATE, C.TAX_RATE) AS TAX_RATE, " +
                        "$IIF$(C.PROD_ID IS NULL, B.MK_UNIT_PRICE, C.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
                        "A.QTY + $IIF$(C.PROD_ID IS NULL, 0, C.QTY) AS NEW_QTY, C.QTY, " +
                        "C.VAL, C.TAX, C.MKV, C.DELIV_QTY, C.DELIV_VAL, C.DELIV_TAX, " +
                        "C.DELIV_MKV, C.RCV_QTY, C.RCV_VAL, C.RCV_TAX, C.RCV_MKV, " +
                        "C.REMARKS " + "FROM $@ACCESS@(($" + "(" + xSql +
                        ") A LEFT OUTER JOIN " +
                        "(SELECT M.PROD_ID, M.UNIT_PRICE, M.DISC_RATE, M.FNL_PRICE, M.TAX_RATE, M.MK_UNIT_PRICE " +
                        "FROM IBC L INNER JOIN IBC_DTL M ON (L.UNIT_ID = M.UNIT_ID AND L.IBC_NUM = M.IBC_NUM) " +
                        "WHERE L.UNIT_ID = " + unitId + " AND L.IBC_NUM = '" +
                        jobDocs1[1].replace("'", "''") + "') B " + "ON (A.PROD_ID = B.PROD_ID)" +
                        "$@ACCESS@" + ")$ " + "LEFT OUTER JOIN " +
                        "(SELECT P.PROD_ID, P.LINE_NUM, P.ROW_NUM, P.UNIT_PRICE, " +
                        "P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, P.QTY, P.VAL, " +
                        "P.TAX, P.MKV, P.DELIV_QTY, P.DELIV_VAL, P.DELIV_TAX, P.DELIV_MKV, P.RCV_QTY, " +
                        "P.RCV_VAL, P.RCV_TAX, P.RCV_MKV, P.REMARKS " +
                        "FROM IBO O INNER JOIN IBO_DTL P ON (O.UNIT_ID = P.UNIT_ID AND O.IBO_NUM = P.IBO_NUM) " +
                        "WHERE O.UNIT_ID = " + unitId + " AND O.IBO_NUM = '" +
                        jobDocs1[3].replace("'", "''") + "') C " +
                        "ON (A.PROD_ID = C.PROD_ID)" + "$@ACCESS@" + ")$ ");
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                        entries);
                    drs1a[1] = new DeltaRecordSet(entries.getFormat());

                    for (int i = 0; i < entries.recordCount(); i++) {
                        Record backupEntry = (Record)entries.getRecord(i)
                                                            .clone();

                        // The same recompute and state rules apply as for SLO lines. VAL =
                        // FNL_PRICE times QTY, and TAX = VAL times rate divided by (1 + rate),
                        // each rounded to 2 places.
                        if (entries.getRecord(i).getField("QTY").isNull() ||
                                (entries.getRecord(i).getField("NEW_QTY")
                                            .getNumber().compareTo(BigDecimal.ZERO) != 0)) {
                            backupEntry.getField("QTY")
                                       .setNumber(backupEntry.getField("NEW_QTY")
                                                             .getNumber());
                            backupEntry.getField("VAL")
                                       .setNumber(new BigDecimal(
                                    backupEntry.getField("FNL_PRICE")
                                               .getDouble() *
                                    backupEntry.getField("QTY").getDouble())
                                           .setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
                            backupEntry.getField("TAX")
                                       .setNumber(new BigDecimal(
                                    (backupEntry.getField("VAL").getDouble() *
                                    backupEntry.getField("TAX_RATE").getDouble()) / (1 +
                                    backupEntry.getField("TAX_RATE").getDouble()))
                                           .setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
                            backupEntry.getField("MKV")
                                       .setNumber(new BigDecimal(
                                    backupEntry.getField("MK_UNIT_PRICE")
                                               .getDouble() *
                                    backupEntry.getField("QTY").getDouble())
                                           .setScale(2,
                                    BigDecimal.ROUND_HALF_UP));
                        }

                        if (entries.getRecord(i).getField("QTY").isNull()) {
                            drs1a[1].append(entries.getRecordId(i),
                                1, backupEntry, null);
                        } else if (entries.getRecord(i).getField("NEW_QTY")
                                   .getNumber().compareTo(BigDecimal.ZERO) != 0) {
                            drs1a[1].append(entries.getRecordId(i),
                                2, backupEntry,
                                (Record)entries.getRecord(i).clone());
                        } else {
                            drs1a[1].append(entries.getRecordId(i),
                                3, backupEntry, null);
                        }
                    }

                    xSql = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX " +
                        "FROM (SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS BOX " +
                        "FROM BOX WHERE BXI_ENABLED = 'T'" +
                        ((boxCodes.length() > 0)
                        ? (" AND BOX_CODE IN ('" + boxCodes + "') ")
                        : " AND 1 = 2 ") + "UNION ALL " +
                        "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, -1 AS BOX " +
                        "FROM BOX WHERE BXI_ENABLED = '" +
                        "T" + "'" +
                        ((codes.length() > 0)
                        ? (" AND BOX_CODE IN ('" + codes + "') ")
                        : " AND 1 = 2 ") +
                        ") A GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY ";
                    ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX + $IIF$(C.PROD_CLS_ID IS NULL, 0, C.BOX) AS NEW_BOX, " +
                        "C.LINE_NUM, C.BOX, C.DELIV_BOX, C.RCV_BOX, C.REMARKS " +
                        "FROM (" + xSql + ") A LEFT OUTER JOIN " +
                        "(SELECT P.PROD_CLS_ID, P.COLOR_ID, P.EDITION, P.EGN_STR, P.SAT_ID, P.UNIT_QTY, " +
                        "P.LINE_NUM, P.BOX, P.DELIV_BOX, P.RCV_BOX, P.REMARKS " +
                        "FROM IBO O INNER JOIN IBO_BXI P ON (O.UNIT_ID = P.UNIT_ID AND O.IBO_NUM = P.IBO_NUM) " +
                        "WHERE O.UNIT_ID = " + unitId + " AND O.IBO_NUM = '" +
                        jobDocs1[3].replace("'", "''") + "') C " +
                        "ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND " +
                        "A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR) ");
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), cls);
                    drs1a[2] = new DeltaRecordSet(cls.getFormat());

                    for (int i = 0; i < cls.recordCount(); i++) {
                        Record backupCls = (Record)cls.getRecord(i).clone();

                        // Box counts follow the same insert, update and delete rule as the SLO
                        // branch.
                        if (cls.getRecord(i).getField("BOX").isNull() ||
                                (cls.getRecord(i).getField("NEW_BOX")
                                        .getNumber().compareTo(BigDecimal.ZERO) != 0)) {
                            backupCls.getField("BOX")
                                     .setNumber(backupCls.getField("NEW_BOX")
                                                         .getNumber());
                        }

                        if (cls.getRecord(i).getField("BOX").isNull()) {
                            drs1a[2].append(cls.getRecordId(i),
                                1, backupCls, null);
                        } else if (cls.getRecord(i).getField("NEW_BOX")
                                      .getNumber().compareTo(BigDecimal.ZERO) != 0) {
                            drs1a[2].append(cls.getRecordId(i),
                                2, backupCls,
                                (Record)cls.getRecord(i).clone());
                        } else {
                            drs1a[2].append(cls.getRecordId(i),
                                3, backupCls, null);
                        }
                    }

                    if (!internalOrderHome.modify(new Object[] { unitId, jobDocs1[3] },
                                drs1a, irs, drs1, message)) {
                        throw new Exception((String)message.value);
                    }
                }
            }

            // The caller gets back the delta with the job document fields filled in for records
            // that had none.
            DeltaRecordSet out = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(drs, out);
            result.value = out;

            return true;
        } catch (Exception x) {
            // Every failure, including a failed attach, detach, get or modify, is written into
            // message. The whole transaction is marked for rollback, so box links and order
            // changes made before the failure are undone together.
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        } finally {
            // A passkey the caller held before entry is left in place. Only the one granted in
            // this method is revoked, on both success and failure.
            if (!isHasPasskey) {
                sysUserHome.revokePasskey();
            }
        }
    }
}
