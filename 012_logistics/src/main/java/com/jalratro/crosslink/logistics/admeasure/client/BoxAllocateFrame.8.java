package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class BoxAllocateFrame extends FunctionFrame {
	private JComboBox planComboBox;
	private JMenuItem menuItem;
	private JCheckBox bxiEnabledCheck;
	private JButton actionButton;
	private TableScrollPane tableScrollPane;
	private JdbTable shopTable;
	private JToolBar toolBar;
	private DataSetFilterPanel stockFilterPanel;
	private JdbTable stockTable;
	private JCheckBox shieldCheckBox;
	private JCheckBox autoRefreshCheckBox;
	private DataSetFilterPanel boxFilterPanel;
	private JdbTable resultTable;
	private boolean initialized = false;
	private JComboBox shopNumCombo;
	private StorageDataSet adpDataSet;
	private StorageDataSet vendeeDataSet;
	private StorageDataSet shopDataSet;
	private StorageDataSet stockDataSet;
	private StorageDataSet adpBoxDataSet;
	private StorageDataSet slcTypeDataSet;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean changed = false;
	private Record currentShopRecord = null;
	private String admeasureNum = "";
	private boolean suppressEvents = false;
	private boolean boxCountFlag = false;
	private boolean allocating = false;
	private boolean slcMode;
	private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private StockSelectAction stockSelectAction = new StockSelectAction();
	private StockSelectAllAction stockSelectAllAction = new StockSelectAllAction();
	private String unitType;

	private enum DataSetType {
		ADP_VDE,
		ADP_SHOP,
		ADP_DTL,
		ADP_TD_DTL,
		ADP_BXI,
		ADP_DTL_ALLOC,
		ADP_BXI_ALLOC,
		DTL_ALLOC,
		DTL_TD_ALLOC,
		BXI_ALLOC,
		ADP_BOX
	}

	private class ResultNewAction extends AbstractAction {
		public ResultNewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/add.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			validateInput();

			try {
				(
						(resultTable.getDataSet() != null) ? resultTable
								.getDataSet() : adpBoxDataSet).last();
				(
						(resultTable.getDataSet() != null) ? resultTable
								.getDataSet() : adpBoxDataSet).insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(adpBoxDataSet, resultTable, ex));
				else
					throw ex;
			}
		}
	}

	private class ResultRcvDataSetNavigationListener implements
			NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			// Row moves caused by bulk deletes or stock allocation are ignored; otherwise each
			// intermediate move would refilter and, with auto refresh on, send an event.
			if (suppressEvents || allocating)
				return;

			refilterByMode(false);

			if (autoRefreshCheckBox.isSelected())
				sendCaEvent();
		}
	}

	private class ResultShieldItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			boxFilterPanel.setVisible(shieldCheckBox.isSelected());
			// The filter panel is shown when shielding is on, and refiltering is told the opposite
			// flag.
			refilterByMode(!shieldCheckBox.isSelected());
		}
	}

	private class SaveAction extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle())
				return;

			validateInput();

			adpDataSet.setString("ADP_KIND", "BA");
			adpDataSet.setString("BXI_ENABLED", boxCountFlag ? "T" : "F");
			adpDataSet.post();

			// Slot order is fixed and must match the hook that backfills results: 0 header, 1
			// vendees, 2 shops, 7 boxes; slots 3 to 6 are sent as null.
			final DeltaRecordSet[] rs = new DeltaRecordSet[8];

			for (int i = 0; i < 3; i++)
				rs[i] = new DeltaRecordSet();

			DataSetHelper.saveToDeltaRecordSet(adpDataSet, rs[0], false, false);
			// 1 = add a new plan, 2 = modify the plan selected in the combo box
			int billMode;

			// billMode is 2 only when the header has pending changes and the combo box points past
			// its first entry; an unchanged header or index 0 (or -1 with no selection) falls back
			// to adding a new plan.
			if ((rs[0].recordCount() > 0) && (planComboBox.getSelectedIndex() > 0))
				billMode = 2;
			else
				billMode = 1;

			// The header record is always sent, even when it has no changes
			if (rs[0].recordCount() == 0) {
				// Tracing is switched off while the header row is appended by hand so the append
				// is not itself recorded as a change; it is switched back on right after so later
				// edits are tracked again.
				rs[0].setTrace(false);

				final Record r = new Record(rs[0].getFormat());
				DataRow row = new DataRow(adpDataSet);
				adpDataSet.getDataRow(row);
				DataSetHelper.saveRowToRecord(row, r);
				// Old and new values are the same cloned record, so the server receives the full
				// header with no field differences, tagged with billMode as its change kind.
				rs[0].append((int) adpDataSet.getInternalRow(), billMode, r,
						(Record) r.clone());
				rs[0].setTrace(true);
			}

			DataSetHelper.saveToDeltaRecordSet(vendeeDataSet, rs[1]);
			DataSetHelper.saveToDeltaRecordSet(shopDataSet, rs[2]);
			adpBoxDataSet.post();

			rs[3] = null;
			rs[4] = null;
			rs[5] = null;
			rs[6] = null;
			rs[7] = new DeltaRecordSet();

			DataSetHelper.saveToDeltaRecordSet(adpBoxDataSet, rs[7]);

			new Object();

			final Object input = rs;

			// Idle is checked a second time because the header post and delta building above run
			// in between; if a worker started meanwhile, the save is dropped and the posted header
			// stays unsent.
			if (!wireWorker.isIdle())
				return;

			class SaveWorker implements WireWorker.Worker {
        private Object payload;
        private byte mode;

        public SaveWorker(Object payload, byte mode) {
          this.payload = payload;
          this.mode = mode;
        }

        @Override
				public Object work() throws Throwable {
					VariantHolder key = new VariantHolder();
					VariantHolder rs = new VariantHolder();
					VariantHolder message = new VariantHolder();

					final AdmeasurePlan stub = (AdmeasurePlan) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(AdmeasurePlan.class);

					if (mode == 1) {
							if (!stub.add(new Object[] { ownerId }, payload, key, rs, message))
							throw new RemoteException((String) message.value);
					} else if (mode == 2) {
							// The modify key is the owner plus the plan number text shown in the
							// combo box, so the combo's selected item must be the plan being
							// edited.
							if (!stub.modify(new Object[] { ownerId, planComboBox.getSelectedItem().toString() }, payload, key, rs, message))
							throw new RemoteException((String) message.value);

						// The saved plan number is read from the second element of the returned
						// key; only modify updates admeasureNum, so after an add it keeps its
						// previous value.
						admeasureNum = (String) ((Object[]) key.value)[1];
					}

					return rs.value;
				}
			}

			wireWorker.setWorker(new SaveWorker(input, (byte) billMode));

			class SaveHook implements WireWorker.Hook {
        private byte mode;

        public SaveHook(byte mode) {
          this.mode = mode;
        }

        @Override
				public void hook(Object output) {
					// Hook, corrector and resumer are cleared first so the shared worker does not
					// rerun this save's callbacks on the next request.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					DeltaRecordSet[] rs = (DeltaRecordSet[]) output;
					StorageDataSet[] ds = new StorageDataSet[8];
					ds[0] = adpDataSet;
					ds[1] = vendeeDataSet;
					ds[2] = shopDataSet;
					ds[7] = adpBoxDataSet;

					// Null slots are skipped, so only datasets that were actually sent get
					// server-assigned values backfilled and their changes merged as saved.
					for (int i = 0; i < rs.length; i++)
						if (rs[i] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(ds[i], rs[i]);
							ds[i].mergeChanges(false);
						}

					// The plan list is refreshed later on the event thread, after this hook has
					// reloaded data, using the mode captured when the save started.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
              refreshPlanList(mode, admeasureNum);
						}
					});

					changed = false;

					loadData();
				}
			}

			wireWorker.setHook(new SaveHook((byte) billMode));
			wireWorker.start();
		}
	}

	private class ShopBatchAction extends AbstractAction {
		public ShopBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/batchDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen())
				return;

			validateInput();

			try {
				RecordSet rs = null;

				if ((rs = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, ownerId, unitType, null, true, true, "BOX_ALLOCATE")) != null) {
					// A fresh row with no shop yet is discarded rather than posted, so the batch
					// does not leave an empty shop line ahead of the inserted ones.
					if (shopDataSet.isEditingNewRow()
							&& shopDataSet.isNull("SHOP_ID"))
						shopDataSet.cancel();
					else
						shopDataSet.post();

					// Each selected unit becomes a new shop row keyed only by its unit number;
					// currentShopRecord is left pointing at the last selected unit.
					for (int i = 0; i < rs.recordCount(); i++) {
						currentShopRecord = rs.getRecord(i);

						shopDataSet.insertRow(false);
						shopDataSet.setString("SHOP_NUM", currentShopRecord
								.getField("UNIT_NUM").getString());
						shopDataSet.post();
					}
				}
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(shopDataSet, shopTable, ex));
				else
					throw ex;
			}
		}
	}

	private class ShopClearAction extends AbstractAction {
		public ShopClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// && binds tighter than ||: this returns when the dataset is closed, or when it is
			// empty and no new row is being edited.
			if (!shopDataSet.isOpen() || shopDataSet.isEmpty()
					&& !shopDataSet.isEditingNewRow())
				return;

			try {
				// Events are suppressed while boxes and shops are wiped so navigation listeners do
				// not react to each deleted row; the finally block always clears the flag, marks
				// the plan changed and reloads.
				suppressEvents = true;

				// Boxes are deleted before shops, so box rows are never left referring to a shop
				// that is already gone.
				adpBoxDataSet.deleteAllRows();
				shopDataSet.deleteAllRows();
				shopNumCombo.removeAllItems();
			} finally {
				suppressEvents = false;

				changed = true;

				loadData();
			}
		}
	}

	private class ShopDeleteAction extends AbstractAction {
		public ShopDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen() || shopDataSet.isEmpty()
					&& !shopDataSet.isEditingNewRow())
				return;

			shopDataSet.deleteRow();
			// The shop combo is rebuilt from the shop rows that remain after the delete, showing
			// each shop's number and name.
			shopNumCombo.removeAllItems();

			RecordSet rs = new RecordSet();
			DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);

			Vector v = new Vector();

			for (int i = 0; i < rs.recordCount(); i++)
				v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM")
						.getString(),
						rs.getRecord(i).getField("SHOP_NAME")
								.getString()));

			shopNumCombo.setModel(new DefaultComboBoxModel(v));
		}
	}

	private class ShopNewAction extends AbstractAction {
		public ShopNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen())
				return;

			validateInput();

			try {
				shopDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(shopDataSet, shopTable, ex));
				else
					throw ex;
			}
		}
	}

	private class StockRefreshAction extends AbstractAction {
		StockRefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Old stock rows are cleared before the warehouse check, so the list stays empty when
			// no warehouse is filled in.
			stockDataSet.empty();

			if (!checkWarehNumFilled())
				return;

			final HashMap input = new HashMap();
			input.put("filter", stockFilterPanel.buildFilterTree());

			ConditionTree conTree = new ConditionTree();
			conTree.setRoot(new ConditionJointNode("AND"));
			// The bound always limits stock to the plan's warehouse and to the box-count setting
			// of the checkbox, on top of the user's own filter.
			ConditionLeafNode node = new ConditionLeafNode("WAREH_NUM", 22, "=");
			node.setString(adpDataSet.getString("WAREH_NUM"));
			conTree.addChildLast(conTree.getRoot(), node);
			node = new ConditionLeafNode("BXI_ENABLED", 22, "=");
			node.setString(BoolStr.getString(bxiEnabledCheck.isSelected()));
			conTree.addChildLast(conTree.getRoot(), node);
			input.put("bound", conTree);

			class StockRefreshWorker implements WireWorker.Worker {
        private Object filter;

        public StockRefreshWorker(Object filter) {
          this.filter = filter;
        }

        @Override
				public Object work() throws Throwable {
					// The option bits 1 and 8 are combined into 9.
					int opt = 0 | 1 | 8;
					VariantHolder pageHolder = new VariantHolder();
					pageHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					BoxedStock stub = (BoxedStock) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(BoxedStock.class);

					if (!stub.list(opt, filter, pageHolder, messageHolder))
						throw new RemoteException((String) messageHolder.value);

					return (RecordSet) pageHolder.value;
				}
			}

			wireWorker.setWorker(new StockRefreshWorker(input));

			class StockRefreshHook implements WireWorker.Hook {

				@Override
				public void hook(Object output) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					DataSetHelper.loadFromRecordSet(stockDataSet,
							(RecordSet) output);
					loadData();
				}
			}

			wireWorker.setHook(new StockRefreshHook());
			wireWorker.start();
		}
	}

	private class StockSelectAction extends AbstractAction {
		public StockSelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/select.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (stockTable.getSelectedRows().length == 0)
				return;

			vendeeDataSet.post();
			adpBoxDataSet.post();

			try {
				// The allocating flag keeps the navigation listener quiet while rows are inserted
				// and deleted below; finally always resets it, marks the plan changed and reloads.
				allocating = true;

				DataRow key = createKeyRow(DataSetType.ADP_BOX);
				key.setString("BOX_CODE",
						stockDataSet.getString("BOX_CODE"));

				// A box already in the plan is not added twice; only a code not found gets a new
				// row.
				if (!adpBoxDataSet.locate(key, 32)) {
					adpBoxDataSet.insertRow(false);

					// In this mode the receiver fields come from the current vendee row; otherwise
					// they come from the current shop row.
					if (slcMode)
						vendeeDataSet.copyTo(adpBoxDataSet);
					else {
						adpBoxDataSet.setBigDecimal("RCV_UNIT_ID", shopDataSet
								.getBigDecimal("SHOP_ID"));
						adpBoxDataSet.setString("RCV_UNIT_NUM", shopDataSet
								.getString("SHOP_NUM"));
						adpBoxDataSet.setString("RCV_UNIT_NAME", shopDataSet
								.getString("SHOP_NAME"));
					}

					adpBoxDataSet.setString("BOX_CODE", key.getString("BOX_CODE"));
					adpBoxDataSet.post();
				}

				// Delete is enabled only for this call, so the stock list stays protected from
				// user deletion while a box that has been allocated is removed from it.
				stockDataSet.setEnableDelete(true);
				stockDataSet.deleteRow();
				stockDataSet.setEnableDelete(false);
			} finally {
				allocating = false;

				changed = true;

				loadData();
			}
		}
	}
}
