package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 出货单窗口类。
 */
@SuppressWarnings("serial")
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
	private JdbTextArea remarkArea;
	private JLabel statusLabel2;
	private JLabel boxRowCountLabel;
	private JdbTable detailTable;
	private JPanel detailPanel2;

	/**
	 * 存放出货箱号详细数据。
	 */
	private StorageDataSet uidDataSet;

	/**
	 * 删除箱号时是否暂停对出货明细的联动处理。
	 */
	private boolean deleteSuppressed = false;

	private String cachedKey = null;

	/**
	 * 切换出货单详细信息页面的监听器。
	 * <p>
	 * 切换页面时装入出货箱号信息。
	 * </p>
	 */
	private class ThisDetailPaneChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (detailPane.getSelectedComponent() == detailPanel2) {
				if (!masterDataSet.isEmpty()) {
					// Box numbers are fetched from the server only when the note cannot be edited
					// here.
					if (!canModify || !canModifyRow()) {
						// The load runs once. It is skipped if box rows are already present or
						// there are no detail rows.
						if (uidDataSet.getRowCount() == 0
								&& detailDataSet.getRowCount() > 0) {
							// If the worker is busy, nothing is loaded and there is no retry until
							// the page is switched again.
							if (worker.isIdle()) {
								worker.setWorker(new WireWorker.Worker() {
									public Object work() throws Throwable {
										VariantHolder msDetaBean = new VariantHolder();
										// Only slot 4 carries the box number records, so only that
										// slot is created and returned.
										TransientRecordSet[] msDetaRsList = new TransientRecordSet[5];
										msDetaRsList[4] = new TransientRecordSet();
										msDetaBean.value = msDetaRsList;

										VariantHolder message = new VariantHolder();
										boolean succeeded = false;

										GoodsDeliveryNote module = (GoodsDeliveryNote) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class); // 采用动态代理（注意：是创建proxy对象，而非Service对象）
										succeeded = module.get(buildKey(),
												msDetaBean, message); // 通过proxy对象可以调用module的操作

										// The server message becomes the exception text when the
										// get fails.
										if (!succeeded)
											throw new Exception(
													(String) message.value);

										return ((TransientRecordSet[]) msDetaBean
												.value)[4];
									}
								});
								worker.setHook(new WireWorker.Hook() {
									public void hook(Object value) {
										// The shared worker drops this hook so later tasks do not
										// reload box numbers.
										worker.setHook(null);
										// The set is emptied before loading so a reload does not
										// duplicate rows.
										uidDataSet.empty();
										DataSetHelper.loadFromRecordSet(
												uidDataSet,
												(RecordSet) value);
										showDetailStatus();
									}
								});
								worker.start();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 清除出货箱号动作类。
	 */
	private class UIDClearAction extends AbstractAction {
		UIDClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			uidDataSet.deleteAllRows();
		}
	}

	/**
	 * 删除出货箱号动作类。
	 */
	private class UIDDeleteAction extends AbstractAction {
		UIDDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (detailTable.getSelectedRowCount() > 1) {
				int[] iList = detailTable.getSelectedRows();
				long[] lList = new long[iList.length];
				int i = 0;
				for (int n = 0; n < iList.length; n++) {
					// Deleting rows shifts row positions, so the internal row ids are collected
					// before any deletion. Deleting by position would hit the wrong rows after the
					// first one.
					uidDataSet.goToRow(iList[n]);
					lList[i++] = uidDataSet.getInternalRow();
				}
				for (long ln : lList) {
					uidDataSet.goToInternalRow(ln);
					uidDataSet.deleteRow();
				}
			} else {
				// With one row or none selected, only the current row is deleted.
				uidDataSet.deleteRow();
			}
		}
	}

	/**
	 * 出货箱号数据集编辑监听器。
	 */
	private class UidDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet dataset) {
			if (!deleteSuppressed) {
				// Rows removed while box numbers are being loaded do not change the detail
				// quantities.
				if (!(Boolean) detailLoadings.get(uidDataSet)) {
					// The flag is restored in finally so an exception cannot leave the detail
					// linkage switched off.
					boolean oldDeleteSuppressed = deleteSuppressed;
					try {
						// Any delete set off while the detail rows are adjusted does not run this
						// linkage again.
						deleteSuppressed = true;
						
						DataRow dr = new DataRow(detailDataSet, "PROD_ID");
						dr.setBigDecimal("PROD_ID", dataset
								.getBigDecimal("PROD_ID"));

						// A detail row is matched by PROD_ID. If none matches, the delete goes
						// ahead with no quantity change.
						if (detailDataSet.locate(dr, 32)) {
							detailDataSet.setBigDecimal("QTY", detailDataSet
									.getBigDecimal("QTY").subtract(
											BigDecimal.ONE));
							// The expected quantity is reduced only when the note has a source
							// document number.
							if (masterDataSet.getString("SRC_DOC_NUM")
									.length() > 0) {
								detailDataSet.setBigDecimal("EXPD_QTY",
										detailDataSet.getBigDecimal("EXPD_QTY")
												.subtract(BigDecimal.ONE));
							}
							// The detail row is removed only when both quantities reach zero. For
							// example, QTY 1 and EXPD_QTY 1 both become 0, so the row is deleted.
							if (detailDataSet.getBigDecimal("EXPD_QTY")
									.compareTo(BigDecimal.ZERO) == 0
									&& detailDataSet.getBigDecimal("QTY")
											.compareTo(BigDecimal.ZERO) == 0) {
								detailDataSet.deleteRow();
							}
						}
					} finally {
						deleteSuppressed = oldDeleteSuppressed;
					}
				}
			}
		}
	}
}
