package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Frame for turning purchase demand into purchase contracts. It has tabs for source, allocation
 * and allocation result, each with a plain variant and a BXI variant.
 */
public class PurchaseContractGenerateFrame extends FunctionFrame {

	/**
	 * Loaded from the "Res" bundle in this class's package. A missing bundle throws
	 * MissingResourceException when the class is initialised, so the frame can't even be
	 * constructed.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PurchaseContractGenerateFrame.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * Builds every data set first and the Swing tree after, because tables and combo boxes are
	 * bound to data sets that must already exist. Lookup sets are created at the top so that every
	 * pick list built later points at a real instance.
	 */
	private void buildUi() throws Exception {

		/**
		 * 构建所有数据集
		 */
		configSet = new StorageDataSet();
		// The lookup sets created here are only shared references for pick lists. Their rows must
		// be filled elsewhere, or every description column shows empty.
		businessTypeDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();
		demandSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		demandDetailSet = new StorageDataSet();
		venderDataSet = new StorageDataSet();
		destinationDataSet = new StorageDataSet();
		allocationSet = new StorageDataSet();
		bxiDemandSet = new StorageDataSet();
		demandBxiDataSet = new StorageDataSet();
		destinationBxiDataSet = new StorageDataSet();
		allocDataSet = new StorageDataSet();

		/**
		 * config set 选项配置
		 */
		{
			// Hidden key column; its change listener reacts when PUC_TYPE is set, including when
			// the pick list on column2 writes it.
			Column column1 = new Column();
			column1.addColumnChangeListener(new OptionDataSetPucTypeColumnChangeListener());
			column1.setVisible(0);
			column1.setModel("PUC.PUC_TYPE");

			// Pick list: the user chooses a DESCRIPTION, and the matching PUC_TYPE is copied into
			// this set's PUC_TYPE column, so that destination column must keep that name.
			Column column2 = new Column();
			column2.setPickList(new PickListDescriptor(businessTypeDataSet,
					new String[] { "PUC_TYPE" },
					new String[] { "DESCRIPTION" }, new String[] { "PUC_TYPE" },
					"DESCRIPTION", true));
			column2.setModel("PUC_TYPE.PUC_TYPE_DESC");

			Column column3 = new Column();
			// Same pattern as PUC_TYPE: the listener reacts to BXI_ENABLED, which the pick list on
			// column4 writes through booleanDataSet's CODE.
			column3.addColumnChangeListener(new OptionDataSetBxiEnabledColumnChangeListener());
			column3.setVisible(0);
			column3.setModel("PSC.BXI_ENABLED");

			Column column4 = new Column();
			column4.setPickList(new PickListDescriptor(booleanDataSet,
					new String[] { "CODE" },
					new String[] { "DESCRIPTION" },
					new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
			column4.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

			// This set holds the option row that pucTypeCombo and bxiEnabledCombo edit. Both
			// combos bind by column name, so renaming PUC_TYPE_DESC or BXI_ENABLED_DESC breaks
			// them.
			configSet.setColumns(new Column[] { column1, column2, column3,
					column4 });
		}

		/****************************************************************************************************************************
		 * demand set data
		 ***************************************************************************************************************************/
		{
			// Source (demand) columns: the hidden ones carry keys and codes, the visible ones are
			// what sourceTable shows.
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column2 = new Column();
			column2.setVisible(0);
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setVisible(0);
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("DMD.UNIT_ID");

			Column column5 = new Column();
			column5.setVisible(0);
			column5.setModel("SYS_UNIT.UNIT_CODE");

			Column column6 = new Column();
			column6.setVisible(0);
			column6.setModel("SYS_UNIT.UNIT_NAME");

			// DMD.UNIT_ID already appears as column4, so this second copy is renamed DMD_UNIT_ID.
			// Two columns with the same name can't live in one data set.
			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("DMD.UNIT_ID");
			column7.setColumnName("DMD_UNIT_ID");

			Column column8 = new Column();
			column8.setModel("DMD_UNIT.DMD_UNIT_NUM");

			Column column9 = new Column();
			column9.setModel("DMD_UNIT.DMD_UNIT_NAME");

			// The model is PSC.VDE_WAREH_ID, but the column is renamed DMD_WAREH_ID to sit next to
			// the DMD_WAREH columns. Code must refer to it by the new name.
			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("PSC.VDE_WAREH_ID");
			column10.setColumnName("DMD_WAREH_ID");

			Column column11 = new Column();
			column11.setModel("DMD_WAREH.DMD_WAREH_NUM");

			Column column12 = new Column();
			column12.setModel("DMD_WAREH.DMD_WAREH_NAME");

			// Likewise PSC.VDR_WAREH_ID is exposed under the name SUP_WAREH_ID.
			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PSC.VDR_WAREH_ID");
			column13.setColumnName("SUP_WAREH_ID");

			Column column14 = new Column();
			column14.setModel("SUP_WAREH.SUP_WAREH_NUM");

			Column column15 = new Column();
			column15.setModel("SUP_WAREH.SUP_WAREH_NAME");

			Column column16 = new Column();
			column16.setVisible(0);
			column16.setModel("DMD.DMD_DOC_TYPE");

			Column column17 = new Column();
			// Each row's DMD_DOC_TYPE code is shown as its description from docTypeDataSet. The
			// destination column DMD_DOC_TYPE (column16) must be in this same set.
			column17.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column17.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");

			Column column18 = new Column();
			column18.setModel("DMD.DMD_DOC_NUM");

			Column column19 = new Column();
			column19.setVisible(0);
			column19.setModel("DMD.PROD_ID");

			Column column20 = new Column();
			column20.setModel("PRODUCT.PROD_CODE");
			column20.setEditable(false);

			Column column21 = new Column();
			column21.setEditable(false);
			column21.setModel("PROD_CLS.PROD_NAME");

			Column column22 = new Column();
			column22.setVisible(0);
			column22.setModel("PROD_CLS.PROD_CLS_ID");

			Column column23 = new Column();
			column23.setVisible(0);
			column23.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column24 = new Column();
			column24.setVisible(0);
			column24.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column25 = new Column();
			column25.setVisible(0);
			column25.setModel("PRODUCT.COLOR_ID");

			// COLOR_CODE and COLOR_NAME both resolve through colorDataSet using the hidden
			// COLOR_ID in column25. Dropping COLOR_ID leaves both lookups with no key.
			Column column26 = new Column();
			column26
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column26.setVisible(0);
			column26.setModel("COLOR.COLOR_CODE");

			Column column27 = new Column();
			column27
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column27.setModel("COLOR.COLOR_NAME");

			Column column28 = new Column();
			column28.setVisible(0);
			column28.setModel("PRODUCT.SPEC_ID");

			Column column29 = new Column();
			// The three SPEC lookups (code, number, name) all key on PRODUCT.SPEC_ID in column28.
			column29.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column29.setVisible(0);
			column29.setModel("SPEC.SPEC_CODE");

			Column column30 = new Column();
			column30.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column30.setVisible(0);
			column30.setModel("SPEC.SPEC_NUM");

			Column column31 = new Column();
			column31.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column31.setModel("SPEC.SPEC_NAME");

			Column column32 = new Column();
			column32.setModel("PRODUCT.EDITION");
			column32.setVisible(0);

			Column column33 = new Column();
			column33.setModel("SYS_CODE_DESC.EDITION_DESC");
			// EDITION is a code. The description comes from editionDataSet and is keyed on
			// column32.
			column33.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));

			Column column34 = new Column();
			column34.setVisible(0);
			column34.setModel("PROD_CLS.PROD_CAT_ID");

			Column column35 = new Column();
			column35.setModel("PROD_CAT.PROD_CAT_NAME");

			Column column36 = new Column();
			column36.setVisible(0);
			column36.setModel("PROD_CLS.BRAND_ID");

			Column column37 = new Column();
			column37.setVisible(0);
			column37.setModel("PROD_CLS.YEAR_VAL");

			Column column38 = new Column();
			column38.setModel("B$DOC_DTL.DMD_QTY");

			Column column39 = new Column();
			column39.setVisible(0);
			// The data type is set explicitly here only. It is the same for the OPR_ID column in
			// the BXI source set.
			column39.setDataType(10);
			column39.setModel("PSC.OPR_ID");

			Column column40 = new Column();
			column40.setVisible(0);
			column40.setModel("OPR.OPR_CODE");

			Column column41 = new Column();
			column41.setVisible(0);
			column41.setModel("OPR.OPR_NAME");

			Column column42 = new Column();
			column42.setVisible(0);
			column42.setModel("PUC.CHKR_ID");

			Column column43 = new Column();
			column43.setVisible(0);
			column43.setModel("CHKR.CHKR_NUM");

			Column column44 = new Column();
			column44.setVisible(0);
			column44.setModel("CHKR.CHKR_NAME");

			// The order of this array is the column order of the data set and of sourceTable, not
			// the order of the declarations above.
			demandSet.setColumns(new Column[] { column1, column2, column3,
					column4, column5, column6, column7, column8, column9,
					column10, column11, column12, column13, column14, column15,
					column16, column17, column18, column19, column20, column21,
					column22, column23, column24, column25, column26, column27,
					column28, column29, column30, column31, column32, column33,
					column34, column35, column36, column37, column38, column39,
					column40, column41, column42, column43, column44 });

			// Source rows are read-only here; choices are made through the source actions, not by
			// editing cells.
			demandSet.setEditable(false);
		}

		// demandDataSet gets no backing set in this method.
		demandDataSet = new TdDataSet();

		/**
		 * bxi demand data set
		 */
		{
			// BXI source columns mirror the demand set but read from DMD_BXI and add box data:
			// SAT, the pattern string and the block spec.
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column2 = new Column();
			column2.setVisible(0);
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setVisible(0);
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("DMD_BXI.UNIT_ID");

			Column column5 = new Column();
			column5.setVisible(0);
			column5.setModel("SYS_UNIT.UNIT_CODE");

			Column column6 = new Column();
			column6.setVisible(0);
			column6.setModel("SYS_UNIT.UNIT_NAME");

			// Note that this set mixes DMD_BXI.UNIT_ID (column4) with a DMD.UNIT_ID copy renamed
			// DMD_UNIT_ID. The rename is what lets both exist.
			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("DMD.UNIT_ID");
			column7.setColumnName("DMD_UNIT_ID");

			Column column8 = new Column();
			column8.setModel("DMD_UNIT.DMD_UNIT_NUM");

			Column column9 = new Column();
			column9.setModel("DMD_UNIT.DMD_UNIT_NAME");

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("PSC.VDE_WAREH_ID");
			column10.setColumnName("DMD_WAREH_ID");

			Column column11 = new Column();
			column11.setModel("DMD_WAREH.DMD_WAREH_NUM");

			Column column12 = new Column();
			column12.setModel("DMD_WAREH.DMD_WAREH_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("DMD_BXI.DMD_DOC_TYPE");

			Column column14 = new Column();
			column14.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column14.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");

			Column column15 = new Column();
			column15.setModel("DMD_BXI.DMD_DOC_NUM");

			Column column16 = new Column();
			column16.setVisible(0);
			column16.setModel("PROD_CLS.PROD_CLS_ID");

			Column column17 = new Column();
			column17.setVisible(0);
			column17.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column18 = new Column();
			column18.setModel("PROD_CLS.PROD_NAME");

			Column column19 = new Column();
			column19.setVisible(0);
			column19.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("PRODUCT.COLOR_ID");

			Column column21 = new Column();
			column21
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column21.setVisible(0);
			column21.setModel("COLOR.COLOR_CODE");

			Column column22 = new Column();
			column22
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column22.setModel("COLOR.COLOR_NAME");

			Column column23 = new Column();
			column23.setVisible(0);
			column23.setModel("PRODUCT.SPEC_ID");

			Column column24 = new Column();
			column24.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column24.setWidth(6);
			column24.setVisible(0);
			column24.setModel("SPEC.SPEC_NUM");

			Column column25 = new Column();
			column25.setModel("PRODUCT.EDITION");
			column25.setVisible(0);

			Column column26 = new Column();
			column26.setModel("SYS_CODE_DESC.EDITION_DESC");
			column26.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));

			Column column27 = new Column();
			column27.setVisible(0);
			column27.setModel("DMD_BXI.EGN_STR");

			Column column28 = new Column();
			column28.setVisible(0);
			column28.setModel("DMD_BXI.SAT_ID");

			Column column29 = new Column();
			column29.setModel("SAT.SAT_NUM");

			Column column30 = new Column();
			column30.setModel("SAT.SAT_NAME");
			column30.setPickList(new PickListDescriptor(satDataSet,
					new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
					new String[] { "SAT_ID" }, "SAT_NAME", true));
			column30.setVisible(0);

			// SPEC.* is added a second time for the block spec. The BLK_ prefixes keep these apart
			// from the product spec columns, which use the same model names.
			Column column31 = new Column();
			column31.setModel("SPEC.SPEC_ID");
			column31.setColumnName("BLK_SPEC_ID");
			column31.setVisible(0);

			Column column32 = new Column();
			column32.setModel("SPEC.SPEC_NUM");
			column32.setColumnName("BLK_SPEC_NUM");
			column32.setVisible(0);

			Column column33 = new Column();
			column33.setModel("SPEC.SPEC_NAME");
			column33.setColumnName("BLK_SPEC_NAME");
			// The pick list writes into BLK_SPEC_ID, not SPEC_ID. This ties the shown name to the
			// block spec rather than the product's spec.
			column33.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
					true));
			column33.setVisible(0);

			Column column34 = new Column();
			column34.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column35 = new Column();
			column35.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column36 = new Column();
			column36.setModel("DMD_BXI.UNIT_QTY");

			Column column37 = new Column();
			column37.setModel("B$DOC_BXI.DMD_BOX");

			Column column38 = new Column();
			column38.setModel("EGN_TBL_DTL.QTY");

			Column column39 = new Column();
			column39.setVisible(0);
			column39.setDataType(10);
			column39.setModel("PSC.OPR_ID");

			Column column40 = new Column();
			column40.setVisible(0);
			column40.setModel("OPR.OPR_CODE");

			Column column41 = new Column();
			column41.setVisible(0);
			column41.setModel("OPR.OPR_NAME");

			Column column42 = new Column();
			column42.setVisible(0);
			column42.setModel("PUC.CHKR_ID");

			Column column43 = new Column();
			column43.setVisible(0);
			column43.setModel("CHKR.CHKR_NUM");

			Column column44 = new Column();
			column44.setVisible(0);
			column44.setModel("CHKR.CHKR_NAME");

			// The array order differs from the declaration order: 25 and 26 come before 23 and 24,
			// and 36 is placed before the BLK_ columns. Reordering changes the displayed column
			// order.
			bxiDemandSet.setColumns(new Column[] { column1, column2, column3,
					column4, column5, column6, column7, column8, column9,
					column10, column11, column12, column13, column14, column15,
					column16, column17, column18, column19, column20, column21,
					column22, column25, column26, column27, column28, column29,
					column30, column36, column31, column32, column33, column23,
					column24, column34, column35, column37, column38, column39,
					column40, column41, column42, column43, column44 });
			bxiDemandSet.setEditable(false);
			// The storage set is opened before the TdDataSet view is attached and opened over it.
			bxiDemandSet.open();

			// bxiView is a view over bxiDemandSet. Its load-row listener runs as rows load into
			// the view.
			bxiView = new TdDataSet();
			bxiView.setDataSet(bxiDemandSet);
			bxiView.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
			bxiView.open();
		}

		/**
		 * 分摊需求数据集
		 */
		{
			// Allocation-side demand detail. Quantities DMD_QTY and UAL_QTY are visible, with an
			// extra hidden copy.
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column2 = new Column();
			column2.setVisible(0);
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setVisible(0);
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("DMD.UNIT_ID");

			Column column5 = new Column();
			column5.setVisible(0);
			column5.setModel("SYS_UNIT.UNIT_CODE");

			Column column6 = new Column();
			column6.setVisible(0);
			column6.setModel("SYS_UNIT.UNIT_NAME");

			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("DMD.DMD_DOC_TYPE");

			Column column8 = new Column();
			column8.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column8.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
			column8.setEditable(false);

			Column column9 = new Column();
			column9.setModel("DMD.DMD_DOC_NUM");
			column9.setEditable(false);

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("DMD.PROD_ID");

			Column column11 = new Column();
			column11.setModel("PRODUCT.PROD_CODE");
			column11.setEditable(false);

			Column column12 = new Column();
			column12.setEditable(false);
			column12.setModel("PROD_CLS.PROD_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PROD_CLS.PROD_CLS_ID");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column15 = new Column();
			column15.setVisible(0);
			column15.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column16 = new Column();
			column16.setVisible(0);
			column16.setModel("PRODUCT.COLOR_ID");

			Column column17 = new Column();
			column17
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column17.setVisible(0);
			column17.setModel("COLOR.COLOR_CODE");

			Column column18 = new Column();
			column18.setEditable(false);
			column18
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column18.setModel("COLOR.COLOR_NAME");

			Column column19 = new Column();
			column19.setVisible(0);
			column19.setModel("PRODUCT.SPEC_ID");

			Column column20 = new Column();
			column20.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column20.setVisible(0);
			column20.setModel("SPEC.SPEC_CODE");

			Column column21 = new Column();
			column21.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column21.setWidth(6);
			column21.setVisible(0);
			column21.setModel("SPEC.SPEC_NUM");

			Column column22 = new Column();
			column22.setEditable(false);
			column22.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column22.setModel("SPEC.SPEC_NAME");

			Column column23 = new Column();
			column23.setModel("PRODUCT.EDITION");
			column23.setVisible(0);

			Column column24 = new Column();
			column24.setModel("SYS_CODE_DESC.EDITION_DESC");
			column24.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));

			Column column25 = new Column();
			column25.setModel("B$DOC_DTL.DMD_QTY");

			// A second column on B$DOC_DTL.UAL_QTY, renamed ASG_QTY and hidden. column27 keeps the
			// original name, so two columns read the same model field.
			Column column26 = new Column();
			column26.setModel("B$DOC_DTL.UAL_QTY");
			column26.setColumnName("ASG_QTY");
			column26.setVisible(0);

			Column column27 = new Column();
			column27.setModel("B$DOC_DTL.UAL_QTY");

			// column27 is listed before column26, so the visible UAL_QTY column comes first and
			// the hidden ASG_QTY copy is last.
			demandDetailSet.setColumns(new Column[] { column1, column2, column3,
					column4, column5, column6, column7, column8, column9,
					column10, column11, column12, column13, column14, column15,
					column16, column17, column18, column19, column20, column21,
					column22, column23, column24, column25, column27, column26 });
			demandDetailSet.setEditable(false);
			// The navigation listener reacts to row moves in the demand table. The row filter
			// listener decides which rows stay visible, for example when shielding is on.
			demandDetailSet.addNavigationListener(new DmdDataSetNavigationListener());
			demandDetailSet.addRowFilterListener(new DmdDataSetRowFilterListener());
		}

		demandTdDataSet = new TdDataSet();

		/**
		 * 拆箱demandBxiSet 数据集
		 */
		{
			// BXI demand detail for allocation. Here the vender number and name are visible,
			// unlike in the plain detail set.
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column2 = new Column();
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("DMD_BXI.UNIT_ID");

			Column column5 = new Column();
			column5.setVisible(0);
			column5.setModel("SYS_UNIT.UNIT_CODE");

			Column column6 = new Column();
			column6.setVisible(0);
			column6.setModel("SYS_UNIT.UNIT_NAME");

			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("DMD_BXI.DMD_DOC_TYPE");

			Column column8 = new Column();
			column8.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column8.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
			column8.setEditable(false);

			Column column9 = new Column();
			column9.setModel("DMD_BXI.DMD_DOC_NUM");
			column9.setEditable(false);

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("PROD_CLS.PROD_CLS_ID");

			Column column11 = new Column();
			column11.setVisible(0);
			column11.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column12 = new Column();
			column12.setEditable(false);
			column12.setModel("PROD_CLS.PROD_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("PRODUCT.COLOR_ID");

			Column column15 = new Column();
			column15
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column15.setVisible(0);
			column15.setModel("COLOR.COLOR_CODE");

			Column column16 = new Column();
			column16.setEditable(false);
			column16
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column16.setModel("COLOR.COLOR_NAME");

			Column column17 = new Column();
			column17.setVisible(0);
			column17.setModel("PRODUCT.SPEC_ID");

			Column column18 = new Column();
			column18.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column18.setWidth(6);
			column18.setVisible(0);
			column18.setModel("SPEC.SPEC_NUM");

			Column column19 = new Column();
			column19.setModel("PRODUCT.EDITION");
			column19.setVisible(0);

			Column column20 = new Column();
			column20.setModel("SYS_CODE_DESC.EDITION_DESC");
			column20.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));

			Column column21 = new Column();
			column21.setVisible(0);
			column21.setModel("DMD_BXI.EGN_STR");

			Column column22 = new Column();
			column22.setVisible(0);
			column22.setModel("DMD_BXI.SAT_ID");

			Column column23 = new Column();
			column23.setModel("SAT.SAT_NUM");
			column23.setEditable(false);

			Column column24 = new Column();
			column24.setModel("SAT.SAT_NAME");
			column24.setPickList(new PickListDescriptor(satDataSet,
					new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
					new String[] { "SAT_ID" }, "SAT_NAME", true));
			column24.setEditable(false);
			column24.setVisible(0);

			Column column25 = new Column();
			column25.setModel("SPEC.SPEC_ID");
			column25.setColumnName("BLK_SPEC_ID");
			column25.setVisible(0);

			Column column26 = new Column();
			column26.setModel("SPEC.SPEC_NUM");
			column26.setColumnName("BLK_SPEC_NUM");
			column26.setEditable(false);
			column26.setVisible(0);

			Column column27 = new Column();
			column27.setModel("SPEC.SPEC_NAME");
			column27.setColumnName("BLK_SPEC_NAME");
			column27.setEditable(false);
			column27.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
					true));
			column27.setVisible(0);

			Column column28 = new Column();
			column28.setEditable(false);
			column28.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column29 = new Column();
			column29.setEditable(false);
			column29.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column30 = new Column();
			column30.setModel("DMD_BXI.UNIT_QTY");

			Column column31 = new Column();
			column31.setModel("B$DOC_BXI.DMD_BOX");

			Column column32 = new Column();
			column32.setModel("B$DOC_BXI.UAL_BOX");

			// A hidden ASG_QTY copy of B$DOC_BXI.UAL_BOX, the same pattern as the plain detail
			// set.
			Column column33 = new Column();
			column33.setModel("B$DOC_BXI.UAL_BOX");
			column33.setColumnName("ASG_QTY");
			column33.setVisible(0);

			Column column34 = new Column();
			column34.setModel("EGN_TBL_DTL.QTY");

			// Declaration and array order differ (19–24 and 30 come before 25–27, then 17 and 18).
			// The array decides the table layout.
			demandBxiDataSet.setColumns(new Column[] { column1, column2,
					column3, column4, column5, column6, column7, column8,
					column9, column10, column11, column12, column13, column14,
					column15, column16, column19, column20, column21, column22,
					column23, column24, column30, column25, column26, column27,
					column17, column18, column28, column29, column31, column32,
					column34, column33 });

			demandBxiDataSet.setEditable(false);
			demandBxiDataSet.open();

			// The same DmdDataSetNavigationListener class is used as for demandDetailSet, so
			// row-move handling is shared between the plain and BXI detail.
			demandBxiSet = new TdDataSet();
			demandBxiSet
					.addNavigationListener(new DmdDataSetNavigationListener());
			demandBxiSet
					.addLoadRowListener(new DmdBxiTdDataSetLoadRowListener());
			demandBxiSet
					.addRowFilterListener(new DmdBxiTdDataSetRowFilterListener());
			demandBxiSet.open();

			demandBxiSet.setDataSet(demandBxiDataSet);
		}

		/**
		 * vender and destination data sets
		 */
		{
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("VENDER.VENDER_ID");

			Column column2 = new Column();
			// Custom-editable: the edit listener supplies the value, for example from a chooser,
			// instead of free typing. The change listener then fills the dependent columns.
			column2.setCustomEditable(true);
			column2
					.addColumnCustomEditListener(new VenderDataSetVdrNumCustomEditListener());
			column2
					.addColumnChangeListener(new VenderDataSetVdrNumColumnChangeListener());
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setEditable(false);
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			// Hidden warehouse key that the VDR_WAREH_NUM listeners are expected to keep in step
			// with the shown number.
			column4.setVisible(0);
			column4.setModel("PSC.VDR_WAREH_ID");

			Column column5 = new Column();
			column5
					.addColumnChangeListener(new VenderDataSetVdrWarehNumColumnChangeListener());
			column5
					.addColumnCustomEditListener(new VenderDataSetVdrWarehNumColumnCustomEditListener());
			column5.setCustomEditable(true);
			column5.setModel("VDR_WAREH.VDR_WAREH_NUM");

			Column column6 = new Column();
			column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column6.setEditable(false);

			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("PSC.VDE_WAREH_ID");

			Column column8 = new Column();
			column8
					.addColumnChangeListener(new VenderDataSetVdeWarehNumColumnChangeListener());
			column8
					.addColumnCustomEditListener(new VenderDataSetVdeWarehNumColumnCustomEditListener());
			column8.setCustomEditable(true);
			column8.setModel("VDE_WAREH.VDE_WAREH_NUM");

			Column column9 = new Column();
			column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column9.setEditable(false);

			// venderDataSet takes only column1–9. column10 onward belong to destinationDataSet,
			// even though they are declared in the same block.
			venderDataSet.setColumns(new Column[] { column1, column2, column3,
					column4, column5, column6, column7, column8, column9 });

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column11 = new Column();
			column11.setEditable(false);
			column11.setModel("VENDER.VENDER_NUM");

			Column column12 = new Column();
			column12.setEditable(false);
			column12.setModel("VENDER.VENDER_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("PSC.VDR_WAREH_ID");

			Column column14 = new Column();
			column14.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column14.setEditable(false);
			column14.setVisible(0);

			Column column15 = new Column();
			column15.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column15.setEditable(false);
			column15.setVisible(0);

			Column column16 = new Column();
			column16.setVisible(0);
			column16.setModel("PSC.VDE_WAREH_ID");

			Column column17 = new Column();
			column17.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column17.setEditable(false);
			column17.setVisible(0);

			Column column18 = new Column();
			column18.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column18.setEditable(false);
			column18.setVisible(0);

			Column column19 = new Column();
			column19.setVisible(0);
			column19.setModel("DMD.DMD_DOC_TYPE");

			Column column20 = new Column();
			column20.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column20.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
			column20.setEditable(false);
			column20.setVisible(0);

			Column column21 = new Column();
			column21.setModel("DMD.DMD_DOC_NUM");
			column21.setEditable(false);
			column21.setVisible(0);

			Column column22 = new Column();
			column22.setVisible(0);
			column22.setModel("DMD.PROD_ID");

			Column column23 = new Column();
			column23.setModel("PRODUCT.PROD_CODE");
			column23.setEditable(false);
			column23.setVisible(0);

			Column column24 = new Column();
			column24.setEditable(false);
			column24.setModel("PROD_CLS.PROD_NAME");
			column24.setVisible(0);

			Column column25 = new Column();
			column25.setVisible(0);
			column25.setModel("PROD_CLS.PROD_CLS_ID");

			Column column26 = new Column();
			column26.setVisible(0);
			column26.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column27 = new Column();
			column27.setVisible(0);
			column27.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column28 = new Column();
			column28.setVisible(0);
			column28.setModel("PRODUCT.COLOR_ID");

			Column column29 = new Column();
			column29
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column29.setVisible(0);
			column29.setModel("COLOR.COLOR_CODE");

			Column column30 = new Column();
			column30.setEditable(false);
			column30
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column30.setModel("COLOR.COLOR_NAME");
			column30.setVisible(0);

			Column column31 = new Column();
			column31.setVisible(0);
			column31.setModel("PRODUCT.SPEC_ID");

			Column column32 = new Column();
			column32.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column32.setVisible(0);
			column32.setModel("SPEC.SPEC_CODE");

			Column column33 = new Column();
			column33.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column33.setVisible(0);
			column33.setModel("SPEC.SPEC_NUM");

			Column column34 = new Column();
			column34.setEditable(false);
			column34.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column34.setModel("SPEC.SPEC_NAME");
			column34.setVisible(0);

			Column column35 = new Column();
			column35.setModel("PRODUCT.EDITION");
			column35.setVisible(0);

			Column column36 = new Column();
			column36.setModel("SYS_CODE_DESC.EDITION_DESC");
			column36.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column36.setEditable(false);
			column36.setVisible(0);

			// The only editable quantity in the plain destination set. Its change listener reacts
			// to every change of PSC_DTL.QTY.
			Column column37 = new Column();
			column37.addColumnChangeListener(new DestinationDataSetDmdQtyChangeListener());
			column37.setModel("PSC_DTL.QTY");

			destinationDataSet.setColumns(new Column[] { column10, column11,
					column12, column13, column14, column15, column16, column17,
					column18, column19, column20, column21, column22, column23,
					column24, column25, column26, column27, column28, column29,
					column30, column31, column32, column33, column34, column35,
					column36, column37 });

			// The edit listener sees edits, deletes and posts on destination rows.
			// setEnableInsert(false) below blocks inserts.
			destinationDataSet.addEditListener(new DestDataSetEditListener());

			// Users can't insert destination rows; rows come only from allocation.
			destinationDataSet.setEnableInsert(false);
		}

		destinationTdDataSet = new TdDataSet();

		/**
		 * 拆箱目的地数据集
		 */
		{
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column2 = new Column();
			column2.setEditable(false);
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setEditable(false);
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("PSC.VDR_WAREH_ID");

			Column column5 = new Column();
			column5.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column5.setEditable(false);
			column5.setVisible(0);

			Column column6 = new Column();
			column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column6.setEditable(false);
			column6.setVisible(0);

			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("PSC.VDE_WAREH_ID");

			Column column8 = new Column();
			column8.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column8.setEditable(false);
			column8.setVisible(0);

			Column column9 = new Column();
			column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column9.setEditable(false);
			column9.setVisible(0);

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("DMD_BXI.UNIT_ID");

			Column column11 = new Column();
			column11.setVisible(0);
			column11.setModel("SYS_UNIT.UNIT_CODE");

			Column column12 = new Column();
			column12.setVisible(0);
			column12.setModel("SYS_UNIT.UNIT_NAME");

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("DMD_BXI.DMD_DOC_TYPE");

			Column column14 = new Column();
			column14.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column14.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
			column14.setEditable(false);
			column14.setVisible(0);

			Column column15 = new Column();
			column15.setModel("DMD_BXI.DMD_DOC_NUM");
			column15.setEditable(false);
			column15.setVisible(0);

			Column column16 = new Column();
			column16.setVisible(0);
			column16.setModel("PROD_CLS.PROD_CLS_ID");

			Column column17 = new Column();
			column17.setVisible(0);
			column17.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column18 = new Column();
			column18.setEditable(false);
			column18.setModel("PROD_CLS.PROD_NAME");
			column18.setVisible(0);

			Column column19 = new Column();
			column19.setVisible(0);
			column19.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("PRODUCT.COLOR_ID");

			Column column21 = new Column();
			column21
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column21.setVisible(0);
			column21.setModel("COLOR.COLOR_CODE");

			Column column22 = new Column();
			column22.setEditable(false);
			column22
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column22.setModel("COLOR.COLOR_NAME");
			column22.setVisible(0);

			Column column23 = new Column();
			column23.setVisible(0);
			column23.setModel("PRODUCT.SPEC_ID");

			Column column24 = new Column();
			column24.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column24.setWidth(6);
			column24.setVisible(0);
			column24.setModel("SPEC.SPEC_NUM");

			Column column25 = new Column();
			column25.setModel("PRODUCT.EDITION");
			column25.setVisible(0);

			Column column26 = new Column();
			column26.setModel("SYS_CODE_DESC.EDITION_DESC");
			column26.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column26.setEditable(false);
			column26.setVisible(0);

			Column column27 = new Column();
			column27.setVisible(0);
			column27.setModel("DMD_BXI.EGN_STR");

			Column column28 = new Column();
			column28.setVisible(0);
			column28.setModel("DMD_BXI.SAT_ID");

			Column column29 = new Column();
			column29.setModel("SAT.SAT_NUM");
			column29.setEditable(false);
			column29.setVisible(0);

			Column column30 = new Column();
			column30.setModel("SAT.SAT_NAME");
			column30.setPickList(new PickListDescriptor(satDataSet,
					new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
					new String[] { "SAT_ID" }, "SAT_NAME", true));
			column30.setEditable(false);
			column30.setVisible(0);

			Column column31 = new Column();
			column31.setModel("SPEC.SPEC_ID");
			column31.setColumnName("BLK_SPEC_ID");
			column31.setVisible(0);

			Column column32 = new Column();
			column32.setModel("SPEC.SPEC_NUM");
			column32.setColumnName("BLK_SPEC_NUM");
			column32.setEditable(false);
			column32.setVisible(0);

			Column column33 = new Column();
			column33.setModel("SPEC.SPEC_NAME");
			column33.setColumnName("BLK_SPEC_NAME");
			column33.setEditable(false);
			column33.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
					true));
			column33.setVisible(0);

			Column column34 = new Column();
			column34.setEditable(false);
			column34.setModel("BXI_UNIT.BXI_UNIT_CODE");
			column34.setVisible(0);

			Column column35 = new Column();
			column35.setEditable(false);
			column35.setModel("BXI_UNIT.BXI_UNIT_NAME");
			column35.setVisible(0);

			Column column36 = new Column();
			column36.setEditable(false);
			column36.setModel("DMD_BXI.UNIT_QTY");
			column36.setVisible(0);

			// The only visible, editable column of the BXI destination set: the box count
			// PSC_BXI.BOX. Almost everything else is hidden and keeps keys for that row.
			Column column37 = new Column();
			column37.setModel("PSC_BXI.BOX");

			Column column38 = new Column();
			column38.setModel("EGN_TBL_DTL.QTY");
			column38.setEditable(false);
			column38.setVisible(0);

			// Array order differs from declaration order: 25–28 come before 29, 30 and 36, then
			// the BLK_ columns, then 23 and 24.
			destinationBxiDataSet.setColumns(new Column[] { column1, column2,
					column3, column4, column5, column6, column7, column8,
					column9, column10, column11, column12, column13, column14,
					column15, column16, column17, column18, column19, column20,
					column21, column22, column25, column26, column27, column28,
					column29, column30, column36, column31, column32, column33,
					column23, column24, column34, column35, column37, column38 });

			destinationBxiDataSet.open();

			destinationBxiTdDataSet = new TdDataSet();
			destinationBxiTdDataSet.setDataSet(destinationBxiDataSet);
			// Inserts are blocked on the view, so rows come only from allocation.
			destinationBxiTdDataSet.setEnableInsert(false);
			destinationBxiTdDataSet
					.addEditListener(new DestBxiTdDataSetEditListener());
			// Column changes made through this view, such as BOX, are handled here.
			destinationBxiTdDataSet
					.addColumnChangeListener(new DestBxiTdDataSetColumnChangeListner());
			destinationBxiTdDataSet
					.addLoadRowListener(new DestinationBxiTdDataSetLoadRowListener());
			destinationBxiTdDataSet.open();
		}

		/**
		 * allocationSet data set
		 */
		{
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column2 = new Column();
			column2.setEditable(false);
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setEditable(false);
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("PSC.VDR_WAREH_ID");

			Column column5 = new Column();
			column5.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column5.setEditable(false);
			column5.setVisible(0);

			Column column6 = new Column();
			column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column6.setEditable(false);
			column6.setVisible(0);

			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("PSC.VDE_WAREH_ID");

			Column column8 = new Column();
			column8.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column8.setEditable(false);
			column8.setVisible(0);

			Column column9 = new Column();
			column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column9.setEditable(false);
			column9.setVisible(0);

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("DMD.DMD_DOC_TYPE");

			Column column11 = new Column();
			column11.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column11.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
			column11.setEditable(false);

			Column column12 = new Column();
			column12.setModel("DMD.DMD_DOC_NUM");
			column12.setEditable(false);

			// The SUP document type and number are kept hidden alongside the DMD document.
			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("SUP.SUP_DOC_TYPE");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("SUP.SUP_DOC_NUM");
			column14.setEditable(false);

			Column column15 = new Column();
			column15.setVisible(0);
			column15.setModel("DMD.PROD_ID");

			Column column16 = new Column();
			column16.setModel("PRODUCT.PROD_CODE");
			column16.setEditable(false);

			Column column17 = new Column();
			column17.setEditable(false);
			column17.setModel("PROD_CLS.PROD_NAME");

			Column column18 = new Column();
			column18.setVisible(0);
			column18.setModel("PROD_CLS.PROD_CLS_ID");

			Column column19 = new Column();
			column19.setVisible(0);
			column19.setModel("PROD_CLS.PROD_CLS_CODE");

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column21 = new Column();
			column21.setVisible(0);
			column21.setModel("PRODUCT.COLOR_ID");

			Column column22 = new Column();
			column22
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column22.setVisible(0);
			column22.setModel("COLOR.COLOR_CODE");
			column22.setEditable(false);

			Column column23 = new Column();
			column23.setEditable(false);
			column23
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column23.setModel("COLOR.COLOR_NAME");

			Column column24 = new Column();
			column24.setVisible(0);
			column24.setModel("PRODUCT.SPEC_ID");

			Column column25 = new Column();
			column25.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column25.setVisible(0);
			column25.setModel("SPEC.SPEC_CODE");

			Column column26 = new Column();
			column26.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column26.setWidth(6);
			column26.setVisible(0);
			column26.setModel("SPEC.SPEC_NUM");

			Column column27 = new Column();
			column27.setEditable(false);
			column27.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column27.setModel("SPEC.SPEC_NAME");

			Column column28 = new Column();
			column28.setModel("PRODUCT.EDITION");
			column28.setVisible(0);

			Column column29 = new Column();
			column29.setModel("SYS_CODE_DESC.EDITION_DESC");
			column29.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column29.setEditable(false);

			// As in destinationDataSet, PSC_DTL.QTY is the only editable quantity. Its change
			// listener handles edits to result rows.
			Column column30 = new Column();
			column30.addColumnChangeListener(new ResultDataSetDmdQtyChangeListener());
			column30.setModel("PSC_DTL.QTY");

			allocationSet.setColumns(new Column[] { column1, column2, column3,
					column4, column5, column6, column7, column8, column9,
					column10, column11, column12, column13, column14, column15,
					column16, column17, column18, column19, column20, column21,
					column22, column23, column24, column25, column26, column27,
					column28, column29, column30 });

			// The row filter decides the visible result rows. This is driven by
			// allocationFilterCheckBox and allocationFilterPanel.
			allocationSet.addRowFilterListener(new ResultDataSetRowFilterListener());
			allocationSet.addEditListener(new ResultDataSetEditListener());
			allocationSet.open();
		}

		// resultTdDataSet gets no backing set in this method.
		resultTdDataSet = new TdDataSet();

		/**
		 * 拆箱分摊后的resultSet
		 */
		{
			Column column1 = new Column();
			column1.setVisible(0);
			column1.setModel("UNIT_PROD_CLS.VENDER_ID");

			Column column2 = new Column();
			column2.setEditable(false);
			column2.setModel("VENDER.VENDER_NUM");

			Column column3 = new Column();
			column3.setEditable(false);
			column3.setModel("VENDER.VENDER_NAME");

			Column column4 = new Column();
			column4.setVisible(0);
			column4.setModel("PSC.VDR_WAREH_ID");

			Column column5 = new Column();
			column5.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column5.setEditable(false);
			column5.setVisible(0);

			Column column6 = new Column();
			column6.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column6.setEditable(false);
			column6.setVisible(0);

			Column column7 = new Column();
			column7.setVisible(0);
			column7.setModel("PSC.VDE_WAREH_ID");

			Column column8 = new Column();
			column8.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column8.setEditable(false);
			column8.setVisible(0);

			Column column9 = new Column();
			column9.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column9.setEditable(false);
			column9.setVisible(0);

			Column column10 = new Column();
			column10.setVisible(0);
			column10.setModel("DMD_BXI.DMD_DOC_TYPE");

			Column column11 = new Column();
			column11.setPickList(new PickListDescriptor(docTypeDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "DMD_DOC_TYPE" }, "DESCRIPTION", true));
			column11.setModel("SYS_CODE_DESC.DMD_DOC_TYPE_DESC");
			column11.setEditable(false);

			Column column12 = new Column();
			column12.setModel("DMD_BXI.DMD_DOC_NUM");
			column12.setEditable(false);

			Column column13 = new Column();
			column13.setVisible(0);
			column13.setModel("SUP_BXI.SUP_DOC_TYPE");

			Column column14 = new Column();
			column14.setVisible(0);
			column14.setModel("SUP_BXI.SUP_DOC_NUM");
			column14.setEditable(false);

			Column column15 = new Column();
			column15.setVisible(0);
			column15.setModel("PROD_CLS.PROD_CLS_ID");

			Column column16 = new Column();
			column16.setVisible(0);
			column16.setModel("PROD_CLS.PROD_CLS_CODE");
			column16.setEditable(false);

			Column column17 = new Column();
			column17.setEditable(false);
			column17.setModel("PROD_CLS.PROD_NAME");

			Column column18 = new Column();
			column18.setVisible(0);
			column18.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column19 = new Column();
			column19.setVisible(0);
			column19.setModel("PRODUCT.COLOR_ID");

			Column column20 = new Column();
			column20
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_CODE" },
							new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column20.setVisible(0);
			column20.setModel("COLOR.COLOR_CODE");
			column20.setEditable(false);

			Column column21 = new Column();
			column21.setEditable(false);
			column21
					.setPickList(new PickListDescriptor(colorDataSet,
							new String[] { "COLOR_ID" },
							new String[] { "COLOR_NAME" },
							new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column21.setModel("COLOR.COLOR_NAME");

			Column column22 = new Column();
			column22.setVisible(0);
			column22.setModel("PRODUCT.SPEC_ID");

			Column column23 = new Column();
			column23.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column23.setWidth(6);
			column23.setVisible(0);
			column23.setModel("SPEC.SPEC_NUM");

			Column column24 = new Column();
			column24.setModel("PRODUCT.EDITION");
			column24.setEditable(false);
			column24.setVisible(0);

			Column column25 = new Column();
			column25.setModel("SYS_CODE_DESC.EDITION_DESC");
			column25.setPickList(new PickListDescriptor(editionDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column25.setEditable(false);

			Column column26 = new Column();
			column26.setVisible(0);
			column26.setModel("DMD_BXI.EGN_STR");

			Column column27 = new Column();
			column27.setVisible(0);
			column27.setModel("DMD_BXI.SAT_ID");

			Column column28 = new Column();
			column28.setModel("SAT.SAT_NUM");
			column28.setEditable(false);

			Column column29 = new Column();
			column29.setModel("SAT.SAT_NAME");
			column29.setPickList(new PickListDescriptor(satDataSet,
					new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
					new String[] { "SAT_ID" }, "SAT_NAME", true));
			column29.setEditable(false);
			column29.setVisible(0);

			Column column30 = new Column();
			column30.setModel("SPEC.SPEC_ID");
			column30.setColumnName("BLK_SPEC_ID");
			column30.setVisible(0);

			Column column31 = new Column();
			column31.setModel("SPEC.SPEC_NUM");
			column31.setColumnName("BLK_SPEC_NUM");
			column31.setEditable(false);
			column31.setVisible(0);

			Column column32 = new Column();
			column32.setModel("SPEC.SPEC_NAME");
			column32.setColumnName("BLK_SPEC_NAME");
			column32.setEditable(false);
			column32.setPickList(new PickListDescriptor(specDataSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "BLK_SPEC_ID" }, "SPEC_NAME",
					true));
			column32.setVisible(0);

			Column column33 = new Column();
			column33.setEditable(false);
			column33.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column34 = new Column();
			column34.setEditable(false);
			column34.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column35 = new Column();
			column35.setEditable(false);
			column35.setModel("DMD_BXI.UNIT_QTY");

			Column column36 = new Column();
			column36.setModel("PSC_BXI.BOX");

			Column column37 = new Column();
			column37.setModel("EGN_TBL_DTL.QTY");
			column37.setEditable(false);

			// The order differs from declaration order (24–29, then 35, then 30–32, then 22 and
			// 23). The array decides the column order.
			allocDataSet.setColumns(new Column[] { column1, column2, column3,
					column4, column5, column6, column7, column8, column9,
					column10, column11, column12, column13, column14, column15,
					column16, column17, column18, column19, column20, column21,
					column24, column25, column26, column27, column28, column29,
					column35, column30, column31, column32, column22, column23,
					column33, column34, column36, column37 });

			allocDataSet.open();

			// The BXI result view adds change, load, filter and edit listeners over allocDataSet,
			// the same set of hooks as the plain allocationSet has directly.
			allocTdDataSet = new TdDataSet();
			allocTdDataSet.setDataSet(allocDataSet);
			allocTdDataSet
					.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
			allocTdDataSet
					.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
			allocTdDataSet
					.addRowFilterListener(new ResultBxiTdDataSetRowFilterListener());
			allocTdDataSet
					.addEditListener(new ResultBxiTdDataSetEditListener());
			allocTdDataSet.open();
		}

		/**
		 * 创建界面布局
		 */
		{
			// The title is built from captions, for example GENERATOR_OF with PUC in its {0}
			// placeholder.
			setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
					"GENERATOR_OF"), DataModel.getDefault().getCaption("PUC")));
			// The window doesn't close by itself. Closing has to go through the close action or a
			// listener, so pending work can be checked first.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			setResizable(true);
			setIconifiable(true);
			setMaximizable(true);
			setClosable(true);

			/**
			 * 工具栏
			 */
			optionToolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			getContentPane().add(optionToolBar, BorderLayout.NORTH);

			// The text is cleared after setAction because setAction copies the action's name onto
			// the button. Clearing it first would be overwritten, and the toolbar would show text
			// instead of only the icon.
			closeButton2 = new JButton();
			closeButton2.setAction(closeAction);
			closeButton2.setText("");
			optionToolBar.add(closeButton2);

			optionToolBar.addSeparator();

			generateButton2 = new JButton();
			generateButton2.setAction(generateAction);
			generateButton2.setText("");
			optionToolBar.add(generateButton2);

			optionToolBar.addSeparator();

			autoActionCheck = new JCheckBox();
			autoActionCheck.setText(MessageFormat.format(DataModel
					.getDefault().getCaption("AUTO_ACTION"), DataModel
					.getDefault().getCaption("CHECK")));
			optionToolBar.add(autoActionCheck);

			docTypeOptionCheck = new JCheckBox();
			docTypeOptionCheck.setText(MessageFormat.format(DataModel
					.getDefault().getCaption("FINISH_ACTION"), DataModel
					.getDefault().getCaption("PURCHASE")));
			optionToolBar.add(docTypeOptionCheck);

			/**
			 * 主面板
			 */
			mainSplitPane = new JSplitPane();
			mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			mainSplitPane.setOneTouchExpandable(true);
			getContentPane().add(mainSplitPane, BorderLayout.CENTER);

			/**
			 * 选项面板
			 */
			optionPanel = new JPanel();
			optionPanel.setBorder(new TitledBorder(null, DataModel
					.getDefault().getCaption("OPTION"),
					TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
					null, null));
			mainSplitPane.setTopComponent(optionPanel);

			{
				GridBagLayout optionPanelLayout = new GridBagLayout();
				// The 5-pixel entries are spacer rows and columns. Components sit at grid columns
				// 1–3, 5–6, 8–9 and 10, leaving 0, 4 and 7 as gaps.
				optionPanelLayout.rowHeights = new int[] { 0, 5 };
				optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5, 0,
						0, 5, 0, 0, 5 };
				optionPanel.setLayout(optionPanelLayout);
			}
			{
				modeLabel = new JLabel();
				optionPanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1,
						0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
			}

			{
				// The group makes the two radios mutually exclusive. Each item listener fires on
				// both select and deselect, so it needs to check the state.
				modeButtonGroup = new ButtonGroup();

				sdbModeRadio = new JRadioButton();
				sdbModeRadio.setText(DataModel.getDefault().getCaption(
						"SD_BALANCE"));
				modeButtonGroup.add(sdbModeRadio);
				sdbModeRadio.addItemListener(new SdbModeRadioItemListener());

				optionPanel.add(sdbModeRadio, new GridBagConstraints(2, 0, 1,
						1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				docModeRadio = new JRadioButton();
				docModeRadio.setText(DataModel.getDefault()
						.getCaption("DOCUMENT"));
				modeButtonGroup.add(docModeRadio);
				docModeRadio
						.addItemListener(new DocModeRadioItemListener());
				optionPanel.add(docModeRadio, new GridBagConstraints(3, 0, 1,
						1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}

			{
				groupLabel = new JLabel();
				optionPanel.add(groupLabel, new GridBagConstraints(5, 0, 1, 1,
						0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				groupLabel
						.setText(DataModel.getDefault().getLabel("PUC_TYPE"));
			}
			{
				// Bound to configSet; choosing a description writes PUC_TYPE through the pick list
				// on column2.
				pucTypeCombo = new JdbComboBox();
				optionPanel.add(pucTypeCombo, new GridBagConstraints(6, 0, 1,
						1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				pucTypeCombo.setDataSet(configSet);
				pucTypeCombo.setColumnName("PUC_TYPE_DESC");
				// The prototype fixes the width at 12 'A' characters, so the combo doesn't resize
				// with its content.
				pucTypeCombo.setPrototypeDisplayValue(StringUtilities
						.stringOfChar('A', 12));
			}

			{
				statusLabel = new JLabel();
				optionPanel.add(statusLabel, new GridBagConstraints(8, 0, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				statusLabel.setText(DataModel.getDefault().getLabel(
						"PSC.BXI_ENABLED"));
			}
			{
				bxiEnabledCombo = new JdbComboBox();
				optionPanel.add(bxiEnabledCombo, new GridBagConstraints(9, 0,
						1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				// Bound to the BXI_ENABLED_DESC column of configSet. The prototype of 4 characters
				// keeps it narrow.
				bxiEnabledCombo.setDataSet(configSet);
				bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
				bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities
						.stringOfChar('A', 4));
			}

			{
				headerPanel = new JPanel();
				headerPanel.setLayout(new BorderLayout());
				// The only cell with weightx 1.0, so it takes all extra width in the option row.
				optionPanel
						.add(headerPanel, new GridBagConstraints(10, 0, 1, 1,
								1.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
								0, 0));
			}

			/**
			 * 中间面板
			 */
			tabbedPane = new JTabbedPane();
			mainSplitPane.setBottomComponent(tabbedPane);
			{
				contentPanel = new JPanel();
				contentPanel.setLayout(new BorderLayout());
				tabbedPane.addTab(
						DataModel.getDefault().getCaption("SOURCE"),
						contentPanel);
			}
			{
				lowerPanel = new JPanel();
				lowerPanel.setLayout(new BorderLayout());
				contentPanel.add(lowerPanel, BorderLayout.NORTH);

				/**
				 * 工具栏
				 */
				resultToolBar = new JToolBar(DataModel.getDefault()
						.getCaption("TOOL_BAR"));
				lowerPanel.add(resultToolBar, BorderLayout.NORTH);

				// The field names don't match what the buttons do: this one runs the source
				// refresh action, the next ones run select and select-all. Behaviour comes from
				// the action set on each button.
				demandDeleteButton2 = new JButton();
				demandDeleteButton2.setAction(sourceRefreshAction);
				demandDeleteButton2.setText("");
				resultToolBar.add(demandDeleteButton2);

				demandClearButton2 = new JButton();
				demandClearButton2.setAction(sourceSelectAction);
				demandClearButton2.setText("");
				resultToolBar.add(demandClearButton2);

				demandAllocateButton2 = new JButton();
				demandAllocateButton2.setAction(sourceSelectAllAction);
				demandAllocateButton2.setText("");
				resultToolBar.add(demandAllocateButton2);

				resultToolBar.addSeparator();

				// The item listener fires both on user clicks and when code calls setSelected.
				allocateCheckBox = new JCheckBox();
				allocateCheckBox.setText(DataModel.getDefault().getCaption(
						"SPREAD_OUT"));
				allocateCheckBox
						.addItemListener(new SourceSpreadedCheckItemListener());
				resultToolBar.add(allocateCheckBox);
				resultToolBar.addSeparator();

				elGenerateCheckBox = new JCheckBox();
				elGenerateCheckBox
						.setText(resourceBundle
								.getString("ELIMINATE_THE_GENERATED"));
				resultToolBar.add(elGenerateCheckBox);
			}
			{
				resultContentPanel = new JPanel();
				resultContentPanel.setBorder(new TitledBorder(null, DataModel
						.getDefault().getCaption("FILTER_MODE"),
						TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
						null, null));
				lowerPanel.add(resultContentPanel, BorderLayout.WEST);

				{
					GridBagLayout resultContentPanelLayout = new GridBagLayout();
					// Rows 0 and 2 hold controls, and rows 1 and 3 are 5-pixel gaps. Columns 1–2
					// and 4–5 hold label–field pairs, and column 3 is a gap.
					resultContentPanelLayout.rowHeights = new int[] { 0, 5, 0,
							5 };
					resultContentPanelLayout.columnWidths = new int[] { 5, 0,
							0, 5, 0, 0, 0 };
					resultContentPanel.setLayout(resultContentPanelLayout);
				}
				{
					docTypeLabel = new JLabel();
					resultContentPanel.add(docTypeLabel,
							new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 0,
											0, 0), 0, 0));
					docTypeLabel.setText(DataModel.getDefault().getLabel(
							"DOC_TYPE"));
				}
				{
					// A plain JComboBox, not bound to a data set. Its items must be added by code,
					// and the item listener reacts to the selection.
					docTypeCombo = new JComboBox<Object>();
					resultContentPanel
							.add(docTypeCombo, new GridBagConstraints(2, 0, 1,
									1, 1, 0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					docTypeCombo.setPrototypeDisplayValue(StringUtilities
							.stringOfChar('A', 8));
					docTypeCombo
							.addItemListener(new SourceDocTypeComboItemListener());
				}
				{
					businessTypeLabel = new JLabel();
					resultContentPanel.add(businessTypeLabel,
							new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 0,
											0, 0), 0, 0));
					businessTypeLabel.setText(DataModel.getDefault()
							.getLabel("BUSINESS_TYPE"));
				}
				{
					bizTypeCombo = new JComboBox<Object>();
					resultContentPanel.add(bizTypeCombo,
							new GridBagConstraints(5, 0, 1, 1, 1, 0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											0, 0, 0, 5), 0, 0));
					bizTypeCombo.setPrototypeDisplayValue(StringUtilities
							.stringOfChar('A', 8));
				}

				{
					fromDatePicker = new JDatePicker();
					resultContentPanel
							.add(fromDatePicker, new GridBagConstraints(2, 2, 1,
									1, 1, 0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					// Starting with null means no lower date bound until the user picks a date.
					fromDatePicker.setDate(null);
				}
				{
					toDatePicker = new JDatePicker();
					resultContentPanel
							.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1,
									1, 0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
					toDatePicker.setDate(null);
				}
				{
					fromDateLabel = new JLabel();
					resultContentPanel.add(fromDateLabel,
							new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 0,
											0, 0), 0, 0));
					fromDateLabel.setText(DataModel.getDefault().getLabel(
							"FROM_DATE"));
				}
				{
					toDateLabel = new JLabel();
					resultContentPanel.add(toDateLabel,
							new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(0, 0,
											0, 5), 0, 0));
					toDateLabel.setText(DataModel.getDefault().getLabel(
							"TO_DATE"));
				}

				{
					datePanel = new JPanel();
					// weighty 1.0 pushes the filter rows to the top of the panel.
					resultContentPanel.add(datePanel, new GridBagConstraints(1,
							3, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));
				}
			}

			filterPanel = new DataSetFilterPanel();
			filterPanel.setName("dataSetFilterPanel");
			filterPanel.setBorder(new TitledBorder(null, DataModel
					.getDefault().getCaption("FILTER_CONDITIONS"),
					TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
					null, null));

			lowerPanel.add(filterPanel, BorderLayout.CENTER);

			{
				demandButtonPanel = new JPanel();
				demandButtonPanel
						.setBorder(new TitledBorder(
								null,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getCaption(
																"LIST_OF"),
												DataModel.getDefault()
														.getCaption("SOURCE")),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
				demandButtonPanel.setLayout(new BorderLayout());
				contentPanel.add(demandButtonPanel, BorderLayout.CENTER);
				{
					demandScrollPane2 = new TableScrollPane();
					demandButtonPanel
							.add(demandScrollPane2, BorderLayout.CENTER);
					{
						sourceTable = new JdbTable();
						sourceTable.setName("sourceTable");
						sourceTable.setDataSet(demandSet);
						demandScrollPane2.setViewportView(sourceTable);
						// The size scales with row height: with a row height of 16 it is 720 by
						// 160 pixels, that is 45 by 10 rows.
						demandScrollPane2.setPreferredSize(new Dimension(
								sourceTable.getRowHeight() * 45,
								sourceTable.getRowHeight() * 10));
					}
				}
			}
			{
				purchaseTypePanel = new JPanel();
				purchaseTypePanel.setLayout(new BorderLayout());
				contentPanel.add(purchaseTypePanel, BorderLayout.SOUTH);
				{
					sourceRowCountPanel = new JPanel();
					{
						GridBagLayout sourceRowCountPanelLayout = new GridBagLayout();
						sourceRowCountPanelLayout.rowHeights = new int[1];
						sourceRowCountPanelLayout.columnWidths = new int[2];
						sourceRowCountPanel.setLayout(sourceRowCountPanelLayout);
					}
					purchaseTypePanel
							.add(sourceRowCountPanel, BorderLayout.EAST);
					{
						rowCountLabel = new JLabel();
						sourceRowCountPanel.add(rowCountLabel,
								new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(5, 5,
												5, 0), 0, 0));
						rowCountLabel.setText(DataModel.getDefault().getLabel(
								"ROW_COUNT"));
					}
					{
						sourceCountLabel = new JdbLabel();
						// Starts at "0" until code updates the count.
						sourceCountLabel.setText("0");
						sourceRowCountPanel
								.add(sourceCountLabel, new GridBagConstraints(1,
										0, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(5, 0,
												5, 5), 0, 0));
					}
				}
			}
		}
		{
			allocateSplitPane = new JSplitPane();
			allocateSplitPane.setOneTouchExpandable(true);
			// The layout is replaced with BorderLayout after construction. JSplitPane normally
			// relies on its own split-pane layout for the divider.
			allocateSplitPane.setLayout(new BorderLayout());
			allocateSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			tabbedPane.addTab(DataModel.getDefault().getCaption("ALLOCATE"),
					allocateSplitPane);
			{
				demandSplitPane = new JSplitPane();
				demandSplitPane.setOneTouchExpandable(true);
				demandSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				allocateSplitPane.setTopComponent(demandSplitPane);

				{
					demandPanel = new JPanel();
					demandPanel.setLayout(new BorderLayout());
					demandPanel.setBorder(new TitledBorder(null, DataModel
							.getDefault().getCaption("DMD"),
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, null, null));
					demandSplitPane.setLeftComponent(demandPanel);
					{

						/**
						 * 工具栏
						 */
						demandToolBar = new JToolBar(DataModel.getDefault()
								.getCaption("TOOL_BAR"));
						demandPanel.add(demandToolBar, BorderLayout.NORTH);

						demandDeleteButton = new JButton();
						demandDeleteButton.setAction(demandDeleteAction);
						demandDeleteButton.setText("");
						demandToolBar.add(demandDeleteButton);

						demandClearButton = new JButton();
						demandClearButton.setAction(demandClearAction);
						demandClearButton.setText("");
						demandToolBar.add(demandClearButton);

						demandToolBar.addSeparator();

						demandAllocateButton = new JButton();
						demandAllocateButton.setAction(demandAllocateAction);
						demandAllocateButton.setText("");
						demandToolBar.add(demandAllocateButton);

						demandAllocateAllButton = new JButton();
						demandAllocateAllButton
								.setAction(demandAllocateAllAction);
						demandAllocateAllButton.setText("");
						demandToolBar.add(demandAllocateAllButton);

						demandToolBar.addSeparator();

						// 默认供应商
						defaultVenderCheck = new JCheckBox();
						defaultVenderCheck
								.setText(MessageFormat.format(DataModel
										.getDefault().getCaption("DEFAULT_OF"),
										DataModel.getDefault().getCaption(
												"VENDER")));
						demandToolBar.add(defaultVenderCheck);

						demandToolBar.addSeparator();

						// Created and added but hidden, so "合并" is never shown unless code makes
						// it visible.
						demandSelectedOnlyCheckBox = new JCheckBox();
						demandSelectedOnlyCheckBox.setText("合并");
						demandToolBar.add(demandSelectedOnlyCheckBox);
						demandSelectedOnlyCheckBox.setVisible(false);

						autoSplitCheckBox = new JCheckBox();
						autoSplitCheckBox.setText(DataModel.getDefault()
								.getCaption("SHIELD"));
						// Toggles shielding on the demand detail; the filter conditions come from
						// demandFilterPanel.
						autoSplitCheckBox
								.addItemListener(new DemandShieldCheckItemListener());

						demandToolBar.add(autoSplitCheckBox);

						autoAllocateCheckBox = new JCheckBox();
						autoAllocateCheckBox.setText(DataModel.getDefault()
								.getCaption("SPREAD_OUT"));
						// ActionListener, unlike the others: it fires only on a user click or
						// doClick, not when code calls setSelected. Setting the box in code won't
						// run the spread logic.
						autoAllocateCheckBox
								.addActionListener(new DemandSpreadedCheckActionListener());

						demandToolBar.add(autoAllocateCheckBox);

					}

					demandScrollPane = new TableScrollPane();
					demandPanel.add(demandScrollPane, BorderLayout.CENTER);

					{
						demandTable = new JdbTable();
						demandTable.setName("demandTable");
						demandTable.setDataSet(demandDetailSet);
						demandScrollPane.setViewportView(demandTable);
						// 30 by 6 rows of table height, for example 480 by 96 with 16-pixel rows.
						demandScrollPane.setPreferredSize(new Dimension(
								demandTable.getRowHeight() * 30,
								demandTable.getRowHeight() * 6));
					}

					demandFilterPanel = new DataSetFilterPanel();
					demandFilterPanel.setName("demandShieldPanel");
					demandFilterPanel.setBorder(new TitledBorder(null,
							DataModel.getDefault().getCaption(
									"SHIELD_CONDITIONS"),
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, null, null));
					demandPanel.add(demandFilterPanel, BorderLayout.SOUTH);
				}
				{
					venderPanel = new JPanel();
					venderPanel.setLayout(new BorderLayout());
					venderPanel
							.setBorder(new TitledBorder(
									null,
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getCaption(
																	"LIST_OF"),
													DataModel
															.getDefault()
															.getCaption(
																	"VENDER")),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION, null,
									null));
					demandSplitPane.setRightComponent(venderPanel);
					{
						contractToolBar = new JToolBar(DataModel.getDefault()
								.getCaption("TOOL_BAR"));
						venderPanel.add(contractToolBar, BorderLayout.NORTH);

						// Field names don't match behaviour: this button runs venderNewAction, the
						// next runs venderDeleteAction, and the third runs venderClearAction.
						resultRefreshButton = new JButton();
						resultRefreshButton.setAction(venderNewAction);
						resultRefreshButton.setText("");
						contractToolBar.add(resultRefreshButton);

						contractNewButton = new JButton();
						contractNewButton.setAction(venderDeleteAction);
						contractNewButton.setText("");
						contractToolBar.add(contractNewButton);

						contractDeleteButton = new JButton();
						contractDeleteButton.setAction(venderClearAction);
						contractDeleteButton.setText("");
						contractToolBar.add(contractDeleteButton);
					}

					{
						resultScrollPane = new TableScrollPane();
						venderPanel.add(resultScrollPane, BorderLayout.CENTER);
						{
							venderTable = new JdbTable();
							venderTable.setName("venderTable");
							venderTable.setDataSet(venderDataSet);
							resultScrollPane.setViewportView(venderTable);
							// 12 by 6 rows, a narrow pane to the right of the demand table.
							resultScrollPane
									.setPreferredSize(new Dimension(
											venderTable.getRowHeight() * 12,
											venderTable.getRowHeight() * 6));
						}
					}
				}

			}

			{
				destinationPanel = new JPanel();
				destinationPanel.setLayout(new BorderLayout());
				destinationPanel.setBorder(new TitledBorder(
						null,
						MessageFormat
								.format(DataModel.getDefault().getCaption(
										"LIST_OF"), DataModel.getDefault()
										.getCaption("DESTINATION")),
						TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
						null, null));
				allocateSplitPane.setBottomComponent(destinationPanel);

				/**
				 * 工具栏
				 */
				destinationToolBar = new JToolBar(DataModel.getDefault()
						.getCaption("TOOL_BAR"));
				destinationPanel.add(destinationToolBar, BorderLayout.NORTH);

				// Runs destinationDeleteAction.
				actionButton = new JButton();
				actionButton.setAction(destinationDeleteAction);
				actionButton.setText("");
				destinationToolBar.add(actionButton);

				destinationClearButton = new JButton();
				destinationClearButton.setAction(destinationClearAction);
				destinationClearButton.setText("");
				destinationToolBar.add(destinationClearButton);
			}

			{
				destinationScrollPane = new TableScrollPane();
				destinationPanel.add(destinationScrollPane, BorderLayout.CENTER);
				{
					destinationTable = new JdbTable();
					destinationTable.setName("destinationTable");
					destinationTable.setDataSet(destinationDataSet);
					destinationScrollPane.setViewportView(destinationTable);
					destinationScrollPane
							.setPreferredSize(new Dimension(
									destinationTable.getRowHeight() * 45,
									destinationTable.getRowHeight() * 6));

				}
			}
		}
		{
			destinationPanel2 = new JPanel();
			destinationPanel2.setLayout(new BorderLayout());
			tabbedPane.addTab(MessageFormat.format(DataModel.getDefault()
					.getCaption("RESULT_OF"), DataModel.getDefault()
					.getCaption("ALLOCATE")), destinationPanel2);

			/**
			 * result 工具栏
			 */
			demandToolBar2 = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			destinationPanel2.add(demandToolBar2, BorderLayout.NORTH);

			// This "generate" button actually runs resultDeleteAction, and closeButton below runs
			// resultClearAction. The real generate and close buttons are on the top toolbar.
			generateButton = new JButton();
			generateButton.setAction(resultDeleteAction);
			generateButton.setText("");
			demandToolBar2.add(generateButton);

			closeButton = new JButton();
			closeButton.setAction(resultClearAction);
			closeButton.setText("");
			demandToolBar2.add(closeButton);

			demandToolBar2.addSeparator();

			allocationFilterCheckBox = new JCheckBox();
			allocationFilterCheckBox
					.addItemListener(new ResultShieldCheckItemListener());
			allocationFilterCheckBox.setText(DataModel.getDefault()
					.getCaption("SHIELD"));
			demandToolBar2.add(allocationFilterCheckBox);

			spreadedCheckBox = new JCheckBox();
			spreadedCheckBox.setText(DataModel.getDefault()
					.getCaption("SPREAD_OUT"));
			spreadedCheckBox
					.addItemListener(new ResultSpreadedCheckItemListener());
			demandToolBar2.add(spreadedCheckBox);
			{
				resultListPanel = new JPanel();
				resultListPanel.setLayout(new BorderLayout());
				destinationPanel2.add(resultListPanel, BorderLayout.CENTER);
				resultListPanel.setBorder(new TitledBorder(
						null,
						MessageFormat.format(
								DataModel.getDefault().getCaption("LIST_OF"),
								DataModel.getDefault().getCaption("RESULT")),
						TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
						null, null));

				{
					resultScrollPane2 = new TableScrollPane();
					resultListPanel.add(resultScrollPane2, BorderLayout.CENTER);
					{
						resultTable = new JdbTable();
						resultTable.setName("resultTable");
						// The result table shows allocationSet directly, not the BXI allocDataSet.
						resultTable.setDataSet(allocationSet);
						resultScrollPane2.setViewportView(resultTable);
						resultScrollPane2.setPreferredSize(new Dimension(
								resultTable.getRowHeight() * 30,
								resultTable.getRowHeight() * 12));
					}
				}

				allocationFilterPanel = new DataSetFilterPanel();
				allocationFilterPanel.setName("resultShieldPanel");
				// Hidden at start. It is presumably shown by the shield checkbox listener, since
				// nothing else here makes it visible.
				allocationFilterPanel.setVisible(false);
				allocationFilterPanel.setBorder(new TitledBorder(null,
						DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
						TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
						null, null));
				resultListPanel.add(allocationFilterPanel, BorderLayout.SOUTH);
			}
			{
				resultBottomPanel = new JPanel();
				resultBottomPanel.setLayout(new BorderLayout());
				destinationPanel2.add(resultBottomPanel, BorderLayout.SOUTH);
				{
					conditionPanel = new JPanel();
					{
						GridBagLayout conditionPanelLayout = new GridBagLayout();
						conditionPanelLayout.rowHeights = new int[1];
						conditionPanelLayout.columnWidths = new int[] { 0, 0, 0,
								0, 0, 0, 5 };
						conditionPanel.setLayout(conditionPanelLayout);
					}
					resultBottomPanel.add(conditionPanel, BorderLayout.WEST);
					{
						resultToolPanel = new JPanel();
						{
							GridBagLayout resultToolPanelLayout = new GridBagLayout();
							resultToolPanelLayout.columnWidths = new int[2];
							resultToolPanel.setLayout(resultToolPanelLayout);
						}
						conditionPanel.add(resultToolPanel,
								new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.VERTICAL, new Insets(0,
												0, 0, 0), 0, 0));
					}
					{
						boxTotalsPanel = new JPanel();
						{
							// The box totals are hidden at start, and only the plain quantity
							// total shows.
							boxTotalsPanel.setVisible(false);
							GridBagLayout panel5Layout = new GridBagLayout();
							panel5Layout.columnWidths = new int[4];
							boxTotalsPanel.setLayout(panel5Layout);
						}
						conditionPanel.add(boxTotalsPanel,
								new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.VERTICAL, new Insets(0,
												0, 0, 0), 0, 0));
						{
							boxTotalLabel = new JLabel();
							boxTotalsPanel.add(boxTotalLabel,
									new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
											GridBagConstraints.WEST,
											GridBagConstraints.NONE, new Insets(0,
													5, 0, 0), 0, 0));
							boxTotalLabel.setText(DataModel.getDefault()
									.getLabel("PSC.TTL_BOX"));
						}
						{
							boxTotalLabel2 = new JdbLabel();
							boxTotalsPanel.add(boxTotalLabel2,
									new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
											GridBagConstraints.CENTER,
											GridBagConstraints.NONE, new Insets(0,
													0, 0, 0), 0, 0));
							boxTotalLabel2.setText("0");
						}
						{
							boxQtyTotalLabel = new JLabel();
							boxTotalsPanel.add(boxQtyTotalLabel,
									new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
											GridBagConstraints.WEST,
											GridBagConstraints.NONE, new Insets(0,
													5, 0, 0), 0, 0));
							boxQtyTotalLabel.setText(DataModel.getDefault()
									.getLabel("PSC.TTL_QTY"));
						}
						{
							boxQtyTotalValue = new JdbLabel();
							boxTotalsPanel.add(boxQtyTotalValue,
									new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
											GridBagConstraints.CENTER,
											GridBagConstraints.NONE, new Insets(0,
													0, 0, 0), 0, 0));
							boxQtyTotalValue.setText("0");
						}
					}
					{
						resultQtyTotalLabel = new JLabel();
						// Grid x 4 and 5 are used in a layout whose columnWidths array has only 2
						// entries. GridBagLayout still creates the columns, and the array only
						// sets minimums.
						resultToolPanel.add(resultQtyTotalLabel,
								new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0, 5,
												0, 0), 0, 0));
						resultQtyTotalLabel.setText(DataModel.getDefault()
								.getLabel("PSC.TTL_QTY"));
					}
					{
						qtyTotalLabel = new JdbLabel();
						resultToolPanel.add(qtyTotalLabel,
								new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(0, 0,
												0, 0), 0, 0));
						qtyTotalLabel.setText("0");
					}
				}
				{
					destinationBarPanel = new JPanel();
					{
						GridBagLayout resultBarPanelLayout = new GridBagLayout();
						resultBarPanelLayout.rowHeights = new int[1];
						resultBarPanelLayout.columnWidths = new int[2];
						destinationBarPanel.setLayout(resultBarPanelLayout);
					}
					resultBottomPanel.add(destinationBarPanel, BorderLayout.EAST);
					{
						contractLabel = new JLabel();
						destinationBarPanel.add(contractLabel,
								new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(5, 5,
												5, 0), 0, 0));
						contractLabel.setText(DataModel.getDefault().getLabel(
								"ROW_COUNT"));
					}
					{
						contractNoLabel = new JdbLabel();
						destinationBarPanel.add(contractNoLabel,
								new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(5, 0,
												5, 5), 0, 0));
						contractNoLabel.setText("0");
					}
				}
			}

			contractPanel = new JPanel();
			contractPanel.setLayout(new BorderLayout());
			// The south panel and its two sub-panels are left empty here, as placeholders for
			// content added elsewhere.
			getContentPane().add(contractPanel, BorderLayout.SOUTH);
			{
				southWestPanel = new JPanel();
				southWestPanel.setLayout(new BorderLayout());
				contractPanel.add(southWestPanel, BorderLayout.WEST);
			}
			{
				southCenterPanel = new JPanel();
				southCenterPanel.setLayout(new BorderLayout());
				contractPanel.add(southCenterPanel, BorderLayout.CENTER);
			}
		}
	}

	/********************************************
	 *                 Member                   *
	 ********************************************/

	private JSplitPane mainSplitPane;

	private JPanel optionPanel;

	private JPanel headerPanel;

	private JTabbedPane tabbedPane;

	private JPanel contractPanel;

	private JPanel southWestPanel;

	private JPanel southCenterPanel;

	private JPanel contentPanel;

	private JSplitPane allocateSplitPane;

	private JPanel destinationPanel2;

	private JToolBar demandToolBar2;

	private JPanel resultListPanel;

	private TableScrollPane resultScrollPane2;

	private JdbTable resultTable;

	private DataSetFilterPanel allocationFilterPanel;

	private JPanel resultBottomPanel;

	private JPanel conditionPanel;

	private JdbLabel boxTotalLabel2;

	private JLabel boxTotalLabel;

	private JdbLabel boxQtyTotalValue;

	private JLabel boxQtyTotalLabel;

	private JdbLabel qtyTotalLabel;

	private JLabel resultQtyTotalLabel;

	private JPanel resultToolPanel;

	private JPanel boxTotalsPanel;

	private JPanel destinationBarPanel;

	private JLabel contractLabel;

	private JdbLabel contractNoLabel;

	private JButton generateButton;

	private JButton closeButton;

	private JCheckBox allocationFilterCheckBox;

	private JCheckBox spreadedCheckBox;

	private JToolBar optionToolBar;

	private JButton closeButton2;

	private JButton generateButton2;

	private JLabel modeLabel;

	private JRadioButton sdbModeRadio;

	private ButtonGroup modeButtonGroup;

	private JRadioButton docModeRadio;

	private JLabel groupLabel;

	private JdbComboBox pucTypeCombo;

	private JLabel statusLabel;

	private JdbComboBox bxiEnabledCombo;

	private JPanel lowerPanel;

	private JToolBar resultToolBar;

	private JPanel resultContentPanel;

	private DataSetFilterPanel filterPanel;

	private JPanel demandButtonPanel;

	private TableScrollPane demandScrollPane2;

	private JdbTable sourceTable;

	private JButton demandDeleteButton2;

	private JButton demandClearButton2;

	private JButton demandAllocateButton2;

	private JCheckBox allocateCheckBox;

	private JCheckBox elGenerateCheckBox;

	private JLabel docTypeLabel;

	private JComboBox docTypeCombo;

	private JLabel businessTypeLabel;

	private JComboBox bizTypeCombo;

	private JLabel fromDateLabel;

	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private JPanel datePanel;

	private JPanel sourceRowCountPanel;

	private JLabel rowCountLabel;

	private JdbLabel sourceCountLabel;

	private JPanel purchaseTypePanel;

	private JSplitPane demandSplitPane;

	private JPanel destinationPanel;

	private JToolBar destinationToolBar;

	private JButton actionButton;

	private JButton destinationClearButton;

	private TableScrollPane destinationScrollPane;

	private JdbTable destinationTable;

	private JPanel demandPanel;

	private JToolBar demandToolBar;

	private JButton demandDeleteButton;

	private JButton demandClearButton;

	private JButton demandAllocateButton;

	private JButton demandAllocateAllButton;

	private JCheckBox defaultVenderCheck;

	private JCheckBox demandSelectedOnlyCheckBox;

	private JCheckBox autoAllocateCheckBox;

	private TableScrollPane demandScrollPane;

	private JdbTable demandTable;

	private DataSetFilterPanel demandFilterPanel;

	private JPanel venderPanel;

	private JToolBar contractToolBar;

	private JButton contractNewButton;

	private JButton contractDeleteButton;

	private TableScrollPane resultScrollPane;

	private JdbTable venderTable;

	private JCheckBox autoActionCheck;

	private JCheckBox docTypeOptionCheck;

	private JButton resultRefreshButton;

	private JCheckBox autoSplitCheckBox;

	private StorageDataSet configSet;

	private StorageDataSet businessTypeDataSet;

	private StorageDataSet booleanDataSet;

	private StorageDataSet demandSet;

	private StorageDataSet docTypeDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet demandDetailSet;

	private StorageDataSet venderDataSet;

	private StorageDataSet destinationDataSet;

	private StorageDataSet allocationSet;

	private TdDataSet demandDataSet;

	private TdDataSet demandTdDataSet;

	private TdDataSet destinationTdDataSet;

	private TdDataSet resultTdDataSet;

	private StorageDataSet bxiDemandSet;

	private TdDataSet bxiView;

	private StorageDataSet demandBxiDataSet;

	private TdDataSet demandBxiSet;

	private StorageDataSet destinationBxiDataSet;

	private TdDataSet destinationBxiTdDataSet;

	private StorageDataSet allocDataSet;

	private TdDataSet allocTdDataSet;

	private CloseAction closeAction = new CloseAction();

	private GenerateAction generateAction = new GenerateAction();

	private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction();

	private SourceSelectButtonAction sourceSelectAction = new SourceSelectButtonAction();

	private SourceSelectAllButtonAction sourceSelectAllAction = new SourceSelectAllButtonAction();

	private DemandDeleteButtonAction demandDeleteAction = new DemandDeleteButtonAction();

	private DemandClearButtonAction demandClearAction = new DemandClearButtonAction();

	private DemandAllocateButtonAction demandAllocateAction = new DemandAllocateButtonAction();

	private DemandAllocateAllButtonAction demandAllocateAllAction = new DemandAllocateAllButtonAction();

	private VenderNewButtonAction venderNewAction = new VenderNewButtonAction();

	private VenderDeleteButtonAction venderDeleteAction = new VenderDeleteButtonAction();

	private VenderClearButtonAction venderClearAction = new VenderClearButtonAction();

	private DestinationDeleteButtonAction destinationDeleteAction = new DestinationDeleteButtonAction();

	private DestinationClearButtonAction destinationClearAction = new DestinationClearButtonAction();

	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();

	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

}
