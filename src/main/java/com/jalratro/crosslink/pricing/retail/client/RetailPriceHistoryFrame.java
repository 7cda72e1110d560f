/*
 * Shows a read-only, filterable history of retail prices, loaded from a remote service, in a
 * single list table. The constructor lays out the columns and filter controls. prepareData fetches
 * six code and hierarchy record sets, and prepared turns them into lookup data sets and combo
 * models, then picks the default filter mode. The price-scope and unit-hierarchy combos together
 * decide the filter schema and which shop and retailer columns are visible. listEntity sends the
 * combo codes and date range with each query, and double-clicking a row the user's own unit owns
 * opens the matching TPN document.
 */
package com.jalratro.crosslink.pricing.retail.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.retail.intf.RetailPriceHistory;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Fills in the hooks of the single-data-set frame base; prepared casts its argument to the exact
 * RecordSet array that prepareData returns, so the two must agree on order and length.
 */
public class RetailPriceHistoryFrame extends SingleDataSetFrame {

	/**
	 * Builds the whole UI up front; the combos stay empty until prepared fills their models.
	 */
	public RetailPriceHistoryFrame() {
        super();
        
		this.setBounds(0, 0, 800, 600);

		// A failure while building is only printed, so the frame is still packed and returned with
		// whatever controls were created before the exception.
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
		// pack resizes the window to its components' preferred sizes, so the 800 by 600 given
		// above only survives as the 0,0 origin; the list pane's preferred size set in buildUi is
		// what mostly drives the final size.
		this.pack();
	}

