/*
 * Maintains warehouse master records in a one-row form bound to masterDataSet. buildLayout
 * declares the dataset columns with their listeners and pick lists, then binds every field, combo
 * and label to them. prepareData collects the code tables, the optional template row and the rules
 * from parameters, and prepared unpacks that array into the pick-list sources, the component locks
 * and the critical-field maps. Column listeners turn a typed or picked code (unit, location,
 * personnel, property owner) into hidden id and name columns, using per-column Record caches that
 * the pickers fill and the validators consume. validateMaster checks required values before a
 * save, and showStatus and showRowStatus recompute which components and actions are enabled. Menu
 * actions either switch a warehouse feature on the server and then store the confirmed flag in the
 * row, or open child frames tracked in childFrames so that closing this frame closes them first.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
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
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Builds on MasterDetailFrame, whose masterDataSet, masterComponents, masterLoading, the can*
 * rights, the toolbar and the form panels are used throughout. No detail dataset is linked here,
 * so all editing happens on the master row.
 */
public class WarehouseFrame extends MasterDetailFrame {

	/**
	 * 是否禁用地址的手工编辑，取值由参数决定
	 */
	private boolean addressEditingDisabled = false;

	/** 是否为多地址 */
	private boolean multiAddressEnabled = false;

	/** 地址修改权限 */
	private String addressPrivilege = null;

	/** 当前操作员的地址修改权限 */
	private boolean canEditAddress;
	private JdbTextField warehNumField;

	/**
	 * Cache shared by the delivery location picker and the delivery location validator. The picker
	 * stores the chosen record here. When the validated number equals this record's LOC_NUM, the
	 * validator skips the server lookup, copies LOC_ID and LOC_NAME, and then clears the cache.
	 * The next five fields play the same role for the receiving, picking and unpacking locations,
	 * the location manager and the property owner.
	 */
	private Record delivLocRecord = null;
	private Record rcvLocRecord = null;
	private Record pckLocRecord = null;
	private Record upkLocRecord = null;
	private Record lmRecord = null;
	private Record propOwnerRecord = null;
	private JdbTextField warehCodeField;
	private JLabel warehCodeLabel;
	private JdbTextField warehNameField;
	private JLabel warehNameLabel;
	private JdbButton warehCodeFindButton;

	/**
	 * Set by the warehouse code validator while it copies unit fields into a new row. The code, LM
	 * code and property owner validators and the adopted-flag listeners return at once while it is
	 * true. Those programmatic writes therefore do not start nested lookups or status refreshes.
	 */
	private boolean suppressListeners = false;
	private JPanel warehInfoPanel;
	private JPanel warehCodePanel;

	private JTabbedPane tabbedPane;
	private JPanel delivLocPanel;
	private JLabel provinceLabel;
	private JdbTextField provinceField;
	private JLabel cityLabel;
	private JdbTextField cityField;
	private JLabel districtLabel;
	private JdbTextField districtField;
	private JPanel addressPanel;
	private JdbButton addressFindButton;
	private JLabel licTypeLabel;
	private JdbComboBox licTypeCombo;
	private JLabel licNumLabel;
	private JdbTextField licNumField;
	private JPanel basicPanel;
	private JdbTextField lmNameField;
	private JLabel lmNameLabel;
	private JdbButton lmCodeFindButton;
	private JPanel lmCodePanel;
	private JLabel lmCodeLabel;
	private JdbTextField lmCodeField;
	private JLabel clnRckReqdLabel;
	private JdbComboBox clnRckReqdCombo;
	private JLabel clnAreaAdoptedLabel;
	private JdbComboBox clnAreaAdoptedCombo;
	private JLabel emailAddrLabel;
	private JLabel websiteLabel;
	private JLabel postcodeLabel;
	private JLabel addressLabel;
	private JdbComboBox recruitableCombo;
	private JdbComboBox sharedCombo;
	private JLabel recruitableLabel;
	private JLabel sharedLabel;
	private JLabel ctrlUnitCodeLabel;
	private JdbTextField ctrlUnitCodeField;
	private JLabel ctrlUnitNameLabel;
	private JdbTextField ctrlUnitNameField;
	private JLabel telNumLabel;
	private JdbTextField telNumField;
	private JLabel faxNumLabel;
	private JdbTextField faxNumField;
	private JdbTextField emailAddrField;
	private JdbTextField websiteField;
	private JdbTextField postcodeField;
	private JdbTextField addressField;
	private JLabel inputCodeLabel;
	private JdbTextField inputCodeField;
	private JLabel seqNumLabel;
	private JdbTextField seqNumField;

	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea;
	private JdbTextField fsclUnitCodeField;

	private JLabel fsclUnitCodeLabel;

	private JPanel basicSpacerPanel;
	private JPanel contactPanel;
	private JPanel contactSpacerPanel;

	private JdbTextField fsclUnitNameField;
	private JLabel fsclUnitNameLabel;

	private JLabel costGrpNameLabel;
	private JdbTextField costGrpNameField;
	private JLabel propOwnerCodeLabel;
	private JPanel propOwnerPanel;
	private JdbTextField propOwnerCodeField;
	private JdbButton propOwnerFindButton;
	private JLabel propOwnerNameLabel;
	private JdbTextField propOwnerNameField;

	private JPanel upkLocPanel;
	private JdbTextField upkLocNumField;
	private JLabel upkLocNumLabel;
	private JdbButton upkLocFindButton;

	private JLabel pckLocNumLabel;
	private JPanel pckLocPanel;
	private JdbTextField pckLocNumField;
	private JdbButton pckLocFindButton;
	private JLabel rcvLocNumLabel;
	private JPanel rcvLocPanel;
	private JdbTextField rcvLocNumField;
	private JdbButton rcvLocFindButton;
	private JdbTextField delivLocNumField;
	private JdbButton delivLocFindButton;

	private JLabel stkAdoptedLabel;
	private JdbTextField stkAdoptedField;
	private JdbTextField uidAdoptedField;
	private JLabel uidAdoptedLabel;

	private JdbTextField astAdoptedField;
	private JdbTextField bstAdoptedField;

	private JLabel astAdoptedLabel;
	private JLabel bstAdoptedLabel;

	private JLabel negStkLabel;
	private JdbComboBox negStkCombo;
	private JLabel negAtkLabel;
	private JdbComboBox negAtkCombo;
	private JLabel locAdoptedLabel;
	private JdbTextField locAdoptedField;
	private JLabel negLocStkLabel;
	private JdbComboBox negLocStkCombo;
	private JLabel negLocAtkLabel;
	private JdbComboBox negLocAtkCombo;

	private JLabel acptUidReqdLabel;
	private JdbComboBox acptUidReqdCombo;
	private JLabel paUidReqdLabel;
	private JdbComboBox paUidReqdCombo;
	private JLabel pickUidReqdLabel;
	private JdbComboBox pickUidReqdCombo;
	private JLabel rckUidReqdLabel;
	private JdbComboBox rckUidReqdCombo;
	private JLabel boxUidReqdLabel;
	private JdbComboBox boxUidReqdCombo;

	private JLabel delivLocNumLabel;
	private JLabel warehNumLabel;
	private JPanel infoFillerPanel;

	private JButton configButton;
	private JPopupMenu configPopupMenu;
	private JMenuItem locItem;
	private JMenuItem zoneItem;
	private JMenuItem delivModeItem;
	private JMenuItem rcvModeItem;
	private JMenuItem scanTblItem;
	private JMenuItem clnAreaItem;
	private JdbComboBox warehStatusCombo;
	private JLabel warehStatusLabel;
	private JdbComboBox warehPropCombo;
	private JLabel warehPropLabel;
	private JMenuItem prodVolItem;
	private JMenuItem boxVolItem;
	private JMenuItem prodDepItem;
	private JdbComboBox unitStatusCombo;
	private JLabel unitStatusLabel;

	private JMenuItem closeLocAdoptedItem;
	private JMenuItem openLocAdoptedItem;
	private JMenuItem closeBstAdoptedItem;
	private JMenuItem openBstAdoptedItem;

	private JMenuItem closeAstAdoptedItem;
	private JMenuItem openAstAdoptedItem;
	private JMenuItem closeStkAdoptedItem;
	private JMenuItem openStkAdoptedItem;

	private JMenuItem closeUidAdoptedItem;
	private JMenuItem openUidAdoptedItem;
	private JMenu alteringOperationMenu;
	private JMenu extendedDocumentMenu;

	private JdbLabel oprCodeLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JdbLabel updTimeField;
	private JLabel updTimeLabel;
	private JPanel footerPanel;

	private JPanel hintPanel;
	private JLabel newObjectLabel;
	private JLabel extendObjectLabel;

	private JMenuItem warehStkLmtItem;
	private JMenuItem locStkLmtItem;

	/**
	 * Row of the template warehouse read in prepareData, or null when no template is configured or
	 * any lookup in the chain failed. MasterDataSetEditListener copies its fields into each
	 * inserted row after the fixed defaults.
	 */
	private Record templateRecord = null;

	/**
	 * Pick-list sources, created empty in buildLayout and filled in prepared. licTypeDataSet feeds
	 * LIC_TYPE_DESC and warehPropDataSet feeds WAREH_PROP_DESC. statusDataSet feeds
	 * WAREH_STATUS_DESC and UNIT_STATUS_DESC, and codeDataSet feeds every flag description column.
	 * Until prepared runs, the combos bound to these lookups have no choices.
	 */
	private StorageDataSet licTypeDataSet;
	private StorageDataSet statusDataSet;
	private StorageDataSet codeDataSet;
	private StorageDataSet warehPropDataSet;

	/**
	 * Child frames opened from the extended-document menu. Each one is passed to bindParent
	 * together with masterDataSet. The closing listener walks this list and asks every child to
	 * close before this frame may close.
	 */
	private ArrayList<JInternalFrame> childFrames = new ArrayList<>();
	/**
	 * Raw WAREHOUSE_CRITICAL_FIELDS parameter in the form "F1+F2=SWITCH;F3=SWITCH2". It is stored
	 * by prepareData and parsed once in prepared.
	 */
	private String criticalFields;
	/**
	 * Columns whose bound components showRowStatus disables after every row change. prepared adds
	 * each listed non-flag column of a switch the operator fails, with the value false.
	 */
	private HashMap<String, Boolean> fieldEnabledMap = new HashMap<>();
	/**
	 * Open and close actions that showRowStatus forces off as its last step. The keys are "OPEN"
	 * or "CLOSE" followed by the column name exactly as written in the parameter, so "stk_adopted"
	 * gives "OPENstk_adopted".
	 */
	private HashMap<String, Action> actionMap = new HashMap<>();

