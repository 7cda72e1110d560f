package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * The bridge between Borland data sets and the platform's record sets: loading record sets into
 * data sets, saving rows, pending changes and column layouts back into records, and the handling
 * of the data-aware controls bound to a data set.
 *
 * <p>Values travel by column name: a data set column takes the field of the same name (case
 * ignored), converted to the column's data type. The record id of a row in a delta is the row's
 * internal row id, so the delta the server sends back can be written into the same rows.
 */
public final class DataSetHelper {
    private DataSetHelper() {
    }

    // ------------------------------------------------------------------ record sets -> data sets

    /** Replaces the rows of the data set with the records (no rows for null). */
    public static void loadFromRecordSet(DataSet dataSet, RecordSet recordSet) {
        loadFromRecordSet(dataSet, recordSet, true, null, 0);
    }

    public static void loadFromRecordSet(DataSet dataSet, RecordSet recordSet, boolean clear, String[] columns) {
        loadFromRecordSet(dataSet, recordSet, clear, columns, 0);
    }

    /**
     * Loads the records as stored (unchanged) rows. A data set without columns gets the columns of
     * the record format first. clear empties the data set first (otherwise the rows are appended);
     * columns limits the columns filled (null: every column with a field of its name); a positive
     * maxRows loads at most that many records. The cursor ends on the first row.
     */
    public static void loadFromRecordSet(DataSet dataSet, RecordSet recordSet, boolean clear, String[] columns,
            int maxRows) {
        if (dataSet instanceof TdDataSet && ((TdDataSet) dataSet).getDataSet() != null) {
            // A spread view shows the rows of its data set: they are loaded there.
            dataSet = ((TdDataSet) dataSet).getDataSet();
        }
        if (dataSet instanceof StorageDataSet && dataSet.getColumnCount() == 0 && recordSet != null) {
            loadMetaFromRecordFormat((StorageDataSet) dataSet, recordSet.getFormat());
        }
        int[] fields = fieldMap(dataSet, recordSet, columns, true);
        int count = recordSet == null ? 0 : recordSet.recordCount();
        if (maxRows > 0) {
            count = Math.min(count, maxRows);
        }
        if (dataSet instanceof StorageDataSet) {
            StorageDataSet storage = (StorageDataSet) dataSet;
            if (clear) {
                storage.empty();
            }
            storage.open();
            for (int i = 0; i < count; i++) {
                DataRow row = new DataRow(storage);
                fill(row, recordSet.getRecord(i), fields, true);
                storage.loadRow(row);
            }
            storage.endLoading();
            return;
        }
        boolean enabled = dataSet.isEnableInsert();
        dataSet.setEnableInsert(true);
        try {
            if (clear) {
                dataSet.deleteAllRows();
            }
            for (int i = 0; i < count; i++) {
                dataSet.insertRow(false);
                fill(dataSet, recordSet.getRecord(i), fields, true);
                dataSet.post();
            }
        } finally {
            dataSet.setEnableInsert(enabled);
        }
        dataSet.first();
    }

    /** Sets the current row from a record (every column with a field of its name). */
    public static void loadRowFromRecord(ReadWriteRow row, Record record) {
        loadRowFromRecord(row, record, true, null);
    }

    public static void loadRowFromRecord(ReadWriteRow row, Record record, boolean overwriteNulls) {
        loadRowFromRecord(row, record, overwriteNulls, null);
    }

