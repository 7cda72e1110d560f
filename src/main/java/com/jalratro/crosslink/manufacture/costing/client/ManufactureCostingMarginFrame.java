/*
 * Shows a read-only list that compares the planned and actual unit cost of manufacture orders for
 * each product class. prepareData reads the EDITION code list and a default day count. prepared
 * receives that code list and loads it into storageDataSet, which backs the edition pick list.
 * listEntity fetches rows through a remote ManufactureCostingMargin stub. Only viewing is granted:
 * insert, modify and delete are switched off and their buttons hidden. Condition pickers help fill
 * the order-number and product-class filters, and a double-click on a row opens its MFO document.
 */
package com.jalratro.crosslink.manufacture.costing.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.manufacture.costing.intf.ManufactureCostingMargin;
import com.jalratro.crosslink.manufacture.order.client.ManufactureOrderFrame;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

public class ManufactureCostingMarginFrame extends SingleDataSetFrame {

	/**
	 * Holds the EDITION code rows; it is created in buildLayout, filled in prepared, and read by
	 * the edition description pick list for CODE and DESCRIPTION.
	 */
	private StorageDataSet storageDataSet;
	/**
	 * -1 means no default date range; initializeFilter acts only when this is above zero.
	 */
	private int defaultDocDays = -1;

