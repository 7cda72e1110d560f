/*
 * Runs a batch-adjustment window for sales contract lines, with a Source tab that lists contract
 * lines and a Result tab that holds the changes to send. On first open a background worker loads
 * lookup tables, system parameters and the user's permission, and applyLookupData then configures
 * the data sets and the filter. Refresh asks the server for source lines and loads them into the
 * per-product set or, when the BXI_ENABLED header flag is "T", into the box set. The user edits
 * NEW_QTY or NEW_BOX, or replaces products, and Adjust moves each non-zero difference into the
 * result set. Run sends the result rows to the server and clears every set. Shared state ties the
 * steps together: the adjusting and changing flags suppress validation during programmatic edits,
 * recordCache keeps fetched contracts, and record fields carry a dialog's choice to the matching
 * column listener.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.EigenString;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.SalesContractBatchAdjust;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Calendar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 购销合同批量调整界面
 */
public class SalesContractBatchAdjustFrame extends FunctionFrame {
	
	/**
	 * Loaded once, when the class is initialised, from the "Res" bundle in this package. It
	 * supplies the title, the replace remark prefix, two checkbox captions and the
	 * ceased-production message. If the bundle is missing, getBundle throws
	 * MissingResourceException and the class cannot be initialised.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
	.getBundle(SalesContractBatchAdjustFrame.class.getPackage().getName()
			+ ".Res");
	
	//面板的变量
	private JSplitPane mainSplitPane;
	/**
	 * Holds two tabs. The first is the Source tab (the panel in resultPanel) and the second is the
	 * Result tab (labelPanel). validateResult reads the selected tab on entry and restores it.
	 */
	private JTabbedPane tabbedPane;
	private JPanel southPanel;
	private JPanel desktopPanel;
	private JPanel sourcePanel;
	private JPanel resultPanel;
	private JPanel filterPanel;

	/**
	 * Source-tab totals. The box labels (captionLabel5, boxSumLabel, statusLabel, boxQtySumLabel,
	 * captionLabel4, boxValSumLabel) are shown only in box mode, and the quantity and value labels
	 * only otherwise. OptionDataSetBxiEnabledColumnChangeListener switches them.
	 */
	private JPanel sourceSumPanel;
	private JPanel headerPanel;
	/**
	 * Bound in applyLookupData to the BOX_QTY_SUM aggregate of boxDetailSet. That aggregate sums
	 * the calculated BOX_QTY of every row.
	 */
	private JdbLabel boxQtySumLabel;
	private JLabel statusLabel;
	private JLabel captionLabel2;
	private JdbLabel qtySumLabel;
	private JLabel captionLabel3;
	/**
	 * Bound to the VAL_SUM aggregate of sourceDataSet. VAL_SUM sums NEW_VAL, so it shows the value
	 * after the user's changes and not the original value.
	 */
	private JdbLabel sourceValLabel;
	private JLabel captionLabel4;
	private JdbLabel boxValSumLabel;
	/**
	 * Bound to the BOX_SUM aggregate of boxDetailSet, which sums NEW_BOX.
	 */
	private JdbLabel boxSumLabel;

	private JLabel captionLabel;
	private JLabel captionLabel5;
	private JLabel captionLabel6;
	/**
	 * Shows the row count of whatever data set sourceTable is bound to. updateCounts sets its
	 * text; no column is bound to it.
	 */
	private JdbLabel rowCountLabel;
	private JPanel labelPanel;
	private JToolBar resultToolBar;
	private JPanel mainPanel;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	private DataSetFilterPanel resultFilterPanel;
	private JPanel contentPanel;
	private JPanel resultRowCountPanel;
	private JdbLabel detailBoxSumLabel;
	private JLabel captionLabel7;
	/**
	 * Not bound to any column. refreshBoxTotals writes the box-mode shipped quantity here as plain
	 * text.
	 */
	private JdbLabel resultHiddenQtyValueLabel;

	private JLabel resultQtyCaptionLabel;
	private JLabel captionLabel8;
	private JLabel captionLabel9;
	private JdbLabel detailQtySumLabel;

	private JLabel resultValCaptionLabel;
	private JLabel captionLabel10;
	private JdbLabel detailValSumLabel;
	private JLabel captionLabel11;
	/**
	 * Not bound to any column. refreshBoxTotals writes the box-mode shipped value here as plain
	 * text.
	 */
	private JdbLabel resultHiddenValLabel;
	private JLabel captionLabel12;
	/**
	 * Shows the result table's row count. updateCounts sets it; no column is bound to it.
	 */
	private JdbLabel resultCountLabel;
	private JButton refreshButton;
	private JButton applyButton;
	private JButton discardButton;
	/**
	 * The SHIELD checkbox. It shows or hides resultFilterPanel, and the filter listener in the
	 * constructor re-applies the filter only while it is ticked.
	 */
	private JCheckBox autoRefilterCheckBox;

	/**
	 * Same object as checkBox2 (assigned together in initializeComponents). Ticking it binds
	 * resultTable to the spread view productDetailSet.
	 */
	private JCheckBox resultSpreadedCheckBox;
	private JCheckBox checkBox2;
	private JToolBar frameToolBar;
	private JButton resultClearButton;
	private JButton executeButton2;
	private JPanel resultToolPanel;
	private JToolBar filterToolBar;
	private DataSetFilterPanel filterPanel2;
	private JPanel sourceSearchPanel;
	private TableScrollPane resultScrollPane2;
	private JdbTable sourceTable;
	private JButton closeButton;
	private JButton replaceButton2;
	private JButton executeButton;
	/**
	 * Shows or hides the replace panel through SourceReplaceCheckItemListener.
	 */
	private JCheckBox sourceReplaceCheckBox;
	/**
	 * Its state is sent to listSource as the ELIMINATE_THE_DELIVERED header entry, as a Boolean
	 * object.
	 */
	private JCheckBox eliminateDeliveredCheck;
	/**
	 * Switches sourceTable between sourceDataSet and the spread view adjustDetailSet. It is hidden
	 * and cleared in box mode.
	 */
	private JCheckBox sourceSpreadCheckBox;

	/**
	 * Same panel as replaceButtonPanel. It stays hidden until sourceReplaceCheckBox is ticked.
	 */
	private JPanel replacePanel;
	/**
	 * When ticked, Run sends PROGRESS "CK" in its options; otherwise it sends an empty string.
	 * applyLookupData ticks it by default.
	 */
	private JCheckBox enabledCheckBox;
	/**
	 * Bound to the BXI_ENABLED column of optionSet, which stores "T" when ticked and "F" when not.
	 * Each toggle fires the column listener that switches the whole window between box and product
	 * mode.
	 */
	private JdbCheckBox bxiEnabledCheckBox;
	/**
	 * The ALL_PRODUCT checkbox. Refresh sends it as INCL_ALL_PROD in BoolStr form, and it is
	 * hidden and cleared in box mode.
	 */
	private JCheckBox checkBox;

	private JPanel spacerPanel;
	private JPanel contentPanel2;
	private JPanel bottomPanel;

	private JPanel resultSumPanel;
	private JPanel footerPanel;
	private JPanel buttonPanel;
	private JLabel infoLabel;
	private JPanel editPanel;

	/**
	 * Entry field for the replacement product class code. Its column listeners check the code and
	 * fill the class id, colour and edition of replaceDataSet.
	 */
	private JdbTextField replaceProdClsCodeField;

	private JdbButton replaceProdClsFindButton;

	private JLabel colorCaptionLabel;
	private JdbTextField editTextField;
	private JdbButton actionButton;
	private JLabel captionLabel14;
	private JPanel comboPanel;
	/**
	 * Replacement colour combo, bound to COLOR_NAME of replaceDataSet. Its pick list comes from
	 * batchSet, which includes a blank colour row.
	 */
	private JdbComboBox colorComboBox;

	private JdbButton colorFindButton;
	/**
	 * Same button as colorFindButton. It is enabled only when the chosen replacement class allows
	 * several colours.
	 */
	private JdbButton actionButton2;
	private JLabel captionLabel15;
	/**
	 * Replacement edition combo, bound to EDITION_DESC. It is enabled only when the chosen class
	 * allows several editions.
	 */
	private JdbComboBox comboBox2;
	private JButton replaceButton;

	private JPanel replaceGapPanel;

	private JPanel toolPanelHolder;
	private JPanel replaceButtonPanel;
	private JPanel frameToolPanel;
	private JPanel sourceRowCountPanel;
	
	/**
	 * Worker线程
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker(); 
	//记录是否是第一次打开
	boolean firstOpen = true;
	//当前是否处于批量调整过程中，在批量调整中不会触发相关联的计算事件
	private boolean adjusting = false;
	/**
	 * Holds the result of checkUserPermission. The first-open hook keeps the frame open only when
	 * this is true and the lookups applied without error; in every other case it fires the closing
	 * event.
	 */
	private boolean closeOnLoad = true;

	/**
	 * Same object as optionSet. It has one column, BXI_ENABLED, and its value ("T" or otherwise,
	 * null counting as off) decides which data sets the actions read and write.
	 */
	private StorageDataSet headerDataSet;
	
	private StorageDataSet businessTypeSet;
	/**
	 * Boolean code descriptions that feed the IS_CMS and IS_SPOT description pick lists.
	 */
	private StorageDataSet booleanSet;
	private StorageDataSet docTypeSet;
	/**
	 * Colour lookup, which resolves colour code and name from COLOR_ID in the source, box and
	 * result sets.
	 */
	private StorageDataSet colorDataSet;

	/**
	 * Option data source; see headerDataSet, which is the same object.
	 */
	private StorageDataSet optionSet; // 选项数据源

	private StorageDataSet editionSet;
	/**
	 * Colour lookup used only by the replacement colour pick lists. applyLookupData appends a row
	 * with an empty COLOR_CODE so that "no colour" can be chosen.
	 */
	private StorageDataSet batchSet;

    /**
     * Same object as editionSet: the edition codes plus an appended empty CODE row. It is the pick
     * list for the replacement edition.
     */
    private StorageDataSet filterSet;
	private StorageDataSet statusSet;
	/**
	 * Specification records, the pick-list source for SPEC_CODE, SPEC_NUM and SPEC_NAME in every
	 * detail set.
	 */
	private StorageDataSet configSet;

	/**
	 * Runs inside the worker started on first open, so it does the remote lookups away from the
	 * frame's own setup. It returns ten objects in fixed slots that applyLookupData casts back by
	 * position: five record sets (slots 0 to 3 and 5), the spec record set in slot 4, spec values,
	 * spec captions and the default spec in slots 6 to 8, and brands in slot 9. It also stores
	 * system parameters in fields that later listeners and the price lookups read.
	 */
	private Object fetchLookupData() throws Exception {
        Object[] paras = new Object[10];
        paras[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        paras[1] = BusinessTypeHelper.getByUserDocType(null, "SLC");
        paras[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
        paras[3] = ColorHelper.getRecordSet();

        RecordSet rs = SpecHelper.getRecordSet();
        paras[4] = rs;

        paras[5] = SysCodeHelper.getRecordSet("EDITION");
        paras[6] = SpecHelper.getSpecValues();
        paras[7] = SpecHelper.getSpecCaptions();
        paras[8] = SpecHelper.getDefaultSpecNumber();
        paras[9] = BrandHelper.getRecordSet();


        // "E" makes the PB retail-price lookup in loadProductRecord and loadSpecRecord use the
        // vendee and the vendee warehouse. Any other value uses the contract unit and the vendor
        // warehouse.
        currentKey = SysParameterHelper.getValue("PSC_RETAIL_PRICE_SOURCE");
        // When true, a sales price that cannot be found is replaced by zero prices with the
        // default tax rate. When false, the lookup's message is thrown instead.
        busy = BoolStr.getBoolean(SysParameterHelper.getValue("SALES_PRICE_ABSENTABLE"));

        // A missing or non-numeric DEFAULT_TAX_RATE leaves the default tax rate at zero. That rate
        // is used only in the zero-price fallback.
        try {
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception ex) {
            defaultTaxRate = BigDecimal.ZERO;
        }

        // The parameter is read as a pattern table and looked up with the key {"SLC"}. When the
        // result is false, applyLookupData hides BXI_UNIT_CODE and BXI_UNIT_NAME in both box sets.
        bxiUnitVisible = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))).get(new String[] {"SLC"}, null));

        // When false, validateResult requires SAT_ID on box result rows and applyLookupData makes
        // adjustSet's QTY column read-only.
        confirmed = BoolStr.getBoolean(
       		 SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")
   		 );

        // One pattern table answers two lookups: {"SLC","V"} fills bindVendeeOnFreeBxi and
        // {"SLC","F"} fills bindVendeeOnSat.
        PatternedCodeTable parmInst = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));

        // When true, validateResult binds the contract's vendee as owner of the eigen string of
        // box rows that have no SAT_ID.
        bindVendeeOnFreeBxi = BoolStr.getBoolean(parmInst.get(new String[] {"SLC", "V"}, null));

        // When true, validateResult binds the vendee as owner of the eigen string of box rows that
        // carry a SAT_ID.
        bindVendeeOnSat = BoolStr.getBoolean(parmInst.get(new String[] {"SLC", "F"}, null));

        // Controls whether an eigen string's existing owner is kept. validateResult keeps it when
        // this is null, "N", or "S" with an owner that differs from the current unit.
        assortedUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        
        // A missing or non-numeric value is ignored and defaultDays stays -1. applyDocDateFilter
        // then leaves the date range fields untouched.
        try {
        	defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        }
        catch (Exception e)
        {
        	
        }
        try
        {
        	defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        }
        catch (Exception e)
        {
	
        }

        return paras;
    }

	/**
	 * Consumes the array built by fetchLookupData, so the slot order in both methods must match.
	 * It needs the data sets and tables that initializeComponents creates. It loads the lookup
	 * sets, adds blank pick rows, sets key and value columns for the four spread views, wraps the
	 * box calc listener, binds the total labels and builds the BOUND condition used by the source
	 * filter panel.
	 */
	private void applyLookupData(Object data) {
        Object[] paras = (Object[]) data;
        DataSetHelper.loadFromRecordSet(booleanSet, (RecordSet) paras[0]);

        DataSetHelper.loadFromRecordSet(businessTypeSet, (RecordSet) paras[1]);

        DataSetHelper.loadFromRecordSet(docTypeSet, (RecordSet) paras[2]);

        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) paras[3]);

        // configSet takes slot 4, the spec record set, and serves as the pick-list source for
        // every SPEC_* column.
        DataSetHelper.loadFromRecordSet(configSet, (RecordSet) paras[4]);

        // Slot 5 holds the edition codes. They feed detailDataSet (the edition pick list of the
        // source, box and result sets) and, two lines below, filterSet.
        DataSetHelper.loadFromRecordSet(detailDataSet, (RecordSet) paras[5]);

        // batchSet gets the same colour record set as colorDataSet, but only batchSet receives the
        // blank row below. That keeps the blank choice out of the detail sets.
        DataSetHelper.loadFromRecordSet(batchSet, (RecordSet) paras[3]);
        
        DataSetHelper.loadFromRecordSet(filterSet, (RecordSet) paras[5]);


        
        // A blank colour row is appended so the replacement colour can be cleared.
        // SourceReplaceButtonAction treats an empty COLOR_CODE as "keep each row's own colour".
        batchSet.insertRow(false);
        batchSet.setString("COLOR_CODE", "");
        batchSet.post();
        
        // A blank edition row is appended for the same reason. An empty EDITION_DESC makes the
        // replace action keep each row's own edition.
        filterSet.insertRow(false);
        filterSet.setString("CODE", "");
        filterSet.post();
        // The spread table groups its multi-line headers by SPEC_GRP_ID, using the header mode,
        // line count and group map that SpecHelper supplies.
        sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        sourceTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // Defines the spread layout of adjustDetailSet over sourceDataSet. SPEC_NUM is named below
        // as the expanded key, and the other key entries list the columns that stay with each
        // spread row.
        adjustDetailSet.setKeyColumns(new String[] {
        		"SLC_NUM",
    			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;QTY_DIGIT;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
    			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
    			"EDITION:#*=EDITION_DESC",
    			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
    			"*=DOC_DATE;SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;REMARKS"
    	});
        // Value columns are spread per spec value. Other code reads them as "NEW_QTY$..." columns
        // and totals them as "QTY$SUM".
        adjustDetailSet.setValueColumns(new String[] {
        		"QTY=#S",
        		"DELIV_QTY=#S",
        		"NEW_QTY=#S"
        });
        // Only these value columns are editable in the spread view.
        adjustDetailSet.setEnabledValueColumns(new String[] {
        		"QTY",
        		"DELIV_QTY",
        		"NEW_QTY"
        });
        // Slots 6 to 8 supply the spec values and captions that become the spread columns, and the
        // default spec used when a row has none. The same three are applied to all four spread
        // views.
        adjustDetailSet.setExpandedKeyValues((ArrayList) paras[6]);
        adjustDetailSet.setExpandedKeyCaptions((HashMap) paras[7]);
        adjustDetailSet.setExpandedKeyName("SPEC_NUM");
        adjustDetailSet.setDefaultExpandedKeyValue((Variant) paras[8]);
        
        // boxDetailSet keys add EGN_STR, with SAT_ID, SAT_NUM and UNIT_QTY beside it, so box lines
        // of the same product that differ only in assortment stay on separate rows.
        boxDetailSet.setKeyColumns(new String[] {
        		"SLC_NUM",
    			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
    			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
    			"EDITION:#*=EDITION_DESC",
    			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
    			"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
    			"*=BOX;NEW_BOX;DOC_DATE;SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;DELIV_BOX;NEW_BOX;BOX_QTY;BOX_VAL;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM;REMARKS"
        });
        // Only QTY is spread in the box view. Its per-spec columns come from the eigen string
        // through the load-row listener.
        boxDetailSet.setValueColumns(new String[] {
        		"QTY=#S"
        });
        boxDetailSet.setEnabledValueColumns(new String[] {
        		 "QTY"
        });
        boxDetailSet.setExpandedKeyValues((ArrayList) paras[6]);
        boxDetailSet.setExpandedKeyCaptions((HashMap) paras[7]);
        boxDetailSet.setExpandedKeyName("SPEC_NUM");
        boxDetailSet.setDefaultExpandedKeyValue((Variant) paras[8]);
        try {
            // 先注销原有的CalcFieldsListener，新注册的监听器中再调用它
            CalcFieldsListener listener = boxDetailSet.getCalcFieldsListener();
            if (listener != null) boxDetailSet.removeCalcFieldsListener(listener);

            final CalcFieldsListener preListener = listener;
            boxDetailSet.addCalcFieldsListener(new CalcFieldsListener() {
                public void calcFields(ReadRow mainRow, DataRow calcFields, boolean onLoad) {
                    if (preListener != null) preListener.calcFields(mainRow, calcFields, onLoad);

                    // NEW_BOX为空时不计算，BOX_QTY和BOX_VAL置为NULL
                    if (mainRow.isNull("NEW_BOX")) {
                        calcFields.setAssignedNull("BOX_QTY");
                        calcFields.setAssignedNull("BOX_VAL");
                    }
                    else{

                        // BOX_QTY is NEW_BOX times the spread quantity total per box, and BOX_VAL
                        // is FNL_PRICE times BOX_QTY. For example, NEW_BOX 3 with QTY$SUM 12 and
                        // FNL_PRICE 5 gives BOX_QTY 36 and BOX_VAL 180. The earlier listener runs
                        // first so that QTY$SUM is already filled.
                        calcFields.setBigDecimal("BOX_QTY", mainRow.getBigDecimal("NEW_BOX").multiply(calcFields.getBigDecimal("QTY$SUM")));
                        calcFields.setBigDecimal("BOX_VAL", mainRow.getBigDecimal("FNL_PRICE").multiply(calcFields.getBigDecimal("BOX_QTY")));
                        }
                }
            });
        }
        catch (Exception e) {
            // 不处理
        }
        // Only the column names are set here. The data sets were bound in initializeComponents,
        // and the columns must exist before the labels can show aggregates.
        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");
        sourceValLabel.setColumnName("VAL_SUM");
        qtySumLabel.setColumnName("QTY_SUM");
        
        // The result table gets the same spec header grouping as the source table for when it
        // shows a spread view.
        resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // productDetailSet is the spread view of resultDataSet, used when the result Spread
        // checkbox is ticked. Unlike the source views, it carries no QTY_DIGIT in its class key.
        productDetailSet.setKeyColumns(new String[] {
        		"SLC_NUM",
    			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
    			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
    			"EDITION:#*=EDITION_DESC",
    			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
    			"*=SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME;REMARKS"
    	});
    productDetailSet.setValueColumns(new String[] {
    		"QTY=#S"
    });
    productDetailSet.setEnabledValueColumns(new String[] {
    		 "QTY"
    });
    productDetailSet.setExpandedKeyValues((ArrayList) paras[6]);
    productDetailSet.setExpandedKeyCaptions((HashMap) paras[7]);
    productDetailSet.setExpandedKeyName("SPEC_NUM");
    productDetailSet.setDefaultExpandedKeyValue((Variant) paras[8]);
    // When free-product boxes are disabled, the box result QTY column is read-only. Box quantities
    // then come only from a SAT pattern chosen through SAT_NUM.
    adjustSet.getColumn("QTY").setReadOnly(!confirmed);

    // adjustTdSet spreads adjustSet, the box result set. The contract number is the first key and
    // carries the contract header columns.
    adjustTdSet.setKeyColumns(new String[] {
    		"SLC_NUM=SLC_TYPE;PSC_TYPE;IS_CMS;IS_SPOT;VENDEE_ID;VENDEE_NUM;VENDEE_NAME;VDR_WAREH_NUM;VDR_WAREH_ID;VDR_WAREH_NAME;VDE_WAREH_NUM;VDE_WAREH_ID;VDE_WAREH_NAME",
			"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;SPEC_ID;QTY_DIGIT;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
			"EDITION:#*=EDITION_DESC",
			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
			"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
			"*=BOX;BOX_SUM;REMARKS"
	});
