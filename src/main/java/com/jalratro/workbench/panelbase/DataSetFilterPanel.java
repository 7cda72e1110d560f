/*
 * Builds a simple filter form from a properties definition and turns its values into conditions.
 * loadConfig reads the resource and calls build, which parses the definition into Field entries.
 * build then makes one filterDataSet column per input (two for a range), inserts the single row
 * and lays out inputs bound to it. buildFilterTree reads that row into an AND of leaves for a
 * query, while match applies the same values to rows already loaded. Every column change in the
 * row goes to every FilterListener.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The simple filter of a list: one input per filter field, bound to a one-row filter data set, from
 * which buildFilterTree() makes the condition tree sent with a query and match() filters loaded rows.
 *
 * <p>The fields come from a definition that loadConfig(dataSet, "path/Class#panelName") reads from the
 * classpath resource "path/Class.filter" (properties): key panelName (or panelName.SCHEMA while that
 * schema is set) = comma-separated fields NAME[:OP]. OP is EQ (equal, the default), LK (contains),
 * RG (a range: columns NAME#FROM_DATE and NAME#TO_DATE for dates, NAME#FROM and NAME#TO otherwise)
 * or IN (values separated by ';'). NAME is a column of the listed data set; when another column of
 * it picks NAME's value from a pick list, the filter shows that pick list as column NAME$DESC (with
 * an empty entry for "any"). Without a definition the panel stays empty (getDefinition() is null).
 */
public class DataSetFilterPanel extends JPanel {
    /** Changes the filter data set (its columns and pick lists) after it was built. */
    public interface Adjuster {
        /**
         * Called by adjustFilter after build, to change columns or pick lists.
         */
        void adjust(DataSet filterDataSet);
    }

    /** Sets the starting values of the filter data set. */
    public interface Initializer {
        /**
         * Called by initializeFilter after every value has been cleared and before the row is
         * posted.
         */
        void initialize(DataSet filterDataSet);
    }

    /** Told when a filter value changed, with the filter row. */
    public interface FilterListener {
        /**
         * Receives the filter data set itself as the row on every column change.
         */
        void filter(ReadRow filterRow);
    }

    /**
     * Insets read by build: topGap above the first row, leftGap before the labels, rightGap after
     * the inputs and bottomGap under the refresh button. Set them before loadConfig.
     */
    public int leftGap;
    public int topGap;
    public int rightGap;
    public int bottomGap;
    /**
     * Both may stay null, and adjustFilter and initializeFilter then skip them.
     */
    public Adjuster adjuster;
    public Initializer initializer;

    /**
     * Holds exactly one row after build, and every input is bound to it.
     */
    private final StorageDataSet filterDataSet = new StorageDataSet();
    private final HashMap<String, Object> variables = new HashMap<String, Object>();
    private final List<FilterListener> filterListeners = new ArrayList<FilterListener>();
    /**
     * One entry per definition item whose column exists in dataSet, in definition order.
     */
    private final List<Field> fields = new ArrayList<Field>();
    private final JButton refreshButton = new JButton();
    private DataSet dataSet;
    private Properties config;
    private String configName;
    /** Until a screen picks another, the business schema (the document screens' plain list, not the fiscal one). */
    private String schema = "BUSINESS";
    /**
     * Null when there is no resource or no matching key, and before loadConfig.
     */
    private String definition;

    /**
     * One definition item: name is the listed column, operator is EQ, LK, RG or IN, type is its
     * RecordFieldFormat type and columns are the filter column names (two for RG, FROM then TO).
     */
    private static final class Field {
        String name;
        String operator;
        int type;
        String[] columns;
    }

    public DataSetFilterPanel() {
        setLayout(new GridBagLayout());
        refreshButton.setText(DataModel.getDefault().getCaption("REFRESH"));
        refreshButton.setVisible(false);
        // Listeners are notified over a copy, so a listener may add listeners without disturbing
        // the loop.
        filterDataSet.addColumnChangeListener(new ColumnChangeAdapter() {
            public void changed(DataSet set, Column column, Variant value) {
                for (FilterListener l : new ArrayList<FilterListener>(filterListeners)) {
                    l.filter(filterDataSet);
                }
            }
        });
    }

    /** Reads the definition named key ("path/Class#panelName") for the rows of dataSet and builds the inputs. */
    public void loadConfig(DataSet dataSet, String key) {
        this.dataSet = dataSet;
        // For example, "com/x/Orders#main" reads resource "com/x/Orders.filter" with entry "main".
        // Without '#', the whole key names the resource and the component name is the entry.
        int hash = key.indexOf('#');
        String resource = (hash < 0 ? key : key.substring(0, hash)) + ".filter";
        configName = hash < 0 ? getName() : key.substring(hash + 1);
        config = null;
        InputStream in = DataSetFilterPanel.class.getClassLoader().getResourceAsStream(resource);
        // A missing resource leaves config null, so build makes an empty panel; a resource that
        // cannot be read throws.
        if (in != null) {
            try (InputStream s = in) {
                config = new Properties();
                config.load(s);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read " + resource, e);
            }
        }
        build();
    }

