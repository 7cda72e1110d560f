/*
 * Edits sales plan documents: the master row holds the plan number, name, date range, totals and
 * workflow progress, and each detail row holds a product with wholesale and retail unit price,
 * quantity and value. Product, class, color and edition cells are filled through select dialogs or
 * server lookups, which hand the chosen record to the column validate listeners through the
 * current*Record fields. Unit prices come from remote pricing stubs, cached per product class, and
 * values are recomputed when a price or quantity changes. prepareData fetches lookup data that
 * prepared loads, and workflow actions call the remote plan stub by reflection on a worker.
 */
package com.jalratro.crosslink.product.assess.client;

import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.assess.intf.ProductSalesPlan;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProductSalesPlanFrame extends MasterDetailFrame {

	private JdbLabel oprNumLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField pspNumField;
	private JLabel pspNumLabel;
	private JLabel fromDateLabel;
	private JdbDatePicker fromDatePicker;
	private JLabel toDateLabel;
	private JdbDatePicker toDatePicker;
	private JPanel basicPanel;
	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea = new JdbTextArea();
	private JdbTextField ttlWsValField;
	private JdbTextField ttlWsQtyField;
	private JdbTextField ttlRtValField;
	private JdbTextField ttlRtQtyField;
	private JdbTextField ttlWsFinValField;
	private JdbTextField ttlWsFinQtyField;
	private JdbTextField ttlRtFinValField;
	private JdbTextField ttlRtFinQtyField;
	private JLabel ttlWsValLabel;
	private JLabel ttlWsQtyLabel;
	private JLabel ttlRtValLabel;
	private JLabel ttlRtQtyLabel;
	private JLabel ttlWsFinValLabel;
	private JLabel ttlWsFinQtyLabel;
	private JLabel ttlRtFinValLabel;
	private JLabel ttlRtFinQtyLabel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JdbLabel assrNameLabel;
	private JdbTextField asTimeField;
	private JLabel asTimeLabel;
	private JLabel chkrLabel;
	private JdbLabel chkrNameLabel;
	private JLabel oprLabel;
	private JdbLabel oprNameLabel;
	private JPanel basicFillerPanel;
	private JPanel footerEastPanel;
	private JPanel footerWestPanel;
	private JdbLabel progressDescLabel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem unassessMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JCheckBox assistInputCheck;
	private JCheckBox assistInfoCheck;
	/**
	 * Selected means the detail table shows spreadDataSet instead of detailDataSet;
	 * sendAssistEvent and both navigation listeners read it to choose whose current row is
	 * reported. buildLayout replaces this instance with the box that carries the spread action
	 * listener.
	 */
	private JCheckBox spreadCheck = new JCheckBox();
	private PssInfoPanel pssInfoPanel;
	private JPanel assistPanel;
	private ProductInputPanel productInputPanel;
	private JMenuItem assessMenuItem;
	private JMenuItem suspendMenuItem;
	/**
	 * Lookup sets filled in prepared from the records fetched by prepareData; the pick-list
	 * columns built in buildLayout read from them, e.g. PROGRESS_DESC shows the progressCodeSet
	 * DESCRIPTION whose CODE equals PROGRESS, and booleanCodeSet serves the effective, suspended
	 * and cancelled descriptions.
	 */
	private StorageDataSet booleanCodeSet;
	private StorageDataSet progressCodeSet;
	private StorageDataSet colorSet;
	private StorageDataSet specSet;
	/**
	 * Pivot view over detailDataSet used while spreadCheck is selected; it is created empty in
	 * buildLayout and receives its key and value columns only in prepared, so switching to it
	 * before prepared has run would show an unconfigured view.
	 */
	private TdDataSet spreadDataSet;
	private StorageDataSet editionSet;
	private JLabel pspNameLabel;
	private JdbTextField pspNameField;
	private JLabel assrLabel;

	/**
	 * Gives both assist panels the same unit scope and the unit of the current master row; it is
	 * called whenever either assist panel becomes visible.
	 */
	private void refreshAssistUnit()
	{
		// The scope is built only while it is empty: the owner company and its warehouses, taken
		// from the OWNER_ID environment value, are added and refreshed, so later calls skip this
		// block.
		if(pssInfoPanel.getUnitScope().recordCount() <= 0)
		{
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			pssInfoPanel.clearUnitScope();
			pssInfoPanel.addCompany(ownerId);
			pssInfoPanel.addWarehouses(ownerId);
			pssInfoPanel.refreshUnitScope();
			// The input panel receives the scope just built on the info panel and refreshes its
			// own view of it, so both panels work over the same units.
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
		}
		// An empty master set with no row being inserted has no unit to report; a new row gets
		// UNIT_ID from MasterDataSetEditListener.inserted, so it passes this check right after
		// insertion.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("UNIT_ID"))
		{
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("UNIT_ID"));
			productInputPanel.setUnitId(masterDataSet.getBigDecimal("UNIT_ID"));
		}
	}

	/**
	 * Pushes the identity of the current detail row to the info panel, and only while the info
	 * check box is selected.
	 */
	private void sendAssistEvent()
	{
		if (assistInfoCheck.isSelected())
		{
			HashMap data = new HashMap();

			// In spread mode one grid row stands for a product class, color and edition across all
			// spec numbers, so those three keys are sent; in plain mode the row is a single
			// product and PROD_ID is sent instead.
			if (spreadCheck.isSelected())
			{
				data.put("PROD_CLS_ID", spreadDataSet.getBigDecimal("PROD_CLS_ID"));
				data.put("COLOR_ID", spreadDataSet.getBigDecimal("COLOR_ID"));
				data.put("EDITION", spreadDataSet.getString("EDITION"));
			}
			else
			{
				data.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			pssInfoPanel.sendEvent(data);
		}
	}

    /**
     * Builds the layout, then wires master insert defaults and the product input panel.
     * buildLayout must run first because productInputPanel, detailTable and the data set columns
     * exist only after it; an exception there is printed and construction continues.
     */
    public ProductSalesPlanFrame() {
		super();
		this.setBounds(0, 0, 600, 660);
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		masterDataSet.addEditListener(new MasterDataSetEditListener());
		
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, "WS_QTY");
		
		// Merges product rows from the input panel into detailDataSet. Each incoming PROD_CODE is
		// located in the detail set: a match is updated according to the panel's accumulate or
		// overwrite mode, or rejected when neither is on, and a miss inserts a new row. WS_QTY and
		// RT_QTY both receive the incoming quantity.
		productInputPanel.listener = new ProductInputListener() {
			
			public void input(RecordSet recordSet)
			{
				if (!detailTable.isEditable())
					return;
					
				// The open cell editor is stopped and the grid's current set posted before
				// searching, so a half-typed row is committed, or its validation error raised,
				// before rows are located and inserted.
				if (detailTable.isEditing())
					detailTable.getCellEditor().stopCellEditing();

				detailTable.getDataSet().post();

				// Reusable lookup key holding only PROD_CODE; it is refilled for each incoming
				// record and passed to locate, which finds the first detail row with that code.
				DataRow key = new DataRow(detailDataSet, "PROD_CODE");
				
				// a means add to the existing quantities, o means replace them; both are read once
				// so the whole batch uses the same mode.
				boolean a = productInputPanel.isAccumulative(), o = productInputPanel.isOverwrite();
				
				for (int i = 0; i < recordSet.recordCount(); i++)
				{
					// Parked in currentProductRecord so the PROD_CODE validate listener can use
					// this record instead of asking the server again.
					currentProductRecord = recordSet.getRecord(i);
					String prodCode = currentProductRecord.getField("PROD_CODE")
							.getString();
					BigDecimal qty = currentProductRecord.getField("QTY").getNumber();
					boolean append = false;

					key.setString("PROD_CODE", prodCode);

					if (detailDataSet.locate(key, Locate.FIRST))
					{
						// A product already in the plan with neither mode set aborts the rest of
						// the batch with an already-exists message; records merged before it
						// remain in the set.
						if (!a && !o)
							throw new DataSetException(
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_OBJECT_HAS_EXISTED"),
													DataModel
															.getDefault()
															.getCaption(
																	"PRODUCT.PROD_CODE"),
													prodCode));
						append = true;
						detailDataSet.editRow();
						// Example: an existing row with WS_QTY 3 and incoming QTY 2 becomes 5 when
						// accumulating and 2 when overwriting; RT_QTY follows the same rule with
						// its own existing value.
						detailDataSet.setBigDecimal("WS_QTY", a ? detailDataSet.getBigDecimal("WS_QTY").add(qty) : qty);
						detailDataSet.setBigDecimal("RT_QTY", a ? detailDataSet.getBigDecimal("RT_QTY").add(qty) : qty);
						detailDataSet.post();
						// Cleared because no PROD_CODE is set on this path, so the record must not
						// reach the next validate call; goToRow on the current row then keeps the
						// position on the updated row.
						currentProductRecord = null;
						detailDataSet.goToRow(detailDataSet.getRow());
					}
					if (!append)
					{
						BigDecimal[] unitPrice = null;
						
						// In spread mode, when the grid's current row has the same product class
						// as the incoming product, its prices are copied instead of fetched, so a
						// product added next to an edited class row keeps that row's prices.
						if (detailTable.getDataSet() == spreadDataSet && spreadDataSet.getBigDecimal("PROD_CLS_ID").equals(currentProductRecord.getField("PROD_CLS_ID").getNumber()))
						{
							// reuse the prices of the current spread row of the same product class
							unitPrice = new BigDecimal[]
							{
								spreadDataSet.getBigDecimal("WS_UNIT_PRICE"),
								spreadDataSet.getBigDecimal("RT_UNIT_PRICE")
							};
						}
						// insertRow(false) inserts the new row after the current one rather than
						// before it.
						detailDataSet.insertRow(false);
						// Set again just before PROD_CODE because the PROD_CODE validate listener
						// consumes and clears it; with the record present the listener fills
						// product, class, color, spec and edition columns without a server lookup.
						currentProductRecord = recordSet.getRecord(i);
						detailDataSet.setString("PROD_CODE", prodCode);
						if (unitPrice != null)
						{
							detailDataSet.setBigDecimal("WS_UNIT_PRICE", unitPrice[0]);
							detailDataSet.setBigDecimal("RT_UNIT_PRICE", unitPrice[1]);
						}
						else if (detailTable.getDataSet() == spreadDataSet)
						{
							try
							{
								loadUnitPrices(detailDataSet);
							} 
							catch (Exception e)
							{
								// Pricing failures are rethrown as DataSetException carrying only
								// the original message.
								throw new DataSetException(e.getMessage());
							}
						}
							
						detailDataSet.setBigDecimal("WS_QTY", qty);
						detailDataSet.setBigDecimal("RT_QTY", qty);
						detailDataSet.post();
					}
				}
			}
		};
	}
	

	/**
	 * Defines the master and detail columns and opens both sets, then lays out the master form,
	 * the Basic and Remarks tabs, the toolbar check boxes, the assist panels, the workflow menu
	 * items, the footer labels and the detail summary. spreadDataSet is only created here;
	 * prepared configures it.
	 */
	private void buildLayout() throws Exception {
		StorageDataSet dataSet = masterDataSet;
		this.booleanCodeSet = new StorageDataSet();
		this.progressCodeSet = new StorageDataSet();
		this.editionSet = new StorageDataSet();

		// Each column is bound to a model name with setModel; the rest of the frame refers to it
		// by the part after the dot, e.g. PSP.UNIT_ID is read as UNIT_ID.
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("PSP.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column pspNumColumn = new Column();
		pspNumColumn.setModel("PSP.PSP_NUM");

		Column pspNameColumn = new Column();
		pspNameColumn.setModel("PSP.PSP_NAME");

		Column docDateColumn = new Column();
		docDateColumn.setModel("PSP.DOC_DATE");

		Column fromDateColumn = new Column();
		fromDateColumn.setModel("PSP.FROM_DATE");

		Column toDateColumn = new Column();
		toDateColumn.setModel("PSP.TO_DATE");

		Column ttlWsQtyColumn = new Column();
		ttlWsQtyColumn.setModel("PSP.TTL_WS_QTY");

		Column ttlWsValColumn = new Column();
		ttlWsValColumn.setModel("PSP.TTL_WS_VAL");

		Column ttlRtQtyColumn = new Column();
		ttlRtQtyColumn.setModel("PSP.TTL_RT_QTY");

		Column ttlRtValColumn = new Column();
		ttlRtValColumn.setModel("PSP.TTL_RT_VAL");

		Column ttlWsFinQtyColumn = new Column();
		ttlWsFinQtyColumn.setModel("PSP.TTL_WS_FIN_QTY");

		Column ttlWsFinValColumn = new Column();
		ttlWsFinValColumn.setModel("PSP.TTL_WS_FIN_VAL");

		Column ttlRtFinQtyColumn = new Column();
		ttlRtFinQtyColumn.setModel("PSP.TTL_RT_FIN_QTY");

		Column ttlRtFinValColumn = new Column();
		ttlRtFinValColumn.setModel("PSP.TTL_RT_FIN_VAL");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("PSP.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("PSP.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("PSP.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("PSP.CHK_TIME");

		Column assrIdColumn = new Column();
		assrIdColumn.setVisible(0);
		assrIdColumn.setModel("PSP.ASSR_ID");

		Column assrNumColumn = new Column();
		assrNumColumn.setModel("ASSR.ASSR_NUM");

		Column assrNameColumn = new Column();
		assrNameColumn.setModel("ASSR.ASSR_NAME");

		Column asTimeColumn = new Column();
		asTimeColumn.setModel("PSP.AS_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("PSP.EFFECTIVE");

		// EFFECTIVE_DESC is looked up through booleanCodeSet: the row whose CODE equals EFFECTIVE
		// supplies its DESCRIPTION. SUSPENDED_DESC and CANCELLED_DESC below use the same set,
		// while PROGRESS_DESC uses progressCodeSet.
		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(
				this.booleanCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDescColumn.setCalcType(3);
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("PSP.PROGRESS");

		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(
				this.progressCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("PSP.SUSPENDED");

		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(
				this.booleanCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
				"DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("PSP.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(
				this.booleanCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
				"DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("PSP.REMARKS");

		// Columns are set and the set opened here so the form fields created below can bind to
		// them by column name.
		dataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn,
				unitNameColumn, pspNumColumn, pspNameColumn, docDateColumn,
				fromDateColumn, toDateColumn, ttlWsQtyColumn, ttlWsValColumn,
				ttlRtQtyColumn, ttlRtValColumn, ttlWsFinQtyColumn,
				ttlWsFinValColumn, ttlRtFinQtyColumn, ttlRtFinValColumn,
				oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn,
				chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
				assrIdColumn, assrNumColumn, assrNameColumn, asTimeColumn,
				effectiveColumn, effectiveDescColumn, progressColumn,
				progressDescColumn, suspendedColumn, suspendedDescColumn,
				cancelledColumn, cancelledDescColumn, remarksColumn });
		dataSet.open();

		this.colorSet = new StorageDataSet();
		this.specSet = new StorageDataSet();

		// Detail columns. PROD_CODE, PROD_CLS_CODE, COLOR_CODE and EDITION are custom-editable
		// through select dialogs that park the chosen record; PROD_CODE, PROD_CLS_CODE and
		// COLOR_ID carry validate listeners that copy the related columns into the row.
		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PRODUCT.PROD_ID");

		Column prodCodeColumn = new Column();
		prodCodeColumn.setCustomEditable(true);
		prodCodeColumn
				.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		prodCodeColumn
				.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		prodCodeColumn.setHeaderForeground(SystemColor.activeCaption);

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodNameColumn = new Column();
		prodNameColumn.setEditable(false);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setVisible(0);
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column qtyDigitColumn = new Column();
		qtyDigitColumn.setVisible(0);
		qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

		Column colorIdColumn = new Column();
		colorIdColumn
				.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");

		// COLOR_CODE and COLOR_NAME display the colorSet row whose COLOR_ID matches the detail
		// row's COLOR_ID; SPEC_CODE, SPEC_NUM and SPEC_NAME below are looked up from specSet by
		// SPEC_ID the same way.
		Column colorCodeColumn = new Column();
		colorCodeColumn.setCustomEditable(true);
		colorCodeColumn
				.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		colorCodeColumn.setCalcType(3);
		colorCodeColumn.setPickList(new PickListDescriptor(this.colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column colorNameColumn = new Column();
		colorNameColumn.setEditable(false);
		colorNameColumn.setCalcType(3);
		colorNameColumn.setPickList(new PickListDescriptor(this.colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("PROD_CLS.SPEC_ID");

		Column specCodeColumn = new Column();
		specCodeColumn.setPickList(new PickListDescriptor(this.specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		specCodeColumn.setModel("SPEC.SPEC_CODE");

		Column specNumColumn = new Column();
		specNumColumn.setCalcType(3);
		specNumColumn.setPickList(new PickListDescriptor(this.specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumColumn.setVisible(0);
		specNumColumn.setModel("SPEC.SPEC_NUM");

		Column specNameColumn = new Column();
		specNameColumn.setEditable(false);
		specNameColumn.setCalcType(3);
		specNameColumn.setPickList(new PickListDescriptor(this.specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");

		// EDITION is hidden and edited through EditionInProductSelectDialog; EDITION_DESC shows
		// its description from editionSet, matched on CODE.
		Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setCustomEditable(true);
		editionColumn
				.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		editionColumn.setVisible(0);

		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDescColumn.setEditable(false);
		editionDescColumn
				.setPickList(new PickListDescriptor(this.editionSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EDITION" }, "DESCRIPTION", true));

		// Changing a unit price or a quantity recomputes the matching value column through
		// calcWsVal or calcRtVal; the value columns themselves are read-only.
		Column wsUnitPriceColumn = new Column();
		wsUnitPriceColumn
				.addColumnChangeListener(new DetailDataSetWsUnitPriceColumnChangeListener());
		wsUnitPriceColumn.setModel("PSP_DTL.WS_UNIT_PRICE");

		wsUnitPriceColumn.setHeaderForeground(SystemColor.activeCaption);

		// WS_QTY, like RT_QTY, also has a validate hook that rounds input to the row's QTY_DIGIT
		// decimals before it is stored.
		Column wsQtyColumn = new Column();
		wsQtyColumn
				.addColumnChangeListener(new DetailDataSetWsQtyColumnChangeListener());
		wsQtyColumn.setModel("PSP_DTL.WS_QTY");

		wsQtyColumn.setHeaderForeground(SystemColor.activeCaption);

		Column wsValColumn = new Column();
		wsValColumn.setEditable(false);
		wsValColumn.setModel("PSP_DTL.WS_VAL");

		Column rtUnitPriceColumn = new Column();
		rtUnitPriceColumn
				.addColumnChangeListener(new DetailDataSetRtUnitPriceColumnChangeListener());
		rtUnitPriceColumn.setModel("PSP_DTL.RT_UNIT_PRICE");

		rtUnitPriceColumn.setHeaderForeground(SystemColor.activeCaption);

		Column rtQtyColumn = new Column();
		rtQtyColumn
				.addColumnChangeListener(new DetailDataSetRtQtyColumnChangeListener());
		rtQtyColumn.setModel("PSP_DTL.RT_QTY");

		rtQtyColumn.setHeaderForeground(SystemColor.activeCaption);

		Column rtValColumn = new Column();
		rtValColumn.setEditable(false);
		rtValColumn.setModel("PSP_DTL.RT_VAL");

		Column wsFinQtyColumn = new Column();
		wsFinQtyColumn.setEditable(false);
		wsFinQtyColumn.setModel("PSP_DTL.WS_FIN_QTY");

		Column wsFinValColumn = new Column();
		wsFinValColumn.setEditable(false);
		wsFinValColumn.setModel("PSP_DTL.WS_FIN_VAL");

		Column rtFinQtyColumn = new Column();
		rtFinQtyColumn.setEditable(false);
		rtFinQtyColumn.setModel("PSP_DTL.RT_FIN_QTY");

		Column rtFinValColumn = new Column();
		rtFinValColumn.setEditable(false);
		rtFinValColumn.setModel("PSP_DTL.RT_FIN_VAL");

		Column detailRemarksColumn = new Column();
		detailRemarksColumn.setModel("PSP_DTL.REMARKS");

		// Aggregate columns: an AggDescriptor with no grouping columns sums WS_QTY, WS_VAL, RT_QTY
		// and RT_VAL over all detail rows, and setColumnName gives each sum its own name so the
		// summary labels at the end bind to WS_QTY_SUM and the others.
		Column wsQtySumColumn = new Column();
		wsQtySumColumn.setModel("PSP_DTL.WS_QTY");
		wsQtySumColumn.setColumnName("WS_QTY_SUM");
		wsQtySumColumn.setAgg(new AggDescriptor(null, "WS_QTY",
				new SumAggOperator()));
		wsQtySumColumn.setCalcType(2);

		Column wsValSumColumn = new Column();
		wsValSumColumn.setModel("PSP_DTL.WS_VAL");
		wsValSumColumn.setColumnName("WS_VAL_SUM");
		wsValSumColumn.setAgg(new AggDescriptor(null, "WS_VAL",
				new SumAggOperator()));
		wsValSumColumn.setCalcType(2);

		Column rtQtySumColumn = new Column();
		rtQtySumColumn.setModel("PSP_DTL.RT_QTY");
		rtQtySumColumn.setColumnName("RT_QTY_SUM");
		rtQtySumColumn.setAgg(new AggDescriptor(null, "RT_QTY",
				new SumAggOperator()));
		rtQtySumColumn.setCalcType(2);

		Column rtValSumColumn = new Column();
		rtValSumColumn.setModel("PSP_DTL.RT_VAL");
		rtValSumColumn.setColumnName("RT_VAL_SUM");
		rtValSumColumn.setAgg(new AggDescriptor(null, "RT_VAL",
				new SumAggOperator()));
		rtValSumColumn.setCalcType(2);

		detailDataSet.setColumns(new Column[] { prodIdColumn, prodCodeColumn,
				prodClsIdColumn, prodClsCodeColumn, prodNameColumn,
				specGrpIdColumn, qtyDigitColumn, colorIdColumn,
				colorCodeColumn, colorNameColumn, specIdColumn, specCodeColumn,
				specNumColumn, specNameColumn, editionColumn, editionDescColumn,
				wsUnitPriceColumn, wsQtyColumn, wsValColumn, rtUnitPriceColumn,
				rtQtyColumn, rtValColumn, wsFinQtyColumn, wsFinValColumn,
				rtFinQtyColumn, rtFinValColumn, detailRemarksColumn,
				wsQtySumColumn, wsValSumColumn, rtQtySumColumn, rtValSumColumn });
		detailDataSet.open();
		// Navigating detailDataSet reports the product to the info panel only outside spread mode;
		// DetailTdDataSetNavigationListener does the same for spread mode.
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

		this.spreadDataSet = new TdDataSet();
		this.spreadDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		this.spreadDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

		// Sizes are in row-height units: the list table is 12 by 10 rows and the detail table 32
		// by 15, so both scale with the table font.
		this.mainPane.setResizeWeight(0.5D);
		this.setTitle(DataModel.getDefault().getCaption("PSP"));
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
		this.detailTablePane.setPreferredSize(new Dimension(
				this.detailTable.getRowHeight() * 32, this.detailTable
						.getRowHeight() * 15));
		this.formPane.setResizeWeight(0.0D);

		// The 5-pixel entries are gutters between zero-width columns that size to their content;
		// summary label and value pairs sit in columns 1-2, 4-5, 7-8 and 10-11.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5 };
		this.detailSummaryExtendedPanel.setLayout(gridBagLayout1);

		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] { 0, 5, 0, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.masterPanel.setLayout(gridBagLayout2);

		// Row 0 holds the plan number and name, the name spanning columns 5-8; row 2 holds the
		// from, to and document dates. Anchor 17 is GridBagConstraints.WEST for labels, and fields
		// use CENTER (10) with HORIZONTAL fill (2).
		this.pspNumLabel = new JLabel();
		this.masterPanel.add(this.pspNumLabel, new GridBagConstraints(1, 0, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.pspNumLabel.setText(DataModel.getDefault().getLabel("PSP.PSP_NUM"));

		this.pspNumField = new JdbTextField();
		this.pspNumField.setDataSet(dataSet);
		// Starts read-only; prepareData registers this field in masterComponents with the
		// DOC_NUMBER_EDITABLE setting looked up for PSP.
		this.pspNumField.setEditable(false);
		this.pspNumField.setColumns(8);
		this.pspNumField.setColumnName("PSP_NUM");

		this.masterPanel.add(this.pspNumField, new GridBagConstraints(2, 0, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.pspNameLabel = new JLabel();
		this.pspNameLabel.setText(DataModel.getDefault().getLabel("PSP.PSP_NAME"));

		this.masterPanel.add(this.pspNameLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.pspNameField = new JdbTextField();
		this.pspNameField.setDataSet(dataSet);
		this.pspNameField.setColumnName("PSP_NAME");

		this.masterPanel.add(this.pspNameField, new GridBagConstraints(5, 0, 4,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.fromDateLabel = new JLabel();
		// Drawn in the active caption color, the same color given to the PROD_CODE, price and
		// quantity headers; validateMaster and validateDetail require exactly these values.
		this.fromDateLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.fromDateLabel, new GridBagConstraints(1, 2, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.fromDateLabel.setText(DataModel.getDefault().getLabel(
				"PSP.FROM_DATE"));

		this.fromDatePicker = new JdbDatePicker();
		this.fromDatePicker.setDataSet(dataSet);
		this.fromDatePicker.setColumnName("FROM_DATE");
		this.masterPanel.add(this.fromDatePicker, new GridBagConstraints(2, 2,
				1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.toDateLabel = new JLabel();
		this.toDateLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.toDateLabel, new GridBagConstraints(4, 2, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.toDateLabel.setText(DataModel.getDefault().getLabel("PSP.TO_DATE"));

		this.toDatePicker = new JdbDatePicker();
		this.toDatePicker.setDataSet(dataSet);
		this.toDatePicker.setColumnName("To_DATE");
		this.masterPanel.add(this.toDatePicker, new GridBagConstraints(5, 2, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.docDateLabel = new JLabel();
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(7, 2, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.docDateLabel.setText(DataModel.getDefault().getLabel("PSP.DOC_DATE"));

		this.docDateField = new JdbTextField();
		this.docDateField.setEditable(false);
		this.docDateField.setDataSet(dataSet);
		this.docDateField.setColumns(10);
		this.docDateField.setColumnName("DOC_DATE");
		this.masterPanel.add(this.docDateField, new GridBagConstraints(8, 2, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		// Basic tab grid: three label and field pairs per row on rows 1, 3, 5 and 7, with the
		// filler on row 8.
		GridBagLayout gridBagLayout6 = new GridBagLayout();
		gridBagLayout6.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout6.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.basicPanel = new JPanel();
		this.basicPanel.setLayout(gridBagLayout6);
		this.detailPane.addTab(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), new Object[] { DataModel.getDefault()
				.getCaption("BASIC") }), null, this.basicPanel, null);

		// Three toolbar check boxes: info shows pssInfoPanel, input shows productInputPanel, and
		// spread switches the grid. The first two use item listeners; spread uses an action
		// listener, so it reacts to clicks and doClick but not to setSelected, which lets the
		// failure path undo the toggle without re-entering.
		this.assistInfoCheck = new JCheckBox();
		this.assistInfoCheck
				.addItemListener(new DetailAssisInfoCheckItemListener());
		this.assistInfoCheck
				.setText(MessageFormat.format(DataModel.getDefault()
						.getCaption("INFO_OF"),
						new Object[] { DataModel
								.getDefault()
								.getCaption("ASSISTANCE_INFO") }));
		this.detailToolBar.add(this.assistInfoCheck);

		this.assistInputCheck = new JCheckBox();
		this.assistInputCheck
				.addItemListener(new DetailAssisInputCheckItemListener());
		this.assistInputCheck.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		this.detailToolBar.add(this.assistInputCheck);

		this.spreadCheck = new JCheckBox();
		this.spreadCheck
				.addActionListener(new DetailSpreadedCheckActionListener());
		this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		this.detailToolBar.add(this.spreadCheck);

		this.ttlWsQtyLabel = new JLabel();
		this.ttlWsQtyLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_WS_QTY"));

		this.basicPanel.add(this.ttlWsQtyLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlWsQtyField = new JdbTextField();
		this.ttlWsQtyField.setDataSet(dataSet);
		this.ttlWsQtyField.setColumnName("TTL_WS_QTY");

		this.ttlWsQtyField.setEditable(false);
		this.ttlWsQtyField.setColumns(8);
		this.basicPanel.add(this.ttlWsQtyField, new GridBagConstraints(2, 1, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlWsValLabel = new JLabel();
		this.ttlWsValLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_WS_VAL"));

		this.basicPanel.add(this.ttlWsValLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlWsValField = new JdbTextField();
		this.ttlWsValField.setDataSet(dataSet);
		this.ttlWsValField.setColumnName("TTL_WS_VAL");

		this.ttlWsValField.setEditable(false);
		this.ttlWsValField.setColumns(8);
		this.basicPanel.add(this.ttlWsValField, new GridBagConstraints(5, 1, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlRtQtyLabel = new JLabel();
		this.ttlRtQtyLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_RT_QTY"));

		this.basicPanel.add(this.ttlRtQtyLabel, new GridBagConstraints(7, 1, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRtQtyField = new JdbTextField();
		this.ttlRtQtyField.setDataSet(dataSet);
		this.ttlRtQtyField.setColumnName("TTL_RT_QTY");

		this.ttlRtQtyField.setEditable(false);
		this.ttlRtQtyField.setColumns(8);
		this.basicPanel.add(this.ttlRtQtyField, new GridBagConstraints(8, 1, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlRtValLabel = new JLabel();
		this.ttlRtValLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_RT_VAL"));

		this.basicPanel.add(this.ttlRtValLabel, new GridBagConstraints(1, 3, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRtValField = new JdbTextField();
		this.ttlRtValField.setDataSet(dataSet);
		this.ttlRtValField.setColumnName("TTL_RT_VAL");

		this.ttlRtValField.setEditable(false);
		this.ttlRtValField.setColumns(8);
		this.basicPanel.add(this.ttlRtValField, new GridBagConstraints(2, 3, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlWsFinQtyLabel = new JLabel();
		this.ttlWsFinQtyLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_WS_FIN_QTY"));

		this.basicPanel.add(this.ttlWsFinQtyLabel, new GridBagConstraints(4, 3,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlWsFinQtyField = new JdbTextField();
		this.ttlWsFinQtyField.setDataSet(dataSet);
		this.ttlWsFinQtyField.setColumnName("TTL_WS_FIN_QTY");

		this.ttlWsFinQtyField.setEditable(false);
		this.ttlWsFinQtyField.setColumns(8);
		this.basicPanel.add(this.ttlWsFinQtyField, new GridBagConstraints(5, 3,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlWsFinValLabel = new JLabel();
		this.ttlWsFinValLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_WS_FIN_VAL"));

		this.basicPanel.add(this.ttlWsFinValLabel, new GridBagConstraints(7, 3,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlWsFinValField = new JdbTextField();
		this.ttlWsFinValField.setDataSet(dataSet);
		this.ttlWsFinValField.setColumnName("TTL_WS_FIN_VAL");

		this.ttlWsFinValField.setEditable(false);
		this.ttlWsFinValField.setColumns(8);
		this.basicPanel.add(this.ttlWsFinValField, new GridBagConstraints(8, 3,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlRtFinQtyLabel = new JLabel();
		this.ttlRtFinQtyLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_RT_FIN_QTY"));

		this.basicPanel.add(this.ttlRtFinQtyLabel, new GridBagConstraints(1, 5,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRtFinQtyField = new JdbTextField();
		this.ttlRtFinQtyField.setDataSet(dataSet);
		this.ttlRtFinQtyField.setColumnName("TTL_RT_FIN_QTY");

		this.ttlRtFinQtyField.setEditable(false);
		this.ttlRtFinQtyField.setColumns(8);
		this.basicPanel.add(this.ttlRtFinQtyField, new GridBagConstraints(2, 5,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlRtFinValLabel = new JLabel();
		this.ttlRtFinValLabel.setText(DataModel.getDefault().getLabel(
				"PSP.TTL_RT_FIN_VAL"));

		this.basicPanel.add(this.ttlRtFinValLabel, new GridBagConstraints(4, 5,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRtFinValField = new JdbTextField();
		this.ttlRtFinValField.setDataSet(dataSet);
		this.ttlRtFinValField.setColumnName("TTL_RT_FIN_VAL");

		this.ttlRtFinValField.setEditable(false);
		this.ttlRtFinValField.setColumns(8);
		this.basicPanel.add(this.ttlRtFinValField, new GridBagConstraints(5, 5,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("PSP.OP_TIME"));

		this.basicPanel.add(this.opTimeLabel, new GridBagConstraints(1, 7, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField = new JdbTextField();
		this.opTimeField.setDataSet(dataSet);
		this.opTimeField.setColumnName("OP_TIME");

		this.opTimeField.setEditable(false);
		this.opTimeField.setColumns(8);
		this.basicPanel.add(this.opTimeField, new GridBagConstraints(2, 7, 1, 1,
				0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("PSP.CHK_TIME"));

		this.basicPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 7, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField = new JdbTextField();
		this.chkTimeField.setDataSet(dataSet);
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setColumnName("CHK_TIME");

		this.chkTimeField.setColumns(8);
		this.basicPanel.add(this.chkTimeField, new GridBagConstraints(5, 7, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.asTimeLabel = new JLabel();
		this.asTimeLabel.setText(DataModel.getDefault().getLabel("PSP.AS_TIME"));

		this.basicPanel.add(this.asTimeLabel, new GridBagConstraints(7, 7, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.asTimeField = new JdbTextField();
		this.asTimeField.setDataSet(dataSet);
		this.asTimeField.setEditable(false);
		this.asTimeField.setColumnName("AS_TIME");

		this.basicPanel.add(this.asTimeField, new GridBagConstraints(8, 7, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.basicFillerPanel = new JPanel();

		// The filler spans all ten columns with weighty 1 and BOTH fill, pushing the rows above it
		// to the top of the tab.
		this.basicPanel.add(this.basicFillerPanel, new GridBagConstraints(0, 8,
				10, 1, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(
				DataModel.getDefault().getCaption("PSP.REMARKS"), null,
				this.remarksPanel, null);
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(dataSet);
		this.remarksArea.setColumnName("REMARKS");

		this.remarksScrollPane.setViewportView(this.remarksArea);

		// Assist panels sit north of the detail footer, info above input; both start hidden and
		// are shown by their toolbar check boxes.
		this.assistPanel = new JPanel();
		this.assistPanel.setLayout(new BorderLayout());
		this.detailFooterPanel.add(this.assistPanel, "North");

		this.pssInfoPanel = new PssInfoPanel();
		this.assistPanel.add(this.pssInfoPanel, "North");
		this.pssInfoPanel.setVisible(false);

		this.productInputPanel = new ProductInputPanel();
		this.assistPanel.add(this.productInputPanel, "South");
		this.productInputPanel.setVisible(false);

		// Workflow menu items in groups: confirm and redo, check and uncheck, assess and its
		// reverse, suspend and resume, then abolish. setAction takes the item text from the action
		// name, which each action constructor sets from the same caption.
		this.confirmMenuItem = new JMenuItem();
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption(
				"CONFIRM"));
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);

		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem
				.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);
		this.extOpMenu.addSeparator();

		this.checkMenuItem = new JMenuItem();
		this.checkMenuItem.setText(DataModel.getDefault().getCaption(
				"CHECK"));
		this.checkMenuItem.setAction(this.checkAction);
		this.extOpMenu.add(this.checkMenuItem);

		this.uncheckMenuItem = new JMenuItem();
		this.uncheckMenuItem.setText(DataModel.getDefault().getCaption(
				"UNCHECK"));
		this.uncheckMenuItem.setAction(this.uncheckAction);
		this.extOpMenu.add(this.uncheckMenuItem);
		this.extOpMenu.addSeparator();

		this.assessMenuItem = new JMenuItem();
		this.assessMenuItem.setText(DataModel.getDefault().getCaption(
				"ASSESS"));
		this.assessMenuItem.setAction(this.assessAction);
		this.extOpMenu.add(this.assessMenuItem);

		this.unassessMenuItem = new JMenuItem();
		this.unassessMenuItem
				.setText(MessageFormat.format(DataModel.getDefault()
						.getCaption("REVERSE_ACTION"),
						new Object[] { DataModel.getDefault().getCaption(
								"ASSESS") }));
		this.unassessMenuItem.setAction(this.unassessAction);
		this.extOpMenu.add(this.unassessMenuItem);
		this.extOpMenu.addSeparator();

		this.suspendMenuItem = new JMenuItem();
		this.suspendMenuItem.setText(DataModel.getDefault().getCaption(
				"SUSPEND"));
		this.suspendMenuItem.setAction(this.suspendAction);
		this.extOpMenu.add(this.suspendMenuItem);
		this.resumeMenuItem = new JMenuItem();
		this.resumeMenuItem.setAction(this.resumeAction);
		this.resumeMenuItem.setText(DataModel.getDefault().getCaption(
				"RESUME"));
		this.extOpMenu.add(this.resumeMenuItem);
		this.extOpMenu.addSeparator();

		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption(
				"CANCELLED"));
		this.extOpMenu.add(this.abolishMenuItem);

		// West footer shows the progress description plus red suspended and cancelled markers,
		// which prepared hides and showRowStatus toggles per row; the east footer shows operator,
		// checker and assessor number and name.
		this.footerWestPanel = new JPanel();
		this.formFooterPanel.add(this.footerWestPanel, "West");
		this.progressDescLabel = new JdbLabel();
		this.footerWestPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(dataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");

		this.suspendedLabel = new JLabel();
		this.suspendedLabel.setForeground(SystemColor.RED);
		this.footerWestPanel.add(this.suspendedLabel);
		this.suspendedLabel.setText(DataModel.getDefault().getCaption(
				"SUSPEND"));
		this.cancelledLabel = new JLabel();
		this.cancelledLabel.setForeground(SystemColor.RED);
		this.footerWestPanel.add(this.cancelledLabel);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption(
				"CANCELLED"));

		this.footerEastPanel = new JPanel();
		GridBagLayout footerEastLayout = new GridBagLayout();
		footerEastLayout.rowHeights = new int[] { 5, 0, 5 };
		footerEastLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5,
				0, 5, 0, 0, 5, 0, 5 };
		this.footerEastPanel.setLayout(footerEastLayout);
		this.formFooterPanel.add(this.footerEastPanel, "East");
		this.oprLabel = new JLabel();
		this.footerEastPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(dataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");

		this.footerEastPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.oprNameLabel = new JdbLabel();
		this.footerEastPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(dataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");

		this.chkrLabel = new JLabel();
		this.footerEastPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(dataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");

		this.footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.chkrNameLabel = new JdbLabel();
		this.footerEastPanel.add(this.chkrNameLabel, new GridBagConstraints(9,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel.setDataSet(dataSet);
		this.chkrNameLabel.setColumnName("CHKR_NAME");

		this.assrLabel = new JLabel();
		this.footerEastPanel.add(this.assrLabel, new GridBagConstraints(11, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.assrLabel.setText(DataModel.getDefault().getLabel("ASSR"));

		JdbLabel assrNumLabel = new JdbLabel();
		assrNumLabel.setDataSet(dataSet);
		assrNumLabel.setColumnName("ASSR_NUM");

		this.footerEastPanel.add(assrNumLabel, new GridBagConstraints(12, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.assrNameLabel = new JdbLabel();
		this.footerEastPanel.add(this.assrNameLabel, new GridBagConstraints(14,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.assrNameLabel.setDataSet(dataSet);
		this.assrNameLabel.setColumnName("ASSR_NAME");

		// Summary row: each caption is formatted from TOTAL_VALUE with the detail column caption
		// and paired with a label bound to the matching sum column.
		this.wsQtyTotalLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.wsQtyTotalLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));

		this.wsQtyTotalLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TOTAL_VALUE"), new Object[] { DataModel.getDefault()
				.getCaption("PSP_DTL.WS_QTY") }));

		this.wsQtySumLabel = new JdbLabel();
		this.wsQtySumLabel.setDataSet(detailDataSet);
		this.wsQtySumLabel.setColumnName("WS_QTY_SUM");

		this.detailSummaryExtendedPanel.add(this.wsQtySumLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		this.wsValTotalLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.wsValTotalLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));

		this.wsValTotalLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TOTAL_VALUE"), new Object[] { DataModel.getDefault()
				.getCaption("PSP_DTL.WS_VAL") }));

		this.wsValSumLabel = new JdbLabel();
		this.wsValSumLabel.setDataSet(detailDataSet);
		this.wsValSumLabel.setColumnName("WS_VAL_SUM");

		this.detailSummaryExtendedPanel.add(this.wsValSumLabel,
				new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		this.rtQtyTotalLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.rtQtyTotalLabel,
				new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));

		this.rtQtyTotalLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TOTAL_VALUE"), new Object[] { DataModel.getDefault()
				.getCaption("PSP_DTL.RT_QTY") }));

		this.rtQtySumLabel = new JdbLabel();
		this.rtQtySumLabel.setDataSet(detailDataSet);
		this.rtQtySumLabel.setColumnName("RT_QTY_SUM");

		this.detailSummaryExtendedPanel.add(this.rtQtySumLabel,
				new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		this.rtValTotalLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.rtValTotalLabel,
				new GridBagConstraints(10, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		this.rtValTotalLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TOTAL_VALUE"), new Object[] { DataModel.getDefault()
				.getCaption("PSP_DTL.RT_VAL") }));

		this.rtValSumLabel = new JdbLabel();
		this.rtValSumLabel.setDataSet(detailDataSet);
		this.rtValSumLabel.setColumnName("RT_VAL_SUM");

		this.detailSummaryExtendedPanel.add(this.rtValSumLabel,
				new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.summaryFillerPanel = new JPanel();
		this.detailSummaryExtendedPanel.add(this.summaryFillerPanel,
				new GridBagConstraints(12, 1, 2, 1, 1.0D, 0.0D, 17, 1, new Insets(
						0, 0, 0, 0), 0, 0));
	}

	/**
	 * Each workflow action takes its name from a caption and passes its own instance to runAction,
	 * which maps the action class to the remote method name.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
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

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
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

	private class AssessAction extends AbstractAction {
		AssessAction() {
			super(DataModel.getDefault().getCaption("ASSESS"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(assessAction);
		}
	}

	private class UnassessAction extends AbstractAction {
		UnassessAction() {
			super(
					MessageFormat
							.format(DataModel.getDefault().getCaption(
									"REVERSE_ACTION"), DataModel.getDefault()
									.getCaption("ASSESS")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(unassessAction);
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

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("CANCELLED"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolish asks for confirmation first; any dialog result other than 0 leaves the plan
			// untouched.
			if (JOptionPane.showConfirmDialog(ProductSalesPlanFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
								.getDefault().getCaption("PSP")), ProductSalesPlanFrame
								.this.getTitle(), 0, 3) != 0)
				return;

			runAction(abolishAction);
		}
	}

	/**
	 * Handshake between the code that chooses a record and the column validate listeners: a
	 * non-null field means use this record instead of a server lookup, and each validate listener
	 * clears its field in a finally block. The class and color listeners also return early while
	 * another kind is set, so filling one column does not trigger lookups on the others.
	 */
	private Record currentProductRecord = null;
	private Record currentProdClsRecord = null;
	private Record currentColorRecord = null;
	private Record currentEditionRecord = null;
	/**
	 * Read in prepareData from system parameters looked up for PSP; stockLimit and freezeAtWrong
	 * are handed to productInputPanel in prepared, and productClassFormula selects the extended
	 * class columns that are filled, cleared and spread.
	 */
	private String stockLimit;
	private boolean freezeAtWrong;
	private String productClassFormula;
	/**
	 * -1 means no default date range; initializeFilter acts only when this is above 0.
	 */
	private int defaultDaysInFilter = -1;

	/**
	 * Field initializers run after super() and before the constructor body, so these actions exist
	 * when buildLayout assigns them to menu items.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private AssessAction assessAction = new AssessAction();

	private UnassessAction unassessAction = new UnassessAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();
	private JLabel wsQtyTotalLabel;
	private JdbLabel wsQtySumLabel;
	private JLabel wsValTotalLabel;
	private JdbLabel wsValSumLabel;
	private JLabel rtQtyTotalLabel;
	private JdbLabel rtQtySumLabel;
	private JLabel rtValTotalLabel;
	private JdbLabel rtValSumLabel;
	private JPanel summaryFillerPanel;
	/**
	 * Cache for loadUnitPrices: both price values belong to the class in lastProdClsId and are
	 * fetched again only when a row's class differs from it.
	 */
	private BigDecimal lastProdClsId = null;
	private PriceValue wsPriceValue = null;
	private PriceValue rtPriceValue = null;

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * New master rows default to the signed-in owner's unit id, code and name from the
		 * consumer environment; refreshAssistUnit later forwards that UNIT_ID to the assist
		 * panels.
		 */
		public void inserted(DataSet dataSet) {
			dataSet
					.setBigDecimal("UNIT_ID",
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"));

			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));

			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the product picker; the first chosen record is parked in currentProductRecord and
		 * its PROD_CODE returned as the new cell value, so the validate listener fills the row
		 * without another lookup. null is returned when the dialog gives no selection.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductSelectDialog.select(
					ProductSalesPlanFrame.this, null, false, false);

			if (recordSet != null) {
				currentProductRecord = recordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(currentProductRecord.getField("PROD_CODE")
						.getString());

				return value;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String prodCode = newValue.getString();

			// An empty code clears every product-derived column, including the extended class
			// columns named by productClassFormula, while prices and quantities keep their values.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(productClassFormula, (StorageDataSet)dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A typed code is resolved with ProductHelper.getByNumber, and newValue is
				// rewritten to the PROD_CODE the server returned so the cell stores the code as
				// the server spells it.
				if (currentProductRecord == null) {
					VariantHolder errorHolder = new VariantHolder();
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					if (!ProductHelper.getByNumber(prodCode, true,
							ProductSalesPlanFrame.this, recordSetHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					currentProductRecord = ((RecordSet) recordSetHolder.value)
							.getRecord(0);
					newValue
							.setString(currentProductRecord.getField(
									"PROD_CODE").getString());
				}
				try {
					dataSet.setBigDecimal("PROD_ID", currentProductRecord
							.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentProductRecord
							.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentProductRecord
							.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord
							.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", currentProductRecord.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(productClassFormula, (StorageDataSet)dataSet, currentProductRecord);
					dataSet.setBigDecimal("COLOR_ID", currentProductRecord
							.getField("COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", currentProductRecord
							.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", currentProductRecord.getField(
							"EDITION").getString());
					
					// Prices are loaded here only for plain detail editing; in spread mode the
					// input handler, detailBatch and the spread inserts supply prices themselves.
					if (dataSet == detailDataSet && detailTable.getDataSet() == detailDataSet)
						loadUnitPrices(dataSet);
				} finally {
					// Cleared even when a setter throws, so a failed row never feeds a stale
					// record to the next validate call.
					currentProductRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.select(
					ProductSalesPlanFrame.this, null, false, false);

			if (recordSet != null) {
				currentProdClsRecord = recordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(currentProdClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return value;
			}
			return null;
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Skips while the product or color listener fills the row, since both set
			// PROD_CLS_CODE themselves from their own record.
			if ((currentProductRecord != null) || (currentColorRecord != null))
				return;

			String prodClsCode = newValue.getString();

			// An empty class code clears the class-derived columns plus COLOR_ID and EDITION.
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(productClassFormula, (StorageDataSet)dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				if (currentProdClsRecord == null) {
					VariantHolder recordSetsHolder = new VariantHolder();
					// The helper fills the first record set of this two-element holder; only its
					// first record is used.
					recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(), null };
					VariantHolder errorHolder = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true,
							ProductSalesPlanFrame.this, recordSetsHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					currentProdClsRecord = ((RecordSet[]) recordSetsHolder.value)[0]
							.getRecord(0);
					newValue.setString(currentProdClsRecord.getField(
							"PROD_CLS_CODE").getString());
				}
				try {
					dataSet.setBigDecimal("PROD_CLS_ID", currentProdClsRecord
							.getField("PROD_CLS_ID").getNumber());
					
					// Prices are loaded right after PROD_CLS_ID is set because loadUnitPrices
					// reads that column from the same row.
					loadUnitPrices(dataSet);
					
					dataSet.setString("PROD_NAME", currentProdClsRecord
							.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", currentProdClsRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProdClsRecord
							.getField("QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(productClassFormula, (StorageDataSet)dataSet, currentProdClsRecord);

					// A default color is copied only when the class is not multi-color and has a
					// color. Example: MULTI_COLOR false with COLOR_ID 12 sets COLOR_ID 12;
					// MULTI_COLOR true leaves COLOR_ID as it was. Setting it re-enters the
					// COLOR_ID listener, which returns early because currentProdClsRecord is still
					// set.
					BigDecimal colorId = (BoolStr.getBoolean(currentProdClsRecord.getField(
							"MULTI_COLOR").getString())) || (currentProdClsRecord.getField("COLOR_ID").isNull()) ? null : currentProdClsRecord
							.getField("COLOR_ID").getNumber();

					String edition = (BoolStr.getBoolean(currentProdClsRecord.getField(
							"MULTI_EDITION").getString())) || (currentProdClsRecord.getField("EDITION").isNull()) ? null : currentProdClsRecord
							.getField("EDITION").getString();

					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					if (edition != null)
						dataSet.setString("EDITION", edition);
				} finally {
					currentProdClsRecord = null;
				}
			}
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Handles COLOR_ID changes not driven by the product or class listeners. Without a parked
		 * color record it needs PROD_CLS_ID and fetches the class-color record from
		 * ProductColorHelper; a missing class raises ColumnRequiredException on PROD_CLS_CODE.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws RemoteException {
			if ((currentProductRecord != null) || (currentProdClsRecord != null)
					|| (newValue.isNull()))
				return;

			if (currentColorRecord == null) {
				if (dataSet.isNull("PROD_CLS_ID")) {
					throw new ColumnRequiredException(dataSet
							.getColumn("PROD_CLS_CODE"));
				}
				VariantHolder recordSetHolder = new VariantHolder();
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"),
						newValue.getBigDecimal() }, recordSetHolder,
						errorHolder))
					throw new RuntimeException((String) errorHolder.value);

				currentColorRecord = ((RecordSet) recordSetHolder.value)
						.getRecord(0);
			}
			try {
				// This branch is reached only with a record from the color dialog, because a typed
				// color without a class was rejected above. Setting PROD_CLS_CODE re-enters the
				// class listener, which returns early while currentColorRecord is set.
				if (dataSet.isNull("PROD_CLS_ID")) {
					dataSet.setBigDecimal("PROD_CLS_ID", currentColorRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentColorRecord
							.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentColorRecord
							.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", currentColorRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentColorRecord
							.getField("QTY_DIGIT").getNumber());
				}

				// The edition is taken from the color record only when that record is not
				// multi-edition and has one, and written only when it differs from the row's
				// current EDITION.
				String edition = (BoolStr.getBoolean(currentColorRecord.getField(
						"MULTI_EDITION").getString())) || (currentColorRecord.getField("EDITION").isNull()) ? null : currentColorRecord
						.getField("EDITION").getString();

				if ((edition != null)
						&& (!currentColorRecord.getField("EDITION").getString()
								.equals(dataSet.getString("EDITION")))) {
					dataSet.setString("EDITION", edition);
				}
			} finally {
				currentColorRecord = null;
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * With no class chosen the picker lists product colors across classes, whose records carry
		 * the class columns used by the COLOR_ID listener; with a class it lists that class's
		 * colors.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;

			if (dataSet.isNull("PROD_CLS_ID")) {
				recordSet = ProductColorSelectDialog.select(
						ProductSalesPlanFrame.this, null, false, false);
			} else {
				recordSet = ColorInProductSelectDialog.select(
						ProductSalesPlanFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (recordSet != null) {
				currentColorRecord = recordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(currentColorRecord.getField("COLOR_CODE")
						.getString());

				return value;
			}
			return null;
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Needs a class: without PROD_CLS_ID no dialog opens and null is returned.
			if (dataSet.isNull("PROD_CLS_ID"))
				return null;
			RecordSet recordSet = EditionInProductSelectDialog.select(
					ProductSalesPlanFrame.this, dataSet
							.getBigDecimal("PROD_CLS_ID"), false);

			if (recordSet != null) {
				currentEditionRecord = recordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(currentEditionRecord.getField("EDITION")
						.getString());

				return value;
			}
			return null;
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			if (!spreadCheck.isSelected())
				sendAssistEvent();
		}
	}

	private class DetailDataSetWsUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant changedValue) {
			calcWsVal(column);
		}
	}

	private class DetailDataSetWsQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant changedValue) {
			calcWsVal(column);
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Rounds to QTY_DIGIT decimals with mode 4, BigDecimal.ROUND_HALF_UP: with QTY_DIGIT
			// 2, 1.005 becomes 1.01 and 3 becomes 3.00. Because this runs in validate, changed and
			// calcWsVal see the rounded value.
			if (!newValue.isNull())
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
		}
	}

	private class DetailDataSetRtUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant changedValue) {
			calcRtVal(column);
		}
	}

	private class DetailDataSetRtQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant changedValue) {
			calcRtVal(column);
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull())
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
		}
	}

	/**
	 * Collects the remote data the frame needs and returns it as an array for prepared: index 0
	 * boolean codes, 1 progress codes, 3 colors, 4 specs, 5 to 7 spec values, captions and default
	 * spec number, and 8 edition codes. A master row is keyed by UNIT_ID plus PSP_NUM and a detail
	 * row by PROD_ID.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = ProductSalesPlan.class;
		this.keyColumns = new String[] { "UNIT_ID", "PSP_NUM" };
		this.detailKeyColumns.put(this.detailDataSet,
				new String[] { "PROD_ID" });

		Object[] preparedArray = new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("PSP_PROG"), null,
				ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
				SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION") };

		// Each setting is a system parameter read as a PatternedCodeTable and looked up with the
		// key PSP.
		this.stockLimit = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
				new String[] { "PSP" }, null);
		this.freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "PSP" }, null));
		this.masterComponents.put(this.pspNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "PSP" }, null)));
		this.productClassFormula = DocProductClassColumnsExtender.getFormula("PSP");
		try {
			this.defaultDaysInFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// keep the default when the parameter is missing or not a number
		}
		return preparedArray;
	}

	/**
	 * Loads the lookup sets from prepareData's array, groups the detail headers by SPEC_GRP_ID,
	 * configures spreadDataSet, and then applies the default spread and input-panel parameters.
	 * The spread configuration must come before doClick can switch the grid to it.
	 */
	protected void prepared(Object prepared) {
		Object[] preparedArray = (Object[]) prepared;

		DataSetHelper.loadFromRecordSet(this.booleanCodeSet,
				(RecordSet) preparedArray[0]);

		DataSetHelper.loadFromRecordSet(this.progressCodeSet,
				(RecordSet) preparedArray[1]);

		DataSetHelper.loadFromRecordSet(this.colorSet,
				(RecordSet) preparedArray[3]);

		DataSetHelper.loadFromRecordSet(this.specSet,
				(RecordSet) preparedArray[4]);

		DataSetHelper.loadFromRecordSet(this.editionSet,
				(RecordSet) preparedArray[8]);

		this.detailTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		// Columns that travel with the product class key in the spread view; the list is passed
		// with the formula and the detail set to DocProductClassColumnsExtender.extend before it
		// becomes part of the PROD_CLS_CODE key definition.
		StringBuffer product = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;WS_UNIT_PRICE;RT_UNIT_PRICE");
		
		DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, product, null);
		
		// Key levels are product class, color, edition and spec number. SPEC_NUM is named below as
		// the expanded key, so each spec value from SpecHelper becomes its own group of value
		// columns, captioned from index 6, and WS_QTY, WS_VAL, RT_QTY and RT_VAL are the spread
		// values.
		this.spreadDataSet
				.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + product.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;WS_FIN_QTY;WS_FIN_VAL;RT_FIN_QTY;RT_FIN_VAL" });

		this.spreadDataSet
				.setValueColumns(new String[] { "WS_QTY=#S", "WS_VAL=S",
						"RT_QTY=#S", "RT_VAL=S" });
		this.spreadDataSet.setEnabledValueColumns(new String[] { "WS_QTY",
				"WS_VAL", "RT_QTY", "RT_VAL" });
		this.spreadDataSet.setExpandedKeyValues((ArrayList) preparedArray[5]);
		this.spreadDataSet.setExpandedKeyCaptions((HashMap) preparedArray[6]);
		this.spreadDataSet.setExpandedKeyName("SPEC_NUM");

		this.spreadDataSet.setArrangeType(TdArrangeType.byColumn);
		this.spreadDataSet.setDefaultExpandedKeyValue(
				(Variant) preparedArray[7]);

		// doClick fires the action listener as a user click would, so a true DEFAULT_SPREADED
		// parameter switches the grid to spreadDataSet.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED")))
			this.spreadCheck.doClick();

		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			// doClick fires the item listener, which shows the input panel and builds the unit
			// scope.
			assistInputCheck.doClick();
		}
		this.productInputPanel.setStockLimit(stockLimit);
		this.productInputPanel.setFreezeAtWrong(freezeAtWrong);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "PRODUCT_SALES_PLAN_VIEW",
				Global.UNKNOWN_ID, errorHolder);

		canInsert = SysUserPaHelper.validate(null, "PRODUCT_SALES_PLAN_ADD",
				Global.UNKNOWN_ID, errorHolder);

		canModify = SysUserPaHelper.validate(null, "PRODUCT_SALES_PLAN_MODIFY",
				Global.UNKNOWN_ID, errorHolder);

		canDelete = SysUserPaHelper.validate(null, "PRODUCT_SALES_PLAN_DELETE",
				Global.UNKNOWN_ID, errorHolder);
	}

	/**
	 * After the superclass update, an empty master set with no row being inserted has nothing to
	 * act on, so every workflow action is disabled; otherwise their states are left as they are.
	 */
	protected void showStatus()
	{
		super.showStatus();

		if ((masterDataSet.isEditingNewRow()) || (!masterDataSet.isEmpty()))
			return;
		confirmAction.setEnabled(false);

		redoAction.setEnabled(false);

		checkAction.setEnabled(false);

		uncheckAction.setEnabled(false);

		assessAction.setEnabled(false);

		unassessAction.setEnabled(false);

		suspendAction.setEnabled(false);

		resumeAction.setEnabled(false);

		abolishAction.setEnabled(false);
	}

	/**
	 * Only a row in progress PG that is neither suspended nor cancelled may be edited; e.g. a CN
	 * row that is not suspended still returns false.
	 */
	protected boolean canModifyRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		if ((!progress.equals("PG")) || (suspended) || (cancelled)) {
			return false;
		}
		return true;
	}

	/**
	 * Deletion also allows CN: a PG or CN row that is neither suspended nor cancelled can be
	 * deleted, while CK or AD rows cannot.
	 */
	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		if (((!progress.equals("PG")) && (!progress.equals("CN")))
				|| (suspended) || (cancelled)) {
			return false;
		}
		return true;
	}

	/**
	 * Shows the suspended and cancelled markers and decides which workflow actions apply. Confirm
	 * needs PG; redo and check need CN; uncheck and assess need CK; unassess needs AD; abolish
	 * needs PG, CN or CK; suspend needs anything but AD; resume needs a suspended row. Except
	 * resume, each needs a row neither suspended nor cancelled, and each also needs its privilege
	 * from SysUserPaHelper.
	 */
	protected void showRowStatus() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));

		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean assessEnabled = false;
		boolean unassessEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;
		VariantHolder errorHolder = new VariantHolder();
		BigDecimal inheritOwnerId = Global.UNKNOWN_ID;
		// When isModified() is true no flag is computed, so every action stays disabled.
		if (!isModified()) {
			// With several rows selected each flag starts true and is ANDed over the rows, so an
			// action is enabled only if it applies to every selected row; e.g. a PG row and a CN
			// row together disable both confirm and redo. Once a flag is false, && skips its
			// remaining privilege calls.
			if (this.listTable.getSelectedRowCount() > 1) {
				boolean oldMasterLoading = this.masterLoading;
				// While stepping through the selected rows the masterLoading flag is raised and
				// data set events are disabled; the finally block restores both and returns to the
				// original row.
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);

				int oldRow = this.masterDataSet.getRow();
				try {
					int[] selectedRows = this.listTable.getSelectedRows();
					confirmEnabled = true;
					redoEnabled = true;
					checkEnabled = true;
					uncheckEnabled = true;
					assessEnabled = true;
					unassessEnabled = true;
					suspendEnabled = true;
					resumeEnabled = true;
					abolishEnabled = true;
					int j = selectedRows.length;
					for (int i = 0; i < j; i++) {
						int row = selectedRows[i];
						this.masterDataSet.goToRow(row);

						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(this.masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(this.masterDataSet
								.getString("CANCELLED"));

						confirmEnabled = (confirmEnabled)
								&& (progress.equals("PG"))
								&& (!suspended)
								&& (!cancelled)
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_CONFIRM", null,
										errorHolder));

						redoEnabled = (redoEnabled)
								&& (progress.equals("CN"))
								&& (!suspended)
								&& (!cancelled)
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_REDO",
										inheritOwnerId, errorHolder));

						checkEnabled = (checkEnabled)
								&& (progress.equals("CN"))
								&& (!suspended)
								&& (!cancelled)
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_CHECK",
										inheritOwnerId, errorHolder));

						uncheckEnabled = (uncheckEnabled)
								&& (progress.equals("CK"))
								&& (!suspended)
								&& (!cancelled)
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_UNCHECK",
										inheritOwnerId, errorHolder));

						suspendEnabled = (suspendEnabled)
								&& (!suspended)
								&& (!cancelled)
								&& (!progress.equals("AD"))
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_SUSPEND",
										inheritOwnerId, errorHolder));

						resumeEnabled = (resumeEnabled)
								&& (suspended)
								&& (!cancelled)
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_RESUME",
										inheritOwnerId, errorHolder));

						abolishEnabled = (abolishEnabled)
								&& (!suspended)
								&& (!cancelled)
								&& ((progress.equals("PG"))
										|| (progress.equals("CN")) || (progress
										.equals("CK")))
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_ABOLISH",
										inheritOwnerId, errorHolder));

						assessEnabled = (assessEnabled)
								&& (progress.equals("CK"))
								&& (!suspended)
								&& (!cancelled)
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_CALCULATE",
										inheritOwnerId, errorHolder));

						unassessEnabled = (unassessEnabled)
								&& (progress.equals("AD"))
								&& (!suspended)
								&& (!cancelled)
								&& (SysUserPaHelper.validate(null,
										"PRODUCT_SALES_PLAN_UNCALCULATE",
										inheritOwnerId, errorHolder));
					}
				} finally {
					this.masterDataSet.goToRow(oldRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = oldMasterLoading;
				}
			}
			else
			{
				confirmEnabled = (progress.equals("PG"))
						&& (!suspended)
						&& (!cancelled)
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_CONFIRM", null,
								errorHolder));

				redoEnabled = (progress.equals("CN"))
						&& (!suspended)
						&& (!cancelled)
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_REDO", inheritOwnerId,
								errorHolder));

				checkEnabled = (progress.equals("CN"))
						&& (!suspended)
						&& (!cancelled)
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_CHECK", inheritOwnerId,
								errorHolder));

				uncheckEnabled = (progress.equals("CK"))
						&& (!suspended)
						&& (!cancelled)
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_UNCHECK",
								inheritOwnerId, errorHolder));

				suspendEnabled = (!suspended)
						&& (!cancelled)
						&& (!progress.equals("AD"))
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_SUSPEND", inheritOwnerId,
								errorHolder));

				resumeEnabled = (suspended)
						&& (!cancelled)
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_RESUME", inheritOwnerId,
								errorHolder));

				abolishEnabled = (!suspended)
						&& (!cancelled)
						&& ((progress.equals("PG")) || (progress.equals("CN")) || (progress
								.equals("CK")))
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_ABOLISH",
								inheritOwnerId, errorHolder));

				assessEnabled = (progress.equals("CK"))
						&& (!suspended)
						&& (!cancelled)
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_CALCULATE",
								inheritOwnerId, errorHolder));

				unassessEnabled = (progress.equals("AD"))
						&& (!suspended)
						&& (!cancelled)
						&& (SysUserPaHelper.validate(null,
								"PRODUCT_SALES_PLAN_UNCALCULATE",
								inheritOwnerId, errorHolder));
			}
		}
		// Setting the opposite value first makes each action fire an enabled property change every
		// time, so listeners such as the menu items re-read the final state.
		this.confirmAction.setEnabled(!confirmEnabled);
		this.confirmAction.setEnabled(confirmEnabled);

		this.redoAction.setEnabled(!redoEnabled);
		this.redoAction.setEnabled(redoEnabled);

		this.checkAction.setEnabled(!checkEnabled);
		this.checkAction.setEnabled(checkEnabled);

		this.uncheckAction.setEnabled(!uncheckEnabled);
		this.uncheckAction.setEnabled(uncheckEnabled);

		this.assessAction.setEnabled(!assessEnabled);
		this.assessAction.setEnabled(assessEnabled);

		this.unassessAction.setEnabled(!unassessEnabled);
		this.unassessAction.setEnabled(unassessEnabled);

		this.suspendAction.setEnabled(!suspendEnabled);
		this.suspendAction.setEnabled(suspendEnabled);

		this.resumeAction.setEnabled(!resumeEnabled);
		this.resumeAction.setEnabled(resumeEnabled);

		this.abolishAction.setEnabled(!abolishEnabled);
		this.abolishAction.setEnabled(abolishEnabled);
	}

	/**
	 * Runs a workflow action on the worker: the action's class picks the method on
	 * ProductSalesPlan, which is invoked by reflection through an RMI stub with the row key, a
	 * result holder and an error holder. The hook then reloads each processed row with loadEntity
	 * and refreshes the status.
	 */
	private void runAction(final Action action)
	{
		final int[] selectedRows = this.listTable.getSelectedRows();
		final long masterRow = this.masterDataSet.getInternalRow();
		// null for a single selection; with several rows the work step fills it with each row's
		// internal id for the hook to revisit.
		final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;

		worker.setWorker(new WireWorker.Worker()
		{
			public Object work() throws Throwable
			{
				String methodName = "";
				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof CheckAction) {
					methodName = "check";
				} else if (action instanceof UncheckAction) {
					methodName = "uncheck";
				} else if (action instanceof AssessAction) {
					methodName = "assess";
				} else if (action instanceof UnassessAction) {
					methodName = "unassess";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				}
				// Each mapped method takes the key and two VariantHolders and returns a Boolean
				// success flag.
				Method method = ProductSalesPlan.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });

				VariantHolder actionErrorHolder = new VariantHolder();
				VariantHolder holder = new VariantHolder();
				// A fresh stub on the current consumer session is created for each run.
				ProductSalesPlan proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ProductSalesPlan.class);

				if (internalRows != null){
					boolean oldMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[internalRows.length];

					try {
						for (int i = 0; i < internalRows.length; i++) {
							// List table row indexes are used as master row positions.
							masterDataSet.goToRow(selectedRows[i]);
							internalRows[i] = masterDataSet.getInternalRow();

							// The holder is prepared fresh for each row: assess and unassess get
							// two record sets, other actions one plus null; loadEntity later
							// receives this array.
							holder.value = new RecordSet[] { new TransientRecordSet(), null };
							if ((action instanceof AssessAction)
							|| (action instanceof UnassessAction)) {
								holder.value = new RecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet() };
							}
							// buildKey is called after goToRow, so each call gets the key of the
							// row being processed. A false result throws a RemoteException with
							// the server message and ends the loop, so later selected rows are not
							// sent.
							if (!(Boolean) method.invoke(proxy, new Object[] {
										buildKey(), holder, actionErrorHolder }))
								throw new RemoteException(
										(String) actionErrorHolder.value);
							result[i] = holder.value;
						}
						return result;
					}
					finally
					{
						// The original row, the loading flag and the events are restored even when
						// a call fails.
						masterDataSet.goToInternalRow(masterRow);
						masterLoading = oldMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else {
					holder.value = new RecordSet[] { new TransientRecordSet(), null };
					if ((action instanceof AssessAction)
					|| (action instanceof UnassessAction)) {
						holder.value = new RecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet() };
					}
					if (!(Boolean) method.invoke(proxy, new Object[] {
								buildKey(), holder, actionErrorHolder })) {
						throw new RemoteException(
								(String) actionErrorHolder.value);
					}
					return holder.value;
				}
			}
		});
		worker.setHook(new WireWorker.Hook()
		{
			public void hook(Object hookReturnedValue)
			{
				// The hook removes itself first, so a later use of the shared worker does not run
				// it again.
				worker.setHook(null);
				if (internalRows != null)
				{
					boolean oldMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try
					{
						// Each result is loaded into the row it came from, found by internal id,
						// in selection order and with events off as in the work step.
						for (int i = 0; i < internalRows.length; i++) {
							masterDataSet.goToInternalRow(internalRows[i]);
							loadEntity((RecordSet[]) ((Object[]) hookReturnedValue)[i]);
						}
					}
					finally
					{
						masterDataSet.goToInternalRow(masterRow);
						masterLoading = oldMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else {
					loadEntity((RecordSet[]) hookReturnedValue);
				}
				showStatus();
			}
		});
		worker.start();
	}

	/**
	 * Presets the document-date range of the list filter to the last defaultDaysInFilter days,
	 * counting today. Example: with 7 and today the 10th, TO_DATE is the 10th and FROM_DATE the
	 * 4th, since 7 - 1 = 6 days are subtracted. Each bound is set only when the filter has that
	 * column.
	 */
	protected void initializeFilter(DataSet filter) {
		if (defaultDaysInFilter > 0)
		{
			Calendar calendar = Calendar.getInstance();
			String column = "DOC_DATE#TO_DATE";
			
			if(filter.hasColumn(column) != null)
				filter.setDate(column, new Date(calendar.getTimeInMillis()));
			column = "DOC_DATE#FROM_DATE";
			if(filter.hasColumn(column) != null)
			{
				// The calendar still holds today here because the TO_DATE bound was taken before
				// it is moved back.
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
				filter.setDate(column, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Adds one detail row per product picked in the multi-select dialog, each with WS_QTY and
	 * RT_QTY of 1. A new row with no product yet is cancelled rather than posted, since
	 * validateDetail would reject its empty PROD_CODE; any other current row is posted first.
	 */
	protected void detailBatch() {
		RecordSet recordSet = ProductSelectDialog.select(this, null, true,
				false);

		if (recordSet == null)
			return;
		if (detailDataSet.isEditingNewRow()
				&& detailDataSet.isNull("PROD_ID")) {
			detailDataSet.cancel();
		} else {
			detailDataSet.post();
		}
		for (int i = 0; i < recordSet.recordCount(); i++) {
			// Parked so the PROD_CODE validate listener fills the new row from this record; in
			// spread mode that listener skips prices, so they are loaded right after.
			currentProductRecord = recordSet.getRecord(i);
			detailDataSet.insertRow(false);
			detailDataSet.setString("PROD_CODE", currentProductRecord
					.getField("PROD_CODE").getString());
			if (detailTable.getDataSet() == spreadDataSet)
			{
				try {
					loadUnitPrices(detailDataSet);
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
			// Setting the quantities fires the quantity change listeners, which compute WS_VAL and
			// RT_VAL from the prices just set.
			detailDataSet.setBigDecimal("WS_QTY", BigDecimal.ONE);
			detailDataSet.setBigDecimal("RT_QTY", BigDecimal.ONE);
			detailDataSet.post();
		}
	}

	protected void prepareReport() {
		VariantHolder errorHolder = new VariantHolder();
		// Registers the print with DocPrintHelper under the current plan's unit and number; a
		// refusal aborts report preparation with the helper's message.
		if (!DocPrintHelper.register("PSP", masterDataSet.getBigDecimal("UNIT_ID"),
				masterDataSet.getString("PSP_NUM"), errorHolder))
			throw new RuntimeException((String) errorHolder.value);
	}

	protected Object buildReportDataSource(String datasetName) {
		// The report property detailIndex is 1-based: a value of 1 selects the first entry of
		// detailDataSets.
		return this.detailDataSets.get(Integer.parseInt(ReportBuilder
				.getProperty("PSP", datasetName, "detailIndex")) - 1);
	}

	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// Both dates are mandatory, FROM_DATE checked first; focus moves to the missing picker
		// before the exception names it.
		if (row.isNull("FROM_DATE")) {
			this.fromDatePicker.requestFocusInWindow();

			throw new ColumnRequiredException(row.getColumn("FROM_DATE"),
					this.fromDatePicker);
		}

		if (row.isNull("TO_DATE")) {
			this.toDatePicker.requestFocusInWindow();

			throw new ColumnRequiredException(row.getColumn("TO_DATE"),
					this.toDatePicker);
		}
	}

	protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
		// Checks only the plain detail set, in the order product code, wholesale price, wholesale
		// quantity, retail price, retail quantity; the first missing value switches to the detail
		// tab and raises ColumnRequiredException pointing at the table.
		if (dataSet == this.detailDataSet) {
			if (row.getString("PROD_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);

				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
						this.detailTable);
			}

			if (row.isNull("WS_UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);

				throw new ColumnRequiredException(row.getColumn("WS_UNIT_PRICE"),
						this.detailTable);
			}

			if (row.isNull("WS_QTY")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);

				throw new ColumnRequiredException(row.getColumn("WS_QTY"),
						this.detailTable);
			}

			if (row.isNull("RT_UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);

				throw new ColumnRequiredException(row.getColumn("RT_UNIT_PRICE"),
						this.detailTable);
			}

			if (row.isNull("RT_QTY")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);

				throw new ColumnRequiredException(row.getColumn("RT_QTY"),
						this.detailTable);
			}
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent e) {
			if (ProductSalesPlanFrame.this.spreadCheck.isSelected())
				ProductSalesPlanFrame.this.sendAssistEvent();
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Posts the shown set before switching, so a pending row is validated in the view it
			// was entered in. On failure the click is undone with setSelected, which fires no
			// action event, and the error goes to the registered DataSetException listeners or is
			// rethrown when there are none.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				spreadCheck.setSelected(!spreadCheck.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					ExceptionEvent exceptionEvent = new ExceptionEvent(
							detailDataSet, detailTable, ex);
					DataSetException.getExceptionListeners().dispatch(
							exceptionEvent);
				} else {
					throw ex;
				}
				return;
			}

			// Spreading wraps detailDataSet in spreadDataSet, shows it in the grid and registers
			// the pair in detailTdDataSets; unspreading detaches the wrapper and removes the pair.
			if (spreadCheck.isSelected()) {
				ProductSalesPlanFrame.this.spreadDataSet
						.setDataSet(ProductSalesPlanFrame.this.detailDataSet);
				ProductSalesPlanFrame.this.detailTable
						.setDataSet(ProductSalesPlanFrame.this.spreadDataSet);
				ProductSalesPlanFrame.this.detailTdDataSets.put(
						ProductSalesPlanFrame.this.detailDataSet,
						ProductSalesPlanFrame.this.spreadDataSet);
			} else {
				ProductSalesPlanFrame.this.spreadDataSet.setDataSet(null);
				ProductSalesPlanFrame.this.detailTable
						.setDataSet(ProductSalesPlanFrame.this.detailDataSet);
				ProductSalesPlanFrame.this.detailTdDataSets
						.remove(ProductSalesPlanFrame.this.detailDataSet);
			}
			// The info panel's detail part is shown only in spread mode, matching the class-level
			// keys sendAssistEvent sends there.
			ProductSalesPlanFrame.this.pssInfoPanel
					.setDetailVisible(spreadCheck.isSelected());
			// Moves to the current row of whichever set the grid now shows, then the detail
			// actions are refreshed.
			ProductSalesPlanFrame.this.detailTable.getDataSet().goToRow(
					ProductSalesPlanFrame.this.detailTable.getDataSet()
							.getRow());
			ProductSalesPlanFrame.this.showDetailStatus();
		}
	}
	
	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener
	{
		/**
		 * Resolves the product for a spread row once its keys are entered and writes its PROD_CODE
		 * into the underlying detail row. Without a class code or a spec number PROD_CODE is set
		 * to null instead.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			if ((row.getString("PROD_CLS_CODE").length() == 0)
					|| (row.getString("SPEC_NUM").length() == 0)) {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordSetsHolder = new VariantHolder();
				recordSetsHolder.value = new TransientRecordSet();

				VariantHolder errorHolder = new VariantHolder();
				try {
					if (!ProductHelper
							.getByNumber(new Object[] {
									row.getString("PROD_CLS_CODE"),
									row.getString("COLOR_CODE"),
									"#" + row.getString("SPEC_NUM"),
									row.getString("EDITION") }, false, null,
									recordSetsHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					// Parked so the PROD_CODE validate listener fills the detail row from this
					// record; any lookup error becomes a DataSetException with its message.
					currentProductRecord = ((RecordSet) recordSetsHolder.value)
							.getRecord(0);

					dataSet.getDataSet().setString("PROD_CODE",
							currentProductRecord.getField("PROD_CODE")
									.getString());
				} catch (Exception ex) {
					throw new DataSetException(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Writes wholesale and retail unit prices for the row's product class. Example: three rows of
	 * class 5 in sequence cost one pair of server calls; a class 7 row then fetches again, and a
	 * later class 5 row fetches again too, because only the last class is remembered.
	 */
	private void loadUnitPrices(DataSet dataSet) throws Exception
	{
		BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");

		if (!prodClsId.equals(lastProdClsId))
		{
			BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");

			VariantHolder priceHolder, errorHolder;
			SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);

			priceHolder = new VariantHolder();
			priceHolder.value = new PriceValue();
			errorHolder = new VariantHolder();
			// Wholesale uses the sales price service with the code SP for the master's unit; a
			// failure throws with the server message before lastProdClsId is updated, so the next
			// call retries.
			if (!salesPrice.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId,
					priceHolder, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}
			wsPriceValue = (PriceValue) priceHolder.value;

			RetailPrice retailPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);

			priceHolder = new VariantHolder();
			priceHolder.value = new PriceValue();
			// Retail is optional: when the retail service fails rtPriceValue becomes null and
			// RT_UNIT_PRICE keeps whatever it held, which validateDetail still requires before the
			// row can be posted.
			if (retailPrice.get(unitId, Global.GLOBAL_ID, "PB", prodClsId,
					priceHolder, errorHolder)) {
				rtPriceValue = ((PriceValue) priceHolder.value);
			} else {
				rtPriceValue = null;
			}
		}
		lastProdClsId = prodClsId;

		dataSet.setBigDecimal("WS_UNIT_PRICE", wsPriceValue.unitPrice);

		if (rtPriceValue != null) {
			dataSet.setBigDecimal("RT_UNIT_PRICE", rtPriceValue.unitPrice);
		}
	}
	
	
	/**
	 * WS_VAL = WS_UNIT_PRICE × WS_QTY, and it is null when either operand is null. The product is
	 * computed exactly in BigDecimal. For example, 0.1 × 3 gives 0.3.
	 */
	private void calcWsVal(Column column)
	{
		// The set is taken from the changed column, so the value is written into the set that
		// raised the change.
		DataSet dataSet = column.getDataSet();

		if ((dataSet.isNull("WS_UNIT_PRICE")) || (dataSet.isNull("WS_QTY"))) {
			dataSet.setAssignedNull("WS_VAL");
		} else
			dataSet.setBigDecimal("WS_VAL", dataSet
					.getBigDecimal("WS_UNIT_PRICE")
					.multiply(dataSet.getBigDecimal("WS_QTY")));
	}

	/**
	 * RT_VAL = RT_UNIT_PRICE × RT_QTY, computed the same way as WS_VAL, in BigDecimal.
	 */
	private void calcRtVal(Column column)
	{
		DataSet dataSet = column.getDataSet();

		if ((dataSet.isNull("RT_UNIT_PRICE")) || (dataSet.isNull("RT_QTY"))) {
			dataSet.setAssignedNull("RT_VAL");
		} else
			dataSet.setBigDecimal("RT_VAL", dataSet
					.getBigDecimal("RT_UNIT_PRICE")
					.multiply(dataSet.getBigDecimal("RT_QTY")));
	}

	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener
	{
		/**
		 * Shows or hides the info panel with its check box; on showing, the unit scope is built if
		 * needed and the current row is sent at once.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			pssInfoPanel.setVisible(assistInfoCheck.isSelected());
			if (pssInfoPanel.isVisible())
			{
				refreshAssistUnit();
				sendAssistEvent();
			}
		}

	}

	private class DetailAssisInputCheckItemListener implements ItemListener
	{
		/**
		 * Shows or hides the input panel; on showing, the unit scope and current unit are
		 * refreshed.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			productInputPanel.setVisible(assistInputCheck.isSelected());
			if (productInputPanel.isVisible())
				refreshAssistUnit();
		}
	}

	/**
	 * Binds a personnel picker to the operator, checker and assessor number conditions. The picker
	 * lists the owner's personnel with the code US; one pick fills the condition with a single
	 * PRSNL_NUM, several picks with an array of them, and a dialog closed without a pick leaves
	 * the value unchanged and returns false.
	 */
	protected void prepareConditions()
	{
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[]{"OPR_NUM", "CHKR_NUM", "ASSR_NUM"},
				new ConditionValuePickable()
				{
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> valueHolder)
					{
						Object result = null;
						String name = conditionItem.name;

						RecordSet recordSet = null;

						BigDecimal default_owner_id = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

						// recordSet is assigned inside the condition, so the dialog opens only for
						// the three bound names.
						if((name.equals("OPR_NUM") || name.equals("CHKR_NUM") || name.equals("ASSR_NUM"))
								&& (recordSet = SysOwnerPersonnelSelectDialog.select(
										ProductSalesPlanFrame.this, default_owner_id,
										"US", null, true, true)) != null)
						{
							int recordCount = recordSet.recordCount();

							if(recordCount > 1)
							{
								String[] items = new String[recordCount];

								for(int i = 0; i < recordCount; i++)
									items[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
								result = items;
							}
							else
								result = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
						}
						if(result != null)
							valueHolder.value = result;
						return result != null ? true : false;
					}
				});
	}

}
