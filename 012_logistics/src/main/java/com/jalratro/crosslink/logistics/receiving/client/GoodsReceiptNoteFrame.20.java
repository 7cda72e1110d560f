package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTextField;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {
	private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
	private ReverseReceiveAction reverseReceiveAction = new ReverseReceiveAction();
	private ReverseStoreAction reverseStoreAction = new ReverseStoreAction();
	
	private String bxiStockLimit;

	private class StartAcceptAction extends AbstractAction {

		StartAcceptAction() {
			super(MessageFormat.format(
					DataModel.getDefault().getCaption("START_ACTION"),
					DataModel.getDefault().getCaption("TAKE_OVER")),
					null);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			int[] sRows = listTable.getSelectedRows();
			final long bRow = masterDataSet.getInternalRow();
			// A row-id array is built only when more than one row is selected. A null value means
			// the action works on the current master row alone, and every later branch tests for
			// that.
			final long[] rowIds = (sRows.length>1)? new long[sRows.length]: null;
			final HashMap params = new HashMap();

			boolean canGenerateRcr = true;
			boolean canGenerateBox = true;
			boolean alreadyGenerateBox = true;
			boolean alreadyGenerateRcr = false;
			
			// 判断是否已经转收验单
			if(rowIds!=null) {
				// Data set events are switched off and masterLoading is raised while the cursor
				// walks the selection, so moving between rows does not fire the frame's row-change
				// handling. The finally block puts the cursor back on the row that was current and
				// restores both settings, even if a read fails.
				masterDataSet.enableDataSetEvents(false);
				boolean oldMasterLoading = masterLoading;
				masterLoading = true;
				try {
					for(int i=0; i<rowIds.length; ++i) {
						// The view-row index is turned into an internal row id here. Later steps
						// revisit each row through goToInternalRow with that id.
						masterDataSet.goToRow(sRows[i]);
						rowIds[i] = masterDataSet.getInternalRow();
						
						// The flags are combined across the selection. canGenerateRcr,
						// canGenerateBox and alreadyGenerateBox stay true only if every row has
						// the flag set. alreadyGenerateRcr becomes true if any row has BOX_SCHD.
						// For example, with ACPT_REQD values T, T, F the result is false.
						if (canGenerateRcr) {
							canGenerateRcr = BoolStr.getBoolean(masterDataSet
									.getString("ACPT_REQD"));
						}
						if (canGenerateBox) {
							canGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
						}
						if (alreadyGenerateBox) {
							alreadyGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
						}
						if (!alreadyGenerateRcr) {
							alreadyGenerateRcr = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
						}
						// Once each flag has reached the value that no further row can change, the
						// remaining rows are not read.
						if(!canGenerateRcr&&!canGenerateBox&&!alreadyGenerateBox&&alreadyGenerateRcr) {
							break;
						}
					}
				}finally {
					masterDataSet.goToInternalRow(bRow);
					masterLoading = oldMasterLoading;
					masterDataSet.enableDataSetEvents(true);
				}
			} 
			else {
				canGenerateRcr = BoolStr.getBoolean(masterDataSet
						.getString("ACPT_REQD"));
				canGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
				alreadyGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
				alreadyGenerateRcr = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
			}
			
			boolean doOrNot = true;

			// When no receiving check note can be made and a box code is not possible, the dialog
			// is skipped. The take-over still runs, with both generate options set to "F".
			if (!canGenerateRcr
					&& (!alreadyGenerateBox || alreadyGenerateRcr || !canGenerateBox)) {
				doOrNot = true;
				params.put("GENERATE_BOX", "F"); //不生成箱码
				params.put("GENERATE_RCR", "F"); //不生成收货单
			} else {
				HashMap inParams = new HashMap();

				// 是否允许生成箱码
				inParams
						.put(
								"CAN_GENERATE_BOX",
								BoolStr.getString(canGenerateBox && alreadyGenerateBox && !alreadyGenerateRcr));
				// 是否允许生成收货单
				inParams.put("CAN_GENERATE_RCR", BoolStr.getString(canGenerateRcr));
				// The dialog fills params with the user's choices. A false return cancels the
				// whole action.
				doOrNot = StartTakeOverDialog.show(
						GoodsReceiptNoteFrame.this, inParams, params);
			}

			if (doOrNot) {
				//最后准备好了才调用
				worker.setWorker(new WireWorker.Worker() {
					@Override
					public Object work() throws Throwable {
						VariantHolder error = new VariantHolder();
						VariantHolder outParams = new VariantHolder();

						GoodsReceiptNote grn = (GoodsReceiptNote) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(GoodsReceiptNote.class);
						
						if(rowIds!=null) {
							boolean oldMasterLoading = masterLoading;
							masterLoading = true;
							masterDataSet.enableDataSetEvents(false);
							// There is one result per selected row, kept in the same order as
							// rowIds. The hook relies on that order when it indexes result.
							Object[] rv = new Object[rowIds.length];
							try {
								for (int i = 0; i < rowIds.length; ++i) {
									masterDataSet.goToInternalRow(rowIds[i]);
									// Each call gets a new five-slot array with only slot 0 filled
									// in beforehand, so no row's output is mixed into another's.
									outParams.value = new TransientRecordSet[5];
									((RecordSet[]) outParams.value)[0] = new TransientRecordSet();
									
									if (!grn.startTakeOver(buildKey(), params,
											outParams, error)) {
										// The first row the server refuses ends the loop, and its
										// error text becomes the exception message.
										throw new RemoteException((String) error.value);
									}
									rv[i] = outParams.value;
								}
							}finally {
								masterDataSet.goToInternalRow(bRow);
								masterLoading = oldMasterLoading;
								
								masterDataSet.enableDataSetEvents(true);
							}
							// For a multi-row selection the result is an Object[] of RecordSet[].
							// For a single row it is the RecordSet[] itself, and the hook casts it
							// to match.
							return rv;
						}
						outParams.value = new TransientRecordSet[5];
						((RecordSet[]) outParams.value)[0] = new TransientRecordSet();

						if (!grn.startTakeOver(buildKey(), params,
								outParams, error)) {
							throw new RemoteException((String) error.value);
						}
						return outParams.value;
					}
				});
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// The hook removes itself first, so a later run of the shared worker does
						// not reuse it.
						worker.setHook(null);
						if(rowIds!=null) {
							boolean oldMasterLoading = masterLoading;
							masterLoading = true;
							masterDataSet.enableDataSetEvents(false);
							try {
								for(int i=0; i<rowIds.length; ++i) {
									masterDataSet.goToInternalRow(rowIds[i]);
									
									ConditionTree condition = new ConditionTree();
									// The option may be missing from params. In that case it
									// counts as false.
									if(params.get("RCR_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("RCR_OPEN_AFT_GEN").toString()))
									{
										condition.setRoot(new ConditionJointNode("AND"));
										ConditionLeafNode l0 = new ConditionLeafNode(
												"UNIT_ID", 1,
												"=");
										l0.setNumber(masterDataSet
												.getBigDecimal("UNIT_ID"));
										condition.addChildLast(condition.getRoot(), l0);
						
										ConditionLeafNode l1 = new ConditionLeafNode(
												"GRN_NUM", 22,
												"=");
										l1.setString(masterDataSet
												.getString("STB_NUM"));
										condition.addChildLast(condition.getRoot(), l1);
						
										DocHelper.show(GoodsReceiptNoteFrame.this,
												"RCR", condition);
									}
									if(params.get("BOX_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("BOX_OPEN_AFT_GEN").toString()))
									{
										// The same tree is reused for the box query, so the
										// receiving check note conditions are cleared first.
										condition.clear();
										condition.setRoot(new ConditionJointNode("AND"));
										ConditionLeafNode l1 = new ConditionLeafNode(
												"REL_DOC_TYPE", 22,
												"=");
										l1.setString("GDN");
										condition.addChildLast(condition.getRoot(), l1);
										l1 = new ConditionLeafNode(
												"REL_DOC_UNIT_ID", 1,
												"=");
										l1.setNumber(masterDataSet
												.getBigDecimal("UNIT_ID"));
										condition.addChildLast(condition.getRoot(), l1);
										l1 = new ConditionLeafNode(
												"REL_DOC_NUM", 22,
												"=");
										l1.setString(masterDataSet
												.getString("STB_NUM"));
										condition.addChildLast(condition.getRoot(), l1);
										
										DocHelper.show(GoodsReceiptNoteFrame.this,
												"BXN", condition);
									}
	
									// The result at index i belongs to rowIds[i], because both
									// come from the same loop order.
									loadEntity((RecordSet[]) ((Object[]) result)[i]);
								}
							}finally {
								masterDataSet.goToInternalRow(bRow);
								masterLoading = oldMasterLoading;
								masterDataSet.enableDataSetEvents(true);
							}
						}
						else {
							ConditionTree condition = new ConditionTree();
							if(params.get("RCR_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("RCR_OPEN_AFT_GEN").toString()))
							{
								condition.setRoot(new ConditionJointNode("AND"));
								ConditionLeafNode l0 = new ConditionLeafNode(
										"UNIT_ID", 1,
										"=");
								l0.setNumber(masterDataSet
										.getBigDecimal("UNIT_ID"));
								condition.addChildLast(condition.getRoot(), l0);
				
								ConditionLeafNode l1 = new ConditionLeafNode(
										"GRN_NUM", 22,
										"=");
								l1.setString(masterDataSet
										.getString("STB_NUM"));
								condition.addChildLast(condition.getRoot(), l1);
				
								DocHelper.show(GoodsReceiptNoteFrame.this,
										"RCR", condition);
							}
							if(params.get("BOX_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("BOX_OPEN_AFT_GEN").toString()))
							{
								condition.clear();
								condition.setRoot(new ConditionJointNode("AND"));
								ConditionLeafNode l1 = new ConditionLeafNode(
										"REL_DOC_TYPE", 22,
										"=");
								l1.setString("GDN");
								condition.addChildLast(condition.getRoot(), l1);
								l1 = new ConditionLeafNode(
										"REL_DOC_UNIT_ID", 1,
										"=");
								l1.setNumber(masterDataSet
										.getBigDecimal("UNIT_ID"));
								condition.addChildLast(condition.getRoot(), l1);
								l1 = new ConditionLeafNode(
										"REL_DOC_NUM", 22,
										"=");
								l1.setString(masterDataSet
										.getString("STB_NUM"));
								condition.addChildLast(condition.getRoot(), l1);
								
								DocHelper.show(GoodsReceiptNoteFrame.this,
										"BXN", condition);
							}
							loadEntity((RecordSet[]) result);
						}
						// The status is refreshed once, after all rows are loaded and the cursor
						// is back on the original row.
						showStatus();
					}
				});
				worker.start();
			}
		}

	}

	private class StartStoreAction extends AbstractAction {
		StartStoreAction() {
			super(MessageFormat.format(
					DataModel.getDefault().getCaption("START_ACTION"),
					DataModel.getDefault().getCaption("STORE")),
					null);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			int[] sRows = listTable.getSelectedRows();
			final long bRow = masterDataSet.getInternalRow();
			// The rules here are the same as in the take-over action. A null value means a single
			// current row.
			final long[] rowIds = (sRows.length>1)? new long[sRows.length]: null;
			final HashMap params = new HashMap();

			boolean doOrNot = true;
			//判断能否上架
			if(rowIds!=null) {
				masterDataSet.enableDataSetEvents(false);
				boolean oldMasterLoading = masterLoading;
				masterLoading = true;
				BigDecimal wareh = null;
				try {
					for(int i=0; i<rowIds.length; ++i) {
						masterDataSet.goToRow(sRows[i]);
						rowIds[i] = masterDataSet.getInternalRow();
						
						// Put-away goes ahead for a multi-row selection only if every row has
						// PA_REQD set and all rows share one WAREH_ID. Any mismatch turns doOrNot
						// off for good.
						doOrNot = doOrNot &&BoolStr.getBoolean(masterDataSet.getString("PA_REQD"));
						// The first row has no earlier warehouse to compare against, so only later
						// rows can cause a mismatch.
						if(wareh!=null&&wareh.compareTo(masterDataSet.getBigDecimal("WAREH_ID"))!=0) {
							doOrNot = false;
						}
						wareh = masterDataSet.getBigDecimal("WAREH_ID");
					}
				}finally {
					masterDataSet.goToInternalRow(bRow);
					masterLoading = oldMasterLoading;
					masterDataSet.enableDataSetEvents(true);
				}
			} 
			else {
				doOrNot = BoolStr.getBoolean(masterDataSet.getString("PA_REQD"));
			}
			if (doOrNot) {
				HashMap inParams = new HashMap();
				// The dialog reads LOC_ADOPTED and WAREH_ID from the current row. For a multi-row
				// selection all rows have already been checked to share that warehouse.
				inParams.put("LOC_ADOPTED", masterDataSet
						.getString("LOC_ADOPTED"));
				inParams.put("WAREH_ID", masterDataSet
						.getBigDecimal("WAREH_ID"));

				// A false return from the dialog cancels the put-away.
				doOrNot = StartPutAwayDialog.show(GoodsReceiptNoteFrame.this,
						inParams, params);
			}

			if (doOrNot) {
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						VariantHolder error = new VariantHolder();
						VariantHolder outParams = new VariantHolder();

						GoodsReceiptNote grn = (GoodsReceiptNote) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(GoodsReceiptNote.class);
						
						if(rowIds!=null) {
							boolean oldMasterLoading = masterLoading;
							masterLoading = true;
							masterDataSet.enableDataSetEvents(false);
							// One result per row is kept, in rowIds order. A failure on any row
							// stops the rest.
							Object[] rv = new Object[rowIds.length];
							try {
								for(int i=0; i<rowIds.length; ++i) {
									masterDataSet.goToInternalRow(rowIds[i]);
									outParams.value = new TransientRecordSet[5];
									((RecordSet[]) outParams.value)[0] = new TransientRecordSet();
									
									if (!grn.startStore(buildKey(), params,
											outParams, error)) {
										throw new RemoteException((String) error.value);
									}
									rv[i] = outParams.value;
								}
							}finally {
								masterDataSet.goToInternalRow(bRow);
								masterLoading = oldMasterLoading;
								masterDataSet.enableDataSetEvents(true);
							}
							return rv;
						}

						outParams.value = new TransientRecordSet[5];
						((RecordSet[]) outParams.value)[0] = new TransientRecordSet();

						if (!grn.startStore(buildKey(), params, outParams,
								error)) {
							throw new RemoteException((String) error.value);
						}
						return outParams.value;
					}
				});
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						worker.setHook(null);
						if(rowIds!=null) {
							boolean oldMasterLoading = masterLoading;
							masterLoading = true;
							masterDataSet.enableDataSetEvents(false);
							try {
								for(int i=0; i<rowIds.length; ++i) {
									masterDataSet.goToInternalRow(rowIds[i]);
									
									ConditionTree condition = new ConditionTree();
									// The root node is set before the option is checked, so the
									// tree always has a root even when no query is shown.
									condition.setRoot(new ConditionJointNode("AND"));

									if(params.get("PAN_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("PAN_OPEN_AFT_GEN").toString()))
									{
										ConditionLeafNode l0 = new ConditionLeafNode(
												"UNIT_ID", 1,
												"=");
										l0.setNumber(masterDataSet
												.getBigDecimal("UNIT_ID"));
										condition.addChildLast(condition.getRoot(), l0);

										ConditionLeafNode l1 = new ConditionLeafNode(
												"GRN_NUM", 22,
												"=");
										l1.setString(masterDataSet
												.getString("STB_NUM"));
										condition.addChildLast(condition.getRoot(), l1);

										DocHelper.show(GoodsReceiptNoteFrame.this,
												"PAN", condition);
									}
	
									// The result at index i is loaded into the row rowIds[i] that
									// produced it.
									loadEntity((RecordSet[]) ((Object[]) result)[i]);
								}
							}finally {
								masterDataSet.goToInternalRow(bRow);
								masterLoading = oldMasterLoading;
								masterDataSet.enableDataSetEvents(true);
							}
						}
						else {
							if(params.get("PAN_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("PAN_OPEN_AFT_GEN").toString()))
							{
								ConditionTree condition = new ConditionTree();
								condition.setRoot(new ConditionJointNode("AND"));
								ConditionLeafNode l0 = new ConditionLeafNode(
										"UNIT_ID", 1,
										"=");
								l0.setNumber(masterDataSet
										.getBigDecimal("UNIT_ID"));
								condition.addChildLast(condition.getRoot(), l0);
				
								ConditionLeafNode l1 = new ConditionLeafNode(
										"GRN_NUM", 22,
										"=");
								l1.setString(masterDataSet
										.getString("STB_NUM"));
								condition.addChildLast(condition.getRoot(), l1);
				
								DocHelper.show(GoodsReceiptNoteFrame.this,
										"PAN", condition);
							}
							// For a single row, result is the RecordSet[] itself.
							loadEntity((RecordSet[]) result);
						}
						showStatus();
					}
				});
				worker.start();
			}
		}
	}

	private class ReverseReceiveAction extends AbstractAction {
		ReverseReceiveAction() {
			super(
					MessageFormat
							.format(DataModel.getDefault().getCaption(
									"REVERSE_ACTION"),
									DataModel
											.getDefault()
											.getCaption("RECEIVE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(reverseReceiveAction);
		}

	}

	private class ReverseStoreAction extends AbstractAction {
		ReverseStoreAction() {
			super(
					MessageFormat
							.format(DataModel.getDefault().getCaption(
									"REVERSE_ACTION"),
									DataModel
											.getDefault()
											.getCaption("STORE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(reverseStoreAction);
		}

	}
	
	private class SrcDocNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a double click opens the source document.
			if (e.getClickCount() >= 2) {
				// An empty master set, or a blank source number field, does nothing.
				if (masterDataSet.getRowCount() > 0
						&& srcDocNumField.getText().trim().length() > 0) {
					Object objectId = null;
					Object FormId = null;
					String objectType = masterDataSet
							.getString("SRC_DOC_TYPE");
					BigDecimal unitId = masterDataSet
							.getBigDecimal("SRC_DOC_UNIT_ID");
					
					// The document is looked up by its type and a key of the source unit id and
					// the number shown in the field.
					DocHelper.showByKey(
							GoodsReceiptNoteFrame.this, objectType, new Object[]{unitId, srcDocNumField
									.getText()});
				}
			}
		}
	}

	private JdbTextField headerTextField;

	private JdbTextField srcDocNumField;

	private JPanel panel;

	private JLabel statusLabel;
}
