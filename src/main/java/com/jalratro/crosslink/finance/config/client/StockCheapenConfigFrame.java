/*
 * Screen for editing one grid of StockCheapenConfig rows, each holding a product category, a from
 * and to date and a rate, on top of SingleDataSetFrame. The constructor builds the six columns and
 * then adds an edit listener that stamps UNIT_ID from the session on every inserted row.
 * prepareData gives the base frame the entity interface and the key and unique columns.
 * checkPrivileges sets the view, add, modify and delete flags. validateData demands a category and
 * a rate. A category id is either picked in ProductCategoryFrame or typed, and it is then checked
 * against the remote ProductCategory service, which also fills in the name.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.intf.StockCheapenConfig;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class StockCheapenConfigFrame extends SingleDataSetFrame {


	public StockCheapenConfigFrame() {
		this.advancedFilterModeEnabled = false;
		setBounds(0, 0, 500, 375);
		// Column setup failures are only printed, so the frame is still packed and the edit
		// listener is still added.
		try {
			initColumns();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();

		// Added after the columns exist, because it writes UNIT_ID into each newly inserted row.
		dataSet.addEditListener(new DataSetEditListener());
	}

	private void initColumns() throws Exception {
		this.setTitle(DataModel.getDefault().getCaption("STK_CHP_CFG"));

		Column colUnitId = new Column();
		// Hidden from the grid; its value comes from the insert listener, not from the user.
		colUnitId.setVisible(0);
		colUnitId.setModel("STK_CHP_CFG.UNIT_ID");

		Column colProdCatId = new Column();
		colProdCatId.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		colProdCatId.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		// Turns on the lookup editor, whose customEdit opens the category picker.
		colProdCatId.setCustomEditable(true);
		// The three highlighted headers are the same columns named in uniqueColumns.
		colProdCatId.setHeaderForeground(SystemColor.activeCaption);
		colProdCatId.setModel("STK_CHP_CFG.PROD_CAT_ID");

		Column colProdCatName = new Column();
		// Read-only because the category id listener fills it from the server lookup.
		colProdCatName.setEditable(false);
		colProdCatName.setModel("PROD_CAT.PROD_CAT_NAME");

		Column colFromDate = new Column();
		colFromDate.setHeaderForeground(SystemColor.activeCaption);
		colFromDate.setModel("STK_CHP_CFG.FROM_DATE");

		Column colToDate = new Column();
		colToDate.setHeaderForeground(SystemColor.activeCaption);
		colToDate.setModel("STK_CHP_CFG.TO_DATE");

		Column colChpRate = new Column();
		// The rate listener keeps a typed rate between zero and one.
		colChpRate.setColumnName("CHP_RATE");
		colChpRate.setModel("STK_CHP_CFG.CHP_RATE");
		colChpRate.addColumnChangeListener(new DataSetChpRateColumnChangeListener());

		dataSet.setColumns(new Column[] {colUnitId, colProdCatId, colProdCatName, colFromDate, colToDate, colChpRate});

		// Sized in row heights: with 16-pixel rows the pane asks for 400 by 240 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
			listTable.getRowHeight() * 15));
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = StockCheapenConfig.class;
		keyColumns = new String[] {"UNIT_ID", "PROD_CAT_ID", "FROM_DATE", "TO_DATE"};
		// Same as the key but without UNIT_ID, so rows are distinguished by category and date
		// range.
		uniqueColumns = new String[] {"PROD_CAT_ID", "FROM_DATE", "TO_DATE"};
		return null;
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder reason = new VariantHolder();
		// One reason holder is shared by all four checks, and only the boolean results are stored.
		canView = SysUserPaHelper.validate(null, "STOCK_CHEAPEN_CONFIG_VIEW", Global.UNKNOWN_ID, reason);
		canInsert = SysUserPaHelper.validate(null, "STOCK_CHEAPEN_CONFIG_ADD", Global.UNKNOWN_ID, reason);
		canModify = SysUserPaHelper.validate(null, "STOCK_CHEAPEN_CONFIG_MODIFY", Global.UNKNOWN_ID, reason);
		canDelete = SysUserPaHelper.validate(null, "STOCK_CHEAPEN_CONFIG_DELETE", Global.UNKNOWN_ID, reason);
	}

	@Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// Category is tested before rate, so a row missing both reports only the category.
		if (row.getString("PROD_CAT_ID").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PROD_CAT_ID"),
				listTable);
		} else if (row.isNull("CHP_RATE")) {
			throw new ColumnRequiredException(row.getColumn("CHP_RATE"), listTable);
		}
	}

	private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet ds, Column column, Variant newValue) {
			// While loading is set, incoming values pass through with no remote lookup.
			if (loading) {
				return;
			}

			// Blank input becomes null and clears both id and name, so no old name is left beside
			// an empty id.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				ds.setAssignedNull("PROD_CAT_ID");
				ds.setAssignedNull("PROD_CAT_NAME");
			} else {
				// Validate newValue, retrieve database and reset data
				ProductCategory shared = new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(ProductCategory.class);
				VariantHolder rs = new VariantHolder();
				rs.value = new TransientRecordSet();
				VariantHolder msg = new VariantHolder();
				try {
					// A false result is turned into an exception carrying the message the service
					// returned.
					if (!shared.get(newValue.getString(), rs, msg)) {
						throw new Exception((String) msg.value);
					}
					RecordSet dbrs = (RecordSet) rs.value;

					// If database validation succeeded, reset data
					ds.setString("PROD_CAT_ID", dbrs.getRecord(0).getField("PROD_CAT_ID").getString());
					ds.setString("PROD_CAT_NAME", dbrs.getRecord(0).getField("PROD_CAT_NAME").getString());
				} catch (Exception e) {
					// Any lookup or remote failure is rethrown as a DataAwareException tied to
					// this column and the table.
					throw new DataAwareException(1004, e.getMessage(), column, listTable);
				}
			}
		}
	}

	private class DataSetChpRateColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
			BigDecimal chpRate = newValue.getBigDecimal();

			// Out-of-range rates are clamped, not rejected: -0.2 becomes 0, 1.5 becomes 1, and
			// 0.35 is kept.
			if (chpRate.compareTo(BigDecimal.ZERO) < 0) {
				newValue.setBigDecimal(BigDecimal.ZERO);
			} else if (chpRate.compareTo(BigDecimal.ONE) > 0) {
				newValue.setBigDecimal(BigDecimal.ONE);
			}
		}
	}

	private class DataSetEditListener extends EditAdapter {

		@Override
		public void inserted(DataSet ds) {
			// Each inserted row takes UNIT_ID from the consumer's OWNER_ID setting, cast to
			// BigDecimal.
			ds.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		}
	}

	private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs;
			ProductCategoryFrame frame = new ProductCategoryFrame();
			// When the picker returns null, null is returned here as well.
			if ((rs = frame.select(StockCheapenConfigFrame.this, true, false)) != null) {
				Variant v = new Variant(16);
				// Only the first selected record's id is returned; the name is filled when that id
				// goes through the change listener.
				v.setString(rs.getRecord(0).getField("PROD_CAT_ID").getString());
				return v;
			}
			return null;
		}
	}
}
