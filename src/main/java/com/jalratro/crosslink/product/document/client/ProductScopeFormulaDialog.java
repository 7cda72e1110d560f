/*
 * Collects product-scope conditions as a list of rows and converts them to and from a formula
 * string. Each row can hold up to nine condition columns: product class code, product name,
 * category, brand, gender, year, season, market sort and market type. The static compose method
 * shows one shared modal dialog, hands it the starting formula, and returns whether the user
 * confirmed; on confirm it puts the built formula into the caller's holder. When the window opens,
 * a worker fetches five lookup record sets, and its hook fills the description pick-list sets and
 * loads the starting formula into the rows; after that first hook, compose loads formulas itself.
 * Custom edit listeners on the code columns open selection windows and merge the picked codes into
 * the cell. Confirm builds the formula from the rows and then empties them, while cancel empties
 * them without building.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysCodeSingleFrame;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * 产品选择条件对话框
 */
public class ProductScopeFormulaDialog extends JDialog {

    /**
     * Creates a dialog without an owner window; compose uses this only when neither the parent nor
     * any of its ancestors is a Dialog or a Frame. Every constructor ends by calling init.
     */
    public ProductScopeFormulaDialog() {
        init();
    }

    /**
     * The one shared dialog. compose creates it on the first call and returns to it on every later
     * call, so confirmed, formula, pendingLoad and initialFormula carry over from one call to the
     * next.
     */
    private static ProductScopeFormulaDialog instance = null;

    /**
     * Set by compose on every call, including to null or "", and read by loadLookups after the
     * lookup fetch; a null or empty value means no rows are loaded.
     */
    private String initialFormula = "";
    /**
     * Starts true and is set to false by the lookup hook. While it is true, compose only stores
     * the formula and leaves the loading to loadLookups; this class never sets it back to true.
     */
    private boolean pendingLoad = true;