    /**
     * Sets the columns of the row (the current row of a data set) from the record without running
     * column listeners. fieldMap maps a column name to the field it takes (a null value leaves
     * that column alone); other columns take the field of their own name. overwriteNulls false
     * leaves columns alone whose field is null.
     */
    public static void loadRowFromRecord(ReadWriteRow row, Record record, boolean overwriteNulls,
            Map<String, String> fieldMap) {
        if (record == null) {
            return;
        }
        Column[] columns = row.getColumns();
        Variant value = new Variant();
        for (Column column : columns) {
            String name = column.getColumnName();
            if (column.getCalcType() != CalcType.NO_CALC || name == null) {
                continue;
            }
            String fieldName = name;
            if (fieldMap != null && fieldMap.containsKey(name)) {
                fieldName = fieldMap.get(name);
                if (fieldName == null) {
                    continue;
                }
            }
            RecordField field = field(record, fieldName);
            if (field == null || field.isNull() && !overwriteNulls) {
                continue;
            }
            loadValueFromField(column.getDataType(), value, field);
            if (row instanceof DataSet) {
                ((DataSet) row).loadValue(name, value);
            } else {
                row.setVariant(name, value);
            }
        }
    }

    /** The value of a field as a Variant of the given data type. */
    public static Variant getValueFromField(int dataType, RecordField field) {
        Variant value = new Variant();
        loadValueFromField(dataType, value, field);
        return value;
    }

    /** Puts the value of a field, converted to the given data type, into value. */
    public static void loadValueFromField(int dataType, Variant value, RecordField field) {
        Object v = field == null ? null : field.getAsObject();
        if (v == null) {
            value.setAsObject(null, dataType);
        } else if (dataType == Variant.BOOLEAN && v instanceof String) {
            value.setBoolean("T".equalsIgnoreCase(((String) v).trim()));
        } else {
            value.setAsObject(v, dataType);
        }
    }

    /** Writes a Variant into a field, converted to the field's type (booleans as "T"/"F"). */
    public static void saveValueToField(Variant value, RecordField field) {
        field.setAsObject(toField(value.isNull() ? null : value.getAsObject(), field.getFormat().getType()));
    }

    // ------------------------------------------------------------------ data sets -> record sets

    /**
     * Saves the rows of the data set, in its order, as records. clear empties the record set
     * first. A record set without fields gets the layout of the data set's columns (those named in
     * columns, or all). The records are added as loaded ones (no change log).
     */
    public static void saveToRecordSet(DataSet dataSet, RecordSet recordSet, boolean clear, String[] columns) {
        RecordFormat format = recordSet.getFormat();
        if (format == null || format.fieldCount() == 0) {
            format = new RecordFormat("@");
            saveMetaToRecordFormat(dataSet, format, columns, false);
            recordSet.clear(format);
        } else if (clear) {
            recordSet.clear();
        }
        boolean trace = recordSet.getTrace();
        recordSet.setTrace(false);
        try {
            DataRow row = new DataRow(dataSet);
            for (int i = 0; i < dataSet.getRowCount(); i++) {
                dataSet.getDataRow(i, row);
                Record record = new Record(recordSet.getFormat());
                saveRowToRecord(row, record);
                recordSet.append(record);
            }
        } finally {
            recordSet.setTrace(trace);
        }
    }

    /** Copies the values of the row into the record's fields of the same names. */
    public static void saveRowToRecord(ReadRow row, Record record) {
        RecordFormat format = record.getFormat();
        Variant value = new Variant();
        for (int i = 0; i < format.fieldCount(); i++) {
            RecordFieldFormat f = format.getField(i);
            if (row.hasColumn(f.getName()) != null) {
                row.getVariant(f.getName(), value);
                saveValueToField(value, record.getField(i));
            }
        }
    }

    /** The pending changes (new, changed and deleted rows) of the data set. */
    public static void saveToDeltaRecordSet(DataSet dataSet, DeltaRecordSet delta) {
        saveToDeltaRecordSet(dataSet, delta, false, false);
    }

