/*
 * Builds an internal frame where the user assembles rows of items (category, product class,
 * product, prices, titles, brand, colour, spec, operation type) in a local grid and sends them to
 * the server in one publish call. Opening the frame runs a background load of the pick-list data
 * and a privilege check, then `prepared` fills the pick lists and `showStatus` enables the
 * toolbar. While rows are edited, the column listeners resolve a typed or picked class or product
 * code into its IDs, prices and descriptive fields, and edit listeners check required values
 * before a row is posted. Publishing removes rows from the grid according to the server's reply,
 * and closing with unsent rows first offers to publish them.
 */
package com.jalratro.crosslink.alistore.itempub.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.alistore.itempub.intf.ItemPublish;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ItemPublishFrame extends FunctionFrame {
    /**
     * Messages for this frame come from the `Res` bundle in this class's own package, shared by
     * every instance.
     */
    private static ResourceBundle res = ResourceBundle.getBundle(
            ItemPublishFrame.class.getPackage().getName() + ".Res"); //$NON-NLS-1$
    
    /**
     * Lookup sources for the grid's pick lists. They are created empty in `initialize` and filled
     * from server record sets in `prepared`.
     */
    private StorageDataSet catIdDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet oprTypeDataSet;
    /**
     * The grid's own data. Every row here becomes one entry in the publish request.
     */
    private StorageDataSet listDataSet;
    private StorageDataSet brandDataSet;

	private JToolBar mainToolBar;
    private JPanel listPanel;
    private JdbTable listTable;
    private JLabel listRowCountLabel;
    private JLabel listRowCountPromptLabel;
    private JPanel listFooterPanel;
    private TableScrollPane listPane;
    private JPanel progressPanel;
    private JButton closeButton;
    private JButton newButton;
    private JButton dittoButton;
    private JButton importButton;
    private JButton removeButton;
    private JButton clearButton;
    private JButton publishButton;

    /**
     * Makes the open-time load run only once. The hook clears it once the load has returned.
     */
    private boolean firstOpened = true;
    /**
     * Result of the privilege check. While it is false, the frame closes itself as soon as loading
     * finishes.
     */
    private boolean canLoad = false;
    /**
     * One worker is shared by the open-time load and every publish, so each run replaces the
     * callbacks the previous run set.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();
    /**
     * Hand-off records from a selection dialog to the matching column validate listener. Each is
     * read once and reset to null in that listener's `finally` block, so a stale record cannot be
     * applied to a later edit.
     */
    private Record prodRecord = null;
    private Record prodColorRecord = null;
    private Record prodClsRecord = null;
    /**
     * Copy of a row waiting to be pasted by `afterInsert`. It is null except between a ditto click
     * and the insert that click triggers.
     */
    private Record dittoRc = null;
    
    /**
     * Record layout that matches the grid's columns. It is built in `prepared` and is needed to
     * build `dittoRc`.
     */
    private RecordFormat listFormat = null;
    
    /**
     * System code category whose entries feed the category pick list.
     */
    private String ITEM_PUB_CAT = "ITEMPUB_CAT";

	/**
	 * Field initializers, including the action objects declared further down, run before this
	 * body, so `initialize` can already attach `closeAction`, `newAction` and the rest to the
	 * buttons.
	 */
	public ItemPublishFrame() {
		try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
		pack();
        // The spec, colour and brand names are locked in the grid. They are display values looked
        // up from the ID columns, which the code listeners fill in from the chosen product or
        // class.
        listTable.addEditableChecker(new JdbTable.EditableChecker() {
            @Override
            public boolean isEditable(int row, String columnName) {
            	if (columnName.equals("SPEC_CODE") ||
                    columnName.equals("SPEC_NAME") ||
                    columnName.equals("COLOR_NAME") ||
                    columnName.equals("BRAND_NAME"))
                {
            		return false;
            	}
                return true;
            }
        });
	}
	
	/**
	 * Runs right after `NewAction` inserts a row. The `inserted` edit listener has already set
	 * OPR_TYPE to STORE by then, so a dittoed row's own OPR_TYPE overwrites that default here.
	 */
	private void afterInsert() {
        if (dittoRc == null)
		{
            return;
        }
		// Copy the stored data columns of the dittoed row into the new row
		for (int i = 0; i < listDataSet.getColumnCount(); i++) {
        	// Only columns whose calc type is 0 are copied. The other columns are left for the
        	// dataset to fill.
        	if (listDataSet.getColumn(i).getCalcType() == 0) {
				Variant v = new Variant();
				DataSetHelper.loadValueFromField(0, v, dittoRc.getField(listDataSet.getColumn(i).getColumnName()));
				listDataSet.setVariant(i, v);
			}
		}
        // Consumed, so a later plain "new" click inserts an empty row instead of another copy.
        dittoRc = null;
	}
	
	/**
	 * Runs on the worker thread right after `prepareData`. It only records the outcome in
	 * `canLoad`, and the hook acts on that value once loading finishes.
	 */
	private void checkPrivileges() throws Exception {
		VariantHolder<String> errMsg = new VariantHolder<String>();
        canLoad = SysUserPaHelper.validate(null, "TAOBAO_ITEM_PUBLISH",
        		Global.UNKNOWN_ID, errMsg);
	}

	/**
	 * Builds the grid's column set and the Swing layout. Each column is bound to a data-model
	 * field with `setModel`, and the grid and listeners refer to the columns by their field names
	 * (PROD_ID, CAT_ID and so on).
	 */
	private void initialize() throws Exception {
        catIdDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        oprTypeDataSet = new StorageDataSet();
        listDataSet = new StorageDataSet();
        // The data-change listener keeps the toolbar and row count current. The edit listener sets
        // defaults and rejects incomplete rows before they are posted.
        listDataSet.addDataChangeListener(new ListDataSetDataChangeListener());
        listDataSet.addEditListener(new ListDataSetEditListener());
        Column dataSetProdId = new Column();
        {
            dataSetProdId.setVisible(0);
            dataSetProdId.setModel("PRODUCT.PROD_ID");
        }
        Column dataSetProdCode = new Column();
        {
        	dataSetProdCode.setHeaderForeground(SystemColor.activeCaption); //$NON-NLS-1$
            // Typing a product code fires the validate listener, which resolves it. The
            // custom-edit listener opens a product picker limited to the row's class.
            dataSetProdCode
                    .addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
			dataSetProdCode
					.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
			dataSetProdCode.setCustomEditable(true);
			dataSetProdCode.setModel("PRODUCT.PROD_CODE");
        }
        Column dataSetProdClsId = new Column();
        {
            dataSetProdClsId.setVisible(0);
            dataSetProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
        }
        Column dataSetProdClsCode = new Column();
        {
            dataSetProdClsCode.setCustomEditable(true);
            dataSetProdClsCode.setHeaderForeground(SystemColor.activeCaption); //$NON-NLS-1$
            // The class code has the same pair of listeners: a validate listener that resolves the
            // code into class fields, and a custom editor that opens a class picker.
            dataSetProdClsCode
                    .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
            dataSetProdClsCode
                    .addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
            dataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        }
        Column dataSetBarcode = new Column();
        {
            dataSetBarcode.setModel("TB_ITEM_PUB.BARCODE");
        }
        Column dataSetProdName = new Column();
        {
            dataSetProdName.setModel("TB_ITEM_PUB.TITLE");
            dataSetProdName.setHeaderForeground(SystemColor.activeCaption); //$NON-NLS-1$
        }
        Column dataSetSubTitle = new Column();
        {
            dataSetSubTitle.setModel("TB_ITEM_PUB.SUB_TITLE");
            dataSetSubTitle.setHeaderForeground(SystemColor.activeCaption); //$NON-NLS-1$
        }
        Column dataSetDescription = new Column();
        {
        	dataSetDescription.setHeaderForeground(SystemColor.activeCaption); //$NON-NLS-1$
            dataSetDescription.setModel("PROD_CLS.DESCRIPTION");
        }
        Column dataSetBrandId = new Column();
        {
            dataSetBrandId.setVisible(0);
            dataSetBrandId.setModel(
            		"PROD_CLS.BRAND_ID");
        }
        Column dataSetBrandName = new Column();
        {
            // Brand name is shown by matching the row's BRAND_ID against BRAND_ID in
            // `brandDataSet`. Picking a name writes that brand's BRAND_ID back into the row.
            dataSetBrandName.setPickList(new PickListDescriptor(brandDataSet,
                    new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            new String[] {"BRAND_ID"}, //$NON-NLS-1$
                            "BRAND_NAME", true));
            dataSetBrandName.setModel(
            		"BRAND.BRAND_NAME");
        }
        Column dataSetCatId = new Column();
        {
            dataSetCatId.setVisible(0);
            dataSetCatId.setModel("TB_ITEM_PUB.CAT_ID");
        }
        Column dataSetCatIdDesc = new Column();
        {
            // The category pick list matches CODE entries of the ITEMPUB_CAT system code against
            // the row's CAT_ID and displays their DESCRIPTION.
            dataSetCatIdDesc.setPickList(new PickListDescriptor(catIdDataSet,
                    new String[] {"CODE"}, new String[] {"DESCRIPTION"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            new String[] {"CAT_ID"}, //$NON-NLS-1$
                            "DESCRIPTION", true));
            dataSetCatIdDesc.setModel(
            		"SYS_CODE_DESC.CAT_ID_DESC");
            dataSetCatIdDesc.setHeaderForeground(SystemColor.activeCaption);
        }
        Column dataSetColorId = new Column();
        {
            dataSetColorId.setVisible(0);
            dataSetColorId.setModel("PROD_CLS.COLOR_ID");
        }
        Column dataSetColorName = new Column();
        {
            dataSetColorName.setPickList(new PickListDescriptor(colorDataSet,
                    new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            new String[] {"COLOR_ID"}, //$NON-NLS-1$
                            "COLOR_NAME", true));
            dataSetColorName.setModel(
            		"COLOR.COLOR_NAME");
        }
        Column dataSetSpecId = new Column();
        {
            dataSetSpecId.setVisible(0);
            dataSetSpecId.setModel("PROD_CLS.SPEC_ID");
        }
        Column dataSetSpecCode = new Column();
        {
        	dataSetSpecCode.setModel("SPEC.SPEC_CODE");
            // Spec code and spec name both look up SPEC_ID in the same `specDataSet`, so one
            // SPEC_ID drives both displayed values.
            dataSetSpecCode
                    .setPickList(new PickListDescriptor(specDataSet,
                            new String[] {"SPEC_ID"}, //$NON-NLS-1$
                            new String[] {"SPEC_CODE"}, //$NON-NLS-1$
                            new String[] {"SPEC_ID"}, //$NON-NLS-1$
                            "SPEC_CODE", true)); //$NON-NLS-1$
        }
        Column dataSetSpecName = new Column();
        {
        	dataSetSpecName.setModel("SPEC.SPEC_NAME");
            dataSetSpecName
        	        .setPickList(new PickListDescriptor(specDataSet,
                            new String[] {"SPEC_ID"}, //$NON-NLS-1$
                            new String[] {"SPEC_NAME"}, //$NON-NLS-1$
                            new String[] {"SPEC_ID"}, //$NON-NLS-1$
                            "SPEC_NAME", true)); //$NON-NLS-1$
        }
        Column dataSetLstPrice = new Column();
        {
        	dataSetLstPrice.setHeaderForeground(SystemColor.activeCaption); //$NON-NLS-1$
            dataSetLstPrice.setModel(
            		"PROD_CLS.LST_PRICE");
        }
        Column dataSetSalePrice = new Column();
        {
        	dataSetSalePrice.setHeaderForeground(SystemColor.activeCaption); //$NON-NLS-1$
            dataSetSalePrice.setModel(
            		"TB_ITEM_PUB.SALE_PRICE");
        }
        Column dataSetSkuBarcode = new Column();
        {
        	dataSetSkuBarcode.setModel("TB_ITEM_PUB.SKU_BARCODE");
        }
        Column dataSetSkuSalePrice = new Column();
        {
        	dataSetSkuSalePrice.setModel(
            		"TB_ITEM_PUB.SKU_SALE_PRICE");
        }
        Column dataSetSkuLstPrice = new Column();
        {
        	dataSetSkuLstPrice.setModel("TB_ITEM_PUB.SKU_LST_PRICE");
        }
        Column dataSetOprType = new Column();
        {
        	dataSetOprType.setVisible(0);
        	dataSetOprType.setModel("TB_ITEM_PUB.OPR_TYPE");
        }
        Column dataSetOprTypeDesc = new Column();
        {
        	// Operation type works the same way as the category column, but uses the TBIP_OPRTYPE
        	// system codes and the row's OPR_TYPE.
        	dataSetOprTypeDesc.setPickList(new PickListDescriptor(oprTypeDataSet,
                    new String[] {"CODE"}, new String[] {"DESCRIPTION"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            new String[] {"OPR_TYPE"}, //$NON-NLS-1$
                            "DESCRIPTION", true));
        	dataSetOprTypeDesc.setModel("SYS_CODE_DESC.OPR_TYPE_DESC");
        }
        
        // The order of this array sets the grid's column order. Names such as PROD_CLS_ID and
        // PROD_ID used below must match the field parts of these models.
        listDataSet.setColumns(new Column[] { dataSetCatId, dataSetCatIdDesc,
        		dataSetProdClsId, dataSetProdClsCode,
        		dataSetProdName, dataSetBarcode, dataSetSubTitle, dataSetDescription, 
                dataSetProdId, dataSetProdCode, dataSetLstPrice, dataSetSalePrice,
                dataSetSkuBarcode, dataSetSkuSalePrice, dataSetSkuLstPrice, 
                dataSetBrandId, dataSetBrandName, dataSetColorId, dataSetColorName,
                dataSetSpecId, dataSetSpecCode, dataSetSpecName,
                dataSetOprType, dataSetOprTypeDesc
        });
        listDataSet.open();
        {
            this.setTitle(DataModel.getDefault().getCaption("TB_ITEM_PUB")); //$NON-NLS-1$
        }
        {
            getContentPane().setLayout(new BorderLayout());
        }

        // The window system never closes the frame directly. Closing always goes through
        // `internalFrameClosing`, which decides whether to publish, dispose or stay open.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(new ThisInternalFrameListener());
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);
        {
            // Every toolbar button gets its caption cleared after its action is set, so only the
            // action's icon and tooltip show.
            mainToolBar = new JToolBar(MessageFormat
                    .format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), //$NON-NLS-1$
                            DataModel.getDefault().getCaption("PRODUCT"))); //$NON-NLS-1$
            getContentPane().add(mainToolBar, BorderLayout.NORTH);
            {
                closeButton = new JButton();
                {
                    closeButton.setAction(closeAction);
                    closeButton.setText(""); //$NON-NLS-1$
                }
                mainToolBar.add(closeButton);
            }
            mainToolBar.addSeparator();
            {
                newButton = new JButton();
                {
                    newButton.setAction(newAction);
                    newButton.setText(""); //$NON-NLS-1$
                }
                mainToolBar.add(newButton);
                
                dittoButton = new JButton();
                {
                    dittoButton.setAction(dittoAction);
                    dittoButton.setText(""); //$NON-NLS-1$
                }
                mainToolBar.add(dittoButton);
                
                importButton = new JButton();
                {
                    importButton.setAction(loadAction);
                    importButton.setText(""); //$NON-NLS-1$
                }
                mainToolBar.add(importButton);
            }
            mainToolBar.addSeparator();
            {
                removeButton = new JButton();
                {
                    removeButton.setAction(removeAction);
                    removeButton.setText(""); //$NON-NLS-1$
                }
                mainToolBar.add(removeButton);
                
                clearButton = new JButton();
                {
                    clearButton.setAction(clearAction);
                    clearButton.setText(""); //$NON-NLS-1$
                }
                mainToolBar.add(clearButton);
            }
            mainToolBar.addSeparator();
            {
                publishButton = new JButton();
                {
                    publishButton.setAction(publishAction);
                    publishButton.setText(""); //$NON-NLS-1$
                }
                mainToolBar.add(publishButton);
            }
        }
        {
            listPanel = new JPanel();
            listPanel.setBorder(new TitledBorder(null, DataModel
            		.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            listPanel.setLayout(new BorderLayout());
            getContentPane().add(listPanel, BorderLayout.CENTER);
            {
                listTable = new JdbTable();
                {
                	listTable.setName("listTable");
                    listTable.setDataSet(listDataSet);
                    // Opening the dataset again after binding it to the table.
                    listDataSet.open();
                }
                listPane = new TableScrollPane();
                {
                    // The scroll pane's preferred size is measured in row heights: 35 wide by 20
                    // tall, for example 560 by 320 pixels when a row is 16 pixels high.
                    listPane.setPreferredSize(new Dimension(listTable
                            .getRowHeight() * 35, listTable.getRowHeight() * 20));
                    listPane.setViewportView(listTable);
                }
                listPanel.add(listPane, BorderLayout.CENTER);
            }
            {
                {
                    listFooterPanel = new JPanel();
                    FlowLayout listFooterPanelLayout = new FlowLayout();
                    listFooterPanelLayout.setAlignment(FlowLayout.RIGHT);
                    listFooterPanel.setLayout(listFooterPanelLayout);
                    listPanel.add(listFooterPanel, BorderLayout.SOUTH);
                    {
                        listRowCountPromptLabel = new JLabel();
                        {
                            listRowCountPromptLabel.setText(DataModel
                                    .getDefault().getLabel("LINE_COUNT"));
                        }
                        listFooterPanel.add(listRowCountPromptLabel);
                    }
                    {
                        listRowCountLabel = new JLabel();
                        {
                            listRowCountLabel.setText("0");
                        }
                        listFooterPanel.add(listRowCountLabel);
                    }
                }
            }
        }
        {
            // An empty panel at the bottom that the worker is given in `attachDesktop` for its
            // progress display.
            progressPanel = new JPanel();
            progressPanel.setLayout(new BorderLayout());
            getContentPane().add(progressPanel, BorderLayout.SOUTH);
        }
    }

    /**
     * Runs on the UI side with the array returned by `prepareData`. The indices must match that
     * method's order: 0 category codes, 1 operation types, 2 colours, 3 specs, 4 brands.
     */
    private void prepared(Object value) throws Exception {
        DataSetHelper.loadFromRecordSet(catIdDataSet, 
                ((RecordSet[]) value)[0]);
        DataSetHelper.loadFromRecordSet(oprTypeDataSet, 
                ((RecordSet[]) value)[1]);
        DataSetHelper.loadFromRecordSet(colorDataSet, 
                ((RecordSet[]) value)[2]);
        DataSetHelper.loadFromRecordSet(specDataSet, 
                ((RecordSet[]) value)[3]);
        DataSetHelper.loadFromRecordSet(brandDataSet, 
                ((RecordSet[]) value)[4]);
        
        // Capturing the grid's column layout here is what lets `DittoAction` copy a row into a
        // `Record` later.
        listFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(listDataSet, listFormat);
        
        // Index named UIDX$ over PROD_CLS_ID then PROD_ID. It is dropped before it is added so
        // that any existing index with the same descriptor is replaced rather than duplicated.
        SortDescriptor indexDescriptor = new SortDescriptor(
                "UIDX$", new String[] //$NON-NLS-1$
                { "PROD_CLS_ID", "PROD_ID" }, new boolean[1], //$NON-NLS-1$ //$NON-NLS-2$
                Locale.getDefault().toString(),
                3); 
        listDataSet.dropIndex(indexDescriptor, null);
        listDataSet.addIndex(indexDescriptor, null);
    }

    /**
     * Runs on the worker thread and only fetches data; the dataset loading is left to `prepared`.
     * Each slot's position is relied on by `prepared`.
     */
    private Object prepareData() throws Exception {
        RecordSet[] backData = new RecordSet[5];
        
        backData[0] = SysCodeHelper.getRecordSet(ITEM_PUB_CAT);
        backData[1] = SysCodeHelper.getRecordSet("TBIP_OPRTYPE");
        backData[2] = ColorHelper.getRecordSet();
        backData[3] = SpecHelper.getRecordSet();
        backData[4] = BrandHelper.getRecordSet();
        return backData;
    }

    /**
     * Recomputes the toolbar state and row count from the grid. Remove, clear and ditto also count
     * an unposted new row; publish counts posted rows only. Example: zero posted rows while a new
     * row is being edited enables remove but leaves publish disabled.
     */
    private void showStatus() {
    	newAction.setEnabled(true);
        boolean isModified = (listDataSet.getRowCount() > 0 || listDataSet.isEditingNewRow());
        removeAction.setEnabled(isModified);
        clearAction.setEnabled(isModified);
        dittoAction.setEnabled(isModified);
        publishAction.setEnabled(listDataSet.getRowCount() > 0);
        listRowCountLabel.setText(Integer.toString(listDataSet.getRowCount()));
    }

    /**
     * Handles the frame lifecycle: the first open loads data, every close request goes through the
     * unsent-rows prompt, and the final close releases resources.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameClosed(InternalFrameEvent e) {
            // When the frame is hosted in its own top-level window, that window is disposed too,
            // so no empty shell is left behind.
            Container container = mainToolBar.getTopLevelAncestor();
            if (container instanceof Window)
			 {
				((Window) container).dispose();
			}
            // Pairs with `registerDataSets` in `internalFrameOpened`, so the exception adapter
            // stops routing errors to this closed frame.
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
                    new DataSet[] { listDataSet});
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            // Requests with no source are ignored, and the frame stays open.
            if (e.getSource() == null)
			 {
				return;
			}

            // Only posted rows count as unsent data. With none, the frame is disposed at once.
            boolean haveData = listDataSet.isOpen()
                    && listDataSet.rowCount() > 0;
            if (haveData) {
                switch (JOptionPane
                        .showConfirmDialog(ItemPublishFrame.this,
                                res.getString("MSG_EXIT_WITHOUT_PUBLISH_PROMPT"), //$NON-NLS-1$
                                getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE)) {
                // "Yes" publishes the rows and leaves the frame open. The publish hook then shows
                // the result and removes rows from the grid.
                case JOptionPane.YES_OPTION:
                    // The cleaner removes itself on its first call, so it runs at most once for
                    // this publish.
                    worker.setCleaner(new WireWorker.Cleaner() {
                        @Override
                        public void clean() {
                            worker.setCleaner(null);
                            if (!haveData) {
                                dispose();
                            }
                        }
                    });
                    if (haveData) {
                        publishAction.actionPerformed(new ActionEvent(
                                publishAction,
                                0,
                                (String) publishAction.getValue(Action.ACTION_COMMAND_KEY)));
                    }
                    break;
                // "No" discards the unsent rows by disposing the frame. "Cancel" keeps everything
                // as it is.
                case JOptionPane.NO_OPTION:
                    dispose();
                    break;
                case JOptionPane.CANCEL_OPTION:
                	break;
                default:
                    break;
                }
            } else {
                dispose();
            }
        }

        /**
         * Starts the background load on the first open only. A later `internalFrameOpened` event
         * does nothing.
         */
        public void internalFrameOpened(InternalFrameEvent e) {
            if (!firstOpened)
			 {
				return;
			}

            worker.attachDesktop(ItemPublishFrame.this.getTitle(), 3,
                    progressPanel, new Component[] { mainToolBar, listPanel, 
                    listFooterPanel});
            // Errors from `listDataSet`, such as the `ColumnRequiredException` thrown by
            // `validateData`, are routed through this adapter to this frame until it is closed.
            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
                    new DataSet[] { listDataSet}, ItemPublishFrame.this);
            worker.setWorker(new WireWorker.Worker() {
                // The pick-list data is fetched before the privilege check, and both results reach
                // the hook: the data as the return value, the check through `canLoad`.
                public Object work() throws Throwable {
                    Object value = prepareData();
                    checkPrivileges();
                    return value;
                }
            });
            // Corrector and resumer each clear all three callbacks and ask the frame to close. The
            // grid has no rows at this point, so the closing handler disposes without prompting.
            worker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable ex) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            worker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Each open-time callback clears hook, corrector and resumer, so these closing
            // callbacks are no longer attached when publish later reuses the same worker.
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object value) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);

                    firstOpened = false;
                    boolean success = true;
                    try {
                        prepared(value);
                    } catch (Exception e) {
                        success = false;
                        JOptionPane.showMessageDialog(ItemPublishFrame.this,
                                ExceptionFormat.format(e), ItemPublishFrame.this
                                        .getTitle(),
                                0);
                    }
                    // The frame closes either when the user lacks the privilege or when filling
                    // the pick lists failed. Any other outcome enables the toolbar.
                    if (!canLoad || !success) {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    } else {
                        showStatus();
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Keeps the toolbar state and row-count label current as the grid changes.
     */
    private class ListDataSetDataChangeListener extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent event) {
            // Every change event except ID 3 refreshes the toolbar.
            if (event.getID() != 3)
			 {
				showStatus();
			}
        }

        /**
         * Posting is skipped when the dataset the table works on is closed. When the table has no
         * dataset, `listDataSet` is checked instead.
         */
        public void postRow(DataChangeEvent event) throws Exception {
            DataSet dataSet = listTable.getDataSet();
            if (dataSet == null) {
                dataSet = listDataSet;
            }
            if (!dataSet.isOpen()) {
                return;
            }
            super.postRow(event);
        }
    }

    /**
     * Validates a row before it is added or updated. A new row starts with OPR_TYPE set to STORE.
     */
    private class ListDataSetEditListener extends EditAdapter {
        public void adding(DataSet dataSet, ReadWriteRow newRow)
                throws Exception {
            validateData(dataSet, newRow, null);
        }

        public void inserted(DataSet dataSet) {
        	dataSet.setString("OPR_TYPE", "STORE");
        }

        public void updating(DataSet dataSet, ReadWriteRow newRow,
                ReadRow oldRow) throws Exception {
            validateData(dataSet, newRow, oldRow);
        }
    }
    
    /**
     * Shared check for adding and updating. The first missing or invalid column raises a
     * `ColumnRequiredException` that names it, and the row is not posted. A null OPR_TYPE is first
     * defaulted to STORE, so it is never rejected.
     */
    private void validateData(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow)
			throws Exception {
    	if (newRow.isNull("OPR_TYPE")) {
    		newRow.setString("OPR_TYPE", "STORE");
        }
        if (newRow.isNull("CAT_ID")) {
            throw new ColumnRequiredException(newRow.getColumn("CAT_ID"),
                    listTable);
        }
        if (newRow.isNull("PROD_CLS_CODE")) {
            throw new ColumnRequiredException(newRow.getColumn("PROD_CLS_CODE"),
                    listTable);
        }
        if (newRow.isNull("PROD_CODE")) {
            throw new ColumnRequiredException(newRow.getColumn("PROD_CODE"),
                    listTable);
        }
        // Both prices must be present and strictly positive. For example LST_PRICE 0 or -5 is
        // rejected, while 0.01 passes.
        if (newRow.isNull("LST_PRICE") || newRow.getBigDecimal("LST_PRICE").compareTo(BigDecimal.ZERO) <= 0) {
            throw new ColumnRequiredException(newRow.getColumn("LST_PRICE"),
                    listTable);
        }
        if (newRow.isNull("SALE_PRICE") || newRow.getBigDecimal("SALE_PRICE").compareTo(BigDecimal.ZERO) <= 0) {
            throw new ColumnRequiredException(newRow.getColumn("SALE_PRICE"),
                    listTable);
        }
        // Title, subtitle and description are rejected when their string is empty.
        if (newRow.getString("TITLE").length() == 0) {
        	throw new ColumnRequiredException(newRow.getColumn("TITLE"),
                    listTable);
        }
        if (newRow.getString("SUB_TITLE").length() == 0) {
        	throw new ColumnRequiredException(newRow.getColumn("SUB_TITLE"),
                    listTable);
        }
        if (newRow.getString("DESCRIPTION").length() == 0) {
        	throw new ColumnRequiredException(newRow.getColumn("DESCRIPTION"),
                    listTable);
        }
	}
    
    /**
     * Opens the product class picker with an empty condition tree. The chosen record is parked in
     * `prodClsRecord` and only its code is returned, so the class-code validate listener can use
     * the record without looking it up on the server again.
     */
    private class DataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    	@SuppressWarnings("rawtypes")
    	public Variant customEdit(DataSet dataSet, Column column) {
    		RecordSet rs;
    		
    		ConditionTree bound = new ConditionTree();
            // Only the first selected record is used. A cancelled dialog returns null and leaves
            // the cell unchanged.
            if ((rs = ProductClassSelectDialog.select(ItemPublishFrame.this, bound,
                    false, false)) != null) {
            	prodClsRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
                return v;
            }
            return null;
    	}
    }
    
    /**
     * Opens the product picker. When the row already has a class code, the choice is limited by a
     * condition on PROD_CLS_CODE; otherwise the picker gets no condition tree.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
    	@SuppressWarnings("rawtypes")
    	public Variant customEdit(DataSet dataSet, Column column) {
    		RecordSet rs;
    		ConditionTree bound = null;
    		if (!dataSet.isNull("PROD_CLS_CODE")) {
    			bound = new ConditionTree();
	            bound.setRoot(new ConditionJointNode("AND"));
	            ConditionLeafNode node = new ConditionLeafNode("PROD_CLS_CODE",
	                    22, "LL");
	            node.setString(dataSet.getString("PROD_CLS_CODE"));
	
	            bound.addChildLast(bound.getRoot(), node);
    		}
            if ((rs = ProductSelectDialog.select(ItemPublishFrame.this, bound,
                    false, false)) != null) {
            	// The full record is parked in `prodRecord` so the product-code validate listener
            	// can reuse it when the returned code matches.
            	prodRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(prodRecord.getField("PROD_CODE").getString());
                return v;
            }
            return null;
    	}
    }

    /**
     * Sends the same closing event as the frame's close box, so the toolbar button goes through
     * the same unsent-rows prompt.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault()
                    .getCaption("CLOSE"), null); //$NON-NLS-1$
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private CloseAction closeAction = new CloseAction();

	/**
	 * Posts any pending edit, then sends every grid row to the server in one call on the worker
	 * thread. The hook then updates the grid from the reply.
	 */
	private class PublishAction extends AbstractAction {
        public PublishAction() {
            super(DataModel.getDefault()
                    .getCaption("GENERATE"), //$NON-NLS-1$
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/generate.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
        	if (listDataSet.isEditing())
        	{
        		// Posting first runs `validateData`. A rejected row throws here, and nothing is
        		// sent.
        		listDataSet.post();
        	}
        	
            if (listDataSet.getRowCount() <= 0)
			 {
				return;
			}

            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                	VariantHolder<String> errMsg = new VariantHolder<String>();
                	VariantHolder<Object> values = new VariantHolder<Object>();
                	RecordSet data = new RecordSet();
                	// The whole dataset is serialized, and each of its rows goes into the request.
                	DataSetHelper.saveToRecordSet(listDataSet, data, true, null);
                    
                    ItemPublish itemPublish = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(ItemPublish.class);
                    itemPublish.itemPublish(null, data, values, errMsg);

                    // The worker returns a pair: slot 0 holds the values the server returned and
                    // slot 1 its error message. The hook branches on slot 1.
                    return new Object[]{values.value, errMsg.value};
                }
            });
            worker.setHook(new WireWorker.Hook() {
                @SuppressWarnings("unchecked")
				public void hook(Object value) {
                	Object[] objs = (Object[]) value;
                    // A null message means the call succeeded, so the grid is emptied. With a
                    // message, the grid is cut down to the rows whose class ID was not returned,
                    // and the message is shown.
                    if (objs[1] == null) {
                    	listDataSet.deleteAllRows();
                        JOptionPane.showMessageDialog(
                                ItemPublishFrame.this,
                                DataModel.getDefault().getSentence("MSG_DONE"), //$NON-NLS-1$
                                ItemPublishFrame.this.getTitle(),
                                1);
                    } else {
                    	if (objs[0] != null) {
	                    	ArrayList<BigDecimal> keys = (ArrayList<BigDecimal>)objs[0];
	                    	// The inner scan runs from the last row to the first, so deleting row
	                    	// j does not shift the rows not yet visited. Example: keys [101] and
	                    	// rows with class IDs 101, 205, 101 leave only the 205 row. Each test
	                    	// checks against all keys, so the first pass already removes every
	                    	// match.
	                    	for (int i = 0; i < keys.size(); i ++) {
	                    		for (int j = listDataSet.rowCount() - 1; j >= 0; j --) {
	                    			listDataSet.goToRow(j);
	                    			if (keys.contains(listDataSet.getBigDecimal("PROD_CLS_ID"))) {
	                    				listDataSet.deleteRow();
	                    			}
	                    		}
	                    	}
                    	}
                    	JOptionPane.showMessageDialog(
                                ItemPublishFrame.this,
                                objs[1],
                                ItemPublishFrame.this.getTitle(),
                                1);
                    }
                    showStatus();
                }
            });
            worker.start();
        }
    }

    private PublishAction publishAction = new PublishAction();

    /**
     * Deletes every row without asking. The data-change listener then refreshes the toolbar and
     * the row count.
     */
    private class ClearAction extends AbstractAction {
        public ClearAction() {
            super(DataModel.getDefault()
                    .getCaption("CLEAR"), //$NON-NLS-1$
                    null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/" + "clearDetail.png"))); //$NON-NLS-1$
            }
            
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
        }
        
        public void actionPerformed(ActionEvent e) {
        	listDataSet.deleteAllRows();
        }
    }

	private ClearAction clearAction = new ClearAction();

    /**
     * Inserts an empty row, or a copy when `dittoRc` is set. It does nothing while the dataset is
     * closed.
     */
    private class NewAction extends AbstractAction {
        public NewAction() {
            super(DataModel.getDefault()
            		.getCaption("NEW"), null); //$NON-NLS-1$
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/add.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!listDataSet.isOpen())
			 {
				return;
			}

            listDataSet.insertRow(false);
            afterInsert();
        }
    }
    
    /**
     * Copies the current row as a new row. It snapshots the row into `dittoRc`, then clicks the
     * "new" button, whose insert calls `afterInsert` to paste the snapshot.
     */
    private class DittoAction extends AbstractAction {
        public DittoAction() {
            super(DataModel.getDefault()
            		.getCaption("DITTO"), null); //$NON-NLS-1$
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/copy.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DITTO"));
        }

        public void actionPerformed(ActionEvent e) {
            if (listTable.getSelectedRowCount() <= 0)
			 {
				return;
			}

            // Needs `listFormat`, which is built in `prepared`. The action is only enabled through
            // `showStatus`, which runs after that.
            dittoRc = new Record (listFormat);
            DataRow dataRow = new DataRow(listDataSet);
            listDataSet.getDataRow(dataRow);//当前行
            DataSetHelper.saveRowToRecord(dataRow, dittoRc);
            
            // The barcodes are blanked in the copy so the new row does not repeat the source row's
            // barcodes.
            dittoRc.getField("BARCODE").clear();
            dittoRc.getField("SKU_BARCODE").clear();
            
            newButton.doClick();
        }
    }
    

    private NewAction newAction = new NewAction();
    
	/**
	 * Loads rows into the grid from a file through the table's own loader. Imported rows go
	 * through the same listeners as typed rows.
	 */
	private class ImportAction extends AbstractAction {
		public ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), //$NON-NLS-1$
					null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/" //$NON-NLS-1$
								+ "import.png"))); //$NON-NLS-1$
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("IMPORT")); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			listTable.loadFromFile();
		}
	}

	private ImportAction loadAction = new ImportAction();

    /**
     * Deletes the current row.
     */
    private class RemoveAction extends AbstractAction {
        public RemoveAction() {
            super(DataModel.getDefault()
            		.getCaption("DELETE"), null); //$NON-NLS-1$
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {
        	listDataSet.deleteRow();
        }
    }

    private RemoveAction removeAction = new RemoveAction();
    
    private DittoAction dittoAction = new DittoAction();
    
    /**
     * Resolves a typed or picked product class code into the class's ID, prices, title, brand,
     * description and, where it applies, colour. It then clears PROD_CODE, so the row does not
     * keep a product from another class.
     */
    private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// When the product-code listener writes PROD_CLS_CODE, `prodRecord` is still set. The
			// early return stops that write from reloading class values and clearing the product
			// just chosen.
			if (prodRecord != null || prodColorRecord != null) {
				return;
			}
			// The cell is trimmed in place, so "  A100 " is stored and looked up as "A100".
			value.setString(value.getString().trim()); //$NON-NLS-1$
			String prodClsCode = value.getString().trim();
			if (prodClsCode.length() == 0) {
				// An empty code unlinks both the class and the product.
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CODE");
			} else {
				// Without a record from the picker, the code is looked up on the server. A failed
				// lookup throws its message and rejects the edit. The stored value is then
				// replaced by the code the server returned.
				if (prodClsRecord == null) {
					VariantHolder<Object> data = new VariantHolder<Object>();
					TransientRecordSet[] sets = new TransientRecordSet[2];
					sets[0] = new TransientRecordSet();
					data.value = sets;
					VariantHolder<String> errMsg = new VariantHolder<String>();
					if (!ProductClassHelper.get(prodClsCode, true, ItemPublishFrame.this,
							data, errMsg))
					 {
						throw new Exception(errMsg.value);
					}
					prodClsRecord = ((RecordSet[]) data.value)[0]
							.getRecord(0);
					value.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString()); //$NON-NLS-1$
				}
				try {
					dataSet.setBigDecimal(
							"PROD_CLS_ID", prodClsRecord.getField("PROD_CLS_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
					dataSet.setBigDecimal("LST_PRICE",
							prodClsRecord.getField("LST_PRICE").getNumber()); //$NON-NLS-1$
					// The row's sale price starts as the class's WS_UNIT_PRICE, and the list price
					// as its LST_PRICE.
					dataSet.setBigDecimal("SALE_PRICE",
							prodClsRecord.getField("WS_UNIT_PRICE").getNumber()); //$NON-NLS-1$
					dataSet.setString("TITLE", prodClsRecord.getField("PROD_NAME")
							.getString()); //$NON-NLS-1$ //$NON-NLS-2$
					dataSet.setString("BRAND_ID", prodClsRecord.getField("BRAND_ID")
							.getString()); //$NON-NLS-1$ //$NON-NLS-2$
					dataSet.setString("DESCRIPTION", prodClsRecord.getField("DESCRIPTION")
							.getString()); //$NON-NLS-1$ //$NON-NLS-2$
					BigDecimal colorId = null;
					// A colour is copied only for a class whose MULTI_COLOR flag is false and
					// whose COLOR_ID is present. Otherwise the row's COLOR_ID keeps its value.
					if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR").getString()))
					{
						if (!prodClsRecord.getField("COLOR_ID").isNull()) {
							colorId = prodClsRecord.getField("COLOR_ID")
								.getNumber();
						}
					}
					if (colorId != null)
					{
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
				} finally {
					// Runs even when a lookup or a set call fails, so `prodClsRecord` never
					// carries over to the next edit and the product is always cleared.
					prodClsRecord = null;
					dataSet.setAssignedNull("PROD_CODE");
				}
			}
		}
	}

    /**
     * Resolves a product code into the product's ID, class, title, SKU barcode, colour and spec,
     * reusing the picker's record when its code matches the typed value.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {

			String prodCode = value.getString();
			// An empty code clears the product ID and its colour and spec, and keeps the class.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
			} else {
				// A picker record is reused only when its PROD_CODE equals the cell value. Any
				// other value is looked up on the server, and a failed lookup rejects the edit
				// with the returned message.
				if (prodRecord == null
						|| !(prodRecord.getField("PROD_CODE")
								.getString().equals(prodCode))) {
					VariantHolder<Object> data = new VariantHolder<Object>();
					TransientRecordSet recordSet = new TransientRecordSet();
					data.value = recordSet;
					VariantHolder<String> errMsg = new VariantHolder<String>();
					if (!ProductHelper
							.getByNumber(prodCode, true, ItemPublishFrame.this, data,
									errMsg)) {
						throw new Exception(errMsg.value);
					}
					prodRecord = ((RecordSet) data.value)
							.getRecord(0);
					value.setString(prodRecord.getField("PROD_CODE")
							.getString()); //$NON-NLS-1$
				}
				try {
					dataSet.setBigDecimal
							("PROD_ID", prodRecord.getField("PROD_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
					dataSet.setBigDecimal("PROD_CLS_ID",
							prodRecord.getField("PROD_CLS_ID").getNumber()); //$NON-NLS-1$
					// Setting PROD_CLS_CODE here fires the class-code validate listener while
					// `prodRecord` is still set, so that listener returns early and the product
					// fields written here are kept.
					dataSet.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE")
							.getString()); //$NON-NLS-1$ //$NON-NLS-2$
					dataSet.setString("TITLE", prodRecord.getField("PROD_NAME")
							.getString()); //$NON-NLS-1$ //$NON-NLS-2$
					// The SKU barcode is taken from the product's INNER_BC field.
					dataSet.setString("SKU_BARCODE", prodRecord.getField("INNER_BC")
							.getString());
					dataSet
							.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID").getNumber());
					dataSet
							.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID").getNumber());
				} finally {
					// Cleared even when a set call fails, so the next code edit resolves its own
					// product.
					prodRecord = null;
				}
			}
		}
	}

}
