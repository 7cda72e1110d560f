/*
 * Shows a read-only account-payable list in the frame's inherited `dataSet`, with a toggleable
 * side panel of balance-out detail rows for the selected entry. `prepareData` fetches three code
 * record sets and `checkPrivileges` grants view rights only. `prepared` then loads those sets into
 * the pick-list datasets that turn stored codes into descriptions. When the panel is shown,
 * `inletDataSet` is filled through `inletProvider`, which calls `ApyBloBean.read`. That method
 * queries the server with the key fields of the current master row. `listInlet` triggers that
 * refresh, `showInletStatus` reports the detail row count, and double-clicking a master row opens
 * its source document.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.currentaccounting.intf.AccountPayable;
import com.jalratro.crosslink.finance.currentaccounting.intf.AccountPayableBlo;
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

/**
 * 相关实体：AccountPayable<br>
 */
public class AccountPayableFrame extends SingleDataSetFrame {

    /**
     * Code table behind the CLOSED description pick list; it is filled in `prepared` from the
     * second record set returned by `prepareData`.
     */
    private StorageDataSet booleanCodes;

    /**
     * Toolbar button bound to `detailAction`; its selected state is always reset from the panel's
     * visibility after each toggle.
     */
    private JToggleButton inletToggle;

    private JPanel listPanel;

    /**
     * Read-only detail rows for the current master row; `inletProvider` supplies its data,
     * `listInlet` refreshes it and `clearInlet` empties it.
     */
    private StorageDataSet inletDataSet;

    private TableScrollPane inletScrollPane;

    private JdbTable inletTable;

    /**
     * Copy of `canView` taken in `checkPrivileges`, used to enable `detailAction` both when
     * preparation ends and on each inlet status update.
     */
    private boolean viewPermitted;

    private JLabel rowCountLabel;

    /**
     * Holds the detail row count as text; it starts at "0" and only `showInletStatus` changes it.
     */
    private JLabel rowCountValue;

    private JPanel rowCountPanel;

    /**
     * Shared by two pick lists, the master source-document type description and the detail one, so
     * one load serves both tables.
     */
    private StorageDataSet docTypeCodes;

    private StorageDataSet caTypeCodes;

    /**
     * Shows or hides the detail panel and keeps the toggle button and the split pane in step with
     * it.
     */
    private class ApyBloAction extends AbstractAction {

