/*
 * Reads and writes barcode control settings: one header row in BC_CTRL per unit and barcode field,
 * with BC_CTRL_DTL child rows that name the barcode type and prefix pairs tied to it. Keys are
 * two-element Object arrays holding the unit id as a BigDecimal and the field code as a String.
 * Reads run NamedStatement queries on the transaction's connection and load the results into
 * RecordSets passed in VariantHolders. Writes pass DeltaRecordSet pairs through ResolveHelper,
 * header before detail. Every method except get reports failure by formatting the exception into
 * error and returning false; get throws RemoteException instead.
 */
package com.jalratro.crosslink.product.barcode.waiter;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeControlHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

public class BarcodeControlWaiter implements BarcodeControlHome {

    /**
     * Shared header SELECT with no WHERE clause, which each caller appends. IS_GLOBAL comes out
     * 'T' when UNIT_ID equals Global.GLOBAL_ID and 'F' otherwise. The left join keeps headers
     * whose unit has no SYS_UNIT row, leaving UNIT_CODE and UNIT_NAME null.
     */
    private static final String controlQuery =
            "SELECT A.UNIT_ID, "
            + "$IIF$(A.UNIT_ID = " + Global.GLOBAL_ID + ", '" + "T"
            + "', '" + "F" + "') AS IS_GLOBAL, "
            + "A.BC_FIELD, A.DFLT_BC_TYPE, A.DFLT_BC_PREF, B.UNIT_CODE, B.UNIT_NAME "
            + "FROM ( BC_CTRL A "
            + "LEFT JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) ";
    /**
     * Detail SELECT, also completed by its callers. Only BC_CTRL_DTL columns are returned, and the
     * left outer join on type and prefix keeps detail rows that have no matching BC_RES entry.
     */
    private static final String detailQuery =
            "SELECT A.UNIT_ID, A.BC_FIELD, A.BC_TYPE, A.BC_PREF FROM BC_CTRL_DTL A LEFT OUTER JOIN BC_RES B ON (A.BC_TYPE = B.BC_TYPE AND A.BC_PREF = B.BC_PREF) ";

    /**
     * Fills the two record sets with column layout only, creating a pair of TransientRecordSets
     * when the holder is empty. A caller-supplied array may hold null in either slot to skip that
     * table.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> recordSets,
                                VariantHolder<String> error) {
        try {
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(),
                                 new TransientRecordSet() };
            }

            RecordSet controlRecords = ((RecordSet[]) recordSets.value)[0];
            RecordSet detailRecords = ((RecordSet[]) recordSets.value)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // 1 = 2 is false for every row, so only the result set's column metadata reaches
            // controlRecords.
            statement.prepare(controlQuery + " WHERE 1 = 2");

            java.sql.ResultSet resultSet = statement.executeQuery();

            if (controlRecords != null) {
                RecordSetHelper.loadFromResultSet(resultSet, controlRecords);
            }

            if (detailRecords != null) {
                statement.prepare(detailQuery + " WHERE A.UNIT_ID <> UNIT_ID");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        detailRecords);
            }

            // One statement serves both queries, so it is closed only after the second load.
            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);

            return false;
        }
    }

    /**
     * Looks up one header and its detail rows by key {unitId, bcField}; recordSets may be null to
     * test existence only. Returns whether the header exists and sets error on a miss, but
     * rethrows any exception as RemoteException rather than reporting it through error.
     */
    @Override
    public boolean get(Object key, VariantHolder<Object> recordSets,
                       VariantHolder<String> error) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String bcField = (String) ((Object[]) key)[1];
            boolean exists = false;