	/**
	 * Creates the four lookup data sets first, because each description column's pick list
	 * captures its lookup set at construction and prepared later loads rows into those same
	 * instances. It then defines the list columns, the filter panel, the toolbar changes and the
	 * listeners.
	 */
	private void buildUi() {
        // Data
        
        specOfrDataSet = new StorageDataSet();
        prcScpDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        prcOprDataSet = new StorageDataSet();

        //~ dataSet

        Column retailerIDColumn = new Column();
        // A visibility of 0 hides the column from the list table while keeping it in the data set,
        // so later code can still read the value.
        retailerIDColumn.setVisible(0);
        retailerIDColumn.setModel("TPL_H.RETAILER_ID");
        
        Column retailerNumColumn = new Column();
        retailerNumColumn.setVisible(0);
        retailerNumColumn.setModel("RETAILER.RETAILER_NUM");
        
        Column retailerNameColumn = new Column();
        retailerNameColumn.setVisible(0);
        retailerNameColumn.setModel("RETAILER.RETAILER_NAME");

        Column shopIDColumn = new Column();
        shopIDColumn.setVisible(0);
        shopIDColumn.setModel("SHOP.SHOP_ID");
        
        Column shopNumColumn = new Column();
        shopNumColumn.setVisible(0);
        shopNumColumn.setModel("SHOP.SHOP_NUM");
        
        Column shopNameColumn = new Column();
        shopNameColumn.setVisible(0);
        shopNameColumn.setModel("SHOP.SHOP_NAME");

        Column prodClsIDColumn = new Column();
        prodClsIDColumn.setVisible(0);
        prodClsIDColumn.setModel("PROD_CLS.PROD_CLS_ID");
        
        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        
        Column prodNameColumn = new Column();
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");
        
        Column editionColumn = new Column();
        editionColumn.setModel("PROD_CLS.EDITION");
        editionColumn.setVisible(0);

        Column editionDescColumn = new Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Looks up the row's EDITION value against CODE in the edition lookup set and shows the
        // matching DESCRIPTION. The final true asks the pick list to enforce that only listed
        // codes are accepted.
        editionDescColumn.setPickList(
            new PickListDescriptor(
                this.editionDataSet
                , new String[] { "CODE" }
                , new String[] { "DESCRIPTION" }
                , new String[] { "EDITION" }
                , "DESCRIPTION", true
            )
        );
        editionDescColumn.setVisible(0);
        
        Column unitIDColumn = new Column();
        unitIDColumn.setVisible(0);
        unitIDColumn.setModel("SYS_UNIT.UNIT_ID");
        
        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        
        Column unitNameColumn = new Column();
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        
        Column tpnNumColumn = new Column();
        tpnNumColumn.setModel("TPL_H.TPN_NUM");
        
        Column prcOprColumn = new Column();
        prcOprColumn.setModel("TPL_H.PRC_OPR");
        // Only the raw operation code is hidden; its readable description in the next column stays
        // visible.
        prcOprColumn.setVisible(0);
        
        Column prcOprDescColumn = new Column();
        prcOprDescColumn.setModel("SYS_CODE_DESC.PRC_OPR_DESC");
        prcOprDescColumn.setPickList(
            new PickListDescriptor(
                this.prcOprDataSet
                , new String[] { "CODE" }
                , new String[] { "DESCRIPTION" }
                , new String[] { "PRC_OPR" }
                , "DESCRIPTION", true
            )
        );
        
        Column execTimeColumn = new Column();
        execTimeColumn.setModel("TPL_H.EXEC_TIME");
        
        // The scope code and its description both start hidden; the price-scope listener shows the
        // description only when a scope other than "D" is chosen.
        Column prcScpColumn = new Column();
        prcScpColumn.setVisible(0);
        prcScpColumn.setModel("TPN.PRC_SCP");
        
        Column prcScpDescColumn = new Column();
        prcScpDescColumn.setVisible(0);
        prcScpDescColumn.setModel("SYS_CODE_DESC.PRC_SCP_DESC");
        prcScpDescColumn.setPickList(
            new PickListDescriptor(
                this.prcScpDataSet
                , new String[] { "CODE" }
                , new String[] { "DESCRIPTION" }
                , new String[] { "PRC_SCP" }
                , "DESCRIPTION", true
            )
        );
        
        Column unitPriceColumn = new Column();
        unitPriceColumn.setModel("TPL_H.UNIT_PRICE");
        
        Column discRateColumn = new Column();
        discRateColumn.setModel("TPL_H.DISC_RATE");
        
        Column FNLPriceColumn = new Column();
        FNLPriceColumn.setModel("TPL_H.FNL_PRICE");
        
        // The spec-offer lookup set is loaded from the "BOOLEAN" code set in prepared, so this
        // column displays that set's description for the stored code.
        Column specOfrIdColumn = new Column();
        specOfrIdColumn.setVisible(0);
        specOfrIdColumn.setModel("TPL_H.SPEC_OFR");
        
        Column specOfrDescColumn = new Column();
        specOfrDescColumn.setPickList(
            new PickListDescriptor(
                this.specOfrDataSet
                , new String[] { "CODE" }
                , new String[] { "DESCRIPTION" }
                , new String[] { "SPEC_OFR" }
                , "DESCRIPTION", true
            )
        );
        specOfrDescColumn.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
        
        Column expdDateColumn = new Column();
        expdDateColumn.setModel("TPL_H.EXPD_DATE");
        
        // The array order is the column order in the list table. The SHOP and RETAILER number and
        // name columns start hidden and are later toggled by their short names from the combo
        // listeners.
        this.dataSet.setColumns(
            new Column[] {
                retailerIDColumn
                , retailerNumColumn
                , retailerNameColumn
                , shopIDColumn
                , shopNumColumn
                , shopNameColumn
                , prodClsIDColumn
                , prodClsCodeColumn
                , prodNameColumn
                , editionColumn
                , editionDescColumn
                , unitIDColumn
                , unitCodeColumn
                , unitNameColumn
                , tpnNumColumn
                , prcOprColumn
                , prcOprDescColumn
                , execTimeColumn
                , prcScpColumn
                , prcScpDescColumn
                , unitPriceColumn
                , discRateColumn
                , FNLPriceColumn
                , specOfrIdColumn
                , specOfrDescColumn
                , expdDateColumn
            }
        );

        // Components

        this.listTablePane.setPreferredSize(
            new Dimension(
                this.listTable.getRowHeight() * 38
                , this.listTable.getRowHeight() * 16
            )
        );

        // The list pane above is sized in row heights, 38 wide and 16 tall; at a 16-pixel row that
        // gives 608 by 256 pixels. The title comes from the "HISTORY_OF" caption pattern with the
        // "RETAIL_PRICE" caption as its argument.
        this.setTitle(
            MessageFormat.format(
                DataModel.getDefault().getCaption("HISTORY_OF")
                , DataModel.getDefault().getCaption("RETAIL_PRICE")
            )
        );

        // Filter mode panel
        {
            // Columns 0, 3 and 6 are fixed 5-pixel gutters, labels sit in columns 1 and 4 and
            // editors in 2 and 5. Rows 0 and 2 hold the controls, and rows 1 and 3 have a 5-pixel
            // minimum height.
            GridBagLayout filterModePanelLayout = new  GridBagLayout();
            filterModePanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
            filterModePanelLayout.rowHeights = new int[]{0, 5, 0, 5};
            this.filterModePanel.setLayout(filterModePanelLayout);
            
            this.tpTypeLabel = new JLabel();
            this.filterModePanel.add(this.tpTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            this.tpTypeLabel.setText(DataModel.getDefault().getLabel("TPL.TP_TYPE"));
            
            // The transaction-type combo has no listener; its selection is read only when
            // listEntity builds a query.
            this.tpTypeCombo = new JComboBox();
            this.filterModePanel.add(this.tpTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            
            this.prcScpLabel = new JLabel();
            this.prcScpLabel.setText(DataModel.getDefault().getLabel("SPN.PRC_SCP"));
            this.filterModePanel.add(this.prcScpLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            
            this.prcScpCombo = new JComboBox();
            // The listener is attached before prepared installs a model, so the later programmatic
            // selection of the default scope goes through it like a user choice.
            this.prcScpCombo.addItemListener(new PrcScpFilterComboItemListener());
            // The prototype fixes the combo's preferred width to that of eight 'A' characters,
            // whatever the length of the longest description.
            this.prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
            this.filterModePanel.add(this.prcScpCombo, new GridBagConstraints(5, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
                0), 0, 0));

            this.fromDateLabel = new JLabel();
            this.filterModePanel.add(this.fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
            
			// The date pickers get weightx 1.0, so they absorb the panel's spare width while
			// labels keep their natural size.
			this.fromDatePicker = new JDatePicker();
            this.filterModePanel.add(this.fromDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0,
                    0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            
            this.toDateLabel = new JLabel();
            this.filterModePanel.add(this.toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
            
			this.toDatePicker = new JDatePicker();
            this.filterModePanel.add(this.toDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0,
                    0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        }

        {
            // Editing buttons are hidden because checkPrivileges denies insert, modify and delete;
            // this frame only views history.
            this.newButton.setVisible(false);
            this.deleteButton.setVisible(false);
            this.saveButton.setVisible(false);
            this.cancelButton.setVisible(false);

            // Hides whatever component sits immediately after the refresh button in the base
            // toolbar, so this depends on the order in which the base class filled the toolbar.
            Component component = this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.refreshButton) + 1);
            component.setVisible(false);
        }

        // Filler panel
        {
            // With weighty 1.0 in row 3, the empty filler takes all extra vertical space, which
            // keeps the filter rows pinned to the top of the panel.
            this.fillerPanel = new JPanel();
            this.fillerPanel.setLayout(new BorderLayout());
            this.filterModePanel.add(this.fillerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
                    0), 0, 0));
        }
        
        // Mouse listener
        
        this.listTable.addMouseListener(
            new ListTableMouseListener()
        );

        {
			// The hierarchy label and combo are appended to the end of the main toolbar rather
			// than placed in the filter panel.
			this.unitHierLabel = new JLabel();
            this.mainToolBar.add(this.unitHierLabel);
            this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));

			this.unitHierCombo = new JComboBox();
            this.mainToolBar.add(this.unitHierCombo);
            // As with the scope combo, this listener sees the default selection made in prepared;
            // the 12-character prototype below sets its width.
            this.unitHierCombo.addItemListener(new UnitHierFilterComboItemListener());
            this.unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
        }
	}

