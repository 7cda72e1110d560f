package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.transport.intf.CourierReceipt;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryOrder;
import com.jalratro.crosslink.retail.order.intf.CustomerInvoice;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * MasterDetailFrame supplies the members used here without a declaration, such as masterDataSet,
 * detailDataSet, masterComponents, filterTree, listTable, detailPane, worker and extOpMenu. This
 * subclass defines the receipt columns, their listeners, the workflow actions and the form layout
 * on top of them.
 */
public class CourierReceiptFrame extends MasterDetailFrame {
	/**
	 * Resource bundle named after this class's package plus ".Res". In the shown code it supplies
	 * only the DELIVER and RCVER captions of the two viewer radio buttons.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(CourierReceiptFrame.class.getPackage().getName() + ".Res");
	/**
	 * The label and field members below are all created in initComponents. prepared later
	 * recolours the labels of mandatory columns, so these members must exist before prepared runs.
	 */
	private JLabel crrNumLabel;
	private JdbTextField crrNumField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JLabel fsclDateLabel;
	private JdbDatePicker fsclDatePicker;
	private JLabel warehNumLabel;
	private JPanel warehNumPanel;
	private JdbButton warehNumButton;
	private JdbTextField warehNumField;
	private JLabel warehNameLabel;
	private JdbTextField warehNameField;
	private JLabel rccLabel;
	private JdbComboBox rccComboBox;
	private JLabel fwdrNumLabel;
	private JPanel fwdrNumPanel;
	private JdbButton fwdrNumButton;
	private JdbTextField fwdrNumField;
	private JLabel fwdrNameLabel;
	private JdbTextField fwdrNameField;
	private JLabel trkNumLabel;
	private JdbTextField trkNumField;
	private JPanel basicInfoPanel;
	private JdbTextField originField;
	private JLabel originLabel;
	private JdbTextField fromPstdField;
	private JLabel fromPstdLabel;
	private JdbTextField fromComField;
	private JLabel fromComLabel;
	private JdbTextField fromPvnField;
	private JLabel fromPvnLabel;
	private JdbTextField fromCtyField;
	private JLabel fromCtyLabel;
	private JdbTextField fromDistField;
	private JLabel fromDistLabel;
	private JPanel fromAddrPanel;
	private JdbTextField fromAddrField;
	private JdbButton fromAddrButton;
	private JLabel fromAddrLabel;
	private JdbTextField sndrNameField;
	private JLabel sndrNameLabel;
	private JdbTextField sndrTelNumField;
	private JLabel sndrTelNumLabel;
	private JdbTextField sndrMblNumField;
	private JLabel sndrMblNumLabel;
	private JdbTextField destinationField;
	private JLabel destinationLabel;
	private JdbTextField toPstdField;
	private JLabel toPstdLabel;
	private JdbTextField toComField;
	private JLabel toComLabel;
	private JdbTextField toPvnField;
	private JLabel toPvnLabel;
	private JdbTextField toCtyField;
	private JLabel toCtyLabel;
	private JdbTextField toDistField;
	private JLabel toDistLabel;
	private JPanel toAddrPanel;
	private JdbTextField toAddrField;
	private JdbButton toAddrButton;
	private JLabel toAddrLabel;
	private JdbTextField rcvrNameField;
	private JLabel rcvrNameLabel;
	private JdbTextField rcvrTelNumField;
	private JLabel rcvrTelNumLabel;
	private JdbTextField rcvrMblNumField;
	private JLabel rcvrMblNumLabel;
	private JdbTextField weightField;
	private JLabel weightLabel;
	private JdbTextField volumeField;
	private JLabel volumeLabel;
	private JdbTextField piecesField;
	private JLabel piecesLabel;
	private JdbTextField freightField;
	private JLabel freightLabel;
	private JdbComboBox freePstgComboBox;
	private JLabel freePstgLabel;
	private JLabel rcvWarehNumLabel;
	private JPanel rcvWarehNumPanel;
	private JdbTextField rcvWarehNumField;
	private JdbButton rcvWarehNumButton;
	private JLabel rcvWarehNameLabel;
	private JdbTextField rcvWarehNameField;
	private JPanel basicInfoFiller;
	private JPanel otherInfoPanel;
	private JdbTextField fsclUnitCodeField;
	private JLabel fsclUnitCodeLabel;
	private JLabel fsclUnitNameLabel;
	private JdbTextField fsclUnitNameField;
	private JLabel effectiveLabel;
	private JdbTextField effectiveDescField;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	private JLabel pckTimeLabel;
	private JdbTextField pckTimeField;
	private JLabel cnsnTimeLabel;
	private JdbTextField cnsnTimeField;
	private JLabel reversedLabel;
	private JdbTextField reversedDescField;
	private JLabel isRevLabel;
	private JdbTextField isRevDescField;
	private JLabel orgCrrNumLabel;
	private JdbTextField orgCrrNumField;
	private JPanel otherInfoFiller;
	private JPanel contentPanel;
	private JdbTextArea contentArea;
	private JScrollPane contentScrollPane;
	private JPanel remarksPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	/**
	 * The JdbLabel members are bound to master columns and redraw with the current row, while the
	 * plain JLabel members carry fixed captions.
	 */
	private JdbLabel progressDescLabel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;
	private JPanel footerEastPanel;
	private JPanel footerWestPanel;
	private JdbLabel oprNumLabel;
	private JLabel oprLabel;
	private JdbLabel oprNameLabel;
	private JLabel chkrLabel;
	private JdbLabel chkrNumLabel;
	private JdbLabel chkrNameLabel;
	private JLabel pckrLabel;
	private JdbLabel pckrNumLabel;
	private JdbLabel pckrNameLabel;
	private JLabel cngnrLabel;
	private JdbLabel cngnrNumLabel;
	private JdbLabel cngnrNameLabel;
	private JRadioButton deliverRadio;
	private JRadioButton rcverRadio;
	private JLabel docViewerLabel;
	/**
	 * Menu items for the extended-operations menu. Each one is bound to one of the action objects
	 * declared further down, so its enabled state follows that action.
	 */
	private javax.swing.JMenuItem confirmMenuItem;
	private javax.swing.JMenuItem redoMenuItem;
	private javax.swing.JMenuItem checkMenuItem;
	private javax.swing.JMenuItem uncheckMenuItem;
	private javax.swing.JMenuItem packMenuItem;
	private javax.swing.JMenuItem unpackMenuItem;
	private javax.swing.JMenuItem consignMenuItem;
	private javax.swing.JMenuItem unconsignMenuItem;
	private javax.swing.JMenuItem suspendMenuItem;
	private javax.swing.JMenuItem resumeMenuItem;
	private javax.swing.JMenuItem abolishMenuItem;
	/**
	 * Lookup datasets that start empty in initComponents and are filled in prepared:
	 * progressDataSet gets the CRR_PROG codes, and codeDataSet gets the BOOLEAN codes shared by
	 * several yes/no pick lists.
	 */
	private StorageDataSet progressDataSet;
	private StorageDataSet codeDataSet;
	/**
	 * rccDataSet holds the joined retail-circle rows. It feeds the RCC name pick list and is
	 * searched by RCC_ID to read UNIT_HIER_ID for the receiving-warehouse picker and validator.
	 * srcDocTypeDataSet keeps only the CDO and CIV document types.
	 */
	private StorageDataSet rccDataSet;
	private StorageDataSet srcDocTypeDataSet;
	/**
	 * Header record of the last source document the detail number validator fetched, or null after
	 * an empty number was entered.
	 */
	private Record srcDocRecord = null;
	/**
	 * Starts false. While it is true, the receiving-warehouse validator returns at once and
	 * accepts any value without lookup.
	 */
	private boolean rcvWarehSuppressed = false;
	/**
	 * Cache records handed from a picker to the matching column validator. The custom-edit
	 * listener stores the chosen unit record, and the validator reuses it when its UNIT_NUM equals
	 * the value being posted and then sets the field back to null.
	 */
	private Record warehRecord = null;
	private Record fwdrRecord = null;
	private Record rcvWarehRecord = null;
	/**
	 * Current owner id, read once from the consumer environment when the frame is created.
	 * beforeRefresh filters on it and the receiving-warehouse validator looks units up under it.
	 * showRowStatus and the receiving-warehouse picker declare locals of the same name that hide
	 * this field.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
	/**
	 * Raw CRR_MANDATORY_FIELDS parameter text, set in prepareData. prepared and validateMaster
	 * check it for null and empty before splitting it on semicolons.
	 */
	private String mandatoryFields;
	/**
	 * Value of CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL, or null when the parameter is absent or
	 * blank. It decides which delivery-order progress codes the source picker offers and the
	 * source validator accepts.
	 */
	private String undertakeControl;
	/**
	 * Number of days the default document-date range spans. It stays -1 until prepareData parses
	 * the parameter, and stays -1 if parsing fails.
	 */
	private int defaultDaysInFilter = -1;
	/**
	 * Set in prepareData from ADDRESS_MANUAL_EDITING_DISABLED. prepared uses them to lock the
	 * sender or receiver address fields.
	 */
	private boolean fromAddrEditingDisabled = false;
	private boolean toAddrEditingDisabled = false;

