package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * Customer maintenance frame: a master-detail form whose master row is one customer, with side
 * data sets for items, cards, brands, portrait, attributes and extra accounts, plus code tables
 * that feed the pick lists.
 */
public class CustomerFrame extends MasterDetailFrame {
	private JdbTextField slpDateField;
	private JLabel slpDateLabel;
	private JdbTextField itdrNameField;
	private JLabel itdrNameLabel;
	private JdbButton itdrNumButton;
	private JdbTextField itdrNumField;
	private JPanel itdrNumPanel;
	private JLabel itdrNumLabel;
	private JdbComboBox smsEnabledCombo;
	private JLabel smsEnabledLabel;
	private JPanel custSvcPaddingPanel;
	private JPanel custSvcPanel;
	private JButton mainToolBarButtonLast;
	private JButton brandToolButtonSecond;
	private StorageDataSet area2PhraseDataSet;
	private StorageDataSet area1PhraseDataSet;
	private StorageDataSet brandLookupDataSet;
	private StorageDataSet custTypeDataSet;
	private JPanel searchTrailingPanel;
	private JTextField custNumSearchField;
	private JLabel unitHierFilterLabel;
	private JComboBox unitHierFilterCombo;
	private JLabel custNumSearchLabel;
	private JScrollPane remarksPane;
	private JdbComboBox area2Combo;
	private JLabel area2Label;
	private JdbComboBox area1Combo;
	private JLabel area1Label;
	private JdbDatePicker impDate2Picker;
	private JLabel impDate2Label;
	private JdbDatePicker impDate1Picker;
	private JLabel impDate1Label;
	private JdbComboBox ccrLvlCombo;
	private JLabel ccrLvlLabel;
	private JdbComboBox cstLvlCombo;
	private JLabel cstLvlLabel;
	private JdbTextField ctrlUnitNameField;
	private JLabel ctrlUnitNameLabel;
	private JdbTextField ctrlUnitCodeField;
	private JLabel ctrlUnitCodeLabel;
	private StorageDataSet cardDataSet;
	private StorageDataSet custItemDataSet;
	private StorageDataSet custBrandDataSet;
	private StorageDataSet portraitDataSet;
	private StorageDataSet custAttrDataSet;
	private StorageDataSet custItemExDataSet;
	private JPanel custMsgPaddingPanel;
	private JdbComboBox unitHierCombo;
	private JLabel unitHierLabel;
	private JdbComboBox custStatusCombo;
	private JLabel custStatusLabel;
	private JdbComboBox stationCombo;
	private JdbComboBox jobPosCombo;
	private StorageDataSet booleanCodeDataSet;
	private StorageDataSet custGrdDataSet;
	private StorageDataSet unitHierDataSet;
	private StorageDataSet jobPosPhraseDataSet;
	private StorageDataSet stationPhraseDataSet;
	private StorageDataSet occupationDataSet;
	private StorageDataSet bhdyCalDataSet;
	private StorageDataSet acadDegDataSet;
	private StorageDataSet incLvlDataSet;
	private StorageDataSet ccrLvlDataSet;
	private StorageDataSet cstLvlDataSet;
	private StorageDataSet custStatusDataSet;
	private StorageDataSet cardStatusDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet idTypeDataSet;
	private StorageDataSet prsnlStatusDataSet;
	private StorageDataSet exCustTypeDataSet;
	private StorageDataSet eaTypeDataSet;
	private StorageDataSet custEaDataSet;
	private JdbTextArea remarksArea;
	private JPanel remarksPanel;
	private JdbTable cardTable;
	private TableScrollPane cardTablePane;
	private JPanel cardPanel;
	private JPanel consumptionPaddingPanel;
	private JdbTextField cstAddUpField;
	private JLabel cstAddUpLabel;
	private JdbTextField pntAddUpField;
	private JLabel pntAddUpLabel;
	private JdbTextField pntAvlField;
	private JLabel lastTxValLabel;
	private JdbTextField txFreqField;
	private JLabel txFreqLabel;
	private JdbTextField lastTxValField;
	private JLabel pntAvlLabel;
	private JdbTextField lastTxDateField;
	private JLabel lastTxDateLabel;
	private JdbTextField ratingPntField;
	private JLabel ratingPntLabel;
	private JdbTextField ratingDateField;
	private JLabel ratingDateLabel;
	private JdbTextField discRateField;
	private JLabel discRateLabel;
	private JdbComboBox custGrdCombo;
	private JLabel custGrdLabel;
	private JPanel consumptionPanel;
	private JTree itemTree;
	private JScrollPane custItemPane;
	private JdbLabel updTimeLabel;
	private JLabel updTimeCaptionLabel;
	private JdbLabel oprNameLabel;
	private JdbLabel oprCodeLabel;
	private JLabel oprCaptionLabel;
	private JLabel newObjectLabel;
	private JLabel extendObjectLabel;
	private JPanel formFooterEastPanel;
	private JPanel formFooterBeforePanel;
	private JdbDatePicker regDatePicker;
	private JLabel regDateLabel;
	private JdbTextField waiterNameField;
	private JLabel waiterNameLabel;
	private JdbButton waiterCodeButton;
	private JdbTextField waiterCodeField;
	private JPanel waiterCodePanel;
	private JLabel waiterCodeLabel;
	private JdbTextField svUnitNameField;
	private JLabel svUnitNameLabel;
	private JdbButton svUnitCodeButton;
	private JdbTextField svUnitCodeField;
	private JPanel svUnitCodePanel;
	private JLabel svUnitCodeLabel;
	private JdbTextField bookerNameField;
	private JLabel bookerNameLabel;
	private JdbButton bookerCodeButton;
	private JdbTextField bookerCodeField;
	private JPanel bookerCodePanel;
	private JLabel bookerCodeLabel;
	private JdbTextField regUnitNameField;
	private JLabel regUnitNameLabel;
	private JdbTextField regUnitCodeField;
	private JLabel regUnitCodeLabel;
	private JdbComboBox incLvlCombo;
	private JLabel incLvlLabel;
	private JLabel stationLabel;
	private JdbTextField companyField;
	private JLabel companyLabel;
	private JdbComboBox occupationCombo;
	private JLabel jobPosLabel;
	private JLabel occupationLabel;
	private JdbComboBox acadDegCombo;
	private JLabel acadDegLabel;
	private JdbDatePicker birthdayPicker;
	private JLabel birthdayLabel;
	private JPanel lnrBhdtPanel;
	private JdbTextField lnrBhdtField;
	private JLabel lnrBhdtLabel;
	private JdbButton birthdayFindButton;
	private JdbComboBox bhdyCalCombo;
	private JLabel bhdyCalLabel;
	private JPanel contactPaddingPanel;
	private JdbTextField addressField;
	private JLabel addressLabel;
	private JdbTextField postCodeField;
	private JLabel postCodeLabel;
	private JdbTextField emailAddrField;
	private JLabel emailAddrLabel;
	private JLabel faxNumLabel;

