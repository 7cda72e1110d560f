/*
 * Maintains invoices in a master-detail window. The master row carries the invoice type, the
 * receiver (vendee or shop), the detail type, the tax rate, the totals and the workflow state, and
 * four detail data sets hold stock-bill lines (detailDataSet), deduction lines (ddtDataSet),
 * period lines (perdDataSet) and product-class lines (invPcDataSet). Column change listeners look
 * codes up through RMI stubs, fill the dependent columns and call calcDetailValues or
 * calcInvoiceValues, which derive BILL_VAL and TAX from the master TAX_RATE. prepareData fetches
 * code tables, invoice types and parameters, and prepared loads them into the pick-list data sets
 * built by initComponents. showRowStatus works out which workflow actions apply from PROGRESS,
 * SUSPENDED, CANCELLED and per-owner privileges, and runAction invokes the matching Invoice
 * service method on a worker and reloads the affected rows.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.finance.currentaccounting.intf.Invoice;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.config.intf.InvType;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceQuota;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class InvoiceFrame extends MasterDetailFrame {
	/**
	 * Abolishing is the one workflow action that asks for confirmation before it reaches
	 * runAction; the other action classes forward to it straight away.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The prompt fills the invoice caption into MSG_ABOLISH_OBJECT_PROMPT; any answer
			// other than Yes, including closing the dialog, leaves the invoice untouched.
			if (JOptionPane.showConfirmDialog(InvoiceFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("INV")),
					InvoiceFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			// runAction maps this action's class to the Invoice method "abolish" and runs it for
			// every selected invoice.
			runAction(abolishAction);
		}
	}

	/**
	 * Validates a stock bill number typed into a line and copies the bill's unit, number, DR_TYPE
	 * and fiscal date into the row; for stock-bill lines it also presets SELL_VAL, INV_VAL and
	 * DISC_RATE from the bill's quota. In initComponents it is attached to the STB_NUM column of
	 * detailDataSet.
	 */
	private class DataSetStbNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newVal) throws Exception {
			// An empty number skips both the lookup and the copying, so the row keeps whatever
			// unit and amounts it already had.
			if (newVal.getString().toString().length() != 0) {
				VariantHolder p1 = new VariantHolder();
				// stbRecord caches the last bill chosen in the selection dialog or found here;
				// when its STB_NUM equals the entered text the remote lookup is skipped, so a pick
				// from DataSetStbNumColumnCustomEditListener costs no second round trip.
				if (stbRecord == null
						|| !stbRecord.getField("STB_NUM").getString().equals(newVal.toString())) {
					// The frame's shared filterTree is rebuilt from scratch as an AND of three
					// conditions: the entered STB_NUM, CA_UNIT_ID equal to the master VENDEE_ID,
					// and CLOSED equal to "F". Only open bills of the invoice's vendee match.
					filterTree.clear();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode leafNode = null;
					leafNode = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
					leafNode.setString(newVal.toString());
					filterTree.addChildLast(filterTree.getRoot(), leafNode);
					leafNode = new ConditionLeafNode("CA_UNIT_ID", RecordFieldFormat.NUMBER, "=");
					leafNode.setNumber(masterDataSet.getBigDecimal("VENDEE_ID"));
					filterTree.addChildLast(filterTree.getRoot(), leafNode);
					leafNode = new ConditionLeafNode("CLOSED", RecordFieldFormat.STRING, "=");
					leafNode.setString("F");
					filterTree.addChildLast(filterTree.getRoot(), leafNode);
					HashMap<String, Object> c = new HashMap<String, Object>();
					c.put("filter", filterTree);
					VariantHolder p2 = new VariantHolder();
					p2.value = new TransientRecordSet();
					// InvoiceQuota.list reports failure by returning false with the message in the
					// last holder; that message becomes a RemoteException, which rejects the
					// value.
					if (!(
							new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
									InvoiceQuota.class).list(c, p2, p1)) {
						throw new RemoteException((String)p1.value);
					}
					// When no bill matches, MSG_UNKNOWN_OBJECT is raised with the STB_NUM caption
					// and the typed number; when several match, only the first record is kept.
					if (((RecordSet)p2.value).recordCount() <= 0) {
						throw new Exception(
								MessageFormat.format(
										DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
										DataModel.getDefault().getCaption("STB.STB_NUM"), newVal.getString()));
					} else {
						stbRecord = ((RecordSet)p2.value).getRecord(0);
					}
				}
				if (ds == invPcDataSet) {
					invPcDataSet.setAssignedNull("PROD_CLS_CODE");
				} else {
					// SELL_VAL and INV_VAL both take the bill's INV_QTA and DISC_RATE becomes 1,
					// which keeps INV_VAL = SELL_VAL × DISC_RATE true; for example, an INV_QTA of
					// 500 gives 500, 500 and 1. These writes go to detailDataSet, not to ds.
					detailDataSet.setBigDecimal("SELL_VAL", stbRecord.getField("INV_QTA").getNumber());
					detailDataSet.setBigDecimal("INV_VAL", stbRecord.getField("INV_QTA").getNumber());
					detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
				}
				// The unit id, unit number, DR_TYPE and fiscal date are written into ds from the
				// record, and STB_NUM is replaced by the record's own spelling of the number.
				ds.setBigDecimal("STB_UNIT_ID", stbRecord.getField("STB_UNIT_ID").getNumber());
				ds.setString("STB_UNIT_NUM", stbRecord.getField("STB_UNIT_NUM").getString());
				ds.setString("STB_NUM", stbRecord.getField("STB_NUM").getString());
				ds.setString("DR_TYPE", stbRecord.getField("DR_TYPE").getString());
				// The record's date is converted to java.sql.Date before it is stored in the
				// column.
				ds.setDate("FSCL_DATE", new Date(stbRecord.getField("FSCL_DATE").getDate().getTime()));
			}
		}
	}

	/**
	 * CheckAction and the other workflow actions below carry only a caption; runAction picks the
	 * remote method from the action's class, and its hook refreshes the rows afterwards.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	private class DdtClearAction extends AbstractAction {
		DdtClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			// The icon is loaded from the class path only at run time; in a design-time tool the
			// action keeps just its caption and tooltip.
			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/clearDetail.png"
					)));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Deletes every deduction line at once, with no confirmation prompt.
		 */
		public void actionPerformed(ActionEvent e) {
			ddtDataSet.deleteAllRows();
		}
	}

	private class DdtNewAction
			extends AbstractAction {
		DdtNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"),
								 null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}
		public void actionPerformed(ActionEvent e) {
			// A line is added only while ddtDataSet is open and the worker is idle, so no row
			// appears while a remote call started by runAction is still running.
			if (ddtDataSet.isOpen() && worker.isIdle()) {
				try {
					// Moving to the last row first makes insertRow(false), which inserts after the
					// current row, add the new line at the end of the table.
					ddtDataSet.last();
					ddtDataSet.insertRow(false);
				} catch (DataSetException ex) {

					// When exception listeners are registered, the error is dispatched to them
					// with ddtTable as the source component and the action ends quietly; without
					// listeners the DataSetException propagates to the caller.
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(new
								ExceptionEvent(ddtDataSet, ddtTable, ex));
						return;
					} else
						throw ex;
				}
			}
		}
	}

	private class DdtDeleteAction
			extends AbstractAction {
		DdtDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"),
								 null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}
		public void actionPerformed(ActionEvent e) {
			// With several rows selected, every internal row id is collected before anything is
			// deleted, because each deletion shifts the visible indexes: deleting visible rows 2
			// and 4 one after the other would otherwise remove the row that had been 5.
			if (ddtTable.getSelectedRowCount() > 1) {
				int[] selectedRows = ddtTable.getSelectedRows();
				long[] selectedInternalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					ddtDataSet.goToRow(selectedRows[i]);
					selectedInternalRows[i] = ddtDataSet.getInternalRow();
				}
				for (long iinr : selectedInternalRows) {
					ddtDataSet.goToInternalRow(iinr);
					ddtDataSet.deleteRow();
				}
			} else {
				// With zero or one selected row, the data set's current row is deleted.
				ddtDataSet.deleteRow();
			}

		}
	}

	/**
	 * Holds the defaults of one invoice type as read from invTypeDataSet: receiver type, detail
	 * type, whether each may be changed by the user (the Alt flags) and the tax rate.
	 * MasterDataSetInvTypeColumnChangeListener loads it for a newly chosen type, and showRowStatus
	 * reloads it for the current row.
	 */
	class InvoiceTypeControl {
		String invoiceType;
		String rcvrType;
		boolean rcvrTypeAlt;
		String dtlType;
		boolean dtlTypeAlt;
		BigDecimal taxRate;
		InvoiceTypeControl() {
			super();
			reset();
		}
		/**
		 * invoiceType is not reset, so after reset the object still records which type it was last
		 * loaded for.
		 */
		void reset() {
			rcvrType = null;
			dtlType = null;
			rcvrTypeAlt = false;
			dtlTypeAlt = false;
			taxRate = null;
		}
		/**
		 * Clearing the fields first means an unknown type leaves null defaults and false Alt
		 * flags, which makes showRowStatus disable both type combo boxes.
		 */
		void load(String invType, DataSet invTypeDS) {
			invoiceType = invType;
			reset();
			// The search row carries only INV_TYPE, so the locate compares on that one column.
			DataRow searchRow = new DataRow(invTypeDS, new String[] {"INV_TYPE"});
			searchRow.setString("INV_TYPE", invType);
			// 32: locate the first match
			if (invTypeDS.locate(searchRow, 32)) {
				// A successful locate moves invTypeDS's cursor to the match, and the getters that
				// follow read from that row.
				rcvrType = invTypeDS.getString("INV_RCVR_TYPE");
				dtlType = invTypeDS.getString("INV_DTL_TYPE");
				// The Alt flags are stored as strings and converted with BoolStr.
				dtlTypeAlt = BoolStr.getBoolean(invTypeDS.getString("INV_DTL_TYPE_ALT"));
				rcvrTypeAlt = BoolStr.getBoolean(invTypeDS.getString("INV_RCVR_TYPE_ALT"));
				taxRate = invTypeDS.getBigDecimal("TAX_RATE");
			}
		}
	}

	private class InvPcClearAction extends AbstractAction {
		InvPcClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/clearDetail.png"
					)));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Deletes every product-class line at once, with no confirmation prompt.
		 */
		public void actionPerformed(ActionEvent e) {
			invPcDataSet.deleteAllRows();    
		}
	}

	/**
	 * Registered on the ADJ_VAL column of ddtDataSet; an adjustment change runs calcDetailValues,
	 * which for deduction lines recomputes BILL_VAL and TAX from DDT_VAL.
	 */
	private class DdtDataSetAdjValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataset, Column column, Variant value) {
			calcDetailValues(column);
		}
	}

	/**
	 * Adds several product-class lines at once from a multi-select dialog limited to the master
	 * vendee, filling each new row from the chosen record with fillDetailRow.
	 */
	protected class InvPcBatchAction
			extends AbstractAction {
		public InvPcBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"),
								 null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}
		public void actionPerformed(ActionEvent e) {
			// Nothing happens while the worker is running a remote call, the same rule the
			// single-line new actions follow.
			if (!worker.isIdle()) {
				return;
			}
			// The data set bound to the table is checked first, and invPcDataSet is used only when
			// the table has none bound.
			DataSet activeDataSet = invPcTable.getDataSet();
			if (activeDataSet == null) {
				activeDataSet = invPcDataSet;
			}
			if (!activeDataSet.isOpen()) {
				return;
			}
			// Moving to the last row puts the inserted lines after the existing ones.
			invPcDataSet.last();
			try {
				// refreshWhenOpened is passed on to the dialog; a null result means the dialog was
				// dismissed, and no row is added.
				RecordSet prodClsSet = InvoiceProductClassSelectDialog.
															 select(InvoiceFrame.this,
																			masterDataSet.
																			getBigDecimal("VENDEE_ID"), null, true, refreshWhenOpened);
				if (null == prodClsSet) {
					return;
				}
				// Drop an empty new row before appending the selected lines
				if (invPcDataSet.isEditingNewRow() &&
						invPcDataSet.isNull("PROD_CLS_ID")) {
					invPcDataSet.cancel();
				} else {
					// Posting the current row first runs its validation; if validateDetail rejects
					// it, the DataSetException is handled below and no batch lines are added.
					invPcDataSet.post();
				}
				// prodClsRecord is set to each chosen record in turn, so after the loop it holds
				// the last one; fillDetailRow fills and posts every inserted row.
				for (int i = 0; i < prodClsSet.recordCount(); i++) {
					prodClsRecord = prodClsSet.getRecord(i);
					invPcDataSet.insertRow(false);
					fillDetailRow(prodClsRecord);
				}
			} catch (DataSetException ex) {
				// Errors go to the registered exception listeners with invPcTable as the source,
				// or are rethrown when there are none.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new
							ExceptionEvent(invPcDataSet, invPcTable, ex));
					return;
				} else
					throw ex;
			}
		}
	}

	private class PerdClearAction extends AbstractAction {
		PerdClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
					AbstractAction.SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/clearDetail.png"
					)));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Deletes every period line at once, with no confirmation prompt.
		 */
		public void actionPerformed(ActionEvent e) {
			perdDataSet.deleteAllRows();
		}
	}

	private class PostAction extends AbstractAction {
		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(postAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}

	private class UnpostAction extends AbstractAction {
		UnpostAction() {
			// The caption is built by formatting the REVERSE_ACTION pattern with the POST_ACCOUNT
			// caption; the menu item in initComponents repeats the same text.
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"POST_ACCOUNT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(unpostAction);
		}
	}

	/**
	 * Resource bundle named after this package plus ".Res"; it supplies the shop commission
	 * message and the period overlap message.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(InvoiceFrame.class
			.getPackage().getName()
			+ ".Res");

	/**
	 * Opens the stock document behind a line when a row of the stock-bill or product-class table
	 * is double-clicked.
	 */
	private class ListTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// The two tables are told apart by the component name set in initComponents; any
			// component not named "invPcTable" is treated as the stock-bill table.
			DataSet dataSet = e.getComponent().getName().equals("invPcTable") ?
					invPcDataSet : detailDataSet;
			// A DR_TYPE of "D" opens a "GDN" document and any other value a "GRN" document, keyed
			// by STB_UNIT_ID and STB_NUM; a blank STB_NUM or an empty data set does nothing.
			if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0 &&
					dataSet.getString("STB_NUM").trim().length() > 0)
				DocHelper.showByKey(
						InvoiceFrame.this,
						dataSet.getString("DR_TYPE").equals("D") ? "GDN" : "GRN",
						new Object[] {dataSet.getBigDecimal("STB_UNIT_ID"),
														 dataSet.getString("STB_NUM")});
		}
	}

	/**
	 * On period lines, an INV_VAL change goes to calcInvoiceValues, which derives SELL_VAL by
	 * dividing by DISC_RATE and then recomputes BILL_VAL and TAX.
	 */
	private class PerdValColumnChangListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			calcInvoiceValues(column);
		}
	}

	/**
	 * On stock-bill lines, an ADJ_VAL change goes to calcDetailValues, which skips the QTY branch
	 * and only recomputes BILL_VAL and TAX.
	 */
	private class StbAdjValueColumnChangListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			calcDetailValues(column);
		}
	}

	/**
	 * Attached to both SELL_VAL and INV_VAL of stock-bill lines, so whichever of the two is edited
	 * drives the other through calcInvoiceValues.
	 */
	private class StbValColumnChangListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			calcInvoiceValues(column);
		}
	}

	/**
	 * On period lines, a SELL_VAL change goes to calcInvoiceValues, which derives INV_VAL as
	 * SELL_VAL × DISC_RATE.
	 */
	private class PerdDataSetSellValColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			calcInvoiceValues(column);
		}
	}

	/**
	 * On period lines, an ADJ_VAL change recomputes TAX through calcDetailValues.
	 */
	private class PerdDataSetAdjValColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			calcDetailValues(column);
		}
	}

	/**
	 * When a new invoice is inserted and exactly one invoice type exists, that type is preset;
	 * setting INV_TYPE runs its column listener, which loads the type's receiver type, detail type
	 * and tax rate.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			if (invTypeDataSet.rowCount() == 1) {
				dataSet.setString(
						"INV_TYPE",
						invTypeDataSet.getString(
								"INV_TYPE"));
			}
		}
	}

	/**
	 * Each workflow action exists once; its menu item, showStatus, showRowStatus and runAction all
	 * use this one instance, so calling setEnabled on it also changes the menu entry.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	/**
	 * The detail-line actions below are bound to the toolbar buttons in initComponents and handed
	 * to the base frame in linkDetailDataSets, keyed by the data set they act on.
	 */
	private DdtNewAction ddtNewAction = new DdtNewAction();

	private DdtDeleteAction ddtDeleteAction = new DdtDeleteAction();

	private DdtClearAction ddtClearAction = new DdtClearAction();

	private PerdNewAction perdNewAction = new PerdNewAction();

	private PerdDeleteAction perdDeleteAction = new PerdDeleteAction();

	private PerdClearAction perdClearAction = new PerdClearAction();

	private InvPcNewAction invPcNewAction = new InvPcNewAction();

	protected InvPcBatchAction invPcBatchAction = new InvPcBatchAction();

	private InvPcDeleteAction invPcDeleteAction = new InvPcDeleteAction();

	private InvPcClearAction invPcClearAction = new InvPcClearAction();

	private javax.swing.JPanel basicInfoPanel;

	private javax.swing.JPanel basicInfoSpacer;

	private javax.swing.JPanel masterListPanel;

	private javax.swing.JScrollPane masterScrollPane;

	private javax.swing.JMenuItem confirmMenuItem;

	private javax.swing.JMenuItem masterDeleteMenuItem;

	private javax.swing.JMenuItem checkMenuItem;

	private javax.swing.JMenuItem masterEditMenuItem;

	private javax.swing.JMenuItem masterPrintMenuItem;

	private javax.swing.JMenuItem masterRefreshMenuItem;

	private javax.swing.JMenuItem abolishMenuItem;

	private javax.swing.JMenuItem masterExtraMenuItem;

	private javax.swing.JPanel auxPanel;

	/**
	 * Shows the PROGRESS_DESC of the current invoice in the footer.
	 */
	private com.borland.dbswing.JdbLabel headerDbLabel;

	/**
	 * Red footer marker whose visibility showRowStatus sets from SUSPENDED; the cancelled marker
	 * works the same way with CANCELLED, and prepared hides both at start.
	 */
	private javax.swing.JLabel suspendedLabel;

	private javax.swing.JLabel cancelledLabel;

	private JLabel oprLabel;

	private javax.swing.JLabel fieldLabel19;

	private com.borland.dbswing.JdbLabel detailDbLabel;

	private com.borland.dbswing.JdbLabel detailDbLabel2;

	private javax.swing.JLabel chkrLabel;

	private com.borland.dbswing.JdbLabel chkrNumLabel;

	private com.borland.dbswing.JdbLabel chkrNameLabel;

	private javax.swing.JLabel ackLabel;

	private com.borland.dbswing.JdbLabel ackNumDbLabel;

	private com.borland.dbswing.JdbLabel ackNameDbLabel;

	private javax.swing.JPanel ddtPanel;

	private javax.swing.JToolBar ddtToolBar;

	private com.borland.dbswing.JdbTable ddtTable;

	private javax.swing.JButton ddtDeleteButton;

	private javax.swing.JButton ddtClearButton;

	private com.borland.dbswing.TableScrollPane ddtTableScrollPane;

	private javax.swing.JButton ddtNewButton;

	private javax.swing.JButton detailBatchButton;

	private javax.swing.JPanel perdPanel;

	private javax.swing.JToolBar perdToolBar;

	private com.borland.dbswing.JdbTable perdTable;

	private javax.swing.JButton perdDeleteButton;

	private javax.swing.JButton perdClearButton;

	private com.borland.dbswing.TableScrollPane perdScrollPane;

	private javax.swing.JButton invPcNewButton;

	private javax.swing.JButton invPcBatchButton;

	private javax.swing.JPanel invPcPanel;

	private javax.swing.JToolBar invPcToolBar;

	private com.borland.dbswing.JdbTable invPcTable;

	private javax.swing.JButton invPcDeleteButton;

	private javax.swing.JButton invPcClearButton;

	private com.borland.dbswing.TableScrollPane invPcScrollPane;

	private JPanel ddtFooterPanel;

	private javax.swing.JPanel fieldsPanelA;

	private javax.swing.JPanel ddtTotalsPanel;

	private javax.swing.JPanel buttonPanel;

	private javax.swing.JPanel fieldsPanelB;

	private javax.swing.JPanel fieldsPanelC;

	private javax.swing.JPanel fieldsPanelD;

	/**
	 * Same component as fieldText1; prepareData registers it in masterComponents with the editable
	 * flag read from DOC_NUMBER_EDITABLE.
	 */
	private JdbTextField docNumberField;

	private javax.swing.JPanel fieldsPanelE;

	private javax.swing.JPanel fieldsPanelF;

	private javax.swing.JPanel fieldsPanelG;

	private javax.swing.JLabel fieldLabel1;

	private com.borland.dbswing.JdbTextField fieldText1;

	private javax.swing.JLabel docDateLabel;

	/**
	 * Same component as comboBox2; showRowStatus enables it only when updates are allowed and the
	 * invoice type lets the receiver type change.
	 */
	private JdbComboBox rcvrTypeComboBox;

	private JLabel vendeeLabel;

	private com.borland.dbswing.JdbTextField docDateField;

	private javax.swing.JLabel fieldLabel3;

	private com.borland.dbswing.JdbDatePicker datePicker;

	private javax.swing.JLabel fieldLabel4;

	private com.borland.dbswing.JdbComboBox comboBox1;

	private javax.swing.JLabel fieldLabel5;

	private com.borland.dbswing.JdbComboBox comboBox2;

	private javax.swing.JLabel fieldLabel6;

	private com.borland.dbswing.JdbTextField vendeeNumField;

	private JdbButton vendeeButton;

	private JLabel shopLabel;

	private com.borland.dbswing.JdbButton fieldButton1;

	private javax.swing.JLabel fieldLabel7;

	private com.borland.dbswing.JdbTextField fieldText4;

	private javax.swing.JLabel fieldLabel8;

	private com.borland.dbswing.JdbTextField shopNumField;

	private JdbButton shopButton;

	/**
	 * Same component as comboBox3; showRowStatus disables it whenever invPcEnabled is set or the
	 * invoice type fixes the detail type.
	 */
	private JdbComboBox dtlTypeComboBox;

	private com.borland.dbswing.JdbButton fieldButton2;

	private javax.swing.JLabel fieldLabel9;

	private com.borland.dbswing.JdbComboBox comboBox3;

	private javax.swing.JLabel fieldLabel10;

	private com.borland.dbswing.JdbTextField fieldText6;

	private javax.swing.JLabel fieldLabel11;

	private com.borland.dbswing.JdbTextField fieldText7;

	private javax.swing.JLabel fieldLabel12;

	private com.borland.dbswing.JdbTextField fieldText8;

	private javax.swing.JLabel fieldLabel13;

	private com.borland.dbswing.JdbTextField fieldText9;

	private javax.swing.JLabel fieldLabel14;

	private com.borland.dbswing.JdbTextField fieldText10;

	private javax.swing.JLabel fieldLabel15;

	private com.borland.dbswing.JdbTextField fieldText11;

	private javax.swing.JLabel fieldLabel16;

	/**
	 * Editable only while all four detail data sets are empty, as set at the end of showRowStatus.
	 */
	private com.borland.dbswing.JdbTextField taxRateField;

	private javax.swing.JLabel fieldLabel17;

	private com.borland.dbswing.JdbTextField fieldText13;

	private javax.swing.JLabel fieldLabel18;

	private com.borland.dbswing.JdbTextField fieldText14;

	private javax.swing.JLabel exInvNumLabel;

	private com.borland.dbswing.JdbTextField exInvNumField;

	private javax.swing.JLabel fieldLabel20;

	private com.borland.dbswing.JdbTextField fieldText16;

	private javax.swing.JLabel chkTimeLabel;

	private com.borland.dbswing.JdbTextField chkTimeField;

	private com.borland.dbswing.JdbTextArea remarkArea;

	private javax.swing.JLabel detailTtlInvValLabel;

	private com.borland.dbswing.JdbLabel dbLabel1;

	private javax.swing.JLabel detailTtlAdjValLabel;

	private com.borland.dbswing.JdbLabel dbLabel2;

	private javax.swing.JLabel detailTtlTaxLabel;

	private com.borland.dbswing.JdbLabel dbLabel3;

	private javax.swing.JLabel ddtTtlDdtValLabel;

	private com.borland.dbswing.JdbLabel dbLabel4;

	private javax.swing.JLabel ddtTtlAdjValLabel;

	private com.borland.dbswing.JdbLabel dbLabel5;

	private javax.swing.JLabel ddtTtlTaxLabel;

	private com.borland.dbswing.JdbLabel dbLabel6;

	private javax.swing.JLabel ddtRowCountLabel;

	private JLabel perdRowCountLabel;

	private JLabel invPcRowCountLabel;

	private JLabel ddtRowCountValueLabel;

	private javax.swing.JLabel fieldLabel21;

	private javax.swing.JLabel fieldLabel30;

	private com.borland.dbswing.JdbLabel dbLabel7;

	private javax.swing.JLabel fieldLabel31;

	private com.borland.dbswing.JdbLabel dbLabel8;

	private javax.swing.JLabel fieldLabel32;

	private com.borland.dbswing.JdbLabel dbLabel9;

	private javax.swing.JLabel fieldLabel33;

	private javax.swing.JLabel fieldLabel34;

	private javax.swing.JLabel fieldLabel35;

	private com.borland.dbswing.JdbLabel dbLabel10;

	private javax.swing.JLabel fieldLabel36;

	private com.borland.dbswing.JdbLabel dbLabel11;

	private javax.swing.JLabel fieldLabel37;

	private com.borland.dbswing.JdbLabel dbLabel12;

	private javax.swing.JLabel fieldLabel38;

	private com.borland.dbswing.JdbLabel dbLabel13;

	private javax.swing.JLabel fieldLabel39;

	private javax.swing.JLabel fieldLabel40;

	/**
	 * Deduction lines, keyed by LINE_NUM, which validateDetail assigns from the MAX_LINE_NUM
	 * aggregate.
	 */
	private com.borland.dx.dataset.StorageDataSet ddtDataSet;

	/**
	 * Product-class lines, keyed by STB_UNIT_ID, STB_NUM and PROD_CLS_ID; prepared extends them
	 * with extra product-class columns.
	 */
	private com.borland.dx.dataset.StorageDataSet invPcDataSet;

	/**
	 * Period lines, keyed by FROM_DATE and TO_DATE; validateDetail rejects periods that overlap.
	 */
	private com.borland.dx.dataset.StorageDataSet perdDataSet;

	/**
	 * Invoice types from the InvType service; source of the INV_TYPE_DESC pick list and of
	 * InvoiceTypeControl's defaults.
	 */
	private com.borland.dx.dataset.StorageDataSet invTypeDataSet;

	/**
	 * Receiver-type codes for the INV_RCVR_TYPE_DESC pick list.
	 */
	private com.borland.dx.dataset.StorageDataSet rcvrTypeDataSet;

	// Builds the data sets with their columns and lays out the invoice form,
	// its detail tabs, the extra operation menu and the footer.
	private void initComponents() throws Exception {
		// The lookup data sets start empty; prepared fills them from the record sets fetched by
		// prepareData.
		invTypeDataSet = new StorageDataSet();
		rcvrTypeDataSet = new StorageDataSet();
		dtlTypeDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		progDataSet = new StorageDataSet();
		auxDataSet = new StorageDataSet();
		ddtMethodDataSet = new StorageDataSet();
		drTypeDataSet = new StorageDataSet();

		Column invStbNumColumn = new Column();
		Column invStbFsclDateColumn = new Column();
		Column invStbInvValColumn = new Column();
		Column invStbBillValColumn = new Column();
		Column invStbSellValColumn = new Column();
		Column invStbDiscRateColumn = new Column();
		Column invStbUnitIdColumn = new Column();
		Column invStbUnitNumColumn = new Column();
		Column invStbRemarksColumn = new Column();
		Column invStbAdjValColumn = new Column();
		Column invStbTaxColumn = new Column();

		Column invStbTtlInvValColumn;
		Column invStbTtlAdjValColumn;
		Column invStbTtlTaxColumn;

		Column invStbDrTypeColumn = new Column();

		Column invStbDrTypeDescColumn = new Column();

		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("INV.UNIT_ID");

		Column invNumColumn = new Column();

		invNumColumn.setModel("INV.INV_NUM");

		Column docDateColumn = new Column();

		docDateColumn.setModel("INV.DOC_DATE");

		Column fsclDateColumn = new Column();

		fsclDateColumn.setModel("INV.FSCL_DATE");

		Column invTypeColumn = new Column();

		// The INV_TYPE listener asks before clearing existing lines and then copies the type's
		// defaults into the row.
		invTypeColumn.addColumnChangeListener(new MasterDataSetInvTypeColumnChangeListener());
		invTypeColumn.setVisible(0);
		invTypeColumn.setModel("INV.INV_TYPE");

		Column invTypeDescColumn = new Column();

		// The description column is a pick list over invTypeDataSet: choosing a DESCRIPTION writes
		// the matching INV_TYPE into the master row, and that write is what fires the INV_TYPE
		// listener. The other *_DESC columns below follow the same pattern.
		invTypeDescColumn.setPickList(new PickListDescriptor(invTypeDataSet, new String[]
				{"INV_TYPE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"INV_TYPE"}, "DESCRIPTION", true));
		invTypeDescColumn.setModel("INV_TYPE.INV_TYPE_DESC");

		Column rcvRTypeColumn = new Column();

		// The receiver-type listener clears the vendee or shop fields that no longer apply.
		rcvRTypeColumn.addColumnChangeListener(new MasterDataSetInvRcvrTypeColumnChangeListener());
		rcvRTypeColumn.setVisible(0);
		rcvRTypeColumn.setModel("INV.INV_RCVR_TYPE");

		Column rcvRTypeDescColumn = new Column();

		rcvRTypeDescColumn.setPickList(new PickListDescriptor(rcvrTypeDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"INV_RCVR_TYPE"}, "DESCRIPTION", true));
		rcvRTypeDescColumn.setModel("SYS_CODE_DESC.INV_RCVR_TYPE_DESC");

		Column vendeeIdColumn = new Column();

		vendeeIdColumn.setVisible(0);
		vendeeIdColumn.setModel("INV.VENDEE_ID");

		Column vendeeNumColumn = new Column();

		// The custom edit listener opens the unit selection dialog from the find button, and the
		// change listener validates whatever ends up in VENDEE_NUM, whether typed or picked.
		vendeeNumColumn.addColumnCustomEditListener(
				new MasterDataSetVendeeNumColumnCustomEditListener());
		vendeeNumColumn.addColumnChangeListener(
				new MasterDataSetVendeeNumColumnChangeListener());
		vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");


		Column vendeeNameColumn = new Column();

		vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

		Column shopIdColumn = new Column();

		shopIdColumn.setVisible(0);
		shopIdColumn.setModel("INV.SHOP_ID");

		Column shopNumColumn = new Column();

		// Like the vendee number, the shop number has a selection dialog and a validating change
		// listener; validation also fills the vendee from the shop's CMS unit.
		shopNumColumn.addColumnCustomEditListener(
				new MasterDataSetShopNumColumnCustomEditListener());
		shopNumColumn.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();

		shopNameColumn.setModel("SHOP.SHOP_NAME");

		Column dtlTypeColumn = new Column();

		// A change of detail type clears the detail sets that the new type does not use.
		dtlTypeColumn.addColumnChangeListener(new MasterDataSetInvDtlTypeColumnChangeListener());
		dtlTypeColumn.setVisible(0);
		dtlTypeColumn.setModel("INV.INV_DTL_TYPE");

		Column dtlTypeDescColumn = new Column();

		dtlTypeDescColumn.setPickList(new PickListDescriptor(dtlTypeDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"INV_DTL_TYPE"}, "DESCRIPTION", true));
		dtlTypeDescColumn.setModel("SYS_CODE_DESC.INV_DTL_TYPE_DESC");

		Column ttlQtyColumn = new Column();

		ttlQtyColumn.setModel("INV.TTL_QTY");

		Column ttlSellValColumn = new Column();

		ttlSellValColumn.setModel("INV.TTL_SELL_VAL");

		Column ttlDdtValColumn = new Column();

		ttlDdtValColumn.setModel("INV.TTL_DDT_VAL");

		Column ttlInvValColumn = new Column();

		ttlInvValColumn.setModel("INV.TTL_INV_VAL");

		Column ttlAdjValColumn = new Column();

		ttlAdjValColumn.setModel("INV.TTL_ADJ_VAL");

		Column ttlBillValColumn = new Column();

		ttlBillValColumn.setModel("INV.TTL_BILL_VAL");

		Column taxRateColumn = new Column();

		taxRateColumn.setModel("INV.TAX_RATE");

		Column ttlTaxColumn = new Column();

		ttlTaxColumn.setModel("INV.TTL_TAX");

		Column exInvNumColumn = new Column();

		exInvNumColumn.setModel("INV.EX_INV_NUM");

		Column oprIdColumn = new Column();

		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("INV.OPR_ID");

		Column oprNumColumn = new Column();

		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();

		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();

		opTimeColumn.setModel("INV.OP_TIME");

		Column chkrIdColumn = new Column();

		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("INV.CHKR_ID");

		Column chkrNumColumn = new Column();

		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();

		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();

		chkTimeColumn.setModel("INV.CHK_TIME");

		Column ackIdColumn = new Column();

		ackIdColumn.setVisible(0);
		ackIdColumn.setModel("INV.ACCK_ID");

		Column ackNumColumn = new Column();

		ackNumColumn.setModel("ACCK.ACCK_NUM");

		Column ackNameColumn = new Column();

		ackNameColumn.setModel("ACCK.ACCK_NAME");

		Column postTimeColumn = new Column();

		postTimeColumn.setModel("INV.POST_TIME");

		Column effectiveColumn = new Column();

		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("INV.EFFECTIVE");

		Column effectiveDescColumn = new Column();

		effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"EFFECTIVE"}, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();

		progressColumn.setVisible(0);
		progressColumn.setModel("INV.PROGRESS");

		Column progressDescColumn = new Column();

		progressDescColumn.setPickList(new PickListDescriptor(progDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"PROGRESS"}, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();

		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("INV.SUSPENDED");

		Column suspendedDescColumn = new Column();

		suspendedDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"SUSPENDED"}, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();

		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("INV.CANCELLED");

		Column cancelledDescColumn = new Column();

		cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"CANCELLED"}, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();

		remarksColumn.setModel("INV.REMARKS");

		// masterDataSet comes from the base frame; only its columns are defined here. The
		// listeners fill each *_ID column from a lookup on the matching *_NUM column.
		masterDataSet.setColumns(new Column[]
				{unitIdColumn, invNumColumn, docDateColumn, fsclDateColumn, invTypeColumn,
						invTypeDescColumn, rcvRTypeColumn, rcvRTypeDescColumn, vendeeIdColumn,
						vendeeNumColumn, vendeeNameColumn,
						shopIdColumn, shopNumColumn, shopNameColumn, dtlTypeColumn,
						dtlTypeDescColumn, ttlQtyColumn,
						ttlSellValColumn, ttlInvValColumn, ttlDdtValColumn, ttlBillValColumn,
						ttlAdjValColumn, taxRateColumn, ttlTaxColumn, exInvNumColumn,
						oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn,
						chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
						ackIdColumn, ackNumColumn, ackNameColumn, postTimeColumn, effectiveColumn,
						effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn,
						suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn});

		invStbUnitIdColumn.setVisible(0);
		invStbUnitIdColumn.setModel("INV_STB.STB_UNIT_ID");

		// Unit number of the stock bill; its listener resolves the code to STB_UNIT_ID and treats
		// a blank or the owner's own code as the owner unit.
		invStbUnitNumColumn.setCustomEditable(true);
		invStbUnitNumColumn.addColumnChangeListener(
				new DataSetStbUnitNumColumnChangeListener());
		invStbUnitNumColumn.setModel("STB_UNIT.STB_UNIT_NUM");

		invStbDrTypeColumn.setVisible(0);
		invStbDrTypeColumn.setModel("STB.DR_TYPE");

		invStbDrTypeDescColumn.setPickList(new PickListDescriptor(drTypeDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"DR_TYPE"}, "DESCRIPTION", true));
		invStbDrTypeDescColumn.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
		invStbDrTypeDescColumn.setEditable(false);

		// The stock-bill number can be typed or picked from the dialog; either way
		// DataSetStbNumColumnChangeListener validates it and fills the row.
		invStbNumColumn.setCustomEditable(true);
		invStbNumColumn.setHeaderForeground(SystemColor.activeCaption);
		invStbNumColumn.addColumnCustomEditListener(
				new DataSetStbNumColumnCustomEditListener());
		invStbNumColumn.addColumnChangeListener(
				new DataSetStbNumColumnChangeListener());
		invStbNumColumn.setModel("INV_STB.STB_NUM");

		invStbFsclDateColumn.setEditable(false);
		invStbFsclDateColumn.setModel("STB.FSCL_DATE");

		invStbInvValColumn.setHeaderForeground(SystemColor.activeCaption);
		invStbInvValColumn.addColumnChangeListener(new StbValColumnChangListener());
		invStbInvValColumn.setModel("INV_STB.INV_VAL");

		invStbBillValColumn.setEditable(false);
		invStbBillValColumn.setModel("INV_STB.BILL_VAL");

		invStbSellValColumn.setHeaderForeground(SystemColor.activeCaption);
		invStbSellValColumn.addColumnChangeListener(new StbValColumnChangListener());
		invStbSellValColumn.setModel("INV_STB.SELL_VAL");

		invStbDiscRateColumn.setVisible(0);
		invStbDiscRateColumn.setModel("INV_STB.DISC_RATE");
		invStbDiscRateColumn.setEditable(false);

		invStbAdjValColumn.addColumnChangeListener(new StbAdjValueColumnChangListener());
		invStbAdjValColumn.setModel("INV_STB.ADJ_VAL");

		invStbTaxColumn.setEditable(false);
		invStbTaxColumn.setModel("INV_STB.TAX");

		invStbRemarksColumn.setModel("INV_STB.REMARKS");

		// An aggregate column with no grouping columns, so TTL_INV_VAL_SUM holds the sum of
		// INV_VAL over every line, and the footer label bound to that name shows it; the ADJ_VAL
		// and TAX totals below work the same way.
		invStbTtlInvValColumn = new Column();
		invStbTtlInvValColumn.setModel("INV_STB.INV_VAL");
		invStbTtlInvValColumn.setColumnName("TTL_INV_VAL_SUM");
		invStbTtlInvValColumn.setAgg(new AggDescriptor(null, "INV_VAL",
				new SumAggOperator()));
		invStbTtlInvValColumn.setCalcType(2);

		invStbTtlAdjValColumn = new Column();
		invStbTtlAdjValColumn.setModel("INV_STB.ADJ_VAL");
		invStbTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
		invStbTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL",
				new SumAggOperator()));
		invStbTtlAdjValColumn.setCalcType(2);

		invStbTtlTaxColumn = new Column();
		invStbTtlTaxColumn.setModel("INV_STB.TAX");
		invStbTtlTaxColumn.setColumnName("TTL_TAX_SUM");
		invStbTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX",
				new SumAggOperator()));
		invStbTtlTaxColumn.setCalcType(2);

		detailDataSet.setColumns(new Column[]
				{invStbNumColumn, invStbDrTypeColumn, invStbDrTypeDescColumn, invStbSellValColumn,
						invStbDiscRateColumn,
						invStbFsclDateColumn, invStbInvValColumn, invStbBillValColumn,
						invStbAdjValColumn, invStbTaxColumn,
						invStbUnitIdColumn, invStbUnitNumColumn,
						invStbRemarksColumn, invStbTtlInvValColumn, invStbTtlAdjValColumn,
						invStbTtlTaxColumn});

		// The detail set is opened only after all its columns, listeners and aggregates are
		// attached.
		detailDataSet.open();

		SumAggOperator ddtSum;
		ddtDataSet = new StorageDataSet();

		Column ddtLineNumColumn = new Column();
		ddtLineNumColumn.setVisible(0);
		ddtLineNumColumn.setModel("INV_DDT.LINE_NUM");

		Column ddtMaxLineNumColumn = new Column();
		ddtMaxLineNumColumn.setVisible(0);
		ddtMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		ddtMaxLineNumColumn.setCalcType(2);
		ddtMaxLineNumColumn.setScale(0);
		ddtMaxLineNumColumn.setPrecision(6);
		ddtMaxLineNumColumn.setDataType(10);
		ddtMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

		Column ddtTypeColumn = new Column();
		ddtTypeColumn.setVisible(0);
		ddtTypeColumn.setModel("INV_DDT.DDT_TYPE");

		Column ddtTypeDescColumn = new Column();
		ddtTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		ddtTypeDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"DDT_TYPE"}, "DESCRIPTION", true));
		ddtTypeDescColumn.setModel("SYS_CODE_DESC.DDT_TYPE_DESC");

		Column ddtValColumn = new Column();
		ddtValColumn.setHeaderForeground(SystemColor.activeCaption);
		ddtValColumn.setModel("INV_DDT.DDT_VAL");
		// calcInvoiceValues treats DDT_VAL as neither SELL_VAL nor INV_VAL, so for deductions it
		// only derives BILL_VAL and TAX from DDT_VAL.
		ddtValColumn.addColumnChangeListener(new DataSelValColumnChangeListener());

		Column ddtBillValColumn = new Column();
		ddtBillValColumn.setEditable(false);
		ddtBillValColumn.setModel("INV_DDT.BILL_VAL");

		Column ddtAdjValColumn = new Column();
		ddtAdjValColumn.addColumnChangeListener(new DdtDataSetAdjValColumnChangeListener());
		ddtAdjValColumn.setModel("INV_DDT.ADJ_VAL");

		Column ddtTaxColumn = new Column();
		ddtTaxColumn.setEditable(false);
		ddtTaxColumn.setModel("INV_DDT.TAX");

		Column ddtDateColumn = new Column();
		ddtDateColumn.setModel("INV_DDT.DDT_DATE");

		Column ddtMthdColumn = new Column();
		ddtMthdColumn.setVisible(0);
		ddtMthdColumn.setModel("INV_DDT.DDT_MTHD");

		Column ddtMthdDescColumn = new Column();
		ddtMthdDescColumn.setPickList(new PickListDescriptor(ddtMethodDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"DDT_MTHD"}, "DESCRIPTION", true));
		ddtMthdDescColumn.setModel("SYS_CODE_DESC.DDT_MTHD_DESC");


		Column ddtRemarksColumn = new Column();
		ddtRemarksColumn.setModel("INV_DDT.REMARKS");

		Column ddtTtlDdtValColumn = new Column();
		ddtTtlDdtValColumn.setModel("INV_DDT.DDT_VAL");
		ddtTtlDdtValColumn.setColumnName("TTL_DDT_VAL_SUM");
		// Each total gets its own SumAggOperator instance rather than sharing one.
		ddtSum = new SumAggOperator();
		ddtTtlDdtValColumn.setAgg(new AggDescriptor(null, "DDT_VAL", ddtSum));
		ddtTtlDdtValColumn.setCalcType(2);

		Column ddtTtlAdjValColumn = new Column();
		ddtTtlAdjValColumn.setModel("INV_DDT.ADJ_VAL");
		ddtTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
		ddtSum = new SumAggOperator();
		ddtTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL", ddtSum));
		ddtTtlAdjValColumn.setCalcType(2);

		Column ddtTtlTaxColumn = new Column();
		ddtTtlTaxColumn.setModel("INV_DDT.TAX");
		ddtTtlTaxColumn.setColumnName("TTL_TAX_SUM");
		ddtSum = new SumAggOperator();
		ddtTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX", ddtSum));
		ddtTtlTaxColumn.setCalcType(2);

		ddtDataSet.setColumns(new Column[]
				{ddtLineNumColumn, ddtMaxLineNumColumn,
						ddtTypeColumn, ddtTypeDescColumn, ddtValColumn, ddtBillValColumn,
						ddtAdjValColumn, ddtTaxColumn,
						ddtDateColumn, ddtMthdColumn,
						ddtMthdDescColumn, ddtRemarksColumn,
						ddtTtlDdtValColumn, ddtTtlAdjValColumn, ddtTtlTaxColumn});
		ddtDataSet.open();

		perdDataSet = new StorageDataSet();

		Column perdFromDateColumn;
		Column perdToDateColumn;
		Column perdSellValColumn;
		Column perdDiscRateColumn;
		Column perdInvValColumn;
		Column perdBillValColumn;
		Column perdAdjValColumn;
		Column perdTaxColumn;
		Column perdRemarksColumn;

		perdFromDateColumn = new Column();
		perdFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
		perdFromDateColumn.setModel("INV_PERD.FROM_DATE");

		perdToDateColumn = new Column();
		perdToDateColumn.setHeaderForeground(SystemColor.activeCaption);
		perdToDateColumn.setModel("INV_PERD.TO_DATE");

		perdSellValColumn = new Column();
		// SELL_VAL and INV_VAL on periods each have a listener that derives the other through
		// DISC_RATE.
		perdSellValColumn.addColumnChangeListener(new PerdDataSetSellValColumnChangeListener());
		perdSellValColumn.setHeaderForeground(SystemColor.activeCaption);
		perdSellValColumn.setModel("INV_PERD.SELL_VAL");

		perdDiscRateColumn = new Column();
		perdDiscRateColumn.setModel("INV_PERD.DISC_RATE");
		// DISC_RATE is read-only on periods; calcInvoiceValues sets it to 1 when it is empty.
		perdDiscRateColumn.setEditable(false);
		perdDiscRateColumn.setVisible(0);

		perdInvValColumn = new Column();
		perdInvValColumn.addColumnChangeListener(new PerdValColumnChangListener());
		perdInvValColumn.setModel("INV_PERD.INV_VAL");

		perdBillValColumn = new Column();
		perdBillValColumn.setEditable(false);
		perdBillValColumn.setModel("INV_PERD.BILL_VAL");

		perdAdjValColumn = new Column();
		perdAdjValColumn.addColumnChangeListener(new PerdDataSetAdjValColumnChangeListener());
		perdAdjValColumn.setModel("INV_PERD.ADJ_VAL");

		perdTaxColumn = new Column();
		perdTaxColumn.setEditable(false);
		perdTaxColumn.setModel("INV_PERD.TAX");

		perdRemarksColumn = new Column();
		perdRemarksColumn.setModel("INV_PERD.REMARKS");

		Column perdTtlInvValColumn = new Column();
		perdTtlInvValColumn.setModel("INV_PERD.INV_VAL");
		perdTtlInvValColumn.setColumnName("TTL_INV_VAL_SUM");
		perdTtlInvValColumn.setAgg(new AggDescriptor(null, "INV_VAL",
				new SumAggOperator()));
		perdTtlInvValColumn.setCalcType(2);

		Column perdTtlAdjValColumn = new Column();
		perdTtlAdjValColumn.setModel("INV_PERD.ADJ_VAL");
		perdTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
		perdTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL",
				new SumAggOperator()));
		perdTtlAdjValColumn.setCalcType(2);

		Column perdTtlTaxColumn = new Column();
		perdTtlTaxColumn.setModel("INV_PERD.TAX");
		perdTtlTaxColumn.setColumnName("TTL_TAX_SUM");
		perdTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX",
				new SumAggOperator()));
		perdTtlTaxColumn.setCalcType(2);

		perdDataSet.setColumns(new Column[]
				{perdFromDateColumn, perdToDateColumn, perdSellValColumn,
						perdDiscRateColumn, perdInvValColumn,
						perdBillValColumn, perdAdjValColumn, perdTaxColumn,
						perdRemarksColumn, perdTtlInvValColumn, perdTtlAdjValColumn,
						perdTtlTaxColumn});
		perdDataSet.open();

		invPcDataSet = new StorageDataSet();

		Column invPcStbUnitIdColumn;
		Column invPcStbUnitNumColumn;
		Column invPcDrTypeColumn;
		Column invPcDrTypeDescColumn;
		Column invPcStbNumColumn;
		Column invPcFsclDateColumn;
		Column invPcProdClsIdColumn;
		Column invPcProdClsCodeColumn;
		Column invPcProdNameColumn;
		Column invPcProdClsBrandIdColumn;
		Column invPcBrandNameColumn;
		Column invPcUnitPriceColumn;
		Column invPcDiscRateColumn;
		Column invPcFnlPriceColumn;
		Column invPcSellValColumn;
		Column invPcInvValColumn;
		Column invPcBillValColumn;
		Column invPcAdjValColumn;
		Column invPcTaxColumn;
		Column invPcQtyColumn;
		Column invPcRemarksColumn;

		invPcStbUnitIdColumn = new Column();
		invPcStbUnitIdColumn.setVisible(0);
		invPcStbUnitIdColumn.setModel("INV_PC.STB_UNIT_ID");

		invPcStbUnitNumColumn = new Column();
		invPcStbUnitNumColumn.setCustomEditable(true);
		invPcStbUnitNumColumn.addColumnChangeListener(
				new DataSetStbUnitNumColumnChangeListener());
		invPcStbUnitNumColumn.setModel("STB_UNIT.STB_UNIT_NUM");

		invPcDrTypeColumn = new Column();
		invPcDrTypeColumn.setVisible(0);
		invPcDrTypeColumn.setModel("STB.DR_TYPE");

		invPcDrTypeDescColumn = new Column();
		invPcDrTypeDescColumn.setPickList(new PickListDescriptor(drTypeDataSet, new String[]
				{"CODE"}, new String[]
				{"DESCRIPTION"}, new String[]
				{"DR_TYPE"}, "DESCRIPTION", true));
		invPcDrTypeDescColumn.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
		invPcDrTypeDescColumn.setEditable(false);

		invPcStbNumColumn = new Column();
		invPcStbNumColumn.setCustomEditable(true);
		invPcStbNumColumn.setHeaderForeground(SystemColor.activeCaption);
		// Product-class lines use their own STB_NUM listeners, which look the bill up among the
		// vendee's product classes.
		invPcStbNumColumn.addColumnCustomEditListener(
				new InvPcDataSetStbNumColumnCustomEditListener());
		invPcStbNumColumn.addColumnChangeListener(
				new InvPcDataSetStbNumColumnChangeListener());
		invPcStbNumColumn.setModel("INV_PC.STB_NUM");

		invPcFsclDateColumn = new Column();
		invPcFsclDateColumn.setEditable(false);
		invPcFsclDateColumn.setModel("STB.FSCL_DATE");

		invPcProdClsIdColumn = new Column();
		invPcProdClsIdColumn.setVisible(0);
		invPcProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		invPcProdClsCodeColumn = new Column();
		// The product-class code can be picked from a dialog filtered by the line's stock bill,
		// and its change listener fills the whole line through fillDetailRow.
		invPcProdClsCodeColumn.setCustomEditable(true);
		invPcProdClsCodeColumn.addColumnChangeListener(
				new InvPcDataSetProdClsCodeColumnChangeListener());
		invPcProdClsCodeColumn.addColumnCustomEditListener(
				new InvPcDataSetProdClsCodeColumnCustomEditListener());
		invPcProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		invPcProdNameColumn = new Column();
		invPcProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		invPcProdNameColumn.setEditable(false);

		invPcProdClsBrandIdColumn = new Column();
		invPcProdClsBrandIdColumn.setVisible(0);
		invPcProdClsBrandIdColumn.setModel("PROD_CLS.BRAND_ID");

		invPcBrandNameColumn = new Column();
		invPcBrandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[]
				{"BRAND_ID"}, new String[]
				{"BRAND_NAME"}, new String[]
				{"BRAND_ID"}, "BRAND_NAME", true));
		invPcBrandNameColumn.setModel("BRAND.BRAND_NAME");
		invPcBrandNameColumn.setEditable(false);

		// Prices and amounts of product-class lines are read-only; their values come from the
		// chosen record or from calcDetailValues.
		invPcUnitPriceColumn = new Column();
		invPcUnitPriceColumn.setEditable(false);
		invPcUnitPriceColumn.setModel("INV_PC.UNIT_PRICE");

		invPcDiscRateColumn = new Column();
		invPcDiscRateColumn.setModel("INV_PC.DISC_RATE");
		invPcDiscRateColumn.setEditable(false);

		invPcFnlPriceColumn = new Column();
		invPcFnlPriceColumn.setEditable(false);
		invPcFnlPriceColumn.setModel("INV_PC.FNL_PRICE");

		invPcSellValColumn = new Column();
		invPcSellValColumn.setEditable(false);
		invPcSellValColumn.setModel("INV_PC.SELL_VAL");

		invPcInvValColumn = new Column();
		invPcInvValColumn.setEditable(false);
		invPcInvValColumn.setModel("INV_PC.INV_VAL");

		invPcQtyColumn = new Column();
		invPcQtyColumn.setHeaderForeground(SystemColor.activeCaption);
		// QTY is checked for negative values and then drives INV_VAL, SELL_VAL, BILL_VAL and TAX
		// through calcDetailValues; prepared may also make it read-only.
		invPcQtyColumn.addColumnChangeListener(new InvPcDataSetQtyColumnChangeListener());
		invPcQtyColumn.setModel("INV_PC.QTY");

		invPcBillValColumn = new Column();
		invPcBillValColumn.setEditable(false);
		invPcBillValColumn.setModel("INV_PC.BILL_VAL");

		invPcAdjValColumn = new Column();
		invPcAdjValColumn.addColumnChangeListener(new InvPcDataSetAdjValColumnChangeListener());
		invPcAdjValColumn.setModel("INV_PC.ADJ_VAL");

		invPcTaxColumn = new Column();
		invPcTaxColumn.setEditable(false);
		invPcTaxColumn.setModel("INV_PC.TAX");

		invPcRemarksColumn = new Column();
		invPcRemarksColumn.setModel("INV_PC.REMARKS");

		// TTL_QTY_SUM totals QTY over all product-class lines for the footer.
		Column invPcTtlQtyColumn = new Column();
		invPcTtlQtyColumn.setModel("INV_PC.QTY");
		invPcTtlQtyColumn.setColumnName("TTL_QTY_SUM");
		invPcTtlQtyColumn.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		invPcTtlQtyColumn.setCalcType(2);

		Column invPcTtlInvValColumn = new Column();
		invPcTtlInvValColumn.setModel("INV_PC.INV_VAL");
		invPcTtlInvValColumn.setColumnName("TTL_INV_VAL_SUM");
		invPcTtlInvValColumn.setAgg(new AggDescriptor(null, "INV_VAL",
				new SumAggOperator()));
		invPcTtlInvValColumn.setCalcType(2);

		Column invPcTtlAdjValColumn = new Column();
		invPcTtlAdjValColumn.setModel("INV_PC.ADJ_VAL");
		invPcTtlAdjValColumn.setColumnName("TTL_ADJ_VAL_SUM");
		invPcTtlAdjValColumn.setAgg(new AggDescriptor(null, "ADJ_VAL",
				new SumAggOperator()));
		invPcTtlAdjValColumn.setCalcType(2);

		Column invPcTtlTaxColumn = new Column();
		invPcTtlTaxColumn.setModel("INV_PC.TAX");
		invPcTtlTaxColumn.setColumnName("TTL_TAX_SUM");
		invPcTtlTaxColumn.setAgg(new AggDescriptor(null, "TAX",
				new SumAggOperator()));
		invPcTtlTaxColumn.setCalcType(2);

		invPcDataSet.setColumns(new Column[]
				{invPcStbNumColumn, invPcDrTypeColumn, invPcDrTypeDescColumn, invPcFsclDateColumn,
						invPcProdClsIdColumn,
						invPcProdClsCodeColumn, invPcProdNameColumn, invPcProdClsBrandIdColumn,
						invPcBrandNameColumn,
						invPcUnitPriceColumn, invPcDiscRateColumn, invPcFnlPriceColumn,
						invPcQtyColumn, invPcSellValColumn, invPcInvValColumn, invPcBillValColumn,
						invPcAdjValColumn, invPcTaxColumn, invPcStbUnitIdColumn,
						invPcStbUnitNumColumn, invPcRemarksColumn, invPcTtlQtyColumn,
						invPcTtlInvValColumn, invPcTtlAdjValColumn, invPcTtlTaxColumn});
		invPcDataSet.open();

		// ----- GUI -----
		GridBagLayout mpgbl = new GridBagLayout();

		// Columns 0, 3, 6 and 9 are 5-pixel gutters and rows 1, 3, 5 and 7 are 5-pixel gaps, so
		// labels sit in columns 1, 4 and 7 with their fields in columns 2, 5 and 8, on rows 0, 2,
		// 4 and 6.
		mpgbl.columnWidths = new int[]
				{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		mpgbl.rowHeights = new int[]
				{0, 5, 0, 5, 0, 5, 0, 5};
		masterPanel.setLayout(mpgbl);
		setTitle(DataModel.getDefault().getCaption("INV"));
		formPane.setResizeWeight(0.0);
		// The list pane is sized to ten rows in both directions and the detail pane to 30 by 12
		// rows; with a row height of 16 pixels that is 160 by 160 and 480 by 192.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
				listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
				* 30, detailTable.getRowHeight() * 12));

		fieldLabel1 = new JLabel();
		masterPanel.add(fieldLabel1,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0,
						0, 0), 0, 0));
		fieldLabel1.setText(DataModel.getDefault().getLabel("INV.INV_NUM"));

		docNumberField = fieldText1 = new JdbTextField();
		// The invoice number field is read-only here; prepareData may make it editable through
		// masterComponents.
		fieldText1.setEditable(false);
		fieldText1.setDataSet(masterDataSet);
		fieldText1.setColumnName("INV_NUM");
		fieldText1.setColumns(10);
		masterPanel.add(fieldText1, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		masterPanel.add(docDateLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0,
						0, 0), 0, 0));
		docDateLabel.setText(DataModel.getDefault().getLabel("INV.DOC_DATE"));

		docDateField = new JdbTextField();
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel3 = new JLabel();
		masterPanel.add(fieldLabel3,
				new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0,
						0, 0), 0, 0));
		fieldLabel3.setText(DataModel.getDefault().getLabel("INV.FSCL_DATE"));

		datePicker = new JdbDatePicker();
		((JTextField) datePicker.getTextEditor()).setColumns(8);
		datePicker.setDataSet(masterDataSet);
		datePicker.setColumnName("FSCL_DATE");
		masterPanel.add(datePicker, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel4 = new JLabel();
		fieldLabel4.setText(DataModel.getDefault().getLabel("INV.INV_TYPE"));
		masterPanel.add(fieldLabel4, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		comboBox1 = new JdbComboBox();
		// A one-character prototype keeps the combo box's preferred width small, so the grid cell
		// sets its width rather than the longest description.
		comboBox1.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
		comboBox1.setDataSet(masterDataSet);
		comboBox1.setColumnName("INV_TYPE_DESC");
		masterPanel.add(comboBox1, new GridBagConstraints(2, 2, 1, 1, 0.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel5 = new JLabel();
		// The labels painted in activeCaption are those of master fields that validateMaster
		// requires: receiver type, detail type and, on the basic info tab, tax rate.
		fieldLabel5.setForeground(SystemColor.activeCaption);
		fieldLabel5.setText(DataModel.getDefault().getLabel("INV.INV_RCVR_TYPE"));
		masterPanel.add(fieldLabel5, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		rcvrTypeComboBox = comboBox2 = new JdbComboBox();
		comboBox2.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
		comboBox2.setDataSet(masterDataSet);
		comboBox2.setColumnName("INV_RCVR_TYPE_DESC");
		masterPanel.add(comboBox2, new GridBagConstraints(5, 2, 1, 1, 0.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel9 = new JLabel();
		fieldLabel9.setForeground(SystemColor.activeCaption);
		fieldLabel9.setText(DataModel.getDefault().getLabel("INV.INV_DTL_TYPE"));
		masterPanel.add(fieldLabel9, new GridBagConstraints(7, 2, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		dtlTypeComboBox = comboBox3 = new JdbComboBox();
		comboBox3.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 1));
		comboBox3.setDataSet(masterDataSet);
		comboBox3.setColumnName("INV_DTL_TYPE_DESC");
		masterPanel.add(comboBox3, new GridBagConstraints(8, 2, 1, 1, 0.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		vendeeLabel = fieldLabel6 = new JLabel();
		fieldLabel6.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
		masterPanel.add(fieldLabel6, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		// The vendee number field and its find button share a panel so showRowStatus can enable or
		// disable them together.
		vendeePanel = new JPanel();
		vendeePanel.setLayout(new BorderLayout());
		masterPanel.add(vendeePanel, new GridBagConstraints(2, 4, 1, 1, 1.0,
				0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumField = new JdbTextField();
		vendeeNumField.setDataSet(masterDataSet);
		vendeeNumField.setColumnName("VENDEE_NUM");
		vendeePanel.add(vendeeNumField, BorderLayout.CENTER);

		vendeeButton = fieldButton1 = new JdbButton();
		fieldButton1.setDataSet(masterDataSet);
		fieldButton1.setColumnName("VENDEE_NUM");
		fieldButton1.setMargin(new Insets(0, 0, 0, 0));
		fieldButton1.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		vendeePanel.add(fieldButton1, BorderLayout.EAST);

		fieldLabel7 = new JLabel();
		fieldLabel7.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
		masterPanel.add(fieldLabel7, new GridBagConstraints(4, 4, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText4 = new JdbTextField();
		fieldText4.setEditable(false);
		fieldText4.setDataSet(masterDataSet);
		fieldText4.setColumnName("VENDEE_NAME");
		masterPanel.add(fieldText4, new GridBagConstraints(5, 4, 4, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		shopLabel = fieldLabel8 = new JLabel();
		fieldLabel8.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		masterPanel.add(fieldLabel8, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		shopPanel = new JPanel();
		shopPanel.setLayout(new BorderLayout());
		masterPanel.add(shopPanel, new GridBagConstraints(2, 6, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		shopNumField = new JdbTextField();
		shopNumField.setDataSet(masterDataSet);
		shopNumField.setColumnName("SHOP_NUM");
		shopPanel.add(shopNumField);

		shopButton = fieldButton2 = new JdbButton();
		fieldButton2.setDataSet(masterDataSet);
		fieldButton2.setColumnName("SHOP_NUM");
		fieldButton2.setMargin(new Insets(0, 0, 0, 0));
		fieldButton2.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		shopPanel.add(fieldButton2, BorderLayout.EAST);

		fieldLabel10 = new JLabel();
		fieldLabel10.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		masterPanel.add(fieldLabel10, new GridBagConstraints(4, 6, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText6 = new JdbTextField();
		fieldText6.setEditable(false);
		fieldText6.setDataSet(masterDataSet);
		fieldText6.setColumnName("SHOP_NAME");
		masterPanel.add(fieldText6, new GridBagConstraints(5, 6, 4, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		// The product-class, deduction and period tabs are added here, followed later by basic
		// info and remarks; updateDetailTabs finds tabs by component rather than by position.
		invPcPanel = new JPanel();
		invPcPanel.setLayout(new BorderLayout());
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().
				getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("INV_PC")),
				null, invPcPanel, null);

		invPcToolBar = new JToolBar();
		invPcPanel.add(invPcToolBar, BorderLayout.NORTH);

		invPcNewButton = new JButton();
		invPcNewButton.setAction(invPcNewAction);
		// Clearing the text after setAction leaves an icon-only button whose tooltip comes from
		// the action's SHORT_DESCRIPTION.
		invPcNewButton.setText("");
		invPcToolBar.add(invPcNewButton);


		invPcBatchButton = new JButton();
		invPcBatchButton.setAction(invPcBatchAction);
		invPcBatchButton.setText("");
		invPcToolBar.add(invPcBatchButton);

		invPcDeleteButton = new JButton();
		invPcDeleteButton.setAction(invPcDeleteAction);
		invPcDeleteButton.setText("");
		invPcToolBar.add(invPcDeleteButton);

		invPcClearButton = new JButton();
		invPcClearButton.setAction(invPcClearAction);
		invPcClearButton.setText("");
		invPcToolBar.add(invPcClearButton);

		invPcScrollPane = new TableScrollPane();
		invPcPanel.add(invPcScrollPane);

		invPcTable = new JdbTable();
		// ListTableMouseListener uses this name to tell the product-class table from the
		// stock-bill table.
		invPcTable.setName("invPcTable");
		invPcTable.setDataSet(invPcDataSet);
		invPcScrollPane.setViewportView(invPcTable);

		invPcScrollPane.setPreferredSize(new Dimension(invPcTable.getRowHeight()
				* 30, invPcTable.getRowHeight() * 10));
		fieldsPanelE = new JPanel();
		fieldsPanelE.setLayout(new BorderLayout());
		invPcPanel.add(fieldsPanelE, BorderLayout.SOUTH);

		fieldsPanelF = new JPanel();

		GridBagLayout gblPerd4 = new GridBagLayout();

		gblPerd4.rowHeights = new int[]
				{5, 0, 5};
		// Same gutter scheme as the master panel: 5-pixel columns separate the label and value
		// pairs at columns 1–2, 4–5, 7–8 and 10–11.
		gblPerd4.columnWidths = new int[]
				{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		fieldsPanelF.setLayout(gblPerd4);

		fieldLabel35 = new JLabel();
		fieldsPanelF.add(fieldLabel35, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		fieldLabel35.setText(DataModel.getDefault().getLabel("INV.TTL_QTY"));

		dbLabel10 = new JdbLabel();
		dbLabel10.setDataSet(invPcDataSet);
		dbLabel10.setColumnName("TTL_QTY_SUM");
		fieldsPanelF.add(dbLabel10, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		// Placeholder text shown until the label displays TTL_QTY_SUM from the bound data set.
		dbLabel10.setText("0");

		fieldLabel36 = new JLabel();
		fieldsPanelF.add(fieldLabel36, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		fieldLabel36.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));

		dbLabel11 = new JdbLabel();
		dbLabel11.setDataSet(invPcDataSet);
		dbLabel11.setColumnName("TTL_INV_VAL_SUM");
		fieldsPanelF.add(dbLabel11, new GridBagConstraints(5, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel11.setText("0");

		fieldLabel37 = new JLabel();
		fieldsPanelF.add(fieldLabel37, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		fieldLabel37.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

		dbLabel12 = new JdbLabel();
		dbLabel12.setDataSet(invPcDataSet);
		dbLabel12.setColumnName("TTL_ADJ_VAL_SUM");
		fieldsPanelF.add(dbLabel12, new GridBagConstraints(8, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel12.setText("0");

		fieldLabel38 = new JLabel();
		fieldsPanelF.add(fieldLabel38, new GridBagConstraints(10, 1, 1, 1,
				0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		fieldLabel38.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

		dbLabel13 = new JdbLabel();
		dbLabel13.setDataSet(invPcDataSet);
		dbLabel13.setColumnName("TTL_TAX_SUM");
		fieldsPanelF.add(dbLabel13, new GridBagConstraints(11, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel13.setText("0");

		fieldsPanelE.add(fieldsPanelF, BorderLayout.WEST);

		fieldsPanelG = new JPanel();
		final GridBagLayout perdFieldsPanelGLayout = new GridBagLayout();

		perdFieldsPanelGLayout.rowHeights = new int[]
				{5, 0, 5};
		perdFieldsPanelGLayout.columnWidths = new int[]
				{5, 0, 0, 5};
		fieldsPanelG.setLayout(perdFieldsPanelGLayout);
		fieldsPanelE.add(fieldsPanelG, BorderLayout.EAST);

		fieldLabel39 = new JLabel();
		fieldLabel39.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		fieldsPanelG.add(fieldLabel39, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		// This value label, not the caption label beside it, is the one registered for
		// invPcDataSet in linkDetailDataSets.
		invPcRowCountLabel = fieldLabel40 = new JLabel();
		fieldLabel40.setText("0");
		fieldsPanelG.add(fieldLabel40, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		ddtPanel = new JPanel();
		ddtPanel.setLayout(new BorderLayout());
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().
				getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("INV_DDT")),
				null, ddtPanel, null);

		ddtToolBar = new JToolBar();
		ddtPanel.add(ddtToolBar, BorderLayout.NORTH);

		ddtNewButton = new JButton();
		ddtNewButton.setAction(ddtNewAction);
		ddtNewButton.setText("");
		ddtToolBar.add(ddtNewButton);

		ddtDeleteButton = new JButton();
		ddtDeleteButton.setAction(ddtDeleteAction);
		ddtDeleteButton.setText("");
		ddtToolBar.add(ddtDeleteButton);

		ddtClearButton = new JButton();
		ddtClearButton.setAction(ddtClearAction);
		ddtClearButton.setText("");
		ddtToolBar.add(ddtClearButton);

		ddtTableScrollPane = new TableScrollPane();
		ddtPanel.add(ddtTableScrollPane);

		ddtTable = new JdbTable();
		ddtTable.setName("ddtTable");
		ddtTable.setDataSet(ddtDataSet);
		ddtTableScrollPane.setViewportView(ddtTable);

		ddtTableScrollPane.setPreferredSize(new Dimension(ddtTable.getRowHeight()
				* 30, ddtTable.getRowHeight() * 10));
		// The footer holds the deduction totals on the west side and the row count on the east
		// side.
		ddtFooterPanel = new JPanel();
		ddtFooterPanel.setLayout(new BorderLayout());
		ddtPanel.add(ddtFooterPanel, BorderLayout.SOUTH);

		ddtTotalsPanel = new JPanel();

		GridBagLayout ddtTotalsPanelLayout = new GridBagLayout();

		ddtTotalsPanelLayout.rowHeights = new int[]
				{5, 0, 5};
		ddtTotalsPanelLayout.columnWidths = new int[]
				{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		ddtTotalsPanel.setLayout(ddtTotalsPanelLayout);

		ddtTtlDdtValLabel = new JLabel();
		ddtTotalsPanel.add(ddtTtlDdtValLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		ddtTtlDdtValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_DDT_VAL"));

		dbLabel4 = new JdbLabel();
		dbLabel4.setDataSet(ddtDataSet);
		dbLabel4.setColumnName("TTL_DDT_VAL_SUM");
		ddtTotalsPanel.add(dbLabel4, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel4.setText("0");

		ddtTtlAdjValLabel = new JLabel();
		ddtTotalsPanel.add(ddtTtlAdjValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		ddtTtlAdjValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

		dbLabel5 = new JdbLabel();
		dbLabel5.setDataSet(ddtDataSet);
		dbLabel5.setColumnName("TTL_ADJ_VAL_SUM");
		ddtTotalsPanel.add(dbLabel5, new GridBagConstraints(5, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel5.setText("0");

		ddtTtlTaxLabel = new JLabel();
		ddtTotalsPanel.add(ddtTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		ddtTtlTaxLabel.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

		dbLabel6 = new JdbLabel();
		dbLabel6.setDataSet(ddtDataSet);
		dbLabel6.setColumnName("TTL_TAX_SUM");
		ddtTotalsPanel.add(dbLabel6, new GridBagConstraints(8, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel6.setText("0");

		ddtFooterPanel.add(ddtTotalsPanel, BorderLayout.WEST);


		GridBagLayout ddtRightPanelLayout = new GridBagLayout();

		ddtRightPanelLayout.rowHeights = new int[]
				{5, 0, 5};
		ddtRightPanelLayout.columnWidths = new int[]
				{5, 0, 0, 5};
		buttonPanel = new JPanel();
		buttonPanel.setLayout(ddtRightPanelLayout);

		ddtFooterPanel.add(buttonPanel, BorderLayout.EAST);

		ddtRowCountLabel = new JLabel();
		ddtRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		buttonPanel.add(ddtRowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		ddtRowCountValueLabel = new JLabel();
		ddtRowCountValueLabel.setText("0");
		buttonPanel.add(ddtRowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		perdPanel = new JPanel();
		perdPanel.setLayout(new BorderLayout());
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().
				getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("INV_PERD")),
				null, perdPanel, null);

		perdToolBar = new JToolBar();
		perdPanel.add(perdToolBar, BorderLayout.NORTH);

		// The first button of the period toolbar runs perdNewAction, which adds one empty period
		// line.
		detailBatchButton = new JButton();
		detailBatchButton.setAction(perdNewAction);
		detailBatchButton.setText("");
		perdToolBar.add(detailBatchButton);

		perdDeleteButton = new JButton();
		perdDeleteButton.setAction(perdDeleteAction);
		perdDeleteButton.setText("");
		perdToolBar.add(perdDeleteButton);

		perdClearButton = new JButton();
		perdClearButton.setAction(perdClearAction);
		perdClearButton.setText("");
		perdToolBar.add(perdClearButton);

		perdScrollPane = new TableScrollPane();
		perdPanel.add(perdScrollPane);

		perdTable = new JdbTable();
		perdTable.setName("perdTable");
		perdTable.setDataSet(perdDataSet);
		perdScrollPane.setViewportView(perdTable);

		perdScrollPane.setPreferredSize(new Dimension(perdTable.getRowHeight()
				* 30, perdTable.getRowHeight() * 10));
		fieldsPanelD = new JPanel();
		fieldsPanelD.setLayout(new BorderLayout());
		perdPanel.add(fieldsPanelD, BorderLayout.SOUTH);

		fieldsPanelB = new JPanel();

		GridBagLayout gblPerd2 = new GridBagLayout();

		gblPerd2.rowHeights = new int[]
				{5, 0, 5};
		gblPerd2.columnWidths = new int[]
				{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		fieldsPanelB.setLayout(gblPerd2);

		fieldLabel30 = new JLabel();
		fieldsPanelB.add(fieldLabel30, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		fieldLabel30.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));

		dbLabel7 = new JdbLabel();
		dbLabel7.setDataSet(perdDataSet);
		dbLabel7.setColumnName("TTL_INV_VAL_SUM");
		fieldsPanelB.add(dbLabel7, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel7.setText("0");

		fieldLabel31 = new JLabel();
		fieldsPanelB.add(fieldLabel31, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		fieldLabel31.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

		dbLabel8 = new JdbLabel();
		dbLabel8.setDataSet(perdDataSet);
		dbLabel8.setColumnName("TTL_ADJ_VAL_SUM");
		fieldsPanelB.add(dbLabel8, new GridBagConstraints(5, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel8.setText("0");

		fieldLabel32 = new JLabel();
		fieldsPanelB.add(fieldLabel32, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		fieldLabel32.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

		dbLabel9 = new JdbLabel();
		dbLabel9.setDataSet(perdDataSet);
		dbLabel9.setColumnName("TTL_TAX_SUM");
		fieldsPanelB.add(dbLabel9, new GridBagConstraints(8, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dbLabel9.setText("0");

		fieldsPanelD.add(fieldsPanelB, BorderLayout.WEST);

		fieldsPanelC = new JPanel();
		final GridBagLayout perdFieldsPanelCLayout = new GridBagLayout();

		perdFieldsPanelCLayout.rowHeights = new int[]
				{5, 0, 5};
		perdFieldsPanelCLayout.columnWidths = new int[]
				{5, 0, 0, 5};
		fieldsPanelC.setLayout(perdFieldsPanelCLayout);
		fieldsPanelD.add(fieldsPanelC, BorderLayout.EAST);

		fieldLabel33 = new JLabel();
		fieldLabel33.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		fieldsPanelC.add(fieldLabel33, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		perdRowCountLabel = fieldLabel34 = new JLabel();
		fieldLabel34.setText("0");
		fieldsPanelC.add(fieldLabel34, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		GridBagLayout gridBagBar = new GridBagLayout();
		gridBagBar.rowHeights = new int[]
				{5, 0, 5};
		gridBagBar.columnWidths = new int[]
				{5, 5, 5, 5, 5, 5, 5, 5, 5};
		// detailSummaryExtendedPanel belongs to the base frame and receives the stock-bill totals;
		// the trailing boxPanel takes all extra width (weight 1.0, fill BOTH), which keeps the
		// totals packed to the left.
		detailSummaryExtendedPanel.setLayout(gridBagBar);

		detailTtlInvValLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlInvValLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
						0, 0), 0, 0));
		detailTtlInvValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));

		dbLabel1 = new JdbLabel();
		dbLabel1.setDataSet(detailDataSet);
		dbLabel1.setColumnName("TTL_INV_VAL_SUM");
		detailSummaryExtendedPanel.add(dbLabel1,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
						0, 0), 0, 0));
		dbLabel1.setText("0");

		detailTtlAdjValLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlAdjValLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
						0, 0), 0, 0));
		detailTtlAdjValLabel.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));

		dbLabel2 = new JdbLabel();
		dbLabel2.setDataSet(detailDataSet);
		dbLabel2.setColumnName("TTL_ADJ_VAL_SUM");
		detailSummaryExtendedPanel.add(dbLabel2,
				new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
						0, 0), 0, 0));
		dbLabel2.setText("0");

		detailTtlTaxLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlTaxLabel,
				new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
						0, 0), 0, 0));
		detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));

		dbLabel3 = new JdbLabel();
		dbLabel3.setDataSet(detailDataSet);
		dbLabel3.setColumnName("TTL_TAX_SUM");
		detailSummaryExtendedPanel.add(dbLabel3,
				new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0,
						0, 0), 0, 0));
		dbLabel3.setText("0");

		JPanel boxPanel = new JPanel();

		detailSummaryExtendedPanel.add(boxPanel, new GridBagConstraints(10, 1, 1, 1, 1.0, 0.0, 10,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoPanel = new JPanel();

		// Same gutter scheme, with four rows of label and field pairs; the spacer added last in
		// row 8 takes the extra height so the fields stay at the top.
		GridBagLayout gblPerd1 = new GridBagLayout();

		gblPerd1.rowHeights = new int[]
				{5, 0, 5, 0, 5, 0, 5, 0, 5};
		gblPerd1.columnWidths = new int[]
				{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(gblPerd1);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);

		fieldLabel17 = new JLabel();
		fieldLabel17.setText(DataModel.getDefault().getLabel("INV.TTL_TAX"));
		basicInfoPanel.add(fieldLabel17, new GridBagConstraints(4, 5, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText13 = new JdbTextField();
		fieldText13.setEditable(false);
		fieldText13.setDataSet(masterDataSet);
		fieldText13.setColumnName("TTL_TAX");
		basicInfoPanel.add(fieldText13, new GridBagConstraints(5, 5, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel18 = new JLabel();
		fieldLabel18.setText(DataModel.getDefault().getLabel("INV.TTL_QTY"));
		basicInfoPanel.add(fieldLabel18, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText14 = new JdbTextField();
		fieldText14.setEditable(false);
		fieldText14.setDataSet(masterDataSet);
		fieldText14.setColumnName("TTL_QTY");
		basicInfoPanel.add(fieldText14, new GridBagConstraints(2, 1, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel11 = new JLabel();
		fieldLabel11.setText(DataModel.getDefault().getLabel("INV.TTL_SELL_VAL"));
		basicInfoPanel.add(fieldLabel11, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText7 = new JdbTextField();
		fieldText7.setEditable(false);
		fieldText7.setDataSet(masterDataSet);
		fieldText7.setColumnName("TTL_SELL_VAL");
		basicInfoPanel.add(fieldText7, new GridBagConstraints(5, 1, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel13 = new JLabel();
		fieldLabel13.setText(DataModel.getDefault().getLabel("INV.TTL_INV_VAL"));
		basicInfoPanel.add(fieldLabel13, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText9 = new JdbTextField();
		fieldText9.setEditable(false);
		fieldText9.setDataSet(masterDataSet);
		fieldText9.setColumnName("TTL_INV_VAL");
		fieldText9.setColumns(10);
		basicInfoPanel.add(fieldText9, new GridBagConstraints(8, 1, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel12 = new JLabel();
		fieldLabel12.setText(DataModel.getDefault().getLabel("INV.TTL_DDT_VAL"));
		basicInfoPanel.add(fieldLabel12, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText8 = new JdbTextField();
		fieldText8.setEditable(false);
		fieldText8.setDataSet(masterDataSet);
		fieldText8.setColumnName("TTL_DDT_VAL");
		basicInfoPanel.add(fieldText8, new GridBagConstraints(2, 3, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel14 = new JLabel();
		fieldLabel14.setText(DataModel.getDefault().getLabel("INV.TTL_BILL_VAL"));
		basicInfoPanel.add(fieldLabel14, new GridBagConstraints(4, 3, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText10 = new JdbTextField();
		fieldText10.setEditable(false);
		fieldText10.setDataSet(masterDataSet);
		fieldText10.setColumnName("TTL_BILL_VAL");
		fieldText10.setColumns(10);
		basicInfoPanel.add(fieldText10, new GridBagConstraints(5, 3, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel15 = new JLabel();
		fieldLabel15.setText(DataModel.getDefault().getLabel("INV.TTL_ADJ_VAL"));
		basicInfoPanel.add(fieldLabel15, new GridBagConstraints(7, 3, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText11 = new JdbTextField();
		fieldText11.setEditable(false);
		fieldText11.setDataSet(masterDataSet);
		fieldText11.setColumnName("TTL_ADJ_VAL");
		fieldText11.setColumns(10);
		basicInfoPanel.add(fieldText11, new GridBagConstraints(8, 3, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel16 = new JLabel();
		fieldLabel16.setForeground(SystemColor.activeCaption);
		fieldLabel16.setText(DataModel.getDefault().getLabel("INV.TAX_RATE"));
		basicInfoPanel.add(fieldLabel16, new GridBagConstraints(1, 5, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		// The tax rate is editable, unlike the totals around it; showRowStatus locks it again once
		// any detail line exists.
		taxRateField = new JdbTextField();
		taxRateField.setDataSet(masterDataSet);
		taxRateField.setColumnName("TAX_RATE");
		basicInfoPanel.add(taxRateField, new GridBagConstraints(2, 5, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		exInvNumLabel = new JLabel();
		exInvNumLabel.setText(DataModel.getDefault().getLabel("INV.EX_INV_NUM"));
		basicInfoPanel.add(exInvNumLabel, new GridBagConstraints(7, 5, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		exInvNumField = new JdbTextField();
		exInvNumField.setDataSet(masterDataSet);
		exInvNumField.setColumnName("EX_INV_NUM");
		basicInfoPanel.add(exInvNumField, new GridBagConstraints(8, 5, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fieldLabel20 = new JLabel();
		fieldLabel20.setText(DataModel.getDefault().getLabel("INV.OP_TIME"));
		basicInfoPanel.add(fieldLabel20, new GridBagConstraints(1, 7, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fieldText16 = new JdbTextField();
		fieldText16.setEditable(false);
		fieldText16.setDataSet(masterDataSet);
		fieldText16.setColumnName("OP_TIME");
		fieldText16.setColumns(10);
		basicInfoPanel.add(fieldText16, new GridBagConstraints(2, 7, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("INV.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 7, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setEditable(false);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setColumns(10);
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 7, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoSpacer = new JPanel();
		basicInfoPanel.add(basicInfoSpacer, new GridBagConstraints(1, 8, 1, 1, 0.0,
				1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		masterListPanel = new JPanel();
		masterListPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("INV.REMARKS"),
				null, masterListPanel, null);

		masterScrollPane = new JScrollPane();
		masterListPanel.add(masterScrollPane);

		// The remarks tab holds a scrolling text area bound to REMARKS.
		remarkArea = new JdbTextArea();
		remarkArea.setDataSet(masterDataSet);
		remarkArea.setColumnName("REMARKS");
		masterScrollPane.setViewportView(remarkArea);

		// The extra operation menu groups the workflow actions as confirm and redo, check and
		// uncheck, post and unpost, suspend and resume, then abolish, with dividers between
		// groups; each item takes its enabled state from its action.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		masterDeleteMenuItem = new JMenuItem();
		masterDeleteMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		masterDeleteMenuItem.setAction(redoAction);
		extOpMenu.add(masterDeleteMenuItem);

		extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		masterEditMenuItem = new JMenuItem();
		masterEditMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		masterEditMenuItem.setAction(uncheckAction);
		extOpMenu.add(masterEditMenuItem);

		extOpMenu.addSeparator();

		masterExtraMenuItem = new JMenuItem();
		masterExtraMenuItem.setAction(postAction);
		masterExtraMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		extOpMenu.add(masterExtraMenuItem);

		extraMenuItem = new JMenuItem();
		extraMenuItem.setAction(unpostAction);
		extraMenuItem.setText(
				MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
						DataModel.getDefault().getCaption("POST_ACCOUNT")));
		extOpMenu.add(extraMenuItem);

		extOpMenu.addSeparator();

		masterPrintMenuItem = new JMenuItem();
		masterPrintMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		masterPrintMenuItem.setAction(suspendAction);
		extOpMenu.add(masterPrintMenuItem);

		masterRefreshMenuItem = new JMenuItem();
		masterRefreshMenuItem.setAction(resumeAction);
		masterRefreshMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(masterRefreshMenuItem);

		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);

		auxPanel = new JPanel();
		// The west side of the footer shows the progress description and the suspended and
		// cancelled markers; the east side shows the operator, CHKR and ACCK numbers and names of
		// the current invoice.
		formFooterPanel.add(auxPanel, BorderLayout.WEST);

		headerDbLabel = new JdbLabel();
		auxPanel.add(headerDbLabel);
		headerDbLabel.setDataSet(masterDataSet);
		headerDbLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		auxPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		auxPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		JPanel detailPanel = new JPanel(); // the footer's operator panel, not the base's detail tab

		final GridBagLayout gridBagLayout = new GridBagLayout();

		gridBagLayout.rowHeights = new int[]
				{5, 0, 5};
		gridBagLayout.columnWidths = new int[]
				{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		detailPanel.setLayout(gridBagLayout);
		formFooterPanel.add(detailPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		detailPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		detailDbLabel = new JdbLabel();
		detailDbLabel.setDataSet(masterDataSet);
		detailDbLabel.setColumnName("OPR_NUM");
		detailPanel.add(detailDbLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		detailDbLabel2 = new JdbLabel();
		detailPanel.add(detailDbLabel2, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		detailDbLabel2.setDataSet(masterDataSet);
		detailDbLabel2.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		detailPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		detailPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		detailPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		ackLabel = new JLabel();
		detailPanel.add(ackLabel, new GridBagConstraints(11, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		ackLabel.setText(DataModel.getDefault().getLabel("ACCK"));

		ackNumDbLabel = new JdbLabel();
		ackNumDbLabel.setDataSet(masterDataSet);
		ackNumDbLabel.setColumnName("ACCK_NUM");
		detailPanel.add(ackNumDbLabel, new GridBagConstraints(12, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		ackNameDbLabel = new JdbLabel();
		detailPanel.add(ackNameDbLabel, new GridBagConstraints(14, 1, 1, 1, 0.0,
				0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		ackNameDbLabel.setDataSet(masterDataSet);
		ackNameDbLabel.setColumnName("ACCK_NAME");
	}

	private com.borland.dx.dataset.StorageDataSet dtlTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet booleanDataSet;

	private com.borland.dx.dataset.StorageDataSet brandDataSet;

	private com.borland.dx.dataset.StorageDataSet drTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet progDataSet;

	private com.borland.dx.dataset.StorageDataSet auxDataSet;

	private com.borland.dx.dataset.StorageDataSet ddtMethodDataSet;

	private JPanel shopPanel;

	private JPanel vendeePanel;

	/**
	 * Last vendee unit record, shared by the vendee selection dialog and the vendee change
	 * listener so that a dialog pick is not looked up again.
	 */
	private Record sourceRecord = null;
	
	/**
	 * Last shop unit record, shared in the same way by the shop dialog and the shop change
	 * listener.
	 */
	private Record shopRecord = null;

	/**
	 * Validates VENDEE_NUM, typed or picked, and fills VENDEE_ID and VENDEE_NAME from the unit
	 * record.
	 */
	private class MasterDataSetVendeeNumColumnChangeListener
			extends ColumnChangeAdapter {
		@SuppressWarnings("rawtypes")
	public void validate(DataSet dataSet, Column column,
												 Variant value) {
    	
			// Changing the vendee may clear detail lines; when the user declines, the incoming
			// value is replaced with the current VENDEE_NUM so the edit changes nothing.
			if (!confirmClearDetail(DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM"))) {
					value.setString(dataSet.getString("VENDEE_NUM"));
					return;
				}
    	
			// An empty number clears the vendee: the value becomes null and VENDEE_ID and
			// VENDEE_NAME are cleared.
			if (value.getString().toString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
			}
			else {
				// A lookup is made only when sourceRecord is absent or holds a different UNIT_NUM.
				if (sourceRecord
						== null
						|| !sourceRecord.getField("UNIT_NUM").
						getString()
						.equals
						(value.getString())) {
					VariantHolder rcd = new VariantHolder();
					rcd.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					try {
						// SysUnitHelper.get searches the owner's units of type "VE" for the
						// entered text; a false return carries a message, which becomes an
						// exception here.
						if (!SysUnitHelper.get(
								(BigDecimal)
								Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								value.toString(), "VE", true, InvoiceFrame.this,
								rcd, message)) {
							throw new Exception((String)message.value);
						}
						sourceRecord =
								( (RecordSet) rcd.value).getRecord(0);
						// The typed text is replaced by the unit's own UNIT_NUM, so the column
						// stores the canonical code.
						value.setString(sourceRecord.getField("UNIT_NUM").getString());
					}
					catch (Exception e) {
						// Every lookup failure is reported as a DataAwareException tied to this
						// column and listTable, which rejects the value.
						throw new DataAwareException(
								1004, e.getMessage(),
								column, listTable);
					}
				}
				dataSet.setBigDecimal("VENDEE_ID",
															sourceRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("VENDEE_NAME",
													sourceRecord.getField("UNIT_NAME").getString());
			}
		}
	}

	private class MasterDataSetVendeeNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the owner's unit dialog for type "VE", passing INVOICE_ADD for a new row and
		 * INVOICE_MODIFY otherwise. The first chosen unit is cached in sourceRecord and its
		 * UNIT_NUM is returned as the new value; null is returned when the dialog is dismissed.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rcds =
					SysOwnerUnitSelectDialog.select(
							InvoiceFrame.this,
							(BigDecimal)
							Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							"VE", null, false, true, dataSet.isEditingNewRow() ?
							"INVOICE_ADD" : "INVOICE_MODIFY");
			if (rcds != null) {
				sourceRecord = rcds.getRecord(0);
				Variant value = new Variant(16);
				value.setString(sourceRecord.getField("UNIT_NUM").getString());
				return value;
			}
			else {
				return null;
			}
		}
	}

	private class MasterDataSetShopNumColumnChangeListener
			extends ColumnChangeAdapter {
		@SuppressWarnings({ "rawtypes", "unchecked" })
	public void validate(DataSet dataSet, Column column,
												 Variant value) throws Exception {
			// The text is read before confirmClearDetail runs, because a refusal replaces the
			// value with the old SHOP_NUM.
			String num = value.getString();
			if (!confirmClearDetail(DataModel.getDefault().getCaption("SHOP.SHOP_NUM"))) {
					value.setString(dataSet.getString("SHOP_NUM"));
					return;
				}
    	
			if (num.length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			}
			else {
				// The Shop service is called with the number and owner id as the key; the result
				// holder carries an array of four record sets, and the first one is read below.
				Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
				VariantHolder rcd = new VariantHolder();
				RecordSet[] rcdSets = new RecordSet[4];
				rcdSets[0] = new TransientRecordSet();
				rcd.value = rcdSets;
				VariantHolder message = new VariantHolder();
				BigDecimal ownerID = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

				try {
					if (!shop.get(new Object[] {num, ownerID}, rcd, message))
						throw new Exception((String) message.value);

					// For a receiver type of "SH", the shop's IS_CMS flag must not be "F";
					// otherwise the bundle's commission message rejects the value.
					if (dataSet.getString("INV_RCVR_TYPE").equals("SH") && ((RecordSet[]) rcd.value)[0].getRecord(0).getField("IS_CMS").getString().equals("F"))
						throw new Exception(bundle.getString("MSG_SHOP_MUST_BE_COMMISSIONED"));

					// When the shop record has a CMS_UNIT_ID field, its CMS_UNIT_NUM goes into
					// VENDEE_NUM. VENDEE_ID is then set from CMS_UNIT_ID, so a shop invoice also
					// carries a vendee id, which showRowStatus prefers as the owner for privilege
					// checks.
					if(((RecordSet[]) rcd.value)[0].getRecord(0).getField("CMS_UNIT_ID") != null) {
						dataSet.setString("VENDEE_NUM", 	((RecordSet[]) rcd.value)[0].getRecord(0).getField("CMS_UNIT_NUM").getString());
					}
					dataSet.setBigDecimal("VENDEE_ID", ((RecordSet[]) rcd.value)[0].getRecord(0).getField("CMS_UNIT_ID").getNumber());
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(), column, listTable);
				}

				// The unit lookup for type "SH" follows the same caching and canonical-code rules
				// as the vendee lookup, using shopRecord.
				if (shopRecord == null || !shopRecord.getField("UNIT_NUM").getString().equals(num)) {
					rcd.value = new TransientRecordSet();
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "SH", true, InvoiceFrame.this, rcd, message))
							throw new Exception((String) message.value);

						shopRecord = ((RecordSet) rcd.value).getRecord(0);
						value.setString(shopRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, listTable);
					}
				}
				dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME").getString());
			}
		}
	}

	private class MasterDataSetShopNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the owner's unit dialog for type "SH" and caches the chosen unit in shopRecord;
		 * unlike the vendee dialog, no privilege code is passed.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rcds =
					SysOwnerUnitSelectDialog.select(
							InvoiceFrame.this,
							(BigDecimal)
							Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							"SH"
							, null, false, false);
			if (rcds != null) {
				shopRecord = rcds.getRecord(0);
				Variant value = new Variant(16);
				value.setString(shopRecord.getField("UNIT_NUM").getString());
				return value;
			}
			else {
				return null;
			}
		}
	}

	private class MasterDataSetInvRcvrTypeColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * If the user declines the clear prompt, the old receiver type is put back into the value;
		 * otherwise the new value is written to the row.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
			if (!confirmClearDetail(DataModel.getDefault().getCaption("INV.INV_RCVR_TYPE")))
					value.setString(dataSet.getString("INV_RCVR_TYPE"));
			else 
					dataSet.setString("INV_RCVR_TYPE", value.getString());
		}
    
		/**
		 * A receiver type of "VE" clears the shop fields and any other value clears the vendee
		 * fields, in each case only when that number is set; showRowStatus then enables the
		 * matching input.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (value.getString().equals("VE")) {
				if (!dataSet.isNull("SHOP_NUM")) {
					dataSet.setAssignedNull("SHOP_ID");
					dataSet.setAssignedNull("SHOP_NUM");
					dataSet.setAssignedNull("SHOP_NAME");
				}
			}
			else {
				if (!dataSet.isNull("VENDEE_NUM")) {
					dataSet.setAssignedNull("VENDEE_ID");
					dataSet.setAssignedNull("VENDEE_NUM");
					dataSet.setAssignedNull("VENDEE_NAME");
				}
			}
			showRowStatus();
		}
	}

	private class PerdNewAction
			extends AbstractAction {
		PerdNewAction() {
			super(DataModel.getDefault().getCaption(
					"NEW_LINE"),
						null);
			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		/**
		 * Adds one empty period line at the end, under the same open and idle conditions as the
		 * other new-line actions; errors go to the exception listeners when any are registered.
		 */
		public void actionPerformed(ActionEvent e) {
			if (perdDataSet.isOpen() && worker.isIdle()) {
				try {
					perdDataSet.last();
					perdDataSet.insertRow(false);
				}
				catch (DataSetException e1) {
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().
								dispatch(new ExceptionEvent(perdDataSet, perdTable,
																						e1));
					}
					else {
						throw e1;
					}
				}
			}
		}
	}

	private class PerdDeleteAction
			extends AbstractAction {
		PerdDeleteAction() {
			super(DataModel.getDefault().getCaption(
					"DELETE_LINE"),
						null);
			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (perdTable.getSelectedRowCount() > 1) {
				// Collect internal row ids first, since deleting shifts visible row positions
				int[] rowNums = perdTable.getSelectedRows();
				long[] nums = new long[rowNums.length];
				for (int i = 0; i < rowNums.length; i++) {
					perdDataSet.goToRow(rowNums[i]);
					nums[i] = perdDataSet.getInternalRow();
				}

				for (long num : nums) {
					perdDataSet.goToInternalRow(num);
					perdDataSet.deleteRow();
				}
			}
			else{
				// With zero or one selected row, the current period line is deleted.
				perdDataSet.deleteRow();
			}
		}
	}
	
	/**
	 * Last stock-bill record picked in a dialog or found by DataSetStbNumColumnChangeListener;
	 * detailBatch resets it to null after a batch fill.
	 */
	private Record stbRecord = null;
	
	/**
	 * Last product-class record picked in a dialog or found by a product-class lookup;
	 * InvPcBatchAction also sets it while filling rows.
	 */
	private Record prodClsRecord = null;

	/**
	 * Name of the column calcInvoiceValues is handling, or null when it is not running.
	 */
	private String headerColumnName = null;

	/**
	 * Name of the column calcDetailValues is handling, or null when it is not running.
	 */
	private String currentKey = null;

	// Recalculates the amounts of a row after a column change; currentKey guards against
	// re-entry while the dependent columns are being set.
	private void calcDetailValues(com.borland.dx.dataset.Column column) {
		// A non-null key means the column change came from a set made by an outer call, so the
		// dependent columns are not recalculated a second time.
		if (currentKey != null) {
			return;
		}

		com.borland.dx.dataset.DataSet dataSet = column.getDataSet();
		// A product-class line without QTY has all its amounts cleared, and this happens before
		// the guard is set.
		if (dataSet == invPcDataSet && dataSet.isNull("QTY")) {
			dataSet.setAssignedNull("INV_VAL");
			dataSet.setAssignedNull("BILL_VAL");
			dataSet.setAssignedNull("SELL_VAL");
			dataSet.setAssignedNull("TAX");

			return;
		}

		currentKey = column.getColumnName();
		try {
			// For a QTY change, INV_VAL is FNL_PRICE × QTY, and SELL_VAL is INV_VAL divided by
			// DISC_RATE, rounded half up to two places: FNL_PRICE 12.50 and QTY 4 give INV_VAL 50,
			// and DISC_RATE 0.8 then gives SELL_VAL 62.50. An empty or zero DISC_RATE is set to 1,
			// which makes SELL_VAL equal INV_VAL.
			if (currentKey.equals("QTY")) {
				if (dataSet.isNull("FNL_PRICE")) {
					dataSet.setAssignedNull("INV_VAL");
					dataSet.setAssignedNull("BILL_VAL");
					dataSet.setAssignedNull("SELL_VAL");
				} else {
					java.math.BigDecimal v =
							new java.math.BigDecimal(
									dataSet.getBigDecimal("FNL_PRICE").doubleValue()
											* dataSet.getBigDecimal("QTY").doubleValue());
					dataSet.setBigDecimal("INV_VAL", v);
					if (dataSet.isNull("DISC_RATE")
							|| (dataSet.getBigDecimal("DISC_RATE").compareTo(java.math.BigDecimal.ZERO) == 0)) {
						dataSet.setBigDecimal("DISC_RATE", java.math.BigDecimal.ONE);
						dataSet.setBigDecimal("SELL_VAL", v);
					} else {
						dataSet.setBigDecimal(
								"SELL_VAL",
								new java.math.BigDecimal(
												v.doubleValue() / dataSet.getBigDecimal("DISC_RATE").doubleValue())
										.setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
					}
				}
			}

			// Deduction lines carry their amount in DDT_VAL; every other line type uses INV_VAL.
			String valueColumnName = ("INV_VAL");
			if (dataSet == ddtDataSet) {
				valueColumnName = ("DDT_VAL");
			}

			// An empty amount becomes zero, and BILL_VAL and TAX are left as they were.
			if (dataSet.isNull(valueColumnName)) {
				dataSet.setBigDecimal(valueColumnName, java.math.BigDecimal.ZERO);
			} else {
				// BILL_VAL takes the tax out of the amount, and TAX adds the line's adjustment:
				// with INV_VAL 117, TAX_RATE 0.17 and ADJ_VAL 0.50, BILL_VAL is 117 / 1.17, about
				// 100, and TAX is about 100 × 0.17 + 0.50 = 17.50.
				java.math.BigDecimal v =
						new java.math.BigDecimal(
								dataSet.getBigDecimal(valueColumnName).doubleValue()
										/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1));
				dataSet.setBigDecimal("BILL_VAL", v);
				dataSet.setBigDecimal(
						"TAX", (v.multiply(masterDataSet.getBigDecimal("TAX_RATE")).add(dataSet.getBigDecimal("ADJ_VAL"))));
			}
		} finally {
			// The guard is cleared in finally, so a failed set does not cause later changes to be
			// ignored.
			currentKey = null;
		}
	}

	// Keeps SELL_VAL and INV_VAL in step through DISC_RATE, then recomputes BILL_VAL and TAX;
	// headerColumnName guards against re-entry.
	private void calcInvoiceValues(com.borland.dx.dataset.Column column) {
		// Returns at once when called from a set made inside an outer call, so SELL_VAL and
		// INV_VAL do not keep driving each other back and forth.
		if (headerColumnName != null) {
			return;
		}

		headerColumnName = column.getColumnName();
		try {
			com.borland.dx.dataset.DataSet dataSet = column.getDataSet();
			// A SELL_VAL change sets INV_VAL to SELL_VAL × DISC_RATE, for example 200 × 0.5 = 100;
			// an empty SELL_VAL makes INV_VAL zero, and an empty DISC_RATE is first set to 1.
			if (headerColumnName.equals("SELL_VAL")) {
				if (dataSet.isNull("SELL_VAL")) {
					dataSet.setBigDecimal("INV_VAL", java.math.BigDecimal.ZERO);
				} else {
					if (dataSet.isNull("DISC_RATE")) {
						dataSet.setBigDecimal("DISC_RATE", java.math.BigDecimal.ONE);
					}
					dataSet.setBigDecimal(
							"INV_VAL",
							new java.math.BigDecimal(
									dataSet.getBigDecimal("SELL_VAL").doubleValue()
											* dataSet.getBigDecimal("DISC_RATE").doubleValue()));
				}
			} else if (headerColumnName.equals("INV_VAL")) {
				if (dataSet.isNull("INV_VAL")) {
					dataSet.setBigDecimal("SELL_VAL", java.math.BigDecimal.ZERO);
				} else {
					if (dataSet.isNull("DISC_RATE")) {
						dataSet.setBigDecimal("DISC_RATE", java.math.BigDecimal.ONE);
					}
					dataSet.setBigDecimal(
							"SELL_VAL",
							new java.math.BigDecimal(
											dataSet.getBigDecimal("INV_VAL").doubleValue()
													/ dataSet.getBigDecimal("DISC_RATE").doubleValue())
									.setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
				}
			}

			String valueColumnName = "INV_VAL";
			if (dataSet == ddtDataSet) {
				valueColumnName = "DDT_VAL";
			}
			// An empty value column leaves BILL_VAL and TAX as they were.
			if (!dataSet.isNull(valueColumnName)) {
				// Same split as in calcDetailValues: the amount divided by 1 + TAX_RATE gives
				// BILL_VAL, and BILL_VAL × TAX_RATE plus ADJ_VAL gives TAX.
				java.math.BigDecimal v =
						new java.math.BigDecimal(
								dataSet.getBigDecimal(valueColumnName).doubleValue()
										/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1));
				dataSet.setBigDecimal("BILL_VAL", v);
				dataSet.setBigDecimal("TAX", (v.multiply(masterDataSet.getBigDecimal("TAX_RATE")).add(dataSet.getBigDecimal("ADJ_VAL"))));
			}
		} finally {
			headerColumnName = null;
		}
	}

	private javax.swing.JPanel extraPanel;

	private javax.swing.JPanel extraPanel2;

	private javax.swing.JMenuItem extraMenuItem;

	private javax.swing.JLabel extraLabel;

	private com.borland.dbswing.JdbLabel extraDbLabel;

	private com.borland.dbswing.JdbLabel extraDbLabel2;

	/**
	 * Set when the detail type changes, so the next updateDetailTabs switches tabs even while the
	 * row is being edited; updateDetailTabs clears it again.
	 */
	private boolean ddtEnabled = false;

	private class MasterDataSetInvDtlTypeColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Detail type "SB" keeps only stock-bill lines, "PD" only period lines and "PC" only
		 * product-class lines, while any other value clears all three; no branch touches the
		 * deduction lines.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
				if(value.getString().equals("SB")){
						perdDataSet.deleteAllRows();
						invPcDataSet.deleteAllRows();
				}else if(value.getString().equals("PD")){
						detailDataSet.deleteAllRows();
						invPcDataSet.deleteAllRows();
				}else if(value.getString().equals("PC")){
						detailDataSet.deleteAllRows();
						perdDataSet.deleteAllRows();
				}else{
						perdDataSet.deleteAllRows();
						detailDataSet.deleteAllRows();
						invPcDataSet.deleteAllRows();
				}
				ddtEnabled = true;
				showRowStatus();
		}
	}

	/**
	 * Read from INVOICE_QUANTITY_EDITABLE in prepared; when false, the QTY column of product-class
	 * lines is read-only.
	 */
	private boolean invoiceQuantityEditable = false;

	/**
	 * Read from INVOICE_QUOTA_ZERO_VALUE_ENABLED in prepared; when true, afterInsert sets new
	 * invoices to detail type "PC" and showRowStatus keeps the detail type box disabled.
	 */
	private boolean invPcEnabled = false;

	/**
	 * Read in prepareData from the DOC_NEGATIVE_QUANTITY_ALLOWED pattern table under "INV"; when
	 * false, a negative QTY is rejected.
	 */
	private boolean allowNegativeQty = false;

	/**
	 * 保存单据代码。
	 */
	private String docCode;

	private class InvPcDataSetStbNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Opens the product-class dialog for the master vendee in single-select mode with no
		 * filter; the chosen record is cached in prodClsRecord and its STB_NUM returned, or null
		 * is returned when the dialog is dismissed.
		 */
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet prodClsRecordSet = InvoiceProductClassSelectDialog.
					select(InvoiceFrame.this, masterDataSet.getBigDecimal("VENDEE_ID"), (ConditionTree)null, false, refreshWhenOpened);
			if (null != prodClsRecordSet) {
				prodClsRecord = prodClsRecordSet.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(prodClsRecord.getField("STB_NUM").getString());
				return variant;
			}
			return null;
		}
	}

	private class InvPcDataSetStbNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value) throws
		Exception {
			// A null or empty number clears the line's stock-bill unit, number, DR_TYPE and fiscal
			// date, and validation stops there.
			if (value.isNull() ||
					(value.getString().toString().length() == 0)) {
				dataset.setAssignedNull("STB_UNIT_ID");
				dataset.setAssignedNull("STB_UNIT_NUM");
				dataset.setAssignedNull("STB_NUM");
				dataset.setAssignedNull("DR_TYPE");
				dataset.setAssignedNull("FSCL_DATE");
				return;
			}
			VariantHolder messageHolder = new VariantHolder();
			// The vendee's product classes are queried for this number only when prodClsRecord is
			// absent or belongs to another bill. Only the STB_NUM condition goes into the shared
			// filterTree; the vendee is passed as a separate argument.
			if (null == prodClsRecord ||
					!prodClsRecord.getField("STB_NUM").getString().equals(value.
					toString())) {
				filterTree.clear();
				filterTree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode con = null;
				con = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
				con.setString(value.toString());
				filterTree.addChildLast(filterTree.getRoot(), con);
				HashMap options = new HashMap();
				options.put("filter", filterTree);
				InvoiceQuota quota = new RMIProxy(Consumer.
						getDefaultConsumer().getSession()).newStub(InvoiceQuota.class);
				VariantHolder prodClsRecordSetHolder = new VariantHolder();
				prodClsRecordSetHolder.value = new TransientRecordSet();
				if (!quota.listProductClassByVendee(masterDataSet.getBigDecimal("VENDEE_ID"),
																						options,
																						prodClsRecordSetHolder,
																						messageHolder)) {
					throw new RemoteException((String)messageHolder
																			 .value);
				}
				// With several matches the first product class is taken; with none,
				// MSG_UNKNOWN_OBJECT is raised naming the number.
				if (((RecordSet)prodClsRecordSetHolder.value).recordCount() > 0) {
					prodClsRecord = ( (RecordSet) prodClsRecordSetHolder.value).getRecord(0);
				} else {
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {DataModel.getDefault().getCaption("STB.STB_NUM"),
													value.getString()}));
				}
			}
			// The line takes the number, the product-class code and the fiscal date from the found
			// record.
			dataset.setString("STB_NUM", value.getString());
			dataset.setString("PROD_CLS_CODE", prodClsRecord.getField("PROD_CLS_CODE").getString());
			dataset.setDate("FSCL_DATE",
											new Date(prodClsRecord.getField("FSCL_DATE").getDate().
															 getTime()));
		}
	}

	private class InvPcDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataset, Column column) {
			// A fresh condition tree is built here instead of using the shared filterTree; when
			// the line already has a stock bill, the dialog is limited to that bill.
			ConditionTree filterTree = new ConditionTree();
			filterTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode con = null;
			if (!dataset.isNull("STB_NUM")) {
				con = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
				con.setString(dataset.getString("STB_NUM"));
				filterTree.addChildLast(filterTree.getRoot(), con);
			}
			RecordSet prodClsRecordSet = InvoiceProductClassSelectDialog.
					select(InvoiceFrame.this, masterDataSet.getBigDecimal("VENDEE_ID"), filterTree, false, refreshWhenOpened);
			if (null != prodClsRecordSet) {
				prodClsRecord = prodClsRecordSet.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
				return variant;
			}
			return null;
		}
	}

	private class InvPcDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataset, Column column, Variant value) throws
		Exception {
			String prodClsCode = value.getString();
			// An empty code clears the product, price, quantity and every amount column, together
			// with the extended product-class columns, so no amount from a removed product stays
			// on the line.
			if (prodClsCode.length() == 0) {
				dataset.setAssignedNull("PROD_CLS_ID");
				dataset.setAssignedNull("BRAND_ID");
				dataset.setAssignedNull("PROD_NAME");
				dataset.setAssignedNull("DISC_RATE");
				dataset.setAssignedNull("FNL_PRICE");
				dataset.setAssignedNull("UNIT_PRICE");
				dataset.setAssignedNull("QTY");
				dataset.setAssignedNull("ADJ_VAL");
				dataset.setAssignedNull("BILL_VAL");
				dataset.setAssignedNull("TAX");
				dataset.setAssignedNull("SELL_VAL");
				dataset.setAssignedNull("INV_VAL");
				DocProductClassColumnsExtender.clearExtendedColumnValues(docCode,(StorageDataSet)dataset);
			} else {
				VariantHolder messageHolder = new VariantHolder();
				// A lookup is needed unless prodClsRecord matches both the typed code and the
				// line's current STB_NUM; a record with the same code from another bill does not
				// count.
				if (null == prodClsRecord ||
						!prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
								prodClsCode) ||
						!prodClsRecord.getField("STB_NUM").getString().equals(dataset.getString(
								"STB_NUM"))) {
					filterTree.clear();
					filterTree.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode con = null;
					con = null;
					if (!dataset.isNull("STB_NUM")) { // Stock bill filtered here
						con = new ConditionLeafNode("STB_NUM", RecordFieldFormat.STRING, "=");
						con.setString(dataset.getString("STB_NUM"));
						filterTree.addChildLast(filterTree.getRoot(), con);
					}
					// The code condition is always added and the bill condition only when the line
					// has a stock bill, so a line without a bill gets the first product class of
					// that code for the vendee.
					con = new ConditionLeafNode("PROD_CLS_CODE", RecordFieldFormat.STRING, "=");
					con.setString(prodClsCode);
					filterTree.addChildLast(filterTree.getRoot(), con);
					HashMap options = new HashMap();
					options.put("filter", filterTree);
					InvoiceQuota quota = new RMIProxy(Consumer.
							getDefaultConsumer().getSession()).newStub(InvoiceQuota.class);
					VariantHolder prodClsRecordSetHolder = new VariantHolder();
					prodClsRecordSetHolder.value = new TransientRecordSet();
					if (!quota.listProductClassByVendee(masterDataSet.getBigDecimal("VENDEE_ID"),
																						 options,
																						 prodClsRecordSetHolder,
																						 messageHolder)) {
						throw new RemoteException((String)messageHolder.value);
					}
					if (((RecordSet)prodClsRecordSetHolder.value).recordCount() > 0) {
						prodClsRecord = ( (RecordSet) prodClsRecordSetHolder.value).
														getRecord(
								0);
					} else {
						throw new Exception(MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {DataModel.getDefault().getCaption("PROD_CLS_CODE"),
														value.getString()}));
					}
				}

				// fillDetailRow copies the record into the current line and posts it.
				fillDetailRow(prodClsRecord);
			}

		}
	}

	private class InvPcDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataset, Column column, Variant value) {
			calcDetailValues(column);
		}

		/**
		 * A null quantity passes. A negative one is rejected unless allowNegativeQty is set; for
		 * example, −1 with the flag off raises MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2 naming QTY
		 * and 0.
		 */
		public void validate(DataSet dataset, Column column, Variant value) throws
				Exception {
			if (!value.isNull()) {
				if (!allowNegativeQty &&
						(value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {

					throw new DataSetException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[] {DataModel.getDefault().getCaption("INV_PC.QTY"), Integer.valueOf(0)}));
				}
			}
		}
	}

	private class InvPcDataSetAdjValColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataset, Column column, Variant value) {
			calcDetailValues(column);
		}
	}

	private class InvPcDeleteAction
			extends AbstractAction {
		InvPcDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"),
								 null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}
		/**
		 * Same two-pass deletion as for deduction lines: internal row ids are collected for all
		 * selected rows before any row is deleted.
		 */
		public void actionPerformed(ActionEvent e) {
			if (invPcTable.getSelectedRowCount() > 1) {
				int[] selectedRows = invPcTable.getSelectedRows();
				long[] selectedInternalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					invPcDataSet.goToRow(selectedRows[i]);
					selectedInternalRows[i] = invPcDataSet.getInternalRow();
				}
				for (long iinr : selectedInternalRows) {
					invPcDataSet.goToInternalRow(iinr);
					invPcDataSet.deleteRow();
				}
			} else {
				invPcDataSet.deleteRow();
			}

		}
	}

	private class InvPcNewAction
			extends AbstractAction {
		InvPcNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"),
								 null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}
		public void actionPerformed(ActionEvent e) {
			// Adds one empty product-class line at the end when the set is open and no remote call
			// is running.
			if (invPcDataSet.isOpen() && worker.isIdle()) {
				try {
					invPcDataSet.last();
					invPcDataSet.insertRow(false);
				} catch (DataSetException ex) {

					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(new
								ExceptionEvent(invPcDataSet, invPcTable, ex));
						return;
					} else
						throw ex;
				}
			}
		}
	}

	/**
	 * A SELL_VAL table column that showRowStatus removed for a non-shop receiver, kept together
	 * with the view index it had so it can be put back in the same place.
	 */
	private TableColumn detailSellValColumn = null;

	private int detailSellValColumnIndex = -1;

	private javax.swing.table.TableColumn ddtColumn = null;

	private int ddtColumnIndex = -1;

	private javax.swing.table.TableColumn invPcSellValColumn = null;

	private int invPcSellValColumnIndex = -1;

	private TableColumn perdSellValColumn = null;

	private int perdSellValColumnIndex = -1;

	private javax.swing.table.TableColumn invPcColumn = null;

	private int invPcColumnIndex = -1;

	/**
	 * Number of days the document-date filter covers by default; it stays -1 when the parameter is
	 * absent or not a number, which turns the default off.
	 */
	private int defaultDaysInDocFilter = -1;

	// Enables only the detail tab that matches the invoice detail type.
	private void updateDetailTabs() {
		// Tabs are switched only when the row is unmodified, when a detail type change set
		// ddtEnabled, when there is no current row, or when no detail type is chosen. While a
		// modified row keeps its detail type, the tab the user selected stays selected.
		if (!isModified() || ddtEnabled
				|| !masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()
				|| masterDataSet.isNull("INV_DTL_TYPE_DESC")) {
			// Type "SB" selects the stock-bill tab and disables the period and product-class tabs,
			// and "PD" and "PC" do the same for their own tabs; none of these branches changes the
			// deduction tab's enabled state.
			if (masterDataSet.getString("INV_DTL_TYPE").equals("SB")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), true);
			} else if (masterDataSet.getString("INV_DTL_TYPE").equals("PD")) {
				if (detailPane.getSelectedComponent() != perdPanel) {
					detailPane.setSelectedComponent(perdPanel);
				}
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), true);
			} else if (masterDataSet.getString("INV_DTL_TYPE").equals("PC")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), true);
			} else {
				// Any other detail type selects the deduction tab and disables the other three
				// detail tabs.
				detailPane.setSelectedComponent(ddtPanel);
				detailPane.setEnabledAt(detailPane.indexOfComponent(perdPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(detailPanel), false);
				detailPane.setEnabledAt(detailPane.indexOfComponent(invPcPanel), false);
			}
		}
		ddtEnabled = false;
	}

	protected boolean canModifyRow() {
		// Lines may be edited only while PROGRESS is "PG" and the invoice is neither suspended nor
		// cancelled.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean canDeleteRow() {
		// Deleting is allowed for PROGRESS "PG" or "CN" when the invoice is neither suspended nor
		// cancelled; a "CK" invoice, for example, cannot be deleted.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if (!progress.equals("PG") && !progress.equals("CN")) {
			return false;
		} else if (suspended) {
			return false;
		} else if (cancelled) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		// With a default of 7 days, the filter runs from six days ago through today. Each end is
		// set only when the filter data set has the DOC_DATE#TO_DATE or DOC_DATE#FROM_DATE column,
		// and nothing changes when the default is not positive.
		if (defaultDaysInDocFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			String column = "DOC_DATE" + "#" + "TO_DATE";
			if (filterDataSet.hasColumn(column) != null) {
				filterDataSet.setDate(column, new Date(calendar.getTimeInMillis()));
			}
			column = "DOC_DATE" + "#" + "FROM_DATE";
			if (filterDataSet.hasColumn(column) != null) {
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
				filterDataSet.setDate(column, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// Required master fields are checked in this order: receiver type, then vendee or shop as
		// the receiver type demands, then detail type and tax rate; each failure names the
		// component that holds the column.
		if (row.isNull("INV_RCVR_TYPE_DESC")) {
			throw new ColumnRequiredException(row.getColumn("INV_RCVR_TYPE_DESC"), comboBox2);
		}
		// The receiver type is read from masterDataSet rather than from row.
		String rcvrType = masterDataSet.getString("INV_RCVR_TYPE");
		if (rcvrType.equals("VE") && row.isNull("VENDEE_NUM")) {
			throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"), vendeeNumField);
		}
		if (rcvrType.equals("SH") && row.isNull("SHOP_NUM")) {
			throw new ColumnRequiredException(row.getColumn("SHOP_NUM"), shopNumField);
		}
		if (row.isNull("INV_DTL_TYPE_DESC")) {
			throw new ColumnRequiredException(row.getColumn("INV_DTL_TYPE_DESC"), comboBox3);
		}
		if (row.isNull("TAX_RATE")) {
			// The tax rate field sits on the basic info tab, so that tab is brought to the front
			// before the error is raised.
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(row.getColumn("TAX_RATE"), taxRateField);
		}
	}

	protected void validateDetail(DataSet detailDataSet, ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// The parameter hides the field of the same name, hence this.detailDataSet in the
		// comparison; the writes below go to the data set passed in.
		if (detailDataSet == this.detailDataSet) {
			// A blank unit or "*" stands for the owner, whose id is taken from the OWNER_ID topic
			// of the session context.
			if (row.isNull("STB_UNIT_NUM") || row.getString("STB_UNIT_NUM").equals("*")) {
				row.setBigDecimal("STB_UNIT_ID",
						(BigDecimal)(Consumer.getDefaultConsumer().getSession().getContext().getTopic("OWNER_ID")));
			}
			// Stock-bill lines need STB_NUM, DISC_RATE and at least one of SELL_VAL and INV_VAL;
			// the empty one is derived. With DISC_RATE 0.5, SELL_VAL 200 gives INV_VAL 100, and
			// INV_VAL 100 gives SELL_VAL 200.00.
			if (row.isNull("STB_NUM")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("STB_NUM"), detailTable);
			} else if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("DISC_RATE"), detailTable);
			} else if (row.isNull("SELL_VAL") && row.isNull("INV_VAL")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("INV_VAL"), detailTable);
			} else if (row.isNull("INV_VAL")) {
				detailDataSet.setBigDecimal("INV_VAL",
						row.getBigDecimal("SELL_VAL").multiply(row.getBigDecimal("DISC_RATE")));
			} else if (row.isNull("SELL_VAL")) {
				detailDataSet.setBigDecimal("SELL_VAL",
						new BigDecimal(row.getBigDecimal("INV_VAL").doubleValue()
								/ row.getBigDecimal("DISC_RATE").doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			// TAX is checked last, after the amounts have been derived.
			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("TAX"), detailTable);
			}
		} else if (detailDataSet == ddtDataSet) {
			// Deduction lines need a non-empty DDT_TYPE, a DDT_VAL and a TAX.
			if (row.getString("DDT_TYPE").length() == 0) {
				if (detailPane.getSelectedComponent() != ddtPanel) {
					detailPane.setSelectedComponent(ddtPanel);
				}
				throw new ColumnRequiredException(row.getColumn("DDT_TYPE"), ddtTable);
			}
			if (row.isNull("DDT_VAL")) {
				if (detailPane.getSelectedComponent() != ddtPanel) {
					detailPane.setSelectedComponent(ddtPanel);
				}
				throw new ColumnRequiredException(row.getColumn("DDT_VAL"), ddtTable);
			}
			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != ddtPanel) {
					detailPane.setSelectedComponent(ddtPanel);
				}
				throw new ColumnRequiredException(row.getColumn("TAX"), ddtTable);
			}
			// New lines are always numbered, and so are existing lines without a number, as
			// MAX_LINE_NUM plus one.
			if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
				row.setBigDecimal("LINE_NUM",
						detailDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
		} else if (detailDataSet == perdDataSet) {
			// Period lines need both dates, with FROM_DATE not after TO_DATE; equal dates are
			// allowed.
			if (row.isNull("FROM_DATE")) {
				if (detailPane.getSelectedComponent() != perdPanel) {
					detailPane.setSelectedComponent(perdPanel);
				}
				throw new ColumnRequiredException(row.getColumn("FROM_DATE"), perdTable);
			}
			if (row.isNull("TO_DATE")) {
				if (detailPane.getSelectedComponent() != perdPanel) {
					detailPane.setSelectedComponent(perdPanel);
				}
				throw new ColumnRequiredException(row.getColumn("TO_DATE"), perdTable);
			}
			if (row.getDate("FROM_DATE").after(row.getDate("TO_DATE"))) {
				if (detailPane.getSelectedComponent() != perdPanel) {
					detailPane.setSelectedComponent(perdPanel);
				}
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						row.getColumn("FROM_DATE").getCaption(), row.getColumn("TO_DATE").getCaption()));
			}
			// Reject periods that overlap any other row; the row being edited is skipped.
			DataSetView dsvTmp = detailDataSet.cloneDataSetView();
			int editRow = -1;
			// A row being inserted is not in the clone until it is posted, so then no row is skipped;
			// otherwise the cursor row is the row being edited and is skipped in the scan.
			if (!detailDataSet.isEditingNewRow()) {
				editRow = detailDataSet.getRow();
			}
			for (int i = 0; i < dsvTmp.rowCount(); ++i) {
				if (i == editRow) {
					continue;
				}
				dsvTmp.goToRow(i);
				// Together the four tests detect any shared day, endpoints included. An existing
				// period from day 1 to day 10 overlaps a new one from day 10 to day 20 but not one
				// from day 11 to day 20, and a new period that encloses an existing one is caught
				// by the last two tests.
				if (row.getDate("FROM_DATE").compareTo(dsvTmp.getDate("FROM_DATE")) >= 0
						&& row.getDate("FROM_DATE").compareTo(dsvTmp.getDate("TO_DATE")) <= 0
						|| row.getDate("TO_DATE").compareTo(dsvTmp.getDate("FROM_DATE")) >= 0
						&& row.getDate("TO_DATE").compareTo(dsvTmp.getDate("TO_DATE")) <= 0
						|| dsvTmp.getDate("FROM_DATE").compareTo(row.getDate("FROM_DATE")) >= 0
						&& dsvTmp.getDate("FROM_DATE").compareTo(row.getDate("TO_DATE")) <= 0
						|| dsvTmp.getDate("TO_DATE").compareTo(row.getDate("FROM_DATE")) >= 0
						&& dsvTmp.getDate("TO_DATE").compareTo(row.getDate("TO_DATE")) <= 0) {
					if (detailPane.getSelectedComponent() != perdPanel) {
						detailPane.setSelectedComponent(perdPanel);
					}
					throw new Exception(bundle.getString("MSG_DATES_OVERLAPPING_IS_NOT_ALLOWED"));
				}
			}
			// After the overlap check, periods follow the same DISC_RATE and amount rules as
			// stock-bill lines.
			if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != perdPanel) {
					detailPane.setSelectedComponent(perdPanel);
				}
				throw new ColumnRequiredException(row.getColumn("DISC_RATE"), perdTable);
			} else if (row.isNull("SELL_VAL") && row.isNull("INV_VAL")) {
				if (detailPane.getSelectedComponent() != perdPanel) {
					detailPane.setSelectedComponent(perdPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SELL_VAL"), perdTable);
			} else if (row.isNull("INV_VAL")) {
				detailDataSet.setBigDecimal("INV_VAL",
						row.getBigDecimal("SELL_VAL").multiply(row.getBigDecimal("DISC_RATE")));
			} else if (row.isNull("SELL_VAL")) {
				detailDataSet.setBigDecimal("SELL_VAL",
						new BigDecimal(row.getBigDecimal("INV_VAL").doubleValue()
								/ row.getBigDecimal("DISC_RATE").doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != perdPanel) {
					detailPane.setSelectedComponent(perdPanel);
				}
				throw new ColumnRequiredException(row.getColumn("TAX"), perdTable);
			}
		} else if (detailDataSet == invPcDataSet) {
			// Product-class lines need a stock-bill unit, a stock bill, a product class, a
			// DISC_RATE and one of the two amounts, checked in that order; the empty amount is
			// derived as for stock-bill lines.
			if (row.isNull("STB_UNIT_ID")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("STB_UNIT_ID"), invPcTable);
			} else if (row.isNull("STB_NUM")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("STB_NUM"), invPcTable);
			} else if (row.isNull("PROD_CLS_ID")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PROD_CLS_ID"), invPcTable);
			} else if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("DISC_RATE"), invPcTable);
			} else if (row.isNull("SELL_VAL") && row.isNull("INV_VAL")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SELL_VAL"), invPcTable);
			} else if (row.isNull("INV_VAL")) {
				detailDataSet.setBigDecimal("INV_VAL",
						row.getBigDecimal("SELL_VAL").multiply(row.getBigDecimal("DISC_RATE")));
			} else if (row.isNull("SELL_VAL")) {
				detailDataSet.setBigDecimal("SELL_VAL",
						new BigDecimal(row.getBigDecimal("INV_VAL").doubleValue()
								/ row.getBigDecimal("DISC_RATE").doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			// Prices, QTY and TAX are checked after the amounts have been derived.
			if (row.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), invPcTable);
			} else if (row.isNull("FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), invPcTable);
			} else if (row.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("QTY"), invPcTable);
			} else if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != invPcPanel) {
					detailPane.setSelectedComponent(invPcPanel);
				}
				throw new ColumnRequiredException(row.getColumn("TAX"), invPcTable);
			}
		}
	}

	private class DataSelValColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Attached to DDT_VAL of deduction lines; calcInvoiceValues then derives BILL_VAL and TAX
		 * from DDT_VAL.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			calcInvoiceValues(column);
		}
	}

	private InvoiceTypeControl invoiceTypeControl = new InvoiceTypeControl();

	/**
	 * True while the INV_TYPE listener writes the type's defaults. INV_TYPE still holds the old
	 * type at that point, and the receiver-type listener calls showRowStatus, which would
	 * otherwise reload InvoiceTypeControl from the old type.
	 */
	private boolean typeChanging = false;

	private class MasterDataSetInvTypeColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			showRowStatus();
		}
		/**
		 * If the user declines the clear prompt, the old type is put back. Otherwise
		 * InvoiceTypeControl loads the new type's defaults, which are written to receiver type,
		 * detail type and tax rate. Because the prompt has already cleared the lines, the
		 * receiver-type listener's own prompt finds no lines and does not ask again.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!confirmClearDetail(DataModel.getDefault().getCaption("INV.INV_TYPE"))) {
					value.setString(dataSet.getString("INV_TYPE"));
			}
			else {        
					invoiceTypeControl.load(value.getString(), invTypeDataSet);
					typeChanging = true;
					try {
							dataSet.setString("INV_RCVR_TYPE", invoiceTypeControl.rcvrType);
							dataSet.setString("INV_DTL_TYPE", invoiceTypeControl.dtlType);
							dataSet.setBigDecimal("TAX_RATE", invoiceTypeControl.taxRate);
					} finally {
							typeChanging = false;
					}        
			}
		}
	}

	@Override
	protected void linkDetailDataSets() {
		// After the base frame's registration, the deduction, period and product-class sets are
		// added with their new, delete and clear actions and their row count labels; of these
		// three sets, only the product-class set gets a batch action.
		super.linkDetailDataSets();

		this.detailDataSets.add(this.ddtDataSet);
		this.detailNewActions.put(this.ddtDataSet, this.ddtNewAction);
		this.detailDeleteActions.put(this.ddtDataSet, this.ddtDeleteAction);
		this.detailClearActions.put(this.ddtDataSet, this.ddtClearAction);
		this.detailRowCountLabels.put(this.ddtDataSet, this.ddtRowCountLabel);
		this.detailDataSets.add(this.perdDataSet);
		this.detailNewActions.put(this.perdDataSet, this.perdNewAction);
		this.detailDeleteActions.put(this.perdDataSet, this.perdDeleteAction);
		this.detailClearActions.put(this.perdDataSet, this.perdClearAction);
		this.detailRowCountLabels.put(this.perdDataSet, this.perdRowCountLabel);
		this.detailDataSets.add(this.invPcDataSet);
		this.detailNewActions.put(this.invPcDataSet, this.invPcNewAction);
		this.detailBatchActions.put(this.invPcDataSet, this.invPcBatchAction);
		this.detailDeleteActions.put(this.invPcDataSet, this.invPcDeleteAction);
		this.detailClearActions.put(this.invPcDataSet, this.invPcClearAction);
		this.detailRowCountLabels.put(this.invPcDataSet, this.invPcRowCountLabel);
	}

	protected Object prepareData() throws Exception {
		// The master key is UNIT_ID plus INV_NUM, and each detail set has its own key, for
		// instance LINE_NUM for deductions and the date pair for periods.
		entityClass = Invoice.class;
		keyColumns = new String[] { "UNIT_ID", "INV_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "STB_UNIT_ID",
				"STB_NUM" });
		detailKeyColumns.put(ddtDataSet, new String[] { "LINE_NUM" });
		detailKeyColumns.put(perdDataSet, new String[] { "FROM_DATE", "TO_DATE" });
		detailKeyColumns.put(invPcDataSet, new String[] { "STB_UNIT_ID", "STB_NUM",
				"PROD_CLS_ID" });
		try {
			this.defaultDaysInDocFilter = Integer
					.valueOf(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// keep the default of -1
		}

		// The array index ties each record set to prepared: 0 receiver types, 1 detail types, 2
		// booleans, 3 progress codes, 4 deduction types, 5 deduction methods, 6 invoice types, 7
		// DR_TYPE codes, 8 brands.
		Object result[] = new Object[9];
		result[0] = SysCodeHelper.getRecordSet("INV_RCVR_TYPE");
		result[1] = SysCodeHelper.getRecordSet("INV_DTL_TYPE");
		result[2] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[3] = SysCodeHelper.getRecordSet("INV_PROG");
		result[4] = SysCodeHelper.getRecordSet("DDT_TYPE");
		result[5] = SysCodeHelper.getRecordSet("DDT_MTHD");
		result[7] = SysCodeHelper.getRecordSet("DR_TYPE");
		result[8] = BrandHelper.getRecordSet();
		VariantHolder holder = new VariantHolder();
		VariantHolder locaterror = new VariantHolder();
		holder.value = new TransientRecordSet();
		InvType invTypeDelegate = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
						.newStub(InvType.class);

		// A false return from InvType.list carries a message, which becomes a RemoteException.
		if (!invTypeDelegate.list(null, holder, locaterror)) {
			throw new RemoteException((String) locaterror.value);
		}
		result[6] = (RecordSet) holder.value;
		String docNegativeQuantityAllowed = SysParameterHelper
				.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED");
		// The parameter is a pattern table, and the entry for document code "INV" decides whether
		// negative quantities are allowed; DOC_NUMBER_EDITABLE is read the same way for the
		// invoice number field.
		allowNegativeQty = BoolStr
				.getBoolean(new PatternedCodeTable(docNegativeQuantityAllowed).get(
						new String[] { "INV" }, null));

		String docNumberEditable = SysParameterHelper
				.getValue("DOC_NUMBER_EDITABLE");
		masterComponents.put(docNumberField, BoolStr
				.getBoolean(new PatternedCodeTable(docNumberEditable).get(
						new String[] { "INV" }, null)));
		// docCode selects the extended product-class columns that prepared adds and that
		// fillDetailRow and the code listener fill and clear.
		docCode = DocProductClassColumnsExtender.getFormula("INV");
		return result;
	}

	protected void prepared(Object data) {
		Object[] progData = (Object[]) data;

		// Each lookup set is loaded from the array slot prepareData gave it; slot 4 feeds
		// auxDataSet, the deduction type pick list, and slot 5 the deduction methods.
		DataSetHelper.loadFromRecordSet(rcvrTypeDataSet, (RecordSet) progData[0]);
		DataSetHelper.loadFromRecordSet(dtlTypeDataSet, (RecordSet) progData[1]);
		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) progData[2]);
		DataSetHelper.loadFromRecordSet(progDataSet, (RecordSet) progData[3]);
		DataSetHelper.loadFromRecordSet(invTypeDataSet, (RecordSet) progData[6]);
		DataSetHelper.loadFromRecordSet(drTypeDataSet, (RecordSet) progData[7]);
		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) progData[8]);
		DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) progData[4]);
		DataSetHelper.loadFromRecordSet(ddtMethodDataSet, (RecordSet) progData[5]);
		// The suspended and cancelled markers start hidden; showRowStatus shows them as they apply
		// to the current invoice.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
		// Extra product-class columns are added to invPcDataSet here, after initComponents has
		// defined and opened its own columns.
		DocProductClassColumnsExtender.extend(docCode, invPcDataSet, null, null);

		invoiceQuantityEditable = BoolStr.getBoolean(SysParameterHelper
				.getValue("INVOICE_QUANTITY_EDITABLE"));
		invPcEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("INVOICE_QUOTA_ZERO_VALUE_ENABLED"));
		// Unless INVOICE_QUANTITY_EDITABLE is set, QTY of product-class lines becomes read-only
		// and keeps the quantity copied from the record.
		if (!invoiceQuantityEditable) {
			invPcDataSet.getColumn("QTY").setEditable(false);
		}
	}

	protected void prepareConditions() {
		// The OPR_NUM, CHKR_NUM and ACCK_NUM filter conditions get a picker that opens the owner's
		// personnel dialog. Several picks give an array of PRSNL_NUM values and one pick gives a
		// single string; a dismissed dialog returns false and leaves the condition's value alone.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM",
				"CHKR_NUM", "ACCK_NUM" },
				new ConditionValuePickable() {

					public boolean pick(ConditionItem cond,
							VariantHolder<Object> value) {
						Object result = null;

						if (cond.name.equals("OPR_NUM") || cond.name.equals("CHKR_NUM")
								|| cond.name.equals("ACCK_NUM")) {
							RecordSet rs = SysOwnerPersonnelSelectDialog.select(
									InvoiceFrame.this, (BigDecimal) Consumer
											.getDefaultConsumer().getEnv("OWNER_ID"),
									"US", null, true, true);

							if (rs != null) {
								if (rs.recordCount() > 1) {
									result = new String[rs.recordCount()];

									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) result)[i] = rs.getRecord(i).getField(
												"PRSNL_NUM").getString();
									}
								} else {
									result = rs.getRecord(0).getField("PRSNL_NUM")
											.getString();
								}
							}
						}

						if (result != null) {
							value.value = result;
						}

						if (result != null) {
							return true;
						} else {
							return false;
						}
					}
				});
	}

	protected void checkPrivileges() throws Exception {
		// The four basic privileges are checked with Global.UNKNOWN_ID rather than a unit, while
		// showRowStatus checks the per-invoice workflow privileges against the row's owner.
		VariantHolder certificate = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "INVOICE_VIEW",
				Global.UNKNOWN_ID, certificate);
		canInsert = SysUserPaHelper.validate(null, "INVOICE_ADD",
				Global.UNKNOWN_ID, certificate);
		canModify = SysUserPaHelper.validate(null, "INVOICE_MODIFY",
				Global.UNKNOWN_ID, certificate);
		canDelete = SysUserPaHelper.validate(null, "INVOICE_DELETE",
				Global.UNKNOWN_ID, certificate);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no current invoice, every workflow action is disabled before the detail tabs are
		// updated.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			postAction.setEnabled(false);
			unpostAction.setEnabled(false);
		}

		updateDetailTabs();
	}

	protected void afterInsert() {
		// When quota-based invoicing is on, every new invoice starts with detail type "PC", and
		// the detail-type listener clears any other kind of line.
		if (invPcEnabled) {
			dtlTypeComboBox.setSelectedItem("PC");
			masterDataSet.setString("INV_DTL_TYPE", "PC");
		}
	}

	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);
		// The reload is skipped during the INV_TYPE listener's writes, when InvoiceTypeControl
		// already holds the new type.
		if (!this.typeChanging)
			this.invoiceTypeControl.load(masterDataSet.getString("INV_TYPE"),this.invTypeDataSet);
		boolean confirmable = false;
		boolean redoable = false;
		boolean checkable = false;
		boolean uncheckable = false;
		boolean suspendable = false;
		boolean resumable = false;
		boolean abolishable = false;
		boolean postable = false;
		boolean unpostable = false;
		VariantHolder certificate = new VariantHolder();
		BigDecimal ownerId;

		// The owner used for the privilege checks is the vendee when VENDEE_ID is set, and the
		// shop otherwise.
		if (!masterDataSet.isNull("VENDEE_ID")) {
			ownerId = masterDataSet.getBigDecimal("VENDEE_ID");
		} else {
			ownerId = masterDataSet.getBigDecimal("SHOP_ID");
		}
		boolean vendee = masterDataSet.getString("INV_RCVR_TYPE").equals("VE");
		boolean shop = masterDataSet.getString("INV_RCVR_TYPE").equals("SH");

		// Only the input for the current receiver type is editable, and only when the data set
		// allows updates; its find button and panel follow the field.
		this.vendeeNumField.setEditable(masterDataSet.isEnableUpdate() && vendee);
		this.vendeeButton.setEnabled(vendeeNumField.isEditable());
		vendeePanel.setEnabled(vendeeNumField.isEditable());
		this.shopNumField.setEditable(masterDataSet.isEnableUpdate() && shop);
		this.shopButton.setEnabled(shopNumField.isEditable());
		this.shopPanel.setEnabled(shopNumField.isEditable());

		if (shop) {
			this.shopLabel.setForeground(SystemColor.activeCaption);
			this.vendeeLabel.setForeground(SystemColor.black);

		} else if (vendee) {
			this.vendeeLabel.setForeground(SystemColor.activeCaption);
			this.shopLabel.setForeground(SystemColor.black);
		}

		this.invPcDataSet.getColumn("SELL_VAL").setVisible(1);
		this.detailDataSet.getColumn("SELL_VAL").setVisible(1);
		this.perdDataSet.getColumn("SELL_VAL").setVisible(1);

		// For shop receivers, each table is unbound and then bound again to its data set.
		if (shop) {
			this.detailTable.setDataSet(null);
			this.detailTable.setDataSet(this.detailDataSet);
			this.invPcTable.setDataSet(null);
			this.invPcTable.setDataSet(invPcDataSet);
			this.perdTable.setDataSet(null);
			this.perdTable.setDataSet(perdDataSet);
		}
		// The selling value columns are shown only for shop receivers; removed
		// columns are remembered with their positions so they can be put back.
		if (!shop) {

			// The scan runs from the last view column down and stops at the first SELL_VAL,
			// recording its index: a SELL_VAL at index 3 of 10 is stored as 3 and removed.
			for (int colId = detailTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
				TableColumn col = detailTable.getColumnModel().getColumn(colId);
				if (col.getIdentifier().equals("SELL_VAL")) {
					this.detailSellValColumn = col;
					this.detailSellValColumnIndex = colId;
					detailTable.getColumnModel().removeColumn(col);
					break;
				}
			}

			for (int colId = invPcTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
				TableColumn col = invPcTable.getColumnModel().getColumn(colId);
				if (col.getIdentifier().equals("SELL_VAL")) {
					this.invPcSellValColumn = col;
					this.invPcSellValColumnIndex = colId;
					invPcTable.getColumnModel().removeColumn(col);
					break;
				}
			}

			for (int colId = perdTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
				TableColumn col = perdTable.getColumnModel().getColumn(colId);
				if (col.getIdentifier().equals("SELL_VAL")) {
					this.perdSellValColumn = col;
					this.perdSellValColumnIndex = colId;
					perdTable.getColumnModel().removeColumn(col);
					break;
				}
			}
		} else {
			// On restore, the column is added at the end and moved back to its stored index when
			// that index is within the current column count: with 10 columns after adding, it
			// moves from index 9 back to 3. A column that is already present is not added twice.
			if (detailSellValColumn != null) {
				boolean found = false;
				for (int colId = detailTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
					TableColumn col = detailTable.getColumnModel().getColumn(colId);
					if (col.getIdentifier().equals("SELL_VAL")) {
						found = true;
						break;
					}
				}

				if (!found) {
					detailTable.getColumnModel().addColumn(detailSellValColumn);

					if (this.detailSellValColumnIndex < detailTable.getColumnModel()
							.getColumnCount()) {
						detailTable
								.getColumnModel()
								.moveColumn(
										detailTable.getColumnModel().getColumnCount() - 1,
										detailSellValColumnIndex);
					}
				}
			}

			if (invPcSellValColumn != null) {
				boolean found = false;
				for (int colId = invPcTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
					TableColumn col = invPcTable.getColumnModel().getColumn(colId);
					if (col.getIdentifier().equals("SELL_VAL")) {
						found = true;
						break;
					}
				}

				if (!found) {
					invPcTable.getColumnModel().addColumn(this.invPcSellValColumn);

					if (this.invPcSellValColumnIndex < invPcTable.getColumnModel()
							.getColumnCount()) {
						invPcTable
								.getColumnModel()
								.moveColumn(
										invPcTable.getColumnModel().getColumnCount() - 1,
										invPcSellValColumnIndex);
					}
				}
			}

			if (perdSellValColumn != null) {
				boolean found = false;
				for (int colId = perdTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
					TableColumn col = perdTable.getColumnModel().getColumn(colId);
					if (col.getIdentifier().equals("SELL_VAL")) {
						found = true;
						break;
					}
				}

				if (!found) {
					perdTable.getColumnModel().addColumn(this.perdSellValColumn);

					if (this.perdSellValColumnIndex < perdTable.getColumnModel()
							.getColumnCount()) {
						perdTable
								.getColumnModel()
								.moveColumn(
										perdTable.getColumnModel().getColumnCount() - 1,
										perdSellValColumnIndex);
					}
				}
			}
		}

		// Workflow actions are evaluated only for an unmodified row; while the row is being edited
		// every flag stays false, so all of them are disabled.
		if (!isModified()) {
			// With several invoices selected, each flag starts true and is ANDed over every row,
			// so an action is enabled only if it applies to all of them. Events are turned off and
			// masterLoading is set while the cursor moves, and the finally block restores the
			// original row.
			if (listTable.getSelectedRowCount() > 1) {
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				int row = masterDataSet.getRow();

				try {
					int[] rows = listTable.getSelectedRows();

					confirmable = true;
					redoable = true;
					checkable = true;
					uncheckable = true;
					suspendable = true;
					resumable = true;
					abolishable = true;
					postable = true;
					unpostable = true;

					for (int r : rows) {
						masterDataSet.goToRow(r);

						BigDecimal rowOwnerId;

						if (!masterDataSet.isNull("VENDEE_ID")) {
							rowOwnerId = masterDataSet.getBigDecimal("VENDEE_ID");
						} else {
							rowOwnerId = masterDataSet.getBigDecimal("SHOP_ID");
						}

						String rowProgress = masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						// Per row: confirm needs "PG", redo and check need "CN", uncheck and post
						// need "CK" and unpost needs "PS", each with the row neither suspended nor
						// cancelled. Suspend needs any progress except "PS" with neither flag set,
						// resume needs a suspended row, and abolish needs "PG", "CN" or "CK"
						// without cancellation. Every action also needs its INVOICE_ privilege for
						// the row's owner.
						confirmable = confirmable
								&& SysUserPaHelper.validate(null, "INVOICE_CONFIRM",
										rowOwnerId, certificate) && rowProgress.equals("PG")
								&& !rowSuspended && !rowCancelled;
						redoable = redoable
								&& SysUserPaHelper.validate(null, "INVOICE_REDO", rowOwnerId,
										certificate) && rowProgress.equals("CN") && !rowSuspended
								&& !rowCancelled;
						checkable = checkable
								&& SysUserPaHelper.validate(null, "INVOICE_CHECK", rowOwnerId,
										certificate) && rowProgress.equals("CN") && !rowSuspended
								&& !rowCancelled;
						uncheckable = uncheckable
								&& SysUserPaHelper.validate(null, "INVOICE_UNCHECK",
										rowOwnerId, certificate) && rowProgress.equals("CK")
								&& !rowSuspended && !rowCancelled;
						suspendable = suspendable
								&& SysUserPaHelper.validate(null, "INVOICE_SUSPEND", rowOwnerId,
										certificate) && !rowSuspended && !rowCancelled
								&& !rowProgress.equals("PS");
						resumable = resumable
								&& SysUserPaHelper.validate(null, "INVOICE_RESUME", rowOwnerId,
										certificate) && rowSuspended;
						abolishable = abolishable
								&& SysUserPaHelper.validate(null, "INVOICE_ABOLISH",
										rowOwnerId, certificate) && !rowCancelled
								&& (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress
										.equals("CK"));
						postable = postable
								&& SysUserPaHelper.validate(null, "INVOICE_POST", rowOwnerId,
										certificate) && rowProgress.equals("CK") && !rowSuspended
								&& !rowCancelled;
						unpostable = unpostable
								&& SysUserPaHelper.validate(null, "INVOICE_UNPOST", rowOwnerId,
										certificate) && rowProgress.equals("PS") && !rowSuspended
								&& !rowCancelled;
					}
				} finally {
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				// A single invoice follows the same rules as each row of a multiple selection,
				// using the owner and flags read at the top of the method.
				confirmable = SysUserPaHelper.validate(null, "INVOICE_CONFIRM",
						ownerId, certificate) && progress.equals("PG") && !suspended
						&& !cancelled;
				redoable = SysUserPaHelper.validate(null, "INVOICE_REDO", ownerId,
						certificate) && progress.equals("CN") && !suspended && !cancelled;
				checkable = SysUserPaHelper.validate(null, "INVOICE_CHECK", ownerId,
						certificate) && progress.equals("CN") && !suspended && !cancelled;
				uncheckable = SysUserPaHelper.validate(null, "INVOICE_UNCHECK",
						ownerId, certificate) && progress.equals("CK") && !suspended
						&& !cancelled;
				suspendable = SysUserPaHelper.validate(null, "INVOICE_SUSPEND",
						ownerId, certificate) && !suspended && !cancelled
						&& !progress.equals("PS");
				resumable = SysUserPaHelper.validate(null, "INVOICE_RESUME", ownerId,
						certificate) && suspended;
				abolishable = SysUserPaHelper.validate(null, "INVOICE_ABOLISH",
						ownerId, certificate) && !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"));
				postable = SysUserPaHelper.validate(null, "INVOICE_POST", ownerId,
						certificate) && progress.equals("CK") && !suspended && !cancelled;
				unpostable = SysUserPaHelper.validate(null, "INVOICE_UNPOST", ownerId,
						certificate) && progress.equals("PS") && !suspended && !cancelled;
			}
		}

		// Toggle each action first so that its listeners always see a change.
		confirmAction.setEnabled(!confirmable);
		confirmAction.setEnabled(confirmable);
		redoAction.setEnabled(!redoable);
		redoAction.setEnabled(redoable);
		checkAction.setEnabled(!checkable);
		checkAction.setEnabled(checkable);
		uncheckAction.setEnabled(!uncheckable);
		uncheckAction.setEnabled(uncheckable);
		suspendAction.setEnabled(!suspendable);
		suspendAction.setEnabled(suspendable);
		resumeAction.setEnabled(!resumable);
		resumeAction.setEnabled(resumable);
		abolishAction.setEnabled(!abolishable);
		abolishAction.setEnabled(abolishable);
		postAction.setEnabled(!postable);
		postAction.setEnabled(postable);
		unpostAction.setEnabled(!unpostable);
		unpostAction.setEnabled(unpostable);

		this.updateDetailTabs();
		// The detail type box is usable only when quota-based invoicing is off, the data set
		// allows updates and the invoice type lets the detail type change; the receiver type box
		// follows its own Alt flag.
		dtlTypeComboBox.setEnabled(!this.invPcEnabled && masterDataSet.isEnableUpdate() && this.invoiceTypeControl.dtlTypeAlt);
		rcvrTypeComboBox.setEnabled(masterDataSet.isEnableUpdate() && this.invoiceTypeControl.rcvrTypeAlt);

		// The tax rate can change only while there are no lines of any kind, because every line's
		// BILL_VAL and TAX were derived from it.
		this.taxRateField
				.setEditable(detailDataSet.rowCount() <= 0
						&& perdDataSet.rowCount() <= 0 && invPcDataSet.rowCount() <= 0 && ddtDataSet.rowCount() <= 0);
	}

	/**
	 * Counts stock-bill, period and product-class lines; deduction lines are neither counted nor
	 * cleared. With zero lines it returns true without a prompt. Otherwise Yes clears the three
	 * sets and returns true, and No returns false so the caller keeps the old value; two
	 * stock-bill lines and nothing else, for example, bring up the prompt.
	 */
	private boolean confirmClearDetail(String actionName) {
		int rc = detailDataSet.getRowCount() + perdDataSet.getRowCount() + invPcDataSet.getRowCount();

		if (rc <= 0) {
			return true;
		}

		if (JOptionPane.showConfirmDialog(this, MessageFormat.format(
				DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
				actionName), this.getTitle(), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			detailDataSet.deleteAllRows();
			perdDataSet.deleteAllRows();
			invPcDataSet.deleteAllRows();

			return true;
		}

		return false;
	}

	protected void detailBatch() {
		RecordSet recordSet;
		
		// Opens the stock-bill dialog for the master vendee in multi-select mode; a null result
		// means the dialog was dismissed, and nothing changes.
		if ((recordSet = InvoiceStockBillSelectDialog.select(this, masterDataSet.getBigDecimal("VENDEE_ID"),
				null, true, false)) != null) {
			// An empty new row is dropped rather than posted, so it cannot fail validation; any
			// other current row is posted first.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("STB_NUM")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}

			fillDetailFromRecords(recordSet);
			// Clearing stbRecord makes the next typed bill number trigger a fresh lookup.
			stbRecord=null;
		}
	}

	private void fillDetailFromRecords(RecordSet recordSet) {
		// Each chosen bill becomes one posted line with DISC_RATE 1 and SELL_VAL set to the unused
		// quota, INV_QTA − USED_QTA: 500 and 120 give 380. stbRecord holds each record in turn.
		for (int i = 0; i < recordSet.recordCount(); i++) {
			stbRecord = recordSet.getRecord(i);

			detailDataSet.insertRow(false);
			detailDataSet.setBigDecimal("STB_UNIT_ID", stbRecord.getField(
					"STB_UNIT_ID").getNumber());
			detailDataSet.setString("STB_NUM", stbRecord.getField("STB_NUM")
					.getString());
			detailDataSet.setString("DR_TYPE", stbRecord.getField("DR_TYPE")
					.getString());
			detailDataSet.setDate("FSCL_DATE", new java.sql.Date(stbRecord
					.getField("FSCL_DATE").getDate().getTime()));
			detailDataSet.setString("STB_UNIT_NUM", stbRecord.getField(
					"STB_UNIT_NUM").getString());
			detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
			detailDataSet.setBigDecimal("SELL_VAL", stbRecord.getField(
					"INV_QTA").getNumber().subtract(
					stbRecord.getField("USED_QTA").getNumber()));
			detailDataSet.post();
		}
	}

	private void fillDetailRow(Record stbRecord) {
		// Copies one product-class record into the current product-class line and posts it; the
		// parameter hides the stbRecord field, and callers pass product-class records.
		invPcDataSet.setBigDecimal("STB_UNIT_ID", stbRecord.getField(
				"STB_UNIT_ID").getNumber());
		invPcDataSet.setString("STB_UNIT_NUM", stbRecord.getField(
				"STB_UNIT_NUM").getString());
		invPcDataSet.setString("STB_NUM", stbRecord.getField("STB_NUM")
				.getString());
		invPcDataSet.setString("DR_TYPE", stbRecord.getField("DR_TYPE")
				.getString());
		invPcDataSet.setDate("FSCL_DATE", new java.sql.Date(stbRecord.getField(
				"FSCL_DATE").getDate().getTime()));
		invPcDataSet.setString("PROD_NAME", stbRecord.getField("PROD_NAME").getString());
		DocProductClassColumnsExtender.fillInExtendedColumnValues(docCode, invPcDataSet, stbRecord);
		invPcDataSet.setString("BRAND_ID", stbRecord.getField("BRAND_ID").getString());
		invPcDataSet.setBigDecimal("UNIT_PRICE", stbRecord.getField(
				"UNIT_PRICE").getNumber());
		invPcDataSet.setBigDecimal("DISC_RATE", stbRecord.getField("DISC_RATE")
				.getNumber());
		invPcDataSet.setBigDecimal("FNL_PRICE", stbRecord.getField("FNL_PRICE")
				.getNumber());
		// QTY comes from NET_QTY, and INV_VAL, set afterwards, from NET_VAL, so the record's net
		// value is what remains in INV_VAL.
		invPcDataSet.setBigDecimal("QTY", stbRecord.getField("NET_QTY")
				.getNumber());
		invPcDataSet.setBigDecimal("INV_VAL", stbRecord.getField("NET_VAL")
				.getNumber());
		// When part of the value has been used, BILL_VAL is the remaining tax-free value: VAL and
		// USED_VAL are each divided by 1 + TAX_RATE and rounded to two places before subtracting,
		// and TAX is BILL_VAL × TAX_RATE. VAL 234, USED_VAL 117 and TAX_RATE 0.17 give 200.00 −
		// 100.00 = 100.00 and TAX 17.00.
		if (stbRecord.getField("USED_VAL").getNumber().compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal TempVal = stbRecord.getField("VAL").getNumber();
			BigDecimal UsedVal = stbRecord.getField("USED_VAL").getNumber();
			// Strip the tax from both gross values
			TempVal = new BigDecimal(TempVal.doubleValue()
					/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1))
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			UsedVal = new BigDecimal(UsedVal.doubleValue()
					/ (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1))
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			invPcDataSet.setBigDecimal("BILL_VAL", TempVal.subtract(UsedVal));

			invPcDataSet.setBigDecimal("TAX", invPcDataSet.getBigDecimal(
					"BILL_VAL").multiply(
					masterDataSet.getBigDecimal("TAX_RATE")));
		}

		// PROD_CLS_ID and PROD_CLS_CODE are written last, just before the post that runs
		// validateDetail.
		invPcDataSet.setBigDecimal("PROD_CLS_ID", stbRecord.getField(
				"PROD_CLS_ID").getNumber());
		invPcDataSet.setString("PROD_CLS_CODE", stbRecord.getField(
				"PROD_CLS_CODE").getString());
		invPcDataSet.post();

		stbRecord = null;
	}

	// Calls the Invoice service method matching the action, once per selected row
	private void runAction(final Action action) {
		// The selection and the current internal row are captured on the calling thread before the
		// worker starts; rows is created only for a multiple selection, and the worker fills it
		// with internal row ids.
		final int[] selectedRows = listTable.getSelectedRows();
		final long internalRow = masterDataSet.getInternalRow();
		final long[] rows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;

		worker.setWorker(
			new WireWorker.Worker() {
				public Object work() throws Throwable {
					String methodName = "";

					// The action's class selects the Invoice method name; the base frame's
					// CloseAction maps to "close".
					if (action instanceof InvoiceFrame.ConfirmAction) {
						methodName = "confirm";
					} else if (action instanceof InvoiceFrame.RedoAction) {
						methodName = "redo";
					} else if (action instanceof InvoiceFrame.CheckAction) {
						methodName = "check";
					} else if (action instanceof InvoiceFrame.UncheckAction) {
						methodName = "uncheck";
					} else if (action instanceof InvoiceFrame.SuspendAction) {
						methodName = "suspend";
					} else if (action instanceof InvoiceFrame.ResumeAction) {
						methodName = "resume";
					} else if (action instanceof InvoiceFrame.AbolishAction) {
						methodName = "abolish";
					} else if (action instanceof InvoiceFrame.PostAction) {
						methodName = "post";
					} else if (action instanceof InvoiceFrame.UnpostAction) {
						methodName = "unpost";
					} else if (action instanceof MasterDetailFrame.CloseAction) {
						methodName = "close";
					}

					// Each of these Invoice methods takes the key, a holder for the returned
					// record sets and a message holder, and returns a Boolean.
					Method m = Invoice.class.getMethod(methodName, new Class[] {
							Object.class, VariantHolder.class,
							VariantHolder.class });
					VariantHolder ackMsg = new VariantHolder();
					VariantHolder recSets = new VariantHolder();
					Invoice invoice = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(Invoice.class);

					// For a multiple selection, the cursor visits each selected row with events
					// off, builds that row's key and calls the method. The first false result
					// throws with the service message and stops the loop, and the finally block
					// puts the cursor back on the row that was current.
					if (rows != null) {
						boolean oldMasterLoading = masterLoading;

						masterLoading = true;

						masterDataSet.enableDataSetEvents(false);

						Object[] ret = new Object[rows.length];

						try {
							for (int i = 0; i < rows.length; i++) {
								masterDataSet.goToRow(selectedRows[i]);
								rows[i] = masterDataSet.getInternalRow();

								// The holder is preloaded with an array of five record sets, the
								// first an empty transient set, for the service to fill.
								RecordSet[] recordSets = new RecordSet[5];
								recordSets[0] = new TransientRecordSet();
								recSets.value = recordSets;

								Boolean b = (Boolean) m.invoke(invoice,
										new Object[] {
											buildKey(),
											recSets,
											ackMsg });

								if (b.booleanValue()) {
									ret[i] = recSets.value;
								} else {
									throw new RemoteException((String) ackMsg.value);
								}
							}
						} finally {
							masterDataSet.goToInternalRow(internalRow);

							masterLoading = oldMasterLoading;

							masterDataSet.enableDataSetEvents(true);
						}

						return ret;
					} else {
						RecordSet[] recordSets = new RecordSet[5];
						recordSets[0] = new TransientRecordSet();
						recSets.value = recordSets;

						Boolean b = (Boolean) m.invoke(invoice,
								new Object[] { buildKey(), recSets,
										ackMsg });

						if (b.booleanValue()) {
							return recSets.value;
						} else {
							throw new RemoteException((String) ackMsg.value);
						}
					}
				}
			});
		worker.setHook(
			new WireWorker.Hook() {
				// The hook removes itself, reloads each affected row from its result by the
				// internal row id recorded in work, and then refreshes the action and tab state
				// through showStatus.
				public void hook(Object retVal) {
					worker.setHook(null);

					if (rows != null) {
						boolean oldMasterLoading = masterLoading;

						masterLoading = true;

						masterDataSet.enableDataSetEvents(false);

						try {
							for (int i = 0; i < rows.length; i++) {
								masterDataSet.goToInternalRow(rows[i]);
								loadEntity(((RecordSet[]) ((Object[]) retVal)[i]));
							}
						} finally {
							masterDataSet.goToInternalRow(internalRow);

							masterLoading = oldMasterLoading;

							masterDataSet.enableDataSetEvents(true);
						}
					} else {
						loadEntity(((RecordSet[]) retVal));
					}

					showStatus();
				}
			});
		// Starts the worker; the new-line and batch actions check worker.isIdle() and do nothing
		// while it runs.
		worker.start();
	}

	public InvoiceFrame() {
		setBounds(0, 0, 800, 0x258);

		// A failure while building the components is only printed, and the frame is still packed.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// The edit listener presets the invoice type on insert, and the mouse listeners open stock
		// documents from the two line tables.
		masterDataSet.addEditListener(new MasterDataSetEditListener());

		detailTable.addMouseListener(new ListTableMouseListener());

		invPcTable.addMouseListener(new ListTableMouseListener());
	}

	/*embedded class*/
	private class DataSetStbNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Opens the stock-bill dialog for the master vendee in single-select mode and caches the
		 * chosen bill in stbRecord, so the change listener that follows needs no lookup; a
		 * dismissed dialog returns null.
		 */
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet supplierStbRecordSet = InvoiceStockBillSelectDialog.
					select(InvoiceFrame.this, masterDataSet.getBigDecimal("VENDEE_ID"), (ConditionTree)null, false, false);
			if (null != supplierStbRecordSet) {
				stbRecord = supplierStbRecordSet.getRecord(0);
				// 16: string variant type
				Variant variant = new Variant(16);
				variant.setString(stbRecord.getField("STB_NUM").getString());
				return variant;
			}
			return null;
		}
	}

	private class DataSetStbUnitNumColumnChangeListener extends ColumnChangeAdapter {
    
		/**
		 * A blank code or the owner's own unit code resets the row to the owner unit
		 * and null the entered value, so the owner unit is never stored as an explicit choice.
		 */
		public void validate(DataSet dataset, Column column, Variant value) throws
		Exception {
			// The code is trimmed before it is compared with the owner code.
			String unitCode = value.getString().toString().trim();
			BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
					getEnv("OWNER_ID");
			if ((unitCode.length() == 0) ||
					unitCode.equals(Consumer.getDefaultConsumer().getEnv("OWNER_CODE"))) {
				value.setNull(1);
				dataset.setBigDecimal("STB_UNIT_ID", ownerId);
				dataset.setString("STB_UNIT_NUM", (String)Consumer.getDefaultConsumer().
													getEnv("OWNER_CODE"));
				return;
			}
			Record unitMasterRecord = null;
			// SysUnitHelper.get is called with null in the unit-type position that the vendee and
			// shop lookups fill; a false return raises its message.
			if (null == unitMasterRecord ||
					!unitMasterRecord.getField("UNIT_NUM").getString().equals(unitCode)) {
				VariantHolder unitRecordSetHolder = new VariantHolder();
				unitRecordSetHolder.value = new TransientRecordSet();
				VariantHolder messageHolder = new VariantHolder();
				if (!SysUnitHelper.get(ownerId, value.toString(), null, true,
															 InvoiceFrame.this, unitRecordSetHolder,
															 messageHolder)) {
					throw new Exception((String)messageHolder.value);
				}
				unitMasterRecord =
						((RecordSet)unitRecordSetHolder.value).getRecord(0);
				// The column keeps the unit's own UNIT_NUM, and the row takes the unit's UNIT_ID.
				value.setString(unitMasterRecord.getField("UNIT_NUM").getString());
			}
			dataset.setBigDecimal("STB_UNIT_ID", unitMasterRecord.getField("UNIT_ID").getNumber());
			dataset.setString("STB_UNIT_NUM", unitMasterRecord.getField("UNIT_NUM").getString());
		}
	}  

}
