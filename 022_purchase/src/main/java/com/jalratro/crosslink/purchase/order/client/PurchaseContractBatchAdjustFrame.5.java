package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContractBatchAdjust;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {

	private class ExecutAction extends AbstractAction {

		public ExecutAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
						"RUN"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The row being edited is posted before the worker starts, so the recordSet sent to
			// the server includes it. Whichever dataset is posted here must be the one
			// saveToRecordSet reads below.
			if (bxiCheckBox.isSelected()) {
				bxiResultTdDataSet.post();
			} else {
				resultDataSet.post();
			}
			// The hook runs only after a successful execute; it is reset to null first so it does
			// not fire for later jobs on the same wireWorker. On success every working dataset is
			// emptied, so a finished batch cannot be sent twice.
			wireWorker.setHook(new WireWorker.Hook() {

				@Override
				public void hook(Object result) {
					wireWorker.setHook(null);
					sourceDataSet.deleteAllRows();
					adjustDataSet.deleteAllRows();
					adjustTdDataSet.deleteAllRows();
					resultDataSet.deleteAllRows();
					bxiResultDataSet.deleteAllRows();
					bxiResultTdDataSet.deleteAllRows();
					JOptionPane.showMessageDialog(
							PurchaseContractBatchAdjustFrame.this, DataModel
									.getDefault().getSentence("MSG_DONE"),
							PurchaseContractBatchAdjustFrame.this.getTitle(),
							1);
					refreshButtonStates();
				}

			});
			wireWorker.setWorker(new WireWorker.Worker() {

				@Override
				public Object work() throws Throwable {
					HashMap conditions = new HashMap<Object, Object>();

					conditions.put("BXI_ENABLED", BoolStr
							.getString(bxiCheckBox.isSelected()));

					// PROGRESS is "CK" when automatic action is selected, otherwise an empty
					// string.
					if (autoActionCheckBox.isSelected()) {
						conditions.put("PROGRESS", "CK");
					} else {
						conditions.put("PROGRESS", "");
					}

					PurchaseContractBatchAdjust stub = (PurchaseContractBatchAdjust) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(PurchaseContractBatchAdjust.class);

					RecordSet recordSet = new RecordSet();

					// The BXI checkbox picks the source: with BXI, the rows come from
					// bxiResultTdDataSet, otherwise from resultDataSet.
					if (bxiCheckBox.isSelected()) {
						DataSetHelper.saveToRecordSet(bxiResultTdDataSet,
								recordSet, true, null);
					} else {
						DataSetHelper.saveToRecordSet(resultDataSet,
								recordSet, true, null);
					}

					VariantHolder message = new VariantHolder();

					// When execute returns false, the server's message becomes the exception text.
					// A null message gives an exception with no text.
					if (stub.execute(conditions, recordSet, message)) {
						return recordSet;
					} else {
						throw new Exception((String) message.value);
					}
				}

			});
			wireWorker.start();
		}

	}

	class PucTypeControl {

		String pucType;

		String pscType;

		boolean delivWarehReqd;

		boolean rcvWarehReqd;

		boolean slcAutoGen;

		boolean slcAutoChk;

		boolean pucAutoGen;

		boolean pucAutoChk;

		boolean bxiEnabled;

		boolean bxiEnabledAlt;

		String rqdCtrl;

		boolean rqdCtrlAlt;

		boolean afReqd;

		boolean afReqdAlt;

		String drDiffJgd;

		boolean drDiffJgdAlt;

		boolean multiImpl;

		boolean multiImplAlt;

		boolean implByIns;

		boolean implByInsAlt;

		boolean isSpot;

		boolean isSpotAlt;

		String psStlMthd;

		boolean psStlMthdAlt;

		String prcSite;

		boolean prcSiteAlt;

		String slBrdgMode;

		boolean slBrdgModeAlt;

		boolean isPuItmd;

		boolean isPuItmdAlt;

		boolean isSlItmd;

		boolean isCms;

		boolean isCmsAlt;

		boolean splEnabled;

		boolean splEnabledAlt;

		BigDecimal exblRate;

		boolean mfzEnabled;

		boolean mfzEnabledAlt;

		String psMfzSite;

		boolean psMfzSiteAlt;

		boolean gmEnabled;

		boolean gmEnabledAlt;

		boolean fixedUnitPrice;

		BigDecimal dpstRate;

		BigDecimal gmRate;

		boolean tranUnitReqd;

		boolean planCtrl;

		boolean planCtrlAlt;

		PucTypeControl() {
			clear();
		}

		void clear() {
			pucType = null;
			pscType = null;

			delivWarehReqd = false;
			rcvWarehReqd = false;
			slcAutoGen = false;
			slcAutoChk = false;
			pucAutoGen = false;
			pucAutoChk = false;

			rqdCtrl = null;
			rqdCtrlAlt = false;

			bxiEnabled = false;
			bxiEnabledAlt = false;

			afReqd = false;
			afReqdAlt = false;

			drDiffJgd = null;
			drDiffJgdAlt = false;

			multiImpl = false;
			multiImplAlt = false;

			implByIns = false;
			implByInsAlt = false;

			isSpot = false;
			isSpotAlt = false;

			psStlMthd = null;
			psStlMthdAlt = false;

			prcSite = null;
			prcSiteAlt = false;

			slBrdgMode = null;
			slBrdgModeAlt = false;

			isPuItmd = false;
			isPuItmdAlt = false;

			isSlItmd = false;

			isCms = false;
			isCmsAlt = false;

			splEnabled = false;
			splEnabledAlt = false;

			exblRate = null;

			mfzEnabled = false;
			mfzEnabledAlt = false;

			psMfzSite = null;
			psMfzSiteAlt = false;

			gmEnabled = false;
			gmEnabledAlt = false;

			fixedUnitPrice = false;

			dpstRate = null;
			gmRate = null;

			tranUnitReqd = false;

			planCtrl = false;
			planCtrlAlt = false;
		}

		/**
		 * Always calls clear() first, so if no PUC_TYPE row matches, every field keeps its default
		 * except pucType.
		 */
		void loadPucType(String pucType, DataSet puTypeDataSet) {
			clear();
			this.pucType = pucType;
			DataRow key = new DataRow(puTypeDataSet, new String[] {
					"PUC_TYPE"
			});
			key.setString("PUC_TYPE", pucType);
			// Flags are read from the located row through BoolStr; the string fields and the rates
			// can stay null when the columns are null.
			if (puTypeDataSet.locate(key, 32)) {
				pscType = puTypeDataSet.getString("PSC_TYPE");

				delivWarehReqd = BoolStr.getBoolean(puTypeDataSet
						.getString("DELIV_WAREH_REQD"));
				rcvWarehReqd = BoolStr.getBoolean(puTypeDataSet
						.getString("RCV_WAREH_REQD"));
				slcAutoGen = BoolStr.getBoolean(puTypeDataSet
						.getString("SLC_AUTO_GEN"));
				slcAutoChk = BoolStr.getBoolean(puTypeDataSet
						.getString("SLC_AUTO_CHK"));
				pucAutoGen = BoolStr.getBoolean(puTypeDataSet
						.getString("PUC_AUTO_GEN"));
				pucAutoChk = BoolStr.getBoolean(puTypeDataSet
						.getString("PUC_AUTO_CHK"));

				rqdCtrl = puTypeDataSet.getString("RQD_CTRL");
				rqdCtrlAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("RQD_CTRL_ALT"));

				bxiEnabled = BoolStr.getBoolean(puTypeDataSet
						.getString("BXI_ENABLED"));
				bxiEnabledAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("BXI_ENABLED_ALT"));

				afReqd = BoolStr.getBoolean(puTypeDataSet.getString("AF_REQD"));
				afReqdAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("AF_REQD_ALT"));

				drDiffJgd = puTypeDataSet.getString("DR_DIFF_JGD");
				drDiffJgdAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("DR_DIFF_JGD_ALT"));

				multiImpl = BoolStr.getBoolean(puTypeDataSet
						.getString("MULTI_IMPL"));
				multiImplAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("MULTI_IMPL_ALT"));

				implByIns = BoolStr.getBoolean(puTypeDataSet
						.getString("IMPL_BY_INS"));
				implByInsAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("IMPL_BY_INS_ALT"));

				isSpot = BoolStr.getBoolean(puTypeDataSet.getString("IS_SPOT"));
				isSpotAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("IS_SPOT_ALT"));

				psStlMthd = puTypeDataSet.getString("PS_STL_MTHD");
				psStlMthdAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("PS_STL_MTHD_ALT"));

				prcSite = puTypeDataSet.getString("PRC_SITE");
				prcSiteAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("PRC_SITE_ALT"));

				slBrdgMode = puTypeDataSet.getString("SL_BRDG_MODE");
				slBrdgModeAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("SL_BRDG_MODE_ALT"));

				isPuItmd = BoolStr.getBoolean(puTypeDataSet
						.getString("IS_PU_ITMD"));
				isPuItmdAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("IS_PU_ITMD_ALT"));

				isSlItmd = BoolStr.getBoolean(puTypeDataSet
						.getString("IS_SL_ITMD"));

				// The IS_SL_ITMD value read just above is overwritten, so isSlItmd always ends up
				// false after loading.
				isSlItmd = false; // always forced off

				isCms = BoolStr.getBoolean(puTypeDataSet.getString("IS_CMS"));
				isCmsAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("IS_CMS_ALT"));

				splEnabled = BoolStr.getBoolean(puTypeDataSet
						.getString("SPL_ENABLED"));
				splEnabledAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("SPL_ENABLED_ALT"));
				exblRate = puTypeDataSet.getBigDecimal("EXBL_RATE");

				mfzEnabled = BoolStr.getBoolean(puTypeDataSet
						.getString("MFZ_ENABLED"));
				mfzEnabledAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("MFZ_ENABLED_ALT"));
				psMfzSite = puTypeDataSet.getString("PS_MFZ_SITE");
				psMfzSiteAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("PS_MFZ_SITE_ALT"));

				gmEnabled = BoolStr.getBoolean(puTypeDataSet
						.getString("GM_ENABLED"));
				gmEnabledAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("GM_ENABLED_ALT"));
				fixedUnitPrice = BoolStr.getBoolean(puTypeDataSet
						.getString("FIXED_UNIT_PRICE"));
				dpstRate = puTypeDataSet.getBigDecimal("DPST_RATE");
				gmRate = puTypeDataSet.getBigDecimal("GM_RATE");

				tranUnitReqd = BoolStr.getBoolean(puTypeDataSet
						.getString("TRAN_UNIT_REQD"));

				planCtrl = BoolStr
						.getBoolean(puTypeDataSet.getString("PLAN_CTRL"));
				planCtrlAlt = BoolStr.getBoolean(puTypeDataSet
						.getString("PLAN_CTRL_ALT"));
			}
		}

	}

	private class ResulNewButtonAction extends AbstractAction {

		public ResulNewButtonAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
						"NEW_LINE"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing while a server call is running or resultDataSet is closed. The new row
			// goes at the end of the table's own dataset, which may be a filtered view, and falls
			// back to resultDataSet.
			if (!resultDataSet.isOpen() || !wireWorker.isIdle()) {
				return;
			}
			try {
				DataSet ds = resultTable.getDataSet();
				if (ds == null) {
					ds = resultDataSet;
				}
				ds.last();
				ds.insertRow(false);
				refreshButtonStates();
			} catch (DataSetException ex) {
				// A DataSetException goes to the registered exception listeners when there are
				// any; otherwise it is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(resultDataSet, resultTable, ex));
				} else {
					throw ex;
				}
			}
		}

	}

	private class ResultBxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet data, Column column) {
			return resultDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(data, column);
		}

	}

	/**
	 * The BXI column listeners hand their work to the matching resultDataSet column listener, so
	 * both grids follow the same rules. They expect that column to have a listener attached.
	 */
	private class ResultBxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet data, Column column, Variant newValue)
				throws Exception {
			resultDataSet.getColumn("COLOR_ID")
					.getColumnChangeListener()
					.validate(data, column, newValue);
		}

	}

	private class ResultBxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet data, Column column, Variant newValue)
				throws Exception {
			resultDataSet.getColumn("PROD_CLS_CODE")
					.getColumnChangeListener()
					.validate(data, column, newValue);
		}

	}

	private class ResultBxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet data, Column column) {
			return resultDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(data, column);
		}

	}

	private class ResultBxiDataSetPucNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet data, Column column, Variant newValue)
				throws Exception {
			resultDataSet.getColumn("PUC_NUM")
			.getColumnChangeListener().validate(data, column, newValue);
		}

	}

	private class ResultBxiDataSetPucNumColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet data, Column column) {
			return resultDataSet.getColumn("PUC_NUM")
					.getColumnCustomEditListener().customEdit(data, column);
		}

	}

	private class ResultBxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter { // 验证

		@Override
		public void changed(DataSet data, Column column, Variant oldValue) { // 修改时操作
			recalcValue(column);
		}

		@Override
		public void validate(DataSet data, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				// The value is rounded half-up to the row's QTY_DIGIT scale. For example, 2.345
				// with QTY_DIGIT 2 becomes 2.35. A null QTY_DIGIT makes this throw.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						data.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}

	}

	private class ResultBxiTdDataSetColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet data, Column column, Variant oldValue) {
			// While suppressEvents is true, both changed and validate return at once, so bulk
			// writes neither recompute totals nor clear the SAT assignment.
			if (suppressEvents) {
				return;
			}
			// Totals are recomputed only when BOX or a QTY$ column changes; other columns leave
			// them as they are.
			if (column.getColumnName().equals("BOX")
					|| column.getColumnName().startsWith("QTY$")) {
				refreshTotals();
			}
		}

		@Override
		public void validate(DataSet data, Column column, Variant newValue) {
			if (suppressEvents) {
				return;
			}
			// Any new SAT_NUM first clears SAT_ID, so an empty number leaves the row with no SAT.
			// A non-empty number is looked up within the row's SPEC_GRP_ID and its eigen string
			// fills the QTY columns.
			if (column.getColumnName().equals("SAT_NUM")) {
				data.setAssignedNull("SAT_ID");
				if (newValue.getString().length() == 0) {
					return;
				}
				Record spaRecord = SatHelper.getBySatNumber(data
						.getString("SPEC_GRP_ID"), newValue.getString());
				String eigenString = spaRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, data, "QTY", true);
				data.setBigDecimal("SAT_ID", spaRecord.getField("SAT_ID")
						.getNumber());
				data.setString("EGN_STR", eigenString);
				// UNIT_QTY is taken from QTY$SUM after fillInEigenString has written the QTY
				// columns, so this line has to stay after that call.
				data.setBigDecimal("UNIT_QTY", data.getBigDecimal("QTY$SUM"));
			} else if (column.getColumnName().startsWith("QTY$")
					&& !data.isNull("SAT_ID")) {
				// Runs only while SAT_ID is set: a changed QTY$ value means the quantities no
				// longer match the assigned SAT, so SAT_ID and SAT_NUM are both cleared. Null-ness
				// is compared as well as value, so going from null to a number, or back, also
				// counts as a change.
				if (newValue.getBigDecimal().compareTo(
						data.getBigDecimal(column.getColumnName())) != 0
						|| newValue.isNull() != data.isNull(column
								.getColumnName())) {
					data.setAssignedNull("SAT_ID");
					data.setAssignedNull("SAT_NUM");
				}
			}
		}

	}

	private class ResultBxiTdDataSetLoadRowListener implements
			LoadRowListener {

		@Override
		public void loadRow(int rowNum, ReadWriteRow row) {
			// If the color lookup fails, COLOR_CODE is left unset, but the eigen string is still
			// filled in.
			try {
				row.setString("COLOR_CODE", ColorHelper.getByColorId(
						row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception e) {
				// color id cannot be resolved; leave the code unset
			}
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
					true);
		}

	}

	private class ResultBxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		@Override
		public void validate(TdDataSet tdData, ReadWriteRow row) {
			// Key checks are passed on to resultBxiTdDataSet's own keys listener.
			resultBxiTdDataSet.getKeysValidateListener().validate(tdData, row);
		}

	}

	private class ResultClearButtonAction extends AbstractAction {

		public ResultClearButtonAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
						"CLEAR_LINES"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle()) {
				return;
			}
			if (bxiCheckBox.isSelected()) {
				// Does nothing when the dataset is closed, or when it is empty and no new row is
				// being edited. With BXI, both the header and detail result sets are emptied
				// together.
				if (!bxiResultTdDataSet.isOpen()
						|| (bxiResultTdDataSet.isEmpty() && !bxiResultTdDataSet
								.isEditingNewRow())) {
					return;
				}
				bxiResultDataSet.deleteAllRows();
				bxiResultTdDataSet.deleteAllRows();
			} else {
				if (!resultDataSet.isOpen()
						|| (resultDataSet.isEmpty() && !resultDataSet
								.isEditingNewRow())) {
					return;
				}
				resultDataSet.deleteAllRows();
			}
			refreshButtonStates();
		}

	}

	private class ResultDataSetRowFilterListener implements
			RowFilterListener {

		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// Rows the filter panel does not match are hidden from the result view.
			if (checkItemFilterPanel.match(row)) {
				response.add();
			} else {
				response.ignore();
			}
		}

	}

	private JdbTable resultTable;

	private DataSetFilterPanel checkItemFilterPanel;

	private boolean suppressEvents = false;

	private JCheckBox autoActionCheckBox;

	private JCheckBox bxiCheckBox;

	private JCheckBox autoCheckBox;

	private JPanel buttonPanel;

	private JLabel statusLabel;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private StorageDataSet sourceDataSet;

	private StorageDataSet adjustDataSet;

	private TdDataSet adjustTdDataSet;

	private StorageDataSet resultDataSet;

	private TdDataSet resultBxiTdDataSet;

	private StorageDataSet bxiResultDataSet;

	private TdDataSet bxiResultTdDataSet;

}
