package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
	private static ResourceBundle resources = ResourceBundle
			.getBundle(PurchaseApplicationAllocatingFrame.class.getPackage()
					.getName()
					+ ".Res");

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

	private TableScrollPane groupTableScroll;

	private JdbTable groupTable;

	private JCheckBox puaCheck;

	private JCheckBox destCheck;

	private JCheckBox productCheck;

	private JPanel detailPanel2;

	private JSplitPane upperSplitPane;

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

	private JdbTable destTable;

	private JToolBar destToolBar;

	private JButton destNewButton;

	private JButton destDeleteButton;

	private JButton actionButton;

	private JButton resultClearButton;

	private DataSetFilterPanel resultFilterPanel;

	private JPanel resultPanel;

	private JToolBar actionToolBar;

	private JButton resultDeleteButton;

	private JCheckBox resultSpreadCheck;

	private JCheckBox resultShieldCheck;

	private JPanel resultTablePanel;

	private TableScrollPane resultTableScroll;

	private JdbTable resultTable;

	private JPanel detailPanel;

	private JPanel rowCountPanel;

	private JPanel contentPanel;

	private JLabel rowCountLabel;

	private JLabel countLabel;

	private JCheckBox mfrAsVenderCheck;

	private JCheckBox splitByMfrCheck;

	private JCheckBox autoCloseCheckBox;

	private StorageDataSet allocDetailDataSet; // PUA

	private StorageDataSet allocDataSet; // DLP_DTL

	private TdDataSet allocDataSet3; // DLP_DTL

	private StorageDataSet allocBxiDataSet; // DLP_BXI

	private TdDataSet allocBoxDataSet; // DLP_BXI_TD

	private StorageDataSet destDataSet; // PSC

	private StorageDataSet allocationData; // allocation Group shows in left list

	private StorageDataSet allocDataSet2; // PSC_DTL

	private TdDataSet resultDetailTdDataSet; // PSC_DTL_TD

	private StorageDataSet boxLookupDataSet; // PSC_BXI

	private TdDataSet allocTdDataSet; // PSC_BXI_TD

	private StorageDataSet specDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet lookupDataSet;

	private StorageDataSet pucTypeDataSet;

	private CloseAction closeAction = new CloseAction();

	private GenerateAction generateAction = new GenerateAction();

	private AllocateAction allocateAction = new AllocateAction();

	private AllocateAllAction allocateAllAction = new AllocateAllAction();

	private DestinationNewAction destinationNewAction = new DestinationNewAction();

	private DestinationDeleteAction destinationDeleteAction = new DestinationDeleteAction();

	private DestinationClearAction destinationClearAction = new DestinationClearAction();

	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

	private ResultClearAction resultClearAction = new ResultClearAction();

	/**
	 * Custom editor for the end-unit code cell. It opens the owner-unit selector with the "VE"
	 * kind, scoped to unitId. Only the first returned record is used. It is kept in endUnitRecord
	 * so the matching change listener can read the other fields of the chosen unit. When the
	 * dialog returns null, this returns null and no new value is supplied.
	 */
	private class DestAllocDataSetEndUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rst = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationAllocatingFrame.this,
					unitId, "VE", null, false, true);
			if (rst != null) {
				// The record is stored before the code is returned. The column change listener
				// that fires for the new value relies on endUnitRecord already holding this
				// selection.
				endUnitRecord = rst.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(endUnitRecord.getField("UNIT_NUM").getString());
				return v;
			}
			return null;
		}
	}

	/**
	 * Custom editor for the vender number cell. It works like the end-unit editor but uses the
	 * "VD" kind. The chosen record is kept in venderRecord for the vender change listener.
	 */
	private class DestAllocDataSetVenderNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rst = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationAllocatingFrame.this,
					unitId, "VD", null, false, true);
			if (rst != null) {
				// Stored before returning the value so the change listener fired by the new
				// UNIT_NUM sees the same selection.
				venderRecord = rst.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(venderRecord.getField("UNIT_NUM").getString());
				return v;
			}
			return null;
		}
	}

	/**
	 * Refreshes action enablement whenever the box-level allocation data changes. It does nothing
	 * while suppressEvents is set, so bulk loads or rewrites do not recompute states row by row.
	 */
	private class DlpBxiTdDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			if (suppressEvents) {
				return;
			}
			updateActionStates();
		}
	}
	/**
	 * Same guard as the box listener, for the detail-level allocation data. Action states are
	 * refreshed only once events are no longer suppressed.
	 */
	private class DlpDtlDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			if (suppressEvents) {
				return;
			}

			updateActionStates();
		}
	}

	/**
	 * Builds every data set and column layout first, then the Swing tree. The tables below bind to
	 * these data sets, so this order must hold. The pick-list sources (spec, color, edition,
	 * lookup, purchase type) are created first because the column pick lists reference them.
	 */
	private void initComponents() throws Exception {
		// The lookup sources are created empty here. Pick-list columns bound to them show no
		// description until rows are loaded into them.
		specDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		lookupDataSet = new StorageDataSet();
		pucTypeDataSet = new StorageDataSet();

		allocationData = new StorageDataSet();
		allocDetailDataSet = new StorageDataSet();

		Column ad_unitId_Column = new Column();
		ad_unitId_Column.setVisible(0);
		ad_unitId_Column.setModel("PUA.UNIT_ID");
		Column ad_unitCode_Column = new Column();
		ad_unitCode_Column.setVisible(0);
		ad_unitCode_Column.setModel("SYS_UNIT.UNIT_CODE");
		Column ad_unitName_Column = new Column();
		ad_unitName_Column.setVisible(0);
		ad_unitName_Column.setModel("SYS_UNIT.UNIT_NAME");
		Column ad_puaNum_Column = new Column();
		ad_puaNum_Column.setModel("PUA.PUA_NUM");
		Column ad_psxNum_Column = new Column();
		ad_psxNum_Column.setVisible(0);
		ad_psxNum_Column.setModel("PUA.PSX_NUM");

		Column ad_psxDate_Column = new Column();
		ad_psxDate_Column.setModel("PSX.DOC_DATE");
		Column ad_psxType_Column = new Column();
		ad_psxType_Column.setVisible(0);
		ad_psxType_Column.setModel("PSX.PSX_TYPE");
		Column ad_venderId_Column = new Column();
		ad_venderId_Column.setVisible(0);
		ad_venderId_Column.setModel("PSX.VENDER_ID");
		Column ad_venderCode_Column = new Column();
		ad_venderCode_Column.setModel("VENDER.VENDER_NUM");
		Column ad_venderName_Column = new Column();
		ad_venderName_Column.setModel("VENDER.VENDER_NAME");
		Column ad_whsId_Column = new Column();
		ad_whsId_Column.setVisible(0);
		ad_whsId_Column.setModel("PSX.RCV_WAREH_ID");
		Column ad_whsCode_Column = new Column();
		ad_whsCode_Column.setCustomEditable(true);
		ad_whsCode_Column.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column ad_whsName_Column = new Column();
		ad_whsName_Column.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column ad_delivWhsId_Column = new Column();
		ad_delivWhsId_Column.setVisible(0);
		ad_delivWhsId_Column.setModel("PSX.DELIV_WAREH_ID");
		Column ad_delivWhsCode_Column = new Column();
		ad_delivWhsCode_Column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		Column ad_delivWhsName_Column = new Column();
		ad_delivWhsName_Column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		
		Column bxiEnabled = new Column();
		bxiEnabled.setVisible(0);
		bxiEnabled.setModel("PSX.BXI_ENABLED");
		Column oprId = new Column();
		oprId.setVisible(0);
		oprId.setModel("PSX.OPR_ID");

		Column oprCode = new Column();
		oprCode.setVisible(0);
		oprCode.setModel("OPR.OPR_NUM");
		Column oprName = new Column();
		oprName.setVisible(0);
		oprName.setModel("OPR.OPR_NAME");

		Column psxOpDate = new Column();
		psxOpDate.setVisible(0);
		psxOpDate.setModel("PSX.OP_TIME");
		Column ad_remarks_Column = new Column();
		ad_remarks_Column.setModel("PSX.REMARKS");
		// The column order of this array is the order the PUA table shows the visible columns in.
		allocDetailDataSet.setColumns(new Column[] { ad_unitId_Column, ad_unitCode_Column, ad_unitName_Column,
				ad_puaNum_Column, ad_psxNum_Column, ad_psxDate_Column, ad_psxType_Column,
				ad_venderId_Column, ad_venderCode_Column, ad_venderName_Column, ad_whsId_Column, ad_whsCode_Column,
				ad_whsName_Column, ad_delivWhsId_Column, ad_delivWhsCode_Column, ad_delivWhsName_Column,
				oprId,oprCode,oprName,psxOpDate,
				ad_remarks_Column });
		// The data set is opened before the edit, insert and delete switches are set. It stays
		// read-only from the table's side, so the PUA list can be filled only by code.
		allocDetailDataSet.open();
		allocDetailDataSet.setEditable(false);
		allocDetailDataSet.setEnableInsert(false);
		allocDetailDataSet.setEnableDelete(false);

		Column totalUnitId_Column = new Column();
		totalUnitId_Column.setVisible(0);
		totalUnitId_Column.setModel("PUA.UNIT_ID");
		Column total_pua_Num_Column = new Column();
		total_pua_Num_Column.setModel("PUA.PUA_NUM");
		Column total_job_docNum_Column = new Column();
		total_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
		Column total_prod_Id_Column = new Column();
		total_prod_Id_Column.setVisible(0);
		total_prod_Id_Column.setModel("PSX_DTL.PROD_ID");
		Column total_prod_Code_Column = new Column();
		total_prod_Code_Column.setModel("PRODUCT.PROD_CODE");
		total_prod_Code_Column.setVisible(0);
		Column total_mainProdCls_Id_Column = new Column();
		total_mainProdCls_Id_Column.setVisible(0);
		total_mainProdCls_Id_Column.setModel("PROD_CLS.PROD_CLS_ID");
		Column total_mainProdClsCode_Column = new Column();
		total_mainProdClsCode_Column.setVisible(0);
		total_mainProdClsCode_Column.setModel("PROD_CLS.PROD_CLS_CODE");
		// The trailing comma inside the array initializer is legal Java and adds no extra element.
		allocationData.setColumns(new Column[] { 
				  totalUnitId_Column,total_pua_Num_Column,total_job_docNum_Column,total_prod_Id_Column,total_prod_Code_Column
				 ,total_mainProdCls_Id_Column,total_mainProdClsCode_Column,
		});
		// The group list is read-only. Moving through it drives GroupDataSetNavigationListener,
		// which reacts to the selected group.
		allocationData.open();
		allocationData.setEditable(false);
		allocationData.setEnableInsert(false);
		allocationData.setEnableDelete(false);
		allocationData
				.addNavigationListener(new GroupDataSetNavigationListener());

		allocDataSet = new StorageDataSet();
		Column d_unitId_Column = new Column();
		d_unitId_Column.setVisible(0);
		d_unitId_Column.setModel("PUA.UNIT_ID");
		Column d_unitCode_Column = new Column();
		d_unitCode_Column.setVisible(0);
		d_unitCode_Column.setModel("SYS_UNIT.UNIT_CODE");
		Column d_pua_Num_Column = new Column();
		d_pua_Num_Column.setVisible(0);
		d_pua_Num_Column.setModel("PUA.PUA_NUM");
		Column d_job_docNum_Column = new Column();
		d_job_docNum_Column.setVisible(0);
		d_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
		Column d_prod_Id_Column = new Column();
		d_prod_Id_Column.setVisible(0);
		d_prod_Id_Column.setModel("PSX_DTL.PROD_ID");
		Column d_prod_Code_Column = new Column();
		d_prod_Code_Column.setModel("PRODUCT.PROD_CODE");
		Column d_mainProdCls_Id_Column = new Column();
		d_mainProdCls_Id_Column.setVisible(0);
		d_mainProdCls_Id_Column.setModel("PROD_CLS.PROD_CLS_ID");
		Column d_mainProdClsCode_Column = new Column();
		d_mainProdClsCode_Column.setVisible(0);
		d_mainProdClsCode_Column.setModel("PROD_CLS.PROD_CLS_CODE");
		Column d_mainProdClsName_Column = new Column();
		d_mainProdClsName_Column.setModel("PROD_CLS.PROD_NAME");
		Column d_spec_grp_Id_Column = new Column();
        d_spec_grp_Id_Column.setVisible(0);
        d_spec_grp_Id_Column.setModel("PROD_CLS.SPEC_GRP_ID");
        Column d_qtyDecimal_Column = new Column();
        d_qtyDecimal_Column.setModel("PROD_CLS.QTY_DIGIT");
        d_qtyDecimal_Column.setVisible(0);
        Column d_color_id_Column = new Column();
		d_color_id_Column.setVisible(0);
		d_color_id_Column.setModel("COLOR.COLOR_ID");
		Column d_color_Code_Column = new Column();
		d_color_Code_Column.setVisible(0);
		// The code and name pick lists both key on COLOR_ID into colorDataSet. A row's color
		// columns resolve from the same source row, so code and name stay consistent.
		d_color_Code_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		d_color_Code_Column.setModel("COLOR.COLOR_CODE");
		Column d_colorName_Column = new Column();
		d_colorName_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		d_colorName_Column.setModel("COLOR.COLOR_NAME");
		Column d_spec_id_Column = new Column();
		d_spec_id_Column.setVisible(0);
		d_spec_id_Column.setModel("PRODUCT.SPEC_ID");
		Column d_spec_Code_Column = new Column();
		d_spec_Code_Column.setVisible(0);
		d_spec_Code_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		d_spec_Code_Column.setModel("SPEC.SPEC_CODE");
		Column d_spec_Num_Column = new Column();
		d_spec_Num_Column.setVisible(0);
		d_spec_Num_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		d_spec_Num_Column.setModel("SPEC.SPEC_NUM");
		Column d_specName_Column = new Column();
		d_specName_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		d_specName_Column.setModel("SPEC.SPEC_NAME");
		Column d_editionCode_Column = new Column();
		d_editionCode_Column.setVisible(0);
		d_editionCode_Column.setModel("PRODUCT.EDITION");
		Column d_editionName_Column = new Column();
		d_editionName_Column.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Edition descriptions come from editionDataSet matched by CODE against this row's
		// EDITION. The source column CODE maps to the local EDITION column.
		d_editionName_Column.setPickList(new PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		Column capLineNumColumn = new Column();
		capLineNumColumn.setVisible(0);
		capLineNumColumn.setModel("PSX_DTL.LINE_NUM");
		Column capRowNumColumn = new Column();
		capRowNumColumn.setVisible(0);
		capRowNumColumn.setModel("PSX_DTL.ROW_NUM");
		Column capReqdDateColumn = new Column();
		capReqdDateColumn.setModel("PSX_DTL.REQD_DATE");
		Column capUnitPriceColumn = new Column();
		capUnitPriceColumn.setModel("PSX_DTL.UNIT_PRICE");
		Column capDiscRateColumn = new Column();
		capDiscRateColumn.setModel("PSX_DTL.DISC_RATE");
		Column capFnlPriceColumn = new Column();
		capFnlPriceColumn.setModel("PSX_DTL.FNL_PRICE");
		Column capMkUnitPriceColumn = new Column();
		capMkUnitPriceColumn.setModel("PSX_DTL.MK_UNIT_PRICE");
		Column capAlcdQtyColumn = new Column();
		capAlcdQtyColumn.setModel("ADM_UNIT.ALCD_QTY");
		Column capAlcdValColumn = new Column();
		capAlcdValColumn.setModel("ADM_UNIT.ALCD_VAL");
		Column modelAvlBalColumn = new Column();
		modelAvlBalColumn.setModel("ADM_UNIT.TASK_QTY");
		Column modelAvlValColumn = new Column();
		modelAvlValColumn.setModel("ADM_UNIT.TASK_VAL");
		Column totalModelMkvColumn = new Column();
		totalModelMkvColumn.setModel("PSX_DTL.MKV");
		Column capRemarksColumn = new Column();
		capRemarksColumn.setModel("PSX_DTL.REMARKS");
		Column capQtyColumn = new Column();
		capQtyColumn.setModel("PSX_DTL.QTY");
		// The column keeps the PSX_DTL.QTY model but is renamed QTY_SUM, so it does not clash with
		// a real QTY column. It holds the sum of TASK_QTY over the whole data set, because the
		// AggDescriptor has no grouping columns.
		capQtyColumn.setColumnName("QTY_SUM");
		capQtyColumn.setAgg(new AggDescriptor(null, "TASK_QTY", new SumAggOperator()));
		// Calc type 2 marks this as an aggregated column filled by the AggDescriptor rather than
		// stored per row. Without it the sum would not be computed.
		capQtyColumn.setCalcType(2);
		Column capValColumn = new Column();
		capValColumn.setModel("PSX_DTL.VAL");
		// Same pattern as QTY_SUM: this column is VAL_SUM, and it totals TASK_VAL across all rows.
		capValColumn.setColumnName("VAL_SUM");
		capValColumn.setAgg(new AggDescriptor(null, "TASK_VAL", new SumAggOperator()));
		capValColumn.setCalcType(2);
		Column modelAllocQty = new Column();
		modelAllocQty.setModel("DLP_DTL.ALLOC_QTY");
		// Changes to the allocated quantity go through DlpDtlDataSetAllocQtyColumnChangeListener.
		// Any edit to ALLOC_QTY is therefore seen by that listener before it is posted.
		modelAllocQty
				.addColumnChangeListener(new DlpDtlDataSetAllocQtyColumnChangeListener());
		// Marked custom-editable so the cell can be edited through a custom editor.
		modelAllocQty.setCustomEditable(true);
		Column ad_mfrId_Column = new Column();
		ad_mfrId_Column.setModel("PROD_CLS.MFR_ID");
		ad_mfrId_Column.setVisible(0);
		Column ad_mfrNum_Column = new Column();
		ad_mfrNum_Column.setModel("MFR.MFR_CODE");
		Column ad_mfrName_Column = new Column();
		ad_mfrName_Column.setModel("MFR.MFR_NAME");
		// The table shows the visible columns in this array's order. Hidden id columns sit next to
		// the codes and names they belong to.
		allocDataSet.setColumns(new Column[] { d_unitId_Column, d_unitCode_Column,
				d_pua_Num_Column, d_job_docNum_Column, d_prod_Id_Column,
				d_prod_Code_Column, d_mainProdCls_Id_Column,
				d_mainProdClsCode_Column, d_mainProdClsName_Column,ad_mfrId_Column,ad_mfrNum_Column,ad_mfrName_Column,
				d_spec_grp_Id_Column, d_qtyDecimal_Column,d_color_id_Column,d_color_Code_Column,d_colorName_Column,
				d_spec_id_Column, d_spec_Code_Column,d_spec_Num_Column,d_specName_Column,
				d_editionCode_Column, d_editionName_Column,
				capLineNumColumn, capRowNumColumn, capReqdDateColumn, capUnitPriceColumn,
				capDiscRateColumn, capFnlPriceColumn, capMkUnitPriceColumn,
				totalModelMkvColumn, capAlcdQtyColumn, capAlcdValColumn, modelAvlBalColumn, modelAvlValColumn,
				modelAllocQty, capRemarksColumn, capQtyColumn,
				capValColumn });
		allocDataSet.open();
		// Rows cannot be inserted or deleted from the table. The data set itself is left editable,
		// so only cells such as ALLOC_QTY change from the UI.
		allocDataSet.setEnableInsert(false);
		allocDataSet.setEnableDelete(false);
		allocDataSet
				.addDataChangeListener(new DlpDtlDataSetDataChangeListener());
		
		// The row filter listener decides which detail rows show. This backs the shield conditions
		// and the group selection.
		allocDataSet
				.addRowFilterListener(new DlpDtlDataSetRowFilterListener());
		
		// This TdDataSet is opened without a source data set being attached here. Its change and
		// filter listeners are registered after opening.
		allocDataSet3 = new TdDataSet();
		allocDataSet3.open();
		allocDataSet3
		.addDataChangeListener(new DlpDtlTdDataSetDataChangeListener());
		allocDataSet3
				.addRowFilterListener(new DlpDtlTdDataSetRowFilterListener());
		
		allocBxiDataSet = new StorageDataSet();
		Column bxi_unit_Id_Column = new Column();
		bxi_unit_Id_Column.setVisible(0);
		bxi_unit_Id_Column.setModel("PUA.UNIT_ID");
		Column bxi_unit_code_Column = new Column();
		bxi_unit_code_Column.setVisible(0);
		bxi_unit_code_Column.setModel("SYS_UNIT.UNIT_CODE");
		Column bxi_pua_num_Column = new Column();
		bxi_pua_num_Column.setVisible(0);
		bxi_pua_num_Column.setModel("PUA.PUA_NUM");
		Column bxi_job_docNum_Column = new Column();
		bxi_job_docNum_Column.setVisible(0);
		bxi_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
		Column bxi_prod_Id_Column = new Column();
		bxi_prod_Id_Column.setVisible(0);
		bxi_prod_Id_Column.setModel("PRODUCT.PROD_ID");
		Column bxi_prod_Code_Column = new Column();
		bxi_prod_Code_Column.setModel("PRODUCT.PROD_CODE");
		Column bxi_mainProdCls_Id_Column = new Column();
		bxi_mainProdCls_Id_Column.setVisible(0);
		bxi_mainProdCls_Id_Column.setModel("PSX_BXI.PROD_CLS_ID");
		Column bxi_mainProdCls_Code_Column = new Column();
		bxi_mainProdCls_Code_Column.setModel("PROD_CLS.PROD_CLS_CODE");
		Column bxi_mainProdCls_Name_Column = new Column();
		bxi_mainProdCls_Name_Column.setModel("PROD_CLS.PROD_NAME");
		Column bxi_spec_grp_Id_Column = new Column();
        bxi_spec_grp_Id_Column.setVisible(0);
        bxi_spec_grp_Id_Column.setModel("PROD_CLS.SPEC_GRP_ID");
        Column bxi_qtyDecimal_Column = new Column();
        bxi_qtyDecimal_Column.setVisible(0);
        bxi_qtyDecimal_Column.setModel("PROD_CLS.QTY_DIGIT");
        Column bxi_bxi_color_id_Column = new Column();
		bxi_bxi_color_id_Column.setVisible(0);
		bxi_bxi_color_id_Column.setModel("PSX_BXI.COLOR_ID");
		Column bxi_bxi_color_Code_Column = new Column();
		bxi_bxi_color_Code_Column.setVisible(0);
		bxi_bxi_color_Code_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		bxi_bxi_color_Code_Column.setModel("COLOR.COLOR_CODE");
		
		Column bxi_colorName_Column = new Column();
		bxi_colorName_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		bxi_colorName_Column.setModel("COLOR.COLOR_NAME");
		Column bxi_all_editionCode_Column = new Column();
		bxi_all_editionCode_Column.setModel("PROD_CLS.EDITION");
		bxi_all_editionCode_Column.setVisible(0);
		
		Column bxi_all_editionName_Column = new Column();
		bxi_all_editionName_Column.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxi_all_editionName_Column.setPickList(new PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		Column lineEgnstr_column= new Column();
		lineEgnstr_column.setVisible(0);
		lineEgnstr_column.setModel("PSX_BXI.EGN_STR");
		Column capLineNum_Column = new Column();
		capLineNum_Column.setVisible(0);
		capLineNum_Column.setModel("PSX_BXI.LINE_NUM");
		
		Column bxi_bxi_sat_Id_Column = new Column();
		bxi_bxi_sat_Id_Column.setVisible(0);
		bxi_bxi_sat_Id_Column.setModel("PSX_BXI.SAT_ID");
		Column bxi_bxi_satNum_Column = new Column();
		bxi_bxi_satNum_Column.setModel("SAT.SAT_NUM");
		Column unitQtyColumn = new Column();
		unitQtyColumn.setVisible(0);
		unitQtyColumn.setModel("PSX_BXI.UNIT_QTY");
		
		Column capReqdDate_Column = new Column();
		capReqdDate_Column.setModel("PSX_BXI.REQD_DATE");
		Column taskBoxColumn = new Column();
		taskBoxColumn.setModel("ADM_UNIT.TASK_BOX");
		Column alcdBoxColumn = new Column();
		alcdBoxColumn.setModel("ADM_UNIT.ALCD_BOX");

		Column bxi_prod_cls_spec_Id_Column = new Column();
		bxi_prod_cls_spec_Id_Column.setVisible(0);
		bxi_prod_cls_spec_Id_Column.setModel("PRODUCT.SPEC_ID");
		Column bxi_spec_Code_Column = new Column();
		bxi_spec_Code_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
				bxi_spec_Code_Column.setVisible(0);
				bxi_spec_Code_Column.setModel("SPEC.SPEC_CODE");
		Column bxi_spec_Num_Column = new Column();
		bxi_spec_Num_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		bxi_spec_Num_Column.setVisible(0);
		bxi_spec_Num_Column.setModel("SPEC.SPEC_NUM");
		Column bxi_specName_Column = new Column();
		bxi_specName_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		bxi_specName_Column.setModel("SPEC.SPEC_NAME");
		Column selectedQtyColumn = new Column();
		selectedQtyColumn.setModel("PSX_DTL.QTY");
		Column selectedValColumn = new Column();
		selectedValColumn.setModel("PSX_DTL.VAL");
		Column unitPriceColumn = new Column();
		unitPriceColumn.setModel("PSX_DTL.UNIT_PRICE");
		Column discRateColumn = new Column();
		discRateColumn.setModel("PSX_DTL.DISC_RATE");
		Column fnlPriceColumn = new Column();
		fnlPriceColumn.setModel("PSX_DTL.FNL_PRICE");
		Column mkvColumn = new Column();
		mkvColumn.setModel("PSX_DTL.MKV");

		Column selectedUnitQtyColumn = new Column();
		selectedUnitQtyColumn.setModel("PSX_DTL.MK_UNIT_PRICE");
		Column bxiRemarksColumn = new Column();
		bxiRemarksColumn.setModel("PSX_BXI.REMARKS");
		Column allocBoxColumn = new Column();
		allocBoxColumn.setModel("DLP_BXI.ALLOC_BOX");
		Column bxi_mfrId_Column = new Column();
		bxi_mfrId_Column.setModel("PROD_CLS.MFR_ID");
		bxi_mfrId_Column.setVisible(0);
		Column bxi_mfrNum_Column = new Column();
		bxi_mfrNum_Column.setModel("MFR.MFR_CODE");
		Column bxi_mfrName_Column = new Column();
		bxi_mfrName_Column.setModel("MFR.MFR_NAME");
		allocBxiDataSet.setColumns(new Column[] { bxi_unit_Id_Column, bxi_unit_code_Column,bxi_pua_num_Column,bxi_job_docNum_Column
				,bxi_prod_Id_Column, bxi_prod_Code_Column, bxi_mainProdCls_Id_Column,bxi_mainProdCls_Code_Column
				,bxi_mainProdCls_Name_Column, bxi_mfrId_Column,bxi_mfrNum_Column,bxi_mfrName_Column,
				bxi_spec_grp_Id_Column,bxi_qtyDecimal_Column,bxi_bxi_color_id_Column, bxi_bxi_color_Code_Column,bxi_colorName_Column
				,bxi_all_editionCode_Column, bxi_all_editionName_Column
				,lineEgnstr_column,capLineNum_Column
				,bxi_bxi_sat_Id_Column, bxi_bxi_satNum_Column,unitQtyColumn, 
				unitPriceColumn,discRateColumn,fnlPriceColumn,selectedUnitQtyColumn, capReqdDate_Column
				, taskBoxColumn,alcdBoxColumn,allocBoxColumn,
				bxi_prod_cls_spec_Id_Column,bxi_spec_Code_Column,bxi_spec_Num_Column,bxi_specName_Column,selectedQtyColumn,selectedValColumn,
				mkvColumn,bxiRemarksColumn});
		// Insert and delete are turned off before open here. The other sets do this after open.
		// Either way the box rows cannot be added or removed from the table.
		allocBxiDataSet.setEnableInsert(false);
		allocBxiDataSet.setEnableDelete(false);
		allocBxiDataSet.open();
		
		// All listeners are attached before the source data set is bound. The load-row listener is
		// therefore active when rows from allocBxiDataSet are first pulled through.
		allocBoxDataSet = new TdDataSet();
		allocBoxDataSet
				.addDataChangeListener(new DlpBxiTdDataSetDataChangeListener());
		allocBoxDataSet
				.addLoadRowListener(new DlpBxiTdDataSetLoadRowListener());
		allocBoxDataSet
				.addRowFilterListener(new DlpBxiTdDataSetRowFilterListener());
		allocBoxDataSet
				.addColumnChangeListener(new DlpBxiTdDataSetColumnChangeListener());
		// Binds the box view to allocBxiDataSet. Box-level allocation works through this wrapper
		// over the DLP_BXI rows.
		allocBoxDataSet.setDataSet(allocBxiDataSet);
		
		destDataSet = new StorageDataSet();
		Column destPua_job_docNum_Column = new Column();
		destPua_job_docNum_Column.setModel("JOB_DOC.JOB_DOC_NUM");
		// Only the document number is read-only. Vender, end unit and warehouse are picked through
		// custom editors, and their names are read-only because they follow the chosen code.
		destPua_job_docNum_Column.setEditable(false);
		Column destPuc_type_Column = new Column();
		destPuc_type_Column.setVisible(0);
		destPuc_type_Column.setModel("PUC.PUC_TYPE");
		Column destPuc_typeDesc_Column = new Column();
		destPuc_typeDesc_Column.setPickList(new PickListDescriptor(pucTypeDataSet,
				new String[] { "PUC_TYPE" }, new String[] { "DESCRIPTION" },
				new String[] { "PUC_TYPE" }, "DESCRIPTION", true));
		destPuc_typeDesc_Column.setModel("PUC_TYPE.PUC_TYPE_DESC");
		// The header color sets the purchase-type description column apart in the destination
		// table.
		destPuc_typeDesc_Column.setHeaderForeground(SystemColor.activeCaption);
		Column destVender_Id_Column = new Column();destVender_Id_Column.setVisible(0);
		destVender_Id_Column.setModel("PSC.VENDER_ID");
		Column destVender_code_Column = new Column();destVender_code_Column.setVisible(0);
		destVender_code_Column.setModel("VENDER.VENDER_CODE");
		Column destVender_num_Column = new Column();
		destVender_num_Column.setModel("VENDER.VENDER_NUM");
		// The vender number has both a custom editor and a change listener. The editor supplies
		// the code and fills venderRecord, and the listener reacts to the new value.
		destVender_num_Column
		.addColumnCustomEditListener(new DestAllocDataSetVenderNumColumnCustomEditListener());

		destVender_num_Column.addColumnChangeListener(new DestAllocDataSetVenderNumColumnChangeListener());
		destVender_num_Column.setCustomEditable(true);
		Column destVender_name_Column = new Column();
		destVender_name_Column.setModel("VENDER.VENDER_NAME");
		destVender_name_Column.setEditable(false);
		Column destEndUnit_Id_Column = new Column();destEndUnit_Id_Column.setVisible(0);
		destEndUnit_Id_Column.setModel("PSX.END_UNIT_ID");
		Column destEndUnit_num_Column = new Column();
		// The end unit code is custom-editable. Its value comes from the owner-unit selector, not
		// from free typing alone.
		destEndUnit_num_Column.setCustomEditable(true);
		destEndUnit_num_Column
		.addColumnCustomEditListener(new DestAllocDataSetEndUnitCodeColumnCustomEditListener());
		destEndUnit_num_Column.addColumnChangeListener(new DestAllocDataSetEndUnitCodeColumnChangeListener());
		destEndUnit_num_Column.setModel("END_UNIT.END_UNIT_CODE");
		Column destEnd_unit_name_Column = new Column();
		destEnd_unit_name_Column.setEditable(false);
		destEnd_unit_name_Column.setModel("END_UNIT.END_UNIT_NAME");
		Column destWHId_Column = new Column();
		destWHId_Column.setVisible(0);
		destWHId_Column.setModel("PSX.END_WAREH_ID");
		Column destWHCode_Column = new Column();
		// The destination warehouse code follows the same editor-plus-change-listener pattern as
		// vender and end unit.
		destWHCode_Column.setCustomEditable(true);
		destWHCode_Column
		.addColumnCustomEditListener(new DestAllocDataSetEndWarehCodeColumnCustomEditListener());

		destWHCode_Column.addColumnChangeListener(new DestAllocDataSetEndWarehCodeColumnChangeListener());
		destWHCode_Column.setModel("END_WAREH.END_WAREH_CODE");
		Column destWHName_Column = new Column();
		destWHName_Column.setEditable(false);
		destWHName_Column.setModel("END_WAREH.END_WAREH_NAME");
		destDataSet
				.setColumns(new Column[] { destPua_job_docNum_Column,destPuc_type_Column,destPuc_typeDesc_Column
					,destVender_Id_Column,destVender_code_Column,destVender_num_Column,destVender_name_Column,destEndUnit_Id_Column
					,destEndUnit_num_Column,destEnd_unit_name_Column
					,destWHId_Column,destWHCode_Column,destWHName_Column});
		destDataSet.open();
		// Edits to destination rows pass through DestAllocDataSetEditListener, which can act on
		// inserts, posts and deletes.
		destDataSet.addEditListener(new DestAllocDataSetEditListener());

		allocDataSet2 = new StorageDataSet();
		Column resultUnitId_Column = new Column();
		resultUnitId_Column.setVisible(0);
		resultUnitId_Column.setModel("PUA.UNIT_ID");
		Column result_pua_Num_Column = new Column();
		result_pua_Num_Column.setModel("PUA.PUA_NUM");
		Column result_jobdoc_Num_Column = new Column();
		result_jobdoc_Num_Column.setModel("JOB_DOC.JOB_DOC_NUM");
		
		Column result_puc_type_Column = new Column();
		result_puc_type_Column.setVisible(0);
		result_puc_type_Column.setModel("PUC.PUC_TYPE");
		Column result_puc_typeDesc_Column = new Column();
		result_puc_typeDesc_Column.setPickList(new PickListDescriptor(pucTypeDataSet,
				new String[] { "PUC_TYPE" }, new String[] { "DESCRIPTION" },
				new String[] { "PUC_TYPE" }, "DESCRIPTION", true));
		result_puc_typeDesc_Column.setModel("PUC_TYPE.PUC_TYPE_DESC");
		
		Column result_vender_Id_Column = new Column();result_vender_Id_Column.setVisible(0);
		result_vender_Id_Column.setModel("PSC.VENDER_ID");
		Column result_vender_code_Column = new Column();result_vender_code_Column.setVisible(0);
		result_vender_code_Column.setModel("VENDER.VENDER_CODE");
		Column result_vender_num_Column = new Column();
		result_vender_num_Column.setModel("VENDER.VENDER_NUM");
		Column result_vender_name_Column = new Column();
		result_vender_name_Column.setModel("VENDER.VENDER_NAME");

		Column dest_unit_Id_Column = new Column();dest_unit_Id_Column.setVisible(0);
		dest_unit_Id_Column.setModel("PSC.END_UNIT_ID");
		Column dest_unit_num_Column = new Column();
		dest_unit_num_Column.setModel("END_UNIT.END_UNIT_CODE");
		Column dest_unit_name_Column = new Column();
		dest_unit_name_Column.setModel("END_UNIT.END_UNIT_NAME");
		Column result_Prod_Id_Column = new Column();
		result_Prod_Id_Column.setVisible(0);
		result_Prod_Id_Column.setModel("PSC_DTL.PROD_ID");
		Column result_Prod_Code_Column = new Column();
		result_Prod_Code_Column.setModel("PRODUCT.PROD_CODE");
		
		Column result_mainProdClsId_Column = new Column();result_mainProdClsId_Column.setVisible(0);
		result_mainProdClsId_Column.setModel("PROD_CLS.PROD_CLS_ID");
		Column result_mainProdClsCode_Column = new Column();result_mainProdClsCode_Column.setVisible(0);
		result_mainProdClsCode_Column.setModel("PROD_CLS.PROD_CLS_CODE");
		Column result_mainProdClsName_Column = new Column();
		result_mainProdClsName_Column.setModel("PROD_CLS.PROD_NAME");
		Column result_vender_spec_gpd_Column = new Column();
		result_vender_spec_gpd_Column.setVisible(0);
        result_vender_spec_gpd_Column.setModel("PROD_CLS.SPEC_GRP_ID");
		Column result_vender_pdQtyDeciaml_Column = new Column();
		result_vender_pdQtyDeciaml_Column.setModel("PROD_CLS.QTY_DIGIT");
		result_vender_pdQtyDeciaml_Column.setVisible(0);
		Column result_color_Id_Column = new Column();
		result_color_Id_Column.setVisible(0);
		result_color_Id_Column.setModel("PRODUCT.COLOR_ID");
		Column result_Color_Code_Column = new Column();
		result_Color_Code_Column.setVisible(0);
		result_Color_Code_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		result_Color_Code_Column.setModel("COLOR.COLOR_CODE");
		Column result_colorName_Column = new Column();
		result_colorName_Column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		result_colorName_Column.setModel("COLOR.COLOR_NAME");
		Column result_resultSpec_id_Column = new Column();
		// Scale 0 keeps the spec id a whole number.
		result_resultSpec_id_Column.setScale(0);
		result_resultSpec_id_Column.setVisible(0);
		result_resultSpec_id_Column.setModel("PRODUCT.SPEC_ID");
		Column result_Spec_Code_Column = new Column();
		result_Spec_Code_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
				result_Spec_Code_Column.setVisible(0);
				result_Spec_Code_Column.setModel("SPEC.SPEC_CODE");
		Column result_Spec_Num_Column = new Column();
		result_Spec_Num_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		// A display width of 6 is set even though the column is hidden. It takes effect only if
		// the column is made visible.
		result_Spec_Num_Column.setWidth(6);
		result_Spec_Num_Column.setVisible(0);
		result_Spec_Num_Column.setModel("SPEC.SPEC_NUM");
		Column result_Spec_Name_Column = new Column();
		result_Spec_Name_Column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		result_Spec_Name_Column.setModel("SPEC.SPEC_NAME");
		Column result_Edition_Column = new Column();
		result_Edition_Column.setModel("PRODUCT.EDITION");
		result_Edition_Column.setVisible(0);
		Column result_EditionName_Column = new Column();
		result_EditionName_Column.setModel("SYS_CODE_DESC.EDITION_DESC");
		result_EditionName_Column.setPickList(new PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		Column result_line_num_Column = new Column();
		result_line_num_Column.setVisible(0);
		result_line_num_Column.setModel("PSC_DTL.LINE_NUM");
		Column result_row_num_Column = new Column();
		result_row_num_Column.setModel("PSC_DTL.ROW_NUM");
		result_row_num_Column.setVisible(0);
		Column result_reqd_date_Column = new Column();
		result_reqd_date_Column.setModel("PSC_DTL.REQD_DATE");
		Column result_rtna_rate_Column = new Column();
		result_rtna_rate_Column.setVisible(0);
		result_rtna_rate_Column.setModel("PSC_DTL.RTNA_RATE");
		Column result_unit_price_Column = new Column();
		result_unit_price_Column.setModel("PSC_DTL.UNIT_PRICE");
		Column result_disc_rate_Column = new Column();
		result_disc_rate_Column.setModel("PSC_DTL.DISC_RATE");
		Column result_fnl_price_Column = new Column();
		result_fnl_price_Column.setModel("PSC_DTL.FNL_PRICE");
		Column result_tax_rate_Column = new Column();
		result_tax_rate_Column.setModel("PSC_DTL.TAX_RATE");
		Column result_mk_unit_column = new Column();
		result_mk_unit_column.setModel("PSC_DTL.MK_UNIT_PRICE");
		Column result_qty_Column = new Column();
		result_qty_Column.setModel("PSC_DTL.QTY");
		Column result_val_Column = new Column();
		result_val_Column.setModel("PSC_DTL.VAL");
		Column result_tax_Column = new Column();
		result_tax_Column.setModel("PSC_DTL.TAX");
		Column result_mkv_Column = new Column();
		result_mkv_Column.setModel("PSC_DTL.MKV");
		
		Column result_deliv_qty_Column = new Column();
		result_deliv_qty_Column.setModel("PSC_DTL.DELIV_QTY");
		Column result_deliv_val_Column = new Column();
		result_deliv_val_Column.setModel("PSC_DTL.DELIV_VAL");
		Column result_deliv_mkv_Column = new Column();
		result_deliv_mkv_Column.setModel("PSC_DTL.DELIV_MKV");
		Column result_deliv_tax_Column = new Column();
		result_deliv_tax_Column.setModel("PSC_DTL.DELIV_TAX");
		
		Column result_rcv_qty_Column = new Column();
		result_rcv_qty_Column.setModel("PSC_DTL.RCV_QTY");
		Column result_rcv_val_Column = new Column();
		result_rcv_val_Column.setModel("PSC_DTL.RCV_VAL");
		Column result_rcv_mkv_Column = new Column();
		result_rcv_mkv_Column.setModel("PSC_DTL.RCV_MKV");
		Column result_rcv_tax_Column = new Column();
		result_rcv_tax_Column.setModel("PSC_DTL.RCV_TAX");
		Column result_psc_dtl_remarks_Column = new Column();
		result_psc_dtl_remarks_Column.setModel("PSC_DTL.REMARKS");
		Column result_valSum_Column = new Column();
		// Grand total of VAL across all result rows, kept in VAL_SUM. The qty, tax and mkv sums
		// below follow the same pattern with their own names.
		result_valSum_Column.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		result_valSum_Column.setCalcType(2);
		result_valSum_Column.setModel("PSC_DTL.VAL");
		result_valSum_Column.setColumnName("VAL_SUM");
		Column result_qtySum_Column = new Column();
		result_qtySum_Column.setModel("PSC_DTL.QTY");
		result_qtySum_Column.setColumnName("QTY_SUM");
		result_qtySum_Column.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		result_qtySum_Column.setCalcType(2);
		Column result_taxSum_Column = new Column();
		result_taxSum_Column.setModel("PSC_DTL.TAX");
		result_taxSum_Column.setColumnName("TAX_SUM");
		result_taxSum_Column.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
		result_taxSum_Column.setCalcType(2);
		Column result_mkvSum_Column = new Column();
		result_mkvSum_Column.setModel("PSC_DTL.MKV");
		result_mkvSum_Column.setColumnName("MKV_SUM");
		result_mkvSum_Column.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
		result_mkvSum_Column.setCalcType(2);
		Column result_mfrId_Column = new Column();
		result_mfrId_Column.setModel("PROD_CLS.MFR_ID");
		result_mfrId_Column.setVisible(0);
		Column result_mfrNum_Column = new Column();
		result_mfrNum_Column.setModel("MFR.MFR_CODE");
		Column result_mfrName_Column = new Column();
		result_mfrName_Column.setModel("MFR.MFR_NAME");
		allocDataSet2.setColumns(new Column[] { resultUnitId_Column,
				result_pua_Num_Column, result_jobdoc_Num_Column,
				result_puc_type_Column,result_puc_typeDesc_Column,
				result_vender_Id_Column,result_vender_code_Column,result_vender_num_Column
				,result_vender_name_Column,dest_unit_Id_Column,dest_unit_num_Column,dest_unit_name_Column,
				result_mfrId_Column,result_mfrNum_Column,result_mfrName_Column,
				result_Prod_Id_Column, result_Prod_Code_Column,result_mainProdClsId_Column,result_mainProdClsCode_Column
				,result_mainProdClsName_Column,
				result_vender_spec_gpd_Column,result_vender_pdQtyDeciaml_Column,result_color_Id_Column
				,result_Color_Code_Column,result_colorName_Column
				,result_resultSpec_id_Column,result_Spec_Code_Column,result_Spec_Num_Column,result_Spec_Name_Column
				,result_Edition_Column,result_EditionName_Column
				,result_line_num_Column,result_row_num_Column,result_reqd_date_Column,
				result_rtna_rate_Column,result_unit_price_Column,result_disc_rate_Column,
				result_fnl_price_Column,result_tax_rate_Column,result_mk_unit_column,
				result_qty_Column,result_val_Column,result_tax_Column,result_mkv_Column,
				
				result_deliv_qty_Column,result_deliv_val_Column,result_deliv_mkv_Column,result_deliv_tax_Column,
				result_rcv_qty_Column,result_rcv_val_Column,
				result_rcv_mkv_Column,result_rcv_tax_Column,result_psc_dtl_remarks_Column,
				result_valSum_Column,result_qtySum_Column,
				result_taxSum_Column,result_mkvSum_Column});
		allocDataSet2.open();
		// Result rows cannot be inserted or edited from the table. Delete is not disabled, so rows
		// can still be removed, and ResultDtlDataSetEditListener sees those deletes.
		allocDataSet2.setEnableInsert(false);
		allocDataSet2.setEditable(false);
		allocDataSet2.addDataChangeListener(new ResultDtlDataSetDataChangeListener());
		allocDataSet2.addEditListener(new ResultDtlDataSetEditListener());
		// The row filter listener backs the result shield conditions.
		allocDataSet2.addRowFilterListener(new ResultDtlDataSetRowFilterListener());
		resultDetailTdDataSet = new TdDataSet();
		
		
		// Opened with no source data set attached here; only a row filter listener is registered
		// on it.
		resultDetailTdDataSet.open();
		resultDetailTdDataSet.addRowFilterListener(new ResultDtlTdDataSetRowFilterListener());
		
		boxLookupDataSet = new StorageDataSet();
		Column resultUnitId_Column2 = new Column();
		resultUnitId_Column2.setVisible(0);
		resultUnitId_Column2.setModel("PUA.UNIT_ID");
		Column resultPua_Num_Column2 = new Column();
		resultPua_Num_Column2.setModel("PUA.PUA_NUM");
		Column jobDoc_Num_Column2 = new Column();
		jobDoc_Num_Column2.setModel("JOB_DOC.JOB_DOC_NUM");
		Column puc_type_Column2 = new Column();
		puc_type_Column2.setVisible(0);
		puc_type_Column2.setModel("PUC.PUC_TYPE");
		Column puc_typeDesc_Column2 = new Column();
		puc_typeDesc_Column2.setPickList(new PickListDescriptor(pucTypeDataSet,
				new String[] { "PUC_TYPE" }, new String[] { "DESCRIPTION" },
				new String[] { "PUC_TYPE" }, "DESCRIPTION", true));
		puc_typeDesc_Column2.setModel("PUC_TYPE.PUC_TYPE_DESC");
		Column dest_vender_id_id_Column2 = new Column();
		dest_vender_id_id_Column2.setVisible(0);
		dest_vender_id_id_Column2.setModel("PSC.VENDER_ID");
		Column dest_vender_code_Column2 = new Column();
		dest_vender_code_Column2.setVisible(0);
		dest_vender_code_Column2.setModel("VENDER.VENDER_CODE");
		Column dest_vender_num_Column2 = new Column();
		dest_vender_num_Column2.setModel("VENDER.VENDER_NUM");
		Column dest_vender_name_Column2 = new Column();
		dest_vender_name_Column2.setModel("VENDER.VENDER_NAME");

		Column dest_unit_id_id_ID_Column2 = new Column();
		dest_unit_id_id_ID_Column2.setVisible(0);
		dest_unit_id_id_ID_Column2.setModel("PSC.END_UNIT_ID");
		Column dest_unit_id_code_Column2 = new Column();
		dest_unit_id_code_Column2.setModel("END_UNIT.END_UNIT_CODE");
		Column dest_unit_id_name_Column2 = new Column();
		dest_unit_id_name_Column2.setModel("END_UNIT.END_UNIT_NAME");
		Column pd_id_Column2 = new Column();
		pd_id_Column2.setVisible(0);
		pd_id_Column2.setModel("PSC_DTL.PROD_ID");
		Column pd_code_Column2 = new Column();
		pd_code_Column2.setModel("PRODUCT.PROD_CODE");
		Column mainProdClsId_Column2 = new Column();
		mainProdClsId_Column2.setVisible(0);
		mainProdClsId_Column2.setModel("PSC_BXI.PROD_CLS_ID");
		Column mainProdClsCode_Column2 = new Column();
		mainProdClsCode_Column2.setModel("PROD_CLS.PROD_CLS_CODE");
		Column mainProdClsName_Column2 = new Column();
		mainProdClsName_Column2.setModel("PROD_CLS.PROD_NAME");
		Column vender_spec_gpd_Column2 = new Column();
		vender_spec_gpd_Column2.setVisible(0);
        vender_spec_gpd_Column2.setModel("PROD_CLS.SPEC_GRP_ID");
		Column vender_pdQtyDeciaml_Column2 = new Column();
		vender_pdQtyDeciaml_Column2.setVisible(0);
		vender_pdQtyDeciaml_Column2.setModel("PROD_CLS.QTY_DIGIT");
		Column color_id_Column2 = new Column();
		color_id_Column2.setModel("PSC_BXI.COLOR_ID");
		
		color_id_Column2.setVisible(0);
		Column colorCode_Column2 = new Column();
		colorCode_Column2.setVisible(0);
		colorCode_Column2.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCode_Column2.setModel("COLOR.COLOR_CODE");
		Column colorName_Column2 = new Column();
		colorName_Column2.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorName_Column2.setModel("COLOR.COLOR_NAME");
		Column edition_Column2 = new Column();
		edition_Column2.setModel("PROD_CLS.EDITION");
		edition_Column2.setVisible(0);
		Column editionName_Column2 = new Column();
		editionName_Column2.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionName_Column2.setPickList(new PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		Column egn_str_column2= new Column();
		egn_str_column2.setVisible(0);
		egn_str_column2.setModel("PSC_BXI.EGN_STR");
		Column line_num_Column2 = new Column();
		line_num_Column2.setVisible(0);
		line_num_Column2.setModel("PSC_BXI.LINE_NUM");
		Column reqd_date_Column2 = new Column();
		reqd_date_Column2.setModel("PSC_BXI.REQD_DATE");
		Column rtna_rate_Column2 = new Column();
		rtna_rate_Column2.setModel("PSC_DTL.RTNA_RATE");

		Column mk_unit_price_Column2 = new Column();
		mk_unit_price_Column2.setModel("PSC_DTL.MK_UNIT_PRICE");
		Column sat_id_Column2 = new Column();
		sat_id_Column2.setVisible(0);
		sat_id_Column2.setModel("PSC_BXI.SAT_ID");
		Column satNum_Column2 = new Column();
		satNum_Column2.setModel("SAT.SAT_NUM");
		Column unitQty_Column2 = new Column();
		unitQty_Column2.setVisible(0);
		unitQty_Column2.setModel("PSC_BXI.UNIT_QTY");
		Column box_column2 = new Column();
		box_column2.setModel("PSC_BXI.BOX");
		Column spec_id_Column2 = new Column();
		spec_id_Column2.setVisible(0);
		spec_id_Column2.setModel("PRODUCT.SPEC_ID");
		Column spec_Id_Column2 = new Column();
		spec_Id_Column2.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		spec_Id_Column2.setVisible(0);
		spec_Id_Column2.setModel("SPEC.SPEC_CODE");
		Column spec_num_Column2 = new Column();
		spec_num_Column2.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		spec_num_Column2.setVisible(0);
		spec_num_Column2.setModel("SPEC.SPEC_NUM");
		Column spec_name_Column2 = new Column();
		spec_name_Column2.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		spec_name_Column2.setModel("SPEC.SPEC_NAME");
		Column qty_Column2 = new Column();
		qty_Column2.setModel("PSC_DTL.QTY");
		Column val_Column2 = new Column();
		val_Column2.setModel("PSC_DTL.VAL");
		Column unitprice_Column2 = new Column();
		unitprice_Column2.setModel("PSC_DTL.UNIT_PRICE");
		Column disc_rate_Column2 = new Column();
		disc_rate_Column2.setModel("PSC_DTL.DISC_RATE");
		Column fnl_price_Column2 = new Column();
		fnl_price_Column2.setModel("PSC_DTL.FNL_PRICE");
		Column tax_Column2 = new Column();
		tax_Column2.setVisible(0);
		tax_Column2.setModel("PSC_DTL.TAX");
		Column mkv_Column2 = new Column();
		mkv_Column2.setVisible(0);
		mkv_Column2.setModel("PSC_DTL.MKV");
		Column tax_rate_Column2 = new Column();
		tax_rate_Column2.setModel("PSC_DTL.TAX_RATE");

		Column deliv_boxColumn2 = new Column();
		deliv_boxColumn2.setModel("PSC_BXI.DELIV_BOX");
		// built but not added to the result box columns
		Column rcv_boxColumn2 = new Column();
		rcv_boxColumn2.setModel("PSC_BXI.RCV_BOX");
		Column remarks_Column2 = new Column();
		remarks_Column2.setModel("PSC_BXI.REMARKS");
		
		Column mis_mfrId_Column = new Column();
		mis_mfrId_Column.setModel("PROD_CLS.MFR_ID");
		mis_mfrId_Column.setVisible(0);
		Column mis_mfrNum_Column = new Column();
		mis_mfrNum_Column.setModel("MFR.MFR_CODE");
		Column mis_mfrName_Column = new Column();
		mis_mfrName_Column.setModel("MFR.MFR_NAME");
		boxLookupDataSet.setColumns(new Column[] { resultUnitId_Column2, resultPua_Num_Column2,
				jobDoc_Num_Column2, puc_type_Column2,puc_typeDesc_Column2,
				dest_vender_id_id_Column2,dest_vender_code_Column2,dest_vender_num_Column2,
				dest_vender_name_Column2,dest_unit_id_id_ID_Column2,dest_unit_id_code_Column2,dest_unit_id_name_Column2,mis_mfrId_Column,mis_mfrNum_Column,mis_mfrName_Column,pd_id_Column2,pd_code_Column2,
				mainProdClsId_Column2,mainProdClsCode_Column2,
				mainProdClsName_Column2,vender_spec_gpd_Column2,vender_pdQtyDeciaml_Column2,
				color_id_Column2,colorCode_Column2,colorName_Column2,edition_Column2,editionName_Column2,
				egn_str_column2, line_num_Column2,reqd_date_Column2,rtna_rate_Column2,
				sat_id_Column2, satNum_Column2,unitQty_Column2,
				unitprice_Column2,disc_rate_Column2,fnl_price_Column2,tax_rate_Column2,
				mk_unit_price_Column2,box_column2,spec_id_Column2,spec_Id_Column2,
				spec_num_Column2,spec_name_Column2,qty_Column2,val_Column2,
				deliv_boxColumn2,tax_Column2,mkv_Column2,remarks_Column2});
		// Box result rows are read-only and cannot be inserted. Deletes stay possible and go
		// through ResultBxiDataSetEditListener.
		boxLookupDataSet.setEnableInsert(false);
		boxLookupDataSet.setEditable(false);
		boxLookupDataSet
				.addEditListener(new ResultBxiDataSetEditListener());
		boxLookupDataSet.open();
		allocTdDataSet = new TdDataSet();
		allocTdDataSet.addDataChangeListener(new ResultBxiTdDataSetDataChangeListener());
		allocTdDataSet.addRowFilterListener(new ResultBxiTdDataSetRowFilterListener());
		// The box result view is bound to boxLookupDataSet before it is opened.
		allocTdDataSet.setDataSet(boxLookupDataSet);
		allocTdDataSet.open();

		String title = DataModel.getDefault().getCaption(
				"PURCHASE_APPLICATION_ALLOCATING");

		this.setTitle(title);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		// Closing does nothing by default. ThisInternalFrameListener handles the close request, so
		// it can block or confirm the close.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());

		this.mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);

		this.closeButton = new JButton();
		this.closeButton.setAction(closeAction);
		// The text is cleared after setAction. Clearing it earlier would be undone when the action
		// fills in its name, so the button shows only the action's icon. The same order is used
		// for every toolbar button here.
		this.closeButton.setText("");
		this.mainToolBar.add(this.closeButton);

		mainToolBar.addSeparator();
		this.allocateButton = new JButton();
		// The main toolbar's allocate button runs generateAction, not allocateAction, which lives
		// on the allocating tab.
		this.allocateButton.setAction(generateAction);
		this.allocateButton.setText("");
		mainToolBar.add(allocateButton);

		mainToolBar.addSeparator();
		this.infoLabel = new JLabel();
		this.infoLabel.setText(DataModel.getDefault().getLabel("GRN.PROGRESS"));
		this.mainToolBar.add(infoLabel);
		progressCombo = new JComboBox();
		mainToolBar.add(progressCombo);
		mainToolBar.addSeparator();
		topPanel = new JPanel();
		GridBagLayout gridBagLayout11 = new GridBagLayout();
		// A 5-pixel first column pads the left edge of the top panel. The other minimum widths are
		// 0.
		int[] colunumWidth = { 5, 0, 0, 0 };
		gridBagLayout11.columnWidths = colunumWidth;
		topPanel.setLayout(gridBagLayout11);
		mainToolBar.add(topPanel);

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		topPanel.add(centerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		splitByMfrCheck = new JCheckBox();
		splitByMfrCheck.addItemListener(new SplittedByMfrCheckItemListener());
		
		splitByMfrCheck.setText(resources.getString("SPLITTED_BY_MFR"));
		mainToolBar.add(splitByMfrCheck);
		
		mfrAsVenderCheck = new JCheckBox();
		mfrAsVenderCheck.addItemListener(new MfrAsVenderCheckItemListener());
		mfrAsVenderCheck.setText(resources.getString("MFR_AS_VENDER"));
		// Starts disabled. Nothing in this method enables it.
		mfrAsVenderCheck.setEnabled(false);
		mainToolBar.add(mfrAsVenderCheck);
		
		autoCloseCheckBox=new JCheckBox();
		// The caption for "CLOSE_OBJECT" is a MessageFormat pattern, and the PUA caption is
		// substituted into it.
		autoCloseCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("CLOSE_OBJECT"), DataModel.getDefault().getCaption("PUA")));
		mainToolBar.add(autoCloseCheckBox);
		
		mainSplitPane = new JSplitPane();
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		upperSplitPane = new JSplitPane();
		upperSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		upperSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setTopComponent(upperSplitPane);

		destinationPanel2 = new JPanel();
		destinationPanel2.setLayout(new BorderLayout());
		// The PUA caption is used as a MessageFormat pattern with the INFO caption as its
		// argument.
		destinationPanel2.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("PUA"),DataModel.getDefault().getCaption("INFO")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		upperSplitPane.setLeftComponent(destinationPanel2);
		destinationScrollPane = new TableScrollPane();
		destinationPanel2.add(destinationScrollPane, BorderLayout.CENTER);
		allocTable = new JdbTable();
		// Named "puaTable" although the field is allocTable. Anything that finds the component by
		// name must use "puaTable".
		allocTable.setName("puaTable");
		allocTable.setDataSet(allocDetailDataSet);
		destinationScrollPane.setViewportView(allocTable);
		// Sizes are given in row heights. With a 16-pixel row this is 400 by 80 pixels.
		destinationScrollPane.setPreferredSize(new Dimension(allocTable
				.getRowHeight() * 25, allocTable.getRowHeight() * 5));
		tabbedPane = new JTabbedPane();
		mainSplitPane.setBottomComponent(tabbedPane);
		allocatingPanel = new JPanel();
		allocatingPanel.setLayout(new GridBagLayout());
		tabbedPane.addTab(resources.getString("PERSPECTIVE_ALLOCATING"), null,
				allocatingPanel, null);
		allocToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		allocatingPanel.add(allocToolBar, new GridBagConstraints(0, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		actionButton2 = new JButton();
		allocToolBar.add(this.actionButton2);

		this.actionButton2.setAction(allocateAction);
		this.actionButton2.setText("");

		allocateAllButton = new JButton();
		allocToolBar.add(this.allocateAllButton);

		this.allocateAllButton.setAction(allocateAllAction);
		this.allocateAllButton.setText("");
		allocToolBar.addSeparator();
		autoCheckBox = new JCheckBox();
		
		// Toggles the spread-out view of the allocation detail through
		// DetailSpreadedCheckActionListener.
		autoCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		autoCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		allocToolBar.add(autoCheckBox);
		shieldCheck = new JCheckBox();
		shieldCheck
				.addActionListener(new ProcessingShieldCheckActionListener());
		shieldCheck.setText(DataModel.getDefault().getCaption("SHIELD"));
		allocToolBar.add(shieldCheck);
		allocToolBar.addSeparator();
		groupLabel = new JLabel();

		groupLabel.setText(DataModel.getDefault().getLabel("MANUAL_GROUP"));
		allocToolBar.add(groupLabel);
		puaCheck = new JCheckBox();
		// Grouping starts by PUA and destination with product off. All three boxes share
		// GroupCheckItemListener, so any change regroups.
		puaCheck.setSelected(true);
		puaCheck.addItemListener(new GroupCheckItemListener());
		
		puaCheck.setText(DataModel.getDefault().getCaption("PUA"));
		allocToolBar.add(puaCheck);
		
		destCheck = new JCheckBox();
		destCheck.setSelected(true);
		destCheck.addItemListener(new GroupCheckItemListener());
		destCheck.setText(DataModel.getDefault().getCaption("DESTINATION"));
		allocToolBar.add(destCheck);
		
		productCheck = new JCheckBox();
		productCheck.addItemListener(new GroupCheckItemListener());
		productCheck.setText(DataModel.getDefault().getCaption("PRODUCT"));
		allocToolBar.add(productCheck);
		allocSplitPane = new JSplitPane();
		allocSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		allocSplitPane.setOneTouchExpandable(true);
		allocatingPanel.add(allocSplitPane, new GridBagConstraints(0, 1, 1, 1,
				0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel = new JPanel();
		bottomPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("MANUAL_GROUP"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		bottomPanel.setLayout(new BorderLayout());
		allocSplitPane.setLeftComponent(bottomPanel);
		groupTableScroll = new TableScrollPane();
		bottomPanel.add(groupTableScroll);
		groupTable = new JdbTable();
		groupTable.setDataSet(allocationData);
		groupTableScroll.setViewportView(groupTable);
		// A 16-pixel row gives 240 by 192 pixels.
		groupTableScroll.setPreferredSize(new Dimension(
				groupTable.getRowHeight() * 15, groupTable.getRowHeight() * 12));
		detailPanel2 = new JPanel();
		detailPanel2.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("ALLOCATE"),
				DataModel.getDefault().getCaption("DETAIL")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		detailPanel2.setLayout(new BorderLayout());
		allocSplitPane.setRightComponent(detailPanel2);
		detailTableScroll = new TableScrollPane();
		detailPanel2.add(detailTableScroll);
		detailTable = new JdbTable();
		detailTable.setDataSet(allocDataSet);
		detailTableScroll.setViewportView(detailTable);
		detailTableScroll.setPreferredSize(new Dimension(
				detailTable.getRowHeight() * 20, detailTable.getRowHeight() * 12));
		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("processingShieldPanel");
		// The filter panel sits at grid row 3, and row 2 is left empty.
		allocatingPanel.add(filterPanel, new GridBagConstraints(0, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SHIELD_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Hidden at start. The shield check's listener handles showing the shield conditions.
		filterPanel.setVisible(false);

		destinationPanel = new JPanel();
		destinationPanel.setLayout(new BorderLayout());
		destinationPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("DESTINATION")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		upperSplitPane.setRightComponent(destinationPanel);
		destToolBar = new JToolBar();
		destinationPanel.add(destToolBar, BorderLayout.NORTH);
		destNewButton = new JButton();
		destToolBar.add(this.destNewButton);

		this.destNewButton.setAction(destinationNewAction);
		this.destNewButton.setText("");

		destDeleteButton = new JButton();
		destToolBar.add(this.destDeleteButton);

		this.destDeleteButton.setAction(destinationDeleteAction);
		this.destDeleteButton.setText("");

		actionButton = new JButton();
		destToolBar.add(this.actionButton);
		this.actionButton.setAction(destinationClearAction);
		this.actionButton.setText("");
		destToolBar.addSeparator();
		destTypeLabel = new JLabel();
		destTypeLabel.setText(DataModel.getDefault().getLabel("PUC.PUC_TYPE"));
		destToolBar.add(destTypeLabel);
		destTypeCombo = new JComboBox();
		destToolBar.add(destTypeCombo);

		destTablePanel = new JPanel();
		destTablePanel.setLayout(new BorderLayout());
		destinationPanel.add(destTablePanel);
		destTableScroll = new TableScrollPane();
		destTablePanel.add(destTableScroll);
		destTable = new JdbTable();
		destTable.setDataSet(destDataSet);
		destTableScroll.setViewportView(destTable);
		destTableScroll.setPreferredSize(new Dimension(destTable.getRowHeight()
				* 20, destTable.getRowHeight() * 5));
		resultPanel = new JPanel();
		tabbedPane.addTab(resources.getString("PERSPECTIVE_RESULT"), null,
				resultPanel, null);
		resultPanel.setLayout(new GridBagLayout());

		actionToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"DESTINATION"));

		resultPanel.add(actionToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		resultDeleteButton = new JButton();
		actionToolBar.add(this.resultDeleteButton);
		this.resultDeleteButton.setAction(resultDeleteAction);
		this.resultDeleteButton.setText("");
		resultClearButton = new JButton();
		actionToolBar.add(this.resultClearButton);
		this.resultClearButton.setAction(resultClearAction);
		this.resultClearButton.setText("");
		actionToolBar.addSeparator();
		resultSpreadCheck = new JCheckBox();
		resultSpreadCheck
				.addActionListener(new ResultSpreadedCheckActionListener());
		resultSpreadCheck.setText(DataModel.getDefault()
				.getCaption("SPREAD_OUT"));
		actionToolBar.add(resultSpreadCheck);
		resultShieldCheck = new JCheckBox();
		resultShieldCheck
				.addActionListener(new ResultShieldCheckActionListener());
		resultShieldCheck.setText(DataModel.getDefault().getCaption("SHIELD"));
		actionToolBar.add(resultShieldCheck);
		resultTablePanel = new JPanel();
		resultTablePanel.setBackground(Color.LIGHT_GRAY);
		resultTablePanel.setLayout(new BorderLayout());
		resultPanel.add(resultTablePanel, new GridBagConstraints(0, 1, 1, 1,
				0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		resultTableScroll = new TableScrollPane();
		resultTablePanel.add(resultTableScroll, BorderLayout.CENTER);
		resultTable = new JdbTable();
		resultTable.setDataSet(allocDataSet2);
		resultTableScroll.setViewportView(resultTable);
		resultTableScroll.setPreferredSize(new Dimension(
				resultTable.getRowHeight() * 25, resultTable.getRowHeight() * 12));

		resultFilterPanel = new DataSetFilterPanel();
		resultFilterPanel.setName("resultShieldPanel");
		resultPanel.add(resultFilterPanel, new GridBagConstraints(0, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		resultFilterPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SHIELD_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		resultFilterPanel.setVisible(false);
		detailPanel = new JPanel();

		resultPanel.add(detailPanel, new GridBagConstraints(0, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		detailPanel.setLayout(new BorderLayout());
		contentPanel = new JPanel();

		detailPanel.add(contentPanel);
		rowCountPanel = new JPanel();

		detailPanel.add(rowCountPanel, BorderLayout.EAST);
		GridBagLayout gridBagLayout22 = new GridBagLayout();
		// 5-pixel rows above and below, and 5-pixel columns at both ends. This pads the row-count
		// labels, which sit in cells (1,1) and (2,1).
		int[] rowHeight = { 0, 0, 0 };
		rowHeight[0] = 5;
		rowHeight[2] = 5;
		gridBagLayout22.rowHeights = rowHeight;
		int[] columnWidth = { 0, 0, 0, 0 };
		columnWidth[0] = 5;
		columnWidth[3] = 5;
		gridBagLayout22.columnWidths = columnWidth;
		rowCountPanel.setLayout(gridBagLayout22);
		rowCountLabel = new JLabel();

		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		rowCountPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		countLabel = new JLabel();
		// Starts at "0" and keeps that text until code sets a count.
		countLabel.setText("0");
		rowCountPanel.add(countLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel2 = new JPanel();
		bottomPanel2.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel2, BorderLayout.SOUTH);
	}
}
