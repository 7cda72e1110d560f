/*
 * Shows accounts receivable in a read-only list. The code columns CA_TYPE, SRC_DOC_TYPE and CLOSED
 * display descriptions looked up through pick lists over three code datasets, which are loaded in
 * prepared(). A tool bar toggle runs ArvBloAction, which shows or hides a detail panel listing
 * balance-out rows for the selected receivable. That panel's dataset is filled through
 * recordSetProvider, which calls ArvBloBean.read to fetch rows from a remote AccountReceivableBlo
 * stub keyed by the current main row. Double-clicking a main row that has a source document number
 * opens that document through DocHelper; insert, modify and delete are all turned off.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.currentaccounting.intf.AccountReceivable;
import com.jalratro.crosslink.finance.currentaccounting.intf.AccountReceivableBlo;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

public class AccountReceivableFrame extends SingleDataSetFrame {
    private StorageDataSet booleanCodeSet;
    private JToggleButton detailToggle;
    private JPanel listPanel;
    private StorageDataSet arvBloDataSet;
    private TableScrollPane tableScrollPane;
    private JdbTable arvBloTable;
    /**
     * Copy of canView taken in checkPrivileges; prepared() and showInletStatus() use it to enable
     * or disable the detail toggle.
     */
    private boolean viewPrivilege;
    private JLabel rowCountLabel;
    private JLabel rowCountValue;
    private JPanel statusPanel;
    /**
     * One action instance is shared by the detail toggle button and the enable calls, so disabling
     * the action also disables the button.
     */
    private ArvBloAction detailAction = new ArvBloAction();
    private StorageDataSet docTypeCodeSet;
    private StorageDataSet caTypeCodeSet;
    private ArvBloBean arvBloReader = new ArvBloBean();
    /**
     * Field initializers run in declaration order, so arvBloReader already exists here; the
     * provider gets the inherited worker and reads detail rows through arvBloReader whenever
     * arvBloDataSet refreshes.
     */
    private RecordSetProvider recordSetProvider = new RecordSetProvider(arvBloReader, worker);

    public AccountReceivableFrame() {
        this.setBounds(0, 0, 600, 400);
        try {
            initComponents();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // pack() sizes the window from the preferred sizes set in initComponents, replacing the
        // 600 by 400 size given by setBounds.
        this.pack();
    }

    private void initComponents() throws Exception {
        // The three code sets start empty and are shared with the pick lists below; they get rows
        // only in prepared(), so descriptions stay blank until then.
        booleanCodeSet = new StorageDataSet();
        docTypeCodeSet = new StorageDataSet();
        caTypeCodeSet = new StorageDataSet();

        Column unitId = new Column();
        unitId.setVisible(0);
        unitId.setModel("ARV.UNIT_ID");

        Column caId = new Column();
        caId.setVisible(0);
        caId.setModel("ARV.CA_ID");

        Column caUnitNum = new Column();
        caUnitNum.setVisible(1);
        caUnitNum.setModel("CA_UNIT.CA_UNIT_NUM");

        Column caUnitName = new Column();
        caUnitName.setVisible(1);
        caUnitName.setModel("CA_UNIT.CA_UNIT_NAME");

        Column caType = new Column();
        caType.setVisible(0);
        caType.setModel("CA.CA_TYPE");

        Column caTypeDescriptionOfCaType = new Column();
        caTypeDescriptionOfCaType.setVisible(1);
        // Filled from caTypeCodeSet, which is loaded in prepared(), keyed by CA_TYPE.
        caTypeDescriptionOfCaType.setCalcType(3);        caTypeDescriptionOfCaType.setPickList(new PickListDescriptor(
                caTypeCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
                "CA_TYPE"}, "DESCRIPTION", true));
        caTypeDescriptionOfCaType.setModel("SYS_CODE_DESC.CA_TYPE_DESC");

        Column srcDocType = new Column();
        srcDocType.setVisible(0);
        srcDocType.setModel("ARV.SRC_DOC_TYPE");

        Column docTypeDescriptionOfSrcDocType = new Column();
        // Matches the row's SRC_DOC_TYPE against CODE in docTypeCodeSet and shows that entry's
        // DESCRIPTION.
        docTypeDescriptionOfSrcDocType.setPickList(new PickListDescriptor(
                docTypeCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
                "SRC_DOC_TYPE"}, "DESCRIPTION", true));
        docTypeDescriptionOfSrcDocType.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column srcDocUnitId = new Column();
        srcDocUnitId.setVisible(0);
        srcDocUnitId.setModel("ARV.SRC_DOC_UNIT_ID");

        Column srcDocUnitCodeOfSrcDocUnitId = new Column();
        srcDocUnitCodeOfSrcDocUnitId.setVisible(0);
        srcDocUnitCodeOfSrcDocUnitId.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

        Column srcDocUnitNameOfSrcDocUnitId = new Column();
        srcDocUnitNameOfSrcDocUnitId.setVisible(0);
        srcDocUnitNameOfSrcDocUnitId.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column srcDocNum = new Column();
        srcDocNum.setModel("ARV.SRC_DOC_NUM");

        Column genDate = new Column();
        genDate.setModel("ARV.GEN_DATE");

        Column rvaVal = new Column();
        rvaVal.setModel("ARV.RVA_VAL");

        Column blVal = new Column();
        blVal.setModel("ARV.BLO_VAL");

        Column closed = new Column();
        closed.setVisible(0);
        closed.setModel("ARV.CLOSED");

        Column closedDescriptionOfClosed = new Column();
        // Same lookup for CLOSED over booleanCodeSet, so the flag appears as its code description
        // rather than its raw value.
        closedDescriptionOfClosed.setPickList(new PickListDescriptor(
                booleanCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
                "CLOSED"}, "DESCRIPTION", true));
        closedDescriptionOfClosed.setModel("SYS_CODE_DESC.CLOSED_DESC");
        // The array order is the column order of the main table. ArvBloBean and
        // SrcDocNumMouseListener read UNIT_ID, CA_ID, SRC_DOC_TYPE, SRC_DOC_UNIT_ID and
        // SRC_DOC_NUM from the current row, and the pick lists read CA_TYPE, SRC_DOC_TYPE and
        // CLOSED, so those columns have to stay in this set.
        dataSet.setColumns(new Column[] {unitId, caId, srcDocType, docTypeDescriptionOfSrcDocType,
                           srcDocUnitId, srcDocUnitCodeOfSrcDocUnitId, srcDocUnitNameOfSrcDocUnitId,
                           srcDocNum, genDate, caUnitNum, caUnitName, caType,
                           caTypeDescriptionOfCaType, rvaVal, blVal, closed,
                           closedDescriptionOfClosed});
        this.setTitle(DataModel.getDefault().getCaption("ARV"));
        // A double click on the main table opens the source document of the selected row; see
        // SrcDocNumMouseListener.
        listTable.addMouseListener(new SrcDocNumMouseListener());

        // The DETAIL_OF caption is used as a MessageFormat pattern, with the BALANCE_OUT caption
        // as its argument; ArvBloAction builds the same text for its name.
        inletPanel.setBorder(new TitledBorder(null,
                MessageFormat.format(DataModel.getDefault().getCaption("DETAIL_OF"),
                                             DataModel.getDefault().getCaption(
                        "BALANCE_OUT")), TitledBorder.DEFAULT_JUSTIFICATION,
                                             TitledBorder.DEFAULT_POSITION, null,
                                             null));
        // Sized in row heights: with a row height of 16 pixels this asks for 480 by 240 pixels, 30
        // rows wide and 15 tall.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
        detailToggle = new JToggleButton();
        detailToggle.setAction(detailAction);
        // setAction copies the action's name into the button text, so the text is cleared
        // afterwards to leave only the icon; the tooltip still comes from SHORT_DESCRIPTION.
        detailToggle.setText("");
        mainToolBar.add(detailToggle);
        listPanel = new JPanel();
        listPanel.setBorder(new TitledBorder(null,
                MessageFormat.format(DataModel.getDefault().getCaption(
                        "LIST_OF"), DataModel.getDefault().getCaption("ARV")),
                                             TitledBorder.DEFAULT_JUSTIFICATION,
                                             TitledBorder.DEFAULT_POSITION, null,
                                             null));
        listPanel.setLayout(new BorderLayout());
        inletPanel.setLayout(new BorderLayout());
        inletPanel.add(listPanel, java.awt.BorderLayout.CENTER);
        inletPanel.add(listPanel);
        // Detail rows are never loaded directly: refresh() asks recordSetProvider, which calls
        // ArvBloBean.read, and the set is not editable.
        arvBloDataSet = new StorageDataSet();
        arvBloDataSet.setProvider(recordSetProvider);
        arvBloDataSet.setEditable(false);

        Column unitIdOfArvBalanceOut = new Column();
        unitIdOfArvBalanceOut.setVisible(0);
        unitIdOfArvBalanceOut.setModel("ARV_BLO.UNIT_ID");

        Column caIdOfArvBalanceOut = new Column();
        caIdOfArvBalanceOut.setVisible(0);
        caIdOfArvBalanceOut.setModel("ARV_BLO.CA_ID");

        Column srcDocTypeOfArvBalanceOut = new Column();
        srcDocTypeOfArvBalanceOut.setVisible(0);
        srcDocTypeOfArvBalanceOut.setModel("ARV_BLO.SRC_DOC_TYPE");

        Column descriptionOfSrcDocType = new Column();
        descriptionOfSrcDocType.setPickList(new PickListDescriptor(docTypeCodeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
                "SRC_DOC_TYPE"}, "DESCRIPTION", true));
        descriptionOfSrcDocType.setVisible(0);
        descriptionOfSrcDocType.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column srcDocUnitIdOfArvBalanceOut = new Column();
        srcDocUnitIdOfArvBalanceOut.setVisible(0);
        srcDocUnitIdOfArvBalanceOut.setModel("ARV_BLO.SRC_DOC_UNIT_ID");

        srcDocUnitNameOfSrcDocUnitId = new Column();
        srcDocUnitNameOfSrcDocUnitId.setVisible(0);
        srcDocUnitNameOfSrcDocUnitId.setModel(
                "SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column srcDocNumOfArvBalanceOut = new Column();
        srcDocNumOfArvBalanceOut.setModel("ARV_BLO.SRC_DOC_NUM");

        Column blNum = new Column();
        blNum.setModel("ARV_BLO.BLO_NUM");

        Column blDate = new Column();
        blDate.setModel("ARV_BLO.BLO_DATE");

        Column blVal2 = new Column();
        blVal2.setModel("ARV_BLO.BLO_VAL");
        // The detail grid carries the same key fields as the main row, plus BLO_NUM, BLO_DATE and
        // BLO_VAL of each balance-out entry.
        arvBloDataSet.setColumns(new Column[] {unitIdOfArvBalanceOut,
                                 caIdOfArvBalanceOut, srcDocTypeOfArvBalanceOut,
                                 descriptionOfSrcDocType,
                                 srcDocUnitIdOfArvBalanceOut,
                                 srcDocUnitNameOfSrcDocUnitId,
                                 srcDocNumOfArvBalanceOut, blNum, blDate, blVal2});
        statusPanel = new JPanel();
        inletPanel.add(statusPanel, BorderLayout.SOUTH);
        FlowLayout flowLayout = new FlowLayout();
        // 2 is FlowLayout.RIGHT, so the row count sits at the right edge of the status bar.
        flowLayout.setAlignment(2);
        statusPanel.setLayout(flowLayout);
        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        statusPanel.add(rowCountLabel);
        rowCountValue = new JLabel();
        // Starts at zero; showInletStatus() replaces it with the detail row count.
        rowCountValue.setText("0");
        statusPanel.add(rowCountValue);
        tableScrollPane = new TableScrollPane();
        inletPanel.add(tableScrollPane);
        arvBloTable = new JdbTable();
        arvBloTable.setName("arvBloTable");
        arvBloTable.setDataSet(arvBloDataSet);
        // 15 by 10 row heights, for example 240 by 160 pixels at a row height of 16.
        tableScrollPane.setPreferredSize(new Dimension(
                arvBloTable.getRowHeight() * 15, arvBloTable.getRowHeight() * 10));
        tableScrollPane.setViewportView(arvBloTable);
        // The frame is read-only, so the edit buttons are hidden; the tool bar component right
        // after cancelButton is hidden with them.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(
                cancelButton) + 1).setVisible(false);

        // At run time the detail panel starts hidden and is shown only by ArvBloAction; in a GUI
        // designer it stays visible.
        if (!Beans.isDesignTime()) {
            inletPanel.setVisible(false);
        }
    }

    /**
     * entityClass is set here for the inherited frame logic. The three code record sets are
     * returned in the fixed order DOC_TYPE, BOOLEAN, CA_TYPE, and prepared() reads them by index
     * in that order.
     */
    protected Object prepareData() throws Exception {
        entityClass = AccountReceivable.class;

        RecordSet[] recordSet = new RecordSet[3];
        recordSet[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
        recordSet[1] = SysCodeHelper.getRecordSet("BOOLEAN");
        recordSet[2] = SysCodeHelper.getRecordSet("CA_TYPE");

        return recordSet;
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder capacity = new VariantHolder();
        // Only the view right is checked, against Global.UNKNOWN_ID; the result decides both
        // canView and, through viewPrivilege, the detail toggle.
        canView = SysUserPaHelper.validate(null, "ACCOUNT_RECEIVABLE_VIEW",
                                           Global.UNKNOWN_ID, capacity);
        // All edit rights are off whatever the user, matching the hidden edit buttons.
        canInsert = false;
        canModify = false;
        canDelete = false;

        // Follows the view right, so the detail toggle is enabled only when canView is true.
        viewPrivilege = canView;
    }

    /**
     * Expects data to be the RecordSet array from prepareData; a different order would attach the
     * wrong descriptions to the pick lists.
     */
    protected void prepared(Object data) {
        detailAction.setEnabled(viewPrivilege);
        // The provider is switched on here so that later refreshes of arvBloDataSet fetch rows
        // from the server.
        recordSetProvider.setEnabled(true);
        RecordSet[] codes = (RecordSet[]) data;
        DataSetHelper.loadFromRecordSet(docTypeCodeSet, codes[0]);
        DataSetHelper.loadFromRecordSet(booleanCodeSet, codes[1]);
        DataSetHelper.loadFromRecordSet(caTypeCodeSet, codes[2]);
    }

    /**
     * Loads the detail rows for the current main row. The cleaner is installed before refresh(),
     * so when the worker finishes it removes itself and calls showStatus() once.
     */
    protected boolean listInlet() {
        worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                worker.setCleaner(null);
                showStatus();
            }
        });
        arvBloDataSet.refresh();
        return false;
    }

    /**
     * Drops all detail rows; the next listInlet() reloads them.
     */
    protected void clearInlet() {
        arvBloDataSet.empty();
    }

    /**
     * Reapplies the view right to the toggle, blocks the detail table while the frame has unsaved
     * changes, and shows how many detail rows are loaded.
     */
    public void showInletStatus() {
        detailAction.setEnabled(viewPrivilege);
        tableScrollPane.setEnabled(!isModified());
        rowCountValue.setText(Integer.toString(arvBloDataSet.getRowCount()));
    }

    /**
     * Builds its name and tooltip from the same DETAIL_OF and BALANCE_OUT caption pair; the icon
     * is loaded only outside design time.
     */
    private class ArvBloAction extends AbstractAction {

        ArvBloAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "DETAIL_OF"), DataModel.getDefault().getCaption("BALANCE_OUT")),
                  null);
            if (!Beans.isDesignTime())
                this.putValue(AbstractAction.SMALL_ICON,
                              new ImageIcon(getClass().getClassLoader().
                                            getResource(
                                    "com/jalratro/workbench/resources/buttons/detail.png")));
            this.putValue(AbstractAction.SHORT_DESCRIPTION,
                          MessageFormat.format(DataModel.getDefault().getCaption(
                    "DETAIL_OF"), DataModel.getDefault().getCaption("BALANCE_OUT")));
        }

        public void actionPerformed(ActionEvent e) {
            // Flips the detail panel, then sets the toggle's selected state from the result, so
            // the button and the panel stay in step whatever triggered the action.
            inletPanel.setVisible(!inletPanel.isVisible());
            detailToggle.setSelected(inletPanel.isVisible());
            // The right side of the split pane is cleared first and refilled only when the panel
            // is now visible, so hiding removes it from the pane; pack() then resizes the window
            // to match.
            mainPane.setRightComponent(null);
            if (inletPanel.isVisible()) {
                mainPane.setRightComponent(inletPanel);
            }
            pack();
        }
    }

    private class ArvBloBean implements RecordSetReader {
        public RecordSet read() throws InterruptedException,
                RemoteException {
            // rs is preset with an empty TransientRecordSet for listByItem to fill; errorMessage
            // receives the server's reason when the call returns false.
            VariantHolder rs = new VariantHolder();
            rs.value = new TransientRecordSet();
            VariantHolder errorMessage = new VariantHolder();

            // The five key values come from the current row of the main dataSet, so the detail
            // matches the row that was selected when refresh() ran; a false result becomes a
            // RemoteException carrying the server message.
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                    AccountReceivableBlo.class).
                    listByItem(dataSet.getBigDecimal("UNIT_ID"),
                               dataSet.getBigDecimal("CA_ID"),
                               dataSet.getString("SRC_DOC_TYPE"),
                               dataSet.getBigDecimal("SRC_DOC_UNIT_ID"),
                               dataSet.getString("SRC_DOC_NUM"), rs, errorMessage))
                        throw new RemoteException((String) errorMessage.value);

            // A fresh load leaves no pending detail edits, so the inlet is marked unmodified
            // before the rows are returned.
            setInletModified(false);
            return (RecordSet) rs.value;
        }
    }


    private class SrcDocNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent me) {
            // Acts only on a double click when the main table has rows and the current SRC_DOC_NUM
            // is not blank after trimming; for example, a value of "  " is ignored.
            if (me.getClickCount() >= 2 && dataSet.getRowCount() > 0 &&
                dataSet.getString("SRC_DOC_NUM").trim().length() > 0) {
                String tableName = null;
                String recordId = null;
                String sourceType = dataSet.getString("SRC_DOC_TYPE");
                BigDecimal sourceUnitId = dataSet.getBigDecimal(
                        "SRC_DOC_UNIT_ID");
                String sourceNum = dataSet.getString("SRC_DOC_NUM");
                // The document is located by its type plus the key pair (source unit id, source
                // number), with this frame passed along.
                DocHelper.showByKey(
                        AccountReceivableFrame.this,
                        sourceType,
                        new Object[] {sourceUnitId, sourceNum});
            }
        }
    }
}
