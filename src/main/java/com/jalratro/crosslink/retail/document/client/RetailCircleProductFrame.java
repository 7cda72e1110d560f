/*
 * Provides a Swing window where the user picks an RCC and a warehouse in an option panel, then
 * lists, edits and flushes STK_PUBL_RATE rows through the RetailCircleProduct server stub. The
 * STK_PUBL_CTRL code of the chosen RCC is read from the joined record set that prepareData loads
 * and prepared stores. That code decides whether rows are keyed by product ("P"), product class
 * ("C") or product category ("T"), and resetView rebuilds keys, filter schema, visible columns and
 * the spread option to match. Column listeners turn typed or picked codes into ids and names. They
 * reuse records cached by the pick dialogs in shared fields such as prodRecord and warehRecord,
 * and clear those fields after each use. When spread out, the table shows a TdDataSet that wraps
 * the main data set and is keyed on SPEC_NUM.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.document.intf.RetailCircleProduct;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class RetailCircleProductFrame extends SingleDataSetFrame {
    /**
     * Resources come from RetailCircleFrame's package, the same package as this class, under the
     * base name Res. The bundle supplies the window title and the category-level error message.
     */
    private static ResourceBundle bundle = ResourceBundle
            .getBundle(RetailCircleFrame.class.getPackage().getName() + ".Res");

    private JLabel rccLabel;

    private JdbComboBox rccComboBox;

    private JLabel warehNumLabel;

    private JPanel warehNumPanel;

    private JdbTextField warehNumField;

    private JdbButton warehFindButton;

    private JLabel warehNameLabel;

    private JdbTextField warehNameField;

    private JPanel buttonPanel;

    /**
     * Shown only when STK_PUBL_CTRL is "P". Toggling it swaps the table between the plain data set
     * and the spread view.
     */
    private JCheckBox spreadCheckBox;

    /**
     * Product record cached by the product pick dialog or by the keys-validate listener. The
     * PROD_CODE change listener reuses it when its PROD_CODE matches the new value, then sets it
     * back to null once the row is filled.
     */
    private Record prodRecord;

    /**
     * Warehouse record shared by both WAREH_NUM pickers and both WAREH_NUM change listeners. A
     * change listener skips the server lookup only when this record's UNIT_NUM equals the entered
     * number. It is cleared after each use and after a failed membership check.
     */
    public Record warehRecord;

    /**
     * Product class record from the class pick dialog; the PROD_CLS_CODE change listener consumes
     * and clears it.
     */
    private Record prodClsRecord = null;

    /**
     * Category record from the category pick frame; the PROD_CAT_ID change listener consumes and
     * clears it.
     */
    private Record prodCatRecord = null;

    /**
     * Required category level. It is read once from the PRODUCT_CATEGORY_LEVEL parameter on the
     * first non-empty category entry and kept for the life of the frame.
     */
    private BigDecimal catLevel = null;

    /**
     * Semicolon-separated unit type codes offered by the option-panel warehouse picker. It is set
     * in prepareData and falls back to "WH".
     */
    private String deliverableTypes;

    /**
     * UNIT_HIER_ID of the selected RCC, or empty when no RCC is selected or found. A non-empty
     * value switches the option warehouse picker to the hierarchy dialog.
     */
    private String unitHierId = "";

    /**
     * STK_PUBL_CTRL of the selected RCC. "P", "C" and "T" select the product, product class and
     * product category branches in validation, listing, flushing and resetView. Any other value,
     * including the initial empty string, gets the product layout in resetView but no required
     * column and no server call.
     */
    private String stkPublCtrl = "";

    /**
     * RCC rows loaded in prepared. They are searched by RCC_ID to get UNIT_HIER_ID and
     * STK_PUBL_CTRL whenever the option RCC changes.
     */
    private RecordSet joinedRecordSet;

    /**
     * Spread view over dataSet. It gets its source only while spread out, and resetView detaches
     * it.
     */
    private TdDataSet expandedDataSet;

    /**
     * Holds the RCC and warehouse chosen in the option panel. Listing, flushing and inserting all
     * read RCC_ID and WAREH_ID from its current row.
     */
    private StorageDataSet optionDataSet;

    /**
     * Lookup source shared by the RCC_NAME pick lists of optionDataSet and dataSet.
     */
    private StorageDataSet rccDataSet;

    private StorageDataSet specDataSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet seasonDataSet;

    private StorageDataSet brandDataSet;

    /**
     * The constructor only builds the UI; rows and pick-list data arrive later through prepareData
     * and prepared. Errors from jbInit are printed rather than thrown, and pack runs either way.
     */
    public RetailCircleProductFrame() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    /**
     * Switches the table between dataSet and the spread view. Turning the spread on wraps dataSet
     * again each time, because resetView detaches the wrapper. The inherited tdDataSet field
     * points at the wrapper only while spread out and is nulled otherwise.
     */
    private void setSpreadOut(boolean spreadOut) {
        if (spreadOut) {
            expandedDataSet.setDataSet(dataSet);
            tdDataSet = expandedDataSet;
            listTable.setDataSet(expandedDataSet);
        } else {
            tdDataSet = null;
            listTable.setDataSet(dataSet);
        }
        // Moving to the current row of whichever data set the table now shows re-syncs the cursor
        // after the swap, before the status line is refreshed.
        listTable.getDataSet().goToRow(listTable.getDataSet().getRow());

        showStatus();
    }

    private void jbInit() throws Exception {
        // optionDataSet holds the option-panel choice; the other six sets are filled in prepared
        // and serve only as pick-list sources.
        optionDataSet = new StorageDataSet();
        rccDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        seasonDataSet = new StorageDataSet();

        // RCC_ID is hidden in the option panel. Its change listener clears the warehouse and
        // reloads the mode whenever the RCC changes.
        Column optRccIdColumn = new Column();
        optRccIdColumn.setModel("RCC.RCC_ID");
        optRccIdColumn.addColumnChangeListener(
                new OptionDataSetRccIdColumnChangeListener());
        optRccIdColumn.setVisible(0);

        Column optRccNameColumn = new Column();
        // Picking a name from rccDataSet copies that row's RCC_ID into this set's RCC_ID. With the
        // last argument true, only names from the list are accepted.
        optRccNameColumn.setPickList(new PickListDescriptor(rccDataSet,
                new String[] { "RCC_ID" }, new String[] { "RCC_NAME" },
                new String[] { "RCC_ID" }, "RCC_NAME", true));
        optRccNameColumn.setModel("RCC.RCC_NAME");

        Column optWarehIdColumn = new Column();
        optWarehIdColumn.setModel("WAREH.WAREH_ID");
        optWarehIdColumn.setVisible(0);

        Column optWarehNumColumn = new Column();
        // WAREH_NUM is the only editable warehouse field in the option panel. Its custom-edit
        // listener opens a picker, and its change listener resolves the number into WAREH_ID and
        // WAREH_NAME.
        optWarehNumColumn.setModel("WAREH.WAREH_NUM");
        optWarehNumColumn.setCustomEditable(true);
        optWarehNumColumn.addColumnCustomEditListener(
                new OptionDataSetWarehNumColumnCustomEditListener());
        optWarehNumColumn.addColumnChangeListener(
                new OptionDataSetWarehNumColumnChangeListener());
        optWarehNumColumn.setHeaderForeground(SystemColor.activeCaption);

        Column optWarehNameColumn = new Column();
        optWarehNameColumn.setModel("WAREH.WAREH_NAME");
        optWarehNameColumn.setEditable(false);

        optionDataSet.setColumns(new Column[] { optRccIdColumn,
                optRccNameColumn, optWarehIdColumn, optWarehNumColumn,
                optWarehNameColumn });
        // optionDataSet is opened here, before the option widgets further down bind to its columns
        // by name.
        optionDataSet.open();

        // Main data set columns. RCC_ID and the warehouse columns are hidden because each new row
        // takes them from the option panel.
        Column rccIdColumn = new Column();
        rccIdColumn.setModel("RCC.RCC_ID");
        rccIdColumn
                .addColumnCustomEditListener(new DataSetRccIdColumnCustomEditListener());
        rccIdColumn.addColumnChangeListener(
                new DataSetRccIdColumnChangeListener());
        rccIdColumn.setVisible(0);

        Column rccNameColumn = new Column();
        rccNameColumn.setVisible(0);
        rccNameColumn.setPickList(
                new PickListDescriptor(rccDataSet, new String[] { "RCC_ID" },
                        new String[] { "RCC_NAME" }, new String[] { "RCC_ID" },
                        "RCC_NAME", true));
        rccNameColumn.setModel("RCC.RCC_NAME");

        Column warehIdColumn = new Column();
        warehIdColumn.setModel("WAREH.WAREH_ID");
        warehIdColumn.setVisible(0);

        // WAREH_NUM is hidden in the table, but it keeps its own picker and change listener for
        // rows edited here.
        Column warehNumColumn = new Column();
        warehNumColumn.setVisible(0);
        warehNumColumn.setModel("WAREH.WAREH_NUM");
        warehNumColumn.setCustomEditable(true);
        warehNumColumn.addColumnCustomEditListener(
                new DataSetWarehNumColumnCustomEditListener());
        warehNumColumn.addColumnChangeListener(
                new DataSetWarehNumColumnChangeListener());

        Column warehNameColumn = new Column();
        warehNameColumn.setVisible(0);
        warehNameColumn.setModel("WAREH.WAREH_NAME");
        warehNameColumn.setEditable(false);

        // Hidden id columns such as PROD_ID, PROD_CLS_ID and SPEC_GRP_ID are filled by the change
        // listeners of the visible code columns, not typed by the user.
        Column rccProdIdColumn = new Column();
        rccProdIdColumn.setVisible(0);
        rccProdIdColumn.setModel("RCC_PROD.PROD_ID");

        Column prodCodeColumn = new Column();
        // PROD_CODE accepts typed codes and also opens ProductSelectDialog. Its change listener
        // fills the product, class, color, spec and edition columns from the resolved record.
        prodCodeColumn.setCustomEditable(true);
        prodCodeColumn.addColumnChangeListener(
                new DataSetProdCodeColumnChangeListener());
        prodCodeColumn.addColumnCustomEditListener(
                new DataSetProdCodeColumnCustomEditListener());
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column prodNameColumn = new Column();
        prodNameColumn.setEditable(false);
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column rccProdClsIdColumn = new Column();
        rccProdClsIdColumn.setVisible(0);
        rccProdClsIdColumn.setModel("RCC_PROD_CLS.PROD_CLS_ID");

        // PROD_CLS_CODE is the row key column in mode "C". Its listener fills PROD_NAME and
        // SPEC_GRP_ID, and also COLOR_ID and EDITION when the class fixes them.
        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setCustomEditable(true);
        prodClsCodeColumn.addColumnCustomEditListener(
                new DataSetProdClsCodeColumnCustomEditListener());
        prodClsCodeColumn.addColumnChangeListener(
                new DataSetProdClsCodeColumnChangeListener());
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodCatIdColumn = new Column();
        // PROD_CAT_ID is typed or picked directly. Its change listener checks it against the
        // configured category level.
        prodCatIdColumn.setCustomEditable(true);
        prodCatIdColumn.addColumnCustomEditListener(
                new DataSetProdCatIdColumnCustomEditListener());
        prodCatIdColumn.addColumnChangeListener(
                new DataSetProdCatIdColumnChangeListener());
        prodCatIdColumn.setModel("RCC_PROD_CAT.PROD_CAT_ID");

        Column prodCatNameColumn = new Column();
        prodCatNameColumn.setEditable(false);
        prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

        // STK_PUBL_RATE is the value kept per row, and the only value column left editable in the
        // spread view.
        Column stkPublRateColumn = new Column();
        stkPublRateColumn.setModel("RCC_PROD.STK_PUBL_RATE");

        Column prodColorIdColumn = new Column();
        prodColorIdColumn.setVisible(0);
        prodColorIdColumn.setModel("PRODUCT.COLOR_ID");

        Column colorCodeColumn = new Column();
        colorCodeColumn.setCustomEditable(true);
        colorCodeColumn.setVisible(0);
        // Color code and name both link to colorDataSet through COLOR_ID, so setting COLOR_ID is
        // enough for both to display.
        colorCodeColumn.setPickList(
                new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                        new String[] { "COLOR_CODE" },
                        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column colorNameColumn = new Column();
        colorNameColumn.setPickList(
                new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                        new String[] { "COLOR_NAME" },
                        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        colorNameColumn.setModel("COLOR.COLOR_NAME");
        colorNameColumn.setEditable(false);

        Column editionColumn = new Column();
        editionColumn.setEditable(false);
        editionColumn.setModel("PRODUCT.EDITION");
        editionColumn.setVisible(0);

        Column editionDescColumn = new Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDescColumn.setEditable(false);
        // The edition pick list maps the code table's CODE onto this set's EDITION column and
        // shows DESCRIPTION; editionDataSet holds the EDITION code table.
        editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column specGrpIdColumn = new Column();
        specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        specGrpIdColumn.setVisible(0);

        Column specIdColumn = new Column();
        specIdColumn.setVisible(0);
        specIdColumn.setModel("SPEC.SPEC_ID");

        // All three spec pick lists key on SPEC_ID into specDataSet, so setting SPEC_ID lets code,
        // number and name display together.
        Column specCodeColumn = new Column();
        specCodeColumn.setModel("SPEC.SPEC_CODE");
        specCodeColumn.setPickList(
                new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                        new String[] { "SPEC_CODE" },
                        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);

        Column specNumColumn = new Column();
        specNumColumn.setModel("SPEC.SPEC_NUM");
        specNumColumn.setPickList(
                new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                        new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
                        "SPEC_NUM", true));
        specNumColumn.setVisible(0);

        Column specNameColumn = new Column();
        specNameColumn.setVisible(0);
        specNameColumn.setPickList(
                new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                        new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
                        "SPEC_NAME", true));
        specNameColumn.setModel("SPEC.SPEC_NAME");

        Column brandIdColumn = new Column();
        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");

        // Brand, year and season columns stay hidden; brand and season names are looked up through
        // brandDataSet and seasonDataSet.
        Column brandNameColumn = new Column();
        brandNameColumn.setModel("BRAND.BRAND_NAME");
        brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
                new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        brandNameColumn.setVisible(0);

        Column yearValColumn = new Column();
        yearValColumn.setVisible(0);
        yearValColumn.setModel("PROD_CLS.YEAR_VAL");

        Column seasonColumn = new Column();
        seasonColumn.setModel("PROD_CLS.SEASON");
        seasonColumn.setVisible(0);

        Column seasonDescColumn = new Column();
        seasonDescColumn.setCalcType(3);
        // Like the edition pick list, this maps the code table's CODE onto the SEASON column.
        seasonDescColumn.setPickList(
                new PickListDescriptor(seasonDataSet, new String[] { "CODE" },
                        new String[] { "DESCRIPTION" }, new String[] { "SEASON" },
                        "DESCRIPTION", true));
        seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");
        seasonDescColumn.setVisible(0);

        // The array order fixes the order of columns in the table. resetView later shows or hides
        // the code and name columns for each mode.
        dataSet.setColumns(new Column[] { rccIdColumn, rccNameColumn,
                warehIdColumn, warehNumColumn, warehNameColumn,
                rccProdIdColumn, prodCodeColumn, rccProdClsIdColumn,
                prodClsCodeColumn, prodNameColumn, prodCatIdColumn,
                prodCatNameColumn, prodColorIdColumn, colorCodeColumn,
                colorNameColumn, editionColumn, editionDescColumn, specIdColumn,
                specGrpIdColumn, specCodeColumn, specNumColumn, specNameColumn,
                stkPublRateColumn, brandIdColumn, brandNameColumn,
                yearValColumn, seasonColumn, seasonDescColumn });
        // The edit listener blocks inserts while the option panel is incomplete and seeds each new
        // row from it.
        dataSet.addEditListener(new DataSetEditListener());
        dataSet.open();

        // Created once and reused; it gets a source data set only when spread out. Its
        // keys-validate listener turns the spread view's key values back into a PROD_CODE.
        expandedDataSet = new TdDataSet();
        expandedDataSet
                .addKeysValidateListener(new TdDataSetTdKeysValidateListener());

        setTitle(bundle.getString("RETAIL_CIRCLE_PRODUCT"));

        // Example: with a row height of 20 pixels, the list pane asks for 900 by 300 pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 45, listTable.getRowHeight() * 15));

        // The spread checkbox is added after a separator on the inherited toolbar and starts
        // unchecked.
        mainToolBar.addSeparator();
        spreadCheckBox = new JCheckBox();
        spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
        spreadCheckBox.setText(
                DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadCheckBox.setSelected(false);
        mainToolBar.add(spreadCheckBox);

        titlePanel.setBorder(
                new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                        null, null));
        // GridBagLayout rowHeights and columnWidths are minimums. Components sit in columns 1, 2,
        // 4, 5, 7, 8 and 9, so the empty columns 0, 3 and 6 keep 5-pixel gaps between the label
        // groups.
        GridBagLayout layout = new GridBagLayout();
        layout.rowHeights = new int[] { 5, 5 };
        layout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
        titlePanel.setLayout(layout);

        rccLabel = new JLabel();
        rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
        titlePanel.add(rccLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        rccComboBox = new JdbComboBox();
        // The eight-character prototype value sizes the combo box without measuring every RCC
        // name.
        rccComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        // The combo box edits RCC_NAME of optionDataSet, so a choice passes through the RCC pick
        // list into RCC_ID.
        rccComboBox.setDataSet(optionDataSet);
        rccComboBox.setColumnName("RCC_NAME");
        titlePanel.add(rccComboBox,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        warehNumLabel = new JLabel();
        warehNumLabel.setText(
                DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        titlePanel.add(warehNumLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // The number field and the find button share a BorderLayout panel, so the button sits
        // against the field's right edge.
        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        titlePanel.add(warehNumPanel,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        warehNumField = new JdbTextField();
        warehNumField.setColumns(8);
        warehNumField.setDataSet(optionDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);

        warehFindButton = new JdbButton();
        warehFindButton.setDataSet(optionDataSet);
        warehFindButton.setColumnName("WAREH_NUM");
        warehFindButton.setMargin(new Insets(0, 0, 0, 0));
        warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehFindButton, BorderLayout.EAST);

        warehNameLabel = new JLabel();
        warehNameLabel.setText(
                DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        titlePanel.add(warehNameLabel,
                new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Read-only; WAREH_NAME is written only by the WAREH_NUM change listener.
        warehNameField = new JdbTextField();
        warehNameField.setColumns(8);
        warehNameField.setDataSet(optionDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setEditable(false);
        // A weight of 1.0 lets the name field share spare horizontal space with the button panel.
        titlePanel.add(warehNameField,
                new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        titlePanel.add(buttonPanel,
                new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * The nine slots are a contract with prepared, which casts each one by index. Slot 0 is the
     * joined RCC set, slots 1 to 3 are the spec values, captions and default number for the spread
     * view, and slots 4 to 8 are pick-list sources. Reordering one side without the other breaks
     * the casts.
     */
    protected Object prepareData() throws Exception {
        entityClass = RetailCircleProduct.class;
        Object[] data = new Object[9];
        data[0] = RetailCircleHelper.getJoinedRecordSet();
        data[1] = SpecHelper.getSpecValues();
        data[2] = SpecHelper.getSpecCaptions();
        data[3] = SpecHelper.getDefaultSpecNumber();
        data[4] = SpecHelper.getRecordSet();
        data[5] = ColorHelper.getRecordSet();
        data[6] = SysCodeHelper.getRecordSet("EDITION");
        data[7] = SysCodeHelper.getRecordSet("SEASON");
        data[8] = BrandHelper.getRecordSet();

        // The DELIVERABLE_WAREHOUSE_TYPES parameter is read as a patterned table and queried with
        // the key shown. A match may list several types separated by "|".
        PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
                SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"));
        deliverableTypes = patternedCodeTable.get(
                new String[] { "CDO" },
                null);
        // Example: "A|B" becomes "A;B", the form the warehouse picker splits on. A missing or
        // empty value falls back to "WH".
        if (deliverableTypes != null && deliverableTypes.length() > 0) {
            deliverableTypes = deliverableTypes.replaceAll("\\|", ";");
        } else {
            deliverableTypes = "WH";
        }

        return data;
    }

    /**
     * Receives the array from prepareData. joinedRecordSet keeps the same record set that was
     * copied into rccDataSet, so the pick list and the RCC lookup read the same rows.
     */
    protected void prepared(Object data) {
        Object[] dataObjects = (Object[]) data;

        DataSetHelper.loadFromRecordSet(rccDataSet, (RecordSet) dataObjects[0]);
        joinedRecordSet = (RecordSet) dataObjects[0];
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) dataObjects[4]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) dataObjects[5]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) dataObjects[6]);
        DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet) dataObjects[7]);
        DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) dataObjects[8]);

        // These header settings group spec columns under SPEC_GRP_ID in the table header.
        listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Configures the spread view with slots 1 to 3 of prepareData. SPEC_NUM is the spread key,
        // and STK_PUBL_RATE is the only value column enabled for editing.
        expandedDataSet.setValueColumns(new String[] { "STK_PUBL_RATE=#S" });
        expandedDataSet.setEnabledValueColumns(new String[] { "STK_PUBL_RATE" });
        expandedDataSet.setExpandedKeyValues((ArrayList) dataObjects[1]);
        expandedDataSet.setExpandedKeyCaptions((HashMap) dataObjects[2]);
        expandedDataSet.setExpandedKeyName("SPEC_NUM");
        expandedDataSet.setDefaultExpandedKeyValue((Variant) dataObjects[3]);

        // With at least one RCC, the first is preselected. resetView runs either way, so keys and
        // columns match the current STK_PUBL_CTRL, which stays empty when nothing is selected.
        if (rccDataSet.rowCount() > 0) {
            rccComboBox.setSelectedIndex(0);
        }
        resetView();
    }

    /**
     * Each flag comes from its own permission code checked against Global.UNKNOWN_ID, so the
     * rights apply to the window as a whole. The same holder is passed to all four calls.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder resultHolder = new VariantHolder();
        canView = SysUserPaHelper.validate(null,
                "RETAIL_CIRCLE_PRODUCT_VIEW", Global.UNKNOWN_ID,
                resultHolder);
        canInsert = SysUserPaHelper.validate(null,
                "RETAIL_CIRCLE_PRODUCT_ADD", Global.UNKNOWN_ID,
                resultHolder);
        canModify = SysUserPaHelper.validate(null,
                "RETAIL_CIRCLE_PRODUCT_MODIFY", Global.UNKNOWN_ID,
                resultHolder);
        canDelete = SysUserPaHelper.validate(null,
                "RETAIL_CIRCLE_PRODUCT_DELETE", Global.UNKNOWN_ID,
                resultHolder);
    }

    /**
     * The required column follows the mode: "P" needs PROD_CODE, "C" needs PROD_CLS_CODE and "T"
     * needs PROD_CAT_ID. trim makes a blank code count as empty. Any other mode requires none of
     * them.
     */
    protected void validateData(ReadWriteRow rowBuffer, ReadRow oldRowBuffer)
            throws Exception {
        if (stkPublCtrl
                .equals("P")) {
            if (rowBuffer.getString("PROD_CODE").trim().length() == 0)
                throw new ColumnRequiredException(
                        rowBuffer.getColumn("PROD_CODE"), listTable);
        } else if (stkPublCtrl
                .equals("C")) {
            if (rowBuffer.getString("PROD_CLS_CODE").trim().length() == 0)
                throw new ColumnRequiredException(
                        rowBuffer.getColumn("PROD_CLS_CODE"), listTable);
        } else if (stkPublCtrl
                .equals("T"))
            if (rowBuffer.getString("PROD_CAT_ID").trim().length() == 0)
                throw new ColumnRequiredException(
                        rowBuffer.getColumn("PROD_CAT_ID"), listTable);
    }

    /**
     * Lists rows for the option panel's RCC and warehouse. Both must be set, and a WAREH_ID equal
     * to zero counts as missing. Focus moves to the empty control before the error is thrown, so
     * the user lands on it.
     */
    @Override
    protected Object listEntity(Object input) throws Exception {
        String rccId = optionDataSet.getString("RCC_ID");
        BigDecimal warehId = optionDataSet.getBigDecimal("WAREH_ID");
        if (rccId == null || rccId.length() == 0) {
            rccComboBox.requestFocusInWindow();
            throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            new Object[] { DataModel.getDefault().getCaption("RCC.RCC_ID") }));
        }
        if (warehId == null || warehId.compareTo(BigDecimal.ZERO) == 0) {
            warehNumField.requestFocusInWindow();
            throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }));
        }

        // A new RMI stub is created on each call over the default consumer's session.
        RetailCircleProduct retailCircleProduct = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                        .newStub(RetailCircleProduct.class);

        // The data holder starts with an empty RecordSet. So when STK_PUBL_CTRL is none of "P",
        // "C" or "T", no server call is made and an empty set is returned.
        VariantHolder dataSetVariantHolder = new VariantHolder();
        dataSetVariantHolder.value = new RecordSet();
        VariantHolder messageVariantHolder = new VariantHolder();
        // Each mode calls its own server method. A false result throws the server's message
        // instead of returning rows.
        if (stkPublCtrl.equals("P")) {
            if (!retailCircleProduct.listProduct(rccId, warehId, input,
                    dataSetVariantHolder, messageVariantHolder))
                throw new Exception((String) messageVariantHolder.value);
        } else if (stkPublCtrl.equals("C")) {
            if (!retailCircleProduct.listProductClass(rccId, warehId, input,
                    dataSetVariantHolder, messageVariantHolder))
                throw new Exception((String) messageVariantHolder.value);

        } else if (stkPublCtrl.equals("T"))
            if (!retailCircleProduct.listProductCatogory(rccId, warehId, input,
                    dataSetVariantHolder, messageVariantHolder))
                throw new Exception((String) messageVariantHolder.value);

        return (RecordSet) dataSetVariantHolder.value;
    }

    /**
     * Sends input to the server for the current RCC and warehouse, after the same option checks as
     * listEntity. It returns whatever the server places in the data holder.
     */
    protected Object flushEntity(Object input) throws Exception {
        String rccId = optionDataSet.getString("RCC_ID");
        BigDecimal warehId = optionDataSet.getBigDecimal("WAREH_ID");
        if (rccId == null || rccId.length() == 0) {
            rccComboBox.requestFocusInWindow();
            throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            new Object[] { DataModel.getDefault().getCaption("RCC.RCC_ID") }));
        }
        if (warehId == null || warehId.compareTo(BigDecimal.ZERO) == 0) {
            warehNumField.requestFocusInWindow();
            throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }));
        }

        RetailCircleProduct retailCircleProduct = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                        .newStub(RetailCircleProduct.class);

        // Unlike in listEntity, the data holder is not prefilled. A mode other than "P", "C" or
        // "T" returns the holder's initial value without calling the server.
        VariantHolder dataSetVariantHolder = new VariantHolder();
        VariantHolder messageVariantHolder = new VariantHolder();

        if (stkPublCtrl.equals("P")) { // 按产品
            if (!retailCircleProduct.flushProduct(rccId, warehId, input,
                    dataSetVariantHolder, messageVariantHolder))
                throw new Exception((String) messageVariantHolder.value);

        } else if (stkPublCtrl.equals("C")) {// 按产品类
            if (!retailCircleProduct.flushProductClass(rccId, warehId, input,
                    dataSetVariantHolder, messageVariantHolder))
                throw new Exception((String) messageVariantHolder.value);
        } else if (stkPublCtrl.equals("T")) {// 按产品分类
            if (!retailCircleProduct.flushProductCatogory(rccId, warehId, input,
                    dataSetVariantHolder, messageVariantHolder))
                throw new Exception((String) messageVariantHolder.value);
        }

        return dataSetVariantHolder.value;
    }

    /**
     * Rebuilds the view for the current STK_PUBL_CTRL. The table and spread view are detached
     * before dataSet is emptied and the modified flag is cleared, so the new layout starts with no
     * rows and nothing pending.
     */
    private void resetView() {
        listTable.setDataSet(null);
        expandedDataSet.setDataSet(null);
        dataSet.empty();
        setModified(false);

        // In each mode, keyColumns and uniqueColumns end with the id of the chosen level, and the
        // filter panel switches schema. Only the code and name columns of that level stay visible,
        // except that "C" also keeps PROD_NAME, which the class record supplies.
        if (stkPublCtrl.equals("P")) { // 按产品
            keyColumns = new String[] { "RCC_ID", "WAREH_ID", "PROD_ID" };
            uniqueColumns = new String[] { "RCC_ID", "WAREH_ID", "PROD_ID" };
            dataSetFilterPanel.clearFilter();
            dataSetFilterPanel.setSchema("PRODUCT");
            dataSet.getColumn("PROD_CODE")
                    .setVisible(1);
            dataSet.getColumn("PROD_NAME")
                    .setVisible(1);
            dataSet.getColumn("COLOR_NAME")
                    .setVisible(1);
            dataSet.getColumn("EDITION_DESC")
                    .setVisible(1);
            dataSet.getColumn("PROD_CLS_CODE")
                    .setVisible(0);
            dataSet.getColumn("PROD_CAT_ID")
                    .setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME")
                    .setVisible(0);
        } else if (stkPublCtrl.equals("C")) {// 按产品类
            keyColumns = new String[] { "RCC_ID", "WAREH_ID", "PROD_CLS_ID" };
            uniqueColumns = new String[] { "RCC_ID", "WAREH_ID", "PROD_CLS_ID" };
            dataSetFilterPanel.clearFilter();
            dataSetFilterPanel.setSchema("PROD_CLASS");
            dataSet.getColumn("PROD_CODE")
                    .setVisible(0);
            dataSet.getColumn("PROD_NAME")
                    .setVisible(1);
            dataSet.getColumn("COLOR_NAME")
                    .setVisible(0);
            dataSet.getColumn("EDITION_DESC")
                    .setVisible(0);
            dataSet.getColumn("PROD_CLS_CODE")
                    .setVisible(1);
            dataSet.getColumn("PROD_CAT_ID")
                    .setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME")
                    .setVisible(0);
        } else if (stkPublCtrl.equals("T")) {// 按产品分类
            keyColumns = new String[] { "RCC_ID", "WAREH_ID", "PROD_CAT_ID" };
            uniqueColumns = new String[] { "RCC_ID", "WAREH_ID",
                    "PROD_CAT_ID" };
            dataSetFilterPanel.clearFilter();
            dataSetFilterPanel.setSchema("PROD_CAT");

            dataSet.getColumn("PROD_CODE")
                    .setVisible(0);
            dataSet.getColumn("PROD_NAME")
                    .setVisible(0);
            dataSet.getColumn("COLOR_NAME")
                    .setVisible(0);
            dataSet.getColumn("EDITION_DESC")
                    .setVisible(0);
            dataSet.getColumn("PROD_CLS_CODE")
                    .setVisible(0);
            dataSet.getColumn("PROD_CAT_ID")
                    .setVisible(1);
            dataSet.getColumn("PROD_CAT_NAME")
                    .setVisible(1);
        } else {
            // Any other value, including empty when no RCC is chosen or found, gets the same
            // layout as "P".
            keyColumns = new String[] { "RCC_ID", "WAREH_ID", "PROD_ID" };
            uniqueColumns = new String[] { "RCC_ID", "WAREH_ID", "PROD_ID" };
            dataSetFilterPanel.clearFilter();
            dataSetFilterPanel.setSchema("PRODUCT");
            dataSet.getColumn("PROD_CODE")
                    .setVisible(1);
            dataSet.getColumn("PROD_NAME")
                    .setVisible(1);
            dataSet.getColumn("COLOR_NAME")
                    .setVisible(1);
            dataSet.getColumn("EDITION_DESC")
                    .setVisible(1);
            dataSet.getColumn("PROD_CLS_CODE")
                    .setVisible(0);
            dataSet.getColumn("PROD_CAT_ID")
                    .setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME")
                    .setVisible(0);
        }
        // Conditions and sort items are cleared, and the advanced filter items are rebuilt after
        // the column visibility above has changed.
        conditionItems.clear();
        sortItems.clear();
        buildAdvancedFilterItems();

        // Spread keys are set only in mode "P". They name PROD_CLS_CODE, COLOR_CODE, EDITION and
        // SPEC_NUM, the same four values the keys-validate listener joins into a PROD_CODE. In
        // other modes the checkbox is unchecked and hidden.
        if (stkPublCtrl
                .equals("P")) { // 按产品
            expandedDataSet
                    .setKeyColumns(new String[] {
                            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
                            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
            spreadCheckBox.setVisible(true);
        } else {
            spreadCheckBox.setSelected(false);
            spreadCheckBox.setVisible(false);
        }
        // isShowing is false while the checkbox is hidden or the window is not displayed, so the
        // spread view comes on only when the visible box is checked. setSpreadOut also gives the
        // table back the data set detached at the top of this method.
        setSpreadOut(spreadCheckBox.isShowing() && spreadCheckBox.isSelected());
        listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    }

    /**
     * Ties each new row of dataSet to the option-panel choice.
     */
    private class DataSetEditListener extends EditAdapter {
        /**
         * After insertion, the new row takes RCC_ID and WAREH_NUM from optionDataSet. The number
         * is copied rather than WAREH_ID because the WAREH_NUM change listener is what derives
         * WAREH_ID and WAREH_NAME from a number.
         */
        @Override
        public void inserted(DataSet set) {
            super.inserted(set);
            set.setString("RCC_ID",
                    optionDataSet.getString("RCC_ID"));
            set.setString("WAREH_NUM",
                    optionDataSet.getString("WAREH_NUM"));
        }

        /**
         * Blocks the insert when the RCC or the warehouse is missing, with the same checks and
         * focus moves as listEntity.
         */
        @Override
        public void inserting(DataSet dataSet) throws Exception {
            super.inserting(dataSet);
            String rccId = optionDataSet.getString("RCC_ID");
            BigDecimal warehId = optionDataSet.getBigDecimal("WAREH_ID");
            if (rccId == null || rccId.length() == 0) {
                rccComboBox.requestFocusInWindow();
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                new Object[] { DataModel.getDefault().getCaption("RCC.RCC_ID") }));
            }
            if (warehId == null || warehId.compareTo(BigDecimal.ZERO) == 0) {
                warehNumField.requestFocusInWindow();
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }));
            }
        }
    }

    /**
     * Keeps the option warehouse consistent with the option RCC.
     */
    private class OptionDataSetRccIdColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * With no warehouse chosen there is nothing to check, and a null RCC simply clears the
         * warehouse. Otherwise the server is asked whether the current WAREH_ID belongs to the new
         * RCC, and WAREH_NUM is cleared if not.
         */
        public void validate(DataSet set, Column column, Variant value)
                throws Exception {
            if (set.isNull("WAREH_NUM")) {
                return;
            }

            if (value.isNull()) {
                set.setAssignedNull("WAREH_NUM");
                return;
            }

            RetailCircle retailCircle = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);
            VariantHolder resultHolder = new VariantHolder();
            if (!retailCircle.isWarehouseMember(value.getString(),
                    set.getBigDecimal("WAREH_ID"), resultHolder)) {
                set.setAssignedNull("WAREH_NUM");
            }
        }

        /**
         * After any non-null RCC change, the warehouse is cleared, the rows of dataSet are
         * dropped, and UNIT_HIER_ID and STK_PUBL_CTRL are looked up again. Both stay empty when
         * joinedRecordSet is empty or has no row for the RCC. resetView runs even for a null
         * value.
         */
        public void changed(DataSet dataSet, Column column, Variant value) {
            if (!value.isNull()) {
                dataSet.setAssignedNull("WAREH_NUM");
                // The qualified name is needed because the parameter named dataSet shadows the
                // frame's field.
                RetailCircleProductFrame.this.dataSet.empty();
                unitHierId = "";
                stkPublCtrl = "";
                if (joinedRecordSet.recordCount() > 0) {
                    int row = joinedRecordSet.locate(0, "RCC_ID",
                            value.getString(), 32);
                    if (row >= 0) {
                        unitHierId = joinedRecordSet.getRecord(row)
                                .getField("UNIT_HIER_ID").getString();
                        stkPublCtrl = joinedRecordSet.getRecord(row)
                                .getField("STK_PUBL_CTRL").getString();
                    }
                }
            }

            resetView();
        }
    }

    /**
     * Opens the warehouse picker for the option panel. An RCC must be chosen first; otherwise
     * focus goes to the combo box and a required-column error is thrown.
     */
    private class OptionDataSetWarehNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            if (set.isNull("RCC_ID") || set.getString("RCC_ID").length() == 0) {
                rccComboBox.requestFocusInWindow();
                throw new ColumnRequiredException(set.getColumn("RCC_ID"),
                        rccComboBox);
            } else {
                RecordSet selectedResult = null;
                BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                        .getEnv("OWNER_ID");
                // With a UNIT_HIER_ID the hierarchy dialog is used, and its first type list adds
                // "VE" to the deliverable types. Example: deliverableTypes "WH" gives {"WH", "VE"}
                // and {"WH"}. The permission code depends on whether a new row is being edited.
                if (unitHierId.length() != 0) {
                    selectedResult = SysHierarchyUnitSelectDialog.select(
                            RetailCircleProductFrame.this, ownerId, unitHierId,
                            deliverableTypes.concat(";").concat("VE").split(";"),
                            deliverableTypes.split(";"), false,
                            set.isEditingNewRow()
                                    ? "RETAIL_CIRCLE_PRODUCT_ADD"
                                    : "RETAIL_CIRCLE_PRODUCT_MODIFY");
                } else {
                    // Without a hierarchy, units of the owner in the OWNER_ID environment value
                    // are offered, with deliverableTypes passed as one semicolon-separated string.
                    selectedResult = SysOwnerUnitSelectDialog.select(
                            RetailCircleProductFrame.this, ownerId,
                            deliverableTypes, null, false, true,
                            set.isEditingNewRow()
                                    ? "RETAIL_CIRCLE_PRODUCT_ADD"
                                    : "RETAIL_CIRCLE_PRODUCT_MODIFY");
                }
                // The picked record is cached in warehRecord so the change listener can use it
                // without a second server lookup, and its UNIT_NUM becomes the column value.
                // Cancelling returns null.
                if (selectedResult != null) {
                    warehRecord = selectedResult.getRecord(0);
                    Variant value = new Variant(Variant.STRING);
                    value.setString(
                            warehRecord.getField("UNIT_NUM").getString());
                    return value;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Resolves the option panel's WAREH_NUM into WAREH_ID and WAREH_NAME.
     */
    private class OptionDataSetWarehNumColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value)
                throws Exception {
            // An empty number is stored as assigned null, and the id and name are cleared with it.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                set.setAssignedNull("WAREH_ID");
                set.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder resultRecordSetHolder = new VariantHolder();
                resultRecordSetHolder.value = new TransientRecordSet();
                VariantHolder messageVariantHolder = new VariantHolder();
                // Unless the number matches the cached pick, it is looked up as a "WH" unit of the
                // current owner, and the value is replaced by the server's UNIT_NUM. Lookup
                // failures become a DataAwareException tied to this column and the list table.
                if (warehRecord == null || !warehRecord.getField("UNIT_NUM")
                        .getString().equals(value.getString())) {
                    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID");
                    try {
                        if (!SysUnitHelper.get(ownerId, value.toString(),
                                "WH", true,
                                RetailCircleProductFrame.this,
                                resultRecordSetHolder, messageVariantHolder)) {
                            throw new Exception(
                                    (String) messageVariantHolder.value);
                        }
                        warehRecord = ((RecordSet) resultRecordSetHolder.value)
                                .getRecord(0);
                        value.setString(
                                warehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception ex) {
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                ex.getMessage(), column, listTable);
                    }
                }
                // The warehouse must also belong to the option RCC. Otherwise the cache is dropped
                // and the value is rejected with MSG_INVALID_OBJECT, naming the entered number.
                RetailCircle retailCircle = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                                .newStub(RetailCircle.class);
                if (!retailCircle.isWarehouseMember(set.getString("RCC_ID"),
                        warehRecord.getField("UNIT_ID").getNumber(),
                        messageVariantHolder)) {
                    warehRecord = null;
                    throw new Exception(MessageFormat
                            .format(DataModel.getDefault().getSentence(
                                            "MSG_INVALID_OBJECT"),
                                    new Object[] {
                                            DataModel.getDefault().getCaption("WAREH.WAREH_NUM"),
                                            value.getString() }));
                }
                // Only a warehouse that passed both checks reaches WAREH_ID and WAREH_NAME.
                // Clearing warehRecord afterwards forces the next typed number to be looked up
                // again.
                set.setBigDecimal("WAREH_ID",
                        warehRecord.getField("UNIT_ID").getNumber());
                set.setString("WAREH_NAME", warehRecord
                        .getField("UNIT_NAME").getString());
                warehRecord = null;
            }
        }
    }

    /**
     * Maps the key values of a spread-view row to a single product and writes its PROD_CODE into
     * the underlying data set.
     */
    private class TdDataSetTdKeysValidateListener
            implements TdKeysValidateListener {
        public void validate(TdDataSet tdDataSet, ReadWriteRow keysRowBuffer) {
            // Without both PROD_CLS_CODE and SPEC_NUM no product can be named, so PROD_CODE of the
            // underlying data set is cleared.
            if (keysRowBuffer.getString("PROD_CLS_CODE").length() == 0
                    || keysRowBuffer.getString("SPEC_NUM").length() == 0) {
                tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }

            VariantHolder resultRecordSetHolder = new VariantHolder();
            resultRecordSetHolder.value = new TransientRecordSet();
            VariantHolder messageVariantHolder = new VariantHolder();
            try {
                // The product is looked up by class code, color code, "#" plus the spec number,
                // and edition. Example: SPEC_NUM "3" is sent as "#3". Any failure is rethrown as a
                // DataSetException with the same message.
                if (!ProductHelper.getByNumber(new Object[] {
                        keysRowBuffer.getString("PROD_CLS_CODE"),
                        keysRowBuffer.getString("COLOR_CODE"),
                        new StringBuilder("#")
                                .append(keysRowBuffer.getString("SPEC_NUM"))
                                .toString(),
                        keysRowBuffer.getString("EDITION") }, false, null,
                        resultRecordSetHolder, messageVariantHolder)) {
                    throw new Exception((String) messageVariantHolder.value);
                }
                // prodRecord is left set. If the PROD_CODE change listener then validates this
                // value, it finds a matching cached record and fills the ids without a second
                // lookup.
                prodRecord = ((RecordSet) resultRecordSetHolder.value)
                        .getRecord(0);
                tdDataSet.getDataSet().setString("PROD_CODE", prodRecord
                        .getField("PROD_CODE").getString());
            } catch (Exception e) {
                throw new DataSetException(e.getMessage());
            }
        }
    }

    /**
     * Picks an RCC through a new RetailCircleFrame and returns its RCC_ID, or null when cancelled.
     */
    private class DataSetRccIdColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            RetailCircleFrame retailCircleFrame = new RetailCircleFrame();
            RecordSet selectedResult = retailCircleFrame
                    .select(RetailCircleProductFrame.this, null, false);
            if (selectedResult != null) {
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedResult.getRecord(0)
                        .getField("RCC_ID").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Applies the same membership check as the option panel's RCC listener to a row of dataSet.
     * Unlike the option listener, it has no changed step.
     */
    private class DataSetRccIdColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value)
                throws Exception {
            if (set.isNull("WAREH_NUM")) {
                return;
            }

            if (value.isNull()) {
                set.setAssignedNull("WAREH_NUM");
                return;
            }

            RetailCircle retailCircle = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);

            VariantHolder resultHolder = new VariantHolder();
            if (!retailCircle.isWarehouseMember(value.getString(),
                    set.getBigDecimal("WAREH_ID"), resultHolder)) {
                set.setAssignedNull("WAREH_NUM");
            }
        }
    }

    /**
     * Row-level warehouse picker. It offers only "WH" units of the current owner, passes no
     * permission code, and caches the choice in the shared warehRecord.
     */
    private class DataSetWarehNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");
            RecordSet selectedResult = SysOwnerUnitSelectDialog.select(
                    RetailCircleProductFrame.this, ownerId,
                    "WH", null, false, true);
            if (selectedResult != null) {
                warehRecord = selectedResult.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(
                        warehRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves a row's WAREH_NUM the same way as the option panel listener, but without the RCC
     * membership check. So here any "WH" unit of the owner that the lookup returns is accepted.
     */
    private class DataSetWarehNumColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value)
                throws Exception {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                set.setAssignedNull("WAREH_ID");
                set.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder resultRecordSetHolder = new VariantHolder();
                resultRecordSetHolder.value = new TransientRecordSet();
                VariantHolder messageVariantHolder = new VariantHolder();
                if (warehRecord == null || !warehRecord.getField("UNIT_NUM")
                        .getString().equals(value.getString())) {
                    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID");
                    try {
                        if (!SysUnitHelper.get(ownerId, value.toString(),
                                "WH", true,
                                RetailCircleProductFrame.this,
                                resultRecordSetHolder, messageVariantHolder)) {
                            throw new Exception((String) messageVariantHolder.value);
                        }
                        warehRecord = ((RecordSet) resultRecordSetHolder.value)
                                .getRecord(0);
                        value.setString(
                                warehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception ex) {
                        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                ex.getMessage(), column, listTable);
                    }
                }
                set.setBigDecimal("WAREH_ID",
                        warehRecord.getField("UNIT_ID").getNumber());
                set.setString("WAREH_NAME", warehRecord
                        .getField("UNIT_NAME").getString());
                warehRecord = null;
            }
        }
    }

    /**
     * Product picker. The chosen record is cached in prodRecord for the PROD_CODE change listener.
     */
    private class DataSetProdCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            RecordSet selectedResult = ProductSelectDialog
                    .select(RetailCircleProductFrame.this, null, false, false);

            if (selectedResult != null) {
                prodRecord = selectedResult.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(
                        prodRecord.getField("PROD_CODE").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves PROD_CODE into the product's ids and descriptive columns.
     */
    private class DataSetProdCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value)
                throws Exception {
            String prodCode = value.getString();
            // Clearing the code clears all eight dependent columns, so no class, color, spec or
            // edition from an earlier product stays on the row.
            if (prodCode.length() == 0) {
                set.setAssignedNull("PROD_ID");
                set.setAssignedNull("PROD_CLS_ID");
                set.setAssignedNull("PROD_CLS_CODE");
                set.setAssignedNull("PROD_NAME");
                set.setAssignedNull("SPEC_GRP_ID");
                set.setAssignedNull("COLOR_ID");
                set.setAssignedNull("SPEC_ID");
                set.setAssignedNull("EDITION");
                return;
            }
            // A cached record is reused only when its code equals the entered one. Otherwise the
            // product is looked up by code, and the value is replaced by the server's PROD_CODE.
            if (prodRecord == null || !prodRecord.getField("PROD_CODE")
                    .getString().equals(prodCode)) {
                VariantHolder resultVariantHolder = new VariantHolder();// 返回值
                resultVariantHolder.value = new TransientRecordSet();
                VariantHolder messageVariantHolder = new VariantHolder();// 返回的消息

                if (!ProductHelper.getByNumber(prodCode, true,
                        RetailCircleProductFrame.this, resultVariantHolder,
                        messageVariantHolder))
                    throw new Exception((String) messageVariantHolder.value);
                prodRecord = ((RecordSet) resultVariantHolder.value)
                        .getRecord(0);
                value.setString(
                        prodRecord.getField("PROD_CODE").getString());
            }
            // Copies ids and names from the resolved record, then drops the cache so a later entry
            // is looked up again.
            set.setBigDecimal("PROD_ID",
                    prodRecord.getField("PROD_ID").getNumber());
            set.setBigDecimal("PROD_CLS_ID", prodRecord
                    .getField("PROD_CLS_ID").getNumber());
            set.setString("PROD_CLS_CODE", prodRecord
                    .getField("PROD_CLS_CODE").getString());
            set.setString("PROD_NAME",
                    prodRecord.getField("PROD_NAME").getString());
            set.setString("SPEC_GRP_ID", prodRecord
                    .getField("SPEC_GRP_ID").getString());
            set.setBigDecimal("COLOR_ID",
                    prodRecord.getField("COLOR_ID").getNumber());
            set.setBigDecimal("SPEC_ID",
                    prodRecord.getField("SPEC_ID").getNumber());
            set.setString("EDITION",
                    prodRecord.getField("EDITION").getString());
            prodRecord = null;
        }
    }

    /**
     * Class picker. The chosen record is cached in prodClsRecord for the PROD_CLS_CODE change
     * listener.
     */
    private class DataSetProdClsCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            RecordSet selectedResult = ProductClassSelectDialog.select(
                    RetailCircleProductFrame.this, null, false, false);
            if (selectedResult != null) {
                prodClsRecord = selectedResult.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(prodClsRecord
                        .getField("PROD_CLS_CODE").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves PROD_CLS_CODE into PROD_CLS_ID, PROD_NAME and SPEC_GRP_ID, plus COLOR_ID and
     * EDITION where the class fixes them.
     */
    private class DataSetProdClsCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value)
                throws Exception {
            String prodClsCode = value.getString();
            // An empty code clears the class columns together with color and edition.
            if (prodClsCode.length() == 0) {
                set.setAssignedNull("PROD_CLS_ID");
                set.setAssignedNull("PROD_NAME");
                set.setAssignedNull("SPEC_GRP_ID");
                set.setAssignedNull("COLOR_ID");
                set.setAssignedNull("EDITION");
                return;
            }
            // As with the product and warehouse listeners, a cached class record is reused only
            // when its code matches the typed value. Otherwise the class is looked up on the
            // server.
            if (prodClsRecord == null || !prodClsRecord.getField("PROD_CLS_CODE")
                    .getString().equals(prodClsCode)) {
                // ProductClassHelper.get receives a two-slot array; only the first slot, prefilled
                // with an empty set, is read afterwards.
                VariantHolder resultVariantHolder = new VariantHolder();// 返回值
                resultVariantHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
                VariantHolder messageVariantHolder = new VariantHolder();// 返回的消息

                if (!ProductClassHelper.get(prodClsCode, true,
                        RetailCircleProductFrame.this, resultVariantHolder,
                        messageVariantHolder))
                    throw new Exception((String) messageVariantHolder.value);
                prodClsRecord = ((RecordSet[]) resultVariantHolder.value)[0]
                        .getRecord(0);
                value.setString(prodClsRecord
                        .getField("PROD_CLS_CODE").getString());
            }
            set.setBigDecimal("PROD_CLS_ID", prodClsRecord
                    .getField("PROD_CLS_ID").getNumber());
            set.setString("PROD_NAME",
                    prodClsRecord.getField("PROD_NAME").getString());
            set.setString("SPEC_GRP_ID",
                    prodClsRecord.getField("SPEC_GRP_ID").getString());
            // COLOR_ID is taken only when the class is not multi-color and has a color. Example:
            // MULTI_COLOR true leaves colorId null, and a null result leaves the row's COLOR_ID as
            // it was rather than clearing it. EDITION follows the same rule with MULTI_EDITION.
            BigDecimal colorId = BoolStr.getBoolean(prodClsRecord
                    .getField("MULTI_COLOR").getString())
                    || prodClsRecord.getField("COLOR_ID").isNull() ? null
                            : prodClsRecord
                                    .getField("COLOR_ID").getNumber();
            String edition = BoolStr.getBoolean(prodClsRecord
                    .getField("MULTI_EDITION").getString())
                    || prodClsRecord.getField("EDITION").isNull() ? null
                            : prodClsRecord
                                    .getField("EDITION").getString();
            if (colorId != null)
                set.setBigDecimal("COLOR_ID", colorId);
            if (edition != null)
                set.setString("EDITION", edition);

            // The cache is dropped so the next code is looked up afresh.
            prodClsRecord = null;
        }
    }

    /**
     * Opens a ProductCategoryFrame to pick a category. The chosen record is cached for the change
     * listener, which then skips the server fetch.
     */
    private class DataSetProdCatIdColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            ProductCategoryFrame rccProductCategoryFrame = new ProductCategoryFrame();
            RecordSet selectedResult = rccProductCategoryFrame
                    .select(RetailCircleProductFrame.this, true, false);
            if (selectedResult != null) {
                prodCatRecord = selectedResult.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedResult.getRecord(0)
                        .getField("PROD_CAT_ID").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Accepts only categories at the configured level.
     */
    private class DataSetProdCatIdColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value)
                throws Exception {

            // An empty id clears only PROD_CAT_NAME.
            if (value.getString().toString().length() == 0) {
                set.setAssignedNull("PROD_CAT_NAME");
            } else {
                // The level parameter is parsed as an integer only once. A non-numeric parameter
                // makes Integer.valueOf throw, which rejects the entry.
                if (catLevel == null) {
                    String paramStr = SysParameterHelper
                            .getValue("PRODUCT_CATEGORY_LEVEL");
                    catLevel = BigDecimal
                            .valueOf(Integer.valueOf(paramStr).intValue());
                }
                // The cached category is reused only when its id matches; otherwise
                // ProductCategoryHelper.get fetches it.
                if (prodCatRecord == null || !prodCatRecord.getField(
                        "PROD_CAT_ID").getString().equals(value.getString())) {
                    prodCatRecord = ProductCategoryHelper
                            .get(value.getString());
                }
                // The category level must equal the parameter exactly. Example: with the parameter
                // "4", a level-3 category is rejected with MSG_PRODUCT_CATEGORY_MUST_BE_DETAIL.
                if (prodCatRecord.getField("PROD_CAT_LVL").getNumber()
                        .compareTo(catLevel) != 0) {
                    throw new Exception(bundle
                            .getString("MSG_PRODUCT_CATEGORY_MUST_BE_DETAIL"));
                }
                // Writes the id and name from the record, then clears the cache.
                set.setString("PROD_CAT_ID",
                        prodCatRecord.getField("PROD_CAT_ID").getString());
                set.setString("PROD_CAT_NAME",
                        prodCatRecord.getField("PROD_CAT_NAME").getString());
                prodCatRecord = null;
            }
        }
    }

    /**
     * Applies the checkbox state directly. The box is visible only in mode "P", and resetView
     * unchecks it in every other mode.
     */
    private class SpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            setSpreadOut(spreadCheckBox.isSelected());
        }
    }
}
