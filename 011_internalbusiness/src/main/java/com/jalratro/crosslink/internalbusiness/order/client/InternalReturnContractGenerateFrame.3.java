package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * Function frame that builds internal return contracts from source rows. Source rows are shown in
 * the top pane. Result rows, and optionally group header rows, are shown in the bottom pane.
 * Result rows come in two shapes: plain detail rows in resultDataSet and box rows in bxiBackup
 * through bxiGroupData.
 */
public class InternalReturnContractGenerateFrame extends FunctionFrame {
    /**
     * The bundle is looked up by this class's package name plus ".Res", so the properties file
     * must stay in the same package if the class is moved. Only the "GROUP" key is read from it
     * here; every other caption comes from DataModel.
     */
    static private ResourceBundle resourceBundle = ResourceBundle.getBundle(InternalReturnContractGenerateFrame.class
            .getPackage().getName()
            + ".Res");

    /***************************************************************************
     * Fields
     **************************************************************************/
    private JToolBar mainToolBar;
    private JPanel buttonPanel;
    private JButton closeButton;
    private JButton generateButton;
    private JCheckBox autoActionCheckBox;

    private JPanel optionPanel;
    private JLabel groupModeLabel;
    private JComboBox groupByComboBox;

    private JLabel ircTypeLabel;
    private JdbComboBox ircTypeCombo;
    private JCheckBox bxiCheckBox;
    private JPanel optionFillerPanel;

    private JSplitPane mainSplitPane2;
    private JSplitPane mainSplitPane;
    private JToolBar sourceToolBar;
    private JButton sourceRefreshButton;
    private JPanel sourceToolBarFillerPanel;
    private DataSetFilterPanel filterPanel;
    private JCheckBox showDetailCheckBox;
    private JPanel sourceTablePanel;
    private TableScrollPane sourceTableScrollPane;

    private JdbTable sourceTable;

    private JPanel desktopPanel;

    private JPanel resultPanel;
    private JToolBar resultToolBar;

    private JButton resultNewButton;
    private JButton resultDeleteButton;
    private JButton resultClearButton;

    private JCheckBox assistInputCheckBox;

    private JPanel assistInputPanel;
    private CardLayout assistCardLayout;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;

    private JCheckBox resultSpreadCheckBox;
    private JPanel resultTablePanel;

    private TableScrollPane resultTableScrollPane;
    private JdbTable resultTable;
    private JPanel resultSouthPanel;
    private JPanel resultFillerPanel;
    private JLabel rowCountCaptionLabel;
    private JdbLabel rowCountLabel;

    private JdbLabel boxValueLabel;
    private JLabel boxCaptionLabel;
    private JLabel bxiDescLabel;
    private JdbLabel bxiCaptionLabel;
    private JdbLabel detailCountLabel;
    private JLabel detailTitleLabel;

    private JButton actionButton;
    private JButton groupDeleteButton;
    private JdbTable groupTable;
    private TableScrollPane groupTableScrollPane;
    private DataSetFilterPanel dataSetFilterPanel;
    private JCheckBox filterCheckBox;

    private JSplitPane groupResultSplitPane;
    private JPanel groupPanel;
    private JToolBar groupToolBar;
    private JCheckBox delivWarehCheckBox;

    // Data Store Objects
    // StorageDataSet & TdDataSet
    private StorageDataSet sourceDataSet;
    private StorageDataSet bxiSummaryDataSet;

    private TdDataSet bxiDetailData;
    private TdDataSet detailTreeData;
    private StorageDataSet resultDataSet;
    private StorageDataSet warehouseDataSet;
    private TdDataSet resultTdDataSet;

    // BXI Data Set
    private StorageDataSet bxiBackup;
    private TdDataSet bxiGroupData;

    // Group Data Set
    private StorageDataSet groupDataSet;

    // Code Desc.

    private StorageDataSet ircTypeDataSet;
    private StorageDataSet productDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet prodCatDataSet;
    private StorageDataSet satDataSet;

    // Header
    private StorageDataSet headerData;

    /**
     * Stays null until something assigns it. Any reader must handle the null case.
     */
    private ArrayList<String> selectedNames = null;

    /***************************************************************************
     * Action Objects
     **************************************************************************/
    private CloseAction closeAction = new CloseAction();
    private GenerateAction generateAction = new GenerateAction();
    private SourceRefreshAction sourceRefreshAction = new SourceRefreshAction();
    private ResultNewAction resultNewAction = new ResultNewAction();
    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
    private ResultClearAction resultClearAction = new ResultClearAction();

    private GroupNewAction groupNewAction = new GroupNewAction();
    private GroupDeleteAction groupDeleteAction = new GroupDeleteAction();