	/**
	 * Replaces free typing in the filter for five condition fields with select dialogs. The picker
	 * hands back either one number or an array of numbers, and the condition item then holds that
	 * value.
	 */
	protected void prepareConditions() {
		// These condition fields use select dialogs instead of free typing: forwarders pick units
		// of type FW, and the staff fields pick personnel of type US.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"FWDR_NUM", "OPR_NUM", "CHKR_NUM", "PCKR_NUM", "CNGNR_NUM" },
				new ConditionValuePickable() {
					// Returns true and stores the picked number or numbers in errorHolder.value
					// when the user chose something. Any other item name, or a cancelled dialog,
					// leaves value null and returns false.
					public boolean pick(ConditionItem item,
							VariantHolder<Object> errorHolder) {
						Object value = null;
						if (item.name.equals("FWDR_NUM")) {
							RecordSet rs;
							// The owner id is read from the consumer environment again rather than
							// from the ownerId field, but both come from the same OWNER_ID entry.
							if ((rs = SysOwnerUnitSelectDialog.select(
									CourierReceiptFrame.this, (BigDecimal) Consumer
											.getDefaultConsumer().getEnv(
													"OWNER_ID"), "FW", null, true, true)) != null) {
								// Choosing several records yields a String array; choosing one
								// yields a single String.
								if (rs.recordCount() > 1) {
									// Example: picking three forwarders gives a String array of
									// three UNIT_NUM values in record order, and picking one gives
									// a plain String.
									value = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); ++i) {
										((String[]) value)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
									}
								} else
									value = rs.getRecord(0).getField(
											"UNIT_NUM").getString();
							}
						} else if (item.name.equals("OPR_NUM")
								|| item.name.equals("CHKR_NUM")
								|| item.name.equals("PCKR_NUM")
								|| item.name.equals("CNGNR_NUM")) {
							RecordSet rs;
							// Personnel picks mirror the forwarder branch but read PRSNL_NUM. One
							// dialog of type US serves all four staff fields.
							if ((rs = SysOwnerPersonnelSelectDialog.select(
									CourierReceiptFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"), "US", null,
									true, true)) != null) {
								if (rs.recordCount() > 1) {
									value = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); ++i) {
										((String[]) value)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
									}
								} else
									value = rs.getRecord(0).getField(
											"PRSNL_NUM").getString();
							}
						}
						if (value != null) {
							// The picked value is returned through errorHolder. The method returns
							// true only when something was picked, and a cancelled dialog returns
							// false.
							errorHolder.value = value;
						}
						return value != null;
					}
				});
	}

	/**
	 * Builds the form at construction time. A failure inside initComponents is only printed, so
	 * the frame is still created with whatever components were built before the exception.
	 */
	public CourierReceiptFrame() {
		setBounds(0, 0, 800, 660);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// pack resizes the window to the preferred sizes of its layout. It replaces the 800 by 660
		// size set above but keeps the origin at 0, 0.
		pack();
	}

	/**
	 * Sets the entity class and key columns used by the base frame and reads the parameters this
	 * frame depends on. It returns the record sets that prepared consumes by index.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = CourierReceipt.class;
		// A receipt row is identified by its CRR_NUM column alone.
		this.keyColumns = new String[] { "CRR_NUM" };
		// A row of detailDataSet is identified by source type and source number together, not by
		// the number alone.
		this.detailKeyColumns.put(detailDataSet, new String[] { "SRC_DOC_TYPE",
				"SRC_DOC_NUM" });
		try {
			// A missing or non-numeric parameter is ignored and leaves the default of -1, which
			// turns off the default date range.
			defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}

		// These indexes must match the casts in prepared: 0 holds the BOOLEAN codes, 1 the
		// CRR_PROG codes, 2 the retail circles and 3 the document types.
		RecordSet[] results = new RecordSet[4];
		results[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		results[1] = SysCodeHelper.getRecordSet("CRR_PROG");
		results[2] = RetailCircleHelper.getJoinedRecordSet();
		results[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
		// Kept as raw text. It is split only when used, in prepared and in validateMaster.
		mandatoryFields = SysParameterHelper.getValue("CRR_MANDATORY_FIELDS");

		// The receipt-number field is editable only when the DOC_NUMBER_EDITABLE table enables the
		// CRR pattern.
		masterComponents.put(crrNumField, BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))).get(new String[] { "CRR" }, null)));
		// Read once per prepare. The source-document picker and validator compare it against "M"
		// and "O".
		undertakeControl = SysParameterHelper.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
		// A blank undertake-control parameter is treated the same as an absent one.
		if (undertakeControl != null && undertakeControl.trim().length() == 0) {
			undertakeControl = null;
		}

		// Manual address editing is switched off separately for the sender and receiver address of
		// CRR documents.
		PatternedCodeTable pct = new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"));
		fromAddrEditingDisabled = BoolStr.getBoolean(pct.get(
				new String[] { "CRR", "FROM_ADDR" }, null));
		toAddrEditingDisabled = BoolStr.getBoolean(pct.get(
				new String[] { "CRR", "TO_ADDR" }, null));

		return results;
	}

	/**
	 * Loads the record sets from prepareData into the lookup datasets, then applies the
	 * mandatory-label colours and the address locks. It relies on prepareData having already set
	 * mandatoryFields and the two lock flags.
	 */
	protected void prepared(Object results) {
		RecordSet[] rss = (RecordSet[]) results;
		DataSetHelper.loadFromRecordSet(codeDataSet, rss[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, rss[1]);
		// After this load the document types are cloned, and the deletions below act on the clone,
		// not on rss[3] itself.
		DataSetHelper.loadFromRecordSet(rccDataSet, rss[2]);
		// Only delivery orders and invoices can be source documents
		RecordSet srcDocTypes = (RecordSet) rss[3].clone();
		// The loop iterates backwards, so deleting a record does not shift the indexes still to be
		// visited.
		for (int i = srcDocTypes.recordCount() - 1; i >= 0; --i) {
			String srcDocType = srcDocTypes.getRecord(i).getField("CODE").toString();
			// Example: with codes CDO, CIV and any third code, the loop keeps only CDO and CIV, so
			// the detail type pick list never offers another type.
			if (!srcDocType.equals("CDO") && !srcDocType.equals("CIV")) {
				srcDocTypes.delete(i);
			}
		}
		DataSetHelper.loadFromRecordSet(srcDocTypeDataSet, srcDocTypes);
		// Both status labels start hidden, and showRowStatus shows them according to the current
		// row's flags.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
		// Registers a PRIV_FWDR variable for the filter panel, holding the view privilege name.
		dataSetFilterPanel.getVariables().put("PRIV_FWDR",
				"COURIER_RECEIPT_VIEW");
		// The parameter is a semicolon-separated list of column names, for example
		// "TRK_NUM;WEIGHT". Empty entries and names not in the map are skipped.
		if (mandatoryFields != null && mandatoryFields.length() > 0) {
			// RCC and FREE_PSTG are not in this table, because initComponents already colours
			// their labels and validateMaster always requires them.
			Object[][] mandatoryLabelList = {
					{ "FSCL_DATE", fsclDateLabel }, { "WAREH_NUM", warehNumLabel },
					{ "FWDR_NUM", fwdrNumLabel }, { "TRK_NUM", trkNumLabel },
					{ "ORIGIN", originLabel }, { "FROM_PSTD", fromPstdLabel },
					{ "FROM_COM", fromComLabel }, { "FROM_PVN", fromPvnLabel },
					{ "FROM_CTY", fromCtyLabel }, { "FROM_DIST", fromDistLabel },
					{ "FROM_ADDR", fromAddrLabel }, { "SNDR_NAME", sndrNameLabel },
					{ "SNDR_TEL_NUM", sndrTelNumLabel },
					{ "SNDR_MBL_NUM", sndrMblNumLabel },
					{ "DESTINATION", destinationLabel },
					{ "TO_PSTD", toPstdLabel }, { "TO_COM", toComLabel },
					{ "TO_PVN", toPvnLabel }, { "TO_CTY", toCtyLabel },
					{ "TO_DIST", toDistLabel }, { "TO_ADDR", toAddrLabel },
					{ "RCVR_NAME", rcvrNameLabel },
					{ "RCVR_TEL_NUM", rcvrTelNumLabel },
					{ "RCVR_MBL_NUM", rcvrMblNumLabel },
					{ "WEIGHT", weightLabel }, { "VOLUME", volumeLabel },
					{ "PIECES", piecesLabel }, { "FREIGHT", freightLabel },
					{ "FREE_PSTG", freePstgLabel },
					{ "RCV_WAREH_NUM", rcvWarehNumLabel },
					{ "RCV_WAREH_NAME", rcvWarehNameLabel } };
			HashMap<String, JLabel> mandatoryLabelMap = new HashMap<String, JLabel>();
			// Builds a lookup from column name to label. Names in the parameter must match these
			// keys exactly, including case, or they are skipped.
			for (int i = 0; i < mandatoryLabelList.length; ++i) {
				mandatoryLabelMap.put(
						(String) mandatoryLabelList[i][0],
						(JLabel) mandatoryLabelList[i][1]);
			}
			// Highlight the labels of the configured mandatory fields
			for (String mandatoryFieldName : mandatoryFields.split(";")) {
				if (mandatoryFieldName.length() == 0) {
					continue;
				}
				if (mandatoryLabelMap.containsKey(mandatoryFieldName)) {
					// This is the same colour that initComponents gives the always-required RCC
					// and free-postage labels.
					mandatoryLabelMap.get(mandatoryFieldName).setForeground(
							SystemColor.activeCaption);
				}
			}
		}
		// Only the postcode, province, city, district and address fields are locked. The company
		// field stays editable.
		if (fromAddrEditingDisabled) {
			// Stores false for each sender address component in masterComponents, the same map in
			// which prepareData recorded the receipt-number field's flag.
			for (DataSetAware att : new DataSetAware[] { fromPstdField,
					fromPvnField, fromCtyField, fromDistField, fromAddrField }) {
				masterComponents.put(att, false);
			}
		}
		if (toAddrEditingDisabled) {
			// Receiver counterpart, driven by the TO_ADDR entry of the same parameter.
			for (DataSetAware att : new DataSetAware[] { toPstdField, toPvnField,
					toCtyField, toDistField, toAddrField }) {
				masterComponents.put(att, false);
			}
		}
	}

	/**
	 * Each flag is validated against Global.UNKNOWN_ID rather than a specific owner. The single
	 * errorHolder is reused across all four calls, so only the boolean outcomes are kept.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "COURIER_RECEIPT_VIEW",
				Global.UNKNOWN_ID, errorHolder);
		canInsert = SysUserPaHelper.validate(null, "COURIER_RECEIPT_ADD",
				Global.UNKNOWN_ID, errorHolder);
		canModify = SysUserPaHelper.validate(null, "COURIER_RECEIPT_MODIFY",
				Global.UNKNOWN_ID, errorHolder);
		canDelete = SysUserPaHelper.validate(null, "COURIER_RECEIPT_DELETE",
				Global.UNKNOWN_ID, errorHolder);
	}

	/**
	 * Rows are read-only in the receiver view. In the delivery view a row is editable only while
	 * in PG and neither suspended nor cancelled.
	 */
	protected boolean canModifyRow() {
		if (rcverRadio.isSelected()) {
			return false;
		}
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		// Example: PG with both flags false returns true. CN, CK, PK or CS returns false, and so
		// does PG while suspended or cancelled.
		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike canModifyRow, this does not look at the viewer radios, so the receiver view follows
	 * the same progress and flag rules.
	 */
	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		// Deletion also allows CN but otherwise follows the same suspended and cancelled rules as
		// editing.
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled) {
			return true;
		}
		return false;
	}

	/**
	 * Returning true lets the insert go ahead in every case.
	 */
	protected boolean beforeInsert() {
		// New receipts are created only in the delivery view, because the insert listener stamps
		// the current owner as the sending unit. doClick fires the item listener, which empties
		// the datasets first.
		if (!deliverRadio.isSelected()) {
			deliverRadio.doClick();
		}
		return true;
	}

	/**
	 * Insertion may have left the viewer radios disabled, so cancelling enables them again.
	 */
	protected void afterCancel() {
		if (!deliverRadio.isEnabled()) {
			deliverRadio.setEnabled(true);
		}
		if (!rcverRadio.isEnabled()) {
			rcverRadio.setEnabled(true);
		}
	}

	/**
	 * Recomputes the eleven workflow action states for the current selection. PG allows confirm;
	 * CN allows redo and check; CK allows uncheck and pack; PK allows unpack and consign; CS
	 * allows unconsign. Suspend, resume and abolish have their own rules, and every action also
	 * needs its own COURIER_RECEIPT privilege.
	 */
	protected void showRowStatus() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		// This local hides the ownerId field, so the single-row privilege checks below use the
		// unknown id and not the frame's owner.
		BigDecimal ownerId = Global.UNKNOWN_ID;
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);
		// The viewer can be switched only when the row has no unsaved changes, because switching
		// empties both datasets.
		deliverRadio.setEnabled(!isModified());
		rcverRadio.setEnabled(!isModified());
		// All flags start false, so a modified row disables every action.
		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean packEnabled = false;
		boolean unpackEnabled = false;
		boolean consignEnabled = false;
		boolean unconsignEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;
		VariantHolder errorHolder = new VariantHolder();
		// While the current row has unsaved edits, every workflow action stays disabled.
		if (!isModified()) {
			// A selection of more than one table row takes the per-row loop. A single row, or no
			// selection, uses the current dataset row in the else branch.
			if (listTable.getSelectedRowCount() > 1) {
				// An action is enabled only if it applies to every selected row
				boolean oldLoading = masterLoading;
				masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int oldRow = this.masterDataSet.getRow();
				try {
					// Selected table row indexes are passed straight to goToRow, so they are
					// treated as dataset row numbers.
					int[] rows = listTable.getSelectedRows();
					// Every flag starts true and is ANDed per row. Example: if two rows are in PG
					// and one is in CN, confirm and redo both end up false.
					confirmEnabled = true;
					redoEnabled = true;
					checkEnabled = true;
					uncheckEnabled = true;
					packEnabled = true;
					unpackEnabled = true;
					consignEnabled = true;
					unconsignEnabled = true;
					suspendEnabled = true;
					resumeEnabled = true;
					abolishEnabled = true;
					for (int i : rows) {
						this.masterDataSet.goToRow(i);
						// Privileges are checked against the unknown owner id, the same as in the
						// single-row branch, so the owner of each row does not affect the result.
						BigDecimal oId = Global.UNKNOWN_ID;
						// Each row's progress and flags are read after goToRow, so they belong to
						// that row and not to the row that was current on entry.
						String prog = this.masterDataSet.getString("PROGRESS");
						boolean susp = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
						boolean canc = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
						confirmEnabled = confirmEnabled && prog.equals("PG")
								&& !susp && !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_CONFIRM", oId,
										errorHolder);
						redoEnabled = redoEnabled && prog.equals("CN") && !susp
								&& !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_REDO", oId, errorHolder);
						checkEnabled = checkEnabled
								&& prog.equals("CN")
								&& !susp
								&& !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_CHECK", oId, errorHolder);
						uncheckEnabled = uncheckEnabled
								&& prog.equals("CK")
								&& !susp
								&& !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_UNCHECK", oId, errorHolder);
						packEnabled = packEnabled
								&& prog.equals("CK")
								&& !susp
								&& !canc
								&& SysUserPaHelper.validate(null,"COURIER_RECEIPT_PACK", oId, errorHolder);
						unpackEnabled = unpackEnabled
								&& prog.equals("PK")
								&& !susp
								&& !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_UNPACK", oId, errorHolder);
						consignEnabled = consignEnabled
								&& prog.equals("PK")
								&& !susp
								&& !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_CONSIGN", oId, errorHolder);
						unconsignEnabled = unconsignEnabled
								&& prog.equals("CS")
								&& !susp
								&& !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_UNCONSIGN", oId, errorHolder);
						// Suspend is allowed in any progress except CS. Resume needs the row to be
						// suspended and not cancelled.
						suspendEnabled = suspendEnabled
								&& !susp
								&& !canc
								&& !prog.equals("CS")
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_SUSPEND", oId, errorHolder);
						resumeEnabled = resumeEnabled
								&& susp
								&& !canc
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_RESUME", oId, errorHolder);
						// Abolish only needs the row to be uncancelled and in PG, CN or CK. A
						// suspended row can still be abolished.
						abolishEnabled = abolishEnabled
								&& !canc
								&& (prog.equals("PG") || prog.equals("CN") || prog.equals("CK"))
								&& SysUserPaHelper.validate(null,
										"COURIER_RECEIPT_ABOLISH", oId, errorHolder);
					}
				} finally {
					// The original row is restored first, while events are still off, so moving
					// back to it does not notify listeners either.
					this.masterDataSet.goToRow(oldRow);
					this.masterDataSet.enableDataSetEvents(true);
					masterLoading = oldLoading;
				}
			} else {
				// Single-row path. It applies the same rules as the loop to the progress and flags
				// read at the top of the method for the current row.
				confirmEnabled = progress.equals("PG") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_CONFIRM", ownerId, errorHolder);
				redoEnabled = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_REDO", ownerId, errorHolder);
				checkEnabled = progress.equals("CN") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_CHECK", ownerId, errorHolder);
				uncheckEnabled = progress.equals("CK") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_UNCHECK", ownerId, errorHolder);
				packEnabled = progress.equals("CK") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_PACK", ownerId, errorHolder);
				unpackEnabled = progress.equals("PK") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_UNPACK", ownerId, errorHolder);
				consignEnabled = progress.equals("PK") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_CONSIGN", ownerId, errorHolder);
				unconsignEnabled = progress.equals("CS") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_UNCONSIGN", ownerId, errorHolder);
				suspendEnabled = !suspended
						&& !cancelled
						&& !progress.equals("CS")
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_SUSPEND", ownerId, errorHolder);
				resumeEnabled = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_RESUME", ownerId, errorHolder);
				abolishEnabled = !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
						&& SysUserPaHelper.validate(null,
								"COURIER_RECEIPT_ABOLISH", ownerId, errorHolder);
			}
		}
		// AbstractAction fires a property change only when the value actually changes. Setting the
		// opposite value first guarantees a notification, so any bound menu item or button
		// refreshes.
		confirmAction.setEnabled(!confirmEnabled);
		confirmAction.setEnabled(confirmEnabled);
		redoAction.setEnabled(!redoEnabled);
		redoAction.setEnabled(redoEnabled);
		checkAction.setEnabled(!checkEnabled);
		checkAction.setEnabled(checkEnabled);
		uncheckAction.setEnabled(!uncheckEnabled);
		uncheckAction.setEnabled(uncheckEnabled);
		packAction.setEnabled(!packEnabled);
		packAction.setEnabled(packEnabled);
		unpackAction.setEnabled(!unpackEnabled);
		unpackAction.setEnabled(unpackEnabled);
		consignAction.setEnabled(!consignEnabled);
		consignAction.setEnabled(consignEnabled);
		unconsignAction.setEnabled(!unconsignEnabled);
		unconsignAction.setEnabled(unconsignEnabled);
		suspendAction.setEnabled(!suspendEnabled);
		suspendAction.setEnabled(suspendEnabled);
		resumeAction.setEnabled(!resumeEnabled);
		resumeAction.setEnabled(resumeEnabled);
		abolishAction.setEnabled(!abolishEnabled);
		abolishAction.setEnabled(abolishEnabled);
	}

	/**
	 * Runs the base status update, then switches off every workflow action when there is nothing
	 * to act on. Otherwise it leaves the action states untouched.
	 */
	protected void showStatus() {
		super.showStatus();
		// With no rows and no new row being edited, there is no receipt to act on, so every
		// workflow action is turned off after the base status update.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			packAction.setEnabled(false);
			unpackAction.setEnabled(false);
			consignAction.setEnabled(false);
			unconsignAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}

	/**
	 * Example: with 7 days configured today is the to-date and the from-date is today minus 6, so
	 * 7 days are counted inclusively. The to-date is set before the calendar is moved back.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		// A value of 0, a negative value, or the -1 left by a failed parameter read sets no
		// default dates.
		if (defaultDaysInFilter > 0) {
			Calendar c = Calendar.getInstance();
			String columnName = "DOC_DATE#TO_DATE";
			// hasColumn returns null when the filter dataset lacks the column, so a filter without
			// either date column gets nothing set for it.
			if (filterDataSet.hasColumn(columnName) != null) {
				filterDataSet.setDate("DOC_DATE#TO_DATE", new Date(c.getTimeInMillis()));
			}
			columnName = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(columnName) != null) {
				// Example: 1 day gives an offset of 0, so the from-date and to-date are both
				// today, and 30 days moves the calendar back 29.
				c.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
				filterDataSet.setDate("DOC_DATE#FROM_DATE", new Date(c.getTimeInMillis()));
			}
		}
	}

	/**
	 * The user's filter is kept but put under an AND with an owner condition. The delivery view
	 * matches UNIT_ID and the receiver view matches RCV_UNIT_ID against the current owner.
	 */
	protected boolean beforeRefresh() {
		// Restrict the query to receipts sent or received by the current owner
		ConditionTree oldTree = filterTree.isEmpty() ? null : filterTree.derive(filterTree.getRoot());
		// oldTree, taken from the current root before this setRoot replaces it, holds the user's
		// conditions. An empty tree gives null, and then only the owner condition remains.
		filterTree.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode condition = new ConditionLeafNode(deliverRadio.isSelected() ? "UNIT_ID" : "RCV_UNIT_ID", (short) 1, "=");
		// The value is the ownerId field read at construction, so every refresh filters on the
		// same owner whichever view is active.
		condition.setNumber(ownerId);
		filterTree.addChildLast(filterTree.getRoot(), condition);
		// The user's tree becomes the second child of the AND, after the owner condition.
		if (oldTree != null) {
			filterTree.addChildLast(filterTree.getRoot(), oldTree,
					oldTree.getRoot());
		}
		// Shearing prunes the combined tree, for example an AND left with a single child.
		filterTree.shear();
		// The base result decides whether the refresh goes ahead.
		return super.beforeRefresh();
	}

	/**
	 * Rejects the master row with a ColumnRequiredException naming the first empty required
	 * column: RCC first, then free postage, then the configured fields in parameter order. The
	 * exception carries the component to focus when one is bound.
	 */
	@SuppressWarnings("unchecked")
	protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
			throws Exception {
		// RCC and free-postage are always required, whatever the mandatory-field parameter says;
		// their labels are highlighted when the form is built.
		if (master.getString("RCC_ID").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RCC_ID"),
					rccComboBox);
		}
		// FREE_PSTG is tested for null, while RCC_ID above was tested as an empty string.
		if (master.isNull("FREE_PSTG")) {
			throw new ColumnRequiredException(master.getColumn("FREE_PSTG"),
					freePstgComboBox);
		}
		if (mandatoryFields != null && mandatoryFields.length() > 0) {
			// Example: with "TRK_NUM;;WEIGHT" the empty middle entry is skipped and a blank
			// TRK_NUM throws before WEIGHT is checked. A null WEIGHT throws only when TRK_NUM
			// passes.
			for (String mandatoryFieldName : mandatoryFields.split(";")) {
				if (mandatoryFieldName.length() == 0) {
					continue;
				}
				// A configured column counts as missing when it is null or, for strings, when only
				// whitespace is left after trimming. Names that are not master columns are
				// ignored.
				if (masterDataSet.hasColumn(mandatoryFieldName) != null
						&& (masterDataSet.isNull(mandatoryFieldName) || (masterDataSet
								.getColumn(mandatoryFieldName).getDataType() == Variant.STRING && masterDataSet
								.getString(mandatoryFieldName).trim()
								.equals("")))) {
					Component comp = null;
					// This finds the bound component for the empty column so the error can point
					// to it. If none is bound, the exception carries null.
					for (DataSetAware aware : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
						if (aware instanceof ColumnAware
								&& ((ColumnAware) aware).getColumnName() != null
								&& ((ColumnAware) aware).getColumnName()
										.equals(mandatoryFieldName)
								&& aware instanceof Component) {
							comp = (Component) aware;
							break;
						}
					}
					// Each direct child of detailPane is a tab, and the first tab containing the
					// component is selected so the exception's focus lands on a visible field. A
					// component outside every tab, such as one in the master panel, selects
					// nothing.
					if (comp != null) {
						// Bring the tab holding the empty field to the front
						for (Component subcomp : detailPane.getComponents()) {
							if (subcomp instanceof Container) {
								if (((Container) subcomp).isAncestorOf(comp)) {
									detailPane.setSelectedComponent(subcomp);
									break;
								}
							}
						}
					}
					throw new ColumnRequiredException(master.getColumn(mandatoryFieldName), comp);
				}
			}
		}
	}

	/**
	 * Checks only rows of detailDataSet, so rows of any other detail dataset pass unchecked. Type
	 * is tested before number, so a row missing both reports the type.
	 */
	protected void validateDetail(DataSet detail, ReadWriteRow detailRow,
			ReadRow oldDetailRow) throws Exception {
		if (detail == detailDataSet) {
			if (detailRow.getString("SRC_DOC_TYPE").length() == 0) {
				// The detail tab is shown first, so the focus set by the exception lands on a
				// visible table.
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(
						detailRow.getColumn("SRC_DOC_TYPE"), detailTable);
			}
			if (detailRow.getString("SRC_DOC_NUM").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(
						detailRow.getColumn("SRC_DOC_NUM"), detailTable);
			}
		}
	}

	/**
	 * Runs before the report is produced and registers the print for the current receipt's unit
	 * and number with DocPrintHelper. A failed registration stops the report with the returned
	 * message.
	 */
	protected void prepareReport() {
		VariantHolder errorHolder = new VariantHolder();
		if (!DocPrintHelper.register(
				"CRR",
				masterDataSet.getBigDecimal("UNIT_ID"),
				masterDataSet.getString("CRR_NUM"), errorHolder)) {
			// If the print cannot be registered, report preparation is aborted with the server's
			// message.
			throw new RuntimeException((String) errorHolder.value);
		}
	}

	/**
	 * A missing or non-numeric detailIndex makes parseInt throw NumberFormatException, and an
	 * index beyond the list makes get throw, so each CRR report needs a valid property.
	 */
	protected Object buildReportDataSource(String reportName) {
		// The detailIndex report property counts from 1. For example, a value of 1 selects
		// detailDataSets entry 0.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"CRR", reportName, "detailIndex")) - 1);
	}

	// Calls the server operation matching the action for each selected receipt and reloads the results
	private void runAction(final Action action) {
		// The selection and the current internal row are captured here, before the worker starts,
		// so the job works on the rows that were selected when the action was chosen.
		final int[] selectedRows = listTable.getSelectedRows();
		// Internal rows stay stable while the dataset is repositioned, unlike row indexes, so they
		// are used both to restore the cursor and to find each row again when results come back.
		final long recoverRow = masterDataSet.getInternalRow();
		// The array is non-null only for a multi-row selection, and that is what selects the batch
		// path in both the worker and the hook. The worker fills it in; the hook reads it.
		final long[] selectedKeys = selectedRows.length > 1 ? new long[selectedRows.length] : null;
		// work() maps the action to a method name and calls the server once per row. It returns
		// one RecordSet array for a single row, or an Object array of them for a batch, and the
		// hook below casts its argument to exactly these shapes.
		worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						// An action that matches no branch leaves the empty name, and getMethod
						// then throws NoSuchMethodException, so every action class needs its own
						// branch here.
						String methodName = "";
						if (action instanceof ConfirmAction) {
							methodName = "confirm";
						} else if (action instanceof RedoAction) {
							methodName = "redo";
						} else if (action instanceof CheckAction) {
							methodName = "check";
						} else if (action instanceof UncheckAction) {
							methodName = "uncheck";
						} else if (action instanceof PackAction) {
							methodName = "pack";
						} else if (action instanceof UnpackAction) {
							methodName = "unpack";
						} else if (action instanceof ConsignAction) {
							methodName = "consign";
						} else if (action instanceof UnconsignAction) {
							methodName = "unconsign";
						} else if (action instanceof SuspendAction) {
							methodName = "suspend";
						} else if (action instanceof ResumeAction) {
							methodName = "resume";
						} else if (action instanceof AbolishAction) {
							methodName = "abolish";
						}
						// The action is mapped to a CourierReceipt method by name through
						// reflection. Each name must match an interface method taking (Object,
						// VariantHolder, VariantHolder) that returns Boolean, or getMethod throws.
						Method method = CourierReceipt.class.getMethod(
								methodName, Object.class, VariantHolder.class, VariantHolder.class);
						// errorHolder receives the server's message when a call returns false, and
						// resultHolder carries the record sets the call fills in.
						VariantHolder errorHolder = new VariantHolder();
						VariantHolder resultHolder = new VariantHolder();
						// A fresh remote stub is built on each run from the default consumer's
						// session.
						CourierReceipt crr = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(CourierReceipt.class);
						if (selectedKeys != null) {
							boolean oldLoading = masterLoading;
							masterLoading = true;
							masterDataSet.enableDataSetEvents(false);
							// resultHolders[i] pairs with selectedKeys[i], and the hook relies on
							// that pairing to load each result into its own row.
							Object[] resultHolders = new Object[selectedKeys.length];
							try {
								for (int i = 0; i < selectedKeys.length; ++i) {
									masterDataSet.goToRow(selectedRows[i]);
									selectedKeys[i] = masterDataSet.getInternalRow();
									// The same holder is reused for every row, so it is reset
									// before each call and its value is stored in resultHolders
									// right after. Otherwise every entry would share one result.
									resultHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };
									// buildKey reads the current row, which is why goToRow must
									// come first. The first failing row aborts the whole batch
									// with the server's message; rows already processed are not
									// rolled back here.
									if (!(Boolean) method.invoke(crr, buildKey(), resultHolder, errorHolder)) {
										throw new RemoteException((String) errorHolder.value);
									}
									resultHolders[i] = resultHolder.value;
								}
								// One RecordSet array per selected row, in selection order.
								return resultHolders;
							} finally {
								// The cursor, the loading flag and event delivery are restored
								// even when a call fails, so the list is not left on a different
								// row or with events off.
								masterDataSet.goToInternalRow(recoverRow);
								masterLoading = oldLoading;
								masterDataSet.enableDataSetEvents(true);
							}
						} else {
							// Single-row path. The holder gets the same three-slot array as in the
							// batch, and the key comes from the current row.
							resultHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };
							if (!(Boolean) method.invoke(crr, buildKey(), resultHolder, errorHolder)) {
								throw new RemoteException((String) errorHolder.value);
							}
							return resultHolder.value;
						}
					}
				});
		// The hook receives the value work() returned. For a batch it walks the internal rows
		// recorded in selectedKeys, loads each result there, and then restores the cursor to
		// recoverRow.
		worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// The hook is removed on its first run so it cannot fire again for a later
						// worker job.
						worker.setHook(null);
						if (selectedKeys != null) {
							boolean oldLoading = masterLoading;
							masterLoading = true;
							masterDataSet.enableDataSetEvents(false);
							try {
								for (int i = 0; i < selectedKeys.length; ++i) {
									masterDataSet.goToInternalRow(selectedKeys[i]);
									// Result i belongs to selectedKeys[i], so each result is
									// loaded into the row it was computed for, whatever the cursor
									// did meanwhile.
									loadEntity(((RecordSet[]) ((Object[]) result)[i]));
								}
							} finally {
								masterDataSet.goToInternalRow(recoverRow);
								masterLoading = oldLoading;
								masterDataSet.enableDataSetEvents(true);
							}
						} else {
							// The single-row result goes to loadEntity without repositioning the
							// cursor, unlike the batch path.
							loadEntity((RecordSet[]) result);
						}
						// Statuses and action states are recomputed after reloading, because the
						// progress codes have changed.
						showStatus();
					}
				});
		worker.start();
	}

	/**
	 * Each action class takes its caption from the data model and forwards to runAction with the
	 * frame's matching action field. runAction tells the actions apart by class with instanceof,
	 * so a new action needs both a class here and a branch there.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(checkAction);
		}
	}

	/**
	 * The caption is the REVERSE_ACTION pattern filled with the CHECK caption as its argument. The
	 * unpack and unconsign captions are built the same way.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"CHECK")), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(uncheckAction);
		}
	}

	private class PackAction extends AbstractAction {
		PackAction() {
			super(DataModel.getDefault().getCaption("BXI_PACK"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(packAction);
		}
	}

	private class UnpackAction extends AbstractAction {
		UnpackAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"BXI_PACK")), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(unpackAction);
		}
	}

	private class ConsignAction extends AbstractAction {
		ConsignAction() {
			super(DataModel.getDefault().getCaption("CONSIGN"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(consignAction);
		}
	}

	private class UnconsignAction extends AbstractAction {
		UnconsignAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"CONSIGN")), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(unconsignAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			runAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			// Abolish asks for confirmation first. Any answer other than Yes leaves the receipt
			// untouched.
			if (JOptionPane
					.showConfirmDialog(
							CourierReceiptFrame.this,
							MessageFormat.format(DataModel
									.getDefault()
									.getSentence(
											"MSG_ABOLISH_OBJECT_PROMPT"),
									DataModel.getDefault().getCaption("CRR")),
							getTitle(), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			runAction(abolishAction);
		}
	}

	/**
	 * Field initializers run before the constructor body, so these actions exist by the time
	 * initComponents binds the menu items to them.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private PackAction packAction = new PackAction();
	private UnpackAction unpackAction = new UnpackAction();
	private ConsignAction consignAction = new ConsignAction();
	private UnconsignAction unconsignAction = new UnconsignAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Registered on both viewer radios. Only SELECTED events act, so the DESELECTED event the
	 * other radio receives through the button group does not empty the datasets a second time.
	 */
	private class DocViewerCheckItemListener implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent e) {
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
				// Rows loaded for one side do not belong to the other, so selecting a viewer
				// clears both datasets and refreshes the action states.
				masterDataSet.empty();
				detailDataSet.empty();
				// Both status methods run again after emptying so the actions and viewer radios
				// reflect the empty datasets. With no rows and no new row, showStatus switches
				// every action off.
				showStatus();
				showRowStatus();
			}
		}
	}

	/**
	 * Runs after SRC_DOC_TYPE changes, including when the type pick list writes a new code.
	 */
	private class DetailDataSetSrcDocTypeColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// Changing the source type clears the number, because a number is valid only for its
			// own type.
			dataSet.setAssignedNull("SRC_DOC_NUM");
			// The action states are recomputed after the edit.
			showRowStatus();
		}
	}

	/**
	 * Supplies SRC_DOC_NUM through a document picker filtered by type. Returning null leaves the
	 * column unchanged.
	 */
	private class DetailDataSetSrcDocNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet, Column column) {
			String srcDocType = dataSet.getString("SRC_DOC_TYPE");
			// A number cannot be picked before its type is known, so the user is told and the edit
			// is cancelled.
			if (srcDocType.length() == 0) {
				JOptionPane.showMessageDialog(
						CourierReceiptFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("STB.SRC_DOC_TYPE")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				// Returning null after the message cancels the edit and leaves SRC_DOC_NUM
				// unchanged.
				return null;
			}
			String numColumnName = "";
			// The frame's own filter tree is reused as scratch space for the picker, so any
			// conditions the user had in it are discarded here.
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));
			// Every picker query excludes cancelled documents, and the conditions for the chosen
			// type are added under the same AND root.
			ConditionLeafNode condition = new ConditionLeafNode("CANCELLED", (short) 22, "=");
			condition.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), condition);
			// For delivery orders the progress filter depends on undertakeControl, using the same
			// values the number validator accepts.
			if (srcDocType.equals("CDO")) {
				// Control "O" accepts both CK and UT, so the two progress conditions sit under an
				// OR node inside the outer AND.
				if (undertakeControl != null && undertakeControl.equals("O")) {
					ConditionJointNode node = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), node);
					condition = new ConditionLeafNode("PROGRESS", (short) 22, "=");
					condition.setString("CK");
					filterTree.addChildLast(node, condition);
					condition = new ConditionLeafNode("PROGRESS", (short) 22, "=");
					condition.setString("UT");
					filterTree.addChildLast(node, condition);
				} else {
					condition = new ConditionLeafNode("PROGRESS", (short) 22, "=");
					// With no control or any value other than "M", the picker offers orders in CK.
					// With "M" it offers only UT, which matches what the number validator accepts.
					condition.setString(undertakeControl != null && undertakeControl.equals("M") ? "UT" : "CK");
					filterTree.addChildLast(filterTree.getRoot(), condition);
				}
				numColumnName = "CDO_NUM";
			} else if (srcDocType.equals("CIV")) {
				condition = new ConditionLeafNode("EFFECTIVE", (short) 22, "=");
				condition.setString("T");
				filterTree.addChildLast(filterTree.getRoot(), condition);
				condition = new ConditionLeafNode("RCC_ID", (short) 22, "=");
				// An invoice must be effective and belong to the same RCC as this receipt.
				condition.setString(masterDataSet.getString("RCC_ID"));
				filterTree.addChildLast(filterTree.getRoot(), condition);
				numColumnName = "CIV_NUM";
			}
			RecordSet rs;
			// The chosen document's number is read from record 0, from CDO_NUM or CIV_NUM
			// depending on the type. srcDocTypeDataSet offers only these two types.
			if ((rs = DocHelper.select(CourierReceiptFrame.this, srcDocType, filterTree, false, true)) != null) {
				Variant value = new Variant(com.borland.dx.dataset.Variant.STRING);
				value.setString(rs.getRecord(0).getField(numColumnName).getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Checks a new SRC_DOC_NUM before the dataset stores it. It fetches the source document from
	 * the server and rejects the value by throwing when the document's state does not fit.
	 */
	private class DetailDataSetSrcDocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)	throws Exception {
			// An empty number only clears the remembered source record; no type check or lookup is
			// done.
			if (value.toString().length() == 0) {
				CourierReceiptFrame.this.srcDocRecord = null;
			} else {
				String srcDocType = dataSet.getString("SRC_DOC_TYPE");
				if (srcDocType.length() == 0) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("STB.SRC_DOC_TYPE")));
				}
				// An unchanged number is not fetched or checked again, which avoids a server round
				// trip on every re-post of the same value.
				if (dataSet.getString("SRC_DOC_NUM").equals(value.toString())) {
					return;
				}
				VariantHolder errorHolder = new VariantHolder();
				String srcDocNum = value.toString();
				VariantHolder resultHolder = new VariantHolder();
				// Everything from the type dispatch to the state checks sits inside this try, so
				// the catch below also rewraps the messages built here. Only the text of each
				// failure survives.
				try {
					if (srcDocType.equals("CDO")) {
						// The holder is preset with the record sets the server fills in; the
						// header record is taken from index 0.
						resultHolder.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), null, null };
						// get returns false with a message in errorHolder when the order cannot be
						// read, and that message becomes the rejection text.
						if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerDeliveryOrder.class).get(srcDocNum, resultHolder, errorHolder)) {
							throw new RemoteException((String) errorHolder.value);
						}
						CourierReceiptFrame.this.srcDocRecord = ((RecordSet[]) resultHolder.value)[0]
								.getRecord(0);
						// Example traces of the test below: with no control, progress CK passes
						// and UT is rejected; with "M", UT passes and CK is rejected; with "O",
						// both pass. With any other value, such as "X", the first group is true
						// for every progress, so every order is rejected.
						String progress = CourierReceiptFrame.this.srcDocRecord.getField("PROGRESS").getString();
						// A delivery order is accepted only in the progress the undertake control
						// allows: with no control it must be CK, with "M" it must be UT, and with
						// "O" it may be CK or UT. Any other control value rejects every order, and
						// a cancelled order is always rejected. Operator precedence matters here
						// because && binds tighter than ||.
						if (((undertakeControl == null || (!undertakeControl.equals("M") || !progress.equals("UT")) && (!undertakeControl.equals("O") || (!progress.equals("CK") && !progress.equals("UT")))) && (undertakeControl != null || !progress.equals("CK"))) || BoolStr.getBoolean(CourierReceiptFrame.this.srcDocRecord.getField("CANCELLED").getString())) {
							throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"), 
									DataModel.getDefault().getCaption("CDO"), value.toString()));
						}
					} else if (srcDocType.equals("CIV")) {
						// An invoice fills a single record set, so the holder starts as one
						// TransientRecordSet rather than an array.
						resultHolder.value = new TransientRecordSet();
						// Same lookup as for orders, but through the CustomerInvoice stub.
						if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerInvoice.class).get(srcDocNum, resultHolder, errorHolder)) {
							throw new RemoteException((String) errorHolder.value);
						}
						CourierReceiptFrame.this.srcDocRecord = ((RecordSet) resultHolder.value).getRecord(0);
						// The invoice needs EFFECTIVE exactly "T" and CANCELLED other than "T".
						// Any other EFFECTIVE value, such as "F", rejects it.
						if (!CourierReceiptFrame.this.srcDocRecord.getField("EFFECTIVE").toString().equals("T") ||
								CourierReceiptFrame.this.srcDocRecord.getField("CANCELLED").toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
									DataModel.getDefault().getCaption("CIV"), value.toString()));
						}
					}
				} catch (Exception e) {
					// Every failure is rethrown as a DataAwareException, so the dataset rejects
					// the value and the user sees the message.
					throw new DataAwareException(e.getMessage());
				}
			}
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * Every new receipt gets the current owner as its sending unit, which the delivery-view
		 * filter and the fiscal-unit fallback rely on.
		 */
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Opens the warehouse picker for the row's owner unit, passing the add or the modify privilege
	 * name depending on whether the row is new. A cancelled dialog returns null and leaves the
	 * column as it was.
	 */
	private class MasterDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = SysOwnerUnitSelectDialog.select(CourierReceiptFrame.this,
					dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true,
					masterDataSet.isEditingNewRow() ? "COURIER_RECEIPT_ADD"
							: "COURIER_RECEIPT_MODIFY")) != null) {
				// The picked record is kept so that the change listener can reuse it instead of
				// looking the unit up again.
				warehRecord = rs.getRecord(0);
				Variant value = new Variant(com.borland.dx.dataset.Variant.STRING);
				value.setString(CourierReceiptFrame.this.warehRecord.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	private class MasterDataSetFromAddrColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// This spec maps each dataset column to an address-editor property. A cancelled editor
			// returns null and leaves every column unchanged.
			String propsSpec = "FROM_PSTD:POSTCODE;FROM_PVN:PROVINCE;"
					+ "FROM_CTY:CITY;FROM_DIST:DISTRICT;FROM_ADDR:ADDRESS";
			Variant value = new Variant();
			// getAddress reads the five columns named in the spec as the editor's starting values.
			HashMap<String, String> altered = AddressEditor.defaultEditor.edit(
					CourierReceiptFrame.this,
					"CRR.FROM_ADDR",
					AddressEditor.getAddress(dataSet, propsSpec));
			if (altered == null) {
				return null;
			} else {
				// setAddress writes the edited values back into all five columns named in the
				// spec.
				AddressEditor.setAddress(dataSet, propsSpec, altered);
				// The editor fills in all five columns. The value returned is the one now stored
				// in the column being edited.
				value.setString(dataSet.getString(column.getColumnName()));
			}
			return value;
		}
	}

	/**
	 * Receiver counterpart of the sender address editor: the same flow with the TO_ columns and
	 * the CRR.TO_ADDR editor key.
	 */
	private class MasterDataSetToAddrColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			String propsSpec = "TO_PSTD:POSTCODE;TO_PVN:PROVINCE;"
					+ "TO_CTY:CITY;TO_DIST:DISTRICT;TO_ADDR:ADDRESS";
			Variant value = new Variant();
			HashMap<String, String> altered = AddressEditor.defaultEditor.edit(
					CourierReceiptFrame.this, "CRR.TO_ADDR",
					AddressEditor.getAddress(dataSet, propsSpec));
			if (altered == null) {
				return null;
			} else {
				AddressEditor.setAddress(dataSet, propsSpec, altered);
				value.setString(dataSet.getString(column.getColumnName()));
			}
			return value;
		}
	}

	/**
	 * Forwarder picker, listing units of type FW under the row's owner unit. Unlike the warehouse
	 * picker, it passes no privilege name.
	 */
	private class MasterDataSetFwdrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = SysOwnerUnitSelectDialog.select(CourierReceiptFrame.this,
					dataSet.getBigDecimal("UNIT_ID"), "FW", null, false, true)) != null) {
				// The chosen record is cached for the forwarder validator to reuse when the
				// returned number is posted.
				fwdrRecord = rs.getRecord(0);
				Variant value = new Variant(com.borland.dx.dataset.Variant.STRING);
				value.setString(CourierReceiptFrame.this.fwdrRecord.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Resolves a posted forwarder number into FWDR_ID and FWDR_NAME, reusing fwdrRecord when the
	 * picker has just cached the same number.
	 */
	private class MasterDataSetFwdrNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			if (value.getString().length() == 0) {
				// An empty number is stored as null, and the dependent id and name are cleared
				// with it.
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FWDR_ID");
				dataSet.setAssignedNull("FWDR_NAME");
			} else {
				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				// The server is queried only when no record is cached or the cached record's
				// number differs from the typed value. The value is then replaced with the
				// server's canonical number.
				if (fwdrRecord == null || !fwdrRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(), "FW", true,
								CourierReceiptFrame.this, resultHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
						fwdrRecord = ((RecordSet) resultHolder.value).getRecord(0);
						value.setString(CourierReceiptFrame.this.fwdrRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// Lookup failures are rewrapped as a DataAwareException carrying the
						// column and the forwarder text field, which ties the message to that
						// field.
						throw new DataAwareException(1004, e.getMessage(),
								column, CourierReceiptFrame.this.fwdrNumField);
					}
				}
				// fwdrRecord is non-null here, because either the cache matched the value or the
				// lookup above just set it.
				dataSet.setBigDecimal("FWDR_ID", fwdrRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("FWDR_NAME", fwdrRecord.getField("UNIT_NAME").getString());
				// The cache is cleared after use, so a stale record cannot satisfy a later edit.
				fwdrRecord = null;
			}
		}
	}

	/**
	 * Resolves a posted warehouse number into WAREH_ID and WAREH_NAME and derives the receipt's
	 * fiscal unit from the warehouse record.
	 */
	private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				// Clearing the warehouse also clears the fiscal unit that was derived from it.
				dataSet.setAssignedNull("FSCL_UNIT_ID");
				dataSet.setAssignedNull("FSCL_UNIT_CODE");
				dataSet.setAssignedNull("FSCL_UNIT_NAME");
			} else {
				VariantHolder resultHolder = new VariantHolder();
				resultHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				// Same cache test as in the forwarder validator: a picked record with the same
				// UNIT_NUM skips the unit lookup.
				if (warehRecord == null || !warehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(), "WH", true,
								CourierReceiptFrame.this, resultHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
						warehRecord = ((RecordSet) resultHolder.value).getRecord(0);
						value.setString(CourierReceiptFrame.this.warehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), 
								column, CourierReceiptFrame.this.warehNumField);
					}
				}
				// The warehouse record is always fetched, even when a picked record is cached,
				// because the fiscal unit comes only from it.
				Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
				resultHolder.value = new TransientRecordSet();
				// This second server call sits outside the try, so its failure surfaces as a plain
				// Exception rather than as a DataAwareException tied to the warehouse field.
				if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), resultHolder, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				// rec is the warehouse's full record, and its FSCL_UNIT_ID decides where the
				// fiscal unit comes from. Example: a null FSCL_UNIT_ID makes the receipt's fiscal
				// unit its own UNIT_ID, UNIT_CODE and UNIT_NAME.
				Record rec = ((RecordSet) resultHolder.value).getRecord(0);
				// Without its own fiscal unit the warehouse falls back to the owner unit
				if (rec.getField("FSCL_UNIT_ID").isNull()) {
					dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
					dataSet.setString("FSCL_UNIT_CODE", dataSet.getString("UNIT_CODE"));
					dataSet.setString("FSCL_UNIT_NAME", dataSet.getString("UNIT_NAME"));
				} else {
					dataSet.setBigDecimal("FSCL_UNIT_ID", rec.getField("FSCL_UNIT_ID").getNumber());
					dataSet.setString("FSCL_UNIT_CODE", rec.getField("FSCL_UNIT_CODE").getString());
					dataSet.setString("FSCL_UNIT_NAME", rec.getField("FSCL_UNIT_NAME").getString());
				}
				// WAREH_ID and WAREH_NAME are written after the fiscal columns, and the cache is
				// cleared last.
				dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
				warehRecord = null;
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the picker for the receiving warehouse. A missing RCC moves focus to the RCC combo
		 * and throws before any dialog opens.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// The receiving warehouse is chosen through the RCC's unit hierarchy, so an RCC must
			// be set first.
			if (dataSet.isNull("RCC_ID") || dataSet.getString("RCC_ID").length() == 0) {
				rccComboBox.requestFocusInWindow();
				throw new ColumnRequiredException(dataSet.getColumn("RCC_ID"),
						rccComboBox);
			}
			// locate positions rccDataSet on the first row whose RCC_ID matches the receipt's, and
			// UNIT_HIER_ID is read from that row.
			String unitHierId = null;
			DataRow locateRow = new DataRow(rccDataSet, "RCC_ID");
			locateRow.setString("RCC_ID", dataSet.getString("RCC_ID"));
			if (rccDataSet.locate(locateRow, Locate.FIRST)) {
				unitHierId = rccDataSet.getString("UNIT_HIER_ID");
			}
			// This local takes the row's UNIT_ID and hides the ownerId field for the picker calls
			// below.
			BigDecimal ownerId = dataSet.getBigDecimal("UNIT_ID");
			RecordSet rs;
			if (unitHierId.length() != 0) {
				// With a hierarchy, the picker browses PT, WH and SH nodes but lets the user pick
				// only WH or SH. Without one, it lists the owner's WH units.
				rs = SysHierarchyUnitSelectDialog.select(CourierReceiptFrame.this, ownerId, unitHierId, new String[] {
						"PT", "WH", "SH" }, new String[] { "WH", "SH" }, false);
			} else {
				rs = SysOwnerUnitSelectDialog.select(CourierReceiptFrame.this, ownerId, "WH", null, false, true);
			}
			// Only the first picked record is used. An empty or cancelled selection returns null
			// and leaves the column unchanged.
			if (rs != null && rs.recordCount() > 0) {
				rcvWarehRecord = rs.getRecord(0);
				Variant value = new Variant(com.borland.dx.dataset.Variant.STRING);
				value.setString(CourierReceiptFrame.this.rcvWarehRecord.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Resolves a posted receiving-warehouse number and checks it against the receipt's retail
	 * circle. It then fills the receiving unit and warehouse columns and the receiver postcode and
	 * address.
	 */
	private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			// While the flag is set, the value is accepted without lookup or RCC checks.
			if (rcvWarehSuppressed) {
				return;
			}
			// An RCC is required before any receiving-warehouse value, even an empty one, can be
			// posted.
			if (dataSet.isNull("RCC_ID") || dataSet.getString("RCC_ID").length() == 0) {
				rccComboBox.requestFocusInWindow();
				throw new ColumnRequiredException(dataSet.getColumn("RCC_ID"), rccComboBox);
			} else {
				// Clearing the number clears every derived receiving column as well.
				if (value.getString().length() == 0) {
					value.setNull(Variant.ASSIGNED_NULL);
					dataSet.setAssignedNull("RCV_UNIT_ID");
					dataSet.setAssignedNull("RCV_WAREH_ID");
					dataSet.setAssignedNull("RCV_WAREH_NUM");
					dataSet.setAssignedNull("RCV_WAREH_NAME");
				} else {
					String unitHierId = null;
					DataRow locateRow = new DataRow(rccDataSet, "RCC_ID");
					locateRow.setString("RCC_ID", dataSet.getString("RCC_ID"));
					if (rccDataSet.locate(locateRow, Locate.FIRST)) {
						unitHierId = rccDataSet.getString("UNIT_HIER_ID");
					}
					String warehNum = value.getString();
					try {
						VariantHolder errorHolder = new VariantHolder();
						if (rcvWarehRecord == null	|| !rcvWarehRecord.getField("UNIT_NUM").getString().equals(warehNum)) {
							VariantHolder resultHolder = new VariantHolder();
							resultHolder.value = new TransientRecordSet();
							// A null UNIT_HIER_ID, which occurs when no RCC row matched, is
							// treated like an empty one and uses the owner-unit lookup.
							if (unitHierId == null || unitHierId.length() == 0) {
								// Here ownerId is the frame's field read from the environment,
								// whereas the picker used the row's UNIT_ID.
								if (!SysUnitHelper.get(ownerId, warehNum, "WH", true, CourierReceiptFrame.this, resultHolder, errorHolder)) {
									throw new Exception((String) errorHolder.value);
								}
								rcvWarehRecord = ((RecordSet) resultHolder.value).getRecord(0);
								value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
							} else {
								// In hierarchy mode the number is resolved as a WH node of the
								// hierarchy, and the value is not replaced with a canonical
								// number.
								if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
										.newStub(SysUnitHierarchy.class).getNode(unitHierId, ownerId, warehNum,
										new String[] { "WH" }, resultHolder, errorHolder)) {
									throw new Exception((String) errorHolder.value);
								}
								// The hierarchy node record also supplies OWNER_ID, which is read
								// below for RCV_UNIT_ID.
								rcvWarehRecord = ((RecordSet) resultHolder.value).getRecord(0);
							}
						}
						// The receiving unit must belong to the selected retail circle
						RetailCircle retailCircle = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailCircle.class);
						// Both membership calls share errorHolder. When both return false, the
						// rejection uses the MSG_INVALID_OBJECT text rather than a server message.
						BigDecimal warehId = rcvWarehRecord.getField("UNIT_ID").getNumber();
						// The unit is accepted if the RCC lists it either as a shop or as a
						// warehouse member.
						if (!retailCircle.isShopMember(dataSet.getString("RCC_ID"), warehId, errorHolder)
								&& !retailCircle.isWarehouseMember(dataSet.getString("RCC_ID"), warehId, errorHolder)) {
							// The cache is dropped on rejection, so retyping the same number
							// triggers a fresh lookup.
							rcvWarehRecord = null;
							throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"), 
									DataModel.getDefault().getCaption("RCV_WAREH.RCV_WAREH_NUM"), warehNum));
						}
						// Without a hierarchy the receiving unit is the current owner; with one it
						// is the owner of the chosen node.
						dataSet.setBigDecimal("RCV_UNIT_ID",
								unitHierId == null ||unitHierId.length() == 0 ? ownerId : rcvWarehRecord.getField("OWNER_ID").getNumber());
						dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
						dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
						// Picking a receiving warehouse overwrites the receiver's postcode and
						// address with those of the warehouse.
						dataSet.setString("TO_PSTD", rcvWarehRecord.getField("POSTCODE").getString());
						dataSet.setString("TO_ADDR", rcvWarehRecord.getField("ADDRESS").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column,
								CourierReceiptFrame.this.rcvWarehNumField);
					}
					// The cache is cleared only after a successful assignment; the failure path
					// clears it at the rejection above.
					rcvWarehRecord = null;
				}
			}
		}
	}

	private class DetailDataSetSrcDocNumMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A double click on a row with a non-blank number opens the source document. Single
			// clicks and empty rows are ignored.
			if (e.getClickCount() < 2 || detailDataSet.getRowCount() <= 0
				|| detailDataSet.getString("SRC_DOC_NUM").trim().length() <= 0) {
				return;
			}
			// Opens the document for the current detail row's type and number.
			DocHelper.showByKey(CourierReceiptFrame.this,
					detailDataSet.getString("SRC_DOC_TYPE"),
					detailDataSet.getString("SRC_DOC_NUM"));
		}
	}

	/**
	 * Builds the datasets, columns, listeners, form layout, footer, menu items and viewer radios.
	 * Columns get their model names and listeners before each dataset is opened, and the viewer
	 * radio is selected at the very end.
	 */
	private void initComponents() throws Exception {
		// These lookup datasets stay empty until prepared loads them, so the pick lists built
		// below offer no choices before then.
		codeDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		rccDataSet = new StorageDataSet();
		srcDocTypeDataSet = new StorageDataSet();
		Column crrUnitId = new Column();
		crrUnitId.setModel("CRR.UNIT_ID");
		crrUnitId.setVisible(0);
		Column unitCode = new Column();
		unitCode.setModel("SYS_UNIT.UNIT_CODE");
		unitCode.setVisible(0);
		Column unitName = new Column();
		unitName.setModel("SYS_UNIT.UNIT_NAME");
		unitName.setVisible(0);
		Column crrNum = new Column();
		crrNum.setModel("CRR.CRR_NUM");
		Column docDate = new Column();
		docDate.setModel("CRR.DOC_DATE");
		Column warehId = new Column();
		warehId.setModel("CRR.WAREH_ID");
		warehId.setVisible(0);
		Column warehNum = new Column();
		warehNum.setModel("WAREH.WAREH_NUM");
		// The warehouse number has two listeners: a change listener that validates typed and
		// picked values, and a custom-edit listener that opens the picker and caches the chosen
		// record for that validator.
		warehNum.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		warehNum.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		Column warehName = new Column();
		warehName.setModel("WAREH.WAREH_NAME");
		Column fwdrId = new Column();
		fwdrId.setModel("CRR.FWDR_ID");
		fwdrId.setVisible(0);
		Column fwdrNum = new Column();
		fwdrNum.setModel("FORWARDER.FWDR_NUM");
		fwdrNum.addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
		fwdrNum.addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
		Column fwdrName = new Column();
		fwdrName.setModel("FORWARDER.FWDR_NAME");
		Column trkNum = new Column();
		trkNum.setModel("CRR.TRK_NUM");
		Column rccId = new Column();
		rccId.setModel("CRR.RCC_ID");
		rccId.setVisible(0);
		Column rccName = new Column();
		// The pick list shows RCC_NAME from rccDataSet and writes the chosen row's RCC_ID into the
		// receipt's RCC_ID column, which validateMaster requires.
		rccName.setPickList(new PickListDescriptor(rccDataSet,
				new String[] { "RCC_ID" }, new String[] { "RCC_NAME" },
				new String[] { "RCC_ID" }, "RCC_NAME", true));
		rccName.setModel("RCC.RCC_NAME");
		Column freePstg = new Column();
		freePstg.setModel("CRR.FREE_PSTG");
		freePstg.setVisible(0);
		Column freePstgDesc = new Column();
		freePstgDesc.setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
		// Free postage is picked by DESCRIPTION from the BOOLEAN codes, and the chosen CODE lands
		// in FREE_PSTG.
		freePstgDesc.setPickList(new PickListDescriptor(codeDataSet,new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "FREE_PSTG" }, "DESCRIPTION", true));
		Column fsclDate = new Column();
		fsclDate.setModel("CRR.FSCL_DATE");
		Column fsclUnitId = new Column();
		fsclUnitId.setModel("CRR.FSCL_UNIT_ID");
		fsclUnitId.setVisible(0);
		Column fsclUnitCode = new Column();
		fsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		Column fsclUnitName = new Column();
		fsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		Column rcvUnitId = new Column();
		rcvUnitId.setModel("CRR.RCV_UNIT_ID");
		Column rcvWarehId = new Column();
		rcvWarehId.setModel("CRR.RCV_WAREH_ID");
		Column rcvWarehNum = new Column();
		// Here the listeners are added before setModel, the reverse of the other columns. Both
		// listeners depend on RCC_ID, which must be set first.
		rcvWarehNum.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		rcvWarehNum.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		rcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column rcvWarehName = new Column();
		rcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column origin = new Column();
		origin.setModel("CRR.ORIGIN");
		Column fromPstd = new Column();
		fromPstd.setModel("CRR.FROM_PSTD");
		Column fromPvn = new Column();
		fromPvn.setModel("CRR.FROM_PVN");
		Column fromCty = new Column();
		fromCty.setModel("CRR.FROM_CTY");
		Column fromDist = new Column();
		fromDist.setModel("CRR.FROM_DIST");
		Column fromAddr = new Column();
		fromAddr.setModel("CRR.FROM_ADDR");
		fromAddr.addColumnCustomEditListener(new MasterDataSetFromAddrColumnCustomEditListener());
		Column fromCom = new Column();
		fromCom.setModel("CRR.FROM_COM");
		Column sndrName = new Column();
		sndrName.setModel("CRR.SNDR_NAME");
		Column sndrTelNum = new Column();
		sndrTelNum.setModel("CRR.SNDR_TEL_NUM");
		Column sndrMblNum = new Column();
		sndrMblNum.setModel("CRR.SNDR_MBL_NUM");
		Column destination = new Column();
		destination.setModel("CRR.DESTINATION");
		Column toPstd = new Column();
		toPstd.setModel("CRR.TO_PSTD");
		Column toPvn = new Column();
		toPvn.setModel("CRR.TO_PVN");
		Column toCty = new Column();
		toCty.setModel("CRR.TO_CTY");
		Column toDist = new Column();
		toDist.setModel("CRR.TO_DIST");
		Column toAddr = new Column();
		toAddr.setModel("CRR.TO_ADDR");
		toAddr.addColumnCustomEditListener(new MasterDataSetToAddrColumnCustomEditListener());
		Column toCom = new Column();
		toCom.setModel("CRR.TO_COM");
		Column rcvrName = new Column();
		rcvrName.setModel("CRR.RCVR_NAME");
		Column rcvrTelNum = new Column();
		rcvrTelNum.setModel("CRR.RCVR_TEL_NUM");
		Column rcvrMblNum = new Column();
		rcvrMblNum.setModel("CRR.RCVR_MBL_NUM");
		Column weight = new Column();
		weight.setModel("CRR.WEIGHT");
		Column volume = new Column();
		volume.setModel("CRR.VOLUME");
		Column pieces = new Column();
		pieces.setModel("CRR.PIECES");
		Column freight = new Column();
		freight.setModel("CRR.FREIGHT");
		Column content = new Column();
		content.setModel("CRR.CONTENT");
		Column oprId = new Column();
		oprId.setModel("CRR.OPR_ID");
		oprId.setVisible(0);
		Column oprNum = new Column();
		oprNum.setModel("OPR.OPR_NUM");
		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");
		Column opTime = new Column();
		opTime.setModel("CRR.OP_TIME");
		Column chkrId = new Column();
		chkrId.setModel("CRR.CHKR_ID");
		chkrId.setVisible(0);
		Column chkrNum = new Column();
		chkrNum.setModel("CHKR.CHKR_NUM");
		Column chkrName = new Column();
		chkrName.setModel("CHKR.CHKR_NAME");
		Column chkTime = new Column();
		chkTime.setModel("CRR.CHK_TIME");
		Column pckrId = new Column();
		pckrId.setModel("CRR.PCKR_ID");
		pckrId.setVisible(0);
		Column pckrNum = new Column();
		pckrNum.setModel("PCKR.PCKR_NUM");
		Column pckrName = new Column();
		pckrName.setModel("PCKR.PCKR_NAME");
		Column pckTime = new Column();
		pckTime.setModel("CRR.PCK_TIME");
		Column cngnrId = new Column();
		cngnrId.setVisible(0);
		cngnrId.setModel("CRR.CNGNR_ID");
		Column cngnrNum = new Column();
		cngnrNum.setModel("CNGNR.CNGNR_NUM");
		Column cngnrName = new Column();
		cngnrName.setModel("CNGNR.CNGNR_NAME");
		Column cnsnTime = new Column();
		cnsnTime.setModel("CRR.CNSN_TIME");
		Column effective = new Column();
		effective.setModel("CRR.EFFECTIVE");
		effective.setVisible(0);
		Column effectiveDesc = new Column();
		effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// effectiveDesc, suspendedDesc, cancelledDesc, reversedDesc and isRevDesc all map a
		// BOOLEAN code from codeDataSet onto their flag column. progressDesc uses progressDataSet
		// instead.
		effectiveDesc.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		Column progress = new Column();
		progress.setModel("CRR.PROGRESS");
		progress.setVisible(0);
		Column progressDesc = new Column();
		progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		// PROGRESS_DESC is looked up from the CRR_PROG codes and is what the footer progress label
		// shows.
		progressDesc.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		Column suspended = new Column();
		suspended.setModel("CRR.SUSPENDED");
		suspended.setVisible(0);
		Column suspendedDesc = new Column();
		suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		suspendedDesc.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		Column cancelled = new Column();
		cancelled.setModel("CRR.CANCELLED");
		cancelled.setVisible(0);
		Column cancelledDesc = new Column();
		cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		cancelledDesc.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		Column reversed = new Column();
		reversed.setModel("CRR.REVERSED");
		reversed.setVisible(0);
		Column reversedDesc = new Column();
		reversedDesc.setModel("SYS_CODE_DESC.REVERSED_DESC");
		reversedDesc.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REVERSED" }, "DESCRIPTION", true));
		Column isRev = new Column();
		isRev.setModel("CRR.IS_REV");
		isRev.setVisible(0);
		Column isRevDesc = new Column();
		isRevDesc.setModel("SYS_CODE_DESC.IS_REV_DESC");
		isRevDesc.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_REV" }, "DESCRIPTION", true));
		Column orgCrrNum = new Column();
		orgCrrNum.setModel("CRR.ORG_CRR_NUM");
		Column remarks = new Column();
		remarks.setModel("CRR.REMARKS");
		// The insert listener stamps the owner unit on each new row. It is added before the
		// columns are set and the dataset is opened.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		masterDataSet.setColumns(new Column[] { crrUnitId, unitCode, unitName,
				crrNum, docDate, warehId, warehNum, warehName, fwdrId, fwdrNum,
				fwdrName, trkNum, rccId, rccName, freePstg, freePstgDesc, fsclDate, 
				fsclUnitId, fsclUnitCode, fsclUnitName, rcvUnitId, rcvWarehId,
				rcvWarehNum, rcvWarehName, origin, fromPstd, fromPvn, fromCty, 
				fromDist, fromAddr, fromCom, sndrName, sndrTelNum,
				sndrMblNum, destination, toPstd, toPvn, toCty, toDist, toAddr, 
				toCom, rcvrName, rcvrTelNum, rcvrMblNum, weight, volume, pieces, 
				freight, content, oprId, oprNum, oprName, opTime, chkrId, chkrNum, 
				chkrName, chkTime, pckrId, pckrNum, pckrName, 	pckTime, cngnrId, 
				cngnrNum, cngnrName, cnsnTime, effective, effectiveDesc, progress, 
				progressDesc, suspended, 	suspendedDesc, cancelled, cancelledDesc, 
				reversed, reversedDesc, isRev, isRevDesc, orgCrrNum, remarks });
		masterDataSet.open();
		Column srcDocType = new Column();
		srcDocType.addColumnChangeListener(new DetailDataSetSrcDocTypeColumnChangeListener());
		srcDocType.setVisible(0);
		srcDocType.setModel("CRR_DOC.SRC_DOC_TYPE");
		Column srcDocTypeDesc = new Column();
		// The type pick list offers only the CDO and CIV rows of srcDocTypeDataSet and writes
		// SRC_DOC_TYPE, which fires the type change listener and clears the number.
		srcDocTypeDesc.setPickList(new PickListDescriptor(srcDocTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
		srcDocTypeDesc.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		Column srcDocNum = new Column();
		srcDocNum.addColumnCustomEditListener(new DetailDataSetSrcDocNumColumnCustomEditListener());
		srcDocNum.addColumnChangeListener(new DetailDataSetSrcDocNumColumnChangeListener());
		// Custom editing is switched on so that the edit listener above supplies the number
		// through the document picker.
		srcDocNum.setCustomEditable(true);
		srcDocNum.setModel("CRR_DOC.SRC_DOC_NUM");
		detailDataSet
				.setColumns(new Column[] { srcDocType, srcDocTypeDesc, srcDocNum });
		detailDataSet.open();
		// The mouse listener sits on the detail table itself, so a double click anywhere in it
		// acts on the current detail row.
		detailTable.addMouseListener(new DetailDataSetSrcDocNumMouseListener());
		this.setTitle(DataModel.getDefault().getCaption("CRR"));
		// The footer uses BorderLayout: status labels go to the west panel and staff labels to the
		// east panel.
		formFooterPanel.setLayout(new BorderLayout());
		formPane.setResizeWeight(0);
		// Columns 0, 3, 6 and 9 and rows 1, 3 and 5 get no components, so their 5-pixel minimums
		// act as gaps around the label and field pairs in columns 1-2, 4-5 and 7-8.
		GridBagLayout grid = new GridBagLayout();
		grid.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		grid.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
		masterPanel.setLayout(grid);
		// Both preferred sizes are multiples of the table row height; for example, the list pane
		// is a 10 by 10 square.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new java.awt.Dimension(
				detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 13));
		crrNumLabel = new JLabel();
		crrNumLabel.setText(DataModel.getDefault().getLabel("CRR.CRR_NUM"));
		masterPanel.add(crrNumLabel,
				new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The receipt-number field starts non-editable here, and prepareData separately records
		// its DOC_NUMBER_EDITABLE flag in masterComponents.
		crrNumField = new JdbTextField();
		crrNumField.setDataSet(masterDataSet);
		crrNumField.setEditable(false);
		crrNumField.setColumnName("CRR_NUM");
		crrNumField.setColumns(8);
		masterPanel.add(crrNumField,
				new GridBagConstraints(2, 0, 1, 1, 0.3, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("CRR.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(8);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fsclDateLabel = new JLabel();
		fsclDateLabel
				.setText(DataModel.getDefault().getLabel("CRR.FSCL_DATE"));
		masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// getTextEditor is cast to JTextField so the picker's text part can be given an 8-column
		// width.
		fsclDatePicker = new JdbDatePicker();
		((JTextField) fsclDatePicker.getTextEditor()).setColumns(8);
		fsclDatePicker.setDataSet(masterDataSet);
		fsclDatePicker.setColumnName("FSCL_DATE");
		masterPanel.add(fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 0.3,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumLabel = new JLabel();
		warehNumLabel
				.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.3,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setColumns(6);
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);
		// The find button is bound to WAREH_NUM, the column that carries the picker's custom-edit
		// listener.
		warehNumButton = new JdbButton();
		warehNumButton.setDataSet(masterDataSet);
		warehNumButton.setColumnName("WAREH_NUM");
		warehNumButton.setMargin(new Insets(0, 0, 0, 0));
		// The find icon is loaded from the classpath, and the same resource is looked up again for
		// each later find button.
		URL findIconURL = getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
		warehNumButton.setIcon(new ImageIcon(findIconURL));
		warehNumPanel.add(warehNumButton, BorderLayout.EAST);
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rccLabel = new JLabel();
		// The RCC and free-postage labels are always coloured as mandatory, matching the checks at
		// the start of validateMaster.
		rccLabel.setForeground(SystemColor.activeCaption);
		rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
		masterPanel.add(rccLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		rccComboBox = new JdbComboBox();
		// Five characters of "A" set the combo's preferred width, instead of the longest RCC name
		// doing so.
		rccComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		rccComboBox.setDataSet(masterDataSet);
		rccComboBox.setColumnName("RCC_NAME");
		masterPanel.add(rccComboBox, new GridBagConstraints(8, 2, 1, 1, 0.3, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fwdrNumLabel = new JLabel();
		fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
		masterPanel.add(fwdrNumLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		fwdrNumPanel = new JPanel();
		fwdrNumPanel.setLayout(new BorderLayout());
		masterPanel.add(fwdrNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.3, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fwdrNumField = new JdbTextField();
		fwdrNumField.setColumns(6);
		fwdrNumField.setDataSet(masterDataSet);
		fwdrNumField.setColumnName("FWDR_NUM");
		fwdrNumPanel.add(fwdrNumField);
		fwdrNumButton = new JdbButton();
		fwdrNumButton.setDataSet(masterDataSet);
		fwdrNumButton.setColumnName("FWDR_NUM");
		fwdrNumButton.setMargin(new Insets(0, 0, 0, 0));
		findIconURL = getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
		fwdrNumButton.setIcon(new ImageIcon(findIconURL));
		fwdrNumPanel.add(fwdrNumButton, BorderLayout.EAST);
		fwdrNameLabel = new JLabel();
		fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
		masterPanel.add(fwdrNameLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		fwdrNameField = new JdbTextField();
		fwdrNameField.setDataSet(masterDataSet);
		fwdrNameField.setColumnName("FWDR_NAME");
		fwdrNameField.setEditable(false);
		masterPanel.add(fwdrNameField, new GridBagConstraints(5, 4, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		trkNumLabel = new JLabel();
		trkNumLabel.setText(DataModel.getDefault().getLabel("CRR.TRK_NUM"));
		masterPanel.add(trkNumLabel, new GridBagConstraints(7, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		trkNumField = new JdbTextField();
		trkNumField.setDataSet(masterDataSet);
		trkNumField.setColumnName("TRK_NUM");
		trkNumField.setColumns(8);
		masterPanel.add(trkNumField, new GridBagConstraints(8, 4, 1, 1, 0.3, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		basicInfoPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		// Even-numbered rows and columns 0, 3, 6 and 9 are 5-pixel gaps. Components sit on odd
		// rows 1 to 21, and the filler on row 22 takes the spare height.
		layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		layout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 
				0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		basicInfoPanel.setLayout(layout);
		// The basic-info tab is a direct child of detailPane, so validateMaster's tab search can
		// bring it forward.
		detailPane.addTab(
				DataModel.getDefault().getCaption("BASIC_INFO"), null,
				basicInfoPanel, null);
		originLabel = new JLabel();
		originLabel
				.setText(DataModel.getDefault().getLabel("CRR.ORIGIN"));
		basicInfoPanel.add(originLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		originField = new JdbTextField();
		originField.setDataSet(masterDataSet);
		originField.setColumnName("ORIGIN");
		basicInfoPanel.add(originField, new GridBagConstraints(2, 1, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromPstdLabel = new JLabel();
		fromPstdLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_PSTD"));
		basicInfoPanel.add(fromPstdLabel, new GridBagConstraints(4, 1, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		fromPstdField = new JdbTextField();
		fromPstdField.setDataSet(masterDataSet);
		fromPstdField.setColumnName("FROM_PSTD");
		basicInfoPanel.add(fromPstdField, new GridBagConstraints(5, 1, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromComLabel = new JLabel();
		fromComLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_COM"));
		basicInfoPanel.add(fromComLabel, new GridBagConstraints(7, 1, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		fromComField = new JdbTextField();
		fromComField.setDataSet(masterDataSet);
		fromComField.setColumnName("FROM_COM");
		basicInfoPanel.add(fromComField, new GridBagConstraints(8, 1, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromPvnLabel = new JLabel();
		fromPvnLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_PVN"));
		basicInfoPanel.add(fromPvnLabel, new GridBagConstraints(1, 3, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		fromPvnField = new JdbTextField();
		fromPvnField.setDataSet(masterDataSet);
		fromPvnField.setColumnName("FROM_PVN");
		basicInfoPanel.add(fromPvnField, new GridBagConstraints(2, 3, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromCtyLabel = new JLabel();
		fromCtyLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_CTY"));
		basicInfoPanel.add(fromCtyLabel, new GridBagConstraints(4, 3, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		fromCtyField = new JdbTextField();
		fromCtyField.setDataSet(masterDataSet);
		fromCtyField.setColumnName("FROM_CTY");
		basicInfoPanel.add(fromCtyField, new GridBagConstraints(5, 3, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromDistLabel = new JLabel();
		fromDistLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_DIST"));
		basicInfoPanel.add(fromDistLabel, new GridBagConstraints(7, 3, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		fromDistField = new JdbTextField();
		fromDistField.setDataSet(masterDataSet);
		fromDistField.setColumnName("FROM_DIST");
		basicInfoPanel.add(fromDistField, new GridBagConstraints(8, 3, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromAddrLabel = new JLabel();
		fromAddrLabel.setText(DataModel.getDefault().getLabel("CRR.FROM_ADDR"));
		basicInfoPanel.add(fromAddrLabel, new GridBagConstraints(1, 5, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		fromAddrPanel = new JPanel();
		fromAddrPanel.setLayout(new BorderLayout());
		// The address panel has gridwidth 7 and spans columns 2 to 8, so the address field uses
		// the whole row with its find button at the east.
		basicInfoPanel.add(fromAddrPanel, new GridBagConstraints(2, 5, 7, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fromAddrField = new JdbTextField();
		fromAddrField.setDataSet(masterDataSet);
		fromAddrField.setColumnName("FROM_ADDR");
		fromAddrPanel.add(fromAddrField, BorderLayout.CENTER);
		fromAddrButton = new JdbButton();
		fromAddrButton.setMargin(new Insets(0, 0, 0, 0));
		findIconURL = getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
		fromAddrButton.setIcon(new ImageIcon(findIconURL));
		fromAddrButton.setDataSet(masterDataSet);
		fromAddrButton.setColumnName("FROM_ADDR");
		fromAddrPanel.add(fromAddrButton, BorderLayout.EAST);
		sndrNameLabel = new JLabel();
		sndrNameLabel.setText(DataModel.getDefault().getLabel("CRR.SNDR_NAME"));
		basicInfoPanel.add(sndrNameLabel, new GridBagConstraints(1, 7, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		sndrNameField = new JdbTextField();
		sndrNameField.setDataSet(masterDataSet);
		sndrNameField.setColumnName("SNDR_NAME");
		basicInfoPanel.add(sndrNameField, new GridBagConstraints(2, 7, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		sndrTelNumLabel = new JLabel();
		sndrTelNumLabel.setText(DataModel.getDefault().getLabel("CRR.SNDR_TEL_NUM"));
		basicInfoPanel.add(sndrTelNumLabel, new GridBagConstraints(4, 7, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		sndrTelNumField = new JdbTextField();
		sndrTelNumField.setDataSet(masterDataSet);
		sndrTelNumField.setColumnName("SNDR_TEL_NUM");
		basicInfoPanel.add(sndrTelNumField, new GridBagConstraints(5, 7, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		sndrMblNumLabel = new JLabel();
		sndrMblNumLabel.setText(DataModel.getDefault().getLabel("CRR.SNDR_MBL_NUM"));
		basicInfoPanel.add(sndrMblNumLabel, new GridBagConstraints(7, 7, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		sndrMblNumField = new JdbTextField();
		sndrMblNumField.setDataSet(masterDataSet);
		sndrMblNumField.setColumnName("SNDR_MBL_NUM");
		basicInfoPanel.add(sndrMblNumField, new GridBagConstraints(8, 7, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		destinationLabel = new JLabel();
		destinationLabel.setText(DataModel.getDefault().getLabel("CRR.DESTINATION"));
		basicInfoPanel.add(destinationLabel, new GridBagConstraints(1, 9, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		destinationField = new JdbTextField();
		destinationField.setDataSet(masterDataSet);
		destinationField.setColumnName("DESTINATION");
		basicInfoPanel.add(destinationField, new GridBagConstraints(2, 9, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		toPstdLabel = new JLabel();
		toPstdLabel.setText(DataModel.getDefault().getLabel("CRR.TO_PSTD"));
		basicInfoPanel.add(toPstdLabel, new GridBagConstraints(4, 9, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		toPstdField = new JdbTextField();
		toPstdField.setDataSet(masterDataSet);
		toPstdField.setColumnName("TO_PSTD");
		basicInfoPanel.add(toPstdField, new GridBagConstraints(5, 9, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		toComLabel = new JLabel();
		toComLabel.setText(DataModel.getDefault().getLabel("CRR.TO_COM"));
		basicInfoPanel.add(toComLabel, new GridBagConstraints(7, 9, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		toComField = new JdbTextField();
		toComField.setDataSet(masterDataSet);
		toComField.setColumnName("TO_COM");
		basicInfoPanel.add(toComField, new GridBagConstraints(8, 9, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		toPvnLabel = new JLabel();
		toPvnLabel.setText(DataModel.getDefault().getLabel("CRR.TO_PVN"));
		basicInfoPanel.add(toPvnLabel, new GridBagConstraints(1, 11, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		toPvnField = new JdbTextField();
		toPvnField.setDataSet(masterDataSet);
		toPvnField.setColumnName("TO_PVN");
		basicInfoPanel.add(toPvnField, new GridBagConstraints(2, 11, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		toCtyLabel = new JLabel();
		toCtyLabel.setText(DataModel.getDefault().getLabel("CRR.TO_CTY"));
		basicInfoPanel.add(toCtyLabel, new GridBagConstraints(4, 11, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		toCtyField = new JdbTextField();
		toCtyField.setDataSet(masterDataSet);
		toCtyField.setColumnName("TO_CTY");
		basicInfoPanel.add(toCtyField, new GridBagConstraints(5, 11, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		toDistLabel = new JLabel();
		toDistLabel.setText(DataModel.getDefault().getLabel("CRR.TO_DIST"));
		basicInfoPanel.add(toDistLabel, new GridBagConstraints(7, 11, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		toDistField = new JdbTextField();
		toDistField.setDataSet(masterDataSet);
		toDistField.setColumnName("TO_DIST");
		basicInfoPanel.add(toDistField, new GridBagConstraints(8, 11, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		toAddrLabel = new JLabel();
		toAddrLabel.setText(DataModel.getDefault().getLabel("CRR.TO_ADDR"));
		basicInfoPanel.add(toAddrLabel, new GridBagConstraints(1, 13, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		toAddrPanel = new JPanel();
		toAddrPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(toAddrPanel, new GridBagConstraints(2, 13, 7, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		toAddrField = new JdbTextField();
		toAddrField.setDataSet(masterDataSet);
		toAddrField.setColumnName("TO_ADDR");
		toAddrPanel.add(toAddrField, BorderLayout.CENTER);
		toAddrButton = new JdbButton();
		toAddrButton.setMargin(new Insets(0, 0, 0, 0));
		findIconURL = getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
		toAddrButton.setIcon(new ImageIcon(findIconURL));
		toAddrButton.setDataSet(masterDataSet);
		toAddrButton.setColumnName("TO_ADDR");
		toAddrPanel.add(toAddrButton, BorderLayout.EAST);
		rcvrNameLabel = new JLabel();
		rcvrNameLabel.setText(DataModel.getDefault().getLabel("CRR.RCVR_NAME"));
		basicInfoPanel.add(rcvrNameLabel, new GridBagConstraints(1, 15, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		rcvrNameField = new JdbTextField();
		rcvrNameField.setDataSet(masterDataSet);
		rcvrNameField.setColumnName("RCVR_NAME");
		basicInfoPanel.add(rcvrNameField, new GridBagConstraints(2, 15, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvrTelNumLabel = new JLabel();
		rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("CRR.RCVR_TEL_NUM"));
		basicInfoPanel.add(rcvrTelNumLabel, new GridBagConstraints(4, 15, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		rcvrTelNumField = new JdbTextField();
		rcvrTelNumField.setDataSet(masterDataSet);
		rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
		basicInfoPanel.add(rcvrTelNumField, new GridBagConstraints(5, 15, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvrMblNumLabel = new JLabel();
		rcvrMblNumLabel.setText(DataModel.getDefault().getLabel("CRR.RCVR_MBL_NUM"));
		basicInfoPanel.add(rcvrMblNumLabel, new GridBagConstraints(7, 15, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		rcvrMblNumField = new JdbTextField();
		rcvrMblNumField.setDataSet(masterDataSet);
		rcvrMblNumField.setColumnName("RCVR_MBL_NUM");
		basicInfoPanel.add(rcvrMblNumField, new GridBagConstraints(8, 15, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		weightLabel = new JLabel();
		weightLabel.setText(DataModel.getDefault().getLabel("CRR.WEIGHT"));
		basicInfoPanel.add(weightLabel, new GridBagConstraints(1, 17, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		weightField = new JdbTextField();
		weightField.setDataSet(masterDataSet);
		weightField.setColumnName("WEIGHT");
		basicInfoPanel.add(weightField, new GridBagConstraints(2, 17, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		volumeLabel = new JLabel();
		volumeLabel.setText(DataModel.getDefault().getLabel("CRR.VOLUME"));
		basicInfoPanel.add(volumeLabel, new GridBagConstraints(4, 17, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		volumeField = new JdbTextField();
		volumeField.setDataSet(masterDataSet);
		volumeField.setColumnName("VOLUME");
		basicInfoPanel.add(volumeField, new GridBagConstraints(5, 17, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		piecesLabel = new JLabel();
		piecesLabel.setText(DataModel.getDefault().getLabel("CRR.PIECES"));
		basicInfoPanel.add(piecesLabel, new GridBagConstraints(7, 17, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		piecesField = new JdbTextField();
		piecesField.setDataSet(masterDataSet);
		piecesField.setColumnName("PIECES");
		basicInfoPanel.add(piecesField, new GridBagConstraints(8, 17, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		freightLabel = new JLabel();
		freightLabel.setText(DataModel.getDefault().getLabel("CRR.FREIGHT"));
		basicInfoPanel.add(freightLabel, new GridBagConstraints(1, 19, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		freightField = new JdbTextField();
		freightField.setColumns(8);
		freightField.setDataSet(masterDataSet);
		freightField.setColumnName("FREIGHT");
		basicInfoPanel.add(freightField, new GridBagConstraints(2, 19, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		freePstgLabel = new JLabel();
		freePstgLabel.setForeground(SystemColor.activeCaption);
		freePstgLabel.setText(DataModel.getDefault().getLabel("CRR.FREE_PSTG"));
		basicInfoPanel.add(freePstgLabel, new GridBagConstraints(4, 19, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		// The combo is bound to FREE_PSTG_DESC, and choosing a description writes the code into
		// FREE_PSTG through the pick list.
		freePstgComboBox = new JdbComboBox();
		freePstgComboBox.setDataSet(masterDataSet);
		freePstgComboBox.setColumnName("FREE_PSTG_DESC");
		basicInfoPanel.add(freePstgComboBox, new GridBagConstraints(5, 19, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		basicInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 21, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumPanel = new JPanel();
		rcvWarehNumPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(rcvWarehNumPanel, new GridBagConstraints(2, 21, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// Typed and picked values go through both listeners on the RCV_WAREH_NUM column, so an RCC
		// must be chosen before the field is filled.
		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumPanel.add(rcvWarehNumField);
		rcvWarehNumButton = new JdbButton();
		rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumButton.setDataSet(masterDataSet);
		findIconURL = getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
		rcvWarehNumButton.setIcon(new ImageIcon(findIconURL));
		rcvWarehNumPanel.add(rcvWarehNumButton, BorderLayout.EAST);
		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 21, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNameField = new JdbTextField();
		rcvWarehNameField.setDataSet(masterDataSet);
		rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		rcvWarehNameField.setEditable(false);
		basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 21, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// The filler has weighty 1 and fills in both directions, pushing the rows above it to the
		// top of the tab.
		basicInfoFiller = new JPanel();
		basicInfoPanel.add(basicInfoFiller, new GridBagConstraints(1, 22, 1, 1,
				0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		otherInfoPanel = new JPanel();
		// Same gap scheme as the basic tab, with components on rows 1, 3, 5 and 7 and the filler
		// on row 8.
		layout = new GridBagLayout();
		layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		layout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };		otherInfoPanel.setLayout(layout);
		detailPane.addTab(
				DataModel.getDefault().getCaption("OTHER_INFO"), null,
				otherInfoPanel, null);
		fsclUnitCodeLabel = new JLabel();
		fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
		otherInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The fiscal-unit fields are read-only, and the warehouse validator fills them.
		fsclUnitCodeField = new JdbTextField();
		fsclUnitCodeField.setColumns(8);
		fsclUnitCodeField.setDataSet(masterDataSet);
		fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
		fsclUnitCodeField.setEditable(false);
		otherInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNameLabel = new JLabel();
		fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
		otherInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNameField = new JdbTextField();
		fsclUnitNameField.setColumns(8);
		fsclUnitNameField.setEditable(false);
		fsclUnitNameField.setDataSet(masterDataSet);
		fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
		otherInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		effectiveLabel = new JLabel();
		effectiveLabel.setText(DataModel.getDefault().getLabel("STB.EFFECTIVE"));
		otherInfoPanel.add(effectiveLabel, new GridBagConstraints(7, 1, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		effectiveDescField = new JdbTextField();
		effectiveDescField.setEditable(false);
		effectiveDescField.setColumns(8);
		effectiveDescField.setDataSet(masterDataSet);
		effectiveDescField.setColumnName("EFFECTIVE_DESC");
		otherInfoPanel.add(effectiveDescField, new GridBagConstraints(8, 1, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("CRR.OP_TIME"));
		otherInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setEditable(false);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		otherInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("CRR.CHK_TIME"));
		otherInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setEditable(false);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		otherInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		pckTimeLabel = new JLabel();
		pckTimeLabel.setText(DataModel.getDefault().getLabel("CRR.PCK_TIME"));
		otherInfoPanel.add(pckTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		pckTimeField = new JdbTextField();
		pckTimeField.setEditable(false);
		pckTimeField.setDataSet(masterDataSet);
		pckTimeField.setColumnName("PCK_TIME");
		otherInfoPanel.add(pckTimeField, new GridBagConstraints(8, 3, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		cnsnTimeLabel = new JLabel();
		cnsnTimeLabel.setText(DataModel.getDefault().getLabel("CRR.CNSN_TIME"));
		otherInfoPanel.add(cnsnTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		cnsnTimeField = new JdbTextField();
		cnsnTimeField.setEditable(false);
		cnsnTimeField.setDataSet(masterDataSet);
		cnsnTimeField.setColumnName("CNSN_TIME");
		otherInfoPanel.add(cnsnTimeField, new GridBagConstraints(2, 5, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		reversedLabel = new JLabel();
		reversedLabel.setText(DataModel.getDefault().getLabel("CRR.REVERSED"));
		otherInfoPanel.add(reversedLabel, new GridBagConstraints(4, 5, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		reversedDescField = new JdbTextField();
		reversedDescField.setEditable(false);
		reversedDescField.setDataSet(masterDataSet);
		reversedDescField.setColumnName("REVERSED_DESC");
		otherInfoPanel.add(reversedDescField, new GridBagConstraints(5, 5, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		isRevLabel = new JLabel();
		isRevLabel.setText(DataModel.getDefault().getLabel("CRR.IS_REV"));
		otherInfoPanel.add(isRevLabel, new GridBagConstraints(7, 5, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		isRevDescField = new JdbTextField();
		isRevDescField.setEditable(false);
		isRevDescField.setDataSet(masterDataSet);
		isRevDescField.setColumnName("IS_REV_DESC");
		otherInfoPanel.add(isRevDescField, new GridBagConstraints(8, 5, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		orgCrrNumLabel = new JLabel();
		orgCrrNumLabel.setText(DataModel.getDefault().getLabel("CRR.ORG_CRR_NUM"));
		otherInfoPanel.add(orgCrrNumLabel, new GridBagConstraints(1, 7, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		orgCrrNumField = new JdbTextField();
		orgCrrNumField.setEditable(false);
		orgCrrNumField.setDataSet(masterDataSet);
		orgCrrNumField.setColumnName("ORG_CRR_NUM");
		otherInfoPanel.add(orgCrrNumField, new GridBagConstraints(2, 7, 1, 1, 1,
				0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		otherInfoFiller = new JPanel();
		otherInfoPanel.add(otherInfoFiller, new GridBagConstraints(1, 8, 1, 1, 0,
				1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// Content and remarks each get their own tab, holding a scrolling text area bound to the
		// master column.
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		detailPane.addTab(
				DataModel.getDefault().getCaption("CRR.CONTENT"), null,
				contentPanel, null);
		contentScrollPane = new JScrollPane();
		contentPanel.add(contentScrollPane);
		contentArea = new JdbTextArea();
		contentArea.setDataSet(masterDataSet);
		contentArea.setColumnName("CONTENT");
		contentScrollPane.setViewportView(contentArea);
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(
				DataModel.getDefault().getCaption("CRR.REMARKS"), null,
				remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		footerWestPanel = new JPanel();
		formFooterPanel.add(footerWestPanel, java.awt.BorderLayout.WEST);
		// The footer's west side shows the progress description and the red SUSPEND and CANCEL
		// markers whose visibility showRowStatus sets.
		progressDescLabel = new JdbLabel();
		footerWestPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		footerEastPanel = new JPanel();
		// columnWidths gives 5-pixel minimums to columns 0 to 14. The four staff groups start at
		// gridx 1, 6, 11 and 16, each showing a caption, a number and a name.
		grid = new GridBagLayout();
		grid.rowHeights = new int[] { 5, 0, 5 };
		grid.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		footerEastPanel.setLayout(grid);
		formFooterPanel.add(footerEastPanel, java.awt.BorderLayout.EAST);
		oprLabel = new JLabel();
		footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();
		footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		pckrLabel = new JLabel();
		footerEastPanel.add(pckrLabel, new GridBagConstraints(11, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		pckrLabel.setText(DataModel.getDefault().getLabel("PCKR"));
		pckrNumLabel = new JdbLabel();
		pckrNumLabel.setDataSet(masterDataSet);
		pckrNumLabel.setColumnName("PCKR_NUM");
		footerEastPanel.add(pckrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		pckrNameLabel = new JdbLabel();
		footerEastPanel.add(pckrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		pckrNameLabel.setDataSet(masterDataSet);
		pckrNameLabel.setColumnName("PCKR_NAME");
		cngnrLabel = new JLabel();
		footerEastPanel.add(cngnrLabel, new GridBagConstraints(16, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cngnrLabel.setText(DataModel.getDefault().getLabel("CNGNR"));
		cngnrNumLabel = new JdbLabel();
		cngnrNumLabel.setDataSet(masterDataSet);
		cngnrNumLabel.setColumnName("CNGNR_NUM");
		footerEastPanel.add(cngnrNumLabel, new GridBagConstraints(17, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cngnrNameLabel = new JdbLabel();
		footerEastPanel.add(cngnrNameLabel, new GridBagConstraints(19, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cngnrNameLabel.setDataSet(masterDataSet);
		cngnrNameLabel.setColumnName("CNGNR_NAME");
		// Binding each item with setAction makes its enabled state follow the action, so the
		// setEnabled calls in showRowStatus and showStatus govern the menu.
		confirmMenuItem = new javax.swing.JMenuItem();
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new javax.swing.JMenuItem();
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new javax.swing.JMenuItem();
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
		uncheckMenuItem = new javax.swing.JMenuItem();
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();
		packMenuItem = new javax.swing.JMenuItem();
		packMenuItem.setAction(packAction);
		extOpMenu.add(packMenuItem);
		unpackMenuItem = new javax.swing.JMenuItem();
		unpackMenuItem.setAction(unpackAction);
		extOpMenu.add(unpackMenuItem);
		extOpMenu.addSeparator();
		consignMenuItem = new javax.swing.JMenuItem();
		consignMenuItem.setText(DataModel.getDefault().getCaption("CONSIGN"));
		consignMenuItem.setAction(consignAction);
		extOpMenu.add(consignMenuItem);
		unconsignMenuItem = new javax.swing.JMenuItem();
		// setAction replaces this text with the action's own name.
		unconsignMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("CONSIGN")));
		unconsignMenuItem.setAction(unconsignAction);
		extOpMenu.add(unconsignMenuItem);
		extOpMenu.addSeparator();
		suspendMenuItem = new javax.swing.JMenuItem();
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);
		resumeMenuItem = new javax.swing.JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new javax.swing.JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		// Called after setAction, this sets the item text to the ABOLISH caption, which
		// AbolishAction already carries.
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		mainToolBar.addSeparator();
		docViewerLabel = new JLabel();
		mainToolBar.add(docViewerLabel);
		docViewerLabel.setText(DataModel.getDefault().getLabel("DOC_VIEWER"));
		// The button group makes the radios exclusive, so selecting one fires DESELECTED on the
		// other, which the item listener ignores.
		ButtonGroup btnGroup = new ButtonGroup();
		deliverRadio = new JRadioButton();
		deliverRadio.addItemListener(new DocViewerCheckItemListener());
		mainToolBar.add(deliverRadio);
		btnGroup.add(deliverRadio);
		// Radio captions come from the package resource bundle rather than from the data model.
		deliverRadio.setText(resources.getString("DELIVER"));
		rcverRadio = new JRadioButton();
		rcverRadio.addItemListener(new DocViewerCheckItemListener());
		mainToolBar.add(rcverRadio);
		btnGroup.add(rcverRadio);
		rcverRadio.setText(resources.getString("RCVER"));
		// Deliver is selected last, after both radios carry their listeners, so the frame always
		// opens in the delivery view.
		deliverRadio.setSelected(true);
	}
}
