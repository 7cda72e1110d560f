/*
 * Provides a Swing editor for suite records (TSU rows) with two detail lists: product-class price
 * lines and a shop list. prepareData gathers code lists, hierarchy nodes and the number pattern.
 * prepared unpacks them by index into the lookup datasets behind the pick-list columns. Column
 * listeners keep each product line's price, rate, final price and value consistent through
 * recalcAmounts. They also re-price "OC" lines from the master totals and empty the shop list when
 * the node or unlimited flag changes. Each product or shop grid cell opens a selection dialog, and
 * the picked record is cached in a field that the matching change listener uses once and then
 * clears.
 */
package com.jalratro.crosslink.pricing.promotion.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.promotion.intf.RetailSuite;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The masterDataSet, detailDataSet, panes, tables, action maps and permission flags used here are
 * not declared in this class, so they come from MasterDetailFrame.
 */
public class RetailSuiteFrame extends MasterDetailFrame {
	
	public RetailSuiteFrame() {
		
		// Only a starting size. pack() below resizes the window to the preferred sizes that
		// initComponents sets.
		setBounds(0, 0, 600, 400);

		try {
			// An exception while building is printed and not rethrown, so the constructor still
			// packs the frame and adds the edit listener.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		pack();
		
		// The edit listener is attached after initComponents, because it needs masterDataSet's
		// columns to be in place for the insert defaults.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Builds the column definitions for the master, product and shop datasets, then lays out the
	 * master form, the footer and the shop tab. Each setModel string names a "TABLE.COLUMN" key of
	 * the data model.
	 */
	private void initComponents() throws Exception {
		
		//****组件定义开始
		
		tsuTypeDataSet = new StorageDataSet();
		// The lookup sets start empty and are only filled in prepared(), but the pick lists below
		// refer to them from the start.
		unlimitedDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		tsuStatusDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		
		Column tsuRetailerIdColumn = new Column();
		// Visibility 0 hides the id from grids. The column still holds the value that the
		// description columns, validation and saving rely on.
		tsuRetailerIdColumn.setVisible(0);
		tsuRetailerIdColumn.setModel("TSU.RETAILER_ID");
		//
		Column tsuIdColumn = new Column();
		tsuIdColumn.setVisible(0);
		tsuIdColumn.setModel("TSU.TSU_ID");
		//
		Column tsuNumColumn = new Column();
		tsuNumColumn.setModel("TSU.TSU_NUM");
		// The validate hook runs on every edit of the suite number, before the value is stored.
		tsuNumColumn.addColumnChangeListener(new MasterDataSetTsuNumColumnChangeListener());
		//		
		Column tsuNameColumn = new Column();
		tsuNameColumn.setModel("TSU.TSU_NAME");
		//		
		Column tsuTypeColumn = new Column();
		tsuTypeColumn.setVisible(0);
		// A change of the hidden type code runs showRowStatus, which switches the total fields
		// between editable and read-only.
		tsuTypeColumn.addColumnChangeListener(new MasterDataSetTsuTypeColumnChangeListener());
		tsuTypeColumn.setModel("TSU.TSU_TYPE");
		//
		Column tsuTypeDescColumn = new Column();
		// The description column shows DESCRIPTION from tsuTypeDataSet and writes the matching
		// CODE into TSU_TYPE. Picking in tsuTypeCombo therefore changes the hidden code and fires
		// its listener.
		tsuTypeDescColumn.setPickList(new PickListDescriptor(tsuTypeDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"TSU_TYPE"}, "DESCRIPTION", true));
		tsuTypeDescColumn.setModel("SYS_CODE_DESC.TSU_TYPE_DESC");
		//
		Column unlimitedColumn = new Column();
		unlimitedColumn.setVisible(0);
		// Changing the unlimited code empties the shop list and enables or disables the shop tab.
		unlimitedColumn.addColumnChangeListener(new MasterDataSetUnlimitedColumnChangeListener());
		unlimitedColumn.setModel("TSU.UNLIMITED");
		//
		Column unlimitedDescColumn = new Column();
		// unlimitedDataSet is loaded from the "BOOLEAN" code list in prepared(), so this pick list
		// offers those codes for UNLIMITED.
		unlimitedDescColumn.setPickList(new PickListDescriptor(unlimitedDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"UNLIMITED"}, "DESCRIPTION", true));
		unlimitedDescColumn.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
		//
		Column ttlQtyColumn = new Column();
		// The same listener class is attached to both totals, each with its own instance, so a
		// change in either one re-prices the product lines of an "OC" suite.
		ttlQtyColumn.addColumnChangeListener(new MasterDataSetTtlQtyAndTtlValColumnChangeListener());
		ttlQtyColumn.setModel("TSU.TTL_QTY");
		//
		Column ttlValColumn = new Column();
		ttlValColumn.addColumnChangeListener(new MasterDataSetTtlQtyAndTtlValColumnChangeListener());
		ttlValColumn.setModel("TSU.TTL_VAL");
		//
		Column tsuStatusColumn = new Column();
		tsuStatusColumn.setVisible(0);
		tsuStatusColumn.setModel("TSU.TSU_STATUS");
		//
		Column tsuStatusDescColumn = new Column();
		// The status combo edits this description column, and the pick list maps the choice back
		// into the hidden TSU_STATUS code.
		tsuStatusDescColumn.setPickList(new PickListDescriptor(tsuStatusDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"TSU_STATUS"}, "DESCRIPTION", true));
		tsuStatusDescColumn.setModel("SYS_CODE_DESC.TSU_STATUS_DESC");
		//		
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("TSU.OPR_ID");
		//
		Column oprNumColumn = new Column();
		oprNumColumn.setVisible(0);
		oprNumColumn.setModel("OPR.OPR_NUM");
		//
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		//
		Column updTimeColumn = new Column();
		updTimeColumn.setModel("TSU.UPD_TIME");
		//节点
		Column unitHierIdColumn = new Column();
		// A node change deletes all shop rows, because the shop dialog draws its choices from the
		// selected node.
		unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
		unitHierIdColumn.setVisible(0);
		unitHierIdColumn.setModel("TPP.UNIT_HIER_ID");
		//
		Column unitHierNameColumn = new Column();
		// Unlike the code pick lists, this one matches on UNIT_HIER_ID itself. The blank row that
		// prepared() inserts lets the combo choose a null node.
		unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
		unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		
		//****组件定义结束
		
		//****组件布局开始
		
