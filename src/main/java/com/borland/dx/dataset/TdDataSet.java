package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A spread (pivot) view of another data set, set with setDataSet: the rows that share the values
 * of the key columns fold into one row, and the values of the expanded key column (for example
 * SPEC_NUM) become columns of their own.
 *
 * <p>setKeyColumns takes entries "KEY[:options]=CARRIED;CARRIED": the rows are keyed on KEY and
 * bring the CARRIED columns along; "*=CARRIED;..." carries columns without keying. The entry of the
 * expanded key (setExpandedKeyName) does not key the rows: its values
 * (setExpandedKeyValues, in that order, captions from setExpandedKeyCaptions) spread the value
 * columns. setValueColumns takes "NAME=S" (NAME summed over the row's rows) or "NAME=#S" (spread:
 * NAME$0, NAME$1, ... one per expanded value, plus NAME$SUM); values of an expanded key not in the
 * list count for the default one (setDefaultExpandedKeyValue). Only the columns named in
 * setEnabledValueColumns can be edited.
 *
 * <p>Edits flow back: a changed key changes the rows behind the row, a spread cell changes (or
 * adds, or with no value left deletes) the row of that expanded value, and the keys validate
 * listener is told the keys of every row added or re-keyed, with the data set positioned on it.
 * When the data set has no column of the expanded key (rows holding all expanded values in one, like
 * an eigen string), each row of this view stands for one row there and the spread cells are left to
 * the load row and store listeners. A load of the data set, or a change made to it directly,
 * rebuilds the view and tells its listeners; a change of the settings re-lays it without data events.
 */
public class TdDataSet extends StorageDataSet {
    private DataSet dataSet;
    private String[] keySpecs = new String[0];
    private String[] valueSpecs = new String[0];
    private String[] enabledValueColumns;
    private String expandedKeyName;
    private List<Variant> expandedKeyValues = new ArrayList<Variant>();
    private Map<Variant, String> expandedKeyCaptions = new HashMap<Variant, String>();
    private Variant defaultExpandedKeyValue;
    private TdArrangeType arrangeType = TdArrangeType.byRow;
    private boolean keepCaption = true;
    private TdKeysValidateListener keysValidateListener;

    private final List<String> keys = new ArrayList<String>();
    private final List<String> carried = new ArrayList<String>();
    private final List<String> spread = new ArrayList<String>();
    private final List<String> summed = new ArrayList<String>();
    private final Map<Long, List<Long>> sources = new HashMap<Long, List<Long>>();
    private final Map<Long, Object[]> builtKeys = new HashMap<Long, Object[]>();
    private boolean syncing;
    /** The row whose write-back was refused while it added a row to the data set (still being inserted there), or -1. */
    private long refused = -1;
    /** Why it was refused: no other row is written back (nor followed) while that row stands there unposted. */
    private String refusal;

    private final LoadListener loadListener = e -> rebuild();
    private final DataChangeListener changeListener = new DataChangeAdapter() {
        public void dataChanged(DataChangeEvent e) {
            if (!syncing && (e.getID() == DataChangeEvent.DATA_CHANGED || e.getID() == DataChangeEvent.ROW_DELETED)
                    && !isEditing()) {
                rebuild();
            }
        }
    };

    public TdDataSet() {
        addEditListener(new EditAdapter() {
            public void adding(DataSet ds, ReadWriteRow row) {
                pending();
            }

            public void updating(DataSet ds, ReadWriteRow row, ReadRow oldRow) {
                pending();
            }

            public void added(DataSet ds) {
                store();
            }

            public void updated(DataSet ds) {
                store();
            }

            public void deleting(DataSet ds) {
                remove();
            }
        });
        addNavigationListener(e -> follow());
    }

    // ------------------------------------------------------------------ settings

    public DataSet getDataSet() {
        return dataSet;
    }

    /**
     * Shows the rows of dataSet (null detaches the view, which keeps its rows). A view without key
     * columns yet is built once they are set.
     */
    public void setDataSet(DataSet dataSet) {
        if (this.dataSet != null) {
            storageOf(this.dataSet).removeLoadListener(loadListener);
            this.dataSet.removeDataChangeListener(changeListener);
        }
        this.dataSet = dataSet;
        if (dataSet != null) {
            storageOf(dataSet).addLoadListener(loadListener);
            dataSet.addDataChangeListener(changeListener);
            reconfigure();
        }
    }