    /**
     * Appends the pending changes of the data set to the delta: state 1 for a new row, 2 for a
     * changed one (with the values it was loaded with as old record), 3 for a deleted one. With
     * unchanged true the other rows are added too, with state 0 (left alone on the server); with
     * currentOnly only the current row is considered. A pivot (TdDataSet) gives the changes of
     * the data set it shows. A delta without fields gets the layout of the stored columns.
     */
    public static void saveToDeltaRecordSet(DataSet dataSet, DeltaRecordSet delta, boolean unchanged,
            boolean currentOnly) {
        if (dataSet instanceof TdDataSet && ((TdDataSet) dataSet).getDataSet() != null) {
            dataSet.post();
            dataSet = ((TdDataSet) dataSet).getDataSet();
        }
        StorageDataSet storage = storageOf(dataSet);
        RecordFormat format = delta.getFormat();
        if (format == null || format.fieldCount() == 0) {
            format = new RecordFormat("@");
            saveMetaToRecordFormat(storage, format, null, true);
            delta.clear(format);
        }
        long current = currentOnly ? dataSet.getInternalRow() : -1;
        DataSetView view = new DataSetView();
        DataRow original = new DataRow(storage);
        storage.getDeletedRows(view);
        for (boolean more = view.first(); more; more = view.next()) {
            if (!currentOnly || view.getInternalRow() == current) {
                storage.getOriginalRow(view, original);
                Record old = record(original, format);
                delta.append((int) view.getInternalRow(), 3, (Record) old.clone(), old);
            }
        }
        storage.getInsertedRows(view);
        for (boolean more = view.first(); more; more = view.next()) {
            if (!currentOnly || view.getInternalRow() == current) {
                delta.append((int) view.getInternalRow(), 1, record(view, format), null);
            }
        }
        storage.getUpdatedRows(view);
        for (boolean more = view.first(); more; more = view.next()) {
            if (!currentOnly || view.getInternalRow() == current) {
                storage.getOriginalRow(view, original);
                Record old = new Record(format);
                saveRowToRecord(original, old);
                delta.append((int) view.getInternalRow(), 2, record(view, format), old);
            }
        }
        if (unchanged) {
            view.setStorageDataSet(storage);
            for (boolean more = view.first(); more; more = view.next()) {
                if ((view.getStatus() & 12) == 0 && (!currentOnly || view.getInternalRow() == current)) {
                    Record r = record(view, format);
                    delta.append((int) view.getInternalRow(), 0, r, (Record) r.clone());
                }
            }
        }
    }

    /**
     * Writes the new values of the delta's entries (those the server returned, such as assigned
     * numbers) into the rows with the same internal row ids, without running column listeners.
     * The rows then hold the values as changes; the caller merges or resets them. The cursor stays.
     */
    public static void backfillFromDeltaRecordSet(DataSet dataSet, DeltaRecordSet delta) {
        if (delta == null || delta.recordCount() == 0) {
            return;
        }
        if (dataSet instanceof TdDataSet && ((TdDataSet) dataSet).getDataSet() != null) {
            dataSet = ((TdDataSet) dataSet).getDataSet();
        }
        dataSet.post();
        long current = dataSet.getInternalRow();
        // Events are off while the cursor visits the rows, so no screen reacts to the moves.
        dataSet.enableDataSetEvents(false);
        try {
            for (int i = 0; i < delta.recordCount(); i++) {
                int state = delta.getState(i);
                if ((state == 1 || state == 2) && dataSet.goToInternalRow(delta.getRecordId(i))) {
                    Record record = delta.getNewRecord(i);
                    Variant now = new Variant();
                    Variant value = new Variant();
                    boolean changed = false;
                    for (int f = 0; f < record.fieldCount(); f++) {
                        String name = record.getFormat().getField(f).getName();
                        Column column = dataSet.hasColumn(name);
                        if (column == null || column.getCalcType() != CalcType.NO_CALC) {
                            continue;
                        }
                        loadValueFromField(column.getDataType(), value, record.getField(f));
                        dataSet.getVariant(name, now);
                        if (!value.equals(now)) {
                            dataSet.loadValue(name, value);
                            changed = true;
                        }
                    }
                    if (changed) {
                        dataSet.post();
                    }
                }
            }
            if (current >= 0) {
                dataSet.goToInternalRow(current);
            }
        } finally {
            dataSet.enableDataSetEvents(true);
        }
    }

