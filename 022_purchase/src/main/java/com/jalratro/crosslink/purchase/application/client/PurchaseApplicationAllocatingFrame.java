package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings("rawtypes")
public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
    private static enum AllocateType {
        SINGLE, ALL
    }

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseApplicationAllocatingFrame.class
            .getPackage().getName() + ".Res");
    private JToolBar mainToolBar;
    private JButton closeButton;
    private JButton allocateButton;
    private JLabel infoLabel;
    private JComboBox progressCombo;
    private JPanel topPanel;
    private JPanel centerPanel;
    private JSplitPane mainSplitPane;
    private JToolBar allocToolBar;
    private JPanel allocatingPanel;
    private JCheckBox autoCheckBox;
    private JPanel destinationPanel2;
    private TableScrollPane destinationScrollPane;
    private JdbTable allocTable;
    private JComboBox destTypeCombo;
    private JLabel destTypeLabel;
    private JTabbedPane tabbedPane;
    private JSplitPane allocSplitPane;
    private JLabel groupLabel;
    private JPanel bottomPanel;
    private TableScrollPane groupScrollPane;
    private JdbTable groupTable;
    private JCheckBox puaCheck;
    private JCheckBox allocateNewCheckBox;
    private JCheckBox prodCheckBox;
    private JPanel detailPanel2;
    private JSplitPane detailSplitPane;
    private JPanel bottomPanel2;
    private JButton actionButton2;
    private JButton allocateAllButton;
    private JCheckBox shieldCheck;
    private TableScrollPane detailTableScroll;
    private JdbTable detailTable;
    private DataSetFilterPanel filterPanel;
    private JPanel destinationPanel;
    private JPanel destTablePanel;
    private TableScrollPane destTableScroll;
    private JdbTable venderTable;
    private JToolBar destToolBar;
    private JButton destNewButton;
    private JButton destDeleteButton;
    private JButton actionButton;
    private JButton generateAllButton;
    private DataSetFilterPanel resultFilterPanel;
    private JPanel resultPanel;
    private JToolBar actionToolBar;
    private JButton resultDeleteButton;
    private JCheckBox autoFillCheckBox;
    private JCheckBox allocCheckBox;
    private JPanel tablePanel;
    private TableScrollPane tableScrollPane;
    private JdbTable resultTable;
    private JPanel detailPanel;
    private JPanel headerPanel;
    private JPanel contentPanel;
    private JLabel rowCountLabel;
    private JLabel countLabel;
    private String countText = BigDecimal.ONE.toString();
    private JCheckBox mfrAsVenderCheck;
    private JCheckBox splitByMfrCheck;
    private JCheckBox autoCloseCheckBox;
    private StorageDataSet allocDetailDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet allocDataSet3;
    private StorageDataSet allocBxiDataSet;
    private TdDataSet allocBoxDataSet;
    private StorageDataSet destDataSet;
    private StorageDataSet allocationData;
    private RecordSet[] recordSets;
    private RecordSet[] docRecordSets;
    private RecordFormat[] recordFormats;
    private StorageDataSet allocDataSet2;
    private TdDataSet destinationQtyView;
    private StorageDataSet boxLookupDataSet;
    private TdDataSet allocTdDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet lookupDataSet;
    private StorageDataSet pucTypeDataSet;
    private Record endUnitRecord = null;
    private Record endWarehRecord = null;
    private Record colorRecord = null;
    private BigDecimal unitId;
    private boolean batchAllocating = false;
    private boolean venderMode = false;
    private boolean suppressEvents = false;
    private ArrayList<JInternalFrame> openFrames;
    private HashMap<String, ArrayList<String>> columnsByTable;
    private String[] docNumbers;
    private boolean autoRefresh = true;
    private boolean refreshAfterWork = false;
    private String autoCloseParam = null;
    private boolean initialized = false;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private CloseAction closeAction = new CloseAction();
    private GenerateAction generateAction = new GenerateAction();
    private AllocateAction allocateAction = new AllocateAction();
    private AllocateAllAction allocateAllAction = new AllocateAllAction();
    private DestinationNewAction destinationNewAction = new DestinationNewAction();
    private DestinationDeleteAction destinationDeleteAction = new DestinationDeleteAction();
    private DestinationClearAction destinationClearAction = new DestinationClearAction();
    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
    private ResultClearAction resultClearAction = new ResultClearAction();
    private boolean allocating = false;
    private boolean busy = false;

    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private void validatePucType(DataSet set, ReadWriteRow destinationaddrrow, ReadRow mem)
            throws Exception {
        // An empty string counts as missing just like null; the error names the description
        // column, which is the one shown to the user.
        if (destinationaddrrow.isNull("PUC_TYPE")
                || destinationaddrrow.getString("PUC_TYPE").length() <= 0) {
            throw new ColumnRequiredException(destinationaddrrow.getColumn("PUC_TYPE_DESC"));
        }
    }

    public PurchaseApplicationAllocatingFrame() {
        setBounds(0, 0, 800, 600);
        // Construction continues after a failed initComponents, so later calls on the panels can
        // fail on null components.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Filter settings are stored under the class path plus the panel name, so each panel keeps
        // its own saved configuration.
        filterPanel.loadConfig(allocDataSet,
                PurchaseApplicationAllocatingFrame.class.getName().replace('.', '/') + "#" + filterPanel.getName());
        filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow row) {
                // Filtering is applied only while the matching check box is on.
                if (shieldCheck.isSelected()) {
                    detailTable.getDataSet().refilter();
                    updateActionStates();
                }
            }
        });

        resultFilterPanel.loadConfig(allocDataSet2,
                PurchaseApplicationAllocatingFrame.class.getName().replace('.', '/') + "#" + resultFilterPanel.getName());
        resultFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow row) {
                if (allocCheckBox.isSelected()) {
                    resultTable.getDataSet().refilter();
                }
            }
        });

        pack();
    }

    /**
     * Allocates boxes either for the selected detail rows or for every row of the detail table.
     */
    private void allocateRecords(AllocateType method) {
        try {
            // Clicking the box clears the result filter before rows are added, so new rows are not
            // hidden while allocating.
            if (allocCheckBox.isSelected()) {
                allocCheckBox.doClick();
            }
            // The first key identifies one document line; the second is the same key without
            // JOB_DOC_NUM, used for totals across job documents.
            String[] polkRecord = new String[] { "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                    "EDITION", "EGN_STR" };
            String[] polkRecordSpec = new String[] { "UNIT_ID", "PUA_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION",
                    "EGN_STR" };
            // Selected indexes are view positions of detailTable and are fed straight to
            // allocBoxDataSet.goToRow, so the table must show allocBoxDataSet in the same order.
            int[] arrInt = detailTable.getSelectedRows();
            int fori = 0;
            switch (method) {
                case ALL:
                    fori = detailTable.getRowCount();
                    break;
                case SINGLE:
                    fori = arrInt.length;
                    break;
            }
            for (int f = 0; f < fori; f++) {
                if (method.equals(AllocateType.SINGLE)) {
                    allocBoxDataSet.goToRow(arrInt[f]);
                } else {
                    allocBoxDataSet.goToRow(f);
                }
                Object[] puaj = new Object[] { allocBoxDataSet.getBigDecimal("UNIT_ID"),
                        allocBoxDataSet.getString("PUA_NUM"), allocBoxDataSet.getString("JOB_DOC_NUM"),
                        allocBoxDataSet.getBigDecimal("PROD_CLS_ID"), allocBoxDataSet.getBigDecimal("COLOR_ID"),
                        allocBoxDataSet.getString("EDITION"), allocBoxDataSet.getString("EGN_STR") };
                // Looks up the source document row for this box line by the full seven-column key;
                // the index is used below to seed a new allocation row.
                int docNo2 = docRecordSets[1].locate(0, polkRecord, puaj, 0);
                Object[] qtyk = new Object[] { allocBoxDataSet.getBigDecimal("UNIT_ID"),
                        allocBoxDataSet.getString("PUA_NUM"), allocBoxDataSet.getBigDecimal("PROD_CLS_ID"),
                        allocBoxDataSet.getBigDecimal("COLOR_ID"), allocBoxDataSet.getString("EDITION"),
                        allocBoxDataSet.getString("EGN_STR") };
                // The summary key drops JOB_DOC_NUM, so every job document of the same
                // application, product class, color, edition and spec string shares one
                // TASK_BOX/ALLOC_BOX total.
                int indexSum = recordSets[1].locate(0, polkRecordSpec, qtyk, 0);

                // Remaining boxes for the whole group, e.g. TASK_BOX 10 with ALLOC_BOX 7 gives 3
                // boxes still free.
                BigDecimal taskBox_diff = recordSets[1].getRecord(indexSum).getField("TASK_BOX").getNumber()
                        .subtract(recordSets[1].getRecord(indexSum).getField("ALLOC_BOX").getNumber());
                // Once the group total is used up the whole loop ends here, not just this row, so
                // later selected rows are left unallocated.
                if (taskBox_diff.compareTo(BigDecimal.ZERO) <= 0) {
                    return;
                }
                BigDecimal temp = BigDecimal.ZERO;
                BigDecimal qty2 = allocBoxDataSet.getBigDecimal("TASK_BOX");
                // Rows with no task boxes, or a negative count, get nothing and ALLOC_BOX is not
                // touched.
                if (qty2.compareTo(BigDecimal.ZERO) > 0) {
                    DataRow key1 = new DataRow(allocTdDataSet, polkRecord);
                    key1.setBigDecimal("UNIT_ID", allocBoxDataSet.getBigDecimal("UNIT_ID"));
                    key1.setString("PUA_NUM", allocBoxDataSet.getString("PUA_NUM"));
                    key1.setString("JOB_DOC_NUM", allocBoxDataSet.getString("JOB_DOC_NUM"));
                    key1.setBigDecimal("PROD_CLS_ID", allocBoxDataSet.getBigDecimal("PROD_CLS_ID"));
                    key1.setBigDecimal("COLOR_ID", allocBoxDataSet.getBigDecimal("COLOR_ID"));
                    key1.setString("EDITION", allocBoxDataSet.getString("EDITION"));
                    key1.setString("EGN_STR", allocBoxDataSet.getString("EGN_STR"));
                    // A miss means this line has no allocation yet and a new row is built; a hit
                    // tops up the existing row.
                    if (!allocTdDataSet.locate(key1, 32)) {
                        // The insert goes through boxLookupDataSet while values are written
                        // through allocTdDataSet, so both must sit on the same row for the posts
                        // below to hold.
                        boxLookupDataSet.insertRow(false);
                        DataSetHelper.loadRowFromRecord(allocTdDataSet,
                                docRecordSets[1].getRecord(docNo2));
                        try {
                            // A failed color lookup only prints the stack trace; the row is still
                            // allocated without a color code.
                            allocTdDataSet.setString("COLOR_CODE", ColorHelper
                                    .getByColorId(allocTdDataSet.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Expands the spec string into per-size QTY columns of the new row.
                        SpecHelper.fillInEigenString(key1.getString("EGN_STR"), allocTdDataSet, "QTY", true);

                        DataRow temp_dr = new DataRow(destDataSet, "JOB_DOC_NUM");
                        temp_dr.setString("JOB_DOC_NUM", puaj[2].toString());
                        // Moves the destination set onto the row for this job document; the result
                        // is not checked, so a miss leaves the cursor on whatever row it was on.
                        destDataSet.locate(temp_dr, 32);

                        // The new row is left inserted but unposted when this check returns, and
                        // earlier rows of the loop stay allocated.
                        if (destDataSet.isNull("PUC_TYPE")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("PUC_TYPE.PUC_TYPE")), this.getTitle(),
                                    0);
                            return;
                        }

                        // In vendor mode the vendor must come from the destination row; otherwise
                        // it is copied from the current detail row.
                        if (venderMode && destDataSet.isNull("VENDER_NUM")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), this.getTitle(),
                                    0);
                            return;
                        }

                        allocTdDataSet.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                        if (venderMode) {
                            allocTdDataSet.setBigDecimal("VENDER_ID", destDataSet.getBigDecimal("VENDER_ID"));
                            allocTdDataSet.setString("VENDER_NUM", destDataSet.getString("VENDER_NUM"));
                            allocTdDataSet.setString("VENDER_NAME", destDataSet.getString("VENDER_NAME"));
                        } else {
                            allocTdDataSet.setBigDecimal("VENDER_ID", allocDetailDataSet.getBigDecimal("VENDER_ID"));
                            allocTdDataSet.setString("VENDER_NUM", allocDetailDataSet.getString("VENDER_NUM"));
                            allocTdDataSet.setString("VENDER_NAME", allocDetailDataSet.getString("VENDER_NAME"));
                        }
                        allocTdDataSet.setString("END_UNIT_CODE", destDataSet.getString("END_UNIT_CODE"));
                        allocTdDataSet.setString("PUC_TYPE", destDataSet.getString("PUC_TYPE"));
                        // A new row takes the smaller of the line's task boxes and the group's
                        // free boxes, e.g. line 5 with 3 free gives 3.
                        if (taskBox_diff.compareTo(qty2) > 0) {
                            temp = qty2;
                        } else {
                            temp = taskBox_diff;
                        }
                        boxLookupDataSet.setBigDecimal("BOX", temp);
                        allocTdDataSet.post();
                    } else {
                        // Only the part of the line not yet boxed can be added, capped by the
                        // group's free boxes; e.g. line 5, already 2, free 6 gives 3.
                        BigDecimal temp_int0 = qty2.subtract(allocTdDataSet.getBigDecimal("BOX"));
                        if (temp_int0.compareTo(taskBox_diff) <= 0) {
                            temp = temp_int0;
                        } else {
                            temp = taskBox_diff;
                        }
                        // Zero or negative means nothing is left to add, so the row is not changed
                        // and zero is recorded.
                        if (temp.compareTo(BigDecimal.ZERO) > 0) {
                            allocTdDataSet.setBigDecimal("BOX", allocTdDataSet.getBigDecimal("BOX").add(temp));
                            boxLookupDataSet.post();
                            allocTdDataSet.post();

                        } else {
                            temp = BigDecimal.ZERO;
                        }
                    }
                    // With the manufacturer used as vendor, the current result row's vendor fields
                    // are overwritten from its manufacturer fields.
                    if (mfrAsVenderCheck.isSelected()) {
                        resultTable.getDataSet().setBigDecimal("VENDER_ID", resultTable.getDataSet().getBigDecimal("MFR_ID"));
                        resultTable.getDataSet().setString("VENDER_NUM", resultTable.getDataSet().getString("MFR_CODE"));
                        resultTable.getDataSet().setString("VENDER_NAME", resultTable.getDataSet().getString("MFR_NAME"));
                        resultTable.getDataSet().post();
                    }
                    // ALLOC_BOX on the line holds only this run's amount, while the summary total
                    // accumulates it so later lines in the group see less free.
                    allocBoxDataSet.setBigDecimal("ALLOC_BOX", temp);
                    recordSets[1].getRecord(indexSum).getField("ALLOC_BOX")
                            .setNumber(recordSets[1].getRecord(indexSum).getField("ALLOC_BOX").getNumber().add(temp));
                }
            }
        } finally {
            // Vendor column visibility is recomputed even when allocation stops early.
            refreshVenderColumns();
        }
    }

    /**
     * Allocates quantities per product for the current row, or for every row returned by
     * findUnitRows when the detail table is not bound to allocDataSet.
     */
    private void allocateRows() {
        // busy stays true until the finally block, and both views are refiltered before and after
        // so filters see the complete data while rows change.
        this.busy = true;
        allocDataSet2.refilter();
        destinationQtyView.refilter();
        try {
            final String[] projRecord = new String[] { "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_ID" };
            final String[] projRecordSum = new String[] { "UNIT_ID", "PUA_NUM", "PROD_ID" };
            long[] queriedInt;
            if (detailTable.getDataSet() == allocDataSet) {
                queriedInt = new long[1];
                queriedInt[0] = allocDataSet.getInternalRow();
            } else {
                queriedInt = findUnitRows();
            }
            for (long rowNo : queriedInt) {
                // Moves only when needed, since the single-row case is already on the current row.
                if (allocDataSet.getInternalRow() != rowNo) {
                    allocDataSet.goToInternalRow(rowNo);
                }
                Object[] pk = new Object[] { allocDataSet.getBigDecimal("UNIT_ID"),
                        allocDataSet.getString("PUA_NUM"), allocDataSet.getString("JOB_DOC_NUM"),
                        allocDataSet.getBigDecimal("PROD_ID") };
                int docNo2 = docRecordSets[0].locate(0, projRecord, pk, 0);
                Object[] qtyk = new Object[] { allocDataSet.getBigDecimal("UNIT_ID"),
                        allocDataSet.getString("PUA_NUM"), allocDataSet.getBigDecimal("PROD_ID") };
                // Summary key leaves out JOB_DOC_NUM, so TASK_QTY and ALLOC_QTY are totals over
                // all job documents of the application and product.
                int indexSum = recordSets[0].locate(0, projRecordSum, qtyk, 0);
                BigDecimal taskQty_diff = recordSets[0].getRecord(indexSum).getField("TASK_QTY").getNumber()
                        .subtract(recordSets[0].getRecord(indexSum).getField("ALLOC_QTY").getNumber());
                if (taskQty_diff.compareTo(BigDecimal.ZERO) <= 0) {
                    // Returns from the whole method, so remaining rows are skipped once the
                    // product total is fully allocated.
                    return;
                }
                BigDecimal temp = BigDecimal.ZERO;
                BigDecimal qty2 = allocDataSet.getBigDecimal("TASK_QTY");
                if (qty2.compareTo(BigDecimal.ZERO) > 0) {
                    DataRow key2 = new DataRow(allocDataSet2, projRecord);
                    key2.setBigDecimal("UNIT_ID", (BigDecimal)pk[0]);
                    key2.setString("PUA_NUM", pk[1].toString());
                    key2.setString("JOB_DOC_NUM", pk[2].toString());
                    key2.setBigDecimal("PROD_ID", (BigDecimal)pk[3]);
                    if (allocDataSet2.locate(key2, 32)) {
                        // For an existing row the new QTY replaces the old one with only the
                        // missing part, e.g. line 8, QTY 5, free 10 gives QTY 3.
                        BigDecimal temp_int0 = qty2.subtract(allocDataSet2.getBigDecimal("QTY"));
                        if (temp_int0.compareTo(taskQty_diff) <= 0) {
                            temp = temp_int0;
                        } else {
                            temp = taskQty_diff;
                        }
                        if (temp.compareTo(BigDecimal.ZERO) > 0) {
                            allocDataSet2.setBigDecimal("QTY", temp);
                            allocDataSet2.post();
                        } else {
                            temp = BigDecimal.ZERO;
                        }
                    } else {
                        // A new row takes the smaller of the line quantity and the product's free
                        // quantity.
                        if (taskQty_diff.compareTo(qty2) > 0) {
                            temp = qty2;
                        } else {
                            temp = taskQty_diff;
                        }
                        allocDataSet2.insertRow(false);
                        DataSetHelper.loadRowFromRecord(allocDataSet2, docRecordSets[0]
                                .getRecord(docNo2), true);

                        DataRow temp_dr = new DataRow(destDataSet, "JOB_DOC_NUM");
                        temp_dr.setString("JOB_DOC_NUM", pk[2].toString());
                        // As with boxes, the destination cursor is used without checking whether
                        // the job document was found.
                        destDataSet.locate(temp_dr, 32);

                        // Returning here leaves the inserted row unposted and skips the finally
                        // refilters' effect only on later rows, not on rows already done.
                        if (destDataSet.isNull("PUC_TYPE")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("PUC_TYPE.PUC_TYPE")), this.getTitle(),
                                    0);
                            return;
                        }

                        if (venderMode && destDataSet.isNull("VENDER_NUM")) {
                            JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), this.getTitle(),
                                    0);
                            return;
                        }

                        allocDataSet2.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));
                        if (venderMode) {
                            allocDataSet2.setBigDecimal("VENDER_ID", destDataSet.getBigDecimal("VENDER_ID"));
                            allocDataSet2.setString("VENDER_NUM", destDataSet.getString("VENDER_NUM"));
                            allocDataSet2.setString("VENDER_NAME", destDataSet.getString("VENDER_NAME"));
                        } else {
                            allocDataSet2.setBigDecimal("VENDER_ID", allocDetailDataSet.getBigDecimal("VENDER_ID"));
                            allocDataSet2.setString("VENDER_NUM", allocDetailDataSet.getString("VENDER_NUM"));
                            allocDataSet2.setString("VENDER_NAME", allocDetailDataSet.getString("VENDER_NAME"));
                        }
                        allocDataSet2.setString("END_UNIT_CODE", destDataSet.getString("END_UNIT_CODE"));
                        allocDataSet2.setString("PUC_TYPE", destDataSet.getString("PUC_TYPE"));
                        allocDataSet2.setBigDecimal("QTY", temp);
                        allocDataSet2.post();
                    }
                    if (mfrAsVenderCheck.isSelected()) {
                        resultTable.getDataSet().setBigDecimal("VENDER_ID", resultTable.getDataSet()
                                .getBigDecimal("MFR_ID"));
                        resultTable.getDataSet().setString("VENDER_NUM", resultTable.getDataSet()
                                .getString("MFR_CODE"));
                        resultTable.getDataSet().setString("VENDER_NAME", resultTable.getDataSet()
                                .getString("MFR_NAME"));
                        resultTable.getDataSet().post();
                    }
                    // ALLOC_QTY on the line records this run's amount; the summary total is
                    // increased so it caps later rows of the same product.
                    allocDataSet.setBigDecimal("ALLOC_QTY", temp);
                    recordSets[0].getRecord(indexSum).getField("ALLOC_QTY")
                            .setNumber(recordSets[0].getRecord(indexSum).getField("ALLOC_QTY").getNumber().add(temp));
                    allocDataSet.post();
                }
            }
        } finally {
            refreshVenderColumns();
            busy = false;
            allocDataSet2.refilter();
            destinationQtyView.refilter();
        }
    }

    /**
     * Registers this frame in the shared open-frame list and adds every document number to the
     * list under "PUA"; columnsByTable must already hold that key.
     */
    public void bindParent(ArrayList<JInternalFrame> openFrames, HashMap<String, ArrayList<String>> columnsByTable, String[] docNumbers,
            BigDecimal unitId, boolean batchAllocating) {
        this.openFrames = openFrames;
        this.columnsByTable = columnsByTable;
        this.docNumbers = docNumbers;
        this.unitId = unitId;
        this.batchAllocating = batchAllocating;
        openFrames.add(this);
        for (int i = 0; i < docNumbers.length; i++) {
            columnsByTable.get("PUA").add(docNumbers[i]);
        }
        Workbench.workArea.add(this);
        show();
    }

    private void checkResolveAuthority() {
        VariantHolder vh = new VariantHolder();
        // refreshAfterWork is set from whether the current user has the resolve permission.
        refreshAfterWork = SysUserPaHelper.validate(null, "PURCHASE_APPLICATION_RESOLVE", Global.UNKNOWN_ID, vh);
    }

    private void refreshVenderColumns() {
        // Vendor columns are editable in the destination table only when the detail row has no
        // vendor and manufacturers are not used as vendors; allocation reads venderMode to choose
        // the vendor source.
        venderMode = allocDetailDataSet.isNull("VENDER_NUM") && !mfrAsVenderCheck.isSelected();
        venderTable.getDataSet().getColumn("VENDER_NUM").setVisible(venderMode ? 1 : 0);
        venderTable.getDataSet().getColumn("VENDER_NAME").setVisible(venderMode ? 1 : 0);
    }
}