        //主表由以下列集合生成
        masterDataSet.setColumns(new Column[] {
            tsuRetailerIdColumn,
            tsuIdColumn,
            tsuNumColumn,
            tsuNameColumn,
            tsuTypeColumn,
            tsuTypeDescColumn,
            unitHierIdColumn,
            unitHierNameColumn,
            unlimitedColumn,
            unlimitedDescColumn,
            ttlQtyColumn,
            ttlValColumn,
            tsuStatusColumn,
            tsuStatusDescColumn,
            oprIdColumn,
            oprNumColumn,
            oprNameColumn,
            updTimeColumn
        });
        //
        Column prodClsIdColumn = new Column();
        // The hidden product-class id is filled only by the code listener from the picked or
        // looked-up record.
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("TSU_DTL.PROD_CLS_ID");
        //
        Column prodClsCodeColumn = new Column();
        // The header colour marks the detail columns that validateDetail requires: code, unit
        // price, rate and final price.
        prodClsCodeColumn.setHeaderForeground(SystemColor.activeCaption);
        // Custom editing makes the grid cell open the product-class dialog. The value it returns
        // then passes through the code column's validate hook.
        prodClsCodeColumn.setCustomEditable(true);
        prodClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        prodClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        //
        Column prodNameColumn = new Column();
        // The product name is read-only in the grid because the code listener sets it from the
        // product-class record.
        prodNameColumn.setEditable(false);
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");
        //
        Column editionColumn = new Column();
        editionColumn.setModel("PROD_CLS.EDITION");
        editionColumn.setVisible(0);
        //       
        Column editionDescColumn = new Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        // EDITION is set by the code listener, and its description is resolved through
        // editionDataSet, so neither can be typed.
        editionDescColumn.setEditable(false);
        editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
        //
        Column unitPriceColumn = new Column();
        unitPriceColumn.setHeaderForeground(SystemColor.activeCaption);
        // Each of the four pricing columns sends its changes to recalcAmounts, which derives the
        // other values for the current row.
        unitPriceColumn.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        unitPriceColumn.setModel("TSU_DTL.UNIT_PRICE");
        //
        Column discRateColumn = new Column();
        discRateColumn.setHeaderForeground(SystemColor.activeCaption);
        discRateColumn.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        discRateColumn.setModel("TSU_DTL.DISC_RATE");
        //
        Column fnlPriceColumn = new Column();
        fnlPriceColumn.setHeaderForeground(SystemColor.activeCaption);
        fnlPriceColumn.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        fnlPriceColumn.setModel("TSU_DTL.FNL_PRICE");
        //
        Column qtyColumn = new Column();
        // A quantity change matches none of the price branches in recalcAmounts, so only VAL is
        // recomputed.
        qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        qtyColumn.setModel("TSU_DTL.QTY");
        //
        Column valColumn = new Column();
        // VAL is read-only because recalcAmounts alone computes it.
        valColumn.setEditable(false);
        valColumn.setModel("TSU_DTL.VAL");
        //从表由以下列集合生成
        detailDataSet.setColumns(new Column[] {
            prodClsIdColumn,
            prodClsCodeColumn,
            prodNameColumn,
            editionColumn,
            editionDescColumn,
            unitPriceColumn,
            discRateColumn,
            fnlPriceColumn,
            qtyColumn,
            valColumn
        });
        
        // Unlike the master and product sets, the shop set is created here. linkDetailDataSets
        // later hands it to the base frame.
        shopDataSet = new StorageDataSet();
        //
        Column shopIdColumn = new Column();
        shopIdColumn.setVisible(0);
        shopIdColumn.setModel("SHOP.SHOP_ID");
        //
        Column shopNumColumn = new Column();
        // A custom-editable shop number opens a shop selection dialog from the grid cell.
        shopNumColumn.setCustomEditable(true);
        shopNumColumn.addColumnCustomEditListener(new ShopDataSetShopNumColumnCustomEditListener());
        shopNumColumn.addColumnChangeListener(new ShopDataSetShopNumColumnChangeListener());
        shopNumColumn.setModel("SHOP.SHOP_NUM");
        //
        Column shopNameColumn = new Column();
        shopNameColumn.setModel("SHOP.SHOP_NAME");
        
        shopDataSet.setColumns(new Column[] {
            shopIdColumn,
            shopNumColumn,
            shopNameColumn
        });
        // The set is opened once its columns are in place, so the shop table bound to it later has
        // a live dataset.
        shopDataSet.open();

        //设置界面标题
        setTitle(DataModel.getDefault().getCaption("TSU"));
        
        //列表下拉面板的显示行数
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
		
