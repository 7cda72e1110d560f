/*
 * Lets a user pick a sales fair by its number, list that fair's detail rows from the server, mark
 * selected rows as elected or excluded in bulk, and save the changes back. Entering a fair number,
 * by typing it or through the column's custom edit dialog, checks it against the server. The fair
 * record is cached in tfrRecord, its header fields are copied into headerSet, and the color,
 * edition and spec columns are shown or hidden by the fair's multi flags. The base frame's hooks
 * drive the rest: prepareData fetches five lookup record sets, prepared loads them by index into
 * the pick-list datasets, beforeRefresh requires a fair number, and listEntity and flushEntity
 * call the remote verdict service with that number. A shield checkbox turns on a filter panel, and
 * the panel's match decides which detail rows the row filter keeps.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairVerdict;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * The inherited dataSet holds the fair's detail rows and the inherited listTable shows them. The
 * one-row headerSet holds the fair whose number keys every list and flush call.
 */
public class SalesFairVerdictFrame extends SingleDataSetFrame {
    /**
     * These field initializers run before the constructor body. The actions already exist when
     * initComponents binds them to the toolbar buttons.
     */
    private SelectAllAction selectAllAction = new SelectAllAction();
    private ElectAction electAction = new ElectAction();
    private ForbidAction forbidAction = new ForbidAction();
    private JdbTextField tfrNumField;
    private JLabel tfrNumLabel;
    private JPanel findPanel;
    private JdbButton findButton;
    private JPanel spacerPanel;
    /**
     * Filled from the BOOLEAN system codes in prepared. It backs the pick lists that show the
     * PREELECTED and ELECTED codes as descriptions.
     */
    private StorageDataSet booleanCodeSet;
    /**
     * A single editable row bound to the fair number and name fields. TFR_NUM is read from it by
     * beforeRefresh, listEntity and flushEntity.
     */
    private StorageDataSet headerSet;
    /**
     * Filled with the product category list in prepared, from slot 4 of the prepareData array.
     */
    private StorageDataSet categorySet;
    private StorageDataSet colorSet;
    private StorageDataSet editionSet;
    private StorageDataSet specSet;
    /**
     * Holds a product class code and a FROM_QTY / TO_QTY range. A change to either quantity
     * refilters this dataset.
     */
    private StorageDataSet optionSet;
    /**
     * The last fair fetched by the validator or picked in the fair dialog. The validator compares
     * its TFR_NUM with a newly entered number to decide whether the server must be asked again. It
     * is set to null when validation fails.
     */
    private Record tfrRecord = null;
    /**
     * The first product class picked through the option dataset's custom edit dialog.
     */
    private Record prodClsRecord = null;
    private JLabel tfrNameLabel;
    private JdbTextField tfrNameField;
    private JToolBar toolBar;
    private JButton selectAllButton;
    private JButton electButton;
    private JButton forbidButton;
    private JCheckBox shieldCheckBox;
    private DataSetFilterPanel shieldPanel;