adjustTdSet.setValueColumns(new String[] {
		"QTY=#S"
});
adjustTdSet.setEnabledValueColumns(new String[] {
		 "QTY"
});
adjustTdSet.setExpandedKeyValues((ArrayList) paras[6]);
adjustTdSet.setExpandedKeyCaptions((HashMap) paras[7]);
adjustTdSet.setExpandedKeyName("SPEC_NUM");
adjustTdSet.setDefaultExpandedKeyValue((Variant) paras[8]);
    
    
    
    // Result-tab totals bind to BOX_SUM of adjustTdSet and to VAL_SUM and QTY_SUM of
    // resultDataSet, as set on the labels in initializeComponents.
    detailBoxSumLabel.setColumnName("BOX_SUM");
    detailValSumLabel.setColumnName("VAL_SUM");
    detailQtySumLabel.setColumnName("QTY_SUM");

        enabledCheckBox.setSelected(true);
        // The BXI unit columns are hidden in both box views when the parameter says they are not
        // shown for this document type.
        if (!bxiUnitVisible) {
            boxDetailSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            boxDetailSet.getColumn("BXI_UNIT_NAME").setVisible(0);
            adjustTdSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            adjustTdSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }

        // Builds the fixed part of the source filter. It is an AND of: UNIT_ID equals the current
        // owner, EFFECTIVE equals "T", BXI_ENABLED equals the checkbox state at this moment, and a
        // BASE_PSC_NUM leaf with operator "ISN". filterPanel2 receives it as the BOUND variable.
        ConditionTree bound = new ConditionTree();
        bound.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode ownerLeaf = new ConditionLeafNode("UNIT_ID", 1, "=");
        ownerLeaf.setNumber(this.ownerId);
        bound.addChildLast(bound.getRoot(), ownerLeaf);

        ConditionLeafNode busiEffLeaf = new ConditionLeafNode("EFFECTIVE", 22, "=");
        busiEffLeaf.setString("T");
        bound.addChildLast(bound.getRoot(), busiEffLeaf);

        ConditionLeafNode bxiEnabledLeaf = new ConditionLeafNode("BXI_ENABLED", 22, "=");
        bxiEnabledLeaf.setString(BoolStr.getString(bxiEnabledCheckBox.isSelected()));
        bound.addChildLast(bound.getRoot(), bxiEnabledLeaf);



        ConditionLeafNode treePSCNode = new ConditionLeafNode("BASE_PSC_NUM", 22, "ISN");
        bound.addChildLast(bound.getRoot(), treePSCNode);
        filterPanel2.getVariables().put("BOUND", bound);
        // PRIV_SCB names the privilege scope that filterPanel2 is given for building its filter.
        filterPanel2.getVariables().put("PRIV_SCB", "SALES_CONTRACT_GENERATE");


    }

    /**
     * Presets the document date range to the last defaultDays days, ending today. With defaultDays
     * 7 and today the 10th, TO_DATE becomes the 10th and FROM_DATE the 4th, seven days counted
     * inclusively. Each field is set only if the filter data set has that column, and nothing
     * changes when defaultDays is zero or less.
     */
    private void applyDocDateFilter(DataSet ds) {
        if (defaultDays > 0) {
            Calendar today = Calendar.getInstance();

            String to = "DOC_DATE#TO_DATE";
            if (ds.hasColumn(to) != null) {
                ds.setDate(to, new java.sql.Date(today.getTimeInMillis()));
            }

            String from = "DOC_DATE#FROM_DATE";
            if (ds.hasColumn(from) != null) {
                // Must come after TO_DATE is set, because it moves the same Calendar back by
                // defaultDays-1 days.
                today.add(Calendar.DATE, -(defaultDays-1));
                ds.setDate(from, new java.sql.Date(today.getTimeInMillis()));
            }
        }
    }

    /**
     * Refreshes action states and row counts from the data sets the two tables currently show, so
     * a spread view is counted by its spread rows. Adjust and Discard need source rows; Delete,
     * Clear and Run need result rows. Every edit listener, load hook and action calls it after
     * changing rows.
     */
    private void updateCounts() {
    	
    	this.sourceApplyAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    	this.sourceDiscardAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
        rowCountLabel.setText("" + sourceTable.getDataSet().getRowCount());

    	resultDeleteAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    	resultClearAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
        resultCountLabel.setText("" + resultTable.getDataSet().getRowCount());
        
    	executAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    }
	private StorageDataSet detailDataSet;
	/**
	 * Cleared on each source refresh.
	 */
	private ConditionTree conditionTree = new ConditionTree();
	
	/**
	 * Product-mode source lines from listSource. NEW_QTY and NEW_VAL hold the user's target
	 * quantity and value beside the contract's QTY and VAL.
	 */
	private StorageDataSet sourceDataSet; // 来源数据源
	/**
	 * Spread view over sourceDataSet, bound only while the source Spread checkbox is ticked.
	 */
	private TdDataSet adjustDetailSet;

	/**
	 * Same object as resultStore. It holds box source lines with BOX, NEW_BOX and the calculated
	 * BOX_QTY and BOX_VAL.
	 */
	private StorageDataSet boxDataSet; // 箱装调整数据源
	private StorageDataSet resultStore;
	/**
	 * Spread view over boxDataSet. In box mode it is the source table's data set, the target of
	 * Refresh and the input of Adjust.
	 */
	private TdDataSet boxDetailSet; // 箱装调整明细
	
	/**
	 * Product-mode result lines. transferDelta fills them with quantity differences, or the user
	 * adds them by hand, and Run sends them to the server.
	 */
	private StorageDataSet resultDataSet; // 结果数据源
	private TdDataSet productDetailSet;
	/**
	 * Box-mode result lines, spread by adjustTdSet. Run sends adjustTdSet's rows in box mode.
	 */
	private StorageDataSet adjustSet; // 箱装调整结果数据源
	private TdDataSet adjustTdSet; // 箱装调整结果上数据源

	/**
	 * Attached to NEW_QTY of sourceDataSet. validate rounds the entered value and fills missing
	 * prices before the value is stored; changed then recomputes NEW_VAL.
	 */
	private class SourceDtlDataSetNewQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet set, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (!newValue.isNull()) {
				// Rounds half-up to the class's QTY_DIGIT places: with QTY_DIGIT 0, 2.5 becomes 3;
				// with QTY_DIGIT 2, 1.234 becomes 1.23.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						set.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				// Prices are fetched only when UNIT_PRICE is empty. A row that already has prices
				// keeps them, and loadProductRecord supplies the contract line's prices or newly
				// priced values.
				if (set.isNull("UNIT_PRICE")) {
					Record resultRecord = loadProductRecord(set
							.getString("SLC_NUM"), set.getBigDecimal("PROD_ID"),
							set.getBigDecimal("PROD_CLS_ID"), false);
					set.setBigDecimal("UNIT_PRICE", resultRecord.getField(
							"UNIT_PRICE").getNumber());
					set.setBigDecimal("DISC_RATE", resultRecord
							.getField("DISC_RATE").getNumber());
					set.setBigDecimal("FNL_PRICE", resultRecord
							.getField("FNL_PRICE").getNumber());
					set.setBigDecimal("TAX_RATE", resultRecord
							.getField("TAX_RATE").getNumber());
					set.setBigDecimal("MK_UNIT_PRICE", resultRecord.getField(
							"MK_UNIT_PRICE").getNumber());
					// A null return rate from the lookup is stored as 1.
					if (!resultRecord.getField("RTNA_RATE").isNull()) {
						set.setBigDecimal("RTNA_RATE", resultRecord.getField(
								"RTNA_RATE").getNumber());
					} else {
						set.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
					}
				}
			}
		}

		/**
		 * Fires after the value is stored, so recalcNewVal reads the rounded NEW_QTY.
		 */
		public void changed(DataSet set, Column column, Variant variant) {
			recalcNewVal(column);
		}
	}

	/**
	 * Discard sets the target quantity of the selected source rows to zero. On Adjust,
	 * transferDelta then records minus the whole current quantity: QTY 10 with NEW_QTY 0 gives a
	 * difference of -10.
	 */
	private class SourceDiscardButtonAction extends AbstractAction {
		public SourceDiscardButtonAction() {
			super(DataModel.getDefault().getCaption("DISCLAIM"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/complete.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
						.getCaption("DISCLAIM"));
			}
		}

		/**
		 * Ignored while a background job runs, because the refresh or replace job may be rewriting
		 * the same rows.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle()) {
				return;
			}
			// Normally the table's data set. The mode checkboxes choose a set only when the table
			// has none.
			DataSet rowsForDisclaim = sourceTable.getDataSet();
			if (rowsForDisclaim == null) {
				if (bxiEnabledCheckBox.isSelected()) {
					rowsForDisclaim = boxDetailSet;
				} else if (sourceSpreadCheckBox.isSelected()) {
					rowsForDisclaim = adjustDetailSet;
				} else {
					rowsForDisclaim = sourceDataSet;
				}
			}
			// A closed set, or an empty set with no new row being edited, has nothing to reset.
			if (!rowsForDisclaim.isOpen()
					|| (rowsForDisclaim.isEmpty() && !rowsForDisclaim
							.isEditingNewRow())) {
				return;
			}
			// The internal row ids are collected before any edit, so later edits and posts cannot
			// change which rows are visited.
			if (sourceTable.getSelectedRowCount() > 1) {
				int[] selectedRows = sourceTable.getSelectedRows();
				long[] selectedRids = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					rowsForDisclaim.goToRow(selectedRows[i]);
					selectedRids[i] = rowsForDisclaim.getInternalRow();
				}
				for (long rid : selectedRids) {
					rowsForDisclaim.goToInternalRow(rid);
					// Box mode zeroes NEW_BOX. Spread mode zeroes only the NEW_QTY$ cells that
					// hold a value, so empty spec cells stay empty. Otherwise NEW_QTY is zeroed.
					if (bxiEnabledCheckBox.isSelected()) {
						rowsForDisclaim.setBigDecimal("NEW_BOX",
								BigDecimal.ZERO);
					} else if (sourceSpreadCheckBox.isSelected()) {
						for (int j = 0; j < rowsForDisclaim.columnCount(); j++) {
							if (rowsForDisclaim.getColumn(j).getColumnName()
									.startsWith("NEW_QTY$")
									&& !rowsForDisclaim.isNull(rowsForDisclaim
											.getColumn(j).getColumnName())) {
								rowsForDisclaim
										.setBigDecimal(rowsForDisclaim
												.getColumn(j).getColumnName(),
												BigDecimal.ZERO);
							}
						}
					} else {
						rowsForDisclaim.setBigDecimal("NEW_QTY",
								BigDecimal.ZERO);
					}
					// Each row is posted on its own, so each row's change listeners run before the
					// next row is visited.
					rowsForDisclaim.post();
				}
			} else {
				if (bxiEnabledCheckBox.isSelected()) {
					rowsForDisclaim.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
				} else if (sourceSpreadCheckBox.isSelected()) {
					for (int i = 0; i < rowsForDisclaim.columnCount(); i++) {
						if (rowsForDisclaim.getColumn(i).getColumnName()
								.startsWith("NEW_QTY$")
								&& !rowsForDisclaim.isNull(rowsForDisclaim
										.getColumn(i).getColumnName())) {
							rowsForDisclaim.setBigDecimal(rowsForDisclaim
									.getColumn(i).getColumnName(),
									BigDecimal.ZERO);
						}
					}
				} else {
					rowsForDisclaim.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
				}
				rowsForDisclaim.post();
			}
		}
	}

	/**
	 * Keys validator of productDetailSet, and through delegation of adjustTdSet. When a spread key
	 * row is checked, it resolves the product from class, colour, spec and edition, and writes
	 * PROD_ID and PROD_CODE into the underlying data set.
	 */
	private class ResultDtlDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet tdSet, ReadWriteRow row) {
			// Without a class code or a spec number no product can be resolved, so PROD_CODE is
			// cleared and the row passes.
			if (row.getString("PROD_CLS_CODE").length() == 0
					|| row.getString("SPEC_NUM").length() == 0) {
				tdSet.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}
			VariantHolder prodVH = new VariantHolder();
			prodVH.value = new TransientRecordSet();
			VariantHolder exVH = new VariantHolder();
			// The spec number is passed with a "#" prefix, the same form the replace action uses
			// for product lookups.
			Object[] keys = { row.getString("PROD_CLS_CODE"),
					row.getString("COLOR_CODE"),
					"#" + row.getString("SPEC_NUM"),
					row.getString("EDITION") };
			try {
				if (ProductHelper.getByNumber(keys, false, null, prodVH, exVH)) {
					productRecord = ((RecordSet) prodVH.value).getRecord(0);
					tdSet.getDataSet().setBigDecimal("PROD_ID",
							productRecord.getField("PROD_ID").getNumber());
					tdSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} else {
					// A failed lookup raises the server's message as a DataSetException, which
					// stops the key row from being accepted. productRecord is cleared in every
					// case.
					throw new Exception((String) exVH.value);
				}
			} catch (Exception e) {
				throw new DataSetException(e.getMessage());
			} finally {
				productRecord = null;
			}
		}
	}

	/**
	 * Adjust. With adjusting set, it walks every source row and lets transferDelta copy non-zero
	 * differences into the result set of the current mode, then empties the source. The flag stops
	 * the column and edit listeners from validating or recomputing the copied rows, and finally
	 * clears it even on error. Totals and counts are refreshed only when the transfer finished
	 * without an exception.
	 */
	private class SourceApplyButtonAction extends AbstractAction {
		public SourceApplyButtonAction() {
			super(DataModel.getDefault().getCaption("ADJUST"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources"
										+ "/buttons/adjust.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
						.getCaption("ADJUST"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			adjusting = true;
			try {
				if (!headerDataSet.isNull("BXI_ENABLED")
						&& BoolStr.getBoolean(headerDataSet
								.getString("BXI_ENABLED"))) {
					// A pending edit is posted first, so the value still being typed takes part in
					// the transfer.
					if (boxDetailSet.isEditing()) {
						boxDetailSet.post();
					}
					boxDetailSet.first();
					// Runs by row count from the first row. transferDelta posts but never removes
					// source rows, so the count stays the same during the loop.
					for (int i = 0; i < boxDetailSet.getRowCount(); i++) {
						transferDelta(boxDetailSet, adjustTdSet);
						boxDetailSet.next();
					}
					// The moved rows are cleared, so the same differences cannot be transferred
					// twice. A new Refresh is needed before the next adjustment.
					boxDetailSet.empty();
				} else {
					if (sourceDataSet.isEditing()) {
						sourceDataSet.post();
					}
					sourceDataSet.first();
					for (int i = 0; i < sourceDataSet.getRowCount(); i++) {
						transferDelta(sourceDataSet, resultDataSet);
						sourceDataSet.next();
					}
					sourceDataSet.empty();
				}
			} finally {
				adjusting = false;
			}
			refreshBoxTotals();
			updateCounts();
		}
	}

	/**
	 * Fills each loaded box row. COLOR_CODE is resolved from COLOR_ID, and a failed lookup leaves
	 * it as loaded. The eigen string is then spread into the per-spec QTY columns.
	 */
	private class SourceBxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int row, ReadWriteRow rwRow) {
			try {
				rwRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						rwRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception e) {
			}
			SpecHelper.fillInEigenString(rwRow.getString("EGN_STR"), rwRow,
					"QTY", true);
		}
	}

	/**
	 * Switches the result table between resultDataSet and its spread view productDetailSet. The
	 * current edit is posted first. If that fails, the checkbox is flipped back and the error goes
	 * to the registered DataSetException listeners, or is rethrown when none are registered.
	 */
	private class ResultSpreadedCheckAtionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				resultTable.getDataSet().post();
			} catch (DataSetException edse) {
				resultSpreadedCheckBox.setSelected(!resultSpreadedCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(resultDataSet, resultTable,
									edse));
					return;
				}
				throw edse;
			}
			if (resultSpreadedCheckBox.isSelected()) {
				productDetailSet.setDataSet(resultDataSet);
				resultTable.setDataSet(productDetailSet);

			} else {
				productDetailSet.setDataSet(null);
				resultTable.setDataSet(resultDataSet);
			}
			// Moving to the current row again lines up the newly bound view's cursor with the
			// table.
			resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
			updateCounts();
		}
	}

	/**
	 * Shows the result filter panel only while the SHIELD checkbox is ticked.
	 */
	private class ResultShieldCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (autoRefilterCheckBox.isSelected()) {
				resultFilterPanel.setVisible(true);
			} else {
				resultFilterPanel.setVisible(false);
			}
		}
	}

	/**
	 * Product record found by the keys validator, kept only for one lookup. It is cleared in that
	 * validator's finally block.
	 */
	private Record productRecord = null;

	/**
	 * Product chosen in the PROD_CODE dialog, or fetched by its change listener. While it is set,
	 * the PROD_CLS_CODE and COLOR_ID listeners skip their own lookups, because the PROD_CODE
	 * listener is filling those columns.
	 */
	private Record prodRecord = null;
	
	/**
	 * Each toolbar and its original parent, recorded after pack in the constructor. On close, a
	 * toolbar whose parent has changed (dragged out to float) has its top-level window disposed.
	 */
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

	// Contract record sets already fetched, keyed by contract number.
	private HashMap<String, RecordSet[]> recordCache = new HashMap<String, RecordSet[]>();
	private Record sourceRecord = null;
	/**
	 * Product class chosen in the result class dialog, or fetched by the class listener. It is
	 * cleared after use, and while it is set the result COLOR_ID listener does nothing.
	 */
	private Record baseRecord = null;
	/**
	 * Colour chosen in the result colour dialog. The result COLOR_ID listener uses it instead of a
	 * server lookup and then clears it.
	 */
	private Record colorRecord2 = null;
	/**
	 * Tax rate used only when a sales price is missing and missing prices are allowed.
	 */
	private BigDecimal defaultTaxRate;
		
	/**
	 * Contract chosen in the SLC_NUM dialog or fetched by its change listener. It is cleared after
	 * its header fields are copied.
	 */
	private Record contractRecord = null;

	/**
	 * Opens the contract selector for SLC_NUM in the result sets. The choice is limited to the
	 * owner's effective contracts with the "ISN" condition on BASE_PSC_NUM and the current box
	 * mode. The first chosen record goes into contractRecord, so the change listener can skip the
	 * server fetch for it.
	 */
	private class ResultDtlDataSetSlcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet tmpDataSet, Column column) {
			ConditionTree contractCT = new ConditionTree();
			contractCT.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode unitCLN = new ConditionLeafNode("UNIT_ID",
					1, "=");
			unitCLN.setNumber(ownerId);
			contractCT.addChildLast(contractCT.getRoot(), unitCLN);
			ConditionLeafNode isEffectCLN = new ConditionLeafNode("EFFECTIVE",
					22, "=");
			isEffectCLN.setString("T");
			contractCT.addChildLast(contractCT.getRoot(), isEffectCLN);
			ConditionLeafNode basePSCCLN = new ConditionLeafNode("BASE_PSC_NUM",
					22, "ISN");
			contractCT.addChildLast(contractCT.getRoot(), basePSCCLN);
			ConditionLeafNode bxiEnabledCLN = new ConditionLeafNode(
					"BXI_ENABLED", 22, "=");
			// A null header flag is treated as "F", so product-mode contracts are offered.
			if (!headerDataSet.isNull("BXI_ENABLED")
					&& BoolStr.getBoolean(headerDataSet
							.getString("BXI_ENABLED"))) {
				bxiEnabledCLN.setString("T");
			} else {
				bxiEnabledCLN.setString("F");
			}
			contractCT.addChildLast(contractCT.getRoot(), bxiEnabledCLN);
			SalesContractFrame scf = new SalesContractFrame();
			RecordSet rs;
			if ((rs = scf.select(SalesContractBatchAdjustFrame.this, contractCT,
					false)) != null) {
				contractRecord = rs.getRecord(0);
				Variant var = new Variant(16);
				var.setString(contractRecord.getField("SLC_NUM").getString());
				return var;
			}
			return null;
		}
	}

	/**
	 * Fills the contract header columns of a result row from its SLC_NUM. It does nothing while
	 * adjusting, because transferred rows already carry these columns.
	 */
	private class ResultDtlDataSetSlcNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant)
				throws Exception {
			if (adjusting) {
				return;
			}
			String slcNum = variant.getString().trim();
			// A blank contract number clears every contract-derived column, leaving the row
			// without vendee or warehouses.
			if (slcNum.length() == 0) {
				set.setAssignedNull("SLC_NUM");
				set.setAssignedNull("SLC_TYPE");
				set.setAssignedNull("PSC_TYPE");
				set.setAssignedNull("IS_CMS");
				set.setAssignedNull("IS_SPOT");
				set.setAssignedNull("VENDEE_ID");
				set.setAssignedNull("VENDEE_NUM");
				set.setAssignedNull("VENDEE_NAME");
				set.setAssignedNull("VDE_WAREH_ID");
				set.setAssignedNull("VDE_WAREH_NUM");
				set.setAssignedNull("VDE_WAREH_NAME");
				set.setAssignedNull("VDR_WAREH_ID");
				set.setAssignedNull("VDR_WAREH_NUM");
				set.setAssignedNull("VDR_WAREH_NAME");
				return;
			}
			// The contract is fetched only when no record was handed over by the dialog, or when
			// the handed-over number differs. Cached contracts are reused before any remote call.
			if (contractRecord == null
					|| !contractRecord.getField("SLC_NUM").getString().equals(
							variant.getString())) {
				RecordSet[] rsary;
				if ((rsary = recordCache.get(slcNum)) != null) {
					contractRecord = rsary[0].getRecord(0);
				} else {
					SalesContract proxy = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SalesContract.class);
					VariantHolder resultVH = new VariantHolder();
					VariantHolder exVH = new VariantHolder();
					// In this call exVH carries the record-set array and resultVH the error text.
					// Slot 0 of the array comes back as the contract master.
					TransientRecordSet[] TransientRecordSets = new TransientRecordSet[4];
					TransientRecordSets[0] = new TransientRecordSet();
					TransientRecordSets[1] = new TransientRecordSet();
					TransientRecordSets[2] = new TransientRecordSet();
					exVH.value = TransientRecordSets;
					Object[] keys = new Object[] { ownerId, slcNum };
					try {
						if (!proxy.get(keys, exVH, resultVH)) {
							throw new Exception((String) resultVH.value);
						}
						contractRecord = ((RecordSet[]) exVH.value)[0]
								.getRecord(0);
						// A contract whose EFFECTIVE is not "T" is rejected, and it is not cached.
						if (!contractRecord.getField("EFFECTIVE").getString()
								.equals("T")) {
							contractRecord = null;
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_IS_NOT_VALID"),
									DataModel.getDefault().getCaption("SLC"),
									variant.toString()));
						}
						// The fetched arrays are cached under the trimmed number.
						// loadProductRecord and loadSpecRecord then read the product and box lines
						// from the same entry.
						recordCache.put(slcNum, (RecordSet[]) exVH.value);
					} catch (Exception e) {
						// Any failure, lookup or effectiveness, is rethrown tied to the SLC_NUM
						// column, so the entered value is refused.
						throw new DataAwareException(
								1004, e
										.getMessage(), column);
					}
				}
			}
			set.setString("SLC_TYPE", contractRecord.getField("SLC_TYPE").getString());
			set.setString("PSC_TYPE", contractRecord.getField("PSC_TYPE").getString());
			set.setString("IS_CMS", contractRecord.getField("IS_CMS").getString());
			set.setString("IS_SPOT", contractRecord.getField("IS_SPOT").getString());
			set.setBigDecimal("VENDEE_ID", contractRecord.getField("VENDEE_ID").getNumber());
			set.setString("VENDEE_NUM", contractRecord.getField("VENDEE_NUM").getString());
			set.setString("VENDEE_NAME", contractRecord.getField("VENDEE_NAME").getString());
			set.setBigDecimal("VDE_WAREH_ID", contractRecord.getField("VDE_WAREH_ID").getNumber());
			set.setString("VDE_WAREH_NUM", contractRecord.getField("VDE_WAREH_NUM").getString());
			set.setString("VDE_WAREH_NAME", contractRecord.getField("VDE_WAREH_NAME").getString());
			set.setBigDecimal("VDR_WAREH_ID", contractRecord.getField("VDR_WAREH_ID").getNumber());
			set.setString("VDR_WAREH_NUM", contractRecord.getField("VDR_WAREH_NUM").getString());
			set.setString("VDR_WAREH_NAME", contractRecord.getField("VDR_WAREH_NAME").getString());
			// Cleared so that the next validation does not reuse this contract for a different
			// number.
			contractRecord = null;
		}
	}
	/**
	 * Retail price source parameter; see fetchLookupData.
	 */
	private String currentKey = null;
	private boolean  busy = false;
	private boolean confirmed = true;
	private boolean bindVendeeOnFreeBxi = false;
	private boolean bindVendeeOnSat = false;
	

	private String assortedUnitUnbinding = null;

    private int defaultDays = -1;
	
	
	/**
	 * Reentrancy guard for recalcNewVal and recalcVal. It holds the column being recomputed, so
	 * value writes made during recomputation do not start another one.
	 */
	private String editingColumn = null;
	/**
	 * Set during the replace job while a product is resolved. Non-null also makes the replacement
	 * class and colour listeners skip their work.
	 */
	private Record currentProduct = null;
	/**
	 * Class record passed from the replacement class dialog to its change listener, and cleared
	 * after use.
	 */
	private Record detailRecord = null;
	/**
	 * Colour record passed from the replacement colour dialog to the COLOR_ID listener, and
	 * cleared after use.
	 */
	private Record colorRecord = null;

	/**
	 * Holds the replacement class, colour and edition chosen in the Replace panel. It starts with
	 * no row; the bound fields edit it.
	 */
	private StorageDataSet replaceDataSet; // 替换产品

	/**
	 * Replaces the products of every source line that has a quantity with the chosen class, colour
	 * or edition, as a background job. Each blank replacement field keeps the row's own value. The
	 * old quantities are set to zero and the merged quantities are written to existing or newly
	 * inserted rows. Product lines are merged by contract and product, and box lines by contract,
	 * class, colour, edition and eigen string.
	 */
	private class SourceReplaceButtonAction extends AbstractAction {
		public SourceReplaceButtonAction() {
			super(DataModel.getDefault().getCaption("REPLACE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					String prodClsCode = replaceDataSet.getString("PROD_CLS_CODE");
					BigDecimal colorId = null;
					String edition = "";

					// A colour is replaced only when an id and a non-empty code are both set; the
					// blank pick row gives an empty code. The edition check below likewise needs
					// both the code and its description.
					if (!replaceDataSet.isNull("COLOR_ID") &&
							!replaceDataSet.isNull("COLOR_CODE") &&
							replaceDataSet.getString("COLOR_CODE").length() > 0) {
						colorId = replaceDataSet.getBigDecimal("COLOR_ID");
					}
					if (!replaceDataSet.isNull("EDITION") &&
							!replaceDataSet.isNull("EDITION_DESC")) {
						edition = replaceDataSet.getString("EDITION");
					}
					// The replacement values are captured once. The loop below reuses prodClsCode,
					// colorId and edition for each row's effective values.
					final String rplProdClsCode = prodClsCode;
					final BigDecimal rplColorId = colorId;
					final String rplEdition = edition;

					VariantHolder result = new VariantHolder();
					VariantHolder msgtext = new VariantHolder();
					if (headerDataSet.isNull("BXI_ENABLED") ||
							!BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
						RecordFormat format = new RecordFormat("@");
						DataSetHelper.saveMetaToRecordFormat(sourceDataSet, format);
						RecordSet recordSet = new RecordSet(format);

						DataSetView dsv = sourceDataSet.cloneDataSetView();
						for (dsv.first(); dsv.inBounds(); dsv.next()) {
							// Rows with no ordered quantity are not moved.
							if (dsv.isNull("QTY") ||
									dsv.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
								continue;
							}
							Record record = new Record(format);

							// Empty replacement fields fall back to the current source row's own value.
							prodClsCode = rplProdClsCode.length() == 0 ? dsv.getString("PROD_CLS_CODE") : rplProdClsCode;
							colorId = rplColorId == null ? dsv.getBigDecimal("COLOR_ID") : rplColorId;
							edition = rplEdition.length() == 0 ? dsv.getString("EDITION") : rplEdition;

							// A fresh holder for each row, so one row's result never leaks into
							// the next lookup.
							result.value = new TransientRecordSet();
							Object[] keys = new Object[] {prodClsCode, colorId, "#" +
									dsv.getString("SPEC_NUM"), edition};
							try {
								if (!ProductHelper.getByNumber(keys, false, null,
																							 result, msgtext))
									throw new Exception( (String) msgtext.value);
								currentProduct = ( (RecordSet) result.value).getRecord(0);
							}
							catch (Exception ex) {
								throw new DataSetException(ex.getMessage());
							}

							BigDecimal prodId = currentProduct.getField("PROD_ID").
									getNumber();
							BigDecimal prodClsId = currentProduct.getField("PROD_CLS_ID").getNumber();
							currentProduct = null;
							BigDecimal newQty = dsv.getBigDecimal("QTY");
							String slcNum = dsv.getString("SLC_NUM");

							keys = new Object[] {slcNum, prodId};
							// Rows that map to the same contract and replacement product are
							// merged. Two lines of contract S1 with QTY 4 and 6 that both become
							// product P give one record with NEW_QTY 10.
							int i = recordSet.locate(0, new String[] {"SLC_NUM", "PROD_ID"},
																			 keys, 0);
							if (i >= 0) {
								recordSet.getRecord(i).getField("NEW_QTY").setNumber(recordSet.
										getRecord(i).getField("NEW_QTY").getNumber().
										add(dsv.getBigDecimal("QTY")));
							}
							else {
								// A new record starts as a copy of the source row. It is then
								// overlaid with the contract line or a newly priced record for the
								// replacement product, whose QTY and VAL loadProductRecord sets to
								// zero. The old PROD_CODE is read before copyFrom overwrites it,
								// so the remark names the product that was replaced.
								DataSetHelper.saveRowToRecord(dsv, record);
								Record product = loadProductRecord(slcNum,
										prodId,
										prodClsId, false);
								String prodCode = record.getField("PROD_CODE").getString();
								record.copyFrom(product, null);
								record.getField("NEW_QTY").setNumber(newQty);
								record.getField("REMARKS").setString(resourceBundle.
										getString("REPLACED_PROD_CODE") + prodCode);
								record.post();
								recordSet.append(record);
							}

						}

						// Every source row that has a quantity now targets zero, because its
						// quantity moves to the replacement rows. next is called in both branches,
						// since the loop header does not advance.
						for (sourceDataSet.first(); sourceDataSet.inBounds(); ) {
							if (sourceDataSet.isNull("QTY") ||
									sourceDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
								sourceDataSet.next();
								continue;
							}
							sourceDataSet.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
							sourceDataSet.next();
						}

						// Each merged record gets NEW_VAL = FNL_PRICE × NEW_QTY, for example 2.50
						// × 10 = 25.00.
						for (int i = 0; i < recordSet.recordCount(); i++) {
							String slcNum = recordSet.getRecord(i).getField("SLC_NUM").
									getString();
							BigDecimal prodId = recordSet.getRecord(i).getField("PROD_ID").
									getNumber();
							BigDecimal newQty = recordSet.getRecord(i).getField("NEW_QTY").
									getNumber();

							recordSet.getRecord(i).getField("NEW_VAL").setNumber(recordSet.
									getRecord(i).
									getField("FNL_PRICE").
									getNumber().multiply(newQty));

							// If the replacement already exists as a line of the same contract,
							// that row's NEW_QTY is overwritten with the merged total, replacing
							// the zero set above. Otherwise a new row is appended.
							DataRow key = new DataRow(sourceDataSet,
																				new String[] {"SLC_NUM", "PROD_ID"});
							key.setString("SLC_NUM", slcNum);
							key.setBigDecimal("PROD_ID", prodId);
							if (sourceDataSet.locate(key, 32))
								sourceDataSet.setBigDecimal("NEW_QTY", newQty);
							else {
								// adjusting stops the contract-number validator and the value
								// recomputation while the record is loaded. Update and insert are
								// enabled for the insert and then restored to their previous
								// settings.
								adjusting = true;
								boolean change = sourceDataSet.isEnableUpdate();
								boolean add = sourceDataSet.isEnableInsert();
								sourceDataSet.setEnableUpdate(true);
								sourceDataSet.setEnableInsert(true);
								try {
									sourceDataSet.last();
									sourceDataSet.insertRow(false);
									DataSetHelper.loadRowFromRecord(sourceDataSet,
																									recordSet.getRecord(i), true);

								}
								finally {
									sourceDataSet.setEnableUpdate(change);
									sourceDataSet.setEnableInsert(add);
									adjusting = false;
								}
							}
						}
					}
					else {
						// Box branch. Source rows are box lines, and matching happens on the
						// class, because a box line can hold several specs.
						RecordFormat format = new RecordFormat("@");
						DataSetHelper.saveMetaToRecordFormat(boxDetailSet, format);
						RecordSet recordSet = new RecordSet(format);

						// The stub is created once for the job, to split each eigen string into
						// its spec entries.
						EigenString eigenStringInterface = new RMIProxy(Consumer.
								getDefaultConsumer().getSession()).newStub(EigenString.class);
						Object[] keys = new Object[4];

						DataSetView dsv = boxDetailSet.cloneDataSetView();
						for (dsv.first(); dsv.inBounds(); dsv.next()) {
							// Box lines without boxes are not moved.
							if (dsv.isNull("BOX") ||
									dsv.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) == 0) {
								continue;
							}

							Record record = new Record(format);

							String egnStr = dsv.getString("EGN_STR");

							prodClsCode = rplProdClsCode.length() == 0 ? dsv.getString("PROD_CLS_CODE") : rplProdClsCode;
							colorId = rplColorId == null ? dsv.getBigDecimal("COLOR_ID") : rplColorId;
							edition = rplEdition.length() == 0 ? dsv.getString("EDITION") : rplEdition;

							// Resolves the effective class code to its PROD_CLS_ID. An unknown
							// code stops the whole job with the server's message.
							TransientRecordSet[] classSets = new TransientRecordSet[2];
							classSets[0] = new TransientRecordSet();
							result.value = classSets;
							try {
								if (!ProductClassHelper.get(prodClsCode, false,
																						SalesContractBatchAdjustFrame.this,
																						result, msgtext)) {
									throw new Exception( (String) msgtext.value);
								}
							}
							catch (Exception ex) {
								throw new DataSetException(ex.getMessage());
							}
							BigDecimal prodClsId = ( (RecordSet[]) result.value)[0].
									getRecord(0).getField("PROD_CLS_ID").getNumber();
							String slcNum = dsv.getString("SLC_NUM");
							BigDecimal satId = dsv.getBigDecimal("SAT_ID");
							String satNum = dsv.getString("SAT_NUM");
							BigDecimal unitQty = dsv.getBigDecimal("UNIT_QTY");
							BigDecimal newBox = dsv.getBigDecimal("BOX");
							String replacedProdClsCode = dsv.getString("PROD_CLS_CODE");

							// Box lines are merged on slice, class, colour, edition and eigen string, and their
							// BOX values are summed. A new record starts NEW_BOX from the first source row's BOX.
							int i = recordSet.locate(0,
																			 new String[] {"SLC_NUM", "PROD_CLS_ID",
																			 "COLOR_ID", "EDITION", "EGN_STR"},
																			 new Object[] {slcNum, prodClsId, colorId,
																			 edition, egnStr}, 0);
							if (i >= 0) {
								recordSet.getRecord(i).getField("NEW_BOX").setNumber(
										recordSet.getRecord(i).getField("NEW_BOX").getNumber().add(
										dsv.getBigDecimal("BOX")));
							}
							else {
								DataSetHelper.saveRowToRecord(dsv, record);
								// Returns the contract's box line for the new class, colour,
								// edition and eigen string, or a newly priced record built from
								// the class, with BOX set to zero.
								Record specRecord = loadSpecRecord(slcNum, prodClsId,
																									 colorId, edition, egnStr
										);

								if (satNum != null && satNum.length() > 0) {
									SatHelper.getBySatNumber(
											specRecord.getField("SPEC_GRP_ID").getString(),
											satNum);
								}
								// Checks that a product exists for every spec in the eigen string
								// under the new class, colour and edition, using the first value
								// of each parsed entry as the spec key. No result holder is
								// passed, so only the success of each lookup is used.
								BigDecimal[][] egcDepicts = eigenStringInterface.parse(egnStr);
								keys[0] = prodClsCode;
								keys[1] = colorId;
								keys[3] = edition;
								try {
									for (int j = 0; j < egcDepicts.length; j++) {
										keys[2] = egcDepicts[j][0];
										result.value = new TransientRecordSet();
										if (!ProductHelper.getByNumber(keys, false,
																									 null,
																									 null,
																									 msgtext)) {
											throw new Exception( (String) msgtext.value);
										}
									}
								}
								catch (Exception ex) {
									throw new DataSetException(ex.getMessage());
								}
								// The spec record supplies class and price columns. Colour,
								// edition, eigen string, SAT fields, unit quantity and NEW_BOX are
								// then set from this row's effective values, so they override the
								// copied ones.
								record.copyFrom(specRecord, null);
								record.getField("COLOR_ID").setNumber(colorId);
								record.getField("COLOR_CODE").setString(ColorHelper.
										getByColorId(colorId).getField(
										"COLOR_CODE").getString());
								record.getField("EDITION").setString(edition);
								record.getField("EGN_STR").setString(egnStr);
								record.getField("SAT_ID").setNumber(satId);
								record.getField("SAT_NUM").setString(satNum);
								record.getField("UNIT_QTY").setNumber(unitQty);
								record.getField("NEW_BOX").setNumber(newBox);
								record.getField("REMARKS").setString(resourceBundle.getString(
										"REPLACED_PROD_CODE") + replacedProdClsCode);
								record.post();
								recordSet.append(record);
							}
						}

						// Unlike the product branch, every box row targets zero boxes here,
						// whether or not it had boxes.
						for (int i = 0; i < boxDetailSet.rowCount(); i++) {
							boxDetailSet.goToRow(i);
							boxDetailSet.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
							boxDetailSet.post();
						}

						for (int i = 0; i < recordSet.recordCount(); i++) {

							BigDecimal newBox = recordSet.getRecord(i).getField("NEW_BOX").getNumber();

							DataRow key = new DataRow(boxDetailSet, new String[] {"SLC_NUM",
																				 "PROD_CLS_ID", "COLOR_ID", "EDITION",
																				 "EGN_STR"});
							key.setString("SLC_NUM",
														 recordSet.getRecord(i).getField("SLC_NUM").
														 getString());
							key.setBigDecimal("PROD_CLS_ID",
																 recordSet.getRecord(i).getField("PROD_CLS_ID").
																 getNumber());
							key.setBigDecimal("COLOR_ID",
																 recordSet.getRecord(i).getField("COLOR_ID").
																 getNumber());
							key.setString("EDITION",
														 recordSet.getRecord(i).getField("EDITION").
														 getString());
							key.setString("EGN_STR",
														 recordSet.getRecord(i).getField("EGN_STR").getString());

							// A matching box row takes the merged NEW_BOX. Otherwise a row is
							// inserted, and if loading it fails the half-filled row is deleted
							// before the error is rethrown.
							if (boxDetailSet.locate(key, 32)) {
								boxDetailSet.setBigDecimal("NEW_BOX", newBox);
							}
							else {
								adjusting = true;
								boolean change = boxDetailSet.isEnableUpdate();
								boxDetailSet.setEnableUpdate(true);

								try {
									boxDetailSet.last();
									boxDetailSet.insertRow(false);
									DataSetHelper.loadRowFromRecord(boxDetailSet,
																									recordSet.getRecord(i),
																									true);

								}
								catch (Exception ex) {
									boxDetailSet.deleteRow();
									throw new Exception(ex.getMessage());
								}
								finally {
									boxDetailSet.setEnableUpdate(change);
									adjusting = false;
								}
							}
						}
					}
					updateCounts();
					return null;
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Refresh clears the current mode's source set, then a background job asks the server for
	 * source lines matching the filter panel's tree and the header options. The hook loads the
	 * result into sourceDataSet or boxDetailSet, according to the header flag it reads when it
	 * runs.
	 */
	private class SourceRefreshButtonAction extends AbstractAction {
		public SourceRefreshButtonAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
								 new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
				putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			// Does nothing while another job is running, because only one worker and hook are set
			// at a time.
			if (!wireWorker.isIdle())
				return;

			headerDataSet.open();

			if (headerDataSet.isNull("BXI_ENABLED") ||
					!BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
				// Product mode empties and resets sourceDataSet; box mode deletes every row of
				// boxDetailSet.
				sourceDataSet.empty();
				sourceDataSet.reset();
			}
			else
				boxDetailSet.deleteAllRows();

			conditionTree.clear();
			updateCounts();

			class ListWorker
					implements WireWorker.Worker {
				public Object work() throws Throwable {
					// The header map sends BXI_ENABLED only when it is set. INCL_ALL_PROD is sent
					// as a BoolStr string and ELIMINATE_THE_DELIVERED as a Boolean.
					HashMap header = new HashMap();
					if (!headerDataSet.isNull("BXI_ENABLED"))
						header.put("BXI_ENABLED", headerDataSet.getString("BXI_ENABLED"));
					header.put("INCL_ALL_PROD",
										 BoolStr.getString(checkBox.isSelected()));
					header.put("ELIMINATE_THE_DELIVERED",
										 eliminateDeliveredCheck.isSelected());

					HashMap criteria = new HashMap();
					criteria.put("filter", filterPanel2.buildFilterTree());

					SalesContractBatchAdjust consumer = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
							SalesContractBatchAdjust.class);

					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					// A false return becomes an exception carrying the server's message. Otherwise
					// the filled record set is the job's result, which the hook receives.
					if (!consumer.listSource(header, criteria, result, message)) {
						throw new Exception( (String) message.value);
					}
					return result.value;
				}
			}

			wireWorker.setWorker(new ListWorker());

			class ListHook
					implements WireWorker.Hook {
				public void hook(Object object) {
					// The hook removes itself first, so a later job started without a hook does
					// not reload source rows.
					wireWorker.setHook(null);

					if (headerDataSet.isNull("BXI_ENABLED") ||
							!BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
						DataSetHelper.loadFromRecordSet(sourceDataSet,
																						(RecordSet) object, false,
																						null);
						// Moving to the first row and counting are deferred to the event queue, so
						// they run after the load has finished. An empty result is counted at
						// once.
						if (!sourceDataSet.isEmpty()) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (!sourceDataSet.atFirst())
										sourceDataSet.first();
									updateCounts();
								}
							});
						}
						else
							updateCounts();
					}
					else {
						DataSetHelper.loadFromRecordSet(boxDetailSet,
																						(RecordSet) object, false,
																						null);
						if (!boxDetailSet.isEmpty()) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (!boxDetailSet.atFirst())
										boxDetailSet.first();
									updateCounts();
								}
							});
						}
						else
							updateCounts();
					}
				}
			}

			wireWorker.setHook(new ListHook());
			wireWorker.start();
		}
	}
	/**
	 * Set while the result table is being rebound to the result data set.
	 */
	private boolean changing = false;

	/**
	 * Keeps only the result rows that match resultFilterPanel's conditions.
	 */
	private class ResultDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
			if (resultFilterPanel.match(readRow))
				rowFilterResponse.add();
			else
				rowFilterResponse.ignore();
		}
	}

	/**
	 * Run. It posts any pending edit, then a background job sends the current mode's result rows
	 * to SalesContractBatchAdjust.execute. When execute succeeds, the hook reports completion and
	 * clears every source and result set in both modes.
	 */
	private class ExecutAction extends AbstractAction {

		public ExecutAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime()) {
				putValue(
					SMALL_ICON,
					new ImageIcon(getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/run.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
				if (resultDataSet.isEditing())
					resultDataSet.post();
			}else{
				if (adjustTdSet.isEditing())
					adjustTdSet.post();
			}
			updateCounts();
			// The hook is set before the worker starts, so it is in place when the job finishes.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					JOptionPane.showMessageDialog(SalesContractBatchAdjustFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
					sourceDataSet.deleteAllRows();
					resultStore.deleteAllRows();
					boxDetailSet.deleteAllRows();
					resultDataSet.deleteAllRows();
					adjustSet.deleteAllRows();
					adjustTdSet.deleteAllRows();
					updateCounts();
				}
			});
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The options carry the box flag, when set, and PROGRESS "CK" when the
					// automatic check box is ticked.
					HashMap options = new HashMap();
					if(!headerDataSet.isNull("BXI_ENABLED")){
						options.put("BXI_ENABLED",headerDataSet.getString("BXI_ENABLED"));
					}
					if(enabledCheckBox.isSelected()){
						options.put("PROGRESS", "CK");
					}else{
						options.put("PROGRESS", "");
					}
					SalesContractBatchAdjust adjust = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesContractBatchAdjust.class);
					RecordSet records = new RecordSet();
					// Product mode sends resultDataSet, and box mode sends the spread adjustTdSet,
					// so box rows go in their spread form.
					if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))){
						DataSetHelper.saveToRecordSet(resultDataSet, records, true, null);
					}else{
						DataSetHelper.saveToRecordSet(adjustTdSet, records, true, null);
					}           
					VariantHolder message = new VariantHolder();
					// A false return is turned into an exception whose message is the text the server put in
					// message.
					if (!adjust.execute(options, records, message))
						throw new Exception((String)message.value);
					return records;
				}
			});
			wireWorker.start();      
		}
	}

	/**
	 * Appends a blank line at the end. In product mode it uses the table's current set, which may
	 * be the spread view; in box mode it uses adjustTdSet. A DataSetException goes to the
	 * registered exception listeners when any exist, otherwise it is rethrown.
	 */
	private class ResulNewButtonAction extends AbstractAction {
		public ResulNewButtonAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
						"NEW_LINE"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (!resultDataSet.isOpen() || !wireWorker.isIdle())
				return;
			if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))){
				try {
					DataSet resultTableDataSet = resultTable.getDataSet();
					if (resultTableDataSet == null)
						resultTableDataSet = resultDataSet;
					resultTableDataSet.last();
					resultTableDataSet.insertRow(false);
					updateCounts();
				} catch (DataSetException ex) {
					if (DataSetException.getExceptionListeners() != null)
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(resultDataSet, resultTable, ex));
					else
						throw ex;
				}
			}
      
			else{
				try {
					adjustTdSet.last();
					adjustTdSet.insertRow(false);
				} catch (DataSetException ex) {
					if (DataSetException.getExceptionListeners() != null)
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(adjustTdSet, resultTable, ex));
					else
						throw ex;
				}
			}
		}
	}

	/**
	 * Deletes every result row of the current mode. It ignores the request while a job runs or
	 * when nothing is there. Box mode clears both adjustSet and its spread view adjustTdSet.
	 */
	private class ResultClearButtonAction extends AbstractAction {
		public ResultClearButtonAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
				putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
						"CLEAR_LINES"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle())
				return;
			if (headerDataSet.isNull("BXI_ENABLED") || !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))){
				if (!resultDataSet.isOpen() || resultDataSet.isEmpty()
				&& !resultDataSet.isEditingNewRow())
			return;
			resultDataSet.deleteAllRows();
        
			}else{
				if (!adjustTdSet.isOpen() || adjustTdSet.isEmpty()
				&& !adjustTdSet.isEditingNewRow())
			return;
			adjustSet.deleteAllRows();
			adjustTdSet.deleteAllRows();
			}
		}
	}

	/**
	 * Applies the same result filter panel to the box result view.
	 */
	private class ResultBxiTdDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
			if (resultFilterPanel.match(readRow))
				rowFilterResponse.add();
			else
				rowFilterResponse.ignore();
		}
	}

	/**
	 * Reuses productDetailSet's keys validator, so box result keys resolve the product the same
	 * way as product result keys.
	 */
	private class ResultBxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
			productDetailSet.getKeysValidateListener().validate(tdDataSet,
					readWriteRow);
		}
	}

	/**
	 * Like the source box load listener: COLOR_CODE is resolved with failures ignored, and the
	 * eigen string is spread into QTY columns.
	 */
	private class ResultBxiTdDataSetLoadRowListener implements
			LoadRowListener {
		public void loadRow(int rowNum, ReadWriteRow readWriteRow) {
			try {
				Record colorRecord = ColorHelper.getByColorId(readWriteRow
						.getBigDecimal("COLOR_ID"));
				readWriteRow.setString("COLOR_CODE", colorRecord.getField(
						"COLOR_CODE").getString());
			} catch (Exception ex) {

			}
			SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"),
					readWriteRow, "QTY", true);
		}
	}

	/**
	 * The listeners below on adjustSet columns call the listener of the same column on
	 * resultDataSet. Both result sets therefore share one dialog and one validation, including the
	 * scratch record fields they set.
	 */
	private class ResultBxiDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return resultDataSet.getColumn("PROD_CODE").getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	private class ResultBxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			resultDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
					dataSet, column, newValue);
		}
	}
	/**
	 * From DOC_BXI_UNIT_VISIBLE, read in fetchLookupData. False hides the BXI unit columns.
	 */
	private boolean bxiUnitVisible = false;
	
	/**
	 * Read once at construction from the consumer environment. It scopes contract lookups and
	 * filters, and it is compared with manufacturers for the ceased-production check.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * Switches the source table between sourceDataSet and its spread view. Spreading enables
	 * inserts on sourceDataSet, which the spread view needs, and un-spreading disables them again.
	 * A failed post of the pending edit flips the checkbox back and reports the error instead of
	 * switching.
	 */
	private class SourceSpreadedCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			try {
				sourceTable.getDataSet().post();
			} catch (DataSetException e) {
				sourceSpreadCheckBox
						.setSelected(!sourceSpreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(sourceDataSet, sourceTable, e));
				else
					throw e;
				return;
			}
			if (sourceSpreadCheckBox.isSelected()) {
				sourceDataSet.setEnableInsert(true);
				adjustDetailSet.setDataSet(sourceDataSet);
				sourceTable.setDataSet(adjustDetailSet);
			} else {
				adjustDetailSet.setDataSet(null);
				sourceTable.setDataSet(sourceDataSet);
				sourceDataSet.setEnableInsert(false);
			}

			sourceTable.getDataSet().goToRow(
					sourceTable.getDataSet().getRow());

			updateCounts();
		}
	}

	/**
	 * Validates the replacement class code. It fetches the class unless the dialog already
	 * supplied a record with the same code, and normalises the typed code to the server's form. It
	 * rejects classes that have ceased production and are made by the owner. It then sets class
	 * id, colour and edition defaults and enables the colour and edition pickers to match.
	 */
	private class SourceRplDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// Skipped while the replace job is resolving products.
			if (currentProduct != null) {
				return;
			}
			String code = variant.getString();
			// An empty code clears the class, colour and edition, so the replace action keeps each
			// row's own values.
			if (code.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				if (detailRecord == null
						|| !detailRecord.getField("PROD_CLS_CODE").getString()
								.equals(code)) {
					VariantHolder resultVariantHolder = new VariantHolder();
					TransientRecordSet recordSets[] = new TransientRecordSet[2];
					recordSets[0] = new TransientRecordSet();
					resultVariantHolder.value = recordSets;
					VariantHolder messageHolder = new VariantHolder();
					if (ProductClassHelper.get(code, true,
							SalesContractBatchAdjustFrame.this,
							resultVariantHolder, messageHolder)) {
						detailRecord = ((RecordSet[]) resultVariantHolder.value)[0]
								.getRecord(0);
					} else {
						throw new Exception((String) messageHolder.value);
					}

					variant.setString(detailRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				try {
					if (BoolStr.getBoolean(detailRecord.getField("END_OF_PDN")
							.getString())
							&& ownerId.compareTo(detailRecord.getField("MFR_ID")
									.getNumber()) == 0) {
						throw new Exception(MessageFormat.format(
								resourceBundle
										.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
								Consumer.getDefaultConsumer().getEnv(
										"OWNER_CODE"), variant.toString()));
					}

					dataSet.setBigDecimal("PROD_CLS_ID", detailRecord.getField(
							"PROD_CLS_ID").getNumber());

					boolean multiColorFlag = BoolStr.getBoolean(detailRecord
							.getField("MULTI_COLOR").getString());
					boolean multiEditionFlag = BoolStr.getBoolean(detailRecord
							.getField("MULTI_EDITION").getString());

					// A single-colour class with a stored colour sets that colour. A multi-colour
					// class gets UNKNOWN_ID, and a multi-edition class gets edition "#", until the
					// user picks. For example, a multi-colour class with a fixed edition "A" gets
					// COLOR_ID UNKNOWN_ID and EDITION "A".
					BigDecimal colorId = !multiColorFlag
							&& !detailRecord.getField("COLOR_ID").isNull() ? detailRecord
							.getField("COLOR_ID").getNumber() : null;

					String edition = !multiEditionFlag
							&& !detailRecord.getField("EDITION").isNull() ? detailRecord
							.getField("EDITION").getString() : null;

					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					} else if (multiColorFlag) {
						dataSet.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
					}

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					} else if (multiEditionFlag) {
						dataSet.setString("EDITION", "#");
					}

					// Colour and edition can be chosen only when the class allows more than one.
					comboBox2.setEnabled(multiEditionFlag);
					colorComboBox.setEnabled(multiColorFlag);
					actionButton2.setEnabled(multiColorFlag);
				} finally {
					detailRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the class selector and hands the first chosen record to the change listener through
	 * detailRecord.
	 */
	private class SourceRplDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet classRecordSet = null;
			if ((classRecordSet = ProductClassSelectDialog.select(
					SalesContractBatchAdjustFrame.this, null, false, false)) != null) {
				detailRecord = classRecordSet.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(detailRecord.getField("PROD_CLS_CODE").getString());
				return var;
			} else {
				return null;
			}
		}
	}

	private class SourceReplaceCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			replacePanel.setVisible(sourceReplaceCheckBox.isSelected());
		}
	}

	/**
	 * Checks a replacement colour against its class and fills the class when it is empty. It also
	 * sets the colour's edition when the colour allows a single edition that differs from the
	 * current one. It does nothing during replacement or class validation, or for a null value.
	 */
	private class SourceRplDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws RemoteException {
			if (currentProduct == null && detailRecord == null
					&& !variant.isNull()) {
				// Without a dialog record, a class is required, and the class-and-colour pair is
				// looked up on the server. A missing pair throws its message.
				if (colorRecord == null) {
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet
								.getColumn("PROD_CLS_CODE"));
					}
					VariantHolder resultVariantHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					if (ProductColorHelper.get(new Object[] {
							dataSet.getBigDecimal("PROD_CLS_ID"),
							variant.getBigDecimal() }, resultVariantHolder,
							messageHolder)) {
						colorRecord = ((RecordSet) resultVariantHolder.value)
								.getRecord(0);
					} else {
						throw new RuntimeException((String) messageHolder.value);
					}
				}

				try {
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
					}
					
					String edition = 
						(
                              !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
							    && !colorRecord.getField("EDITION").isNull()
							    && !colorRecord.getField("EDITION").getString().equals(
										dataSet.getString("EDITION"))
						)? colorRecord.getField("EDITION").getString():null;
					
					if(edition != null){
						dataSet.setString("EDITION", edition);
					}
				} finally {
					colorRecord = null;
				}
			}
		}
	}

	/**
	 * Offers all product colours when no class is chosen, otherwise only that class's colours. The
	 * chosen record goes to colorRecord and its COLOR_NAME is returned.
	 */
	private class SourceRplDataSetColorNameColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet colorRecordSet = null;
			if (dataSet.isNull("PROD_CLS_ID")) {
				colorRecordSet = ProductColorSelectDialog.select(
						SalesContractBatchAdjustFrame.this, null, false, false);
			} else {
				colorRecordSet = ColorInProductSelectDialog.select(
						SalesContractBatchAdjustFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (colorRecordSet != null) {
				colorRecord = colorRecordSet.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(colorRecord.getField("COLOR_NAME").getString());
				return var;
			} else {
				return null;
			}
		}
	}

    /**
     * Validates a result row before it is added or updated. Both edit listeners call it unless
     * adjusting is set, and it returns at once while changing is set. The first parameter is the
     * data set and the second the row being posted. A resultDataSet row needs contract, product,
     * unit price, discount and quantity. An adjustTdSet row needs class, colour, prices, boxes, a
     * SAT when required and a non-empty eigen string, which is then bound to an owner.
     */
    protected void validateResult(DataSet resultDataSet, ReadWriteRow adjustTdSet, ReadRow aRow2) throws Exception {
        if (this.changing) {
            return;
        }

        // The tab selected on entry is restored at the end, when all checks pass and the tab has
        // changed during them.
        Component con = this.tabbedPane.getSelectedComponent();

        if (resultDataSet == this.resultDataSet) {
            if (adjustTdSet.getString("SLC_NUM").length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("SLC_NUM"), this.resultTable);
            }
            if (adjustTdSet.getString("PROD_CODE").length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("PROD_CODE"), this.resultTable);
            }
            if (adjustTdSet.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("UNIT_PRICE"), this.resultTable);
            }
            if (adjustTdSet.isNull("DISC_RATE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("DISC_RATE"), this.resultTable);
            }
            // A missing return rate defaults to 1 and a missing tax rate to 0; the other required
            // columns throw instead.
            if (adjustTdSet.isNull("RTNA_RATE")) {
                adjustTdSet.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
            if (adjustTdSet.isNull("TAX_RATE")) {
                adjustTdSet.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
            }
            if (adjustTdSet.isNull("QTY")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("QTY"), this.resultTable);
            }
        }

        //检查基础工作表相关列
        if (resultDataSet == this.adjustTdSet) {
            if (adjustTdSet.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("PROD_CLS_CODE"), this.resultTable);
            }
            if (adjustTdSet.isNull("COLOR_ID")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("COLOR_CODE"), this.resultTable);
            }
            if (adjustTdSet.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("UNIT_PRICE"), this.resultTable);
            }
            if (adjustTdSet.isNull("DISC_RATE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("DISC_RATE"), this.resultTable);
            }
            if (adjustTdSet.isNull("RTNA_RATE")) {
                adjustTdSet.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
            if (adjustTdSet.isNull("TAX_RATE")) {
                adjustTdSet.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
            }
            if (adjustTdSet.isNull("BOX")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("BOX"), this.resultTable);
            }
            if (!this.confirmed && adjustTdSet.isNull("SAT_ID")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("SAT_NUM"), this.resultTable);
            }
            String str = adjustTdSet.getString("EGN_STR");
            // A row without SAT_ID gets an eigen string calculated from its per-spec QTY columns.
            // A SAT row keeps its stored string with the owner stripped. An empty result means no
            // quantities, so EGN_STR is reported as required.
            str = adjustTdSet.isNull("SAT_ID") ? SpecHelper.calculateEigenString(adjustTdSet, "SPEC_GRP_ID", "QTY") :
                    SpecHelper.stripEigenStringOwner(str);
            if (str.length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("EGN_STR"), this.resultTable);
            }
            // UNIT_QTY becomes the total of the spread quantities, the items per box.
            adjustTdSet.setBigDecimal("UNIT_QTY", adjustTdSet.getBigDecimal("QTY$SUM"));

            //绑定合同的所属单位，若合同原先已经绑定过所属单位，则继续使用原先的所属单位，除非允许进行修改
            BigDecimal ownerId = SpecHelper.getEigenStringOwner(adjustTdSet.getString("EGN_STR"));
            // The existing owner is kept when the unbinding parameter is null, "N", or "S" with an
            // owner other than this unit. Otherwise a row without SAT passes checkFreeBxi and may
            // be bound to the vendee, and a SAT row is bound to the vendee only when
            // bindVendeeOnSat is set. The vendee is read from adjustTdSet's current row.
            if (ownerId != null && (this.assortedUnitUnbinding == null || this.assortedUnitUnbinding.equalsIgnoreCase("N") ||
                                    this.assortedUnitUnbinding.equalsIgnoreCase("S") && ownerId.compareTo(this.ownerId) != 0)) {
                str = SpecHelper.bindEigenStringOwner(str, ownerId);
            }
            else if (adjustTdSet.isNull("SAT_ID")) {
                SpecHelper.checkFreeBxi(adjustTdSet.getBigDecimal("UNIT_QTY"));
                if (this.bindVendeeOnFreeBxi) {
                    str = SpecHelper.bindEigenStringOwner(str, this.adjustTdSet.getBigDecimal("VENDEE_ID"));
                }
            }
            else if (this.bindVendeeOnSat) {
                str = SpecHelper.bindEigenStringOwner(str, this.adjustTdSet.getBigDecimal("VENDEE_ID"));
            }
            adjustTdSet.setString("EGN_STR", str);
        }

        if (this.tabbedPane.getSelectedComponent() != con) {
            this.tabbedPane.setSelectedComponent(con);
        }
    }
	
	private int	selectedRow = -1;
	
	/**
	 * The actions are created during field initialisation, before the constructor runs
	 * initializeComponents, so the buttons can bind to them there.
	 */
	private CloseAction closeAction = new CloseAction(); // 关闭
	private ExecutAction executAction = new ExecutAction(); // 执行
	private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction(); // 刷新（来源）
	private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction(); // 调整（来源）
	private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction(); // 放弃（来源）
	private SourceReplaceButtonAction sourceReplaceAction = new SourceReplaceButtonAction(); // 替换
	private ResulNewButtonAction resultNewAction = new ResulNewButtonAction(); // 新建（结果）
	private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction(); // 删除（结果）
	private ResultClearButtonAction resultClearAction = new ResultClearButtonAction(); // 清空

    /**
     * Recomputes the box-mode shipped quantity and value labels from adjustTdSet. The pending edit
     * is posted with adjusting set, so validateResult is skipped for that post. All rows are then
     * summed as UNIT_QTY × BOX and FNL_PRICE × that product. For example, 12 per box, 3 boxes and
     * price 4.5 give 36 and 162.0. intValue drops any fractions of UNIT_QTY and BOX before
     * multiplying.
     */
    private void refreshBoxTotals() {
        // Skipped while adjusting. Adjust calls it again after clearing the flag.
        if (adjusting) return;
        if (!headerDataSet.isNull("BXI_ENABLED") &&
        		BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED")) &&
        		!adjustTdSet.isEmpty() &&
        		(adjustTdSet.rowCount() > 0))
        {
            BigDecimal qty_sum = BigDecimal.ZERO;

            BigDecimal total_amout = BigDecimal.ZERO;

            RecordSet rs = new RecordSet();
            try
    		{
            	adjusting = true;
                adjustTdSet.post();
    		}
    		finally
    		{
    			adjusting = false;
    		}
            DataSetHelper.saveToRecordSet(adjustTdSet, rs, true, null);

            for (int i=0;i<rs.recordCount();i++)
            {
        		BigDecimal unit_qty = rs.getRecord(i).getField("UNIT_QTY").getNumber();
        		BigDecimal box_qty = rs.getRecord(i).getField("BOX").getNumber();
        		BigDecimal final_price = rs.getRecord(i).getField("FNL_PRICE").getNumber();
				
        		//盒数为零的明细行未参与实际发货数量和金额的计算
        		qty_sum = qty_sum.add(new BigDecimal(unit_qty.intValue() * box_qty.intValue()));
        		total_amout = total_amout.add(final_price.multiply(new BigDecimal(unit_qty.intValue() * box_qty.intValue())));
			}
            //实际发货数量
        	resultHiddenQtyValueLabel.setText(qty_sum + "");
        	//实际发货金额
        	resultHiddenValLabel.setText(total_amout + "");
        }
    }

	// 以下监听器委托给结果明细数据集中同名列的监听器
	private class ResultBxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Result box colour code dialog; it stores its choice in colorRecord2 through the result
		 * set's listener.
		 */
		public Variant customEdit(DataSet set, Column column) {
			return SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"COLOR_CODE").getColumnCustomEditListener().customEdit(
					set, column);
		}
	}

	/**
	 * QTY listener of adjustSet. It rounds entries half-up to QTY_DIGIT places, and after a change
	 * recomputes VAL through recalcVal, which also posts the row.
	 */
	private class ResultBxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}

		public void changed(DataSet dataSet, Column column,
				Variant changedVariant) {
			recalcVal(column);
		}
	}

	/**
	 * Switches the window between box and product mode when BXI_ENABLED changes. It flips the
	 * visibility of the two sets of total labels and hides the spread and all-product options in
	 * box mode. It clears the source and result sets and rebinds both tables to the mode's sets;
	 * setting null first makes each table take the new set fresh.
	 */
	private class OptionDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column,
				Variant changedVariant) {
			boolean bxiEnabled = BoolStr.getBoolean(changedVariant.getString());
			boxSumLabel.setVisible(bxiEnabled);
			captionLabel5.setVisible(bxiEnabled);
			boxQtySumLabel.setVisible(bxiEnabled);
			statusLabel.setVisible(bxiEnabled);
			boxValSumLabel.setVisible(bxiEnabled);
			captionLabel4.setVisible(bxiEnabled);
			sourceValLabel.setVisible(!bxiEnabled);
			captionLabel3.setVisible(!bxiEnabled);
			qtySumLabel.setVisible(!bxiEnabled);
			captionLabel2.setVisible(!bxiEnabled);
			detailBoxSumLabel.setVisible(bxiEnabled);
			captionLabel7.setVisible(bxiEnabled);
			resultHiddenQtyValueLabel.setVisible(bxiEnabled);
			captionLabel6.setVisible(bxiEnabled);
			resultHiddenValLabel.setVisible(bxiEnabled);
			captionLabel11.setVisible(bxiEnabled);
			detailValSumLabel.setVisible(!bxiEnabled);
			captionLabel8.setVisible(!bxiEnabled);
			detailQtySumLabel.setVisible(!bxiEnabled);
			captionLabel9.setVisible(!bxiEnabled);
			// In box mode, spreading and the all-product option are turned off and hidden, and
			// both tables move to the box views with empty source and result rows.
			if (bxiEnabled) {
				sourceSpreadCheckBox.setSelected(false);
				sourceSpreadCheckBox.setVisible(false);
				checkBox.setSelected(false);
				checkBox.setVisible(false);
				checkBox2.setSelected(false);
				checkBox2.setVisible(false);
				sourceDataSet.deleteAllRows();
				boxDetailSet.deleteAllRows();
				sourceTable.setDataSet(null);
				sourceTable.setDataSet(boxDetailSet);        
				resultDataSet.deleteAllRows();
				adjustTdSet.deleteAllRows();
				resultTable.setDataSet(null);
				resultTable.setDataSet(adjustTdSet);
        
			}else {
				sourceSpreadCheckBox.setSelected(false);
				sourceSpreadCheckBox.setVisible(true);
				checkBox.setSelected(false);
				checkBox.setVisible(true);
				checkBox2.setSelected(false);
				checkBox2.setVisible(true);
				// The reverse switch is wrapped in changing, so validateResult ignores any edits
				// triggered while the box results are cleared and the result table is rebound.
				sourceDataSet.empty();
				sourceDataSet.reset();
				sourceTable.setDataSet(null);
				sourceTable.setDataSet(sourceDataSet);
				changing = true;
				try {
					adjustSet.deleteAllRows();
					adjustTdSet.deleteAllRows();
					resultTable.setDataSet(null);
					resultTable
							.setDataSet(resultDataSet);
				} finally {
					changing = false;
				}
			}
			updateCounts();
		}
	}

	/**
	 * Colour id check for adjustSet, delegated to the result set's listener.
	 */
	private class ResultBxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant)
				throws Exception {
			SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"COLOR_ID").getColumnChangeListener().validate(set,
					column, variant);
		}
	}

	/**
	 * Class code check for adjustSet, delegated to the result set's listener, so prices come from
	 * the same contract lookup.
	 */
	private class ResultBxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant variant)
				throws Exception {
			SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"PROD_CLS_CODE").getColumnChangeListener().validate(set,
					column, variant);
		}
	}

	/**
	 * Data-set-wide listener of adjustTdSet. After a change it refreshes the shipped totals
	 * whenever BOX or a QTY$ column changes. Both handlers are skipped while adjusting.
	 */
	private class ResultBxiTdDataSetColumnChangeListener extends
	ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column,
				Variant changedVariant) {
			if (adjusting)
				return;
			if (column.getColumnName().equals("BOX")
					|| column.getColumnName().startsWith("QTY$"))
				refreshBoxTotals();      
    
		}
    
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (adjusting)
				return;

			// Entering a SAT number replaces the row's assortment with that SAT's pattern. The SAT
			// is looked up in the row's spec group, its eigen string is spread into the QTY
			// columns, and SAT_ID, EGN_STR and UNIT_QTY are set. A blank number only clears
			// SAT_ID.
			if (column.getColumnName().equals("SAT_NUM")) {
				Record satRecord;
				String eigenString;

				dataSet.setAssignedNull("SAT_ID");
				if (newValue.getString().length() == 0)
					return;

				satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
						newValue.getString());
				eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);

				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				dataSet.setString("EGN_STR", eigenString);
               
				dataSet.setBigDecimal("UNIT_QTY", dataSet.getBigDecimal("QTY$SUM"));
			} else if (column.getColumnName().startsWith("QTY$")) {
				// Changing any spec quantity, including going from empty to filled or back,
				// detaches a SAT row from its pattern by clearing SAT_ID and SAT_NUM. Entering 3
				// where a SAT row had 2 clears them; entering the same 2 does not.
				if (!dataSet.isNull("SAT_ID")
						&& (!newValue.isNull() && !dataSet.isNull(column.getColumnName()) && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column
								.getColumnName())) != 0 || newValue.isNull() != dataSet
								.isNull(column.getColumnName()))) {
					dataSet.setAssignedNull("SAT_ID");
					dataSet.setAssignedNull("SAT_NUM");
				}
			}
		}
	}    

	/**
	 * Contract selector for adjustSet, delegated to resultDataSet's SLC_NUM listener, so the box
	 * flag limits the list to box contracts.
	 */
	private class ResultBxiDataSetSlcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return resultDataSet.getColumn("SLC_NUM").getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	/**
	 * Contract header fill for adjustSet, delegated, so both result sets share recordCache and
	 * contractRecord.
	 */
	private class ResultBxiDataSetSlcNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			resultDataSet.getColumn("SLC_NUM").getColumnChangeListener().validate(
					dataSet, column, newValue);
		}
	}

	private class ResultBxiDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			return SalesContractBatchAdjustFrame.this.resultDataSet.getColumn(
					"PROD_CLS_CODE").getColumnCustomEditListener().customEdit(
					set, column);
		}
	}

	/**
	 * Builds every data set, with its columns and listeners, and then the Swing layout. It must
	 * run before applyLookupData, which configures these sets, and before the constructor
	 * registers its listeners on them. Several fields share one object: headerDataSet and
	 * optionSet, filterSet and editionSet, resultStore and boxDataSet, replacePanel and
	 * replaceButtonPanel, resultSpreadedCheckBox and checkBox2, colorFindButton and actionButton2.
	 */
	private void initializeComponents() throws Exception {

		headerDataSet = optionSet = new StorageDataSet();

		businessTypeSet = new StorageDataSet();

		booleanSet = new StorageDataSet();

		sourceDataSet = new StorageDataSet();

		docTypeSet = new StorageDataSet();

		colorDataSet = new StorageDataSet();

		batchSet = new StorageDataSet();

		filterSet = editionSet = new StorageDataSet();

		configSet = new StorageDataSet();

		detailDataSet = new StorageDataSet();

		resultDataSet = new StorageDataSet();

		resultStore = boxDataSet = new StorageDataSet();

		adjustSet = new StorageDataSet();

		replaceDataSet = new StorageDataSet();

		{
			// The only header column. Its listener switches the whole window's mode, and it is
			// hidden because the toolbar checkbox edits it.
			Column column7 = new Column();
			column7.addColumnChangeListener(new OptionDataSetBxiEnabledColumnChangeListener());
			column7.setVisible(0);
			column7.setModel("PSC.BXI_ENABLED");

			optionSet.setColumns(new Column[] { column7 });
		}
		// optionSet gets its single column before the toolbar checkbox is bound to it.
		optionSet.isOpen();

		{
			// Replacement columns. Class code, colour name and edition description are editable;
			// ids and codes are filled by the listeners.
			Column column = new Column();
			column.setVisible(0);
			column.setModel("PROD_CLS.PROD_CLS_ID");

			Column column1 = new Column();
			column1.setModel("PROD_CLS.PROD_CLS_CODE");
			column1.setCustomEditable(true);
			column1
					.addColumnChangeListener(new SourceRplDataSetProdClsCodeColumnChangeListener());
			column1
					.addColumnCustomEditListener(new SourceRplDataSetProdClsCodeColumnCustomEditListener());

			Column column2 = new Column();
			column2
					.addColumnChangeListener(new SourceRplDataSetColorIdColumnChangeListener());
			column2.setVisible(0);
			column2.setModel("PRODUCT.COLOR_ID");

			// Colour pick lists read from batchSet, so the blank colour row can be chosen.
			Column column3 = new Column();
			column3.setPickList(new PickListDescriptor(batchSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column3.setModel("COLOR.COLOR_CODE");
			column3.setEditable(false);

			Column column4 = new Column();
			column4.setCustomEditable(true);
			column4
					.addColumnCustomEditListener(new SourceRplDataSetColorNameColumnCustomEditListener());
			column4.setPickList(new PickListDescriptor(batchSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column4.setModel("COLOR.COLOR_NAME");

			Column column5 = new Column();
			column5.setModel("PRODUCT.EDITION");
			column5.setVisible(0);
			column5.setEditable(false);

			// The edition pick list reads from editionSet (filterSet), which includes the blank
			// edition row.
			Column column6 = new Column();
			column6.setModel("SYS_CODE_DESC.EDITION_DESC");
			column6.setPickList(new PickListDescriptor(editionSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));

			replaceDataSet.setColumns(new Column[] { column, column1, column2,
					column3, column4, column5, column6 });
		}
		replaceDataSet.isOpen();

		{
			// Source columns. Contract and product data are read-only; only NEW_QTY takes edits.
			Column column8 = new Column();
			column8.setModel("SLC.UNIT_ID");
			column8.setVisible(0);

			Column column9 = new Column();
			column9.setModel("SLC.SLC_NUM");
			column9.setEditable(false);

			Column column10 = new Column();
			column10.setModel("PSC.DOC_DATE");
			column10.setEditable(false);

			Column column11 = new Column();
			column11.setModel("SLC.SLC_TYPE");
			column11.setEditable(false);
			column11.setVisible(0);

			Column column12 = new Column();
			column12.setModel("SLC_TYPE.PSC_TYPE");
			column12.setEditable(false);
			column12.setVisible(0);

			Column column13 = new Column();
			column13.setModel("PSC.IS_CMS");
			column13.setVisible(0);

			Column column14 = new Column();
			column14.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column14.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column14.setEditable(false);
			column14.setVisible(0);

			Column column15 = new Column();
			column15.setModel("PSC.IS_SPOT");
			column15.setVisible(0);

			Column column16 = new Column();
			column16.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column16.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column16.setEditable(false);
			column16.setVisible(0);

			Column column17 = new Column();
			column17.setVisible(0);
			column17.setModel("VENDEE.VENDEE_ID");

			Column column18 = new Column();
			column18.setModel("VENDEE.VENDEE_NUM");
			column18.setEditable(false);

			Column column19 = new Column();
			column19.setModel("VENDEE.VENDEE_NAME");
			column19.setEditable(false);

			Column column20 = new Column();
			column20.setVisible(0);
			column20.setModel("PSC.VDE_WAREH_ID");

			Column column21 = new Column();
			column21.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column21.setEditable(false);
			column21.setVisible(0);

			Column column22 = new Column();
			column22.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column22.setEditable(false);
			column22.setVisible(0);

			Column column23 = new Column();
			column23.setVisible(0);
			column23.setModel("PSC.VDR_WAREH_ID");

			Column column24 = new Column();
			column24.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column24.setEditable(false);
			column24.setVisible(0);

			Column column25 = new Column();
			column25.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column25.setEditable(false);
			column25.setVisible(0);

			Column column26 = new Column();
			column26.setVisible(0);
			column26.setModel("PRODUCT.PROD_ID");

			Column column27 = new Column();
			column27.setModel("PRODUCT.PROD_CODE");
			column27.setEditable(false);

			Column column28 = new Column();
			column28.setVisible(0);
			column28.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column29 = new Column();
			column29.setVisible(0);
			column29.setModel("PROD_CLS.PROD_CLS_ID");

			Column column30 = new Column();
			column30.setModel("PROD_CLS.PROD_CLS_CODE");
			column30.setEditable(false);

			Column column31 = new Column();
			column31.setEditable(false);
			column31.setModel("PROD_CLS.PROD_NAME");

			Column column32 = new Column();
			column32.setVisible(0);
			column32.setModel("PROD_CLS.QTY_DIGIT");

			Column column33 = new Column();
			column33.setVisible(0);
			column33.setModel("PRODUCT.COLOR_ID");

			Column column34 = new Column();
			column34.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column34.setVisible(0);
			column34.setModel("COLOR.COLOR_CODE");
			column34.setEditable(false);

			Column column35 = new Column();
			column35.setEditable(false);
			column35.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column35.setModel("COLOR.COLOR_NAME");

			Column column36 = new Column();
			column36.setModel("PRODUCT.EDITION");
			column36.setVisible(0);
			column36.setEditable(false);

			Column column37 = new Column();
			column37.setModel("SYS_CODE_DESC.EDITION_DESC");
			column37.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column37.setEditable(false);

			Column column38 = new Column();
			column38.setVisible(0);
			column38.setModel("PRODUCT.SPEC_ID");

			Column column39 = new Column();
			column39.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column39.setVisible(0);
			column39.setModel("SPEC.SPEC_CODE");

			Column column40 = new Column();
			column40.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column40.setWidth(6);
			column40.setVisible(0);
			column40.setModel("SPEC.SPEC_NUM");

			Column column41 = new Column();
			column41.setEditable(false);
			column41.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column41.setModel("SPEC.SPEC_NAME");

			Column column42 = new Column();
			column42.setModel("PSC_DTL.RTNA_RATE");
			column42.setEditable(false);

			Column column43 = new Column();
			column43.setModel("PSC_DTL.UNIT_PRICE");
			column43.setEditable(false);

			Column column44 = new Column();
			column44.setModel("PSC_DTL.DISC_RATE");
			column44.setEditable(false);

			Column column45 = new Column();
			column45.setModel("PSC_DTL.FNL_PRICE");
			column45.setEditable(false);

			Column column46 = new Column();
			column46.setModel("PSC_DTL.TAX_RATE");
			column46.setEditable(false);

			Column column47 = new Column();
			column47.setModel("PSC_DTL.MK_UNIT_PRICE");
			column47.setEditable(false);

			Column column48 = new Column();
			column48.setModel("PSC_DTL.QTY");
			column48.setEditable(false);

			Column column49 = new Column();
			column49.setModel("PSC_DTL.VAL");
			column49.setEditable(false);

			Column column50 = new Column();
			column50.setEditable(false);
			column50.setModel("PSC_DTL.DELIV_QTY");

			// NEW_QTY is a renamed copy of the QTY model and the only editable source column. Its
			// listener rounds, fills prices and recomputes NEW_VAL.
			Column column51 = new Column();
			column51.setModel("PSC_DTL.QTY");
			column51.setColumnName("NEW_QTY");
			column51
					.addColumnChangeListener(new SourceDtlDataSetNewQtyColumnChangeListener());

			Column column52 = new Column();
			column52.setModel("PSC_DTL.VAL");
			column52.setEditable(false);
			column52.setColumnName("NEW_VAL");

			// QTY_SUM and VAL_SUM aggregate NEW_QTY and NEW_VAL, so the source totals show the
			// quantities after the user's changes.
			Column column53 = new Column();
			column53.setModel("PSC_DTL.QTY");
			column53.setColumnName("QTY_SUM");
			column53.setAgg(new AggDescriptor(null, "NEW_QTY",
					new SumAggOperator()));
			column53.setCalcType(2);

			Column column54 = new Column();
			column54.setModel("PSC_DTL.VAL");
			column54.setAgg(new AggDescriptor(null, "NEW_VAL",
					new SumAggOperator()));
			column54.setCalcType(2);
			column54.setColumnName("VAL_SUM");

			Column column55 = new Column();
			column55.setModel("PSC_DTL.REMARKS");
			column55.setEditable(false);

			sourceDataSet.setColumns(new Column[] { column8, column9, column10,
					column11, column12, column13, column14, column15, column16,
					column17, column18, column19, column20, column21, column22,
					column23, column24, column25, column26, column27, column28,
					column29, column30, column31, column32, column33, column34,
					column35, column36, column37, column38, column39, column40,
					column41, column42, column43, column44, column45, column46,
					column47, column48, column49, column50, column51, column53,
					column54, column52, column55 });
		}
		// sourceDataSet is opened once its columns are set.
		sourceDataSet.open();

		// adjustDetailSet
		adjustDetailSet = new TdDataSet();

		{
			// Box source columns, stored in boxDataSet and viewed through boxDetailSet.
			Column column56 = new Column();
			column56.setModel("SLC.SLC_NUM");
			column56.setEditable(false);

			Column column57 = new Column();
			column57.setModel("PSC.DOC_DATE");
			column57.setEditable(false);

			Column column58 = new Column();
			column58.setModel("SLC.SLC_TYPE");
			column58.setEditable(false);
			column58.setVisible(0);

			Column column59 = new Column();
			column59.setModel("SLC_TYPE.PSC_TYPE");
			column59.setEditable(false);
			column59.setVisible(0);

			Column column60 = new Column();
			column60.setModel("PSC.IS_CMS");
			column60.setVisible(0);

			Column column61 = new Column();
			column61.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column61.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column61.setEditable(false);
			column61.setVisible(0);

			Column column62 = new Column();
			column62.setModel("PSC.IS_SPOT");
			column62.setVisible(0);

			Column column63 = new Column();
			column63.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column63.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column63.setEditable(false);
			column63.setVisible(0);

			Column column64 = new Column();
			column64.setVisible(0);
			column64.setModel("VENDEE.VENDEE_ID");

			Column column65 = new Column();
			column65.setModel("VENDEE.VENDEE_NUM");
			column65.setEditable(false);

			Column column66 = new Column();
			column66.setModel("VENDEE.VENDEE_NAME");
			column66.setEditable(false);

			Column column67 = new Column();
			column67.setVisible(0);
			column67.setModel("PSC.VDE_WAREH_ID");

			Column column68 = new Column();
			column68.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column68.setEditable(false);
			column68.setVisible(0);

			Column column69 = new Column();
			column69.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column69.setEditable(false);
			column69.setVisible(0);

			Column column70 = new Column();
			column70.setVisible(0);
			column70.setModel("PSC.VDR_WAREH_ID");

			Column column71 = new Column();
			column71.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column71.setEditable(false);
			column71.setVisible(0);

			Column column72 = new Column();
			column72.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column72.setEditable(false);
			column72.setVisible(0);

			Column column73 = new Column();
			column73.setVisible(0);
			column73.setModel("PSC_DTL.PROD_ID");

			Column column74 = new Column();
			column74.setModel("PRODUCT.PROD_CODE");
			column74.setEditable(false);

			Column column75 = new Column();
			column75.setVisible(0);
			column75.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column76 = new Column();
			column76.setVisible(0);
			column76.setModel("PROD_CLS.QTY_DIGIT");

			Column column77 = new Column();
			column77.setVisible(0);
			column77.setModel("PROD_CLS.PROD_CLS_ID");

			Column column78 = new Column();
			column78.setModel("PROD_CLS.PROD_CLS_CODE");
			column78.setEditable(false);

			Column column79 = new Column();
			column79.setEditable(false);
			column79.setModel("PROD_CLS.PROD_NAME");

			Column column80 = new Column();
			column80.setVisible(0);
			column80.setModel("PRODUCT.COLOR_ID");

			Column column81 = new Column();
			column81.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column81.setVisible(0);
			column81.setModel("COLOR.COLOR_CODE");
			column81.setEditable(false);

			Column column82 = new Column();
			column82.setEditable(false);
			column82.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column82.setModel("COLOR.COLOR_NAME");

			Column column83 = new Column();
			column83.setModel("PRODUCT.EDITION");
			column83.setVisible(0);
			column83.setEditable(false);

			Column column84 = new Column();
			column84.setModel("SYS_CODE_DESC.EDITION_DESC");
			column84.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column84.setEditable(false);

			Column column85 = new Column();
			column85.setVisible(0);
			column85.setModel("PRODUCT.SPEC_ID");

			Column column86 = new Column();
			column86.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column86.setVisible(0);
			column86.setModel("SPEC.SPEC_CODE");

			Column column87 = new Column();
			column87.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column87.setWidth(6);
			column87.setVisible(0);
			column87.setModel("SPEC.SPEC_NUM");

			Column column88 = new Column();
			column88.setEditable(false);
			column88.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column88.setModel("SPEC.SPEC_NAME");

			Column column89 = new Column();
			column89.setVisible(0);
			column89.setModel("PSC_BXI.EGN_STR");

			Column column90 = new Column();
			column90.setModel("PSC_BXI.SAT_ID");
			column90.setVisible(0);

			Column column91 = new Column();
			column91.setModel("SAT.SAT_NUM");
			column91.setEditable(false);

			Column column92 = new Column();
			column92.setModel("PSC_DTL.RTNA_RATE");
			column92.setEditable(false);

			Column column93 = new Column();
			column93.setModel("PSC_DTL.UNIT_PRICE");
			column93.setEditable(false);

			Column column94 = new Column();
			column94.setModel("PSC_DTL.DISC_RATE");
			column94.setEditable(false);

			Column column95 = new Column();
			column95.setModel("PSC_DTL.FNL_PRICE");
			column95.setEditable(false);

			Column column96 = new Column();
			column96.setModel("PSC_DTL.TAX_RATE");
			column96.setEditable(false);

			Column column97 = new Column();
			column97.setModel("PSC_DTL.MK_UNIT_PRICE");
			column97.setEditable(false);

			Column column98 = new Column();
			column98.setEditable(false);
			column98.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column99 = new Column();
			column99.setEditable(false);
			column99.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column100 = new Column();
			column100.setModel("PSC_BXI.UNIT_QTY");
			column100.setEditable(false);

			Column column101 = new Column();
			column101.setModel("PSC_BXI.BOX");
			column101.setEditable(false);

			Column column102 = new Column();
			column102.setEditable(false);
			column102.setModel("PSC_BXI.DELIV_BOX");

			Column column103 = new Column();
			column103.setModel("PSC_DTL.QTY");
			column103.setEditable(false);

			// NEW_BOX, a renamed copy of the BOX model, is the editable target box count that
			// Adjust compares with BOX.
			Column column104 = new Column();
			column104.setModel("PSC_BXI.BOX");
			column104.setColumnName("NEW_BOX");
			column104.setWidth(12);

			// BOX_QTY and BOX_VAL are calculated columns filled per row by the calc listener
			// installed in applyLookupData.
			Column column105 = new Column();
			column105.setModel("PSC_DTL.QTY");
			column105.setColumnName("BOX_QTY");
			column105.setEditable(false);
			column105.setCalcType(1);

			Column column106 = new Column();
			column106.setModel("PSC_DTL.VAL");
			column106.setColumnName("BOX_VAL");
			column106.setEditable(false);
			column106.setCalcType(1);

			// BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM aggregate NEW_BOX, BOX_QTY and BOX_VAL for the
			// source box labels.
			Column column107 = new Column();
			column107.setModel("PSC_BXI.BOX");
			column107.setColumnName("BOX_SUM");
			column107.setAgg(new AggDescriptor(null, "NEW_BOX",
					new SumAggOperator()));
			column107.setCalcType(2);

			Column column108 = new Column();
			column108.setVisible(0);
			column108.setModel("PSC_DTL.QTY");
			column108.setColumnName("BOX_QTY_SUM");
			column108.setAgg(new AggDescriptor(null, "BOX_QTY",
					new SumAggOperator()));
			column108.setCalcType(2);

			Column column109 = new Column();
			column109.setVisible(0);
			column109.setModel("PSC_DTL.VAL");
			column109.setColumnName("BOX_VAL_SUM");
			column109.setAgg(new AggDescriptor(null, "BOX_VAL",
					new SumAggOperator()));
			column109.setCalcType(2);

			Column column110 = new Column();
			column110.setModel("PSC_BXI.REMARKS");

			boxDataSet.setColumns(new Column[] { column56, column57, column58,
					column59, column60, column61, column62, column63, column64,
					column65, column66, column67, column68, column69, column70,
					column71, column72, column73, column74, column75, column76,
					column77, column78, column79, column80, column81, column82,
					column83, column84, column85, column86, column87, column88,
					column89, column90, column91, column92, column93, column94,
					column95, column96, column97, column98, column99, column100,
					column101, column102, column103, column104, column105,
					column106, column107, column108, column109, column110 });
		}
		boxDataSet.open();

		// boxDetailSet
		boxDetailSet = new TdDataSet();
		// The load listener fills colour codes and spec quantities as rows arrive, before the view
		// is bound to boxDataSet and opened.
		boxDetailSet
				.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
		boxDetailSet.setDataSet(boxDataSet);
		boxDetailSet.open();

		// resultDataSet
		{
			// Product result columns. SLC_NUM, PROD_CODE, PROD_CLS_CODE and COLOR_CODE are
			// custom-editable, with dialogs, and their change listeners fill the rest of the row.
			Column column111 = new Column();
			column111.setModel("SLC.UNIT_ID");
			column111.setVisible(0);

			Column column112 = new Column();
			column112.setModel("SLC.SLC_NUM");
			column112.setCustomEditable(true);
			column112
					.addColumnCustomEditListener(new ResultDtlDataSetSlcNumColumnCustomEditListener());
			column112
					.addColumnChangeListener(new ResultDtlDataSetSlcNumColumnChangeListener());

			Column column113 = new Column();
			column113.setModel("SLC.SLC_TYPE");
			column113.setEditable(false);
			column113.setVisible(0);

			Column column114 = new Column();
			column114.setModel("SLC_TYPE.PSC_TYPE");
			column114.setEditable(false);
			column114.setVisible(0);

			Column column115 = new Column();
			column115.setModel("PSC.IS_CMS");
			column115.setVisible(0);

			Column column116 = new Column();
			column116.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column116.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column116.setEditable(false);
			column116.setVisible(0);

			Column column117 = new Column();
			column117.setModel("PSC.IS_SPOT");
			column117.setVisible(0);

			Column column118 = new Column();
			column118.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column118.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column118.setEditable(false);
			column118.setVisible(0);

			Column column119 = new Column();
			column119.setVisible(0);
			column119.setModel("VENDEE.VENDEE_ID");

			Column column120 = new Column();
			column120.setModel("VENDEE.VENDEE_NUM");
			column120.setEditable(false);

			Column column121 = new Column();
			column121.setModel("VENDEE.VENDEE_NAME");
			column121.setEditable(false);

			Column column122 = new Column();
			column122.setVisible(0);
			column122.setModel("PSC.VDE_WAREH_ID");

			Column column123 = new Column();
			column123.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column123.setEditable(false);
			column123.setVisible(0);

			Column column124 = new Column();
			column124.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column124.setEditable(false);
			column124.setVisible(0);

			Column column125 = new Column();
			column125.setVisible(0);
			column125.setModel("PSC.VDR_WAREH_ID");

			Column column126 = new Column();
			column126.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column126.setEditable(false);
			column126.setVisible(0);

			Column column127 = new Column();
			column127.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column127.setEditable(false);
			column127.setVisible(0);

			Column column128 = new Column();
			column128.setVisible(0);
			column128.setModel("PRODUCT.PROD_ID");

			Column column129 = new Column();
			column129.setModel("PRODUCT.PROD_CODE");
			column129
					.addColumnChangeListener(new ResultDtlDataSetProdCodeColumnChangeListener());
			column129
					.addColumnCustomEditListener(new ResultDtlDataSetProdCodeColumnCustomEditListener());
			column129.setCustomEditable(true);

			Column column130 = new Column();
			column130.setVisible(0);
			column130.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column131 = new Column();
			column131.setVisible(0);
			column131.setModel("PROD_CLS.PROD_CLS_ID");

			Column column132 = new Column();
			column132.setModel("PROD_CLS.PROD_CLS_CODE");
			column132.setCustomEditable(true);
			column132
					.addColumnCustomEditListener(new ResultDtlDataSetProdClsCodeColumnCustomEditListener());
			column132
					.addColumnChangeListener(new ResultDtlDataSetProdClsCodeColumnChangeListener());
			column132.setVisible(0);

			Column column133 = new Column();
			column133.setEditable(false);
			column133.setModel("PROD_CLS.PROD_NAME");

			Column column134 = new Column();
			column134.setVisible(0);
			column134.setModel("PROD_CLS.QTY_DIGIT");

			Column column135 = new Column();
			column135.setVisible(0);
			column135
					.addColumnChangeListener(new ResultDtlDataSetColorIdColumnChangeListener());
			column135.setModel("PRODUCT.COLOR_ID");

			Column column136 = new Column();
			column136
					.addColumnCustomEditListener(new ResultDtlDataSetColorCodeColumnCustomEditListener());
			column136.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column136.setVisible(0);
			column136.setModel("COLOR.COLOR_CODE");
			column136.setCustomEditable(true);

			Column column137 = new Column();
			column137.setEditable(false);
			column137.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column137.setModel("COLOR.COLOR_NAME");

			Column column138 = new Column();
			column138.setModel("PRODUCT.EDITION");
			column138.setVisible(0);

			Column column139 = new Column();
			column139.setModel("SYS_CODE_DESC.EDITION_DESC");
			column139.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column139.setEditable(false);

			Column column140 = new Column();
			column140.setVisible(0);
			column140.setModel("PRODUCT.SPEC_ID");

			Column column141 = new Column();
			column141.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column141.setVisible(0);
			column141.setModel("SPEC.SPEC_CODE");

			Column column142 = new Column();
			column142.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column142.setWidth(6);
			column142.setVisible(0);
			column142.setModel("SPEC.SPEC_NUM");

			Column column143 = new Column();
			column143.setEditable(false);
			column143.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column143.setModel("SPEC.SPEC_NAME");

			// Return rate and market unit price stay editable in results; the other price columns
			// are read-only.
			Column column144 = new Column();
			column144.setModel("PSC_DTL.RTNA_RATE");
			column144.setEditable(true);

			Column column145 = new Column();
			column145.setModel("PSC_DTL.UNIT_PRICE");
			column145.setEditable(false);

			Column column146 = new Column();
			column146.setModel("PSC_DTL.DISC_RATE");
			column146.setEditable(false);

			Column column147 = new Column();
			column147.setModel("PSC_DTL.FNL_PRICE");
			column147.setEditable(false);

			Column column148 = new Column();
			column148.setModel("PSC_DTL.TAX_RATE");
			column148.setEditable(false);

			Column column149 = new Column();
			column149.setModel("PSC_DTL.MK_UNIT_PRICE");

			// QTY gets the rounding and value listener.
			Column column150 = new Column();
			column150.setModel("PSC_DTL.QTY");
			column150
					.addColumnChangeListener(new ResultDtlDataSetQtyColumnChangeListener());

			Column column151 = new Column();
			column151.setModel("PSC_DTL.VAL");
			column151.setEditable(false);

			// QTY_SUM and VAL_SUM aggregate QTY and VAL for the product result labels.
			Column column152 = new Column();
			column152.setModel("PSC_DTL.QTY");
			column152.setColumnName("QTY_SUM");
			column152.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
			column152.setCalcType(2);

			Column column153 = new Column();
			column153.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
			column153.setCalcType(2);
			column153.setModel("PSC_DTL.VAL");
			column153.setColumnName("VAL_SUM");

			Column column154 = new Column();
			column154.setModel("PSC_DTL.REMARKS");
			column154.setEditable(false);

			resultDataSet.setColumns(new Column[] { column111, column112,
					column113, column114, column115, column116, column117,
					column118, column119, column120, column121, column122,
					column123, column124, column125, column126, column127,
					column128, column129, column130, column131, column132,
					column133, column134, column135, column136, column137,
					column138, column139, column140, column141, column142,
					column143, column144, column145, column146, column147,
					column148, column149, column150, column151, column152,
					column153, column154 });
		}
		// The row filter reads resultFilterPanel, which the constructor connects for refiltering.
		resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());
		resultDataSet.open();

		// productDetailSet
		productDetailSet = new TdDataSet();
		// The keys validator resolves PROD_ID and PROD_CODE when rows are entered through the
		// spread view.
		productDetailSet
				.addKeysValidateListener(new ResultDtlDataSetTdKeysValidateListener());

		// adjustSet
		{
			// Box result columns. Their editable columns reuse resultDataSet's listeners through
			// the delegating classes, so both result modes validate the same way.
			Column column155 = new Column();
			column155.setModel("SLC.SLC_NUM");
			column155.setCustomEditable(true);
			column155
					.addColumnCustomEditListener(new ResultBxiDataSetSlcNumColumnCustomEditListener());
			column155
					.addColumnChangeListener(new ResultBxiDataSetSlcNumColumnChangeListener());

			Column column156 = new Column();
			column156.setModel("SLC.SLC_TYPE");
			column156.setEditable(false);
			column156.setVisible(0);

			Column column157 = new Column();
			column157.setModel("SLC_TYPE.PSC_TYPE");
			column157.setEditable(false);
			column157.setVisible(0);

			Column column158 = new Column();
			column158.setModel("PSC.IS_CMS");
			column158.setVisible(0);

			Column column159 = new Column();
			column159.setModel("SYS_CODE_DESC.IS_CMS_DESC");
			column159.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_CMS" }, "DESCRIPTION", true));
			column159.setEditable(false);

			Column column160 = new Column();
			column160.setModel("PSC.IS_SPOT");
			column160.setVisible(0);

			Column column161 = new Column();
			column161.setPickList(new PickListDescriptor(booleanSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "IS_SPOT" }, "DESCRIPTION", true));
			column161.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
			column161.setEditable(false);
			column161.setVisible(0);

			Column column162 = new Column();
			column162.setVisible(0);
			column162.setModel("VENDEE.VENDEE_ID");

			Column column163 = new Column();
			column163.setModel("VENDEE.VENDEE_NUM");
			column163.setEditable(false);

			Column column164 = new Column();
			column164.setModel("VENDEE.VENDEE_NAME");
			column164.setEditable(false);

			Column column165 = new Column();
			column165.setVisible(0);
			column165.setModel("PSC.VDE_WAREH_ID");

			Column column166 = new Column();
			column166.setModel("VDE_WAREH.VDE_WAREH_NUM");
			column166.setEditable(false);
			column166.setVisible(0);

			Column column167 = new Column();
			column167.setModel("VDE_WAREH.VDE_WAREH_NAME");
			column167.setEditable(false);
			column167.setVisible(0);

			Column column168 = new Column();
			column168.setVisible(0);
			column168.setModel("PSC.VDR_WAREH_ID");

			Column column169 = new Column();
			column169.setModel("VDR_WAREH.VDR_WAREH_NUM");
			column169.setEditable(false);
			column169.setVisible(0);

			Column column170 = new Column();
			column170.setModel("VDR_WAREH.VDR_WAREH_NAME");
			column170.setEditable(false);
			column170.setVisible(0);

			Column column171 = new Column();
			column171.setVisible(0);
			column171.setModel("SUP.PROD_ID");

			Column column172 = new Column();
			column172.setModel("PRODUCT.PROD_CODE");
			column172
					.addColumnChangeListener(new ResultBxiDataSetProdCodeColumnChangeListener());
			column172
					.addColumnCustomEditListener(new ResultBxiDataSetProdCodeColumnCustomEditListener());
			column172.setCustomEditable(true);

			Column column173 = new Column();
			column173.setVisible(0);
			column173.setModel("PROD_CLS.SPEC_GRP_ID");

			Column column174 = new Column();
			column174.setVisible(0);
			column174.setModel("PROD_CLS.PROD_CLS_ID");

			Column column175 = new Column();
			column175.setModel("PROD_CLS.PROD_CLS_CODE");
			column175.setCustomEditable(true);
			column175
					.addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
			column175
					.addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());

			Column column176 = new Column();
			column176.setEditable(false);
			column176.setModel("PROD_CLS.PROD_NAME");

			Column column177 = new Column();
			column177.setVisible(0);
			column177.setModel("PROD_CLS.QTY_DIGIT");

			Column column178 = new Column();
			column178
					.addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());
			column178.setVisible(0);
			column178.setModel("PRODUCT.COLOR_ID");

			Column column179 = new Column();
			column179.setCustomEditable(true);
			column179
					.addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());
			column179.setVisible(0);
			column179.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
					new String[] { "COLOR_ID" }, "COLOR_CODE", true));
			column179.setModel("COLOR.COLOR_CODE");

			Column column180 = new Column();
			column180.setEditable(false);
			column180.setPickList(new PickListDescriptor(colorDataSet,
					new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
					new String[] { "COLOR_ID" }, "COLOR_NAME", true));
			column180.setModel("COLOR.COLOR_NAME");

			Column column181 = new Column();
			column181.setModel("PRODUCT.EDITION");
			column181.setVisible(0);

			Column column182 = new Column();
			column182.setModel("SYS_CODE_DESC.EDITION_DESC");
			column182.setPickList(new PickListDescriptor(detailDataSet,
					new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "EDITION" }, "DESCRIPTION", true));
			column182.setEditable(false);

			Column column183 = new Column();
			column183.setVisible(0);
			column183.setModel("PRODUCT.SPEC_ID");

			Column column184 = new Column();
			column184.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
					new String[] { "SPEC_ID" }, "SPEC_CODE", true));
			column184.setVisible(0);
			column184.setModel("SPEC.SPEC_CODE");

			Column column185 = new Column();
			column185.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
					new String[] { "SPEC_ID" }, "SPEC_NUM", true));
			column185.setWidth(6);
			column185.setVisible(0);
			column185.setModel("SPEC.SPEC_NUM");

			Column column186 = new Column();
			column186.setEditable(false);
			column186.setPickList(new PickListDescriptor(configSet,
					new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
					new String[] { "SPEC_ID" }, "SPEC_NAME", true));
			column186.setModel("SPEC.SPEC_NAME");

			Column column187 = new Column();
			column187.setVisible(0);
			column187.setModel("PSC_BXI.EGN_STR");

			Column column188 = new Column();
			column188.setModel("PSC_BXI.SAT_ID");
			column188.setVisible(0);

			Column column189 = new Column();
			column189.setModel("SAT.SAT_NUM");

			Column column190 = new Column();
			column190.setModel("PSC_DTL.RTNA_RATE");

			Column column191 = new Column();
			column191.setModel("PSC_DTL.UNIT_PRICE");
			column191.setEditable(false);

			Column column192 = new Column();
			column192.setModel("PSC_DTL.DISC_RATE");
			column192.setEditable(false);

			Column column193 = new Column();
			column193.setModel("PSC_DTL.FNL_PRICE");
			column193.setEditable(false);

			Column column194 = new Column();
			column194.setModel("PSC_DTL.TAX_RATE");
			column194.setEditable(false);

			Column column195 = new Column();
			column195.setModel("PSC_DTL.MK_UNIT_PRICE");

			Column column196 = new Column();
			column196.setEditable(false);
			column196.setModel("BXI_UNIT.BXI_UNIT_CODE");

			Column column197 = new Column();
			column197.setEditable(false);
			column197.setModel("BXI_UNIT.BXI_UNIT_NAME");

			Column column198 = new Column();
			column198.setModel("PSC_BXI.UNIT_QTY");
			column198.setEditable(false);

			Column column199 = new Column();
			column199.setModel("PSC_BXI.BOX");

			// QTY is the column spread per spec in adjustTdSet, and its listener rounds values and
			// recomputes VAL.
			Column column200 = new Column();
			column200.setModel("EGN_TBL_DTL.QTY");
			column200
					.addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

			Column column201 = new Column();
			column201.setEditable(false);
			column201.setModel("PSC_DTL.VAL");

			// BOX_SUM aggregates BOX for detailBoxSumLabel.
			Column column202 = new Column();
			column202.setModel("PSC_BXI.BOX");
			column202.setColumnName("BOX_SUM");
			column202.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
			column202.setCalcType(2);

			Column column203 = new Column();
			column203.setModel("PSC_BXI.REMARKS");

			adjustSet.setColumns(new Column[] { column155, column156, column157,
					column158, column159, column160, column161, column162,
					column163, column164, column165, column166, column167,
					column168, column169, column170, column171, column172,
					column173, column174, column175, column176, column177,
					column178, column179, column180, column181, column182,
					column183, column184, column185, column186, column187,
					column188, column189, column190, column191, column192,
					column193, column194, column195, column196, column197,
					column198, column199, column200, column201, column202,
					column203 });
		}
		adjustSet.open();

		// adjustTdSet
		adjustTdSet = new TdDataSet();
		// adjustTdSet gets the SAT and total listener, the load listener, the result filter and
		// the delegated keys validator before it is bound to adjustSet and opened.
		adjustTdSet
				.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
		adjustTdSet.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
		adjustTdSet
				.addRowFilterListener(new ResultBxiTdDataSetRowFilterListener());
		adjustTdSet
				.addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
		adjustTdSet.setDataSet(adjustSet);
		adjustTdSet.open();

		setTitle(resourceBundle.getString("SALES_CONTRACT_BATCH_ADJUST"));
		// Closing does nothing by default. The internal-frame listener's closing handler
		// interrupts the worker and disposes the frame, and CloseAction fires that same event.
		setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);
		{
			frameToolBar = new JToolBar(DataModel.getDefault().getCaption(
					"TOOL_BAR"));
			getContentPane().add(frameToolBar, BorderLayout.NORTH);
			{
				closeButton = new JButton();
				closeButton.setAction(closeAction);
				closeButton.setText("");
				frameToolBar.add(closeButton);
			}
			frameToolBar.addSeparator();
			{
				executeButton2 = new JButton();
				executeButton2.setAction(executAction);
				executeButton2.setText("");
				frameToolBar.add(executeButton2);
			}
			frameToolBar.addSeparator();
			{
				enabledCheckBox = new JCheckBox();
				enabledCheckBox
						.setText(MessageFormat.format(DataModel.getDefault()
								.getCaption("AUTO_ACTION"), DataModel
								.getDefault().getCaption("CHECK")));
				frameToolBar.add(enabledCheckBox);
			}
			{
				toolPanelHolder = new JPanel();
				frameToolBar.add(toolPanelHolder);
			}
			{
				// The only control for BXI_ENABLED. It stores "T" or "F", and each toggle runs the
				// mode switch.
				bxiEnabledCheckBox = new JdbCheckBox();
				bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption(
						"PSC.BXI_ENABLED"));
				bxiEnabledCheckBox.setDataSet(optionSet);
				bxiEnabledCheckBox.setColumnName("BXI_ENABLED");
				bxiEnabledCheckBox.setSelectedDataValue("T");
				bxiEnabledCheckBox.setUnselectedDataValue("F");
				frameToolBar.add(bxiEnabledCheckBox);
			}
		}
		{
			mainSplitPane = new JSplitPane();
			// Orientation 0 is JSplitPane.VERTICAL_SPLIT. The top is left empty and the tabs fill
			// the bottom.
			mainSplitPane.setOrientation(0);
			mainSplitPane.setOneTouchExpandable(true);
			getContentPane().add(mainSplitPane, BorderLayout.CENTER);
			mainSplitPane.setTopComponent(null);
			{
				tabbedPane = new JTabbedPane();
				mainSplitPane.setBottomComponent(tabbedPane);
				{
					// The panel named resultPanel is the Source tab.
					resultPanel = new JPanel();
					resultPanel.setLayout(new BorderLayout());
					tabbedPane
							.addTab(DataModel.getDefault().getCaption("SOURCE"),
									resultPanel);
					{
						resultToolPanel = new JPanel();
						resultToolPanel.setLayout(new BorderLayout());
						resultPanel.add(resultToolPanel, BorderLayout.NORTH);
						{
							filterToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("TOOL_BAR"));
							resultToolPanel.add(filterToolBar,
									BorderLayout.NORTH);
							{
								// On the Source toolbar, resultClearButton runs Refresh,
								// replaceButton2 runs Adjust and executeButton runs Discard.
								resultClearButton = new JButton();
								resultClearButton.setAction(sourceRefreshAction);
								resultClearButton.setText("");
								filterToolBar.add(resultClearButton);
							}
							filterToolBar.addSeparator();
							{
								replaceButton2 = new JButton();
								replaceButton2.setAction(sourceApplyAction);
								replaceButton2.setText("");
								filterToolBar.add(replaceButton2);
							}
							filterToolBar.addSeparator();
							{
								executeButton = new JButton();
								executeButton
										.setAction(sourceDiscardAction);
								executeButton.setText("");
								filterToolBar.add(executeButton);
							}
							filterToolBar.addSeparator();
							{
								sourceReplaceCheckBox = new JCheckBox();
								sourceReplaceCheckBox
										.setText(DataModel.getDefault()
												.getCaption("REPLACE"));
								sourceReplaceCheckBox
										.addItemListener(new SourceReplaceCheckItemListener());
								filterToolBar.add(sourceReplaceCheckBox);
							}
							filterToolBar.addSeparator();
							{
								eliminateDeliveredCheck = new JCheckBox();
								eliminateDeliveredCheck
										.setText(resourceBundle
												.getString("ELIMINATE_THE_DELIVERED"));
								filterToolBar.add(eliminateDeliveredCheck);
							}
							{
								spacerPanel = new JPanel();
								filterToolBar.add(spacerPanel);
							}
							{
								checkBox = new JCheckBox();
								checkBox.setText(resourceBundle
										.getString("ALL_PRODUCT"));
								filterToolBar.add(checkBox);
							}
							{
								sourceSpreadCheckBox = new JCheckBox();
								sourceSpreadCheckBox
										.setText(DataModel.getDefault()
												.getCaption("SPREAD_OUT"));
								sourceSpreadCheckBox
										.addItemListener(new SourceSpreadedCheckItemListener());
								filterToolBar.add(sourceSpreadCheckBox);
							}
						}
						{
							// filterPanel2 builds the source filter tree sent by Refresh. Its
							// saved layout is loaded in the constructor.
							filterPanel2 = new DataSetFilterPanel();
							filterPanel2.setName("dataSetFilterPanel");
							filterPanel2.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption(
											"FILTER_CONDITIONS"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION));
							resultToolPanel.add(filterPanel2,
									BorderLayout.CENTER);
						}
					}
					{
						sourceSearchPanel = new JPanel();
						sourceSearchPanel
								.setBorder(new TitledBorder(null, MessageFormat
										.format(DataModel.getDefault()
												.getCaption("LIST_OF"),
												DataModel.getDefault()
														.getCaption("SOURCE")),
										TitledBorder.DEFAULT_JUSTIFICATION,
										TitledBorder.DEFAULT_POSITION));
						sourceSearchPanel.setLayout(new BorderLayout());
						resultPanel.add(sourceSearchPanel, BorderLayout.CENTER);
						{
							resultScrollPane2 = new TableScrollPane();
							sourceSearchPanel.add(resultScrollPane2,
									BorderLayout.CENTER);
							{
								sourceTable = new JdbTable();
								sourceTable.setName("sourceTable");
								sourceTable.setDataSet(sourceDataSet);
								resultScrollPane2.setViewportView(sourceTable);
								// The preferred size is 45 row heights wide and 15 high.
								resultScrollPane2.setPreferredSize(new Dimension(
										45 * sourceTable.getRowHeight(),
										15 * sourceTable.getRowHeight()));
							}
						}
					}
					{
						filterPanel = new JPanel();
						filterPanel.setLayout(new BorderLayout());
						resultPanel.add(filterPanel, BorderLayout.SOUTH);
						{
							// In box mode, captionLabel4 and boxValSumLabel share grid cells 6 and
							// 7 with the product value labels. Only one pair is visible at a time.
							sourceSumPanel = new JPanel();
							GridBagLayout sourceSumPanelLayout = new GridBagLayout();
							sourceSumPanelLayout.rowHeights = new int[] { 0 };
							sourceSumPanelLayout.columnWidths = new int[] { 0, 0,
									0, 0, 0, 0, 0, 0, 0, 0, 5 };
							sourceSumPanel.setLayout(sourceSumPanelLayout);
							filterPanel.add(sourceSumPanel, BorderLayout.WEST);
							{
								captionLabel5 = new JLabel();
								captionLabel5.setText(DataModel.getDefault()
										.getLabel("PSC.TTL_BOX"));
								captionLabel5.setVisible(false);
								sourceSumPanel.add(captionLabel5,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								boxSumLabel = new JdbLabel();
								sourceSumPanel.add(boxSumLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								boxSumLabel.setText("0");
								boxSumLabel.setDataSet(boxDetailSet);
								boxSumLabel.setVisible(false);
							}
							{
								statusLabel = new JLabel();
								statusLabel.setText(DataModel.getDefault().getLabel(
										"TTL_QTY"));
								statusLabel.setVisible(false);
								sourceSumPanel.add(statusLabel,
										new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								boxQtySumLabel = new JdbLabel();
								sourceSumPanel.add(boxQtySumLabel,
										new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								boxQtySumLabel.setDataSet(boxDetailSet);
								boxQtySumLabel.setVisible(false);
								boxQtySumLabel.setText("0");
							}
							{
								captionLabel2 = new JLabel();
								captionLabel2.setText(DataModel.getDefault()
										.getLabel("TTL_QTY"));
								sourceSumPanel.add(captionLabel2,
										new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								qtySumLabel = new JdbLabel();
								sourceSumPanel.add(qtySumLabel,
										new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								qtySumLabel.setDataSet(sourceDataSet);
								qtySumLabel.setText("0");
							}
							{
								captionLabel3 = new JLabel();
								captionLabel3.setText(DataModel.getDefault()
										.getLabel("TTL_VAL"));
								sourceSumPanel.add(captionLabel3,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								sourceValLabel = new JdbLabel();
								sourceSumPanel.add(sourceValLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								sourceValLabel.setDataSet(sourceDataSet);
								sourceValLabel.setText("0");
							}
							{
								captionLabel4 = new JLabel();
								captionLabel4.setText(DataModel.getDefault()
										.getLabel("TTL_VAL"));
								sourceSumPanel.add(captionLabel4,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								boxValSumLabel = new JdbLabel();
								sourceSumPanel.add(boxValSumLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								boxValSumLabel.setDataSet(boxDetailSet);
								boxValSumLabel.setText("0");
								boxValSumLabel.setVisible(false);
							}
						}
						{
							sourceRowCountPanel = new JPanel();
							GridBagLayout sourceRowCountPanelLayout = new GridBagLayout();
							sourceRowCountPanelLayout.rowHeights = new int[] { 0 };
							sourceRowCountPanelLayout.columnWidths = new int[] { 0,
									0 };
							sourceRowCountPanel.setLayout(sourceRowCountPanelLayout);
							filterPanel.add(sourceRowCountPanel, BorderLayout.EAST);
							{
								captionLabel6 = new JLabel();
								captionLabel6.setText(DataModel.getDefault().getLabel(
										"ROW_COUNT"));
								sourceRowCountPanel.add(captionLabel6,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 5, 5, 0), 0, 0));
							}
							{
								rowCountLabel = new JdbLabel();
								sourceRowCountPanel.add(rowCountLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 0, 5, 5), 0, 0));
								rowCountLabel.setText("0");
							}
						}
						{
							// The replace panel is hidden until the Replace checkbox is ticked.
							replacePanel = replaceButtonPanel = new JPanel();
							replaceButtonPanel.setVisible(false);
							replaceButtonPanel.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption("REPLACE"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION));
							filterPanel.add(replaceButtonPanel, BorderLayout.NORTH);
							{
								GridBagLayout replaceButtonPanelLayout1 = new GridBagLayout();
								replaceButtonPanelLayout1.rowHeights = new int[] { 0,
										5 };
								replaceButtonPanelLayout1.columnWidths = new int[] {
										5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };
								replaceButtonPanel.setLayout(replaceButtonPanelLayout1);
								{
									captionLabel14 = new JLabel();
									captionLabel14.setText(DataModel.getDefault()
											.getLabel("PROD_CLS.PROD_CLS_CODE"));
									replaceButtonPanel.add(captionLabel14,
											new GridBagConstraints(1, 0, 1, 1, 0.0,
													0.0, GridBagConstraints.WEST,
													GridBagConstraints.NONE,
													new Insets(0, 0, 0, 0), 0, 0));
								}
								{
									editPanel = new JPanel();
									editPanel.setLayout(new BorderLayout());
									replaceButtonPanel.add(editPanel,
											new GridBagConstraints(2, 0, 1, 1, 1.0,
													0.0, GridBagConstraints.CENTER,
													GridBagConstraints.HORIZONTAL,
													new Insets(0, 0, 0, 0), 0, 0));
									{
										replaceProdClsCodeField = new JdbTextField();
										editPanel.add(replaceProdClsCodeField);
										replaceProdClsCodeField.setColumns(10);
										replaceProdClsCodeField
												.setDataSet(replaceDataSet);
										replaceProdClsCodeField
												.setColumnName("PROD_CLS_CODE");
									}
									{
										// The find button opens the column's custom-edit dialog,
										// here the class selector.
										replaceProdClsFindButton = new JdbButton();
										replaceProdClsFindButton
										.setDataSet(replaceDataSet);
										replaceProdClsFindButton
												.setColumnName("PROD_CLS_CODE");
										replaceProdClsFindButton
												.setMargin(new Insets(0, 0, 0, 0));
										replaceProdClsFindButton
												.setIcon(new ImageIcon(this.getClass()
														.getClassLoader()
														.getResource(
																"com/jalratro/workbench/resources/buttons/find.png")));
										editPanel.add(replaceProdClsFindButton,
												"East");
									}
								}
							}

							{
								colorCaptionLabel = new JLabel();
								colorCaptionLabel.setText(DataModel.getDefault()
										.getLabel("PROD_CLS.COLOR_ID"));
								replaceButtonPanel.add(colorCaptionLabel,
										new GridBagConstraints(4, 0, 1, 1, 0.0,
												0.0, GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
							{
								comboPanel = new JPanel();
								comboPanel.setLayout(new BorderLayout());
								replaceButtonPanel.add(comboPanel,
										new GridBagConstraints(5, 0, 1, 1, 1.0,
												0.0, GridBagConstraints.CENTER,
												GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
								{
									colorComboBox = new JdbComboBox();
									comboPanel.add(colorComboBox);
									colorComboBox
											.setPrototypeDisplayValue(StringUtilities
													.stringOfChar('A',10));
									colorComboBox.setDataSet(replaceDataSet);
									colorComboBox
											.setColumnName("COLOR_NAME");
								}
								{
									actionButton2 = colorFindButton = new JdbButton();
									colorFindButton.setDataSet(replaceDataSet);
									colorFindButton.setColumnName("COLOR_NAME");
									colorFindButton.setMargin(new Insets(0, 0, 0,
											0));
									colorFindButton.setIcon(new ImageIcon(this
											.getClass().getClassLoader()
											.getResource(
													"com/jalratro/workbench/resources/buttons/find.png")));
									comboPanel.add(colorFindButton, "East");
								}
							}
							{
								captionLabel15 = new JLabel();
								captionLabel15.setText(DataModel.getDefault()
										.getLabel("PROD_CLS.EDITION"));
								replaceButtonPanel.add(captionLabel15,
										new GridBagConstraints(7, 0, 1, 1, 0.0,
												0.0, GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
							{
								comboBox2 = new JdbComboBox();
								comboBox2.setPrototypeDisplayValue(StringUtilities
										.stringOfChar('A', 10));
								comboBox2.setDataSet(replaceDataSet);
								comboBox2.setColumnName("EDITION_DESC");
								replaceButtonPanel.add(comboBox2,
										new GridBagConstraints(8, 0, 1, 1, 1.0,
												0.0, GridBagConstraints.CENTER,
												GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
							}
							{
								replaceGapPanel = new JPanel();
								replaceButtonPanel
										.add(replaceGapPanel,
												new GridBagConstraints(9, 0, 1, 1,
														1.0, 0.0,
														GridBagConstraints.CENTER,
														GridBagConstraints.NONE,
														new Insets(0, 0, 0, 0), 0,
														0));
								replaceGapPanel.setLayout(new BorderLayout(0, 0));
							}
							{
								replaceButton = new JButton();
								replaceButton.setText("");
								replaceButton.setAction(sourceReplaceAction);
								replaceButtonPanel.add(replaceButton,
										new GridBagConstraints(10, 0, 1, 1, 0.0,
												0.0, GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
						}
					}
				}
				{
					// Result tab.
					labelPanel = new JPanel();
					labelPanel.setLayout(new BorderLayout());
					tabbedPane.addTab(DataModel.getDefault()
							.getCaption("RESULT"), labelPanel);
					{
						resultToolBar = new JToolBar(DataModel.getDefault()
								.getCaption("TOOL_BAR"));
						labelPanel.add(resultToolBar, BorderLayout.NORTH);
						{
							// On the Result toolbar, refreshButton adds a line, applyButton
							// deletes lines and discardButton clears them.
							refreshButton = new JButton();
							refreshButton.setAction(resultNewAction);
							refreshButton.setText("");
							resultToolBar.add(refreshButton);
						}
						{
							applyButton = new JButton();
							applyButton.setAction(resultDeleteAction);
							applyButton.setText("");
							resultToolBar.add(applyButton);
						}
						{
							discardButton = new JButton();
							discardButton.setAction(resultClearAction);
							discardButton.setText("");
							resultToolBar.add(discardButton);
						}
						resultToolBar.addSeparator();
						{
							autoRefilterCheckBox = new JCheckBox();
							autoRefilterCheckBox
									.addItemListener(new ResultShieldCheckItemListener());
							autoRefilterCheckBox.setText(DataModel.getDefault()
									.getCaption("SHIELD"));
							resultToolBar.add(autoRefilterCheckBox);
						}
						{
							bottomPanel = new JPanel();
							resultToolBar.add(bottomPanel);
						}
						{
							resultSpreadedCheckBox = checkBox2 = new JCheckBox();
							checkBox2.setText(DataModel.getDefault().getCaption(
									"SPREAD_OUT"));
							checkBox2
									.addActionListener(new ResultSpreadedCheckAtionListener());
							resultToolBar.add(checkBox2);
						}
					}
					{
						mainPanel = new JPanel();
						mainPanel.setLayout(new BorderLayout());
						labelPanel.add(mainPanel, BorderLayout.CENTER);
						mainPanel.setBorder(new TitledBorder(null, MessageFormat
								.format(DataModel.getDefault().getCaption(
										"LIST_OF"), DataModel.getDefault()
										.getCaption("RESULT")),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION));
						{
							resultScrollPane = new TableScrollPane();
							mainPanel
									.add(resultScrollPane, BorderLayout.CENTER);
							{
								// Starts bound to resultDataSet; the mode switch and the Spread
								// checkbox rebind it later.
								resultTable = new JdbTable();
								resultTable.setName("resultTable");
								resultTable.setDataSet(resultDataSet);
								resultScrollPane.setViewportView(resultTable);
								resultScrollPane
										.setPreferredSize(new Dimension(
												30 * resultTable.getRowHeight(),
												12 * resultTable.getRowHeight()));
							}
						}
						{
							// Hidden until SHIELD is ticked; the filter state is saved under the
							// panel name.
							resultFilterPanel = new DataSetFilterPanel();
							resultFilterPanel.setName("resultShieldPanel");
							mainPanel.add(resultFilterPanel, BorderLayout.SOUTH);
							resultFilterPanel.setVisible(false);
							resultFilterPanel.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption(
											"SHIELD_CONDITIONS"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION));
						}
					}
					{
						contentPanel = new JPanel();
						contentPanel.setLayout(new BorderLayout());
						labelPanel.add(contentPanel, BorderLayout.SOUTH);
						{
							resultSumPanel = new JPanel();
							GridBagLayout resultSumPanelLayout = new GridBagLayout();
							resultSumPanelLayout.rowHeights = new int[] { 5, 0, 5 };
							resultSumPanelLayout.columnWidths = new int[] { 0, 0,
									0, 0, 0, 0, 0, 0, 0, 5 };
							resultSumPanel.setLayout(resultSumPanelLayout);
							contentPanel.add(resultSumPanel, BorderLayout.WEST);
							{
								captionLabel7 = new JLabel();
								captionLabel7.setText(DataModel.getDefault()
										.getLabel("PSC.TTL_BOX"));
								resultSumPanel.add(captionLabel7,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
								captionLabel7.setVisible(false);
							}
							{
								detailBoxSumLabel = new JdbLabel();
								resultSumPanel.add(detailBoxSumLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								detailBoxSumLabel.setDataSet(adjustTdSet);
								detailBoxSumLabel.setText("0");
								detailBoxSumLabel.setVisible(false);
							}
							{
								resultQtyCaptionLabel = new JLabel();
								resultQtyCaptionLabel
										.setText(DataModel.getDefault().getLabel(
												"TTL_QTY"));
								resultSumPanel.add(resultQtyCaptionLabel,
										new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
								resultQtyCaptionLabel.setVisible(false);
							}
							{
								// Unlike the other total labels, this and resultHiddenValLabel get
								// no data set. refreshBoxTotals sets their text.
								resultHiddenQtyValueLabel = new JdbLabel();
								resultSumPanel.add(resultHiddenQtyValueLabel,
										new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								resultHiddenQtyValueLabel.setText("0");
								resultHiddenQtyValueLabel.setVisible(false);
							}
							{
								captionLabel9 = new JLabel();
								captionLabel9.setText(DataModel.getDefault()
										.getLabel("TTL_QTY"));
								resultSumPanel.add(captionLabel9,
										new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								detailQtySumLabel = new JdbLabel();
								resultSumPanel.add(detailQtySumLabel,
										new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								detailQtySumLabel.setDataSet(resultDataSet);
								detailQtySumLabel.setText("0");
							}
							{
								captionLabel8 = resultValCaptionLabel = new JLabel();
								resultValCaptionLabel
										.setText(DataModel.getDefault().getLabel(
												"TTL_VAL"));
								resultSumPanel.add(resultValCaptionLabel,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								detailValSumLabel = new JdbLabel();
								resultSumPanel.add(detailValSumLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
								detailValSumLabel.setDataSet(resultDataSet);
								detailValSumLabel.setText("0");
							}
							{
								// Shares cells 6 and 7 with the product value pair; only one pair
								// is visible.
								captionLabel11 = new JLabel();
								captionLabel11.setText(DataModel.getDefault()
										.getLabel("TTL_VAL"));
								captionLabel11.setVisible(false);
								resultSumPanel.add(captionLabel11,
										new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 5, 0, 0), 0, 0));
							}
							{
								resultHiddenValLabel = new JdbLabel();
								resultHiddenValLabel.setText("0");
								resultHiddenValLabel.setVisible(false);
								resultSumPanel.add(resultHiddenValLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
							}
						}
						{
							resultRowCountPanel = new JPanel();
							GridBagLayout resultRowCountPanelLayout = new GridBagLayout();
							resultRowCountPanelLayout.rowHeights = new int[] { 0 };
							resultRowCountPanelLayout.columnWidths = new int[] { 0,
									0};
							resultRowCountPanel.setLayout(resultRowCountPanelLayout);
							contentPanel
									.add(resultRowCountPanel, BorderLayout.EAST);
							{
								captionLabel12 = new JLabel();
								captionLabel12.setText(DataModel.getDefault()
										.getLabel("ROW_COUNT"));
								resultRowCountPanel.add(captionLabel12,
										new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 5, 5, 0), 0, 0));
							}
							{
								resultCountLabel = new JdbLabel();
								resultRowCountPanel.add(resultCountLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(5, 0, 5, 5), 0, 0));
								resultCountLabel.setText("0");
							}
						}
					}
				}
			}
		}
		{
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			getContentPane().add(southPanel, BorderLayout.SOUTH);
			{
				// desktopPanel is where the worker attaches its progress display on first open.
				desktopPanel = new JPanel();
				desktopPanel.setLayout(new BorderLayout());
				southPanel.add(desktopPanel, BorderLayout.WEST);
			}
			{
				sourcePanel = new JPanel();
				sourcePanel.setLayout(new BorderLayout());
				southPanel.add(sourcePanel, BorderLayout.CENTER);
			}
		}
	}
	
    /**
     * Close fires the internal closing event, so the button and the window frame both go through
     * the same close handler.
     */
    private class CloseAction extends AbstractAction {
		
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));
			
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// 触发关闭事件
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

    /**
     * Runs in the first-open job after the lookups. The result of the SALES_CONTRACT_BATCH_ADJUST
     * privilege check is stored in closeOnLoad, which the hook reads.
     */
    private void checkUserPermission() throws Exception {
        VariantHolder paResult = new VariantHolder();

        closeOnLoad = SysUserPaHelper.
                      validate(null, "SALES_CONTRACT_BATCH_ADJUST",
                               Global.UNKNOWN_ID, paResult);
    }

    /**
     * @param byCls  是否按商品类型处理，否则按商品处理。
     */
    private Record loadProductRecord(String docNum, BigDecimal prodId, BigDecimal prodClsId, boolean byCls) throws Exception {
        // Returns a contract product line as a new record, with QTY and VAL set to zero.
        // recordCache slot 1 holds the product lines, slot 0 the master and slot 2 the box lines.
        // A line with the same PROD_ID is cloned, so the cached record is never changed. When no
        // line matches, a record is built and priced; see below.
        RecordSet[] recordSets = this.recordCache.get(docNum);

        Record newRcd = null;

        if (recordSets != null) {
            RecordSet rs = recordSets[1];
            for (int i = 0; i < rs.recordCount(); i++) {
                BigDecimal tmpProdId = rs.getRecord(i).getField("PROD_ID").getNumber();
                // A null prodId never matches, so the class-based call from the class listener
                // always builds a record.
                if (prodId != null && tmpProdId.compareTo(prodId) == 0) {
                    newRcd = (Record) (rs.getRecord(i)).clone();
                    break;
                }
            }
        }
        else {
            // On a cache miss the contract is fetched and cached under docNum, and a failed fetch
            // throws its message.
            VariantHolder wrsHolder = new VariantHolder();
            wrsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                              new TransientRecordSet(), null};
            VariantHolder vhDescription = new VariantHolder();

            SalesContract salesContract = new RMIProxy(Consumer.getDefaultConsumer().
                    getSession()).newStub(SalesContract.class);
            if ( (salesContract.get(new Object[] {this.ownerId, docNum}, wrsHolder, vhDescription) == true)) {
                this.recordCache.put(docNum, (RecordSet[]) wrsHolder.value);
                RecordSet rs = (((RecordSet[]) wrsHolder.value)[1]);
                for (int i = 0; i < rs.recordCount(); i++) {
                    BigDecimal tmpProdId = rs.getRecord(i).getField("PROD_ID").getNumber();
                    if (prodId != null && tmpProdId.compareTo(prodId) == 0) {
                        newRcd = (Record) (rs.getRecord(i).
                                           clone());
                        break;
                    }
                }
            }
            else {
                throw new RuntimeException( (String) vhDescription.value);
            }
        }
        // Builds a record in the format of the first product line, so the contract must have at
        // least one product line. A line of the same class, if present, is cloned to supply
        // prices, and found records that.
        if (newRcd == null) {
            recordSets = this.recordCache.get(docNum);
            Record masterRecord = recordSets[0].getRecord(0);
            RecordFormat prodFormat = (RecordFormat) recordSets[1].getRecord(0).getFormat().clone();
            newRcd = new Record(prodFormat);
            boolean found = false;

            for (int i = 0; i < recordSets[1].recordCount(); i++) {
                BigDecimal tmpClsId = recordSets[1].getRecord(i).getField("PROD_CLS_ID").getNumber();
                if (tmpClsId.compareTo(prodClsId) == 0) {
                    found = true;
                    newRcd = (Record) (recordSets[1].getRecord(i).
                                       clone());
                    break;
                }
            }
            VariantHolder wrsHolder = new VariantHolder();
            VariantHolder vhDescription = new VariantHolder();
            // byCls fills the class id, code and name from ProductClass. Otherwise product, class,
            // colour, spec and edition fields come from Product. Either lookup throws its message
            // on failure.
            if (byCls) {
                wrsHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                                  new TransientRecordSet(), new TransientRecordSet()};
                ProductClass productClass = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(ProductClass.class);
                if (productClass.get(prodClsId, wrsHolder, vhDescription) == true) {
                    Record srcRecord = ((RecordSet[]) wrsHolder.value)[0].getRecord(0);
                    newRcd.getField("PROD_CLS_ID").setNumber(prodClsId);
                    newRcd.getField("PROD_CLS_CODE").setString(srcRecord.getField("PROD_CLS_CODE").getString());
                    newRcd.getField("PROD_NAME").setString(srcRecord.getField("PROD_NAME").getString());
                }
                else {
                    throw new Exception( (String) vhDescription.value);
                }
            }
            else {
                wrsHolder.value = new TransientRecordSet();
                Product product = new RMIProxy(Consumer.getDefaultConsumer().
                                                        getSession()).newStub(Product.class);
                if (product.get(prodId, wrsHolder, vhDescription) == true) {
                    Record srcRecord = ((RecordSet) wrsHolder.value).getRecord(0);
                    newRcd.getField("PROD_ID").setNumber(prodId);
                    newRcd.getField("PROD_CLS_ID").setNumber(prodClsId);
                    newRcd.getField("PROD_CODE").setString(srcRecord.getField("PROD_CODE").getString());
                    newRcd.getField("PROD_CLS_CODE").setString(srcRecord.getField("PROD_CLS_CODE").getString());
                    newRcd.getField("PROD_NAME").setString(srcRecord.getField("PROD_NAME").getString());
                    newRcd.getField("QTY_DIGIT").setNumber(srcRecord.getField("QTY_DIGIT").getNumber());
                    newRcd.getField("COLOR_ID").setNumber(srcRecord.getField("COLOR_ID").getNumber());
                    newRcd.getField("SPEC_GRP_ID").setString(srcRecord.getField("SPEC_GRP_ID").getString());
                    newRcd.getField("SPEC_ID").setNumber(srcRecord.getField("SPEC_ID").getNumber());
                    newRcd.getField("EDITION").setString(srcRecord.getField("EDITION").getString());
                }
                else {
                    throw new Exception( (String) vhDescription.value);
                }
            }

            // Only when the contract has no line of this class is the record priced from the price
            // tables instead of the cloned line's prices.
            if (!found) {
                BigDecimal vendeeId = masterRecord.getField("VENDEE_ID").getNumber();
                // Sale type comes from the contract flags: IS_CMS true gives "CM", otherwise
                // IS_SPOT true gives "SP", otherwise "FT".
                String psType = BoolStr.getBoolean(masterRecord.getField("IS_CMS").getString()) ? "CM" :
                                (BoolStr.getBoolean(masterRecord.getField("IS_SPOT").getString()) ? "SP" : "FT");
                String pscType = masterRecord.getField("PSC_TYPE").getString();

                SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(SalesPrice.class);

                VariantHolder priceHolder = new VariantHolder();
                priceHolder.value = new PriceValue();
                if ((salesPrice.get(null, vendeeId, psType, pscType,
                                    prodClsId,
                                    priceHolder, vhDescription)) == false) {
                    // A missing sales price throws, unless absent prices are allowed. Then the
                    // price is zero, the discount rate 1 and the tax rate the default.
                    if ( (this.busy == false)) {
                        throw new Exception( (String) vhDescription.value);
                    }
                    else {
                        ( (PriceValue) priceHolder.value).prodClsId = prodClsId;
                        ( (PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
                        ( (PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).taxRate = this.defaultTaxRate;
                    }
                }

                PsRtRate psRtRate = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(PsRtRate.class);
                VariantHolder rateHolder = new VariantHolder();

                // The return rate lookup must succeed. A null rate is stored as 1.
                if (psRtRate.getByVender(null, vendeeId, pscType,
                                         prodClsId,
                                         rateHolder, vhDescription) == false) {
                    throw new Exception( (String) vhDescription.value);
                }

                BigDecimal warehouseId, pbVendeeId;
                // The PB retail price is looked up for the vendee and its warehouse when
                // currentKey is "E", otherwise for the contract unit and vendor warehouse. A
                // missing warehouse uses GLOBAL_ID.
                if (this.currentKey.equals("E")) {
                    pbVendeeId = vendeeId;
                    warehouseId = masterRecord.getField("VDE_WAREH_ID").isNull() ? Global.GLOBAL_ID :
                                  masterRecord.getField("VDE_WAREH_ID").getNumber();
                }
                else {
                    pbVendeeId = masterRecord.getField("UNIT_ID").getNumber();
                    warehouseId = masterRecord.getField("VDR_WAREH_ID").isNull() ? Global.GLOBAL_ID :
                                  masterRecord.getField("VDR_WAREH_ID").getNumber();
                }
                VariantHolder PbPriceHolder = new VariantHolder();
                RetailPrice retailPbPrice = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(RetailPrice.class);
                // The return value is not checked. MK_UNIT_PRICE is set only when the holder came
                // back filled.
                retailPbPrice.get(pbVendeeId, warehouseId, "PB",
                                  prodClsId,
                                  PbPriceHolder, vhDescription);

                if ( (rateHolder.value == null)) {
                    newRcd.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
                }
                else {
                    newRcd.getField("RTNA_RATE").setNumber( (BigDecimal) rateHolder.value);
                }
                newRcd.getField("UNIT_PRICE").setNumber( ( (PriceValue) priceHolder.value).unitPrice);
                newRcd.getField("DISC_RATE").setNumber( ( (PriceValue) priceHolder.value).discountRate);
                newRcd.getField("FNL_PRICE").setNumber( ( (PriceValue) priceHolder.value).finalPrice);
                newRcd.getField("TAX_RATE").setNumber( ( (PriceValue) priceHolder.value).taxRate);
                if (PbPriceHolder.value != null) {
                    newRcd.getField("MK_UNIT_PRICE").setNumber( ( (PriceValue) PbPriceHolder.value).finalPrice);
                }
            }
        }
        // Quantity and value always start at zero, so the record describes a line and not an
        // ordered amount.
        newRcd.getField("QTY").setNumber(BigDecimal.ZERO);
        newRcd.getField("VAL").setNumber(BigDecimal.ZERO);
        return newRcd;
    }

    /**
     * Like loadProductRecord, but for box lines. It matches cached slot 2 on class, colour,
     * edition and eigen string, with a null colour replaced by UNKNOWN_ID, and clones the match.
     * Otherwise it builds a record in slot 2's format from the class record, taking prices from
     * any product line of the class or from the price tables. BOX is always set to zero.
     */
    private Record loadSpecRecord(String docNum, BigDecimal prodClsId, BigDecimal colorId, String edition, String eigenString) throws Exception {
        if (colorId == null) {
            colorId = Global.UNKNOWN_ID;
        }
        RecordSet[] recordSets = this.recordCache.get(docNum);

        Record newRcd = null;
        int row = -1;

        if (recordSets != null) {
            RecordSet rs = recordSets[2];
            row = rs.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                            new Object[] {prodClsId, colorId, edition, eigenString},
                            0);
            if (row >= 0) {
                newRcd = (Record) (rs.getRecord(row).clone());
            }
        }
        else {
            VariantHolder wrsHolder = new VariantHolder();
            wrsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                              new TransientRecordSet(), null};
            VariantHolder vhDescription = new VariantHolder();

            SalesContract salesContract = new RMIProxy(Consumer.getDefaultConsumer().
                    getSession()).newStub(SalesContract.class);
            if ( (salesContract.get(new Object[] {this.ownerId, docNum}, wrsHolder, vhDescription) == true)) {
                this.recordCache.put(docNum, (RecordSet[]) wrsHolder.value);
                RecordSet rs = (((RecordSet[]) wrsHolder.value)[2]);
                row = rs.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                                new Object[] {prodClsId, colorId, edition, eigenString},
                                0);
                if (row >= 0) {
                    newRcd = (Record) (rs.getRecord(row).clone());
                }
            }
            else {
                throw new RuntimeException( (String) vhDescription.value);
            }
        }
        if (newRcd == null) {
            recordSets = this.recordCache.get(docNum);
            Record masterRecord = recordSets[0].getRecord(0);
            RecordFormat prodFormat = (RecordFormat) recordSets[2].getRecord(0).getFormat().clone();
            newRcd = new Record(prodFormat);
            boolean found = false;
            Record productRecord = null;

            for (int i = 0; i < recordSets[1].recordCount(); i++) {
                BigDecimal tmpClsId = recordSets[1].getRecord(i).getField("PROD_CLS_ID").getNumber();
                if (tmpClsId.compareTo(prodClsId) == 0) {
                    found = true;
                    productRecord = (Record) (recordSets[1].getRecord(i).clone());
                    break;
                }
            }
            VariantHolder wrsHolder = new VariantHolder();
            VariantHolder vhDescription = new VariantHolder();
            wrsHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                              new TransientRecordSet(), new TransientRecordSet()};
            ProductClass productClass = new RMIProxy(Consumer.getDefaultConsumer().
                    getSession()).newStub(ProductClass.class);
            // The class record fills the new box record first, and the price columns are then
            // overwritten.
            if (productClass.get(prodClsId, wrsHolder, vhDescription) == true) {
                Record clsRecord = (((RecordSet[]) wrsHolder.value)[0].getRecord(0));
                newRcd.copyFrom(clsRecord, null);
            }
            else {
                throw new Exception( (String) vhDescription.value);
            }
            // A product line of the same class supplies all six price columns without any pricing
            // call.
            if (found) {
                newRcd.getField("RTNA_RATE").setNumber(productRecord.getField("RTNA_RATE").getNumber());
                newRcd.getField("UNIT_PRICE").setNumber(productRecord.getField("UNIT_PRICE").getNumber());
                newRcd.getField("DISC_RATE").setNumber(productRecord.getField("DISC_RATE").getNumber());
                newRcd.getField("FNL_PRICE").setNumber(productRecord.getField("FNL_PRICE").getNumber());
                newRcd.getField("TAX_RATE").setNumber(productRecord.getField("TAX_RATE").getNumber());
                newRcd.getField("MK_UNIT_PRICE").setNumber(productRecord.getField("MK_UNIT_PRICE").getNumber());
            }
            else {
                BigDecimal vendeeId = masterRecord.getField("VENDEE_ID").getNumber();
                String psType = BoolStr.getBoolean(masterRecord.getField("IS_CMS").getString()) ? "CM" :
                                (BoolStr.getBoolean(masterRecord.getField("IS_SPOT").getString()) ? "SP" : "FT");
                String pscType = masterRecord.getField("PSC_TYPE").getString();

                SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(SalesPrice.class);

                VariantHolder priceHolder = new VariantHolder();
                priceHolder.value = new PriceValue();
                if ((salesPrice.get(null, vendeeId, psType, pscType,
                                    prodClsId,
                                    priceHolder, vhDescription)) == false) {
                    if ( (this.busy == false)) {
                        throw new Exception( (String) vhDescription.value);
                    }
                    else {
                        ( (PriceValue) priceHolder.value).prodClsId = prodClsId;
                        ( (PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
                        ( (PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).taxRate = this.defaultTaxRate;
                    }
                }

                PsRtRate psRtRate = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(PsRtRate.class);
                VariantHolder rateHolder = new VariantHolder();

                if (psRtRate.getByVender(null, vendeeId, pscType,
                                         prodClsId,
                                         rateHolder, vhDescription) == false) {
                    throw new Exception( (String) vhDescription.value);
                }
                BigDecimal warehouseId, pbVendeeId;
                if (this.currentKey.equals("E")) {
                    pbVendeeId = vendeeId;
                    warehouseId = masterRecord.getField("VDE_WAREH_ID").isNull() ?
                                  Global.GLOBAL_ID : masterRecord.getField("VDE_WAREH_ID").getNumber();
                }
                else {
                    pbVendeeId = masterRecord.getField("UNIT_ID").getNumber();
                    warehouseId = masterRecord.getField("VDR_WAREH_ID").isNull() ?
                                  Global.GLOBAL_ID : masterRecord.getField("VDR_WAREH_ID").getNumber();
                }
                VariantHolder PbPriceHolder = new VariantHolder();
                RetailPrice retailPbPrice = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(RetailPrice.class);
                retailPbPrice.get(pbVendeeId, warehouseId, "PB",
                                  prodClsId,
                                  PbPriceHolder, vhDescription);

                if ( (rateHolder.value == null)) {
                    newRcd.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
                }
                else {
                    newRcd.getField("RTNA_RATE").setNumber( (BigDecimal) rateHolder.value);
                }
                newRcd.getField("UNIT_PRICE").setNumber( ( (PriceValue) priceHolder.value).unitPrice);
                newRcd.getField("DISC_RATE").setNumber( ( (PriceValue) priceHolder.value).discountRate);
                newRcd.getField("FNL_PRICE").setNumber( ( (PriceValue) priceHolder.value).finalPrice);
                newRcd.getField("TAX_RATE").setNumber( ( (PriceValue) priceHolder.value).taxRate);
                if (PbPriceHolder.value != null) {
                    newRcd.getField("MK_UNIT_PRICE").setNumber( ( (PriceValue) PbPriceHolder.value).finalPrice);
                }
            }
        }

        newRcd.getField("BOX").setNumber(BigDecimal.ZERO);
        return newRcd;
    }
	
	/**
	 * Builds the components, then sets filter panel gaps, loads the saved filter layouts and
	 * registers the table, edit and frame listeners. An exception from initializeComponents is
	 * only printed.
	 */
	public SalesContractBatchAdjustFrame() {
		try {
			initializeComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//设置面板边缘留白
		filterPanel2.topGap = 0;
		filterPanel2.bottomGap = 1;
		filterPanel2.leftGap = 1;
		filterPanel2.rightGap = 1;
		
		//增加面板尺寸变换监视器
		filterPanel2
				.addLayoutListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent pce) {
						// 不做处理
					}
				});
		
		// The saved layout key is the class name with slashes plus "#" and the panel name, for
		// example
		// "com/jalratro/crosslink/sales/order/client/SalesContractBatchAdjustFrame#dataSetFilterPanel".
		filterPanel2.loadConfig(sourceDataSet, this.getClass()
				.getName().replace('.', '/')
				+ "#" + filterPanel2.getName());
		
		resultFilterPanel.loadConfig(resultDataSet, SalesContractBatchAdjustFrame.class
				.getName().replace('.', '/')
				+ "#" + resultFilterPanel.getName());
		
		// Filter edits refilter the result table only while SHIELD is ticked.
		resultFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {

			@Override
			public void filter(ReadRow currentRow) {
				//当自动刷新选择时刷新
				if (autoRefilterCheckBox.isSelected())
					resultTable.getDataSet().refilter();
			}

		});
		
		// A result row's contract number can be edited only on a new row; other columns stay
		// editable.
		resultTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				if (columnName.equals("SLC_NUM")
						&& !resultTable.getDataSet().isEditingNewRow())
					return false;
				return true;
			}
		});

		// Every add and update of resultDataSet is validated, except while adjusting, and counts
		// are refreshed after adds, inserts and deletes.
		resultDataSet.addEditListener(new EditAdapter() {
            public void adding(DataSet dataSet, ReadWriteRow insertRow)
                    throws Exception {
                if (adjusting)
                    return;
                validateResult(dataSet, insertRow, null);
            }

            public void added(DataSet dataSet) {
                updateCounts();
            }

            public void deleted(DataSet dataSet) {
                updateCounts();
            }

            public void inserted(DataSet dataSet) {
                updateCounts();
            }

            public void updating(DataSet dataSet, ReadWriteRow changedRow,
                    ReadRow originalRow) throws Exception {
                if (adjusting)
                    return;
                validateResult(dataSet, changedRow, originalRow);
            }
        });
        
		// The same validation for adjustTdSet, and after adds and deletes the shipped box totals
		// are recomputed before the counts.
		adjustTdSet.addEditListener(new EditAdapter() {
            public void adding(DataSet dataSet, ReadWriteRow insertRow)
                    throws Exception {
                if (adjusting)
                    return;
                validateResult(dataSet, insertRow, null);
            }

            public void added(DataSet dataSet) {
                refreshBoxTotals();
                updateCounts();
            }

            public void deleted(DataSet dataSet) {
                refreshBoxTotals();
                updateCounts();
            }

            public void updating(DataSet dataSet, ReadWriteRow changedRow,
                    ReadRow originalRow) throws Exception {
                if (adjusting)
                    return;
                validateResult(dataSet, changedRow, originalRow);
            }
        });
		
		//注册窗口监视器
		this.addInternalFrameListener(new InternalFrameAdapter() {

			// Runs only on the first open. The worker fetches lookups and checks permission in the
			// background, and the hook applies them and installs the date presetting filter
			// initializer. The corrector (on error) and the resumer both close the frame. Each
			// path clears all three callbacks, so later jobs run without them.
			public void internalFrameOpened(InternalFrameEvent ife) {
				if (!SalesContractBatchAdjustFrame.this.firstOpen)
					return;

				wireWorker
						.attachDesktop(getTitle(),
								3,
								desktopPanel, new Component[] { mainSplitPane });
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object result = fetchLookupData();
						checkUserPermission();
						return result;
					}
				});
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						SalesContractBatchAdjustFrame.this.firstOpen = false;
						boolean success = true;
						try {
							applyLookupData(result);
							filterPanel2.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet ds) {
									applyDocDateFilter(ds);
								}
							};
							filterPanel2.initializeFilter();
						} catch (Throwable t) {
							success = false;
							JOptionPane.showMessageDialog(
									SalesContractBatchAdjustFrame.this,
									ExceptionFormat.format(t), getTitle(),
									0);
						}
						// The frame stays open only when permission was granted and applying
						// lookups succeeded. Otherwise the error has been shown and the frame
						// closes.
						if (closeOnLoad && success) {
							updateCounts();
							return;
						}
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable t) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.start();
			}

			// Events with no source are ignored. Otherwise any running job is interrupted before
			// the frame is disposed.
			public void internalFrameClosing(InternalFrameEvent ife) {
				if (ife.getSource() == null)
					return;
				wireWorker.interrupt();

				SalesContractBatchAdjustFrame.this.dispose();
			}

			// Disposes the window of any toolbar that was dragged out and left floating.
			public void internalFrameClosed(InternalFrameEvent ife) {
				for (JToolBar toolbar : toolBarParents.keySet())
					if (toolbar.getParent() != toolBarParents.get(toolbar)) {
						Container top = toolbar.getTopLevelAncestor();
						if (top instanceof Window)
							((Window) top).dispose();
					}
			}
		});

		/*
		 * 记录各工具栏原来的父容器
		 */
		pack();
		// Records each toolbar's parent after pack, so internalFrameClosed can detect toolbars
		// that were moved.
		ArrayList<Component> tblist = new ArrayList<Component>();
		ContainerHelper.listComponents(getContentPane(), tblist, JToolBar.class);
		for (Component tb : tblist)
			toolBarParents.put((JToolBar) tb, tb.getParent());
	}
	
	
	/**
	 * 将当前行的数量（启用箱数时为箱数）差异写入调整数据集
	 * @param proSet
	 * @param adjSet
	 */
	private void transferDelta(DataSet proSet, DataSet adjSet) {
		// Copies the current source row's difference into adjSet. Product mode: difference =
		// NEW_QTY − QTY, matched on contract and product code, or on product code alone when the
		// row has no contract. A new row gets QTY = difference and VAL = FNL_PRICE × difference,
		// so QTY 10, NEW_QTY 7, price 3 gives -3 and -9. A matched row has QTY and VAL replaced by
		// the difference.
		if (headerDataSet.isNull("BXI_ENABLED")
				|| !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
			DataRow sourceRow = new DataRow(proSet);
			DataRow targetRow = new DataRow(adjSet);
			// An empty source is still posted below.
			if (proSet.getRowCount() > 0) {
				proSet.getDataRow(sourceRow);
				sourceRow.copyTo(targetRow);
				if (sourceRow.getBigDecimal("NEW_QTY").subtract(
						sourceRow.getBigDecimal("QTY")).compareTo(
						BigDecimal.ZERO) != 0) {
					DataRow keyRow = null;
					if (sourceRow.isNull("SLC_NUM")) {
						keyRow = new DataRow(adjSet, new String[] { "PROD_CODE" });
						keyRow.setString("PROD_CODE", sourceRow.getString("PROD_CODE"));
					} else {
						keyRow = new DataRow(adjSet, new String[] {
								"SLC_NUM", "PROD_CODE" });
						keyRow.setString("SLC_NUM", sourceRow.getString("SLC_NUM"));
						keyRow.setString("PROD_CODE", sourceRow.getString("PROD_CODE"));
					}
					
					if (!adjSet.locate(keyRow, 32)) {
						// QTY and VAL are cleared on the copy before it is added, so the copied
						// original values never appear as the adjustment.
						targetRow.setAssignedNull("QTY");
						targetRow.setAssignedNull("VAL");
						adjSet.addRow(targetRow);
						
						adjSet.setBigDecimal("QTY", sourceRow
								.getBigDecimal("NEW_QTY").subtract(sourceRow
										.getBigDecimal("QTY")));
						adjSet.setBigDecimal("VAL",new BigDecimal(sourceRow
										.getBigDecimal("FNL_PRICE")
										.doubleValue()
										* adjSet.getBigDecimal("QTY")
												.doubleValue()));
					} else {
						adjSet.setBigDecimal("QTY", sourceRow
								.getBigDecimal("NEW_QTY").subtract(sourceRow
										.getBigDecimal("QTY")));
						adjSet.setBigDecimal("VAL",new BigDecimal(sourceRow
										.getBigDecimal("FNL_PRICE")
										.doubleValue()
										* adjSet.getBigDecimal("QTY")
												.doubleValue()));
					}
					// Leaves the cursor on the last row of adjSet.
					adjSet.last();					
				}
			}
			proSet.post();
			adjSet.post();
		} else {
			// Box mode: difference = NEW_BOX − BOX, matched on contract (when present), class,
			// colour, edition and eigen string. A new row takes the difference, and a matched row
			// adds it: BOX 5 with NEW_BOX 8 gives +3, and an existing adjustment of 2 becomes 5.
			DataRow sourceRow = new DataRow(proSet);
			DataRow targetRow = new DataRow(adjSet);
			if (proSet.getRowCount() > 0) {
				proSet.getDataRow(sourceRow);
				sourceRow.copyTo(targetRow);
				BigDecimal newBox = sourceRow.getBigDecimal("NEW_BOX");
				BigDecimal oldBox = sourceRow.getBigDecimal("BOX");
				if (newBox.subtract(oldBox).compareTo(BigDecimal.ZERO) != 0) {
					DataRow keyRow = null;
					if (sourceRow.isNull("SLC_NUM")) {
						keyRow = new DataRow(adjSet, new String[] { "PROD_CLS_ID",
								"COLOR_ID", "EDITION", "EGN_STR" });
						keyRow.setBigDecimal("PROD_CLS_ID", sourceRow
								.getBigDecimal("PROD_CLS_ID"));
						keyRow.setBigDecimal("COLOR_ID", sourceRow
								.getBigDecimal("COLOR_ID"));
						keyRow.setString("EDITION", sourceRow.getString("EDITION"));
						keyRow.setString("EGN_STR", sourceRow.getString("EGN_STR"));
					} else {
						keyRow = new DataRow(adjSet, new String[] { "SLC_NUM",
								"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
						keyRow.setString("SLC_NUM", sourceRow.getString("SLC_NUM"));
						keyRow.setBigDecimal("PROD_CLS_ID", sourceRow
								.getBigDecimal("PROD_CLS_ID"));
						keyRow.setBigDecimal("COLOR_ID", sourceRow
								.getBigDecimal("COLOR_ID"));
						keyRow.setString("EDITION", sourceRow.getString("EDITION"));
						keyRow.setString("EGN_STR", sourceRow.getString("EGN_STR"));
					}
					
					if (!adjSet.locate(keyRow, 32)) {
						targetRow.setAssignedNull("BOX");						
						adjSet.addRow(targetRow);
						try{
							adjSet.setBigDecimal("BOX", newBox.subtract(oldBox));
						}catch(Exception e){
							JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
									this.getTitle(), JOptionPane.ERROR_MESSAGE);
							adjSet.setBigDecimal("BOX", newBox.subtract(oldBox));
						}
						
					} else {
						adjSet.setBigDecimal("BOX", adjSet.getBigDecimal("BOX")
								.add(newBox.subtract(oldBox)));
					}
					adjSet.last();					
				}
			}
			proSet.post();
			adjSet.post();
		}
	}
		
	/**
	 * 重新计算新金额
	 * @param c
	 */
	private void recalcNewVal(Column c) {
		// Recomputes NEW_VAL = FNL_PRICE × NEW_QTY when NEW_QTY or FNL_PRICE changed, for example
		// 2.5 × 4 = 10.0. It does nothing while another recomputation or adjusting is under way. A
		// null NEW_QTY or price clears NEW_VAL, and editingColumn is reset in finally.
		if (editingColumn != null || adjusting)
			return;
			DataSet ds = c.getDataSet();
			if (ds.isNull("NEW_QTY")) {
				ds.setAssignedNull("NEW_VAL");
				return;
		}
			
		try {
			editingColumn = c.getColumnName();
			if (editingColumn.equals("NEW_QTY")
					|| editingColumn.equals("FNL_PRICE")) {
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("NEW_VAL");
				} else {
					ds
							.setBigDecimal("NEW_VAL",
									new BigDecimal(ds.getBigDecimal("FNL_PRICE")
											.doubleValue()
											* ds.getBigDecimal("NEW_QTY").doubleValue()));
				}
			}
		} finally {
			editingColumn = null;
		}
		
	}
	
	/**
	 * 重新计算金额
	 * @param c
	 */
	private void recalcVal(Column c) {
		// Same as recalcNewVal, but for QTY and VAL, and it posts the row afterwards.
		if (editingColumn != null || adjusting)
			return;
		
			DataSet ds = c.getDataSet();
			if (ds.isNull("QTY")) {
				ds.setAssignedNull("VAL");
				return;
			
		}
		try {
			editingColumn = c.getColumnName();
			if (editingColumn.equals("QTY")
					|| editingColumn.equals("FNL_PRICE")) {
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("VAL");
				} else {
					ds.setBigDecimal("VAL", 
							new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() 
									* ds.getBigDecimal("QTY").doubleValue()));
				}
			}
			ds.post();
		} finally {
			editingColumn = null;
		}
	}

	private class ResultDeleteButtonAction extends AbstractAction
	{

		/**
		 * Deletes the selected result rows, or the current row, from adjustTdSet in box mode or
		 * from the table's current set in product mode. It ignores the request while a job runs or
		 * when there are no rows.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(!wireWorker.isIdle())
				return;
			if(!headerDataSet.isNull("BXI_ENABLED") && BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED")))
			{
				if(!adjustTdSet.isOpen() || adjustTdSet.isEmpty() && !adjustTdSet.isEditingNewRow())
					return;
				if(resultTable.getSelectedRowCount() > 1)
				{
					// Collect internal rows first, since deleting shifts the visible row positions
					int selectedRows[] = resultTable.getSelectedRows();
					long internalRows[] = new long[selectedRows.length];
					for(int i = 0; i < selectedRows.length; i++)
					{
						adjustTdSet.goToRow(selectedRows[i]);
						internalRows[i] = adjustTdSet.getInternalRow();
					}

					long rows[] = internalRows;
					int count = rows.length;
					for(int j = 0; j < count; j++)
					{
						long internalRow = rows[j];
						adjustTdSet.goToInternalRow(internalRow);
						adjustTdSet.deleteRow();
					}

				} else
				{
					adjustTdSet.deleteRow();
				}
			} else
			{
				if(!resultDataSet.isOpen() || resultDataSet.isEmpty() && !resultDataSet.isEditingNewRow())
					return;
				DataSet resultTableDataSet = resultTable.getDataSet();
				if(resultTable.getSelectedRowCount() > 1)
				{
					int selectedRows[] = resultTable.getSelectedRows();
					long internalRows[] = new long[selectedRows.length];
					for(int i = 0; i < selectedRows.length; i++)
					{
						resultTableDataSet.goToRow(selectedRows[i]);
						internalRows[i] = resultTableDataSet.getInternalRow();
					}

					long rows[] = internalRows;
					int count = rows.length;
					for(int j = 0; j < count; j++)
					{
						long internalRow = rows[j];
						resultTableDataSet.goToInternalRow(internalRow);
						resultTableDataSet.deleteRow();
					}

				} else
				{
					resultTableDataSet.deleteRow();
				}
			}
		}

		public ResultDeleteButtonAction()
		{
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if(!Beans.isDesignTime())
			{
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
				putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
			}
		}
	}

	/**
	 * Result colour selector: all product colours when no class is set, otherwise the class's
	 * colours. The choice goes to colorRecord2 and its COLOR_CODE is returned.
	 */
	private class ResultDtlDataSetColorCodeColumnCustomEditListener
		implements ColumnCustomEditListener
	{

		public Variant customEdit(DataSet dataSet, Column column)
		{
			com.jalratro.econnect.dataformat.RecordSet recordSet = null;
			if(dataSet.isNull("PROD_CLS_ID"))
				recordSet = ProductColorSelectDialog.select(SalesContractBatchAdjustFrame.this, null, false, false);
			else
				recordSet = ColorInProductSelectDialog.select(SalesContractBatchAdjustFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if(recordSet != null)
			{
				colorRecord2 = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(colorRecord2.getField("COLOR_CODE").getString());
				return variant;
			} else
			{
				return null;
			}
		}

	}

	private class ResultDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter
	{

		/**
		 * Checks a result colour and fills an empty class from the colour record. It sets the
		 * colour's single edition when that differs. It skips while a product or class record is
		 * being applied, because those listeners set COLOR_ID themselves.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant)
			throws RemoteException
		{
			if(adjusting)
				return;
			if(prodRecord == null && baseRecord == null && !variant.isNull())
			{
				if(colorRecord2 == null)
				{
					if(dataSet.isNull("PROD_CLS_ID"))
						throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
					com.jalratro.econnect.dataformat.VariantHolder rsHolder = new com.jalratro.econnect.dataformat.VariantHolder();
					com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();
					if(!ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"), variant.getBigDecimal()
					}, rsHolder, errorHolder))
						throw new RuntimeException((String)errorHolder.value);
					colorRecord2 = ((RecordSet)rsHolder.value).getRecord(0);
				}
				try
				{
					if(dataSet.isNull("PROD_CLS_ID"))
					{
						dataSet.setBigDecimal("PROD_CLS_ID", colorRecord2.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", colorRecord2.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", colorRecord2.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", colorRecord2.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", colorRecord2.getField("QTY_DIGIT").getNumber());
					}
					String edition = null;
					if(!BoolStr.getBoolean(colorRecord2.getField("MULTI_EDITION").getString()) && !colorRecord2.getField("EDITION").isNull() && !colorRecord2.getField("EDITION").getString().equals(dataSet.getString("EDITION")))
						edition = colorRecord2.getField("EDITION").getString();
					if(edition != null)
						dataSet.setString("EDITION", edition);
				}
				finally
				{
					colorRecord2 = null;
				}
			}
		}

	}

	private class ResultDtlDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter
	{

		/**
		 * Fills a result row from a class code. It needs a contract first, clears the
		 * class-dependent columns for an empty code and fetches the class unless the dialog
		 * supplied it. It rejects ceased production by the owner, and copies prices from
		 * loadProductRecord called by class, plus name, spec group, digits and single colour or
		 * edition. It skips while a product record is being applied.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant)
			throws Exception
		{
			if(adjusting)
				return;
			if(resultTable.getDataSet().getString("SLC_NUM").length() == 0)
				throw new ColumnRequiredException(resultTable.getDataSet().getColumn("SLC_NUM"), resultTable);
			if(prodRecord == null)
			{
				String prodClsCodeString = variant.getString();
				if(prodClsCodeString.length() == 0)
				{
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				} else
				{
					if(baseRecord == null || !baseRecord.getField("PROD_CLS_CODE").getString().equals(prodClsCodeString))
					{
						com.jalratro.econnect.dataformat.VariantHolder holder = new com.jalratro.econnect.dataformat.VariantHolder();
						holder.value = new TransientRecordSet[] {
							new TransientRecordSet(), null
						};
						com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();
						if(!ProductClassHelper.get(prodClsCodeString, true, SalesContractBatchAdjustFrame.this, holder, errorHolder))
							throw new Exception((String)errorHolder.value);
						baseRecord = ((RecordSet[])holder.value)[0].getRecord(0);
						variant.setString(baseRecord.getField("PROD_CLS_CODE").getString());
					}
					try
					{
						if(BoolStr.getBoolean(baseRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(baseRecord.getField("MFR_ID").getNumber()) == 0)
							throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {
								Consumer.getDefaultConsumer().getEnv("OWNER_CODE"), variant.toString()
							}));
						dataSet.setBigDecimal("PROD_CLS_ID", baseRecord.getField("PROD_CLS_ID").getNumber());
						// prodId is null and byCls is true, so the contract's line for this class,
						// or class-based pricing, supplies the prices.
						com.jalratro.econnect.dataformat.Record quoRec = loadProductRecord(dataSet.getString("SLC_NUM"), null, baseRecord.getField("PROD_CLS_ID").getNumber(), true);
						dataSet.setBigDecimal("RTNA_RATE", quoRec.getField("RTNA_RATE").getNumber());
						dataSet.setBigDecimal("UNIT_PRICE", quoRec.getField("UNIT_PRICE").getNumber());
						dataSet.setBigDecimal("DISC_RATE", quoRec.getField("DISC_RATE").getNumber());
						dataSet.setBigDecimal("FNL_PRICE", quoRec.getField("FNL_PRICE").getNumber());
						dataSet.setBigDecimal("TAX_RATE", quoRec.getField("TAX_RATE").getNumber());
						dataSet.setBigDecimal("MK_UNIT_PRICE", quoRec.getField("MK_UNIT_PRICE").getNumber());
						dataSet.setString("PROD_NAME", baseRecord.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", baseRecord.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", baseRecord.getField("QTY_DIGIT").getNumber());
						BigDecimal colorId = null;
						if(!BoolStr.getBoolean(baseRecord.getField("MULTI_COLOR").getString()) && !baseRecord.getField("COLOR_ID").isNull())
							colorId = baseRecord.getField("COLOR_ID").getNumber();
						String edition = null;
						if(!BoolStr.getBoolean(baseRecord.getField("MULTI_EDITION").getString()) && !baseRecord.getField("EDITION").isNull())
							edition = baseRecord.getField("EDITION").getString();
						if(colorId != null)
							dataSet.setBigDecimal("COLOR_ID", colorId);
						if(edition != null)
							dataSet.setString("EDITION", edition);
					}
					finally
					{
						baseRecord = null;
					}
				}
			}
		}

	}

	private class ResultDtlDataSetProdClsCodeColumnCustomEditListener
		implements ColumnCustomEditListener
	{

		public Variant customEdit(DataSet dataSet, Column column)
		{
			com.jalratro.econnect.dataformat.RecordSet recordSet = ProductClassSelectDialog.select(SalesContractBatchAdjustFrame.this, null, false, false);
			if(recordSet != null)
			{
				baseRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(baseRecord.getField("PROD_CLS_CODE").getString());
				return variant;
			} else
			{
				return null;
			}
		}

	}

	private class ResultDtlDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter
	{

		/**
		 * Fills a result row from a product code. A contract is required first, and an empty code
		 * clears the product columns. The product is fetched unless the dialog record matches the
		 * code and has END_OF_PDN. The row is rejected when the product ceased production and the
		 * owner made it. The product columns are then filled, with prodRecord set so the class and
		 * colour listeners stand aside.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant)
			throws Exception
		{
			if(adjusting)
				return;
			if(resultTable.getDataSet().getString("SLC_NUM").length() == 0)
				throw new ColumnRequiredException(resultTable.getDataSet().getColumn("SLC_NUM"), resultTable);
			String prodCodeString = variant.getString();
			if(prodCodeString.length() == 0)
			{
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else
			{
				if(prodRecord == null || !prodRecord.getField("PROD_CODE").getString().equals(prodCodeString) || prodRecord.getField("END_OF_PDN") == null)
				{
					com.jalratro.econnect.dataformat.VariantHolder holder = new com.jalratro.econnect.dataformat.VariantHolder();
					holder.value = new TransientRecordSet();
					com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();
					if(!ProductHelper.getByNumber(prodCodeString, true, SalesContractBatchAdjustFrame.this, holder, errorHolder))
						throw new Exception((String)errorHolder.value);
					prodRecord = ((RecordSet)holder.value).getRecord(0);
					variant.setString(prodRecord.getField("PROD_CODE").getString());
				}
				try
				{
					if(BoolStr.getBoolean(prodRecord.getField("END_OF_PDN").getString()) && ownerId.compareTo(prodRecord.getField("MFR_ID").getNumber()) == 0)
						throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"), new Object[] {
							Consumer.getDefaultConsumer().getEnv("OWNER_CODE"), variant.toString()
						}));
					dataSet.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", prodRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", prodRecord.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", prodRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", prodRecord.getField("EDITION").getString());
					// Prices are filled only for resultDataSet while the table shows it unspread.
					// Edits through adjustSet's delegate or the spread view keep their prices.
					if(dataSet == resultDataSet && resultTable.getDataSet() == resultDataSet)
					{
						com.jalratro.econnect.dataformat.Record quoRec = loadProductRecord(dataSet.getString("SLC_NUM"), prodRecord.getField("PROD_ID").getNumber(), prodRecord.getField("PROD_CLS_ID").getNumber(), false);
						dataSet.setBigDecimal("RTNA_RATE", quoRec.getField("RTNA_RATE").getNumber());
						dataSet.setBigDecimal("UNIT_PRICE", quoRec.getField("UNIT_PRICE").getNumber());
						dataSet.setBigDecimal("DISC_RATE", quoRec.getField("DISC_RATE").getNumber());
						dataSet.setBigDecimal("FNL_PRICE", quoRec.getField("FNL_PRICE").getNumber());
						dataSet.setBigDecimal("TAX_RATE", quoRec.getField("TAX_RATE").getNumber());
						dataSet.setBigDecimal("MK_UNIT_PRICE", quoRec.getField("MK_UNIT_PRICE").getNumber());
					}
				}
				finally
				{
					prodRecord = null;
				}
			}
		}

	}

	private class ResultDtlDataSetProdCodeColumnCustomEditListener
		implements ColumnCustomEditListener
	{

		/**
		 * Opens the product selector and hands the record to the change listener through
		 * prodRecord.
		 */
		public Variant customEdit(DataSet dataSet, Column column)
		{
			com.jalratro.econnect.dataformat.RecordSet recordSet = ProductSelectDialog.select(SalesContractBatchAdjustFrame.this, null, false, false);
			if(recordSet != null)
			{
				prodRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(prodRecord.getField("PROD_CODE").getString());
				return variant;
			} else
			{
				return null;
			}
		}

	}

	private class ResultDtlDataSetQtyColumnChangeListener extends ColumnChangeAdapter
	{

		public void changed(DataSet dataSet, Column column, Variant variant)
		{
			recalcVal(column);
		}

		public void validate(DataSet dataSet, Column column, Variant variant)
		{
			// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 1.235 with QTY_DIGIT 2 becomes 1.24.
			if(!variant.isNull())
				variant.setBigDecimal(variant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
		}

	}
	
	
}
