/*
 * Modal dialog that edits the per-box damage quantities of one receiving report line, broken down
 * by spec, and writes them back into a record set supplied by the caller. show() builds the
 * dialog, stores the header record, line number and detail records, then blocks until the dialog
 * is disposed and reports whether Confirm was pressed. When the window opens, a background worker
 * fetches spec data, and prepared() lays the flat detailDataSet out through expandedDataSet with
 * one QTY$i column per spec found in the header's EGN_STR. It then seeds a STATUS 1 row from the
 * header and one row per item number from the details. Listeners keep item numbers in range, cap
 * quantities at the header's figures and keep the buttons in step, and Confirm replaces this
 * line's detail records with the non-header, non-zero rows.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class ReceivingReportBxiDmgDialog extends JDialog {
    private ConfirmAction confirmAction = new ConfirmAction();

    private CancelAction cancelAction = new CancelAction();

    private BxiDmgDtlDeleteAction deleteDetailAction = new BxiDmgDtlDeleteAction();

    private BxiDmgDtlNewAction newDetailAction = new BxiDmgDtlNewAction();

    private JButton cancelButton;

    private JButton confirmButton;

    private JPanel buttonPanel;

    private JPanel spacerPanel;

    private JButton newButton;

    private JButton deleteButton;

    private JToolBar toolBar;

    private JdbTable table;

    private TableScrollPane scrollPane;

    private JPanel detailPanel;

    /**
     * Flat rows, one per LINE_NUM, ITEM_NUM and SPEC_ID, each with a single QTY; ConfirmAction
     * reads these rows back into detailRecords.
     */
    private StorageDataSet detailDataSet;

    /**
     * Pivoted view of detailDataSet that the table shows; its column QTY$i belongs to
     * specKeys.get(i), which both fillInEigenString and the QTY$ validator rely on.
     */
    private TdDataSet expandedDataSet;

    /**
     * Spec list returned by prepareData, searched by SPEC_ID to check ids and to read SPEC_NAME
     * and SPEC_NUM.
     */
    private RecordSet specRecordSet;

    /**
     * The same spec rows held in a StorageDataSet so the pick-list columns can look up code,
     * number and name by SPEC_ID.
     */
    private StorageDataSet specDataSet;

    /**
     * Spec ids from the header's EGN_STR that exist in specRecordSet, in string order; position i
     * names column QTY$i.
     */
    private ArrayList<Variant> specKeys;

    private HashMap<Variant, String> specCaptions;

    /**
     * SPEC_NUM values whose positions select the header's QTY$n field used as the cap for an
     * entered quantity.
     */
    private ArrayList<Variant> specValues;

    /**
     * Set true only by ConfirmAction; show() returns it after the modal dialog closes, so Cancel
     * or closing the window yields false.
     */
    private boolean confirmed = false;

    /**
     * Runs prepareData once the window opens and hands the result to prepared(); ConfirmAction
     * does nothing while it is busy.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Caller's record set; the records for lineNum are seeded from it and replaced in it on
     * confirm.
     */
    private RecordSet detailRecords;

    private Record headerRecord; // 入库单行记录

    /**
     * True while prepared() seeds rows, so the ITEM_NUM and QTY$ validators let stored values
     * through unchecked.
     */
    private boolean loading;

    private String boxFieldName; // "BOX" or "RCV_BOX", whichever the header record has

    /**
     * Copied from the header's LINE_NUM in show(); it selects the detail records to load and
     * replace and fills LINE_NUM on new rows.
     */
    private BigDecimal lineNum;

    /**
     * @param owner
     * @param headerRecord
     *            入库单行记录
     * @param details
     */
    public static boolean show(Component owner, boolean is_editable,
            Record headerRecord, RecordSet details) {
        ReceivingReportBxiDmgDialog dlg;

        // A Dialog or Frame owner is used directly; any other component is walked up to its
        // nearest Dialog or Frame ancestor, and with none the dialog is created without an owner.
        if (owner instanceof Dialog) {
            dlg = new ReceivingReportBxiDmgDialog((Dialog) owner);
        } else if (owner instanceof Frame) {
            dlg = new ReceivingReportBxiDmgDialog((Frame) owner);
        } else {
            Container parent = owner.getParent();

            while ((parent != null) && !(parent instanceof Dialog)
                    && !(parent instanceof Frame)) {
                parent = parent.getParent();
            }

            if (parent != null) {
                if (parent instanceof Dialog) {
                    dlg = new ReceivingReportBxiDmgDialog((Dialog) parent);
                } else {
                    dlg = new ReceivingReportBxiDmgDialog((Frame) parent);
                }
            } else {
                dlg = new ReceivingReportBxiDmgDialog();
            }
        }

        // Set before the dialog opens; updateButtonStates later derives the New, Delete and
        // Confirm enable states from it.
        dlg.table.setEditable(is_editable);

        if (headerRecord != null) {
            // A header lacking a BOX field is taken to carry RCV_BOX; the ITEM_NUM validator reads
            // the box count from whichever name is chosen here.
            dlg.boxFieldName = (headerRecord.getField("BOX") == null) ? "RCV_BOX"
                    : "BOX";
        }

        dlg.headerRecord = headerRecord;
        dlg.lineNum = headerRecord.getField("LINE_NUM").getNumber();
        dlg.detailRecords = details;
        dlg.setLocationRelativeTo(owner);
        // Blocks because buildUi made the dialog modal; control returns only after a dispose()
        // from Confirm, Cancel or the window close, so confirmed is final when read.
        dlg.setVisible(true);

        return dlg.confirmed;
    }

    public ReceivingReportBxiDmgDialog() {
        initialize();
    }

    public ReceivingReportBxiDmgDialog(Dialog owner) {
        super(owner);

        initialize();
    }

    public ReceivingReportBxiDmgDialog(Frame owner) {
        super(owner);

        initialize();
    }

    private void initialize() {
        // Errors from buildUi are printed rather than thrown; the index setup below needs
        // detailDataSet, which buildUi creates.
        try {
            buildUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.pack();

        SortDescriptor sortDescriptor = new SortDescriptor("UIDX$",
                new String[] { "LINE_NUM", "ITEM_NUM", "SPEC_ID" },
                new boolean[] { false, false, false }, Locale.getDefault()
                        .toString(), 3);
        // Dropping any index of the same name first lets addIndex install a fresh one; no
        // descending flag is set, so flat rows are ordered by line, then item, then spec.
        this.detailDataSet.dropIndex(sortDescriptor, null);
        this.detailDataSet.addIndex(sortDescriptor, null);

        this.addWindowListener(new WindowListener());
        // Binding Enter while the button has focus makes Enter fire that button's own action.
        this.confirmButton.registerKeyboardAction(this.confirmAction, KeyStroke
                .getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_FOCUSED);
        this.cancelButton.registerKeyboardAction(this.cancelAction, KeyStroke
                .getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_FOCUSED);
    }

    /**
     * Writes the values of an eigen string into columns DataColumnName$i of row_, matching each
     * pair's spec id to its position in specKeys. Pairs whose id is not in specKeys are dropped,
     * and when several pairs share an id the last one wins. With clearEmptySpec every unmatched
     * column is set unassigned; without it those columns keep their values, which lets prepared()
     * add one spec at a time to a row. Example: specKeys [10, 20] and the pair (20, 5) give QTY$1
     * = 5 and, when clearing, leave QTY$0 unassigned.
     */
    public void fillInEigenString(String aEigenString, ReadWriteRow row_,
            String DataColumnName, boolean clearEmptySpec) {
        BigDecimal eigenStringObj[][] = SpecHelper.splitEigenString(
                aEigenString);
        // Maps a specKeys position to the index of the pair holding its value.
        HashMap<Integer, Integer> tmpspecKey = new HashMap<Integer, Integer>();

        if ((specKeys == null) || (specCaptions == null)) {
            SpecHelper.listLayout(null, null);
        }

        for (int i = 0; i < eigenStringObj.length; i++) {
            Variant keyToCompare = new Variant();

            // Only ids present in specRecordSet get a value in keyToCompare, and prepared() puts
            // only such ids into specKeys.
            if (specRecordSet.locate(0, "SPEC_ID", eigenStringObj[i][0], 0) >= 0) {
                keyToCompare.setBigDecimal(eigenStringObj[i][0]);
            }

            int index = specKeys.indexOf(keyToCompare);

            if (index >= 0) {
                tmpspecKey.put(index, i);
            }
        }

        for (int i = 0; i < specKeys.size(); i++) {
            Integer index = tmpspecKey.get(i);

            if (index == null) {
                if (clearEmptySpec) {
                    row_.setUnassignedNull(DataColumnName + "$" + i);
                }
            } else {
                row_.setBigDecimal(DataColumnName + "$" + i,
                        eigenStringObj[index.intValue()][1]);
            }
        }
    }

    private void buildUi() throws Exception {
        this.setTitle(DataModel.getDefault().getCaption("RCR_BXI_DMG"));
        this.setResizable(true);
        this.setModal(true);
        // Empty here and filled in prepared(); the pick lists below read from it.
        specDataSet = new StorageDataSet();
        detailDataSet = new StorageDataSet();
        // Moving through the flat set recomputes whether Delete is allowed.
        detailDataSet.addNavigationListener(new DataSetNavigationListener());

        Column lineNumColumn = new Column();
        lineNumColumn.setModel("RCR_BXI_DMG.LINE_NUM");
        lineNumColumn.setEditable(false);

        Column itemNumColumn = new Column();
        itemNumColumn.setModel("RCR_BXI_DMG.ITEM_NUM");
        itemNumColumn.addColumnChangeListener(new DataSetItemNumColumnChangeListener());

        // Hidden aggregate holding the largest ITEM_NUM over the whole data set, with no group
        // columns; new rows take this plus one as their item number.
        Column maxItemNumColumn = new Column();
        maxItemNumColumn.setVisible(0);
        maxItemNumColumn.setAgg(new AggDescriptor(null, "ITEM_NUM",
                new MaxAggOperator()));
        maxItemNumColumn.setCalcType(2);
        maxItemNumColumn.setScale(0);
        maxItemNumColumn.setPrecision(6);
        maxItemNumColumn.setDataType(Variant.BIGDECIMAL);
        maxItemNumColumn.setColumnName("MAX_ITEM_NUM");

        Column specIdColumn = new Column();
        specIdColumn.setVisible(0);
        specIdColumn.setModel("RCR_BXI_DMG.SPEC_ID");

        Column specCodeColumn = new Column();
        specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCodeColumn.setModel("SPEC.SPEC_CODE");

        Column specNumColumn = new Column();
        specNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNumColumn.setModel("SPEC.SPEC_NUM");
        specNumColumn.setVisible(0);

        Column specNameColumn = new Column();
        specNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        specNameColumn.setModel("SPEC.SPEC_NAME");
        specNameColumn.setEditable(false);

        Column qtyColumn = new Column();
        qtyColumn.setModel("RCR_BXI_DMG.QTY");

        // The UNIT_ID model column is renamed STATUS; a value of 1 marks the row seeded from the
        // header, whose quantities cannot be changed, on which Delete is disabled, and which
        // Confirm skips.
        Column statusColumn = new Column();
        statusColumn.setVisible(0);
        statusColumn.setModel("RCR_BXI_DMG.UNIT_ID");
        statusColumn.setColumnName("STATUS");

        detailDataSet.setColumns(new Column[] { lineNumColumn, itemNumColumn,
                maxItemNumColumn, specIdColumn, specCodeColumn, specNumColumn,
                specNameColumn, qtyColumn, statusColumn });

        // Opened here so it can be attached to expandedDataSet in prepared().
        detailDataSet.open();

        expandedDataSet = new TdDataSet();
        expandedDataSet.addColumnChangeListener(new TdDataSetColumnChangeListener());
        expandedDataSet.addEditListener(new DataSetEditListener());
        table = new JdbTable();
        table.setName("listTable");
        scrollPane = new TableScrollPane();
        scrollPane.setViewportView(table);
        // Sizes the table area from the row height: 25 row heights wide and 15 tall.
        scrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 25,
                table.getRowHeight() * 15));

        detailPanel = new JPanel();
        detailPanel.setLayout(new BorderLayout());
        detailPanel.add(scrollPane, BorderLayout.CENTER);
        detailPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("DETAIL"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        toolBar = new JToolBar(MessageFormat.format(
                DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("DETAIL")));
        newButton = new JButton();
        newButton.setAction(this.newDetailAction);
        newButton.setText("");
        toolBar.add(newButton);
        deleteButton = new JButton();
        deleteButton.setAction(this.deleteDetailAction);
        deleteButton.setText("");
        toolBar.add(deleteButton);
        buttonPanel = new JPanel();

        // The spacer in column 2 has weightx 1 and takes the spare width, pushing Confirm in
        // column 3 and Cancel in column 5 to the right with the 5-pixel column 4 between them.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
        buttonPanel.setLayout(gridBagLayout);
        spacerPanel = new JPanel();
        buttonPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        confirmButton = new JButton();
        buttonPanel.add(confirmButton, new GridBagConstraints(3, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        confirmButton.setAction(confirmAction);
        cancelButton = new JButton();
        buttonPanel.add(cancelButton, new GridBagConstraints(5, 1, 1, 1, 0.0,
                0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        cancelButton.setAction(cancelAction);
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        this.getContentPane().add(detailPanel, BorderLayout.CENTER);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Receives the result of prepareData: index 0 is the spec RecordSet and index 1 the list of
     * SPEC_NUM values, matching the array built there.
     */
    protected void prepared(Object data) {
        DataSetHelper.loadFromRecordSet(specDataSet,
                (RecordSet) ((Object[]) data)[0]);
        specRecordSet = (RecordSet) ((Object[]) data)[0];
        specValues = (ArrayList<Variant>) ((Object[]) data)[1];
        BigDecimal eigenStringObj[][] = SpecHelper.splitEigenString(
                headerRecord.getField("EGN_STR").getString());
        specKeys = new ArrayList<Variant>();
        specCaptions = new HashMap<Variant, String>();

        // specKeys and specCaptions get only those header spec ids that specRecordSet knows, in
        // EGN_STR order.
        for (int i = 0; i < eigenStringObj.length; i++) {
            Variant key = new Variant();

            int row = specRecordSet.locate(0, "SPEC_ID",
                    eigenStringObj[i][0], 0);

            if (row >= 0) {
                key.setBigDecimal(eigenStringObj[i][0]);

                Record records = specRecordSet.getRecord(row);
                specKeys.add(key);
                specCaptions.put(key,
                        records.getField("SPEC_NAME").getString());
            }
        }

        // With no known spec in the header there are no pivot columns, so the table stays unbound
        // and the actions keep their initial state.
        if (specKeys.size() <= 0) {
            return;
        }

        this.expandedDataSet.setKeyColumns(new String[] { "LINE_NUM",
                "ITEM_NUM", "SPEC_ID=SPEC_CODE;SPEC_NUM;SPEC_NAME",
                "*=MAX_ITEM_NUM;CRIT_QTY;STATUS" });
        this.expandedDataSet.setEnabledValueColumns(new String[] { "QTY" });
        this.expandedDataSet.setExpandedKeyName("SPEC_ID");
        this.expandedDataSet.setValueColumns(new String[] { "QTY=#S" });
        // The data set is detached while the expanded keys and captions are set and attached
        // afterwards, and the table is unbound then rebound to the pivoted view.
        this.expandedDataSet.setDataSet(null);
        this.expandedDataSet.setExpandedKeyValues(specKeys);
        this.expandedDataSet.setExpandedKeyCaptions(specCaptions);
        this.expandedDataSet.setDataSet(this.detailDataSet);
        this.table.setDataSet(null);
        this.table.setDataSet(this.expandedDataSet);
        this.expandedDataSet.open();

        try {
            // Suppresses both validators while stored values are written; the finally clears it
            // even if seeding fails.
            loading = true;
            // Item number 0 is used by this row; details with ITEM_NUM 0 are skipped below, so
            // after loading it is the only row with item 0.
            this.expandedDataSet.insertRow(false);
            this.expandedDataSet.setBigDecimal("LINE_NUM", lineNum);
            this.expandedDataSet.setBigDecimal("ITEM_NUM", BigDecimal.ZERO);
            // Row holding the header line's own quantities.
            this.expandedDataSet.setBigDecimal("STATUS", BigDecimal.ONE);
            fillInEigenString(headerRecord.getField("EGN_STR").getString(),
                    this.expandedDataSet, "QTY", true);
            this.expandedDataSet.post();

            // Formats the stored quantity without grouping and with at most four decimals, e.g.
            // 3.50 becomes 3.5, to build the single id=qty pair passed to fillInEigenString.
            DecimalFormat df = new DecimalFormat("#########0.####");

            // Search row keyed on line and item only, so all specs of one item number land in one
            // table row.
            DataRow dr = new DataRow(this.expandedDataSet, new String[] {
                    "LINE_NUM", "ITEM_NUM" });
            dr.setBigDecimal("LINE_NUM", lineNum);

            Index detailsIdx = new Index(new String[] { "LINE_NUM" });
            detailsIdx.build(detailRecords);

            Record[] detailList = detailsIdx.list(lineNum);

            if (detailList != null) {
                for (int i = 0; i < detailList.length; i++) {
                    if (detailList[i].getField("ITEM_NUM").getNumber()
                            .compareTo(BigDecimal.ZERO) != 0) {
                        dr.setBigDecimal("ITEM_NUM",
                                detailList[i].getField("ITEM_NUM").getNumber());

                        // Example: records (item 2, spec 10, qty 3) and (item 2, spec 20, qty 4)
                        // with specKeys [10, 20]: the first inserts row 2 with QTY$0 = 3, the
                        // second locates that row and sets QTY$1 = 4.
                        if (this.expandedDataSet.locate(dr, Locate.FIRST)) {
                            this.expandedDataSet.editRow();
                        } else {
                            this.expandedDataSet.insertRow(false);
                            this.expandedDataSet.setBigDecimal("LINE_NUM",
                                    lineNum);
                            this.expandedDataSet.setBigDecimal("ITEM_NUM",
                                    detailList[i].getField("ITEM_NUM")
                                            .getNumber());
                        }

                        // clearEmptySpec is false here, so on an edited row the other QTY$i columns
                        // keep their values.
                        fillInEigenString(detailList[i].getField("SPEC_ID")
                                .getNumber().toString().concat("=")
                                .concat(df.format(detailList[i].getField("QTY")
                                        .getNumber())), this.expandedDataSet,
                                "QTY", false);
                        this.expandedDataSet.post();
                    }
                }
            }
        } finally {
            loading = false;
        }

        // Enable states are set only once the rows exist, since Delete depends on the row count
        // and the current row's STATUS.
        this.updateButtonStates();
    }

    /**
     * Runs in the background worker; the array order is what prepared() unpacks.
     */
    protected Object prepareData() throws Exception {
        return new Object[] { SpecHelper.getRecordSet(),
                SpecHelper.getSpecValues() };
    }

    /**
     * New and Confirm follow editability alone; Delete also needs at least one row, a box field
     * name chosen in show(), and a current row other than the STATUS 1 header row, and the data
     * set's own delete permission mirrors the action.
     */
    private void updateButtonStates() {
        this.newDetailAction.setEnabled(this.table.isEditable());
        this.deleteDetailAction.setEnabled(this.table.isEditable()
                && (this.expandedDataSet.rowCount() > 0)
                && ((boxFieldName != null) && (boxFieldName.equals("RCV_BOX") || boxFieldName.equals("BOX")))
                && (this.expandedDataSet.getBigDecimal("STATUS")
                        .compareTo(BigDecimal.ONE) != 0));
        this.expandedDataSet
                .setEnableDelete(this.deleteDetailAction.isEnabled());
        this.confirmAction.setEnabled(this.table.isEditable());
    }

    /**
     * Called before a row is added to or updated in expandedDataSet; fills a missing line number
     * with lineNum and a missing item number with MAX_ITEM_NUM plus one, e.g. 3 becomes 4.
     */
    protected void validateData(ReadWriteRow dataRow, ReadRow oldDataRow)
            throws Exception {
        if (dataRow.isNull("LINE_NUM")) {
            dataRow.setBigDecimal("LINE_NUM", lineNum);
        }

        if (dataRow.isNull("ITEM_NUM")) {
            dataRow.setBigDecimal("ITEM_NUM", dataRow.getBigDecimal(
                    "MAX_ITEM_NUM").add(BigDecimal.ONE));
        }
    }

    /**
     * Rejects an ITEM_NUM entry in detailDataSet by throwing; the message names the column and the
     * limit.
     */
    private class DataSetItemNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet set, Column column, Variant changedTo)
                throws Exception, DataSetException {

            if (loading) {
                return;
            }

            BigDecimal box = headerRecord.getField(boxFieldName).getNumber();

            BigDecimal itemNum = changedTo.getBigDecimal();

            // A cleared item number passes; validateData fills it before the row is stored.
            if (changedTo.isNull()) {
                return;
            }

            // Only non-header rows must be above zero, which lets the header row keep item 0.
            if (set.getBigDecimal("STATUS").compareTo(BigDecimal.ONE) != 0) {
                if (itemNum.compareTo(BigDecimal.ZERO) <= 0) {
                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                            DataModel.getDefault().getCaption(
                                    "RCR_BXI_DMG.ITEM_NUM"), BigDecimal.ZERO));
                }
            }

            // Every row's item number is capped by the header's box count, e.g. with 5 boxes, 6 is
            // rejected and 5 accepted.
            if (itemNum.compareTo(box) > 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                        DataModel.getDefault().getCaption(
                                "RCR_BXI_DMG.ITEM_NUM"), box));
            }

        }

    }

    /**
     * Adjusts QTY$ entries in expandedDataSet instead of rejecting them.
     */
    private class TdDataSetColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet set, Column column, Variant changedTo) {
            if (loading) {
                return;
            }

            String columnName = column.getColumnName();

            if (!columnName.startsWith("QTY$")) {
                return;
            }

            // On the header row the new value is overwritten with the current one, so edits there
            // have no effect.
            if (expandedDataSet.getBigDecimal("STATUS")
                    .compareTo(BigDecimal.ONE) == 0) {
                changedTo.setBigDecimal(set.getBigDecimal(columnName));

                return;
            }

            // A quantity typed into a fresh row gives that row its line and item numbers at once.
            if (set.isNull("LINE_NUM")) {
                set.setBigDecimal("LINE_NUM", lineNum);
            }

            if (set.isNull("ITEM_NUM")) {
                set.setBigDecimal("ITEM_NUM", set.getBigDecimal("MAX_ITEM_NUM")
                        .add(BigDecimal.ONE));
            }

            BigDecimal specCrit;
            // The suffix after QTY$ is the specKeys position; that spec's SPEC_NUM is then looked
            // up in specValues.
            Variant key = specKeys.get(new Integer(columnName.substring(4)));
            int row = specRecordSet.locate(0, "SPEC_ID", key.getBigDecimal(),
                    32);
            Record records = specRecordSet.getRecord(row);

            Variant keyToCompare = new Variant();
            keyToCompare.setString(records.getField("SPEC_NUM").getString());

            int index = specValues.indexOf(keyToCompare);

            // A spec with no entry in specValues is accepted without a cap.
            if (index < 0) {
                return;
            }

            // The cap is the header's QTY$ field at the specValues position, not the specKeys
            // position; e.g. with a cap of 10, typing 12 stores 10.
            specCrit = headerRecord.getField("QTY$".concat(String.valueOf(index)))
                    .getNumber();

            if (changedTo.getBigDecimal().compareTo(specCrit) > 0) {
                changedTo.setBigDecimal(specCrit);

                return;
            }

            return;
        }

    }

    private class DataSetNavigationListener implements NavigationListener {

        /**
         * Fires on detailDataSet moves and repeats the Delete rule of updateButtonStates without
         * the box-field check, reading STATUS from expandedDataSet's current row.
         */
        public void navigated(NavigationEvent e) {
            deleteDetailAction.setEnabled(table.isEditable()
                    && (expandedDataSet.rowCount() > 0)
                    && (expandedDataSet.getBigDecimal("STATUS")
                            .compareTo(BigDecimal.ONE) != 0));
            expandedDataSet.setEnableDelete(deleteDetailAction.isEnabled());
        }

    }

    /**
     * Attached to expandedDataSet: it refreshes the buttons after a delete and fills in missing
     * keys before an insert or update.
     */
    private class DataSetEditListener extends EditAdapter {

        @Override
        public void deleted(DataSet dataSet) {
            updateButtonStates();
        }

        @Override
        public void adding(DataSet dataSet, ReadWriteRow newRow)
                throws Exception {
            validateData(newRow, null);
        }

        @Override
        public void updating(DataSet dataSet, ReadWriteRow changingRow,
                ReadRow oldRow) throws Exception {
            validateData(changingRow, null);
        }

    }

    private class BxiDmgDtlDeleteAction extends AbstractAction {
        BxiDmgDtlDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            // Icons are loaded only at run time, so a visual designer can build the action without
            // the image resource.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (table.getSelectedRowCount() <= 0) {
                return;
            }

            // With several rows selected, view positions are first turned into internal row ids,
            // because deleting a row shifts the positions of the rows after it; each id is then
            // deleted in turn.
            if (table.getSelectedRowCount() > 1) {
                int[] selectedRows = table.getSelectedRows();
                long[] rows = new long[selectedRows.length];

                for (int i = 0; i < selectedRows.length; i++) {
                    expandedDataSet.goToRow(selectedRows[i]);
                    rows[i] = expandedDataSet.getInternalRow();
                }

                for (long row : rows) {
                    expandedDataSet.goToInternalRow(row);
                    expandedDataSet.deleteRow();
                }

                return;
            }

            // A single selection deletes the data set's current row.
            expandedDataSet.deleteRow();
        }
    }

    private class BxiDmgDtlNewAction extends AbstractAction {
        BxiDmgDtlNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The new row takes the header's line number and MAX_ITEM_NUM plus one, e.g. 5
                // after items up to 4.
                expandedDataSet.insertRow(false);
                expandedDataSet.setBigDecimal("LINE_NUM", headerRecord
                        .getField("LINE_NUM").getNumber());
                expandedDataSet.setBigDecimal(
                        "ITEM_NUM",
                        expandedDataSet.getBigDecimal("MAX_ITEM_NUM").add(
                                BigDecimal.ONE));
                updateButtonStates();
            } catch (DataSetException ex) {
                // Data set errors go to the registered exception listeners when any exist;
                // otherwise they propagate.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(expandedDataSet, table, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            confirmed = false;
            dispose();
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CONFIRM"));
        }

        public void actionPerformed(ActionEvent e) {
            // Confirm is ignored until the spec data has loaded.
            if (!wireWorker.isIdle()) {
                return;
            }

            // Posting first commits any row still being edited, so the walk below sees it.
            detailDataSet.post();
            expandedDataSet.post();

            Record aDetailRecord = null;

            // All records of this line are removed first, back to front, so each deletion does not
            // shift the indices still to visit.
            for (int i = detailRecords.recordCount() - 1; i >= 0; i--) {
                if (detailRecords.getRecord(i).getField("LINE_NUM").getNumber()
                        .compareTo(lineNum) == 0) {
                    detailRecords.delete(i);
                }
            }

            detailDataSet.first();

            while (detailDataSet.inBounds()) {
                // The header row and zero quantities are skipped, and each remaining flat row
                // becomes one record; e.g. item 2 with QTY$0 = 3 and QTY$1 = 0 yields one record,
                // for spec 10 only.
                if ((detailDataSet.getBigDecimal("STATUS")
                        .compareTo(BigDecimal.ONE) == 0)
                        || (detailDataSet.getBigDecimal("QTY")
                                .compareTo(BigDecimal.ZERO) == 0)) {
                    detailDataSet.next();

                    continue;
                }

                aDetailRecord = detailRecords.append();
                aDetailRecord.getField("LINE_NUM").setNumber(lineNum);
                aDetailRecord.getField("ITEM_NUM").setNumber(
                        detailDataSet.getBigDecimal("ITEM_NUM"));
                aDetailRecord.getField("SPEC_ID").setNumber(
                        detailDataSet.getBigDecimal("SPEC_ID"));
                aDetailRecord.getField("QTY").setNumber(
                        detailDataSet.getBigDecimal("QTY"));
                aDetailRecord.post();
                detailDataSet.next();
            }

            confirmed = true;
            dispose();
        }
    }

    private class WindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            // Loading starts only once the window is shown; prepared() then receives the worker's
            // result through the hook.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return prepareData();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    prepared(data);
                }
            });
            wireWorker.start();
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Closing the window disposes without setting confirmed, so show() returns false.
            dispose();
        }
    }
}
