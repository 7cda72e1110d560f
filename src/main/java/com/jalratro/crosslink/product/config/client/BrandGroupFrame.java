/*
 * Maintains brand groups in a master–detail screen: each master row holds a group's id, name,
 * operator and update time, and each detail row links one brand to the group by BRAND_ID. Brands
 * enter the detail in three ways: typing an id, the BRAND_ID custom editor, or the batch picker in
 * detailBatch. The custom editor and batch picker put the picked record in brandRecord just before
 * the id lands in the column. The BRAND_ID change listener then reuses that record and clears it,
 * so only typed ids cost a server lookup. The protected hooks set the entity, key columns,
 * privilege flags and required-field checks for the inherited frame.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.intf.Brand;
import com.jalratro.crosslink.product.config.intf.BrandGroup;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.math.BigDecimal;

import javax.swing.JLabel;

public class BrandGroupFrame extends MasterDetailFrame {
	private JdbTextField oprNameField;

	private JLabel oprNameLabel;

	private JdbTextField oprCodeField;

	private JLabel oprCodeLabel;

	private JdbTextField bgNameField;

	private JLabel bgNameLabel;

	private JdbTextField bgIdField;

	private JLabel bgIdLabel;

	private JLabel updTimeLabel;

	private JdbTextField updTimeField;

	/**
	 * Brand picked by a selector or fetched by id. It is held only between setting BRAND_ID and
	 * the change listener's validate, which fills BRAND_NAME from it and resets it to null.
	 */
	private Record brandRecord = null;

	/**
	 * Appends one detail row per brand chosen in the brand selector, and changes nothing when the
	 * selector returns null. For each picked record, brandRecord is set before BRAND_ID so the
	 * change listener copies the name without calling the server.
	 */
	protected void detailBatch() {
		RecordSet rs;
		BrandFrame brandFrame = new BrandFrame();
		if ((rs = brandFrame.select(this, null, true)) != null) {
			// A new row whose BRAND_ID is still null is discarded instead of posted. Any other
			// pending row is posted first, so the inserts below start from a settled data set.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("BRAND_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}
			for (int i = 0; i < rs.recordCount(); i++) {
				brandRecord = rs.getRecord(i);
				// Each pass inserts and posts one row, so three picked brands give three posted
				// detail rows in selection order.
				detailDataSet.insertRow(false);
				detailDataSet.setString("BRAND_ID", brandRecord.getField("BRAND_ID")
						.getString());
				detailDataSet.post();
			}
		}
	}

	/**
	 * Sizes the frame to 600 by 400 before building columns and widgets. A failure in
	 * initComponents is only printed, and pack then resizes the window to its components'
	 * preferred sizes.
	 */
	public BrandGroupFrame() {
		this.setBounds(0, 0, 600, 400);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Binds the frame to the BrandGroup entity, with BG_ID as master key and BRAND_ID as the key
	 * of detail rows. It returns null, so prepared has nothing to apply.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = BrandGroup.class;
		this.keyColumns = new String[] { "BG_ID" };
		detailKeyColumns.put(detailDataSet, new String[] { "BRAND_ID" });
		return null;
	}

	protected void prepared(Object data) {
	}

	/**
	 * Sets the four privilege flags from the BRAND_GROUP_VIEW, ADD, MODIFY and DELETE codes, each
	 * checked against Global.UNKNOWN_ID with one shared holder.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder vh = new VariantHolder();
		this.canView = SysUserPaHelper
				.validate(null, "BRAND_GROUP_VIEW", Global.UNKNOWN_ID, vh);
		this.canInsert = SysUserPaHelper.validate(null, "BRAND_GROUP_ADD",
				Global.UNKNOWN_ID, vh);
		this.canModify = SysUserPaHelper.validate(null, "BRAND_GROUP_MODIFY",
				Global.UNKNOWN_ID, vh);
		this.canDelete = SysUserPaHelper.validate(null, "BRAND_GROUP_DELETE",
				Global.UNKNOWN_ID, vh);
	}

	/**
	 * Rejects a master row whose BG_ID or BG_NAME is an empty string, checking the id first. The
	 * exception carries the matching text field.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow originalRow)
			throws Exception {
		if (row.getString("BG_ID").length() == 0) {
			throw new ColumnRequiredException(
					row.getColumn("BG_ID"), bgIdField);
		}
		if (row.getString("BG_NAME").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("BG_NAME"), bgNameField);
		}
	}

	/**
	 * Applies only to rows of detailDataSet and requires a non-empty BRAND_ID, reporting the
	 * detail table as the place of the error.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow row,
			ReadRow originalRow) throws Exception {
		if (dataSet == detailDataSet
				&& row.getString("BRAND_ID").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("BRAND_ID"), detailTable);
		}
	}

	/**
	 * Component initialization.
	 * 
	 * @throws java.lang.Exception
	 */
	private void initComponents() throws Exception {
		// In the master columns, OPR_ID is hidden, and the operator code and name come from the
		// OPR model and are shown read-only below.
		Column column0 = new Column();
		column0.setModel("BG.BG_ID");
		Column column1 = new Column();
		column1.setModel("BG.BG_NAME");
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("BG.OPR_ID");
		Column column3 = new Column();
		column3.setModel("OPR.OPR_CODE");
		Column column4 = new Column();
		column4.setModel("OPR.OPR_NAME");
		Column column5 = new Column();
		column5.setModel("BG.UPD_TIME");
		masterDataSet.setColumns(new Column[] { column0, column1, column2,
				column3, column4, column5 });
		// BRAND_ID gets a custom editor, which opens the brand selector, and a change listener,
		// which resolves the typed or picked id into BRAND_NAME. BRAND_NAME itself cannot be
		// edited.
		Column column6 = new Column();
		column6.setModel("BG_DTL.BRAND_ID");
		column6.setCustomEditable(true);
		column6.addColumnCustomEditListener(new DetailDataSetBrandIdColumnCustomEditListener());
		column6.addColumnChangeListener(new DetailDataSetBrandIdColumnChangeListener());
		Column column7 = new Column();
		column7.setModel("BRAND.BRAND_NAME");
		column7.setEditable(false);
		detailDataSet.setColumns(new Column[] { column6, column7 });
		this.setTitle(DataModel.getDefault().getCaption("BG"));
		// Preferred sizes are multiples of the table row height; for example, the list pane is 10
		// row heights wide and 15 tall.
		this.listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 10, listTable.getRowHeight() * 15));
		this.detailPane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 15, detailTable.getRowHeight() * 15));
		// Content sits in rows 0, 2 and 4, each followed by a 5-pixel spacer row. Columns 1 and 4
		// hold labels, and columns 2 and 5 hold fields that share extra width through weight 1.0.
		// Columns 0, 3 and 6 are 5-pixel margins.
		java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		masterPanel.setLayout(gridBagLayout);
		bgIdLabel = new JLabel();
		// Only the id and name labels get the active caption colour; these are the two fields
		// validateMaster requires.
		bgIdLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel
				.add(
						bgIdLabel,
						new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		bgIdLabel.setText(DataModel.getDefault().getLabel(
				"BG.BG_ID"));
		bgIdField = new JdbTextField();
		bgIdField.setColumns(15);
		masterPanel
				.add(
						bgIdField,
						new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		bgIdField.setDataSet(masterDataSet);
		bgIdField.setColumnName("BG_ID");
		bgNameLabel = new JLabel();
		bgNameLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel
				.add(
						bgNameLabel,
						new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		bgNameLabel.setText(DataModel.getDefault().getLabel(
				"BG.BG_NAME"));
		bgNameField = new JdbTextField();
		bgNameField.setColumns(15);
		masterPanel
				.add(
						bgNameField,
						new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		bgNameField.setDataSet(masterDataSet);
		bgNameField.setColumnName("BG_NAME");
		oprCodeLabel = new JLabel();
		masterPanel
				.add(
						oprCodeLabel,
						new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		oprCodeLabel.setText(DataModel.getDefault().getLabel(
				"OPR.OPR_CODE"));
		oprCodeField = new JdbTextField();
		masterPanel
				.add(
						oprCodeField,
						new java.awt.GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		oprCodeField.setDataSet(masterDataSet);
		oprCodeField.setColumnName("OPR_CODE");
		// Operator code, name and update time are bound to the master data set but made
		// non-editable, so they only display values.
		oprCodeField.setEditable(false);
		oprNameLabel = new JLabel();
		masterPanel
				.add(
						oprNameLabel,
						new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setText(DataModel.getDefault().getLabel(
				"OPR.OPR_NAME"));
		oprNameField = new JdbTextField();
		oprNameField.setEditable(false);
		oprNameField.setDataSet(masterDataSet);
		oprNameField.setColumnName("OPR_NAME");
		masterPanel
				.add(
						oprNameField,
						new java.awt.GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));

		updTimeLabel = new JLabel();
		masterPanel
				.add(
						updTimeLabel,
						new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		updTimeLabel.setText(DataModel.getDefault().getLabel(
				"BG.UPD_TIME"));
		updTimeField = new JdbTextField();
		masterPanel
				.add(
						updTimeField,
						new java.awt.GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
		updTimeField.setDataSet(masterDataSet);
		updTimeField.setColumnName("UPD_TIME");
		updTimeField.setEditable(false);
	}

	/**
	 * Attaches a picker to the OPR_CODE query condition that opens the personnel selector for the
	 * owner id held in the consumer environment.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_CODE", }, new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> valueHolder) {
				Object value = null;
				String name = conditionItem.name;
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID");
				RecordSet rs;
				if (name.equals("OPR_CODE")
						&& (rs = SysOwnerPersonnelSelectDialog.select(
								BrandGroupFrame.this, ownerId, "US", null,
								true, true)) != null) {
					// Several picked people give a String array of their PRSNL_CODE values, and
					// one gives a single String; for example, picking two people yields a
					// two-element array.
					int count = rs.recordCount();
					if (count > 1) {
						String[] codes = new String[count];
						for (int i = 0; i < count; i++)
							codes[i] = rs.getRecord(i).getField("PRSNL_CODE")
									.getString();
						value = codes;
					} else
						value = rs.getRecord(0).getField("PRSNL_CODE")
								.getString();
				}
				// A cancelled selector leaves value null, so the holder keeps its old value and
				// false is returned.
				if (value != null)
					valueHolder.value = value;
				return (value != null);
			}
		});
	}

	/**
	 * Custom editor for BRAND_ID: it opens the brand selector with false as the last argument and
	 * keeps the first returned record in brandRecord. It returns that record's id as a string
	 * Variant, or null when nothing was chosen.
	 */
	private class DetailDataSetBrandIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			BrandFrame brandFrame = new BrandFrame();
			if ((rs = brandFrame.select(BrandGroupFrame.this, null, false)) != null) {
				brandRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(brandRecord.getField("BRAND_ID").getString());
				return v;
			}
			return null;
		}
	}

	private class DetailDataSetBrandIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Resolves a new BRAND_ID value. An empty string becomes null in both BRAND_ID and
		 * BRAND_NAME. Otherwise brandRecord is reused when it carries the same id; if not, the
		 * Brand service is asked for the id and the first returned record is used.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("BRAND_ID");
				dataSet.setAssignedNull("BRAND_NAME");
			} else {
				if (brandRecord == null
						|| !brandRecord.getField("BRAND_ID").getString()
								.equals(newValue.getString())) {
					Brand brandStub = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Brand.class);
					VariantHolder output = new VariantHolder();
					output.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					// A false result from get becomes an exception with the server message. Any
					// failure, this one included, is rethrown as a DataAwareException tied to the
					// column and the detail table.
					try {
						if (!brandStub.get(newValue.getString(), output,
								messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						brandRecord = ((RecordSet) output.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column,
								detailTable);
					}
				}
				// BRAND_ID is rewritten from the record and BRAND_NAME is filled. brandRecord is
				// then cleared so an earlier pick cannot match a later typed id.
				dataSet.setString("BRAND_ID", brandRecord
						.getField("BRAND_ID").getString());
				dataSet.setString("BRAND_NAME", brandRecord
						.getField("BRAND_NAME").getString());
				brandRecord = null;
			}
		}
	}
}
