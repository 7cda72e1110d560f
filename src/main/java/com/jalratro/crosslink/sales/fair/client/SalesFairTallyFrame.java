/*
 * Lets a user choose a sales fair by its TFR number, list that fair's detail rows from the server,
 * and mark selected rows as preelected or not before sending the changes back. A one-row header
 * dataset holds the chosen fair. Editing its TFR_NUM either opens a fair picker or checks the
 * typed number against the server, copies the fair's name, operator and multi-color/edition/spec
 * flags into the header, and shows or hides the matching detail columns. Lookup record sets
 * fetched in prepareData are copied into local datasets in prepared, and these feed the pick lists
 * that turn detail codes into readable names. Listing and flushing both read TFR_NUM from the
 * header, so a fair must be chosen first. A shield checkbox with its filter panel narrows the
 * visible rows through a row filter on the list dataset.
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
import com.jalratro.crosslink.sales.fair.intf.SalesFairTally;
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class SalesFairTallyFrame extends SingleDataSetFrame {

    /**
     * Shared by the toolbar button and by showStatus, which enables it only while the list has
     * rows.
     */
    private SelectAllAction selectAllAction = new SelectAllAction();

    /**
     * Sets PREELECTED to "T" on every selected row; showStatus enables and disables it.
     */
    private PassAction passAction = new PassAction();

    /**
     * Sets PREELECTED to "F" on every selected row; showStatus keeps its enabled state equal to
     * passAction's.
     */
    private ForbidAction forbidAction = new ForbidAction();

    private JdbTextField tfrNumField;

    private JLabel tfrNumLabel;

    private JPanel tfrNumPanel;

    private JdbButton findButton;

    private JPanel titleSpacerPanel;

    /**
     * Code/description rows for the BOOLEAN system code, used by both the PREELECTED_DESC and
     * ELECTED_DESC pick lists to show a description for "T"/"F".
     */
    private StorageDataSet sysCodeBooleanSet;

    /**
     * Single header row for the chosen fair. TFR_NUM is the only field the user edits; the other
     * fields are filled by the TFR_NUM change listener, and listEntity and flushEntity read
     * TFR_NUM from it.
     */
    private StorageDataSet tfrHeaderSet;

    /**
     * Filled in prepared from the product category list, but no column in this frame uses it as a
     * pick list.
     */
    private StorageDataSet productCategorySet;

    /**
     * Pick list source for COLOR_CODE and COLOR_NAME, matched on COLOR_ID.
     */
    private StorageDataSet colorSet;

    /**
     * Pick list source for EDITION_DESC: a row's EDITION is matched against CODE here and
     * DESCRIPTION is shown.
     */
    private StorageDataSet editionSet;

    /**
     * Pick list source for SPEC_CODE, SPEC_NUM and SPEC_NAME, all matched on SPEC_ID.
     */
    private StorageDataSet specSet;

    private JLabel tfrNameLabel;

    private JdbTextField tfrNameField;

    private JToolBar toolBar;

    private JButton selectAllButton;

    private JButton passButton;

    private JButton forbidButton;

    /**
     * When ticked, turns on the row filter and shows shieldFilterPanel; when cleared, every row is
     * shown again.
     */
    private JCheckBox shieldCheckBox;

    /**
     * Holds the filter conditions for the shield. Its settings are loaded in the constructor under
     * a key built from this class name.
     */
    private DataSetFilterPanel shieldFilterPanel;

    /**
     * Last fair record fetched or picked for the header. The custom edit listener sets it, so the
     * change listener that follows can skip a second server call when TFR_NUM is unchanged. It is
     * reset to null whenever validation fails.
     */
    private Record currentTfrRecord = null;

    public SalesFairTallyFrame() {
        // A failure while building the components is only printed, so the frame still goes on to
        // the steps below.
        try {
            this.initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The config key is the class name with slashes plus "#" plus the panel name, for example
        // "com/jalratro/crosslink/sales/fair/client/SalesFairTallyFrame#shieldPanel", so saved
        // shield settings stay tied to this frame.
        this.shieldFilterPanel.loadConfig(this.dataSet, SalesFairTallyFrame.class.getName().replace('.', '/') + "#"
                + this.shieldFilterPanel.getName());
        this.shieldFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            @Override
            public void filter(ReadRow lookup) {
                // Refiltering while the checkbox is clear would change nothing, because the row
                // filter then admits every row.
                if (SalesFairTallyFrame.this.shieldCheckBox.isSelected()) {
                    SalesFairTallyFrame.this.listTable.getDataSet().refilter();
                }
            }
        });

        this.pack();
        // Pass and forbid act on getSelectedRows, so the table must allow several separate ranges
        // of rows to be selected.
        this.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * Initialize the components
     * 
     * @throws Exception
     */
    private void initComponents() throws Exception {
        this.sysCodeBooleanSet = new com.borland.dx.dataset.StorageDataSet();
        this.tfrHeaderSet = new com.borland.dx.dataset.StorageDataSet();
        // Both listeners are attached to the header's TFR_NUM column: the custom edit listener
        // runs the picker behind the find button, and the change listener validates each new value
        // and fills the rest of the header.
        com.borland.dx.dataset.Column tfrDataSetTfrNumColumn = new com.borland.dx.dataset.Column();
        tfrDataSetTfrNumColumn.addColumnCustomEditListener(new TfrDataSetTfrNumColumnCustomEditListener());
        tfrDataSetTfrNumColumn.addColumnChangeListener(new TfrDataSetTfrNumColumnChangeListener());
        tfrDataSetTfrNumColumn.setModel("TFR.TFR_NUM");

        com.borland.dx.dataset.Column tfrDataSetTfrNameColumn = new com.borland.dx.dataset.Column();
        tfrDataSetTfrNameColumn.setModel("TFR.TFR_NAME");

        com.borland.dx.dataset.Column tfrDataSetMultiColorColumn = new com.borland.dx.dataset.Column();
        tfrDataSetMultiColorColumn.setModel("TFR.MULTI_COLOR");

        com.borland.dx.dataset.Column tfrDataSetMultiEditionColumn = new com.borland.dx.dataset.Column();
        tfrDataSetMultiEditionColumn.setModel("TFR.MULTI_EDITION");

        com.borland.dx.dataset.Column tfrDataSetMultiSpecColumn = new com.borland.dx.dataset.Column();
        tfrDataSetMultiSpecColumn.setModel("TFR.MULTI_SPEC");

        com.borland.dx.dataset.Column tfrDataSetOprNumColumn = new com.borland.dx.dataset.Column();
        tfrDataSetOprNumColumn.setModel("OPR.OPR_NUM");

        com.borland.dx.dataset.Column tfrDataSetOprNameColumn = new com.borland.dx.dataset.Column();
        tfrDataSetOprNameColumn.setModel("OPR.OPR_NAME");

        // The header columns must be set before open(), because the bound text fields below read
        // TFR_NUM and TFR_NAME from this dataset.
        this.tfrHeaderSet.setColumns(new Column[] { tfrDataSetTfrNumColumn, tfrDataSetTfrNameColumn,
                tfrDataSetMultiColorColumn, tfrDataSetMultiEditionColumn, tfrDataSetMultiSpecColumn,
                tfrDataSetOprNumColumn, tfrDataSetOprNameColumn });
        this.tfrHeaderSet.open();

        this.productCategorySet = new StorageDataSet();
        this.colorSet = new StorageDataSet();
        this.editionSet = new StorageDataSet();
        this.specSet = new StorageDataSet();

        // Added while the dataset has no columns or rows yet, so every later refilter() goes
        // through the shield check.
        this.dataSet.addRowFilterListener(new DataSetRowFilterListener());
        com.borland.dx.dataset.Column dataSetProdIdColumn = new com.borland.dx.dataset.Column();
        dataSetProdIdColumn.setVisible(0);
        dataSetProdIdColumn.setModel("PRODUCT.PROD_ID");

        com.borland.dx.dataset.Column dataSetProdCodeColumn = new com.borland.dx.dataset.Column();
        dataSetProdCodeColumn.setVisible(0);
        dataSetProdCodeColumn.setModel("PRODUCT.PROD_CODE");

        com.borland.dx.dataset.Column dataSetProdClsIdColumn = new com.borland.dx.dataset.Column();
        dataSetProdClsIdColumn.setVisible(0);
        dataSetProdClsIdColumn.setModel("TFR_DTL.PROD_CLS_ID");

        com.borland.dx.dataset.Column dataSetProdClsCodeColumn = new com.borland.dx.dataset.Column();
        dataSetProdClsCodeColumn.setEditable(false);
        dataSetProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        com.borland.dx.dataset.Column dataSetProdClsNameColumn = new com.borland.dx.dataset.Column();
        dataSetProdClsNameColumn.setEditable(false);
        dataSetProdClsNameColumn.setModel("PROD_CLS.PROD_NAME");

        com.borland.dx.dataset.Column dataSetProdCatIdColumn = new com.borland.dx.dataset.Column();
        dataSetProdCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");

        com.borland.dx.dataset.Column dataSetProdCatNameColumn = new com.borland.dx.dataset.Column();
        dataSetProdCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

        com.borland.dx.dataset.Column dataSetProdClsModelColumn = new com.borland.dx.dataset.Column();
        dataSetProdClsModelColumn.setEditable(false);
        dataSetProdClsModelColumn.setModel("PROD_CLS.MODEL");

        com.borland.dx.dataset.Column dataSetProdClsSubModelColumn = new com.borland.dx.dataset.Column();
        dataSetProdClsSubModelColumn.setEditable(false);
        dataSetProdClsSubModelColumn.setModel("PROD_CLS.SUB_MODEL");

        com.borland.dx.dataset.Column dataSetColorIdColumn = new com.borland.dx.dataset.Column();
        dataSetColorIdColumn.setVisible(0);
        dataSetColorIdColumn.setModel("TFR_DTL.COLOR_ID");

        com.borland.dx.dataset.Column dataSetColorCodeColumn = new com.borland.dx.dataset.Column();
        dataSetColorCodeColumn.setVisible(0);
        // Each PickListDescriptor finds the row in its source dataset whose key column equals the
        // detail row's key column, and shows that row's display column. Here COLOR_ID is looked up
        // in colorSet to show COLOR_CODE. The final true makes a key with no match in the source
        // fail the pick list's integrity check.
        PickListDescriptor colorCodePickListDescriptor = new PickListDescriptor(this.colorSet,
                new java.lang.String[] { "COLOR_ID" }, new java.lang.String[] { "COLOR_CODE" }, new String[] {
                    "COLOR_ID"
                }, "COLOR_CODE", true);
        dataSetColorCodeColumn.setPickList(colorCodePickListDescriptor);
        dataSetColorCodeColumn.setModel("COLOR.COLOR_CODE");

        com.borland.dx.dataset.Column dataSetColorNameColumn = new com.borland.dx.dataset.Column();
        dataSetColorNameColumn.setEditable(false);
        PickListDescriptor colorNamePickListDescriptor = new PickListDescriptor(this.colorSet,
                new java.lang.String[] { "COLOR_ID" }, new java.lang.String[] { "COLOR_NAME" }, new String[] {
                    "COLOR_ID"
                }, "COLOR_NAME", true);
        dataSetColorNameColumn.setPickList(colorNamePickListDescriptor);
        dataSetColorNameColumn.setModel("COLOR.COLOR_NAME");

        com.borland.dx.dataset.Column dataSetEditionColumn = new com.borland.dx.dataset.Column();
        dataSetEditionColumn.setVisible(0);
        dataSetEditionColumn.setModel("TFB_DTL.EDITION");

        com.borland.dx.dataset.Column dataSetEditionDescColumn = new com.borland.dx.dataset.Column();
        dataSetEditionDescColumn.setEditable(false);
        // The edition description comes from the EDITION system code set: the detail row's EDITION
        // is matched with CODE and DESCRIPTION is shown.
        PickListDescriptor dataSetEditionDescColumnPickListDescriptor = new PickListDescriptor(this.editionSet,
                new java.lang.String[] { "CODE" }, new java.lang.String[] { "DESCRIPTION" }, new java.lang.String[] {
                    "EDITION"
                }, "DESCRIPTION", true);
        dataSetEditionDescColumn.setPickList(dataSetEditionDescColumnPickListDescriptor);
        dataSetEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

        com.borland.dx.dataset.Column dataSetSpecIdColumn = new com.borland.dx.dataset.Column();
        dataSetSpecIdColumn.setVisible(0);
        dataSetSpecIdColumn.setModel("TFR_DTL.SPEC_ID");

        com.borland.dx.dataset.Column dataSetSpecCodeColumn = new com.borland.dx.dataset.Column();
        dataSetSpecCodeColumn.setVisible(0);
        PickListDescriptor dataSetSpecCodeColumnPickListDescriptor = new PickListDescriptor(this.specSet,
                new java.lang.String[] { "SPEC_ID" }, new java.lang.String[] { "SPEC_CODE" }, new java.lang.String[] {
                    "SPEC_ID"
                }, "SPEC_CODE", true);
        dataSetSpecCodeColumn.setPickList(dataSetSpecCodeColumnPickListDescriptor);
        dataSetSpecCodeColumn.setModel("SPEC.SPEC_CODE");

        com.borland.dx.dataset.Column dataSetSpecNumColumn = new com.borland.dx.dataset.Column();
        PickListDescriptor dataSetSpecNumColumnPickListDescriptor = new PickListDescriptor(this.specSet,
                new java.lang.String[] { "SPEC_ID" }, new java.lang.String[] { "SPEC_NUM" }, new java.lang.String[] {
                    "SPEC_ID"
                }, "SPEC_NUM", true);
        dataSetSpecNumColumn.setPickList(dataSetSpecNumColumnPickListDescriptor);
        dataSetSpecNumColumn.setVisible(0);
        dataSetSpecNumColumn.setModel("SPEC.SPEC_NUM");

        com.borland.dx.dataset.Column dataSetSpecNameColumn = new com.borland.dx.dataset.Column();
        dataSetSpecNameColumn.setEditable(false);
        PickListDescriptor dataSetSpecNAmeColumnPickListDescriptor = new PickListDescriptor(this.specSet,
                new java.lang.String[] { "SPEC_ID" }, new java.lang.String[] { "SPEC_NAME" }, new java.lang.String[] {
                    "SPEC_ID"
                }, "SPEC_NAME", true);
        dataSetSpecNameColumn.setPickList(dataSetSpecNAmeColumnPickListDescriptor);
        dataSetSpecNameColumn.setModel("SPEC.SPEC_NAME");

        com.borland.dx.dataset.Column dataSetMkUnitPriceColumn = new com.borland.dx.dataset.Column();
        dataSetMkUnitPriceColumn.setEditable(false);
        dataSetMkUnitPriceColumn.setModel("TFR_DTL.MK_UNIT_PRICE");

        com.borland.dx.dataset.Column dataSetPreelectedColumn = new com.borland.dx.dataset.Column();
        dataSetPreelectedColumn.setVisible(0);
        dataSetPreelectedColumn.setModel("TFR_DTL.PREELECTED");

        com.borland.dx.dataset.Column dataSetPreelectedDescColumn = new com.borland.dx.dataset.Column();
        // PREELECTED and ELECTED each get a description column fed from the same BOOLEAN code set,
        // so the stored "T"/"F" codes are shown as readable text.
        PickListDescriptor preelectedPickListDescriptor = new PickListDescriptor(this.sysCodeBooleanSet,
                new java.lang.String[] { "CODE" }, new java.lang.String[] { "DESCRIPTION" }, new java.lang.String[] {
                    "PREELECTED"
                }, "DESCRIPTION", true);
        dataSetPreelectedDescColumn.setPickList(preelectedPickListDescriptor);
        dataSetPreelectedDescColumn.setEditable(false);
        dataSetPreelectedDescColumn.setModel("SYS_CODE_DESC.PREELECTED_DESC");

        com.borland.dx.dataset.Column dataSetElectedColumn = new com.borland.dx.dataset.Column();
        dataSetElectedColumn.setVisible(0);
        dataSetElectedColumn.setModel("TFR_DTL.ELECTED");

        com.borland.dx.dataset.Column dataSetElectedDescColumn = new com.borland.dx.dataset.Column();
        PickListDescriptor dataSetElectedDescColumnPickListDescriptor = new PickListDescriptor(this.sysCodeBooleanSet,
                new java.lang.String[] { "CODE" }, new java.lang.String[] { "DESCRIPTION" }, new java.lang.String[] {
                    "ELECTED"
                }, "DESCRIPTION", true);
        dataSetElectedDescColumn.setPickList(dataSetElectedDescColumnPickListDescriptor);
        dataSetElectedDescColumn.setEditable(false);
        // Given an explicit name as well as a model, so it can be referred to as ELECTED_DESC.
        dataSetElectedDescColumn.setColumnName("ELECTED_DESC");
        dataSetElectedDescColumn.setModel("SYS_CODE_DESC.ELECTED_DESC");

        // Reuses the INT_QTY model for its type, then renames it TICKETS and gives it the ticket
        // count caption.
        com.borland.dx.dataset.Column dataSetTicketsColumn = new com.borland.dx.dataset.Column("COL_MDL.INT_QTY");
        dataSetTicketsColumn.setColumnName("TICKETS");
        dataSetTicketsColumn.setCaption(DataModel.getDefault().getCaption("TCKT_CNT"));

        // The order of this array sets the order of the columns in the list table.
        // updateColumnVisibility later looks up COLOR_NAME, EDITION_DESC and SPEC_NAME by name, so
        // those names must stay as they are.
        this.dataSet.setColumns(new Column[] { dataSetProdIdColumn, dataSetProdCodeColumn, dataSetProdClsIdColumn,
                dataSetProdClsCodeColumn, dataSetProdClsNameColumn, dataSetProdCatIdColumn, dataSetProdCatNameColumn,
                dataSetColorIdColumn, dataSetColorCodeColumn, dataSetColorNameColumn, dataSetEditionColumn,
                dataSetEditionDescColumn, dataSetSpecIdColumn, dataSetSpecCodeColumn, dataSetSpecNumColumn,
                dataSetSpecNameColumn, dataSetProdClsModelColumn, dataSetProdClsSubModelColumn, dataSetMkUnitPriceColumn,
                dataSetPreelectedColumn, dataSetPreelectedDescColumn, dataSetElectedColumn, dataSetElectedDescColumn,
                dataSetTicketsColumn });

        this.setTitle(DataModel.getDefault().getCaption("SALES_FAIR_TALLY"));

        // Preferred size is scaled from the row height: with a row height of 16 this gives 560 by
        // 272 pixels.
        this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable.getRowHeight() * 35, this.listTable
                .getRowHeight() * 17));
        this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gridBagLayout4 = new GridBagLayout();
        // Columns 0, 3 and 6 are 5-pixel gaps around the two label/field pairs, and row 1 is a
        // 5-pixel bottom margin. Column 6 also holds the spacer panel.
        gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        gridBagLayout4.rowHeights = new int[] { 0, 5 };
        this.titlePanel.setLayout(gridBagLayout4);

        this.tfrNumLabel = new JLabel();
        this.tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
        this.titlePanel.add(this.tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.tfrNumPanel = new JPanel();
        this.tfrNumPanel.setLayout(new BorderLayout());
        this.titlePanel.add(this.tfrNumPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.tfrNumField = new JdbTextField();
        this.tfrNumField.setDataSet(this.tfrHeaderSet);
        this.tfrNumField.setColumnName("TFR_NUM");
        this.tfrNumField.setColumns(8);
        this.tfrNumPanel.add(this.tfrNumField);

        this.findButton = new JdbButton();
        this.findButton.setDataSet(this.tfrHeaderSet);
        this.findButton.setColumnName("TFR_NUM");
        this.findButton.setMargin(new Insets(0, 0, 0, 0));
        this.findButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.tfrNumPanel.add(this.findButton, BorderLayout.EAST);

        this.tfrNameLabel = new JLabel();
        this.titlePanel.add(this.tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));

        this.tfrNameField = new JdbTextField();
        this.tfrNameField.setDataSet(this.tfrHeaderSet);
        this.tfrNameField.setColumnName("TFR_NAME");
        this.tfrNameField.setEditable(false);
        this.titlePanel.add(this.tfrNameField, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.tfrNameField.setColumns(20);
        this.titleSpacerPanel = new JPanel();
        // The spacer is the only cell with a horizontal weight (1), so it takes up all extra width
        // and keeps the fields packed to the left.
        this.titlePanel.add(this.titleSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
                .getDefault().getCaption("DETAIL")));
        this.listPanel.add(this.toolBar, BorderLayout.NORTH);

        this.selectAllButton = new JButton();
        this.selectAllButton.setAction(this.selectAllAction);
        // setAction copies the action name into the button text, so the text is cleared to leave
        // an icon-only button whose tooltip comes from SHORT_DESCRIPTION.
        this.selectAllButton.setText("");
        this.toolBar.add(this.selectAllButton);

        this.passButton = new JButton();
        this.passButton.setAction(this.passAction);
        this.passButton.setText("");
        this.toolBar.add(this.passButton);

        this.forbidButton = new JButton();
        this.forbidButton.setAction(this.forbidAction);
        this.forbidButton.setText("");
        this.toolBar.add(this.forbidButton);

        this.shieldCheckBox = new JCheckBox();
        this.shieldCheckBox.addItemListener(new ShieldCheckItemListener());
        this.shieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
        this.toolBar.add(this.shieldCheckBox);

        this.shieldFilterPanel = new DataSetFilterPanel();
        this.shieldFilterPanel.setName("shieldPanel");
        this.listFooterPanel.add(this.shieldFilterPanel);
        this.shieldFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.shieldFilterPanel.setVisible(false);

        // The new and delete buttons are hidden, so the user can only change existing detail rows
        // through pass and forbid.
        this.newButton.setVisible(false);

        this.deleteButton.setVisible(false);

    }

    @Override
    protected Object prepareData() throws Exception {
        VariantHolder vh = new VariantHolder(), vhe = new VariantHolder();

        // The array order is a contract with prepared, which reads index 0 as BOOLEAN codes, 1 as
        // colors, 2 as editions, 3 as specs and 4 as product categories.
        RecordSet[] rss = new RecordSet[5];

        // 是否处理状态模板
        rss[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        // 颜色模板
        rss[1] = ColorHelper.getRecordSet();
        // 版次模板
        rss[2] = SysCodeHelper.getRecordSet("EDITION");
        // 印装要求模板
        rss[3] = SpecHelper.getRecordSet();
        // 商品分类模板
        ProductCategory productCategory = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(ProductCategory.class);
        // The server fills this holder with the category list. A false return puts the error
        // message in vhe, which is raised as a RemoteException.
        vh.value = new TransientRecordSet();
        if (!productCategory.list(null, vh, vhe)) {
            throw new RemoteException((String) vhe.value);
        }

        rss[4] = (RecordSet) vh.value;
        return rss;
    }

    @Override
    protected void prepared(Object data) {
        // Set here so the base frame knows which entity class this frame handles.
        this.entityClass = SalesFairTally.class;

        RecordSet[] rss = (RecordSet[]) data;

        // Loads each lookup set from the index that prepareData used for it, so the pick lists
        // have their source rows before any detail rows are shown.
        DataSetHelper.loadFromRecordSet(this.sysCodeBooleanSet, rss[0]);
        DataSetHelper.loadFromRecordSet(this.colorSet, rss[1]);
        DataSetHelper.loadFromRecordSet(this.editionSet, rss[2]);
        DataSetHelper.loadFromRecordSet(this.specSet, rss[3]);
        DataSetHelper.loadFromRecordSet(this.productCategorySet, rss[4]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder errMsg = new VariantHolder();
        // Both checks write to the same errMsg holder, so after the second check it holds only the
        // later message. Insert and delete are granted without a check.
        this.canView = SysUserPaHelper.validate(null, "SALES_FAIR_TALLY_VIEW", Global.UNKNOWN_ID, errMsg);
        this.canInsert = true;
        this.canModify = SysUserPaHelper.validate(null, "SALES_FAIR_TALLY", Global.UNKNOWN_ID, errMsg);
        this.canDelete = true;
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // All three actions follow the row count: with at least one row they are enabled, and
        // forbid always copies pass's state. With an empty list all are disabled.
        if (this.dataSet.getRowCount() > 0) {
            this.selectAllAction.setEnabled(true);
            this.passAction
            .setEnabled((this.dataSet.getRowCount() > 0 || this.dataSet.isEditingNewRow()));
            this.forbidAction.setEnabled(this.passAction.isEnabled());
        } else {
            this.selectAllAction.setEnabled(false);
            this.passAction.setEnabled(false);
            this.forbidAction.setEnabled(false);
        }
    }

    @Override
    protected Object listEntity(Object info) throws Exception {
        VariantHolder errMsg = new VariantHolder(), vh = new VariantHolder();
        vh.value = new TransientRecordSet();
        SalesFairTally entity = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SalesFairTally.class);
        // The server lists detail rows for the fair in the header plus the frame's current
        // condition info. A false return carries the error text in errMsg.
        if (!entity.list(
                this.tfrHeaderSet.getString("TFR_NUM"), info, vh, errMsg)) {
            throw new RemoteException((String) errMsg.value);
        }
        return vh.value;
    }

    @Override
    protected Object flushEntity(Object drs) throws Exception {
        DeltaRecordSet delta = (DeltaRecordSet) drs;
        VariantHolder vhKey = new VariantHolder(), errMsg = new VariantHolder();

        SalesFairTally entity = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SalesFairTally.class);

        String tfrNum = this.tfrHeaderSet.getString("TFR_NUM");

        // A null or blank number (such as "   ") stops the flush before any server call: the user
        // is told the field is required, focus moves to the number field, and null is returned.
        if (tfrNum == null || tfrNum.trim().length() == 0) {
            JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
                    .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("TFR.TFR_NUM")), this.title,
                    0);
            this.tfrNumField.requestFocusInWindow();
            return null;
        }
        // The delta is sent under the header's fair number. The key holder is returned to the base
        // frame, and a false return raises the server's message.
        if (!entity.flush(tfrNum, delta, vhKey, errMsg)) {
            throw new RemoteException((String) errMsg.value);
        }
        return vhKey.value;
    }

    /**
     * While the shield checkbox is ticked, keeps only rows accepted by the shield filter panel.
     * The listener is added before any rows are loaded, so every refilter() goes through it.
     */
    private class DataSetRowFilterListener implements RowFilterListener {
        @Override
        public void filterRow(ReadRow dataRow, RowFilterResponse filterResponse) {
            if (!SalesFairTallyFrame.this.shieldCheckBox.isSelected()
                    || SalesFairTallyFrame.this.shieldFilterPanel.match(dataRow)) {
                filterResponse.add();
            } else {
                filterResponse.ignore();
            }
        }
    }

    private class ForbidAction extends AbstractAction {

        ForbidAction() {
            super(DataModel.getDefault().getCaption("EXCLUDE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/forbid.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("EXCLUDE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With no row selected, the action returns without doing anything.
            if (SalesFairTallyFrame.this.listTable.getSelectedRow() < 0) {
                return;
            }

            // For each selected row, the dataset cursor moves to that row and its PREELECTED is
            // written only when it is currently true, so rows that are already "F" are not
            // touched.
            int[] rows = SalesFairTallyFrame.this.listTable.getSelectedRows();
            for (int row : rows) {
                SalesFairTallyFrame.this.dataSet.goToRow(row);
                if (BoolStr.getBoolean(SalesFairTallyFrame.this.dataSet.getString("PREELECTED"))) {
                    SalesFairTallyFrame.this.dataSet.setString("PREELECTED", "F");
                }
            }
            // After the cursor has moved around, each row that was selected is added back to the
            // table selection in ascending order, so the same rows stay selected for the next
            // action.
            Arrays.sort(rows);
            for (int row : rows) {
                SalesFairTallyFrame.this.listTable.addRowSelectionInterval(row, row);
            }
        }
    }

    private class PassAction extends AbstractAction {

        PassAction() {
            super(DataModel.getDefault().getCaption("PREELECT"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/pass.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PREELECT"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With no row selected, the action returns without doing anything.
            if (SalesFairTallyFrame.this.listTable.getSelectedRow() < 0) {
                return;
            }

            // Mirrors ForbidAction: only rows whose PREELECTED is not already true get "T". For
            // example, with rows 2 and 5 selected and row 5 already "T", only row 2 is written.
            int[] rows = SalesFairTallyFrame.this.listTable.getSelectedRows();
            for (int row : rows) {
                SalesFairTallyFrame.this.dataSet.goToRow(row);
                if (!BoolStr.getBoolean(SalesFairTallyFrame.this.dataSet.getString("PREELECTED"))) {
                    SalesFairTallyFrame.this.dataSet.setString("PREELECTED", "T");
                }
            }
            // After the cursor has moved, the selection that was read at the start is added back.
            Arrays.sort(rows);
            for (int row : rows) {
                SalesFairTallyFrame.this.listTable.addRowSelectionInterval(row, row);
            }
        }
    }

    private class SelectAllAction extends AbstractAction {

        SelectAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT_ALL"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (SalesFairTallyFrame.this.dataSet.rowCount() < 0) {
                return;
            }

            // 选择所有记录
            SalesFairTallyFrame.this.listTable.selectAll();
        }
    }

    private class ShieldCheckItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Refiltering on both ticking and clearing brings rows back when the shield is turned
            // off. The panel is shown only while the box is ticked.
            SalesFairTallyFrame.this.dataSet.refilter();
            SalesFairTallyFrame.this.shieldFilterPanel.setVisible(SalesFairTallyFrame.this.shieldCheckBox.isSelected());
        }
    }

    private class TfrDataSetTfrNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            // The listener belongs to tfrHeaderSet's TFR_NUM column, so the dataSet passed in is
            // the header row. Throwing from here rejects the new value.
            String tfrNum = value.getString().trim();
            // A blank number clears every field that came from the previous fair. The cached
            // record and the column visibility are left as they are.
            if (tfrNum.length() == 0) {
                dataSet.setAssignedNull("OPR_NUM");
                dataSet.setAssignedNull("OPR_NAME");
                dataSet.setAssignedNull("TFR_NAME");
                dataSet.setAssignedNull("MULTI_COLOR");
                dataSet.setAssignedNull("MULTI_EDITION");
                dataSet.setAssignedNull("MULTI_SPEC");
            } else {
                // The server is called only when no record is cached or the cached record has a
                // different TFR_NUM. A value just returned by the picker therefore reuses the
                // record the picker stored.
                if ((SalesFairTallyFrame.this.currentTfrRecord == null)
                        || !SalesFairTallyFrame.this.currentTfrRecord.getField("TFR_NUM").getString().equals(tfrNum)) {
                    SalesFair entity = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    .newStub(SalesFair.class);
                    VariantHolder vh = new VariantHolder(), vhe = new VariantHolder();
                    vh.value = new TransientRecordSet();
                    try {
                        if (!entity.get(tfrNum, vh, vhe)) {
                            throw new Exception((String) vhe.value);
                        }
                        SalesFairTallyFrame.this.currentTfrRecord = ((RecordSet) vh.value).getRecord(0);
                        // Accepts the same fairs the picker offers: a fair that is closed ("T") or
                        // not checked ("F") is rejected with the not-valid message.
                        if (SalesFairTallyFrame.this.currentTfrRecord.getField("CLOSED").getString().equals("T")
                                || SalesFairTallyFrame.this.currentTfrRecord.getField("CHECKED").getString().equals("F")) {

                            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_DOC_IS_NOT_VALID"), DataModel.getDefault().getCaption("TFR"), value
                                    .getString()));
                        }
                    } catch (Exception ex) {
                        // Any failure, from the server or from the status check, drops the cache
                        // and is turned into a DataAwareException tied to the column and the
                        // number field, so the user sees the error on the field.
                        SalesFairTallyFrame.this.currentTfrRecord = null;
                        throw new DataAwareException(1004,
                                ex.getMessage(), column, SalesFairTallyFrame.this.tfrNumField);
                    }
                }
                // These fields are written into the header before updateColumnVisibility runs,
                // because that method reads the MULTI_* flags from the header.
                dataSet.setString("TFR_NAME", SalesFairTallyFrame.this.currentTfrRecord.getField("TFR_NAME")
                        .getString());
                dataSet.setString("OPR_NUM", SalesFairTallyFrame.this.currentTfrRecord.getField("OPR_NUM")
                        .getString());
                dataSet.setString("OPR_NAME", SalesFairTallyFrame.this.currentTfrRecord.getField("OPR_NAME")
                        .getString());
                dataSet.setString("MULTI_COLOR", SalesFairTallyFrame.this.currentTfrRecord.getField("MULTI_COLOR")
                        .getString());
                dataSet.setString("MULTI_EDITION",
                        SalesFairTallyFrame.this.currentTfrRecord.getField("MULTI_EDITION").getString());
                dataSet.setString("MULTI_SPEC", SalesFairTallyFrame.this.currentTfrRecord.getField("MULTI_SPEC")
                        .getString());

                SalesFairTallyFrame.this.updateColumnVisibility();

            }
        }
    }

    private void updateColumnVisibility() {
        // Each MULTI_* flag shows or hides one detail column: MULTI_COLOR controls COLOR_NAME,
        // MULTI_EDITION controls EDITION_DESC and MULTI_SPEC controls SPEC_NAME. For example,
        // "T","F","T" shows the color and spec names and hides the edition description.
        boolean columnVisible = BoolStr.getBoolean(this.tfrHeaderSet.getString("MULTI_COLOR"));
        this.dataSet.getColumn("COLOR_NAME").setVisible(columnVisible ? 1 : 0);
        columnVisible = BoolStr.getBoolean(this.tfrHeaderSet.getString("MULTI_EDITION"));
        this.dataSet.getColumn("EDITION_DESC").setVisible(columnVisible ? 1 : 0);
        columnVisible = BoolStr.getBoolean(this.tfrHeaderSet.getString("MULTI_SPEC"));
        this.dataSet.getColumn("SPEC_NAME").setVisible(columnVisible ? 1 : 0);

        // The table is unbound and bound again so it rebuilds its columns with the new visibility
        // settings.
        this.listTable.setDataSet(null);
        this.listTable.setDataSet(this.dataSet);
    }

    private class TfrDataSetTfrNumColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // Builds an AND of CLOSED = "F" and CHECKED = "T", so the picker offers only fairs
            // that the change listener will also accept.
            ConditionTree ct = new ConditionTree();
            ct.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode leaf = new ConditionLeafNode("CLOSED", 22, "=");
            leaf.setString("F");
            ct.addChildLast(ct.getRoot(), leaf);

            leaf = new ConditionLeafNode("CHECKED", 22, "=");
            leaf.setString("T");
            ct.addChildLast(ct.getRoot(), leaf);

            // The first selected record is cached in currentTfrRecord, and its TFR_NUM becomes the
            // new column value. The change listener that follows then finds the matching cache and
            // makes no server call. Returning null leaves the field unchanged.
            RecordSet rs = new SalesFairFrame().select(SalesFairTallyFrame.this, ct, false);
            if (rs != null) {
                SalesFairTallyFrame.this.currentTfrRecord = rs.getRecord(0);
                Variant value = new Variant(16);
                value.setString(SalesFairTallyFrame.this.currentTfrRecord.getField("TFR_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    @Override
    protected void prepareConditions() {
        // Attaches a picker only to the PROD_CLS_CODE condition item. Other items keep their
        // default input.
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
            "PROD_CLS_CODE"
        }, new ConditionValuePickable() {

            @Override
            public boolean pick(ConditionItem item, VariantHolder<Object> vh) {
                Object value = null;

                if (item.name.equals("PROD_CLS_CODE")) {
                    // Several picked classes give a String[] of codes, for example three rows give
                    // three codes; one picked class gives a single String. Cancelling gives null,
                    // so false is returned and vh is left as it was.
                    RecordSet rs = ProductClassSelectDialog.select(SalesFairTallyFrame.this, null, true, false);
                    if (rs != null) {
                        if (rs.recordCount() > 1) {
                            String[] values = new String[rs.recordCount()];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();
                            }
                            value = values;
                        } else {
                            value = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
                        }
                    }
                }

                if (value != null) {
                    vh.value = value;
                }
                return (value != null);
            }
        });
    }
}