        ApyBloAction() {
            // The name formats the DETAIL_OF caption pattern with the BALANCE_OUT caption; the
            // same text is used as tooltip and as the detail panel's border title.
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "DETAIL_OF"), DataModel.getDefault().getCaption(
                    "BALANCE_OUT")),null);

            // The icon is loaded only outside design time, so at design time the action carries no
            // icon.
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/detail.png")));
            }

            this
                    .putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel
                            .getDefault().getCaption("DETAIL_OF"),
                            DataModel.getDefault().getCaption("BALANCE_OUT")));
        }

        public void actionPerformed(ActionEvent e) {
            // Visibility flips first, and the toggle's selection is then read back from it, so the
            // button state follows the panel however the action was fired.
            inletPanel.setVisible(!inletPanel.isVisible());
            inletToggle.setSelected(inletPanel.isVisible());
            // The right component is cleared first and reattached only when visible, so a hidden
            // panel takes no split-pane space; `pack` then resizes the window to the new layout.
            mainPane.setRightComponent(null);

            if (inletPanel.isVisible()) {
                mainPane.setRightComponent(inletPanel);
            }

            pack();
        }
    }

    private ApyBloAction detailAction = new ApyBloAction();

    /**
     * Fetches the balance-out rows for whichever master row is current when the provider runs.
     */
    private class ApyBloBean implements RecordSetReader {

        public RecordSet read() throws InterruptedException, RemoteException {
            // Both holders act as out-parameters: `recHolder` is seeded with an empty
            // `TransientRecordSet` for `listByItem` to fill, and `msgHolder` receives the server's
            // message.
            VariantHolder recHolder = new VariantHolder();
            VariantHolder msgHolder = new VariantHolder();

            RecordSet rs = new TransientRecordSet();
            recHolder.value = rs;

            // A fresh remote stub is built on each read from the default consumer's current
            // session.
            AccountPayableBlo bo = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
                    .newStub(AccountPayableBlo.class);

            // The detail key is five fields of the current master row: UNIT_ID, CA_ID,
            // SRC_DOC_TYPE, SRC_DOC_UNIT_ID and SRC_DOC_NUM. On a false return the server message
            // becomes a `RemoteException`, and the modified flag is left as it was.
            if (!bo.listByItem(dataSet.getBigDecimal("UNIT_ID"), dataSet
                    .getBigDecimal("CA_ID"), dataSet.getString("SRC_DOC_TYPE"),
                    dataSet.getBigDecimal("SRC_DOC_UNIT_ID"), dataSet
                            .getString("SRC_DOC_NUM"), recHolder, msgHolder)) {
                throw new RemoteException((String) msgHolder.value);
            }

            // The inlet is marked unmodified only after a successful fetch.
            setInletModified(false);

            // Returns whatever `listByItem` left in the holder, which may be the seeded empty set.
            return (RecordSet) recHolder.value;
        }
    }

    private ApyBloBean detailReader = new ApyBloBean();

    /**
     * The provider pairs `detailReader` with `worker`. Field initializers run after the superclass
     * constructor, so it captures whatever `worker` that constructor left.
     */
    private RecordSetProvider inletProvider = new RecordSetProvider(
            detailReader, worker);

    /**
     * Exceptions from `buildUI` are printed and swallowed, so the frame is still packed even if
     * building stopped partway.
     */
    public AccountPayableFrame() {
        this.setBounds(0, 0, 600, 400);

        try {
            buildUI();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
    }

    private void buildUI() throws Exception {
        //初始化代码表
        booleanCodes = new StorageDataSet();
        docTypeCodes = new StorageDataSet();
        caTypeCodes = new StorageDataSet();

        //创建列对象
        Column unitIdColumn = new Column();
        // Key columns are hidden, yet they must stay in the dataset: `ApyBloBean.read` and the
        // double-click listener read them by name.
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("APY.UNIT_ID");

        Column caIdColumn = new Column();
        caIdColumn.setVisible(0);
        caIdColumn.setModel("APY.CA_ID");

        Column srcDocTypeColumn = new Column();
        srcDocTypeColumn.setVisible(0);
        srcDocTypeColumn.setModel("APY.SRC_DOC_TYPE");

        Column srcDocTypeDescColumn = new Column();

        // The pick list matches the row's SRC_DOC_TYPE against CODE in `docTypeCodes` and shows
        // DESCRIPTION. For example, a row whose type equals some code X displays the description
        // stored with X.
        PickListDescriptor pickListDescriptor = new PickListDescriptor(
                docTypeCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
                "DESCRIPTION", true);

        srcDocTypeDescColumn.setPickList(pickListDescriptor);
        srcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column srcDocUnitIdColumn = new Column();
        srcDocUnitIdColumn.setVisible(0);
        srcDocUnitIdColumn.setModel("APY.SRC_DOC_UNIT_ID");

        Column srcDocUnitCodeColumn = new Column();
        srcDocUnitCodeColumn.setVisible(0);
        srcDocUnitCodeColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

        Column srcDocUnitNameColumn = new Column();
        srcDocUnitNameColumn.setVisible(0);
        srcDocUnitNameColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column srcDocNumColumn = new Column();
        srcDocNumColumn.setModel("APY.SRC_DOC_NUM");

        Column genDateColumn = new Column();
        genDateColumn.setModel("APY.GEN_DATE");

        Column pyaValColumn = new Column();
        pyaValColumn.setModel("APY.PYA_VAL");

        Column bloValColumn = new Column();
        bloValColumn.setModel("APY.BLO_VAL");

        Column closedColumn = new Column();
        closedColumn.setVisible(0);
        closedColumn.setModel("APY.CLOSED");

        Column closedDescColumn = new Column();

        // The same lookup pattern applies here: CLOSED is matched against `booleanCodes` to show a
        // readable description in place of the raw flag.
        pickListDescriptor = new PickListDescriptor(booleanCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CLOSED" }, "DESCRIPTION", true);
        closedDescColumn.setPickList(pickListDescriptor);
        closedDescColumn.setModel("SYS_CODE_DESC.CLOSED_DESC");

        Column caUnitNumColumn = new Column();
        caUnitNumColumn.setVisible(1);
        caUnitNumColumn.setModel("CA_UNIT.CA_UNIT_NUM");

        Column caUnitNameColumn = new Column();
        caUnitNameColumn.setVisible(1);
        caUnitNameColumn.setModel("CA_UNIT.CA_UNIT_NAME");

        Column caTypeColumn = new Column();
        caTypeColumn.setVisible(0);
        caTypeColumn.setModel("CA.CA_TYPE");

        Column caTypeDescColumn = new Column();
        caTypeDescColumn.setVisible(1);
        caTypeDescColumn.setCalcType(3);

        pickListDescriptor = new PickListDescriptor(caTypeCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CA_TYPE" }, "DESCRIPTION", true);
        caTypeDescColumn.setPickList(pickListDescriptor);
        caTypeDescColumn.setModel("SYS_CODE_DESC.CA_TYPE_DESC");

        // This array, not the order the columns were created above, fixes the master dataset's
        // column sequence. The PYA_VAL and BLO_VAL columns therefore come after the CA columns.
        dataSet.setColumns(new Column[] { unitIdColumn, caIdColumn,
                srcDocTypeColumn, srcDocTypeDescColumn, srcDocUnitIdColumn,
                srcDocUnitCodeColumn,
                srcDocUnitNameColumn, srcDocNumColumn, genDateColumn,
                caUnitNumColumn, caUnitNameColumn, caTypeColumn,
                caTypeDescColumn, pyaValColumn, bloValColumn, closedColumn,
                closedDescColumn });

        setTitle(DataModel.getDefault().getCaption("APY"));

        inletPanel.setBorder(new TitledBorder(null, MessageFormat
                .format(DataModel.getDefault().getCaption("DETAIL_OF"),
                        DataModel.getDefault().getCaption("BALANCE_OUT")),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        // The list is sized in row heights, 30 wide by 15 tall; a row height of 16 gives 480 by
        // 240 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 30, listTable.getRowHeight() * 15));

        // `setAction` copies the action name onto the button, so the text is cleared afterwards to
        // leave only the icon and tooltip.
        inletToggle = new JToggleButton();
        inletToggle.setAction(detailAction);
        inletToggle.setText("");

        mainToolBar.add(inletToggle);

        listPanel = new JPanel();

        listPanel.setBorder(new TitledBorder(null, MessageFormat
                .format(DataModel.getDefault().getCaption("LIST_OF"),
                        DataModel.getDefault().getCaption("APY")),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        listPanel.setLayout(new BorderLayout());

        // The detail panel holds `listPanel` in the centre and, added later, the row-count strip
        // at the south edge.
        inletPanel.setLayout(new BorderLayout());
        inletPanel.add(listPanel, BorderLayout.CENTER);

        inletPanel.add(listPanel);

        // Rows come only from `inletProvider`, and editing is turned off, which matches the
        // read-only rights set in `checkPrivileges`.
        inletDataSet = new StorageDataSet();
        inletDataSet.setProvider(inletProvider);
        inletDataSet.setEditable(false);

        Column apyBloUnitIdColumn = new Column();
        apyBloUnitIdColumn.setVisible(0);
        apyBloUnitIdColumn.setModel("APY_BLO.UNIT_ID");

        Column apyBloCaIdColumn = new Column();
        apyBloCaIdColumn.setVisible(0);
        apyBloCaIdColumn.setModel("APY_BLO.CA_ID");

        Column apyBloSrcDocTypeColumn = new Column();
        apyBloSrcDocTypeColumn.setVisible(0);
        apyBloSrcDocTypeColumn.setModel("APY_BLO.SRC_DOC_TYPE");

        Column apyBloSrcDocTypeDescColumn = new Column();

        // This reuses `docTypeCodes`, so detail rows show the same source-document type
        // descriptions as the master list.
        pickListDescriptor = new PickListDescriptor(docTypeCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true);

        apyBloSrcDocTypeDescColumn.setPickList(pickListDescriptor);
        apyBloSrcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column apyBloSrcDocUnitIdColumn = new Column();
        apyBloSrcDocUnitIdColumn.setVisible(0);
        apyBloSrcDocUnitIdColumn.setModel("APY_BLO.SRC_DOC_UNIT_ID");

        Column apyBloSrcDocUnitNameColumn = new Column();
        apyBloSrcDocUnitNameColumn.setVisible(0);
        apyBloSrcDocUnitNameColumn.setVisible(0);
        apyBloSrcDocUnitNameColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column apyBloSrcDocNumColumn = new Column();
        apyBloSrcDocNumColumn.setModel("APY_BLO.SRC_DOC_NUM");

        Column apyBloBloNumColumn = new Column();
        apyBloBloNumColumn.setModel("APY_BLO.BLO_NUM");

        Column apyBloBloDateColumn = new Column();
        apyBloBloDateColumn.setModel("APY_BLO.BLO_DATE");

        Column apyBloBloValColumn = new Column();
        apyBloBloValColumn.setModel("APY_BLO.BLO_VAL");

        // The detail columns mirror the master key fields under the APY_BLO prefix, plus the
        // balance-out number, date and value.
        inletDataSet.setColumns(new Column[] { apyBloUnitIdColumn,
                apyBloCaIdColumn, apyBloSrcDocTypeColumn,
                apyBloSrcDocTypeDescColumn, apyBloSrcDocUnitIdColumn,
                apyBloSrcDocUnitNameColumn, apyBloSrcDocNumColumn,
                apyBloBloNumColumn, apyBloBloDateColumn, apyBloBloValColumn });

        // Double-clicks on the master list open the source document of the clicked row.
        listTable.addMouseListener(new SrcDocNumMouseListener());

        rowCountPanel = new JPanel();
        inletPanel.add(rowCountPanel, BorderLayout.SOUTH);

        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);

        rowCountPanel.setLayout(flowLayout);

        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

        rowCountPanel.add(rowCountLabel);

        rowCountValue = new JLabel();
        rowCountValue.setText("0");

        rowCountPanel.add(rowCountValue);

        inletScrollPane = new TableScrollPane();
        inletPanel.add(inletScrollPane);

        inletTable = new JdbTable();
        inletTable.setName("apyBloTable");
        inletTable.setDataSet(inletDataSet);
        // The detail table's preferred size is 15 row heights square.
        inletScrollPane.setPreferredSize(new Dimension(inletTable
                .getRowHeight() * 15, inletTable.getRowHeight() * 15));
        inletScrollPane.setViewportView(inletTable);

        // The editing buttons are hidden to match `checkPrivileges`, which denies insert, modify
        // and delete.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        // This also hides the toolbar component directly after `cancelButton`, whatever it is.
        mainToolBar.getComponentAtIndex(
                mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
                false);

        // Detail panel stays hidden at run time until toggled
        if (!Beans.isDesignTime()) {
            inletPanel.setVisible(false);
        }
    }

    /**
     * Sets the entity class and returns the three code tables in a fixed order: DOC_TYPE, BOOLEAN,
     * CA_TYPE. `prepared` reads them back by those positions.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = AccountPayable.class;

        RecordSet[] r = new RecordSet[3];
        r[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
        r[1] = SysCodeHelper.getRecordSet("BOOLEAN");
        r[2] = SysCodeHelper.getRecordSet("CA_TYPE");

        return r;
    }

    /**
     * Only the view right is checked on the server; the insert, modify and delete flags are forced
     * to false whatever the user holds.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder permMessage = new VariantHolder();

        // The validation message written to `permMessage` is not read afterwards.
        this.canView = SysUserPaHelper.validate(null, "ACCOUNT_PAYABLE_VIEW",
                Global.UNKNOWN_ID, permMessage);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;

        viewPermitted = canView;
    }

    /**
     * `data` is the array returned by `prepareData`, so indexes 0, 1 and 2 must stay in the same
     * order as there.
     */
    protected void prepared(Object data) {
        detailAction.setEnabled(viewPermitted);
        // The detail provider is enabled only here, once the code tables are loaded.
        inletProvider.setEnabled(true);

        RecordSet[] rs = (RecordSet[]) data;
        DataSetHelper.loadFromRecordSet(docTypeCodes, rs[0]);
        DataSetHelper.loadFromRecordSet(booleanCodes, rs[1]);
        DataSetHelper.loadFromRecordSet(caTypeCodes, rs[2]);
    }

    /**
     * Installs a one-shot cleaner that removes itself and then calls `showStatus`, then refreshes
     * the detail rows. The refresh goes through `inletProvider` to `ApyBloBean.read`; the method
     * always returns false.
     */
    protected boolean listInlet() {
        worker.setCleaner(new WireWorker.Cleaner() {

            public void clean() {
                AccountPayableFrame.this.worker.setCleaner(null);

                AccountPayableFrame.this.showStatus();
            }
        });

        inletDataSet.refresh();

        return false;
    }

    /**
     * Drops the detail rows locally without any server call.
     */
    protected void clearInlet() {
        inletDataSet.empty();
    }

    /**
     * The detail scroll pane is disabled while the master data is modified. The row count shows
     * the current size of `inletDataSet`, for example "0" right after `clearInlet`.
     */
    public void showInletStatus() {
        detailAction.setEnabled(viewPermitted);
        inletScrollPane.setEnabled(!isModified());
        rowCountValue.setText(Integer.toString(inletDataSet.getRowCount()));
    }

    /**
     * Opens the source document of the current master row on double-click.
     */
    private class SrcDocNumMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {

            // Requires a double click and a non-empty master list; a source document number that
            // is blank after trimming is ignored.
            if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0) {
                if (dataSet.getString("SRC_DOC_NUM").trim().length() > 0) {
                    Object unitIDOfSrcDoc = null;
                    Object srcDocNum = null;

                    String docTypeCode = dataSet.getString("SRC_DOC_TYPE");

                    BigDecimal unitID = dataSet
                            .getBigDecimal("SRC_DOC_UNIT_ID");

                    // The document is looked up by its type code with the key pair of
                    // source-document unit id and document number, in that order.
                    DocHelper.showByKey(AccountPayableFrame.this, docTypeCode,
                            new Object[] { unitID,
                                    dataSet.getString("SRC_DOC_NUM") });
                }
            }
        }
    }
}