    /** The field list in use, or null when no definition was found. */
    public String getDefinition() {
        return definition;
    }

    public String getSchema() {
        return schema;
    }

    /** Switches to the fields of another schema (null: the panel's own entry). */
    public void setSchema(String schema) {
        this.schema = schema;
        // Before loadConfig there is no data set to build from, so only the schema is kept.
        if (dataSet != null) {
            build();
        }
    }

    /** Values the pickers of the filter fields read (privileges, unit types and such). */
    public HashMap<String, Object> getVariables() {
        return variables;
    }

    public StorageDataSet getFilterDataSet() {
        return filterDataSet;
    }

    public JButton getRefreshButton() {
        return refreshButton;
    }

    public void addFilterListener(FilterListener listener) {
        filterListeners.add(listener);
    }

    /** Told ("layout") when the inputs were rebuilt. */
    public void addLayoutListener(PropertyChangeListener listener) {
        addPropertyChangeListener("layout", listener);
    }

    /** Runs the adjuster over the filter data set. */
    public void adjustFilter() {
        if (adjuster != null) {
            adjuster.adjust(filterDataSet);
        }
    }

    /** Empties every filter value, then lets the initializer set the starting values. */
    public void initializeFilter() {
        clearValues();
        if (initializer != null) {
            initializer.initialize(filterDataSet);
        }
        // The post commits the cleared values and the initializer's values together.
        filterDataSet.post();
    }

    /** Empties every filter value. */
    public void clearFilter() {
        clearValues();
        filterDataSet.post();
    }

    /** A new condition tree of the filter values. */
    public ConditionTree buildFilterTree() {
        ConditionTree tree = new ConditionTree();
        buildFilterTree(tree);
        return tree;
    }

    /**
     * Replaces the content of tree with an AND of the filter values; the AND root stays when there
     * is none, for the screens to add their own conditions to.
     */
    public void buildFilterTree(ConditionTree tree) {
        // Clearing first means nothing from an earlier build remains; the AND root is set even
        // when there are no fields.
        tree.clear();
        ConditionJointNode root = new ConditionJointNode("AND");
        tree.setRoot(root);
        if (fields.isEmpty()) {
            return;
        }
        // The post commits an edit still in progress in an input before its value is read.
        filterDataSet.post();
        for (Field f : fields) {
            for (int i = 0; i < f.columns.length; i++) {
                String column = f.columns[i];
                // A null or empty value means "any" and adds no leaf.
                if (filterDataSet.isNull(column) || filterDataSet.getString(column).length() == 0) {
                    continue;
                }
                // RG maps FROM (index 0) to >= and TO (index 1) to <=; EQ and any other operator
                // become =.
                String operator = "RG".equals(f.operator) ? (i == 0 ? ">=" : "<=") : "LK".equals(f.operator) ? "LK"
                        : "IN".equals(f.operator) ? "IN" : "=";
                ConditionLeafNode leaf = new ConditionLeafNode(f.name, f.type, operator);
                Object value = filterDataSet.getObject(column);
                if ("IN".equals(f.operator)) {
                    leaf.setStringList(filterDataSet.getString(column).split(";"));
                } else if ("LK".equals(f.operator)) {
                    String text = filterDataSet.getString(column);
                    // A text without % or _ matches anywhere, so "abc" becomes "%abc%"; "ab%" is
                    // sent as typed.
                    leaf.setString(text.indexOf('%') < 0 && text.indexOf('_') < 0 ? "%" + text + "%" : text);
                } else if (f.type == RecordFieldFormat.NUMBER) {
                    leaf.setNumber(filterDataSet.getBigDecimal(column));
                } else if (f.type == RecordFieldFormat.TIMESTAMP) {
                    // The TO bound of a timestamp range moves to 23:59:59.999 of its day, since
                    // the range column holds only a date and later rows that day should still
                    // match.
                    leaf.setTimestamp("RG".equals(f.operator) && i == 1 ? endOfDay((java.util.Date) value)
                            : (java.util.Date) value);
                } else if (f.type == RecordFieldFormat.DATE || f.type == RecordFieldFormat.TIME) {
                    leaf.setDate((java.util.Date) value);
                } else {
                    leaf.setString(filterDataSet.getString(column));
                }
                tree.addChildLast(root, leaf);
            }
        }
    }