	/**
	 * Builds the data set columns and lays out the frame's components.
	 */
	private void initComponents() throws Exception {
		// Local alias of the inherited master data set. Every master-bound control below refers to
		// it by column name, so each name used in setColumnName must match a column added to the
		// array passed to setColumns.
		StorageDataSet masterDataSet = this.masterDataSet;
		// The code-table and lookup data sets are created empty here, only so the pick-list and
		// item-list descriptors below can reference them. Their rows come from elsewhere.
		area1PhraseDataSet = new StorageDataSet();
		area2PhraseDataSet = new StorageDataSet();
		booleanCodeDataSet = new StorageDataSet();
		prsnlStatusDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		idTypeDataSet = new StorageDataSet();
		custStatusDataSet = new StorageDataSet();
		cstLvlDataSet = new StorageDataSet();
		ccrLvlDataSet = new StorageDataSet();
		incLvlDataSet = new StorageDataSet();
		acadDegDataSet = new StorageDataSet();
		occupationDataSet = new StorageDataSet();
		stationPhraseDataSet = new StorageDataSet();
		jobPosPhraseDataSet = new StorageDataSet();
		custGrdDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		cardStatusDataSet = new StorageDataSet();
		cardTypeDataSet = new StorageDataSet();
		brandLookupDataSet = new StorageDataSet();
		custTypeDataSet = new StorageDataSet();
		bhdyCalDataSet = new StorageDataSet();
		exCustTypeDataSet = new StorageDataSet();
		eaTypeDataSet = new StorageDataSet();
		// Id columns are kept in the row but hidden. Users see the matching code, name or
		// description column instead.
		Column ownerIdColumn = new Column();
		ownerIdColumn.setVisible(0);
		ownerIdColumn.setModel("CUST.OWNER_ID");
		Column custIdColumn = new Column();
		custIdColumn.setVisible(0);
		custIdColumn.setModel("CUST.CUST_ID");
		Column custCodeColumn = new Column();
		// Customer code has both a change listener and a custom-edit listener. The custom edit
		// drives the find button bound to CUST_CODE, and the change listener reacts to typed
		// input.
		custCodeColumn.addColumnChangeListener(new MasterDataSetCustCodeColumnChangeListener());
		custCodeColumn.addColumnCustomEditListener(new MasterDataSetCustCodeColumnCustomEditListener());
		custCodeColumn.setModel("CUST.CUST_CODE");
		Column custNumColumn = new Column();
		custNumColumn.setModel("CUST.CUST_NUM");
		Column custNameColumn = new Column();
		custNameColumn.setModel("CUST.CUST_NAME");
		Column unitHierIdColumn = new Column();
		unitHierIdColumn.setVisible(0);
		unitHierIdColumn.setModel("CUST.UNIT_HIER_ID");
		// Changing the hierarchy id notifies a listener, so anything that depends on the hierarchy
		// can follow the selection.
		unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierColumnChangeListener());
		Column unitHierNameColumn = new Column();
		// This pick list copies UNIT_HIER_ID from the chosen unitHierDataSet row into the master's
		// UNIT_HIER_ID, and shows UNIT_HIER_NAME. The final true asks the descriptor to enforce
		// that the choice comes from the list.
		unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet, new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" }, new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		Column custTypeColumn = new Column();
		custTypeColumn.setModel("CUST.CUST_TYPE");
		custTypeColumn.setVisible(0);
		Column custTypeDescColumn = new Column();
		// Same pattern as the other *_DESC columns: the user picks a DESCRIPTION from the code
		// set, and its CODE is written into the hidden code column named in the third array.
		// Renaming either side breaks the mapping without any compile error.
		custTypeDescColumn.setPickList(new PickListDescriptor(custTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CUST_TYPE" }, "DESCRIPTION", true));
		custTypeDescColumn.setModel("SYS_CODE_DESC.CUST_TYPE_DESC");
		Column birthdayColumn = new Column();
		// Birthday is custom-editable so its custom-edit listener, reached through
		// birthdayFindButton, can supply the value. The change listener keeps dependent birthday
		// columns in step.
		birthdayColumn.setCustomEditable(true);
		birthdayColumn.addColumnChangeListener(new MasterDataSetBirthdayColumnChangeListener());
		birthdayColumn.addColumnCustomEditListener(new MasterDataSetBirthdayColumnCustomEditListener());
		birthdayColumn.setModel("CUST.BIRTHDAY");
		Column solBhdyColumn = new Column();
		solBhdyColumn.setModel("CUST.SOL_BHDY");
		// The hidden birthday parts display through a three-group mask.
		solBhdyColumn.setDisplayMask("##,##,##");
		solBhdyColumn.setVisible(0);
		Column lnrBhdtColumn = new Column();
		lnrBhdtColumn.setModel("CUST.LNR_BHDT");
		lnrBhdtColumn.setVisible(0);
		Column lnrBhdyColumn = new Column();
		lnrBhdyColumn.setModel("CUST.LNR_BHDY");
		lnrBhdyColumn.setDisplayMask("##,##,##");
		lnrBhdyColumn.setVisible(0);
		Column lnrBhdtDescColumn = new Column();
		lnrBhdtDescColumn.setModel("CUST.LNR_BHDT_DESC");
		// Lunar-birthday description is a calculated column. It is shown read-only in lnrBhdtField
		// and is not typed by the user.
		lnrBhdtDescColumn.setCalcType(1);
		Column bhdyCalColumn = new Column();
		bhdyCalColumn.setVisible(0);
		bhdyCalColumn.setModel("CUST.BHDY_CAL");
		Column bhdyNtDaysColumn = new Column();
		bhdyNtDaysColumn.setVisible(0);
		bhdyNtDaysColumn.setModel("CUST.BHDY_NT_DAYS");
		Column bhdyCalDescColumn = new Column();
		bhdyCalDescColumn.setPickList(new PickListDescriptor(bhdyCalDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "BHDY_CAL" }, "DESCRIPTION", true));
		bhdyCalDescColumn.setModel("SYS_CODE_DESC.BHDY_CAL_DESC");
		Column occupationColumn = new Column();
		occupationColumn.setVisible(0);
		occupationColumn.setModel("CUST.OCCUPATION");
		Column occupationDescColumn = new Column();
		occupationDescColumn.setPickList(new PickListDescriptor(occupationDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "OCCUPATION" }, "DESCRIPTION", true));
		occupationDescColumn.setModel("SYS_CODE_DESC.OCCUPATION_DESC");
		Column acadDegColumn = new Column();
		acadDegColumn.setVisible(0);
		acadDegColumn.setModel("CUST.ACAD_DEG");
		Column acadDegDescColumn = new Column();
		acadDegDescColumn.setPickList(new PickListDescriptor(acadDegDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACAD_DEG" }, "DESCRIPTION", true));
		acadDegDescColumn.setModel("SYS_CODE_DESC.ACAD_DEG_DESC");
		Column jobPosColumn = new Column();
		jobPosColumn.setModel("CUST.JOB_POS");
		// Job position and station take free text. The item list only offers phrases from the
		// phrase data set, and their combos are set editable further down.
		jobPosColumn.setItemList(new ItemListDescriptor(jobPosPhraseDataSet, "PHRASE", true));
		Column stationColumn = new Column();
		stationColumn.setModel("CUST.STATION");
		stationColumn.setItemList(new ItemListDescriptor(stationPhraseDataSet, "PHRASE", true));
		Column companyColumn = new Column();
		companyColumn.setModel("CUST.COMPANY");
		Column incLvlColumn = new Column();
		incLvlColumn.setVisible(0);
		incLvlColumn.setModel("CUST.INC_LVL");
		Column incLvlDescColumn = new Column();
		incLvlDescColumn.setPickList(new PickListDescriptor(incLvlDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "INC_LVL" }, "DESCRIPTION", true));
		incLvlDescColumn.setModel("SYS_CODE_DESC.INC_LVL_DESC");
		Column cstLvlColumn = new Column();
		cstLvlColumn.setVisible(0);
		cstLvlColumn.setModel("CUST.CST_LVL");
		Column cstLvlDescColumn = new Column();
		cstLvlDescColumn.setPickList(new PickListDescriptor(cstLvlDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CST_LVL" }, "DESCRIPTION", true));
		cstLvlDescColumn.setModel("SYS_CODE_DESC.CST_LVL_DESC");
		Column ccrLvlColumn = new Column();
		ccrLvlColumn.setVisible(0);
		ccrLvlColumn.setModel("CUST.CCR_LVL");
		Column ccrLvlDescColumn = new Column();
		ccrLvlDescColumn.setPickList(new PickListDescriptor(ccrLvlDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CCR_LVL" }, "DESCRIPTION", true));
		ccrLvlDescColumn.setModel("SYS_CODE_DESC.CCR_LVL_DESC");
		Column day1Column = new Column();
		day1Column.setModel("CUST.DAY_1");
		Column day2Column = new Column();
		day2Column.setModel("CUST.DAY_2");
		Column area1Column = new Column();
		// Area columns work the same way: phrase suggestions, but any text is accepted.
		area1Column.setItemList(new ItemListDescriptor(area1PhraseDataSet, "PHRASE", true));
		area1Column.setModel("CUST.AREA_1");
		Column area2Column = new Column();
		area2Column.setItemList(new ItemListDescriptor(area2PhraseDataSet, "PHRASE", true));
		area2Column.setModel("CUST.AREA_2");
		Column smsEnabledColumn = new Column();
		smsEnabledColumn.setModel("CUST.SMS_ENABLED");
		smsEnabledColumn.setVisible(0);
		Column smsEnabledDescColumn = new Column();
		// SMS flag and SHARED both draw on booleanCodeDataSet, so one yes/no code table serves two
		// columns.
		smsEnabledDescColumn.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SMS_ENABLED" }, "DESCRIPTION", true));
		smsEnabledDescColumn.setModel("SYS_CODE_DESC.SMS_ENABLED_DESC");
		Column itdrIdColumn = new Column();
		itdrIdColumn.setModel("CUST.ITDR_ID");
		Column itdrNumColumn = new Column();
		// Introducer number resolves through its own custom edit and change listeners. The name
		// column is filled from that lookup, which is why itdrNameField is read-only.
		itdrNumColumn.addColumnCustomEditListener(new MasterDataSetItdrNumColumnCustomEditListener());
		itdrNumColumn.addColumnChangeListener(new MasterDataSetItdrNumColumnChangeListener());
		itdrNumColumn.setModel("ITDR.ITDR_NUM");
		Column itdrNameColumn = new Column();
		itdrNameColumn.setModel("ITDR.ITDR_NAME");
		Column exCustTypeColumn = new Column();
		exCustTypeColumn.setVisible(0);
		exCustTypeColumn.setModel("EX_CUST_DEF.EX_CUST_TYPE");
		// Extended customer type is hidden but editable through exCustTypeButton, which is bound
		// to this column. The visible combo works on the description.
		exCustTypeColumn.addColumnCustomEditListener(new MasterDataSetExCustTypeCustomEditListener());
		exCustTypeColumn.addColumnChangeListener(new MasterDataSetExCustTypeColumnChangeListener());
		Column exCustTypeDescColumn = new Column();
		exCustTypeDescColumn.setPickList(new PickListDescriptor(exCustTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EX_CUST_TYPE" }, "DESCRIPTION", true));
		exCustTypeDescColumn.setModel("SYS_CODE_DESC.EX_CUST_TYPE_DESC");
		// Consumption totals, points, last transaction and rating columns are displayed read-only
		// on the consumption tab. They are not edited on this form.
		Column cstAddUpColumn = new Column();
		cstAddUpColumn.setModel("CUST.CST_ADD_UP");
		Column pntAddUpColumn = new Column();
		pntAddUpColumn.setModel("CUST.PNT_ADD_UP");
		Column pntAvlColumn = new Column();
		pntAvlColumn.setModel("CUST.PNT_AVL");
		Column lastTxDateColumn = new Column();
		lastTxDateColumn.setModel("CUST.LAST_TX_DATE");
		Column lastTxValColumn = new Column();
		lastTxValColumn.setModel("CUST.LAST_TX_VAL");
		Column txFreqColumn = new Column();
		txFreqColumn.setModel("CUST.TX_FREQ");
		Column ratingDateColumn = new Column();
		ratingDateColumn.setModel("CUST.RATING_DATE");
		Column ratingPntColumn = new Column();
		ratingPntColumn.setModel("CUST.RATING_PNT");
		Column custGrdColumn = new Column();
		// Grade changes fire a listener. The grade name is picked from custGrdDataSet, which the
		// brand detail also uses.
		custGrdColumn.addColumnChangeListener(new MasterDataSetCustGrdColumnChangeListener());
		custGrdColumn.setVisible(0);
		custGrdColumn.setModel("CUST.CUST_GRD");
		Column custGrdNameColumn = new Column();
		custGrdNameColumn.setPickList(new PickListDescriptor(custGrdDataSet, new String[] { "CUST_GRD" },
				new String[] { "CUST_GRD_NAME" }, new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));
		custGrdNameColumn.setModel("CUST_GRD.CUST_GRD_NAME");
		Column discRateColumn = new Column();
		discRateColumn.setModel("CUST.DISC_RATE");
		Column regDateColumn = new Column();
		regDateColumn.setModel("CUST.REG_DATE");
		Column regUnitIdColumn = new Column();
		regUnitIdColumn.setVisible(0);
		regUnitIdColumn.setModel("CUST.REG_UNIT_ID");
		Column regUnitCodeColumn = new Column();
		regUnitCodeColumn.setModel("REG_UNIT.REG_UNIT_CODE");
		Column regUnitNameColumn = new Column();
		regUnitNameColumn.setModel("REG_UNIT.REG_UNIT_NAME");
		Column bookerIdColumn = new Column();
		bookerIdColumn.setVisible(0);
		bookerIdColumn.setModel("CUST.BOOKER_ID");
		Column bookerCodeColumn = new Column();
		// Booker, service unit and waiter each pair a hidden id, a code driven by custom edit and
		// change listeners, and a read-only name filled by the lookup.
		bookerCodeColumn.addColumnChangeListener(new MasterDataSetBookerCodeColumnChangeListener());
		bookerCodeColumn.addColumnCustomEditListener(new MasterDataSetBookerCodeColumnCustomEditListener());
		bookerCodeColumn.setModel("BOOKER.BOOKER_CODE");
		Column bookerNameColumn = new Column();
		bookerNameColumn.setModel("BOOKER.BOOKER_NAME");
		Column svUnitIdColumn = new Column();
		svUnitIdColumn.setVisible(0);
		svUnitIdColumn.setModel("CUST.SV_UNIT_ID");
		Column svUnitCodeColumn = new Column();
		svUnitCodeColumn.addColumnChangeListener(new MasterDataSetSvUnitCodeColumnChangeListener());
		svUnitCodeColumn.addColumnCustomEditListener(new MasterDataSetSvUnitCodeColumnCustomEditListener());
		svUnitCodeColumn.setModel("SV_UNIT.SV_UNIT_CODE");
		Column svUnitNameColumn = new Column();
		svUnitNameColumn.setModel("SV_UNIT.SV_UNIT_NAME");
		Column waiterIdColumn = new Column();
		waiterIdColumn.setVisible(0);
		waiterIdColumn.setModel("CUST.WAITER_ID");
		Column waiterCodeColumn = new Column();
		// Waiter code is set custom-editable explicitly, so its find button can open the custom
		// editor.
		waiterCodeColumn.setCustomEditable(true);
		waiterCodeColumn.addColumnChangeListener(new MasterDataSetWaiterCodeColumnChangeListener());
		waiterCodeColumn.addColumnCustomEditListener(new MasterDataSetWaiterCodeCustomEditListener());
		waiterCodeColumn.setModel("WAITER.WAITER_CODE");
		Column waiterNameColumn = new Column();
		waiterNameColumn.setModel("WAITER.WAITER_NAME");
		Column slpDateColumn = new Column();
		slpDateColumn.setModel("CUST.SLP_DATE");
		Column custStatusColumn = new Column();
		custStatusColumn.setVisible(0);
		custStatusColumn.setModel("CUST.CUST_STATUS");
		Column custStatusDescColumn = new Column();
		custStatusDescColumn.setPickList(new PickListDescriptor(custStatusDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CUST_STATUS" }, "DESCRIPTION", true));
		custStatusDescColumn.setModel("SYS_CODE_DESC.CUST_STATUS_DESC");
		Column surnameColumn = new Column();
		surnameColumn.setVisible(0);
		surnameColumn.setModel("CUST.SURNAME");
		Column givenNameColumn = new Column();
		givenNameColumn.setVisible(0);
		givenNameColumn.setModel("CUST.GIVEN_NAME");
		Column genderColumn = new Column();
		genderColumn.setVisible(0);
		genderColumn.setModel("CUST.GENDER");
		Column genderDescColumn = new Column();
		genderDescColumn.setPickList(new PickListDescriptor(genderDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
		genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
		Column idTypeColumn = new Column();
		idTypeColumn.setVisible(0);
		idTypeColumn.setModel("CUST.ID_TYPE");
		Column idTypeDescColumn = new Column();
		idTypeDescColumn.setPickList(new PickListDescriptor(idTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ID_TYPE" }, "DESCRIPTION", true));
		idTypeDescColumn.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
		Column idNumColumn = new Column();
		idNumColumn.setModel("CUST.ID_NUM");
		Column officeNumColumn = new Column();
		// Each phone and fax column has a change listener, so edits to any contact number are
		// observed individually.
		officeNumColumn.addColumnChangeListener(new MasterDataSetOfficeNumColumnChangeListener());
		officeNumColumn.setModel("CUST.OFFICE_NUM");
		Column mobileNumColumn = new Column();
		mobileNumColumn.addColumnChangeListener(new MasterDataSetMobileNumColumnChangeListener());
		mobileNumColumn.setModel("CUST.MOBILE_NUM");
		Column homeNumColumn = new Column();
		homeNumColumn.addColumnChangeListener(new MasterDataSetHomeNumColumnChangeListener());
		homeNumColumn.setModel("CUST.HOME_NUM");
		Column faxNumColumn = new Column();
		faxNumColumn.addColumnChangeListener(new MasterDataSetFaxNumColumnChangeListener());
		faxNumColumn.setModel("CUST.FAX_NUM");
		Column emailAddrColumn = new Column();
		emailAddrColumn.setModel("CUST.EMAIL_ADDR");
		Column imIdColumn = new Column();
		imIdColumn.setModel("CUST.IM_ID");
		Column postcodeColumn = new Column();
		postcodeColumn.setModel("CUST.POSTCODE");
		Column provinceColumn = new Column();
		provinceColumn.setModel("SYS_PRSNL.PROVINCE");
		Column cityColumn = new Column();
		cityColumn.setModel("SYS_PRSNL.CITY");
		Column districtColumn = new Column();
		districtColumn.setModel("SYS_PRSNL.DISTRICT");
		Column addressColumn = new Column();
		// Address is custom-editable and edited through addressButton. Plain typing in
		// addressField still goes straight to the column.
		addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
		addressColumn.setCustomEditable(true);
		addressColumn.setModel("CUST.ADDRESS");
		Column ctrlUnitIdColumn = new Column();
		ctrlUnitIdColumn.setVisible(0);
		ctrlUnitIdColumn.setModel("CUST.CTRL_UNIT_ID");
		Column ctrlUnitCodeColumn = new Column();
		// Controlling-unit columns are hidden in grids, but ctrlUnitCode/NameField still show them
		// read-only on the basic tab.
		ctrlUnitCodeColumn.setVisible(0);
		ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		Column ctrlUnitNameColumn = new Column();
		ctrlUnitNameColumn.setVisible(0);
		ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		Column sharedColumn = new Column();
		sharedColumn.setVisible(0);
		sharedColumn.setModel("CUST.SHARED");
		Column sharedDescColumn = new Column();
		sharedDescColumn.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SHARED" }, "DESCRIPTION", true));
		sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
		Column inputCodeColumn = new Column();
		inputCodeColumn.setModel("SYS_PRSNL.INPUT_CODE");
		Column seqNumColumn = new Column();
		seqNumColumn.setModel("CUST.SEQ_NUM");
		Column prsnlStatusColumn = new Column();
		prsnlStatusColumn.setVisible(0);
		prsnlStatusColumn.setModel("CUST.PRSNL_STATUS");
		Column prsnlStatusDescColumn = new Column();
		prsnlStatusDescColumn.setPickList(new PickListDescriptor(prsnlStatusDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PRSNL_STATUS" }, "DESCRIPTION", true));
		prsnlStatusDescColumn.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
		Column remarksColumn = new Column();
		remarksColumn.setModel("SYS_PRSNL.REMARKS");
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("CUST.OPR_ID");
		Column oprCodeColumn = new Column();
		oprCodeColumn.setModel("OPR.OPR_CODE");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column updTimeColumn = new Column();
		updTimeColumn.setModel("CUST.UPD_TIME");
		Column bsDaIdColumn = new Column();
		bsDaIdColumn.setModel("CUST.BS_DA_ID");
		bsDaIdColumn.setVisible(0);
		// Order here is the master's column order, which grids follow. Every column created above
		// must be listed, or bound controls and pick lists will not find it.
		masterDataSet.setColumns(new Column[] { ownerIdColumn, custIdColumn, custCodeColumn, custNumColumn,
				custNameColumn, surnameColumn, givenNameColumn, genderColumn, genderDescColumn, idTypeColumn,
				idTypeDescColumn, idNumColumn, officeNumColumn, mobileNumColumn, homeNumColumn, faxNumColumn,
				emailAddrColumn, imIdColumn, postcodeColumn, provinceColumn, cityColumn, districtColumn,
				addressColumn, seqNumColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn, sharedColumn,
				sharedDescColumn, prsnlStatusColumn, prsnlStatusDescColumn, unitHierIdColumn, unitHierNameColumn,
				custTypeColumn, custTypeDescColumn, birthdayColumn, solBhdyColumn, lnrBhdtColumn, lnrBhdtDescColumn,
				lnrBhdyColumn, bhdyNtDaysColumn, bhdyCalColumn, bhdyCalDescColumn, occupationColumn,
				occupationDescColumn, acadDegColumn, acadDegDescColumn, jobPosColumn, stationColumn, companyColumn,
				incLvlColumn, incLvlDescColumn, cstLvlColumn, cstLvlDescColumn, ccrLvlColumn, ccrLvlDescColumn,
				day1Column, day2Column, area1Column, area2Column, smsEnabledColumn, smsEnabledDescColumn,
				itdrIdColumn, itdrNumColumn, itdrNameColumn, exCustTypeColumn, exCustTypeDescColumn, cstAddUpColumn,
				pntAddUpColumn, pntAvlColumn, bsDaIdColumn, lastTxDateColumn, lastTxValColumn, txFreqColumn,
				ratingDateColumn, ratingPntColumn, custGrdColumn, custGrdNameColumn, discRateColumn, regDateColumn,
				regUnitIdColumn, regUnitCodeColumn, regUnitNameColumn, bookerIdColumn, bookerCodeColumn,
				bookerNameColumn, svUnitIdColumn, svUnitCodeColumn, svUnitNameColumn, waiterIdColumn,
				waiterCodeColumn, waiterNameColumn, slpDateColumn, inputCodeColumn, custStatusColumn,
				custStatusDescColumn, remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn });
		// Master edit events go through a single listener, for example to check a row before it is
		// posted.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		// Item selection set: insert and delete are disabled and the descriptive columns are
		// read-only, so only CHECKED can change. Its change listener carries ticks back into the
		// stored items.
		custItemExDataSet = new StorageDataSet();
		custItemExDataSet.setEnableDelete(false);
		custItemExDataSet.setEnableInsert(false);
		Column exItemTypeColumn = new Column();
		exItemTypeColumn.setEditable(false);
		exItemTypeColumn.setModel("CUST_ITEM.ITEM_TYPE");
		Column exItemCodeColumn = new Column();
		exItemCodeColumn.setEditable(false);
		exItemCodeColumn.setModel("CUST_ITEM.ITEM_CODE");
		Column exDescriptionColumn = new Column();
		exDescriptionColumn.setEditable(false);
		exDescriptionColumn.setModel("SYS_CODE_DTL.DESCRIPTION");
		Column checkedColumn = new Column();
		checkedColumn.addColumnChangeListener(new CustItemExDataSetCheckedColumnChangeListener());
		checkedColumn.setWidth(4);
		// CHECKED is a local-only column: it has a column name and type but no model, so it is not
		// tied to a table field.
		checkedColumn.setDataType(11);
		checkedColumn.setColumnName("CHECKED");
		checkedColumn.setCaption(DataModel.getDefault().getCaption("SELECT"));
		custItemExDataSet.setColumns(new Column[] { exItemTypeColumn, exItemCodeColumn, exDescriptionColumn,
				checkedColumn });
		custItemExDataSet.open();
		custItemDataSet = new StorageDataSet();
		// The load listener on the stored item set rebuilds the selectable view whenever items are
		// loaded.
		custItemDataSet.addLoadListener(new CustItemDataSetLoadListener());
		Column itemTypeColumn = new Column();
		itemTypeColumn.setModel("CUST_ITEM.ITEM_TYPE");
		Column itemCodeColumn = new Column();
		itemCodeColumn.setModel("CUST_ITEM.ITEM_CODE");
		custItemDataSet.setColumns(new Column[] { itemTypeColumn, itemCodeColumn });
		custItemDataSet.open();
		// Card rows are read-only apart from the expiry date, the only card column not marked
		// non-editable.
		cardDataSet = new StorageDataSet();
		Column cardNumColumn = new Column();
		cardNumColumn.setEditable(false);
		cardNumColumn.setModel("CARD.CARD_NUM");
		Column cardTypeColumn = new Column();
		cardTypeColumn.setVisible(0);
		cardTypeColumn.setModel("CARD.CARD_TYPE");
		Column cardTypeDescColumn = new Column();
		cardTypeDescColumn.setEditable(false);
		cardTypeDescColumn.setPickList(new PickListDescriptor(cardTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CARD_TYPE" }, "DESCRIPTION", true));
		cardTypeDescColumn.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
		Column openDateColumn = new Column();
		openDateColumn.setEditable(false);
		openDateColumn.setModel("CARD.OPEN_DATE");
		Column expdDateColumn = new Column();
		expdDateColumn.setModel("CARD.EXPD_DATE");
		Column cardStatusColumn = new Column();
		cardStatusColumn.setVisible(0);
		cardStatusColumn.setModel("CARD.CARD_STATUS");
		Column cardStatusDescColumn = new Column();
		cardStatusDescColumn.setEditable(false);
		cardStatusDescColumn.setPickList(new PickListDescriptor(cardStatusDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CARD_STATUS" }, "DESCRIPTION", true));
		cardStatusDescColumn.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
		cardDataSet.setColumns(new Column[] { cardNumColumn, cardTypeColumn, cardTypeDescColumn, openDateColumn,
				expdDateColumn, cardStatusColumn, cardStatusDescColumn });
		cardDataSet.open();
		custEaDataSet = new StorageDataSet();
		Column eaCustIdColumn = new Column();
		eaCustIdColumn.setEditable(false);
		eaCustIdColumn.setModel("CUST_EA.CUST_ID");
		eaCustIdColumn.setVisible(0);
		Column eaTypeColumn = new Column();
		eaTypeColumn.setVisible(0);
		eaTypeColumn.setModel("CUST_EA.EA_TYPE");
		Column eaTypeDescColumn = new Column();
		eaTypeDescColumn.setPickList(new PickListDescriptor(eaTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EA_TYPE" }, "DESCRIPTION", true));
		eaTypeDescColumn.setModel("SYS_CODE_DESC.EA_TYPE_DESC");
		Column eaIdColumn = new Column();
		eaIdColumn.setModel("CUST_EA.EA_ID");
		custEaDataSet.setColumns(new Column[] { eaCustIdColumn, eaTypeColumn, eaTypeDescColumn, eaIdColumn });
		custEaDataSet.open();
		custBrandDataSet = new StorageDataSet();
		// Brand rows have a navigation listener, which can update dependent state as the cursor
		// moves, and a row filter that decides which brand rows are visible.
		custBrandDataSet.addNavigationListener(new CustBrandDataSetNavigationListener());
		custBrandDataSet.addRowFilterListener(new CustBrandDataSetRowFilterListener());
		Column brandIdColumn = new Column();
		// Changing BRAND_ID notifies its listener. The name column is a picked lookup over
		// brandLookupDataSet, and its header colour marks it as the column to fill.
		brandIdColumn.addColumnChangeListener(new CustBrandDataSetBrandIdColumnChangeListener());
		brandIdColumn.setModel("CUST_BRAND.BRAND_ID");
		brandIdColumn.setVisible(0);
		Column brandNameColumn = new Column();
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		brandNameColumn.setCalcType(3);
		brandNameColumn.setPickList(new PickListDescriptor(brandLookupDataSet, new String[] { "BRAND_ID" },
				new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandNameColumn.setHeaderForeground(SystemColor.activeCaption);
		Column brandCstAddUpColumn = new Column();
		brandCstAddUpColumn.setModel("CUST_BRAND.CST_ADD_UP");
		// Per-brand consumption figures mirror the customer-level ones and are likewise
		// non-editable.
		brandCstAddUpColumn.setEditable(false);
		Column brandPntAddUpColumn = new Column();
		brandPntAddUpColumn.setModel("CUST_BRAND.PNT_ADD_UP");
		brandPntAddUpColumn.setEditable(false);
		Column brandPntAvlColumn = new Column();
		brandPntAvlColumn.setModel("CUST_BRAND.PNT_AVL");
		brandPntAvlColumn.setEditable(false);
		Column brandLastTxDateColumn = new Column();
		brandLastTxDateColumn.setModel("CUST_BRAND.LAST_TX_DATE");
		brandLastTxDateColumn.setEditable(false);
		Column brandLastTxValColumn = new Column();
		brandLastTxValColumn.setModel("CUST_BRAND.LAST_TX_VAL");
		brandLastTxValColumn.setEditable(false);
		Column brandTxFreqColumn = new Column();
		brandTxFreqColumn.setModel("CUST_BRAND.TX_FREQ");
		brandTxFreqColumn.setEditable(false);
		Column brandRatingDateColumn = new Column();
		brandRatingDateColumn.setModel("CUST_BRAND.RATING_DATE");
		brandRatingDateColumn.setEditable(false);
		Column brandRatingPntColumn = new Column();
		brandRatingPntColumn.setModel("CUST_BRAND.RATING_PNT");
		brandRatingPntColumn.setEditable(false);
		Column brandCustGrdColumn = new Column();
		brandCustGrdColumn.setModel("CUST_BRAND.CUST_GRD");
		brandCustGrdColumn.addColumnChangeListener(new CustBrandDataSetCustGrdColumnChangeListener());
		brandCustGrdColumn.setVisible(0);
		Column brandCustGrdNameColumn = new Column();
		// Brand grade name reuses custGrdDataSet, so master and brand grades read from one grade
		// list.
		brandCustGrdNameColumn.setPickList(new PickListDescriptor(custGrdDataSet, new String[] { "CUST_GRD" },
				new String[] { "CUST_GRD_NAME" }, new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));
		brandCustGrdNameColumn.setModel("CUST_GRD.CUST_GRD_NAME");
		Column brandDiscRateColumn = new Column();
		brandDiscRateColumn.setModel("CUST_BRAND.DISC_RATE");
		brandDiscRateColumn.setEditable(false);
		custBrandDataSet.setColumns(new Column[] { brandIdColumn, brandNameColumn, brandCstAddUpColumn,
				brandPntAddUpColumn, brandPntAvlColumn, brandLastTxDateColumn, brandLastTxValColumn,
				brandTxFreqColumn, brandRatingDateColumn, brandRatingPntColumn, brandCustGrdColumn,
				brandCustGrdNameColumn, brandDiscRateColumn });
		custBrandDataSet.open();
		// Portrait lives in its own one-column data set, so portraitLabel can bind to it as an
		// icon apart from the master's columns.
		portraitDataSet = new StorageDataSet();
		Column portraitColumn = new Column();
		portraitColumn.setVisible(0);
		portraitColumn.setModel("CUST.PORTRAIT");
		portraitDataSet.setColumns(new Column[] { portraitColumn });
		portraitDataSet.open();
		custAttrDataSet = new StorageDataSet();
		// Attribute rows are turned into the property list panel by the load listener.
		custAttrDataSet.addLoadListener(new CustAttrDataSetLoadListener());
		Column attrTypeColumn = new Column();
		attrTypeColumn.setModel("CUST_ATTR.ATTR_TYPE");
		Column attrValColumn = new Column();
		attrValColumn.setModel("CUST_ATTR.ATTR_VAL");
		custAttrDataSet.setColumns(new Column[] { attrTypeColumn, attrValColumn });
		custAttrDataSet.open();
		// Toolbar buttons show icons only. Each action is set first, then the text is cleared so
		// the action name does not appear beside the icon.
		setTitle(DataModel.getDefault().getCaption("CUST"));
		mainToolBar.addSeparator();
		mainToolBarButtonFirst = new JButton();
		mainToolBarButtonFirst.setAction(mainToolBarFirstAction);
		mainToolBarButtonFirst.setText("");
		mainToolBar.add(mainToolBarButtonFirst);
		mainToolBar.addSeparator();
		mainToolBarButtonSecond = new JButton();
		mainToolBarButtonSecond.setAction(mainToolBarSecondAction);
		mainToolBarButtonSecond.setText("");
		mainToolBar.add(mainToolBarButtonSecond);
		mainToolBarButtonThird = new JButton();
		mainToolBarButtonThird.setAction(mainToolBarThirdAction);
		mainToolBarButtonThird.setText("");
		mainToolBar.add(mainToolBarButtonThird);
		mainToolBarButtonLast = new JButton();
		mainToolBarButtonLast.setAction(mainToolBarLastAction);
		mainToolBarButtonLast.setText("");
		mainToolBar.add(mainToolBarButtonLast);
		GridBagLayout searchLayout = new GridBagLayout();
		// Throughout, GridBag layouts use 5-pixel spacer rows and columns between 0-sized content
		// slots, so real controls sit in odd rows and in columns 1-2 and 4-5. For example, the
		// search row holds its fields at columns 1, 2, 4 and 5 with spacers at 0, 3 and 6.
		searchLayout.rowHeights = new int[] { 0, 5 };
		searchLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		searchPanel.setLayout(searchLayout);

		formFooterPanel.setLayout(new BorderLayout());

		// The form pane has no divider and gives all extra space to its first component.
		formPane.setResizeWeight(1.0);
		formPane.setDividerSize(0);

		// The list table opens at about ten row heights square.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));

		GridBagLayout filterModeLayout = new GridBagLayout();
		filterModeLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		filterModeLayout.rowHeights = new int[] { 0, 5 };
		filterModeLayout.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0 };
		filterModeLayout.rowWeights = new double[] { 0.0, 1.0 };
		filterModePanel.setLayout(filterModeLayout);
		unitHierFilterLabel = new JLabel();
		filterModePanel.add(unitHierFilterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		unitHierFilterLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		unitHierFilterCombo = new JComboBox<>();
		filterModePanel.add(unitHierFilterCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The prototype value of eight 'A's fixes the combo width regardless of its items, so long
		// entries do not stretch the filter row.
		unitHierFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));

		GridBagLayout filterSimpleLayout = new GridBagLayout();
		filterSimpleLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		filterSimpleLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		filterSimplePanel.setLayout(filterSimpleLayout);

		GridBagLayout masterLayout = new GridBagLayout();
		masterLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 5 };
		masterPanel.setLayout(masterLayout);

		// Code field and find button share one BorderLayout panel, so the button stays flush right
		// of the field inside one grid cell.
		custCodePanel = new JPanel();
		custCodePanel.setName("custCodePanel");
		custCodePanel.setLayout(new BorderLayout());
		masterPanel.add(custCodePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custCodeField = new JdbTextField();
		custCodeField.setColumns(10);
		custCodeField.setDataSet(masterDataSet);
		custCodeField.setColumnName("CUST_CODE");
		custCodePanel.add(custCodeField);
		custCodeButton = new JdbButton();
		custCodeButton.setDataSet(masterDataSet);
		custCodeButton.setColumnName("CUST_CODE");
		custCodeButton.setMargin(new Insets(0, 0, 0, 0));
		custCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		custCodePanel.add(custCodeButton, BorderLayout.EAST);
		custCodeLabel = new JLabel();
		custCodeLabel.setName("custCodeLabel");
		custCodeLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_CODE"));
		masterPanel.add(custCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		custNumLabel = new JLabel();
		custNumLabel.setName("custNumLabel");
		custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
		masterPanel.add(custNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		custNumField = new JdbTextField();
		custNumField.setColumns(10);
		custNumField.setName("custNumField");
		custNumField.setDataSet(masterDataSet);
		custNumField.setColumnName("CUST_NUM");
		masterPanel.add(custNumField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		custNameLabel = new JLabel();
		custNameLabel.setName("custNameLabel");
		custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
		// Name and grade labels use the active-caption colour, which marks them apart from
		// ordinary labels.
		custNameLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(custNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		custNameField = new JdbTextField();
		custNameField.setColumns(10);
		custNameField.setName("custNameField");
		custNameField.setDataSet(masterDataSet);
		custNameField.setColumnName("CUST_NAME");
		masterPanel.add(custNameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		unitHierLabel = new JLabel();
		unitHierLabel.setName("unitHierLabel");
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		masterPanel.add(unitHierLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		unitHierCombo = new JdbComboBox();
		unitHierCombo.setName("unitHierCombo");
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		unitHierCombo.setDataSet(masterDataSet);
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		masterPanel.add(unitHierCombo, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		custTypeLabel = new JLabel();
		custTypeLabel.setName("custTypeLabel");
		custTypeLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_TYPE"));
		masterPanel.add(custTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		custTypeCombo = new JdbComboBox();
		custTypeCombo.setName("custTypeCombo");
		custTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		custTypeCombo.setDataSet(masterDataSet);
		custTypeCombo.setColumnName("CUST_TYPE_DESC");
		masterPanel.add(custTypeCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		custStatusLabel = new JLabel();
		custStatusLabel.setName("custStatusLabel");
		custStatusLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_STATUS"));
		masterPanel.add(custStatusLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		custStatusCombo = new JdbComboBox();
		custStatusCombo.setName("custStatusCombo");
		custStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		custStatusCombo.setDataSet(masterDataSet);
		custStatusCombo.setColumnName("CUST_STATUS_DESC");
		masterPanel.add(custStatusCombo, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		imagePanel = new JPanel();
		imagePanel.setName("imagePanel");
		imagePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		imagePanel.setLayout(new BorderLayout());
		// The image panel spans rows 0-4 in column 7, beside the code, name and type rows.
		masterPanel.add(imagePanel, new GridBagConstraints(7, 0, 1, 5, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		imagePanel.add(imageLabel);

		masterExtraPane = new JTabbedPane();
		masterExtraPane.setName("masterExtraPane");
		// The tab pane spans columns 1-7 on row 6 and takes both weights, so it absorbs all
		// resizing of the master panel.
		masterPanel.add(masterExtraPane, new GridBagConstraints(1, 6, 7, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * 基本信息
		 */
		basicPanel = new JPanel();
		basicPanel.setName("basicPanel");
		GridBagLayout basicLayout = new GridBagLayout();
		basicLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		basicLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		basicPanel.setLayout(basicLayout);
		masterExtraPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null);

		surnameLabel = new JLabel();
		surnameLabel.setName("surnameLabel");
		surnameLabel.setText(DataModel.getDefault().getLabel("CUST.SURNAME"));
		basicPanel.add(surnameLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		surnameField = new JdbTextField();
		surnameField.setColumns(10);
		surnameField.setName("surnameField");
		surnameField.setDataSet(masterDataSet);
		surnameField.setColumnName("SURNAME");
		basicPanel.add(surnameField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		givenNameLabel = new JLabel();
		givenNameLabel.setName("givenNameLabel");
		givenNameLabel.setText(DataModel.getDefault().getLabel("CUST.GIVEN_NAME"));
		basicPanel.add(givenNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		givenNameField = new JdbTextField();
		givenNameField.setColumns(10);
		givenNameField.setName("givenNameField");
		givenNameField.setDataSet(masterDataSet);
		givenNameField.setColumnName("GIVEN_NAME");
		basicPanel.add(givenNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		genderLabel = new JLabel();
		genderLabel.setName("genderLabel");
		genderLabel.setText(DataModel.getDefault().getLabel("CUST.GENDER"));
		basicPanel.add(genderLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		genderCombo = new JdbComboBox();
		genderCombo.setName("genderCombo");
		genderCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		genderCombo.setDataSet(masterDataSet);
		genderCombo.setColumnName("GENDER_DESC");
		basicPanel.add(genderCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		seqNumLabel = new JLabel();
		seqNumLabel.setName("seqNumLabel");
		seqNumLabel.setText(DataModel.getDefault().getLabel("CUST.SEQ_NUM"));
		basicPanel.add(seqNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		seqNumField = new JdbTextField();
		seqNumField.setColumns(10);
		seqNumField.setName("seqNumField");
		seqNumField.setDataSet(masterDataSet);
		seqNumField.setColumnName("SEQ_NUM");
		basicPanel.add(seqNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		idTypeLabel = new JLabel();
		idTypeLabel.setName("idTypeLabel");
		idTypeLabel.setText(DataModel.getDefault().getLabel("CUST.ID_TYPE"));
		basicPanel.add(idTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		idTypeCombo = new JdbComboBox();
		idTypeCombo.setName("idTypeCombo");
		idTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		idTypeCombo.setDataSet(masterDataSet);
		idTypeCombo.setColumnName("ID_TYPE_DESC");
		basicPanel.add(idTypeCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		idNumLabel = new JLabel();
		idNumLabel.setName("idNumLabel");
		idNumLabel.setText(DataModel.getDefault().getLabel("CUST.ID_NUM"));
		basicPanel.add(idNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		idNumField = new JdbTextField();
		idNumField.setColumns(10);
		idNumField.setName("idNumField");
		idNumField.setDataSet(masterDataSet);
		idNumField.setColumnName("ID_NUM");
		basicPanel.add(idNumField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ctrlUnitCodeLabel = new JLabel();
		ctrlUnitCodeLabel.setName("ctrlUnitCodeLabel");
		ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
		basicPanel.add(ctrlUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ctrlUnitCodeField = new JdbTextField();
		ctrlUnitCodeField.setColumns(10);
		ctrlUnitCodeField.setName("ctrlUnitCodeField");
		ctrlUnitCodeField.setEditable(false);
		ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
		ctrlUnitCodeField.setDataSet(masterDataSet);
		basicPanel.add(ctrlUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 名称
		 */
		ctrlUnitNameLabel = new JLabel();
		ctrlUnitNameLabel.setName("ctrlUnitNameLabel");
		ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
		basicPanel.add(ctrlUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ctrlUnitNameField = new JdbTextField();
		ctrlUnitNameField.setColumns(10);
		ctrlUnitNameField.setName("ctrlUnitNameField");
		ctrlUnitNameField.setEditable(false);
		ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
		ctrlUnitNameField.setDataSet(masterDataSet);
		basicPanel.add(ctrlUnitNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		sharedLabel = new JLabel();
		sharedLabel.setName("sharedLabel");
		sharedLabel.setText(DataModel.getDefault().getLabel("CUST.SHARED"));
		basicPanel.add(sharedLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		sharedCombo = new JdbComboBox();
		sharedCombo.setName("sharedCombo");
		sharedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		sharedCombo.setDataSet(masterDataSet);
		sharedCombo.setColumnName("SHARED_DESC");
		basicPanel.add(sharedCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		inputCodeLabel = new JLabel();
		inputCodeLabel.setName("inputCodeLabel");
		inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.INPUT_CODE"));
		basicPanel.add(inputCodeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		inputCodeField = new JdbTextField();
		inputCodeField.setColumns(10);
		inputCodeField.setName("inputCodeField");
		inputCodeField.setDataSet(masterDataSet);
		inputCodeField.setColumnName("INPUT_CODE");
		// This label is linked to its field, so its mnemonic and accessibility point at the
		// input-code field.
		inputCodeLabel.setLabelFor(inputCodeField);
		basicPanel.add(inputCodeField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		prsnlStatusLabel = new JLabel();
		prsnlStatusLabel.setName("prsnlStatusLabel");
		prsnlStatusLabel.setText(DataModel.getDefault().getLabel("CUST.PRSNL_STATUS"));
		basicPanel.add(prsnlStatusLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		prsnlStatusCombo = new JdbComboBox();
		prsnlStatusCombo.setName("prsnlStatusCombo");
		prsnlStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		prsnlStatusCombo.setDataSet(masterDataSet);
		prsnlStatusCombo.setColumnName("PRSNL_STATUS_DESC");
		basicPanel.add(prsnlStatusCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 占位面板
		 */
		basicPaddingPanel = new JPanel();
		basicPaddingPanel.setName("basicPaddingPanel");
		basicPaddingPanel.setLayout(new BorderLayout());
		// Each tab ends with a padding panel that takes the spare height, keeping the real rows
		// packed at the top.
		basicPanel.add(basicPaddingPanel, new GridBagConstraints(1, 12, 5, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		/**
		 * 联系方式面板
		 */
		contactPanel = new JPanel();
		contactPanel.setName("contactPanel");
		GridBagLayout contactLayout = new GridBagLayout();
		contactLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		contactLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		contactPanel.setLayout(contactLayout);
		masterExtraPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactPanel, null);

		officeNumLabel = new JLabel();
		officeNumLabel.setName("officeNumLabel");
		officeNumLabel.setText(DataModel.getDefault().getLabel("CUST.OFFICE_NUM"));
		contactPanel.add(officeNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		officeNumField = new JdbTextField();
		officeNumField.setColumns(10);
		officeNumField.setName("officeNumField");
		officeNumField.setDataSet(masterDataSet);
		officeNumField.setColumnName("OFFICE_NUM");
		contactPanel.add(officeNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		mobileNumLabel = new JLabel();
		mobileNumLabel.setName("mobileNumLabel");
		mobileNumLabel.setText(DataModel.getDefault().getLabel("CUST.MOBILE_NUM"));
		contactPanel.add(mobileNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mobileNumField = new JdbTextField();
		mobileNumField.setColumns(10);
		mobileNumField.setName("mobileNumField");
		mobileNumField.setDataSet(masterDataSet);
		mobileNumField.setColumnName("MOBILE_NUM");
		contactPanel.add(mobileNumField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		homeNumLabel = new JLabel();
		homeNumLabel.setName("homeNumLabel");
		homeNumLabel.setText(DataModel.getDefault().getLabel("CUST.HOME_NUM"));
		contactPanel.add(homeNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		homeNumField = new JdbTextField();
		homeNumField.setColumns(10);
		homeNumField.setName("homeNumField");
		homeNumField.setDataSet(masterDataSet);
		homeNumField.setColumnName("HOME_NUM");
		contactPanel.add(homeNumField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		faxNumLabel = new JLabel();
		faxNumLabel.setName("faxNumLabel");
		faxNumLabel.setText(DataModel.getDefault().getLabel("CUST.FAX_NUM"));
		contactPanel.add(faxNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		faxNumField = new JdbTextField();
		faxNumField.setColumns(10);
		faxNumField.setName("faxNumField");
		faxNumField.setDataSet(masterDataSet);
		faxNumField.setColumnName("FAX_NUM");
		contactPanel.add(faxNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		emailAddrLabel = new JLabel();
		emailAddrLabel.setName("emailAddrLabel");
		emailAddrLabel.setText(DataModel.getDefault().getLabel("CUST.EMAIL_ADDR"));
		contactPanel.add(emailAddrLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		emailAddrField = new JdbTextField();
		emailAddrField.setColumns(10);
		emailAddrField.setName("emailAddrField");
		emailAddrField.setDataSet(masterDataSet);
		emailAddrField.setColumnName("EMAIL_ADDR");
		contactPanel.add(emailAddrField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		imIdLabel = new JLabel();
		imIdLabel.setName("imIdLabel");
		imIdLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.IM_ID"));
		contactPanel.add(imIdLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		imIdField = new JdbTextField();
		imIdField.setColumns(10);
		imIdField.setName("imIdField");
		imIdField.setDataSet(masterDataSet);
		imIdField.setColumnName("IM_ID");
		contactPanel.add(imIdField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		postCodeLabel = new JLabel();
		postCodeLabel.setName("postCodeLabel");
		postCodeLabel.setText(DataModel.getDefault().getLabel("CUST.POSTCODE"));
		contactPanel.add(postCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		postCodeField = new JdbTextField();
		postCodeField.setColumns(10);
		postCodeField.setName("postCodeField");
		postCodeField.setDataSet(masterDataSet);
		postCodeField.setColumnName("POSTCODE");
		contactPanel.add(postCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		provinceLabel = new JLabel();
		provinceLabel.setName("provinceLabel");
		provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
		contactPanel.add(provinceLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		provinceField = new JdbTextField();
		provinceField.setName("provinceField");
		provinceField.setDataSet(masterDataSet);
		provinceField.setColumnName("PROVINCE");
		contactPanel.add(provinceField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		cityLabel = new JLabel();
		cityLabel.setName("cityLabel");
		cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
		contactPanel.add(cityLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cityField = new JdbTextField();
		cityField.setName("cityField");
		cityField.setDataSet(masterDataSet);
		cityField.setColumnName("CITY");
		contactPanel.add(cityField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		districtLabel = new JLabel();
		districtLabel.setName("districtLabel");
		districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
		contactPanel.add(districtLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		districtField = new JdbTextField();
		districtField.setName("districtField");
		districtField.setDataSet(masterDataSet);
		districtField.setColumnName("DISTRICT");
		contactPanel.add(districtField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		addressLabel = new JLabel();
		addressLabel.setName("addressLabel");
		addressLabel.setText(DataModel.getDefault().getLabel("CUST.ADDRESS"));
		contactPanel.add(addressLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		addressPanel = new JPanel();
		addressPanel.setName("addressPanel");
		addressPanel.setLayout(new BorderLayout());
		contactPanel.add(addressPanel, new GridBagConstraints(2, 11, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		addressField = new JdbTextField();
		addressField.setColumns(10);
		addressField.setDataSet(masterDataSet);
		addressField.setColumnName("ADDRESS");
		addressPanel.add(addressField);
		addressButton = new JdbButton();
		addressButton.setDataSet(masterDataSet);
		addressButton.setColumnName("ADDRESS");
		addressButton.setMargin(new Insets(0, 0, 0, 0));
		addressButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		addressPanel.add(addressButton, BorderLayout.EAST);

		/**
		 * 占位panel
		 */
		contactPaddingPanel = new JPanel();
		contactPaddingPanel.setName("contactPaddingPanel");
		contactPanel.add(contactPaddingPanel, new GridBagConstraints(1, 12, 5, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 客户信息面板
		 */
		custMsgPanel = new JPanel();
		custMsgPanel.setName("custMsgPanel");
		GridBagLayout custMsgLayout = new GridBagLayout();
		// Twenty-three rows: eleven content rows at odd indexes 1-21, separated by spacers. Row 22
		// is the padding row, so adding a field means extending this array.
		custMsgLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				5 };
		custMsgLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		custMsgPanel.setLayout(custMsgLayout);
		masterExtraPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("CUST")), null, custMsgPanel, null);

		birthdayLabel = new JLabel();
		birthdayLabel.setName("birthdayLabel");
		birthdayLabel.setText(DataModel.getDefault().getLabel("CUST.BIRTHDAY"));
		custMsgPanel.add(birthdayLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		birthdayPicker = new JdbDatePicker();
		birthdayPicker.setName("birthdayPicker");
		birthdayPicker.setDataSet(masterDataSet);
		birthdayPicker.setColumnName("BIRTHDAY");
		custMsgPanel.add(birthdayPicker, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		lnrBhdtLabel = new JLabel();
		lnrBhdtLabel.setName("lnrBhdtLabel");
		lnrBhdtLabel.setText(DataModel.getDefault().getLabel("CUST.LNR_BHDT"));
		custMsgPanel.add(lnrBhdtLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		lnrBhdtPanel = new JPanel();
		lnrBhdtPanel.setName("lnrBhdtPanel");
		lnrBhdtPanel.setLayout(new BorderLayout());
		custMsgPanel.add(lnrBhdtPanel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		lnrBhdtField = new JdbTextField();
		lnrBhdtField.setColumns(10);
		// Read-only because the value is calculated from the birthday. The adjacent button edits
		// BIRTHDAY, not this column.
		lnrBhdtField.setEditable(false);
		lnrBhdtField.setDataSet(masterDataSet);
		lnrBhdtField.setColumnName("LNR_BHDT_DESC");
		lnrBhdtPanel.add(lnrBhdtField, BorderLayout.CENTER);
		birthdayFindButton = new JdbButton();
		birthdayFindButton.setDataSet(masterDataSet);
		birthdayFindButton.setColumnName("BIRTHDAY");
		birthdayFindButton.setMargin(new Insets(0, 0, 0, 0));
		birthdayFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		lnrBhdtPanel.add(birthdayFindButton, BorderLayout.EAST);

		bhdyCalLabel = new JLabel();
		bhdyCalLabel.setName("bhdyCalLabel");
		bhdyCalLabel.setText(DataModel.getDefault().getLabel("CUST.BHDY_CAL"));
		custMsgPanel.add(bhdyCalLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		bhdyCalCombo = new JdbComboBox();
		bhdyCalCombo.setName("bhdyCalCombo");
		bhdyCalCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		bhdyCalCombo.setDataSet(masterDataSet);
		bhdyCalCombo.setColumnName("BHDY_CAL_DESC");
		custMsgPanel.add(bhdyCalCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		occupationLabel = new JLabel();
		occupationLabel.setName("occupationLabel");
		occupationLabel.setText(DataModel.getDefault().getLabel("CUST.OCCUPATION"));
		custMsgPanel.add(occupationLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		occupationCombo = new JdbComboBox();
		occupationCombo.setName("occupationCombo");
		occupationCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		occupationCombo.setDataSet(masterDataSet);
		occupationCombo.setColumnName("OCCUPATION_DESC");
		custMsgPanel.add(occupationCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		acadDegLabel = new JLabel();
		acadDegLabel.setName("acadDegLabel");
		acadDegLabel.setText(DataModel.getDefault().getLabel("CUST.ACAD_DEG"));
		custMsgPanel.add(acadDegLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		acadDegCombo = new JdbComboBox();
		acadDegCombo.setName("acadDegCombo");
		acadDegCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		acadDegCombo.setDataSet(masterDataSet);
		acadDegCombo.setColumnName("ACAD_DEG_DESC");
		custMsgPanel.add(acadDegCombo, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		jobPosLabel = new JLabel();
		jobPosLabel.setName("jobPosLabel");
		jobPosLabel.setText(DataModel.getDefault().getLabel("CUST.JOB_POS"));
		custMsgPanel.add(jobPosLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jobPosCombo = new JdbComboBox();
		jobPosCombo.setName("jobPosCombo");
		jobPosCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		jobPosCombo.setDataSet(masterDataSet);
		jobPosCombo.setEditable(true);
		jobPosCombo.setColumnName("JOB_POS");
		custMsgPanel.add(jobPosCombo, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		stationLabel = new JLabel();
		stationLabel.setName("stationLabel");
		stationLabel.setText(DataModel.getDefault().getLabel("CUST.STATION"));
		custMsgPanel.add(stationLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		stationCombo = new JdbComboBox();
		stationCombo.setName("stationCombo");
		stationCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		stationCombo.setDataSet(masterDataSet);
		stationCombo.setEditable(true);
		stationCombo.setColumnName("STATION");
		custMsgPanel.add(stationCombo, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		companyLabel = new JLabel();
		companyLabel.setName("companyLabel");
		companyLabel.setText(DataModel.getDefault().getLabel("CUST.COMPANY"));
		custMsgPanel.add(companyLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		companyField = new JdbTextField();
		companyField.setColumns(10);
		companyField.setName("companyField");
		companyField.setDataSet(masterDataSet);
		companyField.setColumnName("COMPANY");
		custMsgPanel.add(companyField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		incLvlLabel = new JLabel();
		incLvlLabel.setName("incLvlLabel");
		incLvlLabel.setText(DataModel.getDefault().getLabel("CUST.INC_LVL"));
		custMsgPanel.add(incLvlLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		incLvlCombo = new JdbComboBox();
		incLvlCombo.setName("incLvlCombo");
		incLvlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		incLvlCombo.setDataSet(masterDataSet);
		incLvlCombo.setColumnName("INC_LVL_DESC");
		custMsgPanel.add(incLvlCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		cstLvlLabel = new JLabel();
		cstLvlLabel.setName("cstLvlLabel");
		cstLvlLabel.setText(DataModel.getDefault().getLabel("CUST.CST_LVL"));
		custMsgPanel.add(cstLvlLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cstLvlCombo = new JdbComboBox();
		cstLvlCombo.setName("cstLvlCombo");
		cstLvlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		cstLvlCombo.setColumnName("CST_LVL_DESC");
		cstLvlCombo.setDataSet(masterDataSet);
		custMsgPanel.add(cstLvlCombo, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ccrLvlLabel = new JLabel();
		ccrLvlLabel.setName("ccrLvlLabel");
		ccrLvlLabel.setText(DataModel.getDefault().getLabel("CUST.CCR_LVL"));
		custMsgPanel.add(ccrLvlLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ccrLvlCombo = new JdbComboBox();
		ccrLvlCombo.setName("ccrLvlCombo");
		ccrLvlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		ccrLvlCombo.setColumnName("CCR_LVL_DESC");
		ccrLvlCombo.setDataSet(masterDataSet);
		custMsgPanel.add(ccrLvlCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		smsEnabledLabel = new JLabel();
		smsEnabledLabel.setName("smsEnabledLabel");
		smsEnabledLabel.setText(DataModel.getDefault().getLabel("CUST.SMS_ENABLED"));
		custMsgPanel.add(smsEnabledLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		smsEnabledCombo = new JdbComboBox();
		smsEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		smsEnabledCombo.setName("smsEnabledCombo");
		smsEnabledCombo.setDataSet(masterDataSet);
		smsEnabledCombo.setColumnName("SMS_ENABLED_DESC");
		custMsgPanel.add(smsEnabledCombo, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		impDate1Label = new JLabel();
		impDate1Label.setName("impDate1Label");
		impDate1Label.setText(DataModel.getDefault().getLabel("CUST.DAY_1"));
		custMsgPanel.add(impDate1Label, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		impDate1Picker = new JdbDatePicker();
		impDate1Picker.setName("impDate1Picker");
		impDate1Picker.setColumnName("DAY_1");
		impDate1Picker.setDataSet(masterDataSet);
		custMsgPanel.add(impDate1Picker, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		impDate2Label = new JLabel();
		impDate2Label.setName("impDate2Label");
		impDate2Label.setText(DataModel.getDefault().getLabel("CUST.DAY_2"));
		custMsgPanel.add(impDate2Label, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		impDate2Picker = new JdbDatePicker();
		impDate2Picker.setName("impDate2Picker");
		impDate2Picker.setColumnName("DAY_2");
		impDate2Picker.setDataSet(masterDataSet);
		custMsgPanel.add(impDate2Picker, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		area1Label = new JLabel();
		area1Label.setName("area1Label");
		area1Label.setText(DataModel.getDefault().getLabel("CUST.AREA_1"));
		custMsgPanel.add(area1Label, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		area1Combo = new JdbComboBox();
		area1Combo.setName("area1Combo");
		area1Combo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		area1Combo.setColumnName("AREA_1");
		area1Combo.setDataSet(masterDataSet);
		area1Combo.setEditable(true);
		custMsgPanel.add(area1Combo, new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		area2Label = new JLabel();
		area2Label.setName("area2Label");
		area2Label.setText(DataModel.getDefault().getLabel("CUST.AREA_2"));
		custMsgPanel.add(area2Label, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		area2Combo = new JdbComboBox();
		area2Combo.setName("area2Combo");
		area2Combo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		area2Combo.setColumnName("AREA_2");
		area2Combo.setDataSet(masterDataSet);
		area2Combo.setEditable(true);
		custMsgPanel.add(area2Combo, new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		itdrNumLabel = new JLabel();
		itdrNumLabel.setName("itdrNumLabel");
		itdrNumLabel.setText(DataModel.getDefault().getLabel("ITDR.ITDR_NUM"));
		custMsgPanel.add(itdrNumLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		itdrNumPanel = new JPanel();
		itdrNumPanel.setName("itdrNumPanel");
		itdrNumPanel.setLayout(new BorderLayout());
		custMsgPanel.add(itdrNumPanel, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		itdrNumField = new JdbTextField();
		itdrNumField.setColumns(10);
		itdrNumField.setDataSet(masterDataSet);
		itdrNumField.setColumnName("ITDR_NUM");
		itdrNumPanel.add(itdrNumField);

		itdrNumButton = new JdbButton();
		itdrNumButton.setMargin(new Insets(0, 0, 0, 0));
		itdrNumButton.setDataSet(masterDataSet);
		itdrNumButton.setColumnName("ITDR_NUM");
		itdrNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		itdrNumPanel.add(itdrNumButton, BorderLayout.EAST);

		itdrNameLabel = new JLabel();
		itdrNameLabel.setName("itdrNameLabel");
		itdrNameLabel.setText(DataModel.getDefault().getLabel("ITDR.ITDR_NAME"));
		custMsgPanel.add(itdrNameLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		itdrNameField = new JdbTextField();
		itdrNameField.setColumns(10);
		itdrNameField.setName("itdrNameField");
		itdrNameField.setEditable(false);
		itdrNameField.setDataSet(masterDataSet);
		itdrNameField.setColumnName("ITDR_NAME");
		custMsgPanel.add(itdrNameField, new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		regDateLabel = new JLabel();
		regDateLabel.setName("regDateLabel");
		regDateLabel.setText(DataModel.getDefault().getLabel("CUST.REG_DATE"));
		custMsgPanel.add(regDateLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		regDatePicker = new JdbDatePicker();
		regDatePicker.setName("regDatePicker");
		regDatePicker.setDataSet(masterDataSet);
		regDatePicker.setColumnName("REG_DATE");
		custMsgPanel.add(regDatePicker, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		slpDateLabel = new JLabel();
		slpDateLabel.setName("slpDateLabel");
		slpDateLabel.setText(DataModel.getDefault().getLabel("CUST.SLP_DATE"));
		custMsgPanel.add(slpDateLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		slpDateField = new JdbTextField();
		slpDateField.setColumns(10);
		slpDateField.setName("slpDateField");
		slpDateField.setEditable(false);
		slpDateField.setDataSet(masterDataSet);
		slpDateField.setColumnName("SLP_DATE");
		custMsgPanel.add(slpDateField, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		exCustTypeLabel = new JLabel();
		exCustTypeLabel.setName("exCustTypeLabel");
		exCustTypeLabel.setText(DataModel.getDefault().getLabel("EX_CUST_DEF.EX_CUST_TYPE"));
		custMsgPanel.add(exCustTypeLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		exCustTypePanel = new JPanel();
		exCustTypePanel.setLayout(new BorderLayout());
		custMsgPanel.add(exCustTypePanel, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		exCustTypeCombo = new JdbComboBox();
		exCustTypeCombo.setName("exCustTypeCombo");
		exCustTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		exCustTypeCombo.setDataSet(masterDataSet);
		exCustTypeCombo.setColumnName("EX_CUST_TYPE_DESC");
		exCustTypePanel.add(exCustTypeCombo);
		exCustTypeButton = new JdbButton();
		exCustTypeButton.setDataSet(masterDataSet);
		exCustTypeButton.setColumnName("EX_CUST_TYPE");
		exCustTypeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		exCustTypeButton.setMargin(new Insets(0, 0, 0, 0));
		exCustTypePanel.add(exCustTypeButton, BorderLayout.EAST);

		/**
		 * 占位panel
		 */
		custMsgPaddingPanel = new JPanel();
		custMsgPaddingPanel.setName("custMsgPaddingPanel");
		custMsgPaddingPanel.setLayout(new BorderLayout());
		custMsgPanel.add(custMsgPaddingPanel, new GridBagConstraints(1, 22, 1, 1, 0.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 客户服务信息面板
		 */
		custSvcPanel = new JPanel();
		custSvcPanel.setName("custSvcPanel");
		GridBagLayout custSvcLayout = new GridBagLayout();
		// Every slot here has a 5-pixel minimum rather than 0. Content still sits at odd rows and
		// columns 1-2 and 4-5, and row 8 holds the padding panel.
		custSvcLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
		custSvcLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		custSvcPanel.setLayout(custSvcLayout);
		masterExtraPane.addTab(DataModel.getDefault().getCaption("SERVICE"), null, custSvcPanel, null);

		regUnitCodeLabel = new JLabel();
		regUnitCodeLabel.setName("regUnitCodeLabel");
		regUnitCodeLabel.setText(DataModel.getDefault().getLabel("REG_UNIT.REG_UNIT_CODE"));
		custSvcPanel.add(regUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		regUnitCodeField = new JdbTextField();
		regUnitCodeField.setColumns(10);
		regUnitCodeField.setName("regUnitCodeField");
		regUnitCodeField.setEditable(false);
		regUnitCodeField.setDataSet(masterDataSet);
		regUnitCodeField.setColumnName("REG_UNIT_CODE");
		custSvcPanel.add(regUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		regUnitNameLabel = new JLabel();
		regUnitNameLabel.setName("regUnitNameLabel");
		regUnitNameLabel.setText(DataModel.getDefault().getLabel("REG_UNIT.REG_UNIT_NAME"));
		custSvcPanel.add(regUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		regUnitNameField = new JdbTextField();
		regUnitNameField.setColumns(10);
		regUnitNameField.setName("regUnitNameField");
		regUnitNameField.setEditable(false);
		regUnitNameField.setDataSet(masterDataSet);
		regUnitNameField.setColumnName("REG_UNIT_NAME");
		custSvcPanel.add(regUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		bookerCodeLabel = new JLabel();
		bookerCodeLabel.setName("bookerCodeLabel");
		bookerCodeLabel.setText(DataModel.getDefault().getLabel("BOOKER.BOOKER_CODE"));
		custSvcPanel.add(bookerCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bookerCodePanel = new JPanel();
		bookerCodePanel.setName("bookerCodePanel");
		bookerCodePanel.setLayout(new BorderLayout());
		custSvcPanel.add(bookerCodePanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		bookerCodeField = new JdbTextField();
		bookerCodeField.setColumns(10);
		bookerCodeField.setDataSet(masterDataSet);
		bookerCodeField.setColumnName("BOOKER_CODE");
		bookerCodePanel.add(bookerCodeField);
		bookerCodeButton = new JdbButton();
		bookerCodeButton.setDataSet(masterDataSet);
		bookerCodeButton.setColumnName("BOOKER_CODE");
		bookerCodeButton.setMargin(new Insets(0, 0, 0, 0));
		bookerCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		bookerCodePanel.add(bookerCodeButton, BorderLayout.EAST);

		bookerNameLabel = new JLabel();
		bookerNameLabel.setName("bookerNameLabel");
		bookerNameLabel.setText(DataModel.getDefault().getLabel("BOOKER.BOOKER_NAME"));
		custSvcPanel.add(bookerNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bookerNameField = new JdbTextField();
		bookerNameField.setColumns(10);
		bookerNameField.setName("bookerNameField");
		bookerNameField.setEditable(false);
		bookerNameField.setDataSet(masterDataSet);
		bookerNameField.setColumnName("BOOKER_NAME");
		custSvcPanel.add(bookerNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		svUnitCodeLabel = new JLabel();
		svUnitCodeLabel.setName("svUnitCodeLabel");
		svUnitCodeLabel.setText(DataModel.getDefault().getLabel("SV_UNIT.SV_UNIT_CODE"));
		custSvcPanel.add(svUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		svUnitCodePanel = new JPanel();
		svUnitCodePanel.setName("svUnitCodePanel");
		svUnitCodePanel.setLayout(new BorderLayout());
		custSvcPanel.add(svUnitCodePanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		svUnitCodeField = new JdbTextField();
		svUnitCodeField.setColumns(10);
		svUnitCodeField.setDataSet(masterDataSet);
		svUnitCodeField.setColumnName("SV_UNIT_CODE");
		svUnitCodePanel.add(svUnitCodeField, BorderLayout.CENTER);
		svUnitCodeButton = new JdbButton();
		svUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
		svUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		svUnitCodeButton.setDataSet(masterDataSet);
		svUnitCodeButton.setColumnName("SV_UNIT_CODE");
		svUnitCodePanel.add(svUnitCodeButton, BorderLayout.EAST);

		svUnitNameLabel = new JLabel();
		svUnitNameLabel.setName("svUnitNameLabel");
		svUnitNameLabel.setText(DataModel.getDefault().getLabel("SV_UNIT.SV_UNIT_NAME"));
		custSvcPanel.add(svUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		svUnitNameField = new JdbTextField();
		svUnitNameField.setColumns(10);
		svUnitNameField.setName("svUnitNameField");
		svUnitNameField.setEditable(false);
		svUnitNameField.setDataSet(masterDataSet);
		svUnitNameField.setColumnName("SV_UNIT_NAME");
		custSvcPanel.add(svUnitNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		waiterCodeLabel = new JLabel();
		waiterCodeLabel.setName("waiterCodeLabel");
		waiterCodeLabel.setText(DataModel.getDefault().getLabel("WAITER.WAITER_CODE"));
		custSvcPanel.add(waiterCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		waiterCodePanel = new JPanel();
		waiterCodePanel.setName("waiterCodePanel");
		waiterCodePanel.setLayout(new BorderLayout());
		custSvcPanel.add(waiterCodePanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		waiterCodeField = new JdbTextField();
		waiterCodeField.setColumns(10);
		waiterCodeField.setDataSet(masterDataSet);
		waiterCodeField.setColumnName("WAITER_CODE");
		waiterCodePanel.add(waiterCodeField);
		waiterCodeButton = new JdbButton();
		waiterCodeButton.setDataSet(masterDataSet);
		waiterCodeButton.setColumnName("WAITER_CODE");
		waiterCodeButton.setMargin(new Insets(0, 0, 0, 0));
		waiterCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		waiterCodePanel.add(waiterCodeButton, BorderLayout.EAST);

		waiterNameLabel = new JLabel();
		waiterNameLabel.setName("waiterNameLabel");
		waiterNameLabel.setText(DataModel.getDefault().getLabel("WAITER.WAITER_NAME"));
		custSvcPanel.add(waiterNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		waiterNameField = new JdbTextField();
		waiterNameField.setColumns(10);
		waiterNameField.setName("waiterNameField");
		waiterNameField.setEditable(false);
		waiterNameField.setDataSet(masterDataSet);
		waiterNameField.setColumnName("WAITER_NAME");
		custSvcPanel.add(waiterNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 占位panel
		 */
		custSvcPaddingPanel = new JPanel();
		custSvcPaddingPanel.setName("custSvcPaddingPanel");
		custSvcPaddingPanel.setLayout(new BorderLayout());
		custSvcPanel.add(custSvcPaddingPanel, new GridBagConstraints(1, 8, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 消费信息面板
		 */
		consumptionPanel = new JPanel();
		consumptionPanel.setName("consumptionanel");
		GridBagLayout consumptionLayout = new GridBagLayout();
		consumptionLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		consumptionLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		consumptionPanel.setLayout(consumptionLayout);
		masterExtraPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("CONSUMPTION")), null, consumptionPanel, null);

		cstAddUpLabel = new JLabel();
		cstAddUpLabel.setName("cstAddUpLabel");
		cstAddUpLabel.setText(DataModel.getDefault().getLabel("CUST.CST_ADD_UP"));
		consumptionPanel.add(cstAddUpLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cstAddUpField = new JdbTextField();
		cstAddUpField.setColumns(10);
		cstAddUpField.setName("cstAddUpField");
		cstAddUpField.setEditable(false);
		cstAddUpField.setDataSet(masterDataSet);
		cstAddUpField.setColumnName("CST_ADD_UP");
		consumptionPanel.add(cstAddUpField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		pntAddUpLabel = new JLabel();
		pntAddUpLabel.setName("pntAddUpLabel");
		pntAddUpLabel.setText(DataModel.getDefault().getLabel("CUST.PNT_ADD_UP"));
		consumptionPanel.add(pntAddUpLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		pntAddUpField = new JdbTextField();
		pntAddUpField.setColumns(10);
		pntAddUpField.setName("pntAddUpField");
		pntAddUpField.setEditable(false);
		pntAddUpField.setDataSet(masterDataSet);
		pntAddUpField.setColumnName("PNT_ADD_UP");
		consumptionPanel.add(pntAddUpField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		lastTxValLabel = new JLabel();
		lastTxValLabel.setName("pntAvlLabel");
		lastTxValLabel.setText(DataModel.getDefault().getLabel("CUST.LAST_TX_VAL"));
		consumptionPanel.add(lastTxValLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		lastTxValField = new JdbTextField();
		lastTxValField.setColumns(10);
		lastTxValField.setName("lastTxValField");
		lastTxValField.setEditable(false);
		lastTxValField.setDataSet(masterDataSet);
		lastTxValField.setColumnName("LAST_TX_VAL");
		consumptionPanel.add(lastTxValField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		lastTxDateLabel = new JLabel();
		lastTxDateLabel.setName("lastTxDateLabel");
		lastTxDateLabel.setText(DataModel.getDefault().getLabel("CUST.LAST_TX_DATE"));
		consumptionPanel.add(lastTxDateLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		lastTxDateField = new JdbTextField();
		lastTxDateField.setColumns(10);
		lastTxDateField.setName("lastTxDateField");
		lastTxDateField.setEditable(false);
		lastTxDateField.setDataSet(masterDataSet);
		lastTxDateField.setColumnName("LAST_TX_DATE");
		consumptionPanel.add(lastTxDateField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		pntAvlLabel = new JLabel();
		pntAvlLabel.setName("lastTxValLabel");
		pntAvlLabel.setText(DataModel.getDefault().getLabel("CUST.PNT_AVL"));
		consumptionPanel.add(pntAvlLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		pntAvlField = new JdbTextField();
		pntAvlField.setColumns(10);
		pntAvlField.setName("pntAvlField");
		pntAvlField.setEditable(false);
		pntAvlField.setDataSet(masterDataSet);
		pntAvlField.setColumnName("PNT_AVL");
		consumptionPanel.add(pntAvlField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		txFreqLabel = new JLabel();
		txFreqLabel.setName("txFreqLabel");
		txFreqLabel.setText(DataModel.getDefault().getLabel("CUST.TX_FREQ"));
		consumptionPanel.add(txFreqLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		txFreqField = new JdbTextField();
		txFreqField.setColumns(10);
		txFreqField.setName("txFreqField");
		txFreqField.setEditable(false);
		txFreqField.setDataSet(masterDataSet);
		txFreqField.setColumnName("TX_FREQ");
		consumptionPanel.add(txFreqField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ratingDateLabel = new JLabel();
		ratingDateLabel.setName("ratingDateLabel");
		ratingDateLabel.setText(DataModel.getDefault().getLabel("CUST.RATING_DATE"));
		consumptionPanel.add(ratingDateLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ratingDateField = new JdbTextField();
		ratingDateField.setColumns(10);
		ratingDateField.setName("ratingDateField");
		ratingDateField.setEditable(false);
		ratingDateField.setDataSet(masterDataSet);
		ratingDateField.setColumnName("RATING_DATE");
		consumptionPanel.add(ratingDateField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ratingPntLabel = new JLabel();
		ratingPntLabel.setName("ratingPntLabel");
		ratingPntLabel.setText(DataModel.getDefault().getLabel("CUST.RATING_PNT"));
		consumptionPanel.add(ratingPntLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ratingPntField = new JdbTextField();
		ratingPntField.setColumns(10);
		ratingPntField.setName("ratingPntField");
		ratingPntField.setEditable(false);
		ratingPntField.setDataSet(masterDataSet);
		ratingPntField.setColumnName("RATING_PNT");
		consumptionPanel.add(ratingPntField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		custGrdLabel = new JLabel();
		custGrdLabel.setName("custGrdLabel");
		custGrdLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_GRD"));
		custGrdLabel.setForeground(SystemColor.activeCaption);
		consumptionPanel.add(custGrdLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		custGrdCombo = new JdbComboBox();
		custGrdCombo.setName("custGrdCombo");
		custGrdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		custGrdCombo.setDataSet(masterDataSet);
		custGrdCombo.setColumnName("CUST_GRD_NAME");
		consumptionPanel.add(custGrdCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		discRateLabel = new JLabel();
		discRateLabel.setName("discRateLabel");
		discRateLabel.setText(DataModel.getDefault().getLabel("CUST.DISC_RATE"));
		consumptionPanel.add(discRateLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		discRateField = new JdbTextField();
		discRateField.setColumns(10);
		discRateField.setName("discRateField");
		discRateField.setDataSet(masterDataSet);
		discRateField.setColumnName("DISC_RATE");
		discRateField.setEditable(false);
		consumptionPanel.add(discRateField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 占位panel
		 */
		consumptionPaddingPanel = new JPanel();
		consumptionPaddingPanel.setName("consumptionPaddingPanel");
		consumptionPaddingPanel.setLayout(new BorderLayout());
		consumptionPanel.add(consumptionPaddingPanel, new GridBagConstraints(1, 10, 5, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 肖像panel
		 */
		portraitPanel = new JPanel();
		portraitPanel.setName("portraitPanel");
		portraitPanel.setLayout(new BorderLayout());
		masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST.PORTRAIT"), null, portraitPanel, null);

		portraitToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("CUST.PORTRAIT")));
		portraitPanel.add(portraitToolBar, BorderLayout.NORTH);
		portraitToolButtonFirst = new JButton();
		portraitToolButtonFirst.setAction(openPortraitAction);
		portraitToolButtonFirst.setText("");
		portraitToolBar.add(portraitToolButtonFirst);
		portraitToolButtonSecond = new JButton();
		portraitToolButtonSecond.setAction(clearPortraitAction);
		portraitToolButtonSecond.setText("");
		portraitToolBar.add(portraitToolButtonSecond);
		portraitToolButtonThird = new JButton();
		portraitToolButtonThird.setAction(saveAsPortraitAction);
		portraitToolButtonThird.setText("");
		portraitToolBar.add(portraitToolButtonThird);

		portraitPane = new TableScrollPane();
		portraitPane.setName("portraitPane");
		portraitPanel.add(portraitPane);

		portraitLabel = new JdbLabel();
		portraitLabel.setHorizontalAlignment(SwingConstants.CENTER);
		portraitLabel.setVerticalAlignment(SwingConstants.CENTER);
		portraitLabel.setDataSet(portraitDataSet);
		portraitLabel.setColumnNameIcon("PORTRAIT");
		// The portrait label is wrapped in a BorderLayout panel, so the centred image keeps its
		// alignment inside the scroll pane's viewport.
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(portraitLabel);
		portraitPane.setViewportView(panel);

		custEaPanel = new JPanel();
		custEaPanel.setName("custEaPanel");
		custEaPanel.setLayout(new BorderLayout());
		masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST_EA"), null, custEaPanel, null);

		custEaToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("CUST_EA")));
		custEaPanel.add(custEaToolBar, BorderLayout.PAGE_START);

		custEaToolButtonFirst = new JButton();
		custEaToolButtonFirst.setAction(eaNewAction);
		custEaToolButtonFirst.setText("");
		custEaToolBar.add(custEaToolButtonFirst);

		custEaToolButtonSecond = new JButton();
		custEaToolButtonSecond.setAction(eaDeleteAction);
		custEaToolButtonSecond.setText("");
		custEaToolBar.add(custEaToolButtonSecond);

		custEaToolButtonThird = new JButton();
		custEaToolButtonThird.setAction(eaClearAction);
		custEaToolButtonThird.setText("");
		custEaToolBar.add(custEaToolButtonThird);

		custEaToolBar.addSeparator();

		custEaSouthPanel = new JPanel();
		custEaSouthPanel.setLayout(new BorderLayout());
		custEaPanel.add(custEaSouthPanel, BorderLayout.PAGE_END);

		custEaSouthFillPanel = new JPanel();
		custEaSouthPanel.add(custEaSouthFillPanel);

		custEaCountPanel = new JPanel();
		custEaSouthPanel.add(custEaCountPanel, BorderLayout.EAST);

		custEaLineCountLabel = new JLabel();
		custEaLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		custEaCountPanel.add(custEaLineCountLabel);

		custEaLineCountValue = new JLabel();
		// Row-count labels start at "0". They are expected to be updated elsewhere as rows change.
		custEaLineCountValue.setText("0");
		custEaCountPanel.add(custEaLineCountValue);

		custEaTablePane = new TableScrollPane();
		custEaTablePane.setName("eaTablePane");
		custEaPanel.add(custEaTablePane, BorderLayout.CENTER);

		eaTable = new JdbTable();
		eaTable.setName("eaTable");
		eaTable.setDataSet(custEaDataSet);
		// Table panes are sized in row heights: 28 by 5 rows for accounts and cards, 15 by 5 for
		// brands.
		custEaTablePane.setPreferredSize(new Dimension(eaTable.getRowHeight() * 28, eaTable.getRowHeight() * 5));
		custEaTablePane.setViewportView(eaTable);

		/**
		 * 客户项目面板
		 */
		custItemPanel = new JPanel();
		custItemPanel.setName("custItemPanel");
		custItemPanel.setLayout(new BorderLayout());
		masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST_ITEM"), null, custItemPanel, null);

		custItemPane = new JScrollPane();
		custItemPane.setName("custItemPane");
		custItemPanel.add(custItemPane, BorderLayout.CENTER);
		itemTree = new JTree();
		// The tree root is hidden, so only the item groups appear as top-level nodes.
		itemTree.setRootVisible(false);
		itemTree.setVisibleRowCount(10);
		custItemPane.setViewportView(itemTree);

		/**
		 * 客户相关属性信息Panel
		 */
		custAttrPanel = new JPanel();
		custAttrPanel.setName("custAttrPanel");
		masterExtraPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
				DataModel.getDefault().getCaption("CUST")), null, custAttrPanel, null);
		GridBagLayout custAttrLayout = new GridBagLayout();
		custAttrLayout.rowHeights = new int[] { 5, 0, 5 };
		custAttrLayout.columnWidths = new int[] { 5, 0, 5 };
		custAttrPanel.setLayout(custAttrLayout);

		custAttrValPanel = new PropertyListPanel();
		custAttrValPanel.setName("custAttrValPanel");
		custAttrPanel.add(custAttrValPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		custAttrPaddingPanel = new JPanel();
		custAttrPaddingPanel.setName("custAttrPaddingPanel");
		custAttrPanel.add(custAttrPaddingPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		/**
		 * 卡信息面板
		 */
		cardPanel = new JPanel();
		cardPanel.setName("cardPanel");
		cardPanel.setLayout(new BorderLayout());
		masterExtraPane.addTab(DataModel.getDefault().getCaption("CARD"), null, cardPanel, null);

		cardTablePane = new TableScrollPane();
		cardTablePane.setName("cardTablePane");
		cardPanel.add(cardTablePane, BorderLayout.CENTER);

		cardTable = new JdbTable();
		cardTable.setName("cardTable");
		cardTable.setDataSet(cardDataSet);
		cardTablePane.setPreferredSize(new Dimension(cardTable.getRowHeight() * 28, cardTable.getRowHeight() * 5));
		cardTablePane.setViewportView(cardTable);

		/**
		 * 品牌客户信息
		 */
		brandPanel = new JPanel();
		brandPanel.setName("brandPanel");
		brandPanel.setLayout(new BorderLayout());
		masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST_BRAND"), null, brandPanel, null);
		brandToolBar = new JToolBar();
		brandPanel.add(brandToolBar, BorderLayout.NORTH);

		brandToolButtonFirst = new JButton();
		brandToolButtonFirst.setAction(brandNewAction);
		brandToolButtonFirst.setText("");
		brandToolBar.add(brandToolButtonFirst);

		brandToolButtonSecond = new JButton();
		brandToolButtonSecond.setAction(brandDeleteAction);
		brandToolButtonSecond.setText("");
		brandToolBar.add(brandToolButtonSecond);

		brandTablePane = new TableScrollPane();
		brandTablePane.setName("brandTablePane");
		brandPanel.add(brandTablePane, BorderLayout.CENTER);

		brandTable = new JdbTable();
		brandTable.setName("brandTable");
		brandTable.setDataSet(custBrandDataSet);
		brandTablePane.setPreferredSize(new Dimension(brandTable.getRowHeight() * 15,
				brandTable.getRowHeight() * 5));
		brandTablePane.setViewportView(brandTable);

		brandSouthPanel = new JPanel();
		brandSouthPanel.setLayout(new BorderLayout());
		brandPanel.add(brandSouthPanel, BorderLayout.SOUTH);

		brandCountPanel = new JPanel();
		GridBagLayout brandCountLayout = new GridBagLayout();
		brandCountLayout.rowHeights = new int[] { 5, 0, 5 };
		brandCountLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		brandCountPanel.setLayout(brandCountLayout);
		brandSouthPanel.add(brandCountPanel, BorderLayout.EAST);
		brandLineCountLabel = new JLabel();
		brandLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		brandCountPanel.add(brandLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		brandLineCountValue = new JLabel();
		brandLineCountValue.setText("0");
		brandCountPanel.add(brandLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		brandSouthFillPanel = new JPanel();
		brandSouthPanel.add(brandSouthFillPanel, BorderLayout.CENTER);
		/**
		 * 备注信息
		 */
		remarksPanel = new JPanel();
		remarksPanel.setName("remarksPanel");
		remarksPanel.setLayout(new BorderLayout());
		masterExtraPane.addTab(DataModel.getDefault().getCaption("CUST.REMARKS"), null, remarksPanel, null);
		remarksPane = new JScrollPane();
		remarksPane.setName("remarksPane");
		remarksPanel.add(remarksPane);

		remarksArea = new JdbTextArea();
		remarksPane.setViewportView(remarksArea);
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");

		formFooterBeforePanel = new JPanel();
		// The footer shows the extend/new object captions at the leading edge and operator and
		// update time at the east edge.
		formFooterPanel.add(formFooterBeforePanel, BorderLayout.BEFORE_LINE_BEGINS);

		extendObjectLabel = new JLabel();
		extendObjectLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"),
				DataModel.getDefault().getCaption("SYS_PRSNL")));
		formFooterBeforePanel.add(extendObjectLabel);

		newObjectLabel = new JLabel();
		newObjectLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
				DataModel.getDefault().getCaption("SYS_PRSNL")));
		formFooterBeforePanel.add(newObjectLabel);

		formFooterEastPanel = new JPanel();
		GridBagLayout formFooterEastLayout = new GridBagLayout();
		formFooterEastLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
		formFooterEastLayout.rowHeights = new int[] { 5, 0, 5 };
		formFooterEastPanel.setLayout(formFooterEastLayout);
		formFooterPanel.add(formFooterEastPanel, BorderLayout.EAST);

		oprCaptionLabel = new JLabel();
		oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
		formFooterEastPanel.add(oprCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		oprCodeLabel = new JdbLabel();
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_CODE");
		formFooterEastPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		oprNameLabel.setColumnName("OPR_NAME");
		oprNameLabel.setDataSet(masterDataSet);
		formFooterEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		updTimeCaptionLabel = new JLabel();
		updTimeCaptionLabel.setText(DataModel.getDefault().getLabel("CUST.UPD_TIME"));
		formFooterEastPanel.add(updTimeCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		updTimeLabel = new JdbLabel();
		updTimeLabel.setDataSet(masterDataSet);
		updTimeLabel.setColumnName("UPD_TIME");
		formFooterEastPanel.add(updTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitHierSearchLabel = new JLabel();
		unitHierSearchLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		searchPanel.add(unitHierSearchLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitHierSearchCombo = new JComboBox<>();
		unitHierSearchCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		searchPanel.add(unitHierSearchCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		custNumSearchLabel = new JLabel();
		custNumSearchLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
		searchPanel.add(custNumSearchLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		custNumSearchField = new JTextField();
		// Key listener on the number search field, for example to run the search when a key such
		// as Enter is pressed.
		custNumSearchField.addKeyListener(new CustNumSearchFieldKeyListener());
		custNumSearchField.setColumns(10);
		searchPanel.add(custNumSearchField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		searchTrailingPanel = new JPanel();
		searchTrailingPanel.setLayout(new BorderLayout());
		// Trailing panel carries the row's horizontal weight, so the search fields stay
		// left-aligned.
		searchPanel.add(searchTrailingPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
}