            if ((recordSets != null) && (recordSets.value == null)) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(),
                                 new TransientRecordSet() };
            }

            // With a null recordSets both targets are null, which sends the existence test down
            // the resultSet.next() branch below.
            RecordSet controlRecords = (recordSets != null)
                                       ? ((RecordSet[]) recordSets.value)[0] : null;
            RecordSet detailRecords = (recordSets != null)
                                      ? ((RecordSet[]) recordSets.value)[1] : null;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    controlQuery
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.BC_FIELD = :BC_FIELD");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("BC_FIELD", bcField);

            java.sql.ResultSet resultSet = statement.executeQuery();

            if (controlRecords != null) {
                RecordSetHelper.loadFromResultSet(resultSet, controlRecords);
                exists = controlRecords.recordCount() > 0;
            } else {
                exists = resultSet.next();
                resultSet.close();
            }

            // Detail rows are queried whether or not the header was found.
            if (detailRecords != null) {
                statement.prepare(
                        detailQuery
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.BC_FIELD = :BC_FIELD ORDER BY A.BC_FIELD");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("BC_FIELD", bcField);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        detailRecords);
            }

            statement.close();

            // The message pattern comes from the MSG_UNKNOWN_OBJECT sentence, filled with the
            // BC_CTRL caption and the field code; error is left untouched when the header exists.
            if (!exists) {
                error.value = MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("BC_CTRL"), bcField);
            }

            return exists;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists headers into the RecordSet already held in records.value; parent carries the caller's
     * selection and goes to ProvideHelper.composeSql together with controlQuery.
     */
    @Override
    public boolean list(Object parent, VariantHolder<Object> records,
                        VariantHolder<String> error) {
        try {
            RecordSet listRecords = (RecordSet) records.value;
            // Maps each result column name to the SQL expression behind it; the IS_GLOBAL entry
            // repeats the expression in controlQuery and must change along with it.
            HashMap columnMap = new HashMap();

            columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("IS_GLOBAL",
                          "$IIF$(A.UNIT_ID = " + Global.GLOBAL_ID + ", '"
                          + "T" + "', '" + "F" + "')");
            columnMap.put("BC_FIELD", "A.BC_FIELD");
            columnMap.put("DFLT_BC_TYPE", "A.DFLT_BC_TYPE");
            columnMap.put("DFLT_BC_PREF", "A.DFLT_BC_PREF");
            columnMap.put("UNIT_CODE", "B.UNIT_CODE");
            columnMap.put("UNIT_NAME", "B.UNIT_NAME");

            SysUserPaHome securer = WaiterFactory.getWaiter(
                                                            SysUserPaHome.class);

            // The permission check runs before any SQL. When it is refused, the text validate put
            // in error becomes the exception message, which the catch formats back into error.
            if (!securer.validate(null, "BARCODE_CONTROL_VIEW",
                                  Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(statement, controlQuery, "", "", "", "",
                                     parent, columnMap);

            java.sql.ResultSet resultSet = statement.executeQuery();

            RecordSetHelper.loadFromResultSet(resultSet, listRecords);
            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);

            return false;
        }
    }

    /**
     * Inserts a header and its details under the key given in parent, and returns that key as a
     * new two-element array in savePoint. records must be a DeltaRecordSet array with the header
     * set first and the detail set second.
     */
    @Override
    public boolean add(Object parent, Object records,
                       VariantHolder<Object> savePoint,
                       VariantHolder<Object> keys, VariantHolder<String> error) {
        try {
            SysUserPaHome securer = WaiterFactory.getWaiter(
                                                            SysUserPaHome.class);

            if (!securer.validate(null, "BARCODE_CONTROL_ADD",
                                  Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            BigDecimal unitId = (BigDecimal) ((Object[]) parent)[0];
            String bcField = (String) ((Object[]) parent)[1];

            savePoint.value = new Object[2];
            ((Object[]) savePoint.value)[0] = unitId;
            ((Object[]) savePoint.value)[1] = bcField;

            ResolveHelper saver = new ResolveHelper();

            saver.db = TxUnit.getConnection();
            saver.table = "BC_CTRL";
            saver.childTables = new String[] { "BC_CTRL_DTL" };
            saver.option = 1;

            DeltaRecordSet controlDRS = ((DeltaRecordSet[]) records)[0];
            DeltaRecordSet detailDRS = ((DeltaRecordSet[]) records)[1];

            // Only the first new header record is read; an empty header set makes this throw,
            // which the catch turns into a failed add.
            String dfltBcType = controlDRS.getNewRecord(0).getField(
                    "DFLT_BC_TYPE").getString();
            String dfltBcPref = controlDRS.getNewRecord(0).getField(
                    "DFLT_BC_PREF").getString();

            // The default check runs only when both DFLT_BC_TYPE and DFLT_BC_PREF are non-empty;
            // with either one blank, the header is saved unchecked.
            if (!((dfltBcType == null) || (dfltBcType.length() <= 0)
                  || (dfltBcPref == null) || (dfltBcPref.length() <= 0))) {
                boolean valid = false;

                // Example: defaults EAN and 2 pass only if some new detail row has BC_TYPE EAN and
                // BC_PREF 2. A detail row with a null BC_TYPE throws here, which also fails the
                // add.
                for (int i = 0; i < detailDRS.recordCount(); i++) {
                    if (detailDRS.getNewRecord(i).getField("BC_TYPE").getString()
                            .equals(dfltBcType)
                            && detailDRS.getNewRecord(i).getField("BC_PREF").getString()
                            .equals(dfltBcPref)) {
                        valid = true;

                        break;
                    }
                }

                if (!valid) {
                    throw new IllegalArgumentException();
                }
            }

            // The key map is set once and stays on saver for the detail save. The header is saved
            // first, then saver is switched to BC_CTRL_DTL with no child tables.
            HashMap keyValues = new HashMap();

            keyValues.put("UNIT_ID", unitId);
            keyValues.put("BC_FIELD", bcField);
            saver.foreignKeyValues = keyValues;
            saver.save(controlDRS);
            saver.table = "BC_CTRL_DTL";
            saver.childTables = null;
            saver.save(detailDRS);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            // Any failure, including one after the header save but before the detail save, flags
            // the transaction for rollback.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Saves header and detail changes for oldKey. When savePoint already holds a different key,
     * the row is first moved to that key with changeKey, and saving then uses the new key.
     * savePoint is filled with oldKey before the try, so it is set even when the permission check
     * fails.
     */
    @Override
    public boolean modify(Object oldKey, Object records,
                          VariantHolder<Object> savePoint,
                          VariantHolder<Object> newKey, VariantHolder<String> error) {
        if (savePoint.value == null) {
            savePoint.value = oldKey;
        }

        try {
            SysUserPaHome securer = WaiterFactory.getWaiter(
                                                            SysUserPaHome.class);

            if (!securer.validate(null, "BARCODE_CONTROL_MODIFY",
                                  Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            ResolveHelper saver = new ResolveHelper();

            saver.db = TxUnit.getConnection();
            saver.table = "BC_CTRL";
            saver.childTables = new String[] { "BC_CTRL_DTL" };
            saver.option = 1;

            BigDecimal unitId = null;
            String bcField = null;

            // Object arrays compare by identity, so any savePoint array other than the oldKey
            // object itself takes the changeKey path, even when its values match.
            if (!oldKey.equals(savePoint.value)) {
                saver.changeKey(oldKey, savePoint.value);
                unitId = (BigDecimal) ((Object[]) savePoint.value)[0];
                bcField = (String) ((Object[]) savePoint.value)[1];
            } else {
                unitId = (BigDecimal) ((Object[]) oldKey)[0];
                bcField = (String) ((Object[]) oldKey)[1];
            }

            // Same save order as add: the header first, then the details, with the key map shared
            // by both.
            DeltaRecordSet controlDRS = ((DeltaRecordSet[]) records)[0];
            DeltaRecordSet detailDRS = ((DeltaRecordSet[]) records)[1];
            HashMap keyValues = new HashMap();

            keyValues.put("UNIT_ID", unitId);
            keyValues.put("BC_FIELD", bcField);
            saver.foreignKeyValues = keyValues;
            saver.save(controlDRS);
            saver.table = "BC_CTRL_DTL";
            saver.childTables = null;
            saver.save(detailDRS);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes the header and its BC_CTRL_DTL rows for key {unitId, bcField}, then writes an audit
     * entry holding the unit code and the field.
     */
    @Override
    public boolean remove(Object key, VariantHolder<String> error) {
        try {
            SysUserPaHome securer = WaiterFactory.getWaiter(
                                                            SysUserPaHome.class);

            if (!securer.validate(null, "BARCODE_CONTROL_DELETE",
                                  Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            ResolveHelper remover = new ResolveHelper();

            remover.db = TxUnit.getConnection();
            remover.table = "BC_CTRL";
            remover.childTables = new String[] { "BC_CTRL_DTL" };
            remover.removeByKey(key);

            String unitCode = "";
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];

            // compareTo ignores scale, so ids such as 5 and 5.0 count as equal, which
            // BigDecimal.equals would not do.
            if (ownerId.compareTo(Global.GLOBAL_ID) != 0) {
                unitCode = WaiterFactory.getWaiter(
                        SysUnitHome.class).getCode(ownerId);
            } else {
                unitCode = "*";
            }

            // The audit runs after the delete, so a failed delete is never audited. A failing
            // audit lands in the catch and flags the delete for rollback.
            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "BARCODE_CONTROL_DELETE",
                           new Object[] { unitCode, ((Object[]) key)[1] });

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Lists the BC_RES rows reached through the detail rows of headers owned by the global unit or
     * by the session's OWNER_ID unit, limited to the brands the user may see. A row appears once
     * per matching detail row, so the same type and prefix can appear under both units.
     */
    @Override
    public boolean listUsable(Object parent, VariantHolder<Object> records,
                              VariantHolder<String> error) {
        try {
            RecordSet listRecords = (RecordSet) records.value;
            VariantHolder allVH = new VariantHolder();
            VariantHolder brandIDsVH = new VariantHolder();
            UserBrandHome userBrand = WaiterFactory.getWaiter(
                                                              UserBrandHome.class);

            if (!userBrand.listValidated(null, allVH, brandIDsVH, error)) {
                throw new Exception(error.value);
            }

            String brandwhere = "";

            // When allVH is true, no brand filter is added. The unboxing cast fails on a null
            // value, which ends in the catch.
            if (!(Boolean) allVH.value) {
                String[] brandIDs = (String[]) brandIDsVH.value;

                // Example: allowed ids A and B'C give (C.BRAND_ID IS NULL OR C.BRAND_ID IN
                // ('A','B''C')). An empty list still admits rows that have no brand.
                if (brandIDs.length > 0) {
                    brandwhere += "(C.BRAND_ID IS NULL OR C.BRAND_ID IN (";

                    for (int i = 0; i < brandIDs.length; i++) {
                        if (i > 0) {
                            brandwhere += ",";
                        }

                        // Each single quote is doubled so that the id stays one SQL string
                        // literal.
                        brandwhere += "'" + brandIDs[i].replace("'", "''") + "'";
                    }

                    brandwhere += "))";
                } else {
                    brandwhere += "(C.BRAND_ID IS NULL)";
                }
            }

            // Unlike in list, there are no UNIT_CODE or UNIT_NAME entries, because this query does
            // not join SYS_UNIT.
            HashMap columnMap = new HashMap();

            columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("IS_GLOBAL",
                          "$IIF$(A.UNIT_ID = " + Global.GLOBAL_ID + ", '"
                          + "T" + "', '" + "F" + "')");
            columnMap.put("BC_FIELD", "A.BC_FIELD");
            columnMap.put("DFLT_BC_TYPE", "A.DFLT_BC_TYPE");
            columnMap.put("DFLT_BC_PREF", "A.DFLT_BC_PREF");
            columnMap.put("BC_TYPE", "C.BC_TYPE");
            columnMap.put("BC_PREF", "C.BC_PREF");
            columnMap.put("BRAND_ID", "C.BRAND_ID");
            columnMap.put("LAST_NUM", "C.LAST_NUM");

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // The brand condition is joined with AND only when it is non-empty, so with full brand
            // access only the unit condition applies.
            ProvideHelper.composeSql(statement,
                                     "SELECT A.UNIT_ID, A.BC_FIELD, A.DFLT_BC_TYPE, A.DFLT_BC_PREF, C.BC_TYPE, C.BC_PREF, C.BRAND_ID, C.LAST_NUM FROM (BC_CTRL A INNER JOIN BC_CTRL_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BC_FIELD = B.BC_FIELD)) INNER JOIN BC_RES C ON (B.BC_TYPE = C.BC_TYPE AND B.BC_PREF = C.BC_PREF)",
                                     "(A.UNIT_ID = :UNIT_ID_1 OR A.UNIT_ID = :UNIT_ID_2)"
                                     + (brandwhere.length() > 0 ? " AND "
                            : "") + brandwhere, "", "",
                                     "A.UNIT_ID, C.BC_TYPE, C.BC_PREF", parent,
                                     columnMap);
            // The two named unit parameters sit in the condition text passed to composeSql, so
            // they are bound only after composing. The second one reads OWNER_ID from the session
            // context, which must hold a BigDecimal.
            statement.setBigDecimal("UNIT_ID_1", Global.GLOBAL_ID);
            statement.setBigDecimal("UNIT_ID_2",
                                    (BigDecimal) WaiterFactory.getSession()
                                    .getContext().getTopic("OWNER_ID"));

            java.sql.ResultSet resultSet = statement.executeQuery();

            RecordSetHelper.loadFromResultSet(resultSet, listRecords);
            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();

            return false;
        }
    }
}