    /** Makes the rows of the data set its stored state: no row counts as new, changed or deleted. */
    public static void resetStatus(DataSet dataSet) {
        storageOf(dataSet).mergeChanges(true);
    }

    // ------------------------------------------------------------------ layouts

    /** Adds a column for every field of the format the data set lacks (name, caption, type, size). */
    public static void loadMetaFromRecordFormat(StorageDataSet dataSet, RecordFormat format) {
        buildMeta(dataSet, format, null);
    }

    /**
     * Adds the columns a meta record set describes, except those named in excluded: one record a
     * column, FLD_ID its name, FLD_RS_ID its dictionary model TABLE.COLUMN (type, size, caption) and
     * CODE_TBL the code table whose descriptions show its codes. A record set without FLD_ID adds
     * a column for each field of its format instead.
     */
    public static void buildMeta(StorageDataSet dataSet, RecordSet recordSet, String[] excluded) {
        if (recordSet.getFormat().getField("FLD_ID") == null) {
            buildMeta(dataSet, recordSet.getFormat(), excluded);
            return;
        }
        List<Column> columns = new ArrayList<Column>(Arrays.asList(dataSet.getColumns()));
        for (int i = 0; i < recordSet.recordCount(); i++) {
            Record meta = recordSet.getRecord(i);
            String name = meta.getField("FLD_ID").getString();
            if (name.length() == 0 || dataSet.hasColumn(name) != null || contains(excluded, name)) {
                continue;
            }
            Column column = new Column();
            column.setColumnName(name);
            String model = text(meta, "FLD_RS_ID");
            if (model.indexOf('.') > 0) {
                column.setModel(model);
            }
            if (column.getDataType() == Variant.UNASSIGNED_NULL) {
                column.setDataType(Variant.STRING);
            }
            String codes = text(meta, "CODE_TBL");
            if (codes.length() > 0) {
                column.setFormatter(new CodeFormatter(com.jalratro.workbench.clientutil.CodeTable.defaultCodeTable
                        .getRecordSet(codes), column.getDataType()));
            }
            columns.add(column);
        }
        if (columns.size() > dataSet.getColumnCount()) {
            dataSet.setColumns(columns.toArray(new Column[0]));
        }
    }

    private static String text(Record record, String field) {
        RecordField f = record.getField(field);
        return f == null ? "" : f.getString().trim();
    }

    /** Shows the codes of a column as their descriptions in a code table (CODE, DESCRIPTION). */
    private static final class CodeFormatter extends com.borland.dx.text.VariantFormatter {
        private final RecordSet codes;
        private final int type;

        CodeFormatter(RecordSet codes, int type) {
            this.codes = codes;
            this.type = type;
        }

        public String format(Variant value) {
            String code = value == null || value.isNull() ? "" : value.toString();
            String description = find("CODE", code, "DESCRIPTION");
            return description != null ? description : code;
        }

        public void parse(String text, Variant value) {
            String code = find("DESCRIPTION", text, "CODE");
            value.setAsObject(code != null ? code : text == null || text.trim().length() == 0 ? null : text, type);
        }

        public int getVariantType() {
            return type;
        }

        private String find(String field, String text, String wanted) {
            for (int i = 0; codes != null && i < codes.recordCount(); i++) {
                if (codes.getRecord(i).getField(field).getString().equals(text)) {
                    return codes.getRecord(i).getField(wanted).getString();
                }
            }
            return null;
        }
    }