    /**
     * Group rows reuse the result column's custom editor for IBC_NUM, so a lookup behaves the same
     * from the group grid and the result grid. This only works while resultDataSet's IBC_NUM
     * column has a custom edit listener, which initComponents adds.
     */
    private class GroupDataSetIbcNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet set, Column column) {
            return resultDataSet.getColumn("IBC_NUM")
                    .getColumnCustomEditListener().customEdit(set, column);
        }
    }

    /**
     * Validation of IBC_NUM on a group row is handed to the result column's change listener. A
     * rule changed there also applies to group rows.
     */
    private class GroupDataSetIbcNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet set, Column column, Variant newValue)
                throws DataSetException, Exception {
            resultDataSet.getColumn("IBC_NUM").getColumnChangeListener()
                    .validate(set, column, newValue);
        }
    }

    /**
     * Like the IBC_NUM editor, this depends on the DELIV_WAREH_NUM column of resultDataSet having
     * a custom edit listener. Removing that listener breaks editing in the group grid too.
     */
    private class GroupDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet set, Column column) {
            return resultDataSet.getColumn("DELIV_WAREH_NUM")
                    .getColumnCustomEditListener().customEdit(set, column);
        }

    }

    /**
     * Shares the delivering-warehouse validation with the result dataset, so both grids accept the
     * same values.
     */
    private class GroupDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet set, Column column, Variant newValue)
                throws DataSetException, Exception {
            resultDataSet.getColumn("DELIV_WAREH_NUM")
                    .getColumnChangeListener().validate(set, column, newValue);
        }
    }

    /**
     * Shares the receiving-warehouse validation with the result dataset. The custom editor for
     * this group column is a separate class and does not delegate here.
     */
    private class GroupDataSetRcvWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet set, Column column, Variant newValue)
                throws DataSetException, Exception {
            resultDataSet.getColumn("RCV_WAREH_NUM")
                    .getColumnChangeListener().validate(set, column, newValue);
        }
    }

    /**
     * Moving to another group row reloads the result rows for that group and then updates action
     * state. The refresh is skipped while suppressEvents or accumulating is set, so bulk row
     * changes do not trigger a reload for every row they pass.
     */
    private class GroupDataSetNavigationListener implements
            NavigationListener {
        @Override
        public void navigated(NavigationEvent _ne) {
            if (suppressEvents || accumulating) {
                return;
            }
            // The refresh must come before refreshState so that the enabled state is computed from
            // the rows of the newly selected group.
            refreshGroup(false);
            refreshState();
        }
    }

    /***************************************************************************
     * Initializer
     * 
     * @throws Exception
     **************************************************************************/
    private void initComponents() throws Exception {
        // The lookup datasets are created empty here. Pick lists defined below refer to these
        // instances, so they must not be replaced later, only refilled.
        ircTypeDataSet = new StorageDataSet();
        warehouseDataSet = new StorageDataSet();
        productDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();

        headerData = new StorageDataSet();
        sourceDataSet = new StorageDataSet();

        bxiSummaryDataSet = new StorageDataSet();
        // This instance is replaced by the one created before the result columns are defined.
        // Nothing built in between binds to it.
        resultDataSet = new StorageDataSet();
        Column opt_irc_type = new Column();
        // Changing IRC_TYPE goes through this listener. The description column below is kept in
        // step by its pick list on IRC_TYPE.
        opt_irc_type.addColumnChangeListener(new OptionDataSetIrcTypeColumnChangeListener());
        opt_irc_type.setModel("IRC.IRC_TYPE");

        Column opt_irc_type_desc = new Column();
        opt_irc_type_desc.setModel("IRC_TYPE.IRC_TYPE_DESC");
        // Looks up DESCRIPTION in ircTypeDataSet where its IRC_TYPE equals this row's IRC_TYPE.
        // The combo box bound to IRC_TYPE_DESC therefore writes the type code back through the
        // pick list.
        opt_irc_type_desc.setPickList(new PickListDescriptor(
                ircTypeDataSet,
                new String[] { "IRC_TYPE" },
                new String[] { "DESCRIPTION" },
                new String[] { "IRC_TYPE" },
                "DESCRIPTION", true));

        Column opt_bxi_enabled = new Column();
        opt_bxi_enabled.setModel("IRC.BXI_ENABLED");

        // The header has one row holding the options chosen for the whole generation run: type,
        // its description and whether box entry is enabled.
        headerData.setColumns(new Column[] { opt_irc_type, opt_irc_type_desc,
                opt_bxi_enabled });
        headerData.open();
        // A header row is posted even when nothing in it was edited, so the options row exists
        // with its defaults before the user touches the combo.
        headerData.setPostUnmodifiedRow(true);

        // Column-definition for ibc_num, delivWarehNum & rcvWarehNum
        Column src_ibc_num = new Column();
        src_ibc_num.setModel("IBC.IBC_NUM");

        Column src_doc_date = new Column();
        src_doc_date.setModel("IBC.DOC_DATE");

        Column src_deliv_fscl_unit_id = new Column();
        src_deliv_fscl_unit_id.setVisible(0);
        src_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

        Column src_rcv_fscl_unit_id = new Column();
        src_rcv_fscl_unit_id.setVisible(0);
        src_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

        Column src_deliv_wareh_id = new Column();
        src_deliv_wareh_id.setVisible(0);
        src_deliv_wareh_id.setModel("IRC.DELIV_WAREH_ID");

        Column src_deliv_wareh_num = new Column();
        src_deliv_wareh_num.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column src_deliv_wareh_name = new Column();
        src_deliv_wareh_name.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column src_rcv_warehId = new Column();
        src_rcv_warehId.setVisible(0);
        src_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

        Column src_rcv_warehNum = new Column();
        src_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column src_rcv_warehName = new Column();
        src_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

        // Column-definition for product
        Column src_prodId = new Column();
        src_prodId.setVisible(0);
        src_prodId.setModel("IBC_DTL.PROD_ID");

        Column src_prod_code = new Column();
        src_prod_code.setModel("PRODUCT.PROD_CODE");
        src_prod_code.setEditable(false);

        Column src_prod_cls_Name = new Column();
        src_prod_cls_Name.setEditable(false);
        src_prod_cls_Name.setModel("PROD_CLS.PROD_NAME");

        Column src_prod_cls_id = new Column();
        src_prod_cls_id.setVisible(0);
        src_prod_cls_id.setModel("PROD_CLS.PROD_CLS_ID");

        Column src_prod_cls_code = new Column();
        src_prod_cls_code.setVisible(0);
        src_prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");

        Column src_spec_grp_id = new Column();
        src_spec_grp_id.setVisible(0);
        src_spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");

        // Column-definition for color
        Column src_colorId = new Column();
        src_colorId.setVisible(0);
        src_colorId.setModel("PRODUCT.COLOR_ID");

        Column src_color_code = new Column();
        src_color_code.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        src_color_code.setVisible(0);
        src_color_code.setModel("COLOR.COLOR_CODE");

        Column src_color_name = new Column();
        src_color_name.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        src_color_name.setModel("COLOR.COLOR_NAME");

        // Column-definition for spec_num
        Column src_spec_id = new Column();
        src_spec_id.setVisible(0);
        src_spec_id.setModel("PRODUCT.SPEC_ID");

        Column src_spec_code = new Column();
        src_spec_code.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        src_spec_code.setVisible(0);
        src_spec_code.setModel("SPEC.SPEC_CODE");

        Column src_spec_num = new Column();
        src_spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        src_spec_num.setVisible(0);
        src_spec_num.setModel("SPEC.SPEC_NUM");

        Column src_spec_name = new Column();
        src_spec_name.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        src_spec_name.setModel("SPEC.SPEC_NAME");

        Column src_edition = new Column();
        src_edition.setModel("PRODUCT.EDITION");
        src_edition.setVisible(0);

        Column src_edition_desc = new Column();
        src_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Edition lookup joins CODE in editionDataSet to this row's EDITION column, not to a
        // column named CODE. A rename of EDITION must also change the third array here.
        src_edition_desc.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column src_prodCatId = new Column();
        src_prodCatId.setVisible(0);
        src_prodCatId.setModel("PROD_CLS.PROD_CAT_ID");

        Column src_prodCatName = new Column();
        src_prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
        // Category name is filled through the pick list from PROD_CAT_ID.
        src_prodCatName.setCalcType(3);
        src_prodCatName.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" },
                new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));

        Column src_brandId = new Column();
        src_brandId.setVisible(0);
        src_brandId.setModel("PROD_CLS.BRAND_ID");

        Column src_yearVal = new Column();
        src_yearVal.setVisible(0);
        src_yearVal.setModel("PROD_CLS.YEAR_VAL");

        Column src_qty = new Column();
        src_qty.setModel("IBC_DTL.QTY");
        // Quantity edits in the source grid pass through this listener, so the checks on a
        // returned amount run before the row is posted.
        src_qty.addColumnChangeListener(new SourceDataSetQtyColumnChangeListener());

        Column src_unit_price = new Column();
        src_unit_price.setModel("IBC_DTL.UNIT_PRICE");

        Column src_disc_rate = new Column();
        src_disc_rate.setModel("IBC_DTL.DISC_RATE");

        Column src_fnl_price = new Column();
        src_fnl_price.setModel("IBC_DTL.FNL_PRICE");

        Column src_tax_rate = new Column();
        src_tax_rate.setModel("IBC_DTL.TAX_RATE");

        Column src_mk_unit_price = new Column();
        src_mk_unit_price.setModel("IBC_DTL.MK_UNIT_PRICE");

        Column src_rcv_qty = new Column();
        src_rcv_qty.setEditable(false);
        src_rcv_qty.setModel("IBC_DTL.RCV_QTY");

        Column src_rr_qty = new Column();
        src_rr_qty.setEditable(false);
        src_rr_qty.setModel("IBC_DTL.RR_QTY");

        // Column order here is the grid's default column order. Received and returned quantities
        // sit before the price columns on purpose of display only; lookups are by name, not
        // position.
        sourceDataSet
                .setColumns(new Column[] { src_ibc_num, src_doc_date,
                        src_deliv_fscl_unit_id, src_rcv_fscl_unit_id,
                        src_deliv_wareh_id, src_deliv_wareh_num,
                        src_deliv_wareh_name, src_rcv_warehId, src_rcv_warehNum,
                        src_rcv_warehName, src_prodId, src_prod_code,
                        src_prod_cls_Name, src_prod_cls_id, src_prod_cls_code,
                        src_spec_grp_id, src_colorId, src_color_code,
                        src_color_name, src_spec_id, src_spec_code,
                        src_spec_num, src_spec_name, src_edition,
                        src_rcv_qty, src_rr_qty, src_edition_desc,
                        src_prodCatId, src_prodCatName, src_brandId,
                        src_yearVal, src_qty, src_unit_price,
                        src_disc_rate, src_fnl_price, src_tax_rate,
                        src_mk_unit_price });

        // Source rows come only from loading. The user can edit allowed columns but cannot add a
        // row in the source grid.
        sourceDataSet.setEnableInsert(false);

        // Created without a backing dataset or listeners in this method. Its setup and its use are
        // elsewhere in the class.
        detailTreeData = new TdDataSet();

        // These columns describe source rows in box mode. Each row carries a box layout (EGN_STR,
        // SAT, unit and box counts) instead of a single product quantity.
        Column bxi_src_ibc_num = new Column();
        bxi_src_ibc_num.setModel("IBC.IBC_NUM");

        Column bxi_src_doc_date = new Column();
        bxi_src_doc_date.setModel("IBC.DOC_DATE");

        Column bxi_src_deliv_fscl_unit_id = new Column();
        bxi_src_deliv_fscl_unit_id.setVisible(0);
        bxi_src_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

        Column bxi_src_rcv_fscl_unit_id = new Column();
        bxi_src_rcv_fscl_unit_id.setVisible(0);
        bxi_src_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

        Column bxi_src_deliv_wareh_id = new Column();
        bxi_src_deliv_wareh_id.setVisible(0);
        bxi_src_deliv_wareh_id.setModel("IRC.DELIV_WAREH_ID");

        Column bxi_src_deliv_wareh_num = new Column();
        bxi_src_deliv_wareh_num.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column bxi_src_deliv_wareh_name = new Column();
        bxi_src_deliv_wareh_name.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column bxi_src_rcv_warehId = new Column();
        bxi_src_rcv_warehId.setVisible(0);
        bxi_src_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

        Column bxi_src_rcv_warehNum = new Column();
        bxi_src_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column bxi_src_rcv_warehName = new Column();
        bxi_src_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column bxi_src_prod_cls_id = new Column();
        bxi_src_prod_cls_id.setVisible(0);
        bxi_src_prod_cls_id.setModel("PROD_CLS.PROD_CLS_ID");

        Column bxi_src_prod_cls_code = new Column();
        bxi_src_prod_cls_code.setVisible(0);
        bxi_src_prod_cls_code.setModel("PROD_CLS.PROD_CLS_CODE");

        Column bxi_src_prod_cls_name = new Column();
        bxi_src_prod_cls_name.setModel("PROD_CLS.PROD_NAME");

        Column bxi_src_spec_grp_id = new Column();
        bxi_src_spec_grp_id.setVisible(0);
        bxi_src_spec_grp_id.setModel("PROD_CLS.SPEC_GRP_ID");

        // Column-definition for color
        Column bxi_src_colorId = new Column();
        bxi_src_colorId.setVisible(0);
        bxi_src_colorId.setModel("PRODUCT.COLOR_ID");

        Column bxi_src_color_code = new Column();
        bxi_src_color_code.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        bxi_src_color_code.setVisible(0);
        bxi_src_color_code.setModel("COLOR.COLOR_CODE");

        Column bxi_src_color_name = new Column();
        bxi_src_color_name.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        bxi_src_color_name.setModel("COLOR.COLOR_NAME");

        // Column-definition for spec_num
        Column bxi_src_spec_id = new Column();
        bxi_src_spec_id.setVisible(0);
        bxi_src_spec_id.setModel("PRODUCT.SPEC_ID");

        Column bxi_src_spec_num = new Column();
        bxi_src_spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxi_src_spec_num.setWidth(6);
        bxi_src_spec_num.setVisible(0);
        bxi_src_spec_num.setModel("SPEC.SPEC_NUM");

        Column bxi_src_edition = new Column();
        bxi_src_edition.setModel("PRODUCT.EDITION");
        bxi_src_edition.setVisible(0);

        Column bxi_src_edition_desc = new Column();
        bxi_src_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxi_src_edition_desc.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column bxi_src_egn_str = new Column();
        bxi_src_egn_str.setVisible(0);
        bxi_src_egn_str.setModel("IRC_BXI.EGN_STR");

        Column bxi_src_sat_id = new Column();
        bxi_src_sat_id.setVisible(0);
        bxi_src_sat_id.setModel("IRC_BXI.SAT_ID");

        Column bxi_src_sat_num = new Column();
        bxi_src_sat_num.setModel("SAT.SAT_NUM");

        Column bxi_src_sat_name = new Column();
        bxi_src_sat_name.setModel("SAT.SAT_NAME");
        bxi_src_sat_name.setPickList(new PickListDescriptor(satDataSet,
                new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
                new String[] { "SAT_ID" }, "SAT_NAME", true));
        bxi_src_sat_name.setVisible(0);

        Column bxi_src_egn_qty = new Column();
        bxi_src_egn_qty.setModel("IRC_BXI.UNIT_QTY");

        // SPEC.SPEC_ID is used twice in this dataset: once for the product spec and once for the
        // block spec. The column name BLK_SPEC_ID keeps the two apart, and the block pick lists
        // below key on this renamed column.
        Column bxi_src_blk_spec_id = new Column();
        bxi_src_blk_spec_id.setModel("SPEC.SPEC_ID");
        bxi_src_blk_spec_id.setColumnName("BLK_SPEC_ID");
        bxi_src_blk_spec_id.setVisible(0);

        Column bxi_src_blk_spec_code = new Column();
        bxi_src_blk_spec_code.setModel("SPEC.SPEC_NUM");
        bxi_src_blk_spec_code.setColumnName("BLK_SPEC_NUM");
        bxi_src_blk_spec_code.setVisible(0);

        Column bxi_src_blk_spec_num = new Column();
        bxi_src_blk_spec_num.setModel("SPEC.SPEC_NAME");
        bxi_src_blk_spec_num.setColumnName("BLK_SPEC_NAME");
        // Keyed on BLK_SPEC_ID, not SPEC_ID, so the block spec name follows the block spec rather
        // than the product spec.
        bxi_src_blk_spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
        bxi_src_blk_spec_num.setVisible(0);

        Column bxi_src_unit_code = new Column();
        bxi_src_unit_code.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column bxi_src_unit_name = new Column();
        bxi_src_unit_name.setModel("BXI_UNIT.BXI_UNIT_NAME");

        // Box counts: BOX, received boxes (RCV_BOX) and already returned boxes (RR_BOX). The local
        // names ttl_qty and rr_qty refer to these box columns.
        Column bxi_src_box = new Column();
        bxi_src_box.setModel("IBC_BXI.BOX");

        Column bxi_src_ttl_qty = new Column();
        bxi_src_ttl_qty.setModel("IBC_BXI.RCV_BOX");

        Column bxi_src_rr_qty = new Column();
        bxi_src_rr_qty.setModel("IBC_BXI.RR_BOX");

        Column bxi_src_bxi_qty = new Column();
        bxi_src_bxi_qty.setModel("EGN_TBL_DTL.QTY");

        bxiSummaryDataSet.setColumns(new Column[] { bxi_src_ibc_num,
                bxi_src_doc_date, bxi_src_deliv_fscl_unit_id,
                bxi_src_rcv_fscl_unit_id, bxi_src_deliv_wareh_id,
                bxi_src_deliv_wareh_num, bxi_src_deliv_wareh_name,
                bxi_src_rcv_warehId, bxi_src_rcv_warehNum,
                bxi_src_rcv_warehName, bxi_src_prod_cls_id,
                bxi_src_prod_cls_code, bxi_src_prod_cls_name,
                bxi_src_spec_grp_id, bxi_src_colorId, bxi_src_color_code,
                bxi_src_color_name, bxi_src_edition, bxi_src_edition_desc,
                bxi_src_egn_str, bxi_src_sat_id, bxi_src_sat_num,
                bxi_src_sat_name, bxi_src_egn_qty, bxi_src_blk_spec_id,
                bxi_src_blk_spec_code, bxi_src_blk_spec_num, bxi_src_spec_id,
                bxi_src_spec_num, bxi_src_unit_code, bxi_src_unit_name,
                bxi_src_box, bxi_src_ttl_qty, bxi_src_rr_qty, bxi_src_bxi_qty

                });
        // The summary dataset is opened before being wrapped, so the detail view below starts over
        // an open store.
        bxiSummaryDataSet.open();

        // The detail view is a tree/detail wrapper over bxiSummaryDataSet, so edits land in the
        // summary store. Listeners are added before open so that the first rows loaded already
        // pass through the load-row listener.
        bxiDetailData = new TdDataSet();
        bxiDetailData.setDataSet(bxiSummaryDataSet);
        // As with plain source rows, box source rows cannot be inserted by hand.
        bxiDetailData.setEnableInsert(false);
        bxiDetailData
                .addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
        bxiDetailData
                .addColumnChangeListener(new SourceBxiTdDataSetColumnChangeListner());

        bxiDetailData.open();

        // This is the instance every result table, label and listener in this method is bound to.
        resultDataSet = new StorageDataSet();

        // Column-definition for ibc_num, delivWarehNum & rcvWarehNum
        Column rst_ibc_num = new Column();
        rst_ibc_num.setModel("IBC.IBC_NUM");
        // Custom-editable columns open a lookup through their listener instead of plain typing.
        // The same listener classes are attached to the box dataset columns below, so lookups
        // behave alike in both modes.
        rst_ibc_num.setCustomEditable(true);
        rst_ibc_num.addColumnCustomEditListener(new ResultDataSetIbcNumColumnCustomEditListener());
        rst_ibc_num.addColumnChangeListener(new ResultDataSetIbcNumColumnChangeListener());

        Column rst_deliv_fscl_unit_id = new Column();
        rst_deliv_fscl_unit_id.setVisible(0);
        rst_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

        Column rst_rcv_fscl_unit_id = new Column();
        rst_rcv_fscl_unit_id.setVisible(0);
        rst_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

        Column rst_delivWarehId = new Column();
        rst_delivWarehId.setVisible(0);
        rst_delivWarehId.setModel("IRC.DELIV_WAREH_ID");

        Column rst_delivWarehNum = new Column();
        // The warehouse number is validated by the change listener. The hidden ID and the
        // read-only name next to it are expected to be filled from the chosen warehouse, which is
        // why the name is not editable.
        rst_delivWarehNum.addColumnChangeListener(new ResultDataSetDelivWarehNumColumnChangeListener());
        rst_delivWarehNum.addColumnCustomEditListener(new ResultDataSetDelivWarehNumColumnCustomEditListener());
        rst_delivWarehNum.setCustomEditable(true);
        rst_delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column rst_delivWarehName = new Column();
        rst_delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        rst_delivWarehName.setEditable(false);

        Column rst_rcv_warehId = new Column();
        rst_rcv_warehId.setVisible(0);
        rst_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

        Column rst_rcv_warehNum = new Column();
        rst_rcv_warehNum.addColumnChangeListener(new ResultDataSetRcvWarehNumColumnChangeListener());
        rst_rcv_warehNum.addColumnCustomEditListener(new ResultDataSetRcvWarehNumColumnCustomEditListener());
        rst_rcv_warehNum.setCustomEditable(true);
        rst_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column rst_rcv_warehName = new Column();
        rst_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
        rst_rcv_warehName.setEditable(false);

        // Held under the REMARKS model although the local name says otherwise. The column takes
        // the name and caption of IRC.REMARKS.
        Column rst_todoc_num = new Column();
        rst_todoc_num.setModel("IRC.REMARKS");

        // Column-definition for product
        Column rst_prodId = new Column();
        rst_prodId.setVisible(0);
        rst_prodId.setModel("IRC_DTL.PROD_ID");

        Column rst_prod_code = new Column();
        rst_prod_code.setModel("PRODUCT.PROD_CODE");
        // Entering a product code goes through a change listener and a lookup. Class, color, spec
        // and edition columns are read-only or hidden because they are derived from the product
        // chosen here.
        rst_prod_code.addColumnChangeListener(new ResultDataSetProdCodeColumnChangeListener());
        rst_prod_code.addColumnCustomEditListener(new ResultDataSetProdCodeColumnCustomEditListener());
        rst_prod_code.setCustomEditable(true);

        Column rst_prodClsId = new Column();
        rst_prodClsId.setVisible(0);
        rst_prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

        Column rst_prodClsCode = new Column();
        rst_prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        rst_prodClsCode.setCustomEditable(true);
        rst_prodClsCode.addColumnChangeListener(new ResultDataSetProdClsCodeColumnChangeListener());
        rst_prodClsCode.addColumnCustomEditListener(new ResultDataSetProdClsCodeColumnCustomEditListener());
        rst_prodClsCode.setVisible(0);

        Column rst_prodClsName = new Column();
        rst_prodClsName.setModel("PROD_CLS.PROD_NAME");
        rst_prodClsName.setEditable(false);

        // Hidden quantity-digit column carried per row from the product class, so quantity
        // handling can use the class's decimal places.
        Column rst_qtydigit = new Column();
        rst_qtydigit.setModel("PROD_CLS.QTY_DIGIT");
        rst_qtydigit.setVisible(0);

        Column rst_specGrpId = new Column();
        rst_specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        rst_specGrpId.setVisible(0);

        // Column-definition for color
        Column rst_colorId = new Column();
        rst_colorId.setModel("PRODUCT.COLOR_ID");
        // Color ID has a change listener, while the visible name is resolved by pick list from
        // this ID.
        rst_colorId.addColumnChangeListener(new ResultDataSetColorIdColumnChangeListener());
        rst_colorId.setVisible(0);

        Column rst_color_code = new Column();
        rst_color_code.setModel("COLOR.COLOR_CODE");
        rst_color_code.setCustomEditable(true);
        rst_color_code.addColumnCustomEditListener(new ResultDataSetColorCodeColumnCustomEditListener());
        rst_color_code.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        rst_color_code.setVisible(0);

        Column rst_color_name = new Column();
        rst_color_name.setModel("COLOR.COLOR_NAME");
        rst_color_name.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        rst_color_name.setEditable(false);

        // Column-definition for spec_num
        Column rst_spec_id = new Column();
        rst_spec_id.setModel("PRODUCT.SPEC_ID");
        rst_spec_id.setVisible(0);

        Column rst_spec_code = new Column();
        rst_spec_code.setModel("SPEC.SPEC_CODE");
        rst_spec_code.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        rst_spec_code.setVisible(0);

        // Named spec_num1 because spec_num below holds the spec NAME model. Both key on SPEC_ID.
        Column rst_spec_num1 = new Column();
        rst_spec_num1.setModel("SPEC.SPEC_NUM");
        rst_spec_num1.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        rst_spec_num1.setVisible(0);

        Column rst_spec_num = new Column();
        rst_spec_num.setModel("SPEC.SPEC_NAME");
        rst_spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        rst_spec_num.setEditable(false);

        // Column-definition for edition
        Column rst_edition = new Column();
        rst_edition.setModel("PRODUCT.EDITION");
        rst_edition.setVisible(0);

        Column rst_editionDesc = new Column();
        rst_editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        rst_editionDesc.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));
        rst_editionDesc.setEditable(false);

        // Price, discount, final price and tax columns are filled from the product or source and
        // are not editable in the result grid. Only quantity is user-entered.
        Column rst_unit_price = new Column();
        rst_unit_price.setModel("IRC_DTL.UNIT_PRICE");
        rst_unit_price.setEditable(false);

        Column rst_disc_rate = new Column();
        rst_disc_rate.setModel("IRC_DTL.DISC_RATE");
        rst_disc_rate.setEditable(false);

        Column rst_fnl_price = new Column();
        rst_fnl_price.setModel("IRC_DTL.FNL_PRICE");
        rst_fnl_price.setEditable(false);

        Column rst_tax_rate = new Column();
        rst_tax_rate.setModel("IRC_DTL.TAX_RATE");
        rst_tax_rate.setEditable(false);

        Column rst_mk_unit_price = new Column();
        rst_mk_unit_price.setModel("IRC_DTL.MK_UNIT_PRICE");
        rst_mk_unit_price.setEditable(false);

        Column rst_qty = new Column();
        rst_qty.setModel("IRC_DTL.QTY");
        // Quantity edits on result rows are checked by this listener before being posted.
        rst_qty.addColumnChangeListener(new ResultDataSetQtyColumnChangeListener());

        Column rst_val = new Column();
        rst_val.setModel("IRC_DTL.VAL");
        rst_val.setEditable(false);

        Column rst_sum_qty = new Column();
        rst_sum_qty.setModel("IRC.TTL_QTY");
        // Running total of QTY over all rows, with no group columns since the first argument is
        // null. It is exposed as QTY_SUM, the name the footer label binds to. Example: three rows
        // with 2, 5 and 1 show 8.
        rst_sum_qty.setAgg(new AggDescriptor(null, "QTY",
                new SumAggOperator()));
        rst_sum_qty.setCalcType(2);
        // Renamed so it does not clash with the QTY column it sums, though both have an IRC
        // quantity model.
        rst_sum_qty.setColumnName("QTY_SUM");

        resultDataSet.setColumns(new Column[] { rst_ibc_num,
                rst_deliv_fscl_unit_id, rst_rcv_fscl_unit_id, rst_delivWarehId,
                rst_delivWarehNum, rst_delivWarehName, rst_rcv_warehId,
                rst_rcv_warehNum, rst_rcv_warehName, rst_prodId,
                rst_prod_code, rst_prodClsId, rst_prodClsCode, rst_prodClsName,
                rst_qtydigit, rst_specGrpId, rst_colorId, rst_color_code,
                rst_color_name, rst_spec_id, rst_spec_code, rst_spec_num1,
                rst_spec_num, rst_edition, rst_editionDesc, rst_unit_price,
                rst_disc_rate, rst_fnl_price, rst_tax_rate, rst_mk_unit_price,
                rst_qty, rst_sum_qty, rst_todoc_num });

        // The row filter lets the shield filter and the group selection hide result rows without
        // removing them. Added before open so filtering holds from the first row.
        resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());
        // The edit listener is attached before open so it also sees the first inserts.
        resultDataSet.addEditListener(new ResultDataSetEditListener());
        resultDataSet.open();

        // Tree Dataaset
        resultTdDataSet = new TdDataSet();

        resultTdDataSet
                .addKeysValidateListener(new RstTdDataSetTdKeysValidateListener());
        resultTdDataSet.addRowFilterListener(new ResultTdDataSetRowFilterListener());

        // Backup bxi dataset
        bxiBackup = new StorageDataSet();

        // emulate bxi detail
        Column rstbxi_ibc_num = new Column();
        rstbxi_ibc_num.setModel("IBC.IBC_NUM");
        rstbxi_ibc_num.setCustomEditable(true);
        rstbxi_ibc_num.addColumnCustomEditListener(new ResultDataSetIbcNumColumnCustomEditListener());
        rstbxi_ibc_num.addColumnChangeListener(new ResultDataSetIbcNumColumnChangeListener());

        Column rstbxi_deliv_fscl_unit_id = new Column();
        rstbxi_deliv_fscl_unit_id.setVisible(0);
        rstbxi_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

        Column rstbxi_rcv_fscl_unit_id = new Column();
        rstbxi_rcv_fscl_unit_id.setVisible(0);
        rstbxi_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

        Column rstbxi_delivWarehId = new Column();
        rstbxi_delivWarehId.setVisible(0);
        rstbxi_delivWarehId.setModel("IRC.DELIV_WAREH_ID");

        Column rstbxi_delivWarehNum = new Column();
        rstbxi_delivWarehNum.addColumnChangeListener(new ResultDataSetDelivWarehNumColumnChangeListener());
        rstbxi_delivWarehNum.addColumnCustomEditListener(new ResultDataSetDelivWarehNumColumnCustomEditListener());
        rstbxi_delivWarehNum.setCustomEditable(true);
        rstbxi_delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column rstbxi_delivWarehName = new Column();
        rstbxi_delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        rstbxi_delivWarehName.setEditable(false);

        Column rstbxi_rcv_warehId = new Column();
        rstbxi_rcv_warehId.setVisible(0);
        rstbxi_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

        Column rstbxi_rcv_warehNum = new Column();
        rstbxi_rcv_warehNum.addColumnChangeListener(new ResultDataSetRcvWarehNumColumnChangeListener());
        rstbxi_rcv_warehNum.addColumnCustomEditListener(new ResultDataSetRcvWarehNumColumnCustomEditListener());
        rstbxi_rcv_warehNum.setCustomEditable(true);
        rstbxi_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column rstbxi_rcv_warehName = new Column();
        rstbxi_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
        rstbxi_rcv_warehName.setEditable(false);

        // Column-definition for product
        Column rstbxi_prodId = new Column();
        rstbxi_prodId.setModel("PRODUCT.PROD_ID");
        rstbxi_prodId.setVisible(0);

        Column rstbxi_prodCode = new Column();
        rstbxi_prodCode.setModel("PRODUCT.PROD_CODE");
        // In box mode a product code change has its own listener, because a box row is keyed by
        // class, color and edition rather than a single product.
        rstbxi_prodCode.addColumnChangeListener(new ResultBxiDataSetProdCodeColumnChangeListener());

        // Product class ID is taken from the box record (IRC_BXI), not from the product.
        Column rstbxi_prodClsId = new Column();
        rstbxi_prodClsId.setModel("IRC_BXI.PROD_CLS_ID");
        rstbxi_prodClsId.setVisible(0);

        Column rstbxi_prodClsCode = new Column();
        rstbxi_prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        rstbxi_prodClsCode.setCustomEditable(true);
        rstbxi_prodClsCode
                .addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
        rstbxi_prodClsCode
                .addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());

        Column rstbxi_prodClsName = new Column();
        rstbxi_prodClsName.setModel("PROD_CLS.PROD_NAME");
        rstbxi_prodClsName.setEditable(false);

        Column rstbxi_qtydigit = new Column();
        rstbxi_qtydigit.setModel("PROD_CLS.QTY_DIGIT");
        rstbxi_qtydigit.setVisible(0);

        Column rstbxi_specGrpId = new Column();
        rstbxi_specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        rstbxi_specGrpId.setVisible(0);

        // Column-definition for color
        Column rstbxi_colorId = new Column();
        rstbxi_colorId.setModel("IRC_BXI.COLOR_ID");
        rstbxi_colorId.setVisible(0);
        rstbxi_colorId
                .addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());

        Column rstbxi_color_code = new Column();
        // Filled by pick list from COLOR_ID, yet still custom-editable so the user can pick a
        // color code directly.
        rstbxi_color_code.setCalcType(3);
        rstbxi_color_code.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        rstbxi_color_code.setModel("COLOR.COLOR_CODE");
        rstbxi_color_code.setCustomEditable(true);
        rstbxi_color_code
                .addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());

        Column rstbxi_color_name = new Column();
        rstbxi_color_name.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        rstbxi_color_name.setModel("COLOR.COLOR_NAME");
        rstbxi_color_name.setEditable(false);

        // Column-definition for edition
        Column rstbxi_edition = new Column();
        // Edition comes from the box record and stays editable here, unlike in plain mode where it
        // follows the product.
        rstbxi_edition.setModel("IRC_BXI.EDITION");

        Column rstbxi_edition_desc = new Column();
        rstbxi_edition_desc.setModel("SYS_CODE_DESC.EDITION_DESC");
        rstbxi_edition_desc.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));
        rstbxi_edition_desc.setEditable(false);

        // Column-definition for spec_num
        Column rstbxi_spec_id = new Column();
        rstbxi_spec_id.setModel("PRODUCT.SPEC_ID");
        rstbxi_spec_id.setVisible(0);

        Column rstbxi_spec_num = new Column();
        rstbxi_spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        rstbxi_spec_num.setModel("SPEC.SPEC_NUM");

        // Column-definition for egn
        Column rstbxi_egnStr = new Column();
        rstbxi_egnStr.setModel("IRC_BXI.EGN_STR");
        rstbxi_egnStr.setVisible(0);

        Column rstbxi_satId = new Column();
        rstbxi_satId.setModel("SAT.SAT_ID");
        rstbxi_satId.setVisible(0);

        Column rstbxi_satCode = new Column();
        rstbxi_satCode.setModel("SAT.SAT_NUM");

        Column rstbxi_satName = new Column();
        rstbxi_satName.setModel("SAT.SAT_NAME");
        rstbxi_satName.setPickList(new PickListDescriptor(satDataSet,
                new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
                new String[] { "SAT_ID" }, "SAT_NAME", true));
        rstbxi_satName.setEditable(false);
        rstbxi_satName.setVisible(0);

        Column rstbxi_qty = new Column();
        // The QTY column is the per-size quantity inside a box layout. Changes go through a
        // listener that can recompute the row totals.
        rstbxi_qty.setModel("EGN_TBL_DTL.QTY");
        rstbxi_qty
                .addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

        // Column-definition for blk_spec_num
        Column rstbxi_blk_spec_id = new Column();
        rstbxi_blk_spec_id.setModel("SPEC.SPEC_ID");
        rstbxi_blk_spec_id.setColumnName("BLK_SPEC_ID");
        rstbxi_blk_spec_id.setVisible(0);

        Column rstbxi_blk_spec_code = new Column();
        rstbxi_blk_spec_code.setModel("SPEC.SPEC_NUM");
        rstbxi_blk_spec_code.setColumnName("BLK_SPEC_NUM");
        rstbxi_blk_spec_code.setCustomEditable(true);
        rstbxi_blk_spec_code
                .addColumnCustomEditListener(new ResultBxiDataSetBlkSpecNumColumnCustomEditListener());
        rstbxi_blk_spec_code.setVisible(0);

        Column rstbxi_blk_spec_num = new Column();
        rstbxi_blk_spec_num.setModel("SPEC.SPEC_NAME");
        rstbxi_blk_spec_num.setColumnName("BLK_SPEC_NAME");
        rstbxi_blk_spec_num.setEditable(false);
        // Keys on BLK_SPEC_ID, so the block name follows the block spec picked through the custom
        // editor above.
        rstbxi_blk_spec_num.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
        rstbxi_blk_spec_num.setVisible(0);

        Column rstbxi_unitCode = new Column();
        rstbxi_unitCode.setEditable(false);
        rstbxi_unitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column rstbxi_unitName = new Column();
        rstbxi_unitName.setEditable(false);
        rstbxi_unitName.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column rstbxi_unitQty = new Column();
        rstbxi_unitQty.setModel("IRC_BXI.UNIT_QTY");
        rstbxi_unitQty.setVisible(0);

        // Received and already returned box counts from the source are shown beside the box count
        // entered for the return.
        Column rstbxi_box = new Column();
        rstbxi_box.setModel("IBC_BXI.RCV_BOX");

        Column rstbxi_auth_box = new Column();
        rstbxi_auth_box.setModel("IBC_BXI.RR_BOX");

        Column rstbxi_box_qty = new Column();
        rstbxi_box_qty.setModel("IRC_BXI.BOX");

        Column rst_unit_mk_price = new Column();
        rst_unit_mk_price.setModel("IRC_DTL.MK_UNIT_PRICE");
        rst_unit_mk_price.setEditable(false);

        Column rst_bunit_price = new Column();
        rst_bunit_price.setModel("IRC_DTL.UNIT_PRICE");
        rst_bunit_price.setEditable(false);

        Column rst_bdisc_rate = new Column();
        rst_bdisc_rate.setModel("IRC_DTL.DISC_RATE");
        rst_bdisc_rate.setEditable(false);

        Column rst_bfnl_price = new Column();
        rst_bfnl_price.setModel("IRC_DTL.FNL_PRICE");
        rst_bfnl_price.setEditable(false);

        Column rst_btax_rate = new Column();
        rst_btax_rate.setModel("IRC_DTL.TAX_RATE");
        rst_btax_rate.setEditable(false);

        // BOX_QTY is a calculated per-row quantity, read-only. The BOX_QTY_SUM total below sums
        // it.
        Column rstbxi_qtyBox = new Column();
        rstbxi_qtyBox.setModel("IRC_DTL.QTY");
        rstbxi_qtyBox.setColumnName("BOX_QTY");
        rstbxi_qtyBox.setEditable(false);
        rstbxi_qtyBox.setCalcType(1);

        Column rstbxi_off_box = new Column();
        rstbxi_off_box.setVisible(0);
        rstbxi_off_box.setModel("IRC_BXI.BOX");
        rstbxi_off_box.setColumnName("BOX_SUM");
        // BOX_SUM totals the BOX column across all rows. Example: rows with 3 and 2 boxes give 5.
        // It stays hidden in the grid; the footer reads totals instead.
        rstbxi_off_box.setAgg(new AggDescriptor(null, "BOX",
                new SumAggOperator()));
        rstbxi_off_box.setCalcType(2);

        Column rstbxi_box_sum_qty = new Column();
        rstbxi_box_sum_qty.setVisible(0);
        rstbxi_box_sum_qty.setModel("IRC_DTL.QTY");
        rstbxi_box_sum_qty.setColumnName("BOX_QTY_SUM");
        // BOX_QTY_SUM totals BOX_QTY over all rows. Its source column must be the renamed BOX_QTY,
        // or the aggregate has nothing to sum.
        rstbxi_box_sum_qty.setAgg(new AggDescriptor(null, "BOX_QTY",
                new SumAggOperator()));
        rstbxi_box_sum_qty.setCalcType(2);

        Column remarks2 = new Column();
        remarks2.setModel("IRC.REMARKS");

        // The order of this array sets the default grid order for box mode. The aggregate columns
        // must appear here together with the columns they sum.
        bxiBackup.setColumns(new Column[] { rstbxi_ibc_num,
                rstbxi_deliv_fscl_unit_id, rstbxi_rcv_fscl_unit_id,
                rstbxi_delivWarehId, rstbxi_delivWarehNum, rstbxi_delivWarehName,
                rstbxi_rcv_warehId, rstbxi_rcv_warehNum, rstbxi_rcv_warehName,
                rstbxi_prodId, rstbxi_prodCode, rstbxi_prodClsId,
                rstbxi_prodClsCode, rstbxi_prodClsName, rstbxi_qtydigit,
                rstbxi_specGrpId, rstbxi_colorId, rstbxi_color_code,
                rstbxi_color_name, rstbxi_edition, rstbxi_edition_desc,
                rstbxi_egnStr, rstbxi_satId,
                rstbxi_satCode, rstbxi_satName,
                rstbxi_blk_spec_id, rstbxi_blk_spec_code, rstbxi_blk_spec_num,
                rstbxi_spec_id, rstbxi_spec_num, rstbxi_unitCode,
                rstbxi_unitName, rstbxi_qty, rstbxi_unitQty,
                rst_unit_mk_price, rst_bunit_price, rst_bdisc_rate,
                rst_bfnl_price, rst_btax_rate, rst_unit_mk_price, rstbxi_box,
                rstbxi_auth_box, rstbxi_box_qty, rstbxi_qtyBox, rstbxi_off_box,
                rstbxi_box_sum_qty, remarks2 });
        // Opened before being wrapped by bxiGroupData below.
        bxiBackup.open();

        // Tree dataset

        bxiGroupData = new TdDataSet();

        // Column change, keys validation, load-row and filter listeners are added before
        // setDataSet and open. That way the rows present when the view opens already go through
        // them.
        bxiGroupData
                .addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
        bxiGroupData
                .addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
        bxiGroupData
                .addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());

        bxiGroupData.addRowFilterListener(new ResultBxiDataSetRowFilterListener());

        bxiGroupData.setDataSet(bxiBackup);

        // The edit listener is added after the backing dataset is set, but still before open.
        bxiGroupData.addEditListener(new ResultBxiTdDataSetEditListener());

        // The view is opened last, after the backing store and all listeners are in place.
        bxiGroupData.open();

        groupDataSet = new StorageDataSet();
        // The navigation listener is registered before open, so opening and positioning on the
        // first row already runs the group refresh unless events are suppressed.
        groupDataSet.addNavigationListener(new GroupDataSetNavigationListener());
        // Group rows hold only the header-level fields of a contract (IBC number, the two
        // warehouses and remarks). Result rows belong to the selected group.
        Column grp_ibc_num = new Column();
        grp_ibc_num.setModel("IBC.IBC_NUM");
        grp_ibc_num.setCustomEditable(true);
        grp_ibc_num.addColumnCustomEditListener(new GroupDataSetIbcNumColumnCustomEditListener());
        grp_ibc_num.addColumnChangeListener(new GroupDataSetIbcNumColumnChangeListener());

        Column grp_deliv_fscl_unit_id = new Column();
        grp_deliv_fscl_unit_id.setVisible(0);
        grp_deliv_fscl_unit_id.setModel("IRC.DELIV_FSCL_UNIT_ID");

        Column grp_rcv_fscl_unit_id = new Column();
        grp_rcv_fscl_unit_id.setVisible(0);
        grp_rcv_fscl_unit_id.setModel("IRC.RCV_FSCL_UNIT_ID");

        Column grp_delivWarehId = new Column();
        grp_delivWarehId.setVisible(0);
        grp_delivWarehId.setModel("IRC.DELIV_WAREH_ID");

        Column grp_delivWarehNum = new Column();
        grp_delivWarehNum.addColumnChangeListener(new GroupDataSetDelivWarehNumColumnChangeListener());
        grp_delivWarehNum.addColumnCustomEditListener(new GroupDataSetDelivWarehNumColumnCustomEditListener());
        grp_delivWarehNum.setCustomEditable(true);
        grp_delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column grp_delivWarehName = new Column();
        grp_delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        grp_delivWarehName.setEditable(false);

        Column grp_rcv_warehId = new Column();
        grp_rcv_warehId.setVisible(0);
        grp_rcv_warehId.setModel("IRC.RCV_WAREH_ID");

        Column grp_rcv_warehNum = new Column();
        grp_rcv_warehNum.addColumnChangeListener(new GroupDataSetRcvWarehNumColumnChangeListener());
        // Unlike the other group columns, this custom editor is not one of the delegating inner
        // classes defined above.
        grp_rcv_warehNum.addColumnCustomEditListener(new GroupDataSetRcvWarehNumColumnCustomEditListener());
        grp_rcv_warehNum.setCustomEditable(true);
        grp_rcv_warehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column grp_rcv_warehName = new Column();
        grp_rcv_warehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
        grp_rcv_warehName.setEditable(false);

        Column grp_todoc_num = new Column();
        grp_todoc_num.setModel("IRC.REMARKS");

        groupDataSet
                .setColumns(new Column[] { grp_ibc_num,
                        grp_deliv_fscl_unit_id, grp_rcv_fscl_unit_id,
                        grp_delivWarehId, grp_delivWarehNum,
                        grp_delivWarehName, grp_rcv_warehId, grp_rcv_warehNum,
                        grp_rcv_warehName, grp_todoc_num });
        groupDataSet.open();
        // Added after open, so opening the empty group dataset is not seen as an edit.
        groupDataSet.addEditListener(new GroupDataSetEditListener());

        /*****************************************
         * User-interface initializer
         ****************************************/
        this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        // The title is built by inserting the IRC caption into the GENERATOR_OF pattern, so the
        // wording follows the DataModel captions.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "GENERATOR_OF"), DataModel.getDefault().getCaption("IRC")));
        this.setResizable(true);
        setIconifiable(true);
        setMaximizable(true);
        setClosable(true);

        mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        this.getContentPane().add(mainToolBar, BorderLayout.NORTH);

        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // setAction copies the action's name into the button text. Clearing it afterwards leaves
        // an icon-only toolbar button while keeping the action's tooltip and enabled state. The
        // same applies to the buttons below.
        closeButton.setText("");
        mainToolBar.add(closeButton);
        mainToolBar.addSeparator();

        generateButton = new JButton();
        generateButton.setAction(generateAction);
        generateButton.setText("");
        mainToolBar.add(generateButton);
        mainToolBar.addSeparator();

        autoActionCheckBox = new JCheckBox();
        // The caption pattern AUTO_ACTION is formatted with the CHECK caption as its argument.
        autoActionCheckBox.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("AUTO_ACTION"), DataModel.getDefault().getCaption(
                "CHECK")));
        mainToolBar.add(autoActionCheckBox);

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        this.getContentPane().add(buttonPanel, BorderLayout.CENTER);

        optionPanel = new JPanel();
        optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        buttonPanel.add(optionPanel, BorderLayout.NORTH);
        GridBagLayout optionPanelLayout = new GridBagLayout();
        // Columns 0, 3, 6 and 8 set gaps of 5 pixels between the label/combo pairs. The filler
        // panel in column 8 takes the remaining width through weightx 1.0.
        optionPanelLayout.rowHeights = new int[] { 0, 5 };
        optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 5 };
        optionPanel.setLayout(optionPanelLayout);

        groupModeLabel = new JLabel();
        optionPanel.add(groupModeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        groupModeLabel.setText(DataModel.getDefault().getLabel(
                "GROUP_MODE"));

        groupByComboBox = new JComboBox();
        optionPanel.add(groupByComboBox, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The prototype fixes the combo's width to 8 'A' characters, so the width does not change
        // with its contents. The type combo below uses 10.
        groupByComboBox.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 8));
        // Choosing a group mode is handled by this listener, which can show or hide the group
        // pane.
        groupByComboBox
                .addActionListener(new GroupByComboActionListener());

        ircTypeLabel = new JLabel();
        ircTypeLabel.setText(DataModel.getDefault().getLabel(
                "IRC_TYPE.IRC_TYPE"));
        // The type label is colored like an active caption to mark the type as a key option.
        ircTypeLabel.setForeground(SystemColor.activeCaption);
        optionPanel.add(ircTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        ircTypeCombo = new JdbComboBox();
        optionPanel.add(ircTypeCombo, new GridBagConstraints(5, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The combo edits the single header row. It shows IRC_TYPE_DESC, and its pick list sets
        // IRC_TYPE.
        ircTypeCombo.setDataSet(headerData);
        ircTypeCombo.setColumnName("IRC_TYPE_DESC");
        ircTypeCombo.setPrototypeDisplayValue(StringUtilities
                .stringOfChar('A', 10));

        bxiCheckBox = new JCheckBox();
        bxiCheckBox.setText(DataModel.getDefault().getCaption(
                "IRC.BXI_ENABLED"));
        // Toggling box entry switches between the plain and box result datasets, so it is handled
        // as an action rather than only stored.
        bxiCheckBox
                .addActionListener(new BxiEnabledCheckActionListener());
        optionPanel.add(bxiCheckBox, new GridBagConstraints(7, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        optionFillerPanel = new JPanel();
        optionPanel.add(optionFillerPanel, new GridBagConstraints(8, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The vertical split puts the source pane above the group/result pane, and the one-touch
        // arrows let either one be collapsed.
        mainSplitPane2 = new JSplitPane();
        mainSplitPane2.setOneTouchExpandable(true);
        mainSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        buttonPanel.add(mainSplitPane2);

        JPanel sourcePanel = new JPanel();
        sourcePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SOURCE"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        sourcePanel.setLayout(new BorderLayout());

        mainSplitPane2.setTopComponent(sourcePanel);

        sourceToolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        sourcePanel.add(sourceToolBar, BorderLayout.NORTH);

        sourceRefreshButton = new JButton();
        sourceRefreshButton.setAction(sourceRefreshAction);
        sourceRefreshButton.setText("");
        sourceToolBar.add(sourceRefreshButton);

        sourceToolBarFillerPanel = new JPanel();
        sourceToolBar.add(sourceToolBarFillerPanel);

        showDetailCheckBox = new JCheckBox();
        showDetailCheckBox.setText(DataModel.getDefault().getCaption(
                "SPREAD_OUT"));
        // An item listener on the source spread-out box reacts to both checking and unchecking,
        // including changes made from code.
        showDetailCheckBox
                .addItemListener(new SourceSpreadedCheckItemListener());
        sourceToolBar.add(showDetailCheckBox);

        mainSplitPane = new JSplitPane();
        mainSplitPane.setOneTouchExpandable(true);
        mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        sourcePanel.add(mainSplitPane, BorderLayout.CENTER);

        // The name identifies this filter panel; the result shield panel below uses a different
        // name so the two can be told apart.
        filterPanel = new DataSetFilterPanel();
        filterPanel.setName("sourceFilterPanel");
        filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("FILTER_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        mainSplitPane.setLeftComponent(filterPanel);

        sourceTablePanel = new JPanel();
        sourceTablePanel.setLayout(new BorderLayout());
        mainSplitPane.setRightComponent(sourceTablePanel);
        
        sourceTableScrollPane = new TableScrollPane();
        sourceTablePanel.add(sourceTableScrollPane, BorderLayout.CENTER);

        sourceTable = new JdbTable();
        sourceTable.setName("srcTable");
        sourceTable.setDataSet(sourceDataSet);
        
        sourceTableScrollPane.setViewportView(sourceTable);
        // The preferred size is expressed in row heights, so it scales with the font. Example: a
        // row height of 20 gives 900 by 200 pixels.
        sourceTableScrollPane.setPreferredSize(new Dimension(
                sourceTable.getRowHeight() * 45,
                sourceTable.getRowHeight() * 10));
        

        groupResultSplitPane = new JSplitPane();
        groupResultSplitPane.setOneTouchExpandable(true);
        groupResultSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        // A zero divider together with a hidden group panel makes the result pane fill the bottom
        // area until grouping is turned on. Showing the group panel may also need the divider size
        // restored.
        groupResultSplitPane.setDividerSize(0);
        mainSplitPane2.setBottomComponent(groupResultSplitPane);

        groupPanel = new JPanel();
        groupPanel.setLayout(new BorderLayout());
        groupPanel.setVisible(false);
        groupPanel.setBorder(new TitledBorder(null, resourceBundle
                .getString("GROUP"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        groupResultSplitPane.setLeftComponent(groupPanel);

        groupToolBar = new JToolBar(resourceBundle.getString("GROUP"));
        groupPanel.add(groupToolBar, BorderLayout.NORTH);

        actionButton = new JButton();
        groupToolBar.add(actionButton);
        actionButton.setAction(groupNewAction);
        actionButton.setText("");

        groupDeleteButton = new JButton();
        groupToolBar.add(groupDeleteButton);
        groupDeleteButton.setAction(groupDeleteAction);
        groupDeleteButton.setText("");

        groupTableScrollPane = new TableScrollPane();
        groupPanel.add(groupTableScrollPane);

        groupTable = new JdbTable();
        groupTable.setName("groupTable");
        groupTable.setDataSet(groupDataSet);
        groupTableScrollPane.setViewportView(groupTable);
        // Example: a row height of 20 gives 400 by 300 pixels for the group grid.
        groupTableScrollPane.setPreferredSize(new Dimension(
                groupTable.getRowHeight() * 20, groupTable.getRowHeight() * 15));

        resultPanel = new JPanel();
        resultPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("RESULT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        resultPanel.setLayout(new BorderLayout());

        groupResultSplitPane.setRightComponent(resultPanel);

        resultToolBar = new JToolBar(DataModel.getDefault().getCaption(
                "RESULT"));
        resultPanel.add(resultToolBar, BorderLayout.NORTH);

        resultNewButton = new JButton();
        resultToolBar.add(resultNewButton);
        resultNewButton.setAction(resultNewAction);
        resultNewButton.setText("");

        resultDeleteButton = new JButton();
        resultToolBar.add(resultDeleteButton);
        resultDeleteButton.setAction(resultDeleteAction);
        resultDeleteButton.setText("");

        resultClearButton = new JButton();
        resultToolBar.add(resultClearButton);
        resultClearButton.setAction(resultClearAction);
        resultClearButton.setText("");
        resultToolBar.addSeparator();

        assistInputCheckBox = new JCheckBox();
        assistInputCheckBox.setText(DataModel.getDefault().getCaption(
                "ASSISTANCE_INPUT"));
        // Toggling assisted input is expected to show assistInputPanel and pick the plain or box
        // input card.
        assistInputCheckBox
                .addItemListener(new RstAssisInputCheckItemListener());
        resultToolBar.add(assistInputCheckBox);

        filterCheckBox = new JCheckBox();
        filterCheckBox.setText(DataModel.getDefault().getCaption(
                "SHIELD"));
        // The shield check box toggles the result filter panel, which starts hidden.
        filterCheckBox.addItemListener(new ResultShieldItemListener());
        resultToolBar.add(filterCheckBox);

        resultSpreadCheckBox = new JCheckBox();
        resultSpreadCheckBox.setText(DataModel.getDefault().getCaption(
                "SPREAD_OUT"));
        resultSpreadCheckBox
                .addActionListener(new ResultSpreadedCheckActionListener());
        resultToolBar.add(resultSpreadCheckBox);

        resultToolBar.addSeparator();

        delivWarehCheckBox = new JCheckBox();
        delivWarehCheckBox.setText(DataModel.getDefault().getCaption(
                "SPLITTED"));
        // The "splitted" check box is named after the delivering warehouse field. Its effect is
        // set in its listener.
        delivWarehCheckBox
                .addActionListener(new ResultSplittedActionListener());

        resultToolBar.add(delivWarehCheckBox);

        resultTablePanel = new JPanel();
        resultTablePanel.setLayout(new BorderLayout());
        resultPanel.add(resultTablePanel);

        resultTableScrollPane = new TableScrollPane();
        resultTablePanel.add(resultTableScrollPane, BorderLayout.CENTER);
        resultTable = new JdbTable();
        resultTable.setName("rstTable");
        resultTable.setDataSet(resultDataSet);
        
        resultTableScrollPane.setViewportView(resultTable);
        

        resultTableScrollPane.setPreferredSize(new Dimension(
                resultTable.getRowHeight() * 20,
                resultTable.getRowHeight() * 15));
        
        resultSouthPanel = new JPanel();
        resultSouthPanel.setLayout(new BorderLayout());
        resultTablePanel.add(resultSouthPanel, BorderLayout.SOUTH);

        assistInputPanel = new JPanel();
        assistCardLayout = new CardLayout();
        // Cards are added under each panel's component name. Code that calls assistCardLayout.show
        // must pass these same names ("rstProductInputPanel" or "rstProductBxiInputPanel").
        assistInputPanel.setLayout(assistCardLayout);
        resultSouthPanel.add(assistInputPanel);

        productInputPanel = new ProductInputPanel();
        productInputPanel.setName("rstProductInputPanel");
        assistInputPanel.add(productInputPanel,productInputPanel.getName());

        productBxiInputPanel = new ProductBxiInputPanel();
        productBxiInputPanel.setName("rstProductBxiInputPanel");
        assistInputPanel.add(productBxiInputPanel, productBxiInputPanel.getName());
        
        // Assisted input starts hidden and the check box turns it on.
        assistInputPanel.setVisible(false);

        JPanel resultFooterPanel = new JPanel();
        resultSouthPanel.add(resultFooterPanel, BorderLayout.SOUTH);
        GridBagLayout resultFooterPanelLayout = new GridBagLayout();
        resultFooterPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        // Six zero widths give no minimum column widths. Later columns up to 8 use their preferred
        // widths.
        resultFooterPanelLayout.columnWidths = new int[6];
        resultFooterPanel.setLayout(resultFooterPanelLayout);

        detailTitleLabel = new JLabel();
        detailTitleLabel.setText(DataModel.getDefault().getLabel(
                "IRC.TTL_QTY"));
        resultFooterPanel.add(detailTitleLabel, new GridBagConstraints(0, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        detailCountLabel = new JdbLabel();
        // Bound to the QTY_SUM aggregate, so the plain-mode total updates as rows change.
        detailCountLabel.setDataSet(resultDataSet);
        detailCountLabel.setColumnName("QTY_SUM");
        resultFooterPanel.add(detailCountLabel, new GridBagConstraints(1, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxCaptionLabel = new JLabel();
        resultFooterPanel.add(boxCaptionLabel, new GridBagConstraints(2, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        boxCaptionLabel.setText(DataModel.getDefault().getLabel(
                "IRC.TTL_BOX"));
        // The box total labels start hidden and are meant only for box mode. They bind to
        // bxiGroupData, and their initial text is "0" until a column is bound.
        boxCaptionLabel.setVisible(false);

        boxValueLabel = new JdbLabel();
        boxValueLabel.setDataSet(bxiGroupData);
        resultFooterPanel.add(boxValueLabel, new GridBagConstraints(3, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxValueLabel.setText("0");
        boxValueLabel.setVisible(false);

        bxiDescLabel = new JLabel();
        bxiDescLabel.setText(DataModel.getDefault().getLabel(
                "IRC.TTL_QTY"));
        resultFooterPanel.add(bxiDescLabel, new GridBagConstraints(4, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        bxiDescLabel.setVisible(false);

        bxiCaptionLabel = new JdbLabel();
        bxiCaptionLabel.setDataSet(bxiGroupData);
        resultFooterPanel.add(bxiCaptionLabel, new GridBagConstraints(5, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiCaptionLabel.setText("0");
        bxiCaptionLabel.setVisible(false);

        resultFillerPanel = new JPanel();
        // Weight 1.0 pushes the row count to the right edge.
        resultFooterPanel.add(resultFillerPanel, new GridBagConstraints(6, 1, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        rowCountCaptionLabel = new JLabel();
        rowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
                "ROW_COUNT"));
        resultFooterPanel.add(rowCountCaptionLabel, new GridBagConstraints(7, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rowCountLabel = new JdbLabel();
        rowCountLabel.setText("0");
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the row count label ends the footer
        // row.
        resultFooterPanel.add(rowCountLabel, new GridBagConstraints(8, 1, 0, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));

        dataSetFilterPanel = new DataSetFilterPanel();
        dataSetFilterPanel.setName("resultShieldPanel");
        resultPanel.add(dataSetFilterPanel, BorderLayout.SOUTH);
        dataSetFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        // The shield conditions panel is hidden until the shield check box is ticked.
        dataSetFilterPanel.setVisible(false);

        // This empty south panel is added to the content pane below the main panel. Nothing is
        // placed in it here.
        desktopPanel = new JPanel();
        desktopPanel.setLayout(new BorderLayout());
        this.getContentPane().add(desktopPanel, BorderLayout.SOUTH);

    }

}