	/**
	 * Attaches one picker to six query conditions. pick opens the dialog that matches the
	 * condition's name and fills valueHolder only when that dialog returns a selection.
	 */
	@Override
    protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(
			conditionItems
			, new String[] {
				"DELIV_LOC_NUM",
				"RCV_LOC_NUM",
				"PCK_LOC_NUM",
				"UPK_LOC_NUM",
				"LM_CODE",
				"OPR_CODE"
			}
			, new ConditionValuePickable() {
				  public boolean pick(ConditionItem item,
							VariantHolder<Object> valueHolder) {
					  Object value = null;

					  if (item.name.equals("DELIV_LOC_NUM")
						|| item.name.equals("RCV_LOC_NUM")
						|| item.name.equals("PCK_LOC_NUM")
						|| item.name.equals("UPK_LOC_NUM")) {

						  // Location conditions can take several values. Picking more than one
						  // yields a String array, and a single pick yields a plain string.
						  RecordSet recordSet = LocationSelectDialog.select(
							WarehouseFrame.this,
							Global.UNKNOWN_ID, null, true, false);

						  // The location dialog is opened with Global.UNKNOWN_ID instead of a
						  // row's WAREH_ID. A null result leaves value null, so pick returns false
						  // below.
						  if (recordSet != null) {
							  if (recordSet.recordCount() > 1) {
								  value = new String[recordSet.recordCount()];
								  for (int i = 0; i < recordSet.recordCount(); i ++) {
									  ((String[])value)[i] = recordSet.getRecord(i).getField("LOC_NUM").getString();
								  }
							  } else {
								  value = recordSet.getRecord(0).getField("LOC_NUM").getString();
							  }
						  }
					  } else if (item.name.equals("LM_CODE")) {
						  // Only the first selected personnel record is used, and its PRSNL_CODE
						  // becomes the LM_CODE condition value.
						  RecordSet recordSet = SysPersonnelSelectDialog.select(
							WarehouseFrame.this,
							null, false, true);
						  if (recordSet != null) {
							  value = recordSet.getRecord(0)
								.getField("PRSNL_CODE").getString();
						  }
					  } else if (item.name.equals("OPR_CODE")) {
						  // The operator must be a personnel entry of type "US" under the session
						  // owner.
						  RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
							WarehouseFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"),
							"US", null, false, true);
						  if (recordSet != null) {
							  value = recordSet.getRecord(0)
								.getField("PRSNL_CODE").getString();
						  }
					  }

					  // Returning false leaves the condition's existing value untouched when the
					  // dialog is cancelled.
					  if (value != null) {
						  valueHolder.value = value;
					  }

					  if (value != null) {
						  return true;
					  } else {
						  return false;
					  }
				  }
			  });
	}

	/**
	 * Matching rules read from parameters in prepareData. An empty or null rule turns its check
	 * off. The Pattern fields are compiled again from the rule each time a changed code or number
	 * is checked, so they hold only the last compiled pattern.
	 */
	private String unitCodeRule = "";
	private Pattern warehCodePattern;
	private String unitNumberRule = "";
	private Pattern warehNumPattern;

	/**
	 * Builds the frame in three steps: layout, pack, then the closing listener. An exception from
	 * buildLayout is printed and not rethrown, so the frame can still open with the parts built
	 * before the failure.
	 */
	public WarehouseFrame() {
		super();

		// These bounds are only a starting size. The pack() call at the end of the constructor
		// resizes the frame to the preferred size of its contents.
		setBounds(0, 0, 700, 500);

		// An empty hidden bottom component keeps the extension area of the split pane out of view.
		formPane.setBottomComponent(new JPanel()); // 使扩展信息界面对用户不可见
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		try {
			this.buildLayout();
		}
		catch(Exception x) {
			x.printStackTrace();
		}
		pack();
		// This listener runs when the frame is asked to close. It can cancel the close while a
		// child frame stays open.
		addInternalFrameListener(new ThisInternalFrameListener());
	}

	/**
	 * Declares every masterDataSet column with its listeners and pick lists. It then lays out the
	 * header fields, the four tabs (basic, contact, warehouse info, remarks) and the footer, and
	 * builds the toolbar button and the popup menus. Component bindings later in the method refer
	 * to these columns by name, so a renamed column must be renamed in both places.
	 */
	private void buildLayout() throws Exception {
		// The four sources exist before the pick lists that point to them are declared. They stay
		// empty until prepared loads the code tables.
		codeDataSet = new StorageDataSet();
		warehPropDataSet = new StorageDataSet();
		statusDataSet = new StorageDataSet();
		licTypeDataSet = new StorageDataSet();

		Column warehIdColumn = new Column();
		warehIdColumn.setModel("WAREH.WAREH_ID");
		warehIdColumn.setVisible(0);

		// The warehouse code has two listeners. The custom-edit listener opens the unit picker.
		// The change listener trims and checks the code and, on a new row, copies the matching
		// unit's data into the row.
		Column warehCodeColumn = new Column();
		warehCodeColumn.setModel("WAREH.WAREH_CODE");
		warehCodeColumn.addColumnCustomEditListener(
					new MasterDataSetWarehCodeColumnCustomEditListener());
		warehCodeColumn.addColumnChangeListener(
					new MasterDataSetWarehCodeColumnChangeListener());
		warehCodeColumn.setVisible(0);

		Column ownerIdColumn = new Column();
		ownerIdColumn.setModel("SYS_UNIT_OWNER.OWNER_ID");
		ownerIdColumn.setVisible(0);

		// The number's change listener trims the entry and checks it against the "WH" entry of
		// UNIT_NUMBER_MATCHING_RULE when the number changes.
		Column warehNumColumn = new Column();
		warehNumColumn.addColumnChangeListener(
					new MasterDataSetWarehNumColumnChangeListener());
		warehNumColumn.setModel("WAREH.WAREH_NUM");

		Column warehNameColumn = new Column();
		warehNameColumn.setModel("WAREH.WAREH_NAME");

		Column warehPropColumn = new Column();
		warehPropColumn.setModel("WAREH.WAREH_PROP");
		warehPropColumn.setVisible(0);
		Column warehPropDescColumn = new Column();
		warehPropDescColumn.setModel("SYS_CODE_DESC.WAREH_PROP_DESC");
		// Every *_DESC column in this method is a lookup. Its PickListDescriptor finds the row of
		// the source dataset whose CODE equals the code column named third (here WAREH_PROP) and
		// shows that row's DESCRIPTION. Choosing a description in a bound combo writes the
		// matching CODE back into the code column. The final true makes the pick list enforce
		// integrity, so only listed values can be chosen.
		warehPropDescColumn.setPickList(new PickListDescriptor(warehPropDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"WAREH_PROP"}, "DESCRIPTION", true));

		// Each adopted flag gets a change listener that calls showRowStatus after a new value is
		// stored. The open and close actions and the negative location stock combos depend on
		// these flags, so they must be refreshed.
		Column stkAdoptedColumn = new Column();
		stkAdoptedColumn.setModel("WAREH.STK_ADOPTED");
		stkAdoptedColumn
			.addColumnChangeListener(new MasterDataSetStkAdoptedColumnChangeListener());
		stkAdoptedColumn.setVisible(0);
		Column stkAdoptedDescColumn = new Column();
		stkAdoptedDescColumn.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");
		stkAdoptedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"STK_ADOPTED"},
			"DESCRIPTION", true));

		Column uidAdoptedColumn = new Column();
		uidAdoptedColumn.setModel("WAREH.UID_ADOPTED");
		uidAdoptedColumn
			.addColumnChangeListener(new MasterDataSetUidAdoptedColumnChangeListener());
		uidAdoptedColumn.setVisible(0);

		Column uidAdoptedDescColumn = new Column();
		uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		uidAdoptedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"UID_ADOPTED"},
			"DESCRIPTION", true));

		Column negStkColumn = new Column();
		negStkColumn.setModel("WAREH.NEG_STK");
		negStkColumn.setVisible(0);
		Column negStkDescColumn = new Column();
		negStkDescColumn.setModel("SYS_CODE_DESC.NEG_STK_DESC");
		negStkDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"NEG_STK"},
			"DESCRIPTION", true));

		Column negAtkColumn = new Column();
		negAtkColumn.setModel("WAREH.NEG_ATK");
		negAtkColumn.setVisible(0);
		Column negAtkDescColumn = new Column();
		negAtkDescColumn.setModel("SYS_CODE_DESC.NEG_ATK_DESC");
		negAtkDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"NEG_ATK"},
			"DESCRIPTION", true));

		Column astAdoptedColumn = new Column();
		astAdoptedColumn.setModel("WAREH.AST_ADOPTED");
		astAdoptedColumn
			.addColumnChangeListener(new MasterDataSetAstAdoptedColumnChangeListener());
		astAdoptedColumn.setVisible(0);

		Column astAdoptedDescColumn = new Column();
		astAdoptedDescColumn.setModel("SYS_CODE_DESC.AST_ADOPTED_DESC");
		astAdoptedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"AST_ADOPTED"},
			"DESCRIPTION", true));

		Column bstAdoptedColumn = new Column();
		bstAdoptedColumn.setModel("WAREH.BST_ADOPTED");
		bstAdoptedColumn
			.addColumnChangeListener(new MasterDataSetBstAdoptedColumnChangeListener());
		bstAdoptedColumn.setVisible(0);

		Column bstAdoptedDescColumn = new Column();
		bstAdoptedDescColumn.setModel("SYS_CODE_DESC.BST_ADOPTED_DESC");
		bstAdoptedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"BST_ADOPTED"},
			"DESCRIPTION", true));

		Column locAdoptedColumn = new Column();
		locAdoptedColumn.setModel("WAREH.LOC_ADOPTED");
		locAdoptedColumn
			.addColumnChangeListener(new MasterDataSetLocAdoptedColumnChangeListener());
		locAdoptedColumn.setVisible(0);

		Column locAdoptedDescColumn = new Column();
		locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
		locAdoptedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"LOC_ADOPTED"},
			"DESCRIPTION", true));

		Column clnAreaAdoptedColumn = new Column();
		clnAreaAdoptedColumn.setModel("WAREH.CLN_AREA_ADOPTED");
		clnAreaAdoptedColumn.setVisible(0);

		Column clnAreaAdoptedDescColumn = new Column();
		clnAreaAdoptedDescColumn.setModel(
			"SYS_CODE_DESC.CLN_AREA_ADOPTED_DESC");
		clnAreaAdoptedDescColumn.setPickList(new PickListDescriptor(codeDataSet
			,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"CLN_AREA_ADOPTED"},
			"DESCRIPTION", true));

		Column negLocStkColumn = new Column();
		negLocStkColumn.setModel("WAREH.NEG_LOC_STK");
		negLocStkColumn.setVisible(0);

		Column negLocStkDescColumn = new Column();
		negLocStkDescColumn.setModel("SYS_CODE_DESC.NEG_LOC_STK_DESC");
		negLocStkDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"NEG_LOC_STK"},
			"DESCRIPTION", true));

		Column negLocAtkColumn = new Column();
		negLocAtkColumn.setModel("WAREH.NEG_LOC_ATK");
		negLocAtkColumn.setVisible(0);

		Column negLocAtkDescColumn = new Column();
		negLocAtkDescColumn.setModel("SYS_CODE_DESC.NEG_LOC_ATK_DESC");
		negLocAtkDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"NEG_LOC_ATK"},
			"DESCRIPTION", true));

		// Each default location is a hidden id column plus a number column the user edits. The
		// number's validator resolves the number within the current warehouse and fills the id and
		// the name.
		Column delivLocIdColumn = new Column();
		delivLocIdColumn.setModel("WAREH.DELIV_LOC_ID");
		delivLocIdColumn.setVisible(0);

		Column delivLocNumColumn = new Column();
		delivLocNumColumn.setModel("DELIV_LOC.DELIV_LOC_NUM");
		delivLocNumColumn.addColumnCustomEditListener(
					new MasterDataSetDelivLocNumColumnCustomEditListener());
		// Custom editing lets the column use its custom-edit listener. That listener opens the
		// location picker for the row's WAREH_ID and hands the chosen record to the validator
		// through delivLocRecord.
		delivLocNumColumn.setCustomEditable(true);
		delivLocNumColumn.addColumnChangeListener(
					new MasterDataSetDelivLocNumColumnChangeListener());

		Column rcvLocIdColumn = new Column();
		rcvLocIdColumn.setModel("WAREH.RCV_LOC_ID");
		rcvLocIdColumn.setVisible(0);

		Column rcvLocNumColumn = new Column();
		rcvLocNumColumn.setModel("RCV_LOC.RCV_LOC_NUM");
		rcvLocNumColumn.addColumnChangeListener(
					new MasterDataSetRcvLocNumColumnChangeListener());
		rcvLocNumColumn.addColumnCustomEditListener(
					new MasterDataSetRcvLocNumColumnCustomEditListener());
		rcvLocNumColumn.setCustomEditable(true);

		Column pckLocIdColumn = new Column();
		pckLocIdColumn.setModel("WAREH.PCK_LOC_ID");
		pckLocIdColumn.setVisible(0);

		Column pckLocNumColumn = new Column();
		pckLocNumColumn.setModel("PCK_LOC.PCK_LOC_NUM");
		pckLocNumColumn.addColumnCustomEditListener(
					new MasterDataSetPckLocNumColumnCustomEditListener());
		pckLocNumColumn.setCustomEditable(true);
		pckLocNumColumn.addColumnChangeListener(
					new MasterDataSetPckLocNumColumnChangeListener());

		// The unpacking location's number column is declared further down, after the requirement
		// flags, and setColumns lists it in that later position as well.
		Column upkLocIdColumn = new Column();
		upkLocIdColumn.setModel("WAREH.UPK_LOC_ID");
		upkLocIdColumn.setVisible(0);

		// The six requirement flags (CLN_RCK_REQD and the five *_UID_REQD) are plain
		// code/description pairs on codeDataSet. No listener is attached to them. validateMaster
		// stores "F" for any of them left empty.
		Column clnRckReqdColumn = new Column();
		clnRckReqdColumn.setVisible(0);
		clnRckReqdColumn.setModel("WAREH.CLN_RCK_REQD");
		Column clnRckReqdDescColumn = new Column();
		clnRckReqdDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"CLN_RCK_REQD"},
			"DESCRIPTION", true));
		clnRckReqdDescColumn.setModel("SYS_CODE_DESC.CLN_RCK_REQD_DESC");

		Column acptUidReqdColumn = new Column();
		acptUidReqdColumn.setVisible(0);
		acptUidReqdColumn.setModel("WAREH.ACPT_UID_REQD");
		Column acptUidReqdDescColumn = new Column();
		acptUidReqdDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"ACPT_UID_REQD"},
			"DESCRIPTION", true));
		acptUidReqdDescColumn.setModel("SYS_CODE_DESC.ACPT_UID_REQD_DESC");

		Column paUidReqdColumn = new Column();
		paUidReqdColumn.setVisible(0);
		paUidReqdColumn.setModel("WAREH.PA_UID_REQD");
		Column paUidReqdDescColumn = new Column();
		paUidReqdDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PA_UID_REQD"},
			"DESCRIPTION", true));
		paUidReqdDescColumn.setModel("SYS_CODE_DESC.PA_UID_REQD_DESC");

		Column pickUidReqdColumn = new Column();
		pickUidReqdColumn.setVisible(0);
		pickUidReqdColumn.setModel("WAREH.PICK_UID_REQD");
		Column pickUidReqdDescColumn = new Column();
		pickUidReqdDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PICK_UID_REQD"},
			"DESCRIPTION", true));
		pickUidReqdDescColumn.setModel("SYS_CODE_DESC.PICK_UID_REQD_DESC");

		Column rckUidReqdColumn = new Column();
		rckUidReqdColumn.setVisible(0);
		rckUidReqdColumn.setModel("WAREH.RCK_UID_REQD");
		Column rckUidReqdDescColumn = new Column();
		rckUidReqdDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"RCK_UID_REQD"},
			"DESCRIPTION", true));
		rckUidReqdDescColumn.setModel("SYS_CODE_DESC.RCK_UID_REQD_DESC");

		Column boxUidReqdColumn = new Column();
		boxUidReqdColumn.setVisible(0);
		boxUidReqdColumn.setModel("WAREH.BOX_UID_REQD");
		Column boxUidReqdDescColumn = new Column();
		boxUidReqdDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"BOX_UID_REQD"},
			"DESCRIPTION", true));
		boxUidReqdDescColumn.setModel("SYS_CODE_DESC.BOX_UID_REQD_DESC");

		Column upkLocNumColumn = new Column();
		upkLocNumColumn.setModel("UPK_LOC.UPK_LOC_NUM");
		upkLocNumColumn.addColumnCustomEditListener(
					new MasterDataSetUpkLocNumColumnCustomEditListener());
		upkLocNumColumn.setCustomEditable(true);
		upkLocNumColumn.addColumnChangeListener(
					new MasterDataSetUpkLocNumColumnChangeListener());

		// Fiscal unit, cost group and controlling unit columns have no listener in this class.
		// Their bound fields are made read-only below, so their values come only from loaded data,
		// the template or the unit copy.
		Column fsclUnitIdColumn = new Column();
		fsclUnitIdColumn.setModel("WAREH.FSCL_UNIT_ID");
		fsclUnitIdColumn.setVisible(0);

		Column fsclUnitCodeColumn = new Column();
		fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		fsclUnitCodeColumn.setCustomEditable(true);

		Column fsclUnitNameColumn = new Column();
		fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column costGrpIdColumn = new Column();
		costGrpIdColumn.setModel("WAREH.COST_GRP_ID");
		costGrpIdColumn.setVisible(0);

		Column costGrpNameColumn = new Column();
		costGrpNameColumn.setModel("COST_GRP.COST_GRP_NAME");

		Column propOwnerIdColumn = new Column();
		propOwnerIdColumn.setModel("WAREH.PROP_OWNER_ID");
		propOwnerIdColumn.setVisible(0);

		// The property owner is resolved like the locations. The picker is limited to "VD" units
		// of the session owner. The validator looks up the code and fills PROP_OWNER_ID and
		// PROP_OWNER_NAME.
		Column propOwnerCodeColumn = new Column();
		propOwnerCodeColumn.setModel("PROP_OWNER.PROP_OWNER_CODE");
		propOwnerCodeColumn.addColumnCustomEditListener(
					new MasterDataSetPropOwnerCodeColumnCustomEditListener());
		propOwnerCodeColumn.setCustomEditable(true);
		propOwnerCodeColumn.addColumnChangeListener(
					new MasterDataSetPropOwnerCodeColumnChangeListener());
		propOwnerCodeColumn.setCustomEditable(true);

		Column propOwnerNameColumn = new Column();
		propOwnerNameColumn.setModel("PROP_OWNER.PROP_OWNER_NAME");

		Column warehStatusColumn = new Column();
		warehStatusColumn.setModel("WAREH.WAREH_STATUS");
		warehStatusColumn.setVisible(0);
		Column warehStatusDescColumn = new Column();
		warehStatusDescColumn.setModel("SYS_CODE_DESC.WAREH_STATUS_DESC");
		warehStatusDescColumn.setPickList(new PickListDescriptor(statusDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"WAREH_STATUS"},
			"DESCRIPTION", true));

		// License, contact, address, LM and status columns use the SYS_UNIT model. The warehouse
		// code validator copies same-named fields of a found unit into them on a new row.
		Column licTypeColumn = new Column();
		licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");
		licTypeColumn.setVisible(0);

		Column licTypeDescColumn = new Column();
		licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
		licTypeDescColumn.setPickList(new PickListDescriptor(licTypeDataSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"LIC_TYPE"},
			"DESCRIPTION", true));

		Column licNumColumn = new Column();
		licNumColumn.setModel("SYS_UNIT.LIC_NUM");
		licNumColumn.setVisible(0);

		Column telNumColumn = new Column();
		telNumColumn.setModel("SYS_UNIT.TEL_NUM");

		Column faxNumColumn = new Column();
		faxNumColumn.setModel("SYS_UNIT.FAX_NUM");

		Column emailAddrColumn = new Column();
		emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");

		Column websiteColumn = new Column();
		websiteColumn.setModel("SYS_UNIT.WEBSITE");

		Column postcodeColumn = new Column();
		postcodeColumn.setModel("SYS_UNIT.POSTCODE");

		Column provinceColumn = new Column();
		provinceColumn.setModel("SYS_UNIT.PROVINCE");

		Column cityColumn = new Column();
		cityColumn.setModel("SYS_UNIT.CITY");

		Column districtColumn = new Column();
		districtColumn.setModel("SYS_UNIT.DISTRICT");

		// Only ADDRESS opens the address editor. The editor reads and writes POSTCODE, PROVINCE,
		// CITY and DISTRICT together with ADDRESS.
		Column addressColumn = new Column();
		addressColumn.addColumnCustomEditListener(
				new MasterDataSetAddressColumnCustomEditListener());
		addressColumn.setCustomEditable(true);
		addressColumn.setModel("SYS_UNIT.ADDRESS");

		Column lmIdColumn = new Column();
		lmIdColumn.setModel("SYS_UNIT.LM_ID");
		lmIdColumn.setVisible(0);

		// The location manager code uses the personnel picker for selection and a validator that
		// fills LM_ID and LM_NAME.
		Column lmCodeColumn = new Column();
		lmCodeColumn.addColumnCustomEditListener(
				new MasterDataSetLmCodeColumnCustomEditListener());
		lmCodeColumn.setModel("LM.LM_CODE");
		lmCodeColumn.addColumnChangeListener(
				new MasterDataSetLmCodeColumnChangeListener());

		Column lmNameColumn = new Column();
		lmNameColumn.setModel("LM.LM_NAME");

		Column ctrlUnitIdColumn = new Column();
		ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");
		ctrlUnitIdColumn.setVisible(0);

		Column ctrlUnitCodeColumn = new Column();
		ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		ctrlUnitCodeColumn.setCustomEditable(true);
		ctrlUnitCodeColumn.setVisible(0);

		Column ctrlUnitNameColumn = new Column();
		ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		ctrlUnitNameColumn.setVisible(0);

		Column recruitableColumn = new Column();
		recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");
		recruitableColumn.setVisible(0);
		Column recruitableDescColumn = new Column();
		recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
		recruitableDescColumn.setVisible(0);
		recruitableDescColumn.setPickList(
					new PickListDescriptor(codeDataSet,
						new String[] {"CODE"},
					   new String[] {"DESCRIPTION"},
					   new String[] {"RECRUITABLE"}, "DESCRIPTION",
					   true));

		Column sharedColumn = new Column();
		sharedColumn.setModel("SYS_UNIT.SHARED");
		sharedColumn.setVisible(0);
		Column sharedDescColumn = new Column();
		sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
		sharedDescColumn.setVisible(0);
		sharedDescColumn.setPickList(
					new PickListDescriptor(codeDataSet
						,
						new String[] {"CODE"},
						new String[] {"DESCRIPTION"},
						new String[] {"SHARED"}, "DESCRIPTION",
						true));

		Column inputCodeColumn = new Column();
		inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");

		Column seqNumColumn = new Column();
		seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");

		Column unitTypeColumn = new Column();
		unitTypeColumn.setVisible(0);
		unitTypeColumn.setModel("SYS_UNIT_CLSF.UNIT_TYPE");
		Column unitStatusColumn = new Column();
		unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");
		unitStatusColumn.setVisible(0);
		Column unitStatusDescColumn = new Column();
		unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
		unitStatusDescColumn.setVisible(0);
		unitStatusDescColumn.setPickList(
					new PickListDescriptor(statusDataSet,
						new String[] {"CODE"},
						new String[] {"DESCRIPTION"},
						new String[] {"UNIT_STATUS"},
						"DESCRIPTION", true));

		Column remarkColumn = new Column();
		remarkColumn.setModel("SYS_UNIT.REMARKS");

		Column oprIdColumn = new Column();
		oprIdColumn.setModel("OPR.OPR_ID");
		oprIdColumn.setVisible(0);

		Column oprCodeColumn = new Column();
		oprCodeColumn.setModel("OPR.OPR_CODE");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column updTimeColumn = new Column();
		updTimeColumn.setModel("SYS_UNIT.UPD_TIME");

		// Installs all declared columns on masterDataSet in one call. The listeners attached above
		// take part in validation from this point on.
		masterDataSet.setColumns(new Column[] {
						 warehIdColumn,
						 warehCodeColumn,
						 ownerIdColumn,
						 warehNumColumn,
						 warehNameColumn,
						 warehPropColumn,
						 warehPropDescColumn,
						 stkAdoptedColumn,
						 stkAdoptedDescColumn,
						 uidAdoptedColumn,
						 uidAdoptedDescColumn,
						 negStkColumn,
						 negStkDescColumn,
						 negAtkColumn,
						 negAtkDescColumn,
						 astAdoptedColumn,
						 astAdoptedDescColumn,
						 bstAdoptedColumn,
						 bstAdoptedDescColumn,
						 locAdoptedColumn,
						 locAdoptedDescColumn,
						 clnAreaAdoptedColumn,
						 clnAreaAdoptedDescColumn,
						 negLocStkColumn,
						 negLocStkDescColumn,
						 negLocAtkColumn,
						 negLocAtkDescColumn,
						 delivLocIdColumn,
						 delivLocNumColumn,
						 rcvLocIdColumn,
						 rcvLocNumColumn,
						 pckLocIdColumn,
						 pckLocNumColumn,
						 upkLocIdColumn,
						 clnRckReqdColumn,
						 clnRckReqdDescColumn,
						 acptUidReqdColumn,
						 acptUidReqdDescColumn,
						 paUidReqdColumn,
						 paUidReqdDescColumn,
						 pickUidReqdColumn,
						 pickUidReqdDescColumn,
						 rckUidReqdColumn,
						 rckUidReqdDescColumn,
						 boxUidReqdColumn,
						 boxUidReqdDescColumn,
						 upkLocNumColumn,
						 fsclUnitIdColumn,
						 fsclUnitCodeColumn,
						 fsclUnitNameColumn,
						 costGrpIdColumn,
						 costGrpNameColumn,
						 propOwnerIdColumn,
						 propOwnerCodeColumn,
						 propOwnerNameColumn,
						 warehStatusColumn,
						 warehStatusDescColumn,
						 licTypeColumn,
						 licTypeDescColumn,
						 licNumColumn,
						 telNumColumn,
						 faxNumColumn,
						 emailAddrColumn,
						 websiteColumn,
						 postcodeColumn,
						 provinceColumn,
						 cityColumn,
						 districtColumn,
						 addressColumn,
						 lmIdColumn,
						 lmCodeColumn,
						 lmNameColumn,
						 ctrlUnitIdColumn,
						 ctrlUnitCodeColumn, ctrlUnitNameColumn,
						 sharedColumn,
						 sharedDescColumn,
						 recruitableColumn,
						 recruitableDescColumn,
						 inputCodeColumn,
						 seqNumColumn,
						 unitTypeColumn ,
						 unitStatusColumn,
						 unitStatusDescColumn,
						 remarkColumn,
						 oprIdColumn,
						 oprCodeColumn,
						 oprNameColumn,
						 updTimeColumn});
		// The edit listener fills the default flags and the template values whenever a row is
		// inserted.
		masterDataSet.addEditListener(
					new MasterDataSetEditListener());

		setTitle(DataModel.getDefault().getCaption(
				 "WAREH"));

		// The list table is sized in row heights: 10 rows wide and 15 rows tall. For example,
		// 20-pixel rows give a preferred size of 200 by 300 pixels.
		listTablePane.setPreferredSize(new Dimension(
			 listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));

		// With resize weight 1.0 all extra space goes to the top component of the form pane, and a
		// divider size of 0 hides the divider. This matches the empty, invisible bottom panel set
		// in the constructor.
		formPane.setResizeWeight(1.0);
		formPane.setDividerSize(0);

		{
			// In every GridBag of this frame, content sits at odd row and column indices, and the
			// 5-pixel entries are gaps. rowHeights and columnWidths are minimum sizes, so 0 means
			// sized to content. In the master panel the labels use columns 1, 4 and 7 and the
			// fields use columns 2, 5 and 8.
			GridBagLayout layout = new GridBagLayout();
			layout.rowHeights = new int[] {
				5,
				5,
				0,
				0,
				5,
				0};
			layout.columnWidths = new int[] {
				5,
				0,
				0,
				5,
				7,
				7,
				7,
				7,
				0,
				0,
				5};
			masterPanel.setLayout(layout);
		}

		warehCodeLabel = new JLabel();
		warehCodeLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(warehCodeLabel,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehCodeLabel.setText(DataModel.getDefault().getLabel(
			 "WAREH" + "." + "WAREH_CODE"));

		// The code field and its find button share a BorderLayout panel. The button stays at the
		// east edge while the field takes the rest of the cell.
		warehCodePanel = new JPanel();
		warehCodePanel.setLayout(new BorderLayout());
		masterPanel.add(warehCodePanel,
			new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehCodeField = new JdbTextField();
		warehCodePanel.add(warehCodeField);
		warehCodeField.setColumns(8);
		// Each data-aware component is bound through setDataSet and setColumnName. The column name
		// is the part after the dot in the model given to the column above.
		warehCodeField.setDataSet(masterDataSet);
		warehCodeField.setColumnName("WAREH_CODE");

		warehCodeFindButton = new JdbButton();
		warehCodeFindButton.setDataSet(masterDataSet);
		warehCodeFindButton.setColumnName("WAREH_CODE");
		warehCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehCodeFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
			 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		warehCodePanel.add(warehCodeFindButton, BorderLayout.EAST);

		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel(
				 "WAREH" + "." + "WAREH_NUM"));
		warehNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(warehNumLabel,
						new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setColumns(8);
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		masterPanel.add(warehNumField,
						new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));

		warehNameLabel = new JLabel();
		masterPanel.add(warehNameLabel,
						new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNameLabel.setText(DataModel.getDefault().getLabel(
						 "WAREH" + "." + "WAREH_NAME"));
		warehNameLabel.setForeground(SystemColor.activeCaption);

		warehNameField = new JdbTextField();
		warehNameField.setColumns(16);
		masterPanel.add(warehNameField,
						new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
												 GridBagConstraints.SOUTHWEST,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");

		// The tab pane starts at column 1 of row 3, spans 8 columns, and takes all spare width and
		// height because both weights are 1.0.
		tabbedPane = new JTabbedPane();
		masterPanel.add(tabbedPane, new GridBagConstraints(1, 3,
			8, 1, 1.0, 1.0
			,GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		{
			basicPanel = new JPanel();
			{

				GridBagLayout layout = new GridBagLayout();
				layout.columnWidths = new int[] {
					5,
					0,
					0,
					5,
					0,
					0,
					5};
				layout.rowHeights = new int[] {
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5};
				basicPanel.setLayout(layout);
			}

			tabbedPane.addTab(DataModel.getDefault().getCaption(
								"BASIC_INFO"),
							  null, basicPanel, null);
		}

		licTypeLabel = new JLabel();
		basicPanel.add(licTypeLabel,
					   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
											  GridBagConstraints.WEST,
											  GridBagConstraints.NONE,
											  new Insets(0, 0, 0, 0), 0, 0));
		licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"LIC_TYPE"));

		licTypeCombo = new JdbComboBox();
		// A prototype of five 'A' characters fixes the combo's preferred width. Without it, the
		// longest license type description would set the width.
		licTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
			'A', 5));

		basicPanel.add(licTypeCombo,
					   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
											  GridBagConstraints.WEST,
											  GridBagConstraints.HORIZONTAL,
											  new Insets(0, 0, 0, 0), 0, 0));
		// The combo is bound to the lookup column LIC_TYPE_DESC. Choosing a description fills the
		// hidden LIC_TYPE code through its pick list.
		licTypeCombo.setDataSet(masterDataSet);
		licTypeCombo.setColumnName("LIC_TYPE_DESC");

		licNumLabel = new JLabel();
		basicPanel.add(licNumLabel,
					   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
											  GridBagConstraints.WEST,
											  GridBagConstraints.NONE,
											  new Insets(0, 0, 0, 0), 0, 0));
		licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"LIC_NUM"));

		licNumField = new JdbTextField();
		basicPanel.add(licNumField,
					   new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
											  GridBagConstraints.CENTER,
											  GridBagConstraints.HORIZONTAL,
											  new Insets(0, 0, 0, 0), 0, 0));
		licNumField.setDataSet(masterDataSet);
		licNumField.setColumnName("LIC_NUM");

		ctrlUnitCodeLabel = new JLabel();
		ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"CTRL_UNIT" + "." + "CTRL_UNIT_CODE"));
		basicPanel.add(ctrlUnitCodeLabel,
						new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		ctrlUnitCodeField = new JdbTextField();
		// The controlling unit code and name are display-only. enableMasterComponents compares
		// CTRL_UNIT_ID with the session owner to decide whether the row can be edited at all.
		ctrlUnitCodeField.setEditable(false);
		ctrlUnitCodeField.setColumns(10);
		ctrlUnitCodeField.setDataSet(masterDataSet);
		ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
		basicPanel.add(ctrlUnitCodeField,
						new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));

		ctrlUnitNameLabel = new JLabel();
		ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"CTRL_UNIT" + "." + "CTRL_UNIT_NAME"));
		basicPanel.add(ctrlUnitNameLabel,
						new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		ctrlUnitNameField = new JdbTextField();
		ctrlUnitNameField.setColumns(10);
		ctrlUnitNameField.setEditable(false);
		ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
		ctrlUnitNameField.setDataSet(masterDataSet);
		basicPanel.add(ctrlUnitNameField,
						new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
												 GridBagConstraints.SOUTHWEST,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));

		recruitableLabel = new JLabel();
		recruitableLabel.setForeground(SystemColor.activeCaption);
		recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" +
				"." + "RECRUITABLE"));
		basicPanel.add(recruitableLabel,
					   new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
											  GridBagConstraints.WEST,
											  GridBagConstraints.NONE,
											  new Insets(0, 0, 0, 0), 0, 0));

		recruitableCombo = new JdbComboBox();
		recruitableCombo.setColumnName("RECRUITABLE_DESC");
		recruitableCombo.setDataSet(masterDataSet);
		basicPanel.add(recruitableCombo,
					   new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
											  GridBagConstraints.CENTER,
											  GridBagConstraints.HORIZONTAL,
											  new Insets(0, 0, 0, 0), 0, 0));

		sharedLabel = new JLabel();
		sharedLabel.setForeground(SystemColor.activeCaption);
		sharedLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT" + "." + "SHARED"));
		basicPanel.add(sharedLabel,
					   new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
											  GridBagConstraints.WEST,
											  GridBagConstraints.NONE,
											  new Insets(0, 0, 0, 0), 0, 0));

		sharedCombo = new JdbComboBox();
		sharedCombo.setColumnName("SHARED_DESC");
		sharedCombo.setDataSet(masterDataSet);
		basicPanel.add(sharedCombo,
					   new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
											  GridBagConstraints.CENTER,
											  GridBagConstraints.HORIZONTAL,
											  new Insets(0, 0, 0, 0), 0, 0));

		inputCodeLabel = new JLabel();
		basicPanel.add(inputCodeLabel,
						new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));
		inputCodeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT" + "." + "INPUT_CODE"));

		inputCodeField = new JdbTextField();
		inputCodeField.setColumns(10);
		basicPanel.add(inputCodeField,
						new GridBagConstraints(2, 7, 1, 1, 0.3, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));
		inputCodeField.setDataSet(masterDataSet);
		inputCodeField.setColumnName("INPUT_CODE");

		seqNumLabel = new JLabel();
		basicPanel.add(seqNumLabel,
						new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));
		seqNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT" + "." + "SEQ_NUM"));

		seqNumField = new JdbTextField();
		basicPanel.add(seqNumField,
						new GridBagConstraints(5, 7, 1, 1, 0.7, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));
		seqNumField.setDataSet(masterDataSet);
		seqNumField.setColumnName("SEQ_NUM");

		unitStatusLabel = new JLabel();
		unitStatusLabel.setForeground(SystemColor.activeCaption);
		unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" +
				"." + "UNIT_STATUS"));
		basicPanel.add(unitStatusLabel,
					   new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
											  GridBagConstraints.WEST,
											  GridBagConstraints.NONE,
											  new Insets(0, 0, 0, 0), 0, 0));

		unitStatusCombo = new JdbComboBox();
		unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
		unitStatusCombo.setDataSet(masterDataSet);
		basicPanel.add(unitStatusCombo,
					   new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
											  GridBagConstraints.CENTER,
											  GridBagConstraints.HORIZONTAL,
											  new Insets(0, 0, 0, 0), 0, 0));

		// The spacer in row 10 has weighty 1.0, so it absorbs spare height and keeps the rows
		// above it packed at the top of the tab.
		basicSpacerPanel = new JPanel();
		basicPanel.add(basicSpacerPanel,
					   new GridBagConstraints(2, 10, 1, 1, 0.0, 1.0,
											  GridBagConstraints.CENTER,
											  GridBagConstraints.NONE,
											  new Insets(0, 0, 0, 0), 0, 0));

		{
			contactPanel = new JPanel();
			{
				GridBagLayout layout = new GridBagLayout();
				layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
				layout.rowHeights = new int[] {
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5};
				contactPanel.setLayout(layout);
			}

			tabbedPane.addTab(DataModel.getDefault().getCaption(
								"CONTACT_INFO"),
							  null, contactPanel, null);

		}

		telNumLabel = new JLabel();
		contactPanel.add(telNumLabel,
						 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		telNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"TEL_NUM"));

		faxNumLabel = new JLabel();
		contactPanel.add(faxNumLabel,
						 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		faxNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"FAX_NUM"));

		emailAddrLabel = new JLabel();
		contactPanel.add(emailAddrLabel,
						 new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		emailAddrLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" +
				"." + "EMAIL_ADDR"));

		websiteLabel = new JLabel();
		contactPanel.add(websiteLabel,
						 new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"WEBSITE"));

		postcodeLabel = new JLabel();
		contactPanel.add(postcodeLabel,
						 new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"POSTCODE"));

		postcodeField = new JdbTextField();
		contactPanel.add(postcodeField,
						 new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
												  GridBagConstraints.NORTHWEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		postcodeField.setDataSet(masterDataSet);
		postcodeField.setColumnName("POSTCODE");

		provinceLabel = new JLabel();
		provinceLabel.setText(DataModel.getDefault().getLabel(
						"SYS_PRSNL" + "." +
						"PROVINCE"));
		contactPanel.add(provinceLabel,
						new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		provinceField = new JdbTextField();
		provinceField.setDataSet(masterDataSet);
		provinceField.setColumnName("PROVINCE");
		contactPanel.add(provinceField,
						new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));

		cityLabel = new JLabel();
		cityLabel.setText(DataModel.getDefault().getLabel(
						"SYS_PRSNL" + "." +
						"CITY"));
		contactPanel.add(cityLabel,
						new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		cityField = new JdbTextField();
		cityField.setDataSet(masterDataSet);
		cityField.setColumnName("CITY");
		contactPanel.add(cityField,
						new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));

		districtLabel = new JLabel();
		districtLabel.setText(DataModel.getDefault().getLabel(
						"SYS_PRSNL" + "." +
						"DISTRICT"));
		contactPanel.add(districtLabel,
						new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
												 GridBagConstraints.WEST,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		districtField = new JdbTextField();
		districtField.setDataSet(masterDataSet);
		districtField.setColumnName("DISTRICT");
		contactPanel.add(districtField,
						new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.HORIZONTAL,
												 new Insets(0, 0, 0, 0), 0, 0));

		addressLabel = new JLabel();
		contactPanel.add(addressLabel,
						 new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"ADDRESS"));

		addressPanel = new JPanel();
		addressPanel.setLayout(new BorderLayout());
		// The address panel spans four grid columns (2 to 5), so the long address field and its
		// find button stretch across both halves of the tab.
		contactPanel.add(addressPanel,
						 new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		addressField = new JdbTextField();
		addressField.setDataSet(masterDataSet);
		addressField.setColumnName("ADDRESS");
		addressPanel.add(addressField);

		addressFindButton = new JdbButton();
		addressFindButton.setDataSet(masterDataSet);
		addressFindButton.setColumnName("ADDRESS");
		addressFindButton.setMargin(new Insets(0, 0, 0, 0));
		addressFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
						 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		addressPanel.add(addressFindButton, BorderLayout.EAST);

		emailAddrField = new JdbTextField();
		contactPanel.add(emailAddrField,
						 new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		emailAddrField.setDataSet(masterDataSet);
		emailAddrField.setColumnName("EMAIL_ADDR");

		websiteField = new JdbTextField();
		contactPanel.add(websiteField,
						 new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		websiteField.setDataSet(masterDataSet);
		websiteField.setColumnName("WEBSITE");

		telNumField = new JdbTextField();
		telNumField.setColumns(10);
		contactPanel.add(telNumField,
						 new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		telNumField.setDataSet(masterDataSet);
		telNumField.setColumnName("TEL_NUM");

		faxNumField = new JdbTextField();
		contactPanel.add(faxNumField,
						 new GridBagConstraints(5, 1, 1, 1, 0.7, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		faxNumField.setDataSet(masterDataSet);
		faxNumField.setColumnName("FAX_NUM");

		lmCodeLabel = new JLabel();
		lmCodeLabel.setText(DataModel.getDefault().getLabel("LM" + "." +
				"LM_CODE"));
		contactPanel.add(lmCodeLabel,
						 new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		lmCodePanel = new JPanel();
		lmCodePanel.setLayout(new BorderLayout());
		contactPanel.add(lmCodePanel,
						 new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		lmCodeField = new JdbTextField();
		lmCodeField.setColumnName("LM_CODE");
		lmCodeField.setDataSet(masterDataSet);
		lmCodePanel.add(lmCodeField);

		lmCodeFindButton = new JdbButton();
		lmCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		lmCodeFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
						 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		lmCodeFindButton.setColumnName("LM_CODE");
		lmCodeFindButton.setDataSet(masterDataSet);
		lmCodePanel.add(lmCodeFindButton, BorderLayout.EAST);

		lmNameLabel = new JLabel();
		contactPanel.add(lmNameLabel,
						 new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		lmNameLabel.setText(DataModel.getDefault().getLabel("LM" + "." +
				"LM_NAME"));

		lmNameField = new JdbTextField();
		// The LM name is written only by the LM code validator, which is why the field is not
		// editable.
		lmNameField.setEditable(false);
		contactPanel.add(lmNameField,
						 new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.NORTHWEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		lmNameField.setDataSet(masterDataSet);
		lmNameField.setColumnName("LM_NAME");

		contactSpacerPanel = new JPanel();
		contactPanel.add(contactSpacerPanel,
						 new GridBagConstraints(4, 12, 1, 1, 0.0, 1.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		{
			warehInfoPanel = new JPanel();
			{
				GridBagLayout layout = new GridBagLayout();
				layout.rowHeights = new int[] {
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5,
					0,
					5};
				layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
				warehInfoPanel.setLayout(layout);
			}
			// The tab title is the INFO_OF caption with the WAREH caption inserted as
			// MessageFormat argument 0.
			tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().
				 getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("WAREH")),
							  null,
							  warehInfoPanel,
							  null);
		}

		stkAdoptedLabel = new JLabel();
		stkAdoptedLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "STK_ADOPTED"));
		stkAdoptedLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(stkAdoptedLabel,
						   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		// The field is bound to the description column, so it shows the DESCRIPTION from
		// codeDataSet rather than the stored T/F code.
		stkAdoptedField = new JdbTextField();
		stkAdoptedField.setDataSet(masterDataSet);
		stkAdoptedField.setColumnName("STK_ADOPTED_DESC");
		stkAdoptedField.setEditable(false);
		warehInfoPanel.add(stkAdoptedField,
						   new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		uidAdoptedLabel = new JLabel();
		uidAdoptedLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "UID_ADOPTED"));
		uidAdoptedLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(uidAdoptedLabel,
						   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		uidAdoptedField = new JdbTextField();
		uidAdoptedField.setDataSet(masterDataSet);
		uidAdoptedField.setColumnName("UID_ADOPTED_DESC");
		uidAdoptedField.setEditable(false);
		warehInfoPanel.add(uidAdoptedField,
						   new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		astAdoptedLabel = new JLabel();
		astAdoptedLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "AST_ADOPTED"));
		astAdoptedLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(astAdoptedLabel,
						   new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		astAdoptedField = new JdbTextField();
		astAdoptedField.setDataSet(masterDataSet);
		astAdoptedField.setColumnName("AST_ADOPTED_DESC");
		astAdoptedField.setEditable(false);
		warehInfoPanel.add(astAdoptedField,
						   new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		bstAdoptedLabel = new JLabel();
		bstAdoptedLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "BST_ADOPTED"));
		bstAdoptedLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(bstAdoptedLabel,
						   new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		bstAdoptedField = new JdbTextField();
		bstAdoptedField.setDataSet(masterDataSet);
		bstAdoptedField.setColumnName("BST_ADOPTED_DESC");
		bstAdoptedField.setEditable(false);
		warehInfoPanel.add(bstAdoptedField,
						   new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		negStkLabel = new JLabel();
		negStkLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "NEG_STK"));
		negStkLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(negStkLabel,
						   new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		negStkCombo = new JdbComboBox();
		negStkCombo.setDataSet(masterDataSet);
		negStkCombo.setColumnName("NEG_STK_DESC");
		warehInfoPanel.add(negStkCombo,
						   new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		negAtkLabel = new JLabel();
		negAtkLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "NEG_ATK"));
		negAtkLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(negAtkLabel,
						   new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		negAtkCombo = new JdbComboBox();
		negAtkCombo.setDataSet(masterDataSet);
		negAtkCombo.setColumnName("NEG_ATK_DESC");
		warehInfoPanel.add(negAtkCombo,
						   new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		locAdoptedLabel = new JLabel();
		locAdoptedLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "LOC_ADOPTED"));
		locAdoptedLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(locAdoptedLabel,
						   new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		locAdoptedField = new JdbTextField();
		locAdoptedField.setDataSet(masterDataSet);
		locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
		locAdoptedField.setEditable(false);
		warehInfoPanel.add(locAdoptedField,
						   new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		clnAreaAdoptedLabel = new JLabel();
		clnAreaAdoptedLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "CLN_AREA_ADOPTED"));
		clnAreaAdoptedLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(clnAreaAdoptedLabel,
						   new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		clnAreaAdoptedCombo = new JdbComboBox();
		// An empty prototype keeps the combo's preferred width independent of its items. With
		// weightx 0.5 and horizontal fill, the grid decides the actual width.
		clnAreaAdoptedCombo.setPrototypeDisplayValue("");
		clnAreaAdoptedCombo.setDataSet(masterDataSet);
		clnAreaAdoptedCombo.setColumnName("CLN_AREA_ADOPTED_DESC");
		warehInfoPanel.add(clnAreaAdoptedCombo,
						   new GridBagConstraints(5, 7, 1, 1, 0.5, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		negLocStkLabel = new JLabel();
		negLocStkLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "NEG_LOC_STK"));
		warehInfoPanel.add(negLocStkLabel,
						   new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		negLocStkCombo = new JdbComboBox();
		negLocStkCombo.setDataSet(masterDataSet);
		negLocStkCombo.setColumnName("NEG_LOC_STK_DESC");
		warehInfoPanel.add(negLocStkCombo,
						   new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		negLocAtkLabel = new JLabel();
		negLocAtkLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "NEG_LOC_ATK"));
		negLocAtkLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(negLocAtkLabel,
						   new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		negLocAtkCombo = new JdbComboBox();
		negLocAtkCombo.setDataSet(masterDataSet);
		negLocAtkCombo.setColumnName("NEG_LOC_ATK_DESC");
		warehInfoPanel.add(negLocAtkCombo,
						   new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		delivLocNumLabel = new JLabel();
		delivLocNumLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_LOC" + "." + "DELIV_LOC_NUM"));
		warehInfoPanel.add(delivLocNumLabel,
						   new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		delivLocPanel = new JPanel();
		delivLocPanel.setLayout(new BorderLayout());
		warehInfoPanel.add(delivLocPanel,
						   new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		delivLocNumField = new JdbTextField();
		delivLocPanel.add(delivLocNumField);
		delivLocNumField.setDataSet(masterDataSet);
		delivLocNumField.setColumnName("DELIV_LOC_NUM");

		delivLocFindButton = new JdbButton();
		// The find button is bound to the same column as the text field beside it. The delivery
		// location is therefore reached both by typing and through the column's custom editor.
		delivLocFindButton.setDataSet(masterDataSet);
		delivLocFindButton.setColumnName("DELIV_LOC_NUM");
		delivLocFindButton.setMargin(new Insets(0, 0, 0, 0));
		delivLocFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
						 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		delivLocPanel.add(delivLocFindButton, BorderLayout.EAST);

		rcvLocNumLabel = new JLabel();
		rcvLocNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_LOC" + "." + "RCV_LOC_NUM"));
		warehInfoPanel.add(rcvLocNumLabel,
						   new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		rcvLocPanel = new JPanel();
		rcvLocPanel.setLayout(new BorderLayout());
		warehInfoPanel.add(rcvLocPanel,
						   new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		rcvLocNumField = new JdbTextField();
		rcvLocPanel.add(rcvLocNumField);
		rcvLocNumField.setDataSet(masterDataSet);
		rcvLocNumField.setColumnName("RCV_LOC_NUM");

		rcvLocFindButton = new JdbButton();
		rcvLocFindButton.setDataSet(masterDataSet);
		rcvLocFindButton.setColumnName("RCV_LOC_NUM");
		rcvLocFindButton.setMargin(new Insets(0, 0, 0, 0));
		rcvLocFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
						 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		rcvLocPanel.add(rcvLocFindButton, BorderLayout.EAST);

		pckLocNumLabel = new JLabel();
		warehInfoPanel.add(pckLocNumLabel,
						   new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));
		pckLocNumLabel.setText(DataModel.getDefault().getLabel(
				"PCK_LOC" + "." + "PCK_LOC_NUM"));

		pckLocPanel = new JPanel();
		pckLocPanel.setLayout(new BorderLayout());
		warehInfoPanel.add(pckLocPanel,
						   new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		pckLocNumField = new JdbTextField();
		pckLocPanel.add(pckLocNumField);
		pckLocNumField.setDataSet(masterDataSet);
		pckLocNumField.setColumnName("PCK_LOC_NUM");

		pckLocFindButton = new JdbButton();
		pckLocFindButton.setDataSet(masterDataSet);
		pckLocFindButton.setColumnName("PCK_LOC_NUM");
		pckLocFindButton.setMargin(new Insets(0, 0, 0, 0));
		pckLocFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
						 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		pckLocPanel.add(pckLocFindButton, BorderLayout.EAST);

		upkLocNumLabel = new JLabel();
		upkLocNumLabel.setText(DataModel.getDefault().getLabel(
				"UPK_LOC" + "." + "UPK_LOC_NUM"));
		warehInfoPanel.add(upkLocNumLabel,
						   new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		upkLocPanel = new JPanel();
		upkLocPanel.setLayout(new BorderLayout());
		warehInfoPanel.add(upkLocPanel,
						   new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		upkLocNumField = new JdbTextField();
		upkLocPanel.add(upkLocNumField);
		upkLocNumField.setDataSet(masterDataSet);
		upkLocNumField.setColumnName("UPK_LOC_NUM");

		upkLocFindButton = new JdbButton();
		upkLocFindButton.setDataSet(masterDataSet);
		upkLocFindButton.setColumnName("UPK_LOC_NUM");
		upkLocFindButton.setMargin(new Insets(0, 0, 0, 0));
		upkLocFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
						 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		upkLocPanel.add(upkLocFindButton, BorderLayout.EAST);

		clnRckReqdLabel = new JLabel();
		clnRckReqdLabel.setForeground(SystemColor.activeCaption);
		clnRckReqdLabel.setText(DataModel.getDefault().getLabel(
				"WAREH" + "." + "CLN_RCK_REQD"));
		warehInfoPanel.add(clnRckReqdLabel,
						   new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		clnRckReqdCombo = new JdbComboBox();
		clnRckReqdCombo.setPrototypeDisplayValue("");
		clnRckReqdCombo.setDataSet(masterDataSet);
		clnRckReqdCombo.setColumnName("CLN_RCK_REQD_DESC");
		warehInfoPanel.add(clnRckReqdCombo,
						   new GridBagConstraints(2, 15, 1, 1, 0.5, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		acptUidReqdLabel = new JLabel();
		acptUidReqdLabel.setForeground(SystemColor.activeCaption);
		acptUidReqdLabel.setText(DataModel.getDefault().getLabel(
				"WAREH" + "." + "ACPT_UID_REQD"));
		warehInfoPanel.add(acptUidReqdLabel,
						   new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		acptUidReqdCombo = new JdbComboBox();
		acptUidReqdCombo.setPrototypeDisplayValue("");
		acptUidReqdCombo.setDataSet(masterDataSet);
		acptUidReqdCombo.setColumnName("ACPT_UID_REQD_DESC");
		warehInfoPanel.add(acptUidReqdCombo,
						   new GridBagConstraints(5, 15, 1, 1, 0.5, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		paUidReqdLabel = new JLabel();
		paUidReqdLabel.setForeground(SystemColor.activeCaption);
		paUidReqdLabel.setText(DataModel.getDefault().getLabel(
				"WAREH" + "." + "PA_UID_REQD"));
		warehInfoPanel.add(paUidReqdLabel,
						   new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		paUidReqdCombo = new JdbComboBox();
		paUidReqdCombo.setPrototypeDisplayValue("");
		paUidReqdCombo.setDataSet(masterDataSet);
		paUidReqdCombo.setColumnName("PA_UID_REQD_DESC");
		warehInfoPanel.add(paUidReqdCombo,
						   new GridBagConstraints(2, 17, 1, 1, 0.5, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		pickUidReqdLabel = new JLabel();
		pickUidReqdLabel.setForeground(SystemColor.activeCaption);
		pickUidReqdLabel.setText(DataModel.getDefault().getLabel(
				"WAREH" + "." + "PICK_UID_REQD"));
		warehInfoPanel.add(pickUidReqdLabel,
						   new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		pickUidReqdCombo = new JdbComboBox();
		pickUidReqdCombo.setPrototypeDisplayValue("");
		pickUidReqdCombo.setDataSet(masterDataSet);
		pickUidReqdCombo.setColumnName("PICK_UID_REQD_DESC");
		warehInfoPanel.add(pickUidReqdCombo,
						   new GridBagConstraints(5, 17, 1, 1, 0.5, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		rckUidReqdLabel = new JLabel();
		rckUidReqdLabel.setForeground(SystemColor.activeCaption);
		rckUidReqdLabel.setText(DataModel.getDefault().getLabel("WAREH" + "." +
				"RCK_UID_REQD"));
		warehInfoPanel.add(rckUidReqdLabel,
						   new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		rckUidReqdCombo = new JdbComboBox();
		rckUidReqdCombo.setPrototypeDisplayValue("");
		rckUidReqdCombo.setDataSet(masterDataSet);
		rckUidReqdCombo.setColumnName("RCK_UID_REQD_DESC");
		warehInfoPanel.add(rckUidReqdCombo,
						   new GridBagConstraints(2, 19, 1, 1, 0.5, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		boxUidReqdLabel = new JLabel();
		boxUidReqdLabel.setForeground(SystemColor.activeCaption);
		boxUidReqdLabel.setText(DataModel.getDefault().getLabel("WAREH" + "." +
				"BOX_UID_REQD"));
		warehInfoPanel.add(boxUidReqdLabel,
						   new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		boxUidReqdCombo = new JdbComboBox();
		boxUidReqdCombo.setPrototypeDisplayValue("");
		boxUidReqdCombo.setDataSet(masterDataSet);
		boxUidReqdCombo.setColumnName("BOX_UID_REQD_DESC");
		warehInfoPanel.add(boxUidReqdCombo,
						   new GridBagConstraints(5, 19, 1, 1, 0.5, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		fsclUnitCodeLabel = new JLabel();
		fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_UNIT" + "." + "FSCL_UNIT_CODE"));
		warehInfoPanel.add(fsclUnitCodeLabel,
						   new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		fsclUnitCodeField = new JdbTextField();
		fsclUnitCodeField.setEditable(false);
		warehInfoPanel.add(fsclUnitCodeField,
						   new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitCodeField.setDataSet(masterDataSet);
		fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");

		fsclUnitNameLabel = new JLabel();
		fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_UNIT" + "." + "FSCL_UNIT_NAME"));
		warehInfoPanel.add(fsclUnitNameLabel,
						   new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		fsclUnitNameField = new JdbTextField();
		fsclUnitNameField.setEditable(false);
		fsclUnitNameField.setDataSet(masterDataSet);
		fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
		warehInfoPanel.add(fsclUnitNameField,
						   new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		costGrpNameLabel = new JLabel();
		costGrpNameLabel.setText(DataModel.getDefault().getLabel(
				"COST_GRP" + "." + "COST_GRP_NAME"));
		warehInfoPanel.add(costGrpNameLabel,
						   new GridBagConstraints(1, 23, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		costGrpNameField = new JdbTextField();
		costGrpNameField.setEditable(false);
		costGrpNameField.setDataSet(masterDataSet);
		costGrpNameField.setColumnName("COST_GRP_NAME");
		warehInfoPanel.add(costGrpNameField,
						   new GridBagConstraints(2, 23, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		warehPropLabel = new JLabel();
		warehPropLabel.setText(
			DataModel.getDefault().getLabel("WAREH" + "." + "WAREH_PROP"));
		warehInfoPanel.add(warehPropLabel,
						   new GridBagConstraints(4, 23, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		warehPropCombo = new JdbComboBox();
		warehPropCombo.setDataSet(masterDataSet);
		warehPropCombo.setColumnName("WAREH_PROP_DESC");
		warehInfoPanel.add(warehPropCombo,
						   new GridBagConstraints(5, 23, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		propOwnerCodeLabel = new JLabel();
		propOwnerCodeLabel.setText(DataModel.getDefault().getLabel(
				"PROP_OWNER" + "." + "PROP_OWNER_CODE"));
		warehInfoPanel.add(propOwnerCodeLabel,
						   new GridBagConstraints(1, 25, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		propOwnerPanel = new JPanel();
		propOwnerPanel.setLayout(new BorderLayout());
		warehInfoPanel.add(propOwnerPanel,
						   new GridBagConstraints(2, 25, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		propOwnerCodeField = new JdbTextField();
		propOwnerPanel.add(propOwnerCodeField);
		propOwnerCodeField.setDataSet(masterDataSet);
		propOwnerCodeField.setColumnName("PROP_OWNER_CODE");

		propOwnerFindButton = new JdbButton();
		propOwnerFindButton.setDataSet(masterDataSet);
		propOwnerFindButton.setColumnName("PROP_OWNER_CODE");
		propOwnerFindButton.setMargin(new Insets(0, 0, 0, 0));
		propOwnerFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
						 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
		propOwnerPanel.add(propOwnerFindButton, BorderLayout.EAST);

		propOwnerNameLabel = new JLabel();
		propOwnerNameLabel.setText(DataModel.getDefault().getLabel(
				"PROP_OWNER" + "." + "PROP_OWNER_NAME"));
		warehInfoPanel.add(propOwnerNameLabel,
						   new GridBagConstraints(4, 25, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		propOwnerNameField = new JdbTextField();
		propOwnerNameField.setEditable(false);
		propOwnerNameField.setDataSet(masterDataSet);
		propOwnerNameField.setColumnName("PROP_OWNER_NAME");
		warehInfoPanel.add(propOwnerNameField,
						   new GridBagConstraints(5, 25, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		warehStatusLabel = new JLabel();
		warehStatusLabel.setText(DataModel.getDefault().getLabel(
					"WAREH" + "." + "WAREH_STATUS"));
		warehStatusLabel.setForeground(SystemColor.activeCaption);
		warehInfoPanel.add(warehStatusLabel,
						   new GridBagConstraints(1, 27, 1, 1, 0.0, 0.0,
												  GridBagConstraints.WEST,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		warehStatusCombo = new JdbComboBox();
		warehStatusCombo.setDataSet(masterDataSet);
		warehStatusCombo.setColumnName("WAREH_STATUS_DESC");
		warehInfoPanel.add(warehStatusCombo,
						   new GridBagConstraints(2, 27, 1, 1, 0.0, 0.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));

		// The filler sits in row 28, spans five columns and has weighty 1.0. It pushes the
		// fourteen content rows (odd rows 1 to 27) to the top of the tab.
		infoFillerPanel = new JPanel();
		warehInfoPanel.add(infoFillerPanel,
						   new GridBagConstraints(1, 28, 5, 1, 0.0, 1.0,
												  GridBagConstraints.CENTER,
												  GridBagConstraints.NONE,
												  new Insets(0, 0, 0, 0), 0, 0));

		// The remarks get a tab of their own: a data-aware text area inside a scroll pane, titled
		// from the SYS_UNIT.REMARKS caption.
		remarksScrollPane = new JScrollPane();
		tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT" + "." +
				"REMARKS"),
						  null, remarksScrollPane, null);

		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);

		footerPanel = new JPanel();
		{
			GridBagLayout layout = new GridBagLayout();
			layout.columnWidths = new int[] {
				5,
				0,
				0,
				5,
				0,
				5,
				0,
				0,
				5};
			layout.rowHeights = new int[] {
				5,
				0,
				5};
			footerPanel.setLayout(layout);
		}

		// The footer panel sits at the east of the frame's footer area. It shows the row's
		// OPR_CODE, OPR_NAME and UPD_TIME through data-aware labels, so they follow the current
		// row without extra code.
		formFooterPanel.add(footerPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		footerPanel.add(oprLabel,
						new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		oprCodeLabel = new JdbLabel();
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_CODE");
		footerPanel.add(oprCodeLabel,
						new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		footerPanel.add(oprNameLabel,
						new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		updTimeLabel = new JLabel();
		updTimeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT" + "." +
				"UPD_TIME"));
		footerPanel.add(updTimeLabel,
						new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		updTimeField = new JdbLabel();
		updTimeField.setDataSet(masterDataSet);
		updTimeField.setColumnName("UPD_TIME");
		footerPanel.add(updTimeField,
						new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
												 GridBagConstraints.CENTER,
												 GridBagConstraints.NONE,
												 new Insets(0, 0, 0, 0), 0, 0));

		hintPanel = new JPanel();
		// The hint panel holds two labels. showRowStatus shows at most one of them, and only while
		// a row is being inserted.
		formFooterPanel.add(hintPanel, BorderLayout.BEFORE_LINE_BEGINS);

		extendObjectLabel = new JLabel();
		// Both hint captions are built from message templates with the SYS_UNIT caption as
		// argument, then wrapped in square brackets.
		extendObjectLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
		hintPanel.add(extendObjectLabel);

		newObjectLabel = new JLabel();
		newObjectLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
		hintPanel.add(newObjectLabel);

		/* 工具栏上的单元地址维护按钮 */
		mainToolBar.addSeparator();
		// setAction copies the action's name, icon and tooltip onto the button. Clearing the text
		// afterwards leaves an icon-only toolbar button whose enabled state follows
		// unitAddressAction.
		addressToolButton = new JButton();
		addressToolButton.setAction(unitAddressAction);
		addressToolButton.setText("");
		mainToolBar.add(addressToolButton);

		/* 功能菜单按钮：扩展单据与状态调整 */
		mainToolBar.addSeparator();

		// The functions button opens configPopupMenu just below itself through
		// ConfigButtonActionListener.
		configButton = new JButton();
		configButton.addActionListener(new ConfigButtonActionListener());
		configButton.setIcon(new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/functions.png")));
		mainToolBar.add(configButton);

		extendedDocumentMenu = new JMenu(DataModel.getDefault().getCaption("EXTENDED_DOCUMENT"));

		// Every menu item receives a caption twice. setAction replaces the constructor text with
		// the action's NAME, so the caption shown is the one built in each action's constructor.
		rcvModeItem = new JMenuItem(DataModel.getDefault().getCaption("WAREH_RMODE.RCV_MODE"));
		rcvModeItem.setAction(rcvModeAction);

		delivModeItem = new JMenuItem(DataModel.getDefault().getCaption("WAREH_DMODE.DELIV_MODE"));
		delivModeItem.setAction(delivModeAction);

		scanTblItem = new JMenuItem(DataModel.getDefault().getCaption("SCAN_TBL"));
		scanTblItem.setAction(scanTblAction);

		zoneItem = new JMenuItem(DataModel.getDefault().getCaption("WAREH_ZONE"));
		zoneItem.setAction(zoneAction);

		locItem = new JMenuItem(DataModel.getDefault().getCaption("WAREH_LOC"));
		locItem.setAction(locAction);

		clnAreaItem = new JMenuItem(DataModel.getDefault().getCaption("CLN_AREA"));
		clnAreaItem.setAction(collectionAreaAction);

		prodDepItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_PROD_DEP")));
		prodDepItem.setAction(prodDepAction);

		prodVolItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_PROD_VOL")));
		prodVolItem.setAction(prodVolAction);

		boxVolItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_BOX_VOL")));
		boxVolItem.setAction(boxVolAction);

		warehStkLmtItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_STK_LMT")));
		warehStkLmtItem.setAction(warehStkLmtAction);

		locStkLmtItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("LOC_STK_LMT")));
		locStkLmtItem.setAction(locStkLmtAction);

		// The menu order is receiving and delivery modes, scan table, zones, locations and
		// collection areas, followed by the five configurers.
		extendedDocumentMenu.add(rcvModeItem);
		extendedDocumentMenu.add(delivModeItem);
		extendedDocumentMenu.add(scanTblItem);
		extendedDocumentMenu.add(zoneItem);
		extendedDocumentMenu.add(locItem);
		extendedDocumentMenu.add(clnAreaItem);
		extendedDocumentMenu.add(prodDepItem);
		extendedDocumentMenu.add(prodVolItem);
		extendedDocumentMenu.add(boxVolItem);
		extendedDocumentMenu.add(warehStkLmtItem);
		extendedDocumentMenu.add(locStkLmtItem);

		// Open and close items come in one pair per adopted flag, with a separator between pairs.
		// showRowStatus enables at most one item of each pair, since each pair's conditions
		// exclude each other.
		alteringOperationMenu = new JMenu(DataModel.getDefault().getCaption("ALTERING_OPERATION"));
		openStkAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.STK_ADOPTED")));
		openStkAdoptedItem.setAction(openStkAdoptedAction);
		closeStkAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.STK_ADOPTED")));
		closeStkAdoptedItem.setAction(closeStkAdoptedAction);

		openUidAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.UID_ADOPTED")));
		openUidAdoptedItem.setAction(openUidAdoptedAction);
		closeUidAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.STK_ADOPTED")));
		closeUidAdoptedItem.setAction(closeUidAdoptedAction);

		openAstAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.AST_ADOPTED")));
		openAstAdoptedItem.setAction(openAstAdoptedAction);
		closeAstAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.AST_ADOPTED")));
		closeAstAdoptedItem.setAction(closeAstAdoptedAction);

		openBstAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.BST_ADOPTED")));
		openBstAdoptedItem.setAction(openBstAdoptedAction);
		closeBstAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.BST_ADOPTED")));
		closeBstAdoptedItem.setAction(closeBstAdoptedAction);

		openLocAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
		openLocAdoptedItem.setAction(openLocAction);
		closeLocAdoptedItem = new JMenuItem(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
		closeLocAdoptedItem.setAction(this.closeLocAction);

		alteringOperationMenu.add(openStkAdoptedItem);
		alteringOperationMenu.add(closeStkAdoptedItem);
		alteringOperationMenu.addSeparator();

		alteringOperationMenu.add(openUidAdoptedItem);
		alteringOperationMenu.add(closeUidAdoptedItem);
		alteringOperationMenu.addSeparator();

		alteringOperationMenu.add(openAstAdoptedItem);
		alteringOperationMenu.add(closeAstAdoptedItem);
		alteringOperationMenu.addSeparator();

		alteringOperationMenu.add(openBstAdoptedItem);
		alteringOperationMenu.add(closeBstAdoptedItem);
		alteringOperationMenu.addSeparator();

		alteringOperationMenu.add(openLocAdoptedItem);
		alteringOperationMenu.add(closeLocAdoptedItem);

		// The popup holds the two submenus, with a separator between them. It is shown by the
		// config button's listener.
		configPopupMenu = new JPopupMenu();
		installPopup(configButton, configPopupMenu);

		configPopupMenu.add(extendedDocumentMenu);
		configPopupMenu.addSeparator();
		configPopupMenu.add(alteringOperationMenu);
	}

	/**
	 * Collects everything the form needs from the server and from parameters: the four code
	 * tables, the template warehouse row, the critical-field list and the code, number and address
	 * rules. It also sets the entity class, key and unique columns for the base frame. prepared
	 * unpacks the returned array by position.
	 */
	@Override
    protected Object prepareData() throws Exception {
		this.entityClass = Warehouse.class;
		// WAREH_ID is the row key. WAREH_NUM must be unique across rows.
		this.keyColumns = new String[] {"WAREH_ID"};
		this.uniqueColumns = new String[] {"WAREH_NUM"};

		// The order here is fixed: prepared() reads index 0 as booleans, 1 as status, 2 as license
		// type and 3 as warehouse property.
		Object[] values = new Object[] {
			SysCodeHelper.getRecordSet("BOOLEAN"),
			SysCodeHelper.getRecordSet("UNIT_STATUS"),
			SysCodeHelper.getRecordSet("LIC_TYPE"),
			SysCodeHelper.getRecordSet("WAREH_PROP")
		};

		// TEMPLET_WAREHOUSE_CODE names a warehouse whose values seed new rows. The lookup has up
		// to three steps: the optional template domain gives an owner id, the unit code gives
		// UNIT_ID, and the warehouse is then read by both ids. For example, with a code set and no
		// domain, ownerId stays the session's OWNER_ID.
		String templetWarehCode = SysParameterHelper.getValue("TEMPLET_WAREHOUSE_CODE");
		// The template warehouse is optional. With an empty parameter, templateRecord stays null
		// and new rows get only the hard-coded defaults.
		if (templetWarehCode.length() > 0) {
			VariantHolder errorHolder = new VariantHolder();
			VariantHolder parameterHolder = new VariantHolder();

			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			String templetDomainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
			// When a template domain is configured, its unit id replaces the session owner as the
			// owner key for reading the template warehouse.
			if (templetDomainId.length() > 0)
			{
				// A fresh RMI stub is created from the session for each service. Every get fills
				// parameterHolder.value, which is reset to a new TransientRecordSet before each
				// call so one result cannot carry into the next.
				SysDomain sysDomain = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDomain.class);
				parameterHolder.value = new TransientRecordSet();
				if (sysDomain.get(templetDomainId, parameterHolder, errorHolder))
				{
					ownerId = ((RecordSet) parameterHolder.value).getRecord(0).getField("UNIT_ID").getNumber();
				}
			}

			parameterHolder.value = new TransientRecordSet();
			SysUnit sysUnit = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnit.class);
			// SysUnit.get resolves the template code to a unit, and only the first returned
			// record's UNIT_ID is used.
			if (sysUnit.get(templetWarehCode, parameterHolder, errorHolder)) {
				BigDecimal warehId = ((RecordSet) parameterHolder.value).getRecord(0).getField("UNIT_ID").getNumber();

				Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
				parameterHolder.value = new TransientRecordSet();

				// Warehouse records are keyed by (warehouse id, owner id). If any lookup fails,
				// templateRecord silently stays null.
				if (warehouse.get(new Object[] {warehId, ownerId}, parameterHolder, errorHolder))
				{
					templateRecord = ((RecordSet) parameterHolder.value).getRecord(0);
				}
			}
		}

		// Stored raw here and parsed in prepared, where each switch is checked against the current
		// operator.
		this.criticalFields = SysParameterHelper.getValue("WAREHOUSE_CRITICAL_FIELDS");

		// The code rule is used whole, while the number rule below is picked per unit type from a
		// patterned table.
		this.unitCodeRule = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");
		PatternedCodeTable unitNumRule = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_NUMBER_MATCHING_RULE"));
		// Only the "WH" entry of the patterned rule table applies to warehouse numbers. A missing
		// entry gives a null or empty rule, which turns number checking off.
		this.unitNumberRule = unitNumRule.get(new String[] {"WH"}, null);

		// Each flag reads the "WAREH" entry of its patterned table. A missing entry is passed to
		// BoolStr as null.
		this.addressEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] { "WAREH"}, null));
		// Multi-address mode keeps addresses outside the form. prepared locks the address fields,
		// and showStatus enables the unit address action only in this mode.
		this.multiAddressEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED")).get(new String[] { "WAREH"}, null));
		// The privilege name may be empty. checkPrivileges treats a null or empty name as granting
		// address editing.
		this.addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_ADDRESS_PRIVILEGE")).get(new String[] { "WAREH"}, null);
		return values;
	}

    /**
     * Applies what prepareData gathered. It fills the pick-list sources, locks address components
     * according to the address parameters and rights, hides the unit address button when
     * multi-address is off, and turns WAREHOUSE_CRITICAL_FIELDS into fieldEnabledMap and actionMap
     * entries.
     */
    protected void prepared(Object context) {

		Object[] values = (Object[]) context;

		// codeDataSet holds the BOOLEAN codes shared by every true/false pick list. statusDataSet
		// serves both warehouse status and unit status.
		DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) values[0]);

		DataSetHelper.loadFromRecordSet(statusDataSet, (RecordSet) values[1]);

		DataSetHelper.loadFromRecordSet(licTypeDataSet, (RecordSet) values[2]);

		DataSetHelper.loadFromRecordSet(warehPropDataSet, (RecordSet) values[3]);

		// Address-related fields are locked in the component map before the first enable pass.
		// Otherwise enableMasterComponents would switch them on: it only enables entries whose map
		// value is true.
		if (this.addressEditingDisabled || this.multiAddressEnabled || !this.canEditAddress)
		{
			// For example, with manual editing disabled, multi-address off and address rights
			// present, only these five fields are locked. The address button and the LM fields
			// keep their current map values.
			for (DataSetAware c : new DataSetAware[] { postcodeField, provinceField, cityField, districtField, addressField })
			{
				masterComponents.put(c, false);
			}
			// The address dialog button and the LM fields are locked only when addresses are kept
			// elsewhere (multi-address) or the operator lacks address rights. Disabling manual
			// editing alone still leaves the picker usable.
			if (this.multiAddressEnabled || !this.canEditAddress)
			{
				masterComponents.put(addressFindButton, false);
				masterComponents.put(lmCodeField, false);
				masterComponents.put(lmCodeFindButton, false);
			}
		}

		if (!this.multiAddressEnabled)
		{
			// This hides the toolbar separator added just before the address button, so no stray
			// separator is left when the button is hidden. It relies on the separator sitting
			// directly before the button.
			mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(addressToolButton) - 1).setVisible(false);
			addressToolButton.setVisible(false);
		}

		// The parameter has the form "F1+F2=SWITCH;F3=SWITCH2". The fields on the left are locked
		// when the operator fails the privilege named on the right. An entry without "=" makes
		// ss[1] throw, so every entry must carry a switch name.
		if (criticalFields != null && criticalFields.length() > 0)
		{
			VariantHolder errorHolder = new VariantHolder();
			for (String s : criticalFields.split(";"))
			{
				// For example, "TEL_NUM+STK_ADOPTED=SW_A;NEG_STK=SW_B" yields two entries. For the
				// first, fields is "TEL_NUM+STK_ADOPTED" and switchName is "SW_A". If the operator
				// fails SW_A, TEL_NUM goes into fieldEnabledMap and both STK actions go into
				// actionMap. SW_B is checked separately and affects only NEG_STK.
				String[] ss = s.split("=");
				String fields = ss[0];
				String switchName = ss[1];

				// 无开关权限时，锁定所列字段及其启停动作
				if (!SysUserPaHelper.validate(null, switchName, Global.GLOBAL_ID, errorHolder))
				{
					for (String c : fields.split("\\+"))
					{
						// The five "adopted" flags are read-only text fields switched through menu
						// actions. Locking them therefore means locking their open and close
						// actions, not the field.
						if (c.equalsIgnoreCase("STK_ADOPTED"))
						{
							actionMap.put("OPEN" + c, openStkAdoptedAction);
							actionMap.put("CLOSE" + c, this.closeStkAdoptedAction);
						}
						else if (c.equalsIgnoreCase("UID_ADOPTED"))
						{
							actionMap.put("OPEN" + c, openUidAdoptedAction);
							actionMap.put("CLOSE" + c, this.closeUidAdoptedAction);
						}
						else if (c.equalsIgnoreCase("AST_ADOPTED"))
						{
							actionMap.put("OPEN" + c, openAstAdoptedAction);
							actionMap.put("CLOSE" + c, this.closeAstAdoptedAction);
						}
						else if (c.equalsIgnoreCase("BST_ADOPTED"))
						{
							actionMap.put("OPEN" + c, openBstAdoptedAction);
							actionMap.put("CLOSE" + c, this.closeBstAdoptedAction);
						}
						else if (c.equalsIgnoreCase("LOC_ADOPTED"))
						{
							actionMap.put("OPEN" + c, openLocAction);
							actionMap.put("CLOSE" + c, this.closeLocAction);
						}
						else
						{
							// Any other listed column is recorded so showRowStatus can disable
							// every component bound to it after each row change.
							fieldEnabledMap.put(c, false);
						}
					}
				}
			}
		}
	}

    /**
     * Each right is checked by name with Global.UNKNOWN_ID as scope. The results set the base
     * frame's canView, canInsert, canModify and canDelete, plus canEditAddress, which the address
     * action and prepared read. canEditAddress depends on addressPrivilege, which prepareData
     * sets.
     */
    protected void checkPrivileges() throws Exception
    {
      VariantHolder errorHolder = new VariantHolder();
      canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW", Global.UNKNOWN_ID, errorHolder);
      canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_ADD", Global.UNKNOWN_ID, errorHolder);
      canModify = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY", Global.UNKNOWN_ID, errorHolder);
      canDelete = SysUserPaHelper.validate(null, "WAREHOUSE_DELETE", Global.UNKNOWN_ID, errorHolder);

      // An empty or missing privilege name means no extra address privilege is required.
      canEditAddress = this.addressPrivilege == null || this.addressPrivilege.length() == 0 || SysUserPaHelper.validate(null, this.addressPrivilege, Global.UNKNOWN_ID, errorHolder);

    }

	/**
	 * Left empty: no detail dataset is linked to the master row in this frame.
	 */
	@Override
    protected void linkDetailDataSets()
    {

    }

	/**
	 * Rejects a save at the first missing required value and focuses that value's component. The
	 * order is number, code, name and status, then the delivery and receiving locations when
	 * location management is on, then NEG_ATK, NEG_STK and NEG_LOC_ATK. For pick-list flags, the
	 * _DESC column is reported together with the combo the user sees.
	 */
	@Override
    protected void validateMaster(ReadWriteRow master, ReadRow oldMaster) throws Exception {

        if (master.getString("WAREH_NUM").length() == 0)
        {
                warehNumField.requestFocusInWindow();
                throw new ColumnRequiredException(
                        master.getColumn("WAREH_NUM"),warehNumField);
        }
        // For example, a row with number "W1" but an empty code stops here with warehCodeField
        // focused, and the name check is not reached.
        if (master.getString("WAREH_CODE").length() == 0)
        {
                warehCodeField.requestFocusInWindow();
                throw new ColumnRequiredException(
                        master.getColumn("WAREH_CODE"),warehCodeField);
        }

        if (master.getString("WAREH_NAME").length() == 0)
        {
                warehNameField.requestFocusInWindow();
                throw new ColumnRequiredException(
                        master.getColumn("WAREH_NAME"),warehNameField);
        }
        // Status is tested with isNull, unlike the text fields above, which are tested for an
        // empty string.
        if (master.isNull("WAREH_STATUS"))
        {
                warehStatusCombo.requestFocusInWindow();
                throw new ColumnRequiredException(
                        master.getColumn("WAREH_STATUS_DESC"),warehStatusCombo);
        }
        // The location flag is read from the dataset's current row, not from the row being
        // validated.
        if (masterDataSet.getString("LOC_ADOPTED").equals("T"))
        {
                if  (master.getString("DELIV_LOC_NUM").length()==0)
                {
                        // The info tab is brought forward so the focused field is visible when the
                        // error shows.
                        if(tabbedPane.getSelectedComponent() != warehInfoPanel)
                        {
                                tabbedPane.setSelectedComponent(warehInfoPanel);
                        }
                        delivLocNumField.requestFocusInWindow();
                        throw new ColumnRequiredException(
                        master.getColumn("DELIV_LOC_NUM"),delivLocNumField);
                }
                 if  (master.getString("RCV_LOC_NUM").length()==0)
                {
                        if(tabbedPane.getSelectedComponent() != warehInfoPanel)
                        {
                                tabbedPane.setSelectedComponent(warehInfoPanel);
                        }
                        rcvLocNumField.requestFocusInWindow();
                        throw new ColumnRequiredException(
                        master.getColumn("RCV_LOC_NUM"),rcvLocNumField);
               }
        }
        // NEG_ATK is checked before NEG_STK. With both empty, the error and the focus go to
        // negAtkCombo.
        if (master.getString("NEG_ATK").length() == 0)
        {
                negAtkCombo.requestFocusInWindow();
                throw new ColumnRequiredException(
                        master.getColumn("NEG_ATK_DESC"), negAtkCombo);
        }
        if (master.getString("NEG_STK").length() == 0)
        {
                negStkCombo.requestFocusInWindow();
                throw new ColumnRequiredException(
                        master.getColumn("NEG_STK_DESC"), negStkCombo);

        }
        if (master.getString("NEG_LOC_ATK").length() == 0)
        {
                negLocAtkCombo.requestFocusInWindow();
                throw new ColumnRequiredException(
                        master.getColumn("NEG_LOC_ATK_DESC"),
                         negLocAtkCombo);

        }
		// The "required" flags are optional in the form. Empty values are stored as "F" rather
		// than rejected.
		if (master.getString("CLN_RCK_REQD").length() == 0)
		{
				master.setString("CLN_RCK_REQD", "F");
		}
		if (master.getString("ACPT_UID_REQD").length() == 0)
		{
				master.setString("ACPT_UID_REQD", "F");
		}
		if (master.getString("PA_UID_REQD").length() == 0)
		{
				master.setString("PA_UID_REQD", "F");
		}
		if (master.getString("PICK_UID_REQD").length() == 0)
		{
				master.setString("PICK_UID_REQD", "F");
		}
		if (master.getString("RCK_UID_REQD").length() == 0)
		{
				master.setString("RCK_UID_REQD", "F");
		}
		if (master.getString("BOX_UID_REQD").length() == 0)
		{
				master.setString("BOX_UID_REQD", "F");
		}

    }

	/**
	 * 按控制单元启用或禁用主界面的各个数据组件。
	 */
	private void enableMasterComponents() {
		// Fields can be edited only when the row has no controlling unit, or when its controlling
		// unit is the current owner from the session environment. A row controlled by another unit
		// stays read-only.
		boolean canEdit = masterDataSet.isNull("CTRL_UNIT_ID") || masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		// Only components whose map value is true follow canEdit. False entries, such as the
		// address fields locked in prepared, are not switched on by this loop. canEdit relies on
		// BigDecimal.equals, which also compares scale, so 100 and 100.0 do not match, and an
		// OWNER_ID that is not a BigDecimal never matches.
		for (DataSetAware c : (Set<DataSetAware>) (Set) masterComponents.keySet())
		{
			// These components are left as they are here. Their enabled state is managed
			// elsewhere, for example the location combos by showRowStatus, so this loop must not
			// switch them on just because the row is editable.
			if ((c == stkAdoptedField) || (c == astAdoptedField) || (c == negStkCombo) || (c == negAtkCombo) || (c == locAdoptedField) || (c == negLocStkCombo) || (c == negLocAtkCombo) || (c == delivLocNumField) || (c == delivLocFindButton) || (c == rcvLocNumField) || (c == rcvLocFindButton) || (c == pckLocNumField) || (c == pckLocFindButton) || (c == upkLocNumField) || (c == upkLocFindButton) || (c == propOwnerCodeField) || (c == propOwnerFindButton) || (c == warehStatusCombo)
				|| (c == warehNumField));
			else if (masterComponents.get(c)) DataSetHelper.enableDataAwareComponent(c, canEdit);
		}
		// The code field and its find button are enabled for a new row even when canEdit is false.
		// A new warehouse can only be keyed by code at insert time.
		if (masterDataSet.isEditingNewRow())
		{
			DataSetHelper.enableDataAwareComponent(warehCodeField, true);
			DataSetHelper.enableDataAwareComponent(warehCodeFindButton, true);
		}
	}

	/**
	 * After the base class refreshes, this updates the unit address action, turns off every menu
	 * action when there is neither a row nor an insert, and hides both hint labels when the
	 * dataset is empty.
	 */
	@Override
    protected void showStatus() {
		super.showStatus();
		// multipleAddress is true only when a row is shown, nothing is unsaved and multi-address
		// is on. The second of the two calls below decides the result, so the address action ends
		// up enabled exactly in that case.
		boolean multipleAddress = !masterDataSet.isEmpty() && !isModified() && this.multiAddressEnabled;
		unitAddressAction.setEnabled(!multipleAddress);
		unitAddressAction.setEnabled(multipleAddress);

		// These are the same 21 actions that showRowStatus turns off when the row is being edited
		// or the dataset is empty.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			delivModeAction.setEnabled(false);
			rcvModeAction.setEnabled(false);
			scanTblAction.setEnabled(false);
			zoneAction.setEnabled(false);
			locAction.setEnabled(false);
			collectionAreaAction.setEnabled(false);
			prodDepAction.setEnabled(false);
			prodVolAction.setEnabled(false);
			boxVolAction.setEnabled(false);
			warehStkLmtAction.setEnabled(false);
			locStkLmtAction.setEnabled(false);
			openStkAdoptedAction.setEnabled(false);
			closeStkAdoptedAction.setEnabled(false);
			openUidAdoptedAction.setEnabled(false);
			closeUidAdoptedAction.setEnabled(false);
			openAstAdoptedAction.setEnabled(false);
			closeAstAdoptedAction.setEnabled(false);
			openBstAdoptedAction.setEnabled(false);
			closeBstAdoptedAction.setEnabled(false);
			closeLocAction.setEnabled(false);
			openLocAction.setEnabled(false);
		}

		if (masterDataSet.isEmpty()) {
			extendObjectLabel.setVisible(false);
			newObjectLabel.setVisible(false);
		}
	}

	/**
	 * Recomputes per-row state in a fixed order: component enabling, the new or extend hint, the
	 * menu actions from the row's flags and rights, then the locks from WAREHOUSE_CRITICAL_FIELDS.
	 * Besides row changes, it is called directly by the warehouse code validator and the
	 * adopted-flag listeners.
	 */
	@Override
    protected void showRowStatus() {
		// Status bit 4 marks a row being inserted. The components are refreshed for a new row even
		// when updates are disabled.
		if (!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate()
				|| (masterDataSet.getStatus() & 4) != 0) {
			enableMasterComponents();
		}

		if ((masterDataSet.getStatus() & 4) != 0)
		{
			// A new row with a WAREH_ID already filled came from an existing unit looked up by
			// code, so it is labelled as extending that unit. Otherwise it is labelled as a new
			// object.
			extendObjectLabel.setVisible(!masterDataSet.isNull("WAREH_ID"));
			newObjectLabel.setVisible(!extendObjectLabel.isVisible());
		}
		else
		{
			extendObjectLabel.setVisible(false);
			newObjectLabel.setVisible(false);
		}

		// The open and close actions need a saved row that is not being edited, because they write
		// to the server by WAREH_ID and then merge the local row.
		if (!masterDataSet.isEditing() && !masterDataSet.isEmpty())
		{
			// BoolStr turns each stored flag into a boolean. For example, STK_ADOPTED true,
			// AST_ADOPTED false and canModify true enable only openAstAdoptedAction of the
			// assorted pair. With STK_ADOPTED false, both assorted actions stay off whatever
			// AST_ADOPTED holds.
			boolean stkAdopted = BoolStr.getBoolean(masterDataSet.getString("STK_ADOPTED"));
			boolean uidAdopted = BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"));
			boolean astAdopted = BoolStr.getBoolean(masterDataSet.getString("AST_ADOPTED"));
			boolean bstAdopted = BoolStr.getBoolean(masterDataSet.getString("BST_ADOPTED"));
			boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
			boolean clnAreaAdopted = BoolStr.getBoolean(masterDataSet.getString("CLN_AREA_ADOPTED"));

			// The child-frame actions need only a saved row that is not being edited. Collection
			// areas also need CLN_AREA_ADOPTED, and location stock limits need LOC_ADOPTED.
			rcvModeAction.setEnabled(true);
			delivModeAction.setEnabled(true);
			scanTblAction.setEnabled(true);
			zoneAction.setEnabled(true);
			locAction.setEnabled(true);
			collectionAreaAction.setEnabled(clnAreaAdopted);
			prodDepAction.setEnabled(true);
			prodVolAction.setEnabled(true);
			boxVolAction.setEnabled(true);
			warehStkLmtAction.setEnabled(true);
			locStkLmtAction.setEnabled(locAdopted);
			openStkAdoptedAction.setEnabled(!stkAdopted && this.canModify);
			closeStkAdoptedAction.setEnabled(stkAdopted && this.canModify);
			// UID, assorted and boxed stock can only be switched on while stock management is on.
			// Closing stock management on the server also clears them locally.
			openUidAdoptedAction.setEnabled(stkAdopted && !uidAdopted && this.canModify);
			closeUidAdoptedAction.setEnabled(uidAdopted && this.canModify);
			openAstAdoptedAction.setEnabled(stkAdopted && !astAdopted && this.canModify);
			closeAstAdoptedAction.setEnabled(stkAdopted && astAdopted && this.canModify);
			openBstAdoptedAction.setEnabled(stkAdopted && !bstAdopted && this.canModify);
			closeBstAdoptedAction.setEnabled(stkAdopted && bstAdopted && this.canModify);
			openLocAction.setEnabled(!locAdopted && this.canModify);
			closeLocAction.setEnabled(locAdopted && this.canModify);
			// The negative location stock options only apply while location management is on.
			negLocStkCombo.setEnabled(locAdopted);
			negLocAtkCombo.setEnabled(locAdopted);
		}
		else
		{
			rcvModeAction.setEnabled(false);
			delivModeAction.setEnabled(false);
			scanTblAction.setEnabled(false);
			zoneAction.setEnabled(false);
			locAction.setEnabled(false);
			collectionAreaAction.setEnabled(false);
			prodDepAction.setEnabled(false);
			prodVolAction.setEnabled(false);
			boxVolAction.setEnabled(false);
			warehStkLmtAction.setEnabled(false);
			locStkLmtAction.setEnabled(false);
			openStkAdoptedAction.setEnabled(false);
			closeStkAdoptedAction.setEnabled(false);
			openUidAdoptedAction.setEnabled(false);
			closeUidAdoptedAction.setEnabled(false);
			openAstAdoptedAction.setEnabled(false);
			closeAstAdoptedAction.setEnabled(false);
			openBstAdoptedAction.setEnabled(false);
			closeBstAdoptedAction.setEnabled(false);
			closeLocAction.setEnabled(false);
			openLocAction.setEnabled(false);
		}

		// For example, a lock on TEL_NUM finds no TEL_NUM_DESC column and disables telNumField. A
		// lock on NEG_STK moves to NEG_STK_DESC when that column is a lookup, which disables
		// negStkCombo. These locks run after enableMasterComponents, so they win over canEdit.
		if (fieldEnabledMap.size() > 0)
		{
			for (String column : fieldEnabledMap.keySet())
			{
				// A flag column shown through a pick list is bound under its _DESC column. Calc
				// type 3 identifies such a lookup, so the lock is applied to the component bound
				// to that name.
				if (masterDataSet.hasColumn(column + "_DESC") != null && masterDataSet.getColumn(column + "_DESC").getCalcType() == 3) column = column.concat("_DESC");

				for (DataSetAware c : (Set<DataSetAware>) (Set) masterComponents.keySet())
				{
					// Matching uses the bound column name, ignoring case. Every component bound to
					// the column is disabled, for example both a text field and the find button
					// beside it.
					if (c instanceof ColumnAware && ((ColumnAware) c).getColumnName() != null && ((ColumnAware) c).getColumnName().equalsIgnoreCase(column))
					{
						DataSetHelper.enableDataAwareComponent(c, false);
					}
				}
			}
		}

		if (actionMap.size() > 0)
		{
			for (Action action : actionMap.values())
			{
				// Actions locked by the critical-field switch are forced off after the normal
				// enabling above has run, so this block must stay last.
				if (action.isEnabled())
				{
					action.setEnabled(true);
					action.setEnabled(false);
				}
			}
		}
	}

	private static void installPopup(Component invoker, JPopupMenu popup)
	{
	}

	/**
	 * The confirmation messages for the open and close actions come from the Res bundle in this
	 * class's package. A missing bundle fails class initialisation, because the lookup runs in a
	 * static initializer.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
					 WarehouseFrame.class.getPackage().getName() + ".Res");

	private JButton addressToolButton;

	/**
	 * One instance of each action is shared by its menu item and by the enabling code in
	 * showStatus and showRowStatus. Field initializers run before the constructor body, so these
	 * instances already exist when buildLayout attaches them.
	 */
	private UnitAddressAction unitAddressAction = new UnitAddressAction();
	private OpenStkAdoptedAction openStkAdoptedAction = new OpenStkAdoptedAction();
	private CloseStkAdoptedAction closeStkAdoptedAction = new CloseStkAdoptedAction();
	private OpenUIDAdoptedAction openUidAdoptedAction = new OpenUIDAdoptedAction();
	private CloseUIDAdoptedAction closeUidAdoptedAction = new CloseUIDAdoptedAction();
	private CloseAstAdoptedAction closeAstAdoptedAction = new CloseAstAdoptedAction();
	private OpenAstAdoptedAction openAstAdoptedAction = new OpenAstAdoptedAction();
	private CloseBstAdoptedAction closeBstAdoptedAction = new CloseBstAdoptedAction();
	private OpenBstAdoptedAction openBstAdoptedAction = new OpenBstAdoptedAction();
	private CloseLocedAction closeLocAction = new CloseLocedAction();
	private OpenLocAction openLocAction = new OpenLocAction();
	private RcvModeAction rcvModeAction = new RcvModeAction();
	private DelivModeAction delivModeAction = new DelivModeAction();
	private ScanTblAction scanTblAction = new ScanTblAction();
	private LocAction locAction = new LocAction();
	private ProdDepAction prodDepAction = new ProdDepAction();
	private ProdVolAction prodVolAction = new ProdVolAction();
	private BoxVolAction boxVolAction = new BoxVolAction();
	private WarehStkLmtAction warehStkLmtAction = new WarehStkLmtAction();
	private LocStkLmtAction locStkLmtAction = new LocStkLmtAction();
	private ZoneAction zoneAction = new ZoneAction();
	private CollectionAreaAction collectionAreaAction = new CollectionAreaAction();

	/**
	 * 编辑仓库单元地址，并将变更载入主数据集
	 */
	private class UnitAddressAction extends AbstractAction {
		/**
		 * The name and tooltip come from the SYS_UNIT.ADDRESS pop-up text. The icon is loaded only
		 * outside design time.
		 */
		UnitAddressAction() {
			super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/link.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"));
		}

		public void actionPerformed(ActionEvent ev)
		{
			// The dialog is editable only with both modify and address rights. Manual address text
			// entry additionally depends on the editing-disabled parameter.
			HashMap<String, String> address = SysUnitAddressDialog.edit(WarehouseFrame.this, masterDataSet.getBigDecimal("WAREH_ID"), canModify && canEditAddress, !addressEditingDisabled);

			// A null map means the dialog returned nothing to load, so the row is left as it was.
			if (address == null) return;

			// The address dialog saves on its own. Events are disabled while the returned values
			// are loaded, so the load does not count as a user edit.
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);
			try
			{
				// For example, suppose the dialog returns CITY and a key with no column. The
				// unknown key is skipped. CITY is converted into wa with the column's data type
				// and compared with the row's value in wb, and only a different value is loaded
				// and marks the row as edited.
				Variant wa = new Variant();
				Variant wb = new Variant();
				boolean edited = false;
				for (String key : address.keySet())
				{
					//不存在则略过
					if (masterDataSet.hasColumn(key) == null) continue;

					//读取地址信息，并由wa存储该信息
					wa.setAsObject(address.get(key), masterDataSet.getColumn(key).getDataType());
					//取出数据集中的当前值，wb存储
					masterDataSet.getVariant(key, wb);

					//不同则载入
					if (!wa.equals(wb))
					{
						masterDataSet.loadValue(key, wa);
						edited = true;
					}

				}

				if (edited)
				{
					// post then mergeChanges makes the loaded values the row's saved baseline.
					masterDataSet.post();
					masterDataSet.mergeChanges(true);
				}
			}
			finally
			{
				// The finally block restores masterLoading and dataset events even if post or
				// mergeChanges fails, so the frame does not stay in loading mode.
				masterLoading = false;
				masterDataSet.enableDataSetEvents(true);
			}


		}
	}

	/**
	 * 通过地址编辑器编辑邮编、省、市、区及地址字段。
	 */
	private class MasterDataSetAddressColumnCustomEditListener implements
					ColumnCustomEditListener {

		/**
		 * Reads the five current parts from the row in the listed order and hands them to the
		 * address editor. A null result means the editor was cancelled, and returning null leaves
		 * the column unchanged.
		 */
		public Variant customEdit(DataSet dataSet, Column columnName) {
			// The field order in this list defines how the address editor reads and writes the
			// five parts.
			String addressString = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
			HashMap<String,String> addressEdit =
						AddressEditor.defaultEditor.edit(WarehouseFrame.this,
						"SYS_UNIT.ADDRESS",
						AddressEditor.getAddress(dataSet, addressString));
			if (addressEdit != null) {
				AddressEditor.setAddress(dataSet, addressString, addressEdit);
				Variant dataValue = new Variant();
				// The editor has already written every part into the row. The value of the edited
				// column itself is returned so the framework stores it like a normal edit.
				dataValue.setString(dataSet.getString(columnName.getColumnName()));
				return dataValue;
			} else {
				return null;
			}

		}
	}

	/**
	 * 校验仓库编码；新增时按编码带出已有单元的信息。
	 */
	private class MasterDataSetWarehCodeColumnChangeListener
		 extends ColumnChangeAdapter {
		/**
		 * Runs before a new code is stored. It trims the code and applies the code rule when the
		 * code changes. On a new row it resolves the code to a unit, filling WAREH_ID, WAREH_NAME
		 * and every same-named unit field, or it clears the id and name when the code is empty or
		 * unknown.
		 */
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) throws
				Exception {
			// The value is trimmed before anything else, so both the pattern check and the unit
			// lookup see the trimmed code.
			dataValue.setString(dataValue.getString().trim());

			// Set while this listener copies unit fields into the row, so the nested column
			// changes it causes do not re-enter the lookup.
			if(suppressListeners) {
				return;
			}

                        // The code rule is checked only when the code actually changes. Re-posting
                        // an unchanged code that predates the rule is still accepted.
                        if ((unitCodeRule != null && unitCodeRule.length() > 0) &&
			    !masterDataSet.getString("WAREH_CODE").equals(dataValue.getString().trim()))
                        {
                                // The rule must match the whole trimmed code. For example, the
                                // rule "W[0-9]{3}" accepts "W001" and rejects "W01", and a
                                // rejected code raises MSG_FIELD_IS_INVALID with the code caption.
                                warehCodePattern = Pattern.compile(unitCodeRule);
                                if (!warehCodePattern.matcher(dataValue.getString().trim()).matches())
                                {
                                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                "MSG_FIELD_IS_INVALID"), DataModel.getDefault().getCaption("WAREH.WAREH_CODE")));
                                }
                        }
			// On an existing row the code is only validated. Looking up and copying unit data
			// happens only while inserting.
			if (!dataSet.isEditingNewRow()) {
				return;
			}

			// An empty code clears the id and name, so a later save cannot carry a previously
			// found unit.
			if (dataValue.getString().length() == 0) {
				dataValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			}
			else {
				VariantHolder recordSetHolder = new VariantHolder();
				recordSetHolder.value = new TransientRecordSet();
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					// Unlike the property owner lookup, this call passes null for both owner and
					// unit type.
					boolean found = SysUnitHelper.get(null, dataValue.toString(), null, true, WarehouseFrame.this,
						recordSetHolder, errorMessageHolder);
					if (found) {
						RecordSet recordSet = (RecordSet) recordSetHolder.value;
						Record record = ((RecordSet) recordSetHolder.value).getRecord(0);
						// The code is replaced by the unit's stored UNIT_CODE, so the row keeps
						// the canonical form even if the lookup matched differently.
						dataValue.setString(record.getField("UNIT_CODE").getString());

						suppressListeners = true;
						try
						{
							dataSet.setBigDecimal("WAREH_ID", recordSet.getRecord(0).getField("UNIT_ID").getNumber());
							dataSet.setString("WAREH_NAME", recordSet.getRecord(0).getField("UNIT_NAME").getString());
							// For example, a unit record with UNIT_ID, UNIT_CODE, UNIT_NAME,
							// TEL_NUM and a field with no matching column copies only TEL_NUM,
							// converted by DataSetHelper.getValueFromField to that column's data
							// type.
							for (int i = 0; i < record.fieldCount(); i++)
							{
								String fieldName = record.getFormat().getFields().get(i).getName();
								// Id, code and name were set explicitly above. Every other unit
								// field that has a same-named column is copied over.
								if (!fieldName.equals("UNIT_ID") && !fieldName.equals("UNIT_CODE") && !fieldName.equals("UNIT_NAME") && dataSet.hasColumn(fieldName) != null)
								{
									dataSet.setVariant(fieldName, DataSetHelper.getValueFromField(dataSet.getColumn(fieldName).getDataType(), record.getField(fieldName)));
								}
							}
						}
						finally
						{
							suppressListeners = false;
						}
					} else {
						// An unknown code leaves a new unit: the id is cleared so the save creates
						// one instead of extending a previous match.
						dataSet.setAssignedNull("WAREH_ID");
						dataSet.setAssignedNull("WAREH_NAME");

					}
				}
				catch (Exception ex) {
					// Lookup errors are rethrown bound to the code field, so the data-aware layer
					// can refocus it.
					throw new DataAwareException(1004,
												 ex.getMessage(),
												 columnName, warehCodeField);
				}
			}
			// The refresh shows the extend-object label once WAREH_ID is set and the new-object
			// label when WAREH_ID was cleared.
			showRowStatus();
		}

	}

	private class MasterDataSetWarehCodeColumnCustomEditListener
		 implements ColumnCustomEditListener {
		/**
		 * Opens the unit picker and returns the chosen UNIT_CODE, or null when nothing was chosen.
		 * A returned code is then handled by the code change listener when it is stored.
		 */
		public Variant customEdit(DataSet dataSet, Column columnName) {
			RecordSet recordSet = null;
			recordSet = SysUnitSelectDialog.select(WarehouseFrame.this, null, false, false);
			if (recordSet != null) {
				Variant dataValue = new Variant(Variant.STRING);
				dataValue.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
				return dataValue;
			}
			return null;

		}
	}

	private class MasterDataSetWarehNumColumnChangeListener
		 extends ColumnChangeAdapter {
		/**
		 * For example, take the rule "[0-9]{4}" with current number "0012". The entry " 0012 "
		 * trims to the current number, so no check runs. The entry "12" fails with
		 * MSG_FIELD_IS_INVALID.
		 */
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) throws
				Exception {
			// As with the code, the number pattern is enforced only when the number changes. The
			// value is trimmed after the check, and the check itself runs on the trimmed text.
			if ((unitNumberRule != null && unitNumberRule.length() > 0) &&
				!masterDataSet.getString("WAREH_NUM").equals(dataValue.getString().trim()))
			{
				warehNumPattern = Pattern.compile(unitNumberRule);
				if (!warehNumPattern.matcher(dataValue.getString().trim()).matches())
				{
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_INVALID"), DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
				}
			}
			dataValue.setString(dataValue.getString().trim());
		}
	}

	private class ConfigButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ev)
		{
			// The popup opens just below the button.
			configPopupMenu.show(configButton, 0, configButton.getHeight());
		}
	}

	/**
	 * Opens the delivery-mode child frame for the current row. Each click creates a new frame.
	 */
	private class DelivModeAction extends AbstractAction {
		DelivModeAction() {
			super(DataModel.getDefault().getCaption("WAREH_DMODE.DELIV_MODE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			DeliveryModeFrame f1 = new DeliveryModeFrame();
			// Each child frame registers itself in childFrames and follows masterDataSet, which is
			// how the closing listener finds it.
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens a new receiving-mode child frame, bound like the other child frames.
	 */
	private class RcvModeAction extends AbstractAction {
		RcvModeAction() {
			super(DataModel.getDefault().getCaption("WAREH_RMODE.RCV_MODE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			ReceivingModeFrame f1 = new ReceivingModeFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens a new scan-table child frame.
	 */
	private class ScanTblAction extends AbstractAction {
		ScanTblAction() {
			super(DataModel.getDefault().getCaption("SCAN_TBL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			ScanTableFrame f1 = new ScanTableFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens a new zone child frame.
	 */
	private class ZoneAction extends AbstractAction {
		ZoneAction() {
			super(DataModel.getDefault().getCaption("WAREH_ZONE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			ZoneFrame f1 = new ZoneFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens a new location child frame. showRowStatus enables it for any saved row, not only when
	 * location management is on.
	 */
	private class LocAction extends AbstractAction {
		LocAction() {
			super(DataModel.getDefault().getCaption("WAREH_LOC"), null);
		}

		public void actionPerformed(ActionEvent e) {
			LocationFrame f1 = new LocationFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Enabled by showRowStatus only while CLN_AREA_ADOPTED is true for the row.
	 */
	private class CollectionAreaAction extends AbstractAction {
		CollectionAreaAction() {
			super(DataModel.getDefault().getCaption("CLN_AREA"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CollectionAreaFrame f1 = new CollectionAreaFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * The caption is the CONFIGURER_OF template with the WAREH_PROD_DEP caption as argument, and
	 * the same pattern names the next four configurers.
	 */
	private class ProdDepAction extends AbstractAction {
		ProdDepAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_PROD_DEP")), null);
		}

		public void actionPerformed(ActionEvent e) {
			ProductDepositFrame f1 = new ProductDepositFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	private class ProdVolAction extends AbstractAction {
		ProdVolAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_PROD_VOL")), null);
		}

		public void actionPerformed(ActionEvent e) {
			ProductVolumeFrame f1 = new ProductVolumeFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	private class BoxVolAction extends AbstractAction {
		BoxVolAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_BOX_VOL")), null);
		}

		public void actionPerformed(ActionEvent e) {
			BoxVolumeFrame f1 = new BoxVolumeFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	private class WarehStkLmtAction extends AbstractAction {
		WarehStkLmtAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("WAREH_STK_LMT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			WarehouseStockLimitFrame f1 = new WarehouseStockLimitFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Enabled by showRowStatus only while LOC_ADOPTED is true for the row.
	 */
	private class LocStkLmtAction extends AbstractAction {
		LocStkLmtAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("LOC_STK_LMT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			LocationStockLimitFrame f1 = new LocationStockLimitFrame();
			f1.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Asks for confirmation, then switches stock management on at the server for the row's
	 * WAREH_ID. On success it stores STK_ADOPTED "T" locally. A refusal is raised as
	 * RemoteException with the server's message and, like any other failure, is shown in an error
	 * dialog.
	 */
	private class OpenStkAdoptedAction extends AbstractAction { // 启用“库存管理”
		OpenStkAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.STK_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this, resourceBundle.getString("MSG_OPEN_STK_ADOPTED"), title,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				// A fresh stub is created from the session on every click.
				Warehouse warehouse = new RMIProxy(
									  Consumer.getDefaultConsumer().getSession()).
									  newStub(
												Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableStock(masterDataSet.getBigDecimal("WAREH_ID"),
								  true, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					// masterLoading suppresses the frame's change tracking while the
					// server-confirmed value is written into the row. The finally block guarantees
					// it is cleared even if the merge fails.
					masterLoading = true;
					try
					{
						// The flag is written only after the server call succeeds, so a failed
						// call leaves the row's previous value.
						masterDataSet.setString("STK_ADOPTED", "T");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Confirms, then calls enableStock with false. On success it writes "F" into STK_ADOPTED,
	 * UID_ADOPTED, AST_ADOPTED, BST_ADOPTED and LOC_ADOPTED of the local row, although the server
	 * call names only stock.
	 */
	private class CloseStkAdoptedAction extends AbstractAction { // 停用“库存管理”
		CloseStkAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.STK_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this,
								resourceBundle.getString("MSG_CLOSE_STK_ADOPTED"),
								title,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(
									  Consumer.getDefaultConsumer().getSession()).
									  newStub(
												Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableStock(masterDataSet.getBigDecimal("WAREH_ID"),
								  false, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						// Turning stock management off also turns off its dependent features,
						// mirroring the enabling rules in showRowStatus.
						masterDataSet.setString("STK_ADOPTED", "F");
						masterDataSet.setString("UID_ADOPTED", "F");
						masterDataSet.setString("AST_ADOPTED", "F");
						masterDataSet.setString("BST_ADOPTED", "F");
						masterDataSet.setString("LOC_ADOPTED", "F");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Enabled by showRowStatus only while stock management is on and UID management is off. It
	 * calls enableUID with true, then stores UID_ADOPTED "T".
	 */
	private class OpenUIDAdoptedAction extends AbstractAction { // 启用“识别码管理”
		OpenUIDAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.UID_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this,
					resourceBundle.getString("MSG_OPEN_UID_ADOPTED"), title,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
						Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableUID(masterDataSet.getBigDecimal("WAREH_ID"),
						true, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						masterDataSet.setString("UID_ADOPTED", "T");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
						ExceptionFormat.format(ex), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Enabled whenever UID_ADOPTED is true and canModify holds. It calls enableUID with false,
	 * then stores UID_ADOPTED "F".
	 */
	private class CloseUIDAdoptedAction extends AbstractAction { // 停用“识别码管理”
		CloseUIDAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.UID_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this,
					resourceBundle.getString("MSG_CLOSE_UID_ADOPTED"), title,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
						Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableUID(masterDataSet.getBigDecimal("WAREH_ID"),
						false, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						masterDataSet.setString("UID_ADOPTED", "F");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
						ExceptionFormat.format(ex), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Calls enableAssortedStock with false and, on success, stores AST_ADOPTED "F" in the row.
	 */
	private class CloseAstAdoptedAction extends AbstractAction { // 停用混箱货品
		CloseAstAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.AST_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this,
					resourceBundle.getString("MSG_CLOSE_AST_ADOPTED"), title,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(
									  Consumer.getDefaultConsumer().getSession()).
									  newStub(
												Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableAssortedStock(
					masterDataSet.getBigDecimal("WAREH_ID"), false, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						masterDataSet.setString("AST_ADOPTED", "F");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Calls enableAssortedStock with true and, on success, stores AST_ADOPTED "T" in the row.
	 */
	private class OpenAstAdoptedAction extends AbstractAction { // 启用混箱货品
		OpenAstAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.AST_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this,
						resourceBundle.getString("MSG_OPEN_AST_ADOPTED"),
						title, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(
									  Consumer.getDefaultConsumer().getSession()).
									  newStub(
												Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableAssortedStock(
							masterDataSet.getBigDecimal("WAREH_ID"), true, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						masterDataSet.setString("AST_ADOPTED", "T");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Calls enableBoxedStock with false and, on success, stores BST_ADOPTED "F" in the row.
	 */
	private class CloseBstAdoptedAction extends AbstractAction { // 停用混件货品
		CloseBstAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.BST_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this, resourceBundle.getString("MSG_CLOSE_BST_ADOPTED"), title, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableBoxedStock(masterDataSet.getBigDecimal("WAREH_ID"), false, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						masterDataSet.setString("BST_ADOPTED", "F");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Calls enableBoxedStock with true and, on success, stores BST_ADOPTED "T" in the row.
	 */
	private class OpenBstAdoptedAction extends AbstractAction { // 启用混件货品
		OpenBstAdoptedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.BST_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this,
						resourceBundle.getString("MSG_OPEN_BST_ADOPTED"),
						title, JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableBoxedStock(masterDataSet.getBigDecimal("WAREH_ID"), true, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						masterDataSet.setString("BST_ADOPTED", "T");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Enabled while LOC_ADOPTED is true. On success it sets the flag to "F" and also sets the four
	 * default location numbers to assigned null in the local row.
	 */
	private class CloseLocedAction extends AbstractAction { // 停用仓位管理
		CloseLocedAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("DISABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(WarehouseFrame.this, resourceBundle.getString("MSG_CLOSE_LOC_ADOPTED"), title, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableLocation(masterDataSet.getBigDecimal("WAREH_ID"),
										 false, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						masterDataSet.setString("LOC_ADOPTED", "F");
						// Closing location management drops the default locations locally, since
						// without it they have no meaning.
						masterDataSet.setAssignedNull("DELIV_LOC_NUM");
						masterDataSet.setAssignedNull("RCV_LOC_NUM");
						masterDataSet.setAssignedNull("PCK_LOC_NUM");
						masterDataSet.setAssignedNull("UPK_LOC_NUM");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Unlike the other open actions, it checks the row after the confirmation and before calling
	 * the server.
	 */
	private class OpenLocAction extends AbstractAction { // 启用仓位管理
		OpenLocAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("ENABLE_FUNCTION"), DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")), null);
		}

		public void actionPerformed(ActionEvent e) {
			HashMap<String, String> address = new HashMap<String, String>();
			address.put("WAREH_NUM", masterDataSet.getString("WAREH_NUM"));
			address.put("WAREH_NAME", masterDataSet.getString("WAREH_NAME"));

			if (JOptionPane.showConfirmDialog(WarehouseFrame.this, resourceBundle.getString("MSG_OPEN_LOC_ADOPTED"), title, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				// 启用仓位管理前必须先指定发货仓位
				if (masterDataSet.getBigDecimal("DELIV_LOC_ID") == null || masterDataSet.getBigDecimal("DELIV_LOC_ID").intValue() == 0) {
					// The message is the MSG_FIELD_IS_REQUIRED sentence with the delivery location
					// caption inserted. A zero id is treated like a null one, and the server is
					// not called.
					JOptionPane.showMessageDialog(WarehouseFrame.this, MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("DELIV_LOC.DELIV_LOC_NUM")),
							getTitle(), JOptionPane.ERROR_MESSAGE);

					if (tabbedPane.getSelectedComponent() != warehInfoPanel) {
						tabbedPane.setSelectedComponent(warehInfoPanel);
					}
					delivLocNumField.requestFocusInWindow();
					return;
				}


				Warehouse warehouse = new RMIProxy(	Consumer.getDefaultConsumer().getSession()).newStub(	Warehouse.class);
				VariantHolder errorMessageHolder = new VariantHolder();

				try {
					if (!warehouse.enableLocation(masterDataSet.getBigDecimal("WAREH_ID"),
										 true, errorMessageHolder)) {
						throw new RemoteException((String) errorMessageHolder.value);
					}

					masterLoading = true;
					try
					{
						// The server call has already committed the change. The flag is set
						// locally and the row status is reset and merged, so the frame does not
						// see a pending edit to save.
						masterDataSet.setString("LOC_ADOPTED", "T");
						DataSetHelper.resetStatus(masterDataSet);
						masterDataSet.mergeChanges(true);
						showStatus();
					}
					finally
					{
						masterLoading = false;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(WarehouseFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Refreshes the row-dependent actions after a new STK_ADOPTED value is stored, except during
	 * the unit copy guarded by suppressListeners. The next four listeners do the same for UID,
	 * AST, BST and LOC.
	 */
	private class MasterDataSetStkAdoptedColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column columnName, Variant dataValue) {
			if (suppressListeners) {
				return;
			}
			showRowStatus();
		}
	}

	private class MasterDataSetUidAdoptedColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column columnName, Variant dataValue) {
			if (suppressListeners) {
				return;
			}
			showRowStatus();
		}
	}

	private class MasterDataSetAstAdoptedColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column columnName, Variant dataValue) {
			if (suppressListeners) {
				return;
			}
			showRowStatus();
		}
	}

	private class MasterDataSetBstAdoptedColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column columnName, Variant dataValue) {
			if (suppressListeners) {
				return;
			}
			showRowStatus();
		}
	}

	private class MasterDataSetLocAdoptedColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column columnName, Variant dataValue) {
			if (suppressListeners) {
				return;
			}
			showRowStatus();
		}
	}

	/**
	 * Resolves a typed or picked delivery location number into DELIV_LOC_ID and DELIV_LOC_NAME
	 * before the number is stored. A failed lookup is rethrown as DataAwareException 1004 bound to
	 * delivLocNumField, so the entry is rejected.
	 */
	private class MasterDataSetDelivLocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) {
			// An empty location number becomes null and clears the hidden id and name, which lets
			// the location be removed.
			if (dataValue.getString().length() == 0) {
				dataValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("DELIV_LOC_ID");
				dataSet.setAssignedNull("DELIV_LOC_NAME");
			}
			else {
				// delivLocRecord is preset by the picker dialog. If the typed number matches it,
				// the server lookup is skipped.
				if (delivLocRecord == null
						|| !delivLocRecord.getField("LOC_NUM").getString().equals(dataValue.getString())) {
					// For example, if the picker returns "A-01", its record is cached and the
					// validation of "A-01" skips the server. If the user later types "A-02", the
					// cache is empty and Location.get is called with the row's WAREH_ID.
					Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						// Locations are resolved within the current warehouse, so a number valid
						// in another warehouse is rejected here.
						if (!location.get(dataSet.getBigDecimal("WAREH_ID"), dataValue.getString(), recordSetHolder, errorMessageHolder)) {
							throw new Exception((String) errorMessageHolder.value);
						}
						delivLocRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
					}
					catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(), columnName, delivLocNumField);
					}
				}
				dataSet.setBigDecimal("DELIV_LOC_ID", delivLocRecord.getField("LOC_ID").getNumber());
				dataSet.setString("DELIV_LOC_NAME", delivLocRecord.getField("LOC_NAME").getString());
				// The cached record is cleared after use so a later manual entry is always looked
				// up again rather than reusing a stale pick.
				delivLocRecord = null;
			}
		}
	}

	/**
	 * Opens the location picker for the row's WAREH_ID and caches the chosen record for the
	 * validator. It returns the record's LOC_NUM, or null when cancelled so the column keeps its
	 * value.
	 */
	private class MasterDataSetDelivLocNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column columnName) {
			RecordSet recordSet = LocationSelectDialog.select(WarehouseFrame.this,
					masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);
			if (recordSet != null) {
				delivLocRecord = recordSet.getRecord(0);
				Variant dataValue = new Variant(Variant.STRING);
				dataValue.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
				return dataValue;
			}
			return null;
		}
	}

	/**
	 * Same as the delivery location validator, but writes RCV_LOC_ID and RCV_LOC_NAME, uses
	 * rcvLocRecord as its cache, and binds errors to rcvLocNumField.
	 */
	private class MasterDataSetRcvLocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) {
			if (dataValue.getString().length() == 0) {
				dataValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("RCV_LOC_ID");
				dataSet.setAssignedNull("RCV_LOC_NAME");
			}
			else {
				if (rcvLocRecord == null
						|| !rcvLocRecord.getField("LOC_NUM").getString().equals(dataValue.getString())) {
					Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						if (!location.get(dataSet.getBigDecimal("WAREH_ID"), dataValue.getString(), recordSetHolder, errorMessageHolder)) {
							throw new Exception((String) errorMessageHolder.value);
						}
						rcvLocRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
					}
					catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(), columnName, rcvLocNumField);
					}
				}
				dataSet.setBigDecimal("RCV_LOC_ID", rcvLocRecord.getField("LOC_ID").getNumber());
				dataSet.setString("RCV_LOC_NAME", rcvLocRecord.getField("LOC_NAME").getString());
				rcvLocRecord = null;
			}
		}
	}

	/**
	 * Receiving-location picker. It fills rcvLocRecord so the receiving validator can skip its
	 * lookup.
	 */
	private class MasterDataSetRcvLocNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column columnName) {
			RecordSet recordSet = LocationSelectDialog.select(WarehouseFrame.this,
					masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);
			if (recordSet != null) {
				rcvLocRecord = recordSet.getRecord(0);
				Variant dataValue = new Variant(Variant.STRING);
				dataValue.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
				return dataValue;
			}
			return null;
		}
	}

	/**
	 * Picking-location validator, using pckLocRecord and writing PCK_LOC_ID and PCK_LOC_NAME.
	 */
	private class MasterDataSetPckLocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) {
			if (dataValue.getString().length() == 0) {
				dataValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PCK_LOC_ID");
				dataSet.setAssignedNull("PCK_LOC_NAME");
			}
			else {
				if (pckLocRecord == null
						|| !pckLocRecord.getField("LOC_NUM").getString().equals(dataValue.getString())) {
					Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						if (!location.get(dataSet.getBigDecimal("WAREH_ID"), dataValue.getString(), recordSetHolder, errorMessageHolder)) {
							throw new Exception((String) errorMessageHolder.value);
						}
						pckLocRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
					}
					catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(), columnName, pckLocNumField);
					}
				}
				dataSet.setBigDecimal("PCK_LOC_ID", pckLocRecord.getField("LOC_ID").getNumber());
				dataSet.setString("PCK_LOC_NAME", pckLocRecord.getField("LOC_NAME").getString());
				pckLocRecord = null;
			}
		}
	}

	/**
	 * Picking-location picker. It fills pckLocRecord for the validator above.
	 */
	private class MasterDataSetPckLocNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column columnName) {
			RecordSet recordSet = LocationSelectDialog.select(WarehouseFrame.this,
					masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);
			if (recordSet != null) {
				pckLocRecord = recordSet.getRecord(0);
				Variant dataValue = new Variant(Variant.STRING);
				dataValue.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
				return dataValue;
			}
			return null;
		}
	}

	/**
	 * Unpacking-location validator, using upkLocRecord and writing UPK_LOC_ID and UPK_LOC_NAME.
	 */
	private class MasterDataSetUpkLocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) {
			if (dataValue.getString().length() == 0) {
				dataValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("UPK_LOC_ID");
				dataSet.setAssignedNull("UPK_LOC_NAME");
			}
			else {
				if (upkLocRecord == null
						|| !upkLocRecord.getField("LOC_NUM").getString().equals(dataValue.getString())) {
					Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						if (!location.get(dataSet.getBigDecimal("WAREH_ID"), dataValue.getString(), recordSetHolder, errorMessageHolder)) {
							throw new Exception((String) errorMessageHolder.value);
						}
						upkLocRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
					}
					catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(), columnName, upkLocNumField);
					}
				}
				dataSet.setBigDecimal("UPK_LOC_ID", upkLocRecord.getField("LOC_ID").getNumber());
				dataSet.setString("UPK_LOC_NAME", upkLocRecord.getField("LOC_NAME").getString());
				upkLocRecord = null;
			}
		}
	}

	/**
	 * Unpacking-location picker. It fills upkLocRecord for the validator above.
	 */
	private class MasterDataSetUpkLocNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column columnName) {
			RecordSet recordSet = LocationSelectDialog.select(WarehouseFrame.this,
					masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);
			if (recordSet != null) {
				upkLocRecord = recordSet.getRecord(0);
				Variant dataValue = new Variant(Variant.STRING);
				dataValue.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
				return dataValue;
			}
			return null;
		}
	}

	/**
	 * Resolves the location manager code through SysPersonnelHelper into LM_ID and into LM_NAME,
	 * taken from FULL_NAME. It does nothing while suppressListeners is set, so an LM code copied
	 * from a unit is stored as given.
	 */
	private class MasterDataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) {
			if (suppressListeners) {
				return;
			}
			if (dataValue.getString().length() == 0) {
				dataValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LM_ID");
				dataSet.setAssignedNull("LM_NAME");
			}
			else {
				// Same cache-then-lookup pattern as the locations, here keyed on personnel code.
				// The stored code replaces the typed value.
				if (lmRecord == null
						|| !lmRecord.getField("PRSNL_CODE").getString().equals(dataValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						if (!SysPersonnelHelper.get(null, dataValue.toString(), null, true, WarehouseFrame.this, recordSetHolder,
								errorMessageHolder)) {
							throw new Exception((String) errorMessageHolder.value);
						}
						lmRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
						dataValue.setString(lmRecord.getField("PRSNL_CODE").getString());
					}
					catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(), columnName, lmCodeField);
					}
				}
				dataSet.setBigDecimal("LM_ID", lmRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("LM_NAME", lmRecord.getField("FULL_NAME").getString());
				lmRecord = null;
			}
		}
	}

	/**
	 * Picks one personnel entry, caches it in lmRecord and returns its PRSNL_CODE. The validator
	 * then finds the cache matching and skips the lookup.
	 */
	private class MasterDataSetLmCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column columnName) {
			RecordSet recordSet = SysPersonnelSelectDialog.select(WarehouseFrame.this, null, false, true);
			if (recordSet != null) {
				lmRecord = recordSet.getRecord(0);
				Variant dataValue = new Variant(Variant.STRING);
				dataValue.setString(lmRecord.getField("PRSNL_CODE").getString());
				return dataValue;
			}
			return null;
		}
	}

	/**
	 * Resolves the property owner code into PROP_OWNER_ID and PROP_OWNER_NAME. It is skipped while
	 * suppressListeners is set.
	 */
	private class MasterDataSetPropOwnerCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column columnName, Variant dataValue) {
			if (suppressListeners) {
				return;
			}
			if (dataValue.getString().length() == 0) {
				dataValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PROP_OWNER_ID");
				dataSet.setAssignedNull("PROP_OWNER_NAME");
			}
			else {
				// For example, a typed code that matches no "VD" unit of the session owner raises
				// DataAwareException 1004 bound to propOwnerCodeField, and the entry is rejected.
				if (propOwnerRecord == null
						|| !propOwnerRecord.getField("UNIT_CODE").getString().equals(dataValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						// The owner is looked up only among units of type "VD" belonging to the
						// session owner. Its UNIT_NUM is written back into the field.
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								dataValue.toString(), "VD", true, WarehouseFrame.this, recordSetHolder, errorMessageHolder)) {
							throw new Exception((String) errorMessageHolder.value);
						}
						propOwnerRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
						dataValue.setString(propOwnerRecord.getField("UNIT_NUM").getString());
					}
					catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(), columnName, propOwnerCodeField);
					}
				}
				dataSet.setBigDecimal("PROP_OWNER_ID", propOwnerRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("PROP_OWNER_NAME", propOwnerRecord.getField("UNIT_NAME").getString());
				propOwnerRecord = null;
			}
		}
	}

	/**
	 * Opens the owner-unit picker for "VD" units of the session owner. It caches the chosen record
	 * and returns its UNIT_CODE, which the validator then compares with the cache.
	 */
	private class MasterDataSetPropOwnerCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column columnName) {
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(WarehouseFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VD", null, false, true, null);
			if (recordSet != null) {
				propOwnerRecord = recordSet.getRecord(0);
				Variant dataValue = new Variant(Variant.STRING);
				dataValue.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
				return dataValue;
			}
			return null;
		}
	}

	/**
	 * 新增行时设置默认值，并从模板仓库复制其余字段。
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			// New warehouses start active with stock management on and every optional feature off.
			// validateMaster relies on the required flags being non-empty.
			dataSet.setString("WAREH_STATUS", "A");
			dataSet.setString("STK_ADOPTED", "T");
			dataSet.setString("UID_ADOPTED", "F");
			dataSet.setString("LOC_ADOPTED", "F");
			dataSet.setString("BST_ADOPTED", "F");
			dataSet.setString("AST_ADOPTED", "F");
			dataSet.setString("CLN_AREA_ADOPTED", "F");
			dataSet.setString("UNIT_STATUS", "A");
			dataSet.setString("SHARED", "T");
			dataSet.setString("RECRUITABLE", "T");
			dataSet.setString("NEG_ATK", "F");
			dataSet.setString("NEG_STK", "F");
			dataSet.setString("NEG_LOC_ATK", "F");
			dataSet.setString("NEG_LOC_STK", "F");
			dataSet.setString("CLN_RCK_REQD", "F");
			dataSet.setString("ACPT_UID_REQD", "F");
			dataSet.setString("PA_UID_REQD", "F");
			dataSet.setString("PICK_UID_REQD", "F");
			dataSet.setString("RCK_UID_REQD", "F");
			dataSet.setString("BOX_UID_REQD", "F");
			// The defaults above apply first. Template fields then override them, except identity,
			// operator, location, owner, location-management and controlling-unit fields, which
			// must stay specific to the new warehouse.
			if (templateRecord != null) {
				// For example, a template with NEG_STK "T" and LOC_ADOPTED "T" gives the new row
				// NEG_STK "T" over the default "F". LOC_ADOPTED keeps the default "F" because it
				// is excluded. Template fields with no same-named column are skipped.
				for (int i = 0; i < templateRecord.fieldCount(); i++) {
					String fieldName = templateRecord.getFormat().getFields().get(i).getName();
					if (!fieldName.equals("WAREH_ID") && !fieldName.equals("WAREH_CODE") && !fieldName.equals("WAREH_NUM")
							&& !fieldName.equals("WAREH_NAME") && !fieldName.equals("OPR_ID") && !fieldName.equals("OPR_CODE")
							&& !fieldName.equals("OPR_NAME") && !fieldName.equals("UPD_TIME") && !fieldName.equals("DELIV_LOC_ID")
							&& !fieldName.equals("DELIV_LOC_NUM") && !fieldName.equals("DELIV_LOC_NAME")
							&& !fieldName.equals("RCV_LOC_ID") && !fieldName.equals("RCV_LOC_NUM") && !fieldName.equals("RCV_LOC_NAME")
							&& !fieldName.equals("PCK_LOC_ID") && !fieldName.equals("PCK_LOC_NUM") && !fieldName.equals("PCK_LOC_NAME")
							&& !fieldName.equals("UPK_LOC_ID") && !fieldName.equals("UPK_LOC_NUM") && !fieldName.equals("UPK_LOC_NAME")
							&& !fieldName.equals("OWNER_ID") && !fieldName.equals("LOC_ADOPTED") && !fieldName.equals("CTRL_UNIT_ID")
							&& !fieldName.equals("CTRL_UNIT_CODE") && !fieldName.equals("CTRL_UNIT_NAME")
							&& dataSet.hasColumn(fieldName) != null) {
						dataSet.setVariant(fieldName,
								DataSetHelper.getValueFromField(dataSet.getColumn(fieldName).getDataType(),
								templateRecord.getField(fieldName)));
					}
				}
			}
		}
	}

	/**
	 * 关闭前先关闭各子窗口；若有子窗口未能关闭，则取消本窗口的关闭。
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosing(InternalFrameEvent event) {
			boolean canClose = true;
			// Each child frame is asked to close in turn. A child that stays visible, for example
			// after a cancelled save, stops the loop and is brought to the front.
			if (childFrames.size() != 0) {
				// The list size is read again on every pass, and the loop stops at the first child
				// that stays visible.
				for (int i = 0; i < childFrames.size(); i++) {
					JInternalFrame frame = childFrames.get(i);
					// An exception thrown while closing one child is ignored, and the loop goes on
					// to the next child.
					try {
						frame.doDefaultCloseAction();
						if (frame.isVisible()) {
							frame.toFront();
							canClose = false;
							break;
						}
					}
					catch (Exception ex) {
					}
				}
			}
			if (!canClose) {
				// Clearing the event source signals that this frame must not close while a child
				// is still open.
				event.setSource(null);
			}
		}
	}
}