    private static void buildMeta(StorageDataSet dataSet, RecordFormat format, String[] excluded) {
        if (format == null) {
            return;
        }
        List<Column> columns = new ArrayList<Column>(Arrays.asList(dataSet.getColumns()));
        boolean added = false;
        for (int i = 0; i < format.fieldCount(); i++) {
            RecordFieldFormat f = format.getField(i);
            if (dataSet.hasColumn(f.getName()) != null || contains(excluded, f.getName())) {
                continue;
            }
            Column column = new Column();
            column.setColumnName(f.getName());
            column.setCaption(f.getLabel() == null || f.getLabel().length() == 0 ? f.getName() : f.getLabel());
            column.setDataType(RecordFieldFormat.toVariantType(f.getType()));
            if (f.getType() == RecordFieldFormat.NUMBER || f.getType() == RecordFieldFormat.STRING
                    || f.getType() == RecordFieldFormat.CHAR) {
                column.setPrecision(f.getLength());
                column.setScale(f.getDecimal());
            }
            columns.add(column);
            added = true;
        }
        if (added) {
            dataSet.setColumns(columns.toArray(new Column[0]));
        }
    }

    /** Appends a field for every column of the data set to the format. */
    public static void saveMetaToRecordFormat(DataSet dataSet, RecordFormat format) {
        saveMetaToRecordFormat(dataSet, format, null, false);
    }

    private static void saveMetaToRecordFormat(DataSet dataSet, RecordFormat format, String[] columns,
            boolean storedOnly) {
        for (Column column : dataSet.getColumns()) {
            String name = column.getColumnName();
            if (name == null || columns != null && !contains(columns, name)
                    || storedOnly && column.getCalcType() != CalcType.NO_CALC || format.getField(name) != null) {
                continue;
            }
            format.appendField(new RecordFieldFormat(name, column.getCaption(),
                    RecordFieldFormat.fromVariantType(column.getDataType()), column.getPrecision(), column.getScale()));
        }
    }

    /** A new data set with copies of the columns and rows of the given one (rows as stored). */
    public static StorageDataSet cloneDataSet(StorageDataSet dataSet) {
        StorageDataSet copy = dataSet.cloneDataSetStructure();
        copy.open();
        DataRow row = new DataRow(dataSet);
        for (int i = 0; i < dataSet.getRowCount(); i++) {
            dataSet.getDataRow(i, row);
            copy.loadRow(row);
        }
        copy.endLoading();
        return copy;
    }

    // ------------------------------------------------------------------ pivot deltas

    public static void mergeTdDeltaToDataSet(DataSet tdDataSet, String[] quantityColumns, String[] factorColumns,
            DataSet dataSet, String[] keyColumns, String[] carriedColumns, String[] targetColumns) {
        mergeTdDeltaToDataSet(tdDataSet, quantityColumns, factorColumns, dataSet, keyColumns, carriedColumns,
                targetColumns, null);
    }

