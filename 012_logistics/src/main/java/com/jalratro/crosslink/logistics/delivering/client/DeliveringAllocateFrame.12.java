package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStock;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class DeliveringAllocateFrame extends FunctionFrame {

	/**
	 * 变量+控件
	 */
	// 整体变量
	private boolean firstLoad = true;
	private boolean hasPermission = false;
	private boolean modified = false;
	private boolean updating = false;
	private boolean importing = false;

	private RecordSet loadedRecords = null;

	// 获取服务器连接
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	// Owner ID.
	private final BigDecimal ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

	private String warehNum = null;

	// Save action for main toolbar.
	private SaveAction saveAction = new SaveAction();

	private ShrinkAction shrinkAction = new ShrinkAction();


	// 控件
	private JComboBox warehouseComboBox;
	private JToolBar mainToolBar;
	private JMenuItem allocateMenuItem;
	private JSplitPane mainSplitPane;
	private JPanel panel;
	private JdbCheckBox assortedCheckBox;
	private JToolBar listToolBar;
	private JCheckBox deliverSpreadCheckBox;
	private JCheckBox stockCheckBox;
	private JToolBar destinationToolBar;
	private JdbTable allocTable;
	private JToolBar bottomToolBar;

	private JButton actionButton2;
	private JButton actionButton;
	private JPanel bottomPanel2;
	private JLabel infoLabel;
	private JButton assistanceSecondButton;
	private JComboBox typeComboBox;
	private JSpinner maxRowsSpinner;
	private DataSetFilterPanel deliverFilterPanel;
	private JdbTable sourceTable;

	private StorageDataSet allocDataSet;
	private TdDataSet allocDetailDataSet;
	private TdDataSet boxDataSet;

	private StorageDataSet sourceDataSet;

	private TdDataSet dlpDtlAssisTdDataSet;

	private StorageDataSet allocDataSet3;
	private TdDataSet allocView;


	private class ShrinkAction extends AbstractAction {
		ShrinkAction() {
			super(((DataModel)DataModel.getDefault()).getPopUp("SHRINK"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/shrink.png")));
			putValue(SHORT_DESCRIPTION, ((DataModel)DataModel.getDefault()).getCaption("SHRINK"));
		}

		public void actionPerformed(final ActionEvent event) {
			// The checkbox is read once on the UI thread, so the worker and the hook use the same
			// mode even if the user toggles it while the call runs.
			final boolean assorted = DeliveringAllocateFrame.this.assortedCheckBox.isSelected();

			DeliveringAllocateFrame.this.wireWorker.setWorker(new WireWorker.Worker()
				{
					public Object work() throws Throwable
					{
						Object[] params = new Object[]
						{
							ownerId,
                            (String) DeliveringAllocateFrame.this.warehouseComboBox.getSelectedItem()
						};

					// 接口类
						DeliverPlan deliverPlan = (DeliverPlan)
							new RMIProxy(Consumer.
							getDefaultConsumer().getSession()).newStub(
							DeliverPlan.class);

						VariantHolder models = new VariantHolder();

						// Only the slot for the current mode gets an empty TransientRecordSet, so
						// the server fills just that model: slot 3 in assorted mode, slot 1
						// otherwise.
						models.value = new TransientRecordSet[]
						{
							null,
							assorted ? null:new TransientRecordSet(),
							null,
							assorted ? new TransientRecordSet():null,
							null
						};

						VariantHolder errorText = new VariantHolder();

						if (!deliverPlan.get(params, models, errorText))
						{
							throw new Exception((String)errorText.value);
						}

						return models.value;
					}
				});

			DeliveringAllocateFrame.this.wireWorker.setHook(new WireWorker.Hook()
				{
					public void hook(Object result)
					{
						// The hook is cleared first so that a later start of the shared worker
						// does not run this hook again.
						DeliveringAllocateFrame.this.wireWorker.setHook(null);

						// Index 3 carries the box rows and index 1 the plain rows, matching the
						// slots the worker filled with empty record sets; the other slots stay
						// null.
						RecordSet models = ((RecordSet[]) result)[
							assorted ? 3 : 1];

						StorageDataSet dataSet = assorted ? boxDataSet :
							allocDataSet;

						String bizQtName = assorted ? "DELIV_BOX" : "DELIV_QTY";

						String qtName = assorted ? "ALLOC_BOX" : "ALLOC_QTY";
						ArrayList keys = new ArrayList();

						if (assorted)
						{
							keys.add("PROD_CLS_ID");
							keys.add("COLOR_ID");
							keys.add("EDITION");
							keys.add("EGN_STR");
						}
						else
						{
							keys.add("PROD_ID");
						}

						String[] keyNames = (String[]) keys.toArray(new String[0]);

						DataRow row = new DataRow(dataSet, keyNames);

						BigDecimal qty = null;

						for (int i = 0; i < models.recordCount(); i++)
						{
							Record record = models.getRecord(i);
							qty = record.getField("QTY_ACBL").getNumber();

							for (int j = 0; j < keyNames.length; j++)
							{
								// EDITION and EGN_STR are string keys; every other key column is
								// numeric, so a new string key must be added to this test or it
								// will be read as a number.
								if (keyNames[j].equals("EGN_STR") || keyNames[j].equals("EDITION"))
								{
									row.setString(keyNames[j], record.getField(keyNames[j]).getString());
								}
								else
								{
									row.setBigDecimal(keyNames[j], record.getField(keyNames[j]).getNumber());
								}
							}

							// 32: locate the first match
							if (dataSet.locate(row, 32))
							{
								// A zero available quantity from the server removes the row from
								// the allocation list instead of leaving a zero line.
								if (qty.compareTo(BigDecimal.ZERO) == 0)
								{
									dataSet.deleteRow();
								}
								else
								{
									// The row is only written when the quantity really changed, so
									// unchanged rows fire no edit events.
									if (qty.compareTo(dataSet.getBigDecimal(bizQtName)) != 0)
									{
										try
										{
											// When the new available quantity drops below what is
											// already allocated, importing is raised so that
											// column listeners can tell this write apart from a
											// user edit; the finally block always clears it.
											if (qty.compareTo(dataSet.getBigDecimal(qtName)) < 0)
											{
												importing = true;
											}

											dataSet.setBigDecimal(bizQtName, qty);
										}
										finally
										{
											importing = false;
										}
									}
								}
							}
						}

						// Re-entering the current row refreshes bound controls after rows may have
						// been deleted or changed above.
						dataSet.goToRow(dataSet.getLongRow());
						updateControlStates();
					}
				});

			DeliveringAllocateFrame.this.wireWorker.start();
		}
	}

	// 来源表 刷新
	private class SourceAssisRefreshAction extends AbstractAction
	{
		SourceAssisRefreshAction()
		{
			super(((DataModel)DataModel.getDefault()).getCaption("REFRESH"),
				null);

			if (!Beans.isDesignTime())
			{
				putValue("SmallIcon", new ImageIcon( getClass().getClassLoader().
					getResource(
					"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(SHORT_DESCRIPTION,((DataModel) DataModel.getDefault()).getCaption("REFRESH"));
		}


		public void actionPerformed(final ActionEvent event)
		{
			// The source rows are cleared before the query, so a failed call leaves the table
			// empty and never shows stale rows.
			DeliveringAllocateFrame.this.sourceDataSet.empty();

			class RefreshWorker implements WireWorker.Worker
			{
				public Object work() throws Throwable
				{
					HashMap params = new HashMap();

					params.put("filter", deliverFilterPanel.buildFilterTree());

					VariantHolder requestHeaders = new VariantHolder();
					requestHeaders.value = new TransientRecordSet();

					VariantHolder errorText = new VariantHolder();

					String queryType = (String)((CodeValue)DeliveringAllocateFrame.this.typeComboBox.getSelectedItem()).code;

					// Only query type "S" runs a stock query; for any other type the empty record
					// set is returned and the table stays empty.
					if (queryType.equals("S"))
					{
						int option = 0;
						HashMap aliasMap = new HashMap();
						aliasMap.put("WAREHOUSE", "WAREH_OWNER");
						aliasMap.put("PRODUCT", "PRODUCT");

						params.put("maxRows", (Integer) DeliveringAllocateFrame.this.maxRowsSpinner.getValue());

						if (!DeliveringAllocateFrame.this.assortedCheckBox.isSelected())
						{
							Stock stock = (Stock)new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(
								Stock.class);

							// Bit 1 is set on the option flags for both the plain and the assorted
							// stock lists.
							option |= 1;

							if (!stock.list(option, aliasMap, params,
											requestHeaders, errorText))
							{
								throw new Exception((String)errorText.value);
							}
						}
						else
						{
							AssortedStock assortedStock = (AssortedStock)
														  new RMIProxy(Consumer.
								getDefaultConsumer().getSession()).newStub(
								AssortedStock.class);

							option |= 1;

							if (!assortedStock.list(option, params,
													requestHeaders, errorText))
							{
								throw new RemoteException((String)errorText.value);
							}
						}
					}

					return (RecordSet)requestHeaders.value;
				}
			}

			DeliveringAllocateFrame.this.wireWorker.setWorker(new RefreshWorker());

			class RefreshHook implements WireWorker.Hook
			{
				public void hook(Object result)
				{
					DeliveringAllocateFrame.this.wireWorker.setHook(null);
					DeliveringAllocateFrame.this.wireWorker.setCorrector(null);
					DeliveringAllocateFrame.this.wireWorker.setResumer(null);

					// The result goes to sourceDataSet in plain mode or to allocDataSet3 in
					// assorted mode; the checkbox is read again here, after the call.
					if (!DeliveringAllocateFrame.this.assortedCheckBox.isSelected())
					{
						DataSetHelper.loadFromRecordSet(DeliveringAllocateFrame.this.sourceDataSet, (RecordSet)result);
					}
					else
					{
						DataSetHelper.loadFromRecordSet(DeliveringAllocateFrame.this.allocDataSet3, (RecordSet)result);
					}

					// Re-entering the current row refreshes bound controls; it is skipped on an
					// empty table.
					if (sourceTable.getDataSet().getRowCount() > 0)
					{
						sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
					}

					updateControlStates();
				}
			}

			DeliveringAllocateFrame.this.wireWorker.setHook(new RefreshHook());
			DeliveringAllocateFrame.this.wireWorker.start();
		}
	}

	// 来源表 选择
	private class SourceAssisSelectAction extends AbstractAction
	{
		public SourceAssisSelectAction()
		{
			super(((DataModel)DataModel.getDefault()).getCaption("SELECT"),
				null);

			if (!Beans.isDesignTime())
			{
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
													.getResource(
						"com/jalratro/workbench/resources/buttons/select.png")));
			}

			putValue(SHORT_DESCRIPTION,
					 ((DataModel)DataModel.getDefault()).getCaption("SELECT"));
		}


		public void actionPerformed(final ActionEvent event)
		{
			if (DeliveringAllocateFrame.this.sourceTable.getDataSet().rowCount() == 0)
			{
				return;
			}
			// Pending changes are merged first, so the deleted-rows view that follows holds only
			// the rows removed by this action.
			DeliveringAllocateFrame.this.sourceTable.getDataSet().mergeChanges(false);

			Variant value = new Variant();
			DataSetView dsv = new DataSetView();

			if (DeliveringAllocateFrame.this.sourceTable.getSelectedRowCount() > 1)
			{
				int[] selectedRows = DeliveringAllocateFrame.this.sourceTable.getSelectedRows();

				// Internal row ids are gathered before any delete, because deleting shifts visible
				// row positions and the later indexes would then point at the wrong rows.
				long[] rows = new long[selectedRows.length];

				for (int i = 0; i < selectedRows.length; i++)
				{
					DeliveringAllocateFrame.this.sourceTable.getDataSet().goToRow(selectedRows[i]);
					rows[i] = DeliveringAllocateFrame.this.sourceTable.getDataSet()
						 .getInternalRow();
				}


				for (long row : rows)
				{
					DeliveringAllocateFrame.this.sourceTable.getDataSet()
						 .goToInternalRow(row);
					DeliveringAllocateFrame.this.sourceTable.getDataSet().deleteRow();
				}
			}
			else
			{
				DeliveringAllocateFrame.this.sourceTable.getDataSet().deleteRow();
			}

			// The rows deleted from the source become allocation rows: in plain mode they are
			// keyed by PROD_ID, in assorted mode by class, color, edition and EGN_STR. A key that
			// is already present is skipped, so selecting the same product twice never makes a
			// duplicate.
			if ((DeliveringAllocateFrame.this.sourceTable.getDataSet() == sourceDataSet) || (DeliveringAllocateFrame.this.sourceTable.getDataSet() == dlpDtlAssisTdDataSet) )
			{
				// updating stays set while rows are inserted, so that listeners can ignore these
				// writes; the finally block always clears it.
				DeliveringAllocateFrame.this.updating = true;

				try
				{
					sourceDataSet.getDeletedRows(dsv);

					DataRow row = new DataRow(allocDataSet, "PROD_ID");

					dsv.first();

					while (dsv.inBounds())
					{
						row.setBigDecimal("PROD_ID",
										  dsv.getBigDecimal("PROD_ID"));

						if (!allocDataSet.locate(row, 32))
						{
							allocDataSet.insertRow(false);

							Column col;

							for (int i = 0; i < allocDataSet.getColumnCount(); i++)
							{
								String idfr = allocDataSet.getColumn(i).
									getColumnName();

							// 动态填入匹配dataSet非计算列
								if ((col = dsv.hasColumn(idfr)) != null)
								{
									// Only non-calculated columns with the same name are copied,
									// because calculated columns cannot be assigned.
									if (col.getCalcType() == 0)
									{
										dsv.getVariant(idfr, value);
										allocDataSet.setVariant(idfr, value);
									}
								}

							// QTY_ACBL->DELIV_QTY
								if (idfr.equals("DELIV_QTY"))
								{
									dsv.getVariant("QTY_ACBL", value);
									allocDataSet.setVariant(idfr, value);
								}
							}

							allocDataSet.post();
						}

						dsv.next();
					}
				}
				finally
				{
					DeliveringAllocateFrame.this.updating = false;
				}
			}
			else if (DeliveringAllocateFrame.this.sourceTable.getDataSet() == allocView)
			{
				allocView.getDeletedRows(dsv);

				DataRow row = new DataRow(DeliveringAllocateFrame.this.boxDataSet, new String[]
										  {"PROD_CLS_ID", "COLOR_ID",
										  "EDITION", "EGN_STR"});

				dsv.first();

				while (dsv.inBounds())
				{
					row.setBigDecimal("PROD_CLS_ID",
									  dsv.getBigDecimal("PROD_CLS_ID"));
					row.setBigDecimal("COLOR_ID",
									  dsv.getBigDecimal("COLOR_ID"));
					row.setString("EDITION", dsv.getString("EDITION"));
					row.setString("EGN_STR", dsv.getString("EGN_STR"));

					if (!boxDataSet.locate(row, 32))
					{
						boxDataSet.insertRow(false);

						boxDataSet.setString("PROD_CLS_CODE",
											 dsv.getString("PROD_CLS_CODE"));
						boxDataSet.setString("COLOR_CODE",
											 dsv.getString("COLOR_CODE"));
						boxDataSet.setString("EDITION",
											 dsv.getString("EDITION"));
						boxDataSet.setString("EGN_STR",
											 dsv.getString("EGN_STR"));

						boxDataSet.setString("SAT_NUM",
											 dsv.getString("SAT_NUM"));

						boxDataSet.setBigDecimal("DELIV_BOX",
												 dsv.getBigDecimal("QTY_ACBL"));
						boxDataSet.post();
					}

					dsv.next();
				}
			}

			DeliveringAllocateFrame.this.sourceTable.getDataSet().goToRow(DeliveringAllocateFrame.this.sourceTable.getDataSet()
						.getRow());
			// Every selection marks the frame as modified, so closing it will prompt to save.
			DeliveringAllocateFrame.this.modified = true;
			updateControlStates();
		}
	}

	// 来源表 全选
	private class SourceAssisSelectAllAction extends AbstractAction
	{
		public SourceAssisSelectAllAction()
		{
			super(((DataModel)DataModel.getDefault()).getCaption("SELECT_ALL"),
				null);

			if (!Beans.isDesignTime())
			{
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
													.getResource(
						"com/jalratro/workbench/resources/buttons/selectAll.png")));
			}

			putValue(SHORT_DESCRIPTION,
					 ((DataModel)DataModel.getDefault()).getCaption(
				"SELECT_ALL"));
		}


		public void actionPerformed(final ActionEvent event)
		{
			DeliveringAllocateFrame.this.sourceTable.selectAll();
			// Select-all reuses the select action by clicking its button after every row is
			// highlighted.
			DeliveringAllocateFrame.this.assistanceSecondButton.doClick();
		}
	}

	private class StockCheckItemListener implements ItemListener
	{
		public void itemStateChanged(final ItemEvent event)
		{
			boolean assorted = DeliveringAllocateFrame.this.assortedCheckBox.isSelected();

		// 设置库存是否可见
			StorageDataSet dataSet = assorted ? DeliveringAllocateFrame.this.boxDataSet : DeliveringAllocateFrame.this.allocDataSet;

			((Column)dataSet.getColumn("STK_ON_HAND")).setVisible(DeliveringAllocateFrame.this.stockCheckBox.isSelected() ? 1 : 0);
			((Column)dataSet.getColumn("QTY_CMTD")).setVisible(DeliveringAllocateFrame.this.stockCheckBox.isSelected() ? 1 : 0);
			((Column)dataSet.getColumn("QTY_ACBL")).setVisible(DeliveringAllocateFrame.this.stockCheckBox.isSelected() ? 1 : 0);

			// The table is unbound first so that it rebuilds its columns for the new data set and
			// the new column visibility.
			DeliveringAllocateFrame.this.allocTable.setDataSet(null);

			if (assorted)
			{
				DeliveringAllocateFrame.this.allocTable.setDataSet(DeliveringAllocateFrame.this.boxDataSet);
				DeliveringAllocateFrame.this.allocTable.setName("receiveBxiTable");
			}
			else
			{
				if (deliverSpreadCheckBox.isSelected())
				{
					// Detaching and reattaching the detail set makes it pick up the current state
					// of allocDataSet.
					DeliveringAllocateFrame.this.allocDetailDataSet.setDataSet(null);
					DeliveringAllocateFrame.this.allocDetailDataSet.setDataSet(allocDataSet);
					DeliveringAllocateFrame.this.allocTable.setDataSet(allocDetailDataSet);
				}
				else
				{
					DeliveringAllocateFrame.this.allocTable.setDataSet(allocDataSet);
				}

				DeliveringAllocateFrame.this.allocTable.setName("receiveTable");
			}

			// Shrinking needs the stock columns, so it is only enabled while stock is shown.
			DeliveringAllocateFrame.this.shrinkAction.setEnabled(DeliveringAllocateFrame.this.stockCheckBox.isSelected());
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter
	{
		@Override
		public void internalFrameOpened(InternalFrameEvent e)
		{
			// Initialization runs only on the first open; firstLoad is cleared in the hook.
			if (!firstLoad)
			{
				return;
			}

		// 连接数据服务器
			wireWorker.attachDesktop(getTitle(), 3, bottomPanel2,
				new Component[]
							  {mainToolBar, mainSplitPane});

			wireWorker.setWorker(new WireWorker.Worker()
				{
					public Object work() throws Throwable
					{
						Object initData = fetchInitData();

						// The permission check runs after the init data is fetched and still
						// inside the worker, so both results are ready before the hook decides
						// whether the frame stays open.
						checkPermission();

						return initData;
					}
				});

			wireWorker.setHook(new WireWorker.Hook()
				{
					public void hook(Object result)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						firstLoad = false;

						boolean succ = true;

						try
						{
							applyInitData(result);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							succ = false;
							JOptionPane.showMessageDialog(DeliveringAllocateFrame.this,
														  ExceptionFormat.format(ex),
														  getTitle(),
														  0);
						}

					// 权限判断
						if (!hasPermission || !succ)
						{
							fireInternalFrameEvent(InternalFrameEvent.
								INTERNAL_FRAME_CLOSING);

							return;
						}

						updateControlStates();
					}
				});

			// A failed or interrupted initial load closes the frame, because it cannot work
			// without init data.
			wireWorker.setCorrector(new WireWorker.Corrector()
				{
					public void correct(Throwable ex)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.
											   INTERNAL_FRAME_CLOSING);
					}
				});

			wireWorker.setResumer(new WireWorker.Resumer()
				{
					public void resume()
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.
											   INTERNAL_FRAME_CLOSING);
					}
				});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e)
		{
			// Closing events with a null source are ignored.
			if (e.getSource() == null)
			{
				return;
			}

			if (modified)
			{
				// Option 0 saves without disposing, option 1 discards and closes, option 2
				// cancels; any other result, such as closing the dialog, is treated like discard.
				switch (JOptionPane.showConfirmDialog(DeliveringAllocateFrame.this,
					((DataModel)DataModel.getDefault()).getSentence(
					"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					getTitle(),
					1, 3))
				{
					case 0:
						saveAction.actionPerformed(new ActionEvent(saveAction,
							0,
							(String) saveAction.
							getValue("ActionCommandKey")));

						break;
					case 1:
						wireWorker.interrupt();
						dispose();

						break;
					case 2:
						break;
					default:
						wireWorker.interrupt();
						dispose();

						break;
				}
			}
			else
			{
				wireWorker.interrupt();
				dispose();
			}
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e)
		{
			JToolBar[] disposeToolBars =
				{
				mainToolBar, listToolBar, destinationToolBar, bottomToolBar};

			// Floating toolbars live in their own windows, which are disposed here so that none
			// are left behind after the frame closes.
			for (JToolBar disposeToolBar : disposeToolBars)
			{
				Container root = disposeToolBar.getTopLevelAncestor();

				if (root instanceof Window)
				{
					((Window)root).dispose();
				}
			}
		}
	}
}
