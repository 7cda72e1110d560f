package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.ReceivingMode;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {
  	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/import.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent event) {
			if (detailDataSet.isEditing())
				detailDataSet.post();

			final ObjectHolder result = new ObjectHolder();
			result.object = 0;
			final ProcessingDialog dialog = new ProcessingDialog();
			Thread loadingThread = new Thread(new Runnable() {
				public void run() {
					String errorMessage = null;
					try {
						String fileName = DataCollectorFactory.getDevice(
								dataCollectorId).uploadFile();
						// Load formatting parameter
						InputStream is = ResourceLocater
								.loadStream(currentPoNo + ".format");
						FormattedData formattedData = new FormattedData(is);
						is.close();
						is = new FileInputStream(fileName);
						formattedData.load(is);
						is.close();
						RecordSet recordSet = formattedData.getData();
						final VariantHolder messageHolder = new VariantHolder();
						final VariantHolder productListHolder = new VariantHolder();
						productListHolder.value = new TransientRecordSet();
						final Box box = (Box) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Box.class);
						final VariantHolder boxProductListHolder = new VariantHolder();
						boxProductListHolder.value = new TransientRecordSet[3];
						((TransientRecordSet[]) boxProductListHolder.value)[1] = new TransientRecordSet();
						final DataRow detailRow = new DataRow(detailDataSet,
								"PROD_CODE");
						// Stops at the end of the records or as soon as result leaves 0, which
						// means the user answered an error prompt or cancelled through the dialog.
						for (int i = 0; i < recordSet.recordCount()
								&& (Integer) result.object == 0; i++) {
							final ObjectHolder resultLoop = new ObjectHolder();
							resultLoop.object = true;
							final Record sr = recordSet.getRecord(i);
							// Dataset edits run on the event thread, and invokeAndWait keeps rows
							// in file order. It also lets resultLoop be read safely right after
							// the call.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String prodCode = sr.getField(
												"PROD_CODE").getString();
										BigDecimal srQty = sr
												.getField("QTY").getNumber();
										RecordSet rs = null;
										boolean isBox = false;
										// A code counts as a box only if it matches boxCodePattern
										// and the server also knows it as a box; otherwise it is
										// looked up as a product number.
										if (boxCodePattern.matcher(prodCode)
												.matches()
												&& box.get(prodCode,
														boxProductListHolder,
														messageHolder)) {
											// Only slot 1 of the holder array is read here, and it
											// holds the products packed in the box.
											rs = ((RecordSet[]) boxProductListHolder.value)[1];
											isBox = true;
										} else if (ProductHelper
												.getByNumber(prodCode, false,
														null,
														productListHolder,
														messageHolder)) {
											rs = (RecordSet) productListHolder.value;
										} else {
											throw new Exception(
													(String) messageHolder.value);
										}
										// One file record can touch several detail rows when it is
										// a box. Each product gets quantity times srQty, so a box
										// holding 4 units scanned with QTY 3 adds 12.
										for (int j = 0; j < rs.recordCount(); j++) {
											Record r = rs.getRecord(j);
											String prodCode2 = r.getField(
													"PROD_CODE").getString();
											detailRow.setString("PROD_CODE",
													prodCode2);
											// Matching is on PROD_CODE only, so a repeated product
											// adds to the existing row instead of creating a
											// duplicate.
											if (detailDataSet
													.locate(detailRow, 32)) {
												detailDataSet.editRow();
												detailDataSet
														.setBigDecimal(
																"QTY",
																detailDataSet
																		.getBigDecimal(
																				"QTY")
																		.add(
																				isBox ? r
																						.getField(
																								"QTY")
																						.getNumber()
																						.multiply(
																								srQty)
																						: srQty));
											} else {
												// The row is inserted at the current position rather
												// than appended, and pricing is applied before QTY
												// is set.
												detailDataSet.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE", prodCode2);
												applyPricing(detailDataSet,
														false, prodCode2);
												detailDataSet
														.setBigDecimal(
																"QTY",
																isBox ? r
																		.getField(
																				"QTY")
																		.getNumber()
																		.multiply(
																				srQty)
																		: srQty);
											}
											detailDataSet.post();
										}
									} catch (Exception e) {
										// Drops any half-made edit or insert so the dataset is not
										// left in an editing state while the user decides what to
										// do.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										resultLoop.object = false;
									}
								}
							});
							// The loader thread blocks here until the dialog writes the user's
							// choice into result and notifies on it. An interrupt also ends the
							// wait.
							if (!(Boolean) resultLoop.object) {
								synchronized (result) {
									while ((Integer) result.object == 0) {
										try {
											result.wait();
										} catch (InterruptedException e) {
											break;
										}
									}
								}
								// 2 retries the same record, 3 skips it, anything else stops the import
								if ((Integer) result.object == 2) {
									result.object = 0;
									// Stepping i back makes the loop increment land on the same
									// record again.
									i--;
								} else if ((Integer) result.object == 3) {
									result.object = 0;
								} else {
									// The value 4 is nonzero, so the loop condition also sees the
									// import as ended.
									result.object = 4;
									break;
								}
							}
						}
					} catch (Exception e) {
						// An interrupt means the import was cancelled, so no error message is
						// shown for it.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}
					// The dialog is always closed, even after an error, and the current row is
					// revisited so dependent views refresh.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();
								// Moving to the current row fires navigation listeners again,
								// which refreshes the status display.
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}
					if (errorMessage != null) {
						final String message = errorMessage;
						// The error is shown only after the dialog is closed, and invokeLater
						// keeps it off the loader thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										GoodsReceiptNoteFrame.this, message,
										GoodsReceiptNoteFrame.this.getTitle(),
										0);
							}
						});
					}
				}
			});
			// result starts at 0 and is shared with the dialog, which sets it when the user
			// answers a request. That is what ends the wait above.
			dialog.start(GoodsReceiptNoteFrame.this, result, resourceBundle
					.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					loadingThread);
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
  	public void actionPerformed(ActionEvent e) {
  		try {
    			// Any pending edit must post before the table switches datasets. If posting fails,
    			// the checkbox is flipped back so it still matches the view shown.
    			detailTable.getDataSet().post();
    		}
  		catch (DataSetException ex) {
    			spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
    			if (DataSetException.getExceptionListeners() != null)
      				DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, ex));
    			else
      				throw ex;
    			return;
    		}

  		if (spreadCheckBox.isSelected()) {
  		    // Spread view shows detail rows through the box header dataset, and registering it in
  		    // detailTdDataSets makes it the active view of the detail set.
  		    boxHeaderDataSet.setDataSet(detailDataSet);
    			detailTable.setDataSet(boxHeaderDataSet);
    			detailTdDataSets.put(detailDataSet, boxHeaderDataSet);
	    	}
  		else {
  		    boxHeaderDataSet.setDataSet(null);
    			detailTable.setDataSet(detailDataSet);
    			detailTdDataSets.remove(detailDataSet);
    		}

  		pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());

  		// Revisiting the current row makes listeners and PssInfoPanel follow the newly shown
  		// dataset.
  		detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

  		showDetailStatus();
    	}
  }

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
  	public void navigated(NavigationEvent e) {
  		if (spreadCheckBox.isSelected())
    			sendPssInfoEvent();
  		// The status display is refreshed when the note uses UIDs, or when it is already visible.
  		if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || detailStatusVisible)
  		    showDetailStatus();
    	}
  }

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
  	public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
  		// PROD_CODE is resolved only when both class code and spec number are filled in. If either
  		// is empty, PROD_CODE is cleared.
  		if (row.getString("PROD_CLS_CODE").length() != 0
    				&& row.getString("SPEC_NUM").length() != 0) {
			VariantHolder productListHolder = new VariantHolder();
			productListHolder.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			try {
				if (ProductHelper.getByNumber(new Object[] {
						row.getString("PROD_CLS_CODE"),
						row.getString("COLOR_CODE"),
						'#' + row.getString("SPEC_NUM"),
						row.getString("EDITION") }, false, null,
						productListHolder, messageHolder))
					productRecord = ((RecordSet) productListHolder.value)
							.getRecord(0);
				else
					throw new Exception((String) messageHolder.value);
				tdDataSet.getDataSet().setString("PROD_CODE",
						productRecord.getField("PROD_CODE").getString());
			} catch (Exception e) {
				// Lookup failures are rethrown as DataSetException so the edit is rejected.
				throw new DataSetException(e.getMessage());
			}
		} else
			tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
  	}
  }

	/**
	 * Holds the flags of the current receiving mode. They stay false until loadReceivingMode finds
	 * a matching mode row.
	 */
	class GrnControl {
		boolean paReqd = false, acptReqd = false, boxReqd = false,
				boxSchd = false, diffMtrd = false, mnlRwd = false,
				instStl = false, modeFound = false, fixedUnitPrice = false,
				delivUnitReqd = false, delivWarehReqd = false;

		/**
		 * Must be called before loading another mode, because loadReceivingMode sets flags only
		 * when a row is found and never clears them.
		 */
		void reset() {
			paReqd = false;
			acptReqd = false;
			boxReqd = false;
			boxSchd = false;
			diffMtrd = false;
			mnlRwd = false;
			instStl = false;
			modeFound = false;
			fixedUnitPrice = false;
			delivUnitReqd = false;
			delivWarehReqd = false;
		}

		void loadReceivingMode(BigDecimal warehId, String receivingMode) {
			DataRow row = new DataRow(costDataSet, new String[] { "RCV_MODE" });
			row.setString("RCV_MODE", receivingMode);
			// modeFound only records whether the mode exists in costDataSet. The flags below come
			// from receivingModeDataSet instead.
			if (costDataSet.locate(row, 32))
				modeFound = true;
			// Modes are fetched again only when the cached set is closed or belongs to another
			// warehouse, so a second call for the same warehouse makes no server call.
			if (!receivingModeDataSet.isOpen()
					|| receivingModeDataSet.getBigDecimal("WAREH_ID").compareTo(
							warehId) != 0) {
				VariantHolder message = new VariantHolder(), rsh = new VariantHolder();
				rsh.value = new TransientRecordSet();
				ReceivingMode crh = (ReceivingMode) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ReceivingMode.class);
				try {
					if (!crh.list(warehId, null, rsh, message))
						throw new Exception((String) message.value);
				} catch (Exception e) {
					throw new DataAwareException(e.getMessage());
				}
				DataSetHelper.loadFromRecordSet(receivingModeDataSet,
						(RecordSet) rsh.value);
			}
			row = new DataRow(receivingModeDataSet, new String[] { "WAREH_ID",
					"RCV_MODE" });
			row.setBigDecimal("WAREH_ID", warehId);
			row.setString("RCV_MODE", receivingMode);
			// If the mode is missing for this warehouse, all flags keep their previous values.
			if (receivingModeDataSet.locate(row, 32)) {
				paReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("PA_REQD"));
				acptReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("ACPT_REQD"));
				boxReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("BOX_REQD"));
				boxSchd = BoolStr.getBoolean(receivingModeDataSet
						.getString("BOX_SCHD"));
				diffMtrd = BoolStr.getBoolean(receivingModeDataSet
						.getString("DIFF_MTRD"));
				mnlRwd = BoolStr.getBoolean(receivingModeDataSet
						.getString("MNL_RWD"));
				instStl = BoolStr.getBoolean(receivingModeDataSet
						.getString("INST_STL"));
				fixedUnitPrice = BoolStr.getBoolean(receivingModeDataSet
						.getString("FIXED_UNIT_PRICE"));
				delivUnitReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("DELIV_UNIT_REQD"));
				delivWarehReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("DELIV_WAREH_REQD"));
			}
		}
	}

	private class MasterDataSetBoxReqdColumnChangeListener extends
			ColumnChangeAdapter {
  	public void changed(DataSet set, Column col, Variant val) {
  	    showRowStatus();
    	}
  }

	private class MasterDataSetBoxSchdColumnChangeListener extends
			ColumnChangeAdapter {
  	public void changed(DataSet set, Column col, Variant val) {
  	    // Turning on box scheduling clears loose details, box items and UIDs, and forces BOX_REQD
  	    // on. Turning it off clears only the scheduled boxes.
  	    if (BoolStr.getBoolean(val.getString())) {
  		boxDataSet2.deleteAllRows();
  		detailDataSet.deleteAllRows();
  		uidDataSet.deleteAllRows();
  		set.setString("BOX_REQD", "T");
  	    }
  	    else {
  		boxDataSet.deleteAllRows();
  	    }
  	    showRowStatus();
    	}
  }

	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
  	public void changed(DataSet set, Column col, Variant val) {
	    	// Box-item entry and plain detail entry exclude each other, so switching empties the
	    	// other list and moves off its tab.
	    	if (BoolStr.getBoolean(val.getString())) {
	    		detailDataSet.deleteAllRows();
	    		uidDataSet.deleteAllRows();
	    		if (detailPane.getSelectedComponent() == detailPanel)
	    			detailPane.setSelectedComponent(bxiPanel);
	    	} else {
	    		boxDataSet2.deleteAllRows();
	    		if (detailPane.getSelectedComponent() == bxiPanel)
	    			detailPane.setSelectedComponent(detailPanel);
	    	}
		showRowStatus();
  	}
  }

	private class MasterDataSetDelivUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet set, Column col, Variant val) {
  	    if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
  	    	updateUnitScope();
    	}

  	public void validate(DataSet set, Column col, Variant val)
    			throws Exception, DataSetException {
  		// If the user declines clearing the details, the old code is put back into val and nothing
  		// else changes.
  		if (!confirmClearDetails(DataModel.getDefault().getCaption("DELIV_UNIT.DELIV_UNIT_CODE"))) {
      		val.setString(set.getString("DELIV_UNIT_CODE"));
      		return;
    		}
  		// Changing the delivery unit always clears the delivery warehouse, since it may not belong
  		// to the new unit.
  		set.setAssignedNull("DELIV_WAREH_CODE");
  		if (val.getString().toString().length() == 0) {
  			val.setNull(1);
			set.setAssignedNull("DELIV_UNIT_ID");
			set.setAssignedNull("DELIV_UNIT_NAME");
  		} else {
  			// A cached record with the same code skips the server lookup. The cache is cleared
  			// after use, so each later change looks it up again.
  			if (delivUnitRecord == null
					|| !delivUnitRecord.getField("UNIT_CODE").getString()
							.equals(val.getString())) {
  				VariantHolder 	rsh = new VariantHolder(), massage = new VariantHolder();
  				rsh.value = new TransientRecordSet();
  				if (SysUnitHelper.get(set.getBigDecimal("UNIT_ID"), val.toString(), null,
  						true, GoodsReceiptNoteFrame.this, rsh, massage)) {
  					delivUnitRecord = ((RecordSet) rsh.value).getRecord(0);
  					// The entered value is replaced with the unit's UNIT_NUM from the lookup.
  					val.setString(delivUnitRecord.getField("UNIT_NUM").getString());
  				} else
  					throw new Exception((String) massage.value);
  			}
  			set.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord.getField("UNIT_ID").getNumber());
  			set.setString("DELIV_UNIT_NAME", delivUnitRecord.getField("UNIT_NAME").getString());
  			delivUnitRecord = null;
  		}
    	}
	}

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GoodsReceiptNoteFrame.class.getPackage().getName()
					+ ".Res");
	private JPanel detailsPanel;
	private JPanel bottomPanel;
	private JPanel bxiPanel;
	private JCheckBox spreadCheckBox;
	private JLabel detailLabel;
	private JdbButton actionButton;
	private JLabel statusLabel;
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox checkBox;
	private StorageDataSet boxDataSet, receivingModeDataSet, costDataSet,
			uidDataSet;
	private TdDataSet boxHeaderDataSet, boxDataSet2;

	private JLabel boxLabel;
	private Record delivUnitRecord = null;
	private Record productRecord = null;
	private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
	private UIDClearAction uidClearAction = new UIDClearAction();
	private String dataCollectorId = null;
	private String currentPoNo = null;
	private Pattern boxCodePattern = null;
	private String bxiStockLimit;
	private boolean detailStatusVisible = true;

}