	/**
	 * The array order is a contract with prepared: 0 spec-offer lookup, 1 price scope, 2
	 * transaction type, 3 unit hierarchies, 4 edition, 5 price operation.
	 */
	protected Object prepareData() throws Exception {
	    return new RecordSet[] {
	        SysCodeHelper.getRecordSet("BOOLEAN"),
	        SysCodeHelper.getRecordSet("PRC_SCP"),
	        SysCodeHelper.getRecordSet("TP_TYPE"),
	        SysUnitHierarchyHelper.getJoinedRecordSet(),
            SysCodeHelper.getRecordSet("EDITION"),
            SysCodeHelper.getRecordSet("PRC_OPR")
	        };
	}

	/**
	 * Loads the lookup data sets, builds the three combo models and then selects the defaults. The
	 * model building must finish before any selection, because both listeners read the current
	 * item of both the scope and hierarchy combos.
	 */
	protected void prepared(Object data) throws Exception {
	    RecordSet[] recordSets = (RecordSet[])data;
	    
        // Initialize spec ofer data set
        DataSetHelper.loadFromRecordSet(this.specOfrDataSet, recordSets[0]);
        // Entry 0, the "BOOLEAN" codes, feeds the spec-offer lookup above; entries 2 and 3 are not
        // loaded into data sets and only feed combos below.
        DataSetHelper.loadFromRecordSet(this.prcScpDataSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(this.editionDataSet, recordSets[4]);
        DataSetHelper.loadFromRecordSet(this.prcOprDataSet, recordSets[5]);

        // Initialize price SCP combo
        int prcScpIndex = -1;
        {
            // Each code becomes a CodeValue of code and description, and the position of code "D"
            // is remembered. If "D" appears twice the last one wins; if it never appears the index
            // stays -1 and no default is forced.
            RecordSet recordSet = recordSets[1];

            Vector<CodeValue> items = new Vector<CodeValue>();

            for (int i = 0; i < recordSet.recordCount(); i++) {
                String currCode = recordSet.getRecord(i).getField("CODE").getString();

                items.add(
                        new CodeValue(
                                currCode,
                                recordSet.getRecord(i).getField("DESCRIPTION").getString()));

                if (currCode.equals("D")) {
                    prcScpIndex = i;
                }
            }

            // A DefaultComboBoxModel built from a non-empty Vector selects its first element, so
            // the combo has a selection even when "D" is missing.
            this.prcScpCombo.setModel(new DefaultComboBoxModel(items));
        }

        // Initialize tp type combo
        int tpTypeIndex = -1;
        {
            // Same pattern as the scope combo, this time remembering the position of code "PB" as
            // the default transaction type.
            RecordSet recordSet = recordSets[2];

            Vector<CodeValue> items = new Vector<CodeValue>();

            for (int i = 0; i < recordSet.recordCount(); i++) {
                String currCode = recordSet.getRecord(i).getField("CODE").getString();
                
                items.add(
                        new CodeValue(
                                currCode,
                                recordSet.getRecord(i).getField("DESCRIPTION").getString()));

                if (currCode.equals("PB")) {
                	tpTypeIndex = i;
                }
            }

            this.tpTypeCombo.setModel(new DefaultComboBoxModel(items));
        }

        // Initialize unit hier combo
        {
            // Each hierarchy becomes a CodeValue keyed by UNIT_HIER_ID with UNIT_HIER_NAME as its
            // text.
            RecordSet recordSet = recordSets[3];
            
            Vector<CodeValue> items = new Vector<CodeValue>();

            for (int i = 0; i < recordSet.recordCount(); i++) {
                items.add(
                        new CodeValue(
                                recordSet.getRecord(i).getField("UNIT_HIER_ID").getString(),
                                recordSet.getRecord(i).getField("UNIT_HIER_NAME").getString()));
            }

            // The blank entry with a null code stands for "no hierarchy": the listeners treat a
            // null or empty code that way, and listEntity sends null for UNIT_HIER_ID.
            items.insertElementAt(
                    new CodeValue(null, ""), 0);

            this.unitHierCombo.setModel(new DefaultComboBoxModel(items));
        }
        
        {
            // Switch on intended filter mode
            if (prcScpIndex >= 0) {
                // This runs after the hierarchy model exists, because the scope listener casts the
                // hierarchy combo's selected item and reads its code.
                this.prcScpCombo.setSelectedIndex(prcScpIndex);
            }

            if (tpTypeIndex >= 0) {
                this.tpTypeCombo.setSelectedIndex(tpTypeIndex);
            }

            // Index 0 is the blank entry, so the default view is the non-hierarchy mode with
            // retailer columns hidden.
            this.unitHierCombo.setSelectedIndex(0);

            // Both the retailer and shop entries in the filter panel's variables are set to the
            // history-view privilege name.
            this.dataSetFilterPanel.getVariables().put("PRIV_RETAILER", "RETAIL_PRICE_HISTORY_VIEW");
            this.dataSetFilterPanel.getVariables().put("PRIV_SHOP", "RETAIL_PRICE_HISTORY_VIEW");
        }
	}

	/**
	 * Grants view only when the user holds the history-view privilege; insert, modify and delete
	 * are always false, which matches the hidden editing buttons.
	 */
	protected void checkPrivileges() throws Exception {
	    VariantHolder privilegeHolder = new VariantHolder();
		
        this.canView = SysUserPaHelper.validate(null, "RETAIL_PRICE_HISTORY_VIEW", Global.UNKNOWN_ID, privilegeHolder);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * Collects the filter controls into a variables map and calls the remote RetailPriceHistory
	 * list with the base-built condition. A true result returns the filled record set; false
	 * raises a RemoteException carrying the server's message.
	 */
	protected Object listEntity(Object condition) throws Exception {
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder recordSetHolder = new VariantHolder();
        // The holder starts with an empty record set for the remote call to fill in.
        recordSetHolder.value = new TransientRecordSet();
        HashMap variables = new HashMap();

        // Each combo contributes its selected code only when something is selected; the scope and
        // type codes are sent as strings via toString.
        if (this.tpTypeCombo.getSelectedItem() != null) {
            variables.put("TP_TYPE", ((CodeValue)this.tpTypeCombo.getSelectedItem()).code.toString());
        }

        if (this.prcScpCombo.getSelectedItem() != null) {
            variables.put("PRC_SCP", ((CodeValue)this.prcScpCombo.getSelectedItem()).code.toString());
        }

        if (this.unitHierCombo.getSelectedItem() != null) {
            // Choosing the blank hierarchy entry still puts the key, with a null value, since only
            // an absent selection skips it.
            variables.put("UNIT_HIER_ID", (String)((CodeValue)this.unitHierCombo.getSelectedItem()).code);
        }

        // Both dates are always put, whatever the pickers return, so the service receives the keys
        // even when a date is not set.
        Date fromDate = this.fromDatePicker.getDate();
        Date toDate = this.toDatePicker.getDate();
        variables.put("FROM_DATE", fromDate);
        variables.put("TO_DATE", toDate);

        // A new stub is obtained from the default consumer's session on every call.
        if (
            new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    .newStub(RetailPriceHistory.class).list(
                            variables,
                            condition,
                            recordSetHolder,
                            messageHolder
                            )
        ) {
            return recordSetHolder.value;
        } else {
            throw new RemoteException((String)messageHolder.value);
        }
	}

	/**
	 * Binds dialog-based pickers to the product-class and unit-code conditions, then rebuilds the
	 * sort choices from the data set.
	 */
	protected void prepareConditions() {
        ConditionItemsHelper
                .bindPicker(
                        this.conditionItems,
                        new String[] { 
                            "PROD_CLS_CODE",
                            "UNIT_CODE"
                            },
                        new ConditionValuePickable() {
                            // Opens the dialog for the condition being picked and stores one code,
                            // or an array of codes, in the holder. It returns true only when the
                            // user chose something.
                            @Override
                            public boolean pick(
                                    ConditionItem conditionItem,
                                    VariantHolder<Object> valueHolder) {

                                Object value = null;
                                String conditionName = conditionItem.name;
                                // The owner id from the consumer environment limits the unit
                                // dialog; the product dialog does not use it.
                                BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                                                           .getEnv("OWNER_ID");

                                if (conditionName.equals("PROD_CLS_CODE")) {
                                    RecordSet recordSet;
                                    
                                    // A null result from the dialog leaves value null, so the
                                    // method returns false and the condition keeps its previous
                                    // value.
                                    if (
                                        (recordSet =
                                                ProductClassSelectDialog
                                                        .select(
                                                            RetailPriceHistoryFrame.this,
                                                            null,
                                                            true,
                                                            false))
                                                != null
                                    ) {
                                        // Several selections become an array of codes; a single
                                        // selection stays a plain string. For example, picking
                                        // three classes gives a String[3], while picking one gives
                                        // its code alone.
                                        int recordCount = recordSet.recordCount();
                                        if (recordCount > 1) {
                                            String[] values = new String[recordCount];
                                            for (int i = 0; i < recordCount; i++) {
                                                values[i] =
                                                        recordSet.getRecord(i)
                                                                .getField("PROD_CLS_CODE")
                                                                .getString();
                                            }
                                            value = values;
                                        } else {
                                            value =
                                                    recordSet.getRecord(0)
                                                            .getField("PROD_CLS_CODE")
                                                            .getString();
                                        }
                                    }
                                } else if (conditionName.equals("UNIT_CODE")) {
                                    RecordSet recordSet;
                                    
                                    // Unlike the product dialog, the unit dialog receives the
                                    // owner id, so the listed units depend on the current owner.
                                    if (
                                        (recordSet =
                                                SysOwnerUnitSelectDialog
                                                        .select(
                                                                RetailPriceHistoryFrame.this,
                                                                ownerId,
                                                                null,
                                                                true,
                                                                true))
                                                != null
                                    ) {
                                        int recordCount = recordSet.recordCount();
                                        if (recordCount > 1) {
                                            String[] values = new String[recordCount];
                                            for (int i = 0; i < recordCount; i++) {
                                                values[i] =
                                                        recordSet.getRecord(i)
                                                                .getField("UNIT_CODE")
                                                                .getString();
                                            }
                                            value = values;
                                        } else {
                                            value =
                                                    recordSet.getRecord(0)
                                                            .getField("UNIT_CODE")
                                                            .getString();
                                        }
                                    }
                                }

                                // The holder is only written when a value was picked, so a
                                // cancelled dialog never clears an existing condition value.
                                if (value != null) {
                                    valueHolder.value = value;
                                }

                                if (value != null) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
        
        // The sort items are cleared before loading so the list does not pile up duplicates when
        // this runs again.
        this.sortItems.clear();
        SortItemsHelper
                .load(this.sortItems, this.dataSet, this.omitSortItems);
        this.sortListPanel.setItems(this.sortItems);
	}
	
	/**
	 * Switches between the default and per-unit price-scope views. The schema name combines the
	 * scope with the hierarchy choice, and the shop and scope-description columns are shown or
	 * hidden to match.
	 */
	private class PrcScpFilterComboItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // A selection change also produces a DESELECTED event for the old item; skipping it
            // keeps the work to once per change.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            
            // Both codes are read from the current combos, so this listener and the hierarchy
            // listener always derive the schema from the same pair of choices.
            String prcScp = (String)((CodeValue)RetailPriceHistoryFrame.this.prcScpCombo.getSelectedItem()).code;
            String unitHierId = (String)((CodeValue)RetailPriceHistoryFrame.this.unitHierCombo.getSelectedItem()).code;
            
            // For example, scope "D" with hierarchy "7" gives schema "L_DEFAULT", while scope "S"
            // with the blank hierarchy gives "UNIT".
            if (prcScp.equals("D")) {
                RetailPriceHistoryFrame.this.dataSetFilterPanel
                    .setSchema((unitHierId != null && unitHierId.length() > 0 ? "L_" : "") + "DEFAULT");

                // In the default scope the shop columns and the scope description are hidden; any
                // other scope shows them.
                RetailPriceHistoryFrame.this.dataSet.getColumn("SHOP_NUM").setVisible(0);
                RetailPriceHistoryFrame.this.dataSet.getColumn("SHOP_NAME").setVisible(0);
                RetailPriceHistoryFrame.this.dataSet.getColumn("PRC_SCP_DESC").setVisible(0);
            } else {
                RetailPriceHistoryFrame.this.dataSetFilterPanel
                    .setSchema((unitHierId != null && unitHierId.length() > 0 ? "L_" : "") + "UNIT");

                RetailPriceHistoryFrame.this.dataSet.getColumn("SHOP_NUM").setVisible(1);
                RetailPriceHistoryFrame.this.dataSet.getColumn("SHOP_NAME").setVisible(1);
                RetailPriceHistoryFrame.this.dataSet.getColumn("PRC_SCP_DESC").setVisible(1);
            }
            
            // Prepare sort items
            RetailPriceHistoryFrame.this.sortItems.clear();
            // The sort items are rebuilt from the data set after the visibility changes and handed
            // back to the sort panel.
            SortItemsHelper
                    .load(
                            RetailPriceHistoryFrame.this.sortItems,
                            RetailPriceHistoryFrame.this.dataSet,
                            RetailPriceHistoryFrame.this.omitSortItems);
            RetailPriceHistoryFrame.this.sortListPanel
                    .setItems(RetailPriceHistoryFrame.this.sortItems);
            
            // Resetting the list pane and then detaching and reattaching the data set makes the
            // table rebind to the data set with its changed column visibility.
            RetailPriceHistoryFrame.this.listPane.resetToPreferredSizes();

            RetailPriceHistoryFrame.this.listTable.setDataSet(null);
            RetailPriceHistoryFrame.this.listTable.setDataSet(RetailPriceHistoryFrame.this.dataSet);
        }
	}
	
    /**
     * Switches between the plain and hierarchy-limited views. It sets the filter panel's
     * UNIT_HIER_ID and MODE variables, picks the schema with or without the "L_" prefix, and
     * toggles the retailer columns.
     */
    private class UnitHierFilterComboItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            
            String prcScp = (String)((CodeValue)RetailPriceHistoryFrame.this.prcScpCombo.getSelectedItem()).code;
            String unitHierId = (String)((CodeValue)RetailPriceHistoryFrame.this.unitHierCombo.getSelectedItem()).code;
            
            // The blank entry's null code, or an empty code, means no hierarchy: UNIT_HIER_ID
            // becomes null, MODE becomes "O" and the retailer columns are hidden.
            if (unitHierId == null || unitHierId.length() == 0) {
                RetailPriceHistoryFrame.this.dataSetFilterPanel.getVariables()
                    .put("UNIT_HIER_ID", null);
                RetailPriceHistoryFrame.this.dataSetFilterPanel
                    .setSchema(prcScp.equals("D") ? "DEFAULT" : "UNIT");
                RetailPriceHistoryFrame.this.dataSetFilterPanel.getVariables()
                    .put("MODE", "O");

                RetailPriceHistoryFrame.this.dataSet.getColumn("RETAILER_NUM").setVisible(0);
                RetailPriceHistoryFrame.this.dataSet.getColumn("RETAILER_NAME").setVisible(0);
            } else {
                RetailPriceHistoryFrame.this.dataSetFilterPanel.getVariables()
                    .put("UNIT_HIER_ID", unitHierId);
                // With a hierarchy chosen, the schema gets the "L_" prefix; for example, a scope
                // other than "D" gives "L_UNIT", and MODE becomes "L".
                RetailPriceHistoryFrame.this.dataSetFilterPanel
                    .setSchema("L_" + (prcScp.equals("D") ? "DEFAULT" : "UNIT"));
                RetailPriceHistoryFrame.this.dataSetFilterPanel.getVariables()
                    .put("MODE", "L");

                RetailPriceHistoryFrame.this.dataSet.getColumn("RETAILER_NUM").setVisible(1);
                RetailPriceHistoryFrame.this.dataSet.getColumn("RETAILER_NAME").setVisible(1);
            }
            
            // Prepare sort items
            RetailPriceHistoryFrame.this.sortItems.clear();
            // As in the scope listener, the sort items and table binding are refreshed so the
            // retailer columns' new visibility takes effect.
            SortItemsHelper
                    .load(
                            RetailPriceHistoryFrame.this.sortItems,
                            RetailPriceHistoryFrame.this.dataSet,
                            RetailPriceHistoryFrame.this.omitSortItems);
            RetailPriceHistoryFrame.this.sortListPanel
                    .setItems(RetailPriceHistoryFrame.this.sortItems);
            
            RetailPriceHistoryFrame.this.listPane.resetToPreferredSizes();

            RetailPriceHistoryFrame.this.listTable.setDataSet(null);
            RetailPriceHistoryFrame.this.listTable.setDataSet(RetailPriceHistoryFrame.this.dataSet);
        }
}
    
	// <uic>

	private JComboBox unitHierCombo;
	/**
	 * Combo models are installed in prepared; the data-set fields below are the pick-list sources
	 * created in buildUi.
	 */
	private JLabel unitHierLabel;
	
	private JComboBox prcScpCombo;
	private JLabel prcScpLabel;
	private JLabel fromDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel toDateLabel;
	private JDatePicker toDatePicker;
	private JLabel tpTypeLabel;
	private JComboBox tpTypeCombo;
	private JPanel fillerPanel;

	/**
	 * These four lookup data sets are shared by the description columns' pick lists and filled
	 * once in prepared.
	 */
	private StorageDataSet specOfrDataSet;
	private StorageDataSet prcScpDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet prcOprDataSet;

	// </uic>

	private class ListTableMouseListener extends MouseAdapter {
	    /**
	     * Opens the TPN document behind the current row on a double click.
	     */
	    @Override
	    public void mouseClicked(MouseEvent e) {
	        // The click needs at least two clicks and a non-empty list. The current row's UNIT_ID
	        // must equal the environment's OWNER_ID, and its TPN_NUM must be non-empty; rows from
	        // other units are ignored.
	        if (
                e.getClickCount() >= 2
                && dataSet.getRowCount() > 0
                && dataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"))
                && dataSet.getString("TPN_NUM").length() > 0
	        ) {
                // The key array order, unit id then TPN number, is what the TPN document is looked
                // up by.
                Object keys[] = { dataSet.getBigDecimal("UNIT_ID"), dataSet.getString("TPN_NUM") };
	            DocHelper.showByKey(RetailPriceHistoryFrame.this, "TPN", keys);
	        }
	    }
	}
}
