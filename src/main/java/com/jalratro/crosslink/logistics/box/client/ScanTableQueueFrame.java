/*
 * Maintains a queue that pairs scan tables with task documents for one chosen warehouse, shown as
 * an editable list. The title panel edits warehouseDataSet, and its WAREH_ID is passed to the
 * remote list and flush calls and to scan-table lookups. A warehouse number is therefore checked
 * before listing or picking a task document. Each editable key column has two listeners: a
 * custom-edit listener that opens a picker, and a change listener whose validate resolves the
 * value remotely and fills the dependent read-only columns. selectedWarehouse and selectedTaskDoc
 * carry a picked record from a custom edit into the validate that follows, which then clears them.
 * Task document types are narrowed to GRN, GDN, SLC, PRC, CPR, IBC, IRC and TFN in the pick list,
 * in the filter and in the number lookup.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.ScanTableQueue;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.client.ScanTableFrame;
import com.jalratro.crosslink.logistics.document.intf.ScanTable;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Works through the inherited dataSet, listTable, filterTree, titlePanel, dataSetFilterPanel and
 * permission flags, overriding the base hooks so they are scoped to one warehouse.
 */
public class ScanTableQueueFrame extends SingleDataSetFrame {

	/**
	 * Pick-list source for the task document type description; after prepared runs it holds only
	 * the eight allowed codes.
	 */
	private StorageDataSet docTypeDataSet;
	/**
	 * Filled from the BOOLEAN system codes in prepared.
	 */
	private StorageDataSet booleanDataSet;
	/**
	 * Holds the warehouse choice apart from the main data set. WAREH_ID and WAREH_NAME are written
	 * by the WAREH_NUM validate, not typed.
	 */
	private StorageDataSet warehouseDataSet;

	private JdbTextField warehouseNameField;
	private JLabel warehouseNameLabel;
	private JdbTextField warehouseNumField;
	private JLabel warehouseNumLabel;
	private JPanel warehouseNumPanel;
	private JdbButton warehouseFindButton;

	/**
	 * Set by the warehouse picker and read by the next WAREH_NUM validate, which skips a second
	 * lookup when the number still matches. That validate resets it to null after use.
	 */
	private Record selectedWarehouse;
	/**
	 * Holds the task document record from the picker or from the last number lookup. The number
	 * validate sets it to null when it finishes.
	 */
	private Record selectedTaskDoc;

	/**
	 * A value of -1 means no default date window. It stays -1 when DEFAULT_DAYS_IN_DOC_FILTER is
	 * missing or not an integer.
	 */
	private int defaultDaysInFilter = -1;

	// Construction:

	public ScanTableQueueFrame() {
		// A failure in initComponents is only printed, so the frame still opens, possibly with the
		// title panel partly built. pack runs after this and sizes the window from its components,
		// replacing the bounds set here.
		setBounds(0, 0, 500, 375);
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		advancedFilterModeEnabled = false;
		pack();
	}