    /**
     * Builds the components and then sizes and wires the window; pack and setDefaultButton come
     * after buildComponents because they need the components and confirmButton that it creates.
     */
    private void init() {
        //	初始化组件，出错时仅打印堆栈
        try {
            // Any exception during construction is only printed, so the dialog is still packed and
            // can be shown with whatever components were built before the failure.
            this.buildComponents();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        //	根据Layout设置设置该窗体的大小
        this.pack();
        // Help is keyed by the fully qualified class name and attached to the root pane, so it
        // applies anywhere inside this dialog.
        HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());

        // Enter runs confirmButton's action and Escape, mapped just below in the focused-window
        // input map, runs cancelAction, so the keyboard follows the same confirm and cancel paths
        // as the buttons.
        this.getRootPane().setDefaultButton(this.confirmButton);
        ((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ES");
        ((JComponent) this.getContentPane()).getActionMap().put("ES", this.cancelAction);
    }

    /**
     * The owner constructors place the modal dialog over the given window; compose picks between
     * them by checking the parent component and its ancestors.
     */
    public ProductScopeFormulaDialog(Dialog owner) {
        super(owner);
        init();
    }

    public ProductScopeFormulaDialog(Frame owner) {
        super(owner);
        init();
    }

    /**
     * compose sets this to false before showing the dialog, cancel sets it to false, and confirm
     * sets it to true; compose reads it once setVisible returns.
     */
    private boolean confirmed = false;
    /**
     * Holds the result of the latest buildFormula. Because the instance is shared, it stays set
     * between compose calls, but compose copies it to the caller only after a confirm.
     */
    private String formula = "";

    /**
     * Called only from ConfirmAction. It reads every row of scopeDataSet, skips rows with no
     * conditions, and writes each remaining row's non-empty columns in a fixed order into
     * this.formula.
     */
    private void buildFormula() {
        // Posting first commits the row being edited, so values typed but not yet committed are
        // included in the formula.
        this.scopeDataSet.post();

        // The formula field survives between calls because the dialog instance is reused, so it is
        // reset here before rebuilding; a cancelled session leaves the previous value in place
        // until the next confirm.
        if (this.formula != null && this.formula.length() > 0) {
            this.formula = "";
        }

        if (!this.scopeDataSet.isEmpty()) {
            // The rows are read from a new RecordSet filled from the data set, and the deletions
            // of empty rows below act on that RecordSet rather than on the rows shown in the
            // table.
            RecordSet rs = new RecordSet();
            DataSetHelper.saveToRecordSet(this.scopeDataSet,rs,true,null);
            // Walks backwards so deleting record i does not shift the indexes still to be visited;
            // a forward loop would skip the row after each deletion.
            for(int i = (rs.recordCount()-1); i >= 0;i--){
                // Emptiness is tested with length only, without trimming, so a cell that holds
                // only spaces counts as a condition and keeps its row.
                if((rs.getRecord(i).getField("PROD_CLS_CODE").isNull() || rs.getRecord(i).getField("PROD_CLS_CODE").getString().length() == 0)
                        && (rs.getRecord(i).getField("PROD_NAME").isNull() || rs.getRecord(i).getField("PROD_NAME").getString().length() == 0)
                        && (rs.getRecord(i).getField("PROD_CAT_ID").isNull() || rs.getRecord(i).getField("PROD_CAT_ID").getString().length() == 0)
                        && (rs.getRecord(i).getField("BRAND_ID").isNull() || rs.getRecord(i).getField("BRAND_ID").getString().length() == 0)
                        && (rs.getRecord(i).getField("GENDER").isNull() || rs.getRecord(i).getField("GENDER").getString().length() == 0)
                        && (rs.getRecord(i).getField("YEAR_VAL").isNull() || rs.getRecord(i).getField("YEAR_VAL").getString().length() == 0)
                        && (rs.getRecord(i).getField("SEASON").isNull() || rs.getRecord(i).getField("SEASON").getString().length() == 0)
                        && (rs.getRecord(i).getField("MKT_SORT").isNull() || rs.getRecord(i).getField("MKT_SORT").getString().length() == 0)
                        && (rs.getRecord(i).getField("MKT_TYPE").isNull() || rs.getRecord(i).getField("MKT_TYPE").getString().length() == 0)
                        ){
                    // A row with all nine condition columns null or empty contributes nothing, and
                    // it is dropped so it cannot produce an empty segment between two ";"
                    // separators.
                    rs.delete(i);
                }
            }

            // Output format: rows are joined by ";", and the conditions within a row are joined by
            // ":", each written as KEY@value. For example, a row with PROD_CLS_CODE "A01" and
            // SEASON "S" followed by a row with BRAND_ID "B2" gives
            // "PROD_CLS_CODE@A01:SEASON@S;BRAND_ID@B2".
            for (int i = 0; i < rs.recordCount(); i++) {

                //  产品分类编号
                if (!rs.getRecord(i).getField("PROD_CLS_CODE").isNull()
                        && rs.getRecord(i).getField("PROD_CLS_CODE").getString().length() != 0) {
                    // Any ";" inside a value is rewritten as "," because ";" is the row separator;
                    // a multi-value entry such as "A;B" is stored as "A,B".
                    this.formula = this.formula.concat("PROD_CLS_CODE@" + rs.getRecord(i).getField("PROD_CLS_CODE").getString().replaceAll(";",","));
                }
                //  产品分类名称
                if (!rs.getRecord(i).getField("PROD_NAME").isNull()
                        && rs.getRecord(i).getField("PROD_NAME").getString().length() != 0) {
                    // A ":" is added only when something already precedes this key in the same
                    // row; a formula ending in ";" means this key opens a new row.
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        // The endsWith test works because no value can end in ";" after the
                        // rewrite, so a trailing ";" in the formula always marks a row boundary
                        // and never the end of a value.
                        this.formula = this.formula.concat(":");
                    }
                    // For a first row holding only PROD_NAME "X", the formula is still empty here,
                    // so no ":" is added and the result is "PROD_NAME@X".
                    this.formula = this.formula.concat("PROD_NAME@" + rs.getRecord(i).getField("PROD_NAME").getString().replaceAll(";",","));
                }
                //  产品类别ID
                if (!rs.getRecord(i).getField("PROD_CAT_ID").isNull()
                        && rs.getRecord(i).getField("PROD_CAT_ID").getString().length() != 0) {
                    // Continuing the example, a second row holding only PROD_CAT_ID "C3" follows
                    // "PROD_NAME@X;"; the formula ends with ";", so no ":" is added, giving
                    // "PROD_NAME@X;PROD_CAT_ID@C3".
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        this.formula = this.formula.concat(":");
                    }
                    this.formula = this.formula.concat("PROD_CAT_ID@" + rs.getRecord(i).getField("PROD_CAT_ID").getString().replaceAll(";",","));
                }
                //  品牌代码
                if (!rs.getRecord(i).getField("BRAND_ID").isNull()
                        && rs.getRecord(i).getField("BRAND_ID").getString().length() != 0) {
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        this.formula = this.formula.concat(":");
                    }
                    // Cells filled by a selection window may hold several codes merged by
                    // ElementList; they go through the same ";" to "," rewrite, so loadFormula
                    // later reads back the "," form rather than the original text.
                    this.formula = this.formula.concat("BRAND_ID@" + rs.getRecord(i).getField("BRAND_ID").getString().replaceAll(";",","));
                }
                //  性别
                if (!rs.getRecord(i).getField("GENDER").isNull()
                        && rs.getRecord(i).getField("GENDER").getString().length() != 0) {
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        this.formula = this.formula.concat(":");
                    }
                    // Gender codes come from the GENDER system-code selection and are written here
                    // unchanged apart from the ";" rewrite.
                    this.formula = this.formula.concat("GENDER@" + rs.getRecord(i).getField("GENDER").getString().replaceAll(";",","));
                }
                //  年度
                if (!rs.getRecord(i).getField("YEAR_VAL").isNull()
                        && rs.getRecord(i).getField("YEAR_VAL").getString().length() != 0) {
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        this.formula = this.formula.concat(":");
                    }
                    // The year is free text from yearValField and is not checked for being a
                    // number, so whatever was typed is written after the "YEAR_VAL@" key.
                    this.formula = this.formula.concat("YEAR_VAL@" + rs.getRecord(i).getField("YEAR_VAL").getString().replaceAll(";",","));
                }
                //  季节
                if (!rs.getRecord(i).getField("SEASON").isNull()
                        && rs.getRecord(i).getField("SEASON").getString().length() != 0) {
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        this.formula = this.formula.concat(":");
                    }
                    // Same separator rule as the keys before it: a ":" is added only when this row
                    // already has a key written.
                    this.formula = this.formula.concat("SEASON@" + rs.getRecord(i).getField("SEASON").getString().replaceAll(";",","));
                }
                //  市场分类
                if (!rs.getRecord(i).getField("MKT_SORT").isNull()
                        && rs.getRecord(i).getField("MKT_SORT").getString().length() != 0) {
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        this.formula = this.formula.concat(":");
                    }
                    // A row whose only condition is MKT_SORT "M1" becomes the segment
                    // "MKT_SORT@M1", with no leading ":", because every key before it in the row
                    // was skipped.
                    this.formula = this.formula.concat("MKT_SORT@" + rs.getRecord(i).getField("MKT_SORT").getString().replaceAll(";",","));
                }
                //  市场类型
                if (!rs.getRecord(i).getField("MKT_TYPE").isNull()
                        && rs.getRecord(i).getField("MKT_TYPE").getString().length() != 0) {
                    if (this.formula != null && this.formula.length() > 0
                            && !this.formula.endsWith(";")) {
                        this.formula = this.formula.concat(":");
                    }
                    // MKT_TYPE is the last of the nine keys, so within a row the keys always
                    // appear in this column order, whatever order the user filled them in.
                    this.formula = this.formula.concat("MKT_TYPE@" + rs.getRecord(i).getField("MKT_TYPE").getString().replaceAll(";",","));
                }

                //  行之间以分号分隔
                if (i != rs.recordCount() - 1) {
                    // A ";" is added after every row except the last, so the formula never ends
                    // with ";". Since empty rows were removed earlier, every segment between
                    // separators holds at least one key.
                    this.formula = this.formula.concat(";");
                }
            }
        } else {
            // With an empty data set the formula is the empty string, never null.
            this.formula = "";
        }

    }

    /**
     * Rebuilds the rows from a formula in the format written by buildFormula. Existing rows are
     * discarded first, so loading replaces the list rather than appending to it.
     */
    private void loadFormula(String formula) {
        // empty and insertRow below need the data set to be open; this opens it if nothing else
        // has yet.
        if (!this.scopeDataSet.isOpen()) {
            this.scopeDataSet.open();
        }
        if (!this.scopeDataSet.isEmpty()) {
            this.scopeDataSet.empty();
        }
        // Each ";" segment becomes one new row, including a blank segment, which gives an empty
        // row; a null formula would throw here.
        for (String row : formula.trim().split(";")) {
            // The values set further down go into this newly inserted row, which stays the current
            // row until the next segment inserts another one.
            this.scopeDataSet.insertRow(false);
            // Splitting on ";" and then ":" reverses buildFormula's joining. For example,
            // "PROD_CLS_CODE@A01:SEASON@S;BRAND_ID@B2" loads as two rows: the first has
            // PROD_CLS_CODE A01 and SEASON S, the second has BRAND_ID B2.
            for (String containStr : row.split(":")) {
                // A piece without "@" is treated as a bare product class code. For example, "A01"
                // sets PROD_CLS_CODE to "A01". Only the text before the second "@" is kept as the
                // value.
                String key = containStr.split("@").length > 1 ? containStr.split("@")[0] : "PROD_CLS_CODE";
                String value = containStr.split("@").length > 1 ? containStr.split("@")[1] : containStr.split("@")[0];

                // Keys outside the nine known columns are ignored without error.
                if (key != null && key.equals("PROD_CLS_CODE")) {
                    // Each known key writes the column of the same name. If a key appears twice in
                    // one segment, the later piece overwrites the earlier one in the row, so
                    // "SEASON@S:SEASON@W" leaves SEASON as "W".
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("PROD_NAME")) {
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("PROD_CAT_ID")) {
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("BRAND_ID")) {
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("GENDER")) {
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("YEAR_VAL")) {
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("SEASON")) {
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("MKT_SORT")) {
                    this.scopeDataSet.setString(key, value);
                }
                if (key != null && key.equals("MKT_TYPE")) {
                    this.scopeDataSet.setString(key, value);
                }
            }
        }
        // Commits the last inserted row so it is part of the data set before display or the next
        // buildFormula.
        this.scopeDataSet.post();
    }

    //	Component初始化
    private void buildComponents() throws Exception {

        //	数据集定义
        this.scopeDataSet = new StorageDataSet();
        // The five lookup sets start empty here. They are bound to the description pick-lists
        // below and filled only later, by loadLookups after the window opens.
        this.brandDataSet = new StorageDataSet();
        this.genderDataSet = new StorageDataSet();
        this.seasonDataSet = new StorageDataSet();
        this.mktSortDataSet = new StorageDataSet();
        this.mktTypeDataSet = new StorageDataSet();

        //	产品分类
        Column prodClsIdColumn = new Column();
        // The class ID and the description columns are hidden; only the code columns are shown and
        // fed into the formula.
        prodClsIdColumn.setVisible(0);
        // PROD_CLS_ID is part of the row, but buildFormula never reads it and loadFormula never
        // sets it, so it stays out of the formula.
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        //	产品分类编号
        Column prodClsCodeColumn = new Column();
        // Custom-editable columns open a selection window through their listener instead of
        // accepting plain typing only.
        prodClsCodeColumn.setCustomEditable(true);
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        prodClsCodeColumn.setPrecision(0);
        // This listener opens the product class selection window and returns the merged codes as
        // the new cell value; see DataSetProdClsCodeColumnCustomEditListener.
        prodClsCodeColumn.addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());

        //	产品分类名称
        Column prodNameColumn = new Column();
        // PROD_NAME has no custom edit listener, so it is entered as plain text in prodNameField.
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        //	产品类别ID
        Column prodCatIdColumn = new Column();
        prodCatIdColumn.setCustomEditable(true);
        // Category IDs are chosen in the product category window and merged into the cell in the
        // same way as class codes.
        prodCatIdColumn.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
        prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");
        prodCatIdColumn.setPrecision(0);

        Column prodCatNameColumn = new Column();
        prodCatNameColumn.setVisible(0);
        // This hidden name column has no pick-list, and nothing in this class writes to it.
        prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

        //	品牌代码
        Column brandIdColumn = new Column();
        // The brand, gender, season, market sort and market type code columns each get a selection
        // listener; unlike the class code and category columns, they do not call setCustomEditable
        // here.
        brandIdColumn.addColumnCustomEditListener(new DataSetBrandIdColumnCustomEditListener());
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");
        brandIdColumn.setPrecision(0);

        Column brandNameColumn = new Column();
        brandNameColumn.setVisible(0);
        // The brand name is looked up from brandDataSet by matching BRAND_ID, so it only fills in
        // after loadLookups has loaded that set.
        brandNameColumn.setPickList(new PickListDescriptor(this.brandDataSet,
                new String[]{"BRAND_ID"
                },
                new String[]{
                        "BRAND_NAME"
                },
                new String[]{"BRAND_ID"
                },
                "BRAND_NAME", true));
        brandNameColumn.setModel("BRAND.BRAND_NAME");

        //	性别
        Column genderColumn = new Column();
        genderColumn.addColumnCustomEditListener(new DataSetGenderColumnCustomEditListener());
        genderColumn.setModel("PROD_CLS.GENDER");
        genderColumn.setPrecision(0);

        Column genderDescColumn = new Column();
        genderDescColumn.setVisible(0);
        // The gender description comes from genderDataSet by matching that set's CODE against this
        // row's GENDER value and taking DESCRIPTION. The season, market sort and market type
        // descriptions below follow the same pattern with their own sets.
        genderDescColumn.setPickList(new PickListDescriptor(this.genderDataSet,
                new String[]{"CODE"
                },
                new String[]{
                        "DESCRIPTION"
                },
                new String[]{"GENDER"
                },
                "DESCRIPTION", true));
        // The description columns are hidden and never written to the formula; they exist only so
        // the pick-lists can resolve codes to descriptions.
        genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");

        //	年度
        Column yearColumn = new Column();
        // The year is built by hand as a string column rather than from a model, so buildFormula
        // can read it with getString like the other columns.
        yearColumn.setDataType(Variant.STRING);
        // The column name is set by hand because no model is given for this column; the caption
        // still comes from the PROD_CLS.YEAR_VAL entry in DataModel.
        yearColumn.setColumnName("YEAR_VAL");
        yearColumn.setCaption(DataModel.getDefault().getCaption("PROD_CLS.YEAR_VAL"));
        yearColumn.setPrecision(0);
        // A width of 6 sets the year column's display width in the table; it places no limit on
        // what can be typed.
        yearColumn.setWidth(6);

        //  season
        Column seasonColumn = new Column();
        seasonColumn.addColumnCustomEditListener(new DataSetSeasonColumnCustomEditListener());
        seasonColumn.setModel("PROD_CLS.SEASON");
        seasonColumn.setPrecision(0);

        Column seasonDescColumn = new Column();
        seasonDescColumn.setVisible(0);
        // Season descriptions resolve from seasonDataSet, which is filled from the SEASON system
        // codes in fetchLookups.
        seasonDescColumn.setPickList(new PickListDescriptor(this.seasonDataSet,
                new String[]{"CODE"
                },
                new String[]{
                        "DESCRIPTION"
                },
                new String[]{"SEASON"
                },
                "DESCRIPTION", true));
        seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");

        //	市场分类
        Column mktSortColumn = new Column();
        mktSortColumn.addColumnCustomEditListener(new DataSetMktSortColumnCustomEditListener());
        mktSortColumn.setModel("PROD_CLS.MKT_SORT");
        mktSortColumn.setPrecision(0);

        Column mktSortDescColumn = new Column();
        mktSortDescColumn.setVisible(0);
        // Market sort descriptions resolve from mktSortDataSet, which loadLookups fills from index
        // 3 of the fetched array.
        mktSortDescColumn.setPickList(new PickListDescriptor(this.mktSortDataSet,
                new String[]{"CODE"
                },
                new String[]{
                        "DESCRIPTION"
                },
                new String[]{"MKT_SORT"
                },
                "DESCRIPTION", true));
        mktSortDescColumn.setModel("SYS_CODE_DESC.MKT_SORT_DESC");

        //	市场类型
        Column mktTypeColumn = new Column();
        mktTypeColumn.addColumnCustomEditListener(new DataSetMktTypeColumnCustomEditListener());
        mktTypeColumn.setModel("PROD_CLS.MKT_TYPE");
        mktTypeColumn.setPrecision(0);

        Column mktTypeDescColumn = new Column();
        mktTypeDescColumn.setVisible(0);
        // Market type descriptions resolve from mktTypeDataSet, which loadLookups fills from index
        // 4 of the fetched array.
        mktTypeDescColumn.setPickList(new PickListDescriptor(this.mktTypeDataSet,
                new String[]{"CODE"
                },
                new String[]{
                        "DESCRIPTION"
                },
                new String[]{"MKT_TYPE"
                },
                "DESCRIPTION", true));
        mktTypeDescColumn.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");


        //	设置scopeDataSet
        this.scopeDataSet.setColumns(new Column[]{prodClsIdColumn, prodClsCodeColumn, prodNameColumn, prodCatIdColumn, prodCatNameColumn,
                brandIdColumn, brandNameColumn, genderColumn, genderDescColumn, yearColumn,
                seasonColumn, seasonDescColumn, mktSortColumn, mktSortDescColumn, mktTypeColumn, mktTypeDescColumn});
        // The edit listener refreshes the enabled state of delete and clear after each add, delete
        // or insert, keeping them in step with the row count.
        this.scopeDataSet.addEditListener(new DataSetEditListener());
        //	自身特性
        this.setModal(true);
        // The window listener starts the lookup fetch on open. Because the dialog is modal,
        // setVisible in compose blocks until it is disposed.
        this.addWindowListener(new WindowListener());

        //	splitPane
        this.splitPane = new JSplitPane();
        // The one-touch arrows let the user collapse either side: the row list on the left or the
        // condition panel on the right.
        this.splitPane.setOneTouchExpandable(true);
        // A resize weight of 1.0 gives all extra width to the list on the left, keeping the
        // condition panel at its preferred size.
        this.splitPane.setResizeWeight(1.0);
        this.getContentPane().add(this.splitPane, BorderLayout.CENTER);

        //	listPanel
        this.listPanel = new JPanel();
        // Panel titles and captions come from DataModel by key, so their text depends on its
        // caption tables.
        this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.listPanel.setLayout(new BorderLayout());
        this.splitPane.setLeftComponent(this.listPanel);
        this.tableScrollPane = new TableScrollPane();
        this.listPanel.add(this.tableScrollPane, BorderLayout.CENTER);
        this.table = new JdbTable();
        this.table.setName("listTable");
        // The table is read-only; rows are edited through the bound fields in the scope panel.
        this.table.setEditable(false);
        // The table and every field in the scope panel share scopeDataSet, so moving to a row in
        // the table changes which row the fields show and edit.
        this.table.setDataSet(this.scopeDataSet);
        this.tableScrollPane.setViewportView(this.table);

        //listFooterPanel
        this.listFooterPanel = new JPanel();
        // The footer panel is added to the list panel but holds no components.
        this.listFooterPanel.setLayout(new BorderLayout());
        this.listPanel.add(this.listFooterPanel, BorderLayout.SOUTH);

        //	toolBar
        this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.listPanel.add(this.toolBar, BorderLayout.NORTH);

        //	toolBar init
        this.newButton = new JButton();
        this.newButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        this.newButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // The action supplies the icon, the tooltip and the handler; the text is cleared right
        // after setAction so the toolbar shows icons only, and the caption remains as the tooltip.
        this.newButton.setAction(this.newAction);
        this.newButton.setText("");
        this.toolBar.add(this.newButton);

        this.deleteButton = new JButton();
        this.deleteButton.setAction(this.deleteAction);
        this.deleteButton.setText("");
        this.toolBar.add(this.deleteButton);

        this.clearButton = new JButton();
        this.clearButton.setAction(this.clearAction);
        this.clearButton.setText("");
        this.toolBar.add(this.clearButton);

        //	scopePanel
        this.scopePanel = new JPanel();
        this.scopePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("SCOPE_OF"), DataModel.getDefault().getCaption("PRODUCT")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.splitPane.setRightComponent(this.scopePanel);
        GridBagLayout scopePanelGridBagManager = new GridBagLayout();
        // Columns 0 and 3 are 5-pixel margins, labels sit in column 1 and fields in column 2.
        scopePanelGridBagManager.columnWidths = new int[]{5, 0, 0, 5};
        // The even rows hold the fields and the odd 5-pixel rows are spacers, which is why the
        // fields use grid rows 0, 2, 4 … 16.
        scopePanelGridBagManager.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        this.scopePanel.setLayout(scopePanelGridBagManager);

        //	产品分类编号
        this.prodClsCodeLabel = new JLabel();
        this.prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
        // Each label is anchored WEST with no fill, so labels line up on the left edge of column
        // 1.
        this.scopePanel.add(this.prodClsCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The field is still null at this point, so this call binds the label to nothing; later
        // calls to setLabelFor receive the same treatment.
        this.prodClsCodeLabel.setLabelFor(this.prodClsCodeField);
        this.prodClsCodePanel = new JPanel();
        this.prodClsCodePanel.setLayout(new BorderLayout());
        // A weightx of 0 here does not keep this panel narrow: GridBagLayout gives column 2 the
        // largest weight among its cells (1.0 from the name row), and HORIZONTAL fill stretches
        // every panel in that column.
        this.scopePanel.add(this.prodClsCodePanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The code field fills the CENTER of its panel and the find button sits at EAST, so the
        // button keeps its own size while the field takes the rest of the width.
        this.prodClsCodeField = new JdbTextField();
        this.prodClsCodeField.setDataSet(this.scopeDataSet);
        this.prodClsCodeField.setColumnName("PROD_CLS_CODE");
        this.prodClsCodePanel.add(this.prodClsCodeField);
        this.prodClsCodeButton = new JdbButton();
        this.prodClsCodeButton.setColumnName("PROD_CLS_CODE");
        this.prodClsCodeButton.setDataSet(this.scopeDataSet);
        // Zero margins keep the icon button compact next to the field.
        this.prodClsCodeButton.setMargin(new Insets(0, 0, 0, 0));
        this.prodClsCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.prodClsCodePanel.add(this.prodClsCodeButton, BorderLayout.EAST);

        //	产品分类名称
        this.prodNameLabel = new JLabel();
        this.prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
        this.scopePanel.add(this.prodNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.prodNameLabel.setLabelFor(this.prodNameField);
        this.prodNameField = new JdbTextField();
        // Sixteen columns sets the preferred width of the name field, which helps decide the
        // condition panel's preferred width when the dialog is packed.
        this.prodNameField.setColumns(16);
        this.prodNameField.setDataSet(this.scopeDataSet);
        this.prodNameField.setColumnName("PROD_NAME");
        this.scopePanel.add(this.prodNameField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        //	产品类别ID
        this.prodCatIdLabel = new JLabel();
        this.prodCatIdLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CAT_ID"));
        // Category sits in grid row 4, after the class code (0) and name (2), matching the column
        // order of the data set.
        this.scopePanel.add(this.prodCatIdLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.prodCatIdPanel = new JPanel();
        this.prodCatIdPanel.setLayout(new BorderLayout());
        this.scopePanel.add(this.prodCatIdPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.prodCatIdField = new JdbTextField();
        this.prodCatIdField.setDataSet(this.scopeDataSet);
        this.prodCatIdField.setColumnName("PROD_CAT_ID");
        this.prodCatIdPanel.add(this.prodCatIdField);
        this.prodCatIdButton = new JdbButton();
        this.prodCatIdButton.setDataSet(this.scopeDataSet);
        this.prodCatIdButton.setColumnName("PROD_CAT_ID");
        this.prodCatIdButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.prodCatIdButton.setMargin(new Insets(0, 0, 0, 0));
        this.prodCatIdPanel.add(this.prodCatIdButton, BorderLayout.EAST);

        //	品牌代码
        this.brandIdLabel = new JLabel();
        // The brand label text comes from the BRAND.BRAND_ID entry, while the bound column is this
        // data set's BRAND_ID.
        this.brandIdLabel.setText(DataModel.getDefault().getLabel("BRAND.BRAND_ID"));
        this.scopePanel.add(this.brandIdLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.brandIdPanel = new JPanel();
        this.brandIdPanel.setLayout(new BorderLayout());
        this.scopePanel.add(this.brandIdPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.brandIdField = new JdbTextField();
        this.brandIdField.setDataSet(this.scopeDataSet);
        this.brandIdField.setColumnName("BRAND_ID");
        this.brandIdPanel.add(this.brandIdField);
        this.brandIdButton = new JdbButton();
        this.brandIdButton.setDataSet(this.scopeDataSet);
        this.brandIdButton.setColumnName("BRAND_ID");
        this.brandIdButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.brandIdButton.setMargin(new Insets(0, 0, 0, 0));
        this.brandIdPanel.add(this.brandIdButton, BorderLayout.EAST);

        //	性别
        this.genderLabel = new JLabel();
        this.genderLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.GENDER"));
        this.scopePanel.add(this.genderLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.genderPanel = new JPanel();
        this.genderPanel.setLayout(new BorderLayout());
        // Gender, year, market sort and market type use weightx 1.0, like the name row, so they
        // share any extra width of column 2.
        this.scopePanel.add(this.genderPanel, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.genderField = new JdbTextField();
        this.genderField.setDataSet(this.scopeDataSet);
        this.genderField.setColumnName("GENDER");
        this.genderPanel.add(this.genderField);
        this.genderButton = new JdbButton();
        this.genderButton.setDataSet(this.scopeDataSet);
        this.genderButton.setColumnName("GENDER");
        this.genderButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.genderButton.setMargin(new Insets(0, 0, 0, 0));
        this.genderPanel.add(this.genderButton, BorderLayout.EAST);

        //	年度
        this.yearValLabel = new JLabel();
        this.yearValLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.YEAR_VAL"));
        this.scopePanel.add(this.yearValLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.yearValLabel.setLabelFor(this.yearValField);
        // The year has no find button; it is typed directly into the field bound to the hand-built
        // YEAR_VAL column.
        this.yearValField = new JdbTextField();
        this.yearValField.setDataSet(this.scopeDataSet);
        this.yearValField.setColumnName("YEAR_VAL");
        this.scopePanel.add(this.yearValField, new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        //	season
        this.seasonLabel = new JLabel();
        this.seasonLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.SEASON"));
        this.scopePanel.add(this.seasonLabel, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.seasonPanel = new JPanel();
        this.seasonPanel.setLayout(new BorderLayout());
        // Season follows the same field-plus-find-button arrangement as the other code columns, in
        // grid row 12.
        this.scopePanel.add(this.seasonPanel, new GridBagConstraints(2, 12, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.seasonField = new JdbTextField();
        this.seasonField.setDataSet(this.scopeDataSet);
        this.seasonField.setColumnName("SEASON");
        this.seasonPanel.add(this.seasonField);
        this.seasonButton = new JdbButton();
        this.seasonButton.setDataSet(this.scopeDataSet);
        this.seasonButton.setColumnName("SEASON");
        this.seasonButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.seasonButton.setMargin(new Insets(0, 0, 0, 0));
        this.seasonPanel.add(this.seasonButton, BorderLayout.EAST);

        //	市场分类
        this.mktSortLabel = new JLabel();
        this.mktSortLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.MKT_SORT"));
        this.scopePanel.add(this.mktSortLabel, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.mktSortPanel = new JPanel();
        this.mktSortPanel.setLayout(new BorderLayout());
        this.scopePanel.add(this.mktSortPanel, new GridBagConstraints(2, 14, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.mktSortField = new JdbTextField();
        this.mktSortField.setDataSet(this.scopeDataSet);
        this.mktSortField.setColumnName("MKT_SORT");
        this.mktSortPanel.add(this.mktSortField);
        this.mktSortButton = new JdbButton();
        this.mktSortButton.setDataSet(this.scopeDataSet);
        this.mktSortButton.setColumnName("MKT_SORT");
        this.mktSortButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.mktSortButton.setMargin(new Insets(0, 0, 0, 0));
        this.mktSortPanel.add(this.mktSortButton, BorderLayout.EAST);

        //	市场类型
        this.mktTypeLabel = new JLabel();
        this.mktTypeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.MKT_TYPE"));
        // Market type is in row 16, the last field row; the filler below takes row 17.
        this.scopePanel.add(this.mktTypeLabel, new GridBagConstraints(1, 16, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.mktTypePanel = new JPanel();
        this.mktTypePanel.setLayout(new BorderLayout());
        this.scopePanel.add(this.mktTypePanel, new GridBagConstraints(2, 16, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.mktTypeField = new JdbTextField();
        this.mktTypeField.setDataSet(this.scopeDataSet);
        this.mktTypeField.setColumnName("MKT_TYPE");
        this.mktTypePanel.add(this.mktTypeField);
        this.mktTypeButton = new JdbButton();
        this.mktTypeButton.setDataSet(this.scopeDataSet);
        this.mktTypeButton.setColumnName("MKT_TYPE");
        this.mktTypeButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.mktTypeButton.setMargin(new Insets(0, 0, 0, 0));
        this.mktTypePanel.add(this.mktTypeButton, BorderLayout.EAST);

        this.fillerPanel = new JPanel();
        // A minimum width of 5 keeps the filler from collapsing to zero width; its weighty of 1.0
        // absorbs the spare height.
        this.fillerPanel.setMinimumSize(new Dimension(5, 0));
        this.fillerPanel.setLayout(new BorderLayout());
        // The filler takes all vertical weight in the last row, pushing the fields to the top of
        // the panel.
        this.scopePanel.add(this.fillerPanel, new GridBagConstraints(2, 17, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        //  buttonPanel
        this.buttonPanel = new JPanel();
        FlowLayout buttonPanelFlowManager = new FlowLayout();
        // Right alignment places confirm and cancel at the right edge of the bottom strip.
        buttonPanelFlowManager.setAlignment(FlowLayout.RIGHT);
        this.buttonPanel.setLayout(buttonPanelFlowManager);
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

        this.confirmButton = new JButton();
        this.confirmButton.setAction(this.confirmAction);
        // Confirm is added before cancel, so it appears first (on the left) in the right-aligned
        // row.
        this.buttonPanel.add(this.confirmButton);
        this.cancelButton = new JButton();
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(this.cancelButton);
    }

    private JButton cancelButton;
    private JButton confirmButton;
    private JPanel buttonPanel;
    private JLabel prodClsCodeLabel;
    private JdbTextField prodClsCodeField;
    private JLabel prodNameLabel;
    private JdbTextField prodNameField;
    private JPanel fillerPanel;
    private JLabel brandIdLabel;
    private JdbTextField brandIdField;
    private JLabel genderLabel;
    private JLabel mktSortLabel;
    private JLabel mktTypeLabel;
    private JLabel yearValLabel;
    private JdbTextField yearValField; //  年度
    private JLabel seasonLabel;
    private JLabel prodCatIdLabel;
    /**
     * Each code field is wrapped in its own BorderLayout panel with its find button at EAST; the
     * name and year fields have no panel and sit directly in the grid.
     */
    private JPanel prodClsCodePanel;
    private JdbButton prodClsCodeButton;
    private JPanel prodCatIdPanel;
    private JdbTextField prodCatIdField;
    private JdbButton prodCatIdButton;
    private JSplitPane splitPane;
    private JPanel listPanel;
    private TableScrollPane tableScrollPane;
    private JdbTable table;
    private JPanel listFooterPanel;
    private JPanel scopePanel;
    private JToolBar toolBar;
    private JButton newButton;
    private JButton deleteButton;
    private JButton clearButton;
    private JPanel brandIdPanel;
    private JdbButton brandIdButton;
    private JPanel mktSortPanel;
    private JdbButton mktSortButton;
    private JdbTextField mktSortField;
    private JPanel mktTypePanel;
    private JdbTextField mktTypeField;
    private JdbButton mktTypeButton;
    private JPanel genderPanel;
    private JdbTextField genderField;
    private JdbButton genderButton;
    private JPanel seasonPanel;
    private JdbTextField seasonField;
    private JdbButton seasonButton;

    /**
     * The working rows of conditions. It is bound to the table and every field, read by
     * buildFormula, rebuilt by loadFormula, and emptied by confirm and cancel.
     */
    private StorageDataSet scopeDataSet;
    /**
     * The lookup sets feed only the description pick-lists; they hold nothing until loadLookups
     * runs.
     */
    private StorageDataSet genderDataSet;
    private StorageDataSet brandDataSet;
    private StorageDataSet mktSortDataSet;
    private StorageDataSet mktTypeDataSet;
    private StorageDataSet seasonDataSet;

    /**
     * The actions are created in field initializers, which run before any constructor body, so
     * they already exist when init calls buildComponents and binds the buttons to them.
     */
    private NewAction newAction = new NewAction();
    private DeleteAction deleteAction = new DeleteAction();
    protected ClearAction clearAction = new ClearAction();
    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();

    /**
     * The same worker serves the lookup fetch; actions stay inactive while it is busy so rows are
     * not edited during a load.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Appends one empty row to the end of the list, ready for the user to fill in through the
     * bound fields.
     */
    private class NewAction extends AbstractAction {
        public NewAction() {

            //	调用父类构造器并传入参数
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            //	如果不在Beans设计环境下，则允许设置图标
            if (!Beans.isDesignTime()) {
                // Outside the design-time environment the icon is loaded from the classpath; at
                // design time the action keeps only its caption.
                this.putValue(Action.SMALL_ICON, new ImageIcon(ProductScopeFormulaDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        //	在用户选择中触发该事件
        public void actionPerformed(ActionEvent tete) {
            //	检查状态
            if (!scopeDataSet.isOpen() || !wireWorker.isIdle()) {
                return;
            }
            // Focus moves to the toolbar before the new row is inserted.
            toolBar.requestFocusInWindow();

            // Moves to the last row so the new row is inserted at the end of the list.
            if (!scopeDataSet.atLast()) {
                scopeDataSet.last();
            }
            // 定义新行条件
            scopeDataSet.insertRow(false);
        }
    }

    /**
     * Removes the selected rows, or the current row when at most one row is selected; it does
     * nothing while the lookup worker is busy.
     */
    private class DeleteAction extends AbstractAction {
        public DeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(ProductScopeFormulaDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        //	Action在用户选择时触发
        public void actionPerformed(ActionEvent tete) {
            //	Check Status
            if (!scopeDataSet.isOpen() || !wireWorker.isIdle()) {
                return;
            }
            // There must be a real row to delete: a data set that is empty and not holding an
            // unposted new row has nothing to remove.
            if (!(scopeDataSet.isEmpty() && !scopeDataSet.isEditingNewRow())) {
                //	如果选中多行
                if (table.getSelectedRowCount() > 1) {
                    // getSelectedRows gives table positions, which are passed to goToRow as data
                    // set row positions.
                    int[] selectedRows = table.getSelectedRows();
                    // Selected view positions are turned into internal row IDs first, because
                    // deleting a row shifts the positions of the rows after it; deleting by
                    // position would remove the wrong rows.
                    long[] internalRows = new long[selectedRows.length];
                    for (int i = 0; i < selectedRows.length; i++) {
                        scopeDataSet.goToRow(selectedRows[i]);
                        internalRows[i] = scopeDataSet.getInternalRow();
                    }
                    for (long r : internalRows) {
                        scopeDataSet.goToInternalRow(r);
                        scopeDataSet.deleteRow();
                    }
                } else {
                    // With one row or none selected, the data set's current row is deleted; this
                    // is the row the table and fields are showing.
                    scopeDataSet.deleteRow();
                }
            }
        }
    }

    /**
     * Removes every row in one step. Like new and delete, it is ignored while the lookup worker is
     * busy.
     */
    private class ClearAction extends AbstractAction {
        public ClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(ProductScopeFormulaDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent tete) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Returns early when the set is closed or has no rows and no unposted new row, the
            // same emptiness test that DeleteAction uses.
            if (!scopeDataSet.isOpen() || (scopeDataSet.isEmpty() && !scopeDataSet.isEditingNewRow())) {
                return;
            }

            scopeDataSet.deleteAllRows();
        }
    }

    /**
     * Closes the dialog without building a formula, so compose returns false and leaves the
     * caller's holder unchanged.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent tete) {
            // Cancel clears the rows so the reused instance opens empty next time and the previous
            // formula field is left unchanged.
            confirmed = false;
            // The row count check avoids calling empty on a set that is already empty.
            if (scopeDataSet.rowCount() > 0) {
                scopeDataSet.empty();
            }
            // dispose closes the modal dialog, which lets the blocked setVisible call in compose
            // return.
            ProductScopeFormulaDialog.this.dispose();
        }
    }

    /**
     * Builds the formula from the current rows, marks the dialog confirmed, clears the rows and
     * closes the dialog.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent tete) {
            // The formula must be built before the rows are emptied below, since it is read from
            // those rows.
            buildFormula();
            // confirmed is set only after buildFormula returns; if building throws, the flag stays
            // false and the dialog stays open.
            confirmed = true;
            if (!scopeDataSet.isEmpty()) {
                // Reset discards any pending edit so that emptying the set cannot fail on an
                // uncommitted row.
                scopeDataSet.reset();
                scopeDataSet.empty();
            }
            // post is called whether or not the rows were emptied just above.
            scopeDataSet.post();
            // Disposing ends the modal wait in compose, which then copies formula into the
            // caller's holder.
            ProductScopeFormulaDialog.this.dispose();
        }
    }

    /**
     * Runs on the worker thread. The array order (brand, gender, season, market sort, market type)
     * must match the indexes read in loadLookups.
     */
    private Object fetchLookups() throws Exception {
        // One slot for each lookup set, in the order brand, gender, season, market sort, market
        // type.
        RecordSet[] rss = new RecordSet[5];
        // Brands come from BrandHelper's valid record set; the other four come from system codes
        // by type name.
        rss[0] = BrandHelper.getValidRecordSet();
        rss[1] = SysCodeHelper.getRecordSet("GENDER");
        rss[2] = SysCodeHelper.getRecordSet("SEASON");
        rss[3] = SysCodeHelper.getRecordSet("MKT_SORT");
        rss[4] = SysCodeHelper.getRecordSet("MKT_TYPE");

        return rss;
    }

    /**
     * Runs in the worker hook after the fetch. The initial formula is loaded only here, after the
     * lookup sets are filled, so the description columns resolve on the first display.
     */
    private void loadLookups(Object result) {
        // The result is cast back to the RecordSet array built by fetchLookups; each index is
        // loaded into the set that backs the matching description pick-list.
        DataSetHelper.loadFromRecordSet(this.brandDataSet, ((RecordSet[]) result)[0]);
        DataSetHelper.loadFromRecordSet(this.genderDataSet, ((RecordSet[]) result)[1]);
        DataSetHelper.loadFromRecordSet(this.seasonDataSet, ((RecordSet[]) result)[2]);
        DataSetHelper.loadFromRecordSet(this.mktSortDataSet, ((RecordSet[]) result)[3]);
        DataSetHelper.loadFromRecordSet(this.mktTypeDataSet, ((RecordSet[]) result)[4]);
        // When initialFormula is null or empty nothing is loaded, and the rows stay as cancel or
        // confirm left them, which is empty.
        if (this.initialFormula != null && this.initialFormula.length() > 0) {
            loadFormula(this.initialFormula);
        }
    }

    /**
     * Starts the lookup fetch each time windowOpened fires, then refreshes the action states.
     */
    private class WindowListener extends WindowAdapter {

        @Override
        public void windowOpened(WindowEvent evt) {
            // The worker's work step returns fetchLookups' array, which the worker passes to the
            // hook below as its result.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return fetchLookups();
                }
            });

            // The hook receives the array and clears pendingLoad before calling loadLookups, so
            // loadLookups and any later compose call both treat the lookups as loaded.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // From this point compose can load a formula directly instead of waiting for
                    // this hook.
                    pendingLoad = false;
                    loadLookups(result);
                }
            });

            // The worker and the hook are both set before start, so the fetch never runs without a
            // hook to receive its result.
            wireWorker.start();

            // Sets the delete and clear actions from the current row count when the window first
            // appears.
            updateActionStates();
        }
    }

    /**
     * Only the row add, delete and insert callbacks are handled; edits to values within a row do
     * not change the action states.
     */
    private class DataSetEditListener extends EditAdapter {
        public void added(DataSet dataSet) {
            updateActionStates();
        }

        public void deleted(DataSet dataSet) {
            updateActionStates();
        }

        public void inserted(DataSet dataSet) {
            updateActionStates();
        }
    }

    private class DataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // If selection is cancelled the method returns null, and the column keeps its codes.
            RecordSet rs;
            // The selection window opens over this dialog; a non-null result holds the picked
            // product class records.
            if ((rs = ProductClassSelectDialog.select(ProductScopeFormulaDialog.this, null, true, false)) != null) {
                // Codes chosen in the window are added to the column's current text via
                // ElementList, so several codes can share one cell.
                ElementList el = new ElementList(dataSet.getString(column.getColumnName()));

                for (int i = 0; i < rs.recordCount(); i++) {
                    // Each picked record adds its PROD_CLS_CODE to the list that starts from the
                    // cell's current text.
                    el.add(rs.getRecord(i).getField("PROD_CLS_CODE").getString());
                }

                Variant v = new Variant(Variant.STRING);
                v.setString(el.toString());

                return v;
            }

            return null;
        }
    }

    private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;

            // A new category frame opens on each edit; the picked records carry their IDs in
            // PROD_CAT_ID.
            if ((rs = new ProductCategoryFrame().select(ProductScopeFormulaDialog.this, true, true)) != null) {
                ElementList el = new ElementList(dataSet.getString(column.getColumnName()));

                for (int i = 0; i < rs.recordCount(); i++) {
                    el.add(rs.getRecord(i).getField("PROD_CAT_ID").getString());
                }

                Variant v = new Variant(Variant.STRING);
                v.setString(el.toString());

                return v;
            }

            return null;
        }
    }

    private class DataSetGenderColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // A new system-code frame is configured for GENDER on each edit; picked records carry
            // their codes in CODE, as do the season and market frames below.
            SysCodeSingleFrame frame = new SysCodeSingleFrame();
            frame.config("GENDER");

            RecordSet rs;

            if ((rs = frame.select(ProductScopeFormulaDialog.this, null, true)) != null) {
                ElementList el = new ElementList(dataSet.getString(column.getColumnName()));

                for (int i = 0; i < rs.recordCount(); i++) {
                    el.add(rs.getRecord(i).getField("CODE").getString());
                }

                Variant v = new Variant(Variant.STRING);
                v.setString(el.toString());

                return v;
            }

            return null;
        }
    }

    private class DataSetBrandIdColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;

            // Brands are picked in a new brand frame, and each picked record adds its BRAND_ID to
            // the cell's list.
            if ((rs = new BrandFrame().select(ProductScopeFormulaDialog.this, null, true)) != null) {
                ElementList el = new ElementList(dataSet.getString(column.getColumnName()));

                for (int i = 0; i < rs.recordCount(); i++) {
                    el.add(rs.getRecord(i).getField("BRAND_ID").getString());
                }

                Variant v = new Variant(Variant.STRING);
                v.setString(el.toString());

                return v;
            }

            return null;
        }
    }

    private class DataSetSeasonColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Season codes are chosen from the SEASON system codes and merged into the cell in the
            // same way as gender codes.
            SysCodeSingleFrame frame = new SysCodeSingleFrame();
            frame.config("SEASON");

            RecordSet rs;

            if ((rs = frame.select(ProductScopeFormulaDialog.this, null, true)) != null) {
                ElementList el = new ElementList(dataSet.getString(column.getColumnName()));

                for (int i = 0; i < rs.recordCount(); i++) {
                    el.add(rs.getRecord(i).getField("CODE").getString());
                }

                Variant v = new Variant(Variant.STRING);
                v.setString(el.toString());

                return v;
            }

            return null;
        }
    }

    private class DataSetMktSortColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Market sort codes are chosen from the MKT_SORT system codes; a cancelled selection
            // returns null and the cell is unchanged.
            SysCodeSingleFrame frame = new SysCodeSingleFrame();
            frame.config("MKT_SORT");

            RecordSet rs;

            if ((rs = frame.select(ProductScopeFormulaDialog.this, null, true)) != null) {
                ElementList el = new ElementList(dataSet.getString(column.getColumnName()));

                for (int i = 0; i < rs.recordCount(); i++) {
                    el.add(rs.getRecord(i).getField("CODE").getString());
                }

                Variant v = new Variant(Variant.STRING);
                v.setString(el.toString());

                return v;
            }

            return null;
        }
    }

    private class DataSetMktTypeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Market type codes are chosen from the MKT_TYPE system codes and merged into the
            // cell's existing list.
            SysCodeSingleFrame frame = new SysCodeSingleFrame();
            frame.config("MKT_TYPE");

            RecordSet rs;

            if ((rs = frame.select(ProductScopeFormulaDialog.this, null, true)) != null) {
                ElementList el = new ElementList(dataSet.getString(column.getColumnName()));

                for (int i = 0; i < rs.recordCount(); i++) {
                    el.add(rs.getRecord(i).getField("CODE").getString());
                }

                Variant v = new Variant(Variant.STRING);
                v.setString(el.toString());

                return v;
            }

            return null;
        }
    }

    /**
     * Called on window open and after row adds, deletes and inserts; newAction is never disabled
     * here.
     */
    private void updateActionStates() {
        // Delete and clear are enabled only while at least one row exists.
        this.deleteAction.setEnabled(this.scopeDataSet.rowCount() > 0);
        this.clearAction.setEnabled(this.scopeDataSet.rowCount() > 0);
    }


    /**
     * Shows the modal dialog and blocks until it closes. Returns true on confirm, and only then
     * writes the built formula into general.value; on cancel, general is left untouched.
     */
    public static boolean compose(Component parent, String formula, VariantHolder<String> general) {

        //	检查是否需要创建新的实例
        ProductScopeFormulaDialog dialog;
        // A single dialog is created on first use and then reused, so the owner window fixed on
        // that first call applies to every later call.
        if (instance == null) {

            //	如果parent是Dialog类型
            if (parent instanceof Dialog) {
                // A parent that is itself a Dialog or a Frame becomes the owner directly; the
                // ancestor search below is used only for other components.
                dialog = new ProductScopeFormulaDialog((Dialog) parent);
            } else if (parent instanceof Frame) { //	如果parent是Frame的实例
                dialog = new ProductScopeFormulaDialog((Frame) parent);
            } else {
                //	创建新的实例

                //	首先尝试寻找可用的窗口
                Container c = parent.getParent();

                //	自下而上搜索
                while (c != null && (!(c instanceof Dialog) && !(c instanceof Frame))) {
                    // Climbs the container chain until it finds a Dialog or a Frame, or runs out
                    // of parents.
                    c = c.getParent();
                }

                //	根据搜索结果创建新窗口
                if (c != null) {
                    if (c instanceof Dialog) {
                        dialog = new ProductScopeFormulaDialog((Dialog) c);
                    } else { //	如果c是Frame的实例
                        dialog = new ProductScopeFormulaDialog((Frame) c);
                    }
                } else {
                    // No window ancestor was found, so the dialog is created without an owner.
                    dialog = new ProductScopeFormulaDialog();
                }
            }
            // Stored before the title and formula are set, so every later call reuses this exact
            // instance.
            instance = dialog;

        }
        //	如果不是第一次创建
        else {
            // The reused dialog keeps the owner chosen on its first creation, even if this call
            // passes a different parent.
            dialog = instance;

        }

        // The title is set on every call, from the FORMULA_OF caption applied to the SCOPE_OF
        // PRODUCT caption.
        dialog.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("FORMULA_OF"),
                MessageFormat.format(DataModel.getDefault().getCaption("SCOPE_OF"), DataModel.getDefault().getCaption("PRODUCT"))));

        // Assigned before any load, so the lookup hook, if it runs for this showing, loads the
        // same formula.
        dialog.initialFormula = formula;
        if (formula != null && formula.length() > 0) {
            // The formula is kept so the lookup hook can load it once the lookups arrive. If they
            // have already arrived, it is loaded at once instead. An empty or null formula replaces
            // the previous initialFormula, so nothing is loaded.

            if (!dialog.pendingLoad) {
                // If the hook also runs for this showing, its load replaces these rows rather than
                // adding to them, because loadFormula empties the set first.
                dialog.loadFormula(formula);
            }
        }

        //	将窗口相对父组件居中放置
        dialog.setLocationRelativeTo(parent);
        // Reset before showing, so a confirm left over from an earlier call cannot count for this
        // one.
        dialog.confirmed = false;
        // Because the dialog is modal, this call returns only after confirm or cancel has disposed
        // it.
        dialog.setVisible(true);
        //	dialog.confirmed 表示用户是否已确认
        if (dialog.confirmed) {
            // 将value值设置为buildFormula()得到的Formula
            general.value = dialog.formula;
        }

        // True only when ConfirmAction closed the dialog; cancel, including through Escape,
        // returns false.
        return dialog.confirmed;
    }
}