    public void setKeyColumns(String[] keyColumns) {
        keySpecs = keyColumns == null ? new String[0] : keyColumns.clone();
        reconfigure();
    }

    public void setValueColumns(String[] valueColumns) {
        valueSpecs = valueColumns == null ? new String[0] : valueColumns.clone();
        reconfigure();
    }

    public void setEnabledValueColumns(String[] columns) {
        enabledValueColumns = columns == null ? null : columns.clone();
        reconfigure();
    }

    public String getExpandedKeyName() {
        return expandedKeyName;
    }

    public void setExpandedKeyName(String name) {
        expandedKeyName = name;
        reconfigure();
    }

    /** The values of the expanded key, in column order: Variants or plain values. */
    public void setExpandedKeyValues(List<?> values) {
        expandedKeyValues = new ArrayList<Variant>();
        for (Object value : values == null ? new ArrayList<Object>() : values) {
            expandedKeyValues.add(variantOf(value));
        }
        reconfigure();
    }

    /** The column captions of the expanded key's values (keyed by Variants or plain values). */
    public void setExpandedKeyCaptions(Map<?, ?> captions) {
        expandedKeyCaptions = new HashMap<Variant, String>();
        if (captions != null) {
            for (Map.Entry<?, ?> e : captions.entrySet()) {
                expandedKeyCaptions.put(variantOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        reconfigure();
    }

    private static Variant variantOf(Object value) {
        if (value instanceof Variant) {
            return (Variant) value;
        }
        Variant v = new Variant();
        if (value instanceof Number) {
            v.setAsObject(value, Variant.BIGDECIMAL);
        } else if (value == null || value instanceof String) {
            v.setString((String) value);
        } else {
            v.setObject(value);
        }
        return v;
    }

    public void setDefaultExpandedKeyValue(Variant value) {
        defaultExpandedKeyValue = value;
    }

    public void setArrangeType(TdArrangeType arrangeType) {
        this.arrangeType = arrangeType;
    }

    public TdArrangeType getArrangeType() {
        return arrangeType;
    }

    /** Whether a spread column's caption keeps the value column's caption before the expanded value's. */
    public void setKeepCaption(boolean keepCaption) {
        this.keepCaption = keepCaption;
        reconfigure();
    }

    public void addKeysValidateListener(TdKeysValidateListener listener) {
        keysValidateListener = listener;
    }

    public void removeKeysValidateListener(TdKeysValidateListener listener) {
        if (keysValidateListener == listener) {
            keysValidateListener = null;
        }
    }

    public TdKeysValidateListener getKeysValidateListener() {
        return keysValidateListener;
    }

    /** Drops the pending changes of the view and of the data set behind it. */
    public void reset() {
        if (dataSet == null) {
            super.reset();
            return;
        }
        cancel();
        syncing = true;
        try {
            storageOf(dataSet).reset();
        } finally {
            syncing = false;
        }
        build();
    }

    /** Accepts the pending changes of the view and of the data set behind it (whose changes a save sends). */
    public void mergeChanges(boolean postEdit) {
        super.mergeChanges(postEdit);
        if (dataSet != null) {
            syncing = true;
            try {
                dataSet.mergeChanges(postEdit);
            } finally {
                syncing = false;
            }
        }
    }

    // ------------------------------------------------------------------ building

    /** Rebuilds the columns and rows from the data set. */
    public void build() {
        if (dataSet == null) {
            return;
        }
        parseSpecs();
        List<Column> columns = new ArrayList<Column>();
        for (String name : keys) {
            add(columns, name, null, true);
        }
        for (String name : carried) {
            add(columns, name, null, true);
        }
        for (String name : summed) {
            add(columns, name, null, enabled(name));
        }
        for (String name : spread) {
            Column like = dataSet.hasColumn(name);
            for (int i = 0; i < expandedKeyValues.size(); i++) {
                Variant v = expandedKeyValues.get(i);
                String caption = expandedKeyCaptions.containsKey(v) ? expandedKeyCaptions.get(v) : v.toString();
                add(columns, name + "$" + i, keepCaption && like != null ? like.getCaption() + " " + caption : caption,
                        enabled(name));
            }
            add(columns, name + "$SUM", like == null ? name : like.getCaption(), false);
        }
        syncing = true;
        StorageDataSet store = storageOf(dataSet);
        store.viewLoading++;
        try {
            empty();
            setColumns(columns.toArray(new Column[0]));
            open();
            sources.clear();
            builtKeys.clear();
            refused = -1;
            Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
            // A view of its own walks the data set without moving its cursor.
            DataSetView view = dataSet.cloneDataSetView();
            List<DataRow> sourceRows = new ArrayList<DataRow>();
            List<Long> ids = new ArrayList<Long>();
            int r = 0;
            for (boolean more = view.first(); more; more = view.next(), r++) {
                DataRow source = new DataRow(dataSet);
                view.getDataRow(source);
                sourceRows.add(source);
                ids.add(view.getInternalRow());
                // A row without a value of the expanded key (an eigen string row, a box line) stands alone.
                String key = pivoted() && !source.isNull(expandedKeyName) ? keyOf(source) : String.valueOf(r);
                groups.computeIfAbsent(key, k -> new ArrayList<Integer>()).add(r);
            }
            List<List<Long>> grouped = new ArrayList<List<Long>>();
            for (List<Integer> group : groups.values()) {
                DataRow row = new DataRow(this);
                BigDecimal[][] sums = new BigDecimal[spread.size()][expandedKeyValues.size() + 1];
                List<Long> members = new ArrayList<Long>();
                for (int n = 0; n < group.size(); n++) {
                    DataRow source = sourceRows.get(group.get(n));
                    members.add(ids.get(group.get(n)));
                    if (n == 0) {
                        for (String name : keys) {
                            copy(source, name, row, name);
                        }
                        for (String name : carried) {
                            copy(source, name, row, name);
                        }
                    }
                    for (String name : summed) {
                        row.setBigDecimal(name, add(row.isNull(name) ? null : row.getBigDecimal(name), number(source, name)));
                    }
                    if (pivoted()) {
                        int at = indexOf(source);
                        for (int s = 0; s < spread.size(); s++) {
                            BigDecimal value = number(source, spread.get(s));
                            if (at >= 0) {
                                sums[s][at] = add(sums[s][at], value);
                            }
                            sums[s][expandedKeyValues.size()] = add(sums[s][expandedKeyValues.size()], value);
                        }
                    }
                }
                if (pivoted()) {
                    for (int s = 0; s < spread.size(); s++) {
                        for (int i = 0; i <= expandedKeyValues.size(); i++) {
                            String column = spread.get(s) + "$" + (i == expandedKeyValues.size() ? "SUM" : String.valueOf(i));
                            if (sums[s][i] != null) {
                                row.setBigDecimal(column, sums[s][i]);
                            }
                        }
                    }
                }
                loadRow(row);
                grouped.add(members);
            }
            endLoading();
            DataSetView own = new DataSetView();
            own.setStorageDataSet(this);
            int n = 0;
            for (boolean more = own.first(); more; more = own.next()) {
                long id = own.getInternalRow();
                sources.put(id, grouped.get(n++));
                builtKeys.put(id, keyValues(own));
            }
        } finally {
            store.viewLoading--;
            syncing = false;
        }
    }

    /** NAME$SUM is the sum of the row's spread cells, 0 with none, before the calculated fields (which read it) run. */
    @Override
    void calc(Object[] values, boolean posted) {
        for (String name : spread) {
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < expandedKeyValues.size() && findColumn(name + "$" + i) >= 0; i++) {
                total = add(total, (BigDecimal) Variant.convert(values[findColumn(name + "$" + i)], Variant.BIGDECIMAL));
            }
            if (findColumn(name + "$SUM") >= 0) {
                values[findColumn(name + "$SUM")] = total;
            }
        }
        super.calc(values, posted);
    }

    private void rebuild() {
        if (dataSet != null && !syncing && getColumnCount() + keySpecs.length > 0) {
            build();
        }
    }

    /**
     * Re-lays the view after a change of its settings. That is no change of data: the view's own
     * data change and load listeners (which the screens count as edits) are not told; the bound
     * controls redraw.
     */
    private void reconfigure() {
        boolean events = isEnableDataSetEvents();
        enableDataSetEvents(false);
        try {
            rebuild();
        } finally {
            enableDataSetEvents(events);
        }
    }

    private void parseSpecs() {
        keys.clear();
        carried.clear();
        spread.clear();
        summed.clear();
        for (String spec : keySpecs) {
            int eq = spec.indexOf('=');
            String head = eq < 0 ? spec : spec.substring(0, eq);
            String key = head.indexOf(':') < 0 ? head : head.substring(0, head.indexOf(':'));
            boolean expanded = key.equals(expandedKeyName);
            if (!key.equals("*") && !expanded && has(key)) {
                keys.add(key);
            }
            if (eq >= 0 && !expanded) {
                for (String c : spec.substring(eq + 1).split(";")) {
                    if (c.length() > 0 && has(c) && !keys.contains(c) && !carried.contains(c)) {
                        carried.add(c);
                    }
                }
            }
        }
        for (String spec : valueSpecs) {
            int eq = spec.indexOf('=');
            String name = eq < 0 ? spec : spec.substring(0, eq);
            carried.remove(name);
            if (has(name)) {
                (eq >= 0 && spec.substring(eq + 1).contains("#") ? spread : summed).add(name);
            }
        }
    }

    private boolean has(String column) {
        return dataSet.hasColumn(column) != null;
    }

    /** Whether the data set's rows carry the expanded key (one row per expanded value). */
    private boolean pivoted() {
        return expandedKeyName != null && dataSet != null && dataSet.hasColumn(expandedKeyName) != null;
    }

    /**
     * Whether the rows behind a view row all lack a value of the expanded key (eigen string rows in a data set that
     * has the column): build spreads none of them, so they are written back one to one as well. A new row (none behind
     * it) is such a row when the load row listener fills the spread cells (from a row's eigen string).
     */
    private boolean unkeyed(List<Long> members) {
        Variant key = new Variant();
        for (Long m : members) {
            dataSet.getVariant(expandedKeyName, m, key);
            if (!key.isNull()) {
                return false;
            }
        }
        return !members.isEmpty() || loadRowListener != null;
    }

    private boolean enabled(String name) {
        if (enabledValueColumns == null) {
            return false;
        }
        for (String c : enabledValueColumns) {
            if (c.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void add(List<Column> columns, String name, String caption, boolean editable) {
        Column like = dataSet.hasColumn(name.indexOf('$') > 0 ? name.substring(0, name.indexOf('$')) : name);
        Column c = like == null ? new Column(name, name, Variant.BIGDECIMAL) : like.cloneColumn();
        if (!keys.contains(name)) {
            // Only a key's listeners (a typed class looked up) run on the view: those of the carried and value
            // columns are written for the data set's rows (its QTY, which the view spreads) and stay there.
            c.changeListeners().clear();
        }
        c.setColumnName(name);
        if (caption != null) {
            c.setCaption(caption);
        }
        if (!carried.contains(name)) {
            // A carried column keeps its aggregate or calculation (a box grid's line number, boxes and totals).
            c.setAgg(null);
            c.setCalcType(CalcType.NO_CALC);
        }
        if (!editable) {
            c.setReadOnly(true);
        }
        columns.add(c);
    }

    // ------------------------------------------------------------------ writing back

    /** Writes the posted current row back into the rows it stands for. */
    private void store() {
        if (syncing || dataSet == null) {
            return;
        }
        long id = getInternalRow();
        List<Long> members = sources.computeIfAbsent(id, k -> new ArrayList<Long>());
        Object[] before = builtKeys.get(id);
        Object[] now = keyValues(this);
        boolean rekeyed = before == null || !java.util.Arrays.equals(before, now);
        syncing = true;
        try {
            // The row the refused write-back added is dropped: it is written again from the row as it is now.
            if (refused == id && dataSet.isEditingNewRow()) {
                dataSet.cancel();
            }
            refused = id;
            if (!pivoted() || unkeyed(members)) {
                if (members.isEmpty()) {
                    dataSet.last();
                    dataSet.insertRow(false);
                    writeRow(null);
                    validateKeys(null);
                    dataSet.post();
                    members.add(dataSet.getInternalRow());
                } else if (dataSet.goToInternalRow(members.get(0))) {
                    writeRow(null);
                    if (rekeyed) {
                        validateKeys(null);
                    }
                    dataSet.post();
                }
            } else {
                for (int i = 0; i < expandedKeyValues.size(); i++) {
                    storeCell(members, i, rekeyed);
                }
                if (members.isEmpty() && summed.size() > 0 && defaultIndex() >= 0) {
                    // Only summed values (no spread cell): they go to a row of the default key, if any.
                    boolean any = false;
                    for (String name : summed) {
                        any |= !isNull(name) && getBigDecimal(name).signum() != 0;
                    }
                    if (any) {
                        Variant expanded = expandedKeyValues.get(defaultIndex());
                        dataSet.last();
                        dataSet.insertRow(false);
                        writeRow(expanded);
                        for (String name : summed) {
                            copy(this, name, dataSet, name);
                        }
                        validateKeys(expanded);
                        dataSet.post();
                        members.add(dataSet.getInternalRow());
                    }
                }
            }
            builtKeys.put(id, now);
            refused = -1;
        } catch (DataSetException e) {
            refusal = e.getMessage();
            throw e;
        } finally {
            syncing = false;
        }
        refreshSums();
    }

    private void storeCell(List<Long> members, int index, boolean rekeyed) {
        Long target = null;
        Variant key = new Variant();
        for (Long m : members) {
            dataSet.getVariant(expandedKeyName, m, key);
            if (indexOf(key) == index) {
                target = m;
                break;
            }
        }
        boolean any = false;
        for (String name : spread) {
            BigDecimal v = isNull(name + "$" + index) ? null : getBigDecimal(name + "$" + index);
            any |= v != null && v.signum() != 0;
        }
        if (!any) {
            if (target != null && dataSet.goToInternalRow(target)) {
                dataSet.deleteRow();
                members.remove(target);
            }
            return;
        }
        boolean added = target == null;
        if (added) {
            dataSet.last();
            dataSet.insertRow(false);
        } else if (!dataSet.goToInternalRow(target)) {
            return;
        }
        writeRow(added ? expandedKeyValues.get(index) : null);
        for (String name : spread) {
            copy(this, name + "$" + index, dataSet, name);
        }
        if (added || rekeyed) {
            validateKeys(expandedKeyValues.get(index));
        }
        dataSet.post();
        if (added) {
            members.add(dataSet.getInternalRow());
        }
    }

    /** Copies the keys and carried columns of the current row into the data set's current row. */
    private void writeRow(Variant expanded) {
        for (String name : keys) {
            copy(this, name, dataSet, name);
        }
        for (String name : carried) {
            copy(this, name, dataSet, name);
        }
        if (!pivoted()) {
            for (String name : summed) {
                copy(this, name, dataSet, name);
            }
        }
        if (expanded != null) {
            dataSet.setVariant(expandedKeyName, expanded);
        }
    }

    private void validateKeys(Variant expanded) {
        // A row without a value of the expanded key it spreads (an eigen string row) has no keys of one product.
        if (keysValidateListener == null || expanded == null && pivoted()) {
            return;
        }
        List<String> names = new ArrayList<String>(keys);
        if (expanded != null) {
            names.add(expandedKeyName);
        }
        DataRow keyRow = new DataRow(dataSet, names.toArray(new String[0]));
        for (String name : keys) {
            copy(this, name, keyRow, name);
        }
        if (expanded != null) {
            keyRow.setVariant(expandedKeyName, expanded);
        }
        keysValidateListener.validate(this, keyRow);
    }

    /** Deletes the rows behind the current row, which is being deleted. */
    private void remove() {
        if (syncing || dataSet == null) {
            return;
        }
        List<Long> members = sources.get(getInternalRow());
        if (members == null) {
            return;
        }
        pending();
        sources.remove(getInternalRow());
        syncing = true;
        try {
            // A refused write-back of this row left its edit in the data set: it goes with the row.
            if (dataSet.isEditing() && (refused == getInternalRow() || members.contains(dataSet.getInternalRow()))) {
                dataSet.cancel();
                refused = -1;
            }
            for (Long m : members) {
                if (dataSet.goToInternalRow(m)) {
                    dataSet.deleteRow();
                }
            }
        } finally {
            syncing = false;
        }
    }

    /** Refuses to post a row while another row's refused write-back stands in the data set (it would post that one). */
    private void pending() {
        if (refused != -1 && refused != getInternalRow() && dataSet != null && dataSet.isEditing()) {
            throw new DataSetException(refusal);
        }
    }

    /** Puts the data set on the first row behind the current row. */
    private void follow() {
        if (syncing || dataSet == null || isEditingNewRow() || refused != -1 && dataSet.isEditing()) {
            return;
        }
        List<Long> members = sources.get(getInternalRow());
        if (members != null && !members.isEmpty() && dataSet.getInternalRow() != members.get(0)) {
            syncing = true;
            try {
                dataSet.goToInternalRow(members.get(0));
            } finally {
                syncing = false;
            }
        }
    }

    private void refreshSums() {
        if (!pivoted() || isEditing()) {
            return;
        }
        syncing = true;
        try {
            for (String name : spread) {
                BigDecimal total = null;
                for (int i = 0; i < expandedKeyValues.size(); i++) {
                    total = add(total, isNull(name + "$" + i) ? null : getBigDecimal(name + "$" + i));
                }
                Variant v = new Variant();
                v.setAsObject(total, Variant.BIGDECIMAL);
                loadValue(name + "$SUM", v);
            }
            post();
        } finally {
            syncing = false;
        }
    }

    // ------------------------------------------------------------------ helpers

    private String keyOf(ReadRow row) {
        StringBuilder b = new StringBuilder();
        for (String name : keys) {
            Variant v = new Variant();
            row.getVariant(name, v);
            b.append(v.isNull() ? "\u0000" : v.toString()).append('\u0001');
        }
        return b.toString();
    }

    private Object[] keyValues(ReadRow row) {
        Object[] values = new Object[keys.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.getObject(keys.get(i));
        }
        return values;
    }

    private int indexOf(ReadRow row) {
        Variant v = new Variant();
        row.getVariant(expandedKeyName, v);
        return indexOf(v);
    }

    private int indexOf(Variant v) {
        for (int i = 0; i < expandedKeyValues.size(); i++) {
            if (Variant.compareValues(expandedKeyValues.get(i).getAsObject(), v.getAsObject(), false) == 0) {
                return i;
            }
        }
        return v.isNull() ? -1 : defaultIndex();
    }

    private int defaultIndex() {
        if (defaultExpandedKeyValue == null) {
            return expandedKeyValues.isEmpty() ? -1 : 0;
        }
        for (int i = 0; i < expandedKeyValues.size(); i++) {
            if (Variant.compareValues(expandedKeyValues.get(i).getAsObject(), defaultExpandedKeyValue.getAsObject(),
                    false) == 0) {
                return i;
            }
        }
        return -1;
    }

    private static BigDecimal number(ReadRow row, String column) {
        return row.hasColumn(column) == null || row.isNull(column) ? null : row.getBigDecimal(column);
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a == null ? b : b == null ? a : a.add(b);
    }

    private static void copy(ReadRow from, String fromColumn, ReadWriteRow to, String toColumn) {
        if (from.hasColumn(fromColumn) == null || to.hasColumn(toColumn) == null) {
            return;
        }
        Variant v = new Variant();
        from.getVariant(fromColumn, v);
        if (to instanceof DataSet) {
            ((DataSet) to).loadValue(toColumn, v);
        } else {
            to.setVariant(toColumn, v);
        }
    }

    private static StorageDataSet storageOf(DataSet ds) {
        return ds instanceof StorageDataSet ? (StorageDataSet) ds : ((DataSetView) ds).getStorageDataSet();
    }
}
