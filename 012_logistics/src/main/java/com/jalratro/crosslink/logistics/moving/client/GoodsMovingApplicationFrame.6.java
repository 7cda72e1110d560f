package com.jalratro.crosslink.logistics.moving.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GoodsMovingApplicationFrame
extends MasterDetailFrame {
    private JPanel bxiAssisInputPanel;
    private JCheckBox autoCheckBox;
    private JdbTable boxTable;
    private JButton boxApplyButton;
    private JButton boxCancelButton;
    private JCheckBox assisInputCheckBox;
    private LocationInputPanel detailLocPanel;
    private JCheckBox boxAssisCheckBox;
    private JPanel boxAssisInputPanel;
    private LocationInputPanel boxLocPanel;
    private LocationInputPanel boxLocationPanel;
    private StorageDataSet boxDataSet;
    private TdDataSet bxiTdDataSet;
    private Record prodRecord = null;
    private Record locationRecord = null;
    private Record specRecord = null;
    private RecordSet boxDetailRecords = null;
    private Record boxRecord = null;
    private boolean bulkBxiEnabled = true;
    private AbolishAction abolishAction = new AbolishAction();


	protected boolean beforeSave() {
		boolean assorted;
		// For inbound moves (MV_DIR "I") the target stock form decides; for any other direction
		// the source form does. Non-short-circuit "|" evaluates both comparisons, which has no
		// side effect here.
		if (masterDataSet.getString("MV_DIR").equals("I")) {
			assorted = StockForm.ASSORTED.equals(masterDataSet
					.getString("TO_STK_FORM"))
					| StockForm.ASSORTED_BOXED.equals(masterDataSet
							.getString("TO_STK_FORM"));
		} else {
			assorted = StockForm.ASSORTED.equals(masterDataSet
					.getString("FROM_STK_FORM"))
					| StockForm.ASSORTED_BOXED.equals(masterDataSet
							.getString("FROM_STK_FORM"));
		}

		if (assorted) {
			boolean wasAssorted = true;

			// Bit 2 of the status is tested before looking at original values; when it is clear,
			// wasAssorted stays true and the detail set is only reset rather than emptied.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow oldRecord = new DataRow(masterDataSet);
				// The original column values are read into oldRecord, yet the checks below read
				// masterDataSet again, so wasAssorted is computed from the current row's
				// opposite-direction stock form, not from the saved values.
				masterDataSet.getOriginalRow(masterDataSet, oldRecord);

				if (masterDataSet.getString("MV_DIR").equals("I")) {
					wasAssorted = StockForm.ASSORTED.equals(masterDataSet
							.getString("FROM_STK_FORM"))
							| StockForm.ASSORTED_BOXED.equals(masterDataSet
									.getString("FROM_STK_FORM"));
				} else {
					wasAssorted = StockForm.ASSORTED.equals(masterDataSet
							.getString("TO_STK_FORM"))
							| StockForm.ASSORTED_BOXED.equals(masterDataSet
									.getString("TO_STK_FORM"));
				}
			}

			// When the previous form was also assorted, reset() discards pending detail edits;
			// otherwise every detail row is deleted before the box-item deltas are merged back in.
			if (wasAssorted) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}

			HashMap columnMap = new HashMap();

			columnMap.put("LINE_NUM", "ROW_NUM");

			// Regenerates detail QTY rows from the box-item grid: QTY is multiplied by BOX and
			// grouped on product, color, spec, location and edition, with LINE_NUM written from
			// ROW_NUM.
			DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet,
					new String[] { "QTY" }, new String[] { "BOX" },
					detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID",
							"SPEC_ID", "LOC_ID", "EDITION" }, new String[] {
							"PROD_ID", "PROD_CODE", "LOC_ID" },
					new String[] { "QTY" }, columnMap);
		}
		// Save always proceeds; this hook only rebuilds detail rows and never vetoes.
		return true;
	}
	@Override
	protected void afterRefresh() {
		super.afterRefresh();
		// Location panels are scoped to the document's warehouse, so they are updated only when a
		// master row exists with a warehouse set.
		if(!masterDataSet.isEmpty() && !masterDataSet.isNull("WAREH_ID")){
			BigDecimal wasehId=masterDataSet.getBigDecimal("WAREH_ID");
			detailLocPanel.setWarehouseId(wasehId);
			boxLocationPanel.setWarehouseId(wasehId);			
			boxLocPanel.setWarehouseId(wasehId);			
		}
	}

	private class BoxAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			boxAssisInputPanel.setVisible(boxAssisCheckBox.isSelected());

		}

	}

	private class BoxClearAction extends AbstractAction {

		BoxClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!java.beans.Beans.isDesignTime()) {

				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										("com/jalratro/workbench/resources"
												+ "/buttons/clearDetail.png"))));

			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			boxDataSet.deleteAllRows();
		}
	}

	private class BoxDataSetBoxCodeColumnChangeListener
			extends ColumnChangeAdapter {

		/**
		 * An empty box code clears every box-derived column; a nonempty one loads the box and, for
		 * outbound moves, its current location in this warehouse.
		 */
		public void validate(DataSet dataSet, Column column, final Variant value)
				throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(1);

				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("EGN_STR");
				// Location is cleared only for outbound moves, since only outbound rows take their
				// location from the box lookup below.
				if (masterDataSet.getString("MV_DIR").equals("O")) {
					dataSet.setAssignedNull("LOC_ID");
					dataSet.setAssignedNull("LOC_NUM");
					dataSet.setAssignedNull("LOC_NAME");
				}
			} else {
				try {

					Box proxy = (Box) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Box.class);

					VariantHolder rs = new VariantHolder();

					// Three slots: box header, box lines, and one left empty
					rs.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), null };

					VariantHolder msg = new VariantHolder();

					if (!proxy.get(value.getString(), rs, msg)) {
						throw new RemoteException((String) msg.value);
					}

					// Only the first header record is used; an empty result set will throw here
					// rather than in proxy.get.
					boxRecord = ((RecordSet[]) rs.value)[0].getRecord(0);
					boxDetailRecords = ((RecordSet[]) rs.value)[1];

					if (masterDataSet.getString("MV_DIR").equals("O")) {
						BoxedStock proxy_loc = (BoxedStock) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(BoxedStock.class);

						rs.value = new TransientRecordSet();

						if (!proxy_loc.getLocation(masterDataSet
								.getBigDecimal("WAREH_ID"), value.getString(),
								rs, msg)) {
							// The location lookup failure surfaces as a plain Exception, unlike
							// the box lookup above which raises RemoteException.
							throw new Exception((String) msg.value);
						}
						dataSet.setBigDecimal("LOC_ID",
								((RecordSet) rs.value).getRecord(0).getField(
										"LOC_ID").getNumber());
						dataSet.setString("LOC_NUM", ((RecordSet) rs.value)
								.getRecord(0).getField("LOC_NUM").getString());
						dataSet.setString("LOC_NAME", ((RecordSet) rs.value)
								.getRecord(0).getField("LOC_NAME").getString());
					}

					dataSet.setString("BXI_ENABLED", boxRecord.getField(
							"BXI_ENABLED").getString());
					dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setBigDecimal("COLOR_ID", boxRecord.getField(
							"COLOR_ID").getNumber());
					if (!boxRecord.getField("SAT_ID").isNull()) {
						dataSet.setBigDecimal("SAT_ID", boxRecord.getField(
								"SAT_ID").getNumber());
					}
					dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR")
							.getString());

				} finally {
					if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
						boxRecord = null;
					}
				}
			}
		}
	}

	private class BoxDataSetBoxColumnChangeListener
			extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Box counts are restricted to +1 or -1; any other value, including 0 or 2, is
			// overwritten with 1.
			BigDecimal _value = value.getBigDecimal();

			if ((_value.compareTo(BigDecimal.ONE) != 0)
					&& (_value.compareTo(BigDecimal.ONE.negate()) != 0)) {
				dataSet.setBigDecimal(column.getColumnName(), BigDecimal.ONE);
			}
		}
	}

	private class BoxDataSetEditListener extends EditAdapter {

		/**
		 * Before a box row is removed, its contents are backed out of the box-item grid (only when
		 * item-level tracking is enabled) and of the detail rows, using the row's location values
		 * as the match keys.
		 */
		public void deleting(DataSet dataSet) throws Exception {
			String[] lc = { "LOC_ID", "LOC_NUM", "LOC_NAME" };
			Object[] lv = {
					dataSet.getBigDecimal("LOC_ID"),
					dataSet.getString("LOC_NUM"),
					dataSet.getString("LOC_NAME") };
			if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
				BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
						bxiTdDataSet, "BOX", new String[] { "PROD_CLS_ID",
								"COLOR_ID", "EGN_STR", "LOC_ID" }, lc, lv,
						null);
			}
			BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
					detailDataSet, "QTY", new String[] { "PROD_ID", "LOC_ID" },
					lc, lv, null);
		}

	}

	private class BoxDataSetLocNumColumnChangeListener
			extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NAME");
			} else {
				// locationRecord is reused when a pick dialog already fetched the same LOC_NUM,
				// avoiding a second remote lookup; it is cleared after use so a later typed value
				// is always looked up again.
				if ((locationRecord == null)
						|| !locationRecord.getField("LOC_NUM").getString()
								.equals(value.getString())) {
					Location proxy = (Location) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);

					VariantHolder rs = new VariantHolder();

					rs.value = new TransientRecordSet();

					VariantHolder msg = new VariantHolder();

					try {
						if (!proxy.get(masterDataSet.getBigDecimal("WAREH_ID"),
								value.getString(), rs, msg)) {
							throw new Exception((String) msg.value);
						}

						locationRecord = ((RecordSet) rs.value).getRecord(0);
					} catch (Exception e) {
						// Wrapping as DataAwareException ties the error to this column and
						// boxTable so the grid can focus the bad cell.
						throw new DataAwareException(
								1004,
								e.getMessage(), column, boxTable);
					}
				}

				dataSet.setBigDecimal("LOC_ID", locationRecord.getField(
						"LOC_ID").getNumber());
				dataSet.setString("LOC_NAME", locationRecord.getField(
						"LOC_NAME").getString());

				locationRecord = null;
			}

		}

	}

	private class BoxDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			if ((rs = LocationSelectDialog.select(
					GoodsMovingApplicationFrame.this, masterDataSet
							.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
				// Stored so the validate listener can skip the remote lookup for this same
				// location number.
				locationRecord = rs.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(rs.getRecord(0).getField("LOC_NUM")
						.getString());

				return variant;
			}

			return null;
		}
	}

	private class BoxDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			showDetailStatus();
			// Any navigation re-enables editing of the box code, which may have been locked for a
			// previous row.
			boxDataSet.getColumn("BOX_CODE").setEditable(true);
			if (boxApplyButton.isEnabled()) {
				boxCancelButton.setEnabled(true);
			}

		}
	}

	private class BoxDeleteAction extends AbstractAction {

		BoxDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench"
										+ "/resources/buttons/"
										+ "deleteDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			boxDataSet.deleteRow();
		}
	}

	private class BoxNewAction extends AbstractAction {

		BoxNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!java.beans.Beans.isDesignTime()) {

				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench"
										+ "/resources/buttons/"
										+ "addDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				boxDataSet.insertRow(false);
			} catch (DataSetException dse) {
				// When exception listeners are registered the error is shown through them instead
				// of propagating; otherwise it is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(
									boxDataSet, boxTable, dse));

					return;
				}

				throw dse;
			}
		}
	}

	private class BxiAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			bxiAssisInputPanel.setVisible(autoCheckBox.isSelected());
		}
	}

	private class BxiBatchAction extends AbstractAction {

		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench"
										+ "/resources/buttons/"
										+ "batchDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			HashMap settings = new HashMap();

			settings.put("BULK_BXI_ENABLED", bulkBxiEnabled);

			RecordSet rs;

			if ((rs = ProductBxiSelectDialog.select(
					GoodsMovingApplicationFrame.this, null, settings, true,
					false)) != null) {
				// An untouched new row (no product class yet) is discarded instead of posted, so
				// it does not fail validation or leave an empty line before the batch is appended.
				if (bxiTdDataSet.isEditingNewRow()
						&& bxiTdDataSet.isNull("PROD_CLS_ID")) {
					bxiTdDataSet.cancel();
				} else {
					bxiTdDataSet.post();
				}
				bxiTdDataSet.last();

				for (int i = 0; i < rs.recordCount(); i++) {
					prodRecord = rs.getRecord(i);

					// Fields are read before insertRow because inserting can fire listeners that
					// replace prodRecord.
					String prodClsCode = prodRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal colorId = prodRecord.getField("COLOR_ID")
							.getNumber();
					String edition = prodRecord.getField("EDITION").getString();
					String egnStr = prodRecord.getField("EGN_STR").getString();
					String satNum = prodRecord.getField("SAT_NUM").getString();
					String blkSpecNum = prodRecord.getField("BLK_SPEC_NUM")
							.getString();

					bxiTdDataSet.insertRow(false);
					prodRecord = rs.getRecord(i);
					bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiTdDataSet.setString("EDITION", edition);
					bxiTdDataSet.setString("EGN_STR", egnStr);
					// Size comes from, in order of preference, a single size number, then a block
					// spec number, then the eigen string spread across QTY columns.
					if (satNum.length() > 0) {
						bxiTdDataSet.setString("SAT_NUM", satNum);
					} else if(blkSpecNum.length() > 0){
						bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					} else {
						SpecHelper.fillInEigenString(egnStr, bxiTdDataSet,
								"QTY", true);
					}
					// Each inserted line starts as one box, within the +1/-1 range enforced for
					// box counts.
					bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					bxiTdDataSet.post();
				}
			}
		}
	}

	private class BxiClearAction extends AbstractAction {

		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!java.beans.Beans.isDesignTime()) {

				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										("com/jalratro/workbench/resources"
												+ "/buttons/clearDetail.png"))));

			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			bxiTdDataSet.deleteAllRows();
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			if ((rs = SpecInProductSelectDialog.select(
					GoodsMovingApplicationFrame.this, dataSet
							.getBigDecimal("PROD_CLS_ID"), false)) != null) {
				specRecord = rs.getRecord(0);

				Variant variant = new Variant(16);

				variant.setString(rs.getRecord(0).getField("SPEC_NUM")
						.getString());

				return variant;
			}

			return null;
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			// Color and edition editing in the box-item grid reuse the detail set's listeners, so
			// both grids validate and pick values the same way.
			return detailDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener
			extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(dataSet, column, value);
		}
	}

	private class BxiDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("EDITION")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption(
					"ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolishing continues only when the confirm dialog returns 0; any other answer,
			// including closing it, cancels.
			if (JOptionPane.showConfirmDialog(
					GoodsMovingApplicationFrame.this, MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel
									.getDefault()
									.getCaption(
											"GMA")),
					GoodsMovingApplicationFrame.this.getTitle(),
					0, 3) != 0) {
				return;
			}

			invokeAction(abolishAction);
		}
	}
}