		//从表面板的大小
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, 
				                                                     detailTable.getRowHeight() * 13));
		
		//****设计主表单
		
		//定义GridBagLayout，设置行高和列宽
        GridBagLayout l = new GridBagLayout();
        // Fields sit on rows 0, 2 and 4, and rows 1, 3 and 5 act as 5-pixel spacers. Labels go in
        // columns 1, 4 and 7 with their fields in 2, 5 and 8. The name field spans columns 5 to 8.
        l.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        l.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
        masterPanel.setLayout(l);
        
        //items
        tsuNumLabel = new JLabel();
        // Labels in this colour mark the fields that validateMaster always requires: number, name,
        // type, unlimited and status.
        tsuNumLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(tsuNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
	                                                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tsuNumLabel.setText(DataModel.getDefault().getLabel("TSU.TSU_NUM"));
        //
        tsuNumField = new JdbTextField();
        masterPanel.add(tsuNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, 
                                                             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        tsuNumField.setDataSet(masterDataSet);
        // Sets the preferred width to ten characters. The weightx of 1.0 still lets the field
        // stretch.
        tsuNumField.setColumns(10);
        tsuNumField.setColumnName("TSU_NUM");
        //
        tsuNameLabel = new JLabel();
        tsuNameLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(tsuNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
	                                                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tsuNameLabel.setText(DataModel.getDefault().getLabel("TSU.TSU_NAME"));
        //
        tsuNameField = new JdbTextField();
        masterPanel.add(tsuNameField, new GridBagConstraints(5, 0, 4, 1, 1.0, 0, GridBagConstraints.CENTER, 
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        tsuNameField.setDataSet(masterDataSet);
        tsuNameField.setColumnName("TSU_NAME");
        //
        tsuTypeLabel = new JLabel();
        tsuTypeLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(tsuTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
	                                                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tsuTypeLabel.setText(DataModel.getDefault().getLabel("TSU.TSU_TYPE"));
        //
        tsuTypeCombo = new JdbComboBox();
        // The prototype value sizes the combo for eight characters instead of its longest entry.
        tsuTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(tsuTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST, 
                                                             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        tsuTypeCombo.setDataSet(masterDataSet);
        tsuTypeCombo.setColumnName("TSU_TYPE_DESC");
        //
        unitHierLabel = new JLabel();
        // This label keeps the default colour, since validateMaster does not require a node.
        unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        masterPanel.add(unitHierLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
	                                                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        //
        unitHierCombo = new JdbComboBox();
        unitHierCombo.setDataSet(masterDataSet);
        unitHierCombo.setColumnName("UNIT_HIER_NAME");
        unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        masterPanel.add(unitHierCombo, new GridBagConstraints(5, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST, 
                                                             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        //
        unlimitedLabel = new JLabel();
        unlimitedLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(unlimitedLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 
                				   GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unlimitedLabel.setText(DataModel.getDefault().getLabel("TSU.UNLIMITED"));
        //
        unlimitedCombo = new JdbComboBox();
        unlimitedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
        masterPanel.add(unlimitedCombo, new GridBagConstraints(8, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST,
				                              GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unlimitedCombo.setDataSet(masterDataSet);
        unlimitedCombo.setColumnName("UNLIMITED_DESC");
        //
        ttlQtyLabel = new JLabel();
        // The total labels keep the default colour because the totals are required only for "OC"
        // suites.
        masterPanel.add(ttlQtyLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
	                                                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("TSU.TTL_QTY"));
        //
        ttlQtyField = new JdbTextField();
        masterPanel.add(ttlQtyField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0, GridBagConstraints.WEST,
                                               GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        //
        ttlValLabel = new JLabel();
        masterPanel.add(ttlValLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, 
	                                                 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel.setText(DataModel.getDefault().getLabel("TSU.TTL_VAL"));
        //
        ttlValField = new JdbTextField();
        masterPanel.add(ttlValField, new GridBagConstraints(5, 4, 1, 1,1.0, 0, GridBagConstraints.CENTER,
		                                       GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlValField.setDataSet(masterDataSet);
        ttlValField.setColumnName("TTL_VAL");
        //
        tsuStatusLabel = new JLabel();
        tsuStatusLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(tsuStatusLabel, new GridBagConstraints(7, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
                				   GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tsuStatusLabel.setText(DataModel.getDefault().getLabel("TSU.TSU_STATUS"));
        //
        tsuStatusCombo = new JdbComboBox();
        tsuStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
        tsuStatusCombo.setDataSet(masterDataSet);
        tsuStatusCombo.setColumnName("TSU_STATUS_DESC");
        masterPanel.add(tsuStatusCombo, new GridBagConstraints(8, 4, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                                    		   GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        //****设计表单尾
        oprPanel = new JPanel();
        // Columns 0, 3, 5 and 8 are 5-pixel gaps. The caption sits in column 1, the operator
        // number and name in 2 and 4, and the update time caption and value in 6 and 7.
        GridBagLayout l1 = new GridBagLayout();
        l1.rowHeights = new int[] {5, 0, 5};
        l1.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
        oprPanel.setLayout(l1);
        
        // The operator and update-time block sits on the right side of the form footer.
        formFooterPanel.add(oprPanel, BorderLayout.EAST);
        
        oprLabel = new JLabel();
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, 
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        oprNumLabel = new JdbLabel();
        // The footer labels are bound to masterDataSet, so they follow the current master row and
        // cannot be edited.
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        oprPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, 
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        oprPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, 
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        updTimeTitleLabel = new JLabel();
        updTimeTitleLabel.setText(DataModel.getDefault().getLabel("TSU.UPD_TIME")); 
        oprPanel.add(updTimeTitleLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, 
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        updTimeLabel = new JdbLabel();
        updTimeLabel.setDataSet(masterDataSet);
        updTimeLabel.setColumnName("UPD_TIME");
        oprPanel.add(updTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, 
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        /**
		 * 店铺
		 */
		shopPanel = new JPanel();
		// The shop tab is a BorderLayout panel: toolbar to the north, grid in the centre and the
		// row counter to the south.
		shopPanel.setLayout(new BorderLayout());
		// The tab is added to detailPane. showRowStatus finds it again by component through
		// indexOfComponent rather than by a fixed index.
		detailPane.addTab(DataModel.getDefault().getCaption("SHOP"), null, shopPanel, null);
		
		// The toolbar title comes from the "TOOL_BAR_OF" caption, formatted with the "BXI" caption
		// as its argument.
		shopToolBar = new JToolBar(MessageFormat.format(
				DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
						.getDefault().getCaption("BXI")));
		shopPanel.add(shopToolBar, BorderLayout.NORTH);
		newShopButton = new JButton();
		newShopButton.setAction(shopNewAction);
		// The text is cleared after setAction, so the button shows only the action's icon, and its
		// tooltip comes from the action's SHORT_DESCRIPTION.
		newShopButton.setText("");
		shopToolBar.add(newShopButton);
		deleteShopButton = new JButton();
		deleteShopButton.setAction(shopDeleteAction);
		deleteShopButton.setText("");
		shopToolBar.add(deleteShopButton);
		clearShopButton = new JButton();
		clearShopButton.setAction(shopClearAction);
		clearShopButton.setText("");
		shopToolBar.add(clearShopButton);
		shopScrollPane = new TableScrollPane();
		shopPanel.add(shopScrollPane);
		shopTable = new JdbTable();
		shopTable.setName("shopTable");
		shopTable.setDataSet(shopDataSet);
		shopScrollPane.setViewportView(shopTable);
		// The preferred size is one row square. As the centre of a BorderLayout, the pane still
		// stretches to fill the tab.
		shopScrollPane.setPreferredSize(new Dimension(shopTable.getRowHeight() * 1,
				shopTable.getRowHeight() * 1));
		shopSouthPanel = new JPanel();
		shopSouthPanel.setLayout(new BorderLayout());
		shopPanel.add(shopSouthPanel, BorderLayout.SOUTH);
		shopFlowPanel = new JPanel();
		FlowLayout shopSouthLayout = new FlowLayout();
		shopSouthLayout.setAlignment(FlowLayout.LEADING);
		shopFlowPanel.setLayout(shopSouthLayout);
		shopSouthPanel.add(shopFlowPanel);
		// rowCountLabel starts at "0". linkDetailDataSets registers it against shopDataSet, so the
		// base frame can update it.
		rowCountPanel = new JPanel();
		shopSouthPanel.add(rowCountPanel, BorderLayout.EAST);
		rowCountTitleLabel = new JLabel();
		rowCountTitleLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		rowCountPanel.add(rowCountTitleLabel);
		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		rowCountPanel.add(rowCountLabel);

	}
	
	// 根据单价、折扣率、实际价格和数量互相推算，防止重入
	private void recalcAmounts(Column col) {
        // Guard against re-entry: the setBigDecimal calls below fire the column listeners again,
        // which call back here. Only the first column in the chain gets recalculated, and nested
        // calls return at once.
        if (calculatingColumnName != null) {
            return;
        }
        // The column that started the chain is recorded here. The branch choice below compares
        // against this name, not against col again.
        calculatingColumnName = col.getColumnName();
        
        try {
            // The listeners pass detail columns, so dataSet is the product detail set, and every
            // read and write acts on its current row.
            DataSet dataSet = col.getDataSet();
            
            // When UNIT_PRICE or DISC_RATE changes, FNL_PRICE = UNIT_PRICE * DISC_RATE, rounded
            // half-up to 4 places. For example, 199.00 * 0.85 gives 169.1500. If either input is
            // null, the derived values are cleared instead.
            if (calculatingColumnName.equals("UNIT_PRICE") || calculatingColumnName.equals("DISC_RATE") ){
	           // If either input is null, the derived final price and value are cleared instead of
	           // computed.
	           if(dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE") ) {
	        	   dataSet.setAssignedNull("FNL_PRICE");
	        	   dataSet.setAssignedNull("VAL");
	           }else{
		           // The product goes through double before BigDecimal, so binary rounding error
		           // can come in before setScale. setScale(4) hides most of it.
		           dataSet.setBigDecimal("FNL_PRICE", new BigDecimal(dataSet.getBigDecimal("UNIT_PRICE").doubleValue() * 
		                                                             dataSet.getBigDecimal("DISC_RATE").doubleValue()).
		                                                             setScale(4, BigDecimal.ROUND_HALF_UP));
	           }
            }else if (calculatingColumnName.equals("FNL_PRICE")) {
            	// Clearing the final price also clears the unit price, rate and value, so a line
            	// is never left half priced.
            	if(dataSet.isNull("FNL_PRICE")) {
 	        	   dataSet.setAssignedNull("UNIT_PRICE");
 	        	   dataSet.setAssignedNull("DISC_RATE");
 	        	   dataSet.setAssignedNull("VAL");
 	           }else if(dataSet.isNull("UNIT_PRICE") || dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
		           dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
		           dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
	           }else{
	        	   // Back-derives the rate from the final price. For example, FNL_PRICE 85 with
	        	   // UNIT_PRICE 100 gives DISC_RATE 0.8500.
	        	   dataSet.setBigDecimal("DISC_RATE", new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue() / 
                   														 dataSet.getBigDecimal("UNIT_PRICE").doubleValue()).
                   														 setScale(4, BigDecimal.ROUND_HALF_UP));
	           }
            }
            
            // This runs on every path, including a QTY change, which matches none of the branches
            // above. VAL = FNL_PRICE * QTY, rounded half-up to 2 places; for example, 169.15 * 3 =
            // 507.45. When FNL_PRICE or QTY is null, VAL is cleared instead.
            if (dataSet.isNull("FNL_PRICE") || dataSet.isNull("QTY")) {
                dataSet.setAssignedNull("VAL");
            } else {
            dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue() * 
                                                        dataSet.getBigDecimal("QTY").doubleValue()).
                                                        setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        }
        finally {
            // This is cleared in finally so that an exception from a setter cannot leave the guard
            // set. If it stayed set, every later edit would skip recalculation.
            calculatingColumnName = null;
        }
    }
	
	@Override
	protected void linkDetailDataSets() {
		// super runs first, so the standard product detail is registered before the shop set is
		// added to the same collections.
		super.linkDetailDataSets();
		// The shop set is registered as a second detail with its own actions and row counter, so
		// the base frame manages it alongside detailDataSet.
		detailDataSets.add(shopDataSet);
		detailNewActions.put(shopDataSet, shopNewAction);
		detailDeleteActions.put(shopDataSet, shopDeleteAction);
		detailClearActions.put(shopDataSet, shopClearAction);
		detailRowCountLabels.put(shopDataSet, rowCountLabel);
	}
	
	@Override
	protected Object prepareData() throws Exception {
		
		// The entity class and key arrays are set before the code lists are fetched, on each call
		// of prepareData.
		entityClass = RetailSuite.class;
        // The master row is identified by retailer plus suite id. The product detail rows are
        // keyed by PROD_CLS_ID and the shop rows by SHOP_ID, so each product class or shop appears
        // once per suite.
        keyColumns = new String[] {"RETAILER_ID", "TSU_ID"};
        detailKeyColumns.put(detailDataSet,	new String[] { "PROD_CLS_ID" });
        detailKeyColumns.put(shopDataSet, new String[] { "SHOP_ID" });        
        // The order of this array is read by index in prepared(), so the two must stay in step.
        Object[] result = new Object[] { SysCodeHelper.getRecordSet("TSU_TYPE"),
        					  SysCodeHelper.getRecordSet("BOOLEAN"),
        					  SysCodeHelper.getRecordSet("TSU_STATUS"),
        					  SysCodeHelper.getRecordSet("EDITION"),
        					  SysUnitHierarchyHelper.getJoinedRecordSet() };
        // The raw rule text is kept in numberMatchingRule. Only the compiled tsuNumPattern is used
        // for matching.
        numberMatchingRule = SysParameterHelper.getValue("RETAIL_SUITE_NUMBER_MATCHING_RULE");
        // The pattern is compiled once per load. An invalid parameter value makes compile throw,
        // which fails the preparation step.
        tsuNumPattern = Pattern.compile(numberMatchingRule);
        return result;
        				   	  
	}
	
	@Override
	protected void prepared(Object preparedData) {
		// The indexes follow the array built in prepareData: 0 type, 1 "BOOLEAN" codes for the
		// unlimited flag, 2 status, 3 edition, 4 hierarchy nodes.
		Object[] params = (Object[]) preparedData;
		DataSetHelper.loadFromRecordSet(tsuTypeDataSet, (RecordSet) params[0]);
		DataSetHelper.loadFromRecordSet(unlimitedDataSet, (RecordSet) params[1]);
		DataSetHelper.loadFromRecordSet(tsuStatusDataSet, (RecordSet) params[2]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) params[3]);
		RecordSet rs = (RecordSet) params[4];
		DataSetHelper.loadFromRecordSet(unitHierDataSet, rs);
		
		//在节点下拉框中添加一个空白字段，
		unitHierDataSet.first();
		
		// A blank entry with a null UNIT_HIER_ID is added so the node combo can be set back to "no
		// node". That choice makes shop selection fall back to all owner shops.
		unitHierDataSet.insertRow(true);
        // A real assigned null, not an empty string, is needed, so that a master row with a null
        // UNIT_HIER_ID matches the blank entry in the pick list.
        unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
        unitHierDataSet.setString("UNIT_HIER_NAME", "");
        // Posting commits the blank entry, so the pick list can offer it like any loaded node.
        unitHierDataSet.post();
	}
		
	@Override
	protected void checkPrivileges() throws Exception {
		
		// One message holder is reused for all four checks, and each call may overwrite it. Only
		// the boolean results are kept.
		VariantHolder msg = new VariantHolder();
        // Each permission code sets one of the base frame's flags. showRowStatus reads the modify
        // permission through canModifyRow.
        canView = SysUserPaHelper.validate(null,
                                           "RETAIL_SUITE_VIEW",
                                           Global.UNKNOWN_ID,
                                           msg);
        canInsert = SysUserPaHelper.validate(null,
                                             "RETAIL_SUITE_ADD",
                                             Global.UNKNOWN_ID,
                                             msg);
        canModify = SysUserPaHelper.validate(null,
                                             "RETAIL_SUITE_MODIFY",
                                             Global.UNKNOWN_ID,
                                             msg);
        canDelete = SysUserPaHelper.validate(null,
                                             "RETAIL_SUITE_DELETE",
                                             Global.UNKNOWN_ID,
                                             msg);
        
	}
	
	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		
		// getString on a null TSU_NUM is assumed to return empty text here. The empty check is
		// what enforces the required field.
		if (row.getString("TSU_NUM").length() == 0) {
            tsuNumField.requestFocusInWindow();
            throw new ColumnRequiredException(row.getColumn("TSU_NUM"),
            		tsuNumField);
        }
        if (row.getString("TSU_NAME").length() == 0) {
            tsuNameField.requestFocusInWindow();
            throw new ColumnRequiredException(row.getColumn("TSU_NAME"),
            		tsuNameField);
        }
        // The description column is checked, not the hidden code, because the combo that gets
        // focus is bound to the description.
        if (row.isNull("TSU_TYPE_DESC")) {
        	tsuTypeCombo.requestFocusInWindow();
            throw new ColumnRequiredException(row.getColumn("TSU_TYPE_DESC"),
            		tsuTypeCombo);
        }
        if (row.isNull("UNLIMITED_DESC")) {
        	unlimitedCombo.requestFocusInWindow();
            throw new ColumnRequiredException(row.getColumn("UNLIMITED_DESC"),
            		unlimitedCombo);
        }
        
        // "OC" suites need a nonzero TTL_QTY and a TTL_VAL, because validateDetail derives each
        // detail's price from them. The checks run in field order, so focus lands on the first
        // missing field.
        if (masterDataSet.getString("TSU_TYPE").equals("OC")) {
        	if (row.isNull("TTL_QTY")) {
        		ttlQtyField.requestFocusInWindow();
        		throw new ColumnRequiredException(row.getColumn("TTL_QTY"),
        				ttlQtyField);
        	}
        	// This only rejects exactly zero. compareTo ignores scale, so 0.00 is also caught.
        	// Negative values pass this check.
        	if (row.getBigDecimal("TTL_QTY").compareTo(BigDecimal.ZERO) == 0) {
        		ttlQtyField.requestFocusInWindow();
				throw new Exception(messages.getString("MSG_TTL_QTY_MUST_GREATER_THAN_ZERO"));
			}
        	if (row.isNull("TTL_VAL")) {
                ttlValField.requestFocusInWindow();
                throw new ColumnRequiredException(row.getColumn("TTL_VAL"),
                		ttlValField);
            }
        }
        
        // Status is checked last, after the "OC" total checks, so a missing status is reported
        // only once the other fields pass.
        if (row.isNull("TSU_STATUS_DESC")) {
            tsuStatusCombo.requestFocusInWindow();
            throw new ColumnRequiredException(row.getColumn("TSU_STATUS_DESC"),
            		tsuStatusCombo);
        }
		
        
	}
	
	@Override
	protected void validateDetail(DataSet ds, ReadWriteRow row,
			ReadRow oldRow) throws Exception {
		
		// Only product lines are checked here. Rows of shopDataSet pass through with no check in
		// this method.
		if(ds == detailDataSet) {
			
            // The detail checks report against detailTable rather than a field, because the detail
            // rows are edited in the grid.
            if (row.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                		detailTable);
            }
           
            //当总体折扣时，单价等于每件价格，折扣率自动设为1，实际金额自动设为单价
            if (masterDataSet.getString("TSU_TYPE").equals("OC")) {
            	BigDecimal unitPrice;
            	// For an "OC" suite, every detail row is forced to the per-piece price TTL_VAL /
            	// TTL_QTY at rate 1. For example, 300 / 4 = 75. The two-argument divide keeps
            	// TTL_VAL's scale, so 300.00 / 4 gives 75.00.
            	if (masterDataSet.getBigDecimal("TTL_QTY").compareTo(BigDecimal.ZERO) != 0) {
            		unitPrice = masterDataSet.getBigDecimal("TTL_VAL").
            				divide(masterDataSet.getBigDecimal("TTL_QTY"), BigDecimal.ROUND_HALF_UP);
            	}else {
            		// A zero total quantity yields a unit price of 0 rather than a division by
            		// zero. validateMaster rejects that case for "OC" anyway.
            		unitPrice = BigDecimal.ZERO;
            	}
            	
            	// The row is only rewritten when it differs, so an unchanged row is not marked
            	// modified again.
            	if (row.isNull("FNL_PRICE") || unitPrice.compareTo(row.getBigDecimal("FNL_PRICE")) != 0) {
            		row.setBigDecimal("UNIT_PRICE", unitPrice);
            		row.setBigDecimal("DISC_RATE", BigDecimal.ONE);
            		row.setBigDecimal("FNL_PRICE", unitPrice);
				}
            }
            
            // For an "OC" suite, the block above has just filled all three prices. These checks
            // therefore only fail for lines of other types that still lack a price.
            if (row.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                        detailTable);
            }
            if (row.isNull("DISC_RATE")) {
                throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                        detailTable);
            }
            if (row.isNull("FNL_PRICE")) {
                throw new ColumnRequiredException(row.getColumn("FNL_PRICE"),
                        detailTable);
            }
     }
		
	}
	
	@Override
	protected void showRowStatus() {
		
		// The shop tab is disabled while UNLIMITED is true. If the tab is showing at that moment,
		// the selection moves to the product detail tab, so a disabled tab cannot stay in view.
		boolean unlimited = BoolStr.getBoolean(masterDataSet.getString("UNLIMITED"));
		// indexOfComponent finds the shop tab wherever it sits in detailPane, and the tab is
		// enabled only when UNLIMITED reads as false.
		detailPane.setEnabledAt(
				detailPane.indexOfComponent(shopPanel), !unlimited);
		if (unlimited && detailPane.getSelectedComponent() == shopPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }
		
		//品牌组合时，起订数量/起订金额不可编辑
		if (masterDataSet.getString("TSU_TYPE").equals("FC")) {
			ttlQtyField.setEditable(false);
			ttlValField.setEditable(false);
		}else {
			ttlQtyField.setEditable(canModifyRow());
			ttlValField.setEditable(canModifyRow());
		}
		
	}
	
	/**
	 * 组合编号列值改变事件
	 */
	private class MasterDataSetTsuNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * This validate hook runs before the new number is stored. Throwing rejects the edit and
		 * leaves the old value in place.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
            throws Exception, DataSetException {
			// An empty number is accepted here. The required check in validateMaster catches it at
			// save time. Any other value must fully match the pattern from the
			// RETAIL_SUITE_NUMBER_MATCHING_RULE parameter, and it is checked after trimming.
			String tsuNum = newValue.getString().trim();
            if (tsuNum.equals("")) {
                return;
            }
            // matches() requires the whole trimmed text to fit the pattern, not just a part of it.
            if (!tsuNumPattern.matcher(tsuNum).matches()) {
                throw new Exception(messages.getString("MSG_ERROR_TSU_NUM_DEFINITION"));
            }
		}
	}
	
    /**
     * 节点列值改变事件
     */
    private class MasterDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter{
    	/**
    	 * Runs after the node has changed. Shop rows picked under the old node are deleted, and
    	 * showRowStatus refreshes the tab state.
    	 */
    	public void changed(DataSet dataSet, Column column, Variant newValue) {
    		//清空店铺信息
    		shopDataSet.deleteAllRows();
    		showRowStatus();
    	}
    }
	
    /**
     * 是否不限列值改变事件
     */
	private class MasterDataSetUnlimitedColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			//清空店铺信息
			shopDataSet.deleteAllRows();
			showRowStatus();
		}
	}
	
    
	/**
	 * 组合类型列值改变事件
	 */
	private class MasterDataSetTsuTypeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Only the form state changes here. Switching to "OC" does not re-price existing lines
		 * until a total changes or validateDetail runs.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			//组合类型决定起订数量/起订金额是否可编辑
			showRowStatus();
		}
	}
	
	/**
	 * 起订数量/起订金额列值改变事件
	 */
	private class MasterDataSetTtlQtyAndTtlValColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * When either total is still null, the product lines are left alone. Non-"OC" suites are
		 * never re-priced here.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			//总体折扣时，按起订金额/起订数量重算各明细的实际价格和折扣率
			if (dataSet.getString("TSU_TYPE").equals("OC")) {
				if (dataSet.isNull("TTL_QTY") || dataSet.isNull("TTL_VAL")) {
					return;
				}
				// This moves the detail cursor across all rows. The row that was current before
				// the loop is not restored.
				for (int i = 0; i < detailDataSet.rowCount(); i++) {
					detailDataSet.goToRow(i);
					// For example, a total value of 300 over a quantity of 4 gives each line a
					// final price of 75. A line with unit price 100 then gets rate 0.75.
					if (dataSet.getBigDecimal("TTL_QTY").doubleValue() != 0) {
					 	// Each set here goes through the detail column listeners, so recalcAmounts
					 	// also runs for the line and refreshes its value.
					 	detailDataSet.setBigDecimal("FNL_PRICE", new BigDecimal(dataSet.getBigDecimal("TTL_VAL").doubleValue() / 
							   									 dataSet.getBigDecimal("TTL_QTY").doubleValue()));
						if (!detailDataSet.isNull("UNIT_PRICE") && detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue() != 0) {
						detailDataSet.setBigDecimal("DISC_RATE", new BigDecimal(detailDataSet.getBigDecimal("FNL_PRICE").doubleValue() / 
                				 								detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
						}
					}else {
						// A zero total quantity zeroes the final price and the rate instead of
						// dividing by zero.
						detailDataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
						detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
					}
					
				}
				return;
			}
		}
	}
	
	/**
	 * 新增主表行时设置默认值
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * These are the defaults for a new suite: the retailer is the current owner, type "FC",
		 * unlimited "T" and status "A". Because the type starts as "FC", the total fields start
		 * read-only.
		 */
		public void inserted(DataSet dataSet) {
			// The retailer id comes from the OWNER_ID entry of the default consumer's environment,
			// cast to BigDecimal.
			dataSet.setBigDecimal("RETAILER_ID", (BigDecimal) Consumer.
					getDefaultConsumer().getEnv("OWNER_ID"));
	    	// Setting the type here fires the type column's listener, which runs showRowStatus for
	    	// the new row.
	    	dataSet.setString("TSU_TYPE", "FC");
	    	dataSet.setString("UNLIMITED", "T");
	    	dataSet.setString("TSU_STATUS", "A");
		}
	}
	
	/**
	 * 折扣率修改监听器
	 */
	private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * The rate is validated first and then recalcAmounts derives the final price from it, for
		 * example unit price 200 at rate 0.9 gives 180.0000.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcAmounts(column);
		}
		
		public void validate(DataSet dataSet, Column column, Variant newValue)
		        throws Exception {
			// A discount rate above 1 is rejected, so the final price can never exceed the unit
			// price through the rate.
			if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
			    throw new Exception(MessageFormat.format(
				            DataModel.getDefault().
				                    getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
				            DataModel.getDefault().
				                    getCaption("TSU_DTL.DISC_RATE"),
				            BigDecimal.ONE.toString()));
		       }
		}
	}
	
	
	/**
	 * 实际价格改变监听器
	 */
	private class DetailDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A new final price makes recalcAmounts back-derive the rate, or fill the unit price when
		 * there is none.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcAmounts(column);
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// The final price may not exceed the unit price. When UNIT_PRICE is null, any value is
			// allowed, and recalcAmounts then copies it into the unit price.
			if (!newValue.isNull() && !dataSet.isNull("UNIT_PRICE") && newValue.getBigDecimal().compareTo( dataSet.getBigDecimal("UNIT_PRICE")) >  0) {
				throw new Exception(MessageFormat.
			        	  		    format(
			        							  DataModel.getDefault().
			        							  						getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), 
			        							  DataModel.getDefault().getCaption("TSU_DTL.FNL_PRICE"), 
			        							  DataModel.getDefault().getCaption("TSU_DTL.UNIT_PRICE")));
			}
		}

	}
	
	/**
	 * 单价改变监听器
	 */
	private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * The unit price has no validate hook. Changing it keeps the rate and re-derives the final
		 * price and value.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcAmounts(column);
		}
	}
	
	/**
	 * 数量修改监听器
	 */
	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Quantity changes only affect VAL, because recalcAmounts handles QTY in its common tail.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			recalcAmounts(column);
		}
	}
	
	/**
     * 从表产品代码自定义编辑监听器
     */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet detailDataSet, Column col) {
			RecordSet rs;
            if ((rs = ProductClassSelectDialog.
            		  select(RetailSuiteFrame.this,
                             null,
                             false,
                             false)) != null) {
                // The picked record is kept so the change listener can fill PROD_CLS_ID, PROD_NAME
                // and EDITION without a second lookup. Only the first selected record is used.
                selectedProdClsRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(selectedProdClsRecord.getField("PROD_CLS_CODE").
                            getString());
                return v;
            }
			return null;
		}

	}
	
    private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
		            throws Exception {
			// Typed text and text from customEdit both arrive here, before the code is stored.
			String prodClsCode = newValue.getString();
			// Blank text clears the code and its dependent display fields. PROD_CLS_ID is left as
			// it was.
			if (prodClsCode.trim().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A lookup only happens when the text was typed rather than picked, or when it no
				// longer matches the picked record. The lookup result replaces newValue with the
				// canonical code.
				if (selectedProdClsRecord == null
						|| !selectedProdClsRecord.getField("PROD_CLS_CODE")
								.getString().equals(prodClsCode)) {
					VariantHolder content = new VariantHolder();
					TransientRecordSet[] recordSetArray = new TransientRecordSet[2];
					recordSetArray[0] = new TransientRecordSet();
					content.value = recordSetArray;
					VariantHolder errorMessage = new VariantHolder();
					try {
						if (!ProductClassHelper.get(prodClsCode, true,
								RetailSuiteFrame.this, content, errorMessage))
							throw new Exception((String) errorMessage.value);
						// The lookup fills the first record set of the holder's array, and its
						// first record is taken as the match.
						selectedProdClsRecord = ((RecordSet[]) content.value)[0]
								.getRecord(0);
						newValue.setString(selectedProdClsRecord.
								getField("PROD_CLS_CODE").getString());
					} catch (Exception e) {
						// Any lookup failure, including an unknown code, is rethrown as a
						// DataAwareException for this column, which rejects the edit.
						throw new DataAwareException(1004, e.getMessage(),
								column, listTable);
					}
				}
				try {
					// The id, name and edition are copied from the matched record, so they always
					// belong to the code that is stored.
					dataSet.setBigDecimal("PROD_CLS_ID",
							selectedProdClsRecord.getField("PROD_CLS_ID")
									.getNumber());
					dataSet.setString("PROD_NAME",
							selectedProdClsRecord.getField("PROD_NAME")
									.getString());
					dataSet.setString("EDITION",
							selectedProdClsRecord.getField("EDITION")
									.getString());
				} finally {
					// The cached record is always cleared, even on failure, so a stale pick cannot
					// match a later typed code.
					selectedProdClsRecord = null;
				}
			}
		}
	}
	
    /**
	 * 店铺自定义编辑监听器，选择店铺
	 */
	private class ShopDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet ds, Column col) {
			Variant shopNum = new Variant(Variant.STRING);
			RecordSet rs;
			String unitNum = "";
			// getString gives an empty string when the suite has no node. This picks which of the
			// two dialogs is opened.
			final String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
			
			// With a hierarchy node set, shops come from that node's units. Otherwise they come
			// from all of the owner's "SH" units.
			if (unitHierId.length() != 0) {
				// With a node, the hierarchy dialog receives the owner, the node id and two
				// unit-code lists, and it returns single selections.
				rs = SysHierarchyUnitSelectDialog.select(RetailSuiteFrame.this,
						   ((BigDecimal) Consumer.
								            getDefaultConsumer().
								            getEnv("OWNER_ID")),
						           unitHierId, new String[] { "VE", "SH" },
						           new String[] { "SH" }, false);
			} else {
				// Without a node, the owner-unit dialog lists the owner's "SH" units.
				rs = SysOwnerUnitSelectDialog.select(
						                RetailSuiteFrame.this,
						                (BigDecimal) Consumer.
								                getDefaultConsumer().
								                getEnv("OWNER_ID"),
						                "SH", null, false, true);
			}
			
			// A cancelled dialog and an empty result both return null, so the cell keeps its value
			// and no record is cached.
			if (rs != null && rs.recordCount() > 0) {
				selectedShopRecord = rs.getRecord(0);
				shopNum.setString(selectedShopRecord.getField("UNIT_NUM").getString());
				return shopNum;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * 店铺编号选择监听器
	 */
	private class ShopDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet ds, Column col, Variant shopNumValue)
		            throws Exception {
			String shopNum = shopNumValue.getString();
			// Unlike the product code, an all-blank number is not trimmed, so only an empty string
			// clears the row.
			if (shopNum.length() == 0) {
				shopNumValue.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("SHOP_ID");
				ds.setAssignedNull("SHOP_NAME");
			} else {
				// This mirrors the product-code listener. A typed number is looked up as an "SH"
				// unit of the current owner, and a picked one reuses the record cached by
				// customEdit.
				if (selectedShopRecord == null
						|| !(selectedShopRecord.getField("UNIT_NUM").getString()
								.equals(shopNum))) {
					VariantHolder content = new VariantHolder();
					content.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					try {
						// The lookup is limited to "SH" units of the current owner, so a typed
						// number outside the node is still accepted if the owner has it.
						if (!SysUnitHelper.get(
									  (BigDecimal) Consumer.
											          getDefaultConsumer().
											          getEnv("OWNER_ID"),
									  shopNumValue.toString(),
									  "SH",
									  true,
									  RetailSuiteFrame.this,
									  content,
									  errorMessage))
							throw new Exception((String) errorMessage.value);
						// The first record of the returned set is taken as the match, and its
						// canonical UNIT_NUM replaces the typed text.
						selectedShopRecord = ((RecordSet) content.value)
								.getRecord(0);
						shopNumValue.setString(
								selectedShopRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), col, null);
					}
				}
				try {
					// SHOP_ID takes the unit id of the matched record, and detailKeyColumns uses
					// it to keep each shop once per suite.
					ds.setBigDecimal("SHOP_ID", selectedShopRecord.getField(
									"UNIT_ID").getNumber());
					ds.setString("SHOP_NAME",
							selectedShopRecord.getField("UNIT_NAME").getString());
				} finally {
					// The pick cache is cleared unconditionally, so each selection is consumed
					// exactly once.
					selectedShopRecord = null;
				}
			}
		}
	}
    
	/**
	 * New店铺动作
	 */
	private class ShopNewAction extends AbstractAction {

		ShopNewAction() {
			// The caption and tooltip come from the same "NEW_LINE" caption. The toolbar button
			// clears the text and shows only the icon.
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			// The icon is loaded from the classpath only at run time. Inside a visual designer,
			// the action has only its caption.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass().
				        		                   getClassLoader().
				        		                   getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
			                                      getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent ae) {
			try {
				// Adds a blank shop row after the current one. The shop number's custom edit then
				// fills it.
				shopDataSet.insertRow(false);
			} catch (DataSetException exception) {
				// The error goes to the registered DataSet exception listeners for display. It is
				// only rethrown when no listener is registered.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(shopDataSet, shopTable,
									exception));
				} else {
					throw exception;
				}
			}
		}
	}
	
	/**
	 * Delete店铺动作
	 */
	private class ShopDeleteAction extends AbstractAction {

		ShopDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass().
						                           getClassLoader().
						                           getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
			                                      getCaption("DELETE_LINE"));
		}

		// Implements javax.swing.Action
		public void actionPerformed(ActionEvent ae) {
			// With one row or none selected, the else branch deletes the dataset's current row.
			if (shopTable.getSelectedRowCount() > 1) {
				int[] selectedRows = shopTable.
				            getSelectedRows();
				// Positions are turned into internal row ids before anything is deleted. Deleting
				// by position would shift the later rows and remove the wrong ones.
				long[] rows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					shopDataSet.goToRow(selectedRows[i]);
					rows[i] = shopDataSet.
					         getInternalRow();
				}
				for (long row : rows) {
					shopDataSet.goToInternalRow(row);
					shopDataSet.deleteRow();
				}
			} else {
				shopDataSet.deleteRow();
			}
		}
	}
	
	/**
	 * Clear店铺动作
	 */
	private class ShopClearAction extends AbstractAction {

		ShopClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass().
				                                   getClassLoader().
				                                   getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
			                                      getCaption("CLEAR_LINES"));
		}

		// Implements javax.swing.Action
		public void actionPerformed(ActionEvent ae) {
            // Removes every shop row of the current suite in one step. The same call runs when the
            // node or unlimited flag changes.
            shopDataSet.deleteAllRows();
        }
	}
	
	//**组件变量区开始
	
	private StorageDataSet tsuTypeDataSet;
	private StorageDataSet unlimitedDataSet;
	private StorageDataSet unitHierDataSet;
	private StorageDataSet tsuStatusDataSet;
	/**
	 * Created in initComponents and registered as a second detail in linkDetailDataSets.
	 */
	private StorageDataSet shopDataSet;
	private StorageDataSet editionDataSet;
	
	
	private JLabel tsuNumLabel;
	private JdbTextField tsuNumField;
	private JLabel tsuNameLabel;
	private JdbTextField tsuNameField;
	private JLabel tsuTypeLabel;
	private JdbComboBox tsuTypeCombo;
	private JLabel unlimitedLabel;
	private JdbComboBox unlimitedCombo;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel ttlValLabel;
	private JdbTextField ttlValField;
	private JLabel tsuStatusLabel;
	private JdbComboBox tsuStatusCombo;
	private JLabel unitHierLabel;
	private JdbComboBox unitHierCombo;
	
	
    private JPanel oprPanel;        
    private JLabel oprLabel;        
    private JdbLabel oprNumLabel;   
    private JdbLabel oprNameLabel;  
    private JLabel updTimeTitleLabel;
    private JdbLabel updTimeLabel;   

    private JPanel shopPanel;
	private JToolBar shopToolBar;
	private JButton newShopButton;
	private JdbTable shopTable;
	private JButton deleteShopButton;
	private JButton clearShopButton;
	private TableScrollPane shopScrollPane;
	private JPanel shopSouthPanel;
	private JPanel shopFlowPanel;
	private JPanel rowCountPanel;
	private JLabel rowCountTitleLabel;
	private JLabel rowCountLabel;

	
	//**组件变量区结束
	
	//其它所用变量定义开始
	
	private Record selectedShopRecord = null;
	/**
	 * Set by the product customEdit and read once by the code column's validate hook, which always
	 * clears it again.
	 */
	private Record selectedProdClsRecord = null;
    /**
     * Non-null only while recalcAmounts is running, so nested listener calls can detect the
     * recursion and return.
     */
    private String calculatingColumnName = null;
    private String numberMatchingRule;
    /**
     * Compiled in prepareData and used by the TSU_NUM listener. It stays null until prepareData
     * has run.
     */
    private Pattern tsuNumPattern;
    
    /**
     * Loaded once when the class is initialised, from the "Res" bundle in this class's package. It
     * supplies the messages this frame throws.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(RetailSuiteFrame.class
			.getPackage().getName()
			+ ".Res");	
    
    /**
     * These actions are built in field initializers, which run before the constructor body. That
     * way initComponents can attach them to the toolbar buttons.
     */
    private ShopNewAction shopNewAction = new ShopNewAction();
	private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
	private ShopClearAction shopClearAction = new ShopClearAction();
	
	//其它所用变量定义结束

}