	/**
	 * Builds the columns of the main and warehouse data sets, attaches their listeners, and lays
	 * out the warehouse number and name fields in the title panel.
	 */
	private void initComponents() throws Exception {
		// Create user interface components:
		booleanDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		warehouseDataSet = new StorageDataSet();
		Column warehIdColumn = new Column();
		warehIdColumn.setModel("SCAN_TBL.WAREH_ID");
		warehIdColumn.setVisible(0);
		Column warehNumColumn = new Column();
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		// Typing a number fires validate, which resolves it to an ID and a name. The custom edit
		// listener lets the user pick a warehouse instead of typing one.
		warehNumColumn
				.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		warehNumColumn
				.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
		Column warehNameColumn = new Column();
		warehNameColumn.setEditable(false);
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		warehouseDataSet.setColumns(new Column[] { warehIdColumn,
				warehNumColumn, warehNameColumn });

		Column scanTblIdColumn = new Column();
		scanTblIdColumn.setHeaderForeground(SystemColor.activeCaption);
		// Custom-editable, so the cell offers the scan table picker. The change listener then
		// resolves whatever id ends up in the cell and fills the name and number.
		scanTblIdColumn.setCustomEditable(true);
		scanTblIdColumn
				.addColumnCustomEditListener(new DataSetScanTblIdColumnCustomEditListener());
		scanTblIdColumn
				.addColumnChangeListener(new DataSetScanTblIdColumnChangeListener());
		scanTblIdColumn.setModel("SCAN_TBL_Q.SCAN_TBL_ID");
		Column scanTblNameColumn = new Column();
		scanTblNameColumn.setEditable(false);
		scanTblNameColumn.setModel("SCAN_TBL.SCAN_TBL_NAME");
		Column scanTblNumColumn = new Column();
		scanTblNumColumn.setEditable(false);
		scanTblNumColumn.setModel("SCAN_TBL.SCAN_TBL_NUM");
		Column taskDocTypeColumn = new Column();
		taskDocTypeColumn.setModel("SCAN_TBL_Q.TASK_DOC_TYPE");
		taskDocTypeColumn.setVisible(0);
		// Any change to the type code clears the task document number and unit, so a number chosen
		// under one type is not kept under another.
		taskDocTypeColumn
				.addColumnChangeListener(new DataSetTaskDocTypeColumnChangeListener());
		Column taskDocTypeDescColumn = new Column();
		taskDocTypeDescColumn.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");
		// Choosing a description copies the matching row's CODE from docTypeDataSet into
		// TASK_DOC_TYPE, which fires the type change listener. For example, picking the
		// description of the GRN row writes GRN.
		taskDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "TASK_DOC_TYPE" }, "DESCRIPTION", true));
		taskDocTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		Column taskDocUnitIdColumn = new Column();
		taskDocUnitIdColumn.setModel("SCAN_TBL_Q.TASK_DOC_UNIT_ID");
		taskDocUnitIdColumn.setVisible(0);
		Column taskDocNumColumn = new Column();
		taskDocNumColumn.setModel("SCAN_TBL_Q.TASK_DOC_NUM");
		taskDocNumColumn.setHeaderForeground(SystemColor.activeCaption);
		// The custom editor opens a document picker filtered by the row's type. The change
		// listener looks the typed number up to fill TASK_DOC_UNIT_ID.
		taskDocNumColumn.setCustomEditable(true);
		taskDocNumColumn
				.addColumnCustomEditListener(new DataSetTaskDocNumColumnCustomEditListener());
		taskDocNumColumn
				.addColumnChangeListener(new DataSetTaskDocNumColumnChangeListener());
		Column relUnitIdColumn = new Column();
		relUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
		// The explicit name overrides the name the model would give, so this column is referred to
		// as REL_UNIT_ID.
		relUnitIdColumn.setColumnName("REL_UNIT_ID");
		relUnitIdColumn.setVisible(0);
		Column relUnitNumColumn = new Column();
		relUnitNumColumn.setEditable(false);
		relUnitNumColumn.setModel("REL_UNIT.REL_UNIT_NUM");
		Column relUnitNameColumn = new Column();
		relUnitNameColumn.setEditable(false);
		relUnitNameColumn.setModel("REL_UNIT.REL_UNIT_NAME");
		Column joinTimeColumn = new Column();
		joinTimeColumn.setEditable(false);
		joinTimeColumn.setModel("SCAN_TBL_Q.JOIN_TIME");
		// These eleven columns make up the main data set that the inherited list table shows and
		// edits.
		dataSet.setColumns(new Column[] { scanTblIdColumn, scanTblNameColumn,
				scanTblNumColumn, taskDocTypeColumn, taskDocTypeDescColumn,
				taskDocUnitIdColumn, taskDocNumColumn, relUnitIdColumn,
				relUnitNumColumn, relUnitNameColumn, joinTimeColumn });

		// Configure user interface components:
		titlePanel.setVisible(true);
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		setTitle(DataModel.getDefault().getCaption("SCAN_TBL_Q"));
		// Sizes the list to about 35 by 15 row heights, so it scales with the table's row height.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 35, listTable.getRowHeight() * 15));

		GridBagLayout layout_ = new GridBagLayout();
		// Columns 0, 3 and 6 are fixed 5-pixel gaps. Columns 1 and 2 hold the number label and
		// field, and 4 and 5 hold the name label and field. Row 1 is a 5-pixel bottom spacer.
		layout_.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		layout_.rowHeights = new int[] { 0, 5 };
		titlePanel.setLayout(layout_);
		warehouseNumLabel = new JLabel();
		warehouseNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NUM"));
		titlePanel.add(warehouseNumLabel, new GridBagConstraints(1, 0, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehouseNumPanel = new JPanel();
		warehouseNumPanel.setLayout(new BorderLayout());
		titlePanel.add(warehouseNumPanel, new GridBagConstraints(2, 0, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehouseNumField = new JdbTextField();
		warehouseNumField.setColumns(8);
		// Bound to WAREH_NUM, so an edit here goes through the warehouse number change listener.
		warehouseNumField.setDataSet(warehouseDataSet);
		warehouseNumField.setColumnName("WAREH_NUM");
		warehouseNumPanel.add(warehouseNumField);
		warehouseFindButton = new JdbButton();
		// Bound to the same WAREH_NUM column as the text field beside it, and placed at its east
		// edge.
		warehouseFindButton.setDataSet(warehouseDataSet);
		warehouseFindButton.setColumnName("WAREH_NUM");
		warehouseFindButton.setMargin(new Insets(0, 0, 0, 0));
		// If the icon is not on the class path, getResource returns null and ImageIcon throws. The
		// constructor's catch then leaves the remaining title components unbuilt.
		warehouseFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		warehouseNumPanel.add(warehouseFindButton, BorderLayout.EAST);
		warehouseNameLabel = new JLabel();
		warehouseNameLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NAME"));
		titlePanel.add(warehouseNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehouseNameField = new JdbTextField();
		warehouseNameField.setEditable(false);
		warehouseNameField.setDataSet(warehouseDataSet);
		warehouseNameField.setColumnName("WAREH_NAME");
		// Only the name field has weightx 1, so it takes all extra width of the title panel.
		titlePanel.add(warehouseNameField, new GridBagConstraints(5, 0, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	// Override:

	protected Object prepareData() throws Exception {
		// Sets the entity class and key column used by the base frame. Returns the BOOLEAN and
		// DOC_TYPE code sets in that order, which prepared reads as indexes 0 and 1.
		entityClass = ScanTableQueue.class;
		keyColumns = new String[] { "SCAN_TBL_ID" };
		RecordSet[] result = { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("DOC_TYPE") };
		try {
			// Any failure to read or parse the parameter leaves defaultDaysInFilter at -1, which
			// initializeFilter treats as no default window.
			defaultDaysInFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ex) {
			// Do nothing
		}
		return result;
	}

	/**
	 * Receives the array returned by prepareData. The DOC_TYPE set is cloned before each pass so
	 * that the pruning does not alter the set held in the array.
	 */
	protected void prepared(Object value) {
		RecordSet rs = ((RecordSet[]) value)[0];
		DataSetHelper.loadFromRecordSet(booleanDataSet, rs);
		rs = (RecordSet) ((RecordSet[]) value)[1].clone();
		// Walks backwards so that deleting index i does not shift records not yet visited. For
		// example, with 10 codes, deleting index 9 leaves indexes 0 to 8 in place.
		for (int i = rs.recordCount() - 1; i >= 0; i--) {
			String type = rs.getRecord(i).getField("CODE").toString();
			if (!type.equals("GRN") && !type.equals("GDN") && !type.equals("SLC")
					&& !type.equals("PRC") && !type.equals("CPR")
					&& !type.equals("IBC") && !type.equals("IRC")
					&& !type.equals("TFN"))
				rs.delete(i);
		}
		DataSetHelper.loadFromRecordSet(docTypeDataSet, rs);
		// Collects the allowed codes as code and description pairs, starting with an empty pair.
		Vector list = new Vector();
		list.add(new CodeValue("", ""));
		rs = (RecordSet) ((RecordSet[]) value)[1].clone();
		for (int i = 0;i<rs.recordCount(); i++) {
			String type = rs.getRecord(i).getField("CODE").toString();
			if (type.equals("GRN") || type.equals("GDN") || type.equals("SLC")
					|| type.equals("PRC") || type.equals("CPR")
					|| type.equals("IBC") || type.equals("IRC")
					|| type.equals("TFN")) {
				list.add(new CodeValue(rs.getRecord(i).getField("CODE").getString(), rs.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
		// Installed on the filter panel and run at once by adjustFilter. It trims the pick list
		// behind TASK_DOC_TYPE$DESC to the same eight codes, walking rows backwards so deleteRow
		// does not skip any.
		dataSetFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
			public void adjust(final DataSet filter) {
				final Column typeDesc = filter
						.hasColumn("TASK_DOC_TYPE$DESC");
				// A filter without the type description column is left as it is.
				if (typeDesc != null) {
					DataSet typeDS = typeDesc.getPickList()
							.getPickListDataSet();
					for (int i = typeDS.rowCount() - 1; i >= 0; i--) {
						typeDS.goToRow(i);
						String type = typeDS.getString("CODE");
						if (!type.equals("GRN") && !type.equals("GDN") && !type.equals("SLC")
								&& !type.equals("PRC") && !type.equals("CPR")
								&& !type.equals("IBC") && !type.equals("IRC")
								&& !type.equals("TFN"))
							typeDS.deleteRow();
					}					
				}
			}
		};
		// Applies the adjuster to the filter now, not only when the panel next rebuilds it.
		dataSetFilterPanel.adjustFilter();
		
		// Builds a fixed AND condition, SUSPENDED = F, and stores its encoded form under the
		// filter panel's BOUND variable. The leaf has the same form as the one the task document
		// picker adds.
		ConditionTree c = new ConditionTree();
		c.setRoot(new ConditionJointNode("AND"));
		
		ConditionLeafNode statusNode = new ConditionLeafNode("SUSPENDED", 22, "=");
		statusNode.setString("F");
		c.addChildLast(c.getRoot(), statusNode);
		dataSetFilterPanel.getVariables().put("BOUND", c.encode());
		
	}

	/**
	 * Each of the four flags comes from its own queue privilege code, checked with a null first
	 * argument and Global.UNKNOWN_ID. The message holder is shared, so after all four calls it
	 * holds only the last check's message.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"SCAN_TABLE_QUEUE_VIEW", Global.UNKNOWN_ID, message);
		canInsert = SysUserPaHelper.validate(null,
				"SCAN_TABLE_QUEUE_ADD", Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null,
				"SCAN_TABLE_QUEUE_MODIFY", Global.UNKNOWN_ID, message);
		canDelete = SysUserPaHelper.validate(null,
				"SCAN_TABLE_QUEUE_DELETE", Global.UNKNOWN_ID, message);
	}

	/**
	 * Checks SCAN_TBL_ID, TASK_DOC_TYPE and TASK_DOC_NUM in that order and throws for the first
	 * empty one, pointing at its column in listTable. The derived name, number and unit columns
	 * are not checked.
	 */
	protected void validateData(ReadWriteRow editRow, ReadRow rawRow)
			throws Exception {
		if (editRow.getString("SCAN_TBL_ID").length() == 0)
			throw new ColumnRequiredException(editRow.getColumn("SCAN_TBL_ID"),
					listTable);
		if (editRow.getString("TASK_DOC_TYPE").length() == 0)
			throw new ColumnRequiredException(editRow
					.getColumn("TASK_DOC_TYPE"), listTable);
		if (editRow.getString("TASK_DOC_NUM").length() == 0)
			throw new ColumnRequiredException(editRow
					.getColumn("TASK_DOC_NUM"), listTable);
	}

	/**
	 * Presets the JOIN_TIME date range only when a positive default exists. Each bound is set only
	 * if the filter has that column.
	 */
	protected void initializeFilter(DataSet filter) {
		if (defaultDaysInFilter > 0) {
			Calendar c = Calendar.getInstance();
			String filterKey;
			filterKey = "JOIN_TIME#TO_DATE";
			if (filter.hasColumn(filterKey) != null) {
				filter.setTimestamp(filterKey, c.getTimeInMillis());
			}
			filterKey = "JOIN_TIME#FROM_DATE";
			if (filter.hasColumn(filterKey) != null) {
				// Subtracting days minus 1 keeps today inside the window. With 7 days and today
				// the 10th, FROM_DATE becomes the 4th, so the range runs from the 4th through the
				// 10th. With 1 day, both bounds are today.
				c.add(Calendar.DATE, -(defaultDaysInFilter - 1));
				filter.setTimestamp(filterKey, c.getTimeInMillis());
			}
		}
	}

	/**
	 * Returning true declares this frame flushable, and flushEntity supplies the remote call.
	 */
	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Without a warehouse number, shows the required-field message, moves focus to the number
	 * field and returns an empty record set. The list then comes back empty instead of failing.
	 */
	protected Object listEntity(Object condition) throws Exception {
		VariantHolder listResult = new VariantHolder();
		VariantHolder errorMessage = new VariantHolder();

		listResult.value = new TransientRecordSet();

		if (warehouseDataSet.getString("WAREH_NUM").length() == 0) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(
					DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
					getTitle(), 0);
			warehouseNumField.requestFocusInWindow();
			return listResult.value;
		}

		// The stub fills listResult in place. A false return leaves the server's message in
		// errorMessage, which is rethrown as RemoteException.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(ScanTableQueue.class).list(warehouseDataSet
				.getBigDecimal("WAREH_ID"), condition, listResult,
				errorMessage))
			throw new RemoteException((String) errorMessage.value);

		return listResult.value;
	}

	/**
	 * Same pattern as listEntity but through flush, without the warehouse-number check. The
	 * WAREH_ID sent is whatever warehouseDataSet holds at the time.
	 */
	protected Object flushEntity(Object condition) throws Exception {
		VariantHolder flushResult = new VariantHolder();
		VariantHolder errorMessage = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(ScanTableQueue.class).flush(warehouseDataSet
				.getBigDecimal("WAREH_ID"), condition, flushResult,
				errorMessage))
			throw new RemoteException((String) errorMessage.value);

		return flushResult.value;
	}

	// Inner classes:

	private class OptionDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Calls showStatus after each committed change of the warehouse number.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			showStatus();
		}

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// An empty number turns the value, WAREH_ID and WAREH_NAME into assigned nulls.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				VariantHolder listResult = new VariantHolder();
				VariantHolder errorMessage = new VariantHolder();

				listResult.value = new TransientRecordSet();

				// Reuses the picker's record when its UNIT_NUM equals the value. Otherwise it
				// looks the number up among the owner's WH units, so a number typed by hand always
				// triggers a remote lookup.
				if ((selectedWarehouse == null)
						|| !selectedWarehouse.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"), value.toString(), "WH", true,
								ScanTableQueueFrame.this, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);
						// Uses the first returned record, and rewrites the value to its UNIT_NUM
						// so the field shows the number as stored.
						selectedWarehouse = ((RecordSet) listResult.value)
								.getRecord(0);
						value
								.setString(selectedWarehouse.getField(
										"UNIT_NUM").getString());
					} catch (Exception e) {
						// Any lookup failure is rethrown as code 1004 tied to warehouseNumField,
						// so the error points at that field.
						throw new DataAwareException(
								1004, e
										.getMessage(), column,
								warehouseNumField);
					}
				}
				dataSet.setBigDecimal("WAREH_ID", selectedWarehouse.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", selectedWarehouse.getField(
						"UNIT_NAME").getString());
				// Cleared so a later validate of the same number does a fresh lookup instead of
				// reusing an old pick.
				selectedWarehouse = null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens the owner's unit dialog limited to WH units. On a selection it caches the first
		 * record for validate and returns its UNIT_NUM. A cancelled dialog returns null, leaving
		 * the value as it was.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;
			if ((selected = SysOwnerUnitSelectDialog.select(
					ScanTableQueueFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID"), "WH", null, false,
					true)) != null) {
				selectedWarehouse = selected.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(selectedWarehouse.getField("UNIT_NUM")
						.getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class DataSetScanTblIdColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens ScanTableFrame bound to warehouseDataSet and returns the first selected
		 * SCAN_TBL_ID, or null if nothing was chosen.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			ScanTableFrame scanTable = new ScanTableFrame();
			scanTable.bindWarehouse(warehouseDataSet);
			RecordSet rs = scanTable.select(ScanTableQueueFrame.this, null, false, false);
			if (rs != null) {
				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("SCAN_TBL_ID").getString());
				return v;
			} else {
				return null;
			}
		}
	}

	private class DataSetScanTblIdColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * A blank or whitespace-only id becomes an assigned null. SCAN_TBL_NAME and SCAN_TBL_NUM
		 * keep their previous values in that case.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if(value.getString().trim().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
			} else {
				ScanTable source = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(ScanTable.class);
		
				VariantHolder listResult = new VariantHolder();
				listResult.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();
		
				try {
					// Looked up within the current WAREH_ID. The first returned record replaces
					// the value with its id and fills the name and number. Failures are rethrown
					// as code 1004 tied to listTable.
					if (!source.get(warehouseDataSet
							.getBigDecimal("WAREH_ID"), value.getString(), listResult, errorMessage))
						throw new Exception((String) errorMessage.value);
		
					Record r = ((RecordSet) listResult.value).getRecord(0);
					value.setString(r.getField("SCAN_TBL_ID").getString());
					dataSet.setString("SCAN_TBL_NAME", r.getField("SCAN_TBL_NAME").getString());
					dataSet.setString("SCAN_TBL_NUM", r.getField("SCAN_TBL_NUM").getString());
				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column, listTable);
				}
			}
		}
	}

	private class DataSetTaskDocTypeColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * Uses the frame's own dataSet explicitly because the parameter shadows it. This listener
		 * sits on that data set's TASK_DOC_TYPE column, so the unit and the number are cleared on
		 * every type change.
		 */
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			ScanTableQueueFrame.this.dataSet.setAssignedNull("TASK_DOC_UNIT_ID");
			ScanTableQueueFrame.this.dataSet.setAssignedNull("TASK_DOC_NUM");
		}
	}

	private class DataSetTaskDocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Needs both a warehouse number and a type. Each one that is missing shows the
		 * required-field message and returns null, so the cell is not changed.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;
			if (warehouseDataSet.getString("WAREH_NUM").length() == 0) {
				JOptionPane.showMessageDialog(ScanTableQueueFrame.this, MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("WAREH.WAREH_NUM")),
						getTitle(), 0);
				warehouseNumField.requestFocusInWindow();
				return null;
			}
			String type = dataSet.getString("TASK_DOC_TYPE");
			if (type.length() == 0) {
				JOptionPane.showMessageDialog(ScanTableQueueFrame.this, MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("SCAN_TBL_Q.TASK_DOC_TYPE")),
						getTitle(), 0);
				return null;
			}
			// Names the field that holds the document number in the picked record; for example,
			// type SLC reads SLC_NUM.
			String taskDocNum = new StringBuilder(type).append("_NUM")
					.toString();
			
			// filterTree is inherited rather than local, so it is cleared and rebuilt from an AND
			// root on every pick.
			filterTree.clear();	
			filterTree.setRoot(new ConditionJointNode("AND"));

			// GRN and GDN documents must have PROGRESS CN, and every other type must be EFFECTIVE
			// T. All of them must also have SUSPENDED F.
			if (type.equals("GRN")) {
				ConditionLeafNode stageNode = new ConditionLeafNode("PROGRESS", 22, "=");
				stageNode.setString("CN");
				filterTree.addChildLast(filterTree.getRoot(), stageNode);
			} else if (type.equals("GDN")) {
				ConditionLeafNode stageNode = new ConditionLeafNode("PROGRESS", 22, "=");
				stageNode.setString("CN");
				filterTree.addChildLast(filterTree.getRoot(), stageNode);
			} else {
				ConditionLeafNode statusNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
				statusNode.setString("T");
				filterTree.addChildLast(filterTree.getRoot(), statusNode);
			}
			ConditionLeafNode statusNode = new ConditionLeafNode("SUSPENDED", 22, "=");
			statusNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), statusNode);

			// DocHelper.select receives the type and the filter. The first selected record is
			// cached and its number returned, and a cancel returns null.
			if ((selected = DocHelper.select(ScanTableQueueFrame.this, type,
					filterTree, false, true)) != null) {
				selectedTaskDoc = selected.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(selectedTaskDoc.getField(taskDocNum).getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class DataSetTaskDocNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves the typed number against the document service for the row's type and stores
		 * that document's UNIT_ID.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// An empty number clears only TASK_DOC_UNIT_ID.
			if (value.toString().length() == 0) {
				dataSet.setAssignedNull("TASK_DOC_UNIT_ID");
			} else {
				String type = dataSet.getString("TASK_DOC_TYPE");
				// The type is needed to choose which service to query, so a missing type fails
				// with the required-field message.
				if (type.length() == 0)
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"SCAN_TBL_Q.TASK_DOC_TYPE")));
				// Prepare output:

				VariantHolder listResult = new VariantHolder();
				listResult.value = new TransientRecordSet();
				// Every service's get takes the owner ID and the typed number.
				Object[] listParam = new Object[] {
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"), value.toString() };
				VariantHolder errorMessage = new VariantHolder();

				try {
					// Each branch pre-fills the holder with an array of result sets: four slots
					// for GRN, GDN, SLC, PRC and IBC, and three for CPR, IRC and TFN. Only record
					// 0 of the first set is read, for its UNIT_ID. A type outside the eight
					// matches no branch and leaves the unit untouched.
					if (type.equals("GRN")) {
						GoodsReceiptNote source = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(GoodsReceiptNote.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null,
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					} else if(type.equals("GDN")) {
						GoodsDeliveryNote source = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(GoodsDeliveryNote.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null,
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					} else if(type.equals("SLC")) {
						SalesContract source = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SalesContract.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null,
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					} else if(type.equals("PRC")) {
						PurchaseReturnContract source = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(PurchaseReturnContract.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null,
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					} else if(type.equals("CPR")) {
						VenderComplimentaryNote source = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(VenderComplimentaryNote.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					} else if(type.equals("IBC")) {
						InternalContract source = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(InternalContract.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null,
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					} else if(type.equals("IRC")) {
						InternalReturnContract source = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(InternalReturnContract.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					} else if(type.equals("TFN")) {
						TransferNote source = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(TransferNote.class);

						listResult.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								null };
						if (!source.get(listParam, listResult, errorMessage))
							throw new Exception((String) errorMessage.value);

						selectedTaskDoc = ((RecordSet[]) listResult.value)[0]
								.getRecord(0);
						dataSet.setBigDecimal("TASK_DOC_UNIT_ID",
								selectedTaskDoc.getField("UNIT_ID").getNumber());
					}
				} catch (Exception e) {
					// Any failure is rethrown as code 1004 tied only to the column, with no
					// component to focus.
					throw new DataAwareException(1004,
							e.getMessage(), column);
				}
				// Reset once the unit is stored, which also discards any record cached by the
				// picker.
				selectedTaskDoc = null;
			}
		}
	}
}
