/*
 * Builds and drives a master-only edit form for commissioned warehouses, where each row of
 * masterDataSet joins WAREH columns with the SYS_UNIT columns of the unit the warehouse belongs
 * to. The inherited frame hooks supply the rest: prepareData fetches four code lists and prepared
 * loads them into the local datasets behind every *_DESC pick list, checkPrivileges sets the four
 * access flags, and validateMaster rejects rows missing a required value. Editing WAREH_CODE on a
 * new row looks up a unit and copies its fields into the row, while editing LM_CODE resolves a
 * personnel record and fills LM_ID and LM_NAME. Two fields carry state between these handlers:
 * lmPersonnelRecord hands a picked record from the LM picker to the LM listener, and
 * suppressEvents silences both code listeners while the unit copy writes columns. showRowStatus
 * then enables or locks the unit fields by owner and shows the new or extend hint.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.finance.document.intf.CommissionedWarehouse;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Only the master half of MasterDetailFrame is used: the hooks overridden here fill code lists,
 * set privileges, check required values, show hints and bind search pickers, while the inherited
 * masterDataSet, masterPanel, formPane and list table hold the data and layout.
 */
public class CommissionedWarehouseFrame extends MasterDetailFrame {
	/**
	 * The Swing fields below are created once in buildUi and kept so later methods can focus them,
	 * enable them or toggle their visibility; most are bound to a masterDataSet column by name.
	 */
	private JdbComboBox warehStatusCombo;
	private JLabel warehStatusLabel;
	private JdbButton lmCodeButton;
	private JdbTextField lmCodeField;
	private JPanel lmCodePanel;
	private JLabel lmCodeLabel;
	private JdbComboBox unitStatusCombo;
	private JLabel unitStatusLabel;
	private JdbComboBox sharedCombo;
	private JLabel sharedLabel;
	private JdbComboBox recruitableCombo;
	private JLabel recruitableLabel;
	private JdbTextField ctrlUnitNameField;
	private JLabel ctrlUnitNameLabel;
	private JdbTextField ctrlUnitCodeField;
	private JLabel ctrlUnitCodeLabel;
	private JdbButton warehCodeButton;
	private JPanel warehCodePanel;
	private JLabel newObjectLabel;
	private JLabel extendObjectLabel;
	private JPanel statusHintPanel;
	private JdbLabel updTimeLabel;
	private JLabel updTimeCaption;
	private JdbLabel oprNameLabel;
	private JdbLabel oprCodeLabel;
	private JLabel oprLabel;
	private JPanel footerPanel;
	private JdbTextField warehNumField;
	private JLabel warehNumLabel;
	private JPanel costGroupPanel;
	private JPanel contactSpacerPanel;
	private JdbComboBox licTypeCombo;
	private JPanel basicSpacerPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JdbTextField licNumField;
	private JLabel licNumLabel;
	private JLabel licTypeLabel;
	private JdbTextField seqNumField;
	private JdbTextField lmNameField;
	private JLabel lmNameLabel;
	private JdbTextField faxNumField;
	private JdbTextField telNumField;
	private JdbTextField postcodeField;
	private JdbTextField addressField;
	private JdbTextField websiteField;
	private JdbTextField emailAddrField;
	private JLabel postcodeLabel;
	private JLabel addressLabel;
	private JLabel websiteLabel;
	private JLabel emailAddrLabel;
	private JLabel faxNumLabel;
	private JLabel telNumLabel;
	private JdbTextField inputCodeField;
	private JLabel seqNumLabel;
	private JLabel inputCodeLabel;
	private JPanel contactPanel;
	private JPanel basicPanel;
	private JTabbedPane tabbedPane;
	private JdbTextField warehNameField;
	private JdbTextField warehCodeField;
	private JLabel warehNameLabel;
	private JLabel warehCodeLabel;
	/**
	 * Local lookup datasets behind the *_DESC pick lists. They are created empty in buildUi and
	 * only get rows when prepared loads the code lists.
	 */
	private StorageDataSet licTypeDataSet;
	/**
	 * Shared by WAREH_STATUS_DESC and UNIT_STATUS_DESC, and loaded from the UNIT_STATUS code list.
	 */
	private StorageDataSet statusDataSet;
	/**
	 * Backs every flag description column, STK_ADOPTED_DESC through SHARED_DESC and
	 * RECRUITABLE_DESC, with the BOOLEAN code list.
	 */
	private StorageDataSet booleanDataSet;
	private StorageDataSet warehPropDataSet;
	private JPanel costGroupSpacerPanel;
	private JdbTextField costGroupNameField;
	private JLabel costGrpNameLabel;
	/**
	 * Hand-off slot between the LM picker and the LM_CODE validate step: customEdit stores the
	 * chosen record, validate uses it when its PRSNL_CODE equals the incoming value, and validate
	 * sets it back to null once LM_ID and LM_NAME are written.
	 */
	private Record lmPersonnelRecord = null;
	/**
	 * Raised only around the field copy in the WAREH_CODE validate step. While it is true both
	 * code listeners return early, so writes made by the copy neither trigger lookups nor re-enter
	 * the copy.
	 */
	private boolean suppressEvents = false;

	public CommissionedWarehouseFrame() {
		// pack() at the end resizes the frame to its preferred layout size, so of these bounds
		// only the 0,0 location is sure to remain.
		setBounds(0, 0, 700, 500);

		// An empty, hidden bottom component leaves the form as master-only. linkDetailDataSets is
		// empty to match.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		// Drops the split pane's own border so the master panel sits flush with the frame.
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		// A build failure is only printed, and the frame is still packed with whatever was built
		// up to that point.
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sizes the frame from the preferred sizes set in buildUi, including the list table's size
		// of 10 by 15 row heights.
		pack();
	}