    /** Whether a row satisfies every filter value (true when no value is set). */
    public boolean match(ReadRow row) {
        for (Field f : fields) {
            // Fields whose column is absent from row are skipped, so a row of another shape is not
            // rejected by them.
            if (row.hasColumn(f.name) == null) {
                continue;
            }
            for (int i = 0; i < f.columns.length; i++) {
                String column = f.columns[i];
                if (filterDataSet.isNull(column) || filterDataSet.getString(column).length() == 0) {
                    continue;
                }
                if ("LK".equals(f.operator)) {
                    // % is stripped and both sides are upper-cased, so "%ab%" matches "xABy"; _ is
                    // compared as a plain character.
                    String text = filterDataSet.getString(column).replace("%", "").toUpperCase();
                    if (!row.getString(f.name).toUpperCase().contains(text)) {
                        return false;
                    }
                } else if ("IN".equals(f.operator)) {
                    // IN needs an exact, case-sensitive match with one of the ';' parts.
                    if (!java.util.Arrays.asList(filterDataSet.getString(column).split(";"))
                            .contains(row.getString(f.name))) {
                        return false;
                    }
                } else {
                    Variant want = new Variant();
                    Variant have = new Variant();
                    filterDataSet.getVariant(column, want);
                    row.getVariant(f.name, have);
                    // A null row value fails any EQ or range value that is set.
                    if (have.isNull()) {
                        return false;
                    }
                    Variant typed = new Variant();
                    Object wanted = want.getAsObject();
                    // Applies the same end-of-day widening as buildFilterTree, but only when the
                    // row value is a timestamp.
                    if ("RG".equals(f.operator) && i == 1 && have.getType() == Variant.TIMESTAMP
                            && wanted instanceof java.util.Date) {
                        wanted = new java.sql.Timestamp(endOfDay((java.util.Date) wanted).getTime());
                    }
                    // The wanted value is converted to the row value's type, so compareTo compares
                    // like with like.
                    typed.setAsObject(wanted, have.getType());
                    int c = have.compareTo(typed);
                    // For a range, FROM fails rows below it and TO fails rows above it (with FROM
                    // 10 and TO 20, row 25 fails at TO); otherwise any difference fails.
                    if ("RG".equals(f.operator) ? i == 0 ? c < 0 : c > 0 : c != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ building

    private void build() {
        removeAll();
        fields.clear();
        definition = null;
        if (config != null) {
            // The schema entry is tried first: with configName "main" and schema BUSINESS the key
            // is "main.BUSINESS", then plain "main". A null schema reads only "main".
            definition = config.getProperty(schema == null ? configName : configName + "." + schema);
            if (definition == null && schema != null) {
                definition = config.getProperty(configName);
            }
        }
        List<Column> columns = new ArrayList<Column>();
        if (definition != null) {
            // Items are comma-separated; blank ones, such as after a trailing comma, are skipped.
            for (String item : definition.split(",")) {
                item = item.trim();
                if (item.length() > 0) {
                    addField(item, columns);
                }
            }
        }
        // The filter data set is rebuilt with the new columns, then gets its one row inserted and
        // posted before the inputs bind to it.
        filterDataSet.empty();
        filterDataSet.setColumns(columns.toArray(new Column[0]));
        filterDataSet.open();
        filterDataSet.insertRow(false);
        filterDataSet.post();
        int row = 0;
        for (Field f : fields) {
            for (String column : f.columns) {
                Column c = filterDataSet.getColumn(column);
                // A field with a $DESC column is edited through that column's pick list, while the
                // label keeps the field column's caption.
                String shown = filterDataSet.hasColumn(column + "$DESC") != null ? column + "$DESC" : column;
                JLabel label = new JLabel(c.getCaption());
                JComponent input = input(filterDataSet.getColumn(shown));
                // Only the first row gets topGap above it.
                add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(row == 0 ? topGap : 2, leftGap, 2, 5), 0, 0));
                add(input, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(row == 0 ? topGap : 2, 0, 2, rightGap), 0, 0));
                row++;
            }
        }
        refreshButton.setVisible(!fields.isEmpty());
        if (!fields.isEmpty()) {
            // weighty 1 lets the refresh button's row take the spare height, keeping the inputs
            // packed at the top.
            add(refreshButton, new GridBagConstraints(1, row, 1, 1, 0, 1, GridBagConstraints.NORTHEAST,
                    GridBagConstraints.NONE, new Insets(5, 0, bottomGap, rightGap), 0, 0));
        }
        revalidate();
        repaint();
        // Tells layout listeners that the inputs changed.
        firePropertyChange("layout", false, true);
    }

    private void addField(String item, List<Column> columns) {
        // For example, "status : in" gives name "status" and operator IN, and "QTY" gives EQ.
        int colon = item.indexOf(':');
        Field f = new Field();
        f.name = colon < 0 ? item : item.substring(0, colon).trim();
        f.operator = colon < 0 ? "EQ" : item.substring(colon + 1).trim().toUpperCase();
        Column target = dataSet.hasColumn(f.name);
        // A name not in the listed data set is skipped, with no field and no column.
        if (target == null) {
            return;
        }
        int dataType = target.getDataType();
        f.type = RecordFieldFormat.fromVariantType(dataType);
        if ("RG".equals(f.operator)) {
            // Date and timestamp ranges use DATE columns, so they are picked as days.
            boolean date = dataType == Variant.DATE || dataType == Variant.TIMESTAMP;
            f.columns = new String[] { f.name + (date ? "#FROM_DATE" : "#FROM"), f.name + (date ? "#TO_DATE" : "#TO") };
            for (String name : f.columns) {
                columns.add(column(name, target.getCaption(), date ? Variant.DATE : dataType, target));
            }
        } else {
            f.columns = new String[] { f.name };
            // LK and IN take free text, so their column is STRING whatever the listed column's
            // type, and they get no pick list.
            boolean text = "LK".equals(f.operator) || "IN".equals(f.operator);
            columns.add(column(f.name, target.getCaption(), text ? Variant.STRING : dataType, target));
            Column described = text ? null : describer(f.name);
            if (described != null) {
                PickListDescriptor p = described.getPickList();
                // A blank row is inserted into the data set returned by cloneDataSet, so the combo
                // offers an empty choice for "any".
                StorageDataSet choices = DataSetHelper.cloneDataSet(DataSetHelper.storageOf(p.getPickListDataSet()));
                choices.insertRow(true);
                choices.post();
                Column desc = column(f.name + "$DESC", described.getCaption(), described.getDataType(), described);
                // The $DESC pick list writes the chosen key into the field's own column, which is
                // what buildFilterTree and match read.
                desc.setPickList(new PickListDescriptor(choices, p.getPickListColumns(), p.getPickListDisplayColumns(),
                        new String[] { f.name }, p.getLookupDisplayColumn(), true));
                // The field column just added takes the describing column's caption.
                columns.get(columns.size() - 1).setCaption(described.getCaption());
                columns.add(desc);
            }
        }
        fields.add(f);
    }

    /** The last moment of the day of the given date. */
    private static java.util.Date endOfDay(java.util.Date day) {
        // Uses the default time zone: a date at 14:30 becomes 23:59:59.999 of the same day.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(day);
        c.set(java.util.Calendar.HOUR_OF_DAY, 23);
        c.set(java.util.Calendar.MINUTE, 59);
        c.set(java.util.Calendar.SECOND, 59);
        c.set(java.util.Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** The column of the listed data set whose pick list writes name, or null. */
    private Column describer(String name) {
        // Returns the first column whose pick list has a data set and exactly one destination,
        // equal to name ignoring case.
        for (Column c : dataSet.getColumns()) {
            PickListDescriptor p = c.getPickList();
            if (p != null && p.getDestinationColumns() != null && p.getDestinationColumns().length == 1
                    && p.getDestinationColumns()[0].equalsIgnoreCase(name) && p.getPickListDataSet() != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Copies precision, scale and character case from like; NO_CALC makes the filter column hold
     * typed values even when like is calculated.
     */
    private static Column column(String name, String caption, int dataType, Column like) {
        Column c = new Column();
        c.setColumnName(name);
        c.setCaption(caption);
        c.setDataType(dataType);
        c.setPrecision(like.getPrecision());
        c.setScale(like.getScale());
        c.setCharacterCase(like.getCharacterCase());
        c.setCalcType(CalcType.NO_CALC);
        return c;
    }

    private JComponent input(Column column) {
        // A pick list takes precedence over type; then a date or timestamp gets a date picker, and
        // anything else a 10-column text field.
        if (column.getPickList() != null) {
            JdbComboBox combo = new JdbComboBox();
            combo.setDataSet(filterDataSet);
            combo.setColumnName(column.getColumnName());
            return combo;
        }
        if (column.getDataType() == Variant.DATE || column.getDataType() == Variant.TIMESTAMP) {
            JdbDatePicker picker = new JdbDatePicker();
            picker.setDataSet(filterDataSet);
            picker.setColumnName(column.getColumnName());
            return picker;
        }
        JdbTextField field = new JdbTextField();
        field.setColumns(10);
        field.setDataSet(filterDataSet);
        field.setColumnName(column.getColumnName());
        return field;
    }

    private void clearValues() {
        if (filterDataSet.isEmpty()) {
            // An empty set gets its row back first, so there is a row to clear.
            filterDataSet.insertRow(false);
        }
        for (Column c : filterDataSet.getColumns()) {
            if (!c.getColumnName().endsWith("$DESC")) {
                filterDataSet.setAssignedNull(c.getColumnName());
            }
        }
    }
}
