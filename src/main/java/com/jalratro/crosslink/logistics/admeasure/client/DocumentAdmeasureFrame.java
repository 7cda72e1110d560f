/*
 * Lists delivery documents of types SLC and IBC for one warehouse, along with their admeasure job
 * status, and lets the user start, stop or check jobs or hand documents on to allocation through
 * the remote AdmeasureUnit service. prepareData reads system parameters and code tables, and
 * prepared unpacks its three-element result into the pick lists and combos. The user then picks a
 * warehouse through the WAREH_NUM column listeners, beforeRefresh builds the exclusion filter and
 * snapshots the warehouse, and listEntity adds status conditions and queries the server. When a
 * grouping is chosen, refreshMergedView shows summed rows from admeasureDataSet instead of
 * dataSet. Each action collects the selected documents in the shared wireWorker, calls the server,
 * then updates or deletes the local rows in a hook; allocation also opens a child frame that
 * shares childFrames and excludedDocNums with this one.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class DocumentAdmeasureFrame extends SingleDataSetFrame {
	private JPanel footerFillerPanel;
	private JdbLabel totalValLabel;
	private JLabel totalValTitleLabel;
	private JdbLabel totalQtyLabel;
	private JLabel totalQtyTitleLabel;
	private JRadioButton admeasuredRadio;
	/**
	 * Holds the four status radios so only one is selected at a time; listEntity turns the
	 * selected one into job conditions.
	 */
	private ButtonGroup statusGroup = new ButtonGroup();
	private JRadioButton allRadio;
	private JRadioButton admeasuringRadio;
	private JRadioButton toAdmeasureRadio;
	private JLabel statusLabel;
	/**
	 * Filled from the BOOLEAN code table in prepared; nothing else in this class reads it.
	 */
	private StorageDataSet booleanDataSet;
	/**
	 * Code table used as the pick-list source for both DOC_TYPE_DESC and JOB_DOC_TYPE_DESC.
	 * prepared also reads it to fill the doc type combo.
	 */
	private StorageDataSet docTypeDataSet;
	private StorageDataSet ordTypeDataSet;
	/**
	 * One-row option dataset behind the warehouse number and name fields. WAREH_ID is filled by
	 * the change listener and read by listEntity and the privilege checks.
	 */
	private StorageDataSet warehDataSet;
	private JButton detailButton;
	private JButton startButton;
	private JButton stopButton;
	private JButton checkButton;
	private JButton allocateButton;
	private JLabel warehNumLabel;
	private JPanel warehNumPanel;
	private JdbTextField warehNumField;
	private JdbButton warehFindButton;
	private JLabel warehNameLabel;
	private JdbTextField warehNameField;
	private JCheckBox bxiEnabledCheck;
	private JPanel filterFillerPanel;
	private JLabel docTypeLabel;
	private JComboBox docTypeCombo;
	private CaInfoPanel caInfoPanel;
	private JCheckBox caInfoCheck;
	private JLabel groupLabel;
	private JComboBox mergeCombo;
	/**
	 * Taken from a system parameter. When true, prepared ticks the BXI checkbox once at start-up.
	 */
	private boolean defaultBxiEnabled = false;
	/**
	 * After prepared this holds N, F or U; only N changes behaviour, by disabling the grouping
	 * combo.
	 */
	private String mergeMode;
	/**
	 * Both privilege fields start as empty strings, so the equals checks in checkOrderPrivilege
	 * and prepared fall through to their default branches until prepareData sets them.
	 */
	private String salesPrivilegeField = "";
	private String internalPrivilegeField = "";
	/**
	 * Read-only copy of dataSet's structure that holds the grouped rows while a merge key is
	 * selected. The list table is bound to it instead of dataSet in that mode.
	 */
	private StorageDataSet admeasureDataSet;
	private String caType = null;
	private DetailAction detailAction = new DetailAction();
	private StartAction startAction = new StartAction();
	private StopAction stopAction = new StopAction();
	private CheckAction checkAction = new CheckAction();
	private AllocateAction allocateAction = new AllocateAction();
	/**
	 * Last warehouse record chosen in the dialog or found by lookup, with UNIT_ID, UNIT_NUM and
	 * UNIT_NAME fields. The change listener compares its UNIT_NUM with the typed number to decide
	 * whether to look it up again.
	 */
	private Record selectedWarehRecord = null;
	/**
	 * One worker is shared by all four actions. Each actionPerformed installs its own worker and
	 * hook before start, and the hooks remove themselves so they do not carry over into the next
	 * action.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean hasViewPrivilege = false;
	/**
	 * Checkbox value captured at the last refresh and passed to the allocating frame, so a later
	 * click on the checkbox does not change what an allocation uses.
	 */
	private boolean bxiEnabledFilter = false;
	/**
	 * Copy of selectedWarehRecord taken in beforeRefresh. Start and allocate read its UNIT_ID as
	 * the warehouse sent to the server.
	 */
	private Record warehRecordSnapshot = null;
	private boolean caReversed;
	/**
	 * Allocating frames opened from this frame. The list is handed to each child through
	 * bindParent, and closing this frame tries to close them first.
	 */
	private ArrayList<JInternalFrame> childFrames;
	/**
	 * Document numbers per doc type (SLC, IBC) that beforeRefresh excludes from the query. The
	 * same map object is given to each child allocating frame.
	 */
	private HashMap<String, ArrayList<String>> excludedDocNums = new HashMap();
	/**
	 * Semicolon-separated warehouse types passed to the selection dialog and to the number lookup.
	 */
	private String warehTypes;
	/**
	 * Number of days for the default document date range, read in prepareData; -1 means no default
	 * range.
	 */
	private int defaultDays = -1;

	/**
	 * After a refresh in merged mode, the grouping is recomputed from the new detail rows.
	 */
	protected void afterRefresh() {
		// A blank merge code means unmerged, and the table then stays bound to dataSet, so nothing
		// is rebuilt.
		if ((this.mergeCombo.getSelectedItem() != null) && (!((CodeValue) this.mergeCombo.getSelectedItem()).code.toString().equals("")))
			refreshMergedView();
	}

	/**
	 * Called from the grouping combo, after each refresh and from the action hooks after local
	 * rows change, so the grouped rows always follow the current contents of dataSet.
	 */
	private void refreshMergedView() {
		String mergeKey = ((CodeValue) this.mergeCombo.getSelectedItem()).code
				.toString();

		if (mergeKey.equals("")) {
			// Clearing the table's dataset before rebinding makes it reload the column layout from
			// dataSet.
			if (this.listTable.getDataSet() != this.dataSet) {
				this.listTable.setDataSet(null);
				this.listTable.setDataSet(this.dataSet);
			}
		} else {
			// DOC_TYPE is part of both keys, so SLC and IBC documents for the same receiver always
			// land in separate grouped rows.
			String[] mergeFields = (String[]) null;

			if (mergeKey.equals("RCV_UNIT_ID")) {
				mergeFields = new String[] { "DOC_TYPE", "RCV_UNIT_ID",
						"RCV_UNIT_NUM", "RCV_UNIT_NAME" };
			} else {
				mergeFields = new String[] { "DOC_TYPE", "RCV_UNIT_ID",
						"RCV_UNIT_NUM", "RCV_UNIT_NAME", "RCV_WAREH_ID",
						"RCV_WAREH_NUM", "RCV_WAREH_NAME" };
			}

			RecordSet rs = new RecordSet();
			// The merged view is rebuilt from dataSet each time by grouping on mergeFields and
			// summing the four total columns. Merging by receiving warehouse also groups by
			// receiving unit, so one warehouse is never split across units.
			DataSetHelper.saveToRecordSet(this.dataSet, rs, true, null);
			// For example, grouping by receiving unit turns SLC rows for unit 5 with TTL_QTY 3 and
			// 2 and an IBC row for unit 5 with TTL_QTY 1 into two rows: SLC/5 with 5 and IBC/5
			// with 1.
			rs = RecordSetHelper.aggregateRecordSet(rs, mergeFields,
					new String[] { "TTL_DELIV_QTY", "TTL_DELIV_VAL", "TTL_QTY",
							"TTL_VAL" });

			// admeasureDataSet rejects deletes by default, so deleting is turned on only for this
			// clear and then turned off again.
			this.admeasureDataSet.setEnableDelete(true);
			this.admeasureDataSet.deleteAllRows();
			this.admeasureDataSet.setEnableDelete(false);
			// The grouped rows fill admeasureDataSet, whose selected row indexes the actions then
			// map back to detail rows by the key fields.
			DataSetHelper.loadFromRecordSet(this.admeasureDataSet, rs, true,
					null);

			// Warehouse number and name are hidden when grouping by unit, because one unit group
			// can cover several receiving warehouses, and shown again when grouping by warehouse.
			this.admeasureDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					mergeKey.equals("RCV_UNIT_ID") ? 0 : 1);
			this.admeasureDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					mergeKey.equals("RCV_UNIT_ID") ? 0 : 1);

			String[] hiddenFields = { "DOC_NUM", "DOC_DATE", "ORD_TYPE_DESC",
					"JOB_DOC_TYPE_DESC", "JOB_DOC_NUM", "PROGRESS", "OPR_NUM",
					"OPR_NAME", "CHK_TIME", "REMARKS" };

			// Columns that vary within a group are hidden, and the table is rebound only when it
			// is switching to the merged view. Setting it to null first makes the table pick up
			// the new column visibility.
			if (this.listTable.getDataSet() != this.admeasureDataSet) {
				// These hidden columns stay hidden on admeasureDataSet afterwards, so switching
				// between unit and warehouse grouping does not need to hide them again.
				for (int i = 0; i < hiddenFields.length; i++) {
					this.admeasureDataSet.getColumn(hiddenFields[i])
							.setVisible(0);
				}
				this.listTable.setDataSet(null);
				this.listTable.setDataSet(this.admeasureDataSet);
			}
		}

		// Runs in both branches so the action states match whichever dataset the table now shows.
		showStatus();
	}

	/**
	 * Failures from initComponents are only printed, so the frame is still built; pack then
	 * resizes it to its layout's preferred size.
	 */
	public DocumentAdmeasureFrame() {
		this.childFrames = new ArrayList();

		setBounds(0, 0, 720, 540);
		try {
			initComponents();
			// Each doc type gets its own list up front; beforeRefresh tolerates a missing list, so
			// a failure before these lines leaves the query without exclusions.
			this.excludedDocNums.put("SLC", new ArrayList());
			this.excludedDocNums.put("IBC", new ArrayList());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
		// The closing listener lets this frame refuse to close while a child allocating frame
		// stays open.
		addInternalFrameListener(new ThisInternalFrameListener());
	}

	/**
	 * Presets the document date filter on the filter dataset; either column is set only when that
	 * dataset has it.
	 */
	protected void initializeFilter(DataSet targetDataSet) {
		// defaultDays stays -1 when the parameter is missing or not a number, and then the date
		// range is left empty. For example, defaultDays = 7 runs from today minus 6 days up to
		// today, 7 days counting both ends.
		if (this.defaultDays > 0) {
			// TO_DATE is taken from this calendar before it is moved back, so it keeps today's
			// date while FROM_DATE gets the earlier day.
			Calendar cal = Calendar.getInstance();

			String column = "DOC_DATE#TO_DATE";
			if (targetDataSet.hasColumn(column) != null) {
				targetDataSet.setDate(column, new java.sql.Date(cal
						.getTimeInMillis()));
			}

			column = "DOC_DATE#FROM_DATE";
			if (targetDataSet.hasColumn(column) != null) {
				// Calendar field 5 is DAY_OF_MONTH.
				cal.add(Calendar.DATE, -(this.defaultDays - 1));
				targetDataSet.setDate(column, new java.sql.Date(cal
						.getTimeInMillis()));
			}
		}
	}

	protected boolean beforeRefresh() {
		// A warehouse number is required before any query, because listEntity sends WAREH_ID to
		// the server.
		if (this.warehDataSet.getString("WAREH_NUM").length() == 0) {
			// The exception names both the column and the field, so the frame can point the user
			// at the empty warehouse number.
			throw new ColumnRequiredException(this.warehDataSet
					.getColumn("WAREH_NUM"), this.warehNumField);
		}

		// The user's filter is copied off before the root is replaced, then added back under the
		// new AND root at the end, so the exclusions and the user's conditions are both applied.
		ConditionTree ct = (this.filterTree.isEmpty()) ? null : this.filterTree
				.derive(this.filterTree.getRoot());
		// The root is replaced on every refresh, so exclusions from earlier refreshes do not pile
		// up.
		this.filterTree.setRoot(new ConditionJointNode("AND"));

		// leave out the documents listed in excludedDocNums
		ArrayList excludedDocNums = (ArrayList) this.excludedDocNums
				.get("SLC");

		// The subtree reads as OR(DOC_TYPE != SLC, AND(DOC_NUM != n1, DOC_NUM != n2 ...)). With
		// SLC exclusions A1 and A2, the SLC document A1 is dropped, while an IBC document numbered
		// A1 still passes through the first branch.
		if ((excludedDocNums != null) && (excludedDocNums.size() > 0)) {
			ConditionJointNode orJn = new ConditionJointNode("OR");

			this.filterTree.addChildLast(this.filterTree.getRoot(), orJn);

			ConditionLeafNode ln = new ConditionLeafNode("DOC_TYPE", 22,
					"!=");
			ln.setString("SLC");
			this.filterTree.addChildLast(orJn, ln);

			String[] strings = (String[]) excludedDocNums
					.toArray(new String[0]);

			// A single number goes straight under the OR node, since an AND with one child would
			// mean the same.
			if (strings.length > 1) {
				ConditionJointNode andJn = new ConditionJointNode("AND");

				this.filterTree.addChildLast(orJn, andJn);
				for (String docNum : strings) {
					ln = new ConditionLeafNode("DOC_NUM", 22, "!=");
					ln.setString(docNum);
					this.filterTree.addChildLast(andJn, ln);
				}
			} else {
				ln = new ConditionLeafNode("DOC_NUM", 22, "!=");
				ln.setString(strings[0]);
				this.filterTree.addChildLast(orJn, ln);
			}

		}

		// The same subtree is built for IBC, reusing the local list variable with the IBC entry of
		// the map.
		excludedDocNums = (ArrayList) this.excludedDocNums.get("IBC");

		if ((excludedDocNums != null) && (excludedDocNums.size() > 0)) {
			ConditionJointNode orJn = new ConditionJointNode("OR");

			this.filterTree.addChildLast(this.filterTree.getRoot(), orJn);

			ConditionLeafNode ln = new ConditionLeafNode("DOC_TYPE", 22,
					"!=");
			ln.setString("IBC");
			this.filterTree.addChildLast(orJn, ln);

			String[] strings = (String[]) excludedDocNums
					.toArray(new String[0]);

			if (strings.length > 1) {
				ConditionJointNode andJn = new ConditionJointNode("AND");

				this.filterTree.addChildLast(orJn, andJn);
				for (String docNum : strings) {
					ln = new ConditionLeafNode("DOC_NUM", 22, "!=");
					ln.setString(docNum);
					this.filterTree.addChildLast(andJn, ln);
				}
			} else {
				ln = new ConditionLeafNode("DOC_NUM", 22, "!=");
				ln.setString(strings[0]);
				this.filterTree.addChildLast(orJn, ln);
			}

		}

		// The user's own conditions become one more child of the AND root, so each row has to pass
		// them as well as every exclusion.
		if (ct != null) {
			this.filterTree.addChildLast(this.filterTree.getRoot(), ct, ct
					.getRoot());
		}

		// shear runs after the tree is rebuilt, which can leave an empty AND root when no
		// exclusions and no user filter exist.
		this.filterTree.shear();

		// The checkbox and warehouse record are captured here so that an allocation started later
		// uses the values from this refresh. selectedWarehRecord must not be null at this point;
		// the WAREH_NUM check above only guarantees that the number field is filled.
		this.bxiEnabledFilter = this.bxiEnabledCheck.isSelected();
		// The snapshot is a clone, so picking another warehouse later does not change what start
		// and allocate send.
		this.warehRecordSnapshot = ((Record) this.selectedWarehRecord.clone());

		// The base class decides whether the refresh goes ahead; this method only adds its checks
		// and filter changes before that.
		return super.beforeRefresh();
	}

	/**
	 * Only the view privilege is looked up; insert, modify and delete stay off because this frame
	 * never edits documents through the base class. The error text is not used.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder error = new VariantHolder();

		this.hasViewPrivilege = SysUserPaHelper.validate(null,
				"DOCUMENT_ADMEASURE", Global.UNKNOWN_ID, error);
		this.canView = this.hasViewPrivilege;
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * Data privilege is decided by a system parameter. Sales orders (SLO) are checked against the
	 * receiving unit (or UNKNOWN_ID when it is null), the warehouse, or both. Any other order type
	 * is checked against the delivering warehouse, the receiving warehouse, or both. A value that
	 * is not recognised means either one is enough.
	 */
	private boolean checkOrderPrivilege(String orderDocType, String privilege,
			VariantHolder error) {
		// Only SLO takes the sales branch; any other type, including IBO from showRowStatus, falls
		// to the internal branch below. The result depends on dataSet's current row and the chosen
		// warehouse, which is why showRowStatus calls it again on each row change.
		if (orderDocType.equals("SLO")) {
			if (this.salesPrivilegeField.equals("VENDEE")) {
				return SysUserPaHelper
						.validate(
								null,
								privilege,
								this.dataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID
										: this.dataSet.getBigDecimal("RCV_UNIT_ID"),
								error);
			}
			if (this.salesPrivilegeField.equals("WAREHOUSE")) {
				return SysUserPaHelper.validate(null, privilege,
						this.warehDataSet.getBigDecimal("WAREH_ID"), error);
			}
			if (this.salesPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
				// Both checks share one error holder. Because && short-circuits, the warehouse
				// check is skipped when the unit check already failed.
				if ((SysUserPaHelper
						.validate(
								null,
								privilege,
								this.dataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID
										: this.dataSet.getBigDecimal("RCV_UNIT_ID"),
								error))
						&& (SysUserPaHelper.validate(null, privilege,
								this.warehDataSet.getBigDecimal("WAREH_ID"),
								error)))
					return true;
				return false;
			}
			// Reached for any other setting, including the empty default. The || stops after the
			// first check that passes, so the warehouse check runs only when the unit check fails.
			if ((SysUserPaHelper
					.validate(
							null,
							privilege,
							this.dataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID
									: this.dataSet.getBigDecimal("RCV_UNIT_ID"),
							error))
					|| (SysUserPaHelper.validate(null, privilege,
							this.warehDataSet.getBigDecimal("WAREH_ID"), error)))
				return true;
			return false;
		}
		// Internal documents are checked against the warehouse chosen in the option fields (the
		// delivering side) or the row's RCV_WAREH_ID (the receiving side).
		if (this.internalPrivilegeField.equals("DELIVER")) {
			return SysUserPaHelper.validate(null, privilege,
					this.warehDataSet.getBigDecimal("WAREH_ID"), error);
		}
		if (this.internalPrivilegeField.equals("RECEIVER")) {
			return SysUserPaHelper.validate(null, privilege,
					this.dataSet.getBigDecimal("RCV_WAREH_ID"), error);
		}
		if (this.internalPrivilegeField.equals("DELIVER AND RECEIVER")) {
			if ((SysUserPaHelper.validate(null, privilege,
					this.warehDataSet.getBigDecimal("WAREH_ID"), error))
					&& (SysUserPaHelper.validate(null, privilege, this.dataSet
							.getBigDecimal("RCV_WAREH_ID"), error)))
				return true;
			return false;
		}
		// Fallback for any other internal setting: either warehouse is enough.
		if ((SysUserPaHelper.validate(null, privilege, this.warehDataSet
				.getBigDecimal("WAREH_ID"), error))
				|| (SysUserPaHelper.validate(null, privilege, this.dataSet
						.getBigDecimal("RCV_WAREH_ID"), error)))
			return true;
		return false;
	}

	/**
	 * Builds the option, list and grouped datasets before the widgets, because several fields and
	 * labels bind to those datasets by column name.
	 */
	private void initComponents() throws Exception {
		this.booleanDataSet = new StorageDataSet();
		this.docTypeDataSet = new StorageDataSet();
		this.ordTypeDataSet = new StorageDataSet();
		this.warehDataSet = new StorageDataSet();
		this.admeasureDataSet = new StorageDataSet();

		// Option dataset columns: the upper-case number column carries both listeners, the custom
		// edit that opens the selection dialog and the change listener that checks and resolves
		// the typed number.
		Column column = new Column();
		column.setModel("WAREH.WAREH_ID");

		Column column1 = new Column();
		column1.setCharacterCase(CharacterCase.upperCase);
		column1
				.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		column1
				.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		column1.setModel("WAREH.WAREH_NUM");

		Column column2 = new Column();
		column2.setModel("WAREH.WAREH_NAME");

		// The option dataset is opened here so the bound fields can read and write its single row.
		this.warehDataSet.setColumns(new Column[] { column, column1, column2 });
		this.warehDataSet.open();

		// List columns: hidden id and code columns carry the keys the actions, privilege checks
		// and grouping read, while the visible description columns are filled through pick lists.
		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("DOC.DOC_TYPE");

		Column column4 = new Column();
		// The pick list matches this row's DOC_TYPE against the code table's CODE and copies
		// DESCRIPTION into this column.
		column4.setPickList(new PickListDescriptor(this.docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		column4.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column column5 = new Column();
		column5.setModel("DOC.DOC_NUM");

		Column column6 = new Column();
		column6.setModel("PSC.DOC_DATE");

		Column column7 = new Column();
		column7.setModel("PSC.ORD_TYPE");
		column7.setVisible(0);

		Column column8 = new Column();
		column8.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
		column8.setPickList(new PickListDescriptor(this.ordTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ORD_TYPE" }, "DESCRIPTION", true));

		Column column9 = new Column();
		column9.setVisible(0);
		column9.setModel("ADM_UNIT.RCV_UNIT_ID");

		Column column10 = new Column();
		column10.setModel("RCV_UNIT.RCV_UNIT_NUM");

		Column column11 = new Column();
		column11.setModel("RCV_UNIT.RCV_UNIT_NAME");

		Column column12 = new Column();
		column12.setVisible(0);
		column12.setModel("ADM_UNIT.RCV_WAREH_ID");

		Column column13 = new Column();
		column13.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column column14 = new Column();
		column14.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column column15 = new Column();
		column15.setModel("ADM_UNIT.RCV_FSCL_UNIT_ID");
		column15.setVisible(0);

		Column column16 = new Column();
		column16.setVisible(0);
		column16.setModel("PSC.END_UNIT_ID");

		Column column17 = new Column();
		column17.setModel("END_UNIT.END_UNIT_NUM");

		Column column18 = new Column();
		column18.setModel("END_UNIT.END_UNIT_NAME");

		Column column19 = new Column();
		column19.setVisible(0);
		column19.setModel("PSC.END_WAREH_ID");

		Column column20 = new Column();
		column20.setModel("END_WAREH.END_WAREH_NUM");

		Column column21 = new Column();
		column21.setModel("END_WAREH.END_WAREH_NAME");

		Column column22 = new Column();
		column22.setVisible(0);
		column22.setModel("PSC.IS_SPOT");

		Column column23 = new Column();
		column23.setModel("PSC.TTL_DELIV_QTY");

		Column column24 = new Column();
		column24.setModel("PSC.TTL_DELIV_VAL");

		Column column25 = new Column();
		column25.setModel("ADM_UNIT.TTL_QTY");

		Column column26 = new Column();
		column26.setModel("ADM_UNIT.TTL_VAL");

		Column column27 = new Column();
		column27.setVisible(0);
		column27.setModel("JOB_DOC.JOB_DOC_TYPE");

		// The job document type is described from the same doc type code table as DOC_TYPE.
		Column column28 = new Column();
		column28.setPickList(new PickListDescriptor(this.docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "JOB_DOC_TYPE" }, "DESCRIPTION", true));
		column28.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");

		Column column29 = new Column();
		column29.setModel("JOB_DOC.JOB_DOC_NUM");

		Column column30 = new Column();
		column30.setVisible(0);
		column30.setModel("PSO.PROGRESS");

		Column column31 = new Column();
		column31.setVisible(0);
		column31.setModel("PSC.OPR_ID");

		Column column32 = new Column();
		column32.setModel("OPR.OPR_NUM");

		Column column33 = new Column();
		column33.setModel("OPR.OPR_NAME");

		Column column34 = new Column();
		column34.setModel("SLC.CHK_TIME");

		Column column35 = new Column();
		column35.setModel("PSC.REMARKS");

		// Hidden aggregate column that sums TTL_QTY over all rows of dataSet and feeds the total
		// quantity label; column37 does the same for TTL_VAL.
		Column column36 = new Column();
		column36.setVisible(0);

		column36.setAgg(new AggDescriptor(null, "TTL_QTY",
				new com.borland.dx.dataset.SumAggOperator()));

		column36.setCalcType(2);
		column36.setScale(4);
		column36.setPrecision(12);
		column36.setDataType(Variant.BIGDECIMAL);

		column36.setColumnName("TTL_QTY_SUM");

		Column column37 = new Column();
		column37.setVisible(0);

		column37.setAgg(new AggDescriptor(null, "TTL_VAL",
				new com.borland.dx.dataset.SumAggOperator()));

		column37.setCalcType(2);
		column37.setScale(4);
		column37.setPrecision(12);
		column37.setDataType(Variant.BIGDECIMAL);

		column37.setColumnName("TTL_VAL_SUM");

		// The order here is dataSet's column order, and the merged view copies it through
		// cloneDataSetStructure below.
		this.dataSet.setColumns(new Column[] { column3, column4, column5,
				column6, column7, column8, column9, column10, column11,
				column12, column13, column14, column15, column16, column17,
				column18, column19, column20, column21, column22, column23,
				column24, column25, column26, column27, column28, column29,
				column30, column31, column32, column33, column34, column35,
				column36, column37 });

		// Row navigation reloads the CA information while its panel is visible.
		this.dataSet.addNavigationListener(new DataSetNavigationListner());

		// The clone comes after setColumns so admeasureDataSet has every column name that
		// refreshMergedView loads into and hides.
		this.admeasureDataSet = this.dataSet
				.cloneDataSetStructure();
		// Kept read-only with deletes off; refreshMergedView turns deleting on only for its clear.
		this.admeasureDataSet.setEditable(false);
		this.admeasureDataSet.setEnableDelete(false);
		this.admeasureDataSet.open();

		setTitle(DataModel.getDefault().getCaption("DOCUMENT_ADMEASURE"));

		// Footer grid: columns 0, 3 and 6 are 5-pixel gaps, and the zero-width columns size to
		// their components.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 5, 0, 5 };

		int[] colWidths = new int[7];
		colWidths[0] = 5;
		colWidths[3] = 5;
		colWidths[6] = 5;
		gridBagLayout.columnWidths = colWidths;
		this.footerExtendedPanel.setLayout(gridBagLayout);

		// Preferred size is given in row heights, about 35 rows wide and 15 rows tall, so it
		// follows the table's font.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 35, this.listTable.getRowHeight() * 15));
		this.listTable.setEditable(false);
		// Double-click on a row opens the document, under the same conditions as the Detail
		// action.
		this.listTable.addMouseListener(new DocNumMouseListerner());

		this.titlePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("OPTION"), 0, 0, null, null));
		// Title grid of 19 columns: 5-pixel gaps at 0, 3, 7, 15 and 18, and 7-pixel columns from 9
		// to 14 around the status label and radios.
		gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		colWidths = new int[19];
		colWidths[0] = 5;
		colWidths[3] = 5;
		colWidths[7] = 5;
		colWidths[9] = 7;
		colWidths[10] = 7;
		colWidths[11] = 7;
		colWidths[12] = 7;
		colWidths[13] = 7;
		colWidths[14] = 7;
		colWidths[15] = 5;
		colWidths[18] = 5;
		gridBagLayout.columnWidths = colWidths;
		this.titlePanel.setLayout(gridBagLayout);

		this.warehNumLabel = new JLabel();
		this.warehNumLabel.setForeground(SystemColor.activeCaption);
		this.warehNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NUM"));
		this.titlePanel.add(this.warehNumLabel, new GridBagConstraints(1, 0, 1,
				1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.warehNumPanel = new JPanel();
		this.warehNumPanel.setLayout(new BorderLayout());

		this.titlePanel.add(this.warehNumPanel, new GridBagConstraints(2, 0, 1,
				1, 0.5D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.warehNumField = new JdbTextField();
		// The number field writes into the option dataset, so typing goes through the column's
		// change listener.
		this.warehNumField.setDataSet(this.warehDataSet);
		this.warehNumField.setColumnName("WAREH_NUM");
		this.warehNumField.setColumns(10);
		this.warehNumPanel.add(this.warehNumField);

		this.warehFindButton = new JdbButton();
		this.warehFindButton.setDataSet(this.warehDataSet);
		this.warehFindButton.setColumnName("WAREH_NUM");
		this.warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.warehFindButton
				.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.warehNumPanel.add(this.warehFindButton, "East");

		this.warehNameLabel = new JLabel();
		this.warehNameLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NAME"));
		this.titlePanel.add(this.warehNameLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.warehNameField = new JdbTextField();
		this.warehNameField.setDataSet(this.warehDataSet);
		this.warehNameField.setColumnName("WAREH_NAME");
		this.warehNameField.setColumns(16);
		// The name is display only; the change listener fills it from the chosen warehouse record.
		this.warehNameField.setEditable(false);
		this.titlePanel.add(this.warehNameField, new GridBagConstraints(5, 0, 2,
				1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.bxiEnabledCheck = new JCheckBox();
		this.bxiEnabledCheck.setText(DataModel.getDefault().getCaption(
				"PSC.BXI_ENABLED"));
		this.titlePanel.add(this.bxiEnabledCheck, new GridBagConstraints(8, 0,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 5, 5 };
		colWidths = new int[4];
		colWidths[0] = 5;
		colWidths[3] = 5;
		gridBagLayout.columnWidths = colWidths;
		this.filterModePanel.setLayout(gridBagLayout);

		this.docTypeLabel = new JLabel();
		this.docTypeLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_STK_TX.DOC_TYPE"));
		this.filterModePanel.add(this.docTypeLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// The item listener swaps the filter schema when a doc type is chosen; the items are
		// loaded later in prepared.
		this.docTypeCombo = new JComboBox();
		this.docTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 12));
		this.docTypeCombo.addItemListener(new DocTypeComboItemListener());
		this.filterModePanel.add(this.docTypeCombo, new GridBagConstraints(2, 0,
				1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.filterFillerPanel = new JPanel();
		this.filterFillerPanel.setLayout(new BorderLayout());
		this.filterModePanel.add(this.filterFillerPanel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Insert, save, delete, cancel and filter are hidden because the privileges set in
		// checkPrivileges never allow editing here.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.filterButton.setVisible(false);
		// The toolbar component right after the cancel button is hidden along with it.
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);

		this.detailButton = new JButton();
		this.detailButton.setAction(this.detailAction);
		// Clearing the text leaves an icon-only toolbar button; the caption stays as the action's
		// name and the tooltip comes from ShortDescription.
		this.detailButton.setText("");
		this.mainToolBar.add(this.detailButton);

		this.mainToolBar.addSeparator();

		this.startButton = new JButton();
		this.startButton.setAction(this.startAction);
		this.startButton.setText("");
		this.mainToolBar.add(this.startButton);

		this.stopButton = new JButton();
		this.stopButton.setAction(this.stopAction);
		this.stopButton.setText("");
		this.mainToolBar.add(this.stopButton);

		this.checkButton = new JButton();
		this.checkButton.setAction(this.checkAction);
		this.checkButton.setText("");
		this.mainToolBar.add(this.checkButton);

		this.mainToolBar.addSeparator();

		this.allocateButton = new JButton();
		this.allocateButton.setAction(this.allocateAction);
		this.allocateButton.setText("");
		this.mainToolBar.add(this.allocateButton);

		this.mainToolBarControlPaddingPanel.setLayout(new BorderLayout());
		this.caInfoCheck = new JCheckBox();
		// The checkbox shows or hides the CA panel and loads its data when shown.
		this.caInfoCheck.addItemListener(new CaAssisInfoCheckItemListener());
		this.caInfoCheck.setText(DataModel.getDefault().getCaption("CA"));
		this.mainToolBarControlPaddingPanel.add(this.caInfoCheck, "East");
		this.mainToolBarControlPanel.add(this.mainToolBarControlPaddingPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.statusLabel = new JLabel();
		this.statusLabel.setText(DataModel.getDefault().getLabel("STATUS"));
		this.titlePanel.add(this.statusLabel, new GridBagConstraints(10, 0, 1,
				1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.toAdmeasureRadio = new JRadioButton();
		this.statusGroup.add(this.toAdmeasureRadio);
		// To-admeasure is the starting status, so the first query lists documents that have no job
		// yet.
		this.toAdmeasureRadio.setSelected(true);
		this.toAdmeasureRadio.setText(DataModel.getDefault().getCaption(
				"TO_ADMEASURE"));
		this.titlePanel.add(this.toAdmeasureRadio, new GridBagConstraints(11, 0,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.admeasuringRadio = new JRadioButton();
		this.statusGroup.add(this.admeasuringRadio);
		this.admeasuringRadio.setText(DataModel.getDefault().getCaption(
				"ADMEASURING"));
		this.titlePanel.add(this.admeasuringRadio, new GridBagConstraints(12, 0,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.admeasuredRadio = new JRadioButton();
		this.statusGroup.add(this.admeasuredRadio);
		this.admeasuredRadio.setText(DataModel.getDefault().getCaption(
				"ADMEASURED"));
		this.titlePanel.add(this.admeasuredRadio, new GridBagConstraints(13, 0,
				1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.allRadio = new JRadioButton();
		this.statusGroup.add(this.allRadio);
		this.allRadio.setText(DataModel.getDefault().getCaption("ALL"));
		this.titlePanel.add(this.allRadio, new GridBagConstraints(14, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.groupLabel = new JLabel();
		this.groupLabel.setText(DataModel.getDefault().getLabel("GROUP"));
		this.titlePanel.add(this.groupLabel, new GridBagConstraints(16, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.mergeCombo = new JComboBox();
		this.mergeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		// Each change of grouping rebuilds the table through refreshMergedView.
		this.mergeCombo.addItemListener(new MergeComboItemListener());
		this.titlePanel.add(this.mergeCombo, new GridBagConstraints(17, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.caInfoPanel = new CaInfoPanel();
		// The CA panel sits above the list footer and stays hidden until the CA checkbox is
		// ticked.
		this.caInfoPanel.setVisible(false);
		this.listFooterPanel.add(this.caInfoPanel, "North");

		this.totalQtyTitleLabel = new JLabel();
		this.totalQtyTitleLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_DELIV_TASK.TTL_QTY"));
		this.footerExtendedPanel.add(this.totalQtyTitleLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.totalQtyLabel = new JdbLabel();
		// The total labels stay bound to dataSet's aggregate columns, so they show detail totals
		// whether or not the table shows the grouped view.
		this.totalQtyLabel.setDataSet(this.dataSet);
		this.totalQtyLabel.setColumnName("TTL_QTY_SUM");
		this.totalQtyLabel.setText("0");
		this.footerExtendedPanel.add(this.totalQtyLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.totalValTitleLabel = new JLabel();
		this.totalValTitleLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_DELIV_TASK.TTL_VAL"));
		this.footerExtendedPanel.add(this.totalValTitleLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.totalValLabel = new JdbLabel();
		this.totalValLabel.setDataSet(this.dataSet);
		this.totalValLabel.setColumnName("TTL_VAL_SUM");
		this.totalValLabel.setText("0");
		this.footerExtendedPanel.add(this.totalValLabel,
				new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.footerFillerPanel = new JPanel();
		// The filler takes the spare footer width so the total labels stay packed to the left.
		this.footerExtendedPanel.add(this.footerFillerPanel,
				new GridBagConstraints(6, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
	}

	protected Object listEntity(Object filter) throws Exception {
		// The warehouse id comes from the option dataset, which beforeRefresh has already checked
		// for a number.
		BigDecimal warehId = this.warehDataSet
				.getBigDecimal("WAREH_ID");

		// boundTree is rebuilt on every query from the current checkbox, combo and radio state;
		// the All radio adds no status condition.
		this.boundTree.clear();
		this.boundTree.setRoot(new ConditionJointNode("AND"));

		ConditionLeafNode cln = new ConditionLeafNode("BXI_ENABLED", 22, "=");
		// The BXI condition is always added, with the checkbox value turned into its stored string
		// form.
		cln.setString(BoolStr.getString(this.bxiEnabledCheck.isSelected()));
		this.boundTree.addChildLast(this.boundTree.getRoot(), cln);
		// Index 0 is the blank entry that prepared() puts in, meaning any doc type.
		if (this.docTypeCombo.getSelectedIndex() > 0) {
			String s = ((CodeValue) this.docTypeCombo.getSelectedItem()).code.toString();

			cln = new ConditionLeafNode("DOC_TYPE", 22, "=");
			cln.setString(s);
			this.boundTree.addChildLast(this.boundTree.getRoot(), cln);
		}

		// "To admeasure" means no job document and an ADM_CNT of zero or null. The OR node is
		// added first so the null case counts as zero.
		if (this.toAdmeasureRadio.isSelected()) {
			// The resulting tree is AND(OR(ADM_CNT = 0, ADM_CNT is null), BXI_ENABLED, optional
			// DOC_TYPE, JOB_DOC_NUM is null).
			cln = new ConditionLeafNode("JOB_DOC_NUM", 22, "ISN");
			this.boundTree.addChildLast(this.boundTree.getRoot(), cln);

			ConditionJointNode cjn = new ConditionJointNode("OR");
			this.boundTree.addChildFirst(this.boundTree.getRoot(), cjn);

			cln = new ConditionLeafNode("ADM_CNT", 1, "=");
			cln.setNumber(BigDecimal.ZERO);
			this.boundTree.addChildLast(cjn, cln);

			cln = new ConditionLeafNode("ADM_CNT", 1, "ISN");
			this.boundTree.addChildLast(cjn, cln);
		} else if (this.admeasuringRadio.isSelected()) {
			cln = new ConditionLeafNode("JOB_DOC_NUM", 22, "INN");
			this.boundTree.addChildLast(this.boundTree.getRoot(), cln);
		} else if (this.admeasuredRadio.isSelected()) {
			cln = new ConditionLeafNode("JOB_DOC_NUM", 22, "ISN");
			this.boundTree.addChildLast(this.boundTree.getRoot(), cln);

			cln = new ConditionLeafNode("ADM_CNT", 1, ">");
			cln.setNumber(BigDecimal.ZERO);
			this.boundTree.addChildLast(this.boundTree.getRoot(), cln);
		}

		VariantHolder resultHolder = new VariantHolder();
		// The holder starts with an empty record set for listTask to fill.
		resultHolder.value = new TransientRecordSet();

		VariantHolder errorHolder = new VariantHolder();

		// A fresh stub is created for each call from the consumer's current session.
		RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession());
		AdmeasureUnit admeasureUnit = rmiProxy
				.newStub(AdmeasureUnit.class);

		// The filter argument is passed through unchanged, and the server's error text becomes the
		// RemoteException message.
		if (!admeasureUnit
				.listTask(warehId, filter, resultHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}

		return resultHolder.value;
	}

	protected void prepared(Object resultData) throws RemoteException {
		// Expects the three-element array from prepareData in the order BOOLEAN, DOC_TYPE,
		// ORD_TYPE.
		Object[] resultArrays = (Object[]) resultData;

		RecordSet booleanRecordSet = (RecordSet) resultArrays[0];
		RecordSet docTypeRecordSet = (RecordSet) resultArrays[1];
		RecordSet ordTypeRecordSet = (RecordSet) resultArrays[2];

		DataSetHelper.loadFromRecordSet(this.booleanDataSet,
				booleanRecordSet);
		DataSetHelper.loadFromRecordSet(this.docTypeDataSet,
				docTypeRecordSet);
		DataSetHelper.loadFromRecordSet(this.ordTypeDataSet,
				ordTypeRecordSet);

		Vector items = new Vector();
		// The blank first entry means no grouping; the other two codes are exactly the merge keys
		// that refreshMergedView and the actions test for.
		items.add(new CodeValue("", ""));
		items.add(new CodeValue("RCV_UNIT_ID", DataModel.getDefault()
				.getCaption("RCV_UNIT")));
		items.add(new CodeValue("RCV_WAREH_ID", DataModel.getDefault()
				.getCaption("RCV_WAREH")));
		this.mergeCombo.setModel(new DefaultComboBoxModel(items));

		items = new Vector();
		// The blank first entry is index 0, which listEntity treats as any doc type.
		items.add(new CodeValue("", ""));
		for (int i = 0; i < docTypeRecordSet.recordCount(); i++) {
			String code = docTypeRecordSet.getRecord(i).getField("CODE")
					.getString();
			// Only SLC and IBC are offered as doc types, matching the two keys in excludedDocNums
			// and the two filter schemas.
			if ((code.equals("SLC")) || (code.equals("IBC"))) {
				items.add(new CodeValue(code, docTypeRecordSet.getRecord(i)
						.getField("DESCRIPTION").getString()));
			}
		}
		this.docTypeCombo.setModel(new DefaultComboBoxModel(items));

		// doClick fires the checkbox's listeners, unlike setSelected.
		if (this.defaultBxiEnabled) {
			this.bxiEnabledCheck.doClick();
		}

		// Any merge mode other than N or F is treated as U. With mode N the grouping combo is
		// disabled and stays at the blank, unmerged entry.
		if ((!this.mergeMode.equals("N")) && (!this.mergeMode.equals("F"))) {
			this.mergeMode = "U";
		}

		// The view always starts unmerged, whatever the merge mode.
		this.mergeCombo.setSelectedIndex(0);
		this.mergeCombo.setEnabled(this.mergeMode.equals("N") ? false : true);

		// Selection mode 2 is multiple-interval selection, so the actions can work on several rows
		// at once.
		this.listTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// The reversed-view flag for SLO from prepareData is applied to the CA panel once here.
		this.caInfoPanel.setReversed(this.caReversed);

		// The filter panel gets the receiving-unit and receiving-warehouse privilege variables
		// only when sales privileges are checked by vendee.
		if ((this.salesPrivilegeField.equals("VENDEE"))
				|| (this.salesPrivilegeField.equals("VENDEE AND WAREHOUSE"))) {
			// Both variables carry the privilege name DOCUMENT_ADMEASURE for the filter panel to
			// use.
			this.dataSetFilterPanel.getVariables().put("PRIV_RCV_UNIT",
					"DOCUMENT_ADMEASURE");
			this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
					"DOCUMENT_ADMEASURE");
		}

		// Brings the action states in line with the empty list before the first query.
		showStatus();
	}

	protected Object prepareData() throws Exception {
		// Sets the entity class the base frame works with.
		this.entityClass = AdmeasureUnit.class;

		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is ignored, and defaultDays keeps
		// -1.
		try {
			// For example, a parameter value of 7 gives defaultDays 7, while a value such as "abc"
			// throws inside the try and leaves -1.
			this.defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}

		Object[] resultData = new Object[3];
		// The order of these three record sets is the order prepared reads them back.
		resultData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		resultData[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
		resultData[2] = SysCodeHelper.getRecordSet("ORD_TYPE");

		this.caType = SysParameterHelper.getValue("PS_CA_TYPE");

		this.defaultBxiEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOCUMENT_ADMEASURE_DEFAULT_BXI_ENABLED"));
		this.salesPrivilegeField = SysParameterHelper
				.getValue("SALES_DATA_PRIVILEGE_FIELD");
		this.internalPrivilegeField = SysParameterHelper
				.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
		// Upper-casing lets prepared compare the merge mode without caring about case.
		this.mergeMode = SysParameterHelper.getValue(
				"GOODS_DELIVERY_TASK_MERGE_MODE").toUpperCase();

		// The parameter is a table keyed by order type; only the SLO entry is read here.
		PatternedCodeTable pct = new PatternedCodeTable(
				SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"));
		// The deliverable warehouse types for SLO are changed from "|" separated to ";" separated
		// for the selection dialog and lookup. If none are configured, the value falls back to WH.
		this.warehTypes = pct.get(new String[] { "SLO" }, null);
		// For example, "WH|ST" becomes "WH;ST"; a missing or empty entry gives "WH".
		if ((this.warehTypes != null) && (this.warehTypes.length() > 0))
			this.warehTypes = this.warehTypes.replaceAll("\\|", ";");
		else {
			this.warehTypes = "WH";
		}

		pct = new PatternedCodeTable(SysParameterHelper
				.getValue("CA_INFO_REVERSED_VIEW"));

		// The SLO entry of this table is turned into a boolean for the CA panel's reversed view.
		this.caReversed = BoolStr.getBoolean(pct.get(new String[] { "SLO" },
				null));

		return resultData;
	}

	private void refreshCaInfo() {
		// CA information depends on the current row's receiving fiscal unit and is reloaded only
		// while the panel is shown.
		if (this.caInfoCheck.isSelected()) {
			// The panel is reset first so data from the previous row does not stay on show if the
			// new request finds nothing.
			this.caInfoPanel.reset();

			// The request carries the owner unit from the session environment, no CA id, the row's
			// receiving fiscal unit (null when the row has none) and the CA type parameter.
			BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			BigDecimal caUnitId = this.dataSet.isNull("RCV_FSCL_UNIT_ID") ? null
					: this.dataSet.getBigDecimal("RCV_FSCL_UNIT_ID");

			HashMap map = new HashMap();
			map.put("UNIT_ID", unitId);
			map.put("CA_ID", null);
			map.put("CA_UNIT_ID", caUnitId);
			map.put("CA_TYPE", this.caType);

			this.caInfoPanel.sendEvent(map);
		}
	}

	protected void showRowStatus() {
		// The base class runs first, then this frame's job actions are switched on or off for the
		// current row.
		super.showRowStatus();

		// The selected row count comes from the table, while the job number is read from dataSet's
		// current row.
		int rc = this.listTable.getSelectedRowCount();
		String jodDocNum = this.dataSet.getString("JOB_DOC_NUM");

		// With several rows selected, start and stop stay enabled no matter what the current row
		// holds, because the workers skip rows that do not apply. With a single row, start needs
		// no job and stop needs an existing job.
		this.startAction.setEnabled((rc > 1) || (jodDocNum.length() == 0));
		this.stopAction.setEnabled((rc > 1) || (jodDocNum.length() > 0));

		// For example, with one SLC row that has a job, Check is enabled only if the user passes
		// SALES_ORDER_CHECK; with several rows selected, the privilege is still judged on the
		// current row's doc type.
		VariantHolder error = new VariantHolder();
		// Check also needs the order-check privilege that matches the row's doc type: IBC is
		// checked as IBO and SLC as SLO.
		this.checkAction.setEnabled(((rc > 1) || (jodDocNum.length() > 0))
				&& (((this.dataSet.getString("DOC_TYPE").equals("IBC")) && (checkOrderPrivilege(
						"IBO", "INTERNAL_ORDER_CHECK", error))) || ((this.dataSet
						.getString("DOC_TYPE").equals("SLC")) && (checkOrderPrivilege(
						"SLO", "SALES_ORDER_CHECK", error)))));
	}

	protected void showStatus() {
		// The base class status runs first; the selection and action states below build on it.
		super.showStatus();

		// When rows exist but nothing is selected, the current row gets selected so that the
		// row-based actions have a target.
		if ((this.dataSet.getRowCount() > 0)
				&& (this.listTable.getSelectedRowCount() <= 0)) {
			// The selection follows dataSet's current row index.
			this.listTable.getSelectionModel()
					.setSelectionInterval(this.dataSet.getRow(),
							this.dataSet.getRow());
		}

		// A null selection counts as unmerged, which covers the time before prepared fills the
		// combo.
		boolean noMergeMode = (this.mergeCombo.getSelectedItem() == null)
				|| (((CodeValue) this.mergeCombo.getSelectedItem()).code
						.toString().equals(""));

		boolean singleSelectionMode = true;

		int[] rows = this.listTable.getSelectedRows();
		// An action can run only when the dataset the table shows has rows and a row is selected.
		boolean canOperate = (singleSelectionMode)
				&& (((noMergeMode) && (this.dataSet.getRowCount() > 0)) || ((!noMergeMode) && (this.admeasureDataSet
						.getRowCount() > 0)))
				&& (this.listTable.getSelectedRow() != -1);

		// Allocate needs only that and the view privilege, so it works in merged mode and on
		// several rows.
		this.allocateAction.setEnabled((canOperate) && (this.hasViewPrivilege));

		// Detail opens one document, so it needs exactly one selected row in unmerged mode.
		this.detailAction.setEnabled((canOperate)
				&& (this.hasViewPrivilege) && (rows.length == 1)
				&& (noMergeMode));

		// With no rows left, the job actions that showRowStatus set are turned off.
		if (this.dataSet.getRowCount() == 0) {
			// These run after showRowStatus may have enabled them, so an empty list always ends
			// with all three off.
			this.startAction.setEnabled(false);
			this.stopAction.setEnabled(false);
			this.checkAction.setEnabled(false);
		}
	}

	private class CaAssisInfoCheckItemListener implements
			ItemListener {
		private CaAssisInfoCheckItemListener() {
		}

		public void itemStateChanged(ItemEvent evt) {
			// The panel follows the checkbox, and showing it loads data for the current row
			// straight away.
			DocumentAdmeasureFrame.this.caInfoPanel
					.setVisible(DocumentAdmeasureFrame.this.caInfoCheck
							.isSelected());
			if (DocumentAdmeasureFrame.this.caInfoPanel.isVisible())
				DocumentAdmeasureFrame.this.refreshCaInfo();
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(
					DataModel.getDefault()
							.getCaption("CHECK"), null);
			if (!Beans.isDesignTime()) {
				// Icons are loaded only at run time, since the resource may not be on a
				// design-time class path.
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/check.png")));
			}

			putValue(
					"ShortDescription",
					DataModel.getDefault()
							.getCaption("CHECK"));
		}

		/**
		 * The merge state is read here, before the worker starts, and kept final so the worker and
		 * hook work in the same mode.
		 */
		public void actionPerformed(ActionEvent evt) {
			final boolean hasMerge = (DocumentAdmeasureFrame.this.mergeCombo
					.getSelectedItem() != null)
					&& (!((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
							.getSelectedItem()).code.toString().equals(""));

			final ArrayList affectedRows = new ArrayList();

			DocumentAdmeasureFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						// Builds one [JOB_DOC_TYPE, JOB_DOC_NUM] pair for each selected detail row
						// that has a job and asks the server to check them.
						public Object work() throws Throwable {
							ArrayList docs = new ArrayList();
							int[] rows = DocumentAdmeasureFrame.this.listTable
									.getSelectedRows();

							// Selected row indexes point into admeasureDataSet when merged and
							// into dataSet otherwise.
							if (hasMerge) {
								// The merge key is read from the combo again here, in the same
								// form refreshMergedView used to build the grouped rows.
								String mergeField = ((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
										.getSelectedItem()).code.toString();

								DataRow r = null;

								// The lookup key follows refreshMergedView's grouping: unit
								// grouping matches on RCV_UNIT_ID and DOC_TYPE, and warehouse
								// grouping also matches on RCV_UNIT_ID.
								if (mergeField.equals("RCV_UNIT_ID"))
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE" });
								else {
									// For warehouse grouping the unit is part of the key, matching
									// the group fields in refreshMergedView.
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE", "RCV_UNIT_ID" });
								}
								// Each pass reuses the same DataRow and overwrites its key values
								// with those of the selected grouped row.
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.admeasureDataSet.goToRow(rows[k]);

									// Only warehouse grouping needs RCV_UNIT_ID copied, since the
									// unit grouping key already is RCV_UNIT_ID.
									if (mergeField.equals("RCV_WAREH_ID")) {
										r.setBigDecimal(
												"RCV_UNIT_ID",
												DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal("RCV_UNIT_ID"));
									}

									// A null merge key is copied across as null so that rows with
									// no receiving warehouse still match their group.
									r.setBigDecimal(
											mergeField,
											DocumentAdmeasureFrame.this.admeasureDataSet.isNull(mergeField) ? null
													: DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal(mergeField));

									// DOC_TYPE is always part of the lookup key, as it is always
									// part of the grouping.
									r.setString(
											"DOC_TYPE",
											DocumentAdmeasureFrame.this.admeasureDataSet.getString("DOC_TYPE"));

									// Each selected row is a merged group in admeasureDataSet, so
									// its key (merge field, DOC_TYPE and, for warehouse merging,
									// RCV_UNIT_ID) is looked up in dataSet and every matching
									// detail row is collected: locate option 32 finds the first
									// match, and the while loop with option 2 then steps through
									// the rest.
									if (DocumentAdmeasureFrame.this.dataSet.locate(r, Locate.FIRST)) {
										// The first match is collected only when it has a job, the
										// same rule the while loop applies to later matches.
										if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() > 0) {
											docs.add(new Object[] {
													DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_TYPE"),
													DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM") });

											affectedRows
													.add(
															new Long(
																	DocumentAdmeasureFrame.this.dataSet.getInternalRow()));
										}
										// An empty JOB_DOC_NUM inside this loop hits continue,
										// which goes straight back to locate(r, 2) and moves on to
										// the next match, so rows with no job are skipped rather
										// than looped on.
										while (DocumentAdmeasureFrame.this.dataSet
												.locate(r, Locate.NEXT)) {
											if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() == 0) {
												continue;
											}

											docs.add(new Object[] {
													DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_TYPE"),
													DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM") });

											affectedRows
													.add(
															new Long(
																	DocumentAdmeasureFrame.this.dataSet.getInternalRow()));
										}
									}
								}

							} else {
								// Unmerged selection indexes point straight into dataSet; rows
								// without a job are skipped.
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.dataSet
											.goToRow(rows[k]);

									if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() == 0) {
										continue;
									}

									docs.add(new Object[] {
											DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_TYPE"),
											DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM") });

									affectedRows
											.add(
													new Long(
															DocumentAdmeasureFrame.this.dataSet.getInternalRow()));
								}

							}

							// The array may be empty when no selected row has a job; it is still
							// sent to checkJob.
							Object[][] docArray = (Object[][]) docs
									.toArray(new Object[0][]);

							VariantHolder errorHolder = new VariantHolder();

							RMIProxy rmiProxy = new RMIProxy(Consumer
									.getDefaultConsumer().getSession());
							AdmeasureUnit admeasureUnit = rmiProxy
									.newStub(AdmeasureUnit.class);

							if (!admeasureUnit
									.checkJob(docArray, errorHolder)) {
								throw new RemoteException(
										(String) errorHolder.value);
							}

							// The same pairs are returned so the hook can find and remove the
							// checked rows.
							return docArray;
						}
					});
			DocumentAdmeasureFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object ret) {
							// Hook, corrector and resumer are all cleared so nothing from this run
							// stays on the shared worker.
							DocumentAdmeasureFrame.this.wireWorker
									.setHook(null);
							DocumentAdmeasureFrame.this.wireWorker
									.setCorrector(null);
							DocumentAdmeasureFrame.this.wireWorker
									.setResumer(null);

							Object[][] docArray = (Object[][]) ret;

							// docs held one entry per row, so a job shared by two rows appears
							// twice and each entry removes one of those rows.
							for (int i = 0; i < docArray.length; i++) {
								DataRow r = new DataRow(
										DocumentAdmeasureFrame.this.dataSet,
										new String[] { "JOB_DOC_TYPE",
												"JOB_DOC_NUM" });

								r.setString("JOB_DOC_TYPE",
										(String) docArray[i][0]);
								r.setString("JOB_DOC_NUM",
										(String) docArray[i][1]);

								// Rows are found again by job type and number, not by position, so
								// they are removed correctly even though earlier deletes have
								// shifted row indexes.
								if (DocumentAdmeasureFrame.this.dataSet.locate(
										r, Locate.FIRST)) {
									// Deleting is allowed only around this one call, and the
									// finally block turns it off again even if the delete throws.
									DocumentAdmeasureFrame.this.dataSet
											.setEnableDelete(true);
									try {
										DocumentAdmeasureFrame.this.dataSet
												.deleteRow();
									} finally {
										DocumentAdmeasureFrame.this.dataSet
												.setEnableDelete(false);
									}
								}

							}

							// Grouped totals are rebuilt from the rows that are left.
							if (hasMerge) {
								DocumentAdmeasureFrame.this.refreshMergedView();
							}

							// The deletes only mirror what the server already did, so the frame is
							// marked unmodified afterwards.
							DocumentAdmeasureFrame.this.setModified(false);
						}
					});
			DocumentAdmeasureFrame.this.wireWorker.start();
		}
	}

	private class DataSetNavigationListner implements
			NavigationListener {
		private DataSetNavigationListner() {
		}

		public void navigated(com.borland.dx.dataset.NavigationEvent event) {
			// CA information follows the current row while the panel is visible.
			if (DocumentAdmeasureFrame.this.caInfoPanel.isVisible())
				DocumentAdmeasureFrame.this.refreshCaInfo();
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		private OptionDataSetWarehNumColumnCustomEditListener() {
		}

		public Variant customEdit(DataSet ds, Column column) {
			// The privilege name goes to the dialog only when sales privileges are checked by
			// warehouse; otherwise null is passed.
			boolean salesFlag = false;

			if ((DocumentAdmeasureFrame.this.salesPrivilegeField
					.equals("WAREHOUSE"))
					|| (DocumentAdmeasureFrame.this.salesPrivilegeField
							.equals("VENDEE AND WAREHOUSE"))) {
				salesFlag = true;
			}

			// The dialog gets this frame as parent, the session's owner unit, the configured
			// warehouse types and, when set, the privilege name.
			RecordSet rs = SysOwnerUnitSelectDialog
					.select(
							DocumentAdmeasureFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"),
							DocumentAdmeasureFrame.this.warehTypes, null, false,
							true,
							salesFlag ? "DOCUMENT_ADMEASURE"
									: null);

			// A cancelled dialog returns null, and the column keeps its old value.
			if (rs != null) {
				// Only the first selected record is used.
				DocumentAdmeasureFrame.this.selectedWarehRecord = rs
						.getRecord(0);

				// Variant type 16 holds a string here.
				Variant v = new Variant(
						16);
				// The returned value carries the chosen UNIT_NUM, which the change listener then
				// checks; its number matches selectedWarehRecord, so no second server lookup runs.
				v.setString(DocumentAdmeasureFrame.this.selectedWarehRecord
						.getField("UNIT_NUM").getString());
				return v;
			}

			return null;
		}
	}

	private class OptionDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		private OptionDataSetWarehNumColumnChangeListener() {
		}

		/**
		 * Clears the id and name on an empty number; otherwise resolves the number to a warehouse
		 * record and copies its id and name into the row.
		 */
		public void validate(DataSet ds, Column column, Variant newValue) {
			// Clearing the number also clears the warehouse id and name.
			if (newValue.getString().length() == 0) {
				// The number itself becomes an assigned null rather than an empty string.
				newValue.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("WAREH_ID");
				ds.setAssignedNull("WAREH_NAME");
			} else {
				// The server lookup runs only when the typed number differs from the last picked
				// record, so a value chosen in the dialog is not looked up a second time.
				if ((DocumentAdmeasureFrame.this.selectedWarehRecord == null)
						|| (!DocumentAdmeasureFrame.this.selectedWarehRecord
								.getField("UNIT_NUM").getString().equals(
										newValue.getString()))) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();
					try {
						// The lookup uses the session's owner unit, the typed number and the same
						// warehouse types as the dialog.
						if (!SysUnitHelper
								.get(
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID"), newValue
												.toString(),
										DocumentAdmeasureFrame.this.warehTypes,
										true,
										DocumentAdmeasureFrame.this,
										recordSetHolder, errorHolder))
							throw new Exception((String) errorHolder.value);

						// The first record found becomes the selected warehouse.
						DocumentAdmeasureFrame.this.selectedWarehRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);

						// The stored number is the one from the found record, not the typed text.
						newValue.setString(
								DocumentAdmeasureFrame.this.selectedWarehRecord
										.getField("UNIT_NUM").getString());
					} catch (Exception ex) {
						// Lookup failures come back as a DataAwareException bound to the number
						// field, so the edit is rejected and focus returns to that field.
						throw new DataAwareException(1004, ex
								.getMessage(), column,
								DocumentAdmeasureFrame.this.warehNumField);
					}
				}

				// Runs after both a dialog pick and a typed lookup, so WAREH_ID and WAREH_NAME
				// always match selectedWarehRecord.
				ds.setBigDecimal(
						"WAREH_ID",
						DocumentAdmeasureFrame.this.selectedWarehRecord
								.getField("UNIT_ID").getNumber());

				ds.setString(
						"WAREH_NAME",
						DocumentAdmeasureFrame.this.selectedWarehRecord
								.getField("UNIT_NAME").getString());
			}
		}
	}

	private class DocTypeComboItemListener implements
			ItemListener {
		private DocTypeComboItemListener() {
		}

		public void itemStateChanged(ItemEvent event) {
			// State change 1 is SELECTED; the deselect event for the old item is ignored.
			if (event.getStateChange() != 1) {
				return;
			}

			boolean ibcSelected = false;

			// The selected item is null while the combo model is empty.
			if (DocumentAdmeasureFrame.this.docTypeCombo.getSelectedItem() != null) {
				ibcSelected = ((CodeValue) DocumentAdmeasureFrame.this.docTypeCombo
						.getSelectedItem()).code.toString().equals("IBC");
			}

			// Every choice except IBC, including the blank entry, uses the SLC filter schema.
			DocumentAdmeasureFrame.this.dataSetFilterPanel
					.setSchema(ibcSelected ? "IBC" : "SLC");
		}
	}

	private class ThisInternalFrameListener extends
			InternalFrameAdapter {
		private ThisInternalFrameListener() {
		}

		/**
		 * Closing asks each child allocating frame to close. If one stays visible, it is brought
		 * to the front, and clearing the event source marks this close as refused.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			// Starts as true; a child that stays visible after its close action turns it false.
			boolean close = true;

			if (DocumentAdmeasureFrame.this.childFrames.size() != 0) {
				for (int i = 0; i < DocumentAdmeasureFrame.this.childFrames
						.size(); i++) {
					JInternalFrame frame = DocumentAdmeasureFrame.this.childFrames
							.get(i);
					try {
						// Each child runs its own close handling; an exception from one is ignored
						// and the next child is tried.
						frame.doDefaultCloseAction();

						if (frame.isVisible()) {
							frame.toFront();

							close = false;

							// The search stops at the first child that refuses to close, and any
							// later children are left untouched.
							break;
						}
					} catch (Exception ex) {
					}
				}

			}

			if (!close) {
				e.setSource(null);
			}

			// Cleared whether or not the close goes ahead.
			DocumentAdmeasureFrame.this.setModified(false);
		}
	}

	private class MergeComboItemListener implements
			ItemListener {
		private MergeComboItemListener() {
		}

		public void itemStateChanged(ItemEvent evt) {
			// Runs on every item event, deselect as well as select; refreshMergedView reads the
			// current selection each time.
			DocumentAdmeasureFrame.this.refreshMergedView();
		}
	}

	private class AllocateAction extends AbstractAction {
		AllocateAction() {
			super(
					DataModel.getDefault()
							.getPopUp("ALLOCATE"), null);
			// The allocate caption is taken from the pop-up captions, while the tooltip uses the
			// regular caption.
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(
								getClass().getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/allocate.png")));
			}

			putValue(
					"ShortDescription",
					DataModel.getDefault()
							.getCaption("ALLOCATE"));
		}

		public void actionPerformed(ActionEvent evt) {
			// Nothing is done without a selected row.
			if (DocumentAdmeasureFrame.this.listTable.getSelectedRowCount() <= 0) {
				return;
			}

			final boolean hasMerge = (DocumentAdmeasureFrame.this.mergeCombo
					.getSelectedItem() != null)
					&& (!((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
							.getSelectedItem()).code.toString().equals(""));

			// Internal row ids are collected here and used in the hook to build the hand-off list
			// and delete the rows.
			final ArrayList<Long> affectedRows = new ArrayList<Long>();

			DocumentAdmeasureFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							HashMap kv = new HashMap();
							// The warehouse id comes from the snapshot taken at the last refresh.
							kv.put("WAREH_ID",
									DocumentAdmeasureFrame.this.warehRecordSnapshot
											.getField("UNIT_ID").getNumber());

							ArrayList docs = new ArrayList();
							int[] rows = DocumentAdmeasureFrame.this.listTable
									.getSelectedRows();

							// Grouped rows map back to detail rows through the same key lookup
							// used by Check, Start and Stop.
							if (hasMerge) {
								String mergeField = ((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
										.getSelectedItem()).code.toString();

								DataRow r = null;

								if (mergeField.equals("RCV_UNIT_ID"))
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE" });
								else {
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE", "RCV_UNIT_ID" });
								}
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.admeasureDataSet.goToRow(rows[k]);

									if (mergeField.equals("RCV_WAREH_ID")) {
										r.setBigDecimal(
												"RCV_UNIT_ID",
												DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal("RCV_UNIT_ID"));
									}

									r.setBigDecimal(
											mergeField,
											DocumentAdmeasureFrame.this.admeasureDataSet.isNull(mergeField) ? null
													: DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal(mergeField));

									r.setString(
											"DOC_TYPE",
											DocumentAdmeasureFrame.this.admeasureDataSet.getString("DOC_TYPE"));

									// In merged mode every detail row of the group is recorded in
									// affectedRows, even one that already has a job and so is not
									// sent to startJob; the hook then deletes all of them from the
									// list.
									if (DocumentAdmeasureFrame.this.dataSet.locate(r, Locate.FIRST)) {
										// Only rows without a job are sent to startJob, but every
										// matched row is recorded for removal.
										if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() <= 0) {
											docs
													.add(new Object[] {
															DocumentAdmeasureFrame.this.dataSet.getString("DOC_TYPE"),
															DocumentAdmeasureFrame.this.dataSet.getString("DOC_NUM"),
															DocumentAdmeasureFrame.this.dataSet.getString("REMARKS") });
										}

										affectedRows
												.add(
														new Long(
																DocumentAdmeasureFrame.this.dataSet.getInternalRow()));
										while (DocumentAdmeasureFrame.this.dataSet
												.locate(r, Locate.NEXT)) {
											if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() <= 0) {
												docs
														.add(new Object[] {
																DocumentAdmeasureFrame.this.dataSet.getString("DOC_TYPE"),
																DocumentAdmeasureFrame.this.dataSet.getString("DOC_NUM"),
																DocumentAdmeasureFrame.this.dataSet.getString("REMARKS") });
											}

											affectedRows
													.add(
															new Long(
																	DocumentAdmeasureFrame.this.dataSet.getInternalRow()));
										}
									}
								}

							} else {
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.dataSet
											.goToRow(rows[k]);
									// Unmerged mode also records every selected row, with or
									// without a job. For example, three selected rows of which one
									// has a job send two documents to startJob, and all three are
									// handed on and deleted.
									if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() <= 0) {
										docs
												.add(new Object[] {
														DocumentAdmeasureFrame.this.dataSet.getString("DOC_TYPE"),
														DocumentAdmeasureFrame.this.dataSet.getString("DOC_NUM"),
														DocumentAdmeasureFrame.this.dataSet.getString("REMARKS") });
									}

									affectedRows
											.add(
													new Long(
															DocumentAdmeasureFrame.this.dataSet.getInternalRow()));
								}

							}

							Object[][] docArray = (Object[][]) docs
									.toArray(new Object[0][]);

							VariantHolder resultHolder = new VariantHolder();
							// The result holder is sized one row per submitted document with three
							// fields, and startJob fills it.
							resultHolder.value = new Object[docArray.length][3];

							// The server fills the error text on failure, and it becomes the
							// RemoteException message.
							VariantHolder errorHolder = new VariantHolder();

							RMIProxy rmiProxy = new RMIProxy(Consumer
									.getDefaultConsumer().getSession());
							AdmeasureUnit admeasureUnit = rmiProxy
									.newStub(AdmeasureUnit.class);

							if (!admeasureUnit
									.startJob(docArray, kv, resultHolder,
											errorHolder)) {
								throw new RemoteException(
										(String) errorHolder.value);
							}

							// Allocation does not use the job numbers that come back; the rows are
							// passed on to the child frame.
							return null;
						}
					});
			DocumentAdmeasureFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object ret) {
							// Only the hook is cleared here; the corrector and resumer are left as
							// they are.
							DocumentAdmeasureFrame.this.wireWorker
									.setHook(null);
							// One [DOC_TYPE, DOC_NUM] pair for each affected row, in the order the
							// rows were collected.
							String[][] docArray = new String[affectedRows
									.size()][2];

							int i = 0;
							// Internal row ids are read before any delete, because deleting rows
							// shifts visible row positions but internal ids stay put; docArray has
							// to be filled before the second loop removes those rows.
							for (Long rowPtr : affectedRows) {
								// Each row is reached by its internal row id.
								DocumentAdmeasureFrame.this.dataSet
										.goToInternalRow(rowPtr.longValue());
								docArray[i][0] = DocumentAdmeasureFrame.this.dataSet
										.getString("DOC_TYPE");
								docArray[i][1] = DocumentAdmeasureFrame.this.dataSet
										.getString("DOC_NUM");
								i++;
							}

							// Every affected row is deleted locally once startJob succeeds, and
							// the child allocating frame takes them over through docArray and the
							// shared excludedDocNums map.
							for (Long rowPtr : affectedRows) {
								DocumentAdmeasureFrame.this.dataSet
										.goToInternalRow(rowPtr.longValue());

								// Deleting is switched on before the first delete and left on
								// until the loop ends.
								if (!DocumentAdmeasureFrame.this.dataSet
										.isEnableDelete()) {
									DocumentAdmeasureFrame.this.dataSet
											.setEnableDelete(true);
								}
								DocumentAdmeasureFrame.this.dataSet.deleteRow();
							}
							// Deleting is turned off again after the loop.
							DocumentAdmeasureFrame.this.dataSet
									.setEnableDelete(false);

							// The grouped view is rebuilt without the handed-off rows.
							if (hasMerge) {
								DocumentAdmeasureFrame.this.refreshMergedView();
							}

							DocumentAdmeasureFrame.this.setModified(false);

							// The child frame gets childFrames, excludedDocNums and the warehouse
							// snapshot taken in beforeRefresh, so it works against the warehouse
							// that was in force at the last refresh, not whatever is typed into
							// the field now.
							DocumentAllocatingFrame frame = new DocumentAllocatingFrame();
							// The merge code passed here is the one selected now, and
							// bxiEnabledFilter is the checkbox value from the last refresh.
							frame.bindParent(
									DocumentAdmeasureFrame.this.childFrames,
									DocumentAdmeasureFrame.this.excludedDocNums,
									DocumentAdmeasureFrame.this.warehRecordSnapshot,
									docArray,
									((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
											.getSelectedItem()).code
											.toString(),
									DocumentAdmeasureFrame.this.bxiEnabledFilter);
						}
					});
			DocumentAdmeasureFrame.this.wireWorker.start();
		}
	}

	private class StartAction extends AbstractAction {
		StartAction() {
			super(
					DataModel.getDefault()
							.getCaption("START"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/start.png")));
			}

			putValue(
					"ShortDescription",
					DataModel.getDefault()
							.getCaption("START"));
		}

		/**
		 * Start sends every selected detail row that has no job to startJob, then writes the
		 * returned job numbers into those rows.
		 */
		public void actionPerformed(ActionEvent evt) {
			final boolean hasMerge = (DocumentAdmeasureFrame.this.mergeCombo
					.getSelectedItem() != null)
					&& (!((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
							.getSelectedItem()).code.toString().equals(""));

			DocumentAdmeasureFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							// As in Allocate, the warehouse comes from the last refresh's
							// snapshot.
							HashMap kv = new HashMap();
							kv.put("WAREH_ID",
									DocumentAdmeasureFrame.this.warehRecordSnapshot
											.getField("UNIT_ID").getNumber());

							ArrayList docs = new ArrayList();
							int[] rows = DocumentAdmeasureFrame.this.listTable
									.getSelectedRows();

							if (hasMerge) {
								String mergeField = ((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
										.getSelectedItem()).code.toString();

								DataRow r = null;

								if (mergeField.equals("RCV_UNIT_ID"))
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE" });
								else {
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE", "RCV_UNIT_ID" });
								}
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.admeasureDataSet.goToRow(rows[k]);

									if (mergeField.equals("RCV_WAREH_ID")) {
										r.setBigDecimal(
												"RCV_UNIT_ID",
												DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal("RCV_UNIT_ID"));
									}

									r.setBigDecimal(
											mergeField,
											DocumentAdmeasureFrame.this.admeasureDataSet.isNull(mergeField) ? null
													: DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal(mergeField));

									r.setString(
											"DOC_TYPE",
											DocumentAdmeasureFrame.this.admeasureDataSet.getString("DOC_TYPE"));

									// Matched rows that already have a job are skipped, so
									// starting a group only affects its rows that have no job yet.
									if (DocumentAdmeasureFrame.this.dataSet.locate(r, Locate.FIRST)) {
										if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() <= 0) {
											docs.add(new Object[] {
													DocumentAdmeasureFrame.this.dataSet.getString("DOC_TYPE"),
													DocumentAdmeasureFrame.this.dataSet.getString("DOC_NUM"),
													DocumentAdmeasureFrame.this.dataSet.getString("REMARKS") });
										}
										while (DocumentAdmeasureFrame.this.dataSet
												.locate(r, Locate.NEXT)) {
											if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() <= 0) {
												docs.add(new Object[] {
														DocumentAdmeasureFrame.this.dataSet.getString("DOC_TYPE"),
														DocumentAdmeasureFrame.this.dataSet.getString("DOC_NUM"),
														DocumentAdmeasureFrame.this.dataSet.getString("REMARKS") });
											}
										}
									}
								}

							} else {
								// Unmerged indexes point straight into dataSet.
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.dataSet
											.goToRow(rows[k]);

									if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() <= 0) {
										docs.add(new Object[] {
												DocumentAdmeasureFrame.this.dataSet.getString("DOC_TYPE"),
												DocumentAdmeasureFrame.this.dataSet.getString("DOC_NUM"),
												DocumentAdmeasureFrame.this.dataSet.getString("REMARKS") });
									}
								}
							}
							Object[][] docArray = (Object[][]) docs
									.toArray(new Object[0][]);

							VariantHolder resultHolder = new VariantHolder();
							// Sized to one three-field row per document for startJob to fill.
							resultHolder.value = new Object[docArray.length][3];

							VariantHolder errorHolder = new VariantHolder();

							RMIProxy rmiProxy = new RMIProxy(Consumer
									.getDefaultConsumer().getSession());
							AdmeasureUnit admeasureUnit = rmiProxy
									.newStub(AdmeasureUnit.class);

							// When startJob fails, no rows get job numbers written into them.
							if (!admeasureUnit.startJob(docArray, kv,
									resultHolder, errorHolder)) {
								throw new RemoteException(
										(String) errorHolder.value);
							}

							// The submitted documents and the returned jobs go to the hook
							// together.
							return new Object[] { docArray, resultHolder.value };
						}
					});
			DocumentAdmeasureFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object ret) {
							// Hook, corrector and resumer are cleared so the next action starts
							// with a clean worker.
							DocumentAdmeasureFrame.this.wireWorker
									.setHook(null);
							DocumentAdmeasureFrame.this.wireWorker
									.setCorrector(null);
							DocumentAdmeasureFrame.this.wireWorker
									.setResumer(null);

							// jobDocArray is matched to docArray by index, so startJob has to
							// return one JOB_DOC_TYPE/JOB_DOC_NUM pair for each submitted
							// document, in the same order.
							Object[][] docArray = (Object[][]) ((Object[]) ret)[0];
							Object[][] jobDocArray = (Object[][]) ((Object[]) ret)[1];

							// Each document is found again by DOC_TYPE and DOC_NUM, not by
							// position.
							for (int i = 0; i < docArray.length; i++) {
								DataRow r = new DataRow(
										DocumentAdmeasureFrame.this.dataSet,
										new String[] { "DOC_TYPE", "DOC_NUM" });

								r.setString("DOC_TYPE",
										(String) docArray[i][0]);
								r.setString("DOC_NUM",
										(String) docArray[i][1]);

								if (DocumentAdmeasureFrame.this.dataSet.locate(
										r, Locate.FIRST)) {
									// loading is set and updates are enabled only while the job
									// fields are written, so this programmatic edit is told apart
									// from user editing and the dataset goes back to read-only
									// afterwards.
									DocumentAdmeasureFrame.this.loading = true;
									// Updates are allowed only while these fields are written; the
									// finally block restores read-only and clears loading even if
									// post throws.
									DocumentAdmeasureFrame.this.dataSet
											.setEnableUpdate(true);
									try {
										DocumentAdmeasureFrame.this.dataSet
												.setString("JOB_DOC_TYPE",
														(String) jobDocArray[i][0]);
										DocumentAdmeasureFrame.this.dataSet
												.setString("JOB_DOC_NUM",
														(String) jobDocArray[i][1]);
										// PROGRESS gets PG on each started row.
										DocumentAdmeasureFrame.this.dataSet
												.setString("PROGRESS", "PG");
										DocumentAdmeasureFrame.this.dataSet
												.post();
									} finally {
										DocumentAdmeasureFrame.this.loading = false;
										DocumentAdmeasureFrame.this.dataSet
												.setEnableUpdate(false);
									}
								}

							}

							// Grouped rows are rebuilt so the view matches the updated detail
							// rows.
							if (hasMerge) {
								DocumentAdmeasureFrame.this.refreshMergedView();
							}

							DocumentAdmeasureFrame.this.setModified(false);
							// Going back to the current row makes navigation fire again, so the
							// per-row action states and CA info are recomputed from the rows that
							// are left.
							DocumentAdmeasureFrame.this.dataSet
									.goToRow(DocumentAdmeasureFrame.this.dataSet
											.getRow());
						}
					});
			DocumentAdmeasureFrame.this.wireWorker.start();
		}
	}

	private class StopAction extends AbstractAction {
		StopAction() {
			super(
					DataModel.getDefault()
							.getCaption("STOP"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/stop.png")));
			}

			putValue(
					"ShortDescription",
					DataModel.getDefault()
							.getCaption("STOP"));
		}

		/**
		 * Stop sends the job of each selected detail row that has one to stopJob, then removes
		 * those rows from the list.
		 */
		public void actionPerformed(ActionEvent evt) {
			final boolean hasMerge = (DocumentAdmeasureFrame.this.mergeCombo
					.getSelectedItem() != null)
					&& (!((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
							.getSelectedItem()).code.toString().equals(""));

			DocumentAdmeasureFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							ArrayList docs = new ArrayList();
							int[] rows = DocumentAdmeasureFrame.this.listTable
									.getSelectedRows();

							if (hasMerge) {
								String mergeField = ((CodeValue) DocumentAdmeasureFrame.this.mergeCombo
										.getSelectedItem()).code.toString();

								DataRow r = null;

								if (mergeField.equals("RCV_UNIT_ID"))
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE" });
								else {
									r = new DataRow(
											DocumentAdmeasureFrame.this.dataSet,
											new String[] { mergeField,
													"DOC_TYPE", "RCV_UNIT_ID" });
								}
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.admeasureDataSet.goToRow(rows[k]);

									if (mergeField.equals("RCV_WAREH_ID")) {
										r.setBigDecimal(
												"RCV_UNIT_ID",
												DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal("RCV_UNIT_ID"));
									}

									r.setBigDecimal(
											mergeField,
											DocumentAdmeasureFrame.this.admeasureDataSet.isNull(mergeField) ? null
													: DocumentAdmeasureFrame.this.admeasureDataSet.getBigDecimal(mergeField));

									r.setString(
											"DOC_TYPE",
											DocumentAdmeasureFrame.this.admeasureDataSet.getString("DOC_TYPE"));

									// Like Check, only matches that already have a job are
									// collected, both the first and each later one.
									if (DocumentAdmeasureFrame.this.dataSet.locate(r, Locate.FIRST)) {
										if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() > 0) {
											docs.add(new Object[] {
													DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_TYPE"),
													DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM") });
										}
										while (DocumentAdmeasureFrame.this.dataSet
												.locate(r, Locate.NEXT)) {
											if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() > 0) {
												docs.add(new Object[] {
														DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_TYPE"),
														DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM") });
											}
										}
									}
								}

							} else {
								for (int k = 0; k < rows.length; k++) {
									DocumentAdmeasureFrame.this.dataSet
											.goToRow(rows[k]);

									// Only rows that already have a job document are sent to
									// stopJob.
									if (DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM").length() == 0) {
										continue;
									}

									docs.add(new Object[] {
											DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_TYPE"),
											DocumentAdmeasureFrame.this.dataSet.getString("JOB_DOC_NUM") });
								}
							}
							Object[][] docArray = (Object[][]) docs
									.toArray(new Object[0][]);

							VariantHolder errorHolder = new VariantHolder();

							RMIProxy rmiProxy = new RMIProxy(Consumer
									.getDefaultConsumer().getSession());
							AdmeasureUnit admeasureUnit = rmiProxy
									.newStub(AdmeasureUnit.class);

							// On failure no rows are removed from the list.
							if (!admeasureUnit.stopJob(docArray, errorHolder)) {
								throw new RemoteException(
										(String) errorHolder.value);
							}

							return docArray;
						}
					});
			DocumentAdmeasureFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object ret) {
							DocumentAdmeasureFrame.this.wireWorker
									.setHook(null);
							DocumentAdmeasureFrame.this.wireWorker
									.setCorrector(null);
							DocumentAdmeasureFrame.this.wireWorker
									.setResumer(null);

							Object[][] docArray = (Object[][]) ret;

							// One entry per row, so a job shared by two rows appears twice and
							// each entry removes one of those rows.
							for (int i = 0; i < docArray.length; i++) {
								DataRow r = new DataRow(
										DocumentAdmeasureFrame.this.dataSet,
										new String[] { "JOB_DOC_TYPE",
												"JOB_DOC_NUM" });

								r.setString("JOB_DOC_TYPE",
										(String) docArray[i][0]);
								r.setString("JOB_DOC_NUM",
										(String) docArray[i][1]);

								// A stopped job's rows are taken out of the list, matched by job
								// type and number.
								if (DocumentAdmeasureFrame.this.dataSet.locate(
										r, Locate.FIRST)) {
									// Deleting is allowed only around this call and is turned off
									// again in the finally block.
									DocumentAdmeasureFrame.this.dataSet
											.setEnableDelete(true);
									try {
										DocumentAdmeasureFrame.this.dataSet
												.deleteRow();
									} finally {
										DocumentAdmeasureFrame.this.dataSet
												.setEnableDelete(false);
									}
								}

							}

							if (hasMerge) {
								DocumentAdmeasureFrame.this.refreshMergedView();
							}

							DocumentAdmeasureFrame.this.setModified(false);
							// Going back to the current row runs navigation again, as in Start.
							DocumentAdmeasureFrame.this.dataSet
									.goToRow(DocumentAdmeasureFrame.this.dataSet
											.getRow());
						}
					});
			DocumentAdmeasureFrame.this.wireWorker.start();
		}
	}

	private class DocNumMouseListerner extends MouseAdapter {
		private DocNumMouseListerner() {
		}

		public void mouseClicked(MouseEvent evt) {
			// A double-click opens the document only when Detail is enabled, so it never fires in
			// merged mode or with several rows selected.
			if ((evt.getClickCount() >= 2)
					&& (DocumentAdmeasureFrame.this.dataSet.getRowCount() > 0)
					&& (DocumentAdmeasureFrame.this.dataSet
							.getString("DOC_NUM").trim().length() > 0)
					&& (DocumentAdmeasureFrame.this.detailAction.isEnabled()))
				DocHelper.showByKey(
						Workbench.singleTask ? DocumentAdmeasureFrame.this
								: Workbench.workArea,
						DocumentAdmeasureFrame.this.dataSet
								.getString("DOC_TYPE"),
						new Object[] {
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								DocumentAdmeasureFrame.this.dataSet
										.getString("DOC_NUM") });
		}
	}

	private class DetailAction extends AbstractAction {
		DetailAction() {
			super(
					DataModel.getDefault()
							.getPopUp("DETAIL"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/detail.png")));
			}

			putValue(
					"ShortDescription",
					DataModel.getDefault()
							.getCaption("DETAIL"));
		}

		public void actionPerformed(ActionEvent e) {
			// An empty list has no current row to open.
			if (DocumentAdmeasureFrame.this.dataSet.isEmpty()) {
				return;
			}
			String docType = DocumentAdmeasureFrame.this.dataSet
					.getString("DOC_TYPE");
			String docNum = DocumentAdmeasureFrame.this.dataSet
					.getString("DOC_NUM");

			// Both the type and the number are needed to open a document by its key.
			if ((docType.length() == 0) || (docNum.length() == 0)) {
				return;
			}
			// Opens the current row's document the same way as the double-click handler.
			DocHelper.showByKey(Workbench.singleTask ? DocumentAdmeasureFrame.this
					: Workbench.workArea, docType,
					new Object[] { Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), docNum });
		}
	}
}