	/**
	 * Runs in three stages: it defines and installs the 83 master columns, then lays out the
	 * header row, four tabs and footer on masterPanel and formFooterPanel, and last adds the two
	 * hint labels that showStatus and showRowStatus toggle. Every data-aware component is bound by
	 * column name, so a name change in setColumns must be matched in the bindings here.
	 */
	private void buildUi() throws Exception {
		// Column order in setColumns is the dataset layout. Hidden columns carry ids and raw
		// codes, and each visible *_DESC column maps to one of them through a pick list. BOOLEAN
		// codes back the flag pick lists, UNIT_STATUS backs both status pick lists, and WAREH_PROP
		// and LIC_TYPE use their own lists.
		StorageDataSet ds1 = masterDataSet;
		this.booleanDataSet = new StorageDataSet();
		this.warehPropDataSet = new StorageDataSet();
		this.statusDataSet = new StorageDataSet();
		this.licTypeDataSet = new StorageDataSet();
		// WAREH_ID is the key column set in prepareData; the WAREH_CODE lookup fills it with the
		// found unit's UNIT_ID, and a null value marks the row as a new unit in showRowStatus.
		Column column1 = new Column();
		column1.setModel("WAREH.WAREH_ID");
		column1.setVisible(0);
		Column column2 = new Column();
		// WAREH_CODE gets both listeners: the custom edit opens the owner-unit picker, and the
		// change listener trims the code and, on a new row, copies the matching unit into the row.
		column2.setModel("WAREH.WAREH_CODE");
		column2
				.addColumnCustomEditListener(new MasterDataSetWarehCodeColumnCustomEditListener());
		column2
				.addColumnChangeListener(new MasterDataSetWarehCodeColumnChangeListener());
		column2.setVisible(0);
		Column column3 = new Column();
		column3.setModel("SYS_UNIT_OWNER.OWNER_ID");
		column3.setVisible(0);
		Column column4 = new Column();
		// WAREH_NUM is both a required value in validateMaster and the unique column from
		// prepareData; its change listener trims it first, so " W01 " and "W01" count as the same
		// number.
		column4
				.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		column4.setModel("WAREH.WAREH_NUM");
		Column column5 = new Column();
		column5.setModel("WAREH.WAREH_NAME");
		Column column6 = new Column();
		column6.setModel("WAREH.WAREH_PROP");
		column6.setVisible(0);
		Column column7 = new Column();
		column7.setModel("SYS_CODE_DESC.WAREH_PROP_DESC");
		// The pick list maps a chosen row of warehPropDataSet: its CODE is written into the
		// WAREH_PROP destination column and its DESCRIPTION is what the description column shows.
		// A list row with CODE "X" and DESCRIPTION "Y" would store "X" in WAREH_PROP when "Y" is
		// chosen.
		column7.setPickList(new PickListDescriptor(warehPropDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "WAREH_PROP" }, "DESCRIPTION", true));
		Column column8 = new Column();
		column8.setModel("WAREH.STK_ADOPTED");
		column8.setVisible(0);
		Column column9 = new Column();
		column9.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");
		// All flag pick lists share booleanDataSet and differ only in their destination column.
		// Choosing the description whose CODE is "T" here writes "T" into STK_ADOPTED, the same
		// code inserted uses for SHARED and RECRUITABLE.
		column9.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "STK_ADOPTED" }, "DESCRIPTION", true));
		column9.setVisible(0);
		Column column10 = new Column();
		column10.setModel("WAREH.UID_ADOPTED");
		column10.setVisible(0);
		Column column11 = new Column();
		column11.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		column11.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "UID_ADOPTED" }, "DESCRIPTION", true));
		column11.setVisible(0);
		Column column12 = new Column();
		column12.setModel("WAREH.NEG_STK");
		column12.setVisible(0);
		Column column13 = new Column();
		column13.setModel("SYS_CODE_DESC.NEG_STK_DESC");
		column13.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "NEG_STK" }, "DESCRIPTION", true));
		column13.setVisible(0);
		Column column14 = new Column();
		column14.setModel("WAREH.NEG_ATK");
		column14.setVisible(0);
		Column column15 = new Column();
		column15.setModel("SYS_CODE_DESC.NEG_ATK_DESC");
		column15.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "NEG_ATK" }, "DESCRIPTION", true));
		column15.setVisible(0);
		Column column16 = new Column();
		column16.setModel("WAREH.AST_ADOPTED");
		column16.setVisible(0);
		Column column17 = new Column();
		column17.setModel("SYS_CODE_DESC.AST_ADOPTED_DESC");
		column17.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "AST_ADOPTED" }, "DESCRIPTION", true));
		column17.setVisible(0);
		Column column18 = new Column();
		column18.setModel("WAREH.BST_ADOPTED");
		column18.setVisible(0);
		Column column19 = new Column();
		column19.setModel("SYS_CODE_DESC.BST_ADOPTED_DESC");
		column19.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BST_ADOPTED" }, "DESCRIPTION", true));
		column19.setVisible(0);
		Column column20 = new Column();
		column20.setModel("WAREH.LOC_ADOPTED");
		column20.setVisible(0);
		Column column21 = new Column();
		column21.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
		column21.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
		column21.setVisible(0);
		Column column22 = new Column();
		column22.setModel("WAREH.CLN_AREA_ADOPTED");
		column22.setVisible(0);
		Column column23 = new Column();
		// CLN_AREA_ADOPTED_DESC and CLN_RCK_REQD_DESC are the two flag description columns not
		// passed setVisible(0).
		column23.setModel("SYS_CODE_DESC.CLN_AREA_ADOPTED_DESC");
		column23.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CLN_AREA_ADOPTED" }, "DESCRIPTION", true));
		Column column24 = new Column();
		column24.setModel("WAREH.NEG_LOC_STK");
		column24.setVisible(0);
		Column column25 = new Column();
		column25.setModel("SYS_CODE_DESC.NEG_LOC_STK_DESC");
		column25.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "NEG_LOC_STK" }, "DESCRIPTION", true));
		column25.setVisible(0);
		Column column26 = new Column();
		column26.setModel("WAREH.NEG_LOC_ATK");
		column26.setVisible(0);
		Column column27 = new Column();
		column27.setModel("SYS_CODE_DESC.NEG_LOC_ATK_DESC");
		column27.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "NEG_LOC_ATK" }, "DESCRIPTION", true));
		column27.setVisible(0);
		Column column28 = new Column();
		// The four location id columns pair with *_LOC_NUM columns; those number names are the
		// same ones prepareConditions binds to the location picker.
		column28.setModel("WAREH.DELIV_LOC_ID");
		column28.setVisible(0);
		Column column29 = new Column();
		column29.setModel("DELIV_LOC.DELIV_LOC_NUM");
		column29.setVisible(0);
		Column column30 = new Column();
		column30.setModel("WAREH.RCV_LOC_ID");
		column30.setVisible(0);
		Column column31 = new Column();
		column31.setModel("RCV_LOC.RCV_LOC_NUM");
		column31.setVisible(0);
		Column column32 = new Column();
		column32.setModel("WAREH.PCK_LOC_ID");
		column32.setVisible(0);
		Column column33 = new Column();
		column33.setModel("PCK_LOC.PCK_LOC_NUM");
		column33.setVisible(0);
		Column column34 = new Column();
		column34.setModel("WAREH.UPK_LOC_ID");
		column34.setVisible(0);
		Column column35 = new Column();
		column35.setVisible(0);
		// The *_REQD flags follow the same pairing of a raw code column and a BOOLEAN-backed
		// description column.
		column35.setModel("WAREH.CLN_RCK_REQD");
		Column column36 = new Column();
		column36.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CLN_RCK_REQD" }, "DESCRIPTION", true));
		column36.setModel("SYS_CODE_DESC.CLN_RCK_REQD_DESC");
		Column column37 = new Column();
		column37.setVisible(0);
		column37.setModel("WAREH.ACPT_UID_REQD");
		Column column38 = new Column();
		column38.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACPT_UID_REQD" }, "DESCRIPTION", true));
		column38.setModel("SYS_CODE_DESC.ACPT_UID_REQD_DESC");
		column38.setVisible(0);
		Column column39 = new Column();
		column39.setVisible(0);
		column39.setModel("WAREH.PA_UID_REQD");
		Column column40 = new Column();
		column40.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PA_UID_REQD" }, "DESCRIPTION", true));
		column40.setModel("SYS_CODE_DESC.PA_UID_REQD_DESC");
		column40.setVisible(0);
		Column column41 = new Column();
		column41.setVisible(0);
		column41.setModel("WAREH.PICK_UID_REQD");
		Column column42 = new Column();
		column42.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PICK_UID_REQD" }, "DESCRIPTION", true));
		column42.setModel("SYS_CODE_DESC.PICK_UID_REQD_DESC");
		column42.setVisible(0);
		Column column43 = new Column();
		column43.setVisible(0);
		column43.setModel("WAREH.RCK_UID_REQD");
		Column column44 = new Column();
		column44.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RCK_UID_REQD" }, "DESCRIPTION", true));
		column44.setModel("SYS_CODE_DESC.RCK_UID_REQD_DESC");
		column44.setVisible(0);
		Column column45 = new Column();
		column45.setVisible(0);
		column45.setModel("WAREH.BOX_UID_REQD");
		Column column46 = new Column();
		column46.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BOX_UID_REQD" }, "DESCRIPTION", true));
		column46.setModel("SYS_CODE_DESC.BOX_UID_REQD_DESC");
		column46.setVisible(0);
		Column column47 = new Column();
		// UPK_LOC_NUM is defined here, after the *_REQD flags, so it sits apart from UPK_LOC_ID in
		// the dataset layout.
		column47.setModel("UPK_LOC.UPK_LOC_NUM");
		column47.setVisible(0);
		Column column48 = new Column();
		column48.setModel("WAREH.FSCL_UNIT_ID");
		column48.setVisible(0);
		Column column49 = new Column();
		column49.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		column49.setCustomEditable(true);
		Column column50 = new Column();
		column50.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		Column column51 = new Column();
		column51.setModel("WAREH.COST_GRP_ID");
		column51.setVisible(0);
		Column column52 = new Column();
		// Shown read-only on the warehouse tab; COST_GRP_ID behind it is set to Global.GLOBAL_ID
		// by inserted on each new row.
		column52.setModel("COST_GRP.COST_GRP_NAME");
		Column column53 = new Column();
		column53.setModel("WAREH.WAREH_STATUS");
		column53.setVisible(0);
		Column column54 = new Column();
		// WAREH_STATUS is the value validateMaster requires; its combo edits WAREH_STATUS_DESC,
		// and the pick list writes the matching CODE into WAREH_STATUS.
		column54.setModel("SYS_CODE_DESC.WAREH_STATUS_DESC");
		column54.setPickList(new PickListDescriptor(this.statusDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "WAREH_STATUS" }, "DESCRIPTION", true));
		Column column55 = new Column();
		// LIC_TYPE and LIC_NUM are SYS_UNIT columns, so the unit copy in the WAREH_CODE listener
		// overwrites them when the found unit has fields of those names.
		column55.setModel("SYS_UNIT.LIC_TYPE");
		column55.setVisible(0);
		Column column56 = new Column();
		column56.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
		column56.setPickList(new PickListDescriptor(this.licTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "LIC_TYPE" }, "DESCRIPTION", true));
		Column column57 = new Column();
		column57.setModel("SYS_UNIT.LIC_NUM");
		column57.setVisible(0);
		Column column58 = new Column();
		column58.setModel("SYS_UNIT.TEL_NUM");
		Column column59 = new Column();
		column59.setModel("SYS_UNIT.FAX_NUM");
		Column column60 = new Column();
		column60.setModel("SYS_UNIT.EMAIL_ADDR");
		Column column61 = new Column();
		column61.setModel("SYS_UNIT.WEBSITE");
		Column column62 = new Column();
		column62.setModel("SYS_UNIT.POSTCODE");
		Column column63 = new Column();
		column63.setModel("SYS_UNIT.ADDRESS");
		Column column64 = new Column();
		// LM_ID and LM_NAME are filled by the LM_CODE validate step from PRSNL_ID and FULL_NAME,
		// or set to assigned nulls when the code is empty.
		column64.setModel("SYS_UNIT.LM_ID");
		column64.setVisible(0);
		Column column65 = new Column();
		column65
				.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());
		column65.setModel("LM.LM_CODE");
		column65
				.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
		Column column66 = new Column();
		column66.setModel("LM.LM_NAME");
		Column column67 = new Column();
		// CTRL_UNIT_ID is compared with the session OWNER_ID in enableOwnerDependentComponents; a
		// null value leaves the unit fields editable.
		column67.setModel("SYS_UNIT.CTRL_UNIT_ID");
		column67.setVisible(0);
		Column column68 = new Column();
		column68.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		column68.setCustomEditable(true);
		column68.setVisible(0);
		Column column69 = new Column();
		column69.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		column69.setVisible(0);
		Column column70 = new Column();
		// RECRUITABLE and SHARED default to "T" in inserted, so their combos show the BOOLEAN
		// description whose CODE is "T".
		column70.setModel("SYS_UNIT.RECRUITABLE");
		column70.setVisible(0);
		Column column71 = new Column();
		column71.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
		column71.setVisible(0);
		column71.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RECRUITABLE" }, "DESCRIPTION", true));
		Column column72 = new Column();
		column72.setModel("SYS_UNIT.SHARED");
		column72.setVisible(0);
		Column column73 = new Column();
		column73.setModel("SYS_CODE_DESC.SHARED_DESC");
		column73.setVisible(0);
		column73.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SHARED" }, "DESCRIPTION", true));
		Column column74 = new Column();
		column74.setModel("SYS_UNIT.INPUT_CODE");
		Column column75 = new Column();
		column75.setModel("SYS_UNIT.SEQ_NUM");
		Column column76 = new Column();
		column76.setVisible(0);
		column76.setModel("SYS_UNIT_CLSF.UNIT_TYPE");
		Column column77 = new Column();
		// UNIT_STATUS defaults to "A" like WAREH_STATUS and uses the same statusDataSet list, so
		// both combos offer the same choices.
		column77.setModel("SYS_UNIT.UNIT_STATUS");
		column77.setVisible(0);
		Column column78 = new Column();
		column78.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
		column78.setVisible(0);
		column78.setPickList(new PickListDescriptor(this.statusDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "UNIT_STATUS" }, "DESCRIPTION", true));
		Column column79 = new Column();
		column79.setModel("SYS_UNIT.REMARKS");
		Column column80 = new Column();
		// The OPR columns and UPD_TIME are only displayed, through the JdbLabels in the footer.
		column80.setModel("OPR.OPR_ID");
		column80.setVisible(0);
		Column column81 = new Column();
		column81.setModel("OPR.OPR_CODE");
		Column column82 = new Column();
		column82.setModel("OPR.OPR_NAME");
		Column column83 = new Column();
		column83.setModel("SYS_UNIT.UPD_TIME");
		// The array order is the dataset's column order. SHARED and SHARED_DESC are placed ahead
		// of RECRUITABLE and RECRUITABLE_DESC here, the reverse of the order they were built in;
		// all other columns follow their build order.
		ds1.setColumns(new Column[] { column1, column2, column3, column4,
				column5, column6, column7, column8, column9, column10, column11,
				column12, column13, column14, column15, column16, column17,
				column18, column19, column20, column21, column22, column23,
				column24, column25, column26, column27, column28, column29,
				column30, column31, column32, column33, column34, column35,
				column36, column37, column38, column39, column40, column41,
				column42, column43, column44, column45, column46, column47,
				column48, column49, column50, column51, column52, column53,
				column54, column55, column56, column57, column58, column59,
				column60, column61, column62, column63, column64, column65,
				column66, column67, column68, column69, column72, column73,
				column70, column71, column74, column75, column76, column77,
				column78, column79, column80, column81, column82, column83 });
		// The edit listener's inserted callback supplies the default codes for each new row.
		ds1.addEditListener(new MasterDataSetEditListener());
		setTitle(DataModel.getDefault().getCaption("CMSD_WAREH"));
		// Sizes the list from the table's row height, 10 rows wide and 15 rows tall, so a 16-pixel
		// row height gives 160 by 240 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 10, this.listTable.getRowHeight() * 15));
		// With resize weight 1.0 all extra height goes to the top of formPane, and a zero divider
		// size leaves no visible split, since the bottom is the hidden empty panel.
		this.formPane.setResizeWeight(1.0D);
		this.formPane.setDividerSize(0);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Entries are minimum sizes: row 0 holds the header fields and row 3 the tabbed pane,
		// while the 5-pixel rows and columns leave gaps around them.
		gridBagLayout1.rowHeights = new int[] { 5, 5, 0, 0, 5, 0 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 7, 7, 7, 7, 0,
				0, 5 };
		this.masterPanel.setLayout(gridBagLayout1);
		this.warehCodeLabel = new JLabel();
		// SystemColor.activeCaption marks the labels of the four values validateMaster requires
		// (code, number, name, warehouse status) and of the three that inserted fills
		// (recruitable, shared, unit status).
		this.warehCodeLabel.setForeground(SystemColor.activeCaption);
		// Anchor 17 and fill 0 are GridBagConstraints.WEST and NONE, used for most label cells;
		// most field cells use anchor 10 (CENTER) with fill 2 (HORIZONTAL).
		this.masterPanel.add(this.warehCodeLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.warehCodeLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_CODE"));
		this.warehCodePanel = new JPanel();
		this.warehCodePanel.setLayout(new BorderLayout());
		// The header field cells get weightx 1.0 and the label cells 0, so extra width goes to the
		// code, number and name fields and not to their labels.
		this.masterPanel.add(this.warehCodePanel, new GridBagConstraints(2, 0,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.warehCodeField = new JdbTextField();
		// The text field takes the BorderLayout center and the find button is added on the east,
		// so the field stretches and the button keeps its icon width.
		this.warehCodePanel.add(this.warehCodeField);
		this.warehCodeField.setColumns(8);
		this.warehCodeField.setDataSet(this.masterDataSet);
		this.warehCodeField.setColumnName("WAREH_CODE");
		this.warehCodeButton = new JdbButton();
		// Bound to the same WAREH_CODE column as the field; on a new row
		// enableOwnerDependentComponents enables the two together.
		this.warehCodeButton.setDataSet(this.masterDataSet);
		this.warehCodeButton.setColumnName("WAREH_CODE");
		this.warehCodeButton.setMargin(new Insets(0, 0, 0, 0));
		// getResource returns null when the icon is missing from the class path, and the ImageIcon
		// constructor then throws; that stops buildUi, and the constructor only prints the error
		// and packs what was built so far.
		this.warehCodeButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.warehCodePanel.add(this.warehCodeButton, "East");
		this.warehNumLabel = new JLabel();
		this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		this.warehNumLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.warehNumLabel, new GridBagConstraints(4, 0,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNumField = new JdbTextField();
		this.warehNumField.setColumns(8);
		this.warehNumField.setDataSet(this.masterDataSet);
		this.warehNumField.setColumnName("WAREH_NUM");
		this.masterPanel.add(this.warehNumField, new GridBagConstraints(5, 0,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNameLabel = new JLabel();
		this.masterPanel.add(this.warehNameLabel, new GridBagConstraints(7, 0,
				1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		this.warehNameLabel.setForeground(SystemColor.activeCaption);
		this.warehNameField = new JdbTextField();
		this.warehNameField.setColumns(16);
		this.masterPanel.add(this.warehNameField, new GridBagConstraints(8, 0,
				1, 1, 1.0D, 0.0D, 16, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNameField.setDataSet(this.masterDataSet);
		this.warehNameField.setColumnName("WAREH_NAME");
		this.tabbedPane = new JTabbedPane();
		// The tabbed pane spans grid columns 1 to 8 and is the only masterPanel cell with weighty
		// 1.0, so it takes all extra height; fill 1 is BOTH.
		this.masterPanel.add(this.tabbedPane, new GridBagConstraints(1, 3, 8,
				1, 1.0D, 1.0D, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
		this.basicPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				5 };
		this.basicPanel.setLayout(gridBagLayout2);
		// Tabs are added in this order: basic information, contact information, the warehouse tab
		// and remarks, each captioned from DataModel.
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
				this.basicPanel, null);
		this.licTypeLabel = new JLabel();
		this.basicPanel.add(this.licTypeLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE"));
		this.licTypeCombo = new JdbComboBox();
		// A prototype value of five 'A' characters fixes the combo's preferred width instead of
		// sizing it from the longest description.
		this.licTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 5));
		this.basicPanel.add(this.licTypeCombo, new GridBagConstraints(2, 1, 1,
				1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.licTypeCombo.setDataSet(this.masterDataSet);
		this.licTypeCombo.setColumnName("LIC_TYPE_DESC");
		this.licNumLabel = new JLabel();
		this.basicPanel.add(this.licNumLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
		this.licNumField = new JdbTextField();
		this.basicPanel.add(this.licNumField, new GridBagConstraints(5, 1, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.licNumField.setDataSet(this.masterDataSet);
		this.licNumField.setColumnName("LIC_NUM");
		this.ctrlUnitCodeLabel = new JLabel();
		this.ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
		this.basicPanel.add(this.ctrlUnitCodeLabel, new GridBagConstraints(1, 3,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitCodeField = new JdbTextField();
		// The controlling-unit code and name cannot be typed into; the CTRL_UNIT_ID behind them
		// decides owner-dependent editing.
		this.ctrlUnitCodeField.setEditable(false);
		this.ctrlUnitCodeField.setColumns(10);
		this.ctrlUnitCodeField.setDataSet(this.masterDataSet);
		this.ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
		this.basicPanel.add(this.ctrlUnitCodeField, new GridBagConstraints(2,
				3, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitNameLabel = new JLabel();
		this.ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
		this.basicPanel.add(this.ctrlUnitNameLabel, new GridBagConstraints(4,
				3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ctrlUnitNameField = new JdbTextField();
		this.ctrlUnitNameField.setColumns(10);
		this.ctrlUnitNameField.setEditable(false);
		this.ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
		this.ctrlUnitNameField.setDataSet(this.masterDataSet);
		this.basicPanel.add(this.ctrlUnitNameField, new GridBagConstraints(5,
				3, 1, 1, 1.0D, 0.0D, 16, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.recruitableLabel = new JLabel();
		this.recruitableLabel.setForeground(SystemColor.activeCaption);
		this.recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE"));
		this.basicPanel.add(this.recruitableLabel, new GridBagConstraints(1, 5,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.recruitableCombo = new JdbComboBox();
		// Bound to the description column: the combo lists DESCRIPTION values from booleanDataSet
		// and the pick list stores the matching CODE in RECRUITABLE.
		this.recruitableCombo.setColumnName("RECRUITABLE_DESC");
		this.recruitableCombo.setDataSet(this.masterDataSet);
		this.basicPanel.add(this.recruitableCombo, new GridBagConstraints(2, 5,
				1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.sharedLabel = new JLabel();
		this.sharedLabel.setForeground(SystemColor.activeCaption);
		this.sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));
		this.basicPanel.add(this.sharedLabel, new GridBagConstraints(4, 5, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.sharedCombo = new JdbComboBox();
		this.sharedCombo.setColumnName("SHARED_DESC");
		this.sharedCombo.setDataSet(this.masterDataSet);
		this.basicPanel.add(this.sharedCombo, new GridBagConstraints(5, 5, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeLabel = new JLabel();
		this.basicPanel.add(this.inputCodeLabel, new GridBagConstraints(1, 7,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
		this.inputCodeField = new JdbTextField();
		this.inputCodeField.setColumns(10);
		this.basicPanel.add(this.inputCodeField, new GridBagConstraints(2, 7,
				1, 1, 0.3D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeField.setDataSet(this.masterDataSet);
		this.inputCodeField.setColumnName("INPUT_CODE");
		this.seqNumLabel = new JLabel();
		this.basicPanel.add(this.seqNumLabel, new GridBagConstraints(4, 7, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
		this.seqNumField = new JdbTextField();
		this.basicPanel.add(this.seqNumField, new GridBagConstraints(5, 7, 1,
				1, 0.7D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.seqNumField.setDataSet(this.masterDataSet);
		this.seqNumField.setColumnName("SEQ_NUM");
		this.unitStatusLabel = new JLabel();
		this.unitStatusLabel.setForeground(SystemColor.activeCaption);
		this.unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS"));
		this.basicPanel.add(this.unitStatusLabel, new GridBagConstraints(1, 9,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.unitStatusCombo = new JdbComboBox();
		this.unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
		this.unitStatusCombo.setDataSet(this.masterDataSet);
		this.basicPanel.add(this.unitStatusCombo, new GridBagConstraints(2, 9,
				1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		// The spacer's weighty 1.0 takes all spare height in the basic tab, keeping the rows above
		// packed at the top.
		this.basicSpacerPanel = new JPanel();
		this.basicPanel.add(this.basicSpacerPanel, new GridBagConstraints(2,
				10, 1, 1, 0.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.contactPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout3.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		this.contactPanel.setLayout(gridBagLayout3);
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null,
				this.contactPanel, null);
		this.telNumLabel = new JLabel();
		this.contactPanel.add(this.telNumLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.telNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
		this.faxNumLabel = new JLabel();
		this.contactPanel.add(this.faxNumLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.faxNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
		this.emailAddrLabel = new JLabel();
		this.contactPanel.add(this.emailAddrLabel, new GridBagConstraints(1, 3,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.emailAddrLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
		this.websiteLabel = new JLabel();
		this.contactPanel.add(this.websiteLabel, new GridBagConstraints(4, 3,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
		this.postcodeLabel = new JLabel();
		this.contactPanel.add(this.postcodeLabel, new GridBagConstraints(1, 5,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
		this.postcodeField = new JdbTextField();
		this.contactPanel.add(this.postcodeField, new GridBagConstraints(2, 5,
				1, 1, 0.0D, 0.0D, 18, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.postcodeField.setDataSet(this.masterDataSet);
		this.postcodeField.setColumnName("POSTCODE");
		this.addressLabel = new JLabel();
		this.contactPanel.add(this.addressLabel, new GridBagConstraints(4, 5,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
		this.addressField = new JdbTextField();
		this.contactPanel.add(this.addressField, new GridBagConstraints(5, 5,
				1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.addressField.setDataSet(this.masterDataSet);
		this.addressField.setColumnName("ADDRESS");
		this.emailAddrField = new JdbTextField();
		this.contactPanel.add(this.emailAddrField, new GridBagConstraints(2, 3,
				1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.emailAddrField.setDataSet(this.masterDataSet);
		this.emailAddrField.setColumnName("EMAIL_ADDR");
		this.websiteField = new JdbTextField();
		this.contactPanel.add(this.websiteField, new GridBagConstraints(5, 3,
				1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.websiteField.setDataSet(this.masterDataSet);
		this.websiteField.setColumnName("WEBSITE");
		this.telNumField = new JdbTextField();
		this.telNumField.setColumns(10);
		// In the contact tab the telephone and fax fields are the only weighted cells, so spare
		// width splits 0.3 to 0.7 between grid columns 2 and 5: 100 spare pixels give 30 and 70.
		this.contactPanel.add(this.telNumField, new GridBagConstraints(2, 1, 1,
				1, 0.3D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.telNumField.setDataSet(this.masterDataSet);
		this.telNumField.setColumnName("TEL_NUM");
		this.faxNumField = new JdbTextField();
		this.contactPanel.add(this.faxNumField, new GridBagConstraints(5, 1, 1,
				1, 0.7D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.faxNumField.setDataSet(this.masterDataSet);
		this.faxNumField.setColumnName("FAX_NUM");
		this.lmCodeLabel = new JLabel();
		this.lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
		this.contactPanel.add(this.lmCodeLabel, new GridBagConstraints(1, 7, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		// Same field-plus-find-button arrangement as the warehouse code; the button is bound to
		// LM_CODE, the column that carries the personnel picker listener.
		this.lmCodePanel = new JPanel();
		this.lmCodePanel.setLayout(new BorderLayout());
		this.contactPanel.add(this.lmCodePanel, new GridBagConstraints(2, 7, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.lmCodeField = new JdbTextField();
		this.lmCodeField.setColumnName("LM_CODE");
		this.lmCodeField.setDataSet(this.masterDataSet);
		this.lmCodePanel.add(this.lmCodeField);
		this.lmCodeButton = new JdbButton();
		this.lmCodeButton.setMargin(new Insets(0, 0, 0, 0));
		this.lmCodeButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.lmCodeButton.setColumnName("LM_CODE");
		this.lmCodeButton.setDataSet(this.masterDataSet);
		this.lmCodePanel.add(this.lmCodeButton, "East");
		this.lmNameLabel = new JLabel();
		this.contactPanel.add(this.lmNameLabel, new GridBagConstraints(4, 7, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
		this.lmNameField = new JdbTextField();
		// Read-only to the user; the LM_CODE validate step fills LM_NAME with FULL_NAME from the
		// resolved record.
		this.lmNameField.setEditable(false);
		this.contactPanel.add(this.lmNameField, new GridBagConstraints(5, 7, 1,
				1, 0.0D, 0.0D, 18, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.lmNameField.setDataSet(this.masterDataSet);
		this.lmNameField.setColumnName("LM_NAME");
		this.contactSpacerPanel = new JPanel();
		this.contactPanel.add(this.contactSpacerPanel, new GridBagConstraints(
				4, 8, 1, 1, 0.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.costGroupPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		gridBagLayout4.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.costGroupPanel.setLayout(gridBagLayout4);
		// The third tab's caption is the INFO_OF pattern with the WAREH caption as {0}; a pattern
		// "{0} details" with caption "Warehouse" reads "Warehouse details".
		this.tabbedPane.addTab(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"),
				new Object[] { DataModel.getDefault().getCaption("WAREH") }), null,
				this.costGroupPanel, null);
		this.costGrpNameLabel = new JLabel();
		this.costGrpNameLabel.setText(DataModel.getDefault().getLabel("COST_GRP.COST_GRP_NAME"));
		this.costGroupPanel.add(this.costGrpNameLabel, new GridBagConstraints(
				1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.costGroupNameField = new JdbTextField();
		// Display-only, like the other looked-up names on the form.
		this.costGroupNameField.setEditable(false);
		this.costGroupNameField.setDataSet(this.masterDataSet);
		this.costGroupNameField.setColumnName("COST_GRP_NAME");
		this.costGroupPanel.add(this.costGroupNameField,
				new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, 10, 2,
						new Insets(0, 0, 0, 0), 0, 0));
		this.warehStatusLabel = new JLabel();
		this.warehStatusLabel.setForeground(SystemColor.activeCaption);
		this.warehStatusLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_STATUS"));
		this.costGroupPanel.add(this.warehStatusLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.warehStatusCombo = new JdbComboBox();
		this.warehStatusCombo.setColumnName("WAREH_STATUS_DESC");
		// An empty prototype value keeps the combo's preferred width from depending on the status
		// descriptions, and the 1.0 weight with fill 2 then widens it to the cell.
		this.warehStatusCombo.setPrototypeDisplayValue("");
		this.warehStatusCombo.setDataSet(this.masterDataSet);
		this.costGroupPanel.add(this.warehStatusCombo,
				new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, 10, 2,
						new Insets(0, 0, 0, 0), 0, 0));
		this.costGroupSpacerPanel = new JPanel();
		// Spans grid columns 1 to 3 and takes all spare height, keeping the single row at the top
		// of the tab.
		this.costGroupPanel.add(this.costGroupSpacerPanel,
				new GridBagConstraints(1, 2, 3, 1, 0.0D, 1.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.remarksScrollPane = new JScrollPane();
		// The remarks tab holds only the scrollable text area bound to the REMARKS column.
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null,
				this.remarksScrollPane, null);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);
		this.footerPanel = new JPanel();
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
		gridBagLayout5.rowHeights = new int[] { 5, 0, 5 };
		this.footerPanel.setLayout(gridBagLayout5);
		// "East" and "Before" are the string values of BorderLayout.EAST and BEFORE_LINE_BEGINS:
		// operator and time sit at one end of the footer, the hints at the line start.
		this.formFooterPanel.add(this.footerPanel, "East");
		this.oprLabel = new JLabel();
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.footerPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		// The JdbLabels show OPR_CODE, OPR_NAME and UPD_TIME of the current row without allowing
		// edits.
		this.oprCodeLabel = new JdbLabel();
		this.oprCodeLabel.setDataSet(this.masterDataSet);
		this.oprCodeLabel.setColumnName("OPR_CODE");
		this.footerPanel.add(this.oprCodeLabel, new GridBagConstraints(2, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel = new JdbLabel();
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.footerPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.updTimeCaption = new JLabel();
		this.updTimeCaption.setText(DataModel.getDefault().getLabel("SYS_UNIT.UPD_TIME"));
		this.footerPanel.add(this.updTimeCaption, new GridBagConstraints(6, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.updTimeLabel = new JdbLabel();
		this.updTimeLabel.setDataSet(this.masterDataSet);
		this.updTimeLabel.setColumnName("UPD_TIME");
		this.footerPanel.add(this.updTimeLabel, new GridBagConstraints(7, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.statusHintPanel = new JPanel();
		this.formFooterPanel.add(this.statusHintPanel, "Before");
		this.extendObjectLabel = new JLabel();
		// Hint texts are the formatted caption wrapped in brackets; a pattern "Extend {0}" with
		// caption "Unit" would show "[Extend Unit]".
		this.extendObjectLabel
				.setText("["
						+ MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"),
								new Object[] { DataModel.getDefault().getCaption("SYS_UNIT") })
						+ "]");
		this.statusHintPanel.add(this.extendObjectLabel);
		this.newObjectLabel = new JLabel();
		this.newObjectLabel
				.setText("["
						+ MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
								new Object[] { DataModel.getDefault().getCaption("SYS_UNIT") })
						+ "]");
		// Both hints start visible once built; showStatus and showRowStatus decide their
		// visibility per row.
		this.statusHintPanel.add(this.newObjectLabel);
	}

	/**
	 * The four code lists are returned in a fixed order: BOOLEAN, UNIT_STATUS, LIC_TYPE,
	 * WAREH_PROP. prepared() reads them back by index, so the two methods must be changed
	 * together. WAREH_NUM is set as the unique column, while WAREH_ID is the key.
	 */
	protected Object prepareData() throws Exception {
		// These three inherited fields are set here, just before the code lists are fetched.
		entityClass = CommissionedWarehouse.class;
		keyColumns = new String[] { "WAREH_ID" };
		uniqueColumns = new String[] { "WAREH_NUM" };
		// Each code list is a separate SysCodeHelper call, and an exception from any of them
		// leaves prepareData without a result.
		return new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("UNIT_STATUS"),
				SysCodeHelper.getRecordSet("LIC_TYPE"),
				SysCodeHelper.getRecordSet("WAREH_PROP") };
	}

	protected void prepared(Object data) {
		// The cast relies on prepareData's four-element array; each index is loaded into the
		// dataset its pick lists use, so a swapped index would pair flag columns with status
		// codes.
		Object[] datas = (Object[]) data;
		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) datas[0]);
		DataSetHelper.loadFromRecordSet(statusDataSet, (RecordSet) datas[1]);
		DataSetHelper.loadFromRecordSet(licTypeDataSet, (RecordSet) datas[2]);
		DataSetHelper.loadFromRecordSet(warehPropDataSet, (RecordSet) datas[3]);
	}

	/**
	 * Each flag comes from its own privilege name with no specific unit. The same errorText holder
	 * is reused, so only the last failure's message is left in it.
	 */
	protected void checkPrivileges() throws Exception {
		// Only the boolean results are kept; the text left in errorText is not read in this
		// method.
		VariantHolder errorText = new VariantHolder();
		// Each call passes null and Global.UNKNOWN_ID alongside the privilege name; the four
		// results set the inherited canView, canInsert, canModify and canDelete flags.
		canView = SysUserPaHelper.validate(null,
				"COMMISSIONED_WAREHOUSE_VIEW", Global.UNKNOWN_ID, errorText);
		canInsert = SysUserPaHelper.validate(null,
				"COMMISSIONED_WAREHOUSE_ADD", Global.UNKNOWN_ID, errorText);
		canModify = SysUserPaHelper.validate(null,
				"COMMISSIONED_WAREHOUSE_MODIFY", Global.UNKNOWN_ID, errorText);
		canDelete = SysUserPaHelper.validate(null,
				"COMMISSIONED_WAREHOUSE_DELETE", Global.UNKNOWN_ID, errorText);
	}

	protected void linkDetailDataSets() {
	}

	/**
	 * Adds nothing to the inherited filter setup.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		super.initializeFilter(filterDataSet);
	}

	/**
	 * Checked in this order: number, code, name, status. Only the first missing value is reported,
	 * and focus moves to its component. A missing status is reported against the WAREH_STATUS_DESC
	 * column, because the user edits it through that combo.
	 */
	protected void validateMaster(ReadWriteRow masterRow,
			ReadRow oldRow) throws Exception {
		// getString is used for text columns and isNull is used for the status.
		if (masterRow.getString("WAREH_NUM").length() == 0) {
			// Focus moves to the field first, and the same field is passed into the exception so
			// the error is tied to it.
			this.warehNumField.requestFocusInWindow();
			throw new ColumnRequiredException(
					masterRow.getColumn("WAREH_NUM"), this.warehNumField);
		}
		// A code typed as spaces is trimmed to empty by the WAREH_CODE listener, so "  " fails
		// this check.
		if (masterRow.getString("WAREH_CODE").length() == 0) {
			this.warehCodeField.requestFocusInWindow();
			throw new ColumnRequiredException(
					masterRow.getColumn("WAREH_CODE"), this.warehCodeField);
		}
		if (masterRow.getString("WAREH_NAME").length() == 0) {
			this.warehNameField.requestFocusInWindow();
			throw new ColumnRequiredException(
					masterRow.getColumn("WAREH_NAME"), this.warehNameField);
		}
		// isNull is used because WAREH_STATUS receives codes from the pick list rather than typed
		// text.
		if (masterRow.isNull("WAREH_STATUS")) {
			this.warehStatusCombo.requestFocusInWindow();
			throw new ColumnRequiredException(
					masterRow.getColumn("WAREH_STATUS_DESC"),
					this.warehStatusCombo);
		}
	}

	/**
	 * Owner-dependent fields are editable only when the unit has no controlling unit, or when its
	 * CTRL_UNIT_ID equals the session's OWNER_ID. Two components are always skipped: the status
	 * combo and the number field, which are WAREH columns, not unit columns. Components whose flag
	 * in masterComponents is false are also left alone.
	 */
	private void enableOwnerDependentComponents() {
		// Example: CTRL_UNIT_ID 5 with session OWNER_ID 5 enables the fields, 7 locks them.
		// BigDecimal.equals also compares scale, so 5 and 5.0 count as different, and an OWNER_ID
		// that is not a BigDecimal never matches.
		boolean enabled = (this.masterDataSet.isNull("CTRL_UNIT_ID"))
				|| (this.masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(Consumer
						.getDefaultConsumer().getEnv("OWNER_ID")));
		// masterComponents maps each bound component to a Boolean flag; the cast through the raw
		// Set lets its key set be iterated as DataSetAware.
		for (DataSetAware component : (Set<DataSetAware>) (Set) this.masterComponents.keySet()) {
			if ((component != this.warehStatusCombo)
					&& (component != this.warehNumField)
					&& (this.masterComponents.get(component).booleanValue())) {
				// DataSetHelper applies the computed state one component at a time, so the
				// excluded status combo and number field keep whatever state they had.
				DataSetHelper.enableDataAwareComponent(component, enabled);
			}
		}
		// On a new row the code field and its picker stay enabled even for a foreign unit, so the
		// user can still pick a different unit.
		if (this.masterDataSet.isEditingNewRow()) {
			// Runs after the loop, so it overrides a false state set there for these two
			// components.
			DataSetHelper.enableDataAwareComponent(this.warehCodeField, true);
			DataSetHelper
					.enableDataAwareComponent(this.warehCodeButton, true);
		}
	}

	protected void showStatus() {
		super.showStatus();
		// This statement has an empty body and has no effect.
		if ((!this.masterDataSet.isEditingNewRow()) && (this.masterDataSet.isEmpty()));
		// With no row at all, both hints are hidden after super.showStatus has run; only
		// showRowStatus makes them visible again.
		if (this.masterDataSet.isEmpty()) {
			this.extendObjectLabel.setVisible(false);
			this.newObjectLabel.setVisible(false);
		}
	}

	/**
	 * Status bit 4 is tested as the dataset's editing state here. In that state a non-null
	 * WAREH_ID shows the extend-object hint, meaning an existing unit is being extended. Otherwise
	 * the new-object hint is shown. When not in that state, neither hint is shown.
	 */
	protected void showRowStatus() {
		// Enabling is refreshed when a non-empty dataset allows updates, or when bit 4 is set even
		// on an empty dataset; otherwise the component states are left as they were.
		if (((!this.masterDataSet.isEmpty()) && (this.masterDataSet
				.isEnableUpdate()))
				|| ((this.masterDataSet.getStatus() & 4) != 0)) {
			enableOwnerDependentComponents();
		}
		// On a new row after a successful code lookup, WAREH_ID holds the found UNIT_ID, so the
		// extend hint shows; after an empty code WAREH_ID is null and the new hint shows.
		if ((this.masterDataSet.getStatus() & 4) != 0) {
			this.extendObjectLabel
					.setVisible(!this.masterDataSet.isNull("WAREH_ID"));
			// The new hint is derived from the extend hint, so the two are never shown together.
			this.newObjectLabel.setVisible(!this.extendObjectLabel.isVisible());
		} else {
			this.extendObjectLabel.setVisible(false);
			this.newObjectLabel.setVisible(false);
		}
	}

	/**
	 * The location conditions can hold several picked numbers, given as a String array when more
	 * than one is chosen. The personnel conditions take only the first pick. A cancelled dialog
	 * leaves the value unchanged and returns false.
	 */
	protected void prepareConditions() {
		// bindPicker attaches this single pickable to all six condition names; the branches below
		// tell them apart by conditionItem.name.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"DELIV_LOC_NUM", "RCV_LOC_NUM", "PCK_LOC_NUM", "UPK_LOC_NUM",
				"LM_CODE", "OPR_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> value) {
				Object v = null;
				if ((conditionItem.name.equals("DELIV_LOC_NUM"))
						|| (conditionItem.name.equals("RCV_LOC_NUM"))
						|| (conditionItem.name.equals("PCK_LOC_NUM"))
						|| (conditionItem.name.equals("UPK_LOC_NUM"))) {
					// All four location conditions open the same dialog, so each lists the same
					// locations; the picked LOC_NUM values fill whichever condition was clicked.
					RecordSet rs = LocationSelectDialog.select(
							CommissionedWarehouseFrame.this, Global.UNKNOWN_ID,
							null, true, false);
					if (rs != null) {
						// When exactly one location is picked, a plain string is stored instead of
						// a one-element array.
						if (rs.recordCount() > 1) {
							// For three picked locations this builds a String array of three
							// LOC_NUM values in the order the record set returns them.
							v = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); i++) {
								((String[]) v)[i] = rs.getRecord(i)
										.getField("LOC_NUM").getString();
							}
						} else {
							v = rs.getRecord(0).getField("LOC_NUM").getString();
						}
					}
				} else if (conditionItem.name.equals("LM_CODE")) {
					// The LM_CODE condition uses the same personnel dialog as the LM_CODE column
					// picker and takes PRSNL_CODE of the first record.
					RecordSet rs = SysPersonnelSelectDialog.select(
							CommissionedWarehouseFrame.this, null, false, true);
					if (rs != null) {
						v = rs.getRecord(0).getField("PRSNL_CODE").getString();
					}
				} else if (conditionItem.name.equals("OPR_CODE")) {
					// The OPR_CODE condition passes the session owner, read from the OWNER_ID
					// environment value, and the "US" argument as given.
					RecordSet rs = SysOwnerPersonnelSelectDialog.select(
							CommissionedWarehouseFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer()
									.getEnv("OWNER_ID"), "US", null, false, true);
					if (rs != null) {
						v = rs.getRecord(0).getField("PRSNL_CODE").getString();
					}
				}
				// The two checks of v store the pick and report success together.
				if (v != null)
					value.value = v;
				if (v != null)
					return true;
				return false;
			}
		});
	}

	/**
	 * Its only callback, inserted, runs for each new master row.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		private MasterDataSetEditListener() {
		}

		/**
		 * Defaults for a new row: warehouse and unit status "A", shared and recruitable "T", and
		 * the cost group GLOBAL_ID. Because status already has a value, validateMaster passes its
		 * status check unless the user clears it.
		 */
		public void inserted(DataSet dataSet) {
			// These codes need matching CODE rows in statusDataSet and booleanDataSet for the
			// combos to show a description.
			dataSet.setString("WAREH_STATUS", "A");
			dataSet.setString("UNIT_STATUS", "A");
			dataSet.setString("SHARED", "T");
			dataSet.setString("RECRUITABLE", "T");
			// Global.GLOBAL_ID becomes the cost group of each new row; COST_GRP_NAME is not filled
			// here.
			dataSet.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);
		}
	}

	/**
	 * Registered on LM_CODE in buildUi; it keeps LM_ID and LM_NAME in step with the code.
	 */
	private class MasterDataSetLmCodeColumnChangeListener extends
			ColumnChangeAdapter {
		private MasterDataSetLmCodeColumnChangeListener() {
		}

		/**
		 * Runs before the LM_CODE value is stored. An empty code clears LM_ID and LM_NAME with it,
		 * and so does a null, which reads as an empty string here. A non-empty code is resolved to
		 * a personnel record, and the code is rewritten to that record's PRSNL_CODE. While
		 * suppressEvents is set the value passes through unchanged and nothing else is touched.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			// Returning first lets the unit copy write LM_CODE without a personnel lookup, and
			// LM_ID and LM_NAME then keep whatever the copy wrote.
			if (CommissionedWarehouseFrame.this.suppressEvents) {
				return;
			}
			// Setting the value to null stores null instead of an empty string. The same call is
			// used for WAREH_CODE below.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("LM_ID");
				dataSet.setAssignedNull("LM_NAME");
			} else {
				// The lookup runs only when no record is cached or the cached record's code
				// differs from the typed value. After a dialog pick, customEdit has already cached
				// the chosen record, so the same code is not fetched a second time.
				if ((CommissionedWarehouseFrame.this.lmPersonnelRecord == null)
						|| (!CommissionedWarehouseFrame.this.lmPersonnelRecord
								.getField("PRSNL_CODE").getString().equals(
										value.getString()))) {
					// result is preloaded with an empty TransientRecordSet, which
					// SysPersonnelHelper fills; errorText receives its message on failure.
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorText = new VariantHolder();
					try {
						if (!SysPersonnelHelper.get(null, value.toString(),
								null, true,
								CommissionedWarehouseFrame.this, result,
								errorText)) {
							// A failed lookup is rethrown with the helper's message. The catch
							// below turns it into a DataAwareException tied to lmCodeField, so the
							// change is rejected and focus can return to that field.
							throw new Exception((String) errorText.value);
						}
						// Only the first returned record is used; it stays cached just long enough
						// to fill LM_ID and LM_NAME below.
						CommissionedWarehouseFrame.this.lmPersonnelRecord = ((RecordSet) result.value)
								.getRecord(0);
						// The stored code is the record's PRSNL_CODE rather than the typed text,
						// so a looked-up code always matches the personnel record it came from.
						value.setString(CommissionedWarehouseFrame.this.lmPersonnelRecord
								.getField("PRSNL_CODE").getString());
					} catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(),
								column, CommissionedWarehouseFrame.this.lmCodeField);
					}
				}

				// Both paths reach here with lmPersonnelRecord set: either from the picker when
				// its code matched, or from the lookup just made.
				dataSet.setBigDecimal("LM_ID",
						CommissionedWarehouseFrame.this.lmPersonnelRecord
								.getField("PRSNL_ID").getNumber());
				dataSet.setString("LM_NAME",
						CommissionedWarehouseFrame.this.lmPersonnelRecord
								.getField("FULL_NAME").getString());
				// The cache is cleared after each use. A later hand-typed code therefore always
				// goes to the server instead of reusing an older pick.
				CommissionedWarehouseFrame.this.lmPersonnelRecord = null;
			}
		}
	}

	/**
	 * Paired with the LM_CODE change listener through lmPersonnelRecord.
	 */
	private class MasterDataSetLmCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		private MasterDataSetLmCodeColumnCustomEditListener() {
		}

		/**
		 * Opens the personnel picker and caches the first selected record for the LM_CODE validate
		 * step. It returns that record's code as a string Variant, or null when the dialog is
		 * cancelled.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// The personnel dialog is opened with null, false and true; only the first selected
			// record is used.
			RecordSet rs = SysPersonnelSelectDialog.select(
					CommissionedWarehouseFrame.this, null, false, true);
			if (rs != null) {
				// Cached here so the validate step that follows can skip a second lookup for the
				// same code.
				CommissionedWarehouseFrame.this.lmPersonnelRecord = rs
						.getRecord(0);
				// 16 is the Variant type code passed here for a string result. The WAREH_CODE
				// picker below uses the same code.
				Variant result = new Variant(16);
				result.setString(CommissionedWarehouseFrame.this.lmPersonnelRecord
						.getField("PRSNL_CODE").getString());
				return result;
			}
			return null;
		}
	}

	/**
	 * Registered on WAREH_CODE in buildUi; its validate step is where a warehouse row gets linked
	 * to an existing unit.
	 */
	private class MasterDataSetWarehCodeColumnChangeListener extends
			ColumnChangeAdapter {
		private MasterDataSetWarehCodeColumnChangeListener() {
		}

		/**
		 * Acts only on rows being inserted. On an existing row the code is trimmed and nothing is
		 * looked up. On a new row the code is resolved to a unit, and that unit's id, its name,
		 * and every other field whose name matches a master column are copied in. This fills the
		 * SYS_UNIT part of the form from an existing unit.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			// The trim happens before the suppressEvents check, so a code set inside the copy loop
			// below is trimmed too.
			value.setString(value.getString().trim());
			if (CommissionedWarehouseFrame.this.suppressEvents) {
				return;
			}
			// Existing rows never reload unit data: changing the code there only trims it, keeping
			// WAREH_ID and the copied fields as they were.
			if (!dataSet.isEditingNewRow()) {
				return;
			}
			// An empty code clears WAREH_ID and WAREH_NAME. A null WAREH_ID later makes
			// showRowStatus show the new-object hint instead of the extend-object hint.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				// Same holder set-up as the personnel lookup, here for SysUnitHelper.
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				VariantHolder errorText = new VariantHolder();
				try {
					// When SysUnitHelper returns false without throwing, the row keeps the typed
					// code but loses WAREH_ID and WAREH_NAME, so showRowStatus shows the
					// new-object hint.
					if (SysUnitHelper.get(null, value.toString(), null, true,
							CommissionedWarehouseFrame.this, result,
							errorText)) {
						// rs and ownerUnitRecord refer to the same first record of the result.
						RecordSet rs = (RecordSet) result.value;
						Record ownerUnitRecord = ((RecordSet) result.value)
								.getRecord(0);
						// The stored code is the unit's UNIT_CODE, replacing the typed text as in
						// the personnel case.
						value.setString(ownerUnitRecord.getField("UNIT_CODE")
								.getString());
						// suppressEvents stays on while fields are copied. Otherwise, writing
						// columns such as LM_CODE would start their own lookups, and a nested
						// WAREH_CODE change would run this handler again. The finally block always
						// resets the flag, even when a copy fails.
						CommissionedWarehouseFrame.this.suppressEvents = true;
						try {
							// UNIT_ID becomes WAREH_ID, so the warehouse row takes the found
							// unit's id as its own key.
							dataSet.setBigDecimal("WAREH_ID", rs.getRecord(0)
									.getField("UNIT_ID").getNumber());
							dataSet.setString("WAREH_NAME", rs.getRecord(0)
									.getField("UNIT_NAME").getString());
							// Skips UNIT_ID, UNIT_CODE and UNIT_NAME, which are already set above,
							// and any field with no matching master column. Each value is
							// converted to the data type of the target column.
							for (int i = 0; i < ownerUnitRecord.fieldCount(); i++) {
								// Example: a unit field TEL_NUM matches the TEL_NUM master column
								// and is copied; a field with no column of that name is skipped.
								// Field names are read from the record's format by index.
								String name = ownerUnitRecord
										.getFormat().getFields().get(i)
										.getName();
								if ((!name.equals("UNIT_ID"))
										&& (!name.equals("UNIT_CODE"))
										&& (!name.equals("UNIT_NAME"))) {
									// hasColumn returns the Column or null, so only names present
									// in masterDataSet are written.
									if (dataSet.hasColumn(name) != null) {
										// getValueFromField converts the field to the target
										// column's data type before setVariant stores it.
										dataSet.setVariant(
												name,
												DataSetHelper
														.getValueFromField(
																dataSet
																		.getColumn(
																				name)
																		.getDataType(),
																ownerUnitRecord
																		.getField(name)));
									}
								}
							}
						} finally {
							CommissionedWarehouseFrame.this.suppressEvents = false;
						}
					} else {
						dataSet.setAssignedNull("WAREH_ID");
						dataSet.setAssignedNull("WAREH_NAME");
					}
				} catch (Exception ex) {
					// Any exception from the lookup or the copy, including a failed conversion, is
					// rethrown as a DataAwareException tied to warehCodeField; fields copied
					// before the failure stay in the row.
					throw new DataAwareException(1004, ex.getMessage(), column,
							CommissionedWarehouseFrame.this.warehCodeField);
				}
			}
			// Refreshes the enabled state and the new or extend hint. The unit just loaded may
			// belong to another owner, which locks the owner-dependent fields.
			CommissionedWarehouseFrame.this.showRowStatus();
		}
	}

	private class MasterDataSetWarehCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		private MasterDataSetWarehCodeColumnCustomEditListener() {
		}

		/**
		 * Picks a unit of the current owner, taken from the consumer environment's OWNER_ID. It
		 * returns the first selected unit's code, or null when cancelled. The WAREH_CODE change
		 * listener then does the lookup and the copying.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(
					CommissionedWarehouseFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), null, false, true);
			if (rs != null) {
				// The code is returned as the dialog gives it; the WAREH_CODE validate step trims
				// it and runs the lookup.
				Variant result = new Variant(16);
				result.setString(rs.getRecord(0).getField("UNIT_CODE")
						.getString());
				return result;
			}
			return null;
		}
	}

	private class MasterDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		private MasterDataSetWarehNumColumnChangeListener() {
		}

		/**
		 * Trims WAREH_NUM before it is stored, so that the required and unique checks see the
		 * value without surrounding spaces.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			// Example: " W01 " is stored as "W01". This listener has no suppressEvents check, so
			// any write to WAREH_NUM, including one from the unit copy, is trimmed too.
			value.setString(value.getString().trim());
		}
	}
}