    /**
     * Adds the pending changes of the box rows behind a pivot to the detail data set: for every new,
     * changed or deleted box row, quantity x factorColumns[i] (its new value minus its old one) is
     * added to targetColumns[i] of the detail row with the same keyColumns, which is inserted (with
     * the carriedColumns) when missing and deleted when all its targets come to zero. columnMap maps
     * a detail column name to the box column it takes, for names that differ.
     */
    public static void mergeTdDeltaToDataSet(DataSet tdDataSet, String[] quantityColumns, String[] factorColumns,
            DataSet dataSet, String[] keyColumns, String[] carriedColumns, String[] targetColumns,
            Map<String, String> columnMap) {
        DataSet source = tdDataSet instanceof TdDataSet && ((TdDataSet) tdDataSet).getDataSet() != null
                ? ((TdDataSet) tdDataSet).getDataSet() : tdDataSet;
        source.post();
        StorageDataSet storage = storageOf(source);
        Map<String, BigDecimal[]> sums = new java.util.LinkedHashMap<String, BigDecimal[]>();
        Map<String, DataRow> rows = new HashMap<String, DataRow>();
        DataSetView view = new DataSetView();
        DataRow original = new DataRow(storage);
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 0) {
                storage.getInsertedRows(view);
            } else if (pass == 1) {
                storage.getUpdatedRows(view);
            } else {
                storage.getDeletedRows(view);
            }
            for (boolean more = view.first(); more; more = view.next()) {
                if (pass < 2) {
                    add(storage, view, 1, quantityColumns, factorColumns, keyColumns, columnMap, sums, rows);
                }
                if (pass > 0) {
                    storage.getOriginalRow(view, original);
                    add(storage, original, -1, quantityColumns, factorColumns, keyColumns, columnMap, sums, rows);
                }
            }
        }
        DataRow locate = new DataRow(dataSet, keyColumns);
        for (Map.Entry<String, BigDecimal[]> e : sums.entrySet()) {
            DataRow from = rows.get(e.getKey());
            for (String key : keyColumns) {
                copy(from, mapped(columnMap, key), locate, key);
            }
            boolean found = dataSet.locate(locate, Locate.FIRST);
            for (String key : keyColumns) {
                if (!found && locate.getColumn(key).getDataType() == Variant.STRING && locate.getString(key).length() == 0) {
                    // An empty string is no value, as in the keys summed above: the rows read back hold the product's own,
                    // null or an empty string, whichever the box row holds.
                    if (locate.isNull(key)) {
                        locate.setString(key, "");
                    } else {
                        locate.setAssignedNull(key);
                    }
                    found = dataSet.locate(locate, Locate.FIRST);
                }
            }
            if (!found) {
                dataSet.last();
                dataSet.insertRow(false);
                for (String key : keyColumns) {
                    copy(from, mapped(columnMap, key), dataSet, key);
                }
            }
            for (String column : carriedColumns) {
                // A found row is the keys' product already; it takes the other carried columns (a box line's
                // prices) again, so a price typed on a saved box line reaches its pieces.
                if (!found || !column.startsWith("PROD_")) {
                    copy(from, mapped(columnMap, column), dataSet, column);
                }
            }
            boolean zero = true;
            for (int i = 0; i < targetColumns.length; i++) {
                BigDecimal now = found ? dataSet.getBigDecimal(targetColumns[i]) : null;
                BigDecimal sum = (now == null ? BigDecimal.ZERO : now).add(e.getValue()[i]);
                dataSet.setBigDecimal(targetColumns[i], sum);
                zero &= sum.signum() == 0;
            }
            if (zero) {
                dataSet.deleteRow();
            } else {
                dataSet.post();
            }
        }
    }

    private static void add(StorageDataSet storage, ReadRow row, int sign, String[] quantityColumns, String[] factorColumns,
            String[] keyColumns, Map<String, String> columnMap, Map<String, BigDecimal[]> sums,
            Map<String, DataRow> rows) {
        String spec = mapped(columnMap, "SPEC_ID");
        if (row.hasColumn(spec) != null && row.isNull(spec) && row.hasColumn("EGN_STR") != null && !row.isNull("EGN_STR")) {
            // A box row of no spec of its own holds its sizes in its eigen string (SPEC_ID=QTY|...@OWNER): each counts.
            String eigen = row.getString("EGN_STR");
            for (String entry : eigen.replaceAll("@.*", "").split("\\|")) {
                DataRow size = new DataRow(storage);
                row.copyTo(size);
                size.setBigDecimal(spec, new BigDecimal(entry.split("=")[0]));
                size.setBigDecimal(quantityColumns[0], new BigDecimal(entry.indexOf('=') < 0 ? "0" : entry.split("=")[1]));
                if (size.hasColumn("PROD_CODE") != null) {
                    // Each size is a product of its own, of the row's class, colour and edition: its code gives the piece line.
                    VariantHolder<Object> product = new VariantHolder<Object>(new TransientRecordSet());
                    VariantHolder<String> message = new VariantHolder<String>();
                    if (!ProductHelper.getByNumber(new Object[] {size.getBigDecimal("PROD_CLS_ID"), size.getBigDecimal("COLOR_ID"),
                            size.getBigDecimal(spec), size.getString("EDITION")}, false, null, product, message)) {
                        throw new DataSetException(message.value);
                    }
                    size.setString("PROD_CODE", ((RecordSet) product.value).getRecord(0).getField("PROD_CODE").getString());
                }
                add(storage, size, sign, quantityColumns, factorColumns, keyColumns, columnMap, sums, rows);
            }
            return;
        }
        StringBuilder key = new StringBuilder();
        for (String column : keyColumns) {
            String name = mapped(columnMap, column);
            key.append(row.hasColumn(name) == null || row.isNull(name) ? "" : row.getString(name)).append('\u0001');
        }
        BigDecimal quantity = BigDecimal.ZERO;
        for (String column : quantityColumns) {
            if (row.hasColumn(column) != null && !row.isNull(column)) {
                quantity = quantity.add(row.getBigDecimal(column));
            }
        }
        BigDecimal[] sum = sums.get(key.toString());
        if (sum == null) {
            sum = new BigDecimal[factorColumns.length];
            Arrays.fill(sum, BigDecimal.ZERO);
            sums.put(key.toString(), sum);
        }
        if (!rows.containsKey(key.toString()) || sign > 0) {
            DataRow copy = new DataRow(storage);
            row.copyTo(copy);
            rows.put(key.toString(), copy);
        }
        for (int i = 0; i < factorColumns.length; i++) {
            BigDecimal factor = row.hasColumn(factorColumns[i]) == null || row.isNull(factorColumns[i])
                    ? BigDecimal.ZERO : row.getBigDecimal(factorColumns[i]);
            sum[i] = sum[i].add(quantity.multiply(factor).multiply(BigDecimal.valueOf(sign)));
        }
    }

    private static String mapped(Map<String, String> columnMap, String column) {
        return columnMap != null && columnMap.get(column) != null ? columnMap.get(column) : column;
    }

    private static void copy(ReadRow from, String fromColumn, ReadWriteRow to, String toColumn) {
        if (from.hasColumn(fromColumn) == null || to.hasColumn(toColumn) == null) {
            return;
        }
        Variant value = new Variant();
        from.getVariant(fromColumn, value);
        to.setVariant(toColumn, value);
    }

    // ------------------------------------------------------------------ data-aware controls

    /**
     * Collects the data-aware controls under the container that are bound to the data sets of the
     * map: each one goes into the map kept for its data set, with whether it may be enabled
     * (unless already there): as the screen built it, a text field made read-only or a control
     * disabled stays so.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void listDataAwareComponents(Container container, Map dataSets) {
        for (Component component : container.getComponents()) {
            if (component instanceof DataSetAware) {
                DataSet bound = ((DataSetAware) component).getDataSet();
                Map map = bound == null ? null : (Map) dataSets.get(bound);
                if (map != null && !map.containsKey(component)) {
                    map.put((DataSetAware) component, component instanceof JTextComponent
                            ? ((JTextComponent) component).isEditable() : component.isEnabled());
                }
            }
            if (component instanceof Container) {
                listDataAwareComponents((Container) component, dataSets);
            }
        }
    }

    /** Enables every control of the map whose entry allows it when enabled is true, disables all otherwise. */
    @SuppressWarnings("rawtypes")
    public static void enableDataAwareComponents(Map components, boolean enabled) {
        for (Object o : components.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() instanceof DataSetAware) {
                enableDataAwareComponent((DataSetAware) e.getKey(), enabled && !Boolean.FALSE.equals(e.getValue()));
            }
        }
    }

    /** Lets the user edit a data-aware control or not (text fields turn read-only, others disabled). */
    public static void enableDataAwareComponent(DataSetAware component, boolean enabled) {
        if (component instanceof JTextComponent) {
            ((JTextComponent) component).setEditable(enabled);
        } else if (component instanceof JComponent) {
            ((JComponent) component).setEnabled(enabled);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The storage behind a data set (itself, or the storage a view shows). */
    public static StorageDataSet storageOf(DataSet dataSet) {
        if (dataSet instanceof StorageDataSet) {
            return (StorageDataSet) dataSet;
        }
        if (dataSet instanceof DataSetView) {
            return ((DataSetView) dataSet).getStorageDataSet();
        }
        throw new IllegalArgumentException("No storage behind " + dataSet);
    }

    private static Record record(ReadRow row, RecordFormat format) {
        Record record = new Record(format);
        saveRowToRecord(row, record);
        return record;
    }

    private static void fill(ReadWriteRow row, Record record, int[] fields, boolean overwriteNulls) {
        Variant value = new Variant();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] < 0) {
                continue;
            }
            RecordField field = record.getField(fields[i]);
            if (field.isNull() && !overwriteNulls) {
                continue;
            }
            loadValueFromField(row.getColumn(i).getDataType(), value, field);
            row.setVariant(i, value);
        }
    }

    /** For each data set column, the index of the field it takes, or -1. */
    private static int[] fieldMap(DataSet dataSet, RecordSet recordSet, String[] columns, boolean storedOnly) {
        Column[] cs = dataSet.getColumns();
        int[] map = new int[cs.length];
        RecordFormat format = recordSet == null ? null : recordSet.getFormat();
        for (int i = 0; i < cs.length; i++) {
            String name = cs[i].getColumnName();
            map[i] = format == null || name == null || columns != null && !contains(columns, name)
                    || storedOnly && cs[i].getCalcType() != CalcType.NO_CALC ? -1 : indexOf(format, name);
        }
        return map;
    }

    private static int indexOf(RecordFormat format, String name) {
        int i = format.indexOf(name);
        if (i < 0) {
            for (int j = 0; j < format.fieldCount(); j++) {
                if (format.getField(j).getName().equalsIgnoreCase(name)) {
                    return j;
                }
            }
        }
        return i;
    }

    private static RecordField field(Record record, String name) {
        int i = indexOf(record.getFormat(), name);
        return i < 0 ? null : record.getField(i);
    }

    private static Object toField(Object v, int type) {
        if (v instanceof Boolean && (type == RecordFieldFormat.CHAR || type == RecordFieldFormat.STRING)) {
            return ((Boolean) v) ? "T" : "F";
        }
        if (type == RecordFieldFormat.NUMBER && v instanceof Number && !(v instanceof BigDecimal)) {
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                    : BigDecimal.valueOf(((Number) v).longValue());
        }
        return v;
    }

    static boolean contains(String[] names, String name) {
        if (names != null) {
            for (String n : names) {
                if (n != null && n.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Box lines of one class, colour and edition put their sizes on the same piece lines, which hold one price a
     * product: a price set on such a line (view's current row) is set on the others, the view's rows and the box
     * lines behind them (boxes), and a line that comes to them (take) takes theirs.
     */
    public static void sharePrices(DataSet view, DataSet boxes, boolean take) {
        String[] prices = {"UNIT_PRICE", "DISC_RATE", "FNL_PRICE"};
        for (DataSet lines : new DataSet[] {view, boxes}) {
            DataSetView other = lines.cloneDataSetView();
            lines.enableDataSetEvents(false);
            try {
                for (boolean more = other.first(); more; more = other.next()) {
                    if ((lines != view || other.getInternalRow() != view.getInternalRow()) && !view.isNull("PROD_CLS_ID")
                            && !view.isNull("COLOR_ID") && !other.isNull("PROD_CLS_ID") && !other.isNull("COLOR_ID")
                            && view.getBigDecimal("PROD_CLS_ID").compareTo(other.getBigDecimal("PROD_CLS_ID")) == 0
                            && view.getBigDecimal("COLOR_ID").compareTo(other.getBigDecimal("COLOR_ID")) == 0
                            && (view.isNull("EDITION") ? "" : view.getString("EDITION"))
                                    .equals(other.isNull("EDITION") ? "" : other.getString("EDITION"))) {
                        for (String price : prices) {
                            Variant value = new Variant();
                            (take ? other : view).getVariant(price, value);
                            (take ? view : other).setVariant(price, value);
                        }
                        if (take) {
                            return;
                        }
                        other.post();
                    }
                }
            } finally {
                lines.enableDataSetEvents(true);
            }
            if (take) {
                return;
            }
        }
    }
}
