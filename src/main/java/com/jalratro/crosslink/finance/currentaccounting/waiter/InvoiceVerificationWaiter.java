/*
 * Handles invoice verification documents: one IVV header row plus detail rows in IVV_STB, IVV_DDT,
 * IVV_PERD and IVV_PC, always exchanged as five record sets in that order. Reads go through the
 * shared SELECT constants. add and modify save the sets with ResolveHelper and then write header
 * totals as detail sums minus deduction sums. Workflow methods move PROGRESS through PG, CN, CK
 * and PS, or flip SUSPENDED and CANCELLED, with one guarded UPDATE that must hit exactly one row;
 * they then check permission against the vendor and reload through get. All statements share the
 * TxUnit connection, and failing writes mark it for rollback.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationQuotaHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.db.ResolveHelper.Aggregate;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state. Every method reads and writes by the key {UNIT_ID, IVV_NUM} on the
 * TxUnit connection and hands results back through VariantHolder arguments. Most methods report
 * failure by returning false with errorInfo filled, while get throws RemoteException instead.
 */
public class InvoiceVerificationWaiter implements InvoiceVerificationHome {
    /**
     * Returns record sets that carry only the column layout of the five queries, with no rows. The
     * array is created when the caller passes none. A null slot in a supplied array is skipped, so
     * a caller can ask for just some of the layouts.
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */) };
            }

            // Slot order is fixed: 0 header, 1 IVV_STB, 2 IVV_DDT, 3 IVV_PERD, 4 IVV_PC. get, add
            // and modify use the same positions, so a caller can pass these sets straight to them.
            RecordSet invoice = ((RecordSet[]) recordSets.value)[0];
            RecordSet invoice_stb = ((RecordSet[]) recordSets.value)[1];
            RecordSet invoice_ddt = ((RecordSet[]) recordSets.value)[2];
            RecordSet invoice_perd = ((RecordSet[]) recordSets.value)[3];
            RecordSet invoice_pc = ((RecordSet[]) recordSets.value)[4];

            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // "WHERE 1 = 2" never matches, so the query returns no rows and loadFromResultSet
            // picks up only the columns of invoiceSelect. Each child query below uses the same
            // trick.
            stat
                    .prepare(invoiceSelect
                            + " WHERE 1 = 2");
            ResultSet rs = stat.executeQuery();
            if (invoice != null)
                RecordSetHelper.loadFromResultSet(rs, invoice);

            if (invoice_stb != null) {
                stat.prepare(invoiceStbSelect + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_stb);
            }

            if (invoice_ddt != null) {
                stat.prepare(invoiceDdtSelect + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_ddt);
            }

            if (invoice_perd != null) {
                stat.prepare(invoicePerdSelect + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_perd);
            }

            if (invoice_pc != null) {
                stat.prepare(invoicePcSelect + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_pc);
            }

            return true;
        } catch (Exception e) {
            // Any failure, such as a query that no longer matches the schema, ends here with the
            // message in errorInfo and false returned.
            ExceptionFormat.format(e, errorInfo);

            return false;
        }
    }

    /**
     * Loads one invoice and its details for the key. Returns true only when the header row exists.
     * When it does not, errorInfo gets MSG_DOC_DOES_NOT_EXIST, filled with the IVV caption and the
     * number, and the method still returns normally with false.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            // key is an Object[] with the owner unit id at index 0 and the invoice number at index
            // 1. Any other layout fails these casts and ends in the catch below.
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            /* Initializing */
            if (recordSets != null && recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */),
                        new TransientRecordSet(/* format */) };
            }
            boolean return_value = false;

            // With no holder every slot is null, so none of the child queries below run and only
            // the header query is executed.
            RecordSet invoice = recordSets != null ? ((RecordSet[]) recordSets.value)[0]
                    : null;

            RecordSet invoice_stb = recordSets != null ? ((RecordSet[]) recordSets.value)[1]
                    : null;

            RecordSet invoice_ddt = recordSets != null ? ((RecordSet[]) recordSets.value)[2]
                    : null;

            RecordSet invoice_perd = recordSets != null ? ((RecordSet[]) recordSets.value)[3]
                    : null;

            RecordSet invoice_pc = recordSets != null ? ((RecordSet[]) recordSets.value)[4]
                    : null;

            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            stat
                    .prepare(invoiceSelect
                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.IVV_NUM = :IVV_NUM");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            ResultSet rs = stat.executeQuery();
            // With a header set, existence is judged by the loaded row count; without one, by
            // whether the cursor has a first row. Example: an unknown number gives 0 rows and
            // return_value false.
            if (invoice != null) {
                RecordSetHelper.loadFromResultSet(rs, invoice);

                return_value = invoice.recordCount() > 0;
            } else
                return_value = rs.next();

            // Child sets are loaded even when the header was not found, so for a missing invoice
            // they simply come back empty.
            if (invoice_stb != null) {
                stat.prepare(invoiceStbSelect + " WHERE A.UNIT_ID = :UNIT_ID AND A.IVV_NUM = :IVV_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_stb);
            }

            if (invoice_ddt != null) {
                // The DDT and PERD selects have no table alias, so their WHERE clauses name
                // UNIT_ID and IVV_NUM bare. The STB and PC selects filter on alias A instead.
                stat.prepare(invoiceDdtSelect + " WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_ddt);
            }

            if (invoice_perd != null) {
                stat.prepare(invoicePerdSelect + " WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_perd);
            }

            if (invoice_pc != null) {
                // Before the key filter is appended, the product-class select is passed through
                // DocProductClassSQLExtender with the "IVV" formula and alias "C". "C" is the
                // alias invoicePcSelect gives to PROD_CLS.
                stat.prepare(DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("IVV"),
                        invoicePcSelect, "C")
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.IVV_NUM = :IVV_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);
                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        invoice_pc);
            }
            
            // Only the error text is set here; callers must test the boolean result to know the
            // invoice was missing.
            if (!return_value)
                errorInfo.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
                        .getDefault().getCaption("IVV"), ivv_num);
            
            return return_value;
        } catch (Exception e) {
            // Unlike the other methods, failures here escape as a RemoteException carrying the
            // formatted message, instead of being written to errorInfo.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Moves an invoice from PG to CN. After the state change and the permission check it may
     * delete zero-quantity product-class lines. For IVV_DTL_TYPE "PC" it then reconciles invoiced
     * values against STB totals, recomputes tax and bill values, refreshes header totals and
     * rebuilds IVV_STB from the IVV_PC lines. It ends by broadcasting
     * INVOICE_VERIFICATION_CONFIRMED and, when recordSets is given, reloading through get.
     */
    public boolean confirm(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            /* update */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            // The WHERE clause doubles as the precondition: the row changes only while it is PG
            // and not cancelled. A row that is missing, already confirmed or cancelled gives an
            // update count of 0 and the IllogicException below.
            stat
                    .prepare("UPDATE IVV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "PG");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_PROGRESS", "CN");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat
                    .prepare("SELECT VENDER_ID, IVV_DTL_TYPE, TAX_RATE FROM IVV WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            // The row is read after the guarded update has matched it, so the first rs.next()
            // lands on it. The TAX_RATE read here feeds the tax recalculation further down.
            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            String dtl_type = rs.getString("IVV_DTL_TYPE");
            java.math.BigDecimal tax_rate = rs.getBigDecimal("TAX_RATE");
            rs.close();

            // Permission is checked against the vendor when the invoice has one, otherwise against
            // the owner unit itself.
            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            // Validation runs after the state change is written. On denial the thrown Exception
            // reaches the catch, and its setRollback call is what keeps the PROGRESS change from
            // staying.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_CONFIRM", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* delete zero lines */
            SysParameterHome parameter_waiter = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // The parameter value is parsed as a PatternedCodeTable and looked up with the key
            // {"IVV"}. BoolStr.getBoolean of that entry decides whether zero lines are deleted.
            PatternedCodeTable ivv_parameters = new PatternedCodeTable(
                    parameter_waiter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));

            if (BoolStr.getBoolean(ivv_parameters.get(
                    new String[] { "IVV" }, null))) {
                // Zero-quantity IVV_PC lines are removed before the reconciliation query, so they
                // take no part in the quantity sums or in the rebuilt IVV_STB rows.
                stat
                        .prepare("DELETE FROM IVV_PC WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND QTY = 0");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);
                stat.executeUpdate();
            }

            // Everything from here to the notification applies only to product-class detail; other
            // detail types go straight to the broadcast.
            if (dtl_type.equals("PC")) {
                RecordSet resolveds = new RecordSet();
                // For each (STB_UNIT_ID, STB_NUM, PROD_CLS_ID) on this invoice, this sums QTY and
                // INV_VAL over the IVV_PC lines of every invoice that is not PG and not cancelled.
                // It compares those sums with STB_DTL quantity and value summed by product class.
                // Only groups whose quantities match exactly but whose values differ come back,
                // with DIFF_VAL = STB value minus invoiced value. PROGRESS was set to CN above, so
                // this invoice counts in the sums.
                stat
                        .prepare("SELECT A.STB_UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, B.VAL - A.INV_VAL AS DIFF_VAL FROM (SELECT A.STB_UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, SUM(B.QTY) AS QTY, SUM(B.INV_VAL) AS INV_VAL FROM (IVV_PC A INNER JOIN IVV_PC B ON (A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID)) INNER JOIN IVV C ON (B.UNIT_ID = C.UNIT_ID AND B.IVV_NUM = C.IVV_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.IVV_NUM = :IVV_NUM AND C.PROGRESS <> :PROGRESS AND C.CANCELLED = :CANCELLED GROUP BY A.STB_UNIT_ID, A.STB_NUM, A.PROD_CLS_ID) A INNER JOIN (SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID ) B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.QTY = B.QTY AND A.INV_VAL <> B.VAL");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);
                stat.setString("PROGRESS", "PG");
                stat.setString("CANCELLED", "F");

                RecordSetHelper.loadFromResultSet(stat.executeQuery(),
                        resolveds);

                // Example: an STB class holds QTY 10, VAL 100.00. An earlier invoice covered QTY 7
                // at 69.99 and this one covers QTY 3 at 30.00. The sums are QTY 10 and INV_VAL
                // 99.99, so DIFF_VAL is 0.01 and this invoice's line becomes 30.01, which makes
                // the invoiced total equal the STB value.
                for (int i = 0; i < resolveds.recordCount(); i++) {
                    Record resolved = resolveds.getRecord(i);

                    String stb_num = resolved.getField("STB_NUM").getString();
                    java.math.BigDecimal stb_unit_id = resolved.getField(
                            "STB_UNIT_ID").getNumber();
                    java.math.BigDecimal prod_cls_id = resolved.getField(
                            "PROD_CLS_ID").getNumber();

                    // The whole difference goes onto this invoice's own line for the group; lines
                    // of other invoices are not touched.
                    stat
                            .prepare("UPDATE IVV_PC SET INV_VAL = INV_VAL + :DIFF_VAL WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM AND PROD_CLS_ID = :PROD_CLS_ID");
                    stat.setBigDecimal("UNIT_ID", owner_id);
                    stat.setString("IVV_NUM", ivv_num);
                    stat.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                    stat.setString("STB_NUM", stb_num);
                    stat.setBigDecimal("PROD_CLS_ID", prod_cls_id);
                    stat.setBigDecimal("DIFF_VAL", resolved
                            .getField("DIFF_VAL").getNumber());

                    stat.executeUpdate();

                    // Recomputes the adjusted line from its new INV_VAL, treating INV_VAL as
                    // tax-inclusive. BILL_VAL = INV_VAL / (1 + rate). TAX = INV_VAL * rate / (1 +
                    // rate), plus ADJ_VAL with null counted as 0. Both are rounded to 2 places.
                    // Example: rate 0.13, INV_VAL 113 and no ADJ_VAL give BILL_VAL 100.00 and TAX
                    // 13.00.
                    stat
                            .prepare("UPDATE IVV_PC SET BILL_VAL = $ROUND$(INV_VAL / (1 + :TAX_RATE_1), 2), TAX = $ROUND$(((INV_VAL * :TAX_RATE_2) / (1 + :TAX_RATE_3)) + $IIF$(ADJ_VAL IS NULL, 0, ADJ_VAL), 2) WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM AND PROD_CLS_ID = :PROD_CLS_ID");

                    stat.setBigDecimal("UNIT_ID", owner_id);
                    stat.setString("IVV_NUM", ivv_num);
                    stat.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                    stat.setString("STB_NUM", stb_num);
                    stat.setBigDecimal("PROD_CLS_ID", prod_cls_id);
                    // The same rate is bound three times because the statement text uses three
                    // separately named placeholders for it.
                    stat.setBigDecimal("TAX_RATE_1", tax_rate);
                    stat.setBigDecimal("TAX_RATE_2", tax_rate);
                    stat.setBigDecimal("TAX_RATE_3", tax_rate);

                    stat.executeUpdate();
                }

                // One resolver serves both the header-total refresh and the IVV_STB rebuild; only
                // its table is switched between the two.
                ResolveHelper invoice_pc_resolver = new ResolveHelper();
                invoice_pc_resolver.db = TxUnit.getConnection();

                // Header totals are recalculated only when at least one line was adjusted;
                // otherwise the stored totals stay as they were.
                if (resolveds.recordCount() > 0) {
                    invoice_pc_resolver.table = "IVV_PC";

                    HashMap fk = new HashMap();

                    fk.put("UNIT_ID", owner_id);
                    fk.put("IVV_NUM", ivv_num);

                    invoice_pc_resolver.foreignKeyValues = fk;

                    // aggregate returns its sums in the order of this array, so index 0 is the TAX
                    // sum and index 2 the BILL_VAL sum used in the UPDATE below.
                    Object[] aggregated_pc = invoice_pc_resolver.aggregate(new Aggregate[] {
                            new Aggregate(0, "TAX",
                                    "TTL_TAX"),
                            new Aggregate(0, "INV_VAL",
                                    "TTL_INV_VAL"),
                            new Aggregate(0, "BILL_VAL",
                                    "TTL_BILL_VAL") }, "IVV");

                    // The zero defaults cover an invoice without deduction lines, where SUM over
                    // no rows gives NULL.
                    java.math.BigDecimal ddt_tax = BigDecimal.ZERO;
                    java.math.BigDecimal ddt_bill_val = BigDecimal.ZERO;

                    stat
                            .prepare("SELECT SUM(TAX) AS TAXSUM, SUM(BILL_VAL) AS BILLSUM FROM IVV_DDT WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
                    stat.setBigDecimal("UNIT_ID", owner_id);
                    stat.setString("IVV_NUM", ivv_num);
                    ResultSet ddt_rs = stat.executeQuery();
                    if (ddt_rs.next()) {
                        if (ddt_rs.getBigDecimal("TAXSUM") != null) ddt_tax = ddt_rs.getBigDecimal("TAXSUM");
                        if (ddt_rs.getBigDecimal("BILLSUM") != null) ddt_bill_val = ddt_rs.getBigDecimal("BILLSUM");
                    }
                    ddt_rs.close();

                    stat
                            .prepare("UPDATE IVV SET TTL_TAX = :TTL_TAX, TTL_BILL_VAL = :TTL_BILL_VAL WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
                    // Header tax and bill totals are the product-class sums minus the deduction
                    // sums. Example: TAX 13.00 on the lines and 1.30 in IVV_DDT gives TTL_TAX
                    // 11.70.
                    stat.setBigDecimal("TTL_TAX", ((BigDecimal) aggregated_pc[0]).subtract(ddt_tax));
                    stat.setBigDecimal("TTL_BILL_VAL", ((BigDecimal) aggregated_pc[2]).subtract(ddt_bill_val));
                    stat.setBigDecimal("UNIT_ID", owner_id);
                    stat.setString("IVV_NUM", ivv_num);
                    stat.executeUpdate();
                }

                RecordSet pc_stbs = new RecordSet();

                // Groups this invoice's IVV_PC lines per STB. DISC_RATE is INV_VAL over SELL_VAL
                // rounded to 2 places, or 1 when SELL_VAL sums to 0, which keeps the division away
                // from zero. Example: SELL_VAL 200 and INV_VAL 170 give 0.85.
                stat
                        .prepare("SELECT A.UNIT_ID, A.IVV_NUM, A.STB_UNIT_ID, A.STB_NUM, SUM(A.SELL_VAL) AS SELL_VAL, SUM(A.INV_VAL) AS INV_VAL, $IIF$(SUM(A.SELL_VAL) = 0, 1, $ROUND$(SUM(A.INV_VAL)/SUM(A.SELL_VAL), 2)) AS DISC_RATE, SUM(A.ADJ_VAL) AS ADJ_VAL, SUM(A.BILL_VAL) AS BILL_VAL, SUM(A.TAX) AS TAX FROM IVV_PC A WHERE A.UNIT_ID = :UNIT_ID AND A.IVV_NUM = :IVV_NUM GROUP BY A.UNIT_ID, A.IVV_NUM, A.STB_UNIT_ID, A.STB_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);
                RecordSetHelper.loadFromResultSet(stat.executeQuery(), pc_stbs);

                // The grouped rows are written to IVV_STB through the resolver. redo deletes
                // IVV_STB rows again for PC invoices, so these rows exist only while the invoice
                // is past PG.
                if (pc_stbs.recordCount() > 0) {
                    invoice_pc_resolver.table = "IVV_STB";
                    DeltaRecordSet deltas = new DeltaRecordSet(pc_stbs
                            .getFormat());
                    for (int i = 0; i < pc_stbs.recordCount(); i++) {
                        deltas.setTrace(false);
                        Record record = pc_stbs.getRecord(i);
                        // Each grouped row is appended with a clone of the record on both sides,
                        // with tracing turned off only for the append.
                        deltas.append(0,
                                1, (Record) record
                                        .clone(), (Record) record.clone());
                        deltas.setTrace(true);
                    }

                    // Reached only when there is at least one grouped row. An invoice whose PC
                    // lines were all deleted as zero lines leaves IVV_STB untouched.
                    invoice_pc_resolver.save(deltas);
                }
            }

            /* notify */
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast("INVOICE_VERIFICATION_CONFIRMED", owner_id,
                            scope_id, new Object[] { ivv_num },
                            "UNIT_ID=" + owner_id + ";IVV_NUM=" + ivv_num);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            // This failure path is shared by the workflow methods. The exception text goes into
            // errorInfo, and the transaction is marked for rollback so the guarded UPDATE and any
            // detail changes are undone. Then false is returned.
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a confirmed invoice back from CN to PG after the permission check. For product-class
     * invoices it also deletes the IVV_STB rows, which confirm rebuilds on the next confirmation.
     */
    public boolean redo(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            /* update */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            // Only a CN, non-cancelled row matches; anything else, including an already checked
            // invoice, fails with MSG_DOC_CAN_NOT_BE_REDONE. SUSPENDED is not tested here.
            stat
                    .prepare("UPDATE IVV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "CN");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_PROGRESS", "PG");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat
                    .prepare("SELECT VENDER_ID,IVV_DTL_TYPE FROM IVV WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            String dtl_type = rs.getString("IVV_DTL_TYPE");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_REDO", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* delete stbs */
            if (dtl_type.equals("PC")) {
                // Only the STB summary rows are removed. IVV_PC lines, including any INV_VAL
                // adjustments confirm made, stay as they are.
                stat
                        .prepare("DELETE FROM IVV_STB WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);

                stat.executeUpdate();
            }

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a CN invoice to CK and stamps the session user as checker, with the time from
     * SysInformationHome. It then broadcasts INVOICE_VERIFICATION_CHECKED, writes an audit entry
     * and reloads when recordSets is given.
     */
    public boolean check(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            /* update */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            // Requires PROGRESS CN, SUSPENDED F and CANCELLED F, so a suspended invoice cannot be
            // checked until it is resumed.
            stat
                    .prepare("UPDATE IVV SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "CN");
            stat.setString("SUSPENDED", "F");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_PROGRESS", "CK");
            // The checker id is the USER_ID topic of the calling session, cast to BigDecimal; the
            // same topic supplies ACCK_ID in post.
            stat.setBigDecimal("CHKR_ID", (java.math.BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            stat.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat.prepare("SELECT VENDER_ID FROM IVV "
                    + "WHERE UNIT_ID = :UNIT_ID " + "AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_CHECK", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* notify */
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast("INVOICE_VERIFICATION_CHECKED", owner_id,
                            scope_id, new Object[] { ivv_num },
                            "UNIT_ID=" + owner_id + ";IVV_NUM=" + ivv_num);

            /* audit */
            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };

            // The audit arguments are the session's OWNER_CODE topic and the invoice number, the
            // same pair every audited action in this class records.
            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_CHECK", auditArguments);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses check: moves CK back to CN and clears CHKR_ID and CHK_TIME, then checks permission
     * and audits. Like check, it refuses suspended or cancelled invoices.
     */
    public boolean uncheck(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            // The checker columns are nulled in the same statement as the state change, so a CN
            // row never keeps a stale checker.
            stat
                    .prepare("UPDATE IVV SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "CK");
            stat.setString("SUSPENDED", "F");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_PROGRESS", "CN");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat.prepare("SELECT VENDER_ID FROM IVV "
                    + "WHERE UNIT_ID = :UNIT_ID " + "AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_UNCHECK", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* audit */
            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_UNCHECK", auditArguments);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Sets SUSPENDED to T on an invoice that is not in PS, not already suspended and not
     * cancelled, then checks permission and audits. PROGRESS is left unchanged, so after resume
     * the invoice is back at the same step.
     */
    public boolean suspend(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            /* suspend */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            // PROGRESS <> PS keeps posted invoices from being suspended. The SUSPENDED = F test
            // makes a second suspend fail instead of quietly succeeding.
            stat
                    .prepare("UPDATE IVV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "PS");
            stat.setString("SUSPENDED", "F");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_SUSPENDED", "T");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat.prepare("SELECT VENDER_ID FROM IVV "
                    + "WHERE UNIT_ID = :UNIT_ID " + "AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_SUSPEND", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* audit */
            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_SUSPEND", auditArguments);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Clears SUSPENDED. The only precondition is that the invoice is currently suspended, so it
     * succeeds whatever PROGRESS or CANCELLED hold.
     */
    public boolean resume(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            /* resume */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            stat
                    .prepare("UPDATE IVV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND SUSPENDED = :SUSPENDED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("SUSPENDED", "T");
            stat.setString("NEW_SUSPENDED", "F");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat.prepare("SELECT VENDER_ID FROM IVV "
                    + "WHERE UNIT_ID = :UNIT_ID " + "AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_RESUME", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* audit */
            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_RESUME", auditArguments);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a CK invoice to PS, sets EFFECTIVE to T and records the session user and current time
     * as ACCK_ID and POST_TIME. For "SB" and "PC" detail it then checks and consumes quota per
     * STB. Afterwards it runs WedgeManager under this method's name, broadcasts
     * INVOICE_VERIFICATION_POSTED and audits.
     */
    public boolean post(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];

            String ivv_num = (String) ((Object[]) key)[1];

            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            /* post */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // Requires CK, not suspended and not cancelled. EFFECTIVE changes together with
            // PROGRESS; unpost sets both back.
            stat
                    .prepare("UPDATE IVV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME  WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "CK");
            stat.setString("SUSPENDED", "F");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_PROGRESS", "PS");
            stat.setString("NEW_EFFECTIVE", "T");
            stat.setBigDecimal("ACCK_ID", (java.math.BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            stat.setTimestamp("POST_TIME", new Timestamp(now.getTime()));

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat
                    .prepare("SELECT VENDER_ID, IVV_DTL_TYPE FROM IVV WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            ResultSet rs = stat.executeQuery();
            rs.next();
            String dtl_type = rs.getString("IVV_DTL_TYPE");
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_POST", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            // Quota work happens only for the "SB" and "PC" detail types; other types post without
            // touching InvoiceVerificationQuotaHome.
            if (dtl_type.equals("SB") || dtl_type.equals("PC")) {
                /* check quota */
                InvoiceVerificationQuotaHome ivq = WaiterFactory
                        .getWaiter(InvoiceVerificationQuotaHome.class);

                if (dtl_type.equals("PC")) {
                    // For PC invoices each IVV_PC line is checked through checkProductClass
                    // against its STB before any quota is consumed, and the first refusal throws
                    // and rolls back the post. An STB with several classes is checked once per
                    // line.
                    stat
                            .prepare("SELECT STB_UNIT_ID, STB_NUM FROM IVV_PC WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
                    stat.setBigDecimal("UNIT_ID", owner_id);
                    stat.setString("IVV_NUM", ivv_num);

                    ResultSet pc_rs = stat.executeQuery();

                    while (pc_rs.next()) {
                        if (!ivq.checkProductClass(owner_id, pc_rs
                                .getBigDecimal("STB_UNIT_ID"), pc_rs
                                .getString("STB_NUM"), ivv_num, errorInfo)) {
                            throw new Exception(errorInfo.value);
                        }
                    }
                }

                // Quota is consumed once per IVV_STB row, for that row's INV_VAL. For PC invoices
                // these are the rows confirm built by grouping IVV_PC lines.
                stat
                        .prepare("SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, B.DR_TYPE, A.STB_NUM, B.FSCL_DATE, A.INV_VAL, A.SELL_VAL, A.DISC_RATE, A.BILL_VAL, A.ADJ_VAL, A.TAX, A.REMARKS FROM ((IVV_STB A LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN STB B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM )) "
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.IVV_NUM = :IVV_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);

                rs = stat.executeQuery();

                while (rs.next()) {
                    if (!ivq.consume(owner_id, rs.getBigDecimal("STB_UNIT_ID"),
                            rs.getString("STB_NUM"), ivv_num, rs
                                    .getBigDecimal("INV_VAL"), errorInfo)) {
                        throw new Exception(errorInfo.value);
                    }
                }
            }

            // Runs after quota consumption and before the notification, receiving the same key.
            // Anything it throws reaches the catch and rolls back the whole post.
            WedgeManager.run(
                    "com.jalratro.crosslink.finance.currentaccounting.waiter.InvoiceVerificationWaiter.post",
                    key);

            /* notify */
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast("INVOICE_VERIFICATION_POSTED", owner_id,
                            scope_id, new Object[] { ivv_num },
                            "UNIT_ID=" + owner_id + ";IVV_NUM=" + ivv_num);

            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };
            /* audit */
            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_POST", auditArguments);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a PS invoice back to CK, sets EFFECTIVE to F and clears ACCK_ID and POST_TIME. It then
     * gives back the quota post consumed and audits. Unlike post, it does not require SUSPENDED =
     * F and sends no broadcast.
     */
    public boolean unpost(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            /* unpost */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            stat
                    .prepare("UPDATE IVV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = NULL, POST_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "PS");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_PROGRESS", "CK");
            stat.setString("NEW_EFFECTIVE", "F");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat
                    .prepare("SELECT VENDER_ID, IVV_DTL_TYPE FROM IVV WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            
            ResultSet rs = stat.executeQuery();
            rs.next();
            String dtl_type = rs.getString("IVV_DTL_TYPE");
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;
            
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_UNPOST", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            // Uses the same IVV_STB query as post, so the amounts returned mirror those consumed,
            // as long as the rows have not changed in between.
            if (dtl_type.equals("SB") || dtl_type.equals("PC")) {
                /* consume back quota */
                InvoiceVerificationQuotaHome ivq = WaiterFactory
                        .getWaiter(InvoiceVerificationQuotaHome.class);

                stat
                        .prepare("SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, B.DR_TYPE, A.STB_NUM, B.FSCL_DATE, A.INV_VAL, A.SELL_VAL, A.DISC_RATE, A.BILL_VAL, A.ADJ_VAL, A.TAX, A.REMARKS FROM ((IVV_STB A LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN STB B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM )) "
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.IVV_NUM = :IVV_NUM");
                stat.setBigDecimal("UNIT_ID", owner_id);
                stat.setString("IVV_NUM", ivv_num);

                rs = stat.executeQuery();

                while (rs.next()) {
                    // Passing the negated INV_VAL reverses the consume made by post. Example: a
                    // row that consumed 500.00 on post is consumed as -500.00 here.
                    if (!ivq.consume(owner_id, rs.getBigDecimal("STB_UNIT_ID"),
                            rs.getString("STB_NUM"), ivv_num, rs
                                    .getBigDecimal("INV_VAL").negate(),
                            errorInfo)) {
                        throw new Exception(errorInfo.value);
                    }
                }
            }

            /* audit */
            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_UNPOST", auditArguments);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Marks an invoice cancelled when it is PG, CN or CK and not already cancelled. A PS invoice
     * has to go back to CK through unpost before it can be abolished. Only CANCELLED changes, so
     * PROGRESS keeps its value.
     */
    public boolean abolish(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            /* abolish */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());

            stat
                    .prepare("UPDATE IVV SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROG_1", "PG");
            stat.setString("PROG_2", "CN");
            stat.setString("PROG_3", "CK");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_CANCELLED", "T");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat.prepare("SELECT VENDER_ID FROM IVV WHERE UNIT_ID = :UNIT_ID "
                    + "AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_ABOLISH", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* audit */
            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_ABOLISH", auditArguments);

            /* return */
            return recordSets != null ? WaiterFactory.getWaiter(InvoiceVerificationHome.class)
                    .get(key, recordSets, errorInfo)
                    : true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Loads the session owner's invoice headers into the record set in recordSetHolder. Rows are
     * filtered by the caller's parameters, by the vendors the user may view and by the user's
     * starting date.
     */
    public boolean list(Object parameters,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            
            // The FINANCE.INVOICE attribute check runs before any query is built; if it throws,
            // the catch returns false with its message.
            AttributeJudger
                    .checkEnabled("FINANCE.INVOICE");
            
            // The holder must already contain a RecordSet; list fills it and never creates one.
            RecordSet invoice = (RecordSet) recordSetHolder.value;

            // Maps the field names a caller can filter on to the aliased columns of the SELECT
            // below. The map is handed to composeSql together with parameters.
            HashMap field_map = new HashMap();
            field_map.put("UNIT_ID", "A.UNIT_ID");
            field_map.put("IVV_NUM", "A.IVV_NUM");
            field_map.put("DOC_DATE", "A.DOC_DATE");
            field_map.put("FSCL_DATE", "A.FSCL_DATE");
            field_map.put("IVV_TYPE", "A.IVV_TYPE");
            field_map.put("VENDER_ID", "A.VENDER_ID");
            field_map.put("VENDER_NUM", "H.UNIT_NUM");
            field_map.put("VENDER_NAME", "G.UNIT_NAME");
            field_map.put("IVV_DTL_TYPE", "A.IVV_DTL_TYPE");
            field_map.put("TTL_DDT_VAL", "A.TTL_DDT_VAL");
            field_map.put("TTL_INV_VAL", "A.TTL_INV_VAL");
            field_map.put("TAX_RATE", "A.TAX_RATE");
            field_map.put("TTL_TAX", "A.TTL_TAX");
            field_map.put("EX_INV_NUM", "A.EX_INV_NUM");
            field_map.put("OPR_ID", "A.OPR_ID");
            field_map.put("OPR_NUM", "C.PRSNL_NUM");
            field_map.put("OPR_NAME", "B.FULL_NAME");
            field_map.put("OP_TIME", "A.OP_TIME");
            field_map.put("CHKR_ID", "A.CHKR_ID");
            field_map.put("CHKR_NUM", "E.PRSNL_NUM");
            field_map.put("CHKR_NAME", "D.FULL_NAME");
            field_map.put("CHK_TIME", "A.CHK_TIME");
            field_map.put("ACCK_ID", "A.ACCK_ID");
            field_map.put("ACCK_NUM", "K.PRSNL_NUM");
            field_map.put("ACCK_NAME", "F.FULL_NAME");
            field_map.put("POST_TIME", "A.POST_TIME");
            field_map.put("EFFECTIVE", "A.EFFECTIVE");
            field_map.put("PROGRESS", "A.PROGRESS");
            field_map.put("SUSPENDED", "A.SUSPENDED");
            field_map.put("CANCELLED", "A.CANCELLED");
            field_map.put("REMARKS", "A.REMARKS");

            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // The base condition always limits rows to the session owner's UNIT_ID, which is bound
            // only after composeSql.
            StringBuffer condition = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            java.math.BigDecimal owner_id = (java.math.BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID");

            SysUserPaHome sup_waiter = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            VariantHolder can_list_all = new VariantHolder();
            VariantHolder authorized_venders = new VariantHolder();

            // examine reports whether the user may see all vendors and, if not, which vendor ids
            // are allowed.
            if (!sup_waiter.examine(null, "INVOICE_VERIFICATION_VIEW",
                    can_list_all, authorized_venders, errorInfo))
                throw new Exception(errorInfo.value);

            // Allowed vendor ids are written into the SQL as literal numbers. Example: ids 12 and
            // 15 give "A.VENDER_ID IN (12,15)".
            if (!((Boolean) can_list_all.value).booleanValue()) {
                java.math.BigDecimal[] vender_ids = (java.math.BigDecimal[]) authorized_venders.value;

                if (condition.length() > 0)
                    condition.append(" AND ");

                condition.append("A.VENDER_ID IN (");

                for (int i = 0; i < vender_ids.length; i++) {
                    if (i > 0)
                        condition.append(",");

                    condition.append(vender_ids[i]);
                }

                condition.append(")");
            }

            // A non-null starting date from getStartingDate adds a lower bound on DOC_DATE; a null
            // date adds no bound.
            VariantHolder startingDateHolder = new VariantHolder();
            if (!sup_waiter.getStartingDate(null, startingDateHolder, errorInfo))
                throw new Exception(errorInfo.value);
            if (startingDateHolder.value != null) {
                if (condition.length() > 0) {
                    condition.append(" AND ");
                }
                // The date goes in as an eight-digit yyyyMMdd literal inside $STRTODATE$, so only
                // the calendar day counts, not the time of day.
                condition
                        .append("(A.DOC_DATE >= $STRTODATE$('"
                                + new SimpleDateFormat("yyyyMMdd")
                                        .format((Date) startingDateHolder.value)
                                + "'))");
            }

            // composeSql combines the fixed SELECT, which has the same columns and joins as
            // invoiceSelect, with condition and with the caller's parameters mapped through
            // field_map. It then prepares stat with the result.
            ProvideHelper
                    .composeSql(
                            stat,
                            "SELECT A.UNIT_ID, A.IVV_NUM, A.DOC_DATE, A.FSCL_DATE, A.IVV_TYPE, A.VENDER_ID, H.UNIT_NUM AS VENDER_NUM, G.UNIT_NAME AS VENDER_NAME,A.IVV_DTL_TYPE, A.TTL_QTY, A.TTL_SELL_VAL, A.TTL_ADJ_VAL, A.TTL_DDT_VAL, A.TTL_INV_VAL,A.TTL_BILL_VAL, A.TAX_RATE, A.TTL_TAX, A.EX_INV_NUM, A.OPR_ID, C.PRSNL_NUM AS OPR_NUM, B.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, E.PRSNL_NUM AS CHKR_NUM, D.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, F.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM ((((((((IVV A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.OPR_ID = C.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.CHKR_ID = D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.UNIT_ID = E.OWNER_ID AND A.CHKR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.ACCK_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.ACCK_ID = K.PRSNL_ID))LEFT OUTER JOIN SYS_UNIT G ON (A.VENDER_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (A.UNIT_ID = H.OWNER_ID AND A.VENDER_ID = H.UNIT_ID)) ",
                            condition.toString(), "", "", "A.IVV_NUM",
                            parameters, field_map);

            // :UNIT_ID can be bound only after composeSql has prepared the full statement text.
            stat.setBigDecimal("UNIT_ID", owner_id);
            
            RecordSetHelper.loadFromResultSet(stat.executeQuery(), invoice);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);

            return false;
        }
    }

    /**
     * Inserts a new invoice from five delta sets in the standard slot order. It checks permission,
     * draws or takes the number and fills header defaults. It then saves the header and each
     * non-empty child set, derives header totals from child sums minus deductions and writes them.
     * The saved sets come back in recordSets and the new key in keyHolder.
     */
    public boolean add(Object key, Object input,
            VariantHolder<Object> keyHolder, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            DeltaRecordSet invoice = ((DeltaRecordSet[]) input)[0];
            DeltaRecordSet invoice_stb = ((DeltaRecordSet[]) input)[1];
            DeltaRecordSet invoice_ddt = ((DeltaRecordSet[]) input)[2];
            DeltaRecordSet invoice_perd = ((DeltaRecordSet[]) input)[3];
            DeltaRecordSet invoice_pc = ((DeltaRecordSet[]) input)[4];

            // The header set must hold exactly one record in state 1; anything else is rejected
            // with IllegalArgumentException before any work is done.
            if (invoice.recordCount() != 1
                    || invoice.getState(0) != 1)
                throw new IllegalArgumentException();

            // The owner always comes from the session's OWNER_ID topic, never from key.
            java.math.BigDecimal owner_id = (java.math.BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID");
            java.math.BigDecimal zero = java.math.BigDecimal.ZERO;
            
            // Permission is scoped to the vendor given on the new header, or to the owner when
            // VENDER_ID is null.
            java.math.BigDecimal vender_id;
            if (!invoice.getNewRecord(0).getField("VENDER_ID").isNull()) {
                vender_id = invoice.getNewRecord(0).getField("VENDER_ID").getNumber();	
            }else {
            	vender_id = owner_id;
            }

		 // Validating
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_ADD", vender_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }
            
            String ivv_num = null;

            // When there is no key, or no number at key[1], a new number is drawn from
            // SysRefNumberHome under "IVV_NUM" for the owner. Otherwise the caller's number is
            // used as given.
            if (key == null || ((Object[]) key)[1] == null)
                ivv_num = (String) WaiterFactory
                        .getWaiter(SysRefNumberHome.class).fetch("IVV_NUM", owner_id, 1);
            else
                ivv_num = (String) ((Object[]) key)[1];

            // The key handed back is always {session owner, chosen number}.
            keyHolder.value = new Object[] { owner_id, ivv_num };

            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            // Header fields the client cannot decide are overwritten here. DOC_DATE and OP_TIME
            // become now, every total starts at 0 and the operator comes from the session. The
            // document starts as PG, not effective, not suspended and not cancelled.
            invoice.getNewRecord(0).getField("DOC_DATE").setDate(now);
            invoice.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(BigDecimal.ZERO);
            invoice.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber(BigDecimal.ZERO);
            invoice.getNewRecord(0).getField("TTL_DDT_VAL").setNumber(BigDecimal.ZERO);
            invoice.getNewRecord(0).getField("TTL_BILL_VAL").setNumber(BigDecimal.ZERO);
            invoice.getNewRecord(0).getField("TTL_INV_VAL").setNumber(BigDecimal.ZERO);
            invoice.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
            invoice.getNewRecord(0).getField("OPR_ID").setNumber(
                    (java.math.BigDecimal) WaiterFactory.getSession()
                            .getContext().getTopic("USER_ID"));
            invoice.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            invoice.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            invoice.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            invoice.getNewRecord(0).getField("EFFECTIVE").setString("F");
            invoice.getNewRecord(0).getField("PROGRESS").setString("PG");
            invoice.getNewRecord(0).getField("SUSPENDED").setString("F");
            invoice.getNewRecord(0).getField("CANCELLED").setString("F");
            
            // FSCL_DATE keeps a client-supplied value and falls back to now only when it is empty.
            if(invoice.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                invoice.getNewRecord(0).getField("FSCL_DATE").setTimestamp(now);
            }
            
            // TTL_QTY is forced to 0 except for "PC" detail, where it is filled later from the
            // IVV_PC quantity sum.
            if(!invoice.getNewRecord(0).getField("IVV_DTL_TYPE").getString().equals("PC")){
                invoice.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);            	
            }            

            //Inserting IVV 
            ResolveHelper invoice_pc_resolver = new ResolveHelper();
            // table is the only setting that changes between the saves below. option and the
            // foreign-key map stay on the resolver, so every child row is keyed by the same
            // UNIT_ID and IVV_NUM as the header.
            invoice_pc_resolver.db = TxUnit.getConnection();
            invoice_pc_resolver.table = "IVV";
            invoice_pc_resolver.option = 1;

            HashMap fk = new HashMap();

            fk.put("UNIT_ID", owner_id);
            fk.put("IVV_NUM", ivv_num);

            invoice_pc_resolver.foreignKeyValues = fk;

            invoice_pc_resolver.save(invoice);

            
            // Running totals, left at 0 for any child kind the input does not contain. The ttl_
            // values come from detail lines and the ddt_ values from deductions.
            java.math.BigDecimal ttl_tax = new BigDecimal(0); 
            java.math.BigDecimal ddt_tax = new BigDecimal(0);
            java.math.BigDecimal ttl_bill_val = new BigDecimal(0);             
            java.math.BigDecimal ddt_bill_val = new BigDecimal(0);             
            java.math.BigDecimal ttl_sell_val = new BigDecimal(0);             
            java.math.BigDecimal ttl_adj_val = new BigDecimal(0);             
            java.math.BigDecimal ddt_adj_val = new BigDecimal(0);             
            java.math.BigDecimal ttl_inv_val = new BigDecimal(0);
            /********* Inserting IVV_STB**************/
         
            Object[] aggregated_stb;

            if (invoice_stb.recordCount() > 0) {
                invoice_pc_resolver.table = "IVV_STB";
                // initValues is replaced by an empty map before the first child save and stays
                // that way for the later ones.
                invoice_pc_resolver.initValues = new java.util.HashMap();
                invoice_pc_resolver.save(invoice_stb);

                // aggregate returns sums in the order of this array: 0 INV_VAL, 1 ADJ_VAL, 2
                // SELL_VAL, 3 TAX, 4 BILL_VAL.
                aggregated_stb = invoice_pc_resolver.aggregate(
                        new Aggregate[] {
                                new Aggregate(0,
                                        "INV_VAL", "TTL_INV_VAL"),
                                new Aggregate(0,
                                        "ADJ_VAL", "TTL_ADJ_VAL"),
                                new Aggregate(0,
                                        "SELL_VAL", "TTL_SELL_VAL"),
                                new Aggregate(0, 
                                		"TAX", "TTL_TAX"),
                                new Aggregate(0, 
                                		"BILL_VAL", "TTL_BILL_VAL")	
                                		}, "IVV");

                if (invoice.recordCount() == 1) {
                    invoice.getNewRecord(0).getField("TTL_INV_VAL").setNumber(
                            (BigDecimal) aggregated_stb[0]);
                    
                    ttl_adj_val = (BigDecimal) aggregated_stb[1];
                    
                    invoice.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(
                    		(BigDecimal) aggregated_stb[2]);
                    
                    ttl_tax = (BigDecimal) aggregated_stb[3];
                    
                    ttl_bill_val = (BigDecimal) aggregated_stb[4];
                }
            }
            /*******************************************************/

             
            /*******Inserting IVV_DDT************/
            Object[] aggregated_ddt;
            
            // Deduction sums are kept apart and subtracted from the detail totals at the end;
            // TTL_DDT_VAL itself is the plain DDT_VAL sum.
            if (invoice_ddt.recordCount() > 0) {
                invoice_pc_resolver.table = "IVV_DDT";
                invoice_pc_resolver.save(invoice_ddt);

                aggregated_ddt = invoice_pc_resolver.aggregate(
                        new Aggregate[] {
                                new Aggregate(0,
                                        "DDT_VAL", "TTL_DDT_VAL"),
                                new Aggregate(0,
                                        "TAX", "TTL_TAX"),
                                 new Aggregate(0, 
                                        "BILL_VAL", "TTL_BILL_VAL"),
                                 new Aggregate(0, 
                                        "ADJ_VAL", "TTL_ADJ_VAL")
                                }, "IVV");

                if (invoice.recordCount() == 1) {
                    invoice.getNewRecord(0).getField("TTL_DDT_VAL").setNumber(
                    		(BigDecimal) aggregated_ddt[0]);
                    ddt_tax = (BigDecimal) aggregated_ddt[1];  
                    ddt_bill_val = (BigDecimal) aggregated_ddt[2];
                    ddt_adj_val = (BigDecimal) aggregated_ddt[3];
                }
            }
            /*******************************************************/
            
            /*******Inserting IVV_PERD************/
            Object[] aggregated_perd;
            // PERD results overwrite the sell, invoiced, tax, bill and adjustment totals from the
            // STB block, and the PC block below overwrites them again. When several detail kinds
            // are sent, the last non-empty one wins.
            if (invoice_perd.recordCount() > 0) {
                invoice_pc_resolver.table = "IVV_PERD";
                invoice_pc_resolver.save(invoice_perd);

                aggregated_perd = invoice_pc_resolver.aggregate(
                        new Aggregate[] {
                        		new Aggregate(0, 
                        				"SELL_VAL", "TTL_SELL_VAL"),
                                new Aggregate(0,
                                        "INV_VAL", "TTL_INV_VAL"),
                                new Aggregate(0,
                                        "TAX", "TTL_TAX"),
                                new Aggregate(0, 
                                        "BILL_VAL", "TTL_BILL_VAL"),
                                new Aggregate(0, 
                                        "ADJ_VAL", "TTL_ADJ_VAL")
                                }, "IVV");
                if (invoice.recordCount() == 1) {
                	invoice.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(
                			(BigDecimal) aggregated_perd[0]);
                	invoice.getNewRecord(0).getField("TTL_INV_VAL").setNumber(
                			(BigDecimal) aggregated_perd[1]);
                	ttl_tax = (BigDecimal) aggregated_perd[2];
                	ttl_bill_val = (BigDecimal) aggregated_perd[3];
                	ttl_adj_val = (BigDecimal) aggregated_perd[4];
                }
            }
            /*******************************************************/            
            

            /*******Inserting IVV_PC************/
            Object[] aggregated_pc;
            
            // PC sums also supply TTL_QTY. The array order here is 0 INV_VAL, 1 ADJ_VAL, 2
            // SELL_VAL, 3 QTY, 4 TAX, 5 BILL_VAL.
            if (invoice_pc.recordCount() > 0) {
                invoice_pc_resolver.table = "IVV_PC";
                invoice_pc_resolver.save(invoice_pc);

                aggregated_pc = invoice_pc_resolver.aggregate(
                        new Aggregate[] {
                                new Aggregate(0,
                                        "INV_VAL", "TTL_INV_VAL"),
                                new Aggregate(0,
                                        "ADJ_VAL", "TTL_ADJ_VAL"),
                                new Aggregate(0,
                                        "SELL_VAL", "TTL_SELL_VAL"),
                                new Aggregate(0, 
                                        "QTY", "TTL_QTY"),
                                new Aggregate(0, 
                                        "TAX", "TTL_TAX"),
                                new Aggregate(0, 
                                		"BILL_VAL", "TTL_BILL_VAL")
                                		}, "IVV");
                if (invoice.recordCount() == 1) {
                    invoice.getNewRecord(0).getField("TTL_INV_VAL").setNumber(
                            (BigDecimal) aggregated_pc[0]);
                    ttl_adj_val = (BigDecimal) aggregated_pc[1];
                    invoice.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(
                            (BigDecimal) aggregated_pc[2]);
                    invoice.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) aggregated_pc[3]);
                    ttl_tax = (BigDecimal) aggregated_pc[4];
                    ttl_bill_val = (BigDecimal) aggregated_pc[5];
                }
            }
            /*******************************************************/
            
            java.math.BigDecimal final_ttl_bill_val = ttl_bill_val.subtract(ddt_bill_val);
            // Example: PC lines with BILL_VAL 100.00, TAX 13.00 and ADJ_VAL 2.00, and deductions
            // with BILL_VAL 10.00, TAX 1.30 and ADJ_VAL 0.50, give TTL_BILL_VAL 90.00, TTL_TAX
            // 11.70 and TTL_ADJ_VAL 1.50.
            invoice.getNewRecord(0).getField("TTL_BILL_VAL").setNumber(final_ttl_bill_val);
            
            java.math.BigDecimal final_ttl_adj_val = ttl_adj_val.subtract(ddt_adj_val);
            invoice.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber(final_ttl_adj_val);
            
            java.math.BigDecimal final_ttl_tax = ttl_tax.subtract(ddt_tax); 
            invoice.getNewRecord(0).getField("TTL_TAX").setNumber(final_ttl_tax);

            
            
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // This statement writes only the three net totals; the same values were set on the
            // header record above so the returned copy matches the row.
            stat.prepare("UPDATE IVV SET TTL_TAX = :TTL_TAX,TTL_BILL_VAL=:TTL_BILL_VAL, TTL_ADJ_VAL = :TTL_ADJ_VAL WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            stat.setBigDecimal("TTL_TAX", final_ttl_tax);
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setBigDecimal("TTL_BILL_VAL", final_ttl_bill_val);
            stat.setBigDecimal("TTL_ADJ_VAL", final_ttl_adj_val);
            stat.executeUpdate();
            
            
            
            /* return */
            DeltaRecordSet[] output = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };

            // The output sets are filled from the input deltas after saving, including the totals
            // set on the header record, and they replace whatever recordSets held.
            RecordSetHelper.saveToDeltaRecordSet(invoice, output[0]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_stb, output[1]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_ddt, output[2]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_perd, output[3]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_pc, output[4]);


            recordSets.value = output;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }

    }

    /**
     * Applies five delta sets to an existing PG invoice, first moving it to a new key if one is
     * given. After the permission check and a row lock it saves the header and any non-empty child
     * sets. For child kinds not sent it takes totals from the database, then writes the net tax,
     * bill and adjustment totals the same way add does.
     */
    public boolean modify(Object key, Object input,
            VariantHolder<Object> keyHolder, VariantHolder<Object> recordSets,
            VariantHolder<String> errorInfo) throws RemoteException {
        try {
            DeltaRecordSet invoice = ((DeltaRecordSet[]) input)[0];
            DeltaRecordSet invoice_stb = ((DeltaRecordSet[]) input)[1];
            DeltaRecordSet invoice_ddt = ((DeltaRecordSet[]) input)[2];
            DeltaRecordSet invoice_perd = ((DeltaRecordSet[]) input)[3];
            DeltaRecordSet invoice_pc = ((DeltaRecordSet[]) input)[4];
            
            // The header set must hold exactly one record in state 2, otherwise
            // IllegalArgumentException is thrown.
            if (invoice.recordCount() != 1
                    || invoice.getState(0) != 2)
                throw new IllegalArgumentException();


            /* prepare */
            ResolveHelper resolver = new ResolveHelper();

            resolver.db = TxUnit.getConnection();

            // An empty keyHolder keeps the current key. A different key in keyHolder makes
            // changeKey move the header and its four child tables before anything else runs.
            if (keyHolder.value == null)
                keyHolder.value = key;
            else {
                java.math.BigDecimal new_owner_id = (java.math.BigDecimal) ((Object[]) keyHolder.value)[0];
                String new_ivv_num = (String) ((Object[]) keyHolder.value)[1];

                // The key counts as changed when the owner id differs by compareTo, so 1.0 and
                // 1.00 are equal, or when the number differs as a string.
                if (((java.math.BigDecimal) ((Object[]) key)[0])
                        .compareTo(new_owner_id) != 0
                        || !((String) ((Object[]) key)[1])
                                .equals(new_ivv_num)) {
                    resolver.table = "IVV";

                    resolver.childTables = new String[] { "IVV_STB",
                            "IVV_PERD", "IVV_PC", "IVV_DDT" };

                    resolver.changeKey(key, keyHolder.value);

                    resolver.childTables = null;
                }
            }

            // From here on every statement uses the key in keyHolder, which may be the new one.
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) keyHolder.value)[0];
            String ivv_num = (String) ((Object[]) keyHolder.value)[1];

            // The invoice's owner must be the session owner. The check runs after any key change,
            // so a move to another owner fails here and the catch rolls it back.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(owner_id))
                throw new IllegalArgumentException();

            /* validate */
            java.math.BigDecimal vender_id;
            
            if (!invoice.getNewRecord(0).getField("VENDER_ID").isNull()) {
                vender_id = invoice.getNewRecord(0).getField("VENDER_ID").getNumber();	
            } else {
            	vender_id = owner_id;
            }

		 // Validating
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_MODIFY", vender_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }
            /* lock */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // Setting PROGRESS to itself changes no data, but it takes the row lock for the
            // transaction and confirms the invoice is still PG and not cancelled. Otherwise
            // MSG_DOC_CAN_NOT_BE_MODIFIED is raised.
            stat.prepare("UPDATE IVV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROGRESS", "PG");
            stat.setString("CANCELLED", "F");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            //Modifying IVV
            resolver.table = "IVV";
            // The resolver setup matches add: option 1, with the key as foreign-key values for the
            // header and every child save.
            resolver.option = 1;

            java.util.HashMap fk = new java.util.HashMap();
            fk.put("UNIT_ID", owner_id);
            fk.put("IVV_NUM", ivv_num);
            
            resolver.foreignKeyValues = fk;

            resolver.save(invoice); 
            
            java.math.BigDecimal ttl_tax = new BigDecimal(0); 
            java.math.BigDecimal ddt_tax = new BigDecimal(0);
            java.math.BigDecimal ttl_bill_val = new BigDecimal(0);             
            java.math.BigDecimal ddt_bill_val = new BigDecimal(0);             
            java.math.BigDecimal ttl_sell_val = new BigDecimal(0);             
            java.math.BigDecimal ttl_adj_val = new BigDecimal(0);             
            java.math.BigDecimal ddt_adj_val = new BigDecimal(0);             
            java.math.BigDecimal ttl_inv_val = new BigDecimal(0);
            String ivv_dtl_type = null; 
            
            ResultSet rs = null;
            
            
            // The stored detail type decides which table supplies the totals for child kinds not
            // sent. It is read after the header save, so a type changed in this call is already in
            // effect.
            stat.prepare("SELECT IVV_DTL_TYPE FROM IVV WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            rs = stat.executeQuery();
            if(rs.next()) {
            	ivv_dtl_type = rs.getString("IVV_DTL_TYPE");			            	
            }
            
            
            //Modifying IVV_STB
            Object[] aggregated_stb;            
            // The array order is the same as in add: 0 INV_VAL, 1 ADJ_VAL, 2 SELL_VAL, 3 TAX, 4
            // BILL_VAL.
            if (invoice_stb.recordCount() > 0) {
                resolver.table = "IVV_STB";
                resolver.save(invoice_stb);
                aggregated_stb = resolver.aggregate(
                        new Aggregate[] {
                                new Aggregate(0,
                                        "INV_VAL", "TTL_INV_VAL"),
                                new Aggregate(0,
                                        "ADJ_VAL", "TTL_ADJ_VAL"),
                                new Aggregate(0,
                                        "SELL_VAL", "TTL_SELL_VAL"),
                                new Aggregate(0, 
                                		"TAX", "TTL_TAX"),
                                new Aggregate(0, 
                                		"BILL_VAL", "TTL_BILL_VAL")	
                                		}, "IVV");
                if (invoice.recordCount() == 1) {
                	invoice.getNewRecord(0).getField("TTL_INV_VAL").setNumber(
                			(BigDecimal) aggregated_stb[0]);
                	ttl_adj_val = (BigDecimal) aggregated_stb[1];
                	invoice.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(
                			(BigDecimal) aggregated_stb[2]);
                    ttl_tax = (BigDecimal) aggregated_stb[3];
                    ttl_bill_val = (BigDecimal) aggregated_stb[4];
                }
            }else if(ivv_dtl_type.equals("SB")){
                	
		            	// With no STB changes sent, an "SB" invoice takes its tax, adjustment and
		            	// bill totals from the stored IVV_STB rows. SUM over no rows gives NULL,
		            	// which is turned into 0.
		            	stat.prepare("SELECT SUM(TAX) AS TAXSUM, SUM(ADJ_VAL) AS ADJSUM, SUM(BILL_VAL) AS BILLSUM FROM IVV_STB WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
		            	stat.setBigDecimal("UNIT_ID", owner_id);
		            	stat.setString("IVV_NUM", ivv_num);
		            	rs = stat.executeQuery();
		            	
		            	if(rs.next()) {
		            		ttl_tax = rs.getBigDecimal("TAXSUM");
		            		ttl_adj_val = rs.getBigDecimal("ADJSUM");
		            		ttl_bill_val = rs.getBigDecimal("BILLSUM");
		            	    if (ttl_tax == null) ttl_tax = BigDecimal.ZERO;
		            	    if (ttl_adj_val == null) ttl_adj_val = BigDecimal.ZERO;
		            	    if (ttl_bill_val == null) ttl_bill_val = BigDecimal.ZERO;
		            	}                	
                }

            
            
            
            
            /*******Modifying IVV_DDT************/
            Object[] aggregated_ddt;
            // When DDT changes are sent, the deduction totals come from the resolver's aggregate
            // and TTL_DDT_VAL is refreshed on the header record.
            if (invoice_ddt.recordCount() > 0) {
                resolver.table = "IVV_DDT";
                resolver.save(invoice_ddt);
                aggregated_ddt = resolver.aggregate(
                        new Aggregate[] {
                                new Aggregate(0,
                                        "DDT_VAL", "TTL_DDT_VAL"),
                                new Aggregate(0,
                                        "TAX", "TTL_TAX"),
                                 new Aggregate(0, 
                                        "BILL_VAL", "TTL_BILL_VAL"),
                                 new Aggregate(0, 
                                        "ADJ_VAL", "TTL_ADJ_VAL")
                                }, "IVV");

                if (invoice.recordCount() == 1) {
                    invoice.getNewRecord(0).getField("TTL_DDT_VAL").setNumber(
                    		(BigDecimal) aggregated_ddt[0]);
                    ddt_tax = (BigDecimal) aggregated_ddt[1];
                    ddt_bill_val = (BigDecimal) aggregated_ddt[2];
                    ddt_adj_val = (BigDecimal) aggregated_ddt[3];
                }
            }else {
            	// When no DDT changes are sent, deduction totals are always re-read from IVV_DDT,
            	// whatever the detail type.
            	stat.prepare("SELECT SUM(TAX) AS TAXSUM, SUM(ADJ_VAL) AS ADJSUM, SUM(BILL_VAL) AS BILLSUM FROM IVV_DDT WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            	stat.setBigDecimal("UNIT_ID", owner_id);
            	stat.setString("IVV_NUM", ivv_num);
            	rs = stat.executeQuery();
            	
            	if(rs.next()) {
            		ddt_tax = rs.getBigDecimal("TAXSUM");
            		ddt_adj_val = rs.getBigDecimal("ADJSUM");
            		ddt_bill_val = rs.getBigDecimal("BILLSUM");
            	    if (ddt_tax == null) ddt_tax = BigDecimal.ZERO;
            	    if (ddt_adj_val == null) ddt_adj_val = BigDecimal.ZERO;
            	    if (ddt_bill_val == null) ddt_bill_val = BigDecimal.ZERO;
            	}                	
            }
            /*******************************************************/
            
            /*******Modifying IVV_PERD************/
            Object[] aggregated_perd;
            // As in add, later blocks overwrite the detail totals, so PERD replaces STB values and
            // PC replaces both.
            if (invoice_perd.recordCount() > 0) {
                resolver.table = "IVV_PERD";
                resolver.save(invoice_perd);

                aggregated_perd = resolver.aggregate(
                        new Aggregate[] {
                        		new Aggregate(0, 
                        				"SELL_VAL", "TTL_SELL_VAL"),
                                new Aggregate(0,
                                        "INV_VAL", "TTL_INV_VAL"),
                                new Aggregate(0,
                                        "TAX", "TTL_TAX"),
                                new Aggregate(0, 
                                		"BILL_VAL", "TTL_BILL_VAL"),
                                new Aggregate(0, 
                                		"ADJ_VAL", "TTL_ADJ_VAL")
                                		}, "IVV");

                if (invoice.recordCount() == 1) {
                	invoice.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(
                			(BigDecimal) aggregated_perd[0]);
                	invoice.getNewRecord(0).getField("TTL_INV_VAL").setNumber(
                			(BigDecimal) aggregated_perd[1]);                	
                	ttl_tax = (BigDecimal) aggregated_perd[2];
                	ttl_bill_val = (BigDecimal) aggregated_perd[3];
                	ttl_adj_val = (BigDecimal) aggregated_perd[4];
                }
            }else if(ivv_dtl_type.equals("PD")){            	
            	// For a "PD" invoice without PERD changes, the totals come from the stored
            	// IVV_PERD rows.
            	stat.prepare("SELECT SUM(TAX) AS TAXSUM, SUM(ADJ_VAL) AS ADJSUM, SUM(BILL_VAL) AS BILLSUM FROM IVV_PERD WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            	stat.setBigDecimal("UNIT_ID", owner_id);
            	stat.setString("IVV_NUM", ivv_num);
            	rs = stat.executeQuery();
            	
            	if(rs.next()) {
            		ttl_tax = rs.getBigDecimal("TAXSUM");
            		ttl_adj_val = rs.getBigDecimal("ADJSUM");
            		ttl_bill_val = rs.getBigDecimal("BILLSUM");
            	    if (ttl_tax == null) ttl_tax = BigDecimal.ZERO;
            	    if (ttl_adj_val == null) ttl_adj_val = BigDecimal.ZERO;
            	    if (ttl_bill_val == null) ttl_bill_val = BigDecimal.ZERO;
            	}                	
            }
            /*******************************************************/

            
            //Modifying IVV_PC
            Object[] aggregated_pc;            
            if (invoice_pc.recordCount() > 0) {
            	resolver.table = "IVV_PC";
            	resolver.save(invoice_pc);
                aggregated_pc = resolver.aggregate(
                        new Aggregate[] {
                                new Aggregate(0,
                                        "INV_VAL", "TTL_INV_VAL"),
                                new Aggregate(0,
                                        "ADJ_VAL", "TTL_ADJ_VAL"),
                                new Aggregate(0,
                                        "SELL_VAL", "TTL_SELL_VAL"),
                                new Aggregate(0, 
                                		"QTY", "TTL_QTY"),
                                new Aggregate(0, 
                                		"TAX", "TTL_TAX"),
                                new Aggregate(0, 
                                		"BILL_VAL", "TTL_BILL_VAL")	
                                		}, "IVV");

                if (invoice.recordCount() == 1) {
                    invoice.getNewRecord(0).getField("TTL_INV_VAL").setNumber(
                            (BigDecimal) aggregated_pc[0]);
                    ttl_adj_val = (BigDecimal) aggregated_pc[1];
                    invoice.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(
                            (BigDecimal) aggregated_pc[2]);
                    
                    invoice.getNewRecord(0).getField("TTL_QTY").setNumber(
                    		(BigDecimal) aggregated_pc[3]);
                    
                    ttl_tax = (BigDecimal) aggregated_pc[4];
                    
                    ttl_bill_val = (BigDecimal) aggregated_pc[5];
                }
            }else if(ivv_dtl_type.equals("PC")) {
            	// For a "PC" invoice without PC changes, totals come from the stored IVV_PC rows.
            	// TTL_QTY, TTL_INV_VAL and TTL_SELL_VAL on the returned header are set only when
            	// the matching child set was sent.
            	stat.prepare("SELECT SUM(TAX) AS TAXSUM, SUM(ADJ_VAL) AS ADJSUM, SUM(BILL_VAL) AS BILLSUM FROM IVV_PC WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            	stat.setBigDecimal("UNIT_ID", owner_id);
            	stat.setString("IVV_NUM", ivv_num);
            	rs = stat.executeQuery();
            	
            	if(rs.next()) {
            		ttl_tax = rs.getBigDecimal("TAXSUM");
            		ttl_adj_val = rs.getBigDecimal("ADJSUM");
            		ttl_bill_val = rs.getBigDecimal("BILLSUM");
            	    if (ttl_tax == null) ttl_tax = BigDecimal.ZERO;
            	    if (ttl_adj_val == null) ttl_adj_val = BigDecimal.ZERO;
            	    if (ttl_bill_val == null) ttl_bill_val = BigDecimal.ZERO;
            	}                	
            }
            /*******************************************************/

            
            java.math.BigDecimal final_ttl_bill_val = ttl_bill_val.subtract(ddt_bill_val);
            // Net totals follow the same rule as add: detail sums minus deduction sums. Example:
            // TAX 13.00 and deduction TAX 1.30 give 11.70.
            invoice.getNewRecord(0).getField("TTL_BILL_VAL").setNumber(final_ttl_bill_val);
            
            java.math.BigDecimal final_ttl_adj_val = ttl_adj_val.subtract(ddt_adj_val);
            invoice.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber(final_ttl_adj_val);
            
            
            java.math.BigDecimal final_ttl_tax = ttl_tax.subtract(ddt_tax); 
            invoice.getNewRecord(0).getField("TTL_TAX").setNumber(final_ttl_tax);
            
            // rs refers to the last query run above, at the very least the IVV_DTL_TYPE read.
            rs.close();
            
            // As in add, this statement writes only the three net totals.
            stat.prepare("UPDATE IVV SET TTL_TAX = :TTL_TAX, TTL_BILL_VAL= :TTL_BILL_VAL, TTL_ADJ_VAL = :TTL_ADJ_VAL WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM");
            stat.setBigDecimal("TTL_TAX", final_ttl_tax);
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setBigDecimal("TTL_BILL_VAL", final_ttl_bill_val);
            stat.setBigDecimal("TTL_ADJ_VAL", final_ttl_adj_val);
            stat.setString("IVV_NUM", ivv_num);
            stat.executeUpdate();
            
            
            /* return */
            DeltaRecordSet[] output = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };
            
            // The returned sets are filled from the input deltas, including the header totals set
            // above.
            RecordSetHelper.saveToDeltaRecordSet(invoice, output[0]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_stb, output[1]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_ddt, output[2]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_perd, output[3]);
            RecordSetHelper.saveToDeltaRecordSet(invoice_pc, output[4]);

            recordSets.value = output;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes an invoice and its four child tables when it belongs to the session owner, is PG or
     * CN and not cancelled, and the user is allowed. It then writes an audit entry. No record sets
     * are returned.
     */
    public boolean remove(Object key, VariantHolder<String> errorInfo)
            throws RemoteException {
        try {
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) key)[0];
            String ivv_num = (String) ((Object[]) key)[1];

            // The key's owner must equal the session's OWNER_ID topic before anything is locked or
            // deleted.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(owner_id))
                throw new IllegalArgumentException();

            /* lock */
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // Locks the row and checks the state in one step, so CK and PS invoices cannot be
            // deleted.
            stat.prepare("UPDATE IVV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND IVV_NUM = :IVV_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);
            stat.setString("PROG_1", "PG");
            stat.setString("PROG_2", "CN");
            stat.setString("CANCELLED", "F");

            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("IVV"), ivv_num));
            }

            /* validate */
            stat.prepare("SELECT VENDER_ID FROM IVV "
                    + "WHERE UNIT_ID = :UNIT_ID " + "AND IVV_NUM = :IVV_NUM ");
            stat.setBigDecimal("UNIT_ID", owner_id);
            stat.setString("IVV_NUM", ivv_num);

            ResultSet rs = stat.executeQuery();
            rs.next();
            java.math.BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            rs.close();

            java.math.BigDecimal scope_id = vender_id != null ? vender_id : owner_id;

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class).validate(null,
                    "INVOICE_VERIFICATION_DELETE", scope_id, errorInfo)) {
                throw new Exception(errorInfo.value);
            }

            /* delete */
            ResolveHelper contract_resolver = new ResolveHelper();
            contract_resolver.db = TxUnit.getConnection();
            
            contract_resolver.table = "IVV";
            // removeByKey is given these child tables along with IVV, so the detail rows go with
            // the header under the same key.
            contract_resolver.childTables = new String[] { "IVV_STB",
                    "IVV_DDT", "IVV_PERD",
                    "IVV_PC" };

            contract_resolver.removeByKey(key);
            /* audit */
            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), ivv_num };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "INVOICE_VERIFICATION_DELETE", auditArguments);

            /* return */
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Counts the owner's invoices waiting at one workflow step. It returns both the count and the
     * marshalled condition tree, so the same conditions can be sent back to list the rows.
     */
    public boolean enquireTodo(Object user_id, String todo_code,
            java.math.BigDecimal[] org_ids, VariantHolder<Integer> count,
            VariantHolder<String> filter, VariantHolder<String> errorInfo) {
        try {
            // Here the owner id sits at index 1 of user_id, not at index 0 as in the invoice keys.
            java.math.BigDecimal owner_id = (java.math.BigDecimal) ((Object[]) user_id)[1];

            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            ConditionTree ct = new ConditionTree();
            ct.setRoot(new ConditionJointNode("AND"));

            if (todo_code.endsWith("TO_CONFIRM")) {
                ConditionLeafNode progress_is_pg = new ConditionLeafNode(
                        "PROGRESS", RecordFieldFormat.STRING, "=");

                progress_is_pg.setString("PG");

                ct.addChildLast(ct.getRoot(), progress_is_pg);
            } else if (todo_code.endsWith("TO_CHECK")) {
                ConditionLeafNode progress_is_cn = new ConditionLeafNode(
                        "PROGRESS", RecordFieldFormat.STRING, "=");

                progress_is_cn.setString("CN");

                ct.addChildLast(ct.getRoot(), progress_is_cn);
            } else if (todo_code.endsWith("TO_EXECUTE")) {
                ConditionLeafNode progress_is_ck = new ConditionLeafNode(
                        "PROGRESS", RecordFieldFormat.STRING, "=");

                progress_is_ck.setString("CK");

                ct.addChildLast(ct.getRoot(), progress_is_ck);
            } else
                ct.addChildLast(ct.getRoot(), new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "ISN"));

            // Whatever the step, only invoices that are neither cancelled nor suspended are
            // counted.
            ConditionLeafNode not_cancelled = new ConditionLeafNode("CANCELLED",
                    RecordFieldFormat.STRING, "=");

            not_cancelled.setString("F");

            ct.addChildLast(ct.getRoot(), not_cancelled);

            ConditionLeafNode not_suspended = new ConditionLeafNode("SUSPENDED",
                    RecordFieldFormat.STRING, "=");

            not_suspended.setString("F");

            ct.addChildLast(ct.getRoot(), not_suspended);

            HashMap ext_conds = new HashMap();

            ext_conds.put("filter", ct);

            // The tree goes in under the "filter" key of ext_conds, and composeSql combines it
            // with UNIT_ID = :UNIT_ID.
            ProvideHelper.composeSql(stat, "SELECT COUNT(*) AS COUNT FROM IVV",
                    "UNIT_ID = :UNIT_ID", "", "", "", ext_conds, null);

            stat.setBigDecimal("UNIT_ID", owner_id);

            ResultSet count_rs = stat.executeQuery();

            // When the query returns no row, the count is 0.
            if (count_rs.next())
                count.value = count_rs.getInt("COUNT");
            else
                count.value = 0;

            stat.close();

            // The same tree used for the count is marshalled into filter, so the count and the
            // filter always agree.
            filter.value = new String(ct.marshal());

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorInfo);

            return false;
        }
    }

    
    /**
     * The header query is shared by getStructure and get. OPR_ID, CHKR_ID and ACCK_ID each join
     * SYS_PRSNL for a name and SYS_PRSNL_OWNER for the owner-scoped number, and the vendor joins
     * SYS_UNIT and SYS_UNIT_OWNER the same way. All joins are outer, so a header with null ids
     * still returns. The text ends with a space so a WHERE clause can be appended.
     */
    private static final String invoiceSelect = "SELECT A.UNIT_ID, A.IVV_NUM, A.DOC_DATE, A.FSCL_DATE, A.IVV_TYPE, A.VENDER_ID, H.UNIT_NUM AS VENDER_NUM, G.UNIT_NAME AS VENDER_NAME,"
            + "A.IVV_DTL_TYPE, A.TTL_QTY, A.TTL_SELL_VAL, A.TTL_ADJ_VAL, A.TTL_DDT_VAL, A.TTL_INV_VAL," 
            + "A.TTL_BILL_VAL, A.TAX_RATE, A.TTL_TAX, A.EX_INV_NUM, A.OPR_ID, C.PRSNL_NUM AS OPR_NUM, B.FULL_NAME AS OPR_NAME, "
            + "A.OP_TIME, A.CHKR_ID, E.PRSNL_NUM AS CHKR_NUM, D.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, F.FULL_NAME AS ACCK_NAME,"
            + " A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
            + "FROM ((((((((IVV A LEFT OUTER JOIN SYS_PRSNL B "
            + "ON (A.OPR_ID = B.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER C "
            + "ON (A.UNIT_ID = C.OWNER_ID AND A.OPR_ID = C.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL D "
            + "ON (A.CHKR_ID = D.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER E "
            + "ON (A.UNIT_ID = E.OWNER_ID AND A.CHKR_ID = E.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL F "
            + "ON (A.ACCK_ID = F.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER K "
            + "ON (A.UNIT_ID = K.OWNER_ID AND A.ACCK_ID = K.PRSNL_ID))"
            
            + "LEFT OUTER JOIN SYS_UNIT G "
            + "ON (A.VENDER_ID = G.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER H "
            + "ON (A.UNIT_ID = H.OWNER_ID AND A.VENDER_ID = H.UNIT_ID)) ";
            

    /**
     * The STB summary query takes STB_UNIT_NUM from SYS_UNIT.UNIT_CODE, and DR_TYPE and FSCL_DATE
     * from the STB header. Both joins are outer, so lines whose STB is not found still load.
     */
    private static final String invoiceStbSelect = "SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, B.DR_TYPE, A.STB_NUM, B.FSCL_DATE, A.INV_VAL, A.SELL_VAL, A.DISC_RATE, A.BILL_VAL, "
            + "A.ADJ_VAL, A.TAX, A.REMARKS FROM ((IVV_STB A LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)) "
            + "LEFT OUTER JOIN STB B "
            + "ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM )) ";
    
    /**
     * The deduction-line query has no alias, so filters appended to it must name their columns
     * bare.
     */
    private static final String invoiceDdtSelect = "SELECT LINE_NUM, DDT_TYPE, DDT_VAL, BILL_VAL, ADJ_VAL, DDT_DATE, DDT_MTHD, TAX, REMARKS "
    		+ "FROM IVV_DDT ";
    
    /**
     * The period-line query likewise has no alias and takes bare column names in appended filters.
     */
    private static final String invoicePerdSelect = "SELECT FROM_DATE, TO_DATE, INV_VAL, SELL_VAL, DISC_RATE, BILL_VAL, ADJ_VAL, TAX, REMARKS "
            + "FROM IVV_PERD ";
    
    /**
     * The product-class query aliases PROD_CLS as C, which get relies on when it passes "C" to
     * DocProductClassSQLExtender. The text has no trailing space; the filter get appends starts
     * with one.
     */
    private static final String invoicePcSelect = "SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, A.STB_NUM, B.DR_TYPE, B.FSCL_DATE, "
    		+ "A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.BRAND_ID, A.INV_VAL, A.QTY, "
    		+ "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.SELL_VAL, A.BILL_VAL, A.ADJ_VAL, A.TAX, A.REMARKS "
            + "FROM (((IVV_PC A LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)) "
            + "LEFT OUTER JOIN STB B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM )) "
            + "LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID))";
}