	protected Object prepareData() throws Exception {
		 entityClass = ManufactureCostingMargin.class ;
		 Object data = new Object();
		// EDITION code list
		RecordSet r = SysCodeHelper.getRecordSet("EDITION");
		// prepared casts this value to RecordSet, so prepareData must return the code list and
		// nothing else.
		data = r;
		// Get DEFAULT_DAYS_IN_DOC_FILTER from SysParameter table
		try {
			// A missing or non-numeric parameter throws and is swallowed here, so defaultDocDays
			// stays -1 and the filter gets no default dates.
			defaultDocDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));

		} catch (Exception e) {

		}

		return data;
	}

	protected void prepared(Object data) throws Exception {
		 // These three cost columns are defined locally in buildLayout rather than from a model,
		 // and are kept out of the filter conditions.
		 omitConditionItems = new String[] {
              "PLND_UNIT_COST",
              "ACT_UNIT_COST",
              "DIFF_UNIT_COST"
         } ;
         // Sorting shares the same array object, so changing one list changes the other.
         omitSortItems = omitConditionItems ;
         DataSetHelper.loadFromRecordSet(this.storageDataSet, (RecordSet) data);
	}

	protected Object listEntity(Object queryOBj) throws Exception {
		 VariantHolder vh1 = new VariantHolder();
         vh1.value = new TransientRecordSet();

         VariantHolder vh2 = new VariantHolder();

         // The stub fills vh1's TransientRecordSet on success; on false, vh2 carries the error
         // message, which becomes the exception text.
         if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ManufactureCostingMargin.class).list(queryOBj, vh1, vh2)) {
                  throw new RemoteException((String) vh2.value);
         }

         return vh1.value ;
	}
	
	protected void checkPrivileges() throws Exception {
        VariantHolder msgHolder = new VariantHolder();

        // Uses the same privilege code that the server-side list checks, so the frame and the
        // server agree on who may view.
        this.canView = SysUserPaHelper.validate(null,
			            "MANUFACTURE_COSTING_MARGIN", Global.UNKNOWN_ID, msgHolder);

        // Prohibit all data manipulation actions.

        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }
	/**
	 * Example with defaultDocDays = 7 and today the 10th: TO_DATE is set to the 10th and FROM_DATE
	 * to the 4th, seven days counting both ends.
	 */
	protected void initializeFilter(DataSet filter) {
		if (defaultDocDays > 0) {

			Calendar now = Calendar.getInstance();

			String key = "DOC_DATE#TO_DATE";

			// hasColumn returns null when the filter has no such column, and then that bound is
			// skipped.
			if (filter.hasColumn(key) != null) {
				// set now date
				filter.setDate(key, new Date(now.getTimeInMillis()));
			}

			key = "DOC_DATE#FROM_DATE";

			if (filter.hasColumn(key) != null) {

				// set from date

				now.add(Calendar.DATE, -(defaultDocDays - 1));

				filter.setDate(key, new Date(now.getTimeInMillis()));
			}
		}
	}

	public ManufactureCostingMarginFrame() {
		super();
		// pack afterwards resizes the frame to its preferred size, which includes the list panel
		// size set in buildLayout.
		setBounds(0, 0, 730, 660);
		try {
			buildLayout();
		} catch (Exception ex) {
			// A failure while building is only printed, so the frame is still constructed, with
			// whatever layout was built before the error.
			ex.printStackTrace();
		}
		pack();
	}

	private void buildLayout() throws Exception {
		// Must exist before the edition pick list descriptor is created, because the descriptor
		// holds a reference to it.
		storageDataSet = new StorageDataSet();
	    
	    Column mfoNumColumn = new Column();
	    mfoNumColumn.setModel("MCS.MFO_NUM");
	    
	    Column docDateColumn = new Column();
	    docDateColumn.setModel("MCS.DOC_DATE");
	    docDateColumn.setVisible(0);
	    
	    Column prodClsIdColumn = new Column();
	    prodClsIdColumn.setModel("MCS.PROD_CLS_ID");
	    prodClsIdColumn.setVisible(0);
	    
	    Column prodClsCodeColumn = new Column();
	    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
	    
	    Column prodNameColumn = new Column();
	    prodNameColumn.setModel("PROD_CLS.PROD_NAME");
	    
	    Column editionColumn = new Column();
	    editionColumn.setModel("PROD_CLS.EDITION");
	    editionColumn.setVisible(0);
	    
	    Column editionDescColumn = new Column();
	    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
	    // Matches the row's EDITION value against the CODE column of the code list and shows the
	    // matching DESCRIPTION.
	    editionDescColumn.setPickList(
            new PickListDescriptor(storageDataSet,
                                   new String[] {"CODE"},
                                   new String[] {"DESCRIPTION"},
                                   new String[] {"EDITION"},
                                   "DESCRIPTION", true));
	    
	    Column plndUnitCostColumn = new Column();
	    plndUnitCostColumn.setVisible(1) ;
        // Scale 4 with precision 12 leaves 8 digits before the point, for example 12345678.1234.
        plndUnitCostColumn.setScale(4);
        plndUnitCostColumn.setPrecision(12);
        plndUnitCostColumn.setDataType(com.borland.dx.dataset.Variant.BIGDECIMAL);
        // These names match the column aliases in the server query, so the loaded values land in
        // these columns.
        plndUnitCostColumn.setColumnName("PLND_UNIT_COST");
        // The PLAN_VALUE caption serves as a MessageFormat pattern, with the COST caption filling
        // its placeholder.
        plndUnitCostColumn.setCaption(MessageFormat.format(DataModel.getDefault()
                .getCaption("PLAN_VALUE"), DataModel.getDefault().getCaption(
                "COST")));
	    
	    Column actUnitCostColumn = new Column();
	    actUnitCostColumn.setVisible(1) ;
        actUnitCostColumn.setScale(4);
        actUnitCostColumn.setPrecision(12);
        actUnitCostColumn.setDataType(com.borland.dx.dataset.Variant.BIGDECIMAL);
        actUnitCostColumn.setColumnName("ACT_UNIT_COST");
        actUnitCostColumn.setCaption(MessageFormat.format(DataModel.getDefault()
                .getCaption("ACTUAL_VALUE"), DataModel.getDefault().getCaption(
                "COST")));
	    
	    Column diffUnitCostColumn = new Column();
	    diffUnitCostColumn.setVisible(1) ;
        diffUnitCostColumn.setScale(4);
        diffUnitCostColumn.setPrecision(12);
        diffUnitCostColumn.setDataType(com.borland.dx.dataset.Variant.BIGDECIMAL);
        diffUnitCostColumn.setColumnName("DIFF_UNIT_COST");
        diffUnitCostColumn.setCaption(MessageFormat.format(DataModel.getDefault()
                .getCaption("DIFFERENCE_OF"), DataModel.getDefault().getCaption(
                "COST")));
        
        this.dataSet.setColumns(new Column[] {
               mfoNumColumn,
               docDateColumn,
               prodClsIdColumn,
               prodClsCodeColumn,
               prodNameColumn,
               editionColumn,
               editionDescColumn,
               plndUnitCostColumn,
               actUnitCostColumn,
               diffUnitCostColumn
         });

         this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
               "DIFFERENCE_OF"), DataModel.getDefault().getCaption(
               "MANUFACTURE_COST")));

         // Sized as 35 by 18 row heights; with a row height of 20 this gives 700 by 360.
         this.listPanel.setPreferredSize(new Dimension(
               this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 18));
         // Hide all data manipulation buttons.
         this.newButton.setVisible(false) ;
         this.saveButton.setVisible(false) ;
         this.deleteButton.setVisible(false) ;
         this.cancelButton.setVisible(false) ;

         // Hides the toolbar item directly after the cancel button, so no separator is left on its
         // own.
         this.mainToolBar.getComponent(
               this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(
               false); // Separator

         this.listTable.addMouseListener(new ListTableMouseListener());
	}
	protected void prepareConditions() {
		// A picker returns true only when the user chose something; on cancel the condition value
		// is left unchanged.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
			"MFO_NUM", "PROD_CLS_CODE" }, new ConditionValuePickable() {
		public boolean pick(ConditionItem item, VariantHolder<Object> value) {
					Object newValue = null;

					if (item.name.equals("MFO_NUM")) { // MFO_NUM Pick
						RecordSet select;
						if ((select = new ManufactureOrderFrame().select(
								ManufactureCostingMarginFrame.this, null,
								false, true)) != null) {
							// Only the first selected order's MFO_NUM is used.
							newValue = select.getRecord(0).getField("MFO_NUM")
									.getString();
						}
					} else {
						RecordSet select;
						if (item.name.equals("PROD_CLS_CODE")) { // PROD_CLS_CODE
																	// Pick
							if ((select = ProductClassSelectDialog.select(
									ManufactureCostingMarginFrame.this, null,
									true, false)) != null) {
								// Several selected classes yield a String[] of codes, for example
								// three codes for three rows; a single selection yields a plain
								// String.
								if (select.recordCount() > 1) {
									newValue = new String[select.recordCount()];

									for (int i = 0; i < select.recordCount(); ++i) {
										((String[]) newValue)[i] = select
												.getRecord(i).getField(
														"PROD_CLS_CODE")
												.getString();
									}
								} else {
									newValue = select.getRecord(0).getField(
											"PROD_CLS_CODE").getString();
								}
							}
						}
					}
					if (newValue != null) {
						value.value = newValue;
					}

					return (newValue != null);
				}
			});
	}
	private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
              // Acts only on a double-click over a non-empty list whose current row has a
              // non-blank MFO_NUM.
              if (e.getClickCount() >= 2
                      && ManufactureCostingMarginFrame.this.dataSet.getRowCount() > 0
                      && !ManufactureCostingMarginFrame.this.dataSet.getString(
                              "MFO_NUM").equals("")) { // MFO_NUM
                  // Double Clicked.
                  Object[] key = new Object[] {
                             (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                             ManufactureCostingMarginFrame.this.dataSet
                                        .getString("MFO_NUM") };

                  DocHelper.showByKey(ManufactureCostingMarginFrame.this, "MFO", key);
              }
         }
	}
}
