package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
	private static ResourceBundle resources = ResourceBundle.getBundle(PurchaseApplicationAllocatingFrame.class.getPackage().getName() + ".Res");

	private JPanel contentPanel;
	private JPanel topPanel;
	private TableScrollPane tableScrollPane;
	private JdbTable allocTable;
	private DataSetFilterPanel filterPanel;
	private JCheckBox autoCheckBox;
	private JCheckBox allocCheckBox;
	private JCheckBox allocateNewCheckBox;
	private JCheckBox prodCheckBox;
	private JCheckBox puaCheck;
	private JCheckBox mfrAsVenderCheck;

	private boolean batchAllocating = false;
	private boolean venderMode = false;

	private boolean suppressEvents = false;

	private StorageDataSet allocDetailDataSet;

	private StorageDataSet destDataSet;

	private HashMap<String, ArrayList<String>> columnsByTable;

	private StorageDataSet allocationData;

	private RecordSet[] recordSets;

	private StorageDataSet allocDataSet2;

	private boolean initialized = false;
	private boolean allocating = false;
	private boolean busy = false;

	/** 供应商分配数量变化监听器 */
	private class DlpDtlDataSetAllocQtyColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (suppressEvents || newValue == null)
				return;
			// A local copy is used so that the matching disableEditing call in finally runs even
			// if the field changes during the handler.
			boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
			if (!initialized)
				enableEditing();
			boolean allocInited = allocCheckBox.isSelected();
			// A selected allocCheckBox is switched off by a simulated click, so its own listeners
			// run as they would for a user click.
			if (allocInited)
				allocCheckBox.doClick();

			// Events stay suppressed while allocDataSet2 is written, so its listeners do not call
			// updateActionStates partway through. The previous value is restored in the finally
			// block, which keeps nested calls working.
			Boolean orig = suppressEvents;
			suppressEvents = true;

			try {
				DataSet dlpDtl = dataSet;
				StorageDataSet product = allocDataSet2;
				String[] keys = new String[] { "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_ID" };
				DataRow dr = new DataRow(product, keys);

				dr.setBigDecimal("UNIT_ID", dlpDtl.getBigDecimal("UNIT_ID"));
				dr.setString("PUA_NUM", dlpDtl.getString("PUA_NUM"));
				dr.setString("JOB_DOC_NUM", dlpDtl.getString("JOB_DOC_NUM"));
				dr.setBigDecimal("PROD_ID", dlpDtl.getBigDecimal("PROD_ID"));

				// The lookup is on unit, application, document and product. Only one allocation
				// row exists per combination, and a repeat edit overwrites its QTY.
				boolean result = product.locate(dr, 32);
				// A zero quantity deletes the matching allocation row and never inserts an empty
				// one.
				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					if (result)
						product.deleteRow(); // 如果数量是0则从分配数据集中删除
				} else {
					if (!result) {
						product.insertRow(false);
						dlpDtl.copyTo(product);

						// 分配时jobDocNum改用原单据号
						product.setString("JOB_DOC_NUM", destDataSet.getString("JOB_DOC_NUM"));

						if (venderMode) {
							product.setBigDecimal("VENDER_ID", destDataSet.getBigDecimal("VENDER_ID"));
							product.setString("VENDER_NUM", destDataSet.getString("VENDER_NUM"));
							product.setString("VENDER_NAME", destDataSet.getString("VENDER_NAME"));
						} else {
							product.setBigDecimal("VENDER_ID", allocDetailDataSet.getBigDecimal("VENDER_ID"));
							product.setString("VENDER_NUM", allocDetailDataSet.getString("VENDER_NUM"));
							product.setString("VENDER_NAME", allocDetailDataSet.getString("VENDER_NAME"));
						}
						product.setString("END_UNIT_CODE", destDataSet.getString("END_UNIT_CODE"));

						product.setString("PUC_TYPE", destDataSet.getString("PUC_TYPE"));
					}

					product.setBigDecimal("QTY", newValue.getBigDecimal());

					// Manufacturer-as-vendor is applied last on every post, so it overrides
					// whichever vendor the insert branch set.
					if (mfrAsVenderCheck.isSelected()) {
						product.setBigDecimal("VENDER_ID", product.getBigDecimal("MFR_ID"));
						product.setString("VENDER_NUM", product.getString("MFR_CODE"));
						product.setString("VENDER_NAME", product.getString("MFR_NAME"));
					}
					product.post();
				}
			} finally {
				suppressEvents = orig;
				updateActionStates();

				if (!initialized)
					disableEditing();
			}
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException {
			// An unchanged value returns early, so an edit that changes nothing never touches the
			// shared ALLOC_QTY total.
			if (suppressEvents || newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("ALLOC_QTY")) == 0)
				return;
			boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
			if (!initialized)
				enableEditing();

			try {
				if (!newValue.isNull())
					newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));

				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("DLP_DTL.ALLOC_QTY"), BigDecimal.ZERO));

				// 以下用来判断分配数量不能超出单据数量
				DataRow dr = new DataRow(destDataSet, "JOB_DOC_NUM");
				dr.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM"));
				destDataSet.locate(dr, 32);
				// A missing PUC_TYPE, or a missing vendor in vendor mode, only shows a message and
				// returns. The edit is not vetoed and the shared total is not updated.
				if (destDataSet.isNull("PUC_TYPE")) {
					JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this,
							MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("PUC_TYPE.PUC_TYPE")), getTitle(),
							0);
					return;
				} else {
					if (venderMode && destDataSet.isNull("VENDER_NUM")) {
						JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this,
								MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), getTitle(),
								0);
						return;
					}
				}

				// The match ignores JOB_DOC_NUM, so every destination document with the same unit,
				// application and product draws from one TASK_QTY pool.
				int row = recordSets[0].locate(0, new String[] { "UNIT_ID", "PUA_NUM", "PROD_ID" },
						new Object[] { dataSet.getBigDecimal("UNIT_ID"), dataSet.getString("PUA_NUM"), dataSet.getBigDecimal("PROD_ID") }, 0);
				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					// Setting a row to zero takes its old amount back out of the shared total
					// without any limit check.
					recordSets[0].getRecord(row).getField("ALLOC_QTY").setNumber(recordSets[0].getRecord(row).getField("ALLOC_QTY").getNumber().subtract(dataSet.getBigDecimal("ALLOC_QTY"))); // 先回退本次编辑的产品数量
				} else {

					// Available is TASK_QTY minus the running ALLOC_QTY total, which still
					// includes this row's old value. Example: task 10, total allocated 6 with this
					// row at 2, so available is 4. Raising this row to 5 uses 3 more, which is
					// allowed.
					BigDecimal qtyAvailable = recordSets[0].getRecord(row).getField("TASK_QTY").getNumber().subtract(recordSets[0].getRecord(row).getField("ALLOC_QTY").getNumber()); // 当前可用数=原数量-已使用分配数（未扣除本次编辑数量）

					// Only the change from this row's current ALLOC_QTY is checked against the
					// remainder, so lowering a row gives a negative value and always passes the
					// first test.
					BigDecimal qtyUsed = newValue.getBigDecimal().subtract(dataSet.getBigDecimal("ALLOC_QTY")); // 本次编辑使用的分配数量
					// The second test also caps one row at its own TASK_QTY, even when other rows
					// leave room in the shared total.
					if (qtyUsed.compareTo(qtyAvailable) > 0 || newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_QTY")) > 0)
						throw new DataSetException(resources.getString("MSG_ALLOC_QTY_EXCEEDS_LIMIT"));
					// The shared total in recordSets[0] is updated during validation, before the
					// new value is posted. A later rejection of the edit would leave the total
					// already changed.
					recordSets[0].getRecord(row).getField("ALLOC_QTY").setNumber(recordSets[0].getRecord(row).getField("ALLOC_QTY").getNumber().add(qtyUsed));// 扣除本次使用数量
				}
			} finally {
				if (!initialized)
					disableEditing();
			}
		}
	}

	/** 供应商分配数据集行过滤监听器 */
	private class DlpDtlDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
			if (!initialized)
				enableEditing();

			// While allocating, every row passes. Otherwise a row must pass the filter panel, and
			// each selected box adds its own condition, all compared with the current
			// allocationData row.
			boolean match = allocating || (filterPanel.match(row)
					&& (!puaCheck.isSelected() && !prodCheckBox.isSelected() && !allocateNewCheckBox.isSelected() || (!puaCheck.isSelected() || row.getString("PUA_NUM").equals(allocationData.getString("PUA_NUM"))
							&& row.getBigDecimal("UNIT_ID").compareTo(allocationData.getBigDecimal("UNIT_ID")) == 0)
							&& (!prodCheckBox.isSelected() || (autoCheckBox.isSelected() ? row.getBigDecimal("PROD_CLS_ID").compareTo(allocationData.getBigDecimal("PROD_CLS_ID")) == 0
									: row.getBigDecimal("PROD_ID").compareTo(allocationData.getBigDecimal("PROD_ID")) == 0))
							&& (!allocateNewCheckBox.isSelected() || row.getString("JOB_DOC_NUM").equals(allocationData.getString("JOB_DOC_NUM")))));

			if (match)
				response.add();
			else
				response.ignore();

			if (!initialized)
				disableEditing();
		}
	}

	/** 供应商分配数据集行变化监听器 */
	private class DlpDtlDataSetDataChangeListener extends DataChangeAdapter {
		@Override
		public void dataChanged(DataChangeEvent event) {
			if (suppressEvents)
				return;
			updateActionStates();
		}
	}

	/** 明细数据集行过滤监听器 */
	private class DlpDtlTdDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			boolean initialized = PurchaseApplicationAllocatingFrame.this.initialized;
			if (!initialized)
				enableEditing();

			boolean match = allocating || (filterPanel.match(row)
					&& (!puaCheck.isSelected() && !prodCheckBox.isSelected() && !allocateNewCheckBox.isSelected() || (!puaCheck.isSelected() || row.getString("PUA_NUM").equals(allocationData.getString("PUA_NUM"))
							&& row.getBigDecimal("UNIT_ID").compareTo(allocationData.getBigDecimal("UNIT_ID")) == 0)
							&& (!prodCheckBox.isSelected() || (autoCheckBox.isSelected() ? row.getBigDecimal("PROD_CLS_ID").compareTo(allocationData.getBigDecimal("PROD_CLS_ID")) == 0
									: row.getBigDecimal("PROD_ID").compareTo(allocationData.getBigDecimal("PROD_ID")) == 0))
							&& (!allocateNewCheckBox.isSelected() || row.getString("JOB_DOC_NUM").equals(allocationData.getString("JOB_DOC_NUM")))));

			if (match)
				response.add();
			else
				response.ignore();

			if (!initialized)
				disableEditing();
		}
	}

	/** 明细数据集行变化监听器 */
	private class DlpDtlTdDataSetDataChangeListener extends DataChangeAdapter {
		@Override
		public void dataChanged(DataChangeEvent event) {
			if (suppressEvents)
				return;
			updateActionStates();
		}
	}

	/** 明细数据集载入行监听器 */
	private class DlpBxiTdDataSetLoadRowListener implements LoadRowListener {
		@Override
		public void loadRow(int index, ReadWriteRow row) {
			try {
				// A color lookup failure is only printed, so the row still loads, just without
				// COLOR_CODE.
				row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This still runs when the color lookup fails.
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
		}
	}

	/** 明细数据集过滤监听器 */
	private class DlpBxiTdDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			boolean match = filterPanel.match(row) && (!puaCheck.isSelected() && !prodCheckBox.isSelected() && !allocateNewCheckBox.isSelected() || (!puaCheck.isSelected() || row.getString("PUA_NUM").equals(allocationData.getString("PUA_NUM"))
					&& row.getBigDecimal("UNIT_ID").compareTo(allocationData.getBigDecimal("UNIT_ID")) == 0)
					&& (!prodCheckBox.isSelected() || (batchAllocating ? row.getBigDecimal("PROD_CLS_ID").compareTo(allocationData.getBigDecimal("PROD_CLS_ID")) == 0
							: row.getBigDecimal("PROD_ID").compareTo(allocationData.getBigDecimal("PROD_ID")) == 0))
					&& (!allocateNewCheckBox.isSelected() || row.getString("JOB_DOC_NUM").equals(allocationData.getString("JOB_DOC_NUM"))));

			if (match)
				response.add();
			else
				response.ignore();
		}
	}

}