    public SalesFairVerdictFrame() {
        try {
            // An exception while building the components is printed and not rethrown, so
            // construction goes on to the shield panel setup.
            this.initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after initComponents because shieldPanel is created there. The config key is the
        // class name with dots turned into slashes, plus "#" and the panel name, for example
        // "com/jalratro/crosslink/sales/fair/client/SalesFairVerdictFrame#shieldPanel".
        this.shieldPanel.loadConfig(this.dataSet,
                SalesFairVerdictFrame.class.getName().replace('.', '/') + "#"
                        + this.shieldPanel.getName());
        // When the panel's criteria change, the rows are refiltered only while the shield is on.
        // With the shield off, the row filter adds every row, so a refilter would change nothing.
        this.shieldPanel
                .addFilterListener(new DataSetFilterPanel.FilterListener() {
                    public void filter(ReadRow row) {
                        if (shieldCheckBox.isSelected()) {
                            listTable.getDataSet().refilter();
                        }
                    }
                });

        this.pack();
        // Multiple interval selection lets Elect and Exclude act on several rows at once,
        // including rows that are not next to each other.
        this.listTable.setSelectionMode(
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Builds the datasets in this order: header columns, detail columns, option columns, then the
     * layout and toolbar. A column without setColumnName is referred to elsewhere by the part of
     * its model after the dot, such as TFR_NUM or EDITION_DESC.
     */
    private void initComponents() throws Exception {
        this.booleanCodeSet = new StorageDataSet();

        this.headerSet = new StorageDataSet();

        Column column = new Column();

        // The fair number column is the only header column with listeners. Custom edit offers a
        // fair picker dialog, and the change listener validates the number and fills the other
        // header columns from the fair.
        column.addColumnCustomEditListener
                (new TfrDataSetTfrNumColumnCustomEditListener());
        column.addColumnChangeListener
                (new TfrDataSetTfrNumColumnChangeListener());
        column.setModel("TFR.TFR_NUM");

        Column column2 = new Column();

        column2.setModel("TFR.TFR_NAME");

        Column column3 = new Column();

        column3.setModel("TFR.MULTI_COLOR");

        Column column4 = new Column();

        column4.setModel("TFR.MULTI_EDITION");

        Column column5 = new Column();

        column5.setModel("TFR.MULTI_SPEC");

        Column column6 = new Column();

        column6.setModel("OPR.OPR_CODE");

        Column column7 = new Column();

        column7.setModel("OPR.OPR_NAME");

        this.headerSet.setColumns(new Column[]{column, column2, column3,
                column4, column5, column6, column7});

        // The header set is opened here, before the frame is shown, so the fair number can be
        // typed before any list is loaded.
        this.headerSet.open();

        this.categorySet = new StorageDataSet();

        this.colorSet = new StorageDataSet();

        this.editionSet = new StorageDataSet();

        this.specSet = new StorageDataSet();

        // The listener reads the shield checkbox for every row it sees, so turning the shield on
        // or off takes effect only after a refilter.
        this.dataSet.addRowFilterListener(new DataSetRowFilterListener());

        Column column8 = new Column();

        // The id and code columns are hidden. The user sees the codes and names found through the
        // pick lists instead.
        column8.setVisible(0);
        column8.setModel("TFR_DTL.PROD_CLS_ID");

        Column column9 = new Column();

        column9.setEditable(false);
        column9.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column10 = new Column();

        column10.setEditable(false);
        column10.setModel("PROD_CLS.PROD_NAME");

        Column column11 = new Column();

        column11.setModel("PROD_CLS.PROD_CAT_ID");

        Column column12 = new Column();

        column12.setModel("PROD_CAT.PROD_CAT_NAME");

        Column column13 = new Column();

        column13.setEditable(false);
        column13.setModel("PROD_CLS.MODEL");

        Column column14 = new Column();

        column14.setEditable(false);
        column14.setModel("PROD_CLS.SUB_MODEL");

        Column column15 = new Column();

        column15.setVisible(0);
        column15.setModel("TFR_DTL.COLOR_ID");

        Column column16 = new Column();

        column16.setVisible(0);
        // Each pick list finds the row of the pick dataset whose listed key equals this row's
        // destination column, and shows that row's display column. Here the colorSet row with the
        // same COLOR_ID supplies COLOR_CODE.
        column16.setPickList(new PickListDescriptor(this.colorSet,
                new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE",
                true));
        column16.setModel("COLOR.COLOR_CODE");

        Column column17 = new Column();

        column17.setEditable(false);
        column17.setPickList(new PickListDescriptor(this.colorSet,
                new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME",
                true));
        // The explicit name COLOR_NAME is the name that refreshMultiColumns looks up to show or
        // hide the color.
        column17.setColumnName("COLOR_NAME");
        column17.setModel("COLOR.COLOR_NAME");

        Column column18 = new Column();

        column18.setVisible(0);
        column18.setModel("TFB_DTL.EDITION");

        Column column19 = new Column();

        column19.setEditable(false);
        // Shows the DESCRIPTION of the editionSet row whose CODE equals this row's EDITION value.
        // refreshMultiColumns finds this column by the name EDITION_DESC.
        column19.setPickList(new PickListDescriptor(this.editionSet,
                new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION",
                true));
        column19.setModel("SYS_CODE_DESC.EDITION_DESC");

        Column column20 = new Column();

        column20.setVisible(0);
        column20.setModel("TFR_DTL.SPEC_ID");

        Column column21 = new Column();

        column21.setVisible(0);
        // SPEC_CODE, SPEC_NUM and SPEC_NAME all find the same specSet row by SPEC_ID. Only
        // SPEC_NAME can become visible, through the multi-spec flag.
        column21.setPickList(new PickListDescriptor(this.specSet,
                new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE",
                true));
        column21.setColumnName("SPEC_CODE");
        column21.setModel("SPEC.SPEC_CODE");

        Column column22 = new Column();

        column22.setPickList(new PickListDescriptor(this.specSet,
                new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM",
                true));
        column22.setVisible(0);
        column22.setModel("SPEC.SPEC_NUM");

        Column column23 = new Column();

        column23.setEditable(false);
        column23.setPickList(new PickListDescriptor(this.specSet,
                new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME",
                true));
        column23.setModel("SPEC.SPEC_NAME");

        Column column24 = new Column();

        column24.setEditable(false);
        column24.setModel("TFR_DTL.MK_UNIT_PRICE");

        Column column25 = new Column();

        // The fair-level quantity and value columns are renamed QTY and VAL in the detail dataset
        // and are read-only.
        column25.setModel("TFR.TTL_PSI_QTY");
        column25.setEditable(false);
        column25.setColumnName("QTY");

        Column column26 = new Column();

        column26.setModel("TFR.TTL_PSI_VAL");
        column26.setEditable(false);
        column26.setColumnName("VAL");

        Column column27 = new Column();

        column27.setVisible(0);
        column27.setModel("TFR_DTL.PREELECTED");

        Column column28 = new Column();

        // Shows the boolean code description for the row's PREELECTED value, which stays hidden.
        column28.setPickList(new PickListDescriptor(this.booleanCodeSet,
                new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"PREELECTED"}, "DESCRIPTION",
                true));
        column28.setEditable(false);
        column28.setModel("SYS_CODE_DESC.PREELECTED_DESC");

        Column column29 = new Column();

        column29.setVisible(0);
        column29.setModel("TFR_DTL.ELECTED");

        Column column30 = new Column();

        // Shows the description of ELECTED. This is the visible verdict that the Elect and Exclude
        // actions change when they write "T" or "F" to the hidden ELECTED column.
        column30.setPickList(new PickListDescriptor(this.booleanCodeSet,
                new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"ELECTED"}, "DESCRIPTION",
                true));
        column30.setEditable(false);
        column30.setModel("SYS_CODE_DESC.ELECTED_DESC");
        // The array order sets the column order. The model and sub-model columns (column13,
        // column14) come after the spec columns and not in the order they were built.
        this.dataSet
                .setColumns(new Column[]{column8, column9, column10, column11,
                        column12, column15, column16, column17, column18,
                        column19, column20, column21, column22, column23,
                        column13, column14, column24, column25, column26,
                        column27, column28, column29, column30});

        this.optionSet = new StorageDataSet();

        Column column31 = new Column();

        // The change listener on the product class code has an empty body. Custom edit supplies
        // the code from a product class dialog.
        column31.addColumnChangeListener
                (new OptionDataSetProdClsCodeColumnChangeListener());
        column31.addColumnCustomEditListener
                (new OptionDataSetProdClsCodeColumnCustomEditListener());
        column31.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column32 = new Column();

        // FROM_QTY and TO_QTY share the same decimal quantity model. Only their column names tell
        // them apart.
        column32.setModel("COL_MDL.DEC_QTY");
        column32.setColumnName("FROM_QTY");
        // The dataset passed to changed is the one that owns the column, here optionSet. Each edit
        // to a bound refilters it.
        column32.addColumnChangeListener
                (new OptionFilterDataSetFromQtyColumnChangeListener());

        Column column33 = new Column();

        column33.setModel("COL_MDL.DEC_QTY");
        column33.setColumnName("TO_QTY");
        column33.addColumnChangeListener
                (new OptionFilterDataSetToQtyColumnChangeListener());

        this.optionSet.setColumns(new Column[]{column31, column32, column33});

        this.optionSet.open();

        this.setTitle
                (DataModel.getDefault().getCaption("SALES_FAIR_VERDICT"));
        // The list is sized in row heights, 35 wide by 17 high. For example, a 16-pixel row gives
        // a preferred 560 by 272 pixels.
        this.listTablePane.setPreferredSize
                (new Dimension(this.listTable.getRowHeight() * 35,
                        this.listTable.getRowHeight() * 17));
        this.titlePanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("OPTION"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

        GridBagLayout gridBagLayout = new GridBagLayout();

        // Grid columns 0, 3 and 6 are 5-pixel gaps, and the second row is a 5-pixel bottom gap.
        // The widgets go in columns 1, 2, 4, 5, and the spacer goes in 6.
        gridBagLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        gridBagLayout.rowHeights = new int[]{0, 5};
        this.titlePanel.setLayout(gridBagLayout);

        this.tfrNumLabel = new JLabel();
        this.tfrNumLabel
                .setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));

        GridBagConstraints gridBagConstraints = new GridBagConstraints(1, 0, 1,
                1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

        this.titlePanel.add(this.tfrNumLabel, gridBagConstraints);

        // The number field sits in the centre and the find button on the east side of one panel,
        // so both fill a single grid cell.
        this.findPanel = new JPanel();
        this.findPanel.setLayout(new BorderLayout());

        gridBagConstraints = new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);

        this.titlePanel.add(this.findPanel, gridBagConstraints);

        this.tfrNumField = new JdbTextField();
        this.tfrNumField.setDataSet(this.headerSet);
        this.tfrNumField.setColumnName("TFR_NUM");
        this.tfrNumField.setColumns(8);

        this.findPanel.add(this.tfrNumField);

        this.findButton = new JdbButton();
        // The button is bound to the same headerSet TFR_NUM column as the text field beside it.
        this.findButton.setDataSet(this.headerSet);
        this.findButton.setColumnName("TFR_NUM");
        this.findButton.setMargin(new Insets(0, 0, 0, 0));
        this.findButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource
                        ("com/jalratro/workbench/resources/buttons/find.png")));
        this.findPanel.add(this.findButton, BorderLayout.EAST);

        this.tfrNameLabel = new JLabel();

        gridBagConstraints = new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0);

        this.titlePanel.add(this.tfrNameLabel, gridBagConstraints);
        this.tfrNameLabel
                .setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));

        this.tfrNameField = new JdbTextField();
        this.tfrNameField.setDataSet(this.headerSet);
        this.tfrNameField.setColumnName("TFR_NAME");
        // Read-only. The fair name is written only by the fair number validator.
        this.tfrNameField.setEditable(false);

        gridBagConstraints = new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);

        this.titlePanel.add(this.tfrNameField, gridBagConstraints);
        this.tfrNameField.setColumns(20);
        this.spacerPanel = new JPanel();

        // Only the spacer has horizontal weight (1.0). It takes all extra width, so the labels and
        // fields keep their preferred sizes at the left.
        gridBagConstraints = new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);

        this.titlePanel.add(this.spacerPanel, gridBagConstraints);

        // The toolbar title is the TOOL_BAR_OF caption with the DETAIL caption put into its
        // placeholder.
        this.toolBar = new JToolBar(MessageFormat
                .format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                        DataModel.getDefault().getCaption("DETAIL")));

        this.listPanel.add(this.toolBar, BorderLayout.NORTH);
        this.selectAllButton = new JButton();
        this.selectAllButton.setAction(this.selectAllAction);
        // The text is cleared after the action is bound, so only the action's icon shows. The
        // action's SHORT_DESCRIPTION still gives the tooltip.
        this.selectAllButton.setText("");
        this.toolBar.add(this.selectAllButton);
        this.electButton = new JButton();
        this.electButton.setAction(this.electAction);
        this.electButton.setText("");
        this.toolBar.add(this.electButton);
        this.forbidButton = new JButton();
        this.forbidButton.setAction(this.forbidAction);
        this.forbidButton.setText("");
        this.toolBar.add(this.forbidButton);
        this.shieldCheckBox = new JCheckBox();
        this.shieldCheckBox.addItemListener(new ShieldCheckItemListener());
        this.shieldCheckBox
                .setText(DataModel.getDefault().getCaption("SHIELD"));
        this.toolBar.add(this.shieldCheckBox);
        // The name set here is part of the config key that the constructor builds. The panel
        // starts hidden, and only the shield checkbox listener shows it.
        this.shieldPanel = new DataSetFilterPanel();
        this.shieldPanel.setName("shieldPanel");
        this.listFooterPanel.add(this.shieldPanel);
        this.shieldPanel.setBorder(new TitledBorder
                (null, DataModel.getDefault().getCaption("SHIELD"),
                        TitledBorder.DEFAULT_JUSTIFICATION, 0, null, null));
        this.shieldPanel.setVisible(false);
        // The detail rows come only from the server list, so the new and delete buttons are
        // hidden.
        this.newButton.setVisible(false);
        this.deleteButton.setVisible(false);
    }

    /**
     * Fetches the lookup data that prepared loads. The slot order (boolean codes, colors,
     * editions, specs, categories) must match the indexes in prepared.
     */
    protected Object prepareData() throws Exception {
        VariantHolder warningHolder = new VariantHolder();
        VariantHolder descriptionHolder = new VariantHolder();
        // Five slots: four lookup sets from helpers plus the category list from the remote
        // service.
        RecordSet[] dataSets = new RecordSet[4 + 1];

        dataSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        dataSets[1] = ColorHelper.getRecordSet();
        dataSets[2] = SysCodeHelper.getRecordSet("EDITION");
        dataSets[3] = SpecHelper.getRecordSet();

        ProductCategory category = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(ProductCategory.class);

        // The holder is seeded with an empty TransientRecordSet before the call, and its value is
        // read back as the category list when the call succeeds.
        warningHolder.value = new TransientRecordSet();

        // A false return turns the service's description text into a RemoteException. prepared is
        // then never given a partial array.
        if (!category.list(null, warningHolder, descriptionHolder)) {
            throw new RemoteException((String) descriptionHolder.value);
        }

        dataSets[4] = (RecordSet) warningHolder.value;

        return dataSets;
    }

    /**
     * Loads each lookup dataset from the slot of the same index in the prepareData array. After
     * this, the pick-list columns can resolve descriptions.
     */
    protected void prepared(Object dataset) {
        RecordSet[] dataSets = (RecordSet[]) dataset;

        DataSetHelper.loadFromRecordSet(this.booleanCodeSet, dataSets[0]);
        DataSetHelper.loadFromRecordSet(this.colorSet, dataSets[1]);
        DataSetHelper.loadFromRecordSet(this.editionSet, dataSets[2]);
        DataSetHelper.loadFromRecordSet(this.specSet, dataSets[3]);
        DataSetHelper.loadFromRecordSet(this.categorySet, dataSets[4]);
    }

    /**
     * View and modify rights come from two separate privilege codes checked for an unknown id.
     * Insert and delete are simply set to true.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder descriptionHolder = new VariantHolder();

        this.canView = SysUserPaHelper
                .validate(null, "SALES_FAIR_VERDICT_VIEW",
                        Global.UNKNOWN_ID, descriptionHolder);
        this.canInsert = true;
        this.canModify = SysUserPaHelper
                .validate(null, "SALES_FAIR_VERDICT",
                        Global.UNKNOWN_ID, descriptionHolder);
        this.canDelete = true;
    }

    /**
     * Stops a refresh when no fair number is entered. It shows the required field message titled
     * with the frame title and returns false, so listEntity is never called without a number.
     */
    protected boolean beforeRefresh() {
        if (this.headerSet.getString("TFR_NUM").length() == 0) {
            JOptionPane.showMessageDialog(this, MessageFormat
                            .format(DataModel.getDefault()
                                            .getSentence
                                                    ("MSG_FIELD_IS_REQUIRED"),
                                    DataModel.getDefault()
                                            .getCaption("TFR.TFR_NUM")),
                    this.getTitle(),
                    0);

            return false;
        }

        return true;
    }

    /**
     * With rows loaded, it enables Select All, Elect and Exclude. With no rows it disables save,
     * cancel and those three actions but leaves refresh on, so a list can still be loaded.
     */
    protected void showStatus() {
        super.showStatus();

        if (this.dataSet.getRowCount() > 0) {
            this.selectAllAction.setEnabled(true);
            this.electAction.setEnabled((this.dataSet.getRowCount() > 0)
                    || this.dataSet.isEditingNewRow());
            this.forbidAction.setEnabled(this.electAction.isEnabled());
        } else {
            this.saveAction.setEnabled(false);
            this.cancelAction.setEnabled(false);
            this.refreshAction.setEnabled(true);
            this.selectAllAction.setEnabled(false);
            this.electAction.setEnabled(false);
            this.forbidAction.setEnabled(false);
        }
    }

    /**
     * Lists the detail rows of the fair in headerSet under the given condition. The result comes
     * back in the pre-seeded holder, and a false return raises a RemoteException with the
     * service's description.
     */
    protected Object listEntity(Object condition) throws Exception {
        SalesFairVerdict verdict = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(SalesFairVerdict.class);
        VariantHolder warningHolder = new VariantHolder();
        VariantHolder descriptionHolder = new VariantHolder();

        warningHolder.value = new TransientRecordSet();

        if (!verdict.list
                (this.headerSet.getString("TFR_NUM"), condition,
                        warningHolder, descriptionHolder)) {
            throw new RemoteException((String) descriptionHolder.value);
        }

        return warningHolder.value;
    }

    /**
     * Sends the changed rows to the verdict service together with the fair number, and returns the
     * record set the service sends back in changeSetHolder.
     */
    protected Object flushEntity(Object changeSet) throws Exception {
        DeltaRecordSet crud = (DeltaRecordSet) changeSet;
        VariantHolder changeSetHolder = new VariantHolder();
        VariantHolder descriptionHolder = new VariantHolder();
        SalesFairVerdict verdict = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(SalesFairVerdict.class);
        String str = this.headerSet.getString("TFR_NUM");

        // A number that is null or only whitespace, such as "  ", which trims to length 0, shows
        // the required message and moves focus to the number field. It returns null without
        // calling the server.
        if ((str == null) || (str.trim().length() == 0)) {
            JOptionPane.showMessageDialog(this, MessageFormat
                            .format(DataModel.getDefault()
                                            .getCaption
                                                    ("MSG_FIELD_IS_REQUIRED"),
                                    DataModel.getDefault()
                                            .getCaption("TFR.TFR_NUM")),
                    this.title, 0);
            this.tfrNumField.requestFocusInWindow();

            return null;
        }

        if (!verdict
                .flush(str, crud, changeSetHolder, descriptionHolder)) {
            throw new RemoteException((String) descriptionHolder.value);
        }

        return changeSetHolder.value;
    }

    /**
     * Reads the three multi flags from the header and shows each of the color name, edition
     * description and spec name columns (1) or hides it (0).
     */
    private void refreshMultiColumns() {
        boolean multiColor = BoolStr
                .getBoolean(this.headerSet.getString("MULTI_COLOR"));
        boolean multiEdition = BoolStr
                .getBoolean(this.headerSet.getString("MULTI_EDITION"));
        boolean multiSpec = BoolStr
                .getBoolean(this.headerSet.getString("MULTI_SPEC"));

        this.dataSet.getColumn("COLOR_NAME").setVisible(multiColor ? 1 : 0);
        this.dataSet.getColumn("EDITION_DESC")
                .setVisible(multiEdition ? 1 : 0);
        this.dataSet.getColumn("SPEC_NAME").setVisible(multiSpec ? 1 : 0);

        // The table's dataset is removed and set again, so the table rebuilds its columns from the
        // new visibility.
        this.listTable.setDataSet(null);
        this.listTable.setDataSet(this.dataSet);
    }

    /**
     * Attaches a picker to the PROD_CLS_CODE condition item that opens the product class selection
     * dialog.
     */
    protected void prepareConditions() {

        ConditionItemsHelper
                .bindPicker(this.conditionItems,
                        new String[]{"PROD_CLS_CODE"},
                        new ConditionValuePickable() {
                            public boolean pick
                                    (ConditionItem item,
                                     VariantHolder<Object> value) {
                                Object val = null;
                                RecordSet prodClsRs;

                                if (item.name.equals("PROD_CLS_CODE") &&
                                        ((prodClsRs = ProductClassSelectDialog
                                                .select
                                                        (SalesFairVerdictFrame.this,
                                                                null, true, false))
                                                != null)) {
                                    // Several picks give an array of codes, and one pick gives a
                                    // single string. For example, picking A1 and B2 gives {"A1",
                                    // "B2"}.
                                    int count = prodClsRs.recordCount();

                                    if (count > 1) {
                                        String[] strs = new String[count];

                                        for (int i = 0; i < count; ++i) {
                                            strs[i] = prodClsRs.getRecord(i)
                                                    .getField("PROD_CLS_CODE")
                                                    .getString();
                                        }

                                        val = strs;
                                    } else {
                                        val = prodClsRs.getRecord(0)
                                                .getField("PROD_CLS_CODE")
                                                .getString();
                                    }
                                }

                                // A cancelled dialog leaves val null. The condition value is then
                                // left as it was and pick returns false.
                                if (val != null) {
                                    value.value = val;
                                }

                                return val != null;
                            }
                        });
    }

    /**
     * Keeps every row while the shield is off. While it is on, it keeps only the rows the shield
     * panel matches.
     */
    private class DataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow row, RowFilterResponse response) {
            if (!SalesFairVerdictFrame.this.shieldCheckBox.isSelected()
                    || SalesFairVerdictFrame.this.shieldPanel.match(row)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    private class OptionDataSetProdClsCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
        }
    }

    private class OptionDataSetProdClsCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Returns a Variant holding the first picked class's code and caches that record in
         * prodClsRecord. A cancelled dialog returns null.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet prodClsRs;

            if ((prodClsRs = ProductClassSelectDialog
                    .select
                            (SalesFairVerdictFrame.this, null,
                                    false, false)) != null) {
                prodClsRecord = prodClsRs.getRecord(0);

                Variant newValue = new Variant(16);

                newValue.setString
                        (prodClsRecord.getField
                                ("PROD_CLS_CODE").getString());

                return newValue;
            } else {
                return null;
            }
        }
    }

    private class OptionFilterDataSetToQtyColumnChangeListener
            extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            dataSet.refilter();
        }
    }

    private class OptionFilterDataSetFromQtyColumnChangeListener
            extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            dataSet.refilter();
        }
    }

    private class TfrDataSetTfrNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Builds an AND condition of CLOSED = "F" and CHECKED = "T", so the fair dialog lists only
         * open, checked fairs.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet tfrRs;
            ConditionTree ct = new ConditionTree();

            ct.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode closedNode = new ConditionLeafNode("CLOSED",
                    22, "=");

            closedNode.setString("F");
            ct.addChildLast(ct.getRoot(), closedNode);

            ConditionLeafNode checkedNode = new ConditionLeafNode("CHECKED",
                    22, "=");

            checkedNode.setString("T");
            ct.addChildLast(ct.getRoot(), checkedNode);

            // A new SalesFairFrame is used only to show its selection dialog with the condition
            // tree.
            if ((tfrRs = new SalesFairFrame().select
                    (SalesFairVerdictFrame.this, ct, false)) != null) {
                // Caching the picked record means the validator sees a matching TFR_NUM and does
                // not fetch the same fair again.
                tfrRecord = tfrRs.getRecord(0);

                Variant newValue = new Variant(16);

                newValue.setString(tfrRecord.getField("TFR_NUM").getString());

                return newValue;
            } else {
                return null;
            }
        }
    }

    private class TfrDataSetTfrNumColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * Runs on every new value of the header's TFR_NUM. The value is trimmed first, so " 123 "
         * is compared and fetched as "123".
         */
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            String tfrNum = newValue.getString().trim();

            // A blank number clears every field taken from a fair. refreshMultiColumns is not
            // called here, so the detail columns keep their current visibility.
            if (tfrNum.length() == 0) {
                dataSet.setAssignedNull("OPR_CODE");
                dataSet.setAssignedNull("OPR_NAME");
                dataSet.setAssignedNull("TFR_NAME");
                dataSet.setAssignedNull("MULTI_COLOR");
                dataSet.setAssignedNull("MULTI_EDITION");
                dataSet.setAssignedNull("MULTI_SPEC");
            } else {
                // When the number differs from the cache, the fair is fetched again. The fetched
                // record replaces the cache before the status check, and a rejected fair is
                // cleared from the cache.
                if ((SalesFairVerdictFrame.this.tfrRecord == null)
                        || !SalesFairVerdictFrame.this.tfrRecord
                        .getField("TFR_NUM").getString().equals(tfrNum)) {
                    SalesFair tfr = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(SalesFair.class);

                    VariantHolder tfrHolder = new VariantHolder();
                    VariantHolder descriptionHolder = new VariantHolder();

                    tfrHolder.value = new TransientRecordSet();

                    try {
                        if (!tfr.get(tfrNum, tfrHolder, descriptionHolder)) {
                            throw new Exception
                                    ((String) descriptionHolder.value);
                        }

                        SalesFairVerdictFrame.this.tfrRecord =
                                ((RecordSet) tfrHolder.value)
                                        .getRecord(0);

                        // Applies the same rule as the picker dialog to a typed number: a fair
                        // that is closed or not checked is rejected as not valid.
                        if (SalesFairVerdictFrame.this.tfrRecord
                                .getField("CLOSED")
                                .getString().equals("T")
                                || SalesFairVerdictFrame.this.tfrRecord
                                .getField("CHECKED")
                                .getString().equals("F")) {
                            throw new Exception(MessageFormat
                                    .format(DataModel
                                                    .getDefault().getSentence
                                                            ("MSG_DOC_IS_NOT_VALID"),
                                            DataModel
                                                    .getDefault()
                                                    .getCaption("TFR"),
                                            newValue.getString()));
                        }
                    } catch (Exception ex) {
                        SalesFairVerdictFrame.this.tfrRecord = null;
                        // Any failure, whether a server error, a missing fair or a fair in the
                        // wrong state, is turned into a DataAwareException tied to this column and
                        // to the number field. The new value is then refused at that field.
                        throw new DataAwareException(1004,
                                ex.getMessage(), column,
                                SalesFairVerdictFrame.this.tfrNumField);
                    }
                }

                // The header is filled from the cached record whether it was just fetched or
                // already matched the number. Then the detail column visibility follows the new
                // fair's flags.
                dataSet.setString
                        ("TFR_NAME", SalesFairVerdictFrame.this.tfrRecord
                                .getField("TFR_NAME").getString());
                dataSet.setString
                        ("OPR_CODE", SalesFairVerdictFrame.this.tfrRecord
                                .getField("OPR_CODE").getString());
                dataSet.setString
                        ("OPR_NAME", SalesFairVerdictFrame.this.tfrRecord
                                .getField("OPR_NAME").getString());
                dataSet.setString
                        ("MULTI_COLOR", SalesFairVerdictFrame.this.tfrRecord
                                .getField("MULTI_COLOR").getString());
                dataSet.setString
                        ("MULTI_EDITION", SalesFairVerdictFrame.this.tfrRecord
                                .getField("MULTI_EDITION").getString());
                dataSet.setString
                        ("MULTI_SPEC", SalesFairVerdictFrame.this.tfrRecord
                                .getField("MULTI_SPEC").getString());
                SalesFairVerdictFrame.this.refreshMultiColumns();
            }
        }
    }

    private class SelectAllAction extends AbstractAction {
        SelectAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().
                                getResource("com/jalratro" +
                                        "/workbench/resources/buttons/selectAll.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT_ALL"));
        }

        /**
         * Selects every row in the list table.
         */
        public void actionPerformed(ActionEvent evt) {
            if (SalesFairVerdictFrame.this.dataSet.rowCount() < 0) {
                return;
            }

            SalesFairVerdictFrame.this.listTable.selectAll();
        }
    }

    private class ElectAction extends AbstractAction {
        ElectAction() {
            super(DataModel.getDefault().getCaption("ELECT"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().
                                getResource("com/jalratro" +
                                        "/workbench/resources/buttons/pass.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ELECT"));
        }

        /**
         * Marks each selected row as elected. Nothing happens when no row is selected.
         */
        public void actionPerformed(ActionEvent evt) {
            if (SalesFairVerdictFrame.this.listTable.getSelectedRow() < 0) {
                return;
            }

            int[] selRows = SalesFairVerdictFrame.this.listTable.getSelectedRows();
            int len = selRows.length;

            for (int i = 0; i < len; ++i) {
                int selRow = selRows[i];

                // Table row indexes are used directly as dataset row positions, so each selected
                // table row must be the same row of the filtered dataset.
                SalesFairVerdictFrame.this.dataSet.goToRow(selRow);

                // Only rows not already elected are written. A row that is already "T" is not
                // edited again.
                if (!BoolStr
                        .getBoolean(SalesFairVerdictFrame.this.dataSet.getString
                                ("ELECTED"))) {
                    SalesFairVerdictFrame.this.dataSet
                            .setString("ELECTED", "T");
                }
            }

            // Navigating the dataset moves the table's current row, so after the loop every
            // original row is added back to the selection in ascending order. For example, {7, 2,
            // 5} is added back as 2, 5, then 7.
            Arrays.sort(selRows);

            for (int i = 0; i < len; ++i) {
                int selRow = selRows[i];

                SalesFairVerdictFrame.this.listTable
                        .addRowSelectionInterval(selRow, selRow);
            }
        }
    }

    private class ShieldCheckItemListener implements ItemListener {
        /**
         * Refilters on both check and uncheck, so rows hidden by the shield come back when it is
         * turned off. The filter panel is visible only while the box is checked.
         */
        public void itemStateChanged(ItemEvent evt) {
            SalesFairVerdictFrame.this.dataSet.refilter();
            SalesFairVerdictFrame.this.shieldPanel
                    .setVisible(SalesFairVerdictFrame.this.shieldCheckBox
                            .isSelected());
        }
    }

    private class ForbidAction extends AbstractAction {
        ForbidAction() {
            super(DataModel.getDefault().getCaption("EXCLUDE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().
                                getResource("com/jalratro" +
                                        "/workbench/resources/buttons/forbid.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("EXCLUDE"));
        }

        /**
         * Mirrors Elect. Each selected row that is currently elected gets ELECTED set to "F", and
         * rows already excluded are left untouched.
         */
        public void actionPerformed(ActionEvent evt) {
            if (SalesFairVerdictFrame.this.listTable.getSelectedRow() < 0) {
                return;
            }

            int[] selRows = SalesFairVerdictFrame.this.listTable.getSelectedRows();
            int len = selRows.length;

            for (int i = 0; i < len; ++i) {
                int selRow = selRows[i];

                SalesFairVerdictFrame.this.dataSet.goToRow(selRow);

                if (BoolStr
                        .getBoolean(SalesFairVerdictFrame.this.dataSet.getString
                                ("ELECTED"))) {
                    SalesFairVerdictFrame.this.dataSet
                            .setString("ELECTED", "F");
                }
            }

            // Adds the original selection back in ascending order after the dataset navigation, as
            // Elect does.
            Arrays.sort(selRows);

            for (int i = 0; i < len; ++i) {
                int selRow = selRows[i];

                SalesFairVerdictFrame.this.listTable
                        .addRowSelectionInterval(selRow, selRow);
            }
        }
    }
}
